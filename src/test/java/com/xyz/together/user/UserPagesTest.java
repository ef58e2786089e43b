/*
 * Seeds one user's content as that user, switches to a second account, and checks what the second
 * account sees through the app's screens under Robolectric. The fields amy, bob and bike are
 * filled in setUp and reused by both tests as intent extras, re-login ids and the expected product
 * id. The first test reaches Bob's page through the home feed in TabMainActivity and follows each
 * header, button and list to the screen it starts. The second test covers the logged-out, own-page
 * and unknown-user cases. StartApp.settle runs after actions whose server answer changes what the
 * screen shows, before that screen is read.
 */
package com.xyz.together.user;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static org.junit.Assert.assertEquals;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.FlagActivity;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductReviewActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.taste.TasteActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.tweet.TweetHomeActivity;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
 * Another user's page (UserHomeActivity) with their name, story, counts and photos, the
 * follow button, and the lists and screens it and no screen open for that user; block and the
 * blockers list stay behind membership.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class UserPagesTest {
	// User ids returned by TestUsers.logIn; they are passed as user_id extras and used to log Amy
	// back in.
	private long amy;
	private long bob;
	// The item_id of Bob's "tx" product, which Cat orders and reviews; tapping its photo in the
	// product list must start ProductActivity with this id.
	private String bike;

	/**
	 * Bob tells his story and interest, puts two photos in his album, shares a page, posts twice,
	 * tags himself with what he offers and looks for, publishes a product, a task and a digital
	 * product, and follows Amy; Cat orders two of his product and reviews it; Amy is logged in.
	 */
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// Amy is created before Bob, so her id exists when Bob follows her at the end of setUp.
		amy = TestUsers.logIn("amy");
		bob = TestUsers.logIn("bob");
		TestUsers.post("/profile/updatedigest", "story", "I fix bikes");
		TestUsers.post("/profile/addinterest", "title", "cycling");
		List<File> photos = Arrays.asList(Gallery.put("a.png"), Gallery.put("b.png"));
		// Uploads through the app's own MessageHelper with log_ui set to Bob's id; the page later
		// expects a photo counter of "1 / 2" for these two files.
		new MessageHelper(RuntimeEnvironment.getApplication()).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/profile/uploadphotos",
				photos, Collections.singletonMap("log_ui", String.valueOf(bob)), new ArrayList<String>());
		// This taste item is the first row of TasteListActivity, and the test checks its title
		// "bike notes" on the opened TasteActivity.
		TestUsers.post("/profile/taste/savetaste", "item_title", "bike notes", "link_type", "1", "outer_link", "http://127.0.0.1:1/bike");
		// Both posts go into cat 2; the test expects row 1 of Bob's post list to be the first one
		// posted, "old bike for sale".
		for (String text : new String[] { "old bike for sale", "spare wheels" }) {
			TestUsers.post("/tweets/additem", "cat", "2", "cont_type", "tweet", "desc", text);
		}
		// The outbound and inbound skill types fill the two tag boxes, and the inbound "guitar"
		// becomes row 0 of ProofListActivity, which the test likes.
		TestUsers.post("/valuestuff/additem", "title", "welding", "skill_type", "outbound");
		TestUsers.post("/valuestuff/additem", "title", "guitar", "skill_type", "inbound");
		// Three products give the header 商品(3); the list is expected newest first, which puts this
		// one at position 2.
		bike = publish("blue bike", "tx");
		publish("fix my bike", "task");
		publish("bike manual", "digital");
		// Bob follows Amy, so his page starts with followCount 1 and followerCount 0.
		TestUsers.post("/users/item/follow", "user_id", String.valueOf(amy));
		// Later requests act as Cat; ordering quantity 2 is what makes Bob's soldCount read "2",
		// within the inventory of 5.
		TestUsers.logIn("cat");
		TestUsers.post("/app/checkout", "pro_id", bike, "quantity", "2");
		TestUsers.post("/ws/submit_review", "ri", bike, "r", "5", "d", "a fine bike, rides well");
		// From here on, every request and screen acts as Amy, so Bob's page is another user's
		// page.
		TestUsers.logInAgain(amy);
	}

	@Test
	public void anotherUsersPageShowsTheirDataAndIsFollowed() throws Exception {
		UserHomeActivity home = bobsPage();
		assertEquals("bob", text(home, R.id.userName));
		assertEquals("I fix bikes", text(home, R.id.userDesc));
		assertEquals("0", text(home, R.id.followerCount));
		assertEquals("1", text(home, R.id.followCount));
		assertEquals("2", text(home, R.id.soldCount));
		assertEquals("发布(2)", text(home, R.id.tweetListBoxHeader));
		assertEquals("商品(3)", text(home, R.id.productListBoxHeader));
		assertEquals("welding", text(home.findViewById(R.id.outboundTagItemsBox), R.id.itemName));
		assertEquals("guitar", text(home.findViewById(R.id.inboundTagItemsBox), R.id.itemName));
		click(home, R.id.followBtn);
		// Lets the follow request answer; followerCount goes from 0 to 1 and the button changes to
		// 已关注.
		StartApp.settle();
		assertEquals("1", text(home, R.id.followerCount));
		assertEquals("已关注", text(home, R.id.followBtn));

		click(home, R.id.tweetListBoxHeader);
		TweetListActivity posts = open(TweetListActivity.class);
		assertEquals(2, posts.getListAdapter().getCount());
		// getView with a null convertView builds a new row for position 1; tapping it opens that
		// post.
		posts.getListAdapter().getView(1, null, posts.getListView()).performClick();
		assertEquals("old bike for sale", text(open(TweetActivity.class), R.id.itemTitle));

		click(home, R.id.productListBoxHeader);
		ProductListActivity products = open(ProductListActivity.class);
		assertEquals("[bike manual, fix my bike, blue bike]", titles(products).toString());
		// The tap goes to the row's photo view rather than the row itself.
		products.getListAdapter().getView(2, null, products.getListView()).findViewById(R.id.itemPhoto).performClick();
		assertEquals(bike, started(ProductActivity.class).getStringExtra("pro_id"));
		click(home, R.id.userPhoto);
		assertEquals("1 / 2", text(open(UserPhotosGalleryActivity.class), R.id.picCounter));

		click(home, R.id.msgBtn);
		assertEquals(String.valueOf(bob), started(MyInteractionItemActivity.class).getStringExtra("user_id"));
		click(home, R.id.reportBtn);
		assertEquals(LesConst.MEMBER, started(FlagActivity.class).getStringExtra("type"));

		// Block and the blockers list are for members.
		assertEquals("仅会员可见", text(home, R.id.blockerCount));
		// Amy is logged in but not a member, so the blocker count leads to OpenMembershipActivity
		// instead of the list.
		click(home, R.id.blockerCount);
		started(OpenMembershipActivity.class);
		click(home, R.id.settingsBtnBox);
		// The block item sits in the dialog opened by settingsBtnBox; the membership prompt is
		// read from the latest dialog.
		clickInDialog(R.id.blockItemBox);
		assertEquals("此功能仅对会员开放，现在开通会员吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText());

		// The remaining screens are opened directly with this intent instead of through taps on
		// the page.
		Intent ofBob = new Intent().putExtra("user_id", String.valueOf(bob)).putExtra("user_name", "bob");
		MoreUserInfoActivity more = open(MoreUserInfoActivity.class, ofBob);
		assertEquals("[昵称 bob, 简介 I fix bikes, 兴趣 cycling]", rows(more).toString());
		ProofListActivity proofs = open(ProofListActivity.class, ofBob);
		View guitar = proofs.getListAdapter().getView(0, null, proofs.getListView());
		assertEquals("guitar", text(guitar, R.id.itemTitle));
		guitar.findViewById(R.id.likeBtn).performClick();
		StartApp.settle();
		// The row is built again from the adapter so it shows the like state after settle, not the
		// state from before the tap.
		guitar = proofs.getListAdapter().getView(0, null, proofs.getListView());
		assertEquals("已赞", text(guitar, R.id.likeBtn));
		assertEquals("1 赞", text(guitar, R.id.statsTag));
		TaskListActivity tasks = open(TaskListActivity.class, ofBob);
		assertEquals("[fix my bike]", titles(tasks).toString());
		tasks.getListAdapter().getView(0, null, tasks.getListView()).findViewById(R.id.itemPhoto).performClick();
		started(Task20Activity.class);
		TxListActivity digital = open(TxListActivity.class, ofBob);
		assertEquals(1, digital.getListAdapter().getCount());
		ReviewListActivity reviews = open(ReviewListActivity.class, ofBob);
		// Reviews are child views of reviewListBox rather than rows of a list adapter.
		View review = ((ViewGroup) reviews.findViewById(R.id.reviewListBox)).getChildAt(0);
		assertEquals("cat: a fine bike, rides well", text(review, R.id.itemName) + ": " + text(review, R.id.reviewText));
		review.performClick();
		started(ProductReviewActivity.class);
		TasteListActivity tastes = open(TasteListActivity.class, ofBob);
		tastes.getListAdapter().getView(0, null, tastes.getListView()).performClick();
		assertEquals("bike notes", text(open(TasteActivity.class), R.id.itemTitle));
	}

	/**
	 * Logged out, the page's actions ask for a login; a user can't block themselves; a user that
	 * isn't there is told.
	 */
	@Test
	public void actionsNeedALoginAndAnotherUser() throws Exception {
		// Logged out, each of the five buttons in the loop must start LoginActivity.
		TestUsers.logOut();
		UserHomeActivity home = open(UserHomeActivity.class, new Intent().putExtra("user_id", String.valueOf(bob)));
		for (int button : new int[] { R.id.followBtn, R.id.msgBtn, R.id.settingsBtnBox, R.id.reportBtn, R.id.blockerCount }) {
			click(home, button);
			started(LoginActivity.class);
		}
		TestUsers.logInAgain(amy);
		// Amy opens her own page, so blocking is refused with a toast instead of a membership
		// prompt.
		home = open(UserHomeActivity.class, new Intent().putExtra("user_id", String.valueOf(amy)));
		click(home, R.id.settingsBtnBox);
		clickInDialog(R.id.blockItemBox);
		assertEquals("不能拉黑自己", toast());
		// No seeded user has id 999.
		open(UserHomeActivity.class, new Intent().putExtra("user_id", "999"));
		assertEquals("该用户不存在", toast());
	}

	@After
	public void tearDown() {
		// userState is shared through AppConst, so the channel set by bobsPage is cleared here for
		// later tests.
		AppConst.userState.setMyChannels(null);
	}

	/**
	 * Bob's page, opened from his newest post on Amy's home feed (of the channel she picked).
	 */
	private static UserHomeActivity bobsPage() throws Exception {
		// Picks channel "1" for Amy's feed; tearDown resets it.
		AppConst.userState.setMyChannels("1");
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		// The cast assumes that the current tab after setup is the home feed; the tab shadows in
		// @Config are what let TabMainActivity run here.
		TweetHomeActivity feed = (TweetHomeActivity) main.getCurrentActivity();
		// Row 0 is Bob's newest post; tapping the poster's photo, not the row, is what opens the
		// user page.
		feed.getListView().getAdapter().getView(0, null, feed.getListView()).findViewById(R.id.adderPhoto).performClick();
		return open(UserHomeActivity.class);
	}

	/**
	 * A product of the user logged in, of product_type type, made as AddProductActivity makes
	 * it; returns its id.
	 */
	private static String publish(String title, String type) {
		// Prices are sent as JSON with p "120" and an empty pu; the new id is read from item_id in
		// the server's answer.
		return TestUsers.post("/app/additem", "title", title, "cat", "1", "product_type", type, "item_type", "sell",
				"inventory", "5", "prices", "{\"p\":\"120\",\"pu\":\"\"}", "post_time", "24h").getString("item_id");
	}

	// Collects each row's itemTitle in adapter order, for example "[fix my bike]" for the task
	// list.
	private static List<String> titles(ListActivity list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			titles.add(text(list.getListAdapter().getView(i, null, list.getListView()), R.id.itemTitle));
		}
		return titles;
	}

	/**
	 * The heading and text of each row of a list screen.
	 */
	private static List<String> rows(ListActivity list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			View row = list.getListAdapter().getView(i, null, list.getListView());
			// Joins the heading and text with one space, as in "昵称 bob".
			rows.add(text(row, R.id.infoHeader) + " " + text(row, R.id.info));
		}
		return rows;
	}
}
