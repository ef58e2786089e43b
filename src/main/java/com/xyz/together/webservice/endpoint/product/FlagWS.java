/*
 * Submits a flag for an item to the flag endpoint, carrying the item id, the t and d values and
 * the user id. The reply text is returned, or null on any caught exception.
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

public class FlagWS {
	public String request(Context ctx, String itemId, String type,
			String detail) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// item_id, t and d are added without null checks, unlike the optional fields in other
			// requests, so whatever the caller passes goes into the list.
			postParams.add(new BasicNameValuePair("item_id", itemId));
			postParams.add(new BasicNameValuePair("t", type));
			postParams.add(new BasicNameValuePair("d", detail));

			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/flag", postParams, LesConst.UTF_8);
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
