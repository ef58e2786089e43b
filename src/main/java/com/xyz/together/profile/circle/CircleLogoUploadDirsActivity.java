package com.xyz.together.profile.circle;

import android.content.Intent;

import com.xyz.together.tweet.PhotoUploadDirsActivity;

/**
 * The device's image folders, as in tweet.PhotoUploadDirsActivity; a tapped folder opens
 * CircleLogoUploadDirPhotosActivity with the caller's extras (item_id, the circle whose logo is uploaded).
 */
public class CircleLogoUploadDirsActivity extends PhotoUploadDirsActivity {

	@Override
	protected Intent dirPhotosIntent() {
		return new Intent(this, CircleLogoUploadDirPhotosActivity.class).putExtras(getIntent());
	}
}
