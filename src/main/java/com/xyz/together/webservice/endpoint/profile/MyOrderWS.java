/*
 * Builds a form with the fixed ot value, an order id, s, l and the stored user id, then posts it
 * to /sh/orderitem and returns the response text.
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

public class MyOrderWS {
	/**
	 * Get json string
	 * @param context
	 */
	public String request(Context context, String id, int s, int l) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// ot is sent as the constant "together" on every call, as the first field in the form.
			params.add(new BasicNameValuePair("ot", "together"));
			// The id parameter becomes the order_id field, and a null id becomes the text "null".
			params.add(new BasicNameValuePair("order_id", "" + id));
			params.add(new BasicNameValuePair("s", "" + s));
			params.add(new BasicNameValuePair("l", "" + l));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/orderitem", params, LesConst.UTF_8);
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
