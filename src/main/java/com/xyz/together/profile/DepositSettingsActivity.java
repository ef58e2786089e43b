/*
 * Lets the user pick one of three deposit options, pay for it through the Alipay SDK or a WeChat
 * payment web page, and confirm the payment by polling the server before the chosen deposit type
 * is saved. onCreate wires the views, builds one handler per server reply, and starts two worker
 * threads: one fetches the prepay id needed for WeChat and one fetches the profile that shows the
 * current deposit. Each network call runs on its own thread, wraps the response into a Message and
 * posts it to the matching handler. The handlers then pick the next step: sign, pay, poll again,
 * save or report. The fields depType, paymentId, initialPayId and the two static retry counters
 * are shared between the click handlers, the worker threads and the response handlers.
 */
package com.xyz.together.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DepositSettingsActivity extends ActivityBase {
	/**
	 * Kept as a field so anonymous threads and dialog builders can reach the activity without
	 * qualifying `this`.
	 */
	private final Context context = this;

	// 返回按钮
	private ImageView backBtnView;
	
	private TextView moneyValView;
	
	private LinearLayout dep1View;
	
	private LinearLayout dep2View;
	
	private LinearLayout dep3View;
	
	private TextView contactUsBtnView;
	
	// 保存中的进度提示框
	public Dialog progressDialog;
	
	// 预支付标识
	private String initialPayId = null;
	/**
	 * Set while a WeChat status poll is in flight or waiting, so a repeated WeChat tap does not
	 * start a second polling chain.
	 */
	private boolean wechatpayScanning = false;
	
	// 保存后是否返回上一画面（1：返回上一画面，其他：跳转到设置画面）
	private int isBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deposit_settings);

		Intent intent = this.getIntent();
		if (intent.getExtras() != null) {
			// Defaults to 0 when "back" is absent or not numeric, so after saving the user goes to
			// SettingsActivity unless the caller passed "1".
			isBack = Utils.toIntValue(intent.getStringExtra("back"), 0);
		}

	    // 返回按钮
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// 各种广告
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		// 我的保证金
		moneyValView = (TextView) findViewById(R.id.moneyVal);
		
	    // 保证金选项1
		dep1View = (LinearLayout) findViewById(R.id.dep1);
		dep1View.setOnClickListener(activityListener);
		
		// 保证金选项2
		dep2View = (LinearLayout) findViewById(R.id.dep2);
		dep2View.setOnClickListener(activityListener);
		
		// 保证金选项3
		dep3View = (LinearLayout) findViewById(R.id.dep3);
		dep3View.setOnClickListener(activityListener);
		
	    // 联系客服按钮
		contactUsBtnView = (TextView) findViewById(R.id.contactUsBtn);
		contactUsBtnView.setOnClickListener(activityListener);
		 
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		// The pay_id stored here is required before WeChat payment can start. If the reply carries
		// a server error message only a toast is shown; any other failure shows a dialog that
		// closes the screen.
		prepayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = null;
				try {
					int errorCode = msg.what;
					data = msg.getData();

					// 响应成功的场合
					if (errorCode == LesConst.YES) {
						initialPayId = data.getString("pay_id");
					} else {
						// A server message means a known error, so the screen stays open; only an
						// error without a message leads to the closing dialog below.
						String errMsg = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(DepositSettingsActivity.this, errMsg,
									Toast.LENGTH_SHORT).show();
							return;
						}

						new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次连接不可用，请重新加载")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 关闭当前画面
												finish();
											}
										}).show();
					}
				} catch (Exception e) {
					new AlertDialog.Builder(context)
							.setTitle("警告")
							.setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// 关闭当前画面
											finish();
										}
									}).show();
				}
			}
		};
		
		// 解析我的个人信息,用来展示我的保证金
		respProfileHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = null;
				try {
					int errorCode = msg.what;
					data = msg.getData();

					// 获取个人信息成功
					if (errorCode == LesConst.YES) {
						// 获取个人信息
						String userInfoStr = data.getString("user_info");
						if (!Utils.isNullOrEmpty(userInfoStr)) {
							// If "my_gurantee" is missing, get throws and the empty catch leaves
							// the amount view unchanged.
							JSONObject userInfo = new JSONObject(userInfoStr);

							// 我的保证金金额
							Object myGurantee = userInfo.get("my_gurantee");
							
							// Concatenation turns any JSON value type, number or string, into
							// display text.
							String myGuranteeVal = "" + myGurantee;
							
							// 我的保证金
							moneyValView.setText(myGuranteeVal);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		
		// 支付宝回调数据
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int errorCode = msg.what;
					switch (errorCode) {
					// 支付宝SDK调用结束，向服务端检查交易状态
					case SDK_PAY_FLAG: {
						// The SDK result string is not inspected here; the counter is reset and
						// the server is asked for the real transaction state.
						alipayRespCheckedTimes = 0;
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(DepositSettingsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				} catch(Exception ex) {
				}
			}
		};
		
		// 支付宝签名后的数据
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = null;
				try {
					int errorCode = msg.what;
					data = msg.getData();

					// 响应成功的场合
					if (errorCode == LesConst.YES) {
						alipaySigned(data);
					} else {
						Toast.makeText(DepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
				}
			}
		};
		
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = null;
				try {
					int errorCode = msg.what;
					data = msg.getData();

					// 响应成功的场合
					if (errorCode == LesConst.YES) {
						String paymentMsg = data.getString("payment");
						if (Utils.isNullOrEmpty(paymentMsg)) {
							// Polling ends after maxPayRespCheckTimes retries. For example, with
							// 10 retries the server is asked 11 times in all (the first scan plus
							// rescans at counts 0 through 9), about 5 s of added waiting.
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							} else {
								Toast.makeText(DepositSettingsActivity.this, 
										getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
							}
						} else {
							// 验证支付交易是否有效
							String [] paymentInfoFld = paymentMsg.split(LesConst.VALUE_SP);
							
							// The reply is split on LesConst.VALUE_SP and fields 1 and 3 must
							// match. A reply with fewer than four fields throws, and the catch
							// below treats it like a failed check and polls again.
							if (!paymentInfoFld[1].equals(paymentInfoFld[3])) {
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// 关闭当前画面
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
						} else {
							Toast.makeText(DepositSettingsActivity.this, 
									getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception ex) {
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					} else {
						Toast.makeText(DepositSettingsActivity.this, 
								getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared on every reply; rescanWechatpay sets it again if polling continues, so
				// the flag is false only once a chain has ended.
				wechatpayScanning = false;
				Bundle data = null;
				try {
					int errorCode = msg.what;
					data = msg.getData();

					// 响应成功的场合
					if (errorCode == LesConst.YES) {
						String paymentMsg = data.getString("payment");
						if (Utils.isNullOrEmpty(paymentMsg)) {
							// With 120 retries and a 1 s pause each, WeChat polling lasts about
							// two minutes and 121 requests before the timeout toast.
							if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
								rescanWechatpay();
							} else {
								Toast.makeText(DepositSettingsActivity.this, 
										getResources().getString(R.string.paying_overtime), Toast.LENGTH_SHORT).show();
							}
						} else {
							// 验证支付交易是否有效
							String [] paymentInfoFld = paymentMsg.split(LesConst.VALUE_SP);
							
							if (!paymentInfoFld[1].equals(paymentInfoFld[3])) {
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// 关闭当前画面
												finish();
											}
										}).show();
								
								return;
							}
							
							// Unlike the Alipay path, a success toast is shown before saving.
							Toast.makeText(DepositSettingsActivity.this, 
									getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();

							save();
						}
					} else {
						if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
							rescanWechatpay();
						} else {
							Toast.makeText(DepositSettingsActivity.this, 
									getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception ex) {
					if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
						rescanWechatpay();
					} else {
						Toast.makeText(DepositSettingsActivity.this, 
								getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		
		// Handles the reply to pushData. The progress dialog is closed first so it never outlives
		// the request, whatever the outcome.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// 停止进展状态提示框
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}

					Bundle data = msg.getData();

					// 保存成功
					if (msg.what == LesConst.YES) {
						// isBack decides the destination: 1 returns to the caller, any other value
						// opens SettingsActivity and closes this screen.
						if (isBack == 1) {
							// 返回上一画面
							back();
						} else {
							// 跳转到设置画面
							Intent intent = new Intent(DepositSettingsActivity.this, SettingsActivity.class);

							startActivity(intent);

							// 关闭当前画面
							finish();
						}
						return;
					}

					// session过期的场合
					String isExpired = data.getString(LesConst.LOGGED_IN);
					// A non-empty LOGGED_IN value marks an expired session, which takes priority
					// over any error message.
					if (!Utils.isNullOrEmpty(isExpired)) {
						popupLoginWindow(null);
						return;
					}

					String errMsg = data.getString(LesConst.ERROR_500);

					if (!Utils.isNullOrEmpty(errMsg)) {
						Toast.makeText(DepositSettingsActivity.this, errMsg,	Toast.LENGTH_SHORT).show();
						return;
					}

					// Reached when the save failed without a session flag or a server message.
					Toast.makeText(DepositSettingsActivity.this,
							getResources().getString(R.string.CONN_NOT_AVAILABLE),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(DepositSettingsActivity.this,
							getResources().getString(R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}

			}
		};

		// 获取付款所需的数据
		new PullPrepayThread().start();

		// 获取我的个人信息,用来展示我的保证金
		new PullProfileThread().start();
	}
	
	// 各个按钮的点击处理
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				// 返回按钮
				back();
			} else if (R.id.dep1 == v.getId() ||
					R.id.dep2 == v.getId() ||
					R.id.dep3 == v.getId()) {
				// The deposit option comes from the tapped view's tag and is reused later for the
				// order info, the WeChat URL and the save request.
				depType = (String) v.getTag();
				
				JSONObject json;
				
				try {
					json = new JSONObject();
					json.put("pay_key", depType);
					json.put("transaction", "guarantee");

					// The payment window inherited from ActivityBase leads back into alipayClicked
					// or wechatpayClicked below.
					popupPayWindow(json);
				} catch (Exception e1) {
				}
			} else if (R.id.contactUsBtn == v.getId()) {
				Intent intent = new Intent(DepositSettingsActivity.this, AboutMembershipActivity.class);
				startActivity(intent);
			}
		}
	};

	// 用户点击支付宝的场合
	@Override
	public void alipayClicked() {
		alipay();
	}

	// 用户点击微信的场合
	@Override
	public void wechatpayClicked() {
		// WeChat needs the pay id fetched by PullPrepayThread; until that reply arrives the tap
		// only shows a waiting toast.
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The payment page receives the option, payer and prepay id as query parameters; the page
		// itself is shown in WebPageActivity.
		String url = getResources().getString(R.string.wechat_pay_web_link) +
				"?pc=" + depType +
				"&pay_type=gurantee" +
				"&payer_id=" + AppConst.userState.getUserId() +
				"&pay_id=" + initialPayId;

		Bundle bd = new Bundle();
		bd.putString("url" , url);
		bd.putString("title" , getResources().getString(R.string.wechatpay_text));

		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtras(bd);
		startActivity(intent);
		
		// The counter is reset on every tap, but a new poll starts only if no chain is running, so
		// an existing chain simply gets its full retry budget back.
		wechatpayRespCheckedTimes = 0;
		if (!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}

	/**
	 * Static, so the count is shared by every instance of this activity.
	 */
	private static int wechatpayRespCheckedTimes;
	private final static int maxWechatPayRespCheckTimes = 120;
	
	private Handler wechatpayRespHandler;
	
	// 交易状态检查处理
	private void scanWechatpay() {
		Thread postThread = new Thread() {
			@Override
			public void run() {
				CheckoutWechatpaySynNoticeWS wechatpaySynNoticeWS = new CheckoutWechatpaySynNoticeWS();

				String response = wechatpaySynNoticeWS.request(context, initialPayId);

				Message msg = new Message();
				MsgWrapper.wrap(response,msg);

				wechatpayRespHandler.sendMessage(msg);
			}
		};
		postThread.start();
	}

	// 交易状态重新检查处理
	private void rescanWechatpay() {
		// Marked before the delayed scan starts, so a tap during the 1 s pause does not start a
		// parallel poll.
		wechatpayScanning = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				scanWechatpay();
			}
		}.start();
		// Incremented on the caller's thread right after the sleeping thread starts, so the limit
		// check in the handler sees the new count.
		wechatpayRespCheckedTimes++;
	}
	
	// 支付宝SDK返回的结果
	private Handler alipayHandler;
	
	// 异步获取预支付标识
	class PullPrepayThread extends Thread {
		@Override
		public void run() {
			Message postMsg = new Message();
			pullPrepayData(postMsg);
			prepayRespHandler.sendMessage(postMsg);
		}
	}

	// 异步获取我的简介信息,为了显示我的保证金
	class PullProfileThread extends Thread {
		@Override
		public void run() {
			Message postMsg = new Message();
			pullProfileData(postMsg);
			respProfileHandler.sendMessage(postMsg);
		}
	}

	// 交易状态检查处理
	private void scanAlipay() {
		Thread postThread = new Thread() {
			@Override
			public void run() {
				CheckoutAlipaySynNoticeWS alipaySynNoticeWS = new CheckoutAlipaySynNoticeWS();

				String response = alipaySynNoticeWS.request(context, paymentId);

				Message msg = new Message();
				MsgWrapper.wrap(response,msg);

				alipayRespHandler.sendMessage(msg);
			}
		};
		postThread.start();
	}

	// 交易状态重新检查处理
	private void rescanAlipay() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				scanAlipay();
			}
		}.start();
		// Same counting scheme as WeChat, but with a 500 ms pause and the smaller limit below.
		alipayRespCheckedTimes++;
	}
	
	/**
	 * Reset to 0 each time the Alipay SDK returns, so every payment attempt gets a fresh retry
	 * budget.
	 */
	private static int alipayRespCheckedTimes;
	private final static int maxPayRespCheckTimes = 10;

	private Handler prepayRespHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;

	private Handler respProfileHandler;
	private Handler postHandler;
	/**
	 * Values of msg.what that alipayHandler uses to tell its message kinds apart.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	
	// 获取付款所需的数据(服务端)
	private void pullPrepayData(Message postMsg) {
		try {
			HashMap<String, String> parameter =  new HashMap<String, String>();

			// 提交请求
			RequestWS reqVal = new RequestWS();
			// No parameters are sent; the reply's pay_id is read by prepayRespHandler.
			String resString = reqVal.request(context, parameter, LesConst.WEB_SERVICE_ROOT + "/app/prepay");
			
			MsgWrapper.wrap(resString,postMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取我的简介信息(服务端)
	private void pullProfileData(Message postMsg) {
		try {
			// 获取上一次保存的登陆时间信息
			String lastLogin = Utils.readFile("last_login.together.ini");

			// 记录本次登陆时间信息
			Utils.saveFile("last_login.together.ini", Utils.getCurrentTime());

			Map<String, String> parameter = new HashMap<String, String>();

			// The current time is saved before the request, so the next profile fetch sends this
			// visit's time; on the first run nothing is sent.
			if (!Utils.isNullOrEmpty(lastLogin)) {
				parameter.put("last_login", lastLogin);
			}

			// 提交请求
			RequestWS reqVal = new RequestWS();
			String resString = reqVal.request(context, parameter, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			
			MsgWrapper.wrap(resString,postMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 当前点击的保证金的类型
	public String depType = null;

	// 调用支付宝支付需要的数据 
	public String paymentId = "";
	public String subject = "发布人交易保证金";

	// 获取支付宝支付订单信息
	private void alipay() {
		// Without a selected option no order can be built, so the dialog closes the screen instead
		// of continuing.
		if (TextUtils.isEmpty(depType)) {
			new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("需要配置交易类型")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
			return;
		}

		// 服务器获取支付宝签名...
		alipaySign(getAlipayOrderInfo());
	}
	
	/**
	 * Only the subject and option code are sent; the server builds and signs the full order info.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// 签名后的orderInfo由服务端返回
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", depType);

		return orderInfoMap;
	}
	
	private void alipaySign(final Map<String, String> orderInfoMap) {
		Thread postThread = new Thread() {
			@Override
			public void run() {
				CheckoutAlipaySignWS alipaySignWS = new CheckoutAlipaySignWS();

				String response = alipaySignWS.request(context, orderInfoMap);

				Message msg = new Message();
				MsgWrapper.wrap(response,msg);

				alipaySignHandler.sendMessage(msg);
			}
		};
		postThread.start();
	}

	// 订单信息签名完成后
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		// paymentId is stored before validation, and scanAlipay later polls with this id.
		paymentId = data.getString("payment_id");
		
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(DepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(DepositSettingsActivity.this);
				// PayTask.pay blocks until the Alipay flow ends, which is why it runs on its own
				// thread and reports back through alipayHandler.
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		// 在子线程中调用支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	class PostDataThread extends Thread {
		@Override
		public void run() {
			Message postMsg = new Message();
			pushData(postMsg);
			postHandler.sendMessage(postMsg);
		}
	}

	// 保存数据的处理
	private void save() {
		// The request thread starts before the dialog is created; postHandler checks for null and
		// for isShowing before cancelling it.
		Thread postThread = new PostDataThread();
		postThread.start();
		progressDialog = createLoadingDialog(context, getResources()
				.getString(R.string.saving));
		progressDialog.show();
	}

	/**
	 * 交易记录数据提交(服务端的处理)
	 */
	private void pushData(Message postMsg) {
		// Only the selected option is sent; the server is expected to link it to the confirmed
		// payment.
		Map<String, String> parameter = new HashMap<String, String>();
		
		// 保证金类型
		parameter.put("dep_type", depType);
		
		// Exceptions are only printed. The thread still posts the message afterwards, so
		// postHandler always runs and closes the progress dialog.
		try {
			RequestWS reqVal = new RequestWS();

			String resString = reqVal.request(context, parameter, LesConst.WEB_SERVICE_ROOT
					+ "/profile/savegurantee");

			MsgWrapper.wrap(resString,postMsg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
