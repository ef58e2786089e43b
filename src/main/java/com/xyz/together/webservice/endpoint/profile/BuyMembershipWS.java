/*
 * Posts the pc argument, the AppConst.T_ANDROID constant and the stored user id to the
 * /sh/savemembership path in one UTF-8 form, and returns the raw reply.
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

public class BuyMembershipWS {
	/**
	 * Gets json string
	 * @param context
	 */
	public String request(Context context, String pc) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// pc is forwarded untouched, and no empty or null check runs before it becomes a form
			// field.
			params.add(new BasicNameValuePair("pc", pc));
			params.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/savemembership", params, LesConst.UTF_8);
		} catch (IOException e) {
			// The three catch blocks act the same way: each prints the trace and lets the method
			// fall through to return null.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
}
