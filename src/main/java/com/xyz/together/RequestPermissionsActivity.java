/*
 * Asks the user for a set of runtime permissions passed in by the caller, showing the caller's
 * title, and opens TabMainActivity once the first of them is granted. The permissions are
 * requested only when confirmBtn is tapped, and the answer comes back through
 * onRequestPermissionsResult under request code 7.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.xyz.together.base.ActivityBase;

public class RequestPermissionsActivity extends ActivityBase {

    /**
     * Request code matched in onRequestPermissionsResult; any other code falls through to the
     * superclass call.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
    /**
     * These defaults are kept only when the activity has no intent; otherwise the
     * requestPermissions and requestTitle extras replace them.
     */
    String[] requestPermissions = new String[0];
    String requestTitle = "";
    private final Context context = this;
    private ImageView backBtnView;
    private TextView requestTitleView;
    private TextView confirmBtnView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permissions);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        requestTitleView = (TextView) findViewById(R.id.requestTitle);

        confirmBtnView = (TextView) findViewById(R.id.confirmBtn);
        confirmBtnView.setOnClickListener(activityListener);

        Intent intent = getIntent();
        if (intent != null) {
            requestPermissions = intent.getStringArrayExtra("requestPermissions");
            requestTitle = intent.getStringExtra("requestTitle");
        }

        requestTitleView.setText(requestTitle);
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.confirmBtn == v.getId()) {
                ActivityCompat.requestPermissions(RequestPermissionsActivity.this,
                        requestPermissions,
                        MY_PERMISSIONS_REQUEST_CALL_PHONE2);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(context, TabMainActivity.class);
                    startActivity(intent);
                } else {
                    // Toast msg
                    Toast.makeText(context, "你已拒绝操作", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
