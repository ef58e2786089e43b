package com.xyz.stub.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): orders of users' products and tasks
 * (Store.orders), made at checkout and moved on by their buyer and seller: the guarantee the
 * seller puts up (from their guarantee balance, or paid through the pay service), the platform
 * fee the buyer pays through the pay service (Store.payments), status changes, proof photos, the
 * delivery number, and the lottery of a task; the buyers' delivery addresses (Store.addresses)
 * and their notices of money paid to a seller (Store.payNotices). Only an order's buyer and
 * seller see or change it.
 */
class Orders {
	private static final String LIST = "result_list";
	private static final String VALUE_SP = "<@>";
	/**
	 * The platform's part of an order's total (plat_fee).
	 */
	private static final BigDecimal PLAT_FEE_RATE = new BigDecimal("0.1");
	/**
	 * The order statuses (LesConst.ORDER_*) a request may set, with their names.
	 */
	private static final Map<Integer, String> STATUS_TEXT = new HashMap<Integer, String>();
	private static final int PREPARING = 2, DELIVERING = 3, FINISHED = 4, CANCELED = 5, REFUND = 6, UNPAY = 7,
			APPROVED = 12;
	static {
		String[] names = { "待接单", "已接单", "进行中", "待收货", "已完成", "已取消", "已退款", "待付款", "已付款" };
		for (int i = 0; i < names.length; i++) {
			STATUS_TEXT.put(i, names[i]);
		}
		STATUS_TEXT.put(11, "待验收");
		STATUS_TEXT.put(APPROVED, "验收通过");
		STATUS_TEXT.put(13, "验收未通过");
	}
	/**
	 * Proof photo kinds (udp_key) and the status an order moves on to once one is uploaded.
	 */
	private static final Map<String, Integer> PROOF_STATUS = new HashMap<String, Integer>();
	static {
		PROOF_STATUS.put("payed_certification", PREPARING);
		PROOF_STATUS.put("transfered_certification", DELIVERING);
	}

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/app/buy", Orders::buy);                          // CheckOutActivity
		routes.put("/app/calculatecart", Orders::calculateCart);      // CheckOutActivity
		routes.put("/app/checkout", Orders::checkout);                // CheckOutActivity
		routes.put("/ws/deliv_addrs", Orders::addresses);             // ShowUserDeliveryAddrWS: CheckOutActivity, SetOrderAddressActivity
		routes.put("/ws/j_show_deliv_addr", Orders::address);         // ShowDeliveryAddrWS: CheckOutActivity, SetOrderAddressActivity
		routes.put("/ws/hchain/save_del_addr", Orders::saveAddress);  // SaveAddressWS: SetOrderAddressActivity
		// OrdersFromActivity (item_type tx), TaskOrdersFromActivity (task)
		routes.put("/profile/orders/mine", c -> list(c, o -> o.buyerId == id(c) && isTask(o) == "task".equals(c.param("item_type"))));
		routes.put("/profile/orders/product", Orders::productOrders); // OrdersToActivity, TaskOrdersToActivity, DrawLotteryActivity
		routes.put("/profile/orders/sold", c -> list(c, o -> o.sellerId == id(c) && !isTask(o))); // SoldOrdersActivity
		// /profile/orders/bought (AddFeedbackActivity) is Feedback's, from list
		routes.put("/profile/orders/item", c -> order(c, true));      // OrderFromActivity, OrderToActivity
		routes.put("/profile/orders/details", c -> order(c, false));  // OrderFromActivity, OrderToActivity (more items)
		routes.put("/sh/orderitem", c -> myOrder(c, true));           // MyOrderWS: MyOrderActivity
		routes.put("/sh/morderitems", c -> myOrder(c, false));        // MyOrderItemsWS: MyOrderActivity
		// the order dialog (ActivityBase, ListActivityBase), OrderSubmittedActivity, Orders*Activity,
		// TaskOrders*Activity, SoldOrdersActivity, OrderFromActivity, OrderToActivity
		routes.put("/profile/orders/update", Orders::update);
		routes.put("/profile/orders/cancel", Orders::cancel);         // OrderFromActivity, OrderToActivity
		routes.put("/profile/removeorder", Orders::remove);           // TaskOrdersFromActivity, OrdersFromActivity
		// profile.order.PhotoUploadDirPhotosActivity, TaskPhotoUploadDirPhotosActivity (upload)
		routes.put("/profile/orders/uploadorderphotos", Orders::uploadPhotos);
		// AddOrderDeliveryInfoWS: OrderToActivity, OrderFromActivity, SoldOrdersActivity
		routes.put("/sh/v2profile/updateorderdelno", Orders::deliveryNo);
		routes.put("/profile/orders/lottery", Orders::lottery);       // DrawLotteryActivity
		routes.put("/profile/updategurantee", Orders::guaranteeByBalance);        // AddGuaranteeActivity
		routes.put("/profile/orders/updateguarantee", Orders::guaranteeByChannel); // AddGuaranteeActivity
		routes.put("/users/cert", Orders::payee);                     // StartTransactionActivity
		routes.put("/profile/addpayednotice", Orders::addPayNotice);  // StartTransactionActivity
		routes.put("/profile/checkpayresult", Pay::alipayNotice);     // StartTransactionActivity (payment_id)
	}

	private static long id(Call call) {
		Store.User user = call.user();
		return user == null ? 0 : user.id;
	}

	private static boolean isTask(Store.Order order) {
		return "task".equalsIgnoreCase(order.productType);
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	private static String money(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static BigDecimal number(String text) {
		try {
			return new BigDecimal(text.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	private static int count(String text) {
		return number(text).intValue();
	}

	private static String encode(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * The price of one piece of the item: the "p" of its prices ({"p": ..., "pu": ...}).
	 */
	private static BigDecimal unitPrice(Store.Item item) {
		JSONObject prices = new JSONObject();
		try {
			prices = new JSONObject(item.fields.optString("prices"));
		} catch (Exception e) {
			// No prices set: free.
		}
		return number(prices.optString("p"));
	}

	/**
	 * What quantity pieces of the item cost, each raised by plus, with the delivery fee.
	 */
	private static BigDecimal total(Store.Item item, int quantity, String plus) {
		return unitPrice(item).add(number(plus)).multiply(new BigDecimal(quantity))
				.add(number(item.fields.optString("deliveryFee")));
	}

	private static String platFee(BigDecimal total) {
		return money(total.multiply(PLAT_FEE_RATE));
	}

	/**
	 * How many orders the user made of the item, in all or today only.
	 */
	private static int ordersOf(Store store, long userId, long itemId, boolean today) {
		int count = 0;
		for (Store.Order order : store.orders.values()) {
			if (order.buyerId == userId && order.itemId == itemId
					&& (!today || time(order.added).startsWith(time(System.currentTimeMillis()).substring(0, 10)))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The order order_id when the caller is its buyer or seller, else null.
	 */
	private static Store.Order party(Call call, Store.User user) {
		Store.Order order = call.store.orders.get(call.id("order_id"));
		return order != null && (order.buyerId == user.id || order.sellerId == user.id) ? order : null;
	}

	private static JSONObject noOrder() {
		return Call.fail("404", "没有这个订单");
	}

	/**
	 * The amount a payment of what (the pay code) is asked for, when it is for an order: the
	 * platform fee of order&lt;id&gt;, or the guarantee (the total) of orderId; else "".
	 */
	static String amountFor(Store store, String what, String orderId) {
		Store.Order order = null;
		try {
			order = store.orders.get(Long.valueOf(what.startsWith("order") ? what.substring(5) : orderId));
		} catch (NumberFormatException e) {
			return "";
		}
		return order == null ? "" : what.startsWith("order") ? order.platFee : "guarantee".equals(what) ? order.total : "";
	}

	/**
	 * Whether the store holds a payment of payerId for what (and the order, when given) reported
	 * paid with the amount asked.
	 */
	private static boolean paid(Store store, long payerId, String what, String orderId, String amount) {
		for (Store.Payment payment : store.payments.values()) {
			if (payment.payerId == payerId && payment.paid && payment.what.equals(what)
					&& (orderId == null || orderId.equals(payment.orderId)) && number(payment.paidAmount).compareTo(number(amount)) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * What the caller is to pay for one piece of the item pro_id: pay_id (a new WeChat payment),
	 * t_a (the total), plat_fee, dfee (the delivery fee), the caller's phone, pay account type
	 * and certification, how many orders of it they made (in all and today), and the item (as
	 * item_info, with total_amount the price of a piece).
	 */
	static JSONObject buy(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = call.store.items.get(call.id("pro_id"));
		if (item == null) {
			return Call.fail("err", "没有这个商品");
		}
		BigDecimal total = total(item, 1, "0");
		return Call.ok().put("pay_id", Pay.prepay(call).getString("pay_id")).put("t_a", money(total))
				.put("plat_fee", platFee(total)).put("dfee", money(number(item.fields.optString("deliveryFee"))))
				.put("phone", user.phone).put("pa_type", call.store.profileOf(user.id).optString("pa_type"))
				.put("certification_verified", call.store.lastCertification(user.id, true) == null ? "-1" : "0")
				.put("my_orders_count", String.valueOf(ordersOf(call.store, user.id, item.id, false)))
				.put("today_orders_count", String.valueOf(ordersOf(call.store, user.id, item.id, true)))
				.put("item", Products.info(call, item).put("total_amount", money(unitPrice(item))));
	}

	/**
	 * The total (t_a) and platform fee of quantity pieces of pro_id, each raised by price_plus.
	 */
	static JSONObject calculateCart(Call call) throws Exception {
		Store.Item item = call.store.items.get(call.id("pro_id"));
		if (item == null) {
			return Call.fail("500", "没有这个商品");
		}
		BigDecimal total = total(item, count(call.param("quantity")), call.param("price_plus"));
		return Call.ok().put("t_a", money(total)).put("plat_fee", platFee(total));
	}

	/**
	 * The caller orders quantity pieces of another user's item pro_id (each raised by
	 * price_plus), with a note and one of their delivery addresses (address_id): kept as an
	 * unpaid order (a task's as being done), the pieces taken from the item's inventory. Refused
	 * beyond the inventory and, for a task limited to one order a user ("1") or a day ("1-1"),
	 * beyond that. The seller gets a notice of it; the order's id comes back as order_id.
	 */
	static JSONObject checkout(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = call.store.items.get(call.id("pro_id"));
		if (item == null) {
			return Call.fail("500", "没有这个商品");
		}
		if (item.owner == user.id) {
			return Call.fail("500", "不能购买自己发布的商品");
		}
		int quantity = count(call.param("quantity"));
		int inventory = count(item.fields.optString("inventory"));
		if (quantity <= 0 || quantity > inventory) {
			return Call.fail("500", "库存不足");
		}
		String maxCount = item.fields.optString("max_count");
		boolean task = "task".equalsIgnoreCase(item.fields.optString("product_type"));
		if (task && ("1".equals(maxCount) && ordersOf(call.store, user.id, item.id, false) > 0
				|| "1-1".equals(maxCount) && ordersOf(call.store, user.id, item.id, true) > 0)) {
			return Call.fail("500", "已超过参与次数上限");
		}
		Store.Order order = new Store.Order();
		order.id = call.store.nextId();
		order.itemId = item.id;
		order.buyerId = user.id;
		order.sellerId = item.owner;
		order.added = order.statusChanged = System.currentTimeMillis();
		order.status = task ? PREPARING : UNPAY;
		order.quantity = quantity;
		order.itemName = item.fields.optString("title");
		order.itemPhoto = item.photos.isEmpty() ? "" : item.photos.get(0).getString("url");
		order.productType = item.fields.optString("product_type");
		order.itemType = item.fields.optString("item_type");
		order.price = money(unitPrice(item).add(number(call.param("price_plus"))));
		BigDecimal total = total(item, quantity, call.param("price_plus"));
		order.total = money(total);
		order.platFee = platFee(total);
		order.note = call.param("note");
		Store.Address address = call.store.addresses.get(call.id("address_id"));
		order.addressId = address != null && address.userId == user.id ? address.id : 0;
		call.store.orders.put(order.id, order);
		item.fields.put("inventory", String.valueOf(inventory - quantity))
				.put("sold_count", String.valueOf(count(item.fields.optString("sold_count")) + quantity));
		Notices.tell(call, item.owner, "下了订单：" + order.itemName, "order", "order", String.valueOf(order.id));
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * The place record of the seed (cities, counties, ...) whose id is id, or null.
	 */
	private static JSONObject place(Call call, String kind, String id) throws Exception {
		JSONArray found = Reference.records(call, kind, "id", id);
		return found.length() == 0 ? null : found.getJSONObject(0);
	}

	private static String name(JSONObject place) throws Exception {
		return place == null ? "" : place.getString("name");
	}

	/**
	 * The caller's delivery addresses as del_addr_list: records joined by ",", each
	 * "id&lt;@&gt;consignee&lt;@&gt;phone&lt;@&gt;province&lt;@&gt;city&lt;@&gt;county&lt;@&gt;address"
	 * with the texts URL-encoded.
	 */
	static JSONObject addresses(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		StringBuilder list = new StringBuilder();
		for (Store.Address address : call.store.addresses.values()) {
			if (address.userId == user.id) {
				list.append(list.length() == 0 ? "" : ",").append(addressRecord(call, address));
			}
		}
		return Call.ok().put("del_addr_list", list.toString());
	}

	private static String addressRecord(Call call, Store.Address address) throws Exception {
		JSONObject city = place(call, "cities", address.cityId);
		return address.id + VALUE_SP + encode(address.consignee) + VALUE_SP + encode(address.phone) + VALUE_SP
				+ encode(name(place(call, "provinces", city.getString("province_id")))) + VALUE_SP + encode(name(city))
				+ VALUE_SP + encode(name(place(call, "counties", address.countyId))) + VALUE_SP + encode(address.address);
	}

	/**
	 * The caller's address address_id as del_addr ({id, consignee, phone, address, prov_name,
	 * city_name, county_name}), its province, city and county ids (prov_sel, city_sel,
	 * county_sel) and the places to pick from beside them (prov_info, cities_info,
	 * counties_info).
	 */
	static JSONObject address(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Address address = call.store.addresses.get(call.id("address_id"));
		if (address == null || address.userId != user.id) {
			return Call.fail("404", "没有这个地址");
		}
		JSONObject city = place(call, "cities", address.cityId);
		JSONObject province = place(call, "provinces", city.getString("province_id"));
		return Call.ok().put("del_addr", new JSONObject().put("id", String.valueOf(address.id))
				.put("consignee", address.consignee).put("phone", address.phone).put("address", address.address)
				.put("prov_name", name(province)).put("city_name", name(city))
				.put("county_name", name(place(call, "counties", address.countyId))))
				.put("prov_sel", province.getString("id")).put("city_sel", address.cityId).put("county_sel", address.countyId)
				.put("prov_info", Reference.records(call, "provinces", "country_id", province.getString("country_id")))
				.put("cities_info", Reference.records(call, "cities", "province_id", province.getString("id")))
				.put("counties_info", Reference.records(call, "counties", "city_id", address.cityId));
	}

	/**
	 * Keeps a delivery address of the caller (a new one, or their address_id changed): consignee,
	 * phone, a seed city (city_id), its county (district_id, may be left out) and the street
	 * address are needed. Its id comes back as addressId.
	 */
	static JSONObject saveAddress(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		String refusal = call.param("consignee").trim().isEmpty() ? "请填写收货人姓名"
				: call.param("phone").trim().isEmpty() ? "请填写联系电话"
				: place(call, "cities", call.param("city_id")) == null ? "请选择城市"
				: call.param("address").trim().isEmpty() ? "请填写详细地址" : null;
		if (refusal != null) {
			return Call.fail("500", refusal);
		}
		Store.Address address = call.store.addresses.get(call.id("address_id"));
		if (address == null || address.userId != user.id) {
			address = new Store.Address();
			address.id = call.store.nextId();
			address.userId = user.id;
			call.store.addresses.put(address.id, address);
		}
		JSONObject county = place(call, "counties", call.param("district_id"));
		address.consignee = call.param("consignee").trim();
		address.phone = call.param("phone").trim();
		address.cityId = call.param("city_id");
		address.countyId = county != null && county.getString("city_id").equals(address.cityId) ? county.getString("id") : "";
		address.address = call.param("address").trim();
		return Call.ok().put("addressId", String.valueOf(address.id));
	}

	/**
	 * The time span of a task ("3h", "7d", ...) after from, "" for none.
	 */
	private static String deadline(String span, long from) {
		if (!span.matches("\\d+[hd]")) {
			return "";
		}
		long hours = Long.parseLong(span.substring(0, span.length() - 1)) * (span.endsWith("d") ? 24 : 1);
		return time(from + hours * 3600 * 1000);
	}

	/**
	 * The order's one line of goods, as the lists and details read it.
	 */
	private static JSONObject goods(Store.Order order) throws Exception {
		return new JSONObject().put("item_id", String.valueOf(order.itemId)).put("item_type", order.productType)
				.put("item_name", order.itemName).put("item_photo", order.itemPhoto).put("price", order.price)
				.put("quantity", order.quantity).put("subtotal", order.total).put("adder_id", String.valueOf(order.sellerId));
	}

	/**
	 * The order as the lists, details and the order dialog read it; a kind of proof photos not
	 * uploaded is "" (the dialog offers to upload one then).
	 */
	static JSONObject json(Call call, Store.Order order) throws Exception {
		Store.User buyer = call.store.users.get(order.buyerId);
		String buyerName = buyer.nickname.isEmpty() ? buyer.name : buyer.nickname;
		Store.Item item = call.store.items.get(order.itemId);
		String postTimeMax = deadline(item == null ? "" : item.fields.optString("post_time"), order.added);
		String checkTimeMax = deadline(item == null ? "" : item.fields.optString("check_time"), order.statusChanged);
		String now = time(System.currentTimeMillis());
		JSONObject json = new JSONObject().put("id", String.valueOf(order.id)).put("order_no", String.valueOf(order.id))
				.put("product_id", String.valueOf(order.itemId)).put("product_type", order.productType)
				.put("item_type", order.itemType).put("adder_id", String.valueOf(order.buyerId))
				.put("adder", new JSONObject().put("name", buyerName).put("avatar", buyer.photo))
				.put("adder_name", buyerName).put("adder_avatar", buyer.photo).put("biz_id", String.valueOf(order.sellerId))
				.put("status", String.valueOf(order.status)).put("status_text", STATUS_TEXT.get(order.status))
				.put("status_change_time", time(order.statusChanged)).put("add_time", time(order.added))
				.put("add_time_format", time(order.added)).put("total_amount", order.total).put("plat_fee", order.platFee)
				.put("payed", order.payed ? "1" : "0").put("guaranteePayed", order.guaranteePayed ? "1" : "0")
				.put("guaranteeAmount", order.total).put("guaranteeType", order.guaranteeType)
				.put("guaranteeStatus", order.guaranteeStatus).put("pay_way", "").put("pay_way_text", "")
				.put("note", order.note).put("delivery_no", order.deliveryNo)
				.put("goods_list", new JSONArray().put(goods(order)))
				.put("postTimeMax", postTimeMax).put("postTimeStatus", postTimeMax.isEmpty() || now.compareTo(postTimeMax) < 0 ? 1 : 0)
				.put("checkTimeMax", checkTimeMax).put("checkTimeStatus", checkTimeMax.isEmpty() || now.compareTo(checkTimeMax) < 0 ? 1 : 0);
		for (String kind : new String[] { "payed_certification", "transfered_certification", "plat_fee_payed_certification" }) {
			json.put(kind, order.photos.containsKey(kind) ? new JSONArray(order.photos.get(kind)) : "");
		}
		return json;
	}

	/**
	 * A page (s, l) of the orders whose, newest first, of the status asked for (all when none is
	 * sent), as result_list and result_count, with orderStats: how many of them there are of each
	 * status, and in all (key "").
	 */
	static JSONObject list(Call call, Predicate<Store.Order> whose) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		String status = call.param("status");
		boolean all = status.isEmpty() || "null".equals(status);
		List<Store.Order> found = new ArrayList<Store.Order>();
		Map<String, Integer> stats = new HashMap<String, Integer>();
		stats.put("", 0);
		for (Store.Order order : call.store.orders.values()) {
			if (whose.test(order)) {
				stats.put("", stats.get("") + 1);
				String key = String.valueOf(order.status);
				stats.put(key, stats.containsKey(key) ? stats.get(key) + 1 : 1);
				if (all || status.equals(key)) {
					found.add(0, order);
				}
			}
		}
		JSONArray rows = new JSONArray();
		for (Store.Order order : found) {
			rows.put(json(call, order));
		}
		JSONArray orderStats = new JSONArray();
		for (Map.Entry<String, Integer> stat : stats.entrySet()) {
			orderStats.put(new JSONObject().put("key", stat.getKey()).put("val", String.valueOf(stat.getValue())));
		}
		return Call.ok().put(LIST, call.page(rows)).put("result_count", String.valueOf(rows.length()))
				.put("orderStats", orderStats);
	}

	/**
	 * The orders of the caller's item pro_id (see list), with its lottery: is_lottery ("1" for a
	 * task with an end time), lottery_picked (the order drawn) and lottery_result.
	 */
	static JSONObject productOrders(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = call.store.items.get(call.id("pro_id"));
		if (item == null || item.owner != user.id) {
			return Call.fail("404", "没有这个商品");
		}
		return list(call, o -> o.itemId == item.id).put("is_lottery", isLottery(item) ? "1" : "0")
				.put("lottery_picked", item.fields.optString("lottery_picked"))
				.put("lottery_result", item.fields.optString("lottery_result"));
	}

	/**
	 * How many orders of the item there are of each status, [{key, val}].
	 */
	static JSONArray itemStats(Store store, Store.Item item) throws Exception {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (Store.Order order : store.orders.values()) {
			if (order.itemId == item.id) {
				counts.merge(order.status, 1, Integer::sum);
			}
		}
		JSONArray stats = new JSONArray();
		for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
			stats.put(new JSONObject().put("key", String.valueOf(count.getKey())).put("val", String.valueOf(count.getValue())));
		}
		return stats;
	}

	/**
	 * Whether the item is a lottery task: a task with an end time, whose approved orders are drawn
	 * once it ends (Products.info gives it as is_lottery).
	 */
	static boolean isLottery(Store.Item item) {
		return "task".equalsIgnoreCase(item.fields.optString("product_type"))
				&& !item.fields.optString("time_ends_date").isEmpty();
	}

	/**
	 * The order order_id (with it, as order) and a page (s, l) of its goods as order_items and
	 * order_item_count.
	 */
	static JSONObject order(Call call, boolean withOrder) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null) {
			return noOrder();
		}
		JSONObject reply = Call.ok().put("order_items", call.page(new JSONArray().put(goods(order))))
				.put("order_item_count", "1");
		return withOrder ? reply.put("order", json(call, order)) : reply;
	}

	/**
	 * The order order_id as MyOrderActivity reads it: order, its fields joined by &lt;@&gt; (id,
	 * order no, status, status name, time, total, platform fee, payed, guarantee payed, quantity,
	 * pay way, its name, note, buyer, seller, group-buy no, delivery number; texts URL-encoded, a
	 * blank last field as " "), del_addr (as in del_addr_list) when it has an address, and its
	 * goods as order_items (records joined by ",": order id, item id, name, price, quantity,
	 * subtotal, photo) and order_item_count.
	 */
	static JSONObject myOrder(Call call, boolean withOrder) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null) {
			return noOrder();
		}
		String goods = order.id + VALUE_SP + order.itemId + VALUE_SP + encode(order.itemName) + VALUE_SP + encode(order.price)
				+ VALUE_SP + order.quantity + VALUE_SP + order.total + VALUE_SP + (order.itemPhoto.isEmpty() ? " " : order.itemPhoto);
		JSONObject reply = Call.ok().put("order_items", call.page(new JSONArray().put(goods)).length() == 0 ? "" : goods)
				.put("order_item_count", "1");
		if (!withOrder) {
			return reply;
		}
		Store.Address address = call.store.addresses.get(order.addressId);
		if (address != null) {
			reply.put("del_addr", addressRecord(call, address));
		}
		String[] fields = { String.valueOf(order.id), String.valueOf(order.id), String.valueOf(order.status),
				encode(STATUS_TEXT.get(order.status)), time(order.added), order.total, order.platFee, order.payed ? "1" : "0",
				order.guaranteePayed ? "1" : "0", String.valueOf(order.quantity), "", "", encode(order.note),
				String.valueOf(order.buyerId), String.valueOf(order.sellerId), " ",
				order.deliveryNo.isEmpty() ? " " : order.deliveryNo };
		return reply.put("order", String.join(VALUE_SP, fields));
	}

	/**
	 * The caller (the order's buyer or seller) moves order order_id on to order_status; with
	 * payed=1, the platform fee is taken as paid, which needs the buyer's payment for it
	 * (order&lt;id&gt;) reported paid. An order newly finished adds its total to the account of
	 * who earned it: a product's seller (tx_balance), or a task's doer, its buyer (earning).
	 * Replies the order's order_id, new_status, new_status_text, product_type, item_type,
	 * adder_id and order_amount.
	 */
	static JSONObject update(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null) {
			return noOrder();
		}
		int status = count(call.param("order_status"));
		if (!STATUS_TEXT.containsKey(status)) {
			return Call.fail("500", "没有这个订单状态");
		}
		if ("1".equals(call.param("payed")) && !order.payed) {
			if (!paid(call.store, order.buyerId, "order" + order.id, null, order.platFee)) {
				return Call.fail("500", "服务费尚未支付");
			}
			order.payed = true;
		}
		if (status == FINISHED && order.status != FINISHED) {
			call.store.addTransaction(isTask(order) ? order.buyerId : order.sellerId, isTask(order) ? "earning" : "tx_balance",
					isTask(order) ? "earning" : "sale", "+", order.total);
		}
		setStatus(order, status);
		return Call.ok().put("order_id", String.valueOf(order.id)).put("new_status", String.valueOf(status))
				.put("new_status_text", STATUS_TEXT.get(status)).put("product_type", order.productType)
				.put("item_type", order.itemType).put("adder_id", String.valueOf(order.buyerId))
				.put("order_amount", order.total);
	}

	private static void setStatus(Store.Order order, int status) {
		if (order.status != status) {
			order.status = status;
			order.statusChanged = System.currentTimeMillis();
		}
	}

	/**
	 * The caller cancels order order_id; refused once it is on its way, finished or refunded.
	 */
	static JSONObject cancel(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null) {
			return noOrder();
		}
		if (order.status == DELIVERING || order.status == FINISHED || order.status == REFUND) {
			return Call.fail("500", "这个订单不能取消");
		}
		setStatus(order, CANCELED);
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * The buyer deletes their order order_id.
	 */
	static JSONObject remove(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null || order.buyerId != user.id) {
			return noOrder();
		}
		call.store.orders.remove(order.id);
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * The uploaded photos (multipart "file") are kept, served by GET, as proofs of kind udp_key of
	 * order order_id; a proof of payment moves the order on to being prepared, one of the
	 * delivery to being received. The first photo's address comes back as result.
	 */
	static JSONObject uploadPhotos(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null) {
			return noOrder();
		}
		List<String> urls = call.keepUploads();
		if (urls.isEmpty() || call.param("udp_key").isEmpty()) {
			return Call.fail("500", "请选择图片");
		}
		String kind = call.param("udp_key");
		if (!order.photos.containsKey(kind)) {
			order.photos.put(kind, new ArrayList<JSONObject>());
		}
		for (String url : urls) {
			order.photos.get(kind).add(new JSONObject().put("url", url).put("url_original", url));
		}
		if (PROOF_STATUS.containsKey(kind)) {
			setStatus(order, PROOF_STATUS.get(kind));
		}
		return Call.ok().put("result", urls.get(0));
	}

	/**
	 * The seller keeps the delivery number (delivery_no, {company: number} URL-encoded) of order
	 * order_id.
	 */
	static JSONObject deliveryNo(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null || order.sellerId != user.id) {
			return noOrder();
		}
		if (call.param("delivery_no").trim().isEmpty()) {
			return Call.fail("500", "请填写运单号");
		}
		order.deliveryNo = call.param("delivery_no").trim();
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * The owner of the lottery task pro_id draws one of its approved orders, once: kept on the
	 * item as lottery_picked (the order's id) and lottery_result (the winner, the order, when it
	 * was made and when drawn).
	 */
	static JSONObject lottery(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Item item = call.store.items.get(call.id("pro_id"));
		if (item == null || item.owner != user.id || !isLottery(item)) {
			return Call.fail("500", "没有这个抽奖任务");
		}
		if (!item.fields.optString("lottery_picked").isEmpty()) {
			return Call.fail("500", "已经开过奖了");
		}
		List<Store.Order> approved = new ArrayList<Store.Order>();
		for (Store.Order order : call.store.orders.values()) {
			if (order.itemId == item.id && order.status == APPROVED) {
				approved.add(order);
			}
		}
		if (approved.isEmpty()) {
			return Call.fail("500", "还没有验收通过的订单");
		}
		Store.Order won = approved.get(new Random().nextInt(approved.size()));
		Store.User winner = call.store.users.get(won.buyerId);
		item.fields.put("lottery_picked", String.valueOf(won.id)).put("lottery_result", new JSONObject()
				.put("draw_time", time(System.currentTimeMillis())).put("lottery_user_id", String.valueOf(winner.id))
				.put("lottery_user_avatar", winner.photo).put("lottery_user_member", winner.isMember() ? "1" : "0")
				.put("lottery_user_name", winner.nickname.isEmpty() ? winner.name : winner.nickname)
				.put("post_time", time(won.added)).put("lottery_order", String.valueOf(won.id)).toString());
		return Call.ok().put("lottery_picked", String.valueOf(won.id));
	}

	/**
	 * The seller puts up the guarantee of order order_id (its total) from their guarantee
	 * balance (upd_type minus); refused when paid already or beyond the balance.
	 */
	static JSONObject guaranteeByBalance(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null || order.sellerId != user.id) {
			return noOrder();
		}
		if (order.guaranteePayed) {
			return Call.fail("500", "保证金已支付");
		}
		if (number(call.store.balance(user.id, "guarantee")).compareTo(number(order.total)) < 0) {
			return Call.fail("500", "余额不足");
		}
		call.store.addTransaction(user.id, "guarantee", "guarantee", "-", order.total);
		order.guaranteePayed = true;
		order.guaranteeType = "balance";
		order.guaranteeStatus = "-";
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * The seller's guarantee of order order_id, paid through the pay service (opt_type plus):
	 * taken once the store holds their payment for it ("guarantee" of the order) as paid.
	 */
	static JSONObject guaranteeByChannel(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null || order.sellerId != user.id) {
			return noOrder();
		}
		if (!order.guaranteePayed) {
			if (!paid(call.store, user.id, "guarantee", String.valueOf(order.id), order.total)) {
				return Call.fail("500", "保证金尚未支付");
			}
			order.guaranteePayed = true;
			order.guaranteeType = "channels";
			order.guaranteeStatus = "+";
		}
		return Call.ok().put("order_id", String.valueOf(order.id));
	}

	/**
	 * Whom the caller pays for order order_id, and how, as user_info: the other party's pay
	 * account (pa_type, pa_no, pa_name, pa_bank, pa_pic, pa_pic_original), phone and photo
	 * certification, and the amount (the platform fee for transaction type t plat_fee, else the
	 * total).
	 */
	static JSONObject payee(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null) {
			return noOrder();
		}
		Store.User payee = call.store.users.get(order.buyerId == user.id ? order.sellerId : order.buyerId);
		JSONObject account = call.store.profileOf(payee.id);
		Store.Certification certification = call.store.lastCertification(payee.id, true);
		JSONObject info = new JSONObject().put("amount", "plat_fee".equals(call.param("t")) ? order.platFee : order.total)
				.put("phone", payee.phone).put("certification_verified", certification == null ? "-1" : "0")
				.put("certification_thumb", certification == null ? "" : certification.photo)
				.put("certification_original", certification == null ? "" : certification.photo);
		for (String key : new String[] { "pa_type", "pa_no", "pa_name", "pa_bank", "pa_pic", "pa_pic_original" }) {
			info.put(key, account.optString(key));
		}
		return Call.ok().put("user_info", info);
	}

	/**
	 * The caller says they paid amount for order order_id (transaction_type): kept as a notice
	 * for the other party to check; it does not mark anything paid.
	 */
	static JSONObject addPayNotice(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Store.Order order = party(call, user);
		if (order == null) {
			return noOrder();
		}
		Store.PayNotice notice = new Store.PayNotice();
		notice.id = call.store.nextId();
		notice.orderId = order.id;
		notice.userId = user.id;
		notice.amount = call.param("amount");
		notice.type = call.param("transaction_type");
		notice.addTime = time(System.currentTimeMillis());
		call.store.payNotices.add(notice);
		return Call.ok();
	}
}
