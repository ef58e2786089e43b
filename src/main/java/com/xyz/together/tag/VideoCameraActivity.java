package com.xyz.together.tag;

import android.content.Intent;

import com.xyz.app.constant.AppConst;
import com.xyz.utils.MyVideoBean;

/**
 * Records a clip as tweet.VideoCameraActivity does; the clip becomes the video of the tag being
 * added and VideoCameraConfirmActivity previews it.
 */
public class VideoCameraActivity extends com.xyz.together.tweet.VideoCameraActivity {

	@Override
	protected void videoRecorded(MyVideoBean myVideo) {
		AppConst.tagEditState.setVideo(myVideo);
		startActivity(new Intent(this, VideoCameraConfirmActivity.class));
	}
}
