/*
 * Exercises circles under Robolectric against a stubbed server: creation and logo, joining and
 * accepting, picking an admin, leaving, circle products, deletion, invite codes, the free-circle
 * limit and the seeded public circles. Each test starts from freshStart. Users change through
 * logIn, or through switchTo, which returns to a user by an id kept from an earlier logIn. Screens
 * are chained by next, which checks the class of the intent an activity last started and builds
 * that screen through open; open settles pending requests, so lists are filled before assertions.
 * Rows are drawn through the adapter by row, not taken from laid-out children.
 */
package com.xyz.together.profile.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.circle.CircleListActivity;
import com.xyz.together.circle.CircleNavActivity;
import com.xyz.together.circle.CircleTasksActivity;
import com.xyz.together.profile.MyJoinedPublicCirclesActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.SilentLoginWS;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user creates circles, another asks to join one, the creator accepts, makes the member
 * its admin, and the member leaves; then the rules the job rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class CirclesTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@Test
	public void createJoinAcceptAndQuitCircle() throws Exception {
		// The id is kept so switchTo can return to this user after others have logged in.
		long owner = TestUsers.logIn("owner");
		MyCirclesActivity mine = open(MyCirclesActivity.class, null);
		mine.findViewById(R.id.createBtn).performClick();
		CreateCircleActivity create = next(mine, CreateCircleActivity.class);
		// Saving the empty form is refused with a toast and starts nothing.
		create.findViewById(R.id.saveBtn).performClick();
		assertEquals("请填写名称", ShadowToast.getTextOfLatestToast());
		createCircle(create, "读书会");
		// The second circle is made on a freshly built form, since createCircle asserts that the
		// first one moved on to the circle tabs.
		createCircle(open(CreateCircleActivity.class, null), "跑步团");

		mine = open(MyCirclesActivity.class, null);
		// Row 0 is the circle created last, so it is the one given a logo next.
		assertEquals(2, mine.getListAdapter().getCount());
		assertEquals("跑步团", text(row(mine, 0), R.id.itemName));
		row(mine, 0).findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.addLogo).performClick();
		// The logo option starts the upload folders screen; its intent is read here rather than
		// through next, so its extras can be reused.
		Intent folders = shadowOf(mine).getNextStartedActivity();
		assertEquals(CircleLogoUploadDirsActivity.class.getName(), folders.getComponent().getClassName());
		// A real 4×4 PNG is written to a temp file. It is passed as the "data" list together with
		// the folder intent's own extras, so the photos screen shows exactly this one file.
		File logo = File.createTempFile("logo", ".png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", logo);
		ArrayList<String> folder = new ArrayList<String>();
		folder.add(logo.getPath());
		CircleLogoUploadDirPhotosActivity pick = open(CircleLogoUploadDirPhotosActivity.class,
				new Intent().putExtras(folders).putStringArrayListExtra("data", folder));
		GridView photos = (GridView) pick.findViewById(R.id.child_grid);
		// Clicking the unpicked button on the first grid cell picks it; finish then uploads it and
		// starts the circle tabs.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.unpickedBtn).performClick();
		pick.findViewById(R.id.finishBtn).performClick();
		StartApp.settle();
		assertEquals(TabCirclesActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
		mine = open(MyCirclesActivity.class, null);
		// Reloaded, the first circle's icon is now a server URL.
		assertTrue(((JSONObject) mine.getListAdapter().getItem(0)).getString("circle_icon").startsWith("http://"));

		long member = TestUsers.logIn("member");
		CircleListActivity list = open(CircleListActivity.class, null);
		assertEquals(2, list.getListAdapter().getCount());
		// A tap on the load-more footer below the circles opens nothing.
		ListView circles = list.getListView();
		// Position 2 is the load-more footer below the two circles. A click there must start
		// nothing, so getNextStartedActivity stays null.
		circles.performItemClick(circles.getAdapter().getView(2, null, circles), 2, 2);
		assertNull(shadowOf(list).getNextStartedActivity());
		// A search (the "key" it opens with) shows only the circle named.
		GridView found = (GridView) open(CircleNavActivity.class, new Intent().putExtra("key", "读书会")).findViewById(R.id.appCirclesBox);
		assertEquals(1, found.getAdapter().getCount());
		// Row 1 is the circle created first, the one the assertion on the next screen names.
		row(list, 1).findViewById(R.id.itemLink).performClick();
		CircleActivity circle = next(list, CircleActivity.class);
		assertEquals("读书会", text(circle.getWindow().getDecorView(), R.id.circleName));
		circle.findViewById(R.id.joinBtn).performClick();
		StartApp.settle();
		// After the join request, the join button is hidden.
		assertEquals(View.GONE, circle.findViewById(R.id.joinBtn).getVisibility());

		switchTo(owner, "owner");
		mine = open(MyCirclesActivity.class, null);
		mine.findViewById(R.id.mySubscribesBtn).performClick();
		TabCircleSubscribesActivity requests = next(mine, TabCircleSubscribesActivity.class);
		// The requests tab hosts the received list as its current child activity.
		MyReceivedSubscribesActivity received = (MyReceivedSubscribesActivity) requests.getCurrentActivity();
		assertEquals("member", text(row(received, 0), R.id.adderName));
		row(received, 0).findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
		StartApp.settle();
		assertEquals(getString(R.string.agree_done), text(row(received, 0), R.id.itemStatus));

		// mine still holds the list from before the switch; its row 1 is the circle the member
		// asked to join.
		row(mine, 1).findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setAdminBtn).performClick();
		SetCircleAdminActivity admin = next(mine, SetCircleAdminActivity.class);
		row(admin, 0).findViewById(R.id.editItem).performClick();
		// The picked member, drawn again, still shows picked.
		assertEquals(1, ((JSONObject) row(admin, 0).findViewById(R.id.editItem).getTag()).getInt("picked"));
		admin.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		assertTrue(admin.isFinishing());
		// Members past the first page of 30 are listed too.
		String runners = ((JSONObject) mine.getListAdapter().getItem(0)).getString("id");
		ArrayList<String> asks = new ArrayList<String>();
		for (int i = 0; i < 31; i++) {
			TestUsers.logIn("runner" + i);
			asks.add(TestUsers.ask("/profile/circle/subscribecircle", "item_id", runners).getString("subscribe_id"));
		}
		switchTo(owner, "owner");
		// Each stored subscribe id is accepted with join_type "1" while the owner is logged in.
		for (String ask : asks) TestUsers.ask("/profile/circle/joincircle", "subscribe_id", ask, "join_type", "1");
		SetCircleAdminActivity many = open(SetCircleAdminActivity.class, new Intent().putExtra("circle_id", runners));
		// Asks for the page after the first 30 members; the count of 31 shows that both pages are
		// joined.
		many.loadMore(30);
		StartApp.settle();
		assertEquals(31, many.getListAdapter().getCount());

		switchTo(member, "member");
		MyJoinedCirclesActivity joined = open(MyJoinedCirclesActivity.class, null);
		assertEquals(1, joined.getListAdapter().getCount());
		assertEquals("读书会", text(row(joined, 0), R.id.itemName));
		row(joined, 0).findViewById(R.id.itemOpt).performClick();
		// The options of the joined circle show the admin button to the member; then the member
		// leaves through delete and confirm.
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.setAdminBtn).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteItem).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		StartApp.settle();
		assertEquals(0, joined.getListAdapter().getCount());

		switchTo(owner, "owner");
		// Two products of the owner, so the add screen below has two rows to pick from.
		addProduct("旧相机");
		addProduct("三脚架");
		// Position 1 is the circle the member left; it has no products yet, so the empty box
		// shows.
		EditCircleProductsActivity items = editItems(open(MyCirclesActivity.class, null), 1);
		assertEquals(View.VISIBLE, items.findViewById(R.id.noResultsFoundBox).getVisibility());
		items.findViewById(R.id.addBtn).performClick();
		AddCircleProductsActivity add = next(items, AddCircleProductsActivity.class);
		assertEquals(2, add.getListAdapter().getCount());
		add.findViewById(R.id.saveBtn).performClick();
		// Saving with nothing picked is refused and the screen stays open.
		assertEquals("请至少选择一项", ShadowToast.getTextOfLatestToast());
		row(add, 0).findViewById(R.id.editItem).performClick();
		row(add, 1).findViewById(R.id.editItem).performClick();
		add.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		assertTrue(add.isFinishing());
		items = open(EditCircleProductsActivity.class, null);
		assertEquals(2, items.getListAdapter().getCount());
		// Row 0 is the product added last. Its edit button asks for delete, and after confirming
		// only the other product remains.
		row(items, 0).findViewById(R.id.editItem).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		StartApp.settle();
		assertEquals(1, items.getListAdapter().getCount());
		assertEquals("旧相机", text(row(items, 0), R.id.itemTitle));
		items = editItems(open(MyCirclesActivity.class, null), 1);
		items.findViewById(R.id.addBtn).performClick();
		add = next(items, AddCircleProductsActivity.class);
		// Row 1 of the add list is the product still in the circle; picking it is refused with a
		// toast.
		row(add, 1).findViewById(R.id.editItem).performClick();
		assertEquals("已经添加过了", ShadowToast.getTextOfLatestToast());

		mine = open(MyCirclesActivity.class, null);
		row(mine, 1).findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteItem).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		StartApp.settle();
		assertEquals(1, mine.getListAdapter().getCount());
		// The held list and a freshly loaded one both show one circle, so the delete reached the
		// server and not only the adapter.
		assertEquals(1, open(MyCirclesActivity.class, null).getListAdapter().getCount());
	}

	@Test
	public void theInviteCodeOpensItsCircle() throws Exception {
		TestUsers.logIn("guest");
		TabCirclesActivity tabs = open(TabCirclesActivity.class, null);
		EditText code = (EditText) tabs.findViewById(R.id.inviteInp);
		tabs.findViewById(R.id.goBtn).performClick();
		// An empty box is refused first; the bare text set next is refused as invalid.
		assertEquals("请粘贴圈子邀请口令", ShadowToast.getTextOfLatestToast());
		code.setText("cir7");
		tabs.findViewById(R.id.goBtn).performClick();
		assertEquals("圈子邀请口令无效", ShadowToast.getTextOfLatestToast());
		// The app's own invite tip, with its $$$ placeholder replaced by 7, is accepted. It opens
		// the circle whose circle_id is "7".
		code.setText(getString(R.string.circle_invite_tip).replace("$$$", "7"));
		tabs.findViewById(R.id.goBtn).performClick();
		Intent circle = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(CircleActivity.class.getName(), circle.getComponent().getClassName());
		assertEquals("7", circle.getStringExtra("circle_id"));
	}

	@Test
	public void aFourthCircleNeedsAMembership() throws Exception {
		TestUsers.logIn("keen");
		// Three circles are made by direct create requests, not through the form, leaving only the
		// fourth to go through the screen.
		for (String name : new String[] { "一", "二", "三" }) {
			Map<String, String> form = new HashMap<String, String>();
			form.put("item_id", "0");
			form.put("item_name", name);
			form.put("item_cat", "1");
			form.put("item_type", AppConst.CIRCLE);
			form.put("visible", "public");
			new RequestWS().request(RuntimeEnvironment.getApplication(), form, LesConst.WEB_SERVICE_ROOT + "/profile/circle/createcircle");
		}
		CreateCircleActivity create = open(CreateCircleActivity.class, null);
		((EditText) create.findViewById(R.id.bizName)).setText("四");
		// The category popup lists options in popupList; the first child's text is clicked to
		// choose it.
		create.findViewById(R.id.catInp).performClick();
		((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.popupList)).getChildAt(0)
				.findViewById(R.id.optTxt).performClick();
		create.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		Dialog notice = ShadowDialog.getLatestDialog();
		// The fourth save shows the notice with free_circle_run_out in place of creating a circle.
		// Its open button starts the membership offer, and the user still has three circles.
		assertEquals(getString(R.string.free_circle_run_out), text(notice.getWindow().getDecorView(), R.id.noticeText));
		notice.findViewById(R.id.openBtn).performClick();
		assertEquals(OpenMembershipActivity.class.getName(),
				shadowOf(create).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, open(MyCirclesActivity.class, null).getListAdapter().getCount());
	}

	@Test
	public void publicCirclesListFromTheSeedAndAFreeOneIsJoined() throws Exception {
		TestUsers.logIn("walker");
		MyJoinedCirclesActivity joined = open(MyJoinedCirclesActivity.class, null);
		joined.findViewById(R.id.publicCirclesBtn).performClick();
		MyJoinedPublicCirclesActivity mine = next(joined, MyJoinedPublicCirclesActivity.class);
		// A user with no public circles sees the result box, whose join button leads to the public
		// circle navigation.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.profileResultBox).getVisibility());
		mine.findViewById(R.id.joinNow).performClick();
		com.xyz.together.globalcircle.CircleNavActivity nav = next(mine, com.xyz.together.globalcircle.CircleNavActivity.class);
		GridView grid = (GridView) nav.findViewById(R.id.appCirclesBox);
		// The navigation grid lists the two seeded public circles; the first is the one with id
		// 101 used below.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		com.xyz.together.globalcircle.CircleActivity circle = next(nav, com.xyz.together.globalcircle.CircleActivity.class);
		assertEquals("二手闲置", text(circle.getWindow().getDecorView(), R.id.circleName));
		circle.findViewById(R.id.joinBtn).performClick();
		StartApp.settle();
		assertEquals(getString(R.string.JOINED), ShadowToast.getTextOfLatestToast());
		circle = open(com.xyz.together.globalcircle.CircleActivity.class, new Intent().putExtra("circle_id", "101"));
		// Reloaded after joining, the page shows the joined tag and the add button, and hides
		// joinNow.
		assertTrue(circle.findViewById(R.id.joinedTag).isShown());
		assertTrue(circle.findViewById(R.id.addItem).isShown());
		assertFalse(circle.findViewById(R.id.joinNow).isShown());
		// A circle that failed to load has nothing to page.
		circle = open(com.xyz.together.globalcircle.CircleActivity.class, new Intent().putExtra("circle_id", "0"));
		circle.onScrollStateChanged(circle.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		CircleTasksActivity tasks = open(CircleTasksActivity.class, new Intent().putExtra("circle_id", "0"));
		tasks.onScrollStateChanged(tasks.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		circle = open(com.xyz.together.globalcircle.CircleActivity.class, new Intent().putExtra("circle_id", "102"));
		// Circle 102 asks for a payment to join; its join button shows a dialog with a close
		// button rather than joining.
		assertEquals("加入（支付￥9.9）", text(circle.getWindow().getDecorView(), R.id.joinNow));
		circle.findViewById(R.id.joinBtn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).isShown());

		grid = (GridView) open(MyJoinedPublicCirclesActivity.class, null).findViewById(R.id.appCirclesBox);
		assertEquals(1, grid.getAdapter().getCount());
		Intent children = new Intent().putExtra("circle_id", "101").putExtra("circle_name", "二手闲置");
		// The child list of circle 101 is opened with both its id and its name in the intent.
		assertEquals(1, open(com.xyz.together.globalcircle.CircleListActivity.class, children).getListAdapter().getCount());
	}

	/**
	 * Fills the form of create with name and the first category, and saves it; the circle list
	 * opens.
	 */
	private static void createCircle(CreateCircleActivity create, String name) throws Exception {
		((EditText) create.findViewById(R.id.bizName)).setText(name);
		// The category popup must be opened and its first option chosen before save. The save
		// asserts that the circle tabs started, which shows the create succeeded.
		create.findViewById(R.id.catInp).performClick();
		LinearLayout cats = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.popupList);
		cats.getChildAt(0).findViewById(R.id.optTxt).performClick();
		create.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		assertEquals(TabCirclesActivity.class.getName(),
				shadowOf(create).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The products of the circle in row position of mine, from its options.
	 */
	private static EditCircleProductsActivity editItems(MyCirclesActivity mine, int position) throws Exception {
		// The row's option button shows a dialog, and its editItems entry starts the products
		// screen, which next checks and builds.
		row(mine, position).findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.editItems).performClick();
		return next(mine, EditCircleProductsActivity.class);
	}

	/**
	 * A product of the user logged in, published as AddProductActivity sends it.
	 */
	private static void addProduct(String title) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("title", title);
		form.put("cat", "1");
		// Prices go as a JSON string with keys p and pu. The product is owned by whoever is logged
		// in, which is why the circle's add screen lists it.
		form.put("prices", "{\"p\":\"120.00\",\"pu\":\"件\"}");
		form.put("product_type", "tx");
		new RequestWS().request(RuntimeEnvironment.getApplication(), form, LesConst.WEB_SERVICE_ROOT + "/app/additem");
	}

	/**
	 * Logs the user in again by the id the app keeps (as its silent login does).
	 */
	private static void switchTo(long uid, String name) {
		// The request carries the kept id. userState is also set directly, so the app's own login
		// state matches that id for the screens opened next.
		new SilentLoginWS().request(null, null, "" + uid);
		AppConst.userState.setLoggedIn(true, uid, name, "", 0, "");
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		// setup runs the lifecycle through resume; settling afterwards lets the screen's first
		// requests fill its views.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		StartApp.settle();
		return activity;
	}

	/**
	 * The screen from started last, which must be a screen.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		// The intent is consumed here, so a second next on the same activity reads the one started
		// after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	private static View row(ListActivity list, int position) {
		// A null convertView makes the adapter inflate a new row on each call. Clicks on the
		// returned view run its listeners, but the view is not the one the list shows.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static String text(View root, int id) {
		// Fails with a ClassCastException if the view found is not a TextView, and with a
		// NullPointerException if none has that id.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
