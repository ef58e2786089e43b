package com.xyz.utils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail by SMTP through the mail host of the configuration: mail_host and mail_port, the
 * sender mail_from, and mail_user with mail_password when the host wants a login (left empty, no
 * login is made).
 */
public class MailSender {
	private String emailType = "text/plain";
	private String to;
	private String cc;
	private String subject;
	private String content;

	/**
	 * The content type of the body, such as "text/html".
	 */
	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Sends the mail; blocks until the host has taken it, so it runs off the main thread.
	 *
	 * @throws Exception when an address is wrong or the host refuses the mail
	 */
	public void send() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", Configuration.getString("mail_host"));
		// Properties rejects null values, so mail_host and mail_port must be configured.
		props.put("mail.smtp.port", Configuration.getString("mail_port"));

		final String user = Configuration.getString("mail_user");
		final String password = Configuration.getString("mail_password");
		Session session;
		// A missing or empty mail_user means no SMTP login is attempted.
		if (user != null && user.length() > 0) {
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Asked for only when the host demands a login.
					return new PasswordAuthentication(user, password);
				}
			});
		} else {
			session = Session.getInstance(props);
		}

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(Configuration.getString("mail_from")));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		if (cc != null && cc.length() > 0) {
			message.setRecipient(Message.RecipientType.CC, new InternetAddress(cc));
		}
		// The subject is encoded as UTF-8 so non-ASCII text survives.
		message.setSubject(subject, "UTF-8");
		// For example "text/html;charset=UTF-8".
		message.setContent(content, emailType + ";charset=UTF-8");
		message.setSentDate(new Date());
		// Opens the connection to the host, sends and closes it.
		Transport.send(message);
	}
}
