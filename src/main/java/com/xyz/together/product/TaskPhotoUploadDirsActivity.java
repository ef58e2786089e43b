package com.xyz.together.product;

import android.content.Intent;

import com.xyz.together.tweet.PhotoUploadDirsActivity;

/**
 * The device's image folders, as in tweet.PhotoUploadDirsActivity; a tapped folder opens
 * TaskPhotoUploadDirPhotosActivity with the caller's extras (pos, tag, target, pro_id, order_id of the task step).
 */
public class TaskPhotoUploadDirsActivity extends PhotoUploadDirsActivity {

	@Override
	protected Intent dirPhotosIntent() {
		return new Intent(this, TaskPhotoUploadDirPhotosActivity.class).putExtras(getIntent());
	}
}
