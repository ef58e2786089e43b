/*
 * Runs the checkout screen for one product. It loads the product and price summary from the
 * server, lets the user change the quantity or an auction bid increment, saves the order, and can
 * take payment through Alipay or a WeChat Pay web page. Each network call runs on a background
 * thread and returns its result as a Message to one of the Handler fields, which reacts on the
 * handler's thread. Quantity, pricePlus, deliveryAddressId, initialPayId and paymentId are shared
 * state: listeners and handlers write them, and later requests read them. The /app/buy response
 * must arrive before submit has inventory and product data, and payment polling repeats every two
 * seconds until the server reports a payment or the retry cap is reached.
 */
package com.xyz.together.buy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.together.webservice.endpoint.user.ShowUserDeliveryAddrWS;
import com.xyz.together.webservice.endpoint.profile.ShowDeliveryAddrWS;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckOutActivity extends ActivityBase {

    /**
     * Kept as a Context so anonymous listeners, threads and dialogs can refer to the activity
     * without writing CheckOutActivity.this.
     */
    private final Context context = this;

    /**
     * What-codes handled by alipayHandler: SDK_PAY_FLAG arrives after PayTask.pay returns and
     * starts the server poll, and SDK_CHECK_FLAG shows msg.obj in a toast.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    private RelativeLayout backBtnBoxView;
    private TextView pageTitleView;

    private TextView pickDeliveryAddrView;

    private LinearLayout addressInpBoxView;
    private EditText addressInpView;

    private EditText payWayOptsInpView;
    private ImageView payWayOptsInpPickerView;

    private FrameLayout videoItemBoxView;
    private ImageView videoItemView;

    private ImageView itemPhotoView;
    private TextView itemNameView;
    private TextView itemTagView;

    private EditText deliveryNoteView;

    private TextView totalTextView;
    private TextView typeTextView;

    private TextView priceHeaderView;
    private TextView priceTextView;

    private LinearLayout dfeeBoxView;
    private TextView dfeeTextView;

    private LinearLayout platFeeBoxView;
    private TextView platFeeTextView;

    // 数量/加价/竞拍始价
    private RelativeLayout quantityBoxView;
    private LinearLayout quantityWholeBoxView;
    private TextView quantityTextView;
    private TextView minusBtnView;
    private EditText quantityView;
    private TextView plusBtnView;
    private LinearLayout pricePlusWholeBoxView;
    private TextView minusPricePlusBtnView;
    private EditText pricePlusView;
    private TextView plusPricePlusBtnView;
    private LinearLayout calBoxView;
    private TextView noticeBarView;

    private LinearLayout submitBoxView;
    private TextView submitOrderBtnView;

    private LinearLayout unlockQualityBoxView;
    private TextView unlockQualityBtnView;

    private CommonDialog delAddrsDialogView;

    private CommonDialog inventoryShortDialogView;

    private CommonDialog cancelComfirmDialogView;

    /**
     * Built on the first submit and reused afterwards, so showDigitalConfirmDialog reattaches its
     * listeners on every call.
     */
    TransparentDialog digitalConfirmDialogView = null;

    /**
     * Shared by scanAlipay and scanWechatpay; each poll is one short task, so the ten threads only
     * limit how many polls run at once.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    private String proId;

    /**
     * Product JSON from the /app/buy response; it is null until respHandler parses it, and the
     * submit path survives that because the failed max_count lookup is caught.
     */
    JSONObject proObj = null;
    /**
     * Stock count from the product JSON; it stays 0 until the response, so before then the plus
     * button refuses increases and the quantity clamp forces 0.
     */
    private int inventory = 0;

    /**
     * Starts from the quantity intent extra, with 1 as the fallback given to Utils.toIntValue, and
     * is rewritten by the quantity field, the plus and minus buttons and the submit click.
     */
    private int quantity = 0;
    /**
     * Minimum bid increment for auction items, read from auction_step_price; the pricePlus focus
     * listener raises lower entries to it.
     */
    private String auctionStepPrice = "";
    /**
     * Bid increment sent with the cart calculation, the checkout, the Alipay order info and the
     * WeChat URL; it stays "0" for non-auction items because only the auction controls change it.
     */
    private String pricePlus = "0";
    /**
     * Price from the caller's intent, shown only as the item tag; it is not sent in any request.
     */
    private String priceLst = "";
    /**
     * Total from /app/buy and from each /app/calculatecart response, displayed in totalTextView.
     */
    private String totalAmount = "";
    /**
     * item_type from the product JSON; "auction" switches the layout to bid mode, and the value
     * also picks the type label.
     */
    private String itemType = "";
    /**
     * product_type; a case-insensitive match with AppConst.TASK turns the page into a task sign-up
     * with participation limits and a fixed quantity of one.
     */
    private String productType = "";
    /**
     * Set from the /app/checkout response and passed on as order_id by goToNextPage.
     */
    private String orderId = "";

    private String platFee = "";

    /**
     * pay_id from the /app/buy response; the WeChat pay URL and the WeChat poll both use it, so
     * WeChat payment depends on the initial load having succeeded.
     */
    public String initialPayId = "";

    /**
     * Filled by alipaySigned from the signing reply and used as the key for each Alipay poll.
     */
    public String paymentId = "";

    /**
     * Sent as the Alipay order subject by getAlipayOrderInfo.
     */
    private String subject = "产品交易";

    /**
     * progressDialog covers the checkout save; loadingDialog covers the initial load and each
     * address lookup, and a new one replaces it on every lookup.
     */
    public Dialog progressDialog;
    public Dialog loadingDialog;

    /**
     * Address id from the addr_id extra, 0 when absent; it is replaced when the user picks an
     * address and is sent as address_id on checkout.
     */
    private long deliveryAddressId;

    // note, quantity, price_plus
    private Bundle postData = null;

    /**
     * certificationVerified, phone and payType come from the /app/buy response; an empty phone
     * hides the submit box in favour of the bind-mobile prompt.
     */
    int certificationVerified = -1;
    String phone = "";
    String payType = "";

    /**
     * Order counts from the /app/buy response, checked against the task's max_count when the user
     * submits.
     */
    int myOrdersCount = 0;
    int todayOrdersCount = 0;

    /**
     * Reads the intent extras, binds views and listeners, creates every response handler, then
     * starts the /app/buy load and shows the loading dialog that respHandler later closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_out);

        // newOrderSaved and the static poll counters can still hold values from an earlier
        // checkout, so they are reset before any poll can start.
        newOrderSaved = 0;
        alipayRespCheckedTimes = 0;
        wechatpayRespCheckedTimes = 0;

        Intent intent = getIntent();
        if (intent != null) {
            // A missing pro_id leaves proId null; alipay() then refuses to start because
            // TextUtils.isEmpty treats null as empty.
            proId = Utils.toStringValue(intent.getStringExtra("pro_id"), null);
            quantity = Utils.toIntValue(intent.getStringExtra("quantity"), 1);
            priceLst = Utils.toStringValue(intent.getStringExtra("price"), "");
            // Every extra is read with getStringExtra and then parsed, so callers must pass
            // strings; an int or long extra reads as null here and falls back to the default.
            deliveryAddressId = Utils.toLongValue(intent.getStringExtra("addr_id"), 0L);
        }

        backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        pageTitleView = (TextView)findViewById(R.id.pageTitle);

        pickDeliveryAddrView = (TextView)findViewById(R.id.pickDeliveryAddr);
        pickDeliveryAddrView.setOnClickListener(activityListener);

        noticeBarView = (TextView)findViewById(R.id.noticeBar);

        payWayOptsInpView = (EditText)findViewById(R.id.payWayOptsInp);
        payWayOptsInpView.setOnClickListener(activityListener);

        payWayOptsInpPickerView = (ImageView)findViewById(R.id.payWayOptsInpPicker);
        payWayOptsInpPickerView.setOnClickListener(activityListener);

        addressInpBoxView = (LinearLayout) findViewById(R.id.addressInpBox);
        addressInpBoxView.setOnClickListener(activityListener);

        addressInpView = (EditText)findViewById(R.id.addressInp);
        // The address field cannot be edited; with focus disabled, a tap goes to the click
        // listener, which opens the address screen.
        addressInpView.setFocusable(false);
        addressInpView.setFocusableInTouchMode(false);
        addressInpView.setOnClickListener(activityListener);

        itemPhotoView = (ImageView)findViewById(R.id.itemPhoto);
        videoItemBoxView = (FrameLayout)findViewById(R.id.videoItemBox);
        videoItemView = (ImageView)findViewById(R.id.videoItem);
        itemNameView = (TextView)findViewById(R.id.itemName);
        itemTagView = (TextView)findViewById(R.id.itemTag);

        deliveryNoteView = (EditText)findViewById(R.id.deliveryNote);

        typeTextView = (TextView)findViewById(R.id.typeText);

        priceHeaderView = (TextView)findViewById(R.id.priceHeader);
        priceTextView = (TextView)findViewById(R.id.priceText);

        dfeeTextView = (TextView)findViewById(R.id.dfeeText);
        totalTextView = (TextView)findViewById(R.id.totalText);

        quantityWholeBoxView = (LinearLayout) findViewById(R.id.quantityWholeBox);

        quantityBoxView = (RelativeLayout)findViewById(R.id.quantityBox);
        quantityTextView = (TextView)findViewById(R.id.quantityText);
        calBoxView = (LinearLayout)findViewById(R.id.calBox);

        dfeeBoxView = (LinearLayout)findViewById(R.id.dfeeBox);

        platFeeBoxView = (LinearLayout)findViewById(R.id.platFeeBox);
        platFeeTextView = (TextView)findViewById(R.id.platFeeText);

        minusBtnView = (TextView)findViewById(R.id.minusBtn);
        minusBtnView.setOnClickListener(activityListener);

        quantityView = (EditText)findViewById(R.id.quantity);
        // On focus loss the typed quantity is capped at inventory and the totals are recalculated;
        // for example, with inventory 5 an entry of 8 becomes 5. No lower bound is applied here;
        // submit rejects values of 0 or less.
        quantityView.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText quantityView = (EditText)v;
                    quantity = Utils.toIntValue(quantityView.getText().toString().trim());
                    if (inventory < quantity) {
                        quantityView.setText("" + inventory);
                        quantity = inventory;
                    }
                    // Each change starts its own thread, and calculateCartRespHandler applies the
                    // responses in arrival order, so the last response to arrive sets the total.
                    CalculateCartThread calCartThread = new CalculateCartThread();
                    calCartThread.start();
                }
            }
        });

        plusBtnView = (TextView)findViewById(R.id.plusBtn);
        plusBtnView.setOnClickListener(activityListener);

        pricePlusWholeBoxView = (LinearLayout) findViewById(R.id.pricePlusWholeBox);

        minusPricePlusBtnView = (TextView)findViewById(R.id.minusPricePlusBtn);
        minusPricePlusBtnView.setOnClickListener(activityListener);

        pricePlusView = (EditText)findViewById(R.id.pricePlus);
        // On focus loss a bid increment below auctionStepPrice is replaced by the step price; for
        // example, step "10" and entry "3" gives "10". Both are compared as floats, with 0 for
        // text that does not parse.
        pricePlusView.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText pricePlusView = (EditText)v;
                    pricePlus = pricePlusView.getText().toString().trim();
                    float price = Utils.toFloatValue(pricePlus, 0f);
                    float base = Utils.toFloatValue(auctionStepPrice, 0f);
                    if (price < base) {
                        pricePlusView.setText(auctionStepPrice);
                        pricePlus = auctionStepPrice;
                    }
                    CalculateCartThread calCartThread = new CalculateCartThread();
                    calCartThread.start();
                }
            }
        });

        plusPricePlusBtnView = (TextView)findViewById(R.id.plusPricePlusBtn);
        plusPricePlusBtnView.setOnClickListener(activityListener);

        submitBoxView = (LinearLayout)findViewById(R.id.submitBox);

        submitOrderBtnView = (TextView)findViewById(R.id.submitOrderBtn);
        submitOrderBtnView.setOnClickListener(activityListener);

        unlockQualityBoxView = (LinearLayout)findViewById(R.id.unlockQualityBox);

        unlockQualityBtnView = (TextView)findViewById(R.id.unlockQualityBtn);
        unlockQualityBtnView.setOnClickListener(activityListener);

        // Handles the /app/buy result: it fills prices, fees and product details, picks photo or
        // video, switches to auction or task mode, and locks the quantity when only one item can
        // be bought.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Cancelled first, so the dialog closes on success, on failure and when a
                    // later step throws.
                    loadingDialog.cancel();
                    int rs = msg.what;
                    Bundle b = msg.getData();
                    if (rs == LesConst.YES) {
                        initialPayId = b.getString("pay_id");
                        totalAmount = b.getString("t_a");
                        platFee = b.getString("plat_fee");
                        platFeeTextView.setText(getResources().getString(R.string.money_rmb) + platFee);

                        certificationVerified = Utils.toIntValue(b.getString("certification_verified"));
                        phone = b.getString("phone");
                        payType = b.getString("pa_type");

                        myOrdersCount = Utils.toIntValue(b.getString("my_orders_count"));
                        todayOrdersCount = Utils.toIntValue(b.getString("today_orders_count"));

                        // Without a bound phone number the submit box is hidden, and the unlock
                        // box offers mobile binding instead.
                        if (Utils.isNullOrEmpty(phone)) {
                            submitBoxView.setVisibility(View.GONE);
                            unlockQualityBoxView.setVisibility(View.VISIBLE);
                        } else {
                            submitBoxView.setVisibility(View.VISIBLE);
                        }

                        // The item arrives as a JSON string inside the bundle; any missing key
                        // throws, and the empty catch at the end then skips the remaining setup
                        // without a message.
                        proObj = new JSONObject(b.getString("item"));
                        inventory = Utils.toIntValue(proObj.get("inventory"));
                        itemType = proObj.getString("item_type");
                        productType = proObj.getString("product_type");
                        if (AppConst.TASK.equalsIgnoreCase(productType)) {
                            pageTitleView.setText(getString(R.string.take_task));
                            submitOrderBtnView.setText(getString(R.string.part_now));
                        }

                        // A video_url takes precedence over photos: the photo view is hidden and
                        // Glide loads the video URL into the video box. Otherwise the first photo
                        // is shown, or a default image when photos is empty.
                        String videoUrl = "";
                        if (proObj.has("video_url")) {
                            videoUrl = proObj.getString("video_url");
                        }
                        if (Utils.isNullOrEmpty(videoUrl)) {
                            JSONArray photosData = proObj.getJSONArray("photos");
                            if (photosData.length() > 0) {
                                JSONObject photoData = photosData.getJSONObject(0);
                                loadImage(itemPhotoView, photoData.getString("url"));
                            } else {
                                itemPhotoView.setImageResource(R.drawable.default_photo);
                            }
                        } else {
                            itemPhotoView.setVisibility(View.GONE);
                            Glide.with(context)
                                    .load(videoUrl)
                                    .into(videoItemView);
                            videoItemBoxView.setVisibility(View.VISIBLE);
                        }
                        itemNameView.setText(proObj.getString("title"));
                        itemTagView.setText(getResources().getString(R.string.money_rmb) + priceLst);

                        quantityView.setText("" + quantity);
                        totalTextView.setText(getResources().getString(R.string.money_rmb) + totalAmount);
                        // Auction items replace the quantity controls with the bid increment,
                        // prefilled with the step price; the increment row is made visible only
                        // when first_auction is not 1.
                        if ("auction".equals(itemType)) {
                            auctionStepPrice = proObj.getString("auction_step_price");
                            pricePlusView.setText(auctionStepPrice);
                            int firstAuction = Utils.toIntValue(proObj.getString("first_auction"));
                            if (firstAuction != 1) {
                                pricePlusWholeBoxView.setVisibility(View.VISIBLE);
                            }
                            priceHeaderView.setText(getResources().getString(R.string.auction_price_last_time));
                            quantityWholeBoxView.setVisibility(View.GONE);
                        }
                        // The task check comes before the item type, so a task always gets the
                        // task label; unrecognised item types get the default label.
                        if (AppConst.TASK.equalsIgnoreCase(productType)) {
                            typeTextView.setText(getResources().getString(R.string.itask));
                        } else if (AppConst.ITEM_TYPE_SELL.equals(itemType)) {
                            typeTextView.setText(getResources().getString(R.string.sell));
                        } else if (AppConst.ITEM_TYPE_AUCTION.equals(itemType)) {
                            typeTextView.setText(getResources().getString(R.string.auction));
                        } else if (AppConst.ITEM_TYPE_BUY.equals(itemType)) {
                            typeTextView.setText(getResources().getString(R.string.buy));
                        } else {
                            typeTextView.setText(getResources().getString(R.string.by_default));
                        }
                        // priceText shows the product JSON's total_amount, while totalText shows
                        // the server's t_a figure.
                        String price = proObj.getString("total_amount");
                        priceTextView.setText(getResources().getString(R.string.money_rmb) + price);

                        String dfee = b.getString("dfee");
                        dfeeTextView.setText(getResources().getString(R.string.money_rmb) + dfee);

                        // With no stock the shortage dialog appears, and the single-item lock
                        // below is skipped.
                        if (inventory <= 0) {
                            popupInventoryShortDialog();
                            return;
                        }
                        // When one item is in stock, or for any task, a fixed "1" replaces the
                        // plus and minus box.
                        if (inventory == 1 || AppConst.TASK. equalsIgnoreCase(productType)) {
                            // 限购一件
                            quantityTextView.setText("1");
                            quantityTextView.setVisibility(View.VISIBLE);
                            calBoxView.setVisibility(View.GONE);
                        }
                    } else {
                        // A non-empty LOGGED_IN value in a failed response means the user must
                        // sign in, so the login popup replaces the error toast.
                        if (!Utils.isNullOrEmpty(msg.getData().getString(LesConst.LOGGED_IN))) {
                            popupLoginWindow(null);
                            return;
                        }

                        String errMsg = msg.getData().getString(LesConst.ERROR_MSG);
                        if (!Utils.isNullOrEmpty(errMsg)) {
                            Toast.makeText(CheckOutActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // Started only after respHandler is assigned, because the thread posts its result to it.
        PullThread pullThread = new PullThread();
        pullThread.start();

        // Applies /app/calculatecart results; non-success responses are ignored and the previous
        // total stays. plat_fee may be absent here, in which case the fee text is left as it was.
        calculateCartRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int rs = msg.what;
                    Bundle b = msg.getData();
                    if (rs == LesConst.YES) {
                        totalAmount = b.getString("t_a");
                        totalTextView.setText(getResources().getString(R.string.money_rmb) + totalAmount);
                        platFee = b.getString("plat_fee");
                        if (platFee != null) {
                            platFeeTextView.setText(getResources().getString(R.string.money_rmb) + platFee);
                        }
                    }
                } catch (Exception e) {}
            }
        };

        // Builds the address picker from the user's address list; both a failed response and a
        // parsing exception show the data-not-loaded toast.
        deliAddrOptionsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int rs = msg.what;
                    Bundle b = msg.getData();
                    if (rs == LesConst.YES) {
                        String delAddrsStr = b.getString("del_addr_list");
                        parseDelivAddrsData(delAddrsStr);
                    } else {
                        Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Records the chosen address id only, without changing any view text; a missing or
        // unparsable del_addr leaves deliveryAddressId unchanged.
        pickDeliAddrHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int rs = msg.what;
                    Bundle b = msg.getData();
                    if (rs == LesConst.YES) {
                        String delAddrStr = b.getString("del_addr");
                        if (!Utils.isNullOrEmpty(delAddrStr)) {
                            try {
                                JSONObject deliveryAddrData = new JSONObject(delAddrStr);
                                String delAddrId = deliveryAddrData.getString("id");
                                deliveryAddressId = Utils.toLongValue(delAddrId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the /app/checkout result: on success it keeps order_id and moves to the
        // submitted page as unpaid; on failure it shows the login popup, the server's error text
        // or a connection message.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    Bundle b = msg.getData();
                    if (msg.what == LesConst.YES) {
                        orderId = b.getString("order_id");
                        goToNextPage(null, 0);
                    } else {
                        if (!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
                            popupLoginWindow(null);
                            return;
                        }

                        String errMsg = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errMsg)) {
                            Toast.makeText(CheckOutActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Code for alipay
        alipayHandler = new MessageHandler() {
            // The SDK result in msg.obj is not inspected; SDK_PAY_FLAG only starts polling the
            // server, and the server's answer decides whether payment happened.
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG: {
                            scanAlipay();
                            break;
                        }
                        case SDK_CHECK_FLAG:
                            Toast.makeText(CheckOutActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        alipaySignHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rs = msg.what;
                    Bundle b = msg.getData();
                    if (rs == LesConst.YES) {
                        alipaySigned(b);
                    } else {
                        Toast.makeText(CheckOutActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };

        // Handles the Alipay poll result. An empty payment, a failed response or any exception
        // schedules another poll while the counter is below maxPayRespCheckTimes. When a payment
        // arrives, it is split on VALUE_SP and its second and fourth fields are compared: a
        // mismatch shows the warning dialog and closes the screen, and a match goes to the
        // submitted page as paid.
        alipayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rs = msg.what;
                    Bundle b = msg.getData();
                    if (rs == LesConst.YES) {
                        String payment = b.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                            return;
                        }
                        // A payment with fewer than four fields throws here and ends in the catch,
                        // which polls again as it would for an empty payment.
                        String[] paymt = payment.split(LesConst.VALUE_SP);
                        if (!paymt[1].equals(paymt[3])) {
                            new AlertDialog.Builder(context)
                                    .setTitle("警告")
                                    .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            CheckOutActivity.this.finish();
                                        }
                                    })
                                    .show();
                        } else {
                            goToNextPage(null, 1);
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

        // Follows the same flow as alipayRespHandler, for the WeChat poll keyed by initialPayId.
        wechatpayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int rs = msg.what;
                    Bundle b = msg.getData();
                    if (rs == LesConst.YES) {
                        String payment = b.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                            return;
                        }
                        String[] paymt = payment.split(LesConst.VALUE_SP);
                        if (!paymt[1].equals(paymt[3])) {
                            new AlertDialog.Builder(context)
                                    .setTitle("警告")
                                    .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            CheckOutActivity.this.finish();
                                        }
                                    })
                                    .show();
                        } else {
                            // newOrderSaved, reset in onCreate, lets only the first matching
                            // response navigate, even when several polls are in flight.
                            if (newOrderSaved == 0) {
                                newOrderSaved = 1;
                                goToNextPage(null, 1);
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

        // Created after the load thread starts; respHandler updates views on the main thread and
        // cannot run until onCreate returns, so this dialog already exists when it is cancelled.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /**
     * A single listener for all clickable views, dispatching on the view id.
     */
    private OnClickListener activityListener = new OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.submitOrderBtn == v.getId()) {
                try {
                    // For tasks, max_count "1" blocks once myOrdersCount reaches 1, and "1-1"
                    // blocks when an order was already placed today; other values, or a missing
                    // max_count, impose no limit here.
                    if (AppConst.TASK.equalsIgnoreCase(productType)) {
                        String maxCount = null;
                        try {
                            maxCount = proObj.getString("max_count");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if ("1".equalsIgnoreCase(maxCount) && Utils.toIntValue(maxCount) <= myOrdersCount) {
                            // 任务每人限参与一次
                            Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.max_count_exceed_tip), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if ("1-1".equalsIgnoreCase(maxCount) && todayOrdersCount > 0) {
                            // 任务每人每天限参与一次
                            Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.max_count_daily_exceed_tip), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The quantity is read again from the field because it may hold an edit that
                    // the focus listener has not yet seen. For auctions the field was filled from
                    // quantity and then hidden, so this check still passes.
                    quantity = Utils.toIntValue(quantityView.getText().toString().trim());
                    if (quantity <= 0) {
                        Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.inventory_empty), Toast.LENGTH_SHORT).show();
                        quantityView.requestFocus();
                        return;
                    }
                    // Nothing is saved yet; the confirm button in this dialog triggers postData.
                    showDigitalConfirmDialog();
                } catch (Exception e) {}
            } else if (R.id.unlockQualityBtn == v.getId()) {
                // Signed-in users go to mobile binding; everyone else gets the login popup.
                if (AppConst.userState.isLoggedIn()) {
                    Intent mainActivity = new Intent(CheckOutActivity.this, BindMobileActivity.class);
                    startActivity(mainActivity);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.minusBtn == v.getId()) {
                // The field is found through the button's parent row, not through the quantityView
                // field, so the button and the field must share that LinearLayout parent.
                LinearLayout rowView = (LinearLayout)v.getParent();
                EditText quantityView = (EditText)rowView.findViewById(R.id.quantity);
                int itemQuantity = Utils.toIntValue(quantityView.getText());
                // Decreases only down to 1; at 1 the value stays, but the totals are still
                // recalculated.
                if (itemQuantity > 1) {
                    quantityView.setText("" + (--itemQuantity));
                }
                quantity = itemQuantity;
                CalculateCartThread calCartThread = new CalculateCartThread();
                calCartThread.start();
            } else if (R.id.plusBtn == v.getId()) {
                LinearLayout rowView = (LinearLayout)v.getParent();
                EditText quantityView = (EditText)rowView.findViewById(R.id.quantity);
                int itemQuantity = Utils.toIntValue(quantityView.getText());
                // Increases only while below inventory; for example, 4 of 5 becomes 5, and at 5
                // the stock toast shows and the value stays.
                if (itemQuantity < inventory) {
                    itemQuantity++;
                } else {
                    Toast.makeText(CheckOutActivity.this, "库存不足", Toast.LENGTH_SHORT).show();
                }
                quantityView.setText("" + itemQuantity);
                quantity = itemQuantity;
                CalculateCartThread calCartThread = new CalculateCartThread();
                calCartThread.start();
            } else if (R.id.minusPricePlusBtn == v.getId()) {
                LinearLayout rowView = (LinearLayout)v.getParent();
                EditText pricePlusView = (EditText)rowView.findViewById(R.id.pricePlus);
                int itemPrice = Utils.toIntValue(pricePlusView.getText());
                // The increment stops at 1 here; the step-price minimum is applied by the focus
                // listener.
                if (itemPrice > 1) {
                    pricePlusView.setText("" + (--itemPrice));
                }
                pricePlus = "" + itemPrice;
                CalculateCartThread calCartThread = new CalculateCartThread();
                calCartThread.start();
            } else if (R.id.plusPricePlusBtn == v.getId()) {
                LinearLayout rowView = (LinearLayout)v.getParent();
                EditText pricePlusView = (EditText)rowView.findViewById(R.id.pricePlus);
                int itemPrice = Utils.toIntValue(pricePlusView.getText());
                // The bid increment has no upper bound.
                pricePlusView.setText("" + (++itemPrice));
                pricePlus = "" + itemPrice;
                CalculateCartThread calCartThread = new CalculateCartThread();
                calCartThread.start();
            } else if (R.id.addressInpBox == v.getId() || R.id.addressInp == v.getId()) {
                // 地址信息设置
                setAddress();
            } else if (R.id.pickDeliveryAddr == v.getId()) {
                // A picker that already exists is reused. Every toggle is unchecked because
                // toggleListener acts only when a toggle turns on, so a toggle left on could not
                // select the same address again.
                if (null != delAddrsDialogView) {
                    delAddrsDialogView.show();
                    LinearLayout popupListView = (LinearLayout)delAddrsDialogView.findViewById(R.id.popupList);
                    int chkBoxCnt = popupListView.getChildCount();
                    for (int i = 0; i < chkBoxCnt; i++) {
                        View chkBoxView = popupListView.getChildAt(i);
                        ToggleButton deliAddrChkView = (ToggleButton)chkBoxView.findViewById(R.id.deliveryAddrChk);
                        deliAddrChkView.setChecked(false);
                    }
                } else {
                    // Without a picker, the address list is fetched, and parseDelivAddrsData
                    // builds and shows the picker.
                    pullDeliveryAddrs();
                }
            }
        }
    };

    /**
     * Opens the address screen with the product id and current address id as strings; string
     * concatenation turns a null proId into "null".
     */
    private void setAddress() {
        Bundle bundle = new Bundle();
        bundle.putString("pro_id", proId + "");
        bundle.putString("addr_id", deliveryAddressId + "");
        Intent intent = new Intent(this, SetOrderAddressActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * A new panel is inflated on every call but is used only when the dialog is first created;
     * later calls reuse the dialog and reset its text and button.
     */
    private void popupInventoryShortDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View panelView = inflater.inflate(R.layout.confirm_dialog, null);
        if (null == inventoryShortDialogView) {
            inventoryShortDialogView = new CommonDialog(context, panelView);
        }
        TextView tipTextView = (TextView)inventoryShortDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.inventory_short_tip));

        TextView actCancelBtnView = (TextView)inventoryShortDialogView.findViewById(R.id.confirmDialogBtn);
        actCancelBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                inventoryShortDialogView.cancel();
            }
        });
        inventoryShortDialogView.show();
    }

    /**
     * Uses the same reuse pattern as the shortage dialog; confirming closes it and calls back().
     */
    private void popuCancelComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View panelView = inflater.inflate(R.layout.confirm_dialog_cc, null);
        if (null == cancelComfirmDialogView) {
            cancelComfirmDialogView = new CommonDialog(context, panelView);
        }
        TextView tipTextView = (TextView)cancelComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.quit_order_notice));

        TextView actCancelBtnView = (TextView)cancelComfirmDialogView.findViewById(R.id.actCancel);
        actCancelBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();
            }
        });
        TextView actConfirmBtnView = (TextView)cancelComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirmBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();
                back();
            }
        });
        cancelComfirmDialogView.show();
    }

    /**
     * Loads /app/buy off the main thread. The message is sent even when pullData caught an
     * exception, so respHandler still runs and closes the loading dialog.
     */
    class PullThread extends Thread {
        public PullThread() {}

        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    public void alipayClicked() {
        alipay();
    }

    /**
     * Opens the WeChat payment web page with the product, payer, pay id, quantity and bid
     * increment appended to the query string, then starts polling at once while the page is open.
     */
    public void wechatpayClicked() {
        String payUrl = getResources().getString(R.string.wechat_pay_web_link) + "?pro_id=" + proId + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId + "&quantity=" + quantity + "&price_plus=" + pricePlus;
        Bundle bundle = new Bundle();
        bundle.putString("url", payUrl);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        scanWechatpay();
    }

    private Handler respHandler;

    private Handler calculateCartRespHandler;

    private Handler deliAddrOptionsHandler;

    private Handler pickDeliAddrHandler;

    /**
     * Fetches all of the user's addresses on a worker thread; if the request throws, no message is
     * sent and no toast appears.
     */
    private void pullDeliveryAddrs() {
        Thread pullThread = new Thread() {
            @Override
            public void run() {
                try {
                    ShowUserDeliveryAddrWS myDeliveryAddrsWS = new ShowUserDeliveryAddrWS();
                    String respString = myDeliveryAddrsWS.request(context, null);
                    Message msg = new Message();
                    MsgWrapper.wrap(respString, msg);
                    deliAddrOptionsHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        pullThread.start();
    }

    /**
     * Parses addresses joined with OBJECT_SP whose fields are joined with VALUE_SP, passing each
     * field through Utils.decodeUTF8. An empty list hides the pick link, so the list is not
     * requested again on this screen.
     */
    private void parseDelivAddrsData(String jsonString) {
        if (Utils.isNullOrEmpty(jsonString)) {
            Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.empty_addrs), Toast.LENGTH_SHORT).show();
            pickDeliveryAddrView.setVisibility(View.GONE);
            return;
        }
        LayoutInflater li = LayoutInflater.from(context);
        LinearLayout popupInnerView = (LinearLayout)li.inflate(R.layout.popup_inner_box, null);

        LinearLayout closeBtnView = (LinearLayout)popupInnerView.findViewById(R.id.closePopupInnerWrapper);
        closeBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                delAddrsDialogView.cancel();
            }
        });

        LinearLayout deliveryAddrsView = (LinearLayout)popupInnerView.findViewById(R.id.popupList);

        String[] delAddrs = jsonString.split(LesConst.OBJECT_SP);
        for (String delAddr : delAddrs) {
            // id, name, phone, province, city, district, address
            String[] objArr = delAddr.split(LesConst.VALUE_SP);
            View cmtItemView = li.inflate(R.layout.delivery_addr_item, null);

            ToggleButton deliAddrChkView = (ToggleButton)cmtItemView.findViewById(R.id.deliveryAddrChk);
            // The tag holds the address id that toggleListener passes to pickDeliveryAddr.
            deliAddrChkView.setTag(objArr[0]);
            deliAddrChkView.setOnCheckedChangeListener(toggleListener);

            TextView recNameView = (TextView)cmtItemView.findViewById(R.id.receiverName);
            // Values are appended to the text already in the item layout, which serves as the
            // label.
            recNameView.setText(recNameView.getText() + Utils.decodeUTF8(objArr[1]));

            TextView phoneView = (TextView)cmtItemView.findViewById(R.id.receiverPhone);
            phoneView.setText(phoneView.getText() + Utils.decodeUTF8(objArr[2]));

            String province = Utils.decodeUTF8(objArr[3]);
            String city = Utils.decodeUTF8(objArr[4]);
            // The parts are joined without separators, and city is skipped when it equals
            // province; for example, province "P", city "P", district "D" and address "S" give
            // "PDS".
            String addrPiece = province;
            if (!province.equals(city)) {
                addrPiece += city;
            }
            String district = Utils.decodeUTF8(objArr[5]);
            if (!Utils.isNullOrEmpty(district)) {
                addrPiece += district;
            }
            String address = Utils.decodeUTF8(objArr[6]);
            if (!Utils.isNullOrEmpty(address)) {
                addrPiece += address;
            }

            TextView locInfoView = (TextView)cmtItemView.findViewById(R.id.locInfo);
            locInfoView.setText(locInfoView.getText() + addrPiece);
            deliveryAddrsView.addView(cmtItemView);
        }
        // Created only here, so delAddrsDialogView stays null, and the pick link fetches again,
        // until a non-empty list has been parsed.
        delAddrsDialogView = new CommonDialog(context, popupInnerView);
        delAddrsDialogView.show();
    }

    /**
     * Reacts only when a toggle turns on: it closes the picker and loads that address by its tag
     * id.
     */
    private OnCheckedChangeListener toggleListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
                delAddrsDialogView.cancel();
                String delAddId = v.getTag().toString();
                pickDeliveryAddr(delAddId);
            }
        }
    };

    /**
     * Looks up one address by id in the background and shows a fresh loading dialog that
     * pickDeliAddrHandler cancels; the anonymous thread captures delAddId, so it must stay
     * effectively final.
     */
    private void pickDeliveryAddr(String delAddId) {
        Thread pullThread = new Thread() {
            @Override
            public void run() {
                try {
                    ShowDeliveryAddrWS showDeliveryAddrWS = new ShowDeliveryAddrWS();
                    String respString = showDeliveryAddrWS.request(context, delAddId);
                    Message msg = new Message();
                    MsgWrapper.wrap(respString, msg);
                    pickDeliAddrHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        pullThread.start();

        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /**
     * A blocking request run from PullThread; the LinkedHashMap keeps the parameters in insertion
     * order. On an exception, msg stays as it was created.
     */
    private void pullData(Message msg) {
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("pro_id", proId);
            RequestWS loginWS = new RequestWS();
            String respString = loginWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/buy");
            MsgWrapper.wrap(respString, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A blocking request run from CalculateCartThread. It reads quantity and pricePlus at send
     * time, so a newer edit made on the main thread may be sent instead of the one that started
     * the thread.
     */
    private void pullCalculateCartData(Message msg) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("pro_id", "" + proId);
            params.put("quantity", "" + quantity);
            params.put("price_plus", pricePlus);
            RequestWS loginWS = new RequestWS();
            String respString = loginWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/calculatecart");
            MsgWrapper.wrap(respString, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class CalculateCartThread extends Thread {
        public CalculateCartThread() {}

        public void run() {
            Message msg = new Message();
            pullCalculateCartData(msg);
            calculateCartRespHandler.sendMessage(msg);
        }
    }

    /**
     * Submits one Alipay status request, keyed by paymentId, to the pool. submit stores the
     * RuntimeException in a Future that is never read, so a failing request sends no message and
     * schedules no further poll.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    CheckoutAlipaySynNoticeWS checkoutAlipaySynNoticeWebService = new CheckoutAlipaySynNoticeWS();
                    String respString = checkoutAlipaySynNoticeWebService.request(context, paymentId);
                    Message msg = new Message();
                    MsgWrapper.wrap(respString, msg);
                    alipayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Schedules the next poll two seconds later on the calling thread's looper. The counter is
     * incremented immediately, so the cap check in alipayRespHandler already sees this retry.
     */
    private void rescanAlipay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scanAlipay();
            }
        }, 2000);
        alipayRespCheckedTimes++;
    }

    /**
     * Requires a product id; without one, a warning dialog closes the screen. Otherwise the order
     * description is sent for signing, and alipaySignHandler continues the payment.
     */
    private void alipay() {
        if (TextUtils.isEmpty(proId)) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            CheckOutActivity.this.finish();
                        }
                    }).show();
            return;
        }
        Map<String, String> orderInfoMap = getAlipayOrderInfo();// 订单及交易金额
        alipaySign(orderInfoMap);// 对订单签名
    }

    private Handler alipayHandler;

    private Handler alipaySignHandler;

    private Handler alipayRespHandler;

    /**
     * Both pay-poll counters are static, so they are shared by every instance of this screen.
     * onCreate resets them, so each checkout starts polling from zero.
     */
    private static int alipayRespCheckedTimes = 0;

    /**
     * The counters are compared with < before each reschedule, so a checkout makes at most 150
     * retries after its first poll.
     */
    private static final int maxPayRespCheckTimes = 150; // 5minute=2second*30*5

    private static int wechatpayRespCheckedTimes = 0;

    private Handler wechatpayRespHandler;

    /**
     * Sends the order description to the signing service off the main thread and forwards the
     * reply to alipaySignHandler; if the request throws, the thread ends without sending a
     * message.
     */
    private class PayThread extends Thread {
        Map<String, String> orderInfoMap;

        public PayThread(Map<String, String> orderInfoMap) {
            this.orderInfoMap = orderInfoMap;
        }

        @Override
        public void run() {
            CheckoutAlipaySignWS signWS = new CheckoutAlipaySignWS();
            String respString = signWS.request(context, orderInfoMap);
            Message msg = new Message();
            MsgWrapper.wrap(respString, msg);
            alipaySignHandler.sendMessage(msg);
        }
    }

    /**
     * The "pc" value joins product, quantity and bid increment with underscores; for example,
     * product 42, quantity 2 and increment "0" give "idigital42_2_0".
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("subject", subject);
        String body = "idigital" + proId + "_" + quantity + "_" + pricePlus;
        params.put("pc", body);
        return params;
    }

    private void alipaySign(Map<String, String> orderInfoMap) {
        Thread payThread = new PayThread(orderInfoMap);
        payThread.start();
    }

    /**
     * Needs both order_info and payment_id from the signing reply; paymentId is stored before the
     * check. PayTask.pay blocks while the Alipay flow runs, so it gets its own thread, and its
     * result goes to alipayHandler under SDK_PAY_FLAG.
     */
    private void alipaySigned(Bundle b) {
        final String orderInfo = b.getString("order_info");
        paymentId = b.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(CheckOutActivity.this);// 构造PayTask 对象
                boolean rspn = true;
                String result = alipay.pay(orderInfo, rspn);// 调用支付接口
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
     * The WeChat counterpart of scanAlipay; it polls with initialPayId from the initial load
     * rather than an id from signing.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    CheckoutWechatpaySynNoticeWS synNoticeWebService = new CheckoutWechatpaySynNoticeWS();
                    String respString = synNoticeWebService.request(context, initialPayId);
                    Message msg = new Message();
                    MsgWrapper.wrap(respString, msg);
                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Applies the same two-second reschedule and immediate counting as rescanAlipay, on
     * wechatpayRespCheckedTimes.
     */
    private void rescanWechatpay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scanWechatpay();
            }
        }, 2000);
        wechatpayRespCheckedTimes++;
    }

    private Handler postHandler;

    /**
     * Snapshots the note, quantity and bid increment into postData before save, so pushData sends
     * the values from the moment of confirmation; the product id and address id are read when the
     * request is sent.
     */
    private void postData() {
        String note = deliveryNoteView.getText().toString().trim();

        postData = new Bundle();
        postData.putString("note", note);
        postData.putString("quantity", "" + quantity);
        postData.putString("price_plus", pricePlus);
        save();
    }

    /**
     * Starts the checkout request and then shows progressDialog, which postHandler cancels when
     * the reply arrives.
     */
    private void save() {
        Thread postDataThread = new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                pushData(msg);
                postHandler.sendMessage(msg);
            }
        };
        postDataThread.start();
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }

    /**
     * Sends /app/checkout with the snapshot and the current address id, which is 0 when none was
     * passed in or picked. If the request throws, msg stays as created and postHandler still
     * receives it.
     */
    private void pushData(Message msg) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pro_id", proId);
        params.put("quantity", postData.getString("quantity"));
        params.put("price_plus", postData.getString("price_plus"));
        params.put("note", postData.getString("note"));
        params.put("address_id", "" + deliveryAddressId);

        try {
            RequestWS postWebService = new RequestWS();
            String respString = postWebService.request(context, params, LesConst.WEB_SERVICE_ROOT
                    + "/app/checkout");
            MsgWrapper.wrap(respString, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens OrderSubmittedActivity and finishes this screen, so Back does not return to it. payed
     * is "0" after saving and when the pay window closes, and "1" after a confirmed payment;
     * new_status is added only when toStatus is non-empty, as with ORDER_UNPAY from the pay
     * window.
     */
    private void goToNextPage(String toStatus, int payed) {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", this.orderId);
        if (!Utils.isNullOrEmpty(toStatus)) {
            bundle.putString("new_status", toStatus);
        }
        bundle.putString("payed", payed + "");
        Intent intent = new Intent(this, OrderSubmittedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a new full-screen pay-options dialog on each call. Closing it goes to the submitted
     * page as unpaid; picking Alipay or WeChat starts that payment and then cancels the dialog.
     */
    public void popupPayWindow() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View panelView = layoutInflater.inflate(R.layout.pay_options_panel, null);
        payDialogView = new FullScreenDialog(context, panelView);
        payDialogView.getWindow().setGravity(Gravity.FILL);

        TextView closeBtnView = (TextView)panelView.findViewById(R.id.closeBtn);
        closeBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                goToNextPage("" + LesConst.ORDER_UNPAY, 0);
            }
        });

        RelativeLayout alipayView = (RelativeLayout) panelView.findViewById(R.id.alipayWrapper);
        alipayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                alipayClicked();
                CheckOutActivity.this.payDialogView.cancel();
            }
        });

        RelativeLayout wechatView = (RelativeLayout) panelView.findViewById(R.id.wechatWrapper);
        wechatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                wechatpayClicked();
                CheckOutActivity.this.payDialogView.cancel();
            }
        });

        payDialogView.show();
    }

    private void hideDigitalConfirmDialog() {
        if (digitalConfirmDialogView != null) {
            digitalConfirmDialogView.cancel();
        }
    }

    /**
     * Builds the dialog once and reuses it, reapplying the listeners and tip formatting on each
     * call; confirming hides it and starts the save through postData.
     */
    private void showDigitalConfirmDialog() {
        if (null == digitalConfirmDialogView) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View panelView = layoutInflater.inflate(R.layout.digital_checkout_confirm_box, null);
            digitalConfirmDialogView = new TransparentDialog(context, panelView);
        }
        digitalConfirmDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        // Only tasks replace the tip text; for other products the layout's text stays.
        if (AppConst.TASK.equalsIgnoreCase(productType)) {
            TextView tipView = (TextView)digitalConfirmDialogView.findViewById(R.id.checkoutPayTip);
            tipView.setText(getString(R.string.task_confirm_tip));
        }
        ImageView closeBtn = (ImageView) digitalConfirmDialogView.findViewById(R.id.closePopup);
        closeBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                if (null != digitalConfirmDialogView) {
                    digitalConfirmDialogView.dismiss();
                }
            }
        });

        // highlight the fee amounts in the tip text
        TextView payTipView = (TextView)digitalConfirmDialogView.findViewById(R.id.checkoutPayTip);
        // getText().toString() drops earlier styling, so on a reused dialog the font tags are
        // applied to plain text again rather than nested.
        String payTipText = payTipView.getText().toString();
        // Each fee string is wrapped in a red, enlarged font tag, and Html.fromHtml turns the tags
        // into styled spans.
        payTipText = payTipText.replace(getResources().getString(R.string.digital_fee), "<font color=\"#ff0000\"><big>" + getResources().getString(R.string.digital_fee) + "</big></font>").
                replace(getResources().getString(R.string.digital_fee_4_member), "<font color=\"#ff0000\"><big>" + getResources().getString(R.string.digital_fee_4_member) + "</big></font>");
        payTipView.setText(Html.fromHtml(payTipText));

        RelativeLayout confirmBtnView = (RelativeLayout)digitalConfirmDialogView.findViewById(R.id.confirmPay);
        confirmBtnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDigitalConfirmDialog();
                postData();
            }
        });

        digitalConfirmDialogView.show();
    }

}
