/*
 * Shows the reviews of one product as a paged list. onCreate reads the product id and name from
 * the launching intent, adds a load-more footer to the list and starts PullThread, which fetches
 * the first page and hands the wrapped response to respHandler. That handler keeps the reported
 * total count as the tag of reviewsBoxView and builds the adapter from a separator-joined string
 * of review ids. Later pages are requested from onScrollStateChanged through loadMore, whose
 * worker thread posts to moreReviewsHandler, which appends the new ids to the same adapter. The
 * loadingMore flag stops a new page request while one is still pending.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.BizReviewsAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.product.ShowProductReviewsWS;

/**
 * 商品评价清单
 */
public class ProductReviewsActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    private final Context context = this;

    private ListView listViewView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private LinearLayout reviewsBoxView;
    private View loadMoreView;

    private ImageView backBtnView;
    private TextView pageTitleView;

    /**
     * Read from the "pro_id" string extra with 0 as the fallback given to Utils.toLongValue, and
     * sent to the review service as is.
     */
    private long proId = 0;
    private String proName = null;

    private BizReviewsAdapter adapter;

    /**
     * Adapter position of the last row on screen, kept current by onScroll; compared with the
     * footer position in onScrollStateChanged and used to reposition the list after a page is
     * appended.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    private Handler respHandler;
    private Handler moreReviewsHandler;
    /**
     * Set by loadMore when a page request starts and cleared by moreReviewsHandler when its reply
     * arrives, whether it succeeded or not.
     */
    private boolean loadingMore = false;

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) { // 返回
                back();
            } else if (R.id.bizReviewItem == v.getId()) { // 评价条目
                // The clicked view's tag is passed on as the "review_id" extra, the same extra the
                // row click listener sends.
                String reviewId = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("review_id", reviewId);
                Intent intent = new Intent(ProductReviewsActivity.this, ProductReviewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.refreshBtn == v.getId()) { // 刷新：重新打开当前页面
                // Starts a new instance with the same extras, with proId turned back into the
                // string form that onCreate parses; the current instance is not finished, so it
                // stays on the back stack.
                Bundle bundle = new Bundle();
                bundle.putString("pro_id", "" + proId);
                bundle.putString("pro_name", proName);
                Intent intent = new Intent(ProductReviewsActivity.this, ProductReviewsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows must carry their review id as the tag; a row without one, or the footer itself,
            // is ignored.
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            String reviewId = tag.toString();

            Bundle bundle = new Bundle();
            bundle.putString("review_id", reviewId);
            Intent intent = new Intent(ProductReviewsActivity.this, ProductReviewActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_reviews);

        Intent intent = getIntent();
        if (intent != null) {
            proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
            proName = Utils.toStringValue(intent.getStringExtra("pro_name"), "");
        }

        backBtnView = (ImageView)this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        pageTitleView = (TextView)this.findViewById(R.id.pageTitle);
        pageTitleView.setText(proName + "的评价");

        dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        reviewsBoxView = (LinearLayout)findViewById(R.id.reviewsBox);

        listViewView = getListView();
        // The footer sits after the last adapter row, so with N reviews it is at list position N;
        // onScrollStateChanged relies on that position to detect the bottom.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        listViewView.addFooterView(loadMoreView); // 添加底部视图
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);

        // 初始化UI数据
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {
                        // Total number of reviews the service reports; stored as the tag of
                        // reviewsBoxView so loadMore can stop once its offset reaches it.
                        int resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT), 0);
                        reviewsBoxView.setTag(resultCount);

                        String proReviews = bundle.getString("pro_reviews");
                        // An empty id string counts as no data, so the failure box is shown
                        // instead of an empty list.
                        if (Utils.isNullOrEmpty(proReviews)) {
                            loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                        } else {
                            // The adapter is created only here, from the first page; later pages
                            // are appended to it by listReviews.
                            initAdapter(proReviews);
                            setListAdapter(adapter);
                            adapter.notifyDataSetChanged(); // 通知数据集改变
                        }
                    } else {
                        loadFailedTextView.setText(LesConst.CONN_UNAVAILABLE);
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        PullThread pullThread = new PullThread();
        pullThread.start();

        // 加载分页数据
        moreReviewsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Cleared first so that a failed or empty reply still lets the next scroll to
                    // the bottom try again.
                    loadingMore = false;
                    loadMoreView.setVisibility(View.GONE);
                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {
                        String proReviews = bundle.getString("pro_reviews");
                        if (!Utils.isNullOrEmpty(proReviews)) {
                            listReviews(proReviews);
                            adapter.notifyDataSetChanged(); // 通知数据集改变
                            // Example: with visibleLastIndex 10 and 6 rows on screen, position 6
                            // is selected, one row below the previous first visible row 5, so the
                            // list stays near where the user was.
                            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中状态
                        }
                    } else {
                        Toast.makeText(ProductReviewsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductReviewsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * 拉数据 WebService
     * @param msg 消息
     * @param start 起始下标
     */
    private void pullData(Message msg, int start) {
        // Requests up to LesConst.DEFAULT_LIST_SIZE reviews starting at offset start and fills msg
        // through MsgWrapper. If anything throws, only the stack trace is printed and the caller
        // still sends msg unfilled, so the handler sees the default what of a new Message and an
        // empty data bundle.
        try {
            ShowProductReviewsWS ws = new ShowProductReviewsWS();
            String responseMessage = ws.request(context, proId, start, LesConst.DEFAULT_LIST_SIZE);
            MsgWrapper.wrap(responseMessage, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the first page, offset 0, off the UI thread and passes the result to respHandler.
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
     * 初始化适配器
     * @param proReviews 评价拼接字符串
     */
    private void initAdapter(String proReviews) {
        // String.split treats LesConst.OBJECT_SP as a regular expression and drops trailing empty
        // pieces.
        String[] proReviewIds = proReviews.split(LesConst.OBJECT_SP);
        adapter = new BizReviewsAdapter(context, null, proReviewIds);
        adapter.addViews();
    }

    /**
     * 添加列表元素
     * @param newProReviews 评价拼接字符串
     */
    private void listReviews(String newProReviews) {
        // Same splitting as initAdapter; the ids are appended to the adapter built from the first
        // page, so this is only reached after initAdapter has run.
        String[] newProReviewIds = newProReviews.split(LesConst.OBJECT_SP);
        adapter.addViews(newProReviewIds);
    }

    /**
     * 滚动时触发
     * @param view
     * @param firstVisibleItem：屏幕中第一个条目的序号
     * @param visibleItemCount：屏幕中一共看到了多少个条目
     * @param totalItemCount：总条目个数
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 保存屏幕中看到了多少个条目
        this.visibleItemCount = visibleItemCount;
        // 屏幕中最后一个可见条目的序号
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * 滚动状态改变时被触发（触摸滚动（SCROLL_STATE_TOUCH_SCROLL）、惯性滚动（SCROLL_STATE_FLING）、不滚动（SCROLL_STATE_IDLE））
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: with 10 reviews loaded getCount is 10, so endIndex is 10, which is both the
        // footer's position and the offset of the next page. A load starts only when scrolling
        // stops with the footer as the last visible row.
        int adapterCount = adapter.getCount() - 1; // 条目数量
        int endIndex = adapterCount + 1;
        if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == endIndex) { // 当滚动状态为不滚动且最底端条目已被看到时加载新的数据
            loadMore(endIndex);
        }
    }

    /**
     * 加载分页数据
     */
    public void loadMore(final int start) {
        // Example: with a total of 10 and start 10, nothing is requested.
        if (start >= Utils.toIntValue(reviewsBoxView.getTag())) { // 当前偏移量不小于结果集总数，直接返回不执行
            return;
        }

        // A second request is not sent while the previous page's response is still pending.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        loadMoreView.setVisibility(View.VISIBLE);
        // The page request runs off the UI thread and reports back through moreReviewsHandler,
        // which clears loadingMore and hides the footer again.
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                pullData(msg, start);
                moreReviewsHandler.sendMessage(msg);
            }
        }.start();
    }
}
