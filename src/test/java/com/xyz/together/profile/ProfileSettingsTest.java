/*
 * Walks one logged-in user's profile and settings screens under Robolectric. Each screen is
 * reached by taps from the profile tab or the settings screen, filled in and saved, then built
 * again from the same intent to check that the saved values come back. The helper open(type) takes
 * the screen started last by a tap, while open(type, before) builds the screen anew; each calls
 * StartApp.settle so that views are read after loading. profileTab is also used by MyItemsTest.
 * tearDown resets the PayTask result and the channel list held in the shared AppConst.userState.
 */
package com.xyz.together.profile;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's profile and settings, each saved on its screen (opened from the profile tab
 * and the settings screens) and shown again when reopened; the deposit stays unpaid until the pay
 * service says it is paid; the input mistakes the screens refuse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class ProfileSettingsTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// The last test undoes this login with freshStart to check that a screen needs a login.
		TestUsers.logIn("amy");
	}

	@After
	public void tearDown() {
		PayTask.setResultForTests(null);
		// AppConst.userState is shared across tests, so the channels saved in this test are
		// cleared here.
		AppConst.userState.setMyChannels(null);
	}

	@Test
	public void settingsAreSavedAndShownAgain() throws Exception {
		ProfileHomeActivity home = profileTab();
		click(home, R.id.userName);
		EditAboutMeActivity aboutMe = open(EditAboutMeActivity.class);
		type(aboutMe, R.id.nickname, "Amy Lee");
		type(aboutMe, R.id.urstory, "I like hiking");
		save(aboutMe, R.id.saveBtn);

		click(home, R.id.editLocation);
		LivingCitySetActivity location = open(LivingCitySetActivity.class);
		// Picking the city also picks county row 0 inside pickPlace. That is why the county reads
		// back later without a separate pick.
		pickPlace(location, R.id.provInp, 1);   // 广东
		pickPlace(location, R.id.cityInp, 0);   // 广州
		click(location, R.id.nearPickerBox);
		StartApp.settle();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox)).getChildAt(0).performClick(); // 珠江新城
		save(location, R.id.saveBtn);
		// Building the screen from the old intent makes it load the saved place again.
		location = open(LivingCitySetActivity.class, location);
		assertEquals("天河区", text(location, R.id.countyInp));
		assertEquals("珠江新城", text(location, R.id.nearInp));

		click(home, R.id.editRecommends);
		RecommendSettingsActivity channels = open(RecommendSettingsActivity.class);
		GridView grid = (GridView) channels.findViewById(R.id.listItemsBox);
		assertEquals(4, grid.getAdapter().getCount());
		// Positions 1 and 3 are tapped. After reopening, only positions 1 and 2 are checked: 1 is
		// picked and 2 is not.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		click(channels, R.id.finish);
		StartApp.settle();
		// Finishing the channel screen starts the main screen.
		started(TabMainActivity.class);
		channels = open(RecommendSettingsActivity.class, channels);
		assertTrue(channels.myTagsArr.getJSONObject(1).has("pick"));
		assertFalse(channels.myTagsArr.getJSONObject(2).has("pick"));

		// A new profile tab is built so that the name, city and story are loaded again after their
		// saves.
		home = profileTab();
		assertEquals("Amy Lee", text(home, R.id.userName));
		assertEquals("广州", text(home, R.id.userLoc));
		assertEquals("I like hiking", text(home, R.id.userDesc));

		click(home, R.id.accountSettings);
		// This settings screen stays in use and is clicked again further down, after other screens
		// have opened.
		SettingsActivity settings = open(SettingsActivity.class);
		click(settings, R.id.personalityWrap);
		// The AI settings screen is only a step toward the interest screen.
		click(open(AISettingsActivity.class), R.id.interestBox);
		InterestSettingsActivity interests = open(InterestSettingsActivity.class);
		addInterest(interests, "徒步");
		addInterest(interests, "摄影");
		GridView tags = (GridView) interests.findViewById(R.id.interestedInGrid);
		assertEquals(2, tags.getAdapter().getCount());
		// Row 0 of the grid is the tag added last. Removing it leaves the first tag.
		tags.getAdapter().getView(0, null, tags).findViewById(R.id.removeTag).performClick(); // 摄影, the newest
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		StartApp.settle();
		interests = open(InterestSettingsActivity.class, interests);
		tags = (GridView) interests.findViewById(R.id.interestedInGrid);
		assertEquals(1, tags.getAdapter().getCount());
		assertEquals("徒步", ((TextView) tags.getAdapter().getView(0, null, tags).findViewById(R.id.itemName)).getText().toString());

		// Clicks go straight to the settings screen object built earlier, so the screens opened
		// since do not get in the way.
		click(settings, R.id.editInfoWrap);
		PersonalitySettingsActivity personality = open(PersonalitySettingsActivity.class);
		click(personality, R.id.female);
		type(personality, R.id.email, "amy@example.com");
		type(personality, R.id.weibo, "amy_weibo");
		save(personality, R.id.saveBtn);
		personality = open(PersonalitySettingsActivity.class, personality);
		assertEquals("amy@example.com", text(personality, R.id.email));
		assertEquals("amy_weibo", text(personality, R.id.weibo));

		click(home, R.id.myInfoBox);
		click(open(TransactionSettingsActivity.class), R.id.contactInfoWrap);
		ProfileContactsSettingsActivity contacts = open(ProfileContactsSettingsActivity.class);
		// The weibo name saved on the personality screen already shows on the contacts screen.
		assertEquals("amy_weibo", text(contacts, R.id.weibo));
		type(contacts, R.id.phone, "13800001234");
		type(contacts, R.id.weixin, "amy_wx");
		save(contacts, R.id.saveBtn);
		assertEquals("amy_wx", text(open(ProfileContactsSettingsActivity.class, contacts), R.id.weixin));

		click(settings, R.id.payAccountBox);
		PayAccountSettingsActivity payAccount = open(PayAccountSettingsActivity.class);
		click(payAccount, R.id.bankOpt);
		type(payAccount, R.id.accountNo, "6222 0000");
		type(payAccount, R.id.accountName, "Amy Lee");
		type(payAccount, R.id.accountBank, "招商银行");
		save(payAccount, R.id.saveBtn);
		payAccount = open(PayAccountSettingsActivity.class, payAccount);
		assertEquals("6222 0000", text(payAccount, R.id.accountNo));
		assertEquals("招商银行", text(payAccount, R.id.accountBank));

		// A WeChat account with its QR code picked from the gallery.
		Gallery.put("qr.png");
		// The WeChat option reuses the account number field.
		click(payAccount, R.id.wechatpayOpt);
		type(payAccount, R.id.accountNo, "amy_wx");
		click(payAccount, R.id.accountPicUpload);
		StartApp.settle();
		// The upload opens the folder list, and pickPhotos takes one photo. Then the pay account
		// screen started by that flow is taken with open(type).
		pickPhotos(next(UserPhotoUploadDirsActivity.class), 1);
		payAccount = open(PayAccountSettingsActivity.class);
		assertEquals("上传成功", toast());
		payAccount = open(PayAccountSettingsActivity.class, payAccount);
		assertEquals("amy_wx", text(payAccount, R.id.accountNo));
		// After the upload, paPic holds a link under the local service's files path.
		assertTrue(payAccount.paPic.startsWith("http://127.0.0.1:18080/files/"));

		// The settings screen is rebuilt so that its bound-account line shows the saved contacts.
		settings = open(SettingsActivity.class, settings);
		assertEquals("当前绑定：***00001***", text(settings, R.id.bond));
		click(settings, R.id.digitalQualityBox);
		TransactionQualitySettingsActivity quality = open(TransactionQualitySettingsActivity.class);
		assertEquals(quality.getString(R.string.digital_quality_verified_note), text(quality, R.id.noticeBar));
		assertEquals("0.00", text(quality, R.id.moneyVal));
	}

	@Test
	public void depositIsKeptOnlyOncePaid() throws Exception {
		ProfileHomeActivity home = profileTab();
		click(home, R.id.goSetGuranteeBox);
		DepositSettingsActivity deposit = open(DepositSettingsActivity.class);
		payDeposit(deposit);
		// Without a result string set, the deposit payment fails with this toast, and a reopened
		// screen still shows 0.00.
		assertEquals("支付失败", toast());
		assertEquals("0.00", text(open(DepositSettingsActivity.class, deposit), R.id.moneyVal));

		// Once the result string is set, the payment leads to SettingsActivity, and the deposit
		// reads 100.00 when reopened.
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		payDeposit(deposit);
		started(SettingsActivity.class);
		assertEquals("100.00", text(open(DepositSettingsActivity.class, deposit), R.id.moneyVal));
	}

	@Test
	public void inputMistakesAreRefused() throws Exception {
		// Each screen is built with a plain intent and its button is tapped with empty input. Each
		// refusal shows its own toast.
		InterestSettingsActivity interests = open(InterestSettingsActivity.class, null);
		click(interests, R.id.addInterestedIn);
		assertEquals("请输入兴趣", toast());

		ProfileContactsSettingsActivity contacts = open(ProfileContactsSettingsActivity.class, null);
		click(contacts, R.id.saveBtn);
		assertEquals("请填写手机号", toast());

		LivingCitySetActivity location = open(LivingCitySetActivity.class, null);
		click(location, R.id.saveBtn);
		assertEquals("请选择省份", toast());

		// After freshStart no user is logged in, so the pay account screen sends the user to
		// login.
		TestUsers.freshStart();
		open(PayAccountSettingsActivity.class, null);
		started(LoginActivity.class);
	}

	/**
	 * The profile tab of the app's main screen, its profile loaded.
	 */
	static ProfileHomeActivity profileTab() throws Exception {
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		// The main screen must settle before the tab switch, and again after it, so the profile
		// has loaded.
		click(main, R.id.mineTab);
		StartApp.settle();
		// Takes the activity now shown in the main screen's tab. The cast fails if the profile tab
		// is not the current one.
		return (ProfileHomeActivity) main.getCurrentActivity();
	}

	/**
	 * The screen of type started last, its data loaded.
	 */
	static <T extends Activity> T open(Class<T> type) throws Exception {
		T screen = next(type);
		// Settling here lets the screen's load requests finish, so callers can read its views at
		// once.
		StartApp.settle();
		return screen;
	}

	/**
	 * The screen of type opened again (as before when given, else by a plain intent), its data
	 * loaded.
	 */
	static <T extends Activity> T open(Class<T> type, Activity before) throws Exception {
		// Reusing before's intent keeps the extras the screen was first started with. With null,
		// the screen is built from Robolectric's default intent.
		T screen = before == null ? Robolectric.buildActivity(type).setup().get()
				: Robolectric.buildActivity(type, before.getIntent()).setup().get();
		StartApp.settle();
		return screen;
	}

	private static void save(Activity screen, int saveBtn) throws Exception {
		click(screen, saveBtn);
		StartApp.settle();
		// A finishing screen counts as saved. The message carries the toast, so a refused save
		// shows the screen's reason.
		assertTrue("saved: " + toast(), screen.isFinishing());
	}

	/**
	 * Opens the place list of field and picks its row-th place (the county is then picked too).
	 */
	private static void pickPlace(LivingCitySetActivity screen, int field, int row) throws Exception {
		click(screen, field);
		StartApp.settle();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.popupList)).getChildAt(row).performClick();
		// Only a city pick goes on to the county, always row 0. A province pick stops after its
		// own row.
		if (field == R.id.cityInp) {
			pickPlace(screen, R.id.countyInp, 0);
		}
	}

	private static void addInterest(InterestSettingsActivity screen, String title) throws Exception {
		type(screen, R.id.interestedInInp, title);
		click(screen, R.id.addInterestedIn);
		StartApp.settle();
	}

	/**
	 * In the folder list: the first folder, its first count photos (the newest), done.
	 */
	static void pickPhotos(UserPhotoUploadDirsActivity folders, int count) throws Exception {
		StartApp.settle();
		((GridView) folders.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		UserPhotoUploadDirPhotosActivity photos = next(UserPhotoUploadDirPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		// Taps the pick button on positions 0 to count-1. Each view is made fresh by the grid's
		// adapter.
		for (int i = 0; i < count; i++) {
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.unpickedBtn).performClick();
		}
		click(photos, R.id.finishBtn);
	}

	static void payDeposit(DepositSettingsActivity deposit) throws Exception {
		// Picks the first deposit option, which opens the pay window. Alipay is always the method
		// chosen.
		click(deposit, R.id.dep1);
		Dialog payWindow = ShadowDialog.getLatestDialog();
		payWindow.findViewById(R.id.alipayWrapper).performClick();
		StartApp.settle();
	}

	static String text(Activity screen, int id) {
		View view = screen.findViewById(id);
		// The cast fails if the id is not a TextView, so the helper works only for text fields.
		return ((TextView) view).getText().toString();
	}
}
