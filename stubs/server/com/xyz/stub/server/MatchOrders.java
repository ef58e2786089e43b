package com.xyz.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): match orders and interactions. A match order
 * is a user's application for another's post (Posts' /profile/matchedorders/apply, kept as
 * Store.MatchOrder): its two sides list it by status, the post's owner approves or refuses it,
 * either side finishes or cancels it, the applicant removes it, and each side keeps a plan for
 * each item applied for. Interactions are messages between two users: on a match order between
 * its sides, to a user, on an item (product, task, billboard, ...) to its adder, or answering a
 * message; each side lists them and opens a thread, and messages may carry photos.
 */
class MatchOrders {
	private static final String LIST = "result_list";
	private static final String COUNT = "result_count";
	private static final String MATCH_ORDER = "matchorder";
	/**
	 * The order statuses the screens show (LesConst.ORDER_*), with their texts.
	 */
	private static final String[][] STATUSES = { { "0", "待审核" }, { "1", "进行中" }, { "13", "已拒绝" }, { "4", "已完成" },
			{ "5", "已取消" } };
	/**
	 * The plan statuses (0 written, 1 carried out, 2 paused, 3 done, 4 dropped), with their texts.
	 */
	private static final String[] PLAN_STATUSES = { "待执行", "执行中", "已暂停", "已完成", "已取消" };

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/profile/matchedorders/mine", MatchOrders::mine);              // MatchOrdersActivity (status, s, l)
		routes.put("/profile/matchedorders/update", MatchOrders::update);          // MatchOrdersActivity (order_id, order_status)
		routes.put("/profile/matchedorders/removeorder", MatchOrders::remove);     // MatchOrdersActivity (order_id)
		// MatchOrdersActivity (plan dialog), MyMatchOrderInteractionsActivity (order_id, l)
		routes.put("/profile/matchedorders/item", MatchOrders::item);
		// MyMatchOrderInteractionsActivity (order_id, s, l)
		routes.put("/profile/mymatchorderinteractions", MatchOrders::item);
		// MatchOrdersActivity plan dialog (order_id, detail_id, plan_type, plan_detail; new_status)
		routes.put("/profile/matchedorders/plan/update", c -> plan(c, false));
		routes.put("/profile/matchedorders/plan/statusupdate", c -> plan(c, true));
		routes.put("/profile/myinteractions", MatchOrders::conversations);         // MyInteractionListActivity (s)
		// MyInteractionListPostedActivity, MyInteractionListReceivedActivity (s)
		routes.put("/profile/myinteractionsposted", c -> messages(c, (m, me) -> is(m, "adder_id", me)));
		routes.put("/profile/myinteractionsreceived", c -> messages(c, (m, me) -> is(m, "notification_user_id", me)));
		// MyProductInteractionsActivity, MyBillboardInteractionsActivity (item_id, s, l): the threads on the item
		routes.put("/sh/v2profile/shinteractions", c -> messages(c, (m, me) -> about(c, m, "product", "task")));
		routes.put("/sh/v2profile/billboardinteractions", c -> messages(c, (m, me) -> about(c, m, "billboard")));
		routes.put("/profile/myinteractionitem", MatchOrders::thread);             // MyInteractionItemActivity (item_id, s)
		// ProductActivity, TaskActivity, Task20Activity, billboard.ItemActivity (AddInteractionWS); the
		// other messages come through Circles' /profile/addinteraction and /profile/uploadsessionphotos
		routes.put("/sh/v2profile/addinteraction", MatchOrders::addMessage);
	}

	private static JSONObject missing() {
		return Call.fail("500", "订单不存在");
	}

	private static String name(Store.User user) {
		return user.nickname.isEmpty() ? user.name : user.nickname;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * The match order order_id, when the caller is one of its sides; null otherwise.
	 */
	private static Store.MatchOrder order(Call call) {
		Store.User me = call.user();
		for (Store.MatchOrder order : call.store.matchOrders) {
			if (order.id == call.id("order_id") && me != null && (order.applicant == me || order.post.owner == me)) {
				return order;
			}
		}
		return null;
	}

	private static String statusText(int status) {
		for (String[] one : STATUSES) {
			if (one[0].equals(String.valueOf(status))) {
				return one[1];
			}
		}
		return "";
	}

	/**
	 * The order as the caller reads it: its applicant as adder, its post as product, its status,
	 * the note sent with it, and the items applied for with the caller's and the other side's
	 * plans.
	 */
	private static JSONObject row(Call call, Store.MatchOrder order) throws Exception {
		JSONArray items = new JSONArray();
		for (JSONObject item : items(order)) {
			items.put(item(call.user(), order, item));
		}
		return new JSONObject().put("id", String.valueOf(order.id))
				.put("adder_id", String.valueOf(order.applicant.id)).put("adder_name", name(order.applicant))
				.put("adder_avatar", order.applicant.photo)
				.put("poster_id", String.valueOf(order.post.owner.id)).put("poster_name", name(order.post.owner))
				.put("product_id", String.valueOf(order.post.id)).put("product_name", order.post.fields.optString("name"))
				.put("status", String.valueOf(order.status)).put("status_text", statusText(order.status))
				.put("note", order.fields.optString("note")).put("quantity", order.fields.optString("quantity"))
				.put("add_time_format", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(order.added)))
				.put("query_item_type", MATCH_ORDER).put("query_item_id", String.valueOf(order.id))
				.put("message_type", MATCH_ORDER).put("goods_list_apply", items);
	}

	/**
	 * The items the order applies for (its apply_items, space-joined titles), made once.
	 */
	private static List<JSONObject> items(Store.MatchOrder order) throws Exception {
		if (order.items == null) {
			order.items = new ArrayList<JSONObject>();
			for (String title : order.fields.optString("apply_items").trim().split(" +")) {
				if (!title.isEmpty()) {
					order.items.add(new JSONObject().put("id", String.valueOf(order.id) + "-" + (order.items.size() + 1))
							.put("title", title).put("plan_type", "").put("plans", new JSONObject()));
				}
			}
		}
		return order.items;
	}

	/**
	 * An item of the order as me reads it: its title, plan type, and my plan and the other side's
	 * with their statuses.
	 */
	private static JSONObject item(Store.User me, Store.MatchOrder order, JSONObject item) throws Exception {
		Store.User other = me == order.applicant ? order.post.owner : order.applicant;
		JSONObject mine = item.getJSONObject("plans").optJSONObject(String.valueOf(me.id));
		JSONObject others = item.getJSONObject("plans").optJSONObject(String.valueOf(other.id));
		String myStatus = mine == null ? "" : PLAN_STATUSES[mine.getInt("status")];
		return new JSONObject().put("id", item.getString("id")).put("title", item.getString("title"))
				.put("plan_type", item.getString("plan_type"))
				.put("my_plan", mine == null ? "" : mine.getString("plan")).put("my_plan_status", mine == null ? "0" : mine.getString("status"))
				.put("my_plan_status_text", myStatus)
				.put("other_plan", others == null ? "" : others.getString("plan"))
				.put("other_plan_status", others == null ? "0" : others.getString("status"))
				.put("other_plan_status_text", others == null ? "" : PLAN_STATUSES[others.getInt("status")])
				.put("plan_status_text", myStatus.isEmpty() ? "" : "方案：" + myStatus);
	}

	/**
	 * A page (s, l) of the caller's match orders (as applicant or as the post's owner) of status
	 * (all when not sent), newest first, their number, and orderStats: the number of each status.
	 */
	static JSONObject mine(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray(), stats = new JSONArray();
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (int i = call.store.matchOrders.size() - 1; i >= 0; i--) {
			Store.MatchOrder order = call.store.matchOrders.get(i);
			if (order.applicant == me || order.post.owner == me) {
				counts.merge(String.valueOf(order.status), 1, Integer::sum);
				if (call.param("status").isEmpty() || call.param("status").equals(String.valueOf(order.status))) {
					rows.put(row(call, order));
				}
			}
		}
		for (String[] status : STATUSES) {
			stats.put(new JSONObject().put("key", status[0]).put("val", String.valueOf(counts.getOrDefault(status[0], 0))));
		}
		return Call.ok().put(LIST, call.page(rows)).put(COUNT, String.valueOf(rows.length())).put("orderStats", stats);
	}

	/**
	 * The caller moves order_id to order_status: the post's owner approves (1) or refuses (13) an
	 * order waiting (0); either side finishes (4) an order going on (1), or cancels (5) one not
	 * finished or cancelled. Answers order_id, new_status and new_status_text.
	 */
	static JSONObject update(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.MatchOrder order = order(call);
		if (order == null) {
			return missing();
		}
		int from = order.status, to = (int) call.id("order_status");
		boolean allowed = (to == 1 || to == 13) ? from == 0 && order.post.owner == me
				: to == 4 ? from == 1 : to == 5 && from != 4 && from != 5;
		if (!allowed) {
			return Call.fail("500", "不能进行此操作");
		}
		order.status = to;
		return Call.ok().put("order_id", String.valueOf(order.id)).put("new_status", String.valueOf(to))
				.put("new_status_text", statusText(to));
	}

	/**
	 * The applicant removes their order order_id (for both sides); its messages stay.
	 */
	static JSONObject remove(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.MatchOrder order = order(call);
		if (order == null || order.applicant != me) {
			return missing();
		}
		call.store.matchOrders.remove(order);
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * The order order_id as order, its items as order_items_apply, and a page (s, l) of its
	 * messages, newest first, as interactions, with the photos they show (interaction_photos)
	 * and their number (interaction_count).
	 */
	static JSONObject item(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		Store.MatchOrder order = order(call);
		if (order == null) {
			return missing();
		}
		JSONArray rows = new JSONArray();
		for (int i = call.store.interactions.size() - 1; i >= 0; i--) {
			JSONObject message = call.store.interactions.get(i);
			if (MATCH_ORDER.equals(message.getString("query_item_type")) && message.getString("query_item_id").equals(String.valueOf(order.id))) {
				rows.put(message);
			}
		}
		JSONArray page = call.page(rows);
		JSONObject row = row(call, order);
		return Call.ok().put("order", row).put("order_items_apply", row.get("goods_list_apply")).put("interactions", page)
				.put("interaction_photos", photosOf(call.store.interactionPhotos, page.toString())).put("interaction_count", String.valueOf(rows.length()));
	}

	/**
	 * The caller's plan for the item detail_id of order order_id: written (plan_type, plan_detail;
	 * it then waits to be carried out), or moved to new_status (1 to 4) once written. Not on an
	 * order finished or cancelled.
	 */
	static JSONObject plan(Call call, boolean status) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.MatchOrder order = order(call);
		if (order == null) {
			return missing();
		}
		JSONObject item = null;
		for (JSONObject one : items(order)) {
			item = one.getString("id").equals(call.param("detail_id")) ? one : item;
		}
		if (item == null || order.status == 4 || order.status == 5) {
			return Call.fail("500", "不能进行此操作");
		}
		JSONObject plan = item.getJSONObject("plans").optJSONObject(String.valueOf(me.id));
		int to = (int) call.id("new_status");
		if (status && (plan == null || to < 1 || to >= PLAN_STATUSES.length)) {
			return Call.fail("500", "请先填写方案");
		}
		if (!status && call.param("plan_detail").trim().isEmpty()) {
			return Call.fail("500", "请填写方案");
		}
		if (status) {
			plan.put("status", String.valueOf(to));
		} else {
			item.put("plan_type", call.param("plan_type"));
			item.getJSONObject("plans").put(String.valueOf(me.id), new JSONObject().put("plan", call.param("plan_detail").trim()).put("status", "0"));
		}
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * Whether the message's field (adder_id, notification_user_id) names me.
	 */
	private static boolean is(JSONObject message, String field, Store.User me) {
		return message.optString(field).equals(String.valueOf(me.id));
	}

	/**
	 * Whether me sent the message or it is for me.
	 */
	private static boolean side(JSONObject message, Store.User me) {
		return is(message, "adder_id", me) || is(message, "notification_user_id", me);
	}

	/**
	 * Whether the message starts a thread on the item item_id of one of types.
	 */
	private static boolean about(Call call, JSONObject message, String... types) {
		for (String type : types) {
			if (type.equals(message.optString("query_item_type")) && message.optString("query_item_id").equals(call.param("item_id"))
					&& "0".equals(message.optString("source_message_id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A page (s, l) of the messages the caller sent or was sent that pass filter, newest first,
	 * their number, and the photos they show.
	 */
	static JSONObject messages(Call call, BiPredicate<JSONObject, Store.User> filter) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = call.store.interactions.size() - 1; i >= 0; i--) {
			JSONObject message = call.store.interactions.get(i);
			if (side(message, me) && filter.test(message, me)) {
				found.add(message);
			}
		}
		return page(call, found);
	}

	private static JSONObject page(Call call, List<JSONObject> rows) throws Exception {
		JSONArray page = call.page(new JSONArray(rows));
		return Call.ok().put(LIST, page).put(COUNT, String.valueOf(rows.size())).put("photos", photosOf(call.store.interactionPhotos, page.toString()));
	}

	/**
	 * The caller's conversations, latest first: for each, its newest message. The messages on a
	 * match order make one conversation, a message and its answers another.
	 */
	static JSONObject conversations(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Map<String, JSONObject> newest = new LinkedHashMap<String, JSONObject>();
		for (int i = call.store.interactions.size() - 1; i >= 0; i--) {
			JSONObject message = call.store.interactions.get(i);
			String root = message.getString("source_message_id");
			String key = MATCH_ORDER.equals(message.getString("query_item_type")) ? MATCH_ORDER + message.getString("query_item_id")
					: "0".equals(root) ? message.getString("id") : root;
			if (side(message, me)) {
				newest.putIfAbsent(key, message);
			}
		}
		return page(call, new ArrayList<JSONObject>(newest.values()));
	}

	/**
	 * The message id, or null for none.
	 */
	private static JSONObject message(Call call, String id) {
		for (JSONObject message : call.store.interactions) {
			if (message.optString("id").equals(id)) {
				return message;
			}
		}
		return null;
	}

	/**
	 * The message that starts the thread of message.
	 */
	private static JSONObject root(Call call, JSONObject message) {
		JSONObject root = message(call, message.optString("source_message_id"));
		return root == null ? message : root;
	}

	/**
	 * The thread of message item_id, as item_info: the message starting it, with a page (s, l)
	 * of its answers, newest first, as replies, their number, the photos they show, and the
	 * product or task it is on as query_item.
	 */
	static JSONObject thread(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONObject message = message(call, call.param("item_id"));
		JSONObject root = message == null ? null : root(call, message);
		if (root == null || !side(root, me)) {
			return Call.fail("500", "消息不存在");
		}
		JSONArray replies = new JSONArray();
		for (int i = call.store.interactions.size() - 1; i >= 0; i--) {
			if (call.store.interactions.get(i).getString("source_message_id").equals(root.getString("id"))) {
				replies.put(call.store.interactions.get(i));
			}
		}
		JSONArray page = call.page(replies);
		JSONObject info = new JSONObject(root.toString()).put("replies", page).put("replies_count", String.valueOf(replies.length()))
				.put("photos", photosOf(call.store.interactionPhotos, root.getString("detail") + page));
		String itemId = root.getString("query_item_id");
		Store.Item item = root.getString("query_item_type").matches("product|task") && itemId.matches("\\d+")
				? call.store.items.get(Long.valueOf(itemId)) : null;
		if (item != null) {
			info.put("query_item", new JSONObject(item.fields.toString()).put("id", itemId).put("adder_id", String.valueOf(item.owner)));
		}
		return Call.ok().put("item_info", info);
	}

	/**
	 * The caller's message detail: an answer to message source_id (for the other side of its
	 * thread), one on match order item_id (item_type matchorder, for its other side), or a new one
	 * for user notification_user_id on item item_id of item_type (none when not sent). The user it
	 * is for gets a notice of it; the new message comes back as new_item, with the photos it shows.
	 */
	static JSONObject addMessage(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		if (call.param("detail").trim().isEmpty()) {
			return Call.fail("500", "请填写内容");
		}
		JSONObject message = post(call, me, call.param("detail").trim());
		if (message.has("successFlag")) {
			return message;
		}
		Notices.tell(call, Long.parseLong(message.getString("notification_user_id")), "给你发了一条消息：" + message.getString("detail"),
				"message", "message", message.getString("id"));
		return Call.ok().put("new_item", new JSONObject(message.toString()).put("photos", photosOf(call.store.interactionPhotos, message.getString("detail"))));
	}

	/**
	 * The uploaded photos sent by the caller as one message that shows them, to whom and on what
	 * addMessage says (multipart: source_id, notification_user_id, or item_id and item_type);
	 * result holds the new photos' ids.
	 */
	static JSONObject uploadPhotos(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		StringBuilder detail = new StringBuilder(), ids = new StringBuilder();
		List<JSONObject> photos = uploadedPhotos(call, detail, ids);
		if (photos.isEmpty()) {
			return Call.fail("500", "请选择照片");
		}
		JSONObject message = post(call, me, detail.toString());
		if (message.has("successFlag")) {
			return message;
		}
		call.store.interactionPhotos.addAll(photos);
		return Call.ok().put("result", ids.toString());
	}

	/**
	 * Keeps detail as a new message of me as addMessage says; returns it, or the refusal when
	 * there is no such message, order or user.
	 */
	private static JSONObject post(Call call, Store.User me, String detail) throws Exception {
		JSONObject answered = message(call, call.param("source_id"));
		Store.User to;
		String type = call.param("item_type"), item = call.param("item_id").isEmpty() ? "0" : call.param("item_id"), source = "0";
		if (answered != null) {
			JSONObject root = root(call, answered);
			if (!side(root, me)) {
				return Call.fail("500", "消息不存在");
			}
			to = call.store.users.get(Long.valueOf(root.getString(is(root, "adder_id", me) ? "notification_user_id" : "adder_id")));
			type = root.getString("query_item_type");
			item = root.getString("query_item_id");
			source = root.getString("id");
		} else if (MATCH_ORDER.equals(type)) {
			Store.MatchOrder order = null;
			for (Store.MatchOrder one : call.store.matchOrders) {
				order = one.id == call.id("item_id") && (one.applicant == me || one.post.owner == me) ? one : order;
			}
			if (order == null) {
				return missing();
			}
			to = order.applicant == me ? order.post.owner : order.applicant;
		} else {
			to = call.store.users.get(call.id("notification_user_id"));
			if (to == null || to == me) {
				return Call.fail("404", "该用户不存在");
			}
		}
		JSONObject message = new JSONObject().put("id", String.valueOf(call.store.nextId())).put("source_message_id", source)
				.put("circle_id", "0").put("adder_id", String.valueOf(me.id)).put("adder_name", name(me)).put("adder_avatar", me.photo)
				.put("notification_user_id", String.valueOf(to.id)).put("notification_user_name", name(to))
				.put("detail", detail).put("message_type", call.param("msg_type").isEmpty() ? "msg" : call.param("msg_type"))
				.put("add_time", now()).put("query_item_type", type).put("query_item_id", item);
		call.store.interactions.add(message);
		return message;
	}

	/**
	 * The uploaded photos (multipart "file") as new photo rows, not kept yet; detail gets their
	 * "[id]" texts and ids their ids, comma-separated. The lists show a photo for "[id]" only when
	 * the id has 7 or more characters.
	 */
	static List<JSONObject> uploadedPhotos(Call call, StringBuilder detail, StringBuilder ids) throws Exception {
		List<JSONObject> photos = new ArrayList<JSONObject>();
		for (String url : call.keepUploads()) {
			String photoId = String.valueOf(1000000 + call.store.nextId());
			photos.add(new JSONObject().put("id", photoId).put("original", url).put("normal", url));
			detail.append("[").append(photoId).append("]");
			ids.append(ids.length() == 0 ? "" : ",").append(photoId);
		}
		return photos;
	}

	/**
	 * The photos of kept (those sent in messages, or in groups) whose "[id]" text holds.
	 */
	static JSONArray photosOf(List<JSONObject> kept, String text) {
		JSONArray photos = new JSONArray();
		for (JSONObject photo : kept) {
			if (text.contains("[" + photo.optString("id") + "]")) {
				photos.put(photo);
			}
		}
		return photos;
	}
}
