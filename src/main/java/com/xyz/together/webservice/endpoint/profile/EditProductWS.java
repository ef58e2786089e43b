/*
 * Posts to the /app/edititem path with an optional pro_id field and the stored user id, and
 * returns the unparsed reply text.
 */
package com.xyz.together.webservice.endpoint.profile;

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

public class EditProductWS {
	/**
	 * Get json string
	 * @param context
	 */
	public String request(Context context, String productId) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// pro_id is added only when Utils.isNullOrEmpty returns false for productId; otherwise
			// the form carries just log_ui.
			if (!Utils.isNullOrEmpty(productId)) {
				params.add(new BasicNameValuePair("pro_id", productId));
			}
			params.add(new BasicNameValuePair("log_ui", ""
					+ AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/app/edititem", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null here means an exception was caught; leaving out pro_id does not by itself produce
		// null.
		return jsonStr;
	}
}
