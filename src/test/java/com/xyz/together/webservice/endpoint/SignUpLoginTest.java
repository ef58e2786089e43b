package com.xyz.together.webservice.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Message;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A user signs up through SignUpWS, then logs in through SilentLoginWS with the same name and
 * password; a wrong password is refused. Runs against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpLoginTest {
	@Before
	public void startServer() throws Exception {
		// The server is started once and kept running, which is why the test signs up with a fresh
		// email.
		StubServer.ensureStarted();
	}

	@Test
	public void signedUpUserLogsInAndWrongPasswordIsRefused() {
		// A fresh name, so a server kept running from an earlier run doesn't know it yet.
		String email = "u" + System.nanoTime() + "@example.com";

		Message signUp = wrap(new SignUpWS().request(RuntimeEnvironment.getApplication(), email, "小明", "secret_1",
				"", "", null, null, null));
		assertEquals(LesConst.YES, signUp.what);

		Message login = wrap(new SilentLoginWS().request(email, "secret_1", null));
		assertEquals(LesConst.YES, login.what);
		assertEquals("小明", login.getData().getString("uname"));

		Message refused = wrap(new SilentLoginWS().request(email, "secret_2", null));
		assertEquals(LesConst.NO, refused.what);
		// A refused login still carries a message under SIGNIN.
		assertFalse(refused.getData().getString(LesConst.SIGNIN).isEmpty());
	}

	/**
	 * Turns the raw reply into a Message, so what and the data are read as the app reads them.
	 */
	private static Message wrap(String result) {
		Message msg = new Message();
		MsgWrapper.wrap(result, msg);
		return msg;
	}
}
