/*
 * Requests the list of price units from the lst_pus endpoint, passing s and l plus the user id. It
 * returns the response text, or null on failure.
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

public class ListPriceUnitsWS {
	public String request(Context ctx, int s, int l) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The int arguments become decimal strings: s = 0 and l = 20 are sent as "0" and "20".
			// No range check is made here.
			postParams.add(new BasicNameValuePair("s", s + ""));
			postParams.add(new BasicNameValuePair("l", l + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/ws/lst_pus", postParams, LesConst.UTF_8);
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
