/*
 * Shows the signed-in user's orders in a paged list, filtered by the status tab the user picks.
 * From that list the user can confirm receipt of an order, cancel it or delete it, and can pay
 * either through an Alipay PayTask or through a web page, after which the server is polled for the
 * payment result. Every network call runs on a new thread or on the pooled executor and wraps its
 * reply into a Message for one of the handlers built in onCreate. Those handlers edit the
 * adapter's JSON array in place and refresh the views. The filterType field is first set from the
 * launching intent and later by tab clicks, and it decides which status the list request asks for.
 * After a status change, a deletion or a payment update, a stats request refreshes the per-tab
 * counts.
 */
package com.xyz.together.profile.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonOrdersFromAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ListActivityBase;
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

public class OrdersFromActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * Holds the JSON array of order objects that every later update edits in place through
	 * getItemArr. It stays null until a load returns a non-empty result list, and each fresh tab
	 * load replaces it with a new instance.
	 */
	private JsonOrdersFromAdapter adapter;
	/**
	 * Each handler receives the reply of one kind of background request: first page, tab counts,
	 * next page, payment update, deletion, status change, PayTask result, signing, and the two
	 * payment polls.
	 */
	private Handler respHandler;
	private Handler statsHandler;
	private Handler moreResultsHandler;
	private Handler updOrderHandler;
	private Handler delItemHandler;
	private Handler manageOrderHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	private ImageView backBtnView;

	private TextView allOrdersTabView;
	private TextView unpayOrdersTabView;
	private TextView predeliverOrdersTabView;
	private TextView deliveringOrdersTabView;
	private TextView finishedOrdersTabView;
	private TextView cancelledOrdersTabView;

	private LinearLayout resultListLoadingBoxView;
	private LinearLayout resultListBoxView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout loadFailedBoxView;
	private Button exploreBtnView;
	/**
	 * loadingTabDialog is shown on a tab switch and cancelled by respHandler. loadingDialog is
	 * shown by manageOrder and cancelled by manageOrderHandler.
	 */
	public Dialog loadingTabDialog;
	public Dialog loadingDialog;

	private CommonDialog cancelComfirmDialogView;
	private CommonDialog delComfirmDialogView;
	private CommonDialog confirmManageOrderDialogView;
	/**
	 * A null or empty value means the all-orders tab. Otherwise it equals the tag of the selected
	 * tab and is sent as the status filter.
	 */
	private String filterType;

	private View loadMoreView;

	private ListView listViewView;

	/**
	 * Runs the payment poll requests. Each poll submits one task at a time, so the ten threads are
	 * shared by the two polling chains.
	 */
	private ExecutorService payTaskExecutorService;

	/**
	 * Loaded from a resource in onCreate and sent as the order title when asking the server to
	 * sign a payment.
	 */
	private String subject = "";
	/**
	 * Set by alipaySigned from the signing reply, then read by every scanAlipay request.
	 */
	public String paymentId = "";
	/**
	 * Total order count reported with the first page. loadMore stops asking once its start offset
	 * reaches this number.
	 */
	private int itemCount = 0;
	/**
	 * Reset to true on each fresh load and set to false when a page comes back shorter than
	 * TOP_15.
	 */
	private boolean hasMore = true;
	/**
	 * Prevents a second loadMore while one is running. moreResultsHandler clears it whether the
	 * page load succeeds or fails.
	 */
	private boolean loading = false;
	/**
	 * SDK_PAY_FLAG marks the message posted after PayTask.pay returns. SDK_CHECK_FLAG only shows a
	 * toast of msg.obj.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	private final Context context = this;
	/**
	 * Polls are rescheduled every 2000 ms, so 150 rescans cover about 150 × 2 s = 300 s after the
	 * first check.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * These counters are static, so all instances of this screen share them. Each is reset to zero
	 * when a new poll chain starts.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	/**
	 * True while a payment-result request or its delayed retry is pending. It stops a second click
	 * from starting a parallel polling chain.
	 */
	private boolean wechatpayScanning = false;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	public OrdersFromActivity() {
		payTaskExecutorService = Executors.newFixedThreadPool(10);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_orders);

		// The optional filter_type extra preselects a status tab and sets the filter for the first
		// load.
		Intent intent = getIntent();
		if (intent != null)
			filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), null);

		subject = getResources().getString(R.string.tx_subject);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		allOrdersTabView = (TextView) findViewById(R.id.allOrdersTab);
		allOrdersTabView.setOnClickListener(activityListener);
		// Only the tab whose tag equals filterType gets the bold, coloured, underlined style. The
		// all-orders tab gets it when there is no filter.
		if (Utils.isNullOrEmpty(filterType)) {
			allOrdersTabView.setTypeface(allOrdersTabView.getTypeface(), Typeface.BOLD);
			allOrdersTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			allOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		unpayOrdersTabView = (TextView) findViewById(R.id.unpayOrdersTab);
		unpayOrdersTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(unpayOrdersTabView.getTag()).equals(filterType)) {
			unpayOrdersTabView.setTypeface(unpayOrdersTabView.getTypeface(), Typeface.BOLD);
			unpayOrdersTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			unpayOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		predeliverOrdersTabView = (TextView) findViewById(R.id.predeliverOrdersTab);
		predeliverOrdersTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(predeliverOrdersTabView.getTag()).equals(filterType)) {
			predeliverOrdersTabView.setTypeface(predeliverOrdersTabView.getTypeface(), Typeface.BOLD);
			predeliverOrdersTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			predeliverOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		deliveringOrdersTabView = (TextView) findViewById(R.id.deliveringOrdersTab);
		deliveringOrdersTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(deliveringOrdersTabView.getTag()).equals(filterType)) {
			deliveringOrdersTabView.setTypeface(deliveringOrdersTabView.getTypeface(), Typeface.BOLD);
			deliveringOrdersTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			deliveringOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		finishedOrdersTabView = (TextView) findViewById(R.id.finishedOrdersTab);
		finishedOrdersTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(finishedOrdersTabView.getTag()).equals(filterType)) {
			finishedOrdersTabView.setTypeface(finishedOrdersTabView.getTypeface(), Typeface.BOLD);
			finishedOrdersTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			finishedOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		cancelledOrdersTabView = (TextView) findViewById(R.id.cancelledOrdersTab);
		cancelledOrdersTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(cancelledOrdersTabView.getTag()).equals(filterType)) {
			cancelledOrdersTabView.setTypeface(cancelledOrdersTabView.getTypeface(), Typeface.BOLD);
			cancelledOrdersTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			cancelledOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}

		listViewView = this.getListView();
		// This footer row carries an animated spinner. It is shown while a further page loads and
		// hidden by moreResultsHandler.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		Animation LoadMoreImgAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(LoadMoreImgAnim);
		listViewView.addFooterView(loadMoreView);

		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		// Writes a YES flag under the key made of the last stored user name plus ORDER_CHECK into
		// the shared user status object. Nothing is written when that file is empty or the status
		// object is null.
		String tempUser = Utils.readFile("last_login.together.ini");
		if (!Utils.isNullOrEmpty(tempUser)) {
			JSONObject userStatus = AppConst.userState.getStatsObj();
			if (userStatus != null) {
				try {
					userStatus.put(tempUser + AppConst.ORDER_CHECK, LesConst.YES);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Handles the first-page reply. The connection-error box appears only when the failure
		// carries no LOGGED_IN value, and any exception while reading the reply shows the
		// data-unloaded message instead.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				resultListLoadingBoxView.setVisibility(View.GONE);
				if (loadingTabDialog != null)
					loadingTabDialog.cancel();
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						readInitialResults(data);
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (Utils.isNullOrEmpty(loggedIn)) {
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Only a successful reply updates the tab counts; failures and exceptions leave the tabs
		// unchanged.
		statsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						readStatsResults(data);
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Hides the footer and clears loading before reading the reply, so a failed page does not
		// block the next scroll-triggered load. A LOGGED_IN value opens the login popup; otherwise
		// the server's error text, or a generic connection message, is shown as a toast.
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						listMoreResults(data);
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500Content = data.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500Content))
								Toast.makeText(OrdersFromActivity.this, error500Content, Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(OrdersFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(OrdersFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The first page is requested only for a logged-in user. Without login no list request is
		// made.
		if (AppConst.userState.isLoggedIn()) {
			PullThread prT = new PullThread();
			prT.start();
		}

		// On success, applies the order_id, new_status and optional new_status_text sent back by
		// the server to the local row, then reloads the tab counts. loadingDialog must already
		// exist, since it is cancelled before anything else.
		manageOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						String orderId = data.getString("order_id");
						String status = data.getString("new_status");
						String statusText = "";
						if (data.containsKey("new_status_text"))
							statusText = data.getString("new_status_text");
						updateOrderStatus(orderId, status, statusText);

						PullStatsThread prsT = new PullStatsThread();
						prsT.start();
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500Content = data.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500Content))
								Toast.makeText(OrdersFromActivity.this, error500Content, Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(OrdersFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(OrdersFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Reply to the payment update that updateOrderPayed sends. Success only refreshes the tab
		// counts, because the row was already changed locally.
		updOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						PullStatsThread prsT = new PullStatsThread();
						prsT.start();
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500Content = data.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500Content))
								Toast.makeText(OrdersFromActivity.this, error500Content, Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(OrdersFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(OrdersFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Removes the row whose id the server echoes back as order_id, shows a toast, then reloads
		// the counts.
		delItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						String orderIdUpd = data.getString("order_id");
						updateOrderSetDeleted(orderIdUpd);

						PullStatsThread prsT = new PullStatsThread();
						prsT.start();
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The raw PayTask result in msg.obj is not inspected. A returned pay call starts polling
		// the server from a zero count, and only that poll decides whether the order is paid.
		alipayHandler = new MessageHandler() {
			@SuppressWarnings("unused")
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG: {
						alipayRespCheckedTimes = 0;
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(OrdersFromActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				} catch (Exception e) {
				}
			};
		};

		// A successful signing reply goes on to alipaySigned; any other code shows a
		// signing-failure toast.
		alipaySignHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						alipaySigned(data);
					} else {
						Toast.makeText(OrdersFromActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		// Polls until the server reports a payment or the retry limit is reached. An empty
		// payment, a failure code or any exception while reading the reply schedules another check
		// 2 s later.
		alipayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < maxPayRespCheckTimes)
								rescanAlipay();
						} else {
							// The payment string must split into at least four fields. Fields 1
							// and 3 must be equal, as in ["p","A","q","A"], to mark the order
							// paid. A mismatch shows a warning dialog whose button closes the
							// screen, and fewer than four fields throws and leads to a rescan.
							String[] paymentResult = payment.split(LesConst.VALUE_SP);
							if (paymentResult[1].equals(paymentResult[3]))
								updateOrderPayed();
							else {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										OrdersFromActivity.this.finish();
									}
								}).show();
							}
						}
					} else {
						if (alipayRespCheckedTimes < maxPayRespCheckTimes)
							rescanAlipay();
					}
				} catch (Exception e) {
					if (alipayRespCheckedTimes < maxPayRespCheckTimes)
						rescanAlipay();
				}
			}
		};

		wechatpayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				// Cleared on every reply; rescanWechatpay sets it again when another check is
				// scheduled.
				wechatpayScanning = false;
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
								rescanWechatpay();
						} else {
							String[] paymentResult = payment.split(LesConst.VALUE_SP);
							if (paymentResult[1].equals(paymentResult[3]))
								updateOrderPayed();
							else {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										OrdersFromActivity.this.finish();
									}
								}).show();
							}
						}
					} else {
						if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
							rescanWechatpay();
					}
				} catch (Exception e) {
					if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
						rescanWechatpay();
				}
			}
		};
	}

	@Override
	public void alipayClicked() {
		alipay();
	}

	/**
	 * Opens the payment page with the paying order id, the user id and initialPayId as query
	 * parameters, then polls the server with initialPayId. The counter is reset even when a poll
	 * is already running, which lengthens that running poll.
	 */
	@Override
	public void wechatpayClicked() {
		String redirectUrl = getResources().getString(R.string.wechat_pay_web_link) + "?order_id=" + orderIdPaying + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		Bundle bundle = new Bundle();
		bundle.putString("url", redirectUrl);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		wechatpayRespCheckedTimes = 0;
		if (!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}

	/**
	 * Makes one server check for paymentId on a pool thread and posts the wrapped reply to
	 * alipayRespHandler. Because the task goes through submit, an exception rethrown here is kept
	 * in the discarded Future, so no message is sent and the chain stops.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String payment = new CheckoutAlipaySynNoticeWS().request(context, paymentId);

					Message m = new Message();
					MsgWrapper.wrap(payment, m);
					alipayRespHandler.sendMessage(m);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
	}

	/**
	 * The Handler is created on the thread that calls this method, here the one running
	 * alipayRespHandler. The counter rises when the retry is scheduled, so the first check plus at
	 * most 150 retries gives 151 requests per chain.
	 */
	private void rescanAlipay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 每次执行严重后再次开启检查线程。实现轮询。
				scanAlipay();
			}
		}, 2000);
		alipayRespCheckedTimes++;
	}

	/**
	 * 支付宝支付业务
	 */
	private void alipay() {
		// An empty orderIdPaying shows a dialog whose button closes the screen, and no signing
		// request is made.
		if (TextUtils.isEmpty(orderIdPaying)) {
			new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					OrdersFromActivity.this.finish();
				}
			}).show();
			return;
		}
		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		alipaySign(orderInfoMap);
	}

	/**
	 * create the order info. 创建订单信息
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// For example, a paying order id of 42 gives pc = "order42", next to the subject text.
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", subject); // 商品标题
		orderInfoMap.put("pc", "order" + orderIdPaying);
		return orderInfoMap;
	}

	/**
	 * Asks the server to sign the order info on a new thread and hands the wrapped reply to
	 * alipaySignHandler.
	 */
	private void alipaySign(Map<String, String> orderInfoMap) {
		new Thread() {
			public void run() {
				String signInfo = new CheckoutAlipaySignWS().request(context, orderInfoMap);

				Message m = new Message();
				MsgWrapper.wrap(signInfo, m);
				alipaySignHandler.sendMessage(m);
			}
		}.start();
	}

	/**
	 * paymentId is overwritten before the check, so a reply missing order_info still replaces the
	 * previous id. Both values are required before the SDK is called.
	 */
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		paymentId = data.getString("payment_id");
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(OrdersFromActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the SDK payment flow returns, so it runs on its own
				// thread and reports back through alipayHandler.
				PayTask alipay = new PayTask(OrdersFromActivity.this);
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Same as scanAlipay but checks initialPayId and reports to wechatpayRespHandler.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String payment = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);

					Message m = new Message();
					MsgWrapper.wrap(payment, m);
					wechatpayRespHandler.sendMessage(m);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
	}

	private void rescanWechatpay() {
		// Marked as scanning during the 2 s wait as well, so a click in that gap does not start a
		// second chain.
		wechatpayScanning = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 每次执行严重后再次开启检查线程。实现轮询。
				scanWechatpay();
			}
		}, 2000);
		wechatpayRespCheckedTimes++;
	}

	/**
	 * Loads the first page, offset 0, for the current filterType and hands it to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message m = new Message();
			pullData(m, 0);
			respHandler.sendMessage(m);
		}
	}

	/**
	 * Fetches only the per-status counts and hands them to statsHandler.
	 */
	class PullStatsThread extends Thread {
		public void run() {
			Message m = new Message();
			pullStatsData(m, 0);
			statsHandler.sendMessage(m);
		}
	}

	/**
	 * pageNo is sent as the start offset "s", not as a page index. loadMore passes the number of
	 * items already listed, so after 15 rows it asks for s=15 with limit TOP_15. If the request
	 * throws, m is posted without being wrapped.
	 */
	private void pullData(Message m, int pageNo) {
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("item_type", "tx");
			// When filterType is null, the concatenation sends the text "null" as the status.
			data.put("status", "" + filterType);
			data.put("s", "" + pageNo);
			data.put("l", "" + LesConst.TOP_15);

			RequestWS rws = new RequestWS();
			String jsonString = rws.request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine");

			MsgWrapper.wrap(jsonString, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pullStatsData(Message m, int pageNo) {
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("item_type", "tx");
			// Uses the same endpoint with limit TOP_0 and no status or offset, so only the counts
			// in the reply are used.
			data.put("l", "" + LesConst.TOP_0);

			RequestWS rws = new RequestWS();
			String jsonString = rws.request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine");

			MsgWrapper.wrap(jsonString, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The last parsed counts. A reply without orderStats reuses the previous array.
	 */
	JSONArray orderStats = null;

	/**
	 * Every tab is first reset to its raw label plus "(0)". Then, for each tab, the first stat
	 * whose key matches the tab's tag ignoring case sets the count. For example,
	 * {"key":tag,"val":"3"} turns that tab into "label(3)".
	 */
	private void readStatsResults(Bundle data) {
		String orderStatsString = data.getString("orderStats");
		if (!Utils.isNullOrEmpty(orderStatsString)) {
			try {
				orderStats = new JSONArray(orderStatsString);
			} catch (Exception e) {
			}
		}

		List<TextView> tabViews = new ArrayList<TextView>();
		tabViews.add(allOrdersTabView);
		tabViews.add(unpayOrdersTabView);
		tabViews.add(predeliverOrdersTabView);
		tabViews.add(deliveringOrdersTabView);
		tabViews.add(finishedOrdersTabView);
		tabViews.add(cancelledOrdersTabView);
		for (TextView tabView : tabViews) {
			tabView.setText(Utils.getTabRawText(tabView) + "(0)");
		}
		if (orderStats.length() > 0) {
			for (TextView tabView : tabViews) {
				String tabTag = (String) tabView.getTag();
				for (int i = 0; i < orderStats.length(); i++) {
					try {
						JSONObject orderStat = orderStats.getJSONObject(i);
						if (orderStat.getString("key").equalsIgnoreCase(tabTag)) {
							tabView.setText(Utils.getTabRawText(tabView) + "(" + orderStat.getString("val") + ")");
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Clears the old rows, resets paging state, shows the empty box when the count is 0, and
	 * builds a new adapter from the result list. The counts sent in the same reply are then
	 * applied through readStatsResults.
	 */
	private void readInitialResults(Bundle data) {
		loadFailedBoxView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);
		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
		}
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		hasMore = true;
		if (itemCount == 0)
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		else
			noResultsFoundBoxView.setVisibility(View.GONE);
		String rs = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(rs)) {
			resultListBoxView.setVisibility(View.VISIBLE);
			initAdapter(rs);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		readStatsResults(data);
	}

	/**
	 * A result list that fails to parse leaves the previous adapter in place and only prints the
	 * error.
	 */
	private void initAdapter(String rs) {
		try {
			if (!Utils.isNullOrEmpty(rs)) {
				JSONArray array = new JSONArray(rs);
				adapter = new JsonOrdersFromAdapter(context, R.layout.order_item_from, array, orderOptActivityListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the new rows to the adapter's own array so the list keeps its scroll position. A
	 * short page ends paging: with a limit of 15, receiving 7 rows sets hasMore to false.
	 */
	private void listMoreResults(Bundle data) {
		String rs = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(rs)) {
			try {
				JSONArray newDataArray = new JSONArray(rs);
				JSONArray addedDataArray = adapter.getItemArr();
				for (int i = 0; i < newDataArray.length(); i++) {
					addedDataArray.put(newDataArray.getJSONObject(i));
				}
				adapter.notifyDataSetChanged();

				if (newDataArray.length() < LesConst.TOP_15)
					hasMore = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One listener serves the header buttons, the tabs, the buttons inside order rows, the option
	 * dialog and the delete confirmation. It decides what to do from the clicked view's id and
	 * reads its data from the view's tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.allOrdersTab == v.getId() || R.id.unpayOrdersTab == v.getId() || R.id.predeliverOrdersTab == v.getId() || R.id.deliveringOrdersTab == v.getId()
					|| R.id.finishedOrdersTab == v.getId() || R.id.cancelledOrdersTab == v.getId()) {
				List<TextView> tabViews = new ArrayList<TextView>();
				tabViews.add(allOrdersTabView);
				tabViews.add(unpayOrdersTabView);
				tabViews.add(predeliverOrdersTabView);
				tabViews.add(deliveringOrdersTabView);
				tabViews.add(finishedOrdersTabView);
				tabViews.add(cancelledOrdersTabView);
				for (TextView tabView : tabViews) {
					// Every tab is reset first, so only the clicked tab stays highlighted.
					tabView.setBackgroundResource(0);
					tabView.setTypeface(null, Typeface.NORMAL);
					tabView.setTextColor(getResources().getColor(R.color.light_black));
				}

				v.setBackgroundResource(R.drawable.border_bottom_app_color);
				TextView tabView = (TextView) v;
				tabView.setTypeface(null, Typeface.BOLD);
				tabView.setTextColor(getResources().getColor(R.color.app_color));
				// The clicked tab's tag becomes the filter before the new first-page request
				// starts; the loading dialog is then closed by respHandler.
				filterType = (String) v.getTag();
				PullThread prT = new PullThread();
				prT.start();
				loadingTabDialog = createLoadingDialog(OrdersFromActivity.this,
						OrdersFromActivity.this.getResources().getString(R.string.DATA_LOADING));
				loadingTabDialog.show();
			} else if (R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()) {
				// The button's tag holds the order id, and its visible text becomes the status
				// text used in the confirmation and on the updated row.
				String orderIdNew = (String) v.getTag();

				String status = "";

				String statusText = "";
				if (R.id.orderReceivedBtn == v.getId()) {
					status = "" + LesConst.ORDER_FINISHED;
				} else if (R.id.cancelOrderBtn == v.getId()) {
					status = "" + LesConst.ORDER_CANCELED;
				}
				statusText = ((TextView) v).getText().toString();
				confirmManageOrder(orderIdNew, status, statusText);
			} else if (R.id.itemOpt == v.getId()) {
				// The option button's tag holds the whole order JSON object, which is passed on to
				// the option dialog's buttons.
				JSONObject itemJSO = (JSONObject) v.getTag();
				showOptDialog(itemJSO);
			} else if (R.id.delBtn == v.getId()) {
				hideOptDialog();
				try {
					// Reads the order id from the JSON tag. A missing id throws and is ignored, so
					// no confirmation appears.
					String orderIdNew = "" + ((JSONObject) v.getTag()).get("id");
					popupComfirmDialog(orderIdNew);
				} catch (Exception e) {
				}
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				// The order id was placed on this button by popupComfirmDialog.
				String orderIdNew = (String) v.getTag();

				delItem(orderIdNew);
			} else if (R.id.refreshBtn == v.getId()) {
				// Starts a fresh instance of this screen to retry a failed load.
				Intent intent = new Intent(OrdersFromActivity.this, OrdersFromActivity.class);
				startActivity(intent);
			} else if (R.id.exploreBtn == v.getId()) {
				Bundle bundle = new Bundle();
				// Opens the main tab screen on its first tab.
				bundle.putString("tab", "tab0");
				Intent intent = new Intent(OrdersFromActivity.this, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Records the position of the last visible row, counting the footer view.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	private int visibleLastIndex = 0;
	private int visibleItemCount;

	/**
	 * adapter.getCount() is the footer's position, so paging starts only when scrolling stops with
	 * the footer as the last visible row. For example, with 15 orders the rows are 0 to 14, the
	 * footer is 15, and loadMore(15) runs.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			if (!loading) {
				loading = true;
				loadMore(lastIndex);
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {
				// Each row view's tag is an ObjectHolder whose itemObj carries the order JSON. Its
				// id opens the single-order screen.
				ObjectHolder holder = (ObjectHolder) view.getTag();
				String orderIdNew = "" + holder.itemObj.get("id");

				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderIdNew);
				Intent intent = new Intent(OrdersFromActivity.this, OrderFromActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * start is the offset of the next row. With itemCount 20, loadMore(15) fetches more rows while
	 * loadMore(20) only clears loading.
	 */
	public void loadMore(final int start) {
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			Thread t = new Thread() {
				public void run() {
					Message m = new Message();
					pullData(m, start);
					moreResultsHandler.sendMessage(m);
				}
			};
			t.start();
		} else {
			loading = false;
		}
	}

	/**
	 * The dialog is built once with the first inflated view. Its buttons get new listeners on
	 * every call, so they act on the latest order. The "#" in the prompt is replaced by the button
	 * text.
	 */
	private void confirmManageOrder(final String orderId, final String status, final String statusText) {
		View view = LayoutInflater.from(OrdersFromActivity.this.context).inflate(R.layout.confirm_dialog_cc, null);
		if (confirmManageOrderDialogView == null)
			confirmManageOrderDialogView = new CommonDialog(OrdersFromActivity.this.context, view);
		TextView tip = (TextView) confirmManageOrderDialogView.findViewById(R.id.tipText);
		String comfirmText = OrdersFromActivity.this.getResources().getString(R.string.are_you_confirm).replace("#", statusText);
		tip.setText(comfirmText);

		TextView confirmBtn = (TextView) confirmManageOrderDialogView.findViewById(R.id.actConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();

				manageOrder(orderId, status);
			}
		});
		TextView cancelBtn = (TextView) confirmManageOrderDialogView.findViewById(R.id.actCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();
			}
		});
		confirmManageOrderDialogView.show();
	}

	/**
	 * The status change is sent as order_id and order_status. manageOrderHandler closes
	 * loadingDialog and applies the change locally only when the server accepts it.
	 */
	public void manageOrder(final String orderId, final String status) {
		loadingDialog = createLoadingDialog(OrdersFromActivity.this, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		Thread t = new Thread() {
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("order_id", orderId);
				data.put("order_status", status);

				RequestWS rws = new RequestWS();
				String jsonString = rws.request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

				Message m = new Message();
				MsgWrapper.wrap(jsonString, m);
				manageOrderHandler.sendMessage(m);
			}
		};
		t.start();
	}

	/**
	 * Marks every row whose id equals orderIdPaying as paid. When orderUpd is "plat_fee", it also
	 * sets those rows to unpaid status locally and sends the paid flag and unpaid status for
	 * orderIdUpd to the server.
	 */
	private void updateOrderPayed() {
		try {
			JSONArray dataArray = adapter.getItemArr();
			if (dataArray != null) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject obj = dataArray.getJSONObject(i);
					if (orderIdPaying.equals(obj.getString("id"))) {
						obj.put("payed", "" + LesConst.YES);

						if ("plat_fee".equalsIgnoreCase(orderUpd)) {
							obj.put("status", "" + LesConst.ORDER_UNPAY);
							obj.put("status_text", getResources().getString(R.string.unpay));
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ("plat_fee".equalsIgnoreCase(orderUpd)) {
			Thread t = new Thread() {
				public void run() {
					Map<String, String> data = new HashMap<String, String>();
					data.put("order_id", orderIdUpd);
					data.put("payed", "" + LesConst.YES);
					data.put("order_status", "" + LesConst.ORDER_UNPAY);

					RequestWS rws = new RequestWS();
					String jsonString = rws.request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

					Message m = new Message();
					MsgWrapper.wrap(jsonString, m);
					updOrderHandler.sendMessage(m);
				}
			};
			t.start();
		}
	}

	/**
	 * Sets the status and its text on every row with this id; the other rows are untouched.
	 */
	@Override
	public void updateOrderStatus(String orderIdNew, String status, String statusText) {

		try {
			JSONArray dataArray = adapter.getItemArr();
			if (dataArray != null) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject obj = dataArray.getJSONObject(i);
					if (orderIdNew.equals(obj.getString("id"))) {
						obj.put("status", status);

						obj.put("status_text", statusText);
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reapplies any order update recorded in orderIdUpd and orderUpd whenever the screen returns.
	 * Before the first list arrives the adapter is null, and the exception that follows is caught
	 * and printed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		updateOrderSet();
	}

	/**
	 * Maps the recorded kind to a new row status: payed_certification gives preparing, plat_fee
	 * and guarantee give unpaid, transfered_certification gives delivering. Any other kind, or an
	 * empty id or kind, leaves the rows as they are. The values are not cleared here, so each
	 * resume applies them again.
	 */
	public void updateOrderSet() {
		try {
			String orderIdUpd = OrdersFromActivity.orderIdUpd;
			String orderUpd = OrdersFromActivity.orderUpd;
			JSONArray dataArray = adapter.getItemArr();
			if (dataArray != null && !Utils.isNullOrEmpty(orderIdUpd) && !Utils.isNullOrEmpty(orderUpd)) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject obj = dataArray.getJSONObject(i);
					if (orderIdUpd.equals(obj.getString("id"))) {
						if ("payed_certification".equalsIgnoreCase(orderUpd)) {
							obj.put("status", "" + LesConst.ORDER_PREPARING);
							obj.put("status_text", getResources().getString(R.string.order_action_0));
						} else if ("plat_fee".equalsIgnoreCase(orderUpd)) {
							obj.put("status", "" + LesConst.ORDER_UNPAY);
							obj.put("status_text", getResources().getString(R.string.unpay));
						} else if ("transfered_certification".equalsIgnoreCase(orderUpd)) {
							obj.put("status", "" + LesConst.ORDER_DELIVERING);
							obj.put("status_text", getResources().getString(R.string.delivering));
						} else if ("guarantee".equalsIgnoreCase(orderUpd)) {
							obj.put("status", "" + LesConst.ORDER_UNPAY);
							obj.put("status_text", getResources().getString(R.string.unpay));
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new array without the deleted id and gives it to the adapter instead of removing
	 * rows from the current one.
	 */
	public void updateOrderSetDeleted(String orderIdUpd) {
		try {
			JSONArray newDataArray = new JSONArray();
			JSONArray dataArray = adapter.getItemArr();
			if (dataArray != null) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject obj = dataArray.getJSONObject(i);
					if (!orderIdUpd.equals(obj.getString("id"))) {
						newDataArray.put(obj);
					}
				}
			}
			adapter.setItemArr(newDataArray);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on first use and reused for every later order.
	 */
	TransparentDialog optDialogView = null;

	private void hideOptDialog() {
		if (optDialogView != null)
			optDialogView.cancel();
	}

	/**
	 * The modify and give-up buttons are always hidden, so delete is the only action offered. Each
	 * button's tag gets this order's JSON so that activityListener can read the id.
	 */
	private void showOptDialog(JSONObject orderJson) {
		if (optDialogView == null) {
			View view = LayoutInflater.from(this.context).inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(OrdersFromActivity.this.context, view);
		}

		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		ImageView closePopup = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(activityListener);

		RelativeLayout modBtn = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
		modBtn.setTag(orderJson);
		modBtn.setOnClickListener(activityListener);
		modBtn.setVisibility(View.GONE);

		RelativeLayout giveUpBtn = (RelativeLayout) optDialogView.findViewById(R.id.giveUpBtn);
		giveUpBtn.setTag(orderJson);
		giveUpBtn.setOnClickListener(activityListener);
		giveUpBtn.setVisibility(View.GONE);

		RelativeLayout delBtn = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
		delBtn.setTag(orderJson);
		delBtn.setOnClickListener(activityListener);

		optDialogView.show();
	}

	/**
	 * The dialog is built once. The confirm button's tag is set again on every call so that
	 * delConfirm deletes the order chosen last.
	 */
	private void popupComfirmDialog(String orderId) {
		View view = LayoutInflater.from(this.context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null)
			delComfirmDialogView = new CommonDialog(OrdersFromActivity.this.context, view);
		TextView cancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(activityListener);
		TextView commitBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		commitBtn.setTag(orderId);
		commitBtn.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}

	/**
	 * Sends the order id to the remove endpoint on a new thread without a loading dialog.
	 * delItemHandler then removes the row or shows an error toast.
	 */
	public void delItem(final String orderId) {
		Thread t = new Thread() {
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("order_id", "" + orderId);

				RequestWS rws = new RequestWS();
				String jsonString = rws.request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/removeorder");

				Message m = new Message();
				MsgWrapper.wrap(jsonString, m);
				delItemHandler.sendMessage(m);
			}
		};
		t.start();
	}
}
