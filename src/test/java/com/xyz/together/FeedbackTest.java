/*
 * Robolectric tests of work sheets and feedback. Each test starts from TestUsers.freshStart, with
 * no one logged in until a test logs a user in. The form's refusals are read back as toasts, one
 * per save, so the asserted order is the order in which the form checks its fields. A work sheet
 * belongs to whoever filed it: another user who opens its item_id gets a not-found text instead of
 * the sheet.
 */
package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.profileTab;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.profile.AddFeedbackActivity;
import com.xyz.together.profile.MyFeedbackActivity;
import com.xyz.together.profile.MyFeedbacksActivity;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.SettingsActivity;
import com.xyz.together.tweet.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user files two work sheets from the profile tab (an order question, confirmed without
 * an order since they have none, and a bug report, after the form's own refusals), finds both in
 * their list, opens one and urges it; a feedback is sent from the search screen's menu; the help,
 * contact and more-apps screens open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class FeedbackTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	// Two sheets filed from the profile tab, then the list, one sheet, and urging it.
	@Test
	public void workSheetsAreFiledListedShownAndUrged() throws Exception {
		TestUsers.logIn("cai");
		ProfileHomeActivity home = profileTab();
		click(home, R.id.workFormBox);
		AddFeedbackActivity form = next(AddFeedbackActivity.class);
		// Each save shows the first field still missing, in this order: type, second-level
		// category, description.
		click(form, R.id.saveBtn);
		assertEquals("请选择问题类型", toast());
		click(form, R.id.ordersTab);
		click(form, R.id.saveBtn);
		assertEquals("请选择二级分类", toast());
		click(form, R.id.orderQueryBtn);
		click(form, R.id.saveBtn);
		assertEquals("请填写问题描述", toast());
		click(form, R.id.pickAnOrder);
		StartApp.settle();
		// The user has no orders, so picking one leaves the field empty.
		assertEquals("", text(form, R.id.pickAnOrder));
		type(form, R.id.feedbackDesc, "where is my parcel");
		click(form, R.id.saveBtn);
		// With no order, a tip dialog asks for confirmation; confirming submits the sheet anyway.
		assertEquals("你还没有订单", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText());
		clickInDialog(R.id.actConfirm);
		StartApp.settle();
		assertEquals("提交成功", toast());
		assertTrue(form.isFinishing());

		// home is the same profile screen, so clicking it again opens a new form.
		click(home, R.id.workFormBox);
		form = next(AddFeedbackActivity.class);
		click(form, R.id.bugReportTab);
		type(form, R.id.feedbackDesc, "the app closes");
		click(form, R.id.saveBtn);
		StartApp.settle();
		assertEquals("提交成功", toast());

		click(home, R.id.myWorkSheetsBox);
		MyFeedbacksActivity sheets = next(MyFeedbacksActivity.class);
		StartApp.settle();
		ViewGroup rows = (ViewGroup) sheets.findViewById(R.id.resultListBox);
		// Newest first: the bug report is row 0 and the order question row 1, still pending.
		assertEquals(2, rows.getChildCount());
		assertEquals("the app closes", text(rows.getChildAt(0), R.id.itemDesc));
		assertEquals("程序错误", text(rows.getChildAt(0), R.id.itemType));
		assertEquals("待处理", text(rows.getChildAt(1), R.id.itemStatus));
		rows.getChildAt(1).performClick();
		MyFeedbackActivity sheet = next(MyFeedbackActivity.class);
		StartApp.settle();
		assertEquals("订单问题", text(sheet, R.id.itemType));
		assertEquals("订单查询", text(sheet, R.id.itemSubtype));
		assertEquals("where is my parcel", text(sheet, R.id.noteText));
		click(sheet, R.id.quickItem);
		StartApp.settle();
		assertEquals("已催办", toast());
		// Building the screen again from the same intent reloads the sheet; after urging,
		// noticeTime shows a timestamp of the form four-digit year, month, day, hours, minutes,
		// seconds.
		sheet = Robolectric.buildActivity(MyFeedbackActivity.class, sheet.getIntent()).setup().get();
		StartApp.settle();
		assertTrue(text(sheet, R.id.noticeTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void feedbackIsSentFromTheSearchMenuAndHelpScreensOpen() throws Exception {
		// Nobody is logged in, so this feedback is sent as a visitor, with a mail address.
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		click(main, R.id.discoverTab);
		StartApp.settle();
		click(main.getCurrentActivity(), R.id.seeMorePostList);
		SearchActivity search = next(SearchActivity.class);
		StartApp.settle();
		click(search, R.id.optsBtnBox);
		// Option 4 of the search screen's popup menu opens FeedbackActivity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupOpt4).performClick();
		FeedbackActivity feedback = next(FeedbackActivity.class);
		type(feedback, R.id.feedbackMail, "fan@example.com");
		click(feedback, R.id.saveBtn);
		// A mail address alone is refused; the content is required.
		assertEquals("请填写反馈内容", toast());
		type(feedback, R.id.feedbackDesc, "more channels please");
		click(feedback, R.id.saveBtn);
		StartApp.settle();
		assertEquals("提交成功", toast());

		TestUsers.logIn("dan");
		ProfileHomeActivity home = profileTab();
		click(home, R.id.contactUs);
		next(ContactUsActivity.class);
		click(home, R.id.moreAppsBox);
		next(MoreAppsActivity.class);
		click(home, R.id.feedbackBox);
		started(AddFeedbackActivity.class);
		click(home, R.id.noticeBtn);
		started(NoticeCenterActivity.class);
		click(home, R.id.shareAppBox);
		// Sharing goes through a chooser intent; the wrapped intent's text ends with the apk path.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("apps/Together.apk"));
		click(home, R.id.accountSettings);
		// The help screen is reached through the account settings.
		click(next(SettingsActivity.class), R.id.helpWrap);
		HelpActivity help = next(HelpActivity.class);
		click(help, R.id.followUsBox);
		next(ContactUsActivity.class);
		click(help, R.id.queryBox);
		started(MyFeedbacksActivity.class);
	}

	// A logged-out visitor is sent to log in, and a sheet can't be opened by another user.
	@Test
	public void workSheetsAreTheirFilersOwn() throws Exception {
		Robolectric.buildActivity(MyFeedbacksActivity.class).setup();
		StartApp.settle();
		started(LoginActivity.class);

		TestUsers.logIn("eve");
		AddFeedbackActivity form = Robolectric.buildActivity(AddFeedbackActivity.class).setup().get();
		click(form, R.id.othersTab);
		type(form, R.id.feedbackDesc, "hello");
		click(form, R.id.saveBtn);
		StartApp.settle();
		MyFeedbacksActivity sheets = Robolectric.buildActivity(MyFeedbacksActivity.class).setup().get();
		StartApp.settle();
		// Each row's tag holds the sheet's item_id, the value MyFeedbackActivity takes as its
		// "item_id" extra.
		String eves = (String) ((ViewGroup) sheets.findViewById(R.id.resultListBox)).getChildAt(0).getTag();

		TestUsers.logIn("fay");
		// fay opens eve's sheet by its id and gets the not-found text instead of the sheet.
		MyFeedbackActivity sheet = Robolectric.buildActivity(MyFeedbackActivity.class,
				new Intent().putExtra("item_id", eves)).setup().get();
		StartApp.settle();
		assertEquals("该工单不存在", text(sheet, R.id.loadFailedText));
	}
}
