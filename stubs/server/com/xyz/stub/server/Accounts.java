package com.xyz.stub.server;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): sign-up, login and logout, verify codes,
 * password recovery and change, and binding a phone. A user signed up with a name and password
 * logs in with the same two; the session of a successful sign-up or login is then the user's,
 * until logout. No SMS or mail is sent: a verify code is kept per phone or email and purpose
 * (signup, forgot, bind), where the tests read it (StubServer.verifyCode).
 */
class Accounts {
	private static final Random RANDOM = new Random();

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/ws/signup", Accounts::signUp);            // SignUpWS
		routes.put("/app/signup", Accounts::signUp);           // SignUpActivity
		routes.put("/ws/uname_signup", Accounts::signUpByName); // SignUpByUserNameWS
		routes.put("/sh/slogin", Accounts::logIn);             // SilentLoginWS
		routes.put("/app/login", Accounts::logIn);             // LoginActivity
		routes.put("/app/slientlogin", Accounts::logIn);       // ActivityBase.silentLogin
		routes.put("/app/gen_verify_code", Accounts::sendCode); // SignUpByMobileOrSnsActivity, FindPassActivity, BindMobileActivity
		routes.put("/app/mobileorsnssignup", Accounts::signUpByPhone); // SignUpByMobileOrSnsActivity
		routes.put("/app/social/check", Accounts::socialCheck); // LoginActivity, LoginOptionsActivity, SignUpActivity
		routes.put("/ws/sh/uconns", Accounts::suggestUsers);   // FinishSignupActivity (ShowUserConnectionsWS)
		routes.put("/ws/sh/finish_signup", Accounts::finishSignUp); // FinishSignupActivity (FinishSignupWS)
		routes.put("/app/logout", Accounts::logOut);           // SettingsActivity (ActivityBase.logout)
		routes.put("/profile/deleteuser", Accounts::deleteUser); // SettingsActivity (ActivityBase.deleteAccount)
		routes.put("/app/forgot", Accounts::forgotByEmail);    // FindPassActivity
		routes.put("/app/forgot/confirm", Accounts::confirmCode); // FindPassCodeActivity
		routes.put("/app/forgot/reset", Accounts::resetPass);  // FindPassResetActivity
		routes.put("/profile/bind_mobile", Accounts::bindPhone); // BindMobileActivity
		routes.put("/profile/resetpass", Accounts::changePass); // PassActivity
		routes.put("/stub/code", Accounts::keptCode);          // the tests' StubServer.verifyCode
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
		user.additionalInfo = call.param("additional_info");
		user.phone = call.param("phone");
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

	/**
	 * Makes and keeps a six-digit code for the phone and purpose (type: signup, forgot, bind);
	 * resp "1" says it was sent. A sign-up code needs a phone not yet taken, a recovery code a
	 * phone that is a user's.
	 */
	static JSONObject sendCode(Call call) throws Exception {
		String phone = call.param("phone"), type = call.param("type");
		if ("signup".equals(type) && byPhone(call.store, phone) != null) {
			return Call.fail("500", "该手机号已被注册");
		}
		if ("forgot".equals(type) && byPhone(call.store, phone) == null) {
			return Call.fail("500", "该手机号未注册");
		}
		newCode(call.store, phone, type);
		return Call.ok().put("resp", "1");
	}

	/**
	 * Sign-up by phone (type mobile): the phone, with the code sent to it for signup, is the
	 * login name and the user's phone. A sign-up from a social account (open_id, no phone) takes
	 * the nickname as its login name.
	 */
	static JSONObject signUpByPhone(Call call) throws Exception {
		String phone = call.param("phone");
		if (call.param("open_id").isEmpty() || !phone.isEmpty()) {
			if (byPhone(call.store, phone) != null) {
				return Call.fail("phone", "该手机号已被注册");
			}
			if (!takeCode(call.store, phone, "signup", call.param("verify_code"))) {
				return Call.fail("verify_code", "验证码错误");
			}
		}
		return register(call, phone.isEmpty() ? call.param("nickname") : phone, call.param("nickname"));
	}

	/**
	 * The user signed up with the social account open_id: user_id and user, else user_id "0".
	 */
	static JSONObject socialCheck(Call call) throws Exception {
		String openId = call.param("open_id");
		for (Store.User user : call.store.users.values()) {
			if (!openId.isEmpty() && openId.equals(user.openId)) {
				call.logIn(user);
				return Call.ok().put("user_id", String.valueOf(user.id)).put("user", user.json());
			}
		}
		return Call.ok().put("user_id", "0");
	}

