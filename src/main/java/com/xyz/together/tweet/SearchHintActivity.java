/*
 * Shows the search entry screen for tweets: a text box, two tabs, and a grid of popular keywords
 * fetched from the web service. onCreate binds the views and then starts a PullThread, whose
 * loadNavItems call makes the network request off the UI thread and posts the result to
 * topSearchesHandler. The handler passes successful results to parseNavItems, which fills the
 * grid. Tapping a grid keyword or the search button opens SearchActivity with the keyword in "k"
 * and the incoming content_type passed through. The tab clicks only change searchType and the tab
 * styling.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHintActivity extends ActivityBase {

    private final Context context = this;

    private ImageView backBtnView;
    private TextView pageTitleView;
    private RelativeLayout checkoutBoxView;
    private ViewFlipper resultsBox4TopView;

    private TextView tabProductsView;

    private TextView tabPeopleView;
    private EditText searchInpView;

    private TopSearchesAdapter topSearchesAdapter;
    private Handler topSearchesHandler;
    private LinearLayout searchBtnBoxView;
    private TextView topSearchesHeaderView;
    private GridView topSearchesBoxView;

    /**
     * Switched between "tweets" and "people" by the two tab clicks; it starts as "tweets", which
     * is why the products tab is bolded in onCreate.
     */
    private String searchType = "tweets";
    private TextView topItemsTitleView;

    /**
     * Stays empty when there is no intent, but getStringExtra returns null when the intent lacks
     * "content_type", so this can become null; either way it is forwarded as-is to SearchActivity.
     */
    private String contentType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tweet_search_hint);

        Intent intent = getIntent();
        if (intent != null) {
            contentType = intent.getStringExtra("content_type");
        }

        // back
        backBtnView = findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        // page title
        pageTitleView = findViewById(R.id.pageTitle);

        // checkoutBox
        checkoutBoxView = findViewById(R.id.checkoutBox);
        checkoutBoxView.setOnClickListener(activityListener);

        // products/services
        tabProductsView = findViewById(R.id.tabProducts);
        tabProductsView.setOnClickListener(activityListener);
        // The products tab starts selected, so it is bolded here to match the initial searchType.
        tabProductsView.getPaint().setFakeBoldText(true);

        // people
        tabPeopleView = findViewById(R.id.tabPeople);
        tabPeopleView.setOnClickListener(activityListener);

        // top items title
        topItemsTitleView = findViewById(R.id.topItemsTitle);

        // results box
        resultsBox4TopView = findViewById(R.id.resultsBox4Top);

        // banner
        bannerContainerBoxView = findViewById(R.id.bannerContainerBox);
        bannerContainerView = findViewById(R.id.bannerContainer);

        // shutAds
        shutAdsBtnView = findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        // searchBox
        searchBtnBoxView = findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        searchInpView = findViewById(R.id.searchInp);
        searchInpView.setOnClickListener(activityListener);
        // Lets the field take focus from a touch so the keyword can be typed directly on this
        // screen.
        searchInpView.setFocusableInTouchMode(true);

        // topSearches
        topSearchesHeaderView = findViewById(R.id.topSearchesHeader);
        topSearchesBoxView = findViewById(R.id.topSearchesBox);

        // top searches handler
        topSearchesHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int resultCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (resultCode == LesConst.YES) {	// no failures
                        parseNavItems(bundle);
                    }
                } catch (Exception e) {
                }
            }
        };

        // request for top searches
        PullThread pt = new PullThread();
        // Started only after topSearchesHandler is assigned, because loadNavItems sends to that
        // field; starting earlier could reach a null handler.
        pt.start();
    }

    /**
     * Runs loadNavItems on its own thread so the blocking web request stays off the UI thread.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            loadNavItems();
        }
    }

    /**
     * parse and render navItems
     * @param bundle
     */
    private void parseNavItems(Bundle bundle) {
        // Reads the JSON array text stored under AppConst.RESULT_LIST in the message data;
        // rendering is skipped entirely when Utils.isNullOrEmpty reports it empty.
        String jsonStr = bundle.getString(AppConst.RESULT_LIST);

        if (!Utils.isNullOrEmpty(jsonStr)) {
            try {
                JSONArray jsonArr = new JSONArray(jsonStr);

                // show top searches box
                if (jsonArr.length() > 0) {
                    // The header and grid are made visible only when at least one entry arrives;
                    // an empty array "[]" still installs an empty adapter but leaves their
                    // visibility unchanged.
                    topSearchesHeaderView.setVisibility(View.VISIBLE);
                    topSearchesBoxView.setVisibility(View.VISIBLE);
                }

                // data list
                final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

                // Fills a final list so the item-click listener below can index into it by
                // position; each entry keeps only "id" and "keyword".
                for (int i = 0; i < jsonArr.length(); i++) {
                    // Each element must be a JSON object; a non-object element throws
                    // ClassCastException, which the JSONException catch here does not handle, so
                    // it reaches the handler's catch instead.
                    JSONObject jsonObj = (JSONObject) jsonArr.get(i);

                    Map<String, Object> map = new HashMap<String, Object>();
                    // JSONObject.get throws JSONException for a missing "id" or "keyword", which
                    // aborts the loop before any adapter is set.
                    map.put("id", jsonObj.get("id"));
                    map.put("keyword", jsonObj.get("keyword"));
                    list.add(map);
                }

                // create adapter
                topSearchesAdapter = new TopSearchesAdapter(this.context, list);

                // set items list
                topSearchesBoxView.setAdapter(topSearchesAdapter);

                // clicking an item searches for its keyword
                topSearchesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                        // Concatenating with "" turns any value into text, e.g. a numeric keyword
                        // 42 becomes "42" and a JSON null becomes "null".
                        String keyword = "" + list.get(position).get("keyword");

                        Bundle bundle = new Bundle();
                        bundle.putString("k", keyword);
                        bundle.putString("content_type", contentType);

                        Intent intent = new Intent(context, SearchActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on PullThread: requests /tweets/topsearch with "l" set from AppConst.TOP_9, wraps the
     * response into a Message and hands it to topSearchesHandler. A failing request is printed and
     * no message is sent, so nothing is rendered.
     */
    private void loadNavItems() {
        try {
            // params
            Map params = new HashMap();
            params.put("l", ""+AppConst.TOP_9);

            String url = LesConst.WEB_SERVICE_ROOT + "/tweets/topsearch";
            String resultStr = new RequestWS().request(this.context, params, url);

            Message message = new Message();
            MsgWrapper.wrap(resultStr, message);
            topSearchesHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener shared by the back button, checkout box, tabs, search input and search button,
     * dispatching on view id; clicks from checkoutBox and searchInp match no branch and do nothing
     * here.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // back
            if (R.id.backBtn == v.getId()) {
                back();
            }

            // shutAds
            else if (R.id.shutAdsBtn == v.getId()) {
                bannerContainerView.removeAllViews();
                bannerContainerBoxView.setVisibility(View.GONE);
            }

            // tab Products/Services
            else if (R.id.tabProducts == v.getId()) {
                // Selecting a tab colors and bolds it and resets the other tab to black regular
                // text, so exactly one tab looks selected.
                searchType = "tweets";
                TextView tv = (TextView)v;
                tv.setTextColor(getResources().getColor(R.color.colorMainBg));
                tv.getPaint().setFakeBoldText(true);

                tabPeopleView.setTextColor(getResources().getColor(R.color.black));
                tabPeopleView.getPaint().setFakeBoldText(false);
            }

            // tab People
            else if (R.id.tabPeople == v.getId()) {
                searchType = "people";
                TextView tv = (TextView)v;
                tv.setTextColor(getResources().getColor(R.color.colorMainBg));
                tv.getPaint().setFakeBoldText(true);

                tabProductsView.setTextColor(getResources().getColor(R.color.black));
                tabProductsView.getPaint().setFakeBoldText(false);
            }

            // search
            else if (R.id.searchBtnBox == v.getId()) {
                // Trimmed so input of only spaces counts as empty and the click is ignored.
                String keyword = searchInpView.getText().toString().trim();

                if (Utils.isNullOrEmpty(keyword)) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("k", keyword);
                bundle.putString("content_type", contentType);
                // Unlike the grid click, the search button also passes "l" taken from the base
                // class pageSize.
                bundle.putString("l", ""+pageSize);

                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };
}
