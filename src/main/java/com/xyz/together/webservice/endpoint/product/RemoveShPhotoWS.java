/*
 * Posts a product id and a photo position to the delshphoto endpoint, together with the Android
 * source tag and the user id. It returns the response text, or null on failure.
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

public class RemoveShPhotoWS {
	public String request(Context ctx, String proId, int pos) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("pro_id", proId));
			// pos is sent as its decimal string, so 2 becomes "2". No bounds check is made on it
			// here, so a negative value is sent as well.
			postParams.add(new BasicNameValuePair("pos", pos + ""));
			postParams.add(new BasicNameValuePair("app",
					LesConst.SOURCE_FROM_ANDROID));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/delshphoto", postParams, LesConst.UTF_8);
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
