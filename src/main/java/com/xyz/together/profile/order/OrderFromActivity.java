/*
 * Shows the details of one order and lets the user act on it: cancel it, change its status, add
 * courier details, remove items, page through more items, and pay through Alipay or a WeChat Pay
 * web page. Each server call runs on a new thread or on the payment executor and posts its reply
 * to its own Handler, which updates the views. Each user action first shows loadingDialog, and the
 * handler that gets the reply cancels it. The parsed order JSON in orderInfoObj is the shared
 * state: parseOrderInfo fills it on the first load, and updateOrderInfo redraws the status,
 * guarantee and fee views whenever a payment, a resume or a status callback changes it. Payment
 * completion is found by asking the server every two seconds until a payment record arrives or the
 * retry cap is reached.
 */
package com.xyz.together.profile.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonOrderItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.together.webservice.endpoint.profile.RemoveMyOrderItemWS;
import com.xyz.together.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and sets several members it does not declare, among them orderIdPaying, initialPayId,
 * orderUpd, orderIdUpd, the banner views, popupLoginWindow, createLoadingDialog, loadImage,
 * copyText and goToProduct, so these come from the superclass chain.
 */
public class OrderFromActivity extends ActivityBase {
	/**
	 * The activity kept as a Context, so anonymous listeners and worker threads can pass it to
	 * inflaters, Glide and the web-service requests.
	 */
	private final Context context = this;
	
	/**
	 * Shared by scanAlipay and scanWechatpay, so at most ten poll requests run at the same time
	 * across both payment paths.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	/**
	 * Replaced with a new dialog by every action that shows progress; each reply handler cancels
	 * whichever dialog is current at that moment.
	 */
	public Dialog loadingDialog;
	private Handler respHandler; 
	private Handler cancelOrderHandler;
	private Handler updOrderHandler;
	private Handler addOrderDeliveryHandler;
	private Handler moreItemsHandler;
	private Handler removeOrderItemHandler;
	private Handler manageOrderHandler;
	
	private RelativeLayout backBtnBoxVIew;
	private ImageView itemOptView;
	private LinearLayout orderItemListBoxView;
	private LinearLayout adderBoxView;
	private ImageView adderAvatarView;
	private TextView adderNameView;
	
	private TextView orderNoView;
	private TextView cancelOrderView;
	private TextView manageOrderView;
	private TextView orderDeliveryCompanyView;
	private TextView orderDeliveryNoView;
	private TextView copyBtnView;
	private TextView groupBuyNoView;
	private TextView orderStatusView;
	private TextView orderTimeView;
	private TextView totalAmountView;
	private TextView platFeeView;
	private TextView guaranteeAmountView;
	private LinearLayout receiverBoxView;
	private TextView receiverNameView;
	private TextView receiverPhoneView;
	private TextView deliveryAddrView;
	private TextView deliveryAddrDetailView;
	private TextView orderNoteView;
	private TextView payWayView;
	private LinearLayout payedCertsBoxView;
	private LinearLayout platFeePayedCertsBoxView;
	private LinearLayout transferedCertsBoxView;
	private Button moreOrderItemsView;
	private EditText deliveryCompanyInpView;
	
	private ScrollView scrollBoxView;
	
	private JsonOrderItemAdapter adapter;
	
	/**
	 * Values of Message.what read by alipayHandler; SDK_PAY_FLAG is the one alipaySigned posts
	 * once the Alipay pay call returns.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;	
	
	/**
	 * Retry cap for both payment polls. With a two-second delay per retry, 150 retries keep
	 * checking for about 300 seconds after the first poll.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * Sent as the "subject" field of the order map that is signed for Alipay.
	 */
	private String subject = "产品交易或服务";
	
	/**
	 * Set by alipaySigned from the signing reply, and used by scanAlipay as the key for the
	 * server-side payment check.
	 */
	public String paymentId = "";

	private Handler alipayHandler; 
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	
	/**
	 * Static, so every instance of this activity shares one count; alipayHandler resets it to zero
	 * each time the Alipay SDK returns.
	 */
	private static int alipayRespCheckedTimes;
	
	private Handler wechatpayRespHandler;
	private static int wechatpayRespCheckedTimes;
	/**
	 * True while a WeChat Pay poll is in flight or scheduled, so a second tap on the pay option
	 * does not start a second polling chain.
	 */
	private boolean wechatpayScanning = false;
	
	private TransparentDialog deliveryCompaniesBoxDialogView;
	private CommonDialog copyDoneDialogView;
	private CommonDialog cancelOrderDialogView;
	private CommonDialog cancelComfirmDialogView;
	private CommonDialog manageOrderDialogView;//管理订单
	private CommonDialog manageOrderDeliveryDialogView;//添加配送信息
	private CommonDialog removeItemDialogView;
	
	/**
	 * Comes from the "order_id" intent extra and is sent with every load, cancel, update and
	 * delivery request.
	 */
	private String orderId;
	private long bizId;
	JSONObject orderInfoObj = null;
	String productType = null;
	JSONObject adderInfoObj = null;
	/**
	 * Offset of the item page, sent as "s". moreItems raises it by pageSize, and moreItemsHandler
	 * lowers it again when the request fails.
	 */
	private int start = 0;
	/**
	 * Total number of items reported by the server, used to decide whether the "more" button is
	 * shown.
	 */
	private int orderItemCount = 0;
	private int pageSize = LesConst.TOP_10;//默认显示10条
	private String deliveryInfo = "";
	/**
	 * Courier name and tracking number currently shown. They are filled from the order's
	 * delivery_no or from the delivery dialog, and used to pre-fill that dialog.
	 */
	private String orderDeliveryCompany = "";
	private String orderDeliveryNo = "";
	/**
	 * Text of the status option the user last tapped in the manage dialog; manageOrderHandler
	 * shows it once the server accepts the change.
	 */
	private String newStatusText = "";
	/**
	 * Courier chosen in the company list. When it is set, it takes precedence over
	 * orderDeliveryCompany on save.
	 */
	private String orderDeliveryCompanyPicked = "";
	
