/*
 * Posts a broker's biz_id and the pc value to /sh/openbroker with the Android app constant and the
 * current user id, and returns the reply from UrlLinker.doPost or null after printing any
 * exception.
 */
package com.xyz.together.webservice.endpoint.broker;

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

public class OpenBrokerWS {
	public String request(Context context, long biz_id, String pc) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The fields and their order match OpenBizWS exactly; only the request path differs.
			nameValuePairs.add(new BasicNameValuePair("biz_id", "" + biz_id));
			nameValuePairs.add(new BasicNameValuePair("pc", pc));
			nameValuePairs.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/openbroker", nameValuePairs,
					LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means the request or its handling threw; no partial reply is returned.
		return null;
	}
}
