/*
 * Profile hub screen whose four tiles each open a separate activity: the user's own products,
 * product favourites, reviews and photo favourites. onCreate binds every tile and the back button
 * to one shared click listener, which picks the target activity by view id.
 */
package com.xyz.together.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.product.MyProductsActivity;

public class MyFeedTabsActivity extends ActivityBase {
	
	private ImageView backBtnView;
	private LinearLayout homeTabsWrapView;
	private RelativeLayout myShsWrapView;
	private RelativeLayout myProFavsWrapView;
	private RelativeLayout myReviewsWrapView;
	private RelativeLayout myPhotoFavsWrapView;
	
	/**
	 * Every branch starts the target activity without extras; back returns through the base class.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {  
        public void onClick(View v) {
        	
			if(R.id.backBtn==v.getId()) {
				back();
			}
        	else if(R.id.myShsWrap == v.getId()) {
				Intent intent = new Intent(MyFeedTabsActivity.this, MyProductsActivity.class);
				startActivity(intent);
			}
        	else if(R.id.myProFavsWrap == v.getId()) {
				Intent intent = new Intent(MyFeedTabsActivity.this, MyProductFavsActivity.class);
				startActivity(intent);
			}
        	else if(R.id.myReviewsWrap == v.getId()) {
				Intent intent = new Intent(MyFeedTabsActivity.this, MyReviewsActivity.class);
				startActivity(intent);
			}
        	else if(R.id.myPhotoFavsWrap == v.getId()) {
				Intent intent = new Intent(MyFeedTabsActivity.this, MyPhotoFavsActivity.class);
				startActivity(intent);
			}
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_feed_tabs);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		myShsWrapView = (RelativeLayout)findViewById(R.id.myShsWrap);
		myShsWrapView.setOnClickListener(activityListener);
		
		myProFavsWrapView = (RelativeLayout)findViewById(R.id.myProFavsWrap);
		myProFavsWrapView.setOnClickListener(activityListener);
		
		myReviewsWrapView = (RelativeLayout)findViewById(R.id.myReviewsWrap);
		myReviewsWrapView.setOnClickListener(activityListener);
		
		myPhotoFavsWrapView = (RelativeLayout)findViewById(R.id.myPhotoFavsWrap);
		myPhotoFavsWrapView.setOnClickListener(activityListener);
		
		// The tabs wrapper is only looked up here and gets no listener.
		homeTabsWrapView = (LinearLayout)findViewById(R.id.homeTabsWrap);
		
	}
}
