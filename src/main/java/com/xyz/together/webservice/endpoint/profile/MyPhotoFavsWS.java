/*
 * Posts a three-field form, s, l and the logged-in user's id as log_ui, to WEB_SERVICE_ROOT plus
 * /ws/my_photo_favs through UrlLinker.doPost with UTF-8, and returns the response text without
 * parsing it.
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

public class MyPhotoFavsWS {

	public MyPhotoFavsWS() {

	}

	public String request(Context ctx, long s, int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/ws/my_photo_favs";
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
		// Reached only after an exception has been printed, including unchecked ones such as a
		// null userState; callers must treat null as failure.
		return null;
	}
}
