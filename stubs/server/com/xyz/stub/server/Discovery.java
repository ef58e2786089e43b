package com.xyz.stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the browsing of items (products and tasks,
 * see Products) by the discovery screens: the keywords searched most, the items of a trade kind
 * (auction, buy, free) and the items viewed most.
 */
class Discovery {
	static void addRoutes(Map<String, StubServer.Handler> routes) {
		// TxHomeActivity, TxCenterActivity, EventHomeActivity, MainActivity (their search popups)
		routes.put("/app/topsearch", c -> Call.ok().put("result_list", Products.topSearches(c).get("rl")));
		routes.put("/sh/v3search", Discovery::byItemType);   // SearchWS: ChannelsActivity (item_type, keyword, s, l)
		routes.put("/sh/jsontopitems", Discovery::topItems); // ShowTopItemsWS: SubjectsNavActivity, ChannelsActivity (cat, keyword, l)
	}

	/**
	 * The items on shelf with keyword in their title, description or tags, newest first.
	 */
	private static List<Store.Item> onShelf(Call call, String keyword) {
		List<Store.Item> found = new ArrayList<Store.Item>();
		for (Store.Item item : call.store.items.values()) {
			String text = item.fields.optString("title") + " " + item.fields.optString("desc") + " " + item.fields.optString("tags");
			if ("1".equals(item.fields.optString("on_shelf")) && text.contains(keyword.trim())) {
				found.add(0, item);
			}
		}
		return found;
	}

	/**
	 * A page (s, l) of the items on shelf of item_type (all kinds when it is not sent) with the
	 * keyword, newest first: result_list and result_count.
	 */
	static JSONObject byItemType(Call call) throws Exception {
		JSONArray rows = new JSONArray();
		for (Store.Item item : onShelf(call, call.param("keyword"))) {
			if (call.param("item_type").isEmpty() || call.param("item_type").equals(item.fields.optString("item_type"))) {
				rows.put(Products.info(call, item));
			}
		}
		return Call.ok().put("result_list", call.page(rows)).put("result_count", String.valueOf(rows.length()));
	}

	/**
	 * At most l items on shelf in the category cat (or one below it) with the keyword, most viewed
	 * first, as rl; each with its plain price (p of the prices), the name of its city, the
	 * adder's phone and its count of written reviews (replies_count), as the promotion rows read
	 * them.
	 */
	static JSONObject topItems(Call call) throws Exception {
		List<Store.Item> found = onShelf(call, call.param("keyword"));
		found.sort((a, b) -> b.views - a.views);
		JSONArray rows = new JSONArray();
		for (Store.Item item : found) {
			if (call.param("cat").isEmpty() || Products.inCategory(call.store.seed.getJSONArray("categories"),
					item.fields.optString("cat_ids"), call.param("cat"))) {
				JSONObject row = Products.info(call, item);
				JSONObject prices = row.optString("prices").startsWith("{") ? new JSONObject(row.getString("prices")) : new JSONObject();
				int reviews = 0;
				for (Store.Review review : call.store.reviews.values()) {
					reviews += review.itemId == item.id ? 1 : 0;
				}
				rows.put(row.put("price", prices.optString("p", row.optString("prices"))).put("city", cityName(call, row.optString("city_id")))
						.put("phone", call.store.users.get(item.owner).phone).put("replies_count", String.valueOf(reviews))
						.put("is_top", "0").put("stars", "").put("isShop", "0").put("isShopExpired", "0").put("weixin", "").put("qq", ""));
			}
		}
		return Call.ok().put("rl", call.page(rows));
	}

	/**
	 * The name of the seed's city id, "" for none.
	 */
	private static String cityName(Call call, String id) throws Exception {
		JSONArray cities = Reference.records(call, "cities", "id", id);
		return cities.length() == 0 ? "" : cities.getJSONObject(0).getString("name");
	}
}
