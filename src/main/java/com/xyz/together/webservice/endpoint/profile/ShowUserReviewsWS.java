/*
 * Posts s, l and the logged-in user's id as log_ui to WEB_SERVICE_ROOT plus /ws/profile_reviews,
 * and returns the reply string, or null after an exception is caught and its trace printed.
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

public class ShowUserReviewsWS {

	public ShowUserReviewsWS() {

	}

	public String request(Context ctx, int s, int l) {
		try {
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			// The form fields and path match ShowProfileReviewsWS exactly, so the two classes send
			// identical requests for the same s, l and user.
			String url = LesConst.WEB_SERVICE_ROOT + "/ws/profile_reviews";
			String respStr = UrlLinker.doPost(ctx, url, nvPairs,
					LesConst.UTF_8);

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
