/*
 * Sends an order id and a delivery number, plus the user id read from AppConst.userState, as a
 * UTF-8 form POST to the /sh/dnudporder path. The reply text comes back unparsed, and a caught
 * exception leaves the result null.
 */
package com.xyz.together.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class AddOrderDeliveryInfoWS {
	/**
	 * Gets json string
	 * @param context
	 */
	public String request(Context context, String orderId, String deliveryNo) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Both strings go straight into pairs without checks, so an empty or null value is
			// still added to the list as a field.
			params.add(new BasicNameValuePair("order_id", orderId));
			params.add(new BasicNameValuePair("delivery_no", deliveryNo));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/dnudporder", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
}
