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
 * Test helper: the device's gallery as the app's pickers read it (the media provider's images
 * and videos, with their paths in "_data"), holding the files a test puts there; storage may be
 * read. And a user's picking of photos on the app's pickers.
 */
public class Gallery {
	/**
	 * The pictures put, newest first, as rows of _id, _data, duration.
	 */
	private static final List<Object[]> pictures = new ArrayList<Object[]>();
	/**
	 * The videos put, newest first, as rows of _id, _data and duration in ms, the same shape as
	 * pictures.
	 */
	private static final List<Object[]> videos = new ArrayList<Object[]>();

	/**
	 * Writes a small blue PNG named name in the gallery's "Camera" folder and lists it; returns
	 * it.
	 */
	public static File put(String name) throws Exception {
		// An 8×8 bitmap filled with one colour is enough for a PNG that decoders accept, so
		// thumbnails and previews can load it.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = file(name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return list(pictures, file, 0);
	}

	/**
	 * Writes a small file named name, a video of duration ms, in the "Camera" folder and lists
	 * it; returns it.
	 */
	public static File putVideo(String name, int duration) throws Exception {
		File file = file(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(("video " + name).getBytes("UTF-8"));
		out.close();
		return list(videos, file, duration);
	}

	private static File file(String name) {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Camera");
		folder.mkdirs();
		return new File(folder, name);
	}

	private static File list(List<Object[]> rows, File file, int duration) {
		// Rows whose file no longer exists are dropped first, so the provider lists only files
		// that are on storage.
		rows.removeIf(row -> !new File((String) row[1]).exists());
		// Newest first, so the row goes to the head. The _id is one more than the rows now in both
		// lists: with 2 pictures and 1 video left, the new row gets 4.
		rows.add(0, new Object[] { pictures.size() + videos.size() + 1, file.getAbsolutePath(), duration });
		// The pickers read the media provider only with storage permission, so it is granted on
		// every put.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registers Provider under MediaStore.AUTHORITY, so resolver queries on MediaStore URIs
		// reach the lists above.
		Robolectric.buildContentProvider(Provider.class).create(MediaStore.AUTHORITY);
		return file;
	}

	/**
	 * On a picker's folder list (its folders read): the first folder, whose photos open in a
	 * screen of photosType; its first count photos (the newest) picked, and done.
	 */
	public static void pick(Activity folders, Class<? extends Activity> photosType, int count) {
		((GridView) folders.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		// Screens.next fails unless the screen started last is of photosType.
		Activity photos = Screens.next(photosType);
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		for (int i = 0; i < count; i++) {
			// Each row view is built fresh for position i, and its unpicked button picks photo i.
			// count must not exceed the photos listed.
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.unpickedBtn).performClick();
		}
		Screens.click(photos, R.id.finishBtn);
	}

	/**
	 * The media provider: a query of the images or videos answers those put, newest first; one
	 * of anything else (thumbnails) answers none.
	 */
	public static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
					MediaStore.Video.VideoColumns.DURATION });
			// The type is chosen by the path's ending. Projection, selection and sort order are
			// ignored, so a cursor always has these three columns in list order. Any other URI,
			// such as a thumbnail's, gets no rows.
			List<Object[]> rows = uri.getPath().endsWith("images/media") ? pictures
					: uri.getPath().endsWith("video/media") ? videos : new ArrayList<Object[]>();
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports image/png, videos included.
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
