/*
 * Collects an advertiser's title, phone, WeChat ID and description, takes an Alipay payment, and
 * only then posts the ad. Tapping save validates the fields, asks the server to sign an order, and
 * runs the Alipay SDK with the signed order on a worker thread. It then polls the server for the
 * payment result, retrying a bounded number of times. On confirmation it validates and posts the
 * ad. Each network step runs on its own thread and reports back through a Handler created in
 * onCreate, so every UI reaction happens in that Handler's handleMessage.
 */
package com.xyz.together;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.PostAdWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;

public class PostAdActivity extends ActivityBase {
	// payment facilities
	// sdk flags
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Stays empty until alipaySigned stores the "payment_id" from the sign response; every
	 * scanAlipay query sends the value current at that moment.
	 */
	public String paymentId = "";

	private ImageView backBtnView;
	private TextView saveBtnView;

	/**
	 * Sent as "subject" in the order info map for signing.
	 */
	public String subject = "广告费";
	/**
	 * Read from the "pc" intent extra; checkData, alipay and submitData all refuse to continue
	 * while it is null or empty, and it is sent as "pc" for signing.
	 */
	public String proCode = null;

	/**
	 * Passed to every web service request and used as the parent of the mismatch warning dialog.
	 */
	private final Context context = this;

	// feedback controls
	private EditText feedbackTitleView;
	private EditText feedbackPhoneView;
	private EditText feedbackWeixinView;
	private EditText feedbackDescView;

	private Handler postHandler;
	// Payment handlers
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;

