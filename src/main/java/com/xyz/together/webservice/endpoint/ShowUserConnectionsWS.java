/*
 * Asks the server's uconns path for a user's connections, capped by limit, and returns the raw
 * response text. The uid is optional, while l and log_ui are always posted. Any Exception is
 * printed and the method returns null.
 */
package com.xyz.together.webservice.endpoint;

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

public class ShowUserConnectionsWS {
	public String request(Context context, String uid, int limit) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Only a null uid omits the field; with no uid, the server receives just the limit and
			// log_ui.
			if (uid != null) {
				parameters.add(new BasicNameValuePair("uid", uid));
			}
			parameters.add(new BasicNameValuePair("l", limit+""));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/uconns", parameters, LesConst.UTF_8);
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
