/*
 * Drives the broker screens as a user would, tap by tap, through the shared screen helpers. Each
 * test starts from a fresh app state with amy logged in. The helpers settingsOfNewBroker, name and
 * payByAlipay bundle repeated steps: reaching a new broker's settings screen, saving its name,
 * description and category, and paying through the pay dialog. The pay outcome is steered by
 * PayTask.setResultForTests. Tests set it before a pay step, and tearDown clears it so a
 * successful result never carries into the next test.
 */
package com.xyz.together.broker;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.pick;
import static com.xyz.together.Screens.reopen;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.broker.MyBrokersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A broker is prepared from the brokers' home, named, placed, given a pay account and a
 * logo, and listed on the user's broker list; other users list brokers and follow them; the
 * broker opens and its deposit counts only once the pay service says it is paid; the input
 * mistakes the screens refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class BrokersTest {
	@Before
	public void setUp() throws Exception {
		// Every test begins from a fresh start, so a broker made in one test is never seen in
		// another; amy is the default user and tests switch users with logIn.
		TestUsers.freshStart();
		TestUsers.logIn("amy");
	}

	@After
	public void tearDown() {
		// Tests set a success result string for the pay step; clearing it here keeps the next test
		// starting with pay failing.
		PayTask.setResultForTests(null);
	}

	@Test
	public void brokerIsSetUpListedAndFollowed() throws Exception {
		// logo.png is the file that ends up uploaded; the test picks it at grid row 1, after
		// gone.png at row 0.
		Gallery.put("logo.png");
		click(reopen(BrokerHomeActivity.class, null), R.id.openNewBox);
		BrokerAccountActivity account = open(BrokerAccountActivity.class);
		click(account, R.id.editBizInfo);
		BrokerSettingsActivity settings = open(BrokerSettingsActivity.class);
		// An empty save must be refused with the name toast before anything else is checked.
		click(settings, R.id.saveBtn);
		assertEquals("请填写名称", toast());
		// name() saves and returns the account screen opened afterwards, so the saved name and
		// category are read from it directly.
		account = name(settings, "艾米估价", 2);   // 数码
		assertEquals("艾米估价", text(account, R.id.bizName));
		assertEquals("数码", text(account, R.id.bizCat));

		click(account, R.id.locInp);
		BrokerLocSetActivity place = open(BrokerLocSetActivity.class);
		pick(place, R.id.bizProvInp, 1, 0);    // 广东
		pick(place, R.id.bizCityInp, 1, 0);    // 深圳
		click(place, R.id.bizProvInp);         // opened and closed: the choice stays
		StartApp.settle();
		clickInDialog(R.id.closePopupInnerWrapper);
		click(place, R.id.saveBtn);
		StartApp.settle();
		// The account screen is opened again so the saved city is read back rather than taken from
		// the earlier instance.
		account = open(BrokerAccountActivity.class);
		assertEquals("深圳", text(account, R.id.locInp));

		click(account, R.id.editPayInfo);
		BrokerPayAccountSettingsActivity payAccount = open(BrokerPayAccountSettingsActivity.class);
		click(payAccount, R.id.othersOpt);
		type(payAccount, R.id.accountNo, "amy@pay");
		type(payAccount, R.id.accountName, "艾米");
		click(payAccount, R.id.saveBtn);
		StartApp.settle();
		account = open(BrokerAccountActivity.class);
		assertEquals("amy@pay", text(account, R.id.accountNo));

		// gone.png is picked and then deleted before finishing, so the upload must fail with the
		// retry toast.
		File gone = Gallery.put("gone.png");
		click(account, R.id.logoInp);
		((GridView) open(LogoUploadDirsActivity.class).findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		LogoUploadDirPhotosActivity photos = next(LogoUploadDirPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.unpickedBtn).performClick();
		gone.delete();
		click(photos, R.id.finishBtn);
		StartApp.settle();
		assertEquals("图片上传失败，请重试", toast());
		// The picks are swapped: row 0 (the missing file) is unpicked and row 1 (logo.png) is
		// picked, so the second finish can succeed.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.pickedBtn).performClick();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.unpickedBtn).performClick();
		click(photos, R.id.finishBtn);
		StartApp.settle();
		account = open(BrokerAccountActivity.class);
		assertNotNull("the logo shows", ((ImageView) account.findViewById(R.id.bizLogo)).getDrawable());

		// amy's broker list must hold exactly the one broker just built, and tapping its row leads
		// back to that broker's account.
		MyBrokersActivity mine = reopen(MyBrokersActivity.class, null);
		ViewGroup rows = (ViewGroup) mine.findViewById(R.id.resultListBox);
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		assertEquals("艾米估价", text(open(BrokerAccountActivity.class), R.id.bizName));

		// bob logs in on the same app state, so amy's broker is still there and appears in bob's
		// broker home.
		TestUsers.logIn("bob");
		click(reopen(BrokerHomeActivity.class, null), R.id.openNewBox);
		click(open(BrokerAccountActivity.class), R.id.editBizInfo);
		name(open(BrokerSettingsActivity.class), "鲍勃估价", 0);
		ListView list = reopen(BrokerHomeActivity.class, null).getListView();
		assertEquals("bob's, then amy's, with the header and footer", 4, list.getAdapter().getCount());
		// Row 0 is the header and row 1 is bob's own broker, so amy's broker is at position 2.
		View amys = list.getAdapter().getView(2, null, list);
		assertEquals("艾米估价", ((TextView) amys.findViewById(R.id.itemTitle)).getText().toString());
		amys.findViewById(R.id.followBtn).performClick();
		StartApp.settle();

		BrokerHomeActivity home = reopen(BrokerHomeActivity.class, null);
		// After the follow, one broker shows among the top items, and amy's follow button tag now
		// starts with "on".
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.topItemsListBox)).getChildCount());
		list = home.getListView();
		assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.followBtn).getTag().toString().startsWith("on"));

		// Tab index 5 is expected to be 数码. Picking it leaves 3 rows: header, amy's broker and
		// footer. bob's broker sits in the category at row 0 and drops out.
		TextView digital = (TextView) ((ViewGroup) home.findViewById(R.id.tabsInnerBox)).getChildAt(5);
		assertEquals("数码", digital.getText().toString());
		digital.performClick();
		StartApp.settle();
		assertEquals("amy's only, with the header and footer", 3, home.getListView().getAdapter().getCount());
	}

	@Test
	public void brokerOpensAndDepositCountsOnlyOncePaid() throws Exception {
		BrokerAccountActivity account = name(settingsOfNewBroker(), "艾米估价", 0);
		click(account, R.id.openMembership);
		clickInDialog(R.id.actConfirm);
		OpenBrokerPayActivity pay = open(OpenBrokerPayActivity.class);
		click(pay, R.id.broker1);
		payByAlipay(pay);
		// With no pay result set, paying must start no screen at all.
		assertNull("unpaid: not opened", shadowOf(pay).getNextStartedActivity());

		// With this result string set, the same pay step goes through: the added screen opens and
		// the membership note shows a valid-until date.
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		payByAlipay(pay);
		open(BrokerAddedActivity.class);
		account = reopen(BrokerAccountActivity.class, account);
		assertTrue(text(account, R.id.openMembershipNote), text(account, R.id.openMembershipNote).startsWith("有效期至："));

		// Clearing the result makes the deposit pay fail with 支付失败. The deposit is only shown as
		// 500.00元 after the retry with the result set.
		PayTask.setResultForTests(null);
		click(account, R.id.editDepositInfo);
		BrokerDepositSettingsActivity deposit = open(BrokerDepositSettingsActivity.class);
		click(deposit, R.id.dep2);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		assertEquals("支付失败", toast());
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		click(deposit, R.id.dep2);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		assertEquals("500.00元", text(open(BrokerAccountActivity.class), R.id.depositInfo));
	}

	@Test
	public void inputMistakesAreRefused() throws Exception {
		// The place screen is opened with no broker prepared, and it must still load its provinces
		// without a toast.
		open(BrokerLocSetActivity.class, null);
		assertNull("provinces load without a broker", toast());
		BrokerSettingsActivity settings = settingsOfNewBroker();
		type(settings, R.id.bizName, "艾米估价");
		type(settings, R.id.bizDesc, "简介");
		click(settings, R.id.saveBtn);
		// A name and description alone are refused until a category is picked.
		assertEquals("请选择分类", toast());

		click(name(settings, "艾米估价", 0), R.id.locInp);
		BrokerLocSetActivity place = open(BrokerLocSetActivity.class);
		// Saving a place with nothing picked is refused at the province.
		click(place, R.id.saveBtn);
		assertEquals("请选择省份", toast());
		pick(place, R.id.bizCountryInp, 1, 0);    // 美国
		pick(place, R.id.bizProvInp, 0, 0);       // 加利福尼亚
		pick(place, R.id.bizCityInp, 0, 0);       // 旧金山
		click(place, R.id.saveBtn);
		StartApp.settle();
		click(open(BrokerAccountActivity.class), R.id.locInp);
		// Reopening the place screen shows the saved country, so a place outside the default
		// country is stored and loaded back.
		assertEquals("美国", text(open(BrokerLocSetActivity.class), R.id.bizCountryInp));

		reopen(BrokerSettingsActivity.class, null);
		// Opening the settings screen with no intent is refused with a parameter error toast.
		assertEquals("参数错误", toast());

		TestUsers.logOut();
		// A logged-out user who taps to open a new broker is sent to the login screen.
		click(reopen(BrokerHomeActivity.class, null), R.id.openNewBox);
		started(LoginActivity.class);
	}

	/**
	 * The settings screen of a broker prepared for the user on their broker account screen.
	 */
	private static BrokerSettingsActivity settingsOfNewBroker() throws Exception {
		click(reopen(BrokerAccountActivity.class, null), R.id.editBizInfo);
		return open(BrokerSettingsActivity.class);
	}

	/**
	 * On the settings screen: the name, a description and the row-th top category saved; the
	 * broker account screen that follows.
	 */
	private static BrokerAccountActivity name(BrokerSettingsActivity settings, String name, int row) throws Exception {
		// The description is always 简介, and the category is picked by tapping the optTxt view of
		// the given row.
		type(settings, R.id.bizName, name);
		type(settings, R.id.bizDesc, "简介");
		pick(settings, R.id.catInp, row, R.id.optTxt);
		click(settings, R.id.saveBtn);
		// The save is settled before the account screen is taken, so the returned screen reflects
		// the saved values.
		StartApp.settle();
		return open(BrokerAccountActivity.class);
	}

	private static void payByAlipay(OpenBrokerPayActivity pay) throws Exception {
		// The outcome is whatever PayTask result the test set beforehand; the helper itself does
		// not choose success or failure.
		click(pay, R.id.openMembership);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
	}
}
