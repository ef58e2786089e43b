/*
 * Lets a shop owner view and change the shop's payout account: the account type (three tag-coded
 * options), the account number and the account holder name. In onCreate the biz_id extra is read,
 * views are wired, and a PullThread loads the current settings through MyBizWS; respHandler hands
 * the result to readResults on success or opens the login screen. Clicking a type option sets
 * payAccountType. The save button posts the fields from a worker thread, and postHandler then
 * opens ShopAccountActivity or shows an error toast. Both workers pass their results back only as
 * a Message sent to a handler.
 */
package com.xyz.together.shop;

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
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.MyBizWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 商家的收款账号设置
 */
public class ShopPayAccountSettingsActivity extends ActivityBase {

    /**
     * The activity itself, used as the Context for web service calls on worker threads and for
     * creating dialogs.
     */
    private final Context context = this;

    public Dialog loadingDialog;
    public Dialog progressDialog;

    private ImageView backBtnView;
    private TextView saveBtnView;
    private TextView alipayOptView;
    private TextView bankOptView;
    private TextView othersOptView;
    private EditText accountNoView;
    private EditText accountNameView;
    private ImageView refreshBtnView;

    private LinearLayout homeTabsWrapView;

    /**
     * respHandler receives the result of the initial load; postHandler receives the result of a
     * save.
     */
    private Handler respHandler;
    private Handler postHandler;
    private long bizId;

