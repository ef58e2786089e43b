/*
 * Lists a circle's members from the web service one page at a time, lets the user pick one member
 * as admin, and posts that choice back. onCreate finds the views, builds three handlers and starts
 * a thread that fetches the page at offset 0. The reply goes through listRespHandler to
 * readResults and listResults, which build the adapter. Scrolling the footer into view calls
 * loadMore, whose worker thread fetches the next offset and passes the reply to
 * moreResultsHandler, which appends the rows. Row clicks change adminId, which saveData posts from
 * a worker thread, and saveDataHandler reports the outcome.
 */
package com.xyz.together.profile.circle;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.EditGroupAdminAdapter;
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
import org.json.JSONObject;

public class SetCircleAdminActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * Same object as the activity, kept so the anonymous handlers, listeners and threads can reach
	 * it without qualifying this.
	 */
	private final Context context = this;
	
	/**
	 * Read from the "circle_id" extra; sent as item_id when listing members and as circle_id when
	 * saving.
	 */
	private String circleId = null;
	
	/**
	 * Chosen member id: first taken from the server's admin_id, then changed by row clicks; 0
	 * means no admin and is posted as such.
	 */
	long adminId = 0;
	
	/**
	 * Total member count from the first reply; loadMore stops once the next offset reaches it.
	 */
	private int resultCount = 0;
	/**
	 * Cleared when any page returns fewer than TOP_30 rows, which ends paging even if resultCount
	 * says more exist.
	 */
	private boolean hasMore = true;
	/**
	 * Guards against a second page request while one is in flight.
	 */
	private boolean loading = false;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout noResultsFoundBoxView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private TextView saveBtnView;
	
	private Handler listRespHandler;
	private Handler moreResultsHandler;
	
	private Handler saveDataHandler;
	
	private EditGroupAdminAdapter adapter;

	private View loadMoreView;
	
	private int visibleItemCount;
	/**
	 * Both kept up to date by onScroll and read by onScrollStateChanged and moreResultsHandler.
	 */
	private int visibleLastIndex = 0;
	private int hasHeader = 0;
	
    public Dialog loadingDialog;
	
    private ImageView backBtnView; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_set_group_admin);
		
		Intent intent = getIntent();
		if (intent != null) {
			String item_id = intent.getStringExtra("circle_id");
			
			circleId = Utils.toStringValue(item_id, null);
		}

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
	
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		
        // The footer is added here, before listResults calls setListAdapter, so its position is
        // one past the last data row.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation); 
        View loadingView = loadMoreView.findViewById(R.id.loadingImg);
        loadingView.startAnimation(hyperspaceJumpAnimation);
		listViewView.addFooterView(loadMoreView);
		
		listViewView.setOnScrollListener(this);
        
		// Handles the first page. A failed reply is checked for LOGGED_IN, ERROR_404 and ERROR_500
		// in that order, and the first non-empty value decides the outcome; if none is set, a
		// connection message is shown. Any exception, including one thrown inside readResults,
		// shows DATA_UNLOADED instead.
		listRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try{           		
	            	dataLoadingBoxView.setVisibility(LinearLayout.GONE);
            		
	            	int msgObjResult = msg.what;
	            	Bundle data = msg.getData();
	            	
	        		if (msgObjResult == LesConst.YES) {
	        			readResults(data);
	        		} else {
	        			String loggedIn = data.getString(LesConst.LOGGED_IN);
	        			if (!Utils.isNullOrEmpty(loggedIn))	{
	
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							
							startActivity(intent);
	        				
	        				return;
	        			}
	        			
	        			String resp404 = data.getString(LesConst.ERROR_404);
	        			if (!Utils.isNullOrEmpty(resp404)) {
							Toast toast = Toast.makeText(context, resp404, Toast.LENGTH_SHORT);
							toast.show();
							
							return;
	        			}
	        			
	        			String backendException = data.getString(LesConst.ERROR_500);
	        			if (!Utils.isNullOrEmpty(backendException))	{
							Toast toast = Toast.makeText(context, backendException, Toast.LENGTH_SHORT);
							toast.show();
							
	        				return;
	        			}

	        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	        			loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
	        		}
        		} catch(Exception e) {
        			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        			loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
        		}
            }
        };		

        moreResultsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	// Cleared before anything else so that a failed or empty page still lets a later
            	// scroll request again.
            	loading = false;
            	try{           		
	            	dataLoadingBoxView.setVisibility(LinearLayout.GONE);
            		
	            	int msgObjResult = msg.what;
	            	Bundle data = msg.getData();
	            	
	        		if (msgObjResult == LesConst.YES) {
	        			String resultList = data.getString(AppConst.RESULT_LIST);
	        			
	    				if (!Utils.isNullOrEmpty(resultList)) {
	    					listMoreItems(resultList);
	    				
	    					adapter.notifyDataSetChanged();
	    					// Restores roughly the old scroll position. Example: rows 20 to 29
	    					// were visible, so visibleLastIndex is 29 and visibleItemCount is 10,
	    					// giving 29 - 10 + 2 = 21, one row below the old top row.
	    					listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
	    				}
	        		} else {
	        			String loggedIn = data.getString(LesConst.LOGGED_IN);
	        			if (!Utils.isNullOrEmpty(loggedIn))	{
	
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							
							startActivity(intent);
	        				
	        				return;
	        			}
	        			
	        			String resp404 = data.getString(LesConst.ERROR_404);
	        			if (!Utils.isNullOrEmpty(resp404)) {
							Toast toast = Toast.makeText(context, resp404, Toast.LENGTH_SHORT);
							toast.show();
							
							return;
	        			}
	        			
	        			String backendException = data.getString(LesConst.ERROR_500);
	        			if (!Utils.isNullOrEmpty(backendException))	{
							Toast toast = Toast.makeText(context, backendException, Toast.LENGTH_SHORT);
							toast.show();
							
	        				return;
	        			}

	        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	        			loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
	        		}
	        	} catch(Exception e) {
	    			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        			loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
	    		}
            }
        };
        
		// On failure this checks only LOGGED_IN and ERROR_500, and a login problem opens
		// popupLoginWindow instead of starting LoginActivity.
		saveDataHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
	        	try{        		
	        		if (loadingDialog != null && loadingDialog.isShowing())
	        			loadingDialog.cancel();

	            	Bundle data = msg.getData();
	            	
	        		if (msg.what == LesConst.YES) {
						Toast toast = Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT);
						toast.show();
						
						// The activity closes only after a successful save; on failure the user
						// stays and can try again.
						SetCircleAdminActivity.this.finish();
	        		} else {
	        			String loggedIn = data.getString(LesConst.LOGGED_IN);
	        			if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
	        				return;
	        			}
	        			
	        			String backendException = data.getString(LesConst.ERROR_500);
	        			if (!Utils.isNullOrEmpty(backendException))	{
							Toast toast = Toast.makeText(context, backendException, Toast.LENGTH_SHORT);
							toast.show();
							
	        				return;
	        			}

						Toast toast = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
						toast.show();
	        		}
	        	} catch(Exception e) {
					Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT);
					toast.show();
	           	}

			}  
			
		};
        
	    new PullDataListThread().start();		
	}
	  
	/**
	 * Requests up to TOP_30 members starting at offset s, then fills msg from the JSON reply. If
	 * the request throws, the error is only printed and the caller still sends msg as it was.
	 */
	private void pullDataListData(Message msg, int s) {
		try{  
	        Map<String, String> dataMap = new HashMap<String, String>();
	        
	        dataMap.put("item_id", circleId);
	        dataMap.put("s", "" + s);
	        dataMap.put("l", "" + LesConst.TOP_30);
	        
		   	RequestWS wsRequest = new RequestWS();
		   	String jsonResp = wsRequest.request(this.context, dataMap, LesConst.WEB_SERVICE_ROOT + "/circle/members");
		   	MsgWrapper.wrap(jsonResp, msg);
	   	} catch(Exception e) {
	   		e.printStackTrace();
	   	}	  
	}	
	
    private void readResults(Bundle data) {
    	// Sets the preselected admin before listResults hands it to the adapter.
    	adminId = Utils.toLongValue(data.getString("admin_id"));
    	resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));

		String resultList = data.getString(AppConst.RESULT_LIST);
		
		if (Utils.isNullOrEmpty(resultList)) {
			noResultsFoundBoxView.setVisibility(LinearLayout.VISIBLE);
    	} else {
    		noResultsFoundBoxView.setVisibility(LinearLayout.GONE);    			
			
			listResults(resultList);
    	}
    }
	
	/**
	 * An empty array shows the no-results box and hides the save button. Otherwise the adapter
	 * gets activityListener, so its row images report clicks here, and the admin id as a string,
	 * so it can mark that row. Parse errors are swallowed and the list stays as it was.
	 */
	private void listResults(String resultList) {
		loadFailedBoxView.setVisibility(LinearLayout.GONE);
		
		try {
	        JSONArray resultArray = new JSONArray(resultList);
	        
	        if (resultArray.length() == 0) {
				noResultsFoundBoxView.setVisibility(LinearLayout.VISIBLE);
				
				saveBtnView.setVisibility(LinearLayout.GONE);
				
				return;
			}
	        
	        if (resultArray.length() < LesConst.TOP_30) {
	        	hasMore = false;
	        }
	        
			adapter = new EditGroupAdminAdapter(this.context, R.layout.edit_group_admin, resultArray, activityListener, "" + adminId);
			
			setListAdapter(adapter);
			
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}		
	}

	private void listMoreItems(String moreResultList) {
		try {
			JSONArray resultArray = new JSONArray(moreResultList);
			
			// Appends into the adapter's own array, so rows that are already shown keep their
			// position.
			for (int i = 0; i < resultArray.length(); i++) adapter.getItemArr().put(resultArray.get(i));
			
			adapter.notifyDataSetChanged();
			
	        if (resultArray.length() < LesConst.TOP_30) {
	        	hasMore = false;
	        }
		} catch (Exception e) {
		}		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount; 

		// Example: with row 5 first and 8 rows visible, the last visible index is 5 + 8 - 1 = 12.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Equals the footer's position. Example: with 30 rows and no header, 30 - 1 + 0 + 1 = 30.
		// This is also the count already loaded, so passing it as the offset fetches the rows that
		// come next.
		int itemsLastIndex = adapter.getCount() - 1 + hasHeader + 1;
		
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE	       //set the status is idle
                        && visibleLastIndex == itemsLastIndex && !loading) {
			
			loadMore(itemsLastIndex);
			// moreResultsHandler runs on this main thread, so it cannot clear loading before this
			// line runs. When loadMore had nothing left to fetch, this line overrides its reset,
			// so loading stays true and later idle scrolls skip loadMore.
			loading = true;
		}
	}
	
	public void loadMore(final int s) {
		// Stops paging once the offset reaches the server's total or a short page has been seen.
		// loading is cleared again by moreResultsHandler when the reply arrives.
		if (s < resultCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			
			// Keeps the network call off the main thread; the handler brings the result back to
			// it.
			new Thread() {  
				public void run() {
					Message msg = new Message();
					pullDataListData(msg, s);
					
					moreResultsHandler.sendMessage(msg);
				}
			}.start();	
		} else {
			loading = false;
		}
	}
    
	/**
	 * Shared by the back, save and refresh buttons and by each row's check image, which the
	 * adapter wires to it.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.editItem == v.getId()) {
				// The clicked image carries its row's JSONObject as its tag.
				JSONObject item = (JSONObject)v.getTag();
						
				try {
					String id = item.getString("id");
					
					int picked = Utils.toIntValue(item.get("picked"));
					
					// Picking a row sets adminId to it, and unpicking sets it to 0, which is then
					// saved as no admin. The rows are then drawn again, so only the picked one shows
					// checked.
					if (picked == 1) { //remove
						item.put("picked", 0);
						((ImageView)v).setImageResource(R.drawable.icon_unchecked);
						
						adminId = 0;
						
					} else {
						item.put("picked", 1);
						((ImageView)v).setImageResource(R.drawable.icon_checked);
						
						adminId = Utils.toLongValue(item.get("id"));							
					}
					adapter.setAdminId("" + adminId);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			} else if (R.id.saveBtn == v.getId()) {
				saveData();
			} else if (R.id.refreshBtn == v.getId()) {
				// Opens a fresh copy of this screen for the same circle without finishing this
				// one.
				Intent intent = new Intent(context, SetCircleAdminActivity.class);
				intent.putExtra("circle_id", circleId);

				startActivity(intent);				
			}
		}
	};	

	/**
	 * Posts the current adminId, which is 0 if no row is picked. The dialog is created after the
	 * thread starts, but saveDataHandler runs on the main thread only after this method returns,
	 * so the dialog already exists when the handler cancels it.
	 */
	public void saveData() {				
		try {  
			new Thread() {
				public void run() {
					try {  
						Map<String, String> dataMap = new HashMap<String, String>();
						
						dataMap.put("circle_id", circleId);
						dataMap.put("admin_id", "" + adminId);

					   	RequestWS wsRequest = new RequestWS();
						String postResp = wsRequest.request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/profile/circle/setadmin");

						Message msg = new Message();
						MsgWrapper.wrap(postResp, msg);

						saveDataHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
	}	
	
	/**
	 * Loads the first page, offset 0, for onCreate. The looper is quit after its single message
	 * has been sent, so the thread then ends.
	 */
	class PullDataListThread extends Thread	{
		public void run() {
			Looper.prepare();

			Message msg = new Message();
			
			pullDataListData(msg, 0);
			
			listRespHandler.sendMessage(msg);
			
			Looper.myLooper().quit();
			Looper.loop(); 
		}
	}
}
