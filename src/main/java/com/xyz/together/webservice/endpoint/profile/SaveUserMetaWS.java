/*
 * Posts pcode as pro_code, name as user_name, intro as user_intro, the constant AppConst.T_ANDROID
 * as app and the user's log_ui to WEB_SERVICE_ROOT plus /ws/put_user_meta, returning the raw reply
 * or null on a caught exception.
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

public class SaveUserMetaWS {

	public SaveUserMetaWS() {

	}

	public String request(Context ctx, String pcode, String name, String intro) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// All three arguments are placed in the form unchecked; blank values are not dropped
			// the way MyShopsWS drops its empty filters.
			nvPairs.add(new BasicNameValuePair("pro_code", pcode));
			nvPairs.add(new BasicNameValuePair("user_name", name));
			nvPairs.add(new BasicNameValuePair("user_intro", intro));
			nvPairs.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/ws/put_user_meta";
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
