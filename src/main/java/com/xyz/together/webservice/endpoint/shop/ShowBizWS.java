/*
 * Loads one business profile by posting biz_id with fixed show_biz and v flags plus log_ui to the
 * myprofile path under LesConst.WEB_SERVICE_ROOT via UrlLinker.doPost, returning the raw response
 * text or null when anything throws.
 */
package com.xyz.together.webservice.endpoint.shop;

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

public class ShowBizWS {
	
	public String request(Context context, long bizId) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();
			// The long id becomes decimal text, so a bizId of 42 posts biz_id=42.
			inlets.add(new BasicNameValuePair("biz_id", bizId + ""));
			// Both flags are constants: 1 + "" yields the text 1 and v is always 2, so callers
			// cannot change them.
			inlets.add(new BasicNameValuePair("show_biz", 1 + ""));
			inlets.add(new BasicNameValuePair("v", "2"));
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/profile/myprofile";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return stringResponseValue;
	}

}
