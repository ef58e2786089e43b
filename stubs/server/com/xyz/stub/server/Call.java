package com.xyz.stub.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Part of the stand-in web service (see StubServer): one request as the handlers see it, its
 * fields, uploaded files and caller, and the replies they answer with.
 */
public class Call {
	final Store store;
	private final Map<String, String> params;
	private final Map<String, String> files;
	private final String sessionId;
	private final boolean newSession;

	Call(Store store, NanoHTTPD.IHTTPSession session, Map<String, String> files) {
		this.store = store;
		this.params = session.getParms();
		this.files = files;
		String cookie = session.getCookies().read(StubServer.SESSION_COOKIE);
		if (cookie != null && store.sessions.containsKey(cookie)) {
			sessionId = cookie;
			newSession = false;
		} else {
			sessionId = store.newSession();
			newSession = true;
		}
	}

	/**
	 * The value of a form field, or "" when it was not sent.
	 */
	String param(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	/**
	 * Where the uploaded files were saved for this request, in the order sent. MessageHelper
	 * sends each as a field "file"; NanoHTTPD keeps them as "file", "file1", "file2", ... (and
	 * "file2", "file3", ... for a name sent twice without a file name). The saved files are
	 * deleted once the reply is sent.
	 */
	List<String> uploads() {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i <= files.size(); i++) {
			if (files.containsKey(i == 0 ? "file" : "file" + i)) {
				paths.add(files.get(i == 0 ? "file" : "file" + i));
			}
		}
		return paths;
	}

	String getSessionId() {
		return sessionId;
	}

	boolean isNewSession() {
		return newSession;
	}

	/**
	 * The caller: the user logged in on this session, else the one named by the saved login the
	 * app sends (cookie_un, cookie_up), else the one whose id it sends as log_ui; null for nobody.
	 */
	Store.User user() {
		Store.User user = store.users.get(store.sessions.get(sessionId));
		if (user == null && !param("cookie_un").isEmpty()) {
			user = store.findUser(param("cookie_un"));
			if (user != null && !user.pass.equals(param("cookie_up"))) {
				user = null;
			}
		}
		if (user == null && !param("log_ui").isEmpty()) {
			user = store.users.get(Long.valueOf(param("log_ui")));
		}
		return user;
	}

	/**
	 * Ties this session to the user, so the session cookie names them from now on.
	 */
	void logIn(Store.User user) {
		store.sessions.put(sessionId, user.id);
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("successFlag", "Success");
	}

	/**
	 * A refusal whose reason the app reads under key.
	 */
	static JSONObject fail(String key, String reason) {
		try {
			return new JSONObject().put("successFlag", "Failure").put(key, reason);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The reply to a call that needs a user when nobody is logged in; the app looks for
	 * "logged_in" and then shows its login screen.
	 */
	static JSONObject notLoggedIn() {
		return fail("logged_in", "请先登录");
	}

	/**
	 * The part of list a paged request asks for: from offset s (0 when not sent), at most l items
	 * (all when not sent).
	 */
	JSONArray page(JSONArray list) throws JSONException {
		int start = param("s").isEmpty() ? 0 : Integer.parseInt(param("s"));
		int size = param("l").isEmpty() ? list.length() : Integer.parseInt(param("l"));
		JSONArray page = new JSONArray();
		for (int i = start; i < list.length() && page.length() < size; i++) {
			page.put(list.get(i));
		}
		return page;
	}

	/**
	 * The value of a form field as an id, or 0 when it is not a number.
	 */
	long id(String name) {
		try {
			return Long.parseLong(param(name).trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Keeps each uploaded file of this request in the store (see Store.files), to be served by
	 * GET; returns the addresses they are served at, in the order sent.
	 */
	List<String> keepUploads() throws IOException {
		List<String> urls = new ArrayList<String>();
		for (String path : uploads()) {
			urls.add(store.keepFile("/files/" + store.nextId(), Files.readAllBytes(Paths.get(path))));
		}
		return urls;
	}

	/**
	 * Whether the form sent the field, empty or not.
	 */
	boolean has(String name) {
		return params.containsKey(name);
	}

	/**
	 * The earliest time (in ms) the time_gap sent asks for: a week ago for "week", else 0 (any).
	 */
	long since() {
		return "week".equals(param("time_gap")) ? System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) : 0;
	}

	/**
	 * The time now as the app shows it, "yyyy-MM-dd HH:mm:ss".
	 */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
