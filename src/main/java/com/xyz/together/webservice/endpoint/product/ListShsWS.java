/*
 * Queries the lst_shs listing endpoint with optional k and type fields plus s, l and the user id.
 * It returns the reply text, or null if any exception is caught.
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

public class ListShsWS {
	public String request(Context ctx, String k, String sort, int s, int l) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// Only null is tested here, so an empty k or sort is still sent. Note that the sort
			// argument travels under the field name type.
			if (k != null)
				postParams.add(new BasicNameValuePair("k", k));
			if (sort != null)
				postParams.add(new BasicNameValuePair("type", sort));
			postParams.add(new BasicNameValuePair("s", s + ""));
			postParams.add(new BasicNameValuePair("l", l + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));
			// Exceptions from the post are printed and turned into a null return.
			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/ws/sh/lst_shs", postParams, LesConst.UTF_8);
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
