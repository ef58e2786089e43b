/*
 * Robolectric tests of the favourite and browse-history screens for posts, products and photos,
 * signed in as one user while the items belong to another. setUp resets state, logs in a poster,
 * creates three posts (the bike one with an uploaded photo) and two products, and keeps their ids
 * in fields the tests read. Each test logs in as fan, faves or opens items through their detail
 * screens, then opens list screens with the static open helpers, which call StartApp.settle so
 * queued loads finish before any assertion. The first test's steps depend on order: its history
 * checks rely on the three detail screens opened at its start, and its photo step reuses the photo
 * path read from the favourites grid.
 */
package com.xyz.together.profile;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.next;
import static com.xyz.together.profile.ProfileSettingsTest.profileTab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.adapter.JsonColsTweetListAdapter;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.PhotoActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The posts, products and photos a user keeps as favourites are listed (a post unfaved
 * drops out), and the posts and products they opened are listed, the latest first; the tab
 * screens show them; the lists need a login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class FavsTest {
	// Ids of the poster's three posts and two products, set again by setUp before every test; the
	// tests name items only through these fields.
	private String bike, lamp, desk, camera, sofa;

	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// Empties the device file the post history screen reads, so only posts opened in the test
		// itself are listed; theListsNeedALogin shows the file holds comma-separated post ids.
		Utils.saveFile("browsed_tweet_items.together.ini", "");
		// The poster's id from logIn becomes the log_ui value of the photo upload form below.
		long poster = TestUsers.logIn("poster");
		bike = post("修自行车");
		lamp = post("旧台灯");
		desk = post("书桌");
		Map<String, String> form = new HashMap<String, String>();
		form.put("item_id", bike);
		form.put("log_ui", "" + poster);
		// Attaches bike.png from the test gallery to the bike post; the favourites grid later
		// reports this photo as the bike cell's item_photo.
		new MessageHelper(RuntimeEnvironment.getApplication()).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/tweets/uploaditemphotos",
				Collections.singletonList(Gallery.put("bike.png")), form, new ArrayList<String>());
		// getString("item_id") on the reply gives the id that ProductActivity later takes as its
		// pro_id extra.
		camera = TestUsers.ask("/app/additem", "title", "旧相机", "cat", "3", "product_type", "tx", "prices", "{\"p\":\"120\"}").getString("item_id");
		sofa = TestUsers.ask("/app/additem", "title", "沙发", "cat", "1", "product_type", "tx", "prices", "{\"p\":\"300\"}").getString("item_id");
	}

	@Test
	public void favouritesAndBrowsedItemsAreListed() throws Exception {
		TestUsers.logIn("fan");
		// All three posts are opened, so all three enter the history, but lamp is skipped when
		// faving, so the favourites hold only bike and desk.
		for (String id : new String[] { bike, lamp, desk }) {
			TweetActivity detail = open(TweetActivity.class, new Intent().putExtra("item_id", id));
			if (!id.equals(lamp)) {
				click(detail, R.id.favItemBox);
				// Lets each fav request finish before the next detail screen opens.
				StartApp.settle();
			}
		}
		ProfileHomeActivity home = profileTab();
		click(home, R.id.myFavsBox);
		MyTweetFavsActivity favs = open(MyTweetFavsActivity.class);
		ListView grid = favs.getListView();
		// Subtracting footer views leaves data rows; each row holds two cells (colItem0 and
		// colItem1), so two favourites make one row.
		assertEquals(1, grid.getAdapter().getCount() - grid.getFooterViewsCount());
		View row = grid.getAdapter().getView(0, null, grid);
		// Desk, faved last, fills the first cell and bike the second, so favourites are newest
		// first.
		assertEquals("书桌", text(row, R.id.itemTitle0));
		assertEquals("修自行车", text(row.findViewById(R.id.colItem1), R.id.itemTitle1));
		// The grid puts the site's root before the photo's path.
		String photo = ((JsonColsTweetListAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter()).getItemArr()
				.getJSONObject(1).getString("item_photo");
		// Removing every digit leaves exactly files/, so item_photo is files/ followed only by
		// digits; the value is kept in photo for the photo step at the end.
		assertEquals("files/", photo.replaceAll("\\d", ""));
		// The fav icon on the bike cell takes bike out of the favourites.
		row.findViewById(R.id.colItem1).findViewById(R.id.favsIcon1).performClick();
		StartApp.settle();
		row.findViewById(R.id.colItem0).performClick();
		assertEquals(desk, started(TweetActivity.class).getStringExtra("item_id"));
		// A new screen instance fetches the list again, so it reflects the unfave: one row, with
		// the second cell hidden but still taking its space.
		ListView left = open(MyTweetFavsActivity.class, null).getListView();
		assertEquals(1, left.getAdapter().getCount() - left.getFooterViewsCount());
		row = left.getAdapter().getView(0, null, left);
		assertEquals("书桌", text(row, R.id.itemTitle0));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.colItem1).getVisibility());

		// Opened last, listed first; a row opens its post and takes a like.
		click(home, R.id.browseHistoryBox);
		MyTweetBrowseHistoryActivity history = open(MyTweetBrowseHistoryActivity.class);
		ListView rows = history.getListView();
		// Three rows: desk, opened last, comes first and bike, opened first, comes last, leaving
		// lamp at position 1.
		assertEquals(3, rows.getAdapter().getCount() - rows.getFooterViewsCount());
		assertEquals("书桌", text(rows.getAdapter().getView(0, null, rows), R.id.itemTitle));
		assertEquals("修自行车", text(rows.getAdapter().getView(2, null, rows), R.id.itemTitle));
		View lampRow = rows.getAdapter().getView(1, null, rows);
		lampRow.performClick();
		assertEquals(lamp, started(TweetActivity.class).getStringExtra("item_id"));
		lampRow.findViewById(R.id.likeIcon).performClick();
		StartApp.settle();
		// The row view is built again from the adapter so the count reflects the like just
		// settled.
		assertEquals("1", text(rows.getAdapter().getView(1, null, rows), R.id.likeCount));

		// Products: opened from the product screen, one kept.
		open(ProductActivity.class, new Intent().putExtra("pro_id", camera));
		ProductActivity product = open(ProductActivity.class, new Intent().putExtra("pro_id", sofa));
		click(product, R.id.favItemBox);
		StartApp.settle();
		// This screen holds the entries for the product and photo favourite lists.
		MyFeedTabsActivity tabs = open(MyFeedTabsActivity.class, null);
		click(tabs, R.id.myProFavsWrap);
		MyProductFavsActivity productFavs = open(MyProductFavsActivity.class);
		assertEquals(1, productFavs.getListView().getAdapter().getCount());
		assertEquals("沙发", text(productFavs.getListView().getAdapter().getView(0, null, productFavs.getListView()), R.id.itemTitle));
		TabHistoryActivity historyTabs = open(TabHistoryActivity.class, null);
		// The history tab host's current child is the product history; the settle that follows
		// lets its list load before it is read.
		MyBrowseHistoryActivity browsed = (MyBrowseHistoryActivity) historyTabs.getCurrentActivity();
		StartApp.settle();
		ListView products = browsed.getListView();
		// Two products, sofa opened last comes first.
		assertEquals(2, products.getAdapter().getCount());
		assertEquals("沙发", text(products.getAdapter().getView(0, null, products), R.id.itemTitle));
		assertEquals("旧相机", text(products.getAdapter().getView(1, null, products), R.id.itemTitle));
		TabFavsActivity favTabs = open(TabFavsActivity.class, null);
		// The favourites tab host opens on the post list; tapping productsTab switches its current
		// child.
		assertEquals(MyTweetFavsActivity.class, favTabs.getCurrentActivity().getClass());
		click(favTabs, R.id.productsTab);
		assertEquals(MyProductFavsActivity.class, favTabs.getCurrentActivity().getClass());

		// A photo kept from the photo screen, listed and taken out.
		photo = LesConst.WEBSITE_ROOT + photo;
		PhotoActivity photoPage = open(PhotoActivity.class, new Intent().putExtra("photo_url", photo));
		click(photoPage, R.id.opPicOptsBox);
		// The options tapped on the photo screen appear in Robolectric's latest popup window.
		ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupOptItems);
		// Position 2 of the options list is the one that keeps the photo as a favourite, as the
		// toast that follows confirms.
		options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
		StartApp.settle();
		assertEquals("收藏成功", toast());
		click(tabs, R.id.myPhotoFavsWrap);
		MyPhotoFavsActivity photos = open(MyPhotoFavsActivity.class);
		LinearLayout photoRows = (LinearLayout) photos.findViewById(R.id.resultListBox);
		// One row, showing the user who kept it, with the full photo address as its tag.
		assertEquals(1, photoRows.getChildCount());
		assertEquals("fan", text(photoRows.getChildAt(0), R.id.userName));
		assertEquals(photo, photoRows.getChildAt(0).getTag());
		photoRows.getChildAt(0).findViewById(R.id.removeFavItem).performClick();
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		// The same row container is read again after removal and confirmation, and is now empty.
		assertEquals(0, photoRows.getChildCount());
	}

	@Test
	public void moreOnALaterPageFollowsThatPage() throws Exception {
		// Favourites are added straight through the service, skipping the detail screens.
		TestUsers.logIn("fan");
		for (String id : new String[] { bike, lamp, desk }) {
			TestUsers.ask("/tweets/addfavorite", "item_id", id);
		}
		// A scroll before the first page arrives pages nothing.
		Robolectric.buildActivity(MyTweetFavsActivity.class).create().get().onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		MyTweetFavsActivity favs = open(MyTweetFavsActivity.class, null);
		// pageSize is lowered after the first page has loaded; with three favourites and two per
		// page the last page holds a single item.
		favs.pageSize = 2;
		click(favs, R.id.nextBtn);
		StartApp.settle();
		ListView grid = favs.getListView();
		// First visible 0, two visible out of two in total tells the screen the list is scrolled
		// to its end; the idle state that follows asks for more.
		favs.onScroll(grid, 0, 2, 2);
		favs.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StartApp.settle();
		// The wrapped adapter's item array ends with one item, which is what a last page of one
		// holds.
		assertEquals(1, ((JsonColsTweetListAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter()).getItemArr().length());
	}

	@Test
	public void theListsNeedALogin() throws Exception {
		TestUsers.logOut();
		// Each list screen, opened logged out, starts LoginActivity and still shows its guideBox.
		for (Class<? extends Activity> list : new Class[] { MyTweetFavsActivity.class, MyProductFavsActivity.class }) {
			Activity screen = open(list, null);
			started(LoginActivity.class);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.guideBox).getVisibility());
		}
		// The history is kept on the device, but a like from it needs a login.
		Utils.saveFile("browsed_tweet_items.together.ini", lamp + "," + bike);
		MyTweetBrowseHistoryActivity history = open(MyTweetBrowseHistoryActivity.class, null);
		ListView rows = history.getListView();
		// Both ids from the file are listed even with nobody logged in.
		assertEquals(2, rows.getAdapter().getCount() - rows.getFooterViewsCount());
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.likeIcon).performClick();
		started(LoginActivity.class);
	}

	/**
	 * The screen of type started last, its data loaded.
	 */
	static <T extends Activity> T open(Class<T> type) throws Exception {
		T screen = next(type);
		StartApp.settle();
		return screen;
	}

	/**
	 * The screen of type opened by the intent (a plain one when null), its data loaded.
	 */
	static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		// setClass points a caller's bare intent at type, so callers only add extras; setup takes
		// the activity through create, start and resume before settle lets its loads finish.
		T screen = Robolectric.buildActivity(type, intent == null ? null : intent.setClass(RuntimeEnvironment.getApplication(), type))
				.setup().get();
		StartApp.settle();
		return screen;
	}

	/**
	 * A post of the user logged in, titled and described as title; gives its id.
	 */
	static String post(String title) throws Exception {
		// The reply's item_id is the id that TweetActivity takes as its item_id extra.
		return TestUsers.ask("/tweets/additem", "title", title, "desc", title, "cat", "2", "cont_type", "tweet").getString("item_id");
	}

	// Throws ClassCastException when the view under id is not a TextView.
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
