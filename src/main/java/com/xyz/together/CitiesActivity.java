/*
 * Shows a paged list of cities fetched from the web service and opens a city's posts when one is
 * tapped. onCreate wires the views and starts PullThread, which calls pullData for offset 0 off
 * the main thread and hands the wrapped reply to respHandler; that handler fills the list through
 * readInitialResults, fillListResults, listResults and initAdapter. When scrolling stops with the
 * footer as the last visible row, loadMore runs pullData on another thread and posts to
 * moreResultsHandler, which appends rows through listMoreItems. The shared fields itemCount,
 * hasMore and loading decide whether a further page request is made.
 */
package com.xyz.together;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ColsCityListAdapter;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitiesActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    private final Context context = this;
    public Dialog progressDialog;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ColsCityListAdapter adapter;

    private ImageView backBtnView;
    private ImageView refreshBtnView;
    /**
     * Total row count reported by the server in RESULT_COUNT; loadMore makes no request once its
     * start offset reaches this value.
     */
    private int itemCount = 0;
    /**
     * Cleared as soon as any page, first or later, comes back with fewer than TOP_20 rows; it is
     * never set back to true in this class.
     */
    private boolean hasMore = true;
    /**
     * Set when a next-page request starts and cleared by moreResultsHandler or by loadMore when it
     * declines, so only one page request runs at a time.
     */
    private boolean loading = false;
    private int visibleLastIndex = 0;   // 最后的可视项索引
    private int visibleItemCount;       // 当前窗口可见项总数
    private View loadMoreView;
    private String tabType = "";
    private String filterByCategory = "";
    private String searchByKeyword = "";

    private Handler respHandler;
    private Handler moreResultsHandler;

    JSONArray catsJSONArray = null;
    float startX;
    float endX;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities);

        // 参数初始化
        if(LesConst.windowWidth == 0) {
            // Computed only while the shared static width is still 0, so the first screen to run
            // fills it and later ones reuse it.
            LesConst.windowWidth = Utils.getWindowWidth(this);
        }

        backBtnView = findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        resultListBoxView = findViewById(R.id.resultListBox);
        listViewView = getListView();
        loadMoreView =getLayoutInflater().inflate(R.layout.load_more, null);

        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        // The spinner on the footer is started once here; after that the footer is only shown or
        // hidden through its visibility.
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(operatingAnim);

        // The footer takes the position just after the last adapter row, which
        // onScrollStateChanged relies on to detect the bottom of the list.
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);

        dataLoadingBoxView = findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = findViewById(R.id.loadFailedBox);
        loadFailedTextView = findViewById(R.id.loadFailedText);

        refreshBtnView = findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        // Created on the main thread, so the list and failure views can be updated here even
        // though the request ran on PullThread.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The loading box is hidden before the branch, so it goes away on success, on
                    // failure and on an exception alike.
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int statusCode = msg.what;
                    Bundle mBundle = msg.getData();
                    if (statusCode == LesConst.YES) {
                        readInitialResults(mBundle);
                    }
                    else {
                        // Any status other than YES is shown as "connection not available" in the
                        // failure box, not as a toast.
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                }
                catch(Exception e) {
                    // If reading the results throws, only a toast appears and the list and failure
                    // box are left as they were.
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The footer is hidden and loading is cleared before parsing, so a later
                    // scroll can ask for another page even if this reply fails.
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    int statusCode = msg.what;
                    Bundle mBundle = msg.getData();
                    if (statusCode == LesConst.YES) {
                        // Get extras bundled
                        String list = mBundle.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(list)) {
                            listMoreItems(list);
                            adapter.notifyDataSetChanged();
                            // Keeps the view near where the user was; for example, with
                            // visibleLastIndex 27 and visibleItemCount 8 the list is positioned at
                            // row 21.
                            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
                        }
                    }
                    else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The first page is always requested at offset 0.
        new PullThread().start();
    }

    /**
     * Blocking HTTP call, so it is only called from worker threads. Sends the app id as mode, the
     * row offset as s and the page size TOP_20 as l; MsgWrapper.wrap copies the reply into msg. If
     * the request throws, the trace is printed and msg is sent as it was created.
     */
    private void pullData(Message msg, int start) {
        try {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("mode", AppConst.APP_ID + "");
            paramMap.put("s", start + "");
            paramMap.put("l", LesConst.TOP_20 + "");
            String httpResp = (new RequestWS()).request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/app/dcities");
            MsgWrapper.wrap(httpResp, msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void reloadPage() {
        // Starts a fresh CitiesActivity on top of this one rather than reloading the list in
        // place.
        Intent intent = new Intent(context, CitiesActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Consuming the back-key press means the hardware back key never closes this screen;
        // leaving goes through backBtn instead.
        if (keyCode == KeyEvent.KEYCODE_BACK &&  event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class PullThread extends Thread {
        @Override
        public void run() {
            // Runs on its own thread because the request blocks; the filled message reaches the UI
            // only through respHandler.
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }

    private void readInitialResults(Bundle resultBundle) {
        // Keeps the server's total so that loadMore can tell when every row has been fetched.
        itemCount = Utils.toIntValue(resultBundle.getString(AppConst.RESULT_COUNT));
        String result = resultBundle.getString(AppConst.RESULT_LIST);
        fillListResults(result, true);
    }

    /**
     * Empties the current adapter, then builds the list or shows the empty state, and when
     * saveToCache is true stores the raw JSON in the "tabs_results" preferences. The key is
     * tabType plus a timestamp to the minute; because tabType is "" in this class, two loads in
     * the same minute write to the same key.
     */
    private void fillListResults(String result, boolean saveToCache) {
        // Resets the adapter contents
        if (adapter != null) {
            adapter.setItemArr(null);
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }

        if (result != null) {
            listResults(result);
        } else {
            showNoResults();
        }

        if(saveToCache) {
            // 保存当前结果列表
            String curTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
            SharedPreferences sp = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            // commit writes synchronously on the main thread; the stored value is null when there
            // were no results.
            spe.putString(tabType + curTime, result).commit();
        }
    }
    /**
     * Each call replaces the list adapter with a new one built from the given JSON, after emptying
     * the old one so stale rows are not drawn.
     */
    private void listResults(String list) {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);

        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }

        initAdapter(list);
        this.setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * A null or empty array shows the empty state; otherwise the warning is hidden. With TOP_20 at
     * 20, a first page of 13 rows sets hasMore to false, so scrolling never asks for a second
     * page. If the JSON cannot be parsed, the trace is printed and adapter keeps its previous
     * value.
     */
    private void initAdapter(String lstJSON) {
        JSONArray jsonArray = null;
        try {
            if (lstJSON != null) {
                jsonArray = new JSONArray(lstJSON);
            }

            if (jsonArray == null || jsonArray.length() == 0) {
                showNoResults();
            }
            else {
                hideNoResults();
            }
            // Rows use the two-column layout, and activityListener is passed in so that taps on
            // the colItem0 and colItem1 cells reach goToCity.
            adapter = new ColsCityListAdapter(context, R.layout.list_city_item_2cols_box, jsonArray, activityListener);
            if(jsonArray.length() < LesConst.TOP_20) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the refresh button as a warning icon that cannot be clicked while the "no data" text
     * is shown.
     */
    private void showNoResults() {
        refreshBtnView.setImageResource(R.drawable.icon_warn);
        refreshBtnView.setVisibility(View.VISIBLE);
        refreshBtnView.setClickable(false);
        loadFailedTextView.setText(getResources().getString(R.string.noData));
        loadFailedBoxView.setVisibility(View.VISIBLE);
    }
    private void hideNoResults() {
        // Makes the button clickable again; the icon set by showNoResults is not changed back
        // here.
        refreshBtnView.setClickable(true);
        loadFailedBoxView.setVisibility(View.GONE);
    }
    /**
     * The row's tag is either an ItemHolder carrying the city JSON or the JSON itself; a null
     * object ends the tap without any action.
     */
    private AdapterView.OnItemClickListener itemClickListener =new  AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int arg2, long id) {
            JSONObject jObj = null;
            if(view.getTag() instanceof ItemHolder) {
                ItemHolder item = (ItemHolder) view.getTag();
                jObj = item.itemObj;
            }
            else {
                jObj = (JSONObject) view.getTag();
            }
            if (jObj == null) return;
            goToCity(jObj);
        }
    };
    /**
     * Appends the new rows to the array the adapter already holds, so the caller's
     * notifyDataSetChanged shows them without building a new adapter. A page shorter than TOP_20
     * marks the end of the data.
     */
    private void listMoreItems(String jsonStr) {
        try {
            JSONArray moreJa = new JSONArray(jsonStr);
            JSONArray jsonArray = adapter.getItemArr();
            for(int i=0; i < moreJa.length(); i++) {
                jsonArray.put(moreJa.getJSONObject(i));
            }
            if(moreJa.length() < LesConst.TOP_20) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 以下是滚动加载更多数据部分代码
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItCount, int totalItemCount) {
        visibleItemCount = visibleItCount;
        // For example, with the first visible row at 10 and 8 rows visible, the last visible index
        // is 17.
        visibleLastIndex = firstVisibleItem + visibleItCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer sits one position past the last adapter row; with 20 rows the footer is at
        // 20. A request is made only when scrolling has stopped, that footer is the last visible
        // row, and no request is already running.
        int itemsLastIndex = adapter.getCount() - 1;
        // Counts one more than the last row index, for the footer view.
        int lastIndex = itemsLastIndex + 1;// 加上底部的loadMoreView项  
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
            // 如果是自动加载,可以在这里放置异步加载数据的代码  
            if (!loading) {
                loadMore(lastIndex * 2);
                loading = true;
            }
        }
    }
    public void loadMore(int start) {
        // Stops when the offset has reached the server's total or the last page was short, and
        // clears loading so that the flag does not stay set.
        if(start >= itemCount || !hasMore) {
            loading = false;
            return;
        }
        loadMoreView.setVisibility(View.VISIBLE);
        // 开启线程获取数据
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                pullData(msg, start);
                moreResultsHandler.sendMessage(msg);
            }
        }.start();
    }

    //点击事件
    private View.OnClickListener activityListener = new View.OnClickListener() {
        // Shared by the back button, the refresh button and the column cells of the adapter rows;
        // each cell carries its city JSON as the view tag.
        public void onClick(View v) {
            int vid = v.getId();
            if (R.id.backBtn == vid){
                back();
            }
            else if (R.id.colItem0 == vid || R.id.colItem1 == vid){
                try {
                    JSONObject jobj = (JSONObject) v.getTag();
                    if(jobj == null) return;
                    goToCity(jobj);
                } catch (Exception e) {
                    // The toast shows the exception's own message, for example when a tag cannot
                    // be read as JSON.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else if (R.id.refreshBtn == vid){
                reloadPage();
            }
        }
    };

    //打开指定城市的帖子列表
    public void goToCity(JSONObject jobj) {
        // Both "name" and "id" are read as strings; if either key is missing, getString throws and
        // only the "data unloaded" toast is shown. The values go to CityPostsActivity as the
        // extras city_id and city_name.
        try {
           String cityName = jobj.getString("name");
           String cityId = jobj.getString("id");
           Bundle bundle = new Bundle();
           bundle.putString("city_id", cityId);
           bundle.putString("city_name", cityName);
           Intent intent = new Intent(this.context, CityPostsActivity.class);
           intent.putExtras(bundle);
           startActivity(intent);
        }
        catch (Exception e) {
           Toast.makeText(context, context.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }
    }
}
