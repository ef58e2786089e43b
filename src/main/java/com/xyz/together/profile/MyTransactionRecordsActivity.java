/*
 * Shows the signed-in user's transaction records as a paged list, optionally filtered by the
 * tx_type extra. onCreate sends a signed-out user to the login screen. Otherwise it builds the
 * views and starts PullThread, which requests offset 0 and passes the reply to respHandler to fill
 * the adapter or show the failure or empty box. When scrolling stops with the footer as the last
 * visible row, loadMore requests the next offset and moreResultsHandler appends the page. The
 * fields loading, hasMore and itemCount limit those follow-up requests, and the refresh button
 * restarts the activity.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TransactionRecordListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MyTransactionRecordsActivity extends ListActivityBase implements AbsListView.OnScrollListener{
	
	/**
	 * Alias for the activity, used by the animation, adapter and web request calls.
	 */
	private final Context context = this;
	
	private View.OnClickListener activityListener;
	private ImageView backBtnView;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private LinearLayout noResultsFoundBoxView;
	
	private TransactionRecordListAdapter adapter;
	/**
	 * Total count reported with the first page; readResults copies it into itemCount, which caps
	 * the offsets loadMore will request.
	 */
	private int resultCount = 0;
	
	private View loadMoreView;
	private int itemCount = 0;
	
	/**
	 * hasMore turns false once a page comes back shorter than TOP_10; loading is set when a scroll
	 * triggers loadMore and cleared by moreResultsHandler.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	
	/**
	 * Written by onScroll; the footer row counts as a list position in visibleLastIndex.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	
	private String txType;
	
	private Handler respHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_transaction_records);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Passed to the request as "type" only when non-empty, and carried over by
			// reloadCurrentPage.
			txType = Utils.toStringValue(intent.getStringExtra("tx_type"), null);
		}
		
		activityListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (R.id.backBtn == v.getId()) {
					back();
					
				} else if (R.id.refreshBtn == v.getId()) {
					reloadCurrentPage();
		        }
			}
		};
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		
		// A signed-out user gets the login screen with a tip, and onCreate returns before the
		// list, scroll listener, handlers and thread are set up.
		if (!AppConst.userState.isLoggedIn()) {
	        Bundle bundle = new Bundle();
	        bundle.putString("tip", "请先登录你的帐户");
	        Intent intentToLogin = new Intent(this, LoginActivity.class);
	        intentToLogin.putExtras(bundle);
	        startActivity(intentToLogin);
	        dataLoadingBoxView.setVisibility(View.GONE);
			return;
		}
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		listViewView = getListView(); 
			
		
		// The footer is added here, before listResults calls setListAdapter, so it sits after the
		// last record at position adapter.getCount().
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View imageView = loadMoreView.findViewById(R.id.loadingImg);
		imageView.startAnimation(loadAnimation);
		
		listViewView.addFooterView(loadMoreView);
		
		listViewView.setOnScrollListener(this);
			
		
        // Checks the reply in a fixed order: success, then the logged-in flag, then 404 text, then
        // 500 text. Each branch returns after acting, so the connection box shows only when none
        // of them is present. Any exception, such as a null bundle value, shows the data-unloaded
        // box instead.
        respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int respCode = msg.what;
			        Bundle bundle = msg.getData();
			        
			        if (respCode == LesConst.YES) {
			        	readResults(bundle);
			        	
	        		} else {
	        			String loggedIn = bundle.getString(LesConst.LOGGED_IN);
	        			if (!Utils.isNullOrEmpty(loggedIn)) {
		        	        bundle = new Bundle();
		        	        bundle.putString("tip", "请先登录你的帐户");
		        	        Intent intent = new Intent(MyTransactionRecordsActivity.this, LoginActivity.class);
		        	        intent.putExtras(bundle);
		        	        startActivity(intent);
		        	        
		        	        return;
	        			}
	        			
	        			String errorMsg = bundle.getString(LesConst.ERROR_404);
	        			if (!Utils.isNullOrEmpty(errorMsg)) {
	        				Toast.makeText(MyTransactionRecordsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	        				return;
	        			}
	        			
	        			errorMsg = bundle.getString(LesConst.ERROR_500);
	        			if (!Utils.isNullOrEmpty(errorMsg)) {
	        				Toast.makeText(MyTransactionRecordsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	        				return;
	        			}
	        			
	        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	        			loadFailedBoxView.setVisibility(View.VISIBLE);
	        		}
					
				} catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
	        }
		};	
		
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading cleared before the reply is checked, so a
					// failed page still lets the next idle scroll try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int respCode = msg.what;
		        	
			        Bundle bundle = msg.getData();
			        
			        if (respCode == LesConst.YES) {
			        	String resultList = bundle.getString(AppConst.RESULT_LIST);
			    		if (!Utils.isNullOrEmpty(resultList)) {
			    			listMoreItems(resultList);
			    			
			    			adapter.notifyDataSetChanged();
			    			
			    			// Keeps the view near where the user was, e.g. visibleLastIndex 10 and
			    			// visibleItemCount 8 select position 4.
			    			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
			    		} 
			        	
	        		} else {
	        			Toast.makeText(MyTransactionRecordsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	        		}
					
				} catch(Exception e) {
					Toast.makeText(MyTransactionRecordsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
	        }	
		};
			
		PullThread thread = new PullThread();
		thread.start();
	}
	
	/**
	 * Sends offset s and page size TOP_10, plus type when set, in a blocking request on the
	 * calling thread. MsgWrapper writes the reply into msg, and an exception is only printed,
	 * leaving msg as it was.
	 */
	private void pullData(Message msg, int s) {
		try {
			Map<String, String> parameterMap = new HashMap<String, String>();
			
			if (!Utils.isNullOrEmpty(txType)) {
				parameterMap.put("type", txType);
			}			
			
			parameterMap.put("s", "" + s);
			parameterMap.put("l", "" + LesConst.TOP_10);
			  
			RequestWS requestWS = new RequestWS();
			  
			String targetPoint = LesConst.WEB_SERVICE_ROOT + "/profile/mytransactionrecords";
			  
			String resp = requestWS.request(context, parameterMap, targetPoint);

			MsgWrapper.wrap(resp, msg);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * A refresh opens a fresh copy of this activity with the same tx_type and finishes this one,
	 * so all paging state starts again from offset 0.
	 */
	private void reloadCurrentPage() {
		Intent intent = new Intent(this, MyTransactionRecordsActivity.class);
		intent.putExtra("tx_type", txType);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Fetches the first page away from the thread that starts it and hands the result to
	 * respHandler.
	 */
	class PullThread extends Thread {
		public void run(){
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
	    }
	}
	
	/**
	 * Each first-page result clears any existing adapter rows before listing.
	 */
	private void readResults(Bundle bundle) {
		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		itemCount = resultCount;
		
		if (adapter != null) {
			adapter.setItemArr(new JSONArray());
		}
			
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultList)) {
			loadFailedBoxView.setVisibility(View.GONE);
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
			
		} else {
			listResults(resultList);	
		}
		// Hides the footer when there is no adapter or it already holds every reported record,
		// e.g. resultCount 7 with 7 rows.
		if (adapter == null || adapter.getCount() >= resultCount) {
			loadMoreView.setVisibility(View.GONE);
		}
	}
	
	private void listResults(String resultList) {
		initAdapter(resultList);
		
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listViewView.scrollTo(0, 0);
	}
	
	/**
	 * An empty or absent array still builds an adapter but shows the no-results box. If parsing
	 * fails, the adapter is left as it was.
	 */
	private void initAdapter(String jsonString) {
		JSONArray jsonArray = null;
		
		try{
			if(jsonString != null){
				jsonArray = new JSONArray(jsonString);
			}
			
			if (null == jsonArray || jsonArray.length() == 0) {
				loadFailedBoxView.setVisibility(View.GONE);
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			}
			
			adapter = new TransactionRecordListAdapter(
					context, 
					R.layout.transaction_record_item, 
					jsonArray,
					activityListener);
			
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Appends the page in place to the adapter's own array. A page shorter than TOP_10 means the
	 * server has no more records.
	 */
	private void listMoreItems(String jsonString){
		try{
			JSONArray jsonArray = new JSONArray(jsonString);
			
			JSONArray itemArr = adapter.getItemArr();
			
			for(int i = 0; i < jsonArray.length(); i++){
				itemArr.put(jsonArray.getJSONObject(i));
			}
			
			adapter.notifyDataSetChanged();
			
			if(jsonArray.length() < LesConst.TOP_10){
				hasMore = false;
			}
			
		} catch(Exception e){}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// E.g. firstVisibleItem 5 and visibleItemCount 6 give visibleLastIndex 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;	
	}	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Before the first page arrives, or after it failed or was empty, there is no adapter and
		// nothing to page.
		if (adapter == null) {
			return;
		}
		int itemsLastIndex = adapter.getCount() - 1;	
		// lastIndex equals adapter.getCount(), the footer's position. With 10 records the footer
		// is 10, so a page loads only when the footer is the last visible row and scrolling has
		// stopped.
		int lastIndex = itemsLastIndex + 1;
		
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex){
			if(!loading){
				loadMore(lastIndex);
				
				loading = true;
			}
		}
	}
	
	/**
	 * s is the next offset and equals the number of rows already shown. A request is made only
	 * while s is below the reported total and the last page was full.
	 */
	public void loadMore(final int s){
		if(s < itemCount && hasMore){
			loadMoreView.setVisibility(View.VISIBLE);
			
			// Each page is fetched on a new thread, and the result goes to moreResultsHandler.
			Thread thread = new Thread(){
				public void run(){
					Message msg = new Message();
					pullData(msg, s);
					moreResultsHandler.sendMessage(msg);
				}
			};
			thread.start();
			
		} else {
			loading = false;
		}
	}
	
	/**
	 * Assigned in onCreate only after the login check passes.
	 */
	private Handler moreResultsHandler;
}
