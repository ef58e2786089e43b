/*
 * Requests the city list for one province id from the JSON cities endpoint and returns the
 * response text, or null if building or posting the request throws.
 */
package com.xyz.together.webservice.endpoint.json.location;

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

public class GlobalCitiesWS {
	public String request(Context ctx, long provId) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The long id becomes its decimal string through concatenation, so 12 is sent as "12";
			// log_ui follows with the caller's user id.
			postParams.add(new BasicNameValuePair("prov_id", provId + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/ws/j_cities", postParams, LesConst.UTF_8);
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
