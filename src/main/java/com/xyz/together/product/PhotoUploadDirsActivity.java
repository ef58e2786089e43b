package com.xyz.together.product;

import android.content.Intent;

/**
 * The device's image folders, as in tweet.PhotoUploadDirsActivity; a tapped folder opens
 * PhotoUploadDirPhotosActivity with the caller's extras (entry_type).
 */
public class PhotoUploadDirsActivity extends com.xyz.together.tweet.PhotoUploadDirsActivity {

	@Override
	protected Intent dirPhotosIntent() {
		return new Intent(this, PhotoUploadDirPhotosActivity.class).putExtras(getIntent());
	}
}
