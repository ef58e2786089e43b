package com.xyz.stub.server;

import java.util.Map;

import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): what the app asks when it starts from its
 * launcher, TabMainActivity, and opens its home tab: the app's configuration and latest version,
 * and the new-message counts of the user (the home feed is Posts'). The latest version is the
 * seed's until a test offers a newer one (StubServer.offerVersion), and user_cert the seed's
 * until a test sets it (StubServer.setUserCert).
 */
class Launch {
	/**
	 * The separator of the parts of versionUdpInfo (LesConst.VALUE_SP).
	 */
	private static final String VALUE_SP = "<@>";

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/app/pullconfig", Launch::config);                // TabMainActivity
		routes.put("/profile/my_new_msgs_stats", Launch::msgStats);   // TabMainActivity
		routes.put("/profile/newmsgcount", Launch::newMsgCount);      // ActivityBase, ListActivityBase
		routes.put(StubServer.VERSION, Launch::offerVersion);         // the tests (StubServer.offerVersion)
		routes.put(StubServer.USER_CERT, Launch::setUserCert);        // the tests (StubServer.setUserCert)
	}

	/**
	 * The latest version as "name<@>download url<@>what is new<@>days before asking again" (the
	 * app offers an update when the name differs from its own versionName), the category tree, and
	 * user_cert ("1": a user without a phone binds one before most profile screens).
	 */
	static JSONObject config(Call call) throws Exception {
		JSONObject version = call.store.appVersion;
		String udpInfo = version.getString("name") + VALUE_SP + version.getString("url") + VALUE_SP
				+ version.getString("desc") + VALUE_SP + version.getString("check_days");
		return Call.ok()
				.put("app_version_info", new JSONObject().put("versionUdpInfo", udpInfo))
				.put("catsInfo", Reference.categoryTree(call.store, "0"))
				.put("pay_info", call.store.seed.getJSONObject("pay_info")).put("user_cert", call.store.userCert);
	}

	/**
	 * The tests' hook: user_cert becomes value.
	 */
	static JSONObject setUserCert(Call call) throws Exception {
		call.store.userCert = call.param("value");
		return Call.ok();
	}

	/**
	 * The tests' hook: the latest version becomes name, with what is new in desc; a small file
	 * stands for its apk, kept at the address the offer gives.
	 */
	static JSONObject offerVersion(Call call) throws Exception {
		String name = call.param("name");
		String url = call.store.keepFile("/apk/together-" + name + ".apk", ("together " + name).getBytes("UTF-8"));
		call.store.appVersion = new JSONObject(call.store.appVersion.toString())
				.put("name", name).put("desc", call.param("desc")).put("url", url);
		return Call.ok();
	}

	/**
	 * The caller's unread messages (those sent to them, through /sh/answer_msg or as interactions;
	 * none is marked read yet) and notices.
	 */
	static JSONObject msgStats(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		return Call.ok().put("stats", new JSONObject().put("msg_count", messagesTo(call)).put("sys_msg_count",
				Notices.unread(call.store, call.user().id)));
	}

	/**
	 * The caller's unread message count ("mc"), as msgStats.
	 */
	static JSONObject newMsgCount(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		return Call.ok().put("mc", messagesTo(call));
	}

	private static String messagesTo(Call call) {
		long userId = call.user().id;
		int count = 0;
		for (Store.Message message : call.store.messages) {
			count += message.toId == userId ? 1 : 0;
		}
		for (JSONObject message : call.store.interactions) {
			count += message.optString("notification_user_id").equals(String.valueOf(userId)) ? 1 : 0;
		}
		return String.valueOf(count);
	}
}
