/*
 * Requests /sh/v2profile/my_shs under WEB_SERVICE_ROOT with the form fields s, l and log_ui,
 * reading log_ui from AppConst.userState at call time, and returns the unparsed reply or null
 * after a caught exception.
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

public class MyProductsWS {

	public MyProductsWS() {

	}

	public String request(Context ctx, int s, int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/my_shs";
			// Pairs are posted in ArrayList insertion order: s, l, then log_ui.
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
		// Null here means the post failed and the stack trace was printed.
		return null;
	}
}
