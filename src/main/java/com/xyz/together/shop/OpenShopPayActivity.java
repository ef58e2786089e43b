/*
 * Lets the user choose a shop plan code and pay for it through the Alipay SDK or a WeChat pay web
 * page, then polls the server until it reports the payment; on a matching result it opens
 * ShopAddedActivity and closes. onCreate binds the views, builds the UI-side handlers and starts
 * PullPrepayThread, whose reply stores the pay id the WeChat path needs. Alipay runs a sign
 * request, then the SDK payment, then scanAlipay; WeChat opens the web page, then scanWechatpay.
 * Each scan runs on the shared executor and posts to a handler that reschedules it two seconds
 * later while its counter is below maxPayRespCheckTimes.
 */
package com.xyz.together.shop;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.together.webservice.endpoint.shop.ShowBizWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plan selection lives in proCode, which starts as shop12 and is replaced by the tag of the tapped
 * option view; bizId comes from the launching intent and is passed on after payment.
 */
public class OpenShopPayActivity extends ActivityBase {
	
	/**
	 * Held so the anonymous listeners and worker runnables can pass the activity to web-service
	 * calls and dialog builders without qualifying this.
	 */
	private final Context context = this;
	
	/**
	 * Values of msg.what understood by alipayHandler: SDK_PAY_FLAG is sent after the SDK call
	 * returns and starts server polling, while SDK_CHECK_FLAG only shows its object in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Limit on rescans per payment. Each rescan waits 2000 ms, so 150 rescans give roughly 300
	 * seconds of polling plus request time; together with the first scan, at most 151 status
	 * requests are made.
	 */
	private static final int maxPayRespCheckTimes = 150;
	
	/**
	 * Shared by scanAlipay and scanWechatpay, with each status request as one task, so both
	 * polling loops can run at the same time.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	private Handler prepayRespHandler;
	private Handler respHandler;
	private Handler alipaySignHandler;
	private Handler alipayHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	private long bizId;
	/**
	 * Set from the prepay reply; wechatpayClicked will not start until it is non-empty, and every
	 * WeChat status check queries with it.
	 */
	private String initialPayId=null;
	/**
	 * True while a WeChat status request is in flight or a rescan is pending; it is cleared as
	 * soon as a reply reaches wechatpayRespHandler, so a second click does not start a parallel
	 * polling loop.
	 */
	private boolean wechatpayScanning = false;
	/**
	 * These counters are static, so they are shared by every open instance of this activity; each
	 * is reset when a new payment of its kind starts.
	 */
	private static int alipayRespCheckedTimes;
	private static int wechatpayRespCheckedTimes;
	/**
	 * Set from the sign reply in alipaySigned and used by every Alipay status check, so it must be
	 * set before scanAlipay runs.
	 */
	public String paymentId = "";
	public String subject="开通商家";
	public String proCode="shop12";
	
	private ImageView backBtnView;
	private TextView openMembershipView;
	private ImageView bannerAdView;
	private TextView mspTabView;
	private TextView mseTabView;
	private TextView memberRightsLinkView;
	private LinearLayout shopBoxView;
	private LinearLayout mseBoxView;
	private LinearLayout shop1View;
	private LinearLayout shop2View;
	private LinearLayout shop3View;
	private LinearLayout mspTipsBoxView;
	private LinearLayout mseTipsBoxView;
	private LinearLayout mse1View;
	private LinearLayout mse2View;
	private LinearLayout mse3View;
	
