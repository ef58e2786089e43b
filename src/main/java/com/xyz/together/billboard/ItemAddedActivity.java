/*
 * Shows the activity_billboard_added layout and routes its buttons: back and back-to-home open
 * TabMainActivity, the manage button opens MyItemsActivity, and the new-billboard box opens
 * PickItemTypeActivity. The new-billboard path needs a logged-in user; otherwise the inherited
 * login popup opens instead. The ad banner views are looked up here but wired to
 * rootActivityListener from ActivityBase, so closing the ad is handled outside this class.
 */
package com.xyz.together.billboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.billboard.MyItemsActivity;

public class ItemAddedActivity extends ActivityBase {
 


	private ImageView backBtnView;
	
	private Button backToHomeBtnView;
	private TextView payBoxView;
	private Button manageItemBtnView;
	private Button addItemBtnView;
	private TextView newBillboardBoxView;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billboard_added);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		// These three fields and rootActivityListener are not declared in this class, so they
		// belong to ActivityBase.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);						
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);			
		
		backToHomeBtnView = (Button) findViewById(R.id.backToHomeBtn);
		backToHomeBtnView.setOnClickListener(activityListener);
		
		payBoxView = (TextView) findViewById(R.id.payBox);
		payBoxView.setOnClickListener(activityListener);
		
		manageItemBtnView = (Button) findViewById(R.id.manageItemBtn);
		manageItemBtnView.setOnClickListener(activityListener);
		
		addItemBtnView = (Button) findViewById(R.id.addItemBtn);
		addItemBtnView.setOnClickListener(activityListener);
		
		newBillboardBoxView = (TextView) findViewById(R.id.newBillboardBox);
		newBillboardBoxView.setOnClickListener(activityListener);		
	}
	

	/**
	 * Built as a field initializer, so it already exists when onCreate registers it; the pay box
	 * and add-item button are registered too but match no branch below.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Both ids lead to TabMainActivity; this activity is not finished, so it stays on the
			// back stack beneath it.
			if ((R.id.backBtn == v.getId()) || (R.id.backToHomeBtn == v.getId())) 
			{
				Intent intent = new Intent(ItemAddedActivity.this, TabMainActivity.class);
				startActivity(intent);				
			} 
			else if (R.id.newBillboardBox == v.getId())
			{
				// Login is read from AppConst.userState at tap time, not cached when the screen is
				// created.
				if (AppConst.userState.isLoggedIn()) 
				{
					Intent intent = new Intent(ItemAddedActivity.this, PickItemTypeActivity.class);
					startActivity(intent);					
				}
				else
				{
					popupLoginWindow(null);
				}				
			}
			else if (R.id.manageItemBtn == v.getId())
			{
				Intent intent = new Intent(ItemAddedActivity.this, MyItemsActivity.class);
				startActivity(intent);
			}
		}
	};
	

}
