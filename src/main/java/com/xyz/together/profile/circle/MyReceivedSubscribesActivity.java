/*
 * Shows the circle subscription requests the signed-in user has received, loads them from the web
 * service in pages, and lets the user accept or decline each one. Every network call runs on a
 * worker thread. Each call wraps the response body into a Message with MsgWrapper and sends it to
 * one of the handlers built in onCreate, which then updates the views. The adapter's JSONArray is
 * shared state: later pages and accept/decline results change it in place before
 * notifyDataSetChanged. The itemCount, hasMore and loading fields decide whether scrolling to the
 * footer starts another page request.
 */
package com.xyz.together.profile.circle;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CircleSubscribeAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReceivedSubscribesActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Worker threads use this for RequestWS calls, and the click listener uses it to build
	 * Intents.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout profileResultBoxView;
	
	/**
	 * These three values are filled by readProfileResults from the profile response, and only when
	 * a user is logged in.
	 */
	private int profileFollowerCount;
	private int profileMember;
	private int profileMemberExpired;
	
	private ImageView bannerAd1View;
	
	private TransparentDialog optDialogView; // 操作
	private Handler updateItemHandler;
	
	/**
	 * Total the server reports in RESULT_COUNT; loadMore asks for another page only while the next
	 * offset is below it.
	 */
	private int itemCount = 0;
	private CircleSubscribeAdapter adapter;
	/**
	 * Set by onScroll and used to restore the scroll position after a page is appended.
	 */
	private int visibleItemCount;
	/**
	 * Turns false for good once a page comes back with fewer than TOP_30 items.
	 */
	private boolean hasMore = true;
	/**
	 * Guards against asking for a page again while a page request is still running;
	 * moreResultsHandler clears it.
	 */
	private boolean loading = false;
	/**
	 * This index counts the footer row as well as item rows, so it equals the adapter count when
	 * the footer is the last visible row.
	 */
	private int visibleLastIndex = 0;
	private View loadMoreView;
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	
	private Handler respProfileHandler;
	
	private TransparentDialog notAllowDialogView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_circle_subscribes);
				
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);
		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		/** 加载更多 **/
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The spinner in the footer keeps rotating, so the footer only has to be shown or hidden.
		// The footer is added before any adapter is set, which older ListView versions require.
		Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(rotateAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);
		
		/** 数据加载 **/
		resultsHandler = new MessageHandler() {
			// Only a success code is parsed. Other codes and exceptions are ignored, so a failed
			// first load changes nothing on screen.
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					
					if (code == LesConst.YES) {
						parseResults(data);
					}
				} catch (Exception e) {
					
				}
			}
		};
		
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and the loading flag cleared before the result is
					// checked, so a failed page still lets a later scroll try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int code = msg.what;
					Bundle data = msg.getData();
					
					if (code == LesConst.YES) {
						String resultList = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							
							// For example, with 30 items the footer sits at index 30; with 8 rows
							// visible this gives 30 - 8 + 2 = 24, a row close to where the user
							// already was.
							int positionOfNewItem = visibleLastIndex - visibleItemCount + 2;
							listViewView.setSelection(positionOfNewItem);
						}
					} else {
						Toast.makeText(MyReceivedSubscribesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyReceivedSubscribesActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		/** 保存操作 **/
		updateItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {	
				try {
					if (msg.what == LesConst.YES) {
						Bundle data = msg.getData();
						// The keys are read from the Bundle that MsgWrapper built from the join
						// response.
						String subscribeId = data.getString("subscribe_id");
						String joinType = data.getString("join_type");
						
						updateDataSet(subscribeId, joinType);
						
					} else {
						Toast.makeText(MyReceivedSubscribesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyReceivedSubscribesActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		/** 遍历我的个人资料 **/
		respProfileHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {	
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					
					if (code == LesConst.YES) {
						readProfileResults(data);
					} else {					
						// Failure cases are checked in order: a logged-in marker sends the user to
						// the login screen and closes this one, otherwise a 404 text is shown,
						// otherwise a 500 text is shown.
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle ext2 = new Bundle();
							ext2.putString("tip", "请先登录你的帐户");
							
							Intent intent2Login = new Intent(MyReceivedSubscribesActivity.this, LoginActivity.class);
							intent2Login.putExtras(ext2);
							startActivity(intent2Login);
							
							finish();
							
							return;
						}
						
						String err404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(MyReceivedSubscribesActivity.this, err404, Toast.LENGTH_SHORT).show();
							
							return;
						}
						
						String err500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(MyReceivedSubscribesActivity.this, err500, Toast.LENGTH_SHORT).show();
							
							return;
						}
					}
				} catch (Exception e) {
				}
			}
		};
		
		(new PullThread()).start();
		
		// The profile is requested only for a logged-in user, in parallel with the list request.
		if (AppConst.userState.isLoggedIn()) {		
			(new PullProfileThread()).start();
		}
	}
	
	/** 主线程监听 **/
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps are routed by view id. For the item branches, the view's tag must hold that
			// item's JSONObject, and a missing key is caught and printed.
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.adderItem == v.getId()) {				
				JSONObject itemData = (JSONObject) v.getTag();
				try {
					String addedBy = itemData.getString("adder_id");
					
					Bundle ext = new Bundle();
					ext.putString("user_id", addedBy);
					
					Intent intentUserHome = new Intent(context, UserHomeActivity.class);
					intentUserHome.putExtras(ext);
					
					context.startActivity(intentUserHome);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.circleItem == v.getId()) {
				JSONObject itemData = (JSONObject) v.getTag();
				try {
					String circleId = itemData.getString("entry_id");
					
					Bundle ext = new Bundle();
					ext.putString("circle_id", circleId);
					
					Intent intentCircleHome = new Intent(context, CircleActivity.class);
					intentCircleHome.putExtras(ext);
					
					context.startActivity(intentCircleHome);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.itemOpt == v.getId()) {
				JSONObject itemData = (JSONObject) v.getTag();
				try {
					popupOptsDialogView(itemData);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.yesBtn == v.getId() || R.id.noBtn == v.getId()) {
				// The dialog is closed before the request starts. Yes sends join type "1" and No
				// sends "0", along with the item's id.
				hideOptsDialogView();
				
				JSONObject itemData = (JSONObject) v.getTag();
				try {
					String id = itemData.getString("id");
					
					int isJoin = 1;
					if (R.id.noBtn == v.getId()) {
						isJoin = 0;
					}
					
					updateItem(id, isJoin+"");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			} 
		}
	};
	
	/** 加载首屏数据 **/
	class PullThread extends Thread {
		@Override
		public void run() {
			// The first page always starts at offset 0.
			loadResults(0);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void parseResults(Bundle data) {
		String resultList = data.getString(AppConst.RESULT_LIST);
		// This is read before the list is checked, so itemCount is set even when no items come
		// back.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));

		if (!Utils.isNullOrEmpty(resultList)) {
			try {
				JSONArray arr = new JSONArray(resultList);
				
				// An empty or missing list shows profileResultBox, and no adapter is created in
				// that case.
				if (0 == arr.length()) {
					profileResultBoxView.setVisibility(View.VISIBLE);
				} else {
					initAdapter(arr);
					
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			profileResultBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	/** 初始化适配器 **/
	private void initAdapter(JSONArray itemArr) {
		// The RECEIVE mode and activityListener are handed to the adapter, which receives the
		// clicks on the rows it builds.
		adapter = new CircleSubscribeAdapter(context, R.layout.circle_subscribe_edit, itemArr, activityListener, AppConst.RECEIVE);
	}
	
	private void loadResults(int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The offset goes under key s and the page size TOP_30 under key l, the same way
			// loadMoreItems sends them.
			params.put("s", start+"");
			params.put("l", LesConst.TOP_30+"");
			params.put("item_type", AppConst.CIRCLE+"");
			
			RequestWS api = new RequestWS();
			String respBody = api.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/myreceivedsubscribelist");
			
			Message msg = new Message();
			MsgWrapper.wrap(respBody, msg);
			
			// If the request or the wrapping throws, no message is sent and resultsHandler never
			// runs.
			resultsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 继续加载数据 **/	
	private void loadMoreItems(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", start+"");
			params.put("l", LesConst.TOP_30+"");
			params.put("item_type", AppConst.CIRCLE+"");
			
			RequestWS api = new RequestWS();
			String respBody = api.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/myreceivedsubscribelist");
			
			MsgWrapper.wrap(respBody, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void listMoreItems(String strItemArr) {
		try {
			JSONArray arr = new JSONArray(strItemArr);
			// The new items are appended to the adapter's own array, so notifyDataSetChanged is
			// enough to show them. A page of 12 items (fewer than 30) turns off hasMore.
			JSONArray oldArr = adapter.getItemArr();
			for (int i=0;i<arr.length();i++) {
				oldArr.put(arr.getJSONObject(i));
			}
			
			if (arr.length() < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		visibleItemCount = visible;
		// For example, first=23 and visible=8 gives visibleLastIndex 30.
		visibleLastIndex = first + visible - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter count excludes the footer, so lastIndex is the footer's position and also
		// the offset of the next page.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;
		
		// Paging starts only when scrolling has stopped, the footer is the last visible row, and
		// no page request is running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex
				&& !loading) {
			loadMore(lastIndex); // 加载更多
			loading = true;
		}
	}
	
	public void loadMore(final int start) {
		// Example: itemCount 45 with 30 loaded fetches from 30; after 15 more arrive, start 45 is
		// no longer below 45, and hasMore is already false.
		if (start < itemCount && hasMore) { // 还有数据可以加载
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					loadMoreItems(msg, start);
					
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else { // 没有更多
			loading = false;
		}
	}
	
	public void hideOptsDialogView() {
		if (null != optDialogView) {
			optDialogView.dismiss();
		}
	}
	
	/**
	 * The dialog is created once with the first inflated layout. Later calls inflate a layout that
	 * is not used, dismiss the existing dialog and re-tag its buttons with the new item.
	 */
	public void popupOptsDialogView(JSONObject itemData) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View scrollLayout = inflater.inflate(R.layout.request_process_box, null);
		
		if (null == optDialogView) {
			optDialogView = new TransparentDialog(context, scrollLayout);
		} else {
			optDialogView.dismiss();
		}
		
		Window window = optDialogView.getWindow(); 
		window.setWindowAnimations(R.style.share_animation);			
		
		RelativeLayout yesBtn = (RelativeLayout) optDialogView.findViewById(R.id.yesBtn);
		// The Yes and No handlers read the item's id from this tag.
		yesBtn.setTag(itemData);
		yesBtn.setOnClickListener(activityListener);
		
		RelativeLayout noBtn = (RelativeLayout) optDialogView.findViewById(R.id.noBtn);
		noBtn.setTag(itemData);
		noBtn.setOnClickListener(activityListener);
		
		ImageView closeBtn = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.dismiss();
			}
		});
		
		optDialogView.show();
	}
	
	public void updateItem(final String id, final String joinCircle) {
		try {
			// The join request runs off the main thread, and its result goes to updateItemHandler,
			// which runs updateDataSet on success.
			new Thread() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("subscribe_id", id);
					params.put("join_type", joinCircle);
					
					RequestWS api = new RequestWS();
					String respBody = api.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/joincircle");
					
					Message msg = new Message();
					MsgWrapper.wrap(respBody, msg);
					
					updateItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 保存到列表结果集，并刷新当前可显示区域 **/
	@SuppressWarnings("unchecked")
	public void updateDataSet(String id, String processState) {
		try {
			JSONArray itemArr = adapter.getItemArr();
			
			if (null != itemArr) {
				for (int i=0;i<itemArr.length();i++) {
					JSONObject itemData = itemArr.getJSONObject(i);
					
					if (id.equals("" + itemData.get("id"))) {
						// Every row with a matching id gets the join type as its process_state,
						// and the adapter is then notified to redraw.
						itemData.put("process_state", processState);
					}
				}
			}

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	///////// 加载我的个人资料 //////////////////////////
	
	/** 遍历我的个人资料 **/
	class PullProfileThread extends Thread {
		@Override
		public void run() {
			// The message is sent even when pullProfileData fails, so respProfileHandler always
			// runs once for each pull.
			Message msg = new Message();
			pullProfileData(msg);
			
			respProfileHandler.sendMessage(msg);
		}
	}
	
	private void pullProfileData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "0");
			// Unlike the list requests, the profile request sends a fixed offset of "0" and the
			// page size TOP_10.
			params.put("l", LesConst.TOP_10+"");
			
			RequestWS api = new RequestWS();
			String respBody = api.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			
			MsgWrapper.wrap(respBody, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readProfileResults(Bundle data) {
		String userInfo = data.getString("user_info");
		
		if (!Utils.isNullOrEmpty(userInfo)) {
			try {
				JSONObject obj = new JSONObject(userInfo);
				// If the first key is missing, getString throws before any field is assigned. The
				// exception is swallowed, and the fields keep their old values.
				profileFollowerCount = Utils.toIntValue(obj.getString("followers_count"));
				profileMember = Utils.toIntValue(obj.getString("isProfileMember"));
				profileMemberExpired = Utils.toIntValue(obj.getString("isProfileMembershipExpired"));
			} catch (Exception e) {}
		}
	}
	
	///////// 不允许提示框 //////////////////////////
	
	public void hideNotAllowDialogView() {
		if (null != notAllowDialogView) {
			notAllowDialogView.dismiss();
		}
	}
	
	/**
	 * Built the same way as the options dialog: created once, dismissed and reused on later calls,
	 * with its buttons wired to activityListener.
	 */
	public void popupNotAllowDialogView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View scrollLayout = inflater.inflate(R.layout.circle_allow_box, null);
		
		if (null == notAllowDialogView) {
			notAllowDialogView = new TransparentDialog(context, scrollLayout);
		} else {
			notAllowDialogView.dismiss();
		}
		
		Window window = notAllowDialogView.getWindow(); 
		window.setWindowAnimations(R.style.share_animation);			
		
		RelativeLayout openMembershipBtn = (RelativeLayout) notAllowDialogView.findViewById(R.id.openMembership);
		openMembershipBtn.setOnClickListener(activityListener);
		
		RelativeLayout addFanBtn = (RelativeLayout) notAllowDialogView.findViewById(R.id.fanPlus);
		addFanBtn.setOnClickListener(activityListener);
		
		ImageView closeBtn = (ImageView) notAllowDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notAllowDialogView.dismiss();
			}
		});
		
		notAllowDialogView.show();
	}
}