    /**
     * -1 means no type is chosen yet. It is set from the server's biz_pa_type or from an option
     * click, and save() refuses to post while it is negative.
     */
    private int payAccountType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pay_account_settings);

        // 获得参数
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            // The id arrives as a string extra, for example "42" becomes 42L; with no extras bizId
            // stays at its default of 0.
            bizId = Utils.toLongValue(bundle.getString("biz_id"), 0L);
        }
        // After back() onCreate still runs to the end, so the views are wired, but the load below
        // is skipped by its own bizId check.
        if(bizId == 0) {
            // ID不存在，提示参数错误并返回
            Toast.makeText(this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            back();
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

        // Closes the loading dialog first, so it is dismissed on every outcome, including failures
        // caught by the empty catch.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    int what = msg.what;
                    Bundle resp = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(resp);
                    } else {
                        // A non-empty LOGGED_IN entry in a failed response opens LoginActivity
                        // with a not-logged-in tip; any other failure is silent.
                        String token = resp.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(token)) {
                            Bundle b = new Bundle();
                            b.putString("tip", ShopPayAccountSettingsActivity.this.getString(R.string.not_login_tip));
                            Intent intent = new Intent(ShopPayAccountSettingsActivity.this, LoginActivity.class);
                            intent.putExtras(b);
                            ShopPayAccountSettingsActivity.this.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // --------------------init & pull data----------
        if(bizId != 0) {
            // PullThread reads respHandler, so the handler must be assigned above before the
            // thread starts.
            PullThread t = new PullThread();
            t.start();

            // 加载中显示等待圈
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
            loadingDialog.show();
        }

        // Handles the save result the same way, except that login is shown as a popup and other
        // failures raise a toast.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    Bundle resp = msg.getData();
                    //status
                    if (msg.what == LesConst.YES) {
                        // 保存成功
                        Bundle bundle = new Bundle();
                        bundle.putString("biz_id", bizId + "");
                        Intent intent = new Intent(ShopPayAccountSettingsActivity.this, ShopAccountActivity.class);
                        intent.putExtras(bundle);
                        ShopPayAccountSettingsActivity.this.startActivity(intent);
                        // Finishing here keeps the back button from returning to the submitted
                        // form.
                        ShopPayAccountSettingsActivity.this.finish();
                    } else {
                        //未登录，弹出登录窗口
                        String token = resp.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(token)) {
                            popupLoginWindow(null);
                            return;
                        }
                        // The server's ERROR_500 text is preferred; when it is absent, a generic
                        // connection message is shown instead.
                        String errorMsg = resp.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(ShopPayAccountSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShopPayAccountSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while handling the result becomes a generic
                    // posting-failed toast.
                    Toast.makeText(ShopPayAccountSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    //*********************************************** functions ****************************************************

    /**
     * 开启线程，获取数据
     */
    class PullThread extends Thread {
        /**
         * Runs off the main thread. The network call fills msg, and the handler then carries it
         * back for the UI work.
         */
        @Override
        public void run() {
            //实例化消息对象
            Message msg = new Message();
            //数据存放到msg
            pullData(msg);
            //发送消息
            respHandler.sendMessage(msg);
        }
    }

    /**
     * 连接服务器，获取数据
     * @param msg
     */
    private void pullData(Message msg) {
        try {
            MyBizWS ws = new MyBizWS();
            // If the request or wrapping throws, the exception is only printed and msg is still
            // sent in whatever state it reached.
            String resp = ws.request(context, bizId);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception se) {
            se.printStackTrace();
        }
    }

    /**
     * 从服务器加载到本地
     *
     * @param resp
     */
    private void readResults(Bundle resp) {
        // A response without BIZ_INFO leaves the form empty and payAccountType unchanged.
        String jsonStr = resp.getString(AppConst.BIZ_INFO);
        if (jsonStr == null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // org.json getString throws when a key is missing, so an absent field lands in the
            // catch and shows the load-failed toast.
            String payAccountTypeStr = jsonObj.getString("biz_pa_type");
            if(payAccountTypeStr != null) {
                payAccountType = Utils.toIntValue(payAccountTypeStr);
                // Each option's view tag holds its type code. For example, if biz_pa_type is "2"
                // and the bank option's tag is 2, only the bank option turns app-colored.
                if(Utils.toIntValue(alipayOptView.getTag()) == payAccountType) {
                    alipayOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
                if(Utils.toIntValue(bankOptView.getTag()) == payAccountType) {
                    bankOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
                if(Utils.toIntValue(othersOptView.getTag()) == payAccountType) {
                    othersOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
            }
            // Number and name are filled only after the type is handled, so a missing type key
            // also leaves both text fields empty.
            String acountNo = jsonObj.getString("biz_pa_no");
            accountNoView.setText(acountNo == null ? "" : acountNo);
            String accountName = jsonObj.getString("biz_pa_name");
            accountNameView.setText(accountName == null ? "" : accountName);
        } catch (Exception e) {
            Toast.makeText(ShopPayAccountSettingsActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 保存数据
     */
    private void save() {

        // Checks only that a type was chosen; an empty account number or name is still posted.
        if(payAccountType < 0) {
            // 需要选择账号类型
            Toast.makeText(this, "请选择收款账号类型", Toast.LENGTH_SHORT).show();
            return;
        }
        // Trimmed on the main thread and captured as finals, because the worker thread below must
        // not read the views.
        final String accountNo = accountNoView.getText().toString().trim();
        final String accountName = accountNameView.getText().toString().trim();

        // Every value is sent as a string, so numeric fields are concatenated with "".
        final Map params = new HashMap();
        params.put("biz_id", bizId + "");
        params.put("pa_type", payAccountType + "");
        params.put("pa_no", accountNo);
        params.put("pa_name", accountName);

        // The request runs on a new thread each time, and the result comes back through
        // postHandler.
        new Thread() {
            @Override
            public void run() {
                // Gives this worker thread a message queue before the request runs. The looper is
                // quit before Looper.loop(), so the thread ends after the result is posted.
                Looper.prepare();
                //实例化消息对象
                Message msg = new Message();
                //数据存放到msg
                pushData(msg, params);
                //发送消息
                postHandler.sendMessage(msg);
                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
        // 保存中显示进度条
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        // Shown after the thread starts; postHandler cancels it when the result arrives.
        progressDialog.show();
    }

    /**
     * 提交
     * @param msg
     * @param params
     */
    private void pushData(Message msg, Map<String, String> params) {
        try {
            //下载网络数据
            RequestWS ws = new RequestWS();
            // Posts the map to the savepayaccount endpoint under the web service root.
            String resp = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/biz/savepayaccount");
            //解析数据，并传送给handler更新ui
            MsgWrapper.wrap(resp, msg);
        } catch (Exception se) {
            // On failure msg is left as it is, and postHandler reports an error from its contents.
            se.printStackTrace();
        }
    }

    /**
     * 监听事件
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all the buttons, dispatching on the view id.
            if (R.id.backBtn == v.getId()) {
                //返回
                back();
            } else if (R.id.alipayOpt == v.getId() || R.id.bankOpt == v.getId() || R.id.othersOpt == v.getId()) {
                //切换账号类型
                alipayOptView.setTextColor(getResources().getColor(R.color.middle_grey));
                bankOptView.setTextColor(getResources().getColor(R.color.middle_grey));
                othersOptView.setTextColor(getResources().getColor(R.color.middle_grey));
                ((TextView)v).setTextColor(getResources().getColor(R.color.app_color));
                // All three options are greyed and only the clicked one is recolored, so at most
                // one shows as selected; its tag becomes the type that save() posts.
                payAccountType = Utils.toIntValue(v.getTag());
            } else if(R.id.saveBtn == v.getId()) {
                //保存
                save();
            } else if (R.id.refreshBtn == v.getId()) {
                //刷新页面
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", bizId + "");
                // A reload starts a fresh instance with the same biz_id; this instance is not
                // finished and stays on the back stack.
                Intent intent = new Intent(ShopPayAccountSettingsActivity.this, ShopPayAccountSettingsActivity.class);
                intent.putExtras(bundle);
                ShopPayAccountSettingsActivity.this.startActivity(intent);
            }
        }
    };
}
