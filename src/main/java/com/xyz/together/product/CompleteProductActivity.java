/*
 * Shows a checklist of the sections of one item being edited and lets the user open each section's
 * editor, switch the item between task and buy-and-sell, pay its recharge fee, or quit to the
 * matching list. On create it fetches the item on a background thread and posts the reply to
 * respHandler, which fills the shared ProductEditState and the screen's filled/unfilled tags and
 * counts. Product-type changes and balance payments also run on worker threads and report back
 * through their own handlers. The handlers are built in onCreate, so they exist before any worker
 * thread can send to them.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.order.StartTransactionActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.profile.product.MyTasksActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every clickable view, here and in both popup dialogs, shares one listener that branches on the
 * view id, so a new row needs both a layout id and a branch there.
 */
public class CompleteProductActivity extends ActivityBase {

    /**
     * Kept as a field so anonymous threads, handlers and dialog builders can reach the activity
     * without qualifying this.
     */
    private final Context context = this;

    private RelativeLayout productTypeBoxView;
    private TextView productTypeTagView;
    private RelativeLayout baseInfoBoxView;
    private RelativeLayout otherInfoBoxView;
    private RelativeLayout videosBoxView;
    private RelativeLayout photosBoxView;
    private RelativeLayout coverPhotosBoxView;
    private RelativeLayout linksBoxView;
    private RelativeLayout catBoxView;
    private RelativeLayout locBoxView;
    private RelativeLayout priceBoxView;
    private RelativeLayout taskBoxView;
    private RelativeLayout stepBoxView;
    private RelativeLayout rechargeBoxView;
    private TextView optItemView;
    private TextView quitItemView;

    /**
     * The same state object held in AppConst, so values written here by displayResultInfo are
     * visible to any code reading AppConst.proEditState, and values left there by earlier screens
     * are read here.
     */
    private ProductEditState proEditState = AppConst.proEditState;
    /**
     * Taken from the shared state first and from the "pro_id" intent extra only when the state has
     * none; it is sent as item_id in every request.
     */
    private String proId = null;

    private ImageView backBtnView;

    /**
     * Parsed item from the last successful load; it stays null until displayResultInfo parses
     * item_info, and the view button hands it to goToProduct.
     */
    JSONObject item = null;

    /**
     * Shown at the end of onCreate and dismissed by respHandler when the load reply arrives.
     */
    public Dialog loadingDialog;

    /**
     * Static, so it is measured only by the first instance that sees it at zero and then shared by
     * later instances.
     */
    private static int windowWidth = 0;

    /**
     * Balance and fee arrive as strings from the item reply and are compared as doubles when the
     * recharge row is tapped.
     */
    private String myPostBalance;
    private String recharge;

    private String proIdNew;

