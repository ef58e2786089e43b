/*
 * Runs a product search screen for task-type items. onCreate reads the search criteria from the
 * launch intent, binds the views, builds the response handlers and then starts PullThread, which
 * fetches the first page in the background and posts it to respHandler. respHandler fills the list
 * through ProductListRowAdapter. Scrolling until the footer is the last visible row makes loadMore
 * request the next page, and moreResultsHandler appends it to the same adapter array. Changing
 * filters, following a category or tag link, or refreshing does not re-query in place: it starts a
 * new SearchActivity with the criteria packed into the intent bundle.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.xyz.adapter.AdsProductListAdapter;
import com.xyz.adapter.BchainAdsProductListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.FeedbackActivity;
import com.xyz.together.FriendSearchHintActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.ads.LoadAdsWS;
import com.xyz.together.webservice.endpoint.ads.LoadBchainAdsWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索page
 */
public class SearchActivity extends ListActivityBase implements OnScrollListener {

    /**
     * Holds the activity itself, so the anonymous listeners and handlers below can pass a Context
     * without writing SearchActivity.this.
     */
    private final Context context = this;

    private ImageView backBtnView;
    private TextView pageTitleView;

    private LinearLayout locBoxView;
    private RelativeLayout optsBtnBoxView;
    private ImageView bannerAdView;
    private LinearLayout bchainAdResultsBoxView;
    private RelativeLayout searchBoxView;
    private LinearLayout searchBtnBoxView;

    private EditText searchInpView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private LinearLayout tabBoxEmptyView;
    private ImageView tabEmptyIconView;
    private TextView tabEmptyView;
    private TextView postNewItemView;

    private View loadMoreView;
    private View headerView;
    private TextView topItemsTitleView;
    private ViewFlipper resultsBox4TopView;

    public Dialog progressDialog;

    private static int windowWidth;

    /**
     * Built the first time the options button is tapped and reused after that, so the menu rows
     * get their click listeners only once.
     */
    private PopupWindow settingsWindow;
    private TextView filterBtnView;
    /**
     * Created on the first tap of the filter button and kept afterwards; the confirm and cancel
     * branches close it with cancel() rather than discarding it.
     */
    private CommonDialog filterDialogView;
    private CommonDialog facetsFilterDialogView;

    /**
     * respHandler takes the first page from PullThread, moreResultsHandler takes each later page
     * from loadMore's thread, and the other three take ad and promoted-item responses. All five
     * are assigned in onCreate before PullThread starts, because the worker threads dereference
     * them when they post.
     */
    private Handler respHandler;
    private Handler moreResultsHandler;
    private Handler digitchanAdsHandler;
    private Handler bchainAdsHandler;
    private Handler promotionsHandler;


    /**
     * onCreate copies these criteria from the launch intent. pullData turns the non-empty ones
     * into request parameters, and reloadPage and the filter dialog copy them into the next
     * intent. The int flags hold LesConst.YES or LesConst.NO and are only forwarded when they
     * equal YES.
     */
    private String keyword;
    /**
     * Read from the LesConst.DATA_INSERTED extra; reloadPage is the only code that passes it on.
     */
    private String proIdNew;
    private String sort;
    private String price;
    private String tag;
    private int exchange = LesConst.NO;
    private String type = null;
    private String catId = null;
    private String catName = null;
    private String itemType = null;
    private String recommends = null;
    private int top = LesConst.NO;
    private int rare = LesConst.NO;
    /**
     * Total number of matches reported by the server with the first page (RESULT_COUNT). loadMore
     * stops once the next start index reaches it.
     */
    private int itemCount = 0;
    /**
     * Cleared by listMoreItems when a page comes back with fewer than LesConst.TOP_10 rows.
     */
    private boolean hasMore = true;
    /**
     * Set in onScrollStateChanged when a page request is triggered and cleared in
     * moreResultsHandler. This keeps a second idle-at-bottom event from starting another request
     * while one is pending.
     */
    private boolean loading = false;
    /**
     * Updated on every onScroll. These are list positions, so they count the header row (when
     * present) and the footer row as well as data rows.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    /**
     * 0 until parseAppPromotionss inserts the promoted-items header, then 1. onScrollStateChanged
     * adds it so the footer's position stays right.
     */
    private int hasHeader = 0;

    /**
     * Created by initAdapter for the first page; listMoreItems later appends rows to the array it
     * exposes.
     */
    private ProductListRowAdapter adapter;

