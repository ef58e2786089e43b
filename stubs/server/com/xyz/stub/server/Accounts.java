package com.xyz.stub.server;

import java.util.Map;

import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): sign-up and login. A user signed up with a
 * name and password logs in with the same two; the session of a successful sign-up or login is
 * then the user's.
 */
class Accounts {
	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/ws/signup", Accounts::signUp);            // SignUpWS
		routes.put("/app/signup", Accounts::signUp);           // SignUpActivity
		routes.put("/ws/uname_signup", Accounts::signUpByName); // SignUpByUserNameWS
		routes.put("/sh/slogin", Accounts::logIn);             // SilentLoginWS
		routes.put("/app/login", Accounts::logIn);             // LoginActivity
		routes.put("/app/slientlogin", Accounts::logIn);       // ActivityBase.silentLogin
	}

	/**
	 * Sign-up with a login name (uname, an email) and a display name (nickname).
	 */
	static JSONObject signUp(Call call) throws Exception {
		return register(call, call.param("uname"), call.param("nickname"));
	}

	/**
	 * Sign-up with a user name only, sent as nickname; it is the login name too.
	 */
	static JSONObject signUpByName(Call call) throws Exception {
		return register(call, call.param("nickname"), call.param("nickname"));
	}

	private static JSONObject register(Call call, String name, String nickname) throws Exception {
		String pass = call.param("pass");
		if (name.isEmpty()) {
			return Call.fail("user_name", "请填写用户名");
		}
		if (pass.isEmpty()) {
			return Call.fail("pass", "请填写密码");
		}
		if (call.store.findUser(name) != null) {
			return Call.fail("user_name", "该用户名已被注册");
		}
		if (!nickname.isEmpty() && call.store.findUser(nickname) != null) {
			return Call.fail("nickname", "该昵称已被使用");
		}
		Store.User user = call.store.addUser(name, nickname, pass);
		user.snsType = call.param("sns_type");
		user.openId = call.param("open_id");
		user.interests = call.param("interest");
		user.purposes = call.param("purposes");
		call.logIn(user);
		return Call.ok().put("user_id", String.valueOf(user.id)).put("user", user.json());
	}

	/**
	 * Login with name and pass, or with the user id the app saved (puid) when no name is sent.
	 * The user's fields come back both at the top level and as "user".
	 */
	static JSONObject logIn(Call call) throws Exception {
		// The app reads saved credentials line by line, each with its line end: trimmed here.
		String name = call.param("name").trim(), pass = call.param("pass").trim(), puid = call.param("puid").trim();
		Store.User user;
		if (!name.isEmpty()) {
			user = call.store.findUser(name);
			if (user != null && !user.pass.equals(pass)) {
				user = null;
			}
		} else {
			user = puid.isEmpty() ? null : call.store.users.get(Long.valueOf(puid));
		}
		if (user == null) {
			return Call.fail("signin", "用户名或密码错误");
		}
		call.logIn(user);
		JSONObject reply = Call.ok().put("user", user.json());
		JSONObject fields = user.json();
		for (String key : new String[] { "uid", "uname", "uphoto", "hasuphoto", "uphone" }) {
			reply.put(key, fields.get(key));
		}
		return reply;
	}
}
