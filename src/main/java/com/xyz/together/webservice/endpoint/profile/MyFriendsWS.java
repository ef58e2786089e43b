/*
 * Posts s, l and the stored user id to /ws/my_friends and returns the unparsed reply, or null if
 * anything in the try block throws.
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

public class MyFriendsWS {
	/**
	 * Gets json string
	 * @param context
	 */
	public String request(Context context, long s, int l) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("s", "" + s));
			// No defaults are applied, so passing l as 0 sends "0" unchanged.
			params.add(new BasicNameValuePair("l", "" + l));
			
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/ws/my_friends", params, LesConst.UTF_8);
		} catch (IOException e) {
			// All three catch blocks only print the trace, so the caller cannot tell which kind of
			// failure happened.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
}
