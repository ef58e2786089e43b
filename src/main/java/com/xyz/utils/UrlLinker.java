package com.xyz.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Talks to the web service over HTTP. Every request sends the cookies LoginCtrl keeps and keeps
 * the ones the answer sets, so the server knows the caller from one request to the next.
 */
public class UrlLinker {
	/**
	 * 15 s to connect, 60 s between reads, which leaves room for slow answers.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * Posts params as a form, encoded with charset, and returns the body of the answer (also of an
	 * error answer), or null when the server can't be reached or sends no body. A null value is
	 * sent as an empty field. The context is not needed for the request.
	 */
	public static String doPost(Context context, String url, List<NameValuePair> params, String charset)
			throws IOException, XmlPullParserException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair param : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Example: name "q" with value "a b&c" becomes "q=a+b%26c".
				form.append(URLEncoder.encode(param.getName(), charset)).append('=');
				// A null value gives "name=".
				if (param.getValue() != null) {
					form.append(URLEncoder.encode(param.getValue(), charset));
				}
			}
		}
		// The byte count, not the char count, is the length: a multi-byte char counts more than
		// once.
		byte[] body = form.toString().getBytes(charset);

		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		conn.setFixedLengthStreamingMode(body.length);
		try {
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		} catch (ConnectException e) {
			return null;
		}
		// This is where a login answer's cookies get stored.
		return readAnswer(conn, charset);
	}

	/**
	 * Fetches the page at url and returns the text of its title element, or null when the page
	 * can't be read or has no title.
	 */
	public static String readUrlPageTitle(String url) {
		try {
			// A plain connection: the kept cookies belong to the web service, not to other hosts.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			// The page's own charset when its Content-Type names one, else UTF-8.
			String charset = "UTF-8";
			// Reading the type sends the request. Example: "text/html; charset=ISO-8859-1" yields
			// ISO-8859-1.
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				// 8 is the length of "charset=".
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
			}
			// An unknown charset name throws, which the catch below turns into null.
			String page = readAnswer(conn, charset, false);
			if (page == null) {
				return null;
			}
			// DOTALL lets the title span lines; the lazy group stops at the first closing tag.
			// Entities are not decoded.
			Matcher m = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
					.matcher(page);
			if (m.find()) {
				return m.group(1).trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens a connection to url that sends the cookies LoginCtrl keeps.
	 */
	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		// Read for every connection, so a login that was just made counts for the next request.
		String cookie = LoginCtrl.getInstance().getCookieHeader();
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	/**
	 * Reads the answer of conn as text in charset, keeping the cookies it sets; null when the
	 * server can't be reached or sends no body.
	 */
	static String readAnswer(HttpURLConnection conn, String charset) throws IOException {
		return readAnswer(conn, charset, true);
	}

	/**
	 * Reads the answer of conn as text in charset, keeping the cookies it sets only when
	 * keepCookies is true; null when the server can't be reached or sends no body.
	 */
	private static String readAnswer(HttpURLConnection conn, String charset, boolean keepCookies)
			throws IOException {
		int status;
		try {
			// Sends the request if it has not gone out yet.
			status = conn.getResponseCode();
		} catch (ConnectException e) {
			return null;
		}
		if (keepCookies) {
			// Kept before the body is read, and from error answers too.
			LoginCtrl.getInstance().keepCookies(conn);
		}
		// An answer of 400 or more has its body in the error stream; getInputStream would throw
		// there.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		// The error stream is null when such an answer has no body.
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			return new String(buf.toByteArray(), charset);
		} finally {
			in.close();
			conn.disconnect();
		}
	}
}
