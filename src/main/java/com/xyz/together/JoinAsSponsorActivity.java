/*
 * Shows the join-as-sponsor screen with a back button and an ad banner. The inherited banner
 * fields are looked up, initBanner() is called, and the banner box is then made visible. The
 * close-ads button is handed to the inherited rootActivityListener.
 */
package com.xyz.together;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xyz.together.base.ActivityBase;

public class JoinAsSponsorActivity extends ActivityBase {

    private ImageView backBtnView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_join_as_sponsor);

        // back btn
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        // load banner
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        initBanner();
        // The banner box is shown without any condition once initBanner() returns.
        bannerContainerBoxView.setVisibility(View.VISIBLE);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

    }

    /**
     * Only the back button is registered with this listener, so every other id is ignored.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            }
        }
    };

}
