/*
 * Presents an informational screen whose views lead elsewhere. The ready button opens the main tab
 * screen, and the two quality views open transaction quality settings or, for a signed-out user,
 * the login popup. The process image opens full screen. onCreate binds every view to one shared
 * listener that picks the action by view id, then loads the process picture named by a string
 * resource.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.TransactionQualitySettingsActivity;

public class AboutDigitalActivity extends ActivityBase {

	private final Context context = this;

	private TextView setQualityView;

	private LinearLayout unlockQualityView;

	private TextView readyBtnView;

	private ImageView backBtnView;

	private ImageView transactionProcessView;

	private ImageView bannerAdView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.readyBtn == v.getId()) {
				Bundle myData = new Bundle();
				myData.putString("tab", "tab0");
				Intent newIntent = new Intent(context, TabMainActivity.class);
				newIntent.putExtras(myData);
				startActivity(newIntent);
			} else if ((R.id.setQuality == v.getId())
					|| (R.id.unlockQuality == v.getId())) {
				// Both quality views share this branch, so the login check applies to either one;
				// popupLoginWindow is given null.
				if (AppConst.userState.isLoggedIn()) {
					Intent settingsIntent = new Intent(context,
							TransactionQualitySettingsActivity.class);
					startActivity(settingsIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.transactionProcess == v.getId()) {
				// Reads the same string resource that onCreate loaded into the view, so the
				// full-screen popup shows the same picture.
				String picture = getString(R.string.transaction_process_picture);
				popupScreenPhotoWindow(picture);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_digital);

		backBtnView = (ImageView) findViewById(R.id.backBtn);

		backBtnView.setOnClickListener(activityListener);

		// 广告
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);

		readyBtnView = (TextView) findViewById(R.id.readyBtn);
		readyBtnView.setOnClickListener(activityListener);

		unlockQualityView = (LinearLayout) findViewById(R.id.unlockQuality);
		unlockQualityView.setOnClickListener(activityListener);

		setQualityView = (TextView) findViewById(R.id.setQuality);
		setQualityView.setOnClickListener(activityListener);

		transactionProcessView = (ImageView) findViewById(R.id.transactionProcess);
		transactionProcessView.setOnClickListener(activityListener);

		// Any exception while resolving or loading the picture is caught and ignored, so a bad
		// value cannot stop the screen from opening.
		try {
			String picture = getString(R.string.transaction_process_picture);
			// Only an all-lower or all-upper gif suffix goes to loadImage. For example "flow.GIF"
			// takes that path, while "flow.Gif" matches neither check and is handed to Glide.
			if (picture.endsWith("gif") || picture.endsWith("GIF")) {
				loadImage(transactionProcessView, picture);
			} else {
				Glide.with(context).load(picture).into(transactionProcessView);
			}
		} catch (Exception e) {
		}
	}
}
