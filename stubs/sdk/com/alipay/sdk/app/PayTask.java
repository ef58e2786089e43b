// Stand-in for the Alipay SDK's PayTask: a payment is not made, the result says the user cancelled.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static final String UNPAID = "resultStatus={6001};memo={用户取消};result={}";

	private static String result = UNPAID;

	public PayTask(Activity activity) {
	}

	// For tests only: the result string every later pay() returns; null restores the unpaid one.
	public static void setResultForTests(String payResult) {
		result = payResult == null ? UNPAID : payResult;
	}

	public String pay(String orderInfo, boolean showLoading) {
		return result;
	}
}
