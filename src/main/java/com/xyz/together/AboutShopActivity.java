/*
 * Describes opening a shop and links to shop account setup and a rights web page. onCreate
 * attaches a single listener to the back button, banner image, bottom bar and rights button, and
 * the listener picks the action by view id.
 */
package com.xyz.together;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.together.base.ActivityBase;
import com.xyz.together.shop.ShopAccountActivity;

public class AboutShopActivity extends ActivityBase {

	private ImageView backBtnView;

	private LinearLayout botBarBoxView;
	private TextView shopRightsBtnView;

	private ImageView bannerAdView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.botBarBox == v.getId()) {
				// The account screen is opened with "add_tip" set to the string "1" in its extras.
				Bundle myData = new Bundle();
				myData.putString("add_tip", "1");
				Intent newIntent = new Intent(AboutShopActivity.this, ShopAccountActivity.class);
				newIntent.putExtras(myData);
				startActivity(newIntent);
			} else if (R.id.shopRightsBtn == v.getId()) {
				// The "url" and "title" extras are both read from string resources, so changing
				// the link means editing the resource rather than this code.
				Bundle myData = new Bundle();
				myData.putString("url", getResources().getString(
						R.string.shop_rights_web_link));
				myData.putString("title", getResources().getString(
						R.string.shop_rights_header));
				Intent webIntent = new Intent(AboutShopActivity.this,
						WebPageActivity.class);
				webIntent.putExtras(myData);
				startActivity(webIntent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_shop);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// 广告
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		// The banner container fields set here are inherited from ActivityBase, which declares
		// them.
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		botBarBoxView = (LinearLayout) findViewById(R.id.botBarBox);
		botBarBoxView.setOnClickListener(activityListener);

		shopRightsBtnView = (TextView) findViewById(R.id.shopRightsBtn);
		shopRightsBtnView.setOnClickListener(activityListener);
	}
}
