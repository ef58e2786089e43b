/*
 * Posts only the paging fields and the signed-in user's id, with no item id, to the
 * myinteractionsposted path under LesConst.WEB_SERVICE_ROOT through UrlLinker.doPost, and returns
 * the raw response text, or null if anything throws.
 */
package com.xyz.together.webservice.endpoint.profile.interaction;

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

public class MyInteractionsPostedWS {

	public String request(Context context, long pageStartRcdNo, int pageLoadCount) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();
			// Concatenation renders the long as decimal text, so a start of 0 and a count of 15
			// post s=0 and l=15.
			inlets.add(new BasicNameValuePair("s", pageStartRcdNo + ""));
			inlets.add(new BasicNameValuePair("l", pageLoadCount + ""));
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/myinteractionsposted";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Null here means the try block threw before the assignment finished.
		return stringResponseValue;
	}

}
