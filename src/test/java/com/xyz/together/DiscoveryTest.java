/*
 * Robolectric tests that add posts and store items through TestUsers, then drive the app's screens
 * with clicks and typing and check what their lists show. setUp starts each test from
 * TestUsers.freshStart with channel "1" and logs in "poster", who adds two posts and four items
 * (two of product type tx, two tasks); each test then logs in another user or logs out before it
 * acts. StartApp.settle follows each launch or click that loads data, before any assertion reads
 * the views. The helpers flatten view groups and list rows into space-separated strings, so one
 * assertEquals checks both the names and their order. tearDown sets the shared userState's channel
 * back to null.
 */
package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.circle.CircleListActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.profile.RecommendSettingsActivity;
import com.xyz.together.tag.HotTagListActivity;
import com.xyz.together.tweet.SearchActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.tweet.TweetHomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The discovery tab shows the hot tags counted from the posts' skills and the hot posts,
 * for this week or for all time; a tag, a post and each "see more" open their lists. The category
 * tree (CategoryNavActivity) opens the posts of a category, TxHomeActivity and TxCenterActivity
 * list the stored products and tasks by keyword and category, and the screens no other screen
 * opens list what the store holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class DiscoveryTest {
	// Item id of the first post; the discovery test has the reader like it, which puts it first
	// among the hot posts.
	private String camera;

	@Before
	public void setUp() throws Exception {
		// The exact counts asserted later (摄影 · 2, two hot posts this week) rely on the store
		// holding only what this method adds after the fresh start.
		TestUsers.freshStart();
		// Without a channel DiscoveryActivity shows noChannelBox instead of its lists, as the
		// third test checks, so a channel is set before any screen opens.
		AppConst.userState.setMyChannels("1");
		// Every post and item below belongs to "poster", so the reader sees them as someone
		// else's; that is why SubjectsNavActivity shows no delete button to the reader.
		TestUsers.logIn("poster");
		// The arguments are text, category, outbound skills and inbound skills, the skills space
		// separated. 摄影 appears as outbound in both posts and 翻译 in one, which gives "摄影 · 2 翻译 ·
		// 1"; 搬家 is the only inbound skill, which gives "搬家 · 1".
		camera = post("修好了一台旧相机", "4", "摄影", "搬家");
		post("周末拍婚礼", "8", "摄影 翻译", "");
		// Arguments are title, category, product type and item type. Of the two tasks, 打扫房间 is the
		// one in category 5, and it is the one row left once the 家政服务 tab is chosen in
		// TxCenterActivity.
		item("旧相机", "8", "tx", "auction");
		item("沙发", "5", "tx", "buy");
		item("给相机拍照", "8", "task", "sell");
		item("打扫房间", "5", "task", "sell");
	}

	@After
	public void tearDown() {
		// userState is static, so without this reset the channel set in setUp would still be there
		// in tests that run later.
		AppConst.userState.setMyChannels(null);
	}

	// One walk through the app: the discovery tab and every list it opens, then, from the home
	// tab, the category tree, products by keyword and tasks by category.
	@Test
	public void discoveryCategoriesProductsAndTasksOpenFromTheStore() throws Exception {
		// Added 8 days ago: not of this week.
		TestUsers.ask("/stub/postadded", "item_id", post("八天前的帖子", "4", "", ""), "days", "8");
		TestUsers.logIn("reader");
		// The like comes from the reader, the same user who then opens the tabs.
		TestUsers.ask("/tweets/like", "item_id", camera);
		// Each tab screen is reached through main.getCurrentActivity(); the first is
		// TweetHomeActivity, kept as home because the later sections click its views directly.
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		TweetHomeActivity home = (TweetHomeActivity) main.getCurrentActivity();
		click(main, R.id.discoverTab);
		StartApp.settle();
		DiscoveryActivity discovery = (DiscoveryActivity) main.getCurrentActivity();
		// texts reads itemName from each child box, so every entry is a tag name followed by its
		// count.
		assertEquals("摄影 · 2 翻译 · 1", texts(discovery, R.id.outboundListBoxWeek));
		assertEquals("搬家 · 1", texts(discovery, R.id.inboundListBoxWeek));
		// Hot: the liked post first.
		ViewGroup hot = (ViewGroup) discovery.findViewById(R.id.postListBox);
		assertEquals(2, hot.getChildCount());
		assertEquals("修好了一台旧相机", text(hot.getChildAt(0), R.id.itemDesc));

		click(discovery, R.id.allTab);
		StartApp.settle();
		// The all-time lists have their own ids (outboundListBoxAll and the rest), while the week
		// section is hidden.
		assertEquals(View.GONE, discovery.findViewById(R.id.weekSection).getVisibility());
		assertEquals("摄影 · 2 翻译 · 1", texts(discovery, R.id.outboundListBoxAll));
		// The two posts from setUp plus the one added eight days ago.
		assertEquals(3, hot.getChildCount());
		((ViewGroup) discovery.findViewById(R.id.outboundListBoxAll)).getChildAt(1).performClick();
		SearchActivity tagged = open(SearchActivity.class);
		assertEquals("all", tagged.getIntent().getStringExtra("time_gap"));
		assertEquals(1, rows(tagged.getListView()));
		assertEquals("周末拍婚礼", ((JSONObject) tagged.getListView().getAdapter().getItem(0)).getString("desc"));

		// The hot box is the same view object after the tab switch, and the liked post is still
		// its first child.
		hot.getChildAt(0).performClick();
		assertEquals("修好了一台旧相机", text(open(TweetActivity.class), R.id.itemTitle));
		// discovery stays usable after other screens open, so the see-more links are clicked on it
		// directly.
		click(discovery, R.id.seeMoreInboundListAll);
		assertEquals("搬家 · 1", texts(open(HotTagListActivity.class), R.id.tagItemsBox));
		click(discovery, R.id.seeMoreCircleList);
		next(CircleListActivity.class);

		// The category tree, and the posts of a category.
		click(home, R.id.browseByBox);
		CategoryNavActivity nav = open(CategoryNavActivity.class);
		ViewGroup top = (ViewGroup) nav.findViewById(R.id.allCatList);
		// Child 2 is 数码, whose children box holds 手机 and 电脑.
		assertEquals("家政服务 维修 数码 其他", names(top));
		ViewGroup digital = (ViewGroup) top.getChildAt(2).findViewById(R.id.childrenBox);
		assertEquals("手机 电脑", names(digital));
		// 周末拍婚礼 was posted in category 8, the id the 手机 row carries (the second test checks cat_id
		// "8" for that row), so it is the one post listed.
		digital.getChildAt(0).findViewById(R.id.optTxt).performClick();
		SearchActivity phones = open(SearchActivity.class);
		assertEquals(1, rows(phones.getListView()));
		assertEquals("周末拍婚礼", ((JSONObject) phones.getListView().getAdapter().getItem(0)).getString("desc"));

		// Products by keyword; a product opens.
		click(home, R.id.productTab);
		TxHomeActivity txHome = open(TxHomeActivity.class);
		// rows counts list rows, not products, and the row views here hold numbered columns
		// (colItem0, itemTitle0).
		assertEquals(1, rows(txHome.getListView()));
		type(txHome, R.id.searchInp, "相机");
		click(txHome, R.id.commonSearchIconBox);
		StartApp.settle();
		ListView products = txHome.getListView();
		// A data row is taken at getHeaderViewsCount(), since position 0 is a header view whenever
		// the list has one.
		View row = products.getAdapter().getView(products.getHeaderViewsCount(), null, products);
		assertEquals("旧相机", text(row, R.id.itemTitle0));
		row.findViewById(R.id.colItem0).performClick();
		assertEquals("旧相机", text(open(ProductActivity.class), R.id.itemTitle));

		// Tasks by category; a task opens.
		click(home, R.id.eventTab);
		click(open(EventsActivity.class), R.id.iTxCenter);
		TxCenterActivity txCenter = open(TxCenterActivity.class);
		// The two tasks from setUp.
		assertEquals(2, rows(txCenter.getListView()));
		ViewGroup tabs = (ViewGroup) txCenter.findViewById(R.id.fixedTabsInnerBox);
		// Tab 1 is 家政服务; choosing it narrows the two tasks to 打扫房间.
		assertEquals("家政服务", text(tabs.getChildAt(1), R.id.tabInnerItem));
		tabs.getChildAt(1).findViewById(R.id.tabInnerItem).performClick();
		StartApp.settle();
		ListView tasks = txCenter.getListView();
		assertEquals(1, rows(tasks));
		tasks.getAdapter().getView(tasks.getHeaderViewsCount(), null, tasks).findViewById(R.id.itemInfoWrapper).performClick();
		assertEquals("打扫房间", text(open(Task20Activity.class), R.id.itemTitle));
	}

	// Screens that no other screen opens, launched directly, each checked against the items setUp
	// added.
	@Test
	public void screensNoOtherScreenOpensListTheStore() throws Exception {
		// As poster: a square post and a public circle, which SquareActivity and the world tab
		// list below.
		TestUsers.ask("/tweets/additem", "desc", "广场见", "cat", "2", "cont_type", "square");
		TestUsers.ask("/profile/circle/createcircle", "item_id", "0", "item_name", "摄影圈", "item_cat", "1",
				"item_type", AppConst.CIRCLE, "visible", "public");
		TestUsers.logIn("reader");

		// Items of a trade kind, a tab each, under the items viewed most.
		ChannelsActivity channels = launch(ChannelsActivity.class, null);
		ListView list = channels.getListView();
		assertEquals(1, rows(list));
		assertEquals("旧相机", text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), R.id.itemTitle0));
		// Four children, the same number as the items setUp adds.
		assertEquals(4, ((ViewGroup) channels.findViewById(R.id.resultsBox4Top)).getChildCount());
		click(channels, R.id.buyBox);
		StartApp.settle();
		// The buy tab swaps the list's contents: its first row is now 沙发, the item of type buy.
		assertEquals("沙发", text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), R.id.itemTitle0));

		SubjectsNavActivity subjects = launch(SubjectsNavActivity.class, null);
		assertEquals(4, ((ViewGroup) subjects.findViewById(R.id.resultsBox4Top)).getChildCount());
		// The poster's item, seen by the reader: no 置顶/删除/编辑.
		assertFalse(((ViewFlipper) subjects.findViewById(R.id.resultsBox4Top)).getCurrentView().findViewById(R.id.delBtn).isShown());
		assertEquals(2, ((AdapterView<?>) subjects.findViewById(R.id.appCirclesBox)).getAdapter().getCount());

		// Row 0 of this list is 所有, followed by the children of 数码.
		CategoryListActivity digital = launch(CategoryListActivity.class, new Intent().putExtra("cat_id", "3").putExtra("cat_name", "数码"));
		list = digital.getListView();
		assertEquals("所有 手机 电脑", texts(list, R.id.catName));
		// Rows 1 and 2 lead to different screens: 电脑 opens another CategoryListActivity with
		// cat_id 9, while 手机 opens SearchActivity with cat_id 8.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals("9", started(CategoryListActivity.class).getStringExtra("cat_id"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("8", started(SearchActivity.class).getStringExtra("cat_id"));
		// refreshBtn restarts CategoryNavActivity and keeps its content_type extra.
		click(launch(CategoryNavActivity.class, new Intent().putExtra("content_type", AppConst.EVENT)), R.id.refreshBtn);
		assertEquals(AppConst.EVENT, started(CategoryNavActivity.class).getStringExtra("content_type"));

		// SquareActivity lists the one square post added above.
		assertEquals(1, rows(launch(SquareActivity.class, null).getListView()));
		assertEquals(2, rows(launch(MainActivity.class, null).getListView()));
		// With nothing listening, the retry icon shows inside the failure box and starts the tabs again.
		String root = LesConst.WEB_SERVICE_ROOT;
		// WEB_SERVICE_ROOT is static and every later launch uses it, so the finally block puts it
		// back even when launch throws.
		LesConst.WEB_SERVICE_ROOT = "http://127.0.0.1:1";
		MainActivity failed;
		try {
			failed = launch(MainActivity.class, null);
		} finally {
			LesConst.WEB_SERVICE_ROOT = root;
		}
		ImageView retry = (ImageView) failed.findViewById(R.id.refreshBtn);
		assertTrue(retry.isShown() && retry.getDrawable() != null);
		// The retry icon sits inside loadFailedBox, not somewhere else on the screen.
		assertSame(failed.findViewById(R.id.loadFailedBox), retry.getParent());
		retry.performClick();
		assertEquals("tab0", started(TabMainActivity.class).getStringExtra("tab"));
		assertEquals(2, rows(launch(EventHomeActivity.class, null).getListView()));
		// The world tab's current screen is CircleListActivity, listing the one circle created
		// above.
		TabWorldActivity world = Robolectric.buildActivity(TabWorldActivity.class).setup().get();
		StartApp.settle();
		assertEquals(1, rows(((CircleListActivity) world.getCurrentActivity()).getListView()));
	}

	@Test
	public void withoutAChannelDiscoveryAsksForOneAndVisitorsMustLogInToKeepItems() throws Exception {
		// Logged out, with the channel cleared both in userState and in channel.together.ini, so
		// neither is there to read it from.
		TestUsers.logOut();
		AppConst.userState.setMyChannels(null);
		Utils.saveFile("channel.together.ini", "");
		DiscoveryActivity discovery = launch(DiscoveryActivity.class, null);
		assertEquals(View.VISIBLE, discovery.findViewById(R.id.noChannelBox).getVisibility());
		assertEquals(View.GONE, discovery.findViewById(R.id.weekSection).getVisibility());
		click(discovery, R.id.allTab);
		// With no channel, the all tab shows a tip dialog in place of the lists; confirming it
		// opens RecommendSettingsActivity.
		assertEquals("请先选择感兴趣的频道", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tipText));
		Screens.clickInDialog(R.id.actConfirm);
		started(RecommendSettingsActivity.class);

		// An empty keyword searches nothing; a visitor's tap on the heart asks them to log in.
		TxHomeActivity txHome = launch(TxHomeActivity.class, null);
		// The count taken before the search lets the check below catch any dialog the search would
		// show; a keyword of two spaces counts as empty.
		int dialogs = ShadowDialog.getShownDialogs().size();
		type(txHome, R.id.searchInp, "  ");
		click(txHome, R.id.commonSearchIconBox);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		ListView products = txHome.getListView();
		// A visitor's tap on the first product's heart opens LoginActivity.
		products.getAdapter().getView(products.getHeaderViewsCount(), null, products).findViewById(R.id.favsIcon0).performClick();
		started(LoginActivity.class);
	}

	// setup() takes the activity through create, start and resume; settle then runs before the
	// caller reads its views.
	private static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		StartApp.settle();
		return screen;
	}

	// Posts as the logged-in user with cont_type "tweet" and returns the new post's item_id from
	// the response.
	private static String post(String desc, String cat, String outbound, String inbound) throws Exception {
		return TestUsers.ask("/tweets/additem", "desc", desc, "cat", cat, "cont_type", "tweet", "outbound_skills", outbound,
				"inbound_skills", inbound).getString("item_id");
	}

	// Every item gets the same stock, price JSON and post time; only title, category and the two
	// types differ.
	private static void item(String title, String cat, String productType, String itemType) throws Exception {
		TestUsers.ask("/app/additem", "title", title, "cat", cat, "product_type", productType, "item_type", itemType,
				"inventory", "5", "prices", "{\"p\":\"120\",\"pu\":\"\"}", "post_time", "24h");
	}

	/**
	 * The texts of the item views in the box id, space separated.
	 */
	private static String texts(Activity screen, int id) {
		// Each child of the box is a tag entry whose text is in itemName, for example "摄影 · 2".
		ViewGroup box = (ViewGroup) screen.findViewById(id);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < box.getChildCount(); i++) {
			texts.append(i == 0 ? "" : " ").append(text(box.getChildAt(i), R.id.itemName));
		}
		return texts.toString();
	}

	/**
	 * The names of the category rows in box, space separated.
	 */
	private static String names(ViewGroup box) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < box.getChildCount(); i++) {
			names.append(i == 0 ? "" : " ").append(text(box.getChildAt(i), R.id.optTxt));
		}
		return names.toString();
	}

	/**
	 * The texts of the view id in the rows of list, space separated.
	 */
	private static String texts(ListView list, int id) {
		StringBuilder texts = new StringBuilder();
		// Positions start at 0 rather than after the headers; on CategoryListActivity, position 0
		// is the 所有 row.
		for (int i = 0; i < rows(list); i++) {
			texts.append(i == 0 ? "" : " ").append(text(list.getAdapter().getView(i, null, list), id));
		}
		return texts.toString();
	}

	private static int rows(ListView list) {
		// The ListView adapter counts header and footer views too, so they are taken off: 1
		// header, 2 tasks and 1 footer give 4 - 1 - 1 = 2.
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}
}
