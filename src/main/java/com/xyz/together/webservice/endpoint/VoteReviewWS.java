/*
 * Posts a vote on one review to the vote_review path, sending the review id, the vote type and
 * log_ui, and returns the response text. Any Exception is printed and null is returned.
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

public class VoteReviewWS {
	public String request(Context context, long reviewId, String voteType) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The numeric review id becomes its decimal string; voteType is passed through
			// unchecked.
			parameters.add(new BasicNameValuePair("r_id", reviewId + ""));
			parameters.add(new BasicNameValuePair("vt", voteType));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/vote_review", parameters, LesConst.UTF_8);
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
