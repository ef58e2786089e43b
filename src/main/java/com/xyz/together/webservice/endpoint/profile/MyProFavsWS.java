/*
 * Sends s, l and the current user's id as log_ui in a UTF-8 form post to WEB_SERVICE_ROOT plus
 * /sh/myv2shfavs, and returns the raw response string, or null when an exception was caught and
 * printed.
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

public class MyProFavsWS {

	public MyProFavsWS() {

	}

	public String request(Context ctx, long s, int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// Appending an empty string turns the number into decimal text, so s = 20 is posted as
			// "20".
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/myv2shfavs";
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
