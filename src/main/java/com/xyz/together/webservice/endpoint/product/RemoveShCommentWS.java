/*
 * Posts a comment id, sent under the field name rid, to the remove_sh_comment endpoint along with
 * the Android app tag and the user id. It returns the reply text, or null on failure.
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

public class RemoveShCommentWS {
	public String request(Context ctx, String commentId) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("rid", commentId));
			postParams.add(new BasicNameValuePair("app",
					LesConst.SOURCE_FROM_ANDROID));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			// Any exception, checked or runtime, lands in the catch blocks below, which print its
			// stack trace and fall through to return null.
			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/remove_sh_comment", postParams, LesConst.UTF_8);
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
