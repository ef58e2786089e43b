/*
 * Lists the user's products in pages of LesConst.TOP_20 so one can be picked; tapping a product
 * that is on shelf opens PickItemTimeActivity with its id, type and title. onCreate wires the
 * views and starts PullThread, which requests offset 0 and posts the reply to respHandler; that
 * handler hides the loading box and passes success to readResults, which builds the adapter
 * through listResults. Scroll callbacks track the lowest visible row, and when the list settles on
 * the footer, loadMore fetches the next page on another thread for moreResultsHandler, which
 * appends it with listMoreItems. resultCount, hasMore and loading decide whether another page is
 * requested.
 */
package com.xyz.together.profile.billboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonPickProductListAdapter;
import com.xyz.adapter.holder.PickItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.billboard.PickItemTimeActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.webservice.endpoint.profile.ShowJsonProfileProsWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickProductsActivity extends ListActivityBase implements OnScrollListener {

    private final Context context = this;

    public Dialog loadingDialog;

    private ImageView backBtnView;

    /**
     * Hidden by both handlers as soon as any reply arrives.
     */
    private LinearLayout dataLoadingBoxView;

    private TextView postBtnView;
    /**
     * Shown when the first reply carries no list or an empty array; its button, like postBtn,
     * leads to adding a product.
     */
    private LinearLayout noResultsFoundBoxView;
    private Button postFirstBtnView;

    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    private JsonPickProductListAdapter adapter;// ListAdappter
    /**
     * Total reported by the first reply's RESULT_COUNT; loadMore refuses any start offset at or
     * beyond it.
     */
    private int resultCount = 0;
    /**
     * Turned false by listMoreItems when a page comes back with fewer than LesConst.TOP_20 rows.
     */
    private boolean hasMore = true;// 如果是true 表示有数据可以依次加载
    /**
     * Set by onScrollStateChanged right after loadMore and cleared by moreResultsHandler, so
     * scroll stops during a request start no second one.
     */
    private boolean loading = false;// 点击加载更多时值为true

    private View loadMoreView;
    private int visibleLastIndex = 0; // 最后屏幕最后显示的item序号
    private int visibleItemCount; // 当前屏幕显示的条数
    /**
     * Counts a header row before the products; when non-zero, onScrollStateChanged expects the
     * footer one position later.
     */
    private int hasHeader = 0;

    private Handler respHandler;
    private Handler moreResultsHandler;

    /**
     * Handles the buttons only; row taps go through itemClickListener.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.postBtn == v.getId() || R.id.postFirstBtn == v.getId()) {
                Bundle bundle = new Bundle();
                // Both post buttons open AddProductActivity with the "add_tip" extra set to "1".
                bundle.putString("add_tip", "1");
                Intent i = new Intent(PickProductsActivity.this, AddProductActivity.class);
                i.putExtras(bundle);
                startActivity(i);
            } else if (R.id.refreshBtn == v.getId()) {
                // Starts a fresh instance with no extras so the first page is fetched again; this
                // instance is not finished.
                Intent intent = new Intent(PickProductsActivity.this, PickProductsActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Row taps are matched through the row view's tag rather than through position, so the footer
     * and other untagged rows do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                JSONObject itemObj = null;
                Object tag = v.getTag();
                if (tag instanceof PickItemListHolder) {
                    PickItemListHolder holder = (PickItemListHolder) tag;
                    itemObj = holder.itemObj;
                }
                if (itemObj == null) {
                    return;
                }

                // A missing "on_shelf", "id" or "title" throws, and the empty catch below drops
                // the tap without any message.
                int onShelf = itemObj.getInt("on_shelf");
                // Only products whose on_shelf value equals LesConst.ITEM_ON can be picked; any
                // other value shows the data-invalid toast.
                if (onShelf != LesConst.ITEM_ON) {
                    Toast.makeText(PickProductsActivity.this,
                            PickProductsActivity.this.getResources().getString(R.string.DATA_INVALID), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                Bundle bundle = new Bundle();
                // PickItemTimeActivity receives the product's id and title plus
                // AppConst.INTERACTION_PRODUCT as the item type.
                bundle.putString("item_id", itemObj.getString("id"));
                bundle.putString("item_type", AppConst.INTERACTION_PRODUCT);
                bundle.putString("item_title", itemObj.getString("title"));

                PickProductsActivity.this.startActivity(new Intent(PickProductsActivity.this, PickItemTimeActivity.class).putExtras(bundle));
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_product_list);

        this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        this.dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);

        this.postBtnView = (TextView) this.findViewById(R.id.postBtn);
        postBtnView.setOnClickListener(activityListener);

        this.noResultsFoundBoxView = (LinearLayout) this.findViewById(R.id.noResultsFoundBox);
        this.postFirstBtnView = (Button) this.findViewById(R.id.postFirstBtn);
        postFirstBtnView.setOnClickListener(activityListener);

        this.loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        this.loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
        this.refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        this.resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);

        this.listViewView = this.getListView();

        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(operatingAnim);
        // The footer is added before any adapter is set, which older ListView versions require.
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        // Item clicks are set on the ListView itself, so the adapter's rows need no click listener
        // of their own for picking.
        listViewView.setOnItemClickListener(itemClickListener);

        respHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int whatValue = msg.what;
                    Bundle data = msg.getData();
                    if (whatValue == LesConst.YES) {
                        readResults(data);
                    } else {
                        // Failures are checked in order: a not-logged-in flag opens LoginActivity
                        // with a tip text, then a 404 text and a 500 text are toasted, and
                        // anything else is shown as an unavailable connection in the failure box.
                        String loggedInStr = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInStr)) {
                            Bundle bundle = new Bundle();
                            String loginTip = getString(R.string.not_login_tip);
                            bundle.putString("tip", loginTip);
                            Intent i = new Intent(PickProductsActivity.this, LoginActivity.class);
                            i.putExtras(bundle);
                            startActivity(i);
                            return;
                        }

                        String err404 = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(PickProductsActivity.this, err404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String err500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(PickProductsActivity.this, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));

                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply falls back to the data-not-loaded
                    // text in the failure box.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }

        };

        // Serves later pages with the same failure checks as the first-page handler; on success it
        // appends rather than rebuilding the adapter.
        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    // Cleared before the outcome is read, so a failed page still lets a later
                    // scroll stop try again.
                    loading = false;

                    int whatValue = msg.what;
                    Bundle data = msg.getData();
                    if (whatValue == LesConst.YES) {
                        String resultListStr = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(resultListStr)) {
                            listMoreItems(resultListStr);
                            adapter.notifyDataSetChanged();
                            // visibleLastIndex - visibleItemCount + 1 is the first visible row, so
                            // this selects one row below it: with rows 12 to 20 on screen, 20 - 9
                            // + 2 = 13.
                            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中视图
                        }
                    } else {
                        String loggedInStr = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInStr)) {
                            Bundle bundle = new Bundle();
                            String loginTip = getString(R.string.not_login_tip);
                            bundle.putString("tip", loginTip);
                            Intent i = new Intent(PickProductsActivity.this, LoginActivity.class);
                            i.putExtras(bundle);
                            startActivity(i);
                            return;
                        }

                        String err404 = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(PickProductsActivity.this, err404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String err500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(PickProductsActivity.this, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));

                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // On a later-page failure, existing rows stay in the list while the failure
                    // box is shown.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        new PullThread().start();
    }

    /**
     * Runs on a worker thread: asks for up to LesConst.TOP_20 products from offset start and lets
     * MsgWrapper fill msg; if the request throws, msg is posted as it was created.
     */
    private void pullData(Message msg, int start) {
        try {
            ShowJsonProfileProsWS ws = new ShowJsonProfileProsWS();
            MsgWrapper.wrap(ws.request(context, start, LesConst.TOP_20), msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread with a successful first reply; an absent or empty list string shows
     * the no-results box and builds no adapter.
     */
    private void readResults(Bundle data) {
        String resultCountStr = data.getString(AppConst.RESULT_COUNT);
        this.resultCount = Utils.toIntValue(resultCountStr);

        String resultListStr = data.getString(AppConst.RESULT_LIST);
        if (Utils.isNullOrEmpty(resultListStr)) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
            noResultsFoundBoxView.setVisibility(View.GONE);
            listResults(resultListStr);
        }
        // Example: resultCount 15 with 15 rows loaded hides the footer; resultCount 45 with 20
        // rows keeps it for paging; an unbuilt adapter hides it too.
        if (adapter == null || adapter.getCount() >= resultCount) {
            loadMoreView.setVisibility(View.GONE);
        }
    }

    private void listResults(String resultListStr) {
        // The failure box is hidden before parsing, so it stays hidden even when the array turns
        // out empty.
        loadFailedBoxView.setVisibility(View.GONE);

        try {
            JSONArray groups = new JSONArray(resultListStr);
            // A list string holding an empty array shows the no-results box and leaves adapter
            // null.
            if (groups.length() == 0) {
                noResultsFoundBoxView.setVisibility(View.VISIBLE);
                return;
            }

            // A parse error skips this and leaves adapter null, so paging never starts.
            adapter = new JsonPickProductListAdapter(context, R.layout.pick_product_list_item, groups, activityListener);
            this.setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Appends the parsed rows to the existing adapter; a parse error is swallowed and the list
     * stays as it was.
     */
    private void listMoreItems(String resultListStr) {
        try {
            JSONArray items = new JSONArray(resultListStr);

            adapter.addViews(items);
            adapter.notifyDataSetChanged();
            if (items.length() < LesConst.TOP_20) {
                this.hasMore = false;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position of the lowest visible row in ListView terms, counting the footer: rows 12 to 20
        // on screen give 12 + 9 - 1 = 20.
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // no list loaded yet, nothing to page
        if (adapter == null) {
            return;
        }
        // Plus one when hasHeader is non-zero, since the header takes the first list position.
        int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1);
        // With 20 products and no header the footer sits at 20, so paging fires only when the list
        // stops with the footer lowest; with a header it sits at 21.
        int lastIndex = itemsLastIndex + 1; // 数据集最后一项的索引
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loading == false) {
            loadMore(lastIndex);
            loading = true;
        }
    }

    /**
     * Called on the main thread with the offset to fetch from; on refusal it also hides the
     * footer, and otherwise it shows it and replies to moreResultsHandler from a new thread.
     */
    public void loadMore(final int start) {
        if (start >= resultCount || this.hasMore == false) {
            loadMoreView.setVisibility(View.GONE);
            loading = false;
            return;
        }

        loadMoreView.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                pullData(msg, start);
                moreResultsHandler.sendMessage(msg);
            }
        }.start();
    }

    // Pulling thread
    class PullThread extends Thread {

        @Override
        public void run() {
            // This thread gets its own Looper, which is quit after the message is sent, so
            // Looper.loop() returns and the thread ends.
            Looper.prepare();

            Message msg = new Message();
            // Offset 0 requests the first page.
            pullData(msg, 0);
            respHandler.sendMessage(msg);

            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
