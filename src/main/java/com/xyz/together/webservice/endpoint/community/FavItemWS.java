/*
 * Favourites an item by posting its id and the current user id to /sh/community/favitem. It
 * returns the raw response text, or null if building or posting the request throws.
 */
package com.xyz.together.webservice.endpoint.community;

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

public class FavItemWS {

	public String request(Context context, String itemId) {

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// itemId is already a String, so appending "" changes nothing except for null, which
			// becomes the text "null".
			nameValuePairs.add(new BasicNameValuePair("pro_id", itemId + ""));
			// The user id is read from the shared AppConst.userState at call time, not passed in
			// by the caller.
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/favitem";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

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
