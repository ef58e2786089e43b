/*
 * Shows the public circles the user has joined as a grid of icons that open each circle. onCreate
 * wires the click listener and starts PullThread, which calls loadAppCircles on a worker thread.
 * loadAppCircles fetches the list through MyJoinedPublicCirclesWS, wraps the JSON into a Message
 * and posts it to appCirclesHandler. On the UI thread, parseAppCircles turns each circle into a
 * map for AppCircleAdapter and sets the item click that opens CircleActivity. An empty or missing
 * list shows profileResultBox as a guide.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.adapter.AppCircleAdapter;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.AboutShopActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.globalcircle.CircleActivity;
import com.xyz.together.globalcircle.CircleNavActivity;
import com.xyz.together.webservice.endpoint.profile.MyJoinedPublicCirclesWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJoinedPublicCirclesActivity extends ActivityBase {
	
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	private RelativeLayout searchBtnBoxView;
	
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private LinearLayout profileResultBoxView;
	private GridView appCirclesBoxView;
	private Button joinNowView;
	
	private AppCircleAdapter appCircleAdapter;
	private Handler appCirclesHandler;

	private final Context context = this;
	
	/**
	 * Dispatches on the clicked view's id; reloadPage comes from ActivityBase.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
				return;
			} else if (R.id.bannerAd1 == v.getId()) {
				Intent intent = new Intent(MyJoinedPublicCirclesActivity.this, AboutShopActivity.class);
				startActivity(intent);
			} else if (R.id.joinNow == v.getId()) {
				Intent intent = new Intent(MyJoinedPublicCirclesActivity.this, CircleNavActivity.class);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};
	
    /**
     * View initialization
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_my_joined_public_circles);
    	
    	backBtnView = (ImageView) findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(clickListener);
    	bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
    	bannerAd1View.setOnClickListener(clickListener);
    	resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);

    	loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
    	refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(clickListener);
    	appCirclesBoxView = (GridView) findViewById(R.id.appCirclesBox);
    	profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);
    	joinNowView = (Button) findViewById(R.id.joinNow);
    	joinNowView.setOnClickListener(clickListener);
    	searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
    	searchBtnBoxView.setOnClickListener(clickListener);
    	
		// Created in onCreate, so it runs on the UI thread. Only a successful response is acted
		// on; other outcomes and any exception leave the screen as it is.
		appCirclesHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
	    	        int successful = msg.what;
		        	Bundle resp = msg.getData();
		        	
		        	if (successful == LesConst.YES) {
		        		parseAppCircles(resp);
		        	}
    			} catch (Exception e) {}
			}
    	};
		
		// Start loading circles
	    new PullThread().start();
    }
    
    private void parseAppCircles(Bundle resp) {
    	// "rl" is the key under which MsgWrapper.wrap is expected to store the result list.
    	String results = resp.getString("rl");
		if (!Utils.isNullOrEmpty(results)) {
			try {
				JSONArray circles = new JSONArray(results);
				// Show guide if empty
		    	if (circles.length() == 0) {
		    		profileResultBoxView.setVisibility(View.VISIBLE);
		    		return;
		    	}
		    	// Each map holds id, title (from "name"), image (from "circle_icon") and code. The
		    	// list is final so the item click listener can look up rows by position.
		    	final List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < circles.length(); i++) {
					JSONObject appCircle = (JSONObject) circles.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", appCircle.get("id"));
					map.put("title", appCircle.get("name"));
					map.put("image", appCircle.get("circle_icon"));
					map.put("code", appCircle.get("code"));
					listitem.add(map);
				}
				appCircleAdapter = new AppCircleAdapter(this, listitem);
				appCirclesBoxView.setAdapter(appCircleAdapter);
				appCirclesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int position, long id) {
		                // The id is turned into a string and any "#" is replaced by ","; for
		                // example, "12#34" is passed to CircleActivity as "12,34".
		                String circleId = ((Map<?, ?>)listitem.get(position)).get("id") + "";
		                
		                Bundle bd = new Bundle();
		                bd.putString("circle_id", circleId.replace("#", ","));

		                Intent intent = new Intent(MyJoinedPublicCirclesActivity.this, CircleActivity.class);
		                intent.putExtras(bd);
		            	startActivity(intent);
		            }
		        });
				// The grid is only made visible once the adapter and click listener are in place.
				appCirclesBoxView.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				// On malformed JSON, the error is only printed; neither the grid nor the guide box
				// is shown.
				e.printStackTrace();
			}
		} else {
			profileResultBoxView.setVisibility(View.VISIBLE);
		}
    }
    
    private void loadAppCircles() {
    	try {
    		// Runs on a worker thread. If the request or the wrapping throws, nothing is sent, so
    		// the handler never runs.
    		String jsonResp = new MyJoinedPublicCirclesWS().request(context, null, 0L, LesConst.TOP_100);
    		
    		Message msg = new Message();
			MsgWrapper.wrap(jsonResp, msg);
			appCirclesHandler.sendMessage(msg);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Runs loadAppCircles so the network call stays off the UI thread.
     */
    class PullThread extends Thread {
    	public void run() {
    		loadAppCircles();
    	}
    }
    
}
