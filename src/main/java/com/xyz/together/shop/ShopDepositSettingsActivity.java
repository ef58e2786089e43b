/*
 * Takes a deposit payment for a business by Alipay or WeChat Pay, and once the payment is
 * confirmed, records the chosen deposit tier for that business. onCreate reads biz_id, wires the
 * click listeners, builds one message handler per background task and starts fetching a prepay id.
 * Tapping a tier stores its view tag in depType and opens the payment window. From there, Alipay
 * signs the order on the server, runs PayTask and polls for the payment notice, while WeChat opens
 * a web page carrying the prepay id and polls the same way. Each network call runs on its own
 * thread and hands its MsgWrapper-wrapped reply to the matching handler, and a confirmed payment
 * leads to save() and then navigation away.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.together.webservice.endpoint.shop.SaveBizDepositWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen state is spread across fields that the background threads and handlers read and write, so
 * handlers must be assigned in onCreate before any thread can send to them.
 */
public class ShopDepositSettingsActivity extends ActivityBase {
    /**
     * Message codes that alipayHandler switches on; SDK_PAY_FLAG messages carry the PayTask result
     * string in obj.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Retry limits for the status polls: with a 500 ms delay Alipay gives up after about 10
     * retries, and with a 1 s delay WeChat keeps polling for roughly two minutes.
     */
    private static final int maxPayRespCheckTimes = 10;
    private static final int maxWechatPayRespCheckTimes = 120;
    /**
     * These counters are static, so their values are shared by every instance of this activity;
     * each payment attempt resets its counter to 0 before polling starts.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;

    private final Context context = this;

    private ImageView backBtnView;
    private LinearLayout dep1View, dep2View, dep3View;
    private TextView contactUsBtnView;

    private long bizId;
    private int isBack;
    private Handler wechatpayRespHandler, prepayRespHandler, postHandler, alipaySignHandler, alipayHandler, alipayRespHandler;

    /**
     * Filled by prepayRespHandler from the prepay reply's pay_id; the WeChat path refuses to start
     * while it is null or empty.
     */
    private String initialPayId = null;
    /**
     * True while a WeChat status request or its retry delay is pending, so a repeated WeChat click
     * does not start a second polling chain.
     */
    private boolean wechatpayScanning = false;
    /**
     * Set in alipaySigned from the signing reply and passed to CheckoutAlipaySynNoticeWS by every
     * Alipay status poll.
     */
    public String paymentId = "";
    public String subject = "发布人交易保证金";
    /**
     * Tag of the tapped tier view; it is sent as pc when signing and in the WeChat URL, and as
     * dep_type by pushData.
     */
    public String depType = null;
    public Dialog progressDialog;

    @Override
    public void alipayClicked() {
        alipay();
    }

    @Override
    public void wechatpayClicked() {
        // The prepay id arrives asynchronously from PullPrepayThread, so a click before its reply
        // only shows a toast and does nothing else.
        if(Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
            return;
        }

        // The payment page URL carries depType, the logged-in user id and the prepay id, and the
        // status polls use that same id.
        String url = getResources().getString(R.string.wechat_pay_web_link) + "?pc=" + depType + "&pay_type=gurantee&" +
                  "payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // The retry count restarts on every click, but polling is only started here if no chain is
        // already running; a running chain simply continues with the reset count.
        wechatpayRespCheckedTimes = 0;
        if(!wechatpayScanning) {
            wechatpayScanning = true;
            scanWechatpay();
        }
    }

