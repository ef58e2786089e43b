package com.xyz.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picture files of the app: the album folder the camera writes into, names for saved pictures,
 * and removal of the temporary file of a cancelled capture.
 */
public class PictureUtil {
	/**
	 * The album folder under the shared DCIM folder.
	 */
	private static final String ALBUM_NAME = "album";

	/**
	 * The album folder, created when missing.
	 */
	public static File getAlbumDir() {
		// The public DCIM folder, so pictures show in galleries and stay after the app is removed.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ALBUM_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * A file name for a saved picture, built from the current time, such as
	 * IMG_20240101_120000.jpg; the caller puts it in its own folder.
	 */
	public static String createImageFile() {
		// Unique only to the second: two saves within one second get the same name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return "IMG_" + timeStamp + ".jpg";
	}

	/**
	 * Deletes the file at path, if there is one.
	 */
	public static void deleteTempFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
}
