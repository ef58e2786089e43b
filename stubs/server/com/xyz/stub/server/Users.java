package com.xyz.stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the caller's own profile, following other
 * users, messages to a user, and the user's uploaded photos.
 */
class Users {
	/**
	 * Profile keys the screens read that the store keeps nothing for yet: "" until a job keeps
	 * them.
	 */
	private static final String[] EMPTY_KEYS = { "story", "city", "country_id", "prov_id", "city_id", "county_id",
			"gender", "weixin", "weibo", "qq", "facebook", "twitter",
			"instagram", "messenger", "whatsapp", "line", "kakaotalk", "pa_type", "pa_no", "pa_name", "pa_pic",
			"pa_pic_original", "content_type" };
	/**
	 * Profile counts and amounts the store keeps nothing for yet: 0 until a job keeps them.
	 */
	private static final String[] ZERO_KEYS = { "daysPassed", "circleJoinAppliesCount", "new_order_count",
			"isProfileMembershipExpired", "is_sponsor" };

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		// ProfileHomeActivity, SettingsActivity, EditAboutMeActivity, PersonalitySettingsActivity,
		// ProfileContactsSettingsActivity, LivingCitySetActivity, RecommendSettingsActivity,
		// MyPhotosActivity, MyWalletActivity, MyBalanceActivity, MembershipActivity,
		// OpenMembershipActivity, StartCertActivity, DepositSettingsActivity, AddGuaranteeActivity,
		// PayAccountSettingsActivity, TransactionQualitySettingsActivity, the circle and group
		// My*Activity screens, AddTweetActivity, TweetActivity
		routes.put("/profile/myprofile", Users::myProfile);
		// UserHomeActivity, TweetActivity, TweetHomeActivity, FeedHomeActivity, ProductActivity,
		// TaskActivity, Task20Activity, TasteActivity, MyFollowsActivity, MyFollowersActivity, ...
		routes.put("/users/item/follow", Users::follow);
		routes.put("/sh/answer_msg", Users::answerMessage);        // SendMsgWS
		routes.put("/sh/upl_user_photo", c -> keepPhotos(c, false)); // TabMainActivity, ProfileHomeActivity
		routes.put("/profile/updatephotos", Users::updatePhotos);  // TabMainActivity, AddUserPhotoActivity
	}

	/**
	 * The caller's profile as user_info: their id, name, email, phone, photo, membership and
	 * follower count from the store, their tags (Tags), the wallet's balances and certification
	 * (Wallet.profileKeys), and "" or 0 for what is not kept yet, under what they saved on their
	 * profile screens (Store.profileOf); with show_biz, their shop as biz_info (Shops.record).
	 */
	static JSONObject myProfile(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONObject fields = user.json();
		String avatar = user.hasPhoto > 0 ? user.photo : "";
		JSONObject info = new JSONObject()
				.put("id", String.valueOf(user.id))
				.put("name", fields.get("uname"))
				.put("email", user.name.contains("@") ? user.name : "")
				.put("phone", user.phone)
				.put("avatar", avatar)
				.put("avatar_obj", new JSONObject().put("original", avatar))
				.put("is_member", fields.get("is_member"))
				.put("isProfileMember", fields.get("is_member"))
				.put("membership_expire", fields.get("membership_expire"))
				.put("followers_count", String.valueOf(call.store.followers(user.id)))
				.put("outbound_skills", Tags.tagsOf(call.store, user.id, "outbound"))
				.put("inbound_skills", Tags.tagsOf(call.store, user.id, "inbound"));
		for (String key : EMPTY_KEYS) {
			info.put(key, "");
		}
		for (String key : ZERO_KEYS) {
			info.put(key, "0");
		}
		Wallet.profileKeys(call.store, user, info);
		JSONObject kept = call.store.profileOf(user.id);
		for (Iterator<String> keys = kept.keys(); keys.hasNext();) {
			String key = keys.next();
			info.put(key, kept.get(key));
		}
		String shop = "1".equals(call.param("show_biz")) ? Shops.record(call, user) : null;
		return Call.ok().put("user_info", info).putOpt("biz_info", shop);
	}

	/**
	 * The caller follows user_id (who gets a notice of it), or stops following them if they did:
	 * followed ("1" or "0"), the user's follower_count and user_id.
	 */
	static JSONObject follow(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.User target = call.store.users.get(call.id("user_id"));
		if (target == null) {
			return Call.fail("404", "该用户不存在");
		}
		Set<Long> follows = call.store.followsOf(user.id);
		boolean followed = !follows.remove(target.id);
		if (followed) {
			follows.add(target.id);
			Notices.tell(call, target.id, "关注了你", "follow", "user", String.valueOf(user.id));
		}
		return Call.ok()
				.put("followed", followed ? "1" : "0")
				.put("follower_count", String.valueOf(call.store.followers(target.id)))
				.put("user_id", String.valueOf(target.id));
	}

	/**
	 * A message (detail, of msg_type, answering msg_id if sent) from the caller to to_id, kept;
	 * to_id gets a notice of it.
	 */
	static JSONObject answerMessage(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (!call.store.users.containsKey(call.id("to_id"))) {
			return Call.fail("404", "该用户不存在");
		}
		Store.Message message = new Store.Message();
		message.id = call.store.nextId();
		message.fromId = user.id;
		message.toId = call.id("to_id");
		message.type = call.param("msg_type");
		message.detail = call.param("detail");
		message.msgId = call.param("msg_id");
		call.store.messages.add(message);
		Notices.tell(call, message.toId, "给你发了一条消息：" + message.detail, "message", "message",
				String.valueOf(message.id));
		return Call.ok().put("msg_id", String.valueOf(message.id));
	}

	/**
	 * The uploaded files (multipart "file" fields) become the caller's photos, kept and served by
	 * GET, in their album at once when inAlbum; result holds their ids, comma separated.
	 */
	static JSONObject keepPhotos(Call call, boolean inAlbum) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<String> ids = new ArrayList<String>();
		for (String url : call.keepUploads()) {
			Store.Photo photo = new Store.Photo();
			photo.id = call.store.nextId();
			photo.ownerId = user.id;
			photo.url = url;
			photo.inAlbum = inAlbum;
			call.store.photos.put(photo.id, photo);
			ids.add(String.valueOf(photo.id));
		}
		if (ids.isEmpty()) {
			return Call.fail("submit", "请选择图片");
		}
		return Call.ok().put("result", String.join(",", ids));
	}

	/**
	 * The caller's photos named in photo_ids (comma separated) go into their album.
	 */
	static JSONObject updatePhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<String> ids = Arrays.asList(call.param("photo_ids").split(","));
		for (Store.Photo photo : call.store.photos.values()) {
			if (photo.ownerId == user.id && ids.contains(String.valueOf(photo.id))) {
				photo.inAlbum = true;
			}
		}
		return Call.ok();
	}
}
