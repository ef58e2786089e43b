/*
 * Static menu for transaction settings: it sets up the ad banner and routes taps on the guarantee,
 * contact and pay account rows to their edit screens. Unlike TransactionQualitySettingsActivity,
 * it fetches no profile data, shows no status and checks no login before opening a screen.
 */
package com.xyz.together.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xyz.app.constant.LesConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class TransactionSettingsActivity extends ActivityBase {

  private ImageView backBtnView;
  private RelativeLayout guaranteeInfoWrapView;
  private RelativeLayout contactInfoWrapView;
  private RelativeLayout payAccountInfoWrapView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_transaction_settings);

    backBtnView = (ImageView) findViewById(R.id.backBtn);
    backBtnView.setOnClickListener(activityListener);

    //init banner start {1<-----
    bannerContainerBoxView = (FrameLayout)this.findViewById(R.id.bannerContainerBox);
    bannerContainerView = (RelativeLayout)this.findViewById(R.id.bannerContainer);
    initBanner();
    //init banner end 1<-----

    shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
    shutAdsBtnView.setOnClickListener(rootActivityListener);

    payAccountInfoWrapView = (RelativeLayout) findViewById(R.id.payAccountInfoWrap);
    payAccountInfoWrapView.setOnClickListener(activityListener);

    contactInfoWrapView = (RelativeLayout) findViewById(R.id.contactInfoWrap);
    contactInfoWrapView.setOnClickListener(activityListener);

    guaranteeInfoWrapView = (RelativeLayout) findViewById(R.id.guaranteeInfoWrap);
    guaranteeInfoWrapView.setOnClickListener(activityListener);
  }

  /**
   * Dispatches on the tapped view's id; any id not listed here is ignored.
   */
  View.OnClickListener activityListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      if (R.id.backBtn == v.getId()) {
        back();

      } else if (R.id.guaranteeInfoWrap == v.getId()) {
        Bundle b = new Bundle();
        // The guarantee screen gets back set to LesConst.YES as a string, the same extra the
        // quality settings screen sends.
        b.putString("back", "" + LesConst.YES);
        Intent intent = new Intent(TransactionSettingsActivity.this, DepositSettingsActivity.class);
        intent.putExtras(b);
        startActivity(intent);

      } else if (R.id.contactInfoWrap == v.getId()) {

        Intent intent = new Intent(TransactionSettingsActivity.this, ProfileContactsSettingsActivity.class);
        startActivity(intent);

      } else if (R.id.payAccountInfoWrap == v.getId()) {

        Intent intent = new Intent(TransactionSettingsActivity.this, PayAccountSettingsActivity.class);
        startActivity(intent);

      }
    }
  };

}
