package com.xyz.together.product;

import android.content.Intent;

import com.xyz.app.constant.AppConst;
import com.xyz.utils.MyVideoBean;

/**
 * Previews the product's recorded clip as tweet.VideoCameraConfirmActivity does; Confirm goes on
 * as VideoUploadDirItemsActivity does with a picked video: task products to
 * EditProductVideosActivity, the others to AddProductActivity.
 */
public class VideoCameraConfirmActivity extends com.xyz.together.tweet.VideoCameraConfirmActivity {

	@Override
	protected MyVideoBean video() {
		return AppConst.proEditState.getVideo();
	}

	@Override
	protected void dropVideo() {
		AppConst.proEditState.setVideo(null);
	}

	@Override
	protected Intent addIntent() {
		// The type is compared ignoring case; any other type, null included, goes to
		// AddProductActivity.
		if (AppConst.TASK.equalsIgnoreCase(AppConst.proEditState.getProductType()))
			return new Intent(this, EditProductVideosActivity.class);
		return new Intent(this, AddProductActivity.class);
	}
}
