/*
 * Requests a paged list for a numeric user id from the json_user_shs path under
 * LesConst.WEB_SERVICE_ROOT, posting user_id, s, l and log_ui through UrlLinker.doPost, and
 * returns the raw response text or null if anything throws.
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

public class ShowUserProductsWS {
	public String request(Context context, long userId, int pageStartRcdNo, int pageSize) {
		String stringResponseValue = null;

		try {
        	// Step 1: input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();
			// A long id, so userId 12 posts user_id=12.
			inlets.add(new BasicNameValuePair("user_id", userId + ""));
			inlets.add(new BasicNameValuePair("s", pageStartRcdNo + ""));
			// The pageSize argument is sent under l, the key the other paged requests fill from
			// pageLoadCount.
			inlets.add(new BasicNameValuePair("l", pageSize + ""));
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/sh/json_user_shs";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Null when the try block threw.
		return stringResponseValue;
	}	
}
