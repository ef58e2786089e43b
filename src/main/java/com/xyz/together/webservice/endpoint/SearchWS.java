/*
 * Builds the search form for the server's search path from many optional filters plus paging,
 * posts it, and returns the response text. Each string filter is added only when it is non-empty.
 * The sort field has a default rule that depends on the keyword and the category filter. Any
 * Exception is printed and gives null.
 */
package com.xyz.together.webservice.endpoint;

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

public class SearchWS {
	public String request(Context context, String bizId, String keyword, String location, String categoryFilter,
			String tag, String page, String sortBy, String seller, long start, int limit) {
		String result = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Utils.isNullOrEmpty gates each optional filter, so null and "" both drop the field
			// instead of sending an empty value.
			if (!Utils.isNullOrEmpty(bizId)) {
				parameters.add(new BasicNameValuePair("biz_id", bizId));
			}
			if (!Utils.isNullOrEmpty(keyword)) {
				parameters.add(new BasicNameValuePair("k", keyword));
			}
			if (!Utils.isNullOrEmpty(location)) {
				parameters.add(new BasicNameValuePair("loc", location));
			}
			if (!Utils.isNullOrEmpty(categoryFilter)) {
				parameters.add(new BasicNameValuePair("cflt", categoryFilter));
			}
			if (!Utils.isNullOrEmpty(tag)) {
				parameters.add(new BasicNameValuePair("tag", tag));
			}
			if (!Utils.isNullOrEmpty(page)) {
				parameters.add(new BasicNameValuePair("p", page));
			}
			// An explicit sortBy always wins. Without one, a search by category alone gets
			// sort=RATNG_DESC. For example, keyword empty, cflt "food", sortBy null gives
			// sort=RATNG_DESC, but keyword "pizza" with the same cflt sends no sort at all.
			if (!Utils.isNullOrEmpty(sortBy)) {
				parameters.add(new BasicNameValuePair("sort", sortBy + ""));
			}
			else if (Utils.isNullOrEmpty(keyword) && !Utils.isNullOrEmpty(categoryFilter)) { // Search by category filter
				parameters.add(new BasicNameValuePair("sort", LesConst.RATNG_DESC));
			}
			// Unlike the other filters, seller is tested only for null, so an empty seller string
			// is still posted.
			if (seller != null) {
				parameters.add(new BasicNameValuePair("seller", seller));
			}
			// The start offset s and limit l are sent on every call, even zero or negative values,
			// because the primitives cannot be absent.
			parameters.add(new BasicNameValuePair("s", start+""));
			parameters.add(new BasicNameValuePair("l", limit+""));
			parameters.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/search", parameters, LesConst.UTF_8);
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
