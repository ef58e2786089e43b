/*
 * Confirmation screen shown after a broker is opened. It reads the "biz_id" and "pro_code" extras
 * and, when pro_code is present, sends both to the server on a worker thread through OpenBrokerWS
 * while a saving dialog is shown. The reply is turned into a Message by MsgWrapper and handled by
 * respHandler, which cancels the dialog and, unless msg.what equals LesConst.YES, shows an alert
 * whose button finishes the activity. Buttons go through activityListener to the broker console,
 * the product list, the shop page or two tabs of TabMainActivity; the first three finish this
 * screen, the tab buttons leave it open.
 */
package com.xyz.together.broker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.webservice.endpoint.broker.OpenBrokerWS;

public class BrokerAddedActivity extends ActivityBase {

    private final Context context = this;

    public Dialog progressDialog;

    private ImageView closeBtnView;

    private TextView goHomeBtnView;
    private TextView viewMeBtnView;

    private Button viewItemBtnView;
    private Button viewConsoleBtnView;
    private TextView manItemsBtnView;

    /**
     * Parsed from the string extra by Utils.toLongValue and sent back as a string when the shop
     * page is opened.
     */
    private long bizId;
    private String proCode;

    //消息句柄
    private Handler respHandler;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broker_added);

        Intent intent = getIntent();
        if (intent != null) {
            bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
            proCode = intent.getStringExtra("pro_code");
        }

        closeBtnView = (ImageView) findViewById(R.id.closeBtn);
        closeBtnView.setOnClickListener(activityListener);

        // These banner fields and rootActivityListener come from the superclass, since this class
        // does not declare them.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        manItemsBtnView = (Button) findViewById(R.id.manItemsBtn);
        manItemsBtnView.setOnClickListener(activityListener);

        viewConsoleBtnView = (Button)findViewById(R.id.viewConsoleBtn);
        viewConsoleBtnView.setOnClickListener(activityListener);
        viewItemBtnView = (Button)findViewById(R.id.viewItemBtn);
        viewItemBtnView.setOnClickListener(activityListener);

        goHomeBtnView = (TextView) findViewById(R.id.goHomeBtn);
        goHomeBtnView.setOnClickListener(activityListener);

        viewMeBtnView = (TextView) findViewById(R.id.viewMeBtn);
        viewMeBtnView.setOnClickListener(activityListener);

        //处理保存结果
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Any exception in this block, including from cancel, ends in the generic
                    // failure toast.
                    progressDialog.cancel();

                    // Any what other than YES shows an alert whose only button closes this screen;
                    // on YES the screen simply stays.
                    if (msg.what != LesConst.YES) {
                        new AlertDialog.Builder(context)
                                .setTitle("警告")  //提示框标题
                                .setMessage("数据没保存成功，请及时联系商城官方客服，微信号：example_service")  //提示框内容
                                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which){
                                        finish();
                                    }
                                }).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(BrokerAddedActivity.this,
                            BrokerAddedActivity.this.getResources().getString(R.string.ACTION_FAILED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Without pro_code no request is made and no dialog is shown.
        if (!Utils.isNullOrEmpty(proCode)) {
            saveResults();
        }
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.closeBtn == v.getId()) {
                back();
            } else if (R.id.viewConsoleBtn == v.getId()) {
                Intent intent = new Intent(BrokerAddedActivity.this, BrokerAccountActivity.class);
                startActivity(intent);
                finish();
            } else if (R.id.manItemsBtn == v.getId()) {
                Intent intent = new Intent(BrokerAddedActivity.this, MyProductsActivity.class);
                startActivity(intent);
                finish();
            } else if (R.id.viewItemBtn == v.getId()) {
                Bundle bundle = new Bundle();
                // Passed under the same biz_id key, as a string, that this screen read its own
                // extra with.
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(BrokerAddedActivity.this, ShopActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if (R.id.goHomeBtn == v.getId()) {
                Bundle bundle = new Bundle();
                // The tab value travels as a string extra; this branch, like viewMeBtn, does not
                // call finish.
                bundle.putString("tab", "tab0");

                Intent intent = new Intent(BrokerAddedActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.viewMeBtn == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab3");

                Intent intent = new Intent(BrokerAddedActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    private void saveResults() {
        // The network call runs off the main thread, and its result comes back only through
        // respHandler.
        Thread th = new Thread() {
            public void run() {
                //向服务器端发起请求
                OpenBrokerWS ws = new OpenBrokerWS();

                String result = ws.request(context,
                        bizId,
                        proCode);

                //发送结果
                Message myMsg = new Message();
                // MsgWrapper.wrap turns the result string into myMsg, and respHandler decides only
                // on msg.what.
                MsgWrapper.wrap(result, myMsg);
                respHandler.sendMessage(myMsg);
            }
        };
        th.start();

        // Created right after the thread starts and cancelled by respHandler when the reply is
        // handled.
        progressDialog = createLoadingDialog(BrokerAddedActivity.this, getResources().getString(R.string.saving));

        progressDialog.show();
    }
}
