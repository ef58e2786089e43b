/*
 * Runs the payment screen for one transaction, chosen by the "transaction" intent extra along with
 * the order, amount, pay key and product extras. onCreate binds the views. For plat_fee,
 * guarantee, membership and recharge it fills the shared params map, turns it into a QR code image
 * URL through genQRCode, and starts polling /profile/checkpayresult through scanPayResult and
 * rescanPayResult. Polling ends when a payment record comes back or the retry limit is reached.
 * For a logged-in user, PullThread fetches /users/cert and respHandler passes the JSON to
 * displayTxInfo, which fills the amount, pay_id, payee account and certification views. Every
 * network call runs off the UI thread and reports back with a Message built by MsgWrapper.wrap and
 * sent to one of the four handlers assigned in onCreate, while page and dialog buttons all route
 * through activityListener.
 */
package com.xyz.together.profile.order;

import static com.xyz.assistant.Utils.isNullOrEmpty;
import static com.xyz.assistant.Utils.toIntValue;
import static com.xyz.assistant.Utils.toStringValue;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.PictureUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StartTransactionActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * Null when the intent has no "order_id" extra; a non-empty value turns on the order-only
	 * paths, namely the certification checks in displayTxInfo and the order_id parameter in the
	 * guarantee and plat_fee requests.
	 */
	private String orderId = null;
	/**
	 * Amount from the intent, used only for the first display of itemValView; the server value
	 * later kept in amount replaces it on screen and is the one copied and posted.
	 */
	private String payAmount = "";
	private String payKey = null;
	private String transactionType = null;
	private String payUrl = null;
	private String productId = null;
	
	private ImageView backBtnView;
	private TextView pageTitleView;
	private TextView itemValView;
	private LinearLayout mPhotoBoxView;
	private ImageView mPhotoView;
	private ImageView bizPhotoView;
	private LinearLayout userPhotoBoxView;
	private ImageView userPhotoView;
	private LinearLayout payBoxView;
	private LinearLayout payAccountBoxView;
	private TextView accountTypeView;
	private RelativeLayout accountNoBoxView;
	private TextView accountNoHeaderView;
	private TextView accountNoView;
	private RelativeLayout accountNameBoxView;
	private TextView accountNameView;
	private RelativeLayout accountBankBoxView;
	private TextView accountBankView;
	
	private LinearLayout receiveBoxView;
	private TextView receiveAddressView;
	private RelativeLayout accountPicBoxView;
	private ImageView accountPicView;
	private TextView certificateTipView;
	private TextView txTip1View;
	private TextView txTip2View;
	private TextView txLinkCopyView;
	private TextView payedNoticeBoxView;
	private TextView scanBizQrCodeBoxView;
	
	/**
	 * Stays -1 until displayTxInfo parses certification_verified for an order; toIntValue also
	 * falls back to -1 for unparsable text.
	 */
	int certificationVerified = -1;
	String certificationThumb = null;
	String certificationOriginal = null;
	String payPic = null;
	String paPicOriginal = null;
	/**
	 * Starts empty and is replaced by the server's pay_id in displayTxInfo; scanPayResult reads
	 * this field each time a poll runs, so only polls issued after that point carry the real id.
	 */
	String payId = "";
	
	/**
	 * Shared query map: each payable branch in onCreate clears and refills it, genQRCode builds
	 * payUrl from it, and the txLinkCopy click builds its copied link from the same entries.
	 */
	Map<String, String> params = new HashMap<String, String>(); 
	private Handler respHandler;
	private Handler downloadPhotoHandler;
	private Handler payRespHandler;
	private Handler postPayedNoticeHandler;
	

	/**
	 * Single listener for the page views and for the buttons inside both CommonDialog popups, told
	 * apart only by view id, so ids must stay unique across those layouts.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if (R.id.backBtn == v.getId()) {
	    			back();
    			} else if (R.id.userPhoto == v.getId()) {
    				// For plat_fee the user photo box is hidden in onCreate, and this branch shows
    				// the generated pay QR image instead of the certification original.
    				if ("plat_fee".equalsIgnoreCase(transactionType))
    					popupScreenPhotoWindow(payUrl);
    				else
    					popupScreenPhotoWindow(certificationOriginal);
    			} else if (R.id.mPhoto == v.getId()) {
    				popupScreenPhotoWindow(payUrl);
    			} else if (R.id.txLinkCopy == v.getId()) {
    				// Uses QR_CODE_WECHATPAY_LINK rather than the QR_CODE_WECHATPAY base used for
    				// the on-screen image, with the same params appended.
    				String qrLink = LesConst.WEBSITE_ROOT + AppConst.QR_CODE_WECHATPAY_LINK + "?qr=1";
    				String qrUrl = Utils.getQRCodeUrl(qrLink, params);// 根据形参生成完整的二维码链接地址
    				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cmb.setPrimaryClip(ClipData.newPlainText("Label", qrUrl));
					popupConfirmWindow(getString(R.string.copy_wechatpay_link_copied));
    			} else if (R.id.scanBizQrCodeBox == v.getId()) {
    				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    				// Copies the server amount, not payAmount, so the text stays empty until
    				// displayTxInfo has run.
    				cmb.setPrimaryClip(ClipData.newPlainText("Label", amount));
    				String txPrice = getResources().getString(R.string.money_rmb) + amount;
    				// String.replace swaps every "#" in the template, so with amount "20" each "#"
    				// becomes the money_rmb text followed by "20".
    				String strHasCopied = getString(R.string.qrcode_pay_totice).replace("#", txPrice);
					popupPayComfirmDialog(strHasCopied);// 提示用户付款，然后返回APP等待查询交易结果
    			} else if (R.id.discardBtn == v.getId()) {
    				hidePayComfirmDialog();
    			} else if (R.id.continueBtn == v.getId()) {
    				// Makes the payed-notice button visible before the download starts, so the
    				// user can report payment after paying by scanning the saved image;
    				// MyAsyncTask gets no ImageView or ProgressDialog, so it only downloads and
    				// saves.
    				payedNoticeBoxView.setVisibility(View.VISIBLE);
    				hidePayComfirmDialog(); // 隐藏支付引导窗口
    				// 实时下载支付二维码并保存到相册
    				new MyAsyncTask(context, null,null).execute(getString(R.string.official_pay_qrcode_link));
    			} else if (R.id.payedNoticeBox == v.getId()) {
    				// Sends the current order, amount, key, type and product to the server;
    				// postPayedNoticeHandler hides the button again on success.
    				postPayedNoticeData();
    			} else if (R.id.confirmDialogBtn == v.getId()) {
        			hidePayedWindow();
        			
        			// Closes the paid dialog and opens the main tabs on "tab3".
        			Bundle bundle = new Bundle();
    				bundle.putString("tab", "tab3");
    				Intent  intent = new Intent(context,TabMainActivity.class);
    				intent.putExtras(bundle);
    				startActivity(intent);
    			}
		   }
    };
    
	private void postPayedNoticeData() {
		// Local map that shadows the shared params field; each null or empty value is sent as an
		// empty string, so every key is always present in the request.
		Map<String, String> params = new HashMap<String, String>();
		params.put("order_id", isNullOrEmpty(orderId) ? "": orderId);
		params.put("amount", isNullOrEmpty(amount) ? "": amount);
		params.put("pay_key", isNullOrEmpty(payKey) ? "": payKey);
		params.put("transaction_type", isNullOrEmpty(transactionType) ? "": transactionType);
		params.put("pro_id", isNullOrEmpty(productId) ? "": productId);
		// Runs the blocking request off the UI thread, and the reply is handed back only by
		// message.
		new Thread(){
	    	public void run(){
    			RequestWS requestWS = new RequestWS();
				String url = LesConst.WEB_SERVICE_ROOT + "/profile/addpayednotice";
				String res = requestWS.request(context, params, url);
				Message msg = new Message();
				MsgWrapper.wrap(res, msg);
				 // 启动主线程库更新并解析返回数据
				postPayedNoticeHandler.sendMessage(msg);
	    	}
	    }.start();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    // Layout must be set before any findViewById call below.
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_user_transaction);

	    // 获取订单或购买公正的关键指标
	    Intent intent = this.getIntent();
	    // Extras are read only here, and toStringValue turns a missing amount or pay_key into an
	    // empty string, while the order id, transaction type and product id can stay null.
	    if (intent != null) {
	    	orderId = intent.getStringExtra("order_id");
	    	payAmount = toStringValue(intent.getStringExtra("amount"), "");
	    	payKey = toStringValue(intent.getStringExtra("pay_key"), "");
	    	transactionType = intent.getStringExtra("transaction");
	    	productId = intent.getStringExtra("pro_id");
	    }

	    backBtnView = (ImageView) findViewById(R.id.backBtn);
	    backBtnView.setOnClickListener(activityListener);
	    
	    pageTitleView = (TextView) findViewById(R.id.pageTitle);
	    itemValView = (TextView) findViewById(R.id.itemVal);
	    // Without an amount extra, itemValView keeps its layout text until the server amount
	    // arrives.
	    if (!isNullOrEmpty(payAmount))
			itemValView.setText(getResources().getString(R.string.money_rmb) + payAmount);
	    
	    mPhotoBoxView = (LinearLayout) findViewById(R.id.mPhotoBox);
	    mPhotoView = (ImageView) findViewById(R.id.mPhoto);
	    bizPhotoView = (ImageView) findViewById(R.id.bizPhoto);
	    // A Glide failure is swallowed so the layout's own image stays; saveFileRunnable later
	    // reads its bitmap back from this view.
	    try {
		    Glide.with(context).load(getString(R.string.official_pay_qrcode_link)).into(bizPhotoView);	
		} catch (Exception e) {
			// default pic
		}
	    scanBizQrCodeBoxView = (TextView) findViewById(R.id.scanBizQrCodeBox);
	    scanBizQrCodeBoxView.setOnClickListener(activityListener);
	    
	    payedNoticeBoxView = (TextView) findViewById(R.id.payedNoticeBox);
	    payedNoticeBoxView.setOnClickListener(activityListener);

	    userPhotoBoxView = (LinearLayout) findViewById(R.id.userPhotoBox);
	    userPhotoView = (ImageView) findViewById(R.id.userPhoto);

	    payBoxView = (LinearLayout) findViewById(R.id.payBox);
	    payAccountBoxView = (LinearLayout) findViewById(R.id.payAccountBox);
	    accountTypeView = (TextView) findViewById(R.id.accountType);
	    accountNoBoxView = (RelativeLayout) findViewById(R.id.accountNoBox);
	    accountNoHeaderView = (TextView) findViewById(R.id.accountNoHeader);
	    accountNoView = (TextView) findViewById(R.id.accountNo);

	    accountNameBoxView = (RelativeLayout) findViewById(R.id.accountNameBox);
	    accountNameView = (TextView) findViewById(R.id.accountName);
	    accountBankBoxView = (RelativeLayout) findViewById(R.id.accountBankBox);
	    accountBankView = (TextView) findViewById(R.id.accountBank);

	    receiveBoxView = (LinearLayout) findViewById(R.id.receiveBox);
	    receiveAddressView = (TextView) findViewById(R.id.receiveAddress);
	    accountPicBoxView = (RelativeLayout) findViewById(R.id.accountPicBox);
	    accountPicView = (ImageView) findViewById(R.id.accountPic);
	    accountPicView.setOnClickListener(activityListener);
	    certificateTipView = (TextView) findViewById(R.id.certificateTip);
		txTip1View = (TextView) findViewById(R.id.txTip1);
		txTip2View = (TextView) findViewById(R.id.txTip2);
		txLinkCopyView = (TextView) findViewById(R.id.txLinkCopy);
		txLinkCopyView.setOnClickListener(activityListener);

		// Base for the on-screen QR image, with the branch params appended by genQRCode.
		String payLink = LesConst.WEBSITE_ROOT + AppConst.QR_CODE_WECHATPAY + "?qr=1";

		// Empty or "pay" falls to the plain pay box at the else, and "deliver" shows the receive
		// box without polling. Each of the other four types sets up a QR code and starts polling,
		// while any unlisted type leaves the views as laid out.
		if (!isNullOrEmpty(transactionType) && !"pay".equalsIgnoreCase(transactionType)) {
			if ("deliver".equalsIgnoreCase(transactionType)) {// 收货
				receiveBoxView.setVisibility(View.VISIBLE);
				pageTitleView.setText(getResources().getString(R.string.digital_transaction_deliver));
			} else if ("plat_fee".equalsIgnoreCase(transactionType)) {// 平台服务费
    			payBoxView.setVisibility(View.VISIBLE);
				mPhotoBoxView.setVisibility(View.VISIBLE);
    			payAccountBoxView.setVisibility(View.GONE);
				userPhotoBoxView.setVisibility(View.GONE);
    			pageTitleView.setText(getResources().getString(R.string.digital_transaction_plat_fee));
    			// Cleared so the QR URL carries only this type's keys.
    			params.clear();
				params.put("order_id", orderId);
				params.put("pay_type", "plat_fee");
				params.put("payer_id", AppConst.userState.getUserId() + "");
				// payId is still its initial empty string here, because the server pay_id arrives
				// later in displayTxInfo.
				params.put("pay_id", payId + "");
				genQRCode(payLink);// 生成二维码url String payUrl
				payRespCheckedTimes = 0;
				scanPayResult();
			} else if ("guarantee".equalsIgnoreCase(transactionType)) {// 保证金
    			payBoxView.setVisibility(View.VISIBLE);
    			mPhotoBoxView.setVisibility(View.VISIBLE);
    			payAccountBoxView.setVisibility(View.GONE);
    			pageTitleView.setText(getResources().getString(R.string.digital_transaction_guarantee));
    			// A guarantee with no order id is bought without an order, so there is no
    			// certification to show.
    			if (isNullOrEmpty(orderId))// 购买公正不需要查看提供凭证
    				userPhotoBoxView.setVisibility(View.GONE);
    			params.clear();
				// Guarantee adds order_id and pc only when present, while the membership branch
				// puts pc unconditionally.
				if (!isNullOrEmpty(orderId))
					params.put("order_id", orderId);
				if (!isNullOrEmpty(payKey))
					params.put("pc", payKey);// 支付码
				params.put("pay_type", "guarantee");
				params.put("payer_id", AppConst.userState.getUserId() + "");
				params.put("pay_id", payId + "");
				genQRCode(payLink);// 生成二维码url String payUrl
				payRespCheckedTimes = 0;
				scanPayResult();
    		} else if ("membership".equalsIgnoreCase(transactionType)) {// 会员
    			payBoxView.setVisibility(View.VISIBLE);
    			userPhotoBoxView.setVisibility(View.GONE);
    			mPhotoBoxView.setVisibility(View.VISIBLE);
    			payAccountBoxView.setVisibility(View.GONE);
    			pageTitleView.setText(getResources().getString(R.string.member_verify_type));
    			params.clear();
				// payKey was defaulted to an empty string from the intent, so pc is never null
				// here.
				params.put("pc", payKey); // 支付码
				params.put("pay_type", "membership");
				params.put("payer_id", AppConst.userState.getUserId() + "");
				params.put("pay_id", payId + "");
				genQRCode(payLink);// 生成二维码url String payUrl
				payRespCheckedTimes = 0;
				scanPayResult();
    		} else if ("recharge".equalsIgnoreCase(transactionType)) {// 充值
    			payBoxView.setVisibility(View.VISIBLE);
    			userPhotoBoxView.setVisibility(View.GONE);
    			mPhotoBoxView.setVisibility(View.VISIBLE);
    			payAccountBoxView.setVisibility(View.GONE);
    			pageTitleView.setText(getResources().getString(R.string.recharge_task_fee));
    			params.clear();
				// productId is put as read from the intent, which can be null when the extra is
				// missing.
				params.put("pro_id", productId);
				params.put("pay_type", "recharge");
				params.put("payer_id", AppConst.userState.getUserId() + "");
				params.put("pay_id", payId + "");
				genQRCode(payLink);// 生成二维码url String payUrl
				payRespCheckedTimes = 0;
				scanPayResult();
    		}
			
    	} else {// 付款
			// Plain payment: no QR code and no polling, only the account details filled in later
			// by displayTxInfo.
			payBoxView.setVisibility(View.VISIBLE);
			pageTitleView.setText(getResources().getString(R.string.digital_transaction_pay));
    	}
		
		// Handles the /users/cert reply from PullThread: user_info JSON goes to displayTxInfo, and
		// otherwise an error text is shown.
		respHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		String tip = null;
	    		try {
	    			int res = msg.what;
	    			Bundle data = msg.getData();
	    			// On a YES without data the 500 text wins over the 404 text, while the failure
	    			// branch below checks 404 first.
	    			if (res == LesConst.YES) {
	    				// 请求成功
	    				String json = data.getString("user_info");
	    				
	    				if (!isNullOrEmpty(json)) {// 填充展示数据
	    					displayTxInfo(json);

	    				} else {
	    					String error_404 = data.getString(LesConst.ERROR_404);
	    					String error_500 = data.getString(LesConst.ERROR_500);
	    					
	    					if (!Utils.isNullOrEmpty(error_500)) {
	    						tip = error_500;
	    						Toast.makeText(StartTransactionActivity.this, tip, Toast.LENGTH_SHORT).show();
	    					} else if (!Utils.isNullOrEmpty(error_404)){
	    						tip = error_404;
	    						Toast.makeText(StartTransactionActivity.this, tip, Toast.LENGTH_SHORT).show();
	    					} else {
	    						tip = getResources().getString(R.string.CONN_NOT_AVAILABLE);
	    						Toast.makeText(StartTransactionActivity.this, tip, Toast.LENGTH_SHORT).show();
	    					}
	    					
	    				}
	    			} else {
	    				
	    				// Any non-empty LOGGED_IN entry sends the user to LoginActivity with a
	    				// tip, and skips the error toasts.
	    				if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
	    					// 未登录，跳转到登录页面
	    					Bundle b = new Bundle();
	    					b.putString("tip", getString(R.string.not_login_tip));
	    					Intent mIntent = new Intent(StartTransactionActivity.this, LoginActivity.class);
	    					mIntent.putExtras(b);
	    					startActivity(mIntent);
	    					return;
	    					
	    				}
	    				
	    				String error_404 = data.getString(LesConst.ERROR_404);
	    				
	    				if (!Utils.isNullOrEmpty(error_404)){
	    					tip = error_404;
	    					Toast.makeText(StartTransactionActivity.this, tip, Toast.LENGTH_SHORT).show();
	    				} else {
	    					String error_500 = data.getString(LesConst.ERROR_500);
	    					
	    					if (!Utils.isNullOrEmpty(error_500)) {
	    						tip = error_500;
	    						Toast.makeText(StartTransactionActivity.this, tip, Toast.LENGTH_SHORT).show();
	    					} else {
	    						tip = getResources().getString(R.string.CONN_NOT_AVAILABLE);
	    						Toast.makeText(StartTransactionActivity.this, tip, Toast.LENGTH_SHORT).show();
	    					}
	    					
	    				}
	    			}
	    		} catch(Exception e) {
	    			// Covers a missing bundle entry or resource lookup failure while handling, not
	    			// JSON parsing, which displayTxInfo catches itself.
	    			tip = getResources().getString(R.string.DATA_UNLOADED);
	    			Toast.makeText(StartTransactionActivity.this, tip, Toast.LENGTH_SHORT).show();
	    		}
	    		return;
	    	}
	    		
	    };
	    
		// Receives the outcome from saveFileRunnable: on YES it shows res_msg and calls goWxScan,
		// and otherwise it shows the generic connection text.
		downloadPhotoHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		int actionType = msg.what;
	    		Bundle bundle = msg.getData();
	    		String tip = bundle.getString("res_msg");
	    		
				try {
		    		// The failure branch ignores the res_msg sent with NO and shows
		    		// CONN_NOT_AVAILABLE instead.
		    		if(actionType == LesConst.YES){
		    			Toast.makeText(StartTransactionActivity.this.context, tip, Toast.LENGTH_SHORT).show();
						// 跳到微信界面进行扫一扫
						goWxScan(context);
		    			return;
		    		} else {
		    			tip = getResources().getString(R.string.CONN_NOT_AVAILABLE);
						Toast.makeText(StartTransactionActivity.this.context, tip, Toast.LENGTH_SHORT).show();
				    	return;
		    		}
					
				} catch (Exception e) {
		    		Toast.makeText(StartTransactionActivity.this.context, tip, Toast.LENGTH_SHORT).show();
				}
	    	}
	    };
	    
	    // Receives the /profile/addpayednotice result sent by postPayedNoticeData.
	    postPayedNoticeHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		int actionType = msg.what;
	    		try {
		    		if(actionType == LesConst.YES){
		    			Toast.makeText(StartTransactionActivity.this.context, 
		    					getString(R.string.ACTION_SUCCEED_N_WAIT), 
		    					Toast.LENGTH_SHORT).show();
		    			// Hiding the button after success keeps the same notice from being posted
		    			// twice from this screen.
		    			payedNoticeBoxView.setVisibility(View.GONE);
		    			return;
		    		} else {
		    			Toast.makeText(StartTransactionActivity.this.context, 
		    					getResources().getString(R.string.CONN_NOT_AVAILABLE), 
		    					Toast.LENGTH_SHORT).show();
				    	return;
		    		}
					
				} catch (Exception e) {
		    		Toast.makeText(StartTransactionActivity.this.context, 
		    				getString(R.string.POST_FAILED), 
		    				Toast.LENGTH_SHORT).show();
				}
	    	}
	    };
	    
	    // Drives the payment polling loop: a non-empty "payment" entry ends it with the paid
	    // dialog. Anything else, including a failure or exception, schedules another poll while
	    // the counter is below the limit.
	    payRespHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		String tip = null;
	    		try {
	    			int res = msg.what;
	    			Bundle data = msg.getData();
	    			if (res == LesConst.YES) {
	    				String json = data.getString("payment");
	    				
	    				// Once the paid popup is shown no further poll is scheduled, so the loop
	    				// ends here.
	    				if (!Utils.isNullOrEmpty(json)) {		    				
		    				popupPayedWindow(getString(R.string.payed_nnn1));
		    				
	    				} else {
		    				// Trace: the first poll runs with the counter at 0, and each
		    				// reschedule adds 1. When the counter reaches 150 the next unpaid
		    				// reply schedules nothing, so at most 151 requests are sent.
		    				if (payRespCheckedTimes < maxPayRespCheckTimes)
		    					rescanPayResult();
	    				}
	    			} else {
	    				if (payRespCheckedTimes < maxPayRespCheckTimes) {
	    					rescanPayResult();
	    				}
	    			}
	    		} catch(Exception e) {
    				if (payRespCheckedTimes < maxPayRespCheckTimes)
    					rescanPayResult();
	    		}
	    		return;
	    	}
	    		
	    };
	    
		// Without a login no cert data is pulled, so amount, pay_id and the account views keep
		// their defaults.
		if (AppConst.userState.isLoggedIn())
			new PullThread().start();
    }
    
	 
	/**
	 * Carries one blocking request; respHandler must already be assigned, which holds because it
	 * is started only at the end of onCreate.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			
			// 获取待填充的数据
			pullData(msg);
			
			 // 启动主线程库更新并解析返回数据
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Fills msg in place through MsgWrapper.wrap; on an exception msg is left as created and is
	 * still sent by PullThread.
	 */
	private void pullData(Message msg) {
		try {
			// 创建请求参数
			Map<String, String> params = new HashMap<String, String>(); 
			
			// Only non-empty identifiers are sent, so the server sees exactly the extras this
			// screen was opened with.
			if (!isNullOrEmpty(productId))
				params.put("product_id", productId + "");
			
			if (!isNullOrEmpty(orderId))
				params.put("order_id", orderId + "");
			
			if (!isNullOrEmpty(payKey))
				params.put("pay_key", payKey + "");
			
			if (!isNullOrEmpty(transactionType))
				params.put("t", transactionType);
			
			// 创建请求实体
			RequestWS requestWS = new RequestWS();
			
			// 创建请求地址
			String url = LesConst.WEB_SERVICE_ROOT + "/users/cert";
			
			// 发送请求
			String res = requestWS.request(context, params, url);
			
			// The reply string is parsed into msg.what and its data bundle, which respHandler
			// reads under "user_info" and the error keys.
			MsgWrapper.wrap(res, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Switches which account rows are visible by payAccountType, as set from pa_type in
	 * displayTxInfo.
	 */
	private void displayPayAccountContent() {
		// Types 3 and 0 relabel the number row and show the picture instead of the bank and name
		// rows, type 1 shows bank and name instead, and any other value, including the initial -1,
		// changes nothing.
		if (payAccountType == 3) {// 微信
				
			accountNoHeaderView.setText(getString(R.string.contact_weixin));
			accountPicBoxView.setVisibility(View.VISIBLE);
			accountBankBoxView.setVisibility(View.GONE);
			accountNameBoxView.setVisibility(View.GONE);
			
		} else if (payAccountType == 0) {// 支付宝
			
			accountNoHeaderView.setText(getString(R.string.alipay_no));
			accountPicBoxView.setVisibility(View.VISIBLE);
			accountBankBoxView.setVisibility(View.GONE);
			accountNameBoxView.setVisibility(View.GONE);
			
		} else if (payAccountType == 1) {

			// Type 1 keeps the number header from the layout, since only types 3 and 0 replace it.
			accountPicBoxView.setVisibility(View.GONE);
			accountBankBoxView.setVisibility(View.VISIBLE);
			accountNameBoxView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Parses the /users/cert JSON. JSONObject.getString throws when a key is absent, so a missing
	 * pa_type, pa_no, pa_name, pa_bank, pa_pic or pa_pic_original ends the method in the catch and
	 * skips every later step. Only amount, pay_id and phone are checked with has().
	 */
	private void displayTxInfo(String json) {
		try {
			JSONObject jb = new JSONObject(json);
			
			// amount keeps its previous value when the key is absent, and the display then shows
			// whatever amount already held.
			if (jb.has("amount"))
				amount = jb.getString("amount");
			if (!isNullOrEmpty(amount))
				itemValView.setText(getResources().getString(R.string.money_rmb) + amount);

			if (jb.has("pay_id"))
				payId = jb.getString("pay_id");
			// Must be present and must parse through toIntValue, because displayPayAccountContent
			// branches on the result.
			String strV = jb.getString("pa_type");
			
			if (strV != null) {
				payAccountType = toIntValue(strV);
				accountTypeView.setText(Utils.getAccountType(payAccountType, this));
			}
			
			// 显示账号、名称、附件、银行
			final String payNo = jb.getString("pa_no");
			accountNoView.setText(payNo != null? payNo:"");
			// Captures payNo, the text at parse time, so a tap copies that value even if the view
			// text changes later.
			accountNoView.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		if (copyText(payNo)) {
		    			popupConfirmWindow(getResources().getString(R.string.data_copy_done));
		    		} else {
	    				Toast.makeText(StartTransactionActivity.this
	    						, getResources().getString(R.string.text_copy_not_done)
	    						, Toast.LENGTH_LONG).show();
		    		}
		    	}
		    });
			
			strV = jb.getString("pa_name");
			accountNameView.setText(strV != null? strV:"");
			
			strV = jb.getString("pa_bank");
			accountBankView.setText(strV != null? strV:"");
			
			// Kept in a field, and the picture box is shown only for a non-empty value.
			payPic = jb.getString("pa_pic");
			if (!isNullOrEmpty(payPic)) {
				loadImage(accountPicView, payPic);
				accountPicBoxView.setVisibility(View.VISIBLE);
			}
			// Stored but not read anywhere in this class.
			paPicOriginal = jb.getString("pa_pic_original");
			// Phone is optional and falls back to an empty string; the click copies whatever
			// receiveAddressView shows at tap time.
			String phone = jb.has("phone")? jb.getString("phone"):"";
			receiveAddressView.setText(phone);
			receiveAddressView.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		if (copyText(receiveAddressView.getText().toString())) {
		    			popupConfirmWindow(getResources().getString(R.string.data_copy_done));
		    		} else {
	    				Toast.makeText(context
	    						, getResources().getString(R.string.text_copy_not_done)
	    						, Toast.LENGTH_LONG).show();
		    		}
		    	}
		    });
			
			// 按账户类型切换显示内容
			displayPayAccountContent();
			
			// 对公正订单处理
			if (!isNullOrEmpty(orderId)) {
				
				// 实名认证信息
				strV = jb.getString("certification_verified");
				// Certification fields are read only for orders, so for non-order types they keep
				// their defaults.
				certificationVerified = toIntValue(strV, -1);
				certificationThumb = jb.getString("certification_thumb");
				certificationOriginal = jb.getString("certification_original");
				
				// Only when the user's own cert flag is 1 and the order's certification is not
				// verified, the tip replaces the payee account box so the account is not shown.
				if (certificationVerified != 1 && AppConst.userState.getUserCert() == 1) {
					certificateTipView.setText(getResources().getString(R.string.certification_no_pay_tip));
					certificateTipView.setVisibility(View.VISIBLE);
					payAccountBoxView.setVisibility(View.GONE);
				}
				
				// The click on userPhotoView is attached only here, so without a thumbnail the
				// photo stays unclickable.
				if (!isNullOrEmpty(certificationThumb) && AppConst.userState.getUserCert() == 1) {
					loadImage(userPhotoView, certificationThumb);
			    	userPhotoView.setOnClickListener(activityListener);
					userPhotoBoxView.setVisibility(View.VISIBLE);
				}
			}
			
			return;
		} catch(Exception e) {
			// Shows the exception message, including JSONException for a missing key, and leaves
			// the views filled so far as they are.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets payUrl from the shared params, so params must be filled first; on an empty result no
	 * image is loaded and mPhoto gets no click handler.
	 */
	private void genQRCode(String payLink) {
		payUrl = Utils.getQRCodeUrl(payLink, params);// 根据形参生成完整的二维码链接地址
		if (!isNullOrEmpty(payUrl)) {
	    	loadImage(mPhotoView, payUrl);
			mPhotoView.setOnClickListener(activityListener);
		}
	}
	
	/**
	 * Writes the bitmap as PNG under ALBUM_PATH, creating the folders first; PNG is lossless, so
	 * the quality argument 80 has no effect.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(ALBUM_PATH);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		// The name is appended directly, so ALBUM_PATH must end with a separator for the file to
		// land inside that folder.
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
		bos.flush();
		bos.close();
	}
	
	/**
	 * Built once on first use and reused for every later popup.
	 */
	private CommonDialog payComfirmDialogView;// 共用的确认组件

	private void hidePayComfirmDialog() {
		if (payComfirmDialogView != null) {
			payComfirmDialogView.cancel();
		}
	}
	
	/**
	 * Shows the pay guide with the given text and rewires discard and continue to activityListener
	 * on each call.
	 */
	private void popupPayComfirmDialog(String payTip) {
		View view = View.inflate(context, R.layout.confirm_action, null);
		// Only the first inflated view is handed to the dialog; on later calls the new view is
		// dropped, and the lookups below go through the dialog and reach the first view.
		if (payComfirmDialogView == null) {
			payComfirmDialogView = new CommonDialog(context, view);
		}
		TextView pageTitleView = (TextView) payComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(payTip);
		TextView discardBtnView = (TextView) payComfirmDialogView.findViewById(R.id.discardBtn);
		discardBtnView.setOnClickListener(activityListener);
		TextView continueBtnView = (TextView) payComfirmDialogView.findViewById(R.id.continueBtn);
		continueBtnView.setText(getString(R.string.confirm));
		continueBtnView.setOnClickListener(activityListener);
		payComfirmDialogView.show();
	}
	
	/**
	 * Ten threads, although polls run one after another, because each new poll is scheduled only
	 * after the previous reply.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool( 10 );
	/**
	 * Submits one /profile/checkpayresult request and posts its wrapped reply to payRespHandler,
	 * which decides whether to poll again.
	 */
	private void scanPayResult() {
		payTaskExecutorService.submit(new Runnable() { 
	           public void run() {
	        	   try {
		        	   Map<String, String> params = new HashMap<String, String>();
		        	   
		        	   // Read when the task runs, not when it is submitted, so a pay_id set by
		        	   // displayTxInfo in between is used.
		        	   params.put("payment_id", payId);
		        	   
		        	   String url = LesConst.WEB_SERVICE_ROOT + "/profile/checkpayresult";
		        	   RequestWS requestWS = new RequestWS();
		   			   String res = requestWS.request(context, params, url);
		   			   Message msg = new Message();
		   			   MsgWrapper.wrap(res, msg);
			   			 
		   			   // 启动主线程库更新并解析返回数据
		   			   payRespHandler.sendMessage(msg);
		   			   return;
	  			   } catch (Exception e) {
  				       // submit stores a thrown exception in the returned Future, which is not
  				       // kept, so no message reaches payRespHandler and no further poll is
  				       // scheduled.
  				       throw new RuntimeException(e); 
	  			   } 
	           }
	    });
	}
	
	private static final int maxPayRespCheckTimes = 150;// 重试轮询的次数：150次 * 2秒 = 300秒 = 5分钟
	/**
	 * rescanPayResult adds one per scheduled re-poll, and the count is reset to 0 each time this
	 * screen starts polling for a new payment.
	 */
	private static int payRespCheckedTimes = 0;	
	/**
	 * Schedules the next poll two seconds later and counts the attempt at scheduling time, not
	 * when the poll runs.
	 */
	private void rescanPayResult() {
		// new Handler() binds to the calling thread's Looper, here the thread payRespHandler
		// delivers on, so the delayed run is queued there.
		Handler handler = new Handler();  
		handler.postDelayed(new Runnable() {
			public void run() {
				scanPayResult();
			}
		}, 2000);
		// Raised before the delayed poll runs, so payRespHandler's limit check already sees this
		// attempt.
		payRespCheckedTimes++;
	}

	/**
	 * Closes the paid dialog if it was ever built; confirmDialogBtn calls this before switching
	 * tabs.
	 */
	public void hidePayedWindow() {
		if (payConfirmDialogView != null) {
			payConfirmDialogView.cancel();
		}
	}
	
	CommonDialog payConfirmDialogView = null;
	/**
	 * Inflates the paid dialog layout, sets the tip text when given, and wires confirmDialogBtn to
	 * activityListener.
	 */
	public void popupPayedWindow(String payedData) {
		View view = View.inflate(context, R.layout.confirm_dialog, null);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipText);
		if (!isNullOrEmpty(payedData)) {
			tipTextView.setText(payedData);
		}
		TextView confirmDialogBtnView = (TextView) view.findViewById(R.id.confirmDialogBtn);
		confirmDialogBtnView.setOnClickListener(activityListener);
		
		// Like the pay guide, the dialog is created once and reused after that.
		if (payConfirmDialogView == null) {
			payConfirmDialogView = new CommonDialog(context, view);
		}
		payConfirmDialogView.show();
	}

	/**
	 * -1 until pa_type is parsed, and no branch in displayPayAccountContent matches -1.
	 */
	int payAccountType = -1;
	/**
	 * Server amount from displayTxInfo, used for display, clipboard copy and the payed-notice
	 * post.
	 */
	String amount = "";
	
	/**
     * 	图片保存到本地，目的给用户手动识别二维码使用
     */
    private Runnable saveFileRunnable = new Runnable(){  
        @Override  
        public void run() {
        	// Takes the bitmap Glide put into bizPhotoView; a null or non-bitmap drawable throws,
        	// and the catch reports NO with DOWNLOAD_FAILED.
        	try {
                // 将原始URL的图片数据读取出来
                Bitmap image = ((BitmapDrawable) bizPhotoView.getDrawable()).getBitmap();
                // 保存图片
                saveFile(image, PictureUtil.createImageFile());
                
            	// A YES message carries a res_msg text that includes ALBUM_PATH, which
            	// downloadPhotoHandler shows before calling goWxScan.
            	Message msg = new Message();
            	msg.what = LesConst.YES;
            	msg.getData().putString("res_msg", "\u56fe\u7247\u5df2\u4fdd\u5b58\u5230" + ALBUM_PATH);
        		downloadPhotoHandler.sendMessage(msg);
            	return;
        	} catch (Exception e) {
            	Message msg = new Message();
            	msg.what = LesConst.NO;
            	msg.getData().putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
        		downloadPhotoHandler.sendMessage(msg);
        	}
        }  
  
    };
    // 实现异步任务AsyncTask
    class MyAsyncTask extends AsyncTask <String, Integer, Bitmap> {
        /**
         * The dialog and image view may be null and each use is guarded; mSavePath is set in
         * doInBackground and reused by saveImage.
         */
        private ProgressDialog progressBarDialog; //进度条对话框
        private ImageView iv_pic;
        private Context ctx;
        private String mSavePath;
        //构造方法
        public MyAsyncTask(Context ctx,ImageView iv_pic,ProgressDialog progressBarDialog){
            // The ctx passed here is used for the toast and the media scan broadcast in saveImage.
            this.ctx=ctx;
            this.iv_pic=iv_pic;
            this.progressBarDialog=progressBarDialog;
        }

        @Override
        //运行在UI线程中，在调用doInBackground()之前执行
        protected void onPreExecute() {
	        // The progress dialog is set up and shown only when one was passed in.
	        super.onPreExecute();
	        Log.d("info", "\u51c6\u5907\u6267\u884c");
	        if (progressBarDialog != null) {
                progressBarDialog.setTitle("\u5f53\u524d\u6d3b\u52a8");
                progressBarDialog.setMessage("\u6b63\u5728\u4e0b\u8f7d\u56fe\u7247\uff0c\u8bf7\u7a0d\u540e...");
                progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            progressBarDialog.show();
	        }
        }

        @Override
        //耗时操作在这个方法中执行，运行在子线程中
        //不能把执行结果直接显示给用户
        protected Bitmap doInBackground(String... params) {
            Log.d("info", "\u5f00\u59cb\u6267\u884c");
            // Only the first argument is used, which is the image URL passed to execute.
            String url=params[0];//读取传入参数
            Log.d("info", "\u63d0\u4ea4\u7684\u8bbf\u95ee\u56fe\u7247\u5730\u5740\u662f===" + url);

            //下载图片到指定位置
            String sdcardRoot = Environment.getExternalStorageDirectory() + "";
            // Saves under the external storage root in DCIM/Camera so gallery apps list the image.
            mSavePath = sdcardRoot + "/DCIM/Camera/";
            File file = new File(mSavePath);
            if (!file.exists()) {
                // mkdir creates only the last folder, so the DCIM parent must already exist for
                // this to succeed.
                file.mkdir();
            }

            //下载图片
            Bitmap bitmap=getBitmap(url);
            return bitmap;
        }

        /**
         * 下载图片
         * @param url 图片的绝对路径
         * @return 下载好的图片
         */
        public Bitmap getBitmap(String url) {
            // Returns null when connecting, reading or decoding fails, because each exception is
            // caught and printed.
            Bitmap bm = null;
            try {
                URL iconUrl = new URL(url);

                URLConnection conn = iconUrl.openConnection();
                HttpURLConnection http = (HttpURLConnection) conn;

                // This is -1 when the server sends no length. A size of 0 or less makes the
                // BufferedInputStream constructor throw, so the default buffer size is used then.
                int length = http.getContentLength();

                // getContentLength above already opens the connection, so this explicit connect
                // has no further effect.
                conn.connect();
                // 获得图像的字符流
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
                // decodeStream returns null for data it cannot decode, and that null is returned
                // as the result.
                bm = BitmapFactory.decodeStream(bis);
                bis.close();
                is.close();// 关闭流
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        //在调用publishProgress()时触发执行，执行时间不确定
        protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	        Log.d("info", "\u663e\u793a\u8fdb\u5ea6");
	        if (progressBarDialog != null) {
	        	progressBarDialog.setProgress(values[0]);
	        }
        }

        @Override
        //执行后运行在UI线程中，可以对doInbackground()返回的数据进行UI的更新
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread with the downloaded bitmap, or null when the download failed.
            super.onPostExecute(result);
            Log.d("info", "\u6267\u884c\u8fd4\u56de\u7ed3\u679c");

            if (progressBarDialog != null) {
                progressBarDialog.dismiss();
            }

            if (iv_pic != null) {
                iv_pic.setImageBitmap(result);
            }

            // Saving runs on the UI thread, after the optional image view is updated.
            saveImage(result);//下载完成保存图片文件
        }
        
        /**
         * 保存图片到sd卡
         * @param bitmap
         */
        public void saveImage(Bitmap bitmap){
        	// mSavePath was set in doInBackground, which always runs before this call.
        	File file = new File(mSavePath);
        	if (!file.exists()) {
                file.mkdir();
            }
        	
            try {
                // Writes only when external storage is mounted, and otherwise just logs.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //获取存储路径
                    File imageFile = new File(mSavePath + System.currentTimeMillis() + ".jpg");//定义文件对象及路径
                    // Each save uses a new file named by System.currentTimeMillis() with a .jpg
                    // suffix, so earlier saves are kept.
                    FileOutputStream fos = new FileOutputStream(imageFile);//文件写入流
                    //将位图信息压缩到指定的流中
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);//100表示图片质量
                    fos.close();
                    Log.d("info", "\u56fe\u7247\u4e0b\u8f7d\u5b8c\u6210\u4e86");
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.pic_saved_to_1) + " " + mSavePath
                    		, Toast.LENGTH_SHORT).show();
                    
                    // 将保存到本地指定文件夹的图片，主动发送广播
                    Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	                // The media scanner broadcast asks the system to index the new file so it
	                // appears in the gallery.
	                scannerIntent.setData(Uri.fromFile(imageFile));
	                ctx.sendBroadcast(scannerIntent);
	                
	                // Called after the save succeeds, the same step downloadPhotoHandler takes for
	                // a saved image.
	                goWxScan(context);
                } else {
                    Log.d("info", "\u6ca1\u6709\u6587\u4ef6\u5199\u5165\u6743\u9650");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }
}
