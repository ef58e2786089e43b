package com.xyz.together.profile;

import android.content.Intent;

import com.xyz.together.tweet.PhotoUploadDirsActivity;

/**
 * The device's image folders, as in tweet.PhotoUploadDirsActivity; a tapped folder opens
 * UserPhotoUploadDirPhotosActivity with the caller's extras (profile, certification, pay_account,
 * interaction_id, user_id, circle_id, match_order_id: they pick the screen the photos go to).
 */
public class UserPhotoUploadDirsActivity extends PhotoUploadDirsActivity {

	@Override
	protected Intent dirPhotosIntent() {
		return new Intent(this, UserPhotoUploadDirPhotosActivity.class).putExtras(getIntent());
	}
}
