/*
 * Fetches the province list for a country from the JSON provinces endpoint, returning the response
 * text or null on any exception.
 */
package com.xyz.together.webservice.endpoint.json.location;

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

public class GlobalProvincesWS {
	public String request(Context ctx, String countryId) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// A null or empty countryId falls back to LesConst.DEFAULT_COUNTRY_ID, so country_id
			// is present in every request; any other value is sent unchanged.
			if (Utils.isNullOrEmpty(countryId))
				postParams.add(new BasicNameValuePair("country_id",
						LesConst.DEFAULT_COUNTRY_ID + ""));
			else
				postParams.add(new BasicNameValuePair("country_id", countryId));

			// The user id comes from the shared AppConst.userState and is read at the moment the
			// request is built.
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/ws/j_provinces", postParams, LesConst.UTF_8);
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
