package com.xyz.together.base;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.profile.TabInteractionsActivity;
import com.xyz.together.profile.order.OrderFromActivity;
import com.xyz.together.profile.order.OrderToActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ListActivityBase extends ListActivity {
	public Dialog loadingDialog;
	private final Context context = this;

	private CommonDialog flagDialogView;
	protected Handler postReportDataHandler;
	protected Handler updateOrderHandler;

	private CommonDialog confirmUpdateOrderDialogView;

	//弹出选项的控件
	TransparentDialog optOrderDialogView = null;

	// Title-less dialog with a transparent background, anchored to the bottom-left and spanning the screen width
	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View view) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = window.getAttributes();
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			lp.y = 0;
			lp.width = ListActivityBase.this.getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(lp);
		}
	}

	protected void hideOptOrderDialogView(){
		if(null != optOrderDialogView){
			optOrderDialogView.dismiss();
		}
	}

	protected void showOptOrderDialogView(JSONObject item){
		try{
			LayoutInflater inflater =  LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.popup_order_opt_box, null);
			optOrderDialogView = new TransparentDialog(context, v);
			TextView returnBack = (TextView)optOrderDialogView.findViewById(R.id.returnBack);
			returnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(null != optOrderDialogView){
						optOrderDialogView.dismiss();
					}
				}
			});

			LinearLayout popupList = (LinearLayout)optOrderDialogView.findViewById(R.id.popupList);
			int len = popupList.getChildCount();
			// Every popupList child gets the same click listener and the same order as tag, so the
			// listener can read the order back from the clicked view.
			for(int i=0; i<len; i++){
				View child = popupList.getChildAt(i);
				child.setOnClickListener(orderOptActivityListener);
			}
			for(int i=0; i<len; i++){
				View child = popupList.getChildAt(i);
				child.setTag(item);
			}

			Window window = optOrderDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);

			// Must run after optOrderDialogView is assigned, since showOrderOpts looks its buttons
			// up through that field and also shows the dialog.
			showOrderOpts(item, popupList);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected void showOrderOpts(JSONObject order, LinearLayout popupList){

		try{
			TextView tv = null;
			int len = popupList.getChildCount();

			// getString throws if product_type, item_type, status, adder_id or biz_id is absent;
			// the catch below then swallows it and the dialog is never shown.
			String productType= order.getString("product_type");
			String itemType= order.getString("item_type");
			String orderStatus = order.getString("status");//订单状态
			long adderId= Utils.toLongValue(order.getString("adder_id"));//订单创建用户
			long bizId= Utils.toLongValue(order.getString("biz_id"));//订单商家用户

			// Optional flags default to 0 when the key is missing, so a missing "payed" is treated
			// as unpaid.
			int guaranteePayed=0;
			if(order.has("guaranteePayed")){
				guaranteePayed = Utils.toIntValue(order.get("guaranteePayed"));
			}

			int payed=0;
			if(order.has("payed")){
				payed = Utils.toIntValue(order.get("payed"), 0);
			}

			// Certificates stay null when absent; Utils.isNullOrEmpty treats null and empty the
			// same in the checks below.
			String orderPayedCertify = null,orderTransferedCertify = null;
			if(order.has("payed_certification")){
				orderPayedCertify = order.getString("payed_certification");
			}
			if(order.has("transfered_certification")){
				orderTransferedCertify = order.getString("transfered_certification");
			}

			// For TASK or buy-type orders the payer roles flip: the adder acts where the biz user
			// acts for other orders, and the same swap repeats in the blocks below.
			tv = (TextView)optOrderDialogView.findViewById(R.id.orderTransferedBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_PREPARING+"").equals(orderStatus)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_PREPARING+"").equals(orderStatus)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayedBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed==1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus) && Utils.isNullOrEmpty(orderPayedCertify)){
					//显示请求卖家确认已经收款选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed==1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus) && Utils.isNullOrEmpty(orderPayedCertify)){
					//显示请求卖家确认已经收款选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayAcceptedBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_PAYED+"").equals(orderStatus) && !Utils.isNullOrEmpty(orderPayedCertify)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_PREPARING+"").equals(orderStatus) && !Utils.isNullOrEmpty(orderPayedCertify)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderCheckBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType)){
				if(bizId == AppConst.userState.getUserId()){
					String str = getString(R.string.go_check_now);
					tv.setText(str);
				}else if(adderId == AppConst.userState.getUserId()){
					String str = getString(R.string.go_post_now);
					tv.setText(str);
				}
				// Status constants are compared as strings, so orderStatus must be the decimal
				// text of the constant, for example "3" rather than " 3".
				if((LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)//
						|| (LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						|| (LesConst.ORDER_FINISHED+"").equals(orderStatus)){
				}else{
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus)){
					//显示付款选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus)){
					//显示付款选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			TextView orderPayPlatFeeBtn = (TextView)optOrderDialogView.findViewById(R.id.orderPayPlatFeeBtn);
			TextView orderPayPlatFeePayedBtn = (TextView)optOrderDialogView.findViewById(R.id.orderPayPlatFeePayedBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 0 && bizId==AppConst.userState.getUserId()//
						&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& guaranteePayed==1){
					//显示买家支付平台服务费选项
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 0 && adderId==AppConst.userState.getUserId()//
						&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& guaranteePayed==1){
					//显示买家支付平台服务费选项
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}


			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayGuaranteeBtn);
			// The guarantee option is offered only to the biz user on non-TASK orders that are
			// still open; its label depends on whether the order is unaccepted or accepted, and
			// any other open status keeps the layout's default label.
			if(guaranteePayed==0 && bizId==AppConst.userState.getUserId()//
					&&!AppConst.TASK.equalsIgnoreCase(productType) //
					&&!(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
					&&!(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&&!(LesConst.ORDER_REFUND+"").equals(orderStatus)){

				if((LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)){
					//显示接受订单并支付平台服务费选项
					tv.setText(context.getString(R.string.accept_n_guarantee_pay));
				}else if((LesConst.ORDER_ACCEPTED+"").equals(orderStatus)){
					//显示支付平台服务费选项
					tv.setText(context.getString(R.string.guarantee_pay));
				}
				tv.setVisibility(View.VISIBLE);
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderAcceptBtn);
			if(bizId==AppConst.userState.getUserId()){
				if((LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)){
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderDeliveredBtn);
			if(payed == 1 && bizId==AppConst.userState.getUserId()//
					&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
					&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
					&& !(LesConst.ORDER_UNPAY+"").equals(orderStatus)){
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderReceivedBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 1 && bizId==AppConst.userState.getUserId()
						&&!(LesConst.ORDER_FINISHED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNPAY+"").equals(orderStatus)//
						&& !(LesConst.ORDER_PAYED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)//
						&& !Utils.isNullOrEmpty(orderTransferedCertify)){
					//显示请求买家确认已经收到发出选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 1 && adderId==AppConst.userState.getUserId()//
						&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNPAY+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)//
						){
					//显示请求买家确认已经收到发出选项
					if(!Utils.isNullOrEmpty(orderTransferedCertify)){
						tv.setVisibility(View.VISIBLE);
					}else{
						tv.setVisibility(View.VISIBLE);
					}
				}
			}

			// Cancel is offered to either party for any status other than delivering, finished,
			// canceled or refund.
			tv = (TextView)optOrderDialogView.findViewById(R.id.cancelOrderBtn);
			if(!(LesConst.ORDER_DELIVERING+"").equals(orderStatus)//
					&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
					&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
					){
				//显示取消订单选项
				tv.setVisibility(View.VISIBLE);
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.addDeliveryBtn);
			if(payed == 1 && bizId==AppConst.userState.getUserId()//
					&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)){
			}

			LinearLayout ll = (LinearLayout)optOrderDialogView.findViewById(R.id.noOptsTipBox);
			View child = null;
			boolean hasItem = false;
			// Scans only up to the child count taken before any visibility change; noOptsTipBox is
			// skipped so the tip itself never counts as an available option.
			for(int i=0; i<len; i++){
				child = popupList.getChildAt(i);
				if(child.getId()==R.id.noOptsTipBox){
					continue;
				}
				if(child.getVisibility()==View.VISIBLE){
					hasItem = true;
					break;
				}
			}
			// The tip shows exactly when no other option in popupList ended up visible.
			if(hasItem){
				ll.setVisibility(View.GONE);
			}else{
				ll.setVisibility(View.VISIBLE);
			}
			optOrderDialogView.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void confirmUpdateOrder(final String orderId, final String status, String title, String tip){

		LayoutInflater inflater =  LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.confirm_dialog_cc, null);
		// The dialog is built once and reused; v is inflated on every call but only the first
		// inflation is attached, and later calls just rebind texts and listeners.
		if(null == confirmUpdateOrderDialogView){
			confirmUpdateOrderDialogView = new CommonDialog(context, v);
		}

		TextView pageTitle = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText(title);
		TextView tipText = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.tipText);
		tipText.setText(tip);
		TextView act = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.actConfirm);
		// Listeners are replaced on each call, so the confirm button always acts on the most
		// recent orderId and status.
		act.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//确定
				confirmUpdateOrderDialogView.dismiss();
				updateOrder(orderId, status);
			}
		});
		act = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.actCancel);
		act.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmUpdateOrderDialogView.dismiss();
			}
		});
		confirmUpdateOrderDialogView.show();
	}

	private void addCheckReviewData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			// Sends params to the add-review endpoint and fills msg from the response; any
			// exception is only printed, leaving msg unfilled.
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/checks/addreview");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addCheckData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/checks/addcheck");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addOfferData(Message msg,  Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/offers/addoffer");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void lockOfferData(Message msg,  Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/offers/lockoffer");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateCheckData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/checks/udpcheck");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateOfferData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/offers/udpoffer");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs the request on a new thread and posts the wrapped reply to updateOrderHandler, which a
	 * subclass must set before this is called or the send fails with a NullPointerException.
	 */
	public void updateOrder(final String orderId, final String status){
		// The loading dialog is kept in a public field so the handler can dismiss it when the
		// reply arrives.
		String _waitMsg = getResources().getString(R.string.DATA_SAVING);
		loadingDialog = createLoadingDialog(context, _waitMsg);
		loadingDialog.show();
		Thread thread = new Thread(){
			public void run(){
				Map<String,String> params = new HashMap<String,String>();
				params.put("order_id", orderId);
				params.put("order_status", status);
				RequestWS rws = new RequestWS();
				String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
				Message msg = new Message();
				MsgWrapper.wrap(responseStr, msg);
				updateOrderHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Types other than bought order, sold order, system notice or user message post nothing.
	 */
	protected void pushNotification(String pushType, Bundle pushMsg, int pushIconId, String title, String content){
		try {
			Intent intent = null;
			if(AppConst.BOUGHT_ORDER.equalsIgnoreCase(pushType)){
				intent = new Intent(this, OrderFromActivity.class);
			}else if(AppConst.SOLD_ORDER.equalsIgnoreCase(pushType)){
				intent = new Intent(this, OrderToActivity.class);
			}else if(AppConst.SYS_NOTICE.equalsIgnoreCase(pushType) || AppConst.USER_MESSAGE.equalsIgnoreCase(pushType)){
				intent = new Intent(this, TabInteractionsActivity.class);
			}else{
				return;
			}
			if(pushMsg != null){
				intent.putExtras(pushMsg);
			}

			// Builds the back stack from the target activity's declared parents so Back from the
			// notification leads into the app rather than out of it.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addNextIntentWithParentStack(intent);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent, and the latest extras replace earlier ones.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppConst.COMMON_CHANNEL_ID)
					.setSmallIcon(pushIconId)
					.setContentTitle(title)
					.setContentText(content)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(resultPendingIntent)
					.setAutoCancel(true);
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			// A random id keeps each notification separate instead of replacing the previous one,
			// except when two ids collide.
			int id = Utils.getRandomId();
			notificationManager.notify(id, builder.build());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 举报当前查看的大厅任务信息对话框
	 */
	private void popupFlagDialog(final String itemId) {
		LayoutInflater inflater =  LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.popup_report_item_box, null);
		if(null == flagDialogView){
			flagDialogView = new CommonDialog(context, v);
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
				// Each report option's tag holds the flag type string sent as "detail"; an option
				// with no tag sends the text "null".
				String flagTypeParam = (String)v.getTag();
				submitReportData(itemId, flagTypeParam);
			}
		};

		// The five report options share one listener, so a new option needs only a tag and this
		// registration.
		RelativeLayout opt1 = (RelativeLayout)flagDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(listener);
		RelativeLayout opt2 = (RelativeLayout)flagDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(listener);
		RelativeLayout opt3 = (RelativeLayout)flagDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(listener);
		RelativeLayout opt4 = (RelativeLayout)flagDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(listener);
		RelativeLayout opt5 = (RelativeLayout)flagDialogView.findViewById(R.id.opt5);
		opt5.setOnClickListener(listener);

		LinearLayout actionRow = (LinearLayout)flagDialogView.findViewById(R.id.closePopupInnerWrapper);
		actionRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
			}
		});

		flagDialogView.show();
	}
	/**
	 * The report is always sent with type "product"; the reply goes to postReportDataHandler,
	 * which must be set first.
	 */
	private void submitReportData(final String itemId, final String type) {
		Thread t = new Thread(){
			public void run(){
				// Looper.prepare and Looper.loop give this thread a message queue; loop blocks
				// until the looper is quit, so the thread stays alive after sending.
				Looper.prepare();
				Map<String,String> params = new HashMap<String,String>();
				params.put("item_id", itemId+"");
				params.put("type", "product");
				params.put("detail", type+"");
				RequestWS rws = new RequestWS();
				String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");
				Message msg = new Message();
				MsgWrapper.wrap(responseStr, msg);
				postReportDataHandler.sendMessage(msg);
				Looper.loop();
			}
		};
		t.start();
	}

}
