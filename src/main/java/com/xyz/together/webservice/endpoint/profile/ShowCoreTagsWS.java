/*
 * Posts userId as user_id and coreType as type, together with the logged-in user's id as log_ui,
 * to WEB_SERVICE_ROOT plus /ws/sh/profile_core_tags, and returns the response string unparsed or
 * null after a caught exception.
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

public class ShowCoreTagsWS {

	public ShowCoreTagsWS() {

	}

	public String request(Context ctx, String userId, String coreType) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// user_id comes from the argument and may differ from log_ui, which is always read
			// from AppConst.userState.
			nvPairs.add(new BasicNameValuePair("user_id", userId));
			nvPairs.add(new BasicNameValuePair("type", coreType));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/ws/sh/profile_core_tags";
			String productTags = UrlLinker.doPost(ctx, url, nvPairs,
					LesConst.UTF_8);

			return productTags;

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
