/*
 * Drives the post flow under Robolectric. A user is logged in through TestUsers, and each screen
 * is built from the intent the previous screen started, through next(), so every step runs on the
 * activity that the step before it opened. Static state in AppConst (tweetEditState, userState) is
 * shared across screens and tests, so setUp and tearDown reset it. DeviceMedia and mediaOnDevice
 * answer MediaStore queries with files written under the cache folder, which gives the photo and
 * video pickers something to list. tap and find locate views in dialogs by the text they show.
 */
package com.xyz.together.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.PostGuidanceActivity;
import com.xyz.together.R;
import com.xyz.together.Screens;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.tag.MyTagsActivity;
import com.xyz.together.profile.tag.TagsTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A user posts a tweet from the post tab into one of their circles, with a category, a
 * place, a price, two photos and a video; it is kept, shows first on the home tab and in its
 * detail; editing it changes what the detail shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class PostTweetTest {
	// Runs before each test. tweetEditState is static, so values set by an earlier test
	// (onlyItsAdderEditsAPost sets cats to "2") would otherwise reach the next test's screens.
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		AppConst.tweetEditState.clear();
		AppConst.userState.setMyChannels("1");
	}

	// Puts the channels set in setUp back to null so they do not carry over into other test
	// classes run in the same process.
	@After
	public void tearDown() {
		AppConst.userState.setMyChannels(null);
	}

	// Runs one post from the post tab to the feed and detail, then edits it through the
	// CompleteItemActivity screens and checks the detail again.
	@Test
	public void postsATweetThatShowsInTheFeedAndDetail() throws Exception {
		TestUsers.logIn("poster");
		// Both circles are created through the server route, so the circle picker later lists
		// exactly two rows (checked at 114).
		for (String circle : new String[] { "修机圈", "摄影圈" }) {
			TestUsers.ask("/profile/circle/createcircle", "item_id", "0", "item_name", circle, "item_cat", "1",
					"item_type", AppConst.CIRCLE, "visible", "public");
		}
		// One tag they offer and one they seek, made on MyTagsActivity.
		TagsTest.addInPopup(Screens.open(MyTagsActivity.class, new Intent().putExtra("skill_type", AppConst.OUTBOUND)), "修屏");
		TagsTest.addInPopup(Screens.open(MyTagsActivity.class, new Intent().putExtra("skill_type", AppConst.INBOUND)), "配件");
		// Storage permissions are granted before the media pickers below are opened.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Two pictures give the folder grid a single folder at index 0 and the photo grid two
		// cells, at indexes 0 and 1, both picked below.
		mediaOnDevice("a.png", "b.png");
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		main.findViewById(R.id.postTab).performClick();
		// The post tab hosts its screen as an inner activity, so the current activity is read from
		// the tab host rather than from next().
		PostGuidanceActivity guidance = (PostGuidanceActivity) main.getCurrentActivity();
		guidance.findViewById(R.id.postTweetBox).performClick();
		// The guidance box starts AddTweetActivity; next() fails here if another screen, or none,
		// was started.
		AddTweetActivity add = next(guidance, AddTweetActivity.class);
		StartApp.settle();

		// An empty text is refused.
		add.findViewById(R.id.saveBtn).performClick();
		// Saving is validated before anything is sent: with the description empty, only the
		// description toast appears.
		assertEquals("请填写描述", ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.descInp)).setText("修手机屏幕");
		add.findViewById(R.id.catInp).performClick();
		StartApp.settle();
		tap("维修");
		assertEquals("维修", ((EditText) add.findViewById(R.id.catInp)).getText().toString());
		// The circle picker lists the user's circles.
		add.findViewById(R.id.circleBox).performClick();
		StartApp.settle();
		// Two rows, one for each circle created at the top of the test.
		assertEquals(2, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.popupList)).getChildCount());
		tap("修机圈");

		add.findViewById(R.id.locBox).performClick();
		ItemLocSetActivity loc = next(add, ItemLocSetActivity.class);
		StartApp.settle();
		loc.findViewById(R.id.bizProvInp).performClick();
		StartApp.settle();
		tap("广东");
		loc.findViewById(R.id.bizCityInp).performClick();
		StartApp.settle();
		tap("深圳");
		((EditText) loc.findViewById(R.id.bizLocInp)).setText("科技园路1号");
		loc.findViewById(R.id.saveBtn).performClick();
		// Saving the location starts AddTweetActivity anew, so add is replaced by a fresh instance
		// built from that intent; the old instance is not used again.
		add = next(loc, AddTweetActivity.class);
		StartApp.settle();
		// Each tag picker shows its title and the user's tag; a tap puts the tag on the post.
		pickTag(add, R.id.pickOutboundTag, "我能提供", "修屏", R.id.outboundTagItemsBox);
		pickTag(add, R.id.pickInboundTag, "我需要", "配件", R.id.inboundTagItemsBox);

		add.findViewById(R.id.priceBox).performClick();
		ItemPricesSetActivity prices = next(add, ItemPricesSetActivity.class);
		prices.findViewById(R.id.priceType0).performClick();
		((EditText) prices.findViewById(R.id.priceInp)).setText("50");
		prices.findViewById(R.id.priceInpUnitPickerWrap).performClick();
		StartApp.settle();
		tap("小时");
		prices.findViewById(R.id.finish).performClick();
		add = next(prices, AddTweetActivity.class);
		// Back from the price screen, the form shows each picked tag in its own row again.
		assertEquals(1, ((ViewGroup) add.findViewById(R.id.outboundTagItemsBox)).getChildCount());
		assertEquals("修屏", text(add.findViewById(R.id.outboundTagItemsBox), R.id.itemName));
		assertEquals(1, ((ViewGroup) add.findViewById(R.id.inboundTagItemsBox)).getChildCount());
		assertEquals("配件", text(add.findViewById(R.id.inboundTagItemsBox), R.id.itemName));
		add.findViewById(R.id.moreInfoBox).performClick();
		ItemConditionsSetActivity conditions = next(add, ItemConditionsSetActivity.class);
		// applierType1 and onlineBox surface later in the feed row as applier_type "1" and
		// join_type "online" (191-192).
		conditions.findViewById(R.id.applierType1).performClick();
		conditions.findViewById(R.id.onlineBox).performClick();
		conditions.findViewById(R.id.finish).performClick();

		// Two photos from the folder picker, and a video.
		add.findViewById(R.id.photoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pic).performClick();
		PhotoUploadDirsActivity dirs = next(add, PhotoUploadDirsActivity.class);
		StartApp.settle();
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		// Index 0 is the one Camera folder made by folder(), which holds both pictures.
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		PhotoUploadDirPhotosActivity photos = next(dirs, PhotoUploadDirPhotosActivity.class);
		GridView photoGrid = (GridView) photos.findViewById(R.id.child_grid);
		// Both cells are picked. Two photos plus one video later make the detail's counter read
		// "1/3".
		photoGrid.getAdapter().getView(0, null, photoGrid).findViewById(R.id.unpickedBtn).performClick();
		photoGrid.getAdapter().getView(1, null, photoGrid).findViewById(R.id.unpickedBtn).performClick();
		photos.findViewById(R.id.finishBtn).performClick();
		add = next(photos, AddTweetActivity.class);

		add.findViewById(R.id.videoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.albumVideo).performClick();
		VideoUploadDirsActivity videoDirs = next(add, VideoUploadDirsActivity.class);
		StartApp.settle();
		folders = (GridView) videoDirs.findViewById(R.id.main_grid);
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		VideoUploadDirItemsActivity videos = next(videoDirs, VideoUploadDirItemsActivity.class);
		GridView videoGrid = (GridView) videos.findViewById(R.id.child_grid);
		// Tapping the only video row, listed from DeviceMedia, returns straight to
		// AddTweetActivity without a finish button.
		videoGrid.getAdapter().getView(0, null, videoGrid).findViewById(R.id.child_video).performClick();
		add = next(videos, AddTweetActivity.class);
		StartApp.settle();

		add.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		TweetAddedActivity added = next(add, TweetAddedActivity.class);

		// First on the home tab, and its detail shows it.
		added.findViewById(R.id.closeBtn).performClick();
		main = next(added, TabMainActivity.class);
		StartApp.settle();
		TweetHomeActivity home = (TweetHomeActivity) main.getCurrentActivity();
		// The home list puts the newest post first, so item 0 is the post just saved.
		JSONObject first = (JSONObject) home.getListView().getAdapter().getItem(0);
		assertEquals("修手机屏幕", first.getString("desc"));
		assertEquals("1", first.getString("applier_type"));
		assertEquals("online", first.getString("join_type"));
		assertEquals("修屏", new JSONArray(first.getString("outbound_skills")).getJSONObject(0).getString("title"));
		assertEquals("配件", new JSONArray(first.getString("inbound_skills")).getJSONObject(0).getString("title"));
		JSONObject price = new JSONObject(first.getString("price"));
		// price is a JSON string with p, pu and pt. Here "50", the unit "￥/小时" and "charge", from
		// priceType0, join to "50 ￥/小时 charge".
		assertEquals("50 ￥/小时 charge", price.getString("p") + " " + price.getString("pu") + " " + price.getString("pt"));
		TweetActivity detail = Robolectric.buildActivity(TweetActivity.class,
				new Intent().putExtra("item_id", first.getString("id"))).setup().get();
		StartApp.settle();
		assertEquals("修手机屏幕", text(detail, R.id.itemTitle));
		assertEquals("维修", text(detail.findViewById(R.id.itemCatsBox), R.id.catName));
		assertEquals("广东", text(detail, R.id.itemLocHeader));
		assertEquals("深圳 科技园路1号", text(detail, R.id.itemLoc));
		// Photos and the video are counted together: 2 photos + 1 video = 3 media, with the first
		// one shown.
		assertEquals("1/3", text(detail, R.id.photoCounter));
		assertEquals("修机圈", text(detail.findViewById(R.id.itemCirclesBox), R.id.circleName));

		// Edited as MyTweetsActivity opens it: new text, one photo removed.
		AppConst.tweetEditState.clear();
		AppConst.tweetEditState.setItemId(first.getString("id"));
		// CompleteItemActivity gets the item id both from tweetEditState, set just above, and from
		// the intent.
		CompleteItemActivity complete = Robolectric.buildActivity(CompleteItemActivity.class,
				new Intent().putExtra("item_id", first.getString("id"))).setup().get();
		StartApp.settle();
		// photoCount counts only the two photos, not the video.
		assertEquals("2", text(complete, R.id.photoCount));
		complete.findViewById(R.id.baseInfoBox).performClick();
		ItemBaseInfoSetActivity base = next(complete, ItemBaseInfoSetActivity.class);
		((EditText) base.findViewById(R.id.descInp)).setText("修手机屏幕和电池");
		base.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		// The base info save reopens CompleteItemActivity, and the later clicks use this new
		// instance.
		complete = next(base, CompleteItemActivity.class);
		StartApp.settle();
		complete.findViewById(R.id.photosBox).performClick();
		EditItemPhotosActivity editPhotos = next(complete, EditItemPhotosActivity.class);
		StartApp.settle();
		GridView edited = (GridView) editPhotos.findViewById(R.id.photosInsertedBox);
		edited.getAdapter().getView(0, null, edited).findViewById(R.id.child_image).performClick();
		EditItemPhotoGalleryActivity gallery = next(editPhotos, EditItemPhotoGalleryActivity.class);
		gallery.findViewById(R.id.delPicBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		StartApp.settle();
		// The built photos screen is not used; this only checks that deleting returns to it.
		next(gallery, EditItemPhotosActivity.class);
		complete.findViewById(R.id.catBox).performClick();
		ItemCatSetActivity cats = next(complete, ItemCatSetActivity.class);
		StartApp.settle();
		// The categories are found by their shown text. After "维修" and then "手机" are tapped, the
		// detail shows "手机" as the category (256).
		find(cats.getWindow().getDecorView(), "维修").performClick();
		find(cats.getWindow().getDecorView(), "手机").performClick();
		cats.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		next(cats, CompleteItemActivity.class);
		complete.findViewById(R.id.videosBox).performClick();
		EditItemVideosActivity editVideos = next(complete, EditItemVideosActivity.class);
		StartApp.settle();
		editVideos.findViewById(R.id.videoItem).performClick();
		EditItemVideoGalleryActivity videoGallery = next(editVideos, EditItemVideoGalleryActivity.class);
		// The shadow lets the test set a length and fire onPrepared by hand. 5000 ms shows as
		// "00:05".
		ShadowVideoView player = shadowOf((VideoView) videoGallery.findViewById(R.id.bigVideo));
		player.setDuration(5000);
		player.getOnPreparedListener().onPrepared(null);
		assertEquals("the online video's length once prepared", "00:05", text(videoGallery, R.id.tipText));
		videoGallery.findViewById(R.id.delVideoBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		StartApp.settle();
		assertEquals("the removed video is not kept to be shown", "", AppConst.tweetEditState.getVideoUrl());

		// A fresh detail loads the edited post. With one photo deleted and the video removed, 1 +
		// 0 = 1 media, so the counter reads "1/1".
		detail = Robolectric.buildActivity(TweetActivity.class, new Intent().putExtra("item_id", first.getString("id"))).setup().get();
		StartApp.settle();
		assertEquals("修手机屏幕和电池", text(detail, R.id.itemTitle));
		assertEquals("手机", text(detail.findViewById(R.id.itemCatsBox), R.id.catName));
		assertEquals("1/1", text(detail, R.id.photoCounter));
	}

	// Picks both tags, then unpicks the outbound one by tapping its chip.
	@Test
	public void tappingAPickedChipUnpicksItsTag() throws Exception {
		TestUsers.logIn("poster");
		TagsTest.addInPopup(Screens.open(MyTagsActivity.class, new Intent().putExtra("skill_type", AppConst.OUTBOUND)), "修屏");
		TagsTest.addInPopup(Screens.open(MyTagsActivity.class, new Intent().putExtra("skill_type", AppConst.INBOUND)), "配件");
		AddTweetActivity add = Robolectric.buildActivity(AddTweetActivity.class).setup().get();
		StartApp.settle();
		pickTag(add, R.id.pickOutboundTag, "我能提供", "修屏", R.id.outboundTagItemsBox);
		pickTag(add, R.id.pickInboundTag, "我需要", "配件", R.id.inboundTagItemsBox);
		// The inbound picker is still open after pickTag, so it is closed before the chips on the
		// form are tapped.
		ShadowDialog.getLatestDialog().findViewById(R.id.closePopup).performClick();

		// A tap on the outbound chip unpicks that tag only; its picker then shows it unmarked.
		((ViewGroup) add.findViewById(R.id.outboundTagItemsBox)).getChildAt(0).performClick();
		assertEquals(0, ((ViewGroup) add.findViewById(R.id.outboundTagItemsBox)).getChildCount());
		assertEquals(1, ((ViewGroup) add.findViewById(R.id.inboundTagItemsBox)).getChildCount());
		add.findViewById(R.id.pickOutboundTag).performClick();
		GridView tags = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.listItemsBox);
		TextView name = (TextView) tags.getAdapter().getView(0, null, tags).findViewById(R.id.itemName);
		// Black text marks an unpicked tag in the picker.
		assertEquals(add.getResources().getColor(R.color.black), name.getCurrentTextColor());
	}

	// Opens a tag picker, checks its title, checks that it lists exactly the one tag the user made
	// of that kind, and taps that tag; afterwards the form must show exactly one chip in the given
	// box. The cell comes from getView with no recycled view, and the item click is sent with
	// position 0.
	private static void pickTag(AddTweetActivity add, int picker, String title, String tag, int chips) {
		add.findViewById(picker).performClick();
		Dialog window = ShadowDialog.getLatestDialog();
		assertEquals(title, text(window.getWindow().getDecorView(), R.id.popupTitle));
		GridView tags = (GridView) window.findViewById(R.id.listItemsBox);
		assertEquals(1, tags.getAdapter().getCount());
		View cell = tags.getAdapter().getView(0, null, tags);
		assertEquals(tag, text(cell, R.id.itemName));
		tags.performItemClick(cell, 0, 0);
		assertEquals(1, ((ViewGroup) add.findViewById(chips)).getChildCount());
	}

	// Text of the TextView with that id in the activity; the overload below searches within one
	// view instead.
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	// Checks the order of refusals: the category comes before anything else once the description
	// is filled, the province on the location screen, and then the price type and price value. It
	// also checks that two prices are kept.
	@Test
	public void refusesAPostWithoutCategoryPlaceOrRightPrice() throws Exception {
		TestUsers.logIn("poster");
		AddTweetActivity add = Robolectric.buildActivity(AddTweetActivity.class).setup().get();
		((EditText) add.findViewById(R.id.descInp)).setText("修手机屏幕");
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());

		ItemLocSetActivity loc = Robolectric.buildActivity(ItemLocSetActivity.class).setup().get();
		loc.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());

		ItemPricesSetActivity prices = Robolectric.buildActivity(ItemPricesSetActivity.class).setup().get();
		((EditText) prices.findViewById(R.id.priceInp)).setText("50");
		prices.findViewById(R.id.finish).performClick();
		assertEquals("请选择价格类型", ShadowToast.getTextOfLatestToast());
		prices.findViewById(R.id.priceType1).performClick();
		((EditText) prices.findViewById(R.id.priceInp)).setText("0");
		prices.findViewById(R.id.finish).performClick();
		assertEquals("请填写正确的价格", ShadowToast.getTextOfLatestToast());
		// A refused price starts no activity.
		assertEquals(null, shadowOf(prices).getNextStartedActivity());
		((EditText) prices.findViewById(R.id.priceInp)).setText("30");
		// addPrice keeps 30 as a row. finish then keeps 40, so a fresh price screen shows 2 rows,
		// which means the prices outlive the activity that entered them.
		prices.findViewById(R.id.addPrice).performClick();
		((EditText) prices.findViewById(R.id.priceInp)).setText("40");
		prices.findViewById(R.id.finish).performClick();
		prices = Robolectric.buildActivity(ItemPricesSetActivity.class).setup().get();
		assertEquals("both prices kept", 2, ((ViewGroup) prices.findViewById(R.id.pricesWrap)).getChildCount());
	}

	@Test
	public void onlyItsAdderEditsAPost() throws Exception {
		TestUsers.logIn("poster");
		// Setting a category up front lets the save pass the category check that
		// refusesAPostWithoutCategoryPlaceOrRightPrice hits.
		AppConst.tweetEditState.setCats("2");
		AddTweetActivity add = Robolectric.buildActivity(AddTweetActivity.class).setup().get();
		((EditText) add.findViewById(R.id.descInp)).setText("修手机屏幕");
		add.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		// The new post's id is read from the intent that started TweetAddedActivity.
		String itemId = next(add, TweetAddedActivity.class).getIntent().getStringExtra("item_id");

		TestUsers.logIn("other");
		AppConst.tweetEditState.clear();
		AppConst.tweetEditState.setItemId(itemId);
		ItemBaseInfoSetActivity base = Robolectric.buildActivity(ItemBaseInfoSetActivity.class).setup().get();
		((EditText) base.findViewById(R.id.descInp)).setText("改了");
		base.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		assertEquals("服务暂时不可用，请稍后重试", ShadowToast.getTextOfLatestToast());
		TweetActivity detail = Robolectric.buildActivity(TweetActivity.class, new Intent().putExtra("item_id", itemId)).setup().get();
		StartApp.settle();
		assertEquals("修手机屏幕", text(detail, R.id.itemTitle));
	}

	/**
	 * The device's media list (MediaStore) as the pickers query it: for each address, its
	 * columns and rows.
	 */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * Keyed by content address. Row 0 holds the column names, and each later row holds one
		 * record's values. It is static so that mediaOnDevice can fill it for the registered
		 * provider to read.
		 */
		static final Map<Uri, Object[][]> LISTS = new HashMap<Uri, Object[][]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection, arguments and order are ignored, so every query on an address
			// gets all its rows. An address absent from LISTS leaves list null, and reading its
			// header then throws NullPointerException.
			Object[][] list = LISTS.get(uri);
			// MatrixCursor takes the column names as String[], so the Object header row is copied
			// into one.
			MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(list[0], list[0].length, String[].class));
			// Starts at 1 to skip the header row.
			for (int i = 1; i < list.length; i++) {
				cursor.addRow(list[i]);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * getType and insert return null, and delete and update report 0 rows; only query serves
		 * data.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Puts small pictures and a 5 s video in a folder of the device, where the pickers list
	 * them; returns the pictures' paths.
	 */
	static List<String> mediaOnDevice(String... pictures) throws Exception {
		// Registers DeviceMedia under the MediaStore authority, so queries on media addresses in
		// the test reach it.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		List<Object[]> images = new ArrayList<Object[]>();
		images.add(new Object[] { MediaStore.Images.Media.DATA });
		for (String name : pictures) {
			File file = new File(folder(), name);
			FileOutputStream out = new FileOutputStream(file);
			// Each picture is a 4 by 4 PNG, enough for an image file the pickers can load.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			images.add(new Object[] { file.getPath() });
		}
		DeviceMedia.LISTS.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.toArray(new Object[0][]));
		File video = new File(folder(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(video);
		// Writes a few bytes so that the video file exists and is not empty.
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		out.close();
		// One video row with id 1, the file's path and a duration of 5000 ms, which is the 5 s the
		// pickers see.
		DeviceMedia.LISTS.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new Object[][] {
				{ MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION },
				{ 1, video.getPath(), 5000 } });
		// The thumbnail list has only its header, so queries on it return an empty cursor.
		DeviceMedia.LISTS.put(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new Object[][] { { MediaStore.Video.Thumbnails.DATA } });
		List<String> paths = new ArrayList<String>();
		// Starts at 1 to skip the header. For "a.png" and "b.png" this returns two paths in the
		// Camera folder.
		for (int i = 1; i < images.size(); i++) {
			paths.add((String) images.get(i)[0]);
		}
		return paths;
	}

	private static File folder() {
		// Every file goes into the same Camera folder under the cache, so the folder grids list it
		// as one entry. mkdirs leaves an existing folder as it is.
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Camera");
		folder.mkdirs();
		return folder;
	}

	/**
	 * The activity from that started next, as the intent starts it.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Robolectric removes the intent it returns, so each started activity can be taken once.
		// Calling next again with nothing new started fails the assertion below.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds a new instance from that intent and runs setup on it; the from activity is left
		// as it is.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Taps the view showing text in the dialog shown last.
	 */
	static void tap(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		View view = find(dialog.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in the dialog", view);
		// The matched text view may sit inside a clickable row, so the search climbs parents until
		// one has a click listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// Depth first in child order; the first view whose text equals text exactly is returned,
		// and null if there is none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
