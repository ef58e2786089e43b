/*
 * Robolectric tests of what TabMainActivity does as it starts, each building it through start and
 * letting StartApp.settle run before checking dialogs, toasts and started intents. Whether the
 * update dialog shows depends on the version StubServer.offerVersion sets and on the snooze time
 * kept in appv.together.ini, which setUp empties so no earlier test's snooze hides the offer. The
 * storage permission is granted or refused by calling
 * RequestPermissionsActivity.onRequestPermissionsResult directly with prepared results.
 * AddUserPhotoActivity.userPhotos is static, so tearDown empties it along with the channel, so no
 * photos carry into the next test.
 */
package com.xyz.together;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.stub.server.StubServer;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.PublishProductTest;
import com.xyz.together.profile.AddUserPhotoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start offers a newer version of the app, asks for storage through
 * RequestPermissionsActivity and downloads it with UpdateService; "not now" snoozes the offer; a
 * product link opens the product over the tabs; pending album photos are uploaded at the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class StartTest {
	private static final String NEWS = "首页加载更快";
	// Robolectric's application, used for strings, the cache folder and the started-intent and
	// started-service queues.
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// No snooze left by an earlier test; a user with a channel gets the home feed.
		Utils.saveFile("appv.together.ini", "");
		AppConst.userState.setMyChannels("1");
	}

	@After
	public void tearDown() {
		AppConst.userState.setMyChannels(null);
		AddUserPhotoActivity.userPhotos.clear();
	}

	@Test
	public void newerVersionIsOfferedAndDownloadedOnceStorageIsAllowed() throws Exception {
		start(new Intent());
		assertNull("the seed's version is the app's own", updateOffer());

		// From here the server offers 1.7.0 with NEWS as its notes, and the offer text has to
		// contain them.
		StubServer.offerVersion("1.7.0", NEWS);
		TabMainActivity main = start(new Intent());
		Dialog offer = updateOffer();
		assertTrue(text(offer, R.id.tipText).contains(NEWS));

		// Without storage permission: the consent dialog, then RequestPermissionsActivity.
		offer.findViewById(R.id.actConfirm).performClick();
		// Confirming the offer without storage permission first shows this consent dialog rather
		// than starting the download.
		Dialog consent = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.app_update_storage_hint), text(consent, R.id.tipText));
		consent.findViewById(R.id.actConfirm).performClick();
		Intent ask = nextStarted(main);
		RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, ask).setup().get();
		ShadowActivity.PermissionsRequest request = askFor(permissions);
		// The grant is recorded on the application, so the next start sees storage as allowed; the
		// two results match the two permissions asked for.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// Once granted, RequestPermissionsActivity sends the user back to TabMainActivity.
		Intent back = shadowOf(permissions).getNextStartedActivity();
		assertEquals(TabMainActivity.class.getName(), back.getComponent().getClassName());

		// Allowed: the offer starts UpdateService, which downloads the file into the app's own cache
		// folder; a file that isn't this app signed with its keys is not offered to install.
		start(back);
		updateOffer().findViewById(R.id.actConfirm).performClick();
		// With storage allowed, confirming the offer starts UpdateService directly, with no
		// further dialog.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		// UpdateService.download returns null unless external storage reports MEDIA_MOUNTED, so
		// this comes before the service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Flags 0, startId 1; onStartCommand downloads on its own thread, so the checks wait for
		// settle.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		StartApp.settle();
		// No installer is started, since the downloaded file is not this app signed with its keys.
		assertNull(shadowOf(app).getNextStartedActivity());
		// download names the file with currentTimeMillis followed by this suffix, so the suffix is
		// the only fixed part to look for.
		File[] apks = app.getCacheDir().listFiles((folder, name) -> name.endsWith("dgcudp.apk"));
		assertEquals("together 1.7.0", new String(Files.readAllBytes(apks[0].toPath()), "UTF-8"));
	}

	@Test
	public void notNowSnoozesTheOfferForTheDaysGiven() throws Exception {
		StubServer.offerVersion("1.7.0", NEWS);
		start(new Intent());
		updateOffer().findViewById(R.id.actCancel).performClick();

		// The snooze is stored as an epoch time in milliseconds.
		long until = Long.parseLong(Utils.readTxtFile("appv.together.ini").trim());
		// The seed's check_days: 7.
		long expected = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7);
		// A minute of slack covers the time between the click and this line.
		assertTrue(Math.abs(until - expected) < TimeUnit.MINUTES.toMillis(1));
		// Without the reset, the dismissed offer would still be the latest dialog when updateOffer
		// checks below.
		ShadowDialog.reset();
		start(new Intent());
		assertNull(updateOffer());
	}

	@Test
	public void refusedStoragePermissionIsToldAndGoesNowhere() throws Exception {
		// The same two permissions the update flow asks for; the refusal below gives one result
		// for each.
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
		Intent ask = new Intent(app, RequestPermissionsActivity.class).putExtra("requestPermissions", storage)
				.putExtra("requestTitle", app.getString(R.string.app_update_storage_hint));
		RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, ask).setup().get();
		ShadowActivity.PermissionsRequest request = askFor(permissions);
		permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });

		assertEquals("你已拒绝操作", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(permissions).getNextStartedActivity());
	}

	@Test
	public void productLinkOpensTheProductOverTheTabs() throws Exception {
		// The product is published as seller, then the link is opened logged out.
		TestUsers.logIn("seller");
		String id = PublishProductTest.request("/app/additem", "title", "二手相机", "cat", "3", "product_type", "sell", "item_type",
				"sell", "inventory", "5", "prices", "{\"p\":\"120\",\"pu\":\"\"}", "post_time", "24h").getString("item_id");
		TestUsers.logOut();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("together://item?target=product&item_id=" + id));
		assertEquals(TabMainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// setClass gives the link intent a component, which buildActivity needs.
		TabMainActivity main = start(link.setClass(app, TabMainActivity.class));
		Intent intent = nextStarted(main);
		assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
		StartApp.settle();
		assertEquals("二手相机", ((TextView) product.findViewById(R.id.itemTitle)).getText().toString());
	}

	@Test
	public void pendingPhotosAreUploadedIntoTheAlbum() throws Exception {
		TestUsers.logIn("photo_owner");
		TabMainActivity main = start(withPendingPhotos());

		assertEquals(app.getString(R.string.DATA_SAVED), ShadowToast.getTextOfLatestToast());
		assertTrue(AddUserPhotoActivity.userPhotos.isEmpty());
		// After the upload, TabMainActivity starts itself on tab3.
		assertEquals("tab3", nextStarted(main).getStringExtra("tab"));
	}

	@Test
	public void photosOfNobodyLoggedInAreNotUploaded() throws Exception {
		start(withPendingPhotos());

		assertEquals(app.getString(R.string.PIC_UPLOADING_FAILED), ShadowToast.getTextOfLatestToast());
		// With nobody logged in, both pending photos stay in the map.
		assertEquals(2, AddUserPhotoActivity.userPhotos.size());
	}

	private Intent withPendingPhotos() throws Exception {
		for (int i = 0; i < 2; i++) {
			File photo = File.createTempFile("album", ".jpg");
			// The third byte is i, so the two photos differ.
			Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) i });
			AddUserPhotoActivity.userPhotos.put(photo.getPath(), photo.getPath());
		}
		// Photos are uploaded only on a start that carries add_photo "1".
		return new Intent(app, TabMainActivity.class).putExtra("add_photo", "1");
	}

	private static TabMainActivity start(Intent intent) throws Exception {
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
		StartApp.settle();
		return main;
	}

	/**
	 * The update offer shown now, or null.
	 */
	private static Dialog updateOffer() {
		// The offer is recognised by its title; a dismissed dialog or a dialog of another kind
		// gives null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean offer = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.pageTitle) != null
				&& "发现新版本".equals(text(dialog, R.id.pageTitle));
		return offer ? dialog : null;
	}

	/**
	 * Taps RequestPermissionsActivity's confirm button; returns the permissions it asked for (the
	 * device's permission screen it started is passed over).
	 */
	private static ShadowActivity.PermissionsRequest askFor(RequestPermissionsActivity permissions) {
		permissions.findViewById(R.id.confirmBtn).performClick();
		// The started device screen is taken off the queue, so the caller's next
		// getNextStartedActivity sees only what follows the result.
		shadowOf(permissions).getNextStartedActivity();
		return shadowOf(permissions).getLastRequestedPermission();
	}

	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
