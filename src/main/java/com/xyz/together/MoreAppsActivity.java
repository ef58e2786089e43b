/*
 * Displays a static screen whose only wired control is the back button, which calls back() from
 * the base activity.
 */
package com.xyz.together;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.xyz.together.base.ActivityBase;

public class MoreAppsActivity extends ActivityBase {
	// global activity
	private final Context context = this;

	// back button
	private ImageView backBtnView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_apps);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
	}	
}
