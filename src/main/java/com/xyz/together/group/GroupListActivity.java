/*
 * Shows a pageable, filterable list of circles fetched from the web service, and lets the user
 * open a circle or apply to join it. Each network call runs on a short-lived worker thread. The
 * thread fills a Message through MsgWrapper and sends it to one of the Handler fields built in
 * onCreate, and that handler updates the views. The filter fields, the keyword and the start
 * offset go into every list request, so tab clicks and searches must set those fields before
 * starting a pull. Tab results are cached in SharedPreferences under a key built from the filters,
 * the keyword and the current minute.
 */
package com.xyz.together.group;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.PrivateCircleBrowseAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.group.GroupSettingsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own scroll listener: onScroll records the last visible position, and
 * onScrollStateChanged uses it to fetch the next page when the footer is reached while idle.
 */
public class GroupListActivity extends ListActivityBase implements AbsListView.OnScrollListener {

    /**
     * Kept as a field so the anonymous handlers, listeners and threads can reach the activity as a
     * Context without qualifying this.
     */
    private final Context context = this;
    /**
     * Replaced by initAdapter on every full reload, and appended to by listCircles when more pages
     * arrive; null until the first page is parsed.
     */
    private PrivateCircleBrowseAdapter adapter;
    private ListView listViewView;
    private LinearLayout resultListBoxView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private Handler respHandler;
    private Handler catsRespHandler;
    /**
     * Receives appended pages from loadMore; it resets loading and hides the footer before
     * anything else, so a failed page does not block later attempts.
     */
    private Handler moreCirclesHandler;
    private Handler tabRespHandler;
    private Handler joinCircleHandler;
    private View loadMoreView;
    public Dialog progressDialog;
    /**
     * Position of the last visible row as computed in onScroll; the footer row counts, which is
     * why onScrollStateChanged compares it with getCount().
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    /**
     * Cleared by listCircles once a page comes back shorter than DEFAULT_LIST_SIZE, and set again
     * by loadTabResults for a new query.
     */
    private boolean hasMore = true;
    /**
     * Guards against starting a second load-more request while one is in flight.
     */
    private boolean loading = false;
    private RelativeLayout backBtnBoxView;
    private ImageView refreshBtnView;
    private TextView browseAllView;
    /**
     * Total number of matching circles reported by the server; loadMore stops once the next start
     * offset reaches it.
     */
    private int itemCount = 0;
    private LinearLayout tabsInnerBoxView;
    private TextView squareTabView;
    private TextView studyRoomTabView;
    private LinearLayout postNewBoxView;
    private LinearLayout commonSearchIconBoxView;
    private EditText searchInpView;
    private LinearLayout resultsEmptyBoxView;
    /**
     * Search text, trimmed; sent as "keyword" and also part of the tab cache key, so a search
     * changes which cached tab results can be reused.
     */
    private String keyword = "";
    private String filterByCat = "";
    private String filterByNearby = "";
    /**
     * The list query puts this under "filter_by". If filterByNearby is also non-empty, it
     * overwrites the same key, so the nearby filter wins.
     */
    private String filterType = "";
    /**
     * Used as a set of circle ids whose join request the server accepted in this session; the key
     * and value are the same id.
     */
    Map<String, String> subscribeMap = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views looked up below must exist in this layout, because each result is cast and
        // most get a listener straight away.
        this.setContentView(R.layout.activity_circle_list);

        this.getIntent();

        this.backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
        this.backBtnBoxView.setOnClickListener(activityListener);

        this.commonSearchIconBoxView = (LinearLayout) this.findViewById(R.id.commonSearchIconBox);
        this.commonSearchIconBoxView.setOnClickListener(activityListener);

        this.searchInpView = (EditText) this.findViewById(R.id.searchInp);

        this.postNewBoxView = (LinearLayout) this.findViewById(R.id.postNewBox);
        this.postNewBoxView.setOnClickListener(activityListener);

