/*
 * Shows one photo, named by the "photo_url" intent extra, full-screen, and toggles the top banner
 * each time the photo is tapped.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class ItemPhotoGalleryActivity extends ActivityBase {
	private final Context context = this;
	private RelativeLayout backBtnBoxView, bannerBoxView;
	private ImageView backBtnView, bigPicView;
	/**
	 * Null when the launch intent has no "photo_url" extra.
	 */
	private String photoUrl;

	public ItemPhotoGalleryActivity() {
		photoUrl = null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_gallery);

		Intent intent = getIntent();
		if (intent != null) {
			photoUrl = intent.getStringExtra("photo_url");
		}

		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		bigPicView = (ImageView) findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);

		parsePhotoInfo();
	}

	/**
	 * Hands the URL to loadGalleryImage, which ActivityBase supplies, to draw it into the large
	 * image view.
	 */
	private void parsePhotoInfo() {
		loadGalleryImage(bigPicView, photoUrl);
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.bigPic == v.getId()) {
				// INVISIBLE, not GONE, keeps the banner's space in the layout so the photo does
				// not move when the banner is hidden.
				if (bannerBoxView.getVisibility() == View.VISIBLE)
					bannerBoxView.setVisibility(View.INVISIBLE);
				else
					bannerBoxView.setVisibility(View.VISIBLE);
			}
		}
	};
}
