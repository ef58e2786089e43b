package com.xyz.together;

import com.xyz.utils.Configuration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Test helper: a tiny SMTP server on the mail host and port of config.properties (mail_host,
 * mail_port), which takes every mail MailSender sends and keeps it, one connection at a time.
 * Close it at the end of the test.
 */
public class MailBox implements AutoCloseable {
	private final ServerSocket server;
	private final List<MimeMessage> mails = new ArrayList<MimeMessage>();

	public MailBox() throws IOException {
		// Backlog of 5 pending connections. The host and port must match what MailSender reads, or
		// the mails never arrive here.
		server = new ServerSocket(Integer.parseInt(Configuration.getString("mail_port")), 5,
				InetAddress.getByName(Configuration.getString("mail_host")));
		Thread listener = new Thread("smtp-listener") {
			public void run() {
				// close() ends this loop: accept throws, the exception is swallowed, and isClosed
				// is then true.
				while (!server.isClosed()) {
					try (Socket client = server.accept()) {
						take(client);
					} catch (Exception e) {
						// closed, or a broken connection: the next one is served
					}
				}
			}
		};
		// A daemon thread, so a MailBox left open does not keep the JVM running.
		listener.setDaemon(true);
		listener.start();
	}

	/**
	 * The mails taken so far, in the order they came.
	 */
	public synchronized List<MimeMessage> mails() {
		// A copy taken under the lock, so the caller can iterate while the listener thread adds
		// mails.
		return new ArrayList<MimeMessage>(mails);
	}

	private void take(Socket client) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = client.getOutputStream();
		say(out, "220 localhost");
		// A session ends on QUIT or when the client closes the stream.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// SMTP commands are case-insensitive, so they are matched upper-cased.
			String command = line.toUpperCase();
			if (command.startsWith("DATA")) {
				say(out, "354 go on");
				StringBuilder data = new StringBuilder();
				// The body runs until a line holding only ".". A line starting ".." was
				// dot-stuffed, so one dot is removed. Lines are rejoined with CRLF.
				for (String part = in.readLine(); part != null && !part.equals("."); part = in.readLine()) {
					data.append(part.startsWith("..") ? part.substring(1) : part).append("\r\n");
				}
				synchronized (this) {
					mails.add(new MimeMessage(Session.getInstance(new Properties()),
							new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8))));
				}
				say(out, "250 kept");
			} else if (command.startsWith("QUIT")) {
				say(out, "221 bye");
				return;
			} else {
				// Every other command (HELO, MAIL, RCPT, ...) is simply accepted.
				say(out, "250 ok");
			}
		}
	}

	private static void say(OutputStream out, String reply) throws IOException {
		out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
