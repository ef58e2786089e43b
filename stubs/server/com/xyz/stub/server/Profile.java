package com.xyz.stub.server;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the caller's profile and settings (name and
 * story, where they live, contacts, channels they follow, pay account and its QR code, the
 * guarantee they deposited), their interests, their avatar and album photos. What the settings
 * screens save is kept in Store.profileOf under the keys /profile/myprofile gives back; photos
 * are Store.photos.
 */
class Profile {
	private static final String LIST = "result_list";
	/**
	 * The form fields of the personality and contacts screens kept as they are sent (the phone is
	 * the user's phone).
	 */
	private static final String[] BASE_INFO = { "gender", "email", "weixin", "qq", "weibo", "facebook", "twitter",
			"instagram", "messenger", "whatsapp", "line", "kakaotalk" };
	private static final String[] CONTACTS = { "weixin", "qq", "weibo" };

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/profile/updatedigest", Profile::updateDigest);          // EditAboutMeActivity
		routes.put("/profile/savelocation", Profile::saveLocation);          // LivingCitySetActivity
		routes.put("/profile/savebaseinfo", c -> saveFields(c, BASE_INFO));  // PersonalitySettingsActivity
		routes.put("/profile/updprofilecontacts", c -> saveFields(c, CONTACTS)); // ProfileContactsSettingsActivity
		routes.put("/profile/updaterecommendsettings", Profile::saveChannels); // RecommendSettingsActivity
		routes.put("/profile/savepayaccount", Profile::savePayAccount);      // PayAccountSettingsActivity
		routes.put("/profile/addpayqrcode", Profile::addPayQrCode);          // PayAccountSettingsActivity (upload)
		routes.put("/profile/savegurantee", Profile::saveGuarantee);         // DepositSettingsActivity
		routes.put("/profile/myinterests", Profile::interests);              // InterestSettingsActivity
		routes.put("/profile/addinterest", Profile::addInterest);            // InterestSettingsActivity
		routes.put("/profile/removeinterest", Profile::removeInterest);      // InterestSettingsActivity
		routes.put("/profile/uploadavatar", Profile::uploadAvatar);          // MyPhotosActivity (upload)
		routes.put("/profile/uploadphotos", c -> Users.keepPhotos(c, true)); // AddUserPhotoActivity (upload)
		routes.put("/users/photos", Profile::photos);    // AddUserPhotoActivity, EditAlbumPhotoGalleryActivity, UserPhotosGalleryActivity (uid)
		routes.put("/profile/removephoto", Profile::removePhoto);            // EditAlbumPhotoGalleryActivity
	}

	/**
	 * The caller's nickname (kept when sent) and story.
	 */
	static JSONObject updateDigest(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (!call.param("nickname").trim().isEmpty()) {
			user.nickname = call.param("nickname").trim();
		}
		call.store.profileOf(user.id).put("story", call.param("story"));
		return Call.ok();
	}

	/**
	 * Where the caller lives: the seed's country, province and city (all three needed), county
	 * and neighbourhood by id, kept as the ids and the city's and neighbourhood's names.
	 */
	static JSONObject saveLocation(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (name(call, "countries", "country") == null) {
			return Call.fail("500", "请选择国家或地区");
		}
		if (name(call, "provinces", "prov") == null) {
			return Call.fail("500", "请选择省份");
		}
		String city = name(call, "cities", "city");
		if (city == null) {
			return Call.fail("500", "请选择城市");
		}
		String neighbor = name(call, "neighbors", "neighbor");
		call.store.profileOf(user.id).put("country_id", call.param("country")).put("prov_id", call.param("prov"))
				.put("city_id", call.param("city")).put("county_id", name(call, "counties", "county") == null ? "" : call.param("county"))
				.put("city", city).put("neighbor_id", neighbor == null ? "" : call.param("neighbor"))
				.put("neighbor", neighbor == null ? "" : neighbor);
		return Call.ok();
	}

	/**
	 * The name of the seed record of kind whose id is the form field, or null for none.
	 */
	private static String name(Call call, String kind, String field) throws Exception {
		JSONArray found = Reference.records(call, kind, "id", call.param(field));
		return found.length() == 0 ? null : found.getJSONObject(0).getString("name");
	}

	/**
	 * The form fields named (and the phone, when sent) kept on the caller's profile.
	 */
	static JSONObject saveFields(Call call, String[] fields) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONObject profile = call.store.profileOf(user.id);
		for (String field : fields) {
			profile.put(field, call.param(field));
		}
		if (!call.param("phone").isEmpty()) {
			user.phone = call.param("phone");
		}
		return Call.ok();
	}

	/**
	 * The channels the caller follows, contentType (channel ids, comma separated, or -1 for
	 * none picked), kept as content_type.
	 */
	static JSONObject saveChannels(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		call.store.profileOf(user.id).put("content_type", call.param("contentType"));
		return Call.ok();
	}

	/**
	 * The caller's pay account: pa_type (0 Alipay, 1 bank, 2 other, 3 WeChat), pa_no, pa_name,
	 * pa_bank.
	 */
	static JSONObject savePayAccount(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONObject profile = call.store.profileOf(user.id);
		for (String field : new String[] { "pa_type", "pa_no", "pa_name", "pa_bank" }) {
			profile.put(field, call.param(field));
		}
		return Call.ok();
	}

	/**
	 * The uploaded picture becomes the QR code of the caller's pay account (pa_pic and
	 * pa_pic_original).
	 */
	static JSONObject addPayQrCode(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		List<String> urls = call.keepUploads();
		if (urls.isEmpty()) {
			return Call.fail("500", "请选择图片");
		}
		call.store.profileOf(user.id).put("pa_pic", urls.get(0)).put("pa_pic_original", urls.get(0));
		return Call.ok().put("result", urls.get(0));
	}

	/**
	 * The deposit dep_type the caller has paid for: the first of their paid payments for it not
	 * counted yet is kept as a deposit on their guarantee account (Wallet); refused when there is
	 * none.
	 */
	static JSONObject saveGuarantee(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		for (Store.Payment payment : call.store.payments.values()) {
			if (payment.payerId == user.id && payment.paid && payment.what.equals(call.param("dep_type"))
					&& call.store.depositsCounted.add(payment.id)) {
				call.store.addTransaction(user.id, "guarantee", "deposit", "+", payment.paidAmount);
				return Call.ok().put("my_gurantee", call.store.balance(user.id, "guarantee"));
			}
		}
		return Call.fail("500", "保证金尚未支付");
	}

	/**
	 * The caller's interests, {id, title} each, oldest first.
	 */
	static JSONObject interests(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONArray list = new JSONArray();
		for (Store.Interest interest : call.store.userInterests.values()) {
			if (interest.userId == user.id) {
				list.put(new JSONObject().put("id", String.valueOf(interest.id)).put("title", interest.title));
			}
		}
		return Call.ok().put(LIST, list);
	}

	/**
	 * A new interest of the caller, title, given back as item.
	 */
	static JSONObject addInterest(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (call.param("title").trim().isEmpty()) {
			return Call.fail("500", "请输入兴趣");
		}
		Store.Interest interest = new Store.Interest();
		interest.id = call.store.nextId();
		interest.userId = user.id;
		interest.title = call.param("title").trim();
		call.store.userInterests.put(interest.id, interest);
		return Call.ok().put("item", new JSONObject().put("id", String.valueOf(interest.id)).put("title", interest.title));
	}

	/**
	 * The caller's interest item_id removed; its id given back as item_id.
	 */
	static JSONObject removeInterest(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Interest interest = call.store.userInterests.get(call.id("item_id"));
		if (interest == null || interest.userId != user.id) {
			return Call.fail("404", "没有这个兴趣");
		}
		call.store.userInterests.remove(interest.id);
		return Call.ok().put("item_id", String.valueOf(interest.id));
	}

	/**
	 * The uploaded picture, kept as the caller's photo, becomes their avatar.
	 */
	static JSONObject uploadAvatar(Call call) throws Exception {
		JSONObject reply = Users.keepPhotos(call, false);
		if (reply.has("result")) {
			Store.Photo photo = call.store.photos.get(Long.valueOf(reply.getString("result").split(",")[0]));
			Store.User user = call.store.users.get(photo.ownerId);
			user.photo = photo.url;
			user.hasPhoto = 1;
		}
		return reply;
	}

	/**
	 * A page (s, l) of the album of user uid (the caller when not sent), oldest first, each photo
	 * as {id, original, normal}, and their number as result_count.
	 */
	static JSONObject photos(Call call) throws Exception {
		Store.User user = call.param("uid").isEmpty() ? call.user() : call.store.users.get(call.id("uid"));
		if (user == null) {
			return call.param("uid").isEmpty() ? Call.notLoggedIn() : Call.fail("404", "该用户不存在");
		}
		JSONArray album = new JSONArray();
		for (Store.Photo photo : call.store.photos.values()) {
			if (photo.ownerId == user.id && photo.inAlbum) {
				album.put(new JSONObject().put("id", String.valueOf(photo.id)).put("original", photo.url).put("normal", photo.url));
			}
		}
		return Call.ok().put(LIST, call.page(album)).put("result_count", String.valueOf(album.length()));
	}

	/**
	 * The caller's photo photo_id deleted.
	 */
	static JSONObject removePhoto(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Photo photo = call.store.photos.get(call.id("photo_id"));
		if (photo == null || photo.ownerId != user.id) {
			return Call.fail("404", "没有这张照片");
		}
		call.store.photos.remove(photo.id);
		return Call.ok();
	}
}
