/*
 * Shows the signed-in user's shops, fetched from a web service in pages of LesConst.TOP_20, and
 * lets the user pick one to continue to PickItemTimeActivity. onCreate binds the views and two
 * handlers, then PullThread fetches the page at offset 0 and posts it to respHandler, which builds
 * the adapter through readResults and listResults. When scrolling stops with the footer visible,
 * onScrollStateChanged calls loadMore, which fetches the next page on a new thread and posts it to
 * moreResultsHandler to be appended. The loading flag allows one page request at a time, and
 * resultCount and hasMore decide when paging stops.
 */
package com.xyz.together.profile.billboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonPickBizListAdapter;
import com.xyz.adapter.holder.PickItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.billboard.PickItemTimeActivity;
import com.xyz.together.shop.ShopAccountActivity;
import com.xyz.together.webservice.endpoint.profile.MyShopsWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickShopsActivity extends ListActivityBase implements AbsListView.OnScrollListener
{
	private final Context context = this;
	
	/**
	 * Passed to MyShopsWS.request on every page fetch.
	 */
	private String bizType = "shop";
	/**
	 * Total number of results reported by the first response; loadMore fetches no offset at or
	 * beyond it.
	 */
	private int resultCount = 0;
	/**
	 * Cleared once a later page holds fewer than LesConst.TOP_20 items, which ends paging.
	 */
	private boolean hasMore = true;
	/**
	 * True while a page request started from onScrollStateChanged is pending; moreResultsHandler
	 * clears it.
	 */
	private boolean loading = false;
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Never changed in this class, so the footer position is computed with no header offset.
	 */
	private int hasHeader = 0;
	
	private View loadMoreView;
	public Dialog loadingDialog;
	
	private LinearLayout dataLoadingBoxView;
	private ImageView backBtnView;
	private TextView postBtnView;
	private TextView loadFailedTextView;
	private LinearLayout noResultsFoundBoxView;
	private Button postFirstBtnView;
	private LinearLayout loadFailedBoxView;
	private ImageView refreshBtnView;
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	private JsonPickBizListAdapter adapter;
	
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (R.id.backBtn == v.getId())
			{
				back();
			}
			else if (R.id.postBtn == v.getId() || R.id.postFirstBtn == v.getId())
			{
				Intent myIntent = new Intent(PickShopsActivity.this, ShopAccountActivity.class);
				PickShopsActivity.this.startActivity(myIntent);
			}
			else if (R.id.refreshBtn == v.getId())
			{
				// Opens a new instance of this activity, whose onCreate pulls the first page
				// again; this instance is not finished here.
				Intent myIntent = new Intent(PickShopsActivity.this, PickShopsActivity.class);
				PickShopsActivity.this.startActivity(myIntent);
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			JSONObject obj = null;
			
			try
			{
				// Row views carry their PickItemListHolder as the tag; any other tag, or a holder
				// with no item, makes the click do nothing.
				Object tag = view.getTag();
				
				if (tag instanceof PickItemListHolder)
				{
					obj = ((PickItemListHolder) tag).itemObj;
				}
				
				if (obj == null)
				{
					// do nothing
					return;
				}
				
				// Only shops whose status is 1 can be picked; any other value shows a toast, and a
				// missing key throws and is silently ignored.
				if (obj.getInt("status") != 1)
				{
					Toast.makeText(PickShopsActivity.this, PickShopsActivity.this.getResources().getString(R.string.DATA_INVALID), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Hands the shop id, the shop interaction type and the shop name to the
				// time-picking screen.
				Bundle bundle = new Bundle();
				bundle.putString("item_id", obj.getString("id"));
				bundle.putString("item_type", AppConst.INTERACTION_SHOP);
				bundle.putString("item_title", obj.getString("name"));
				Intent myIntent = new Intent(PickShopsActivity.this, PickItemTimeActivity.class);
				myIntent.putExtras(bundle);
				PickShopsActivity.this.startActivity(myIntent);
			}
			catch (Exception e) {}
		}
    };
    
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pick_shop_list);
        
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
        
        postBtnView = (TextView)this.findViewById(R.id.postBtn);
        postBtnView.setOnClickListener(activityListener);
        
        noResultsFoundBoxView = (LinearLayout) this.findViewById(R.id.noResultsFoundBox);
        postFirstBtnView = (Button) this.findViewById(R.id.postFirstBtn);
        postFirstBtnView.setOnClickListener(activityListener);
        
        loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
        
        refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
        listViewView = this.getListView();

        // add reading progress stuff
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(rotate);
        // The footer sits at the position just after the last adapter item, which is the position
        // onScrollStateChanged waits for.
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
        
        // Handles the first-page response posted by PullThread.
        respHandler = new MessageHandler()
        {
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					dataLoadingBoxView.setVisibility(View.GONE);
					
					// On success the bundle is read; otherwise the checks run in order: not logged
					// in opens the login screen, then a 404 message and then a 500 message are
					// toasted, and anything else shows the connection-failure box.
					int flag = msg.what;
					Bundle bdl = msg.getData();
					
					if (flag == LesConst.YES)
					{
						readResults(bdl);
					}
					else 
					{
						// check login state first
						if (!Utils.isNullOrEmpty(bdl.getString(LesConst.LOGGED_IN)))
						{
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent myIntent = new Intent(PickShopsActivity.this, LoginActivity.class);
							myIntent.putExtras(bundle);
							PickShopsActivity.this.startActivity(myIntent);
							return;
						}
						
						// check 404 error
						String message = bdl.getString(LesConst.ERROR_404);
						
						if (!Utils.isNullOrEmpty(message))
						{
							Toast.makeText(PickShopsActivity.this, message, Toast.LENGTH_SHORT).show();
							return;
						}
						
						// check 500 error
						message = bdl.getString(LesConst.ERROR_500);
						
						if (!Utils.isNullOrEmpty(message))
						{
							Toast.makeText(PickShopsActivity.this, message, Toast.LENGTH_SHORT).show();
							return;
						}
						
						loadFailedTextView.setText(PickShopsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(PickShopsActivity.this.getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
        };
        
        moreResultsHandler = new MessageHandler()
        {
			@Override
			public void handleMessage(Message msg)
			{
				// the page request is done, allow the next one
				loading = false;
				
				try
				{
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int flag = msg.what;
					Bundle bdl = msg.getData();
					
					if (flag == LesConst.YES)
					{
						// list the further shops
						String result = bdl.getString(AppConst.RESULT_LIST);
						
						if (!Utils.isNullOrEmpty(result))
						{
							listMoreItems(result);
							adapter.notifyDataSetChanged();
							
							// reset seleciton
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
					else
					{
						// check login state first
						if (!Utils.isNullOrEmpty(bdl.getString(LesConst.LOGGED_IN)))
						{
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent myIntent = new Intent(PickShopsActivity.this, LoginActivity.class);
							myIntent.putExtras(bundle);
							PickShopsActivity.this.startActivity(myIntent);
							return;
						}
						
						// check 404 error
						String message = bdl.getString(LesConst.ERROR_404);
						
						if (!Utils.isNullOrEmpty(message))
						{
							Toast.makeText(PickShopsActivity.this, message, Toast.LENGTH_SHORT).show();
							return;
						}
						
						// check 500 error
						message = bdl.getString(LesConst.ERROR_500);
						
						if (!Utils.isNullOrEmpty(message))
						{
							Toast.makeText(PickShopsActivity.this, message, Toast.LENGTH_SHORT).show();
							return;
						}
						
						loadFailedTextView.setText(PickShopsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(PickShopsActivity.this.getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
        };
        
        // pull the data from server asynchonrously
        new PullThread().start();
	}
	
	// load my shops data
	private void pullData(Message msg, int start)
	{
		try
		{
			// call Web Service and wrap the response in the message obj
			MsgWrapper.wrap(new MyShopsWS().request(context, this.bizType, null, start, LesConst.TOP_20), msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// read and format the results
	private void readResults(Bundle bdl)
	{
		// list the results
		resultCount = Utils.toIntValue(bdl.getString(AppConst.RESULT_COUNT));
		String result = bdl.getString(AppConst.RESULT_LIST);
		
		if (Utils.isNullOrEmpty(result))
		{
			this.noResultsFoundBoxView.setVisibility(View.VISIBLE);
		}
		else
		{
			// list the shops
			this.listResults(result);
			// The adapter is created only inside listResults, and only for a non-empty array. It
			// is attached here when it exists.
			if (this.adapter != null)
			{
				this.setListAdapter(this.adapter);
				this.adapter.notifyDataSetChanged();
			}
		}
		// Hides the footer when nothing was listed or the first page already holds every result.
		if (this.adapter == null || this.adapter.getCount() >= resultCount)
		{
			this.loadMoreView.setVisibility(View.GONE);
		}
	}
	
	private void listResults(String rs)
	{
		// The adapter stays null for an empty array or unparseable text, which readResults checks.
		this.loadFailedBoxView.setVisibility(View.GONE);
		
		try
		{
			JSONArray arr = new JSONArray(rs);
			
			if (arr.length() == 0)
			{
				this.noResultsFoundBoxView.setVisibility(View.VISIBLE);
				return;
			}
			
			// bind with data adapter
	        this.adapter = new JsonPickBizListAdapter(this.context, R.layout.pick_biz_list_item, arr, 
	        		activityListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void listMoreItems(String rs)
	{
		try
		{
			JSONArray arr = new JSONArray(rs);
			this.adapter.addViews(arr);
			this.adapter.notifyDataSetChanged();
			
			// A short page means the server has no further items, so loadMore stops.
			if (arr.length() < LesConst.TOP_20)
			{
				hasMore = false;
			}
		}
		catch (Exception e)
		{}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.visibleItemCount = visibleItemCount;
		// With the first visible position 15 and 6 rows visible, the last visible position is 20.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// With 20 items and no header, itemsLastIndex is 19 and lastIndex is 20, the footer's
		// position, which is also the offset of the next page.
		int itemsLastIndex = this.adapter.getCount() - 1 + (this.hasHeader == 0 ? 0 : 1);
		int lastIndex = itemsLastIndex + 1;
		
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading)
		{
			loadMore(lastIndex);
			// Set even when loadMore declines; loadMore has then already cleared it, so it stays
			// true afterward and later idle scrolls at the footer do not call loadMore again.
			loading = true;
			
			return;
		}
	}
	
	public void loadMore(final int from)
	{
		// Nothing is fetched when the offset has reached the reported total or the last page came
		// back short; the footer is hidden instead.
		if ((from >= resultCount) || !hasMore)
		{
			this.loadMoreView.setVisibility(View.GONE);
			loading = false;
			return;
		}
		
		this.loadMoreView.setVisibility(View.VISIBLE);
		
		// The fetch runs off the UI thread; only moreResultsHandler touches the views with the
		// result.
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				PickShopsActivity.this.pullData(msg, from);
				PickShopsActivity.this.moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Fetches the page at offset 0 and posts the message to respHandler.
	 */
	class PullThread extends Thread
	{
		public void run()
		{
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
