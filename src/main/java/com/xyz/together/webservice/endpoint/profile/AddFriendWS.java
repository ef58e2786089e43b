/*
 * Builds three name-value pairs and posts them, UTF-8 encoded, through UrlLinker.doPost to the
 * /ws/add_friend path under LesConst.WEB_SERVICE_ROOT. The reply text is handed back as is, with
 * no parsing done here.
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

public class AddFriendWS {
	/**
	 * Gets json string
	 * @param context
	 */
	public String request(Context context, String msgId, String fId) {
		// Stays null if anything in the try block throws, so a null result is the only failure
		// signal callers get.
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("msg_id", msgId));
			params.add(new BasicNameValuePair("f_id", fId));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/ws/add_friend", params, LesConst.UTF_8);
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
