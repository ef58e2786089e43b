/*
 * Sends a product id and a review type, with the user id, to the reviewitem endpoint. It returns
 * the response text, or null if building or posting throws.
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

public class ReviewItemWS {
	public String request(Context ctx, String proId, String reviewType) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// Both fields are added as given, with no null or empty check, so the server receives
			// whatever the caller supplies.
			postParams.add(new BasicNameValuePair("pro_id", proId));
			postParams.add(new BasicNameValuePair("review_type", reviewType));

			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/reviewitem", postParams, LesConst.UTF_8);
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
