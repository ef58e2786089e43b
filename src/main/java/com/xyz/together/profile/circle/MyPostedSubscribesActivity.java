/*
 * Shows the signed-in user's posted circle subscriptions as a paged list, with an options popup
 * and a confirmed delete for each entry. Each network call runs on a background thread, goes
 * through RequestWS, and is packed into a Message by MsgWrapper. That Message is sent to one of
 * four handlers built in onCreate, which update the adapter and views. Paging shares the fields
 * itemCount, hasMore, loading and the scroll indexes between the scroll callbacks, loadMore and
 * moreResultsHandler. The handlers must be assigned before any thread that sends to them is
 * started.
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

import com.xyz.adapter.CircleSubscribeAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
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

// 我的收藏圈列表
public class MyPostedSubscribesActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * The activity itself, captured by the anonymous threads and listeners for inflating layouts,
	 * making requests and starting activities.
	 */
	private final Context context = this;

	/**
	 * Each handler receives one kind of response: the first page, a further page, a delete result,
	 * or the user's profile.
	 */
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	private Handler delItemHandler;
	private Handler respProfileHandler;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout profileResultBoxView;
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	private CircleSubscribeAdapter adapter;
	private View loadMoreView;

	/**
	 * Total count the server reports with the first page; loadMore fetches another page only while
	 * its start offset is below this.
	 */
	private int itemCount = 0;

	/**
	 * Position of the last visible row, including the footer row, kept current by onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * hasMore is cleared once a page returns fewer than TOP_30 items; loading blocks a second page
	 * request while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;

	private TransparentDialog optDialogView;
	private TransparentDialog notAllowDialogView;
	CommonDialog delComfirmDialogView;

	/**
	 * Filled from the profile response by readProfileResults; they keep their zero defaults if
	 * that request fails or never runs.
	 */
	private int profileMember;
	private int profileMemberExpired;
	private int profileFollowerCount;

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
		listViewView = this.getListView();

		// The footer counts as one extra list position, so the last visible index equals the
		// adapter count when the footer is on screen.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);

		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);

		// On success the first page is parsed; any failure is swallowed and no view changes.
		resultsHandler = new MessageHandler() {
			public void handleMessage(Message resultMsg) {
				try {
					int responseSuccess = resultMsg.what;
					Bundle b = resultMsg.getData();
					if (responseSuccess == LesConst.YES) {
						parseResults(b);
					}
				} catch (Exception e) {
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message resultMsg) {
				try {
					// The footer is hidden and loading is cleared before checking the result, so a
					// failed page does not block later scroll-triggered loads.
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int responseSuccess = resultMsg.what;
					Bundle b = resultMsg.getData();
					if (responseSuccess == LesConst.YES) {
						String resultList = b.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Brings the previous rows back into view after the append, e.g.
							// visibleLastIndex 30 and visibleItemCount 8 select row 24.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(MyPostedSubscribesActivity.this, MyPostedSubscribesActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyPostedSubscribesActivity.this, MyPostedSubscribesActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		delItemHandler = new MessageHandler() {
			public void handleMessage(Message resultMsg) {
				try {
					int responseSuccess = resultMsg.what;
					Bundle b = resultMsg.getData();
					if (responseSuccess == LesConst.YES) {
						// The deleted id is read from the response bundle, not from the argument
						// passed to delItem, and is then filtered out of the adapter.
						String item_id = b.getString("item_id");
						updateDataSet(item_id);
					} else {
						Toast.makeText(MyPostedSubscribesActivity.this, MyPostedSubscribesActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyPostedSubscribesActivity.this, MyPostedSubscribesActivity.this.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		respProfileHandler = new MessageHandler() {
			public void handleMessage(Message resultMsg) {
				try {
					int responseSuccess = resultMsg.what;
					Bundle b = resultMsg.getData();
					if (responseSuccess == LesConst.YES) {
						readProfileResults(b);
					} else {
						// A non-empty LOGGED_IN value sends the user to the login screen with a
						// tip and closes this screen. Otherwise a 404 message takes precedence
						// over a 500 message, and only one toast is shown.
						String loggedIn = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyPostedSubscribesActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						} else {
							String error404 = b.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(MyPostedSubscribesActivity.this, error404, Toast.LENGTH_SHORT).show();
								return;
							}
							String error500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(MyPostedSubscribesActivity.this, error500, Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Both fetches start only after every handler is assigned; the profile is requested only
		// for a logged-in user.
		new PullThread().start();

		if (AppConst.userState.isLoggedIn()) {
			new PullProfileThread().start();
		}

	}

	// 解析接过来的数据
	private void parseResults(Bundle b) {
		String strResultList = b.getString(AppConst.RESULT_LIST);
		itemCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));

		if (!Utils.isNullOrEmpty(strResultList)) {
			try {
				JSONArray itemArr = new JSONArray(strResultList);
				if (itemArr.length() == 0) {
					profileResultBoxView.setVisibility(View.VISIBLE);
					return;
				}
				initAdapter(itemArr);
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			profileResultBoxView.setVisibility(View.VISIBLE);
		}
	}

	private void initAdapter(JSONArray jsonArr) {
		adapter = new CircleSubscribeAdapter(context, R.layout.circle_subscribe_edit, jsonArr, activityListener, AppConst.POST);
	}

	// 加载自己收藏圈的列表
	private void loadResults(int s) {
		try {
			Map<String, String> ajaxPairs = new HashMap<String, String>();
			ajaxPairs.put("s", s + "");
			ajaxPairs.put("l", LesConst.TOP_30 + "");
			ajaxPairs.put("item_type", AppConst.CIRCLE + "");

			RequestWS request = new RequestWS();
			String strResults = request.request(context, ajaxPairs, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mypostedsubscribelist");

			Message resultMsg = new Message();
			MsgWrapper.wrap(strResults, resultMsg);

			resultsHandler.sendMessage(resultMsg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载更多的item
	private void loadMoreItems(Message resultMsg, int s) {
		try {
			Map<String, String> ajaxPairs = new HashMap<String, String>();
			ajaxPairs.put("s", s + "");
			ajaxPairs.put("l", LesConst.TOP_30 + "");
			ajaxPairs.put("item_type", AppConst.CIRCLE + "");

			RequestWS httpCaller = new RequestWS();
			String strResults = httpCaller.request(context, ajaxPairs, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mypostedsubscribelist");
			MsgWrapper.wrap(strResults, resultMsg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 把更多的item列入到数组中
	private void listMoreItems(String strResults) {
		try {

			JSONArray itemArr = new JSONArray(strResults);
			JSONArray oldItemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject obj = itemArr.getJSONObject(i);
				oldItemArr.put(obj);
			}

			if (itemArr.length() < LesConst.TOP_30) {
				hasMore = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 记录可见项数量和最后可见项的索引
	public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * With 30 adapter items, itemsLastIndex is 29 and lastIndex is 30, which is the footer's
	 * position. When scrolling stops with the footer visible, loadMore(30) runs, and 30 is also
	 * the next start offset.
	 */
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loading == false) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * Example: with itemCount 45, loadMore(30) fetches items 30 onward, while loadMore(60) only
	 * clears loading.
	 */
	public void loadMore(final int s) {

		if (s < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message resultMsg = new Message();
					loadMoreItems(resultMsg, s);
					moreResultsHandler.sendMessage(resultMsg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Does nothing if the options dialog was never created.
	 */
	public void hideOptsDialogView() {
		if (optDialogView != null) {
			optDialogView.dismiss();
		}
	}

	// 生成选项弹出框
	public void popupOptsDialogView(JSONObject obj) {
		View addOptsDialogLayout = LayoutInflater.from(context).inflate(R.layout.circle_opts_box, null);
		if (optDialogView == null) {
			optDialogView = new TransparentDialog(context, addOptsDialogLayout);
		} else {
			optDialogView.dismiss();
		}
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		RelativeLayout addLogo = (RelativeLayout) optDialogView.findViewById(R.id.addLogo);
		addLogo.setTag(obj);
		addLogo.setOnClickListener(activityListener);

		RelativeLayout editBaseInfo = (RelativeLayout) optDialogView.findViewById(R.id.editBaseInfo);
		editBaseInfo.setTag(obj);
		editBaseInfo.setOnClickListener(activityListener);

		RelativeLayout editItems = (RelativeLayout) optDialogView.findViewById(R.id.editItems);
		editItems.setTag(obj);
		editItems.setOnClickListener(activityListener);

		RelativeLayout deleteItem = (RelativeLayout) optDialogView.findViewById(R.id.deleteItem);
		deleteItem.setTag(obj);
		deleteItem.setOnClickListener(activityListener);

		ImageView closePopup = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				optDialogView.dismiss();
			}
		});

		optDialogView.show();
	}

	// 生成删除确认框
	private void popupComfirmDialog(final String itemId) {
		View delComfirmBoxLayout = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, delComfirmBoxLayout);
		}

		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				delComfirmDialogView.cancel();
			}
		});

		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				delComfirmDialogView.cancel();
				delItem(itemId);
			}
		});
		delComfirmDialogView.show();
	}

	// 删除记录
	public void delItem(final String item_id) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> ajaxPairs = new HashMap<String, String>();
					ajaxPairs.put("item_id", item_id);

					RequestWS request = new RequestWS();
					String strResults = request.request(context, ajaxPairs, LesConst.WEB_SERVICE_ROOT + "/profile/circle/deletecircle");

					Message resultMsg = new Message();
					MsgWrapper.wrap(strResults, resultMsg);
					delItemHandler.sendMessage(resultMsg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		delComfirmDialogView.cancel();
	}

	// 更新数据集
	public void updateDataSet(String item_id) {
		try {
			JSONArray itemArr = new JSONArray();

			JSONArray oldItemArr = adapter.getItemArr();
			if (oldItemArr != null) {
				for (int i = 0; i < oldItemArr.length(); i++) {
					JSONObject itemObj = oldItemArr.getJSONObject(i);
					String id = itemObj.get("id") + "";
					if (!item_id.equals(id)) {
						itemArr.put(itemObj);
					}
				}
			}

			adapter.setItemArr(itemArr);
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the clicked view's id. The item branches expect the view's tag to be that
	 * item's JSONObject, and a missing key only prints a stack trace.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (R.id.backBtn == v.getId()) {
				back();

			} else if (R.id.adderItem == v.getId()) {
				JSONObject obj = (JSONObject) v.getTag();
				try {
					String userId = obj.getString("adder_id");
					Bundle bundle = new Bundle();
					bundle.putString("user_id", userId);
					Intent intent = new Intent(context, UserHomeActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			} else if (R.id.circleItem == v.getId()) {
				JSONObject obj = (JSONObject) v.getTag();
				try {
					String circleId = obj.getString("entry_id");
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);
					Intent intent = new Intent(context, CircleActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			} else if (R.id.itemOpt == v.getId()) {
				JSONObject obj = (JSONObject) v.getTag();
				try {
					popupOptsDialogView(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.deleteItem == v.getId()) {
				hideOptsDialogView();
				JSONObject obj = (JSONObject) v.getTag();
				try {
					String item_id = obj.getString("id");
					popupComfirmDialog(item_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	/**
	 * Fetches the first page, at offset 0.
	 */
	class PullThread extends Thread {
		public void run() {
			loadResults(0);
		}
	}

	// 拉取用户档案
	class PullProfileThread extends Thread {
		public void run() {
			Message resultMsg = new Message();
			pullProfileData(resultMsg);
			respProfileHandler.sendMessage(resultMsg);
		}
	}

	// 请求数据
	private void pullProfileData(Message resultMsg) {
		try {
			Map<String, String> ajaxPairs = new HashMap<String, String>();
			ajaxPairs.put("s", "0");
			ajaxPairs.put("l", LesConst.TOP_10 + "");
			RequestWS request = new RequestWS();
			String strResults = request.request(context, ajaxPairs, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			MsgWrapper.wrap(strResults, resultMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 解析自己的档案
	private void readProfileResults(Bundle b) {
		String strResults = b.getString("user_info");
		if (!Utils.isNullOrEmpty(strResults)) {
			try {
				JSONObject userObj = new JSONObject(strResults);
				profileFollowerCount = Utils.toIntValue(userObj.getString("followers_count"));
				profileMember = Utils.toIntValue(userObj.getString("isProfileMember"));
				profileMemberExpired = Utils.toIntValue(userObj.getString("isProfileMembershipExpired"));

			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Does nothing if that dialog was never created.
	 */
	public void hideNotAllowDialogView() {
		if (notAllowDialogView != null) {
			notAllowDialogView.dismiss();
		}
	}

	// 生成开通会员或者购买Plus
	public void popupNotAllowDialogView() {
		View addNotAllowDialogLayout = LayoutInflater.from(context).inflate(R.layout.circle_allow_box, null);
		if (notAllowDialogView == null) {
			notAllowDialogView = new TransparentDialog(context, addNotAllowDialogLayout);
		} else {
			notAllowDialogView.dismiss();
		}
		notAllowDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		RelativeLayout openMembership = (RelativeLayout) notAllowDialogView.findViewById(R.id.openMembership);
		openMembership.setOnClickListener(activityListener);
		RelativeLayout fanPlus = (RelativeLayout) notAllowDialogView.findViewById(R.id.fanPlus);
		fanPlus.setOnClickListener(activityListener);

		ImageView closePopup = (ImageView) notAllowDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notAllowDialogView.dismiss();
			}
		});

		notAllowDialogView.show();
	}

}
