/*
 * Posts an item id as pro_id, together with the user id, to the fav_sh endpoint. It returns the
 * response text, or null if anything throws.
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

public class FavShWS {
	public String request(Context ctx, String itemId) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// Concatenating with "" turns a null itemId into the text "null" instead of throwing,
			// so the pro_id field is always sent.
			postParams.add(new BasicNameValuePair("pro_id", itemId + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/fav_sh", postParams, LesConst.UTF_8);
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
