/*
 * Shows a shop owner's account page and routes every edit action on it to a separate settings
 * screen. onCreate binds the views to one shared click listener, then starts a background thread
 * that calls one of two web endpoints. If no shop id came in the intent, it asks the
 * preparenewitem endpoint for one; otherwise it fetches the shop record. Each thread fills a
 * Message and posts it to its own handler, which closes the loading dialog and either stores the
 * new id or passes the data bundle to readResults to fill the four tabbed panels. Fields such as
 * bizId, bizStatus and payAccountType are shared between those handlers, the click listener and
 * the popup dialogs.
 */
package com.xyz.together.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.MyBizProductsActivity;
import com.xyz.together.profile.circle.CreateCircleActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends ActivityBase, which supplies MessageHandler, createLoadingDialog, loadImage, back,
 * TransparentDialog and the banner fields, since none of them is declared here.
 */
public class ShopAccountActivity extends ActivityBase {

    /**
     * Holds this activity so the anonymous listeners and handlers below can pass it as a Context
     * without writing ShopAccountActivity.this.
     */
    private final Context context = this;
    /**
     * Zero means no shop id is known yet. It is read from the intent in onCreate, may be
     * overwritten by the pre-add response, and is passed as a decimal string, for example 42
     * becomes "42", to every screen opened from here.
     */
    private long bizId;

    private ImageView backBtnView;
    private ImageView itemOptView;

    /**
     * isBiz, isBizExpired and bizExpireTime are filled from the shop record in readResults and
     * decide whether the expiry note and the extra-actions bar are shown.
     */
    private int isBiz = 0;
    private int isBizExpired = 0;
    private String bizExpireTime = "";
    /**
     * Read only when the options popup is first built, so it must hold the shop record's status
     * before that first tap to affect the popup's label.
     */
    private int bizStatus;
    private ImageView refreshBtnView;
    private RelativeLayout logoBoxView;
    private TextView logoTabView;
    private RelativeLayout locBoxView;
    private LinearLayout locInpBoxView;
    private EditText locInpView;
    private RelativeLayout bizInfoBoxView;
    private TextView baseInfoTabView;
    private RelativeLayout payInfoBoxView;
    private TextView accountInfoTabView;
    private RelativeLayout depositInfoBoxView;
    private TextView depositInfoTabView;
    private ImageView bizLogoView;
    private FrameLayout logoInpView;
    private ImageView picPickerView;
    private TextView picPickerTipView;
    private TextView editBizInfoView;
    private LinearLayout bizInfoInpView;
    private TextView bizNameView;
    private TextView bizDescView;
    private TextView bizCatView;
    private TextView bizWeixinView;
    private TextView bizPhoneView;
    private TextView bizQqView;
    private TextView bizGzhView;
    private TextView bizWeiboView;
    private TextView bizDouyinView;
    private TextView bizKuaishouView;
    private TextView bizWebsiteView;
    private TextView editPayInfoView;
    private LinearLayout payInfoInpView;
    private TextView alipayOptView;
    private TextView bankOptView;
    private TextView othersOptView;
    private TextView accountNoView;
    private TextView accountNameView;
    private TextView editDepositInfoView;
    private LinearLayout depositInfoInpView;
    private TextView depositInfoView;

    private LinearLayout botBarBoxView;
    private TextView openNowView;
    private TextView openMembershipNoteView;
    private LinearLayout moreActionsBoxView;
    private TextView createGroupBtnView;
    private TextView createItemBtnView;

    /**
     * Both handlers are created in onCreate before either worker thread starts, so a thread never
     * posts to a null handler.
     */
    private Handler preAddBizRespHandler;
    private Handler respHandler;

    /**
     * Shown at the end of onCreate and cancelled by whichever response handler runs first.
     */
    public Dialog loadingDialog;
    /**
     * Holds the pay account type parsed from biz_pa_type. It is compared against the integer tags
     * of the three option views to pick the one to highlight.
     */
    private int payAccountType;
    private CommonDialog payComfirmDialogView;
    private CommonDialog verifyComfirmDialogView;