	// check response times
	private static int alipayRespCheckedTimes = 0;
	/**
	 * Works with the static counter above, which SDK_PAY_FLAG resets to 0 and rescanAlipay
	 * increments. Retries happen while the counter is below 10, so one payment makes at most 11
	 * result queries: the first scan plus rescans at counts 0 through 9. Because the counter is
	 * static, every instance of this activity shares it.
	 */
	private static final int maxPayRespCheckTimes = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_post_ad);

		Intent intent = getIntent();
		if (intent != null) {
			// Without an intent, proCode keeps its null default.
			this.proCode = Utils.toStringValue(
					intent.getStringExtra("pc"), null);
		}

		// register event for functions
		this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		// Both buttons share activityListener, which branches on the view id; that field is
		// initialized with the instance, so it is already set when onCreate runs.
		this.backBtnView.setOnClickListener(this.activityListener);

		this.saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		this.saveBtnView.setOnClickListener(this.activityListener);

		// get input fields
		this.feedbackTitleView = (EditText) this.findViewById(R.id.feedbackTitle);
		this.feedbackPhoneView = (EditText) this.findViewById(R.id.feedbackPhone);
		this.feedbackWeixinView = (EditText) this.findViewById(R.id.feedbackWeixin);
		this.feedbackDescView = (EditText) this.findViewById(R.id.feedbackDesc);

		// post
		this.postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(
								PostAdActivity.this,
								PostAdActivity.this.getResources().getString(
										R.string.DATA_POSTED),
								Toast.LENGTH_SHORT).show();

						Intent intent = new Intent(PostAdActivity.this,
								TabMainActivity.class);

						PostAdActivity.this.startActivity(intent);
					} else {
						String reason = msg.getData().getString(LesConst.SUBMIT);

						Toast.makeText(PostAdActivity.this, reason,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							PostAdActivity.this,
							PostAdActivity.this.getResources().getString(
									R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Receives the SDK's result string in msg.obj but does not inspect it. Whatever the SDK
		// returned, the server is polled, and the server's answer decides the outcome. Exceptions
		// are dropped silently.
		this.alipayHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG: {
						// Tips: 异步请求
						alipayRespCheckedTimes = 0;
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(PostAdActivity.this, "检查结果为：" + msg.obj,
								Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				} catch (Exception e) {
				}
			}
		};

		// On YES the bundle goes to alipaySigned; any other status shows a signing-failure toast
		// and nothing further runs.
		this.alipaySignHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if (result == LesConst.YES) {
						alipaySigned(data);
					} else {
						Toast.makeText(PostAdActivity.this, "签名失败！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// sign failed
				}
			}
		};

		// 最终的支付按同步返回为准
		this.alipayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if (result == LesConst.YES) {
						// The "payment" value is split on LesConst.VALUE_SP, and the ad is
						// submitted only when part 1 equals part 3. For example, parts p0,X,p2,X
						// submit, while p0,X,p2,Y show the warning, and confirming it finishes the
						// activity. A value with fewer than four parts throws; the catch below
						// turns that into another retry.
						String payMeta = data.getString("payment");
						if (!Utils.isNullOrEmpty(payMeta)) {
							String[] ids = payMeta.split(LesConst.VALUE_SP);

							if (!ids[1].equals(ids[3])) {
								new AlertDialog.Builder(PostAdActivity.this.context)
										.setTitle("警告")
										.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														PostAdActivity.this
																.finish();
													}
												}).show();
								return;
							}

							submitData();
						} else {
							// retry some times
							if (alipayRespCheckedTimes < PostAdActivity.maxPayRespCheckTimes) {
								// An empty payment value counts as not yet confirmed and is
								// retried.
								rescanAlipay();
							} else {
								Toast.makeText(
										PostAdActivity.this,
										PostAdActivity.this.getResources()
												.getString(R.string.paying_failed),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// retry some times
						if (alipayRespCheckedTimes < PostAdActivity.maxPayRespCheckTimes) {
							// A non-YES status is retried the same way, up to the limit.
							rescanAlipay();
						} else {
							Toast.makeText(
									PostAdActivity.this,
									PostAdActivity.this.getResources().getString(
											R.string.paying_failed),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// retry some times
					if (alipayRespCheckedTimes < PostAdActivity.maxPayRespCheckTimes) {
						// Any exception, including a malformed payment value, also uses up one
						// retry.
						rescanAlipay();
					} else {
						Toast.makeText(PostAdActivity.this,
								PostAdActivity.this.getResources().getString(R.string.paying_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	// buttons clicked
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.saveBtn == v.getId()) {
				// Validation gates only the start of payment; the ad itself is posted later, from
				// alipayRespHandler, after the server confirms the payment.
				if (PostAdActivity.this.checkData()) {
					PostAdActivity.this.alipay();
				}
			}
		}
	};

	// data check
	private boolean checkData() {
		// Checks the fields in order: slot, title, phone, WeChat, description. At the first
		// failure it toasts, focuses that field and returns false. Limits are 50 characters for
		// the first three fields and 200 for the description, so a 51-character title fails while
		// a 50-character one passes.
		if (Utils.isNullOrEmpty(this.proCode)) {
			Toast.makeText(this, "请选择广告位", Toast.LENGTH_SHORT).show();
			return false;
		}

		// titles
		String title = this.feedbackTitleView.getText().toString();

		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(this, "请输入广告主名称", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return false;
		} else if (title.length() > 50) {
			Toast.makeText(this, "广告主名称最多50 字符", Toast.LENGTH_SHORT)
					.show();
			this.feedbackTitleView.requestFocus();
			return false;
		}

		// phone
		String phone = this.feedbackPhoneView.getText().toString();

		if (Utils.isNullOrEmpty(phone)) {
			Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return false;
		} else if (phone.length() > 50) {
			Toast.makeText(this, "联系电话最多50 字符", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return false;
		}

		// weixin
		String weixin = this.feedbackWeixinView.getText().toString();

		if (Utils.isNullOrEmpty(weixin)) {
			Toast.makeText(this, "请输入微信", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return false;
		} else if (weixin.length() > 50) {
			Toast.makeText(this, "微信最多50 字符", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return false;
		}

		// description
		String desc = this.feedbackDescView.getText().toString();
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(this, "请输入广告描述", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return false;
		} else if (desc.length() > 200) {
			Toast.makeText(this, "广告描述最多200 字符", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return false;
		}

		return true;
	}

	/*
	 * submit
	 */
	private void submitData() {
		// Repeats the checkData rules on the field contents read at this moment, since the fields
		// stay editable while payment runs. A failure here only toasts and returns, even though
		// payment has already been confirmed.
		if(Utils.isNullOrEmpty(this.proCode)) {
			Toast.makeText(this, "请选择广告位", Toast.LENGTH_SHORT).show();
			return;
		}

		// titles
		String title = this.feedbackTitleView.getText().toString();

		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(this, "请输入广告主名称", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return;
		} else if (title.length() > 50) {
			Toast.makeText(this, "广告主名称最多50 字符", Toast.LENGTH_SHORT)
					.show();
			this.feedbackTitleView.requestFocus();
			return;
		}

		// phone
		String phone = this.feedbackPhoneView.getText().toString();

		if (Utils.isNullOrEmpty(phone)) {
			Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return;
		} else if (phone.length() > 50) {
			Toast.makeText(this, "联系电话最多50 字符", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return;
		}

		// weixin
		String weixin = this.feedbackWeixinView.getText().toString();

		if (Utils.isNullOrEmpty(weixin)) {
			Toast.makeText(this, "请输入微信", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return;
		} else if (weixin.length() > 50) {
			Toast.makeText(this, "微信最多50 字符", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return;
		}

		// description
		String desc = this.feedbackDescView.getText().toString();
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(this, "请输入广告描述", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return;
		} else if (desc.length() > 200) {
			Toast.makeText(this, "广告描述最多200 字符", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return;
		}

		// The filter runs after the length check, so the 200-character limit applies to the
		// unfiltered text.
		desc = Utils.filterText(desc, "");

		// The WeChat ID is sent under "em" with a fixed prefix, and "s" is always "ad".
		final Map<String, String> adInfoMap = new HashMap<String, String>();
		adInfoMap.put("title", title);
		adInfoMap.put("phone", phone);
		adInfoMap.put("em", "微信：" + weixin);
		adInfoMap.put("d", desc);
		adInfoMap.put("s", "ad");

		new Thread() {
			public void run() {
				// A Looper is prepared on this worker thread and quit before Looper.loop, so the
				// thread ends after the request finishes.
				Looper.prepare();
				PostAdWS webServiceProxy = new PostAdWS();
				String jsonString = webServiceProxy.request(
						PostAdActivity.this.context, adInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(jsonString, msg);
				// postHandler turns the wrapped status and data into the success or failure toast.
				PostAdActivity.this.postHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	// 查询订单支付结果
	private void scanAlipay() {
		// Makes exactly one query with the current paymentId; alipayRespHandler decides whether to
		// query again.
		new Thread() {
			String result = "";

			public void run() {
				CheckoutAlipaySynNoticeWS alipayRespProxy = new CheckoutAlipaySynNoticeWS();
				result = alipayRespProxy.request(PostAdActivity.this.context,
						PostAdActivity.this.paymentId);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				PostAdActivity.this.alipayRespHandler.sendMessage(msg);
			}
		}.start();
	}

	// 查询订单支付结果
	private void rescanAlipay() {
		// Schedules one more scan about 500 ms later.
		new Thread() {
			public void run() {
				try {
					// This sleep runs on its own thread, so the thread that delivers
					// alipayRespHandler messages is not blocked before the next query.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				scanAlipay();
			}
		}.start();
		// The count rises right away on the calling thread, before the delayed scan runs, so the
		// limit check in alipayRespHandler already sees it.
		++PostAdActivity.alipayRespCheckedTimes;
	}

	/**
	 * When proCode is empty, shows a warning dialog whose button finishes the activity; otherwise
	 * it starts signing.
	 */
	private void alipay() {
		if (TextUtils.isEmpty(this.proCode)) {
			new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("需要配置交易类型")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface,
										int i) {
									PostAdActivity.this.finish();
								}
							}).show();
		} else {
			// 先后台签名
			alipaySign(getAlipayOrderInfo());
		}
	}

	/**
	 * Builds the two-entry map that the server signs: subject and "pc".
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", this.subject);
		orderInfoMap.put("pc", this.proCode);

		return orderInfoMap;
	}

	// 从服务端请求签名
	private void alipaySign(final Map<String, String> orderInfoMap) {
		// Sends the order map to the server for signing; the wrapped reply goes to
		// alipaySignHandler.
		new Thread() {
			String result = "";

			public void run() {
				CheckoutAlipaySignWS alipaySignProxy = new CheckoutAlipaySignWS();
				result = alipaySignProxy.request(PostAdActivity.this.context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				PostAdActivity.this.alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Needs both "order_info" and "payment_id" from the server. paymentId is assigned before the
	 * check, so it holds whatever the reply carried even when signing is rejected.
	 */
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		this.paymentId = data.getString("payment_id");

		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(this.paymentId)) {
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread rather than
		// the UI thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PostAdActivity.this);
				// 调用支付接口
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The raw SDK result travels as msg.obj under SDK_PAY_FLAG; from there
				// alipayHandler starts polling the server.
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
}
