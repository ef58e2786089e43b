/*
 * Lets the user pick a broker deposit tier, pay it by Alipay or WeChat Pay, and then record the
 * deposit against the business id passed in the intent. Each network call runs on its own worker
 * thread. Each one hands its wrapped response to one of several Handler fields, which then starts
 * the next step: prepay id fetch, Alipay signing, the Alipay SDK payment, repeated server checks
 * of the payment result, and finally the save request. The chosen tier in depType, the payment ids
 * and the static retry counters are shared between these steps. A tier must be tapped before
 * either pay button, and the prepay id must have arrived before WeChat Pay can start.
 */
package com.xyz.together.broker;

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
import com.xyz.together.webservice.endpoint.broker.SaveBrokerDepositWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen state lives in instance fields, but the two retry counters are static, so their counts
 * carry over between instances of this screen until a new payment attempt resets them.
 */
public class BrokerDepositSettingsActivity extends ActivityBase
{
	private final Context context = this;
	/**
	 * Pay id returned by the prepay request started in onCreate; null until that response arrives,
	 * and wechatpayClicked refuses to proceed while it is null or empty.
	 */
	private String initialPayId = null;

	/**
	 * Message codes for alipayHandler: SDK_PAY_FLAG carries the PayTask result string and triggers
	 * the server-side check, and SDK_CHECK_FLAG shows msg.obj in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Counts Alipay result retries; with the limit of 10 and a 500 ms pause, a payment is checked
	 * at most 11 times (the first check plus 10 retries), about five seconds of waiting.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 10;

	/**
	 * WeChat Pay retries pause 1000 ms each, so the limit of 120 gives the user about two minutes
	 * to finish paying in the web page.
	 */
	private static int wechatpayRespCheckedTimes = 0;
	private static final int maxWechatPayRespCheckTimes = 120;

	/**
	 * 1 when the caller passed back=1, which makes a successful save return with back() instead of
	 * opening BrokerAccountActivity.
	 */
	private int isBack;
	/**
	 * Business id from the biz_id extra; 0 means missing or unparsable and triggers the parameter
	 * error in onCreate.
	 */
	private long bizId;

	private ImageView backBtnView;
	private LinearLayout dep1View;
	private LinearLayout dep2View;
	private LinearLayout dep3View;
	private LinearLayout dep4View;
	private LinearLayout dep5View;
	private LinearLayout dep6View;
	private TextView contactUsBtnView;

	public Dialog progressDialog;
	private Handler postHandler;

	private Handler prepayRespHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	/**
	 * True while a WeChat result check is in flight or waiting to retry. Repeated taps on the
	 * WeChat button then only reset the counter instead of starting a second polling chain.
	 */
	private boolean wechatpayScanning = false;

	/**
	 * Set by alipaySigned from the sign response and used by scanAlipay to ask the server for that
	 * payment's result.
	 */
	public String paymentId = "";
	public String subject = "发布人交易保证金";
	/**
	 * Tier code taken from the tapped deposit view's tag; sent as pc to Alipay signing and in the
	 * WeChat link, and as dep_type when saving.
	 */
	public String depType = null;

	@Override
	public void alipayClicked()
	{
		alipay();
	}

