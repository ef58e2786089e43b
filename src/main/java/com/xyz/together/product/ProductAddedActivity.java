/*
 * Shown after an item is added, this screen offers three ways to leave. Close opens
 * TabMainActivity with tab extra "tab0", and the new-item button opens it with "tab2". The manage
 * button opens ProfileHomeActivity. The screen also wires the ad banner views it takes from
 * ActivityBase, and its shut-ads button is handled by the base class's rootActivityListener.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.ProfileHomeActivity;

public class ProductAddedActivity extends ActivityBase {

	private final Context context = this;
	private long proId = 0;
	private String productType = null;
	private ImageView closeBtnView;
	private Button newItemBtnView;
	private Button manItemsBtnView;
	private ImageView itemOptView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_added);
		
		Intent intent = getIntent();
		if(intent != null) {
			// The pro_id extra arrives as a string and is converted to a long, with 0L passed as
			// the fallback value.
			proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
			productType = intent.getStringExtra("product_type");
		}
		
		closeBtnView = (ImageView) findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);
		
		itemOptView= (ImageView) findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);
		
		// ad banner views inherited from ActivityBase
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		// The shut-ads button uses the base class's listener, not activityListener, so banner
		// closing behaves the same as on other screens.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		newItemBtnView = (Button) findViewById(R.id.newItemBtn);
		newItemBtnView.setOnClickListener(activityListener);
		
		manItemsBtnView = (Button) findViewById(R.id.manItemsBtn);
		manItemsBtnView.setOnClickListener(activityListener);
		
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.closeBtn == v.getId()) {	
				Bundle bundle = new Bundle();
				// "tab" + 0 gives the string "tab0", which is the value TabMainActivity receives
				// under the "tab" key.
				bundle.putString("tab", "tab" + 0);
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				// This activity is not finished here, so it stays in the back stack under the
				// started screen.
				startActivity(intent);
				
			} else 	if(R.id.newItemBtn == v.getId()) {	
				Bundle bundle = new Bundle();
				// "tab" + 2 gives "tab2".
				bundle.putString("tab", "tab" + 2);
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
			} else 	if(R.id.manItemsBtn == v.getId()) {	
				
				Intent intent = new Intent(context, ProfileHomeActivity.class);
				startActivity(intent);	
			}
		}
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
