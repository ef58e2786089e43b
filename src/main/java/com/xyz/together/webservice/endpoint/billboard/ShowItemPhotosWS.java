/*
 * Requests one page of photos for a billboard item from /sh/billboard/item_photos, sending the
 * item id, the paging window and the current user id as form fields, and returns the reply from
 * UrlLinker.doPost or null after printing any exception.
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

public class ShowItemPhotosWS {
	public String request(Context context, long item_id, int start, int limit) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("item_id", "" + item_id));
			// Numbers are sent as decimal text, so start 0 and limit 20 go out as s=0 and l=20.
			nameValuePairs.add(new BasicNameValuePair("s", "" + start));
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));
			nameValuePairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/billboard/item_photos", nameValuePairs,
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
