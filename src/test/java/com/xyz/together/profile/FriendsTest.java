/*
 * Robolectric tests of the follow, fan, friend, black-list and blocker screens, with users created
 * by TestUsers.logIn, which returns each one's id. logInAgain switches between users, so each step
 * acts as whoever logged in last, and several steps call the service directly with TestUsers.post
 * to set up follows and blocks. setUp resets state and the system-message flag; tearDown puts back
 * the pay result, membership, black list, blockers and saved login-uid file that the tests change,
 * since AppConst.userState is shared and outlives each test. The list contents are read from the
 * rows under resultListBox through names and row, and follow drives the search screen from a typed
 * name to a followed user page.
 */
package com.xyz.together.profile;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.profileTab;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.tap;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.AddressBookActivity;
import com.xyz.together.FriendSearchActivity;
import com.xyz.together.FriendSearchHintActivity;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.user.BlockersActivity;
import com.xyz.together.user.FollowListActivity;
import com.xyz.together.user.FollowerListActivity;
import com.xyz.together.user.FriendListActivity;
import com.xyz.together.user.FriendThumbActivity;
import com.xyz.together.user.UserHomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user finds others from their address book and follows them; the follows, fans and
 * friends lists (theirs and another user's) show who follows whom; a follow is taken back, a
 * friend is written to and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class FriendsTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// userState is static shared state, so the flag is reset before each test reads the
		// new-message badges.
		AppConst.userState.setSysMessageChecked(false);
	}

	@After
	public void tearDown() {
		// Clears the canned payment result that blocksAreListedUntilUnblocked sets, so later tests
		// do not get it.
		PayTask.setResultForTests(null);
		// Membership and both block lists are set in the shared userState during the block test
		// and would outlive it.
		AppConst.userState.setIsMember(0);
		AppConst.userState.setBlackList("");
		AppConst.userState.setBlockers("");
		// The block test writes Bob's id here to mimic a saved login; emptying it stops the next
		// test from picking it up.
		Utils.saveFile("log_uid.together.ini", "");
	}

	@Test
	public void followsFansAndFriendsAreListed() throws Exception {
		// Creates three users in turn; amy, logged in last, acts until logInAgain switches.
		long bob = TestUsers.logIn("bob");
		TestUsers.logIn("cat");
		long amy = TestUsers.logIn("amy");
		AddressBookActivity book = open(AddressBookActivity.class, null);
		// A new user's address book holds nobody, so the empty text shows.
		assertEquals("你的通讯录是空的", text(book, R.id.loadFailedText));
		click(book, R.id.addFriendBtn);
		FriendSearchHintActivity hint = open(FriendSearchHintActivity.class);
		follow(hint, "bob");
		follow(hint, "cat");

		click(profileTab(), R.id.followsBox);
		MyFollowsActivity follows = open(MyFollowsActivity.class);
		// Follows are listed in the order they were made.
		assertEquals("[bob, cat]", names(follows).toString());
		// On the follows list answerMsg opens a dialog whose submit is submitInteractionBtn; an
		// empty submit is refused with a toast before the text is set.
		row(follows, 0).findViewById(R.id.answerMsg).performClick();
		clickInDialog(R.id.submitInteractionBtn);
		assertEquals("请输入内容", toast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.msgInp)).setText("hi bob");
		clickInDialog(R.id.submitInteractionBtn);
		StartApp.settle();
		assertEquals("已发送", toast());
		// removeFan on the cat row takes Amy's follow of cat back after confirmation, leaving only
		// bob.
		row(follows, 1).findViewById(R.id.removeFan).performClick();
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已取消关注", toast());
		assertEquals("[bob]", names(follows).toString());

		// Bob, told of Amy's follow and message, follows his fan back, so they are friends.
		TestUsers.logInAgain(bob);
		Activity bobsHome = profileTab();
		assertEquals("+1", text(bobsHome, R.id.myNewMsgStats));
		assertEquals("+2", text(bobsHome, R.id.myNewSysMsgStats));
		click(bobsHome, R.id.followersBox);
		MyFollowersActivity fans = open(MyFollowersActivity.class);
		assertEquals("[amy]", names(fans).toString());
		// The fan's name opens Amy's page; following her back makes them friends, which the
		// friends list then shows.
		row(fans, 0).findViewById(R.id.userName).performClick();
		click(open(UserHomeActivity.class), R.id.followBtn);
		StartApp.settle();

		MyFriendsActivity friends = open(MyFriendsActivity.class, null);
		assertEquals("[amy]", names(friends).toString());
		// On the friends list the message dialog submits with finishBtn, not submitInteractionBtn,
		// and again refuses empty text.
		row(friends, 0).findViewById(R.id.answerMsg).performClick();
		clickInDialog(R.id.finishBtn);
		assertEquals("请输入私信内容", toast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.msgInp)).setText("hi amy");
		clickInDialog(R.id.finishBtn);
		StartApp.settle();
		assertEquals("消息已发送", toast());

		// user_id is passed as a String; these screens list another user's follows, fans and
		// friends.
		Intent ofAmy = new Intent().putExtra("user_id", String.valueOf(amy));
		assertEquals("[bob]", names(open(FollowListActivity.class, ofAmy)).toString());
		assertEquals("[bob]", names(open(FollowerListActivity.class, ofAmy)).toString());
		assertEquals("[bob]", names(open(FriendListActivity.class, ofAmy)).toString());
		// The "tab1" extra opens the follows tab host on its fans tab, whose current child is a
		// MyFollowersActivity.
		TabFollowsActivity tabs = open(TabFollowsActivity.class, new Intent().putExtra("tab", "tab1"));
		assertEquals("[amy]", names((MyFollowersActivity) tabs.getCurrentActivity()).toString());

		TestUsers.logInAgain(amy);
		// Amy's badge counts the private message Bob just sent.
		assertEquals("+1", text(profileTab(), R.id.myNewMsgStats));
		TestUsers.logInAgain(bob);
		book = open(AddressBookActivity.class, null);
		// Now that they are friends, Bob's address book lists amy first, and tapping her row opens
		// her friend page.
		View amyRow = book.getListAdapter().getView(0, null, book.getListView());
		assertEquals("amy", text(amyRow, R.id.userName));
		book.getListView().performItemClick(amyRow, 0, 0);
		assertEquals("amy", text(open(FriendThumbActivity.class), R.id.userName));
	}

	/**
	 * A user who pays for membership blocks another from their page; the black list and the
	 * blockers lists (the user's and the blocked one's) show it, neither can follow the other, and
	 * unblocking from the black list ends it.
	 */
	@Test
	public void blocksAreListedUntilUnblocked() throws Exception {
		long bob = TestUsers.logIn("bob");
		long amy = TestUsers.logIn("amy");
		// Amy follows Bob through the service so her follows list has a row to open.
		TestUsers.post("/users/item/follow", "user_id", String.valueOf(bob));
		Activity home = profileTab();
		click(home, R.id.followsBox);
		row(open(MyFollowsActivity.class), 0).findViewById(R.id.userName).performClick();
		UserHomeActivity bobsPage = open(UserHomeActivity.class);
		click(bobsPage, R.id.settingsBtnBox);
		// Amy is not a member yet, so confirming the block leads to the membership offer instead
		// of blocking.
		clickInDialog(R.id.blockItemBox);
		clickInDialog(R.id.actConfirm);
		OpenMembershipActivity offer = open(OpenMembershipActivity.class);
		click(offer, R.id.membership2);
		// Sets the payment result the Alipay choice below receives, so the purchase reaches
		// MembershipOpenedActivity.
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		click(offer, R.id.openMembership);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		open(MembershipOpenedActivity.class);

		// Now a member, the same menu entry blocks at once, with no confirm or offer.
		click(bobsPage, R.id.settingsBtnBox);
		clickInDialog(R.id.blockItemBox);
		StartApp.settle();
		assertEquals("已拉黑", toast());
		assertEquals("1", text(bobsPage, R.id.blockerCount));
		// Amy cannot follow the user she blocked; the toast says so.
		click(bobsPage, R.id.followBtn);
		assertEquals("你已将对方拉黑", toast());
		// blockerCount opens the list of who blocks Bob.
		click(bobsPage, R.id.blockerCount);
		assertEquals("[amy]", names(open(BlockersActivity.class)).toString());
		click(home, R.id.blackListBox);
		assertEquals("[bob]", names(open(MyBlackListActivity.class)).toString());

		// Bob, back in the app with his saved login, is told when he tries to follow Amy.
		TestUsers.logOut();
		// Clears log_ui and stores Bob's id in log_uid, so the app starts as Bob from the saved
		// login alone.
		Utils.saveFile("log_ui.together.ini", "");
		Utils.saveFile("log_uid.together.ini", String.valueOf(bob));
		home = profileTab();
		click(home, R.id.blockersBox);
		MyBlockersActivity blockers = open(MyBlockersActivity.class);
		assertEquals("[amy]", names(blockers).toString());
		row(blockers, 0).findViewById(R.id.userName).performClick();
		// Bob cannot follow the user who blocked him.
		click(open(UserHomeActivity.class), R.id.followBtn);
		assertEquals("对方已将你拉黑", toast());

		TestUsers.logInAgain(amy);
		// The home screen opened while Bob was logged in still starts the list, which loads for
		// Amy, now logged in.
		click(home, R.id.blackListBox);
		MyBlackListActivity blackList = open(MyBlackListActivity.class);
		row(blackList, 0).findViewById(R.id.removeItem).performClick();
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已移除", toast());
		assertEquals("[]", names(blackList).toString());
		TestUsers.logInAgain(bob);
		// Unblocking on Amy's black list also clears Bob's blockers list.
		assertEquals("[]", names(open(MyBlockersActivity.class, null)).toString());
	}

	/**
	 * A friend removed (on the friend's own screen or from the friends list) is no friend of
	 * either any more; logged out, the lists send to the login screen with its tip.
	 */
	@Test
	public void friendsAreRemovedAndListsNeedALogin() throws Exception {
		long bob = TestUsers.logIn("bob");
		long amy = TestUsers.logIn("amy");
		TestUsers.post("/users/item/follow", "user_id", String.valueOf(bob));
		TestUsers.logInAgain(bob);
		// Following each other makes Amy and Bob friends.
		TestUsers.post("/users/item/follow", "user_id", String.valueOf(amy));
		FriendThumbActivity thumb = open(FriendThumbActivity.class, new Intent().putExtra("user_id", String.valueOf(amy)));
		click(thumb, R.id.settingsBtnBox);
		// popupOpt2 in the friend page's popup is the remove-friend entry, followed by a confirm
		// dialog.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupOpt2));
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已解除好友关系", toast());
		assertEquals("[]", names(open(MyFriendsActivity.class, null)).toString());
		// Bob follows Amy again, which makes them friends again, so the list-removal path below
		// has a row.
		TestUsers.post("/users/item/follow", "user_id", String.valueOf(amy));
		MyFriendsActivity friends = open(MyFriendsActivity.class, null);
		row(friends, 0).findViewById(R.id.removeFriend).performClick();
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已解除好友关系", toast());
		// With its only row removed, the friends list shows its empty text.
		assertEquals("没有好友或找不到更多好友", text(friends, R.id.loadFailedText));
		TestUsers.logInAgain(amy);
		// Removal ends the friendship on Amy's side as well.
		assertEquals("[]", names(open(MyFriendsActivity.class, null)).toString());

		TestUsers.logOut();
		// Every list screen opened while logged out sends to LoginActivity with the same tip
		// extra.
		for (Class<? extends Activity> list : Arrays.asList(MyFollowsActivity.class, MyFollowersActivity.class,
				MyBlackListActivity.class, MyBlockersActivity.class, MyFriendsActivity.class)) {
			open(list, null);
			assertEquals("你还没有登录，请先登录", started(LoginActivity.class).getStringExtra("tip"));
		}
	}

	/**
	 * With more follows, fans, blocked users and blockers than two pages (20 each), next shows the
	 * rest and is gone on the last page.
	 */
	@Test
	public void userListsArePaged() throws Exception {
		long amy = TestUsers.logIn("amy");
		List<Long> others = new ArrayList<Long>();
		// Each of the 41 users follows and blocks Amy, and Amy then follows and blocks each, so
		// all four lists hold 41 users: pages of 20, 20 and 1.
		for (int i = 0; i < 41; i++) {
			others.add(TestUsers.logIn("u" + i));
			TestUsers.post("/users/item/follow", "user_id", String.valueOf(amy));
			TestUsers.post("/profile/blockunblock", "user_id", String.valueOf(amy));
		}
		TestUsers.logInAgain(amy);
		for (long other : others) {
			TestUsers.post("/users/item/follow", "user_id", String.valueOf(other));
			TestUsers.post("/profile/blockunblock", "user_id", String.valueOf(other));
		}
		for (Class<? extends Activity> list : Arrays.asList(MyFollowsActivity.class, MyFollowersActivity.class,
				MyBlackListActivity.class, MyBlockersActivity.class)) {
			Activity screen = open(list, null);
			assertEquals(20, names(screen).size());
			click(screen, R.id.nextBtn);
			StartApp.settle();
			// The second page starts at u20, so the lists keep the order the users were created
			// in.
			assertEquals("u20", names(screen).get(0));
			click(screen, R.id.nextBtn);
			StartApp.settle();
			assertEquals("[u40]", names(screen).toString());
			// The third page holds only u40, and next is hidden there.
			assertEquals("no next page after the last", View.GONE, screen.findViewById(R.id.nextBtn).getVisibility());
		}
	}

	/**
	 * Types the name on the search screen, opens the one user found and follows them: their page
	 * counts the follower.
	 */
	private static void follow(FriendSearchHintActivity hint, String name) throws Exception {
		// The search must find exactly the named user in row 0; the follower count of 1 holds only
		// while nobody else follows them.
		type(hint, R.id.searchInp, name);
		click(hint, R.id.searchBtnBox);
		FriendSearchActivity search = open(FriendSearchActivity.class);
		View row = search.getListAdapter().getView(0, null, search.getListView());
		assertEquals(name, text(row, R.id.userName));
		search.getListView().performItemClick(row, 0, 0);
		UserHomeActivity home = open(UserHomeActivity.class);
		assertEquals(name, text(home, R.id.userName));
		click(home, R.id.followBtn);
		StartApp.settle();
		assertEquals("1", text(home, R.id.followerCount));
		assertEquals("已关注", text(home, R.id.followBtn));
	}

	// Row at position under resultListBox; null when position is past the last row.
	private static View row(Activity list, int position) {
		return ((ViewGroup) list.findViewById(R.id.resultListBox)).getChildAt(position);
	}

	/**
	 * The names on the rows of a list screen.
	 */
	private static List<String> names(Activity list) {
		// Reads each row's userName text in row order, so tests can compare whole lists as strings
		// such as [bob, cat].
		List<String> names = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.resultListBox);
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(text(rows.getChildAt(i), R.id.userName));
		}
		return names;
	}
}