    /**
     * Built lazily on the first showManOptsDialog call and reused afterwards, so its layout and
     * listeners are wired only once.
     */
    private TransparentDialog manOptsDialogView;

    /**
     * Does nothing if the popup was never opened. Otherwise it cancels the popup so it does not
     * stay on screen behind the next activity.
     */
    private void hideManOptsDialog() {

        if (manOptsDialogView != null) {

            manOptsDialogView.cancel();
        }
    }

    /**
     * On the first call it inflates the options layout, wires the close button to dismiss it, and
     * hooks the two action rows to the given listener. Later calls only reapply the window
     * animation and show the same instance.
     */
    private void showManOptsDialog(View.OnClickListener onClickListener) {

        if (manOptsDialogView == null) {

            View webMenuDialogLayout = LayoutInflater.from(context).inflate(R.layout.biz_man_opts_box, null);

            manOptsDialogView = new TransparentDialog(context, webMenuDialogLayout);

            ImageView closePopupBtn = (ImageView) manOptsDialogView.findViewById(R.id.closePopup);
            closePopupBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (manOptsDialogView != null) {

                        manOptsDialogView.dismiss();
                    }
                }
            });

            RelativeLayout viewShopBtn = (RelativeLayout) manOptsDialogView.findViewById(R.id.viewShopBtn);
            viewShopBtn.setOnClickListener(onClickListener);
            // Assumes the row's first child is the TextView holding its label, because the cast
            // fails otherwise.
            TextView viewShopText = (TextView) viewShopBtn.getChildAt(0);
            // Only status 1 swaps in the view-shop-page label. Any other status keeps the label
            // from the layout. The check runs once, when the popup is built.
            if (bizStatus == 1) {
                viewShopText.setText(getString(R.string.view_shop_page));
            }

            RelativeLayout manItemsBtn = (RelativeLayout) manOptsDialogView.findViewById(R.id.manItemsBtn);
            manItemsBtn.setOnClickListener(onClickListener);
        }

        // Applied on every show, not only at creation, so the animation is set on each popup
        // appearance.
        Window w = manOptsDialogView.getWindow();
        w.setWindowAnimations(R.style.share_animation);

        manOptsDialogView.show();
    }

    /**
     * One listener for the whole screen that dispatches on the clicked view's id. It is also
     * handed to the options popup, so the popup's rows land in the viewShopBtn and manItemsBtn
     * branches below.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (R.id.backBtn == view.getId()) {

                back();
            } else if (R.id.shopRightsBtn == view.getId()) {

                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.shop_rights_web_link));
                bundle.putString("title", getResources().getString(R.string.shop_rights_header));
                Intent intent = new Intent(context, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.itemOpt == view.getId()) {

                // Passes this same listener so the popup's row clicks come back through this
                // dispatcher.
                showManOptsDialog(activityListener);
            } else if (R.id.viewShopBtn == view.getId()) { // go to shop page

                // The popup is closed before the new screen starts so it is not visible on return.
                hideManOptsDialog();
                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = new Bundle();
                // Built by string concatenation, so an id of 0 is sent as "0", not as an empty
                // string.
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, ShopActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.manItemsBtn == view.getId()) { // manage products

                hideManOptsDialog();
                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString("from", "biz");
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, MyBizProductsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.logoTab == view.getId()) {

                // Each tab branch follows the same pattern: underline and colour the chosen tab,
                // reset the other three to no background and dark grey, then show the chosen panel
                // and hide the other three. Adding a tab means updating all four branches.
                logoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                logoTabView.setTextColor(getResources().getColor(R.color.app_color));
                baseInfoTabView.setBackgroundResource(0);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                accountInfoTabView.setBackgroundResource(0);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                depositInfoTabView.setBackgroundResource(0);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                logoBoxView.setVisibility(View.VISIBLE);
                bizInfoBoxView.setVisibility(View.GONE);
                payInfoBoxView.setVisibility(View.GONE);
                depositInfoBoxView.setVisibility(View.GONE);
            } else if (R.id.baseInfoTab == view.getId()) {

                baseInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.red));
                logoTabView.setBackgroundResource(0);
                logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                accountInfoTabView.setBackgroundResource(0);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                depositInfoTabView.setBackgroundResource(0);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                bizInfoBoxView.setVisibility(View.VISIBLE);
                logoBoxView.setVisibility(View.GONE);
                payInfoBoxView.setVisibility(View.GONE);
                depositInfoBoxView.setVisibility(View.GONE);
            } else if (R.id.accountInfoTab == view.getId()) {

                accountInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.red));
                baseInfoTabView.setBackgroundResource(0);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                logoTabView.setBackgroundResource(0);
                logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                depositInfoTabView.setBackgroundResource(0);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                payInfoBoxView.setVisibility(View.VISIBLE);
                logoBoxView.setVisibility(View.GONE);
                bizInfoBoxView.setVisibility(View.GONE);
                depositInfoBoxView.setVisibility(View.GONE);
            } else if (R.id.depositInfoTab == view.getId()) {

                depositInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.red));
                baseInfoTabView.setBackgroundResource(0);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                accountInfoTabView.setBackgroundResource(0);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                logoTabView.setBackgroundResource(0);
                logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                depositInfoBoxView.setVisibility(View.VISIBLE);
                logoBoxView.setVisibility(View.GONE);
                bizInfoBoxView.setVisibility(View.GONE);
                payInfoBoxView.setVisibility(View.GONE);
            } else if (R.id.openNow == view.getId()) {

                // Opening the shop first goes through the verify confirmation dialog, whose
                // confirm button opens OpenShopPayActivity.
                popupVerifyComfirmDialog();
            } else if (R.id.logoInp == view.getId()
                    || R.id.picPicker == view.getId()
                    || R.id.picPickerTip == view.getId()) {

                // The logo frame, the picker icon and its tip all lead to the same logo upload
                // screen, tagged with from = "shop".
                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString("from", "shop");
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, LogoUploadDirsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.locInpBox == view.getId()
                    || R.id.locInp == view.getId()) {

                // The location box and its field both open the location settings screen. This
                // branch shows no toast when bizId is zero.
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, ShopLocSetActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.editBizInfo == view.getId()
                    || R.id.bizInfoInp == view.getId()) {

                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString("from", "shop");
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, ShopSettingsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.editPayInfo == view.getId()
                    || R.id.payInfoInp == view.getId()) {

                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, ShopPayAccountSettingsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.editDepositInfo == view.getId()
                    || R.id.depositInfoInp == view.getId()) { // edit deposit

                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString("from", "shop");
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, ShopDepositSettingsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.createGroupBtn == view.getId()) { // create group

                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }

                // The create-circle screen is started with no extras, so it receives neither the
                // shop id nor a from tag.
                Intent intent = new Intent(context, CreateCircleActivity.class);
                startActivity(intent);
            } else if (R.id.createItemBtn == view.getId()) { // create item

                if (bizId == 0) {
                    Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString("from", "biz");
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, AddProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.refreshBtn == view.getId()) {

                // Starts a fresh instance of this activity without a biz_id extra, so that
                // instance's onCreate sees bizId 0 and takes the pre-add request path.
                Intent intent = new Intent(context, ShopAccountActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_account);

        Intent intent = getIntent();
        if (intent != null) {

            // Missing or unparsable extras leave bizId at whatever Utils.toLongValue returns for
            // them. That value is then tested against 0 below to choose which request to send.
            bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        itemOptView = (ImageView) findViewById(R.id.itemOpt);
        itemOptView.setOnClickListener(activityListener);

        // These banner fields and rootActivityListener are not declared in this class, so they
        // come from the ActivityBase hierarchy.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        logoBoxView = (RelativeLayout) findViewById(R.id.logoBox);
        logoTabView = (TextView) findViewById(R.id.logoTab);
        logoTabView.setOnClickListener(activityListener);
        locBoxView = (RelativeLayout) findViewById(R.id.locBox);
        locInpBoxView = (LinearLayout) findViewById(R.id.locInpBox);
        locInpBoxView.setOnClickListener(activityListener);
        locInpView = (EditText) findViewById(R.id.locInp);
        locInpView.setOnClickListener(activityListener);
        // Turning off both kinds of focus stops the keyboard from opening, so a tap only fires the
        // click listener and opens the location screen.
        locInpView.setFocusable(false);
        locInpView.setFocusableInTouchMode(false);
        bizInfoBoxView = (RelativeLayout) findViewById(R.id.bizInfoBox);
        baseInfoTabView = (TextView) findViewById(R.id.baseInfoTab);
        baseInfoTabView.setOnClickListener(activityListener);
        payInfoBoxView = (RelativeLayout) findViewById(R.id.payInfoBox);
        accountInfoTabView = (TextView) findViewById(R.id.accountInfoTab);
        accountInfoTabView.setOnClickListener(activityListener);
        depositInfoBoxView = (RelativeLayout) findViewById(R.id.depositInfoBox);
        depositInfoTabView = (TextView) findViewById(R.id.depositInfoTab);
        depositInfoTabView.setOnClickListener(activityListener);

        bizLogoView = (ImageView) findViewById(R.id.bizLogo);
        logoInpView = (FrameLayout) findViewById(R.id.logoInp);
        logoInpView.setOnClickListener(activityListener);
        picPickerView = (ImageView) findViewById(R.id.picPicker);
        picPickerView.setOnClickListener(activityListener);
        picPickerTipView = (TextView) findViewById(R.id.picPickerTip);
        picPickerTipView.setOnClickListener(activityListener);
        editBizInfoView = (TextView) findViewById(R.id.editBizInfo);
        editBizInfoView.setOnClickListener(activityListener);
        bizInfoInpView = (LinearLayout) findViewById(R.id.bizInfoInp);
        bizInfoInpView.setOnClickListener(activityListener);
        bizNameView = (TextView) findViewById(R.id.bizName);
        bizDescView = (TextView) findViewById(R.id.bizDesc);
        bizCatView = (TextView) findViewById(R.id.bizCat);
        bizWeixinView = (TextView) findViewById(R.id.bizWeixin);
        bizPhoneView = (TextView) findViewById(R.id.bizPhone);
        bizQqView = (TextView) findViewById(R.id.bizQq);
        bizGzhView = (TextView) findViewById(R.id.bizGzh);
        bizWeiboView = (TextView) findViewById(R.id.bizWeibo);
        bizDouyinView = (TextView) findViewById(R.id.bizDouyin);
        bizKuaishouView = (TextView) findViewById(R.id.bizKuaishou);
        bizWebsiteView = (TextView) findViewById(R.id.bizWebsite);
        editPayInfoView = (TextView) findViewById(R.id.editPayInfo);
        editPayInfoView.setOnClickListener(activityListener);
        payInfoInpView = (LinearLayout) findViewById(R.id.payInfoInp);
        payInfoInpView.setOnClickListener(activityListener);
        alipayOptView = (TextView) findViewById(R.id.alipayOpt);
        bankOptView = (TextView) findViewById(R.id.bankOpt);
        othersOptView = (TextView) findViewById(R.id.othersOpt);
        accountNoView = (TextView) findViewById(R.id.accountNo);
        accountNameView = (TextView) findViewById(R.id.accountName);
        editDepositInfoView = (TextView) findViewById(R.id.editDepositInfo);
        editDepositInfoView.setOnClickListener(activityListener);
        depositInfoInpView = (LinearLayout) findViewById(R.id.depositInfoInp);
        depositInfoInpView.setOnClickListener(activityListener);
        depositInfoView = (TextView) findViewById(R.id.depositInfo);
        botBarBoxView = (LinearLayout) findViewById(R.id.botBarBox);
        openNowView = (TextView) findViewById(R.id.openNow);
        openNowView.setOnClickListener(activityListener);
        openMembershipNoteView = (TextView) findViewById(R.id.openMembershipNote);
        moreActionsBoxView = (LinearLayout) findViewById(R.id.moreActionsBox);
        createGroupBtnView = (TextView) findViewById(R.id.createGroupBtn);
        createGroupBtnView.setOnClickListener(activityListener);
        createItemBtnView = (TextView) findViewById(R.id.createItemBtn);
        createItemBtnView.setOnClickListener(activityListener);

        // Handles the pre-add response. On success it records the shop id returned by the server.
        // On failure it toasts the server's error text, if there is any. It does not call
        // readResults, so the panels stay as laid out.
        preAddBizRespHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {

                    // The null check keeps the handler from failing when the loading dialog has
                    // not been assigned.
                    if (loadingDialog != null) {

                        if (loadingDialog.isShowing()) loadingDialog.cancel();
                    }

                    int status = msg.what;

                    Bundle msgBundle = msg.getData();

                    if (LesConst.YES == status) {

                        // Falls back to 0L when biz_id is absent or unparsable, which leaves the
                        // activity in its no-shop state.
                        bizId = Utils.toLongValue(msgBundle.getString("biz_id"), 0L);
                    } else {

                        String err = msgBundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {

                            Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {}
            }
        };

        // Handles the shop-record response. Success fills the panels. Failure with a non-empty
        // LOGGED_IN value opens the login screen with a not-logged-in tip. Any other failure is
        // silent, and exceptions are swallowed.
        respHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {

                    if (loadingDialog != null) {

                        if (loadingDialog.isShowing()) loadingDialog.cancel();
                    }

                    int status = msg.what;

                    Bundle msgBundle = msg.getData();

                    if (LesConst.YES == status) {

                        readResults(msgBundle);
                    } else {

                        // Presence of any non-empty value under this key is treated as the signal
                        // to send the user to login. Its content is not inspected.
                        String loggedIn = msgBundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {

                            Bundle bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // A zero id means the shop record cannot be fetched yet, so a new id is requested instead.
        // Only a known id shows the options button, because its popup actions need an id.
        if (bizId == 0) {

            (new PullPreAddBizThread()).start();
        } else {

            (new PullThread()).start();

            itemOptView.setVisibility(View.VISIBLE);
        }

        // Created after the thread starts, which is why both handlers guard against a null dialog.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * Runs the pre-add request off the main thread and hands the filled Message to
     * preAddBizRespHandler.
     */
    class PullPreAddBizThread extends Thread {

        @Override
        public void run() {

            Message msg = new Message();
            pullPreAddBizData(msg);
            preAddBizRespHandler.sendMessage(msg);
        }
    }

    /**
     * Runs the shop-record request off the main thread and hands the filled Message to
     * respHandler.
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
     * Sends an empty parameter map to the preparenewitem endpoint. MsgWrapper.wrap then copies the
     * reply into msg, and the handler reads what as the status and the data bundle for biz_id or
     * the error text.
     */
    private void pullPreAddBizData(Message msg) {

        try {

            RequestWS requestWS = new RequestWS();

            Map<String,String> param = new HashMap<>();

            String resp = requestWS.request(context, param, LesConst.WEB_SERVICE_ROOT + "/biz/preparenewitem");
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Same flow as pullPreAddBizData, but it calls the item endpoint with the current bizId as a
     * decimal string.
     */
    private void pullData(Message msg) {

        try {

            RequestWS requestWS = new RequestWS();

            Map<String,String> param = new HashMap<>();
            param.put("biz_id", "" + bizId);

            String resp = requestWS.request(context, param, LesConst.WEB_SERVICE_ROOT + "/biz/item");

            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Parses the JSON under AppConst.BIZ_INFO and fills every panel. It also stores the membership
     * and pay-account state used elsewhere. Returns early, leaving the screen as laid out, when
     * the bundle has no such entry.
     */
    private void readResults(Bundle msgBundle) {

        String bizInfo = msgBundle.getString(AppConst.BIZ_INFO);
        if (bizInfo == null) {

            return;
        }

        try {

            // The panels and the bottom bar are revealed before parsing, so they show even if a
            // later key fails to parse.
            logoBoxView.setVisibility(View.VISIBLE);
            botBarBoxView.setVisibility(View.VISIBLE);
            openMembershipNoteView.setVisibility(View.VISIBLE);
            JSONObject jo = new JSONObject(bizInfo);
            // JSONObject.getString throws when a key is missing. The empty catch at the end then
            // stops filling at that key, and every view after it keeps its layout content.
            String name = jo.getString("name");
            bizNameView.setText(name == null ? "" : name);
            String photo = jo.getString("photo_normal");
            if (!Utils.isNullOrEmpty(photo)) {

                loadImage(bizLogoView, photo);
            }
            String desc = jo.getString("desc");
            bizDescView.setText(desc == null ? "" : desc);
            String catName = jo.getString("biz_cat_name");
            bizCatView.setText(catName == null ? "" : catName);
            String cityName = jo.getString("city_name");
            locInpView.setText(cityName == null ? "" : cityName);
            isBiz = jo.getInt("is_biz");
            isBizExpired = jo.getInt("is_biz_expired");
            bizExpireTime = jo.getString("expire_time");
            bizStatus = jo.getInt("status");
            // Each contact value reveals its parent row only when it is non-empty, so empty
            // contacts keep their rows as laid out.
            String bw = jo.getString("biz_weixin");
            if (!Utils.isNullOrEmpty(bw)) {
                bizWeixinView.setText(bw);
                ((View) bizWeixinView.getParent()).setVisibility(View.VISIBLE);
            }
            String bp = jo.getString("biz_phone");
            if (!Utils.isNullOrEmpty(bp)) {
                bizPhoneView.setText(bp);
                ((View) bizPhoneView.getParent()).setVisibility(View.VISIBLE);
            }
            // The infoset object itself is required, since getJSONObject throws if it is missing.
            // Each key inside it is optional through has, and a missing key becomes null, which
            // the empty check skips.
            JSONObject infoSet = jo.getJSONObject("infoset");
            String bqq = infoSet.has("biz_qq") ? infoSet.getString("biz_qq") : null;
            if (!Utils.isNullOrEmpty(bqq)) {
                bizQqView.setText(bqq);
                ((View) bizQqView.getParent()).setVisibility(View.VISIBLE);
            }
            String bweibo = infoSet.has("biz_weibo") ? infoSet.getString("biz_weibo") : null;
            if (!Utils.isNullOrEmpty(bweibo)) {
                bizWeiboView.setText(bweibo);
                ((View) bizWeiboView.getParent()).setVisibility(View.VISIBLE);
            }
            String bdouyin = infoSet.has("biz_douyin") ? infoSet.getString("biz_douyin") : null;
            if (!Utils.isNullOrEmpty(bdouyin)) {
                bizDouyinView.setText(bdouyin);
                ((View) bizDouyinView.getParent()).setVisibility(View.VISIBLE);
            }
            String bkuaishou = infoSet.has("biz_kuaishou") ? infoSet.getString("biz_kuaishou") : null;
            if (!Utils.isNullOrEmpty(bkuaishou)) {
                bizKuaishouView.setText(bkuaishou);
                ((View) bizKuaishouView.getParent()).setVisibility(View.VISIBLE);
            }
            String bgzh = infoSet.has("biz_gzh") ? infoSet.getString("biz_gzh") : null;
            if (!Utils.isNullOrEmpty(bgzh)) {
                bizGzhView.setText(bgzh);
                ((View) bizGzhView.getParent()).setVisibility(View.VISIBLE);
            }
            String bw2 = infoSet.has("biz_website") ? infoSet.getString("biz_website") : null;
            if (!Utils.isNullOrEmpty(bw2)) {
                bizWebsiteView.setText(bw2);
                ((View) bizWebsiteView.getParent()).setVisibility(View.VISIBLE);
            }
            // Only the option whose tag matches is recoloured. For example, if biz_pa_type is "2"
            // and the bank option's tag parses to 2, only the bank label turns app-coloured. A
            // value matching no tag highlights nothing.
            String payAccType = jo.getString("biz_pa_type");
            if (!Utils.isNullOrEmpty(payAccType)) {
                payAccountType = Utils.toIntValue(payAccType);
                if (Utils.toIntValue(alipayOptView.getTag()) == payAccountType) {
                    alipayOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
                if (Utils.toIntValue(bankOptView.getTag()) == payAccountType) {
                    bankOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
                if (Utils.toIntValue(othersOptView.getTag()) == payAccountType) {
                    othersOptView.setTextColor(getResources().getColor(R.color.app_color));
                }
            }
            String accNo = jo.getString("biz_pa_no");
            accountNoView.setText(accNo == null ? "" : accNo);
            String accName = jo.getString("biz_pa_name");
            accountNameView.setText(accName == null ? "" : accName);
            // Only isBiz 1 with isBizExpired 0 shows the expiry date and the create-group and
            // create-item bar. Every other combination, including values other than 0 or 1, leaves
            // the note text from the layout and the bar hidden.
            if (0 == isBiz
                || ( 1 == isBiz && 1 == isBizExpired )
            ) {
                // not valid

            } else if (1 == isBiz && 0 == isBizExpired) {

                // Prefixes the expiry time string from the record with a fixed label.
                String noteText = "有效期至：" + bizExpireTime;
                openMembershipNoteView.setText(noteText);
                moreActionsBoxView.setVisibility(View.VISIBLE);
            }

            // The currency-unit suffix is added only to a non-null value, so the view never shows
            // the suffix alone.
            String depositVal = jo.getString("biz_deposit_val");
            depositInfoView.setText((depositVal == null ? "" : depositVal + "元"));
        } catch (Exception e) {}
    }

    /**
     * Asks for confirmation before opening the shop. On confirm it opens OpenShopPayActivity with
     * the current bizId, and this screen stays open underneath.
     */
    private void popupVerifyComfirmDialog() {

        // Inflated on every call, but only the first call's layout is used, because the dialog
        // instance is reused afterwards.
        View webMenuDialogLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

        if (verifyComfirmDialogView == null) {

            verifyComfirmDialogView = new CommonDialog(context, webMenuDialogLayout);
        }

        TextView tipTextView = (TextView) verifyComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.verify_notice));

        TextView cancelBtn = (TextView) verifyComfirmDialogView.findViewById(R.id.actCancel);

        // Listeners and the tip text are set again on each call. Because they read bizId when
        // clicked, they always use the id current at that moment.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                verifyComfirmDialogView.cancel();
            }
        });

        TextView confirmBtn = (TextView) verifyComfirmDialogView.findViewById(R.id.actConfirm);

        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                verifyComfirmDialogView.cancel();
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, OpenShopPayActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        verifyComfirmDialogView.show();
    }

    /**
     * Same reused-dialog pattern as the verify dialog, but with different tip and button labels.
     * On confirm it also finishes this activity after starting the pay screen.
     */
    private void popupPayComfirmDialog() {

        View webMenuDialogLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

        if (payComfirmDialogView == null) {

            payComfirmDialogView = new CommonDialog(context, webMenuDialogLayout);
        }

        TextView tipTextView = (TextView) payComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.open_shop_tip));

        TextView cancelBtn = (TextView) payComfirmDialogView.findViewById(R.id.actCancel);
        cancelBtn.setText(getResources().getString(R.string.try_later));

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                payComfirmDialogView.cancel();
            }
        });

        TextView confirmBtn = (TextView) payComfirmDialogView.findViewById(R.id.actConfirm);
        confirmBtn.setText(getResources().getString(R.string.continue_open));

        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                payComfirmDialogView.cancel();

                Bundle bundle = new Bundle();
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(context, OpenShopPayActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

                // Finishing removes this screen from the back stack, so returning from the pay
                // screen does not come back here.
                finish();
            }
        });

        payComfirmDialogView.show();
    }

}
