/*
 * Lets a user choose one of three time options for an item whose id, type and title arrive as
 * extras. It then forwards all of them, with the chosen time, to ConfirmItemInfoActivity. The
 * heading replaces an "@" in the guide string with a product or shop label according to the type.
 * A login check gates the forward step: without a session the login window opens instead. In
 * neither case does this screen finish, so it stays on the back stack.
 */
package com.xyz.together.billboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class PickItemTimeActivity extends ActivityBase {

    private final Context context = this;
    private String itemId = null;
    private String itemType = null;
    private String itemTitle = null;

    private RelativeLayout backBtnBoxView;
    private TextView pageTip1View;

    private LinearLayout time0BoxView;
    private LinearLayout time1BoxView;
    private LinearLayout time2BoxView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_billboard_time);

        Intent intent = getIntent();
        if (null != intent) {
            itemId = intent.getStringExtra("item_id");
            itemType = intent.getStringExtra("item_type");
            itemTitle = intent.getStringExtra("item_title");
        }

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        pageTip1View = (TextView) findViewById(R.id.pageTip1);

        // Types other than product or shop leave the layout's own text in pageTip1.
        if (AppConst.INTERACTION_PRODUCT.equals(itemType)) {
            pageTip1View.setText(
                    getResources().getString(R.string.add_billboard_time_guide1).replace("@", getResources().getString(R.string.product_item))
            );
        } else if (AppConst.INTERACTION_SHOP.equals(itemType)) {
            pageTip1View.setText(
                    getResources().getString(R.string.add_billboard_time_guide1).replace("@", getResources().getString(R.string.shop_page))
            );
        }

        // All three boxes share one listener. The chosen time is read from the clicked box's tag,
        // not derived from which box was hit.
        time0BoxView = (LinearLayout) findViewById(R.id.time0Box);
        time0BoxView.setOnClickListener(activityListener);

        time1BoxView = (LinearLayout) findViewById(R.id.time1Box);
        time1BoxView.setOnClickListener(activityListener);

        time2BoxView = (LinearLayout) findViewById(R.id.time2Box);
        time2BoxView.setOnClickListener(activityListener);
    }


    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                back();

            } else if (R.id.time0Box == view.getId() || R.id.time1Box == view.getId() || R.id.time2Box == view.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // The tag must be a String or null; any other object throws
                    // ClassCastException. A null tag is forwarded as a null "time".
                    String itemTime = (String) view.getTag();

                    // Extras missing from the incoming intent were read as null and are passed on
                    // as null.
                    Bundle bundle = new Bundle();
                    bundle.putString("time", itemTime);
                    bundle.putString("item_type", itemType);
                    bundle.putString("item_id", itemId);
                    bundle.putString("item_title", itemTitle);
                    Intent intent = new Intent(PickItemTimeActivity.this, ConfirmItemInfoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                } else {
                    popupLoginWindow(null);
                }
            }
        }
    };

}
