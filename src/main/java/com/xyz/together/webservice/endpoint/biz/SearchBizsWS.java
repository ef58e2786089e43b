/*
 * Pages through business listings at /sh/tblist, optionally narrowed by keywords, and returns the
 * reply from UrlLinker.doPost, or null when an exception is caught and printed instead.
 */
package com.xyz.together.webservice.endpoint.biz;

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

public class SearchBizsWS {
	public String request(Context context, String keywords, long start, int limit) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Blank or null keywords leave the field out entirely rather than sending an empty
			// value.
			if (!Utils.isNullOrEmpty(keywords))
				nameValuePairs.add(new BasicNameValuePair("keywords", keywords));
			// start is a long, so offsets past the int range still go out as plain decimal text,
			// for example s=3000000000.
			nameValuePairs.add(new BasicNameValuePair("s", "" + start));
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/tblist", nameValuePairs,
					LesConst.UTF_8);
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
