/*
 * Shows the details of one order, picked by the "order_id" intent extra, and pages through its
 * items. onCreate binds the views and starts PullThread, which calls MyOrderWS with orderId, start
 * and pageSize and packs the reply into a Message through MsgWrapper. respHandler then cancels the
 * loading dialog and, on success, fills the order fields, the receiver address and the first page
 * of items; on failure it shows a login popup or the load-failed box. The "more" button runs the
 * same cycle through moreItems, MyOrderItemsWS and moreItemsHandler. start and orderItemCount are
 * shared by these three paths.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.OrderItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.profile.MyOrderItemsWS;
import com.xyz.together.webservice.endpoint.profile.MyOrderWS;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends ActivityBase {

	/**
	 * Set when the instance is constructed, so it is already usable in onCreate and inside the
	 * worker threads' web-service calls.
	 */
	private final Context context = this;
	
	/**
	 * Both handlers cancel whichever dialog this holds, so it must be assigned before either
	 * handler processes its message; moreItems replaces it with a new dialog for each page
	 * request.
	 */
	public Dialog loadingDialog;
	
	private RelativeLayout backBtnBoxVIew;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private ScrollView scrollBoxView;
	
	private LinearLayout orderItemListBoxView;
	
	private TextView orderNoView;
	private TextView orderDeliveryCompanyView;
	private TextView orderDeliveryNoView;
	private TextView groupBuyNoView;
	private TextView orderStatusView;
	private TextView orderTimeView;
	private TextView totalAmountView;
	
	private TextView receiverNameView;
	private TextView receiverPhoneView;
	private TextView deliveryAddrView;
	private TextView deliveryAddrDetailView;
	private EditText deliveryCompanyInpView;
	
	private TextView orderNoteView;
	
	private TextView payWayView;
	
	private Handler respHandler;
	private Handler moreItemsHandler;
	private OrderItemAdapter adapter;
    private Button moreOrderItemsView;
    
	/**
	 * Stays null when the activity has no intent, and is then passed as is to both web services
	 * and to the refresh intent.
	 */
	private String orderId;
	
	//start order item no (0，10，20，...)
	private int start = 0;
	/**
	 * Total item count taken from each reply; parseOrderItems compares it with start + pageSize to
	 * decide whether the more button is shown.
	 */
	private int orderItemCount = 0;
	
	/**
	 * Both the page length sent to the services and the step by which moreItems advances start,
	 * and by which moreItemsHandler rolls it back.
	 */
	private int pageSize = LesConst.TOP_10;
	
	private String deliveryInfo = "";
	/**
	 * Filled only when order field 16 holds parseable JSON with at least one key; otherwise both
	 * delivery fields keep their empty defaults.
	 */
	private String orderDeliveryCompany = "";
	private String orderDeliveryNo = "";
	
	//final order status
	private int orderStatus;
	private long bizId;
	private String newStatusText = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_order);
		
		Intent intent = this.getIntent();
		
        if (intent != null) {
        	
        	orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
        }
        
        backBtnBoxVIew = (RelativeLayout)this.findViewById(R.id.backBtnBox);
		backBtnBoxVIew.setOnClickListener(activityListener);
		
		bannerContainerBoxView = (FrameLayout)this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)this.findViewById(R.id.bannerContainer);
    	shutAdsBtnView = (ImageView)this.findViewById(R.id.shutAdsBtn);
    	shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        //failed layout
        loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
		
        scrollBoxView = (ScrollView)this.findViewById(R.id.scrollBox);
        
        orderItemListBoxView = (LinearLayout)this.findViewById(R.id.orderItemListBox);
        
        orderNoView = (TextView)this.findViewById(R.id.orderNo);
        orderDeliveryCompanyView = (TextView)this.findViewById(R.id.deliveryCompany);
        orderDeliveryNoView = (TextView)this.findViewById(R.id.deliveryNo);
        groupBuyNoView = (TextView)this.findViewById(R.id.groupBuyNo);
        orderStatusView = (TextView)this.findViewById(R.id.orderStatus);
        orderTimeView = (TextView)this.findViewById(R.id.orderTime);
        totalAmountView = (TextView)this.findViewById(R.id.totalAmount);
        
        receiverNameView = (TextView)this.findViewById(R.id.receiverName);
        receiverPhoneView = (TextView)this.findViewById(R.id.receiverPhone);
        deliveryAddrView = (TextView)this.findViewById(R.id.deliveryAddr);
        deliveryAddrDetailView = (TextView)this.findViewById(R.id.deliveryAddrDetail);
        
        orderNoteView = (TextView)this.findViewById(R.id.orderNote);
        
        payWayView = (TextView)this.findViewById(R.id.payWay);
        
        moreOrderItemsView = (Button)this.findViewById(R.id.moreOrderItems);
        moreOrderItemsView.setOnClickListener(activityListener);
		
		// Handles the first full load. It cancels the dialog inside the try, so any exception from
		// parsing, such as a missing field, ends in the DATA_UNLOADED box.
		respHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				int flag;
				
				try {
					
					loadingDialog.cancel();
					
					flag = msg.what;
					
					Bundle bundle = msg.getData();
						
					// When the request threw, pullData never filled msg, so it arrives with its
					// default what and an empty data bundle and takes this else branch.
					if (flag == LesConst.YES) {//request success
						
						scrollBoxView.setVisibility(View.VISIBLE);
						
						parseOrderInfo(bundle);
						parseDeliveryInfo(bundle);
						parseOrderItems(bundle);
						
					} else {//logic fail
						
						// A logged-in marker in the reply wins over any error text: the login
						// popup opens and the failure box is never shown.
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						
						if (!Utils.isNullOrEmpty(loggedIn)) {
							
							popupLoginWindow(null);
							
							return;
						}
						
						// On a 404 or 500 reply the refresh button is hidden, because the server
						// answered. Only the fallback connection message below leaves it as the
						// layout set it, so the user can retry.
						String errmsg = bundle.getString(LesConst.ERROR_404);
						
						if (!Utils.isNullOrEmpty(errmsg)) {
							
							loadFailedTextView.setText(errmsg);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						
						errmsg = bundle.getString(LesConst.ERROR_500);
						
						if (!Utils.isNullOrEmpty(errmsg)) {
							
							loadFailedTextView.setText(errmsg);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
						
				} catch (Exception ex) {
					
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};
		
		// Handles later item pages. Failures show toasts rather than the failure box, so the order
		// details already on screen stay visible.
		this.moreItemsHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				loadingDialog.cancel();
					
				try {
						
					int flag = msg.what;
						
					Bundle bundle = msg.getData();
	
					if (flag == LesConst.YES) {
							
						parseOrderItems(bundle);
						
					} else {
						
						// Undoes the advance moreItems made before the request, so start again
						// points at the last page that loaded. The catch branch below does not
						// undo it.
						start -= pageSize;
						
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							
							popupLoginWindow(null);
							return;
						}
						
						String errmsg = bundle.getString(LesConst.ERROR_500);
						
						if (!Utils.isNullOrEmpty(errmsg)) {
							
							Toast.makeText(MyOrderActivity.this, errmsg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(MyOrderActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception ex) {
					
					Toast.makeText(MyOrderActivity.this,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The dialog is created after this thread starts, and both handlers cancel it, so it must
		// exist before the reply is handled.
		new PullThread().start();
		
		loadingDialog = this.createLoadingDialog(context, 
				this.getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}
	
	/**
	 * Runs the first request off the UI thread and hands the filled Message to respHandler.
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
	 * Reads start while it is still 0, so the first reply carries the order header together with
	 * the first page of items. An exception is only printed, and msg is sent unfilled.
	 */
	private void pullData(Message msg) {
		
		MyOrderWS ws = new MyOrderWS();
		
		try {
			String output = ws.request(context, orderId, start, pageSize);
			
			MsgWrapper.wrap(output, msg);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as pullData, but calls MyOrderItemsWS with the start value that moreItems has
	 * already advanced.
	 */
	private void pullOrderItems(Message msg) {
		
		MyOrderItemsWS ws = new MyOrderItemsWS();
		
		try {
			String output = ws.request(context, orderId, start, pageSize);
			
			MsgWrapper.wrap(output, msg);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void parseOrderInfo(Bundle bundle) {
		
		String orderText = bundle.getString("order");
		
		// Needs at least 17 fields, indexed 0 to 16. A shorter record, or no "order" entry, throws
		// into respHandler's catch.
		String[] order = orderText.split(LesConst.VALUE_SP);
		
		// Each view's layout text acts as a label and the value is appended to it, so parsing the
		// same view twice would repeat the value.
		orderNoView.setText(orderNoView.getText() + order[1]);
		
		deliveryInfo = order[16].trim();
		
		if (!Utils.isNullOrEmpty(deliveryInfo)) {
			try {
				// Only the first key of the decoded JSON is read: it becomes the delivery company
				// and its string value the tracking number. For example, {"Carrier":"12345"} shows
				// "Carrier" and "12345". If the JSON fails to parse, both views are left
				// untouched.
				JSONObject json = new JSONObject(Utils.decodeUTF8(deliveryInfo));
				
				Iterator<String> keys = json.keys();
				
				if (keys.hasNext()) {
					orderDeliveryCompany = keys.next();
					orderDeliveryCompanyView.setText(this.getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
					orderDeliveryCompanyView.setVisibility(View.VISIBLE);
					
					orderDeliveryNo = json.getString(orderDeliveryCompany);
					orderDeliveryNoView.setText(this.getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
					orderDeliveryNoView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException ex) {
				//ignored
			}
		}
		
		// Kept as a field because parseOrderItems passes it to OrderItemAdapter, so this method
		// must run before parseOrderItems, as it does in respHandler.
		orderStatus = Utils.toIntValue(order[2]);
		orderStatusView.setText(orderStatusView.getText() + Utils.decodeUTF8(order[3]));
		orderStatusView.setTag(""+orderStatus);
		
		Utils.toLongValue(order[13]);
		bizId = Utils.toLongValue(order[14]);
		
		// The group-buy line is shown only for a non-empty number.
		String groupBuyNo = order[15].trim();
		if (!Utils.isNullOrEmpty(groupBuyNo)) {
			groupBuyNoView.setText(groupBuyNoView.getText() + groupBuyNo);
			groupBuyNoView.setVisibility(View.VISIBLE);
		}
		
		orderTimeView.setText(orderTimeView.getText() + order[4]);
		
		// Colors everything from the first "￥" to the end red. Because the amount always contains
		// one "￥", indexOf never returns -1. For a label "Total: " and field "12.50", the red span
		// covers "￥12.50".
		String amount = "￥" + order[5];
		
		String totalTxt = totalAmountView.getText() + amount;
		
		int startIndex = totalTxt.indexOf("￥");
		
		SpannableStringBuilder style = new SpannableStringBuilder(totalTxt);
		style.setSpan(new ForegroundColorSpan(Color.RED), startIndex, totalTxt.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		totalAmountView.setText(style);
		
		// The decoded field 11 is displayed, while the raw field 10 is kept only as the view's
		// tag.
		payWayView.setText(payWayView.getText() + Utils.decodeUTF8(order[11]));
		payWayView.setTag(order[10]);
		
		String orderMemo = Utils.decodeUTF8(order[12]);
		orderNoteView.setText(orderNoteView.getText() + orderMemo);
	}
	
	private void parseDeliveryInfo(Bundle bundle) {
		
		String deliveryText = bundle.getString("del_addr");
		
		// With no "del_addr" entry the receiver views keep their labels only. Otherwise fields 1
		// to 6 must exist.
		if (deliveryText == null) {
			return;
		}
		
		String[] deliveryAddr = deliveryText.split(LesConst.VALUE_SP);
		
		receiverNameView.setText(receiverNameView.getText() + Utils.decodeUTF8(deliveryAddr[1]));
		receiverPhoneView.setText(receiverPhoneView.getText() + Utils.decodeUTF8(deliveryAddr[2]));
		
		String prov, cty, area;
		
		prov = Utils.decodeUTF8(deliveryAddr[3]);
		cty = Utils.decodeUTF8(deliveryAddr[4]);
		area = Utils.decodeUTF8(deliveryAddr[5]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(prov);
		// Province, city and area are joined with no separator, and the city is dropped when it
		// equals the province. For example, "P", "P", "A" gives "PA", and "P", "C", "A" gives
		// "PCA".
		if (!cty.equals(prov)) {
			sb.append(cty);
		}
		sb.append(area);
		
		deliveryAddrView.setText(deliveryAddrView.getText() + sb.toString());
		deliveryAddrDetailView.setText(deliveryAddrDetailView.getText() + Utils.decodeUTF8(deliveryAddr[6]));
	}
	
	private void parseOrderItems(Bundle bundle) {
		
		// For example, with pageSize 10 and 25 items: start 0 gives 10 < 25 and shows the button,
		// start 10 gives 20 < 25 and shows it, and start 20 gives 30 < 25 false and hides it.
		orderItemCount = Utils.toIntValue(bundle.getString("order_item_count"));
		
		if (orderItemCount > 0) {
			orderItemListBoxView.setVisibility(View.VISIBLE);
		}
		
		if (start + pageSize < orderItemCount) {
			moreOrderItemsView.setVisibility(View.VISIBLE);
		} else {
			moreOrderItemsView.setVisibility(View.GONE);
		}
		
		String orderItemsStr = bundle.getString("order_items");
		
		// An empty item string still updates the more button above before returning.
		if (Utils.isNullOrEmpty(orderItemsStr)) {
			return;
			
		}
		
		// Each record in orderItemArr is one item; the adapter turns them into views.
		String[] orderItemArr = orderItemsStr.split(LesConst.OBJECT_SP);
		
		// A new adapter is built for each page, and the field keeps only the last one.
		adapter = new OrderItemAdapter(
				context, activityListener, orderItemArr, orderStatus, false);
		
		adapter.addViews();
		
		List<View> viewList = adapter.getItems();
		
		if (viewList != null && viewList.size() > 0) {
			
			for (int i = 0; i < viewList.size(); i++) {
				
				View view = viewList.get(i);
				
				// Inserting at index i puts each new page at the top of the list box, ahead of the
				// pages added earlier.
				orderItemListBoxView.addView(view, i);
			}
		}
	}
	
	public void moreItems() {
		
		loadingDialog = this.createLoadingDialog(context, 
				this.getResources().getString(R.string.DATA_LOADING));
		
		loadingDialog.show();
		
		// start advances one page before the request, so pullOrderItems fetches the next page. On
		// failure moreItemsHandler rolls start back, so the next tap asks for that page again.
		if (start <= orderItemCount) {
			
			start += pageSize;
			
			// start was changed on the UI thread before this thread starts, so pullOrderItems sees
			// the advanced value.
			new Thread() {
				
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
	 * This field initializer runs at construction, before onCreate, so the listener is non-null
	 * when onCreate attaches it to the views.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (R.id.backBtnBox == v.getId()) {
				
				back();
				
			} else if (R.id.moreOrderItems == v.getId()) {
				
				// Paging needs a logged-in user; otherwise the login popup opens and start is left
				// unchanged.
				if (AppConst.userState.isLoggedIn()) {
					
					moreItems();
					
				} else {
					
					popupLoginWindow(null);
				}
				
			} else if (R.id.listOrderItemItem == v.getId()) {
				
				// OrderItemAdapter tags the row with "item id,name".
				JSONObject tag = new JSONObject();
				try {
					// Only the first OBJECT_SP field of the row tag is used, as the product id,
					// and hasOldStepData is always sent as 0.
					tag.put("id", v.getTag().toString().split(LesConst.OBJECT_SP)[0]).put("hasOldStepData", 0);
				} catch (JSONException e) {
				}
				
				goToProduct(tag);
				
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh opens a new instance of this activity for the same order_id and does not
				// finish this one.
				Bundle bundle = new Bundle();
				
				bundle.putString("order_id", orderId);
				
				Intent intent = new Intent(MyOrderActivity.this, MyOrderActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
				
			}
		}
	};
}
