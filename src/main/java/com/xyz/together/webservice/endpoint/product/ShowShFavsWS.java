/*
 * Loads a page of favourites from the /sh/sh_favs service, optionally narrowed by a tag. It
 * returns the server's reply unparsed, or null if an exception is caught.
 */
package com.xyz.together.webservice.endpoint.product;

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

public class ShowShFavsWS {

	public ShowShFavsWS() {
	}

	public String request(Context ctx, String tag, int s, int l) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Only a null tag is skipped. An empty string is still sent as a tag field with no
			// text, unlike the isNullOrEmpty checks that other endpoints use.
			if (tag != null)
				nameValuePairs.add(new BasicNameValuePair("tag", tag));
			nameValuePairs.add(new BasicNameValuePair("s", s + ""));
			nameValuePairs.add(new BasicNameValuePair("l", l + ""));
			// The app field marks the request with LesConst.SOURCE_FROM_ANDROID as its source.
			nameValuePairs.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/sh_favs";

			result = UrlLinker.doPost(ctx, url, nameValuePairs, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
