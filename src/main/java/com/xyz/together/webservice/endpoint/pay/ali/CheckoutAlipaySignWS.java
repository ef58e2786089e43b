/*
 * Sends every entry of a caller-supplied map, plus log_ui, to the sign-check endpoint. It returns
 * the server's reply text, or null when an exception is caught.
 */
package com.xyz.together.webservice.endpoint.pay.ali;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class CheckoutAlipaySignWS {
	public String request(Context ctx, Map<String, String> params) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			// Values are copied as given, including nulls, and entries follow the map's own
			// iteration order, for example insertion order for a LinkedHashMap.
			for (String key : params.keySet()) {
				postParams.add(new BasicNameValuePair(key, params.get(key)));
			}

			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/ws/v2chk_alipay_sign", postParams, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
