package com.xyz.stub.server;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
			"time_before_after_text", "guaranteeAmount", "post_date_passed", "lottery_picked", "lottery_result" };
	private static final String[] ZERO_KEYS = { "sold_count", "recharge_payed", "hasOldStepData",
			"check_time_status", "first_auction", "part_count", "earn_count", "offer_count", "check_count" };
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
	private static final String[] ADD_FIELDS = join(new String[] { "biz_id", "cat", "title", "desc", "tags", "prices",
			"boundary_prices", "price_ori", "dfee", "inventory", "item_type", "product_type", "max_count", "supports",
			"post_time", "check_time", "recharge" }, LOCATION, TIME, AUCTION);
	/**
	 * What ProductTradeSetActivity (prices) and ProductTaskSetActivity (a whole task) send to
	 * /profile/app/updatetradeinfo.
	 */
	private static final String[] TRADE_FIELDS = join(new String[] { "biz_id", "item_type", "title", "desc", "prices",
			"boundary_prices", "inventory", "post_time", "check_time", "max_count", "supports", "recharge", "cat",
			"tags" }, TIME, AUCTION);
	/**
	 * The platform's part of a task's recharge (/app/calculaterecharge).
	 */
	private static final double PLATFORM_RATE = 0.1;
	/**
	 * The parts of an item reviewed on its page (review_field), and the verdicts on each.
	 */
	private static final String[] PARTS = { "title", "desc", "pic", "video", "price" };
	private static final String[] VERDICTS = { "good", "normal", "bad" };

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
		StubServer.Handler updateVideo = update("video_url");
		routes.put("/app/updateitemvideo", c -> "material".equals(c.param("entry_type")) ? Materials.addVideo(c) : updateVideo.handle(c)); // AddProductActivity, EditProductVideosActivity (a material's: Materials)
		routes.put("/app/uploaditemphotos", c -> "photo".equals(c.param("entry_type")) ? Materials.addPhotos(c) : uploadPhotos(c)); // AddProductActivity, EditProductPhotosActivity (a material's: Materials), ProductLocSetActivity, TaskPhotoUploadDirPhotosActivity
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
		routes.put("/app/search", Products::search);                  // SearchTxActivity, SearchActivity
		routes.put("/sh/topsearches", Products::topSearches);         // TopSearchesWS: SearchHintActivity
		routes.put("/app/item/relatives", Products::relatives);       // ProductActivity, TaskActivity, Task20Activity
		routes.put("/app/addfavorite", c -> toggle(c, true));         // ProductActivity, Task20Activity, TaskActivity, ActivityBase.favPro, ListActivityBase.favPro
		routes.put("/app/like", c -> toggle(c, false));               // ProductActivity, Task20Activity, TaskActivity
		routes.put("/app/addreview", Products::addVerdict);           // ProductActivity, Task20Activity, TaskActivity
		routes.put("/ws/submit_review", Products::submitReview);      // WriteAReviewWS: WriteAReviewActivity
		routes.put("/ws/pro_reviews", Products::reviews);             // ShowProductReviewsWS: ProductReviewsActivity
		routes.put("/ws/pro_review", Products::review);               // ShowProductReviewWS: ProductReviewActivity
		routes.put("/ws/vote_review", Products::voteReview);          // VoteReviewWS: ProductReviewActivity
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
	private static Store.Item newItem(Call call, Store.User user) throws Exception {
		Store.Item item = new Store.Item();
		item.id = call.store.nextId();
		item.owner = user.id;
		item.added = System.currentTimeMillis();
		item.fields.put("on_shelf", "1");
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
	 * The item as the screens read it (item_info), for the caller: whether they keep it among
	 * their favourites, like it and follow its owner, and their verdicts on its parts; whether it
	 * is a lottery task (Orders.isLottery) and the order drawn.
	 */
	static JSONObject info(Call call, Store.Item item) throws Exception {
		JSONObject info = new JSONObject();
		for (String key : BLANK_KEYS) {
			info.put(key, "");
		}
		for (String key : ZERO_KEYS) {
			info.put(key, "0");
		}
		for (Iterator<String> keys = item.fields.keys(); keys.hasNext();) {
			String key = keys.next();
			info.put(key, item.fields.get(key));
		}
		Store.User adder = call.store.users.get(item.owner);
		Store.User user = call.user();
		long caller = user == null ? 0 : user.id;
		JSONArray verdicts = new JSONArray();
		for (String part : PARTS) {
			Map<Long, String> byUser = item.verdicts.containsKey(part) ? item.verdicts.get(part) : new HashMap<Long, String>();
			JSONObject verdict = new JSONObject().put("name", part).put("reviewed", byUser.containsKey(caller) ? "1" : "0")
					.put("review", byUser.containsKey(caller) ? byUser.get(caller) : "");
			for (String kind : VERDICTS) {
				verdict.put(kind + "_review", String.valueOf(Collections.frequency(byUser.values(), kind)));
			}
			verdicts.put(verdict);
		}
		return info.put("id", String.valueOf(item.id))
				.put("price", info.getString("prices"))
				.put("boundary_price", info.getString("boundary_prices"))
				.put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.added)))
				.put("adder_id", String.valueOf(adder.id))
				.put("adder_name", adder.nickname.isEmpty() ? adder.name : adder.nickname)
				.put("adder_avatar", adder.photo)
				.put("adder_photo", adder.photo)
				.put("adder_followed", call.store.followsOf(caller).contains(adder.id) ? "1" : "0")
				.put("faved", item.favs.contains(caller) ? "1" : "0")
				.put("liked", item.likes.contains(caller) ? "1" : "0")
				.put("favs_count", String.valueOf(item.favs.size()))
				.put("likes_count", String.valueOf(item.likes.size()))
				.put("views_count", String.valueOf(item.views))
				.put("check_count", String.valueOf(call.store.checks.values().stream().filter(c -> c.itemId == item.id).count()))
				.put("offer_count", String.valueOf(call.store.offers.values().stream().filter(o -> o.itemId == item.id).count()))
				.put("my_post_balance", call.store.balance(caller, "recharge"))
				.put("time_before_after", String.valueOf(stage(info, "time_begins", "time_ends")))
				.put("before_after", String.valueOf(stage(info, "auction_begins", "auction_ends")))
				.put("post_time_status", open(info.getString("post_time"), item.added) ? "1" : "0")
				.put("photos", new JSONArray(item.photos))
				.put("cover_photos", new JSONArray(item.covers))
				.put("links", new JSONArray(item.links))
				.put("steps", new JSONArray(item.steps))
				.put("step_count", String.valueOf(item.steps.size()))
				.put("reviews", verdicts)
				.put("is_lottery", Orders.isLottery(item) ? "1" : "0");
	}

	/**
	 * Where now stands against the time between prefix_date and _time fields: 0 before the
	 * begin, 1 between, 2 after the end (a blank begin or end sets no bound).
	 */
	private static int stage(JSONObject info, String begins, String ends) throws Exception {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		String begin = (info.getString(begins + "_date") + " " + info.getString(begins + "_time")).trim();
		String end = (info.getString(ends + "_date") + " " + info.getString(ends + "_time")).trim();
		return !info.getString(begins + "_date").isEmpty() && now.compareTo(begin) < 0 ? 0
				: !info.getString(ends + "_date").isEmpty() && now.compareTo(end) > 0 ? 2 : 1;
	}

	/**
	 * Whether a task added at added still takes part in its post time (3h, 12h, 24h, 3d, 7d; n or
	 * none: no limit).
	 */
	private static boolean open(String postTime, long added) {
		if (!postTime.matches("\\d+[hd]")) {
			return true;
		}
		long hours = Long.parseLong(postTime.substring(0, postTime.length() - 1)) * (postTime.endsWith("d") ? 24 : 1);
		return System.currentTimeMillis() < added + hours * 3600 * 1000;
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
		Store.Item item = anyItem(call);
		if (item != null && item.owner != user.id) {
			return noItem();
		} else if (item == null) {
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
	 * The item item_id as item_info, with the caller's phone and pay account type (pa_type); a
	 * look by another user than its owner counts as a view.
	 */
	static JSONObject item(Call call) throws Exception {
		Store.Item item = anyItem(call);
		if (item == null) {
			return noItem();
		}
		Store.User user = call.user();
		if (user == null || user.id != item.owner) {
			item.views++;
		}
		if (user != null && user.id != item.owner) { // the caller's browse history (Favs)
			Set<Long> viewed = call.store.viewedItems.computeIfAbsent(user.id, id -> new LinkedHashSet<Long>());
			viewed.remove(item.id);
			viewed.add(item.id);
		}
		return Call.ok().put("item_info", info(call, item)).put("phone", user == null ? "" : user.phone)
				.put("pa_type", user == null ? "" : call.store.profileOf(user.id).optString("pa_type"));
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
	 * Photos for the caller's item pro_id, added to its photos (its covers for entry_type
	 * cover); with udp_key "stepN_image" the last one is also task step N's picture. Their ids
	 * come back as result, comma-separated.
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
			photos(call, item).add(new JSONObject().put("id", String.valueOf(id)).put("url", url));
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
	 * The item's photos, or its covers for entry_type cover.
	 */
	private static List<JSONObject> photos(Call call, Store.Item item) {
		return "cover".equals(call.param("entry_type")) ? item.covers : item.photos;
	}

	/**
	 * The photos (covers for entry_type cover) of item item_id as result_list [{id, url}].
	 */
	static JSONObject photos(Call call) throws Exception {
		Store.Item item = anyItem(call);
		return item == null ? noItem() : Call.ok().put("result_list", new JSONArray(photos(call, item)));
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
		for (List<JSONObject> photos : Arrays.asList(item.photos, item.covers)) {
			for (int i = 0; i < photos.size(); i++) {
				if (photos.get(i).getString("id").equals(call.param("photo_id"))) {
					photos.remove(i);
					return Call.ok();
				}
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
	 * Pays the recharge of the caller's task item_id from their post balance (the wallet's
	 * recharge account) and marks it paid; refused when the balance is short.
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
		String recharge = item.fields.optString("recharge").isEmpty() ? "0" : item.fields.optString("recharge");
		if (Double.parseDouble(call.store.balance(user.id, "recharge")) < Double.parseDouble(recharge)) {
			return Call.fail("balance", "余额不足");
		}
		call.store.addTransaction(user.id, "recharge", "task", "-", recharge);
		item.fields.put("recharge_payed", "1");
		return Call.ok();
	}

	/**
	 * Whether the item is among the product_type (tx: products, task: tasks) on shelf, in the
	 * category filter_by_category (or one below it), with the keyword filter_by_keyword in its
	 * title, description or tags.
	 */
	private static boolean found(Call call, Store.Item item) throws Exception {
		String keyword = call.param("filter_by_keyword").toLowerCase();
		String text = (item.fields.optString("title") + " " + item.fields.optString("desc") + " "
				+ item.fields.optString("tags")).toLowerCase();
		return call.param("product_type").equals(item.fields.optString("product_type"))
				&& "1".equals(item.fields.optString("on_shelf")) && text.contains(keyword)
				&& (call.param("filter_by_category").isEmpty() || inCategory(call.store.seed.getJSONArray("categories"),
						item.fields.optString("cat_ids"), call.param("filter_by_category")));
	}

	/**
	 * Whether one of the comma-separated category ids is cat or lies below it (by the seed's
	 * parent_id).
	 */
	static boolean inCategory(JSONArray cats, String ids, String cat) throws Exception {
		for (String id : ids.split(",")) {
			for (String at = id; !at.isEmpty() && !"0".equals(at);) {
				if (at.equals(cat)) {
					return true;
				}
				String parent = "";
				for (int i = 0; i < cats.length(); i++) {
					if (cats.getJSONObject(i).getString("id").equals(at)) {
						parent = cats.getJSONObject(i).optString("parent_id");
					}
				}
				at = parent;
			}
		}
		return false;
	}

	/**
	 * The items found (see found), newest first (most viewed first for sort viewcount_desc), paged
	 * by s and l: result_list (and rl) and result_count. A keyword searched for is counted for
	 * /sh/topsearches.
	 */
	static JSONObject search(Call call) throws Exception {
		String keyword = call.param("filter_by_keyword").trim();
		if (!keyword.isEmpty() && call.param("s").matches("0?")) {
			call.store.itemSearches.put(keyword, call.store.itemSearches.containsKey(keyword) ? call.store.itemSearches.get(keyword) + 1 : 1);
		}
		List<Store.Item> found = new ArrayList<Store.Item>();
		for (Store.Item item : call.store.items.values()) {
			if (found(call, item)) {
				found.add(0, item);
			}
		}
		if ("viewcount_desc".equals(call.param("sort"))) {
			found.sort((a, b) -> b.views - a.views);
		}
		JSONArray rows = new JSONArray();
		for (Store.Item item : found) {
			rows.put(info(call, item));
		}
		JSONArray page = call.page(rows);
		return Call.ok().put("result_list", page).put("rl", page).put("result_count", String.valueOf(found.size()));
	}

	/**
	 * The keywords searched for most, at most l, as rl [{id, keyword}].
	 */
	static JSONObject topSearches(Call call) throws Exception {
		List<String> keywords = new ArrayList<String>(call.store.itemSearches.keySet());
		keywords.sort((a, b) -> call.store.itemSearches.get(b) - call.store.itemSearches.get(a));
		JSONArray rows = new JSONArray();
		for (String keyword : keywords) {
			rows.put(new JSONObject().put("id", String.valueOf(rows.length() + 1)).put("keyword", keyword));
		}
		return Call.ok().put("rl", call.page(rows));
	}

	/**
	 * Other items on shelf of the same kind sharing a category with item item_id, newest first,
	 * at most 10, as rrl.
	 */
	static JSONObject relatives(Call call) throws Exception {
		Store.Item item = anyItem(call);
		if (item == null) {
			return noItem();
		}
		JSONArray rows = new JSONArray();
		List<Store.Item> all = new ArrayList<Store.Item>(call.store.items.values());
		Collections.reverse(all);
		for (Store.Item other : all) {
			boolean shared = false;
			for (String cat : item.fields.optString("cat_ids").split(",")) {
				shared |= !cat.isEmpty() && ("," + other.fields.optString("cat_ids") + ",").contains("," + cat + ",");
			}
			if (other != item && shared && rows.length() < 10 && "1".equals(other.fields.optString("on_shelf"))
					&& item.fields.optString("product_type").equals(other.fields.optString("product_type"))) {
				rows.put(info(call, other));
			}
		}
		return Call.ok().put("rrl", rows);
	}

	/**
	 * Adds item item_id to the caller's favourites (fav) or likes, or takes it out when it is in
	 * them; the count comes back as fav_count or like_count.
	 */
	private static JSONObject toggle(Call call, boolean fav) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = anyItem(call);
		if (item == null) {
			return noItem();
		}
		Set<Long> users = fav ? item.favs : item.likes;
		if (!users.remove(user.id)) {
			users.add(user.id);
		}
		return Call.ok().put(fav ? "fav_count" : "like_count", String.valueOf(users.size()));
	}

	/**
	 * The caller's verdict review (good, normal, bad) on the part review_field of item item_id;
	 * the verdicts on every part come back as reviews.
	 */
	static JSONObject addVerdict(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = anyItem(call);
		String part = call.param("review_field");
		if (item == null) {
			return noItem();
		}
		if (!Arrays.asList(PARTS).contains(part) || !Arrays.asList(VERDICTS).contains(call.param("review"))) {
			return Call.fail("review", "请选择评价");
		}
		if (!item.verdicts.containsKey(part)) {
			item.verdicts.put(part, new HashMap<Long, String>());
		}
		item.verdicts.get(part).put(user.id, call.param("review"));
		return Call.ok().put("reviews", info(call, item).get("reviews"));
	}

	/**
	 * A review of item ri by the caller: rating r (1 to 5), text d, type rt. Its id comes back
	 * as d_i.
	 */
	static JSONObject submitReview(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (!call.store.items.containsKey(call.id("ri"))) {
			return noItem();
		}
		if (!call.param("r").matches("[1-5]") || call.param("d").length() < 10) {
			return Call.fail("review", "请选择评分，评论不能少于10个字符");
		}
		Store.Review review = new Store.Review();
		review.id = call.store.nextId();
		review.itemId = call.id("ri");
		review.userId = user.id;
		review.rating = call.param("r");
		review.text = call.param("d");
		review.type = call.param("rt");
		review.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		call.store.reviews.put(review.id, review);
		return Call.ok().put("d_i", String.valueOf(review.id));
	}

	/**
	 * A review as the review screens read it: "<@>"-joined id, text, rating, time, reviewer id,
	 * name and photo, the reviewer's friends and reviews, the useful, funny and cool votes, its
	 * type, the item's id and title; texts URL-encoded.
	 */
	private static String record(Call call, Store.Review review) throws Exception {
		Store.User user = call.store.users.get(review.userId);
		int written = 0;
		for (Store.Review other : call.store.reviews.values()) {
			written += other.userId == review.userId ? 1 : 0;
		}
		String[] cols = { String.valueOf(review.id), encode(review.text), review.rating, review.time,
				String.valueOf(user.id), encode(user.nickname.isEmpty() ? user.name : user.nickname), user.photo,
				String.valueOf(call.store.followsOf(user.id).size()), String.valueOf(written), votes(review, "useful"),
				votes(review, "funny"), votes(review, "cool"), review.type, String.valueOf(review.itemId),
				encode(call.store.items.get(review.itemId).fields.optString("title")) };
		return String.join("<@>", cols);
	}

	private static String encode(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	private static String votes(Store.Review review, String type) {
		return String.valueOf(review.votes.containsKey(type) ? review.votes.get(type).size() : 0);
	}

	/**
	 * The reviews of item pro_id, newest first, paged by s and l: pro_reviews (records joined by
	 * ",") and result_count.
	 */
	static JSONObject reviews(Call call) throws Exception {
		JSONArray records = new JSONArray();
		List<Store.Review> all = new ArrayList<Store.Review>(call.store.reviews.values());
		Collections.reverse(all);
		for (Store.Review review : all) {
			if (review.itemId == call.id("pro_id")) {
				records.put(record(call, review));
			}
		}
		JSONArray page = call.page(records);
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < page.length(); i++) {
			joined.append(i == 0 ? "" : ",").append(page.getString(i));
		}
		return Call.ok().put("pro_reviews", joined.toString()).put("result_count", String.valueOf(records.length()));
	}

	/**
	 * Review r_id as pro_review.
	 */
	static JSONObject review(Call call) throws Exception {
		Store.Review review = call.store.reviews.get(call.id("r_id"));
		return review == null ? Call.fail("404", "没有这条评价") : Call.ok().put("pro_review", record(call, review));
	}

	/**
	 * The caller's vote vt (useful, funny, cool) for review r_id, once each; the votes of that
	 * type come back as vote_count, with vote_type.
	 */
	static JSONObject voteReview(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Review review = call.store.reviews.get(call.id("r_id"));
		String type = call.param("vt");
		if (review == null) {
			return Call.fail("404", "没有这条评价");
		}
		if (!review.votes.containsKey(type)) {
			review.votes.put(type, new HashSet<Long>());
		}
		review.votes.get(type).add(user.id);
		return Call.ok().put("vote_count", votes(review, type)).put("vote_type", type);
	}
}
