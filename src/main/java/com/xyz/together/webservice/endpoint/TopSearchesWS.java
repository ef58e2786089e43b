/*
 * Fetches the list of top searches from the /sh/topsearches path under the service root and
 * returns the raw response text. It posts only a fixed limit and log_ui. Any Exception is printed
 * and turns into null.
 */
package com.xyz.together.webservice.endpoint;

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

public class TopSearchesWS {
	public String request(Context context) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The limit is the constant AppConst.TOP_9, turned into a string; callers cannot
			// change it.
			parameters.add(new BasicNameValuePair("l", AppConst.TOP_9 + ""));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId()+""));
			
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/topsearches", parameters, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
