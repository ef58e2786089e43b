/*
 * Shows the interactions the logged-in user has received, loaded from the web service one page at
 * a time. PullThread fetches the first page (skip 0) on a worker thread through pullData, and
 * respHandler builds the adapter on the UI thread. When the list comes to rest with the footer as
 * its last visible row, onScrollStateChanged calls loadMore with the number of rows already held,
 * and moreResultsHandler appends the returned page. itemCount, the server's total, and hasMore
 * limit further requests. The loading flag is set on the scroll callback and cleared by the
 * handler, so only one extra page is requested at a time.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonInteractionListAdapter;
import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyInteractionListReceivedActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
	private LinearLayout resultListBoxView;
	private RelativeLayout bannerBoxView;
	private ImageView refreshBtnView;
	private ListView listViewView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noResultBoxView;
	private TextView noResultHeaderView;
	private TextView noResultTipView;
	private Button exploreView;
	private LinearLayout noLoginGuideBoxView;
	private Button loginView;
	private View loadMoreView;
	
	/**
	 * Total number of items reported by the first response; loadMore never asks for a skip at or
	 * beyond it.
	 */
	private int itemCount = 0;
	/**
	 * True while a load-more request is in flight; cleared by moreResultsHandler or by loadMore
	 * when it declines to load.
	 */
	private boolean loading = false;
	/**
	 * Set to false once a page returns fewer rows than pageSize, which stops any further loadMore
	 * requests.
	 */
	private boolean hasMore = true;
	/**
	 * List position of the last visible row, footer included, as recorded by onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private Handler respHandler;
	private Handler moreResultsHandler;
	
	private JsonInteractionListAdapter adapter;
	private final Context context = this;
	
	/**
	 * Shared by the refresh, explore and login buttons, and by list rows through the adapter; it
	 * dispatches on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
				return;
			} else if (R.id.explore == v.getId()) {
				Intent intent = new Intent(MyInteractionListReceivedActivity.this, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.login == v.getId()) {
				Intent intent = new Intent(MyInteractionListReceivedActivity.this, LoginActivity.class);
				startActivity(intent);
			} else if (R.id.login == v.getId()) {
				// Make sure you login first
				popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadCurrentPage();
			} else if (R.id.interactionItem == v.getId()) {
				try {
					// The adapter tags each row with its holder, which keeps the item's JSON
					// object. A missing "id" throws and is only logged, so nothing opens.
					JSONObject interaction = ((InteractionListHolder) v.getTag()).item;
					String id = interaction.getString("id");
					Bundle bd = new Bundle();
					bd.putString("item_id", id);
					Intent intent = new Intent(context, MyInteractionItemActivity.class);
					intent.putExtras(bd);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
    /**
     * View initialization
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_interaction_list);
    	
    	bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
    	bannerBoxView.setVisibility(View.GONE);
    	refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
    	
    	loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
    	resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
    	listViewView = getListView();
    	
        LayoutInflater inflater = getLayoutInflater();
        // Footer with a spinning image, added below the rows; it is hidden once everything is
        // loaded and shown again while a further page is fetched.
        loadMoreView = inflater.inflate(R.layout.load_more, null);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
    	
    	noResultBoxView = (LinearLayout) findViewById(R.id.noResultBox);
    	noResultHeaderView = (TextView) findViewById(R.id.noResultHeader);
    	noResultHeaderView.setText(getResources().getString(R.string.no_interaction_receive_history));
    	noResultTipView = (TextView) findViewById(R.id.noResultTip);
    	noResultTipView.setText(getResources().getString(R.string.your_interaction_receive_history_tip));
    	exploreView = (Button) findViewById(R.id.explore);
    	exploreView.setOnClickListener(activityListener);
    	noLoginGuideBoxView = (LinearLayout) findViewById(R.id.noLoginGuideBox);
    	loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);
		
    	// Created in onCreate, so it handles messages on the UI thread and can update views.
    	// msg.what carries the success flag set by MsgWrapper.wrap; on failure, the bundle keys
    	// choose between the login popup, a server error toast and the connection-failed box.
    	respHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
	    	        int successful = msg.what;
		        	Bundle resp = msg.getData();
		        	
		        	if (successful == LesConst.YES) {
						readInitialResults(resp);
		        	} else if (!Utils.isNullOrEmpty(resp.getString(LesConst.LOGGED_IN))) {
		        		popupLoginWindow(null);
		        	} else if (!Utils.isNullOrEmpty(resp.getString(LesConst.ERROR_500))) {
		        		Toast.makeText(MyInteractionListReceivedActivity.this, resp.getString(LesConst.ERROR_500), Toast.LENGTH_SHORT).show();
		        	} else {
		        		loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
		        		loadFailedBoxView.setVisibility(View.VISIBLE);
		        	}
    			} catch (Exception e) {
    				// Any exception while reading the bundle or building the list ends here and
    				// shows the data_unloaded text.
    				loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
    				loadFailedBoxView.setVisibility(View.VISIBLE);
    			}
			}
    	};
    	
    	moreResultsHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				// The footer is hidden and loading cleared before the response is read, so a
    				// failed page still lets the next scroll try again.
    				loadMoreView.setVisibility(View.GONE);
		        	loading = false;
	    	        
		        	int successful = msg.what;
		        	Bundle resp = msg.getData();
		        	
		        	if (successful == LesConst.YES) {
						readMoreResults(resp);
		        	} else if (!Utils.isNullOrEmpty(resp.getString(LesConst.LOGGED_IN))) {
		        		popupLoginWindow(null);
		        	} else if (!Utils.isNullOrEmpty(resp.getString(LesConst.ERROR_500))) {
		        		Toast.makeText(MyInteractionListReceivedActivity.this, resp.getString(LesConst.ERROR_500), Toast.LENGTH_SHORT).show();
		        	} else {
		        		Toast.makeText(MyInteractionListReceivedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		        	}
    			} catch (Exception e) {
    				Toast.makeText(MyInteractionListReceivedActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
    			}
			}
    	};
    	
		// Only logged-in users send a request; everyone else sees the login guide.
		if (AppConst.userState.isLoggedIn()) {
    		// Start loading
    	    new PullThread().start();
    	} else {
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Runs on a worker thread and sends skip as option "s". If the request or MsgWrapper.wrap
     * throws, the exception is only printed and the caller still sends the unfilled message.
     */
    private void pullData(Message msg, int skip) {
    	try {
    		Map<String, Object> options = new HashMap<String, Object>();
    		// Set options
    		options.put("s", "" + skip);
    		// Execute request
    		String jsonResp = new RequestWS().request(context, options, LesConst.WEB_SERVICE_ROOT + "/profile/myinteractionsreceived");
    		
    		MsgWrapper.wrap(jsonResp, msg);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void readInitialResults(Bundle resp) {
    	resultListBoxView.setVisibility(View.VISIBLE);
    	// Parse response data
    	itemCount = Utils.toIntValue(resp.getString(AppConst.RESULT_COUNT));
    	String results = resp.getString(AppConst.RESULT_LIST);
    	// Populate the data into list
    	if (!Utils.isNullOrEmpty(results)) {
    		initAdapter(results);
        	setListAdapter(adapter);
        	adapter.notifyDataSetChanged();
    	} else {
    		// Display no result box if empty
    		noResultBoxView.setVisibility(View.VISIBLE);
    	}
    	// The footer is hidden when no adapter exists or all items are already shown; for example,
    	// 5 rows with itemCount 5 hides it.
    	if (adapter == null || adapter.getCount() >= itemCount) {
    		loadMoreView.setVisibility(View.GONE);
    	}
    }
    
    /**
     * If the JSON does not parse, the exception is swallowed and adapter keeps its previous value,
     * which is null on the first load.
     */
    private void initAdapter(String results) {
    	try {
    		JSONArray dataList = new JSONArray(results);
        	// Show guide if empty
	    	if (dataList.length() == 0) {
	    		noResultBoxView.setVisibility(View.VISIBLE);
	    	}
	    	adapter = new JsonInteractionListAdapter(context, dataList, null, activityListener, AppConst.LIST);
    	} catch (Exception e) {}
    }
    
    private void readMoreResults(Bundle resp) {
    	// Populate the data into list
    	String results = resp.getString(AppConst.RESULT_LIST);
    	if (!Utils.isNullOrEmpty(results)) {
    		listMoreItems(results);
    		adapter.notifyDataSetChanged();
    		// Relocate to current position
    		listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // last pos + 1
    	}
    }
    
    private void listMoreItems(String results) {
    	try {
    		JSONArray dataList = new JSONArray(results);
        	adapter.appendViews(dataList);
        	adapter.notifyDataSetChanged();
        	// pageSize comes from ListActivityBase; a short page means the server has nothing
        	// after it.
        	if (dataList.length() < pageSize) {
        		hasMore = false;
        	}
    	} catch (Exception e) {}
    }
    
    /**
     * Loads the first page off the UI thread and hands the filled message to respHandler.
     */
    class PullThread extends Thread {
    	public void run() {
    		Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
    	}
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, firstVisibleItem 5 with 6 visible rows gives 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at position adapter.getCount(), so lastIndex is the footer's position;
		// with 20 rows the footer is at 20.
		int itemsLastIndex = adapter.getCount() - 1;  // Data set index
        int lastIndex = itemsLastIndex + 1; // Total of list views with footer
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
        	if (!loading) {
        		// The skip equals the number of rows already loaded, so the server returns the
        		// next page.
        		loadMore(itemsLastIndex + 1);
        		loading = true;
        	}
        }
	}
	
	/**
     * Load more data
     */
    public void loadMore(final int skip) {
    	// Requests only while rows remain by both the server total and the page-size test; for
    	// example, with itemCount 20 and 20 rows loaded, skip 20 is not below 20.
    	if (skip < itemCount && hasMore) {
    		loadMoreView.setVisibility(View.VISIBLE);
    		new Thread() { public void run() {
    			Message msg = new Message();
    			pullData(msg, skip);
    			moreResultsHandler.sendMessage(msg);
    		}}.start();
    	} else {
    		// Clearing loading here lets a later scroll try again if itemCount or hasMore no
    		// longer block.
    		loadMoreView.setVisibility(View.GONE);
    		loading = false;
    	}
    }
    
    private void reloadCurrentPage() {
		// Refresh opens TabInteractionsActivity instead of recreating this activity.
		Intent refresh = new Intent(this, TabInteractionsActivity.class);
	    startActivity(refresh);
	}
    
}
