/*
 * Posts an order id, s, l and the stored user id to /sh/morderitems and returns the unparsed
 * reply, or null if an exception was caught.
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

public class MyOrderItemsWS {
	/**
	 * Get json string
	 * @param context
	 */
	public String request(Context context, String orderId, int s, int l) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Concatenation with "" means a null orderId is sent as the text "null", while an
			// empty one goes out as an empty field.
			params.add(new BasicNameValuePair("order_id", "" + orderId));
			// s here is an int, unlike the long s taken by several of the other request methods in
			// this package.
			params.add(new BasicNameValuePair("s", "" + s));
			params.add(new BasicNameValuePair("l", "" + l));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/morderitems", params, LesConst.UTF_8);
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
