/*
 * Searches community items at /sh/community/search and returns the raw response or null on any
 * exception. The optional category, keyword, sort and date filters are added only when supplied.
 * Paging, the Android source marker and the user id are always added after them, in that order.
 */
package com.xyz.together.webservice.endpoint.community;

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

public class SearchItemsWS {

	public String request(Context context, String queryBizId, String queryString, String sortMethod, String sFilterDate, int startlimit, int endlimit) {

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Category and keyword are gated by Utils.isNullOrEmpty. Sort and date below are gated
			// only by a null check, so an empty sort or date string is still sent.
			if (Utils.isNullOrEmpty(queryBizId) == false)
				nameValuePairs.add(new BasicNameValuePair("cat_id", queryBizId));

			if (Utils.isNullOrEmpty(queryString) == false)
				nameValuePairs.add(new BasicNameValuePair("keyword", queryString));

			if (sortMethod != null)
				nameValuePairs.add(new BasicNameValuePair("sort", sortMethod));

			// The date filter's parameter name is taken from LesConst.DATA_INSERTED rather than
			// written as a literal.
			if (sFilterDate != null)
				nameValuePairs.add(new BasicNameValuePair(LesConst.DATA_INSERTED, sFilterDate));

			// The paging numbers are sent unchecked, so startlimit 20 and endlimit 40 go out as s
			// "20" and l "40".
			nameValuePairs.add(new BasicNameValuePair("s", startlimit + ""));
			nameValuePairs.add(new BasicNameValuePair("l", endlimit + ""));
			nameValuePairs.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/search";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

			return respStr;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers must treat null as a failed search.
		return null;

	}
}
