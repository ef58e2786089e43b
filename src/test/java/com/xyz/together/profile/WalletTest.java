package com.xyz.together.profile;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.AboutDigitalActivity;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.AboutPromotionActivity;
import com.xyz.together.JoinAsSponsorActivity;
import com.xyz.together.R;
import com.xyz.together.SponsorPageActivity;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;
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
 * Job 27: the wallet and its records, membership bought through the pay stand-in, and the
 * certification requests, from the profile tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class WalletTest {
	private ProfileHomeActivity profile;

	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		TestUsers.logIn("钱包");
		Robolectric.buildActivity(TabMainActivity.class).setup();
		StartApp.settle();
		profile = Robolectric.buildActivity(ProfileHomeActivity.class).setup().get();
		StartApp.settle();
	}

	@After
	public void tearDown() {
		PayTask.setResultForTests(null);
	}

	@Test
	public void walletMembershipAndCertification() throws Exception {
		click(profile, R.id.walletBox);
		MyWalletActivity wallet = next(MyWalletActivity.class);
		StartApp.settle();
		assertEquals("0.00", text(wallet, R.id.moneyVal));
		click(wallet, R.id.withdrawBtn);
		assertEquals("余额不足，暂不能提现", toast());
		click(wallet, R.id.withdrawHistory);
		MyTransactionRecordsActivity records = next(MyTransactionRecordsActivity.class);
		StartApp.settle();

		click(profile, R.id.myMembershipBox);
		MembershipActivity membership = next(MembershipActivity.class);
		StartApp.settle();
		assertEquals(View.GONE, membership.findViewById(R.id.expireTime).getVisibility());

		click(profile, R.id.memberNoticeBox);
		OpenMembershipActivity open = next(OpenMembershipActivity.class);
		StartApp.settle();
		click(open, R.id.membership2);
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		click(open, R.id.openMembership);
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		StartApp.settle();
		MembershipOpenedActivity opened = next(MembershipOpenedActivity.class);
		StartApp.settle();
		assertEquals(1, AppConst.userState.getIsMember());
		click(profile, R.id.myMembershipBox);
		membership = next(MembershipActivity.class);
		StartApp.settle();
		assertEquals(View.VISIBLE, membership.findViewById(R.id.expireTime).getVisibility());
		assertTrue(text(membership, R.id.expireTime).endsWith(LocalDate.now().plusMonths(3).toString()));

		click(profile, R.id.myCertBox);
		StartCertActivity cert = next(StartCertActivity.class);
		StartApp.settle();
		click(cert, R.id.saveBtn);
		assertEquals("请上传头像", toast());
	}

	/**
	 * The screens only a search, a shop or a broker opens, or none: they open and show.
	 */
	@Test
	public void aboutAndSponsorScreensOpen() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		StartApp.settle();
		click(search, R.id.optsBtnBox);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupOpt5).performClick();
		AboutMembershipActivity about = next(AboutMembershipActivity.class);
		StartApp.settle();
		assertFalse(about.isFinishing());
		Robolectric.buildActivity(AboutDigitalActivity.class).setup();
		Robolectric.buildActivity(AboutPromotionActivity.class).setup();
		Intent article = new Intent().putExtra("article_title", "赞助");
		SponsorPageActivity sponsor = Robolectric.buildActivity(SponsorPageActivity.class, article).setup().get();
		click(sponsor, R.id.applyBox);
		next(JoinAsSponsorActivity.class);
		MyBalanceActivity balance = Robolectric.buildActivity(MyBalanceActivity.class, new Intent().putExtra("type", "tx")).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
