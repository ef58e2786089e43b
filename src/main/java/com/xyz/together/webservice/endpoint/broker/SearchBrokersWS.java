/*
 * Searches broker listings at /sh/brokerlist with optional text filters plus a paging window and
 * the current user id, and returns the reply from UrlLinker.doPost or null when an exception is
 * caught.
 */
package com.xyz.together.webservice.endpoint.broker;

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

public class SearchBrokersWS {
	/**
	 * Pages through brokers with optional keywords, filter (filter_by) and category (cat_id). The
	 * parameter layout matches SearchBizsWS.
	 */
	public String request(Context context, String keywords, String filterBy, String catId, long start, int limit) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Each of the three optional filters is added only when it is non-blank, so a call
			// with all three empty sends just s, l and log_ui.
			if (!Utils.isNullOrEmpty(keywords))
				nameValuePairs.add(new BasicNameValuePair("keywords", keywords));
			if (!Utils.isNullOrEmpty(filterBy))
				nameValuePairs.add(new BasicNameValuePair("filter_by", filterBy));
			if (!Utils.isNullOrEmpty(catId))
				nameValuePairs.add(new BasicNameValuePair("cat_id", catId));
			nameValuePairs.add(new BasicNameValuePair("s", "" + start));
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/brokerlist", nameValuePairs,
					LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// The general Exception handler has to come after the IOException and
			// XmlPullParserException handlers, because Java rejects a subclass catch placed after
			// its superclass.
			e.printStackTrace();
		}
		return null;
	}
}
