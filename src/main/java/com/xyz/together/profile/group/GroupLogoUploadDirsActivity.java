package com.xyz.together.profile.group;

import android.content.Intent;

import com.xyz.together.tweet.PhotoUploadDirsActivity;

/**
 * The device's image folders, as in tweet.PhotoUploadDirsActivity; a tapped folder opens
 * GroupLogoUploadDirPhotosActivity with the caller's extras (item_id, the group whose logo is uploaded).
 */
public class GroupLogoUploadDirsActivity extends PhotoUploadDirsActivity {

	@Override
	protected Intent dirPhotosIntent() {
		return new Intent(this, GroupLogoUploadDirPhotosActivity.class).putExtras(getIntent());
	}
}
