package com.xyz.together.product;

import android.content.Intent;

import com.xyz.app.constant.AppConst;
import com.xyz.utils.MyVideoBean;

/**
 * Records a clip as tweet.VideoCameraActivity does; the clip becomes the product's video and
 * VideoCameraConfirmActivity previews it.
 */
public class VideoCameraActivity extends com.xyz.together.tweet.VideoCameraActivity {

	@Override
	protected void videoRecorded(MyVideoBean myVideo) {
		AppConst.proEditState.setVideo(myVideo);
		startActivity(new Intent(this, VideoCameraConfirmActivity.class));
	}
}
