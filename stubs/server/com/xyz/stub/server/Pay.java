package com.xyz.stub.server;

import java.util.Map;

import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): payments. Each payment is kept in the store
 * (who pays, what for, the amount asked, the amount paid and whether it is paid) and the checks
 * answer from it. A payment is paid only when the pay service says so: the Alipay stand-in
 * (PayTask) posts its notice to the notify_url of the order info when a test has set its result
 * to paid; nothing marks a WeChat payment paid, as its pay page is not served.
 */
class Pay {
	/**
	 * The separator of the parts of the payment record (LesConst.VALUE_SP).
	 */
	private static final String VALUE_SP = "<@>";
	private static final String NOTIFY = "/ws/alipay_notify";

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		// OpenMembershipActivity, DepositSettingsActivity, AddGuaranteeActivity, MyShopsActivity,
		// MyBizProductsActivity, MyProductsActivity, MyTasksActivity, MyBrokersActivity,
		// billboard.MyItemsActivity, ConfirmItemInfoActivity, globalcircle.CircleActivity,
		// OpenShopPayActivity, ShopDepositSettingsActivity, OpenBrokerPayActivity,
		// BrokerDepositSettingsActivity, TasteActivity
		routes.put("/app/prepay", Pay::prepay);
		routes.put("/ws/v2chk_alipay_sign", Pay::alipaySign);                 // CheckoutAlipaySignWS
		routes.put("/ws/chk_alipay_syn_notice", Pay::alipayNotice);           // CheckoutAlipaySynNoticeWS
		routes.put("/ws/chk_wechatpay_syn_notice", Pay::wechatpayNotice);     // CheckoutWechatpaySynNoticeWS
		routes.put(NOTIFY, Pay::alipayNotify);                                // the Alipay stand-in, PayTask
	}

	/**
	 * A new WeChat payment of the caller (payer 0 for a visitor) as pay_id; the screen gives its
	 * pay code to the WeChat pay page, so what it is for is not known here.
	 */
	static JSONObject prepay(Call call) throws Exception {
		Store.Payment payment = call.store.addPayment(call.user(), "wechatpay", "", "");
		return Call.ok().put("pay_id", String.valueOf(payment.id));
	}

	/**
	 * A new Alipay payment of the caller for the pay code pc (or a tip of ta), with the order
	 * info PayTask is given (Alipay's key="value"&amp;... form, notify_url pointing back here) and
	 * its payment_id. The amount is ta, else the seed's price of pc, else "" (an order's amount
	 * is not kept here).
	 */
	static JSONObject alipaySign(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		String what = call.param("ta").isEmpty() ? call.param("pc") : "tip";
		String amount = call.param("ta");
		JSONObject prices = call.store.seed.getJSONObject("pay_prices");
		if (amount.isEmpty() && prices.has(what)) {
			amount = prices.getString(what);
		}
		Store.Payment payment = call.store.addPayment(user, "alipay", what, amount);
		payment.subject = call.param("subject");
		payment.orderId = call.param("order_id");
		String orderInfo = "partner=\"together\"&out_trade_no=\"" + payment.id + "\"&subject=\"" + payment.subject
				+ "\"&body=\"" + what + "\"&total_fee=\"" + amount + "\"&notify_url=\"http://" + StubServer.HOST + ":"
				+ StubServer.PORT + NOTIFY + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"";
		return Call.ok().put("order_info", orderInfo).put("payment_id", String.valueOf(payment.id));
	}

	static JSONObject alipayNotice(Call call) throws Exception {
		return notice(call, "payment_id");
	}

	static JSONObject wechatpayNotice(Call call) throws Exception {
		return notice(call, "pay_id");
	}

	/**
	 * The payer's payment named by idField as "payment": "" while unpaid, else
	 * "id&lt;@&gt;amount asked&lt;@&gt;payer id&lt;@&gt;amount paid" (the screens accept it when
	 * the two amounts are equal).
	 */
	private static JSONObject notice(Call call, String idField) throws Exception {
		Store.Payment payment = call.store.payments.get(call.id(idField));
		Store.User user = call.user();
		if (payment == null) {
			return Call.fail("error_404", "没有这笔付款");
		}
		if (payment.payerId != 0 && (user == null || user.id != payment.payerId)) {
			return Call.notLoggedIn();
		}
		String record = !payment.paid ? "" : payment.id + VALUE_SP + payment.amount + VALUE_SP + payment.payerId
				+ VALUE_SP + payment.paidAmount;
		return Call.ok().put("payment", record);
	}

	/**
	 * Alipay's notice that a payment was made (out_trade_no, total_fee, trade_status): a
	 * TRADE_SUCCESS marks it paid with the amount paid.
	 */
	static JSONObject alipayNotify(Call call) throws Exception {
		Store.Payment payment = call.store.payments.get(call.id("out_trade_no"));
		if (payment == null || !"alipay".equals(payment.method)) {
			return Call.fail("error_404", "没有这笔付款");
		}
		if ("TRADE_SUCCESS".equals(call.param("trade_status"))) {
			payment.paid = true;
			payment.paidAmount = call.param("total_fee");
		}
		return Call.ok();
	}
}
