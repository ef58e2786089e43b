/*
 * Posts intro as user_intro, AppConst.T_ANDROID as app and the current user's id as log_ui to
 * WEB_SERVICE_ROOT plus /ws/save_user_story in UTF-8, and returns the response text or null after
 * printing any exception.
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

public class SaveUserStoryWS {

	public SaveUserStoryWS() {

	}

	public String request(Context ctx, String intro) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// Uses the same user_intro field name as SaveUserMetaWS, but this form carries no
			// user_name or pro_code.
			nvPairs.add(new BasicNameValuePair("user_intro", intro));
			nvPairs.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/ws/save_user_story";
			String respStr = UrlLinker
					.doPost(ctx, url, nvPairs, LesConst.UTF_8);

			return respStr;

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
