/*
 * Sends an item update to the community update endpoint. pro_id and the user id are always sent,
 * while desc and pro_photos go in only when they are non-empty. The server's response string is
 * returned, or null when any exception is caught.
 */
package com.xyz.together.webservice.endpoint.community;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateItemWS {
	public String request(Context ctx, String proId, String desc,
			String proPhotos) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("pro_id", proId));

			// A null or empty desc leaves the field out entirely, so the request carries no desc
			// at all rather than a blank one.
			if (!Utils.isNullOrEmpty(desc))
				postParams.add(new BasicNameValuePair("desc", desc));
			if (!Utils.isNullOrEmpty(proPhotos))
				postParams.add(new BasicNameValuePair("pro_photos", proPhotos));

			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/community/updateitem", postParams, LesConst.UTF_8);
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
