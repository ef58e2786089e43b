/*
 * Posts item_id, the paging fields and the signed-in user's id as form pairs to the
 * billboardinteractions path under LesConst.WEB_SERVICE_ROOT via UrlLinker.doPost, and returns the
 * raw response text, or null on failure.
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

public class MyBillboardInteractionsWS {
	
	public String request(Context context, String productId, long pageStartRcdNo, int pageLoadCount) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();

			inlets.add(new BasicNameValuePair("item_id", productId));
			inlets.add(new BasicNameValuePair("s", pageStartRcdNo + ""));
			inlets.add(new BasicNameValuePair("l", pageLoadCount + ""));
			// If AppConst.userState is null, the NullPointerException is caught by the last catch,
			// so the method returns null without posting.
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/billboardinteractions";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Stays null whenever anything in the try block throws, since the assignment is its last
		// step.
		return stringResponseValue;
	}

}
