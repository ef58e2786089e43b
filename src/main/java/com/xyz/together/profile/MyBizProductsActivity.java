/*
 * Shows a business's products one page at a time from the web service and lets a user pay through
 * Alipay or a WeChat web page for a promotion option on a product. Each network call runs off the
 * main thread and passes its wrapped reply as a Message to one of several Handlers, which update
 * the views or start the next step. Paging shares start and resultCount between the click
 * listener, pullData and parseResultsPager. A payment needs optType set from a promotion dialog,
 * and WeChat also needs initialPayId from the prepay call. After payment the server is polled
 * every two seconds, up to maxPayRespCheckTimes, until a payment record comes back.
 */
package com.xyz.together.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonProfileProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Handlers are created in onCreate, so any worker that sends to one must start only after that
 * handler is assigned.
 */
public class MyBizProductsActivity extends ActivityBase {
    private final Context context = this;
    /**
     * A pool of ten threads shared by the Alipay and WeChat pollers. Each poll is one submitted
     * task, so at most ten poll requests run at once.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private LinearLayout noResultsFoundBoxView;
    private LinearLayout resultsPagerBoxView;

    private ScrollView resultListWrapperView;

    private ImageView backBtnView;
    private ImageView refreshBtnView;
    private TextView postBtnView;
    private Button postFirstBtnView;
    private Button prevBtnView;
    private Button nextBtnView;

    private JsonProfileProductListAdapter adapter;

    private TransparentDialog hotItemComfirmDialogView;
    private TransparentDialog topItemComfirmDialogView;

    /**
     * Offset of the first product on the current page. pullData sends it as "s", and the prev and
     * next clicks move it by pageSize while keeping it within 0..resultCount.
     */
    private int start = 0;

    private long bizId;
    /**
     * Total product count set by readResults from the server reply. It bounds paging and feeds the
     * pager button labels.
     */
    private int resultCount = 0;
    /**
     * Pay id from the prepay request that PullPrepayThread makes. wechatpayClicked will not start
     * without it, and the WeChat poller queries with it.
     */
    private String initialPayId = null;
    /**
     * True while a WeChat poll is queued or running, so a repeated click does not start a second
     * chain of polls. Each reply clears it, and rescanWechatpay sets it again.
     */
    private boolean wechatpayScanning = false;
    /**
     * Set from the sign reply in alipaySigned and sent by scanAlipay to look up the Alipay result.
     */
    public String paymentId = "";
    public String subject = "好搭人增值服务";
    public String totalAmount = null;

    public Dialog loadingDialog;

    private Handler hotProHandler;
    private Handler topProHandler;
    private Handler respHandler;
    private Handler prepayRespHandler;
    private Handler pagerHandler;
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;

    /**
     * msg.what codes for alipayHandler. With SDK_PAY_FLAG, msg.obj carries the PayTask result
     * string.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * With 2000 ms between polls, 150 checks cover about 300 seconds before polling stops.
     */
    private static final int maxPayRespCheckTimes = 150; // 每2秒查询一次
    /**
     * These counters are static, so they are shared by every instance of this activity. Each one
     * is reset to 0 when a new payment starts polling on its channel.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;

    /**
     * Screen width, measured on the first parseResultsPager call and then shared by all instances.
     * It sizes the pager buttons to full or half width.
     */
    private static int windowWidth;

