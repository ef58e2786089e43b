/*
 * Sends an item's details to /sh/community/newitem and returns the raw response text, or null on
 * any exception. The optional business, circle and item ids go first, then category, title,
 * description, tags, location ids, address, neighbourhood and item type. The Android source marker
 * and the current user id come last.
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

public class SubmitItemWS {

	public String request(Context context, String queryBizId, String queryCircleId, String sItemId, String sCategoryId, String sTitle, String sDescription, String sTags, String sCountryId, String sStateProvinceId, String sCityId, String sCountyId, String sAddress, String sNeighborDistrict, String sItemType) {

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// biz_id and circle_id are dropped when Utils.isNullOrEmpty returns true. pro_id below
			// is dropped only when null, so an empty item id is still sent.
			if (Utils.isNullOrEmpty(queryBizId) == false)
				nameValuePairs.add(new BasicNameValuePair("biz_id", queryBizId));
			if (Utils.isNullOrEmpty(queryCircleId) == false)
				nameValuePairs.add(new BasicNameValuePair("circle_id", queryCircleId));
			if (sItemId != null)
				nameValuePairs.add(new BasicNameValuePair("pro_id", sItemId));
			// From here on every field is added without any check. A null argument therefore still
			// yields a pair with a null value, and what happens to it is up to UrlLinker.doPost.
			nameValuePairs.add(new BasicNameValuePair("cat", sCategoryId));
			nameValuePairs.add(new BasicNameValuePair("title", sTitle));
			nameValuePairs.add(new BasicNameValuePair("desc", sDescription));
			nameValuePairs.add(new BasicNameValuePair("tags", sTags));
			// The four location ids are passed through as separate pairs under country_id,
			// prov_id, city_id and county_id.
			nameValuePairs.add(new BasicNameValuePair("country_id", sCountryId));
			nameValuePairs.add(new BasicNameValuePair("prov_id", sStateProvinceId));
			nameValuePairs.add(new BasicNameValuePair("city_id", sCityId));
			nameValuePairs.add(new BasicNameValuePair("county_id", sCountyId));
			// The address string is sent under the name address1.
			nameValuePairs.add(new BasicNameValuePair("address1", sAddress));
			nameValuePairs.add(new BasicNameValuePair("neighbor", sNeighborDistrict));
			nameValuePairs.add(new BasicNameValuePair("item_type", sItemType));
			nameValuePairs.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/newitem";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8);

			return respStr;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every failure path returns null after printing its exception.
		return null;

	}
}
