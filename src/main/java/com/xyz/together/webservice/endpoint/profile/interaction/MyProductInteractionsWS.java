/*
 * Fetches a page of interactions for one item by posting item_id, the paging fields s and l, and
 * log_ui to the shinteractions path under LesConst.WEB_SERVICE_ROOT with UrlLinker.doPost; the raw
 * response text is returned, or null if anything throws.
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

public class MyProductInteractionsWS {
	
	public String request(Context context, String productId, long pageStartRcdNo, int pageLoadCount) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();

			// A null productId is passed into the pair as is; only the paging values and log_ui
			// are converted to text here.
			inlets.add(new BasicNameValuePair("item_id", productId));
			inlets.add(new BasicNameValuePair("s", pageStartRcdNo + ""));
			inlets.add(new BasicNameValuePair("l", pageLoadCount + ""));
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/shinteractions";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Returned as received, with no parsing here.
		return stringResponseValue;
	}

}
