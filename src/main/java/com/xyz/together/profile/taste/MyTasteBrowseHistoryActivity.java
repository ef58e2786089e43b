/*
 * Shows a paged list of taste items whose ids come from a locally saved file of browsed items. The
 * items are fetched from a web service on background threads, and each result is passed back to
 * the UI through one of two Handlers. onCreate wires the views, starts PullThread for offset 0 and
 * shows a loading dialog that respHandler later cancels before it builds the adapter or shows a
 * login, error or empty state. An idle scroll onto the footer calls loadMore, whose thread posts
 * to moreResultsHandler to append rows. Deleting through the options and confirm dialogs rewrites
 * the id file and removes the row from the adapter.
 */
package com.xyz.together.profile.taste;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.taste.TasteActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so onScroll and onScrollStateChanged together
 * drive the paging.
 */
public class MyTasteBrowseHistoryActivity extends ListActivityBase 
		implements AbsListView.OnScrollListener {
	/**
	 * Explicit reference to Activity Context.
	 */
	private final Context context = this;

	private ListView listViewView;
	private View loadMoreView;
	private JsonTasteListManageAdapter adapter;
	
	private ImageView refreshBtnView;
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	private LinearLayout resultListBoxView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;	
	
	private RelativeLayout bannerBoxView;
	private RelativeLayout backBtnBoxView;
	
	/**
	 * Total item count reported by the server for the first page; loadMore compares it with the
	 * adapter's row count to decide whether more pages remain.
	 */
	private int itemCount = 0;
	/**
	 * Blocks a second page request while one is pending; set true after loadMore is called from
	 * onScrollStateChanged and cleared by moreResultsHandler when the page arrives.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, footer included, as recorded by onScroll.
	 */
	private int visibleLastIndex = 0;	
	private int visibleItemCount; // 当前窗口可见项总数
	
	private LinearLayout noHistoryBoxView;
	private Button exploreView;
	
	private CommonDialog delComfirmDialogView;
	
	/**
	 * JSON tag of the row whose option button was tapped; showItemActions reads its title and the
	 * delete branch reads its id.
	 */
	private JSONObject optItemTag = null; 
	
	public Dialog loadingDialog;
	
	/**
	 * Set up the functions of the views in this Activity.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_taste_browse_history);
        
        bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
        
        backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
        
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
        listViewView = this.getListView();       
        // The footer is inflated once with no parent, and its spinner animation starts here;
        // initAdapter later attaches it below the rows.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);					
		Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.loading_animation);
		View loadingImg = this.loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(anim);		
        
        listViewView.setOnScrollListener(this);

        listViewView.setOnItemClickListener(itemClickListener);
        
        noHistoryBoxView = (LinearLayout)findViewById(R.id.noHistoryBox);
        exploreView = (Button)findViewById(R.id.explore);
        exploreView.setOnClickListener(activityListener);
         
		/**
		 * Handle first_loading message from requested server.
		 */		
		respHandler = new MessageHandler() {
			// Runs for the first page only; the loading dialog is cancelled first so it closes on
			// every outcome.
			public void handleMessage(Message msg) {
				try {
					//hide loading dialog.
					MyTasteBrowseHistoryActivity.this.loadingDialog.cancel();
					
					int result = msg.what;
					Bundle data = null;
					data = msg.getData();
					// A YES result fills the list; any other result is checked for a login prompt,
					// then a server error text, then falls back to the connection-failure box.
					if(result == LesConst.YES){
						readInitialResults(data);	
					}else{
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						// A non-empty LOGGED_IN value takes priority: it opens the login popup and
						// returns before any error is shown.
						if(!Utils.isNullOrEmpty(loggedIn)){
							MyTasteBrowseHistoryActivity.this.popupLoginWindow(null);
							return;
						}
						
						String errorText = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorText)){
							Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();    	  
						}else{
							loadFailedTextView.setText(getString(R.string.CONN_NOT_AVAILABLE));
				    		loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					//show load failed message.
					loadFailedTextView.setText(getString(R.string.data_unloaded));    							
					loadFailedBoxView.setVisibility(View.VISIBLE);    			    
				}
			}
		};				    
	    
		/**
		 * Pull next page of result data  
		 */	
		this.moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading is cleared before the reply is read, so a
					// failed page does not stop a later idle scroll from asking again.
					MyTasteBrowseHistoryActivity.this.loadMoreView.setVisibility(View.GONE);
					MyTasteBrowseHistoryActivity.this.loading = false;
					int result = msg.what;
					Bundle data = null;
					data = msg.getData();
					if(result == LesConst.YES){
						readResults(data);
					}else{
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)){
							MyTasteBrowseHistoryActivity.this.popupLoginWindow(null);
							return;
						}
						
						String errorText = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorText)){
							Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();    	  
						}else{
							// Unlike the first page, page errors are only toasted, so rows already
							// on screen stay visible.
							Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};			
		
		// The thread starts before loadingDialog is assigned; respHandler cancels that dialog, so
		// it must be set before the reply is handled on the UI thread.
		new PullThread().start();
		//show loading dialog.
		this.loadingDialog = this.createLoadingDialog(this.context, getString(R.string.data_loading));
		this.loadingDialog.show();
    }
	
	/**
	 * Instantiate initial data retrieving thread.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			// Offset 0 asks for the first page; loadMore passes later offsets.
			pullData(msg, 0);
			MyTasteBrowseHistoryActivity.this.respHandler.sendMessage(msg);
		}		
	}	
	
	/**
	 * Retrieve data from web service according to the INI file inside device.
	 * @param result
	 * @param offset
	 */
	private void pullData(Message result, int offset) {
		// The whole content of the browsed-items file is sent as item_ids, so the server picks
		// which ids to return for each page.
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT;
			urlStr += "/taste/browsehistory";

			Map parameters = new HashMap();			
			
			String readFileContent = Utils.readFile("browsed_taste_items.together.ini");
			parameters.put("item_ids", readFileContent);
			// s is the start offset and l the page size, both sent as strings.
			parameters.put("s", offset + "");
			parameters.put("l", pageSize + "");

			// MsgWrapper fills the message from the web-service reply; if anything throws, the
			// trace is printed and the caller still sends the message without it being filled
			// here.
			MsgWrapper.wrap(new RequestWS().request(context, parameters, urlStr), result);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read result list of the first page. 
	 * @param data
	 */
	private void readInitialResults(Bundle data){
		this.resultListBoxView.setVisibility(View.VISIBLE);   		 
					       	      
        // RESULT_COUNT is the total across all pages, not the size of this page.
        this.itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));        
				
		String resultList = data.getString(AppConst.RESULT_LIST);
		// An empty RESULT_LIST shows the no-history box and leaves the adapter unset.
		if(!Utils.isNullOrEmpty(resultList)){
	        this.initAdapter(resultList);  			     
	        this.setListAdapter(this.adapter);
			this.adapter.notifyDataSetChanged();
		}else{
			this.noHistoryBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Initialize the adapter
	 * @param resultList
	 */
	private void initAdapter(String resultList){
        try{	        
			JSONArray items = new JSONArray(resultList);
			
			// An empty array still shows the no-history box, but the footer and adapter are still
			// created.
			if(items.length() == 0){
				this.noHistoryBoxView.setVisibility(View.VISIBLE);
			}
			
			// The footer is added here, before readInitialResults calls setListAdapter, because
			// older ListView versions accept footers only before an adapter is set.
			this.listViewView.addFooterView(this.loadMoreView);
		    this.adapter = new JsonTasteListManageAdapter(context, 
		    			R.layout.list_taste_manage_row_box, items, activityListener, 0);
        }catch(Exception e){
        	
        }								
	}
	
	/**
	 * Handle first/second...page of result data.
	 * @param data
	 */
	private void readResults(Bundle data){
		String resultList = data.getString(AppConst.RESULT_LIST);

		if(!Utils.isNullOrEmpty(resultList)){
			listItems(resultList);
			// The selection then goes to visibleLastIndex - visibleItemCount + 2, which is the
			// last firstVisibleItem plus one; for example, first visible 12 with 8 visible gives
			// 19 - 8 + 2 = 13.
			this.adapter.notifyDataSetChanged();
			//Scroll this.listViewView to near the first newly fetched item
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); 
		}
	}
	
	/**
	 * Dynamically add View to the list layer.
	 * @param jsonList
	 */
	private void listItems(String jsonList){
        try{		
			JSONArray items = new JSONArray(jsonList);
			
			// Rows are appended to the existing adapter; malformed JSON is swallowed and nothing
			// is appended.
			this.adapter.appendViews(items);
			this.adapter.notifyDataSetChanged();						
        }catch(Exception e){
        	
        }
	}
	
	/**
	 * Monitor all activity-wide views' onClick event. 
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		/**
		 * Handle onClick event.
		 * @param view
		 */
		public void onClick(View view) {
			// One listener serves the banner, the empty-state button, rows and option buttons
			// built by the adapter, and the dialog boxes, so it dispatches on the view id.
			if(R.id.backBtnBox == view.getId()){
				back();
			}else if(R.id.rowTasteItem == view.getId()){
				String itemId = "";
				// If the tag is not a row holder, itemId stays empty and nothing opens.
				if(view.getTag() instanceof RowTasteListHolder){					
					RowTasteListHolder rowHolder = (RowTasteListHolder)view.getTag();
					itemId = rowHolder.itemId;
				}
				
				if(!Utils.isNullOrEmpty(itemId)){
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);									
		    	    Intent intent = new Intent(context, TasteActivity.class);
					intent.putExtras(bundle);
					MyTasteBrowseHistoryActivity.this.context.startActivity(intent);
				}		
			}else if(R.id.optBtn == view.getId()){
				// The option button's tag is cast to JSONObject and kept for the dialog and for a
				// later delete.
				MyTasteBrowseHistoryActivity.this.optItemTag = (JSONObject)view.getTag();
				showItemActions();
			}else if(R.id.delItemBox == view.getId()){
				try {
					// A missing id key or a failed cast is swallowed, so no confirm dialog
					// appears.
					String id = (String)MyTasteBrowseHistoryActivity.this.optItemTag.get("id");
					popupComfirmDialog(id);
				} catch (Exception e) {
				}					
			}else if(R.id.cancelItemBox == view.getId()){
				hideItemActions();
			}else if(R.id.explore == view.getId()){
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			}else if(R.id.login == view.getId()){
				popupLoginWindow(null);
			}else if(R.id.refreshBtn == view.getId()){
				reloadCurrentPage();
			}								
		}
	};	
	
	/**
	 * Handle onItemClick event inside ListView. 
	 * @ClassName: itemClickListener
	 */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {    	

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {									
			// The load-more footer carries no row holder
			if(!(view.getTag() instanceof RowTasteListHolder)){
				return;
			}
			// Opens the item's detail screen with its id, the same way a tap on a row view does in
			// activityListener.
			String itemId = ((RowTasteListHolder)view.getTag()).itemId;
			
			Bundle bundle = new Bundle();
			bundle.putString("item_id", itemId);									
    	    Intent intent = new Intent(context, TasteActivity.class);
			intent.putExtras(bundle);
			MyTasteBrowseHistoryActivity.this.context.startActivity(intent);		
		}
    };
	
    /**
     * Dialog object for showing item actions.
     */
	TransparentDialog itemActionsDialogView = null;
	
    /**
     * Build the dialog box to compose the options for operating the taste item.
     */
	protected void showItemActions(){				
		// 创建自定义样式dialog
		if(this.itemActionsDialogView == null){
			// The options dialog is built on the first tap and reused afterwards.
			LayoutInflater inflater = LayoutInflater.from(this.context);
			View optDialog = inflater.inflate(R.layout.item_opt_dialog_box, null); // 得到加载view
			this.itemActionsDialogView = new TransparentDialog(this.context, optDialog);								
		}else{
			// The reused dialog is dismissed before its views are rebound to the newly tapped
			// item.
			this.itemActionsDialogView.dismiss();
		}
		
		Window win = itemActionsDialogView.getWindow();
		win.setWindowAnimations(R.style.share_animation); // 添加动画效果
		
		try {
			// A tag without a title throws, the trace is printed and the dialog is not shown.
			String title = this.optItemTag.getString("title");
			TextView titleTextView = (TextView) this.itemActionsDialogView.findViewById(R.id.itemTitle); // 读取名称
			titleTextView.setText(title);
						
			LinearLayout editItemBoxView = (LinearLayout) this.itemActionsDialogView.findViewById(R.id.editItemBox); // 绑定编辑事件handler
			editItemBoxView.setTag(this.optItemTag);
			editItemBoxView.setOnClickListener(activityListener);
			// The edit box gets a tag and listener but stays hidden, so only delete and cancel are
			// offered.
			editItemBoxView.setVisibility(View.GONE);
			
			LinearLayout delItemBoxView = (LinearLayout) this.itemActionsDialogView.findViewById(R.id.delItemBox); // 绑定删除事件handler
			delItemBoxView.setTag(this.optItemTag);
			delItemBoxView.setOnClickListener(activityListener);
			
			LinearLayout cancelItemBoxView = (LinearLayout) this.itemActionsDialogView.findViewById(R.id.cancelItemBox); // 绑定取消事件handler
			cancelItemBoxView.setOnClickListener(activityListener);

			this.itemActionsDialogView.show();				
		} catch (Exception e) {
			e.printStackTrace();
		}										
	}
	
	/**
	 * Hide the [option for operating item] dialog
	 */
	@Override
	protected void hideItemActions(){
		// Nothing exists to cancel until an option button has been tapped once.
		if (this.itemActionsDialogView != null) {
			this.itemActionsDialogView.cancel();
		}
	}
		
	/**
	 * 弹出删除提示框
	 */
	private void popupComfirmDialog(final String proId){				 			

		LayoutInflater inflater = LayoutInflater.from(this.context);
		// The inflated view is used only when the dialog is first created; later calls reuse the
		// dialog and rebind both buttons so they capture the current proId.
		View confirmView = inflater.inflate(R.layout.confirm_del, null); // 得到加载view
		if(this.delComfirmDialogView == null){
			this.delComfirmDialogView = new CommonDialog(this.context, confirmView);
		}

		TextView cancelView = (TextView)(this.delComfirmDialogView.findViewById(R.id.delCancel));
		cancelView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				delComfirmDialogView.cancel(); 				

				hideItemActions();
			}	
		});
		
		TextView confirmDelView = (TextView)(this.delComfirmDialogView.findViewById(R.id.delConfirm));
		// Confirm closes both dialogs and then deletes; cancel only closes them.
		confirmDelView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				delComfirmDialogView.cancel(); 				

				hideItemActions();
												
				delItem(proId);
			}	
		});											

		this.delComfirmDialogView.show();			
	}
    
    /**
     * 删除项
     * @param proId
     */
    public void delItem(String proId){
    	// 更新物理文件
    	String readFileContent = Utils.readFile("browsed_taste_items.together.ini");
		if(!Utils.isNullOrEmpty(readFileContent)){
	    	// String.split treats OBJECT_SP as a regular expression, and every id equal to proId
	    	// is dropped, duplicates included.
	    	String[] items = readFileContent.split(LesConst.OBJECT_SP);
	    	StringBuffer content = new StringBuffer();
	    	for(String item : items){
	    		if(item.equals(proId)){
	    			continue;
	    		}
	    		// A separator is written before each kept id, and the first character is removed
	    		// afterwards; with a one-character separator such as ',', the ids a,b,c minus b
	    		// give ",a,c", then "a,c".
	    		content.append(LesConst.OBJECT_SP).append(item);
	    	}
	    	if(content.length() > 0){
				content = content.deleteCharAt(0);
	    	}
	    	// When every id is removed, the file is saved as an empty string.
	    	Utils.saveFile("browsed_taste_items.together.ini", content.toString());
		}
		    	
    	// 更新ListView
    	adapter.delView(proId);
    	this.adapter.notifyDataSetChanged();
    	
    	this.delComfirmDialogView.cancel();   	    	
    }
    
    /**
     * Slide to the bottom of current list automatically to trigger the monitor event for this.listViewView
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {    	
    	this.visibleItemCount = visibleItemCount; // 当前窗口可见项总数
		// For example, first visible 5 with 6 visible gives a last visible index of 10.
		this.visibleLastIndex = firstVisibleItem + visibleItemCount - 1;		
    }   	     

    /**
     * Instantiate on scroll to the bottom event handler.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {    	

		int itemsLastIndex = this.adapter.getCount() - 1;    //数据集最后一项的索引
		// The footer comes after every row, so its position equals the adapter's row count.
		int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
		
		// Paging starts only when scrolling stops with the footer as the last visible row and no
		// request pending; the offset is the number of rows already loaded, so 20 rows ask from
		// offset 20.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && this.visibleLastIndex == lastIndex && !loading){
			// 如果是自动加载,可以在这里放置异步加载数据的代码
			loadMore(lastIndex);
			this.loading = true;
		}
    }
    
	/**
	 * Load a new page of data
	 * @param offset
	 */
	public void loadMore(final int offset){		
		if(this.adapter != null){
			int realCount = this.adapter.getCount();
			// A page is fetched only while fewer rows are loaded than the server's total; for
			// example, 20 of 35 fetches, 35 of 35 does not.
			if(realCount < this.itemCount){
				this.loadMoreView.setVisibility(View.VISIBLE);
				
		        new Thread() {
		        	public void run() {
		        		Message msg = new Message();
		        		pullData(msg, offset);
		        		MyTasteBrowseHistoryActivity.this.moreResultsHandler.sendMessage(msg);
		        	}		        	
		        }.start();				
			}else{
				this.loading = false;
			}
		}else{
			this.loading = false;
		}
	}
	
	/**
	 * 刷新当前页面
	 */
	private void reloadCurrentPage(){
		// Starts a new instance of this screen, which reloads from offset 0; this instance is not
		// finished here.
		startActivity(new Intent(this.context, MyTasteBrowseHistoryActivity.class));			
	}
	
}
