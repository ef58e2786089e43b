/*
 * Logs in without a Context by posting optional name, pass and puid plus a terminal marker to the
 * /sh/slogin path through the LoginCtrl singleton, not UrlLinker. It raises the login flag in
 * AppConst.userState for the call and clears it in finally. Any Exception gives null.
 */
package com.xyz.together.webservice.endpoint;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.LoginCtrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SilentLoginWS {
	public String request(String userName, String pass, String puid) {
		String result = null;
		try {
			AppConst.userState.setIsLogining(true);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Each credential is sent only when non-empty, so a call with just puid posts only
			// puid and t.
			if (!Utils.isNullOrEmpty(userName)) {
				parameters.add(new BasicNameValuePair("name", userName));
			}
			if (!Utils.isNullOrEmpty(pass)) {
				parameters.add(new BasicNameValuePair("pass", pass));
			}
			if (!Utils.isNullOrEmpty(puid)) {
				parameters.add(new BasicNameValuePair("puid", puid));
			}
			parameters.add(new BasicNameValuePair("t", AppConst.T_ANDROID));
			
			String url = LesConst.WEB_SERVICE_ROOT + "/sh/slogin";
			// LoginCtrl.getInstance().login performs the post here, so its handling of the
			// response applies instead of UrlLinker's.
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
		return result;
	}
}
