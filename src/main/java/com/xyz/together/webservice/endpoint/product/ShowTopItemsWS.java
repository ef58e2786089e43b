/*
 * Requests the top items list from the /sh/jsontopitems service in two forms: request sends the
 * plain query, and requestRares sends the same query with itype set to rare. Both build the form
 * the same way and skip blank filters. Both return the server's reply unparsed, or null if an
 * exception is caught.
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

public class ShowTopItemsWS {

	public ShowTopItemsWS() {
	}

	/**
	 * pageCat,keyword,pageSize(l)
	 * 
	 * @param ctx
	 * @param cat
	 * @param keyword
	 * @param l
	 * @return the server response, or null on failure
	 */
	public String request(Context ctx, String cat, String keyword, int l) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Blank filters are left out entirely rather than sent empty, so a null or empty cat
			// produces no cat field at all.
			if (!Utils.isNullOrEmpty(cat))
				nameValuePairs.add(new BasicNameValuePair("cat", cat));
			if (!Utils.isNullOrEmpty(keyword))
				nameValuePairs.add(new BasicNameValuePair("keyword", keyword));
			// A page size of zero or less is omitted, so an l of 0 sends no l field and an l of 10
			// sends 10.
			if (l > 0)
				nameValuePairs.add(new BasicNameValuePair("l", l + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/jsontopitems";

			result = UrlLinker.doPost(ctx, url, nameValuePairs, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Posts to the same endpoint with the same filter rules as request. The only difference is the
	 * leading itype field, set to rare.
	 */
	public String requestRares(Context ctx, String cat, String keyword, int l) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("itype", "rare"));
			if (!Utils.isNullOrEmpty(cat))
				nameValuePairs.add(new BasicNameValuePair("cat", cat));
			if (!Utils.isNullOrEmpty(keyword))
				nameValuePairs.add(new BasicNameValuePair("keyword", keyword));
			if (l > 0)
				nameValuePairs.add(new BasicNameValuePair("l", l + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/jsontopitems";

			result = UrlLinker.doPost(ctx, url, nameValuePairs, LesConst.UTF_8);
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
