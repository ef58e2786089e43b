/*
 * Runs the payment screen for opening the broker service: the user picks a plan, whose view tag
 * becomes proCode, then pays with Alipay or through a WeChat Pay web page. At creation a prepay
 * request fetches the pay id that the WeChat path needs. Each network call runs off the UI code
 * and hands its reply, as a Message, to one of the handlers built in onCreate. The Alipay path
 * goes sign request, SDK pay, then server polling, while the WeChat path opens the web page and
 * starts polling at once. Polling repeats every two seconds until the server reports a payment or
 * its counter hits the limit; a confirmed payment opens BrokerAddedActivity and closes this
 * screen.
 */
package com.xyz.together.broker;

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
import com.xyz.together.webservice.endpoint.broker.ShowBrokerWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenBrokerPayActivity extends ActivityBase {

	/**
	 * what codes read by alipayHandler: SDK_PAY_FLAG marks the return of PayTask.pay and starts
	 * server polling, while SDK_CHECK_FLAG only shows msg.obj in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Kept as a field so the anonymous Runnable and listener classes below can pass the activity
     * where a bare this would mean the inner class.
     */
    private final Context context = this;
    
    /**
     * Shared by scanAlipay and scanWechatpay, so each payment-status query runs on one of these
     * ten pool threads.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Static, so the count lives across instances of this activity; each count is reset when a
     * new payment of its kind starts.
     */
    private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
    private static final int maxPayRespCheckTimes = 150;  //每2秒查询一次，300秒后还查不到就放弃
    
    private String initialPayId = null;  //预支付时生成的payId, 用于微信支付
    /**
     * Set by rescanWechatpay and cleared at the start of every wechatpayRespHandler reply, so
     * wechatpayClicked starts a new poll loop only when none is pending.
     */
    private boolean wechatpayScanning = false;
    public String paymentId = "";  //支付宝签名时返回的paymentId,用以查询支付结果
    public String subject = "开通估价服务";
    
    private ImageView backBtnView;
    private ImageView bannerAdView;
    private TextView memberRightsLinkView;
    private TextView mspTabView;  
    private LinearLayout brokerBoxView;
    private LinearLayout broker1View;  
    private LinearLayout broker2View;  
    private LinearLayout broker3View;  
    private TextView mseTabView;
    private LinearLayout mseBoxView;  
    private LinearLayout mspTipsBoxView;
    private LinearLayout mse1View;
    private LinearLayout mse2View;
    private LinearLayout mse3View;
    private LinearLayout mseTipsBoxView;
    private TextView openMembershipView;
    
	public Dialog loadingDialog;
	
	private long bizId;
	/**
	 * Starts as "broker12" and is replaced by the tag of the tapped option; it is sent as pc in
	 * both payment paths and passed on to BrokerAddedActivity.
	 */
	public String proCode = "broker12";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_broker_pay);

        Intent i = getIntent();
        if(i != null){
        	// The id arrives as a string extra and is parsed to a long; it is later sent back as a
        	// string to ShowBrokerWS and BrokerAddedActivity.
        	bizId = Utils.toLongValue(i.getStringExtra("biz_id"));
        }
        
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        memberRightsLinkView = (TextView) this.findViewById(R.id.memberRightsLink);
        memberRightsLinkView.setOnClickListener(activityListener);
        
        mspTabView = (TextView) this.findViewById(R.id.mspTab);
        mspTabView.setOnClickListener(activityListener);
        brokerBoxView = (LinearLayout) this.findViewById(R.id.brokerBox);
        broker1View = (LinearLayout) this.findViewById(R.id.broker1);
        broker1View.setOnClickListener(activityListener);
        broker2View = (LinearLayout) this.findViewById(R.id.broker2);
        broker2View.setOnClickListener(activityListener);
        broker3View = (LinearLayout) this.findViewById(R.id.broker3);
        broker3View.setOnClickListener(activityListener);
        mseTabView = (TextView) this.findViewById(R.id.mseTab);
        mseTabView.setOnClickListener(activityListener);
        mseBoxView = (LinearLayout) this.findViewById(R.id.mseBox);
        mspTipsBoxView = (LinearLayout) this.findViewById(R.id.mspTipsBox);
        mse1View = (LinearLayout) this.findViewById(R.id.mse1);
        mse1View.setOnClickListener(activityListener);
        mse2View = (LinearLayout) this.findViewById(R.id.mse2);
        mse2View.setOnClickListener(activityListener);
        mse3View = (LinearLayout) this.findViewById(R.id.mse3);
        mse3View.setOnClickListener(activityListener);
        mseTipsBoxView = (LinearLayout) this.findViewById(R.id.mseTipsBox);
        openMembershipView = (TextView) this.findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);
        
        resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
        
		
		// Every handler must be assigned before the worker threads start, which is why
		// PullPrepayThread is started only at the end of onCreate. On success this one stores
		// pay_id, without which wechatpayClicked refuses to proceed.
		prepayRespHandler = new MessageHandler(){
    		
    		public void handleMessage(Message msg){
    	  		try {
    	        	int status = msg.what;
    	        	Bundle bundle = msg.getData();
    	        	if(status == LesConst.YES){
    	        		initialPayId = bundle.getString("pay_id");
    	        	}else{
    	        		String err_msg = bundle.getString(LesConst.ERROR_500);
    	        		// A server 500 message only shows a toast and keeps the screen; any other
    	        		// failure falls through to the dialog that closes it.
    	        		if(!Utils.isNullOrEmpty(err_msg)){
	    					Toast.makeText(OpenBrokerPayActivity.this, err_msg, Toast.LENGTH_SHORT).show();
	    					return;
    	        		}
    					new AlertDialog.Builder(context)
    					.setTitle("警告")
    					.setMessage("本次连接不可用，请重新加载")
	    				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
		    							public void onClick(DialogInterface dialogInterface, int i) {
		    						        finish();
		    							}
	    					}).show();
    					return;
    	        	}
    	  		} catch(Exception e) {
    	  			new AlertDialog.Builder(context)
	    			.setTitle("警告")
					.setMessage("本次数据加载失败，请重新加载")
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogInterface, int i) {
								finish();
							}
					}).show();
    	  		}
    		}
        };
	
        
        // The SDK result string in msg.obj is not inspected here; success is decided solely by the
        // server query that scanAlipay starts.
        alipayHandler = new MessageHandler(){
    		
    		public void handleMessage(Message msg){
    	  		try {
    	    		switch (msg.what) {
    	    		case SDK_PAY_FLAG: 
    	            	scanAlipay();
    	                break;
    	    		case SDK_CHECK_FLAG:
    	    			Toast.makeText(OpenBrokerPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
    	    			break;
    	    		default:
    	    			break;
    	    		}	
    	
    	  		} catch(Exception e) {
    	  		}
    		}
        };
        
        
        // On success the bundle carries order_info and payment_id, which alipaySigned checks
        // before launching the SDK.
        alipaySignHandler = new MessageHandler(){
    		
    		public void handleMessage(Message msg){
    	  		try {
    	        	int status = msg.what;
    	        	Bundle bundle = msg.getData();
    	        	if(status == LesConst.YES){  
    	        		alipaySigned(bundle);
    	        	}else{
    	        		Toast.makeText(OpenBrokerPayActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
    	        	}
    	  		} catch(Exception e) {
    	  		}
    		}
        };
        
        // Handles each server answer to scanAlipay; an empty payment field means not paid yet and
        // schedules another query.
        alipayRespHandler = new MessageHandler(){
    		
    		public void handleMessage(Message msg){
    	  		try {
    	        	int status = msg.what;
    	        	Bundle bundle = msg.getData();
    	        	if(status == LesConst.YES){
    	        		
    	        		String updated_paying = bundle.getString("payment");

    					if(Utils.isNullOrEmpty(updated_paying)){
    						// Worked count: alipaySigned sets the counter to 0, each rescan adds
    						// one, so after the reply seen at 150 the loop stops, giving 151
    						// queries spread over about 300 seconds.
    						if(alipayRespCheckedTimes < maxPayRespCheckTimes){
    	    					rescanAlipay();  //进入轮循
    						}
    					}else{
    						String[] payValues = updated_paying.split(LesConst.VALUE_SP);
    						// The payment record is split on LesConst.VALUE_SP, and fields 1 and 3
    						// must be equal for the payment to count as complete; otherwise the
    						// warning dialog closes the screen.
    						if(payValues[1].equals(payValues[3])){
    							Toast.makeText(OpenBrokerPayActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
    							
    							dataSaved();  //支付成功后的工作
    						}else{
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即联系客服微信：support_wx01")
			    				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				    							public void onClick(DialogInterface dialogInterface, int i) {
				    						        finish();
				    							}
			    					}).show();
								return;
    						}
    					}
    	        	}else{  //未取得结果,继续轮循
    					if(alipayRespCheckedTimes < maxPayRespCheckTimes){
	    					rescanAlipay();  //进入轮循
						}
    	        	}
    	  		} catch(Exception e) {
					// Any exception, such as a record with fewer than four fields, is treated like
					// a not-yet answer and keeps polling within the same limit.
					if(alipayRespCheckedTimes < maxPayRespCheckTimes){
    					rescanAlipay();  //进入轮循
					}
    	  		}
    		}
        };
        

        wechatpayRespHandler = new MessageHandler(){
    		
    		public void handleMessage(Message msg){
    			// Cleared before anything else, so a reply that ends the loop, on success,
    			// mismatch or limit, leaves the flag false and lets a later click poll again.
    			wechatpayScanning = false;
    	  		try {
    	        	int status = msg.what;
    	        	Bundle bundle = msg.getData();
    	        	if(status == LesConst.YES){
    	        		
    	        		String updated_paying = bundle.getString("payment");

    					if(Utils.isNullOrEmpty(updated_paying)){
    						if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
    							rescanWechatpay();  //进入轮循
    						}
    					}else{
    						String[] payValues = updated_paying.split(LesConst.VALUE_SP);
    						// Same field 1 versus field 3 check as the Alipay path, with its own
    						// warning text on mismatch.
    						if(payValues[1].equals(payValues[3])){
    							Toast.makeText(OpenBrokerPayActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
    							
    							dataSaved();  //支付成功后的工作
    						}else{
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
			    				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				    							public void onClick(DialogInterface dialogInterface, int i) {
				    						        finish();
				    							}
			    					}).show();
								return;
    						}
    					}
    	        	}else{  //未取得结果,继续轮循
    					if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
    						rescanWechatpay();  //进入轮循
						}
    	        	}
    	  		} catch(Exception e) {
					if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
						rescanWechatpay();  //进入轮循
					}
    	  		}
    		}
        };
        
        
		// Handles the ShowBrokerWS reply that PullThread sends, closing the loading dialog first
		// so it goes away on every outcome.
		respHandler = new MessageHandler(){
    		
    		public void handleMessage(Message msg){
    	  		try {
    	  			if(loadingDialog != null && loadingDialog.isShowing())
    	  				loadingDialog.cancel();

    	        	int status = msg.what;
    	        	Bundle bundle = msg.getData();
    	        	if(status == LesConst.YES){
    	        		readResults(bundle);
    	        	}else{
    	        		// Checked in order: a not-logged-in marker opens LoginActivity, then a 404
    	        		// message, then a 500 message, each returning; only when none is present
    	        		// does the closing dialog appear.
    	        		if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
	    					Bundle data = new Bundle();
	    					data.putString("tip", getString(R.string.not_login_tip));
		    				Intent intent = new Intent(OpenBrokerPayActivity.this, LoginActivity.class);
		    				intent.putExtras(data);
		    					
			  				startActivity(intent);
	    					return;
    	        		}
    	        		
    	        		String err_msg = bundle.getString(LesConst.ERROR_404);
    	        		if(!Utils.isNullOrEmpty(err_msg)){
	    					Toast.makeText(OpenBrokerPayActivity.this, err_msg, Toast.LENGTH_SHORT).show();
	    					return;
    	        		}
    	        		err_msg = bundle.getString(LesConst.ERROR_500);
    	        		if(!Utils.isNullOrEmpty(err_msg)){
	    					Toast.makeText(OpenBrokerPayActivity.this, err_msg, Toast.LENGTH_SHORT).show();
	    					return;
    	        		}
    					new AlertDialog.Builder(context)
    					.setTitle("警告")
    					.setMessage("本次连接不可用，请重新加载")
	    				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
		    							public void onClick(DialogInterface dialogInterface, int i) {
		    						        finish();
		    							}
	    					}).show();
    					return;
    	        	}
    	  		} catch(Exception e) {
    	  			new AlertDialog.Builder(context)
	    			.setTitle("警告")
					.setMessage("本次数据加载失败，请重新加载")
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogInterface, int i) {
								finish();
							}
					}).show();
    	  		}
    		}
        };
        
        (new PullPrepayThread()).start();
 
	}
	
    
	/**
	 * ActivityBase hook for choosing Alipay; it forwards to alipay, which checks proCode.
	 */
	@Override
	public void alipayClicked(){
		  alipay();
	}
	
	
	@Override
	public void wechatpayClicked(){
		// initialPayId is set only by the prepay reply, so a tap before that reply arrives just
		// shows a wait toast.
		if(Utils.isNullOrEmpty(initialPayId)){
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The web page receives plan code, pay type, the current user id and the prepay id; the
		// result is learned by server polling, not from the page.
		String url = getResources().getString(R.string.wechat_pay_web_link) + "?pc=" + proCode + "&pay_type=broker" + "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);    			
		
		// Reset before the scanning check, so tapping again during a running loop gives that loop
		// a fresh 150 tries rather than starting a second one.
		wechatpayRespCheckedTimes = 0;
		if(!wechatpayScanning){
			wechatpayScanning = true;
			scanWechatpay();
		}
	}
	
	
	/**
	 * Queries the WeChat payment state for initialPayId on a pool thread and hands the wrapped
	 * reply to wechatpayRespHandler.
	 */
	private void scanWechatpay(){
	  		payTaskExecutorService.submit(new Runnable() {
				public void run() {
	  					try{
  						//查询支付结果
  						String ret = (new CheckoutWechatpaySynNoticeWS()).request(context, initialPayId);
      					Message msg = new Message();
      					MsgWrapper.wrap(ret, msg);
      					wechatpayRespHandler.sendMessage(msg);
	  					} catch(Exception e) {
	  						// An exception thrown inside a task given to submit is held in the
	  						// returned Future, so no message reaches the handler and this poll
	  						// loop ends here.
	  						throw new RuntimeException(e);
	  					}
				}
	  		});
	}

	
	private void rescanWechatpay(){
		wechatpayScanning = true;
		// new Handler() binds to the calling thread's Looper, here the one running the response
		// handler, and queues the next query two seconds later.
		new Handler().postDelayed(new Runnable(){    
		    public void run() {    
				scanWechatpay();
		    }    
		 }, 2000);   
		
		wechatpayRespCheckedTimes ++;
	}
	
	
	/**
	 * Opens the success screen with the business id and the paid plan code, then finishes so Back
	 * does not return to this payment page.
	 */
	private void dataSaved(){  //成功后的工作：跳转到开通成功页
  		Bundle bundle = new Bundle();
		bundle.putString("biz_id", "" + bizId);
		bundle.putString("pro_code", proCode);
		Intent intent = new Intent(OpenBrokerPayActivity.this, BrokerAddedActivity.class);
		intent.putExtras(bundle);
			
		startActivity(intent);
		
		finish();
	}
 
  	
	private Handler prepayRespHandler;
	/**
	 * Posts an empty form to the prepay endpoint; on an exception the trace is printed and the
	 * message is still sent as it stands.
	 */
	private void pullPrepayData(Message msg){
  		try {
  			Map<String, String> formData = new HashMap<String, String>();
  				
  			String respStr = (new RequestWS()).request(this, formData, LesConst.WEB_SERVICE_ROOT + "/app/prepay");  
  				
  			MsgWrapper.wrap(respStr, msg);
  		} catch(Exception e){
  			e.printStackTrace();
  		}
  	}
  	
  	/**
  	 * Fetches prepay data off the UI code and hands the result to prepayRespHandler.
  	 */
  	class PullPrepayThread extends Thread {   
  		public void run() {
  			Message msg = new Message();
  			pullPrepayData(msg);
  			prepayRespHandler.sendMessage(msg);  //已pull到数据,将数据提交到处理器中
  		}
  	}
	
  	
  	
	/**
	 * Shared click listener for the whole screen, dispatching on view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();
			}else if(R.id.bannerAd == v.getId()){   //广告图
				
			}else if(R.id.memberRightsLink == v.getId()){   //显示权益说明网页
				showWebpageNoticeView(getResources().getString(R.string.shop_rights_header), getResources().getString(R.string.shop_rights_web_link));
			}else if(R.id.mspTab == v.getId()){
				// The two tabs swap underline and bold style and show only their own option box.
				mspTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mspTabView.setTypeface(null, Typeface.BOLD);
				mseTabView.setBackgroundResource(0);
				mseTabView.setTypeface(null, Typeface.NORMAL);
				
				brokerBoxView.setVisibility(View.VISIBLE);
				mseBoxView.setVisibility(View.GONE);
			}else if(R.id.mseTab == v.getId()){
				mspTabView.setBackgroundResource(0);
				mspTabView.setTypeface(null, Typeface.NORMAL);
				mseTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mseTabView.setTypeface(null, Typeface.BOLD);
				
				mseBoxView.setVisibility(View.VISIBLE);
				brokerBoxView.setVisibility(View.GONE);
			}else if(R.id.broker1 == v.getId() || R.id.broker2 == v.getId() || R.id.broker3 == v.getId() || R.id.mse1 == v.getId() || R.id.mse2 == v.getId()|| R.id.mse3 == v.getId()){
				// Every option view's tag must be a String plan code; a null tag leaves proCode
				// null, which alipay then rejects with a toast.
				proCode = (String) v.getTag();
				LinearLayout[] optionLayers = {broker1View, broker2View, broker3View};
				
				// Only the three broker options are restyled: the one whose tag equals proCode
				// turns yellow and the rest grey, so choosing an mse option greys all three.
				// Children 0 and 2 of each option must be TextViews.
				for(int i = 0; i < 3; i++){
					LinearLayout layer = optionLayers[i];
					if(proCode.equals((String) layer.getTag())){
						layer.setBackgroundResource(R.drawable.border_only_myellow);
						((TextView) layer.getChildAt(0)).setTextColor(getResources().getColor(R.color.myellow));
						((TextView) layer.getChildAt(2)).setTextColor(getResources().getColor(R.color.myellow));
					}else{
						layer.setBackgroundResource(R.drawable.border_only_ccc);
						((TextView) layer.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_grey));
						((TextView) layer.getChildAt(2)).setTextColor(getResources().getColor(R.color.grey));
					}
				}
			}else if(R.id.openMembership == v.getId()){   //开通估价服务
				popupPayWindow(null);
			}
		}
	};
	
	/**
	 * Loads the broker details for bizId and hands the reply to respHandler.
	 */
	class PullThread extends Thread {   
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);  //将数据提交到处理器中
		}
	}
	
	
	private void pullData(Message msg){
  		try {
  			String respStr = (new ShowBrokerWS()).request(this, "" + bizId, 0, AppConst.TOP_12);
  				
  			MsgWrapper.wrap(respStr, msg);
  		} catch(Exception e){
  			e.printStackTrace();
  		}
  	}
	
	
	/**
	 * A missing business info string ends processing quietly.
	 */
	private void readResults(Bundle bundle){
		
		String bizInfoStr = bundle.getString(AppConst.BIZ_INFO);
		
		if(bizInfoStr == null)  //最重要的一项,如果出现null,返回;
			return;
		
		// Reading index 14 needs at least 15 fields; fewer throws, and respHandler's catch turns
		// that into the load-failed dialog.
		String[] bizInfo = bizInfoStr.split(LesConst.VALUE_SP);
		Utils.toIntValue(bizInfo[13]);
		Utils.toIntValue(bizInfo[14]);
		
	}
	
	
	private void alipay(){
		  // proCode starts non-empty, so this only triggers when a tapped option had an empty or
		  // null tag.
		  if(TextUtils.isEmpty(proCode)){
			  Toast.makeText(this, "请选择开设年限", Toast.LENGTH_LONG).show();
			  return;
		  }
		  
		  alipaySign(getAlipayOrderInfo());
	}
	
	
	/**
	 * Order details sent for signing: the fixed subject text and the chosen plan code.
	 */
	private Map<String, String> getAlipayOrderInfo(){
		Map<String, String> orderInfo = new HashMap<String, String>();
		
		orderInfo.put("subject", subject);
		orderInfo.put("pc", proCode);
		
		return orderInfo;
	}
	
	
	/**
	 * The sign request runs on its own new thread per tap and its wrapped reply goes to
	 * alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap){
        new Thread(){
            public void run() {
            	String ret = (new CheckoutAlipaySignWS()).request(context, orderInfoMap);
            	Message msg = new Message();
            	MsgWrapper.wrap(ret, msg);
            	alipaySignHandler.sendMessage(msg);
            }
        }.start();
	}
	
	
	private Handler alipayHandler;
	private Handler wechatpayRespHandler;
	private Handler respHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	
	private void alipaySigned(Bundle bundle){
        final String orderInfo = bundle.getString("order_info");
        // paymentId is stored first because scanAlipay later reads it from the field to ask the
        // server for this payment's result.
        paymentId = bundle.getString("payment_id");
        
        if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)){
        	Toast.makeText(OpenBrokerPayActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
        	return;
        }
        
        // Reset per payment so each new Alipay attempt gets the full 150 polling tries.
        alipayRespCheckedTimes = 0;
        
        Runnable payRunnable = new Runnable() {
            public void run() {
                PayTask alipay = new PayTask(OpenBrokerPayActivity.this);
                // PayTask.pay blocks until the Alipay SDK returns, so it runs on a separate thread
                // and reports back through alipayHandler with SDK_PAY_FLAG.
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
	 * Queries the Alipay payment state for paymentId on a pool thread; as with the WeChat scan, an
	 * exception here ends the loop.
	 */
	private void scanAlipay(){
	  		payTaskExecutorService.submit(new Runnable() {
				public void run() {
	  					try{
  						//查询支付结果
  						String ret = (new CheckoutAlipaySynNoticeWS()).request(context, paymentId);
      					Message msg = new Message();
      					MsgWrapper.wrap(ret, msg);
      					alipayRespHandler.sendMessage(msg);
	  					} catch(Exception e) {
	  						throw new RuntimeException(e);
	  					}
				}
	  		});
	}
	
	
	/**
	 * Counterpart of rescanWechatpay: the counter is raised as the next query is scheduled, and
	 * alipayRespHandler stops scheduling once it reaches maxPayRespCheckTimes.
	 */
	private void rescanAlipay(){
		new Handler().postDelayed(new Runnable(){    
		    public void run() {    
				scanAlipay();
		    }    
		 }, 2000);   
		
		alipayRespCheckedTimes ++;
	}
	
	
}
