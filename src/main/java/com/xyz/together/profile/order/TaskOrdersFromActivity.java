/*
 * Shows the signed-in user's task orders, filtered by status tab, and lets the user page through,
 * open, cancel, finish, reactivate, delete and pay for them. Background threads call the order web
 * services and send their wrapped responses to handlers created in onCreate, which update the
 * shared adapter's JSON array and the tab counts. Paging depends on itemCount, hasMore and
 * loading, which are set by the first page and then read by the scroll callbacks. Paying through
 * Alipay runs signing, then the Alipay SDK, then polling; paying through WeChat opens a web page
 * and then polls. Polling runs every two seconds for at most maxPayRespCheckTimes rounds, and a
 * confirmed payment marks the matching order row as paid.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonTaskOrdersFromAdapter;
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
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.user.UserHomeActivity;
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

public class TaskOrdersFromActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    /**
     * Holds the activity itself so that the anonymous listeners and worker threads below can pass
     * a Context to dialogs, intents and web service calls.
     */
    private final Context context = this;
    
    // 接收线程池
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
    
    /**
     * Message code that the Alipay SDK thread in alipaySigned sends to alipayHandler once
     * PayTask.pay returns; receiving it starts payment polling.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Message code that alipayHandler answers with a toast showing msg.obj.
     */
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Payment subject sent to the signing service, read from the task_subject string resource in
     * onCreate.
     */
    private String subject = "";
    /**
     * Payment id returned by the Alipay signing service; alipaySigned sets it and scanAlipay sends
     * it on every poll.
     */
    public String paymentId = "";
    /**
     * Receives the SDK_PAY_FLAG message from the Alipay SDK thread.
     */
    private Handler alipayHandler;
    /**
     * Count of Alipay polls made in the current round. It is static, so every instance of this
     * activity shares it; SDK_PAY_FLAG resets it to 0 and rescanAlipay increments it.
     */
    private static int alipayRespCheckedTimes = 0;
    /**
     * Count of WeChat Pay polls made in the current round. It is static and is reset in
     * wechatpayClicked.
     */
    private static int wechatpayRespCheckedTimes = 0;
    /**
     * Upper bound on polls per payment. With the 2000 ms delay in rescanAlipay and
     * rescanWechatpay, 150 rounds give roughly 300 seconds of waiting, plus the time of each
     * request.
     */
    private static final int maxPayRespCheckTimes = 150;
    
    /**
     * Order status used as the "status" filter when fetching orders. It must equal the tag of one
     * tab, because both tab highlighting and the delete count update compare it with tab tags.
     */
    private String filterType = "2";
    private ImageView backBtnView;
    private LinearLayout resultListBoxView;
    private LinearLayout loadFailedBoxView;
    private LinearLayout noResultsFoundBoxView;
    private LinearLayout resultListLoadingBoxView;
    private TextView loadFailedTextView;
    private Button exploreBtnView;
    /**
     * Handles the first page of results, sent by PullThread.
     */
    private Handler respHandler;
    /**
     * Handles the result of delItem.
     */
    private Handler delItemHandler;
    /**
     * Handles tab counts, sent by PullStatsThread.
     */
    private Handler statsHandler;
    private ImageView refreshBtnView;
    
    /**
     * Handles the signing response that alipaySign sends.
     */
    private Handler alipaySignHandler;
    /**
     * Handles each Alipay polling response and decides whether to poll again.
     */
    private Handler alipayRespHandler;
    /**
     * Handles each WeChat Pay polling response and decides whether to poll again.
     */
    private Handler wechatpayRespHandler;
    
    // tab
    private TextView doingTabView;
    private TextView checkingTabView;
    private TextView approvedTabView;
    private TextView notApprovedTabView;
    
    /**
     * Handles each later page of results that loadMore requests.
     */
    private Handler moreResultsHandler;
    private ListView listViewView;
    /**
     * List footer with a spinning image; it is shown while a later page is loading.
     */
    private View loadMoreView;
    
    /**
     * Adapter over a JSONArray of order objects. Status changes, payment marks and deletions all
     * edit that array and then call notifyDataSetChanged.
     */
    private JsonTaskOrdersFromAdapter adapter;
    /**
     * Total number of matching orders as reported by the server in the first page; loadMore stops
     * requesting pages once the start offset reaches it.
     */
    private int itemCount = 0;
    /**
     * Set to false when a page comes back shorter than LesConst.TOP_15, and reset to true when a
     * new first page arrives.
     */
    private boolean hasMore = true;
    /**
     * Guards against starting a second page request while one is pending. onScrollStateChanged
     * sets it, and moreResultsHandler or loadMore clears it.
     */
    private boolean loading = false;
    private int visibleItemCount;
    /**
     * Last parsed status counts, a JSON array of objects with "key" and "val". It is kept between
     * responses, so a response without counts redraws the old ones.
     */
    JSONArray orderStats = null;
    
    /**
     * Declared but not assigned anywhere in this class.
     */
    private CommonDialog cancelComfirmDialogView;
    
    /**
     * Handles the result of manageOrder and updates the row with the status the server returns.
     */
    private Handler manageOrderHandler;
    /**
     * Progress dialog shown by manageOrder and cancelled by manageOrderHandler.
     */
    public Dialog loadingDialog;
    /**
     * Progress dialog shown after a tab switch and cancelled by respHandler.
     */
    public Dialog loadingTabDialog;
    /**
     * Confirmation dialog, created once and reused; confirmManageOrder rebinds its text and
     * buttons on each call.
     */
    private CommonDialog confirmManageOrderDialogView;
    
    /**
     * Handles the server update that updateOrderPayed sends after a platform fee payment.
     */
    private Handler updOrderHandler;
    
    // del item
    private CommonDialog delComfirmDialogView;
    
    /**
     * Wires the views and tabs, fetches the first page when logged in, and creates every response
     * handler. The handlers are only assigned after PullThread starts, and they receive results
     * from background threads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_task_orders);
        
        Intent intent = getIntent();
        if (intent != null) {
            // A missing or empty filter_type extra falls back to ORDER_PREPARING below. The
            // field's initial "2" survives only when there is no intent at all.
            filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), null);
        }
        if (Utils.isNullOrEmpty(filterType)) {
            filterType = LesConst.ORDER_PREPARING+"";
        }
        
        subject = getResources().getString(R.string.task_subject);
        
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        resultListLoadingBoxView = (LinearLayout) this.findViewById(R.id.resultListLoadingBox);
        
        resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
        
        noResultsFoundBoxView = (LinearLayout) this.findViewById(R.id.noResultsFoundBox);
        exploreBtnView = (Button) findViewById(R.id.exploreBtn);
        exploreBtnView.setOnClickListener(activityListener);
        
        // tab
        doingTabView = (TextView) this.findViewById(R.id.doingTab);
        doingTabView.setOnClickListener(activityListener);
        // Each tab's view tag holds its status value. The tab whose tag equals filterType is drawn
        // bold, in the app colour and with the bottom border, and the click branch of
        // activityListener restyles the tabs the same way.
        if (Utils.toStringValue(doingTabView.getTag()).equals(filterType)) {
            doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
            doingTabView.setTextColor(getResources().getColor(R.color.app_color));
            doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        checkingTabView = (TextView) this.findViewById(R.id.checkingTab);
        checkingTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(checkingTabView.getTag()).equals(filterType)) {
            checkingTabView.setTypeface(checkingTabView.getTypeface(), Typeface.BOLD);
            checkingTabView.setTextColor(getResources().getColor(R.color.app_color));
            checkingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        approvedTabView = (TextView) this.findViewById(R.id.approvedTab);
        approvedTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(approvedTabView.getTag()).equals(filterType)) {
            approvedTabView.setTypeface(approvedTabView.getTypeface(), Typeface.BOLD);
            approvedTabView.setTextColor(getResources().getColor(R.color.app_color));
            approvedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        notApprovedTabView = (TextView) this.findViewById(R.id.notApprovedTab);
        notApprovedTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(notApprovedTabView.getTag()).equals(filterType)) {
            notApprovedTabView.setTypeface(notApprovedTabView.getTypeface(), Typeface.BOLD);
            notApprovedTabView.setTextColor(getResources().getColor(R.color.app_color));
            notApprovedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        
        listViewView = getListView();
        // The footer is added before any adapter is set. Its list position therefore always equals
        // the adapter's item count, which is what onScrollStateChanged tests for.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
        
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
        
        refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
        
        // Marks the order check flag as YES in the shared user stats object, under the key of the
        // last logged-in username plus AppConst.ORDER_CHECK. Nothing happens when no username is
        // stored or the stats object is null.
        String username = Utils.readFile("last_login.together.ini");
        if (!Utils.isNullOrEmpty(username)) {
            JSONObject userStats = AppConst.userState.getStatsObj();
            if (userStats != null) {
                try {
                    userStats.put(username + AppConst.ORDER_CHECK, LesConst.YES);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Handles the first page, whether from onCreate or from a tab switch. It always hides the
        // loading box and cancels the tab dialog first, so they never stay up, even on failure.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                resultListLoadingBoxView.setVisibility(View.GONE);
                
                if (loadingTabDialog != null)
                    loadingTabDialog.cancel();
                
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        readInitialResults(bundle);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        // A response that carries LOGGED_IN ends here without any message or login
                        // popup, unlike the other handlers.
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            return;
                        } else {
                            loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch(Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };
        
        // Updates the tab counts only on success; every failure and exception is ignored.
        statsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        readStatsResults(bundle);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                        }
                    }
                } catch(Exception e) {
                }
            }
        };
        
        // Handles a later page. It hides the footer and clears loading before anything else, so a
        // failed request still lets the next scroll try again.
        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        listMoreResults(bundle);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            // The server reported a login problem, so the login window is shown
                            // instead of a toast.
                            popupLoginWindow(null);
                            return;
                        } else {
                            String errorMsg = bundle.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(errorMsg)) {
                                Toast.makeText(TaskOrdersFromActivity.this, errorMsg, 0).show();
                            } else {
                                Toast.makeText(TaskOrdersFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), 0).show();
                            }
                        }
                    }
                } catch(Exception e) {
                    Toast.makeText(TaskOrdersFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), 0).show();
                }
            }
        };
        
        // The first page is only requested for a logged-in user, and the counts arrive with it.
        // For a guest the loading box stays visible because respHandler never runs.
        if (AppConst.userState.isLoggedIn())
            new PullThread().start();
        
        // Cancels loadingDialog first; manageOrder always sets and shows it before starting its
        // thread. On success it applies the "new_status" and "new_status_text" from the response
        // to the row and refreshes the tab counts, since the order may now belong to another tab.
        manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        String orderId = bundle.getString("order_id");
                        String newStatus = bundle.getString("new_status");
                        String newStatusText = "";
                        if (bundle.containsKey("new_status_text")) {
                            newStatusText = bundle.getString("new_status_text");
                        }
                        updateOrderStatus(orderId, newStatus, newStatusText);
                        
                        // 开启统计线程
                        new PullStatsThread().start();
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        } else {
                            String errorMsg = bundle.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(errorMsg)) {
                                Toast.makeText(TaskOrdersFromActivity.this, errorMsg, 0).show();
                            } else {
                                Toast.makeText(TaskOrdersFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), 0).show();
                            }
                        }
                    }
                } catch(Exception e) {
                    Toast.makeText(TaskOrdersFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), 0).show();
                }
            }
        };
        
        // Only refreshes the tab counts on success. updateOrderPayed has already changed the row
        // locally before sending the request.
        updOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        // 开启统计线程
                        new PullStatsThread().start();
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        } else {
                            String errorMsg = bundle.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(errorMsg)) {
                                Toast.makeText(TaskOrdersFromActivity.this, errorMsg, 0).show();
                            } else {
                                Toast.makeText(TaskOrdersFromActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), 0).show();
                            }
                        }
                    }
                } catch(Exception e) {
                    Toast.makeText(TaskOrdersFromActivity.this, getResources().getString(R.string.DATA_UNLOADED), 0).show();
                }
            }
        };
        
        // On success it removes the row locally and refreshes the counts. Failures show a
        // connection toast without checking for a login problem.
        delItemHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
                        
                        String orderId = bundle.getString("order_id");
                        
                        // update display list
                        updateOrderSetDeleted(orderId);
                        
                        // 开启统计线程
                        new PullStatsThread().start();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), 0).show();
                    }
                } catch(Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), 0).show();
                }
            }
        };
        
        // The SDK_PAY_FLAG branch ignores the SDK's result string. It resets the poll counter and
        // starts polling the server for confirmation of the payment.
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch(msg.what) {
                    case SDK_PAY_FLAG: {
                        alipayRespCheckedTimes = 0;
                        scanAlipay();
                        
                        break;
                    }
                    case SDK_CHECK_FLAG: {
                        Toast.makeText(TaskOrdersFromActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                    }
                } catch(Exception e) {
                }
            }
        };
        
        // Hands a successful signing response to alipaySigned, which launches the Alipay SDK; any
        // other code shows a signing-failure toast.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        // open alipay
                        alipaySigned(bundle);
                    } else {
                        Toast.makeText(TaskOrdersFromActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                }
            }
        };
        
        // Each poll either confirms the payment or schedules another poll 2 s later while
        // alipayRespCheckedTimes is below maxPayRespCheckTimes. That happens for an empty payment
        // field, a failure code or an exception. Once the limit is reached, polling stops without
        // any message.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        String paymentData = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(paymentData)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes)
                                rescanAlipay();
                        } else {
                            // The payment record is split on LesConst.VALUE_SP, and fields 1 and 3
                            // must be equal. If they differ, a warning dialog appears, the row is
                            // not marked paid, and pressing OK finishes the activity.
                            String[] paymentDataArr = paymentData.split(LesConst.VALUE_SP);
                            if (!paymentDataArr[1].equals(paymentDataArr[3])) {
                                new AlertDialog.Builder(context).
                                    setTitle("警告").
                                    setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").
                                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        }).
                                    show();
                                return;
                            }
                            // Marks the row for orderIdPaying as paid, and also applies the
                            // platform fee status change when orderUpd is "plat_fee".
                            updateOrderPayed();
                        }
                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes)
                            rescanAlipay();
                    }
                } catch(Exception e) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes)
                        rescanAlipay();
                }
            }
        };
        
        // Follows the same rules as alipayRespHandler, but uses the WeChat Pay counter and
        // rescanWechatpay.
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle bundle = msg.getData();
                    if (code == LesConst.YES) {
                        String paymentData = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(paymentData)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
                                rescanWechatpay();
                        } else {
                            String[] paymentDataArr = paymentData.split(LesConst.VALUE_SP);
                            if (!paymentDataArr[1].equals(paymentDataArr[3])) {
                                new AlertDialog.Builder(context).
                                    setTitle("警告").
                                    setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").
                                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        }).
                                    show();
                                return;
                            }
                            updateOrderPayed();
                        }
                    } else {
                        if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
                            rescanWechatpay();
                    }
                } catch(Exception e) {
                    if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
                        rescanWechatpay();
                }
            }
        };
    }
    
    /**
     * Called when the user picks Alipay; it starts the sign-then-pay sequence for orderIdPaying.
     */
    @Override
    public void alipayClicked() {
        alipay();
    }
    
    /**
     * Opens the WeChat Pay web page for the order being paid and starts polling right away,
     * without waiting for the page to finish.
     */
    @Override
    public void wechatpayClicked() {
        String serverUrl = getResources().getString(R.string.wechat_pay_web_link);
        String payType = "order";
        String payerId = "" + AppConst.userState.getUserId();
        String payId = initialPayId;
        // For example, with orderIdPaying "57", user id 8 and initialPayId "p1", the query string
        // is "?order_id=57&pay_type=order&payer_id=8&pay_id=p1". Values are appended without URL
        // encoding.
        String url = serverUrl + "?order_id=" + orderIdPaying + "&pay_type=" + payType + "&payer_id=" + payerId + "&pay_id=" + payId;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(TaskOrdersFromActivity.this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        
        // 微信支付检查线程
        wechatpayRespCheckedTimes = 0;
        // The counter is reset before the first poll, so every WeChat payment gets the full 150
        // rounds.
        scanWechatpay();
    }
    
    /**
     * Asks the Alipay sync-notice service for the record of paymentId on the shared pool of ten
     * threads and passes the wrapped response to alipayRespHandler. An exception thrown here ends
     * up in the Future that submit returns, which is not kept, so no message is sent and no
     * further poll follows.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CheckoutAlipaySynNoticeWS scanWS = new CheckoutAlipaySynNoticeWS();
                            String response = scanWS.request(context, paymentId);
                            Message message = new Message();
                            MsgWrapper.wrap(response, message);
                            alipayRespHandler.sendMessage(message);
                        } catch(Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
    
    /**
     * Schedules the next Alipay poll 2000 ms from now and counts it immediately. The new Handler
     * uses the looper of the calling thread, which here is the thread alipayRespHandler runs on.
     */
    private void rescanAlipay() {
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        scanAlipay();
                    }
                }, 2 * 1000);
        
        alipayRespCheckedTimes ++;
    }
    
    /**
     * With no order selected, it shows a warning and finishes the activity when the user confirms.
     * Otherwise it builds the order info and requests a signature.
     */
    private void alipay() {
        if (TextUtils.isEmpty(orderIdPaying)) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
            return;
        }
        
        Map<String, String> orderInfo = getAlipayOrderInfo();
        alipaySign(orderInfo);
    }
    
    /**
     * Builds the request the signing service expects, with "subject" and "pc" keys. For example,
     * order id "57" gives pc "order57".
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> alipayOrderInfo = new HashMap<String, String>();
        alipayOrderInfo.put("subject", subject);
        alipayOrderInfo.put("pc", "order"+orderIdPaying);
        return alipayOrderInfo;
    }
    
    /**
     * Signs on a background thread because the web service call blocks, then sends the wrapped
     * response to alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        new Thread() {
            public void run() {
                CheckoutAlipaySignWS signWS = new CheckoutAlipaySignWS();
                String response = signWS.request(context, orderInfoMap);
                
                Message message = new Message();
                MsgWrapper.wrap(response, message);
                alipaySignHandler.sendMessage(message);
            }
        }.start();
    }
    
    /**
     * Stores payment_id in paymentId for later polling, then runs PayTask.pay on its own thread
     * because that call blocks until the Alipay flow ends. If either order_info or payment_id is
     * empty, it shows a signing-failure toast instead.
     */
    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        
        paymentId = bundle.getString("payment_id");
        
        if (!Utils.isNullOrEmpty(orderInfo) && !Utils.isNullOrEmpty(paymentId)) {
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(TaskOrdersFromActivity.this);
                    String result = alipay.pay(orderInfo, true);
                    
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    alipayHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Asks the WeChat Pay sync-notice service for the record of initialPayId, on the same pool and
     * with the same exception behaviour as scanAlipay.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CheckoutWechatpaySynNoticeWS scanWS = new CheckoutWechatpaySynNoticeWS();
                            String response = scanWS.request(context, initialPayId);
                            Message message = new Message();
                            MsgWrapper.wrap(response, message);
                            wechatpayRespHandler.sendMessage(message);
                        } catch(Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
    
    /**
     * Schedules the next WeChat Pay poll 2000 ms later and increments the counter now.
     */
    private void rescanWechatpay() {
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        scanWechatpay();
                    }
                }, 2 * 1000);
        
        wechatpayRespCheckedTimes ++;
    }
    
    /**
     * Fills the message with one page of task orders for filterType, starting at offset start.
     * Exceptions are printed and leave the message unfilled, and the caller sends it anyway.
     */
    private void pullData(Message message, int start) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("item_type", AppConst.TASK);
            params.put("status", filterType+"");
            // "s" is the zero-based offset and "l" is the page size. For example, the second page
            // uses s=15 and l=TOP_15.
            params.put("s", start+"");
            params.put("l", LesConst.TOP_15 + "");
            
            RequestWS ws = new RequestWS();
            String response = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine");
            MsgWrapper.wrap(response, message);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Uses the same orders endpoint with limit TOP_0 and no status or offset, so the response is
     * used only for its orderStats counts.
     */
    private void pullStatsData(Message message) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("item_type", AppConst.TASK);
            params.put("l", LesConst.TOP_0 + "");
            
            RequestWS ws = new RequestWS();
            String response = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine");
            MsgWrapper.wrap(response, message);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Redraws all four tab labels as raw text plus a count. Every tab is first set to "(0)"; then
     * a stat whose "key" matches the tab's tag, ignoring case, supplies the number. For example,
     * {"key":"2","val":"5"} gives the tab tagged "2" the suffix "(5)".
     */
    private void readStatsResults(Bundle bundle) {
        // orderStats
        String orderStatsStr = bundle.getString("orderStats");
        // An empty or unparsable orderStats string leaves the previous array in place, so the old
        // counts are shown again.
        if (!Utils.isNullOrEmpty(orderStatsStr)) {
            try {
                orderStats = new JSONArray(orderStatsStr);
            } catch(Exception e) {
            }
        }
        
        List<TextView> tabs = new ArrayList<TextView>();
        tabs.add(doingTabView);
        tabs.add(checkingTabView);
        tabs.add(approvedTabView);
        tabs.add(notApprovedTabView);
        
        for (TextView tab : tabs) {
            tab.setText(Utils.getTabRawText(tab) + "(0)");
        }
        
        // Only the first matching stat is used for each tab, and a malformed entry is skipped.
        if (orderStats.length() > 0) {
            for (TextView tab : tabs) {
                String statsKey = (String)tab.getTag();
                for (int i=0; i<orderStats.length(); i++) {
                    try {
                        JSONObject stat = orderStats.getJSONObject(i);
                        if (stat.getString("key").equalsIgnoreCase(statsKey)) {
                            tab.setText(Utils.getTabRawText(tab) + "(" + stat.getString("val") + ")");
                            break;
                        }
                    } catch(Exception e) {
                    }
                }
            }
        }
    }
    
    /**
     * Replaces the list with a fresh first page: it clears the old adapter, stores the total
     * count, resets hasMore and shows the "no results" box when the total is 0. The same response
     * also carries the tab counts.
     */
    private void readInitialResults(Bundle bundle) {
        loadFailedBoxView.setVisibility(View.GONE);
        resultListBoxView.setVisibility(View.VISIBLE);
        
        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
        }
        
        String resultCountStr = bundle.getString(AppConst.RESULT_COUNT);
        // itemCount is the server's total, not the page size, and loadMore compares offsets
        // against it.
        int resultCount = Utils.toIntValue(resultCountStr);
        this.itemCount = resultCount;
        hasMore = true;
        if (resultCount == 0) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
            noResultsFoundBoxView.setVisibility(View.GONE);
        }
        
        // resultList
        String resultList = bundle.getString(AppConst.RESULT_LIST);
        // When the result list is empty, the cleared old adapter stays attached and no new one is
        // built.
        if (!Utils.isNullOrEmpty(resultList)) {
            resultListBoxView.setVisibility(View.VISIBLE);
            
            // Setting list adapter
            initAdapter(resultList);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        
        this.readStatsResults(bundle);
    }
    
    /**
     * Builds a new adapter over the parsed array. Passing activityListener routes the buttons
     * inside each row to the click handler below.
     */
    private void initAdapter(String resultList) {
        try {
            if (!Utils.isNullOrEmpty(resultList)) {
                JSONArray resultListJsonArr = new JSONArray(resultList);
                adapter = new JsonTaskOrdersFromAdapter(context, R.layout.task_order_item_from, resultListJsonArr, activityListener);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends a later page into the adapter's existing array in place and redraws it. A page
     * shorter than TOP_15 is taken as the last, so hasMore turns false; for example, 7 rows end
     * paging.
     */
    private void listMoreResults(Bundle bundle) {
        String resultList = bundle.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(resultList)) {
            try {
                JSONArray resultListJsonArr = new JSONArray(resultList);
                JSONArray curItemArr = adapter.getItemArr();
                for (int i=0; i<resultListJsonArr.length(); i++) {
                    JSONObject dataObj = resultListJsonArr.getJSONObject(i);
                    curItemArr.put(dataObj);
                }
                adapter.notifyDataSetChanged();
                
                if (resultListJsonArr.length() < LesConst.TOP_15) {
                    hasMore = false;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A row tap opens the order's task screen. Orders whose hasOldStepData is 1 use TaskActivity,
     * and all others use Task20Activity. Any failure reading the row's holder is printed and
     * ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					ObjectHolder holder = (ObjectHolder)view.getTag();
					
					String orderId = holder.itemObj.get("id")+"";
					String productId = holder.itemObj.get("product_id")+"";
					int hasOldStepData = Utils.toIntValue(holder.itemObj.get("hasOldStepData"));
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("pro_id", productId);
					
					Intent intent = null;
					if (hasOldStepData == 1) {
						intent = new Intent(context, TaskActivity.class);
					} else {
						intent = new Intent(context, Task20Activity.class);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
    
    /**
     * Position of the last visible list item, including the footer, updated on every scroll.
     */
    private int visibleLastIndex = 0;
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // For example, firstVisibleItem 10 with 6 visible items gives index 15.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }
    
    /**
     * Requests the next page when scrolling stops with the footer as the last visible item and no
     * load is pending. With 15 rows the footer is at position 15, so loadMore(15) asks for rows
     * starting at offset 15.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = adapter.getCount() - 1;
        int lastIndex = itemsLastIndex + 1;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
            loading = true;
            loadMore(lastIndex);
        }
    }
    
    /**
     * Fetches the page at offset start only while start is below the total and hasMore is true.
     * Otherwise it clears loading so later scrolls are not blocked.
     */
    public void loadMore(final int start) {
        if (start < itemCount && hasMore) {
            loadMoreView.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    Message message = new Message();
                    pullData(message, start);
                    moreResultsHandler.sendMessage(message);
                }
            }.start();
        } else {
            loading = false;
        }
    }
    
    /**
     * Asks the user to confirm a status change before calling manageOrder. The "#" in the
     * are_you_confirm string is replaced by the tapped button's label.
     */
    private void confirmManageOrder(final String orderId, final String status, String actionText) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View confirmPopup = inflater.inflate(R.layout.confirm_dialog_cc, null);
        // The dialog is built once, so the newly inflated view is only used on the first call. The
        // button listeners are rebound every time so they capture the current orderId and status.
        if (confirmManageOrderDialogView == null)
            confirmManageOrderDialogView = new CommonDialog(context, confirmPopup);
        
        TextView tipTextView = (TextView) confirmManageOrderDialogView.findViewById(R.id.tipText);
        String tipTextStr = getResources().getString(R.string.are_you_confirm).replace("#", actionText);
        tipTextView.setText(tipTextStr);
        
        // bind onclick event to Confirm button.
        TextView confirmButtonView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actConfirm);
        confirmButtonView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmManageOrderDialogView.dismiss();
                        
                        manageOrder(orderId, status);
                    }
                });
        
        // bind onclick event to Cancel button.
        TextView cancelButtonView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actCancel);
        cancelButtonView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmManageOrderDialogView.dismiss();
                    }
                });
        
        confirmManageOrderDialogView.show();
    }
    
    /**
     * Shows a saving dialog, then posts the new status to the orders update service on a
     * background thread. manageOrderHandler cancels the dialog and applies the result.
     */
    public void manageOrder(final String orderId, final String status) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId);
                params.put("order_status", status);
                
                RequestWS ws = new RequestWS();
                String response = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                
                Message message = new Message();
                MsgWrapper.wrap(response, message);
                
                manageOrderHandler.sendMessage(message);
            }
        }.start();
    }
    
    /**
     * Marks every row whose id equals orderIdPaying as paid. For a "plat_fee" update it also sets
     * the row to ORDER_UNPAY and sends that status and the payment flag for orderIdUpd to the
     * server, whose reply goes to updOrderHandler.
     */
    private void updateOrderPayed() {
        try {
            JSONArray curItemArr = adapter.getItemArr();
            if (curItemArr != null) {
                for (int i=0; i<curItemArr.length(); i++) {
                    JSONObject dataObj = curItemArr.getJSONObject(i);
                    if (orderIdPaying.equals(dataObj.getString("id"))) {
                        dataObj.put("payed", LesConst.YES + "");
                        
                        if ("plat_fee".equalsIgnoreCase(orderUpd)) {
                            dataObj.put("status", LesConst.ORDER_UNPAY + "");
                            dataObj.put("status_text", getResources().getString(R.string.unpay));
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        if ("plat_fee".equalsIgnoreCase(orderUpd)) {
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("order_id", orderIdUpd);
                    params.put("payed", LesConst.YES + "");
                    params.put("order_status", LesConst.ORDER_UNPAY + "");
                    
                    RequestWS ws = new RequestWS();
                    String response = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                    
                    Message message = new Message();
                    MsgWrapper.wrap(response, message);
                    
                    updOrderHandler.sendMessage(message);
                }
            }.start();
        }
    }
    
    /**
     * Sets the status and label on every row with the given id; the loop does not stop at the
     * first match.
     */
    @Override
    public void updateOrderStatus(String orderId, String status, String statusText) {
        try {
            JSONArray curItemArr = adapter.getItemArr();
            if (curItemArr != null) {
                for (int i=0; i<curItemArr.length(); i++) {
                    JSONObject dataObj = curItemArr.getJSONObject(i);
                    if (orderId.equals(dataObj.getString("id"))) {
                        dataObj.put("status", status);
                        dataObj.put("status_text", statusText);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Applies any order change recorded while another screen was open, for example after a payment
     * or certification screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        this.updateOrderSet();
    }
    
    /**
     * Translates the shared orderUpd action into a local row status. payed_certification becomes
     * ORDER_PREPARING, plat_fee and guarantee become ORDER_UNPAY, and transfered_certification
     * becomes ORDER_DELIVERING. Only the displayed row changes, and no server call is made here.
     */
    public void updateOrderSet() {
        try {
            // orderIdUpd and orderUpd are static fields this class inherits. They are not reset
            // here, so the same change is reapplied on every resume. Before the first list arrives
            // the adapter is null; the resulting exception is caught and printed.
            String orderId = TaskOrdersFromActivity.orderIdUpd;
            String orderUpd = TaskOrdersFromActivity.orderUpd;
            JSONArray curItemArr = adapter.getItemArr();
            if (curItemArr != null && !Utils.isNullOrEmpty(orderId) && !Utils.isNullOrEmpty(orderUpd)) {
                for (int i=0; i<curItemArr.length(); i++) {
                    JSONObject dataObj = curItemArr.getJSONObject(i);
                    if (orderId.equals(dataObj.getString("id"))) {
                        if ("payed_certification".equalsIgnoreCase(orderUpd)) {
                            dataObj.put("status", LesConst.ORDER_PREPARING + "");
                            dataObj.put("status_text", getResources().getString(R.string.order_action_0));
                        } else if ("plat_fee".equalsIgnoreCase(orderUpd)) {
                            dataObj.put("status", LesConst.ORDER_UNPAY + "");
                            dataObj.put("status_text", getResources().getString(R.string.unpay));
                        } else if ("transfered_certification".equalsIgnoreCase(orderUpd)) {
                            dataObj.put("status", LesConst.ORDER_DELIVERING + "");
                            dataObj.put("status_text", getResources().getString(R.string.delivering));
                        } else if ("guarantee".equalsIgnoreCase(orderUpd)) {
                            dataObj.put("status", LesConst.ORDER_UNPAY + "");
                            dataObj.put("status_text", getResources().getString(R.string.unpay));
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the item array without the deleted id and gives it to the adapter, then lowers the
     * count on the current tab by one. For example, a tab that read "(5)" then reads "(4)".
     */
    public void updateOrderSetDeleted(String orderId) {
        try {
            JSONArray curItemArr = adapter.getItemArr();
            JSONArray newItemArr = new JSONArray();
            if (curItemArr != null) {
                for (int i=0; i<curItemArr.length(); i++) {
                    JSONObject dataObj = curItemArr.getJSONObject(i);
                    if (!orderId.equals(dataObj.getString("id"))) {
                        newItemArr.put(dataObj);
                    }
                }
            }
            
            adapter.setItemArr(newItemArr);
            adapter.notifyDataSetChanged();
            
            List<TextView> tabs = new ArrayList<TextView>();
            tabs.add(doingTabView);
            tabs.add(checkingTabView);
            tabs.add(approvedTabView);
            tabs.add(notApprovedTabView);
            for (TextView tab : tabs) {
                if (((String)tab.getTag()).equalsIgnoreCase(filterType)) {
                    tab.setText(Utils.getTabRawText(tab) + "(" + (Utils.getTabStatsCount(tab) - 1) + ")");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The delete dialog is built once. The order id is stored in the confirm button's tag, which
     * the delConfirm branch of activityListener reads back.
     */
    private void popupComfirmDialog(final String orderId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View confirmPopup = inflater.inflate(R.layout.confirm_del, null);
        if (delComfirmDialogView == null)
            delComfirmDialogView = new CommonDialog(context, confirmPopup);
        
        // bind onclick event to Cancel button.
        TextView cancelButtonView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        cancelButtonView.setOnClickListener(activityListener);
        
        // bind onclick event to Confirm button.
        TextView confirmButtonView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        confirmButtonView.setTag(orderId);
        confirmButtonView.setOnClickListener(activityListener);
        
        delComfirmDialogView.show();
    }
    
    /**
     * Sends the removal request on a background thread; delItemHandler updates the list and
     * counts.
     */
    public void delItem(final String itemId) {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", itemId + "");
                
                RequestWS ws = new RequestWS();
                String response = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/removeorder");
                
                Message message = new Message();
                MsgWrapper.wrap(response, message);
                
                delItemHandler.sendMessage(message);
            }
        }.start();
    }
    
    /**
     * Options dialog for a row, created on first use and then reused.
     */
    TransparentDialog optDialogView = null;
    private void hideOptDialog() {
        if (optDialogView != null)
            optDialogView.cancel();
    }
    
    /**
     * Shows the options for one order. Each button's tag carries the row's JSON object, which
     * activityListener reads. The modify and give-up buttons are always hidden here.
     */
    private void showOptDialog(JSONObject dataObj) {
        if (optDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View confirmPopup = inflater.inflate(R.layout.common_item_opts_box, null);
            optDialogView = new TransparentDialog(context, confirmPopup);
        }
        
        optDialogView.getWindow().setWindowAnimations(R.style.share_animation); // 添加动画
        // bind onclick event to Close button.
        ImageView closePopupBtnView = (ImageView) optDialogView.findViewById(R.id.closePopup);
        closePopupBtnView.setOnClickListener(activityListener);
        
        // modify button, hidden
        RelativeLayout modBtnView = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
        modBtnView.setTag(dataObj);
        modBtnView.setOnClickListener(activityListener);
        modBtnView.setVisibility(View.GONE);
        
        // give-up button, hidden
        RelativeLayout giveUpBtnView = (RelativeLayout) optDialogView.findViewById(R.id.giveUpBtn);
        giveUpBtnView.setTag(dataObj);
        giveUpBtnView.setOnClickListener(activityListener);
        giveUpBtnView.setVisibility(View.GONE);
        
        // bind onclick event to Delete button.
        RelativeLayout delBtnView = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
        delBtnView.setTag(dataObj);
        delBtnView.setOnClickListener(activityListener);
        
        optDialogView.show();
    }
    
    /**
     * Single click handler for the screen's buttons, the row buttons wired through the adapter,
     * and the dialog buttons. It picks its action by view id and gets its data from the view's
     * tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.doingTab == view.getId() || R.id.checkingTab == view.getId() || R.id.approvedTab == view.getId() ||
                    R.id.notApprovedTab == view.getId()) {
                // Resets every tab to the plain style, highlights the tapped one and makes its tag
                // the new filter. It then reloads the first page, and respHandler closes the
                // dialog shown below.
                List<TextView> tabs = new ArrayList<TextView>();
                tabs.add(doingTabView);
                tabs.add(checkingTabView);
                tabs.add(approvedTabView);
                tabs.add(notApprovedTabView);
                for (TextView tab : tabs) {
                    tab.setBackgroundResource(0);
                    tab.setTypeface(null, Typeface.NORMAL);
                    tab.setTextColor(getResources().getColor(R.color.light_black));
                }
                
                view.setBackgroundResource(R.drawable.border_bottom_app_color);
                ((TextView)view).setTypeface(null, Typeface.BOLD);
                ((TextView)view).setTextColor(getResources().getColor(R.color.app_color));
                
                filterType = (String)view.getTag();
                
                // 查询订单
                new PullThread().start();
                
                loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
                loadingTabDialog.show();
            } else if (R.id.orderReceivedBtn == view.getId() || R.id.cancelOrderBtn == view.getId()) {
                // The row button's tag holds the order id. "Received" maps to ORDER_FINISHED and
                // "cancel" to ORDER_CANCELED, and both go through the confirmation dialog.
                final String orderId = (String)view.getTag();
                String status = "";
                if (R.id.orderReceivedBtn == view.getId()) {
                    status = LesConst.ORDER_FINISHED+"";
                } else if (R.id.cancelOrderBtn == view.getId()) {
                    status = LesConst.ORDER_CANCELED+"";
                }
                
                String actionText = ((TextView)view).getText().toString();
                
                confirmManageOrder(orderId, status, actionText);
            } else if (R.id.exploreBtn == view.getId()) {
                // Opens the main tab screen on its first tab, "tab0".
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab0");
                
                Intent intent = new Intent(TaskOrdersFromActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.itemOpt == view.getId()) {
                JSONObject dataObj = (JSONObject) view.getTag();
                
                showOptDialog(dataObj);
            } else if (R.id.closePopup == view.getId()) {
                hideOptDialog();
            } else if (R.id.delBtn == view.getId()) {
                // Closes the options dialog first, then asks for delete confirmation for the order
                // in the button's tag.
                hideOptDialog();
                try {
                    JSONObject dataObj = (JSONObject)view.getTag();
                    String orderId = dataObj.get("id")+"";
                    
                    popupComfirmDialog(orderId);
                } catch (Exception e) {
                }
            } else if (R.id.delCancel == view.getId()) {
                delComfirmDialogView.cancel();
            } else if (R.id.delConfirm == view.getId()) {
                // Reads the order id that popupComfirmDialog stored on this button and deletes
                // that order.
                delComfirmDialogView.cancel();
                
                String orderId = (String)view.getTag();
                delItem(orderId);
            } else if (R.id.partBtn == view.getId()) {
                try {
                    JSONObject dataObj = (JSONObject)view.getTag();
                    String orderId = dataObj.get("id")+"";
                    
                    // Toggles without confirmation. A preparing order becomes canceled and a
                    // canceled one becomes preparing again; any other status shows param_error.
                    int curOrderStatus = Utils.toIntValue(dataObj.getString("status"));
                    int orderStatus = -1;
                    if (curOrderStatus == LesConst.ORDER_PREPARING) {
                        orderStatus = LesConst.ORDER_CANCELED; // 作废
                    } else if (curOrderStatus == LesConst.ORDER_CANCELED) {
                        orderStatus = LesConst.ORDER_PREPARING; // 重新启动
                    }
                    if (orderStatus != -1) {
                        manageOrder(orderId, orderStatus+"");
                    } else {
                        Toast.makeText(TaskOrdersFromActivity.this, getResources().getString(R.string.param_error), 0).show();
                    }
                } catch(Exception e) {
                }
            } else if (R.id.submitBtn == view.getId()) {
                try {
                    JSONObject dataObj = (JSONObject)view.getTag();
                    String orderId = dataObj.get("id")+"";
                    String productId = dataObj.get("product_id")+"";
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", orderId);
                    bundle.putString("pro_id", productId);
                    
                    // Always opens Task20Activity, whatever hasOldStepData holds, unlike a tap on
                    // the row.
                    Intent intent = new Intent(context, Task20Activity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch(Exception e) {
                }
            } else if (R.id.itemPhoto == view.getId()) {
                // The photo's tag holds the user id of the profile to open.
                final String userId = (String)view.getTag();
                
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.refreshBtn == view.getId()) {
            	// Starts a new copy of this screen without passing filter_type, so it opens on the
            	// default preparing tab. This screen stays in the back stack.
            	Intent intent = new Intent(TaskOrdersFromActivity.this, TaskOrdersFromActivity.class);
                startActivity(intent);
			}
        }
    };
    
    /**
     * Loads the first page for the current filter and sends it to respHandler.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            pullData(message, 0);
            respHandler.sendMessage(message);
        }
    }
    
    /**
     * Loads only the tab counts and sends them to statsHandler. It is started after every
     * successful status change, payment update or deletion.
     */
    class PullStatsThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            pullStatsData(message);
            statsHandler.sendMessage(message);
        }
    }
}
