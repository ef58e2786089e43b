package com.xyz.together.tag;

import android.content.Intent;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.together.profile.tag.AddTagActivity;
import com.xyz.utils.MyVideoBean;

/**
 * Previews the tag's recorded clip as tweet.VideoCameraConfirmActivity does; Confirm opens
 * AddTagActivity to upload it.
 */
public class VideoCameraConfirmActivity extends com.xyz.together.tweet.VideoCameraConfirmActivity {

	@Override
	protected MyVideoBean video() {
		return AppConst.tagEditState.getVideo();
	}

	@Override
	protected void dropVideo() {
		AppConst.tagEditState.setVideo(null);
	}

	@Override
	protected Intent addIntent() {
		// "add_file" tells AddTagActivity to upload the new file.
		return new Intent(this, AddTagActivity.class).putExtra("add_file", "" + LesConst.YES);
	}
}
