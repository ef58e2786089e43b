/*
 * Builds the search entry page: the title follows the "search_type" intent extra, and the task and
 * tx tabs later switch that type. PullThread calls loadNavItems, which fetches top search keywords
 * and hands the wrapped result to topSearchesHandler, and parseNavItems fills the keyword grid
 * from it. A promotions path works the same way: loadAppPromotions feeds promotionsHandler, and
 * parseAppPromotionss adds product views to a ViewFlipper. Tapping a keyword opens SearchActivity.
 * A typed search opens SearchActivity or SearchTxActivity, depending on the current searchType.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.TopSearchesWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHintActivity extends ActivityBase {

	/**
	 * Holds the activity itself so that the anonymous listeners and handlers can pass it wherever
	 * a Context is needed.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView pageTitleView;
	
	private LinearLayout locBoxView;
	private RelativeLayout checkoutBoxView;

	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	
	private TopSearchesAdapter topSearchesAdapter;
	private Handler topSearchesHandler;
	private Handler promotionsHandler;
	private TextView searchTextBtnView;
	private EditText searchInpView;
	private LinearLayout topSearchesView;
	private GridView topSearchesBoxView;
	
	private TextView tabTaskView;
	private TextView tabTxView;
	private String recommends = null;
	private LinearLayout searchBtnBoxView;
	/**
	 * Starts empty, then onCreate replaces it with the "search_type" extra, which is null when
	 * that extra is absent. The tab branches later overwrite it with AppConst.TASK or "tx".
	 */
	private String searchType = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_hint);
		// get params from intent
		Intent preIntent = getIntent();
		if (preIntent!=null) {
			searchType = preIntent.getStringExtra("search_type");
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// equalsIgnoreCase returns false for a null searchType, so a missing extra gives the tx
		// title.
		if (AppConst.TASK.equalsIgnoreCase(searchType)) {
			pageTitleView.setText(getString(R.string.search_task));
		}
		else {
			pageTitleView.setText(getString(R.string.search_tx));
		}

		locBoxView = (LinearLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locTextView = (TextView) findViewById(R.id.locText);
		checkoutBoxView = (RelativeLayout) findViewById(R.id.checkoutBox);
		checkoutBoxView.setOnClickListener(activityListener);

		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		
		tabTaskView = (TextView) findViewById(R.id.tabTask);
		tabTaskView.setOnClickListener(activityListener);
		// The task tab is drawn bold from the start. The tab branches of activityListener then
		// move the bold text and the app color between the two tabs.
		tabTaskView.getPaint().setFakeBoldText(true);
		tabTxView = (TextView) findViewById(R.id.tabTx);
		tabTxView.setOnClickListener(activityListener);
		shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		topSearchesView = (LinearLayout) findViewById(R.id.topSearches);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);		
		searchInpView.setFocusableInTouchMode(true);
		searchTextBtnView = (TextView) findViewById(R.id.searchTextBtn);
		searchTextBtnView.setOnClickListener(activityListener);
		topSearchesBoxView = (GridView) findViewById(R.id.topSearchesBox);
		// Receives the Message that loadNavItems builds on PullThread. It parses the data only
		// when what equals LesConst.YES, and it drops any exception raised while handling.
		topSearchesHandler = new MessageHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				try {
					int updResult = msg.what;
					Bundle data = msg.getData();
					if (updResult==LesConst.YES) {
						parseNavItems(data);
					}
				} catch (Exception e) {
				}
			}
		};
		// Follows the same pattern for the promotions result that loadAppPromotions posts.
		promotionsHandler = new MessageHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				try {
					int updResult = msg.what;
					Bundle data = msg.getData();
					if (updResult==LesConst.YES) {
						parseAppPromotionss(data);
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Started last, after both handlers are assigned, because loadNavItems posts to
		// topSearchesHandler. Starting it earlier could find that field still null, and the
		// exception would only be printed.
		new PullThread().start();
	}

	
	/**
	 * Reads the JSON array under "rl", copies only each row's "id" and "keyword", and binds them
	 * to the grid. A row that lacks either key throws JSONException, which abandons the whole
	 * list. For [{"id":7,"keyword":"bag"}] one cell is made and the topSearches box is shown; an
	 * empty array leaves that box as the layout set it.
	 */
	private void parseNavItems(Bundle data) {
		String listJson = data.getString("rl");
		if (Utils.isNullOrEmpty(listJson)) return;
		try {
			final JSONArray ja = new JSONArray(listJson);
			final List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
			JSONObject row = null;
			// set and show list
			for (int _index = 0; _index < ja.length(); _index++) {
				row = (JSONObject) (ja.get(_index));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", row.get("id"));
				map.put("keyword", row.get("keyword"));
				listitem.add(map);
			}
			topSearchesAdapter = new TopSearchesAdapter(context, listitem);
			topSearchesBoxView.setAdapter(topSearchesAdapter);
			
			topSearchesBoxView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {  
	            @Override  
	            public void onItemClick(AdapterView<?> arg0, View view, int pos, long index) {  
	            	// Appending "" turns a non-string keyword such as 42 into "42". This path
	            	// opens SearchActivity whatever searchType is.
	            	String curText = listitem.get(pos).get("keyword") + "";

	            	Bundle bundle = new Bundle();
	            	bundle.putString("k", curText);
	            	Intent intent = new Intent(context, SearchActivity.class);
	            	intent.putExtras(bundle);
	            	startActivity(intent);
	            }  
	        });  
			int rows = ja.length();
			if (rows>0) {
				topSearchesView.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on PullThread, so the blocking web-service call stays off the UI thread. The result is
	 * wrapped into a Message for topSearchesHandler, and no views are touched here.
	 */
	private void loadNavItems() {
		try {
			String result = new TopSearchesWS().request(context);
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			topSearchesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	class PullThread extends Thread {
        @Override
        public void run() {
            loadNavItems();
        }
    }
	
	
	/**
	 * Requests LesConst.TOP_5 items with both middle arguments null, then hands the wrapped result
	 * to promotionsHandler, the same way loadNavItems does.
	 */
	protected void loadAppPromotions() {
		
		try {
			String result = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Lets JsonRowProductListAdapter build views from the array, with rootActivityListener
	 * attached, and adds each view as one page of the ViewFlipper.
	 */
	private void parseAppPromotionss(Bundle data) {
		String listJson = data.getString("rl");
		if (Utils.isNullOrEmpty(listJson)) return;
		try {
			
			JSONArray ja = new JSONArray(listJson);
			
			JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, ja, false, true);
			adapter.addViews();
			List<View> items = adapter.getItems();
			
			if (items!=null && items.size()>0) {
				View tmp = null; 
				for (int i=0; i<items.size(); i++) {
					tmp = items.get(i);
					resultsBox4TopView.addView(tmp);
				}
			}
			// Flipping starts even when no view was added.
			resultsBox4TopView.startFlipping();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Picks the action by the id of the clicked view.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			if (R.id.backBtn==view.getId()) {
				back();	
			}	
			else if (R.id.shutAdsBtn==view.getId()) {
				// Clears the banner content, then hides its frame so that it takes no space.
				bannerContainerView.removeAllViews();
				bannerContainerBoxView.setVisibility(View.GONE);
			}
			else if (R.id.tabTask==view.getId()) {
				// Choosing a tab only changes searchType and the styling; no search runs until a
				// search button is pressed.
				searchType = AppConst.TASK;
				TextView textView = (TextView) view;
				textView.setTextColor(getResources().getColor(R.color.app_color));
				textView.getPaint().setFakeBoldText(true);
				tabTxView.setTextColor(getResources().getColor(R.color.black));
				tabTxView.getPaint().setFakeBoldText(false);
			}
			else if (R.id.tabTx==view.getId()) {
				searchType = "tx";
				
				TextView textView = (TextView) view;
				textView.setTextColor(getResources().getColor(R.color.app_color));
				textView.getPaint().setFakeBoldText(true);
				tabTaskView.setTextColor(getResources().getColor(R.color.black));
				tabTaskView.getPaint().setFakeBoldText(false);
			}
			else if (R.id.searchBtnBox==view.getId() || R.id.searchTextBtn==view.getId()) {
				// The text is trimmed, so input of only spaces counts as empty and the click does
				// nothing.
				String keyword = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keyword)) return;
				
            	Bundle bundle = new Bundle();
            	bundle.putString("k", keyword);
            	// pageSize is sent as text under "l", next to the keyword under "k".
            	bundle.putString("l", pageSize+"");
            	// Any searchType other than task, including null and "tx", leads to
            	// SearchTxActivity.
            	if (AppConst.TASK.equalsIgnoreCase(searchType)) {
            		Intent intent = new Intent(context, SearchActivity.class);
                	intent.putExtras(bundle);
                	startActivity(intent);
            	}
            	else {
            		Intent intent = new Intent(context, SearchTxActivity.class);
                	intent.putExtras(bundle);
                	startActivity(intent);
            	}
            	
			}
			else if (R.id.locBox==view.getId()) {
				pickCountries();
			}
		}		
		
	};

}
