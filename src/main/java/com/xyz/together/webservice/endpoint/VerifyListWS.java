/*
 * Requests one page of the server's verify list by posting the start offset s, the limit l and
 * log_ui, then returns the response text. Any Exception is printed and the result is null.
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

public class VerifyListWS {
	public String request(Context context, long start, int limit) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Paging is offset-based: with start 20 and limit 10, the request asks for the entries
			// after the first 20, up to 10 of them.
			parameters.add(new BasicNameValuePair("s", start+""));
			parameters.add(new BasicNameValuePair("l", limit+""));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId()+""));
			
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/verify_list", parameters, LesConst.UTF_8);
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
