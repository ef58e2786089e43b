/*
 * Drives the shop screens end to end under Robolectric. setUp calls TestUsers.freshStart and logs
 * amy in before every test, and the static Screens helpers (click, open, type, pick) walk from
 * screen to screen. StartApp.settle() runs after each action whose request must be answered before
 * the next screen is read. The helpers settingsOfNewShop, name and addProduct bundle multi-screen
 * steps that several tests repeat, and each leaves the next screen ready for the caller. PayTask's
 * test result is shared static state: tests set it just before a payment, and tearDown clears it.
 */
package com.xyz.together.shop;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.pick;
import static com.xyz.together.Screens.profileTab;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.AboutShopActivity;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.TxCenterActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductAddedActivity;
import com.xyz.together.product.ProductTradeSetActivity;
import com.xyz.together.profile.MembershipOpenedActivity;
import com.xyz.together.profile.MyBizProductsActivity;
import com.xyz.together.profile.MyShopsActivity;
import com.xyz.together.profile.OpenMembershipActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A shop is prepared from the user's shop list, named, placed, given a pay account and a
 * logo, listed and shown; other users list shops and follow them; a second shop needs a
 * membership; the shop opens and its deposit counts only once the pay service says it is paid,
 * and products published for the opened shop are listed; the input mistakes the screens refuse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class ShopsTest {
	// Every test starts from the same state with amy logged in. A test that needs another user
	// logs that user in itself.
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		TestUsers.logIn("amy");
	}

	@After
	public void tearDown() {
		// The pay result is static and outlives a test, so it is cleared here. Otherwise a result
		// set in one test would still apply to the first payment of the next.
		PayTask.setResultForTests(null);
	}

	// Amy sets up a shop, and then bob finds it and follows it. The steps must run in this order
	// because each screen reads what the previous save stored.
	@Test
	public void shopIsSetUpListedAndFollowed() throws Exception {
		// The logo step later picks from the gallery, so a photo must be there first.
		Gallery.put("logo.png");
		click(profileTab(), R.id.bizBox);
		MyShopsActivity myShops = open(MyShopsActivity.class);
		// A user with no shops sees the empty-list box.
		assertEquals(View.VISIBLE, myShops.findViewById(R.id.noResultsFoundBox).getVisibility());
		click(myShops, R.id.postBtn);
		ShopAccountActivity account = open(ShopAccountActivity.class);
		click(account, R.id.editBizInfo);
		ShopSettingsActivity settings = open(ShopSettingsActivity.class);
		click(settings, R.id.saveBtn);
		// Saving with no name is refused with the name prompt, and no account screen is expected.
		assertEquals("请填写名称", toast());
		// Category row 0 is the one whose title is checked two lines down.
		account = name(settings, "艾米烘焙", 0);   // 家政服务
		assertEquals("艾米烘焙", text(account, R.id.bizName));
		assertEquals("家政服务", text(account, R.id.bizCat));

		click(account, R.id.locInpBox);
		ShopLocSetActivity place = open(ShopLocSetActivity.class);
		pick(place, R.id.bizProvInp, 1, 0);    // 广东
		pick(place, R.id.bizCityInp, 0, 0);    // 广州
		pick(place, R.id.bizCountyInp, 0, 0);  // 天河区
		// Opening and closing the city and province popups must keep the province, city and county
		// already picked. The saved location below proves they were kept.
		for (int list : new int[] { R.id.bizCityInp, R.id.bizProvInp }) {
			click(place, list);                // opened and closed: the choice stays
			StartApp.settle();
			clickInDialog(R.id.closePopupInnerWrapper);
		}
		type(place, R.id.bizLocInp, "体育西路1号");
		click(place, R.id.saveBtn);
		// Settled so the save request is answered before the account screen is opened and read.
		StartApp.settle();
		account = open(ShopAccountActivity.class);
		// The account screen's location field shows the city only. The shop page later shows the
		// city, county and street joined.
		assertEquals("广州", text(account, R.id.locInp));

		click(account, R.id.editPayInfo);
		ShopPayAccountSettingsActivity payAccount = open(ShopPayAccountSettingsActivity.class);
		click(payAccount, R.id.bankOpt);
		type(payAccount, R.id.accountNo, "6222 0001");
		type(payAccount, R.id.accountName, "艾米");
		click(payAccount, R.id.saveBtn);
		StartApp.settle();
		account = open(ShopAccountActivity.class);
		assertEquals("6222 0001", text(account, R.id.accountNo));

		click(account, R.id.logoInp);
		Gallery.pick(open(LogoUploadDirsActivity.class), LogoUploadDirPhotosActivity.class, 1);
		StartApp.settle();
		account = open(ShopAccountActivity.class);
		// A non-null drawable on the logo view is taken as the logo being shown.
		assertNotNull("the logo shows", ((ImageView) account.findViewById(R.id.bizLogo)).getDrawable());

		// Built anew rather than reused, so the list loads again with the shop just set up.
		myShops = Robolectric.buildActivity(MyShopsActivity.class).setup().get();
		StartApp.settle();
		ViewGroup rows = (ViewGroup) myShops.findViewById(R.id.resultListBox);
		// Exactly one row: the shop set up above.
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		account = open(ShopAccountActivity.class);
		click(account, R.id.itemOpt);
		// The viewShopBtn in the options dialog leads to the public shop page.
		clickInDialog(R.id.viewShopBtn);
		ShopActivity shop = open(ShopActivity.class);
		assertEquals("艾米烘焙", text(shop, R.id.userName));
		// City, county and street are joined with no separator: 广州 + 天河区 + 体育西路1号.
		assertEquals("广州天河区体育西路1号", text(shop, R.id.itemLoc));

		// From here bob acts. He reaches the shop home through the shop tab and prepares his own
		// shop, so the list holds two shops.
		TestUsers.logIn("bob");
		click(Robolectric.buildActivity(TxCenterActivity.class).setup().get(), R.id.tabShop);
		click(open(ShopHomeActivity.class), R.id.openNewBox);
		click(open(ShopAccountActivity.class), R.id.editBizInfo);
		name(open(ShopSettingsActivity.class), "鲍勃修车", 1);   // 维修
		ShopHomeActivity home = reopen(ShopHomeActivity.class, null);
		ListView list = home.getListView();
		// Four adapter entries (header, bob's shop, amy's shop, footer) put amy's row at position
		// 2.
		assertEquals("bob's, then amy's, with the header and footer", 4, list.getAdapter().getCount());
		View amys = list.getAdapter().getView(2, null, list);
		assertEquals("艾米烘焙", ((TextView) amys.findViewById(R.id.itemTitle)).getText().toString());
		// The follow goes through the row's own button. Settling stores it before the screen is
		// reopened.
		amys.findViewById(R.id.followBtn).performClick();
		StartApp.settle();

		// Reopened so the screen loads again with the follow in place.
		home = reopen(ShopHomeActivity.class, null);
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.topItemsListBox)).getChildCount());
		click(home, R.id.followTab);
		StartApp.settle();
		// Header, the one followed shop and the footer make 3.
		assertEquals("only the shop followed", 3, home.getListView().getAdapter().getCount());
	}

	// Amy's first shop saves freely. A second is stopped with a notice and starts nothing. The
	// same save goes through once a membership is paid.
	@Test
	public void secondShopNeedsMembership() throws Exception {
		// The account screen is reached here through the profile banner and the about-shop
		// screen's bottom bar.
		click(profileTab(), R.id.bannerAd);
		click(open(AboutShopActivity.class), R.id.botBarBox);
		click(open(ShopAccountActivity.class), R.id.editBizInfo);
		name(open(ShopSettingsActivity.class), "第一家", 0);
		// Another reopen of the account screen prepares a second shop for the same user.
		ShopSettingsActivity second = settingsOfNewShop();
		type(second, R.id.bizName, "第二家");
		type(second, R.id.bizDesc, "简介");
		pick(second, R.id.catInp, 0, R.id.optTxt);
		click(second, R.id.saveBtn);
		StartApp.settle();
		// Passes when the notice text in the latest dialog is shown. The resource string only
		// serves as the failure message.
		assertTrue(second.getString(R.string.free_biz_run_out),
				ShadowDialog.getLatestDialog().findViewById(R.id.noticeText).isShown());
		// Nothing started: the refused save did not go on to the account screen.
		assertNull(shadowOf(second).getNextStartedActivity());

		clickInDialog(R.id.openBtn);
		OpenMembershipActivity membership = open(OpenMembershipActivity.class);
		click(membership, R.id.membership1);
		// Set before paying, so the pay step returns this result.
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		click(membership, R.id.openMembership);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		// Reaching the opened screen confirms the membership payment was taken.
		open(MembershipOpenedActivity.class);
		// The same second-shop settings screen, with its fields still filled, is saved again, now
		// as a member.
		click(second, R.id.saveBtn);
		StartApp.settle();
		assertEquals("a member's second shop", "第二家", text(open(ShopAccountActivity.class), R.id.bizName));
	}

	// The shop opens only once a payment returns the paid result. The opened shop then publishes
	// products and takes a deposit, which also fails without a paid result.
	@Test
	public void shopOpensAndDepositCountsOnlyOncePaid() throws Exception {
		ShopAccountActivity account = name(settingsOfNewShop(), "艾米烘焙", 0);
		click(account, R.id.openNow);
		clickInDialog(R.id.actConfirm);
		OpenShopPayActivity pay = open(OpenShopPayActivity.class);
		click(pay, R.id.shop2);
		payByAlipay(pay);
		// No pay result is set yet in this test, so no screen follows the payment.
		assertNull("unpaid: not opened", shadowOf(pay).getNextStartedActivity());

		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		// The same pay step, now with the paid result set: the shop-added screen follows.
		payByAlipay(pay);
		open(ShopAddedActivity.class);
		// Reopened so it loads the opened shop's state.
		account = reopen(ShopAccountActivity.class, account);
		// Passes when the note starts with the validity prefix. The note itself is the failure
		// message.
		assertTrue(text(account, R.id.openMembershipNote), text(account, R.id.openMembershipNote).startsWith("有效期至："));
		assertEquals(View.VISIBLE, account.findViewById(R.id.moreActionsBox).getVisibility());
		// Two products in order. Newest first puts the second one, 牛角包, at row 0 of the product
		// list.
		addProduct(account, "全麦面包");
		addProduct(account, "牛角包");
		click(account, R.id.itemOpt);
		clickInDialog(R.id.manItemsBtn);
		ViewGroup products = (ViewGroup) open(MyBizProductsActivity.class).findViewById(R.id.resultListBox);
		assertEquals(2, products.getChildCount());
		assertEquals("牛角包", ((TextView) products.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());

		// Cleared so the first deposit payment ends with the pay-failed toast.
		PayTask.setResultForTests(null);
		click(account, R.id.editDepositInfo);
		ShopDepositSettingsActivity deposit = open(ShopDepositSettingsActivity.class);
		click(deposit, R.id.dep1);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		assertEquals("支付失败", toast());
		// With the paid result set again, the repeated dep1 payment goes through. The account then
		// shows 100.00元.
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		click(deposit, R.id.dep1);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		account = open(ShopAccountActivity.class);
		assertEquals("100.00元", text(account, R.id.depositInfo));

		click(account, R.id.editDepositInfo);
		// Contact-us on the deposit screen leads to the membership info screen.
		click(open(ShopDepositSettingsActivity.class), R.id.contactUsBtn);
		open(AboutMembershipActivity.class);
		// No alert dialog appeared while the deposit screen read the shop's record.
		assertNull("the shop's record is read", ShadowAlertDialog.getLatestAlertDialog());
	}

	// Each refusal is checked where it first arises: a missing category, a missing province, a
	// country change that clears the province and city, settings opened on their own, and the shop
	// list with no one logged in.
	@Test
	public void inputMistakesAreRefused() throws Exception {
		ShopSettingsActivity settings = settingsOfNewShop();
		type(settings, R.id.bizName, "艾米烘焙");
		type(settings, R.id.bizDesc, "现烤面包");
		click(settings, R.id.saveBtn);
		// The name and description are given but no category.
		assertEquals("请选择分类", toast());

		ShopAccountActivity account = name(settings, "艾米烘焙", 0);
		click(account, R.id.locInpBox);
		ShopLocSetActivity place = open(ShopLocSetActivity.class);
		// Saving with nothing chosen asks for a province first.
		click(place, R.id.saveBtn);
		assertEquals("请选择省份", toast());
		pick(place, R.id.bizProvInp, 1, 0);    // 广东
		pick(place, R.id.bizCityInp, 0, 0);    // 广州
		// Switching the country to row 1 clears the province and city, so the save that follows
		// leaves the screen open.
		pick(place, R.id.bizCountryInp, 1, 0); // 美国: province and city are to be chosen again
		click(place, R.id.saveBtn);
		StartApp.settle();
		assertTrue("nothing is saved", !place.isFinishing());

		// Opened directly rather than from the account screen's button, it shows the parameter
		// error toast.
		reopen(ShopSettingsActivity.class, null);
		assertEquals("参数错误", toast());

		// A fresh start with no login after it leaves no user, so the shop list sends to the login
		// screen.
		TestUsers.freshStart();
		reopen(MyShopsActivity.class, null);
		started(LoginActivity.class);
	}

	/**
	 * The settings screen of a shop prepared for the user on their shop account screen.
	 */
	private static ShopSettingsActivity settingsOfNewShop() throws Exception {
		// Each reopen of the account screen prepares another shop. This is how a test gets a
		// second one.
		click(reopen(ShopAccountActivity.class, null), R.id.editBizInfo);
		return open(ShopSettingsActivity.class);
	}

	/**
	 * On the settings screen: the name, a description and the row-th top category saved; the
	 * shop account screen that follows.
	 */
	private static ShopAccountActivity name(ShopSettingsActivity settings, String name, int row) throws Exception {
		type(settings, R.id.bizName, name);
		// The description is always the same filler. Callers vary only the name and the category
		// row.
		type(settings, R.id.bizDesc, "简介");
		pick(settings, R.id.catInp, row, R.id.optTxt);
		click(settings, R.id.saveBtn);
		// Settled so the save is answered before the account screen is looked for.
		StartApp.settle();
		return open(ShopAccountActivity.class);
	}

	/**
	 * A product titled title published from the opened shop's account screen.
	 */
	private static void addProduct(ShopAccountActivity account, String title) throws Exception {
		// proEditState is static, so it is cleared first and each product starts from empty input.
		AppConst.proEditState.clear();
		click(account, R.id.createItemBtn);
		AddProductActivity add = open(AddProductActivity.class);
		type(add, R.id.titleInp, title);
		type(add, R.id.descInp, "现烤");
		pick(add, R.id.icatsBox, 0, R.id.optTxt);
		click(add, R.id.itradeSetBox);
		ProductTradeSetActivity trade = open(ProductTradeSetActivity.class);
		// A sell item priced 20 with a boundary of 15. finish returns to the add screen already
		// held in add.
		click(trade, R.id.itemTypeSell);
		type(trade, R.id.priceInp, "20");
		type(trade, R.id.priceBoundaryInp, "15");
		click(trade, R.id.finish);
		click(add, R.id.saveBtn);
		StartApp.settle();
		// The product-added screen must follow the save, otherwise the helper fails.
		started(ProductAddedActivity.class);
	}

	// Taps the pay button, then the Alipay option in the pay-method dialog, then settles so the
	// result is handled before the caller checks what started.
	private static void payByAlipay(OpenShopPayActivity pay) throws Exception {
		click(pay, R.id.openMembership);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
	}
}
