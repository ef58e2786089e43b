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

import android.app.Activity;
import android.widget.LinearLayout;

import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.product.ProductReviewActivity;
import com.xyz.together.tweet.CompleteItemActivity;
import com.xyz.together.tweet.TweetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 25: the user's own posts are listed and one deleted; the reviews they wrote are listed,
 * one opened and one removed; the lists need a login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class MyItemsTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@Test
	public void ownPostsAndReviewsAreListedOpenedAndRemoved() throws Exception {
		TestUsers.logIn("bob");
		post("别人的帖子");
		TestUsers.logIn("seller");
		String camera = TestUsers.post("/app/additem", "title", "旧相机", "cat", "3", "product_type", "tx", "prices", "{\"p\":\"120\"}")
				.getString("item_id");
		String sofa = TestUsers.post("/app/additem", "title", "沙发", "cat", "1", "product_type", "tx", "prices", "{\"p\":\"300\"}")
				.getString("item_id");
		TestUsers.logIn("amy");
		String bike = post("修自行车");
		String lamp = post("旧台灯");
		String first = TestUsers.post("/ws/submit_review", "ri", camera, "r", "4", "d", "成色很好，和描述的一样", "rt", "product").getString("d_i");
		TestUsers.post("/ws/submit_review", "ri", sofa, "r", "2", "d", "有点旧了，不过还能用", "rt", "product");

		ProfileHomeActivity home = profileTab();
		click(home, R.id.tweetBox);
		MyTweetsActivity tweets = open(MyTweetsActivity.class);
		LinearLayout rows = (LinearLayout) tweets.findViewById(R.id.resultListBox);
		assertEquals(2, rows.getChildCount());
		assertEquals("旧台灯", text(rows.getChildAt(0), R.id.itemTitle));
		assertEquals(bike, rows.getChildAt(1).getTag());
		rows.getChildAt(1).findViewById(R.id.itemTitle).performClick();
		assertEquals(bike, started(TweetActivity.class).getStringExtra("item_id"));
		rows.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		clickInDialog(R.id.modBtn);
		assertEquals(lamp, started(CompleteItemActivity.class).getStringExtra("item_id"));
		rows.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		clickInDialog(R.id.delBtn);
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已删除", toast());
		assertEquals(1, rows.getChildCount());
		assertEquals(bike, rows.getChildAt(0).getTag());
		assertEquals(1, ((LinearLayout) open(MyTweetsActivity.class, null).findViewById(R.id.resultListBox)).getChildCount());

		MyFeedTabsActivity tabs = open(MyFeedTabsActivity.class, null);
		click(tabs, R.id.myReviewsWrap);
		MyReviewsActivity reviews = open(MyReviewsActivity.class);
		rows = (LinearLayout) reviews.findViewById(R.id.resultListBox);
		assertEquals(2, rows.getChildCount());
		assertEquals("沙发", text(rows.getChildAt(0), R.id.itemName));
		assertEquals("成色很好，和描述的一样", text(rows.getChildAt(1), R.id.reviewText));
		rows.getChildAt(1).performClick();
		ProductReviewActivity review = open(ProductReviewActivity.class);
		assertEquals("成色很好，和描述的一样", text(review.getWindow().getDecorView(), R.id.reviewText));
		rows.getChildAt(0).findViewById(R.id.removeReviewItem).performClick();
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals(1, rows.getChildCount());
		assertEquals(first, rows.getChildAt(0).getTag());
	}

	@Test
	public void theListsNeedALogin() throws Exception {
		for (Class<? extends Activity> list : new Class[] { MyTweetsActivity.class, MyReviewsActivity.class }) {
			open(list, null);
			assertEquals("你还没有登录，请先登录", started(LoginActivity.class).getStringExtra("tip"));
		}
	}
}
