/*
 * Lets the user email a product share. The form is prefilled from the intent's title and text, and
 * send() checks it, posts it to ShareProductByEmailWS on a background thread and shows a loading
 * dialog. The thread wraps the service reply into a Message for mailHandler, which closes the
 * dialog and then either reports success and leaves the screen, or reports failure and stays on
 * the form.
 */
package com.xyz.together;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.ShareProductByEmailWS;

import java.util.HashMap;
import java.util.Map;

public class ShareByEmailActivity extends ActivityBase {
    private final Context context = this;
    /**
     * Created in send() and dismissed by mailHandler; it stays null until the first send.
     */
    public Dialog loadingDialog = null;
    private RelativeLayout backBtnBoxView;
    private TextView submitView;
    private String productId;
    private String title;
    private String text;
    private EditText emailToView;
    private EditText ccView;
    private EditText titleView;
    private EditText detailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);

        // Get the message from the intent
        Intent intent = getIntent();
        if (intent != null) {
            productId = intent.getStringExtra("product_id");
            title = intent.getStringExtra("title");
            // The text passes through Utils.toStringValue with "" as the fallback argument, while
            // title is used as given.
            text = Utils.toStringValue(intent.getStringExtra("text"), "");
        }

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        submitView = (TextView) findViewById(R.id.submit);
        submitView.setOnClickListener(activityListener);

        emailToView = (EditText) findViewById(R.id.inp1);
        ccView = (EditText) findViewById(R.id.inp2);

        titleView = (EditText) findViewById(R.id.inp3);
        titleView.setText(title);

        detailView = (EditText) findViewById(R.id.inp4);
        detailView.setText(text);
        // Handles the reply posted by the thread in send(); the failure toast shows both for a
        // reply whose what is not LesConst.YES and for any exception raised while handling it.
        mailHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.dismiss();
                    if (msg.what == LesConst.YES) {
                        Toast.makeText(ShareByEmailActivity.this, getResources().getString(R.string.sended),
                                Toast.LENGTH_SHORT).show();
                        // Only a successful send leaves the screen; after a failure the fields
                        // stay filled, so the user can retry.
                        back();
                    } else {
                        Toast.makeText(ShareByEmailActivity.this, getResources().getString(R.string.send_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ShareByEmailActivity.this, getResources().getString(R.string.send_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }

        };
    }

    private Handler mailHandler = null;
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.submit == v.getId()) {
                send();
            }
        }
    };

    /**
     * Reads all four fields on the UI thread and copies them into finals for the worker thread.
     * Recipients and title must be non-empty, and an empty one stops with a toast before any
     * request is made; cc and detail may be empty and are sent as empty strings. The recipient and
     * cc text go to the service exactly as typed, with no splitting or address checks.
     */
    private void send() {
        final String emailTos = emailToView.getText().toString();
        final String ccs = ccView.getText().toString();
        final String title = titleView.getText().toString();
        final String detail = detailView.getText().toString();
        if (Utils.isNullOrEmpty(emailTos)) {
            Toast.makeText(this, "请填写收件人", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Utils.isNullOrEmpty(title)) {
            Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("product_id", productId);
                    data.put("title", title);
                    data.put("detail", detail);
                    data.put("email_tos", emailTos);
                    data.put("ccs", ccs);
                    // The app key carries AppConst.T_ANDROID, and product_id is the intent's
                    // value, which is null when the extra was absent.
                    data.put("app", AppConst.T_ANDROID);
                    ShareProductByEmailWS ws = new ShareProductByEmailWS();
                    String resp = ws.request(context, data);
                    Message msg = new Message();
                    MsgWrapper.wrap(resp, msg);
                    mailHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Each send creates a fresh loading dialog and stores it in loadingDialog, the field that
        // mailHandler dismisses.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.SENDING));
        loadingDialog.show();
    }
}
