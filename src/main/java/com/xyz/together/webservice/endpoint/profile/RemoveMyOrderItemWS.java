/*
 * Sends itemId as item_id and the current user's id as log_ui to WEB_SERVICE_ROOT plus
 * /sh/remove_my_order_item in a UTF-8 form post, and returns the response text, or null when an
 * exception was caught and printed.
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

public class RemoveMyOrderItemWS {

	public RemoveMyOrderItemWS() {}

	public String request(Context ctx, String itemId) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// Concatenating with an empty string means a null itemId is posted as the text "null"
			// rather than failing.
			nvPairs.add(new BasicNameValuePair("item_id", itemId + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/remove_my_order_item";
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
