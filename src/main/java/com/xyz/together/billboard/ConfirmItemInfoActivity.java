/*
 * Confirms a paid billboard display for a product or shop item, then takes payment and activates
 * the billboard. On create it reads the item and display time from the intent, fills the labels,
 * builds the pay code and fetches a prepay id in the background. Confirm posts the billboard,
 * keeps its new id and shows the pay window. Alipay runs a sign request, the SDK pay call, then
 * server polling; WeChat Pay opens a web page and polls. A matching payment record leads to an
 * update that sends status 1, then the item-added screen opens. Background threads report back
 * only through Handler messages.
 */
package com.xyz.together.billboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.together.webservice.endpoint.profile.billboard.AddBillboardWS;
import com.xyz.together.webservice.endpoint.profile.billboard.UpdateBillboardWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ConfirmItemInfoActivity extends ActivityBase {
    /**
     * Captured by the background requests and dialogs, which use the activity itself as their
     * Context.
     */
    private final Context context = this;

    /**
     * Runs the payment polling requests for both Alipay and WeChat Pay, at most 10 at once; each
     * task reports back through a handler rather than touching views.
     */
    private ExecutorService payTaskExecutorService =
            Executors.newFixedThreadPool(10);

    private TextView itemView;
    /**
     * Extras from the launching intent; submitItem refuses to post unless itemId and itemType are
     * non-empty and time is set.
     */
    private String itemId = null;
    private String itemType = null;
    private String itemTitle = null;
    /**
     * Display period key: it is matched case-insensitively against the one-, three- and
     * twelve-month constants for the label, and appended to "billboard" to form the pay code.
     */
    private String time = null;
    /**
     * Id returned by the add-billboard request; pushData sends it as item_id when the payment is
     * saved, and postDone passes it to the next screen.
     */
    String billboardId = null;
    private TextView timeView;
    private TextView confirmBtnView;
    private TextView typeView;

    /**
     * Prepay id fetched at start. Both payment methods refuse to start while it is empty, and
     * WeChat Pay polls and saves with it.
     */
    private String initialPayId = null;

    /**
     * Sent as the Alipay order subject.
     */
    public String subject = "好搭人增值服务费";

    private RelativeLayout backBtnBoxView;

    private Handler prepayRespHandler;
    private Handler postHandler;
    private Handler wechatpayRespHandler;
    private Handler alipayRespHandler;
    /**
     * True while a WeChat Pay poll is pending or scheduled, so that repeated taps on the pay
     * button do not start a second polling chain.
     */
    private boolean wechatpayScanning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_billboard_info);

        // get info
        Intent intent = this.getIntent();
        if (intent != null) {
            itemId = intent.getStringExtra("item_id");
            itemType = intent.getStringExtra("item_type");
            itemTitle = intent.getStringExtra("item_title");
            time = intent.getStringExtra("time");
        }

        // back button:
        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);
        typeView = (TextView) findViewById(R.id.type);
        // Any other item type leaves the type label as laid out.
        if (AppConst.INTERACTION_PRODUCT.equals(itemType)) {
            typeView.setText(getResources().getString(R.string.product_item));
        } else if (AppConst.INTERACTION_SHOP.equals(itemType)){
            typeView.setText(getResources().getString(R.string.shop_page));
        }
        itemView = (TextView) findViewById(R.id.item);
        if (!Utils.isNullOrEmpty(itemTitle)) {
            itemView.setText(itemTitle);
        }
        // time text:
        timeView = (TextView) findViewById(R.id.time);
        // An unrecognized time leaves the label as laid out; submitItem still accepts it as long
        // as it is non-empty.
        if (AppConst.ONE_MONTH.equalsIgnoreCase(time)) {
            timeView.setText(getResources().getString(R.string.display_1month));
        } else if (AppConst.THREE_MONTH.equalsIgnoreCase(time)) {
            timeView.setText(getResources().getString(R.string.display_3months));
        } else if (AppConst.TWELVE_MONTH.equalsIgnoreCase(time)) {
            timeView.setText(getResources().getString(R.string.display_12months));
        }

        // confirm button:
        confirmBtnView = (TextView) findViewById(R.id.confirmBtn);
        confirmBtnView.setOnClickListener(activityListener);

        // pay code
        if(!Utils.isNullOrEmpty(time)) {
            optType = "billboard" + time;
        }

        // pull prepay id
        PullPrepayThread pullPrepayThread = new PullPrepayThread();
        pullPrepayThread.start();

        // Receives the prepay result. On failure it shows the server's error 500 text if there is
        // any; otherwise it shows a dialog whose only button closes the activity, since no payment
        // can proceed without a prepay id.
        prepayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rc = msg.what;
                    Bundle data = msg.getData();
                    if (rc == LesConst.YES) { // succeed
                        initialPayId = data.getString("pay_id");
                    } else {
                        String error500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(ConfirmItemInfoActivity.this, error500, Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle("警告")
                                    .setMessage("本次连接不可用，请重新加载")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                } catch (Exception e) {
                    // An exception while reading the result also ends in a dialog that closes the
                    // activity.
                    new AlertDialog.Builder(context)
                            .setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        };

        // handle post response
        postHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rc = msg.what;
                    Bundle data = msg.getData();
                    if (rc == LesConst.YES) { // POST succeed
                        String result = data.getString("new_item");
                        if (!Utils.isNullOrEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                billboardId = jsonObject.getString("id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            popupPayWindow(null);
                        } else {
                            Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        // A non-empty logged-in flag in a failed response marks a session problem,
                        // so the login window is shown instead of a failure toast.
                        if (!Utils.isNullOrEmpty(loggedIn)) { // not logged-in
                            popupLoginWindow(null);
                        } else {
                            Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Receives the Alipay SDK result. The result string in msg.obj is not examined; every
        // finished pay call starts server polling, and the server record decides whether the
        // payment is saved.
        alipayHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG:
                            scanAlipay();
                            break;
                        case SDK_CHECK_FLAG:

                            Toast.makeText(ConfirmItemInfoActivity.this,
                                    "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();

                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // On a successful sign response it passes the bundle to alipaySigned, which needs both
        // order_info and payment_id.
        alipaySignHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rc = msg.what;
                    Bundle data = msg.getData();
                    if (rc == LesConst.YES) { // succeed
                        alipaySigned(data);
                    } else {
                        Toast.makeText(ConfirmItemInfoActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };

        // Handles each Alipay poll. An empty payment field, a failed request or any exception
        // schedules another poll until the counter reaches maxPayRespCheckTimes; after that,
        // polling stops with no message.
        alipayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rc = msg.what;
                    Bundle data = msg.getData();
                    if (rc == LesConst.YES) { // succeed
                        String payment = data.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) { // no payment data yet
                            if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            } // else: do nothing!!
                        } else {
                            // The payment record is split on LesConst.VALUE_SP, and fields 1 and 3
                            // must be equal. A record with fewer than four fields throws here, and
                            // the catch polls again.
                            String[] strings = payment.split(LesConst.VALUE_SP);
                            boolean paymentByTarget = strings[1].equals(strings[3]);
                            if(paymentByTarget) {
                                // Saves with paymentId from the sign step, whereas the WeChat Pay
                                // path saves with initialPayId.
                                savePayment(paymentId);
                            } else {
                                // Mismatched fields show a warning dialog whose button closes the
                                // activity without saving.
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } else { // failed to contact
                        if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        } // else: do nothing!!
                    }
                } catch (Exception e) {
                    if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    } // else: do nothing!!
                }
            }
        };

        // Follows the same polling rules as the Alipay handler but is keyed by initialPayId. The
        // scanning flag is cleared first, and rescanWechatpay sets it again when it schedules
        // another poll.
        wechatpayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                wechatpayScanning = false;
                try {
                    int rc = msg.what;
                    Bundle data = msg.getData();
                    if (rc == LesConst.YES) { // succeed
                        String payment = data.getString("payment");
                        if(Utils.isNullOrEmpty(payment)) { // no payment data yet
                            if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            } // else: do nothing!!
                        } else {
                            String[] strings = payment.split(LesConst.VALUE_SP);
                            boolean paymentByTarget = strings[1].equals(strings[3]);
                            if(paymentByTarget) {
                                Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                                savePayment(initialPayId);
                            } else {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } else {
                        if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanWechatpay();
                        } // else: do nothing!!
                    }
                } catch (Exception e) {
                    if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanWechatpay();
                    } // else: do nothing!!
                }
            }
        };

        // Handles the billboard activation result. Success announces the posted item and continues
        // through postDone. A failure is shown as one of three cases: a login problem, an
        // unavailable connection, or the server's error 500 text.
        savePaymentHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    Bundle data = msg.getData();
                    int rc = msg.what;
                    if (rc == LesConst.YES) { // succeed
                        Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.app_item_posted),
                                Toast.LENGTH_SHORT).show();
                        postDone();
                    } else {
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                        } else { // e.g., server not available
                            String error500 = data.getString(LesConst.ERROR_500);
                            if(Utils.isNullOrEmpty(error500)) {
                                Toast.makeText(ConfirmItemInfoActivity.this,
                                        getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ConfirmItemInfoActivity.this, error500, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * One click listener serves the back box and the confirm button; confirming requires a
     * logged-in user, otherwise the login window opens.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.confirmBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    submitItem();
                } else {
                    popupLoginWindow(null);
                }
            }
        }
    };

    /**
     * Fetches the prepay data off the main thread and forwards the wrapped result to
     * prepayRespHandler.
     */
    class PullPrepayThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullPrepayData(msg);
            prepayRespHandler.sendMessage(msg);
        }
    }

    /**
     * Sends an empty parameter map to the prepay endpoint under the web service root. An exception
     * is only logged, and msg is still sent to the handler without a wrapped result.
     */
    private void pullPrepayData(Message msg) {
        try {
            Map<String, String> params = new HashMap<>();
            RequestWS requestWS = new RequestWS();
            String url = LesConst.WEB_SERVICE_ROOT + "/app/prepay";
            String prepayRet = requestWS.request(context, params, url);
            MsgWrapper.wrap(prepayRet, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the intent extras, then posts the item id, type and expiry key on a new thread;
     * the wrapped result goes to postHandler.
     */
    private void submitItem() {
        if(Utils.isNullOrEmpty(itemId) || Utils.isNullOrEmpty(itemType)) {
            Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if(Utils.isNullOrEmpty(time)) {
            Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.pick_display_time), Toast.LENGTH_SHORT).show();
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("relative_item_id", itemId);
        params.put("relative_item_type", itemType);
        params.put("expire_time_key", time);

        try {
            Thread thread = new Thread() {
                public void run() {
                    Looper.prepare();
                    AddBillboardWS addBillboardWS = new AddBillboardWS();
                    String result = addBillboardWS.request(context, params);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    postHandler.sendMessage(msg);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These poll counters are static, so every instance of this activity shares them. Each is
     * reset to 0 when its payment flow starts and increased once per scheduled retry.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;
    /**
     * With a 2000 ms delay per retry, 150 retries limit polling to about 300 seconds plus request
     * time for each payment method.
     */
    private static final int maxPayRespCheckTimes = 150;

    /**
     * Queues one Alipay status request for paymentId on the executor; the wrapped reply goes to
     * alipayRespHandler, which decides whether to poll again.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    CheckoutAlipaySynNoticeWS alipaySynNoticeWS = new CheckoutAlipaySynNoticeWS();
                    String checkoutAlipaySynRet = alipaySynNoticeWS.request(context, paymentId);
                    Message msg = new Message();
                    MsgWrapper.wrap(checkoutAlipaySynRet, msg);
                    alipayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * new Handler() binds to the looper of the calling thread, here the one running the response
     * handler. The counter rises when a retry is scheduled, so the limit counts scheduled retries
     * rather than finished polls.
     */
    private void rescanAlipay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scanAlipay();
            }
        }, 2000);

        alipayRespCheckedTimes++;
    }

    /**
     * Message codes for alipayHandler; SDK_PAY_FLAG marks a finished PayTask call.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    private Handler alipayHandler;
    private Handler alipaySignHandler;

    /**
     * Starts Alipay only when both the pay code and the prepay id are present, then asks the
     * server to sign the order.
     */
    private void alipay() {
        if(Utils.isNullOrEmpty(optType) || Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(ConfirmItemInfoActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            return;
        }

        final Map<String, String> orderInfoMap = getAlipayOrderInfo();

        alipaySign(orderInfoMap);
    }

    public String paymentId = "";

    /**
     * Builds the fields sent for signing: the subject and, when set, the pay code under pc.
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfoMap = new HashMap<>();
        orderInfoMap.put("subject", subject);
        if(optType != null) {
            orderInfoMap.put("pc", optType);
        }

        return orderInfoMap;
    }

    /**
     * The web service call blocks, so signing runs on a new thread and its reply goes to
     * alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        Thread thread = new Thread() {
            public void run() {
                CheckoutAlipaySignWS alipaySignWS = new CheckoutAlipaySignWS();
                String alipaySignRet = alipaySignWS.request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(alipaySignRet, msg);
                alipaySignHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * Stores the server's payment_id before checking it, so a failed sign still replaces
     * paymentId. With valid data it resets the Alipay counter and runs PayTask on its own thread,
     * because pay blocks until the Alipay flow returns.
     */
    private void alipaySigned(Bundle data) {
        final String orderInfo = data.getString("order_info");
        paymentId = data.getString("payment_id");
        if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(ConfirmItemInfoActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        alipayRespCheckedTimes = 0;
        Runnable payRunnable = new Runnable() {
            public void run() {
                PayTask alipay = new PayTask(ConfirmItemInfoActivity.this);
                // The second argument asks the SDK to show its loading indicator; the returned
                // result string is forwarded but not examined.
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

    @Override
    public void alipayClicked() {
        alipay();
    }

    /**
     * Opens the WeChat Pay web page with the payer id, prepay id, pay type addvalue and pay code
     * as query parameters, then polls the server while the page is shown.
     */
    @Override
    public void wechatpayClicked() {
        if(Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(ConfirmItemInfoActivity.this, "数据准备中...", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder urlBd = new StringBuilder();
        urlBd.append(this.getResources().getString(R.string.wechat_pay_web_link));
        urlBd.append("?payer_id=").append(AppConst.userState.getUserId());
        urlBd.append("&pay_id=").append(initialPayId);
        urlBd.append("&pay_type=addvalue");
        urlBd.append("&pc=").append(optType);

        Bundle bundle = new Bundle();
        bundle.putString("url", urlBd.toString());
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));

        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // The retry counter is reset on every tap, but a new poll starts only when none is
        // pending.
        wechatpayRespCheckedTimes = 0;
        if(!wechatpayScanning) {
            wechatpayScanning = true;
            scanWechatpay();
        }
    }

    /**
     * Queues one WeChat Pay status request for initialPayId; replies go to wechatpayRespHandler.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    CheckoutWechatpaySynNoticeWS wechatpaySynNoticeWS = new CheckoutWechatpaySynNoticeWS();
                    String checkoutWechatpaySynRet = wechatpaySynNoticeWS.request(context, initialPayId);
                    Message msg = new Message();
                    MsgWrapper.wrap(checkoutWechatpaySynRet, msg);
                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The flag is set before the delay, so a tap during the 2000 ms wait does not start a parallel
     * poll.
     */
    private void rescanWechatpay() {
        wechatpayScanning = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scanWechatpay();
            }
        }, 2000);

        wechatpayRespCheckedTimes++;
    }

    private Handler savePaymentHandler;

    /**
     * Sends the update on a new thread with the given payment id; the result goes to
     * savePaymentHandler.
     */
    private void savePayment(final String paymentId) {
        Thread pushThread = new Thread() {
            public void run() {
                Message msg = new Message();
                pushData(msg, paymentId);
                savePaymentHandler.sendMessage(msg);
            }
        };
        pushThread.start();
    }

    /**
     * Sends status 1 together with the payment id and billboardId. billboardId stays null if the
     * add response carried no readable id.
     */
    private void pushData(Message msg, String paymentId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("payment_id", paymentId);
            params.put("item_id", billboardId);
            params.put("new_status", "1");

            String pubRet;

            try {
                UpdateBillboardWS updateBillboardWS = new UpdateBillboardWS();
                pubRet = updateBillboardWS.request(context, params);
                MsgWrapper.wrap(pubRet, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the item-added screen with the billboard id and finishes this activity, so back
     * navigation does not return to the paid confirmation.
     */
    private void postDone() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", billboardId);

            Intent intent = new Intent(this, ItemAddedActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
