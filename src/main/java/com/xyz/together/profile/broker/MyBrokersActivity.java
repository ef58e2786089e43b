/*
 * Loads a paged list of business items from MyBrokersWS on worker threads, renders them through
 * JsonBizListAdapter, and lets the user buy a paid option for an item through Alipay or a WeChat
 * pay web page. Each network call runs off the main thread and hands its result back as a Message
 * to one of the Handlers created in onCreate, and those Handlers update the views. The pager
 * buttons, pageRequest and parseResultsPager share the fields start and resultCount and the
 * inherited pageSize. Payment starts from the top button: a prepay id is fetched while an option
 * dialog is shown, the choice is kept in optId and optType, and the alipayClicked and
 * wechatpayClicked overrides then start the chosen payment. Both payment paths then poll a
 * checkout notice service every 2 seconds, up to maxPayRespCheckTimes rescans.
 */
package com.xyz.together.profile.broker;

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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.JsonBizListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.broker.BrokerAccountActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.together.webservice.endpoint.profile.broker.MyBrokersWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Screen built on ActivityBase, from which it takes pageSize, optId, optType, resultListBoxView,
 * the banner views, rootActivityListener and popupPayWindow.
 */
public class MyBrokersActivity extends ActivityBase {

    /**
     * Holds the activity itself, so that anonymous listeners, runnables and worker threads can
     * pass it to dialogs and web service calls.
     */
    private final Context context = this;

    private ImageView backBtnView;
    private LinearLayout dataLoadingBoxView;
    private TextView postBtnView;                     // 顶部菜单的发布按钮
    private LinearLayout noResultsFoundBoxView;
    private Button postFirstBtnView;
    private ScrollView resultListWrapperView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;

    private ImageView refreshBtnView;
    private LinearLayout resultsPagerBoxView;      // 分页器
    private Button prevBtnView;
    private Button nextBtnView;
    private LinearLayout homeTabsWrapView;

    private Handler respHandler;
    private Handler hotProHandler;
    private Handler topProHandler;
    private Handler pagerHandler;

    private Handler alipayHandler;
    /**
     * Pool that runs the Alipay and WeChat result polls (scanAlipay, scanWechatpay); each poll is
     * one submitted task.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Static, so the count is shared by every instance of this screen. It is reset to 0 when a new
     * Alipay payment starts polling.
     */
    private static int alipayRespCheckedTimes;

    private Handler alipaySignHandler;
    private Handler prepayRespHandler;

    private Handler alipayRespHandler;

    private Handler wechatpayRespHandler;
    /**
     * Static like alipayRespCheckedTimes, so it is shared by all instances and reset per payment.
     */
    private static int wechatpayRespCheckedTimes;

    /**
     * Cap shared by both polling loops; with the 2000 ms delay in rescanAlipay and
     * rescanWechatpay, 150 rescans span about 300 seconds of waiting.
     */
    private static final int maxPayRespCheckTimes = 150;

    private JsonBizListAdapter adapter;

    /**
     * Message.what that alipayHandler receives after PayTask.pay returns; it starts result
     * polling.
     */
    private static final int SDK_PAY_FLAG = 1;

    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Business type passed to MyBrokersWS on every list request.
     */
    private String bizType = "shop";

    /**
     * Offset of the first row of the current page; the pager buttons change it before pageRequest,
     * and pullData sends it to the server.
     */
    private int start = 0;

    /**
     * Total row count reported by the server, set in readResults; it bounds start and picks the
     * pager layout.
     */
    private int resultCount = 0;

    /**
     * Screen width, read once and cached in a static field; parseResultsPager gives one pager
     * button the full width, or each button half of it.
     */
    private static int windowWidth;

    /**
     * Set by prepayRespHandler once the prepay request succeeds; wechatpayClicked refuses to start
     * while it is empty, and scanWechatpay sends it to the notice service.
     */
    private String initialPayId = null;                 // 服务端初始预支付ID
    /**
     * True while a WeChat result request or a delayed rescan is pending, so a repeated
     * wechatpayClicked does not start a second polling chain.
     */
    private boolean wechatpayScanning = false;

    /**
     * Set by alipaySigned from the sign response; scanAlipay asks the notice service about this
     * id.
     */
    public String paymentId = "";                       // 本次订单支付的ID

