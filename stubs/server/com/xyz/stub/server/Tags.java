package com.xyz.stub.server;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the tags users give themselves (what they
 * offer or look for), which the value stuff screens list as items too, their photo and video
 * proofs, the tags most used, and users' skills.
 */
class Tags {
	private static final String LIST = "result_list";
	private static final String OUTBOUND = "outbound";

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/hottags", Tags::hotTags);                      // MyTagsActivity, HotTagListActivity, DiscoveryActivity
		routes.put("/tags", Tags::allTags);                         // TagListActivity
		routes.put("/profile/myproofs", Tags::myTags);              // MyTagsActivity, ProfileHomeActivity
		routes.put("/profile/myvaluestuff", Tags::myTags);          // MyItemsActivity, ListTagsActivity
		routes.put("/valuestuff/additem", Tags::addTag);            // MyTagsActivity, AddTagListActivity
		routes.put("/profile/addproof", Tags::saveTag);             // AddTagActivity, TagListActivity
		routes.put("/profile/editvaluestuff", Tags::saveTag);       // EditItemActivity
		routes.put("/profile/removeproof", Tags::removeTag);        // MyTagsActivity, TagListActivity
		routes.put("/profile/removevaluestuff", Tags::removeTag);   // MyItemsActivity, ListTagsActivity
		routes.put("/valuestuff/item", c -> tagReply(c, false));  // EditItemActivity
		routes.put("/valuestuff/proof", c -> tagReply(c, true));   // AddTagActivity
		routes.put("/profile/uploadproofphotos", Tags::uploadPhotos);       // AddTagActivity
		routes.put("/profile/updateproofphotos", Tags::updatePhotos);       // AddTagActivity
		routes.put("/profile/uploadproofvideo", Tags::uploadVideo);         // AddTagActivity (?session_id=)
		routes.put("/profile/updateproofvideo", Tags::updateVideo);         // AddTagActivity
		routes.put("/profile/removefileproof", c -> proofFile(c, true));    // AddTagActivity
		routes.put("/profile/updatefileprooftitle", c -> proofFile(c, false));  // AddTagActivity
		routes.put("/profile/myskills", Tags::mySkills);            // SkillSettingsActivity, AddSkillActivity
		routes.put("/profile/addskill", Tags::addSkill);            // AddSkillActivity
		routes.put("/profile/removeskill", Tags::removeSkill);      // SkillSettingsActivity, AddSkillActivity
	}

	/**
	 * The user's tags of skillType (all of them when it is neither "outbound" nor "inbound"),
	 * newest first.
	 */
	private static List<Store.Tag> own(Store store, long userId, String skillType) {
		List<Store.Tag> found = new ArrayList<Store.Tag>();
		for (int i = store.tags.size() - 1; i >= 0; i--) {
			Store.Tag tag = store.tags.get(i);
			if (tag.ownerId == userId && (!skillType.matches("outbound|inbound") || skillType.equals(tag.skillType))) {
				found.add(tag);
			}
		}
		return found;
	}

	/**
	 * The user's tags of skillType (as own) as {id, title}: the profile's outbound_skills and
	 * inbound_skills.
	 */
	static JSONArray tagsOf(Store store, long userId, String skillType) throws Exception {
		JSONArray found = new JSONArray();
		for (Store.Tag tag : own(store, userId, skillType)) {
			found.put(new JSONObject().put("id", String.valueOf(tag.id)).put("title", tag.title));
		}
		return found;
	}

	/**
	 * A tag as the lists read it; with its proofs (videos and photo_records) when proofs is true,
	 * else with them as a JSON text in "proofs" and the like and fav counts (0: nobody can like
	 * or keep one yet).
	 */
	static JSONObject json(Store.Tag tag, boolean proofs) throws Exception {
		JSONObject json = new JSONObject().put("id", String.valueOf(tag.id)).put("title", tag.title)
				.put("summary", tag.summary).put("skill_type", tag.skillType).put("item_type", tag.itemType)
				.put("user_id", String.valueOf(tag.ownerId));
		if (proofs) {
			return json.put("videos", new JSONArray(tag.videos)).put("photo_records", new JSONArray(tag.photos));
		}
		List<JSONObject> files = new ArrayList<JSONObject>(tag.videos);
		files.addAll(tag.photos);
		return json.put("proofs", new JSONArray(files).toString()).put("fav_count", "0").put("like_count", "0");
	}

	/**
	 * The caller's tag whose id is sent as key (or, without it, whose title is sent); null for
	 * none.
	 */
	private static Store.Tag ownTag(Call call, Store.User user, String key) {
		for (Store.Tag tag : call.store.tags) {
			if (tag.ownerId == user.id && (call.param(key).isEmpty() ? tag.title.equals(call.param("title"))
					: String.valueOf(tag.id).equals(call.param(key)))) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * A page (s, l) of the titles the users' tags of the facet's type ("outboundskill",
	 * "inboundskill") and the posts' skills of that facet (outbound_skills, inbound_skills) have,
	 * each with how many tags and posts have it (count), most used first; only tags and posts
	 * added in the last week for time_gap "week". As result_list and rl, with result_count.
	 */
	static JSONObject hotTags(Call call) throws Exception {
		String type = call.param("facet").replace("skill", "");
		long since = call.since();
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Store.Tag tag : call.store.tags) {
			if (tag.skillType.equals(type) && tag.createdAt >= since) {
				counts.put(tag.title, counts.containsKey(tag.title) ? counts.get(tag.title) + 1 : 1);
			}
		}
		for (Store.Post post : call.store.posts) {
			JSONArray skills = new JSONArray(post.fields.optString(type + "_skills", "[]"));
			boolean recent = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(post.addTime).getTime() >= since;
			for (int i = 0; recent && i < skills.length(); i++) {
				counts.merge(skills.getJSONObject(i).getString("title"), 1, Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Integer> entry : sorted) {
			list.put(new JSONObject().put("title", entry.getKey()).put("count", String.valueOf(entry.getValue())));
		}
		JSONArray page = call.page(list);
		return Call.ok().put(LIST, page).put("rl", page).put("result_count", String.valueOf(list.length()));
	}

	/**
	 * A page (s, l) of all the titles users' tags have (with keyword in them when it is sent),
	 * each with how many users have it (subscribe_count), in the order they were first given, and
	 * result_count.
	 */
	static JSONObject allTags(Call call) throws Exception {
		Map<String, List<Long>> users = new LinkedHashMap<String, List<Long>>();
		for (Store.Tag tag : call.store.tags) {
			if (tag.title.contains(call.param("keyword"))) {
				if (!users.containsKey(tag.title)) {
					users.put(tag.title, new ArrayList<Long>());
				}
				if (!users.get(tag.title).contains(tag.ownerId)) {
					users.get(tag.title).add(tag.ownerId);
				}
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, List<Long>> entry : users.entrySet()) {
			list.put(new JSONObject().put("title", entry.getKey()).put("subscribe_count", String.valueOf(entry.getValue().size())));
		}
		return Call.ok().put(LIST, call.page(list)).put("result_count", String.valueOf(list.length()));
	}

	/**
	 * A page (s, l) of the caller's tags of skill_type (all when none is sent: the value stuff
	 * lists), newest first, with result_count.
	 */
	static JSONObject myTags(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONArray list = new JSONArray();
		for (Store.Tag tag : own(call.store, user.id, call.param("skill_type"))) {
			list.put(json(tag, false));
		}
		return Call.ok().put(LIST, call.page(list)).put("result_count", String.valueOf(list.length()));
	}

	private static Store.Tag find(Store store, String id) {
		for (Store.Tag tag : store.tags) {
			if (String.valueOf(tag.id).equals(id)) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * A new tag of the caller: title, skill_type (else "outbound", what the user offers),
	 * item_type; its id as item_id and tag_id, and the caller's tags as my_tags.
	 */
	static JSONObject addTag(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Tag tag = new Store.Tag();
		tag.id = call.store.nextId();
		tag.ownerId = user.id;
		tag.createdAt = System.currentTimeMillis();
		tag.title = call.param("title").trim();
		tag.skillType = call.param("skill_type").matches("outbound|inbound") ? call.param("skill_type") : OUTBOUND;
		tag.itemType = call.param("item_type");
		call.store.tags.add(tag);
		return saved(call, user, tag);
	}

	private static JSONObject saved(Call call, Store.User user, Store.Tag tag) throws Exception {
		return Call.ok().put("item_id", String.valueOf(tag.id)).put("tag_id", String.valueOf(tag.id))
				.put("my_tags", tagsOf(call.store, user.id, ""));
	}

	/**
	 * The caller's tag named by tag_id (AddTagActivity) or item_id (EditItemActivity) gets the
	 * title, summary and item_type sent; without an id, a new tag (as addTag).
	 */
	static JSONObject saveTag(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		String key = call.param("tag_id").isEmpty() ? "item_id" : "tag_id";
		if (call.param(key).isEmpty()) {
			return addTag(call);
		}
		Store.Tag tag = ownTag(call, user, key);
		if (tag == null) {
			return Call.fail("500", "没有这个标签");
		}
		tag.title = call.param("title").trim();
		tag.summary = call.param("summary");
		tag.itemType = call.param("item_type");
		return saved(call, user, tag);
	}

	/**
	 * The caller's tag named by item_id (or, without it, by its title) is removed; its id as
	 * item_id, and the caller's tags left as my_tags.
	 */
	static JSONObject removeTag(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Tag tag = ownTag(call, user, "item_id");
		if (tag == null) {
			return Call.fail("404", "没有这个标签");
		}
		call.store.tags.remove(tag);
		return saved(call, user, tag);
	}

	/**
	 * The tag item_id as item_info; with its proofs when proofs is true.
	 */
	static JSONObject tagReply(Call call, boolean proofs) throws Exception {
		Store.Tag tag = find(call.store, call.param("item_id"));
		if (tag == null) {
			return Call.fail("404", "没有这个标签");
		}
		return Call.ok().put("item_info", json(tag, proofs));
	}

	/**
	 * The uploaded photos (multipart "file" fields) of the caller's tag tag_id, kept and served
	 * by GET until updatePhotos puts them on the tag; result holds their ids, comma separated.
	 */
	static JSONObject uploadPhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (ownTag(call, user, "tag_id") == null) {
			return Call.fail("500", "没有这个标签");
		}
		List<String> ids = new ArrayList<String>();
		for (String url : call.keepUploads()) {
			String id = String.valueOf(call.store.nextId());
			call.store.proofUploads.put(id, url);
			ids.add(id);
		}
		return ids.isEmpty() ? Call.fail("500", "请选择图片") : Call.ok().put("result", String.join(",", ids));
	}

	/**
	 * The uploaded photos item_photos (ids, comma separated) become photo proofs of the caller's
	 * tag tag_id.
	 */
	static JSONObject updatePhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Tag tag = ownTag(call, user, "tag_id");
		if (tag == null) {
			return Call.fail("500", "没有这个标签");
		}
		for (String id : call.param("item_photos").split(",")) {
			String url = call.store.proofUploads.remove(id);
			if (url != null) {
				tag.photos.add(new JSONObject().put("id", id).put("title", "").put("code", "").put("url_normal", url));
			}
		}
		return Call.ok();
	}

	/**
	 * The uploaded video (a multipart "file" field), kept and served by GET; result holds its
	 * address, URL-encoded.
	 */
	static JSONObject uploadVideo(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		List<String> urls = call.keepUploads();
		return urls.isEmpty() ? Call.fail("500", "请选择视频") : Call.ok().put("result", URLEncoder.encode(urls.get(0), "UTF-8"));
	}

	/**
	 * The video at video_url becomes a video proof of the caller's tag tag_id.
	 */
	static JSONObject updateVideo(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Tag tag = ownTag(call, user, "tag_id");
		if (tag == null || call.param("video_url").isEmpty()) {
			return Call.fail("500", "没有这个标签");
		}
		tag.videos.add(new JSONObject().put("id", String.valueOf(call.store.nextId())).put("title", call.param("title"))
				.put("code", "").put("video_url", call.param("video_url")));
		return Call.ok();
	}

	/**
	 * The photo (file_type "photo") or video proof file_id of the caller's tag tag_id is removed,
	 * or, when remove is false, gets the title sent.
	 */
	static JSONObject proofFile(Call call, boolean remove) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Tag tag = ownTag(call, user, "tag_id");
		if (tag != null) {
			Iterator<JSONObject> files = ("video".equals(call.param("file_type")) ? tag.videos : tag.photos).iterator();
			while (files.hasNext()) {
				JSONObject file = files.next();
				if (file.getString("id").equals(call.param("file_id"))) {
					if (remove) {
						files.remove();
					} else {
						file.put("title", call.param("title"));
					}
					return Call.ok().put("item_id", call.param("file_id"));
				}
			}
		}
		return Call.fail("404", "没有这个文件");
	}

	/**
	 * The caller's skills, newest first, as {id, title}.
	 */
	static JSONObject mySkills(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		JSONArray list = new JSONArray();
		for (int i = call.store.skills.size() - 1; i >= 0; i--) {
			Store.Skill skill = call.store.skills.get(i);
			if (skill.ownerId == user.id) {
				list.put(new JSONObject().put("id", String.valueOf(skill.id)).put("title", skill.title));
			}
		}
		return Call.ok().put(LIST, list);
	}

	/**
	 * A new skill (title) of the caller, as item {id, title}.
	 */
	static JSONObject addSkill(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Skill skill = new Store.Skill();
		skill.id = call.store.nextId();
		skill.ownerId = user.id;
		skill.title = call.param("title").trim();
		call.store.skills.add(skill);
		return Call.ok().put("item", new JSONObject().put("id", String.valueOf(skill.id)).put("title", skill.title));
	}

	/**
	 * The caller's skill item_id is removed; its id as item_id.
	 */
	static JSONObject removeSkill(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		for (Store.Skill skill : call.store.skills) {
			if (skill.ownerId == user.id && String.valueOf(skill.id).equals(call.param("item_id"))) {
				call.store.skills.remove(skill);
				return Call.ok().put("item_id", call.param("item_id"));
			}
		}
		return Call.fail("404", "没有这个技能");
	}
}
