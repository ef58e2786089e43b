/*
 * Builds a help menu that shows the app version and sends each row tap to a destination. Close
 * goes back; the query row opens the user's feedback list when logged in, or the login popup
 * otherwise; follow-us opens ContactUsActivity. The terms, privacy, posting-guide and
 * payment-policy rows open WebPageActivity with "title" and "url" extras taken from string
 * resources. The banner views fill inherited ActivityBase fields, and the close-ads button is
 * wired to the inherited rootActivityListener.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.MyFeedbacksActivity;

public class HelpActivity extends ActivityBase {

    /**
     * Holds the activity itself so the anonymous listener can build intents; inside the listener,
     * this would refer to the listener, not the activity.
     */
    private final Context context = this;

    private RelativeLayout closeBtnBoxView;
    private TextView appVersionTextView;
    private RelativeLayout queryBoxView;
    private RelativeLayout followUsBoxView;
    private RelativeLayout termsBoxView;
    private RelativeLayout privacyBoxView;
    private RelativeLayout paymentPolicyBoxView;
    private RelativeLayout postTxBoxView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        closeBtnBoxView = (RelativeLayout) findViewById(R.id.closeBtnBox);
        closeBtnBoxView.setOnClickListener(activityListener);

        // These banner fields are inherited. Here they are only looked up, and only the close-ads
        // button gets a listener; nothing on this screen initialises or shows the banner.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);

        shutAdsBtnView.setOnClickListener(rootActivityListener);

        appVersionTextView = (TextView) findViewById(R.id.appVersionText);
        // The label is "Version " followed by the inherited getVersionName() result, so a version
        // name of 1.2 shows as "Version 1.2".
        appVersionTextView.setText("Version " + getVersionName());

        queryBoxView = (RelativeLayout) findViewById(R.id.queryBox);
        queryBoxView.setOnClickListener(activityListener);

        followUsBoxView = (RelativeLayout) findViewById(R.id.followUsBox);
        followUsBoxView.setOnClickListener(activityListener);

        termsBoxView = (RelativeLayout) findViewById(R.id.termsBox);
        termsBoxView.setOnClickListener(activityListener);

        privacyBoxView = (RelativeLayout) findViewById(R.id.privacyBox);
        privacyBoxView.setOnClickListener(activityListener);

        postTxBoxView = (RelativeLayout) findViewById(R.id.postTxBox);
        postTxBoxView.setOnClickListener(activityListener);

        paymentPolicyBoxView = (RelativeLayout) findViewById(R.id.paymentPolicyBox);
        paymentPolicyBoxView.setOnClickListener(activityListener);


    }


    /**
     * Each branch matches one view id. A tap on a view with any other id does nothing.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.closeBtnBox == v.getId()) {
                back();
            } else if (R.id.queryBox == v.getId()) {
                // Login state is checked on every tap rather than once in onCreate, so the branch
                // follows the current state of AppConst.userState.
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyFeedbacksActivity.class);
                    startActivity(intent);
                } else {
                    // No callback is passed to the login popup, so this tap opens no screen after
                    // the popup.
                    popupLoginWindow(null);
                }
            } else if (R.id.followUsBox == v.getId()) {
                Intent intent = new Intent(context, ContactUsActivity.class);
                startActivity(intent);
            } else if (R.id.termsBox == v.getId()) {
                // The four web-page branches differ only in which title and link resources they
                // put under the "title" and "url" keys.
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.terms));
                bundle.putString("url", getResources().getString(R.string.terms_web_link));
                Intent intent = new Intent(context, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.privacyBox == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.privacy));
                bundle.putString("url", getResources().getString(R.string.privacy_web_link));
                Intent intent = new Intent(context, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.postTxBox == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.how_to_post_tx));
                bundle.putString("url", getResources().getString(R.string.post_tx_privacy_web_link));
                Intent intent = new Intent(context, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.paymentPolicyBox == v.getId()) {
                // Bundle keys are unordered, so putting "url" before "title" here makes no
                // difference.
                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
                bundle.putString("title", getResources().getString(R.string.money_policy));
                Intent intent = new Intent(context, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

}
