/*
 * Shows the current user's task items in a list filtered by status tab and split into pages, and
 * lets the user manage each item and pay for a promotion option. Each load runs on a short-lived
 * worker thread that fills a Message through MsgWrapper and posts it to one of the handlers
 * created in onCreate, and those handlers update the views. A full load (PullThread) also
 * refreshes the total count and the per-tab counts, while a page load (pageRequest) replaces only
 * the rows. One click listener serves the screen, the rows built by the adapter and the pop-up
 * dialogs, and it reads item JSON or ids from view tags. Payment goes either through Alipay
 * (server signing, PayTask, then polling) or through a WeChat web page followed by polling, and
 * both polls retry every 2 seconds up to maxPayRespCheckTimes.
 */
package com.xyz.together.profile.product;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonProfileTasksAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.CompleteProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.MyProductInteractionsActivity;
import com.xyz.together.profile.billboard.PickProductsActivity;
import com.xyz.together.profile.order.DrawLotteryActivity;
import com.xyz.together.profile.order.TaskOrdersFromActivity;
import com.xyz.together.profile.order.TaskOrdersToActivity;
import com.xyz.together.profile.product.material.ListListActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTasksActivity extends ActivityBase {
	/**
	 * Holds the activity as a Context so that anonymous listeners, handlers and worker threads can
	 * pass it to dialogs, intents and web-service calls without qualifying this.
	 */
	private final Context context = this;

	/**
	 * alipayHandler switches on these msg.what values. The pay runnable sends SDK_PAY_FLAG after
	 * PayTask returns, and SDK_CHECK_FLAG only shows msg.obj in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Caps how many delayed re-checks each payment poll may schedule. With the 2000 ms delay used
	 * by rescanAlipay and rescanWechatpay, 150 re-checks wait at least 300 seconds in total before
	 * polling stops.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * These counters are static, so every instance of this activity shares them. Each is reset to
	 * 0 when its payment flow starts a new poll.
	 */
	private static int wechatpayRespCheckedTimes = 0;
	private static int alipayRespCheckedTimes = 0;

	/**
	 * Runs the payment status requests submitted by scanWechatpay and scanAlipay, with at most ten
	 * running at once.
	 */
	private ExecutorService payTaskExecutorService = Executors
			.newFixedThreadPool(10);

	/**
	 * Holds the tag value of the selected tab, sent as the "status" request parameter. onCreate
	 * may replace it with the "filter_type" extra.
	 */
	private String filterType = "1"; // 任务状态过滤条件

	/**
	 * Cached on the first parseResultsPager call and used to size the pager buttons to the full or
	 * half screen width. Because the field is static, it keeps its value across instances.
	 */
	private static int windowWidth = 0;
	private ScrollView resultListWrapperView;
	private LinearLayout dataLoadingBoxView;
	private TextView appliesBtnView;
	private ImageView backBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	private Button postFirstBtnView;
	private LinearLayout postBtnView;
	private TextView doingTabView;
	private TextView suspendingTabView;
	private TextView endedTabView;
	private TextView refundTabView;

	public Dialog loadingDialog, loadingTabDialog;
	/**
	 * Per-status counts from the last full load, as an array of objects with "key" and "val". When
	 * a later response has no "itemStats", the previous array stays.
	 */
	JSONArray itemStats = null;

	/**
	 * Set from "pay_id" by prepayRespHandler. wechatpayClicked refuses to start while it is empty,
	 * and scanWechatpay sends it to the status check.
	 */
	private String initialPayId = null;
	/**
	 * Keeps wechatpayClicked from starting a second polling chain while one is running.
	 * wechatpayRespHandler clears it on every response, and rescanWechatpay sets it again before
	 * the next check.
	 */
	private boolean wechatpayScanning = false;

	/**
	 * Filled from the signing response in alipaySigned and sent by scanAlipay to look up the
	 * result.
	 */
	public String paymentId = ""; // 支付定单号
	public String subject = "好搭人增值服务";
	public String totalAmount = null;
	private JsonProfileTasksAdapter adapter;
	private CommonDialog delComfirmDialogView;
	private TransparentDialog topItemComfirmDialogView;
	private TransparentDialog hotItemComfirmDialogView;

	/**
	 * Offset of the first row on the current page, sent as a request parameter. It is reset to 0
	 * whenever the tab changes.
	 */
	private int start = 0;
	/**
	 * Total number of rows for the current filter. Only readResults sets it, on a full load, so
	 * page loads leave it unchanged.
	 */
	private int resultCount = 0;

	/**
	 * Every clickable view on the screen, in the rows and in the pop-up dialogs shares this
	 * listener, and it dispatches on the view id. Row and dialog buttons carry the item's
	 * JSONObject, or its id, as their tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.doingTab == v.getId()
					|| R.id.suspendingTab == v.getId()
					|| R.id.refundTab == v.getId()
					|| R.id.endedTab == v.getId()) {
				// Clears the highlight from all four tabs before bolding the clicked one, so only
				// one tab ever looks selected.
				List<TextView> tabs = new ArrayList<TextView>();
				tabs.add(doingTabView);
				tabs.add(suspendingTabView);
				tabs.add(refundTabView);
				tabs.add(endedTabView);

				for (TextView tab : tabs) {
					tab.setBackgroundResource(0);
					tab.setTypeface(null, Typeface.NORMAL);
					tab.setTextColor(getResources()
							.getColor(R.color.light_black));
				}

				v.setBackgroundResource(R.drawable.border_bottom_app_color);
				((TextView) v).setTypeface(null, Typeface.BOLD);
				((TextView) v).setTextColor(getResources().getColor(
						R.color.app_color));

				// The tab's tag is the status value. start goes back to 0 so the new filter opens
				// on its first page, and the full reload also refreshes the counts.
				filterType = (String) v.getTag();
				start = 0;
				reloadData();
			} else if (R.id.prevBtn == v.getId()) {
				// Moves back one page but never below 0. For example, with pageSize 10 and start
				// 10, start becomes 0 and the Prev button is hidden before the request goes out.
				start = Math.max(start - pageSize, 0);

				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}

				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// Moves forward one page but never past resultCount. For example, with pageSize
				// 10, resultCount 25 and start 10, start becomes 20, Next stays visible because 20
				// < 25, and Prev is shown. parseResultsPager then sets both buttons again from the
				// response.
				start = Math.min(start + pageSize, resultCount);

				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}

				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();
			} else if (R.id.postBtn == v.getId()
					|| R.id.postFirstBtn == v.getId()) {
				// Clears the shared edit state and marks it as a TASK before the editor opens, so
				// no data from an earlier edit carries over. A user who is not logged in gets the
				// login pop-up instead.
				if (AppConst.userState.isLoggedIn()) {
					// 发布服务
					AppConst.proEditState.clear();
					AppConst.proEditState.setProductType(AppConst.TASK);

					Intent intent = new Intent(context,
							ProductTaskSetActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.appliesBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// 任务包
					Intent intent = new Intent(context,
							TaskOrdersFromActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.interactionsBtn == v.getId()) {
				String itemId = v.getTag().toString();

				Bundle itemIdBundle = new Bundle();
				itemIdBundle.putString("item_id", itemId);
				Intent intent = new Intent(MyTasksActivity.this,
						MyProductInteractionsActivity.class);
				intent.putExtras(itemIdBundle);
				startActivity(intent);
			} else if (R.id.addMaterialsBox == v.getId()) {
				hideOptDialog();

				Bundle itemIdBundle = new Bundle();
				itemIdBundle.putString("item_id", itemId);
				Intent intent = new Intent(MyTasksActivity.this,
						PickProductsActivity.class);
				intent.putExtras(itemIdBundle);

				startActivity(intent);
			} else if (R.id.manMaterialsBox == v.getId()) {
				hideOptDialog();

				Bundle itemIdBundle = new Bundle();
				itemIdBundle.putString("item_id", itemId);
				Intent intent = new Intent(MyTasksActivity.this,
						ListListActivity.class);
				intent.putExtras(itemIdBundle);

				startActivity(intent);
			} else if (R.id.itemOpt == v.getId()) {
				// The row's JSON travels to the options dialog, which copies it onto its Modify,
				// Give-up and Delete buttons.
				JSONObject jsonObject = (JSONObject) v.getTag();
				showOptDialog(jsonObject);
			} else if (R.id.closePopup == v.getId()) {
				hideOptDialog();

			} else if (R.id.modBtn == v.getId()) {
				hideOptDialog();

				// The shared edit state is cleared before the editor opens on this item's "id" as
				// "pro_id". Any failure, such as a missing id, is swallowed and nothing opens.
				AppConst.proEditState.clear();

				try {
					JSONObject jsonObject = (JSONObject) v.getTag();

					Bundle proIdBundle = new Bundle();
					proIdBundle.putString("pro_id", jsonObject.get("id") + "");

					Intent intent = new Intent(context,
							CompleteProductActivity.class);
					intent.putExtras(proIdBundle);

					startActivity(intent);
				} catch (Exception e) {

				}

			} else if (R.id.giveUpBtn == v.getId()) {
				hideOptDialog();
				// 归档(放弃)
				try {
					JSONObject jsonObject = (JSONObject) v.getTag();
					String itemId = jsonObject.getString("id");

					// Giving up sends LesConst.ITEM_OFF as the new status through manageProduct. A
					// successful reply reloads the whole list.
					int offShelfStatus = LesConst.ITEM_OFF;

					manageProduct(itemId, offShelfStatus + "");
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (R.id.delBtn == v.getId()) {
				hideOptDialog();

				try {
					JSONObject jsonObject = (JSONObject) v.getTag();
					// "orderStats" holds a JSON array encoded as a string. A non-empty array
					// blocks deletion with a toast. A missing or unparsable value throws, the
					// exception is swallowed, and nothing happens.
					String orderStatsText = jsonObject
							.getString("orderStats");
					JSONArray orderStats = new JSONArray(orderStatsText);

					if (orderStats.length() > 0) {
						Toast.makeText(context,
								getString(R.string.part_can_not_del),
								Toast.LENGTH_SHORT).show();
					} else {
						String itemId = jsonObject.get("id") + "";
						popupComfirmDialog(itemId);
					}
				} catch (Exception e) {

				}
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				// popupComfirmDialog put the item id on this button as its tag just before the
				// dialog was shown.
				String itemId = v.getTag().toString();
				delPro(itemId);
			} else if (R.id.closePopupItemTopWrapper == v.getId()) {
				topItemComfirmDialogView.cancel();
			} else if (R.id.opt1 == v.getId() || R.id.opt2 == v.getId()
					|| R.id.opt3 == v.getId() || R.id.opt4 == v.getId()) {
				// The item id comes from the tag that popupTopItemComfirmDialog set on the close
				// wrapper. The clicked option's tag becomes optType, which the Alipay order info
				// and the WeChat URL both use.
				optId = topItemComfirmDialogView.findViewById(
						R.id.closePopupItemTopWrapper).getTag().toString();
				optType = v.getTag().toString();

				topItemComfirmDialogView.cancel();

				popupPayWindow(null);
			} else if (R.id.postBox == v.getId() || R.id.itemTitle == v.getId()) {
				JSONObject jsonObject = (JSONObject) v.getTag();
				goToProduct(jsonObject);
			} else if (R.id.manOrdersBtn == v.getId()) {
				// 管理定单
				try {
					JSONObject jsonObject = (JSONObject) v.getTag();
					String itemId = jsonObject.getString("id");

					Bundle itemIdBundle = new Bundle();
					itemIdBundle.putString("pro_id", itemId);

					Intent intent = new Intent(context,
							TaskOrdersToActivity.class);
					intent.putExtras(itemIdBundle);

					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.drawLotteryBtn == v.getId()) {
				// 抽奖
				try {
					JSONObject jsonObject = (JSONObject) v.getTag();
					String itemId = jsonObject.getString("id");

					Bundle itemIdBundle = new Bundle();
					itemIdBundle.putString("pro_id", itemId);

					Intent intent = new Intent(context,
							DrawLotteryActivity.class);
					intent.putExtras(itemIdBundle);

					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.itemBox == v.getId()) {
				// 预览
				try {
					JSONObject jsonObject = (JSONObject) v.getTag();
					String itemId = jsonObject.getString("id");
					// A value of 1 opens the item in TaskActivity, and any other value opens it in
					// Task20Activity.
					int hasOldStepData = Utils.toIntValue(jsonObject
							.get("hasOldStepData"));

					Bundle itemIdBundle = new Bundle();
					itemIdBundle.putString("pro_id", itemId);

					Intent intent;

					if (hasOldStepData == 1) {
						intent = new Intent(context, TaskActivity.class);
					} else {
						intent = new Intent(context, Task20Activity.class);
					}

					intent.putExtras(itemIdBundle);

					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.shelfBtn == v.getId()) {
				try {
					JSONObject jsonObject = (JSONObject) v.getTag();
					String itemId = jsonObject.getString("id");
					// The target shelf status comes from the row's own "update_status" field
					// rather than from a constant.
					String offShelfStatus = jsonObject
							.getString("update_status");

					manageProduct(itemId, offShelfStatus);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// 刷新
				Intent intent = new Intent(MyTasksActivity.this,
						MyTasksActivity.class);
				startActivity(intent);

			}
		}

	};

	/**
	 * 重新加载数据
	 */
	private void reloadData() {
		(new PullThread()).start();

		// The thread is started before the dialog exists, but respHandler runs on the main thread
		// only after this method returns, so the dialog it cancels has already been shown.
		loadingTabDialog = createLoadingDialog(context, getResources()
				.getString(R.string.DATA_LOADING));
		loadingTabDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_task_list);

		Intent intent = getIntent();

		// A missing extra leaves the filter at its default of "1".
		if (intent != null) {
			filterType = Utils.toStringValue(intent.getStringExtra("filter_type"),
					"1");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		appliesBtnView = (TextView) findViewById(R.id.appliesBtn);
		appliesBtnView.setOnClickListener(activityListener);

		postBtnView = (LinearLayout) findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);

		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);

		// 数据加载失败
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		doingTabView = (TextView) findViewById(R.id.doingTab);
		doingTabView.setOnClickListener(activityListener);
		// Highlights the tab whose tag equals the incoming filterType. The same check repeats for
		// each of the four tabs.
		if (Utils.toStringValue(doingTabView.getTag()).equals(filterType)) {
			doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
			doingTabView.setTextColor(getResources().getColor(R.color.app_color));
			doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}

		suspendingTabView = (TextView) findViewById(R.id.suspendingTab);
		suspendingTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(suspendingTabView.getTag()).equals(filterType)) {
			suspendingTabView.setTypeface(suspendingTabView.getTypeface(),
					Typeface.BOLD);
			suspendingTabView.setTextColor(getResources().getColor(
					R.color.app_color));
			suspendingTabView
					.setBackgroundResource(R.drawable.border_bottom_app_color);
		}

		refundTabView = (TextView) findViewById(R.id.refundTab);
		refundTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(refundTabView.getTag()).equals(filterType)) {
			refundTabView.setTypeface(refundTabView.getTypeface(), Typeface.BOLD);
			refundTabView.setTextColor(getResources().getColor(R.color.app_color));
			refundTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}

		endedTabView = (TextView) findViewById(R.id.endedTab);
		endedTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(endedTabView.getTag()).equals(filterType)) {
			endedTabView.setTypeface(endedTabView.getTypeface(), Typeface.BOLD);
			endedTabView.setTextColor(getResources().getColor(R.color.app_color));
			endedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		// Handles the prepay reply. Success stores "pay_id" in initialPayId for the WeChat flow. A
		// server message is shown as a toast, and any other failure shows a dialog that closes the
		// activity when confirmed.
		prepayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respStatus = msg.what;
					Bundle respNotice = msg.getData();

					if (respStatus == LesConst.YES) {
						initialPayId = respNotice.getString("pay_id");
					} else {
						String errMsg = respNotice.getString(LesConst.ERROR_500);

						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(MyTasksActivity.this, errMsg,
									Toast.LENGTH_SHORT).show();
						} else {
							new AlertDialog.Builder(context)
									.setTitle("警告")
									.setMessage("本次连接不可用，请重新加载")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						}
					}
				} catch (Exception e) {
					new AlertDialog.Builder(context)
							.setTitle("警告")
							.setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				}
			}
		};

		// Handles a full load. It hides the loading views first, then on success calls readResults
		// before parseResultsPager, because readResults sets resultCount and builds the adapter
		// that parseResultsPager checks.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);

					if (loadingTabDialog != null) {
						loadingTabDialog.cancel();
					}

					int respStatus = msg.what;
					Bundle respNotice = msg.getData();

					if (respStatus == LesConst.YES) {
						readResults(respNotice);
						parseResultsPager(respNotice);
					} else {
						// A not-logged-in reply opens LoginActivity with a tip and stops.
						// Otherwise a 404 message wins over a 500 message, and with neither the
						// generic failure box appears.
						String notLoggedIn = respNotice
								.getString(LesConst.LOGGED_IN);

						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle logBundle = new Bundle();
							logBundle.putString("tip",
									getString(R.string.not_login_tip));

							Intent intent = new Intent(MyTasksActivity.this,
									LoginActivity.class);
							intent.putExtras(logBundle);
							startActivity(intent);

							return;
						}

						String errMsg = respNotice.getString(LesConst.ERROR_404);

						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(MyTasksActivity.this, errMsg,
									Toast.LENGTH_SHORT).show();
						} else {
							String error500 = respNotice
									.getString(LesConst.ERROR_500);

							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(MyTasksActivity.this, error500,
										Toast.LENGTH_SHORT).show();
							} else {
								loadFailedTextView.setText(getResources()
										.getString(R.string.CONN_NOT_AVAILABLE));
								loadFailedBoxView.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Handles a page load in the same way as respHandler, but it uses readPagerResults, so
		// resultCount and the tab counts keep their values from the last full load.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int respStatus = msg.what;
					Bundle respNotice = msg.getData();

					if (respStatus == LesConst.YES) {
						readPagerResults(respNotice);
						parseResultsPager(respNotice);
					} else {
						String notLoggedIn = respNotice
								.getString(LesConst.LOGGED_IN);

						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle logBundle = new Bundle();
							logBundle.putString("tip",
									getString(R.string.not_login_tip));

							Intent intent = new Intent(MyTasksActivity.this,
									LoginActivity.class);
							intent.putExtras(logBundle);
							startActivity(intent);

							return;
						}

						String errMsg = respNotice.getString(LesConst.ERROR_404);

						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(MyTasksActivity.this, errMsg,
									Toast.LENGTH_SHORT).show();
						} else {
							String error500 = respNotice
									.getString(LesConst.ERROR_500);

							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(MyTasksActivity.this, error500,
										Toast.LENGTH_SHORT).show();
							} else {
								loadFailedTextView.setText(getResources()
										.getString(R.string.CONN_NOT_AVAILABLE));
								loadFailedBoxView.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		(new PullThread()).start();

		// Cancels the dialog that manageProduct showed. On success it runs a full reload so the
		// list, the total and the tab counts reflect the new shelf status.
		manageProductHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();

				try {
					int respStatus = msg.what;
					Bundle respNotice = msg.getData();

					if (respStatus == LesConst.YES) {
						reloadData();
					} else {
						String notLoggedIn = respNotice
								.getString(LesConst.LOGGED_IN);

						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							popupLoginWindow(null);
							return;
						}

						String error500 = respNotice
								.getString(LesConst.ERROR_500);

						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									context,
									getResources().getString(
											R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// After PayTask returns, resets the shared Alipay counter and starts polling the server
		// for the payment result. Any exception in here is swallowed.
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadingDialog.cancel();

					switch (msg.what) {
					case SDK_PAY_FLAG:
						alipayRespCheckedTimes = 0;
						scanAlipay();
						break;
					case SDK_CHECK_FLAG:
						Toast.makeText(MyTasksActivity.this,
								"检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}
			}
		};

		// A successful signing reply passes the signed order info to alipaySigned, and a failed
		// one shows a signing-failure toast.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respStatus = msg.what;
					Bundle respNotice = msg.getData();

					if (respStatus == LesConst.YES) {
						alipaySigned(respNotice);
					} else {
						Toast.makeText(MyTasksActivity.this, "签名失败！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

				}
			}
		};

		// An empty "payment", a non-YES status or an exception each schedule another check while
		// fewer than maxPayRespCheckTimes checks have been made. Past the cap, polling stops
		// without a message.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respStatus = msg.what;
					Bundle respNotice = msg.getData();

					if (respStatus == LesConst.YES) {
						String payment = respNotice.getString("payment");

						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							// The payment record is split on LesConst.VALUE_SP, and fields 1 and 3
							// are compared as strings. When they are equal, save() runs. Otherwise
							// a warning dialog closes the activity, so "10.0" against "10.00"
							// would count as a mismatch.
							String[] paymentAry = payment
									.split(LesConst.VALUE_SP);
							String sysAmountStr = paymentAry[1];
							String noticeAmountStr = paymentAry[2];
							String realAmountStr = paymentAry[3];

							if (sysAmountStr.equals(realAmountStr)) {
								save();
							} else {
								new AlertDialog.Builder(context)
										.setTitle("警告")
										.setMessage(
												"本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();
													}
												}).show();
							}
						}
					} else {
						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch (Exception e) {
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};

		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The flag is cleared on every response so that a later wechatpayClicked can start
				// polling again if this chain stops here.
				wechatpayScanning = false;
				try {
					int respStatus = msg.what;
					Bundle respNotice = msg.getData();

					if (respStatus == LesConst.YES) {
						String payment = respNotice.getString("payment");

						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							// Uses the same field positions and string comparison as the Alipay
							// check, and shows a success toast before save().
							String[] paymentAry = payment
									.split(LesConst.VALUE_SP);
							String sysAmountStr = paymentAry[1];
							String realAmountStr = paymentAry[3];

							if (sysAmountStr.equals(realAmountStr)) {
								Toast.makeText(
										MyTasksActivity.this,
										getResources().getString(
												R.string.paying_succeed),
										Toast.LENGTH_SHORT).show();

								save();
							} else {
								new AlertDialog.Builder(context)
										.setTitle("警告")
										.setMessage(
												"本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();
													}
												}).show();
							}
						}
					} else {
						if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch (Exception e) {
					if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
	}

	/**
	 * These handlers are assigned in onCreate. Each worker thread posts its filled Message to
	 * exactly one of them, so a worker must not start before its handler is set.
	 */
	private Handler prepayRespHandler;
	private Handler respHandler;
	private Handler pagerHandler;
	private Handler manageProductHandler;
	private Handler topProHandler;
	private Handler hotProHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;

	/**
	 * Builds the list request. "status" is left out when filterType is empty, and the page offset
	 * and size come from start and pageSize. If the request throws, the stack trace is printed and
	 * msg goes to the handler unfilled.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> data = new HashMap<String, String>();

			if (!Utils.isNullOrEmpty(filterType)) {
				data.put("status", filterType);
			}

			data.put("item_type", AppConst.TASK);
			data.put("s", start + "");
			data.put("l", pageSize + "");

			RequestWS rws = new RequestWS();
			String respNotice = rws.request(context, data,
					LesConst.WEB_SERVICE_ROOT + "/profile/app/myitems");

			MsgWrapper.wrap(respNotice, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置数据
	 * 
	 * @param respNotice
	 */
	private void readResults(Bundle respNotice) {
		// Resets every tab label to its raw text plus "(0)", then replaces the count for each tab
		// whose tag matches an itemStats "key", ignoring case. For example, itemStats
		// [{"key":"1","val":"3"}] shows "(3)" on the tab tagged "1" and "(0)" on the others.
		resultCount = Utils.toIntValue(respNotice
				.getString(AppConst.RESULT_COUNT));

		resultListBoxView.removeAllViews();

		String itemStatsText = respNotice.getString("itemStats");

		if (!Utils.isNullOrEmpty(itemStatsText)) {
			try {
				itemStats = new JSONArray(itemStatsText);
			} catch (Exception e) {
			}
		}

		List<TextView> tabs = new ArrayList<TextView>();
		tabs.add(doingTabView);
		tabs.add(suspendingTabView);
		tabs.add(refundTabView);
		tabs.add(endedTabView);

		for (TextView t : tabs) {
			t.setText(Utils.getTabRawText(t) + "(0)");
		}

		String resultListText = respNotice.getString(AppConst.RESULT_LIST);

		if (Utils.isNullOrEmpty(resultListText)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(resultListText);
		}

		// 设置各种状态的任务数
		if (itemStats != null && itemStats.length() > 0) {
			for (TextView t : tabs) {
				String tabNum = (String) t.getTag();

				for (int u = 0; u < itemStats.length(); u++) {
					try {
						JSONObject itemStat = itemStats.getJSONObject(u);
						String status = itemStat.getString("key");

						if (status.equalsIgnoreCase(tabNum)) {
							String num = itemStat.getString("val");
							t.setText(Utils.getTabRawText(t) + "(" + num + ")");
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 重置数据
	 * 
	 * @param respNotice
	 */
	private void readPagerResults(Bundle respNotice) {
		// Unlike readResults, this leaves resultCount and the tab counts alone. An empty page
		// shows a toast and leaves the list cleared.
		resultListBoxView.removeAllViews();

		String resultListText = respNotice.getString(AppConst.RESULT_LIST);

		if (Utils.isNullOrEmpty(resultListText)) {
			Toast.makeText(this, getResources().getString(R.string.data_empty),
					Toast.LENGTH_SHORT).show();
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
			listResults(resultListText);
		}
	}

	/**
	 * 设置分页按钮
	 * 
	 * @param respNotice
	 */
	private void parseResultsPager(Bundle respNotice) {
		// Handles three cases. When the adapter has rows and pageSize < resultCount < 2*pageSize,
		// one full-width button toggles between the two pages. For example, with pageSize 10,
		// resultCount 15 and start 0, it shows "下5条". When resultCount >= 2*pageSize, Prev and
		// Next are shown as needed. Otherwise the pager is hidden.
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}

		if (adapter != null && adapter.getCount() > 0
				&& pageSize < resultCount && resultCount < pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean prevHided = true;
			boolean nextHided = true;

			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
				prevHided = false;
			}

			// Next stays visible only while more items follow the current page.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
				nextHided = false;
			}

			// When both buttons are visible, each takes half the width. For example, with pageSize
			// 10, resultCount 25 and start 10, both are shown and each is windowWidth/2 wide.
			if (!prevHided && !nextHided) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (!prevHided && nextHided) {
				prevBtnView.setWidth(windowWidth);
			} else if (prevHided && !nextHided) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载数据
	 * 
	 * @param resultListText
	 */
	private void listResults(String resultListText) {
		// Builds a new adapter on every call and hands it activityListener, so row clicks come
		// back to this activity. Views are inserted in list order. A JSON parse error is swallowed
		// and leaves the list empty.
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		try {
			JSONArray resultList = new JSONArray(resultListText);

			if (resultList.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			} else {
				noResultsFoundBoxView.setVisibility(View.GONE);
			}

			adapter = new JsonProfileTasksAdapter(context,
					R.layout.task_item_man, resultList, activityListener);
			adapter.addViews();
			List<View> views = adapter.getItems();

			if (views != null && views.size() > 0) {
				for (int z = 0; z < views.size(); z++) {
					View dealView = views.get(z);
					resultListBoxView.addView(dealView, z);
				}
			}

			// The scroll reset is posted so that it runs after the new rows are laid out.
			// Scrolling right away could act on the old content height.
			resultListWrapperView.post(new Runnable() {
				public void run() {
					resultListWrapperView.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * 分页请求
	 */
	public void pageRequest() {
		// Requests a page only when start <= resultCount, and clears the rows and shows the
		// loading box before the worker starts.
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);

			resultListBoxView.removeAllViews();

			(new Thread() {
				@Override
				public void run() {
					// The worker prepares a Looper before fetching so that code needing one on
					// this thread can run; after sending, the Looper is quit so the thread ends.
					Looper.prepare();

					Message msg = new Message();
					pullData(msg);

					pagerHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
		}
	}

	/**
	 * Runs a full load off the main thread and posts the result to respHandler, which also
	 * refreshes the totals.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();

			Message msg = new Message();
			pullData(msg);

			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Fetches the prepay data off the main thread and posts it to prepayRespHandler, which stores
	 * the pay id needed by wechatpayClicked.
	 */
	class PullPrepayThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullPrepayData(msg);

			prepayRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends an empty parameter map to the prepay endpoint. A failure only prints the stack trace
	 * and leaves msg unfilled.
	 */
	private void pullPrepayData(Message msg) {
		try {
			Map<String, String> data = new HashMap<String, String>();

			RequestWS rws = new RequestWS();
			String respNotice = rws.request(context, data,
					LesConst.WEB_SERVICE_ROOT + "/app/prepay");

			MsgWrapper.wrap(respNotice, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 管理上下架
	 * 
	 * @param itemId
	 * @param onShelfStatus
	 */
	public void manageProduct(final String itemId, final String onShelfStatus) {
		// The loading dialog is shown here on the main thread, and manageProductHandler cancels it
		// when the reply arrives. Unlike pullData, the worker has no catch, so an exception from
		// the request ends the thread before any message is sent.
		loadingDialog = createLoadingDialog(context, getResources().getString(
				R.string.DATA_SAVING));
		loadingDialog.show();

		(new Thread() {
			@Override
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("item_id", itemId);
				data.put("item_status", onShelfStatus);

				RequestWS rws = new RequestWS();
				String respNotice = rws.request(context, data,
						LesConst.WEB_SERVICE_ROOT
								+ "/profile/app/onoffshelfitem");

				Message manageProductMsg = new Message();
				MsgWrapper.wrap(respNotice, manageProductMsg);

				manageProductHandler.sendMessage(manageProductMsg);
			}
		}).start();
	}

	TransparentDialog optDialogView = null;

	/**
	 * Does nothing when the options dialog has never been created.
	 */
	private void hideOptDialog() {
		if (optDialogView != null) {
			optDialogView.cancel();
		}
	}

	/**
	 * The dialog is inflated once and reused. Each call re-tags its buttons with the current row's
	 * JSON, so button clicks act on the row whose options were opened last.
	 */
	private void showOptDialog(JSONObject jsonObject) {
		if (optDialogView == null) {
			View optView = LayoutInflater.from(context).inflate(
					R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, optView);
		}

		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		ImageView closeBtn = (ImageView) optDialogView
				.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(activityListener);

		RelativeLayout modBtn = (RelativeLayout) optDialogView
				.findViewById(R.id.modBtn);
		modBtn.setTag(jsonObject);
		modBtn.setOnClickListener(activityListener);

		RelativeLayout giveUpBtn = (RelativeLayout) optDialogView
				.findViewById(R.id.giveUpBtn);
		giveUpBtn.setTag(jsonObject);
		giveUpBtn.setOnClickListener(activityListener);

		// If reading "on_shelf" throws, onShelf stays -1, which hides Give-up unless one of the
		// two status constants equals -1.
		int onShelf = -1;

		try {
			onShelf = Utils.toIntValue(jsonObject.get("on_shelf"));
		} catch (Exception e) {

		}

		if (onShelf == LesConst.ITEM_ON || onShelf == LesConst.ITEM_SUSPENDED) {
			giveUpBtn.setVisibility(View.VISIBLE);
		} else {
			giveUpBtn.setVisibility(View.GONE);
		}

		RelativeLayout delBtn = (RelativeLayout) optDialogView
				.findViewById(R.id.delBtn);
		delBtn.setTag(jsonObject);
		delBtn.setOnClickListener(activityListener);

		optDialogView.show();
	}

	/**
	 * 弹出删除确认对话框
	 */
	private void popupComfirmDialog(String itemId) {
		// The layout is inflated on every call but used only when the dialog is first created.
		// Later calls reuse the existing dialog and only re-tag the confirm button with the new
		// id.
		View delConfimDialogView = LayoutInflater.from(context).inflate(
				R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, delConfimDialogView);
		}

		TextView delCancel = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(activityListener);

		TextView delConfirm = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		delConfirm.setTag(itemId);
		delConfirm.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}

	/**
	 * 弹出置顶选项对话框
	 */
	@Override
	public void popupTopItemComfirmDialog(String itemId) {
		// Reuses the dialog after the first call, dismissing it before it is set up again. The
		// item id is stored as the close wrapper's tag, which the option click reads back as
		// optId.
		View topItemDialogView = LayoutInflater.from(context).inflate(
				R.layout.popup_top_item_box, null);
		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new TransparentDialog(context,
					topItemDialogView);
		} else {
			topItemComfirmDialogView.dismiss();
		}

		topItemComfirmDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		LinearLayout closeTopItemDialogView = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.closePopupItemTopWrapper);
		closeTopItemDialogView.setTag(itemId);
		closeTopItemDialogView.setOnClickListener(activityListener);

		LinearLayout opt1View = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt1);
		opt1View.setOnClickListener(activityListener);

		LinearLayout opt2View = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt2);
		opt2View.setOnClickListener(activityListener);

		LinearLayout opt3View = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt3);
		opt3View.setOnClickListener(activityListener);

		LinearLayout opt4View = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt4);
		opt4View.setOnClickListener(activityListener);

		topItemComfirmDialogView.show();
	}

	@Override
	public void popupHotItemComfirmDialog(String itemId) {
		// Uses the same reuse and tagging pattern as the top-item dialog, with the hot-item layout
		// and its own view ids.
		View hotItemDialogView = LayoutInflater.from(context).inflate(
				R.layout.popup_hot_item_box, null);
		if (hotItemComfirmDialogView == null) {
			hotItemComfirmDialogView = new TransparentDialog(context,
					hotItemDialogView);
		} else {
			hotItemComfirmDialogView.dismiss();
		}

		hotItemComfirmDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		LinearLayout closeHotItemDialogView = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.closePopupItemHotWrapper);
		closeHotItemDialogView.setTag(itemId);
		closeHotItemDialogView.setOnClickListener(activityListener);

		LinearLayout opt1View = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt1);
		opt1View.setOnClickListener(activityListener);

		LinearLayout opt2View = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt2);
		opt2View.setOnClickListener(activityListener);

		LinearLayout opt3View = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt3);
		opt3View.setOnClickListener(activityListener);

		LinearLayout opt4View = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt4);
		opt4View.setOnClickListener(activityListener);

		hotItemComfirmDialogView.show();
	}

	@Override
	public void alipayClicked() {
		alipay();
	}

	@Override
	public void wechatpayClicked() {
		// initialPayId must be set first. The URL carries pay_type "addcontact" when optType is
		// null, and otherwise "addvalue" with optType as the pc value. For example, optType "2"
		// appends "&pay_type=addvalue&pc=2".
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}

		String tplUrlPre = getResources().getString(R.string.wechat_pay_web_link);
		String tplUrl = tplUrlPre + "?payer_id=" + AppConst.userState.getUserId()
				+ "&pay_id=" + initialPayId;
		String url = null;

		if (optType == null) {
			url = tplUrl + "&pay_type=addcontact";
		} else {
			url = tplUrl + "&pay_type=addvalue" + "&pc=" + optType;
		}

		Bundle wpBundle = new Bundle();
		wpBundle.putString("url", url);
		wpBundle.putString("title", getResources().getString(R.string.wechatpay_text));

		Intent wpIntent = new Intent(this, WebPageActivity.class);
		wpIntent.putExtras(wpBundle);
		startActivity(wpIntent);

		// The shared counter is reset on every click, but a new chain starts only when no poll is
		// active, which keeps two chains from running at once.
		wechatpayRespCheckedTimes = 0;
		if (!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}

	/**
	 * The request runs on the pool and its result goes to wechatpayRespHandler. If it throws, the
	 * exception stays in the Future that submit returns, no message is sent, and no further check
	 * is scheduled.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutWechatpaySynNoticeWS wechatpayNoticeWS = new CheckoutWechatpaySynNoticeWS();
					String respNotice = wechatpayNoticeWS.request(context, initialPayId);

					Message msg = new Message();
					MsgWrapper.wrap(respNotice, msg);

					wechatpayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * new Handler() binds to the calling thread's Looper. This is called from
	 * wechatpayRespHandler, so the next check is queued 2000 ms later on that handler's thread,
	 * and every call adds one to the cap count.
	 */
	private void rescanWechatpay() {
		wechatpayScanning = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanWechatpay();
			}
		}, 2000);

		wechatpayRespCheckedTimes++;
	}

	/**
	 * Polls with the paymentId set by alipaySigned. A thrown exception is held in the discarded
	 * Future, just as in scanWechatpay.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutAlipaySynNoticeWS alipayNoticeWS = new CheckoutAlipaySynNoticeWS();
					String respNotice = alipayNoticeWS.request(context, paymentId);

					Message msg = new Message();
					MsgWrapper.wrap(respNotice, msg);

					alipayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Schedules the next Alipay check 2000 ms later on the calling thread's Looper and counts it
	 * toward maxPayRespCheckTimes.
	 */
	private void rescanAlipay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanAlipay();
			}
		}, 2000);

		alipayRespCheckedTimes++;
	}

	private void alipay() {
		// TextUtils.isEmpty is true for both null and "", so Alipay needs an option to have been
		// picked in the top-item dialog.
		if (TextUtils.isEmpty(optType)) {
			Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG).show();
			return;
		}

		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		alipaySign(orderInfoMap);
	}

	/**
	 * 获取支付宝签名所需的订单数据
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// The server signs this map. It carries only the subject text and optType under "pc".
		Map<String, String> orderInfoMap = new HashMap<String, String>();

		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", optType);

		return orderInfoMap;
	}

	/**
	 * Signing runs on a worker thread because it is a network call, and the reply goes to
	 * alipaySignHandler on its Looper.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		(new Thread() {
			@Override
			public void run() {
				CheckoutAlipaySignWS alipaySignWS = new CheckoutAlipaySignWS();
				String respNotice = alipaySignWS.request(context, orderInfoMap);

				Message msg = new Message();
				MsgWrapper.wrap(respNotice, msg);

				alipaySignHandler.sendMessage(msg);
			}
		}).start();
	}

	private void alipaySigned(Bundle respNotice) {
		// The order info and the payment id from the signing reply must both be present. paymentId
		// is stored before the check, so a failed reply still replaces the previous value.
		final String orderInfo = respNotice.getString("order_info");
		paymentId = respNotice.getString("payment_id");

		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(MyTasksActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Wraps the value in the quoted key=value form; "RSA" gives sign_type="RSA".
	 */
	private String getSignType(String sign_type) {
		return "sign_type=\"" + sign_type + "\"";
	}

	private void save() {

	}
}
