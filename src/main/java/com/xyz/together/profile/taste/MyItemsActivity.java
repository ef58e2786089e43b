/*
 * Shows the signed-in user's own taste items as a paged list fetched from the profile web service,
 * and lets the user open, delete or add items. Background threads call pullData or the remove
 * endpoint, wrap each reply into a Message and post it to one of three handlers, which update the
 * views on the UI thread. The first page comes from PullThread through respHandler; later pages
 * start from scroll events through loadMore and arrive through moreResultsHandler. itemCount,
 * hasMore and loading are shared between these steps so that paging stops at the server's total or
 * at a short page.
 */
package com.xyz.together.profile.taste;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonTasteListManageAdapter;
import com.xyz.adapter.holder.RowTasteListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.taste.AddTasteActivity;
import com.xyz.together.taste.TasteActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ListActivityBase, which supplies TransparentDialog, MessageHandler, pageSize,
 * resultListBoxView and popupLoginWindow; it listens to its own list's scrolling to page in more
 * rows.
 */
@SuppressWarnings("deprecation")
public class MyItemsActivity extends ListActivityBase implements AbsListView.OnScrollListener
{	
	// basic
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	private TextView postBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultListWrapperView;
	private ListView listViewView;
	private View loadMoreView;
	private JsonTasteListManageAdapter adapter;
	
	/**
	 * respHandler takes the first page and moreResultsHandler takes later pages; both must exist
	 * before any load thread sends to them.
	 */
	private Handler respHandler;
	private Handler moreResultsHandler;
	/**
	 * Total the server reports for the whole list, set in readResults; loadMore stops once a start
	 * index reaches it.
	 */
	private int itemCount = 0;
	/**
	 * True while a load-more request is in flight; moreResultsHandler clears it when the reply
	 * arrives.
	 */
	private boolean loading = false;
	/**
	 * Becomes false after a page shorter than pageSize, which ends further paging.
	 */
	private boolean hasMore = true;

	protected TransparentDialog addOptsDialogView;
	private JSONArray myProductsSet = null;
	/**
	 * JSON of the row whose option button was tapped last; the edit and delete branches read its
	 * "id" and showItemActions reads its "title".
	 */
	private JSONObject optItemTag = null;
	
	private int visibleLastIndex = 0;   //最后的可视项索引
	private int visibleItemCount;       // 当前窗口可见项总数
	
	private CommonDialog delComfirmDialogView;
	private Handler delItemHandler;
	
	/**
	 * One listener serves the page buttons, the rows, both dialogs' buttons and the refresh
	 * button, branching on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{				
			if(R.id.backBtnBox == v.getId())
			{
				back();
			}
			else if(R.id.rowTasteItem == v.getId())
			{
				// A row without a RowTasteListHolder tag keeps an empty id, and then nothing
				// opens.
				String item_id="";
				if (v.getTag() instanceof RowTasteListHolder){
					RowTasteListHolder holder=(RowTasteListHolder)v.getTag();
					item_id=holder.itemId;
				}
				
				if(!Utils.isNullOrEmpty(item_id))
				{
					Bundle bundle = new Bundle();
					bundle.putString("item_id", item_id);
					
					Intent intent = new Intent(context, TasteActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);				
				}
			}			
			else if(R.id.postBtn == v.getId())
			{
				showAddOptsDialog(activityListener);	
			}
			else if(R.id.shareTaste == v.getId())
			{
				hideAddOptsDialog();
				// Records the insert type in the shared AppConst.tasteEditState before
				// AddTasteActivity opens; "video" here and "" for the common share.
				AppConst.tasteEditState.setInsertType("video");
				Intent intent = new Intent(context, AddTasteActivity.class);
				startActivity(intent);
			}
			else if(R.id.shareCommon == v.getId())
			{
				hideAddOptsDialog();
				AppConst.tasteEditState.setInsertType("");
				Intent intent = new Intent(context, AddTasteActivity.class);
				startActivity(intent);
			}
			//####################   item action							
			else if(R.id.optBtn == v.getId())
			{				
				// The option button's tag is expected to be the row's JSONObject; it is kept for
				// the later edit or delete click.
				optItemTag = (JSONObject)v.getTag();
				showItemActions();
			}
			else if(R.id.editItemBox == v.getId())
			{
				try {
					// A missing "id" or a null optItemTag throws, and the catch drops the click
					// without any message.
					String item_id = (String)optItemTag.get("id");
					
					Bundle bundle = new Bundle();
					bundle.putString("item_id", item_id);	
					Intent intent = new Intent(context, AddTasteActivity.class ); 
					intent.putExtras(bundle);
					startActivity(intent);	
				} catch (Exception e) {}
			}
			else if(R.id.delItemBox == v.getId())
			{
				try {
					String item_id = (String)optItemTag.get("id");
	
					popupComfirmDialog(item_id);
				} catch (Exception e) {}
			}
			
			else if(R.id.cancelItemBox == v.getId())
			{
				hideItemActions();
			}
			else if(R.id.refreshBtn == v.getId())
			{
				// Refresh starts a new instance of this activity rather than reloading the list in
				// place.
				Intent intent = new Intent(context, MyItemsActivity.class);
				startActivity(intent);
			}	
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String item_id="";
			if (view.getTag() instanceof RowTasteListHolder){
				RowTasteListHolder holder=(RowTasteListHolder)view.getTag();
				item_id=holder.itemId;
			}else{
				// Rows without a holder tag are expected to carry the item id directly as a String
				// tag.
				item_id = (String)view.getTag();
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("item_id", item_id);
			
			Intent intent = new Intent(context, TasteActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);			
		}				
	};
	
	/**
	 * Built lazily by showItemActions and reused, so its buttons are found and rebound on each
	 * show.
	 */
	ListActivityBase.TransparentDialog itemActionsDialogView=null;
	
