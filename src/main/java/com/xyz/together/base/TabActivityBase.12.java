package com.xyz.together.base;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.webservice.endpoint.RequestWS;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class TabActivityBase extends TabActivity {

	private final Context context = this;

	// The dialog to show the loading message
	public Dialog loadingDialog;
	// Receives the response of the order update request
	protected Handler updateOrderHandler;

	// The check & review dialog
	protected TransparentDialog checkReviewOptDialogView;
	protected String reviewType;

	private CommonDialog confirmUpdateOrderDialogView;

	// The more operations
	protected TransparentDialog moreOptsDialogView;
	TransparentDialog optOrderDialogView = null;

	protected String from;

	protected class TransparentDialog extends Dialog {

		
		public TransparentDialog(Context context, View view) {
			super(context);
			
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(view);
			Window dialogWindow = this.getWindow();
			dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.BOTTOM|Gravity.LEFT);  
            lp.y = 0;
            lp.width = (int) TabActivityBase.this.getResources().getDisplayMetrics().widthPixels;
			dialogWindow.setAttributes(lp);
		}
		
	}

	/**
	 * Check review opt dialog
	 */
	protected void popupCheckReviewOptDialog(JSONObject check) {
		// The dialog is built once and reused; the listeners are set again below on each call so
		// they capture the current check id.
		if (checkReviewOptDialogView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = (View) layoutInflater
					.inflate(R.layout.check_buyer_review_box, null);
			checkReviewOptDialogView = new TransparentDialog(context, view);
		}

		try {
			final String checkId = check.getString("id");
			final View.OnClickListener reviewOptOnClickListener = new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// The three rating boxes carry their rating value as the view tag, so a tap
					// records it and closes the dialog without submitting.
					if (R.id.veryGoodBox == v.getId() 
							|| R.id.goodBox == v.getId() 
							|| R.id.notGoodBox == v.getId()) {
						reviewType = (String) v.getTag();
						checkReviewOptDialogView.cancel();
						return;
					}

					if (R.id.submitBtn == v.getId()) {

						// The text is trimmed before sending; an empty review is still submitted.
						String review = ((EditText) checkReviewOptDialogView.findViewById(R.id.msgInp)).getText().toString().trim();
						AddCheckReviewThread addCheckReviewThread = new AddCheckReviewThread();
						addCheckReviewThread.setCheckId(checkId);
						addCheckReviewThread.setReview(review);
						addCheckReviewThread.setReviewType(reviewType);
						addCheckReviewThread.start();

						checkReviewOptDialogView.cancel();
						return;
					}

					if (R.id.closePopup == v.getId()) {
						checkReviewOptDialogView.cancel();
					}
				}
			};
			
			// Cleared before reading the existing review so a rating from an earlier check does
			// not carry over when this check has none.
			reviewType = null;
			JSONObject itemReview = null;
			if (check.has("item_review")) {
				itemReview = check.getJSONObject("item_review");
			}
			TextView submitNote = (TextView) checkReviewOptDialogView.findViewById(R.id.submitNote);
			
			if (itemReview == null) {
				submitNote.setVisibility(View.GONE);
			} else {
				submitNote.setVisibility(View.VISIBLE);
			}
			
			String review = null;
			if ( itemReview != null ) {
				reviewType = itemReview.getString("rating");
				review = itemReview.getString("review");
			}
			
			((LinearLayout) checkReviewOptDialogView.findViewById(R.id.veryGoodBox)).setOnClickListener(reviewOptOnClickListener);
			((LinearLayout) checkReviewOptDialogView.findViewById(R.id.goodBox)).setOnClickListener(reviewOptOnClickListener);
			((LinearLayout) checkReviewOptDialogView.findViewById(R.id.notGoodBox)).setOnClickListener(reviewOptOnClickListener);
			
			// Highlight the option matching the current rating
			LinearLayout optGroup = (LinearLayout) checkReviewOptDialogView.findViewById(R.id.reviewsBox);
			int childCount = optGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				LinearLayout child = (LinearLayout) optGroup.getChildAt(i);
				// Calls equals on the child's tag, so every child of reviewsBox must carry a
				// non-null tag or this throws and the rest of the setup is skipped.
				if (child.getTag().equals(reviewType) ) {
					child.setBackgroundResource(R.drawable.border_black_radius);
					TextView option = (TextView) child.getChildAt(0);
					option.setTextColor(getResources().getColor(R.color.white));
					
				} else {
					child.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					TextView option = (TextView) child.getChildAt(0);
					option.setTextColor(getResources().getColor(R.color.black));
				}
			}
			
			EditText reviewInp = (EditText) checkReviewOptDialogView.findViewById(R.id.msgInp);
			if (Utils.isNullOrEmpty(review)) {
				reviewInp.setText("");
			} else {
				reviewInp.setText(review);
			}
			
			((TextView) checkReviewOptDialogView.findViewById(R.id.submitBtn)).setOnClickListener(reviewOptOnClickListener);
			((TextView) checkReviewOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(reviewOptOnClickListener);
			
		} catch (Exception ex) {
			
		}
		// Runs even after a failure above, so the dialog can appear with the listeners and texts
		// left over from the previous check.
		if (!checkReviewOptDialogView.isShowing()) {
			checkReviewOptDialogView.show();
		}
	}
	
	/**
	 * Sends one review request off the UI thread and posts the wrapped response to
	 * addCheckReviewRespHandler.
	 */
	class AddCheckReviewThread extends Thread {
		
		private String checkId = null;
		
		public void setCheckId(String _checkId) {
			this.checkId = _checkId;
		}
		
		private String reviewType = null;
		
		public void setReviewType(String _reviewType) {
			this.reviewType = _reviewType;
		}
		
		private String review = null;
		
		public void setReview(String _review) {
			this.review = _review;
		}
		
		public void run() {

			Map<String, String> params = new HashMap<String, String>();
			params.put("check_id", this.checkId);
			params.put("note", this.review);
			params.put("review_type", this.reviewType);
			
			Message message = new Message();
			addCheckReviewData(message, params);
			// Sent even if the request failed, in which case the message holds whatever MsgWrapper
			// left in it or nothing at all.
			addCheckReviewRespHandler.sendMessage(message);

		}
		
		
	}
	/**
	 * Any exception is only printed, so the caller always gets a message back, possibly unfilled.
	 */
	private void addCheckReviewData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/checks/addreview";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void updateCheckData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/checks/udpcheck";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateOfferData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/offers/udpoffer";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * New order interface for the offer
	 */
	private void addOfferData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/app/offers/addoffer";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * New order interface for the check
	 */
	private void addCheckData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/app/checks/addcheck";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void lockOfferData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/offers/lockoffer";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void hideOptOrderDialogView() {

		if (optOrderDialogView != null) {
			optOrderDialogView.dismiss();
		}
	}
	protected void showOptOrderDialogView(JSONObject order) {
	
		try {
			
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = (View) layoutInflater
					.inflate(R.layout.popup_order_opt_box, null);
			// A new dialog is inflated on every call, so buttons made visible for one order do not
			// stay visible for the next.
			optOrderDialogView = new TransparentDialog(context, view);
			LinearLayout optGroup = (LinearLayout) optOrderDialogView.findViewById(R.id.popupList);
			int childCount = optGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				optGroup.getChildAt(i).setOnClickListener(orderOptActivityListener);
			}

			// Hide the current popup
			((TextView) optOrderDialogView.findViewById(R.id.returnBack)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hide the popup
					if (optOrderDialogView != null) {
						optOrderDialogView.dismiss();
					}
				}
			});	
			// Attach the order to every option
			for (int i = 0; i < childCount; i++) {
				// Each option gets the order as its tag so the shared listener can tell which
				// order was tapped.
				optGroup.getChildAt(i).setTag(order);
			}

			optOrderDialogView.getWindow().setWindowAnimations(R.style.share_animation); 
			showOrderOpts(order, optGroup);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Decides which order buttons are visible from the order's type, status, payment flags and
	 * whether the current user is the adder or the biz side. It only ever turns buttons visible,
	 * so it relies on a freshly inflated layout with them hidden.
	 */
	protected void showOrderOpts(JSONObject _order, LinearLayout _orderOptsBox) {
		try {
			int childCount = _orderOptsBox.getChildCount();
			
			String order_product_type = _order.getString("product_type");
			
			String order_item_type = _order.getString("item_type");
			
			String order_status =  _order.getString("status");
			
			long order_adder_id =  Utils.toLongValue(_order
					.getString("adder_id"));
			
			long order_biz_id = Utils.toLongValue(_order.getString("biz_id"));
			
			// Missing flags count as 0, meaning not paid.
			int order_deposit_payed = 0;
			if (_order.has("guaranteePayed")) {
				order_deposit_payed =  Utils.toIntValue(_order.get("guaranteePayed"));
			}
			int order_payed_status = 0;
			if (_order.has("payed")) {
				order_payed_status =  Utils.toIntValue(_order.get("payed"), 0);
			}

			String payed_certification = null;
			if (_order.has("payed_certification")) {
				payed_certification = _order.getString("payed_certification");
			}
			
			String transfered_certification = null;
			if (_order.has("transfered_certification")) {
				transfered_certification = _order.getString("transfered_certification");
			}
			
			TextView orderTransferedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderTransferedBtn);
			// For a task or a buy item the adder and biz roles swap in the checks below compared
			// with the other item types.
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				// Example: a buy order with payed 1 in preparing status shows this button only to
				// its adder; a sell order in the same state shows it only to the biz user.
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PREPARING).equals(order_status)) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PREPARING).equals(order_status) ) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			}
			
			
			TextView orderPayedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayedBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				// Offered only while no payment certificate exists; once one is uploaded the
				// accept button below takes over.
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status) && Utils.isNullOrEmpty(payed_certification)) {
					orderPayedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status) && Utils.isNullOrEmpty(payed_certification)) {
					orderPayedBtn.setVisibility(View.VISIBLE);
				}
			}
			
			TextView orderPayAcceptedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayAcceptedBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PAYED).equals(order_status) && !Utils.isNullOrEmpty(payed_certification)) {
					orderPayAcceptedBtn.setVisibility(View.VISIBLE);
				}
				
			} else {
				// For non-task, non-buy orders this checks preparing status rather than payed
				// status.
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PREPARING).equals(order_status)&& !Utils.isNullOrEmpty(payed_certification) ) {
					orderPayAcceptedBtn.setVisibility(View.VISIBLE);
				}
			}
			
			TextView orderCheckBtn = (TextView) optOrderDialogView.findViewById(R.id.orderCheckBtn);
			if (AppConst.TASK.equalsIgnoreCase(order_product_type)) {
				// Set the message
				if (order_biz_id == AppConst.userState.getUserId()) {
					orderCheckBtn.setText(getString(R.string.go_check_now));
				} else if (order_adder_id == AppConst.userState.getUserId()) {
					orderCheckBtn.setText(getString(R.string.go_post_now));
				}
				// Shown for any task that is not unaccepted, canceled or finished, whichever side
				// the user is on.
				if (!("" + LesConst.ORDER_UNACCEPTED).equals(order_status) && !("" + LesConst.ORDER_CANCELED).equals(order_status) && !("" + LesConst.ORDER_FINISHED).equals(order_status)) {
					orderCheckBtn.setVisibility(View.VISIBLE);
				}
				
			}
			
			
			
			
			TextView orderPayBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status)) {
					orderPayBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status)) {
					orderPayBtn.setVisibility(View.VISIBLE);
				}
			}
			
			TextView orderPayPlatFeeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeeBtn);
			TextView orderPayPlatFeePayedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeePayedBtn);
			
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {				
				// The platform fee is offered only after the deposit is paid and before the main
				// payment, and never on a closed order.
				if ( order_payed_status == 0 
						&&  order_biz_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status)
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& order_deposit_payed == 1) {
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 0 
						&&  order_adder_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status)
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& order_deposit_payed == 1) {
					
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}
			
			TextView orderPayGuaranteeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayGuaranteeBtn);
			// The guarantee is offered only to the biz user on non-task orders; its label depends
			// on whether the order still needs accepting.
			if ( 	order_deposit_payed == 0 &&
					order_biz_id == AppConst.userState.getUserId() &&
					!AppConst.TASK.equalsIgnoreCase(order_product_type) &&
					!("" + LesConst.ORDER_FINISHED).equals(order_status) &&
					!("" + LesConst.ORDER_CANCELED).equals(order_status) &&
					!("" + LesConst.ORDER_REFUND).equals(order_status)) {
				
				if ( ("" + LesConst.ORDER_UNACCEPTED).equals(order_status)) {
					orderPayGuaranteeBtn.setText(context.getString(R.string.accept_n_guarantee_pay));	
				} else if ( ("" + LesConst.ORDER_ACCEPTED).equals(order_status)) {
					orderPayGuaranteeBtn.setText(context.getString(R.string.guarantee_pay));	
				}
				orderPayGuaranteeBtn.setVisibility(View.VISIBLE);
			}
			
			

			TextView orderAcceptBtn = (TextView) optOrderDialogView.findViewById(R.id.orderAcceptBtn);
			if (order_biz_id == AppConst.userState.getUserId()) {
				("" + LesConst.ORDER_UNACCEPTED).equals(order_status);
			}

			TextView orderDeliveredBtn = (TextView) optOrderDialogView.findViewById(R.id.orderDeliveredBtn);
			if ( order_payed_status == 1 
					&&  order_biz_id == AppConst.userState.getUserId() 
					&& !("" + LesConst.ORDER_FINISHED).equals(order_status)
					&& !("" + LesConst.ORDER_CANCELED).equals(order_status)
					&& !("" + LesConst.ORDER_REFUND).equals(order_status) 
					) {
				("" + LesConst.ORDER_UNPAY).equals(order_status);
			}
			
			TextView orderReceivedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderReceivedBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {				
				if ( order_payed_status == 1 
						&&  order_biz_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status) 
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)  
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& !("" + LesConst.ORDER_UNPAY).equals(order_status)
						&& !("" + LesConst.ORDER_PAYED).equals(order_status)
						&& !("" + LesConst.ORDER_UNACCEPTED).equals(order_status)
						&& !Utils.isNullOrEmpty(transfered_certification)) {

					orderReceivedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 
						&&  order_adder_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status) 
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)  
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& !("" + LesConst.ORDER_UNPAY).equals(order_status)
						&& !("" + LesConst.ORDER_UNACCEPTED).equals(order_status)) {
					if (!Utils.isNullOrEmpty(transfered_certification)) {
						orderReceivedBtn.setVisibility(View.VISIBLE);
					} else {
						orderReceivedBtn.setVisibility(View.VISIBLE);
					}
					
				}
			}

			TextView cancelOrderBtn = (TextView) optOrderDialogView.findViewById(R.id.cancelOrderBtn);
			// Cancel is offered to both sides in every state except delivering and the closed
			// states.
			if ( !("" + LesConst.ORDER_DELIVERING).equals(order_status) 
					&&
					!("" + LesConst.ORDER_FINISHED).equals(order_status)
					&&
					!("" + LesConst.ORDER_CANCELED).equals(order_status)
					&&
					!("" + LesConst.ORDER_REFUND).equals(order_status)
				) {
				cancelOrderBtn.setVisibility(View.VISIBLE);
			}
			TextView addDeliveryBtn = (TextView) optOrderDialogView.findViewById(R.id.addDeliveryBtn);
			if ( order_payed_status == 1 
					&&  order_biz_id == AppConst.userState.getUserId() 
					&&  !("" + LesConst.ORDER_CANCELED).equals(order_status)) {
				("" + LesConst.ORDER_REFUND).equals(order_status);
			}
			// Show the tip box only when no option is visible
			boolean optSetFlag = false;
			LinearLayout noOptsTipBox =  (LinearLayout) optOrderDialogView.findViewById(R.id.noOptsTipBox);
			
			
			// The tip box itself is skipped so it does not count as a visible option.
			for (int i = 0; i < childCount; i++) {
				View child = _orderOptsBox.getChildAt(i);
				if (child.getId() == R.id.noOptsTipBox) {
					continue;
				}
				if (child.getVisibility() == View.VISIBLE) {
					optSetFlag = true;
					break;
				}
			}
			
			if (optSetFlag) {
				noOptsTipBox.setVisibility(View.GONE);
			} else {
				noOptsTipBox.setVisibility(View.VISIBLE);
			}
			
			optOrderDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The confirm dialog is created once with the first inflated view; later calls only reset its
	 * title, tip and listeners, which capture the new order id and status.
	 */
	private void confirmUpdateOrder(final String orderId, final String orderStatus, String title, String tip) {


		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = (View) layoutInflater.inflate(R.layout.confirm_dialog_cc,
				null);
		if (confirmUpdateOrderDialogView == null) {
			confirmUpdateOrderDialogView = new CommonDialog(context, view);
		}

		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.pageTitle)).setText(title);
		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.tipText)).setText(tip);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (R.id.actConfirm == v.getId()) {
					confirmUpdateOrderDialogView.dismiss();
					updateOrder(orderId, orderStatus);
				} else {
					confirmUpdateOrderDialogView.dismiss();
				}
			}

		};
		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.actConfirm))
				.setOnClickListener(onClickListener);
		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.actCancel))
				.setOnClickListener(onClickListener);

		confirmUpdateOrderDialogView.show();

	}
	

	
	/**
	 * Shows the saving dialog and sends the status change off the UI thread; updateOrderHandler
	 * must be set by the subclass before this runs or the send fails.
	 */
	public void updateOrder(final String orderId, final String orderStatus) {

		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		Thread thread = new Thread() {
			public void run() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("order_status", orderStatus);

				String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/update";
				String response = new RequestWS().request(context, params, url);
				
				Message msg = new Message();
				MsgWrapper.wrap(response, msg);
				// Runs on the worker thread; the handler is what moves the result back to its own
				// thread, which is where the loading dialog should be closed.
				updateOrderHandler.sendMessage(msg);
			}
		};

		thread.start();

	}
	

	
	protected void hideMoreOptsDialog() {
		// Hide the popup
		if (moreOptsDialogView != null) {
			moreOptsDialogView.cancel();
		}
	}
}
