/*
 * Builds notices on the server through TestUsers and the message web service, then reads them
 * through the tab host, the notice center and the user's notice list. Lists are read through their
 * adapters with fresh row views, and the end of a list is reached by calling the screen's own
 * scroll listener rather than by real scrolling, with StartApp.settle() called before the new row
 * count is asserted.
 */
package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.buy.CheckoutTest;
import com.xyz.together.profile.MyNoticesActivity;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.order.OrderToActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A follow, messages and a comment on the user's post make notices to the user; the
 * profile tab counts the unread ones; the notice center lists them newest first and loads the page
 * past the first 20 when scrolled to its end; then none is unread, and the user's notice list
 * shows them again, the comment's opening the post. An order makes one that opens the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class NoticesTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// Every test starts with the system-message flag unset in the shared user state.
		AppConst.userState.setSysMessageChecked(false);
	}

	@Test
	public void followAndMessagesAreNoticedCountedAndListedPageByPage() throws Exception {
		long ann = TestUsers.logIn("ann");
		String post = TestUsers.ask("/tweets/additem", "title", "my bike").getString("item_id");
		// publish returns the lamp's product id, which bob then checks out once to make the order
		// notice.
		String lamp = CheckoutTest.publish("lamp", "tx", "66", "");
		TestUsers.logIn("bob");
		String order = TestUsers.ask("/app/checkout", "pro_id", lamp, "quantity", "1").getString("order_id");
		TestUsers.ask("/users/item/follow", "user_id", "" + ann);
		// Bob sends 21 messages, one more than a page of 20, so the list needs a second page.
		for (int i = 1; i <= 21; i++) {
			new SendMsgWS().request(RuntimeEnvironment.getApplication(), null, "1", "" + ann, "hi " + i);
		}
		TestUsers.ask("/tweets/addtweetreply", "item_id", post, "detail", "nice bike");
		TestUsers.logInAgain("ann");

		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		assertTrue(Screens.text(main, R.id.mineTab).endsWith("●"));
		click(main, R.id.mineTab);
		StartApp.settle();
		ProfileHomeActivity home = (ProfileHomeActivity) main.getCurrentActivity();
		// One order, one follow, 21 messages and one comment make 24 unread notices, shown as +24.
		assertEquals("+24", Screens.text(home, R.id.myNewSysMsgStats));

		click(home, R.id.noticeBox);
		NoticeCenterActivity center = next(NoticeCenterActivity.class);
		StartApp.settle();
		assertEquals(20, rows(center));
		// Newest first: the comment is row 0, messages hi 21 down to hi 1 are rows 1 to 21, the
		// follow is row 22 and the order, made first, is row 23.
		assertEquals("bob 评论了你的帖子：nice bike", row(center, 0).getText().toString());
		assertEquals("bob 给你发了一条消息：hi 21", row(center, 1).getText().toString());
		scrollToEnd(center);
		// The second page adds the last 4 of the 24.
		assertEquals(24, rows(center));
		assertEquals("bob 关注了你", row(center, 22).getText().toString());

		main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		// Opening the notice center left none unread, so a new tab host shows no ● on the profile
		// tab.
		assertFalse(Screens.text(main, R.id.mineTab).contains("●"));
		click(main, R.id.mineTab);
		StartApp.settle();
		click(main.getCurrentActivity(), R.id.myNoticesBox);
		MyNoticesActivity mine = next(MyNoticesActivity.class);
		StartApp.settle();
		assertEquals(20, rows(mine));
		scrollToEnd(mine);
		assertEquals("bob 关注了你", row(mine, 22).getText().toString());
		((View) row(mine, 0).getParent()).findViewById(R.id.viewOrderItem).performClick();
		assertEquals(post, started(TweetActivity.class).getStringExtra("item_id"));
		assertEquals("bob 下了订单：lamp", row(mine, 23).getText().toString());
		((View) row(mine, 23).getParent()).findViewById(R.id.viewOrderItem).performClick();
		assertEquals(order, started(OrderToActivity.class).getStringExtra("order_id"));
	}

	@Test
	public void noticeCenterNeedsALogin() throws Exception {
		// Without a login the notice center opens LoginActivity with a tip asking the user to log
		// in.
		Robolectric.buildActivity(NoticeCenterActivity.class).setup();
		assertEquals("请先登录你的帐户", started(LoginActivity.class).getStringExtra("tip"));
	}

	private static int rows(ListActivity screen) {
		return screen.getListAdapter().getCount();
	}

	/**
	 * The text of the notice at position.
	 */
	private static TextView row(ListActivity screen, int position) {
		// A null convertView builds a new row each call, so no recycled row's text is read.
		View row = screen.getListAdapter().getView(position, null, screen.getListView());
		return (TextView) row.findViewById(R.id.msgText);
	}

	/**
	 * The list scrolled until its last row (the loading footer) shows, and stopped there.
	 */
	private static void scrollToEnd(ListActivity screen) throws Exception {
		ListView list = screen.getListView();
		// Passing first visible 0 and a visible count equal to the total tells the screen its last
		// row is shown; the idle state then follows, as after a stopped scroll.
		int shown = list.getAdapter().getCount();
		((AbsListView.OnScrollListener) screen).onScroll(list, 0, shown, shown);
		((AbsListView.OnScrollListener) screen).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StartApp.settle();
	}
}
