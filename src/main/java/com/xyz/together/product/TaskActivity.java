/*
 * Shows one task-type item loaded from the server and lets the user join it, fill in its steps and
 * submit or check the resulting order. onCreate binds the views to a shared click listener,
 * creates one Message handler per server call and starts PullThread. PullThread runs pullData and
 * passes the reply to respHandler, which parses the item into the item field, builds the media
 * slides and the order, then calls printProInfo to render everything. printProInfo ends with
 * fillSteps and then calculateOrderSteps, which must run in that order because the second reads
 * the rows the first creates. Every later server call runs on its own thread and reports back
 * through its handler. The listener, handlers and step code all share the item, order, orderId,
 * target, newOrderStatus and orderDataMap fields.
 */
package com.xyz.together.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.JsonLinkListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutShopActivity;
import com.xyz.together.ContactUsActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.globalcircle.CircleActivity;
import com.xyz.together.globalcircle.CircleListActivity;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.TransactionQualitySettingsActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;
import com.xyz.together.webservice.endpoint.profile.interaction.AddInteractionWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every user action goes through the single activityListener below, which switches on the
 * clicked view's id. Server replies arrive as Message objects: msg.what equal to LesConst.YES
 * means success, and the data Bundle holds the fields that MsgWrapper.wrap copied from the
 * response. Handlers, dialogs and the step rows all read the same activity fields, so the order in
 * which those fields are set matters.
 */
public class TaskActivity extends ActivityBase {
    /**
     * Static, so the value survives across instances of this screen. printProInfo measures the
     * window only while this is still 0 and then passes it to initCommonWebView for the
     * description WebView.
     */
    private static int windowWidth;
    private final Context context = this;
    /**
     * Created in onCreate with MyGestureDetector. It receives touches from dispatchTouchEvent, but
     * only inside the photo band, and from onTouchEvent. It is used to swipe and tap the cover
     * slides.
     */
    private GestureDetector gDetector = null;
    /**
     * Parsed from the "pro_id" intent extra and defaults to 0 when the extra is missing or not a
     * number. It is sent as item_id or pro_id in every request and forms the share URL
     * WEBSITE_ROOT + "products/" + proId.
     */
    private long proId = 0;
    /**
     * Name of the review tab now selected in the review dialog, starting at "title". The tab click
     * handler replaces it with the clicked tab's tag. setReviewData only shows the review entry
     * whose "name" equals it, and submitReviewData sends it as review_field.
     */
    private String reviewField = "title";
    /**
     * Created and shown by saveJoinInData while the join request runs. joinInHandler cancels it
     * when it is still showing.
     */
    public Dialog progressDialog;
    private TransparentDialog barginDialogView;
    private TextView commentsCountsVIew;
    private CommonDialog contactsComfirmDialogView;
    private CommonDialog delComfirmDialogView;
    private CommonDialog dialComfirmDialogView;
    private Handler singlePostInteractionHandler;
    public boolean canJump = false;
    public String paymentId = "";
    public String subject = "好搭人服务费";
    private ImageView backBtnView;
    private TextView pageTitleView;
    private LinearLayout topBarRightView;
    private RelativeLayout searchBtnBoxView;
    private FrameLayout proPhotosBoxView;
    private ViewFlipper resultsBox4TopView;
    private TextView topItemsTitleView;
    private LinearLayout bchainAdResultsBoxView;
    private ImageView bannerAd1View;
    private ScrollView scrollBoxView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private RelativeLayout proDetailContainerView;
    private ImageView posterPhotoView;
    private TextView proPosterView;
    private ImageView memberIconView;
    private TextView pointsView;
    private TextView levelView;
    private TextView followBtnView;
    private ImageView proHotTagView;
    private TextView proTitleView;
    private TextView proGuaranteeTagView;
    private LinearLayout groupNoticeBoxView;
    private TextView proPostTimeView;
    private TextView inventoryCountView;
    private TextView partCountView;
    private TextView earnCountView;
    private TextView proLocHeaderView;
    private TextView shLocView;
    private TextView shNeighborView;
    private TextView itemPricesView;
    private TextView proPricesOriView;
    private TextView shCatsView;
    private TextView proDeliveryFeeView;
    private TextView proInventoryView;
    private TextView bizTagView;
    private TextView transactionNoticeView;
    private TextView postTimeTraceView;
    private TextView proContactsTagView;
    private LinearLayout transactionNoticeBoxView;
    private WebView proTextView;
    private LinearLayout proTaskBoxView;
    private TextView proTaskStepsHeaderView;
    private LinearLayout proTaskStepsBoxView;
    private TextView taskPostTimeView;
    private TextView taskCheckTimeView;
    private TextView taskMaxCountView;
    private TextView taskSupportsView;
    private TextView taskPriceView;
    private TextView taskCopiesView;
    private TextView taskRechargeView;
    private TextView taskRechargePayedView;
    private LinearLayout linkListView;
    private LinearLayout proAuctionBoxView;
    private TextView beginsDateTextView;
    private TextView beginsTimeTextView;
    private TextView endsDateTextView;
    private TextView endsTimeTextView;
    private TextView stepPriceTextView;
    private LinearLayout proTimeBoxView;
    private TextView timeBeginsDateTextView;
    private TextView timeBeginsTimeTextView;
    private TextView timeEndsDateTextView;
    private TextView timeEndsTimeTextView;
    private LinearLayout proLotteryBoxView;
    private TextView proLotteryDrawTimeView;
    private FrameLayout lotteryUserPhotoBoxView;
    private ImageView lotteryUserPhotoView;
    private ImageView lotteryMemberIconView;
    private TextView lotteryUserNameView;
    private TextView lotteryPostTimeView;
    private TextView goCheckLotteryView;
    private LinearLayout recommendBoxView;
    private LinearLayout tradeReasonBoxView;
    private TextView tradeReasonDescView;
    private TextView recommendDescView;
    private ViewFlipper itemPhotosFlipperView;
    private TextView photoCounterView;
    private LinearLayout proContactsBoxView;
    private LinearLayout proFooterView;
    private LinearLayout bottomResultsBoxView;
    private LinearLayout proTagsBoxView;
    private TextView proReadsCountView;
    private LinearLayout likesBoxView;
    private TextView proLikeBtnView;
    private TextView proLikesCountView;
    private TextView proFlagView;
    private RelativeLayout botBarBoxView;
    private LinearLayout writeReviewBoxView;
    private ImageView writeReviewIconView;
    private TextView writeReviewTextView;
    private LinearLayout favItemBoxView;
    private LinearLayout shareItemBoxView;
    private LinearLayout msgBoxView;
    private ImageView favIconView;
    private TextView favTextView;
    private LinearLayout interactionBoxView;
    private LinearLayout buyBoxView;
    private TextView buyNowView;
    private LinearLayout auctionInfoBoxView;
    private TextView auctionInfoHeaderView;
    private TextView auctionInfoTextView;
    private LinearLayout auctionBoxView;
    private TextView auctionNowView;
    private LinearLayout middleAdResultsBoxView;
    private TextView bottomResultsBoxTitleView;
    private TransparentDialog reviewDialogView;
    private Handler favItemHandler;
    private Handler likeItemHandler;
    private Handler relItemsHandler;
    private Handler promotionsHandler;
    private Handler postReviewDataHandler;
    private Handler downloadPhotoHandler;
    /**
     * Item description HTML. printProInfo rewrites its links and adds CSS to it before loading it
     * into proTextView.
     */
    private String proDetail;
    /**
     * Like count from the last server answer. likeItemHandler compares the next count against it
     * to decide whether the item is now liked.
     */
    private int proLikeCount;
    private int proCommentCount;
    /**
     * Favourite count from the last server answer, first taken from "favs_count". favItemHandler
     * compares each new fav_count against it.
     */
    private int proFavCount;
    private int proInventory;
    /**
     * Index of the slide shown in itemPhotosFlipperView. onFling keeps it between 0 and
     * coverPhotosCount - 1. onSingleTapUp reads it to choose between the video gallery and the
     * photo gallery.
     */
    private int pos = 0;
    private Handler followHandler;
    private Handler respHandler;
    private Handler joinInHandler;
    private Handler updateOrderHandler;
    /**
     * Set from the "order_id" extra. When that is missing it comes from the response's
     * target_order_id, and after a successful join from joinInHandler. A non-empty value means the
     * user has an order, which unlocks step links, step photo downloads, uploads and the data
     * inputs.
     */
    String orderId = null;
    /**
     * The user's order for this item, parsed from "target_order". fillSteps reads the uploaded
     * step photo ids and saved step data from it.
     */
    JSONObject order = null;
    JSONArray orderPhotos = null;
    /**
     * The "target" intent extra. When it equals AppConst.CHECK_ITEM the screen reviews someone
     * else's order: upload and edit buttons stay hidden, step inputs stay disabled, and submitting
     * opens the check dialog instead of marking the order as checking.
     */
    String target = null;
    /**
     * Order status to send with updateOrder. It comes either from the tag of a check option or
     * from LesConst.ORDER_CHECKING. updateOrderHandler picks the button label from it.
     */
    String newOrderStatus = null;
    /**
     * -1 until respHandler reads "certification_verified". The buy gate treats any value other
     * than 1 as unverified.
     */
    int certificationVerified = -1;
    String phone = "";
    String payType = "";
    /**
     * Order totals from the response. joinInHandler adds one to each after a successful join, so
     * the max-count checks see the new order without a reload.
     */
    int myOrdersCount = 0;
    int todayOrdersCount = 0;
    private String commentToDel = null;
    /**
     * Sent as "quantity" by joinIn. It is only set here, so this screen always posts 1.
     */
    private int quantity = 1;
    /**
     * The raw "price" JSON string from the item. Its "p" key is copied into priceLst.
     */
    private String priceLstSet = "";
    private String priceLst = "";// 当前价格列表
    /**
     * The raw "boundary_price" JSON string. Its "p" key becomes boundaryPriceLst, the limit that
     * sendBarginMsg checks offered prices against.
     */
    private String boundaryPriceLstSet = "";
    private String boundaryPriceLst = "";// 最高、最低价格列表
    private Handler msgHandler;
    private String posterId = null;
    private Handler postReportDataHandler;
    private int forbidden = 0;
    private int commentStart = 0;
    private String productType = "";// 类型
    private String postTime = "";// 开启时间
    /**
     * From "post_time_status". Value 0 makes the buy button show the expired label, and for task
     * items it blocks joining.
     */
    private int postTimeStatus = 0;// 开启时间状态
    private String checkTime = "";// 验收时长
    private int checkTimeStatus = 0;// 验收状态
    private String maxCount = "";// 限制次数
    private String supports = "";// 操作支持程度
    private String recharge = "";// 预付充值
    /**
     * Becomes 1 when the item reports recharge_payed = 1. That shows the paid marker next to the
     * recharge amount.
     */
    private int rechargePayed = 0;// 是否已经支付
    /**
     * Kept as a string because it is built as "" + item.get("step_count"). fillSteps and
     * calculateOrderSteps loop over Utils.toIntValue of it.
     */
    private String stepCount = "";// 操作步骤数目
    /**
     * Number of required steps still unfinished. calculateOrderSteps recomputes it, and a submit
     * is refused while it is above 0.
     */
    private int orderStepCountLeft = 0;
    private String proPhotos = null;
    /**
     * Parsed from the item's "photos" array. fillSteps matches step image ids against it, and
     * sharing uses its first url. It stays null when parsing fails.
     */
    JSONArray photosArr = null;
    private String coverPhotos = null;
    String itemVideoUrl = null;
    private FrameLayout videoItemBoxView;
    /**
     * Set to true once a video or at least one cover photo is added. dispatchTouchEvent only feeds
     * the gesture detector while it is true.
     */
    boolean hasTopSlide = false;
    JSONArray linksArr = null;
    String partCount = "0";
    String earnCount = "0";
    /**
     * Row index of the step whose picture should be saved. The saveToPhone click sets it just
     * before starting saveFileRunnable, which reads that row.
     */
    int stepPhotoPos = -1;
    int isAdderMember = 0;
    private JSONObject item;
    protected boolean faved = false;
    protected boolean liked = false;
    int onShelf = 0;

    /**
     * Only set to 1 here. respHandler reveals the scroll area and bottom bar when it equals 1.
     */
    int showInfoBody = 1;

    /**
     * Read by popupJoinCircleComfirmDialog. An empty value leads to the membership screen, a value
     * without a comma to that one circle, and a comma-separated value to the circle list.
     */
    String itemCircles = null;

    /**
     * Auction phase from "before_after". 0 shows the begins header and blocks joining as not
     * started, 1 shows the ends header, and 2 shows the combined header and blocks joining as
     * ended.
     */
    int beforeAfter = 0;
    /**
     * Same phase rule for the item's time window, from "time_before_after". It is only checked
     * while proTimeBoxView is visible.
     */
    int timeBeforeAfter = 0;
    String timeBeforeAfterText = "";

    private ImageView videoItemView;
    private String itemType;
    ClipboardManager mClipboard = null;