	@Override
	public void wechatpayClicked()
	{
		if(Utils.isNullOrEmpty(initialPayId))
		{
			Toast.makeText(BrokerDepositSettingsActivity.this, "数据准备中...", Toast.LENGTH_SHORT).show();

			return;
		}

		String url = getResources().getString(R.string.wechat_pay_web_link);
		// The link carries the tier, the fixed pay_type, the current user id and the prepay id,
		// which the result check below also polls with.
		url += "?pc=" + depType + "&pay_type=gurantee&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;

		Bundle bundle=new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));

		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		// Each click restarts the 120-check budget, while the scanning flag keeps only one polling
		// chain alive across repeated clicks.
		wechatpayRespCheckedTimes = 0;
		if(!wechatpayScanning)
		{
			wechatpayScanning = true;
			scanWechatpay();
		}
	}

	/**
	 * Runs one result check for initialPayId off the main thread and delivers the wrapped response
	 * to wechatpayRespHandler, which decides whether to poll again.
	 */
	private void scanWechatpay()
	{
		new Thread()
		{
		public void run()
		{
			String response = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);

			Message message = new Message();
			MsgWrapper.wrap(response, message);

			wechatpayRespHandler.sendMessage(message);
		}
		}.start();
	}

	private void rescanWechatpay()
	{
		// Set before the delay so that a click during the one-second sleep does not start a
		// parallel check.
		wechatpayScanning = true;
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}

				scanWechatpay();
			}
		}.start();

		// Incremented at once on the calling thread, before the delayed check runs, so the
		// handler's limit test already counts this retry.
		wechatpayRespCheckedTimes += 1;
	}

	/**
	 * Fills msg from the server's /app/prepay response, sent with an empty parameter map; on an
	 * exception msg is left as created.
	 */
	private void pullPrepayData(Message msg)
	{
		try
		{
			String response = null;
			HashMap<String, String> paramMap = new HashMap<String, String>();
			RequestWS requestWS = new RequestWS();

			String url = LesConst.WEB_SERVICE_ROOT + "/app/prepay";
			response = requestWS.request(context, paramMap, url);

			MsgWrapper.wrap(response, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Started at the end of onCreate, after prepayRespHandler is assigned, because it sends its
	 * result to that field.
	 */
	class PullPrepayThread extends Thread
	{
		public void run()
		{
			Message message = new Message();
			pullPrepayData(message);

			prepayRespHandler.sendMessage(message);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_deposit_settings);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(null != bundle)
		{
			// biz_id is read as a string extra and parsed with a default of 0; the back flag is
			// read and parsed the same way straight from the intent.
			bizId = Utils.toLongValue(bundle.getString("biz_id"), 0);
			isBack = Utils.toIntValue(intent.getStringExtra("back"), 0);
		}

		// Without a business id the save request has nothing to attach the deposit to, so the
		// screen reports a parameter error and goes back; the setup below still runs.
		if(0 == bizId)
		{
			Toast.makeText(this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();

			back();
		}

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		dep1View = (LinearLayout)findViewById(R.id.dep1);
		dep1View.setOnClickListener(activityListener);
		dep2View = (LinearLayout)findViewById(R.id.dep2);
		dep2View.setOnClickListener(activityListener);
		dep3View = (LinearLayout)findViewById(R.id.dep3);
		dep3View.setOnClickListener(activityListener);

		contactUsBtnView = (TextView)findViewById(R.id.contactUsBtn);
		contactUsBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);

		prepayRespHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int status = msg.what;
					Bundle bundle = msg.getData();

					if(LesConst.YES == status)
					{
						// Only the pay_id is kept, and WeChat Pay stays blocked until this line
						// has run.
						initialPayId = bundle.getString("pay_id");
					}
					else
					{
						String errMsg = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errMsg))
						{
							Toast.makeText(BrokerDepositSettingsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// With no server message the screen cannot go on without a prepay id,
							// so confirming the dialog closes it.
							new AlertDialog.Builder(context)
									.setTitle("警告")
									.setMessage("本次连接不可用，请重新加载")
									.setPositiveButton("确定", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											finish();
										}
									}).show();
						}
					}
				}
				catch(Exception e)
				{
					new AlertDialog.Builder(context)
							.setTitle("警告")
							.setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							}).show();
				}
			}
		};

		// Receives the PayTask result. The result string itself is not inspected here, because
		// success is decided only by the server check that follows.
		alipayHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					switch(msg.what)
					{
						// A fresh payment result resets the retry counter before the first server
						// check, so each payment gets the full retry budget.
						case SDK_PAY_FLAG:
						{
							// 检查支付宝订单支付结果
							alipayRespCheckedTimes = 0;
							scanAlipay();

							break;
						}

						case SDK_CHECK_FLAG:
						{
							Toast.makeText(BrokerDepositSettingsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();

							break;
						}

						default:
							break;
					}
				}
				catch(Exception e)
				{
				}
			}
		};

		// On success the sign response goes to alipaySigned, which still checks that order_info
		// and payment_id are present.
		alipaySignHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int status = msg.what;
					Bundle bundle = msg.getData();

					if(LesConst.YES == status)
					{
						alipaySigned(bundle);
					}
					else
					{
						Toast.makeText(BrokerDepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e)
				{
				}
			}
		};

		// Retries while the count is below the limit whenever the server reports failure, returns
		// no payment yet, or the response cannot be parsed.
		alipayRespHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int status = msg.what;
					Bundle bundle = msg.getData();

					if(LesConst.YES == status)
					{
						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment))
						{
							if(alipayRespCheckedTimes < maxPayRespCheckTimes)
							{
								// 再次检查支付宝订单支付结果
								rescanAlipay();
							}
							else
							{
								Toast.makeText(BrokerDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							// The payment string must split into at least four parts. Fewer throws
							// an index exception, which the catch below treats like an unpaid
							// result and retries.
							String[] paymentValues = payment.split(LesConst.VALUE_SP);

							// Parts 1 and 3 must match before the deposit is saved; a mismatch
							// shows a fraud warning and closes the screen without saving.
							if(!paymentValues[1].equals(paymentValues[3]))
							{
								new AlertDialog.Builder(context)
										.setTitle("警告")
										.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												finish();
											}
										}).show();

								return;
							}

							save();
						}
					}
					else
					{
						if(alipayRespCheckedTimes < maxPayRespCheckTimes)
						{
							// 再次检查支付宝订单支付结果
							rescanAlipay();
						}
						else
						{
							Toast.makeText(BrokerDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch(Exception e)
				{
					if(alipayRespCheckedTimes < maxPayRespCheckTimes)
					{
						// 再次检查支付宝订单支付结果
						rescanAlipay();
					}
					else
					{
						Toast.makeText(BrokerDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		wechatpayRespHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Cleared first so that every outcome, including the toast paths that stop
				// polling, lets the next button click start a new chain; rescanWechatpay sets it
				// again when retrying.
				wechatpayScanning = false;
				try
				{
					int status = msg.what;
					Bundle bundle = msg.getData();

					if(LesConst.YES == status)
					{
						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment))
						{
							if(wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes)
							{
								// 再次检查微信支付结果
								rescanWechatpay();
							}
							else
							{
								// An empty payment after the final check means the user did not
								// finish in time, so the overtime message is shown instead of the
								// failure one.
								Toast.makeText(BrokerDepositSettingsActivity.this, getResources().getString(R.string.paying_overtime), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							String[] paymentValues = payment.split(LesConst.VALUE_SP);

							if(!paymentValues[1].equals(paymentValues[3]))
							{
								new AlertDialog.Builder(context)
										.setTitle("警告")
										.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												finish();
											}
										}).show();

								return;
							}

							// 微信付款成功
							Toast.makeText(BrokerDepositSettingsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();

							save();
						}
					}
					else
					{
						if(wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes)
						{
							// 再次检查微信支付结果
							rescanWechatpay();
						}
						else
						{
							Toast.makeText(BrokerDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch(Exception e)
				{
					if(wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes)
					{
						// 再次检查微信支付结果
						rescanWechatpay();
					}
					else
					{
						Toast.makeText(BrokerDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// post
		postHandler = new MessageHandler()
		{
			// Closes the saving dialog, then either leaves or opens the account screen on success,
			// asks for login when the LOGGED_IN key is set, or shows the server or connection
			// error.
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if(null != progressDialog && progressDialog.isShowing())
					{
						progressDialog.cancel();
					}

					Bundle bundle = msg.getData();
					if(LesConst.YES == msg.what)
					{
						if(1 == isBack)
						{
							back();
						}
						else
						{
							Bundle bundle_ = new Bundle();
							// The account screen gets the same business id, as a string extra like
							// the one this screen received.
							bundle_.putString("biz_id", "" + bizId);

							Intent intent_ = new Intent(BrokerDepositSettingsActivity.this, BrokerAccountActivity.class);
							intent_.putExtras(bundle_);
							startActivity(intent_);

							finish();
						}
					}
					else if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN)))
					{ // 登录对象失效
						popupLoginWindow(null);
					}
					else
					{
						String errMsg = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errMsg))
						{
							Toast.makeText(BrokerDepositSettingsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
						}
						else
						{
							String warnMsg = getResources().getString(R.string.CONN_NOT_AVAILABLE);
							Toast.makeText(BrokerDepositSettingsActivity.this, warnMsg, Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch(Exception e)
				{
					String tipsMsg = getResources().getString(R.string.DATA_POSTING_FAILED);
					Toast.makeText(BrokerDepositSettingsActivity.this, tipsMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 向服务器获取prepay_id
		new PullPrepayThread().start();
	}

	/**
	 * The three tier views share one listener. Their tag sets depType before the inherited pay
	 * window opens, so either pay button sees the chosen tier.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int btnId = view.getId();
			if(R.id.backBtn == btnId)
			{
				back();
			}
			else if(R.id.dep1 == btnId || R.id.dep2 == btnId || R.id.dep3 == btnId)
			{
				depType = (String)view.getTag();

				popupPayWindow(null);
			}
			else if(R.id.contactUsBtn == btnId)
			{
				Intent intent = new Intent(BrokerDepositSettingsActivity.this, AboutMembershipActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Asks the server whether paymentId has been paid and hands the wrapped answer to
	 * alipayRespHandler.
	 */
	private void scanAlipay()
	{
		new Thread()
		{
			public void run()
			{
				String response = new CheckoutAlipaySynNoticeWS().request(context, paymentId);

				Message message = new Message();
				MsgWrapper.wrap(response, message);

				alipayRespHandler.sendMessage(message);
			}
		}.start();
	}

	private void rescanAlipay()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}

				scanAlipay();
			}
		}.start();

		// Incremented right away on the caller's thread, before the delayed check runs, so the
		// handler's limit test counts this retry.
		alipayRespCheckedTimes += 1;
	}

	private void alipay()
	{
		// Alipay signing needs a tier; without one the dialog's button closes the screen.
		if(TextUtils.isEmpty(depType))
		{
			new AlertDialog.Builder(this).setTitle("警告").setMessage("需要配置交易类型")
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).show();

			return;
		}

		Map<String, String> orderInfo = getAlipayOrderInfo();
		alipaySign(orderInfo);
	}

	/**
	 * Only the subject and tier are sent, and the server builds the order string that comes back
	 * as order_info.
	 */
	private Map<String, String> getAlipayOrderInfo()
	{
		Map<String, String> orderMap = new HashMap<String, String>();
		orderMap.put("subject", subject);
		orderMap.put("pc", depType);

		return orderMap;
	}

	/**
	 * Requests the signature on a worker thread and posts the wrapped response to
	 * alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap)
	{
		new Thread()
		{
		public void run()
		{
			String response = new CheckoutAlipaySignWS().request(context, orderInfoMap);

			Message message = new Message();
			MsgWrapper.wrap(response, message);

			alipaySignHandler.sendMessage(message);
		}
		}.start();
	}

	private void alipaySigned(Bundle bundle)
	{
		String orderInfo = bundle.getString("order_info");

		// paymentId is stored before validation, so a sign response that fails the check below
		// still replaces the previous id.
		paymentId = bundle.getString("payment_id");

		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId))
		{
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();

			return;
		}

		final String payInfo = orderInfo;

		Runnable payRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				PayTask alipay = new PayTask(BrokerDepositSettingsActivity.this);
				// PayTask.pay blocks until the Alipay flow returns, which is why it runs on its
				// own thread. Its result goes to alipayHandler as SDK_PAY_FLAG.
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void save()
	{
		new Thread()
		{
		public void run()
		{
			Message message = new Message();
			pushData(message);

			postHandler.sendMessage(message);
		}
		}.start();

		// The loading dialog is created after the save thread starts; postHandler checks it for
		// null before cancelling it once the response arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}

	/**
	 * Sends the business id and chosen tier to the save service; on an exception msg is left
	 * unfilled and postHandler reports from its empty data.
	 */
	private void pushData(Message msg)
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("biz_id", "" + bizId);
		paramMap.put("dep_type", depType);

		try
		{
			String response = new SaveBrokerDepositWS().request(context, paramMap);

			MsgWrapper.wrap(response, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