    public String subject = "好搭人增值服务";            // 支付的主题

    public String totalAmount = null;                   // 支付的金额

    /**
     * Cancelled, if set, as soon as alipayHandler receives any message.
     */
    public Dialog loadingDialog;

    /**
     * Created on the first popupTopItemComfirmDialog call and reused later.
     */
    private TransparentDialog topItemComfirmDialogView;       // 置顶项的弹窗确认框体

    private TransparentDialog hotItemComfirmDialogView;       // 热门列表项的弹窗确认框体

    /**
     * One listener for the whole screen, including the list items built by the adapter and the
     * buttons in both option dialogs; it branches on the clicked view's id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {                  // 返回
                back();

            } else if (R.id.prevBtn == view.getId()) {             // 查看前面的数据

                // Steps back one page, clamped at 0. Example with pageSize 10 and resultCount 25:
                // start 20 becomes 10, prev stays visible, and since 10 + 10 <= 25 next is shown.
                // parseResultsPager then sets the final button state from the response.
                start = Math.max(start - pageSize, 0);
                if (start == 0) {
                    prevBtnView.setVisibility(View.GONE);
                }
                if (start + pageSize <= resultCount) {
                    nextBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();

            } else if (R.id.nextBtn == view.getId()) {                   // 查看后面的数据
                // Steps forward one page, clamped at resultCount. Example with pageSize 10 and
                // resultCount 25: start 10 becomes 20; 20 < 25 keeps next as it is, and 20 >= 10
                // shows prev.
                start = Math.min(start + pageSize, resultCount);
                if (start >= resultCount) {
                    nextBtnView.setVisibility(View.GONE);
                }
                if (start >= pageSize) {
                    prevBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();

            } else if (R.id.postBtn == view.getId() || R.id.postFirstBtn == view.getId()) {  // 发布
                Intent intent = new Intent(MyBrokersActivity.this, BrokerAccountActivity.class);
                startActivity(intent);

            } else if (R.id.refreshBtn == view.getId()) {  // 刷新
                // Starts a fresh instance of this screen, which reloads from the first page
                // through its own onCreate.
                Intent intent = new Intent(MyBrokersActivity.this, MyBrokersActivity.class);
                startActivity(intent);

            } else if (R.id.topBtn == view.getId()) {  // 弹出置顶的提示框

                // Starts the prepay request at the same moment the dialog opens, so initialPayId
                // is usually ready by the time the user picks a payment method.
                PullPrepayThread pullPrepayThread = new PullPrepayThread();
                pullPrepayThread.start();

                // The top button's tag carries the item id. popupTopItemComfirmDialog stores it on
                // the close wrapper, and the option branch below reads it back from there.
                String biz_id = view.getTag().toString();

                popupTopItemComfirmDialog(biz_id);

            } else if (R.id.closePopupItemHotWrapper == view.getId() ||
                    R.id.hot_opt1 == view.getId() || R.id.hot_opt2 == view.getId() ||
                    R.id.hot_opt3 == view.getId() || R.id.hot_opt4 == view.getId()) {

                // The close wrapper only dismisses the dialog. Any option first copies the item id
                // from the close wrapper's tag into optId and the option's own tag into optType,
                // then closes this dialog and opens the pay window.
                if (R.id.closePopupItemHotWrapper == view.getId()) {

                    // 关闭弹窗

                    hotItemComfirmDialogView.cancel();

                } else {

                    // 结算

                    optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();

                    optType = view.getTag().toString();

                    hotItemComfirmDialogView.cancel();

                    popupPayWindow(null);
                }

            } else if (R.id.closePopupItemTopWrapper == view.getId() ||
                    R.id.opt1 == view.getId() || R.id.opt2 == view.getId() ||
                    R.id.opt3 == view.getId() || R.id.opt4 == view.getId()) {

                // Same flow as the hot dialog above, but it reads the item id from the top
                // dialog's close wrapper.
                if (R.id.closePopupItemTopWrapper == view.getId()) {

                    // 关闭弹窗

                    topItemComfirmDialogView.cancel();

                } else {

                    // 结算

                    optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();

                    optType = view.getTag().toString();

                    topItemComfirmDialogView.cancel();

                    popupPayWindow(null);
                }

            } else if (R.id.itemBiz == view.getId() ) {

                // 查看详情

                String biz_id = (String) view.getTag();  // 取得业务ID

                // The item view's tag holds its business id, which is passed as the "biz_id"
                // extra. The post buttons open the same activity without this extra.
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", biz_id);
                Intent intent = new Intent(MyBrokersActivity.this, BrokerAccountActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Shows the top-option dialog for one item. The freshly inflated layout is used only when the
     * dialog is first created; later calls drop it, dismiss the existing dialog and show it again
     * with the new item id tag and the listeners set again.
     */
    @Override
    public void popupTopItemComfirmDialog(String item_id) {

        View prePayContent = LayoutInflater.from(context)
                .inflate(R.layout.popup_top_item_box, null);

        // 构建置顶结算对话框
        if (topItemComfirmDialogView == null) {
            // TransparentDialog takes the content view only here, so changes to popup_top_item_box
            // reach the screen only on the first popup.
            topItemComfirmDialogView = new TransparentDialog(context, prePayContent);
        } else {
            // Dismissing before show() makes sure the reused dialog is not already on screen when
            // it is shown again.
            topItemComfirmDialogView.dismiss();
        }
        topItemComfirmDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        //点击事件

        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper)).setTag(item_id);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper)).setOnClickListener(activityListener);

        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt1)).setOnClickListener(activityListener);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt2)).setOnClickListener(activityListener);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt3)).setOnClickListener(activityListener);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt4)).setOnClickListener(activityListener);

        topItemComfirmDialogView.show();
    }

    /**
     * Same pattern as popupTopItemComfirmDialog, using the hot layout, hotItemComfirmDialogView
     * and the hot_opt ids, which the listener handles in its own branch.
     */
    @Override
    public void popupHotItemComfirmDialog(String item_id) {

        View prePayContent = LayoutInflater.from(context)
                .inflate(R.layout.popup_hot_item_box, null);

        // 构建热门结算对话框
        if (hotItemComfirmDialogView == null) {
            hotItemComfirmDialogView = new TransparentDialog(context, prePayContent);
        } else {
            hotItemComfirmDialogView.dismiss();
        }
        hotItemComfirmDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        //点击事件

        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper)).setTag(item_id);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper)).setOnClickListener(activityListener);

        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt1)).setOnClickListener(activityListener);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt2)).setOnClickListener(activityListener);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt3)).setOnClickListener(activityListener);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt4)).setOnClickListener(activityListener);

        hotItemComfirmDialogView.show();
    }

    @Override
    public void alipayClicked() {

        // 使用Alipay支付
        alipay();
    }

    /**
     * Opens the WeChat pay page in WebPageActivity and starts polling for the result. It needs
     * initialPayId from the prepay request, and the pay_type depends on whether an option was
     * chosen.
     */
    @Override
    public void wechatpayClicked() {

        // The prepay response may not have arrived yet; the user gets a "preparing data" toast and
        // can tap again later.
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast toast = Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        String url = this.getResources().getString(R.string.wechat_pay_web_link);

        String param = "?payer_id=" + AppConst.userState.getUserId();
        String pay_id = "&pay_id=" + initialPayId;

        url += param + pay_id;

        // With no option chosen (optType null) the page is asked for the "addcontact" type;
        // otherwise the "addvalue" type with the option code in pc.
        if (optType == null) {
            url += "&pay_type=addcontact";
        } else {
            // 支付的增值服务类型
            url += "&pay_type=addvalue&pc=" + optType;
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", this.getResources().getString(R.string.wechatpay_text));

        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // Resetting the shared counter gives the poll a full 150 rescans, and it also extends a
        // chain that is already running, because that chain reads the same static field.
        wechatpayRespCheckedTimes = 0;
        // Only starts a new chain when none is pending; wechatpayRespHandler clears the flag, and
        // rescanWechatpay sets it again.
        if (!wechatpayScanning) {
            wechatpayScanning = true;
            scanWechatpay();
        }
    }

    /**
     * Runs one result query for initialPayId on the executor and posts the wrapped reply to
     * wechatpayRespHandler, which decides whether to poll again.
     */
    private void scanWechatpay() {

        // 查询微信支付结果

        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    String jsonData =
                            new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
                    Message msg = new Message();
                    MsgWrapper.wrap(jsonData, msg);

                    wechatpayRespHandler.sendMessage(msg);

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Queues another query after 2000 ms on a Handler created on the calling thread. It is called
     * from wechatpayRespHandler, so that thread is the one the handler runs on.
     */
    private void rescanWechatpay() {

        wechatpayScanning = true;

        // 重新同步查询支付接口是否返回

        new Handler().postDelayed(new Runnable() {
            public void run() {

                // 重新同步查询支付接口是否返回
                scanWechatpay();
            }
        }, 2000);

        // Counts the rescan when it is queued, not when it runs. Starting from 0, rescans are
        // queued at counts 0 to 149, so the loop makes at most 151 queries: the first and 150
        // rescans.
        wechatpayRespCheckedTimes++;
    }

    /**
     * Fetches the prepay data on its own thread and posts the result to prepayRespHandler.
     */
    class PullPrepayThread extends Thread { // 请求预支付交易号
        public PullPrepayThread() {
        }

        @Override
        public void run() {

            Message msg      = new Message();

            pullPrepayData(msg);

            prepayRespHandler.sendMessage(msg);
        }
    }

    /**
     * Fills msg through MsgWrapper with the /app/prepay response. If the request throws, the trace
     * is printed and msg is sent unchanged.
     */
    private void pullPrepayData(Message msg) {

        // 预支付数据的请求

        try {
            Map<String, String> queryMap = new HashMap<String, String>();

            // The query map is empty; the request carries no parameters from this screen.
            String jsonData = new RequestWS().request(context, queryMap, LesConst.WEB_SERVICE_ROOT + "/app/prepay");
            MsgWrapper.wrap(jsonData, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and click listeners, creates every result Handler, and starts the first page
     * load with PullThread. The Handlers are assigned before any worker thread that uses them is
     * started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_broker_list);

        // 返回按钮
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
        // The close-ads button uses the base class's listener, not this screen's.
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        // 顶部菜单的发布按钮
        postBtnView = (TextView) findViewById(R.id.postBtn);
        postBtnView.setOnClickListener(activityListener);

        // 没有查到结果时的提示信息（只在没有结果的时候显示）
        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
        postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
        postFirstBtnView.setOnClickListener(activityListener);
        // 结果列表的滚动视图
        resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);

        // 数据未加载的提示信息
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        // 数据列表
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

        //　数据分页器

        resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);

        prevBtnView = (Button) findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button) findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

        homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

        // Receives the prepay result. On success it stores pay_id in initialPayId. A server error
        // message only shows a toast; any other failure, or an exception while reading the reply,
        // shows an alert that finishes the activity when confirmed.
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    int type = msg.what;
                    Bundle data = msg.getData();

                    if (type == LesConst.YES) {

                        initialPayId = data.getString("pay_id");

                    } else {

                        // Checked first so that a server error message shows as a toast and leaves
                        // the screen open, instead of the alert below.
                        String err500 = data.getString(LesConst.ERROR_500);

                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast toast = Toast.makeText(MyBrokersActivity.this, err500, Toast.LENGTH_SHORT);
                            toast.show();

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

        // 下面是异步加载主体数据的处理

        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    // Handles the first page load. It hides the loading box and reveals the scroll
                    // view, then either renders the page or reports the first matching failure:
                    // not logged in opens LoginActivity, then a 404 message or a 500 message as a
                    // toast, otherwise the connection-unavailable box.
                    dataLoadingBoxView.setVisibility(View.GONE);
                    resultListWrapperView.setVisibility(View.VISIBLE);
                    int type = msg.what;

                    Bundle data = msg.getData();

                    if (type == LesConst.YES) {

                        readResults(data);

                        parseResultsPager(data);

                    } else {
                        // 用户未登录的提示

                        String tip_login = data.getString(LesConst.LOGGED_IN);

                        // A non-empty LOGGED_IN value means the server requires login; the other
                        // error checks are skipped.
                        if (!Utils.isNullOrEmpty(tip_login)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyBrokersActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);

                            startActivity(intent);

                            return;
                        }

                        String err404 = data.getString(LesConst.ERROR_404);

                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast toast = Toast.makeText(MyBrokersActivity.this, err404, Toast.LENGTH_SHORT);
                            toast.show();

                            return;
                        }

                        String err500 = data.getString(LesConst.ERROR_500);

                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast toast = Toast.makeText(MyBrokersActivity.this, err500, Toast.LENGTH_SHORT);
                            toast.show();

                            return;
                        }

                        // Reached only when none of the known error keys is set.
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                    // Any exception while reading or rendering the reply, for example a bad JSON
                    // list, ends here with the "data not loaded" text.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Same handling as respHandler, for pages after the first; it leaves the scroll view as it
        // is, since the first load already made it visible.
        pagerHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int type = msg.what;

                    Bundle data = msg.getData();

                    if (type == LesConst.YES) {

                        readResults(data);

                        parseResultsPager(data);

                    } else {
                        // 用户未登录的提示

                        String tip_login = data.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(tip_login)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyBrokersActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);

                            startActivity(intent);

                            return;
                        }

                        String err404 = data.getString(LesConst.ERROR_404);

                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast toast = Toast.makeText(MyBrokersActivity.this, err404, Toast.LENGTH_SHORT);
                            toast.show();

                            return;
                        }

                        String err500 = data.getString(LesConst.ERROR_500);

                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast toast = Toast.makeText(MyBrokersActivity.this, err500, Toast.LENGTH_SHORT);
                            toast.show();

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

        // First page load, with start at 0; the reply goes to respHandler.
        PullThread thread = new PullThread();
        thread.start();

        // Receives the PayTask result. On SDK_PAY_FLAG it ignores the result string and asks the
        // server instead, resetting the shared counter before the first query. Exceptions are
        // swallowed.
        alipayHandler = new MessageHandler() {
            public void handleMessage(Message msg) {

                try {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    switch (msg.what) {

                        case SDK_PAY_FLAG: {

                            alipayRespCheckedTimes = 0;
                            scanAlipay();

                            break;
                        }

                        case SDK_CHECK_FLAG: {
                            Toast.makeText(MyBrokersActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();

                            break;
                        }

                        default:
                            break;
                    }

                } catch (Exception e) {
                }
            }
        };

        // Receives the signed order from CheckoutAlipaySignWS; on success alipaySigned launches
        // the Alipay SDK, otherwise a "signature failed" toast is shown.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    int type = msg.what;
                    Bundle data = msg.getData();

                    if (type == LesConst.YES) {

                        alipaySigned(data);

                    } else {
                        Toast toast = Toast.makeText(MyBrokersActivity.this, "签名失败！", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception e) {
                }
            }
        };

        // Decides whether the Alipay payment is done. An empty payment field, a non-success reply
        // or an exception each queue another rescanAlipay while the counter is under
        // maxPayRespCheckTimes. Once the counter reaches the cap, polling stops and nothing is
        // shown.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    int type = msg.what;
                    Bundle data = msg.getData();

                    if (type == LesConst.YES) {

                        String payment = data.getString("payment");

                        if (Utils.isNullOrEmpty(payment)) {

                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }

                        } else {

                            // 支付验证

                            String[] ps = payment.split(LesConst.VALUE_SP);

                            // The payment string must split into at least four fields on
                            // LesConst.VALUE_SP; with fewer, the index throws and the catch block
                            // below polls again.
                            String amount0 = ps[1];
                            String amount1 = ps[2];

                            String payer_id = ps[3];

                            // If the second field differs from the fourth, a warning dialog is
                            // shown and the activity finishes on confirm; save() is not reached.
                            if (!amount0.equals(payer_id)) {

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

                            save();
                        }

                    } else {

                        // 重新同步查询支付接口是否返回

                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        }
                    }
                } catch (Exception e) {
                    // Parsing failures are treated like an unfinished payment and polled again.
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    }
                }
            }
        };

        // Mirror of alipayRespHandler for the WeChat poll. It also clears wechatpayScanning first,
        // so that a rescan, or a new wechatpayClicked, can start a new query.
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                // Cleared for every reply; rescanWechatpay sets it again when polling continues.
                wechatpayScanning = false;

                try {
                    int type = msg.what;

                    Bundle data = msg.getData();

                    if (type == LesConst.YES) {

                        String payment = data.getString("payment");

                        if (Utils.isNullOrEmpty(payment)) {

                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }

                        } else {

                            // 支付验证

                            String[] ps = payment.split(LesConst.VALUE_SP);

                            String amount0 = ps[1];
                            String amount1 = ps[2];

                            String payer_id = ps[3];

                            if (!amount0.equals(payer_id)) {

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

                            // Unlike the Alipay path, a success toast is shown here before save().
                            Toast toast = Toast.makeText(MyBrokersActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT);
                            toast.show();

                            save();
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
     * Runs on a worker thread and fills msg with one page of results for bizType, from offset
     * start, with pageSize rows. If the request throws, msg is sent as it is and the handler
     * treats it as a failure.
     */
    private void pullData(Message msg) {

        // 列表数据的请求

        try {
            String jsonData =
                    new MyBrokersWS()
                            .request(context, bizType, null, start, pageSize);

            MsgWrapper.wrap(jsonData, msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the total count, then clears the list before rendering, so pages never pile up. An
     * empty or missing result list shows the no-results box.
     */
    private void readResults(Bundle data) {

        // 读取全部数据表

        resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));

        resultListBoxView.removeAllViews();

        String jsonData = data.getString(AppConst.RESULT_LIST);

        if (Utils.isNullOrEmpty(jsonData)) {  // 没有结果

            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {

            listResults(jsonData);
        }
    }

    /**
     * Picks the pager layout from resultCount and start; at most pageSize rows means no pager at
     * all. Example with pageSize 10: resultCount 15 is the two-page case, where start 0 shows only
     * "下5条" at full width and start 10 shows only "上10条".
     */
    private void parseResultsPager(Bundle data) {

        // 数据分页器

        if (windowWidth == 0) {
            // Read on the first page render and kept for the life of the process.
            windowWidth = Utils.getWindowWidth(this);
        }

        // Strictly between one and two pages: only one button is ever shown, sized to the full
        // width. Its label uses the remainder, resultCount - pageSize.
        if (pageSize < resultCount && resultCount < (pageSize * 2)) {

            resultsPagerBoxView.setVisibility(View.VISIBLE);

            if (start == 0) {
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
        } else if (resultCount >= (pageSize * 2)) {

            // Two or more full pages. Example with pageSize 10 and resultCount 25: start 10 shows
            // both buttons, and start 20 hides next because 20 + 10 >= 25.
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            boolean enablePrevBtn = false;
            boolean enableNextBtn = false;

            if (start == 0) {
                prevBtnView.setVisibility(View.GONE);
            } else {
                enablePrevBtn = true;
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText("上" + pageSize + "条");
            }
            // Hides "next" once the current page reaches resultCount, that is on the last page.
            if (start + pageSize >= resultCount) {
                nextBtnView.setVisibility(View.GONE);
            } else {
                enableNextBtn = true;
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText("下" + pageSize + "条");
            }

            // Both buttons split the width in half; a single button takes it all.
            if (enablePrevBtn && enableNextBtn) {
                prevBtnView.setWidth(windowWidth / 2);
                nextBtnView.setWidth(windowWidth / 2);
            } else if (enablePrevBtn) {
                prevBtnView.setWidth(windowWidth);
            } else if (enableNextBtn) {
                nextBtnView.setWidth(windowWidth);
            }
        } else {
            // Covers resultCount <= pageSize, including 0 and exactly one full page.
            resultsPagerBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the JSON array, builds the item views through JsonBizListAdapter with
     * activityListener for their clicks, adds them in array order and scrolls back to the top. Any
     * parse or build exception is swallowed and leaves whatever has been added so far.
     */
    private void listResults(String dataJson) {

        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);

        try {
            // 取得列表集合
            JSONArray resultList = new JSONArray(dataJson);

            // A present but empty array is reported the same way as a missing list.
            if (resultList.length() == 0) {
                noResultsFoundBoxView.setVisibility(View.VISIBLE);
            } else {

                adapter =
                        new JsonBizListAdapter(
                                context,
                                activityListener,
                                resultList,
                                true);

                // The adapter builds its views here; getItems is read afterwards.
                adapter.addViews();

                List<View> itemViews = adapter.getItems();

                if (null != itemViews && itemViews.size() > 0) {

                    // 多个列表项。

                    for (int i = 0; i < itemViews.size(); i++) {

                        View itemView = itemViews.get(i);

                        // Inserting at index i keeps the server's order.
                        resultListBoxView.addView(itemView, i);
                    }
                }

                // 回顶部
                resultListWrapperView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so that the scroll runs after the new items are laid out;
                        // scrolling before layout would keep the old position.
                        resultListWrapperView.scrollTo(0, 0);
                    }
                });
            }

        } catch (Exception e) {
        }
    }

    /**
     * Loads the page at the current start and hands it to pagerHandler. The pager click handlers
     * must update start before calling it.
     */
    public void pageRequest() {
        // start can equal resultCount after the next-button clamp; that request is still sent.
        if (start <= resultCount) {
            dataLoadingBoxView.setVisibility(View.VISIBLE);
            // Clears the old page at once, while the loading box is shown, so stale rows are not
            // visible during the request.
            resultListBoxView.removeAllViews();
            new Thread() {
                @Override
                public void run() {
                    // The looper is quit after the message is sent, so Looper.loop() returns and
                    // this thread ends.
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
     * Queries the Alipay result for paymentId on the executor and posts the reply to
     * alipayRespHandler.
     */
    private void scanAlipay() {

        // 查询支付宝支付结果

        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    String jsonData =
                            new CheckoutAlipaySynNoticeWS().request(context, paymentId);
                    Message msg = new Message();
                    MsgWrapper.wrap(jsonData, msg);

                    alipayRespHandler.sendMessage(msg);

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Same delayed pattern as rescanWechatpay: the query runs after 2000 ms, and the count goes up
     * now.
     */
    private void rescanAlipay() {

        // 重新同步查询支付接口是否返回

        new Handler().postDelayed(new Runnable() {
            public void run() {

                // 重新同步查询支付接口是否返回
                scanAlipay();
            }
        }, 2000);

        // Counted when queued, so at most 150 rescans follow the first query, as in the WeChat
        // loop.
        alipayRespCheckedTimes++;
    }

    /**
     * An empty optType means no option was chosen in a dialog; the payment stops with an error
     * toast before anything is signed.
     */
    private void alipay() {
        if (TextUtils.isEmpty(optType)) {
            Toast toast = Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG);
            toast.show();

            return;
        }
        final Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }

    /**
     * Only the subject and the option code are sent; the server builds the rest of the signed
     * order.
     */
    private Map<String, String> getAlipayOrderInfo() {

        Map<String, String> orderInfoMap = new HashMap<String, String>();
        orderInfoMap.put("subject", subject);
        orderInfoMap.put("pc", optType);
        return orderInfoMap;
    }

    /**
     * Signs the order on a new thread, because the web service call blocks; the reply goes to
     * alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {

        new Thread() {

            public void run() {

                String jsonData = new CheckoutAlipaySignWS().request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(jsonData, msg);

                alipaySignHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Takes the signed order string and the server payment id from the sign reply; both must be
     * non-empty before PayTask starts.
     */
    private void alipaySigned(Bundle data) {

        final String orderInfo = data.getString("order_info");

        // Assigned before the check, so a failed sign reply can still overwrite the id of an
        // earlier payment.
        paymentId = data.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {

            Toast toast = Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow returns, which is why this runs on
                // payThread; its raw result is only passed through in msg.obj.
                PayTask alipay = new PayTask(MyBrokersActivity.this);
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

    private String getSignType(String sign_type) {
        return "sign_type=\"" + sign_type + "\"";
    }

    private void save() {
    }

    /**
     * Loads the first page on a worker thread and delivers it to respHandler. As in pageRequest,
     * the looper is quit then, so the thread ends.
     */
    class PullThread extends Thread {
        public PullThread() {
        }

        @Override
        public void run() {

            Looper.prepare();

            Message msg = new Message();

            // 加载数据

            pullData(msg);

            respHandler.sendMessage(msg);

            Looper.myLooper().quit();
            Looper.loop();
        }
    }

}
