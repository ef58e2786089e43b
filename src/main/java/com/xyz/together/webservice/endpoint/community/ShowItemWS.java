/*
 * Fetches one item from /sh/community/item using its numeric id, a client type number and the
 * current user id. It returns the raw response text, or null if building or posting the request
 * throws.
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

public class ShowItemWS {

	public String request(Context context, long proId, int clientType) {

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The long id is sent as decimal text under pro_id, so 987 becomes "987".
			nameValuePairs.add(new BasicNameValuePair("pro_id", proId + ""));
			// clientType is sent unchanged as decimal text under "cl", with no check here.
			nameValuePairs.add(new BasicNameValuePair("cl", clientType + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/item";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

			return respStr;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null signals a failed fetch.
		return null;

	}
}
