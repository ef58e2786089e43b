package com.xyz.together.billboard;

import android.content.Intent;

/**
 * The device's image folders, as in tweet.PhotoUploadDirsActivity; a tapped folder opens
 * PhotoUploadDirPhotosActivity, whose picked photos go to the billboard item being added.
 */
public class PhotoUploadDirsActivity extends com.xyz.together.tweet.PhotoUploadDirsActivity {

	@Override
	protected Intent dirPhotosIntent() {
		return new Intent(this, PhotoUploadDirPhotosActivity.class);
	}
}
