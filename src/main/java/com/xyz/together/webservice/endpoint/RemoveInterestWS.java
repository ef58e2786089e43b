/*
 * Posts a request to the server's minus_interest path to drop one interest and returns the raw
 * response text from UrlLinker.doPost. The form carries an optional user_id, the interest and
 * log_ui, which is read from the shared AppConst.userState. Any Exception is printed and
 * swallowed, so a failed call returns null.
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

public class RemoveInterestWS {
	public String request(Context context, String userId, String interest) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Only a null userId leaves user_id out of the form; an empty string is still sent.
			if (userId != null)
				parameters.add(new BasicNameValuePair("user_id", userId));
			parameters.add(new BasicNameValuePair("interest", interest));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			
			String url = LesConst.WEB_SERVICE_ROOT + "/ws/sh/minus_interest";
			result = UrlLinker.doPost(context, url, parameters, LesConst.UTF_8);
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
