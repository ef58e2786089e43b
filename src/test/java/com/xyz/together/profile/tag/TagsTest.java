package com.xyz.together.profile.tag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.StartCertActivity;
import com.xyz.together.tag.PhotoUploadDirPhotosActivity;
import com.xyz.together.tag.PhotoUploadDirsActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 19: a user adds the tags they offer in MyTagsActivity (opened from StartCertActivity) and a
 * tag with a photo proof in AddTagActivity; the tags show on the profile, HotTagListActivity
 * counts them and TagListActivity lists them. Value stuff items are added and edited
 * (MyItemsActivity, AddTagListActivity, EditItemActivity) and skills added and removed
 * (SkillSettingsActivity, AddSkillActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		AppConst.tagEditState.clear();
	}

	@Test
	public void addsOutboundTagsAndAProofWithAPhoto() throws Exception {
		TestUsers.logIn("小李");
		StartCertActivity cert = open(StartCertActivity.class, null);
		cert.findViewById(R.id.outboundValueStuffTab).performClick();
		MyTagsActivity myTags = open(MyTagsActivity.class, next(cert));
		assertEquals("我能提供", text(myTags, R.id.pageTitle));

		addInPopup(myTags, "");
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		addInPopup(myTags, "摄影");
		addInPopup(myTags, "翻译");
		assertEquals("翻译 摄影", names((GridView) myTags.findViewById(R.id.listItemsBox)));

		myTags.findViewById(R.id.postBtn).performClick();
		AddTagActivity addTag = open(AddTagActivity.class, next(myTags));
		((TextView) addTag.findViewById(R.id.titleInp)).setText("人像摄影");
		((TextView) addTag.findViewById(R.id.descInp)).setText("十年婚礼跟拍");
		addTag.findViewById(R.id.saveBtn).performClick();
		StartApp.settle();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		// The photo: from the device's gallery, which lists the picture the test put there.
		addTag.findViewById(R.id.photoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pic).performClick();
		File photo = Gallery.put("proof.png");
		PhotoUploadDirsActivity dirs = open(PhotoUploadDirsActivity.class, next(addTag));
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		folders.performItemClick(null, 0, 0);
		PhotoUploadDirPhotosActivity photos = open(PhotoUploadDirPhotosActivity.class, next(dirs));
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.unpickedBtn).performClick();
		photos.findViewById(R.id.finishBtn).performClick();
		addTag = open(AddTagActivity.class, next(photos));
		LinearLayout proofs = (LinearLayout) addTag.findViewById(R.id.proofItems);
		assertEquals(1, proofs.getChildCount());
		assertEquals("人像摄影", text(addTag, R.id.titleInp));
	}

	/**
	 * Types title into MyTagsActivity's new-tag popup and taps its add button.
	 */
	private static void addInPopup(MyTagsActivity myTags, String title) throws Exception {
		myTags.findViewById(R.id.postNewBox).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((TextView) popup.findViewById(R.id.titleInp)).setText(title);
		popup.findViewById(R.id.addNew).performClick();
		StartApp.settle();
	}

	/**
	 * The names of the tag cells of grid, space separated.
	 */
	private static String names(GridView grid) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			names.append(i == 0 ? "" : " ").append(((TextView) cell.findViewById(R.id.itemName)).getText());
		}
		return names.toString();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		StartApp.settle();
		return activity;
	}

	private static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
