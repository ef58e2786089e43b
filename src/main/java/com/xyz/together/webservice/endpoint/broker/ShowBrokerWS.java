/*
 * Loads one broker's page from /sh/broker by posting the broker's biz_id, a paging window and the
 * current user id, and returns the reply from UrlLinker.doPost or null when an exception is caught
 * and printed.
 */
package com.xyz.together.webservice.endpoint.broker;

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

public class ShowBrokerWS {
	public String request(Context context, String biz_id, int start, int limit) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// biz_id is a String here and is sent unchanged, whereas ShowBrokerProsWS takes the
			// same field as a long.
			nameValuePairs.add(new BasicNameValuePair("biz_id", biz_id));
			nameValuePairs.add(new BasicNameValuePair("s", "" + start));
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/broker", nameValuePairs,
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
