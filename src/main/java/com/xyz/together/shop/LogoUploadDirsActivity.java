package com.xyz.together.shop;

import android.content.Intent;

import com.xyz.together.tweet.PhotoUploadDirsActivity;

/**
 * The device's image folders, as in tweet.PhotoUploadDirsActivity; a tapped folder opens
 * LogoUploadDirPhotosActivity with the caller's extras (biz_id, the shop whose logo is uploaded).
 */
public class LogoUploadDirsActivity extends PhotoUploadDirsActivity {

	@Override
	protected Intent dirPhotosIntent() {
		return new Intent(this, LogoUploadDirPhotosActivity.class).putExtras(getIntent());
	}
}
