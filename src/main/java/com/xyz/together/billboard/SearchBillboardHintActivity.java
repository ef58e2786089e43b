/*
 * Presents a search box that passes a non-empty trimmed keyword to SearchBillboardActivity as the
 * k extra, together with the page size; an empty box does nothing. It also wires the back button
 * and an ad banner whose close button is routed to the base class's rootActivityListener.
 */
package com.xyz.together.billboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

/**
 * 搜索(提示)
 **/
public class SearchBillboardHintActivity extends ActivityBase {
	
	private ImageView backBtnView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private TextView searchTextBtnView;
	
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){ //返回
				back();
			} else if(R.id.shutAdsBtn == v.getId()) { //关闭广告
				// Removes the banner's child views and hides its surrounding frame.
				bannerContainerView.removeAllViews();
				bannerContainerBoxView.setVisibility(View.GONE);
			} else if(R.id.searchBtnBox == v.getId() //搜索
					|| R.id.searchTextBtn == v.getId()){ 
				String k = searchInpView.getText().toString().trim();
				// Unlike SearchBillboardActivity, which searches even with an empty box, an empty
				// keyword is ignored here.
				if(Utils.isNullOrEmpty(k)) return;
				Bundle bundle = new Bundle();
				bundle.putString("k", k);
				bundle.putString("l", pageSize + "");
				Intent intent = new Intent(SearchBillboardHintActivity.this, SearchBillboardActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billboard_search_hint);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		// Ad close clicks go to the base class's rootActivityListener, not to activityListener.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchTextBtnView = (TextView) findViewById(R.id.searchTextBtn);
		searchTextBtnView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		// Lets a tap focus the box so the user can type a keyword.
		searchInpView.setFocusableInTouchMode(true);
	}
	
}