    /**
     * One listener serves every clickable view: page buttons, popup menu rows, filter dialog
     * buttons and views built by the adapters. It dispatches on the clicked view's id, so a view
     * wired to it whose id matches no branch does nothing.
     */
    private OnClickListener activityListener = new OnClickListener() {
        public void onClick(View btn) {
            if (R.id.backBtn == btn.getId()) {
                back();
            } else if (R.id.optsBtnBox == btn.getId()) {
                // The popup is created once, then shown as a drop-down anchored to the options
                // button, shifted 160 px to the left, each time the button is tapped.
                if (settingsWindow == null) {
                    // 利用layoutInflater获得View
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // Inflated with a null parent because the PopupWindow hosts the layout.
                    // Options 1, 3, 4 and 5 are the rows wired to this listener here.
                    View layout = inflater.inflate(R.layout.home_popup_opts, null);
                    ((LinearLayout) layout.findViewById(R.id.popupOpt1)).setOnClickListener(activityListener);
                    ((LinearLayout) layout.findViewById(R.id.popupOpt3)).setOnClickListener(activityListener);
                    ((LinearLayout) layout.findViewById(R.id.popupOpt4)).setOnClickListener(activityListener);
                    ((LinearLayout) layout.findViewById(R.id.popupOpt5)).setOnClickListener(activityListener);
                    // 创建PopWindow
                    settingsWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // 需要设置背景才能使 outside 可点击
                    settingsWindow.setBackgroundDrawable(new BitmapDrawable());
                    settingsWindow.setFocusable(true);// 设置可点击
                    settingsWindow.setOutsideTouchable(true);
                }

                // 设置好参数之后再show
                settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
                // 刷新状态
                settingsWindow.update();
            } else if (R.id.popupOpt1 == btn.getId()) {
                // 取消弹窗
                settingsWindow.dismiss();
                // Option 1 dismisses the menu and opens the system share chooser through shareTo.
                Drawable d = SearchActivity.this.getResources().getDrawable(R.drawable.app_android);
                shareTo(d);
            } else if (R.id.popupOpt2 == btn.getId()) {
                // 取消弹窗
                settingsWindow.dismiss();
                Intent intent = new Intent(SearchActivity.this, FriendSearchHintActivity.class);
                startActivity(intent);
            } else if (R.id.popupOpt3 == btn.getId()) {
                // 取消弹窗
                settingsWindow.dismiss();
                // Posting an item needs a login. proEditState is cleared first so the add screen
                // does not start from leftover edit state.
                if (AppConst.userState.isLoggedIn()) {
                    AppConst.proEditState.clear();
                    Intent intent = new Intent(SearchActivity.this, AddProductActivity.class);
                    startActivity(intent);
                } else {
                    // 请登录窗口
                    popupLoginWindow(null);
                }
            } else if (R.id.popupOpt4 == btn.getId()) {
                // 取消弹窗
                settingsWindow.dismiss();
                Intent intent = new Intent(SearchActivity.this, FeedbackActivity.class);
                startActivity(intent);
            } else if (R.id.popupOpt5 == btn.getId()) {
                // 取消弹窗
                settingsWindow.dismiss();
                Intent intent = new Intent(SearchActivity.this, AboutMembershipActivity.class);
                startActivity(intent);
            } else if (R.id.searchBtnBox == btn.getId() || R.id.refreshBtn == btn.getId()) {
                // Both the search button and the refresh icon go through reloadPage. The text in
                // the search box becomes the keyword of a fresh SearchActivity.
                reloadPage();
            } else if (R.id.linkItem == btn.getId()) {
                Bundle bundle = new Bundle();
                // The tag is "cat:<id>" or "tag:<id>:<catId>:<encoded category name>". For
                // example, a link reading "Shoes" tagged "cat:12" opens a search with cat_id 12
                // and cat_name "Shoes". A "tag:" link must have all four parts, or tagC[2] or
                // tagC[3] throws ArrayIndexOutOfBoundsException.
                String tagContent = btn.getTag().toString();
                String[] tagC = tagContent.split(":");
                String tagType = tagC[0];
                String tagId = tagC[1];
                String title = ((TextView) btn).getText().toString();
                if ("cat".equals(tagType)) {
                    bundle.putString("cat_id", tagId);
                    bundle.putString("cat_name", title);
                } else if ("tag".equals(tagType)) {
                    bundle.putString("tag", tagId);
                    bundle.putString("k", title);
                    bundle.putString("cat_id", tagC[2]);
                    bundle.putString("cat_name", Utils.decodeUTF8(tagC[3]));
                }
                // The current sort and exchange flag carry over to the linked search, and pageSize
                // is sent as "l". Other filters such as price are not copied into this bundle.
                if (sort != null) {
                    bundle.putString("sort", sort);
                }
                if (exchange == LesConst.YES) {
                    bundle.putString("exchange", "" + exchange);
                }
                bundle.putString("l", "" + pageSize);
                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.closeSearchFiltersPopupWrapper == btn.getId()) {
                facetsFilterDialogView.cancel();
            } else if (R.id.filterBtn == btn.getId()) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View filterView = inflater.inflate(R.layout.search_filter, null);
                // 筛选对话框
                if (filterDialogView == null) {
                    filterDialogView = new CommonDialog(context, filterView);
                }

                // The toggles in each row share the dialog width equally, using integer division.
                // For example, on a 1080 px display dialogWidth is 1015, so four price toggles get
                // 253 px each.
                int dialogWidth = filterDialogView.getWindow().getWindowManager().getDefaultDisplay().getWidth() - 65;
                // 排序单选
                RadioGroup sortByBox = (RadioGroup) filterView.findViewById(R.id.sortByBox);
                sortByBox.setOnCheckedChangeListener(toggleListener);
                int numRadioBtns = sortByBox.getChildCount();
                for (int k = 0; k < numRadioBtns; k++) {
                    ToggleButton rd = (ToggleButton) sortByBox.getChildAt(k);
                    rd.setWidth(dialogWidth / numRadioBtns);
                    // The toggle whose tag equals the current sort is shown as checked; the price
                    // loop below does the same with price.
                    if (rd.getTag().toString().equals(sort)) {
                        rd.setChecked(true);
                    } else {
                        rd.setChecked(false);
                    }
                }
                // With no sort chosen, the bestMatch toggle is checked as the default.
                if (Utils.isNullOrEmpty(sort)) {
                    ToggleButton rd = (ToggleButton) filterView.findViewById(R.id.bestMatch);
                    rd.setChecked(true);
                }
                // 金额筛选框
                RadioGroup priceBox = (RadioGroup) filterView.findViewById(R.id.priceBox);
                priceBox.setOnCheckedChangeListener(toggleListener);
                numRadioBtns = priceBox.getChildCount();
                for (int k = 0; k < numRadioBtns; k++) {
                    ToggleButton rd = (ToggleButton) priceBox.getChildAt(k);
                    rd.setWidth(dialogWidth / numRadioBtns);
                    if (rd.getTag().toString().equals(price)) {
                        rd.setChecked(true);
                    } else {
                        rd.setChecked(false);
                    }
                }
                // 提交
                Button confirmSearchFilters = (Button) filterDialogView.findViewById(R.id.confirmFilter);
                // Confirm and cancel each take half of the dialog width and both route back to
                // activityListener.
                confirmSearchFilters.setWidth(dialogWidth / 2);
                confirmSearchFilters.setOnClickListener(activityListener);
                // 取消
                Button cancelSearchFilters = (Button) filterDialogView.findViewById(R.id.cancelFilter);
                cancelSearchFilters.setWidth(dialogWidth / 2);
                cancelSearchFilters.setOnClickListener(activityListener);

                filterDialogView.show();
            } else if (R.id.confirmFilter == btn.getId()) {
                // The dialog closes first. getCheckedRadioButtonId returns -1 when nothing is
                // checked, so only a positive id is looked up and its toggle's tag becomes the
                // sort value.
                filterDialogView.cancel();
                Bundle bundle = new Bundle();
                RadioGroup sortByBox = (RadioGroup) filterDialogView.findViewById(R.id.sortByBox);
                int selectedId = sortByBox.getCheckedRadioButtonId();
                String sortVal = null;
                if (selectedId > 0) {
                    sortVal = ((ToggleButton) filterDialogView.findViewById(selectedId)).getTag().toString();
                }
                if (!Utils.isNullOrEmpty(sortVal)) {
                    bundle.putString("sort", sortVal);
                }

                // The tags of every checked price toggle are joined with "|". For example, if
                // price1 and price3 are checked with tags p1 and p3, the buffer becomes "p1|p3|"
                // and the trailing bar is removed to give "p1|p3". If none is checked, no "price"
                // key is set.
                StringBuffer priceRange = new StringBuffer();
                LinearLayout priceBox = (LinearLayout) filterDialogView.findViewById(R.id.priceBox);
                ToggleButton price1 = (ToggleButton) priceBox.findViewById(R.id.price1);
                if (price1.isChecked()) {
                    priceRange.append(price1.getTag().toString()).append("|");
                }
                ToggleButton price2 = (ToggleButton) priceBox.findViewById(R.id.price2);
                if (price2.isChecked()) {
                    priceRange.append(price2.getTag().toString()).append("|");
                }
                ToggleButton price3 = (ToggleButton) priceBox.findViewById(R.id.price3);
                if (price3.isChecked()) {
                    priceRange.append(price3.getTag().toString()).append("|");
                }
                ToggleButton price4 = (ToggleButton) priceBox.findViewById(R.id.price4);
                if (price4.isChecked()) {
                    priceRange.append(price4.getTag().toString()).append("|");
                }
                if (priceRange.toString().endsWith("|")) {
                    priceRange.deleteCharAt(priceRange.length() - 1);
                    bundle.putString("price", priceRange.toString());
                }

                // A new search needs a keyword or a category. Without either, the dialog has
                // already closed and nothing is launched.
                String searchKeyword = searchInpView.getText().toString().trim();
                if (Utils.isNullOrEmpty(searchKeyword) && Utils.isNullOrEmpty(catId)) {
                    return;
                }
                if (!Utils.isNullOrEmpty(searchKeyword)) {
                    bundle.putString("k", searchKeyword);
                }

                // The remaining criteria are copied into the new intent only when they are set.
                // The new activity reads them back in onCreate.
                if (exchange == LesConst.YES) {
                    bundle.putString("exchange", "" + exchange);
                }
                if (top == LesConst.YES) {
                    bundle.putString("top", "" + top);
                }
                if (rare == LesConst.YES) {
                    bundle.putString("rare", "" + rare);
                }
                if (!Utils.isNullOrEmpty(type)) {
                    bundle.putString("type", type);
                }
                if (!Utils.isNullOrEmpty(itemType)) {
                    bundle.putString("item_type", itemType);
                }
                if (!Utils.isNullOrEmpty(catId)) {
                    bundle.putString("cat_id", catId);
                }
                if (!Utils.isNullOrEmpty(catName)) {
                    bundle.putString("cat_name", catName);
                }
                if (!Utils.isNullOrEmpty(recommends)) {
                    bundle.putString("recommends", recommends);
                }
                bundle.putString("l", "" + pageSize);
                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.cancelFilter == btn.getId()) {
                filterDialogView.cancel();
            } else if (R.id.posterPhoto == btn.getId() || R.id.adderPhoto == btn.getId() || R.id.posterName == btn.getId()
                    || R.id.adderPhoto0 == btn.getId() || R.id.posterName0 == btn.getId()
                    || R.id.adderPhoto1 == btn.getId() || R.id.posterName1 == btn.getId()) {
                // Poster avatar and name views carry the poster's user id as their tag; the click
                // opens that user's home screen.
                String userId = btn.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(SearchActivity.this, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.favsIcon == btn.getId() || R.id.favsIcon0 == btn.getId() || R.id.favsIcon1 == btn.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // The tag encodes both state and product id: "on<id>" when liked and "off<id>"
                    // otherwise. For example, tag "on42" with a count of "5" becomes count 4 in
                    // grey, icon ilike_off and tag "off42", and then favPro("42") is called. The
                    // count and icon change before favPro runs.
                    String proId = btn.getTag().toString();
                    proId = proId.replace("on", "");
                    proId = proId.replace("off", "");
                    // 点赞数量
                    LinearLayout parent = (LinearLayout) btn.getParent();
                    TextView likesView = (TextView) parent.findViewById(R.id.favsCount);
                    if (likesView == null) {
                        likesView = (TextView) parent.findViewById(R.id.favsCount0);
                    }
                    if (likesView == null) {
                        likesView = (TextView) parent.findViewById(R.id.favsCount1);
                    }
                    int likes = Utils.toIntValue(likesView.getText());
                    if (btn.getTag().toString().startsWith("on")) {// 可以取消
                        likes = likes - 1;
                        likesView.setText("" + likes);
                        ((ImageView) btn).setImageResource(R.drawable.ilike_off);
                        btn.setTag("off" + proId);
                        likesView.setTextColor(context.getResources().getColor(R.color.middle_grey));
                    } else {
                        likesView.setText("" + (likes + 1));
                        ((ImageView) btn).setImageResource(R.drawable.ilike_on);
                        btn.setTag("on" + proId);
                        likesView.setTextColor(context.getResources().getColor(R.color.red_letter));
                    }
                    favPro(proId);
                } else {
                    // 请登录窗口
                    popupLoginWindow(null);
                }
            } else if (R.id.proItem == btn.getId() || R.id.colItem0 == btn.getId() || R.id.colItem1 == btn.getId()) {
                // These tags are expected to be JSONObjects. A different tag type or any exception
                // from goToProduct is swallowed, so the click silently does nothing.
                try {
                    JSONObject info = (JSONObject) btn.getTag();
                    goToProduct(info);
                } catch (Exception e) {
                }
            } else if (R.id.locBox == btn.getId()) {
                pickCountries();
            } else if (R.id.postNewItem == btn.getId()) {
                // Posting a task needs a login. The edit state is cleared and set to AppConst.TASK
                // before the task setup screen opens.
                if (AppConst.userState.isLoggedIn()) {
                    AppConst.proEditState.clear();
                    AppConst.proEditState.setProductType(AppConst.TASK);
                    Intent intent = new Intent(context, ProductTaskSetActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            }
        }
    };

    /**
     * Has the single-View signature that Android uses for layout onClick handlers. Checking the
     * parent RadioGroup by id fires toggleListener, which sets the checked state of each toggle.
     */
    public void onToggle1(View btn) {
        RadioGroup parent = (RadioGroup) btn.getParent();
        parent.check(btn.getId());
    }

    public void onToggle2(View btn) {
        RadioGroup parent = (RadioGroup) btn.getParent();
        parent.check(btn.getId());
    }

    /**
     * A RadioGroup does not uncheck ToggleButtons by itself, so this loop turns on the child whose
     * id matches and turns off every other child. Every child must be a ToggleButton or the cast
     * throws.
     */
    private RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int k = 0; k < group.getChildCount(); k++) {
                ToggleButton rd = (ToggleButton) group.getChildAt(k);
                if (rd.getId() == checkedId) {
                    rd.setChecked(true);
                } else {
                    rd.setChecked(false);
                }
            }
        }
    };

    /**
     * Product rows carry either a ProductItemListHolder (its item is used) or a JSONObject
     * directly as their tag. Ad rows carry a URL string, which is opened with ACTION_VIEW.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
            if (R.id.proItem == item.getId() || R.id.colItem0 == item.getId() || R.id.colItem1 == item.getId()) {
                JSONObject info = item.getTag() instanceof ProductItemListHolder
                        ? ((ProductItemListHolder) item.getTag()).item : (JSONObject) item.getTag();
                goToProduct(info);
            } else if (R.id.adItem == item.getId()) {
                // 打开广告链接
                Uri uri = Uri.parse((String) item.getTag());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);
            }
        }
    };

    // 发送到朋友，文本处理
    private void shareTo(Drawable d) {
        // The message is the download guidance text followed by the APK link under
        // LesConst.WEBSITE_ROOT. It is set as subject, text, sms_body and Kdescription. A failure
        // to start the chooser is only logged.
        String tip = getResources().getString(R.string.app_download_guidance);
        String url = LesConst.WEBSITE_ROOT + "apps/Together.apk";
        String msg = tip + url;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, msg); // 添加分享内容标题
        intent.putExtra(Intent.EXTRA_TEXT, msg); // 添加分享内容
        intent.putExtra("sms_body", msg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("Kdescription", msg);
        intent.setType("text/plain");
        try {
            startActivity(Intent.createChooser(intent, "分享至"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of onCreate matters. It reads the extras, binds the views, adds the footer, builds
     * every handler, and starts PullThread last, once the handlers it posts to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Every extra is optional. Missing strings stay null, and missing or non-numeric flags
        // fall back to LesConst.NO through the default argument of toIntValue.
        Intent intent = getIntent();
        if (intent != null) {
            proIdNew = intent.getStringExtra(LesConst.DATA_INSERTED);
            keyword = intent.getStringExtra("k");
            sort = intent.getStringExtra("sort");
            exchange = Utils.toIntValue(intent.getStringExtra("exchange"), LesConst.NO);
            price = intent.getStringExtra("price");
            tag = intent.getStringExtra("tag");
            type = intent.getStringExtra("type");
            catId = intent.getStringExtra("cat_id");
            catName = intent.getStringExtra("cat_name");
            recommends = intent.getStringExtra("recommends");
            itemType = intent.getStringExtra("item_type");
            top = Utils.toIntValue(intent.getStringExtra("top"), LesConst.NO);
            rare = Utils.toIntValue(intent.getStringExtra("rare"), LesConst.NO);
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        pageTitleView.setText(this.getResources().getString(R.string.search_task_title));

        locBoxView = (LinearLayout) findViewById(R.id.locBox);
        locBoxView.setOnClickListener(activityListener);
        locTextView = (TextView) findViewById(R.id.locText);
        fillCountryText();

        optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
        optsBtnBoxView.setOnClickListener(activityListener);

        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);

        searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
        searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        searchInpView = (EditText) findViewById(R.id.searchInp);
        searchInpView.setOnClickListener(activityListener);
        searchInpView.setFocusableInTouchMode(true);
        // A keyword from the intent is shown in the box, so reloadPage and the filter dialog read
        // it back as the next keyword.
        if (keyword != null) {
            searchInpView.setText(keyword);
        }

        filterBtnView = (TextView) findViewById(R.id.filterBtn);
        filterBtnView.setOnClickListener(this.activityListener);

        dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);

        loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

        listViewView = this.getListView();

        // The footer row holds a spinning loading image. Its position is the last in the list, and
        // onScrollStateChanged treats reaching it as the signal to load the next page.
        loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more, null);
        // 加载动画
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        View loadingGifView = loadMoreView.findViewById(R.id.loadingImg);
        loadingGifView.startAnimation(operatingAnim);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(this.itemClickListener);

        tabEmptyIconView = (ImageView) this.findViewById(R.id.tabEmptyIcon);
        tabEmptyIconView.setOnClickListener(activityListener);
        tabBoxEmptyView = (LinearLayout) this.findViewById(R.id.tabBoxEmpty);
        tabEmptyView = (TextView) this.findViewById(R.id.tabEmpty);

        postNewItemView = (TextView) findViewById(R.id.postNewItem);
        postNewItemView.setOnClickListener(activityListener);

        // 数据响应线程
        respHandler = new MessageHandler() {
            // Hides the loading box and shows the search box whatever the outcome. A what of YES
            // is parsed. Any other value shows CONN_NOT_AVAILABLE, and an exception while parsing
            // shows DATA_UNLOADED, both in the failure box that holds the refresh button.
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    searchBoxView.setVisibility(View.VISIBLE);

                    int action = msg.what;
                    Bundle data = msg.getData();
                    if (action == LesConst.YES) {
                        SearchActivity.this.parseResults(data);
                    } else {
                        loadFailedTextView.setText(SearchActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(SearchActivity.this.getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // 继续加载
        moreResultsHandler = new MessageHandler() {
            // Hides the footer and clears loading first, so a failed page still lets a later
            // scroll retry. On success the rows are appended and the list is repositioned with
            // setSelection(visibleLastIndex - visibleItemCount + 2). For example, with 8 rows
            // visible from position 3, visibleLastIndex is 10 and the selection is 4, one row past
            // the old first visible row. A failure only shows a toast.
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;

                    int action = msg.what;
                    Bundle data = msg.getData();
                    if (action == LesConst.YES) {
                        String resultList = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(resultList)) {
                            listMoreItems(resultList);
                            adapter.notifyDataSetChanged();
                            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中项
                        }
                    } else {
                        Toast.makeText(SearchActivity.this, SearchActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(SearchActivity.this, SearchActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 数字动广告数据响应线程
        digitchanAdsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Ad responses that fail show a toast, and the page itself stays as it is.
                try {
                    int action = msg.what;
                    Bundle data = msg.getData();
                    if (action == LesConst.YES) {
                        SearchActivity.this.parsedigitchanAds(data);
                    } else {
                        Toast.makeText(SearchActivity.this, SearchActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(SearchActivity.this, SearchActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 品牌信誉认证广告数据响应线程
        bchainAdsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Handled the same way as the other ad response: success is parsed and failure
                // shows a toast.
                try {
                    int action = msg.what;
                    Bundle data = msg.getData();
                    if (action == LesConst.YES) {
                        SearchActivity.this.parseBchainAds(data);
                    } else {
                        Toast.makeText(SearchActivity.this, SearchActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(SearchActivity.this, SearchActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 加载应用促销数据
        promotionsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Promoted items are optional, so a failure or parse error is ignored with no
                // message.
                try {
                    int action = msg.what;
                    Bundle data = msg.getData();
                    if (action == LesConst.YES) {
                        SearchActivity.this.parseAppPromotionss(data);
                    }
                } catch (Exception e) {

                }
            }
        };

        // 用另外一个线程来加载搜索结果
        PullThread pullThread = new PullThread();
        // 启动线程
        pullThread.start();
    }

    // 调用web service来加载数字动鼓励广告展示通知信息
    protected void loaddigitchanAds(int slot) {
        // Runs the request on the calling thread, wraps the reply into a Message and posts it, so
        // parsing happens in digitchanAdsHandler. An exception is only logged and nothing is
        // posted.
        try {
            LoadAdsWS ws = new LoadAdsWS();
            String retMsg = ws.request(context, slot, 2);
            Message msg = new Message();
            MsgWrapper.wrap(retMsg, msg);
            digitchanAdsHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 调用web service来加载品牌链认证广告的展示通知信息
    protected void loadBchainAds() {
        // Same flow as loaddigitchanAds, but the reply goes to bchainAdsHandler.
        try {
            LoadBchainAdsWS ws = new LoadBchainAdsWS();
            String retMsg = ws.request(context, 3);
            Message msg = new Message();
            MsgWrapper.wrap(retMsg, msg);
            bchainAdsHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解析数字动鼓励广告列表
    private void parsedigitchanAds(Bundle data) {
        // "rl" holds the JSON array of ads. A missing or empty value shows nothing, and a
        // malformed array is only logged.
        String resultList = data.getString("rl");
        if (!Utils.isNullOrEmpty(resultList)) {
            try {
                JSONArray itemList = new JSONArray(resultList);
                AdsProductListAdapter adsAdapter = new AdsProductListAdapter(context, itemList, null);
                adsAdapter.addViews();
                List<View> newItems = adsAdapter.getItems();
                if (newItems != null && newItems.size() > 0) {
                    if (newItems.size() > 0) {
                        final View imageView = newItems.get(0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 解析品牌链认证广告列表到页面
    private void parseBchainAds(Bundle data) {
        // Views are built for every returned ad, but only the first one is added to
        // bchainAdResultsBox.
        String resultList = data.getString("rl");
        if (!Utils.isNullOrEmpty(resultList)) {
            try {
                JSONArray itemList = new JSONArray(resultList);
                BchainAdsProductListAdapter bchainAdapter = new BchainAdsProductListAdapter(context, itemList);
                bchainAdapter.addViews();
                List<View> newItems = bchainAdapter.getItems();
                if (newItems != null && newItems.size() > 0) {
                    bchainAdResultsBoxView.addView(newItems.get(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 调用web service来加载搜索结果数据
    private void pullData(Message message, int startIndex) {
        // Fills the caller's Message. PullThread calls it with start 0 and loadMore calls it with
        // the footer's position. Some intent keys are renamed for the server: cat_id becomes
        // filter_by_category, k becomes filter_by_keyword and recommends becomes recomm. On an
        // exception the Message is left as created and the caller still sends it.
        try {
            Map<String, String> params = new HashMap<String, String>();

            if (!Utils.isNullOrEmpty(sort)) {
                params.put("sort", "" + sort);
            }
            if (!Utils.isNullOrEmpty(catId)) {
                params.put("filter_by_category", "" + catId);
            }
            if (!Utils.isNullOrEmpty(this.keyword)) {
                params.put("filter_by_keyword", "" + this.keyword);
            }
            if (!Utils.isNullOrEmpty(price)) {
                params.put("price", "" + price);
            }
            if (!Utils.isNullOrEmpty(tag)) {
                params.put("tag", "" + tag);
            }
            if (top == LesConst.YES) {
                params.put("top", "" + top);
            }
            if (rare == LesConst.YES) {
                params.put("rare", "" + rare);
            }
            if (!Utils.isNullOrEmpty(type)) {
                params.put("type", "" + type);
            }
            if (!Utils.isNullOrEmpty(itemType)) {
                params.put("item_type", "" + itemType);
            }
            if (!Utils.isNullOrEmpty(recommends)) {
                params.put("recomm", "" + recommends);
            }
            // Every request asks for task-type products, starting at row "s", with a page size of
            // LesConst.TOP_10 rows rather than pageSize.
            params.put("product_type", AppConst.TASK);
            params.put("s", "" + startIndex);
            params.put("l", "" + LesConst.TOP_10);

            // 调用web service
            RequestWS webS = new RequestWS();
            String retMsg = webS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/search");
            MsgWrapper.wrap(retMsg, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解析并显示加载结果
    private void parseResults(Bundle data) {
        // itemCount comes from RESULT_COUNT and later bounds loadMore. When "city" carries a JSON
        // object, the title becomes 同城产品： followed by its city_name; a parse error is logged and
        // the title is left as it is.
        this.itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));

        String resultList = data.getString(AppConst.RESULT_LIST);
        String cityInfo = Utils.toStringValue(data.get("city"), "");
        if (!Utils.isNullOrEmpty(cityInfo)) {
            try {
                JSONObject cityJ = new JSONObject(cityInfo);
                pageTitleView.setText("同城产品：" + cityJ.getString("city_name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing list shows the empty state directly. An empty string reaches listResults,
        // which also shows the empty state.
        if (resultList == null) {
            showNoResults();
        } else {
            fillInitialResults(resultList);
        }
    }

    // 没有结果
    private void showNoResults() {
        tabBoxEmptyView.setVisibility(View.VISIBLE);
    }

    private void hideNoResults() {
        tabBoxEmptyView.setVisibility(View.GONE);
    }

    // 填充最初的列表结果
    private void fillInitialResults(String productList) {
        if (productList != null) {
            listResults(productList);
        } else {
            // 没有找到符合条件的商品
            showNoResults();
        }
    }

    // 列出结果
    private void listResults(String productList) {
        // Any earlier failure box is hidden. A non-empty list gets a new adapter, which is set on
        // the ListView, and the list is scrolled to the top.
        loadFailedBoxView.setVisibility(View.GONE);

        if (Utils.isNullOrEmpty(productList)) {
            showNoResults();
        } else {
            initAdapter(productList);

            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
            listViewView.scrollTo(0, 0);
        }
    }

    /**
     * An empty array shows the empty state but still builds an adapter, so the list shows no rows.
     * A non-empty array hides the empty state. Rows use commonActivityListener for their clicks. A
     * parse error is logged and the previous adapter stays in place.
     */
    private void initAdapter(String productList) {
        JSONArray itemArray = null;
        try {
            if (productList != null) {
                itemArray = new JSONArray(productList);
            }
            if (itemArray.length() == 0) {
                showNoResults();
            } else {
                hideNoResults();
            }
            this.adapter = new ProductListRowAdapter(context, R.layout.product_item_row, itemArray, commonActivityListener);
        } catch (Exception je) {
            je.printStackTrace();
        }
    }

    /**
     * Each new object is appended to the array returned by getItemArr, and the caller then calls
     * notifyDataSetChanged. A page shorter than TOP_10 (for example 7 rows when TOP_10 is 10)
     * marks the end of the results.
     */
    private void listMoreItems(String productList) {
        try {
            JSONArray tmpArr = new JSONArray(productList);
            JSONArray itemArr = this.adapter.getItemArr();
            for (int i = 0; i < tmpArr.length(); i++) {
                itemArr.put(tmpArr.getJSONObject(i));
            }
            if (tmpArr.length() < LesConst.TOP_10) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records where the visible window ends. For example, first visible row 3 with 8 rows visible
     * gives visibleLastIndex 10.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * itemsLastIndex is the footer's position: data rows minus one, plus one if there is a header,
     * plus one for the footer. With 10 rows and no header it is 10, and with a header it is 11. A
     * load starts only when scrolling stops with that row last on screen and no request is
     * pending, and that position is passed as the start index.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 加入头部的
        int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1) + 1; // 数据集最后一项的索引
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex && !loading) {
            this.loadMore(itemsLastIndex);
            loading = true;
        }
    }

    // 上拉加载更多
    public void loadMore(final int start) {
        // For example, if itemCount is 25 and start is 30, or if a short page has already cleared
        // hasMore, no request is made. Otherwise the footer is shown and the page is fetched on a
        // new thread, because the request blocks.
        if (start >= this.itemCount || !hasMore) { // 预防集合大小为空的时候不能执行下面那一行从而导致一直在加载
            loading = false;
            return;
        }
        loadMoreView.setVisibility(View.VISIBLE);
        Thread loadMoreThread = new Thread() { // 开启后台线程，分隔ui线程
            public void run() {
                Message message = new Message();
                pullData(message, start);
                moreResultsHandler.sendMessage(message);
            }
        };
        loadMoreThread.start();
    }

    // 调用web service来加载置顶商品
    protected void loadAppPromotions() {
        // Asks for up to LesConst.TOP_5 promoted items matching the current category and keyword,
        // and posts the reply to promotionsHandler.
        try {
            ShowTopItemsWS ws = new ShowTopItemsWS();
            String retMsg = ws.request(context, catId, this.keyword, LesConst.TOP_5);
            Message msg = new Message();
            MsgWrapper.wrap(retMsg, msg);
            promotionsHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解析置顶商品并显示在列表头部
    private void parseAppPromotionss(Bundle data) {
        // The header is added only when "rl" is non-empty. hasHeader is set before parsing, so
        // onScrollStateChanged counts the header row even if parsing then fails. Each returned
        // item view becomes one page of the ViewFlipper, which then cycles through them
        // automatically.
        String resultList = data.getString("rl");
        if (!Utils.isNullOrEmpty(resultList)) {
            headerView = this.getLayoutInflater().inflate(R.layout.search_header_view, null);
            listViewView.addHeaderView(headerView);
            topItemsTitleView = (TextView) headerView.findViewById(R.id.topItemsTitle);
            resultsBox4TopView = (ViewFlipper) headerView.findViewById(R.id.resultsBox4Top);
            hasHeader = 1;

            try {
                JSONArray itemList = new JSONArray(resultList);

                JsonRowProductListAdapter topItemsAdapter = new JsonRowProductListAdapter(context, rootActivityListener, itemList, false, true);
                topItemsAdapter.addViews();

                List<View> newViews = topItemsAdapter.getItems();
                if (newViews != null && newViews.size() > 0) {
                    for (int i = 0; i < newViews.size(); i++) {
                        View cont = newViews.get(i);
                        resultsBox4TopView.addView(cont);
                    }
                }
                resultsBox4TopView.startFlipping();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 重新加载页面
    @Override
    protected void reloadPage() {
        // Starts a new SearchActivity that takes the trimmed box text as its keyword and keeps the
        // current criteria and the DATA_INSERTED id. This method does not finish the current
        // instance.
        String searchKeyword = this.searchInpView.getText().toString().trim();
        Bundle bundle = new Bundle();
        if (!Utils.isNullOrEmpty(searchKeyword)) {
            bundle.putString("k", searchKeyword);
        }

        if (proIdNew != null) {
            bundle.putString(LesConst.DATA_INSERTED, proIdNew);
        }
        if (sort != null) {
            bundle.putString("sort", sort);
        }
        if (exchange == LesConst.YES) {
            bundle.putString("exchange", "" + exchange);
        }
        if (top == LesConst.YES) {
            bundle.putString("top", "" + top);
        }
        if (rare == LesConst.YES) {
            bundle.putString("rare", "" + rare);
        }
        if (type != null) {
            bundle.putString("type", type);
        }
        if (itemType != null) {
            bundle.putString("item_type", itemType);
        }
        if (catId != null) {
            bundle.putString("cat_id", catId);
        }
        if (catName != null) {
            bundle.putString("cat_name", catName);
        }
        if (recommends != null) {
            bundle.putString("recommends", recommends);
        }
        bundle.putString("l", "" + pageSize);
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fetches the first page off the UI thread, because Android does not allow network calls on
     * the main thread, and posts the result to respHandler, which updates the views.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            // The looper is prepared before the request so this background thread can host Handler
            // work. The looper is asked to quit after the result is posted, so loop() returns and
            // the thread ends.
            Looper.prepare();
            // 要通知UI线程 要更新的用户数据
            Message msg = new Message();
            // Start index 0 requests the first page. Later pages come through loadMore.
            pullData(msg, 0);

            // 让UI线程 更新
            respHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
