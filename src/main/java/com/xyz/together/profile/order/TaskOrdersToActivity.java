/*
 * Lists one product's task orders, filtered by a status tab, and lets the user approve, reject,
 * finish or cancel orders or pay for one through Alipay or a WeChat web page. Each network call
 * runs on a background thread (a plain Thread or the shared executor), wraps the response body
 * into a Message with MsgWrapper, and sends it to one of the Handler fields built in onCreate,
 * whose handleMessage updates the adapter's JSON rows, the tab counts or the status boxes. Paging
 * is driven by the scroll callbacks, which call loadMore with the row count as the offset. A
 * payment result is polled at 2-second intervals, for at most 150 retries, until the server
 * returns a payment record.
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
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonTaskOrdersToAdapter;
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
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.user.UserHomeActivity;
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

/**
 * Holds the list screen state (filter, paging flags, adapter) and the payment polling state; the
 * base class supplies the inherited fields and methods used here, such as orderIdPaying,
 * initialPayId, orderIdUpd, orderUpd, createLoadingDialog, popupLoginWindow and back.
 */
public class TaskOrdersToActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	
	/**
	 * msg.what codes that alipayHandler switches on; SDK_PAY_FLAG is sent once the Alipay SDK call
	 * in alipaySigned returns.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Runs the payment status polls from scanAlipay and scanWechatpay, so repeated polls reuse up
	 * to 10 threads instead of each starting a new one.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	private String subject = "";
	/**
	 * Set from the sign response in alipaySigned and sent by every scanAlipay poll, so it must be
	 * filled before the first poll.
	 */
	public String paymentId = "";
	
	/**
	 * Retry counters for the two polling loops. They are static, so every instance of this
	 * activity shares them; each is reset to 0 when a new payment starts and raised by one in each
	 * rescan call.
	 */
	private static int alipayRespCheckedTimes=0, wechatpayRespCheckedTimes=0;
	/**
	 * With the 2000 ms delay in the rescan methods, 150 retries keep a loop polling for about 300
	 * seconds.
	 */
	private static final int maxPayRespCheckTimes = 150;//最多检查150次，每次间隔2秒
	private Handler alipayRespHandler, alipayHandler, alipaySignHandler, wechatpayRespHandler;
	
	/**
	 * filterType is the status value sent as "status" in pullData and matched against each tab's
	 * tag; onCreate replaces it with the intent value or LesConst.ORDER_PREPARING.
	 */
	private String proId, filterType = "2";
	/**
	 * itemCount is the total row count the server reports for the current filter; loadMore stops
	 * requesting once the offset reaches it.
	 */
	private int itemCount = 0, visibleItemCount;
	/**
	 * hasMore turns false when a page comes back shorter than LesConst.TOP_15; loading blocks a
	 * second page request until moreResultsHandler runs.
	 */
	private boolean hasMore = true, loading = false;
	/**
	 * Last tab counts returned by the server; it is kept when a later response has no readable
	 * "orderStats", so the tabs then show the older numbers.
	 */
	JSONArray orderStats = null;
	
	private ImageView backBtnView, refreshBtnView;
	private TextView pageTitleView, loadFailedTextView, doingTabView, checkingTabView, 
		notApprovedTabView, approvedTabView;
	private LinearLayout resultListLoadingBoxView, resultListBoxView, noResultsFoundBoxView, 
		loadFailedBoxView;
	private Button exploreBtnView;
	private ListView listViewView;
	private View loadMoreView;
	private JsonTaskOrdersToAdapter adapter;
	/**
	 * Dialogs are created on first use and reused afterwards; confirmManageOrderDialogView
	 * confirms finish/cancel, comfirmDialogView confirms approve/reject.
	 */
	private CommonDialog confirmManageOrderDialogView, comfirmDialogView, cancelComfirmDialogView;
	/**
	 * loadingDialog is shown by manageOrder and cancelled by manageOrderHandler; loadingTabDialog
	 * is shown on a tab switch and cancelled by respHandler.
	 */
	public Dialog loadingDialog, loadingTabDialog;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_orders);  
        
        Intent intent = this.getIntent();
        if(intent!=null){
        	// Both extras may be missing; toStringValue with a null default leaves the field null,
        	// which the check below then handles.
        	proId = Utils.toStringValue(intent.getStringExtra("pro_id"), null);
        	filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), null);
        }
        
        // Without a filter from the intent, the list opens on the preparing status, and the tab
        // whose tag equals that value is highlighted below.
        if(Utils.isNullOrEmpty(filterType)){
        	filterType = "" + LesConst.ORDER_PREPARING;
        }
        
		subject = getResources().getString(R.string.task_subject);
        
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
        pageTitleView.setText(getString(R.string.man_orders));
        
        resultListLoadingBoxView = (LinearLayout) this.findViewById(R.id.resultListLoadingBox);
        resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
        noResultsFoundBoxView = (LinearLayout) this.findViewById(R.id.noResultsFoundBox);
        
        exploreBtnView = (Button) this.findViewById(R.id.exploreBtn);
        exploreBtnView.setOnClickListener(activityListener);
        
        doingTabView = (TextView) this.findViewById(R.id.doingTab);
        doingTabView.setOnClickListener(activityListener);
        // Highlights a tab when its layout tag equals filterType; the four blocks are the same
        // check for each tab, and at most one should match.
        if(Utils.toStringValue(doingTabView.getTag()).equals(filterType)){
        	doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
        	doingTabView.setTextColor(getResources().getColor(R.color.app_color));
        	doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        checkingTabView = (TextView) this.findViewById(R.id.checkingTab);
        checkingTabView.setOnClickListener(activityListener);
        if(Utils.toStringValue(checkingTabView.getTag()).equals(filterType)){
        	checkingTabView.setTypeface(checkingTabView.getTypeface(), Typeface.BOLD);
        	checkingTabView.setTextColor(getResources().getColor(R.color.app_color));
        	checkingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        approvedTabView = (TextView) this.findViewById(R.id.approvedTab);
        approvedTabView.setOnClickListener(activityListener);
        if(Utils.toStringValue(approvedTabView.getTag()).equals(filterType)){
        	approvedTabView.setTypeface(approvedTabView.getTypeface(), Typeface.BOLD);
        	approvedTabView.setTextColor(getResources().getColor(R.color.app_color));
        	approvedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        notApprovedTabView = (TextView) this.findViewById(R.id.notApprovedTab);
        notApprovedTabView.setOnClickListener(activityListener);
        if(Utils.toStringValue(notApprovedTabView.getTag()).equals(filterType)){
        	notApprovedTabView.setTypeface(notApprovedTabView.getTypeface(), Typeface.BOLD);
        	notApprovedTabView.setTextColor(getResources().getColor(R.color.app_color));
        	notApprovedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        listViewView = this.getListView();
        
        //设置ListView的底部视图为正在加载更多数据
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(operatingAnim);
		// The footer always sits after the last data row, so its list position equals the adapter
		// count; onScrollStateChanged relies on this to detect that the user has reached the end.
		listViewView.addFooterView(loadMoreView);
	    listViewView.setOnScrollListener(this);
	    
	    listViewView.setOnItemClickListener(itemClickListener);
		
        refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn); 
        refreshBtnView.setOnClickListener(activityListener);
        
        loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText); 
        
        // When a user has logged in before, marks this user's order check flag as YES in the
        // shared stats object, keyed by the stored user string plus AppConst.ORDER_CHECK.
        String localUser = Utils.readFile("last_login.together.ini");
        if(!Utils.isNullOrEmpty(localUser)){
        	JSONObject orderCheckObj = AppConst.userState.getStatsObj();
        	if(orderCheckObj != null){
        		try {
            		orderCheckObj.put(localUser + AppConst.ORDER_CHECK, LesConst.YES);
            	} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
		
        // Handles the first page for the current filter, sent by PullThread. It must be assigned
        // before PullThread starts at the end of this block, since that thread sends to it.
        respHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				// The loading box and the tab loading dialog are closed on every outcome, success
				// or failure.
				resultListLoadingBoxView.setVisibility(View.GONE);
				
        		if(loadingTabDialog != null){
    				loadingTabDialog.cancel();
    			}
				
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						//success, handle the data
						readInitialResults(bundle);
			        }else{
			        	//not logged in
			        	String userId = bundle.getString(LesConst.LOGGED_IN);
						// A response carrying a LOGGED_IN value returns without showing the
						// failure box; other failures show a connection error, and an exception
						// while reading the data shows a data error.
						if(!Utils.isNullOrEmpty(userId)){
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
			        }
				} catch (Exception e) {
	        		loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
	        		loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
			
		};
		
		// Receives the tab counts requested by PullStatsThread; failures are ignored, so the tabs
		// keep their previous text.
		statsHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						//success, handle the data
						readStatsResults(bundle);
			        }else{
			        	//not logged in
			        	String userId = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(userId)){
							return;
						}
						
			        }
				} catch (Exception e) {
					
				}
			}
			
		};
		
		// Receives the next page requested by loadMore; it hides the footer and clears loading
		// first, so scrolling can ask again even when the request failed.
		moreResultsHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					
					loading = false;
					
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						//success, handle the data
						listMoreResults(bundle);
			        }else{
			        	//not logged in
			        	String userId = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(userId)){
							// The same error order is used by the order update handlers below: a
							// LOGGED_IN value opens the login window, an ERROR_500 text is shown
							// as a toast, and anything else shows a connection error.
							popupLoginWindow(null);
							return;
						}
						
						String err500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(err500)){
							Toast.makeText(TaskOrdersToActivity.this, err500, Toast.LENGTH_SHORT).show();
				        	return;
						}
						
				        Toast.makeText(TaskOrdersToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
			        }
				} catch (Exception e) {
					Toast.makeText(TaskOrdersToActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		if(AppConst.userState.isLoggedIn()){
			// Only a logged-in user triggers the first load; otherwise the list stays empty until
			// a tab is tapped or the screen is refreshed.
			new PullThread().start();
		}
		
		// Runs after manageOrder's request. On success it changes the row's status in place from
		// the order_id, new_status and optional new_status_text in the response, then reloads the
		// tab counts, because the order has moved to another status.
		manageOrderHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						String orderId = bundle.getString("order_id");
						String newStatus = bundle.getString("new_status");
						String newStatusText = "";
						if(bundle.containsKey("new_status_text")){
							newStatusText = bundle.getString("new_status_text");
						}
						
						updateOrderStatus(orderId, newStatus, newStatusText);
						
						new PullStatsThread().start();
			        }else{
			        	//not logged in
			        	String userId = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(userId)){
							popupLoginWindow(null);
							return;
						}
						
						String errorMsg = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							Toast.makeText(TaskOrdersToActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				        	return;
						}
						
				        Toast.makeText(TaskOrdersToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(TaskOrdersToActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		// Runs after the plat_fee update sent by updateOrderPayed; on success only the tab counts
		// are reloaded, because the row was already changed locally.
		updOrderHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						new PullStatsThread().start();
			        }else{
			        	//not logged in
			        	String userId = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(userId)){
							popupLoginWindow(null);
							return;
						}
						
						String errorMsg = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							Toast.makeText(TaskOrdersToActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				        	return;
						}
						
				        Toast.makeText(TaskOrdersToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(TaskOrdersToActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_CHECK_FLAG: {
						Toast.makeText(TaskOrdersToActivity.this, "检查结果为：" + msg.obj,
								Toast.LENGTH_SHORT).show();
						break;
					}
					// The SDK result string is not read here; the server is asked for the payment
					// instead, starting a fresh retry count. After scanAlipay the case falls
					// through to default, which only breaks.
					case SDK_PAY_FLAG:{
						//支付流程结束后，向服务端查询支付结果
						alipayRespCheckedTimes = 0;
						scanAlipay();
					}
					default:
						break;
					}
				} catch (Exception e) {
					 
				}
			};
		};
		// Receives the signed order string from alipaySign; on success alipaySigned starts the SDK
		// payment, otherwise a signing failure toast is shown.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						alipaySigned(bundle);
			        }else{
						Toast.makeText(TaskOrdersToActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					 
				}
			}
			
		};
		// Handles one Alipay poll. An empty "payment", a failed response or an exception schedules
		// another poll while retries remain; after 150 retries the loop stops without a message to
		// the user.
		alipayRespHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment)){
							//继续检查或者交易已经关闭
							if(alipayRespCheckedTimes < maxPayRespCheckTimes){
								rescanAlipay();
							}
							return;
						}
						
						// The payment record is split on LesConst.VALUE_SP, and its second and
						// fourth fields must be equal; when they differ a warning dialog is shown,
						// the order is not marked paid, and confirming the dialog closes this
						// screen.
						String[] pmts = payment.split(LesConst.VALUE_SP);
						if(!pmts[1].equals(pmts[3])){
							//疑似诈骗，警告
							new AlertDialog.Builder(context).
								setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
							return;
						}
						
						// A matching payment record marks the paying order as paid in the list
						// and, for a platform fee, also updates it on the server.
						updateOrderPayed();

			        }else{
			        	//继续检查或者交易已经关闭
			        	if(alipayRespCheckedTimes < maxPayRespCheckTimes){
							rescanAlipay();
						}
			        }
				} catch (Exception e) {
					//继续检查或者交易已经关闭
		        	if(alipayRespCheckedTimes < maxPayRespCheckTimes){
						rescanAlipay();
					}
				}
			}
			
		};
		
		// Handles one WeChat poll in the same way as alipayRespHandler, with its own counter and
		// rescan method.
		wechatpayRespHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle bundle = msg.getData();
					if(respCode == LesConst.YES){
						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment)){
							//继续检查或者交易已经关闭
							if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
								rescanWechatpay();
							}
							return;
						}
						
						String[] pmts = payment.split(LesConst.VALUE_SP);
						if(!pmts[1].equals(pmts[3])){
							//疑似诈骗，警告
							new AlertDialog.Builder(context).
								setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
							return;
						}
						
						updateOrderPayed();

			        }else{
			        	//继续检查或者交易已经关闭
			        	if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
							rescanWechatpay();
						}
			        }
				} catch (Exception e) {
					//继续检查或者交易已经关闭
		        	if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
						rescanWechatpay();
					}
				}
			}
			
		};
    }
	
	@Override
	public void alipayClicked(){
		alipay();
	}
	
	@Override
	public void wechatpayClicked(){
		// Builds the payment page address from the configured server plus query parameters; for
		// example order 12, payer 7 and pay id 99 give
		// "?order_id=12&pay_type=order&payer_id=7&pay_id=99" after the server address.
		String wechatPayServer = getResources().getString(R.string.wechat_pay_web_link);
		String wechatPayUrl = wechatPayServer + "?order_id=" + orderIdPaying + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;

		Bundle bundle = new Bundle();
		bundle.putString("url", wechatPayUrl);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(TaskOrdersToActivity.this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
		// Polling starts right after the web page opens, keyed by initialPayId, and runs while the
		// user pays there.
		wechatpayRespCheckedTimes = 0;
		scanWechatpay();
	}
	
	private Handler statsHandler, respHandler, moreResultsHandler, manageOrderHandler, updOrderHandler;
	
	/**
	 * Runs one payment status request on the executor and sends the result to alipayRespHandler; a
	 * request exception is rethrown inside the executor task, so no message is sent and that loop
	 * ends.
	 */
	private void scanAlipay(){
		payTaskExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					CheckoutAlipaySynNoticeWS webService = new CheckoutAlipaySynNoticeWS();
					String respBody = webService.request(context, paymentId);
	        		Message respMsg = new Message();
	        		MsgWrapper.wrap(respBody, respMsg);
			        alipayRespHandler.sendMessage(respMsg);
				} catch (Exception e) {
					throw new RuntimeException(e);  
				}
			}
		});
	}
	
	/**
	 * Schedules the next poll 2000 ms later on the Handler of the calling thread and counts the
	 * retry at once, so the check against maxPayRespCheckTimes in the response handler sees the
	 * new value.
	 */
	private void rescanAlipay(){
		(new Handler()).postDelayed(new Runnable() {
		    public void run() {
		        //execute the task
		    	scanAlipay();
		    }
		}, 2000);
		
		alipayRespCheckedTimes++;
	}
	
	private void alipay(){
		// Without a chosen order a warning dialog is shown, and confirming it closes the screen;
		// nothing is signed.
		if(TextUtils.isEmpty(orderIdPaying)){
			new AlertDialog.Builder(this).
				setTitle("警告").setMessage("需要选择商品")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
           
			return;
		}

		alipaySign(getAlipayOrderInfo());
	}
	
	/**
	 * Builds the parameters sent for signing: the subject text from resources and "order" followed
	 * by the order id, e.g. "order12" for order 12.
	 */
	private Map<String, String> getAlipayOrderInfo(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("subject", subject);
		map.put("pc", "order" + orderIdPaying);
		
		return map;
	}
	
	/**
	 * Signs on a new thread because the request is a network call; alipaySignHandler receives the
	 * result.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread() {
    		public void run() {
    			CheckoutAlipaySignWS webService = new CheckoutAlipaySignWS();
    			String respBody = webService.request(context, orderInfoMap);
        		Message respMsg = new Message();
        		MsgWrapper.wrap(respBody, respMsg);
		        alipaySignHandler.sendMessage(respMsg);
    		}
    	}.start();
    }

	private void alipaySigned(Bundle bundle) {
		
		final String orderInfo = bundle.getString("order_info");
		// paymentId is kept in a field because every later status poll in scanAlipay sends it.
		paymentId = bundle.getString("payment_id");
		
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)){
			Toast.makeText(TaskOrdersToActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();

			return;
		}
		
		// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread; its result
		// string reaches alipayHandler as SDK_PAY_FLAG.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(TaskOrdersToActivity.this);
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
	
	/**
	 * Same as scanAlipay but asks the WeChat status service for initialPayId and reports to
	 * wechatpayRespHandler.
	 */
	private void scanWechatpay(){
		payTaskExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					CheckoutWechatpaySynNoticeWS webService = new CheckoutWechatpaySynNoticeWS();
					String respBody = webService.request(context, initialPayId);
	        		Message respMsg = new Message();
	        		MsgWrapper.wrap(respBody, respMsg);
			        wechatpayRespHandler.sendMessage(respMsg);
				} catch (Exception e) {
					throw new RuntimeException(e);  
				}
			}
		});
	}
	
	/**
	 * Same delay and counting as rescanAlipay, for the WeChat loop.
	 */
	private void rescanWechatpay(){
		(new Handler()).postDelayed(new Runnable() {
		    public void run() {
		        //execute the task
		    	scanWechatpay();
		    }
		}, 2000);
		
		wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Loads the first page (offset 0) for the current filter and hands it to respHandler; it is
	 * started on first load and on every tab switch.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Loads only the per-status counts and hands them to statsHandler; it is started after an
	 * order changes status.
	 */
	class PullStatsThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullStatsData(msg);
			statsHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Asks for one page of this product's orders: "status" is the current filter, "s" the offset
	 * and "l" the page size LesConst.TOP_15. If the request throws, the exception is printed and
	 * the message is sent with whatever MsgWrapper has set so far.
	 */
	private void pullData(Message msg, int start){
		try {
			Map<String,String> reqMap = new HashMap<String,String>();
			reqMap.put("pro_id", proId);
			reqMap.put("status", "" + filterType);
			reqMap.put("s", "" + start);
			reqMap.put("l", "" + LesConst.TOP_15);

			String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/product";
			RequestWS req = new RequestWS();
			String respBody = req.request(context, reqMap, url);
    		MsgWrapper.wrap(respBody, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same endpoint without a status and with the limit LesConst.TOP_0; only the
	 * "orderStats" part of the response is read by readStatsResults.
	 */
	private void pullStatsData(Message msg){
		try {
			Map<String,String> reqMap = new HashMap<String,String>();
			reqMap.put("pro_id", proId);
			reqMap.put("l", "" + LesConst.TOP_0);

			String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/product";
			RequestWS req = new RequestWS();
			String respBody = req.request(context, reqMap, url);
    		MsgWrapper.wrap(respBody, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readStatsResults(Bundle bundle){
		String stats = bundle.getString("orderStats");
		if(!Utils.isNullOrEmpty(stats)){
			try {
				orderStats = new JSONArray(stats);
			} catch (Exception e1) {

			} 
		}
		
		// The four tabs are first reset to their raw text plus "(0)", so a status missing from the
		// stats shows a zero count.
		List<TextView> stvs = new ArrayList<TextView>();
		stvs.add(doingTabView);
		stvs.add(checkingTabView);
		stvs.add(approvedTabView);
		stvs.add(notApprovedTabView);
		
		for (TextView stv : stvs) {
			stv.setText(Utils.getTabRawText(stv) + "(0)");
		}
		
		if(orderStats != null && orderStats.length() > 0){
			for (TextView stv : stvs) {
				String tag = (String)stv.getTag();
				
				// Each tab takes the "val" of the first entry whose "key" equals its tag, ignoring
				// case; e.g. the entry {"key":"2","val":"5"} sets the tab tagged "2" to its raw
				// text plus "(5)". Entries that fail to read are skipped.
				for (int i = 0; i < orderStats.length(); i++) {
					JSONObject stats_obj;
					try {
						stats_obj = orderStats.getJSONObject(i);
					
						String stats_key = stats_obj.getString("key");
						if(stats_key.equalsIgnoreCase(tag)){
							String stats_val = stats_obj.getString("val");
							stv.setText(Utils.getTabRawText(stv) + "(" + stats_val + ")");
							
							break;
						}
					} catch (Exception e) {
					} 
				}
			}
		}
	}
	
	/**
	 * Replaces the whole list with a new first page: clears the old rows, resets itemCount and
	 * hasMore, shows the empty box when the count is 0, builds a new adapter, and reads the tab
	 * counts from the same response.
	 */
	private void readInitialResults(Bundle bundle){
		loadFailedBoxView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);
		
		if(adapter != null){
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();	
		}
		
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		hasMore = true;
		if(itemCount == 0){
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		}else{
			noResultsFoundBoxView.setVisibility(View.GONE);
		}
		
		String itemListStr = bundle.getString(AppConst.RESULT_LIST);
		if(!Utils.isNullOrEmpty(itemListStr)){
			resultListBoxView.setVisibility(View.VISIBLE);
			
	    	// initAdapter replaces the adapter only when the list text parses as JSON; on a parse
	    	// error the cleared old adapter stays in place.
	    	initAdapter(itemListStr);
		    setListAdapter(adapter);
		    adapter.notifyDataSetChanged();	
		    
		}
        
		readStatsResults(bundle);
	}
	
	private void initAdapter(String itemListStr){
	    try{
	    	if(!Utils.isNullOrEmpty(itemListStr)){
		        JSONArray initialArr = new JSONArray(itemListStr);
		        adapter = new JsonTaskOrdersToAdapter(context, R.layout.task_order_item_to, initialArr, activityListener);
	    	}
		}catch(Exception e){
	    	e.printStackTrace();
		}
	}
	
	/**
	 * Appends the next page to the adapter's own item array in place, so no new adapter is needed.
	 * For example, with TOP_15 at 15, a page of 10 rows sets hasMore to false and no further page
	 * is requested.
	 */
	private void listMoreResults(Bundle bundle){
		String itemListStr= bundle.getString(AppConst.RESULT_LIST);
    	if(Utils.isNullOrEmpty(itemListStr)){
    		return;
    	}
    	
    	try {
			JSONArray itemArray = new JSONArray(itemListStr);
			JSONArray initialArr = adapter.getItemArr();
	    	for (int i = 0; i < itemArray.length(); i++) {
	    		JSONObject item = itemArray.getJSONObject(i);
		    	initialArr.put(item);
			}
	    	adapter.notifyDataSetChanged();
	    	
	    	if(itemArray.length() < LesConst.TOP_15){
		    	hasMore = false;
			}
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int visibleLastIndex = 0;   //最后的可视项索引    
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Position of the last visible list item, counting the footer; e.g. first visible 10 with
		// 6 visible gives 15.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 15 data rows, itemsLastIndex is 14 and lastIndex 15, the footer position. A load
		// starts only when scrolling stops with the footer as the last visible item and no load is
		// running, and it uses 15 as the next offset.
		int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项  
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE  
                && visibleLastIndex == lastIndex && !loading){
        	loading = true;
        	loadMore(lastIndex);
        }
	}
	
	/**
	 * Requests the page at offset start only while start is below the server total and the last
	 * page was full; otherwise loading is cleared right away so the next scroll can check again.
	 */
	public void loadMore(final int start) {
		if(start < itemCount && hasMore){
			loadMoreView.setVisibility(View.VISIBLE);
			
			new Thread(){
	    		public void run() {
	    			Message msg = new Message();
	        		pullData(msg, start);
			        moreResultsHandler.sendMessage(msg);
	    		}
	    	}.start();
		}else{
			loading = false;
		}
    }  
	
	/**
	 * Confirms finishing or cancelling an order. The "#" in the confirm text is replaced by the
	 * tapped button's label. The click listeners are set again on each call, so the reused dialog
	 * acts on the current order id and status.
	 */
	private void confirmManageOrder(final String orderId, final String status, String orderActionStr){
		View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);//LayoutInflater.from(context)获取XML文件对应的View  
		confirmManageOrderDialogView  = confirmManageOrderDialogView ==  null?new CommonDialog(context,dialogView):confirmManageOrderDialogView;//动态创建一个CommomDialog类型的对话框  
		
		TextView tipTextView = (TextView) confirmManageOrderDialogView.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.are_you_confirm).replace("#", orderActionStr));

		TextView confirmView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actConfirm);		  
		confirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				confirmManageOrderDialogView.dismiss();
				
				manageOrder(orderId, status);
			}		
		});  
		
		TextView cancelView=(TextView)confirmManageOrderDialogView.findViewById(R.id.actCancel);  
		cancelView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {  
				confirmManageOrderDialogView.dismiss();
		    }  
		});
		
		confirmManageOrderDialogView.show();
	}
	
	/**
	 * Shows a saving dialog and sends the new status for one order on a new thread;
	 * manageOrderHandler cancels the dialog and applies the result.
	 */
	public void manageOrder(final String orderId, final String status){
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
	    
		new Thread(){
    		public void run() {
				Map<String, String> reqMap = new HashMap<String, String>();
				reqMap.put("order_id", orderId);
				reqMap.put("order_status", status);

    			RequestWS req = new RequestWS();
    			String respBody = req.request(
    					context, reqMap, 
    					LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

        		Message respMsg = new Message();
        		MsgWrapper.wrap(respBody, respMsg);
		        manageOrderHandler.sendMessage(respMsg);
    		}
    	}.start();
	}
	
	/**
	 * Marks the rows whose id equals orderIdPaying as paid. When the pending update kind is
	 * "plat_fee", those rows also move to the unpay status, and the same status is then sent to
	 * the server for orderIdUpd; updOrderHandler then reloads the counts.
	 */
	private void updateOrderPayed(){
		try {
			JSONArray items = adapter.getItemArr();
			if(items != null){
				for (int i = 0; i < items.length(); i++) {
					JSONObject itemObj = items.getJSONObject(i);
					if(orderIdPaying.equals(itemObj.getString("id"))){
						itemObj.put("payed", "" + LesConst.YES);
						if("plat_fee".equalsIgnoreCase(orderUpd)){
							itemObj.put("status", "" + LesConst.ORDER_UNPAY);
							itemObj.put("status_text", getResources().getString(R.string.unpay));
						}
					}
				}
			}
			
			adapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if("plat_fee".equalsIgnoreCase(orderUpd)){
			new Thread(){
	    		public void run() {
					Map<String, String> reqMap = new HashMap<String, String>();
					reqMap.put("order_id", orderIdUpd);
					reqMap.put("payed", "" + LesConst.YES);
					reqMap.put("order_status", "" + LesConst.ORDER_UNPAY);

	    			RequestWS req = new RequestWS();
	    			String respBody = req.request(
	    					context, reqMap, 
	    					LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

	        		Message respMsg = new Message();
	        		MsgWrapper.wrap(respBody, respMsg);
			        updOrderHandler.sendMessage(respMsg);
	    		}
	    	}.start();
		}
	}
	
	
	@Override
	public void updateOrderStatus(String orderId, String status, String statusText){
		try {
			JSONArray items = adapter.getItemArr();
			if(items != null){
				for (int i = 0; i < items.length(); i++) {
					JSONObject itemObj = items.getJSONObject(i);
					if(orderId.equals(itemObj.getString("id"))){
						itemObj.put("status", status);
						itemObj.put("status_text", statusText);
					}
				}
			}
			
			adapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Applies any update recorded in orderIdUpd and orderUpd while another screen was open, so
		// the row shows its new status on return.
		updateOrderSet();
	}
	
	/**
	 * Maps the update kind to a local status: "payed_certification" gives preparing, "plat_fee"
	 * and "guarantee" give unpay, "transfered_certification" gives delivering; other kinds change
	 * nothing. Before the first page arrives the adapter is null, and the resulting exception is
	 * caught and printed, so nothing changes.
	 */
	public void updateOrderSet(){
		try {
			String updId = orderIdUpd;
			String updKind = orderUpd;
			
			JSONArray items = adapter.getItemArr();
			if(items != null && !Utils.isNullOrEmpty(updId) && !Utils.isNullOrEmpty(updKind)){
				for (int i = 0; i < items.length(); i++) {
					JSONObject itemObj = items.getJSONObject(i);
					if(updId.equals(itemObj.getString("id"))){
						if("payed_certification".equalsIgnoreCase(updKind)){
							itemObj.put("status", "" + LesConst.ORDER_PREPARING);
							itemObj.put("status_text", getResources().getString(R.string.order_action_0));
						}else if("plat_fee".equalsIgnoreCase(updKind)){///支付平台费
							itemObj.put("status", "" + LesConst.ORDER_UNPAY);
							itemObj.put("status_text", getResources().getString(R.string.unpay));
						}else if("transfered_certification".equalsIgnoreCase(updKind)){///发货
							itemObj.put("status", "" + LesConst.ORDER_DELIVERING);
							itemObj.put("status_text", getResources().getString(R.string.delivering));
						}else if("guarantee".equalsIgnoreCase(updKind)){///保证金缴纳
							itemObj.put("status", "" + LesConst.ORDER_UNPAY);
							itemObj.put("status_text", getResources().getString(R.string.unpay));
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
	 * One listener serves the header buttons, the status tabs, the buttons inside the rows (the
	 * adapter receives it in initAdapter) and the approve/reject confirm dialog; it branches on
	 * the id of the clicked view.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) { 
            	back();
            }else if (R.id.doingTab == view.getId() || R.id.checkingTab == view.getId() || R.id.approvedTab == view.getId() 
            		 || R.id.notApprovedTab == view.getId()) { 
            		List<TextView> statusTabs = new ArrayList<TextView>();
            		statusTabs.add(doingTabView);
            		statusTabs.add(checkingTabView);
            		statusTabs.add(approvedTabView);
            		statusTabs.add(notApprovedTabView);
            		
            		// All four tabs are reset to the plain style before the tapped tab is
            		// highlighted, so only one tab looks selected.
            		for (TextView noticeTab : statusTabs) {
            			noticeTab.setBackgroundResource(0);
            			noticeTab.setTypeface(null, Typeface.NORMAL);
            			noticeTab.setTextColor(getResources().getColor(R.color.light_black));
					}
            		
            		view.setBackgroundResource(R.drawable.border_bottom_app_color);
            		((TextView)view).setTypeface(null, Typeface.BOLD);
            		((TextView)view).setTextColor(getResources().getColor(R.color.app_color));
            		
            		// The tapped tab's tag becomes the new filter, and the first page is reloaded;
            		// the loading dialog is closed by respHandler.
            		filterType = (String)view.getTag();
            		new PullThread().start();
            		
            		loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
            		loadingTabDialog.show();

            }else if(R.id.orderReceivedBtn == view.getId() || R.id.cancelOrderBtn == view.getId()){
            	// The order id is read from the button's tag, and the button decides the target
            	// status: received gives finished, cancel gives cancelled.
            	String orderId = (String)view.getTag();
            	
            	String status = "";
            	if(R.id.orderReceivedBtn == view.getId()){
            		status = LesConst.ORDER_FINISHED + "";
            	}else if(R.id.cancelOrderBtn == view.getId()){
            		status = LesConst.ORDER_CANCELED + "";
            	}
            	
            	String orderActionText = ((TextView)view).getText().toString();
            	
            	confirmManageOrder(orderId, status, orderActionText);
            	
            }else if(R.id.itemOpt == view.getId()){
            	try {
            		JSONObject orderObj = (JSONObject)view.getTag();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }else if(R.id.actConfirm == view.getId()){
            	hideComfirmDialog();
            	
            	// Confirming the approve/reject dialog sends checkStatus, set when the approve or
            	// reject button was tapped, for the order object stored on the confirm button by
            	// popupComfirmDialog.
            	String curStatus = "" + checkStatus;
            	JSONObject orderObj;
				try {
					orderObj = (JSONObject)view.getTag();
            	
	            	String orderId = "" + orderObj.get("id");
	            	manageOrder(orderId, curStatus);
            	
				} catch (Exception e) {
				}
            	
            }else if(R.id.actCancel == view.getId()){
            	hideComfirmDialog();
            }else if(R.id.notApprovedBtn == view.getId() || R.id.approvedBtn == view.getId()){
            	try {
            		JSONObject orderObj = (JSONObject)view.getTag();
            	
	            	if(R.id.notApprovedBtn == view.getId()){
	            		// Records which decision was chosen so the dialog title and the later
	            		// request use it; the dialog itself only asks for confirmation.
	            		checkStatus = LesConst.ORDER_NOT_APPROVED;
	            	}else if(R.id.approvedBtn == view.getId()){
	            		checkStatus = LesConst.ORDER_APPROVED;
	            	}
	            	
	            	if(checkStatus == -1){
	            		Toast.makeText(TaskOrdersToActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
	            		return;
	            	}
	            	
	            	popupComfirmDialog(orderObj);
            	
				} catch (Exception e) {
				}
            }else if(R.id.itemPhoto == view.getId()){
				// Opens the profile of the user whose id is stored on the tapped photo's tag.
				String user_id = (String)view.getTag();  	
            	
				Bundle bundle = new Bundle();  
		        bundle.putString("user_id", user_id);
		        Context context = TaskOrdersToActivity.this.context;
		    	Intent intent = new Intent(context, UserHomeActivity.class);
		    	intent.putExtras(bundle);
		    	
		    	TaskOrdersToActivity.this.startActivity(intent);
		    }else if (R.id.exploreBtn == view.getId()) { 	
            	Bundle bundle = new Bundle();
            	bundle.putString("tab", "tab0");
            	
        		Intent intent = new Intent(TaskOrdersToActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                
    	        startActivity(intent);
            }else if(R.id.refreshBtn == view.getId()){
        		// Refreshes by starting a new copy of this screen with the same product and filter
        		// and closing this one, so every state is rebuilt from onCreate.
        		Intent intent = new Intent(TaskOrdersToActivity.this, TaskOrdersToActivity.class);
        		intent.putExtra("pro_id", proId);
        		intent.putExtra("filter_type", filterType);
    	        startActivity(intent);
    	        finish();
            }
        }
    };
	
	/**
	 * Opens the tapped order with the row holder's JSON: rows with hasOldStepData equal to 1 open
	 * TaskActivity, all others Task20Activity. The local proId is the row's product_id, not the
	 * field.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {   
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long theId){  
			try {
				ObjectHolder h = (ObjectHolder)view.getTag();
				
				String orderId = "" + h.itemObj.get("id");
				String proId = "" + h.itemObj.get("product_id");
				
				int hasOldStepData = Utils.toIntValue(h.itemObj.get("hasOldStepData"));
				
				Bundle bundle = new Bundle();  
		        bundle.putString("order_id", orderId);
		        bundle.putString("pro_id", proId);
		    	
				Intent intent;
				if(hasOldStepData == 1){
					intent = new Intent(context, TaskActivity.class);
				}else{
					intent = new Intent(context, Task20Activity.class);
				}
		    	intent.putExtras(bundle);
		    	
		    	TaskOrdersToActivity.this.startActivity(intent);
		    	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  
	};
	
    /**
     * Decision chosen by the approve or reject button, read by popupComfirmDialog and by the
     * dialog's confirm click; -1 means none chosen yet.
     */
    int checkStatus = -1;
    
	private void hideComfirmDialog(){
		if(comfirmDialogView != null){
			 comfirmDialogView.cancel();
		}
		
	}
	
	/**
	 * Shows the approve/reject confirmation, with a title chosen by checkStatus. The order object
	 * is stored on the confirm button, and both buttons go through activityListener, which hides
	 * the dialog and, on confirm, calls manageOrder.
	 */
	private void popupComfirmDialog(JSONObject orderObj){
		View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);//LayoutInflater.from(context)获取XML文件对应的View  
		comfirmDialogView = comfirmDialogView ==  null?new CommonDialog(context,dialogView):comfirmDialogView;//动态创建一个CommomDialog类型的对话框  
		
		TextView pageTitleView = (TextView) comfirmDialogView.findViewById(R.id.pageTitle);
		if(checkStatus == LesConst.ORDER_NOT_APPROVED){
			pageTitleView.setText(getResources().getString(R.string.task_check_1));
		}else if(checkStatus == LesConst.ORDER_APPROVED){
			pageTitleView.setText(getResources().getString(R.string.task_check_0));
		}
		
		TextView tipTextView = (TextView) comfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.check_warning));
		
        TextView cancelView = (TextView) comfirmDialogView.findViewById(R.id.actCancel);
        cancelView.setOnClickListener(activityListener);
        
		TextView confirmView = (TextView) comfirmDialogView.findViewById(R.id.actConfirm);
		confirmView.setTag(orderObj);
		confirmView.setOnClickListener(activityListener); 

		comfirmDialogView.show();
	}
	
}