	public Dialog loadingDialog;
	
	
	/**
	 * One listener for every clickable view, dispatched by view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.bannerAd == v.getId()) {
				
			} else if (R.id.memberRightsLink == v.getId()){
				showWebpageNoticeView(getResources().getString(R.string.shop_rights_header),getResources().getString(R.string.shop_rights_web_link));
			} else if (R.id.mspTab == v.getId()){
				// Switching tabs restyles both tab headers and shows only the matching box; the
				// chosen plan in proCode is left unchanged.
				mspTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mspTabView.setTypeface(null, Typeface.BOLD);//设置为加粗
				mseTabView.setBackgroundResource(0);
				mseTabView.setTypeface(null, Typeface.NORMAL);//设置为常规
				shopBoxView.setVisibility(View.VISIBLE);
				mseBoxView.setVisibility(View.GONE);
			} else if (R.id.mseTab == v.getId()){
				mspTabView.setBackgroundResource(0);
				mspTabView.setTypeface(null, Typeface.NORMAL);//设置为常规
				mseTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mseTabView.setTypeface(null, Typeface.BOLD);//设置为加粗
				mseBoxView.setVisibility(View.VISIBLE);
				shopBoxView.setVisibility(View.GONE);
			} else if (R.id.shop1 == v.getId() || R.id.shop2 == v.getId() || R.id.shop3 == v.getId()
					|| R.id.mse1 == v.getId() || R.id.mse2 == v.getId() || R.id.mse3 == v.getId()){
				// Each option view carries its plan code as a String tag, which becomes the code
				// sent with either payment.
				proCode = (String) v.getTag();
				LinearLayout[] shopViews = {shop1View,shop2View,shop3View};
				// Highlights the shop view whose tag equals the chosen code and greys the rest;
				// only the three shop views are restyled here, and children 0 and 2 of each must
				// be TextViews for the casts to hold.
				for(int i=0; i<3; i++){
					LinearLayout shopView = shopViews[i];
					if(proCode.equals((String)shopView.getTag()) ){
						shopView.setBackgroundResource(R.drawable.border_only_app_color);
						((TextView)shopView.getChildAt(0)).setTextColor(getResources().getColor(R.color.app_color));
						((TextView)shopView.getChildAt(2)).setTextColor(getResources().getColor(R.color.app_color));
					} else {
						shopView.setBackgroundResource(R.drawable.border_only_ccc);
						((TextView)shopView.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_grey));
						((TextView)shopView.getChildAt(2)).setTextColor(getResources().getColor(R.color.grey));
					}
					
				}
			} else if(R.id.openMembership == v.getId()){
				
				popupPayWindow(null);
			}
			
		}
	};

	/**
	 * Alipay entry point overriding the ActivityBase hook; it only delegates to alipay.
	 */
	@Override
	public void alipayClicked() {
		alipay();
	}
	
