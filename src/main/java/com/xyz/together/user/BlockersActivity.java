/*
 * Shows a paged list of the users blocked by the user whose id arrives in the "user_id" extra,
 * loading each page from the "/users/blockers" web service on a background thread. onCreate wires
 * the views and starts the first fetch; later pages come from the prev and next buttons through
 * pageRequest. Both paths call pullData with the shared start offset and pageSize, then hand the
 * wrapped response to a handler. The handler either rebuilds the list and pager through
 * readResults and parseResultsPager, or routes the error to login, a toast or the failure box.
 */
package com.xyz.together.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.BlockerListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BlockersActivity extends ActivityBase {

    /**
     * Static, so it is measured once by parseResultsPager and then reused by every instance to
     * size the pager buttons.
     */
    private static int windowWidth;

    private final Context context = this;

    private ImageView backBtnView;
    private LinearLayout dataLoadingBoxView;
    private ScrollView resultsInfoBoxView; //结果+翻页，滚动区域
    private LinearLayout loadFailedBoxView; //汪~数据加载失败
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private LinearLayout resultListBoxView;

    private LinearLayout resultsPagerBoxView; //分页组件！
    private Button prevBtnView;
    private Button nextBtnView;

    private CommonDialog answerMsgDialogView;

    private Handler respHandler;
    private Handler pagerHandler;

    private BlockerListAdapter adapter;

    private long userId;
    /**
     * Row offset sent to the service as "s"; the pager clicks change it before pageRequest fetches
     * that page.
     */
    private int start = 0; //起始位置，分页
    /**
     * Total row count reported by the last response; the click handlers and parseResultsPager
     * compare start against it to decide which pager buttons to show.
     */
    private int resultCount = 0;

    /**
     * Shared by the toolbar, the pager and the list rows, because listResults hands it to the
     * adapter; row photo and name views carry the target user id in their tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            }
            else if (R.id.prevBtn == v.getId())
            {
                // Clamped at zero, so with pageSize 10 going back from start 5 lands on 0, not -5,
                // and the prev button is then hidden.
                start = Math.max(start - pageSize, 0);
                if (start == 0)
                    prevBtnView.setVisibility(View.GONE);
                if (start+pageSize <= resultCount)
                    nextBtnView.setVisibility(View.VISIBLE);

                //联网请求
                pageRequest();
            }
            else if (R.id.nextBtn == v.getId())
            {
                // Capped at resultCount, so with pageSize 10 and 25 rows, start 10 becomes 20 and
                // next stays visible; parseResultsPager re-sets both buttons once the page
                // arrives.
                start = Math.min(start + pageSize, resultCount);
                if (start >= resultCount)
                    nextBtnView.setVisibility(View.GONE);
                if (start >= pageSize)
                    prevBtnView.setVisibility(View.VISIBLE);

                //联网请求
                pageRequest();
            }
            else if (R.id.userPhoto == v.getId() || R.id.userName == v.getId())
            {
                //查看用户主页
                String user_id = v.getTag().toString();
                // The row tag is passed as a string under "user_id", the same key this activity
                // itself reads.
                Bundle bundle = new Bundle();
                bundle.putString("user_id", user_id);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if (R.id.refreshBtn == v.getId())
            {
                //刷新界面
                Intent intent = new Intent(context, BlockersActivity.class);
                // Launches a fresh instance with the same user id, so loading restarts from offset
                // 0 in a new onCreate.
                intent.putExtra("user_id", userId+"");
                startActivity(intent);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //界面
        setContentView(R.layout.activity_user_blocker_list);
        // Without extras userId keeps its default of 0; otherwise the string is converted with 0
        // as the fallback given to Utils.toLongValue.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            userId = Utils.toLongValue(bundle.getString("user_id"), 0);
        }

        //控件
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);

        //结果的分页
        resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
        prevBtnView = (Button)findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button)findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

        //响应处理
        respHandler = new MessageHandler() {
            // Rebuilds the list and pager when the message what equals LesConst.YES; for any other
            // value it runs the error checks below.
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(bundle); //结果

                        parseResultsPager(bundle); //解析分页
                    }
                    else {
                        // Checked in order: not logged in opens LoginActivity with a tip, then a
                        // 404 or 500 message is toasted. Each case returns early, so only the
                        // first non-empty one acts.
                        String tip = bundle.getString(LesConst.LOGGED_IN);//用户没有登录
                        if (!Utils.isNullOrEmpty(tip)) {

                            Bundle bundle2 = new Bundle();
                            bundle2.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(bundle2);
                            startActivity(intent);
                            return;
                        }
                        tip = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(tip)) {
                            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        tip = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(tip)) {
                            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // No recognised error key was present, so the failure box reports that the
                        // connection is unavailable.
                        loadFailedTextView.setText(getResources()
                                .getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any exception while reading the response, such as a bad count or view error,
                    // shows the data-unloaded text instead.
                    loadFailedTextView.setText(getResources()
                            .getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        //分页响应处理
        pagerHandler = new MessageHandler() {
            // Same handling as respHandler; it receives the replies to pageRequest, while
            // respHandler receives only the first load.
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(bundle); //结果

                        parseResultsPager(bundle); //解析分页
                    }
                    else {
                        String tip = bundle.getString(LesConst.LOGGED_IN); //用户没有登录
                        if (!Utils.isNullOrEmpty(tip)) {

                            Bundle bundle2 = new Bundle();
                            bundle2.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(bundle2);
                            startActivity(intent);
                            return;
                        }
                        tip = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(tip)) {
                            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        tip = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(tip)) {
                            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        loadFailedTextView.setText(getResources()
                                .getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources()
                            .getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        //联网请求！
        PullThread pullThread = new PullThread();
        // The first load runs with start 0; its result goes to respHandler.
        pullThread.start();
    }

    private void pullData(Message msg)
    {
        try {
            // "s" is the offset and "l" the page length, so start 10 with pageSize 10 asks for
            // rows 10 to 19.
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_id", userId+"");
            params.put("s", start+"");
            params.put("l", pageSize+"");

            String response = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/users/blockers");
            // MsgWrapper fills the message from the raw response; if the request throws, the
            // message is sent to the handler unfilled.
            MsgWrapper.wrap(response, msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readResults(Bundle bundle)
    {
        // Read before the list is cleared so that parseResultsPager sees the new total even when
        // the list is missing.
        resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        resultListBoxView.removeAllViews();

        String resultList = bundle.getString(AppConst.RESULT_LIST);
        if (resultList != null)
        {
            //列表填充数据
            listResults(resultList);
        }
        else
        {
            //未找到数据...
            loadFailedTextView.setText(getString(R.string.noData));
            loadFailedBoxView.setVisibility(View.VISIBLE);
            // With no list the refresh button is hidden, so the empty-state box shows only the
            // no-data text.
            refreshBtnView.setVisibility(View.GONE);
        }
    }

    //如果结果只有一页，就不需要显示分页信息
    private void parseResultsPager(Bundle bundle)
    {
        // Measured lazily on the first response and then kept for the life of the process.
        if (windowWidth == 0) windowWidth = Utils.getWindowWidth(this);

        // Exactly two pages: with pageSize 10 and 15 rows, page one shows a full-width next button
        // reading "下5条", and page two shows a full-width prev button.
        if (pageSize < resultCount && resultCount < pageSize * 2)
        {
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            //如果是第一页
            if (start == 0)
            {
                prevBtnView.setVisibility(View.GONE);
                // The label gives the real remainder, resultCount minus pageSize, because this
                // branch has only a second, shorter page.
                nextBtnView.setText("下"+(resultCount-pageSize)+"条");
                nextBtnView.setVisibility(View.VISIBLE);

                //nextBtnView按钮宽度占满
                nextBtnView.setWidth(windowWidth);
            }
            else
            {
                prevBtnView.setVisibility(View.VISIBLE);

                //prevBtnView按钮宽度占满
                prevBtnView.setWidth(windowWidth);
                // Going back from page two always returns a full page of pageSize rows.
                prevBtnView.setText("上"+pageSize+"条");
                nextBtnView.setVisibility(View.GONE);
            }
        }
        else if (resultCount >= pageSize * 2)
        {
            // Reached when resultCount is at least twice pageSize; 20 rows with pageSize 10 land
            // here, not in the two-page branch.
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            boolean prevOn = false;
            boolean nextOn = false;

            if (start == 0)
            {
                prevBtnView.setVisibility(View.GONE);
            }
            else
            {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText("上"+pageSize+"条");

                prevOn = true;
            }
            // Next stays visible until the current page reaches the total; its label always says
            // pageSize even when fewer rows remain.
            if (start+pageSize >= resultCount)
            {
                nextBtnView.setVisibility(View.GONE);
            }
            else
            {
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText("下"+pageSize+"条");

                nextOn = true;
            }

            // A middle page shows both buttons, each half the window wide; for example start 10 of
            // 25 rows with pageSize 10.
            if (prevOn && nextOn)
            {
                //prevBtnView按钮宽度占Pager一半
                prevBtnView.setWidth(windowWidth/2);
                //nextBtnView按钮宽度占Pager一半
                nextBtnView.setWidth(windowWidth/2);
            }
            else
            {
                // Only one button is visible here, so it takes the whole width.
                if (prevOn)
                {
                    //prevBtnView按钮宽度占满
                    prevBtnView.setWidth(windowWidth);
                }
                if (nextOn)
                {
                    //nextBtnView按钮宽度占满
                    nextBtnView.setWidth(windowWidth);
                }
            }
        }
        else
        {
            // Shown only when resultCount is above pageSize; a single page or an empty result
            // hides the pager.
            resultsPagerBoxView.setVisibility(View.GONE);
        }
    }

    private void listResults(String resultList)
    {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);

        try
        {
            // The result list is expected to be a JSON array text; each element becomes one row
            // built by the adapter.
            JSONArray resultTextsArray = new JSONArray(resultList);
            // The listener is passed in so row clicks on photo or name reach the activity's
            // onClick.
            adapter = new BlockerListAdapter(context, activityListener, resultTextsArray, false);
            adapter.addViews();

            //将全部items一次性加入resultListBoxView
            List<View> items = adapter.getItems();
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    View itemView = items.get(i);
                    // Inserted at index i, which keeps the adapter's order because the box was
                    // emptied by readResults.
                    this.resultListBoxView.addView(itemView, i);
                }
            }

            //滚到顶部
            resultsInfoBoxView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the scroll runs after the new rows have been laid out; scrolling
                    // at once could act on the old content height.
                    resultsInfoBoxView.scrollTo(0, 0);
                }
            });
        }
        catch (Exception e) {
        }
    }

    /* 内部线程类：返回结果初始化！*/
    class PullThread extends Thread
    {
        @Override
        public void run() {

            // A new Message is filled by pullData off the UI thread, and only the handler touches
            // the views.
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    public void pageRequest()
    {
        // Skips the fetch once start passes the total; the next click can only reach resultCount,
        // so this holds for clicks from the pager.
        if (start <= resultCount) //未超出总数
        {
            dataLoadingBoxView.setVisibility(View.VISIBLE);
            resultListBoxView.removeAllViews();
            // The old rows are already cleared and the loading box shown before the thread starts,
            // so stale rows never sit beside the spinner.
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg);
                    pagerHandler.sendMessage(msg);
                }
            }.start();
        }
    }
}
