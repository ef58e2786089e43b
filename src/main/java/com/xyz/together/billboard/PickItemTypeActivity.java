/*
 * Offers a choice between product and shop. For a logged-in user it opens the matching picker,
 * PickProductsActivity or PickShopsActivity; otherwise it shows the login window.
 */
package com.xyz.together.billboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.billboard.PickProductsActivity;
import com.xyz.together.profile.billboard.PickShopsActivity;

public class PickItemTypeActivity extends ActivityBase {

    private final Context context = this;

    private RelativeLayout backBtnBoxView;
    private RelativeLayout boxProductView;
    private RelativeLayout boxShopView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_billboard_type);

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        boxProductView = (RelativeLayout) findViewById(R.id.boxProduct);
        boxProductView.setOnClickListener(activityListener);

        boxShopView = (RelativeLayout) findViewById(R.id.boxShop);
        boxShopView.setOnClickListener(activityListener);
    }


    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                back();
            } else if (R.id.boxProduct == view.getId() || R.id.boxShop == view.getId()) {
                // Login is checked at click time, not on entry, so the screen itself opens while
                // logged out.
                if (AppConst.userState.isLoggedIn()) {
                    String itemType = (String) view.getTag();
                    // Only the exact tag "product" opens the product picker; any other value,
                    // including null, opens the shop picker. The tag is cast to String, so a
                    // non-string tag throws ClassCastException.
                    if ("product".equals(itemType)) {
                        Intent intent = new Intent(PickItemTypeActivity.this, PickProductsActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(PickItemTypeActivity.this, PickShopsActivity.class);
                        startActivity(intent);
                    }
                } else {
                    popupLoginWindow(null);
                }
            }
        }
    };

}
