/*
 * Posts a category id and the logged-in user's id to the categories path, taken from UriParams,
 * under the web service root, and returns the reply text or null.
 */
package com.xyz.together.webservice.endpoint.product;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;
import com.xyz.webservice.UriParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the product categories under catId (the first level when it is null) and returns the
 * response text, or null.
 */
public class ShowAllCatsWS {
	public String request(Context ctx, String catId) {
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// catId is wrapped as given, null included; how a null value is written into the body
			// depends on UrlLinker.doPost.
			postParams.add(new BasicNameValuePair("cat_id", catId));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT + UriParams.CATEGORIES, postParams, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null after any caught failure.
		return null;
	}
}
