/*
 * Shows a paged list of task-type products fetched from the web service, with top tabs, category
 * tabs, a filter dialog and a keyword search dialog. Each fetch runs on its own worker thread. The
 * thread fills a Message from the service reply and posts it to one of the Handlers built in
 * onCreate, which then updates the views. The query is held in tabType, filterByCategory and
 * searchByKeyword; pullData reads these fields from the worker thread when it builds each request.
 * Paging uses itemCount, hasMore and loading, and onScrollStateChanged asks for the next page once
 * the footer row is reached.
 */
package com.xyz.together;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.SearchHintActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.shop.ShopHomeActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so onScroll and onScrollStateChanged below
 * control both header visibility and paging.
 */
public class TxCenterActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
    /**
     * Holds the activity itself, so anonymous listeners and inner threads can pass an outer
     * Context without writing TxCenterActivity.this.
     */
    private final Context context = this;
    
    private RelativeLayout mainPageView;
    
    private ImageView backBtnView;
    private LinearLayout topTabsBoxView;
    private TextView tabDiscoverView;
    private TextView tabFollowView;
    private TextView tabShopView;
    private TextView tabSellView;
    private TextView tabBuyView;
    private TextView switchTabView;
    private LinearLayout switchTabBoxView;
    private ImageView iSearchView;
    
    private ImageView iPostView;
    
    private FrameLayout fixedTabsBoxWrapperView;
    private LinearLayout fixedTabsInnerBoxView;
    private TextView fixedDefaultTabView;
    
    private View headerView;
    private GridView categoriesGridView;
    private View loadMoreView;
    
    private ImageView refreshBtnView;
    private LinearLayout loadFailedBoxView;
    private LinearLayout dataLoadingBoxView;
    
    /**
     * Set by onScroll to the number of rows the list last reported as visible. moreResultsHandler
     * uses it to scroll back near where the user was after a page is appended.
     */
    private int visibleItemCount;
    /**
     * Total result count reported by the server in RESULT_COUNT. loadMore only fetches while the
     * next offset is below it.
     */
    private int itemCount = 0;
    /**
     * Cleared as soon as a page returns fewer than LesConst.TOP_10 rows, which marks the last
     * page. loadTabResults sets it back to true before a new query.
     */
    private boolean hasMore = true;
    /**
     * Stops a second page request from starting while one is in flight. onScrollStateChanged sets
     * it, and moreResultsHandler clears it when the reply arrives, whether the reply succeeded or
     * failed.
     */
    private boolean loading = false;
    private ProductListRowAdapter adapter;
    /**
     * Position of the last visible row, counting the header as position 0. onScroll updates it and
     * it is compared with the footer position to decide when to load more.
     */
    private int visibleLastIndex = 0;
    
    /**
     * Query state read by pullData. SELL and BUY are sent as trade_type; any other non-empty
     * value, such as the initial "all", is sent as filter_type.
     */
    private String tabType = "all";
    /**
     * An empty value means no category filter. Category tab clicks toggle it, and the filter
     * dialog's confirm button sets it.
     */
    private String filterByCategory = "";
    /**
     * Only non-empty values are sent, as filter_by_keyword. It is set when a top-search keyword is
     * tapped.
     */
    private String searchByKeyword = "";
    
    /**
     * Every handler is created in onCreate before any worker thread starts, because each thread
     * posts to its handler by field reference.
     */
    private Handler respHandler;
    private Handler tabRespHandler;
    private Handler moreResultsHandler;
    
    /**
     * Category list from the last successful category fetch. While it is null, tapping
     * pickCategory in the filter dialog starts a fetch instead of opening the picker.
     */
    JSONArray catsJSONArray = null;
    private Handler catRespHandler;
    private Handler topSearchesHandler;
    
    private TextView loadFailedTextView;
    /**
     * Shared edit state taken from AppConst. It is cleared before the create-product dialog opens,
     * so a new post does not inherit earlier input.
     */
    private ProductEditState proEditState = AppConst.proEditState;
    
    public Dialog progressDialog;
    
    /**
     * Both dialogs are built on first use and kept, so what the user entered and the listeners
     * survive between openings.
     */
    private ListActivityBase.TransparentDialog searchDialogView;
    private ListActivityBase.TransparentDialog filterDialogView;
    
    float startX;
    float endX;
    
    /**
     * A row's tag is either a ProductItemListHolder, whose item is used, or the product JSONObject
     * itself. A null item opens nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listparent, View view, int pos, long id) {
            JSONObject holderItem = null;
            if (view.getTag() instanceof ProductItemListHolder) {
                ProductItemListHolder holder = (ProductItemListHolder) view.getTag();
                holderItem = holder.item;
            } else {
                holderItem = (JSONObject) view.getTag();
            }
            if (holderItem == null) {
                return;
            }
            goToProduct(holderItem);
        }
    };
    
    /**
     * One listener serves every clickable view in this screen and branches on the view id. Most
     * branches read their data from the clicked view's tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent;
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.tabDiscover == v.getId() 
                || R.id.tabFollow == v.getId()
                || R.id.tabSell == v.getId()
                || R.id.tabBuy == v.getId() ) {
                // The tab view's tag holds the tab type string. Only children with a tag are
                // restyled, and each tagged child is cast to TextView. The clicked one gets the
                // app-colour border and black text; the rest are cleared to light black.
                tabType = (String) v.getTag();
                int tabCnt = topTabsBoxView.getChildCount();
                for (int j = 0; j < tabCnt; j++) {
                    View chView = topTabsBoxView.getChildAt(j);
                    if (chView.getTag() != null) {
                        TextView tabItemView = (TextView) chView;
                        if (chView.getId() == v.getId()) {
                            tabItemView.setBackgroundResource(R.drawable.border_app_color_radius);
                            tabItemView.setTextColor(getResources().getColor(R.color.black));
                        } else {
                            tabItemView.setBackgroundResource(0);
                            tabItemView.setTextColor(getResources().getColor(R.color.light_black));
                        }
                    }
                }
                // Restarts the query from offset 0 with the new tabType.
                loadTabResults();
                
            } else if (R.id.tabShop == v.getId()) {
                Intent intentTmp = new Intent(TxCenterActivity.this.context, ShopHomeActivity.class);
                TxCenterActivity.this.startActivity(intentTmp);
            } else if (R.id.iSearch == v.getId()) {
                Bundle localBundle = new Bundle();
                localBundle.putString("search_type", AppConst.TASK);
                
                Intent localIntent = new Intent(TxCenterActivity.this.context, SearchHintActivity.class);
                localIntent.putExtras(localBundle);
                TxCenterActivity.this.startActivity(localIntent);
                
            } else if (R.id.iPost == v.getId()) {
                // Posting needs a logged-in user; otherwise the login window opens and the edit
                // state is left as it is.
                if (AppConst.userState.isLoggedIn()) {
                    proEditState.clear();
                    popupProductCreateOptDialog();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.filterBox == v.getId()) {
                popupFilterDialog();
            } else if (R.id.posterPhoto == v.getId()
                || R.id.adderPhoto == v.getId()
                || R.id.posterName == v.getId()
                
                || R.id.adderPhoto0 == v.getId()
                || R.id.posterName0 == v.getId()
                || R.id.adderPhoto1 == v.getId()
                || R.id.posterName1 == v.getId()
                
                ) {
                
                // The poster photo and name views carry the poster's user id in their tag, and it
                // is handed to UserHomeActivity as user_id.
                String posterId = v.getTag().toString();
                Bundle localBundle = new Bundle();
                localBundle.putString("user_id", posterId);
                intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(localBundle);
                startActivity(intent);
            } else if (R.id.favsIcon == v.getId()
                || R.id.favsIcon0 == v.getId()
                || R.id.favsIcon1 == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // The tag joins the current state to the product id. For example, "on123"
                    // gives proId "123": a count of 5 drops to 4, the icon switches to ilike_off
                    // and the tag becomes "off123". The screen is updated before favPro is called,
                    // so the new state shows without waiting for the request.
                    String v1 = v.getTag().toString();
                    final String proId = v1.replace("on", "").replace("off", "");
                    // The count view may carry any of three ids, depending on which row layout the
                    // icon belongs to. Each id is tried in turn, and the first match in the icon's
                    // parent is used.
                    LinearLayout parentView0 = (LinearLayout) v.getParent();
                    TextView favsCount0TextView = (TextView)parentView0.findViewById(R.id.favsCount);
                    if (favsCount0TextView == null) {
                        favsCount0TextView = (TextView)parentView0.findViewById(R.id.favsCount0);
                    }
                    if (favsCount0TextView == null) {
                        favsCount0TextView = (TextView)parentView0.findViewById(R.id.favsCount1);
                    }
                    int favsCountInt = Utils.toIntValue(favsCount0TextView.getText());
                    if (v1.startsWith("on")) {
                        --favsCountInt;
                        favsCount0TextView.setText(""+favsCountInt);
                        //favorite related functions
                        ImageView iv_cmt_on = (ImageView)v;
                        iv_cmt_on.setImageResource(R.drawable.ilike_off);
                        iv_cmt_on.setTag("off"+proId);
                        favsCount0TextView.setTextColor(TxCenterActivity.this.context.getResources().getColor(R.color.middle_grey));
                    } else {
                        ++favsCountInt;
                        favsCount0TextView.setText(""+favsCountInt);
                        //favorite related functions
                        ImageView iv_cmt_on1 = (ImageView) v;
                        iv_cmt_on1.setImageResource(R.drawable.ilike_on);
                        iv_cmt_on1.setTag("on" + proId);
                        favsCount0TextView.setTextColor(TxCenterActivity.this.context.getResources().getColor(R.color.red_letter));
                    }
                    favPro(proId);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.proItem == v.getId()
                    || R.id.colItem0 == v.getId()
                    || R.id.colItem1 == v.getId()
                    || R.id.slideItemBox == v.getId()) {
                
                // The tag must be the product JSONObject. A failed cast or any error while opening
                // the product is swallowed and nothing happens.
                try {
                    JSONObject item = (JSONObject) v.getTag();
                    if (item == null) {
                        return;
                    }
                    goToProduct(item);
                } catch (Exception ex) {
                }
                
            } else if (R.id.slideBillboardBox == v.getId()) {
                
                // A billboard's tag names a target type and id. Product targets open
                // ProductActivity with pro_id and shop targets open ShopActivity with biz_id; any
                // other type does nothing. A missing key throws JSONException, which is swallowed.
                try {
                    Object tagObj = v.getTag();
                    if (tagObj instanceof JSONObject) {
                        JSONObject tagJson = (JSONObject) tagObj;
                        
                        String relative_item_type = tagJson.getString("relative_item_type");
                        String relative_item_id = tagJson.getString("relative_item_id");
                        
                        if (AppConst.INTERACTION_PRODUCT.equals(relative_item_type) ) {
                            Bundle localBundle = new Bundle();
                            localBundle.putString("pro_id", relative_item_id);
                            intent = new Intent(TxCenterActivity.this.context, ProductActivity.class);
                            intent.putExtras(localBundle);
                            TxCenterActivity.this.startActivity(intent);
                        } else if (AppConst.INTERACTION_SHOP.equals(relative_item_type) ) {
                            Bundle localBundle = new Bundle();
                            localBundle.putString("biz_id", relative_item_id);
                            intent = new Intent(TxCenterActivity.this.context, ShopActivity.class);
                            intent.putExtras(localBundle);
                            TxCenterActivity.this.startActivity(intent);
                        }
                    }
                } catch (Exception ex) {
                }
                
            } else if (R.id.adItem == v.getId()) {
                // The ad's tag is a URL string, opened with ACTION_VIEW by whatever app handles
                // it.
                String adUrl = (String)v.getTag();
                Uri uri = Uri.parse(adUrl);
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);
            } else if (R.id.closePopup == v.getId()) {
                searchDialogView.dismiss();
            } else if (R.id.fixedDefaultTab == v.getId() 
                || R.id.tabInnerItem == v.getId()) {
                // The default tab's tag is a plain id string, while an inner category tab's tag is
                // the category JSON with an "id". If the id cannot be read it stays empty, so the
                // filter ends up empty either way.
                String selectedCategoryId = "";
                if (R.id.fixedDefaultTab == v.getId()) {
                    selectedCategoryId = Utils.toStringValue(v.getTag());
                } else if (R.id.tabInnerItem == v.getId()) {
                    try {
                        JSONObject tabItemObj = (JSONObject) v.getTag();
                        selectedCategoryId = tabItemObj.getString("id");
                    } catch (Exception e) {
                        Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                }
                // Clicking the selected category again clears it. With filter "12", tapping 12
                // gives "" and tapping 5 gives "5".
                if (selectedCategoryId.equalsIgnoreCase(filterByCategory)) {
                    filterByCategory = "";
                } else {
                    filterByCategory = selectedCategoryId;
                }
                tabLevel = "fixed";
                // Both the fixed strip and the header grid are restyled against the new filter
                // before the reload starts.
                resetFixedTabGroup(fixedTabsInnerBoxView);
                resetTabGroup(categoriesGridView);
                loadTabResults();
            } else if (R.id.refreshBtn == v.getId()) {
                reloadPage();
            }
        }
    };
    
    /**
     * Only the grid's currently attached child views are walked. A child's id comes from a
     * JSONObject tag's "id" or from a String tag; untagged children are skipped. The match gets a
     * light grey border and every other child gets a white one.
     */
    private void resetTabGroup(View g) {
        GridView gridView = (GridView) g;
        int cnt = gridView.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View chView0 = gridView.getChildAt(i);
            Object tagObj = chView0.getTag();
            if (tagObj == null) {
                continue;
            }
            String t = "";
            if (tagObj instanceof JSONObject) {
                JSONObject tagJson = (JSONObject) tagObj;
                try {
                    t = tagJson.getString("id");
                } catch (Exception e) {
                }
            } else if (tagObj instanceof String) {
                t = (String) tagObj;
            }
            if (t.equals(filterByCategory)) {
                chView0.setBackgroundResource(R.drawable.border_light_grey);
            } else {
                chView0.setBackgroundResource(R.drawable.border_white);
            }
        }
    }
    
    /**
     * Children of the fixed strip come in two kinds. Category entries are untagged wrappers
     * inflated by fillCatsArr, whose child at index 1 is the tagged TextView; the default tab is a
     * TextView with a String tag. The selected category is drawn in the app colour, and for inner
     * tabs it is also fake-bolded.
     */
    private void resetFixedTabGroup(View g) {
        LinearLayout tabGroup = (LinearLayout) g;
        int cnt = tabGroup.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View chView = tabGroup.getChildAt(i);
            Object tagObj = chView.getTag();
            if (tagObj == null) {
                LinearLayout defView = (LinearLayout) chView;
                View tabItemView = defView.getChildAt(1);
                String t = "";
                tagObj = tabItemView.getTag();
                try {
                    JSONObject tagJson = (JSONObject) tagObj;
                    t = tagJson.getString("id");
                } catch (Exception e) {
                }

                if (t.equals(filterByCategory)) {
                    ((TextView) tabItemView).setTextColor(getResources().getColor(R.color.app_color));
                    TextPaint textPaint = ((TextView) tabItemView).getPaint();
                    textPaint.setFakeBoldText(true);
                } else {
                    ((TextView) tabItemView).setTextColor(getResources().getColor(R.color.light_black));
                    TextPaint textPaint = ((TextView) tabItemView).getPaint();
                    textPaint.setFakeBoldText(false);
                }
            } else if (tagObj instanceof String) {
                String s = (String)tagObj;
                if (s.equals(filterByCategory)) {
                    ((TextView) chView).setTextColor(getResources().getColor(R.color.app_color));
                } else {
                    ((TextView) chView).setTextColor(getResources().getColor(R.color.light_black));
                }
            }
        }
    }
    
    /**
     * The dialog view and its button listeners are set up only on the first call. Later calls just
     * refill the input with the current keyword and show the dialog again if it is hidden.
     */
    private void popupSearchDialog() {
        if (searchDialogView == null) {
            LayoutInflater localInflater = LayoutInflater.from(context);
            View view = localInflater.inflate(R.layout.common_search_view, null);
            
            searchDialogView = new TransparentDialog(context, view);
            
            LinearLayout searchBtnBox = (LinearLayout) view.findViewById(R.id.searchBtnBox);
            searchBtnBox.setOnClickListener(activityListener);
            TextView searchTextBtn = (TextView) view.findViewById(R.id.searchTextBtn);
            searchTextBtn.setOnClickListener(activityListener);
            
            TextView closePopup = (TextView) view.findViewById(R.id.closePopup);
            closePopup.setOnClickListener(activityListener);
        }
        
        EditText searchInp = (EditText) searchDialogView.findViewById(R.id.searchInp);
        
        if (!Utils.isNullOrEmpty(searchByKeyword)) {
            searchInp.setText(searchByKeyword);
        }
        
        // The top searches are fetched once on a worker thread. After that, the list held in
        // memory is shown again without a request.
        if (topSearchesList == null) {
            PullTopSearchesThread pullThread = new PullTopSearchesThread();
            pullThread.start();
        } else {
            showTopSearches();
        }
        
        if (!searchDialogView.isShowing()) {
            searchDialogView.show();
        }
    }
    
    
    /**
     * Runs on the worker thread and asks for AppConst.TOP_9 entries. The wrapped reply goes to
     * topSearchesHandler, which parses it on the handler's thread. If an exception occurs, only
     * the trace is printed and no message is sent.
     */
    private void loadTopSearches() {
        try {
            String url = LesConst.WEB_SERVICE_ROOT + "/app/topsearch";
            Map<String, String> reqData = new HashMap<>();
            reqData.put("l", "" + AppConst.TOP_9);
            
            RequestWS ws = new RequestWS();
            String resultJson = ws.request(context, reqData, url);
            Message resultMsg = new Message();
            MsgWrapper.wrap(resultJson, resultMsg);
            topSearchesHandler.sendMessage(resultMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    JSONArray topSearchesList = null;
    /**
     * Keeps the parsed array so later dialog openings can reuse it. A null or empty string leaves
     * the previous list unchanged, and a parse failure is ignored.
     */
    private void parseTopSearchesItems(Bundle data) {
        String topSearchesJson = data.getString(AppConst.RESULT_LIST);
        //list items
        if (!Utils.isNullOrEmpty(topSearchesJson)) {
            try {
                topSearchesList = new JSONArray(topSearchesJson);
                showTopSearches();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Does nothing until the search dialog exists. The JSON entries are copied into id/keyword
     * maps for the grid adapter.
     */
    private void showTopSearches() {
        if (searchDialogView == null) {
            return;
        }
        final LinearLayout topSearchesBox0 = (LinearLayout) searchDialogView.findViewById(R.id.topSearches);
        final GridView topSearchesBox = (GridView) searchDialogView.findViewById(R.id.topSearchesBox);
        try{
            final List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
            for(int i=0;i<topSearchesList.length(); i++){
                JSONObject item = (JSONObject) topSearchesList.get(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", item.get("id"));
                map.put("keyword", item.get("keyword"));
                listitem.add(map);
            }
            topSearchesBox.setAdapter(new TopSearchesAdapter(this.context, listitem));
            // The click listener captures listitem, so a grid position maps straight back to its
            // keyword. The tap stores the keyword, cancels the dialog and reloads the list.
            topSearchesBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listparent, View view, int pos, long id) {
                    String keyword = "" + listitem.get(pos).get("keyword");
                    searchByKeyword = keyword;
                    searchDialogView.cancel();
                    loadTabResults();
                }
            });
            // The top-searches section is only made visible when the list has at least one entry.
            if (topSearchesList.length() > 0) {
                topSearchesBox0.setVisibility(View.VISIBLE);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Each check row keeps its state in its own tag: an empty tag means off and "on" means on. A
     * tap flips the tag and swaps the check icon to match.
     */
    private void popupFilterDialog() {
        final String priceType_OnVal = "on";
        final String isDigital_OnVal = "on";
        if (filterDialogView == null) {
            LayoutInflater localInflater = LayoutInflater.from(context);
            View view = localInflater.inflate(R.layout.common_search_filter, null);
            
            filterDialogView = new TransparentDialog(context, view);
            
            RelativeLayout filterByOfferBox = (RelativeLayout) view.findViewById(R.id.filterByOfferBox);
            filterByOfferBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String v1 = (String) v.getTag();
                    ImageView filterByOfferCheck = (ImageView) v.findViewById(R.id.filterByOfferCheck);
                    if (Utils.isNullOrEmpty(v1)) {
                        v.setTag(priceType_OnVal);
                        filterByOfferCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
                    } else {
                        v.setTag("");
                        filterByOfferCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
                    }
                }
            });
            
            RelativeLayout filterByCheckBox = (RelativeLayout) view.findViewById(R.id.filterByCheckBox);
            filterByCheckBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String v1 = (String) v.getTag();
                    ImageView filterByCheckBoxCheck = (ImageView) v.findViewById(R.id.filterByCheckBoxCheck);
                    if (Utils.isNullOrEmpty(v1)) {
                        v.setTag(isDigital_OnVal);
                        filterByCheckBoxCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
                    } else {
                        v.setTag("");
                        filterByCheckBoxCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
                    }
                }
            });
            
            // If a category was already chosen through the base picker, its name is shown when the
            // dialog is first built.
            final TextView categoryPicked = (TextView) view.findViewById(R.id.categoryPicked);
            if (!Utils.isNullOrEmpty(radioCatName)) {
                categoryPicked.setText(radioCatName);
            }
            
            final ImageView pickCategory = (ImageView) view.findViewById(R.id.pickCategory);
            pickCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap only starts the category fetch, which fills catsJSONArray
                    // through catRespHandler. The picker opens from the cached array on a later
                    // tap.
                    if (catsJSONArray == null) {
                        PullCatThread pullCatThread = new PullCatThread();
                        pullCatThread.start();
                    } else {
                        pickRadioCatsData(catsJSONArray);
                    }
                }
            });
            
            ImageView unpickCategory = (ImageView) view.findViewById(R.id.unpickCategory);
            unpickCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores the pick icon and the default label, and clears both the base
                    // class's chosen category and the label's tag, so confirm then clears the
                    // filter.
                    pickCategory.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    categoryPicked.setText(getResources().getString(R.string.browse_by_category));
                    radioCatId = null;
                    radioCatName = null;
                    categoryPicked.setTag(null);
                }
            });
            
            Button confirmFilter = (Button) view.findViewById(R.id.confirmFilter);
            confirmFilter.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // setRadioCatData stores the chosen category id in this label's tag. A null or
                    // empty tag clears the category filter.
                    String selectedCategoryId = (String) categoryPicked.getTag();
                    if (Utils.isNullOrEmpty(selectedCategoryId) ) {
                        filterByCategory = "";
                    } else {
                        filterByCategory = selectedCategoryId;
                    }
                    
                    filterDialogView.cancel();
                    loadTabResults();
                }
            });
            TextView closePopup = (TextView) view.findViewById(R.id.closePopup);
            closePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterDialogView.dismiss();
                }
            });
        }

        if (!filterDialogView.isShowing()) {
            filterDialogView.show();
        }
    }
    
    /**
     * Copies the base class's radioCatName and radioCatId into the filter dialog's label text and
     * tag, then swaps the pick icon for the unpick icon. It reads from filterDialogView, so that
     * dialog must already have been built.
     */
    @Override
    protected void setRadioCatData() {
        TextView categoryPicked = (TextView) filterDialogView.findViewById(R.id.categoryPicked);
        if (!Utils.isNullOrEmpty(radioCatName)) {
            categoryPicked.setText(radioCatName);
            categoryPicked.setTag(radioCatId);
        }
        
        ImageView pickCategory = (ImageView) filterDialogView.findViewById(R.id.pickCategory);
        pickCategory.setVisibility(View.GONE);
        ImageView unpickCategory = (ImageView) filterDialogView.findViewById(R.id.unpickCategory);
        unpickCategory.setVisibility(View.VISIBLE);
    }
    
    /**
     * Sends a plain-text share of the download guidance followed by the APK link under
     * LesConst.WEBSITE_ROOT. The same text goes into subject, text and sms_body. If starting the
     * chooser throws, only the trace is printed.
     */
    private void shareTo(Drawable drawable){
        String goMarket = getResources().getString(R.string.app_download_guidance);
        String shareMsg = goMarket + LesConst.WEBSITE_ROOT + "apps/Together.apk";

        Intent localIntent = new Intent(Intent.ACTION_SEND);
        
        localIntent.putExtra(Intent.EXTRA_SUBJECT, shareMsg);
        localIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        localIntent.putExtra("sms_body", shareMsg);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        localIntent.putExtra("Kdescription", shareMsg);
        localIntent.setType("text/plain");
        
        try {
            startActivity(Intent.createChooser(localIntent, "分享至"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String tabLevel = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tx_center);
        mainPageView = (RelativeLayout) findViewById(R.id.mainPage);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        topTabsBoxView = (LinearLayout) findViewById(R.id.topTabsBox);
        tabDiscoverView = (TextView) findViewById(R.id.tabDiscover);
        tabDiscoverView.setOnClickListener(activityListener);
        tabFollowView = (TextView) findViewById(R.id.tabFollow);
        tabFollowView.setOnClickListener(activityListener);
        
        tabShopView = (TextView) findViewById(R.id.tabShop);
        tabShopView.setOnClickListener(activityListener);
        tabSellView = (TextView) findViewById(R.id.tabSell);
        tabSellView.setOnClickListener(activityListener);
        tabBuyView = (TextView) findViewById(R.id.tabBuy);
        tabBuyView.setOnClickListener(activityListener);
        switchTabBoxView = (LinearLayout) findViewById(R.id.switchTabBox);
        switchTabBoxView.setOnClickListener(activityListener);
        switchTabView = (TextView) findViewById(R.id.switchTab);
        iSearchView = (ImageView) findViewById(R.id.iSearch);
        iSearchView.setOnClickListener(activityListener);
        
        iPostView = (ImageView) findViewById(R.id.iPost);
        iPostView.setOnClickListener(activityListener);
        
        fixedTabsBoxWrapperView = (FrameLayout) findViewById(R.id.fixedTabsBoxWrapper);
        fixedTabsInnerBoxView = (LinearLayout) findViewById(R.id.fixedTabsInnerBox);
        fixedDefaultTabView = (TextView) findViewById(R.id.fixedDefaultTab);
        fixedDefaultTabView.setOnClickListener(activityListener);
        
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        listViewView = getListView();
        // The header holds the categories grid and is always list position 0, which the paging
        // arithmetic in onScrollStateChanged relies on.
        headerView =  getLayoutInflater().inflate(R.layout.home_header_view, null );
        listViewView.addHeaderView(headerView);
        categoriesGridView = (GridView) headerView.findViewById(R.id.categoriesGrid);
        
        // The footer's spinner animation is started once here. The footer's visibility is what
        // moreResultsHandler and loadMore toggle while a page loads.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation localAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
        loadingImg.startAnimation(localAnimation);
        
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
        
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        String privacy = Utils.readTxtFile("privacy.together.ini");
        Utils.isNullOrEmpty(privacy);
        
        // Handles the first page load. The loading box is hidden either way; on failure the page
        // is still shown, with a connection message in the failure box.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    
                    int resultCode = msg.what;
                    Bundle data = msg.getData();
                    if (resultCode == LesConst.YES) {
                        readInitialResults(data);
                    } else {
                        showPage();
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // Handles reloads started by loadTabResults and closes the progress dialog that method
        // opened, before the reply is read.
        tabRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    int resultCode = msg.what;
                    Bundle data = msg.getData();
                    if (resultCode == LesConst.YES) {
                        readTabResults(data);
                    } else {
                        Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // Clears loading and hides the footer before checking the result, so a failed page can be
        // retried by scrolling again.
        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    
                    int resultCode = msg.what;
                    Bundle data = msg.getData();
                    if (resultCode == LesConst.YES) {
                        String resultList = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(resultList)) {
                            listMoreItems(resultList);
                            adapter.notifyDataSetChanged();
                            // Scrolls back near the old position after the append. For example,
                            // with visibleLastIndex 12 and visibleItemCount 8, the list is set to
                            // position 6.
                            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
                        }
                    } else {
                        Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        topSearchesHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int resultCode = msg.what;
                    Bundle data = msg.getData();
                    if (resultCode == LesConst.YES) {
                        parseTopSearchesItems(data);
                    }
                } catch (Exception e) {
                }
            }
        };
        
        // Saves the raw category JSON to a cache file, where fillCats falls back to it when given
        // an empty string. The array is kept in catsJSONArray and the category tabs are rebuilt
        // from it.
        catRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int resultCode = msg.what;
                    Bundle data = msg.getData();
                    if (resultCode == LesConst.YES) {
                        String allCatsJson = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(allCatsJson)) {
                            String cats_cache = "cats_cache.together.ini";
                            Utils.saveFile(cats_cache, allCatsJson);
                        }
                        try {
                            catsJSONArray = new JSONArray(allCatsJson);
                            fillCats(allCatsJson);
                        } catch (Exception e) {
                            Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(TxCenterActivity.this.context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        PullThread pullThread = new PullThread();
        pullThread.start();
        PullCatThread pullCatThread = new PullCatThread();
        pullCatThread.start();
    }
    
    /**
     * Keeps only the categories that Utils.filterModeCats selects for AppConst.TASK. All strip
     * children except the default tab are removed first, so a rebuild never leaves duplicate tabs.
     * Each new tab carries its category JSON as a tag. Any exception is shown as a long toast with
     * its message.
     */
    private void fillCatsArr(JSONArray catsJSONArray) {
        try {
            if (catsJSONArray == null) {
                catsJSONArray = new JSONArray();
            }

            JSONArray catsJSONArray0 = new JSONArray();
            Utils.filterModeCats(catsJSONArray, catsJSONArray0, AppConst.TASK);
            int catsJSONArrayLen0 = catsJSONArray0.length();
            
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            JSONObject catJsonObj = null;
            
            // Views are collected first and removed afterwards, because removing them during the
            // index loop would shift the children still to be checked.
            List<View> viewsToRemove = new ArrayList<>();
            int childCount = fixedTabsInnerBoxView.getChildCount();
            for (int i1 = 0; i1 < childCount; i1++) {
                View chView = fixedTabsInnerBoxView.getChildAt(i1);
                if (chView != null
                        && fixedTabsInnerBoxView.getChildAt(i1).getId() != R.id.fixedDefaultTab) {
                    viewsToRemove.add(fixedTabsInnerBoxView.getChildAt(i1));
                }
            }
            if (viewsToRemove.size() > 0) {
                for (int i2 = 0; i2 < viewsToRemove.size(); i2++) {
                    fixedTabsInnerBoxView.removeView(viewsToRemove.get(i2));
                }
            }
            for (int i = 0; i < catsJSONArrayLen0; i++) {
                catJsonObj = catsJSONArray0.getJSONObject(i);
                View innerTabView = layoutInflater.inflate(R.layout.home_fixed_tab_item, null);
                TextView tabInnerItem = (TextView) innerTabView.findViewById(R.id.tabInnerItem);
                tabInnerItem.setText(catJsonObj.getString("name"));
                tabInnerItem.setTag(catJsonObj);
                tabInnerItem.setOnClickListener(activityListener);
                fixedTabsInnerBoxView.addView(innerTabView);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * An empty argument makes it read the cached file instead. A parse failure is silently
     * ignored, leaving the strip as it was.
     */
    private void fillCats(String catsLis) {
        String cats_cache = "cats_cache.together.ini";
        if(Utils.isNullOrEmpty(catsLis)){
            catsLis = Utils.readFile(cats_cache);
        }

        JSONArray catsJSONArray = null;
        try {
            catsJSONArray = new JSONArray(catsLis);
            fillCatsArr(catsJSONArray);
        } catch (Exception e) {
        }
    }
    
    /**
     * Stores the time 30 minutes from now as the next category refresh. For example, 10:15:00 is
     * stored as the same date at 10:45:00 in yyyy-MM-dd HH:mm:ss form.
     */
    private void updateCatsCache() {
        Date currentDate = new Date();
        Date after30m = Utils.minuteAfter(currentDate, 30);
        String nextUpdDateStr = Utils.formatDate(after30m, "yyyy-MM-dd HH:mm:ss");
        Utils.saveFile("next_cats_update.together.ini", nextUpdDateStr);
    }
    
    /**
     * Runs on a worker thread and builds a fresh request from the current query fields. With
     * tabType SELL it sends trade_type=SELL; with "all" it sends filter_type=all. s is the row
     * offset and l the page size LesConst.TOP_10. When quality.together.ini has content, it is
     * sent as is_digital. On an exception the trace is printed and msg is left as it was.
     */
    private void pullData(Message msg, int s) {
        try {
            String url = LesConst.WEB_SERVICE_ROOT + "/app/search";
            Map<String, String> reqData = new HashMap<>();
            if (!Utils.isNullOrEmpty(filterByCategory)) {
                reqData.put("filter_by_category", "" + filterByCategory);
            }
            if (!Utils.isNullOrEmpty(searchByKeyword)) {
                reqData.put("filter_by_keyword", "" + searchByKeyword);
            }
            if(!(AppConst.SELL.equalsIgnoreCase(tabType) || AppConst.BUY.equalsIgnoreCase(tabType))) {
                if (!Utils.isNullOrEmpty(tabType)) {
                    reqData.put("filter_type", "" + tabType);
                }
            } else {
                reqData.put("trade_type", "" + tabType);
            }
            String digitalFilter = Utils.readFile("quality.together.ini");
            if (!Utils.isNullOrEmpty(digitalFilter)) {
                reqData.put("is_digital", "" + digitalFilter);
            }
            reqData.put("product_type", AppConst.TASK);
            
            reqData.put("s", "" + s);
            reqData.put("l", "" + LesConst.TOP_10);
            
            RequestWS ws = new RequestWS();
            String resultJson = ws.request(context, reqData, url);
            MsgWrapper.wrap(resultJson, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Resets the paging flags so the new query can page from its start. The worker thread starts
     * before the progress dialog is created; tabRespHandler later cancels whatever dialog
     * progressDialog then refers to.
     */
    private void loadTabResults() {
        hasMore = true;
        loading = false;
        
        PullTabThread pullThread = new PullTabThread();
        pullThread.start();
        
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
        progressDialog.show();
    }
    
    private void showPage() {
        mainPageView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Asks for up to AppConst.TOP_100 categories for AppConst.APP_ID, adding is_digital the same
     * way pullData does.
     */
    private void pullCatData(Message msg) {
        try{
            String url = LesConst.WEB_SERVICE_ROOT + "/navcategories";
            Map<String, String> reqData = new HashMap<>();
            String digitalFilter = Utils.readFile("quality.together.ini");
            if (!Utils.isNullOrEmpty(digitalFilter)) {
                reqData.put("is_digital", "" + digitalFilter);
            }
            reqData.put("mode", "" + AppConst.APP_ID);
            reqData.put("l", "" + AppConst.TOP_100);

            RequestWS ws = new RequestWS();
            String resultJson = ws.request(context, reqData, url);
            MsgWrapper.wrap(resultJson, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches the first page at offset 0 for the initial load; the reply goes to respHandler.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }
    
    /**
     * Makes the same request as PullThread, but the reply goes to tabRespHandler, which closes the
     * progress dialog and does not write the cache.
     */
    class PullTabThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            tabRespHandler.sendMessage(msg);
        }
    }
    
    /**
     * Fetches the category list; the wrapped reply goes to catRespHandler.
     */
    class PullCatThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullCatData(msg);
            catRespHandler.sendMessage(msg);
        }
    }
    
    /**
     * loadTopSearches posts its own message, so this thread only needs to call it.
     */
    class PullTopSearchesThread extends Thread {
        public void run() {
            loadTopSearches();
        }
    }
    
    /**
     * The refresh button opens TabMainActivity on "tab0" rather than fetching again inside this
     * screen.
     */
    @Override
    protected void reloadPage() {
        Bundle bundle = new Bundle();
        bundle.putString("tab", "tab0");
        
        Intent intent = new Intent(context, TabMainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    /**
     * Only the initial load writes the results cache and makes the main page visible.
     */
    private void readInitialResults(Bundle data) {
        itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        String popularProList = data.getString(AppConst.RESULT_LIST);
        fillListResults(popularProList, true);
        showPage();
    }
    
    private void readTabResults(Bundle data) {
        itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        String popularProList = data.getString(AppConst.RESULT_LIST);
        fillListResults(popularProList, false);
    }
    
    /**
     * Empties the old adapter first, so stale rows are not shown while the new list is built. A
     * null list shows the no-data state. The cache key is tabType followed by the time to the
     * minute, so a reload of the same tab within the same minute overwrites that entry.
     */
    private void fillListResults(String popularProList, boolean saveCache) {
        if (adapter != null) {
            adapter.setItemArr(null);
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }
        if (popularProList != null) {
            listResults(popularProList);
        } else {
            showNoResults();
        }
        if (saveCache) {
            Date currentDate = new Date();
            String currentDateStr = Utils.formatDate(currentDate, "yyyy-MM-dd HH:mm");
            SharedPreferences sharedPreferences = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(tabType + currentDateStr, popularProList).commit();
        }
    }
    
    /**
     * A new adapter is built on every reload rather than reused, and initAdapter decides hasMore
     * from the first page's size.
     */
    private void listResults(String popularProList) {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }
        initAdapter(popularProList);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * A page shorter than LesConst.TOP_10 is the last one; for example, a reply of 7 rows sets
     * hasMore to false. An empty or null reply shows the no-data state before the adapter is
     * built.
     */
    private void initAdapter(String resultJson) {
        try{
            JSONArray resultJSONArray = null;
            if (resultJson != null) {
                resultJSONArray = new JSONArray(resultJson);
            }
            if (resultJSONArray == null || resultJSONArray.length() == 0) {
                showNoResults();
            } else {
                hideNoResults();
            }
            adapter = new ProductListRowAdapter(context, R.layout.product_item_row, resultJSONArray, commonActivityListener);
            if (resultJSONArray.length() < LesConst.TOP_10) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The refresh icon becomes a non-clickable warning icon, so an empty result cannot trigger the
     * refresh action.
     */
    private void showNoResults() {
        refreshBtnView.setImageResource(R.drawable.icon_warn);
        refreshBtnView.setVisibility(View.VISIBLE);
        refreshBtnView.setClickable(false);
        loadFailedTextView.setText(getResources().getString(R.string.noData));
        loadFailedBoxView.setVisibility(View.VISIBLE);
    }
    
    private void hideNoResults() {
        refreshBtnView.setClickable(true);
        loadFailedBoxView.setVisibility(View.GONE);
    }
    
    /**
     * Appends the new rows directly into the array the adapter already holds; the caller then
     * calls notifyDataSetChanged. A short page ends paging.
     */
    private void listMoreItems(String popularProList) {
        try {
            JSONArray newListJSONArray = new JSONArray(popularProList);
            JSONArray arrayTmp = adapter.getItemArr();
            for (int i = 0; i < newListJSONArray.length(); i++) {
                JSONObject item = newListJSONArray.getJSONObject(i);
                arrayTmp.put(item);
            }
            if (newListJSONArray.length() < LesConst.TOP_10) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hides the header once the last visible position passes 6. For example, first visible 3 with
     * 5 visible gives a last index of 7, which is past 6, so the header is hidden.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = (firstVisibleItem + visibleItemCount - 1);
        
        int hidePosition = 6;
        
        if (hidePosition < visibleLastIndex) {
            headerView.setVisibility(View.INVISIBLE);
        } else if (visibleLastIndex <= hidePosition) {
            headerView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Adapter count plus one, which is the footer's position once the header at 0 is counted.
        // With 10 rows, the header is at 0, the rows at 1 to 10 and the footer at 11.
        int itemsLastIndex = adapter.getCount() - 1 + 1 + 1;
        
        // A page is requested only when scrolling has stopped with the footer as the last visible
        // row and no request is already running. The next offset is the number of rows already
        // loaded.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex && !loading) {
            loadMore(adapter.getCount());
            loading = true;
        }
    }
    
    /**
     * Fetches only while the offset is below the server total and the last page was full. For
     * example, with itemCount 25 and start 20, it requests s=20; with start 30 it clears loading
     * and fetches nothing.
     */
    public void loadMore(final int start) {
        if (start < itemCount && hasMore) {
            loadMoreView.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg, start);
                    moreResultsHandler.sendMessage(msg);
                }
            }.start();
        } else {
            loading = false;
        }
    }
    
    /**
     * Html.ImageGetter returns null at once and loads the image in an AsyncTask. When a drawable
     * arrives, it is passed to shareTo.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context c;
        TextView textView;
        
        public URLImageGetter(Context c, TextView textView) {
            this.c = c;
            this.textView = textView;
        }
        
        @Override
        public Drawable getDrawable(String source) {
            new ImageGetterAsyncTask().execute(source);
            return null;
        }
        
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            @Override
            protected void onPostExecute(Drawable result) {
                if(result != null){
                    shareTo(result);
                }
            }
            
            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }
            
            /**
             * Returns null if opening, decoding or converting the image fails. Otherwise the image
             * is scaled down to fit the default bounds while keeping its aspect ratio. For
             * example, a 2160x1000 image in a 1080x810 box gives ratios 2.0 and about 1.23; the
             * larger one, 2.0, wins, so the image becomes 1080x500.
             */
            public Drawable fetchDrawable(String urlString) {
                Drawable drawable = null;
                try {
                    URL url = new URL(urlString);
                    InputStream is = url.openStream();
                    
                    Drawable d = Drawable.createFromResourceStream(c.getResources(), null, is, "", null);
                    Bitmap bitmap = ImageUtil.drawableToBitmap(d);
                    maxZoom(bitmap);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                } catch (Exception e) {
                    return null;
                }

                Rect rect = getDefaultImageBounds(c);
                int newImageWidth = rect.width();
                int newImageHeight = rect.height();

                double widthThan = drawable.getIntrinsicWidth()/((double)newImageWidth);
                double heightThan = drawable.getIntrinsicHeight()/((double)newImageHeight);
                
                double max = widthThan > heightThan ? widthThan : heightThan;
                // Clamping the ratio at 1 keeps images that are smaller than the box at their own
                // size instead of enlarging them.
                if(max<1){
                    max = 1;
                }
                int newWidth = (int) (drawable.getIntrinsicWidth()/max);
                int newHeight = (int) (drawable.getIntrinsicHeight()/max);
                drawable.setBounds(0, 0, newWidth, newHeight);
                return drawable;
            }
        }
        
        /**
         * 以屏幕宽度和 4:3 的比例得到默认图片区域
         * @param c
         * @return
         */
        public Rect getDefaultImageBounds(Context c) {
            // The context must be an Activity, because its window manager is used to read the
            // display width.
            int defaultWidth = ((Activity) c).getWindowManager().getDefaultDisplay().getWidth();
            // For example, a width of 1080 gives a height of 810.
            int defaultHeight = defaultWidth * 3 / 4;
            Rect rect = new Rect(0, 0, defaultWidth, defaultHeight);
            return rect;
        }
    }
    
}
