package com.xyz.stub.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): what users send to the service: feedback,
 * work sheets (the user's questions, listed back with their answer so far, and urged), and
 * products shared by email. The texts of the sheet types, subtypes and statuses are the seed's
 * (worksheet_types, worksheet_subtypes, worksheet_statuses).
 */
class Feedback {
	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/profile/addfeedback", Feedback::addFeedback);   // FeedbackActivity
		routes.put("/profile/addworksheet", Feedback::addWorkSheet); // AddFeedbackActivity
		routes.put("/profile/orders/bought", Feedback::bought);      // AddFeedbackActivity
		routes.put("/profile/myworksheets", Feedback::workSheets);   // MyFeedbacksActivity
		routes.put("/profile/showworksheet", c -> c.user() == null ? Call.notLoggedIn()
				: sheet(c) == null ? Call.fail("404", "该工单不存在") : Call.ok().put("item", json(c, sheet(c)))); // MyFeedbackActivity
		routes.put("/ws/quick_work_sheet", Feedback::urge);          // MyFeedbackActivity (QuickMyWorkSheetWS)
		routes.put("/ws/mail_product", Feedback::mailProduct);      // ShareByEmailActivity (ShareProductByEmailWS)
	}

	/**
	 * A feedback (detail, and the email to answer to), from the caller or a visitor, kept.
	 */
	static JSONObject addFeedback(Call call) throws Exception {
		if (call.param("detail").trim().isEmpty()) {
			return Call.fail("submit", "请填写反馈内容");
		}
		Store.Feedback feedback = new Store.Feedback();
		feedback.id = call.store.nextId();
		feedback.userId = call.user() == null ? 0 : call.user().id;
		feedback.email = call.param("email");
		feedback.detail = call.param("detail");
		feedback.addTime = Call.now();
		call.store.feedbacks.add(feedback);
		return Call.ok();
	}

	/**
	 * A work sheet of the caller: item_type (one of the seed's), item_subtype, order_id, detail.
	 */
	static JSONObject addWorkSheet(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		if (!call.store.seed.getJSONObject("worksheet_types").has(call.param("item_type"))) {
			return Call.fail("submit", "请选择问题类型");
		}
		if (call.param("detail").trim().isEmpty()) {
			return Call.fail("submit", "请填写问题描述");
		}
		Store.WorkSheet sheet = new Store.WorkSheet();
		sheet.id = call.store.nextId();
		sheet.userId = call.user().id;
		sheet.itemType = call.param("item_type");
		sheet.itemSubtype = call.param("item_subtype");
		sheet.orderId = call.param("order_id");
		sheet.detail = call.param("detail");
		sheet.addTime = Call.now();
		call.store.workSheets.add(sheet);
		return Call.ok().put("item_id", String.valueOf(sheet.id));
	}

	/**
	 * The caller's bought orders: the store keeps no orders yet, so none.
	 */
	static JSONObject bought(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		return Call.ok().put("result_list", new JSONArray()).put("result_count", "0");
	}

	/**
	 * A page of the caller's work sheets, newest first, of item_type and item_subtype when sent
	 * (result_list), and how many there are (result_count).
	 */
	static JSONObject workSheets(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		JSONArray mine = new JSONArray();
		for (int i = call.store.workSheets.size() - 1; i >= 0; i--) {
			Store.WorkSheet sheet = call.store.workSheets.get(i);
			if (sheet.userId == call.user().id && asked(call, "item_type", sheet.itemType)
					&& asked(call, "item_subtype", sheet.itemSubtype)) {
				mine.put(json(call, sheet));
			}
		}
		return Call.ok().put("result_list", call.page(mine)).put("result_count", String.valueOf(mine.length()));
	}

	/**
	 * The caller urges their work sheet item_id: its notice time is now.
	 */
	static JSONObject urge(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		if (sheet(call) == null) {
			return Call.fail("404", "该工单不存在");
		}
		sheet(call).noticeTime = Call.now();
		return Call.ok();
	}

	/**
	 * The caller shares product_id by email: the mail (title, detail) to the addresses of
	 * email_tos and ccs (split at spaces, commas and semicolons) is kept as sent.
	 */
	static JSONObject mailProduct(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		String[] to = call.param("email_tos").trim().split("[\\s,;]+");
		if (to[0].isEmpty() || call.param("title").trim().isEmpty()) {
			return Call.fail("submit", "请填写收件人和标题");
		}
		Store.Mail mail = new Store.Mail();
		mail.id = call.store.nextId();
		mail.userId = call.user().id;
		mail.productId = call.param("product_id");
		mail.to = to;
		mail.cc = call.param("ccs").trim().isEmpty() ? new String[0] : call.param("ccs").trim().split("[\\s,;]+");
		mail.title = call.param("title");
		mail.detail = call.param("detail");
		call.store.mails.add(mail);
		return Call.ok();
	}

	/**
	 * Whether value is the one the field name asks for, or the field was not sent.
	 */
	private static boolean asked(Call call, String name, String value) {
		return call.param(name).isEmpty() || call.param(name).equals(value);
	}

	/**
	 * The caller's work sheet item_id; null for none.
	 */
	private static Store.WorkSheet sheet(Call call) {
		for (Store.WorkSheet sheet : call.store.workSheets) {
			if (sheet.id == call.id("item_id") && sheet.userId == call.user().id) {
				return sheet;
			}
		}
		return null;
	}

	private static JSONObject json(Call call, Store.WorkSheet sheet) throws Exception {
		JSONObject seed = call.store.seed;
		return new JSONObject().put("id", String.valueOf(sheet.id))
				.put("item_type", sheet.itemType)
				.put("item_type_text", seed.getJSONObject("worksheet_types").getString(sheet.itemType))
				.put("item_subtype", sheet.itemSubtype)
				.put("item_subtype_text", seed.getJSONObject("worksheet_subtypes").optString(sheet.itemSubtype))
				.put("order_id", sheet.orderId)
				.put("detail", sheet.detail)
				.put("status", String.valueOf(sheet.status))
				.put("status_text", seed.getJSONArray("worksheet_statuses").getString(sheet.status))
				.put("add_time", sheet.addTime)
				.put("notice_time", sheet.noticeTime)
				.put("process_desc", sheet.processDesc);
	}
}
