/*
 * Guidance page before posting, with a back button and a click listener. The listener's shop
 * branch sends users who are not logged in to the login screen with a tip, and others to the shop
 * account screen.
 */
package com.xyz.together.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.xyz.app.constant.AppConst;
import com.xyz.state.TweetEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.shop.ShopAccountActivity;

public class PostGuidanceActivity extends ActivityBase {
    private ImageView backBtnView;
    private TweetEditState tweetEditState = AppConst.tweetEditState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_guidance);  //设置1

        // 设置2: common header
        backBtnView = (ImageView) this.findViewById(R.id.backBtn); // back big
        backBtnView.setOnClickListener(activityListener);

        // These two banner fields are not declared in this class, so they come from ActivityBase.
        bannerContainerBoxView=this.findViewById(R.id.bannerContainerBox);

        bannerContainerView=this.findViewById(R.id.bannerContainer);
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.shopBox == v.getId()) {
                // The return keeps a user who is not logged in from also opening the shop account
                // screen. The "tip" extra carries the not-logged-in message to the login screen.
                if (!AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tip", getString(R.string.not_login_tip));
                    Intent intent = new Intent(PostGuidanceActivity.this, LoginActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    return;
                }
                Intent intent = new Intent(PostGuidanceActivity.this, ShopAccountActivity.class);
                startActivity(intent);
            }
        }
    };
}
