/*
 * A settings screen that sends taps to three sub-screens (living city, interests, skills), plus
 * back and refresh actions. onCreate inflates the layout, looks up each clickable box and attaches
 * the single activityListener, which dispatches on the clicked view's id. Each of the three
 * sub-screen rows checks the shared login state first. When no user is logged in, it shows the
 * login popup instead of navigating. The ad-area views are also looked up here, and the close
 * button is wired to the base class's listener rather than this one.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.skills.SkillSettingsActivity;

public class AISettingsActivity extends ActivityBase {
	
    private RelativeLayout backBtnBoxView;
    private RelativeLayout locationBoxView;
    private RelativeLayout interestBoxView;
    private RelativeLayout skillBoxView;

    /*广告相关begin*/
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    /*广告相关end*/

	private final Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		// setContentView must run before the findViewById calls below; otherwise each lookup
		// returns null and the setOnClickListener calls throw.
		setContentView(R.layout.activity_ai_settings);
		
		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        /*广告相关begin*/
        bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
        // The close-ads button uses rootActivityListener, not activityListener, so the dispatch
        // below never sees its taps.
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        /*广告相关end*/

        locationBoxView = (RelativeLayout) this.findViewById(R.id.locationBox);
        locationBoxView.setOnClickListener(activityListener);

        interestBoxView = (RelativeLayout) this.findViewById(R.id.interestBox);
        interestBoxView.setOnClickListener(activityListener);

        skillBoxView = (RelativeLayout) this.findViewById(R.id.skillBox);
        skillBoxView.setOnClickListener(activityListener);
	}
    
    /**
     * Compares the clicked view's id against each known id in turn; an id that matches none of
     * them does nothing.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(R.id.backBtnBox == v.getId()) {
                back();
            } else if(R.id.locationBox == v.getId()) {
                // Login is checked at tap time rather than in onCreate, so after logging in
                // through the popup the next tap navigates without reopening this screen.
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(AISettingsActivity.this, LivingCitySetActivity.class);
                    AISettingsActivity.this.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if(R.id.interestBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(AISettingsActivity.this, InterestSettingsActivity.class);
                    AISettingsActivity.this.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if(R.id.skillBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(AISettingsActivity.this, SkillSettingsActivity.class);
                    AISettingsActivity.this.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            }  else if(R.id.refreshBtn == v.getId()) {
                // Starts a fresh instance of this same activity on top of the current one; the
                // current one is not finished here, so it stays in the back stack.
                Intent intent = new Intent(AISettingsActivity.this, AISettingsActivity.class);
                AISettingsActivity.this.startActivity(intent);
            }      }
    };
    
}
