/*
 * Posts a business id and the pc value to /sh/v2openbiz, tags the call with the Android app
 * constant and the current user id, and returns the reply from UrlLinker.doPost or null after
 * printing any exception.
 */
package com.xyz.together.webservice.endpoint.biz;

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

public class OpenBizWS {
	public String request(Context context, long biz_id, String pc) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("biz_id", "" + biz_id));
			// pc is passed through unchanged, unlike the numeric biz_id, which is turned into
			// decimal text.
			nameValuePairs.add(new BasicNameValuePair("pc", pc));
			nameValuePairs.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/v2openbiz", nameValuePairs,
					LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