	/**
	 * Numeric order status set by updateOrderInfo. It is passed to JsonOrderItemAdapter and
	 * decides whether the manage dialog shows its fourth option.
	 */
	private int orderStatus;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	/**
	 * Binds the views, creates one reply handler per kind of request, then starts the first load
	 * on a PullThread and shows the loading dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_order);

		Intent intent = getIntent();
		if(intent != null) {
			// Falls back to null when the extra is missing, in which case requests go out with a
			// null order_id.
			orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
		}
		
		backBtnBoxVIew = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxVIew.setOnClickListener(activityListener);
		itemOptView = (ImageView)findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);
		// The banner fields are inherited; the close button is wired to rootActivityListener
		// rather than to this class's listener.
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView)findViewById(R.id.scrollBox);

		orderItemListBoxView = (LinearLayout)findViewById(R.id.orderItemListBox);
		adderBoxView = (LinearLayout)findViewById(R.id.adderBox);
		adderAvatarView = (ImageView)findViewById(R.id.adderAvatar);
		adderNameView = (TextView)findViewById(R.id.adderName);
		orderNoView = (TextView)findViewById(R.id.orderNo);
		cancelOrderView = (TextView)findViewById(R.id.cancelOrder);
		cancelOrderView.setOnClickListener(activityListener);
		manageOrderView = (TextView)findViewById(R.id.manageOrder);
		manageOrderView.setOnClickListener(activityListener);
		// The manage button starts out hidden.
		manageOrderView.setVisibility(View.GONE);
		orderDeliveryCompanyView = (TextView)findViewById(R.id.deliveryCompany);
		orderDeliveryNoView = (TextView)findViewById(R.id.deliveryNo);
		copyBtnView = (TextView)findViewById(R.id.copyBtn);
		groupBuyNoView = (TextView)findViewById(R.id.groupBuyNo);
		orderStatusView = (TextView)findViewById(R.id.orderStatus);
		orderTimeView = (TextView)findViewById(R.id.orderTime);
		totalAmountView = (TextView)findViewById(R.id.totalAmount);
		platFeeView = (TextView)findViewById(R.id.platFee);
		guaranteeAmountView = (TextView)findViewById(R.id.guaranteeAmount);
		receiverBoxView = (LinearLayout)findViewById(R.id.receiverBox);
		receiverNameView = (TextView)findViewById(R.id.receiverName);
		receiverPhoneView = (TextView)findViewById(R.id.receiverPhone);
		deliveryAddrView = (TextView)findViewById(R.id.deliveryAddr);
		deliveryAddrDetailView = (TextView)findViewById(R.id.deliveryAddrDetail);
		
		orderNoteView = (TextView)findViewById(R.id.orderNote);
		payWayView = (TextView)findViewById(R.id.payWay);
		
		moreOrderItemsView = (Button)findViewById(R.id.moreOrderItems);
		moreOrderItemsView.setOnClickListener(activityListener);
		payedCertsBoxView = (LinearLayout)findViewById(R.id.payedCertsBox);
		platFeePayedCertsBoxView = (LinearLayout)findViewById(R.id.platFeePayedCertsBox);
		transferedCertsBoxView = (LinearLayout)findViewById(R.id.transferedCertsBox);
		
		// Handles the first load. On success it reveals the scroll box and fills both the header
		// and the first page of items. On failure it checks, in this order, for a not-logged-in
		// tag, a 404 message, a 500 message, and then falls back to a connection error.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadingDialog.cancel();
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						scrollBoxView.setVisibility(View.VISIBLE);
						// The order is parsed before the items because parseOrderInfo sets
						// orderStatus through updateOrderInfo, and parseOrderItems hands that
						// status to the adapter.
						parseOrderInfo(data);
						parseOrderItems(data);
					}
					else {
						String unLoginTag = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(unLoginTag)) {
							popupLoginWindow(null);
							return;
						}
						String error4xx = data.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(error4xx)) {
							loadFailedTextView.setText(error4xx);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							// For server errors the refresh button is hidden, because reloading
							// would get the same answer.
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						String error5xx = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error5xx)) {
							loadFailedTextView.setText(error5xx);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						// Only the connection-failure case leaves the refresh button visible, so
						// the user can start a fresh copy of this screen.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};
		
		// Reply to cancelOrder. On success it hides the cancel and manage buttons, shows the
		// cancelled status and opens the notice dialog that links to the payment policy.
		cancelOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						cancelOrderView.setVisibility(View.GONE);
						manageOrderView.setVisibility(View.GONE);
						orderStatusView.setText(getResources().getString(R.string.cancelled));
						popupCancelComfirmDialog();
					}
					else {
						String unLoginTag = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(unLoginTag)) {
							popupLoginWindow(null);
							return;
						}
						String error5xx = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error5xx)) {
							Toast.makeText(OrderFromActivity.this, error5xx, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
					Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Reply to a "more items" request. On success the new page is added below the rows already
		// shown.
		moreItemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						parseOrderItems(data);
					}
					else {
						// Undoes the offset increase made by moreItems, so the next tap asks for
						// the same page again. For example, with pageSize 10 a failed request for
						// offset 10 puts start back to 0.
						start -= pageSize;
						String unLoginTag = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(unLoginTag)) {
							popupLoginWindow(null);
							return;
						}
						String error5xx = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error5xx)) {
							Toast.makeText(OrderFromActivity.this, error5xx, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
					Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Reply to removeOrderItem. The server returns the removed item_id and the new
		// total_amount, which replaces the whole text of the total view.
		removeOrderItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						String rmb = getResources().getString(R.string.money_rmb);
						String itemId = data.getString("item_id");
						String totalAmount = rmb + data.getString("total_amount");
						// Because the text begins with the currency sign, startIndex is 0 and the
						// colour span covers the whole text. For example, "¥" + "88.00" is
						// coloured over indexes 0 to 6.
						int startIndex = totalAmount.indexOf(rmb);
				    	
				    	SpannableStringBuilder builder = new SpannableStringBuilder(totalAmount);
				    	//ForegroundColorSpan 为文字前景色
				    	ForegroundColorSpan itemCountSpan = new ForegroundColorSpan(getResources().getColor(R.color.black));
				    	builder.setSpan(itemCountSpan, startIndex, totalAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    	
						totalAmountView.setText(builder);
						
						// Finds the row to drop by comparing view tags. Only a child whose tag is
						// a String equal to the returned item_id matches, and when nothing matches
						// no row is removed.
						int removeIdx = -1;
						int count = orderItemListBoxView.getChildCount();
						for (int i = 0; i < count; i++) {
							View childView = orderItemListBoxView.getChildAt(i);
							Object itemIdToCompare = childView.getTag();
							if(itemId.equals(itemIdToCompare)) {
								removeIdx = i;
								break;
							}
						}
						if(removeIdx >= 0) {
							orderItemListBoxView.removeViewAt(removeIdx);
						}
					}
					else {
						String unLoginTag = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(unLoginTag)) {
							popupLoginWindow(null);
							return;
						}
						String error4xx = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error4xx)) {
							Toast.makeText(OrderFromActivity.this, error4xx, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
					Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Reply to manageOrder. Only the status label changes, to the text saved in newStatusText;
		// orderInfoObj and orderStatus keep their old values.
		manageOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						orderStatusView.setText(newStatusText);
					}
					else {
						String unLoginTag = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(unLoginTag)) {
							popupLoginWindow(null);
							return;
						}
						String error4xx = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error4xx)) {
							Toast.makeText(OrderFromActivity.this, error4xx, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
					Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Reply to udpOrder. On success it closes the delivery dialog and shows the saved courier
		// and tracking number with their resource labels.
		addOrderDeliveryHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						manageOrderDeliveryDialogView.cancel();
						
						orderDeliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
						orderDeliveryCompanyView.setVisibility(View.VISIBLE);
						orderDeliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
						orderDeliveryNoView.setVisibility(View.VISIBLE);
					}
					else {
						String unLoginTag = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(unLoginTag)) {
							popupLoginWindow(null);
							return;
						}
						String error5xx = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error5xx)) {
							Toast.makeText(OrderFromActivity.this, error5xx, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
					Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Reply to the status update sent by updateOrderPayed. Success is silent, and
		// loadingDialog is not touched because that request never shows one.
		updOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result != LesConst.YES) {
						String unLoginTag = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(unLoginTag)) {
							popupLoginWindow(null);
							return;
						}
						String error5xx = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error5xx)) {
							Toast.makeText(OrderFromActivity.this, error5xx, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
					Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Receives the Alipay SDK result. For SDK_PAY_FLAG the result string in msg.obj is not
		// inspected: the counter is reset and server polling decides whether the payment went
		// through.
		alipayHandler = new MessageHandler() {
			@SuppressWarnings("unused")
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG:
						alipayRespCheckedTimes = 0;
						scanAlipay();
						break;
					case SDK_CHECK_FLAG:
						Toast.makeText(OrderFromActivity.this, "检查结果为：" + msg.obj,
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {

				}
			};
		};
		// Reply from the signing service. On success the signed order string is passed on to
		// alipaySigned, which starts the Alipay SDK.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						alipaySigned(data);
					}
					else {
						Toast.makeText(OrderFromActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
				}
			}
		};
		// Reply to each Alipay poll. An empty payment field, a failed request or an exception
		// schedules another poll while the counter is under maxPayRespCheckTimes. A non-empty
		// payment ends the polling.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						String payment = data.getString("payment");
						if(Utils.isNullOrEmpty(payment)) {
							if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						}
						else {
							// The payment record is split on LesConst.VALUE_SP and must have at
							// least four fields. A shorter record throws, and the catch below
							// treats that as one more retry.
							String[] pArr = payment.split(LesConst.VALUE_SP);
							// When the second and fourth fields differ, a warning dialog is shown
							// and its button closes the activity; the order is then not marked as
							// paid.
							if(!pArr[1].equals(pArr[3])) {
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加"Yes"按钮
									@Override
									public void onClick(DialogInterface dialog, int which) {
										OrderFromActivity.this.finish();
									}
								})
								.show();
								return;
							}
							
							updateOrderPayed();
						}
					}
					else {
						if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				}
				catch(Exception e) {
					if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// Reply to each WeChat Pay poll. It uses the same rules as the Alipay handler, but polls
		// by initialPayId and keeps the wechatpayScanning flag.
		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared first, so the flag only stays true when rescanWechatpay below sets it
				// again for the next delayed poll.
				wechatpayScanning = false;
				try {
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						String payment = data.getString("payment");
						if(Utils.isNullOrEmpty(payment)) {
							if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						}
						else {
							String[] pArr = payment.split(LesConst.VALUE_SP);
							if(!pArr[1].equals(pArr[3])) {
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加"Yes"按钮
									@Override
									public void onClick(DialogInterface dialog, int which) {
										OrderFromActivity.this.finish();
									}
								}).show();
								return;
							}
							
							updateOrderPayed();
						}
					}
					else {
						if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				}
				catch(Exception e) {
					if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
		
		// Starts the first load; respHandler cancels the dialog that is created just below.
		new PullThread().start();
		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}
	
	/***
	 * 功能说明：调用支付宝支付
	 */
	@Override
	public void alipayClicked() {
		// Entry point for the Alipay option; all the work happens in alipay().
		alipay();
	}