    /**
     * One listener serves the action bar, the pager, the promotion dialogs and the product rows,
     * because the list adapter also receives it. It dispatches on the clicked view's id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            //action bar
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.prevBtn == v.getId()) {
                // Steps back one page, clamped at 0. With pageSize 10 and resultCount 25, start 20
                // becomes 10: prev stays visible, and next is shown because 10 + 10 <= 25.
                start = Math.max(start - pageSize, 0);
                if (0 == start) {
                    prevBtnView.setVisibility(View.GONE);
                }
                if (start + pageSize <= resultCount) {
                    nextBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();
            } else if (R.id.nextBtn== v.getId()) {
                // Steps forward, clamped to resultCount. With pageSize 10 and resultCount 25,
                // start 10 becomes 20: next stays because 20 < 25, and prev shows because 20 >=
                // 10. The reply then sets the buttons again in parseResultsPager.
                start = Math.min(start + pageSize, resultCount);
                if (start >= resultCount) {
                    nextBtnView.setVisibility(View.GONE);
                }
                if (start >= pageSize) {
                    prevBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();
            } else if (R.id.postBtn == v.getId() || R.id.postFirstBtn == v.getId()) {
                // Posting needs a login. The shared edit state is cleared first so values from an
                // earlier edit do not carry over, then it is set to a task for this bizId.
                if (AppConst.userState.isLoggedIn()) {
                    AppConst.proEditState.clear();
                    AppConst.proEditState.setProductType(AppConst.TASK);
                    AppConst.proEditState.setBizId("" + bizId);

                    Context context = MyBizProductsActivity.this.context;
                    Intent intent = new Intent(context
                            , ProductTaskSetActivity.class);
                    MyBizProductsActivity.this.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.refreshBtn == v.getId()) {
                // The refresh button starts a new instance of this activity. This one stays on the
                // back stack, and the current biz_id is passed on to the new instance.
                Intent intent = new Intent(MyBizProductsActivity.this, MyBizProductsActivity.class);
                intent.putExtra("biz_id", "" + bizId);
                MyBizProductsActivity.this.startActivity(intent);
            } else if (R.id.topBtn == v.getId()) {
                // Fetches a pay id in the background while the user picks an option, so
                // initialPayId is usually ready by the time WeChat pay is tapped.
                PullPrepayThread prepayThread = new PullPrepayThread();
                prepayThread.start();

                // The product id is the tag the list row put on its top button.
                // popupTopItemComfirmDialog stores it on the dialog's close button for the option
                // click to read back.
                String proId = v.getTag().toString();
                popupTopItemComfirmDialog(proId);
            } else if (R.id.closePopupItemHotWrapper == v.getId()) {
                hotItemComfirmDialogView.cancel();
            } else if (R.id.hot_opt1 == v.getId()
                    || R.id.hot_opt2 == v.getId()
                    || R.id.hot_opt3 == v.getId()
                    || R.id.hot_opt4 == v.getId()) {
                // Reads back the product id that popupHotItemComfirmDialog stored on the close
                // button's tag. The chosen option's own tag becomes optType, which the pay methods
                // send as "pc".
                LinearLayout closeBtnView = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
                optId = closeBtnView.getTag().toString();

                optType = v.getTag().toString();
                hotItemComfirmDialogView.cancel();

                popupPayWindow(null);
            } else if (R.id.closePopupItemTopWrapper == v.getId()) {
                topItemComfirmDialogView.cancel();
            } else if (R.id.opt1 == v.getId()
                    || R.id.opt2 == v.getId()
                    || R.id.opt3 == v.getId()
                    || R.id.opt4 == v.getId()) {
                // Same as the hot options: optId comes from the close button's tag and optType
                // from the option's tag.
                LinearLayout closeBtnView = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
                optId = closeBtnView.getTag().toString();

                optType = v.getTag().toString();
                topItemComfirmDialogView.cancel();

                popupPayWindow(null);
            }
        }
    };

    /**
     * Shows the top-promotion choice dialog for one product. The dialog is built once and reused:
     * on later calls the newly inflated popupView goes unused and the old dialog is dismissed. Its
     * close button tag and option listeners are set again before show(), so the tag always holds
     * the latest proId.
     */
    @Override
    public void popupTopItemComfirmDialog(String proId) {
        LayoutInflater factory = LayoutInflater.from(context);
        View popupView = factory.inflate(R.layout.popup_top_item_box, null);

        if (topItemComfirmDialogView == null) {
            topItemComfirmDialogView = new TransparentDialog(context, popupView);
        } else {
            topItemComfirmDialogView.dismiss();
        }

        Window window = topItemComfirmDialogView.getWindow();
        window.setWindowAnimations(R.style.share_animation);

        LinearLayout closeBtnView = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
        closeBtnView.setTag(proId);
        closeBtnView.setOnClickListener(activityListener);

        LinearLayout opt1View = topItemComfirmDialogView.findViewById(R.id.opt1);
        opt1View.setOnClickListener(activityListener);

        LinearLayout opt2View = topItemComfirmDialogView.findViewById(R.id.opt2);
        opt2View.setOnClickListener(activityListener);

        LinearLayout opt3View = topItemComfirmDialogView.findViewById(R.id.opt3);
        opt3View.setOnClickListener(activityListener);

        LinearLayout opt4View = topItemComfirmDialogView.findViewById(R.id.opt4);
        opt4View.setOnClickListener(activityListener);

        topItemComfirmDialogView.show();
    }

