/*
 * Posts a request to any caller-chosen URL, built from a generic map of fields plus a fixed set of
 * appended fields, and returns the response text. The appended fields are a source marker, log_ui
 * and session_id, all read from the shared AppConst.userState. Any Exception yields null.
 */
package com.xyz.together.webservice.endpoint;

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

public class RequestWS {
	public String request(Context context, Map<String, ?> paramMapping, String url) {
    	String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (paramMapping != null && paramMapping.size() > 0) {
				for (String key : paramMapping.keySet()) {
					Object value = paramMapping.get(key);
					// A null map value is kept as a pair with a null value rather than skipped,
					// and other values go through toString. The field order follows the map's
					// iteration order.
					parameters.add(new BasicNameValuePair(key, value == null ? null : value.toString()));
				}
			}
			// If the caller already sent "app", the Android source marker goes under "terminal" so
			// a second app field is not added. For example, {app: x} posts app=x and
			// terminal=marker, while an empty or null map posts only app=marker.
			if (paramMapping != null && paramMapping.containsKey("app")) {
				parameters.add(new BasicNameValuePair("terminal", LesConst.SOURCE_FROM_ANDROID));
			}
			else {
				parameters.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			}
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			parameters.add(new BasicNameValuePair("session_id", AppConst.userState.getSessionId4New()));
			result = UrlLinker.doPost(context, url, parameters, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
