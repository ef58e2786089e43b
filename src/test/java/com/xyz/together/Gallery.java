package com.xyz.together;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the device's picture gallery as the app's pickers read it (the media provider's
 * images, with their paths in "_data"), holding the pictures a test puts there; storage may be
 * read. And a user's picking of photos on the app's pickers.
 */
public class Gallery {
	private static final List<String> paths = new ArrayList<String>();

	/**
	 * Writes a small PNG named name in the gallery's "Camera" folder and lists it; returns it.
	 */
	public static File put(String name) throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Camera");
		folder.mkdirs();
		File file = new File(folder, name);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		paths.add(0, file.getAbsolutePath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildContentProvider(Images.class).create(MediaStore.AUTHORITY);
		return file;
	}

	/**
	 * On a picker's folder list (its folders read): the first folder, whose photos open in a
	 * screen of photosType; its first count photos (the newest) picked, and done.
	 */
	public static void pick(Activity folders, Class<? extends Activity> photosType, int count) {
		((GridView) folders.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		Activity photos = Screens.next(photosType);
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		for (int i = 0; i < count; i++) {
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.unpickedBtn).performClick();
		}
		Screens.click(photos, R.id.finishBtn);
	}

	/**
	 * The media provider: every query answers the pictures put, newest first.
	 */
	public static class Images extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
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
}
