/*
 * Posts a product id, the paging values s and l and the logged-in user's id to the /sh/pro_photos
 * service. It returns the server's reply as an unparsed string and leaves all interpretation to
 * the caller.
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

public class ShowProductPhotosWS {

	public ShowProductPhotosWS() {
	}

	public String request(Context ctx, long pro_id, int s, int l) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Numbers are sent as their decimal text, so a pro_id of 42 goes out as the form value
			// 42.
			nameValuePairs.add(new BasicNameValuePair("pro_id", pro_id + ""));
			nameValuePairs.add(new BasicNameValuePair("s", s + ""));
			nameValuePairs.add(new BasicNameValuePair("l", l + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/pro_photos";

			result = UrlLinker.doPost(ctx, url, nameValuePairs, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null here means one of the catches ran, so callers must check for null before parsing
		// the reply.
		return result;
	}
}
