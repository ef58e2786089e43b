/*
 * Turns an optional map of extra fields into form pairs and adds the session id when one exists.
 * It also adds a fixed ot value, the s and l arguments and the user id, then posts everything to
 * /sh/buyorders. The reply string is returned unparsed, or null on any caught exception.
 */
package com.xyz.together.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class BuyOrdersWS {
	/**
	 * Get json string
	 * @param context
	 */
	public String request(Context context, Map<String, String> condition, long s, int l) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// A null or empty map adds nothing. Otherwise fields follow the map's own key order,
			// so a HashMap gives no fixed order.
			if (condition!=null && condition.size()>0){
				Set<String> keySet = condition.keySet();
				for(String key: keySet){
					String value = condition.get(key);
					// Keys are not checked against the fixed names added below, so a map key such
					// as s would be sent twice.
					params.add(new BasicNameValuePair(key, value));
				}
			}
			
			String sessionId = AppConst.userState.getSessionId();
			// When no session id is stored, the field is left out entirely rather than sent empty.
			if(sessionId!=null){
				params.add(new BasicNameValuePair("session_id", sessionId));
			}
			
			params.add(new BasicNameValuePair("ot", "together"));
			params.add(new BasicNameValuePair("s", s + ""));
			params.add(new BasicNameValuePair("l", l + ""));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/buyorders", params, LesConst.UTF_8);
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
