/*
 * Robolectric tests of the avatar and album photo screens for a logged-in user, using the
 * ProfileSettingsTest helpers to open screens and pick gallery images. setUp resets state, logs in
 * bea and clears the static userPhotos maps of MyPhotosActivity and AddUserPhotoActivity; these
 * hold pending picks across screen instances and would otherwise carry over between tests. The
 * camera test checks that a shot written to the camera's output file arrives unchanged among the
 * pending photos. After each test, forgetFileProviderRoots empties FileProvider's private root
 * cache by reflection, and the camera test also calls it first.
 */
package com.xyz.together.profile;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.profile.ProfileSettingsTest.open;
import static com.xyz.together.profile.ProfileSettingsTest.pickPhotos;
import static com.xyz.together.profile.ProfileSettingsTest.profileTab;
import static com.xyz.together.profile.ProfileSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The user's avatar, picked from the gallery, is uploaded and shown on the photo screen
 * and the profile tab (one picture only); album photos picked from the gallery wait to be
 * uploaded (one dropped before), are uploaded and listed, and one is deleted from the album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class MyPhotosTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		TestUsers.logIn("bea");
		// These maps are static, so picks from an earlier test would otherwise stay pending.
		MyPhotosActivity.userPhotos.clear();
		AddUserPhotoActivity.userPhotos.clear();
	}

	@Test
	public void avatarAndAlbumPhotosAreUploadedAndListed() throws Exception {
		// Three gallery images are enough for both the two-image avatar pick and the three-image
		// album pick.
		Gallery.put("a.png");
		Gallery.put("b.png");
		Gallery.put("c.png");
		click(profileTab(), R.id.userPhoto);
		MyPhotosActivity myPhotos = open(MyPhotosActivity.class);
		click(myPhotos, R.id.changeBtn);
		// Picking two images for the avatar is refused with a toast saying only one is allowed,
		// yet an upload still follows and succeeds.
		pickPhotos(open(UserPhotoUploadDirsActivity.class), 2);
		assertEquals("最多只能上传1张图", toast());
		open(MyPhotosActivity.class);
		assertEquals("上传成功", toast());
		myPhotos = open(MyPhotosActivity.class);
		String avatar = (String) myPhotos.findViewById(R.id.userPhoto).getTag();
		// The avatar tag holds the full address under /files/, and the profile tab's userPhoto
		// field must equal it.
		assertTrue(avatar, avatar.startsWith("http://127.0.0.1:18080/files/"));
		assertEquals(avatar, profileTab().userPhoto);

		click(myPhotos, R.id.albumBtn);
		AddUserPhotoActivity album = open(AddUserPhotoActivity.class);
		click(album, R.id.photoInsertsBox);
		// The pic entry in the insert dialog picks from the gallery; the camera test uses the
		// camera entry instead.
		ShadowDialog.getLatestDialog().findViewById(R.id.pic).performClick();
		pickPhotos(open(UserPhotoUploadDirsActivity.class), 3);
		album = open(AddUserPhotoActivity.class);
		assertEquals(3, AddUserPhotoActivity.userPhotos.size());
		ViewGroup pending = (ViewGroup) album.findViewById(R.id.photosInsertedBox);
		// itemPhoto3 in the first child is the third pending photo, so the gallery opens at 3 / 3.
		pending.getChildAt(0).findViewById(R.id.itemPhoto3).performClick();
		EditUserPhotoGalleryActivity pendingPhoto = open(EditUserPhotoGalleryActivity.class);
		assertEquals("3 / 3", text(pendingPhoto, R.id.pageTitle));
		// Deleting it from the pending gallery leaves two pending photos.
		click(pendingPhoto, R.id.delPicBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		album = open(AddUserPhotoActivity.class);
		assertEquals(2, AddUserPhotoActivity.userPhotos.size());

		// Submitting uploads the two pending photos; the album then lists two stored ones and the
		// pending map is empty.
		click(album, R.id.submit);
		StartApp.settle();
		album = open(AddUserPhotoActivity.class);
		GridView stored = (GridView) album.findViewById(R.id.photosExistedBox);
		assertEquals(2, stored.getAdapter().getCount());
		assertEquals(0, AddUserPhotoActivity.userPhotos.size());

		// Position 1 is the second of two stored photos, so the gallery opens at 2 / 2.
		stored.getAdapter().getView(1, null, stored).performClick();
		EditAlbumPhotoGalleryActivity storedPhoto = open(EditAlbumPhotoGalleryActivity.class);
		assertEquals("2 / 2", text(storedPhoto, R.id.pageTitle));
		click(storedPhoto, R.id.delPicBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		StartApp.settle();
		album = open(AddUserPhotoActivity.class);
		// The stored grid is read from a newly opened screen after the delete has settled.
		assertEquals(1, ((GridView) album.findViewById(R.id.photosExistedBox)).getAdapter().getCount());
	}

	@Test
	public void cameraShotIsKeptWhole() throws Exception {
		forgetFileProviderRoots();
		// As on a device, the public folders (DCIM) lie in the external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		AddUserPhotoActivity album = open(AddUserPhotoActivity.class, null);
		click(album, R.id.photoInsertsBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		// The camera entry starts an activity for result whose EXTRA_OUTPUT Uri names where the
		// shot must be written.
		Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The Uri path begins with /external; that prefix is cut off and the rest resolved under
		// the external storage folder to find the output file.
		File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external".length()));
		// Writes the bytes a camera would leave in the output file before returning.
		Files.write(shot.toPath(), "the camera's full photo".getBytes("UTF-8"));
		// The result intent carries no data, so the screen must take the photo from its output
		// file.
		shadowOf(album).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(AddUserPhotoActivity.userPhotos.containsKey(shot.getAbsolutePath()));
		// The file still holds exactly what was written, so handling the shot did not rewrite or
		// shrink it.
		assertEquals("the camera's full photo", new String(Files.readAllBytes(shot.toPath()), "UTF-8"));
	}

	/**
	 * FileProvider keeps the storage root it first saw, and each test has its own: it is dropped
	 * before and after the camera test, so that test and the others that use FileProvider find theirs.
	 */
	@After
	public void forgetFileProviderRoots() throws Exception {
		// sCache is a private static map inside FileProvider, reached only through reflection.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@Test
	public void photosNeedALogin() throws Exception {
		// freshStart after setUp's login leaves nobody logged in, which the LoginActivity check
		// below relies on.
		TestUsers.freshStart();
		open(MyPhotosActivity.class, null);
		started(LoginActivity.class);
	}
}
