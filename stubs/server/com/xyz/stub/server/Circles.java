package com.xyz.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): circles and groups (one kind of record, told
 * apart by item_type), the requests to join them and their answers, their members and admin, the
 * products added to them, and the public circles of the seed (app_circles) users join.
 *
 * A user may create at most FREE_CIRCLES circles (and as many groups) without a membership; the
 * stand-in knows no members (membership is paid, and the pay stand-in answers unpaid), so a
 * further one is refused as member_only.
 */
class Circles {
	static final int FREE_CIRCLES = 3;

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/profile/circle/createcircle", Circles::create);               // CreateCircleActivity, GroupSettingsActivity
		routes.put("/profile/circle/mycirclelist", Circles::myCircles);            // MyCirclesActivity, MyGroupsActivity
		routes.put("/profile/circle/mypickercirclelist", Circles::myCircles);      // AddTweetActivity (its circle picker)
		routes.put("/profile/circle/mysubscribingcirclelist", Circles::joined);    // MyJoinedCirclesActivity, MyJoinedGroupsActivity
		routes.put("/circle/list", Circles::list);                                 // circle.CircleListActivity, CircleNavActivity, DiscoveryActivity, GroupListActivity, GroupNavActivity
		routes.put("/circle/item", Circles::item);                                 // circle.CircleActivity, CreateCircleActivity, EditCircleProductsActivity, CircleTasksActivity, group screens
		routes.put("/circle/members", Circles::members);                           // SetCircleAdminActivity, SetGroupAdminActivity
		routes.put("/profile/circle/setadmin", Circles::setAdmin);                 // SetCircleAdminActivity, SetGroupAdminActivity
		routes.put("/profile/circle/deletecircle", Circles::delete);               // MyCirclesActivity, MyPostedSubscribesActivity (a request), group twins
		routes.put("/profile/circle/subscribecircle", Circles::subscribe);         // circle.CircleActivity, circle.CircleListActivity, GroupActivity, GroupListActivity
		routes.put("/profile/circle/myreceivedsubscribelist", Circles::received);  // MyReceivedSubscribesActivity (circle and group)
		routes.put("/profile/circle/mypostedsubscribelist", Circles::posted);      // MyPostedSubscribesActivity (circle and group)
		routes.put("/profile/circle/joincircle", Circles::answer);                 // MyReceivedSubscribesActivity (circle and group)
		routes.put("/profile/circle/quitcircle", Circles::quit);                   // MyJoinedCirclesActivity, MyJoinedGroupsActivity
		routes.put("/profile/circle/addcircleitems", Circles::addItems);           // AddCircleProductsActivity, AddGroupProductsActivity
		routes.put("/profile/circle/deletecircleitems", Circles::deleteItems);     // EditCircleProductsActivity, EditGroupProductsActivity
		routes.put("/profile/circle/addcirclelogo", Circles::addLogo);             // CircleLogoUploadDirPhotosActivity, GroupLogoUploadDirPhotosActivity
		routes.put("/profile/app/myitems", Circles::myItems);                      // AddCircleProductsActivity, AddGroupProductsActivity, MyProductsActivity, MyTasksActivity
		routes.put("/circle/interactions", Circles::messages);                     // GroupActivity
		// GroupActivity, ActivityBase.showShareMessageDialogView; the messages not for a group go to
		// MatchOrders (MyMatchOrderInteractionsActivity, MyInteractionItemActivity, ActivityBase)
		routes.put("/profile/addinteraction", Circles::addMessage);
		routes.put("/profile/uploadsessionphotos", Circles::uploadPhotos);
		routes.put("/ws/listappcircles", Circles::publicList);                     // SearchCirclesWS: globalcircle.CircleNavActivity, globalcircle.CircleListActivity
		routes.put("/sh/appcircle", Circles::publicItem);                          // SearchCircleWS: globalcircle.CircleActivity
		routes.put("/sh/joinpubliccircle", Circles::joinPublic);                   // JoinPublicCircleWS: globalcircle.CircleActivity
		routes.put("/sh/myjoinedpubliccircles", Circles::myPublic);                // MyJoinedPublicCirclesWS: MyJoinedPublicCirclesActivity
	}

	/**
	 * Creates a circle (item_id 0) or edits the caller's own one: item_name, item_desc, item_cat
	 * (category ids), item_type, visible ("public" or "private").
	 */
	static JSONObject create(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		if (call.param("item_name").trim().isEmpty()) {
			return Call.fail("500", "请填写名称");
		}
		Store.Circle circle;
		if (call.id("item_id") == 0) {
			String type = call.param("item_type").isEmpty() ? "circle" : call.param("item_type");
			int own = 0;
			for (Store.Circle c : call.store.circles.values()) {
				own += c.adderId == me.id && c.type.equals(type) ? 1 : 0;
			}
			if (own >= FREE_CIRCLES) {
				return Call.fail("member_only", "免费创建的名额已用完");
			}
			circle = new Store.Circle();
			circle.id = call.store.nextId();
			circle.type = type;
			circle.adderId = me.id;
			circle.addTime = System.currentTimeMillis();
			call.store.circles.put(circle.id, circle);
		} else {
			circle = own(call, me, "item_id");
			if (circle == null) {
				return Call.fail("404", "圈子不存在");
			}
		}
		circle.name = call.param("item_name").trim();
		circle.desc = call.param("item_desc");
		circle.catIds = call.param("item_cat");
		circle.visible = call.param("visible").isEmpty() ? "public" : call.param("visible");
		return Call.ok().put("item_id", String.valueOf(circle.id));
	}

	/**
	 * The circles of item_type the caller created, newest first.
	 */
	static JSONObject myCircles(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (Store.Circle c : newestFirst(call)) {
			if (c.adderId == me.id) {
				rows.put(row(call, c, me));
			}
		}
		return paged(call, rows);
	}

	/**
	 * The circles of item_type (any when not sent) the caller is a member of, newest first.
	 */
	static JSONObject joined(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (Store.Circle c : newestFirst(call)) {
			if (c.members.contains(me.id)) {
				rows.put(row(call, c, me));
			}
		}
		return paged(call, rows);
	}

	/**
	 * The public circles of item_type (any when not sent), newest first, in category cat_id when
	 * sent, whose name or description holds keyword when sent.
	 */
	static JSONObject list(Call call) throws Exception {
		Store.User me = call.user();
		JSONArray rows = new JSONArray();
		for (Store.Circle c : newestFirst(call)) {
			boolean inCat = call.param("cat_id").isEmpty() || ("," + c.catIds + ",").contains("," + call.param("cat_id") + ",");
			boolean hasKey = (c.name + c.desc).contains(call.param("keyword"));
			if (!"private".equals(c.visible) && inCat && hasKey) {
				rows.put(row(call, c, me));
			}
		}
		return paged(call, rows).put("rl", call.page(rows)).put("is_profile_member", "0");
	}

	/**
	 * One circle as item, with a page of its posts (when layer is sent: the screen of a circle) or
	 * else of its products as result_list.
	 */
	static JSONObject item(Call call) throws Exception {
		Store.Circle circle = call.store.circles.get(call.id("item_id"));
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		JSONArray rows = new JSONArray();
		if (call.has("layer")) {
			for (int i = call.store.posts.size() - 1; i >= 0; i--) {
				Store.Post post = call.store.posts.get(i);
				if (("," + post.fields.optString("circles") + ",").contains("," + circle.id + ",")) {
					rows.put(Posts.row(call, post));
				}
			}
		} else {
			for (Long itemId : circle.items) {
				JSONObject product = product(call, itemId);
				if (product != null) {
					rows.put(product);
				}
			}
		}
		return paged(call, rows).put("item", row(call, circle, call.user()));
	}

	/**
	 * The members of circle item_id {id, name, avatar}, and its admin_id.
	 */
	static JSONObject members(Call call) throws Exception {
		Store.Circle circle = call.store.circles.get(call.id("item_id"));
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		JSONArray rows = new JSONArray();
		for (Long member : circle.members) {
			Store.User user = call.store.users.get(member);
			rows.put(new JSONObject().put("id", String.valueOf(user.id)).put("name", name(user)).put("avatar", user.photo));
		}
		return paged(call, rows).put("admin_id", String.valueOf(circle.adminId));
	}

	/**
	 * The creator (or admin) of circle_id makes member admin_id its admin (0: none).
	 */
	static JSONObject setAdmin(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Circle circle = managed(call, me, "circle_id");
		long admin = call.id("admin_id");
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		if (admin != 0 && !circle.members.contains(admin)) {
			return Call.fail("500", "只能从成员中选择管理员");
		}
		circle.adminId = admin;
		return Call.ok().put("circle_id", String.valueOf(circle.id)).put("admin_id", String.valueOf(admin));
	}

	/**
	 * Deletes the caller's circle item_id with its requests, or else the caller's own request
	 * item_id; echoes item_id.
	 */
	static JSONObject delete(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Circle circle = own(call, me, "item_id");
		Store.Subscription request = call.store.subscriptions.get(call.id("item_id"));
		if (circle != null) {
			call.store.circles.remove(circle.id);
			for (Iterator<Store.Subscription> it = call.store.subscriptions.values().iterator(); it.hasNext();) {
				if (it.next().circleId == circle.id) {
					it.remove();
				}
			}
		} else if (request != null && request.userId == me.id) {
			call.store.subscriptions.remove(request.id);
		} else {
			return Call.fail("404", "没有这一项");
		}
		return Call.ok().put("item_id", call.param("item_id"));
	}

	/**
	 * The caller asks to join circle item_id; the request waits for its creator's answer.
	 */
	static JSONObject subscribe(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Circle circle = call.store.circles.get(call.id("item_id"));
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		if (circle.adderId == me.id || circle.members.contains(me.id)) {
			return Call.fail("500", "你已经加入了");
		}
		for (Store.Subscription s : call.store.subscriptions.values()) {
			if (s.circleId == circle.id && s.userId == me.id && s.state == -1) {
				return Call.ok().put("item_id", String.valueOf(circle.id)).put("subscribe_id", String.valueOf(s.id));
			}
		}
		Store.Subscription request = new Store.Subscription();
		request.id = call.store.nextId();
		request.circleId = circle.id;
		request.userId = me.id;
		request.addTime = System.currentTimeMillis();
		call.store.subscriptions.put(request.id, request);
		return Call.ok().put("item_id", String.valueOf(circle.id)).put("subscribe_id", String.valueOf(request.id));
	}

	/**
	 * The requests to join the circles (of item_type when sent) the caller created or administers,
	 * newest first.
	 */
	static JSONObject received(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (Store.Subscription s : requestsNewestFirst(call)) {
			Store.Circle c = call.store.circles.get(s.circleId);
			if (c.adderId == me.id || c.adminId == me.id) {
				rows.put(request(call, s, c));
			}
		}
		return paged(call, rows);
	}

	/**
	 * The caller's own requests to join circles (of item_type when sent), newest first.
	 */
	static JSONObject posted(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (Store.Subscription s : requestsNewestFirst(call)) {
			if (s.userId == me.id) {
				rows.put(request(call, s, call.store.circles.get(s.circleId)));
			}
		}
		return paged(call, rows);
	}

	/**
	 * The creator or admin answers request subscribe_id: join_type 1 accepts (the asker becomes a
	 * member), 0 refuses; both are echoed.
	 */
	static JSONObject answer(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Subscription request = call.store.subscriptions.get(call.id("subscribe_id"));
		Store.Circle circle = request == null ? null : call.store.circles.get(request.circleId);
		if (circle == null || (circle.adderId != me.id && circle.adminId != me.id)) {
			return Call.fail("404", "没有这个申请");
		}
		request.state = "1".equals(call.param("join_type")) ? 1 : 0;
		if (request.state == 1) {
			circle.members.add(request.userId);
		}
		return Call.ok().put("subscribe_id", call.param("subscribe_id")).put("join_type", String.valueOf(request.state));
	}

	/**
	 * The caller leaves circle item_id (and stops being its admin); echoes item_id.
	 */
	static JSONObject quit(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Circle circle = call.store.circles.get(call.id("item_id"));
		if (circle == null || !circle.members.remove(me.id)) {
			return Call.fail("404", "你不是这个圈子的成员");
		}
		if (circle.adminId == me.id) {
			circle.adminId = 0;
		}
		return Call.ok().put("item_id", call.param("item_id"));
	}

	/**
	 * The creator or admin adds their own products item_ids (comma-joined) to circle_id; a product
	 * already in it is refused.
	 */
	static JSONObject addItems(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Circle circle = managed(call, me, "circle_id");
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		List<Long> ids = new ArrayList<Long>();
		for (String itemId : call.param("item_ids").split(",")) {
			if (!ownProduct(call, me, id(itemId))) {
				return Call.fail("500", "只能添加自己的商品");
			}
			if (circle.items.contains(id(itemId))) {
				return Call.fail("500", "已经添加过了");
			}
			ids.add(id(itemId));
		}
		circle.items.addAll(ids);
		return Call.ok().put("circle_id", String.valueOf(circle.id)).put("item_ids", call.param("item_ids"));
	}

	/**
	 * The creator or admin takes products item_ids (comma-joined) out of circle_id; echoes them.
	 */
	static JSONObject deleteItems(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Circle circle = managed(call, me, "circle_id");
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		for (String itemId : call.param("item_ids").split(",")) {
			circle.items.remove(Long.valueOf(id(itemId)));
		}
		return Call.ok().put("circle_id", String.valueOf(circle.id)).put("item_ids", call.param("item_ids"));
	}

	/**
	 * The caller's products (Products part), newest first: its tasks (product_type task) when
	 * item_type is task, the others for another item_type, all when it is not sent; only those
	 * whose on_shelf is status when it is sent (MyProductsActivity, MyTasksActivity). With them
	 * itemStats, how many of those of the type are in each on_shelf state [{key, val}], and on
	 * each row orderStats, its orders by state (Orders.itemStats).
	 */
	static JSONObject myItems(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		List<Store.Item> items = new ArrayList<Store.Item>(call.store.items.values());
		JSONArray rows = new JSONArray();
		Map<String, Integer> stats = new TreeMap<String, Integer>();
		for (int i = items.size() - 1; i >= 0; i--) {
			boolean task = "task".equals(items.get(i).fields.optString("product_type"));
			String shelf = items.get(i).fields.optString("on_shelf");
			if (items.get(i).owner == me.id && (call.param("item_type").isEmpty() || task == "task".equals(call.param("item_type")))) {
				stats.merge(shelf, 1, Integer::sum);
				if (call.param("status").isEmpty() || call.param("status").equals(shelf)) {
					rows.put(Products.info(call, items.get(i)).put("orderStats", Orders.itemStats(call.store, items.get(i))));
				}
			}
		}
		JSONArray itemStats = new JSONArray();
		for (Map.Entry<String, Integer> stat : stats.entrySet()) {
			itemStats.put(new JSONObject().put("key", stat.getKey()).put("val", String.valueOf(stat.getValue())));
		}
		return paged(call, rows).put("itemStats", itemStats);
	}

	/**
	 * The creator of circle item_id uploads its logo; result is the logo's address.
	 */
	static JSONObject addLogo(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		Store.Circle circle = own(call, me, "item_id");
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		List<String> urls = call.keepUploads();
		if (urls.isEmpty()) {
			return Call.fail("500", "请选择照片");
		}
		circle.icon = urls.get(0);
		return Call.ok().put("result", circle.icon);
	}

	/**
	 * The messages of group item_id, newest first, with the photos they show.
	 */
	static JSONObject messages(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		String circleId = String.valueOf(call.id("item_id"));
		JSONArray rows = new JSONArray();
		for (int i = call.store.circleMessages.size() - 1; i >= 0; i--) {
			if (call.store.circleMessages.get(i).getString("circle_id").equals(circleId)) {
				rows.put(call.store.circleMessages.get(i));
			}
		}
		JSONArray page = call.page(rows);
		return Call.ok().put("result_list", page).put("result_count", String.valueOf(rows.length()))
				.put("photos", MatchOrders.photosOf(call.store.circlePhotos, page.toString()));
	}

	/**
	 * A member (or the creator) of group circle_id posts detail on its page, sharing the item
	 * item_id of item_type when sent; without circle_id, detail answers message item_id. The new
	 * message comes back as new_item, with the photos it shows.
	 */
	static JSONObject addMessage(Call call) throws Exception {
		if (!forGroup(call, "item_id")) {
			return MatchOrders.addMessage(call);
		}
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		if (call.param("detail").trim().isEmpty()) {
			return Call.fail("500", "请填写内容");
		}
		JSONObject message = post(call, me, "item_id", call.param("detail"));
		if (message.has("successFlag")) {
			return message;
		}
		if (!call.param("circle_id").isEmpty() && !call.param("item_type").isEmpty()) {
			message.put("query_item_type", call.param("item_type")).put("query_item_id", call.param("item_id"));
		}
		return Call.ok().put("new_item", new JSONObject(message.toString()).put("photos",
				MatchOrders.photosOf(call.store.circlePhotos, message.getString("detail"))));
	}

	/**
	 * A member of group circle_id (or, with source_id, of the group of that message) posts the
	 * uploaded photos as one message that shows them; result holds the new photos' ids.
	 */
	static JSONObject uploadPhotos(Call call) throws Exception {
		if (!forGroup(call, "source_id")) {
			return MatchOrders.uploadPhotos(call);
		}
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		StringBuilder detail = new StringBuilder(), ids = new StringBuilder();
		List<JSONObject> photos = MatchOrders.uploadedPhotos(call, detail, ids);
		if (photos.isEmpty()) {
			return Call.fail("500", "请选择照片");
		}
		JSONObject message = post(call, me, "source_id", detail.toString());
		if (message.has("successFlag")) {
			return message;
		}
		call.store.circlePhotos.addAll(photos);
		return Call.ok().put("result", ids.toString());
	}

	/**
	 * Whether the message sent is for a group: circle_id is sent, or field names a group's
	 * message.
	 */
	private static boolean forGroup(Call call, String field) throws Exception {
		for (JSONObject message : call.store.circleMessages) {
			if (message.getString("id").equals(call.param(field))) {
				return true;
			}
		}
		return !call.param("circle_id").isEmpty();
	}

	/**
	 * Posts detail as a new message of me on the page of group circle_id, or, without circle_id,
	 * as an answer to the message named by field; returns the message, or the refusal when the
	 * group is not there or me is not in it.
	 */
	private static JSONObject post(Call call, Store.User me, String field, String detail) throws Exception {
		JSONObject answered = null;
		for (JSONObject message : call.store.circleMessages) {
			answered = message.getString("id").equals(call.param(field)) ? message : answered;
		}
		boolean answer = call.param("circle_id").isEmpty() && answered != null;
		Store.Circle circle = call.store.circles.get(answer ? Long.parseLong(answered.getString("circle_id")) : call.id("circle_id"));
		if (circle == null) {
			return Call.fail("404", "小组不存在");
		}
		if (circle.adderId != me.id && !circle.members.contains(me.id)) {
			return Call.fail("500", "加入小组后才能发言");
		}
		JSONObject message = message(call, me, circle, detail);
		if (answer) {
			message.put("source_message_id", answered.getString("id"));
		}
		call.store.circleMessages.add(message);
		return message;
	}

	/**
	 * A new message of me on the page of circle.
	 */
	private static JSONObject message(Call call, Store.User me, Store.Circle circle, String detail) throws Exception {
		return new JSONObject()
				.put("id", String.valueOf(call.store.nextId()))
				.put("source_message_id", "0")
				.put("circle_id", String.valueOf(circle.id))
				.put("adder_id", String.valueOf(me.id))
				.put("adder_name", name(me))
				.put("adder_avatar", me.photo)
				.put("detail", detail)
				.put("message_type", "text")
				.put("add_time", time(System.currentTimeMillis()))
				.put("query_item_type", "")
				.put("query_item_id", "0");
	}

	/**
	 * The seed's public circles under parent_id (the top ones when not sent) whose name holds k.
	 */
	static JSONObject publicList(Call call) throws Exception {
		String parent = call.param("parent_id").isEmpty() ? "0" : call.param("parent_id");
		JSONArray all = call.store.seed.getJSONArray("app_circles"), rows = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			if (c.getString("parent_id").equals(parent) && c.getString("name").contains(call.param("k"))) {
				rows.put(publicRow(call, c));
			}
		}
		return paged(call, rows).put("rl", call.page(rows)).put("is_profile_member", "0");
	}

	/**
	 * Public circle item_id as item, with the caller's user_verified (0: no user is verified here)
	 * and the circle's products (none are kept for public circles: an empty list).
	 */
	static JSONObject publicItem(Call call) throws Exception {
		JSONObject circle = publicCircle(call, call.param("item_id"));
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		return paged(call, new JSONArray()).put("item", publicRow(call, circle)).put("user_verified", "0");
	}

	/**
	 * The caller joins public circle circle_id; one with a join price needs a paid payment of the
	 * caller for joining (subject 加入圈子) of that amount, as the pay part keeps them.
	 */
	static JSONObject joinPublic(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONObject circle = publicCircle(call, call.param("circle_id"));
		if (circle == null) {
			return Call.fail("404", "圈子不存在");
		}
		boolean paid = false;
		for (Store.Payment payment : call.store.payments.values()) {
			paid |= payment.payerId == me.id && payment.paid && "加入圈子".equals(payment.subject)
					&& Double.parseDouble(payment.paidAmount) >= Double.parseDouble(circle.getString("join_price"));
		}
		if (Double.parseDouble(circle.getString("join_price")) > 0 && !paid) {
			return Call.fail("500", "请先支付入圈费用");
		}
		publicJoins(call, me.id).add(circle.getString("id"));
		return Call.ok().put("circle_id", circle.getString("id"));
	}

	/**
	 * The public circles the caller joined, as rl.
	 */
	static JSONObject myPublic(Call call) throws Exception {
		Store.User me = call.user();
		if (me == null) {
			return Call.notLoggedIn();
		}
		JSONArray rows = new JSONArray();
		for (String circleId : publicJoins(call, me.id)) {
			rows.put(publicRow(call, publicCircle(call, circleId)));
		}
		return paged(call, rows).put("rl", call.page(rows));
	}

	/**
	 * A circle as the lists and screens read it.
	 */
	private static JSONObject row(Call call, Store.Circle c, Store.User me) throws Exception {
		Store.User adder = call.store.users.get(c.adderId);
		StringBuilder items = new StringBuilder();
		for (Long itemId : c.items) {
			items.append(items.length() == 0 ? "" : ",").append(itemId);
		}
		return new JSONObject()
				.put("id", String.valueOf(c.id))
				.put("code", String.valueOf(c.id))
				.put("name", c.name)
				.put("desc", c.desc)
				.put("category_ids", c.catIds)
				.put("category", categories(call, c.catIds))
				.put("visible", c.visible)
				.put("circle_icon", c.icon)
				.put("add_time_format", time(c.addTime))
				.put("update_time", time(c.addTime))
				.put("adder_id", String.valueOf(c.adderId))
				.put("adder_name", name(adder))
				.put("adder_avatar", adder.photo)
				.put("admin_id", String.valueOf(c.adminId))
				.put("item_count", String.valueOf(c.items.size()))
				.put("subscriber_count", String.valueOf(c.members.size()))
				.put("profile_joined", me != null && c.members.contains(me.id) ? "1" : "0")
				.put("items", items.toString());
	}

	/**
	 * A request to join as the request lists read it; adder_id is the asker.
	 */
	private static JSONObject request(Call call, Store.Subscription s, Store.Circle c) throws Exception {
		Store.User asker = call.store.users.get(s.userId);
		return new JSONObject()
				.put("id", String.valueOf(s.id))
				.put("entry_id", String.valueOf(c.id))
				.put("adder_id", String.valueOf(asker.id))
				.put("subscriber", new JSONObject().put("name", name(asker)).put("avatar", asker.photo))
				.put("circle", new JSONObject().put("name", c.name).put("circle_icon", c.icon))
				.put("add_time", time(s.addTime))
				.put("process_state", String.valueOf(s.state));
	}

	/**
	 * A public circle of the seed with its member count and whether the caller joined it.
	 */
	private static JSONObject publicRow(Call call, JSONObject seed) throws Exception {
		Store.User me = call.user();
		int members = 0;
		for (Set<String> joins : call.store.publicCircleJoins.values()) {
			members += joins.contains(seed.getString("id")) ? 1 : 0;
		}
		return new JSONObject(seed.toString())
				.put("member_count", String.valueOf(members))
				.put("item_count", "0")
				.put("profile_joined", me != null && publicJoins(call, me.id).contains(seed.getString("id")) ? "1" : "0");
	}

	private static JSONObject publicCircle(Call call, String id) throws Exception {
		JSONArray all = call.store.seed.getJSONArray("app_circles");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private static Set<String> publicJoins(Call call, long userId) {
		Set<String> joins = call.store.publicCircleJoins.get(userId);
		if (joins == null) {
			joins = new HashSet<String>();
			call.store.publicCircleJoins.put(userId, joins);
		}
		return joins;
	}

	/**
	 * A product of the store as the circle screens list it; null when there is none.
	 */
	private static JSONObject product(Call call, long itemId) throws Exception {
		Store.Item item = call.store.items.get(itemId);
		return item == null ? null : Products.info(call, item);
	}

	/**
	 * Whether itemId is a product of user.
	 */
	private static boolean ownProduct(Call call, Store.User user, long itemId) {
		Store.Item item = call.store.items.get(itemId);
		return item != null && item.owner == user.id;
	}

	/**
	 * The circle named by field that me created; null for none.
	 */
	private static Store.Circle own(Call call, Store.User me, String field) {
		Store.Circle circle = call.store.circles.get(call.id(field));
		return circle != null && circle.adderId == me.id ? circle : null;
	}

	/**
	 * The circle named by field that me created or administers; null for none.
	 */
	private static Store.Circle managed(Call call, Store.User me, String field) {
		Store.Circle circle = call.store.circles.get(call.id(field));
		return circle != null && (circle.adderId == me.id || circle.adminId == me.id) ? circle : null;
	}

	/**
	 * The circles of the item_type asked for (all when not sent), newest first.
	 */
	private static List<Store.Circle> newestFirst(Call call) {
		List<Store.Circle> circles = new ArrayList<Store.Circle>();
		for (Store.Circle c : call.store.circles.values()) {
			if (call.param("item_type").isEmpty() || c.type.equals(call.param("item_type"))) {
				circles.add(0, c);
			}
		}
		return circles;
	}

	/**
	 * The requests to join circles of the item_type asked for (all when not sent), newest first.
	 */
	private static List<Store.Subscription> requestsNewestFirst(Call call) {
		List<Store.Subscription> requests = new ArrayList<Store.Subscription>();
		for (Store.Subscription s : call.store.subscriptions.values()) {
			if (call.param("item_type").isEmpty() || call.store.circles.get(s.circleId).type.equals(call.param("item_type"))) {
				requests.add(0, s);
			}
		}
		return requests;
	}

	private static JSONObject paged(Call call, JSONArray rows) throws Exception {
		return Call.ok().put("result_list", call.page(rows)).put("result_count", String.valueOf(rows.length()));
	}

	/**
	 * The names of the seed categories ids (comma-joined), space-joined.
	 */
	private static String categories(Call call, String ids) throws Exception {
		JSONArray cats = call.store.seed.getJSONArray("categories");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < cats.length(); i++) {
			if (("," + ids + ",").contains("," + cats.getJSONObject(i).getString("id") + ",")) {
				names.append(names.length() == 0 ? "" : " ").append(cats.getJSONObject(i).getString("name"));
			}
		}
		return names.toString();
	}

	/**
	 * The name of the circle id, "" for none (Posts: the circles a post went to).
	 */
	static String nameOf(Call call, String id) {
		Store.Circle circle = call.store.circles.get(id(id));
		return circle == null ? "" : circle.name;
	}

	private static String name(Store.User user) {
		return user.nickname.isEmpty() ? user.name : user.nickname;
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	private static long id(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
