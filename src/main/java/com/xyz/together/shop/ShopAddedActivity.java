/*
 * Confirms that a shop has been opened and offers buttons that lead to the shop, its products, the
 * shop console, the home tab or the "me" tab. onCreate reads biz_id and pro_code from the
 * launching intent and wires every button to one shared click listener. When a pro code is
 * present, saveResults posts both values to the /biz/open service on a worker thread and shows a
 * saving dialog. The reply comes back through respHandler, which closes that dialog and, on
 * failure, warns the user before finishing.
 */
package com.xyz.together.shop;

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
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * 店铺开通成功
 */
public class ShopAddedActivity extends ActivityBase {

    /**
     * Kept as a field because `this` inside the anonymous listener, handler and thread classes
     * would not be the activity.
     */
    private final Context context = this;
    /**
     * Arrives as a string extra and is turned back into a string when it is sent on, so an id of
     * 42 travels as "42" both ways.
     */
    private long bizId;
    /**
     * Decides whether the open request is sent at all: it is sent only when this is non-empty.
     */
    private String proCode;

    private ImageView closeBtnView;
    private Button viewShopBtnView;
    private TextView manItemsBtnView;
    private TextView goHomeBtnView;
    private TextView viewMeBtnView;
    private Button viewConsoleBtnView;

    /**
     * 当前主界面Activity事件监听
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        // Picks the action by the clicked view's id. The console, product and shop branches finish
        // this screen; the home and "me" branches leave it on the back stack.
        @Override
        public void onClick(View v) {
            //关闭键
            if (R.id.closeBtn == v.getId()) {
                ShopAddedActivity.this.back();
                //我的店铺
            } else if (R.id.viewConsoleBtn == v.getId()) {
                Intent intent = new Intent(ShopAddedActivity.this, ShopAccountActivity.class);
                ShopAddedActivity.this.startActivity(intent);
                // Finishing removes this confirmation, so Back from the next screen does not
                // return here.
                ShopAddedActivity.this.finish();
            }
            //商品管理
            else if (R.id.manItemsBtn == v.getId()) {
                Intent intent = new Intent(ShopAddedActivity.this, MyProductsActivity.class);
                ShopAddedActivity.this.startActivity(intent);
                ShopAddedActivity.this.finish();
            }
            //查看商店
            else if (R.id.viewShopBtn == v.getId()) {
                final Bundle extras = new Bundle();
                // The shop screen expects the id as a string extra under the same "biz_id" key
                // this screen was given.
                extras.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAddedActivity.this, ShopActivity.class);
                intent.putExtras(extras);
                ShopAddedActivity.this.startActivity(intent);
                ShopAddedActivity.this.finish();
            }
            //去首页
            else if (R.id.goHomeBtn == v.getId()) {
                final Bundle extras = new Bundle();
                // The "tab" extra tells TabMainActivity which tab to open: "tab0" here, "tab3" in
                // the "me" branch.
                extras.putString("tab", "tab0");
                Intent intent = new Intent(ShopAddedActivity.this, TabMainActivity.class);
                intent.putExtras(extras);
                ShopAddedActivity.this.startActivity(intent);
            }
            //我的界面
            else if (R.id.viewMeBtn == v.getId()) {
                final Bundle extras = new Bundle();
                extras.putString("tab", "tab3");
                Intent intent = new Intent(ShopAddedActivity.this, TabMainActivity.class);
                intent.putExtras(extras);
                ShopAddedActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * 后台保存结果Handler
     */
    private Handler respHandler;
    /**
     * Created in saveResults and cancelled in respHandler once the reply arrives.
     */
    public Dialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        //调用父类方法
        super.onCreate(savedInstanceState);
        //加载布局
        this.setContentView(R.layout.activity_shop_added);
        //获取参数
        Intent intent = this.getIntent();
        // Without an intent, bizId stays 0 and proCode stays null, so nothing is saved.
        if (intent != null) {
            bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
            proCode = intent.getStringExtra("pro_code");
        }
        //关闭
        closeBtnView = (ImageView) this.findViewById(R.id.closeBtn);
        closeBtnView.setOnClickListener(activityListener);
        //广告背景框
        bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
        //广告背景
        bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
        //屏蔽广告
        shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
        // The ad shut button uses the inherited rootActivityListener, not this screen's
        // activityListener.
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        //商品管理
        manItemsBtnView = (Button) this.findViewById(R.id.manItemsBtn);
        manItemsBtnView.setOnClickListener(activityListener);
        //我的店铺
        viewConsoleBtnView = (Button) this.findViewById(R.id.viewConsoleBtn);
        viewConsoleBtnView.setOnClickListener(activityListener);
        //浏览商店
        viewShopBtnView = (Button) this.findViewById(R.id.viewShopBtn);
        viewShopBtnView.setOnClickListener(activityListener);
        //去首页
        goHomeBtnView = (TextView) this.findViewById(R.id.goHomeBtn);
        goHomeBtnView.setOnClickListener(activityListener);
        //查看我的
        viewMeBtnView = (TextView) this.findViewById(R.id.viewMeBtn);
        viewMeBtnView.setOnClickListener(activityListener);

        //处理结果
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The dialog is cancelled first so that it closes whatever the result. Any
                    // exception in this block ends in a short failure toast instead of a crash.
                    progressDialog.cancel();
                    //有错误提示
                    if (msg.what != LesConst.YES) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("警告")
                                .setMessage("数据没保存成功，请及时联系商城官方客服，微信号：example_support")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Confirming the warning closes this screen.
                                        ShopAddedActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ShopAddedActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        //保存结果
        if (!Utils.isNullOrEmpty(proCode)) {
            this.saveResults();
        }
    }


    /**
     * 保存结果
     */
    private void saveResults() {
        // The network call runs off the UI thread, and its result comes back only through
        // respHandler.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("biz_id", "" + bizId);
                parameters.put("pc", "" + proCode);
                // Posts biz_id and pc to the service root plus "/biz/open".
                String response = new RequestWS().request(context, parameters, LesConst.WEB_SERVICE_ROOT + "/biz/open");
                Message msg = new Message();
                // The handler reads the outcome from msg.what, which it compares with
                // LesConst.YES.
                MsgWrapper.wrap(response, msg);//包装返回结果
                respHandler.sendMessage(msg);
            }
        }.start();

        // Shown right after the thread starts; it stays up until the handler cancels it.
        progressDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.saving));
        progressDialog.show();
    }
}