    /**
     * Built on first use and reused; popupPayOptsDialog rebinds its buttons and balance text each
     * time it is shown.
     */
    protected ActivityBase.TransparentDialog payOptsDialogView;

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                CompleteProductActivity.this.back();
            } else if (R.id.productTypeBox == view.getId()) {
                popupProductTypeDialog();
            } else if (R.id.ptOpt0 == view.getId() || R.id.ptOpt1 == view.getId()) {
                // Each option view carries its product type string as its tag; the state and label
                // change at once, before the server call, and are not reverted if the update
                // fails.
                String productType = (String) view.getTag();
                proEditState.setProductType(productType);
                if(AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())){
                    productTypeTagView.setText(getString(R.string.task));
                } else {
                    productTypeTagView.setText(getString(R.string.buy_n_sell));
                }
                hideProductTypeDialog();
                // Runs on a worker thread; its result only produces a toast through
                // updateProductTypeHandler.
                updateProductType(productType);
            } else if (R.id.baseInfoBox == view.getId()) {
                Intent intent = new Intent(CompleteProductActivity.this, ProductBaseInfoSetActivity.class);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.otherInfoBox == view.getId()) {
                Intent intent = new Intent(CompleteProductActivity.this, ProductOtherInfoSetActivity.class);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.videosBox == view.getId()) {
                Intent intent = new Intent(CompleteProductActivity.this, EditProductVideosActivity.class);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.photosBox == view.getId() || R.id.coverPhotosBox == view.getId()) {
                // Both photo rows open the same editor; their tag is passed as "entry_type" so the
                // editor can tell which set is meant.
                String type = (String) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("entry_type", type);
                Intent intent = new Intent(CompleteProductActivity.this, EditProductPhotosActivity.class);
                intent.putExtras(bundle);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.linksBox == view.getId()) {
                Intent intent = new Intent(CompleteProductActivity.this, ProductLinksSetActivity.class);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.catBox == view.getId()) {
                Intent intent = new Intent(CompleteProductActivity.this, ProductCatSetActivity.class);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.locBox == view.getId()) {
                Intent intent = new Intent(CompleteProductActivity.this, ProductLocSetActivity.class);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.priceBox == view.getId()) {
                Intent intent = new Intent(CompleteProductActivity.this, ProductTradeSetActivity.class);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.taskBox == view.getId()) {
                Bundle bundle = new Bundle();
                // Both task editors get "target" set to "complete", the same value for the task
                // row and the step row.
                bundle.putString("target", "complete");
                Intent intent = new Intent(CompleteProductActivity.this, ProductTaskSetActivity.class);
                intent.putExtras(bundle);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.stepBox == view.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("target", "complete");
                Intent intent = new Intent(CompleteProductActivity.this, ProductTaskStepsSetActivity.class);
                intent.putExtras(bundle);
                CompleteProductActivity.this.startActivity(intent);
            } else if (R.id.rechargeBox == view.getId()) {
                // A tag of 1 means the fee is already paid; it is set from recharge_payed when the
                // item loads and again after a successful balance payment.
                if (Utils.toIntValue(view.getTag()) == 1) {//already pay
                    Toast.makeText(CompleteProductActivity.this, CompleteProductActivity.this.getResources().getString(R.string.recharge_task_fee_payed_already), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: recharge "50" and balance "80.5" gives 50 <= 80.5, so the user picks
                // balance or channels; with balance "20" the check fails and the channel payment
                // screen opens directly.
                if (Utils.toDoubleValue(recharge) <= Utils.toDoubleValue(myPostBalance)) {
                    popupPayOptsDialog();
                } else {
                    channelsPay();
                }
            } else if (R.id.closePopup == view.getId()) {
                hidePayOptsDialog();
            } else if (R.id.balanceBtn == view.getId()) {
                hidePayOptsDialog();
                postRechargeFromBalanceData();
            } else if (R.id.channelsBtn == view.getId()) {
                hidePayOptsDialog();
                channelsPay();
            } else if (R.id.optItem == view.getId()) {

            } else if (R.id.viewBtn == view.getId()) {
                goToProduct(item);

            } else if (R.id.deleteItem == view.getId()) {

            } else if (R.id.quitItem == view.getId()) {
                // Quitting opens the task list or the product list to match the current type, then
                // closes this screen.
                if(AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
                    Intent intent = new Intent(CompleteProductActivity.this, MyTasksActivity.class);
                    CompleteProductActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(CompleteProductActivity.this, MyProductsActivity.class);
                    CompleteProductActivity.this.startActivity(intent);
                }
                CompleteProductActivity.this.finish();
            }
        }
    };

    /**
     * Receives the item load reply from PullThread.
     */
    private Handler respHandler;
    /**
     * Receives the reply to updateProductType and only shows a success or failure toast.
     */
    private Handler updateProductTypeHandler;

    /**
     * Receives the balance payment reply; on success it marks the recharge row as paid.
     */
    private Handler rechargeFromBalanceHandler;

    private void postRechargeFromBalanceData() {
        // An unset proId is concatenated, so it goes out as the text "null" rather than being left
        // out.
        final Map<String,String> params = new HashMap<String,String>();
        params.put("item_id", "" + proId);

        new Thread(){
            @Override
            public void run() {
                RequestWS webService = new RequestWS();
                String webServiceName = LesConst.WEB_SERVICE_ROOT + "/profile/rechargefrombalance";
                // Blocking network call, which is why this runs on its own thread instead of in
                // the click listener.
                String resp = webService.request(context, params, webServiceName);

                Message msg = new Message();
                // MsgWrapper fills the message's what code and data bundle from the raw reply,
                // which is what the handler later reads.
                MsgWrapper.wrap(resp, msg);

                // Handing the message to the handler keeps the toast and the tag update off this
                // worker thread.
                rechargeFromBalanceHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Opens the transaction screen for a recharge of this item; the recharge row is not marked
     * paid here.
     */
    private void channelsPay() {
        Bundle bundle = new Bundle();
        bundle.putString("pro_id", "" + proId);
        bundle.putString("transaction", "recharge");
        Intent intent = new Intent(CompleteProductActivity.this, StartTransactionActivity.class);
        intent.putExtras(bundle);

        CompleteProductActivity.this.startActivity(intent);
    }

    /**
     * Null-safe, so it can be called before the dialog has ever been built.
     */
    protected void hidePayOptsDialog() {
        if(null!=this.payOptsDialogView ){
            this.payOptsDialogView.dismiss();
        }
    }

    /**
     * The dialog view is inflated once; listeners and the balance label are set on every call, so
     * the label always reflects the current myPostBalance, and show is skipped if it is already
     * visible.
     */
    protected void popupPayOptsDialog() {
        if(payOptsDialogView==null){
            final LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.common_pay_opts_box, null);
            payOptsDialogView = new TransparentDialog(context, dialogView);
        }
        ImageView closePopupView = (ImageView) payOptsDialogView.findViewById(R.id.closePopup);
        closePopupView.setOnClickListener(activityListener);
        RelativeLayout balanceBtnView = (RelativeLayout)CompleteProductActivity.this.payOptsDialogView.findViewById(R.id.balanceBtn);
        balanceBtnView.setOnClickListener(activityListener);
        TextView textView = (TextView)CompleteProductActivity.this.payOptsDialogView.findViewById(R.id.balanceBtnText);
        // Label reads as the pay-by-balance text, then the balance with the currency text in
        // parentheses.
        textView.setText(this.getString(R.string.pay_by_balance) + "(" + this.getString(R.string.money_rmb) + myPostBalance + ")");
        RelativeLayout channelsBtnView = (RelativeLayout)CompleteProductActivity.this.payOptsDialogView.findViewById(R.id.channelsBtn);
        channelsBtnView.setOnClickListener(activityListener);
        if(!this.payOptsDialogView.isShowing()){
            this.payOptsDialogView.show();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setting the content view must come before any findViewById below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_product);

        Intent intent = getIntent();
        // The id left in the shared state wins over the intent extra; the extra only fills in when
        // the state holds no id.
        if (null != intent) {
            proId = proEditState.getProId();
            if (null == proId) {
                proId = intent.getStringExtra("pro_id");
            }
        }

        // Measured only while the static value is still zero.
        if(windowWidth==0){
            windowWidth = Utils.getWindowWidth(this);
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        productTypeBoxView = (RelativeLayout) findViewById(R.id.productTypeBox);
        productTypeBoxView.setOnClickListener(activityListener);
        productTypeTagView = (TextView) findViewById(R.id.productTypeTag);

        baseInfoBoxView = (RelativeLayout) findViewById(R.id.baseInfoBox);
        baseInfoBoxView.setOnClickListener(activityListener);
        otherInfoBoxView = (RelativeLayout) findViewById(R.id.otherInfoBox);
        otherInfoBoxView.setOnClickListener(activityListener);
        videosBoxView = (RelativeLayout) findViewById(R.id.videosBox);
        videosBoxView.setOnClickListener(activityListener);
        coverPhotosBoxView = (RelativeLayout) findViewById(R.id.coverPhotosBox);
        coverPhotosBoxView.setOnClickListener(activityListener);
        photosBoxView = (RelativeLayout) findViewById(R.id.photosBox);
        photosBoxView.setOnClickListener(activityListener);
        linksBoxView = (RelativeLayout) findViewById(R.id.linksBox);
        linksBoxView.setOnClickListener(activityListener);
        catBoxView = (RelativeLayout) findViewById(R.id.catBox);
        catBoxView.setOnClickListener(activityListener);
        locBoxView = (RelativeLayout) findViewById(R.id.locBox);
        locBoxView.setOnClickListener(activityListener);
        priceBoxView = (RelativeLayout) findViewById(R.id.priceBox);
        priceBoxView.setOnClickListener(activityListener);
        taskBoxView = (RelativeLayout) findViewById(R.id.taskBox);
        taskBoxView.setOnClickListener(activityListener);
        stepBoxView = (RelativeLayout) findViewById(R.id.stepBox);
        stepBoxView.setOnClickListener(activityListener);
        rechargeBoxView = (RelativeLayout) findViewById(R.id.rechargeBox);
        rechargeBoxView.setOnClickListener(activityListener);

        optItemView = (TextView) findViewById(R.id.optItem);
        optItemView.setOnClickListener(activityListener);
        quitItemView = (TextView) findViewById(R.id.quitItem);
        quitItemView.setOnClickListener(activityListener);

        // Dismisses the loading dialog first, then on success fills the screen; otherwise it
        // checks, in order, a login flag, a 404 text and a 500 text, and falls back to a
        // connection message. Any exception here, including one from displayResultInfo, becomes a
        // DATA_UNLOADED toast.
        respHandler = new MessageHandler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.dismiss();

                    int webServiceStatus = msg.what;
                    Bundle bundle = msg.getData();

                    if (webServiceStatus == LesConst.YES) {
                        displayResultInfo(bundle);
                    } else {
                        // A non-empty LOGGED_IN value sends the user to the login screen with a
                        // tip and stops further error handling.
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle tipBundle = new Bundle();
                            tipBundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(tipBundle);
                            startActivity(intent);
                            return;
                        }
                        String data404 = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(data404)) {
                            Toast.makeText(context, data404, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String data500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(data500)) {
                            Toast.makeText(context, data500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, CompleteProductActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, CompleteProductActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };


        // Only reports the outcome; the type already set in the state and label stays as chosen
        // either way.
        updateProductTypeHandler = new MessageHandler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    int webServiceStatus = msg.what;
                    Bundle bundle = msg.getData();

                    if (webServiceStatus == LesConst.YES) {
                        Toast.makeText(CompleteProductActivity.this, CompleteProductActivity.this.getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(CompleteProductActivity.this, CompleteProductActivity.this.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(CompleteProductActivity.this, CompleteProductActivity.this.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Setting the tag to 1 on success makes later taps on the recharge row show the
        // already-paid toast instead of paying again.
        rechargeFromBalanceHandler = new MessageHandler(){
            @Override
            public void handleMessage(Message msg) {
                int webServiceStatus = msg.what;
                try {
                    if (webServiceStatus == LesConst.YES) {
                        Toast.makeText(context, getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                        rechargeBoxView.setTag(Integer.valueOf(1));
                    } else {
                        Toast.makeText(context, CompleteProductActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The fetch starts before the loading dialog is built; respHandler dismisses the dialog
        // created just below.
        PullThread thread = new PullThread();
        thread.start();
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
        loadingDialog.show();
    }

    /**
     * An empty item_info leaves the screen and state untouched. Each getString throws if its key
     * is missing, and the outer catch then stops all later fields, so fields set before the
     * missing key stay applied and the rest keep their earlier values.
     */
    private void displayResultInfo(Bundle bundle) {
        String itemInfo = bundle.getString("item_info");
        if(Utils.isNullOrEmpty(itemInfo)){
            return;
        }
        try {
            item = new JSONObject(itemInfo);

            // This local shadows the field, so the server id goes into the state while the field
            // keeps its original value.
            String proId = item.getString("id");
            proEditState.setProId(proId);
            String title = item.getString("title");
            proEditState.setTitle(title);
            String desc = item.getString("desc");
            proEditState.setDetail(desc);
            String tags = item.getString("tags");
            proEditState.setTags(tags);

            String item_type = item.getString("item_type");
            proEditState.setItemType(item_type);

            String productType = item.getString("product_type");
            proEditState.setProductType(productType);

            Utils.toIntValue(item.get("sold_count"));

            myPostBalance = item.getString("my_post_balance");

            // Tasks show the task, step and recharge rows and hide price and photos; any other
            // type shows the reverse.
            if(AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())){
                productTypeTagView.setText(getString(R.string.task));
                taskBoxView.setVisibility(View.VISIBLE);
                stepBoxView.setVisibility(View.VISIBLE);
                rechargeBoxView.setVisibility(View.VISIBLE);
                priceBoxView.setVisibility(View.GONE);
                photosBoxView.setVisibility(View.GONE);
            } else {
                productTypeTagView.setText(getString(R.string.buy_n_sell));
                taskBoxView.setVisibility(View.GONE);
                stepBoxView.setVisibility(View.GONE);
                rechargeBoxView.setVisibility(View.GONE);
                priceBoxView.setVisibility(View.VISIBLE);
                photosBoxView.setVisibility(View.VISIBLE);
            }

            String supportOffer = item.getString("support_offer");
            proEditState.setSupportOffer(supportOffer);
            String supportCheck = item.getString("support_check");
            proEditState.setSupportCheck(supportCheck);

            String catIds = item.getString("cat_ids");
            proEditState.setCats(catIds);
            String provId = item.getString("prov_id");
            proEditState.setProvinceId(provId);
            String cityId = item.getString("city_id");
            proEditState.setCityId(cityId);
            String countyId = item.getString("county_id");
            proEditState.setCountyId(countyId);
            String address = item.getString("address");
            proEditState.setAddress(address);
            String neighborIds = item.getString("neighbor_ids");
            proEditState.setNeighbor(neighborIds);

            // Price is written only when non-empty, so an empty reply keeps whatever price the
            // state already held.
            String price = item.getString("price");
            if(!Utils.isNullOrEmpty(price)) {
                proEditState.setPrices(price);
            }
            int inventory = Utils.toIntValue(item.getString("inventory"));
            String deliveryFee = item.getString("deliveryFee");
            String cats = item.getString("cats");
            if(!Utils.isNullOrEmpty(cats)) {
                proEditState.setCatsName(cats);
            }
            int itemNew = Utils.toIntValue(item.getString("item_new"));
            String recommendDesc = item.getString("recommend_desc");
            String videoUrl = item.getString("video_url");
            String price_ori = item.getString("price_ori");
            String newPercentage = item.getString("new_percentage");
            String auctionStepPrice = item.getString("auction_step_price");
            String auctionBeginsDate = item.getString("auction_begins_date");
            String auctionBeginsTime = item.getString("auction_begins_time");
            String auctionEndsTime = item.getString("auction_ends_time");
            String auctionEndsDate = item.getString("auction_ends_date");
            String tradeReasonDesc = item.getString("trade_reason_desc");
            String boundaryPrice = item.getString("boundary_price");
            String tradeType = item.getString("trade_type");
            proEditState.setTradeType(tradeType);
            String postTime = item.getString("post_time");
            proEditState.setPostTime(postTime);
            String checkTime = item.getString("check_time");
            proEditState.setCheckTime(checkTime);

            String maxCount = item.getString("max_count");
            proEditState.setMaxCount(maxCount);
            String supports = item.getString("supports");
            proEditState.setSupports(supports);

            // Kept in the field as well, for the balance comparison on the recharge row.
            recharge = item.getString("recharge");
            proEditState.setRecharge(recharge);
            if(!Utils.isNullOrEmpty(recharge)) {
                TextView rechargeView = (TextView)CompleteProductActivity.this.findViewById(R.id.rechargeTag);
                rechargeView.setText(recharge + this.getString(R.string.money_rmb1));
            }
            // Missing recharge_payed counts as unpaid (0); the value becomes the recharge row's
            // tag.
            int rechargePayed = 0;
            if(item.has("recharge_payed")) {
                rechargePayed = Utils.toIntValue(item.get("recharge_payed"));
            }
            //update rechargePayed
            rechargeBoxView.setTag(Integer.valueOf(rechargePayed));

            String timeBeginsDate = item.getString("time_begins_date");
            String timeBeginsTime = item.getString("time_begins_time");
            String timeEndsTime = item.getString("time_ends_time");
            String timeEndsDate = item.getString("time_ends_date");

            proEditState.setTimeBeginsDate(timeBeginsDate);
            proEditState.setTimeBeginsTime(timeBeginsTime);
            proEditState.setTimeEndsDate(timeEndsDate);
            proEditState.setTimeEndsTime(timeEndsTime);

            // Old data carries the count in step_count; new data counts the elements of the
            // "steps" JSON array, e.g. three objects give "3"; with no steps key it stays "0".
            String stepCount = "0";
            int hasOldStepData = Utils.toIntValue(item.get("hasOldStepData"));
            if(hasOldStepData == 1) {//is old data
                stepCount = item.getString("step_count");
            } else {//is new data
                if(item.has("steps")) {
                    String steps = item.getString("steps");
                    JSONArray stepsJSONArray = new JSONArray(steps);
                    stepCount = "" + stepsJSONArray.length();
                }
            }

            // Each section tag is "filled" or "unfilled" depending on a single field: title,
            // new_percentage, cat_ids, prov_id and price in turn.
            TextView tagView = (TextView)findViewById(R.id.baseInfoTag);
            if(Utils.isNullOrEmpty(title)) {
                tagView.setText(getResources().getString(R.string.unfilled));
            } else {
                tagView.setText(getResources().getString(R.string.filled));
            }

            tagView = (TextView)findViewById(R.id.otherInfoTag);
            if(Utils.isNullOrEmpty(newPercentage)) {
                tagView.setText(getResources().getString(R.string.unfilled));
            } else {
                tagView.setText(getResources().getString(R.string.filled));
            }

            tagView = (TextView)findViewById(R.id.catTag);
            if(Utils.isNullOrEmpty(catIds)) {
                tagView.setText(getResources().getString(R.string.unfilled));
            } else {
                tagView.setText(getResources().getString(R.string.filled));
            }

            tagView = (TextView)findViewById(R.id.locTag);
            if(Utils.isNullOrEmpty(provId)) {
                tagView.setText(getResources().getString(R.string.unfilled));
            } else {
                tagView.setText(getResources().getString(R.string.filled));
            }

            tagView = (TextView)findViewById(R.id.priceTag);
            if(Utils.isNullOrEmpty(price)) {
                tagView.setText(getResources().getString(R.string.unfilled));
            } else {
                tagView.setText(getResources().getString(R.string.filled));
            }

            tagView = (TextView)findViewById(R.id.taskTag);
            // The task tag is always shown as filled, whatever the reply holds.
            tagView.setText(getResources().getString(R.string.filled));

            tagView = (TextView)findViewById(R.id.stepTag);
            tagView.setText(stepCount + "");

            proEditState.setItemNew(itemNew);
            if(!Utils.isNullOrEmpty(boundaryPrice)) {
                proEditState.setBoundaryPrices(boundaryPrice);
            }
            String exchangeDesc = "";
            if(!Utils.isNullOrEmpty(exchangeDesc)) {
                proEditState.setExchangeDesc(exchangeDesc);
            }
            if(!Utils.isNullOrEmpty(recommendDesc)) {
                proEditState.setRecommendDesc(recommendDesc);
            }
            if(!Utils.isNullOrEmpty(tradeReasonDesc)) {
                proEditState.setTradeReasonDesc(tradeReasonDesc);
            }
            // A non-empty video URL shows a count of 1; otherwise the count view is left as it
            // was.
            if(!Utils.isNullOrEmpty(videoUrl)) {
                proEditState.setVideoUrl(videoUrl);
                TextView videoCountView = (TextView) findViewById(R.id.videoCount);
                videoCountView.setText("1");
            }
            // Inventory is stored only when positive, so zero or unparsable values keep the
            // state's earlier value.
            if(inventory>0) {
                proEditState.setInventory("" + inventory);
            }
            if(!Utils.isNullOrEmpty(deliveryFee)) {
                proEditState.setDeliveryFee(deliveryFee);
            }
            if(!Utils.isNullOrEmpty(price_ori)) {
                proEditState.setPriceOri(price_ori);
            }

            if(!Utils.isNullOrEmpty(newPercentage)) {
                proEditState.setNewPercentage(newPercentage);
            }
            // Auction fields are read for every item but stored only for items of type "auction".
            if("auction".equals(item_type)) {
                proEditState.setAuctionStepPrice(auctionStepPrice);
                proEditState.setAuctionBeginsDate(auctionBeginsDate);
                proEditState.setAuctionBeginsTime(auctionBeginsTime);
                proEditState.setAuctionEndsDate(auctionEndsDate);
                proEditState.setAuctionEndsTime(auctionEndsTime);
            }

            String coverPhotosStr = item.getString("cover_photos");
            if(!Utils.isNullOrEmpty(coverPhotosStr)) {
                // The inner catch lets a malformed cover_photos array leave its count unchanged
                // without stopping the remaining fields.
                try {
                    JSONArray jsonArray = new JSONArray(coverPhotosStr);
                    tagView = (TextView)findViewById(R.id.coverPhotoCount);
                    tagView.setText(jsonArray.length()+"");
                } catch(Exception e) {}
            }

            String photos = item.getString("photos");//already uploaded
            JSONArray proPhotosUploaded;
            if (!Utils.isNullOrEmpty(photos)) {
                // As with cover photos, bad JSON here skips only the photo list and count.
                try{
                    proPhotosUploaded = new JSONArray(photos);
                    proEditState.setProPhotosUploaded(proPhotosUploaded);
                    TextView photoCountView = (TextView) findViewById(R.id.photoCount);
                    photoCountView.setText(proPhotosUploaded.length() + "");
                } catch(Exception e) {}
            }

            String links="";
            // Links are optional; when absent the empty string skips the block. Malformed links
            // JSON, unlike photos, reaches the outer catch.
            if(item.has("links")) {
                links = item.getString("links");
            }
            JSONArray linksJSONArray;
            if (!Utils.isNullOrEmpty(links)) {
                linksJSONArray = new JSONArray(links);
                proEditState.setLinks(linksJSONArray);
                TextView linkCountView = (TextView)findViewById(R.id.linkCount);
                linkCountView.setText(linksJSONArray.length()+"");
            }
        } catch(Exception e) {}
    }

    /**
     * Runs pullData off the main thread and always sends the message, even if pullData failed, so
     * respHandler still dismisses the loading dialog.
     */
    class PullThread extends Thread{
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * On an exception the message is sent as it stands, possibly without anything from MsgWrapper,
     * and respHandler decides how to treat it.
     */
    private void pullData(Message msg) {
        try {
            Map<String,String> params = new HashMap<String,String>();
            params.put("item_id", proId);

            RequestWS webService = new RequestWS();
            String webServiceName = LesConst.WEB_SERVICE_ROOT + "/app/item";

            String resp = webService.request(context, params, webServiceName);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void reloadPage() {
        Bundle bundle = new Bundle();
        bundle.putString("pro_id", proId);
        Intent intent = new Intent(this, CompleteProductActivity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * Built on first use and reused for later popups.
     */
    ActivityBase.TransparentDialog productTypeDialogView = null;

    private void hideProductTypeDialog() {
        if(null!=productTypeDialogView) {
            productTypeDialogView.dismiss();
        }
    }

    /**
     * Rebuilds the dialog's listeners on each call and colours the option whose tag matches the
     * current type (case-insensitive) red and the other black; any exception is only printed.
     */
    private void popupProductTypeDialog() {
        try {
            if(productTypeDialogView==null){
                final LayoutInflater inflater = LayoutInflater.from(context);
                View popupMenu = inflater.inflate(R.layout.common_product_type_opts_box, null);
                this.productTypeDialogView = new ActivityBase.TransparentDialog(context, popupMenu);
            } else {
                // An existing dialog is dismissed first so it is reconfigured and shown again
                // rather than stacked.
                productTypeDialogView.dismiss();
            }
            productTypeDialogView.getWindow().setWindowAnimations(R.style.share_animation);//设置弹出动画
            final LinearLayout closePopupView = (LinearLayout) productTypeDialogView.findViewById(R.id.closePopupInnerWrapper);
            closePopupView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Closing only cancels the dialog; the product type is unchanged.
                    productTypeDialogView.cancel();
                }
            });
            RelativeLayout relativeLayout = (RelativeLayout)productTypeDialogView.findViewById(R.id.ptOpt0);
            relativeLayout.setOnClickListener(activityListener);
            String tag = Utils.toStringValue(relativeLayout.getTag());
            if(tag.equalsIgnoreCase(proEditState.getProductType())){
                ((TextView)relativeLayout.getChildAt(0)).setTextColor(this.getResources().getColor(R.color.mred));
            } else {
                ((TextView)relativeLayout.getChildAt(0)).setTextColor(this.getResources().getColor(R.color.black));
            }
            relativeLayout = (RelativeLayout)productTypeDialogView.findViewById(R.id.ptOpt1);
            relativeLayout.setOnClickListener(activityListener);
            tag = Utils.toStringValue(relativeLayout.getTag());
            if(tag.equalsIgnoreCase(proEditState.getProductType())){
                ((TextView)relativeLayout.getChildAt(0)).setTextColor(this.getResources().getColor(R.color.mred));
            } else {
                ((TextView)relativeLayout.getChildAt(0)).setTextColor(this.getResources().getColor(R.color.black));
            }
            productTypeDialogView.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends item_id and the chosen type from a worker thread; productType is final so the thread
     * can capture it, and the reply goes to updateProductTypeHandler.
     */
    public void updateProductType(final String productType) {
        new Thread(){
            @Override
            public void run() {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", "" + proId);
                params.put("product_type", "" + productType);

                RequestWS webService = new RequestWS();
                String webServiceName = LesConst.WEB_SERVICE_ROOT + "/profile/app/updateproducttype";
                String resp = webService.request(context, params, webServiceName);

                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);

                updateProductTypeHandler.sendMessage(msg);
            }
        }.start();
    }
}
