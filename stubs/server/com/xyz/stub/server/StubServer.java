package com.xyz.stub.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stands in for the app's web service, the server behind ws_root in config.properties. It listens
 * on 127.0.0.1:18080, reads the app's form posts and multipart uploads, and answers each with one
 * JSON object built from an in-memory Store. Each path is answered by the Handler in ROUTES; the
 * handler classes (Accounts, ...) add their paths there. A GET of a path where the store keeps a
 * file (an upload, see Store.keepFile) answers with the file's bytes.
 *
 * Start it from a test with StubServer.ensureStarted(), or alone with the main method.
 */
public class StubServer extends NanoHTTPD {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18080;
	public static final String SESSION_COOKIE = "JSESSIONID";
	private static final String RESET = "/stub/reset";
	static final String VERSION = "/stub/version";
	static final String USER_CERT = "/stub/usercert";

	/**
	 * Answers one request with its reply object.
	 */
	public interface Handler {
		JSONObject handle(Call call) throws Exception;
	}

	private static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();
	static {
		Accounts.addRoutes(ROUTES);
		Launch.addRoutes(ROUTES);
		Posts.addRoutes(ROUTES);
		Users.addRoutes(ROUTES);
		Reference.addRoutes(ROUTES);
		Tags.addRoutes(ROUTES);
		Pay.addRoutes(ROUTES);
		Wallet.addRoutes(ROUTES);
		Tastes.addRoutes(ROUTES);
		Profile.addRoutes(ROUTES);
		Products.addRoutes(ROUTES);
		Materials.addRoutes(ROUTES);
		Circles.addRoutes(ROUTES);
		Shops.addRoutes(ROUTES);
		Brokers.addRoutes(ROUTES);
		Notices.addRoutes(ROUTES);
		Feedback.addRoutes(ROUTES);
		Friends.addRoutes(ROUTES);
		Favs.addRoutes(ROUTES);
		Billboards.addRoutes(ROUTES);
		Discovery.addRoutes(ROUTES);
		MatchOrders.addRoutes(ROUTES);
		Orders.addRoutes(ROUTES);
	}

	private static StubServer running = null;

	private Store store;

	public StubServer(Store store) {
		super(HOST, PORT);
		this.store = store;
	}

	/**
	 * Starts a server with a store holding the seed data, unless one already listens on the port
	 * (started by an earlier test class or by hand), which is then used as it is.
	 */
	public static synchronized void ensureStarted() throws IOException {
		if (running != null) {
			return;
		}
		StubServer server = new StubServer(Store.seeded());
		try {
			server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			running = server;
		} catch (BindException e) {
			// Another instance has the port.
		}
	}

	/**
	 * The tests' hook: the server on the port (this class's or another instance's) starts again
	 * from a store holding only the seed data.
	 */
	public static void reset() throws IOException {
		ensureStarted();
		ask(RESET);
	}

	/**
	 * The tests' hook: the server offers version name of the app as its latest, with what is
	 * new in desc, and serves a small file for it at the address it gives (Launch.offerVersion).
	 */
	public static void offerVersion(String name, String desc) throws IOException {
		ask(VERSION + "?name=" + URLEncoder.encode(name, "UTF-8") + "&desc=" + URLEncoder.encode(desc, "UTF-8"));
	}

	/**
	 * The tests' hook: the configuration sends user_cert value ("1" or "0") from now on
	 * (Launch.setUserCert).
	 */
	public static void setUserCert(String value) throws IOException {
		ask(USER_CERT + "?value=" + URLEncoder.encode(value, "UTF-8"));
	}

	private static void ask(String pathAndQuery) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + HOST + ":" + PORT + pathAndQuery).openConnection();
		conn.getInputStream().close();
	}

	/**
	 * The tests' hook: the verify code the server keeps for the phone or email to and the purpose
	 * type (signup, forgot, bind), as the user would read it in the SMS or mail; null for none.
	 */
	public static String verifyCode(String to, String type) throws Exception {
		URL url = new URL("http://" + HOST + ":" + PORT + "/stub/code?to=" + URLEncoder.encode(to, "UTF-8") + "&type=" + type);
		Scanner in = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
		JSONObject reply = new JSONObject(in.next());
		in.close();
		return reply.optString("code", null);
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(Store.seeded());
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("Stand-in web service on http://" + HOST + ":" + PORT);
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> files = new HashMap<String, String>();
		JSONObject reply;
		Response.Status status = Response.Status.OK;
		Call call = null;
		try {
			if (Method.POST.equals(session.getMethod())) {
				session.parseBody(files);
			}
			Handler handler = ROUTES.get(session.getUri());
			if (RESET.equals(session.getUri())) {
				store = Store.seeded();
			}
			synchronized (store) {
				byte[] file = store.files.get(session.getUri());
				if (Method.GET.equals(session.getMethod()) && file != null) {
					return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
							new ByteArrayInputStream(file), file.length);
				}
				call = new Call(store, session, files);
				if (RESET.equals(session.getUri())) {
					reply = Call.ok();
				} else if (handler == null) {
					status = Response.Status.NOT_FOUND;
					reply = Call.fail("404", "没有这个页面: " + session.getUri());
				} else {
					reply = handler.handle(call);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = Response.Status.INTERNAL_ERROR;
			reply = Call.fail("500", "服务器出错: " + e);
		}
		Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", reply.toString());
		if (call != null && call.isNewSession()) {
			response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + call.getSessionId() + "; Path=/");
		}
		return response;
	}
}
