/*
 * Builds a form for the /sh/myv2bizlist path from two optional type fields, the s and l numbers
 * and the stored user id. It posts the form as UTF-8 and returns the reply unparsed.
 */
package com.xyz.together.webservice.endpoint.profile;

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

public class MyBizsWS {
	/**
	 * Get json string
	 * @param context
	 */
	public String request(Context context, String bizType, String bizSubtype, long s, int l) {
		String jsonStr = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Each optional field is checked on its own, so biz_subtype can be sent without
			// biz_type. A field is skipped only when Utils.isNullOrEmpty returns true.
			if (!Utils.isNullOrEmpty(bizType)) {
				params.add(new BasicNameValuePair("biz_type", bizType));
			}
			if (!Utils.isNullOrEmpty(bizSubtype)) {
				params.add(new BasicNameValuePair("biz_subtype", bizSubtype));
			}
			
			// s and l are always sent as decimal text; for example, s=20 and l=10 go out as "20"
			// and "10".
			params.add(new BasicNameValuePair("s", "" + s));
			params.add(new BasicNameValuePair("l", "" + l));
			params.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

			// request
			jsonStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/myv2bizlist", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
}