	/**
	 * Users to connect with after sign-up: the newest others than uid, at most l, as user_list
	 * (records joined by ",", fields by "<@>": id, URL-encoded name, photo path, URL-encoded
	 * interests, blocked flag); no user_list when there are none.
	 */
	static JSONObject suggestUsers(Call call) throws Exception {
		int limit = call.param("l").isEmpty() ? 5 : Integer.parseInt(call.param("l"));
		StringBuilder list = new StringBuilder();
		Store.User[] users = call.store.users.values().toArray(new Store.User[0]);
		for (int i = users.length - 1, n = 0; i >= 0 && n < limit; i--) {
			Store.User user = users[i];
			if (!String.valueOf(user.id).equals(call.param("uid"))) {
				list.append(n++ == 0 ? "" : ",").append(user.id).append("<@>")
						.append(URLEncoder.encode(user.json().getString("uname"), "UTF-8")).append("<@>").append(user.photo)
						.append("<@>").append(URLEncoder.encode(user.interests, "UTF-8")).append("<@>0");
			}
		}
		JSONObject reply = Call.ok();
		return list.length() == 0 ? reply : reply.put("user_list", list.toString());
	}

	/**
	 * Keeps the new user's (uid) gender (s: 0 male, 1 female), professions (prof) and the ids
	 * of the circles picked (conn_circles); the user follows the users picked (conn_users).
	 */
	static JSONObject finishSignUp(Call call) throws Exception {
		Store.User user = call.store.users.get(Long.valueOf(call.param("uid")));
		if (user == null) {
			return Call.fail("500", "没有这个用户");
		}
		user.gender = call.param("s");
		user.professions = call.param("prof");
		for (String id : call.param("conn_users").split(",")) {
			if (!id.isEmpty()) {
				call.store.followsOf(user.id).add(Long.valueOf(id));
			}
		}
		user.connCircles = call.param("conn_circles");
		return Call.ok();
	}

	/**
	 * Unties the session from its user.
	 */
	static JSONObject logOut(Call call) throws Exception {
		call.store.sessions.put(call.getSessionId(), 0L);
		return Call.ok();
	}

	/**
	 * Removes the caller and unties every session of theirs.
	 */
	static JSONObject deleteUser(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		call.store.users.remove(user.id);
		for (Map.Entry<String, Long> session : call.store.sessions.entrySet()) {
			if (session.getValue() == user.id) {
				session.setValue(0L);
			}
		}
		return Call.ok();
	}

	/**
	 * Recovery by email (user_name, a login name): a forgot code is kept for it, as if mailed.
	 */
	static JSONObject forgotByEmail(Call call) throws Exception {
		String email = call.param("user_name");
		if (call.store.findUser(email) == null) {
			return Call.fail("500", "该邮箱未注册");
		}
		newCode(call.store, email, "forgot");
		return Call.ok();
	}

	/**
	 * Whether code is the forgot code kept for user_name (a phone or an email); it stays kept
	 * for the reset.
	 */
	static JSONObject confirmCode(Call call) throws Exception {
		String code = call.store.verifyCodes.get(call.param("user_name") + "/forgot");
		return code != null && code.equals(call.param("code")) ? Call.ok() : Call.fail("verify_code", "验证码错误");
	}

	/**
	 * Sets the password of the user named by user_name (a phone for type phone, else a login
	 * name) when code is still the forgot code kept for it.
	 */
	static JSONObject resetPass(Call call) throws Exception {
		String name = call.param("user_name");
		Store.User user = "phone".equals(call.param("type")) ? byPhone(call.store, name) : call.store.findUser(name);
		if (user == null || !takeCode(call.store, name, "forgot", call.param("code"))) {
			return Call.fail("500", "验证码错误或已失效");
		}
		user.pass = call.param("password");
		return Call.ok();
	}

	/**
	 * The caller's phone becomes mobile, with the bind code sent to it.
	 */
	static JSONObject bindPhone(Call call) throws Exception {
		Store.User user = call.user(), owner = byPhone(call.store, call.param("mobile"));
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (owner != null && owner != user) {
			return Call.fail("phone", "该手机号已被绑定");
		}
		if (!takeCode(call.store, call.param("mobile"), "bind", call.param("verify_code"))) {
			return Call.fail("verify_code", "验证码错误");
		}
		user.phone = call.param("mobile");
		return Call.ok();
	}

	/**
	 * The caller's password becomes pass.
	 */
	static JSONObject changePass(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		user.pass = call.param("pass");
		return Call.ok();
	}

	/**
	 * The tests' hook: the code kept for to (a phone or an email) and type, as code.
	 */
	static JSONObject keptCode(Call call) throws Exception {
		return Call.ok().put("code", call.store.verifyCodes.get(call.param("to") + "/" + call.param("type")));
	}

	/**
	 * The user whose phone is phone; null for none or for no phone.
	 */
	private static Store.User byPhone(Store store, String phone) {
		for (Store.User user : store.users.values()) {
			if (!phone.isEmpty() && phone.equals(user.phone)) {
				return user;
			}
		}
		return null;
	}

	private static void newCode(Store store, String to, String type) {
		store.verifyCodes.put(to + "/" + type, String.format("%06d", RANDOM.nextInt(1000000)));
	}

	/**
	 * Whether code is the one kept for to and type; a matching code is used up.
	 */
	private static boolean takeCode(Store store, String to, String type, String code) {
		return !code.isEmpty() && code.equals(store.verifyCodes.get(to + "/" + type)) && store.verifyCodes.remove(to + "/" + type) != null;
	}
}
