package com.xyz.together.taste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.stub.StartApp;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.WebPageActivity;
import com.xyz.together.profile.taste.MyFavoritesActivity;
import com.xyz.together.profile.taste.MyItemsActivity;
import com.xyz.together.profile.taste.MyTasteBrowseHistoryActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import fi.iki.elonen.NanoHTTPD;

/**
 * A user shares web pages as tastes from their own list (MyItemsActivity, AddTasteActivity
 * reading each page's title and description), finds them in the taste lists, opens one
 * (TasteActivity, with its related tastes and its page in WebPageActivity), likes it and keeps it,
 * finds it among their favourites and browse history, and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TastesTest {
	/**
	 * A web server on this machine with the pages the tastes share.
	 */
	private NanoHTTPD pages;

	@Before
	public void setUp() throws Exception {
		// Browse history and draft state are emptied so the history and list checks see only this
		// test's actions.
		TestUsers.freshStart();
		AppConst.tasteEditState.clear();
		Utils.saveFile("browsed_taste_items.together.ini", "");
		// The category screens cache the category tree (/navcategories) for the add screen.
		Message msg = new Message();
		MsgWrapper.wrap(new RequestWS().request(RuntimeEnvironment.getApplication(), new HashMap<String, String>(),
				LesConst.WEB_SERVICE_ROOT + "/navcategories"), msg);
		// The category tree is stored as fetched, so the add screen's category grid has rows at
		// positions 0 and 1.
		Utils.saveFile("cats_cache.together.ini", msg.getData().getString(AppConst.RESULT_LIST));
		// The host and port must match pageLink. Changing one breaks every page load.
		pages = new NanoHTTPD("127.0.0.1", 18081) {
			@Override
			public Response serve(IHTTPSession session) {
				// The URI "/coffee" gives the name "coffee". The page then has the title "coffee
				// notes" and the description "All about coffee", which the add and taste screens
				// are checked against.
				String name = session.getUri().substring(1);
				return newFixedLengthResponse(Response.Status.OK, "text/html", "<html><head><title>" + name
						+ " notes</title><meta name=\"description\" content=\"All about " + name
						+ "\"></head><body><img src=\"/" + name + ".png\"></body></html>");
			}
		};
		// The second argument makes the server threads daemons, so a test failing before tearDown
		// does not keep the JVM alive.
		pages.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next test's setUp can bind the same port.
		pages.stop();
	}

	@Test
	public void sharedPagesAreListedLikedKeptViewedAndDeleted() throws Exception {
		// Alice's id is kept so her public taste list can be opened later.
		long alice = TestUsers.logIn("alice");
		MyItemsActivity mine = open(MyItemsActivity.class, null);
		AddTasteActivity add = startAdding(mine);
		click(add, R.id.linkLoad);
		// Loading with an empty link box is refused.
		assertEquals("请输入链接", toast());
		share(add, "coffee", 0);
		share(startAdding(mine), "tea", 0);

		TasteListActivity all = open(TasteListActivity.class, null);
		// Lists show the newest taste first.
		assertEquals("[tea notes, coffee notes]", titles(all).toString());
		TasteActivity taste = open(TasteActivity.class, tap(all, 1));
		assertEquals("coffee notes", text(taste, R.id.itemTitle));
		assertEquals("All about coffee", text(taste, R.id.proDesc));
		LinearLayout related = (LinearLayout) taste.findViewById(R.id.resultListBox);
		// The related list holds the other taste only, not the one being viewed.
		assertEquals(1, related.getChildCount());
		assertEquals("tea notes", text(related.getChildAt(0), R.id.itemTitle));

		click(taste, R.id.likesBox);
		StartApp.settle();
		assertEquals("已赞", toast());
		assertEquals("1", text(taste, R.id.itemLikesCount));
		click(taste, R.id.optBtnBox);
		clickInDialog(R.id.favItemBox);
		StartApp.settle();
		assertEquals("已收藏", toast());

		click(taste, R.id.openNew);
		WebPageActivity page = open(WebPageActivity.class, started(WebPageActivity.class));
		assertEquals(pageLink("coffee"), shadowOf((WebView) page.findViewById(R.id.articlePreview)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.optBtnBox).getVisibility());

		// Viewed last first: the related tea, then the kept coffee again.
		related.getChildAt(0).performClick();
		assertEquals("tea notes", text(open(TasteActivity.class, started(TasteActivity.class)), R.id.itemTitle));
		MyFavoritesActivity favourites = open(MyFavoritesActivity.class, null);
		assertEquals("[coffee notes]", titles(favourites).toString());
		open(TasteActivity.class, tap(favourites, 0));
		// History is newest first and holds each taste once. Coffee was viewed again after tea, so
		// it moves back to the front.
		assertEquals("[coffee notes, tea notes]", titles(open(MyTasteBrowseHistoryActivity.class, null)).toString());
		Intent theirs = new Intent().putExtra("user_id", String.valueOf(alice));
		assertEquals("[tea notes, coffee notes]", titles(open(com.xyz.together.user.TasteListActivity.class, theirs)).toString());

		mine = open(MyItemsActivity.class, null);
		// Row 1 of the user's own list is coffee, so only tea remains afterwards.
		row(mine, 1).findViewById(R.id.optBtn).performClick();
		clickInDialog(R.id.delItemBox);
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已移除", toast());
		assertEquals("[tea notes]", titles(mine).toString());
		assertEquals("[tea notes]", titles(open(TasteListActivity.class, null)).toString());
	}

	/**
	 * The add screen's checks, in the order it makes them, each before anything is posted.
	 */
	@Test
	public void addingChecksLinkTitleLengthAndCategory() throws Exception {
		TestUsers.logIn("bob");
		AddTasteActivity add = startAdding(open(MyItemsActivity.class, null));
		// Each missing or wrong field is fixed in turn, so each toast shows the next check the
		// screen makes.
		assertEquals("请输入链接地址", finish(add));
		type(add, R.id.linkInp, pageLink("juice"));
		assertEquals("请输入标题", finish(add));
		// 201 characters, one more than the 200 the screen allows.
		type(add, R.id.titleInp, new String(new char[201]).replace('\0', 'x'));
		assertEquals("标题不能超过200个字", finish(add));
		type(add, R.id.titleInp, "juice");
		assertEquals("请选择分类", finish(add));
		// None of the refused attempts posted anything.
		assertEquals("[]", titles(open(TasteListActivity.class, null)).toString());
	}

	/**
	 * A photo post (MyItemsActivity's "share a post") has no link box, so it needs no link.
	 */
	@Test
	public void aPhotoPostIsSavedWithoutALink() throws Exception {
		TestUsers.logIn("dave");
		click(open(MyItemsActivity.class, null), R.id.postBtn);
		clickInDialog(R.id.shareCommon);
		AddTasteActivity add = open(AddTasteActivity.class, started(AddTasteActivity.class));
		type(add, R.id.titleInp, "lunch");
		((GridView) add.findViewById(R.id.categoriesGrid)).performItemClick(null, 0, 0);
		click(add, R.id.finishItem);
		StartApp.settle();
		assertEquals("[lunch]", titles(open(TasteListActivity.class, null)).toString());
		assertEquals("分享已发布", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText().toString());
	}

	/**
	 * Pages off this machine are not read; a like is taken back by a second tap; a taste that isn't
	 * there (or none, as WebPageActivity asks when opened for a plain page) is refused; a like needs
	 * a user.
	 */
	@Test
	public void outsidePagesUnknownTastesAndLoggedOutTapsAreRefused() throws Exception {
		TestUsers.logIn("carol");
		AddTasteActivity add = startAdding(open(MyItemsActivity.class, null));
		// A page off this machine is not read, so the title stays empty.
		type(add, R.id.linkInp, "http://example.com/coffee");
		click(add, R.id.linkLoad);
		StartApp.settle();
		assertEquals("", text(add, R.id.titleInp));
		// Category 1, unlike the other test, which always uses 0.
		share(add, "coffee", 1);
		// Liked from the list row's options, taken back on the taste's page.
		TasteListActivity all = open(TasteListActivity.class, null);
		row(all, 0).findViewById(R.id.optBtn).performClick();
		clickInDialog(R.id.likeItemBox);
		StartApp.settle();
		assertEquals("已赞", toast());
		Intent view = tap(all, 0);
		TasteActivity taste = open(TasteActivity.class, view);
		assertEquals("1", text(taste, R.id.itemLikesCount));
		click(taste, R.id.likesBox);
		StartApp.settle();
		assertEquals("已取消点赞", toast());
		assertEquals("0", text(taste, R.id.itemLikesCount));

		// An id no taste in this test was created with.
		TasteActivity unknown = open(TasteActivity.class, new Intent().putExtra("item_id", "999"));
		assertEquals("该内容不存在或已删除", toast());
		click(unknown, R.id.optBtnBox);
		WebPageActivity page = open(WebPageActivity.class, new Intent().putExtra("url", pageLink("tea")).putExtra("title", "tea"));
		assertEquals(View.GONE, page.findViewById(R.id.optBtnBox).getVisibility());

		TestUsers.logOut();
		// The intent from the earlier row tap is reused for the same taste.
		taste = open(TasteActivity.class, view);
		click(taste, R.id.likesBox);
		started(LoginActivity.class);
		// The like count stays at 0 when the tap goes to the login screen.
		assertEquals("0", text(taste, R.id.itemLikesCount));
	}

	private static String pageLink(String name) {
		return "http://127.0.0.1:18081/" + name;
	}

	/**
	 * Opens the add screen as MyItemsActivity does for a shared page (its post button, then
	 * "share a page").
	 */
	private static AddTasteActivity startAdding(MyItemsActivity mine) throws Exception {
		click(mine, R.id.postBtn);
		clickInDialog(R.id.shareTaste);
		return open(AddTasteActivity.class, started(AddTasteActivity.class));
	}

	/**
	 * Reads the page name into the add screen, picks the type "link" and the category at
	 * position cat, and posts; the screen confirms and closes.
	 */
	private static void share(AddTasteActivity add, String name, int cat) throws Exception {
		type(add, R.id.linkInp, pageLink(name));
		click(add, R.id.linkLoad);
		StartApp.settle();
		assertEquals(name + " notes", text(add, R.id.titleInp));
		((RadioButton) add.findViewById(R.id.type1)).setChecked(true);
		GridView cats = (GridView) add.findViewById(R.id.categoriesGrid);
		cats.performItemClick(null, cat, cat);
		click(add, R.id.finishItem);
		StartApp.settle();
		assertEquals("分享已发布", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText().toString());
		clickInDialog(R.id.confirmDialogBtn);
		assertTrue(add.isFinishing());
	}

	/**
	 * Taps the add screen's finish button; returns the toast it shows.
	 */
	private static String finish(AddTasteActivity add) {
		// Reset so a toast from an earlier step cannot be read as this tap's result.
		ShadowToast.reset();
		click(add, R.id.finishItem);
		return toast();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		// A null intent becomes an empty one. setClass then points either kind at the requested
		// screen.
		Intent start = intent == null ? new Intent() : intent;
		T activity = Robolectric.buildActivity(screen, start.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		StartApp.settle();
		return activity;
	}

	private static View row(ListActivity list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/**
	 * Taps the row at position; returns the screen it starts.
	 */
	private static Intent tap(ListActivity list, int position) {
		row(list, position).performClick();
		return started(TasteActivity.class);
	}

	private static List<String> titles(ListActivity list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		// A list with no adapter yields an empty list, printed as "[]".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(text(row(list, i), R.id.itemTitle));
		}
		return titles;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
