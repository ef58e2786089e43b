package com.xyz.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Logs in by posting the login form, and keeps the cookies the server answers with (its session
 * cookie among them). UrlLinker and MessageHelper send them back on every later request, so the
 * server knows the caller. One instance for the whole process.
 */
public class LoginCtrl {
	/**
	 * Made on first use, under the class lock of getInstance.
	 */
	private static LoginCtrl instance = null;

	/**
	 * Cookie name to value, in the order the server first set them.
	 */
	private Map<String, String> cookies = new LinkedHashMap<String, String>();

	private LoginCtrl() {
	}

	public static synchronized LoginCtrl getInstance() {
		if (instance == null) {
			instance = new LoginCtrl();
		}
		return instance;
	}

	/**
	 * Posts the login form and returns the server's reply, or null when the server can't be
	 * reached. The session cookie of the reply is kept for the requests that follow.
	 */
	public String login(String url, List<NameValuePair> params, String charset) throws IOException, XmlPullParserException {
		// doPost reads the answer through UrlLinker.readAnswer, which stores the cookies it sets
		// here; that is how the session is kept.
		return UrlLinker.doPost(null, url, params, charset);
	}

	/**
	 * The kept cookies as a Cookie request header value, or null when there are none.
	 */
	synchronized String getCookieHeader() {
		// Null rather than an empty string, so UrlLinker.open sends no Cookie header at all.
		if (cookies.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			// For example, a=1 and b=2 give "a=1; b=2".
			if (buf.length() > 0) {
				buf.append("; ");
			}
			buf.append(cookie.getKey()).append("=").append(cookie.getValue());
		}
		return buf.toString();
	}

	/**
	 * Keeps every cookie set by the answer of conn, replacing an older value of the same name.
	 */
	synchronized void keepCookies(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// The status line comes under a null key; equalsIgnoreCase(null) is false, so it is
			// skipped.
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String setCookie : header.getValue()) {
				// Only the name=value before the first ';' is kept; Path, Expires and the rest are
				// dropped. "sid=abc; Path=/" keeps sid=abc.
				String pair = setCookie.split(";", 2)[0];
				int eq = pair.indexOf('=');
				// Skips entries with no '=' or an empty name; the value may itself hold '=', since
				// only the first one splits.
				if (eq > 0) {
					cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
	}
}
