package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.submit;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.StartApp;
import com.xyz.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign up: by email (SignUpActivity) and by phone (SignUpByMobileOrSnsActivity), both
 * opened from LoginActivity's sign-up options, then FinishSignupActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@Test
	public void signsUpByEmailAndByPhoneThenFinishes() throws Exception {
		// LoginActivity is built only for its sign-up button.
		click(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.signupBtn);
		LoginOptionsActivity options = next(LoginOptionsActivity.class);
		click(options, R.id.emailWrap);
		SignUpActivity byEmail = next(SignUpActivity.class);
		type(byEmail, R.id.nickNameInp, "小明");
		type(byEmail, R.id.userNameInp, "ming@example.com");
		type(byEmail, R.id.passInp, "secret_1");
		submit(byEmail);
		// The terms are not ticked, so the sign-up is refused before anything is sent; pickIcon
		// then ticks them.
		assertEquals("请先阅读并同意用户协议和隐私政策", toast());
		click(byEmail, R.id.pickIcon);
		submit(byEmail);
		StartApp.settle();
		assertEquals("注册成功", toast());
		// Pops the TabMainActivity intent so that later started() calls see only newer starts.
		started(TabMainActivity.class);
		assertEquals("小明", AppConst.userState.getUserName());

		// The same email and password, kept by the sign-up, log in.
		TestUsers.logOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("ming@example.com", ((TextView) login.findViewById(R.id.userNameInp)).getText().toString());
		// Only the terms are ticked here; the name and password come from what the sign-up kept.
		click(login, R.id.pickIcon);
		submit(login);
		StartApp.settle();
		assertEquals("登录成功", toast());
		assertEquals("小明", AppConst.userState.getUserName());

		// That email can't sign up again.
		SignUpActivity again = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(again, R.id.nickNameInp, "小亮");
		type(again, R.id.userNameInp, "ming@example.com");
		type(again, R.id.passInp, "secret_2");
		click(again, R.id.pickIcon);
		submit(again);
		StartApp.settle();
		// trim because the reply's message may carry surrounding whitespace.
		assertEquals("该用户名已被注册", toast().trim());

		// By phone, with the code sent to it; a wrong code is refused.
		TestUsers.logIn("小红");
		// The options screen from the start is still open and opens the phone sign-up.
		click(options, R.id.mobileWrap);
		SignUpByMobileOrSnsActivity byPhone = next(SignUpByMobileOrSnsActivity.class);
		type(byPhone, R.id.mobileInp, "13800000001");
		click(byPhone, R.id.getVerifyCode);
		StartApp.settle();
		assertEquals("已发送", toast());
		type(byPhone, R.id.verifyCodeInp, "12345");
		type(byPhone, R.id.passInp, "secret_3");
		click(byPhone, R.id.pickIcon);
		submit(byPhone);
		StartApp.settle();
		assertEquals("验证码错误", toast());
		type(byPhone, R.id.verifyCodeInp, StubServer.verifyCode("13800000001", "signup"));
		// The terms stay ticked from the failed try, so only the code changes.
		submit(byPhone);
		StartApp.settle();
		assertEquals("注册成功", toast());
		started(TabMainActivity.class);
		assertEquals("13800000001", AppConst.userState.getUserPhone());

		// The new user is offered the others, newest first, and saves gender and profession.
		FinishSignupActivity finish = Robolectric.buildActivity(FinishSignupActivity.class,
				new Intent().putExtra("user_id", "" + AppConst.userState.getUserId())).setup().get();
		StartApp.settle();
		LinearLayout users = (LinearLayout) finish.findViewById(R.id.usersWrapper);
		// Two rows, 小红 then 小明, newest first.
		assertEquals(2, users.getChildCount());
		assertEquals("小红", ((TextView) users.getChildAt(0).findViewById(R.id.userName1)).getText().toString());
		assertEquals("小明", ((TextView) users.getChildAt(1).findViewById(R.id.userName1)).getText().toString());
		type(finish, R.id.professionsInp, "工程师");
		click(finish, R.id.finishBtn);
		// A profession alone is not enough, and a gender must be picked.
		assertEquals("请选择性别", toast());
		click(finish, R.id.genderFemale);
		click(finish, R.id.finishBtn);
		StartApp.settle();
		started(TabMainActivity.class);
	}

	@Test
	public void inputMistakesAreShownBeforeSending() throws Exception {
		SignUpActivity byEmail = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		click(byEmail, R.id.pickIcon);
		type(byEmail, R.id.nickNameInp, "小明");
		// No @ in the address.
		type(byEmail, R.id.userNameInp, "ming.example.com");
		type(byEmail, R.id.passInp, "secret_1");
		submit(byEmail);
		assertEquals("邮箱格式错误", toast());
		type(byEmail, R.id.userNameInp, "ming@example.com");
		// Three characters, below the six the rule needs.
		type(byEmail, R.id.passInp, "abc");
		submit(byEmail);
		assertEquals("密码必须为6-16位的数字、字母或'_'组合", toast());

		SignUpByMobileOrSnsActivity byPhone = Robolectric.buildActivity(SignUpByMobileOrSnsActivity.class,
				new Intent().putExtra("type", AppConst.MOBILE)).setup().get();
		// Empty phone, refused before any request.
		click(byPhone, R.id.getVerifyCode);
		assertEquals("请输入正确的手机号", toast());
		click(byPhone, R.id.pickIcon);
		type(byPhone, R.id.mobileInp, "13800000001");
		type(byPhone, R.id.passInp, "secret_1");
		submit(byPhone);
		assertEquals("请输入验证码", toast());
	}
}
