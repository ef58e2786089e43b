/*
 * Second recovery screen. It takes the user_name and type passed by FindPassActivity and sends
 * them, with the typed code, to the confirm endpoint on a background thread. On a successful reply
 * it forwards code, user_name and type to FindPassResetActivity. The worker hands its wrapped
 * reply to postHandler, which otherwise shows one error message chosen in a fixed order.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class FindPassCodeActivity extends ActivityBase {

    private final Context context = this;

    private ImageView backBtnView;

    private EditText codeInpView;

    private TextView submitBtnView;

    private Handler postHandler;

    private String userName;

    /**
     * Replaced by the intent's type extra in onCreate. getStringExtra returns null when that extra
     * is missing, so type can end up null.
     */
    private String type = AppConst.PHONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pass_code);

        Intent intent = this.getIntent();

        if (intent != null) {
            // Both values come from the code-entry button on FindPassActivity and are sent
            // unchanged with every confirm request.
            userName = intent.getStringExtra("user_name");
            type = intent.getStringExtra("type");
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        codeInpView = (EditText) this.findViewById(R.id.codeInp);

        submitBtnView = (TextView) this.findViewById(R.id.submitBtn);
        submitBtnView.setOnClickListener(activityListener);

        postHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {
                    int what = msg.what;
                    // On YES nothing from the reply bundle is used; reaching this branch is itself
                    // the confirmation.
                    if (what == LesConst.YES) {

                        // The code is read again from the field when the reply arrives rather than
                        // taken from the request, so text edited while the request was in flight
                        // is what gets forwarded.
                        String code = codeInpView.getText().toString().trim();
                        // pass the verify code on to the reset password activity
                        Bundle bundle = new Bundle();
                        bundle.putString("code", code);
                        bundle.putString("user_name", userName);
                        bundle.putString("type", type);
                        Intent forgotReset = new Intent(context, FindPassResetActivity.class);
                        forgotReset.putExtras(bundle);
                        startActivity(forgotReset);
                    } else {

                        Bundle bundle = msg.getData();
                        // Error order: the VERIFY_CODE entry, then ERROR_500, then a generic
                        // no-connection message. The first non-empty one is shown and the rest are
                        // skipped.
                        String json = bundle.getString(LesConst.VERIFY_CODE);
                        if (!Utils.isNullOrEmpty(json)) {

                            Toast.makeText(
                                    context,
                                    json,
                                    Toast.LENGTH_SHORT).show();

                            return;
                        }

                        // exception occurred
                        json = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(json)) {

                            Toast.makeText(
                                    context,
                                    json,
                                    Toast.LENGTH_SHORT).show();

                            return;
                        }
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exp) {

                    // Reached if reading the message or starting the next activity throws.
                    Toast.makeText(
                            context,
                            getResources().getString(R.string.POST_FAILED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

    }

    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (R.id.backBtn == view.getId()) {

                back();
            } else if (R.id.submitBtn == view.getId()) {

                submitCode();
            }
        }
    };

    private void submitCode() {

        // Trimming makes a code of only spaces count as empty, so it is rejected before any
        // request.
        final String code = codeInpView.getText().toString().trim();

        if (Utils.isNullOrEmpty(code)) {

            Toast.makeText(context, getString(R.string.verify_code_hint), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Only thread creation and start are guarded here; failures inside run stay on the worker
        // thread.
        try {

            Thread t = new Thread() {

                @Override
                public void run() {

                    // userName and type are the intent values and may be null if the extras were
                    // absent.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("code", code);
                    params.put("type", type);
                    params.put("user_name", userName);

                    String url = LesConst.WEB_SERVICE_ROOT + "/app/forgot/confirm";
                    RequestWS requestWS = new RequestWS();
                    String responseString = requestWS.request(context, params, url);
                    Message msgObj = new Message();
                    MsgWrapper.wrap(responseString, msgObj);
                    postHandler.sendMessage(msgObj);
                }
            };
            t.start();

        } catch (Exception exp) {

            exp.printStackTrace();
        }
    }
}
