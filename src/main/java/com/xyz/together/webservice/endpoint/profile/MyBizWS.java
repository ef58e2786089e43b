/*
 * Posts a single numeric bizId and the stored user id to /sh/myv2biz and returns the reply as a
 * string.
 */
package com.xyz.together.webservice.endpoint.profile;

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

public class MyBizWS {
	/**
	 * Get json string
	 * @param context
	 */
	public String request(Context context, long bizId) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// The long is written as decimal text, so 42 becomes "42". Zero or negative ids are
			// sent as given, with no check.
			params.add(new BasicNameValuePair("biz_id", "" + bizId));
			
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/myv2biz", params, LesConst.UTF_8);
		} catch (IOException e) {
			// This handler only prints the trace, which leaves the result null.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
}
