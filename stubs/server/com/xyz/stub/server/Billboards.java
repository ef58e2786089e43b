package com.xyz.stub.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): billboard items (Store.Billboard). A user
 * makes one for a product or shop of theirs (ConfirmItemInfoActivity), or one of its own with a
 * title, categories, place, photos and video (AddItemActivity). An item is shown for the time
 * paid for once a payment of its pay code (billboard1month, billboard3months, billboard12months)
 * that the store holds as paid is spent on it; the search and the item page give only items shown
 * (and the owner's own). Also the caller's products and shops to pick from.
 */
class Billboards {
	private static final String LIST = "result_list";
	private static final String TIMES = "1month|3months|12months";
	/**
	 * What AddItemActivity sends for an item of its own, kept as sent.
	 */
	private static final String[] FIELDS = { "item_title", "item_desc", "cat", "tags", "prov_id", "city_id",
			"county_id", "address1", "neighbor", "video_url" };

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/sh/json_profile_shs", Billboards::myProducts);                 // ShowJsonProfileProsWS: PickProductsActivity
		routes.put("/sh/v2profile/my_shs", Billboards::myProducts);                 // MyProductsWS: AddItemActivity (bindBox)
		// MyShopsWS: PickShopsActivity; MyBizsWS: AddItemActivity (bindBiz)
		routes.put("/sh/myv2bizlist", c -> Shops.owned(c, c.param("biz_type").isEmpty() ? Shops.SHOP : c.param("biz_type")));
		routes.put("/sh/v2profile/addbillboard", Billboards::add);                  // AddBillboardWS: ConfirmItemInfoActivity, AddItemActivity
		routes.put("/sh/v2profile/updatebillboard", Billboards::pay);               // UpdateBillboardWS: ConfirmItemInfoActivity, MyItemsActivity
		routes.put("/sh/v2profile/billboard_upl_photos", Billboards::uploadPhotos); // AddItemActivity
		routes.put("/sh/v2profile/billboard_upl_video", Billboards::uploadVideo);   // AddItemActivity
		routes.put("/sh/v2profile/mybillboards", Billboards::mine);                 // MyItemsWS: MyItemsActivity
		routes.put("/sh/v2profile/removebillboard", Billboards::remove);            // RemoveItemWS: MyItemsActivity
		routes.put("/sh/billboard/search", Billboards::search);                     // SearchItemsWS: SearchBillboardActivity
		routes.put("/sh/billboard/billboard", Billboards::item);                    // ShowItemWS: ItemActivity
		routes.put("/sh/billboard/item_photos", Billboards::photos);                // ShowItemPhotosWS: ItemPhotosGalleryActivity
		routes.put("/sh/flag", Billboards::flag);                                   // FlagWS: ItemActivity
	}

	/**
	 * A page (s, l) of the caller's products, newest first, as item_info (Products.info) gives them.
	 */
	static JSONObject myProducts(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<Store.Item> items = new ArrayList<Store.Item>(call.store.items.values());
		Collections.reverse(items);
		JSONArray rows = new JSONArray();
		for (Store.Item item : items) {
			if (item.owner == user.id) {
				rows.put(Products.info(call, item));
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put("result_count", String.valueOf(rows.length()));
	}

	/**
	 * A new billboard item of the caller (or a change to theirs, item_id) for the time
	 * expire_time_key: for their product or shop relative_item_id (of relative_item_type), or of
	 * its own with an item_title. Answered as new_item {id}; it is shown once paid for.
	 */
	static JSONObject add(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Billboard billboard = new Store.Billboard();
		billboard.ownerId = user.id;
		billboard.relType = call.param("relative_item_type");
		billboard.relId = call.id("relative_item_id");
		if (!call.param("expire_time_key").matches(TIMES)) {
			return Call.fail("500", "请选择展示时长");
		} else if (!billboard.relType.isEmpty() && related(call, billboard) == null) {
			return Call.fail("404", "没有这个商品或店铺");
		} else if (billboard.relType.isEmpty() && call.param("item_title").trim().isEmpty()) {
			return Call.fail("500", "请输入标题");
		}
		Store.Billboard before = call.store.billboards.get(call.id("item_id"));
		if (before != null && before.ownerId == user.id) {
			before.relType = billboard.relType;
			before.relId = billboard.relId;
			billboard = before;
		} else {
			billboard.id = call.store.nextId();
			billboard.addTime = Call.now();
			call.store.billboards.put(billboard.id, billboard);
		}
		for (String field : FIELDS) {
			if (call.has(field)) {
				billboard.fields.put(field, call.param(field));
			}
		}
		return Call.ok().put("new_item", new JSONObject().put("id", String.valueOf(billboard.id)));
	}

	/**
	 * The caller's item item_id is shown for the time their payment payment_id was made for (pay
	 * code billboard + time), from today, or from its last day while it is still shown; refused
	 * unless the store holds the payment as paid and it is not spent yet.
	 */
	static JSONObject pay(Call call) throws Exception {
		Store.Billboard billboard = own(call);
		if (billboard == null) {
			return refusal(call);
		}
		Store.Payment payment = call.store.payments.get(call.id("payment_id"));
		String time = payment == null ? "" : payment.what.replaceFirst("^billboard", "");
		if (payment == null || payment.payerId != billboard.ownerId || !payment.paid || !time.matches(TIMES)
				|| time.equals(payment.what) || !call.store.paymentsSpent.add(payment.id)) {
			return Call.fail("500", "尚未支付");
		}
		LocalDate from = shown(billboard) ? LocalDate.parse(billboard.expireTime) : LocalDate.now();
		billboard.expireTime = from.plusMonths(Integer.parseInt(time.replaceAll("\\D", ""))).toString();
		return Call.ok().put("item_id", String.valueOf(billboard.id));
	}

	/**
	 * Photos for the caller's item item_id, added to its photos; their ids come back as result,
	 * comma-separated.
	 */
	static JSONObject uploadPhotos(Call call) throws Exception {
		Store.Billboard billboard = own(call);
		if (billboard == null) {
			return refusal(call);
		}
		List<String> ids = new ArrayList<String>();
		for (String url : call.keepUploads()) {
			ids.add(String.valueOf(call.store.nextId()));
			billboard.photos.add(new JSONObject().put("id", ids.get(ids.size() - 1)).put("url", url));
		}
		return Call.ok().put("result", String.join(",", ids));
	}

	/**
	 * The video of the caller's item item_id; its address comes back as result.
	 */
	static JSONObject uploadVideo(Call call) throws Exception {
		Store.Billboard billboard = own(call);
		if (billboard == null) {
			return refusal(call);
		}
		List<String> urls = call.keepUploads();
		if (urls.isEmpty()) {
			return Call.fail("result", "没有视频");
		}
		billboard.fields.put("video_url", urls.get(0));
		return Call.ok().put("result", urls.get(0));
	}

	/**
	 * A page (s, l) of the caller's items, newest first, shown or not.
	 */
	static JSONObject mine(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<Store.Billboard> found = new ArrayList<Store.Billboard>();
		for (Store.Billboard billboard : call.store.billboards.values()) {
			if (billboard.ownerId == user.id) {
				found.add(billboard);
			}
		}
		return rows(call, found);
	}

	/**
	 * Removes the caller's item item_id; its id comes back as item_id.
	 */
	static JSONObject remove(Call call) throws Exception {
		Store.Billboard billboard = own(call);
		if (billboard == null) {
			return refusal(call);
		}
		call.store.billboards.remove(billboard.id);
		return Call.ok().put("item_id", String.valueOf(billboard.id));
	}

	/**
	 * A page (s, l) of the items shown whose title or text holds the keyword, newest first.
	 */
	static JSONObject search(Call call) throws Exception {
		List<Store.Billboard> found = new ArrayList<Store.Billboard>();
		for (Store.Billboard billboard : call.store.billboards.values()) {
			JSONObject row = row(call, billboard);
			if (shown(billboard) && (row.getString("item_title") + " " + row.getString("item_desc")).contains(call.param("keyword").trim())) {
				found.add(billboard);
			}
		}
		return rows(call, found);
	}

	/**
	 * Item item_id as item_info, and whether the caller follows its owner (follow_author).
	 */
	static JSONObject item(Call call) throws Exception {
		Store.Billboard billboard = visible(call);
		if (billboard == null) {
			return Call.fail("404", "没有这个广告");
		}
		Store.User user = call.user();
		boolean follows = user != null && call.store.followsOf(user.id).contains(billboard.ownerId);
		return Call.ok().put("item_info", row(call, billboard)).put("follow_author", follows ? "1" : "0");
	}

	/**
	 * A page (s, l) of the photos of item item_id as item_photos.
	 */
	static JSONObject photos(Call call) throws Exception {
		Store.Billboard billboard = visible(call);
		if (billboard == null) {
			return Call.fail("404", "没有这个广告");
		}
		return Call.ok().put("item_photos", call.page(row(call, billboard).getJSONArray("item_photos")));
	}

	/**
	 * The caller reports item item_id (type t, what is wrong d); kept with the other reports.
	 */
	static JSONObject flag(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		call.store.flags.add(new JSONObject().put("user_id", String.valueOf(user.id)).put("item_id", call.param("item_id"))
				.put("type", call.param("t")).put("detail", call.param("d")));
		return Call.ok();
	}

	/**
	 * The caller's item item_id, or null when it is not theirs (or nobody is logged in).
	 */
	private static Store.Billboard own(Call call) {
		Store.User user = call.user();
		Store.Billboard billboard = call.store.billboards.get(call.id("item_id"));
		return user == null || billboard == null || billboard.ownerId != user.id ? null : billboard;
	}

	/**
	 * The reply when own found nothing.
	 */
	private static JSONObject refusal(Call call) {
		return call.user() == null ? Call.notLoggedIn() : Call.fail("404", "没有这个广告");
	}

	/**
	 * Item item_id when it is shown or the caller's own, else null.
	 */
	private static Store.Billboard visible(Call call) {
		Store.Billboard billboard = call.store.billboards.get(call.id("item_id"));
		return billboard != null && (shown(billboard) || own(call) != null) ? billboard : null;
	}

	/**
	 * Whether the item is paid for until today or later.
	 */
	private static boolean shown(Store.Billboard billboard) {
		return !billboard.expireTime.isEmpty() && !LocalDate.parse(billboard.expireTime).isBefore(LocalDate.now());
	}

	/**
	 * The owner's product or shop the item shows, as {name, photos [{id, url}]}; null when it is
	 * not theirs.
	 */
	private static JSONObject related(Call call, Store.Billboard billboard) throws Exception {
		if ("product".equals(billboard.relType)) {
			Store.Item item = call.store.items.get(billboard.relId);
			return item == null || item.owner != billboard.ownerId ? null
					: new JSONObject().put("name", item.fields.optString("title")).put("photos", new JSONArray(item.photos));
		}
		Store.Biz biz = call.store.bizs.get(billboard.relId);
		if (biz == null || biz.ownerId != billboard.ownerId || !Shops.SHOP.equals(biz.kind) || !Shops.SHOP.equals(billboard.relType)) {
			return null;
		}
		String logo = biz.fields.getString("photo_normal");
		return new JSONObject().put("name", biz.fields.getString("name"))
				.put("photos", new JSONArray(logo.isEmpty() ? "[]" : "[{\"id\": \"0\", \"url\": \"" + logo + "\"}]"));
	}

	/**
	 * A page (s, l) of the items, newest first, as result_list, and their number as result_count.
	 */
	private static JSONObject rows(Call call, List<Store.Billboard> billboards) throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = billboards.size() - 1; i >= 0; i--) {
			rows.put(row(call, billboards.get(i)));
		}
		return Call.ok().put(LIST, call.page(rows)).put("result_count", String.valueOf(rows.length()));
	}

	/**
	 * The item as the lists and the item page read it: what was sent for it, its owner, its title
	 * and photos (the product's or shop's when it has none of its own), its categories and place
	 * by name, and until when it is shown (expired "0") or not (expired "1").
	 */
	private static JSONObject row(Call call, Store.Billboard billboard) throws Exception {
		JSONObject row = new JSONObject(billboard.fields.toString());
		JSONObject related = related(call, billboard);
		String title = row.optString("item_title");
		JSONArray photos = new JSONArray(billboard.photos);
		if (related != null) {
			title = title.isEmpty() ? related.getString("name") : title;
			photos = photos.length() == 0 ? related.getJSONArray("photos") : photos;
			row.put("query_item", related);
		}
		List<String> cats = new ArrayList<String>();
		for (String id : row.optString("cat").split(",")) {
			cats.add(Shops.name(call, "categories", id));
		}
		Store.User adder = call.store.users.get(billboard.ownerId);
		return row.put("id", String.valueOf(billboard.id)).put("adder_id", String.valueOf(adder.id))
				.put("adder_name", adder.nickname.isEmpty() ? adder.name : adder.nickname).put("adder_avatar", adder.photo)
				.put("add_time", billboard.addTime).put("item_type", "billboard").put("item_title", title)
				.put("item_desc", row.optString("item_desc")).put("item_photos", photos).put("video_url", row.optString("video_url"))
				.put("cat_id", row.optString("cat").split(",")[0]).put("cat_name", String.join(" ", cats).trim())
				.put("province", (Shops.name(call, "provinces", row.optString("prov_id")) + " "
						+ Shops.name(call, "cities", row.optString("city_id"))).trim())
				.put("address", row.optString("address1")).put("neighborhoods", Shops.name(call, "neighbors", row.optString("neighbor")))
				.put("lat", "").put("lon", "").put("relative_item_type", billboard.relType)
				.put("relative_item_id", billboard.relId == 0 ? "" : String.valueOf(billboard.relId))
				.put("relative_item_type_text", "product".equals(billboard.relType) ? "商品" : Shops.SHOP.equals(billboard.relType) ? "店铺" : "")
				.put("expire_time", billboard.expireTime).put("expired", shown(billboard) ? "0" : "1");
	}
}
