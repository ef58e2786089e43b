/*
 * Posts changes to an item to the /sh/udp_sh service. The product id and user id are sent on every
 * call, while a new description and photo list are included only when they contain text. The reply
 * is returned unparsed, or null if an exception is caught.
 */
package com.xyz.together.webservice.endpoint.product;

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

public class UpdateShWS {

	public UpdateShWS() {
	}

	public String request(Context ctx, String pro_id, String desc, String pro_photos) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("pro_id", pro_id));
			// Blank values are dropped, so a null desc with pro_photos set produces a form
			// carrying only pro_id, pro_photos and log_ui.
			if (!Utils.isNullOrEmpty(desc))
				nameValuePairs.add(new BasicNameValuePair("desc", desc));
			if (!Utils.isNullOrEmpty(pro_photos))
				nameValuePairs.add(new BasicNameValuePair("pro_photos", pro_photos));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/udp_sh";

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
