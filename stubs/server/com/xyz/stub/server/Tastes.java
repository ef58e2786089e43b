package com.xyz.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): tastes, web pages users share with a title,
 * description and categories. Each is kept with the page's images and videos, its views, and who
 * liked it and kept it as a favourite; the lists (all, a user's, the caller's favourites, the
 * browse history the app keeps as ids, related ones) are read from them, newest first. The meta of
 * a page (/app/getwebpagemeta) is read only from a page on this machine (127.0.0.1).
 */
class Tastes {
	private static final String LIST = "result_list";
	private static final String COUNT = "result_count";
	private static final String NOT_FOUND = "该内容不存在或已删除";

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/taste/list", c -> list(c, t -> true));                  // taste.TasteListActivity (s, l)
		// user.TasteListActivity (uid, s, l)
		routes.put("/users/tastes", c -> list(c, t -> t.ownerId == c.id("uid")));
		// profile.taste.MyTasteBrowseHistoryActivity (item_ids, the ids the app kept, s, l)
		routes.put("/taste/browsehistory", Tastes::browseHistory);
		routes.put("/taste/item", Tastes::item);                           // TasteActivity, WebPageActivity
		routes.put("/taste/relativeitems", Tastes::related);               // TasteActivity (item_id, len)
		routes.put("/app/getwebpagemeta", Tastes::pageMeta);               // AddTasteActivity (link)
		routes.put("/profile/taste/savetaste", Tastes::save);              // AddTasteActivity
		routes.put("/profile/taste/removetaste", Tastes::remove);          // MyItemsActivity
		// TasteActivity, WebPageActivity, ListActivityBase (taste rows), MyFavoritesActivity (delete)
		routes.put("/profile/taste/favtaste", c -> toggle(c, false));
		routes.put("/profile/taste/liketaste", c -> toggle(c, true));      // TasteActivity, WebPageActivity, ListActivityBase
		routes.put("/profile/taste/mytastelist", c -> mine(c, false));     // MyItemsActivity (s, l)
		routes.put("/profile/taste/myfavoritetastelist", c -> mine(c, true)); // MyFavoritesActivity (s, l)
	}

	/**
	 * A page (s, l) of the tastes that pass filter, newest first, and their number.
	 */
	static JSONObject list(Call call, Predicate<Store.Taste> filter) throws Exception {
		List<Store.Taste> tastes = new ArrayList<Store.Taste>(call.store.tastes.values());
		Collections.reverse(tastes);
		JSONArray rows = new JSONArray();
		for (Store.Taste taste : tastes) {
			if (filter.test(taste)) {
				rows.put(row(call, taste));
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * The caller's own tastes, or the ones they keep as favourites.
	 */
	static JSONObject mine(Call call, boolean favourites) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		return list(call, t -> favourites ? t.favers.contains(user.id) : t.ownerId == user.id);
	}

	/**
	 * The tastes named in item_ids (comma separated, as the app keeps them, last viewed first) that
	 * are still there, in that order.
	 */
	static JSONObject browseHistory(Call call) throws Exception {
		JSONArray rows = new JSONArray();
		for (String id : call.param("item_ids").split(",")) {
			Store.Taste taste = id.trim().matches("\\d+") ? call.store.tastes.get(Long.valueOf(id.trim())) : null;
			if (taste != null) {
				rows.put(row(call, taste));
			}
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length()));
	}

	/**
	 * One taste, viewed once more: item_info (its text, link, categories, adder and counts, and
	 * whether the caller liked, kept it or follows its adder) and item_photos, the page's images.
	 */
	static JSONObject item(Call call) throws Exception {
		Store.Taste taste = call.store.tastes.get(call.id("item_id"));
		if (taste == null) {
			return Call.fail("404", NOT_FOUND);
		}
		taste.views++;
		Store.User adder = call.store.users.get(taste.ownerId);
		Store.User user = call.user();
		JSONObject info = row(call, taste)
				.put("add_time", taste.addTime)
				.put("adder_avatar", adder.hasPhoto > 0 ? adder.photo : "")
				.put("adder_followed", user != null && call.store.followsOf(user.id).contains(adder.id) ? "1" : "0")
				.put("detail", taste.detail)
				.put("outer_link", taste.outerLink)
				.put("cat_array", categories(call, taste))
				.put("view_count", String.valueOf(taste.views))
				.put("fav_count", String.valueOf(taste.favers.size()))
				.put("faved", user != null && taste.favers.contains(user.id) ? "1" : "0");
		JSONObject reply = Call.ok().put("item_info", info);
		return taste.images.isEmpty() ? reply : reply.put("item_photos", urls(taste.images));
	}

	/**
	 * Up to len other tastes sharing a category with item_id, newest first.
	 */
	static JSONObject related(Call call) throws Exception {
		Store.Taste taste = call.store.tastes.get(call.id("item_id"));
		if (taste == null) {
			return Call.fail("404", NOT_FOUND);
		}
		List<String> cats = Arrays.asList(taste.categories.split(","));
		JSONArray rows = list(call, t -> t != taste && !Collections.disjoint(cats, Arrays.asList(t.categories.split(","))))
				.getJSONArray(LIST);
		JSONArray some = new JSONArray();
		for (int i = 0; i < rows.length() && i < call.id("len"); i++) {
			some.put(rows.get(i));
		}
		return Call.ok().put(LIST, some);
	}

	/**
	 * A new taste of the caller, or their taste item_id edited: the page (outer_link, link_type), its
	 * images and videos (item_imgs, item_videos: addresses, comma separated), item_title, item_desc,
	 * categories (ids, comma separated) and video_url.
	 */
	static JSONObject save(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Taste taste = new Store.Taste();
		if (!call.param("item_id").isEmpty()) {
			taste = call.store.tastes.get(call.id("item_id"));
			if (taste == null || taste.ownerId != user.id) {
				return Call.fail("404", NOT_FOUND);
			}
		} else {
			taste.id = call.store.nextId();
			taste.ownerId = user.id;
			taste.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			call.store.tastes.put(taste.id, taste);
		}
		taste.linkType = call.param("link_type");
		taste.outerLink = call.param("outer_link");
		taste.images = split(call.param("item_imgs"));
		taste.videos = split(call.param("item_videos"));
		taste.title = call.param("item_title");
		taste.detail = call.param("item_desc");
		taste.categories = call.param("categories");
		taste.videoUrl = call.param("video_url");
		return Call.ok().put("item_id", String.valueOf(taste.id));
	}

	/**
	 * The caller's taste item_id is deleted.
	 */
	static JSONObject remove(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Taste taste = call.store.tastes.get(call.id("item_id"));
		if (taste == null || taste.ownerId != user.id) {
			return Call.fail("404", NOT_FOUND);
		}
		call.store.tastes.remove(taste.id);
		return Call.ok().put("item_id", String.valueOf(taste.id));
	}

	/**
	 * The caller likes (or keeps as a favourite) item_id, or stops if they did: liked and
	 * like_count (faved and fav_count), and item_id.
	 */
	static JSONObject toggle(Call call, boolean like) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Taste taste = call.store.tastes.get(call.id("item_id"));
		if (taste == null) {
			return Call.fail("404", NOT_FOUND);
		}
		Set<Long> users = like ? taste.likers : taste.favers;
		boolean on = !users.remove(user.id);
		if (on) {
			users.add(user.id);
		}
		return Call.ok()
				.put(like ? "liked" : "faved", on ? "1" : "0")
				.put(like ? "like_count" : "fav_count", String.valueOf(users.size()))
				.put("item_id", String.valueOf(taste.id));
	}

	/**
	 * The title, description (meta description), images and videos (each as [{url}]) of the page
	 * at link, which must be on this machine.
	 */
	static JSONObject pageMeta(Call call) throws Exception {
		String link = call.param("link").trim();
		String page = null;
		try {
			URL url = new URL(link);
			if (url.getPort() == StubServer.PORT && StubServer.HOST.equals(url.getHost())) {
				// A file this server keeps (fetching it here would wait on this request).
				byte[] kept = call.store.files.get(url.getPath());
				page = kept == null ? null : new String(kept, "UTF-8");
			} else if (StubServer.HOST.equals(url.getHost())) {
				page = fetch(url);
			}
		} catch (Exception e) {
			page = null;
		}
		if (page == null) {
			return Call.fail("404", "无法读取该网页");
		}
		URL base = new URL(link);
		return Call.ok()
				.put("link", link)
				.put("title", first(page, "<title[^>]*>([^<]*)</title>"))
				.put("desc", first(page, "<meta\\s+name=[\"']description[\"']\\s+content=[\"']([^\"']*)[\"']"))
				.put("imgs", urls(sources(page, "img", base)))
				.put("videos", urls(sources(page, "video|source", base)));
	}

	private static String fetch(URL url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		in.close();
		return new String(buf.toByteArray(), "UTF-8");
	}

	private static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(page);
		return m.find() ? m.group(1).trim() : "";
	}

	/**
	 * The addresses in the src of the page's tags of the given names, made absolute.
	 */
	private static List<String> sources(String page, String tags, URL base) throws Exception {
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile("<(?:" + tags + ")\\b[^>]*\\ssrc=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
				.matcher(page);
		while (m.find()) {
			found.add(new URL(base, m.group(1)).toString());
		}
		return found;
	}

	/**
	 * A taste as a list row: id, title, link_type, add_date_time, item_images, item_videos (each
	 * [{url}]), video_url, cat_text (its categories' names), adder_id, adder_name, and liked (by the
	 * caller) and like_count.
	 */
	private static JSONObject row(Call call, Store.Taste taste) throws Exception {
		Store.User user = call.user();
		Store.User adder = call.store.users.get(taste.ownerId);
		JSONArray cats = categories(call, taste);
		StringBuilder catText = new StringBuilder();
		for (int i = 0; i < cats.length(); i++) {
			catText.append(i == 0 ? "" : " ").append(cats.getJSONObject(i).getString("name"));
		}
		return new JSONObject()
				.put("id", String.valueOf(taste.id))
				.put("title", taste.title)
				.put("link_type", taste.linkType)
				.put("add_date_time", taste.addTime)
				.put("item_images", urls(taste.images))
				.put("item_videos", urls(taste.videos))
				.put("video_url", taste.videoUrl)
				.put("cat_text", catText.toString())
				.put("adder_id", String.valueOf(adder.id))
				.put("adder_name", adder.json().getString("uname"))
				.put("liked", user != null && taste.likers.contains(user.id) ? "1" : "0")
				.put("like_count", String.valueOf(taste.likers.size()));
	}

	/**
	 * The seed's categories (id, name) whose ids the taste names.
	 */
	private static JSONArray categories(Call call, Store.Taste taste) throws JSONException {
		List<String> ids = Arrays.asList(taste.categories.split(","));
		JSONArray all = call.store.seed.getJSONArray("categories");
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (ids.contains(all.getJSONObject(i).getString("id"))) {
				found.put(new JSONObject().put("id", all.getJSONObject(i).getString("id"))
						.put("name", all.getJSONObject(i).getString("name")));
			}
		}
		return found;
	}

	private static JSONArray urls(List<String> addresses) throws JSONException {
		JSONArray urls = new JSONArray();
		for (String address : addresses) {
			urls.put(new JSONObject().put("url", address));
		}
		return urls;
	}

	private static List<String> split(String joined) {
		List<String> parts = new ArrayList<String>();
		for (String part : joined.split(",")) {
			if (!part.trim().isEmpty()) {
				parts.add(part.trim());
			}
		}
		return parts;
	}
}
