// Stand-in for the Alipay SDK's PayTask: a payment is not made, the result says the user cancelled.
// Only a test may set a paid result; Alipay then tells the merchant's server, as the real service
// does: the notice goes to the notify_url of the order info (out_trade_no, total_fee, trade_status).
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
	private static final String UNPAID = "resultStatus={6001};memo={用户取消};result={}";

	private static String result = UNPAID;

	public PayTask(Activity activity) {
	}

	// For tests only: the result string every later pay() returns; null restores the unpaid one.
	public static void setResultForTests(String payResult) {
		result = payResult == null ? UNPAID : payResult;
	}

	/**
	 * showLoading is ignored, and no payment screen opens, unlike the SDK.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		if (result.contains("resultStatus={9000}")) {
			notifyPaid(orderInfo);
		}
		return result;
	}

	private static String field(String orderInfo, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(orderInfo);
		return m.find() ? m.group(1) : "";
	}

	private static void notifyPaid(String orderInfo) {
		try {
			String form = "out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "UTF-8")
					+ "&total_fee=" + URLEncoder.encode(field(orderInfo, "total_fee"), "UTF-8")
					+ "&trade_status=TRADE_SUCCESS";
			HttpURLConnection conn = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			conn.getInputStream().close();
		} catch (Exception e) {
			// No notice reaches the server, so the payment stays unpaid there.
		}
	}
}
