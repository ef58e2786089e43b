/*
 * Posts the comment text d for a product to the /sh/po_sh_comment service, tagged with the Android
 * source marker and the current user's id. It returns the reply text, or null if an exception is
 * caught.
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

public class SubmitShCommentWS {

	public SubmitShCommentWS() {
	}

	public String request(Context ctx, String pro_id, String d) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("pro_id", pro_id));
			// d is sent with no length or emptiness check, so any checking of the comment text
			// happens in the caller or on the server.
			nameValuePairs.add(new BasicNameValuePair("d", d));
			nameValuePairs.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/po_sh_comment";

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
