/*
 * Lists the signed-in user's own billboard items one page at a time, and lets the user open an
 * item's options, delete it, view its interactions, or pay a recharge for it. Network calls run on
 * background threads, fill a Message through MsgWrapper and send it to one of several Handlers
 * that update the views; a what of LesConst.YES means success. Recharging follows a fixed order:
 * tapping recharge stores the item in optItemTag, fetches initialPayId and opens the recharge
 * dialog; picking a time box sets timeKey and optType; submitting opens the pay window, which
 * leads to the Alipay or WeChat branch. Both branches poll the backend every 2 s until a payment
 * record appears, then savePayment sends the item id, payment id and timeKey. These shared fields
 * are set by earlier taps and read by later steps, so a later tap can change what an earlier step
 * sends.
 */
package com.xyz.together.profile.billboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonBillboardItemListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.billboard.PickItemTypeActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.together.webservice.endpoint.profile.billboard.MyItemsWS;
import com.xyz.together.webservice.endpoint.profile.billboard.RemoveItemWS;
import com.xyz.together.webservice.endpoint.profile.billboard.UpdateBillboardWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members such as pageSize, optType, resultListBoxView, the banner views, MessageHandler,
 * popupPayWindow, popupLoginWindow and loadImage are not declared here and come from the
 * ActivityBase hierarchy; alipayClicked and wechatpayClicked override methods from that hierarchy.
 */
public class MyItemsActivity extends ActivityBase {
    /**
     * Only alipayHandler reads these two what codes. SDK_PAY_FLAG is sent once PayTask.pay
     * returns, and nothing in this class sends SDK_CHECK_FLAG.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Kept as a field so that anonymous listeners and worker threads can pass the activity to
     * dialogs, the list adapter and the web service calls.
     */
    private final Context context = this;

    private RelativeLayout backBtnBoxView;
    private TextView postBtnView;

    private LinearLayout dataLoadingBoxView;

    private ScrollView resultListWrapperView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    private LinearLayout resultsPagerBoxView;
    private Button prevBtnView;
    private Button nextBtnView;

    private Handler prepayRespHandler;
    private Handler respHandler;
    private Handler pagerHandler;

    private Handler delItemHandler;
    private Handler alipaySignHandler;
    private Handler alipayHandler;
    private Handler alipayRespHandler;
    private Handler savePaymentHandler;
    private Handler wechatpayRespHandler;

    private CommonDialog delComfirmDialogView;
    /**
     * Runs the repeated payment status checks; each scanAlipay or scanWechatpay call submits one
     * task, and the ten threads are shared by both pay methods.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
    public Dialog progressDialog;

    /**
     * Filled by alipaySigned from the signing response. It is the id that scanAlipay polls and
     * that the Alipay branch passes to savePayment.
     */
    public String paymentId = "";
    /**
     * Sent as the "subject" entry of the Alipay order map built in getAlipayOrderInfo.
     */
    public String subject = "好搭人增值服务费";
    /**
     * start is the offset of the first item on the current page and is sent with pageSize on every
     * list request; the prev and next handlers keep it between 0 and resultCount. resultCount is
     * the total reported by the first load only.
     */
    private int start = 0;
    private int resultCount = 0;
    private JsonBillboardItemListAdapter adapter;

