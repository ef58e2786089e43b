/*
 * Sends the second checkout step to the web service's /ws/chk_step2 path and returns the raw
 * response text. It returns null if building or posting the request throws. The parameters carry
 * the session id when there is one, the product, price, unit and quantity strings exactly as the
 * caller built them, the delivery address id, and the current user id.
 */
package com.xyz.together.webservice.endpoint.buy;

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

public class CheckoutStep2WS {

	public String request(Context context, String proIds, String prices, String qunits, String quantities, long deliveryAddressId) {

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String sessionId = AppConst.userState.getSessionId();
			// With no session id, the session_id pair is left out entirely rather than sent empty.
			if (sessionId != null)
				nameValuePairs.add(new BasicNameValuePair("session_id", sessionId));
			nameValuePairs.add(new BasicNameValuePair("pro_ids", proIds));
			nameValuePairs.add(new BasicNameValuePair("prices", prices));
			nameValuePairs.add(new BasicNameValuePair("qunits", qunits));
			nameValuePairs.add(new BasicNameValuePair("quantities", quantities));
			// Appending "" turns the long into its decimal text, so 42 goes out as "42".
			nameValuePairs.add(new BasicNameValuePair("delivery_address_id", deliveryAddressId + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/ws/chk_step2";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

			return respStr;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after one of the catches above has printed its exception, so callers must
		// treat null as a failed request.
		return null;
	}
}
