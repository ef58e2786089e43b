/*
 * Builds a product search request for the v3search endpoint from many optional filters, plus the
 * current country, language and user taken from AppConst.userState. Text filters go in only when
 * non-empty, and the two int flags only when they equal exactly 1. s, l, the app tag and log_ui
 * are always sent. It returns the response text, or null on any exception.
 */
package com.xyz.together.webservice.endpoint.product;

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
	public String request(Context ctx, String recomm, String item_type,
			int rare, int top, String cat_id, String keyword, String price,
			String sort, String type, String data_inserted, int s, int l) {

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			if (!Utils.isNullOrEmpty(recomm))
				postParams.add(new BasicNameValuePair("recomm", recomm));

			if (!Utils.isNullOrEmpty(item_type))
				postParams.add(new BasicNameValuePair("item_type", item_type));

			// rare and top are sent only when they equal 1, as "1"; a value of 0, 2 or anything
			// else leaves the field out.
			if (rare == 1)
				postParams.add(new BasicNameValuePair("rare", rare + ""));

			if (top == 1) {
				postParams.add(new BasicNameValuePair("top", top + ""));
			}

			if (!Utils.isNullOrEmpty(cat_id))
				postParams.add(new BasicNameValuePair("cat_id", cat_id));

			if (!Utils.isNullOrEmpty(keyword))
				postParams.add(new BasicNameValuePair("keyword", keyword));

			if (!Utils.isNullOrEmpty(price))
				postParams.add(new BasicNameValuePair("price", price));

			// sort and data_inserted are tested only for null, so an empty string is still sent,
			// unlike the other text filters.
			if (sort != null)
				postParams.add(new BasicNameValuePair("sort", sort));

			if (!Utils.isNullOrEmpty(type))
				postParams.add(new BasicNameValuePair("type", type));

			if (data_inserted != null)
				postParams.add(new BasicNameValuePair(LesConst.DATA_INSERTED,
						data_inserted));

			// Country and language are read from the shared user state at call time; when either
			// is null or empty, its field is left out.
			String curCountryId = AppConst.userState.getCurCountryId();
			if (!Utils.isNullOrEmpty(curCountryId))
				postParams.add(new BasicNameValuePair("country_id", curCountryId));

			String curLanguageId = AppConst.userState.getCurLanguageId();
			if (!Utils.isNullOrEmpty(curLanguageId))
				postParams.add(new BasicNameValuePair("language", curLanguageId));

			postParams.add(new BasicNameValuePair("s", s + ""));
			postParams.add(new BasicNameValuePair("l", l + ""));
			postParams.add(new BasicNameValuePair("app",
					LesConst.SOURCE_FROM_ANDROID));
			postParams.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));
			return UrlLinker.doPost(ctx, LesConst.WEB_SERVICE_ROOT
					+ "/sh/v3search", postParams, LesConst.UTF_8);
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
