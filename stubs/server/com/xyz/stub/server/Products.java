package com.xyz.stub.server;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the products and tasks (items) users publish
 * and edit, with their photos, video, links and task steps, kept in Store.items. Only the owner
 * changes an item; anybody reads it.
 */
class Products {
	/**
	 * The keys the item screens read from item_info that no request has set yet; they read them
	 * in one try, so a missing key stops the rest. Counts and flags start at "0", the rest blank.
	 */
	private static final String[] BLANK_KEYS = { "title", "desc", "tags", "cat_ids", "cats", "item_type",
			"product_type", "prices", "boundary_prices", "price_ori", "inventory", "deliveryFee", "country_id",
			"prov_id", "city_id", "county_id", "address", "neighbor_ids", "video_url", "post_time", "check_time",
			"max_count", "supports", "recharge", "support_offer", "support_check", "trade_type", "trade_reason_desc",
			"recommend_desc", "new_percentage", "item_new", "time_begins_date", "time_begins_time", "time_ends_date",
			"time_ends_time", "auction_step_price", "auction_begins_date", "auction_begins_time",
			"auction_ends_date", "auction_ends_time", "auction_next_price", "before_after_text",
			"time_before_after_text", "guaranteeAmount", "post_date_passed", "cover_photos" };
	private static final String[] ZERO_KEYS = { "sold_count", "my_post_balance", "recharge_payed", "hasOldStepData",
			"views_count", "likes_count", "favs_count", "post_time_status", "check_time_status", "before_after",
			"time_before_after", "first_auction", "part_count", "earn_count", "offer_count", "check_count", "faved",
			"liked", "adder_followed" };
	/**
	 * Form fields kept under another name in item_info.
	 */
	private static final Map<String, String> RENAMED = new HashMap<String, String>();
	static {
		RENAMED.put("cat", "cat_ids");
		RENAMED.put("address1", "address");
		RENAMED.put("neighbor", "neighbor_ids");
		RENAMED.put("dfee", "deliveryFee");
	}
	private static final String[] TIME = { "time_begins_date", "time_begins_time", "time_ends_date", "time_ends_time" };
	private static final String[] AUCTION = { "auction_step_price", "auction_begins_date", "auction_begins_time",
			"auction_ends_date", "auction_ends_time" };
	private static final String[] LOCATION = { "country_id", "prov_id", "city_id", "county_id", "address1", "neighbor" };
	/**
	 * What AddProductActivity (and ProductLocSetActivity, its location only) sends to /app/additem.
	 */
	private static final String[] ADD_FIELDS = join(new String[] { "cat", "title", "desc", "tags", "prices",
			"boundary_prices", "price_ori", "dfee", "inventory", "item_type", "product_type", "max_count", "supports",
			"post_time", "check_time", "recharge" }, LOCATION, TIME, AUCTION);
	/**
	 * What ProductTradeSetActivity (prices) and ProductTaskSetActivity (a whole task) send to
	 * /profile/app/updatetradeinfo.
	 */
	private static final String[] TRADE_FIELDS = join(new String[] { "item_type", "title", "desc", "prices",
			"boundary_prices", "inventory", "post_time", "check_time", "max_count", "supports", "recharge", "cat",
			"tags" }, TIME, AUCTION);
	/**
	 * The platform's part of a task's recharge (/app/calculaterecharge).
	 */
	private static final double PLATFORM_RATE = 0.1;

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/app/additem", Products::addItem);                 // AddProductActivity, ProductLocSetActivity
		routes.put("/app/edititem", Products::editItem);               // AddProductActivity
		routes.put("/app/item", Products::item);                       // CompleteProductActivity, ProductActivity, ProductLinksSetActivity, ProductTaskStepsSetActivity, EditProductVideosActivity, TaskActivity, Task20Activity
		routes.put("/profile/app/updatetradeinfo", Products::updateTradeInfo); // ProductTradeSetActivity, ProductTaskSetActivity
		routes.put("/profile/app/updatebaseinfo", update("trade_type", "title", "desc", "support_offer", "support_check")); // ProductBaseInfoSetActivity
		routes.put("/profile/app/updateotherinfo", update("item_new", "new_percentage", "trade_reason_desc", "recommend_desc")); // ProductOtherInfoSetActivity
		routes.put("/profile/app/updatecategory", update("cat"));     // ProductCatSetActivity
		routes.put("/profile/app/updatelocation", update(LOCATION));  // ProductLocSetActivity
		routes.put("/profile/app/updateproducttype", update("product_type")); // CompleteProductActivity
		routes.put("/pro/updtimeinfo", update(TIME));                 // ProductTimeSetActivity
		routes.put("/app/updateitemvideo", update("video_url"));      // AddProductActivity, EditProductVideosActivity
		routes.put("/app/uploaditemphotos", Products::uploadPhotos);  // AddProductActivity, EditProductPhotosActivity, ProductLocSetActivity, TaskPhotoUploadDirPhotosActivity
		routes.put("/app/updateitemphotos", Products::updatePhotos);  // AddProductActivity, ProductLocSetActivity
		routes.put("/app/item/photos", Products::photos);             // EditProductPhotosActivity, ItemPhotosGalleryActivity, ProductPhotoGalleryActivity
		routes.put("/profile/app/removeitemphoto", Products::removePhoto); // EditProductPhotoGalleryActivity
		routes.put("/app/uploaditemvideo", Products::uploadVideo);    // AddProductActivity, EditProductVideosActivity, ProductLocSetActivity
		routes.put("/profile/app/removeitemvideo", Products::removeVideo); // EditItemVideoGalleryActivity
		routes.put("/app/updateitemlink", Products::updateLink);      // ProductLinksSetActivity
		routes.put("/app/removeitemlink", Products::removeLink);      // ProductLinksSetActivity
		routes.put("/app/updownitemlink", Products::moveLink);        // ProductLinksSetActivity
		routes.put("/app/20updateitemstep", Products::updateStep);    // ProductTaskStepsSetActivity
		routes.put("/app/20removeitemstep", Products::removeStep);    // ProductTaskStepsSetActivity
		routes.put("/app/20updownitemstep", Products::moveStep);      // ProductTaskStepsSetActivity
		routes.put("/app/calculaterecharge", Products::calculateRecharge); // ProductTaskSetActivity
		routes.put("/profile/rechargefrombalance", Products::rechargeFromBalance); // CompleteProductActivity
	}

	private static String[] join(String[]... parts) {
		int size = 0;
		for (String[] part : parts) {
			size += part.length;
		}
		String[] all = new String[size];
		int at = 0;
		for (String[] part : parts) {
			System.arraycopy(part, 0, all, at, part.length);
			at += part.length;
		}
		return all;
	}

	/**
	 * A new item of the caller, added to the store.
	 */
	private static Store.Item newItem(Call call, Store.User user) {
		Store.Item item = new Store.Item();
		item.id = call.store.nextId();
		item.owner = user.id;
		item.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		call.store.items.put(item.id, item);
		return item;
	}

	/**
	 * The caller's item named by item_id (or pro_id), null for none.
	 */
	private static Store.Item ownItem(Call call, Store.User user) {
		Store.Item item = anyItem(call);
		return item != null && item.owner == user.id ? item : null;
	}

	/**
	 * The item named by item_id (or pro_id), null for none.
	 */
	private static Store.Item anyItem(Call call) {
		return call.store.items.get(call.id(call.has("item_id") ? "item_id" : "pro_id"));
	}

	private static JSONObject noItem() {
		return Call.fail("404", "没有这个商品");
	}

	/**
	 * Copies the fields the form sent into the item; a category also gets its names.
	 */
	private static void copy(Call call, Store.Item item, String... fields) throws Exception {
		for (String field : fields) {
			if (call.has(field)) {
				String key = RENAMED.containsKey(field) ? RENAMED.get(field) : field;
				item.fields.put(key, call.param(field));
			}
		}
		if (call.has("cat")) {
			item.fields.put("cats", catNames(call.store.seed.getJSONArray("categories"), call.param("cat")));
		}
	}

	/**
	 * The names of the comma-separated category ids, space-separated, looked up in the seed's
	 * category tree.
	 */
	private static String catNames(JSONArray cats, String ids) throws Exception {
		StringBuilder names = new StringBuilder();
		for (String id : ids.split(",")) {
			String name = catName(cats, id);
			if (name != null) {
				names.append(names.length() == 0 ? "" : " ").append(name);
			}
		}
		return names.toString();
	}

	private static String catName(JSONArray cats, String id) throws Exception {
		for (int i = 0; i < cats.length(); i++) {
			JSONObject cat = cats.getJSONObject(i);
			String name = cat.getString("id").equals(id) ? cat.getString("name")
					: cat.has("children") ? catName(cat.getJSONArray("children"), id) : null;
			if (name != null) {
				return name;
			}
		}
		return null;
	}

	/**
	 * The item as the screens read it (item_info).
	 */
	static JSONObject info(Call call, Store.Item item) throws Exception {
		JSONObject info = new JSONObject();
		for (String key : BLANK_KEYS) {
			info.put(key, "");
		}
		for (String key : ZERO_KEYS) {
			info.put(key, "0");
		}
		for (java.util.Iterator<String> keys = item.fields.keys(); keys.hasNext();) {
			String key = keys.next();
			info.put(key, item.fields.get(key));
		}
		Store.User adder = call.store.users.get(item.owner);
		return info.put("id", String.valueOf(item.id))
				.put("price", info.getString("prices"))
				.put("boundary_price", info.getString("boundary_prices"))
				.put("on_shelf", "1")
				.put("add_time", item.addTime)
				.put("adder_id", String.valueOf(adder.id))
				.put("adder_name", adder.nickname.isEmpty() ? adder.name : adder.nickname)
				.put("adder_avatar", adder.photo)
				.put("photos", new JSONArray(item.photos))
				.put("links", new JSONArray(item.links))
				.put("steps", new JSONArray(item.steps))
				.put("step_count", String.valueOf(item.steps.size()))
				.put("reviews", new JSONArray());
	}

	/**
	 * Publishes an item of the caller, or changes the one named by pro_id: the fields sent are
	 * kept. The item's id comes back as item_id.
	 */
	static JSONObject addItem(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		if (item == null) {
			item = newItem(call, user);
		}
		copy(call, item, ADD_FIELDS);
		return Call.ok().put("item_id", String.valueOf(item.id));
	}

	/**
	 * The caller's item pro_id to edit, as item_info; none when the caller starts a new one.
	 */
	static JSONObject editItem(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		return item == null ? Call.ok() : Call.ok().put("item_info", info(call, item));
	}

	/**
	 * The item item_id as item_info.
	 */
	static JSONObject item(Call call) throws Exception {
		Store.Item item = anyItem(call);
		return item == null ? noItem() : Call.ok().put("item_info", info(call, item));
	}

	/**
	 * A task's fields (or a product's prices) for the caller's item item_id; without an item_id a
	 * new task. The item's id comes back as item_id.
	 */
	static JSONObject updateTradeInfo(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item;
		if (call.param("item_id").isEmpty()) {
			item = newItem(call, user);
			item.fields.put("product_type", "task");
		} else if ((item = ownItem(call, user)) == null) {
			return noItem();
		}
		copy(call, item, TRADE_FIELDS);
		return Call.ok().put("item_id", String.valueOf(item.id));
	}

	/**
	 * Keeps the fields sent for the caller's item item_id (or pro_id).
	 */
	private static StubServer.Handler update(final String... fields) {
		return call -> {
			Store.User user = call.user();
			if (user == null) {
				return Call.notLoggedIn();
			}
			Store.Item item = ownItem(call, user);
			if (item == null) {
				return noItem();
			}
			copy(call, item, fields);
			return Call.ok();
		};
	}

	/**
	 * Photos for the caller's item pro_id, added to its photos; with udp_key "stepN_image" the
	 * last one is also task step N's picture. Their ids come back as result, comma-separated.
	 */
	static JSONObject uploadPhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		if (item == null) {
			return noItem();
		}
		StringBuilder ids = new StringBuilder();
		for (String url : call.keepUploads()) {
			long id = call.store.nextId();
			item.photos.add(new JSONObject().put("id", String.valueOf(id)).put("url", url));
			ids.append(ids.length() == 0 ? "" : ",").append(id);
			String key = call.param("udp_key");
			if (key.matches("step\\d+_image")) {
				int pos = Integer.parseInt(key.replaceAll("\\D", ""));
				if (pos < item.steps.size()) {
					item.steps.get(pos).put("image", String.valueOf(id));
				}
			}
		}
		return Call.ok().put("result", ids.toString());
	}

	/**
	 * The photos uploaded for the caller's item pro_id (pro_photos) are its photos already.
	 */
	static JSONObject updatePhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		return ownItem(call, user) == null ? noItem() : Call.ok();
	}

	/**
	 * The photos of item item_id as result_list [{id, url}].
	 */
	static JSONObject photos(Call call) throws Exception {
		Store.Item item = anyItem(call);
		return item == null ? noItem() : Call.ok().put("result_list", new JSONArray(item.photos));
	}

	/**
	 * Removes photo photo_id from the caller's item pro_id.
	 */
	static JSONObject removePhoto(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		if (item == null) {
			return noItem();
		}
		for (int i = 0; i < item.photos.size(); i++) {
			if (item.photos.get(i).getString("id").equals(call.param("photo_id"))) {
				item.photos.remove(i);
				return Call.ok();
			}
		}
		return Call.fail("photo_id", "没有这张图片");
	}

	/**
	 * A video upload; its address comes back as result, for /app/updateitemvideo.
	 */
	static JSONObject uploadVideo(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		List<String> urls = call.keepUploads();
		return urls.isEmpty() ? Call.fail("result", "没有视频") : Call.ok().put("result", urls.get(0));
	}

	/**
	 * Removes the video of the caller's item pro_id.
	 */
	static JSONObject removeVideo(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		if (item == null) {
			return noItem();
		}
		item.fields.put("video_url", "");
		return Call.ok();
	}

	/**
	 * Sets entry pos of a list to entry (pos = its size adds it at the end).
	 */
	private static boolean set(List<JSONObject> list, String pos, JSONObject entry) {
		int at = pos.matches("\\d+") ? Integer.parseInt(pos) : -1;
		if (at < 0 || at > list.size()) {
			return false;
		}
		if (at == list.size()) {
			list.add(entry);
		} else {
			list.set(at, entry);
		}
		return true;
	}

	private static boolean remove(List<JSONObject> list, String pos) {
		int at = pos.matches("\\d+") ? Integer.parseInt(pos) : -1;
		if (at < 0 || at >= list.size()) {
			return false;
		}
		list.remove(at);
		return true;
	}

	/**
	 * Swaps entry pos with its neighbour above (tag -1) or below (tag 1).
	 */
	private static boolean move(List<JSONObject> list, String pos, String tag) {
		int at = pos.matches("\\d+") ? Integer.parseInt(pos) : -1;
		int to = at + ("-1".equals(tag) ? -1 : 1);
		if (at < 0 || at >= list.size() || to < 0 || to >= list.size()) {
			return false;
		}
		Collections.swap(list, at, to);
		return true;
	}

	private static JSONObject done(boolean done) throws Exception {
		return done ? Call.ok() : Call.fail("pos", "没有这一项");
	}

	/**
	 * Link pos {title, link} of the caller's item item_id.
	 */
	static JSONObject updateLink(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		if (item == null) {
			return noItem();
		}
		return done(set(item.links, call.param("pos"),
				new JSONObject().put("title", call.param("title")).put("link", call.param("link"))));
	}

	static JSONObject removeLink(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		return item == null ? noItem() : done(remove(item.links, call.param("pos")));
	}

	static JSONObject moveLink(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		return item == null ? noItem() : done(move(item.links, call.param("pos"), call.param("tag")));
	}

	/**
	 * Task step pos {tag, note (desc_inp), data (data_inp)} of the caller's item item_id; a
	 * step's picture stays.
	 */
	static JSONObject updateStep(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		if (item == null) {
			return noItem();
		}
		String pos = call.param("pos");
		JSONObject step = pos.matches("\\d+") && Integer.parseInt(pos) < item.steps.size()
				? item.steps.get(Integer.parseInt(pos)) : new JSONObject();
		step.put("tag", call.param("tag")).put("note", call.param("desc_inp")).put("data", call.param("data_inp"));
		return done(set(item.steps, pos, step));
	}

	static JSONObject removeStep(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		return item == null ? noItem() : done(remove(item.steps, call.param("pos")));
	}

	static JSONObject moveStep(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		return item == null ? noItem() : done(move(item.steps, call.param("pos"), call.param("tag")));
	}

	/**
	 * What a task of quantity times price costs its poster: t_a, the rewards and the platform's
	 * part (plat_fee) together.
	 */
	static JSONObject calculateRecharge(Call call) throws Exception {
		double rewards = Double.parseDouble(call.param("quantity")) * Double.parseDouble(call.param("price"));
		double fee = rewards * PLATFORM_RATE;
		return Call.ok().put("t_a", String.format("%.2f", rewards + fee)).put("plat_fee", String.format("%.2f", fee));
	}

	/**
	 * Pays the recharge of the caller's task item_id from their post balance. The store keeps no
	 * balances, so only a task with nothing to pay is marked paid.
	 */
	static JSONObject rechargeFromBalance(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call, user);
		if (item == null) {
			return noItem();
		}
		if (item.fields.optString("recharge").matches("[0.]*")) {
			item.fields.put("recharge_payed", "1");
			return Call.ok();
		}
		return Call.fail("balance", "余额不足");
	}
}
