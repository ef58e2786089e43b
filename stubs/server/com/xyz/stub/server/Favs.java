package com.xyz.stub.server;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): what users keep and what they have seen,
 * read from the records of the parts that keep them: the posts and products they keep as
 * favourites (Posts' /tweets/addfavorite, Products' /app/addfavorite), the products they opened
 * (Store.viewedItems, noted by Products' /app/item), the photos they keep (Posts' /ws/fphoto),
 * and the posts of the app's own browse history, which it sends by id. Also the caller's own
 * posts, products and tasks and the reviews they wrote, listed, changed and removed.
 */
class Favs {
	private static final String LIST = "result_list";
	private static final String COUNT = "result_count";

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/profile/tweets/myfavorites", Favs::favouritePosts);   // MyTweetFavsActivity (s)
		routes.put("/tweet/browsehistory", Favs::browsedPosts);            // MyTweetBrowseHistoryActivity (item_ids, s, l)
		routes.put("/profile/app/myfavorites", c -> items(c, favourites(c))); // MyProductFavsActivity (s)
		routes.put("/profile/mybrowsedproducts", c -> items(c, viewed(c))); // MyBrowseHistoryActivity (s)
		routes.put("/ws/my_photo_favs", Favs::favouritePhotos);            // MyPhotoFavsWS: MyPhotoFavsActivity (s, l)
		routes.put("/ws/dfphoto", Favs::removePhoto);                      // RemovePhotoFavWS: MyPhotoFavsActivity
		routes.put("/profile/tweets/myitems", Favs::myPosts);              // MyTweetsActivity (s)
		routes.put("/profile/tweets/removeitem", Favs::removePost);        // MyTweetsActivity (item_id)
		routes.put("/profile/app/onoffshelfitem", Favs::shelve);           // MyProductsActivity, MyTasksActivity (item_id, item_status)
		routes.put("/profile/app/removeitem", Favs::removeItem);           // ActivityBase.delPro: MyProductsActivity, MyTasksActivity
		routes.put("/ws/profile_reviews", Favs::myReviews);                // ShowUserReviewsWS: MyReviewsActivity (s, l)
		routes.put("/ws/sh/remove_reply", Favs::removeReview);             // RemoveReplyWS: MyReviewsActivity (rid)
	}

	/**
	 * An address the stand-in serves as the path under the web site's root (website_root) that
	 * the app puts before it; other addresses as they are.
	 */
	static String sitePath(String url) {
		String root = "http://" + StubServer.HOST + ":" + StubServer.PORT + "/";
		return url.startsWith(root) ? url.substring(root.length()) : url;
	}

	/**
	 * A page (s) of the posts the caller keeps as favourites, newest first, as their rows with the
	 * first photo (item_photo) as a path under the site's root.
	 */
	static JSONObject favouritePosts(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (int i = call.store.posts.size() - 1; i >= 0; i--) {
			Store.Post post = call.store.posts.get(i);
			if (post.favers.contains(user.id)) {
				JSONObject row = Posts.row(call, post);
				rows.put(row.put("item_photo", sitePath(row.optString("item_photo"))));
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * A page (s, l) of the posts item_ids names (joined by ","), in that order, as their rows;
	 * ids of posts no longer there are passed over.
	 */
	static JSONObject browsedPosts(Call call) throws Exception {
		JSONArray rows = new JSONArray();
		for (String id : call.param("item_ids").split(",")) {
			for (Store.Post post : call.store.posts) {
				if (String.valueOf(post.id).equals(id.trim())) {
					rows.put(Posts.row(call, post));
				}
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * The items the caller keeps as favourites, newest first.
	 */
	private static List<Store.Item> favourites(Call call) {
		List<Store.Item> found = new ArrayList<Store.Item>();
		for (Store.Item item : call.store.items.values()) {
			if (call.user() != null && item.favs.contains(call.user().id)) {
				found.add(0, item);
			}
		}
		return found;
	}

	/**
	 * The items the caller opened, the latest first.
	 */
	private static List<Store.Item> viewed(Call call) {
		List<Store.Item> found = new ArrayList<Store.Item>();
		Set<Long> ids = call.user() == null ? null : call.store.viewedItems.get(call.user().id);
		for (Long id : ids == null ? Collections.<Long>emptySet() : ids) {
			if (call.store.items.containsKey(id)) {
				found.add(0, call.store.items.get(id));
			}
		}
		return found;
	}

	/**
	 * A page (s) of the caller's items as the product rows read them (item_info).
	 */
	private static JSONObject items(Call call, List<Store.Item> items) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (Store.Item item : items) {
			rows.put(Products.info(call, item));
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * A page (s, l) of the photos the caller keeps, the latest first, as result_list: records of
	 * the URL-encoded address and the time kept, joined by "<@>", joined by " "; and the caller
	 * as user: id, name (URL-encoded), place, photo (a path under the site's root), joined by
	 * "<@>".
	 */
	static JSONObject favouritePhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<Map.Entry<String, String>> photos = new ArrayList<Map.Entry<String, String>>(
				call.store.favouritePhotos.getOrDefault(user.id, new LinkedHashMap<String, String>()).entrySet());
		Collections.reverse(photos);
		JSONArray records = new JSONArray();
		for (Map.Entry<String, String> photo : photos) {
			records.put(URLEncoder.encode(photo.getKey(), "UTF-8") + "<@>" + photo.getValue());
		}
		String name = user.nickname.isEmpty() ? user.name : user.nickname;
		return Call.ok().put(LIST, joined(call.page(records), " ")).put(COUNT, String.valueOf(records.length()))
				.put("user", user.id + "<@>" + URLEncoder.encode(name, "UTF-8") + "<@><@>" + sitePath(user.photo));
	}

	/**
	 * The text records joined by separator.
	 */
	private static String joined(JSONArray records, String separator) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < records.length(); i++) {
			texts.add(records.getString(i));
		}
		return String.join(separator, texts);
	}

	/**
	 * Takes the photo photo_url out of the caller's favourite photos; its address comes back as
	 * photo_url.
	 */
	static JSONObject removePhoto(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Map<String, String> photos = call.store.favouritePhotos.getOrDefault(user.id, new LinkedHashMap<String, String>());
		return photos.remove(call.param("photo_url")) == null ? Call.fail("500", "没有收藏这张图片")
				: Call.ok().put("photo_url", call.param("photo_url"));
	}

	/**
	 * A page (s) of the caller's posts, newest first, as their rows with their address and shelf
	 * state.
	 */
	static JSONObject myPosts(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (int i = call.store.posts.size() - 1; i >= 0; i--) {
			Store.Post post = call.store.posts.get(i);
			if (post.owner == user) {
				rows.put(Posts.row(call, post).put("address", post.fields.optString("address1")).put("on_shelf", "1"));
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * Removes the caller's post item_id; its id comes back as d_d.
	 */
	static JSONObject removePost(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		boolean removed = call.store.posts.removeIf(post -> post.owner == user && post.id == call.id("item_id"));
		return removed ? Call.ok().put("d_d", call.param("item_id")) : Call.fail("500", "内容不存在");
	}

	/**
	 * The caller's item item_id, or null for none.
	 */
	private static Store.Item ownItem(Call call) {
		Store.Item item = call.store.items.get(call.id("item_id"));
		return item != null && item.owner == call.user().id ? item : null;
	}

	/**
	 * Puts the caller's item item_id off the shelf (item_status 0), on it (1) or suspends it (2).
	 */
	static JSONObject shelve(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call);
		if (item == null || !call.param("item_status").matches("[012]")) {
			return Call.fail("500", "没有这个商品");
		}
		item.fields.put("on_shelf", call.param("item_status"));
		return Call.ok().put("item_id", call.param("item_id"));
	}

	/**
	 * Removes the caller's item item_id; its id comes back as d_d.
	 */
	static JSONObject removeItem(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = ownItem(call);
		if (item == null) {
			return Call.fail("500", "没有这个商品");
		}
		call.store.items.remove(item.id);
		return Call.ok().put("d_d", call.param("item_id"));
	}

	/**
	 * A page (s, l) of the reviews the caller wrote, newest first, as review_info: records of the
	 * review's id, its item's title (URL-encoded) and first photo (else its owner's; a path under
	 * the site's root), the text (URL-encoded), the rating and the time, joined by "<@>", joined by ",".
	 */
	static JSONObject myReviews(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<Store.Review> reviews = new ArrayList<Store.Review>(call.store.reviews.values());
		Collections.reverse(reviews);
		JSONArray records = new JSONArray();
		for (Store.Review review : reviews) {
			Store.Item item = call.store.items.get(review.itemId);
			if (review.userId == user.id && item != null) {
				List<JSONObject> photos = item.covers.isEmpty() ? item.photos : item.covers;
				String photo = photos.isEmpty() ? call.store.users.get(item.owner).photo : photos.get(0).getString("url");
				records.put(String.join("<@>", String.valueOf(review.id), URLEncoder.encode(item.fields.optString("title"), "UTF-8"),
						sitePath(photo), URLEncoder.encode(review.text, "UTF-8"), review.rating, review.time));
			}
		}
		return Call.ok().put("review_info", joined(call.page(records), ",")).put(COUNT, String.valueOf(records.length()));
	}

	/**
	 * Removes the caller's review rid.
	 */
	static JSONObject removeReview(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Review review = call.store.reviews.get(call.id("rid"));
		if (review == null || review.userId != user.id) {
			return Call.fail("500", "没有这条评价");
		}
		call.store.reviews.remove(review.id);
		return Call.ok();
	}
}
