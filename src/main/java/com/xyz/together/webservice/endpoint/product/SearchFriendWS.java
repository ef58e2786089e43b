/*
 * Posts an optional k value with s, l and the user id to the gsch_friends endpoint. It returns the
 * reply text, or null on any caught exception.
 */
package com.xyz.together.webservice.endpoint.product;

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

public class SearchFriendWS {
	public String request(Context ctx, String k, int s, int l) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// A null k drops the field, but an empty string is still sent, since only null is
			// tested here.
			if (k != null)
				postParams.add(new BasicNameValuePair("k", k));

			// s and l are always sent as decimal strings.
			postParams.add(new BasicNameValuePair("s", s + ""));
			postParams.add(new BasicNameValuePair("l", l + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/ws/gsch_friends", postParams, LesConst.UTF_8);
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
