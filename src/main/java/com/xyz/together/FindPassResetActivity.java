/*
 * Final recovery screen. It takes the code, user_name and type carried from FindPassCodeActivity
 * and checks the new password locally: not empty, Validator rules, and a matching confirmation. It
 * then posts all of them to the reset endpoint on a background thread. The reply reaches
 * postHandler, which on success shows a toast and opens LoginActivity with redir set to home.
 * Otherwise it shows the server's ERROR_500 text or a no-connection message.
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
import com.xyz.utils.Validator;

import java.util.HashMap;
import java.util.Map;

public class FindPassResetActivity extends ActivityBase {

    private final Context context = this;

    private ImageView backBtnView;

    private EditText newPassInpView;

    private EditText newPassInpConfirmView;

    private TextView submitBtnView;

    private Handler postHandler;

    /**
     * code, userName and type are set only from the intent in onCreate and never change on this
     * screen; a missing extra leaves the matching field null.
     */
    private String code;

    private String userName;

    private String type = AppConst.PHONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pass_reset);

        Intent intent = this.getIntent();

        if (intent != null) {
            code = intent.getStringExtra("code");
            userName = intent.getStringExtra("user_name");
            type = intent.getStringExtra("type");
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        newPassInpView = (EditText) this.findViewById(R.id.newPassInp);
        newPassInpConfirmView = (EditText) this.findViewById(R.id.newPassInpConfirm);

        submitBtnView = (TextView) this.findViewById(R.id.submitBtn);
        submitBtnView.setOnClickListener(activityListener);

        postHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {
                    int what = msg.what;
                    if (what == LesConst.YES) {

                        Toast.makeText(
                                context,
                                getResources().getString(R.string.PASS_RESETED),
                                Toast.LENGTH_SHORT).show();

                        Bundle bundle = new Bundle();
                        // The redir extra set to home is passed along for LoginActivity to read;
                        // this screen does not finish itself here.
                        bundle.putString("redir", "home");
                        Intent toLogin = new Intent(context, LoginActivity.class);
                        toLogin.putExtras(bundle);
                        startActivity(toLogin);
                    } else {

                        Bundle bundle = msg.getData();
                        // exception occurred
                        String json = bundle.getString(LesConst.ERROR_500);
                        // ERROR_500 text is shown exactly as received; an empty or absent entry
                        // falls through to the no-connection message.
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

                resetPass();
            }
        }
    };

    /**
     * Three checks run in order, each stopping with its own toast: empty, Validator rules, then
     * equality with the confirmation field.
     */
    private void resetPass() {

        final String newPass = newPassInpView.getText().toString();
        final String newPassConfirm = newPassInpConfirmView.getText().toString();

        // Text from getText().toString() is never null, so only an empty string reaches this tip.
        // Other failing inputs get pass_input_tip below.
        if (newPass != null && newPass.equals("")) {
            Toast.makeText(context, getString(R.string.find_pass_reset_tip), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (!Validator.validatePassword(newPass)) {

            Toast.makeText(context, getString(R.string.pass_input_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        // Compared only after the first field passes, so a mismatch is reported only once the new
        // password already meets Validator's rules.
        if (!newPass.equals(newPassConfirm)) {

            Toast.makeText(context, getString(R.string.pass_not_the_same), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The catch covers only creating and starting the thread, not the request made inside run.
        try {

            Thread t = new Thread() {

                @Override
                public void run() {

                    // Both password fields are sent, so the server also receives the confirmation;
                    // code, user_name and type are the intent values.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("code", code);
                    params.put("user_name", userName);
                    params.put("password", newPass);
                    params.put("repassword", newPassConfirm);
                    params.put("type", type);

                    String url = LesConst.WEB_SERVICE_ROOT + "/app/forgot/reset";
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
