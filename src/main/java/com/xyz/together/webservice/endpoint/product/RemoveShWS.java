/*
 * Posts an item id, the Android source tag and the user id to the del_sh endpoint. It returns the
 * server's response text, or null when any exception is caught.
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

public class RemoveShWS {
	public String request(Context ctx, String itemId) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The id is passed through unchecked; a null itemId still becomes a pair, because no
			// test comes before the add.
			postParams.add(new BasicNameValuePair("item_id", itemId));
			postParams.add(new BasicNameValuePair("app",
					LesConst.SOURCE_FROM_ANDROID));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));
			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/del_sh", postParams, LesConst.UTF_8);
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
