/*
 * Forwards a caller-built map of fields to the deposit endpoint and appends the user id as log_ui.
 * It returns the response text, or null on failure.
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

public class BizDepositAlipayWS {
	public String request(Context ctx, Map<String, String> params) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			// Pairs are added in the map's iteration order. A null map throws inside the try and
			// yields null, and a map key of log_ui would be sent twice.
			for (String key : params.keySet()) {
				postParams.add(new BasicNameValuePair(key, params.get(key)));
			}

			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/bdepositalipay", postParams, LesConst.UTF_8);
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
