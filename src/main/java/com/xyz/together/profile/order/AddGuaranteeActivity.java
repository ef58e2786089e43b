/*
 * Lets a logged-in user pay a guarantee amount for an order, either from their guarantee balance
 * or through Alipay or WeChat Pay. onCreate reads the order id and amount from the intent, builds
 * the views and Handlers, and starts two background requests: one for a pay id used by WeChat Pay,
 * one for the profile whose guarantee balance decides whether balance payment is allowed. Network
 * calls run on worker threads or the shared executor and post their wrapped responses to Handlers,
 * which update the screen. For channel payments the Alipay and WeChat handlers poll the server
 * every two seconds until it reports a payment or the poll limit is reached, then save() records
 * the guarantee. A balance payment records it directly, and a recorded guarantee sets
 * guaranteePayed and calls back().
 */
package com.xyz.together.profile.order;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AddGuaranteeActivity extends ActivityBase {

	/**
	 * Static, so the count is shared by every instance of this screen. It is reset to 0 when a new
	 * Alipay payment starts polling.
	 */
	private static int alipayRespCheckedTimes = 0;

	/**
	 * Upper bound on payment-status polls per channel; with the 2000 ms delay between polls, 150
	 * checks stop after roughly 300 seconds plus request time.
	 */
	private static final int maxPayRespCheckTimes = 150;

	/**
	 * The activity itself, kept in a field so anonymous Runnables and Handlers can pass it to
	 * web-service requests and dialog builders.
	 */
	private final Context context = this;

	private ImageView closeBtnView;

	private ImageView itemOptView;

	private ImageView itemPhotoView;

	private TextView itemValView;

	private TextView payByBalanceView;

	private TextView payByChannelsView;

	private Handler prepayRespHandler;

	private Handler alipaySignHandler;

	private Handler alipayRespHandler;

	/**
	 * Used only by scanAlipay and scanWechatpay; the sign, pay, prepay, profile and save requests
	 * each start their own Thread instead.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

	/**
	 * msg.what codes for alipayHandler: SDK_PAY_FLAG is sent when PayTask.pay returns, while
	 * SDK_CHECK_FLAG only shows msg.obj in a toast.
	 */
	private static final int SDK_CHECK_FLAG = 2;

	private static final int SDK_PAY_FLAG = 1;

	private long orderId = 0;

	private String payAmount = "";

	/**
	 * The user's guarantee balance as text, set from the profile response and null until it
	 * arrives; compared numerically with payAmount to allow or refuse balance payment.
	 */
	String guranteeVal = null;

	/**
	 * Pay id from /app/prepay, used in the WeChat Pay URL and as the WeChat polling key; cleared
	 * before each channel payment so wechatpayClicked waits until a fresh id arrives.
	 */
	private String initialPayId = null;

	/**
	 * True while a WeChat poll is scheduled or running, so repeated clicks do not start a second
	 * polling chain.
	 */
	private boolean wechatpayScanning = false;

	/**
	 * Alipay payment id taken from the sign response and used as the key for scanAlipay.
	 */
	public String paymentId = "";

	public String subject = "";

	public Dialog progressDialog;

	private Handler alipayHandler;

	private Handler wechatpayRespHandler;

	private Handler respProfileHandler;

	/**
	 * Set to 1 once a balance payment is sent or a guarantee is recorded; the pay buttons then do
	 * nothing.
	 */
	int guaranteePayed = 0;

	/**
	 * Asks the server once, off the main thread, whether the Alipay payment has been recorded, and
	 * posts the wrapped response to alipayRespHandler, which decides whether to poll again.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String response = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					alipayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					// An exception thrown inside a submitted task is held in the Future that
					// submit returns, which is discarded here, and no message is sent, so polling
					// does not continue from this path.
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Schedules the next poll 2 seconds later on a Handler and counts it toward
	 * maxPayRespCheckTimes; the count rises at once, before the delayed poll runs.
	 */
	private void rescanAlipay() {
		Handler pause = new Handler();
		pause.postDelayed(new Runnable() {
			public void run() {
				scanAlipay();
			}
		}, 2000L);
		alipayRespCheckedTimes++;
	}

	private void alipay() {
		alipaySign(getAlipayOrderInfo());
	}

	/**
	 * Builds the sign request parameters; for example orderId 42 with optType "guarantee" gives
	 * subject, pc=guarantee and order_id=42, while pc is left out when optType is null.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> paramsInfo = new HashMap<String, String>();
		paramsInfo.put("subject", subject);
		if (optType != null) {
			paramsInfo.put("pc", optType);
		}
		paramsInfo.put("order_id", "" + orderId);
		return paramsInfo;
	}

	/**
	 * Requests a server-signed Alipay order string on a new thread; alipaySignHandler passes a
	 * successful response to alipaySigned.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		Thread signThread = new Thread() {
			public void run() {
				String response = new CheckoutAlipaySignWS().request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(response, msg);
				alipaySignHandler.sendMessage(msg);
			}
		};
		signThread.start();
	}

	/**
	 * Both order_info and payment_id are needed; if either is empty a toast is shown and no
	 * payment starts. PayTask.pay runs on its own thread because it blocks until the Alipay flow
	 * returns.
	 */
	private void alipaySigned(Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");
		// Stored before validation, so a failed sign still replaces the previous paymentId.
		paymentId = bundle.getString("payment_id");
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(AddGuaranteeActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);
				Message msg = new Message();
				// The result string is not parsed; alipayHandler only uses this message as the cue
				// to start polling the server.
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@Override
	public void alipayClicked() {
		this.alipay();
	}

	@Override
	public void wechatpayClicked() {
		// initialPayId is filled asynchronously by PullPrepayThread; until then the click only
		// shows a waiting toast.
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}
		String root = getResources().getString(R.string.wechat_pay_web_link);
		root += "?payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		// With optType null the link carries pay_type=addcontact and item_id set to the order id;
		// otherwise it carries pay_type=addvalue and pc, e.g.
		// "&pay_type=addvalue&pc=guarantee&order_id=42".
		if (optType == null) {
			root += "&pay_type=addcontact&item_id=" + this.orderId;
		} else {
			root += "&pay_type=addvalue&pc=" + optType;
		}
		root += "&order_id=" + orderId;
		Bundle bundle = new Bundle();
		bundle.putString("url", root);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(AddGuaranteeActivity.this, WebPageActivity.class);
		intent.putExtras(bundle);
		AddGuaranteeActivity.this.startActivity(intent);
		// Restarts the poll budget for this payment; a new polling chain starts only if none is
		// already running.
		wechatpayRespCheckedTimes = 0;
		if (!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}

	/**
	 * One status poll keyed by initialPayId rather than an Alipay payment id, with the result
	 * posted to wechatpayRespHandler.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String response = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					wechatpayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Static like alipayRespCheckedTimes, and reset to 0 when a new WeChat Pay payment starts
	 * polling, so the poll limit covers one payment.
	 */
	private static int wechatpayRespCheckedTimes = 0;

	private void rescanWechatpay() {
		// Set again because the handler clears it before calling here, so a click during the
		// 2-second wait does not start a parallel chain.
		wechatpayScanning = true;
		Handler pause = new Handler();
		pause.postDelayed(new Runnable() {
			public void run() {
				scanWechatpay();
			}
		}, 2000L);
		wechatpayRespCheckedTimes++;
	}

	/**
	 * Sends an empty input map to /app/prepay; on an exception msg stays as created and
	 * PullPrepayThread still sends it.
	 */
	private void pullPrepayData(Message msg) {
		try {
			Map<String, String> inputs = new HashMap<String, String>();
			String url = LesConst.WEB_SERVICE_ROOT + "/app/prepay";
			String response = new RequestWS().request(context, inputs, url);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PullPrepayThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullPrepayData(msg);
			prepayRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads the previous login time, writes the current time in its place, and sends the old value
	 * as last_login, omitted when empty. The file is written before the request, so the stored
	 * time advances even if the request fails.
	 */
	private void pullProfileData(Message msg) {
		try {
			String lastUpd = Utils.readFile("last_login.together.ini");
			String currentTime = Utils.getCurrentTime();
			Utils.saveFile("last_login.together.ini", currentTime);
			Map<String, String> inputs = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(lastUpd)) {
				inputs.put("last_login", lastUpd);
			}
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/myprofile";
			String response = new RequestWS().request(context, inputs, url);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PullProfileThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullProfileData(msg);
			respProfileHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_transaction_guarantee);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing or unparsable order_id becomes 0 and a missing amount becomes "", which is
			// shown as is after the currency string.
			orderId = Utils.toLongValue(intent.getStringExtra("order_id"), 0);
			payAmount = Utils.toStringValue(intent.getStringExtra("amount"), "");
		}
		subject = getResources().getString(R.string.guarantee_pay);

		closeBtnView = (ImageView) findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);

		itemOptView = (ImageView) findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		itemPhotoView = (ImageView) findViewById(R.id.itemPhoto);

		itemValView = (TextView) findViewById(R.id.itemVal);
		itemValView.setText(getResources().getString(R.string.money_rmb) + payAmount);

		payByBalanceView = (TextView) findViewById(R.id.payByBalance);
		payByBalanceView.setOnClickListener(activityListener);

		payByChannelsView = (TextView) findViewById(R.id.payByChannels);
		payByChannelsView.setOnClickListener(activityListener);

		// Shows the balance by replacing "#" in balance_left_text; if it is below the amount, e.g.
		// 30 < 50.5, the button is greyed and the click check refuses the payment. Exceptions are
		// swallowed, leaving guranteeVal unchanged.
		respProfileHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						String userStr = bundle.getString("user_info");
						if (!Utils.isNullOrEmpty(userStr)) {
							JSONObject userOb = new JSONObject(userStr);
							guranteeVal = "" + userOb.get("my_gurantee");
							payByBalanceView
									.setText(getString(R.string.pay_by_balance) + getString(R.string.balance_left_text).replace("#", guranteeVal));
							if (Utils.toDoubleValue(guranteeVal) < Utils.toDoubleValue(payAmount)) {
								payByBalanceView.setBackgroundResource(R.drawable.border_light_grey_radius);
								payByBalanceView.setTextColor(getResources().getColor(R.color.middle_grey));
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// solve problem of pulling pay_id
		prepayRespHandler = new MessageHandler() {
			// On success stores pay_id; on failure shows the server's ERROR_500 text if present,
			// otherwise a dialog whose OK closes the screen, and a parsing exception offers the
			// same close.
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						initialPayId = bundle.getString("pay_id");
					} else {
						String info = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(AddGuaranteeActivity.this, info, Toast.LENGTH_SHORT).show();
						} else {
							new android.app.AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											AddGuaranteeActivity.this.finish();
										}
									}).show();
						}
					}
				} catch (Exception e) {
					new android.app.AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									AddGuaranteeActivity.this.finish();
								}
							}).show();
				}
			}
		};

		// Both requests run concurrently; their handlers are assigned above, before the threads
		// start, because the threads read those fields when they finish.
		new PullPrepayThread().start();

		new PullProfileThread().start();

		// result of recording a guarantee paid through a pay channel
		guaranteeOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					if (state == LesConst.YES) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.cancel();
						}
						Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.guarantee_payed), Toast.LENGTH_SHORT).show();
						// Blocks further pay clicks and fills orderIdUpd and orderUpd with the
						// order id and "guarantee" before calling back().
						guaranteePayed = 1;
						orderIdUpd = "" + orderId;
						orderUpd = "guarantee";
						AddGuaranteeActivity.this.back();
					} else {
						// On failure only the dialog is closed and guaranteePayed stays 0 on this
						// channel path, so the pay buttons remain usable.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.cancel();
						}
						Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// result of paying guarantee by balance
		guaranteeByBalanceHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					if (state == LesConst.YES) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.cancel();
						}
						Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.guarantee_payed), Toast.LENGTH_SHORT).show();
						guaranteePayed = 1;
						orderIdUpd = "" + orderId;
						orderUpd = "guarantee";
						AddGuaranteeActivity.this.back();
					} else {
						// guaranteePayed was already set to 1 when the click sent this request and
						// is left that way here.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.cancel();
						}
						Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// END - solve problem of paying guarantee

		// START - alipay
		alipayHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG: {
						// Each return from PayTask restarts the poll count and asks the server,
						// whatever the result string says; the server's record decides the
						// outcome.
						alipayRespCheckedTimes = 0;
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG:
						Toast.makeText(AddGuaranteeActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}
			}
		};
		alipaySignHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						alipaySigned(bundle);
					} else {
						Toast.makeText(AddGuaranteeActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
		alipayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						String payment = bundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							// An empty payment means the server has not recorded it yet; polling
							// repeats until 150 checks, after which nothing further happens.
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							// The comparison needs at least four fields; fewer throws an index
							// exception, which the catch below treats like a failed poll and
							// retries.
							String[] pmtPs = payment.split(LesConst.VALUE_SP);
							// fields 1 and 3 of the payment record must match, otherwise the payment is suspicious
							if (!pmtPs[1].equals(pmtPs[3])) {
								new android.app.AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												AddGuaranteeActivity.this.finish();
											}
										}).show();
								return;
							}
							// save() records the guarantee only when optType starts with
							// "guarantee", which the payByChannels click sets.
							save();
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
		// END - alipay

		// below is wechatpay
		wechatpayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				// Cleared first so rescanWechatpay or a later click can start polling again; once
				// the limit is reached, only a new click restarts it.
				wechatpayScanning = false;
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						String payment = bundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							String[] pmtPs = payment.split(LesConst.VALUE_SP);
							if (!pmtPs[1].equals(pmtPs[3])) {
								new android.app.AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												AddGuaranteeActivity.this.finish();
											}
										}).show();
								return;
							}
							// Unlike the Alipay path, a success toast is shown before saving.
							Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
							save();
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
	 * Other optType values do nothing. Otherwise the save thread starts and a loading dialog is
	 * shown, which guaranteeOrderHandler closes.
	 */
	private void save() {
		if (optType == null || !optType.startsWith("guarantee")) {

		} else {
			guaranteeOrder();
			progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
			progressDialog.show();
		}
	}

	private void guaranteeOrder() {
		Thread updThread = new Thread() {
			public void run() {
				Message msg = new Message();
				pushGuaranteeData(msg);
				guaranteeOrderHandler.sendMessage(msg);
			}
		};
		updThread.start();
	}

	/**
	 * Sends the order id with opt_type PLUS to /profile/orders/updateguarantee; on an exception
	 * msg is still sent unchanged.
	 */
	private void pushGuaranteeData(Message msg) {
		Map<String, String> inputs = new HashMap<String, String>();
		inputs.put("order_id", "" + orderId);
		inputs.put("opt_type", AppConst.PLUS);
		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/updateguarantee";
			String response = new RequestWS().request(context, inputs, url);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The thread starts before the dialog is shown, which is why the handler checks isShowing
	 * before cancelling it.
	 */
	private void guaranteeByBalance() {
		Thread updThread = new Thread() {
			public void run() {
				Message msg = new Message();
				pushGuaranteeByBalanceData(msg);
				guaranteeByBalanceHandler.sendMessage(msg);
			}
		};
		updThread.start();

		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}

	/**
	 * Same shape as pushGuaranteeData, but sends upd_type MINUS to /profile/updategurantee to pay
	 * from the balance.
	 */
	private void pushGuaranteeByBalanceData(Message msg) {
		Map<String, String> inputs = new HashMap<String, String>();
		inputs.put("order_id", "" + orderId);
		inputs.put("upd_type", AppConst.MINUS);
		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/updategurantee";
			String response = new RequestWS().request(context, inputs, url);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also passed to showMoreOptsDialog and handles ids such as manItemsOpt, viewOpt and postOpt
	 * that onCreate never registers; viewOpt and postOpt do nothing.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.closeBtn == v.getId()) {
				AddGuaranteeActivity.this.finish();
			} else if (R.id.itemOpt == v.getId()) {
				AddGuaranteeActivity.this.showMoreOptsDialog(activityListener);
			} else if (R.id.viewOpt == v.getId() || R.id.postOpt == v.getId()) {

			} else {
				if (R.id.manItemsOpt == v.getId()) {
					Intent intent = new Intent(AddGuaranteeActivity.this, MyProductsActivity.class);
					AddGuaranteeActivity.this.startActivity(intent);
				} else if (R.id.payByBalance == v.getId() || R.id.payByChannels == v.getId()) {

					if (guaranteePayed == 1) {
						return;
					}
					if (AppConst.userState.isLoggedIn()) {
						if (R.id.payByBalance == v.getId()) {
							if (Utils.toDoubleValue(guranteeVal) < Utils.toDoubleValue(payAmount)) {
								Toast.makeText(AddGuaranteeActivity.this, getResources().getString(R.string.balance_out_of_limit), Toast.LENGTH_SHORT).show();
								return;
							}
							guaranteeByBalance();
							// Set as soon as the request is sent, before the server answers, so a
							// second tap cannot send another deduction.
							guaranteePayed = 1;
						} else {
							// Clears the old pay id and fetches a fresh one for WeChat Pay;
							// optType "guarantee" lets save() record the payment after either
							// channel.
							initialPayId = null;
							new PullPrepayThread().start();
							optType = "guarantee";
							try {
								JSONObject param = new JSONObject();
								param.put("order_id", "" + orderId);
								param.put("transaction", "guarantee");
								popupPayWindow(param);
							} catch (Exception e) {
							}
						}
					} else {
						// Pay actions need a logged-in user; otherwise the login window opens and
						// nothing is paid.
						AddGuaranteeActivity.this.popupLoginWindow(null);
					}
				} else {
				}
			}
		}
	};

}
