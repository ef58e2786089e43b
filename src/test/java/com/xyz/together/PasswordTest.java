package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.logIn;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.submit;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.stub.server.StubServer;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.LivingCitySetActivity;
import com.xyz.together.profile.PassActivity;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.SettingsActivity;
import com.xyz.together.webservice.endpoint.SignUpWS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Binding a phone (BindMobileActivity) and changing the password (PassActivity) from
 * the profile, and recovering it by phone or email (FindPassActivity, FindPassCodeActivity,
 * FindPassResetActivity) from LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class PasswordTest {
	// Bound in the first test only; the store reset before inputMistakesAreShownBeforeSending has
	// no user with it, hence 该手机号未注册 there.
	private static final String PHONE = "13900000002";

	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@After
	public void tearDown() {
		// AppConst.userState is static and outlives the test, so user_cert goes back to 0 to keep
		// the bind-first rule of the first test from reaching the others.
		AppConst.userState.setUserCert(0);
	}

	@Test
	public void bindsPhoneChangesAndRecoversPassword() throws Exception {
		// TestUsers.logIn signs up a new user with no phone and password secret_1, and the
		// nickname 小刚 is the name logged in with at the end.
		TestUsers.logIn("小刚");
		// The seed's configuration (user_cert 0) lets a user without a phone set their city; once it
		// asks certified users to bind a phone first (1), a start reads that.
		click(Screens.profileTab(), R.id.editLocation);
		// started() pops this intent, so the later next(BindMobileActivity.class) sees only what
		// the second tap starts.
		started(LivingCitySetActivity.class);
		StubServer.setUserCert("1");
		ProfileHomeActivity profile = Screens.profileTab();
		click(profile, R.id.editLocation);
		// With user_cert 1 and no phone, the same tap now opens the bind screen instead of the
		// city one.
		BindMobileActivity bind = next(BindMobileActivity.class);
		type(bind, R.id.mobileInp, PHONE);
		click(bind, R.id.getVerifyCode);
		StartApp.settle();
		assertEquals("已发送", toast());
		// The stub gives back the code it issued to PHONE for the bind purpose.
		type(bind, R.id.verifyCodeInp, StubServer.verifyCode(PHONE, "bind"));
		click(bind, R.id.submitBtn);
		StartApp.settle();
		assertEquals("手机号绑定成功", toast());
		assertTrue(bind.isFinishing());
		// The same profile screen, not restarted, now lets the bound user through to the city
		// screen.
		click(profile, R.id.editLocation);
		started(LivingCitySetActivity.class);

		click(profile, R.id.accountSettings);
		SettingsActivity settings = next(SettingsActivity.class);
		click(settings, R.id.chgPassWrap);
		PassActivity pass = next(PassActivity.class);
		// The two fields differ, so the first submit is refused, and its toast is read without
		// StartApp.settle.
		type(pass, R.id.passInp, "newpass1");
		type(pass, R.id.repassInp, "newpass2");
		click(pass, R.id.submit);
		assertEquals("两次输入的密码不一致", toast());
		type(pass, R.id.repassInp, "newpass1");
		click(pass, R.id.submit);
		StartApp.settle();
		assertEquals("密码设置成功", toast());

		// Recovery by the bound phone; a wrong code is refused.
		TestUsers.logOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.findPass);
		FindPassActivity find = next(FindPassActivity.class);
		type(find, R.id.mobileInp, PHONE);
		click(find, R.id.getVerifyCode);
		StartApp.settle();
		// Success is shown in the findResult view, not as a toast.
		assertEquals("验证码已发送到你的手机，请查收", ((TextView) find.findViewById(R.id.findResult)).getText().toString());
		click(find, R.id.codeInpBtn);
		FindPassCodeActivity code = next(FindPassCodeActivity.class);
		// A code the stub did not issue; the screen stays open, so the right code is typed on the
		// same instance.
		type(code, R.id.codeInp, "12345");
		click(code, R.id.submitBtn);
		StartApp.settle();
		assertEquals("验证码错误", toast());
		// The code issued for the forgot purpose; after the reset, LoginActivity is started.
		resetWithCode(code, StubServer.verifyCode(PHONE, "forgot"));

		login = next(LoginActivity.class);
		click(login, R.id.pickIcon);
		// The password set on PassActivity was replaced by the reset, so it is refused.
		logIn(login, "小刚", "newpass1");
		assertEquals("用户名或密码错误", toast());
		logIn(login, "小刚", "reset_22");
		assertEquals("登录成功", toast());
	}

	@Test
	public void recoversByEmail() throws Exception {
		// Signed up directly with a fixed email, unlike TestUsers.logIn whose address is random,
		// so the address can be typed into FindPassActivity; nobody is logged in.
		Message signUp = new Message();
		MsgWrapper.wrap(new SignUpWS().request(RuntimeEnvironment.getApplication(), "gang@example.com", "小刚", "secret_1",
				"", "", null, null, null), signUp);
		assertEquals(LesConst.YES, signUp.what);

		FindPassActivity find = Robolectric.buildActivity(FindPassActivity.class).setup().get();
		click(find, R.id.byEmail);
		type(find, R.id.userNameInp, "gang@example.com");
		click(find, R.id.submitBtn);
		StartApp.settle();
		assertEquals("重置密码的邮件已发送到你的邮箱，请查收", ((TextView) find.findViewById(R.id.findResult)).getText().toString());
		click(find, R.id.codeInpBtn);
		// The email recovery reuses the same code and reset screens, with the code the stub issued
		// to the address.
		resetWithCode(next(FindPassCodeActivity.class), StubServer.verifyCode("gang@example.com", "forgot"));

		LoginActivity login = next(LoginActivity.class);
		click(login, R.id.pickIcon);
		logIn(login, "gang@example.com", "reset_22");
		assertEquals("登录成功", toast());
	}

	@Test
	public void inputMistakesAreShownBeforeSending() throws Exception {
		FindPassActivity find = Robolectric.buildActivity(FindPassActivity.class).setup().get();
		// An empty phone is refused at once, with no StartApp.settle.
		click(find, R.id.getVerifyCode);
		assertEquals("请输入正确的手机号", toast());
		click(find, R.id.submitBtn);
		assertEquals("请输入正确的邮箱地址", toast());
		type(find, R.id.mobileInp, PHONE);
		click(find, R.id.getVerifyCode);
		StartApp.settle();
		assertEquals("该手机号未注册", toast());

		FindPassCodeActivity code = Robolectric.buildActivity(FindPassCodeActivity.class).setup().get();
		click(code, R.id.submitBtn);
		assertEquals("请输入验证码", toast());

		FindPassResetActivity reset = Robolectric.buildActivity(FindPassResetActivity.class).setup().get();
		click(reset, R.id.submitBtn);
		assertEquals("请输入新密码", toast());
		type(reset, R.id.newPassInp, "abc");
		click(reset, R.id.submitBtn);
		assertEquals("密码须为6到20位字母或数字", toast());
		type(reset, R.id.newPassInp, "reset_22");
		type(reset, R.id.newPassInpConfirm, "reset_23");
		click(reset, R.id.submitBtn);
		assertEquals("两次输入的密码不一致", toast());

		BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class).setup().get();
		// 31 digits with a code filled in, so length is the only check left to fail.
		type(bind, R.id.mobileInp, "1234567890123456789012345678901");
		type(bind, R.id.verifyCodeInp, "123456");
		click(bind, R.id.submitBtn);
		assertEquals("手机号太长", toast());
	}

	/**
	 * Submits the code and, on FindPassResetActivity, the new password reset_22 twice.
	 */
	private static void resetWithCode(FindPassCodeActivity code, String verifyCode) throws Exception {
		type(code, R.id.codeInp, verifyCode);
		click(code, R.id.submitBtn);
		// Waits for the code check so that the FindPassResetActivity it starts is there for
		// next().
		StartApp.settle();
		FindPassResetActivity reset = next(FindPassResetActivity.class);
		type(reset, R.id.newPassInp, "reset_22");
		type(reset, R.id.newPassInpConfirm, "reset_22");
		click(reset, R.id.submitBtn);
		StartApp.settle();
		assertEquals("密码已重置，请用新密码登录", toast());
	}
}
