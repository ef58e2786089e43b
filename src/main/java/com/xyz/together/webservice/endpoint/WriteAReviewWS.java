/*
 * Submits a review to the submit_review path and returns the response text. The review id, text,
 * description, type, the Android source marker and log_ui are always posted. Any Exception is
 * printed and null is returned.
 */
package com.xyz.together.webservice.endpoint;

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

public class WriteAReviewWS {
	public String request(Context context, long review_id, String review, String description, String review_type) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			
			// Calling equals on the constant means a null review_type simply skips this branch.
			// For a business review, the same id is posted twice, as biz_id and as ri, so
			// review_id 42 gives biz_id=42 and ri=42.
			if (LesConst.REVIEW_TYPE_BIZ.equals(review_type)) {
				parameters.add(new BasicNameValuePair("biz_id", review_id+""));
			}
			parameters.add(new BasicNameValuePair("ri", review_id + ""));
			parameters.add(new BasicNameValuePair("r", review));
			parameters.add(new BasicNameValuePair("d", description));
			parameters.add(new BasicNameValuePair("rt", review_type));
			parameters.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/submit_review", parameters, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