	@Override
	public void wechatpayClicked() {
		// Without the prepay id from PullPrepayThread the page URL cannot be built, so the click
		// only shows a waiting toast.
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The page URL carries the plan code, a fixed pay type of shop, the current user's id and
		// the prepay id; the payment itself happens inside WebPageActivity.
		String url = getResources().getString(R.string.wechat_pay_web_link) +
				"?pc=" + proCode +
				"&pay_type=shop&payer_id=" + AppConst.userState.getUserId() + 
				"&pay_id=" + initialPayId;
		Bundle bundle = new Bundle();
		bundle.putString("url",url);
		bundle.putString("title",getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		// Each click restores the full budget of 150 rescans; polling starts only if no loop is
		// active, otherwise the running loop simply continues with the fresh count.
		wechatpayRespCheckedTimes = 0;
		if(!wechatpayScanning){
			wechatpayScanning = true;
			scanWechatpay();
		}
	}
	
	/**
	 * Runs one WeChat status request on the executor and posts the wrapped reply to
	 * wechatpayRespHandler; if the request throws, the exception is rethrown inside the task and
	 * no message is posted for that attempt.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String response = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
					Message message = new Message();
					MsgWrapper.wrap(response, message);
					wechatpayRespHandler.sendMessage(message);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	/**
	 * Schedules the next WeChat check after 2000 ms on a Handler bound to the calling thread's
	 * looper. The flag is set first so a click during the delay does not start a second loop, and
	 * the counter counts scheduled rescans.
	 */
	private void rescanWechatpay(){
		wechatpayScanning = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				scanWechatpay();
			}
		}, 2000);
		wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Last step of a confirmed payment: passes the business id as a string and the paid plan code
	 * on, then finishes so back navigation does not return to the payment page.
	 */
	private void dataSaved(){
		Bundle bundle = new Bundle();
		bundle.putString("biz_id",""+bizId);
		bundle.putString("pro_code",proCode);
		Intent intent = new Intent(OpenShopPayActivity.this, ShopAddedActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Posts an empty parameter map to the prepay endpoint and fills the given message from the
	 * reply; on any exception the message is left as created and is still sent by
	 * PullPrepayThread.
	 */
	private void pullPrepayData(Message message) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			
			RequestWS api = new RequestWS();
			String msg = api.request(context, params, LesConst.WEB_SERVICE_ROOT+"/app/prepay");
			
			MsgWrapper.wrap(msg, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_shop_pay);

        // biz_id arrives as a string extra and is converted with Utils.toLongValue.
        Intent prevIntent = getIntent();
		if (prevIntent != null) {
			bizId = Utils.toLongValue(prevIntent.getStringExtra("biz_id"));
		}
     
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		memberRightsLinkView = (TextView) findViewById(R.id.memberRightsLink);
		memberRightsLinkView.setOnClickListener(activityListener);
		
		mspTabView = (TextView) findViewById(R.id.mspTab);
		mspTabView.setOnClickListener(activityListener);
		
		shopBoxView = (LinearLayout) findViewById(R.id.shopBox);
		shop1View = (LinearLayout) findViewById(R.id.shop1);
		shop1View.setOnClickListener(activityListener);
		shop2View = (LinearLayout) findViewById(R.id.shop2);
		shop2View.setOnClickListener(activityListener);
		shop3View = (LinearLayout) findViewById(R.id.shop3);
		shop3View.setOnClickListener(activityListener);
		
		mseTabView = (TextView) findViewById(R.id.mseTab);
		mseTabView.setOnClickListener(activityListener);
		
		mseBoxView = (LinearLayout) findViewById(R.id.mseBox);
		
		mspTipsBoxView = (LinearLayout) findViewById(R.id.mspTipsBox);
		
		mse1View = (LinearLayout) findViewById(R.id.mse1);
		mse1View.setOnClickListener(activityListener);
		mse2View = (LinearLayout) findViewById(R.id.mse2);
		mse2View.setOnClickListener(activityListener);
		mse3View = (LinearLayout) findViewById(R.id.mse3);
		mse3View.setOnClickListener(activityListener);
		
		mseTipsBoxView = (LinearLayout) findViewById(R.id.mseTipsBox);
		
		openMembershipView = (TextView) findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        
        
        // Handles the prepay reply. Success stores pay_id for the WeChat path; otherwise a server
        // 500 text is toasted and the page stays, while any other failure or an exception shows a
        // dialog whose button closes the activity.
        prepayRespHandler = new ActivityBase.MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
	                int what = msg.what;
	                Bundle bundle = msg.getData();
	                
	                if (what == LesConst.YES) {
	                	initialPayId = bundle.getString("pay_id");
	                } else {
	                	String msgText = bundle.getString(LesConst.ERROR_500);
	                	if(!Utils.isNullOrEmpty(msgText)){
	                		Toast.makeText(OpenShopPayActivity.this, msgText, Toast.LENGTH_SHORT).show();
	                		return;
	                	}
	                	
            			new AlertDialog.Builder(context)
            				.setTitle("警告")
            				.setMessage("本次连接不可用，请重新加载")
            				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int i) {
            						finish();
            					}
            				})
            				.show();
	                }
        		} catch (Exception e) {
        			new AlertDialog.Builder(context)
	    				.setTitle("警告")
	    				.setMessage("本次数据加载失败，请重新加载")
	    				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int i) {
	    						finish();
	    					}
	    				})
	    				.show();
        		}
			}
		};
		// Receives the SDK call's outcome. The result string in msg.obj is not inspected, because
		// completion is judged only by the server status polled from scanAlipay, which starts with
		// a fresh counter.
		alipayHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
						case SDK_PAY_FLAG: {
							alipayRespCheckedTimes = 0;
							scanAlipay();
							break;
						}
						case SDK_CHECK_FLAG: {
							Toast.makeText(OpenShopPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
							break;
						}
						default:
							break;
					}
				} catch (Exception e) {}
			};
		};
		// A failed sign reply only toasts, so no SDK call or polling starts.
		alipaySignHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
	                int what = msg.what;
	                Bundle bundle = msg.getData();
	                
	                if (what == LesConst.YES) {
	                	alipaySigned(bundle);
	                } else {
	                	Toast.makeText(OpenShopPayActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
	                }
        		} catch (Exception e) {}
			}
		};
		// Reply of one Alipay status check. An empty payment field, a non-success reply or any
		// exception each reschedule a check while the counter is below 150. A payment string is
		// split on LesConst.VALUE_SP and its fields 1 and 3 are compared: a mismatch shows a
		// warning dialog that closes the page, and a match toasts success and calls dataSaved. A
		// string with fewer than four fields throws, so it is treated as not ready and rechecked.
		alipayRespHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
	                int what = msg.what;
	                Bundle bundle = msg.getData();
	                
	                if (what == LesConst.YES) {
	                	String resultPayInfo = bundle.getString("payment");
	                	
	                	if(Utils.isNullOrEmpty(resultPayInfo)){
	                		if(alipayRespCheckedTimes < maxPayRespCheckTimes){
		                		rescanAlipay();
		                	}
	                	} else {
	                		String[] resultPayInfoAr = resultPayInfo.split(LesConst.VALUE_SP);
	                		if(!resultPayInfoAr[1].equals(resultPayInfoAr[3])){
	                			new AlertDialog.Builder(context)
                					.setTitle("警告")
                					.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即联系客服微信：shop_service_example")
                					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface dialog, int i) {
                							finish();
                						}
                					})
                					.show();
	                		} else {
		                		Toast.makeText(OpenShopPayActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
		                		dataSaved();
	                		}
	                	}
	                } else {
	                	if(alipayRespCheckedTimes < maxPayRespCheckTimes){
	                		rescanAlipay();
	                	}
	                }
        		} catch (Exception e) {
        			if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                		rescanAlipay();
                	}
        		}
			}
		};
		// Same decision path as alipayRespHandler, for WeChat, except that it first clears
		// wechatpayScanning so a later click can restart polling once this loop has stopped.
		wechatpayRespHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				wechatpayScanning = false;
				try {
	                int what = msg.what;
	                Bundle bundle = msg.getData();
	                
	                if (what == LesConst.YES) {
	                	String resultPayInfo = bundle.getString("payment");
	                	
	                	if(Utils.isNullOrEmpty(resultPayInfo)){
	                		if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
		                		rescanWechatpay();
		                	}
	                	} else {
	                		String[] resultPayInfoAr = resultPayInfo.split(LesConst.VALUE_SP);
	                		if(!resultPayInfoAr[1].equals(resultPayInfoAr[3])){
	                			new AlertDialog.Builder(context)
                					.setTitle("警告")
                					.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface dialog, int i) {
                							finish();
                						}
                					})
                					.show();
	                		} else {
		                		Toast.makeText(OpenShopPayActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
		                		dataSaved();
	                		}
	                	}
	                } else {
	                	if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
	                		rescanWechatpay();
	                	}
	                }
        		} catch (Exception e) {
        			if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
                		rescanWechatpay();
                	}
        		}
			}
		};
		
        
        // Handles a business-info reply from PullThread: it dismisses any loading dialog, then
        // passes success to readResults. Failures are checked in this order: login required, 404
        // text, 500 text, each ending the handling, and finally a generic dialog that closes the
        // page.
        respHandler = new ActivityBase.MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			if(loadingDialog != null && loadingDialog.isShowing()){
        				loadingDialog.cancel();
        			}
        			
	                int what = msg.what;
	                Bundle bundle = msg.getData();
	                
	                if (what == LesConst.YES) {
	                	readResults(bundle);
	                } else {
	                	String strLoggedIn = bundle.getString(LesConst.LOGGED_IN);
	                	// A non-empty logged-in marker sends the user to LoginActivity with a tip;
	                	// this page is not finished and stays beneath it.
	                	if (!Utils.isNullOrEmpty(strLoggedIn)) {
    						Bundle params = new Bundle();
    						params.putString("tip", getString(R.string.not_login_tip));
    						Intent intent = new Intent(OpenShopPayActivity.this, LoginActivity.class);
    						intent.putExtras(params);
    						startActivity(intent);
    						return;
	                	}
	                	
	                	String msgText = bundle.getString(LesConst.ERROR_404);
	                	if(!Utils.isNullOrEmpty(msgText)){
	                		Toast.makeText(OpenShopPayActivity.this, msgText, Toast.LENGTH_SHORT).show();
	                		return;
	                	}
	                	
	                	msgText = bundle.getString(LesConst.ERROR_500);
	                	if(!Utils.isNullOrEmpty(msgText)){
	                		Toast.makeText(OpenShopPayActivity.this, msgText, Toast.LENGTH_SHORT).show();
	                		return;
	                	}
	                	
            			new AlertDialog.Builder(context)
            				.setTitle("警告")
            				.setMessage("本次连接不可用，请重新加载")
            				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int i) {
            						finish();
            					}
            				})
            				.show();
	                }
        		} catch (Exception e) {
        			new AlertDialog.Builder(context)
	    				.setTitle("警告")
	    				.setMessage("本次数据加载失败，请重新加载")
	    				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int i) {
	    						finish();
	    					}
	    				})
	    				.show();
        		}
			}
		};
		
        // Only the prepay request starts here, so initialPayId stays null until its reply arrives.
        new com.xyz.together.shop.OpenShopPayActivity.PullPrepayThread().start();
    }

	/**
	 * Requests business info with id 0 and wraps the reply into the message that PullThread sends
	 * to respHandler.
	 */
	private void pullData(Message message) {
		try {
			ShowBizWS api = new ShowBizWS();
			String msg = api.request(context, 0l);
			MsgWrapper.wrap(msg, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing record is ignored; otherwise the record is split on LesConst.VALUE_SP and fields
	 * 13 and 14 are read as integers, so it must hold at least 15 fields.
	 */
	private void readResults(Bundle bundle) {
		final String bizInfo = bundle.getString(AppConst.BIZ_INFO);
		if(bizInfo == null){ return; }
		
		String[] bizInfoAr = bizInfo.split(LesConst.VALUE_SP);
		int startedYear = Utils.toIntValue(bizInfoAr[13]);
		int validYears = Utils.toIntValue(bizInfoAr[14]);
	}
	
	/**
	 * Alipay counterpart of scanWechatpay: one status request keyed by paymentId, with the reply
	 * posted to alipayRespHandler.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String response = new CheckoutAlipaySynNoticeWS().request(context, paymentId);

					Message message = new Message();
					MsgWrapper.wrap(response, message);
					
					alipayRespHandler.sendMessage(message);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	/**
	 * Schedules the next Alipay check after 2000 ms and counts it; alipayRespHandler compares the
	 * counter with maxPayRespCheckTimes before calling here.
	 */
	private void rescanAlipay(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				scanAlipay();
			}
		}, 2000);
		alipayRespCheckedTimes++;
	}
	
	/**
	 * Start of the Alipay path. proCode starts as shop12, so this check stops the payment only
	 * when a tapped option left it null or empty.
	 */
	private void alipay() {
		//判断proCode
		if (TextUtils.isEmpty(proCode)) {
			Toast.makeText(this, "请选择开设年限", Toast.LENGTH_LONG).show();
			return;
		}
		
		final Map<String, String> orderInfoMap = getAlipayOrderInfo();
    	
		alipaySign(orderInfoMap);
	}
	
	/**
	 * The order sent for signing holds only the subject and the plan code.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("subject",subject);
		params.put("pc",proCode);
		
		return params;
    }
	
	/**
	 * Calls the sign service on a new thread, because Android forbids network calls on the main
	 * thread, and hands the wrapped reply to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread() {
			@Override
			public void run() {
				String response = new CheckoutAlipaySignWS().request(context, orderInfoMap);
				Message message = new Message();
				MsgWrapper.wrap(response, message);
				alipaySignHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * paymentId is stored before the check. Both order_info and payment_id must be non-empty for
	 * the SDK call to start, and its result then reaches alipayHandler as SDK_PAY_FLAG.
	 */
	private void alipaySigned(Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");
		paymentId = bundle.getString("payment_id");
		
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(OpenShopPayActivity.this);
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
	
	@Override
    protected void onPause() {
        super.onPause();    
    }
	
	/**
	 * Sends the business-info reply to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
		}
	}
	/**
	 * Started in onCreate; sends the prepay reply to prepayRespHandler.
	 */
	class PullPrepayThread extends Thread {
		public void run() {
			Message message = new Message();
			pullPrepayData(message);
			prepayRespHandler.sendMessage(message);
		}
	}
}
