/*
 * Posts msgId as msg_id, msgType as mt and the user's id as log_ui to WEB_SERVICE_ROOT plus
 * /ws/skip_msg with UTF-8, returning the raw response or null when an exception was caught and
 * printed.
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

public class SkipMsgWS {

	public SkipMsgWS() {

	}

	public String request(Context ctx, String msgId, String msgType) {
		try {
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("msg_id", msgId));
			// The type goes out under the short name mt here, whereas SendMsgWS uses msg_type;
			// both arguments are added without null checks.
			nvPairs.add(new BasicNameValuePair("mt", msgType));
			nvPairs.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/ws/skip_msg";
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
