/*
 * Drives the wallet, membership and certification screens under Robolectric against a stubbed
 * server. Each test starts with fresh data, the wallet user logged in and the profile tab held in
 * home. A screen is reached in one of two ways: clicking a box on home and opening the screen that
 * click started, or building it directly from an intent with opened, which settles pending
 * requests before returning. Balances and record lists are checked as rendered text, and amounts
 * turns a record list into one comparable string. The pay result and the membership flag are reset
 * after each test because both are set through static calls.
 */
package com.xyz.together.profile;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.request;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static com.xyz.together.buy.CheckoutTest.publish;
import static com.xyz.together.profile.ProfileSettingsTest.open;
import static com.xyz.together.profile.ProfileSettingsTest.payDeposit;
import static com.xyz.together.profile.ProfileSettingsTest.pickPhotos;
import static com.xyz.together.profile.ProfileSettingsTest.profileTab;
import static com.xyz.together.profile.ProfileSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.stub.server.StubServer;
import com.xyz.together.AboutDigitalActivity;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.AboutPromotionActivity;
import com.xyz.together.Gallery;
import com.xyz.together.JoinAsSponsorActivity;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.SponsorPageActivity;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.tag.MyTagsActivity;
import com.xyz.together.profile.tag.TagsTest;
import com.xyz.together.tweet.SearchActivity;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The balances and transaction records of a user's accounts and their withdrawal, the
 * membership bought through the pay stand-in, and the certification requests; the about and
 * sponsor screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class WalletTest {
	// The result the pay task hands back once setResultForTests is given it. The deposit and
	// membership payments in the first test rely on it reading as paid, and tearDown clears it
	// again.
	private static final String PAID = "resultStatus={9000};memo={};result={}";
	// The number bound during certification. The same value is passed to StubServer.verifyCode, so
	// the code typed is the one issued for this number.
	private static final String PHONE = "13900000027";

	// The profile tab of the user logged in by setUp. The tests click its boxes to start screens
	// and keep using it after logging in again as another user.
	private ProfileHomeActivity home;

	@Before
	public void setUp() throws Exception {
		// Fresh stub data comes before the login, so every test begins with empty accounts and no
		// membership.
		TestUsers.freshStart();
		TestUsers.logIn("钱包");
		home = profileTab();
	}

	@After
	public void tearDown() {
		// Both values outlive the test instance: the pay result through a static setter, and the
		// membership flag through the static AppConst.userState. Without this reset, a paid result
		// or an open membership would carry into the next test.
		PayTask.setResultForTests(null);
		AppConst.userState.setIsMember(0);
	}

	@Test
	public void depositWithdrawnMembershipBoughtAndCertificationSent() throws Exception {
		// Set before any pay click, so the deposit paid through payDeposit below succeeds.
		PayTask.setResultForTests(PAID);
		click(home, R.id.goSetGuranteeBox);
		payDeposit(open(DepositSettingsActivity.class));
		// No screen opens the balance of the deposit; the wallet opens on the trade balance.
		Intent depositBalance = new Intent().putExtra("type", "tx");
		// Built from an intent because no click leads here. Its balance is the 100.00 deposit just
		// paid, which the withdrawal below then takes out in full.
		MyBalanceActivity balance = opened(MyBalanceActivity.class, depositBalance);
		assertEquals("100.00", text(balance, R.id.moneyVal));
		click(balance, R.id.withdrawBtn);
		// Settling lets the withdrawal reply and its toast arrive before the toast is read.
		StartApp.settle();
		assertEquals("提交成功，请等待处理", toast());
		click(balance, R.id.withdrawHistory);
		assertEquals("[-100.00]", amounts(open(MyTransactionRecordsActivity.class)));
		// Reopened so the balance and records load again: 0.00 is left, and the list shows the
		// withdrawal above the deposit.
		balance = opened(MyBalanceActivity.class, depositBalance);
		assertEquals("0.00", text(balance, R.id.moneyVal));
		assertEquals("[-100.00, +100.00]", amounts(balance));

		// A buyer's order of the user's lamp, and the user's order of the buyer's task, finished.
		String lamp = publish("台灯", "tx", "66", "");
		TestUsers.logIn("买家");
		String task = publish("拍照", "task", "5", "");
		String sale = request("/app/checkout", "pro_id", lamp, "quantity", "1").getString("order_id");
		TestUsers.logInAgain("钱包");
		String work = request("/app/checkout", "pro_id", task, "quantity", "1").getString("order_id");
		TestUsers.logInAgain("买家");
		// Both orders are updated by the buyer, who bought the lamp and sold the task. The wallet
		// user is logged in again only afterwards, so the wallet loads with both orders updated.
		request("/profile/orders/update", "order_id", sale, "order_status", "4");
		request("/profile/orders/update", "order_id", work, "order_status", "4");
		TestUsers.logInAgain("钱包");
		click(home, R.id.walletBox);
		MyWalletActivity wallet = open(MyWalletActivity.class);
		// The trade wallet counts only the 66.00 lamp sale. The 5.00 from the task lands in the
		// task wallet, checked two lines below.
		assertEquals("66.00", text(wallet, R.id.moneyVal));
		assertEquals("[+66.00]", amounts(wallet));
		// No screen opens the records of the account itself, nor the wallet of task earnings.
		assertEquals("[+66.00]", amounts(opened(MyTransactionRecordsActivity.class, new Intent().putExtra("tx_type", "tx_balance"))));
		assertEquals("5.00", text(opened(MyWalletActivity.class, new Intent().putExtra("type", "task")), R.id.moneyVal));

		click(home, R.id.memberNoticeBox);
		OpenMembershipActivity offer = open(OpenMembershipActivity.class);
		click(offer, R.id.membership2);
		click(offer, R.id.openMembership);
		// The payment is made in the dialog the open button shows; settling then delivers the paid
		// result set at the start of the test.
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		MembershipOpenedActivity opened = open(MembershipOpenedActivity.class);
		assertEquals(1, AppConst.userState.getIsMember());
		// One payment opens one membership.
		opened(MembershipOpenedActivity.class, opened.getIntent());
		click(home, R.id.myMembershipBox);
		MembershipActivity membership = open(MembershipActivity.class);
		assertEquals("到期时间：" + LocalDate.now().plusMonths(3), text(membership, R.id.expireTime));

		// Put before the upload folders open, since pickPhotos below picks one photo from them.
		Gallery.put("id.png");
		click(home, R.id.accountSettings);
		click(open(SettingsActivity.class), R.id.digitalQualityBox);
		TransactionQualitySettingsActivity quality = open(TransactionQualitySettingsActivity.class);
		click(quality, R.id.verifyInfoWrap);
		click(open(CertificationPhotoActivity.class), R.id.certificateBtn);
		pickPhotos(open(UserPhotoUploadDirsActivity.class), 1);
		open(CertificationPhotoActivity.class);
		assertEquals("上传成功", toast());
		// After the upload, the latest dialog carries the pending tip; its tipText is read from
		// that dialog's views.
		TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText);
		assertEquals("认证审核中", tip.getText().toString());
		// While it is pending, no other photo is sent.
		click(open(TransactionQualitySettingsActivity.class, quality), R.id.verifyInfoWrap);
		CertificationPhotoActivity pending = open(CertificationPhotoActivity.class);
		assertEquals("认证审核中", text(pending, R.id.certificateBtn));
		click(pending, R.id.certificateBtn);
		assertEquals("认证审核中", toast());

		// The profile is certified once it has an avatar, tags offered and needed, and a phone.
		click(home, R.id.myCertBox);
		// Each save is refused until the next missing piece is added: first the avatar, then the
		// tags, then the phone. Every refusal is asserted by its toast before that piece is filled
		// in.
		StartCertActivity cert = open(StartCertActivity.class);
		click(cert, R.id.saveBtn);
		assertEquals("请上传头像", toast());
		click(cert, R.id.changeAvatar);
		click(open(MyPhotosActivity.class), R.id.changeBtn);
		pickPhotos(open(UserPhotoUploadDirsActivity.class), 1);
		open(MyPhotosActivity.class);
		// Reopened after each added piece, so the saves below see the updated profile.
		cert = open(StartCertActivity.class, cert);
		click(cert, R.id.saveBtn);
		assertEquals("请先添加你能提供的标签", toast());
		click(cert, R.id.outboundValueStuffTab);
		// A tag on each of the two tabs is needed; with only one, the save is still refused with
		// the tags toast.
		TagsTest.addInPopup(open(MyTagsActivity.class), "摄影");
		click(cert, R.id.inboundValueStuffTab);
		TagsTest.addInPopup(open(MyTagsActivity.class), "翻译");
		cert = open(StartCertActivity.class, cert);
		click(cert, R.id.saveBtn);
		assertEquals("请先绑定手机号", toast());
		click(cert, R.id.myPhoneBox);
		BindMobileActivity bind = open(BindMobileActivity.class);
		type(bind, R.id.mobileInp, PHONE);
		click(bind, R.id.getVerifyCode);
		StartApp.settle();
		// The code typed is the one the stub server issued for PHONE under the "bind" purpose.
		type(bind, R.id.verifyCodeInp, StubServer.verifyCode(PHONE, "bind"));
		click(bind, R.id.submitBtn);
		StartApp.settle();
		cert = open(StartCertActivity.class, cert);
		click(cert, R.id.saveBtn);
		StartApp.settle();
		// Asserts that the first complete save opened the posted screen. The second save below is
		// then answered with the pending toast.
		open(CertPostedActivity.class);
		click(cert, R.id.saveBtn);
		StartApp.settle();
		assertEquals("认证审核中", toast());
	}

	@Test
	public void recordsLoadTheirNextPageAtTheFooter() throws Exception {
		// The task the recharges below are made against; all eleven go through
		// /profile/rechargefrombalance with its id.
		String task = publish("拍照", "task", "5", "");
		for (int i = 0; i < 11; i++) {
			request("/profile/rechargefrombalance", "item_id", task);
		}
		// A scroll before the first page arrives pages nothing.
		Robolectric.buildActivity(MyTransactionRecordsActivity.class).create().get().onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		MyTransactionRecordsActivity records = opened(MyTransactionRecordsActivity.class, new Intent().putExtra("tx_type", "recharge"));
		// Called directly in place of scrolling to the footer. The adapter then holds all 11
		// records, the first page plus what this call fetched.
		records.loadMore(10);
		StartApp.settle();
		assertEquals(11, records.getListAdapter().getCount());
		click(records, R.id.refreshBtn);
		// Refresh starts the same screen again, and its intent keeps the "recharge" tx_type.
		assertEquals("recharge", started(MyTransactionRecordsActivity.class).getStringExtra("tx_type"));
	}

	@Test
	public void refusedWithoutBalanceOrPayment() throws Exception {
		click(home, R.id.walletBox);
		MyWalletActivity wallet = open(MyWalletActivity.class);
		// The wallet is empty in this test, so withdrawal is refused before any request is made.
		click(wallet, R.id.withdrawBtn);
		assertEquals("余额不足，暂不能提现", toast());

		// No membership without a payment of the user's that the pay service reported paid.
		Intent plan = new Intent().putExtra("pro_code", "membership1_together");
		// Built with a plan code but no paid payment, so the flag stays 0 and the membership
		// screen hides its expiry.
		opened(MembershipOpenedActivity.class, plan);
		assertEquals(0, AppConst.userState.getIsMember());
		click(home, R.id.myMembershipBox);
		assertEquals(View.GONE, open(MembershipActivity.class).findViewById(R.id.expireTime).getVisibility());
	}

	/**
	 * The screens a search, a shop or a broker opens, or none: they open and show; the about
	 * screen's button opens the membership offer, or the login for a user logged out.
	 */
	@Test
	public void aboutAndSponsorScreensOpen() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		StartApp.settle();
		// The options button shows a popup; its fifth option is clicked through the latest popup
		// window the shadow application holds.
		click(search, R.id.optsBtnBox);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupOpt5).performClick();
		AboutMembershipActivity about = open(AboutMembershipActivity.class);
		click(about, R.id.openMembership);
		started(OpenMembershipActivity.class);
		// The same button, pressed again after logout, starts the login screen instead of the
		// offer.
		TestUsers.logOut();
		click(about, R.id.openMembership);
		started(LoginActivity.class);
		Robolectric.buildActivity(AboutDigitalActivity.class).setup();
		Robolectric.buildActivity(AboutPromotionActivity.class).setup();
		Intent article = new Intent().putExtra("article_title", "赞助");
		// The sponsor page is built with an article title in its intent; its apply box must start
		// JoinAsSponsorActivity.
		SponsorPageActivity sponsor = Robolectric.buildActivity(SponsorPageActivity.class, article).setup().get();
		click(sponsor, R.id.applyBox);
		next(JoinAsSponsorActivity.class);
	}

	// Runs the full setup lifecycle on a screen built from intent, then settles so its first
	// requests are answered before the caller asserts.
	private static <T extends Activity> T opened(Class<T> type, Intent intent) throws Exception {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		StartApp.settle();
		return screen;
	}

	/**
	 * The amounts of a record list's rows, as shown.
	 */
	private static String amounts(ListActivity records) {
		// Each row is drawn through the adapter with a null convertView, so every row is inflated
		// fresh. Its itemText is appended, with ", " before every row after the first, and the
		// whole is wrapped in brackets. For example, rows -100.00 and +100.00 give "[-100.00,
		// +100.00]", and an empty list gives "[]".
		ListAdapter rows = records.getListAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, records.getListView());
			shown.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.itemText)).getText());
		}
		return "[" + shown + "]";
	}
}
