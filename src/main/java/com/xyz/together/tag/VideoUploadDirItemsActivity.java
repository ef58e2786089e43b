package com.xyz.together.tag;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.xyz.adapter.ProofFileVideoChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.together.profile.tag.AddTagActivity;
import com.xyz.utils.MyVideoBean;

import java.util.List;

/**
 * The device's videos, as in tweet.VideoUploadDirItemsActivity; a tapped video becomes the video of
 * the tag being added, and AddTagActivity opens to upload it.
 */
public class VideoUploadDirItemsActivity extends com.xyz.together.tweet.VideoUploadDirItemsActivity {

	@Override
	protected BaseAdapter videoAdapter(View.OnClickListener listener, List<MyVideoBean> videos, GridView gridView) {
		return new ProofFileVideoChildAdapter(this, listener, videos, gridView, null);
	}

	@Override
	protected void videoPicked(MyVideoBean myVideo) {
		AppConst.tagEditState.setVideo(myVideo);
		// "add_file" tells AddTagActivity to upload the new file, as after picking photos.
		startActivity(new Intent(this, AddTagActivity.class).putExtra("add_file", "" + LesConst.YES));
	}
}
