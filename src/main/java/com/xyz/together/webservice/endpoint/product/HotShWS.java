/*
 * Posts pro_id, pc and the user id to the hotitem endpoint and returns the server's response text,
 * or null when an exception is caught.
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

public class HotShWS {
	public String request(Context ctx, String proId, String pc) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// Both strings are concatenated with "", so a null proId or pc is sent as the text
			// "null" rather than being left out of the request.
			postParams.add(new BasicNameValuePair("pro_id", proId + ""));
			postParams.add(new BasicNameValuePair("pc", pc + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/hotitem", postParams, LesConst.UTF_8);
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
