/*
 * Asks the /ws/community_cats service for a page of entries under the category cat_id. It returns
 * the reply unparsed, or null when an exception is caught.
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

public class ShowSubCatsWS {

	public ShowSubCatsWS() {
	}

	public String request(Context ctx, String cat_id, int s, int l) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// cat_id is forwarded as given, while s and l below are converted to decimal text, so
			// an s of 0 and an l of 20 are posted as 0 and 20.
			nameValuePairs.add(new BasicNameValuePair("cat_id", cat_id));
			nameValuePairs.add(new BasicNameValuePair("s", s + ""));
			nameValuePairs.add(new BasicNameValuePair("l", l + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/ws/community_cats";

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
