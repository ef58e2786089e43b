/*
 * Requests a single item by product id from the /sh/sh service, together with the value cl, and
 * returns the raw reply, or null if an exception is caught.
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

public class ShowShWS {

	public ShowShWS() {
	}

	public String request(Context ctx, long pro_id, int cl) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("pro_id", pro_id + ""));
			// cl is sent verbatim as decimal text. Nothing here limits its range, so any int,
			// including a negative one, reaches the server.
			nameValuePairs.add(new BasicNameValuePair("cl", cl + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/sh";

			result = UrlLinker.doPost(ctx, url, nameValuePairs, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
