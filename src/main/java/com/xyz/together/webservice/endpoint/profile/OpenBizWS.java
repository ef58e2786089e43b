/*
 * Posts the given shCode as field pc, the constant AppConst.T_ANDROID as app and the user's id as
 * log_ui to WEB_SERVICE_ROOT plus /sh/openbiz, returning the raw response or null after a caught
 * exception.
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

public class OpenBizWS {

	public OpenBizWS() {

	}

	public String request(Context ctx, String shCode) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// shCode is passed through as is, with no null or empty check, and this form carries
			// no paging fields.
			nvPairs.add(new BasicNameValuePair("pc", shCode));
			nvPairs.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/openbiz";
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
