package com.xyz.stub.server;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the reference data of the seed file, which
 * the app can't create: the category tree, channels, languages, and the places (countries,
 * provinces, cities, counties, neighbourhoods), each level asked for by the id of the one above.
 */
class Reference {
	private static final String LIST = "result_list";

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		// CategoryListActivity (cat_id, s); ItemCatSetActivity, CategoryNavActivity, AddTweetActivity, MainActivity,
		// TxHomeActivity, SquareActivity, ... (mode, l)
		routes.put("/navcategories", Reference::navCategories);
		// TweetHomeActivity, EventsActivity, EventHomeActivity, PostGuidanceActivity
		routes.put("/hotnavcategories", Reference::navCategories);
		// ShowCategoryNavWS: billboard.AddItemActivity, BrokerSettingsActivity, BrokerHomeActivity; ShowSubCatsWS (cat_id)
		routes.put("/ws/community_cats", c -> Call.ok().put("all_categories", categoryTree(c.store, parentId(c))));
		routes.put("/categories", Reference::categoryRecords);   // ShowAllCatsWS (cat_id): ProductExchangeSetActivity
		routes.put("/navchannels", c -> Call.ok().put(LIST, records(c, "channels", null, null)));      // RecommendSettingsActivity
		routes.put("/ws/languages", c -> Call.ok().put(LIST, records(c, "languages", null, null)));    // GlobalLanguagesWS
		// LivingCitySetActivity, tweet.ItemLocSetActivity, ShopLocSetActivity, ProductLocSetActivity
		routes.put("/countries", c -> Call.ok().put(LIST, records(c, "countries", null, null)));
		routes.put("/provinces", c -> Call.ok().put(LIST, records(c, "provinces", "country_id", c.param("country_id"))));
		routes.put("/cities", c -> Call.ok().put(LIST, records(c, "cities", "province_id", c.param("prov_id"))));
		routes.put("/counties", c -> Call.ok().put(LIST, records(c, "counties", "city_id", c.param("city_id"))));
		routes.put("/neighbors", c -> Call.ok().put(LIST, c.page(neighbors(c))));
		// GlobalCountriesWS: ActivityBase, ListActivityBase, TabActivityBase (pickCountries), BrokerLocSetActivity
		routes.put("/ws/j_countries", c -> Call.ok().put("countries", records(c, "countries", null, null)));
		// GlobalProvincesWS, GlobalCitiesWS, GlobalCountiesWS, GlobalNeighborsWS: billboard.ItemLocSetActivity,
		// BrokerLocSetActivity, SetOrderAddressActivity
		routes.put("/ws/j_provinces", c -> Call.ok().put("provinces", records(c, "provinces", "country_id", c.param("country_id"))));
		routes.put("/ws/j_cities", c -> Call.ok().put("cities", records(c, "cities", "province_id", c.param("prov_id"))));
		routes.put("/ws/j_counties", c -> Call.ok().put("counties", records(c, "counties", "city_id", c.param("city_id"))));
		routes.put("/ws/j_neighbors", c -> Call.ok().put(LIST, c.page(neighbors(c))));
		routes.put("/app/dcities", Reference::cities);           // CitiesActivity (s, l), DiscoveryActivity (l)
	}

	/**
	 * The seed records of kind whose key field equals value; all of them when key is null.
	 */
	static JSONArray records(Call call, String kind, String key, String value) throws JSONException {
		JSONArray all = call.store.seed.getJSONArray(kind);
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (key == null || all.getJSONObject(i).getString(key).equals(value)) {
				found.put(all.getJSONObject(i));
			}
		}
		return found;
	}

	/**
	 * The seed's categories under parentId ("0" for the top), each with its id, name, parent_id,
	 * is_leaf ("1" when nothing is under it) and children, the same tree of the ones under it.
	 */
	static JSONArray categoryTree(Store store, String parentId) throws JSONException {
		JSONArray all = store.seed.getJSONArray("categories");
		JSONArray tree = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject category = all.getJSONObject(i);
			if (category.getString("parent_id").equals(parentId)) {
				JSONArray children = categoryTree(store, category.getString("id"));
				tree.put(new JSONObject(category.toString()).put("is_leaf", children.length() == 0 ? "1" : "0")
						.put("children", children));
			}
		}
		return tree;
	}

	/**
	 * The category asked for as cat_id, else the top ("0").
	 */
	private static String parentId(Call call) {
		String catId = call.param("cat_id");
		return catId.isEmpty() || "null".equals(catId) ? "0" : catId;
	}

	/**
	 * A page (s, l) of the category tree under cat_id, and the number of categories there.
	 */
	static JSONObject navCategories(Call call) throws Exception {
		JSONArray tree = categoryTree(call.store, parentId(call));
		return Call.ok().put(LIST, call.page(tree)).put("result_count", String.valueOf(tree.length()));
	}

	/**
	 * The categories under cat_id (else the top ones) as "has children<@>id<@>name" records (the name URL-encoded) joined by
	 * "," (LesConst.VALUE_SP and OBJECT_SP); "1" says it has children.
	 */
	static JSONObject categoryRecords(Call call) throws Exception {
		StringBuilder rows = new StringBuilder();
		JSONArray tree = categoryTree(call.store, parentId(call));
		for (int i = 0; i < tree.length(); i++) {
			JSONObject category = tree.getJSONObject(i);
			rows.append(i == 0 ? "" : ",").append("1".equals(category.getString("is_leaf")) ? "0" : "1")
					.append("<@>").append(category.getString("id"))
					.append("<@>").append(URLEncoder.encode(category.getString("name"), "UTF-8"));
		}
		return Call.ok().put(LIST, rows.toString());
	}

	/**
	 * The neighbourhoods of county_id, or of every county of city_id when no county is sent.
	 */
	private static JSONArray neighbors(Call call) throws JSONException {
		if (!call.param("county_id").isEmpty()) {
			return records(call, "neighbors", "county_id", call.param("county_id"));
		}
		JSONArray counties = records(call, "counties", "city_id", call.param("city_id"));
		JSONArray found = new JSONArray();
		for (int i = 0; i < counties.length(); i++) {
			JSONArray some = records(call, "neighbors", "county_id", counties.getJSONObject(i).getString("id"));
			for (int j = 0; j < some.length(); j++) {
				found.put(some.get(j));
			}
		}
		return found;
	}

	/**
	 * A page (s, l) of the seed's cities to browse posts by, each with the placeholder city_icon,
	 * as result_list and rl, and the number of cities as result_count.
	 */
	static JSONObject cities(Call call) throws Exception {
		JSONArray cities = new JSONArray();
		for (int i = 0; i < call.store.seed.getJSONArray("cities").length(); i++) {
			cities.put(new JSONObject(call.store.seed.getJSONArray("cities").getJSONObject(i).toString())
					.put("city_icon", call.store.seed.getString("city_icon")));
		}
		JSONArray page = call.page(cities);
		return Call.ok().put(LIST, page).put("rl", page).put("result_count", String.valueOf(cities.length()));
	}
}