    /**
     * One status request for initialPayId on a worker thread; the wrapped reply goes to
     * wechatpayRespHandler, which decides whether to retry.
     */
    private void scanWechatpay(){
        new Thread() {
            @Override
            public void run() {
                String json = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
                Message msg = new Message();
                MsgWrapper.wrap(json, msg);
                wechatpayRespHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Marks scanning as active again, because the handler cleared the flag, then waits one second
     * on a new thread before issuing the next status request.
     */
    private void rescanWechatpay(){
        wechatpayScanning = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanWechatpay();
            }
        }.start();
        // Incremented on the calling thread right after the delay thread starts, so the limit
        // check in the next reply already sees this attempt.
        wechatpayRespCheckedTimes++;
    }

    /**
     * Posts an empty parameter map to the prepay endpoint; if the request throws, the message is
     * sent unchanged without a wrapped result.
     */
    private void pullPrepayData(Message msg){
        try {
            Map<String, String> params = new HashMap<String, String>();
            String url = LesConst.WEB_SERVICE_ROOT + "/app/prepay";
            MsgWrapper.wrap(new RequestWS().request(context, params, url), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes clicks by view id: back, the three tier views, or the contact button, which opens
     * AboutMembershipActivity.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if(R.id.backBtn == id){
                back();
            }else if(R.id.dep1 == id || R.id.dep2 == id || R.id.dep3 == id){
                // Each tier view's tag holds its deposit type, and the tag is cast to String, so
                // every tier view must carry a String tag.
                depType = (String) v.getTag();
                popupPayWindow(null);
            }else if(R.id.contactUsBtn == id){
                Intent intent = new Intent(ShopDepositSettingsActivity.this, AboutMembershipActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_settings);
        Intent intent = getIntent();
        Bundle rcvBundle = intent.getExtras();
        if(rcvBundle != null) {
            // biz_id is read as a string extra and converted, with 0 when missing or not numeric;
            // the back extra is also a string, and only the value 1 changes what happens after
            // saving.
            bizId = Utils.toLongValue(rcvBundle.getString("biz_id"), 0);
            isBack = Utils.toIntValue(intent.getStringExtra("back"), 0);
        }
        // A zero biz_id shows a parameter error and calls back(), but the rest of onCreate still
        // runs.
        if(bizId == 0){
            Toast.makeText(this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            back();
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        dep1View = (LinearLayout) findViewById(R.id.dep1);
        dep1View.setOnClickListener(activityListener);
        dep2View = (LinearLayout) findViewById(R.id.dep2);
        dep2View.setOnClickListener(activityListener);
        dep3View = (LinearLayout) findViewById(R.id.dep3);
        dep3View.setOnClickListener(activityListener);
        contactUsBtnView = (TextView) findViewById(R.id.contactUsBtn);
        contactUsBtnView.setOnClickListener(activityListener);
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

        // Stores the prepay id on success; on failure it shows the server's error text, or else a
        // dialog whose only button finishes the activity.
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int success = msg.what;
                    Bundle bundle = msg.getData();
                    if(success == LesConst.YES){
                        initialPayId = bundle.getString("pay_id");
                    }else{
                        String errorMsg = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(errorMsg)){
                            Toast.makeText(ShopDepositSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }else{
                            new AlertDialog.Builder(context)
                                    .setTitle("警告")
                                    .setMessage("本次连接不可用，请重新加载")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ShopDepositSettingsActivity.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                }catch (Exception e){
                    new AlertDialog.Builder(context)
                            .setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ShopDepositSettingsActivity.this.finish();
                                }
                            })
                            .show();
                }
            }
        };

        // Once PayTask returns (SDK_PAY_FLAG), polling starts from a fresh count; the PayTask
        // result string itself is not inspected, and the server status decides the outcome.
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG: {
                            alipayRespCheckedTimes = 0;
                            scanAlipay();
                            break;
                        }
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(ShopDepositSettingsActivity.this,
                                    "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default:
                            break;
                    }
                }catch (Exception e){}
            }
        };

