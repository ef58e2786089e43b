/*
 * Sends a name, a password and a platform tag to the login path through LoginCtrl, and marks the
 * shared user state as logging in for the length of the call.
 */
package com.xyz.together.webservice.endpoint;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.LoginCtrl;
import com.xyz.webservice.UniqueParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Login by name and password, without a Context, going through LoginCtrl as SilentLoginWS does.
 * The logging-in flag is cleared in finally whatever the outcome.
 */
public class LoginWS {
	public String request(String userName, String pass) {
		String result = null;
		try {
			// Set inside try so the finally below still clears the flag if this call or anything
			// after it throws.
			AppConst.userState.setIsLogining(true);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("name", userName));
			parameters.add(new BasicNameValuePair("pass", pass));
			parameters.add(new BasicNameValuePair("t", AppConst.T_ANDROID));
			
			String url = LesConst.WEB_SERVICE_ROOT + UniqueParams.LOGIN;
			result = LoginCtrl.getInstance().login(url, parameters, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppConst.userState.setIsLogining(false);
		}
		// Null when LoginCtrl threw; the finally has already reset the flag by the time this
		// returns.
		return result;
	}
}
