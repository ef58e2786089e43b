/*
 * Shows the signed-in user's own products in four status tabs and lets the user page through them,
 * manage them and pay for value-added options. Each list request runs on a background thread, and
 * its Message is handled by one of the Handlers that onCreate builds. activityListener receives
 * clicks from the screen, the popups and the adapter's rows, and picks a branch by view id, using
 * view tags to carry ids or product JSON. Payment goes through Alipay (server-signed order,
 * PayTask, then polling) or a WeChat Pay web page (polling with initialPayId). Polls repeat every
 * two seconds and stop at maxPayRespCheckTimes, counted by static counters. onCreate must assign
 * respHandler before it starts the first PullThread.
 */
package com.xyz.together.profile.product;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonProfileTxsAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.CompleteProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.MyProductInteractionsActivity;
import com.xyz.together.profile.billboard.PickProductsActivity;
import com.xyz.together.profile.order.OrdersToActivity;
import com.xyz.together.profile.product.material.ListListActivity;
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

public class MyProductsActivity extends ActivityBase {
	/**
	 * Holds the activity itself so anonymous listeners, threads and Runnables can pass it as a
	 * Context without qualifying this.
	 */
	private final Context context = this;
	/**
	 * Ten-thread pool shared by scanAlipay and scanWechatpay, each payment-status query being one
	 * submitted task.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Static, so it is measured once by parseResultsPager and then reused by later instances to
	 * set pager button widths.
	 */
	private static int windowWidth;
	
	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	
	private LinearLayout noResultsFoundBoxView;
	private ScrollView resultListWrapperView;
	
	private LinearLayout resultsPagerBoxView; 
	private Button prevBtnView, nextBtnView;
	
	private TextView postBtnView;
	private Button postFirstBtnView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private TextView doingTabView;
	private TextView suspendingTabView;
	private TextView refundTabView;
	private TextView endedTabView;
	
	private CommonDialog delComfirmDialogView;
	
	TransparentDialog optDialogView = null;
	private TransparentDialog topItemComfirmDialogView;
	private TransparentDialog hotItemComfirmDialogView;
	
	public Dialog loadingDialog;
	public Dialog loadingTabDialog;
	
	private JsonProfileTxsAdapter adapter;
	
	/* REQUEST PARAM */
	private String filterType = "1";
	/* LIST */
	private int start = 0;
	/**
	 * Total number of matching products reported by the server in readResults, used as the upper
	 * bound for start when paging.
	 */
	private int resultCount = 0;
	
	/**
	 * Per-status counts from the last full load, parsed in readResults; an empty or unparseable
	 * itemStats string leaves the previous array in place.
	 */
	JSONArray itemStats = null;
	
	/**
	 * Set by prepayRespHandler from "pay_id"; wechatpayClicked refuses to open the payment page
	 * while it is null or empty.
	 */
	private String initialPayId = null;
	/**
	 * True while a WeChat Pay status query is queued or running, so wechatpayClicked does not
	 * start a second polling chain; wechatpayRespHandler clears it on each response.
	 */
	private boolean wechatpayScanning = false;
	
	/**
	 * These counters are static, so every instance of this activity shares them. Each rescan adds
	 * one, polling stops once the count reaches maxPayRespCheckTimes, and a new payment resets it.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	/**
	 * Payment id returned by the Alipay sign response in alipaySigned and sent by scanAlipay on
	 * each status query.
	 */
	public String paymentId = "";
	
    public String subject = "好搭人增值服务";
    
    public String totalAmount = null;
    
    /**
     * what-code that marks the Message posted by the PayTask thread once the Alipay SDK returns.
     */
    private static final int SDK_PAY_FLAG = 1;
   
    /**
     * what-code for which alipayHandler shows the message object in a toast.
     */
    private static final int SDK_CHECK_FLAG = 2;
    
	/**
	 * Rescan limit; with a 2000 ms delay between queries, 150 rescans add at least 300 seconds of
	 * waiting before polling stops.
	 */
	private static final int maxPayRespCheckTimes = 150;
    
	/**
	 * All are created in onCreate and handle Messages posted from worker threads on the thread
	 * that created them.
	 */
	private Handler pagerHandler, respHandler, manageProductHandler, alipayHandler, alipaySignHandler, alipayRespHandler, wechatpayRespHandler;
	
	private Handler prepayRespHandler, topProHandler, hotProHandler;
	
