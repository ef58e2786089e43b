/*
 * Fetches delivery addresses for a user by posting a single user_id pair to the deliv_addrs path
 * under LesConst.WEB_SERVICE_ROOT through UrlLinker.doPost, returning the raw response text or
 * null when anything throws.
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

public class ShowUserDeliveryAddrWS {
	public String request(Context context, String userId) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();
			// A null userId falls back to the signed-in user's id from AppConst.userState, so
			// exactly one user_id pair is always sent; this request carries no log_ui or paging
			// fields.
			if(userId != null)
				inlets.add(new BasicNameValuePair("user_id", userId));
			else
				inlets.add(new BasicNameValuePair("user_id", AppConst.userState.getUserId() + ""));
        	// Step 2: Webservice URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/ws/deliv_addrs";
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
