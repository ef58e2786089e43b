/*
 * Lets the user pick a membership plan and pay for it through Alipay or a WeChat Pay web page,
 * then polls the server until the payment is confirmed. onCreate wires the views, builds one
 * Handler per kind of response, and starts a prepay request that supplies initialPayId and, if
 * logged in, a profile request that fills in the name, photo and membership expiry. Network calls
 * run on plain threads or on payTaskExecutorService, and each result is wrapped into a Message for
 * the matching handler. On both channels a confirmed result whose second and fourth fields match
 * opens MembershipOpenedActivity with the chosen plan code.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OpenMembershipActivity extends ActivityBase {
	
	/**
	 * The activity itself, captured so background Runnables and dialog builders can use it as
	 * their Context.
	 */
	private final Context context = this;
    
    /**
     * msg.what for the result of the Alipay SDK PayTask, which alipayHandler turns into the start
     * of server polling.
     */
    private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;


	/**
	 * Runs the payment-status polls for both channels; a new poll is submitted here once per
	 * check.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

	private Handler respHandler;
	private Handler prepayRespHandler;
	
	private CommonDialog addTipDialogView;
	
	/**
	 * While true, the open button starts a payment; when false it skips payment and goes straight
	 * to dataSaved.
	 */
	private boolean needPay = true;

	/**
	 * Server-issued pay id from the prepay request; WeChat payment refuses to start until it is
	 * set, then sends it both in the page URL and in every status poll.
	 */
	private String initialPayId = null;
	/**
	 * Keeps a second WeChat poll chain from starting; cleared when each poll result arrives and
	 * set again when a retry is scheduled.
	 */
	private boolean wechatpayScanning = false;
	
	private Handler alipaySignHandler;
	
	private Handler alipayHandler;  //用于支付宝支付业务的消息处理
	
	private Handler wechatpayRespHandler;
	
	private Handler alipayRespHandler;
	
	/**
	 * With a 2 second delay between checks, 150 retries means roughly 300 seconds of polling per
	 * payment, plus request time.
	 */
	private static final int maxPayRespCheckTimes = 150;
	
	/**
	 * These counters are static, so they belong to the class rather than to one screen instance.
	 * Each one is reset to 0 when a new payment starts polling on its channel, grows when a rescan
	 * is scheduled and is compared against maxPayRespCheckTimes.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	
	/**
	 * Payment id returned by the Alipay signing call; scanAlipay polls with it.
	 */
	public String paymentId = "";

	public String subject = "开通会员";
	/**
	 * Default plan code; replaced by the tag of whichever membership layout is tapped and sent as
	 * the pc parameter to both payment channels.
	 */
	public String proCode = "membership12_together";
	
	public Dialog loadingDialog;
	
	private ImageView backBtnView;
	private ImageView userPhotoView;
	private TextView openMembershipView;
	private TextView verifyNoteView;
	private TextView memberRightsLinkView;
	
	private LinearLayout membership1View;
	
	private LinearLayout membership2View;
	
	private LinearLayout membership3View;
	
	private TextView userNameView;
	private String userName="";
	
	/**
	 * Loads the profile off the UI thread and hands the wrapped response to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Loads the prepay data off the UI thread and hands the wrapped response to prepayRespHandler.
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
	 * Dispatches clicks on the back button, the open button, the rights link and the three plan
	 * layouts, comparing view ids.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        if(R.id.backBtn == v.getId()){
	        	back();
	        }else if(R.id.openMembership == v.getId()){
	        	if(needPay){
					try {
						JSONObject itemObj = new JSONObject();
						itemObj.put("pay_key", proCode);
						itemObj.put("transaction", "membership");
						// Errors while building the JSON are swallowed, so a failure here just
						// means no pay window appears.
						popupPayWindow(itemObj);
					} catch (Exception e) {
					}
	        	}else {
	        		dataSaved();
				}
	        }else if(R.id.memberRightsLink == v.getId()){
	        	showWebpageNoticeView(getResources().getString(R.string.member_rights_header), getResources().getString(R.string.member_rights_web_link) );
	        }else if(R.id.membership1 == v.getId() || R.id.membership2 == v.getId() || R.id.membership3 == v.getId()){
	    		// Each plan layout carries its plan code as a tag. The loop highlights the layout
	    		// whose tag matches and greys the rest, and it expects each layout's first three
	    		// children to be TextViews.
	    		proCode=(String)v.getTag();
	    		LinearLayout[] membershipLayouts = {membership1View,membership2View,membership3View};
	    		for(LinearLayout layout:membershipLayouts){
	    			String itemProCode = (String)layout.getTag();
	    			if(proCode.equals(itemProCode)){
	    				layout.setBackgroundResource(R.drawable.border_app_color);
	    				((TextView)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
	    				((TextView)layout.getChildAt(1)).setTextColor(getResources().getColor(R.color.black));
	    				((TextView)layout.getChildAt(2)).setTextColor(getResources().getColor(R.color.black));
	    			}else{
	    				layout.setBackgroundResource(R.drawable.border_only_ccc);
	    				((TextView)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_grey));
	    				((TextView)layout.getChildAt(1)).setTextColor(getResources().getColor(R.color.app_color));
	    				((TextView)layout.getChildAt(2)).setTextColor(getResources().getColor(R.color.grey));
	    			}
	    		}
	        }
		}
	};
	
	/**
	 * Passes the chosen plan code to the confirmation screen and finishes this one so Back does
	 * not return to the payment page.
	 */
	private void dataSaved(){
		Bundle bundle = new Bundle();
		bundle.putString("pro_code", proCode);
		Intent intent = new Intent(this, MembershipOpenedActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void alipayClicked() {
		alipay();
	}
	
	@Override
	public void wechatpayClicked() {
		// initialPayId arrives asynchronously from the prepay request, so a tap before it lands
		// only shows a toast.
		if(Utils.isNullOrEmpty(initialPayId)){
   			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
   			return;
   		}
		
		// For example, with the default plan this gives a URL ending
		// ?pc=membership12_together&pay_type=member&payer_id=<user id>&pay_id=<initialPayId>.
		String url = getResources().getString(R.string.wechat_pay_web_link)
				+"?pc="+proCode+"&pay_type=member&payer_id="+AppConst.userState.getUserId()+"&pay_id="+initialPayId;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
		startActivity(intent);
		
		// Each tap resets the retry budget. A new poll chain starts only if none is running;
		// otherwise the running chain simply gets the full 150 retries again.
		wechatpayRespCheckedTimes = 0;
		if(!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}
	
	/**
	 * Asks the server, off the UI thread, for the status of initialPayId and posts the wrapped
	 * result to wechatpayRespHandler. An exception thrown inside the submitted task stays in its
	 * discarded Future, so no message is sent and that chain ends.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					String wechatpayOrderStatusAndpaymentId = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
					Message msg = new Message();
					MsgWrapper.wrap(wechatpayOrderStatusAndpaymentId, msg);
					wechatpayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	/**
	 * Schedules the next WeChat poll 2 seconds later on the calling thread's looper. The counter
	 * is raised when the retry is scheduled, not when it runs.
	 */
	private void rescanWechatpay(){
		wechatpayScanning = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				scanWechatpay();
			}
		}, 2000L);
		wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Calls the prepay endpoint with no parameters; if the request throws, the message is still
	 * sent by PullPrepayThread with whatever MsgWrapper did not fill in.
	 */
	private void pullPrepayData(Message msg) {
		String url = LesConst.WEB_SERVICE_ROOT + "/app/prepay";
		try {
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			String respStr = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_open_membership);

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		userPhotoView = (ImageView)findViewById(R.id.userPhoto);
	
		memberRightsLinkView = (TextView)findViewById(R.id.memberRightsLink);
		memberRightsLinkView.setOnClickListener(activityListener);
		
		userNameView=(TextView)findViewById(R.id.userName);
		
		membership1View = (LinearLayout)findViewById(R.id.membership1);
		membership1View.setOnClickListener(activityListener);
		membership2View = (LinearLayout)findViewById(R.id.membership2);
		membership2View.setOnClickListener(activityListener);
		membership3View = (LinearLayout)findViewById(R.id.membership3);
		membership3View.setOnClickListener(activityListener);
		
		openMembershipView = (TextView)findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		
		verifyNoteView = (TextView)findViewById(R.id.verifyNote);
		
        // Checks failures in order: not logged in sends the user to LoginActivity, then a 404 or
        // 500 text is toasted, and anything else shows a dialog that closes the screen.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try {
                	// The loading dialog is closed first so it disappears whatever the outcome.
                	if(loadingDialog != null && loadingDialog.isShowing()){
    					loadingDialog.cancel();
    				}
	                int status = msg.what;
	                Bundle data = msg.getData();
	                if(status == LesConst.YES){
	                	readResults(data);
	                }else{
	                	String notLoggedIn = data.getString(LesConst.LOGGED_IN);
	                	if(!Utils.isNullOrEmpty(notLoggedIn)){
	                        Bundle bundle = new Bundle();
	                        bundle.putString("tip", getString(R.string.not_login_tip));
	                        Intent intent = new Intent(OpenMembershipActivity.this, LoginActivity.class);
	                        intent.putExtras(bundle);
	                        startActivity(intent);
	                        finish();
	                        return;
	                    }
	                    String error404 = data.getString(LesConst.ERROR_404);
	                    if(!Utils.isNullOrEmpty(error404)){
	            			Toast.makeText(OpenMembershipActivity.this, error404, Toast.LENGTH_SHORT).show();
	                    	return;
	                    }
	                    String error500 = data.getString(LesConst.ERROR_500);
	                    if(!Utils.isNullOrEmpty(error500)){
	            			Toast.makeText(OpenMembershipActivity.this, error500, Toast.LENGTH_SHORT).show();
	            			return;
	                    }
	                    new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener(){
	        				public void onClick(DialogInterface dialog, int which) {
	        					finish();
	        				}
	        			}).show();
	                }
            	} catch (Exception e) {
            		new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					finish();
        				}
        			}).show();

				}
            }
        };
        
        // Only stores pay_id on success; failures either toast the 500 text or offer a dialog that
        // closes the screen, which leaves WeChat payment unavailable.
        prepayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try {
	                int status = msg.what;
	                Bundle data = msg.getData();
	                if(status == LesConst.YES){
	        	        initialPayId = data.getString("pay_id");
	                }else{
	                    String error500 = data.getString(LesConst.ERROR_500);
	                    if(!Utils.isNullOrEmpty(error500)){
	            			Toast.makeText(OpenMembershipActivity.this, error500, Toast.LENGTH_SHORT).show();
	            			return;
	                    }
	                    new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener(){
	        				public void onClick(DialogInterface dialog, int which) {
	        					finish();
	        				}
	        			}).show();
	                }
            	} catch (Exception e) {
            		new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					finish();
        				}
        			}).show();

				}
            }
        };
       
    	// When PayTask returns, whatever its result string, confirmation is taken from the server
    	// instead: polling starts with a fresh count.
    	alipayHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try {
					switch (msg.what) {
						case SDK_PAY_FLAG: {
		        			alipayRespCheckedTimes = 0;
		        			scanAlipay();
							break;
						}
						case SDK_CHECK_FLAG: {
							Toast.makeText(OpenMembershipActivity.this,
									"检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
							break;
						}
						default:
							break;
					}
				} catch (Exception e) {
				}
            }
        };
   
        // A successful signing response carries the order string and payment id that alipaySigned
        // needs; any other status only toasts a failure.
        alipaySignHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try {
	                int status = msg.what;
	                Bundle data = msg.getData();
	                if(status == LesConst.YES){
	                	alipaySigned(data);
	                }else{
	        			Toast.makeText(OpenMembershipActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
	                }
            	} catch (Exception e) {
				}
            }
        };
        
        // An empty payment field, a non-success status or any exception all schedule another poll
        // while under the limit; after 150 retries nothing more happens. A payment string with
        // fewer than four fields throws inside the try and is treated as a failed poll.
        alipayRespHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES){
						String paymentIdAndOrderId = data.getString("payment");
						if(Utils.isNullOrEmpty(paymentIdAndOrderId)) {
							//继续查询，也不是没有可能？
							if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						}else{
							String[] array = paymentIdAndOrderId.split(LesConst.VALUE_SP);
							// Fields 1 and 3 of the payment string must be equal. A mismatch shows
							// a warning dialog that closes the screen instead of opening the
							// membership.
							if(!array[1].equals(array[3])){
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定", new DialogInterface.OnClickListener(){
				    				public void onClick(DialogInterface dialog, int which) {
				    					finish();
				    				}
									}).show();
								
								return;
							}
							dataSaved();
						}
					}else{
						if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch (Exception e) {
					if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
           
        	}
   
        };
        
        wechatpayRespHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
				// Cleared before anything else so that, if this result ends polling, a later
				// WeChat tap can start a new chain; rescanWechatpay sets it again.
				wechatpayScanning = false;
				try {
					   int status = msg.what;
					   Bundle data = msg.getData();
					   if(status == LesConst.YES){
						   String paymentIdAndOrderId = data.getString("payment");
							if(Utils.isNullOrEmpty(paymentIdAndOrderId)) {
								//继续查询，也不是没有可能？
								if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
									rescanWechatpay();
								}
							}else{
								// Same check as the Alipay handler: fields 1 and 3 must match
								// before the membership screen opens, and too few fields throw
								// into the retry path.
								String[] array = paymentIdAndOrderId.split(LesConst.VALUE_SP);
								if(!array[1].equals(array[3])){
									new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定", new DialogInterface.OnClickListener(){
					    				public void onClick(DialogInterface dialog, int which) {
					    					finish();
					    				}
									}).show();
									
									return;
								}
								dataSaved();
							}
					   }else{
							if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
					   }
				} catch (Exception e) {
					if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}	
				}
        	}
        };
       
        // The prepay request always runs, because WeChat payment needs its pay id even before the
        // profile loads.
        PullPrepayThread pullPrepayThread = new PullPrepayThread();
        pullPrepayThread.start();
		
		// The profile is fetched and the loading dialog shown only for a logged-in user; otherwise
		// the default name and photo stay.
		if(AppConst.userState.isLoggedIn()){
			PullThread pullThread = new PullThread();
			pullThread.start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
			loadingDialog.show();
		}
	}
	
	/**
	 * Calls the profile endpoint with no parameters; on an exception the message is still sent by
	 * PullThread without wrapped content.
	 */
	private void pullData(Message msg){		
		String url = LesConst.WEB_SERVICE_ROOT + "/profile/myprofile";
		try {
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			
			String respStr = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing user_info leaves the view unchanged. JSONObject.getString throws on a missing key,
	 * so a missing name or avatar skips every later field.
	 */
	private void readResults(Bundle data){	
		String jsonStr = data.getString("user_info");
		if(jsonStr == null){
			return;
		}
		try {
			JSONObject resultObj = new JSONObject(jsonStr);
			
			
			String name = resultObj.getString("name");
			
			userNameView.setText(name);
			
			String user_photo = resultObj.getString("avatar");
			if(!Utils.isNullOrEmpty(user_photo))
				loadImage(userPhotoView, user_photo);
			else
				userPhotoView.setImageResource(R.drawable.default_user_icon);
			
			int isMember = Utils.toIntValue(resultObj.get("is_member"));
			String membershipExpire = resultObj.getString("membership_expire");
			// Only a current member (is_member of 1) sees the expiry date, and the button text
			// changes to extend instead of open.
			if(isMember == 1){
				String verifyNote = getString(R.string.expire_at) + membershipExpire ;
				verifyNoteView.setText(verifyNote);
				verifyNoteView.setVisibility(View.VISIBLE);
				openMembershipView.setText(getResources().getString(R.string.expand_membership_time));
				openMembershipView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Polls the Alipay sync-notice endpoint with the paymentId from signing; like the WeChat poll,
	 * an exception ends the chain without a message.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					String alipayOrderStatusAndpaymentId = new CheckoutAlipaySynNoticeWS()
							.request(context, paymentId);
					Message msg = new Message();
					MsgWrapper.wrap(alipayOrderStatusAndpaymentId, msg);
					alipayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Same 2 second delay and counting as rescanWechatpay, but with no running flag, so
	 * overlapping chains are not blocked.
	 */
	private void rescanAlipay(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				scanAlipay();
			}
		}, 2000L);
		alipayRespCheckedTimes++;
	}
	
	 private void alipay() {
		// An empty plan code stops the flow before any network call.
		if(TextUtils.isEmpty(proCode)){
			Toast.makeText(this,"请选择认证类型",Toast.LENGTH_LONG).show();
			return ;
		}
		
		alipaySign(getAlipayOrderInfo());
	}
	
	/**
	 * The order sent for signing holds only the subject text and the chosen plan code.
	 */
	private Map<String, String> getAlipayOrderInfo(){
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("subject", subject);
		paramsMap.put("pc", proCode);
		return paramsMap;
	}
	
	/**
	 * Signing is a network call, so it runs on a new thread and posts its wrapped response to
	 * alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		
		new Thread() {
			public void run() {
				String respStr = new CheckoutAlipaySignWS().request(context, orderInfoMap);
				
				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void alipaySigned(Bundle data){		
		final String orderInfo = data.getString("order_info");
		
		// paymentId is stored before the check, so a failed signing can overwrite a previous id
		// with null or empty.
		paymentId = data.getString("payment_id");
		
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)){
			Toast.makeText(OpenMembershipActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread; true asks
		// the SDK to show its own loading indicator.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(OpenMembershipActivity.this);
				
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

	@Override  
	protected void onPause() {       
	    super.onPause();
	}
}
