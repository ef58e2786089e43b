package com.xyz.together.webservice.endpoint.ads;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;
import com.xyz.webservice.UniqueParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads up to l ads of a zone and returns the response text, or null. These ads are served
 * from the website root, not the web service root.
 */
public class LoadAdsWS {
	/**
	 * zone and l go out as decimal text. For example, zone 3 and l 10 become "3" and "10". No
	 * range is checked, so zero or a negative l is sent as it is.
	 */
	public String request(Context ctx, int zone, int l) {
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("zone", zone + ""));
			postParams.add(new BasicNameValuePair("l", l + ""));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEBSITE_ROOT + UniqueParams.LIST_digitchan_ADS, postParams, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned only when an exception was caught above.
		return null;
	}
}
