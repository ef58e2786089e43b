/*
 * Shows one order's details, loaded from the web service by the "order_id" extra, and lets a
 * logged-in user cancel the order, change its status, record delivery details, remove sub-items
 * and page through more of them. Every network call runs on a fresh background thread. The thread
 * wraps the response into a Message with MsgWrapper and sends it to the matching Handler built in
 * onCreate. That handler cancels the current loadingDialog and updates the views. The members
 * share orderInfoObj, orderStatus, the paging offset start, and the delivery company and waybill
 * fields. The initial load fills these through parseOrderInfo and then parseOrderItems. The
 * dialogs and onResume read and overwrite them afterwards.
 */
package com.xyz.together.profile.order;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonOrderItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.RemoveMyOrderItemWS;
import com.xyz.together.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a single order. It relies on helpers not declared here, such as
 * createLoadingDialog, popupLoginWindow, copyText, loadImage, goToProduct and
 * showOptOrderDialogView, and on the MessageHandler and TransparentDialog types.
 */
public class OrderToActivity extends ActivityBase {
    /**
     * Held as a field so that anonymous listeners and background threads can reach the activity
     * for inflating layouts and making web requests.
     */
    private final Context context = this;
    /**
     * Each request method replaces this with a new dialog before showing it, and each handler
     * cancels whichever dialog is current when its reply arrives.
     */
    public Dialog loadingDialog;
    /**
     * Read from the intent extra and sent with every order request; it stays null when the extra
     * is absent.
     */
    private String orderId;
    /**
     * Parsed from "biz_id" in parseOrderInfo and only stored.
     */
    private long bizId;
    /**
     * Stays null until the first successful load; updateOrderStatus and updateOrderSet do nothing
     * while it is null.
     */
    JSONObject orderInfoObj = null;
    String productType = null;
    JSONObject adderInfoObj = null;
    /**
     * Offset of the last requested page of sub-items. moreItems advances it by pageSize before
     * requesting, and moreItemsHandler moves it back on failure.
     */
    private int start = 0;
    /**
     * Total number of sub-items as reported by the server. parseOrderItems uses it to decide
     * whether the "more" button stays visible.
     */
    private int orderItemCount = 0;
    private int pageSize = LesConst.TOP_10;
    /**
     * Raw "delivery_no" value from the server: an encoded JSON object that maps a delivery company
     * to a waybill number.
     */
    private String deliveryInfo = "";
    /**
     * Current delivery company and waybill. They are filled from the first key and value of
     * deliveryInfo, and overwritten by a successful validation in either save handler, before the
     * request is sent.
     */
    private String orderDeliveryCompany = "";
    private String orderDeliveryNo = "";
    /**
     * Label of the status option the user tapped. manageOrderHandler shows it only when the update
     * succeeds.
     */
    private String newStatusText = "";
    /**
     * Company last picked from the list dialog. On save it takes precedence over
     * orderDeliveryCompany.
     */
    private String orderDeliveryCompanyPicked = "";
    /**
     * Numeric order status set by updateOrderInfo. It decides which manage-order options are shown
     * and is passed to the sub-item adapter.
     */
    private int orderStatus;
    private JsonOrderItemAdapter adapter;
    private RelativeLayout backBtnBoxView;
    private TextView pageTitleView;
    private ImageView itemOptView;
    private LinearLayout orderItemListBoxView;
    private ImageView adderAvatarView;
    private TextView adderNameView;
    private LinearLayout adderBoxView;
    private TextView orderNoView;
    private TextView orderDeliveryCompanyView;
    private TextView orderDeliveryNoView;
    private TextView copyBtnView;
    private TextView cancelOrderView;
    private TextView manageOrderView;
    private Button moreOrderItemsView;
    private TextView groupBuyNoView;
    private TextView orderStatusView;
    private TextView orderTimeView;
    private TextView totalAmountView;
    private TextView platFeeView;
    private TextView guaranteeAmountView;
    private LinearLayout receiverBoxView;
    private TextView receiverNameView;
    private TextView receiverPhoneView;
    private TextView deliveryAddrView;
    private TextView deliveryAddrDetailView;
    private TextView orderNoteView;
    private TextView payWayView;
    private LinearLayout payedCertsBoxView;
    private LinearLayout platFeePayedCertsBoxView;
    private LinearLayout transferedCertsBoxView;

    private ImageView refreshBtnView;

    /**
     * The dialogs below are created lazily on first use and then reused, so their listeners and
     * texts are reassigned each time they are opened.
     */
    private CommonDialog cancelOrderDialogView;

    private CommonDialog manageOrderDialogView;

    private TransparentDialog manageOrderDeliveryDialogView;

    private EditText deliveryCompanyInpView;

    private TransparentDialog deliveryCompaniesBoxDialogView;

    private CommonDialog removeItemDialogView;

    private CommonDialog copyDoneDialogView;

    private CommonDialog cancelComfirmDialogView;

    private ScrollView scrollBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;

    /**
     * One handler per kind of request. Each is created in onCreate before any thread that posts to
     * it is started.
     */
    private Handler respHandler;
    private Handler cancelOrderHandler;
    private Handler moreItemsHandler;
    private Handler removeOrderItemHandler;

    private Handler manageOrderHandler;
    private Handler addOrderDeliveryHandler;

    //-----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and view lookups must finish before PullThread starts, because respHandler writes
        // to these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        Intent intent = this.getIntent();
        if(intent != null){
            // A missing extra yields null rather than an empty string.
            orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
        }

        backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
        pageTitleView.setText(this.getString(R.string.man_orders));

        itemOptView = (ImageView) this.findViewById(R.id.itemOpt);
        itemOptView.setOnClickListener(activityListener);