    /**
     * With 2 s between checks, this cap bounds polling per payment to about 300 s. The two
     * counters are static, so every instance of this activity shares them.
     */
    private static final int maxPayRespCheckTimes = 150;
    private static int alipayRespCheckedTimes;
    private static int wechatpayRespCheckedTimes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // respHandler and pagerHandler are assigned before PullThread starts because the worker
        // thread sends its reply through respHandler. The handlers assigned after that are used
        // only by later user actions.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_billboard_list);

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);
        postBtnView = (TextView) findViewById(R.id.postBtn);
        postBtnView.setOnClickListener(activityListener);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

        resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
        prevBtnView = (Button) findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button) findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

        // Receives the prepay reply started when the recharge dialog opens. Until this sets
        // initialPayId, both alipay() and wechatpayClicked refuse to pay.
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        initialPayId = data.getString("pay_id");
                    } else {
                        String error500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(MyItemsActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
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
                } catch (Exception e) {
                    // A failure while reading the reply also closes the activity once the dialog
                    // is confirmed.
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
        // Handles the first page load. On failure the keys are checked in a fixed order,
        // LOGGED_IN, then ERROR_404, then ERROR_500, and the first non-empty one decides the
        // reaction; only when none is set does the connection error panel appear.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The spinner is hidden and the list shown before the result is checked, so
                    // the list area is visible even when loading failed.
                    dataLoadingBoxView.setVisibility(View.GONE);
                    resultListWrapperView.setVisibility(View.VISIBLE);
                    int what = msg.what;
                    Bundle data = msg.getData();

                    if (what == LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        // A non-empty LOGGED_IN value means the session is missing; the login
                        // screen opens with a tip and this screen stays underneath it.
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyItemsActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }
                        String error404 = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404)) {
                            Toast.makeText(MyItemsActivity.this, error404, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String error500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(MyItemsActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Same failure ladder as respHandler, but for page switches. It reads the page with
        // readPagerResults, which leaves resultCount unchanged, and does not change the scroll
        // wrapper's visibility.
        pagerHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        readPagerResults(data);
                        parseResultsPager(data);
                    } else {
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyItemsActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }
                        String error404 = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404)) {
                            Toast.makeText(MyItemsActivity.this, error404, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String error500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(MyItemsActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };
        // Starts the first load with start at 0.
        new PullThread().start();

        // Removes a deleted item's row locally instead of reloading the page; resultCount and the
        // pager are not updated.
        delItemHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    if (what == LesConst.YES) {
                        hideItemActions();
                        Bundle data = msg.getData();
                        String itemId = data.getString("item_id");
                        // Every row's tag must be a JSONObject with an "id"; a row without one
                        // throws, and the catch below shows the data_unloaded toast.
                        int childCount = resultListBoxView.getChildCount();
                        int idx = -1;
                        View resultListItem;
                        // The loop does not stop at the first match, so if two rows share an id
                        // the last one is removed. If no row matches, idx stays -1 and nothing is
                        // removed.
                        for (int i = 0; i < childCount; i++) {
                            resultListItem = resultListBoxView.getChildAt(i);
                            JSONObject resultListItemTag = (JSONObject)resultListItem.getTag();
                            if (itemId.equals(resultListItemTag.getString("id"))) {
                                idx = i;
                            }
                        }
                        if (idx > -1) {
                            resultListBoxView.removeViewAt(idx);
                        }
                    } else {
                        Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Receives the result string of the Alipay SDK call from the pay thread in alipaySigned.
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG:
                            // Resetting the shared counter gives each new payment a full 150
                            // checks.
                            alipayRespCheckedTimes = 0;
                            scanAlipay(); // 无论支付宝返回的是什么，都必须到后台去验证
                            break;
                        case SDK_CHECK_FLAG:
                            Toast.makeText(MyItemsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // Receives the signing reply. On success alipaySigned takes the order string and payment
        // id from the Bundle and starts the SDK payment.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        alipaySigned(data);
                    } else {
                        Toast.makeText(MyItemsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };

        // Handles one backend check of an Alipay payment. An empty "payment" value, a failed reply
        // or an exception all schedule another check through rescanAlipay while the counter is
        // below the cap. Example: at 149 checks, rescanAlipay raises the count to 150, and the
        // next failure schedules nothing more.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        String payment = data.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                        } else {
                            // The record must split into at least four parts, because indexes 1
                            // and 3 are compared. A shorter record throws
                            // ArrayIndexOutOfBoundsException, and the catch below treats that like
                            // an empty reply and polls again.
                            String[] values = payment.split(LesConst.VALUE_SP);

                            // 当相同判断标志参数a的在不同时期返回的支付金额值b、c不一致时再进行验证
                            if (!values[1].equals(values[3])) {
                                // A mismatch stops polling, nothing is saved, and confirming the
                                // dialog closes the activity.
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                                return;
                            }

                            // Passes the paymentId field set during signing, not initialPayId.
                            savePayment(paymentId);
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

        // Handles one backend check of a WeChat payment. It follows the same rules as the Alipay
        // handler, but it polls and saves initialPayId.
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The flag is cleared as soon as a reply arrives; rescanWechatpay sets it again
                // while a retry is pending, so it stays false only after polling has stopped.
                wechatpayScanning = false;
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        String payment = data.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                        } else {
                            String[] values = payment.split(LesConst.VALUE_SP);

                            // 当相同判断标志参数a的在不同时期返回的支付金额值b、c不一致时再进行验证
                            if (!values[1].equals(values[3])) {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                                return;
                            }

                            // The success toast is shown here, before savePayment has finished;
                            // the save result shows its own toast later.
                            Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                            savePayment(initialPayId);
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

        // Receives the result of UpdateBillboardWS. Any open progress dialog is closed first,
        // whatever the outcome.
        savePaymentHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    Bundle data = msg.getData();
                    int what = msg.what;
                    if (what == LesConst.YES) {
                        // After success the recharge dialog closes, but the list is not reloaded,
                        // so rows keep the data they were built with.
                        Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.app_item_posted), Toast.LENGTH_SHORT).show();
                        hideRechargeDialog();
                    } else {
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            // A missing session opens the login popup in place instead of starting
                            // LoginActivity.
                            popupLoginWindow(null);
                            return;
                        }

                        String error500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(MyItemsActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * One listener serves the toolbar, the list rows (it is passed to the adapter) and the
     * controls inside both dialogs, so every tap is routed by view id. Several branches read the
     * view's tag, so the tags the adapter and the dialogs set must match the casts below.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.postBtn == v.getId()) {
                Intent intent = new Intent(MyItemsActivity.this, PickItemTypeActivity.class);
                startActivity(intent);
            } else if (R.id.communityItem == v.getId()) {
                // Rows whose tag is not a JSONObject are ignored. Only the product and shop item
                // types open a page; other types, or a missing key, do nothing.
                Object tag = v.getTag();
                if (!(tag instanceof JSONObject)) {
                    return;
                }
                try {
                    JSONObject jsonObjectTag = (JSONObject) tag;
                    String relativeItemType = jsonObjectTag.getString("relative_item_type");
                    String relativeItemId = jsonObjectTag.getString("relative_item_id");
                    if (AppConst.INTERACTION_PRODUCT.equals(relativeItemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("pro_id", relativeItemId);
                        Intent intent = new Intent(MyItemsActivity.this, ProductActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (AppConst.INTERACTION_SHOP.equals(relativeItemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("biz_id", relativeItemId);
                        Intent intent = new Intent(MyItemsActivity.this, ShopActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (Exception ex) {}
            } else if (R.id.prevBtn == v.getId()) {
                // The visibility set here is only provisional, because parseResultsPager resets
                // both buttons when the page arrives. Example with pageSize 10 and resultCount 25:
                // start 10 becomes 0, prev is hidden, and since 0 + 10 <= 25 next is shown.
                start = Math.max(start - pageSize, 0);
                if (start == 0) {
                    prevBtnView.setVisibility(View.GONE);
                }
                if (start + pageSize <= resultCount) {
                    nextBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();
            } else if (R.id.nextBtn == v.getId()) {
                // Example with pageSize 10 and resultCount 25: start 10 becomes 20; 20 < 25 keeps
                // next visible and 20 >= 10 shows prev. With resultCount 20, start becomes 20,
                // next is hidden, and the request still runs because pageRequest only refuses
                // start > resultCount.
                start = Math.min(start + pageSize, resultCount);
                if (start >= resultCount) {
                    nextBtnView.setVisibility(View.GONE);
                }
                if (start >= pageSize) {
                    prevBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();
            } else if (R.id.optBtn == v.getId()) {
                // The row's JSON stays in optItemTag and is read later by showItemActions,
                // showRechargeDialog and pushData.
                optItemTag = (JSONObject) v.getTag();
                showItemActions();
            } else if (R.id.interactionsBox == v.getId() || R.id.interactionsBtn == v.getId()) {
                hideItemActions();

                // showItemActions sets this tag to the item id string.
                String itemId = (String) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("item_id", itemId);
                Intent intent = new Intent(MyItemsActivity.this, MyBillboardInteractionsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.rechargeTimeTag == v.getId() || R.id.rechargeBox == v.getId()) {
                // The tag must be the item's JSONObject; showItemActions sets it that way on
                // rechargeBox. The prepay request runs while the dialog opens, so initialPayId may
                // still be null when the user reaches the pay buttons.
                optItemTag = (JSONObject) v.getTag();

                PullPrepayThread pullPrepayThread = new PullPrepayThread();
                pullPrepayThread.start();

                showRechargeDialog();
            } else if (R.id.time0Box == v.getId() || R.id.time1Box == v.getId() || R.id.time2Box == v.getId()) {
                // The box's tag becomes timeKey, which pushData sends as expire_time_key, and
                // optType is that tag prefixed with "billboard", which is sent as "pc". Both keep
                // their values until another box is picked, even across dialog reopenings.
                timeKey = (String) v.getTag();
                optType = "billboard" + timeKey;
                LinearLayout time0BoxView = rechargeDialogView.findViewById(R.id.time0Box);
                TextView time0TextView = rechargeDialogView.findViewById(R.id.time0);
                LinearLayout time1BoxView = rechargeDialogView.findViewById(R.id.time1Box);
                TextView time1TextView = rechargeDialogView.findViewById(R.id.time1);
                LinearLayout time2BoxView = rechargeDialogView.findViewById(R.id.time2Box);
                TextView time2TextView = rechargeDialogView.findViewById(R.id.time2);

                List<View> boxes = new ArrayList<>();
                boxes.add(time0BoxView);
                boxes.add(time1BoxView);
                boxes.add(time2BoxView);
                List<TextView> texts = new ArrayList<>();
                texts.add(time0TextView);
                texts.add(time1TextView);
                texts.add(time2TextView);

                // The three lists are built in the same order, so an index into boxes also selects
                // the matching text view. The tapped view always belongs to rechargeDialogView, so
                // targetIndex is found before it is used below.
                int targetIndex = -1;
                for (int index = 0, size = boxes.size(); index < size; index++) {
                    View box = boxes.get(index);
                    if (box.equals(v)) {
                        targetIndex = index;
                    } else {
                        box.setBackgroundResource(R.drawable.border_lighter_gray_radius);
                        texts.get(index).setTextColor(getResources().getColor(R.color.dark_grey));
                    }
                }
                v.setBackgroundResource(R.drawable.border_primary_btn_radius);
                texts.get(targetIndex).setTextColor(getResources().getColor(R.color.black));
            } else if (R.id.submitRechargeBtn == v.getId()) {
                // No payment starts until a time box has set optType.
                if (Utils.isNullOrEmpty(optType)) {
                    Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.pick_recharge_type), Toast.LENGTH_SHORT).show();
                    return;
                }
                popupPayWindow(null);
            } else if (R.id.deleteBox == v.getId()) {
                // The tag is the item id string set by showItemActions, though the variable is
                // named proId.
                String proId = (String) v.getTag();
                popupComfirmDialog(proId);
            } else if (R.id.refreshBtn == v.getId()) {
                // Opens a new instance of this screen on top of the current one rather than
                // reloading in place.
                Intent intent = new Intent(MyItemsActivity.this, MyItemsActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs on a worker thread and reads start and pageSize at the moment of the call. If the
     * request throws, msg keeps its default values and is still sent to the caller's handler.
     */
    private void pullData(Message msg) {
        try {
            MyItemsWS ws = new MyItemsWS();
            String response = ws.request(context, start, pageSize);
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 拉取数据
    class PullThread extends Thread {
        public void run() {
            // The looper is quit before Looper.loop(), so this thread ends after sending its one
            // message. The reply is handled by respHandler on the main thread, not here.
            Looper.prepare();
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Used for the first load only. It records resultCount, which the pager and the prev and next
     * handlers rely on, then rebuilds the list. An empty result shows the no-data panel with a
     * warning icon.
     */
    private void readResults(Bundle data) {
        resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));

        if (resultListBoxView.getChildCount() > 0) {
            resultListBoxView.removeAllViews();
        }

        String resultList = data.getString(AppConst.RESULT_LIST);
        if (Utils.isNullOrEmpty(resultList)) {
            loadFailedTextView.setText(getResources().getString(R.string.noData));
            refreshBtnView.setImageResource(R.drawable.icon_warn);
            loadFailedBoxView.setVisibility(View.VISIBLE);
        } else {
            // The panel is made visible and then hidden again, so the net result is a hidden
            // failure panel with the refresh icon restored.
            loadFailedBoxView.setVisibility(View.VISIBLE);
            refreshBtnView.setVisibility(View.VISIBLE);
            refreshBtnView.setImageResource(R.drawable.refresh1);
            loadFailedBoxView.setVisibility(View.GONE);
            listResults(resultList, 0);
        }
    }

    /**
     * Unlike readResults, this keeps resultCount from the first load and reports an empty page
     * with a toast instead of the panel.
     */
    private void readPagerResults(Bundle data) {
        if (resultListBoxView.getChildCount() > 0) {
            resultListBoxView.removeAllViews();
        }

        String resultList = data.getString(AppConst.RESULT_LIST);
        if (Utils.isNullOrEmpty(resultList)) {
            Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.noData), Toast.LENGTH_SHORT).show();
        } else {
            loadFailedBoxView.setVisibility(View.VISIBLE);
            refreshBtnView.setVisibility(View.VISIBLE);
            refreshBtnView.setImageResource(R.drawable.refresh1);
            loadFailedBoxView.setVisibility(View.GONE);
            listResults(resultList, 1);
        }
    }

    /**
     * Static, so it is measured once and reused by every later instance of this activity.
     */
    private static int windowWidth;

    /**
     * Chooses the pager layout from resultCount, start and pageSize. Example with pageSize 10:
     * resultCount 15 takes the first branch, and at start 0 next reads "下5条" at full width.
     * Resultcount 25 with start 10 shows both buttons at half width; at start 20, next is hidden
     * because 20 + 10 >= 25 and prev takes the full width. A resultCount of 10 or less hides the
     * pager.
     */
    private void parseResultsPager(Bundle data) {
        if (windowWidth == 0) {
            windowWidth = Utils.getWindowWidth(MyItemsActivity.this);
        }
        // Between one and two pages there are only two pages, so exactly one button is shown: next
        // on the first page and prev on the second.
        if (pageSize < resultCount && resultCount < pageSize * 2) {
            resultsPagerBoxView.setVisibility(View.VISIBLE);
            if (start == 0) {
                prevBtnView.setVisibility(View.GONE);
                nextBtnView.setText(new StringBuilder("下").append(resultCount - pageSize).append("条").toString());
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setWidth(windowWidth);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setWidth(windowWidth);
                prevBtnView.setText(new StringBuilder("上").append(pageSize).append("条").toString());
                nextBtnView.setVisibility(View.GONE);
            }
        } else if (resultCount >= pageSize * 2) {
            resultsPagerBoxView.setVisibility(View.VISIBLE);
            boolean prevBtnPrepared = false;
            boolean nextBtnPrepared = false;
            if (start == 0) {
                prevBtnView.setVisibility(View.GONE);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText(new StringBuilder("上").append(pageSize).append("条").toString());
                prevBtnPrepared = true;
            }
            if (start + pageSize >= resultCount) {
                nextBtnView.setVisibility(View.GONE);
            } else {
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText(new StringBuilder("下").append(pageSize).append("条").toString());
                nextBtnPrepared = true;
            }
            if (prevBtnPrepared && nextBtnPrepared) {
                prevBtnView.setWidth(windowWidth/2);
                nextBtnView.setWidth(windowWidth/2);
            } else if (prevBtnPrepared) {
                prevBtnView.setWidth(windowWidth);
            } else if (nextBtnPrepared) {
                nextBtnView.setWidth(windowWidth);
            }
        } else {
            resultsPagerBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * strategyCode 0 (first load) reports an empty array in the failure panel and 1 (page switch)
     * reports it with a toast. The adapter is still built for an empty array, and its views are
     * added in their list order.
     */
    private void listResults(String resultList, int strategyCode) {
        resultListBoxView.setVisibility(View.VISIBLE);

        if (Utils.isNullOrEmpty(resultList)) {
            return;
        }
        try {
            JSONArray entries = new JSONArray(resultList);
            if (entries.length() == 0) {
                if (strategyCode == 0) {
                    loadFailedTextView.setText(getResources().getString(R.string.noData));
                    refreshBtnView.setImageResource(R.drawable.icon_warn);
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
                }
            } else {
                loadFailedBoxView.setVisibility(View.VISIBLE);
                refreshBtnView.setVisibility(View.VISIBLE);
                refreshBtnView.setImageResource(R.drawable.refresh1);
                loadFailedBoxView.setVisibility(View.GONE);
            }

            adapter = new JsonBillboardItemListAdapter(context, activityListener, entries, true);
            adapter.addViews();
            List<View> resultListItemViews = adapter.getItems();
            if (resultListItemViews != null && resultListItemViews.size() > 0) {
                for (int i = 0, j = resultListItemViews.size(); i < j; i++) {
                    View resultListItemView = resultListItemViews.get(i);
                    resultListBoxView.addView(resultListItemView, i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The scroll is posted so that it runs after the new rows are laid out; it also runs when
        // parsing failed.
        resultListWrapperView.post(new Runnable() {
            public void run() {
                resultListWrapperView.scrollTo(0, 0);
            }
        });
    }

    // 页面切换
    public void pageRequest() {
        // Refuses offsets beyond the total. The spinner is shown and the rows are cleared on the
        // main thread before the worker starts, so the old page disappears at once.
        if (start > resultCount) {
            return;
        }
        dataLoadingBoxView.setVisibility(View.VISIBLE);
        resultListBoxView.removeAllViews();
        new Thread() {
            public void run() {
                // 需要数据传递，用消息通知UI更新
                Looper.prepare();
                Message msg = new Message();
                pullData(msg);
                pagerHandler.sendMessage(msg);
                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
    }

    /**
     * The dialog is created once from the first inflated view; later calls inflate a view that is
     * not used. The buttons are bound again on every call, so confirming always deletes the item
     * of the latest call.
     */
    private void popupComfirmDialog(final String proId) {
        View delConfirm = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        if (delComfirmDialogView == null) {
            delComfirmDialogView = new CommonDialog(context, delConfirm);
        }

        TextView cancelBtn = delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() { // 定义取消
            public void onClick(View v) {
                delComfirmDialogView.cancel();
            }
        });

        TextView confirmBtn = delComfirmDialogView.findViewById(R.id.delConfirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() { // 确认删除
            public void onClick(View v) {
                // Closing the dialog before delItem means a slow request does not leave it on
                // screen.
                delComfirmDialogView.cancel();
                delItem(proId);
            }
        });

        delComfirmDialogView.show();
    }

    /**
     * The try only covers starting the thread; an exception inside run() is not caught here and
     * sends no message to delItemHandler.
     */
    public void delItem(final String proId) {
        try {
            new Thread() {
                public void run() {
                    RemoveItemWS server = new RemoveItemWS();
                    String response = server.request(context, proId);

                    Message msg = new Message();
                    MsgWrapper.wrap(response, msg);
                    delItemHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        delComfirmDialogView.cancel();
    }

    /**
     * Created on first use and reused; every show rebinds its contents from optItemTag.
     */
    ActivityBase.TransparentDialog itemActionsDialogView = null;

    /**
     * Reads item_photos, item_title, item_desc, cat_name and id from optItemTag, plus video_url
     * when present. A missing key throws before show() is reached, so the dialog stays closed and
     * the error is only printed.
     */
    protected void showItemActions() {
        if (itemActionsDialogView == null) {
            View itemActionsBox = LayoutInflater.from(context).inflate(R.layout.billboard_item_opt_actions_box, null);
            itemActionsDialogView = new ActivityBase.TransparentDialog(context, itemActionsBox);
        } else {
            // Dismissing the reused dialog first means show() below presents it fresh with the new
            // item's data.
            itemActionsDialogView.dismiss();
        }
        itemActionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        try {
            JSONArray itemPhotos = (JSONArray) optItemTag.get("item_photos");
            String videoUrl = "";
            if (optItemTag.has("video_url")) {
                videoUrl = optItemTag.getString("video_url");
            }
            ImageView itemPhotoView = itemActionsDialogView.findViewById(R.id.itemPhoto);
            FrameLayout videoItemBoxView = itemActionsDialogView.findViewById(R.id.videoItemBox);
            ImageView videoItemView = itemActionsDialogView.findViewById(R.id.videoItem);
            // A non-empty video_url takes priority over photos and is loaded by Glide into the
            // video frame. Otherwise the first photo is shown: URLs ending in "gif" or "GIF" go
            // through loadImage, the rest through Glide, and with no photos a grey logo is used.
            if (!Utils.isNullOrEmpty(videoUrl)) {
                itemPhotoView.setVisibility(View.GONE);
                try {
                    Glide
                            .with(context)
                            .load(videoUrl)
                            .into(videoItemView);
                    videoItemBoxView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            } else {
                videoItemBoxView.setVisibility(View.GONE);
                if (itemPhotos.length() > 0) {
                    JSONObject itemPhoto = (JSONObject) itemPhotos.get(0);
                    String url = itemPhoto.getString("url");
                    if (url.endsWith("gif") || url.endsWith("GIF")) {
                        try {
                            loadImage(itemPhotoView, url);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            Glide
                                    .with(context)
                                    .load(url)
                                    .into(itemPhotoView);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    itemPhotoView.setImageResource(R.drawable.logo_200_grey);
                }
                itemPhotoView.setVisibility(View.VISIBLE);
            }

            String entryTitle = optItemTag.getString("item_title");
            String entryContent = optItemTag.getString("item_desc");
            // An empty title falls back to the description.
            String showndataTitle = Utils.isNullOrEmpty(entryTitle) ? entryContent : entryTitle;
            ((TextView) itemActionsDialogView.findViewById(R.id.itemTitle)).setText(getResources().getString(R.string.billboard) + getResources().getString(R.string.coma) + showndataTitle);
            String proTag = optItemTag.getString("cat_name");
            ((TextView) itemActionsDialogView.findViewById(R.id.itemTag)).setText(proTag);

            String proId = optItemTag.getString("id");
            RelativeLayout interactionsBox = (RelativeLayout) itemActionsDialogView.findViewById(R.id.interactionsBox);
            interactionsBox.setTag(proId);
            interactionsBox.setOnClickListener(activityListener);
            // The interactions row is hidden in this dialog, but it keeps its tag and listener.
            interactionsBox.setVisibility(View.GONE);
            RelativeLayout reChargeBox = (RelativeLayout) itemActionsDialogView.findViewById(R.id.rechargeBox);
            reChargeBox.setTag(optItemTag);
            reChargeBox.setOnClickListener(activityListener);
            RelativeLayout deleteBox = (RelativeLayout) itemActionsDialogView.findViewById(R.id.deleteBox);
            deleteBox.setTag(proId);
            deleteBox.setOnClickListener(activityListener);

            itemActionsDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void hideItemActions() {
        if (itemActionsDialogView != null) {
            itemActionsDialogView.cancel();
        }
    }

    ActivityBase.TransparentDialog rechargeDialogView = null;
    String timeKey = null;

    /**
     * Follows the same steps as showItemActions but adds the time boxes and submit button. Their
     * highlight, timeKey and optType are not reset here, so a reopened dialog keeps the previous
     * choice.
     */
    protected void showRechargeDialog() {
        if (rechargeDialogView == null) {
            View rechargeBox = LayoutInflater.from(context).inflate(R.layout.billboard_recharge_box, null);
            rechargeDialogView = new ActivityBase.TransparentDialog(context, rechargeBox);
        } else {
            rechargeDialogView.dismiss();
        }
        rechargeDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        try {
            JSONArray itemPhotos = (JSONArray) optItemTag.get("item_photos");
            String videoUrl = "";
            if (optItemTag.has("video_url")) {
                videoUrl = optItemTag.getString("video_url");
            }
            ImageView itemPhotoView = rechargeDialogView.findViewById(R.id.itemPhoto);
            FrameLayout videoItemBoxView = rechargeDialogView.findViewById(R.id.videoItemBox);
            ImageView videoItemView = rechargeDialogView.findViewById(R.id.videoItem);
            if (!Utils.isNullOrEmpty(videoUrl)) {
                itemPhotoView.setVisibility(View.GONE);
                try {
                    Glide
                            .with(context)
                            .load(videoUrl)
                            .into(videoItemView);
                    videoItemBoxView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            } else {
                videoItemBoxView.setVisibility(View.GONE);
                if (itemPhotos.length() > 0) {
                    JSONObject itemPhoto = (JSONObject) itemPhotos.get(0);
                    String url = itemPhoto.getString("url");
                    if (url.endsWith("gif") || url.endsWith("GIF")) {
                        try {
                            loadImage(itemPhotoView, url);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            Glide
                                    .with(context)
                                    .load(url)
                                    .into(itemPhotoView);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    itemPhotoView.setImageResource(R.drawable.logo_200_grey);
                }
                itemPhotoView.setVisibility(View.VISIBLE);
            }

            String entryTitle = optItemTag.getString("item_title");
            String entryContent = optItemTag.getString("item_desc");
            String showndataTitle = Utils.isNullOrEmpty(entryTitle) ? entryContent : entryTitle;
            ((TextView) rechargeDialogView.findViewById(R.id.itemTitle)).setText(getResources().getString(R.string.set_top) + getResources().getString(R.string.coma) + showndataTitle);
            String proTag = optItemTag.getString("cat_name");
            ((TextView) rechargeDialogView.findViewById(R.id.itemTag)).setText(proTag);

            String itemId = optItemTag.getString("id");
            LinearLayout time0BoxView = rechargeDialogView.findViewById(R.id.time0Box);
            time0BoxView.setOnClickListener(activityListener);
            LinearLayout time1BoxView = rechargeDialogView.findViewById(R.id.time1Box);
            time1BoxView.setOnClickListener(activityListener);
            LinearLayout time2BoxView = rechargeDialogView.findViewById(R.id.time2Box);
            time2BoxView.setOnClickListener(activityListener);
            TextView submitBtnView = rechargeDialogView.findViewById(R.id.submitRechargeBtn);
            // The submit tag holds the item id, but the submit branch of activityListener does not
            // read it; pushData takes the id from optItemTag.
            submitBtnView.setTag(itemId);
            submitBtnView.setOnClickListener(activityListener);

            rechargeDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideRechargeDialog() {
        if (rechargeDialogView != null) {
            rechargeDialogView.cancel();
        }
    }

    /**
     * Each call makes one check of the Alipay payment id in paymentId. If the request throws, the
     * RuntimeException is captured in the task's Future, which is not kept, so no message is sent
     * and polling stops.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
                    String response = ws.request(context, paymentId);
                    Message msg = new Message();
                    MsgWrapper.wrap(response, msg);
                    alipayRespHandler.sendMessage(msg);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Schedules another backend check after 2000 ms. The Handler is built on the calling thread's
     * looper, which is the main thread when called from the response handlers. The counter goes up
     * before the delayed check runs. With maxPayRespCheckTimes at 150, polling stops after about
     * 150 × 2 s = 300 s. The counter is static, but it is reset to 0 when a new payment starts
     * polling.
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
     * Alipay goes through server-side signing and the SDK, while WeChat below opens a web page and
     * polls right away.
     */
    @Override
    public void alipayClicked() {
        alipay();
    }

    @Override
    public void wechatpayClicked() {
        // initialPayId comes from the prepay request; until it arrives the user only sees a
        // "preparing" toast.
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(MyItemsActivity.this, "数据准备中...", Toast.LENGTH_SHORT).show();
            return;
        }

        String baseWebLink = getResources().getString(R.string.wechat_pay_web_link);
        // The page URL carries the user id, initialPayId, pay_type=addvalue and optType as pc.
        String url = baseWebLink + "?payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
        url += "&pay_type=addvalue&pc=" + optType;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(MyItemsActivity.this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // Resetting the counter before the check means a repeated tap gives a running loop a fresh
        // 150 checks without starting a second loop, since the flag is already true.
        wechatpayRespCheckedTimes = 0;
        if (!wechatpayScanning) {
            wechatpayScanning = true;
            scanWechatpay();
        }
    }

    /**
     * Like scanAlipay, but it checks initialPayId and replies to wechatpayRespHandler; an
     * exception inside the task sends no message and polling stops.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    CheckoutWechatpaySynNoticeWS ws = new CheckoutWechatpaySynNoticeWS();
                    String response = ws.request(context, initialPayId);
                    Message msg = new Message();
                    MsgWrapper.wrap(response, msg);
                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Setting the flag before the delay keeps wechatpayClicked from starting a second loop during
     * the 2 s wait. Like rescanAlipay, the Handler uses the calling thread's looper and the
     * counter rises before the check runs.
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

    /**
     * Unlike PullThread it prepares no Looper, because it only sends one message to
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
     * Posts an empty parameter map to LesConst.WEB_SERVICE_ROOT + "/app/prepay"; the reply is
     * expected to carry "pay_id". If the request throws, msg keeps its default values.
     */
    private void pullPrepayData(Message msg) {
        try {
            Map params = new HashMap();
            RequestWS server = new RequestWS();
            String response = server.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/prepay");
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * call alipay sdk pay. 调用SDK支付
     *
     */
    private void alipay() {
        // Both optType and initialPayId must be set, even though only optType goes into the Alipay
        // order map.
        if (Utils.isNullOrEmpty(optType) || Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(MyItemsActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // 签约前处理
        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }

    /**
     * get the pay info of order.
     *
     */
    private Map<String, String> getAlipayOrderInfo() {
        // The order holds only the subject and, when set, optType as "pc"; the server signs it in
        // alipaySign.
        Map<String, String> map = new HashMap<String, String>();
        map.put("subject", subject);
        if (optType != null) {
            map.put("pc", optType);
        }
        return map;
    }

    /**
     * Runs the signing request off the main thread and sends the reply to alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        new Thread() {
            public void run() {
                String response = new CheckoutAlipaySignWS().request(MyItemsActivity.this, orderInfoMap);

                Message msg = new Message();
                MsgWrapper.wrap(response, msg);
                alipaySignHandler.sendMessage(msg);
            }
        }.start();
    }

    private void alipaySigned(Bundle data) {
        final String orderInfo = data.getString("order_info");
        // paymentId is overwritten before it is checked, so a failed signing reply replaces any
        // earlier value.
        paymentId = data.getString("payment_id");
        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(MyItemsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(MyItemsActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderInfo, true);

                // The SDK result string goes to alipayHandler, which starts the backend check
                // whatever the result says.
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
     * The parameter shadows the paymentId field, so the Alipay branch passes paymentId and the
     * WeChat branch passes initialPayId.
     */
    private void savePayment(final String paymentId) {
        new Thread() {
            public void run() {
                Message msg = new Message();
                pushData(msg, paymentId);
                savePaymentHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * optItemTag is the item last tapped, initialPayId is the prepay id, and wechatpayScanning is
     * true while a WeChat poll is running or pending.
     */
    private JSONObject optItemTag = null;
    private String initialPayId = null;
    private boolean wechatpayScanning = false;
    /**
     * Runs on a worker thread and reads optItemTag and timeKey when the save runs, so it uses
     * whichever item and time were picked last. If optItemTag is null or the request throws, msg
     * keeps its default values and savePaymentHandler takes its failure path.
     */
    private void pushData(Message msg, String paymentId) {
        try {
            String itemId = optItemTag.getString("id");
            Map<String, String> params = new HashMap<String, String>();
            params.put("payment_id", paymentId);
            params.put("item_id", itemId);
            params.put("expire_time_key", timeKey);
            try {
                UpdateBillboardWS ws = new UpdateBillboardWS();
                String response = ws.request(MyItemsActivity.this, params);
                MsgWrapper.wrap(response, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
