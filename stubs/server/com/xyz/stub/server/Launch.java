package com.xyz.stub.server;

import java.util.Map;

import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): what the app asks when it starts from its
 * launcher, TabMainActivity, and opens its home tab: the app's configuration and latest version,
 * and the new-message counts of the user (the home feed is Posts').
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
	}

	/**
	 * The latest version as "name<@>download url<@>what is new<@>days before asking again" (the
	 * app offers an update when the name differs from its own versionName), and the category tree.
	 */
	static JSONObject config(Call call) throws Exception {
		JSONObject version = call.store.seed.getJSONObject("app_version");
		String udpInfo = version.getString("name") + VALUE_SP + version.getString("url") + VALUE_SP
				+ version.getString("desc") + VALUE_SP + version.getString("check_days");
		return Call.ok()
				.put("app_version_info", new JSONObject().put("versionUdpInfo", udpInfo))
				.put("catsInfo", Reference.categoryTree(call.store, "0"));
	}

	/**
	 * The caller's unread messages and notices. The store keeps no messages yet, so both
	 * counts are 0.
	 */
	static JSONObject msgStats(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		return Call.ok().put("stats", new JSONObject().put("msg_count", "0").put("sys_msg_count", "0"));
	}

	/**
	 * The caller's unread message count ("mc"); 0, as msgStats.
	 */
	static JSONObject newMsgCount(Call call) throws Exception {
		if (call.user() == null) {
			return Call.notLoggedIn();
		}
		return Call.ok().put("mc", "0");
	}
}