	protected void hideAddOptsDialog()
	{
		if(null != addOptsDialogView)
		{
			addOptsDialogView.cancel();
		}
	}
	/**
	 * The dialog is built once, so the listener passed on the first call stays bound to both share
	 * buttons; later calls only change the animation and show it again.
	 */
	protected void showAddOptsDialog(View.OnClickListener actionListener)
	{
		if(null == addOptsDialogView)
		{
			View dialogView = LayoutInflater.from(context).inflate(R.layout.popup_taste_add_options, null);
			addOptsDialogView = new TransparentDialog(context, dialogView);
			
			// close
			ImageView closePopupView = (ImageView)addOptsDialogView.findViewById(R.id.closePopup);
			closePopupView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if(null != addOptsDialogView)
					{
						addOptsDialogView.dismiss();
					}
				}
			});
			
			// add video taste
			TextView tasteVideoBtn = (TextView)addOptsDialogView.findViewById(R.id.shareTaste);
			tasteVideoBtn.setOnClickListener(actionListener);
			
			// add common type taste
			TextView tasteCommonBtn = (TextView)addOptsDialogView.findViewById(R.id.shareCommon);
			tasteCommonBtn.setOnClickListener(actionListener);
	    }

		addOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		addOptsDialogView.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_taste_list);
		 
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		postBtnView = (TextView)findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListWrapperView = (LinearLayout)findViewById(R.id.resultListWrapper);
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
        listViewView = getListView(); 
        
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);     
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
			
		// display data list
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg)
			{
				try
				{				
					dataLoadingBoxView.setVisibility(View.GONE);
					int what = msg.what;
					Bundle respBundle = msg.getData();
					
					// Any reply whose what differs from LesConst.YES falls through to the checks
					// below, in order: not logged in, then 404, then 500, then a general
					// connection message.
					if(LesConst.YES == what)
					{
						readResults(respBundle);
					}
					else
					{
						// A non-empty LOGGED_IN value means the session is not valid, so the login
						// screen opens with a tip instead of an error being shown.
						String loggedInTest = respBundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedInTest))
						{
							// Not logged in
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

							return;							
						}
						else
						{
							String error404 = respBundle.getString(LesConst.ERROR_404);
							if(!Utils.isNullOrEmpty(error404))
							{
								Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
								return;
							}
							
							String error500 = respBundle.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(error500))
							{
								Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
								return;
							}
							
							loadFailedTextView.setText(getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}
					}					
				}
				catch(Exception e)
				{
	        		// Any exception while rendering, for example from a malformed reply, shows the
	        		// "data unloaded" message in the failure box.
	        		loadFailedTextView.setText(getString(R.string.data_unloaded));
	        		loadFailedBoxView.setVisibility(View.VISIBLE);
	
				}
			}
		};
		
		// load more
		moreResultsHandler = new MessageHandler()
		{
			public void handleMessage(Message msg)
			{
				try
				{

					loadMoreView.setVisibility(View.GONE);
					// Cleared first so that a later scroll can request again even when this reply
					// is an error.
					loading = false;
					
					int what = msg.what;
					Bundle respBundle = msg.getData();
					
					if(LesConst.YES == what)
					{
						listMoreResults(respBundle);
					}
					else
					{
						// Failures here only pop up a login window or toast, leaving the rows
						// already shown in place.
						String loggedInTest = respBundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedInTest))
						{
							// Not logged in
							popupLoginWindow(null);
							return;
						}
						else
						{
							String error500 = respBundle.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(error500))
							{
								Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
	
								return;
							}
							
							Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							return;
						}
					}					
				}
				catch(Exception e)
				{
					
		    		Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
			
		// Without a logged-in user no request starts here, so the list stays unfilled.
		if(AppConst.userState.isLoggedIn())
		{
			// load my products
			new PullThread().start();
		}
		
		delItemHandler = new MessageHandler(){
			public void handleMessage(Message msg)
			{
				try
				{
					int what = msg.what;
					if(LesConst.YES == what)
					{
						Toast.makeText(context, getResources().getString(R.string.removed), Toast.LENGTH_SHORT).show();
						
						Bundle respBundle = msg.getData();
						String item_id = respBundle.getString("item_id");
						
						// Removes the row whose item_id is read back from the reply bundle, then
						// redraws.
						adapter.delView(item_id);
						
						adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				catch(Exception e)
				{
		    		Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Fills message from the mytastelist reply for one page: "s" is the start index and "l" is
	 * pageSize. If the request throws, the message is sent unchanged, so the handler's non-YES
	 * branch handles it.
	 */
	private void pullData(Message message, int fromIdx)
	{
		try
		{
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("s", "" + fromIdx);
			pairs.put("l", "" + pageSize);
			
			RequestWS rws = new RequestWS();
			String orgResponse = rws.request(context, pairs, LesConst.WEB_SERVICE_ROOT + "/profile/taste/mytastelist");
				
			MsgWrapper.wrap(orgResponse, message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	class PullThread extends Thread
	{			
		@Override
		public void run()
		{
			// The thread prepares a Looper and quits it after sending its single message, so
			// it then ends.
			Looper.prepare();
			
			Message msg = new Message();			
			pullData(msg, 0);			
			respHandler.sendMessage(msg);
			
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	private void readResults(Bundle respBundle)
	{		
		// The total count drives loadMore's stop test; an empty list string shows "no data" and
		// hides the refresh button.
		itemCount = Utils.toIntValue(respBundle.getString(AppConst.RESULT_COUNT));
		
		String listResult = respBundle.getString(AppConst.RESULT_LIST);
		if(Utils.isNullOrEmpty(listResult))
		{
            loadFailedTextView.setText(getResources().getString(R.string.noData));
    		loadFailedBoxView.setVisibility(View.VISIBLE);
    		
    		refreshBtnView.setVisibility(View.GONE);
		}
		else
		{
			listResults(listResult);
		}
	}

	/**
	 * Builds a new adapter over the first page and shows it; the footer is added only when that
	 * page has rows.
	 */
	private void listResults(String listResult)
	{	
    	resultListBoxView.setVisibility(View.VISIBLE);
		if(Utils.isNullOrEmpty(listResult))
		{
			return;
		}
		
        try
        {
        	JSONArray newsSet = new JSONArray(listResult);

        	
        	// An empty array shows "no data" with a grey logo on the refresh button, but an
        	// adapter is still set below.
        	if (newsSet.length()==0){
                loadFailedTextView.setText(getResources().getString(R.string.noData));

                refreshBtnView.setImageResource(R.drawable.bg_logo_grey);      
        		loadFailedBoxView.setVisibility(View.VISIBLE);
        	}   
        	else{
        		refreshBtnView.setImageResource(R.drawable.refresh1);     
        		loadFailedBoxView.setVisibility(View.GONE);
        		
        		resultListWrapperView.setVisibility(View.VISIBLE);
            	// Added before setListAdapter, since older Android releases accept footers only
            	// before the adapter is set.
            	listViewView.addFooterView(loadMoreView);
        	}
        	      

			adapter = new JsonTasteListManageAdapter(context, R.layout.list_taste_manage_row_box, newsSet, activityListener, 1);
			setListAdapter(adapter);                  				

			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);			
        }
        catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	private void listMoreResults(Bundle respBundle)
	{
		String listResult = respBundle.getString(AppConst.RESULT_LIST);
		
		// Only a null list counts as empty here; an empty string goes on to listMoreItems, whose
		// parse fails quietly.
		if (listResult != null){
			listMoreItems(listResult);
		}
		else
		{
            loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
    		loadFailedBoxView.setVisibility(View.VISIBLE);
    		
    		refreshBtnView.setVisibility(View.GONE);
		}
	}
	
	private void listMoreItems(String listResult){
		
		try
		{
	    	JSONArray newsSet = new JSONArray(listResult);
	    	adapter.appendViews(newsSet);
	    	adapter.notifyDataSetChanged();
	    	
	    	// Example: with 10 as pageSize, a page of 5 rows sets hasMore false, so no more
	    	// requests follow.
	    	if (newsSet.length()<pageSize)
	    		hasMore=false;
	    	
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * The dialog is created once, but both buttons are rebound on every call so that confirm
	 * deletes the proId of the latest request.
	 */
	private void popupComfirmDialog(final String proId)
	{
		View delActionsView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		
		if(null == delComfirmDialogView)
		{
			delComfirmDialogView = new CommonDialog(context, delActionsView);
		}
		
		TextView delCancel = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);       		
		delCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				delComfirmDialogView.cancel();
				hideItemActions();
			}
		});
		
		TextView delConfirm = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);;       		
		delConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				delComfirmDialogView.cancel();
				hideItemActions();
				
				delItem(proId);
			}
		});
		delComfirmDialogView.show();	
	}
	
	/**
	 * The remove call runs off the UI thread and its reply goes to delItemHandler, which drops the
	 * row on success.
	 */
	public void delItem(final String itemId)
	{
		try
		{
			new Thread(){
				@Override
				public void run(){
					Map<String, String> pairs = new HashMap<String, String>();
					pairs.put("item_id", "" + itemId);
					
					RequestWS rws = new RequestWS();
					String orgResponse = rws.request(context, pairs, LesConst.WEB_SERVICE_ROOT + "/profile/taste/removetaste");
						
					Message msg = new Message();
					MsgWrapper.wrap(orgResponse, msg);
					delItemHandler.sendMessage(msg);
				}
			}.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		delComfirmDialogView.cancel();

	}
	
	/**
	 * Edit stays hidden, so only delete and cancel can be tapped; if optItemTag has no "title" the
	 * exception is caught and the dialog is not shown.
	 */
	protected void showItemActions()
	{
		if(null == itemActionsDialogView)
		{
			View dialogView = 
					LayoutInflater.from(context).inflate(R.layout.item_opt_dialog_box, null);
			itemActionsDialogView = new ListActivityBase.TransparentDialog(context, dialogView);
		}

		itemActionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);	
		
		try
		{			
			String title = optItemTag.getString("title");
			TextView promptMsgText = (TextView)itemActionsDialogView.findViewById(R.id.itemTitle);
			promptMsgText.setText(title);		
			

			LinearLayout editItemBox = (LinearLayout)itemActionsDialogView.findViewById(R.id.editItemBox);
			editItemBox.setTag(optItemTag);
			editItemBox.setVisibility(View.GONE);
			editItemBox.setOnClickListener(activityListener);
			
			LinearLayout delItemBox = (LinearLayout)itemActionsDialogView.findViewById(R.id.delItemBox);
			delItemBox.setTag(optItemTag);
			delItemBox.setOnClickListener(activityListener);
			
			LinearLayout cancelItemBox = (LinearLayout)itemActionsDialogView.findViewById(R.id.cancelItemBox);
			cancelItemBox.setOnClickListener(activityListener);
			
			itemActionsDialogView.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void hideItemActions()
	{
		if(null != itemActionsDialogView)
		{
			itemActionsDialogView.cancel();
		}		
	}
	
	//####################  Scroll Listener
	//滚动状态改变时被调用
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
        int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项

        // The footer sits at list position adapter.getCount(), so loading starts only when
        // scrolling stops with the footer visible. Example: with 10 rows, the footer is at 10, and
        // first 5 plus 6 visible gives last index 10, so loadMore(10) asks for rows from index 10.
        if(SCROLL_STATE_IDLE == scrollState && visibleLastIndex == lastIndex && !loading)
        {
            loadMore(lastIndex);
            loading = true;
        }		
	}

	//滚动时调用
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;      // 最后的可视项索引=开始索引+窗口可见项总数-1
	}
	
	//####################  load more
	
	public void loadMore(final int fromIdx)
	{
		// Example: with a total of 25 and 10 as pageSize, requests start at 0, 10 and 20, and a
		// call with 30 returns here.
		if (fromIdx>=itemCount)
		{
			loading = false;
			return ;
		}
		
		if (!hasMore){
			loading = false;
			return ;
		}	
		loadMoreView.setVisibility(View.VISIBLE);
		// The request runs on a plain thread and its reply goes to moreResultsHandler, which hides
		// the footer again.
		new Thread()
		{
			@Override
			public void run()
			{
				Message msg = new Message();			
				pullData(msg, fromIdx);			
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}
}
