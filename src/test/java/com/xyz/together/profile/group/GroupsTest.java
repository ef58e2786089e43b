/*
 * Exercises groups under Robolectric against a stubbed server. Creating a group is gated until the
 * host has 50 followers; then the host creates groups, a member joins one and is accepted,
 * products and an admin are set, and the member posts text and a photo. The last test covers
 * invite codes and the page a logged-out guest sees. The groups tab hosts the user's group list as
 * its current child activity, so screens are reached through getCurrentActivity as well as through
 * next. open settles pending requests before assertions.
 */
package com.xyz.together.profile.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.group.GroupActivity;
import com.xyz.together.group.GroupListActivity;
import com.xyz.together.group.GroupNavActivity;
import com.xyz.together.group.GroupTasksActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.UserPhotoUploadDirPhotosActivity;
import com.xyz.together.profile.UserPhotoUploadDirsActivity;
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
 * Creating a group needs 50 followers; a user who has them creates groups, another asks
 * to join one, the creator accepts, and the member posts a message and a photo on its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class GroupsTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@Test
	public void createJoinAndTalkInGroups() throws Exception {
		// With no followers, create shows a dialog whose membership button starts the offer
		// screen, not the settings form.
		long host = TestUsers.logIn("host");
		TabGroupsActivity tabs = open(TabGroupsActivity.class, null);
		MyGroupsActivity mine = (MyGroupsActivity) tabs.getCurrentActivity();
		mine.findViewById(R.id.createBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.openMembership).performClick();
		assertEquals(OpenMembershipActivity.class.getName(), nextIntent(mine).getComponent().getClassName());

		// Fifty users follow the host through direct requests, each logged in in turn. After
		// switching back, create opens the settings form.
		for (int i = 0; i < 50; i++) {
			TestUsers.logIn("fan" + i);
			Map<String, String> follow = new HashMap<String, String>();
			follow.put("user_id", "" + host);
			new RequestWS().request(RuntimeEnvironment.getApplication(), follow, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
		}
		switchTo(host, "host");
		mine = (MyGroupsActivity) open(TabGroupsActivity.class, null).getCurrentActivity();
		mine.findViewById(R.id.createBtn).performClick();
		GroupSettingsActivity settings = next(mine, GroupSettingsActivity.class);
		settings.findViewById(R.id.saveBtn).performClick();
		assertEquals("请填写名称", ShadowToast.getTextOfLatestToast());
		((EditText) settings.findViewById(R.id.bizDesc)).setText("weekend trips");
		createGroup(settings, "Photo Club");
		createGroup(open(GroupSettingsActivity.class, null), "徒步组");
		tabs = open(TabGroupsActivity.class, null);
		assertEquals(2, ((ListActivity) tabs.getCurrentActivity()).getListAdapter().getCount());

		long member = TestUsers.logIn("member");
		// A scroll before the first page arrives pages nothing.
		Robolectric.buildActivity(GroupListActivity.class).create().get().onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		GroupListActivity list = open(GroupListActivity.class, null);
		assertEquals(2, list.getListAdapter().getCount());
		GridView nav = (GridView) open(GroupNavActivity.class, null).findViewById(R.id.appCirclesBox);
		assertEquals(2, nav.getAdapter().getCount());
		// A search (the "key" it opens with) shows only the group named.
		nav = (GridView) open(GroupNavActivity.class, new Intent().putExtra("key", "徒步组")).findViewById(R.id.appCirclesBox);
		assertEquals(1, nav.getAdapter().getCount());
		// Row 1 is the group created first, the one with the description.
		row(list, 1).findViewById(R.id.itemLink).performClick();
		GroupActivity group = next(list, GroupActivity.class);
		assertEquals("Photo Club", text(group.getWindow().getDecorView(), R.id.circleName));
		assertEquals("weekend trips", text(group.getWindow().getDecorView(), R.id.itemDesc));
		group.findViewById(R.id.joinBtn).performClick();
		StartApp.settle();
		// After the join request, the join button is hidden.
		assertEquals(View.GONE, group.findViewById(R.id.joinBtn).getVisibility());

		switchTo(host, "host");
		tabs = open(TabGroupsActivity.class, null);
		tabs.findViewById(R.id.mySubscribesBtn).performClick();
		TabGroupSubscribesActivity requests = next(tabs, TabGroupSubscribesActivity.class);
		MyReceivedSubscribesActivity received = (MyReceivedSubscribesActivity) requests.getCurrentActivity();
		row(received, 0).findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
		StartApp.settle();
		// A product of the host, added by a direct request, so the add screen offers one row.
		Map<String, String> product = new HashMap<String, String>();
		product.put("title", "三脚架");
		product.put("cat", "1");
		product.put("prices", "{\"p\":\"80.00\",\"pu\":\"件\"}");
		new RequestWS().request(RuntimeEnvironment.getApplication(), product, LesConst.WEB_SERVICE_ROOT + "/app/additem");
		mine = (MyGroupsActivity) open(TabGroupsActivity.class, null).getCurrentActivity();
		// mine is reloaded after the accept; its row 1 is the group the member joined.
		row(mine, 1).findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.editItems).performClick();
		EditGroupProductsActivity items = next(mine, EditGroupProductsActivity.class);
		items.findViewById(R.id.addBtn).performClick();
		AddGroupProductsActivity add = next(items, AddGroupProductsActivity.class);
		row(add, 0).findViewById(R.id.editItem).performClick();
		add.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		assertTrue(add.isFinishing());
		// The picked member, drawn again, still shows picked.
		Intent club = new Intent().putExtra("circle_id", ((JSONObject) mine.getListAdapter().getItem(1)).getString("id"));
		SetGroupAdminActivity admin = open(SetGroupAdminActivity.class, club);
		row(admin, 0).findViewById(R.id.editItem).performClick();
		assertEquals(1, ((JSONObject) row(admin, 0).findViewById(R.id.editItem).getTag()).getInt("picked"));

		switchTo(member, "member");
		MyJoinedGroupsActivity joined = open(MyJoinedGroupsActivity.class, null);
		assertEquals(1, joined.getListAdapter().getCount());
		row(joined, 0).findViewById(R.id.itemLink).performClick();
		group = next(joined, GroupActivity.class);
		// The count on the page opens the group's tasks, which list the product the host added.
		group.findViewById(R.id.itemCount).performClick();
		GroupTasksActivity tasks = next(group, GroupTasksActivity.class);
		assertEquals(1, tasks.getListAdapter().getCount());
		assertEquals("三脚架", text(row(tasks, 0), R.id.itemTitle));
		((EditText) group.findViewById(R.id.interactionInp)).setText("周末去拍日出");
		group.findViewById(R.id.postInput).performClick();
		StartApp.settle();
		// The text post appears as the first row of the page's list after settling.
		assertEquals("周末去拍日出", text(row(group, 0), R.id.postDetail));

		group.findViewById(R.id.media).performClick();
		// The media button starts the upload folders screen. A real 4×4 PNG in a temp file is
		// passed as the "data" list with that intent's extras.
		Intent dirs = nextIntent(group);
		assertEquals(UserPhotoUploadDirsActivity.class.getName(), dirs.getComponent().getClassName());
		File photo = File.createTempFile("sunrise", ".png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
		ArrayList<String> folder = new ArrayList<String>();
		folder.add(photo.getPath());
		UserPhotoUploadDirPhotosActivity pick = open(UserPhotoUploadDirPhotosActivity.class,
				new Intent().putExtras(dirs).putStringArrayListExtra("data", folder));
		GridView photos = (GridView) pick.findViewById(R.id.child_grid);
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.unpickedBtn).performClick();
		pick.findViewById(R.id.finishBtn).performClick();
		// The page built from the picker's intent starts a further GroupActivity itself; the
		// second next takes that one, which shows both posts.
		group = next(pick, GroupActivity.class);
		group = next(group, GroupActivity.class);
		assertEquals(2, group.getListAdapter().getCount());
		// The photo post is row 0 and shows one photo view.
		LinearLayout shown = (LinearLayout) row(group, 0).findViewById(R.id.photosBox);
		assertEquals(1, shown.getChildCount());
		// The photo's row, recycled for the text message, shows its text and no photo.
		View recycled = group.getListAdapter().getView(1, row(group, 0), group.getListView());
		assertEquals("周末去拍日出", text(recycled, R.id.postDetail));
		assertEquals("text shown", View.VISIBLE, recycled.findViewById(R.id.postDetail).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.photosBox).getVisibility());
	}

	@Test
	public void theInviteCodeOpensItsGroupWhichAGuestCannotRead() throws Exception {
		TestUsers.logIn("guest");
		TabGroupsActivity tabs = open(TabGroupsActivity.class, null);
		EditText code = (EditText) tabs.findViewById(R.id.inviteInp);
		tabs.findViewById(R.id.goBtn).performClick();
		assertEquals("请粘贴小组邀请口令", ShadowToast.getTextOfLatestToast());
		// Text not in the tip's form is refused as invalid after the empty box is refused.
		code.setText("】grp9【");
		tabs.findViewById(R.id.goBtn).performClick();
		assertEquals("小组邀请口令无效", ShadowToast.getTextOfLatestToast());
		// The app's own invite tip with $$$ replaced by 9 is accepted, and the started intent
		// carries circle_id "9".
		code.setText(RuntimeEnvironment.getApplication().getString(R.string.invite_tip).replace("$$$", "9"));
		tabs.findViewById(R.id.goBtn).performClick();
		Intent group = nextIntent(tabs);
		assertEquals("9", group.getStringExtra("circle_id"));

		TestUsers.logOut();
		// The page is built from the invite's intent after logout. It shows the login guide and
		// hides the reply box.
		GroupActivity page = open(GroupActivity.class, group);
		assertEquals(View.VISIBLE, page.findViewById(R.id.noLoginGuideBox).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.replyBox).getVisibility());
	}

	/**
	 * Fills the form of settings with name and the first category, and saves it; the group tabs
	 * open.
	 */
	private static void createGroup(GroupSettingsActivity settings, String name) throws Exception {
		((EditText) settings.findViewById(R.id.bizName)).setText(name);
		// Opening the category popup and choosing its first option comes before save. The asserted
		// start of the group tabs shows the create succeeded.
		settings.findViewById(R.id.catInp).performClick();
		LinearLayout cats = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.popupList);
		cats.getChildAt(0).findViewById(R.id.optTxt).performClick();
		settings.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		assertEquals(TabGroupsActivity.class.getName(), nextIntent(settings).getComponent().getClassName());
	}

	/**
	 * Logs the user in again by the id the app keeps (as its silent login does).
	 */
	private static void switchTo(long uid, String name) {
		// The request carries the kept id, and userState is set to match, so the screens opened
		// next act as this user.
		new SilentLoginWS().request(null, null, "" + uid);
		AppConst.userState.setLoggedIn(true, uid, name, "", 0, "");
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		StartApp.settle();
		return activity;
	}

	private static Intent nextIntent(Activity from) {
		// Reading the next started intent consumes it, so each call returns the one started after
		// the last read.
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * The screen from started last, which must be a screen.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		Intent intent = nextIntent(from);
		// Fails at once if the last started screen is not the expected class, before anything is
		// built from its intent.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	private static View row(ListActivity list, int position) {
		// A null convertView inflates a fresh row on each call, which is why the recycling check
		// above passes a drawn row in explicitly.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
