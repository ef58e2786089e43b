/*
 * Posts s, l and the logged-in user's id as log_ui to WEB_SERVICE_ROOT plus /sh/myv2shfavs with
 * UTF-8, and returns the response string unparsed; any exception is printed and turned into a null
 * result.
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

public class MyTuiFavsWS {

	public MyTuiFavsWS() {

	}

	public String request(Context ctx, long s, int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			// Only the path is fixed here; the base comes from LesConst.WEB_SERVICE_ROOT, which
			// all of these endpoint classes share, so changing that constant moves each of their
			// requests.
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
