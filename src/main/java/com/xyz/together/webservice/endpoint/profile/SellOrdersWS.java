/*
 * Builds a form from caller-supplied pairs, an optional session id, a fixed ot value, the paging
 * fields s and l and log_ui, posts it to WEB_SERVICE_ROOT plus /sh/sellorders, and returns the raw
 * reply or null after a caught exception.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SellOrdersWS {

	public SellOrdersWS() {

	}

	public String request(Context ctx, Map<String, String> sParamMap, long s,
			int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// A null or empty map adds nothing; entries follow the map's own iteration order, and
			// a key such as s or log_ui is sent twice rather than replaced.
			if (null != sParamMap && sParamMap.size() > 0) {
				for (String key : sParamMap.keySet()) {
					String value = sParamMap.get(key);
					nvPairs.add(new BasicNameValuePair(key, value));
				}
			}

			String sessionId = AppConst.userState.getSessionId();
			// session_id is omitted only when the id is null; an empty id is still sent.
			if (null != sessionId) {
				nvPairs.add(new BasicNameValuePair("session_id", sessionId));
			}

			nvPairs.add(new BasicNameValuePair("ot", "together"));

			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/sellorders";
			String respStr = UrlLinker
					.doPost(ctx, url, nvPairs, LesConst.UTF_8);

			return respStr;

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
