package com.xyz.together;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.stub.server.StubServer;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.SignUpWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the stand-in web service started from its seed alone, and users of the jobs'
 * tests, signed up on it through SignUpWS and then logged in as LoginActivity leaves a user.
 */
public class TestUsers {
	/**
	 * count is never reset, and nanoTime is added, so every email is new even after freshStart.
	 */
	private static int count = 0;
	/**
	 * The login name of each user signed up, by id.
	 */
	private static final Map<Long, String> names = new HashMap<Long, String>();

	/**
	 * Starts the stand-in web service with a store holding only the seed data, and leaves
	 * nobody logged in.
	 */
	public static void freshStart() throws Exception {
		StubServer.reset();
		logOut();
	}

	/**
	 * Signs up a new user whose nickname is nickname and logs them in; returns their id.
	 */
	public static long logIn(String nickname) {
		String email = "u" + (++count) + "_" + System.nanoTime() + "@example.com";
		Message msg = new Message();
		// Every user gets the password secret_1, which both logInAgain methods send.
		MsgWrapper.wrap(new SignUpWS().request(RuntimeEnvironment.getApplication(), email, nickname, "secret_1", "", "",
				null, null, null), msg);
		assertEquals(LesConst.YES, msg.what);
		// The YES assert above makes a missing user_id fail there, before this falls back to 0.
		long uid = Utils.toLongValue(msg.getData().getString("user_id"), 0L);
		AppConst.userState.setLoggedIn(true, uid, nickname, "", 0, "");
		// The email is kept because logInAgain(long) logs in with it as the name.
		names.put(uid, email);
		return uid;
	}

	/**
	 * Logs in again, as LoginActivity does, the user signed up here earlier as nickname; returns
	 * their id.
	 */
	public static long logInAgain(String nickname) throws Exception {
		JSONObject reply = ask("/app/login", "name", nickname, "pass", "secret_1");
		assertEquals("Success", reply.getString("successFlag"));
		long uid = reply.getLong("uid");
		AppConst.userState.setLoggedIn(true, uid, nickname, "", 0, "");
		return uid;
	}

	/**
	 * The reply to a form posted to path by the user logged in, as the screens post it; fields are
	 * pairs of name and value.
	 */
	public static JSONObject ask(String path, String... fields) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		// Fields come in pairs; an odd count throws on the last name, and a repeated name keeps
		// its last value.
		for (int i = 0; i < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		// The reply status is not checked here; callers read the fields they need.
		return new JSONObject(new RequestWS().request(RuntimeEnvironment.getApplication(), form, LesConst.WEB_SERVICE_ROOT + path));
	}

	/**
	 * Logs the user uid, signed up earlier by logIn, in again (with their name and password, as
	 * LoginActivity does).
	 */
	public static void logInAgain(long uid) {
		Bundle reply = post("/app/login", "name", names.get(uid), "pass", "secret_1");
		AppConst.userState.setLoggedIn(true, uid, reply.getString("uname"), "", 0, "");
	}

	/**
	 * Posts the form fields (names and values in turn) to path as the app's screens post them;
	 * returns the reply as they read it.
	 */
	public static Bundle post(String path, String... fields) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		Message msg = new Message();
		MsgWrapper.wrap(new RequestWS().request(RuntimeEnvironment.getApplication(), params, LesConst.WEB_SERVICE_ROOT + path), msg);
		// When the reply is not YES, the reply's data is printed as the failure message.
		assertEquals(msg.getData().toString(), LesConst.YES, msg.what);
		return msg.getData();
	}

	/**
	 * Logs the app out, as its logout does: the stand-in forgets who the session is.
	 */
	public static void logOut() {
		post("/app/logout");
		AppConst.userState.setLoggedIn(false, 0L, "", "", 0, "");
	}
}
