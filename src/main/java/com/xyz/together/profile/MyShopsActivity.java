/*
 * Shows the signed-in user's own businesses one page at a time and lets them buy a paid promotion
 * for one of them, paying through the Alipay SDK or a WeChat Pay web page. onCreate binds the
 * views and builds Handlers. Worker threads call web services, wrap each response into a Message
 * with MsgWrapper and send it to one of those Handlers, which then update the screen. The click
 * listener, pullData and parseResultsPager all share the paging state start and resultCount.
 * Payment runs in order: prepay, then the option dialog, then the pay window, then the Alipay or
 * WeChat flow, then polling the server every 2 seconds until a payment record arrives or the retry
 * cap is hit.
 */
package com.xyz.together.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.xyz.adapter.JsonBizListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.shop.ShopAccountActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class MyShopsActivity extends ActivityBase {
	private TextView postBtnView;
	private Button prevBtnView;
	private Button nextBtnView;
	private LinearLayout homeTabsWrapView;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout noResultsFoundBoxView;
	private Button postFirstBtnView;
	private ScrollView resultListWrapperView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultsPagerBoxView;

	private Handler respHandler;
	private Handler pagerHandler;

	private JsonBizListAdapter adapter;

	private Handler hotProHandler;
	private Handler topProHandler;

	private TransparentDialog hotItemComfirmDialogView;
	private TransparentDialog topItemComfirmDialogView;

	/**
	 * The Activity itself, kept in a field so anonymous listeners and worker runnables can pass it
	 * to web-service calls and dialog builders.
	 */
	private final Context context = this;

	private Handler prepayRespHandler;
	private Handler wechatpayRespHandler;
	/**
	 * Cap on delayed re-polls per payment; with the 2000 ms delay in the rescan methods, 150
	 * retries means about 300 seconds of polling plus request time.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * These counters are static, so they are shared by every instance of this screen. Each one is
	 * reset to 0 when a new payment of its channel starts polling.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;

	/**
	 * Screen width, read once on the first pager layout and then reused by every instance, because
	 * the field is static.
	 */
	private static int windowWidth;

	private ImageView backBtnView;
	public Dialog loadingDialog;
	/**
	 * Pool that runs the payment-status requests, so each poll leaves the thread that handles its
	 * response.
	 */
	private ExecutorService payTaskExecutorService = Executors
			.newFixedThreadPool(10);

	private String bizType = "";

	/**
	 * Offset of the first shown item, sent as "s"; it moves by pageSize and is clamped to [0,
	 * resultCount] by the prev/next clicks.
	 */
	private int start = 0;
	/**
	 * Total number of matching businesses as reported by the server; readResults sets it on every
	 * page load.
	 */
	private int resultCount = 0;

	/**
	 * Pay id returned by the prepay call; wechatpayClicked refuses to start until it is set.
	 */
	private String initialPayId = null;
	/**
	 * True while a WeChat poll is in flight or scheduled, so a second click does not start a
	 * second polling chain.
	 */
	private boolean wechatpayScanning = false;
	/**
	 * Id returned by the Alipay signing call, and the key scanAlipay polls with.
	 */
	public String paymentId = "";
	/**
	 * Sent as the "subject" entry of the Alipay order map.
	 */
	public String subject = "好搭人增值服务";
	public String totalAmount = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_shop_list);

		Intent intent = getIntent();
		// When there is no intent, bizType keeps its empty default and pullData sends no biz_type
		// filter.
		if (intent != null) {
			bizType = intent.getStringExtra("biz_type");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		postBtnView = (TextView) findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

		// On success it only stores pay_id for the WeChat flow. A server error message is shown as
		// a toast. Any other failure, including an exception here, shows a dialog whose OK closes
		// the screen.
		prepayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();

					if (respCode == LesConst.YES) {
						initialPayId = bundle.getString("pay_id");
					} else {
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyShopsActivity.this, error500,
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							new AlertDialog.Builder(MyShopsActivity.this.context)
									.setTitle("警告")
									.setMessage("本次连接不可用，请重新加载")
									.setPositiveButton(
											"确定",
											new AlertDialog.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}

											}).show();
						}
					}

				} catch (Exception ex) {
					new AlertDialog.Builder(MyShopsActivity.this.context)
							.setTitle("警告").setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定",
									new AlertDialog.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}

									}).show();
				}
			}
		};

		// Handles the first page load from PullThread. It hides the loading box and reveals the
		// scroll container before reading the results. On failure it checks in order: a login flag
		// sends the user to LoginActivity with a tip, then a 404 message, then a 500 message, and
		// otherwise it shows the generic connection-failed box.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);

					int respCode = msg.what;
					Bundle bundle = msg.getData();

					if (respCode == LesConst.YES) {
						// readResults must run first because it sets resultCount, which
						// parseResultsPager uses to lay out the buttons.
						readResults(bundle);
						parseResultsPager(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle tipBundle = new Bundle();
							tipBundle.putString("tip",
									getString(R.string.not_login_tip));
							Intent intent = new Intent(MyShopsActivity.this,
									LoginActivity.class);
							intent.putExtras(tipBundle);
							startActivity(intent);
							return;
						}
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyShopsActivity.this, error404,
									Toast.LENGTH_SHORT).show();
							return;
						}

						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyShopsActivity.this, error500,
									Toast.LENGTH_SHORT).show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception ex) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}

		};

		// Same handling as respHandler, but for page changes from pageRequest. The scroll
		// container is already visible by then, so only the loading box is hidden.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int respCode = msg.what;
					Bundle bundle = msg.getData();

					if (respCode == LesConst.YES) {
						readResults(bundle);
						parseResultsPager(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle tipBundle = new Bundle();
							tipBundle.putString("tip",
									getString(R.string.not_login_tip));
							Intent intent = new Intent(MyShopsActivity.this,
									LoginActivity.class);
							intent.putExtras(tipBundle);
							startActivity(intent);
							return;
						}
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyShopsActivity.this, error404,
									Toast.LENGTH_SHORT).show();
							return;
						}

						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyShopsActivity.this, error500,
									Toast.LENGTH_SHORT).show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception ex) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		(new PullThread()).start();

		// Receives the result of the Alipay SDK call. It closes any loading dialog, then for
		// SDK_PAY_FLAG asks the server for the payment record instead of reading the SDK's result
		// string. For SDK_CHECK_FLAG it only shows msg.obj in a toast.
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}
					switch (msg.what) {
					case SDK_PAY_FLAG: {
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(MyShopsActivity.this,
								"检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
								.show();
						break;
					}
					default:
						break;
					}
				} catch (Exception ex) {
				}
			}
		};

		// A successful signing response moves on to alipaySigned. Any other response code shows a
		// signing-failed toast, and the flow stops there.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();

					if (respCode == LesConst.YES) {
						alipaySigned(bundle);
					} else {
						Toast.makeText(MyShopsActivity.this, "签名失败！",
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception ex) {
				}
			}
		};

		// Polls the server's record of an Alipay payment. An empty record, a failure code or an
		// exception all schedule another poll until alipayRespCheckedTimes reaches 150, after
		// which polling stops without a message. A present record is checked before save is
		// called.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();

					if (respCode == LesConst.YES) {
						String payment = bundle.getString("payment");

						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							// The record is a VALUE_SP-separated string; fields 1 and 3 must be
							// equal. If they differ, a warning dialog closes the screen and save
							// is skipped. The local totalAmount shadows the field of the same
							// name, which is left untouched.
							String[] arr = payment.split(LesConst.VALUE_SP);
							String realTotalAmount = arr[1];
							String totalAmount = arr[3];

							if (!realTotalAmount.equals(totalAmount)) {
								new AlertDialog.Builder(context).setTitle("警告")
										.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new AlertDialog.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}

										}).show();
								return;
							}

							save();
						}

					} else {
						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}

				} catch (Exception ex) {
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};

		// Same polling logic as alipayRespHandler, plus a success toast. Clearing
		// wechatpayScanning first means every path that stops polling leaves it false; only
		// rescanWechatpay sets it true again.
		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				wechatpayScanning = false;
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();

					if (respCode == LesConst.YES) {
						String payment = bundle.getString("payment");

						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							String[] arr = payment.split(LesConst.VALUE_SP);
							String realTotalAmount = arr[1];
							String totalAmount = arr[3];

							if (!realTotalAmount.equals(totalAmount)) {
								new AlertDialog.Builder(context).setTitle("警告")
										.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new AlertDialog.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}

										}).show();
								return;
							}

							Toast.makeText(
									MyShopsActivity.this,
									getResources().getString(
											R.string.paying_succeed),
									Toast.LENGTH_SHORT).show();
							save();
						}

					} else {
						if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}

				} catch (Exception ex) {
					if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};

	}

	/**
	 * This thread prepares a Looper only so that code in pullData can make Handlers. The Looper is
	 * quit once the result is sent, so the thread then ends.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();

			Message msg = new Message();
			pullData(msg);

			// The result goes to respHandler instead of touching views here, since this is a
			// worker thread.
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
		}
	}

	/**
	 * Requests one page from /profile/biz/mybizs with "s" = start and "l" = pageSize, plus
	 * biz_type when set. If the request throws, msg is left as created, and the handler treats it
	 * by comparing its what code with LesConst.YES.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(bizType)) {
				paramsMap.put("biz_type", bizType);
			}
			paramsMap.put("s", start + "");
			paramsMap.put("l", pageSize + "");

			MsgWrapper.wrap((new RequestWS()).request(context, paramsMap,
					LesConst.WEB_SERVICE_ROOT + "/profile/biz/mybizs"), msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the list before adding the new page so pages do not stack up. An empty RESULT_LIST
	 * shows the no-results box instead of calling listResults.
	 */
	private void readResults(Bundle bundle) {
		resultCount = Utils.toIntValue(bundle
				.getString(AppConst.RESULT_COUNT));
		resultListBoxView.removeAllViews();

		String jsonBizList = bundle.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(jsonBizList)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(jsonBizList);
		}
	}

	/**
	 * Shows prev/next buttons from resultCount, start and pageSize. For example, with pageSize 10
	 * and resultCount 15: at start 0 only next shows, labelled "下5条" and full width; at start 10
	 * only prev shows. With resultCount 35 at start 10, both show at half width each; at start 30,
	 * 30 + 10 >= 35 hides next. A resultCount of at most pageSize hides the pager.
	 */
	private void parseResultsPager(Bundle bundle) {
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}

		if (pageSize < resultCount && resultCount < pageSize * 2) {
			// More than one page but less than two full pages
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
			// Two or more full pages
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean showPrev = false, showNext = false;

			if (start == 0) {
				// First page
				prevBtnView.setVisibility(View.GONE);
			} else {
				showPrev = true;

				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			if (start + pageSize >= resultCount) {
				// On the last page
				nextBtnView.setVisibility(View.GONE);
			} else {
				showNext = true;

				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			if (showPrev && showNext) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (showPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (showNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * Single listener shared by the toolbar, the pager buttons, the list items (passed to the
	 * adapter) and both option dialogs; it dispatches on the view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View widget) {
			if (R.id.backBtn == widget.getId()) {
				back();
			} else if (R.id.prevBtn == widget.getId()) {
				// Steps back one page, never below 0. For example, start 5 with pageSize 10 gives
				// 0, which also hides prev.
				start = Math.max(start - pageSize, 0);

				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();
			} else if (R.id.nextBtn == widget.getId()) {
				// Steps forward one page, never past resultCount. For example, start 20 with
				// pageSize 10 and 35 results gives 30.
				start = Math.min(start + pageSize, resultCount);

				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();
			} else if (R.id.postBtn == widget.getId()
					|| R.id.postFirstBtn == widget.getId()) {
				Intent intent = new Intent(MyShopsActivity.this,
					ShopAccountActivity.class);
				startActivity(intent);
			} else if (R.id.refreshBtn == widget.getId()) {
				// Refresh opens a new instance of this screen instead of reloading in place.
				Intent intent = new Intent(MyShopsActivity.this,
						MyShopsActivity.class);
				startActivity(intent);
			} else if (R.id.topBtn == widget.getId()) {
				// 推荐到首页
				new PullPrepayThread().start();
				// Prepay starts first so initialPayId can arrive while the user chooses. The
				// business id comes from the tapped view's tag and is stored on the dialog's close
				// wrapper.
				String id = widget.getTag().toString();
				popupTopItemComfirmDialog(id);
			} else if (R.id.closePopupItemHotWrapper == widget.getId()) {
				hotItemComfirmDialogView.cancel();
			} else if (R.id.hot_opt1 == widget.getId()
					|| R.id.hot_opt2 == widget.getId()
					|| R.id.hot_opt3 == widget.getId()
					|| R.id.hot_opt4 == widget.getId()) {
				// The business id is read back from the close wrapper's tag, and the option code
				// from the tapped option's tag. Both are left in optId and optType for the pay
				// flows.
				optId = hotItemComfirmDialogView.findViewById(
						R.id.closePopupItemHotWrapper).getTag().toString();
				optType = widget.getTag().toString();
				hotItemComfirmDialogView.cancel();
				popupPayWindow(null);
			} else if (R.id.closePopupItemTopWrapper == widget.getId()) {
				topItemComfirmDialogView.cancel();
			} else if (R.id.opt1 == widget.getId()
					|| R.id.opt2 == widget.getId()
					|| R.id.opt3 == widget.getId() || R.id.opt4 == widget.getId()) {
				optId = topItemComfirmDialogView.findViewById(
						R.id.closePopupItemTopWrapper).getTag().toString();
				optType = widget.getTag().toString();
				topItemComfirmDialogView.cancel();
				popupPayWindow(null);
			} else if (R.id.itemBiz == widget.getId()) {
				// A list item opens ShopAccountActivity with its biz_id; the post buttons open it
				// with no id.
				String bizId = (String) widget.getTag();

				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizId);

				Intent intent = new Intent(MyShopsActivity.this,
						ShopAccountActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Runs the same fetch as PullThread but reports to pagerHandler. A start beyond resultCount
	 * sends no request and leaves the current view as it is.
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.removeAllViews();

			new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					Message msg = new Message();
					pullData(msg);

					pagerHandler.sendMessage(msg);
					Looper.myLooper().quit();
				}
			}.start();
		}
	}

	/**
	 * Builds one view per JSON item through JsonBizListAdapter, wired to activityListener, and
	 * inserts them in order. Malformed JSON is swallowed, leaving the list empty.
	 */
	private void listResults(String jsonBizListStr) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		try {
			JSONArray items = new JSONArray(jsonBizListStr);

			if (items.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
				return;
			}

			adapter = new JsonBizListAdapter(context, activityListener, items,
					true);
			adapter.addViews();
			List<View> views = adapter.getItems();
			if (views != null && views.size() > 0) {
				for (int i = 0; i < views.size(); i++) {
					View view = views.get(i);
					resultListBoxView.addView(view, i);
				}
			}

			// Posted so the scroll reset runs after the new children are added, returning the user
			// to the top of the new page.
			resultListWrapperView.post(new Runnable() {

				@Override
				public void run() {
					resultListWrapperView.scrollTo(0, 0);
				}
			});

		} catch (Exception e) {
		}
	}

	/**
	 * The dialog object is made once and reused. Later calls dismiss it and re-show it, and the
	 * view inflated on those calls is not used. Each call re-tags the close wrapper with the new
	 * bizId and rebinds the four options to activityListener.
	 */
	@Override
	public void popupTopItemComfirmDialog(String bizId) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_top_item_box, null);

		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new TransparentDialog(context, view);
		} else {
			topItemComfirmDialogView.dismiss();
		}

		topItemComfirmDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		LinearLayout closePopupItemTopWrapperView = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.closePopupItemTopWrapper);
		closePopupItemTopWrapperView.setTag(bizId);
		closePopupItemTopWrapperView.setOnClickListener(activityListener);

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

	/**
	 * Same reuse pattern as the top-item dialog, with the hot_opt option ids and their own close
	 * wrapper.
	 */
	@Override
	public void popupHotItemComfirmDialog(String bizId) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_hot_item_box, null);

		if (hotItemComfirmDialogView == null) {
			hotItemComfirmDialogView = new TransparentDialog(context, view);
		} else {
			hotItemComfirmDialogView.dismiss();
		}

		hotItemComfirmDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		LinearLayout closePopupItemHotWrapperView = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.closePopupItemHotWrapper);
		closePopupItemHotWrapperView.setTag(bizId);
		closePopupItemHotWrapperView.setOnClickListener(activityListener);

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

	/**
	 * Needs initialPayId from prepay. It builds the pay page URL as payer_id, pay_id, then
	 * pay_type=addcontact when optType is null, or pay_type=addvalue&pc=optType otherwise. It
	 * opens that page in WebPageActivity and starts polling for the result.
	 */
	@Override
	public void wechatpayClicked() {
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(MyShopsActivity.this, "数据准备中...",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String payPageUrl = getResources().getString(R.string.wechat_pay_web_link)
				+ "?payer_id=" + AppConst.userState.getUserId() + "&pay_id="
				+ initialPayId;

		if (null == optType) {
			payPageUrl += "&pay_type=addcontact";
		} else {
			payPageUrl += "&pay_type=addvalue&pc=" + optType;
		}

		Bundle bundleWechatPayPage = new Bundle();
		bundleWechatPayPage.putString("url", payPageUrl);
		bundleWechatPayPage.putString("title",
				getResources().getString(R.string.wechatpay_text));

		Intent intent = new Intent(MyShopsActivity.this, WebPageActivity.class);
		intent.putExtras(bundleWechatPayPage);
		startActivity(intent);

		// Each click gets a fresh retry budget of 150. The flag stops a second chain from starting
		// while one is already running.
		wechatpayRespCheckedTimes = 0;
		if (!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}

	/**
	 * Makes one status request on the pool with initialPayId. If it throws, the RuntimeException
	 * stays in the discarded Future, so no message is sent and this chain of polls ends.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutWechatpaySynNoticeWS synNoticeWS = new CheckoutWechatpaySynNoticeWS();
					String response = synNoticeWS.request(context,
							initialPayId);

					Message msg = new Message();

					MsgWrapper.wrap(response, msg);

					wechatpayRespHandler.sendMessage(msg);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
	}

	/**
	 * Schedules the next poll 2000 ms later on the calling thread's Looper, which here is the
	 * response handler's. The counter is bumped when the poll is scheduled, not when it runs.
	 */
	private void rescanWechatpay() {
		wechatpayScanning = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scanWechatpay();
			}
		}, 2000);

		wechatpayRespCheckedTimes++;
	}

	/**
	 * Asks /app/prepay with no parameters and hands the wrapped response to prepayRespHandler.
	 */
	class PullPrepayThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullPrepayData(msg);
			prepayRespHandler.sendMessage(msg);
		}
	}

	private void pullPrepayData(Message msg) {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();

			MsgWrapper.wrap((new RequestWS()).request(context, paramsMap,
					LesConst.WEB_SERVICE_ROOT + "/app/prepay"), msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * what codes that tell the messages on alipayHandler apart.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	private Handler alipayHandler;

	private Handler alipaySignHandler;
	private Handler alipayRespHandler;

	/**
	 * One Alipay status request keyed by paymentId, run on the pool; an exception here likewise
	 * ends polling without a message.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutAlipaySynNoticeWS synNoticeWS = new CheckoutAlipaySynNoticeWS();
					String response = synNoticeWS.request(context, paymentId);

					Message msg = new Message();

					MsgWrapper.wrap(response, msg);

					alipayRespHandler.sendMessage(msg);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
	}

	/**
	 * Same 2000 ms schedule as rescanWechatpay, but with no scanning flag guarding it.
	 */
	private void rescanAlipay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scanAlipay();
			}
		}, 2000);

		alipayRespCheckedTimes++;
	}

	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	private void alipay() {
		// Alipay needs an option code; without one the flow stops with a long toast (a duration of
		// 1 is Toast.LENGTH_LONG).
		if (TextUtils.isEmpty(optType)) {
			Toast.makeText(this, "支付参数错误", 1).show();
			return;
		}

		// Resets the shared retry counter so this payment gets the full 150 polls.
		alipayRespCheckedTimes = 0;
		Map<String, String> orderInfo = getAlipayOrderInfo();
		alipaySign(orderInfo);
	}

	/**
	 * create the order info. 创建订单信息
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// The order holds only the subject and the option code under "pc"; the signing service
		// receives just these two entries.
		Map<String, String> map = new HashMap<String, String>();
		map.put("subject", subject);
		map.put("pc", optType); // paycode

		return map;
	}

	/**
	 * The signing service call runs on its own thread; its wrapped reply goes to
	 * alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread() {
			@Override
			public void run() {
				CheckoutAlipaySignWS alipaySignWS = new CheckoutAlipaySignWS();
				String plainResult = alipaySignWS.request(context, orderInfoMap);

				Message msg = new Message();
				MsgWrapper.wrap(plainResult, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}

	private void alipaySigned(Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");
		// paymentId is overwritten before the check below, so a failed signing reply replaces any
		// earlier id.
		paymentId = bundle.getString("payment_id");

		if (Utils.isNullOrEmpty(orderInfo)
				|| Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(MyShopsActivity.this, "签名失败！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(MyShopsActivity.this);
				String result = alipay.pay(orderInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		// must use thread to start pay interface.必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * get the sign type we use.
	 */
	private String getSignType(String type) {
		// For example, type RSA yields sign_type="RSA", with the quotes included.
		return "sign_type=\"" + type + "\"";
	}

	private void save() {
	}
}
