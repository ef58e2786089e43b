/*
 * Drives the login screens under Robolectric with the DeviceTabs tab host shadows, each test
 * starting from TestUsers.freshStart(). The first test logs in through the profile tab's login
 * box, logs out from settings and then deletes a second account; the second expects each social
 * sign-in button to end in a cancel toast; the third checks the terms tick and a too short
 * password.
 */
package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.logIn;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.submit;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.profile.PassActivity;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Log in and out: LoginActivity from the profile tab's login box, logout and account
 * deletion from SettingsActivity, and the social sign-in buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@Test
	public void logsInShowsTheUserLogsOutAndDeletesTheAccount() throws Exception {
		// TestUsers.logIn returns the user's id, which the later login through the form must put
		// back into AppConst.userState; logging out at once makes the profile tab offer the login
		// box.
		long uid = TestUsers.logIn("小红");
		TestUsers.logOut();
		ProfileHomeActivity profile = profileTab();
		click(profile, R.id.loginSignUpBox);
		LoginActivity login = next(LoginActivity.class);
		// pickIcon ticks the terms box; without it a submit only shows the terms toast, as
		// untickedTermsAndBadPasswordSendNothing checks.
		click(login, R.id.pickIcon);
		logIn(login, "小红", "wrong_1");
		assertEquals("用户名或密码错误", toast());
		logIn(login, "小红", "secret_1");
		assertEquals("登录成功", toast());
		started(TabMainActivity.class);
		assertEquals(uid, AppConst.userState.getUserId());

		profile = profileTab();
		assertEquals("小红", ((TextView) profile.findViewById(R.id.userName)).getText().toString());
		assertEquals(View.GONE, profile.findViewById(R.id.loginSignUpBox).getVisibility());

		// Log out: the stand-in no longer knows the app as 小红, and the tab offers the login box.
		PassActivity openBefore = Robolectric.buildActivity(PassActivity.class).setup().get();
		click(profile, R.id.accountSettings);
		SettingsActivity settings = next(SettingsActivity.class);
		click(settings, R.id.logoutWrap);
		// The logout row asks in a dialog; actConfirm confirms it, and TabMainActivity is expected
		// to be started next.
		clickInDialog(R.id.actConfirm);
		StartApp.settle();
		started(TabMainActivity.class);
		assertFalse(AppConst.userState.isLoggedIn());
		// A newly built SettingsActivity hides its logout row once no one is logged in.
		assertFalse(Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.logoutWrap).isShown());
		// The password form opened while still logged in is submitted after logout and is expected
		// to send the user to LoginActivity.
		type(openBefore, R.id.passInp, "secret_2");
		type(openBefore, R.id.repassInp, "secret_2");
		click(openBefore, R.id.submit);
		StartApp.settle();
		started(LoginActivity.class);
		assertEquals(View.VISIBLE, profileTab().findViewById(R.id.loginSignUpBox).getVisibility());

		// Delete account: the name can't log in any more.
		TestUsers.logIn("小刚");
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.id.deleteAccount);
		clickInDialog(R.id.actConfirm);
		StartApp.settle();
		started(TabMainActivity.class);
		assertFalse(AppConst.userState.isLoggedIn());
		// The LoginActivity from the start of the test is reused with its terms box still ticked,
		// so only the deleted account can make this login fail.
		logIn(login, "小刚", "secret_1");
		assertEquals("用户名或密码错误", toast());
	}

	@Test
	public void socialSignInEndsCancelled() throws Exception {
		// Terms are ticked first; the sign-up options screen's Weibo row asks in a dialog, and
		// cancelling it gives the same toast as the Weibo button.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.pickIcon);
		click(login, R.id.qqBtn);
		StartApp.settle();
		assertEquals("操作已取消", toast());
		click(login, R.id.weiboBtn);
		StartApp.settle();
		assertEquals("微博授权取消", toast());

		click(login, R.id.signupBtn);
		LoginOptionsActivity options = next(LoginOptionsActivity.class);
		click(options, R.id.weiboWrap);
		clickInDialog(R.id.actCancel);
		StartApp.settle();
		assertEquals("微博授权取消", toast());
	}

	@Test
	public void untickedTermsAndBadPasswordSendNothing() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.userNameInp, "小红");
		type(login, R.id.passInp, "secret_1");
		submit(login);
		assertEquals("请先阅读并同意用户协议和隐私政策", toast());
		click(login, R.id.pickIcon);
		// A three-character password gets the same toast as a wrong one, and no login is left
		// underway.
		type(login, R.id.passInp, "abc");
		submit(login);
		assertEquals("用户名或密码错误", toast());
		assertFalse(AppConst.userState.getIsLogining());
	}

	/**
	 * TabMainActivity started anew, its profile tab shown, and that tab's requests done.
	 */
	private static ProfileHomeActivity profileTab() throws Exception {
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		// Tab index 4 must hold ProfileHomeActivity, which the instanceof check proves before the
		// cast.
		main.getTabHost().setCurrentTab(4);
		StartApp.settle();
		assertTrue(main.getCurrentActivity() instanceof ProfileHomeActivity);
		return (ProfileHomeActivity) main.getCurrentActivity();
	}
}
