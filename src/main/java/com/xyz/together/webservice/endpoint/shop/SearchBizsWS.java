/*
 * Searches businesses page by page: it posts optional keywords, the paging fields s and l, and
 * log_ui to the tblist path under LesConst.WEB_SERVICE_ROOT through UrlLinker.doPost, and returns
 * the raw response text, or null when anything throws.
 */
package com.xyz.together.webservice.endpoint.shop;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SearchBizsWS {
	
	public String request(Context context, String keywords, long pageStartRcdNo, int pageLoadCount) {
		String stringResponseValue = null;

		try {
        	// Step 1: Input parameters
			List<NameValuePair> inlets = new ArrayList<NameValuePair>();
			// The keywords pair is left out whenever Utils.isNullOrEmpty(keywords) is true, and
			// the request then carries only s, l and log_ui.
			if(!Utils.isNullOrEmpty(keywords))
				inlets.add(new BasicNameValuePair("keywords", keywords));

			inlets.add(new BasicNameValuePair("s", pageStartRcdNo + ""));
			inlets.add(new BasicNameValuePair("l", pageLoadCount + ""));
			inlets.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
        	// Step 2: URL
			String webServiceURL = LesConst.WEB_SERVICE_ROOT + "/sh/tblist";
        	// Step 4: Call Webservice. Here, this line is the call/response
			stringResponseValue = UrlLinker.doPost(context, webServiceURL, inlets, LesConst.UTF_8);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Null means the try block threw.
		return stringResponseValue;
	}

}
