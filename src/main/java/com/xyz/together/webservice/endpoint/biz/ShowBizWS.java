/*
 * Loads one business page from /sh/v2biz by posting its id, a paging window and the current user
 * id, and returns the reply from UrlLinker.doPost or null when an exception is caught and printed.
 */
package com.xyz.together.webservice.endpoint.biz;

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

public class ShowBizWS {
	public String request(Context context, String biz_id, int start, int limit) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Here biz_id arrives as text and is sent as given, while OpenBizWS takes it as a
			// long.
			nameValuePairs.add(new BasicNameValuePair("biz_id", biz_id));
			nameValuePairs.add(new BasicNameValuePair("s", "" + start));
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/v2biz", nameValuePairs, LesConst.UTF_8);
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
