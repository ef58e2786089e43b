package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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

/**
 * Base activity that holds the shared order-action, more-options, report and privacy dialogs.
 * Subclasses supply the handlers that receive the web-service results.
 */
public class ActivityBase extends Activity {

	protected String from;
	public Dialog loadingDialog;
	private final Context context = this;
	TransparentDialog optOrderDialogView = null;
	private CommonDialog confirmUpdateOrderDialogView;
	protected CommonDialog privacyConfirmDialogView;
	private Handler postReportDataHandler;
	private CommonDialog flagDialogView;
	protected TransparentDialog moreOptsDialogView;
	protected Handler updateOrderHandler;

	/**
	 * Dialog pinned to the bottom edge and stretched to the full screen width, with a transparent
	 * background so only the inflated view shows.
	 */
	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View viewDialog) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(viewDialog);

			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = window.getAttributes();

			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);

			// With bottom gravity, y is measured up from the bottom edge, so 0 keeps the popup
			// flush with it.
			lp.y = 0;

			// Uses the raw display width in pixels. On a 1080-pixel-wide screen the dialog is 1080
			// pixels wide.
			lp.width = getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(lp);
		}
	}

	/**
	 * Builds a fresh dialog on every call. showOrderOpts only ever turns buttons VISIBLE, so each
	 * call must start from the layout's default visibility.
	 */
	protected void showOptOrderDialogView(JSONObject order) {

		try {
			View viewPopup = LayoutInflater.from(context).inflate(R.layout.popup_order_opt_box, null);

			optOrderDialogView = new TransparentDialog(context, viewPopup);

			LinearLayout listBoxView = (LinearLayout) optOrderDialogView.findViewById(R.id.popupList);

			int childCount = listBoxView.getChildCount();

			for (int i = 0; i < childCount; i++) {
				// All children share one listener, which tells the actions apart by view id and
				// reads the order from the tag set below.
				listBoxView.getChildAt(i).setOnClickListener(orderOptActivityListener);
			}

			TextView close = (TextView) optOrderDialogView.findViewById(R.id.returnBack);

			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (optOrderDialogView != null) {
						optOrderDialogView.dismiss();
					}
				}
			});

			for (int i = 0; i < childCount; i++) {
				// The listener gets the order JSON from the clicked view's tag.
				listBoxView.getChildAt(i).setTag(order);// 传递参数
			}

			Window window = optOrderDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);

			showOrderOpts(order, listBoxView);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides which order actions the current user may see, then shows the dialog. A missing
	 * product_type, item_type, status, adder_id or biz_id makes getString throw JSONException. The
	 * catch below then swallows it, and the dialog is never shown.
	 */
	protected void showOrderOpts(JSONObject order, LinearLayout listBoxView) {

		try {
			int childCount = listBoxView.getChildCount();

			// Statuses are compared as strings, so each LesConst code is joined with "" before
			// equals.
			String orderProductType = order.getString("product_type");
			String itemType = order.getString("item_type");
			String status = order.getString("status");
			long adderId = Utils.toLongValue(order.getString("adder_id"));
			long bizId = Utils.toLongValue(order.getString("biz_id"));

			String payedCertification = null;
			String transferedCertification = null;
			int guaranteePayed = 0;
			int payed = 0;

			if (order.has("guaranteePayed")) {
				guaranteePayed = Utils.toIntValue(order.get("guaranteePayed"));
			}
			if (order.has("payed")) {
				payed = Utils.toIntValue(order.get("payed"), 0);
			}
			if (order.has("payed_certification")) {
				payedCertification = order.getString("payed_certification");
			}
			if (order.has("transfered_certification")) {
				transferedCertification = order.getString("transfered_certification");
			}

			TextView orderTransferedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderTransferedBtn);

			// For tasks and buy-type items the roles of adder_id and biz_id are swapped compared
			// with other orders. The same swap recurs in each block below.
			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PREPARING + "").equals(status)) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PREPARING + "").equals(status)) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayedBtn);

			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status) && Utils.isNullOrEmpty(payedCertification)) {
					payedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status) && Utils.isNullOrEmpty(payedCertification)) {
					payedBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payAcceptedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayAcceptedBtn);

			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PAYED + "").equals(status) && !Utils.isNullOrEmpty(payedCertification)) {
					payAcceptedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PREPARING + "").equals(status) && !Utils.isNullOrEmpty(payedCertification)) {
					payAcceptedBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView checkBtn = (TextView) optOrderDialogView.findViewById(R.id.orderCheckBtn);

			// For a task, a user who is neither the biz nor the adder keeps the label from the
			// layout.
			if (AppConst.TASK.equalsIgnoreCase(orderProductType)) {
				if (bizId == AppConst.userState.getUserId()) {
					checkBtn.setText(getString(R.string.go_check_now));
				} else if (adderId == AppConst.userState.getUserId()) {
					checkBtn.setText(getString(R.string.go_post_now));
				}

				// Shown for every user while the task is not unaccepted, canceled or finished.
				if (!((LesConst.ORDER_UNACCEPTED + "").equals(status) || (LesConst.ORDER_CANCELED + "").equals(status)
						|| (LesConst.ORDER_FINISHED + "").equals(status))) {
					checkBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayBtn);

			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status)) {
					payBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status)) {
					payBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payPlatFeeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeeBtn);

			TextView payPlatFeePayedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeePayedBtn);

			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 0 && bizId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && guaranteePayed == 1) {
					payPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 0 && adderId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && guaranteePayed == 1) {
					payPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payGuaranteeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayGuaranteeBtn);

			// Only for non-task orders, and only for the biz side.
			if (guaranteePayed == 0 && bizId == AppConst.userState.getUserId()
					&& !AppConst.TASK.equalsIgnoreCase(orderProductType)
					&& !(LesConst.ORDER_FINISHED + "").equals(status) && !(LesConst.ORDER_CANCELED + "").equals(status)
					&& !(LesConst.ORDER_REFUND + "").equals(status)) {

				// Any status other than unaccepted or accepted keeps the label from the layout.
				if ((LesConst.ORDER_UNACCEPTED + "").equals(status)) {
					payGuaranteeBtn.setText(context.getString(R.string.accept_n_guarantee_pay));
				} else if ((LesConst.ORDER_ACCEPTED + "").equals(status)) {
					payGuaranteeBtn.setText(context.getString(R.string.guarantee_pay));
				}

				payGuaranteeBtn.setVisibility(View.VISIBLE);
			}
			TextView acceptBtn = (TextView) optOrderDialogView.findViewById(R.id.orderAcceptBtn);

			if (bizId == AppConst.userState.getUserId() && (LesConst.ORDER_UNACCEPTED + "").equals(status)) {
			}

			TextView deliveredBtn = (TextView) optOrderDialogView.findViewById(R.id.orderDeliveredBtn);

			if (payed == 1 && bizId == AppConst.userState.getUserId() && !(LesConst.ORDER_FINISHED + "").equals(status)
					&& !(LesConst.ORDER_CANCELED + "").equals(status) && !(LesConst.ORDER_REFUND + "").equals(status)
					&& !(LesConst.ORDER_UNPAY + "").equals(status)) {
			}

			TextView receivedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderReceivedBtn);

			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && !(LesConst.ORDER_UNPAY + "").equals(status)
						&& !(LesConst.ORDER_PAYED + "").equals(status)
						&& !(LesConst.ORDER_UNACCEPTED + "").equals(status)
						&& !Utils.isNullOrEmpty(transferedCertification)) {
					receivedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && !(LesConst.ORDER_UNPAY + "").equals(status)
						&& !(LesConst.ORDER_UNACCEPTED + "").equals(status)) {
					if (!Utils.isNullOrEmpty(transferedCertification)) {
						receivedBtn.setVisibility(View.VISIBLE);
					} else {

						receivedBtn.setVisibility(View.VISIBLE);
					}
				}
			}

			TextView cancelBtn = (TextView) optOrderDialogView.findViewById(R.id.cancelOrderBtn);

			// Shown for any user, based on status alone.
			if (!(LesConst.ORDER_DELIVERING + "").equals(status)
					&& !(LesConst.ORDER_FINISHED + "").equals(status) && !(LesConst.ORDER_CANCELED + "").equals(status)
					&& !(LesConst.ORDER_REFUND + "").equals(status)) {
				cancelBtn.setVisibility(View.VISIBLE);
			}

			TextView addDeliveryBtn = (TextView) optOrderDialogView.findViewById(R.id.addDeliveryBtn);

			if (payed == 1 && bizId == AppConst.userState.getUserId() && !(LesConst.ORDER_CANCELED + "").equals(status)
					&& !(LesConst.ORDER_REFUND + "").equals(status)) {

			}

			// The tip box is itself a child of the list, so the scan below skips it. Otherwise it
			// would count as a visible option.
			LinearLayout noOptsTipBox = (LinearLayout) optOrderDialogView.findViewById(R.id.noOptsTipBox);

			boolean hasOpts = false;
			for (int i = 0; i < childCount; i++) {
				View optBtn = listBoxView.getChildAt(i);
				if (optBtn.getId() == R.id.noOptsTipBox) {
					continue;
				}
				if (optBtn.getVisibility() == View.VISIBLE) {
					hasOpts = true;
					break;
				}
			}

			if (hasOpts) {
				noOptsTipBox.setVisibility(View.GONE);
			} else {
				noOptsTipBox.setVisibility(View.VISIBLE);
			}

			// Shown last, so any exception above leaves the dialog hidden.
			optOrderDialogView.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The dialog is created once and then reused. The click listeners are set again on every call,
	 * so confirming always sends this call's orderId and status.
	 */
	private void confirmUpdateOrder(final String orderId, final String status, String confirmTitle, String tip) {

		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

		if (confirmUpdateOrderDialogView == null) {
			confirmUpdateOrderDialogView = new CommonDialog(context, view);
		}

		TextView pageTitle = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.pageTitle);
		TextView tipTextView = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.tipText);

		pageTitle.setText(confirmTitle);
		tipTextView.setText(tip);

		TextView confirmBtn = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.actConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before the request starts, so a second tap cannot send the same update
				// twice from this dialog.
				confirmUpdateOrderDialogView.dismiss();

				updateOrder(orderId, status);
			}
		});

		TextView cancelConfirmBtn = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.actCancel);
		cancelConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmUpdateOrderDialogView.dismiss();
			}
		});

		confirmUpdateOrderDialogView.show();
	}
	/**
	 * Sends the status change on a worker thread. The result is posted to updateOrderHandler,
	 * which a subclass must have set beforehand. If it is null, the worker thread throws when
	 * posting.
	 */
	public void updateOrder(final String orderId, final String status) {

		// Replaces any earlier loadingDialog reference, so the handler must dismiss this instance.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("order_status", status);

				String res = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

				Message msg = new Message();

				MsgWrapper.wrap(res, msg);

				updateOrderHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * cancel rather than dismiss, so any cancel listener on the dialog also fires.
	 */
	protected void hideMoreOptsDialog() {
		if (moreOptsDialogView != null) {
			moreOptsDialogView.cancel();
		}
	}

	/**
	 * The dialog and its listeners are built only on the first call. A different listener passed
	 * to a later call is ignored.
	 */
	protected void showMoreOptsDialog(View.OnClickListener listener) {
		if (moreOptsDialogView == null) {
			View viewPopup = LayoutInflater.from(context).inflate(R.layout.common_posted_opts_box, null);

			moreOptsDialogView = new TransparentDialog(context, viewPopup);

			ImageView close = (ImageView) moreOptsDialogView.findViewById(R.id.closePopup);

			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (moreOptsDialogView != null) {
						moreOptsDialogView.dismiss();
					}
				}
			});

			RelativeLayout viewOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.viewOpt);
			RelativeLayout completeItemOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.completeItemOpt);
			RelativeLayout postOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.postOpt);
			RelativeLayout manItemsOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.manItemsOpt);

			viewOpt.setOnClickListener(listener);
			completeItemOpt.setOnClickListener(listener);
			postOpt.setOnClickListener(listener);
			manItemsOpt.setOnClickListener(listener);
		}

		// The animation and show run on every call, including reuse.
		Window window = moreOptsDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);
		moreOptsDialogView.show();
	}

	/**
	 * Types other than bought or sold orders, system notices or user messages return without
	 * posting anything.
	 */
	protected void pushNotification(String type, Bundle b, int icon, String title, String content) {
		try {
			Intent intent = null;
			if (AppConst.BOUGHT_ORDER.equalsIgnoreCase(type)) {
				intent = new Intent(this, OrderFromActivity.class);
			} else if (AppConst.SOLD_ORDER.equalsIgnoreCase(type)) {
				intent = new Intent(this, OrderToActivity.class);
			} else if (AppConst.SYS_NOTICE.equalsIgnoreCase(type) || AppConst.USER_MESSAGE.equalsIgnoreCase(type)) {
				intent = new Intent(this, TabInteractionsActivity.class);
			}

			if (intent == null) {
				return;
			}

			if (b != null) {
				intent.putExtras(b);
			}

			// The stack builder object will contain an artificial back stack
			// for the started Activity.
			// This ensures that navigating backward from the Activity leads out
			// of your app to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addNextIntentWithParentStack(intent);
			// Gets a PendingIntent containing the entire back stack
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, AppConst.COMMON_CHANNEL_ID)
					.setSmallIcon(icon).setContentTitle(title).setContentText(content)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(resultPendingIntent)
					.setAutoCancel(true);

			NotificationManagerCompat badge = NotificationManagerCompat.from(this);
			// A random id keeps each notification from replacing the previous one.
			badge.notify(Utils.getRandomId(), mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the dialog for reporting an item.
	 */
	private void popupFlagDialog(final String proId) {

		View view = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);

		if (flagDialogView == null) {
			flagDialogView = new CommonDialog(context, view);
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();

				// Each option view's tag holds the report text that is sent as the detail.
				String centent = (String) v.getTag();
				submitReportData(proId, centent);
			}
		};

		RelativeLayout opt1 = (RelativeLayout) flagDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(onClickListener);
		RelativeLayout opt2 = (RelativeLayout) flagDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(onClickListener);
		RelativeLayout opt3 = (RelativeLayout) flagDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(onClickListener);
		RelativeLayout opt4 = (RelativeLayout) flagDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(onClickListener);
		RelativeLayout opt5 = (RelativeLayout) flagDialogView.findViewById(R.id.opt5);
		opt5.setOnClickListener(onClickListener);

		LinearLayout closePopupInnerWrapper = (LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
			}
		});

		flagDialogView.show();
	}

	/**
	 * Posts a report for a product on a worker thread. The result goes to postReportDataHandler,
	 * which must be set before this runs.
	 */
	private void submitReportData(final String proId, final String desc) {
		new Thread() {
			public void run() {
				// Gives this thread a Looper. Looper.loop() below does not return unless that
				// looper is quit, so the thread stays alive after posting its result.
				Looper.prepare();
				Map<String, String> params = new HashMap<String, String>();
				// Joining with "" turns a null id or detail into the text "null" rather than a
				// null value.
				params.put("item_id", "" + proId);
				params.put("type", "product");
				params.put("detail", "" + desc);

				String res = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");

				Message msg = new Message();

				MsgWrapper.wrap(res, msg);

				postReportDataHandler.sendMessage(msg);

				Looper.loop();
			}
		}.start();
	}

	/**
	 * Declining closes the activity. Accepting writes LesConst.YES to privacy.together.ini.
	 */
	protected void popupPrivacyConfirmWindow() {

		View view = LayoutInflater.from(context).inflate(R.layout.privacy_confirm_dialog, null);
		TextView tipTextEntry = (TextView) view.findViewById(R.id.tipTextEntry);
		tipTextEntry.setMovementMethod(LinkMovementMethod.getInstance());

		TextView cancelBtn = (TextView) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (privacyConfirmDialogView != null) {
					privacyConfirmDialogView.dismiss();
					ActivityBase.this.finish();
				}
			}
		});

		TextView confirmBtn = (TextView) view.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (privacyConfirmDialogView != null) {
					Utils.saveFile("privacy.together.ini", "" + LesConst.YES);
					privacyConfirmDialogView.dismiss();
				}
			}
		});

		// Built only on the first call, and later calls show that same instance.
		if (privacyConfirmDialogView == null) {
			privacyConfirmDialogView = new CommonDialog(context, view);
		}

		privacyConfirmDialogView.show();
	}
}
