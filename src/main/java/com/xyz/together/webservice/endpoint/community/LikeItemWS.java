/*
 * Likes an item by posting its id and the current user id to /sh/community/likeitem. It returns
 * the raw response text, or null if building or posting the request throws.
 */
package com.xyz.together.webservice.endpoint.community;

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

public class LikeItemWS {

	public String request(Context context, String queryItemId) {

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The item id is passed through unchecked under pro_id.
			nameValuePairs.add(new BasicNameValuePair("pro_id", queryItemId));
			// The user id is read from the shared AppConst.userState at call time. If that state
			// were null, the resulting exception would be caught below and null returned.
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/likeitem";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

			return respStr;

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