        // These banner and ad fields are not declared in this class; only the close button gets a
        // listener here.
        bannerContainerBoxView = (FrameLayout)this.findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)this.findViewById(R.id.bannerContainer);

        shutAdsBtnView = (ImageView)this.findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);

        orderItemListBoxView = (LinearLayout) findViewById(R.id.orderItemListBox);

        adderBoxView = (LinearLayout) findViewById(R.id.adderBox);
        adderAvatarView = (ImageView) findViewById(R.id.adderAvatar);
        adderNameView = (TextView) findViewById(R.id.adderName);

        orderNoView = (TextView) findViewById(R.id.orderNo);

        cancelOrderView = (TextView) findViewById(R.id.cancelOrder);
        cancelOrderView.setOnClickListener(activityListener);

        manageOrderView = (TextView) findViewById(R.id.manageOrder);
        manageOrderView.setOnClickListener(activityListener);

        orderDeliveryCompanyView = (TextView) findViewById(R.id.deliveryCompany);
        orderDeliveryNoView = (TextView) findViewById(R.id.deliveryNo);
        copyBtnView = (TextView) findViewById(R.id.copyBtn);
        groupBuyNoView = (TextView) findViewById(R.id.groupBuyNo);
        orderStatusView = (TextView) findViewById(R.id.orderStatus);
        orderTimeView = (TextView) findViewById(R.id.orderTime);
        totalAmountView = (TextView) findViewById(R.id.totalAmount);
        platFeeView = (TextView) findViewById(R.id.platFee);
        guaranteeAmountView = (TextView) findViewById(R.id.guaranteeAmount);

        receiverBoxView = (LinearLayout) findViewById(R.id.receiverBox);
        receiverNameView = (TextView) findViewById(R.id.receiverName);
        receiverPhoneView = (TextView) findViewById(R.id.receiverPhone);
        deliveryAddrView = (TextView) findViewById(R.id.deliveryAddr);
        deliveryAddrDetailView = (TextView) findViewById(R.id.deliveryAddrDetail);

        orderNoteView = (TextView) findViewById(R.id.orderNote);
        payWayView = (TextView) findViewById(R.id.payWay);

        moreOrderItemsView = (Button) findViewById(R.id.moreOrderItems);
        moreOrderItemsView.setOnClickListener(activityListener);

        payedCertsBoxView = (LinearLayout) findViewById(R.id.payedCertsBox);
        platFeePayedCertsBoxView = (LinearLayout) findViewById(R.id.platFeePayedCertsBox);
        transferedCertsBoxView = (LinearLayout) findViewById(R.id.transferedCertsBox);

        // Handles the initial load. On success the order is parsed before the items, because
        // parseOrderInfo sets orderStatus through updateOrderInfo and parseOrderItems passes that
        // status to the adapter.
        this.respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.cancel();
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if(status == LesConst.YES){
                        scrollBoxView.setVisibility(View.VISIBLE);

                        parseOrderInfo(bundle);

                        parseOrderItems(bundle);
                    }else{
                        // Failure causes are checked in a fixed order: login required, then 404,
                        // then 500, then a generic connection message. Only the generic case
                        // leaves the refresh button visible, so the user can retry.
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            popupLoginWindow(null);
                            return;
                        }

                        String error404 = bundle.getString(LesConst.ERROR_404);
                        if(!Utils.isNullOrEmpty(error404)){
                            loadFailedTextView.setText(error404);
                            loadFailedBoxView.setVisibility(View.VISIBLE);

                            refreshBtnView.setVisibility(View.GONE);

                            return;
                        }

                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            loadFailedTextView.setText(error500);
                            loadFailedBoxView.setVisibility(View.VISIBLE);

                            refreshBtnView.setVisibility(View.GONE);

                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);

                    }

                } catch (Exception e) {
                    // Any exception thrown while parsing or updating views ends here, shows a
                    // "data not loaded" message and hides the refresh button.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);

                    refreshBtnView.setVisibility(View.GONE);
                }
            }
        };

        // On success only the on-screen state changes: the cancel and manage buttons are hidden
        // and the status text becomes "cancelled". orderInfoObj and orderStatus keep their old
        // values.
        this.cancelOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if(status == LesConst.YES){
                        cancelOrderView.setVisibility(View.GONE);
                        manageOrderView.setVisibility(View.GONE);

                        orderStatusView.setText(getResources().getString(R.string.cancelled));

                        popupCancelComfirmDialog();
                    }else{
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            popupLoginWindow(null);
                            return;
                        }

                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast toast = Toast.makeText(OrderToActivity.this, error500, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (Exception e) {
                    Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

        // Appends the next page on success. On failure the offset is rolled back first, before the
        // login and error branches return.
        this.moreItemsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if(status == LesConst.YES){

                        parseOrderItems(bundle);
                    }else{
                        // Undoes the advance made in moreItems so the next tap asks for the same
                        // page again. For example, start 10 becomes 0 again after a failed request
                        // for the second page.
                        start -= pageSize;
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            popupLoginWindow(null);
                            return;
                        }

                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast toast = Toast.makeText(OrderToActivity.this, error500, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (Exception e) {
                    Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

        // Handles the reply to removing a sub-item. It expects "item_id" and "total_amount" in the
        // bundle. The row is removed only when its view tag equals that id.
        this.removeOrderItemHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if(status == LesConst.YES){
                        String itemId = null;
                        String money_rmb = OrderToActivity.this.getResources().getString(R.string.money_rmb);
                        itemId = bundle.getString("item_id");

                        // 删除子订单成功后，更新总单的交易总额
                        String totalAmount = money_rmb + bundle.getString("total_amount");

                        // The span starts at the first occurrence of the currency symbol. For
                        // amount label L, symbol S and total "25.00", the text is L+S+"25.00", and
                        // the symbol and number are coloured red.
                        String totalAmountTxt = OrderToActivity.this.getResources().getString(R.string.amount_lbl) + totalAmount;
                        int pLoc = totalAmountTxt.indexOf(money_rmb);
                        SpannableStringBuilder style=new SpannableStringBuilder(totalAmountTxt);
                        style.setSpan(new ForegroundColorSpan(Color.RED),pLoc,totalAmountTxt.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        totalAmountView.setText(style);

                        // 删除子订单成功后，删除列表子订单
                        int idx = -1;
                        // A linear scan over the rows. If itemId is null, the equals call throws
                        // and the catch shows the "data not loaded" toast. If no tag matches, the
                        // list stays unchanged.
                        int cnt = orderItemListBoxView.getChildCount();
                        View itemView = null;
                        Object tag = null;
                        for(int i=0; i < cnt; i++){
                            itemView = orderItemListBoxView.getChildAt(i);
                            tag = itemView.getTag();
                            if(itemId.equals(tag)){
                                idx = i;
                                break;
                            }
                        }
                        if(idx >= 0){
                            orderItemListBoxView.removeViewAt(idx);
                        }

                    }else{
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            popupLoginWindow(null);
                            return;
                        }

                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast toast = Toast.makeText(OrderToActivity.this, error500, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (Exception e) {
                    Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

        // Only the status text is replaced on success. orderStatus and orderInfoObj are not
        // updated here, so the manage dialog's option visibility still follows the status loaded
        // earlier.
        this.manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if(status == LesConst.YES){

                        orderStatusView.setText(newStatusText);
                    }else{
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            popupLoginWindow(null);
                            return;
                        }

                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast toast = Toast.makeText(OrderToActivity.this, error500, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (Exception e) {
                    Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

        // Shared by both udpOrder overloads. On success it shows the company and waybill that the
        // save handler has already stored in the fields.
        this.addOrderDeliveryHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if(status == LesConst.YES){
                        // 关闭弹框
                        manageOrderDeliveryDialogView.cancel();

                        orderDeliveryCompanyView.setText(
                                OrderToActivity.this.getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
                        orderDeliveryCompanyView.setVisibility(View.VISIBLE);
                        orderDeliveryNoView.setText(
                                OrderToActivity.this.getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
                        orderDeliveryNoView.setVisibility(View.VISIBLE);

                    }else{
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            popupLoginWindow(null);
                            return;
                        }

                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast toast = Toast.makeText(OrderToActivity.this, error500, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (Exception e) {
                    // Exceptions here use the posting-failure message, not the loading one,
                    // because this handler follows a save.
                    Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

        // Starts the initial request. The loading dialog is created and shown after the thread
        // starts, and respHandler cancels it.
        new PullThread().start();

        // 显示loading dialog
        this.loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        this.loadingDialog.show();
    }

    //-----------------------------------------------------------------------------------------------------------------
    private View.OnClickListener deliveryActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(R.id.deliveryCompanyInp == v.getId() || R.id.deliveryCompanyInpPicker == v.getId()){
                String[] deliveryCompanies = getResources().getStringArray(R.array.delivery_companies);

                popupDeliveryCompaniesDialog(deliveryCompanies);
            }else if(R.id.optItem == v.getId()){
                // Rows built in popupDeliveryCompaniesDialog carry the company name as their tag.
                // The row layout's root must have the id optItem for this branch to match.
                orderDeliveryCompanyPicked = (String)v.getTag();

                // Looks the input up through the delivery dialog, which exists whenever this list
                // is shown because the list is opened only from that dialog.
                deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
                deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);

                deliveryCompaniesBoxDialogView.cancel();
            }
        }
    };

    /**
     * Single click dispatcher for the page's own views and for the views built at runtime: adapter
     * rows (removeItem, listOrderItemItem), certification images (itemPhoto) and the copy button.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(R.id.backBtnBox == v.getId()){
                back();
            }else if(R.id.itemOpt == v.getId()){
                // Passes the parsed order, which is still null if the initial load failed.
                showOptOrderDialogView(orderInfoObj);
            }else if(R.id.cancelOrder == v.getId()){
                // 检查登录，popup登录对话框
                if(AppConst.userState.isLoggedIn()){
                    // The inflated view is used only when the dialog is first created. Afterwards
                    // the title and both buttons are rebound on the existing dialog, and each new
                    // listener replaces the previous one.
                    LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.confirm_del, null);
                    if(cancelOrderDialogView == null){
                        cancelOrderDialogView = new CommonDialog(context, textEntryView);
                    }
                    ((TextView)cancelOrderDialogView.findViewById(R.id.pageTitle)).setText("你确认要取消这个交易吗？");
                    TextView confirmView = (TextView)cancelOrderDialogView.findViewById(R.id.delConfirm);
                    confirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();
                            // The dialog is dismissed before the request so it does not stay open
                            // behind the loading dialog.
                            cancelOrder();
                        }
                    });

                    TextView cancelView = (TextView)cancelOrderDialogView.findViewById(R.id.delCancel);
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();
                        }
                    });

                    cancelOrderDialogView.show();
                }else{
                    popupLoginWindow(null);
                }
            }else if(R.id.manageOrder == v.getId()){
                // 检查登录，popup登录对话框
                if(AppConst.userState.isLoggedIn()){
                    // popup详情对话框
                    final LayoutInflater factory = LayoutInflater.from(context);
                    // Each open inflates a fresh layout, but only the first one becomes the
                    // dialog's content.
                    final View textEntryView = factory.inflate(R.layout.popup_manage_order_box, null);

                    if(manageOrderDialogView == null){
                        manageOrderDialogView = new CommonDialog(context, textEntryView);
                    }

                    // Status options carry the target status code as their tag. Their second child
                    // (index 1) must be a TextView, whose label is stored to be shown after a
                    // successful update.
                    View.OnClickListener optListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            manageOrderDialogView.dismiss();

                            String status = (String)v.getTag();

                            // The cast fails if an option's second child is not a TextView, and
                            // this listener does not catch that exception.
                            newStatusText = ((TextView)((LinearLayout)v).getChildAt(1)).getText().toString();

                            // 更新订单状态
                            manageOrder(status);
                        }
                    };

                    LinearLayout opt1View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt1);
                    opt1View.setOnClickListener(optListener);
                    // Status options 1 and 2 and the delivery button are hidden for unpaid orders.
                    // Because the dialog is reused, views hidden once stay hidden unless they are
                    // set visible again, so each is made visible before the check.
                    opt1View.setVisibility(View.VISIBLE);
                    if(orderStatus == LesConst.ORDER_UNPAY){
                        opt1View.setVisibility(View.GONE);
                    }

                    LinearLayout opt2View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt2);
                    opt2View.setOnClickListener(optListener);
                    opt2View.setVisibility(View.VISIBLE);
                    if(orderStatus == LesConst.ORDER_UNPAY){
                        opt2View.setVisibility(View.GONE);
                    }

                    // Opens the delivery dialog for this order. popupUpdateOrderDeliveryDialogView
                    // builds the same dialog for a given order id.
                    Button addDeliveryBtnView = (Button)manageOrderDialogView.findViewById(R.id.addDeliveryBtn);
                    addDeliveryBtnView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    manageOrderDialogView.dismiss();

                                    View textEntryView = factory.inflate(R.layout.popup_edit_delivery_info_box, null);

                                    // On reuse of the delivery dialog, a new textEntryView is an
                                    // unattached layout, so the fields are found through the
                                    // dialog that is being shown.
                                    if(manageOrderDeliveryDialogView == null){
                                        manageOrderDeliveryDialogView = new TransparentDialog(context, textEntryView);
                                    }

                                    // Set on every open because the dialog instance is reused.
                                    manageOrderDeliveryDialogView.getWindow().setWindowAnimations(R.style.share_animation);

                                    // 快递公司
                                    EditText deliveryCompanyInpView = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
                                    // The company is prefilled only when one is known. Otherwise
                                    // the reused input keeps whatever it held before.
                                    if(!Utils.isNullOrEmpty(orderDeliveryCompany)){
                                        deliveryCompanyInpView.setText(orderDeliveryCompany);
                                    }
                                    deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);

                                    ImageView deliveryCompanyInpPickerView = (ImageView)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInpPicker);
                                    deliveryCompanyInpPickerView.setOnClickListener(deliveryActivityListener);

                                    // 运单号
                                    final EditText value0View = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.value0);
                                    // The waybill is always overwritten, with an empty string
                                    // until a number is known.
                                    value0View.setText(orderDeliveryNo);

                                    TextView closePopupView = (TextView)manageOrderDeliveryDialogView.findViewById(R.id.closePopup);
                                    closePopupView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            manageOrderDeliveryDialogView.dismiss();
                                        }
                                    });

                                    // 保存
                                    TextView saveBtnView = (TextView)manageOrderDeliveryDialogView.findViewById(R.id.saveBtn);
                                    // Saving reads only the waybill input. The company comes from
                                    // orderDeliveryCompanyPicked or orderDeliveryCompany, so free
                                    // text typed into the company input is never used.
                                    saveBtnView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String value0 = value0View.getText().toString().trim();
                                            if(Utils.isNullOrEmpty(value0)){
                                                Toast toast = Toast.makeText(OrderToActivity.this, "请填写运单号", Toast.LENGTH_SHORT);
                                                toast.show();
                                                return;
                                            }

                                            if(Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
                                                Toast toast = Toast.makeText(OrderToActivity.this, "请选择快递公司", Toast.LENGTH_SHORT);
                                                toast.show();
                                                deliveryCompanyInpView.requestFocus();
                                                return;
                                            }

                                            // The fields are updated before the request, so they
                                            // hold the new values even if the request later fails.
                                            orderDeliveryNo = value0;
                                            if(!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
                                                orderDeliveryCompany = orderDeliveryCompanyPicked;
                                            }

                                            //-------------------------------------------------------
                                            try {
                                                // Builds a one-entry object mapping company to
                                                // waybill, for example {"CompanyA":"123"}. It is
                                                // encoded with Utils.encodeUTF8, and parseOrderInfo
                                                // reverses this by decoding and reading the first
                                                // key.
                                                JSONObject deliveryObj = new JSONObject();
                                                deliveryObj.put(orderDeliveryCompany, orderDeliveryNo);

                                                // 更新订单的物流信息
                                                udpOrder(Utils.encodeUTF8(deliveryObj.toString()));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    manageOrderDeliveryDialogView.show();
                                }
                            }
                    );
                    // Reset to visible first because the dialog is reused across status changes.
                    addDeliveryBtnView.setVisibility(View.VISIBLE);
                    if(orderStatus == LesConst.ORDER_UNPAY){
                        addDeliveryBtnView.setVisibility(View.GONE);
                    }

                    // Option 3 is always hidden, even though it receives the shared listener.
                    LinearLayout opt3View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt3);
                    opt3View.setVisibility(View.GONE);
                    opt3View.setOnClickListener(optListener);

                    // Option 4 keeps whatever visibility the layout gives it, regardless of the
                    // order status.
                    LinearLayout opt4View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt4);
                    opt4View.setOnClickListener(optListener);

                    LinearLayout closePopupWrapperView = (LinearLayout)manageOrderDialogView.findViewById(R.id.closePopupInnerWrapper);
                    closePopupWrapperView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 关闭popup dialog
                            manageOrderDialogView.dismiss();
                        }
                    });

                    manageOrderDialogView.show();
                }else{
                    popupLoginWindow(null);
                }

            }else if(R.id.moreOrderItems == v.getId()){
                // Loading more items requires a login, like the other write or paging actions.
                if(AppConst.userState.isLoggedIn()){

                    // 加载更多子订单
                    moreItems();
                }else{
                    popupLoginWindow(null);
                }
            }else if(R.id.removeItem == v.getId()){
                if(AppConst.userState.isLoggedIn()){
                    // The adapter tags remove buttons with the sub-item id. toString tolerates
                    // non-string tags.
                    final String itemId = v.getTag().toString();
                    LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.confirm_del, null);
                    if(removeItemDialogView == null){
                        removeItemDialogView = new CommonDialog(context, textEntryView);
                    }
                    ((TextView)removeItemDialogView.findViewById(R.id.pageTitle)).setText("你确认要删除这个子交易吗？");
                    TextView confirmView = (TextView)removeItemDialogView.findViewById(R.id.delConfirm);
                    confirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeItemDialogView.dismiss();

                            // 删除交易订单里的子订单
                            removeOrderItem(itemId);
                        }
                    });

                    TextView cancelView = (TextView)removeItemDialogView.findViewById(R.id.delCancel);
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeItemDialogView.dismiss();
                        }
                    });

                    removeItemDialogView.show();
                }else{
                    popupLoginWindow(null);
                }
            }else if(R.id.listOrderItemItem == v.getId()){
                // Adapter rows carry their sub-item JSON as the tag.
                JSONObject orderItemObj = (JSONObject) v.getTag();
                goToProduct(orderItemObj);
            }else if(R.id.copyBtn == v.getId()){
                // The tag is the waybill number set in parseOrderInfo. copyText reports whether
                // the copy succeeded.
                String copyTxt = (String)v.getTag();
                boolean done = copyText(copyTxt);

                if(done){
                    popupTextCopyDoneDialog();
                }else{
                    Toast toast = Toast.makeText(OrderToActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG);
                    toast.show();
                }
            }else if(R.id.itemPhoto == v.getId()){
                // 图片展示
                try{
                    // Certification images are tagged with their JSON entry. A missing
                    // "url_original" throws, which is logged, and no photo is shown.
                    JSONObject imgInfoObj = (JSONObject) v.getTag();

                    String url = imgInfoObj.getString("url_original");
                    popupScreenPhotoWindow(url);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(R.id.refreshBtn == v.getId()){
                // Opens a new instance of this screen for the same order instead of reloading in
                // place. This instance is not finished here.
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);
                Intent intent = new Intent(OrderToActivity.this, OrderToActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }else if(R.id.adderBox == v.getId()){
                // The adder box tag is the long id set in parseOrderInfo, converted to a string
                // for the extra.
                String userId = ""+ v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(OrderToActivity.this, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    //-----------------------------------------------------------------------------------------------------------------
    private void pullData(Message msg){
        // Fetches the order together with the first page of items, using the current start and
        // pageSize. If the request throws, msg is sent without being wrapped.
        try{
            String webServiceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/orders/item";

            Map<String, String> params = new HashMap<String, String>();
            params.put("order_id", orderId);
            params.put("s", "" + start);
            params.put("l", "" + pageSize);

            RequestWS reqWS = new RequestWS();
            String orderDetailInfo = reqWS.request(context, params, webServiceUrl);

            MsgWrapper.wrap(orderDetailInfo, msg);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used only for the initial load; it always replies through respHandler.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Fetches a later page from a different endpoint. It must run after moreItems has advanced
     * start.
     */
    private void pullOrderItems(Message msg) {
        try{
            String webServiceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/orders/details";

            Map<String, String> params = new HashMap<String, String>();
            params.put("order_id", orderId);
            params.put("s", "" + start);
            params.put("l", "" + pageSize);

            RequestWS reqWS = new RequestWS();
            String orderDetailInfo = reqWS.request(context, params, webServiceUrl);

            MsgWrapper.wrap(orderDetailInfo, msg);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 解析交易对象
     * @param bundle
     */
    private void parseOrderInfo(Bundle bundle) {
        // The steps run in order inside one try. An exception from a missing required key or a
        // malformed JSON string skips every later step, including updateOrderInfo, the adder link
        // and the total amount.
        try {
            itemOptView.setVisibility(View.VISIBLE);
            // 交易对象信息
            String orderInfo = bundle.getString("order");
            orderInfoObj = new JSONObject(orderInfo);

            // 详情的卖家信息
            String adderInfo = orderInfoObj.getString("adder");
            adderInfoObj = new JSONObject(adderInfo);

            // 卖家头像
            try{
                // A failed avatar load is ignored so the rest of the order still renders.
                Glide.with(context).load(adderInfoObj.getString("avatar")).into(adderAvatarView);
            }catch(Exception e){}

            // 卖家昵称
            adderNameView.setText(adderInfoObj.getString("name"));

            // 交易类型
            orderInfoObj.put("order_type", LesConst.ORDER_SOLD);

            // 交易编号
            orderNoView.setText(orderInfoObj.getString("order_no"));

            // 商品类型
            if(orderInfoObj.has(AppConst.PRODUCT_TYPE)){
                // Stored only; nothing else here reads it.
                productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
            }

            // 是否已保证金
            int guaranteePayed = 0;
            // Builds the guarantee text. With type BALANCE and status MINUS_TAG it reads
            // amount/balance/guaranteed. With CHANNELS the tags are reversed, so PLUS_TAG means
            // guaranteed and MINUS_TAG means returned. Other types show just the amount.
            String guaranteeAmount = "";
            String guaranteeType = "";
            String guaranteeStatus = "";
            if(orderInfoObj.has("guaranteePayed")){
                guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
                if(orderInfoObj.has("guaranteeAmount")){
                    guaranteeAmount = "" + orderInfoObj.get("guaranteeAmount");
                }
                if(orderInfoObj.has("guaranteeType")){
                    guaranteeType = "" + orderInfoObj.get("guaranteeType");
                }
                if(orderInfoObj.has("guaranteeStatus")){
                    guaranteeStatus = "" + orderInfoObj.get("guaranteeStatus");
                }
            }
            if(guaranteePayed == 1){
                String guaranteeAmountTxt = getString(R.string.money_rmb) + guaranteeAmount;
                if(AppConst.BALANCE.equalsIgnoreCase(guaranteeType)){

                    guaranteeAmountTxt += "/" + getString(R.string.pay_by_balance);

                    if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)){
                        guaranteeAmountTxt += "/" + getString(R.string.yes_guarantee);
                    }else if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)){
                        guaranteeAmountTxt += "/" + getString(R.string.do_returned);
                    }

                }else if(AppConst.CHANNELS.equalsIgnoreCase(guaranteeType)){

                    guaranteeAmountTxt += "/" + getString(R.string.pay_by_channels);

                    if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)){
                        guaranteeAmountTxt += "/" + getString(R.string.yes_guarantee);
                    }else if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)){
                        guaranteeAmountTxt += "/" + getString(R.string.do_returned);
                    }
                }
                guaranteeAmountView.setText(guaranteeAmountTxt);
            }else{
                guaranteeAmountView.setText(getString(R.string.no_guarantee) );
            }

            // 是否已付服务费
            int payed = 0;
            // A missing "payed" counts as unpaid, and the fee line then shows the "waiting for
            // payment" text.
            if(orderInfoObj.has("payed")){
                payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
            }
            if(payed == 1){
                String platFee = orderInfoObj.getString("plat_fee");
                platFeeView.setText(getString(R.string.money_rmb) + platFee);
            }else{
                platFeeView.setText(getString(R.string.wait_for_pay));
            }

            // 订单状态
            String orderStatus = orderInfoObj.getString("status");
            // A guarantee paid without the platform fee shows the fee-needed text. No guarantee on
            // an accepted order shows the guarantee-needed text. updateOrderInfo, called further
            // down, recomputes this text and overwrites it.
            String orderStatusText = orderInfoObj.getString("status_text");
            if(guaranteePayed == 1 && payed == 0){
                orderStatusText = context.getResources().getString(R.string.plat_fee_needed);
            }else if(guaranteePayed == 0 && ("" + LesConst.ORDER_ACCEPTED).equals(orderStatus)){
                orderStatusText = context.getResources().getString(R.string.guarantee_needed);
            }
            orderStatusView.setText(orderStatusText);

            // 已付货款图片
            String payedCertification = "[]";
            // A missing or empty certification field becomes "[]", so the box keeps its layout
            // visibility. A non-JSON value throws at the JSONArray constructor and ends
            // parseOrderInfo.
            if(orderInfoObj.has("payed_certification")){
                payedCertification = orderInfoObj.getString("payed_certification");
                if(Utils.isNullOrEmpty(payedCertification)){
                    payedCertification = "[]";
                }
            }
            JSONArray payedCertificationObjs = new JSONArray(payedCertification);
            if(payedCertificationObjs.length() > 0){
                payedCertsBoxView.setVisibility(View.VISIBLE);
                try{
                    for(int i = 0; i < payedCertificationObjs.length(); i++){
                        JSONObject payedCertObj = payedCertificationObjs.getJSONObject(i);
                        String url = payedCertObj.getString("url");

                        View rowView = View.inflate(context, R.layout.row_img_box, null);
                        ImageView itemPhotoView = (ImageView)rowView.findViewById(R.id.itemPhoto);
                        itemPhotoView.setTag(payedCertObj);
                        itemPhotoView.setOnClickListener(activityListener);
                        // GIF URLs go through loadImage and everything else through Glide. Only an
                        // exact "gif" or "GIF" suffix matches, so a mixed-case suffix is loaded by
                        // Glide.
                        if(url.endsWith("gif") || url.endsWith("GIF")){
                            try{
                                loadImage(itemPhotoView, url);
                            }catch(Exception e){}
                        }else{
                            try{
                                Glide.with(context).load(url).into(itemPhotoView);
                            }catch(Exception e){}
                        }

                        // If an entry fails, the loop stops, but the rows already added remain.
                        payedCertsBoxView.addView(rowView);
                    }
                }catch(Exception e){

                }
            }

            // 已付服务费图片证明
            String psfCertification = "[]";
            // Same handling as the payment certifications, applied to the platform-fee proofs.
            if(orderInfoObj.has("plat_fee_payed_certification")){
                psfCertification = orderInfoObj.getString("plat_fee_payed_certification");
                if(Utils.isNullOrEmpty(psfCertification)){
                    psfCertification = "[]";
                }
            }
            JSONArray psfCertificationObjs = new JSONArray(psfCertification);
            if(psfCertificationObjs.length() > 0){
                platFeePayedCertsBoxView.setVisibility(View.VISIBLE);
                try{
                    for(int i = 0; i < psfCertificationObjs.length(); i++){
                        JSONObject psfCertObj = psfCertificationObjs.getJSONObject(i);
                        String url = psfCertObj.getString("url");

                        View rowView = View.inflate(context, R.layout.row_img_box, null);
                        ImageView itemPhotoView = (ImageView)rowView.findViewById(R.id.itemPhoto);
                        itemPhotoView.setTag(psfCertObj);
                        itemPhotoView.setOnClickListener(activityListener);
                        if(url.endsWith("gif") || url.endsWith("GIF")){
                            try{
                                loadImage(itemPhotoView, url);
                            }catch(Exception e){}
                        }else{
                            try{
                                Glide.with(context).load(url).into(itemPhotoView);
                            }catch(Exception e){}
                        }

                        platFeePayedCertsBoxView.addView(rowView);
                    }
                }catch(Exception e){

                }
            }

            // 已发货图片
            String transferedCertification = "[]";
            // Same handling again, for the shipping proofs.
            if(orderInfoObj.has("transfered_certification")){
                transferedCertification = orderInfoObj.getString("transfered_certification");
                if(Utils.isNullOrEmpty(transferedCertification)){
                    transferedCertification = "[]";
                }
            }
            JSONArray transferedCertificationObjs = new JSONArray(transferedCertification);
            if(transferedCertificationObjs.length() > 0){
                transferedCertsBoxView.setVisibility(View.VISIBLE);
                try{
                    for(int i = 0; i < transferedCertificationObjs.length(); i++){
                        JSONObject transferedCertObj = transferedCertificationObjs.getJSONObject(i);
                        String url = transferedCertObj.getString("url");

                        View rowView = View.inflate(context, R.layout.row_img_box, null);
                        ImageView itemPhotoView = (ImageView)rowView.findViewById(R.id.itemPhoto);
                        itemPhotoView.setTag(transferedCertObj);
                        itemPhotoView.setOnClickListener(activityListener);
                        if(url.endsWith("gif") || url.endsWith("GIF")){
                            try{
                                loadImage(itemPhotoView, url);
                            }catch(Exception e){}
                        }else{
                            try{
                                Glide.with(context).load(url).into(itemPhotoView);
                            }catch(Exception e){}
                        }

                        transferedCertsBoxView.addView(rowView);
                    }
                }catch(Exception e){

                }
            }

            // 发货物流信息
            deliveryInfo = orderInfoObj.getString("delivery_no");
            // Only the first key of the decoded object is used, as the company; its value is the
            // waybill. Both are shown and the copy button is enabled with the waybill.
            if(!Utils.isNullOrEmpty(deliveryInfo)){
                try {
                    JSONObject deliveryInfoObj = new JSONObject(Utils.decodeUTF8(deliveryInfo));
                    Iterator<String> it = deliveryInfoObj.keys();
                    if(it.hasNext()){
                        this.orderDeliveryCompany = it.next();
                        orderDeliveryCompanyView.setText(orderDeliveryCompany);
                        orderDeliveryCompanyView.setVisibility(View.VISIBLE);

                        this.orderDeliveryNo = deliveryInfoObj.getString(orderDeliveryCompany);
                        orderDeliveryNoView.setText(orderDeliveryNo);
                        orderDeliveryNoView.setVisibility(View.VISIBLE);

                        copyBtnView.setTag(orderDeliveryNo);
                        copyBtnView.setVisibility(View.VISIBLE);
                        copyBtnView.setOnClickListener(activityListener);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sets orderStatus and the final status text and tag. It must run before
            // parseOrderItems, which uses orderStatus.
            updateOrderInfo();

            // 卖家ID
            long adderId = Utils.toLongValue(orderInfoObj.getString("adder_id"));
            // Stored as a long; the click handler turns it back into a string.
            adderBoxView.setTag(adderId);
            adderBoxView.setOnClickListener(activityListener);

            // 团购编号
            bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));
            // groupName is assigned the empty string, so the group view is not shown.
            String groupName = "";
            if(!Utils.isNullOrEmpty(groupName)){
                groupBuyNoView.setText(groupName);
                groupBuyNoView.setVisibility(View.VISIBLE);
            }

            // 下单时间
            String addTime = orderInfoObj.getString("add_time");
            orderTimeView.setText(addTime);

            // 交易总额
            String totalAmountTxt = orderInfoObj.getString("total_amount");
            // The amount is appended to the view's existing label text, and a black span starts at
            // the first "￥". With a 6-character label the span covers index 6 to the end. The
            // label would repeat if this ran twice, but it runs once per load.
            totalAmountTxt = "￥" + totalAmountTxt;

            totalAmountTxt = totalAmountView.getText() + totalAmountTxt;
            int pLoc = totalAmountTxt.indexOf("￥");
            SpannableStringBuilder style = new SpannableStringBuilder(totalAmountTxt);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), pLoc, totalAmountTxt.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            totalAmountView.setText(style);

            // 付款方式
            String payWay = orderInfoObj.getString("pay_way_text");
            // The code of the payment method is kept as a tag next to its display text.
            payWayView.setText(payWay);
            payWayView.setTag(orderInfoObj.getString("pay_way"));

            // 订单备注
            String noteTxt = orderInfoObj.getString("note");
            orderNoteView.setText(noteTxt);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Recomputes orderStatus and the status text from orderInfoObj. It is shared by the initial
     * parse, updateOrderStatus and updateOrderSet. Exceptions are swallowed, so a non-numeric
     * status leaves orderStatus at its previous value.
     */
    private void updateOrderInfo(){
        try{
            // 是否已保证金
            int guaranteePayed = 0;
            // A missing flag counts as no guarantee.
            if(orderInfoObj.has("guaranteePayed")){
                guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
            }

            // 订单状态
            orderStatus = Utils.toIntValue(orderInfoObj.getString("status"));

            // 是否已付服务费
            int payed = 0;
            if(orderInfoObj.has("payed")){
                payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
            }

            // Finished, canceled and refunded orders keep the server text. Otherwise the same
            // overrides as in parseOrderInfo apply, here comparing orderStatus as an int.
            String orderStatusText = orderInfoObj.getString("status_text");
            if(("" + LesConst.ORDER_FINISHED).equals("" + orderStatus) ||
                    ("" + LesConst.ORDER_CANCELED).equals("" + orderStatus) ||
                    ("" + LesConst.ORDER_REFUND).equals("" + orderStatus)){
                // 已完成、已取消或已退款的订单保留原状态文本
            }else if(guaranteePayed == 1 && payed == 0){
                orderStatusText = context.getResources().getString(R.string.plat_fee_needed);
            }else if(guaranteePayed == 0 && LesConst.ORDER_ACCEPTED == orderStatus){
                orderStatusText = context.getResources().getString(R.string.guarantee_needed);
            }

            // 订单文本状态
            orderStatusView.setText(orderStatusText);
            // The tag holds the numeric status as a string.
            orderStatusView.setTag("" + orderStatus);

        }catch(Exception e){

        }
    }





    /**
     * 解析订单收货人信息
     * @param bundle
     */
    private void parseDeliveryInfo(Bundle bundle) {
        // Appends the receiver details to each view's existing label text. When "del_addr" is
        // absent nothing changes.
        String deliveryAddrInfo = bundle.getString("del_addr");
        if(deliveryAddrInfo == null){
            return;
        }

        try {
            JSONObject deliveryAddrInfoObj = new JSONObject(deliveryAddrInfo);

            // 收货人
            receiverNameView.setText(receiverNameView.getText() + deliveryAddrInfoObj.getString("consignee"));

            // 收货人电话
            receiverPhoneView.setText(receiverPhoneView.getText() + deliveryAddrInfoObj.getString("phone"));

            // 收货地址
            String deliveryProvName = deliveryAddrInfoObj.getString("prov_name");
            String deliveryCityName = deliveryAddrInfoObj.getString("city_name");
            String deliveryCountyName = deliveryAddrInfoObj.getString("city_name");

            // The province comes first, then the city only if it differs from the province, then
            // deliveryCountyName. For province "P" and city "C" this gives "PC" plus the county
            // value.
            StringBuffer city = new StringBuffer();
            city.append(deliveryProvName);
            if(!deliveryCityName.equals(deliveryProvName)){
                city.append(deliveryCityName);
            }
            city.append(deliveryCountyName);

            deliveryAddrView.setText(deliveryAddrView.getText() + city.toString() );

            // 收货地址详情
            String address = deliveryAddrInfoObj.getString("address");
            deliveryAddrDetailView.setText(deliveryAddrDetailView.getText() + address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the initial load and the "more" replies. Each call adds one page's rows after
     * those already shown.
     */
    private void parseOrderItems(Bundle bundle){
        // 订单总量
        String orderItemCountStr = bundle.getString("order_item_count");
        // A count of zero or an unparsable count leaves the list box visibility unchanged.
        orderItemCount = Utils.toIntValue(orderItemCountStr);
        if(orderItemCount > 0){
            orderItemListBoxView.setVisibility(View.VISIBLE);
        }
        // The button stays while another page exists. With a page size of 10 and 25 items: start 0
        // or 10 keeps it (10 and 20 are below 25), and start 20 hides it (30 is not).
        if((start + pageSize) < orderItemCount){
            moreOrderItemsView.setVisibility(View.VISIBLE);
        }else{
            moreOrderItemsView.setVisibility(View.GONE);
        }

        String orderItems = bundle.getString("order_items");
        if(!Utils.isNullOrEmpty(orderItems)){
            // 加载子订单
            try {
                JSONArray orderItemsObj = new JSONArray(orderItems);
                // Built from the current orderStatus, which can change which controls the
                // adapter's rows offer. The true flag and the listener pass into the adapter
                // unchanged.
                adapter = new JsonOrderItemAdapter(context, activityListener, orderItemsObj, orderStatus, true);
                adapter.addViews();
                List<View> items = adapter.getItems();
                if(items != null && items.size() > 0){
                    for(int i = 0; i < items.size(); i++){
                        View item = items.get(i);
                        // Each page's items are appended after the rows already present. A new adapter
                        // is created per page and replaces the previous reference.
                        orderItemListBoxView.addView(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 取消交易
     */
    public void cancelOrder(){
        // 显示loading dialog
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));

        // Shows the saving dialog, which cancelOrderHandler cancels when the reply arrives.
        loadingDialog.show();

        // Posts only the order id. The reply goes to cancelOrderHandler whatever the outcome.
        new Thread(){
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId);

                String cancelOrderInfoResp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/cancel");

                Message msg = new Message();
                MsgWrapper.wrap(cancelOrderInfoResp, msg);
                cancelOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 加载更多子订单
     */
    public void moreItems(){
        // 显示loading dialog
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));

        // Shows the loading dialog. moreItemsHandler cancels it when a reply comes back.
        loadingDialog.show();

        // Requests only while the offset has not passed the total. The offset is advanced before
        // the thread starts so pullOrderItems reads the new value.
        if(this.start <= this.orderItemCount){
            start += pageSize;

            new Thread(){
                @Override
                public void run() {
                    Message msg = new Message();
                    pullOrderItems(msg);
                    moreItemsHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * 删除交易订单中的子订单
     * @param itemId
     */
    public void removeOrderItem(final String itemId){
        // 显示loading dialog
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));

        // The removal request sends only the sub-item id. The reply must carry the id and the new
        // total for removeOrderItemHandler.
        loadingDialog.show();

        new Thread(){
            @Override
            public void run() {
                String orderItemsInfoResp = new RemoveMyOrderItemWS().request(context, itemId);

                Message msg = new Message();
                MsgWrapper.wrap(orderItemsInfoResp, msg);
                removeOrderItemHandler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * 更新交易订单信息
     * @param status
     */
    public void manageOrder(final String status){
        // 显示loading dialog
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));

        // Sends the status code taken from the tapped option's tag.
        loadingDialog.show();

        new Thread(){
            @Override
            public void run() {
                // Uses the order id from the intent together with the requested status.
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId);
                params.put("order_status", status);

                String orderDeliveryResp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

                Message msg = new Message();
                MsgWrapper.wrap(orderDeliveryResp, msg);
                manageOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Sends the encoded delivery JSON for this screen's order. The two-argument overload below
     * does the same for an explicit order id.
     */
    public void udpOrder(final String deliveryInfo){
        // 显示loading dialog
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));

        loadingDialog.show();

        new Thread(){
            @Override
            public void run() {
                String orderDeliveryResp = new AddOrderDeliveryInfoWS().request(context, orderId, deliveryInfo);

                Message msg = new Message();
                MsgWrapper.wrap(orderDeliveryResp, msg);
                addOrderDeliveryHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The list is rebuilt on every open: existing rows are removed first, so reopening does not
     * duplicate companies. A null or empty array leaves the previous rows in place.
     */
    private void popupDeliveryCompaniesDialog(String[] deliveryCompanies){
        final LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.rows_popup_box, null);
        if(deliveryCompaniesBoxDialogView == null){
            deliveryCompaniesBoxDialogView = new TransparentDialog(context, textEntryView);
        }

        // Set on each open because the dialog is reused.
        deliveryCompaniesBoxDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        // 标题
        ((TextView)deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle)).setText("选择快递公司");
        // 关闭按钮
        LinearLayout clostPopupInnerWrapperView = (LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
        // Closing the list leaves orderDeliveryCompanyPicked unchanged.
        clostPopupInnerWrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryCompaniesBoxDialogView.cancel();
            }
        });

        if(deliveryCompanies != null && deliveryCompanies.length > 0){
            LinearLayout rowsBoxView = (LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
            rowsBoxView.removeAllViews();
            for(int i = 0; i < deliveryCompanies.length; i++){
                String deliveryCompany = deliveryCompanies[i];

                LinearLayout row = (LinearLayout)factory.inflate(R.layout.opts_item, null);
                row.setOnClickListener(deliveryActivityListener);
                // The tag carries the company name that deliveryActivityListener stores when the
                // row is tapped.
                row.setTag(deliveryCompany);

                TextView rowTextView = (TextView)row.findViewById(R.id.optTxt);
                rowTextView.setText(deliveryCompany);

                rowsBoxView.addView(row, i);
            }
        }

        deliveryCompaniesBoxDialogView.show();
    }

    /**
     * Reuses the confirm_del layout after a cancellation. The "cancel" button becomes an
     * acknowledgement, and the "confirm" button opens the payment policy page.
     */
    private void popupCancelComfirmDialog(){
        final LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.confirm_del, null);
        if(cancelComfirmDialogView == null){
            cancelComfirmDialogView = new CommonDialog(context, textEntryView);
        }

        ((TextView)cancelComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.cancel_order_notice));
        TextView acknowledgeView = (TextView)cancelComfirmDialogView.findViewById(R.id.delCancel);
        acknowledgeView.setText(getResources().getString(R.string.iknow));
        acknowledgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();
            }
        });

        TextView policyView = (TextView)cancelComfirmDialogView.findViewById(R.id.delConfirm);
        policyView.setText(getResources().getString(R.string.payment_policy));
        // Opens WebPageActivity with the policy link and title from resources.
        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();

                Bundle bundle = new Bundle();
                String webLink = getResources().getString(R.string.payment_policy_web_link);
                bundle.putString("url", webLink);
                bundle.putString("title", getResources().getString(R.string.payment_policy));

                Intent intent = new Intent(OrderToActivity.this, WebPageActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        cancelComfirmDialogView.show();
    }

    /**
     * Confirms that copying succeeded, in a reused single-button dialog.
     */
    private void popupTextCopyDoneDialog(){
        final LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.confirm_dialog, null);
        if(copyDoneDialogView == null){
            copyDoneDialogView = new CommonDialog(context, textEntryView);
        }

        ((TextView)copyDoneDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.text_copy_done));
        TextView confirmView = (TextView)copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
        confirmView.setText(getResources().getString(R.string.iknow));
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyDoneDialogView.cancel();
            }
        });

        copyDoneDialogView.show();
    }

    /**
     * Builds the same delivery dialog as the inline flow under manageOrder, but saves against the
     * given order id. Both paths share one dialog instance, and each rebinds the save listener, so
     * the path opened last decides which order is updated.
     */
    @Override
    public void popupUpdateOrderDeliveryDialogView(final String orderId) {
        // popup详情对话框
        final LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.popup_edit_delivery_info_box, null);

        if(manageOrderDeliveryDialogView == null){
            manageOrderDeliveryDialogView = new TransparentDialog(context, textEntryView);
        }

        manageOrderDeliveryDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        // 快递公司
        EditText deliveryCompanyInpView = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
        // As in the inline flow, the company is prefilled only when known, and the waybill is
        // always overwritten.
        if(!Utils.isNullOrEmpty(orderDeliveryCompany)){
            deliveryCompanyInpView.setText(orderDeliveryCompany);
        }
        deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);

        ImageView deliveryCompanyInpPickerView = (ImageView)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInpPicker);
        deliveryCompanyInpPickerView.setOnClickListener(deliveryActivityListener);

        // 运单号
        final EditText value0View = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.value0);
        value0View.setText(orderDeliveryNo);

        TextView closePopupView = (TextView)manageOrderDeliveryDialogView.findViewById(R.id.closePopup);
        closePopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageOrderDeliveryDialogView.dismiss();
            }
        });

        // 保存
        TextView saveBtnView = (TextView)manageOrderDeliveryDialogView.findViewById(R.id.saveBtn);
        // Validation matches the inline save: a waybill is required, and a company must be known
        // or picked.
        saveBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value0 = value0View.getText().toString().trim();
                if(Utils.isNullOrEmpty(value0)){
                    Toast toast = Toast.makeText(OrderToActivity.this, "请填写运单号", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if(Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
                    Toast toast = Toast.makeText(OrderToActivity.this, "请选择快递公司", Toast.LENGTH_SHORT);
                    toast.show();
                    deliveryCompanyInpView.requestFocus();
                    return;
                }

                orderDeliveryNo = value0;
                if(!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
                    orderDeliveryCompany = orderDeliveryCompanyPicked;
                }

                //-------------------------------------------------------
                try {
                    // Encoded the same way as the inline flow, so parseOrderInfo can decode it.
                    JSONObject deliveryObj = new JSONObject();
                    deliveryObj.put(orderDeliveryCompany, orderDeliveryNo);

                    // 更新订单的物流信息
                    udpOrder(orderId, Utils.encodeUTF8(deliveryObj.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        manageOrderDeliveryDialogView.show();
    }

    /**
     * Same as udpOrder(String), but the order id is passed in. The reply goes to the same handler,
     * which updates this screen's delivery views.
     */
    public void udpOrder(final String orderId, final String deliveryInfo){
        // 显示loading dialog
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));

        loadingDialog.show();

        new Thread(){
            @Override
            public void run() {
                String orderDeliveryResp = new AddOrderDeliveryInfoWS().request(context, orderId, deliveryInfo);

                Message msg = new Message();
                MsgWrapper.wrap(orderDeliveryResp, msg);
                addOrderDeliveryHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Applies a status change for the order with the given id. Other ids are ignored, and a null
     * id throws inside the try and is only logged.
     */
    @Override
    public void updateOrderStatus(String orderIdBack, String status, String statusText) {
        try{
            if(orderInfoObj != null && orderIdBack.equals(orderInfoObj.getString("id"))){
                orderInfoObj.put("status", status);
                orderInfoObj.put("status_text", statusText);

                updateOrderInfo();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        // Runs on first start too, when orderInfoObj is still null, so nothing changes until the
        // first load has finished.
        super.onResume();

        // 交易状态更新
        updateOrderSet();
    }

    /**
     * 交易状态更新
     */
    public void updateOrderSet(){
        // Maps the static update marker to a new status and label, then recomputes the display.
        // The static fields are not cleared here, so every resume reapplies the same change while
        // they still hold it.
        try{
            String orderIdBack = OrderToActivity.orderIdUpd;
            String orderUpd = OrderToActivity.orderUpd;

            if(orderInfoObj != null && !Utils.isNullOrEmpty(orderIdBack) &&
                    !Utils.isNullOrEmpty(orderUpd) && orderIdBack.equals(orderInfoObj.getString("id"))) {
                // 发货
                if("transfered_certification".equalsIgnoreCase(orderUpd)){
                    // Shipping proof uploaded: the order moves to delivering.
                    orderInfoObj.put("status", "" + LesConst.ORDER_DELIVERING);
                    orderInfoObj.put("status_text", getResources().getString(R.string.delivering));
                } else if("guarantee".equalsIgnoreCase(orderUpd)){
                    // 重付
                    orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                    // The "guarantee" and "plat_fee" markers both set the status back to unpaid.
                    orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                } else if("payed_certification".equalsIgnoreCase(orderUpd)){
                    // 已付货款
                    orderInfoObj.put("status", "" + LesConst.ORDER_PREPARING);
                    // Payment proof uploaded: the order moves to preparing.
                    orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));
                } else if("plat_fee".equalsIgnoreCase(orderUpd)){
                    // 重已付服务费
                    orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                    orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                }

                // Recomputes orderStatus and the displayed text from the updated object. The
                // special fee and guarantee texts still apply on top of the new status.
                updateOrderInfo();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
