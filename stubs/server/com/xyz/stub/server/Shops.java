package com.xyz.stub.server;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): users' shops (Store.Biz of kind "shop"): a
 * draft prepared for the caller, its name, description, category and contacts, place, pay
 * account and logo, its deposit and its opening (both only from a payment the store holds as
 * paid), who follows it, and the lists of shops. Brokers are kept and answered by the same
 * handlers (see Brokers).
 */
class Shops {
	static final String SHOP = "shop";
	private static final String LIST = "result_list";
	/**
	 * What a shop's screens save, under the names biz_info gives them; "" until saved.
	 */
	private static final String[] KEYS = { "name", "desc", "biz_cat", "biz_type", "biz_weixin", "biz_phone",
			"country_id", "prov_id", "city_id", "county_id", "address", "neighborhood_ids", "neighborhoods",
			"biz_pa_type", "biz_pa_no", "biz_pa_name", "photo_normal", "biz_deposit_val", "verify_type" };
	/**
	 * The contacts of the settings screens kept in biz_info's infoset.
	 */
	private static final String[] INFOSET = { "biz_qq", "biz_gzh", "biz_weibo", "biz_douyin", "biz_kuaishou",
			"biz_website" };
	/**
	 * The parts, in order, of the shop record /profile/myprofile gives with show_biz
	 * (AboutMembershipActivity reads is_biz at 13, is_biz_expired at 14, verify_type at 20 and
	 * expire_time at 21).
	 */
	private static final String[] RECORD = { "id", "name", "desc", "photo_normal", "biz_cat", "biz_cat_name",
			"prov_id", "city_id", "county_id", "address", "biz_phone", "biz_weixin", "status", "is_biz",
			"is_biz_expired", "open_time", "biz_pa_type", "biz_pa_no", "biz_pa_name", "biz_deposit_val",
			"verify_type", "expire_time" };

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/biz/preparenewitem", c -> prepare(c, SHOP));         // ShopAccountActivity
		// ShopAccountActivity, ShopSettingsActivity, ShopLocSetActivity, ShopActivity (s, l),
		// BrokerAccountActivity's viewShopBtn
		routes.put("/biz/item", Shops::item);
		routes.put("/sh/myv2biz", Shops::mine);                           // ShopPayAccountSettingsActivity (MyBizWS)
		routes.put("/biz/new", c -> saveInfo(c, SHOP));                   // ShopSettingsActivity
		routes.put("/biz/saveloc", Shops::saveLocation);                  // ShopLocSetActivity
		routes.put("/biz/savepayaccount", Shops::savePayAccount);         // ShopPayAccountSettingsActivity
		routes.put("/biz/upllogo", Shops::uploadLogo);                    // shop.LogoUploadDirPhotosActivity (upload)
		routes.put("/sh/savebizdeposit", Shops::saveDeposit);             // ShopDepositSettingsActivity (SaveBizDepositWS)
		routes.put("/biz/open", c -> open(c, SHOP));                      // ShopAddedActivity
		routes.put("/biz/follow", Shops::follow);                         // ShopActivity, ShopHomeActivity
		routes.put("/biz/lstbizs", c -> list(c, SHOP, "keyword"));        // ShopHomeActivity
		routes.put("/profile/biz/myfollowingbizs", c -> following(c, SHOP)); // ShopHomeActivity
		routes.put("/profile/biz/mybizs", c -> owned(c, SHOP));           // MyShopsActivity
		routes.put("/biz/products", Shops::productList);                  // MyBizProductsActivity
	}

	/**
	 * A draft shop or broker of the caller as biz_id: the one they have not named yet, else a new
	 * one.
	 */
	static JSONObject prepare(Call call, String kind) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		for (Store.Biz biz : call.store.bizs.values()) {
			if (biz.ownerId == user.id && biz.kind.equals(kind) && biz.fields.getString("name").isEmpty()) {
				return Call.ok().put("biz_id", String.valueOf(biz.id));
			}
		}
		Store.Biz biz = new Store.Biz();
		biz.id = call.store.nextId();
		biz.ownerId = user.id;
		biz.kind = kind;
		for (String key : KEYS) {
			biz.fields.put(key, "");
		}
		biz.fields.put("infoset", new JSONObject());
		call.store.bizs.put(biz.id, biz);
		return Call.ok().put("biz_id", String.valueOf(biz.id));
	}

	/**
	 * Shop or broker biz_id as biz_info, and a page (s, l) of its products as result_list with
	 * their number as result_count.
	 */
	static JSONObject item(Call call) throws Exception {
		Store.Biz biz = call.store.bizs.get(call.id("biz_id"));
		if (biz == null) {
			return Call.fail("404", "没有这个店铺");
		}
		JSONArray products = products(call, biz);
		return Call.ok().put("biz_info", info(call, biz)).put(LIST, call.page(products))
				.put("result_count", String.valueOf(products.length()));
	}

	/**
	 * The caller's shop or broker biz_id as biz_info.
	 */
	static JSONObject mine(Call call) throws Exception {
		Store.Biz biz = own(call);
		return biz == null ? refusal(call) : Call.ok().put("biz_info", info(call, biz));
	}

	/**
	 * The caller's shop or broker biz_id named (biz_name), described (biz_desc), in the categories
	 * biz_cat (ids, comma separated), of biz_type, with its contacts. A user who is not a member
	 * names one shop and one broker for free: naming another is member_only.
	 */
	static JSONObject saveInfo(Call call, String kind) throws Exception {
		Store.Biz biz = own(call);
		if (biz == null || !biz.kind.equals(kind)) {
			return refusal(call);
		}
		if (call.param("biz_name").trim().isEmpty()) {
			return Call.fail("500", "请填写名称");
		}
		if (biz.fields.getString("name").isEmpty() && !"1".equals(call.user().json().getString("is_member"))
				&& !named(call, call.user(), kind).isEmpty()) {
			return Call.fail("member_only", "免费名额已用完");
		}
		biz.fields.put("name", call.param("biz_name").trim()).put("desc", call.param("biz_desc").trim())
				.put("biz_cat", call.param("biz_cat")).put("biz_type", call.param("biz_type"))
				.put("biz_weixin", call.param("biz_weixin")).put("biz_phone", call.param("biz_phone"));
		for (String key : INFOSET) {
			biz.fields.getJSONObject("infoset").put(key, call.param(key));
		}
		return Call.ok().put("biz_id", String.valueOf(biz.id));
	}

	/**
	 * Where the caller's shop or broker biz_id is: the seed's country, province and city (all
	 * three needed), county and neighbourhood (neighbor) by id, and its address (address1).
	 */
	static JSONObject saveLocation(Call call) throws Exception {
		Store.Biz biz = own(call);
		if (biz == null) {
			return refusal(call);
		}
		if (place(call, "countries", "country_id").isEmpty()) {
			return Call.fail("500", "请选择国家或地区");
		}
		if (place(call, "provinces", "prov_id").isEmpty()) {
			return Call.fail("500", "请选择省份");
		}
		if (place(call, "cities", "city_id").isEmpty()) {
			return Call.fail("500", "请选择城市");
		}
		String neighbor = place(call, "neighbors", "neighbor");
		biz.fields.put("country_id", call.param("country_id")).put("prov_id", call.param("prov_id"))
				.put("city_id", call.param("city_id"))
				.put("county_id", place(call, "counties", "county_id").isEmpty() ? "" : call.param("county_id"))
				.put("address", call.param("address1").trim())
				.put("neighborhood_ids", neighbor.isEmpty() ? "" : call.param("neighbor")).put("neighborhoods", neighbor);
		return Call.ok();
	}

	/**
	 * The pay account of the caller's shop or broker biz_id: pa_type (0 Alipay, 1 bank, 2
	 * other), pa_no, pa_name.
	 */
	static JSONObject savePayAccount(Call call) throws Exception {
		Store.Biz biz = own(call);
		if (biz == null) {
			return refusal(call);
		}
		biz.fields.put("biz_pa_type", call.param("pa_type")).put("biz_pa_no", call.param("pa_no").trim())
				.put("biz_pa_name", call.param("pa_name").trim());
		return Call.ok();
	}

	/**
	 * The uploaded picture, kept and served by GET, becomes the logo of the caller's shop or
	 * broker biz_id; result is its address.
	 */
	static JSONObject uploadLogo(Call call) throws Exception {
		Store.Biz biz = own(call);
		if (biz == null) {
			return refusal(call);
		}
		List<String> urls = call.keepUploads();
		if (urls.isEmpty()) {
			return Call.fail("500", "请选择图片");
		}
		biz.fields.put("photo_normal", urls.get(0));
		return Call.ok().put("result", urls.get(0));
	}

	/**
	 * The deposit dep_type the caller has paid for the shop or broker biz_id: the first of their
	 * paid payments for it not counted yet is added to its deposit (biz_deposit_val); refused when
	 * there is none.
	 */
	static JSONObject saveDeposit(Call call) throws Exception {
		Store.Biz biz = own(call);
		if (biz == null) {
			return refusal(call);
		}
		for (Store.Payment payment : call.store.payments.values()) {
			if (payment.payerId == biz.ownerId && payment.paid && payment.what.equals(call.param("dep_type"))
					&& call.store.depositsCounted.add(payment.id)) {
				String deposit = biz.fields.getString("biz_deposit_val");
				BigDecimal sum = new BigDecimal(deposit.isEmpty() ? "0" : deposit).add(new BigDecimal(payment.paidAmount));
				biz.fields.put("biz_deposit_val", sum.toPlainString());
				return Call.ok();
			}
		}
		return Call.fail("500", "保证金尚未支付");
	}

	/**
	 * Opens the caller's shop or broker biz_id with the plan pc they have paid for (kind1, kind3,
	 * kind12 or ms1, ms3, ms12: open for so many months, from its last day if still open): the
	 * first of their paid payments for pc not spent yet is spent on it; refused when there is
	 * none.
	 */
	static JSONObject open(Call call, String kind) throws Exception {
		Store.Biz biz = own(call);
		if (biz == null || !biz.kind.equals(kind)) {
			return refusal(call);
		}
		String plan = call.param("pc");
		if (!plan.matches("(" + kind + "|ms)(1|3|12)")) {
			return Call.fail("500", "没有这个开通方案");
		}
		for (Store.Payment payment : call.store.payments.values()) {
			if (payment.payerId == biz.ownerId && payment.paid && payment.what.equals(plan)
					&& call.store.paymentsSpent.add(payment.id)) {
				LocalDate from = biz.expireTime.isEmpty() || expired(biz) ? LocalDate.now() : LocalDate.parse(biz.expireTime);
				biz.openTime = biz.openTime.isEmpty() ? LocalDate.now().toString() : biz.openTime;
				biz.expireTime = from.plusMonths(Integer.parseInt(plan.replaceAll("\\D", ""))).toString();
				biz.fields.put("verify_type", plan);
				return Call.ok();
			}
		}
		return Call.fail("500", "尚未支付");
	}

	/**
	 * The caller follows the shop or broker biz_id, or stops following it if they did: followed
	 * ("1" or "0") and its followers_count.
	 */
	static JSONObject follow(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Biz biz = call.store.bizs.get(call.id("biz_id"));
		if (biz == null) {
			return Call.fail("404", "没有这个店铺");
		}
		boolean followed = !biz.followers.remove(user.id);
		if (followed) {
			biz.followers.add(user.id);
		}
		return Call.ok().put("followed", followed ? "1" : "0").put("followers_count", String.valueOf(biz.followers.size()));
	}

	/**
	 * A page (s, l) of the named shops or brokers, newest first, those the caller follows with
	 * filter_by "follow", those in the caller's city with "nearby", of category cat_id (or one
	 * under it), and whose name or description holds the keyword (sent as keywordField).
	 */
	static JSONObject list(Call call, String kind, String keywordField) throws Exception {
		Store.User user = call.user();
		String city = user == null ? "" : call.store.profileOf(user.id).optString("city_id");
		String keyword = call.param(keywordField).trim();
		List<Store.Biz> found = new ArrayList<Store.Biz>();
		for (Store.Biz biz : named(call, null, kind)) {
			String text = biz.fields.getString("name") + " " + biz.fields.getString("desc");
			if (("follow".equals(call.param("filter_by")) && (user == null || !biz.followers.contains(user.id)))
					|| ("nearby".equals(call.param("filter_by")) && (city.isEmpty() || !city.equals(biz.fields.getString("city_id"))))
					|| (!call.param("cat_id").isEmpty() && !inCategory(call, biz, call.param("cat_id")))
					|| !text.contains(keyword)) {
				continue;
			}
			found.add(biz);
		}
		return rows(call, found);
	}

	/**
	 * A page (s, l) of the named shops or brokers the caller follows, newest first.
	 */
	static JSONObject following(Call call, String kind) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<Store.Biz> found = new ArrayList<Store.Biz>();
		for (Store.Biz biz : named(call, null, kind)) {
			if (biz.followers.contains(user.id)) {
				found.add(biz);
			}
		}
		return rows(call, found);
	}

	/**
	 * A page (s, l) of the caller's named shops or brokers, newest first.
	 */
	static JSONObject owned(Call call, String kind) throws Exception {
		Store.User user = call.user();
		return user == null ? Call.notLoggedIn() : rows(call, named(call, user, kind));
	}

	/**
	 * The caller's shop (biz_id, else their newest) as the record of RECORD's parts (URL-encoded,
	 * joined by LesConst.VALUE_SP), or null when they have none.
	 */
	static String record(Call call, Store.User user) throws Exception {
		List<Store.Biz> shops = named(call, user, SHOP);
		Store.Biz biz = call.store.bizs.get(call.id("biz_id"));
		if (biz == null || biz.ownerId != user.id) {
			biz = shops.isEmpty() ? null : shops.get(shops.size() - 1);
		}
		if (biz == null) {
			return null;
		}
		JSONObject info = info(call, biz);
		List<String> parts = new ArrayList<String>();
		for (String key : RECORD) {
			parts.add(URLEncoder.encode(info.getString(key), "UTF-8"));
		}
		return String.join("<@>", parts);
	}

	/**
	 * The shop or broker as biz_info gives it: what its screens saved, its id and owner
	 * (adder_id), the names of its categories and places, whether it is opened (is_biz, status 1)
	 * and expired, since and until when, whether the caller follows it and how many products it
	 * has.
	 */
	static JSONObject info(Call call, Store.Biz biz) throws Exception {
		Store.User user = call.user();
		List<String> categories = new ArrayList<String>();
		for (String id : biz.fields.getString("biz_cat").split(",")) {
			JSONArray found = Reference.records(call, "categories", "id", id);
			if (found.length() > 0) {
				categories.add(found.getJSONObject(0).getString("name"));
			}
		}
		boolean opened = !biz.openTime.isEmpty();
		return new JSONObject(biz.fields.toString()).put("id", String.valueOf(biz.id))
				.put("adder_id", String.valueOf(biz.ownerId)).put("biz_cat_name", String.join(" ", categories))
				.put("prov_name", name(call, "provinces", biz.fields.getString("prov_id")))
				.put("city_name", name(call, "cities", biz.fields.getString("city_id")))
				.put("county_name", name(call, "counties", biz.fields.getString("county_id")))
				.put("is_biz", opened ? "1" : "0").put("status", opened ? "1" : "0")
				.put("is_biz_expired", opened && expired(biz) ? "1" : "0")
				.put("open_time", biz.openTime).put("expire_time", biz.expireTime)
				.put("followed", user != null && biz.followers.contains(user.id) ? "1" : "0")
				.put("items_count", String.valueOf(products(call, biz).length()));
	}

	/**
	 * A page (s, l) of the products of the shop or broker biz_id as result_list, and their number
	 * as result_count.
	 */
	static JSONObject productList(Call call) throws Exception {
		Store.Biz biz = call.store.bizs.get(call.id("biz_id"));
		if (biz == null) {
			return Call.fail("404", "没有这个店铺");
		}
		JSONArray products = products(call, biz);
		return Call.ok().put(LIST, call.page(products)).put("result_count", String.valueOf(products.length()));
	}

	/**
	 * The products published for the shop or broker (their biz_id), newest first, as the lists
	 * read them: item_info (Products.info) with the city's name, neither topped nor hot.
	 */
	static JSONArray products(Call call, Store.Biz biz) throws Exception {
		List<Store.Item> items = new ArrayList<Store.Item>(call.store.items.values());
		Collections.reverse(items);
		JSONArray products = new JSONArray();
		for (Store.Item item : items) {
			if (String.valueOf(biz.id).equals(item.fields.optString("biz_id"))) {
				JSONObject product = Products.info(call, item);
				products.put(product.put("city", name(call, "cities", product.getString("city_id"))).put("is_top", "0")
						.put("is_hot", "0"));
			}
		}
		return products;
	}

	/**
	 * The caller's shop or broker biz_id, or null when it is not theirs (or nobody is logged in).
	 */
	private static Store.Biz own(Call call) {
		Store.User user = call.user();
		Store.Biz biz = call.store.bizs.get(call.id("biz_id"));
		return user == null || biz == null || biz.ownerId != user.id ? null : biz;
	}

	/**
	 * The reply when own found nothing.
	 */
	private static JSONObject refusal(Call call) {
		return call.user() == null ? Call.notLoggedIn() : Call.fail("404", "没有这个店铺");
	}

	/**
	 * The shops or brokers of owner (of everyone when null) that have a name, oldest first.
	 */
	private static List<Store.Biz> named(Call call, Store.User owner, String kind) throws Exception {
		List<Store.Biz> found = new ArrayList<Store.Biz>();
		for (Store.Biz biz : call.store.bizs.values()) {
			if (biz.kind.equals(kind) && (owner == null || biz.ownerId == owner.id) && !biz.fields.getString("name").isEmpty()) {
				found.add(biz);
			}
		}
		return found;
	}

	/**
	 * A page (s, l) of the shops or brokers, newest first, as result_list, and their number as
	 * result_count.
	 */
	private static JSONObject rows(Call call, List<Store.Biz> bizs) throws Exception {
		JSONArray rows = new JSONArray();
		List<Store.Biz> newestFirst = new ArrayList<Store.Biz>(bizs);
		Collections.reverse(newestFirst);
		for (Store.Biz biz : newestFirst) {
			rows.put(info(call, biz));
		}
		return Call.ok().put(LIST, call.page(rows)).put("result_count", String.valueOf(rows.length()));
	}

	private static boolean expired(Store.Biz biz) {
		return !biz.expireTime.isEmpty() && LocalDate.parse(biz.expireTime).isBefore(LocalDate.now());
	}

	/**
	 * Whether one of the categories of the shop or broker is catId or lies under it.
	 */
	private static boolean inCategory(Call call, Store.Biz biz, String catId) throws Exception {
		for (String id : Arrays.asList(biz.fields.getString("biz_cat").split(","))) {
			for (String at = id; !at.isEmpty() && !"0".equals(at);) {
				if (at.equals(catId)) {
					return true;
				}
				JSONArray found = Reference.records(call, "categories", "id", at);
				at = found.length() == 0 ? "" : found.getJSONObject(0).getString("parent_id");
			}
		}
		return false;
	}

	/**
	 * The name of the seed place of kind whose id is the form field, "" for none.
	 */
	private static String place(Call call, String kind, String field) throws Exception {
		return name(call, kind, call.param(field));
	}

	static String name(Call call, String kind, String id) throws Exception {
		JSONArray found = Reference.records(call, kind, "id", id);
		return found.length() == 0 ? "" : found.getJSONObject(0).getString("name");
	}
}
