/*
 * Builds an optional business filter plus the paging fields s and l and the user's log_ui, posts
 * it in UTF-8 to WEB_SERVICE_ROOT plus /sh/myv2bizlist, and returns the raw response or null on
 * any caught exception.
 */
package com.xyz.together.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class MyShopsWS {

	public MyShopsWS() {

	}

	public String request(Context ctx, String bizType, String bizSubtype,
			long s, int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// biz_type is left out entirely, not sent blank, when Utils.isNullOrEmpty reports
			// true; biz_subtype below is checked on its own, so either may be sent without the
			// other.
			if (!Utils.isNullOrEmpty(bizType)) {
				nvPairs.add(new BasicNameValuePair("biz_type", bizType));
			}
			if (!Utils.isNullOrEmpty(bizSubtype)) {
				nvPairs.add(new BasicNameValuePair("biz_subtype", bizSubtype));
			}
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/myv2bizlist";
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
