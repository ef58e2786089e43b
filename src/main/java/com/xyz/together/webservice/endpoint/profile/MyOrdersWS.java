/*
 * Posts a status value with s, l, a fixed ot value, the stored user id and, when present, the
 * session id to /ws/my_orders. It returns the reply string, or null on any caught exception.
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

public class MyOrdersWS {
	/**
	 * Get json string
	 * @param context
	 */
	public String request(Context context, int status, long s, int l) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String sessionId = AppConst.userState.getSessionId();
			// The session_id field is added only for a non-null session id, so an absent session
			// simply drops the field.
			if(sessionId!=null){
				params.add(new BasicNameValuePair("session_id", sessionId));
			}
			
			params.add(new BasicNameValuePair("ot", "together"));
			// status is sent as decimal text with no check; for example, 0 becomes "0".
			params.add(new BasicNameValuePair("status", status + ""));
			params.add(new BasicNameValuePair("s", s + ""));
			params.add(new BasicNameValuePair("l", l + ""));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/ws/my_orders", params, LesConst.UTF_8);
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
