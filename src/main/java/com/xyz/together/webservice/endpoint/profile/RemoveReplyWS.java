/*
 * Posts rId as rid with the user's log_ui to WEB_SERVICE_ROOT plus /ws/sh/remove_reply and returns
 * the reply body as received, which is null if an exception was thrown and printed.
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

public class RemoveReplyWS {

	public RemoveReplyWS() {

	}

	public String request(Context ctx, String rId) {

		try {
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// Unlike the user id, rId is added without string conversion, so a null argument is
			// handed to BasicNameValuePair unchanged.
			nvPairs.add(new BasicNameValuePair("rid", rId));
			nvPairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/ws/sh/remove_reply";
			String json = UrlLinker.doPost(ctx, url, nvPairs, LesConst.UTF_8);
			return json;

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
