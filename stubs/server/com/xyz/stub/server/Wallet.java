package com.xyz.stub.server;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in web service (see StubServer): the user's accounts and their transaction
 * records (Store.transactions: a balance is what the records of its account add up to), withdraw
 * notices, memberships opened with a paid payment (Store.payments), and certification requests.
 */
class Wallet {
	/**
	 * The accounts a user has, by the transaction type the screens send.
	 */
	private static final List<String> ACCOUNTS = Arrays.asList("earning", "tx_balance", "recharge", "guarantee");
	/**
	 * The least balance that may be withdrawn.
	 */
	private static final double WITHDRAW_MIN = 5;
	private static final Pattern MEMBERSHIP = Pattern.compile("membership(\\d+)_together");

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		// MyWalletActivity, MyBalanceActivity, MyTransactionRecordsActivity
		routes.put("/profile/mytransactionrecords", Wallet::transactionRecords);
		routes.put("/profile/addwithdrawnotice", Wallet::addWithdrawNotice);   // MyWalletActivity, MyBalanceActivity
		routes.put("/profile/savemembership", Wallet::saveMembership);         // MembershipOpenedActivity, ShopSettingsActivity
		routes.put("/profile/addcert", Wallet::addCert);                       // StartCertActivity
		routes.put("/profile/addcertification", Wallet::addCertification);     // CertificationPhotoActivity
	}

	/**
	 * The profile keys of this part, put in the caller's user_info: the balance of each account
	 * (the guarantee under both its names), and the state of the latest photo certification (-1
	 * for none, 0 pending) with its photo.
	 */
	static void profileKeys(Store store, Store.User user, JSONObject info) throws Exception {
		info.put("my_earnings", store.balance(user.id, "earning"))
				.put("my_tx_balance", store.balance(user.id, "tx_balance"))
				.put("my_post_balance", store.balance(user.id, "recharge"))
				.put("my_deposit", store.balance(user.id, "guarantee"))
				.put("my_gurantee", store.balance(user.id, "guarantee"));
		Store.Certification certification = store.lastCertification(user.id, true);
		info.put("certification_verified", certification == null ? "-1" : "0")
				.put("certification_thumb", certification == null ? "" : certification.photo)
				.put("certification_original", certification == null ? "" : certification.photo);
	}

	/**
	 * The caller's transaction records, newest first, paged by s and l: of the account type, or
	 * its withdrawals when type is "withdraw" + account, or all when type is not sent; as
	 * result_list ({title, type, money, symbol, add_time}) and result_count.
	 */
	static JSONObject transactionRecords(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		String type = call.param("type");
		boolean withdrawals = type.startsWith("withdraw");
		String account = withdrawals ? type.substring("withdraw".length()) : type;
		JSONArray records = new JSONArray();
		for (int i = call.store.transactions.size() - 1; i >= 0; i--) {
			Store.Transaction record = call.store.transactions.get(i);
			if (record.userId == user.id && (type.isEmpty() || record.account.equals(account))
					&& (!withdrawals || "withdraw".equals(record.kind))) {
				records.put(new JSONObject().put("title", record.kind).put("type", record.kind)
						.put("money", record.money).put("symbol", record.symbol).put("add_time", record.addTime));
			}
		}
		return Call.ok().put("result_list", call.page(records)).put("result_count", String.valueOf(records.length()));
	}

	/**
	 * The caller asks for the whole balance of the account tx_type to be paid out: kept as a
	 * withdraw record of that account, which leaves it at 0; refused under WITHDRAW_MIN.
	 */
	static JSONObject addWithdrawNotice(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		String account = call.param("tx_type");
		if (!ACCOUNTS.contains(account)) {
			return Call.fail("404", "没有这个账户");
		}
		String balance = call.store.balance(user.id, account);
		if (Double.parseDouble(balance) < WITHDRAW_MIN) {
			return Call.fail("500", "余额不足，暂不能提现");
		}
		call.store.addTransaction(user.id, account, "withdraw", "-", balance);
		return Call.ok();
	}

	/**
	 * The membership of pro_code (membershipN_together: N months) for the caller, opened with a
	 * payment of theirs for it that the pay service reported paid and that opened none before;
	 * it runs on from the end of a membership still running. Replies is_member and
	 * membership_expire.
	 */
	static JSONObject saveMembership(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		Matcher plan = MEMBERSHIP.matcher(call.param("pro_code"));
		if (!plan.matches()) {
			return Call.fail("404", "没有这种会员");
		}
		Store.Payment paid = null;
		for (Store.Payment payment : call.store.payments.values()) {
			if (payment.payerId == user.id && payment.paid && payment.what.equals(call.param("pro_code"))
					&& !call.store.membershipPayments.contains(payment.id)) {
				paid = payment;
			}
		}
		if (paid == null) {
			return Call.fail("500", "没有这项会员的付款");
		}
		call.store.membershipPayments.add(paid.id);
		LocalDate from = user.isMember() ? LocalDate.parse(user.membershipExpire) : LocalDate.now();
		user.membershipExpire = from.plusMonths(Integer.parseInt(plan.group(1))).toString();
		return Call.ok().put("is_member", "1").put("membership_expire", user.membershipExpire);
	}

	/**
	 * The caller asks to be certified for app; refused while a request of theirs is pending.
	 */
	static JSONObject addCert(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (call.store.lastCertification(user.id, false) != null) {
			return Call.fail("500", "认证审核中");
		}
		Store.Certification certification = new Store.Certification();
		certification.id = call.store.nextId();
		certification.userId = user.id;
		certification.app = call.param("app");
		call.store.certifications.add(certification);
		return Call.ok();
	}

	/**
	 * The uploaded photo (the first multipart "file") is kept, served by GET, and becomes the
	 * caller's pending photo certification; refused while one is pending.
	 */
	static JSONObject addCertification(Call call) throws Exception {
		Store.User user = call.user();
		if (user == null) {
			return Call.notLoggedIn();
		}
		if (call.store.lastCertification(user.id, true) != null) {
			return Call.fail("500", "认证审核中");
		}
		List<String> urls = call.keepUploads();
		if (urls.isEmpty()) {
			return Call.fail("submit", "请选择图片");
		}
		Store.Certification certification = new Store.Certification();
		certification.id = call.store.nextId();
		certification.userId = user.id;
		certification.photo = urls.get(0);
		call.store.certifications.add(certification);
		return Call.ok();
	}
}
