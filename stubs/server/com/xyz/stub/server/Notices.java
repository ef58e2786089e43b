package com.xyz.stub.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the notices to a user. Other parts make them
 * for what their requests do to the user (tell, Store.addNotice): a follow, a message; the
 * notice screens list them, newest first, and a notice is read once it has been listed.
 */
class Notices {
	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/notices", Notices::list);            // NoticeCenterActivity
		routes.put("/profile/mynotices", Notices::list);  // MyNoticesActivity
	}

	/**
	 * A notice from the caller to user toId: the caller's name in bold, then what they did.
	 */
	static void tell(Call call, long toId, String what, String messageType, String entryType, String entryId)
			throws Exception {
		String name = call.user().json().getString("uname");
		call.store.addNotice(toId, call.user().id, "<b>" + name + "</b> " + what, messageType, entryType, entryId);
	}

	/**
	 * A page of the caller's notices, newest first, from offset s, at most l (result_list), each
	 * with status "0" when it had not been listed before, and the number of all (result_count);
	 * the notices on the page are read from now on.
	 */
	static JSONObject list(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		JSONArray mine = new JSONArray();
		for (int i = call.store.notices.size() - 1; i >= 0; i--) {
			if (call.store.notices.get(i).toId == call.user().id) {
				mine.put(call.store.notices.get(i));
			}
		}
		JSONArray page = call.page(mine);
		for (int i = 0; i < page.length(); i++) {
			Store.Notice notice = (Store.Notice) page.get(i);
			page.put(i, new JSONObject().put("id", String.valueOf(notice.id))
					.put("from_id", String.valueOf(notice.fromId))
					.put("detail", notice.detail)
					.put("message_type", notice.messageType)
					.put("status", notice.read ? "1" : "0")
					.put("add_time", notice.addTime)
					.put("entry_type", notice.entryType)
					.put("entry_id", notice.entryId));
			notice.read = true;
		}
		return Call.ok().put("result_list", page).put("result_count", String.valueOf(mine.length()));
	}

	/**
	 * How many of user userId's notices are unread.
	 */
	static String unread(Store store, long userId) {
		int count = 0;
		for (Store.Notice notice : store.notices) {
			count += notice.toId == userId && !notice.read ? 1 : 0;
		}
		return String.valueOf(count);
	}
}
