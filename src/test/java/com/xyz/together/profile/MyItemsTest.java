/*
 * Drives one user's own lists of posts, reviews, products and tasks through the profile tab under
 * Robolectric. The main test first seeds data through the service: bob adds a post and two
 * products, then amy adds posts, reviews of bob's products, and products and a task of her own. It
 * then taps rows, menus and dialog buttons, calling StartApp.settle after each action that sends a
 * request, before checking rows, tab counts and toasts. After a delete or shelf change it reads
 * the same rows container again, so it checks that the open list updates in place. The second test
 * opens each list with no login.
 */
package com.xyz.together.profile;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.profile.FavsTest.open;
import static com.xyz.together.profile.FavsTest.post;
import static com.xyz.together.profile.FavsTest.text;
import static com.xyz.together.profile.ProfileSettingsTest.profileTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.xyz.app.constant.LesConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductReviewActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.profile.product.MyTasksActivity;
import com.xyz.together.tweet.CompleteItemActivity;
import com.xyz.together.tweet.TweetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The user's own posts are listed and one deleted; the reviews they wrote are listed,
 * one opened and one removed; their products and tasks are listed by shelf state, taken off the
 * shelf and put back, given up and deleted; the lists need a login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class MyItemsTest {
	@Before
	public void setUp() throws Exception {
		// Runs before each test, so each test starts from what freshStart sets up rather than from
		// the logins and data of the test before.
		TestUsers.freshStart();
	}

	@Test
	public void ownPostsAndReviewsAreListedOpenedAndRemoved() throws Exception {
		// Bob's post and products exist only so that amy's lists can be shown to leave out another
		// user's items.
		TestUsers.logIn("bob");
		post("别人的帖子");
		String camera = item("旧相机", "tx");
		String sofa = item("沙发", "tx");
		TestUsers.logIn("amy");
		String bike = post("修自行车");
		String lamp = post("旧台灯");
		// The review id returned as d_i is kept to identify the one review row left after the
		// other is removed.
		String first = TestUsers.ask("/ws/submit_review", "ri", camera, "r", "4", "d", "成色很好，和描述的一样", "rt", "product").getString("d_i");
		TestUsers.ask("/ws/submit_review", "ri", sofa, "r", "2", "d", "有点旧了，不过还能用", "rt", "product");
		// Amy's products are added in the order lamp then desk, so the desk is row 0 of the
		// products list. The task goes only to the tasks list.
		item("台灯", "tx");
		String desk = item("书桌", "tx");
		item("帮忙搬家", "task");

		ProfileHomeActivity home = profileTab();
		click(home, R.id.tweetBox);
		MyTweetsActivity tweets = open(MyTweetsActivity.class);
		LinearLayout rows = (LinearLayout) tweets.findViewById(R.id.resultListBox);
		// Bob's post is not counted. The later post, the lamp, comes first.
		assertEquals(2, rows.getChildCount());
		assertEquals("旧台灯", text(rows.getChildAt(0), R.id.itemTitle));
		// Each row's tag holds its item id, which is how rows are matched to the ids the service
		// returned.
		assertEquals(bike, rows.getChildAt(1).getTag());
		// The rows act through their menu: no owner buttons, and no view count without its number.
		assertFalse(rows.getChildAt(0).findViewById(R.id.delBtn).isShown() || rows.getChildAt(0).findViewById(R.id.views).isShown());
		rows.getChildAt(1).findViewById(R.id.itemTitle).performClick();
		assertEquals(bike, started(TweetActivity.class).getStringExtra("item_id"));
		// The row's menu opens a dialog. Its edit button starts the edit screen with the same
		// item_id extra that a title tap passes.
		rows.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		clickInDialog(R.id.modBtn);
		assertEquals(lamp, started(CompleteItemActivity.class).getStringExtra("item_id"));
		rows.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		// Deleting takes two dialog taps, the delete button and then the confirmation. Settle lets
		// the request finish before the toast is read.
		clickInDialog(R.id.delBtn);
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已删除", toast());
		assertEquals(1, rows.getChildCount());
		assertEquals(bike, rows.getChildAt(0).getTag());
		// A freshly built screen also lists one post, so the delete reached the service and did
		// not only remove the row from the view.
		assertEquals(1, ((LinearLayout) open(MyTweetsActivity.class, null).findViewById(R.id.resultListBox)).getChildCount());
		// With nothing listening, the failure box shows and the pager, with no pages, does not.
		String root = LesConst.WEB_SERVICE_ROOT;
		LesConst.WEB_SERVICE_ROOT = "http://127.0.0.1:1";
		try {
			tweets = open(MyTweetsActivity.class, null);
		} finally {
			// The root is restored in finally so that the later opens in this test still reach the
			// service, even if building the screen throws.
			LesConst.WEB_SERVICE_ROOT = root;
		}
		assertTrue(tweets.findViewById(R.id.loadFailedBox).isShown());
		assertFalse(tweets.findViewById(R.id.resultsPagerBox).isShown());

		MyFeedTabsActivity tabs = open(MyFeedTabsActivity.class, null);
		click(tabs, R.id.myReviewsWrap);
		MyReviewsActivity reviews = open(MyReviewsActivity.class);
		rows = (LinearLayout) reviews.findViewById(R.id.resultListBox);
		// Both reviews amy wrote are listed, the sofa review first. The review of the camera is
		// the second row.
		assertEquals(2, rows.getChildCount());
		assertEquals("沙发", text(rows.getChildAt(0), R.id.itemName));
		assertEquals("成色很好，和描述的一样", text(rows.getChildAt(1), R.id.reviewText));
		rows.getChildAt(1).performClick();
		ProductReviewActivity review = open(ProductReviewActivity.class);
		assertEquals("成色很好，和描述的一样", text(review.getWindow().getDecorView(), R.id.reviewText));
		// Row 0 is the sofa review. Once it is removed, only the first review, matched by its d_i
		// tag, is left.
		rows.getChildAt(0).findViewById(R.id.removeReviewItem).performClick();
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals(1, rows.getChildCount());
		assertEquals(first, rows.getChildAt(0).getTag());

		// Products by shelf state: one ended and put back, one opened and one deleted.
		click(home, R.id.productBox);
		MyProductsActivity products = open(MyProductsActivity.class);
		rows = (LinearLayout) products.findViewById(R.id.resultListBox);
		assertEquals(2, rows.getChildCount());
		// The running tab's count shows 2: amy's two products, while bob's products and amy's task
		// are left out.
		assertEquals("进行中(2)", text(products.getWindow().getDecorView(), R.id.doingTab));
		assertEquals("书桌", text(rows.getChildAt(0), R.id.itemTitle));
		// The shelf button on the desk moves it to the suspended state. This drops the running
		// list to one row and sets the suspended count to 1.
		rows.getChildAt(0).findViewById(R.id.shelfBtn).performClick();
		StartApp.settle();
		assertEquals(1, rows.getChildCount());
		assertEquals("已暂停(1)", text(products.getWindow().getDecorView(), R.id.suspendingTab));
		click(products, R.id.suspendingTab);
		StartApp.settle();
		// In the suspended tab, the same button shows the label for putting the item back.
		assertEquals("继续发布", text(rows.getChildAt(0), R.id.shelfBtn));
		rows.getChildAt(0).findViewById(R.id.shelfBtn).performClick();
		StartApp.settle();
		assertEquals(0, rows.getChildCount());
		click(products, R.id.doingTab);
		StartApp.settle();
		// After it is put back, the suspended list is empty and the running tab again lists both
		// products.
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.itemBox).performClick();
		// Product rows start ProductActivity with the id under pro_id, unlike posts, which use
		// item_id.
		assertEquals(desk, started(ProductActivity.class).getStringExtra("pro_id"));
		rows.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		clickInDialog(R.id.delBtn);
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已删除", toast());
		assertEquals(1, rows.getChildCount());
		// After the desk is deleted, the lamp is the only product left.
		assertEquals("台灯", text(rows.getChildAt(0), R.id.itemTitle));

		// A task given up ends.
		click(home, R.id.myEventsBox);
		MyTasksActivity tasks = open(MyTasksActivity.class);
		rows = (LinearLayout) tasks.findViewById(R.id.resultListBox);
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		// Giving up the only task empties the running task list and adds it to the ended tab's
		// count.
		clickInDialog(R.id.giveUpBtn);
		StartApp.settle();
		assertEquals(0, rows.getChildCount());
		assertEquals("已结束(1)", text(tasks.getWindow().getDecorView(), R.id.endedTab));
	}

	/**
	 * A product (type tx) or task (type task) of the user logged in; gives its id.
	 */
	private static String item(String title, String type) throws Exception {
		// Posts an item for the user logged in. Category 3 and the price JSON are fixed, and only
		// the title and product_type change. The id comes from the item_id of the service's
		// answer.
		return TestUsers.ask("/app/additem", "title", title, "cat", "3", "product_type", type, "prices", "{\"p\":\"120\"}")
				.getString("item_id");
	}

	@Test
	public void theListsNeedALogin() throws Exception {
		// The raw Class array lists the four screens. Each is built with no login, because setUp
		// only calls freshStart.
		for (Class<? extends Activity> list : new Class[] { MyTweetsActivity.class, MyReviewsActivity.class, MyProductsActivity.class,
				MyTasksActivity.class }) {
			open(list, null);
			// Each screen must start LoginActivity with this tip extra.
			assertEquals("你还没有登录，请先登录", started(LoginActivity.class).getStringExtra("tip"));
		}
	}
}