    /**
     * Same pattern as popupTopItemComfirmDialog, for the hot-promotion dialog. proId is stored on
     * this dialog's close button tag, where the hot option clicks read it.
     */
    @Override
    public void popupHotItemComfirmDialog(String proId) {
        LayoutInflater factory = LayoutInflater.from(context);
        View popupView = factory.inflate(R.layout.popup_hot_item_box, null);

        if (hotItemComfirmDialogView == null) {
            hotItemComfirmDialogView = new TransparentDialog(MyBizProductsActivity.this.context, popupView);
        } else {
            hotItemComfirmDialogView.dismiss();
        }

        Window window = hotItemComfirmDialogView.getWindow();
        window.setWindowAnimations(R.style.share_animation);

        LinearLayout closeBtnView = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
        closeBtnView.setTag(proId);
        closeBtnView.setOnClickListener(activityListener);

        LinearLayout hotOpt1View = hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
        hotOpt1View.setOnClickListener(activityListener);

        LinearLayout hotOpt2View = hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
        hotOpt2View.setOnClickListener(activityListener);

        LinearLayout hotOpt3View = hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
        hotOpt3View.setOnClickListener(activityListener);

        LinearLayout hotOpt4View = hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
        hotOpt4View.setOnClickListener(activityListener);

        hotItemComfirmDialogView.show();
    }

    @Override
    public void alipayClicked() {
        alipay();
    }

    /**
     * Opens the WeChat pay web page for the current option and starts polling for the result.
     * Without initialPayId it only shows a toast and returns. A null optType sends
     * pay_type=addcontact; otherwise it sends addvalue with pc, so optType "2" appends
     * "&pay_type=addvalue&pc=2". The check counter resets on every click, but a new poll chain
     * starts only when none is active.
     */
    @Override
    public void wechatpayClicked() {
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();

            return;
        }