	/**
	 * One listener for every clickable view; tab and confirm-button tags are Strings, while row,
	 * menu and option buttons carry the product JSONObject.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.doingTab == v.getId() || R.id.suspendingTab == v.getId()
					|| R.id.refundTab == v.getId() || R.id.endedTab == v.getId()) {
				// Clears the highlight from all four tabs before highlighting the tapped one, so
				// exactly one tab looks selected.
				List<TextView> tabs = new ArrayList<TextView>();
				tabs.add(doingTabView);
				tabs.add(suspendingTabView);
				tabs.add(refundTabView);
				tabs.add(endedTabView);
				for(TextView tab : tabs) {
					tab.setBackgroundResource(0);
					tab.setTypeface(null, Typeface.NORMAL);
					tab.setTextColor(getResources().getColor(R.color.light_black));
				}
				v.setBackgroundResource(R.drawable.border_bottom_app_color);
				TextView selTabView = (TextView) v;
				selTabView.setTypeface(null, Typeface.BOLD);
				selTabView.setTextColor(getResources().getColor(R.color.app_color));
				
				// The tab's tag is the status code sent as "status" by pullData; start returns to
				// 0 so a new filter begins at its first page.
				String type = (String) v.getTag();
				filterType = type;
				start = 0;
				/* 加载json数据 */
				reloadData();
			} else if (R.id.prevBtn == v.getId()) {
				// Moves back one page, clamped at 0; for example with pageSize 10 and start 10,
				// start becomes 0 and the previous button is hidden.
				start = Math.max(start - pageSize, 0);
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// Moves forward, clamped at resultCount; for example pageSize 10, resultCount 25
				// and start 10 give start 20, which is below 25 so next stays, and 20 >= 10 so
				// previous is shown.
				start = Math.min(start + pageSize, resultCount);
				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.postBtn == v.getId() || R.id.postFirstBtn == v.getId()) {
				// Posting needs a login, and a user whose cert value is 1 but has no phone number
				// is sent to bind a mobile number first.
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
					Intent intent = new Intent(context, BindMobileActivity.class);
					startActivity(intent);
					return;
				}
				// Clears the shared edit state so the new product form does not inherit fields
				// from an earlier edit.
				AppConst.proEditState.clear();
				AppConst.proEditState.setProductType(AppConst.APP_ID);
				Intent intent = new Intent(context, AddProductActivity.class);
				startActivity(intent);
			} else if (R.id.interactionsBtn == v.getId()) {
				String itemId = v.getTag().toString();
				Bundle itemData = new Bundle();
				itemData.putString("item_id", itemId);
				Intent intent = new Intent(MyProductsActivity.this, MyProductInteractionsActivity.class);
				intent.putExtras(itemData);
				startActivity(intent);
			} else if(R.id.addMaterialsBox == v.getId()) {
				// This branch and the next pass the itemId value rather than a tag from the
				// clicked view.
				hideOptDialog();
				Bundle itemData = new Bundle();
				itemData.putString("item_id", itemId);
				Intent intent = new Intent(MyProductsActivity.this, PickProductsActivity.class);
				intent.putExtras(itemData);
				startActivity(intent);				
			} else if(R.id.manMaterialsBox == v.getId()) {
				hideOptDialog();
				Bundle data = new Bundle();
				data.putString("item_id", itemId);
				Intent intent = new Intent(MyProductsActivity.this, ListListActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			} else if(R.id.itemOpt == v.getId()) {
				// The row's menu button carries the product JSON, which showOptDialog copies onto
				// the popup's buttons.
				JSONObject proData = (JSONObject) v.getTag();
				showOptDialog(proData);
			} else if(R.id.closePopup == v.getId()) {
				hideOptDialog();
			} else if(R.id.modBtn == v.getId()) {
				hideOptDialog();
				AppConst.proEditState.clear();
				try {
					JSONObject proData = (JSONObject) v.getTag();
					Bundle data = new Bundle();
					// Concatenating with an empty string turns the id into text whether the JSON
					// holds it as a number or a string.
					data.putString("pro_id", "" + proData.get("id"));
					Intent intent = new Intent(context, CompleteProductActivity.class);
					intent.putExtras(data);
					startActivity(intent);
				} catch (Exception e) {	
				}
			} else if(R.id.giveUpBtn == v.getId()) {
				hideOptDialog();
				try {
					JSONObject proData = (JSONObject) v.getTag();
					String proId = proData.getString("id");
					// Giving up sends the ITEM_OFF status through manageProduct, which reloads the
					// list on success.
					String itemStatus = "" + LesConst.ITEM_OFF;

					manageProduct(proId, itemStatus);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(R.id.delBtn == v.getId()) {
				hideOptDialog();
				try {
					JSONObject proData = (JSONObject) v.getTag();
					// orderStats is a JSON array held as a string; a product with any entries
					// there cannot be deleted, and a missing or malformed value drops into the
					// empty catch with no message.
					String orderStats = proData.getString("orderStats");
					JSONArray orderArray = new JSONArray(orderStats);
					if (orderArray.length() > 0) {
						Toast.makeText(context, getString(R.string.part_can_not_del), Toast.LENGTH_SHORT).show();
						return;
					}
					String proId = "" + proData.get("id");
					popupComfirmDialog(proId);
				} catch (Exception e) {	
				}
			} else if(R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if(R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				// The confirm button's tag was set to the product id by popupComfirmDialog.
				String proId = v.getTag().toString();
				delPro(proId);
			} else if(R.id.closePopupItemTopWrapper == v.getId()) {
				topItemComfirmDialogView.cancel();
			} else if(R.id.opt1 == v.getId() || R.id.opt2 == v.getId()
					|| R.id.opt3 == v.getId() || R.id.opt4 == v.getId()) {
				// The item id comes from the wrapper tag set in popupTopItemComfirmDialog and the
				// option code from the tapped option's tag; optType is later read by alipay and
				// wechatpayClicked.
				optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				optType = v.getTag().toString();
				topItemComfirmDialogView.cancel();
				popupPayWindow(null);
			} else if(R.id.postBox == v.getId() || R.id.itemTitle == v.getId()) {
				JSONObject proData = (JSONObject) v.getTag();
				goToProduct(proData);
			} else if(R.id.manOrdersBtn == v.getId()) {
				try {
					JSONObject proData = (JSONObject) v.getTag();
					String proId = proData.getString("id");
					Bundle data = new Bundle();
					data.putString("pro_id", proId);
					Intent intent = new Intent(context, OrdersToActivity.class);
					intent.putExtras(data);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(R.id.itemBox == v.getId()) {
				try {
					JSONObject proData = (JSONObject) v.getTag();
					String proId = proData.getString("id");
					Bundle data = new Bundle();
					data.putString("pro_id", proId);
					Intent intent = new Intent(context, ProductActivity.class);
					intent.putExtras(data);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.shelfBtn == v.getId()) {
				try {
					JSONObject proData = (JSONObject) v.getTag();
					String proId = proData.getString("id");
					// The row JSON's update_status is sent as the new status, so the server
					// decides which way the shelf toggle goes.
					String itemStatus = proData.getString("update_status");
					manageProduct(proId, itemStatus);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a fresh instance of this activity instead of re-running the
				// request in place.
				Intent intent = new Intent(MyProductsActivity.this, MyProductsActivity.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * The request thread starts before the dialog is shown; respHandler cancels loadingTabDialog
	 * when the result arrives.
	 */
	private void reloadData() {
		new PullThread().start();
		loadingTabDialog = createLoadingDialog(context,
				getResources().getString(R.string.DATA_LOADING));
		loadingTabDialog.show();
	}
	
	/**
	 * The Message is filled on this worker thread and then handled by respHandler on the thread
	 * that created it. The Looper is quit after the send, so this thread then ends.
	 */
	class PullThread extends Thread {
		public void run() {
			Looper.prepare();
			Message m = new Message();
			// pullData reads filterType and start on this worker thread, so they hold whatever the
			// UI thread last set before the thread started.
			pullData(m);
			respHandler.sendMessage(m);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Sends the new status for one product and shows loadingDialog, which manageProductHandler
	 * cancels; on success that handler calls reloadData.
	 */
	public void manageProduct(final String proId, final String status) {
		loadingDialog = createLoadingDialog(context,
				getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		new Thread(){
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("item_id", proId);
				param.put("item_status", status);
				RequestWS dataWS = new RequestWS();
				String resp = dataWS.request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/app/onoffshelfitem");
				Message m = new Message();
				MsgWrapper.wrap(resp, m);
				manageProductHandler.sendMessage(m);
			};
		}.start();
	}
	
	/**
	 * The dialog is built once from the first inflated layout and reused; a later call dismisses
	 * it before showing it again. The wrapper's tag stores itemId so the option branch of
	 * activityListener can read it back.
	 */
	@Override
	public void popupTopItemComfirmDialog(String itemId) {
		LayoutInflater factory = LayoutInflater.from(context);
		View v = factory.inflate(R.layout.popup_top_item_box, null);
		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new TransparentDialog(context, v);
		} else {
			topItemComfirmDialogView.dismiss();
		}
		Window window = topItemComfirmDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation); // 设置窗口弹出动画
		LinearLayout wrapperView = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
		wrapperView.setTag(itemId);
		wrapperView.setOnClickListener(this.activityListener);
		LinearLayout opt1 = topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(this.activityListener);
		LinearLayout opt2 = topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(this.activityListener);
		LinearLayout opt3 = topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(this.activityListener);
		LinearLayout opt4 = topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(this.activityListener);
		
		topItemComfirmDialogView.show();
	}
	
	/**
	 * Same reuse pattern as the top-item popup, with the item id stored on the hot wrapper view
	 * and the four hot option views wired to activityListener.
	 */
	@Override
	public void popupHotItemComfirmDialog(String itemId) {
		LayoutInflater factory = LayoutInflater.from(context);
		View v = factory.inflate(R.layout.popup_hot_item_box, null);
		if (hotItemComfirmDialogView == null) {
			hotItemComfirmDialogView = new TransparentDialog(context, v);
		} else {
			hotItemComfirmDialogView.dismiss();
		}
		Window window = hotItemComfirmDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation); // 设置窗口弹出动画
		LinearLayout wrapperView = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
		wrapperView.setTag(itemId);
		wrapperView.setOnClickListener(this.activityListener);
		LinearLayout opt1 = hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		opt1.setOnClickListener(this.activityListener);
		LinearLayout opt2 = hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		opt2.setOnClickListener(this.activityListener);
		LinearLayout opt3 = hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		opt3.setOnClickListener(this.activityListener);
		LinearLayout opt4 = hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		opt4.setOnClickListener(this.activityListener);
		
		hotItemComfirmDialogView.show();
	}
	
	@Override
	public void alipayClicked() {		
		alipay();
	}
	
	/**
	 * Needs initialPayId from the prepay response. The URL gets the payer id and pay id, then
	 * pay_type "addcontact" when no option was chosen, or "addvalue" plus the option code as pc.
	 * The counter is reset, and polling starts only if no query is already pending.
	 */
	@Override
	public void wechatpayClicked() {
		if (Utils.isNullOrEmpty(this.initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}
		String url = getResources().getString(R.string.wechat_pay_web_link);
		url += "?payer_id=" + AppConst.userState.getUserId();
		url += "&pay_id=" + this.initialPayId;
		if (optType == null) {
			url += "&pay_type=addcontact";
		} else {
			url += "&pay_type=addvalue&pc=" + optType;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent wechatPayIntent = new Intent(this, WebPageActivity.class);
		wechatPayIntent.putExtras(bundle);
		startActivity(wechatPayIntent);
		
		wechatpayRespCheckedTimes = 0;
		if (!wechatpayScanning) {
			wechatpayScanning = true;
			scanWechatpay();
		}
	}
	
	/**
	 * Runs one status query on the pool and posts the result to wechatpayRespHandler; if the
	 * request throws, the task ends with the wrapped exception and no Message is sent.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				CheckoutWechatpaySynNoticeWS synNoticeWS = new CheckoutWechatpaySynNoticeWS();
    				String resp = synNoticeWS.request(context, initialPayId);
    	   			Message m = new Message();
					MsgWrapper.wrap(resp, m);
					wechatpayRespHandler.sendMessage(m);
    			} catch (Exception e) {
    				throw new RuntimeException(e);
    			}
    		}
    	});
	}
	
	/**
	 * The new Handler binds to the calling thread's Looper, the main thread when called from
	 * wechatpayRespHandler, and runs scanWechatpay 2000 ms later; the counter goes up straight
	 * away, not when the query runs.
	 */
	private void rescanWechatpay() {
		wechatpayScanning = true;
		new Handler().postDelayed(new Runnable() {
            public void run() {
                scanWechatpay();
            }
        }, 2000);
        wechatpayRespCheckedTimes ++;
	}
	
	/**
	 * Requests a prepay record from /app/prepay on a plain thread and hands the wrapped result to
	 * prepayRespHandler, which stores the pay id.
	 */
	class PullPrepayThread extends Thread {
		public void run() {
			Message m = new Message();
			pullPrepayData(m);
			prepayRespHandler.sendMessage(m);
		}
	}
	
	/**
	 * If the request throws, the exception is printed and m is posted without the fields
	 * MsgWrapper would have set.
	 */
	private void pullPrepayData(Message m) {
		try {
			Map<String, String> param = new HashMap<String, String>();
			RequestWS dataWS = new RequestWS();
			String resp = dataWS.request(context, param, LesConst.WEB_SERVICE_ROOT + "/app/prepay");
			MsgWrapper.wrap(resp, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_pro_list);
		
		Intent intent = getIntent();
		if(intent != null) {
			// The "filter_type" extra picks the starting tab, with "1" given as the fallback when
			// the extra is absent.
			filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), "1");
		}
		
		this.backBtnView = findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		this.dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		
		this.bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		this.bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		this.shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		// The close-ads button uses rootActivityListener, not activityListener, so its click is
		// not handled by the dispatch above.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		this.postBtnView = (TextView) findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		this.postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		
		this.resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);
		loadFailedBoxView = findViewById(R.id.loadFailedBox);
		loadFailedTextView = findViewById(R.id.loadFailedText);
		this.refreshBtnView = findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		this.doingTabView = (TextView) findViewById(R.id.doingTab);
		doingTabView.setOnClickListener(activityListener);
		// The tab whose tag equals filterType starts highlighted; the other tabs keep their layout
		// styling.
		if (Utils.toStringValue(doingTabView.getTag()).equals(filterType)) {
			doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
			doingTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		this.suspendingTabView = (TextView) findViewById(R.id.suspendingTab);
		suspendingTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(suspendingTabView.getTag()).equals(filterType)) {
			suspendingTabView.setTypeface(suspendingTabView.getTypeface(), Typeface.BOLD);
			suspendingTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			suspendingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		this.refundTabView = (TextView) findViewById(R.id.refundTab);
		refundTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(refundTabView.getTag()).equals(filterType)) {
			refundTabView.setTypeface(refundTabView.getTypeface(), Typeface.BOLD);
			refundTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			refundTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		this.endedTabView = (TextView) findViewById(R.id.endedTab);
		endedTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(endedTabView.getTag()).equals(filterType)) {
			endedTabView.setTypeface(endedTabView.getTypeface(), Typeface.BOLD);
			endedTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			endedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		resultsPagerBoxView = findViewById(R.id.resultsPagerBox);
		prevBtnView = findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		// On success, keeps the pay id that wechatpayClicked needs; a 500 error message is only
		// toasted, while any other failure shows an alert whose button closes the screen.
		prepayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {			
					int success = msg.what;
					Bundle data = msg.getData();
					if(success == LesConst.YES) {
						initialPayId = data.getString("pay_id");
					} else {
						String errorCode500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorCode500)) {
							Toast toast = Toast.makeText(MyProductsActivity.this, errorCode500, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						
						new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次连接不可用，请重新加载")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).show();
					}
				} catch(Exception e) {
					new AlertDialog.Builder(context)
							.setTitle("警告")
							.setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				}
			}
		};
		// Handles the full load from PullThread. It hides the loading views, then either renders
		// results and pager or checks, in order, for a not-logged-in marker (opens login), a 404
		// or 500 message (toast), and otherwise shows the failed box.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);
					if (loadingTabDialog != null) {
						loadingTabDialog.cancel();
					}
					
					int success = msg.what;
					Bundle data = msg.getData();
					if(success == LesConst.YES) {	
						readResults(data);
						parseResultsPager(data);
					} else {
						String isLoggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(isLoggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyProductsActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						
						String errorCode404 = data.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(errorCode404)) {
							Toast toast = Toast.makeText(MyProductsActivity.this, errorCode404, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						
						String errorCode500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorCode500)) {
							Toast toast = Toast.makeText(MyProductsActivity.this, errorCode500, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Same checks as respHandler for page requests, but it calls readPagerResults, so tab
		// counts and resultCount stay as set by the last full load.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
		
					int success = msg.what;
					Bundle data = msg.getData();
					if(success == LesConst.YES) {	
						readPagerResults(data);
						parseResultsPager(data);
					} else {
						String isLoggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(isLoggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyProductsActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						
						String errorCode404 = data.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(errorCode404)) {
							Toast toast = Toast.makeText(MyProductsActivity.this, errorCode404, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						
						String errorCode500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorCode500)) {
							Toast toast = Toast.makeText(MyProductsActivity.this, errorCode500, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Started after respHandler is assigned; the handlers assigned below are used only by
		// later user actions.
		new PullThread().start();
		manageProductHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Assumes manageProduct showed loadingDialog before posting the request that leads
				// here.
				loadingDialog.cancel();
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if(success == LesConst.YES) {
						reloadData();
					} else {
						String notLoggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(notLoggedIn)) {
							popupLoginWindow(null);
							return;
						}
						
						String errorCode500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorCode500)) {
							Toast toast = Toast.makeText(context, errorCode500, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						
						Toast toast = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch(Exception e) {
					Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		// For SDK_PAY_FLAG it resets the Alipay counter and begins server polling whatever the
		// result string says, so the server-side check decides the outcome.
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}
	            	switch (msg.what) {
	                case SDK_PAY_FLAG: {
	    					alipayRespCheckedTimes = 0;
	    					scanAlipay();
	                    break;
	                }
	                case SDK_CHECK_FLAG: {
	                    Toast.makeText(MyProductsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
	                    break;
	                }
	                default:
	                    break;
	            	}
				} catch(Exception e) {
				}
			}
		};
		// On success passes the signed order info and payment id to alipaySigned; any other
		// outcome shows a signing-failed toast.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if(success == LesConst.YES) {
						alipaySigned(data);
					} else {
						Toast.makeText(MyProductsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
				}
			}
		};
		// An empty "payment" value means the server has no record yet, so it rescans while the
		// counter is below the limit; request failures and exceptions take the same path.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if(success == LesConst.YES) {
						String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (MyProductsActivity.alipayRespCheckedTimes < MyProductsActivity.maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
			            	// The record is split on VALUE_SP and needs at least four fields; a
			            	// shorter one throws, which the catch handles as another rescan.
			            	String[] seg = payment.split(LesConst.VALUE_SP);
			            	String paymentId = seg[1];
			            	String totalAmount = seg[2];
			            	String realPayAmount = seg[3];
							// When the compared fields differ, a warning dialog closes the screen
							// and save is skipped.
							if (!paymentId.equals(realPayAmount)) {
								new AlertDialog.Builder(context)
				            	.setTitle("警告")
				            	.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
				            	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int which) {
				                    	finish();
				                    }
				            	}).show();
				               	return;
							} else {
					           	save();
							}
						}
					} else {
						if (MyProductsActivity.alipayRespCheckedTimes < MyProductsActivity.maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch(Exception e) {
					if (MyProductsActivity.alipayRespCheckedTimes < MyProductsActivity.maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared first so that rescanWechatpay, which sets it again, reflects whether
				// another query is pending.
				wechatpayScanning = false;
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if(success == LesConst.YES) {						
						String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
			            	String[] seg = payment.split(LesConst.VALUE_SP);
			            	String totalAmount = seg[1];
			            	String realPayAmount = seg[3];
							// Fields 1 and 3 of the record must match; otherwise a warning closes
							// the screen, and on a match a success toast comes before save.
							if (!totalAmount.equals(realPayAmount)) {
								new AlertDialog.Builder(context)
				            	.setTitle("警告")
				            	.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
				            	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int which) {
				                    	finish();
				                    }
				            	}).show();
				               	return;
							} else {
								Toast.makeText(MyProductsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
					           	save();
							}
						}
					} else {
						if (MyProductsActivity.wechatpayRespCheckedTimes < MyProductsActivity.maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch(Exception e) {
					if (MyProductsActivity.wechatpayRespCheckedTimes < MyProductsActivity.maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
	}
	
	/**
	 * Builds the list query: "status" is left out when filterType is empty, item_type is the app
	 * id, and the offset and page size are sent as "s" and "l". A thrown exception leaves m
	 * unfilled.
	 */
	private void pullData(Message m) {
		try {		
			Map<String, String> param = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(filterType)) {
				param.put("status", filterType);
			}
			param.put("item_type", AppConst.APP_ID + "");
			param.put("s", start + "");
			param.put("l", pageSize + "");
			 
			RequestWS dataWS = new RequestWS();
			String resp = dataWS.request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/app/myitems");
			MsgWrapper.wrap(resp, m);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the rows and tab counts from a full load. Every tab is first reset to "(0)" so
	 * statuses missing from itemStats show zero; then a stat whose key matches a tab tag, ignoring
	 * case, sets that count, e.g. key "1" with val "3" turns the tab tagged "1" into its label
	 * plus "(3)".
	 */
	private void readResults(Bundle data) {
		resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));	 
		 
		resultListBoxView.removeAllViews();
		 
		String itemStatsStr = data.getString("itemStats");
		if (!Utils.isNullOrEmpty(itemStatsStr)) {
			try {
				itemStats = new JSONArray(itemStatsStr);
			} catch (Exception e) {
			}
		}
		List<TextView> tabs = new ArrayList<TextView>();
		tabs.add(doingTabView);
		tabs.add(suspendingTabView);
		tabs.add(refundTabView);
		tabs.add(endedTabView);
		for (TextView tab : tabs) {
			String tabRawText = Utils.getTabRawText(tab);
			tab.setText(tabRawText + "(" + 0 + ")");
		}
		String resultsJsonStr = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultsJsonStr)) {
			// With no list string the no-results box is shown and listResults is not called, so
			// the previous adapter stays in place.
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(resultsJsonStr);
		}
		
		if (itemStats != null && itemStats.length() > 0) {
			for (TextView tab : tabs) {
				String key = (String) tab.getTag();
				for (int i = 0; i < itemStats.length(); i++) {
					try {
						JSONObject statusItem = itemStats.getJSONObject(i);
						String k = statusItem.getString("key");
						if (k.equalsIgnoreCase(key)) {
							String val = statusItem.getString("val");
							String tabRawText = Utils.getTabRawText(tab);
							tab.setText(tabRawText + "(" + val + ")");
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * Page results replace the rows but leave tab counts and resultCount alone; an empty page
	 * toasts instead of showing the no-results box.
	 */
	private void readPagerResults(Bundle data) {	
		resultListBoxView.removeAllViews();
		 
		String resultsJsonStr = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultsJsonStr)) {
			Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
			listResults(resultsJsonStr);
		}
	}
	
	/**
	 * Three cases, assuming pageSize 10. With resultCount 15, which is between one and two pages,
	 * and rows present, start 0 shows a full-width next button labelled with the 5 remaining, and
	 * any other start shows only previous. With 25 and start 10, both buttons show at half width
	 * because 10 > 0 and 20 < 25. With 10 or fewer results the pager is hidden.
	 */
	private void parseResultsPager(Bundle data) {
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		boolean prevBtnVisible = false;
		boolean nextBtnVisible = false;
		if (adapter != null && adapter.getCount() > 0
				&& pageSize < resultCount && resultCount < pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnVisible = false;
				prevBtnView.setVisibility(View.GONE);
			} else {
				prevBtnVisible = true;
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			if (start + pageSize >= resultCount) {
				nextBtnVisible = false;
				nextBtnView.setVisibility(View.GONE);
			} else {
				nextBtnVisible = true;
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			if (prevBtnVisible && nextBtnVisible) {
				prevBtnView.setWidth(windowWidth/2);
				nextBtnView.setWidth(windowWidth/2);
			} else if (prevBtnVisible) {
				prevBtnView.setWidth(windowWidth);
			} else if (nextBtnVisible) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Parses the JSON array and lets the adapter build one view per product with activityListener
	 * attached, so row buttons dispatch through the listener above. A parse failure is swallowed
	 * and leaves the list empty.
	 */
	private void listResults(String resultsJsonStr) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray json = new JSONArray(resultsJsonStr);
			if (json.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			} else {
				noResultsFoundBoxView.setVisibility(View.GONE);
			}
			
			adapter = new JsonProfileTxsAdapter(context, R.layout.product_item_man, json, activityListener);
			adapter.addViews();
			List<View> items = adapter.getItems();
			if(items != null && items.size() > 0) {
				for(int i = 0; i < items.size(); i++) {
					View item = items.get(i);
					resultListBoxView.addView(item, i);
				}
			}
			 
			// Posted so the scroll to the top runs after the new rows are laid out, not before.
			resultListWrapperView.post(new Runnable() {
				public void run() {
					resultListWrapperView.scrollTo(0, 0);
				}
			});
		} catch(Exception e) {
		}
	}
	
	/**
	 * Fetches the page at the current start only while start <= resultCount, clearing the rows and
	 * showing the loading box that pagerHandler hides.
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.removeAllViews();
			new Thread(){
				public void run() {
					Looper.prepare();
					Message m = new Message();
					pullData(m);
					pagerHandler.sendMessage(m);
					Looper.myLooper().quit();
					Looper.loop();
				};
			}.start();
		}
	}
    
	/**
	 * One status query for paymentId, posted to alipayRespHandler; a thrown request ends the task
	 * without a Message, which stops the polling chain.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				CheckoutAlipaySynNoticeWS synNoticeWS = new CheckoutAlipaySynNoticeWS();
    				String resp = synNoticeWS.request(context, paymentId);
    	   			Message m = new Message();
					MsgWrapper.wrap(resp, m);
					alipayRespHandler.sendMessage(m);
    			} catch (Exception e) {
    				throw new RuntimeException(e);
    			}
    		}
    	});
 	}
	
	/**
	 * Same 2000 ms delayed rescan as for WeChat Pay, but with no pending flag; the counter goes up
	 * when the rescan is scheduled.
	 */
	private void rescanAlipay() {
		new Handler().postDelayed(new Runnable() {
            public void run() {
                scanAlipay();
            }
        }, 2000);
        MyProductsActivity.alipayRespCheckedTimes ++;
	}
	
	/**
	 * Needs an option code from the top-item popup; the order info sent for signing holds the
	 * fixed subject text and that code as "pc".
	 */
	private void alipay() {
        if (TextUtils.isEmpty(optType)) {
            Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }
	
    private Map<String, String> getAlipayOrderInfo() {
      Map<String, String> orderInfoMap = new HashMap<String, String>();
      orderInfoMap.put("subject", subject);
      orderInfoMap.put("pc", optType);
      return orderInfoMap;
    }
    
    /**
     * Signing is done by a server request on a new thread, and its result goes to
     * alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread(){
			public void run() {
				CheckoutAlipaySignWS signWS = new CheckoutAlipaySignWS();
				String resp = signWS.request(context, orderInfoMap);
	   			Message m = new Message();
				MsgWrapper.wrap(resp, m);
				alipaySignHandler.sendMessage(m);
			};
		}.start();
	}
    
	/**
	 * Both "order_info" and "payment_id" must be present; paymentId is stored before that check.
	 * PayTask.pay blocks until the Alipay flow returns, so it runs on its own thread and reports
	 * back through alipayHandler with SDK_PAY_FLAG.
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
                PayTask alipay = new PayTask(MyProductsActivity.this);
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
	 * Wraps the value in a quoted key-value pair, e.g. "RSA2" gives sign_type="RSA2".
	 */
	private String getSignType(String signType) {
        String tmp = "sign_type=\"" + signType + "\"";
        return tmp;
    }
	
	private void hideOptDialog() {
		if(optDialogView != null) {
			optDialogView.cancel();
		}
	}
	
	/**
	 * The popup is built once and reused, so each call re-tags its buttons with the current
	 * product. The give-up button shows only for products that are on the shelf or suspended; a
	 * missing or unreadable on_shelf leaves status at -1, which hides it.
	 */
	private void showOptDialog(JSONObject proData) {
		if(optDialogView == null) {
			LayoutInflater factory = LayoutInflater.from(context);
			View v = factory.inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, v);
		}
		
		Window window = optDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);  //设置窗口弹出动画
		
		ImageView closePopupBtn = optDialogView.findViewById(R.id.closePopup);
		closePopupBtn.setOnClickListener(this.activityListener);
		
		RelativeLayout modBtnView = optDialogView.findViewById(R.id.modBtn);
		modBtnView.setTag(proData);
		modBtnView.setOnClickListener(this.activityListener);
		RelativeLayout giveUpBtnView = optDialogView.findViewById(R.id.giveUpBtn);
		giveUpBtnView.setTag(proData);
		giveUpBtnView.setOnClickListener(this.activityListener);
		int status = -1;
		try {
			status = Utils.toIntValue(proData.get("on_shelf"));
		} catch (Exception e) {
		}
		if(status == LesConst.ITEM_ON || status == LesConst.ITEM_SUSPENDED) {
			giveUpBtnView.setVisibility(View.VISIBLE);
		} else {
			giveUpBtnView.setVisibility(View.GONE);
		}
		
		RelativeLayout delBtnView = optDialogView.findViewById(R.id.delBtn);
		delBtnView.setTag(proData);
		delBtnView.setOnClickListener(this.activityListener);
		
		optDialogView.show();
	}
	
	/**
	 * The delete dialog is created once and reused; each call puts the new product id on the
	 * confirm button, where the delConfirm branch reads it.
	 */
	private void popupComfirmDialog(String proId) {
		LayoutInflater factory = LayoutInflater.from(context);
		View v = factory.inflate(R.layout.confirm_del, null);
		if(delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, v);
		}
		TextView delCancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelBtn.setOnClickListener(this.activityListener);
		TextView delConfirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmBtn.setTag(proId);
		delConfirmBtn.setOnClickListener(this.activityListener);
		delComfirmDialogView.show();
	}
	
	private void save() {
	}
}
