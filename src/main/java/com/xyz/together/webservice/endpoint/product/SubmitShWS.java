/*
 * Submits an item listing to the /sh/submit_sh service as one form post built from the method's
 * many arguments. Optional fields are added only when they hold text; these include the business
 * and circle ids, the descriptions, the original price, new_percentage and the auction schedule.
 * The core listing fields are added on every call. The reply is returned unparsed, or null if an
 * exception is caught while building or sending the form.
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

/**
 * 发布闲置
 */
public class SubmitShWS {

	public SubmitShWS() {
	}

	/**
	 * Every value except item_new arrives as a string the caller has already formatted. This
	 * method does no parsing or validation of prices, dates or ids.
	 */
	public String request(Context ctx, String biz_id, String circle_id, String pro_id, String cat, String title,
			String desc, String tags, String prices, String price_ori, String boundary_prices, String new_percentage,
			String country_id, String prov_id, String city_id, String county_id, String address1, String neighbor,
			String ex_cat, String ex_desc, String trade_reason_desc, String recommend_desc, String dfee,
			String inventory, String item_type, int item_new, String auction_step_price, String auction_begins_date,
			String auction_begins_time, String auction_ends_date, String auction_ends_time) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if (!Utils.isNullOrEmpty(biz_id))
				nameValuePairs.add(new BasicNameValuePair("biz_id", biz_id));
			if (!Utils.isNullOrEmpty(circle_id))
				nameValuePairs.add(new BasicNameValuePair("circle_id", circle_id));
			// pro_id is checked only for null, unlike its neighbours, so an empty string is still
			// posted as an empty pro_id field.
			if (pro_id != null)
				nameValuePairs.add(new BasicNameValuePair("pro_id", pro_id));
			if (!Utils.isNullOrEmpty(trade_reason_desc))
				nameValuePairs.add(new BasicNameValuePair("trade_reason_desc", trade_reason_desc));
			if (!Utils.isNullOrEmpty(recommend_desc))
				nameValuePairs.add(new BasicNameValuePair("recommend_desc", recommend_desc));
			if (!Utils.isNullOrEmpty(price_ori))
				nameValuePairs.add(new BasicNameValuePair("price_ori", price_ori));
			if (!Utils.isNullOrEmpty(new_percentage))
				nameValuePairs.add(new BasicNameValuePair("new_percentage", new_percentage));
			// The auction step price and the four auction date and time fields are each checked on
			// their own, so a caller can send any subset of them. Nothing here requires them to
			// appear together.
			if (!Utils.isNullOrEmpty(auction_step_price))
				nameValuePairs.add(new BasicNameValuePair("auction_step_price", auction_step_price));
			if (!Utils.isNullOrEmpty(auction_begins_date))
				nameValuePairs.add(new BasicNameValuePair("auction_begins_date", auction_begins_date));
			if (!Utils.isNullOrEmpty(auction_begins_time))
				nameValuePairs.add(new BasicNameValuePair("auction_begins_time", auction_begins_time));
			if (!Utils.isNullOrEmpty(auction_ends_date))
				nameValuePairs.add(new BasicNameValuePair("auction_ends_date", auction_ends_date));
			if (!Utils.isNullOrEmpty(auction_ends_time))
				nameValuePairs.add(new BasicNameValuePair("auction_ends_time", auction_ends_time));

			// From here on every field is added without a check, so a null or empty argument is
			// handed to BasicNameValuePair and the post as is.
			nameValuePairs.add(new BasicNameValuePair("cat", cat));
			nameValuePairs.add(new BasicNameValuePair("title", title));
			nameValuePairs.add(new BasicNameValuePair("desc", desc));
			nameValuePairs.add(new BasicNameValuePair("tags", tags));
			nameValuePairs.add(new BasicNameValuePair("prices", prices));
			nameValuePairs.add(new BasicNameValuePair("boundary_prices", boundary_prices));
			nameValuePairs.add(new BasicNameValuePair("country_id", country_id));
			nameValuePairs.add(new BasicNameValuePair("prov_id", prov_id));
			nameValuePairs.add(new BasicNameValuePair("city_id", city_id));
			nameValuePairs.add(new BasicNameValuePair("county_id", county_id));
			nameValuePairs.add(new BasicNameValuePair("address1", address1));
			nameValuePairs.add(new BasicNameValuePair("neighbor", neighbor));
			nameValuePairs.add(new BasicNameValuePair("ex_cat", ex_cat));
			nameValuePairs.add(new BasicNameValuePair("ex_desc", ex_desc));
			nameValuePairs.add(new BasicNameValuePair("dfee", dfee));
			nameValuePairs.add(new BasicNameValuePair("inventory", inventory));
			nameValuePairs.add(new BasicNameValuePair("item_type", item_type));
			// item_new is the only int parameter and is turned into decimal text, so 1 becomes the
			// value 1.
			nameValuePairs.add(new BasicNameValuePair("item_new", item_new + ""));
			nameValuePairs.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/submit_sh";

			// The form lists the optional fields first and the unconditional ones after them, with
			// app and log_ui last.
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
