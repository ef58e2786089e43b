/*
 * Flags an item by posting to /sh/flag and returns the raw response, or null on any exception. The
 * request carries the item id, the caller's status under "t", the reason under "d" and the current
 * user id.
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

public class FlagWS {

	public String request(Context context, String queryItemId, String status, String reason) {

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// None of the three caller values is checked, so null or empty strings go straight
			// into the pairs.
			nameValuePairs.add(new BasicNameValuePair("item_id", queryItemId));
			nameValuePairs.add(new BasicNameValuePair("t", status));
			nameValuePairs.add(new BasicNameValuePair("d", reason));
			// The user id comes from the shared AppConst.userState, so the flag is sent for
			// whoever is logged in when this runs.
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/flag";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

			return respStr;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means the request failed after its exception was printed.
		return null;

	}
}
