/*
 * Lets the user pick how to add material to a product: videos, photos, or skipping straight to
 * category setup. onCreate reads the product id from the launching intent and wires the back
 * button and the three choice views to one shared click listener. Each upload choice checks login
 * at click time and shows the login popup instead of navigating when the user is signed out. The
 * video and photo choices forward the product id with an entry type, while the later choice opens
 * category setup with no extras.
 */
package com.xyz.together.profile.product.material;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.EditProductPhotosActivity;
import com.xyz.together.product.EditProductVideosActivity;
import com.xyz.together.product.ProductCatSetActivity;

public class PickMaterialTypeActivity extends ActivityBase {
	private RelativeLayout backBtnBoxView;

	private LinearLayout uploadVideoView;
	private LinearLayout uploadPhotoView;
	private LinearLayout uploadLaterView;

	/**
	 * Stays null when the launching intent has no "pro_id" extra, and is then forwarded as null.
	 */
	private String proId = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_material_type);

		Intent intent = this.getIntent();
		if (intent != null) {
			proId = intent.getStringExtra("pro_id");
		}

		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		uploadVideoView = (LinearLayout) this.findViewById(R.id.uploadVideo);
		uploadVideoView.setOnClickListener(activityListener);

		uploadPhotoView = (LinearLayout) this.findViewById(R.id.uploadPhoto);
		uploadPhotoView.setOnClickListener(activityListener);

		uploadLaterView = (LinearLayout) this.findViewById(R.id.uploadLater);
		uploadLaterView.setOnClickListener(activityListener);
	}

	/**
	 * Built as a field initializer, so it exists at construction, before onCreate hands it to the
	 * views.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.uploadVideo == v.getId()) {
				// Login is checked on each tap, so a user who signs in through the popup can tap
				// again and go on.
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("entry_type", "video");
					bundle.putString("pro_id", proId);
					Intent intent = new Intent(PickMaterialTypeActivity.this, EditProductVideosActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);

				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.uploadPhoto == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("entry_type", "photo");
					bundle.putString("pro_id", proId);
					Intent intent = new Intent(PickMaterialTypeActivity.this, EditProductPhotosActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);

				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.uploadLater == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {

					// No bundle is attached, so the product id is not passed to category setup.
					Intent intent = new Intent(PickMaterialTypeActivity.this, ProductCatSetActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};
}