    /** 分享 */
    private void shareTo(Drawable b) {
        String title = proTitleView.getText().toString();
        String url = LesConst.WEBSITE_ROOT + "products/" + proId;
        String text = "「好搭人活动推荐」" + title + " " + url;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra("sms_body", text);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra("Kdescription", text);
        shareIntent.setType("text/plain");
        // If starting the chooser throws, for example because no activity can handle it, the
        // exception is only printed and the user sees nothing.
        try {
            startActivity(Intent.createChooser(shareIntent, "分享至"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CommonDialog weixinQqCopyDoneDialogView;

    /**
     * The CommonDialog is built once and reused. The view inflated on later calls is only used the
     * first time. Tip text, button text and the close listener are set again on every call, so
     * each show looks the same.
     */
    private void popupTextCopyDoneDialog() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if (weixinQqCopyDoneDialogView == null) {
            weixinQqCopyDoneDialogView = new CommonDialog(context, popupView);
        }
        TextView tipTextView = (TextView) weixinQqCopyDoneDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.weixin_qq_copy_done));
        TextView actConfirm = (TextView) weixinQqCopyDoneDialogView.findViewById(R.id.confirmDialogBtn);
        actConfirm.setText(getResources().getString(R.string.iknow));
        actConfirm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                weixinQqCopyDoneDialogView.cancel();
            }
        });
        weixinQqCopyDoneDialogView.show();
    }

    private CommonDialog flagDialogView;

    /**
     * Each of the five option rows carries its report reason as a String tag from the layout. The
     * shared listener closes the dialog and submits that tag through submitReportData, so a row
     * without a tag would submit "null".
     */
    private void popupFlagDialog() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
        if (flagDialogView == null) {
            flagDialogView = new CommonDialog(context, popupView);
        }

        // Casts the clicked row's tag to String, so every option row must carry a String tag or
        // the cast fails.
        OnClickListener optListener = new OnClickListener() {
            public void onClick(View v) {
                flagDialogView.dismiss();
                String desc = (String)v.getTag();
                submitReportData(desc);
            }
        };

        RelativeLayout optItem1View = (RelativeLayout) flagDialogView.findViewById(R.id.opt1);
        optItem1View.setOnClickListener(optListener);
        RelativeLayout optItem2View = (RelativeLayout) flagDialogView.findViewById(R.id.opt2);
        optItem2View.setOnClickListener(optListener);
        RelativeLayout optItem3View = (RelativeLayout) flagDialogView.findViewById(R.id.opt3);
        optItem3View.setOnClickListener(optListener);
        RelativeLayout optItem4View = (RelativeLayout) flagDialogView.findViewById(R.id.opt4);
        optItem4View.setOnClickListener(optListener);
        RelativeLayout optItem5View = (RelativeLayout) flagDialogView.findViewById(R.id.opt5);
        optItem5View.setOnClickListener(optListener);

        LinearLayout closeFlagButton = (LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper);
        closeFlagButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                flagDialogView.dismiss();
            }
        });

        flagDialogView.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_task);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing or non-numeric "pro_id" gives 0, which is still sent to the server as
            // item_id.
            proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
            orderId = intent.getStringExtra("order_id");
            target = intent.getStringExtra("target");
        }

        // The share SDK clients are created with app keys from AppConst.KVS, so they exist before
        // any share action in this screen.
        wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));

        // Share type taken from the "key_share_type" extra, defaulting to 1.
        mShareType = getIntent().getIntExtra("key_share_type", 1);

        AuthInfo sinaAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "https://www.sample-app.example/login",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI.registerApp(this, sinaAuthInfo);

        mQQAuth = QQAuth.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
        mQQShare = new QQShare(this, mQQAuth.getQQToken());

        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        pageTitleView.setOnClickListener(activityListener);

        topBarRightView = (LinearLayout) findViewById(R.id.topBarRight);

        searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);

        proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
        topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
        resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
        bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
        bannerAd1View.setOnClickListener(activityListener);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);

        proDetailContainerView = (RelativeLayout) findViewById(R.id.itemDetailContainer);

        posterPhotoView = (ImageView) findViewById(R.id.posterPhoto);
        posterPhotoView.setOnClickListener(activityListener);
        memberIconView = (ImageView) findViewById(R.id.memberIcon);

        proPosterView = (TextView) findViewById(R.id.posterName);
        proPosterView.setOnClickListener(activityListener);

        pointsView = (TextView) findViewById(R.id.points);
        levelView = (TextView) findViewById(R.id.level);

        followBtnView = (TextView) findViewById(R.id.followBtn);
        followBtnView.setOnClickListener(activityListener);

        proHotTagView = (ImageView) findViewById(R.id.itemHotTag);

        transactionNoticeBoxView = (LinearLayout) findViewById(R.id.transactionNoticeBox);
        transactionNoticeView = (TextView) findViewById(R.id.transactionNotice);

        proContactsTagView = (TextView) findViewById(R.id.proContactsTag);
        proContactsTagView.setOnClickListener(activityListener);

        proTitleView = (TextView) findViewById(R.id.itemTitle);

        proGuaranteeTagView = (TextView) findViewById(R.id.itemGuaranteeTag);
        proGuaranteeTagView.setOnClickListener(activityListener);

        groupNoticeBoxView = (LinearLayout) findViewById(R.id.groupNoticeBox);
        groupNoticeBoxView.setOnClickListener(activityListener);

        proPostTimeView = (TextView) findViewById(R.id.itemPostTime);

        inventoryCountView = (TextView) findViewById(R.id.inventoryCount);
        partCountView = (TextView) findViewById(R.id.partCount);
        earnCountView = (TextView) findViewById(R.id.earnCount);

        proLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
        shLocView = (TextView) findViewById(R.id.itemLoc);
        shNeighborView = (TextView) findViewById(R.id.itemNeighbor);

        itemPricesView = (TextView) findViewById(R.id.proPrices);
        proPricesOriView = (TextView) findViewById(R.id.proPricesOri);
        // Draws the original price with a strike-through so it reads as the old price next to
        // proPrices.
        proPricesOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        shCatsView = (TextView) findViewById(R.id.itemCats);
        proDeliveryFeeView = (TextView) findViewById(R.id.proDeliveryFee);
        proInventoryView = (TextView) findViewById(R.id.itemInventory);
        bizTagView = (TextView) findViewById(R.id.bizTag);
        postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);

        proTextView = (WebView) findViewById(R.id.proText);
        // Gives the description WebView the page background so the HTML blends into the layout.
        proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));

        // 互助协议

        proTaskBoxView = (LinearLayout) findViewById(R.id.proTaskBox);

        proTaskStepsHeaderView = (TextView) findViewById(R.id.proTaskStepsHeader);
        proTaskStepsBoxView = (LinearLayout) findViewById(R.id.proTaskStepsBox);

        taskPostTimeView = (TextView) findViewById(R.id.taskPostTime);
        taskCheckTimeView = (TextView) findViewById(R.id.taskCheckTime);
        taskMaxCountView = (TextView) findViewById(R.id.taskMaxCount);
        taskSupportsView = (TextView) findViewById(R.id.taskSupports);
        taskPriceView = (TextView) findViewById(R.id.taskPrice);
        taskCopiesView = (TextView) findViewById(R.id.taskCopies);
        taskRechargeView = (TextView) findViewById(R.id.taskRecharge);
        taskRechargePayedView = (TextView) findViewById(R.id.taskRechargePayed);

        linkListView = (LinearLayout) findViewById(R.id.linkList);

        proAuctionBoxView = (LinearLayout) findViewById(R.id.itemAuctionBox);
        beginsDateTextView = (TextView) findViewById(R.id.beginsDateText);
        beginsTimeTextView = (TextView) findViewById(R.id.beginsTimeText);
        endsDateTextView = (TextView) findViewById(R.id.endsDateText);
        endsTimeTextView = (TextView) findViewById(R.id.endsTimeText);
        stepPriceTextView = (TextView) findViewById(R.id.stepPriceText);

        proTimeBoxView = (LinearLayout) findViewById(R.id.proTimeBox);
        timeBeginsDateTextView = (TextView) findViewById(R.id.timeBeginsDateText);
        timeBeginsTimeTextView = (TextView) findViewById(R.id.timeBeginsTimeText);
        timeEndsDateTextView = (TextView) findViewById(R.id.timeEndsDateText);
        timeEndsTimeTextView = (TextView) findViewById(R.id.timeEndsTimeText);

        proLotteryBoxView = (LinearLayout) findViewById(R.id.proLotteryBox);
        proLotteryDrawTimeView = (TextView) findViewById(R.id.proLotteryDrawTime);
        lotteryUserPhotoBoxView = (FrameLayout) findViewById(R.id.lotteryUserPhotoBox);
        lotteryUserPhotoBoxView.setOnClickListener(activityListener);
        lotteryUserPhotoView = (ImageView) findViewById(R.id.lotteryUserPhoto);
        lotteryMemberIconView = (ImageView) findViewById(R.id.lotteryMemberIcon);
        lotteryUserNameView = (TextView) findViewById(R.id.lotteryUserName);
        lotteryPostTimeView = (TextView) findViewById(R.id.lotteryPostTime);
        goCheckLotteryView = (TextView) findViewById(R.id.goCheckLottery);
        goCheckLotteryView.setOnClickListener(activityListener);

        recommendBoxView = (LinearLayout) findViewById(R.id.recommendBox);
        tradeReasonBoxView = (LinearLayout) findViewById(R.id.tradeReasonBox);
        tradeReasonDescView = (TextView) findViewById(R.id.tradeReasonDesc);
        recommendDescView = (TextView) findViewById(R.id.recommendDesc);

        proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
        itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
        photoCounterView = (TextView) findViewById(R.id.photoCounter);
        // Swipe and tap handling for the cover slides. dispatchTouchEvent only feeds it touches
        // inside the photo band.
        gDetector = new GestureDetector(this, new MyGestureDetector());

        proContactsBoxView = (LinearLayout) findViewById(R.id.itemContactsBox);

        proFooterView = (LinearLayout) findViewById(R.id.itemFooter);

        bottomResultsBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        proTagsBoxView = (LinearLayout) findViewById(R.id.itemTagsBox);

        proReadsCountView = (TextView) findViewById(R.id.itemReadsCount);

        likesBoxView = (LinearLayout) findViewById(R.id.likesBox);
        likesBoxView.setOnClickListener(activityListener);
        proLikeBtnView = (TextView) findViewById(R.id.proLikeBtn);
        proLikesCountView = (TextView) findViewById(R.id.itemLikesCount);

        proFlagView = (TextView) findViewById(R.id.itemFlag);
        proFlagView.setOnClickListener(activityListener);

        botBarBoxView = (RelativeLayout) findViewById(R.id.botBarBox);

        writeReviewBoxView = (LinearLayout) findViewById(R.id.writeReviewBox);
        writeReviewBoxView.setOnClickListener(activityListener);
        writeReviewIconView = (ImageView) findViewById(R.id.writeReviewIcon);
        writeReviewTextView = (TextView) findViewById(R.id.writeReviewText);

        favItemBoxView = (LinearLayout) findViewById(R.id.favItemBox);
        favItemBoxView.setOnClickListener(activityListener);

        shareItemBoxView = (LinearLayout) findViewById(R.id.shareItemBox);
        shareItemBoxView.setOnClickListener(activityListener);

        msgBoxView = (LinearLayout) findViewById(R.id.msgBox);
        msgBoxView.setOnClickListener(activityListener);

        favIconView = (ImageView) findViewById(R.id.favIcon);
        favTextView = (TextView) findViewById(R.id.favText);

        interactionBoxView = (LinearLayout) findViewById(R.id.interactionBox);
        interactionBoxView.setOnClickListener(activityListener);

        buyBoxView = (LinearLayout) findViewById(R.id.buyBox);
        buyBoxView.setOnClickListener(activityListener);
        buyNowView = (TextView) findViewById(R.id.buyNow);

        auctionInfoBoxView = (LinearLayout) findViewById(R.id.auctionInfoBox);
        auctionInfoBoxView.setOnClickListener(activityListener);
        auctionInfoHeaderView = (TextView) findViewById(R.id.auctionInfoHeader);
        auctionInfoTextView = (TextView) findViewById(R.id.auctionInfoText);
        auctionBoxView = (LinearLayout) findViewById(R.id.auctionBox);
        auctionBoxView.setOnClickListener(activityListener);
        auctionNowView = (TextView) findViewById(R.id.auctionNow);
        middleAdResultsBoxView = (LinearLayout) findViewById(R.id.middleAdResultsBox);
        bottomResultsBoxTitleView = (TextView) findViewById(R.id.bottomResultsBoxTitle);

        // The server answers a follow click with the resulting "followed" flag. 1 draws the grey
        // "followed" style and anything else the coloured "follow" style. A failed reply shows a
        // connection toast, and any exception while updating shows the data-unloaded toast.
        followHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {

                        int followed = Utils.toIntValue(bd.getString("followed"), 0);
                        if (followed == 1) {
                            followBtnView.setText(getResources().getString(R.string.follow_added));
                            followBtnView.setBackgroundResource(R.drawable.border_light_grey);
                            followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                        } else {
                            followBtnView.setText(getResources().getString(R.string.add_follow));
                            followBtnView.setBackgroundResource(R.drawable.border_app_color);
                            followBtnView.setTextColor(getResources().getColor(R.color.white));
                        }

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Runs with the reply from pullData. It always hides the loading box and shows the top-bar
        // buttons first. On failure it picks one message. If ERROR_MSG equals MEMBER_ONLY it opens
        // the join-circle dialog. Any other ERROR_MSG goes into the failure box. Otherwise an
        // ERROR_404 text becomes a toast, and if there is neither, the failure box shows the
        // connection message.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    String jsonStr;
                    dataLoadingBoxView.setVisibility(View.GONE);
                    topBarRightView.setVisibility(View.VISIBLE);
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        forbidden = Utils.toIntValue(
                            bd.getString("forbidden"), 0);

                        jsonStr = bd.getString("item_info");
                    } else {
                        String errorMsg = bd.getString(LesConst.ERROR_404);
                        String error = bd.getString(LesConst.ERROR_MSG);

                        if (!Utils.isNullOrEmpty(error)) {
                            if (LesConst.MEMBER_ONLY.equals(error)) {
                                popupJoinCircleComfirmDialog();
                            } else {
                                loadFailedBoxView.setVisibility(View.VISIBLE);
                                loadFailedTextView.setText(error);
                                
                            }
                        } else if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        }

                        return;
                    }
                    // An empty item_info on a successful reply is treated like a lost connection.
                    if (Utils.isNullOrEmpty(jsonStr)) {
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));

                        return;
                    }
                    try {
                        item = new JSONObject(jsonStr);
                        // A zero hasOldStepData hands the item to Task20Activity with the same
                        // pro_id and finishes this screen. finish() does not return, so the
                        // rendering below still runs first. A missing hasOldStepData key throws,
                        // and the inner catch then silently skips all rendering.
                        if (Utils.toIntValue(item.get("hasOldStepData")) == 0) {
                            Bundle bdOld = new Bundle();
                            bdOld.putString("pro_id", "" + proId);
                            Intent intentOld = new Intent(context, Task20Activity.class);
                            intentOld.putExtras(bdOld);
                            startActivity(intentOld);
                            finish();
                        }
                        
                        // The video slide is added before the cover photos so that it becomes
                        // flipper child 0. onSingleTapUp relies on that when pos is 0.
                        setVideo();

                        // A malformed "photos" string leaves photosArr null. fillSteps then shows
                        // no step pictures and sharing keeps the first cover photo.
                        if (item.has("photos")) {
                            proPhotos = item.getString("photos");
                            if (!Utils.isNullOrEmpty(proPhotos)) {
                                try {
                                    photosArr = new JSONArray(proPhotos);
                                } catch (Exception e) {
                                }
                            }
                        }

                        if (item.has("cover_photos")) {
                            coverPhotos = item.getString("cover_photos");
                            listCoverPhotos(coverPhotos);
                        }

                        // Qualification and order counts used by the buy gate: certification flag,
                        // phone, pay type, and the user's total and today's order counts.
                        certificationVerified = Utils.toIntValue(bd.getString("certification_verified"));
                        phone = bd.getString("phone");
                        payType = bd.getString("pa_type");
                        myOrdersCount = Utils.toIntValue(bd.getString("my_orders_count"));
                        todayOrdersCount = Utils.toIntValue(bd.getString("today_orders_count"));
                        // An order id passed in the intent takes priority over the server's
                        // target_order_id.
                        if (orderId == null) {
                            orderId = bd.getString("target_order_id");
                        }

                        // The order and its photo list are only parsed when "target_order" is
                        // non-empty. Otherwise order stays null and the steps render in their
                        // not-yet-joined state.
                        String orderStr = bd.getString("target_order");
                        if (!Utils.isNullOrEmpty(orderStr)) {
                            order = new JSONObject(orderStr);
                            if (order != null && order.has("photos")) {
                                orderPhotos = new JSONArray(order.getString("photos"));
                            }
                        }

                        // The local faved hides the field, so the field is set through
                        // TaskActivity.this.
                        int faved = Utils.toIntValue(item.getString("faved"), 0);
                        if (faved == 1) {
                            TaskActivity.this.faved = true;
                        }

                        int like = Utils.toIntValue(item.getString("liked"), 0);
                        if (like == 1) {
                            liked = true;
                        }

                        // printProInfo has to run before setPhotoCounter. The counter divides by
                        // coverPhotosCount, which setVideo and listCoverPhotos have already
                        // finalised above.
                        printProInfo();
                        setPhotoCounter();

                        Utils.isNullOrEmpty(item.getString("post_date_passed"));

                        // Reveals the page and scrolls it back to the top, because filling the
                        // WebView and lists can move the scroll position.
                        if (showInfoBody == 1) {
                            scrollBoxView.setVisibility(View.VISIBLE);
                            scrollBoxView.smoothScrollTo(0, 0);
                            scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
                            botBarBoxView.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                    }

                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        new PullThread().start();

        // Closes the progress dialog first whatever the outcome. On success it switches the button
        // to submit, stores the new order id, adds one to both order counts and runs fillSteps
        // again. The rebuilt rows then drop the download mask, enable the inputs and show the
        // upload boxes. On failure, a non-empty LOGGED_IN value opens the login window. Otherwise
        // it shows the server's ERROR_500 text or the connection message.
        joinInHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    Bundle bd = msg.getData();
                    int status = msg.what;
                    if (status == LesConst.YES) {
                        Toast.makeText(context, getString(R.string.part_in_done), Toast.LENGTH_SHORT).show();
                        buyNowView.setText(getString(R.string.submit));
                        orderId = bd.getString("order_id");
                        myOrdersCount++;
                        todayOrdersCount++;
                        fillSteps();
                    } else {
                        String loggedIn = bd.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String errorMsg = bd.getString(LesConst.ERROR_500);

                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
                                .show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, context.getResources().getString(R.string.DATA_POSTING_FAILED),
                        Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Chooses the button label from the status just sent. ORDER_FINISHED shows finished,
        // ORDER_APPROVED shows task_check_0 and ORDER_NOT_APPROVED shows task_check_11. Any other
        // value, including ORDER_CHECKING from a normal submit, shows waiting_for_check. After
        // success the label is made unclickable.
        updateOrderHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();

                        if (("" + LesConst.ORDER_FINISHED).equalsIgnoreCase(newOrderStatus)) {
                            buyNowView.setText(getString(R.string.finished));
                        } else if ((LesConst.ORDER_APPROVED + "").equalsIgnoreCase(newOrderStatus)) {
                            buyNowView.setText(getString(R.string.task_check_0));
                        } else if ((LesConst.ORDER_NOT_APPROVED + "").equalsIgnoreCase(newOrderStatus)) {
                            buyNowView.setText(getString(R.string.task_check_11));
                        } else {
                            buyNowView.setText(getString(R.string.waiting_for_check));
                        }
                        buyNowView.setClickable(false);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT)
                            .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, context.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Promotions are optional, so a failed reply or a parse error is ignored without telling
        // the user.
        promotionsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        parseAppPromotions(bd);
                    }
                } catch (Exception e) {

                }

            }
        };

        relItemsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        parseRelItems(bd);
                    }
                } catch (Exception e) {
                }

            }
        };

        // The server answers a favourite click with the new total. A total not below the stored
        // one means the item is now favourited. For example, stored 5 and reply 6 or 5 draws the
        // on state, while reply 4 draws the off state. The reply then becomes the new baseline.
        favItemHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        int faves = Utils.toIntValue(bd.getString("fav_count"));

                        if (faves >= proFavCount) {
                            faved = true;
                            favIconView.setImageResource(R.drawable.ilike_on);
                            favTextView.setText(getResources().getString(R.string.faved));
                            favTextView.setTextColor(getResources().getColor(R.color.app_color));
                        } else {
                            faved = false;
                            favIconView.setImageResource(R.drawable.wish);
                            favTextView.setText(getResources().getString(R.string.wish));
                            favTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                        }

                        proFavCount = Utils.toIntValue(faves);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // On success it closes the interaction dialog, but only if it was created.
        singlePostInteractionHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        if (singleItemInteractionsDialogView != null) {
                            singleItemInteractionsDialogView.cancel();
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // The like count is shown as returned. A total above the stored one shows the liked label,
        // and an equal or lower total shows like. For example, stored 10 and reply 11 shows liked,
        // while reply 10 or 9 shows like. The reply then becomes the new baseline.
        likeItemHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        int likes = Utils.toIntValue(bd.getString("like_count"));

                        proLikesCountView.setText("" + likes);

                        if (likes <= proLikeCount) {
                            proLikeBtnView.setText(getResources().getString(R.string.like));
                        } else {
                            proLikeBtnView.setText(getResources().getString(R.string.liked));
                        }

                        proLikeCount = Utils.toIntValue(likes);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        msgHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // On failure it shows the text the server put under LesConst.SUBMIT instead of a fixed
        // message.
        postReportDataHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
                    } else {
                        String submitError = bd.getString(LesConst.SUBMIT);
                        Toast.makeText(context, submitError, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // The server returns the whole review list after a vote. It is written back into item
        // under "reviews" so that reopening the dialog or switching tabs shows the new counts.
        // setReviewData then redraws the buttons. A list that fails to parse is ignored silently.
        postReviewDataHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                String reviewsStr;
                try {
                    int status = msg.what;
                    Bundle bd = msg.getData();
                    if (status == LesConst.YES) {
                        reviewsStr = bd.getString("reviews");
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        JSONArray reviews = new JSONArray(reviewsStr);
                        if (item != null) {
                            item.put("reviews", reviews);
                        }

                        setReviewData(reviews);
                    } catch (Exception e2) {
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // res_msg is filled in by saveFileRunnable. It holds the saved-to path on success and the
        // download-failed text on failure. That text is also the fallback if the toast itself
        // throws.
        downloadPhotoHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                int status = msg.what;
                Bundle bd = msg.getData();
                String res_msg = bd.getString("res_msg");
                try {
                    if (status == LesConst.YES) {
                        Toast.makeText(context, res_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, res_msg, Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    /**
     * Runs on PullThread and blocks on the network. It always sends item_id and adds order_id only
     * when known, so the server can return that order. If the request throws, msg is left as it
     * was created, and PullThread still delivers it to respHandler.
     */
    private void pullData(Message msg) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("item_id", "" + proId);
            if (!Utils.isNullOrEmpty(orderId)) {
                params.put("order_id", "" + orderId);
            }

            RequestWS request = new RequestWS();
            String result = request.request(
                context,
                params,
                LesConst.WEB_SERVICE_ROOT
                        + "/app/item");

            MsgWrapper.wrap(result, msg);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Blocking request for the top promoted items, so it must run off the main thread. Its result
     * reaches parseAppPromotions through promotionsHandler.
     */
    protected void loadAppPromotions() {
        try {
            String result = null;
            ShowTopItemsWS wsClient = new ShowTopItemsWS();
            result = wsClient.request(context, null, null,
                    LesConst.TOP_5);
            Message msg = new Message();
            MsgWrapper.wrap(result, msg);
            promotionsHandler.sendMessage(msg);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Blocking request for items related to proId. The reply is handed to relItemsHandler and then
     * parseRelItems.
     */
    protected void loadRelItems() {
        try {
            String result = null;
            Map<String, String> params = new HashMap<String, String>();
            params.put("item_id", "" + proId);
            RequestWS request = new RequestWS();
            result = request.request(
                context,
                params,
                LesConst.WEB_SERVICE_ROOT
                        + "/app/item/relatives");
            Message msg = new Message();
            MsgWrapper.wrap(result, msg);
            relItemsHandler.sendMessage(msg);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * The related list is read from the "rrl" key. The section title is only shown when the list
     * has entries. Row views are appended to bottomResultsBoxView without clearing it, so a second
     * call adds a second copy.
     */
    private void parseRelItems(Bundle bd) {
        String res_str = bd.getString("rrl");
        if (!Utils.isNullOrEmpty(res_str)) {
            try {
                JSONArray rl = new JSONArray(res_str);

                if (rl.length() > 0) {
                    bottomResultsBoxTitleView.setVisibility(View.VISIBLE);
                }

                ProductListRowAdapter adapter = new ProductListRowAdapter(context, R.layout.product_item_row,
                        rl, commonActivityListener);

                adapter.addViews();
                List<View> itemList = adapter.getItems();
                if (itemList != null && itemList.size() > 0) {
                    for (int i = 0, j = itemList.size(); i < j; i++) {
                        View view = itemList.get(i);
                        bottomResultsBoxView.addView(view);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on single spaces and adds one tag view per piece to proTagsBoxView. Consecutive
     * spaces yield empty tags, for example "a  b" gives "a", "" and "b". printProInfo calls it for
     * the categories and then for the tags, and both land in the same box.
     */
    private void addItemTags(String catsString) {
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] cats = catsString.split(" ");
        for (String catName : cats) {
            View tagView = inflater.inflate(R.layout.tag_item_on, null);
            TextView tagTextView = (TextView) tagView.findViewById(R.id.itemName);
            tagTextView.setText(catName);
            proTagsBoxView.addView(tagView);
        }
    }

    /**
     * Fills every section from item. getString throws when a key is missing, and the single outer
     * catch then toasts the exception message. Rendering stops at the first missing field, so
     * every later section keeps its layout default, including the step rows.
     */
    private void printProInfo() {
        try {
            String title = item.getString("title");
            proTitleView.setText(title);

            try {
                JSONArray reviews = item.getJSONArray("reviews");
                if (reviews != null) {
                    for (int i = 0; i < reviews.length(); i++) {
                        JSONObject review = reviews.getJSONObject(i);
                        if (review.has("stats_review")) {
                            int goodReviews = Utils.toIntValue(review.getString("stats_review"));
                        }
                    }
                }
            } catch (Exception e) {

            }
            // Post time shown as the add_time value followed by a fixed suffix.
            String addTime = item.getString("add_time");
            proPostTimeView.setText(addTime + " 发布");

            // posterId also goes into the name and photo tags. Those tags are what msgSeller and
            // the user-home clicks read back.
            posterId = item.getString("adder_id");
            String adderName = item.getString("adder_name");
            String adderAvatar = item.getString("adder_avatar");
            proPosterView.setText(adderName);
            proPosterView.setTag(posterId);

            // GIF avatars go through loadImage and all other images through Glide. Any load error
            // leaves the placeholder in place.
            if (!Utils.isNullOrEmpty(adderAvatar)) {
                try {
                    if (adderAvatar.endsWith("gif") || adderAvatar.endsWith("GIF")) {
                        loadImage(posterPhotoView, adderAvatar);
                    } else {
                        Glide.with(context).load(adderAvatar).into(posterPhotoView);
                    }
                } catch (Exception e) {
                }
            }
            posterPhotoView.setTag(posterId);

            String points = "0";
            if (item.has("adder_points")) {
                points = item.getString("adder_points");
            }
            pointsView.setText(points);

            String level = "Lv1";
            if (item.has("adder_level")) {
                level = item.getString("adder_level");
            }
            levelView.setText(level);

            if (windowWidth == 0) {
                windowWidth = Utils.getWindowWidth(this);
            }
            // Every URL that Utils.parseUrlLink finds is replaced by its formatUrlLink form before
            // the description is wrapped in CSS.
            proDetail = item.getString("desc");
            List<String> links = Utils.parseUrlLink(proDetail);
            if (links != null && links.size() > 0) {
                for (String link : links) {
                    proDetail = proDetail.replace(link, Utils.formatUrlLink(link));
                }
            }
 
            if (item.has("adder_member")) {
                isAdderMember = Utils.toIntValue(item.getString("adder_member"));
            }
            if (isAdderMember == 1) {
                memberIconView.setVisibility(View.VISIBLE);
            }

            // An empty description hides the WebView. Otherwise the HTML is loaded with
            // WEBSITE_ROOT as base URL so relative links and images resolve against the site. The
            // JavascriptInterface is registered as "imagelistener", the name the script injected
            // by WebViewClientMonitor calls.
            if (Utils.isNullOrEmpty(proDetail)) {
                proTextView.setVisibility(View.GONE);
            } else {
                proDetail = Utils.addCss(proDetail);
                initCommonWebView(proTextView, windowWidth);
                proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8,
                        null);
                proTextView.addJavascriptInterface(new JavascriptInterface(TaskActivity.this, "" + proId,
                        proDetail), "imagelistener");
                proTextView.setWebViewClient(new WebViewClientMonitor());
            }

            // "cats" and "tags" both go into the same tag box, categories first.
            String catsString = item.getString("cats").trim();
            if (!Utils.isNullOrEmpty(catsString)) {
                // 分类标签
                addItemTags(catsString);
            }

            String tagsStr = item.getString("tags");

            if (!Utils.isNullOrEmpty(tagsStr)) {
                addItemTags(tagsStr);
            }

            String readsCount = item.getString("views_count");
            proReadsCountView.setText(readsCount);

            if (liked) {
                proLikeBtnView.setText(getString(R.string.liked));
            }
            // Stores the server count as the baseline for the next like toggle.
            proLikeCount = Utils.toIntValue(item.getString("likes_count"));
            proLikesCountView.setText("" + proLikeCount);

            if (faved) {
                favIconView.setImageResource(R.drawable.ilike_on);
                favTextView.setText(getResources().getString(R.string.faved));
                favTextView.setTextColor(getResources().getColor(R.color.app_color));
            }
            proFavCount = Utils.toIntValue(item.getString("favs_count"));

            proFooterView.setVisibility(View.VISIBLE);

            // "price" is a JSON object whose "p" value is the display price. For example
            // {"p":"9.9"} shows the money_rmb prefix followed by 9.9. When "price" is empty,
            // priceLst stays "" and the task price line shows only the prefix.
            priceLstSet = item.getString("price").trim();
            if (!Utils.isNullOrEmpty(priceLstSet)) {
                JSONObject priceSet = new JSONObject(priceLstSet);
                priceLst = priceSet.getString("p");
                itemPricesView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
                itemPricesView.setVisibility(View.VISIBLE);
            }

            // Recommendation and trade-reason boxes appear only when the text is non-empty. Their
            // text is passed through Utils.decodeUTF8 first.
            String recommendDesc = item.getString("recommend_desc").trim();
            if (!Utils.isNullOrEmpty(recommendDesc)) {
                recommendBoxView.setVisibility(View.VISIBLE);
                recommendDescView.setText(Utils.decodeUTF8(recommendDesc));
            }

            String tradeReasonDesc = item.getString("trade_reason_desc").trim();
            if (!Utils.isNullOrEmpty(tradeReasonDesc)) {
                tradeReasonBoxView.setVisibility(View.VISIBLE);
                tradeReasonDescView.setText(Utils.decodeUTF8(tradeReasonDesc));
            }

            // Shelf state. It drives the buy button's look below and the same checks again when
            // the buy box is clicked.
            onShelf = Utils.toIntValue(item.getString("on_shelf"));

            // 最低保费
            String guaranteeAmountLstSet = item.getString("guaranteeAmount").trim();

            String priceOrg = item.getString("price_ori").trim();
            if (!Utils.isNullOrEmpty(priceOrg)) {
                proPricesOriView.setText(getResources().getString(R.string.money_rmb) + priceOrg);
                proPricesOriView.setVisibility(View.VISIBLE);
            }

            // Remaining copies. A value of 0 or below is shown as 0 and blocks joining.
            proInventory = Utils.toIntValue(item.getString("inventory"));

            String deliveryFee = item.getString("deliveryFee");

            // part_count and earn_count keep their "0" defaults when the keys are absent.
            if (item.has("part_count")) {
                partCount = "" + item.get("part_count");
            }

            if (item.has("earn_count")) {
                earnCount = "" + item.get("earn_count");
            }

            // Total copies equal the remaining inventory plus those already taken. For example,
            // inventory 8 and part_count 2 replace "#" in f_001 with 10. f_003 uses "$" as its
            // placeholder instead of "#".
            inventoryCountView.setText(context.getString(R.string.f_001).replace("#",
                "" + (Utils.toIntValue(proInventory) + Utils.toIntValue(partCount))));
            partCountView.setText(context.getString(R.string.f_002).replace("#", "" + partCount));
            earnCountView.setText(context.getString(R.string.f_003).replace("$", earnCount));

            // 互助协议
            productType = item.getString("product_type");
            postTime = item.getString("post_time");
            // getInt throws when the value is not numeric. That aborts the rest of printProInfo,
            // including the steps.
            postTimeStatus = item.getInt("post_time_status");

            checkTime = item.getString("check_time");
            checkTimeStatus = item.getInt("check_time_status");

            maxCount = item.getString("max_count");
            supports = item.getString("supports");

            // An empty recharge is shown as 0.
            recharge = item.getString("recharge");
            if (Utils.isNullOrEmpty(recharge)) {
                recharge = "0";
            }
            if (item.has("recharge_payed")) {
                rechargePayed = Utils.toIntValue(item.get("recharge_payed"));
            }

            stepCount = "" + item.get("step_count");

            itemType = item.getString("item_type");

            // The link list is cleared before being rebuilt, so calling this again does not
            // duplicate rows.
            String linksStr = item.getString("links");
            if (!Utils.isNullOrEmpty(linksStr)) {
                linkListView.setVisibility(View.VISIBLE);

                linksArr = new JSONArray(linksStr);
                linkListView.removeAllViews();

                JsonLinkListAdapter adapter = new JsonLinkListAdapter(context, activityListener, linksArr,
                        false);

                adapter.addViews();
                List<View> itemList = adapter.getItems();
                if (itemList != null && itemList.size() > 0) {
                    for (int i = 0, j = itemList.size(); i < j; i++) {
                        View lView = itemList.get(i);
                        linkListView.addView(lView);
                    }
                }
            }

            // The first matching state wins: off shelf, suspended, refund in progress, then task
            // expired. Each of these greys out the button and disables it. Otherwise the button
            // shows the order's status text when there is a non-canceled order, and the join label
            // when there is none.
            if (onShelf == LesConst.ITEM_OFF) {
                buyNowView.setText(getString(R.string.info_offshelf));
                buyNowView.setTextColor(getResources().getColor(R.color.light_black));
                buyNowView.setClickable(false);
                buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
            } else if (onShelf == LesConst.ITEM_SUSPENDED) {
                // 该商品数据有误，暂时冻结交易
                buyNowView.setText(getString(R.string.on_shelf2));
                buyNowView.setTextColor(getResources().getColor(R.color.mred));
                buyNowView.setClickable(false);
                buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
            } else if (onShelf == LesConst.ITEM_REFUND_CHECKING) {
                // 该商品申请退货中，暂时不可交易
                buyNowView.setText(getString(R.string.info_refunding));
                buyNowView.setTextColor(getResources().getColor(R.color.light_black));
                buyNowView.setClickable(false);
                buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
            } else if (postTimeStatus == 0) {
                // 任务终了
                buyNowView.setText(getString(R.string.info_expired));
                buyNowView.setTextColor(getResources().getColor(R.color.light_black));
                buyNowView.setClickable(false);
                buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
            } else {
                if (order != null && Utils.toIntValue(order.get("status")) != LesConst.ORDER_CANCELED) {
                    buyNowView.setText(order.getString("status_text"));
                } else {
                    buyNowView.setText(getString(R.string.part_now));
                }
            }

            // Task summary lines. The copies figure uses the same inventory + part_count sum as
            // inventoryCountView.
            taskPostTimeView.setText(Utils.getTimeText(context, postTime));
            taskCheckTimeView.setText(Utils.getTimeText(context, checkTime));
            taskMaxCountView.setText(Utils.getMaxCountText(maxCount, context));
            taskSupportsView.setText(Utils.getSupportsText(supports));
            taskPriceView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
            taskCopiesView.setText("" + (Utils.toIntValue(proInventory) + Utils.toIntValue(partCount)));
            taskRechargeView.setText(recharge + getString(R.string.money_rmb1));

            if (rechargePayed == 1) {
                taskRechargePayedView.setVisibility(View.VISIBLE);
            }

            // fillSteps builds one row per step. calculateOrderSteps then reads each row's input
            // through proTaskStepsBoxView.getChildAt(i), so it must come second.
            fillSteps();
            calculateOrderSteps();

            // ---------------------- 竞拍 --------------------
            if ("auction".equals(itemType)) {
                String beginsDate = item.getString("auction_begins_date").trim();
                String beginsTime = item.getString("auction_begins_time").trim();

                String endsDate = item.getString("auction_ends_date").trim();
                String endsTime = item.getString("auction_ends_time").trim();

                String auction_step_price = item.getString("auction_step_price").trim();

                beforeAfter = Utils.toIntValue(item.getString("before_after"));
                String beforeAfterText = item.getString("before_after_text").trim();

                item.getString("auction_next_price").trim();

                int firstAuction = Utils.toIntValue(item.getString("first_auction"));
                // An item that has not been bid on yet gets the auction_now label.
                if (firstAuction == 0) {
                    auctionNowView.setText(getResources().getString(R.string.auction_now));
                }

                proAuctionBoxView.setVisibility(View.VISIBLE);
                beginsDateTextView.setText(beginsDate);
                beginsTimeTextView.setText(beginsTime);
                endsDateTextView.setText(endsDate);
                endsTimeTextView.setText(endsTime);
                stepPriceTextView.setText(getResources().getString(R.string.money_rmb) + auction_step_price);

                auctionBoxView.setVisibility(View.VISIBLE);
                auctionInfoBoxView.setVisibility(View.VISIBLE);

                if (beforeAfter == 0) {
                    auctionInfoHeaderView.setText(getResources().getString(R.string.begins_to_now));
                    auctionInfoTextView.setText(beforeAfterText + getResources().getString(R.string.after_header));
                } else if (beforeAfter == 1) {
                    auctionInfoHeaderView.setText(getResources().getString(R.string.ends_from_now));
                    auctionInfoTextView.setText(beforeAfterText + getResources().getString(R.string.after_header));
                } else if (beforeAfter == 2) {
                    auctionInfoHeaderView.setText(getResources().getString(R.string.begins_ends_header));
                    auctionInfoTextView.setText(beforeAfterText);
                }
            } else {
                interactionBoxView.setVisibility(View.VISIBLE);
                buyBoxView.setVisibility(View.VISIBLE);
            }

            // -------------- 持续时间 ----------------
            String timeBeginsDate = item.getString("time_begins_date").trim();
            String timeBeginsTime = item.getString("time_begins_time").trim();

            String timeEndsDate = item.getString("time_ends_date").trim();
            String timeEndsTime = item.getString("time_ends_time").trim();

            timeBeforeAfter = Utils.toIntValue(item.getString("time_before_after"));

            timeBeforeAfterText = item.getString("time_before_after_text").trim();
            if (!Utils.isNullOrEmpty(timeBeginsDate) || !Utils.isNullOrEmpty(timeEndsDate)) {
                proTimeBoxView.setVisibility(View.VISIBLE);
            }

            timeBeginsDateTextView.setText(timeBeginsDate);
            timeBeginsTimeTextView.setText(timeBeginsTime);
            timeEndsDateTextView.setText(timeEndsDate);
            timeEndsTimeTextView.setText(timeEndsTime);

            // ---------------------- 抽奖 --------------------
            int isLottery = Utils.toIntValue(item.getString("is_lottery"));
            String lotteryResult = item.getString("lottery_result");

            if (isLottery == 1 && !Utils.isNullOrEmpty(lotteryResult)) {
                proLotteryBoxView.setVisibility(View.VISIBLE);
                try {
                    JSONObject lotteryInfo = new JSONObject(lotteryResult);
                    proLotteryDrawTimeView
                        .setText(getString(R.string.lottery_result_draw_time) + getString(R.string.coma) + lotteryInfo.getString("draw_time"));

                    // The winner's user id goes into the photo box tag, which the click handler
                    // opens in UserHomeActivity.
                    lotteryUserPhotoBoxView.setTag(lotteryInfo.getString("lottery_user_id"));
                    String uAvatar = lotteryInfo.getString("lottery_user_avatar");
                    if (!Utils.isNullOrEmpty(uAvatar)) {
                        try {
                            Glide.with(context).load(uAvatar).into(lotteryUserPhotoView);
                        } catch (Exception e) {
                        }
                    }

                    if (Utils.toIntValue(lotteryInfo.getString("lottery_user_member")) == 1) {
                        lotteryMemberIconView.setVisibility(View.VISIBLE);
                    }

                    String lotteryUserName = lotteryInfo.getString("lottery_user_name");
                    lotteryUserNameView.setText(lotteryUserName);

                    lotteryPostTimeView.setText(getString(R.string.part_time) + getString(R.string.coma) + lotteryInfo.getString("post_time"));
                } catch (Exception et) {
                }

            }
            // -----------------------------------------------------

            if (Utils.toDoubleValue(deliveryFee) == 0) {
                proDeliveryFeeView.setText(getResources().getString(R.string.dfee_free));
            } else {
                proDeliveryFeeView.setText(getResources().getString(R.string.dfee_header) + " " + deliveryFee);
            }

            if (proInventory <= 0) {
                proInventoryView.setText(getResources().getString(R.string.inventory) + " 0");
            } else {
                proInventoryView.setText(getResources().getString(R.string.inventory) + " " + proInventory);
            }

            int adder_followed = Utils.toIntValue(item.getString("adder_followed"));
            if (adder_followed == 1) {
                followBtnView.setText(getResources().getString(R.string.follow_added));
                followBtnView.setBackgroundResource(R.drawable.border_light_grey);
                followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
            }

            // 最低可接受价格
            boundaryPriceLstSet = item.getString("boundary_price").trim();
            if (!Utils.isNullOrEmpty(boundaryPriceLstSet)) {
                JSONObject boundaryPriceSet = new JSONObject(boundaryPriceLstSet);
                boundaryPriceLst = boundaryPriceSet.getString("p");
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Redraws the three vote buttons in the review dialog, so reviewDialogView must already exist.
     * For the entry whose "name" equals reviewField, the good, normal and bad counts go into the
     * labels. If "reviewed" is 1, the button whose tag equals the user's "review" value is drawn
     * in black. For example, with reviewField "desc" and entry {name:"desc", reviewed:1,
     * review:X}, the button tagged X is highlighted. Errors are swallowed for each entry.
     */
    private void setReviewData(JSONArray reviews) {
        if (reviews == null || reviews.length() == 0) {
            return;
        }

        for (int i = 0, n = reviews.length(); i < n; i++) {
            try {
                JSONObject review = reviews.getJSONObject(i);
                String field = review.getString("name");
                if (!field.equals(reviewField)) {
                    continue;
                }
                int reviewed = Utils.toIntValue(review.getString("reviewed"));
                String r = review.getString("review");
                String goodReview = review.getString("good_review");
                String normalReview = review.getString("normal_review");
                String badReview = review.getString("bad_review");

                TextView goodOneTextView = (TextView) reviewDialogView
                    .findViewById(R.id.goodOne);
                goodOneTextView.setText(getResources().getString(R.string.review_text_1)
                        + "・" + goodReview);
                // getTag().equals throws when a button has no tag. The catch then skips the rest
                // of that entry.
                if (reviewed == 1 && goodOneTextView.getTag().equals(r)) {
                    goodOneTextView.setBackground(getResources().getDrawable(
                        R.drawable.border_black_radius));
                    goodOneTextView.setTextColor(getResources().getColor(
                        R.color.white));
                } else {
                    goodOneTextView.setBackground(getResources().getDrawable(
                        R.drawable.border_only_light_gray_radius));
                    goodOneTextView.setTextColor(getResources().getColor(
                        R.color.black));
                }

                TextView normalOneTextView = (TextView) reviewDialogView
                    .findViewById(R.id.normalOne);
                normalOneTextView.setText(getResources().getString(R.string.review_text_2)
                        + "・" + normalReview);
                if (reviewed == 1 && normalOneTextView.getTag().equals(r)) {
                    normalOneTextView.setBackground(getResources().getDrawable(
                        R.drawable.border_black_radius));
                    normalOneTextView.setTextColor(getResources().getColor(
                        R.color.white));
                } else {
                    normalOneTextView.setBackground(getResources().getDrawable(
                        R.drawable.border_only_light_gray_radius));
                    normalOneTextView.setTextColor(getResources().getColor(
                        R.color.black));
                }

                TextView badOneTextView = (TextView) reviewDialogView
                    .findViewById(R.id.badOne);
                badOneTextView.setText(getResources().getString(R.string.review_text_3)
                        + "・" + badReview);
                if (reviewed == 1 && badOneTextView.getTag().equals(r)) {
                    badOneTextView.setBackground(getResources().getDrawable(
                        R.drawable.border_black_radius));
                    badOneTextView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    badOneTextView.setBackground(getResources().getDrawable(
                        R.drawable.border_only_light_gray_radius));
                    badOneTextView.setTextColor(getResources().getColor(
                        R.color.black));
                }
            } catch (Exception e) {
            }
        }
    }

    /** 键盘控制 **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A non-empty video_url adds a video slide, counts it and turns on slide gestures. A missing
     * key is swallowed, and the item then simply has no video.
     */
    private void setVideo() {
        try {
            itemVideoUrl = item.getString("video_url").trim();
            if (!Utils.isNullOrEmpty(itemVideoUrl)) {
                // 视频
                ++coverPhotosCount;
                proPhotosBoxView.setVisibility(View.VISIBLE);
                hasTopSlide = true;
                setProVideo(itemVideoUrl);
            }
        } catch (Exception e) {
        }
    }

    int coverPhotosCount = 0;
    JSONArray coverPhotosArr = null;

    /**
     * The slide total becomes the flipper's current child count plus the cover photos. For
     * example, a video slide plus three photos gives 1 + 3 = 4. The first photo URL becomes
     * imageUrl, the share image unless item photos replace it later. A failed image load only
     * leaves that slide blank.
     */
    private void listCoverPhotos(String coverPhotosStr) {
        if (Utils.isNullOrEmpty(coverPhotosStr)) {
            return;
        }
        try {
            coverPhotosArr = new JSONArray(coverPhotosStr);
            if (coverPhotosArr.length() > 0) {
                proPhotosBoxView.setVisibility(View.VISIBLE);
                hasTopSlide = true;
            }

            coverPhotosCount = itemPhotosFlipperView.getChildCount() + coverPhotosArr.length();

            for (int i = 0, n = coverPhotosArr.length(); i < n; i++) {
                JSONObject photo = coverPhotosArr.getJSONObject(i);
                View imgView = View.inflate(context, R.layout.slide_img_box,
                    null);
                ImageView photoView = (ImageView) imgView
                    .findViewById(R.id.itemPhoto);
                String url = photo.getString("url");
                try {
                     Glide.with(context).load(url).into(photoView);
                } catch (Exception e) {
                }
                if (i == 0) {
                    imageUrl = url;
                }
                itemPhotosFlipperView.addView(imgView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the slide position as one-based "index/total". For example, child 0 of 4 slides reads
     * "1/4". With no slides at all it reads "1/0".
     */
    private void setPhotoCounter() {
        int child = itemPhotosFlipperView.getDisplayedChild();
        photoCounterView.setText((child + 1) + "/" + coverPhotosCount);
        photoCounterView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the video slide from slide_video_box. Glide is asked to load the video URL into the
     * slide's ImageView, and the slide is then appended to the flipper.
     */
    private void setProVideo(String videoUrl) {
        View videoView = LayoutInflater.from(context).inflate(R.layout.slide_video_box, null);
        videoItemBoxView = (FrameLayout) videoView.findViewById(R.id.videoItemBox);
        videoItemView = (ImageView) videoView.findViewById(R.id.videoItem);

        Glide.with(this).load(videoUrl).into(videoItemView);
        itemPhotosFlipperView.addView(videoView);
    }

    /**
     * Sends the favourite toggle on a new thread. The server's new total decides the icon in
     * favItemHandler, so nothing changes on screen until the reply arrives.
     */
    private void favItem() {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", "" + proId);

                RequestWS request = new RequestWS();
                String result = request.request(
                    context,
                    params,
                    LesConst.WEB_SERVICE_ROOT
                            + "/app/addfavorite");

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                favItemHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Sends the like toggle on a new thread. likeItemHandler updates the label from the returned
     * total.
     */
    private void likeItem() {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", "" + proId);

                RequestWS request = new RequestWS();
                String result = request.request(
                    context,
                    params,
                    LesConst.WEB_SERVICE_ROOT
                            + "/app/like");

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                likeItemHandler.sendMessage(msg);
            }
        }.start();
    }

    private CommonDialog joinCircleComfirmDialogView;

    /**
     * Both buttons close this screen, because the item cannot be viewed without circle membership.
     * Confirming first opens the membership or circle screen chosen from itemCircles.
     */
    private void popupJoinCircleComfirmDialog() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (joinCircleComfirmDialogView == null) {
            joinCircleComfirmDialogView = new CommonDialog(context, popupView);
        }
        TextView tipTextView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.item_circle_join_notice));
        TextView actCancel = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setText(getResources().getString(R.string.forget_it));
        actCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                joinCircleComfirmDialogView.cancel();
                finish();
            }
        });

        TextView actConfirm = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setText(getResources().getString(R.string.join_us_now));
        actConfirm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                joinCircleComfirmDialogView.cancel();

                if (Utils.isNullOrEmpty(itemCircles)) {
                    // /未指定社团
                    Intent intent = new Intent(context, OpenMembershipActivity.class);
                    startActivity(intent);
                } else {
                    if (itemCircles.indexOf(",") == -1) {
                        // /有且只有一个社团
                        Bundle bundle = new Bundle();
                        bundle.putString("circle_id", itemCircles);

                        Intent intent = new Intent(context, CircleActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        // /有多个社团
                        Bundle bundle = new Bundle();
                        bundle.putString("item_list", itemCircles);

                        Intent intent = new Intent(context, CircleListActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

                finish();
            }
        });

        joinCircleComfirmDialogView.show();
    }

    private CommonDialog sendMsgDialogView;

    /**
     * The input tag stores msgType + OBJECT_SP + userId, which sendMsg splits to address the
     * message. In the hint, every "#" becomes "@" and every capital "T" becomes the user name.
     * Cancel and finish go through activityListener.
     */
    private void popupSendMsgDialog(int msgType, String userId, String userName) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
        if (sendMsgDialogView == null) {
            sendMsgDialogView = new CommonDialog(context, popupView);
        }
        TextView pageTitleTextView = (TextView) sendMsgDialogView.findViewById(R.id.pageTitle);
        pageTitleTextView.setText(getResources().getString(R.string.msg_seller_now));
        commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
        commonInpView.setText("");
        commonInpView.setTag(msgType + LesConst.OBJECT_SP + userId);
        commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", userName));

        Button cancelButtonView = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
        cancelButtonView.setOnClickListener(activityListener);

        TextView finishBtnView = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
        finishBtnView.setTag(userId);
        finishBtnView.setOnClickListener(activityListener);

        sendMsgDialogView.show();
    }

    private void hideStepPhotoComfirmDialog() {
        if (stepPhotoPickWindow != null) {
            stepPhotoPickWindow.dismiss();
        }
    }

    TransparentDialog stepPhotoPickWindow = null;

    /**
     * The picker is built once with its two options wired to activityListener. On later calls it
     * is dismissed first and then shown again with the slide-in animation.
     */
    private void popupStepPhotoComfirmDialog() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_step_photo_pick_box, null);

        if (stepPhotoPickWindow == null) {
            stepPhotoPickWindow = new TransparentDialog(context, popupView);
            LinearLayout shareOpt1 = (LinearLayout) popupView.findViewById(R.id.step_pic_opt1);
            shareOpt1.setOnClickListener(activityListener);
            LinearLayout shareOpt2 = (LinearLayout) popupView.findViewById(R.id.step_pic_opt2);
            shareOpt2.setOnClickListener(activityListener);

            LinearLayout closeButtonView = (LinearLayout) popupView.findViewById(R.id.closePopupItemWrapper);
            closeButtonView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    stepPhotoPickWindow.dismiss();
                }
            });
        } else {
            stepPhotoPickWindow.dismiss();
        }
        stepPhotoPickWindow.getWindow().setWindowAnimations(R.style.share_animation);
        stepPhotoPickWindow.show();
    }

    private CommonDialog guaranteeComfirmDialogView;

    /**
     * Reused dialog explaining the guarantee tag, opened from the guarantee label.
     */
    private void popupGuaranteeComfirmDialog() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if (guaranteeComfirmDialogView == null) {
            guaranteeComfirmDialogView = new CommonDialog(context, popupView);
        }
        TextView tipTextView = (TextView) guaranteeComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.guarantee_notice));
        TextView confirmButton = (TextView) guaranteeComfirmDialogView.findViewById(R.id.confirmDialogBtn);
        confirmButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                guaranteeComfirmDialogView.cancel();
            }
        });

        guaranteeComfirmDialogView.show();
    }

    /**
     * The poster tag holds posterId from printProInfo. Splitting on OBJECT_SP and taking the first
     * part works both for a plain id and for a tag with extra parts. Users who are not logged in
     * get the login window instead of the message dialog.
     */
    public void msgSeller() {
        int msgType = LesConst.USER_TO_USER;
        String _uid = proPosterView.getTag().toString();

        String[] _uidPair = _uid.split(LesConst.OBJECT_SP);
        String userId = _uidPair[0];
        String userName = proPosterView.getText().toString();

        if (AppConst.userState.isLoggedIn()) {
            popupSendMsgDialog(msgType, userId, userName);
        } else {
            popupLoginWindow(null);
        }
    }

    /**
     * Reads the address from the input tag written by popupSendMsgDialog. Empty text keeps the
     * dialog open with a prompt. Otherwise the text is sent on a new thread and the dialog closes
     * at once, without waiting for msgHandler's result.
     */
    public void sendMsg() {
        EditText msgInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
        String tag = msgInpView.getTag().toString();

        String[] arr = tag.split(LesConst.OBJECT_SP);
        String msgType = arr[0];
        String userId = arr[1];

        String answerInp = msgInpView.getText().toString();
        if (Utils.isNullOrEmpty(answerInp)) {
            Toast.makeText(context, "请输入私信内容", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            new Thread() {
                public void run() {
                    String result = null;
                    SendMsgWS wsClient = new SendMsgWS();
                    result = wsClient.request(context, null, msgType, userId, answerInp);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    msgHandler.sendMessage(msg);
                }
            }.start();

        } catch (Exception err) {
            err.printStackTrace();
        }

        sendMsgDialogView.cancel();
    }

    /**
     * The offered price must be above 0. For non-auction items it must also respect
     * boundaryPriceLst. "buy" items reject prices above it and other types reject prices below it.
     * For example, with a boundary of 50 a buy offer of 60 or a sell offer of 40 is refused. The
     * message body is proId#price#reason, for example 123#45#too far, and it is sent as a
     * USER_TO_USER_BARGIN message.
     */
    public void sendBarginMsg() {
        String msgType = "" + LesConst.USER_TO_USER_BARGIN;
        String _uid = proPosterView.getTag().toString();
        String[] _uidPair = _uid.split(LesConst.OBJECT_SP);
        String userId = _uidPair[0];

        EditText priceInpView = (EditText) barginDialogView.findViewById(R.id.barginInp);
        String bargainPrice = priceInpView.getText().toString().trim();
        if (Utils.toFloatValue(bargainPrice) <= 0) {
            Toast.makeText(context, "价格必须大于0", Toast.LENGTH_SHORT).show();
            priceInpView.requestFocus();
            return;
        }

        if (!"auction".equals(itemType)) {
            if ("buy".equals(itemType)) {
                if (Utils.toFloatValue(boundaryPriceLst) < Utils.toFloatValue(bargainPrice)) {
                    Toast.makeText(context, "超过最高价", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                if (Utils.toFloatValue(bargainPrice) < Utils.toFloatValue(boundaryPriceLst)) {
                    Toast.makeText(context, "低于最低价", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        EditText msgInpView = (EditText) barginDialogView.findViewById(R.id.msgInp);
        String bargainReason = msgInpView.getText().toString();
        if (Utils.isNullOrEmpty(bargainReason)) {
            Toast.makeText(context, getResources().getString(R.string.tell_reason), Toast.LENGTH_SHORT).show();
            msgInpView.requestFocus();
            return;
        }

        String answerInp = proId + "#" + bargainPrice + "#" + bargainReason;

        try {
            new Thread() {
                public void run() {
                    String result = null;
                    SendMsgWS wsClient = new SendMsgWS();
                    result = wsClient.request(context, null, msgType, userId, answerInp);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    msgHandler.sendMessage(msg);
                }
            }.start();

        } catch (Exception err) {
            err.printStackTrace();
        }

        barginDialogView.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Promotions come from the "rl" key. The rows go into a ViewFlipper that rotates automatically
     * once startFlipping runs. The box is shown as soon as the string is non-empty, even if the
     * array turns out to be empty.
     */
    private void parseAppPromotions(Bundle bd) {
        String res_str = bd.getString("rl");
        if (!Utils.isNullOrEmpty(res_str)) {
            resultsBox4TopView.setVisibility(View.VISIBLE);
            try {
                JSONArray rl = new JSONArray(res_str);

                JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener,
                        rl, false, true);

                adapter.addViews();
                List<View> itemList = adapter.getItems();
                if (itemList != null && itemList.size() > 0) {
                    for (int i = 0, j = itemList.size(); i < j; i++) {
                        View view = itemList.get(i);

                        resultsBox4TopView.addView(view);
                    }
                }
                resultsBox4TopView.startFlipping();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the report reason to /profile/addflag as a product report for proId. "" + desc sends
     * the text "null" when desc is null. The reply reaches postReportDataHandler.
     */
    private void submitReportData(String desc) {
        new Thread() {
            public void run() {
                Looper.prepare();
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", "" + proId);
                params.put("type", "product");
                params.put("detail", "" + desc);

                RequestWS request = new RequestWS();
                String result = request.request(
                    context,
                    params,
                    LesConst.WEB_SERVICE_ROOT
                            + "/profile/addflag");

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                postReportDataHandler.sendMessage(msg);
                Looper.myLooper().quit();
            }
        }.start();
    }

    /**
     * Sends the vote together with reviewField, read when the thread runs, to /app/addreview.
     * postReviewDataHandler receives the updated review list.
     */
    private void submitReviewData(String review) {
        new Thread() {
            public void run() {
                Looper.prepare();
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", "" + proId);
                params.put("review_field", reviewField);
                params.put("review", review);

                RequestWS request = new RequestWS();
                String result = request.request(
                    context,
                    params,
                    LesConst.WEB_SERVICE_ROOT
                            + "/app/addreview");

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                postReviewDataHandler.sendMessage(msg);
                Looper.myLooper().quit();
            }
        }.start();
    }

    /**
     * Toggles following the poster. posterId is only known after printProInfo, so before that the
     * request carries "null". followHandler redraws the button from the returned flag.
     */
    public void followUser() {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", "" + posterId);

                RequestWS request = new RequestWS();
                String result = request.request(
                    context,
                    params,
                    LesConst.WEB_SERVICE_ROOT
                            + "/users/item/follow");

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                followHandler.sendMessage(msg);
            }
        }.start();
    }

    TransparentDialog singleItemOptsDialogView = null;
    TransparentDialog singleItemInteractionsDialogView = null;
    String interactionMessageType = "";

    /**
     * Shows the options sheet with offer and check counts taken from item, each defaulting to 0.
     * The dialog is built once and dismissed before being shown again. Every option row is routed
     * to activityListener.
     */
    protected void showSingleJsonItemOpts() {
        if (singleItemOptsDialogView == null) {
            View popupView = LayoutInflater.from(context).inflate(R.layout.single_product_opts_box, null);
            singleItemOptsDialogView = new TransparentDialog(context, popupView);
        } else {
            singleItemOptsDialogView.dismiss();
        }
        singleItemOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        try {
            int _offer_count = 0;
            if (item != null && item.has("offer_count")) {
                _offer_count = Utils.toIntValue(item.getString("offer_count"), 0);
            }

            int _check_count = 0;
            if (item != null && item.has("check_count")) {
                _check_count = Utils.toIntValue(item.getString("check_count"), 0);
            }

            RelativeLayout optOfferBox = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.optOfferBox);
            optOfferBox.setOnClickListener(activityListener);
            TextView optOfferCountView = (TextView) singleItemOptsDialogView.findViewById(R.id.optOfferCount);
            optOfferCountView.setText(_offer_count + context.getResources().getString(R.string.times));

            RelativeLayout optCheckBox = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.optCheckBox);
            optCheckBox.setOnClickListener(activityListener);
            TextView optCheckCountView = (TextView) singleItemOptsDialogView.findViewById(R.id.optCheckCount);
            optCheckCountView.setText(_check_count + context.getResources().getString(R.string.times));

            RelativeLayout msgBox = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.msgBox);
            msgBox.setOnClickListener(activityListener);

            RelativeLayout postSimilarBox = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.postSimilarBox);
            postSimilarBox.setOnClickListener(activityListener);

            RelativeLayout reportBox = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.reportBox);
            reportBox.setOnClickListener(activityListener);

            ImageView closeShopButtonView = (ImageView) singleItemOptsDialogView.findViewById(R.id.closePopup);
            closeShopButtonView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    singleItemOptsDialogView.dismiss();
                }
            });

            singleItemOptsDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the options sheet first so that only one sheet is visible. It then shows the reused
     * message dialog, whose submit button is handled in activityListener.
     */
    protected void showSingleJsonItemInteractions() {
        if (singleItemOptsDialogView != null) {
            singleItemOptsDialogView.cancel();
        }

        if (singleItemInteractionsDialogView == null) {
            View popupView = LayoutInflater.from(context).inflate(R.layout.interaction_box, null);
            singleItemInteractionsDialogView = new TransparentDialog(context, popupView);
        } else {
            singleItemInteractionsDialogView.dismiss();
        }
        singleItemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        try {
            TextView interactionSubmit = (TextView) singleItemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
            interactionSubmit.setOnClickListener(activityListener);

            TextView interactionCloseBtn = (TextView) singleItemInteractionsDialogView.findViewById(R.id.closePopup);
            interactionCloseBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    singleItemInteractionsDialogView.cancel();
                }
            });
            singleItemInteractionsDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the interaction on a new thread. singlePostInteractionHandler closes the dialog when
     * the post succeeds.
     */
    private void postSingleInteractionData(final Map<String, String> params) {
        new Thread() {
            public void run() {
                String result = null;

                AddInteractionWS wsClient = new AddInteractionWS();
                result = wsClient.request(context, params);

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                singlePostInteractionHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Touches whose raw Y lies strictly between 200 and 500 pixels are also given to the gesture
     * detector, but only once a slide exists. For example, y = 350 reaches it and y = 600 does
     * not. Every event is still dispatched normally, so scrolling and clicks keep working in the
     * band.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean hasIntr = false;
        float y = ev.getRawY();
        // 顶部图片滑动区域
        float y1 = 200.0F;
        float y2 = 500.0F;
        if (hasTopSlide && (y1 < y) && (y < y2)) {
            gDetector.onTouchEvent(ev);
            hasIntr = super.dispatchTouchEvent(ev);
        } else {
            hasIntr = super.dispatchTouchEvent(ev);
        }

        return hasIntr;
    }

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (coverPhotosCount <= 0) {
                return false;
            }

            if (pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
                // /显示视频
                Bundle bd = new Bundle();
                bd.putString("video_url", itemVideoUrl);

                Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            } else {
                // 图片缩略图中展示商品缩略图
                int start = pos;
                // 如果已经展示视频的缩略图
                if (!Utils.isNullOrEmpty(itemVideoUrl) && pos > 0) {
                    start = pos - 1;
                }
                Bundle bd = new Bundle();
                bd.putString("pro_id", "" + proId);
                bd.putString("start", "" + start);
                bd.putString("entry_type", AppConst.COVER);

                Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            }

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (coverPhotosCount <= 1) {
                return false;
            }

            try {
                if (e1.getX() > e2.getX()) {
                    if (pos >= coverPhotosCount - 1) {
                        return false;
                    }

                    pos++;
                    itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                    itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);

                    itemPhotosFlipperView.setDisplayedChild(pos);
                    setPhotoCounter();
                } else if (e1.getX() < e2.getX()) {
                    if (pos <= 0) {
                        return false;
                    }
                    pos--;
                    itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                    itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);

                    itemPhotosFlipperView.setDisplayedChild(pos);
                    setPhotoCounter();
                } else {
                    return false;
                }
                return true;
            } catch (Exception e) {
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds one row per step from item keys named step{i}_tag, _note, _image and _data; for
     * example, row 0 reads "step0_tag". The tag chooses the row type. step2 shows a downloadable
     * picture, masked without an order. step4 shows a picture plus the user's upload. step5 has a
     * data input. step0 and step3 show a link, and step3 hides the open button. Any exception
     * stops the remaining rows and toasts its message.
     */
    private void fillSteps() {
        try {
            // Old rows are removed first, so joinInHandler can call this again without creating
            // duplicates.
            proTaskStepsBoxView.removeAllViews();
            int stepCntInt = Utils.toIntValue(stepCount);
            if (stepCntInt == 0) {
                proTaskStepsHeaderView.setVisibility(View.GONE);
                proTaskStepsBoxView.setVisibility(View.GONE);
            } else {
                proTaskStepsHeaderView.setVisibility(View.VISIBLE);
                proTaskStepsBoxView.setVisibility(View.VISIBLE);
            }

            LayoutInflater inflater = LayoutInflater.from(context);

            // 步骤数目
            for (int i = 0; i < stepCntInt; i++) {
                View item_intro;
                item_intro = inflater.inflate(R.layout.task_step_record, null);

                TextView itemNo = (TextView) item_intro.findViewById(R.id.itemNo);
                itemNo.setText("" + (i + 1));

                TextView itemTitle = (TextView) item_intro.findViewById(R.id.itemTitle);
                TextView itemNote = (TextView) item_intro.findViewById(R.id.itemNote);
                EditText itemData = (EditText) item_intro.findViewById(R.id.itemData);

                FrameLayout picCoverBox = (FrameLayout) item_intro.findViewById(R.id.picCoverBox);
                FrameLayout picCoverMask = (FrameLayout) item_intro.findViewById(R.id.picCoverMask);
                ImageView picCover = (ImageView) item_intro.findViewById(R.id.picCover);
                picCover.setOnClickListener(activityListener);

                LinearLayout linkBox = (LinearLayout) item_intro.findViewById(R.id.linkBox);
                TextView openLink = (TextView) item_intro.findViewById(R.id.openLink);
                TextView copyData = (TextView) item_intro.findViewById(R.id.copyData);
                TextView saveToPhone = (TextView) item_intro.findViewById(R.id.saveToPhone);
                // Several controls carry the row index i as an Integer tag. The click handler
                // casts it back to int to find the row.
                saveToPhone.setTag(i);
                saveToPhone.setOnClickListener(activityListener);

                ImageView orderCover = (ImageView) item_intro.findViewById(R.id.orderCover);
                orderCover.setOnClickListener(activityListener);

                TextView editOrderCover = (TextView) item_intro.findViewById(R.id.editOrderCover);
                editOrderCover.setTag(i);
                editOrderCover.setOnClickListener(activityListener);

                RelativeLayout photoInsertsBox = (RelativeLayout) item_intro.findViewById(R.id.photoInsertsBox);
                photoInsertsBox.setTag(i);
                photoInsertsBox.setOnClickListener(activityListener);

                // stepTag stays null when the key is absent, and then none of the type-specific
                // branches below apply to that row.
                String stepTag = null;
                String stepNoteKey = "step" + i + "_tag";
                if (item.has(stepNoteKey)) {
                    stepTag = (String) item.get(stepNoteKey);
                    itemTitle.setText(Utils.getStepTag(stepTag, context));
                }

                String stepNoteNoteKey = "step" + i + "_note";
                if (item.has(stepNoteNoteKey)) {
                    itemNote.setText((String) item.get(stepNoteNoteKey));
                }

                final String stepImageKey = "step" + i + "_image";
                // Looks up the step's picture by id in the item's photos and stops at the first
                // match. Without photosArr the row shows no picture.
                if (item.has(stepImageKey) && photosArr != null && photosArr.length() > 0) {
                    for (int k = 0, n = photosArr.length(); k < n; k++) {
                        JSONObject pho = photosArr.getJSONObject(k);

                        if (("" + pho.get("id")).equalsIgnoreCase(item.getString(stepImageKey))) {
                            // 显示图片
                            picCoverBox.setVisibility(View.VISIBLE);
                            picCover.setVisibility(View.VISIBLE);
                            // The picture's tag is "stepTag url_original" with a space between the
                            // two parts. The click handler splits on spaces, so it reads the tag
                            // part and the first word of the URL.
                            picCover.setTag(stepTag + " " + pho.getString("url_original"));

                            if ("step2".equalsIgnoreCase(stepTag)) {
                                // 显示下载按钮
                                saveToPhone.setVisibility(View.VISIBLE);
                                // Without an order the step2 picture is masked, and its click and
                                // download are refused later.
                                if (Utils.isNullOrEmpty(orderId)) {
                                    //遮罩
                                    picCoverMask.setVisibility(View.VISIBLE);
                                }
                            }

                            if ("step4".equalsIgnoreCase(stepTag)) {
                                if (!AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
                                    // 显示上传按钮
                                    photoInsertsBox.setVisibility(View.VISIBLE);
                                }
                            }

                            try {
                                Glide.with(context).load(pho.getString("url")).into(picCover);
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }

                // For step4, the user's uploaded photo is found by matching the order's
                // step{i}_image id against the order photos. A missing id gives null and never
                // matches.
                if ("step4".equalsIgnoreCase(stepTag)) {
                    if (order != null && orderPhotos != null && orderPhotos.length() > 0) {
                        // 填充上传操作显示
                        String orderStepImageKey = "step" + i + "_image";
                        String orderStepImage = null;
                        if (order.has(orderStepImageKey)) {
                            orderStepImage = order.getString(orderStepImageKey);
                        }

                        for (int k = 0, n = orderPhotos.length(); k < n; k++) {
                            JSONObject orderPho = orderPhotos.getJSONObject(k);

                            if (orderPho.getString("id").equalsIgnoreCase(orderStepImage)) {
                                // 显示图片
                                orderCover.setVisibility(View.VISIBLE);
                                orderCover.setTag(orderPho.getString("url_original"));

                                try {
                                    Glide.with(context).load(orderPho.getString("url")).into(orderCover);
                                } catch (Exception e) {
                                }

                                // Once an upload exists, the upload box is hidden. Outside check
                                // mode the edit button takes its place.
                                photoInsertsBox.setVisibility(View.GONE);
                                if (!AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
                                    // 显示更新上传按钮
                                    editOrderCover.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                String stepDatakey = "step" + i + "_data";
                // step5 rows prefill the input with the order's saved data for that step. They
                // stay disabled until an order exists, and checkDataInputs turns them on.
                if ("step5".equalsIgnoreCase(stepTag)) {
                    // 步骤数据
                    String stepData = null;
                    if (order != null && order.has(stepDatakey)) {
                        stepData = (String) order.get(stepDatakey);
                    }
                    if (!Utils.isNullOrEmpty(stepData)) {
                        itemData.setText(stepData);
                    }

                    if (Utils.isNullOrEmpty(orderId)) {
                        itemData.setEnabled(false);
                    }

                    itemData.setVisibility(View.VISIBLE);
                }

                // step0 and step3 link data comes from the item, not the order. Open and copy
                // share the same value as their tags.
                if ("step0".equalsIgnoreCase(stepTag) || "step3".equalsIgnoreCase(stepTag)) {
                    // 产品链接数据
                    String linkData = null;
                    if (item != null && item.has(stepDatakey)) {
                        linkData = (String) item.get(stepDatakey);
                    }

                    if (!Utils.isNullOrEmpty(linkData)) {
                        linkBox.setVisibility(View.VISIBLE);

                        openLink.setOnClickListener(activityListener);
                        openLink.setTag(linkData);

                        copyData.setOnClickListener(activityListener);
                        copyData.setTag(linkData);

                        if ("step3".equalsIgnoreCase(stepTag)) {
                            // 隐藏打开按钮
                            openLink.setVisibility(View.GONE);
                        }
                    }
                }

                // Rows are added in index order, so child i is step i. calculateOrderSteps and
                // saveFileRunnable both rely on that.
                proTaskStepsBoxView.addView(item_intro);
            }

            checkDataInputs();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 验证入力框
     */
    private void checkDataInputs() {
        if (Utils.isNullOrEmpty(orderId)) { return; }

        int childrenCount = proTaskStepsBoxView.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            EditText itemData = (EditText) proTaskStepsBoxView.getChildAt(i).findViewById(R.id.itemData);
            if (itemData != null && !AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
                itemData.setEnabled(true);
            }
        }
    }

    /**
     * 计算订单步骤是否结束
     */

    Map<String, String> orderDataMap = null;

    /**
     * Counts the required steps still open. A step4 is open when the order has no step{i}_image. A
     * step5 is open when the order has no step{i}_data and its input is empty. Every non-empty
     * input is collected under step{i}_data for updateOrder. For example, with tags step4 and
     * step5, an order holding step0_image and an empty second input, one step is left. Fewer rows
     * than steps make getChildAt return null, and that failure is toasted.
     */
    private void calculateOrderSteps() {
        orderStepCountLeft = 0;
        orderDataMap = new HashMap<String, String>();

        int stepCntInt = Utils.toIntValue(stepCount);
        try {
            // 步骤数目
            for (int i = 0; i < stepCntInt; i++) {
                String stepTag = null;
                String stepNoteKey = "step" + i + "_tag";
                if (item.has(stepNoteKey)) {
                    stepTag = item.getString(stepNoteKey);
                }

                final String stepImageKey = "step" + i + "_image";
                if ("step4".equalsIgnoreCase(stepTag)) {
                    if (order == null || !order.has(stepImageKey)) {
                        ++orderStepCountLeft;
                    }
                }

                // 数据
                String stepDatakey = "step" + i + "_data";
                // 步骤数据
                EditText itemData = (EditText) proTaskStepsBoxView.getChildAt(i).findViewById(R.id.itemData);
                String stepData = itemData.getText().toString();

                if ("step5".equalsIgnoreCase(stepTag)) {
                    if ((order == null || !order.has(stepDatakey)) && Utils.isNullOrEmpty(stepData)) {
                        ++orderStepCountLeft;
                    }
                }

                if (!Utils.isNullOrEmpty(stepData)) {
                    orderDataMap.put(stepDatakey, stepData);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    CommonDialog verifyComfirmDialogView = null;

    /**
     * Shown when the buy gate finds the user not qualified. Confirming opens
     * TransactionQualitySettingsActivity.
     */
    private void popupVerifyComfirmDialog() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (verifyComfirmDialogView == null) {
            verifyComfirmDialogView = new CommonDialog(context, popupView);
        }
        TextView tipTextView = (TextView) verifyComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.transaction_not_validate_guide));
        TextView cancelView = (TextView) verifyComfirmDialogView.findViewById(R.id.actCancel);
        cancelView.setText(getResources().getString(R.string.quit));
        cancelView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                verifyComfirmDialogView.cancel();
            }
        });

        TextView confirmView = (TextView) verifyComfirmDialogView.findViewById(R.id.actConfirm);
        confirmView.setText(getResources().getString(R.string.go_verify));
        confirmView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                verifyComfirmDialogView.cancel();

                Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
                startActivity(intent);
            }
        });

        verifyComfirmDialogView.show();
    }

    // ------------------------- 入场须知 ---------------------------------

    private Bundle postData = null;
    private String pricePlus = "0";

    /**
     * Joining always sends an empty note, the quantity and a price_plus of "0". The actual request
     * runs in saveJoinInData.
     */
    private void joinIn() {
        postData = new Bundle();
        postData.putString("note", "");
        postData.putString("quantity", "" + quantity);
        postData.putString("price_plus", pricePlus);

        // 开启线程保存
        saveJoinInData();
    }

    /**
     * Starts the request thread and then shows a loading dialog. joinInHandler cancels the dialog
     * when the reply arrives.
     */
    private void saveJoinInData() {
        new Thread() {
            public void run() {
                Message msg = new Message();
                pushData(msg);
                joinInHandler.sendMessage(msg);
            }
        }.start();

        progressDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_POSTING1));
        progressDialog.show();
    }

    // 提交参与数据
    private void pushData(Message msg) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pro_id", "" + proId);
        params.put("quantity", postData.getString("quantity"));
        params.put("price_plus", postData.getString("price_plus"));
        params.put("note", postData.getString("note"));

        try {
            RequestWS request = new RequestWS();
            String result = request.request(
                context,
                params,
                LesConst.WEB_SERVICE_ROOT
                        + "/app/checkout");
            MsgWrapper.wrap(result, msg);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // ----------------------- end -----------------------------

    private Runnable saveFileRunnable = new Runnable() {
        public void run() {
            try {
                ImageView stepShowItem = (ImageView) proTaskStepsBoxView.getChildAt(stepPhotoPos).findViewById(R.id.picCover);
                BitmapDrawable bitmapDrawable = (BitmapDrawable) stepShowItem.getDrawable();
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // 保存到手机中
                saveFile(bitmap, PictureUtil.createImageFile());

                // 发送消息，通知handler在主线程中更新UI
                Message msg = new Message();
                // 数据
                msg.what = LesConst.YES;
                msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
                downloadPhotoHandler.sendMessage(msg);
            } catch (Exception e) {
                // 发送消息，通知handler在主线程中更新UI
                Message msg = new Message();
                // 数据
                msg.what = LesConst.NO;
                msg.getData().putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
                downloadPhotoHandler.sendMessage(msg);
            }
        }
    };

    /**
     * 保存图片
     * 
     * @param bm
     * @param fileName
     * @throws IOException
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        File dirFile = new File(ALBUM_PATH);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(ALBUM_PATH + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }

    /**
     * In check mode a decision is required, and without one it reopens the check dialog. Otherwise
     * it sends order_id, the optional order_status and each collected step value on a new thread.
     * It also sends "upd_keys", the value keys joined by "#". For example, step1_data and
     * step3_data give "step1_data#step3_data", in HashMap order.
     */
    public void updateOrder() {
        if (AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
            if (Utils.isNullOrEmpty(newOrderStatus)) {
                Toast.makeText(context, getString(R.string.task_check_empty), Toast.LENGTH_SHORT).show();
                popupCheckDialog();
                return;
            }
        }

        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", "" + orderId);
                if (!Utils.isNullOrEmpty(newOrderStatus)) {
                    params.put("order_status", "" + newOrderStatus);
                }

                if (orderDataMap != null && orderDataMap.size() > 0) {
                    Iterator iterator = orderDataMap.keySet().iterator();
                    String key = null;
                    String value = null;
                    StringBuffer updKeysSb = new StringBuffer();
                    while (iterator.hasNext()) {
                        key = (String) iterator.next();

                        value = orderDataMap.get(key);
                        params.put(key, value);
                        updKeysSb.append("#").append(key);
                    }
                    if (updKeysSb.length() > 0) {
                        // Removes the leading "#" that the loop adds before the first key.
                        updKeysSb.deleteCharAt(0);
                    }

                    params.put("upd_keys", updKeysSb.toString());
                }

                RequestWS request = new RequestWS();
                String result = request.request(
                    context,
                    params,
                    LesConst.WEB_SERVICE_ROOT
                            + "/profile/orders/updordervalueset");

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                updateOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    TransparentDialog checkDialogView = null;

    private void hideCheckDialog() {
        if (checkDialogView != null) {
            checkDialogView.dismiss();
        }
    }

    /**
     * The dialog is built once. Its check0 and check1 rows carry status strings as tags, and
     * activityListener stores the tag in newOrderStatus before calling updateOrder.
     */
    private void popupCheckDialog() {
        try {
            if (checkDialogView == null) {
                View popupView = LayoutInflater.from(context).inflate(R.layout.common_task_check_opts_box, null);
                checkDialogView = new TransparentDialog(context, popupView);
            } else {
                checkDialogView.dismiss();
            }
            checkDialogView.getWindow().setWindowAnimations(R.style.share_animation);

            LinearLayout closeShopButtonView = (LinearLayout) checkDialogView.findViewById(R.id.closePopupInnerWrapper);
            closeShopButtonView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    checkDialogView.cancel();
                }
            });

            RelativeLayout opt0 = (RelativeLayout) checkDialogView.findViewById(R.id.check0);
            opt0.setOnClickListener(activityListener);

            RelativeLayout opt1 = (RelativeLayout) checkDialogView.findViewById(R.id.check1);
            opt1.setOnClickListener(activityListener);

            checkDialogView.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void next() {
    }

    /**
     * Every click is dispatched by view id. Most actions that change server state first require a
     * login and open the login window otherwise.
     */
    OnClickListener activityListener = new OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.seeAllPosts == v.getId() || R.id.lotteryUserPhotoBox == v.getId()) {
                String userId = v.getTag().toString();
                Bundle bd = new Bundle();
                bd.putString("user_id", userId);

                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            } else if (R.id.goCheckLottery == v.getId()) {
                Intent intent = new Intent(context, ContactUsActivity.class);
                startActivity(intent);
            } else if (R.id.followBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    followUser();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.contactItemPoster == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", posterId);

                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.cancelBtn == v.getId()) {
                if (sendMsgDialogView != null) {
                    sendMsgDialogView.dismiss();
                }
            } else if (R.id.finishBtn == v.getId()) {
                sendMsg();
            } else if (R.id.searchBtnBox == v.getId()) {
                Bundle bd = new Bundle();
                bd.putString("search_type", AppConst.TASK);

                Intent intent = new Intent(context, SearchHintActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            } else if (R.id.groupNoticeBox == v.getId()) {
                // 前往群组
                Intent intent = new Intent(context, ContactUsActivity.class);
                startActivity(intent);
            } else if (R.id.shareItemBox == v.getId() || R.id.shareBtn == v.getId()) {
                itemId = "" + proId;
                title = proTitleView.getText().toString();
                itemTypeShare = AppConst.TASK;
                String url = LesConst.WEBSITE_ROOT + "products/" + proId;

                description = title + " " + getString(R.string.bonus_title) + context.getResources().getString(R.string.money_rmb) + priceLst
                        + " - " + getString(R.string.app_name) + " - " + url;
                if (!Utils.isNullOrEmpty(proPhotos)) {
                    try {
                        imageUrl = photosArr.getJSONObject(0).getString("url");
                    } catch (Exception e) {
                    }
                }
                shareProduct();
            } else if (R.id.writeReviewBox == v.getId()) {
                // The review dialog is built on the first click only. Tabs and previews for
                // content the item lacks are hidden, for example no video_url hides the video tab.
                // On every click the vote buttons are refreshed from item's "reviews" before the
                // dialog is shown.
                if (AppConst.userState.isLoggedIn()) {
                    if (reviewDialogView == null) {
                        View popupView = LayoutInflater.from(context).inflate(R.layout.review_window, null);
                        reviewDialogView = new TransparentDialog(context,
                                popupView);

                        TextView titleTabTextView = (TextView) reviewDialogView
                            .findViewById(R.id.titleTab);
                        titleTabTextView.setOnClickListener(activityListener);
                        titleTabTextView.setBackground(getResources().getDrawable(
                            R.drawable.border_bottom_white_bg_nav_on));
                        titleTabTextView.setTextColor(getResources().getColor(
                            R.color.black));
                        titleTabTextView.getPaint().setFakeBoldText(true);

                        TextView descTabTextView = (TextView) reviewDialogView
                            .findViewById(R.id.descTab);
                        descTabTextView.setOnClickListener(activityListener);

                        TextView picTabTextView = (TextView) reviewDialogView
                            .findViewById(R.id.picTab);
                        picTabTextView.setOnClickListener(activityListener);

                        TextView videoTab = (TextView) reviewDialogView.findViewById(R.id.videoTab);
                        videoTab.setOnClickListener(activityListener);

                        TextView priceTabTextView = (TextView) reviewDialogView
                            .findViewById(R.id.priceTab);
                        priceTabTextView.setOnClickListener(activityListener);

                        TextView titleNoticeTextView = (TextView) reviewDialogView
                            .findViewById(R.id.titleNotice);
                        TextView descNoticeTextView = (TextView) reviewDialogView
                            .findViewById(R.id.descNotice);
                        GridView photosGridNotice = (GridView) reviewDialogView.findViewById(R.id.photosGridNotice);

                        FrameLayout videoItemBoxNotice = (FrameLayout) reviewDialogView.findViewById(R.id.videoItemBoxNotice);
                        ImageView videoItemNotice = (ImageView) reviewDialogView.findViewById(R.id.videoItemNotice);

                        TextView priceNoticeTextView = (TextView) reviewDialogView
                            .findViewById(R.id.priceNotice);

                        if (item != null) {
                            try {
                                String _title = item.getString("title");
                                if (Utils.isNullOrEmpty(_title)) {
                                    titleTabTextView.setVisibility(View.GONE);
                                    titleNoticeTextView.setVisibility(View.GONE);
                                } else {
                                    titleNoticeTextView.setText(_title);
                                }

                                String _desc = item.getString("desc");
                                if (Utils.isNullOrEmpty(_desc)) {
                                    descTabTextView.setVisibility(View.GONE);
                                    descNoticeTextView.setVisibility(View.GONE);
                                } else {
                                    descNoticeTextView.setText(_desc);
                                }

                                String _price = item.getString("price");
                                if (Utils.isNullOrEmpty(_price)) {
                                    priceTabTextView.setVisibility(View.GONE);
                                    priceNoticeTextView.setVisibility(View.GONE);
                                } else {
                                    priceNoticeTextView.setText(Utils.parsePrices(_price));
                                }

                                // 视频
                                String _videoUrl = item.getString("video_url");
                                if (Utils.isNullOrEmpty(_videoUrl)) {
                                    videoTab.setVisibility(View.GONE);
                                    videoItemBoxNotice.setVisibility(View.GONE);
                                } else {
                                    try {
                                        Glide.with(context).load(_videoUrl).into(videoItemNotice);
                                    } catch (Exception ee) {
                                    }
                                }

                                // 缩略图
                                String _photos = item.getString("photos");
                                if (Utils.isNullOrEmpty(_photos)) {
                                    picTabTextView.setVisibility(View.GONE);
                                    photosGridNotice.setVisibility(View.GONE);
                                } else {
                                    JSONArray pArr = new JSONArray(_photos);
                                    if (pArr.length() == 0) {
                                        picTabTextView.setVisibility(View.GONE);
                                        photosGridNotice.setVisibility(View.GONE);
                                    } else {
                                        GridImageAdapter adapter = new GridImageAdapter(context, R.layout.grid_image_item, pArr, activityListener);

                                        photosGridNotice.setAdapter(adapter);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        TextView goodOneTextView = (TextView) reviewDialogView
                            .findViewById(R.id.goodOne);
                        goodOneTextView.setOnClickListener(activityListener);

                        TextView normalOneTextView = (TextView) reviewDialogView
                            .findViewById(R.id.normalOne);
                        normalOneTextView.setOnClickListener(activityListener);

                        TextView badOneTextView = (TextView) reviewDialogView
                            .findViewById(R.id.badOne);
                        badOneTextView.setOnClickListener(activityListener);

                        ImageView closeShopButtonView = (ImageView) reviewDialogView
                            .findViewById(R.id.closePopup);
                        closeShopButtonView
                                .setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        reviewDialogView.cancel();
                                    }
                                });

                    }

                    JSONArray reviews = null;
                    if (item != null) {
                        try {
                            reviews = item.getJSONArray("reviews");
                        } catch (Exception e) {
                        }
                    }
                    setReviewData(reviews);
                    reviewDialogView.getWindow().setWindowAnimations(
                        R.style.share_animation);
                    reviewDialogView.show();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.titleTab == v.getId() || R.id.descTab == v.getId()
                    || R.id.picTab == v.getId() || R.id.videoTab == v.getId()
                    || R.id.priceTab == v.getId()) {
                // 选项卡切换
                reviewField = (String) v.getTag();
                LinearLayout tabs = (LinearLayout) reviewDialogView
                    .findViewById(R.id.reviewTabs);
                int childCount = tabs.getChildCount();
                TextView tabView;
                for (int i = 0; i < childCount; i++) {
                    tabView = (TextView) tabs.getChildAt(i);
                    if (reviewField.equals(tabView.getTag())) {
                        tabView.setBackground(getResources().getDrawable(
                            R.drawable.border_bottom_white_bg_nav_on));
                        tabView.setTextColor(getResources().getColor(
                            R.color.black));
                        tabView.getPaint().setFakeBoldText(true);
                    } else {
                        tabView.setBackground(getResources().getDrawable(
                            R.drawable.border_bottom_white_bg_nav_off));
                        tabView.setTextColor(getResources().getColor(
                            R.color.middle_grey));
                        tabView.getPaint().setFakeBoldText(false);
                    }
                }

                LinearLayout noticeBox = (LinearLayout) reviewDialogView
                    .findViewById(R.id.noticeBox);
                childCount = noticeBox.getChildCount();
                View divView;
                for (int i = 0; i < childCount; i++) {
                    divView = noticeBox.getChildAt(i);
                    if (reviewField.equals(divView.getTag())) {
                        divView.setVisibility(View.VISIBLE);
                    } else {
                        divView.setVisibility(View.GONE);
                    }
                }

                JSONArray reviews = null;
                if (item != null) {
                    try {
                        reviews = item.getJSONArray("reviews");
                    } catch (Exception e) {
                    }
                }
                setReviewData(reviews);
            } else if (R.id.goodOne == v.getId() || R.id.normalOne == v.getId()
                    || R.id.badOne == v.getId()) {
                // 选择评价
                String review = (String) v.getTag();
                submitReviewData(review);
            } else if (R.id.favItemBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    favItem();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.likesBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    likeItem();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.bannerAd1 == v.getId()) {
                Intent intent = new Intent(context, AboutShopActivity.class);
                startActivity(intent);
            } else if (R.id.contactSeller == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", posterId);

                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.interactionBox == v.getId()) {
                showSingleJsonItemOpts();
            } else if (R.id.optOfferBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (singleItemOptsDialogView != null) {
                        singleItemOptsDialogView.cancel();
                    }
                    if (item != null) {
                        popupItemOfferDialog(item);
                    }

                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.optCheckBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (singleItemOptsDialogView != null) {
                        singleItemOptsDialogView.cancel();
                    }
                    if (item != null) {
                        popupItemCheckDialog(item);
                    }

                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.msgBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", posterId);

                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.postSimilarBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (item == null) {
                        Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT)
                            .show();
                        return;
                    }

                    try {
                        AppConst.proEditState.clear();
                        AppConst.proEditState.setProductType(AppConst.TASK);

                        // 填充分类，标签
                        String regionCatsIds = item.getString("cat_ids");
                        String regionCats = item.getString("cats");
                        String regionTags = item.getString("tags");

                        AppConst.proEditState.setCats(regionCatsIds);
                        AppConst.proEditState.setCatsName(regionCats);
                        AppConst.proEditState.setTags(regionTags);

                        goToProductCreate(item);
                    } catch (Exception err) {
                        Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT)
                            .show();
                    }

                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.reportBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    popupFlagDialog();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.submitInteractionBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    try {
                        EditText inputView = (EditText) singleItemInteractionsDialogView
                            .findViewById(R.id.msgInp);
                        String msg = inputView.getText().toString().trim();
                        if (Utils.isNullOrEmpty(msg)) {
                            Toast.makeText(context, getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String parentId = "" + proId;
                        String parentType = AppConst.INTERACTION_PRODUCT;
                        String NotificationUserId = posterId;

                        Map<String, String> arg = new HashMap<String, String>();
                        arg.put("item_id", parentId);
                        arg.put("item_type", parentType);
                        arg.put("detail", msg);
                        arg.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
                        arg.put("notification_user_id", NotificationUserId);
                        postSingleInteractionData(arg);

                        // 清空
                        inputView.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.buyBox == v.getId() || R.id.auctionBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (onShelf == LesConst.ITEM_OFF) {
                        Toast.makeText(context, getString(R.string.info_off_shelf), Toast.LENGTH_LONG).show();
                        return;
                    } else if (onShelf == LesConst.ITEM_SUSPENDED) {
                        Toast.makeText(context, getString(R.string.info_suspended_shelf), Toast.LENGTH_LONG).show();
                        return;
                    } else if (onShelf == LesConst.ITEM_REFUND_CHECKING) {
                        Toast.makeText(context, getString(R.string.info_refund_shelf), Toast.LENGTH_LONG).show();
                        return;
                    } else if (AppConst.TASK.equalsIgnoreCase(productType) && postTimeStatus == 0) {
                        Toast.makeText(context, getString(R.string.info_expired), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Users cannot join their own item.
                    if (AppConst.userState.getUserId() == Utils.toLongValue(posterId)) {
                        popupConfirmWindow(getResources().getString(R.string.cannot_buy_self));
                        return;
                    }

                    // 验证交易资格
                    if ((certificationVerified != 1 && AppConst.userState.getUserCert() == 1)
                            || Utils.isNullOrEmpty(phone) || Utils.isNullOrEmpty(payType)) {
                        popupVerifyComfirmDialog();
                        return;
                    }

                    // ----------------- 判断持续时间 -------------------
                    if (proTimeBoxView.getVisibility() == View.VISIBLE) {
                        if (timeBeforeAfter == 0) {
                            Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
                            return;
                        } else if (timeBeforeAfter == 2) {
                            Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // 是否存在订单，如有订单，我要上传数据
                    if (!Utils.isNullOrEmpty(orderId)) {
                        if (order != null) {
                            int status = -1;
                            String statusText = "";
                            try {
                                status = Utils.toIntValue(order.getString("status"));
                                statusText = order.getString("status_text");
                            } catch (Exception e) {
                            }

                            if (status != LesConst.ORDER_CANCELED) {
                                buyNowView.setText(statusText);
                            }

                            if (status == LesConst.ORDER_FINISHED) {
                                Toast.makeText(context, getResources().getString(R.string.task_order_invalid), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        if (Utils.toIntValue(stepCount) <= 0) {
                            Toast.makeText(context, getResources().getString(R.string.step_data_emprty_notice), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 计算是否结束
                        calculateOrderSteps();

                        if (orderStepCountLeft > 0) {
                            Toast.makeText(context, getResources().getString(R.string.step_data_emprty), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 检查订单状态
                        if (AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
                            popupCheckDialog();
                        } else {
                            newOrderStatus = "" + LesConst.ORDER_CHECKING;
                            updateOrder();
                        }
                        return;
                    }

                    // ------------------  以下为参与操作，无订单是可以看到，即我没有接入过 ---------------------------
                    String maxCount = null;
                    try {
                        maxCount = item.getString("max_count");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 是否限制一次
                    if ("1".equalsIgnoreCase(maxCount)) {
                        if (Utils.toIntValue(maxCount) <= myOrdersCount) {
                            Toast.makeText(context, getResources().getString(R.string.max_count_exceed_tip), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if ("1-1".equalsIgnoreCase(maxCount)) {
                        // 检查今天是否已经接入过
                        if (todayOrdersCount > 0) {
                            Toast.makeText(context, getResources().getString(R.string.max_count_daily_exceed_tip), Toast.LENGTH_SHORT)
                                .show();
                            return;
                        }
                    }

                    if (proInventory <= 0) {
                        Toast.makeText(context, getString(R.string.inventory_tag0), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if ("auction".equals(itemType)) {
                        if (beforeAfter == 0) {
                            Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
                            return;
                        } else if (beforeAfter == 2) {
                            Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // -------------- 开始处理活动 ------------------------------------
                    if (Utils.toIntValue(stepCount) <= 0) {
                        Toast.makeText(context, getResources().getString(R.string.step_data_emprty_notice), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    joinIn();

                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.check0 == v.getId() || R.id.check1 == v.getId()) {
                newOrderStatus = (String) v.getTag();
                
                hideCheckDialog();
                updateOrder();
            } else if ((R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()
                    || R.id.adderPhoto == v.getId() || R.id.adderPhoto0 == v
                    .getId()) || (R.id.posterName0 == v.getId())
                    || R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
                String userId = v.getTag().toString();
                Bundle bd = new Bundle();
                bd.putString("user_id", userId);

                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            } else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId()
                    || R.id.favsIcon1 == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    String id_state = v.getTag().toString();

                    final String itemId = id_state.replace("on", "").replace("off", "");
                    LinearLayout opsBox = (LinearLayout) v.getParent();
                    TextView favsCountTextView = (TextView) opsBox.findViewById(R.id.favsCount);
                    if (favsCountTextView == null) {
                        favsCountTextView = (TextView) opsBox.findViewById(R.id.favsCount0);
                    }
                    if (favsCountTextView == null) {
                        favsCountTextView = (TextView) opsBox.findViewById(R.id.favsCount1);
                    }

                    int fc = Utils.toIntValue(favsCountTextView.getText());
                    if (id_state.startsWith("on")) {
                        // 取消喜欢
                        favsCountTextView.setText("" + (fc - 1));
                        ImageView likeIcon = (ImageView) v;
                        likeIcon.setImageResource(R.drawable.ilike_off);
                        likeIcon.setTag("off" + itemId);
                        favsCountTextView.setTextColor(context.getResources().getColor(R.color.middle_grey));
                    } else {
                        // 喜欢
                        favsCountTextView.setText("" + (fc + 1));
                        ImageView likeIcon = (ImageView) v;
                        likeIcon.setImageResource(R.drawable.ilike_on);
                        likeIcon.setTag("on" + itemId);
                        favsCountTextView.setTextColor(context.getResources().getColor(R.color.red_letter));
                    }
                    favPro(itemId);

                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId()
                    || R.id.colItem1 == v.getId()) {
                JSONObject proObj = (JSONObject) v.getTag();
                if (proObj == null) { return; }
                goToProduct(proObj);
            } else if (R.id.adItem == v.getId()) {
                String adLink = (String) v.getTag();

                if (Utils.isNullOrEmpty(adLink)) { return; }

                Uri uri = Uri.parse(adLink);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } else if (R.id.itemText == v.getId()) {
                // 链接
                String url = (String) v.getTag();
                if (Utils.isNullOrEmpty(url)) { return; }
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", url);
                    clipboard.setPrimaryClip(clip);

                    popupConfirmWindow(getString(R.string.link_copied));
                }
            } else if (R.id.refreshBtn == v.getId()) {
                Bundle bd = new Bundle();
                bd.putString("pro_id", "" + proId);
                Intent intent = new Intent(context, TaskActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            } else if (R.id.itemGuaranteeTag == v.getId()) {
                popupGuaranteeComfirmDialog();
            } else if (R.id.picCover == v.getId()) {
                String[] stepInfo = ((String) v.getTag()).split(" ");
                String stepTag = stepInfo[0];
                String url = stepInfo[1];
                if ("step2".equalsIgnoreCase(stepTag)) {
                    if (Utils.isNullOrEmpty(orderId)) {
                        Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
                        virate(context, 500);
                        return;
                    }
                }
                
                popupScreenPhotoWindow(url);
            } else if (R.id.saveToPhone == v.getId()) {
                if (Utils.isNullOrEmpty(orderId)) {
                    Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
                    virate(context, 500);
                    return;
                }

                stepPhotoPos = (int) v.getTag();

                // 保存下载的图片
                try {
                    new Thread(saveFileRunnable).start();
                } catch (Exception e) {
                }
            } else if (R.id.openLink == v.getId()) {
                if (Utils.isNullOrEmpty(orderId)) {
                    Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
                    virate(context, 500);
                    return;
                }

                try {
                    String url = (String) v.getTag();
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.invalid_link_adress), Toast.LENGTH_LONG).show();
                }

            } else if (R.id.copyData == v.getId()) {
                if (Utils.isNullOrEmpty(orderId)) {
                    Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
                    virate(context, 500);
                    return;
                }
                String dataText = (String) v.getTag();
                if (copyText(dataText)) {
                    popupConfirmWindow(getResources().getString(R.string.data_copy_done));
                } else {
                    Toast.makeText(context, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
                }
            } else if (R.id.orderCover == v.getId()) {
                String orderCover = (String) v.getTag();
                popupScreenPhotoWindow(orderCover);
            } else if (R.id.photoInsertsBox == v.getId() || R.id.editOrderCover == v.getId()) {
                int pos =  (int) v.getTag();
                if (Utils.isNullOrEmpty(orderId)) {
                    Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
                    virate(context, 500);
                    return;
                }
                
                if (order != null) {
                    int status = -1;
                    try {
                        status = Utils.toIntValue(order.getString("status"));
                    } catch (Exception e) {
                    }

                    if (status == LesConst.ORDER_CANCELED || status == LesConst.ORDER_FINISHED) {
                        Toast.makeText(context, getResources().getString(R.string.task_order_invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                Bundle bd = new Bundle();
                bd.putString("order_id", orderId+"");
                bd.putString("pro_id", "" + proId);
                bd.putString("pos", pos + "");
                bd.putString("target", AppConst.TASK);

                Intent intent = new Intent(context, TaskPhotoUploadDirsActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs pullData off the main thread and hands the message to respHandler.
     */
    class PullThread extends Thread {
        public void run() {
            Looper.prepare();
            Message msg2 = new Message();
            pullData(msg2);
            respHandler.sendMessage(msg2);
            Looper.myLooper().quit();
        }
    }

    /**
     * Handles navigation inside the description WebView. Link clicks open in WebPageActivity, and
     * once a page finishes every image is made clickable.
     */
    class WebViewClientMonitor extends WebViewClient {

        private WebView view;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Bundle bd = new Bundle();

            // 判断链接是为中转链接
            if (url.indexOf("/redir") != -1) {
                // 这个是本站的网址跳转
                String beforeUrl = url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "");
                url = Utils.decodeUTF8(beforeUrl);
            }
            bd.putString("url", Utils.filterHttp(url));

            Intent intent = new Intent(context, WebPageActivity.class);

            intent.putExtras(bd);
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            addImageClickListner();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            this.view = view;
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onSelectionStart(WebView view) {
        }

        /**
         * Gives every img element an onclick that calls window.imagelistener.openImage with the
         * image src. That is the interface registered under "imagelistener" in printProInfo.
         */
        private void addImageClickListner() {
            // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，
            // 在还是执行的时候调用本地接口传递url过去
            view.loadUrl("javascript:(function(){"
                    + "var objs = document.getElementsByTagName(\"img\"); "
                    + "for(var i=0;i<objs.length;i++)  " + "{"
                    + "    objs[i].onclick=function()  " + "    {  "
                    + "          window.imagelistener.openImage(this.src);"
                    + "    }  " + "}" + "})()");
        }
    }

    /**
     * getDrawable returns null at once and downloads the image in the background. The finished
     * drawable goes to shareTo, not back into the text.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textview;

        public URLImageGetter(Context context, TextView textview) {
            this.context = context;
            this.textview = textview;
        }

        @Override
        public Drawable getDrawable(String source) {
            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();
            asyncTask.execute(source);
            return null;
        }

        /**
         * Bounds as wide as the default display, with a height of three quarters of that width.
         * For example, a width of 1080 gives 1080 x 810.
         */
        public Rect getDefaultImageBounds(Context context) {
            int w = ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getWidth();
            int h = w * 3 / 4;
            return new Rect(0, 0, w, h);
        }

        public class ImageGetterAsyncTask extends
                AsyncTask<String, Void, Drawable> {

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            /**
             * Downloads the image, converts it to a bitmap, passes it through maxZoom and wraps it
             * in a drawable. It is then scaled down by the larger of its width and height ratios
             * to the default bounds, and never scaled up. For example, 2160 x 1080 against 1080 x
             * 810 gives ratios 2 and 1.33, so it becomes 1080 x 540. Any error returns null.
             */
            public Drawable fetchDrawable(String urlString) {
                Drawable drawable = null;
                try {
                    URL url = new URL(urlString);
                    Bitmap bitmap = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(
                        URLImageGetter.this.context.getResources(), null, url.openStream(), "", null));
                    maxZoom(bitmap);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                } catch (Exception e) {
                    return null;
                }

                Rect bounds = URLImageGetter.this
                    .getDefaultImageBounds(URLImageGetter.this.context);
                int diaplayWidth = bounds.width();
                int diaplayHeight = bounds.height();
                double ratioMax = drawable.getIntrinsicWidth()
                        / (double) diaplayWidth;
                double ratioHigh = drawable.getIntrinsicHeight()
                        / (double) diaplayHeight;
                double ratio = ratioMax > ratioHigh ? ratioMax : ratioHigh;
                if (ratio < 1) {
                    ratio = 1.0;
                }
                drawable.setBounds(
                    0,
                    0,
                    (int) (drawable.getIntrinsicWidth() / ratio),
                    (int) (drawable.getIntrinsicHeight() / ratio));

                return drawable;
            }

            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    shareTo(result);
                }
            }

        }
    }

}
