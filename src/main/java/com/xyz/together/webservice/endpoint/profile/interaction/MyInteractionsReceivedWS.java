/*
 * Same request shape as the posted-interactions call but aimed at the myinteractionsreceived path:
 * s, l and the signed-in user's log_ui are posted through UrlLinker.doPost, and the raw response
 * text is returned.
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

public class MyInteractionsReceivedWS {
	
	public String request(Context context, long pageStartRcdNo, int pageLoadCount) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();
			inlets.add(new BasicNameValuePair("s", pageStartRcdNo + ""));
			inlets.add(new BasicNameValuePair("l", pageLoadCount + ""));
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/myinteractionsreceived";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			// Java requires the narrower IOException and XmlPullParserException handlers ahead of
			// the Exception handler; all three only print the trace, so every failure, including a
			// null AppConst.userState, leads to the same null result.
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return stringResponseValue;
	}

}
