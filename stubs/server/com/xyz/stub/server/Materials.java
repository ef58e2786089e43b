package com.xyz.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the checks and offers buyers ask of products
 * (the product's owner is the seller who answers them), and the sellers' materials (photos and
 * videos) and albums of them, which a seller sends to a check for its buyer to see. Kept in
 * Store.checks, offers, materials and albums. The feed (FeedHomeActivity) lists the offers and
 * checks.
 */
class Materials {
	/**
	 * The ratings a buyer gives a finished check (check_buyer_review_box's tags).
	 */
	private static final List<String> RATINGS = Arrays.asList("very_good", "good", "not_good");

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/app/checks/addcheck", Materials::addCheck);          // ActivityBase, ListActivityBase (popupItemCheckDialog): ProductActivity, TaskActivity, Task20Activity
		routes.put("/app/offers/addoffer", Materials::addOffer);          // ActivityBase, ListActivityBase (popupItemOfferDialog): the same
		routes.put("/profile/checks/myitems", c -> checks(c, true));      // check.ListActivity (buyer): TabChecksActivity
		routes.put("/profile/checks/myinbounditems", c -> checks(c, false)); // check.ListActivity (seller): TabChecksActivity
		routes.put("/profile/checks/udpcheck", Materials::updateCheck);   // ListActivityBase.popupCheckOptDialog
		routes.put("/profile/checks/addreview", Materials::reviewCheck);  // ListActivityBase.popupCheckReviewOptDialog
		routes.put("/profile/checks/sendmaterial", Materials::send);      // material.ListActivity (opt send): SendMaterialActivity
		routes.put("/profile/offers/myitems", c -> offers(c, true));      // offer.ListActivity (buyer): TabOffersActivity
		routes.put("/profile/offers/myinbounditems", c -> offers(c, false)); // offer.ListActivity (seller): TabOffersActivity
		routes.put("/profile/offers/udpoffer", Materials::updateOffer);   // ListActivityBase.popupOfferOptDialog
		routes.put("/profile/offers/lockoffer", Materials::lockOffer);    // ListActivityBase.popupOfferOptDialog (buyer)
		routes.put("/profile/materials/addalbum", Materials::addAlbum);   // MaterialAddedActivity
		routes.put("/profile/materials/listalbum", Materials::albums);    // material.ListListActivity
		routes.put("/profile/materials/updatealbum", c -> edit(c, true)); // material.ListListActivity
		routes.put("/profile/materials/removealbum", c -> remove(c, true)); // material.ListListActivity
		routes.put("/profile/materials/list", Materials::list);           // material.ListActivity
		routes.put("/profile/materials/updateitem", c -> edit(c, false)); // material.ListActivity
		routes.put("/profile/materials/removeitem", c -> remove(c, false)); // material.ListActivity
		routes.put("/profile/materials/album", Materials::sent);          // check.MaterialListActivity
		routes.put("/feeds/search", Materials::feeds);                    // FeedHomeActivity
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	private static long owner(Call call, long itemId) {
		Store.Item item = call.store.items.get(itemId);
		return item == null ? 0 : item.owner;
	}

	/**
	 * Whether the user is the buyer or the seller (the product's owner) of a check or offer.
	 */
	private static boolean party(Call call, Store.User user, long buyer, long itemId) {
		return buyer == user.id || owner(call, itemId) == user.id;
	}

	/**
	 * What a check or offer row starts with: its id, its adder (adder_id, adder_name), time and
	 * product (item_id, and product as item_info gives it).
	 */
	private static JSONObject row(Call call, long id, long adderId, long added, long itemId) throws Exception {
		Store.User adder = call.store.users.get(adderId);
		return new JSONObject().put("id", String.valueOf(id)).put("item_id", String.valueOf(itemId))
				.put("adder_id", String.valueOf(adderId))
				.put("adder_name", adder.nickname.isEmpty() ? adder.name : adder.nickname)
				.put("add_time_format", time(added))
				.put("product", Products.info(call, call.store.items.get(itemId)));
	}

	/**
	 * Rows, newest first, paged by s and l as result_list, with result_count.
	 */
	private static JSONObject listed(Call call, List<JSONObject> rows) throws Exception {
		Collections.reverse(rows);
		return Call.ok().put("result_list", call.page(new JSONArray(rows))).put("result_count", String.valueOf(rows.size()));
	}

	/**
	 * A check of product product_id for the caller: check_type (1 offline, else online) and the
	 * reason note. Its id comes back as check_id.
	 */
	static JSONObject addCheck(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (!call.store.items.containsKey(call.id("product_id"))) {
			return Call.fail("404", "没有这个商品");
		}
		Store.Check check = new Store.Check();
		check.id = call.store.nextId();
		check.buyer = user.id;
		check.itemId = call.id("product_id");
		check.checkType = "1".equals(call.param("check_type")) ? "1" : "0";
		check.note = call.param("note");
		check.postType = "private".equals(call.param("post_type")) ? "private" : "public";
		check.added = System.currentTimeMillis();
		call.store.checks.put(check.id, check);
		return Call.ok().put("check_id", String.valueOf(check.id));
	}

	/**
	 * An offer of the caller for product product_id: offer_price (a price, or the percent off
	 * for offer_type percent) above 0, the price it had (current_price) and a note. Its id comes
	 * back as offer_id.
	 */
	static JSONObject addOffer(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (!call.store.items.containsKey(call.id("product_id"))) {
			return Call.fail("404", "没有这个商品");
		}
		if (!call.param("offer_price").matches("\\d+(\\.\\d+)?") || Double.parseDouble(call.param("offer_price")) <= 0) {
			return Call.fail("offer_price", "请输入价格");
		}
		Store.Offer offer = new Store.Offer();
		offer.id = call.store.nextId();
		offer.buyer = user.id;
		offer.itemId = call.id("product_id");
		offer.offerType = "percent".equals(call.param("offer_type")) ? "percent" : "price";
		offer.price = call.param("offer_price");
		offer.current = call.param("current_price");
		offer.note = call.param("note");
		offer.postType = "private".equals(call.param("post_type")) ? "private" : "public";
		offer.added = System.currentTimeMillis();
		call.store.offers.put(offer.id, offer);
		return Call.ok().put("offer_id", String.valueOf(offer.id));
	}

	/**
	 * The checks the caller asked (mine) or those of the caller's products, of product item_id
	 * when sent.
	 */
	static JSONObject checks(Call call, boolean mine) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Check check : call.store.checks.values()) {
			if ((mine ? check.buyer == user.id : owner(call, check.itemId) == user.id)
					&& (call.id("item_id") == 0 || call.id("item_id") == check.itemId)) {
				JSONObject row = row(call, check.id, check.buyer, check.added, check.itemId).put("check_type", check.checkType)
						.put("status", check.status).put("note", check.note);
				rows.add(check.review == null ? row : row.put("item_review", check.review));
			}
		}
		return listed(call, rows);
	}

	/**
	 * The offers the caller made (mine) or those for the caller's products, of product item_id
	 * when sent.
	 */
	static JSONObject offers(Call call, boolean mine) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Offer offer : call.store.offers.values()) {
			if ((mine ? offer.buyer == user.id : owner(call, offer.itemId) == user.id)
					&& (call.id("item_id") == 0 || call.id("item_id") == offer.itemId)) {
				rows.add(row(call, offer.id, offer.buyer, offer.added, offer.itemId).put("offer_type", offer.offerType)
						.put("offer_price", offer.price).put("current_price", offer.current).put("status", offer.status)
						.put("note", offer.note).put("reply_note", offer.replyNote));
			}
		}
		return listed(call, rows);
	}

	/**
	 * Every offer and check, newest first, as the feed's rows (FeedListAdapter): item_type offers
	 * or checks, the adder's avatar, whether the caller follows them (followed), add_time, the
	 * product, and offer {offer_type, offer_price, current_price, post_type} or check {check_type
	 * offline or online, post_type}. filter_by_offer keeps only offers, filter_by_check only checks
	 * (both or neither: all), filter_by_category only rows whose product is of that category or one
	 * below it.
	 */
	static JSONObject feeds(Call call) throws Exception {
		long me = call.user() == null ? 0 : call.user().id;
		boolean byOffer = !call.param("filter_by_offer").isEmpty(), byCheck = !call.param("filter_by_check").isEmpty();
		List<Long> ids = new ArrayList<Long>();
		if (byOffer || !byCheck) {
			ids.addAll(call.store.offers.keySet());
		}
		if (byCheck || !byOffer) {
			ids.addAll(call.store.checks.keySet());
		}
		Collections.sort(ids);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		String category = call.param("filter_by_category");
		for (long id : ids) {
			Store.Offer offer = call.store.offers.get(id);
			Store.Check check = call.store.checks.get(id);
			Store.Item item = call.store.items.get(offer != null ? offer.itemId : check.itemId);
			if (!category.isEmpty() && !Products.inCategory(call.store.seed.getJSONArray("categories"),
					item.fields.optString("cat_ids"), category)) {
				continue;
			}
			JSONObject row = offer != null ? row(call, id, offer.buyer, offer.added, offer.itemId).put("item_type", "offers")
					.put("offer", new JSONObject().put("offer_type", offer.offerType).put("offer_price", offer.price)
							.put("current_price", offer.current).put("post_type", offer.postType))
					: row(call, id, check.buyer, check.added, check.itemId).put("item_type", "checks")
							.put("check", new JSONObject().put("check_type", "1".equals(check.checkType) ? "offline" : "online")
									.put("post_type", check.postType));
			Store.User adder = call.store.users.get(row.getLong("adder_id"));
			rows.add(row.put("adder_avatar", adder.photo).put("add_time", row.getString("add_time_format"))
					.put("followed", call.store.followsOf(me).contains(adder.id) ? "1" : "0"));
		}
		return listed(call, rows);
	}

	/**
	 * Check check_id of the caller (its buyer or seller), null for none.
	 */
	private static Store.Check check(Call call, Store.User user) {
		Store.Check check = call.store.checks.get(call.id("check_id"));
		return check != null && party(call, user, check.buyer, check.itemId) ? check : null;
	}

	/**
	 * The new status item_status of check check_id: its buyer finishes (3) or cancels (4) it, its
	 * seller prechecks (1), checks (2) or cancels it. The status comes back as item_status, with
	 * the check's id as item_check.
	 */
	static JSONObject updateCheck(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Check check = check(call, user);
		if (check == null) {
			return Call.fail("404", "没有这个验货");
		}
		String allowed = (check.buyer == user.id ? "34" : "") + (owner(call, check.itemId) == user.id ? "124" : "");
		if (!call.param("item_status").matches("[" + allowed + "]")) {
			return Call.fail("item_status", "请选择状态");
		}
		check.status = call.param("item_status");
		return Call.ok().put("item_check", String.valueOf(check.id)).put("item_status", check.status);
	}

	/**
	 * The buyer's rating review_type (very_good, good, not_good) and text note of check check_id.
	 */
	static JSONObject reviewCheck(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Check check = check(call, user);
		if (check == null || check.buyer != user.id) {
			return Call.fail("404", "没有这个验货");
		}
		if (!RATINGS.contains(call.param("review_type"))) {
			return Call.fail("review_type", "请选择评价");
		}
		check.review = new JSONObject().put("rating", call.param("review_type")).put("review", call.param("note"));
		return Call.ok();
	}

	/**
	 * The seller's material (item_type material) or album (album) item_id, sent to check
	 * check_id of their product.
	 */
	static JSONObject send(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Check check = check(call, user);
		if (check == null || owner(call, check.itemId) != user.id) {
			return Call.fail("404", "没有这个验货");
		}
		Store.Material material = call.store.materials.get(call.id("item_id"));
		Store.Album album = call.store.albums.get(call.id("item_id"));
		if ("material".equals(call.param("item_type")) && material != null && material.owner == user.id) {
			check.materials.add(material.id);
		} else if ("album".equals(call.param("item_type")) && album != null && album.owner == user.id) {
			check.albums.add(album.id);
		} else {
			return Call.fail("404", "没有这个素材");
		}
		return Call.ok();
	}

	/**
	 * The materials sent to check item_id (one by one or in an album), for its buyer or seller,
	 * as check.MaterialListActivity shows them: the check's rows, each with the material's photo
	 * or video for its product's and its title as note.
	 */
	static JSONObject sent(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Check check = call.store.checks.get(call.id("item_id"));
		if (check == null || !party(call, user, check.buyer, check.itemId)) {
			return Call.fail("404", "没有这个验货");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Material material : call.store.materials.values()) {
			if (check.materials.contains(material.id) || check.albums.contains(material.albumId)) {
				JSONObject row = row(call, material.id, material.owner, material.added, check.itemId);
				JSONArray photos = new JSONArray();
				if (!material.photo.isEmpty()) {
					photos.put(new JSONObject().put("url", material.photo));
				}
				row.getJSONObject("product").put("video_url", material.videoUrl).put("photos", photos);
				rows.add(row.put("check_type", check.checkType).put("status", check.status).put("note", material.title));
			}
		}
		return listed(call, rows);
	}

	/**
	 * Offer offer_id of the caller (its buyer or seller), null for none.
	 */
	private static Store.Offer offer(Call call, Store.User user) {
		Store.Offer offer = call.store.offers.get(call.id("offer_id"));
		return offer != null && party(call, user, offer.buyer, offer.itemId) ? offer : null;
	}

	/**
	 * The new status item_status of offer offer_id: its seller agrees (1) or refuses (2) with the
	 * note reply_note, its buyer cancels (3). The status comes back as item_status, with the
	 * offer's id as item_offer.
	 */
	static JSONObject updateOffer(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Offer offer = offer(call, user);
		if (offer == null) {
			return Call.fail("404", "没有这个议价");
		}
		String allowed = (offer.buyer == user.id ? "3" : "") + (owner(call, offer.itemId) == user.id ? "12" : "");
		if (!call.param("item_status").matches("[" + allowed + "]")) {
			return Call.fail("item_status", "请选择回复状态");
		}
		offer.status = call.param("item_status");
		if (!"3".equals(offer.status)) {
			offer.replyNote = call.param("reply_note");
		}
		return Call.ok().put("item_offer", String.valueOf(offer.id)).put("item_status", offer.status);
	}

	/**
	 * The buyer keeps the price of offer offer_id once the seller agreed to it; the product comes
	 * back as item_id, product_type and hasOldStepData.
	 */
	static JSONObject lockOffer(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Offer offer = offer(call, user);
		if (offer == null || offer.buyer != user.id) {
			return Call.fail("404", "没有这个议价");
		}
		if (!"1".equals(offer.status)) {
			return Call.fail("offer_id", "卖家还没有同意");
		}
		offer.locked = true;
		JSONObject product = Products.info(call, call.store.items.get(offer.itemId));
		return Call.ok().put("item_id", String.valueOf(offer.itemId)).put("product_type", product.getString("product_type"))
				.put("hasOldStepData", product.getString("hasOldStepData"));
	}

	private static Store.Material newMaterial(Call call, Store.User user, long productId) {
		Store.Material material = new Store.Material();
		material.id = call.store.nextId();
		material.owner = user.id;
		material.productId = productId;
		material.added = System.currentTimeMillis();
		call.store.materials.put(material.id, material);
		return material;
	}

	/**
	 * Photo materials of the caller for product pro_id (Products' /app/uploaditemphotos with
	 * entry_type photo): one for each upload; their ids come back as result, comma-separated.
	 */
	static JSONObject addPhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<String> ids = new ArrayList<String>();
		for (String url : call.keepUploads()) {
			Store.Material material = newMaterial(call, user, call.id("pro_id"));
			material.photo = url;
			ids.add(String.valueOf(material.id));
		}
		return Call.ok().put("result", String.join(",", ids));
	}

	/**
	 * A video material video_url of the caller for product item_id (Products' /app/updateitemvideo
	 * with entry_type material); its id comes back as item_ids.
	 */
	static JSONObject addVideo(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (call.param("video_url").isEmpty()) {
			return Call.fail("video_url", "没有视频");
		}
		Store.Material material = newMaterial(call, user, call.id("item_id"));
		material.videoUrl = call.param("video_url");
		return Call.ok().put("item_ids", String.valueOf(material.id));
	}

	/**
	 * A material as the lists read it; its photo as {url, url_normal}.
	 */
	private static JSONObject json(Store.Material material) throws Exception {
		JSONObject json = new JSONObject().put("id", String.valueOf(material.id)).put("title", material.title)
				.put("desc", material.desc).put("video_url", material.videoUrl)
				.put("item_id", String.valueOf(material.productId)).put("product_id", String.valueOf(material.productId))
				.put("item_type", material.photo.isEmpty() ? "video" : "photo")
				.put("album_id", String.valueOf(material.albumId)).put("add_time_format", time(material.added));
		return material.photo.isEmpty() ? json
				: json.put("photo", new JSONObject().put("url", material.photo).put("url_normal", material.photo));
	}

	/**
	 * An album of the caller for product pro_id: title, desc and the caller's materials items
	 * (ids, comma-separated), which move into it. Its id comes back as album_id.
	 */
	static JSONObject addAlbum(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Album album = new Store.Album();
		album.id = call.store.nextId();
		album.owner = user.id;
		album.productId = call.id("pro_id");
		album.title = call.param("title");
		album.desc = call.param("desc");
		album.added = System.currentTimeMillis();
		call.store.albums.put(album.id, album);
		for (String id : call.param("items").split(",")) {
			Store.Material material = call.store.materials.get(id.matches("\\d+") ? Long.valueOf(id) : 0L);
			if (material != null && material.owner == user.id) {
				material.albumId = album.id;
			}
		}
		return Call.ok().put("album_id", String.valueOf(album.id));
	}

	/**
	 * The caller's albums, each with its materials as items.
	 */
	static JSONObject albums(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Album album : call.store.albums.values()) {
			if (album.owner == user.id) {
				JSONArray items = new JSONArray();
				for (Store.Material material : call.store.materials.values()) {
					if (material.albumId == album.id) {
						items.put(json(material));
					}
				}
				rows.add(new JSONObject().put("id", String.valueOf(album.id)).put("product_id", String.valueOf(album.productId))
						.put("title", album.title).put("desc", album.desc).put("add_time_format", time(album.added))
						.put("items", items));
			}
		}
		return listed(call, rows);
	}

	/**
	 * The caller's materials, of product product_id and album album_id when sent.
	 */
	static JSONObject list(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Material material : call.store.materials.values()) {
			if (material.owner == user.id && (call.id("product_id") == 0 || call.id("product_id") == material.productId)
					&& (call.id("album_id") == 0 || call.id("album_id") == material.albumId)) {
				rows.add(json(material));
			}
		}
		return listed(call, rows);
	}

	/**
	 * The title and desc of the caller's album (or material) item_id; they come back with its id
	 * as item_id.
	 */
	static JSONObject edit(Call call, boolean album) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Album one = call.store.albums.get(call.id("item_id"));
		Store.Material material = call.store.materials.get(call.id("item_id"));
		if (album && one != null && one.owner == user.id) {
			one.title = call.param("title");
			one.desc = call.param("desc");
		} else if (!album && material != null && material.owner == user.id) {
			material.title = call.param("title");
			material.desc = call.param("desc");
		} else {
			return Call.fail("404", "没有这个素材");
		}
		return Call.ok().put("item_id", call.param("item_id")).put("title", call.param("title")).put("desc", call.param("desc"));
	}

	/**
	 * Removes the caller's album (its materials stay, in no album) or material item_id; its id
	 * comes back as item_id.
	 */
	static JSONObject remove(Call call, boolean album) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Album one = call.store.albums.get(call.id("item_id"));
		Store.Material material = call.store.materials.get(call.id("item_id"));
		if (album && one != null && one.owner == user.id) {
			call.store.albums.remove(one.id);
			for (Store.Material inAlbum : call.store.materials.values()) {
				inAlbum.albumId = inAlbum.albumId == one.id ? 0 : inAlbum.albumId;
			}
		} else if (!album && material != null && material.owner == user.id) {
			call.store.materials.remove(material.id);
		} else {
			return Call.fail("404", "没有这个素材");
		}
		return Call.ok().put("item_id", call.param("item_id"));
	}
}
