package com.xyz.stub.server;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): other users' pages, and the relations
 * between users. Follows are Store.follows (toggled by Users' /users/item/follow); friends are
 * users who follow each other; blocks are each user's black list and blockers (Store.User,
 * toggled by /profile/blockunblock).
 *
 * Lists of users are JSON rows {id, name, photo}, or, for the screens that split text, records
 * joined by "," of fields joined by "<@>" (texts URL-encoded, photos as paths under the web
 * site). A list with nothing on the page asked for has no result_list, which the screens read as
 * "nothing found".
 */
class Friends {
	private static final String LIST = "result_list";
	private static final String COUNT = "result_count";
	private static final String SITE = "http://" + StubServer.HOST + ":" + StubServer.PORT + "/";

	/**
	 * Whether user stands in a relation to other.
	 */
	interface Relation {
		boolean holds(Store store, Store.User user, Store.User other);
	}

	private static final Relation FOLLOWS = (store, user, other) -> store.followsOf(user.id).contains(other.id);
	private static final Relation FOLLOWERS = (store, user, other) -> store.followsOf(other.id).contains(user.id);
	private static final Relation FRIENDS = (store, user, other) -> FOLLOWS.holds(store, user, other)
			&& FOLLOWERS.holds(store, user, other);
	private static final Relation BLACK_LIST = (store, user, other) -> user.blackList.contains(other.id);
	private static final Relation BLOCKERS = (store, user, other) -> user.blockers.contains(other.id);

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/users/item", Friends::user);                   // UserHomeActivity (user_id)
		routes.put("/sh/json_user", Friends::userRecord);           // ShowUserWS: FriendThumbActivity (user_id)
		routes.put("/ws/user_info", Friends::userInfo);             // ShowUserInfoWS: MoreUserInfoActivity (user_id)
		routes.put("/users/tweets", Friends::posts);                // user.TweetListActivity (uid, s, l)
		routes.put("/users/proofs", Friends::proofs);               // ProofListActivity (user_id, s)
		// user.ProductListActivity (uid, s, l), TaskListActivity and TxListActivity (and product_type)
		routes.put("/users/products", Friends::items);
		routes.put("/ws/user_reviews", Friends::reviews);           // ShowUserReviewsWS: ReviewListActivity (uid, s, l)
		routes.put("/valuestuff/likeproof", Friends::likeProof);    // ProofListActivity (item_id)
		routes.put("/profile/blockunblock", Friends::block);        // UserHomeActivity, MyBlackListActivity (user_id)
		// The caller's lists, opened from ProfileHomeActivity (s, l)
		routes.put("/profile/myfollows", c -> mine(c, FOLLOWS));        // MyFollowsActivity
		routes.put("/profile/myfollowers", c -> mine(c, FOLLOWERS));    // MyFollowersActivity
		routes.put("/profile/myblacklist", c -> mine(c, BLACK_LIST));   // MyBlackListActivity
		routes.put("/profile/myblockers", c -> mine(c, BLOCKERS));      // MyBlockersActivity
		routes.put("/ws/my_friends", c -> mine(c, FRIENDS));            // MyFriendsWS: MyFriendsActivity, AddressBookActivity (s, l)
		routes.put("/ws/remove_friend", Friends::removeFriend);         // RemoveFriendWS: MyFriendsActivity, FriendThumbActivity (f_id)
		// A user's lists
		routes.put("/users/blockers", c -> theirs(c, "user_id", BLOCKERS)); // BlockersActivity (user_id, s, l)
		routes.put("/ws/uof_fans", c -> theirs(c, "uid", FOLLOWS));     // ShowUserFansOfWS: user.FollowListActivity (uid, s, l)
		routes.put("/ws/ufans", c -> theirs(c, "uid", FOLLOWERS));      // ShowUserFansWS: user.FollowerListActivity (uid, s, l)
		routes.put("/ws/ufriends", Friends::userFriends);               // ShowUserFriendsWS: user.FriendListActivity (uid, s, l)
		routes.put("/ws/gsch_friends", Friends::search);                // SearchFriendWS: FriendSearchActivity (k, s, l)
	}

	/**
	 * User user_id as their page shows them (user_info): name, photo, where they live, story,
	 * counts (sold_count: the pieces of their items ordered), skills, membership, and whether the
	 * caller follows and blocks them.
	 */
	static JSONObject user(Call call) throws Exception {
		Store.User user = call.store.users.get(call.id("user_id"));
		if (user == null) {
			return missing();
		}
		Store.User viewer = call.user();
		JSONObject kept = call.store.profileOf(user.id);
		JSONObject info = new JSONObject()
				.put("id", String.valueOf(user.id))
				.put("name", name(user))
				.put("avatar_raw", user.hasPhoto > 0 ? photo(user) : "")
				.put("location", kept.optString("city"))
				.put("story", kept.optString("story"))
				.put("sold_count", String.valueOf(call.store.items.values().stream().filter(i -> i.owner == user.id)
						.mapToInt(i -> Integer.parseInt(i.fields.optString("sold_count", "0"))).sum()))
				.put("follower_count", String.valueOf(call.store.followers(user.id)))
				.put("follow_count", String.valueOf(call.store.followsOf(user.id).size()))
				.put("product_count", String.valueOf(items(call.store, user.id, "").size()))
				.put("tweet_count", String.valueOf(call.store.posts.stream().filter(p -> p.owner == user).count()))
				.put("proof_count", String.valueOf(call.store.tags.stream().filter(t -> t.ownerId == user.id).count()))
				.put("outbound_skills", Tags.tagsOf(call.store, user.id, "outbound"))
				.put("inbound_skills", Tags.tagsOf(call.store, user.id, "inbound"))
				.put("followed", flag(viewer != null && FOLLOWS.holds(call.store, viewer, user)))
				.put("is_member", user.json().get("is_member"))
				.put("blocker_count", String.valueOf(user.blockers.size()))
				.put("blocked", flag(viewer != null && viewer.blackList.contains(user.id)));
		return Call.ok().put("user_info", info);
	}

	/**
	 * User user_id as one record (user), its fields by position: id, name, where they live, photo,
	 * story, since, three unused, level, interests, professions, one unused, code, whether they
	 * have album photos (1 or 0), gender (0 male, 1 female, -1 not given).
	 */
	static JSONObject userRecord(Call call) throws Exception {
		Store.User user = call.store.users.get(call.id("user_id"));
		if (user == null) {
			return missing();
		}
		JSONObject kept = call.store.profileOf(user.id);
		boolean album = call.store.photos.values().stream().anyMatch(p -> p.ownerId == user.id && p.inAlbum);
		String gender = kept.optString("gender", user.gender);
		return Call.ok().put("user", String.join("<@>", String.valueOf(user.id), text(name(user)),
				text(kept.optString("city")), path(user), text(kept.optString("story")), "", "", "", "", "Lv1",
				text(interests(call.store, user)), text(user.professions), "", "", album ? "1" : "0",
				gender.equals("0") || gender.equals("1") ? gender : "-1"));
	}

	/**
	 * What user user_id told about themselves (user): records of a heading and its text, for what
	 * they gave only.
	 */
	static JSONObject userInfo(Call call) throws Exception {
		Store.User user = call.store.users.get(call.id("user_id"));
		if (user == null) {
			return missing();
		}
		JSONObject kept = call.store.profileOf(user.id);
		String[][] entries = { { "昵称", name(user) }, { "所在城市", kept.optString("city") },
				{ "简介", kept.optString("story") }, { "兴趣", interests(call.store, user) }, { "职业", user.professions } };
		List<String> records = new ArrayList<String>();
		for (String[] entry : entries) {
			if (!entry[1].isEmpty()) {
				records.add(text(entry[0]) + "<@>" + text(entry[1]));
			}
		}
		return Call.ok().put("user", String.join(",", records));
	}

	/**
	 * A page (s, l) of the posts of user uid, newest first, as the feed's rows (Posts.row).
	 */
	static JSONObject posts(Call call) throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = call.store.posts.size() - 1; i >= 0; i--) {
			Store.Post post = call.store.posts.get(i);
			if (post.owner.id == call.id("uid")) {
				rows.put(Posts.row(call, post));
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * A page (s, l) of the items of user uid on shelf (of product_type when sent), newest first,
	 * as Products gives them.
	 */
	static JSONObject items(Call call) throws Exception {
		JSONArray rows = new JSONArray();
		for (Store.Item item : items(call.store, call.id("uid"), call.param("product_type"))) {
			rows.put(Products.info(call, item));
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	private static List<Store.Item> items(Store store, long userId, String type) {
		List<Store.Item> items = new ArrayList<Store.Item>();
		for (Store.Item item : store.items.values()) {
			if (item.owner == userId && "1".equals(item.fields.optString("on_shelf"))
					&& (type.isEmpty() || type.equals(item.fields.optString("product_type")))) {
				items.add(0, item);
			}
		}
		return items;
	}

	/**
	 * A page (s, l) of the reviews written of the items of user uid, newest first, as records
	 * (review_info): id, reviewer's name, their photo, text, rating, time.
	 */
	static JSONObject reviews(Call call) throws Exception {
		List<String> records = new ArrayList<String>();
		for (Store.Review review : call.store.reviews.values()) {
			Store.Item item = call.store.items.get(review.itemId);
			Store.User reviewer = call.store.users.get(review.userId);
			if (item != null && item.owner == call.id("uid") && reviewer != null) {
				records.add(0, String.join("<@>", String.valueOf(review.id), text(name(reviewer)), path(reviewer),
						text(review.text), review.rating, review.time));
			}
		}
		return records(call, "review_info", records);
	}

	/**
	 * The tags of user user_id from s on, newest first, with their proofs (Tags.json), how many
	 * like them and whether the caller does.
	 */
	static JSONObject proofs(Call call) throws Exception {
		Store.User viewer = call.user();
		JSONArray rows = new JSONArray();
		for (int i = call.store.tags.size() - 1; i >= 0; i--) {
			Store.Tag tag = call.store.tags.get(i);
			if (tag.ownerId == call.id("user_id")) {
				Set<Long> likers = call.store.likersOf(tag.id);
				rows.put(Tags.json(tag, true).put("fav_count", "0").put("like_count", String.valueOf(likers.size()))
						.put("liked", flag(viewer != null && likers.contains(viewer.id))));
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * The caller likes the tag (proof) item_id, or takes the like back: like_count, liked.
	 */
	static JSONObject likeProof(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (call.store.tags.stream().noneMatch(t -> t.id == call.id("item_id"))) {
			return Call.fail("404", "该内容不存在或已删除");
		}
		Set<Long> likers = call.store.likersOf(call.id("item_id"));
		boolean liked = likers.add(user.id);
		if (!liked) {
			likers.remove(user.id);
		}
		return Call.ok().put("item_id", call.param("item_id")).put("like_count", String.valueOf(likers.size()))
				.put("liked", flag(liked));
	}

	/**
	 * The caller blocks user_id, or unblocks them if they had: blocked ("1" or "0"), how many
	 * block that user (blocker_count) and the caller's black list (ids, comma separated).
	 */
	static JSONObject block(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.User target = call.store.users.get(call.id("user_id"));
		if (target == null) {
			return missing();
		}
		if (target == user) {
			return Call.fail("500", "不能拉黑自己");
		}
		boolean blocked = user.blackList.add(target.id);
		if (blocked) {
			target.blockers.add(user.id);
		} else {
			user.blackList.remove(target.id);
			target.blockers.remove(user.id);
		}
		return Call.ok().put("blocked", flag(blocked))
				.put("blocker_count", String.valueOf(target.blockers.size()))
				.put("black_list", user.json().getString("black_list"));
	}

	/**
	 * The caller stops following f_id, so they are friends no more.
	 */
	static JSONObject removeFriend(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (!call.store.followsOf(user.id).remove(call.id("f_id"))) {
			return Call.fail("404", "你们不是好友");
		}
		return Call.ok();
	}

	/**
	 * The users the caller stands in relation to, as JSON rows.
	 */
	static JSONObject mine(Call call, Relation relation) throws Exception {
		Store.User user = call.user();
		return user == null ? Call.notLoggedIn() : rows(call, related(call.store, user, relation));
	}

	/**
	 * The users that the user named by the form field key stands in relation to, as JSON rows;
	 * the blockers of a user only for a caller.
	 */
	static JSONObject theirs(Call call, String key, Relation relation) throws Exception {
		if (relation == BLOCKERS && call.user() == null) {
			return Call.notLoggedIn();
		}
		Store.User user = call.store.users.get(call.id(key));
		return user == null ? missing() : rows(call, related(call.store, user, relation));
	}

	/**
	 * The friends of user uid, as records: id, name, photo, two photos and a place unused,
	 * interests, professions.
	 */
	static JSONObject userFriends(Call call) throws Exception {
		Store.User user = call.store.users.get(call.id("uid"));
		if (user == null) {
			return missing();
		}
		List<String> records = new ArrayList<String>();
		for (Store.User friend : related(call.store, user, FRIENDS)) {
			records.add(String.join("<@>", String.valueOf(friend.id), text(name(friend)), path(friend), "", "", "",
					text(interests(call.store, friend)), text(friend.professions)));
		}
		return records(call, LIST, records);
	}

	/**
	 * The users whose name holds k (all for none), as records: id, name, photo, interests,
	 * professions, where they live.
	 */
	static JSONObject search(Call call) throws Exception {
		String words = call.param("k").trim().toLowerCase();
		List<String> records = new ArrayList<String>();
		for (Store.User user : call.store.users.values()) {
			if (name(user).toLowerCase().contains(words)) {
				records.add(String.join("<@>", String.valueOf(user.id), text(name(user)), path(user),
						text(interests(call.store, user)), text(user.professions),
						text(call.store.profileOf(user.id).optString("city"))));
			}
		}
		return records(call, LIST, records);
	}

	private static List<Store.User> related(Store store, Store.User user, Relation relation) {
		List<Store.User> users = new ArrayList<Store.User>();
		for (Store.User other : store.users.values()) {
			if (other != user && relation.holds(store, user, other)) {
				users.add(other);
			}
		}
		return users;
	}

	private static JSONObject rows(Call call, List<Store.User> users) throws Exception {
		JSONArray rows = new JSONArray();
		for (Store.User user : users) {
			rows.put(new JSONObject().put("id", String.valueOf(user.id)).put("name", name(user)).put("photo", photo(user)));
		}
		JSONArray page = call.page(rows);
		JSONObject reply = Call.ok().put(COUNT, String.valueOf(rows.length()));
		return page.length() == 0 ? reply : reply.put(LIST, page);
	}

	/**
	 * The page (s, l) of records asked for, joined by "," under key, and how many there are.
	 */
	private static JSONObject records(Call call, String key, List<String> records) throws Exception {
		JSONArray page = call.page(new JSONArray(records));
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < page.length(); i++) {
			shown.add(page.getString(i));
		}
		JSONObject reply = Call.ok().put(COUNT, String.valueOf(records.size()));
		return shown.isEmpty() ? reply : reply.put(key, String.join(",", shown));
	}

	static String name(Store.User user) {
		return user.nickname.isEmpty() ? user.name : user.nickname;
	}

	/**
	 * The user's photo as a full address (an upload's, or the blank photo's under the web site).
	 */
	static String photo(Store.User user) {
		return user.photo.startsWith("http") ? user.photo : SITE + user.photo;
	}

	/**
	 * The user's photo as a path under the web site, which the screens that split records put
	 * after it.
	 */
	private static String path(Store.User user) {
		return photo(user).substring(SITE.length());
	}

	/**
	 * The titles of the user's interests (Profile), space separated.
	 */
	private static String interests(Store store, Store.User user) {
		List<String> titles = new ArrayList<String>();
		for (Store.Interest interest : store.userInterests.values()) {
			if (interest.userId == user.id) {
				titles.add(interest.title);
			}
		}
		return String.join(" ", titles);
	}

	/**
	 * A text field of a record, URL-encoded. An empty text is sent as a space ("+"), which the
	 * screens decode and trim away: they split records with String.split, which drops empty
	 * fields at the end, so an empty last field would leave the record short.
	 */
	private static String text(String value) throws Exception {
		return URLEncoder.encode(value.isEmpty() ? " " : value, "UTF-8");
	}

	private static String flag(boolean on) {
		return on ? "1" : "0";
	}

	private static JSONObject missing() {
		return Call.fail("404", "该用户不存在");
	}
}
