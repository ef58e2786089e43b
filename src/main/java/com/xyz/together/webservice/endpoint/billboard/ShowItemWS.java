/*
 * Fetches one billboard item from /sh/billboard/billboard by posting its id, the cl value and the
 * current user id, and returns the reply from UrlLinker.doPost or null if anything throws.
 */
package com.xyz.together.webservice.endpoint.billboard;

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

public class ShowItemWS {
	public String request(Context context, long item_id, int cl) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("item_id", "" + item_id));
			nameValuePairs.add(new BasicNameValuePair("cl", "" + cl));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/billboard/billboard", nameValuePairs,
					LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every caught exception, checked or not, ends here, so callers must treat null as a
		// failed request rather than an empty reply.
		return null;
	}
}
