/*
 * Describes promotion options and sends the user to their product list. onCreate looks up the back
 * button, banner views and the two promotion boxes, and attaches one shared listener that picks
 * the action by view id.
 */
package com.xyz.together;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.product.MyProductsActivity;

public class AboutPromotionActivity extends ActivityBase {

	private ImageView backBtnView;

	private LinearLayout topBarBoxView;
	private LinearLayout hotBarBoxView;
	
	private ImageView bannerAdView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if ((R.id.topBarBox == v.getId())
					|| (R.id.hotBarBox == v.getId())) {
				// The top and hot boxes share this branch, so either one opens MyProductsActivity
				// with no extras.
				Intent newIntent = new Intent(AboutPromotionActivity.this,
						MyProductsActivity.class);
				startActivity(newIntent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_promotion);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// 广告
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		// Like bannerContainerBoxView above, this field is declared in ActivityBase rather than in
		// this class.
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		topBarBoxView = (LinearLayout) findViewById(R.id.topBarBox);
		topBarBoxView.setOnClickListener(activityListener);

		hotBarBoxView = (LinearLayout) findViewById(R.id.hotBarBox);
		hotBarBoxView.setOnClickListener(activityListener);
	}
}
