/*
 * Registers a new account with full profile data through the server's signup path and returns the
 * response text. It sets the shared sign-up flag in AppConst.userState before building the form
 * and resets it in finally. The form has the required credentials, interests, purposes and
 * session_id, then optional SNS and nickname fields, then the Android app marker. Any Exception
 * yields null.
 */
package com.xyz.together.webservice.endpoint;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SignUpWS {
	public String request(Context context, String userName, String name, String pass, String interests,
			String purposes, String sns_type, String open_id, String additional_info) {
		String result = null;
		try {
			// The flag stays true while the request is in flight. The finally block below
			// guarantees it is cleared whether doPost succeeds or throws.
			AppConst.userState.setIsSignUping(true);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// These five fields are added without any null or empty check, so each is posted even
			// when its argument is null.
			parameters.add(new BasicNameValuePair("uname", userName));
			parameters.add(new BasicNameValuePair("pass", pass));
			parameters.add(new BasicNameValuePair("interest", interests));
			parameters.add(new BasicNameValuePair("purposes", purposes));
			parameters.add(new BasicNameValuePair("session_id", AppConst.userState.getSessionId4New()));
			
			// The optional fields are skipped when they are null or empty, the same way as in the
			// user-name sign-up form.
			if (!Utils.isNullOrEmpty(sns_type)) {
				parameters.add(new BasicNameValuePair("sns_type", sns_type));
			}
			if (!Utils.isNullOrEmpty(open_id)) {
				parameters.add(new BasicNameValuePair("open_id", open_id));
			}
			if (!Utils.isNullOrEmpty(name)) {
				parameters.add(new BasicNameValuePair("nickname", name));
			}
			if (!Utils.isNullOrEmpty(additional_info)) {
				parameters.add(new BasicNameValuePair("additional_info", additional_info));
			}
			
			parameters.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			
			String url = LesConst.WEB_SERVICE_ROOT + "/ws/signup";
			result = UrlLinker.doPost(context, url, parameters, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppConst.userState.setIsSignUping(false);
		}
		return result;
	}
}