        this.dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.resultListLoadingBox);

        // tabs
        this.tabsInnerBoxView = (LinearLayout) this.findViewById(R.id.tabsInnerBox);

        // -- square_tab
        this.squareTabView = (TextView) this.findViewById(R.id.squareTab);
        this.squareTabView.setOnClickListener(this.activityListener);
        // The square tab starts out highlighted as the selected tab, matching the unfiltered first
        // pull.
        this.squareTabView.setTextColor(getResources().getColor(R.color.app_color));
        this.squareTabView.getPaint().setFakeBoldText(true);

        // -- study_room_tab
        this.studyRoomTabView = (TextView) this.findViewById(R.id.studyRoomTab);
        this.studyRoomTabView.setOnClickListener(this.activityListener);

        // -- load failed
        this.loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        this.loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
        this.refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
        this.refreshBtnView.setOnClickListener(this.activityListener);

        // -- results nav
        this.browseAllView = (TextView) this.findViewById(R.id.browseAll);
        this.browseAllView.setOnClickListener(this.activityListener);

        // -- result list
        this.resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);

        this.listViewView = this.getListView();
        this.listViewView.setSelector(R.drawable.transparent_bg);
        this.listViewView.setOnItemClickListener(itemClickListener);
        // The load-more footer takes the position right after the last data row. That is why
        // onScrollStateChanged treats adapter.getCount() as the last index rather than getCount()
        // - 1.
        this.loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        this.listViewView.addFooterView(loadMoreView);
        this.listViewView.setOnScrollListener(this);

        // -- results empty
        this.resultsEmptyBoxView = (LinearLayout) this.findViewById(R.id.resultsEmptyBox);

        // -- pull data
        this.respHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // The loading box is hidden whatever the outcome, before the result is
                    // checked.
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int resultValue = msg.what;
                    Bundle bundle = msg.getData();
                    if (resultValue == LesConst.YES) {// success
                        // A missing or non-numeric count becomes 0. loadMore then refuses every
                        // further page, because no start offset is below 0.
                        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT), 0);

                        String circles = bundle.getString(AppConst.RESULT_LIST);
                        if (Utils.isNullOrEmpty(circles)) resultsEmptyBoxView.setVisibility(View.VISIBLE);
                        initAdapter(circles);
                        setListAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        // A non-success reply shows the connection-unavailable text. An exception
                        // while building the list shows the data-unloaded text instead.
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        (new PullThread()).start();

        // Rebuilds the category tabs from a category list: the old category tabs are removed, and
        // the fixed subscribe, recommend and nearby tabs are kept.
        this.catsRespHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int resultValue = msg.what;
                    Bundle bundle = msg.getData();
                    if (resultValue == LesConst.YES) {// success
                        String catsStr = bundle.getString(AppConst.RESULT_LIST);
                        if (Utils.isNullOrEmpty(catsStr)) {
                            return;
                        }
                        // Views to remove are collected first and removed afterwards. Removing
                        // inside the index loop would shift later children down and skip some of
                        // them.
                        List<View> visibleTagViews = new ArrayList<View>();
                        int visibleTagViewsCount = tabsInnerBoxView.getChildCount();
                        for (int i = 0; i < visibleTagViewsCount; i++) {
                            if (tabsInnerBoxView.getChildAt(i) == null) continue;
                            if (tabsInnerBoxView.getChildAt(i).getId() != R.id.subscribeTab
                                    && tabsInnerBoxView.getChildAt(i).getId() != R.id.recommendTab
                                    && tabsInnerBoxView.getChildAt(i).getId() != R.id.nearbyTab) visibleTagViews
                                    .add(tabsInnerBoxView.getChildAt(i));
                        }
                        if (visibleTagViews.size() > 0) {
                            for (int i = 0; i < visibleTagViews.size(); i++) {
                                tabsInnerBoxView.removeView(visibleTagViews.get(i));
                            }
                        }

                        JSONArray catsArr = new JSONArray(catsStr);
                        JSONArray visibleCatsArr = new JSONArray();
                        // Utils.filterModeCats copies the categories to be shown from catsArr into
                        // visibleCatsArr; only those become tabs.
                        Utils.filterModeCats(catsArr, visibleCatsArr, null);
                        if (visibleCatsArr.length() > 0) {
                            for (int i = 0; i < visibleCatsArr.length(); i++) {
                                try {
                                    JSONObject catObj = (JSONObject) visibleCatsArr.get(i);
                                    // A category with no name or id makes getString or getLong
                                    // throw, and a null conversion is skipped by the check below;
                                    // either way, only that tab is dropped.
                                    String text = Utils.toStringValue(catObj.getString("name"), null);
                                    String value = Utils.toStringValue(catObj.getLong("id"), null);
                                    if (text == null || value == null) continue;

                                    TextView tagTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab_item,
                                            null);
                                    tagTextView.setText(text);
                                    // The tab's tag carries the category id as a string, to be
                                    // read back when that tab is clicked.
                                    tagTextView.setTag(value);
                                    tagTextView.setOnClickListener(activityListener);
                                    tabsInnerBoxView.addView(tagTextView);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                } catch (Exception e) {}
            }
        };

        // -- tab
        this.tabRespHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int resultValue = msg.what;
                    Bundle bundle = msg.getData();
                    if (resultValue == LesConst.YES) {// success
                        // Unlike the first pull, a tab result replaces the current list and is
                        // also written to the tab cache.
                        readTabResults(bundle);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // -- more
        this.moreCirclesHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    int resultValue = msg.what;
                    Bundle bundle = msg.getData();
                    if (resultValue == LesConst.YES) {// success
                        String circles = bundle.getString(AppConst.RESULT_LIST);
                        if (Utils.isNullOrEmpty(circles)) return;

                        // New rows are appended to the existing adapter's array, so the adapter
                        // must already exist from the first page.
                        listCircles(circles);
                        adapter.notifyDataSetChanged();
                        // Keeps the view near where the user was. Example: the footer at 20 with 6
                        // rows visible means the top row was 15, and selection 20 - 6 + 2 = 16
                        // puts the next row at the top.
                        listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // -- apply
        this.joinCircleHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int resultValue = msg.what;
                    Bundle bundle = msg.getData();
                    if (resultValue == LesConst.YES) {// success
                        // The circle id is read from the reply bundle under "item_id" and
                        // recorded, so a second tap on the same circle's join button is refused
                        // locally.
                        String circleId = bundle.getString("item_id");// set post flag
                        subscribeMap.put(circleId, circleId);
                        popupConfirmWindow(getResources().getString(R.string.subscribe_posted_and_wait));
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.data_unloaded),

                    Toast.LENGTH_SHORT).show();
                }
            }
        };

    }

    /**
     * Blocking network call, so it runs only on worker threads. It fills msg through MsgWrapper.
     * If any step throws, the trace is printed and msg is sent unfilled.
     */
    private void pullData(Message msg, int start) {
        try {

            Map<String, String> params = new HashMap<String, String>();

            if (!Utils.isNullOrEmpty(this.filterType)) params.put("filter_by", "" + this.filterType);

            if (!Utils.isNullOrEmpty(this.filterByNearby)) params.put("filter_by", "" + this.filterByNearby);

            if (!Utils.isNullOrEmpty(this.filterByCat)) params.put("cat_id", "" + this.filterByCat);
            if (!Utils.isNullOrEmpty(this.keyword)) params.put("keyword", "" + this.keyword);
            params.put("mode", "" + AppConst.APP_ID);
            // "s" is the zero-based offset of the first circle wanted and "l" is the page size.
            // Example: a start of 20 with a page size of 20 asks for items 20 to 39.
            params.put("s", "" + start);
            params.put("l", "" + LesConst.DEFAULT_LIST_SIZE);
            String responseText = (new RequestWS().request(this.context, params, LesConst.WEB_SERVICE_ROOT + "/circle/list"));
            MsgWrapper.wrap(responseText, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the category list for the tab row, with up to TOP_100 entries, and wraps the reply
     * into msg for catsRespHandler.
     */
    private void pullCatsData(Message msg) {
        try {

            Map<String, String> params = new HashMap<String, String>();

            // The contents of this local file, when non-empty, are sent as the "is_digital"
            // parameter to narrow the categories.
            String qualityStr = Utils.readFile("quality.together.ini");
            if (!Utils.isNullOrEmpty(qualityStr)) params.put("is_digital", "" + qualityStr);
            params.put("mode", "" + AppConst.APP_ID);
            params.put("l", "" + AppConst.TOP_100);
            String responseText = (new RequestWS().request(this.context, params, LesConst.WEB_SERVICE_ROOT + "/navcategories"));
            MsgWrapper.wrap(responseText, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets paging state for a new query before the fetch, so scrolling can page through the new
     * results from the start.
     */
    private void loadTabResults() {
        hasMore = true;
        loading = false;
        (new PullTabThread()).start();
    }

    /**
     * First-page fetch at offset 0; its result goes to respHandler, which builds the initial
     * adapter.
     */
    class PullThread extends Thread {

        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }

    }

    /**
     * Sends the category list to catsRespHandler, which rebuilds the category tabs.
     */
    class PullCatsThread extends Thread {

        @Override
        public void run() {
            Message msg = new Message();
            pullCatsData(msg);
            catsRespHandler.sendMessage(msg);
        }

    }

    /**
     * Same offset-0 fetch as PullThread, but its result goes to tabRespHandler, so it replaces the
     * list and refreshes the cache.
     */
    class PullTabThread extends Thread {

        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            tabRespHandler.sendMessage(msg);
        }

    }

    private void readTabResults(Bundle bundle) {
        // The one-argument toIntValue is used here, unlike the first pull, which supplies a
        // default of 0.
        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        this.fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
    }

    /**
     * Clears the current rows, then shows val as the new list, or a no-data message with a warning
     * icon when val is null. When isCached is true, val is stored under the current filter key for
     * reuse within the same minute.
     */
    private void fillListResults(String val, boolean isCached) {
        if (this.adapter != null) this.adapter.removeAllViews();
        if (this.adapter != null) this.adapter.notifyDataSetChanged();
        if (this.adapter != null) this.listViewView.invalidate();

        if (val != null) {
            this.listResults(val);
        } else {
            this.refreshBtnView.setImageResource(R.drawable.icon_warn);
            this.refreshBtnView.setVisibility(View.VISIBLE);
            this.loadFailedTextView.setText(this.getResources().getString(R.string.noData));
            this.loadFailedBoxView.setVisibility(View.VISIBLE);
        }

        if (isCached) {
            // The key includes the time to the minute, so a cached entry is found only if the same
            // filters and keyword are requested again within the same clock minute. In Java string
            // concatenation a null filterType becomes the text "null".
            String currentDate = Utils.formatDate(new java.util.Date(), "yyyy-MM-dd HH:mm");
            SharedPreferences settings = this.getSharedPreferences("group_tabs_results", 0);
            settings.edit().putString(this.filterType + this.filterByCat + this.keyword + currentDate, val).commit();
        }
    }

    /**
     * Builds a fresh adapter from the JSON text and scrolls back to the top, since the rows belong
     * to a new query.
     */
    private void listResults(String circles) {
        this.initAdapter(circles);
        this.setListAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        this.listViewView.scrollTo(0, 0);
    }

    /**
     * Parses the JSON array, shows the empty box when it has no entries and hides it otherwise,
     * then creates a new adapter. A parse error shows the exception message as a toast and leaves
     * the previous adapter in place.
     */
    private void initAdapter(String circles) {
        try {
            JSONArray circlesJArr = new JSONArray(circles);
            if (circlesJArr.length() == 0) {
                this.resultsEmptyBoxView.setVisibility(View.VISIBLE);
            } else {
                this.resultsEmptyBoxView.setVisibility(View.GONE);
            }
            this.adapter = new PrivateCircleBrowseAdapter(this.context, R.layout.private_circle_browse, circlesJArr,
                    this.activityListener);
            this.adapter.addViews();
        } catch (Exception ex) {
            Toast.makeText(this.context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends a page to the adapter's existing array. A page shorter than DEFAULT_LIST_SIZE marks
     * the end of the results; for example, 7 rows against a size of 20 clears hasMore.
     */
    private void listCircles(String circles) {
        if (Utils.isNullOrEmpty(circles)) return;
        try {
            JSONArray circlesJArr = new JSONArray(circles);
            for (int i = 0; i < circlesJArr.length(); i++) this.adapter.getItemArr().put(circlesJArr.get(i));
            if (circlesJArr.length() < LesConst.DEFAULT_LIST_SIZE) hasMore = false;
        } catch (Exception ex) {}
    }

    @Override
    public void onScroll(AbsListView view, final int first, final int visible, final int total) {
        visibleItemCount = visible;
        // Example: first visible position 10 with 6 rows visible gives a last index of 15.
        visibleLastIndex = first + visible - 1;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // Before the first page arrives, or after it failed, there is no adapter and nothing to page.
        if (this.adapter == null) return;
        // With 20 data rows the footer sits at position 20, so a load is triggered only when the
        // footer is the last visible row and scrolling has stopped.
        int lastIndex = this.adapter.getCount() - 1 + 1;// +1 is due to load more footer
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && this.loading == false) {
            loadMore(lastIndex);
            loading = true;
        }
    }

    /**
     * Starts the next page at offset start only while it is below the server's total and more
     * pages are expected. Example: with 45 results, starts of 20 and 40 are fetched and 60 is not.
     */
    public void loadMore(final int start) {
        if (start < this.itemCount && hasMore == true) {
            this.loadMoreView.setVisibility(View.VISIBLE);
            (new Thread() {

                @Override
                public void run() {
                    Message msg = new Message();
                    pullData(msg, start);
                    moreCirclesHandler.sendMessage(msg);
                }
            }).start();
        } else {
            this.loading = false;
        }
    }

    /**
     * Sends the join request on a worker thread with the circle's id as "item_id", and passes the
     * reply to joinCircleHandler. A JSON object without "id" is caught here and nothing is sent.
     */
    private void subscribeCircle(JSONObject obj) {
        try {
            final String circleId = obj.getString("id");
            (new Thread() {

                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("item_id", circleId);
                    String result = (new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT
                            + "/profile/circle/subscribecircle"));

                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    joinCircleHandler.sendMessage(msg);
                }

            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles every clickable view in the screen, including the row controls the adapter receives,
     * and branches on the clicked view's id. The itemLink and itemOpt views must carry their
     * circle JSONObject as a tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.postNewBox == v.getId()) {
                // Creating a group needs a logged-in user; otherwise the login popup is shown
                // instead.
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, GroupSettingsActivity.class);
                    startActivity(intent);
                } else popupLoginWindow(null);
            } else if (R.id.itemLink == v.getId()) {
                JSONObject circle = (JSONObject) v.getTag();
                try {
                    String circleId = circle.getString("id");
                    Bundle bundle = new Bundle();
                    bundle.putString("circle_id", "" + circleId);
                    Intent intent = new Intent(context, GroupActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (R.id.itemOpt == v.getId()) {
                JSONObject circle = (JSONObject) v.getTag();
                try {
                    // A circle with no profile_joined value throws here, and the click is ignored
                    // after printing the trace.
                    int isJoined = circle.getInt("profile_joined");
                    if (isJoined == 1) {
                        Toast.makeText(context, getResources().getString(R.string.you_already_joined), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    final String circleId = circle.getString("id");
                    if (subscribeMap.containsKey(circleId)) {
                        Toast.makeText(context, getResources().getString(R.string.you_already_applied), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    subscribeCircle(circle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (R.id.squareTab == v.getId() || R.id.studyRoomTab == v.getId()) {
                // Tab switches are ignored while the progress dialog is showing, so a pending
                // switch is not overlapped.
                if (progressDialog != null && progressDialog.isShowing()) return;
                filterByCat = "";
                // Each tab click resets the category, type and nearby filters. The square tab then
                // sets the type from its tag, and the study-room tab sets the nearby filter.
                filterType = null;
                filterByNearby = "";
                if (R.id.squareTab == v.getId()) filterType = (String) v.getTag();
                else if (R.id.studyRoomTab == v.getId()) filterByNearby = Utils.toStringValue(v.getTag());

                TextView selTextView = (TextView) v;
                selTextView.setTextColor(getResources().getColor(R.color.app_color));
                selTextView.getPaint().setFakeBoldText(true);

                // Every child of the clicked tab's parent is cast to TextView, so that container
                // must hold only TextViews. Each sibling other than the clicked tab is drawn in
                // light black and not bold.
                LinearLayout tabBoxView = (LinearLayout) v.getParent();
                int len = tabBoxView.getChildCount();
                for (int i = 0; i < len; i++) {
                    TextView tabTextView = (TextView) tabBoxView.getChildAt(i);
                    String tabValue = (String) tabTextView.getTag();
                    // reset tabs
                    if (R.id.squareTab == v.getId() || R.id.studyRoomTab == v.getId()) {
                        if (tabTextView.getId() == v.getId()) continue;
                    } else {
                        if (filterByCat.equals(tabValue)) continue;
                    }
                    tabTextView.setTextColor(getResources().getColor(R.color.light_black));
                    tabTextView.getPaint().setFakeBoldText(false);
                }

                String currentDate = Utils.formatDate(new java.util.Date(), "yyyy-MM-dd HH:mm");
                SharedPreferences settings = getSharedPreferences("group_tabs_results", 0);
                // A cached entry from the same minute is shown without a network call and is not
                // written again. Otherwise a fresh pull runs, and its result is cached.
                String cachedResults = settings.getString(filterType + filterByCat + keyword + currentDate, "");
                if (Utils.isNullOrEmpty(cachedResults)) {
                    loadTabResults();
                } else {
                    fillListResults(cachedResults, false);
                }
            } else if (R.id.commonSearchIconBox == v.getId()) {
                // An empty or blank search only focuses the input; otherwise the keyword is kept
                // for the next list request and for the cache key.
                keyword = searchInpView.getText().toString().trim();

                if (Utils.isNullOrEmpty(keyword)) {
                    searchInpView.requestFocus();
                    return;
                }
                loadTabResults();
            }
            // reload
            else if (R.id.refreshBtn == v.getId()) {
                // Refresh starts a new instance of this activity, which repeats the first pull
                // from offset 0 with empty filters.
                Intent intent = new Intent(context, GroupListActivity.class);
                startActivity(intent);
            }
        }

    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
            // The tapped row's tag is turned into a String and passed as "circle_id". A row
            // without a tag, such as the load-more footer, is ignored.
            if (v.getTag() == null) return;
            String circleId = v.getTag().toString();
            Bundle bundle = new Bundle();
            bundle.putString("circle_id", "" + circleId);
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtras(bundle);

            startActivity(intent);
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
    }
}
