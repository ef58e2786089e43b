/*
 * Posts a request to the server's minus_skill path to drop one skill and returns the response body
 * text. The form holds an optional user_id, the skill and log_ui, which is read from
 * AppConst.userState at call time. Failures of any Exception kind are printed and turned into a
 * null return.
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

public class RemoveSkillWS {
	public String request(Context context, String userId, String skill) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Omitting user_id happens only for null; an empty string is posted as is.
			if (userId != null) {
				parameters.add(new BasicNameValuePair("user_id", userId));
			}
			parameters.add(new BasicNameValuePair("skill", skill));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			
			String url = LesConst.WEB_SERVICE_ROOT + "/ws/sh/minus_skill";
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
