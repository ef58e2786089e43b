/*
 * Posts a billboard item search to the web service's /sh/billboard/search path and returns the
 * reply text from UrlLinker.doPost, or null when any exception is thrown. The caller's filter
 * fields are copied first; the paging, source and logged-in user fields are appended after them.
 */
package com.xyz.together.webservice.endpoint.billboard;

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

public class SearchItemsWS {
	public String request(Context context, Map<String, String> params, int start, int limit) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// A null map sends no filter fields. A caller key such as s or l is not replaced: it
			// is sent alongside the appended field of the same name.
			if (params != null) {
				for (String key : params.keySet()) {
					String v = params.get(key);
					nameValuePairs.add(new BasicNameValuePair(key, v));
				}
			}

			nameValuePairs.add(new BasicNameValuePair("s", "" + start));
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));
			nameValuePairs.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/billboard/search", nameValuePairs,
					LesConst.UTF_8);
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
