/*
 * Runs the first screen of password recovery, where the user picks phone or email recovery. The
 * phone tab sends the typed number to the verification-code endpoint on a background thread and
 * starts a 60-second countdown on the code link. The email tab posts the typed address to the
 * forgot endpoint. Each worker thread packs its reply into a Message through MsgWrapper and posts
 * it to a handler built in onCreate, which shows toasts and reveals the result row. The type
 * field, switched by the two tabs, decides which input the code-entry button forwards to
 * FindPassCodeActivity.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.CountDownTimerUtils;
import com.xyz.utils.Validator;

import java.util.HashMap;
import java.util.Map;

public class FindPassActivity extends ActivityBase {

    /**
     * Held as a field so the anonymous listeners, handlers and threads below can pass the activity
     * as a Context without writing FindPassActivity.this.
     */
    private final Context context = this;

    private ImageView backBtnView;

    private TextView byPhoneView;

    private TextView byEmailView;

    /**
     * Recovery mode, either AppConst.PHONE or AppConst.EMAIL. It starts as phone, changes only
     * when a tab is tapped, and travels to the next screen as the type extra.
     */
    private String type = AppConst.PHONE;

    private EditText mobileInpView;

    private TextView getVerifyCodeView;

    private RelativeLayout mobileInpBoxView;

    private EditText userNameInpView;

    private LinearLayout userNameInpBoxView;

    private LinearLayout inputsWrapperView;

    private TextView submitBtnView;

    private LinearLayout findResultRowView;

    /**
     * Receives sendSms replies. It is assigned near the end of onCreate, which finishes on the
     * main thread before any click is handled, so worker threads find it set.
     */
    private Handler sendSmsHandler;

    /**
     * Receives the reply to sendCode, the email-recovery request.
     */
    private Handler postHandler;

    private TextView findResultView;

    private Button codeInpBtnView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pass);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        byPhoneView = (TextView) findViewById(R.id.byPhone);
        byPhoneView.setOnClickListener(activityListener);

        byEmailView = (TextView) findViewById(R.id.byEmail);
        byEmailView.setOnClickListener(activityListener);

        mobileInpBoxView = (RelativeLayout) this.findViewById(R.id.mobileInpBox);
        mobileInpView = (EditText) this.findViewById(R.id.mobileInp);
        mobileInpView.setHint(getString(R.string.your_signup_phone));

        getVerifyCodeView = (TextView) this.findViewById(R.id.getVerifyCode);
        getVerifyCodeView.setOnClickListener(view -> {
            // Empty numbers are stopped here, so the countdown never starts without a request
            // being made.
            if (Utils.isNullOrEmpty(mobileInpView.getText().toString())) {
                Toast.makeText(context, getString(R.string.mobile_input_hint), Toast.LENGTH_LONG).show();
                return;
            }
            sendSms();
            // 60000 ms in total with a 1000 ms tick gives about 60 steps. It starts as soon as the
            // thread is launched, not when the server replies, and nothing here cancels it if the
            // send later fails.
            new CountDownTimerUtils(context, getVerifyCodeView, 60000, 1000).start();
        });

        inputsWrapperView = (LinearLayout) this.findViewById(R.id.inputsWrapper);
        findResultRowView = (LinearLayout) this.findViewById(R.id.findResultRow);

        userNameInpBoxView = (LinearLayout) this.findViewById(R.id.userNameInpBox);
        userNameInpView = (EditText) this.findViewById(R.id.userNameInp);

        submitBtnView = (TextView) this.findViewById(R.id.submitBtn);
        submitBtnView.setOnClickListener(activityListener);
        findResultView = (TextView) this.findViewById(R.id.findResult);
        codeInpBtnView = (Button) this.findViewById(R.id.codeInpBtn);
        codeInpBtnView.setOnClickListener(activityListener);

        // call back receiver for sending sms
        sendSmsHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                // Any exception while reading the reply falls to the catch below, which shows
                // DATA_UNLOADED instead of letting the handler throw.
                try {
                    int what = msg.what;
                    Bundle b = msg.getData();

                    // LesConst.YES in msg.what marks a reply that MsgWrapper accepted; the
                    // server's own verdict is the resp string in the data bundle.
                    if (what == LesConst.YES) {

                        int resp = Utils.toIntValue(b.getString("resp"));

                        // Only a resp of 1 counts as sent. Any other number, including 0, shows
                        // send_failed and leaves the result row as it was.
                        if (resp == 1) {

                            Toast.makeText(context, getString(R.string.sended),
                                    Toast.LENGTH_LONG).show();
                            findResultView.setText(getString(R.string.find_result_by_phone_tip));
                            // Unlike the email path, the inputs and the submit button stay visible
                            // here.
                            findResultRowView.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, getString(R.string.send_failed),
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {

                        // no logged in yet, then pop up the login window
                        if (!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {

                            popupLoginWindow(null);
                            return;
                        }
                        // Checked after the login case: server error text in ERROR_500 is shown as
                        // is. With neither entry present, the failure is reported as no
                        // connection.
                        String json = b.getString(LesConst.ERROR_500);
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
                            getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        postHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {

                    int what = msg.what;
                    if (what == LesConst.YES) {

                        // Success replaces the form with the result text. inputsWrapper stays gone
                        // even if a tab is tapped later, because the tabs toggle only the inner
                        // boxes.
                        inputsWrapperView.setVisibility(View.GONE);
                        submitBtnView.setVisibility(View.GONE);
                        findResultRowView.setVisibility(View.VISIBLE);
                        findResultView.setText(getString(R.string.find_result_tip));
                    } else {
                        Bundle bundle = msg.getData();
                        String json = bundle.getString(LesConst.ERROR_500);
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

    /**
     * One click listener, dispatched by view id, for back, both tabs, submit and code entry. As a
     * field initializer it exists before onCreate attaches it to the views.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (R.id.backBtn == view.getId()) {

                back();
            } else if (R.id.byPhone == view.getId()) {

                // Accent colour marks the active tab and only its input box is shown. Text typed
                // in the hidden box is kept, not cleared.
                type = AppConst.PHONE;
                byPhoneView.setTextColor(getResources().getColor(R.color.colorAccent));
                byEmailView.setTextColor(getResources().getColor(R.color.dark_grey));
                mobileInpBoxView.setVisibility(View.VISIBLE);
                userNameInpBoxView.setVisibility(View.GONE);
            } else if (R.id.byEmail == view.getId()) {

                type = AppConst.EMAIL;
                byPhoneView.setTextColor(getResources().getColor(R.color.dark_grey));
                byEmailView.setTextColor(getResources().getColor(R.color.colorAccent));
                mobileInpBoxView.setVisibility(View.GONE);
                userNameInpBoxView.setVisibility(View.VISIBLE);
            } else if (R.id.submitBtn == view.getId()) {

                // Submit always goes to sendCode, which reads the user-name box and validates it
                // as an email, whichever tab is active.
                sendCode();
            } else if (R.id.codeInpBtn == view.getId()) {

                // With the phone tab active, the mobile field text is sent as user_name; after the
                // email tab is tapped, the user-name field text is sent instead. No emptiness
                // check is made here.
                String userName = AppConst.PHONE.equalsIgnoreCase(type) ?
                        mobileInpView.getText().toString() : userNameInpView.getText().toString();

                // pass user_name and type on to the code input screen
                Bundle bundle = new Bundle();
                bundle.putString("user_name", userName);
                bundle.putString("type", type);
                Intent forgotCode = new Intent(context, FindPassCodeActivity.class);
                forgotCode.putExtras(bundle);
                startActivity(forgotCode);
            }
        }
    };

    /**
     * Public, unlike sendCode. It reads the field itself, so it repeats the empty check. It then
     * does the network call off the main thread and reports only through sendSmsHandler.
     */
    public void sendSms() {

        final String phone = mobileInpView.getText().toString();

        if (Utils.isNullOrEmpty(phone)) {

            Toast.makeText(context, getString(R.string.mobile_input_hint), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Thread t = new Thread() {

            @Override
            public void run() {

                // phone is captured as a final local before the thread starts, so edits to the
                // field afterwards do not change the request.
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("type", AppConst.FORGOT);

                String url = LesConst.WEB_SERVICE_ROOT + "/app/gen_verify_code";
                RequestWS requestWS = new RequestWS();
                String response = requestWS.request(context, params, url);

                // The handlers read only what and the data bundle, so MsgWrapper.wrap is what
                // turns the raw response string into both.
                Message msgObj = new Message();
                MsgWrapper.wrap(response, msgObj);
                sendSmsHandler.sendMessage(msgObj);
            }
        };
        t.start();
    }

    /**
     * Validates the address locally, then posts it as user_name to the forgot endpoint; the
     * outcome arrives on postHandler.
     */
    private void sendCode() {

        final String email = userNameInpView.getText().toString();

        if (!Validator.validateEmail(email)) {

            Toast.makeText(context, getString(R.string.email_error_tip), Toast.LENGTH_SHORT).show();
            // Focus returns to the field for correction, and no request is made.
            userNameInpView.requestFocus();
            return;
        }

        // The catch covers only building and starting the thread. Anything thrown inside run
        // happens on the new thread and never reaches it.
        try {

            Thread t = new Thread() {

                @Override
                public void run() {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_name", email);

                    String url = LesConst.WEB_SERVICE_ROOT
                            + "/app/forgot";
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
