/*
 * Posts a city id, a county id, s and l to the JSON neighbors endpoint and returns the response
 * text. Null stands for any exception caught along the way.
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

public class GlobalNeighborsWS {
	public String request(Context ctx, String cityId, String countyId, long s,
			int l) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// cityId and countyId are added even when null, unlike the optional fields elsewhere.
			postParams.add(new BasicNameValuePair("city_id", cityId));
			postParams.add(new BasicNameValuePair("county_id", countyId));
			// s and l are numeric, so they are sent as decimal strings in every request; log_ui is
			// appended after them.
			postParams.add(new BasicNameValuePair("s", s + ""));
			postParams.add(new BasicNameValuePair("l", l + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			// Checked exceptions from UrlLinker.doPost are printed and swallowed, so callers see
			// only a null result.
			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/ws/j_neighbors", postParams, LesConst.UTF_8);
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