        // A successful signing reply moves on to alipaySigned; any other reply only shows a
        // signing-failure toast.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try{
                    int success = msg.what;
                    Bundle bundle = msg.getData();
                    if(success == LesConst.YES){
                        alipaySigned(bundle);
                    }else{
                        Toast.makeText(ShopDepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){}
            }
        };

        // Polls the Alipay status for paymentId. An empty payment field, a failed reply or any
        // exception all count as not yet paid and retry while the count is under the limit. With
        // the limit at 10, the first check plus 10 retries makes 11 requests, and the eleventh
        // empty reply shows the failure toast.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int success = msg.what;
                    Bundle bundle = msg.getData();
                    if(success == LesConst.YES){
                        String payment = bundle.getString("payment");
                        if(Utils.isNullOrEmpty(payment)){
                            if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                                rescanAlipay();
                            }else{
                                Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // The payment string is split on LesConst.VALUE_SP, and its second and
                            // fourth fields must be equal; a mismatch shows a warning dialog that
                            // finishes the activity and skips saving. A string with fewer than
                            // four fields throws, which lands in the catch block and is treated as
                            // a retry.
                            String[] kvs = payment.split(LesConst.VALUE_SP);
                            if(!kvs[1].equals(kvs[3])){
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ShopDepositSettingsActivity.this.finish();
                                            }
                                        })
                                        .show();
                                return;
                            }

                            // Unlike the WeChat path, no success toast is shown here before
                            // saving.
                            save();
                        }
                    }else{
                        if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                            rescanAlipay();
                        }else{
                            Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (Exception e){
                    if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                        rescanAlipay();
                    }else{
                        Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Mirrors alipayRespHandler but allows 120 retries, shows a timeout message when an empty
        // payment field exhausts them, and shows a success toast before saving.
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared on every reply so a later click can start polling; rescanWechatpay sets
                // it again when it retries.
                wechatpayScanning = false;
                try {
                    int success = msg.what;
                    Bundle bundle = msg.getData();
                    if(success == LesConst.YES){
                        String payment = bundle.getString("payment");
                        if(Utils.isNullOrEmpty(payment)){
                            if(wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes){
                                rescanWechatpay();
                            }else{
                                Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_overtime), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            String[] kvs = payment.split(LesConst.VALUE_SP);
                            if(!kvs[1].equals(kvs[3])){
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ShopDepositSettingsActivity.this.finish();
                                            }
                                        })
                                        .show();
                                return;
                            }

                            // Reached only when the payment field is non-empty and its second and
                            // fourth fields match.
                            Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                            save();
                        }
                    }else{
                        if(wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                            rescanWechatpay();
                        }else{
                            Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (Exception e){
                    if(wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                        rescanWechatpay();
                    }else{
                        Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Handles the save reply. On success it either returns, when the back extra was 1, or
        // opens ShopAccountActivity with the same biz_id and finishes.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Closes the saving dialog opened by save() before any result is handled,
                    // including failures.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    Bundle bundle = msg.getData();
                    int success = msg.what;
                    if(success == LesConst.YES){
                        if(isBack == 1){
                            ShopDepositSettingsActivity.this.back();
                        }else {
                            Bundle sentBundle = new Bundle();
                            sentBundle.putString("biz_id", bizId + "");
                            Intent myIntent = new Intent(ShopDepositSettingsActivity.this, ShopAccountActivity.class);
                            myIntent.putExtras(sentBundle);
                            ShopDepositSettingsActivity.this.startActivity(myIntent);
                            ShopDepositSettingsActivity.this.finish();
                        }
                    }else{
                        // A non-empty LOGGED_IN entry in a failed reply opens the login window
                        // instead of showing an error toast.
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            popupLoginWindow(null);
                            return;
                        }
                        String error = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error)){
                            Toast.makeText(ShopDepositSettingsActivity.this, error, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (Exception e) {
                    Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Started last, after prepayRespHandler is assigned, so the reply always has a handler to
        // go to.
        PullPrepayThread pullPrepayThread = new PullPrepayThread();
        pullPrepayThread.start();
    }

    /**
     * Fetches the prepay data off the UI thread and hands the wrapped reply to prepayRespHandler.
     */
    class PullPrepayThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullPrepayData(msg);
            prepayRespHandler.sendMessage(msg);
        }
    }

    /**
     * One Alipay status request for the current paymentId; the reply goes to alipayRespHandler.
     */
    private void scanAlipay(){
        new Thread() {
            @Override
            public void run() {
                String json = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
                Message msg = new Message();
                MsgWrapper.wrap(json, msg);
                alipayRespHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Waits 500 ms on a new thread before the next status request; the count is increased
     * immediately on the calling thread.
     */
    private void rescanAlipay(){
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanAlipay();
            }
        }.start();
        alipayRespCheckedTimes++;
    }

    /**
     * A missing tier type shows a warning dialog whose button finishes the activity; otherwise the
     * order map is sent for signing.
     */
    private void alipay() {
        if (TextUtils.isEmpty(depType)) {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("需要配置交易类型")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ShopDepositSettingsActivity.this.finish();
                        }
                    })
                    .show();
            return;
        }
        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }

    /**
     * The order sent for signing carries only the subject text and the deposit type.
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("subject", subject);
        params.put("pc", depType);
        return params;
    }

    /**
     * Sends the order map to the signing endpoint on a worker thread; the wrapped reply goes to
     * alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap){
        new Thread() {
            @Override
            public void run() {
                String json = new CheckoutAlipaySignWS().request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(json, msg);
                alipaySignHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Takes the signed order string and payment id from the signing reply; if either is null or
     * empty, it shows a signing-failure toast and stops.
     */
    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        // paymentId is assigned before validation, so a rejected reply still overwrites the
        // previous value.
        paymentId = bundle.getString("payment_id");
        if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow returns, which is why it runs on its
                // own thread; true asks the SDK to show its loading indicator.
                PayTask alipay = new PayTask(ShopDepositSettingsActivity.this);
                String result = alipay.pay(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Starts the save request and then shows a loading dialog, which postHandler cancels when the
     * reply arrives.
     */
    private void save() {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                pushData(msg);
                postHandler.sendMessage(msg);
            }
        }.start();

        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }

    /**
     * Sends biz_id and dep_type to the save endpoint; if the request throws, the message is posted
     * without a wrapped result and postHandler handles it as a failure or exception.
     */
    private void pushData(Message msg){
        Map<String, String> params = new HashMap<String, String>();
        params.put("biz_id", bizId + "");
        params.put("dep_type", depType);

        try{
            MsgWrapper.wrap(new SaveBizDepositWS().request(context, params), msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