        String url = getResources().getString(R.string.wechat_pay_web_link)
                + "?payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
        if (null == optType) {
            url += "&pay_type=addcontact";
        } else {
            url += "&pay_type=addvalue&pc=" + optType;
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));

        Intent intent = new Intent(MyBizProductsActivity.this, WebPageActivity.class);
        intent.putExtras(bundle);
        MyBizProductsActivity.this.startActivity(intent);

        wechatpayRespCheckedTimes = 0;
        if (!wechatpayScanning) {
            wechatpayScanning = true;
            scanWechatpay();
        }
    }

    /**
     * Runs one poll on the shared pool. It asks the server for the payment record of initialPayId
     * and sends the wrapped reply to wechatpayRespHandler, which decides whether to poll again. If
     * the request throws, the exception stays in the unused Future, no reply is sent and no
     * further poll is scheduled.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckoutWechatpaySynNoticeWS ws = new CheckoutWechatpaySynNoticeWS();
                    String msg = ws.request(context, initialPayId);

                    Message message = new Message();
                    MsgWrapper.wrap(msg, message);

                    wechatpayRespHandler.sendMessage(message);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Schedules the next poll 2000 ms later on the calling thread's looper, which is the main
     * thread when called from the handler, and counts it. The handler stops calling this once the
     * count reaches maxPayRespCheckTimes.
     */
    private void rescanWechatpay() {
        wechatpayScanning = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                scanWechatpay();
            }
        }, 2000);

        wechatpayRespCheckedTimes++;
    }

    /**
     * Requests a new pay id from /app/prepay with no parameters and wraps the reply into msg. On
     * an exception msg is left unwrapped, and the caller still sends it.
     */
    private void pullPrepayData(Message msg) {
        try {
            Map<String, String> params = new HashMap<String, String>();

            RequestWS ws = new RequestWS();
            String rs = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/prepay");
            MsgWrapper.wrap(rs, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads biz_id as a string extra converted to long, binds the views and listeners, then
     * creates the Handlers. respHandler is assigned before PullThread starts the first load,
     * because that thread sends to it. The payment handlers are only used after later clicks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_biz_pro_list);

        Intent intent = getIntent();
        if (null != intent) {
            bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
        }

        backBtnView = findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        dataLoadingBoxView = findViewById(R.id.dataLoadingBox);

        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        postBtnView = findViewById(R.id.postBtn);
        postBtnView.setOnClickListener(activityListener);

        noResultsFoundBoxView = findViewById(R.id.noResultsFoundBox);

        postFirstBtnView = findViewById(R.id.postFirstBtn);
        postFirstBtnView.setOnClickListener(activityListener);

        resultListWrapperView = findViewById(R.id.resultListWrapper);
        loadFailedBoxView = findViewById(R.id.loadFailedBox);
        loadFailedTextView = findViewById(R.id.loadFailedText);

        refreshBtnView = findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

        resultsPagerBoxView = findViewById(R.id.resultsPagerBox);

        prevBtnView = findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);

        nextBtnView = findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

        prepayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    // On success the pay id is stored for WeChat payment. A server error message
                    // is shown as a toast, and any other failure opens a dialog that closes the
                    // activity when confirmed.
                    if (what == LesConst.YES) {
                        initialPayId = data.getString("pay_id");
                    } else {
                        String errorMsg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(MyBizProductsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();

                            return;
                        }

                        new AlertDialog.Builder(context)
                                .setTitle("警告")
                                .setMessage("本次连接不可用，请重新加载")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }
                                ).show();
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(context)
                            .setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }
                            ).show();
                }
            }
        };

        // Handles the first page load and, unlike pagerHandler, also shows the list wrapper.
        // Failures are checked in order: a LOGGED_IN value opens the login screen, then a 404 or
        // 500 message is shown as a toast, otherwise the connection-failure box appears. A thrown
        // exception shows the data-unloaded text.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    resultListWrapperView.setVisibility(View.VISIBLE);

                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        // A non-empty LOGGED_IN value marks a reply for a user who is not logged
                        // in.
                        boolean notLogin = !Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN));
                        if (notLogin) {
                            Bundle bdl = new Bundle();
                            bdl.putString("tip", getString(R.string.not_login_tip));

                            Intent intent = new Intent(MyBizProductsActivity.this, LoginActivity.class);
                            intent.putExtras(bdl);
                            MyBizProductsActivity.this.startActivity(intent);

                            return;
                        }

                        String errorMsg = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(MyBizProductsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();

                            return;
                        }

                        String error500Msg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500Msg)) {
                            Toast.makeText(MyBizProductsActivity.this, error500Msg, Toast.LENGTH_SHORT).show();

                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Handles replies to pageRequest with the same success and error rules as respHandler, but
        // leaves the list wrapper's visibility as it is.
        pagerHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        boolean notLogin = !Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN));
                        if (notLogin) {
                            Bundle bdl = new Bundle();
                            bdl.putString("tip", getString(R.string.not_login_tip));

                            Intent intent = new Intent(MyBizProductsActivity.this, LoginActivity.class);
                            intent.putExtras(bdl);
                            MyBizProductsActivity.this.startActivity(intent);

                            return;
                        }

                        String errorMsg = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(MyBizProductsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();

                            return;
                        }

                        String error500Msg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500Msg)) {
                            Toast.makeText(MyBizProductsActivity.this, error500Msg, Toast.LENGTH_SHORT).show();

                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        PullThread pullThread = new PullThread();
        pullThread.start();

        // Receives the PayTask result without reading the result string. SDK_PAY_FLAG starts
        // polling the server, which decides whether the payment went through.
        alipayHandler = new MessageHandler() {
            @SuppressWarnings("unused")
            public void handleMessage(Message msg) {
                try {
                    // loadingDialog is cancelled only if it was created.
                    if (null != loadingDialog) {
                        loadingDialog.cancel();
                    }

                    switch (msg.what) {
                        case SDK_PAY_FLAG:
                            alipayRespCheckedTimes = 0;
                            // The counter is reset so each new payment gets the full number of
                            // polls.
                            scanAlipay();

                            break;
                        case SDK_CHECK_FLAG:
                            Toast.makeText(MyBizProductsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();

                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // Goes on with the Alipay flow once the server has signed the order. Any other reply code
        // shows a toast and ends the flow.
        alipaySignHandler = new MessageHandler() {
            @SuppressWarnings("unused")
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        alipaySigned(data);
                    } else {
                        Toast.makeText(MyBizProductsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };

        // Handles each Alipay poll reply. An empty "payment" value, a failure code or an exception
        // schedules another poll while alipayRespCheckedTimes is below maxPayRespCheckTimes, so a
        // pending payment is rechecked every 2 seconds up to 150 times.
        alipayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();

                    if (what == LesConst.YES) {
                        String session = data.getString("payment");
                        if (Utils.isNullOrEmpty(session)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                        } else {
                            // The record is split on LesConst.VALUE_SP and fields 1 to 3 are read,
                            // so a record with fewer than four fields throws and goes to the retry
                            // in the catch block. The local bizId hides the activity's field, so
                            // the check below compares two fields of the record.
                            String[] fields = session.split(LesConst.VALUE_SP);
                            String payerId = fields[1];
                            String payeeId = fields[2];
                            String bizId = fields[3];

                            // Matching fields lead to save(). Otherwise a warning dialog is shown,
                            // and the activity closes when it is confirmed.
                            if (payerId.equals(bizId)) {
                                // 保存付款信息
                                save();
                            } else {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }
                                        ).show();
                            }
                        }
                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        }
                    }
                } catch (Exception e) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    }
                }
            }
        };

        // Same polling rules as alipayRespHandler, for WeChat. Clearing wechatpayScanning on entry
        // lets the next wechatpayClicked start a new chain, and rescanWechatpay sets it again if
        // polling goes on.
        wechatpayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                wechatpayScanning = false;
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();

                    if (what == LesConst.YES) {
                        String session = data.getString("payment");
                        if (Utils.isNullOrEmpty(session)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                        } else {
                            // Same record layout and hidden bizId as in the Alipay handler. On a
                            // match, the paying_succeed toast is also shown before save().
                            String[] fields = session.split(LesConst.VALUE_SP);
                            String payerId = fields[1];
                            String payeeId = fields[2];
                            String bizId = fields[3];

                            if (payerId.equals(bizId)) {
                                // 保存付款信息
                                Toast.makeText(MyBizProductsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();

                                save();
                            } else {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }
                                        ).show();
                            }
                        }
                    } else {
                        if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanWechatpay();
                        }
                    }
                } catch (Exception e) {
                    if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanWechatpay();
                    }
                }
            }
        };
    }

    /**
     * Builds the product page request from the current fields: biz_id, s=start and l=pageSize, so
     * start must already hold the new offset when the worker runs. For example, start 20 with
     * pageSize 10 sends s=20 and l=10. An exception leaves msg unwrapped.
     */
    private void pullData(Message msg) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("biz_id", bizId + "");
            params.put("s", start + "");
            params.put("l", pageSize + "");

            RequestWS ws = new RequestWS();
            String rs = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/biz/products");
            MsgWrapper.wrap(rs, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets resultCount before parseResultsPager reads it and removes the old rows. A missing or
     * empty list string shows the no-results box.
     */
    private void readResults(Bundle data) {
        resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        resultListBoxView.removeAllViews();

        String resultList = data.getString(AppConst.RESULT_LIST);
        if (Utils.isNullOrEmpty(resultList)) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
            listResults(resultList);
        }
    }

    /**
     * Chooses the pager layout from resultCount and start. Between pageSize and twice pageSize
     * there are two pages: with pageSize 10 and 15 results, page one shows a full-width next
     * button labelled with the 5 left, and page two shows a full-width prev button. From twice
     * pageSize up, each button appears only if a page exists on its side. At or below pageSize the
     * pager is hidden.
     */
    private void parseResultsPager(Bundle data) {
        if (0 == windowWidth) {
            windowWidth = Utils.getWindowWidth(this);
        }

        if (pageSize < resultCount && resultCount < (pageSize * 2)) {
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            if (0 == start) {
                prevBtnView.setVisibility(View.GONE);

                nextBtnView.setText("下" + (resultCount - pageSize) + "条");
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setWidth(windowWidth);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setWidth(windowWidth);
                prevBtnView.setText("上" + pageSize + "条");

                nextBtnView.setVisibility(View.GONE);
            }
        } else if (resultCount >= pageSize * 2) {
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            boolean showPrevBtn = false;
            boolean showNextBtn = false;
            if (0 == start) {
                prevBtnView.setVisibility(View.GONE);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText("上" + pageSize + "条");

                showPrevBtn = true;
            }

            // When the current page reaches resultCount (start + pageSize >= resultCount), there is
            // no further page.
            if (start + pageSize >= resultCount) {
                nextBtnView.setVisibility(View.GONE);
            } else {
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText("下" + pageSize + "条");

                showNextBtn = true;
            }

            // With pageSize 10 and 25 results, start 10 shows both buttons at half width each. At
            // start 20, next is hidden because 20 + 10 >= 25, and prev takes the full width.
            if (showPrevBtn && showNextBtn) {
                prevBtnView.setWidth(windowWidth / 2);
                nextBtnView.setWidth(windowWidth / 2);
            } else if (showPrevBtn) {
                prevBtnView.setWidth(windowWidth);
            } else if (showNextBtn) {
                nextBtnView.setWidth(windowWidth);
            }
        } else {
            resultsPagerBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the JSON array into row views through the list adapter and adds them in order at
     * indexes 0, 1, 2 and so on. Any parse or build exception is swallowed, leaving the list empty
     * with no message.
     */
    private void listResults(String resultList) {
        try {
            JSONArray resultJsonArray = new JSONArray(resultList);
            // An empty array is handled like an empty string: the no-results box is shown.
            if (0 == resultJsonArray.length()) {
                noResultsFoundBoxView.setVisibility(View.VISIBLE);
            } else {
                resultListBoxView.setVisibility(View.VISIBLE);
                loadFailedBoxView.setVisibility(View.GONE);

                adapter = new JsonProfileProductListAdapter(context, activityListener, rootActivityListener
                        , resultJsonArray, true);
                adapter.addViews();

                List<View> itemViews = adapter.getItems();
                if (null != itemViews && itemViews.size() > 0) {
                    for (int n = 0; n < itemViews.size(); n++) {
                        View tmpView = itemViews.get(n);
                        resultListBoxView.addView(tmpView, n);
                    }
                }

                // Posted so the scroll to the top runs after the new rows are laid out.
                resultListWrapperView.post(new Runnable() {
                    @Override
                    public void run() {
                        resultListWrapperView.scrollTo(0, 0);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the page at start on a worker thread and sends the reply to pagerHandler. It does
     * nothing once start is past resultCount.
     */
    public void pageRequest() {
        if (start <= resultCount) {
            dataLoadingBoxView.setVisibility(View.VISIBLE);
            resultListBoxView.removeAllViews();

            new Thread() {
                public void run() {
                    // The looper is quit after the single message is sent, so loop() returns
                    // and this worker thread ends.
                    Looper.prepare();
                    Message msg = new Message();
                    pullData(msg);
                    pagerHandler.sendMessage(msg);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        }
    }

    /**
     * Alipay counterpart of scanWechatpay. It queries by the paymentId from the sign reply and
     * sends the result to alipayRespHandler.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
                    String msg = ws.request(context, paymentId);

                    Message message = new Message();
                    MsgWrapper.wrap(msg, message);

                    alipayRespHandler.sendMessage(message);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Schedules the next Alipay poll 2000 ms later and counts it. Unlike rescanWechatpay there is
     * no scanning flag, so every call adds a poll.
     */
    private void rescanAlipay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                scanAlipay();
            }
        }, 2000);

        alipayRespCheckedTimes++;
    }

    /**
     * call alipay sdk pay. 调用SDK支付
     */
    private void alipay() {
        // 先交易常规判断，再签名,最后调起交易
        if (TextUtils.isEmpty(optType)) {
            Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG).show();

            return;
        }

        // The order carries only subject and pc, and signing runs on its own thread.
        Map<String, String> orderInfo = getAlipayOrderInfo();
        alipaySign(orderInfo);
    }

    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfo = new HashMap<String, String>();
        orderInfo.put("subject", subject);
        orderInfo.put("pc", optType);

        return orderInfo;
    }

    /**
     * Asks the server to sign the order on a new thread and sends the wrapped reply to
     * alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        Thread signThread = new Thread() {
            public void run() {
                CheckoutAlipaySignWS signWS = new CheckoutAlipaySignWS();
                String rs = signWS.request(context, orderInfoMap);

                Message message = new Message();
                MsgWrapper.wrap(rs, message);

                alipaySignHandler.sendMessage(message);
            }
        };

        signThread.start();
    }

    /**
     * paymentId is stored before the checks, so a failed sign reply still replaces it. Both
     * order_info and payment_id must be non-empty before PayTask runs.
     */
    private void alipaySigned(Bundle data) {
        final String orderInfo = data.getString("order_info");
        paymentId = data.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(MyBizProductsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();

            return;
        }

        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. Its result
        // goes to alipayHandler under SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(MyBizProductsActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    private String getSignType(String signType) {
        // Wraps the value in quotes after sign_type=, so an input X gives sign_type="X".
        return "sign_type=\"" + signType + "\"";
    }

    private void save() {
    }


    /**
     * Loads the first page for onCreate and sends the reply to respHandler. As in pageRequest, its
     * Looper is quit before loop(), so the thread ends after that one message.
     */
    class PullThread extends Thread {

        public PullThread() {

        }

        public void run() {
            Looper.prepare();
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Fetches a pay id and sends the reply to prepayRespHandler. It sets up no Looper and creates
     * no Handler of its own.
     */
    class PullPrepayThread extends Thread {

        public PullPrepayThread() {
        }

        public void run() {
            Message msg = new Message();
            pullPrepayData(msg);
            prepayRespHandler.sendMessage(msg);
        }
    }
}