	/**
	 * Opens the WeChat Pay web page for the order being paid, then starts polling the server for
	 * the result while that page is in front.
	 */
	@Override
	public void wechatpayClicked() {
		String wechatpayWebLink = getResources().getString(R.string.wechat_pay_web_link);

		// The query carries order_id, pay_type=order, payer_id and pay_id. The same initialPayId
		// is later used by scanWechatpay to look up the payment.
		wechatpayWebLink = wechatpayWebLink + "?order_id=" + orderIdPaying + "&pay_type=order"
				+ "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;

		Bundle bundle = new Bundle();
		bundle.putString("url", wechatpayWebLink);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
		// Every tap restarts the retry budget. The flag check means that a tap made during a
		// running chain only resets its counter.
		wechatpayRespCheckedTimes = 0;
		if(!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}

	/**
	 * Asks the server once for the Alipay payment tied to paymentId and posts the reply to
	 * alipayRespHandler.
	 */
	private void scanAlipay() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					String result = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					alipayRespHandler.sendMessage(msg);
				}
				catch(Exception e){
					// The task runs through submit, so this exception is kept in a Future that
					// nobody reads. No message is posted and that polling chain stops.
					throw new RuntimeException(e);
				}
			}
		};
		payTaskExecutorService.submit(task);
	}
	
	/**
	 * Schedules one more poll after 2000 ms on the thread that calls it, which is the response
	 * handler's thread.
	 */
	private void rescanAlipay() {
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
		    @Override
		    public void run() {
		    	scanAlipay();
		    }
		}, 2000);
		// The count rises when the poll is scheduled, not when it runs. After 150 rescans the
		// check in alipayRespHandler, 150 < 150, fails and polling stops.
		alipayRespCheckedTimes = alipayRespCheckedTimes + 1;
	}
	
	/**
	 * Needs orderIdPaying. When it is empty, a warning dialog whose button closes the activity is
	 * shown and nothing is sent.
	 */
	private void alipay() {
		if(TextUtils.isEmpty(orderIdPaying)) {
			new AlertDialog.Builder(this)
		     .setTitle("警告")
		     .setMessage("需要选择商品")
		     .setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加"Yes"按钮
		         @Override
		         public void onClick(DialogInterface dialog, int i) {
		        	 OrderFromActivity.this.finish();
		         }
		     }).show();
			return;
		}
		
		//建立订单信息
		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		
		//把建立好的订单信息传给服务器签名
		alipaySign(orderInfoMap);
	}

	/***
	 * 功能说明：构建支付宝签名用的订单参数
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// Builds the fields to be signed. "pc" is "order" followed by the order id, so order 42
		// gives "order42".
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", "order" + orderIdPaying);
		return orderInfoMap;
	}
	
	/**
	 * Sends the order fields to the signing service on a new thread, because the request blocks;
	 * the reply goes to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread() {
			@Override
			public void run() {
				String result = new CheckoutAlipaySignWS().request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Needs both order_info and payment_id in the reply. paymentId is assigned before the check,
	 * so a failed signing still overwrites the previous value.
	 */
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		paymentId = data.getString("payment_id");
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(OrderFromActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the Alipay flow ends, which is why it runs on its own
				// thread and reports back through alipayHandler.
				PayTask alipay = new PayTask(OrderFromActivity.this);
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
	 * Asks the server once for the WeChat payment tied to initialPayId and posts the reply to
	 * wechatpayRespHandler. As with scanAlipay, an exception here ends the chain without a reply.
	 */
	private void scanWechatpay() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					String result = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					wechatpayRespHandler.sendMessage(msg);
				}
				catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		};
		payTaskExecutorService.submit(task);
	}

	/**
	 * Sets the scanning flag again and schedules the next poll in 2000 ms. As in rescanAlipay, the
	 * counter is raised straight away.
	 */
	private void rescanWechatpay() {
		wechatpayScanning = true;
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
		    @Override
		    public void run() {
		    	scanWechatpay();
		    }
		}, 2000);
		wechatpayRespCheckedTimes = wechatpayRespCheckedTimes + 1;
	}

	/**
	 * Runs on PullThread for the first load. It calls the orders/item endpoint with order_id,
	 * offset s and limit l, and the reply carries both the order and its first page of items.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("order_id", orderId);
			paramMap.put("s", "" + start);
			paramMap.put("l", "" + pageSize);
			
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/item";
			String result = new RequestWS().request(context, paramMap, url);
			MsgWrapper.wrap(result, msg);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a worker thread started by moreItems. It calls the orders/details endpoint with the
	 * offset that moreItems has already advanced.
	 */
	private void pullOrderItems(Message msg) {
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("order_id", orderId);
			paramMap.put("s", "" + start);
			paramMap.put("l", "" + pageSize);
			
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/details";
			String result = new RequestWS().request(context, paramMap, url);
			MsgWrapper.wrap(result, msg);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the header from the "order" JSON: the adder, order number, guarantee, platform fee,
	 * status, three sets of proof images, courier, total and payment method. It then calls
	 * updateOrderInfo. Any exception stops the parse at that point, and the views filled so far
	 * stay as they are.
	 */
	private void parseOrderInfo(Bundle data) {
		String rowsStr = "";
		try {
			itemOptView.setVisibility(View.VISIBLE);
			
			rowsStr = data.getString("order");
			orderInfoObj = new JSONObject(rowsStr);
			
			rowsStr = orderInfoObj.getString("adder");
			adderInfoObj = new JSONObject(rowsStr);
			// The avatar is loaded on its own so that a bad avatar URL does not stop the rest of
			// the parse.
			try {
    			Glide.with(context)
    				.load(adderInfoObj.getString("avatar"))
					.into(adderAvatarView);
    		}
    		catch(Exception e){
    		}
			adderNameView.setText(adderInfoObj.getString("name"));
			
			// Marks the order as bought, so the object later passed to showOptOrderDialogView
			// carries that type.
			orderInfoObj.put("order_type", LesConst.ORDER_BOUGHT);
			
			orderNoView.setText(orderInfoObj.getString("order_no"));
			
            if(orderInfoObj.has(AppConst.PRODUCT_TYPE)){
                productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
            }

			int guaranteePayed = 0;
			String guaranteeAmount = "";
			String guaranteeType = "";
			String guaranteeStatus = "";
			// The amount, type and status of the guarantee are only read when the order has a
			// guaranteePayed key; otherwise all of them stay empty and the order counts as
			// unguaranteed.
			if(orderInfoObj.has("guaranteePayed")) {
				guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
				guaranteeAmount = orderInfoObj.has("guaranteeAmount") ? "" + orderInfoObj.get("guaranteeAmount") : "";
				guaranteeType = orderInfoObj.has("guaranteeType") ? "" + orderInfoObj.get("guaranteeType") : "";
				guaranteeStatus = orderInfoObj.has("guaranteeStatus") ? "" + orderInfoObj.get("guaranteeStatus") : "";
			}
			
			// Builds the guarantee text as amount/way/state. For example, amount 50 paid from
			// balance with the MINUS tag shows "¥50/<balance label>/<held label>". For channel
			// payments the PLUS tag means held and the MINUS tag means returned.
			if(guaranteePayed == 1) {
				String aText = getString(R.string.money_rmb) + guaranteeAmount;
				
				if(AppConst.BALANCE.equalsIgnoreCase(guaranteeType)) {
					aText = aText + "/" + getString(R.string.pay_by_balance);
					
					if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//已经被托管
						aText = aText + "/" + getString(R.string.yes_guarantee);
					}
					else if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//退回到余额
						aText = aText + "/" + getString(R.string.do_returned);
					}
				}
				else if(AppConst.CHANNELS.equalsIgnoreCase(guaranteeType)) {
					aText = aText + "/" + getString(R.string.pay_by_channels);
					
					if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//已经被托管
						aText = aText + "/" + getString(R.string.yes_guarantee);
					}
					else if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//退回到付款渠道
						aText = aText + "/" + getString(R.string.do_returned);
					}
				}
				guaranteeAmountView.setText(aText);
			}
			else {
				guaranteeAmountView.setText(getString(R.string.no_guarantee));
			}
			
			int payed = 0;
			if(orderInfoObj.has("payed")) {
				payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
			}
			// The platform fee amount is shown only when payed is 1; any other value or a missing
			// key shows the waiting-for-payment text.
			if(payed == 1) {
				platFeeView.setText(getString(R.string.money_rmb) + orderInfoObj.getString("plat_fee"));
			}
			else {
				platFeeView.setText(getString(R.string.wait_for_pay));
			}
			
			//需要缴纳平台服务费的情况下，此时平台服务费尚未支付，显示为“缴平台服务费”----Begin
			String orderStatusStr = orderInfoObj.getString("status");
			String orderStatusTextStr = orderInfoObj.getString("status_text");
			// For an order that is not finished, cancelled or refunded, the server's status text
			// is replaced. A held guarantee with an unpaid fee asks for the platform fee, and an
			// accepted order with no guarantee asks for the guarantee.
			if(       !((LesConst.ORDER_FINISHED + "").equals(orderStatusStr))
					&&!((LesConst.ORDER_CANCELED + "").equals(orderStatusStr))
					&&!((LesConst.ORDER_REFUND + "").equals(orderStatusStr))
			) {
				if(guaranteePayed == 1 && payed == 0) {
					orderStatusTextStr = context.getResources().getString(R.string.plat_fee_needed);
				}
				else if(guaranteePayed == 0 && (LesConst.ORDER_ACCEPTED + "").equals(orderStatusStr)) {
					orderStatusTextStr = context.getResources().getString(R.string.guarantee_needed);
				}
			}
			orderStatusView.setText(orderStatusTextStr);
			//需要缴纳平台服务费的情况下，此时平台服务费尚未支付，显示为“缴平台服务费”----End
			
			String payedCertificationStr;
			//显示支付凭证凭证--Begin
			JSONArray payedCertsObj = null;
			// An absent or empty field gives an empty array, so the box stays hidden. Each entry
			// needs a "url" for the thumbnail; the image tap handler later reads "url_original"
			// from the same object.
			if(orderInfoObj.has("payed_certification")) {
				payedCertificationStr = orderInfoObj.getString("payed_certification");
				if(!Utils.isNullOrEmpty(payedCertificationStr)) {
					payedCertsObj = new JSONArray(payedCertificationStr);
				}	
			}
			if(payedCertsObj == null) {
				payedCertsObj = new JSONArray();
			}
			if(payedCertsObj.length() > 0) {
				payedCertsBoxView.setVisibility(View.VISIBLE);
				
				try {
					JSONObject certObj;
					String certPath;
					for(int b = 0; b < payedCertsObj.length(); b++) {
						certObj = payedCertsObj.getJSONObject(b);
						certPath = certObj.getString("url");
						View boxImgView = View.inflate(context, R.layout.row_img_box, null);
		                ImageView imgView= (ImageView)boxImgView.findViewById(R.id.itemPhoto);
		                imgView.setTag(certObj);
		                imgView.setOnClickListener(activityListener);
		                // GIF files are chosen by URL suffix in either case and go through
		                // loadImage; every other image goes through Glide. Each load has its own
		                // catch so one failing image does not stop the loop.
		                if(certPath.endsWith("gif") || certPath.endsWith("GIF")) {
		                	try {
		                		loadImage(imgView, certPath);
		            		}
		            		catch(Exception e){
		            		}
		                }
		                else{
		                	try {
		                		Glide.with(context)
		                			.load(certPath)
									.into(imgView);
		            		}
		            		catch(Exception e){
		            		}
		                }
		                payedCertsBoxView.addView(boxImgView);
					}
				}
				catch(Exception e){
				}
			}
			//显示支付凭证凭证--End
			
			//平台费支付凭证
			JSONArray platFeePayedCertsObj = null;
			// The platform-fee proofs follow the same steps as the payment proofs above, reading
			// the plat_fee_payed_certification field into their own box.
			if(orderInfoObj.has("plat_fee_payed_certification")) {
				payedCertificationStr = orderInfoObj.getString("plat_fee_payed_certification");
				if(!Utils.isNullOrEmpty(payedCertificationStr)) {
					platFeePayedCertsObj = new JSONArray(payedCertificationStr);
				}	
			}
			if(platFeePayedCertsObj == null) {
				platFeePayedCertsObj = new JSONArray();
			}
			if(platFeePayedCertsObj.length() > 0) {
				platFeePayedCertsBoxView.setVisibility(View.VISIBLE);
				
				try {
					JSONObject certObj;
					String certPath;
					for(int b = 0; b < platFeePayedCertsObj.length(); b++) {
						certObj = platFeePayedCertsObj.getJSONObject(b);
						certPath = certObj.getString("url");
						View boxImgView = View.inflate(context, R.layout.row_img_box, null);
		                ImageView imgView= (ImageView)boxImgView.findViewById(R.id.itemPhoto);
		                imgView.setTag(certObj);
		                imgView.setOnClickListener(activityListener);
		                if(certPath.endsWith("gif") || certPath.endsWith("GIF")) {
		                	try {
		                		loadImage(imgView, certPath);
		            		}
		            		catch(Exception e){
		            		}
		                }
		                else{
		                	try {
		                		Glide.with(context)
		                			.load(certPath)
									.into(imgView);
		            		}
		            		catch(Exception e){
		            		}
		                }
		                platFeePayedCertsBoxView.addView(boxImgView);
					}
				}
				catch(Exception e){
				}
			}
			
			//平台转账凭证
			JSONArray transferedCertsObj = null;
			// The transfer proofs follow the same steps, reading the transfered_certification
			// field.
			if(orderInfoObj.has("transfered_certification")) {
				payedCertificationStr = orderInfoObj.getString("transfered_certification");
				if(!Utils.isNullOrEmpty(payedCertificationStr)) {
					transferedCertsObj = new JSONArray(payedCertificationStr);
				}	
			}
			if(transferedCertsObj == null) {
				transferedCertsObj = new JSONArray();
			}
			if(transferedCertsObj.length() > 0) {
				transferedCertsBoxView.setVisibility(View.VISIBLE);
				
				try {
					JSONObject certObj;
					String certPath;
					for(int b = 0; b < transferedCertsObj.length(); b++) {
						certObj = transferedCertsObj.getJSONObject(b);
						certPath = certObj.getString("url");
						View boxImgView = View.inflate(context, R.layout.row_img_box, null);
		                ImageView imgView= (ImageView)boxImgView.findViewById(R.id.itemPhoto);
		                imgView.setTag(certObj);
		                imgView.setOnClickListener(activityListener);
		                if(certPath.endsWith("gif") || certPath.endsWith("GIF")) {
		                	try {
		                		loadImage(imgView, certPath);
		            		}
		            		catch(Exception e){
		            		}
		                }
		                else{
		                	try {
		                		Glide.with(context)
		                			.load(certPath)
									.into(imgView);
		            		}
		            		catch(Exception e){
		            		}
		                }
		                transferedCertsBoxView.addView(boxImgView);
					}
				}
				catch(Exception e){
				}
			}
			
			// delivery_no holds a UTF-8-encoded JSON object that maps a courier name to a tracking
			// number, the same form that the delivery dialog saves.
			String deliveryNoStr = orderInfoObj.getString("delivery_no");
			deliveryInfo = deliveryNoStr;
			if(!Utils.isNullOrEmpty(deliveryInfo)) {//存在配送信息
				try {
					JSONObject dInfoObj = new JSONObject(Utils.decodeUTF8(deliveryInfo));
					Iterator<String> it = dInfoObj.keys();
					// Only the first key is used. For example, {"CourierA":"123"} shows CourierA
					// and 123, and the copy button's tag becomes "123".
					if(it.hasNext()) {
						orderDeliveryCompany = it.next();
						orderDeliveryCompanyView.setText(orderDeliveryCompany);
						orderDeliveryCompanyView.setVisibility(View.VISIBLE);
						
						orderDeliveryNo = dInfoObj.getString(orderDeliveryCompany);
						orderDeliveryNoView.setText(orderDeliveryNo);
						orderDeliveryNoView.setVisibility(View.VISIBLE);
						
						copyBtnView.setTag(orderDeliveryNo);
						copyBtnView.setVisibility(View.VISIBLE);
						copyBtnView.setOnClickListener(activityListener);
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Runs after the header fields are drawn; it sets orderStatus and draws the status,
			// guarantee and fee views again from orderInfoObj.
			updateOrderInfo();
			
			// The adder id is kept as a long tag, and the click handler turns it into the user_id
			// extra.
			long adderId = Utils.toLongValue(orderInfoObj.getString("adder_id"));
			adderBoxView.setTag(adderId);
			adderBoxView.setOnClickListener(activityListener);
			bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));


			String groupNo = "";
			if(!Utils.isNullOrEmpty(groupNo)) {
				groupBuyNoView.setText(groupNo);
				groupBuyNoView.setVisibility(View.VISIBLE);
			}
			
			
			orderTimeView.setText(orderInfoObj.getString("add_time"));
			
			// The currency amount is appended to the label already in the view, and the span
			// starts at the first "¥". For example, "Total:" plus "¥12.50" colours the text from
			// index 6 to the end.
			String totalAmount = "￥" + orderInfoObj.getString("total_amount");
			totalAmount = totalAmountView.getText() + totalAmount;
	    	int startIndex = totalAmount.indexOf("￥");
	    	
	    	SpannableStringBuilder builder = new SpannableStringBuilder(totalAmount);
	    	//ForegroundColorSpan 为文字前景色
	    	ForegroundColorSpan itemCountSpan = new ForegroundColorSpan(getResources().getColor(R.color.light_black));
	    	builder.setSpan(itemCountSpan, startIndex, totalAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	totalAmountView.setText(builder);
			
			payWayView.setText(orderInfoObj.getString("pay_way_text"));
			// The text shows the payment method's name, and the tag keeps the raw pay_way code.
			payWayView.setTag(orderInfoObj.getString("pay_way"));
			orderNoteView.setText(orderInfoObj.getString("note"));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the "del_addr" JSON and appends the consignee, phone, region names and address to the
	 * label text already in each view. It returns at once when the field is missing, and an
	 * exception leaves the remaining views unchanged.
	 */
	private void parseDeliveryInfo(Bundle data) {
		String delAddrStr = data.getString("del_addr");
		if(delAddrStr == null) return;
		try {
			JSONObject delAddrObj = new JSONObject(delAddrStr);
			receiverNameView.setText(receiverNameView.getText() + delAddrObj.getString("consignee"));
			receiverPhoneView.setText(receiverPhoneView.getText() + delAddrObj.getString("phone"));
			
			String provName = delAddrObj.getString("prov_name");
			String cityName = delAddrObj.getString("city_name");
			String dstrName = delAddrObj.getString("city_name");
			StringBuffer buff = new StringBuffer();
			buff.append(provName);
			// The province is always written, and the city name is added only when it differs from
			// the province.
			if(!cityName.equals(provName)) {
				buff.append(cityName);
			}
			buff.append(dstrName);
			deliveryAddrView.setText(deliveryAddrView.getText() + buff.toString());
			deliveryAddrDetailView.setText(deliveryAddrDetailView.getText() + delAddrObj.getString("address"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one page of item rows and decides whether the "more" button is shown. Rows are
	 * appended, not replaced, so the pages build up in order.
	 */
	private void parseOrderItems(Bundle data) {
		orderItemCount = Utils.toIntValue(data.getString("order_item_count"));
		if(orderItemCount > 0) {
			orderItemListBoxView.setVisibility(View.VISIBLE);
		}
		// For example, with 25 items and pageSize 10 the button shows at start 0 (10 < 25) and at
		// start 10 (20 < 25), and hides at start 20 (30 < 25 is false).
		if(start + pageSize < orderItemCount) {//需要显示"更多"按钮
			moreOrderItemsView.setVisibility(View.VISIBLE);
		}
		else {//隐藏"更多"按钮
			moreOrderItemsView.setVisibility(View.GONE);
		}
		String orderItemsStr = data.getString("order_items");
		if(!Utils.isNullOrEmpty(orderItemsStr)) {
			try {
				JSONArray orderItemsArr = new JSONArray(orderItemsStr);
				// A new adapter is built for each page, using the current orderStatus. The row
				// views it produces are moved into the list box.
				adapter = new JsonOrderItemAdapter(context, activityListener, orderItemsArr, orderStatus, true);
				adapter.addViews();
				List<View> viewList = adapter.getItems();
				if(viewList != null && viewList.size() > 0) {
					View itemView;
					for(int i = 0; i < viewList.size(); i++) {
						itemView = viewList.get(i);
						orderItemListBoxView.addView(itemView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the cancel request for orderId on a new thread; cancelOrderHandler handles the reply
	 * and closes the dialog.
	 */
	public void cancelOrder() {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		new Thread(){
			@Override
			public void run() {
				final Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("order_id", orderId);
				String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/cancel";
				String result = new RequestWS().request(context, paramMap, url);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				cancelOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Advances start by one page and requests it.
	 */
	public void moreItems() {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		
		// The request is only sent while start is not past orderItemCount; otherwise the dialog
		// shown above is left showing.
		if(start <= orderItemCount) {
			start = start + pageSize;
			new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					pullOrderItems(msg);
					moreItemsHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	/**
	 * Sends the removal of one item on a new thread; removeOrderItemHandler removes the matching
	 * row and redraws the total.
	 */
	public void removeOrderItem(String orderItemId) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		final String itemId = orderItemId;
		new Thread(){
			@Override
			public void run() {
				String result = new RemoveMyOrderItemWS().request(context, itemId);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				removeOrderItemHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Sends the new status code for orderId on a new thread. The status text itself was saved in
	 * newStatusText before this call.
	 */
	public void manageOrder(String status) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		final String orderStatus = status;
		new Thread(){
			@Override
			public void run() {
				final Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("order_id", orderId);
				paramMap.put("order_status", orderStatus);
				
				String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/update";
				String result = new RequestWS().request(context, paramMap, url);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				manageOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Expects deliveryInfo to be already encoded, as the save button produces it, and sends it
	 * with orderId through AddOrderDeliveryInfoWS.
	 */
	public void udpOrder(String deliveryInfo) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		final String orderDeliveryInfo = deliveryInfo;
		new Thread(){
			@Override
			public void run() {
				String result = new AddOrderDeliveryInfoWS().request(context, orderId, orderDeliveryInfo);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				addOrderDeliveryHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Handles clicks in the courier part of the delivery dialog. The input or its picker opens the
	 * list from the delivery_companies array, and a list row copies its tagged name into the input
	 * and closes the list.
	 */
	private OnClickListener deliveryActivityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.deliveryCompanyInp == v.getId() || R.id.deliveryCompanyInpPicker == v.getId()) {
				String[] deliveryComanies = getResources().getStringArray(R.array.delivery_companies);
				popupDeliveryCompaniesDialog(deliveryComanies);
			}
			else if(R.id.optItem == v.getId()) {
				orderDeliveryCompanyPicked = (String)v.getTag();
				deliveryCompanyInpView = (EditText)(manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp));
				deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);
				deliveryCompaniesBoxDialogView.cancel();
			}
		}
	};
	
	/**
	 * Handles every click on the main screen, choosing the action by view id. Rows and images
	 * carry their data in view tags: an item id, a product JSON object, an image JSON object, a
	 * tracking number or an adder id.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				back();
			}
			else if(R.id.itemOpt == v.getId()) {
				showOptOrderDialogView(orderInfoObj);
			}
			else if(R.id.cancelOrder == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The dialog keeps the view inflated on its first use; later inflations are
					// not used, and the labels and listeners are set again on the dialog's own
					// views each time.
					View dview = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
					if (cancelOrderDialogView == null) {
						cancelOrderDialogView = new CommonDialog(context, dview);
					}
					
					TextView confirmTitleView = (TextView)(cancelOrderDialogView.findViewById(R.id.pageTitle));
					confirmTitleView.setText(getResources().getString(R.string.cancel_order_tip));
					
					TextView delConfirmDialogView = (TextView)(cancelOrderDialogView.findViewById(R.id.delConfirm));
					delConfirmDialogView.setText(getResources().getString(R.string.wait_yes));
					// In this dialog the delConfirm view, labelled with wait_yes, only closes the
					// dialog.
					delConfirmDialogView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelOrderDialogView.dismiss();
						}
					});
					
					TextView delCancelDialogView = (TextView)(cancelOrderDialogView.findViewById(R.id.delCancel));
					delCancelDialogView.setText(getResources().getString(R.string.wait_no));
					// The delCancel view, labelled with wait_no, is the one that closes the dialog
					// and sends the cancel request.
					delCancelDialogView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelOrderDialogView.dismiss();
							cancelOrder();
						}
					});
					cancelOrderDialogView.show();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.manageOrder == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					final LayoutInflater factory = LayoutInflater.from(context);
					final View dview = factory.inflate(R.layout.popup_manage_order_box, null);
					if (manageOrderDialogView == null) {
						manageOrderDialogView = new CommonDialog(context, dview);
					}
					// Shared by the status options. Each option's tag is the status code to send,
					// and its second child TextView holds the label that is shown once the change
					// is saved.
					OnClickListener opt1Lsn = new OnClickListener() {
						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();
							
							String orderStatus = (String)v.getTag();
							
							LinearLayout opt1InnerView = (LinearLayout)v;
							TextView optInf = ((TextView)opt1InnerView.getChildAt(1));
							newStatusText = optInf.getText().toString();
							manageOrder(orderStatus);
						}
					};
					
					// The first two options are always hidden.
					LinearLayout opt1View = (LinearLayout)(manageOrderDialogView.findViewById(R.id.opt1));
					opt1View.setVisibility(View.GONE);
					opt1View.setOnClickListener(opt1Lsn);
					
					LinearLayout opt2View = (LinearLayout)(manageOrderDialogView.findViewById(R.id.opt2));
					opt2View.setVisibility(View.GONE);
					opt2View.setOnClickListener(opt1Lsn);
					
					// Closes the manage dialog and opens the delivery dialog, pre-filled with the
					// current courier and tracking number.
					Button opt3View = (Button)(manageOrderDialogView.findViewById(R.id.addDeliveryBtn));
					opt3View.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();
							
							final View dview = factory.inflate(R.layout.popup_edit_delivery_info_box, null);
							if(manageOrderDeliveryDialogView == null) {
								manageOrderDeliveryDialogView = new CommonDialog(OrderFromActivity.this.context, dview);
							}
							
							EditText deliveryCompanyInpView = (EditText)(dview.findViewById(R.id.deliveryCompanyInp));
							if(! Utils.isNullOrEmpty(orderDeliveryCompany)) {
								deliveryCompanyInpView.setText(orderDeliveryCompany);
							}
							deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);
							
							ImageView deliveryCompanyInpPickerView = (ImageView)(dview.findViewById(R.id.deliveryCompanyInpPicker));
							deliveryCompanyInpPickerView.setOnClickListener(deliveryActivityListener);
							
							EditText value0View = (EditText)(dview.findViewById(R.id.value0));
							value0View.setText(orderDeliveryNo);
							
							TextView closeIconView = (TextView)(dview.findViewById(R.id.closePopup));
							closeIconView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									manageOrderDeliveryDialogView.dismiss();
								}
							});
							
							TextView saveBtnView = (TextView)(dview.findViewById(R.id.saveBtn));
							saveBtnView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The tracking number is required; an empty one only shows a
									// toast.
									String value0 = value0View.getText().toString().trim();
									if(Utils.isNullOrEmpty(value0)) {
										Toast.makeText(OrderFromActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
										return;
									}
									// A courier is required, either one already saved on the order
									// or one picked from the list in this session.
									if(Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
										Toast.makeText(OrderFromActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();
										deliveryCompanyInpView.requestFocus();
										return;
									}
									
									orderDeliveryNo = value0;
									// A picked courier replaces the saved one, so a later save
									// without picking keeps the new choice.
									if(!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
										orderDeliveryCompany = orderDeliveryCompanyPicked;
									}
									
									try {
										JSONObject orderDeliveryObj = new JSONObject();
										// Builds a one-entry object such as {"CourierA":"123"} and
										// encodes it, the same form that parseOrderInfo decodes
										// from delivery_no.
										orderDeliveryObj.put(orderDeliveryCompany, orderDeliveryNo);
										udpOrder(Utils.encodeUTF8(orderDeliveryObj.toString()));
									} 
									catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							manageOrderDeliveryDialogView.show();
						}
					});
					
					LinearLayout opt4View = (LinearLayout)(manageOrderDialogView.findViewById(R.id.opt3));
					opt4View.setOnClickListener(opt1Lsn);
					
					LinearLayout opt5View = (LinearLayout)(manageOrderDialogView.findViewById(R.id.opt4));
					// The fourth option is offered only while the order is in the preparing
					// status.
					if(Utils.toIntValue(orderStatus) != LesConst.ORDER_PREPARING){
						opt5View.setVisibility(View.GONE);
					}
					opt5View.setOnClickListener(opt1Lsn);
					
					LinearLayout closeDialogView = (LinearLayout)(manageOrderDialogView.findViewById(R.id.closePopupInnerWrapper));
					closeDialogView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();
						}
					});
					manageOrderDialogView.show();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.moreOrderItems == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					moreItems();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.removeItem == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The remove icon's tag holds the item id that the server and
					// removeOrderItemHandler use to find the row.
					final String itemId = v.getTag().toString();
					
					View dview = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
					if (removeItemDialogView == null) {
						removeItemDialogView = new CommonDialog(context, dview);
					}
					TextView confirmTitleView = (TextView)(removeItemDialogView.findViewById(R.id.pageTitle));
					confirmTitleView.setText("你确认要删除这个子交易吗？");
					TextView delConfirmView = (TextView)(removeItemDialogView.findViewById(R.id.delConfirm));
					delConfirmView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							removeItemDialogView.dismiss();
							removeOrderItem(itemId);
						}
					});
					
					TextView delCancelView = (TextView)(removeItemDialogView.findViewById(R.id.delCancel));
					delCancelView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							removeItemDialogView.dismiss();
						}
					});

					removeItemDialogView.show();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.listOrderItemItem == v.getId()) {
				JSONObject pCriteria = (JSONObject)v.getTag();
				goToProduct(pCriteria);
			}
			else if(R.id.copyBtn == v.getId()){
				// The copy button's tag is the tracking number set in parseOrderInfo; copyText's
				// result decides between the success dialog and a toast.
				String copyString = (String)v.getTag();
				if (copyText(copyString)) {
					popupTextCopyDoneDialog();
				} else {
					Toast.makeText(OrderFromActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG)
						.show();
				}
			}
			else if(R.id.itemPhoto == v.getId()) {//打开图片
		    	try {
		    		// Proof images carry their cert JSON object as a tag, and tapping one opens
		    		// the "url_original" image full screen.
		    		JSONObject photoObj = (JSONObject)v.getTag();
		    		final String filePath = photoObj.getString("url_original");
		    		popupScreenPhotoWindow(filePath);
				} 
		    	catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(R.id.refreshBtn == v.getId()){
				// Starts a new copy of this activity with the same order_id, which runs the whole
				// first load again.
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId);
	            Intent intent = new Intent(OrderFromActivity.this, OrderFromActivity.class);
	            intent.putExtras(bundle);
	            OrderFromActivity.this.startActivity(intent);
			}
			else if(R.id.adderBox == v.getId()) {
				// The tag is a Long, so string concatenation turns it into the user_id extra for
				// the profile screen.
				String sellerID = v.getTag() + "";

				Bundle bundle = new Bundle();
				bundle.putString("user_id", sellerID);
				Intent intent = new Intent(OrderFromActivity.this, UserHomeActivity.class);
	            intent.putExtras(bundle);
	            OrderFromActivity.this.startActivity(intent);
			}
		}
	};
	
	/**
	 * Shows the courier list in a cached dialog. The rows are removed and built again each time,
	 * so repeated opens do not add duplicates, and each row carries its name as a tag for
	 * deliveryActivityListener.
	 */
	private void popupDeliveryCompaniesDialog(String[] opts) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View dview = factory.inflate(R.layout.rows_popup_box, null);
		if (deliveryCompaniesBoxDialogView == null) {
			deliveryCompaniesBoxDialogView = new TransparentDialog(context, dview);
		}
		
		deliveryCompaniesBoxDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		TextView popupTitleView = (TextView)(deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle));
		popupTitleView.setText("选择快递公司");
		
		LinearLayout closeDialogView = (LinearLayout)(deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper));
		closeDialogView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deliveryCompaniesBoxDialogView.cancel();
			}
		});
		
		if(opts != null && opts.length > 0) {
			LinearLayout rowsBoxView = (LinearLayout)(deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox));
			rowsBoxView.removeAllViews();

			LinearLayout optBoxDialogView;
			String optItemName;
			TextView optTxtView;
			for(int i = 0; i < opts.length; i++) {
				optItemName = opts[i];
				optBoxDialogView = (LinearLayout)(factory.inflate(R.layout.opts_item, null));
				optBoxDialogView.setOnClickListener(deliveryActivityListener);
				optBoxDialogView.setTag(optItemName);
				
				optTxtView = (TextView)(optBoxDialogView.findViewById(R.id.optTxt));
				optTxtView.setText(optItemName);
				rowsBoxView.addView(optBoxDialogView, i);
			}
		}
		deliveryCompaniesBoxDialogView.show();
	}
	
	/**
	 * Shown after a successful cancel. The delCancel view closes it, and the delConfirm view
	 * closes it and opens the payment policy page in WebPageActivity.
	 */
	private void popupCancelComfirmDialog() {
		View dview = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
		if (cancelComfirmDialogView == null) {
			cancelComfirmDialogView = new CommonDialog(context, dview);
		}
		
		TextView confirmTitleView = (TextView)(cancelComfirmDialogView.findViewById(R.id.pageTitle));
		confirmTitleView.setText(getResources().getString(R.string.cancel_order_notice));
		
		TextView delCancelView = (TextView)(cancelComfirmDialogView.findViewById(R.id.delCancel));
		delCancelView.setText(getResources().getString(R.string.iknow));
		delCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
			}
		});
		
		TextView delConfirmView = (TextView)(cancelComfirmDialogView.findViewById(R.id.delConfirm));
		delConfirmView.setText(getResources().getString(R.string.payment_policy));
		delConfirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
				
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.payment_policy));
				Intent intent = new Intent(OrderFromActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				OrderFromActivity.this.startActivity(intent);
			}
		});
		
		cancelComfirmDialogView.show();
	}
	
	/**
	 * A cached confirmation dialog telling the user that the tracking number was copied; its only
	 * button closes it.
	 */
	private void popupTextCopyDoneDialog() {
		View dview = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);  
		if (copyDoneDialogView == null) {
			copyDoneDialogView = new CommonDialog(context, dview);
		}
		
		TextView tipText	= (TextView) copyDoneDialogView.findViewById(R.id.tipText);
		tipText.setText(getResources().getString(R.string.text_copy_done));

		TextView confirmBtn	= (TextView) copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		confirmBtn.setText(getResources().getString(R.string.iknow));
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				copyDoneDialogView.cancel();
			}
		});
		copyDoneDialogView.show();
	}
	
	/**
	 * Draws the status, guarantee and fee views again from orderInfoObj and sets orderStatus. It
	 * is called after the first parse and after every local change to the order's status or
	 * payment. Any exception leaves the views as they were.
	 */
	private void updateOrderInfo() {
		try {
			orderStatus = Utils.toIntValue(orderInfoObj.getString("status"));
			
			
			int guaranteePayed = 0;
			String guaranteeAmount = "";
			String guaranteeType = "";
			String guaranteeStatus = "";
			if(orderInfoObj.has("guaranteePayed")) {
				guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
				guaranteeAmount = orderInfoObj.has("guaranteeAmount") ? "" + orderInfoObj.get("guaranteeAmount") : "";
				guaranteeType = orderInfoObj.has("guaranteeType") ? "" + orderInfoObj.get("guaranteeType") : "";
				guaranteeStatus = orderInfoObj.has("guaranteeStatus") ? "" + orderInfoObj.get("guaranteeStatus") : "";
			}
			
			if(guaranteePayed == 1) {
				String aText = getString(R.string.money_rmb) + guaranteeAmount;
				
				if(AppConst.BALANCE.equalsIgnoreCase(guaranteeType)) {
					aText = aText + "/" + getString(R.string.pay_by_balance);
					
					if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//已经被托管
						aText = aText + "/" + getString(R.string.yes_guarantee);
					}
					else if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//退回到余额
						aText = aText + "/" + getString(R.string.do_returned);
					}
				}
				else if(AppConst.CHANNELS.equalsIgnoreCase(guaranteeType)) {
					aText = aText + "/" + getString(R.string.pay_by_channels);
					
					if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//已经被托管
						aText = aText + "/" + getString(R.string.yes_guarantee);
					}
					else if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {//退回到付款渠道
						aText = aText + "/" + getString(R.string.do_returned);
					}
				}
				guaranteeAmountView.setText(aText);
			}
			else {
				guaranteeAmountView.setText(getString(R.string.no_guarantee));
			}
			
			int payed = 0;
			if(orderInfoObj.has("payed")) {
				payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
			}
			if(payed == 1) {
				platFeeView.setText(getString(R.string.money_rmb) + orderInfoObj.getString("plat_fee"));
			}
			else {
				platFeeView.setText(getString(R.string.wait_for_pay));
			}
			
			//需要缴纳平台服务费的情况下，此时平台服务费尚未支付，显示为“缴平台服务费”----Begin
			String orderStatusTextStr = orderInfoObj.getString("status_text");
			String orderStatusStr = orderStatus + "";
			// An order is open unless its status is finished, cancelled or refunded; only open
			// orders get the fee or guarantee prompt in place of the server's text.
			boolean orderOpen = !((LesConst.ORDER_FINISHED + "").equals(orderStatusStr))
					&& !((LesConst.ORDER_CANCELED + "").equals(orderStatusStr))
					&& !((LesConst.ORDER_REFUND + "").equals(orderStatusStr));
			if(orderOpen && guaranteePayed == 1 && payed == 0) {
				orderStatusTextStr = context.getResources().getString(R.string.plat_fee_needed);
			}
			else if(orderOpen && guaranteePayed == 0 && (LesConst.ORDER_ACCEPTED + "").equals(orderStatus + "")) {
				orderStatusTextStr = context.getResources().getString(R.string.guarantee_needed);
			}
			orderStatusView.setText(orderStatusTextStr);
			// The numeric status is also kept as the status view's tag.
			orderStatusView.setTag(orderStatus + "");
			//需要缴纳平台服务费的情况下，此时平台服务费尚未支付，显示为“缴平台服务费”----End
		}
		catch(Exception e){}
	}
	
	/**
	 * Marks the order as paid once a poll returns a valid payment. The local object changes only
	 * when it is the order that was being paid, but the server update depends only on orderUpd.
	 */
	private void updateOrderPayed() {
		try {
			if(orderInfoObj != null) {
				if(orderIdPaying.equals(orderInfoObj.getString("id"))) {
					orderInfoObj.put("payed", "" + LesConst.YES);
					
					// Paying the platform fee moves the order to the unpaid status with its
					// matching text.
					if("plat_fee".equalsIgnoreCase(orderUpd)) {
						orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
						orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
					}
					
					updateOrderInfo();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		//更新订单状态
		if("plat_fee".equalsIgnoreCase(orderUpd)) {
			// Sends payed=YES and the unpaid status for orderIdUpd; updOrderHandler only reports
			// failures.
			new Thread(){
				@Override
				public void run() {
					final Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("order_id", orderIdUpd);
					paramMap.put("payed", "" + LesConst.YES);
					paramMap.put("order_status", "" + LesConst.ORDER_UNPAY);
					
					String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/update";
					String result = new RequestWS().request(context, paramMap, url);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					updOrderHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	/**
	 * 更新orderSet相应的订单状态
	 */
	@Override
	public void updateOrderStatus(String oid, String sts, String stsTxt) {
		// Applies a status and text pushed from elsewhere, but only when oid matches this order's
		// id, then redraws through updateOrderInfo.
		try {
			if(orderInfoObj != null) {
				if(oid.equals(orderInfoObj.getString("id"))) {
					orderInfoObj.put("status", sts);
					orderInfoObj.put("status_text", stsTxt);
					
					updateOrderInfo();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies any pending change on each return to this screen. Before the first load finishes,
	 * orderInfoObj is null and nothing happens.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		updateOrderSet();
	}
	/**
	 * Maps the pending update kind to a new status. A payment proof gives preparing, the platform
	 * fee or a guarantee gives unpaid, and a transfer proof gives delivering. Unknown kinds only
	 * redraw. Nothing here resets orderIdUpd or orderUpd, so each later resume applies the same
	 * change again.
	 */
	public void updateOrderSet() {
		try {
			String oid =  orderIdUpd;
			String updKind = orderUpd;
			if(orderInfoObj != null && !Utils.isNullOrEmpty(oid) && !Utils.isNullOrEmpty(updKind)) {
				if(oid.equals(orderInfoObj.getString("id"))) {
					
					if("payed_certification".equalsIgnoreCase(updKind)) {
						orderInfoObj.put("status", "" + LesConst.ORDER_PREPARING);
						orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));
					}
					else if("plat_fee".equalsIgnoreCase(updKind)) {
						orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
						orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
					}
					else if("transfered_certification".equalsIgnoreCase(updKind)) {
						orderInfoObj.put("status", "" + LesConst.ORDER_DELIVERING);
						orderInfoObj.put("status_text", getResources().getString(R.string.delivering));
					}
					else if("guarantee".equalsIgnoreCase(updKind)) {
						orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
						orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
					}
					updateOrderInfo();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Worker thread for the first load: fills a Message through pullData and hands it to
	 * respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
