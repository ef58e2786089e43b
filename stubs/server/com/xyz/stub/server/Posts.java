package com.xyz.stub.server;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): posts (tweets). A logged-in user posts one
 * with a category, a place, prices, photos and a video, and edits it; everyone lists the posts
 * newest first, filtered as the screens ask, and opens one; a logged-in user likes, favourites,
 * comments on, reports and applies for it. Also the keywords searched most, the price units, the
 * users to browse (certs) and the users' favourite photos.
 */
class Posts {
	private static final String LIST = "result_list";
	private static final String COUNT = "result_count";
	/**
	 * How many comments a post's detail carries, newest first (LesConst.TOP_15).
	 */
	private static final int COMMENTS = 15;
	/**
	 * The fields /tweets/additem keeps as sent, under the same names.
	 */
	private static final String[] KEPT = { "country_id", "prov_id", "city_id", "county_id", "address1", "applier_type",
			"join_type", "inventory", "begins_date", "begins_time", "ends_date", "ends_time" };

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/tweets/additem", Posts::add);               // AddTweetActivity, ItemBaseInfoSetActivity
		// TweetActivity, AddTweetActivity, CompleteItemActivity, EditItemVideosActivity
		routes.put("/tweets/item", Posts::item);
		// EditItemPhotosActivity, ItemPhotoGalleryActivity, ItemPhotosGalleryActivity
		routes.put("/tweets/item/photos", c -> post(c) == null ? missing() : Call.ok().put(LIST, new JSONArray(post(c).photos)));
		// ItemBaseInfoSetActivity
		routes.put("/profile/tweets/updatemeta", edit((c, p) -> p.fields.put("name", c.param("title")).put("desc", c.param("desc"))));
		routes.put("/profile/tweets/updatecategory", edit((c, p) -> categories(c, p, c.param("cat")))); // ItemCatSetActivity
		// AddTweetActivity, ItemBaseInfoSetActivity; EditItemVideosActivity
		routes.put("/tweets/updateitemvideo", edit((c, p) -> p.fields.put("video_url", c.param("video_url"))));
		routes.put("/profile/tweets/updateitemvideo", edit((c, p) -> p.fields.put("video_url", c.param("video_url"))));
		routes.put("/profile/tweets/removeitemvideo", edit((c, p) -> p.fields.put("video_url", ""))); // EditItemVideoGalleryActivity
		// EditItemPhotoGalleryActivity
		routes.put("/profile/tweets/removeitemphoto", edit((c, p) -> p.photos.removeIf(photo -> photo.optString("id").equals(c.param("photo_id")))));
		// AddTweetActivity, ItemBaseInfoSetActivity, EditItemPhotosActivity (multipart: item_id, files); AddTasteActivity
		routes.put("/tweets/uploaditemphotos", Posts::uploadPhotos);
		// AddTweetActivity, ItemBaseInfoSetActivity, EditItemPhotosActivity: the photos were added as uploaded
		routes.put("/tweets/updateitemphotos", edit((c, p) -> { }));
		// AddTweetActivity; ItemBaseInfoSetActivity, EditItemVideosActivity, AddTasteActivity (multipart: session_id, file)
		routes.put("/ws/vvcommunity_upl_video", Posts::uploadVideo);
		routes.put("/tweets/uploaditemvideo", Posts::uploadVideo);
		routes.put("/ws/lst_pus", Posts::priceUnits);             // ItemPricesSetActivity (ListPriceUnitsWS)
		// TweetHomeActivity, SearchActivity, EventsActivity, CityPostsActivity, TweetRecommendsActivity, DiscoveryActivity
		routes.put("/tweets/search", Posts::search);
		routes.put("/tweets/topsearch", Posts::topSearches);      // SearchHintActivity
		routes.put("/tweets/relatives", Posts::relatives);        // TweetActivity
		// TweetActivity and the feed lists: like or favourite a post, or take it back
		routes.put("/tweets/like", toggle(p -> p.likers, "like_count", "liked"));
		routes.put("/tweets/addfavorite", toggle(p -> p.favers, "fav_count", "faved"));
		routes.put("/tweets/addtweetreply", Posts::comment);      // TweetActivity
		routes.put("/tweets/removetweetreply", Posts::removeComment); // TweetActivity
		routes.put("/tweets/tweetreplies", Posts::comments);      // TweetActivity
		routes.put("/profile/addflag", Posts::flag);              // TweetActivity, ProductActivity, TaskActivity, FlagActivity, ...
		routes.put("/profile/matchedorders/apply", Posts::apply); // TweetActivity
		routes.put("/appcerts", Posts::certs);                    // CertsActivity
		routes.put("/ws/fphoto", Posts::favouritePhoto);          // PhotoActivity, ItemPhotoGalleryActivity (FavPhotoWS)
		routes.put("/stub/postadded", Posts::backdate);           // the tests: a post added days ago
	}

	/**
	 * The post item_id, or null for none.
	 */
	private static Store.Post post(Call call) {
		for (Store.Post post : call.store.posts) {
			if (post.id == call.id("item_id")) {
				return post;
			}
		}
		return null;
	}

	private static JSONObject missing() {
		return Call.fail("500", "内容不存在");
	}

	/**
	 * A new post of the caller (no item_id), or their post item_id changed: its text, categories
	 * (cat, ids joined by ","), place, conditions, times, prices ("<@>"-joined {p, pu, pt}), tags
	 * (space-joined titles) and circles (circle_id); the post's id comes back as item_id.
	 */
	static JSONObject add(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Post post = call.param("item_id").isEmpty() ? null : post(call);
		if (post == null) {
			post = new Store.Post();
			post.id = call.store.nextId();
			post.owner = user;
			post.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			call.store.posts.add(post);
		} else if (post.owner != user) {
			return missing();
		}
		for (String key : KEPT) {
			post.fields.put(key, call.param(key));
		}
		post.fields.put("name", call.param("title")).put("desc", call.param("desc"))
				.put("content_type", call.param("cont_type")).put("neighborhood_ids", call.param("neighbor"))
				.put("price", call.param("prices")).put("circles", call.param("circle_id"))
				.put("outbound_skills", skills(call.param("outbound_skills")))
				.put("inbound_skills", skills(call.param("inbound_skills")));
		categories(call, post, call.param("cat"));
		return Call.ok().put("item_id", String.valueOf(post.id));
	}

	/**
	 * Space-joined tag titles as the JSON array text of {title, name} the screens read.
	 */
	private static String skills(String titles) throws JSONException {
		JSONArray skills = new JSONArray();
		for (String title : titles.trim().split(" +")) {
			if (!title.isEmpty()) {
				skills.put(new JSONObject().put("title", title).put("name", title));
			}
		}
		return skills.toString();
	}

	/**
	 * Sets the post's categories from their ids joined by ",": cat_id and cat_ids as sent, cat the
	 * names joined by " ", cat_arr [{id, name}].
	 */
	private static void categories(Call call, Store.Post post, String ids) throws JSONException {
		JSONArray categories = new JSONArray();
		StringBuilder names = new StringBuilder();
		for (String id : ids.split(",")) {
			String name = name(call, "categories", id);
			if (!name.isEmpty()) {
				categories.put(new JSONObject().put("id", id).put("name", name));
				names.append(names.length() == 0 ? "" : " ").append(name);
			}
		}
		post.fields.put("cat_id", ids).put("cat_ids", ids).put("cat", names.toString()).put("cat_arr", categories);
	}

	/**
	 * The name of the seed record of kind (categories, provinces, cities, ...) with the id, or ""
	 * for none.
	 */
	private static String name(Call call, String kind, String id) throws JSONException {
		JSONArray records = call.store.seed.optJSONArray(kind);
		for (int i = 0; records != null && i < records.length(); i++) {
			if (records.getJSONObject(i).getString("id").equals(id)) {
				return records.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	/**
	 * The post as a list row: its fields, its adder, the time it was added, its first photo
	 * (item_photo, when it has one), and its counts and whether the caller liked or favourited it
	 * and follows its adder ("1" or "0").
	 */
	static JSONObject row(Call call, Store.Post post) throws JSONException {
		Store.User viewer = call.user();
		long me = viewer == null ? 0L : viewer.id;
		int matches = 0;
		for (Store.MatchOrder order : call.store.matchOrders) {
			matches += order.post == post ? 1 : 0;
		}
		JSONObject row = new JSONObject(post.fields.toString())
				.put("id", String.valueOf(post.id))
				.put("adder_id", String.valueOf(post.owner.id))
				.put("adder_name", post.owner.nickname.isEmpty() ? post.owner.name : post.owner.nickname)
				.put("adder_avatar", post.owner.photo)
				.put("add_time", post.addTime)
				.put("add_time_hm", post.addTime)
				.put("likers_count", String.valueOf(post.likers.size()))
				.put("liked", post.likers.contains(me) ? "1" : "0")
				.put("favers_count", String.valueOf(post.favers.size()))
				.put("faved", post.favers.contains(me) ? "1" : "0")
				.put("followed", call.store.followsOf(me).contains(post.owner.id) ? "1" : "0")
				.put("view_count", String.valueOf(post.views))
				.put("replies_count", String.valueOf(post.comments.size()))
				.put("match_count", String.valueOf(matches))
				.put("city_name", name(call, "cities", post.fields.optString("city_id")))
				.put("video_url", post.fields.optString("video_url"));
		if (!post.photos.isEmpty()) {
			row.put("item_photo", post.photos.get(0).getString("url"));
		}
		return row;
	}

	/**
	 * The post item_id (counted as viewed) as item_info: its row with the names of its place
	 * (province, address, neighborhoods), its circles, its photos and its newest comments; its
	 * photos also as result_list.
	 */
	static JSONObject item(Call call) throws Exception {
		Store.Post post = post(call);
		if (post == null) {
			return missing();
		}
		post.views++;
		JSONObject fields = post.fields;
		StringBuilder neighborhoods = new StringBuilder();
		for (String id : fields.optString("neighborhood_ids").split(",")) {
			neighborhoods.append(neighborhoods.length() == 0 ? "" : " ").append(name(call, "neighbors", id));
		}
		JSONArray circles = new JSONArray();
		StringBuilder circleNames = new StringBuilder();
		for (String id : fields.optString("circles").split(",")) {
			if (!id.isEmpty()) {
				String name = Circles.nameOf(call, id);
				circles.put(new JSONObject().put("id", id).put("name", name));
				circleNames.append(circleNames.length() == 0 ? "" : " ").append(name);
			}
		}
		JSONObject item = row(call, post)
				.put("province", name(call, "provinces", fields.optString("prov_id")))
				.put("address", (name(call, "cities", fields.optString("city_id")) + " "
						+ name(call, "counties", fields.optString("county_id")) + " " + fields.optString("address1")).trim().replaceAll(" +", " "))
				.put("neighborhoods", neighborhoods.toString().trim())
				.put("adder_city", "").put("lat", "").put("lon", "").put("on_shelf", "1")
				.put("begin_time", "").put("end_time", "")
				.put("circles_arr", circles).put("circles_name", circleNames.toString())
				.put("photos", new JSONArray(post.photos))
				.put("comments", newest(post.comments, COMMENTS));
		return Call.ok().put("item_info", item).put(LIST, new JSONArray(post.photos));
	}

	/**
	 * At most size of the records, newest (last) first.
	 */
	private static JSONArray newest(List<JSONObject> records, int size) {
		JSONArray newest = new JSONArray();
		for (int i = records.size() - 1; i >= 0 && newest.length() < size; i--) {
			newest.put(records.get(i));
		}
		return newest;
	}

	/**
	 * Changes the caller's own post item_id.
	 */
	private interface Edit {
		void apply(Call call, Store.Post post) throws Exception;
	}

	/**
	 * A handler that makes the edit on the caller's own post item_id and answers its id.
	 */
	private static StubServer.Handler edit(Edit edit) {
		return call -> {
			Store.Post post = post(call);
			if (call.user() == null) {
				return Call.notLoggedIn();
			}
			if (post == null || post.owner != call.user()) {
				return missing();
			}
			edit.apply(call, post);
			return Call.ok().put("item_id", String.valueOf(post.id));
		};
	}

	/**
	 * The photos uploaded for the caller's own post item_id, added to it; with no item_id (as
	 * AddTasteActivity sends them) kept as the caller's photos (Store.photos, not in their
	 * album). Their ids come back joined by "," as result.
	 */
	static JSONObject uploadPhotos(Call call) throws Exception {
		Store.Post post = post(call);
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		if (!call.param("item_id").isEmpty() && (post == null || post.owner != call.user())) {
			return missing();
		}
		List<String> ids = new ArrayList<String>();
		for (String url : call.keepUploads()) {
			Store.Photo photo = new Store.Photo();
			photo.id = call.store.nextId();
			photo.ownerId = call.user().id;
			photo.url = url;
			ids.add(String.valueOf(photo.id));
			if (post == null) {
				call.store.photos.put(photo.id, photo);
			} else {
				post.photos.add(new JSONObject().put("id", ids.get(ids.size() - 1)).put("url", url));
			}
		}
		return Call.ok().put("result", String.join(",", ids));
	}

	/**
	 * A video uploaded by the caller, kept; the address it is served at comes back URL-encoded
	 * as result, for the app to set on its post.
	 */
	static JSONObject uploadVideo(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		List<String> urls = call.keepUploads();
		if (urls.isEmpty()) {
			return Call.fail("submit", "请选择视频");
		}
		return Call.ok().put("result", URLEncoder.encode(urls.get(0), "UTF-8"));
	}

	/**
	 * A page (s, l) of the seed's price units as "id<@>name" records (the name URL-encoded)
	 * joined by ",".
	 */
	static JSONObject priceUnits(Call call) throws Exception {
		JSONArray units = call.page(call.store.seed.getJSONArray("price_units"));
		StringBuilder records = new StringBuilder();
		for (int i = 0; i < units.length(); i++) {
			records.append(records.length() == 0 ? "" : ",").append(units.getJSONObject(i).getString("id")).append("<@>")
					.append(URLEncoder.encode(units.getJSONObject(i).getString("name"), "UTF-8"));
		}
		return Call.ok().put(LIST, records.toString());
	}

	/**
	 * A page (s, l) of the posts that match the filters sent, newest first, as
	 * result_list (and rl), the number of them as result_count, and the channel asked for as
	 * my_channel. Filters: keyword (in the text), cat_id, tag, tag_outbound, tag_inbound (any of
	 * their space-joined words among the post's tags), content_type, applier_type, join_type,
	 * city_id, time_gap "week" (posts of the last 7 days) and filter_type "follow" (posts by users
	 * the caller follows); filter_type "hot" lists the most liked first, then the most viewed. A
	 * keyword searched counts towards the top searches. Posts carry no channel, so
	 * content_channel and my_content_channel filter nothing.
	 */
	static JSONObject search(Call call) throws Exception {
		String keyword = call.param("keyword").trim();
		if (!keyword.isEmpty()) {
			call.store.searches.merge(keyword, 1, Integer::sum);
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Store.Post post : call.store.posts) {
			if (matches(call, post)) {
				found.add(row(call, post));
			}
		}
		if ("hot".equals(call.param("filter_type"))) {
			// Least liked first here: newest() turns the list round, the newest first among equals.
			found.sort(Comparator.comparingInt((JSONObject row) -> row.optInt("likers_count"))
					.thenComparingInt(row -> row.optInt("view_count")));
		}
		JSONArray page = call.page(newest(found, found.size()));
		return Call.ok().put(LIST, page).put("rl", page).put(COUNT, String.valueOf(found.size()))
				.put("my_channel", call.param("content_channel"));
	}

	private static boolean matches(Call call, Store.Post post) throws Exception {
		JSONObject fields = post.fields;
		String text = fields.optString("name") + " " + fields.optString("desc");
		String outbound = fields.optString("outbound_skills"), inbound = fields.optString("inbound_skills");
		Store.User viewer = call.user();
		return text.contains(call.param("keyword").trim())
				&& (call.param("cat_id").isEmpty() || ("," + fields.optString("cat_id") + ",").contains("," + call.param("cat_id") + ","))
				&& tagged(call.param("tag"), outbound + inbound) && tagged(call.param("tag_outbound"), outbound)
				&& tagged(call.param("tag_inbound"), inbound)
				&& same(call, fields, "content_type") && same(call, fields, "applier_type") && same(call, fields, "join_type")
				&& same(call, fields, "city_id")
				&& new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(post.addTime).getTime() >= call.since()
				&& (!"follow".equals(call.param("filter_type")) || viewer != null && call.store.followsOf(viewer.id).contains(post.owner.id));
	}

	/**
	 * Whether no words are asked for, or one of them is a title among the tags.
	 */
	private static boolean tagged(String words, String tags) {
		if (words.trim().isEmpty()) {
			return true;
		}
		for (String word : words.trim().split(" +")) {
			if (tags.contains("\"title\":\"" + word + "\"")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the filter name was not sent, or the post's field of that name equals it.
	 */
	private static boolean same(Call call, JSONObject fields, String name) {
		return call.param(name).isEmpty() || call.param(name).equals(fields.optString(name));
	}

	/**
	 * The keywords searched most (at most l), as result_list [{id, keyword}].
	 */
	static JSONObject topSearches(Call call) throws Exception {
		List<String> keywords = new ArrayList<String>(call.store.searches.keySet());
		keywords.sort((a, b) -> call.store.searches.get(b) - call.store.searches.get(a));
		JSONArray top = new JSONArray();
		for (int i = 0; i < keywords.size(); i++) {
			top.put(new JSONObject().put("id", String.valueOf(i + 1)).put("keyword", keywords.get(i)));
		}
		return Call.ok().put(LIST, call.page(top));
	}

	/**
	 * The other posts sharing a category with the post item_id, newest first, at most 10, as rrl.
	 */
	static JSONObject relatives(Call call) throws Exception {
		Store.Post post = post(call);
		if (post == null) {
			return missing();
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Store.Post other : call.store.posts) {
			for (String id : post.fields.optString("cat_id").split(",")) {
				if (other != post && !id.isEmpty() && ("," + other.fields.optString("cat_id") + ",").contains("," + id + ",")) {
					found.add(row(call, other));
					break;
				}
			}
		}
		return Call.ok().put("rrl", newest(found, 10));
	}

	/**
	 * The set of user ids of a post that the caller toggles.
	 */
	private interface Marks {
		Set<Long> of(Store.Post post);
	}

	/**
	 * A handler that adds the caller to the marks of the post item_id, or takes them out when
	 * there; it answers the number of marks under countKey, item_id, and whether the caller is
	 * now among them under markedKey ("1" or "0").
	 */
	private static StubServer.Handler toggle(Marks marks, String countKey, String markedKey) {
		return call -> {
			Store.Post post = post(call);
			if (call.user() == null) {
				return Call.notLoggedIn();
			}
			if (post == null) {
				return missing();
			}
			Set<Long> users = marks.of(post);
			boolean marked = users.add(call.user().id) || !users.remove(call.user().id);
			return Call.ok().put(countKey, String.valueOf(users.size())).put("item_id", String.valueOf(post.id))
					.put(markedKey, marked ? "1" : "0");
		};
	}

	/**
	 * The caller's comment (detail) on the post item_id, answered as result_list [comment]; the
	 * post's owner, when another, gets a notice of it.
	 */
	static JSONObject comment(Call call) throws Exception {
		Store.Post post = post(call);
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (post == null) {
			return missing();
		}
		JSONObject comment = new JSONObject().put("id", String.valueOf(call.store.nextId()))
				.put("detail", call.param("detail")).put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
				.put("adder_id", String.valueOf(user.id)).put("adder_name", user.nickname.isEmpty() ? user.name : user.nickname)
				.put("adder_avatar", user.photo);
		post.comments.add(comment);
		if (post.owner != user) {
			Notices.tell(call, post.owner.id, "评论了你的帖子：" + call.param("detail"), "comment", "community", String.valueOf(post.id));
		}
		return Call.ok().put(LIST, new JSONArray().put(comment));
	}

	/**
	 * Removes the comment rid, when the caller wrote it or owns its post.
	 */
	static JSONObject removeComment(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		for (Store.Post post : call.store.posts) {
			for (JSONObject comment : post.comments) {
				if (comment.getString("id").equals(call.param("rid"))
						&& (post.owner == user || comment.getString("adder_id").equals(String.valueOf(user.id)))) {
					post.comments.remove(comment);
					return Call.ok();
				}
			}
		}
		return missing();
	}

	/**
	 * A page (s, l) of the comments on the post item_id, newest first, as result_list.
	 */
	static JSONObject comments(Call call) throws Exception {
		Store.Post post = post(call);
		if (post == null) {
			return missing();
		}
		return Call.ok().put(LIST, call.page(newest(post.comments, post.comments.size())));
	}

	/**
	 * The caller's report on the item item_id of a kind (type: story for a post, product, ...),
	 * with its reason (detail).
	 */
	static JSONObject flag(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		call.store.flags.add(new JSONObject().put("user_id", String.valueOf(user.id)).put("item_id", call.param("item_id"))
				.put("type", call.param("type")).put("detail", call.param("detail")));
		return Call.ok();
	}

	/**
	 * The caller's application for another's post tweet_id (quantity, price_plus, note,
	 * apply_items, post_items, item_type kept as sent): a match order, answered as order_id with
	 * the post's match_count. One application a user and post.
	 */
	static JSONObject apply(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Post post = null;
		int matches = 0;
		for (Store.Post one : call.store.posts) {
			post = one.id == call.id("tweet_id") ? one : post;
		}
		if (post == null) {
			return missing();
		}
		if (post.owner == user) {
			return Call.fail("500", "不能申请自己发布的内容");
		}
		for (Store.MatchOrder order : call.store.matchOrders) {
			if (order.post == post && order.applicant == user) {
				return Call.fail("500", "申请已提交，请等待对方回复");
			}
			matches += order.post == post ? 1 : 0;
		}
		Store.MatchOrder order = new Store.MatchOrder();
		order.id = call.store.nextId();
		order.post = post;
		order.applicant = user;
		for (String key : new String[] { "quantity", "price_plus", "note", "apply_items", "post_items", "item_type" }) {
			order.fields.put(key, call.param(key));
		}
		call.store.matchOrders.add(order);
		return Call.ok().put("order_id", String.valueOf(order.id)).put("match_count", String.valueOf(matches + 1));
	}

	/**
	 * A page (s, l) of the users whose name holds k (all for none), newest first, as rows of
	 * CertsActivity's list: id, name, avatar and their tags. The store keeps no certifications or
	 * tags of users yet, so the users are listed with no tags.
	 */
	static JSONObject certs(Call call) throws Exception {
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (Store.User user : call.store.users.values()) {
			if ((user.nickname.isEmpty() ? user.name : user.nickname).contains(call.param("k").trim())) {
				users.add(new JSONObject().put("id", String.valueOf(user.id)).put("name", user.nickname.isEmpty() ? user.name : user.nickname)
						.put("avatar", user.photo).put("outbound_skills", "[]").put("inbound_skills", "[]"));
			}
		}
		return Call.ok().put(LIST, call.page(newest(users, users.size())))
				.put(COUNT, String.valueOf(users.size()));
	}

	/**
	 * The tests' hook: the post item_id was added days days ago.
	 */
	static JSONObject backdate(Call call) throws Exception {
		Store.Post post = post(call);
		if (post == null) {
			return missing();
		}
		long added = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(call.id("days"));
		post.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(added));
		return Call.ok();
	}

	/**
	 * Keeps the photo photo_url among the caller's favourite photos.
	 */
	static JSONObject favouritePhoto(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		call.store.favouritePhotos.computeIfAbsent(user.id, id -> new LinkedHashMap<String, String>()).put(call.param("photo_url"),
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		return Call.ok();
	}
}
