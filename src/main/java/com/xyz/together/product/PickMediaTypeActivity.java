/*
 * Lets the user choose how to start posting an item: with a video, with photos, or with no media,
 * going straight to category setup. Each of the three choices checks AppConst.userState at click
 * time. A logged-in user goes to the matching screen, and anyone else gets popupLoginWindow(null)
 * instead. The back box calls back().
 */
package com.xyz.together.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class PickMediaTypeActivity extends ActivityBase {

	private ProductEditState proEditState = AppConst.proEditState;
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private LinearLayout uploadVideoView;
	private LinearLayout uploadPhotoView;
	private LinearLayout uploadLaterView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_media_type);
		
		backBtnBoxView=(RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		pageTitleView=(TextView)findViewById(R.id.pageTitle);
		// The title is set in code, so the shared layout's pageTitle view shows the post-item text
		// on this screen.
		pageTitleView.setText(getResources().getString(R.string.post_item));
		
		uploadVideoView=(LinearLayout)findViewById(R.id.uploadVideo);
		uploadVideoView.setOnClickListener(activityListener);
		
		uploadPhotoView=(LinearLayout)findViewById(R.id.uploadPhoto);
		uploadPhotoView.setOnClickListener(activityListener);
		
		uploadLaterView=(LinearLayout)findViewById(R.id.uploadLater);
		uploadLaterView.setOnClickListener(activityListener);

	
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				back();
				
			} else if(R.id.uploadVideo == v.getId()) {
				// Login is checked on every tap rather than once in onCreate, so a user who logs
				// in from the popup can tap again and go on.
				if(AppConst.userState.isLoggedIn()) {	
					
					Intent intent = new Intent(PickMediaTypeActivity.this, EditProductVideosActivity.class);
					startActivity(intent);
				
				} else {
					popupLoginWindow(null);
				}	
				
			} else if(R.id.uploadPhoto == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {	
					
					Intent intent = new Intent(PickMediaTypeActivity.this, EditProductPhotosActivity.class);
					
					startActivity(intent);
				
				} else {
					popupLoginWindow(null);
				}	
			}else if(R.id.uploadLater == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {	
					
					// This route skips media entirely and opens category setup directly.
					Intent intent = new Intent(PickMediaTypeActivity.this, ProductCatSetActivity.class);
					startActivity(intent);
				
				} else {
					popupLoginWindow(null);
				}	
			}
		}
	};
}
