/*
 * Registers a new account by user name through the server's uname_signup path and returns the
 * response text. It raises the shared sign-up flag in AppConst.userState for the duration of the
 * call, posts the session id, optional SNS and profile fields, the password and the Android app
 * marker, and clears the flag afterwards. Any Exception gives null.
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

public class SignUpByUserNameWS {
	public String request(Context context, String name, String pass, String sns_type, String open_id, String additional_info) {
		String result = null;
		try {
			// The flag is raised before the session id is read and the request is sent. The
			// finally block lowers it again, so it is reset on success, caught failure or null
			// return alike.
			AppConst.userState.setIsSignUping(true);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// session_id comes from getSessionId4New and is the first field of the form.
			parameters.add(new BasicNameValuePair("session_id", AppConst.userState.getSessionId4New()));
			if (!Utils.isNullOrEmpty(sns_type)) {
				parameters.add(new BasicNameValuePair("sns_type", sns_type));
			}
			if (!Utils.isNullOrEmpty(open_id)) {
				parameters.add(new BasicNameValuePair("open_id", open_id));
			}
			if (!Utils.isNullOrEmpty(name)) {
				// The name argument is posted under the field name "nickname", and only when it is
				// non-empty.
				parameters.add(new BasicNameValuePair("nickname", name));
			}
			if (!Utils.isNullOrEmpty(additional_info)) {
				parameters.add(new BasicNameValuePair("additional_info", additional_info));
			}
			// pass is added unconditionally, unlike the optional fields above, so a null password
			// is still sent as a field.
			parameters.add(new BasicNameValuePair("pass", pass));
			
			parameters.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			
			String url = LesConst.WEB_SERVICE_ROOT + "/ws/uname_signup";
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
