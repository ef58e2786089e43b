/*
 * Loads a business's payout account settings from a web service, lets the user pick one of three
 * account types and type an account number and name, then posts them back. onCreate reads biz_id
 * from the intent, routes every button through one click listener and, when the id is nonzero,
 * starts PullThread; its reply goes to respHandler, which fills the form through readResults.
 * Saving runs pushData on a worker thread and hands the reply to postHandler, which opens
 * BrokerAccountActivity on success or shows a login prompt or an error toast. payAccountType is
 * the shared selection: the option clicks and readResults write it, and save reads it.
 */
package com.xyz.together.broker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.broker.SavePayAccountWS;
import com.xyz.together.webservice.endpoint.profile.broker.MyBrokerWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BrokerPayAccountSettingsActivity extends ActivityBase {

    /**
     * Kept as a field so the worker threads can pass the activity to the web service calls and to
     * createLoadingDialog.
     */
    private final Context context = this;

    private ImageView backBtnView;
    private ImageView refreshBtnView;
    private TextView saveBtnView;
    private TextView alipayOptView;
    private TextView bankOptView;
    private TextView othersOptView;
    private EditText accountNoView;
    private EditText accountNameView;

    /**
     * Stays 0 when the intent has no extras; 0 makes onCreate call back() and skip the initial
     * pull.
     */
    private long bizId;
    /**
     * -1 means no account type chosen yet, and save refuses to post while it is negative;
     * otherwise it holds the tag value of the chosen option view or the loaded biz_pa_type.
     */
    private int payAccountType = -1;

    private LinearLayout homeTabsWrapView;
    private Handler respHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_pay_account_settings);

        Bundle _params = this.getIntent().getExtras();
        if (_params != null) {
            bizId = Utils.toLongValue(_params.getString("biz_id"), 0);
        }
        // back() does not end onCreate here, so the views and handlers are still set up; the bizId
        // check before starting PullThread keeps the request from running with a 0 id.
        if (bizId == 0) {
            Toast.makeText(this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            this.back();
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        alipayOptView = (TextView) findViewById(R.id.alipayOpt);
        alipayOptView.setOnClickListener(activityListener);
        bankOptView = (TextView) findViewById(R.id.bankOpt);
        bankOptView.setOnClickListener(activityListener);
        othersOptView = (TextView) findViewById(R.id.othersOpt);
        othersOptView.setOnClickListener(activityListener);

        accountNoView = (EditText) findViewById(R.id.accountNo);
        accountNameView = (EditText) findViewById(R.id.accountName);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

        // Handles PullThread's message: it first closes the loading dialog, then fills the form
        // when what equals LesConst.YES.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }

                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(data);

                    } else {
                        // A nonempty LOGGED_IN entry opens LoginActivity, with the not_login_tip
                        // text as its tip extra; any other failure gives the user no message.
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle _p = new Bundle();
                            _p.putString("tip", BrokerPayAccountSettingsActivity.this.getString(R.string.not_login_tip));

                            Intent _intent = new Intent(BrokerPayAccountSettingsActivity.this, LoginActivity.class);
                            _intent.putExtras(_p);

                            BrokerPayAccountSettingsActivity.this.startActivity(_intent);
                        }
                    }

                } catch (Exception e) {
                }
            }
        };
        // The loading dialog opens only when a pull actually starts, and respHandler closes it.
        if (bizId != 0) {
            new PullThread().start();
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
            loadingDialog.show();
        }


        // Handles the save reply; it closes the saving dialog before acting on the result.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    Bundle data = msg.getData();
                    if (msg.what == LesConst.YES) {
                        Bundle _p = new Bundle();
                        // Passed as a string extra, the same form this screen reads biz_id in
                        // onCreate.
                        _p.putString("biz_id", bizId + "");

                        Intent _intent = new Intent(BrokerPayAccountSettingsActivity.this, BrokerAccountActivity.class);
                        _intent.putExtras(_p);

                        startActivity(_intent);
                        // This screen is finished so that back navigation from the account screen
                        // skips the edit form.
                        BrokerPayAccountSettingsActivity.this.finish();

                    } else {
                        // Checked in order: a login problem opens the login popup, then a server
                        // error text is shown as is, and only when both are empty does the generic
                        // connection message appear.
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            BrokerPayAccountSettingsActivity.this.popupLoginWindow(null);
                            return;
                        }

                        String error = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error)) {
                            Toast.makeText(BrokerPayAccountSettingsActivity.this, error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(BrokerPayAccountSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Any exception while handling the reply becomes a data-posting-failed toast.
                    Toast.makeText(BrokerPayAccountSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * 拉取数据并显示
     */
    class PullThread extends Thread {
        /**
         * The message is always sent, even when the request fails, because pullData catches its
         * own exceptions; this way respHandler still runs and closes the loading dialog.
         */
        @Override
        public void run() {
            Message message = new Message();

            pullData(message);

            respHandler.sendMessage(message);
        }
    }

    /**
     * Calls MyBrokerWS for bizId and lets MsgWrapper copy the JSON reply into msg; on an exception
     * msg is left as it is.
     */
    private void pullData(Message msg) {
        try {
            MyBrokerWS ws = new MyBrokerWS();
            String json = ws.request(context, bizId);
            MsgWrapper.wrap(json, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the BIZ_INFO string to be a JSON object with biz_pa_type, biz_pa_no and biz_pa_name;
     * a missing key or bad JSON lands in the catch and shows a load-failed toast.
     */
    private void readResults(Bundle data) {
        String bizInfo = data.getString(AppConst.BIZ_INFO);
        if (bizInfo == null) return;

        try {
            JSONObject json = new JSONObject(bizInfo);

            // The loaded type becomes the current selection, and the option whose tag matches it
            // is colored; for example, biz_pa_type "1" highlights the option whose tag converts to
            // 1.
            String value = json.getString("biz_pa_type");
            if (value != null) {
                payAccountType = Utils.toIntValue(value);
                if (Utils.toIntValue(alipayOptView.getTag()) == payAccountType) {
                    alipayOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
                if (Utils.toIntValue(bankOptView.getTag()) == payAccountType) {
                    bankOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
                if (Utils.toIntValue(othersOptView.getTag()) == payAccountType) {
                    othersOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
            }

            // The number and name fields are filled after the type, so a failure on the type key
            // leaves both fields empty.
            value = json.getString("biz_pa_no");
            accountNoView.setText(value == null ? "" : value);
            value = json.getString("biz_pa_name");
            accountNameView.setText(value == null ? "" : value);
        } catch (Exception e) {
            Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the current selection and text fields; only the account type is validated, and empty
     * number or name strings are sent as they are.
     */
    private void save() {
        if (payAccountType < 0) {
            Toast.makeText(this, "请选择收款账号类型", Toast.LENGTH_SHORT).show();
            return;
        }

        String accountNo = accountNoView.getText().toString().trim();
        String accountName = accountNameView.getText().toString().trim();

        // The web service keys differ from the loaded JSON keys: pa_type, pa_no and pa_name here
        // against biz_pa_type, biz_pa_no and biz_pa_name in readResults.
        Map<String, String> params = new HashMap<>();
        params.put("biz_id", bizId + "");
        params.put("pa_type", payAccountType + "");
        params.put("pa_no", accountNo);
        params.put("pa_name", accountName);

        new Thread() {
            @Override
            public void run() {
                // Prepares a Looper on this worker thread before the request runs, and quits it
                // before loop(), so the thread ends once the message has been posted.
                Looper.prepare();
                Message message = new Message();

                pushData(message, params);

                postHandler.sendMessage(message);
                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
        // The saving dialog appears after the thread starts, and postHandler cancels it when the
        // reply arrives.
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }

    /**
     * Works like pullData but calls SavePayAccountWS with the form parameters; on an exception msg
     * is left as it is and is still sent by the caller.
     */
    private void pushData(Message msg, Map<String, String> params) {
        try {
            SavePayAccountWS ws = new SavePayAccountWS();
            String json = ws.request(context, params);
            MsgWrapper.wrap(json, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Held as fields so the handlers can close the dialog that onCreate or save opened.
     */
    public Dialog loadingDialog;
    public Dialog progressDialog;
    private Handler postHandler;

    /**
     * Sends each click to its action by view id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.alipayOpt == view.getId() || R.id.bankOpt == view.getId() || R.id.othersOpt == view.getId()) {
                alipayOptView.setTextColor(BrokerPayAccountSettingsActivity.this.getResources().getColor(R.color.middle_grey));
                bankOptView.setTextColor(BrokerPayAccountSettingsActivity.this.getResources().getColor(R.color.middle_grey));
                othersOptView.setTextColor(BrokerPayAccountSettingsActivity.this.getResources().getColor(R.color.middle_grey));
                ((TextView) view).setTextColor(BrokerPayAccountSettingsActivity.this.getResources().getColor(R.color.app_color));

                payAccountType = Utils.toIntValue(view.getTag());
            } else if (R.id.saveBtn == view.getId()) {
                save();
            } else if (R.id.refreshBtn == view.getId()) {
                // Starts a new instance of this screen with the same biz_id so the data is pulled
                // again; the current instance is not finished and stays in the back stack.
                Bundle extras = new Bundle();
                extras.putString("biz_id", bizId + "");

                Intent intent = new Intent(BrokerPayAccountSettingsActivity.this, BrokerPayAccountSettingsActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }
        }
    };
}
