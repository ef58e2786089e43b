/*
 * Shows the orders for the product id passed as pro_id, grouped by status tabs with per-status
 * counts, and lets the user page through them, change an order's status and pay by Alipay or a
 * WeChat web page. Each network call runs on a worker thread or the ten-thread executor, wraps its
 * reply into a Message with MsgWrapper and posts it to a handler built in onCreate, which updates
 * the views. The adapter's JSON item array is the shared list state: paging appends to it, while
 * status changes, payment results and onResume edit its rows in place. Handlers must exist before
 * the threads that post to them start.
 */
package com.xyz.together.profile.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonOrdersToAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersToActivity extends ListActivityBase implements OnScrollListener {
    /**
     * Kept as a field so anonymous handlers, listeners and worker threads can pass this activity
     * as the Context for web-service calls and dialogs.
     */
    private final Context context = this;

    /**
     * Status filter sent as the status parameter of list requests; null or empty selects the all
     * tab, otherwise it equals the tag of one tab view. Set from the filter_type extra in onCreate
     * and from the clicked tab's tag.
     */
    private String filterType;
    private Handler moreResultsHandler;

    /**
     * Added as the list footer, so its position equals the adapter's row count; reaching that
     * position while idle triggers the next page. moreResultsHandler hides it once a page reply
     * arrives.
     */
    private View loadMoreView; //loadMoreView是提示loading条
    private ListView listViewView;

    private TextView allOrdersTabView;
    private TextView unpayOrdersTabView;
    private TextView predeliverOrdersTabView;
    private TextView deliveringOrdersTabView;
    private TextView finishedOrdersTabView;
    private TextView cancelledOrdersTabView;

    //列表
    private LinearLayout resultListLoadingBoxView;
    private LinearLayout resultListBoxView;
    private LinearLayout noResultsFoundBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;

    /**
     * Saving indicator for manageOrder; manageOrderHandler cancels it before looking at the reply,
     * so it closes on success and failure alike.
     */
    public Dialog loadingDialog;
    /**
     * Opened on a tab click and cancelled by respHandler when the list reply arrives; respHandler
     * checks it for null because the first load in onCreate runs without it.
     */
    public Dialog loadingTabDialog;

    private ImageView backBtnView;
    private TextView pageTitleView;
    private ImageView refreshBtnView;
    private Button exploreBtnView;
    /**
     * Product id from the pro_id extra; sent with every list and stats request and handed on when
     * the refresh button reopens the screen.
     */
    private String proId;

    //物流配置
    private Handler manageOrderHandler;
    /**
     * Receives the reply of the plat_fee status update started by updateOrderPayed.
     */
    private Handler updOrderHandler;
    /**
     * Created on the first confirmation and reused afterwards; its button listeners are replaced
     * on every call so they act on the latest order.
     */
    private CommonDialog confirmManageOrderDialogView;

    //支付相关
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Values of msg.what for alipayHandler; SDK_PAY_FLAG is posted when PayTask.pay returns.
     */
    private static final int SDK_CHECK_FLAG = 2;

    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;

    private Handler wechatpayRespHandler;
    /**
     * True while a WeChat polling chain is running: set when polling starts or is rescheduled,
     * cleared at the start of each reply, so a repeated click does not start a second chain.
     */
    private boolean wechatpayScanning = false;

    /**
     * Runs the payment-status polling requests for both channels; the other requests here use
     * their own threads.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Payment subject sent in the Alipay sign request; loaded from R.string.tx_subject in
     * onCreate.
     */
    private String subject = "";
    /**
     * Payment id returned by the Alipay sign reply and used by every later Alipay status poll.
     */
    public String paymentId = "";

    /**
     * Null until the first list reply that carries rows; replaced on each full reload, while
     * paging and status updates change its item array directly.
     */
    private JsonOrdersToAdapter adapter;

    /**
     * Total number of matching orders reported by the last full reload; loadMore requests nothing
     * once the rows shown reach it.
     */
    private int itemCount = 0;
    /**
     * Cleared when a page returns fewer rows than LesConst.TOP_15, and set again on each full
     * reload.
     */
    private boolean hasMore = true;
    /**
     * Guards against overlapping page requests: set in onScrollStateChanged and cleared by
     * moreResultsHandler, or by loadMore when there is nothing to fetch.
     */
    private boolean loading = false;
    private int visibleItemCount;

    private Handler respHandler;
    private Handler statsHandler;
    /**
     * Last parsed status counts; kept when a later reply has none or fails to parse, so the
     * previous counts are shown again.
     */
    JSONArray orderStats = null;//订单统计

    /**
     * Both counters are static, so they are shared by every instance of this screen; each one is
     * reset to 0 when a new payment on its channel starts polling.
     */
    private static int alipayRespCheckedTimes;
    private static int wechatpayRespCheckedTimes;
    /**
     * Upper bound for the reschedules of one polling chain: a chain starts with its counter at 0
     * and rescans only while it is below 150, so at most 151 status requests separated by 2-second
     * gaps, about five minutes of delays in all.
     */
    private static final int maxPayRespCheckTimes = 150;

    /**
     * Reads the pro_id and filter_type extras, wires the buttons and tabs, highlights the tab for
     * filterType, adds the paging footer and marks the order check flag, then builds the handlers.
     * The list, stats and paging handlers are assigned before PullThread starts because that
     * thread posts to respHandler; the others are only posted to after a user action or a payment
     * reply.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        Intent intent = getIntent();
        if (intent != null) {
            proId = Utils.toStringValue(intent.getStringExtra("pro_id"), null);

            filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), null);
        }

        subject = getResources().getString(R.string.tx_subject);
        backBtnView = findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        pageTitleView = findViewById(R.id.pageTitle);
        pageTitleView.setText(getString(R.string.man_orders));

        resultListLoadingBoxView = findViewById(R.id.resultListLoadingBox);
        resultListBoxView = findViewById(R.id.resultListBox);
        noResultsFoundBoxView = findViewById(R.id.noResultsFoundBox);

        exploreBtnView = findViewById(R.id.exploreBtn);
        exploreBtnView.setOnClickListener(activityListener);

        allOrdersTabView = findViewById(R.id.allOrdersTab);
        allOrdersTabView.setOnClickListener(activityListener);
        // Only the tab whose tag equals filterType is highlighted, and the all tab when no filter
        // was passed; equals on a null filterType returns false, so no status tab matches then.
        if (Utils.isNullOrEmpty(filterType)) {
            allOrdersTabView.setTypeface(allOrdersTabView.getTypeface(), Typeface.BOLD);
            allOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            allOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        unpayOrdersTabView = findViewById(R.id.unpayOrdersTab);
        unpayOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(unpayOrdersTabView.getTag()).equals(filterType)) {
            unpayOrdersTabView.setTypeface(unpayOrdersTabView.getTypeface(), Typeface.BOLD);
            unpayOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            unpayOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        predeliverOrdersTabView = findViewById(R.id.predeliverOrdersTab);
        predeliverOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(predeliverOrdersTabView.getTag()).equals(filterType)) {
            predeliverOrdersTabView.setTypeface(predeliverOrdersTabView.getTypeface(), Typeface.BOLD);
            predeliverOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            predeliverOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        deliveringOrdersTabView = findViewById(R.id.deliveringOrdersTab);
        deliveringOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(deliveringOrdersTabView.getTag()).equals(filterType)) {
            deliveringOrdersTabView.setTypeface(deliveringOrdersTabView.getTypeface(), Typeface.BOLD);
            deliveringOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            deliveringOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        finishedOrdersTabView = findViewById(R.id.finishedOrdersTab);
        finishedOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(finishedOrdersTabView.getTag()).equals(filterType)) {
            finishedOrdersTabView.setTypeface(finishedOrdersTabView.getTypeface(), Typeface.BOLD);
            finishedOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            finishedOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        cancelledOrdersTabView = findViewById(R.id.cancelledOrdersTab);
        cancelledOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(cancelledOrdersTabView.getTag()).equals(filterType)) {
            cancelledOrdersTabView.setTypeface(cancelledOrdersTabView.getTypeface(), Typeface.BOLD);
            cancelledOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            cancelledOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        //监听
        listViewView = getListView();
        // The footer is inflated without a parent; its loading image starts its animation once
        // here.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        View imgView = loadMoreView.findViewById(R.id.loadingImg);
        imgView.startAnimation(animation);

        // Added before any adapter exists, so the footer sits at the position right after the last
        // order row.
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);

        listViewView.setOnItemClickListener(itemClickListener);

        refreshBtnView = findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        loadFailedBoxView = findViewById(R.id.loadFailedBox);
        loadFailedTextView = findViewById(R.id.loadFailedText);

        //设置缓存已读标识
        String userId = Utils.readFile("last_login.together.ini");
        if (!Utils.isNullOrEmpty(userId)) {
            JSONObject statsObj = AppConst.userState.getStatsObj();
            if (statsObj != null) {
                try {
                    statsObj.put(userId + AppConst.ORDER_CHECK, LesConst.YES);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //列表
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                resultListLoadingBoxView.setVisibility(View.GONE);
                if (loadingTabDialog != null) loadingTabDialog.cancel();
                try {
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {

                        readInitialResults(data);

                    } else {
                        if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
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
        // Reply to a counts-only request; only a successful reply changes the tab labels, and
        // failures and exceptions leave them as they are.
        statsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {
                        readStatsResults(data);
                    } else {
                        if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
                            return;
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        // Reply to a page request. The footer is hidden and loading cleared first, so the next
        // scroll to the end can request again even after a failure. Failures are reported in
        // order: login prompt, the server's ERROR_500 message if present, then a generic
        // connection message.
        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {
                        listMoreResults(data);
                    } else {
                        if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
                            popupLoginWindow(null);
                            return;
                        }

                        String errMsg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errMsg)) {
                            Toast.makeText(OrdersToActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(OrdersToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    Toast.makeText(OrdersToActivity.this, getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Without a login no list request is made.
        if (AppConst.userState.isLoggedIn()) {
            new PullThread().start();//开启线程
        }

        //物流配置
        manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {
                        String orderId = data.getString("order_id");
                        String status = data.getString("new_status"), statusText = "";
                        if (data.containsKey("new_status_text"))
                            statusText = data.getString("new_status_text");

                        updateOrderStatus(orderId, status, statusText);
                        //订单统计数量刷新
                        new PullStatsThread().start();
                    } else {
                        if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
                            popupLoginWindow(null);
                            return;
                        }

                        String errMsg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errMsg)) {
                            Toast.makeText(OrdersToActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(OrdersToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    Toast.makeText(OrdersToActivity.this, getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Success triggers only a counts refresh, since updateOrderPayed already changed the row
        // locally before sending the request.
        updOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {
                        //订单统计数量刷新
                        new PullStatsThread().start();
                    } else {
                        if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
                            popupLoginWindow(null);
                            return;
                        }

                        String errMsg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errMsg)) {
                            Toast.makeText(OrdersToActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(OrdersToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    Toast.makeText(OrdersToActivity.this, getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        //支付宝付款相关
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG:
                            alipayRespCheckedTimes = 0;
                            scanAlipay();
                            break;
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(OrdersToActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };
        // Reply to the sign request; success hands the signed order info to alipaySigned, anything
        // else shows a signing-failed toast.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {
                        alipaySigned(data);
                    } else {
                        Toast.makeText(OrdersToActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };
        // Handles one Alipay status poll. An empty payment field, a failed reply or an exception
        // counts as not yet paid and schedules another poll while the counter is below
        // maxPayRespCheckTimes; after that polling stops without any message.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {
                        String paymentInf = data.getString("payment"), payVal = "", payFeeVal = "";
                        if (Utils.isNullOrEmpty(paymentInf)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) rescanAlipay();
                        } else {
                            // The payment string is split on LesConst.VALUE_SP and fields 1 and 3
                            // are compared: a split like [p, 20, q, 20] marks the order paid,
                            // while [p, 20, q, 18] shows a warning whose button closes the screen.
                            // Fewer than four fields throws, and the catch polls again.
                            String[] spax = paymentInf.split(LesConst.VALUE_SP);
                            payVal = spax[1];
                            payFeeVal = spax[3];
                            if (!payVal.equals(payFeeVal)) {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                updateOrderPayed();
                            }
                        }
                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) rescanAlipay();
                    }

                } catch (Exception e) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) rescanAlipay();
                }
            }
        };

        //微信付款相关
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                wechatpayScanning = false;
                try {
                    int errCode = msg.what;
                    Bundle data = msg.getData();
                    if (errCode == LesConst.YES) {
                        String paymentInf = data.getString("payment"), payVal = "", payFeeVal = "";
                        if (Utils.isNullOrEmpty(paymentInf)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) rescanWechatpay();
                        } else {
                            String[] spax = paymentInf.split(LesConst.VALUE_SP);
                            payVal = spax[1];
                            payFeeVal = spax[3];
                            if (!payVal.equals(payFeeVal)) {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                updateOrderPayed();
                            }
                        }

                    } else {
                        if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) rescanWechatpay();
                    }

                } catch (Exception e) {

                    if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) rescanWechatpay();
                }
            }
        };
    }

    /**
     * Starts the Alipay flow: alipay checks that an order is selected, then requests a signed
     * order string from the server.
     */
    @Override
    public void alipayClicked() {
        alipay();
    }

    /**
     * Opens the WeChat H5 payment page in WebPageActivity with the order, payer and pay ids in its
     * query string, then polls the server in the background.
     */
    @Override
    public void wechatpayClicked() {
        //微信H5付款
        String _url = getResources().getString(R.string.wechat_pay_web_link)+"?order_id=" + orderIdPaying + "&pay_type=order&payer_id="+AppConst.userState.getUserId()+"&pay_id="+initialPayId;
        Bundle _data = new Bundle();
        _data.putString("url", _url);
        _data.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent _intent = new Intent(this, WebPageActivity.class);
        _intent.putExtras(_data);
        startActivity(_intent);

        //后台轮询
        wechatpayRespCheckedTimes = 0;
        // The counter is reset even when a chain is already running, which gives that chain a full
        // new set of retries instead of starting a second one.
        if (!wechatpayScanning) {
            wechatpayScanning = true;
            scanWechatpay();
        }
    }

    //支付开始 ↓
    private void scanAlipay() {
        // Queues one status request for paymentId on the executor; the reply goes to
        // alipayRespHandler, which decides whether to poll again.
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
                    Message message = new Message();
                    MsgWrapper.wrap(response, message);
                    alipayRespHandler.sendMessage(message);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Schedules the next poll 2 seconds later on the Looper of the calling thread and counts it.
     * With the counter at 149 this is the last reschedule: the next unpaid reply sees 150 and
     * stops.
     */
    private void rescanAlipay() {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                scanAlipay();
            }
        };
        handler.postDelayed(r, 2000);

        alipayRespCheckedTimes++;
    }

    private void alipay() {
        // With no order selected a warning is shown and the screen closes when it is confirmed.
        if (TextUtils.isEmpty(orderIdPaying)) {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("需要选择商品")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();

            return;
        }

        //准备请求参数
        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }

    /**
     * Builds the sign request parameters: the subject, and the selected order id prefixed with the
     * text order, so order id 37 gives order37.
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfoMap = new HashMap<String, String>();
        orderInfoMap.put("subject", this.subject);
        orderInfoMap.put("pc", "order" + orderIdPaying);

        return orderInfoMap;
    }

    /**
     * 签名请求
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        // The request runs on its own thread because it blocks on the network; its reply goes to
        // alipaySignHandler.
        Thread thread = new Thread() {
            public void run() {
                String response = new CheckoutAlipaySignWS().request(context, orderInfoMap);
                Message message = new Message();
                MsgWrapper.wrap(response, message);
                alipaySignHandler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Stores the returned payment_id for polling and launches the Alipay SDK with the signed
     * order_info; either field missing aborts with a toast. paymentId is overwritten even when the
     * check then fails.
     */
    private void alipaySigned(final Bundle data) {
        final String orderInfo = data.getString("order_info");
        paymentId = data.getString("payment_id");
        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(OrdersToActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and
                // hands its result to alipayHandler; the second argument asks the SDK to show its
                // loading indicator.
                PayTask alipay = new PayTask(OrdersToActivity.this);
                //调用支付宝支付接口
                String result = alipay.pay(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        new Thread(payRunnable).start();
    }
    //支付结束 ↑

    //向后台查询微信支付结果
    private void scanWechatpay(){
        // Queues one WeChat status request for initialPayId, the same pay id sent in the payment
        // page URL; the reply goes to wechatpayRespHandler.
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
                    Message message = new Message();
                    MsgWrapper.wrap(response, message);
                    wechatpayRespHandler.sendMessage(message);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Marks the chain as running, schedules the next poll 2 seconds later and counts it; the bound
     * check lives in wechatpayRespHandler.
     */
    private void rescanWechatpay() {
        wechatpayScanning = true;
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                scanWechatpay();
            }
        };
        handler.postDelayed(r, 2000);

        wechatpayRespCheckedTimes++;
    }

    //获取商品的订单
    private void pullData(Message msg, int s) {
        // Fills msg with one page of orders for proId and filterType starting at row s, with
        // LesConst.TOP_15 as page size. A thrown exception is only printed, leaving msg as it was,
        // and the caller still posts it.
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("pro_id", proId);
            params.put("status", "" + filterType);
            params.put("s", "" + s);
            params.put("l", "" + LesConst.TOP_15);

            RequestWS requestWS = new RequestWS();
            String response = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/product");
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //订单数量统计请求
    private void pullStatsData(Message msg, int s) {
        // Asks the same endpoint with only pro_id and the page size LesConst.TOP_0, the request
        // used for refreshing tab counts; neither status nor s is sent.
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("pro_id", proId);
            params.put("l", "" + LesConst.TOP_0);

            RequestWS requestWS = new RequestWS();
            String response = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/product");
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //订单一级状态数量统计
    private void readStatsResults(Bundle data) {
        // Rebuilds each tab label as its text from Utils.getTabRawText plus a count: each starts
        // at (0), then takes the val of the first stats row whose key matches its tag ignoring
        // case. For example a row {key: X, val: 4} turns the tab tagged x into Label(4). Rows that
        // fail to read are skipped.
        String orderStatsStr = data.getString("orderStats");
        if (!Utils.isNullOrEmpty(orderStatsStr)) {
            try {
                orderStats = new JSONArray(orderStatsStr);

            } catch (Exception e) {
            }
        }

        List<TextView> statsTabViews = new ArrayList<TextView>();
        statsTabViews.add(allOrdersTabView);
        statsTabViews.add(unpayOrdersTabView);
        statsTabViews.add(predeliverOrdersTabView);
        statsTabViews.add(deliveringOrdersTabView);
        statsTabViews.add(finishedOrdersTabView);
        statsTabViews.add(cancelledOrdersTabView);

        for (TextView view : statsTabViews) {
            view.setText(Utils.getTabRawText(view) + "(0)");
        }

        if (orderStats != null && orderStats.length() > 0) {
            for (TextView view : statsTabViews) {
                String statsType = (String) view.getTag();
                JSONObject _rowObj = null;
                for (int r = 0; r < orderStats.length(); r++) {
                    try {
                        _rowObj = orderStats.getJSONObject(r);
                        if (_rowObj.getString("key").equalsIgnoreCase(statsType)) {
                            view.setText(Utils.getTabRawText(view) + "(" + _rowObj.getString("val") + ")");
                            break;
                        }
                    } catch (Exception e) { }
                }
            }
        }
    }

    //显示全部订单
    private void readInitialResults(Bundle data) {
        // Replaces the whole list with a fresh first page: old rows are cleared, itemCount and
        // hasMore are reset, and the empty box shows when the count is 0. A new adapter is made
        // only when rows are present, and tab counts are read from the same reply.
        loadFailedBoxView.setVisibility(View.GONE);
        resultListBoxView.setVisibility(View.VISIBLE);

        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
        }

        itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        hasMore = true;

        if (itemCount == 0) noResultsFoundBoxView.setVisibility(View.VISIBLE);
        else noResultsFoundBoxView.setVisibility(View.GONE);

        String dataStr = data.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(dataStr)) {
            resultListBoxView.setVisibility(View.VISIBLE);
            initAdapter(dataStr);
            this.setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        readStatsResults(data);
    }

    //初始化订单数据
    private void initAdapter(String dataStr) {
        // Wraps the JSON rows in a new adapter whose row buttons use orderOptActivityListener;
        // text that does not parse keeps the previous adapter.
        try {
            if (!Utils.isNullOrEmpty(dataStr)) {
                JSONArray itemArr = new JSONArray(dataStr);
                adapter = new JsonOrdersToAdapter(context, R.layout.order_item_to, itemArr, orderOptActivityListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //追加更多订单数据
    private void listMoreResults(Bundle data) {
        // Appends a page to the adapter's array. A page with fewer rows than LesConst.TOP_15 ends
        // paging by clearing hasMore, so no further request is made even if itemCount is larger.
        String dataStr = data.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(dataStr)) {
            try {
                JSONArray itemArr = new JSONArray(dataStr);
                // New rows are appended to the adapter's own array; notifyDataSetChanged is
                // called after the loop.
                JSONArray adapterArr = adapter.getItemArr();
                for (int j = 0; j < itemArr.length(); j++) {
                    adapterArr.put(itemArr.getJSONObject(j));
                }
                adapter.notifyDataSetChanged();

                if (itemArr.length() < LesConst.TOP_15) hasMore = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /////////////////////////////////////////////

    private int visibleLastIndex = 0;   //最后的可视项索引

    //滚动的回调方法
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Tracks the position of the last visible row; first row 25 with 6 visible gives 30, which
        // is the footer when the adapter holds 30 orders.
        this.visibleItemCount = visibleItemCount;

        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    //滑到底部后自动加载，判断listView已经停止滚动并且最后可视的条目等于adapter的条目
    //为防止重复加载数据   loading=false  才可以
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // adapter is only set once a list reply with data arrives; a scroll state change before
        // that is ignored.
        int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
        // The footer's position is one past the last order row, so paging starts only when the
        // list is idle with the footer as its last visible row and no request pending.
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
            // loading is set before loadMore, which clears it again when there is nothing left
            // to fetch; otherwise it blocks further loads until a reply arrives.
            loading = true;
            loadMore(lastIndex);
        }
    }

    /**
     * Requests the page starting at row start, which is the current row count: with 30 rows shown
     * and itemCount 42 it fetches from row 30, while at 42 rows or after a short page it only
     * clears loading.
     */
    public void loadMore(final int start) {
        if (start < itemCount && hasMore) {
            loadMoreView.setVisibility(View.VISIBLE);

            Thread thread = new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg, start);
                    moreResultsHandler.sendMessage(msg);
                }
            };
            thread.start();

        } else {
            loading = false;
        }
    }

    ////////////////////////////////////////////

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Opens OrderToActivity for the tapped row, taking the order id from the ObjectHolder in
        // the row view's tag; a view without such a tag ends in the catch and opens nothing.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                String orderId = "" + ((ObjectHolder) view.getTag()).itemObj.get("id");

                Bundle _data = new Bundle();
                _data.putString("order_id", orderId);
                Intent _intent = new Intent(OrdersToActivity.this, OrderToActivity.class);
                _intent.putExtras(_data);
                startActivity(_intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ////////////////////////////////////////////
    private View.OnClickListener activityListener = new View.OnClickListener() {
        // Dispatches on the clicked view's id: back, a status tab, an order status button, refresh
        // or explore.
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
                return;
            } else if (R.id.allOrdersTab == v.getId() ||
                    R.id.unpayOrdersTab == v.getId() ||
                    R.id.predeliverOrdersTab == v.getId() ||
                    R.id.deliveringOrdersTab == v.getId() ||
                    R.id.finishedOrdersTab == v.getId() ||
                    R.id.cancelledOrdersTab == v.getId()
                    ) {
                // A tab click resets all six tabs' styling, highlights the clicked one, takes its
                // tag as the new filter and reloads from row 0 behind a loading dialog that
                // respHandler closes.
                List<TextView> tabViews = new ArrayList<>();
                tabViews.add(allOrdersTabView);
                tabViews.add(unpayOrdersTabView);
                tabViews.add(predeliverOrdersTabView);
                tabViews.add(deliveringOrdersTabView);
                tabViews.add(finishedOrdersTabView);
                tabViews.add(cancelledOrdersTabView);

                for (TextView _tab : tabViews) {
                    _tab.setBackgroundResource(0);
                    _tab.setTypeface(null, Typeface.NORMAL);
                    _tab.setTextColor(getResources().getColor(R.color.light_black));
                }
                v.setBackgroundResource(R.drawable.border_bottom_app_color);
                ((TextView) v).setTypeface(null, Typeface.BOLD);
                ((TextView) v).setTextColor(getResources().getColor(R.color.app_color));

                filterType = (String) v.getTag();
                new PullThread().start();
                loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
                loadingTabDialog.show();

                return;

            } else if (R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()) {

                //物流状态变更
                String orderId = (String) v.getTag();

                // The order id comes from the button's tag; received maps to
                // LesConst.ORDER_FINISHED and cancel to LesConst.ORDER_CANCELED, and the button
                // text is quoted in the confirmation.
                String orderStatus = "";
                if (R.id.orderReceivedBtn == v.getId()) {
                    orderStatus = LesConst.ORDER_FINISHED + "";

                } else if (R.id.cancelOrderBtn == v.getId()) {
                    orderStatus = LesConst.ORDER_CANCELED + "";
                }
                String tipText = ((TextView) v).getText().toString();

                confirmManageOrder(orderId, orderStatus, tipText);

                return;
            } else if (R.id.refreshBtn == v.getId()) {
                // Refreshing opens a new copy of this screen with the same pro_id and filter_type
                // extras and closes this one.
                Intent _intent = new Intent(OrdersToActivity.this, OrdersToActivity.class);
                _intent.putExtra("pro_id", proId);
                _intent.putExtra("filter_type", filterType);
                startActivity(_intent);
                finish();
                return;

            } else if (R.id.exploreBtn == v.getId()) {
                // Opens the main tab screen on tab0; this screen is not finished.
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab0");
                Intent _intent = new Intent(OrdersToActivity.this, TabMainActivity.class);
                _intent.putExtras(bundle);
                startActivity(_intent);
                return;
            }

        }
    };

    ////////////////////////////////////////////
    //*************物流配置☟*************
    //二次确认
    private void confirmManageOrder(final String orderId, final String orderStatus, String tipText) {
        // The inflated layout is used only when the dialog is first created; later calls reuse
        // that dialog and just set its text and listeners. The text is R.string.are_you_confirm
        // with # replaced by the button text.
        View confirmDialogLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (confirmManageOrderDialogView == null) confirmManageOrderDialogView = new CommonDialog(context, confirmDialogLayout);

        TextView tipTextView = confirmManageOrderDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.are_you_confirm).replace("#", tipText));

        TextView actConfirmView = confirmManageOrderDialogView.findViewById(R.id.actConfirm);
        actConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmManageOrderDialogView.dismiss();
                manageOrder(orderId, orderStatus);
            }
        });

        TextView actCancelView = confirmManageOrderDialogView.findViewById(R.id.actCancel);
        actCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmManageOrderDialogView.dismiss();
            }
        });

        confirmManageOrderDialogView.show();
    }


    /**
     * Shows the saving dialog and posts order_id and order_status to the update endpoint on a
     * worker thread; manageOrderHandler applies the result.
     */
    public void manageOrder(final String orderId, final String orderStatus) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        Thread thread = new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId);
                params.put("order_status", orderStatus);

                RequestWS requestWS = new RequestWS();
                String response = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                Message message = new Message();
                MsgWrapper.wrap(response, message);
                manageOrderHandler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Marks the row for orderIdPaying as payed after a confirmed payment. When orderUpd is
     * plat_fee the row is also set to the unpaid status locally, and the same change is sent to
     * the server for orderIdUpd, with the reply going to updOrderHandler.
     */
    private void updateOrderPayed() {

        try {
            JSONArray itemArr = adapter.getItemArr();
            if (itemArr != null) {
                for (int ti = 0; ti < itemArr.length(); ti++) {
                    JSONObject order = itemArr.getJSONObject(ti);
                    if (orderIdPaying.equals(order.getString("id"))) {
                        order.put("payed", "" + LesConst.YES);
                        if("plat_fee".equalsIgnoreCase(orderUpd)){
                            order.put("status", "" + LesConst.ORDER_UNPAY);
                            order.put("status_text", getResources().getString(R.string.unpay));
                        }

                    }
                }
            }

            adapter.notifyDataSetChanged();


        } catch (Exception e) {
            e.printStackTrace();
        }

        if("plat_fee".equalsIgnoreCase(orderUpd)) {
            Thread thread = new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("order_id", orderIdUpd);
                    params.put("payed", "" + LesConst.YES);
                    params.put("order_status", "" + LesConst.ORDER_UNPAY);

                    RequestWS requestWS = new RequestWS();
                    String response = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                    Message message = new Message();
                    MsgWrapper.wrap(response, message);
                    updOrderHandler.sendMessage(message);
                }
            };
            thread.start();
        }
    }

    /**
     * Sets status and status_text on every row whose id equals orderId, then redraws the list; a
     * null adapter ends in the catch.
     */
    @Override
    public void updateOrderStatus(String orderId, String status, String statusText) {
        try {
            JSONArray itemArr = adapter.getItemArr();
            if (itemArr != null) {
                for (int ti = 0; ti < itemArr.length(); ti++) {
                    JSONObject order = itemArr.getJSONObject(ti);
                    if (orderId.equals(order.getString("id"))) {
                        order.put("status", status);
                        order.put("status_text", statusText);
                    }
                }
            }

            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //*************物流配置☝*************
    class PullThread extends Thread {
        /**
         * Loads the first page (row 0) for the current filter and posts it to respHandler.
         */
        public void run() {
            Message message = new Message();
            pullData(message, 0);
            respHandler.sendMessage(message);
        }
    }

    //订单一级状态统计线程
    class PullStatsThread extends Thread {
        /**
         * Fetches only the tab counts and posts them to statsHandler.
         */
        public void run() {
            Message message = new Message();
            pullStatsData(message, 0);
            statsHandler.sendMessage(message);
        }
    }

    /**
     * Each return to this screen, including the first start, re-applies any pending orderUpd
     * change to the listed rows.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateOrderSet();
    }

    /**
     * Maps orderUpd to a new status for the row with id orderIdUpd: payed_certification gives
     * ORDER_PREPARING, transfered_certification gives ORDER_DELIVERING, and plat_fee or guarantee
     * give ORDER_UNPAY; other values change nothing. Before the first list reply the adapter is
     * null, so the call ends in the catch.
     */
    public void updateOrderSet() {
        try {
            String orderId = orderIdUpd;
            String orderUpd0 = orderUpd;

            JSONArray itemArr = adapter.getItemArr();
            if (itemArr != null && !Utils.isNullOrEmpty(orderId) && !Utils.isNullOrEmpty(orderUpd0)) {
                for (int ti = 0; ti < itemArr.length(); ti++) {
                    JSONObject order = itemArr.getJSONObject(ti);
                    if (orderId.equals(order.getString("id"))) {
                        if ("payed_certification".equalsIgnoreCase(orderUpd0)) {

                            order.put("status", "" + LesConst.ORDER_PREPARING);
                            order.put("status_text", getResources().getString(R.string.order_action_0));
                        }else if ("plat_fee".equalsIgnoreCase(orderUpd0)) {

                            order.put("status", "" + LesConst.ORDER_UNPAY);
                            order.put("status_text", getResources().getString(R.string.unpay));
                        }else if ("transfered_certification".equalsIgnoreCase(orderUpd0)) {
                            order.put("status", "" + LesConst.ORDER_DELIVERING);
                            order.put("status_text", getResources().getString(R.string.delivering));
                        }else if ("guarantee".equalsIgnoreCase(orderUpd0)) {
                            order.put("status", "" + LesConst.ORDER_UNPAY);
                            order.put("status_text", getResources().getString(R.string.unpay));
                        }
                    }
                }
            }

            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
