/*
 * Shows a grid of circles loaded from the server, optionally filtered by a keyword passed in the
 * "key" intent extra. onCreate binds the views and builds respHandler, then starts a PullThread
 * that calls pullData, turns the JSON reply into a Message and sends it to respHandler.
 * respHandler hides the loading box, then shows the membership notice, the empty box or the
 * failure box, and passes the list to initAdapter. Search and refresh start a new instance of this
 * same activity instead of reloading in place. Tapping a grid cell opens CircleActivity for that
 * circle.
 */
package com.xyz.together.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.ListCircleAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.circle.CircleListActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupNavActivity extends ActivityBase {
	
	private final Context context = this;
	private int visibleLastIndex = 0;// For loading data.
	private int visibleItemCount;
	private boolean hasMore = true;
	private boolean loading = false;
	
	/**
	 * Search term; null when the intent carries no "key" extra. It is sent to the server only when
	 * non-empty, and the search and refresh buttons overwrite it with the input text.
	 */
	private String keyword;
	
	private ImageView backBtnView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private TextView addTuiView;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private LinearLayout membershipNoticeBoxView;
	private TextView membershipBtnView;
	
	private GridView appCirclesBoxView;
	private LinearLayout resultsEmptyBoxView;

	/**
	 * Created on the first popupJoinCircleComfirmDialog call and reused after that.
	 */
	CommonDialog joinMembershipComfirmDialogView; // Join membership confirmation dialog
	
	private Handler respHandler;

	private Handler profileRespHandler;

	
	private int userNameVerified = 0;	// 0: Not verified yet. 1: Already verified.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_circle_nav);
		
		Intent intent = getIntent();
		if(intent != null){
        	keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
        }

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		// The input is prefilled only for a relaunched search, so the user sees the term that
		// filtered this list.
		if (null != keyword) {
			searchInpView.setText(keyword);
		}
		addTuiView = (TextView) findViewById(R.id.addTui);
		addTuiView.setOnClickListener(activityListener);
		
		dataLoadingBoxView =  (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		membershipNoticeBoxView = (LinearLayout) findViewById(R.id.membershipNoticeBox);
		membershipBtnView = (TextView) findViewById(R.id.membershipBtn);
		membershipBtnView.setOnClickListener(activityListener);
		
		appCirclesBoxView = (GridView) findViewById(R.id.appCirclesBox); // App circles.
		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);

		
		// Receives the Message that PullThread fills through pullData. The loading box is hidden
		// first, so it also goes away on the failure paths.
		respHandler = new MessageHandler() {	
			@Override  
	        public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;
					Bundle data = msg.getData();
					// Only a code equal to LesConst.YES counts as success; any other code shows
					// the connection-not-available text.
					if (LesConst.YES == code) {
						// Not a member yet: show the membership notice.
						String isProfileMember = data.getString("is_profile_member");
						// A missing or unreadable flag falls back to 0, which also shows the
						// membership notice.
						int memberFlag = Utils.toIntValue(isProfileMember, 0);
						if (0 == memberFlag) {
							membershipNoticeBoxView.setVisibility(View.VISIBLE);
						}
						
						String resultListStr = data.getString(AppConst.RESULT_LIST);
						// The empty box is shown, yet initAdapter is still called; it returns at
						// once on an empty string, so no adapter is set.
						if (Utils.isNullOrEmpty(resultListStr)) {
							resultsEmptyBoxView.setVisibility(View.VISIBLE);
						}
						initAdapter(resultListStr);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}	
		};

		// One pull per activity instance, always from position 0; loading a new query means
		// starting a new instance.
		new PullThread().start();
	}
	
	class PullThread extends Thread {  
		public void run() {  
			// The Message is sent even when pullData caught an exception, so the handler always
			// runs and clears the loading box.
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
        }
    }
	
	/**
	 * Pull circles from the server.
	 * @param msg
	 * @param start
	 */
    private void pullData(Message msg, int start){
		try {
			// Paging parameters: "s" is the start offset and "l" the page size. For example, start
			// 0 asks for the first LesConst.DEFAULT_LIST_SIZE circles.
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("s", "" + start); // Start position.
			paramsMap.put("l", "" + LesConst.DEFAULT_LIST_SIZE); // List size.
			if (!Utils.isNullOrEmpty(keyword)) {
				paramsMap.put("keyword", keyword); // Search keyword.
			}
		
			RequestWS userWS = new RequestWS();
			// MsgWrapper.wrap copies the reply into msg, which respHandler then reads for its code
			// and bundle.
			String jsonStr = userWS.request(context, paramsMap, (LesConst.WEB_SERVICE_ROOT + "/circle/list"));
			MsgWrapper.wrap(jsonStr, msg);
		} catch (Exception e) {
            // Failures are only printed; msg goes out in whatever state it reached.
            e.printStackTrace();
        }
	}
    
    /*
     * Events.
     */
    
  	private OnClickListener activityListener = new OnClickListener() {
  		public void onClick(View paramView) {
  			if (R.id.backBtn == paramView.getId()) {
  				back();
  			} else if (R.id.searchBtnBox == paramView.getId()) { 
  				// The field is overwritten even when the text is empty, but an empty term starts
  				// nothing.
  				keyword = searchInpView.getText().toString();
	        	if (!Utils.isNullOrEmpty(keyword)) {
	        		Bundle bundle = new Bundle();
					bundle.putString("key", keyword);
			        // Opens a fresh copy of this activity with the term, and the current one stays
			        // on the back stack.
			        Intent searchIntent = new Intent(GroupNavActivity.this, GroupNavActivity.class);
					searchIntent.putExtras(bundle);
					startActivity(searchIntent);
	        	}
  			} else if (R.id.addTui == paramView.getId()) { 
	        	// Adding requires a logged-in user; otherwise the base class login popup is shown.
	        	if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(GroupNavActivity.this, AddProductActivity.class);
					startActivity(intent);
	        	} else {
	        		popupLoginWindow(null);
	        	}
  			} else if (R.id.membershipBtn == paramView.getId()) { 
	        	if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(GroupNavActivity.this, OpenMembershipActivity.class);
					startActivity(intent);
	        	} else {
	        		popupLoginWindow(null);
	        	}
  			} else if (R.id.refreshBtn == paramView.getId()) {
  				// Unlike search, refresh also relaunches with empty text, giving an unfiltered
  				// list.
  				Bundle bundle = new Bundle();
				keyword = searchInpView.getText().toString();
  				if (!Utils.isNullOrEmpty(keyword)) {
  					bundle.putString("key", keyword);
  				}
		        Intent searchIntent = new Intent(GroupNavActivity.this, GroupNavActivity.class);
				searchIntent.putExtras(bundle);
				startActivity(searchIntent);
			} 
  		}
  	};

	private AdapterView.OnItemClickListener circleItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tag must read "id,type,name". For example, "12,0,Books" opens CircleListActivity
			// with id "12" and name "Books". A tag with fewer than three parts throws on the
			// index.
			String tag = view.getTag().toString();
			String[] tags = tag.split(",");
			String circleId = tags[0];
			long circleType = Utils.toLongValue(tags[1], 0L);
			String circleName = tags[2];
			
			// A type that is 0, or one that fails to parse and falls back to 0, opens the list
			// screen; any other type opens CircleActivity with the id only.
			if (0 == circleType) {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", "" + circleId);
				bundle.putString("circle_name", circleName);
			    Intent intent = new Intent(GroupNavActivity.this, CircleListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", circleId);
			    Intent intent = new Intent(GroupNavActivity.this, CircleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
		private void popupJoinCircleComfirmDialog() {
			LayoutInflater inflater = LayoutInflater.from(context);
			// A new view is inflated on every call, but it only becomes the dialog content when
			// the dialog is first created.
			View popupView = inflater.inflate(R.layout.confirm_dialog_cc, null);
			if (null == joinMembershipComfirmDialogView) {
				joinMembershipComfirmDialogView = new CommonDialog(context, popupView);
			}
			TextView tipText = (TextView) joinMembershipComfirmDialogView
					.findViewById(R.id.tipText);
			tipText.setText(getResources().getString(R.string.members_only_notice));
			// Forget it, dismiss it.
			TextView forgetBtn = (TextView) joinMembershipComfirmDialogView.findViewById(R.id.actCancel);
			forgetBtn.setText(getResources().getString(R.string.forget_it));
			forgetBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Both buttons cancel the dialog and then close this activity, so the user
					// cannot stay on the grid after answering.
					joinMembershipComfirmDialogView.cancel();
					finish();
				}
			});
	
			TextView joinBtn = (TextView) joinMembershipComfirmDialogView.findViewById(R.id.actConfirm);
			joinBtn.setText(getResources().getString(R.string.join_us_now));	
			joinBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Join now: open the membership page.
					joinMembershipComfirmDialogView.cancel();
					Intent intent = new Intent(GroupNavActivity.this, OpenMembershipActivity.class);
					startActivity(intent);
					finish();
				}
			});		
			joinMembershipComfirmDialogView.show();
		}

		/**
		 * Initialize the circle adapter.
		 * @param listStr
		 */
        private void initAdapter(String listStr) {
    		if (Utils.isNullOrEmpty(listStr)) {
    			return;
    		}
    		try {
    			// A parse failure here is swallowed by the empty catch below, leaving the grid as
    			// it was.
    			final JSONArray circleArr = new JSONArray(listStr);
    			this.adapter = new ListCircleAdapter(context, circleArr);
    			appCirclesBoxView.setAdapter(adapter);

    			// Handle click event.
    			appCirclesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            			try {
							// The position indexes circleArr directly, which works because the
							// adapter was built from this same array in the same order.
							JSONObject jsonObject = circleArr.getJSONObject(position);
							String circleId = jsonObject.get("id") + "";
							Bundle bundle = new Bundle();
							// Any "#" in the id becomes ","; for example, "3#7" is passed on as
							// "3,7".
							bundle.putString("circle_id", circleId.replace("#", ","));
							Intent intent = new Intent(GroupNavActivity.this, CircleActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
            		}
            	});
    			
    			// The grid is shown only after the adapter and click listener are in place.
    			appCirclesBoxView.setVisibility(View.VISIBLE);
    			this.adapter.notifyDataSetChanged();
    			
    		} catch (Exception e) {

    		}
    	}

	    /**
	     * Replaced on each successful initAdapter call.
	     */
	    private ListCircleAdapter adapter;

}
