package com.xyz.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): what the app's requests have created, kept in
 * memory for the life of the server, and the reference data of the seed file stub-seed.json
 * (categories, channels, places, price units, languages, the app version), which the app can't
 * create. Ids count up from 1 across all kinds.
 *
 * Uploaded files: a part keeps the bytes of a file with keepFile(path, bytes) (Call.keepUploads
 * keeps a request's multipart uploads so), and StubServer answers a GET of that path with them;
 * keepFile returns the full address to give the app.
 */
public class Store {
	/**
	 * A signed-up user. name is the login name (an email, or the nickname for a sign-up by user
	 * name).
	 */
	static class User {
		long id;
		String name;
		String nickname;
		String pass;
		String phone = "";
		String photo;
		int hasPhoto = 0;
		String snsType = "";
		String openId = "";
		String interests = "";
		String purposes = "";
		// Accounts: what a sign-up sends besides, and what FinishSignupActivity adds.
		String additionalInfo = "";
		String gender = "";
		String professions = "";
		String connCircles = "";
		// Wallet: the last day of the membership bought (yyyy-MM-dd), "" for none.
		String membershipExpire = "";
		// Friends: the ids of the users this user blocked (their black list), and of those who
		// blocked them (/profile/blockunblock).
		final Set<Long> blackList = new LinkedHashSet<Long>();
		final Set<Long> blockers = new LinkedHashSet<Long>();

		/**
		 * Whether the membership bought lasts until today or later.
		 */
		boolean isMember() {
			return !membershipExpire.isEmpty() && !LocalDate.parse(membershipExpire).isBefore(LocalDate.now());
		}

		/**
		 * The user as the app reads it after a sign-up or login.
		 */
		JSONObject json() throws JSONException {
			return new JSONObject()
					.put("uid", String.valueOf(id))
					.put("user_id", String.valueOf(id))
					.put("uname", nickname.isEmpty() ? name : nickname)
					.put("uphoto", photo)
					.put("hasuphoto", String.valueOf(hasPhoto))
					.put("uphone", phone)
					.put("tags", "[]")
					.put("is_member", isMember() ? "1" : "0")
					.put("membership_expire", membershipExpire)
					.put("blockers", blockers.stream().map(String::valueOf).collect(Collectors.joining(",")))
					.put("black_list", blackList.stream().map(String::valueOf).collect(Collectors.joining(",")));
		}
	}

	final JSONObject seed;
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	/**
	 * The posts (tweets), oldest first (see Post).
	 */
	final List<Post> posts = new ArrayList<Post>();
	/**
	 * Session cookie value to the id of the user logged in on it (0 for nobody).
	 */
	final Map<String, Long> sessions = new HashMap<String, Long>();
	private long lastId = 0;

	Store(JSONObject seed) {
		this.seed = seed;
		this.appVersion = seed.optJSONObject("app_version");
		this.userCert = seed.optString("user_cert");
	}

	/**
	 * An empty store with the seed data of stub-seed.json.
	 */
	public static Store seeded() {
		try {
			InputStream in = Store.class.getClassLoader().getResourceAsStream("stub-seed.json");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			in.close();
			return new Store(new JSONObject(new String(buf.toByteArray(), "UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException("stub-seed.json can't be read", e);
		}
	}

	long nextId() {
		return ++lastId;
	}

	String newSession() {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, 0L);
		return id;
	}

	/**
	 * The user whose login name is name, else the one whose nickname is name; null for none.
	 */
	User findUser(String name) {
		for (User user : users.values()) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		for (User user : users.values()) {
			if (user.nickname.equals(name)) {
				return user;
			}
		}
		return null;
	}

	User addUser(String name, String nickname, String pass) throws JSONException {
		User user = new User();
		user.id = nextId();
		user.name = name;
		user.nickname = nickname;
		user.pass = pass;
		user.photo = seed.getString("blank_user_photo");
		users.put(user.id, user);
		return user;
	}

	// Launch (start): the latest version of the app, the seed's until a test offers a newer one,
	// and user_cert, the seed's until a test sets it.
	JSONObject appVersion;
	String userCert;

	// Users (start): follows, messages, user photos and uploaded files.
	/**
	 * User id to the ids of the users they follow.
	 */
	final Map<Long, Set<Long>> follows = new HashMap<Long, Set<Long>>();

	/**
	 * A message from one user to another (/sh/answer_msg); msgId is the message it answers, ""
	 * for none.
	 */
	static class Message {
		long id;
		long fromId;
		long toId;
		String type;
		String detail;
		String msgId;
	}

	final List<Message> messages = new ArrayList<Message>();

	/**
	 * A photo a user uploaded (/sh/upl_user_photo, /profile/uploadavatar), served at url; inAlbum
	 * once the user puts it in their album (/profile/updatephotos, or /profile/uploadphotos).
	 */
	static class Photo {
		long id;
		long ownerId;
		String url;
		boolean inAlbum;
	}

	final Map<Long, Photo> photos = new LinkedHashMap<Long, Photo>();

	/**
	 * Uploaded files, kept in memory: the path StubServer serves each at by GET, to its bytes.
	 */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	/**
	 * Keeps bytes to be served by GET at path (from "/"); returns the full address.
	 */
	String keepFile(String path, byte[] bytes) {
		files.put(path, bytes);
		return "http://" + StubServer.HOST + ":" + StubServer.PORT + path;
	}

	/**
	 * The ids of the users userId follows (kept: adding to it follows).
	 */
	Set<Long> followsOf(long userId) {
		if (!follows.containsKey(userId)) {
			follows.put(userId, new HashSet<Long>());
		}
		return follows.get(userId);
	}

	/**
	 * How many users follow userId.
	 */
	int followers(long userId) {
		int count = 0;
		for (Set<Long> followed : follows.values()) {
			count += followed.contains(userId) ? 1 : 0;
		}
		return count;
	}

	// Accounts: the verify code kept for each phone or email and purpose, as "to/purpose".
	final Map<String, String> verifyCodes = new HashMap<String, String>();

	// Pay part
	/**
	 * A payment: who pays (0 for a visitor), by which method ("alipay", "wechatpay"), what for (the
	 * pay code, "tip", or "" when only the pay page knows), the amount asked and, once the pay
	 * service reports it paid, the amount paid.
	 */
	static class Payment {
		long id;
		long payerId;
		String method;
		String what;
		String amount;
		String subject = "";
		String orderId = "";
		boolean paid = false;
		String paidAmount = "";
	}

	final Map<Long, Payment> payments = new LinkedHashMap<Long, Payment>();

	Payment addPayment(User payer, String method, String what, String amount) {
		Payment payment = new Payment();
		payment.id = nextId();
		payment.payerId = payer == null ? 0 : payer.id;
		payment.method = method;
		payment.what = what;
		payment.amount = amount;
		payments.put(payment.id, payment);
		return payment;
	}

	// Wallet part
	/**
	 * A move of money on one of a user's accounts, which are named by the transaction types the
	 * screens send: "earning", "tx_balance", "recharge" (the post balance) and "guarantee" (the
	 * deposit). kind is what it was ("withdraw", "earning", "recharge", "deposit", ...), symbol
	 * "+" for money in and "-" for money out.
	 */
	static class Transaction {
		long id;
		long userId;
		String account;
		String kind;
		String symbol;
		String money;
		String addTime;
	}

	final List<Transaction> transactions = new ArrayList<Transaction>();

	Transaction addTransaction(long userId, String account, String kind, String symbol, String money) {
		Transaction transaction = new Transaction();
		transaction.id = nextId();
		transaction.userId = userId;
		transaction.account = account;
		transaction.kind = kind;
		transaction.symbol = symbol;
		transaction.money = money;
		transaction.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		transactions.add(transaction);
		return transaction;
	}

	/**
	 * What is left on the user's account: the money in less the money out, as "0.00".
	 */
	String balance(long userId, String account) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Transaction transaction : transactions) {
			if (transaction.userId == userId && transaction.account.equals(account)) {
				BigDecimal money = new BigDecimal(transaction.money);
				sum = "-".equals(transaction.symbol) ? sum.subtract(money) : sum.add(money);
			}
		}
		return sum.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * The ids of the payments a membership was opened with (each opens one).
	 */
	final Set<Long> membershipPayments = new HashSet<Long>();

	/**
	 * A user's request to be certified: of the profile (/profile/addcert, for app) or by a photo
	 * (/profile/addcertification, served at photo). Each stays pending: nothing here certifies or
	 * refuses.
	 */
	static class Certification {
		long id;
		long userId;
		String app = "";
		String photo = "";
	}

	final List<Certification> certifications = new ArrayList<Certification>();

	/**
	 * The user's latest request of the photo kind (photo set) or the other, or null for none.
	 */
	Certification lastCertification(long userId, boolean byPhoto) {
		Certification last = null;
		for (Certification certification : certifications) {
			if (certification.userId == userId && certification.photo.isEmpty() != byPhoto) {
				last = certification;
			}
		}
		return last;
	}

	// Tastes: web pages users share, with who liked them and who keeps them.
	/**
	 * A taste: a web page (outerLink, of linkType) a user shared with a title, detail and
	 * categories (ids, comma separated), the page's images and videos (addresses), how often it was
	 * viewed, and the users who like it and who keep it as a favourite.
	 */
	static class Taste {
		long id;
		long ownerId;
		String linkType;
		String outerLink;
		String title;
		String detail;
		String categories;
		String videoUrl;
		String addTime;
		List<String> images;
		List<String> videos;
		int views;
		final Set<Long> likers = new HashSet<Long>();
		final Set<Long> favers = new HashSet<Long>();
	}

	final Map<Long, Taste> tastes = new LinkedHashMap<Long, Taste>();

	// Profile: what users keep on their profile and settings screens, their interests, and the
	// deposit payments counted into their guarantee.
	/**
	 * User id to the profile keys they saved (as /profile/myprofile's user_info names them) and
	 * their values, which user_info gives over its defaults.
	 */
	final Map<Long, JSONObject> profiles = new HashMap<Long, JSONObject>();

	/**
	 * The profile keys userId saved (kept: putting in it saves).
	 */
	JSONObject profileOf(long userId) {
		if (!profiles.containsKey(userId)) {
			profiles.put(userId, new JSONObject());
		}
		return profiles.get(userId);
	}

	/**
	 * Something a user says they are interested in (InterestSettingsActivity).
	 */
	static class Interest {
		long id;
		long userId;
		String title;
	}

	final Map<Long, Interest> userInterests = new LinkedHashMap<Long, Interest>();
	/**
	 * The ids of the paid payments already counted into their payer's guarantee or a shop's or
	 * broker's deposit.
	 */
	final Set<Long> depositsCounted = new HashSet<Long>();

	// Posts (posts): posts with their photos, comments, likes and favourites; the applications
	// for them, the reports on them, the keywords searched, the users' favourite photos.
	/**
	 * A post (tweet). fields holds what the app sent for it, under the keys the screens read it
	 * back by (name, desc, cat_id, prov_id, price, video_url, ...).
	 */
	static class Post {
		long id;
		User owner;
		String addTime;
		final JSONObject fields = new JSONObject();
		/**
		 * The photos, each {id, url}, in the order uploaded.
		 */
		final List<JSONObject> photos = new ArrayList<JSONObject>();
		/**
		 * The comments, oldest first, each as the app reads it.
		 */
		final List<JSONObject> comments = new ArrayList<JSONObject>();
		final Set<Long> likers = new HashSet<Long>();
		final Set<Long> favers = new HashSet<Long>();
		int views = 0;
	}

	/**
	 * A user's application for another's post (/profile/matchedorders/apply); fields holds what
	 * the app sent with it.
	 */
	static class MatchOrder {
		long id;
		Post post;
		User applicant;
		final JSONObject fields = new JSONObject();
		// MatchOrders (match): its status (LesConst.ORDER_*), when it was made, and the items
		// applied for (apply_items), each {id, title, plan_type, plans: user id to {plan, status}},
		// made when the order is first read.
		int status = 0;
		final long added = System.currentTimeMillis();
		List<JSONObject> items;
	}

	final List<MatchOrder> matchOrders = new ArrayList<MatchOrder>();
	/**
	 * The reports on posts and other items (/profile/addflag): user_id, item_id, type, detail.
	 */
	final List<JSONObject> flags = new ArrayList<JSONObject>();
	/**
	 * Each keyword searched for posts to how many times, in the order first searched.
	 */
	final Map<String, Integer> searches = new LinkedHashMap<String, Integer>();
	/**
	 * User id to the addresses of the photos they keep as favourites (/ws/fphoto), in the order
	 * kept, each to the time it was kept.
	 */
	final Map<Long, Map<String, String>> favouritePhotos = new HashMap<Long, Map<String, String>>();

	// Tags: users' tags (value stuff, with their photo and video proofs), proof files uploaded
	// but not yet put on a tag, and skills.
	/**
	 * A tag a user gave themselves: what they offer (skillType "outbound") or look for
	 * ("inbound"); the value stuff screens list the same records. photos and videos are its proofs,
	 * as the app reads them ({id, title, code, url_normal} and {id, title, code, video_url}).
	 */
	static class Tag {
		long id;
		long ownerId;
		long createdAt;
		String title;
		String summary = "";
		String skillType;
		String itemType;
		final List<JSONObject> photos = new ArrayList<JSONObject>();
		final List<JSONObject> videos = new ArrayList<JSONObject>();
	}

	final List<Tag> tags = new ArrayList<Tag>();
	/**
	 * Proof photos uploaded (/profile/uploadproofphotos) and not yet put on a tag: id to url.
	 */
	final Map<String, String> proofUploads = new HashMap<String, String>();

	/**
	 * A skill a user says they are good at.
	 */
	static class Skill {
		long id;
		long ownerId;
		String title;
	}

	final List<Skill> skills = new ArrayList<Skill>();

	// Products: the products and tasks (items) of users.
	/**
	 * A product or task: its fields under the names item_info gives them, and its photos [{id,
	 * url}] (details, and covers apart), links [{title, link}] and task steps [{tag, note, image (a
	 * photo id), data}], in order.
	 */
	static class Item {
		long id;
		long owner;
		long added;
		int views;
		final JSONObject fields = new JSONObject();
		final List<JSONObject> photos = new ArrayList<JSONObject>();
		final List<JSONObject> covers = new ArrayList<JSONObject>();
		final List<JSONObject> links = new ArrayList<JSONObject>();
		final List<JSONObject> steps = new ArrayList<JSONObject>();
		/**
		 * The users who keep it among their favourites, and who like it.
		 */
		final Set<Long> favs = new HashSet<Long>();
		final Set<Long> likes = new HashSet<Long>();
		/**
		 * Reviewed part (title, desc, pic, video, price) to each reviewer's verdict (good, normal,
		 * bad) on it.
		 */
		final Map<String, Map<Long, String>> verdicts = new HashMap<String, Map<Long, String>>();
	}

	final Map<Long, Item> items = new LinkedHashMap<Long, Item>();

	/**
	 * A review written of an item (/ws/submit_review), with the users who voted it useful, funny
	 * or cool.
	 */
	static class Review {
		long id;
		long itemId;
		long userId;
		String rating;
		String text;
		String type;
		String time;
		final Map<String, Set<Long>> votes = new HashMap<String, Set<Long>>();
	}

	final Map<Long, Review> reviews = new LinkedHashMap<Long, Review>();

	/**
	 * Each keyword searched for products and tasks (/app/search) and how many times.
	 */
	final Map<String, Integer> itemSearches = new LinkedHashMap<String, Integer>();

	// Materials: the checks and offers buyers ask of products, and the sellers' materials (photos
	// and videos) and albums of them.
	/**
	 * A buyer's request to have a product checked (checkType 0 online, 1 offline). status: 0
	 * waiting, 1 prechecked, 2 checking, 3 finished, 4 cancelled. review is the buyer's {rating,
	 * review}, null until given; the materials and albums the seller sent to it. postType: public,
	 * or private (the feed hides the buyer).
	 */
	static class Check {
		long id;
		long buyer;
		long itemId;
		String checkType;
		String note;
		String postType;
		String status = "0";
		long added;
		JSONObject review;
		final Set<Long> materials = new HashSet<Long>();
		final Set<Long> albums = new HashSet<Long>();
	}

	final Map<Long, Check> checks = new LinkedHashMap<Long, Check>();

	/**
	 * A buyer's offer for a product: a price, or a percent off (offerType percent) of the price
	 * it had (current). status: 0 waiting, 1 agreed, 2 refused, 3 cancelled; locked once the buyer
	 * keeps the agreed price. postType as a check's.
	 */
	static class Offer {
		long id;
		long buyer;
		long itemId;
		String offerType;
		String price;
		String current;
		String note;
		String replyNote = "";
		String postType;
		String status = "0";
		boolean locked;
		long added;
	}

	final Map<Long, Offer> offers = new LinkedHashMap<Long, Offer>();

	/**
	 * A seller's material: a photo (photo set) or a video (videoUrl set), for product productId (0
	 * for none), in album albumId (0 for none).
	 */
	static class Material {
		long id;
		long owner;
		long productId;
		long albumId;
		String title = "";
		String desc = "";
		String photo = "";
		String videoUrl = "";
		long added;
	}

	final Map<Long, Material> materials = new LinkedHashMap<Long, Material>();

	/**
	 * A seller's album of materials (those whose albumId is its id).
	 */
	static class Album {
		long id;
		long owner;
		long productId;
		String title;
		String desc;
		long added;
	}

	final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();

	// Circles: the circles and groups users create, the requests to join them, and which of the
	// seed's public circles each user joined.
	/**
	 * A circle or a group (type "circle" or "group", as item_type names them).
	 */
	static class Circle {
		long id;
		String type;
		String name;
		String desc;
		String catIds;
		String visible;
		String icon = "";
		long adderId;
		long adminId;
		long addTime;
		final Set<Long> members = new LinkedHashSet<Long>();
		/**
		 * The ids of the products added to it, in the order added.
		 */
		final List<Long> items = new ArrayList<Long>();
	}

	/**
	 * A user's request to join a circle: state -1 waiting, 0 refused, 1 accepted.
	 */
	static class Subscription {
		long id;
		long circleId;
		long userId;
		int state = -1;
		long addTime;
	}

	final Map<Long, Circle> circles = new LinkedHashMap<Long, Circle>();
	final Map<Long, Subscription> subscriptions = new LinkedHashMap<Long, Subscription>();
	/**
	 * User id to the ids of the public circles (seed app_circles) they joined.
	 */
	final Map<Long, Set<String>> publicCircleJoins = new HashMap<Long, Set<String>>();
	/**
	 * The messages posted on the pages of groups, oldest first, each as the interaction lists
	 * read it (circle_id names its group; source_message_id the message it answers, "0" for none).
	 */
	final List<JSONObject> circleMessages = new ArrayList<JSONObject>();
	/**
	 * The photos posted in those messages {id, original, normal}; a message shows one where its
	 * detail holds "[id]".
	 */
	final List<JSONObject> circlePhotos = new ArrayList<JSONObject>();

	// Shops and Brokers: users' shops and brokers, who follows them, and the payments that opened
	// them.
	/**
	 * A shop or a broker (kind "shop" or "broker") of ownerId: what its screens saved, under the
	 * names biz_info gives them (Shops.KEYS, and infoset holding the other contacts), the day it
	 * was opened and the last day it stays open (yyyy-MM-dd, "" until it is opened), and the
	 * users who follow it.
	 */
	static class Biz {
		long id;
		long ownerId;
		String kind;
		final JSONObject fields = new JSONObject();
		String openTime = "";
		String expireTime = "";
		final Set<Long> followers = new HashSet<Long>();
	}

	final Map<Long, Biz> bizs = new LinkedHashMap<Long, Biz>();
	/**
	 * The ids of the paid payments already spent on opening a shop or broker, or on showing a
	 * billboard item.
	 */
	final Set<Long> paymentsSpent = new HashSet<Long>();

	// Notices and Feedback (misc): notices to users, feedback, work sheets, products shared by email.
	/**
	 * A notice to a user (toId) about what another (fromId, 0 for the system) did: detail is HTML
	 * text, messageType its kind, entryType and entryId what it is about ("order" and an order id,
	 * "community" and a post id, ...); read once it has been listed to its user.
	 */
	static class Notice {
		long id;
		long toId;
		long fromId;
		String detail;
		String messageType;
		String entryType;
		String entryId;
		String addTime;
		boolean read;
	}

	final List<Notice> notices = new ArrayList<Notice>();

	/**
	 * Makes a notice to user toId from fromId, unread; a part calls it for what its request did.
	 */
	Notice addNotice(long toId, long fromId, String detail, String messageType, String entryType, String entryId) {
		Notice notice = new Notice();
		notice.id = nextId();
		notice.toId = toId;
		notice.fromId = fromId;
		notice.detail = detail;
		notice.messageType = messageType;
		notice.entryType = entryType;
		notice.entryId = entryId;
		notice.addTime = Call.now();
		notices.add(notice);
		return notice;
	}

	/**
	 * A feedback (FeedbackActivity): the sender's email and text, and who sent it (0 for a visitor).
	 */
	static class Feedback {
		long id;
		long userId;
		String email;
		String detail;
		String addTime;
	}

	final List<Feedback> feedbacks = new ArrayList<Feedback>();

	/**
	 * A work sheet a user filed (AddFeedbackActivity): its type and subtype codes (the seed's
	 * worksheet_types name them), the order it is about, the text, and the answer so far: status
	 * (0 waiting), processDesc, and noticeTime, when the user last urged it.
	 */
	static class WorkSheet {
		long id;
		long userId;
		String itemType;
		String itemSubtype;
		String orderId;
		String detail;
		String addTime;
		int status = 0;
		String processDesc = "";
		String noticeTime = "";
	}

	final List<WorkSheet> workSheets = new ArrayList<WorkSheet>();

	/**
	 * A product a user shared by email (/ws/mail_product): the mail as they sent it.
	 */
	static class Mail {
		long id;
		long userId;
		String productId;
		String[] to;
		String[] cc;
		String title;
		String detail;
	}

	final List<Mail> mails = new ArrayList<Mail>();

	// Friends: likes of the tags shown as proofs (/valuestuff/likeproof).
	/**
	 * Tag id to the ids of the users who like it.
	 */
	final Map<Long, Set<Long>> proofLikes = new HashMap<Long, Set<Long>>();

	/**
	 * The ids of the users who like the tag tagId (kept: adding to it likes).
	 */
	Set<Long> likersOf(long tagId) {
		if (!proofLikes.containsKey(tagId)) {
			proofLikes.put(tagId, new HashSet<Long>());
		}
		return proofLikes.get(tagId);
	}

	// Favs: the products and tasks each user opened (/app/item), by user id, the latest last.
	final Map<Long, Set<Long>> viewedItems = new HashMap<Long, Set<Long>>();

	// Billboards (billboard): users' billboard items.
	/**
	 * A billboard item of ownerId: the product or shop of theirs it shows (relType "product" or
	 * "shop" and relId; "" and 0 for none), what AddItemActivity sent for it (fields), its photos
	 * [{id, url}], and the last day it is shown (yyyy-MM-dd), "" until it is paid for.
	 */
	static class Billboard {
		long id;
		long ownerId;
		String addTime;
		String relType = "";
		long relId;
		String expireTime = "";
		final JSONObject fields = new JSONObject();
		final List<JSONObject> photos = new ArrayList<JSONObject>();
	}

	final Map<Long, Billboard> billboards = new LinkedHashMap<Long, Billboard>();

	// MatchOrders (match): the messages between users and the photos sent in them.
	/**
	 * The messages (interactions), oldest first, each as the interaction lists read it:
	 * source_message_id names the message it answers ("0" for none), notification_user_id the
	 * user it is for, query_item_type and query_item_id what it is about (matchorder and the
	 * order's id for a message on a match order).
	 */
	final List<JSONObject> interactions = new ArrayList<JSONObject>();
	/**
	 * The photos sent in messages {id, original, normal}; a message shows one where its detail
	 * holds "[id]".
	 */
	final List<JSONObject> interactionPhotos = new ArrayList<JSONObject>();

	// Orders: the orders of users' products and tasks, the buyers' delivery addresses, and their
	// notices of money paid to a seller.
	/**
	 * An order of quantity pieces of an item (itemName and itemPhoto as they were at checkout) by
	 * a buyer from its owner, the seller, at price each (with the bid increment), for total, of
	 * which platFee is the platform's. payed: the platform fee was paid through the pay service;
	 * guaranteePayed: the seller put up the guarantee (guaranteeType "balance" or "channels",
	 * guaranteeStatus "-" or "+", as the screens name them). photos: the proof photos uploaded,
	 * by kind (udp_key), each {url, url_original}. deliveryNo: {company: number}, URL-encoded.
	 */
	static class Order {
		long id;
		long itemId;
		long buyerId;
		long sellerId;
		long addressId;
		long added;
		long statusChanged;
		int status;
		int quantity;
		String itemName;
		String itemPhoto;
		String productType;
		String itemType;
		String price;
		String total;
		String platFee;
		String note;
		boolean payed;
		boolean guaranteePayed;
		String guaranteeType = "";
		String guaranteeStatus = "";
		String deliveryNo = "";
		final Map<String, List<JSONObject>> photos = new HashMap<String, List<JSONObject>>();
	}

	final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();

	/**
	 * A delivery address of a user: a seed city and county (countyId "" for none) and the street
	 * address.
	 */
	static class Address {
		long id;
		long userId;
		String consignee;
		String phone;
		String cityId;
		String countyId;
		String address;
	}

	final Map<Long, Address> addresses = new LinkedHashMap<Long, Address>();

	/**
	 * A user's word that they paid amount for an order (/profile/addpayednotice), of the
	 * transaction type named, at addTime.
	 */
	static class PayNotice {
		long id;
		long orderId;
		long userId;
		String amount;
		String type;
		String addTime;
	}

	final List<PayNotice> payNotices = new ArrayList<PayNotice>();
}
