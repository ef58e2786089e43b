/*
 * Shows the signed-in user's own groups as a paged list fetched from the web service, with a
 * per-group options popup (logo, settings, products, admins, delete) and a create button limited
 * by profile data. Each network call runs on a background thread and hands its reply to one of the
 * handlers built in onCreate, which then updates views, shows toasts or opens other screens.
 * PullThread loads the first page, and scrolling to the footer pages in more through loadMore. The
 * profile reply fills the fields the create check reads. Deleting goes from a confirm dialog to
 * delItem, then delItemHandler, then updateDataSet.
 */
package com.xyz.together.profile.group;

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
import com.xyz.together.group.GroupActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {
	/**
	 * Holds the activity itself; it is used to inflate views, build dialogs, start screens and
	 * make requests.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private PrivateCircleAdapter adapter;
	private ImageView refreshBtnView;
	private LinearLayout createBtnView;
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	private Handler delItemHandler;
	private View loadMoreView;

	/**
	 * Total number of groups on the server, read from RESULT_COUNT. loadMore stops once its offset
	 * reaches it, and the create check treats 3 or more as the limit.
	 */
	private int itemCount = 0;
	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_30.
	 */
	private boolean hasMore = true;
	/**
	 * Set right after loadMore is called from onScrollStateChanged, and cleared when
	 * moreResultsHandler gets the reply, so only one extra page is fetched at a time.
	 */
	private boolean loading = false;

	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数

	private LinearLayout profileResultBoxView;
	private Handler respProfileHandler;

	private TransparentDialog optDialogView;
	CommonDialog delComfirmDialogView;

	/**
	 * These four values are filled by readProfileResults and stay 0 until a profile reply arrives
	 * or when the user is not logged in.
	 */
	private int profileFollowerCount;
	private int profileMember;
	private int profileMemberExpired;
	private int isSponsor;
	private TransparentDialog notAllowDialogView;

	/**
	 * The handlers must be assigned before the two threads at the end start, because those threads
	 * send their replies to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_groups);

		// 返回按钮
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		bannerAd1View = (ImageView) this.findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);

		resultListLoadingBoxView = (LinearLayout) this
				.findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		// 刷新
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		// 在ListView的底部添加加载更多的View
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(
				operatingAnim);
		// The footer is added here, before parseResults sets any adapter. Its index equals the
		// item count, which onScrollStateChanged relies on.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		profileResultBoxView = (LinearLayout) this
				.findViewById(R.id.profileResultBox);

		// 创建按钮
		createBtnView = (LinearLayout) this.findViewById(R.id.createBtn);
		createBtnView.setOnClickListener(activityListener);
		createBtnView.setVisibility(View.VISIBLE);

		// Handles the first-page reply: on success the list is built, otherwise the load-failed
		// box is shown. Exceptions are swallowed.
		resultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();

					if (code == LesConst.YES) {
						parseResults(bundle);
					} else {
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and the loading flag cleared before the reply is
					// checked, so a failed page still lets a later scroll try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int code = msg.what;
					Bundle bundle = msg.getData();

					if (code == LesConst.YES) {
						String jsonStr = bundle
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(jsonStr)) {
							listMoreItems(jsonStr);
							adapter.notifyDataSetChanged();
							// Scrolls back near where the user was. For example, with
							// visibleLastIndex 30 and 8 visible rows, the selection becomes row
							// 24.
							listViewView
									.setSelection(visibleLastIndex
											- visibleItemCount + 2);
						}
					} else {
						// 提示连接不可用
						Toast.makeText(
								MyGroupsActivity.this,
								getResources()
										.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// 处理出错
					Toast.makeText(MyGroupsActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					if (code == LesConst.YES) {
						Toast.makeText(
								MyGroupsActivity.this,
								getResources()
										.getString(R.string.REMOVED),
								Toast.LENGTH_SHORT).show();

						Bundle bundle = msg.getData();
						// The id comes from the reply data, and that row is then dropped from the
						// adapter locally without reloading the list.
						String itemId = bundle.getString("item_id");
						updateDataSet(itemId);
					} else {
						// 提示连接不可用
						Toast.makeText(
								MyGroupsActivity.this,
								getResources()
										.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// 处理出错
					Toast.makeText(MyGroupsActivity.this,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		respProfileHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();

					if (code == LesConst.YES) {
						readProfileResults(bundle);
					} else {
						// On failure the checks run in this order: a non-empty LOGGED_IN value
						// sends the user to login with a tip and closes this screen. Otherwise the
						// 404 text is shown, and the 500 text only if there was no 404 text.
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle b = new Bundle();
							b.putString("tip", "请先登录你的帐户");
							Intent mainIntent = new Intent(
									MyGroupsActivity.this, LoginActivity.class);
							mainIntent.putExtras(b);
							MyGroupsActivity.this.startActivity(mainIntent);
							MyGroupsActivity.this.finish();
							return;
						}

						// 操作失败，处理异常信息
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyGroupsActivity.this, error404,
									Toast.LENGTH_SHORT).show();
							return;
						}

						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyGroupsActivity.this, error500,
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// The group list is always requested, but the profile only when logged in, so logged-out
		// users keep the zero profile values.
		new PullThread().start();

		if (AppConst.userState.isLoggedIn()) {
			new PullProfileThread().start();
		}
	}

	/**
	 * An empty or missing list string, or an empty array, shows the profile box and sets no
	 * adapter. Otherwise a new adapter replaces any earlier one.
	 */
	private void parseResults(Bundle bundle) {
		String jsonStr = bundle.getString(AppConst.RESULT_LIST);
		// Stored before parsing the list, so the total is kept even when the list turns out empty.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));

		if (!Utils.isNullOrEmpty(jsonStr)) {
			try {
				JSONArray arr = new JSONArray(jsonStr);
				if (arr.length() == 0) {
					profileResultBoxView.setVisibility(View.VISIBLE);
					return;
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

	// 内部类继承Thread
	class PullThread extends Thread {
		@Override
		public void run() {
			// 启动子线程来执行下载任务
			loadResults(0);
		}
	}

	/**
	 * activityListener is passed in so that clicks on the item views, which carry their group JSON
	 * as a tag, reach the same dispatcher as the header buttons.
	 */
	private void initAdapter(JSONArray arr) {
		adapter = new PrivateCircleAdapter(context, R.layout.private_circle_edit,
				arr, activityListener);
	}

	/**
	 * Runs on a worker thread. s is the offset, l is the page size and item_type selects groups.
	 * If an exception is thrown, no message is sent and the screen gets no reply.
	 */
	private void loadResults(int start) {
		String result = null;

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", start + "");
			params.put("l", LesConst.TOP_30 + "");
			params.put("item_type", AppConst.GROUP + "");
			RequestWS obj = new RequestWS();
			result = obj.request(
					context,
					params,
					LesConst.WEB_SERVICE_ROOT
							+ "/profile/circle/mycirclelist");

			Message msg = new Message();
			MsgWrapper.wrap(result, msg);

			resultsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the same request as loadResults but fills the caller's message. If an exception is
	 * thrown, the message stays unfilled and the caller still sends it.
	 */
	private void loadMoreItems(Message msg, int start) {
		String result = null;

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", start + "");
			params.put("l", LesConst.TOP_30 + "");
			params.put("item_type", AppConst.GROUP + "");

			RequestWS obj = new RequestWS();
			result = obj.request(
					context,
					params,
					LesConst.WEB_SERVICE_ROOT
							+ "/profile/circle/mycirclelist");

			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the new page to the array returned by getItemArr and leaves the refresh to the
	 * caller. For example, a page of 12 items with a page size of 30 marks the list as complete.
	 */
	private void listMoreItems(String jsonStr) {
		try {
			JSONArray arr = new JSONArray(jsonStr);
			JSONArray origArr = adapter.getItemArr();

			// 全部item放到一个数组里面
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				origArr.put(jobj);
			}

			if (arr.length() < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the last visible position for onScrollStateChanged. For example, first row 20 with 11
	 * rows visible gives 30.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * The footer sits right after the data, so with 30 items it is at index 30. When scrolling
	 * stops with that index showing, 30 is also passed on as the next offset.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			if (!loading) {
				loadMore(lastIndex);
				loading = true;
			}
		}
	}

	/**
	 * start is the number of rows already listed. A request is made only while that is below the
	 * server total and the last page was full.
	 */
	public void loadMore(final int start) {
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					loadMoreItems(msg, start);

					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * One dispatcher handles the header buttons, the list rows and the rows of both popups,
	 * choosing by view id. Row and popup views carry the group's JSON in their tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View button) {
			if (R.id.backBtn == button.getId()) {
				back();
			} else if (R.id.itemLink == button.getId()) {
				JSONObject jsonObj = (JSONObject) button.getTag();
				try {
					String itemId = jsonObj.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", itemId);
					Intent openIntent = new Intent(context, GroupActivity.class);
					openIntent.putExtras(bundle);
					context.startActivity(openIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.itemOpt == button.getId()) {
				JSONObject jsonObj = (JSONObject) button.getTag();
				try {
					popupOptsDialogView(jsonObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.addLogo == button.getId()) {
				hideOptsDialogView();
				JSONObject jsonObj = (JSONObject) button.getTag();
				try {
					String itemId = jsonObj.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					Intent openIntent = new Intent(context,
							GroupLogoUploadDirsActivity.class);
					openIntent.putExtras(bundle);
					context.startActivity(openIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.editBaseInfo == button.getId()) {
				hideOptsDialogView();
				JSONObject jsonObj = (JSONObject) button.getTag();
				try {
					String circleId = jsonObj.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("item_id", circleId);
					Intent openIntent = new Intent(context,
							GroupSettingsActivity.class);
					openIntent.putExtras(bundle);
					context.startActivity(openIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.editItems == button.getId()) {
				hideOptsDialogView();
				JSONObject jsonObj = (JSONObject) button.getTag();
				try {
					// The whole group object is passed through a static field rather than through
					// intent extras.
					EditGroupProductsActivity.circleObjOpt = jsonObj;

					Intent openIntent = new Intent(context,
							EditGroupProductsActivity.class);
					context.startActivity(openIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.setAdminBtn == button.getId()) {
				hideOptsDialogView();
				JSONObject jsonObj = (JSONObject) button.getTag();
				try {
					String circleId = jsonObj.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);
					Intent openIntent = new Intent(context,
							SetGroupAdminActivity.class);
					openIntent.putExtras(bundle);
					context.startActivity(openIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.deleteItem == button.getId()) {
				hideOptsDialogView();
				JSONObject jsonObj = (JSONObject) button.getTag();
				try {
					String itemId = jsonObj.getString("id");
					popupComfirmDialog(itemId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.createBtn == button.getId()) {
				// Non-members and members whose membership has expired are limited, unless they
				// are sponsors. For example, with profileMember 0, isSponsor 0 and 40 followers
				// the not-allowed popup shows. With 80 followers and itemCount 3 it also shows.
				// With profileMember 1 and profileMemberExpired 0 the check is skipped.
				if ((profileMember != 1 || profileMemberExpired != 0)
						&& isSponsor != 1) {
					if (profileFollowerCount < 50) {
						popupNotAllowDialogView();
						return;
					} else if (3 <= itemCount) {
						popupNotAllowDialogView();
						return;
					}
				}

				// Users with cert 1 and no phone on record are sent to bind a mobile number
				// instead of creating a group.
				if (AppConst.userState.getUserCert() == 1
						&& Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
					// bind mobile phone
					Intent openIntent = new Intent(context,
							BindMobileActivity.class);
					MyGroupsActivity.this.startActivity(openIntent);
				} else {
					Intent intent = new Intent(MyGroupsActivity.this,
							GroupSettingsActivity.class);
					startActivity(intent);
				}
			} else if (R.id.openMembership == button.getId()) {
				hideNotAllowDialogView();

				Intent intent = new Intent(MyGroupsActivity.this,
						OpenMembershipActivity.class);
				startActivity(intent);
			} else if (R.id.refreshBtn == button.getId()) {
				reloadPage();
			}
		}
	};

	public void hideOptsDialogView() {
		if (optDialogView != null) {
			optDialogView.dismiss();
		}
	}

	/**
	 * One dialog is reused. The freshly inflated box is used only the first time; later calls
	 * dismiss the existing dialog and rebind its rows. Each row's tag is reset to obj so every
	 * action targets the group that was just tapped.
	 */
	public void popupOptsDialogView(JSONObject obj) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View boxView = inflater.inflate(R.layout.circle_opts_box, null);

		if (optDialogView == null) {
			optDialogView = new TransparentDialog(context, boxView);
		} else {
			optDialogView.dismiss();
		}

		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		// 添加LOGO
		RelativeLayout addLogoLayout = (RelativeLayout) optDialogView
				.findViewById(R.id.addLogo);
		addLogoLayout.setTag(obj);
		addLogoLayout.setOnClickListener(activityListener);

		// 编辑圈子基本信息
		RelativeLayout transferLayout = (RelativeLayout) optDialogView
				.findViewById(R.id.editBaseInfo);
		transferLayout.setTag(obj);
		transferLayout.setOnClickListener(activityListener);

		// 编辑商品
		RelativeLayout editItemsLayout = (RelativeLayout) optDialogView
				.findViewById(R.id.editItems);
		editItemsLayout.setTag(obj);
		editItemsLayout.setOnClickListener(activityListener);

		// 管理权限
		RelativeLayout setAdminBtn = (RelativeLayout) optDialogView
				.findViewById(R.id.setAdminBtn);
		setAdminBtn.setTag(obj);
		setAdminBtn.setOnClickListener(activityListener);
		// The admin row shows only when the current user is the group's admin_id or adder_id. If
		// reading either id fails, the row keeps its previous visibility.
		try {
			long adminId = Utils.toLongValue(obj.get("admin_id"));
			long adderId = Utils.toLongValue(obj.get("adder_id"));
			if (AppConst.userState.getUserId() == adminId
					|| AppConst.userState.getUserId() == adderId) {
				setAdminBtn.setVisibility(View.VISIBLE);
			} else {
				setAdminBtn.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		// 删除圈子
		RelativeLayout deleteItemLayout = (RelativeLayout) optDialogView
				.findViewById(R.id.deleteItem);
		deleteItemLayout.setTag(obj);
		deleteItemLayout.setOnClickListener(activityListener);

		// 关闭按钮
		ImageView ciclePopupBtn = (ImageView) optDialogView
				.findViewById(R.id.closePopup);
		ciclePopupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				optDialogView.dismiss();
			}
		});

		optDialogView.show();
	}

	/**
	 * The dialog is created once, but both click listeners are set again on each call, so
	 * confirming deletes the itemId captured this time.
	 */
	private void popupComfirmDialog(final String itemId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View boxView = inflater.inflate(R.layout.confirm_del, null);

		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, boxView);
		}
		TextView delCancel = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});

		TextView deConfirm = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		deConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				delItem(itemId);
			}
		});

		delComfirmDialogView.show();
	}

	/**
	 * Sends the delete request on a worker thread, and delItemHandler removes the row when the
	 * reply arrives.
	 */
	public void delItem(final String itemId) {
		try {
			new Thread() {
				@Override
				public void run() {
					String result = null;
					Message msg = new Message();

					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", itemId);

					RequestWS obj = new RequestWS();
					result = obj.request(
							context,
							params,
							LesConst.WEB_SERVICE_ROOT
									+ "/profile/circle/deletecircle");

					MsgWrapper.wrap(result, msg);
					delItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		delComfirmDialogView.cancel();
	}

	/**
	 * Builds a new array without the matching group. Ids are compared as strings, so a numeric
	 * JSON id 42 matches "42". Every row is kept if itemId matches none.
	 */
	public void updateDataSet(String itemId) {
		try {
			JSONArray origArr = null;
			JSONArray arr = new JSONArray();

			// 原本数据集
			origArr = adapter.getItemArr();
			if (origArr != null) {
				for (int i = 0; i < origArr.length(); i++) {
					JSONObject jobj = origArr.getJSONObject(i);
					if (!itemId.equals(jobj.get("id") + "")) {
						arr.put(jobj);
					}
				}
			}

			adapter.setItemArr(arr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 内部类继承Thread
	class PullProfileThread extends Thread {
		@Override
		public void run() {
			// 启动子线程来执行下载任务
			Message msg = new Message();
			pullProfileData(msg);

			respProfileHandler.sendMessage(msg);
		}
	}

	/**
	 * Requests the first TOP_10 entries of the profile; only user_info is read from the reply.
	 */
	private void pullProfileData(Message msg) {
		String result = null;

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", 0 + "");
			params.put("l", LesConst.TOP_10 + "");
			RequestWS obj = new RequestWS();
			result = obj.request(context, params, LesConst.WEB_SERVICE_ROOT
					+ "/profile/myprofile");

			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields are read in order, so an error part way leaves the earlier ones updated. For example,
	 * if isProfileMember is missing, only profileFollowerCount changes. is_sponsor is optional and
	 * keeps its previous value when absent.
	 */
	private void readProfileResults(Bundle bundle) {
		String jsonStr = bundle.getString("user_info");

		if (!Utils.isNullOrEmpty(jsonStr)) {
			try {
				JSONObject obj = new JSONObject(jsonStr);

				// 粉丝数
				profileFollowerCount = Utils.toIntValue(obj
						.getString("followers_count"));
				profileMember = Utils
						.toIntValue(obj.getString("isProfileMember"));
				profileMemberExpired = Utils.toIntValue(obj
						.getString("isProfileMembershipExpired"));
				if (obj.has("is_sponsor")) {
					isSponsor = Utils.toIntValue(obj.getString("is_sponsor"));
				}
			} catch (Exception e) {
			}
		}
	}

	public void hideNotAllowDialogView() {
		if (notAllowDialogView != null) {
			notAllowDialogView.dismiss();
		}
	}

	/**
	 * Reuses one dialog in the same way as popupOptsDialogView. Its membership row is routed to
	 * activityListener, which closes this popup and opens the membership screen.
	 */
	public void popupNotAllowDialogView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View boxView = inflater.inflate(R.layout.circle_allow_box, null);

		if (notAllowDialogView == null) {
			notAllowDialogView = new TransparentDialog(context, boxView);
		} else {
			notAllowDialogView.dismiss();
		}

		notAllowDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		// 升级会员
		RelativeLayout openMemberLayout = (RelativeLayout) notAllowDialogView
				.findViewById(R.id.openMembership);
		openMemberLayout.setOnClickListener(activityListener);

		// 增加粉丝
		RelativeLayout fanPlusLayout = (RelativeLayout) notAllowDialogView
				.findViewById(R.id.fanPlus);
		fanPlusLayout.setOnClickListener(activityListener);

		// 关闭按钮
		ImageView ciclePopupBtn = (ImageView) notAllowDialogView
				.findViewById(R.id.closePopup);
		ciclePopupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notAllowDialogView.dismiss();
			}
		});

		notAllowDialogView.show();
	}
}
