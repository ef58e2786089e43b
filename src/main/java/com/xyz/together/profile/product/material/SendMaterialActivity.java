/*
 * Offers two ways to send material, through the albums box or the materials box. Both carry opt
 * "send", the check id and the product id read from the launching intent. Both require login,
 * showing the login popup otherwise. After starting the next screen, this activity finishes, so
 * pressing back from that screen skips this chooser.
 */
package com.xyz.together.profile.product.material;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class SendMaterialActivity extends ActivityBase {
	private RelativeLayout backBtnBoxView;
	private LinearLayout albumsBoxView;
	private LinearLayout materialsBoxView;
	/**
	 * Both ids are null when the intent lacks them and are forwarded unchanged.
	 */
	private String checkId;
	private String productId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_material);

		Intent intent = getIntent();
		if (intent != null) {
			checkId = intent.getStringExtra("check_id");
			productId = intent.getStringExtra(LesConst.PRODUCT_ID);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		albumsBoxView = (LinearLayout) findViewById(R.id.albumsBox);
		albumsBoxView.setOnClickListener(activityListener);

		materialsBoxView = (LinearLayout) findViewById(R.id.materialsBox);
		materialsBoxView.setOnClickListener(activityListener);

	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.albumsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("opt", "send");
					bundle.putString("check_id", checkId);
					bundle.putString(LesConst.PRODUCT_ID, productId);
					// Resolves to ListListActivity in this same package, as there is no import for
					// it.
					Intent intent = new Intent(SendMaterialActivity.this, ListListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					// Finishing right after startActivity removes this chooser from the back
					// stack.
					SendMaterialActivity.this.finish();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.materialsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("opt", "send");
					bundle.putString("check_id", checkId);
					bundle.putString(LesConst.PRODUCT_ID, productId);
					// Resolves to this package's ListActivity, not the offer list, since no import
					// overrides it.
					Intent intent = new Intent(SendMaterialActivity.this, ListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					SendMaterialActivity.this.finish();
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};
}
