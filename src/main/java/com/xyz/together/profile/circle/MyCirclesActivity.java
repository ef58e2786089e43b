/*
 * Shows the signed-in user's own circles as a paged list and lets them open, edit, hand over admin
 * rights for, or delete each circle. onCreate starts a background request for the first page and,
 * when the user is logged in, another for their profile. Each worker thread posts its result to a
 * handler field, which updates the views on the UI thread. Scrolling idle onto the footer row
 * fetches the next page from the current item count, and a confirmed delete calls the service and
 * then drops the item from the adapter's array by id.
 */
package com.xyz.together.profile.circle;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.PrivateCircleAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCirclesActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private ImageView bannerAd1View;
	
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout profileResultBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	
	private LinearLayout createBtnView;
	
	/**
	 * Total number of circles as reported by the first page's RESULT_COUNT; loadMore fetches only
	 * while the next start index is below it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared once a page comes back shorter than LesConst.TOP_30, which ends paging even if
	 * itemCount suggests more.
	 */
	private boolean hasMore = true;
	/**
	 * Set when a page fetch is triggered and cleared when moreResultsHandler runs, so repeated
	 * idle scroll events do not start overlapping requests.
	 */
	private boolean loading = false;
	private View loadMoreView;
	/**
	 * Both values are refreshed by onScroll and read when deciding to load more and when restoring
	 * the scroll position after a page is appended.
	 */
	private int visibleItemCount;
	private int visibleLastIndex;
	
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	private Handler delItemHandler;
	
	private Handler respProfileHandler;
	
	private PrivateCircleAdapter adapter;
	
	/**
	 * Filled from the profile response's user_info object by readProfileResults.
	 */
	private int profileFollowerCount;
	private int profileMember;
	private int profileMemberExpired;
	
	/**
	 * Stays 0 unless the profile response carries an is_sponsor key.
	 */
	private int isSponsor;
	
	/**
	 * Each dialog is built on first use and kept, so later popups dismiss and reuse the same
	 * instance.
	 */
	private TransparentDialog optDialogView;
	private TransparentDialog notAllowDialogView;
	
	/**
	 * Confirmation dialog for deletes, also built once and reused with fresh button listeners.
	 */
	CommonDialog delComfirmDialogView;

	/**
	 * Wires every clickable view to activityListener, adds the animated load-more footer, creates
	 * the four result handlers and only then starts the worker threads, since those threads post
	 * to the handlers.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_circles);
		
		// The banner box is always hidden here, even though the ad image inside it still gets a
		// click listener.
		RelativeLayout bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
		bannerBoxView.setVisibility(View.GONE);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		TextView mySubscribesBtnView = (TextView)findViewById(R.id.mySubscribesBtn);
		mySubscribesBtnView.setOnClickListener(activityListener);

		bannerAd1View = (ImageView)findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		
		listViewView = getListView();
		
		// The footer is a list row of its own, so with N circles it sits at position N;
		// onScrollStateChanged relies on this to detect reaching the end.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		profileResultBoxView = (LinearLayout)findViewById(R.id.profileResultBox);
		createBtnView = (LinearLayout)findViewById(R.id.createBtn);
		createBtnView.setOnClickListener(activityListener);
		// The create button is shown regardless of how many circles the list holds.
		createBtnView.setVisibility(View.VISIBLE);
		
		// 线程返回处理
		resultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Handles the first page: only a YES result is parsed, and any failure is silently
				// ignored, leaving the loading views as they were.
				try {
					int resultCode = msg.what;
					Bundle data = msg.getData();
					
					if (resultCode == LesConst.YES) {
						parseResults(data);
					}
				} catch (Exception ex) {

				}
			}
		};
		
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and the loading flag cleared before anything else, so a
					// failed or empty page still lets the user trigger another fetch.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int resultCode = msg.what;
					Bundle data = msg.getData();
					
					if (resultCode == LesConst.YES) {
						String resultListJson = data.getString(AppConst.RESULT_LIST);
						
						if (!Utils.isNullOrEmpty(resultListJson)) {
							listMoreItems(resultListJson);
							adapter.notifyDataSetChanged();
							// Restores roughly the previous scroll position after appending; for
							// example with visibleLastIndex 30 and visibleItemCount 8 the list
							// jumps to row 30 - 8 + 2 = 24.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);// 保持当前的位置
						}
					} else {
						Toast.makeText(MyCirclesActivity.this, 
								MyCirclesActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyCirclesActivity.this, 
							MyCirclesActivity.this.getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show();
				} 
			}
		};

		// 线程返回处理
		delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;

					// On success the removed circle's id is read back from the message bundle
					// under item_id and used to filter it out of the local list.
					if (resultCode == LesConst.YES) {
						Toast.makeText(MyCirclesActivity.this, 
								MyCirclesActivity.this.getResources().getString(R.string.REMOVED), 
								Toast.LENGTH_SHORT).show();

						// 调整前端
						String objId = msg.getData().getString("item_id");
						updateDataSet(objId);
					} else {// 删除失败
						Toast.makeText(MyCirclesActivity.this, 
								MyCirclesActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(MyCirclesActivity.this, 
							MyCirclesActivity.this.getResources().getString(R.string.data_unloaded), 
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// 线程返回处理
		respProfileHandler = new MessageHandler() {
			// Handles the profile fetch; on failure it checks the bundle keys in a fixed order: a
			// login marker first, then a 404 message, then a 500 message, stopping at the first
			// one present.
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle data = msg.getData();
					
					if (resultCode == LesConst.YES) {
						// 读取个人相关信息
						readProfileResults(data);
					} else {// 数据加载失败
						// A non-empty LOGGED_IN value means the session is not valid, so the login
						// screen opens with a tip and this activity finishes instead of showing
						// partial data.
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {// 跳转到登录
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyCirclesActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							
							finish();
							return;
						}
						
						String respMsg = "";
						respMsg = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(respMsg)) {
							Toast.makeText(MyCirclesActivity.this, respMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						respMsg = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(respMsg)) {
							Toast.makeText(MyCirclesActivity.this, respMsg, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} catch (Exception ex) {

				}
			}
		};
		
		// 加载数据
		new PullThread().start();
		
		// 个人信息加载
		if (AppConst.userState.isLoggedIn()) {
			// The profile request runs only for a logged-in user, so the profile fields keep their
			// defaults otherwise.
			new PullProfileThread().start();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// 解析数据
	private void parseResults(Bundle data) {
		// itemCount is taken from RESULT_COUNT even when the list is empty, so later paging checks
		// always compare against the server's count.
		String json = data.getString(AppConst.RESULT_LIST);
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		if (!Utils.isNullOrEmpty(json)) {
			try {
				JSONArray arr = new JSONArray(json);
				// An empty array and a missing or empty string both show the empty-state box and
				// leave no adapter set.
				if (arr.length() == 0) {// 为空
					profileResultBoxView.setVisibility(View.VISIBLE);
					return;
				}
				
				// adapter初始化
				initAdapter(arr);
				
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {// 为空
			profileResultBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * adapter初始化
	 * @param arr
	 */
	private void initAdapter(JSONArray arr) {
		// The adapter gets activityListener so its item rows can report itemLink and itemOpt
		// clicks back to this activity, with the item's JSONObject as the view's tag.
		adapter = new PrivateCircleAdapter(context, R.layout.private_circle_edit, arr, activityListener);
	}
	
	// 数据拉取线程
	class PullThread extends Thread {
		/**
		 * Always requests the first page, starting at index 0.
		 */
		@Override
		public void run() {
			loadResults(0);
		}
	}
	
	/**
	 * Calls the circle list service off the UI thread and posts the wrapped result to
	 * resultsHandler; an exception while requesting is only printed, so no message is sent and the
	 * screen stays as it was.
	 */
	private void loadResults(int fromIndex) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The parameters s (start index) and l (page size TOP_30) are the same ones
			// loadMoreItems sends, so both fetches page through the same list.
			params.put("s", "" + fromIndex);
			params.put("l", "" + LesConst.TOP_30);
			params.put("item_type", "" + AppConst.CIRCLE);//可查看分类的内容
			
			// 调用webservice
			String webserviceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/circle/mycirclelist";
			String respJson = new RequestWS().request(context, params, webserviceUrl);
			
			Message msg = new Message();
			MsgWrapper.wrap(respJson, msg);
			
			resultsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 载入更多数据
	 * @param msg
	 * @param fromIndex
	 */
	private void loadMoreItems(Message msg, int fromIndex) {
		// Performs the same request as loadResults but fills the caller's message instead of
		// sending it, leaving the anonymous thread in loadMore to post it to moreResultsHandler.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "" + fromIndex);
			params.put("l", "" + LesConst.TOP_30);
			params.put("item_type", "" + AppConst.CIRCLE);//可查看分类的内容
			
			String webserviceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/circle/mycirclelist";
			String respJson = new RequestWS().request(context, params, webserviceUrl);
			
			// 包装数据
			MsgWrapper.wrap(respJson, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将更多数据增加到列表
	 * @param resultListJson
	 */
	private void listMoreItems(String resultListJson) {
		try {
			JSONArray arr = new JSONArray(resultListJson);
			// New items are appended to the array the adapter returns from getItemArr, and
			// moreResultsHandler calls notifyDataSetChanged right after this returns.
			JSONArray originalArr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {// 合并数据
				originalArr.put(arr.getJSONObject(i));
			}
			
			// A short page marks the end: with TOP_30 meaning 30, a page of 12 items sets hasMore
			// false and no further fetches are made.
			if (arr.length() < LesConst.TOP_30) {// 最后结束
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	// 点击事件处理
	private View.OnClickListener activityListener = new View.OnClickListener(){
		// Dispatches on view id; item actions read the circle JSONObject from the clicked view's
		// tag, and actions coming from the options dialog first dismiss it.
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {// 后退
				back();
				return;
			} else if (R.id.mySubscribesBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab0");
				Intent intent = new Intent(MyCirclesActivity.this, TabCircleSubscribesActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				return;
			} else if (R.id.itemLink == v.getId()) {
				// Opening a circle passes only its id under circle_id; a missing id field throws
				// and is just printed.
				JSONObject item = (JSONObject) v.getTag();
				try {
					String objId = item.getString("id");
					
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", objId);
					Intent intent = new Intent(context, CircleActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (R.id.itemOpt == v.getId()) {
				JSONObject item = (JSONObject) v.getTag();
				try {
					popupOptsDialogView(item);
				} catch (Exception e) {
					Toast.makeText(MyCirclesActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				return;
			} else if (R.id.addLogo == v.getId()) {
				hideOptsDialogView();
				JSONObject item = (JSONObject) v.getTag();
				try {
					String cId = item.getString("id");
					
					Bundle bundle = new Bundle();
					bundle.putString("item_id", cId);
					Intent intent = new Intent(context, CircleLogoUploadDirsActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (R.id.editBaseInfo == v.getId()) {
				hideOptsDialogView();
				JSONObject item = (JSONObject) v.getTag();
				try {
					String cId = item.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("item_id", cId);
					Intent intent = new Intent(context, CreateCircleActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (R.id.editItems == v.getId()) {
				hideOptsDialogView();
				JSONObject item = (JSONObject) v.getTag();
				try {
					// Unlike the other actions, the whole item object is handed to the edit screen
					// through a static field rather than an Intent extra.
					EditCircleProductsActivity.circleObjOpt = item;
					Intent intent = new Intent(context, EditCircleProductsActivity.class);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (R.id.setAdminBtn == v.getId()) {
				hideOptsDialogView();
				JSONObject item = (JSONObject) v.getTag();
				try {
					String cId = item.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", cId);
					Intent intent = new Intent(context, SetCircleAdminActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (R.id.deleteItem == v.getId()) {
				hideOptsDialogView();
				JSONObject item = (JSONObject) v.getTag();
				try {
					String objId = item.getString("id");
					
					popupComfirmDialog(objId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (R.id.createBtn == v.getId()) {
				// A user with certification value 1 and no phone on record is sent to bind a
				// mobile number before they can create a circle.
				if (AppConst.userState.getUserCert() == 1 && 
				    Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {// 实名认证跳转到绑定手机
					Intent intent = new Intent(context, BindMobileActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MyCirclesActivity.this, CreateCircleActivity.class);
					startActivity(intent);
				}
				return;
			} else if (R.id.openMembership == v.getId()) {
				hideNotAllowDialogView();
				
				Intent intent = new Intent(MyCirclesActivity.this, OpenMembershipActivity.class);
				startActivity(intent);
				return;
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
				return;
			}
		}};

	/**
	 * Records the last visible position; for firstVisibleItem 20 and visibleItemCount 11 it stores
	 * 30.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	// OnScrollListener
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 30 circles the adapter's last index is 29 and the footer sits at 30, so reaching
		// position 30 while idle requests the page starting at index 30.
		int itemsLastIndex = adapter.getCount() - 1;//数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;//加上底部的loadMoreView项
		// Fetching only on the idle state, not on every scroll callback, means one request per
		// time the user stops at the bottom.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * Fetches the page starting at fromIndex on a new thread while the footer spinner shows; for
	 * example with itemCount 45 and 30 items loaded, fromIndex 30 is below 45 and a page is
	 * requested.
	 */
	public void loadMore(final int fromIndex) {
		if (fromIndex < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			
			// The network call must stay off the UI thread; its result reaches the views only
			// through moreResultsHandler.
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					loadMoreItems(msg, fromIndex);
					
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {// 不处理加载更多
			loading = false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// 编辑操作
	public void hideOptsDialogView() {
		// Safe to call before the dialog was ever created, as the click handlers for dialog
		// actions do.
		if (optDialogView != null) {
			optDialogView.dismiss();
		}
	}

	/**
	 * 编辑操作
	 */
	public void popupOptsDialogView(JSONObject item) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layoutView = inflater.inflate(R.layout.circle_opts_box, null);

		// The first call builds the dialog around the inflated layout; later calls dismiss the
		// existing one and rebind its views to the new item.
		if (optDialogView == null) {
			optDialogView = new TransparentDialog(context, layoutView);
		} else {
			optDialogView.dismiss();
		}
		
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		RelativeLayout addLogo = (RelativeLayout)optDialogView.findViewById(R.id.addLogo);
		addLogo.setTag(item);
		addLogo.setOnClickListener(MyCirclesActivity.this.activityListener);
		
		RelativeLayout editBaseInfo = (RelativeLayout)optDialogView.findViewById(R.id.editBaseInfo);
		editBaseInfo.setTag(item);
		editBaseInfo.setOnClickListener(MyCirclesActivity.this.activityListener);
		
		RelativeLayout editItems = (RelativeLayout)optDialogView.findViewById(R.id.editItems);
		editItems.setTag(item);
		editItems.setOnClickListener(MyCirclesActivity.this.activityListener);
		
		RelativeLayout setAdmin = (RelativeLayout)optDialogView.findViewById(R.id.setAdminBtn);
		setAdmin.setTag(item);
		setAdmin.setOnClickListener(MyCirclesActivity.this.activityListener);

		// 是否有管理权限
		try {
			// Admin and adder ids are compared numerically with the current user id, so the
			// set-admin entry is visible only to the circle's admin or the user who added it.
			long adminId = Utils.toLongValue(item.get("admin_id"));
			long adderId = Utils.toLongValue(item.get("adder_id"));
			
			if (AppConst.userState.getUserId() == adminId || AppConst.userState.getUserId() == adderId) {// 有权限
				setAdmin.setVisibility(View.VISIBLE);
			} else {
				setAdmin.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any failure reading those ids is shown as a toast and the remaining buttons are
			// still wired up.
			Toast.makeText(MyCirclesActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
		RelativeLayout delete = (RelativeLayout)optDialogView.findViewById(R.id.deleteItem);
		delete.setTag(item);
		delete.setOnClickListener(MyCirclesActivity.this.activityListener);
		
		ImageView close = (ImageView)optDialogView.findViewById(R.id.closePopup);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				optDialogView.dismiss();
			}});
		optDialogView.show();
	}
	
	/**
	 * 提示确认
	 */
	private void popupComfirmDialog(final String itemId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layoutView = inflater.inflate(R.layout.confirm_del, null);
		
		// Listeners are set again on each call, so the confirm button always deletes the itemId
		// from the latest popup, not the one the dialog was first built for.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, layoutView);
		}
		
		// 取消
		TextView delCancelBtn = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}});
		
		// 确定删除
		TextView delConfirmBtn = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog is closed before the delete request starts, so the user cannot
				// confirm twice while it runs.
				delComfirmDialogView.cancel();
				delItem(itemId);
			}});
		delComfirmDialogView.show();
	}
	/**
	 * 删除项
	 * @param itemId
	 */
	public void delItem(final String itemId) {
		// Sends the delete request on a new thread and posts the wrapped response to
		// delItemHandler, which removes the item locally only on success.
		try {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", itemId);
					
					// 调用webservice
					String webserviceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/circle/deletecircle";
					String respJson = new RequestWS().request(context, params, webserviceUrl);
					
					Message msg = new Message();
					MsgWrapper.wrap(respJson, msg);
					
					delItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cancels the confirmation dialog again here, so calling delItem without going through the
		// confirm button would need that dialog to already exist.
		delComfirmDialogView.cancel();
	}
	
	/**
	 * 更新数据集
	 */
	public void updateDataSet(String itemId) {
		try {
			// Rebuilds the array without any entry whose id matches, so duplicates of the same id
			// are all removed.
			JSONArray newArr = new JSONArray();
			JSONArray arr = adapter.getItemArr();
			String id = "";
			Object obj;
			JSONObject item;
			
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					item = arr.getJSONObject(i);
					
					obj = item.get("id");
					// The id is converted to a string before comparing, so a numeric id 17 in the
					// JSON matches the string "17" received from the message bundle.
					id = "" + obj;
					if (!itemId.equals(id)) {
						newArr.put(item);
					}
				}
			}
			
			// The filtered array replaces the adapter's data and notifyDataSetChanged redraws the
			// list.
			adapter.setItemArr(newArr);
			
			adapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// 个人信息读取
	
	// 拉取个人信息线程
	class PullProfileThread extends Thread {
		/**
		 * Fills a message from the profile service and posts it to respProfileHandler even when
		 * the request threw, in which case the message carries whatever MsgWrapper had not yet
		 * set.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			pullProfileData(msg);
			
			respProfileHandler.sendMessage(msg);
		}
	}
	
	private void pullProfileData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// Requests the profile with start 0 and page size TOP_10.
			params.put("s", "" + 0);
			params.put("l", "" + LesConst.TOP_10);
			
			// 调用webservice
			String webserviceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/myprofile";
			String respJson = new RequestWS().request(context, params, webserviceUrl);
			
			MsgWrapper.wrap(respJson, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void readProfileResults(Bundle data) {
		// Reads the user_info JSON string from the profile bundle; a parsing failure leaves the
		// earlier values in place.
		String userInfoJson = data.getString("user_info");
		
		if (!Utils.isNullOrEmpty(userInfoJson)) {
			
			try {
				JSONObject userInfoObj = new JSONObject(userInfoJson);
				
				profileFollowerCount = Utils.toIntValue(userInfoObj.getString("followers_count"));
				profileMember = Utils.toIntValue(userInfoObj.getString("isProfileMember"));
				profileMemberExpired = Utils.toIntValue(userInfoObj.getString("isProfileMembershipExpired"));
				
				// is_sponsor is optional in the response, so it is read only when present.
				if (userInfoObj.has("is_sponsor")) {
					isSponsor = Utils.toIntValue(userInfoObj.getString("is_sponsor"));
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// 非会员限制
	
	public void hideNotAllowDialogView() {
		// Like hideOptsDialogView, this does nothing if the dialog was never shown.
		if (notAllowDialogView != null) {
			notAllowDialogView.dismiss();
		}
	}
	
	/**
	 * 非会员限制
	 */
	public void popupNotAllowDialogView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layoutView = inflater.inflate(R.layout.circle_allow_box, null);
		
		// Built once and reused like the options dialog, with its buttons rebound on every call.
		if (notAllowDialogView == null) {
			notAllowDialogView = new TransparentDialog(context, layoutView);
		} else {
			notAllowDialogView.dismiss();
		}
		
		notAllowDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		RelativeLayout openMembership = (RelativeLayout)notAllowDialogView.findViewById(R.id.openMembership);
		// The open-membership button goes through activityListener, which hides this dialog before
		// starting the membership screen.
		openMembership.setOnClickListener(MyCirclesActivity.this.activityListener);
		
		RelativeLayout fanPlusBtnView = (RelativeLayout)notAllowDialogView.findViewById(R.id.fanPlus);
		fanPlusBtnView.setOnClickListener(MyCirclesActivity.this.activityListener);
		
		ImageView close = (ImageView)notAllowDialogView.findViewById(R.id.closePopup);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				notAllowDialogView.dismiss();
			}});
		
		notAllowDialogView.show();
	}
}
