/*
 * Offers three ways to start a post: a video, photos, or media added later. Each choice opens its
 * own screen only for a logged-in user and otherwise shows a login popup.
 */
package com.xyz.together.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class PickMediaTypeActivity extends ActivityBase {

	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private LinearLayout uploadVideoView;
	private LinearLayout uploadPhotoView;
	private LinearLayout uploadLaterView;

	private TweetEditState tweetEditState = AppConst.tweetEditState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_media_type);  //设置1

		// 设置2: common header
		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		// The back box, like the three choices, goes through the one shared listener.
		backBtnBoxView.setOnClickListener(activityListener);

		// 设置3:标题
		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.post_story));

		// 设置4: media
		uploadVideoView = (LinearLayout) this.findViewById(R.id.uploadVideo);
		uploadVideoView.setOnClickListener(activityListener);

		uploadPhotoView = (LinearLayout) this.findViewById(R.id.uploadPhoto);
		uploadPhotoView.setOnClickListener(activityListener);

		uploadLaterView = (LinearLayout) this.findViewById(R.id.uploadLater);
		uploadLaterView.setOnClickListener(activityListener);
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The three upload branches follow one rule: check AppConst.userState first, and if
			// not logged in call popupLoginWindow with no argument and stay here.
			if(R.id.backBtnBox == v.getId()) {
				// *** BACK ***
				back();
			}else if (R.id.uploadVideo == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// Video goes to EditItemVideosActivity and photos to EditItemPhotosActivity,
					// while "later" goes straight to ItemCatSetActivity with no media step. None
					// of them finishes this screen, so back returns here.
					Intent intent = new Intent(PickMediaTypeActivity.this, EditItemVideosActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.uploadPhoto == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(PickMediaTypeActivity.this, EditItemPhotosActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.uploadLater == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(PickMediaTypeActivity.this, ItemCatSetActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

}
