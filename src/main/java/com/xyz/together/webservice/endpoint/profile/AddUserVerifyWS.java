/*
 * Posts the vDesc text to the /ws/add_user_verify path together with AppConst.T_ANDROID under the
 * name app and the user id from AppConst.userState. It then returns whatever string doPost yields.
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

public class AddUserVerifyWS {
	/**
	 * Gets json string
	 * @param context
	 */
	public String request(Context context, String vDesc) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("v_desc", vDesc));
			// The app field is a fixed constant, so every call sends the same value regardless of
			// the arguments.
			params.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/ws/add_user_verify", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null here means one of the catch blocks ran before doPost could return.
		return jsonStr;
	}
}
