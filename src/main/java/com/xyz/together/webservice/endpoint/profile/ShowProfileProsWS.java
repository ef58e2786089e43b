/*
 * Sends s, l and the current user's id as log_ui in a form post to WEB_SERVICE_ROOT plus
 * /sh/v2profile_shs, and returns the raw response, or null after an exception is printed.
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

public class ShowProfileProsWS {

	public ShowProfileProsWS() {

	}

	public String request(Context ctx, int s, int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			// No user argument is taken; the only user field sent is log_ui, read from
			// AppConst.userState when the call runs.
			String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile_shs";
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
