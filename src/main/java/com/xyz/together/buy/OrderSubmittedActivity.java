/*
 * Shows the confirmation screen after an order is placed and optionally pushes the order's new
 * status to the server. onCreate reads the order id, new status and paid flag from the launching
 * intent, wires the navigation buttons, and builds the reply handler before udpOrder runs.
 * udpOrder shows a loading dialog and sends the update from a background thread. The reply is
 * wrapped into a Message and handled on the main thread, which closes the dialog and shows a toast
 * or a login popup.
 */
package com.xyz.together.buy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.order.OrdersFromActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class OrderSubmittedActivity extends ActivityBase {

	/**
	 * Kept as a field so the anonymous thread in udpOrder can pass this activity to the request.
	 */
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private TextView payPolicyBtnView;

	/**
	 * Sent to the server as a string; it falls back to 0 when the intent is missing or the extra
	 * cannot be converted.
	 */
	private int payed;

	private String orderId;
	private String newStatus;

	private TextView notPayTipView;
	private TextView digitalPayTipView;
	private TextView seeAllOrdersView;
	private TextView goHomeBtnView;

	public Dialog loadingDialog;

	/**
	 * 活动监听器
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		/**
		 * 按钮点击事件
		 */
		@Override
		public void onClick(View v) {
			// The back button and the go-home button both open the main tab screen.
			if (R.id.backBtnBox == v.getId()) {
				Intent intent = new Intent(OrderSubmittedActivity.this, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.seeAllOrders == v.getId()) {
				Intent intent = new Intent(OrderSubmittedActivity.this, OrdersFromActivity.class);
				startActivity(intent);
			} else if (R.id.goHomeBtn == v.getId()) {
				Intent intent = new Intent(OrderSubmittedActivity.this, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.payPolicyBtn == v.getId()) {
				// WebPageActivity reads the page to show from the "url" and "title" keys.
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.payment_policy));

				Intent intent = new Intent(OrderSubmittedActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		}
	};

	private Handler udpOrderHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_submitted);

		// 获取传递来的参数
		Intent intent = getIntent();
		// Without an intent, orderId and newStatus stay null, so the update is skipped.
		if (intent != null) {
			orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
			newStatus = Utils.toStringValue(intent.getStringExtra("new_status"), null);
			payed = Utils.toIntValue(intent.getStringExtra("payed"), 0);
		}

		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		payPolicyBtnView = (TextView) findViewById(R.id.payPolicyBtn);
		payPolicyBtnView.setOnClickListener(activityListener);

		notPayTipView = (TextView) findViewById(R.id.notPayTip);
		// The constant is turned into a string because the status arrives as a string extra.
		if (String.valueOf(LesConst.ORDER_UNPAY).equals(newStatus)) {
			notPayTipView.setVisibility(View.VISIBLE);
		}

		digitalPayTipView = (TextView) findViewById(R.id.digitalPayTip);
		// Every occurrence of the thirty-minutes text is wrapped in red, enlarged font markup. If
		// it is absent, the text is unchanged but still parsed as HTML.
		digitalPayTipView.setVisibility(View.VISIBLE);
		String payTipStr = digitalPayTipView.getText().toString();
		String focusStr = getResources().getString(R.string.thirty_minutes);
		String findStr = payTipStr.replace(focusStr, "<font color=\"#ff0000\"><big>" + focusStr + "</big></font>");
		digitalPayTipView.setText(Html.fromHtml(findStr));

		seeAllOrdersView = (TextView) findViewById(R.id.seeAllOrders);
		seeAllOrdersView.setOnClickListener(activityListener);

		goHomeBtnView = (TextView) findViewById(R.id.goHomeBtn);
		goHomeBtnView.setOnClickListener(activityListener);

		// The handler must exist before udpOrder is called, because the worker thread posts its
		// result straight to it.
		udpOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// loadingDialog is set in udpOrder before the thread starts, so it is non-null
				// when the reply arrives.
				loadingDialog.cancel();// 关闭加载窗口
				try {
					int tag = msg.what;
					Bundle bundle = msg.getData();
					// Success shows a toast. On failure, a non-empty login marker opens the login
					// popup and stops; otherwise the server error text is shown, and the
					// connection message is the fallback.
					if (tag == LesConst.YES) {
						Toast.makeText(OrderSubmittedActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
					} else {
						String value = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(value)) {
							// 如果原先没有登录过，会弹出登录窗口
							popupLoginWindow(null);
							return;
						}
						String errorStr = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorStr)) {
							Toast.makeText(OrderSubmittedActivity.this, errorStr, Toast.LENGTH_SHORT).show();
						} else {
							// 后台服务问题
							Toast.makeText(OrderSubmittedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception while reading the reply falls back to the data-not-loaded
					// toast.
					Toast.makeText(OrderSubmittedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The server is updated only when a new status was passed in.
		if (!Utils.isNullOrEmpty(newStatus)) {
			udpOrder();
		}
	}

	/**
	 * 更新宝贝订单
	 */
	public void udpOrder() {
		// 提交前将加载图片显示
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		// The network call runs off the main thread; its result returns through udpOrderHandler.
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("order_status", newStatus);
				params.put("payed", payed + "");

				String responseData = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

				Message msg = new Message();
				// The handler reads msg.what and the data bundle, so these must be filled from the
				// response here.
				MsgWrapper.wrap(responseData, msg);
				udpOrderHandler.sendMessage(msg);
			}
		}.start();
	}
}
