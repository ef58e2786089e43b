/*
 * Checks that the membership pay flow starts the membership screen only once the Alipay PayTask
 * reports the result string set through setResultForTests. setUp logs a user in, then builds and
 * settles the main tab screen before any test runs. The test pays twice on the same membership
 * screen through payByAlipay and reads the screen's next started activity after each payment.
 * tearDown clears the PayTask result so later tests start with no result set.
 */
package com.xyz.together.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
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
 * The pay window opened from a screen (OpenMembershipActivity) offers the pay methods of the
 * start's pay_info; an Alipay payment stays unpaid, and once the Alipay stand-in is set to paid
 * the payment is reported paid and the membership screen follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class PayTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		TestUsers.logIn("payer");
		Robolectric.buildActivity(TabMainActivity.class).setup();
		StartApp.settle();
	}

	@After
	public void tearDown() {
		// With no result set, a payment stays unpaid, as the first payment in the test shows.
		PayTask.setResultForTests(null);
	}

	@Test
	public void membershipIsOpenedOnlyOncePaid() throws Exception {
		OpenMembershipActivity screen = Robolectric.buildActivity(OpenMembershipActivity.class).setup().get();
		StartApp.settle();
		// Picks the first membership option. Its code comes back as the pro_code extra once the
		// payment is paid.
		screen.findViewById(R.id.membership1).performClick();

		payByAlipay(screen);
		assertNull("unpaid: the membership is not opened", shadowOf(screen).getNextStartedActivity());

		// From here the same screen pays again, now with a result string set.
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		payByAlipay(screen);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertNotNull("paid: the membership is opened", opened);
		assertEquals(MembershipOpenedActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("membership1_together", opened.getStringExtra("pro_code"));
	}

	private static void payByAlipay(OpenMembershipActivity screen) throws Exception {
		screen.findViewById(R.id.openMembership).performClick();
		Dialog payWindow = ShadowDialog.getLatestDialog();
		// Both pay methods must be visible each time the pay window opens.
		assertEquals(View.VISIBLE, payWindow.findViewById(R.id.alipayWrapper).getVisibility());
		assertEquals(View.VISIBLE, payWindow.findViewById(R.id.wechatWrapper).getVisibility());
		payWindow.findViewById(R.id.alipayWrapper).performClick();
		// Settle lets the payment and the handling of its result finish before the caller checks
		// for a started screen.
		StartApp.settle();
	}
}
