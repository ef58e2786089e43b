/*
 * Shows the most-used tags for one facet and time window as a flow of labels and lets the user
 * open a search for a tapped tag. onCreate reads the time_gap and facet extras and derives the
 * page title and the search key facetSearchParam from them. It creates respHandler before starting
 * PullThread, because the thread posts to respHandler. PullThread runs pullData off the main
 * thread and sends the wrapped reply. respHandler either passes the result list to initAdapter or
 * shows the failure box, and activityListener parses the labels built there when a tag is tapped.
 */
package com.xyz.together.tag;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.tag.AddTagActivity;
import com.xyz.together.tweet.SearchActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotTagListActivity extends ActivityBase {

	private final Context context = this;
	private Handler respHandler;
	public Dialog progressDialog;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private RelativeLayout backBtnBoxView;
	private LinearLayout openNewBoxView;
	
	private LinearLayout dataLoadingBoxView;

	private FlowLayout tagItemsBoxView;

	private ImageView refreshBtnView;

	private LinearLayout resultsEmptyBoxView;

	private TextView pageTitleView;
	
	/**
	 * Starts empty and is never changed in this class, so pullData leaves the keyword parameter
	 * out.
	 */
	private String keyword = "";
	private String timeGap = "";
	private String facet = "";
	/**
	 * Bundle key for the search screen; it is set only when facet matches the outbound or inbound
	 * skill constant.
	 */
	private String facetSearchParam = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hot_tag_list);

		Intent intent = getIntent();
		
		if (intent != null) {
			timeGap = intent.getStringExtra("time_gap");
			facet = intent.getStringExtra("facet");
		}
		
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		
		String facetTitle = "";
		
		// Facet sets both the visible header and the search key; an unknown or missing facet
		// leaves facetTitle empty, so the title ends with the separator.
		if (AppConst.OUTBOUND_SKILL.equalsIgnoreCase(facet)) {
			facetTitle = getString(R.string.outbound_header);
			facetSearchParam = "tag_outbound";
		}
		else if (AppConst.INBOUND_SKILL.equalsIgnoreCase(facet)) {
			facetTitle = getString(R.string.inbound_header);
			facetSearchParam = "tag_inbound";
		}
		
		// Only "week", in any case, selects the weekly title; for example, an outbound facet with
		// no time_gap gives all_hots + coma + outbound_header.
		if ("week".equalsIgnoreCase(timeGap)) {
			pageTitleView.setText(getString(R.string.week_hots)+getString(R.string.coma)+facetTitle);
		}
		else {
			pageTitleView.setText(getString(R.string.all_hots)+getString(R.string.coma)+facetTitle);
		}

		

		openNewBoxView = (LinearLayout) findViewById(R.id.openNewBox);
		openNewBoxView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);	

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		tagItemsBoxView = (FlowLayout) findViewById(R.id.tagItemsBox);

		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);
		
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					// The loading box is hidden on every reply, success or not, before the result
					// is read.
					dataLoadingBoxView.setVisibility(View.GONE);

					int responseCode = msg.what;
					Bundle resBundle = msg.getData();

					String resultList = "";

					if (responseCode == LesConst.YES) {
						
						resultList = resBundle.getString(AppConst.RESULT_LIST);

						// initAdapter still runs after this and sets the empty box again from the
						// parsed array length.
						if(Utils.isNullOrEmpty(resultList)){
							resultsEmptyBoxView.setVisibility(View.VISIBLE);
						}

						initAdapter(resultList);
					}

					else {
						// Every non-YES code is shown as a connection problem; error text in the
						// bundle is not read here.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		PullThread respThread = new PullThread();
		respThread.start();
	}
	
	/**
	 * Adds time_gap, facet and keyword only when they are non-empty, plus mode, the start offset s
	 * and the page size l from LesConst.TOP_160. For example, start 0 with a facet and no time_gap
	 * sends facet, mode, s=0 and l. On an exception the stack trace is printed and msg is sent
	 * unfilled.
	 */
	private void pullData(Message msg, int start) {
		
		try {
			Map<String, String> params = new HashMap<String, String>();
			
			if(!Utils.isNullOrEmpty(timeGap)){
				params.put("time_gap", timeGap);
			}
			
			if(!Utils.isNullOrEmpty(facet)){
				params.put("facet", facet);
			}
			
			if(!Utils.isNullOrEmpty(keyword)){
				params.put("keyword", keyword);
			}
			
			params.put("mode", AppConst.APP_ID + "");
			params.put("s", start + "");
			params.put("l", LesConst.TOP_160 + "");

			RequestWS requestWS = new RequestWS();
			String responseJson = requestWS.request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/hottags");

			MsgWrapper.wrap(responseJson, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Started once from onCreate and always requests from offset 0.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
		    if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.openNewBox == v.getId()) {
				// Adding a tag needs a logged-in user; otherwise the login popup opens instead of
				// AddTagActivity.
				if (AppConst.userState.isLoggedIn()) {
					Intent activityIntent = new Intent(context,
							AddTagActivity.class);

					startActivity(activityIntent);
				} else {
					popupLoginWindow(null);
				}
			}

			else if (R.id.tagItem == v.getId()) {
				try {
					// Treats the tag as a label shaped by initAdapter. split takes the dot string
					// as a regular expression, and values[0].trim() drops the space before it to
					// leave the title, which is sent under facetSearchParam along with time_gap.
					// Any failure is ignored and nothing opens.
					String valueStuffItem = (String) v.getTag();
					String[] values = valueStuffItem.split(getString(R.string.dot));
									
					Bundle bundle = new Bundle();
					
					bundle.putString(facetSearchParam, values[0].trim());
					bundle.putString("time_gap", timeGap);
					
					Intent intent = new Intent(context, SearchActivity.class);
					intent.putExtras(bundle);
					
					startActivity(intent);
				} catch (Exception e) {
				}
			}
			
			else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a new instance with the same time_gap and facet extras.
				Intent activityIntent = new Intent(context,
						HotTagListActivity.class);
				activityIntent.putExtra("time_gap", timeGap);
				activityIntent.putExtra("facet", facet);
				startActivity(activityIntent);
			}
		}
	};

	/**
	 * Parses the JSON array and shows or hides the empty box by its length. It turns each object
	 * into a label for the FlowLayout, with activityListener handling item clicks. Any parse or
	 * field error stops the whole list and shows the exception message as a toast.
	 */
	private void initAdapter(String resultList) {
		try {
			JSONArray jsonList = new JSONArray(resultList);
			
			if(jsonList.length() == 0){
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			}
			else{
				resultsEmptyBoxView.setVisibility(View.GONE);
			}
			
			List<String> listItems = new ArrayList<String>();

			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jsonObj = jsonList.getJSONObject(i);
				
				String title = "";
				
				// The label uses the first key present among title, name and item_name, or an
				// empty string if none is present.
				if(jsonObj.has("title")){
					title = jsonObj.getString("title");
				}
				else if(jsonObj.has("name")){
					title = jsonObj.getString("name");
				}
				else if(jsonObj.has("item_name")){
					title = jsonObj.getString("item_name");
				}
				
				// For example, title "java" with count 12 gives "java", a space, the dot string, a
				// space and "12"; a missing count throws and stops the list.
				String dataItem = title + " " + getString(R.string.dot)
						+ " " + jsonObj.getString("count");

				listItems.add(dataItem);
			}

			tagItemsBoxView.setAlignByCenter(1);
			tagItemsBoxView.setAdapter(listItems, R.layout.tag_item_stats,
					new FlowLayout.ItemView<String>() {
						@Override
						protected void getCover(String item, FlowLayout.ViewHolder vh,
								View convertView, int position) {

							vh.setText(R.id.itemName, item);
						}
					}, activityListener);

			tagItemsBoxView.requestLayout();
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
