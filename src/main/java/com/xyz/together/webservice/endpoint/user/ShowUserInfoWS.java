/*
 * Requests user information by posting user_id, the paging fields s and l, and log_ui to the
 * user_info path under LesConst.WEB_SERVICE_ROOT through UrlLinker.doPost, returning the raw
 * response text or null when anything throws.
 */
package com.xyz.together.webservice.endpoint.user;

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

public class ShowUserInfoWS {
	public String request(Context context, String userId, int pageStartRcdNo, int pageLoadCount) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();
			// String concatenation turns a null userId into the four-letter text null rather than
			// throwing, so the request still goes out with user_id=null.
			inlets.add(new BasicNameValuePair("user_id", userId + ""));
			inlets.add(new BasicNameValuePair("s", pageStartRcdNo + ""));
			inlets.add(new BasicNameValuePair("l", pageLoadCount + ""));
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/ws/user_info";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Every exception ends here with null.
		return stringResponseValue;
	}	
}
