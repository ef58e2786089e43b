/*
 * Requests the top-searches list from /sh/community/lsttopsearches. It sends a fixed count and the
 * current user id, and returns the raw response text or null on any exception.
 */
package com.xyz.together.webservice.endpoint.community;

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

public class TopSearchesWS {

	public String request(Context context) {

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The count is not a parameter, so it can only be changed through AppConst.TOP_12,
			// which is sent as its decimal text under "l".
			nameValuePairs.add(new BasicNameValuePair("l", (AppConst.TOP_12) + ""));
			// The user id is read from the shared AppConst.userState at call time.
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/lsttopsearches";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

			return respStr;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means the request failed.
		return null;

	}
}
