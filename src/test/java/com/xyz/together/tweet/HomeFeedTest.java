/*
 * Exercises the feed, post detail, search and browsing screens under Robolectric. Data comes first
 * through the same web-service endpoints the app calls (post, TestUsers.ask,
 * CheckoutTest.publish). Screens are driven by the Screens helpers and read back through their
 * list adapters with row and rows, and StartApp.settle runs after each action whose request must
 * be answered. Channel 1 and the tags live in the static AppConst.userState, so setUp sets the
 * channel and tearDown clears both. feedRow checks the stored post itself rather than a screen.
 */
package com.xyz.together.tweet;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static com.xyz.together.tweet.PostTweetTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.CertsActivity;
import com.xyz.together.CitiesActivity;
import com.xyz.together.CityPostsActivity;
import com.xyz.together.EventsActivity;
import com.xyz.together.LoginActivity;
import com.xyz.together.PhotoActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;
import com.xyz.together.buy.CheckoutTest;
import com.xyz.together.feed.FeedHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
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
 * The home feed lists other users' posts newest first, a page at a time; a post's detail
 * takes likes, favourites, follows and comments; search finds posts by keyword; the browsing
 * screens (cities, certs, events, ...) show what the store holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class HomeFeedTest {
	// Channel 1 is picked so the home feed has a channel to show.
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		AppConst.userState.setMyChannels("1");
	}

	// Clears the shared user state so no channel or tags carry into the next test.
	@After
	public void tearDown() {
		AppConst.userState.setMyChannels(null);
		AppConst.userState.setTagsSet(null);
	}

	// One poster makes 22 posts, and a reader pages the feed, works one post's detail, then
	// searches.
	@Test
	public void feedPagesOpensDetailTogglesCommentsAndSearches() throws Exception {
		TestUsers.logIn("poster");
		// 21 numbered posts plus one more make 22. Newest first, the first 20-row page runs from
		// 手机屏幕碎了 to 第3条, and the second page holds 第2条 and 第1条.
		for (int i = 1; i <= 21; i++) {
			post("desc", "第" + i + "条");
		}
		String phone = post("desc", "手机屏幕碎了");
		TestUsers.logIn("reader");

		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		TweetHomeActivity home = (TweetHomeActivity) main.getCurrentActivity();
		ListView list = home.getListView();
		// The footer is not a post, so it is subtracted.
		assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("手机屏幕碎了", row(list, 0).getString("desc"));
		assertEquals("第3条", row(list, 19).getString("desc"));
		// Scrolled to the end: the next page.
		home.onScroll(list, 1, 20, 21);
		home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StartApp.settle();
		assertEquals(22, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("第1条", row(list, 21).getString("desc"));

		list.getAdapter().getView(0, null, list).performClick();
		TweetActivity detail = next(TweetActivity.class);
		StartApp.settle();
		assertEquals("手机屏幕碎了", text(detail, R.id.itemTitle));
		// Liking twice: the count shows 1, then the label goes back to 赞 once the like is undone.
		click(detail, R.id.likeItemBox);
		StartApp.settle();
		assertEquals("1", text(detail, R.id.likeText));
		click(detail, R.id.likeItemBox);
		StartApp.settle();
		assertEquals("赞", text(detail, R.id.likeText));
		click(detail, R.id.favItemBox);
		StartApp.settle();
		assertEquals("1", text(detail, R.id.favText));
		click(detail, R.id.followPoster);
		StartApp.settle();
		assertEquals("已关注", text(detail, R.id.followPoster));

		click(detail, R.id.replyHintBox);
		// The reply dialog's input. A one-character reply is refused with the minimum-length
		// toast, and the three-character one is posted.
		EditText reply = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.replyInp);
		reply.setText("好");
		clickInDialog(R.id.postReply);
		assertEquals("评论内容最少2个字符", toast());
		reply.setText("能修好");
		clickInDialog(R.id.postReply);
		StartApp.settle();
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.commentListBox);
		assertEquals(1, comments.getChildCount());
		assertEquals("1", text(detail, R.id.replyText));
		// The comment is deleted through its own button and the confirm dialog, which leaves the
		// list empty.
		comments.getChildAt(0).findViewById(R.id.delComment).performClick();
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals(0, comments.getChildCount());

		// Search by keyword; the keyword then leads the top searches.
		click(home, R.id.searchNow);
		SearchHintActivity hint = next(SearchHintActivity.class);
		type(hint, R.id.searchInp, "手机");
		click(hint, R.id.searchBtnBox);
		SearchActivity search = next(SearchActivity.class);
		StartApp.settle();
		ListView found = search.getListView();
		// Only the post containing the keyword is found, and it is matched by the id post
		// returned.
		assertEquals(1, found.getAdapter().getCount() - found.getFooterViewsCount());
		assertEquals(phone, row(found, 0).getString("id"));
		click(home, R.id.searchNow);
		hint = next(SearchHintActivity.class);
		// Settled so the top searches load before the grid is read.
		StartApp.settle();
		assertEquals("手机", ((Map<?, ?>) ((GridView) hint.findViewById(R.id.topSearchesBox)).getAdapter().getItem(0)).get("keyword"));
	}

	// Poster creates everything the browsing screens need: three posts, two photos on the Shenzhen
	// post, and two products with the sofa moved to category 6. Reader adds an offer and a check.
	// Then every screen is opened as reader.
	@Test
	public void browsingScreensShowWhatTheStoreHolds() throws Exception {
		long poster = TestUsers.logIn("poster");
		// The two located posts share prov_id 2 and differ in city_id, so the city screen lists
		// only one of them.
		String shenzhen = post("desc", "深圳修手机", "prov_id", "2", "city_id", "3");
		post("desc", "周末聚会", "cont_type", "event", "outbound_skills", "摄影");
		post("desc", "广州搬家", "prov_id", "2", "city_id", "2");
		List<File> files = new ArrayList<File>();
		for (String path : PostTweetTest.mediaOnDevice("a.png", "b.png")) {
			files.add(new File(path));
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("item_id", shenzhen);
		params.put("log_ui", "" + poster);
		// Both files are attached to the Shenzhen post. The detail and gallery screens below show
		// two pages.
		assertEquals("0", new MessageHelper(RuntimeEnvironment.getApplication()).sendParamsPosts(
				LesConst.WEB_SERVICE_ROOT + "/tweets/uploaditemphotos", files, params, new ArrayList<String>()));
		String camera = CheckoutTest.publish("旧相机", "tx", "120", ""), sofa = CheckoutTest.publish("沙发", "tx", "120", "");
		// Only the sofa is recategorised, so the category filter can separate it from the camera.
		TestUsers.ask("/profile/app/updatecategory", "item_id", sofa, "cat", "6");
		TestUsers.logIn("reader");
		// The reader's offer on the camera and check on the sofa are what the feed screen lists.
		TestUsers.ask("/app/offers/addoffer", "product_id", camera, "offer_type", "price", "offer_price", "100",
				"current_price", "120", "post_type", "public");
		TestUsers.ask("/app/checks/addcheck", "product_id", sofa, "check_type", "1", "note", "看看", "post_type", "public");
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		TweetHomeActivity home = (TweetHomeActivity) main.getCurrentActivity();

		click(main, R.id.discoverTab);
		click(main.getCurrentActivity(), R.id.seeMoreCityList);
		CitiesActivity cities = next(CitiesActivity.class);
		StartApp.settle();
		ListView cityRows = cities.getListView();
		// The first column of city row 1 leads to the Shenzhen post.
		cityRows.getAdapter().getView(1, null, cityRows).findViewById(R.id.colItem0).performClick();
		CityPostsActivity cityPosts = next(CityPostsActivity.class);
		StartApp.settle();
		assertEquals(1, rows(cityPosts.getListView()));
		assertEquals("深圳修手机", row(cityPosts.getListView(), 0).getString("desc"));

		click(home, R.id.certTab);
		CertsActivity certs = next(CertsActivity.class);
		StartApp.settle();
		// Two users are listed, reader first. Searching for post leaves only poster.
		assertEquals(2, rows(certs.getListView()));
		assertEquals("reader", row(certs.getListView(), 0).getString("name"));
		type(certs, R.id.searchInp, "post");
		click(certs, R.id.searchBtnBox);
		// The search opens a new CertsActivity rather than filtering this one.
		CertsActivity found = next(CertsActivity.class);
		StartApp.settle();
		assertEquals(1, rows(found.getListView()));
		assertEquals("poster", row(found.getListView(), 0).getString("name"));

		click(home, R.id.eventTab);
		EventsActivity events = next(EventsActivity.class);
		StartApp.settle();
		// Only the post with cont_type event is listed.
		assertEquals(1, rows(events.getListView()));
		assertEquals("周末聚会", row(events.getListView(), 0).getString("desc"));

		// The user's tags pick the recommended posts.
		AppConst.userState.setTagsSet(new JSONArray().put(new JSONObject().put("title", "摄影")));
		TweetRecommendsActivity recommends = Robolectric.buildActivity(TweetRecommendsActivity.class).setup().get();
		StartApp.settle();
		// Only the post with outbound_skills 摄影 matches the tag.
		assertEquals(1, rows(recommends.getListView()));
		assertEquals("周末聚会", row(recommends.getListView(), 0).getString("desc"));
		FeedHomeActivity feeds = Robolectric.buildActivity(FeedHomeActivity.class).setup().get();
		StartApp.settle();
		// The reader's offer and check, newest first, each with its product.
		ListView feedRows = feeds.getListView();
		assertEquals(2, rows(feedRows));
		assertEquals("沙发", text(feedRows.getAdapter().getView(0, null, feedRows), R.id.itemTitle));
		assertEquals("旧相机", text(feedRows.getAdapter().getView(1, null, feedRows), R.id.itemTitle));
		// The tabs: offers only, checks only, all; a category picked in the filter (the sofa's is under
		// 家政服务), then unpicked.
		assertEquals("[旧相机]", feedTitles(feeds, R.id.tabOffer).toString());
		assertEquals("[沙发]", feedTitles(feeds, R.id.tabCheck).toString());
		assertEquals("[沙发, 旧相机]", feedTitles(feeds, R.id.tabAll).toString());
		click(feeds, R.id.filterBox);
		Dialog filter = ShadowDialog.getLatestDialog();
		filter.findViewById(R.id.pickCategory).performClick();
		StartApp.settle();
		// The category list is a second dialog. The filter dialog is held in filter, so its fields
		// can still be read and tapped after the category list.
		ViewGroup cats = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.popupList);
		cats.getChildAt(0).performClick();
		assertEquals("家政服务", text(filter.getWindow().getDecorView(), R.id.categoryPicked));
		assertEquals("[沙发]", feedTitles(feeds, filter.findViewById(R.id.confirmFilter)).toString());
		click(feeds, R.id.filterBox);
		filter.findViewById(R.id.unpickCategory).performClick();
		// After unpicking the category and confirming, both rows come back.
		assertEquals("[沙发, 旧相机]", feedTitles(feeds, filter.findViewById(R.id.confirmFilter)).toString());

		// The photos of a post: a tap on its cover opens them.
		TweetActivity detail = Robolectric.buildActivity(TweetActivity.class, new Intent().putExtra("item_id", shenzhen)).setup().get();
		StartApp.settle();
		// A down and an up at (10, 300), 50 ms apart, make a tap on the cover.
		detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		detail.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 300, 0));
		ItemPhotoGalleryActivity gallery = next(ItemPhotoGalleryActivity.class);
		StartApp.settle();
		// Two pages, one for each uploaded photo.
		assertEquals(2, ((ViewGroup) gallery.findViewById(R.id.viewPager)).getChildCount());
		ItemPhotosGalleryActivity photos = Robolectric.buildActivity(ItemPhotosGalleryActivity.class,
				new Intent().putExtra("pro_id", shenzhen)).setup().get();
		StartApp.settle();
		assertEquals(2, ((ViewGroup) photos.findViewById(R.id.viewPager)).getChildCount());
		Robolectric.buildActivity(ItemVideoGalleryActivity.class, new Intent().putExtra("video_url", files.get(0).getPath())).setup();

		// The city post's row supplies the photo URL for the photo page.
		String photo = row(cityPosts.getListView(), 0).getString("item_photo");
		PhotoActivity photoPage = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("photo_url", photo)).setup().get();
		click(photoPage, R.id.opPicOptsBox);
		ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupOptItems);
		// Option 2 of the popup keeps the photo, as the favourite toast shows.
		options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
		StartApp.settle();
		assertEquals("收藏成功", toast());
	}

	// With no channel, the home shows the no-channel box and search asks for one. A visitor's like
	// sends to login and leaves the stored count at 0.
	@Test
	public void aFeedNeedsAChannelAndVisitorsAreAskedToLogIn() throws Exception {
		TestUsers.logIn("poster");
		String id = post("desc", "修空调");
		// Logged out, so the later like comes from a visitor.
		TestUsers.logOut();
		// No channel picked, none saved (as RecommendSettingsActivity saves it).
		AppConst.userState.setMyChannels(null);
		Utils.saveFile("channel.together.ini", "");
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		TweetHomeActivity home = (TweetHomeActivity) main.getCurrentActivity();
		assertEquals(View.VISIBLE, home.findViewById(R.id.noChannelBox).getVisibility());
		click(home, R.id.searchNow);
		assertEquals("请先选择感兴趣的频道", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText().toString());

		TweetActivity detail = Robolectric.buildActivity(TweetActivity.class, new Intent().putExtra("item_id", id)).setup().get();
		StartApp.settle();
		click(detail, R.id.likeItemBox);
		StartApp.settle();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// Read from the store, not the screen, so this proves the like was never sent.
		assertEquals("0", feedRow(id).getString("likers_count"));
	}

	@Test
	public void aUserAppliesOnceAndNotForTheirOwnPost() throws Exception {
		TestUsers.logIn("poster");
		String id = post("desc", "修空调", "cont_type", "feed");
		TweetActivity detail = Robolectric.buildActivity(TweetActivity.class, new Intent().putExtra("item_id", id)).setup().get();
		StartApp.settle();
		click(detail, R.id.applyBtn);
		assertEquals("不能申请自己发布的内容", toast());

		TestUsers.logIn("applier");
		// Each round builds a fresh detail screen, so the second refusal comes from what was
		// stored rather than from the first screen's state.
		for (int i = 0; i < 2; i++) {
			detail = Robolectric.buildActivity(TweetActivity.class, new Intent().putExtra("item_id", id)).setup().get();
			StartApp.settle();
			click(detail, R.id.applyBtn);
			clickInDialog(R.id.applyPopup);
			StartApp.settle();
		}
		// The first application is kept; the second, from a fresh screen, is refused.
		assertEquals("申请已提交，请等待对方回复", toast());
		// The store kept a single application.
		assertEquals("1", feedRow(id).getString("match_count"));
	}

	/**
	 * The feed's row of the post id, as /tweets/search gives it.
	 */
	static JSONObject feedRow(String id) throws Exception {
		// Asks /tweets/search with no parameters and scans the whole result for the id. Returns
		// null when no row has it.
		Message msg = new Message();
		MsgWrapper.wrap(new RequestWS().request(RuntimeEnvironment.getApplication(), new HashMap<String, String>(),
				LesConst.WEB_SERVICE_ROOT + "/tweets/search"), msg);
		JSONArray rows = new JSONArray(msg.getData().getString(AppConst.RESULT_LIST));
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("id").equals(id)) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The titles the feed lists once the view id (a tab) is tapped and its request answered.
	 */
	private static List<String> feedTitles(FeedHomeActivity feeds, int id) throws Exception {
		// Looks up the tab by id, then taps it through the View overload.
		return feedTitles(feeds, feeds.findViewById(id));
	}

	private static List<String> feedTitles(FeedHomeActivity feeds, View tapped) throws Exception {
		// Taps, settles so the feed's request is answered, then reads each row's title from its
		// adapter view in list order.
		tapped.performClick();
		StartApp.settle();
		ListView list = feeds.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			titles.add(text(list.getAdapter().getView(i, null, list), R.id.itemTitle));
		}
		return titles;
	}

	static int rows(ListView list) {
		// Header and footer views are subtracted so only data rows count.
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	static JSONObject row(ListView list, int position) {
		// The adapter item is the row's JSON object. The position is an adapter position, so a
		// header would take index 0.
		return (JSONObject) list.getAdapter().getItem(position);
	}

	/**
	 * A post of the user logged in, made as AddTweetActivity makes it, with the fields given as
	 * name, value pairs; returns its id.
	 */
	static String post(String... fields) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// cat 2 and cont_type tweet are defaults. Pairs given later override them, for example
		// cont_type event.
		params.put("cat", "2");
		params.put("cont_type", "tweet");
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		Message msg = new Message();
		MsgWrapper.wrap(new RequestWS().request(RuntimeEnvironment.getApplication(), params, LesConst.WEB_SERVICE_ROOT + "/tweets/additem"), msg);
		// The request must report YES. Otherwise the test fails here rather than on a later
		// screen.
		assertEquals(LesConst.YES, msg.what);
		return msg.getData().getString("item_id");
	}
}
