/*
 * Runs the tag, value-stuff item and skill screens end to end under Robolectric, after a fresh
 * TestUsers start and a cleared tag edit state. Tests switch users with TestUsers.logIn. open()
 * builds and settles a new activity, and then() takes the last started screen of a type and
 * settles it. StartApp.settle is also called after taps whose results are asserted. Lists and
 * grids are read back as one space-joined string through cells and names, so a single assertion
 * checks both content and order.
 */
package com.xyz.together.profile.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.xyz.app.constant.AppConst;
import com.xyz.stub.StartApp;
import com.xyz.together.DiscoveryActivity;
import com.xyz.together.Gallery;
import com.xyz.together.R;
import com.xyz.together.Screens;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.AISettingsActivity;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.StartCertActivity;
import com.xyz.together.profile.skills.AddSkillActivity;
import com.xyz.together.profile.skills.SkillSettingsActivity;
import com.xyz.together.tag.AddTagListActivity;
import com.xyz.together.tag.HotTagListActivity;
import com.xyz.together.tag.ListTagsActivity;
import com.xyz.together.tag.PhotoUploadDirPhotosActivity;
import com.xyz.together.tag.PhotoUploadDirsActivity;
import com.xyz.together.tag.TagListActivity;
import com.xyz.together.tag.VideoUploadDirItemsActivity;
import com.xyz.together.tag.VideoUploadDirsActivity;
import com.xyz.together.tweet.TweetAddedActivity;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user adds the tags they offer in MyTagsActivity (opened from StartCertActivity) and a
 * tag with a photo proof from the gallery in AddTagActivity; the tags show on the profile,
 * HotTagListActivity counts them and TagListActivity lists them. Value stuff items are added,
 * edited and removed (MyItemsActivity, AddTagListActivity, EditItemActivity, ListTagsActivity),
 * skills added and removed (SkillSettingsActivity, AddSkillActivity), a camera photo and a video
 * become proofs; input mistakes are told. The photo is drawn (NATIVE graphics) to see it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagsTest {
	/**
	 * AppConst.tagEditState is cleared so that no edit state carries over between tests.
	 */
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		AppConst.tagEditState.clear();
	}

	/**
	 * Two users add 摄影, so its counts below reach 2.
	 */
	@Test
	public void addsOutboundTagsAndAProofWithAPhoto() throws Exception {
		TestUsers.logIn("小王");
		// 小王 adds 摄影 first, making 小李 its second user for the counts checked later.
		addInPopup(open(MyTagsActivity.class, new Intent().putExtra("skill_type", "outbound")), "摄影");

		TestUsers.logIn("小李");
		ProfileHomeActivity profile = open(ProfileHomeActivity.class, null);
		Screens.click(profile, R.id.myCertBox);
		StartCertActivity cert = then(StartCertActivity.class);
		Screens.click(cert, R.id.outboundValueStuffTab);
		MyTagsActivity myTags = then(MyTagsActivity.class);
		// Opened from the outbound tab, the screen's title reads 我能提供.
		assertEquals("我能提供", text(myTags, R.id.pageTitle));

		// An empty title is refused with a toast, and nothing is added.
		addInPopup(myTags, "");
		assertEquals("请输入标题", Screens.toast());
		addInPopup(myTags, "摄影");
		addInPopup(myTags, "翻译");
		// Newest first: 翻译 was added after 摄影.
		assertEquals("翻译 摄影", names((GridView) myTags.findViewById(R.id.listItemsBox)));

		Screens.click(myTags, R.id.postBtn);
		AddTagActivity addTag = then(AddTagActivity.class);
		Screens.type(addTag, R.id.titleInp, "人像摄影");
		Screens.type(addTag, R.id.descInp, "十年婚礼跟拍");
		Screens.click(addTag, R.id.saveBtn);
		StartApp.settle();
		assertEquals("保存成功", Screens.toast());

		// The photo: from the device's gallery, which lists the picture the test put there.
		Screens.click(addTag, R.id.photoInsertsBox);
		// Takes the gallery choice of the photo popup. The picture is placed before then() sets up
		// the folder screen.
		Screens.clickInDialog(R.id.pic);
		Gallery.put("proof.png");
		PhotoUploadDirsActivity dirs = then(PhotoUploadDirsActivity.class);
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		// Item click at position 0 with no view, opening the first folder.
		folders.performItemClick(null, 0, 0);
		PhotoUploadDirPhotosActivity photos = then(PhotoUploadDirPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		// Marks the first photo as picked by tapping its unpicked button. Finishing the selection
		// returns to AddTagActivity.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.unpickedBtn).performClick();
		Screens.click(photos, R.id.finishBtn);
		addTag = then(AddTagActivity.class);
		LinearLayout proofs = (LinearLayout) addTag.findViewById(R.id.proofItems);
		assertEquals(1, proofs.getChildCount());
		// The title typed before picking is still in the field after returning.
		assertEquals("人像摄影", text(addTag, R.id.titleInp));
		ImageView shown = (ImageView) proofs.getChildAt(0).findViewById(R.id.postPhoto);
		// The shown drawable's bitmap must have a blue top-left pixel, the colour the test expects
		// of the gallery picture. This checks that the image itself was loaded and drawn.
		assertEquals(Color.BLUE, ((GlideBitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));

		// The profile shows the user's tags; a tap on one opens them.
		profile = open(ProfileHomeActivity.class, null);
		LinearLayout onProfile = (LinearLayout) profile.findViewById(R.id.outboundTagBox);
		// 人像摄影 from AddTagActivity sits first, ahead of the two popup tags.
		assertEquals("人像摄影 翻译 摄影", names(onProfile));
		// Tapping the first tag starts MyTagsActivity with skill_type outbound.
		onProfile.getChildAt(0).performClick();
		assertEquals("outbound", Screens.started(MyTagsActivity.class).getStringExtra("skill_type"));

		// What users offer, most used first, from Discovery's "see more".
		DiscoveryActivity discovery = open(DiscoveryActivity.class, null);
		Screens.click(discovery, R.id.seeMoreOutboundListAll);
		HotTagListActivity hot = then(HotTagListActivity.class);
		// 摄影 counts 2 because both 小王 and 小李 added it; the others count 1.
		assertEquals("摄影 · 2 翻译 · 1 人像摄影 · 1", names((ViewGroup) hot.findViewById(R.id.tagItemsBox)));

		// All users' tags, by how many users have each (no screen opens the list).
		ListView all = open(TagListActivity.class, null).getListView();
		// Each row holds up to two columns: row 0 has 摄影 and 翻译, and row 1 starts with 人像摄影.
		View row = all.getAdapter().getView(0, null, all);
		assertEquals("摄影 2", cells((View) row.findViewById(R.id.colItem0), R.id.itemTitle0, R.id.itemCount0));
		assertEquals("翻译 1", cells((View) row.findViewById(R.id.colItem1), R.id.itemTitle1, R.id.itemCount1));
		row = all.getAdapter().getView(1, null, all);
		assertEquals("人像摄影 1", cells((View) row.findViewById(R.id.colItem0), R.id.itemTitle0, R.id.itemCount0));
	}

	@Test
	public void valueStuffIsAddedEditedAndRemoved() throws Exception {
		TestUsers.logIn("小李");
		TweetAddedActivity added = open(TweetAddedActivity.class, null);
		Screens.click(added, R.id.postValueStuff);
		MyItemsActivity myItems = then(MyItemsActivity.class);
		Screens.click(myItems, R.id.postBtn);
		AddTagListActivity addItem = then(AddTagListActivity.class);
		Screens.click(addItem, R.id.saveBtn);
		assertEquals("请输入标题", Screens.toast());
		// Text typed in descInp is enough to pass the title check, and the list shows it as the
		// item's itemTitle.
		Screens.type(addItem, R.id.descInp, "旧相机");
		Screens.click(addItem, R.id.saveBtn);
		StartApp.settle();
		myItems = then(MyItemsActivity.class);
		assertEquals("旧相机", cells(myItems.getListView(), R.id.itemTitle));

		// option() taps the first row's option button, then the edit summary choice in its popup.
		option(myItems, R.id.itemOpt, R.id.editSummaryBox);
		EditItemActivity edit = then(EditItemActivity.class);
		assertEquals("旧相机", text(edit, R.id.titleInp));
		Screens.type(edit, R.id.titleInp, "胶片相机");
		Screens.type(edit, R.id.descInp, "九成新");
		Screens.click(edit, R.id.saveBtn);
		StartApp.settle();
		myItems = then(MyItemsActivity.class);
		// The edited row reads title, description, and a proof button text of 0 证明, since no
		// proofs were added.
		assertEquals("胶片相机 九成新 0 证明", cells(myItems.getListView(), R.id.itemTitle, R.id.itemDesc, R.id.editProofBtn));
		// The same items, as others see them listed (no screen opens the list).
		assertEquals("胶片相机 九成新", cells(open(ListTagsActivity.class, null).getListView(), R.id.itemTitle, R.id.itemDesc));

		// Removal needs the popup choice and then the confirm dialog. Afterwards both this list
		// and a newly opened one are empty, so cells returns the empty string.
		option(myItems, R.id.itemOpt, R.id.removeItemBox);
		Screens.clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("", cells(myItems.getListView(), R.id.itemTitle));
		assertEquals("", cells(open(MyItemsActivity.class, null).getListView(), R.id.itemTitle));
	}

	/**
	 * Skills show newest first. Deleting by position checks that the grid refreshes after each
	 * removal, in both AddSkillActivity and SkillSettingsActivity.
	 */
	@Test
	public void skillsAreAddedAndRemoved() throws Exception {
		TestUsers.logIn("小李");
		AISettingsActivity settings = open(AISettingsActivity.class, null);
		Screens.click(settings, R.id.skillBox);
		SkillSettingsActivity skills = then(SkillSettingsActivity.class);
		// A new user has no skills, so the no-data text is shown.
		assertEquals("暂无数据", text(skills, R.id.loadFailedText));
		Screens.click(skills, R.id.postBtn);
		AddSkillActivity add = then(AddSkillActivity.class);
		// Adding with an empty input is refused.
		Screens.click(add, R.id.addGoodAt);
		assertEquals("请输入技能", Screens.toast());
		for (String skill : new String[] { "Java", "Python", "摄影" }) {
			Screens.type(add, R.id.goodAtInp, skill);
			Screens.click(add, R.id.addGoodAt);
			StartApp.settle();
		}
		GridView grid = (GridView) add.findViewById(R.id.goodAtGrid);
		assertEquals("摄影 Python Java", names(grid));

		// Position 1 of 摄影 Python Java is Python, which leaves 摄影 Java.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.removeTag).performClick();
		Screens.clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("摄影 Java", names(grid));
		skills = open(SkillSettingsActivity.class, null);
		grid = (GridView) skills.findViewById(R.id.goodAtGrid);
		// In the settings screen, position 0 is 摄影, so only Java is left.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.removeTag).performClick();
		Screens.clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("Java", names(grid));
	}

	/**
	 * A photo from the camera and a video from the device's gallery become proofs of the tag (a
	 * video over 15 s is refused); the video is retitled and removed.
	 */
	@Test
	public void cameraPhotoAndGalleryVideoBecomeProofs() throws Exception {
		TestUsers.logIn("小李");
		AddTagActivity addTag = open(AddTagActivity.class, null);
		Screens.type(addTag, R.id.titleInp, "婚礼跟拍");
		Screens.click(addTag, R.id.saveBtn);
		StartApp.settle();

		// Both permissions are granted before the camera choice is tapped.
		shadowOf(addTag.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Screens.click(addTag, R.id.photoInsertsBox);
		Screens.clickInDialog(R.id.camera);
		// The camera choice starts an image-capture intent for a result. The test answers it with
		// an 8 by 8 bitmap in the data extra, the way a camera app returns a thumbnail.
		Intent camera = shadowOf(addTag).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(addTag).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		StartApp.settle();
		assertEquals("图片已全部上传", Screens.toast());

		// 20000 ms is over the 15 second limit and is refused; the 8000 ms clip added next is
		// accepted. pickVideo takes the newest video, so each pick gets the file just added.
		Gallery.putVideo("long.mp4", 20000);
		addTag = pickVideo(addTag);
		assertEquals("视频时长不能超过15秒", Screens.toast());
		Gallery.putVideo("clip.mp4", 8000);
		addTag = pickVideo(addTag);
		assertEquals("视频已上传", Screens.toast());
		LinearLayout proofs = (LinearLayout) addTag.findViewById(R.id.proofItems);
		// Two proofs, the camera photo and the video, with the video as child 0.
		assertEquals(2, proofs.getChildCount());
		JSONObject video = (JSONObject) proofs.getChildAt(0).findViewById(R.id.itemOpt).getTag();
		// The uploaded video's URL is fetched, and its body must read video clip.mp4.
		assertEquals("video clip.mp4", read(video.getString("video_url")));

		// Retitling goes through a dialog whose allDone button saves the new title.
		proofs.getChildAt(0).findViewById(R.id.editTitleBtn).performClick();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleInp)).setText("交换戒指");
		Screens.clickInDialog(R.id.allDone);
		StartApp.settle();
		assertEquals("交换戒指", ((TextView) proofs.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());

		// Removing the video leaves only the photo proof.
		proofs.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		Screens.clickInDialog(R.id.removeItemBox);
		Screens.clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals(1, proofs.getChildCount());
		assertEquals("photo", ((JSONObject) proofs.getChildAt(0).findViewById(R.id.itemOpt).getTag()).getString("file_type"));
	}

	/**
	 * Input the screens refuse before sending: over-long titles and descriptions, an empty title,
	 * a popular tag picked twice.
	 */
	@Test
	public void inputMistakesAreToldAndNotSent() throws Exception {
		// 小王 adds 摄影 so that it appears among 小李's popular tags.
		TestUsers.logIn("小王");
		addInPopup(open(MyTagsActivity.class, new Intent().putExtra("skill_type", "outbound")), "摄影");
		TestUsers.logIn("小李");
		MyTagsActivity myTags = open(MyTagsActivity.class, new Intent().putExtra("skill_type", "outbound"));
		// 201 characters, one over the popup's limit of 200.
		addInPopup(myTags, repeat("长", 201));
		assertEquals("最多只能输入200个字", Screens.toast());
		GridView popular = (GridView) myTags.findViewById(R.id.popularItemsBox);
		assertEquals("摄影", names(popular));
		// The popular tag is tapped twice. The second tap only reports it as already added, so the
		// list keeps a single 摄影.
		for (int i = 0; i < 2; i++) {
			popular.performItemClick(popular.getAdapter().getView(0, null, popular), 0, 0);
			StartApp.settle();
		}
		assertEquals("标签已添加", Screens.toast());
		assertEquals("摄影", names((GridView) myTags.findViewById(R.id.listItemsBox)));
		// Refresh starts a new MyTagsActivity with the same skill_type and finishes this one.
		Screens.click(myTags, R.id.refreshBtn);
		assertEquals("outbound", Screens.started(MyTagsActivity.class).getStringExtra("skill_type"));
		assertTrue("the old screen is closed", myTags.isFinishing());

		AddTagActivity addTag = open(AddTagActivity.class, null);
		Screens.type(addTag, R.id.titleInp, "人像");
		// 2001 characters, one over the limit of 2000. AddTagActivity and AddTagListActivity word
		// the refusal differently.
		Screens.type(addTag, R.id.descInp, repeat("长", 2001));
		Screens.click(addTag, R.id.saveBtn);
		assertEquals("描述不能超过2000个字", Screens.toast());
		AddTagListActivity addItem = open(AddTagListActivity.class, null);
		Screens.type(addItem, R.id.descInp, repeat("长", 2001));
		Screens.click(addItem, R.id.saveBtn);
		assertEquals("最多只能输入2000个字", Screens.toast());
		EditItemActivity edit = open(EditItemActivity.class, new Intent().putExtra("item_id", "1"));
		// A single space counts as no title.
		Screens.type(edit, R.id.titleInp, " ");
		Screens.click(edit, R.id.saveBtn);
		assertEquals("请输入标题", Screens.toast());
		StartApp.settle();
		// MyItemsActivity still lists only 摄影, so none of the refused saves added anything.
		assertEquals("摄影", cells(open(MyItemsActivity.class, null).getListView(), R.id.itemTitle));
	}

	/**
	 * From AddTagActivity, picks the newest video of the gallery's first folder; returns the
	 * AddTagActivity that uploads it.
	 */
	private static AddTagActivity pickVideo(AddTagActivity addTag) throws Exception {
		Screens.click(addTag, R.id.videoInsertsBox);
		Screens.clickInDialog(R.id.albumVideo);
		VideoUploadDirsActivity dirs = then(VideoUploadDirsActivity.class);
		((GridView) dirs.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		VideoUploadDirItemsActivity videos = then(VideoUploadDirItemsActivity.class);
		GridView grid = (GridView) videos.findViewById(R.id.child_grid);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.child_video).performClick();
		return then(AddTagActivity.class);
	}

	/**
	 * Taps the button of the first row of list, then the option of the popup it opens.
	 */
	private static void option(ListActivity screen, int button, int option) {
		ListView list = screen.getListView();
		list.getAdapter().getView(0, null, list).findViewById(button).performClick();
		Screens.clickInDialog(option);
	}

	/**
	 * The texts of views ids of the rows of list, space separated.
	 */
	private static String cells(ListView list, int... ids) {
		StringBuilder texts = new StringBuilder();
		// Footer views are left out of the count. Each row's texts are joined first, then the
		// rows, all with single spaces, so 2 rows read for title and desc give four words; an
		// empty list gives the empty string.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			String row = cells(list.getAdapter().getView(i, null, list), ids);
			texts.append(texts.length() == 0 ? "" : " ").append(row);
		}
		return texts.toString();
	}

	/**
	 * The texts of views ids in row, space separated.
	 */
	private static String cells(View row, int... ids) {
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			// Each id must name a TextView. A space goes before every text except the first.
			texts.append(texts.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
		}
		return texts.toString();
	}

	/**
	 * Joins times copies of text; 0 gives the empty string.
	 */
	private static String repeat(String text, int times) {
		StringBuilder repeated = new StringBuilder();
		for (int i = 0; i < times; i++) {
			repeated.append(text);
		}
		return repeated.toString();
	}

	private static String read(String url) throws Exception {
		// Only the first read is used: at most 1024 bytes, decoded as UTF-8, which covers the
		// short body the test checks.
		InputStream in = new URL(url).openStream();
		byte[] bytes = new byte[1024];
		int n = in.read(bytes);
		in.close();
		return new String(bytes, 0, n, "UTF-8");
	}

	/**
	 * Types title into MyTagsActivity's new-tag popup and taps its add button.
	 */
	public static void addInPopup(MyTagsActivity myTags, String title) throws Exception {
		Screens.click(myTags, R.id.postNewBox);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleInp)).setText(title);
		Screens.clickInDialog(R.id.addNew);
		// Settles after the tap, so callers can assert right away.
		StartApp.settle();
	}

	/**
	 * The names of the tag cells of grid, space separated.
	 */
	private static String names(GridView grid) {
		StringBuilder names = new StringBuilder();
		// Counts every adapter item, with no footer subtraction, unlike cells on a ListView.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			names.append(i == 0 ? "" : " ").append(((TextView) cell.findViewById(R.id.itemName)).getText());
		}
		return names.toString();
	}

	/**
	 * The names of the tags in box, space separated.
	 */
	private static String names(ViewGroup box) {
		StringBuilder names = new StringBuilder();
		// Reads the itemName view of each child of box, in child order.
		for (int i = 0; i < box.getChildCount(); i++) {
			names.append(i == 0 ? "" : " ").append(((TextView) box.getChildAt(i).findViewById(R.id.itemName)).getText());
		}
		return names.toString();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible;
		// settle() then lets queued work finish.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		StartApp.settle();
		return activity;
	}

	/**
	 * The screen of type started last, opened and settled.
	 */
	private static <T extends Activity> T then(Class<T> screen) throws Exception {
		T activity = Screens.next(screen);
		StartApp.settle();
		return activity;
	}

	/**
	 * Text of the TextView with that id; EditText fields are read this way too.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
