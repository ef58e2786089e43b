package com.xyz.together.webservice.endpoint.broker;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;
import com.xyz.webservice.UniqueParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Saves the base information of a broker and returns the response text, or null.
 */
public class SaveBrokerInfoWS {
	/**
	 * Sends whatever fields the caller put in params, unchecked. A null map throws on keySet, is
	 * caught below and yields null. An empty map posts log_ui alone.
	 */
	public String request(Context ctx, Map<String, String> params) {
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// Every entry of params is sent as it is, in the map's own order.
			for (String key : params.keySet()) {
				postParams.add(new BasicNameValuePair(key, params.get(key)));
			}
			// This is not a replacement: a log_ui already in params stays, and this one is sent
			// after it.
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT + UniqueParams.SAVE_BROKER_INFO, postParams, LesConst.UTF_8);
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
