/*
 * Shows one circle: its header details, a tabbed list of its posts that pages in more rows on
 * scroll, and actions to join, invite, search, post, like and favourite. onCreate reads the circle
 * id, keyword, sort, tab and item id from the Intent, binds the views and starts PullThread, which
 * asks the /circle/item service for offset 0. respHandler then fills the header through
 * printCircleInfo and the list through readInitialResults. Tab clicks change tabType and either
 * reuse a list cached in SharedPreferences under the current minute or fetch it again. Scrolling
 * onto the footer calls loadMore with the number of rows already shown as the offset. Worker
 * threads pass their results back through Handler fields, and these update the shared adapter,
 * itemCount, hasMore and loading.
 */
package com.xyz.together.circle;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.tweet.AddTweetActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the ListView's scroll listener, so onScroll records which rows are visible
 * and onScrollStateChanged decides when to fetch the next page.
 */
public class CircleActivity extends ListActivityBase implements AbsListView.OnScrollListener {

    /**
     * A static map, so it is shared by every CircleActivity instance.
     */
    public static Map<String, String> userPhotos = new LinkedHashMap<>();

    /**
     * Alias of the activity used as the Context for inflating views, toasts, intents and web
     * requests, including from inner classes and worker threads.
     */
    private final Context context = this;

    private ImageView backBtnView;

    private LinearLayout searchBtnBoxView;

    private EditText searchInpView;

    private ImageView itemOptView;

    /**
     * Circle id from the "circle_id" extra; it is sent as "item_id" to the circle, subscribe and
     * reload requests and fills the invite text.
     */
    private String circleId = null;

    /**
     * Search keyword from the "key" extra, shown in the search box and overwritten by the box's
     * text when a search is started.
     */
    private String keyword = null;

    private String sort = null;

    private String circleIcon = null;

    /**
     * Total number of posts, first set from the header's "item_count" and then replaced by the
     * list response's RESULT_COUNT; paging stops once the offset reaches it.
     */
    private int itemCount = 0;

    /**
     * Id of the circle's creator from "adder_id"; 0 means none was parsed, and the "beeHost" menu
     * row then ignores clicks.
     */
    private long hostId = 0;

    /**
     * Id from "admin_id"; 0 hides the admin row in the options dialog and makes its click do
     * nothing.
     */
    private long adminId = 0;

    private TextView pageTitleView;

    private LinearLayout circleItemView;

    private Handler respHandler;

    private Handler tabRespHandler;

    private Handler moreResultsHandler;

    private LinearLayout dataLoadingBoxView;

    private LinearLayout loadFailedBoxView;

    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    private TextView inviteBtnView;

    private TextView joinBtnView;

    private TextView cicleAllView;

    private TextView cicle4View;

    private TextView cicle3View;

    private TextView cicle2View;

    private TextView cicle1View;

    private TextView memberCountView;

    private TextView itemCountView;

    private TextView itemCatView;

    private TextView itemDescView;

    private ImageView circlePhotoView;

    private TextView circleNameView;

    private LinearLayout resultsEmptyBoxView;

    private ListView listViewView;

    private View loadMoreView;

    /**
     * Row count most recently reported by onScroll, used to restore the scroll position after a
     * page is appended.
     */
    private int visibleItemCount;

    /**
     * Index of the last visible row, which can be the load-more footer, since the footer sits
     * right after the adapter's rows.
     */
    private int visibleLastIndex = 0;

    private Handler favItemHandler;

    private Handler likeItemHandler;

    /**
     * Current tab's tag, sent as the "layer" parameter and used as the prefix of the
     * SharedPreferences cache key; empty by default.
     */
    private String tabType = "";

    protected TransparentDialog moreOptsDialogView;

    protected TransparentDialog inviteDialogView;

    public Dialog progressDialog;

    /**
     * Replaced with a new adapter each time a full list is shown; like, favourite and paging
     * updates all act on whichever adapter is current.
     */
    private TweetListAdapter adapter;

    private JSONArray photosSet = null;

    public String subject = "加入圈子";

    CommonDialog joinCircleComfirmDialogView;

    /**
     * Item id from the "item_id" extra, kept only so reloadPage can pass it on to the new
     * instance.
     */
    private String itemId;

    private Handler subscribeCircleHandler;

    private LinearLayout postNewBoxView;

    private GridView mGridView;

    private ProgressDialog mProgressDialog;

    /**
     * One listener shared by the page's views, the option dialog rows and the adapter's row views;
     * it dispatches on the clicked view's id.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.inviteBtn == v.getId()) {
                showInviteDialog();
            } else if (R.id.itemOpt == v.getId()) {
                showMoreOptsDialog(activityListener);
            } else if (R.id.beeAdmin == v.getId()) {
                // A zero id means no admin was loaded, so the click is ignored and the dialog
                // stays open.
                if (adminId == 0L) {
                    return;
                }
                hideMoreOptsDialog();
                // Guests get the login popup instead of navigating.
                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", adminId + "");
                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    CircleActivity.this.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.beeHost == v.getId()) {
                // Same guard as the admin row, here for the creator's id from "adder_id".
                if (hostId == 0L) {
                    return;
                }
                hideMoreOptsDialog();
                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", hostId + "");
                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    CircleActivity.this.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.addItem == v.getId() || R.id.postNewBox == v.getId()) {// add story
                hideMoreOptsDialog();
                if (AppConst.userState.isLoggedIn()) {
                    // The shared edit state is reset and then filled with this circle's id, its
                    // displayed name and the "tweet" content type before AddTweetActivity starts.
                    AppConst.tweetEditState.clear();
                    AppConst.tweetEditState.setCircleId(circleId);
                    AppConst.tweetEditState.setCircleName(circleNameView.getText().toString());
                    AppConst.tweetEditState.setContentType("tweet");
                    Intent intent = new Intent(context, AddTweetActivity.class);
                    CircleActivity.this.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.itemPhoto == v.getId()) {
                // The photo view's tag holds the image source to show full screen.
                String src = (String) v.getTag();
                popupScreenPhotoWindow(src);
            } else if (R.id.cicleAll == v.getId()
                    || R.id.cicle4 == v.getId()
                    || R.id.cicle3 == v.getId()
                    || R.id.cicle2 == v.getId()
                    || R.id.cicle1 == v.getId()) {
                // The tab's tag becomes tabType; the clicked tab is drawn as selected, and each
                // sibling in the same parent whose tag differs is reset to the unselected look.
                tabType = Utils.toStringValue(v.getTag());
                TextView tab = (TextView) v;
                tab.setTextColor(getResources().getColor(R.color.white));
                tab.setBackgroundResource(R.drawable.border_black);
                LinearLayout boxView = (LinearLayout) v.getParent();
                int count = boxView.getChildCount();
                for (int i = 0; i < count; i++) {
                    // Every child of the tab row is cast to TextView and its tag to String, so the
                    // row is expected to contain only tagged TextViews.
                    TextView sub = (TextView) boxView.getChildAt(i);
                    if (!((String) sub.getTag()).equals(tabType)) {
                        sub.setTextColor(getResources().getColor(R.color.black));
                        sub.setBackgroundResource(R.drawable.border_light_grey);
                    }
                }
                // The cache key is the tab tag followed by the current time to the minute, so a
                // list saved by fillListResults is reused only by clicks within the same minute;
                // in a later minute the key differs and loadTabResults fetches again.
                String key = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
                SharedPreferences prefr = getSharedPreferences("tab_circle_results", Activity.MODE_PRIVATE);
                String jsonString = prefr.getString(tabType + key, "");
                if (Utils.isNullOrEmpty(jsonString)) {
                    loadTabResults();
                } else {
                    // Cached results restart paging state just as a fresh load does, and are
                    // passed with save false so they are not written back.
                    hasMore = true;
                    loading = false;
                    fillListResults(jsonString, false);
                }
            } else if (R.id.rowTweet == v.getId()) {
                // The row's tag is its RowTweetListHolder; if reading the item's "id" throws, the
                // exception is swallowed and the click does nothing.
                try {
                    RowTweetListHolder holder = (RowTweetListHolder) v.getTag();
                    String itemId = holder.item.getString("id");
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", itemId);
                    Intent intent = new Intent(context, TweetActivity.class);
                    intent.putExtras(bundle);
                    CircleActivity.this.context.startActivity(intent);
                } catch (Exception e) {
                }
            } else if (R.id.posterPhoto == v.getId()
                    || R.id.adderPhoto == v.getId()
                    || R.id.posterName == v.getId()
                    || R.id.adderPhoto0 == v.getId()
                    || R.id.posterName0 == v.getId()
                    || R.id.adderPhoto1 == v.getId()
                    || R.id.posterName1 == v.getId()) {
                // Each of these views carries the poster's user id in its tag.
                String userId = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                CircleActivity.this.startActivity(intent);
            } else if (R.id.likeIcon == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // The icon's tag is the item id with an "on" or "off" state marker; removing
                    // both turns a tag like "42on" into "42" before the request.
                    String itemId = v.getTag().toString();
                    itemId = itemId.replace("on", "");
                    itemId = itemId.replace("off", "");
                    likeItem(itemId);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.favIcon == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // Same tag stripping as the like icon, then the favourite request.
                    String itemId = v.getTag().toString();
                    itemId = itemId.replace("on", "");
                    itemId = itemId.replace("off", "");
                    favItem(itemId);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.searchBtnBox == v.getId()) {
                // A search opens a new CircleActivity for the same circle and tab, with the
                // keyword and any sort as extras.
                Bundle bundle = new Bundle();
                bundle.putString("circle_id", circleId);
                bundle.putString("layer", tabType);
                keyword = searchInpView.getText().toString();
                // An empty search box returns before any activity starts.
                if (Utils.isNullOrEmpty(keyword)) {
                    return;
                }
                bundle.putString("key", keyword);
                if (!Utils.isNullOrEmpty(sort)) {
                    bundle.putString("sort", sort);
                }
                Intent intent = new Intent(context, CircleActivity.class);
                intent.putExtras(bundle);
                CircleActivity.this.startActivity(intent);
            } else if (R.id.joinBtn == v.getId()
                    || R.id.subscribeNow == v.getId()) {
                // Guests get the login popup; logged-in users send the subscribe request.
                if (AppConst.userState.isLoggedIn()) {
                    subscribeCircle();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.refreshBtn == v.getId()) {
                reloadPage();
            }
        }
    };

    /**
     * Closes the options dialog if it was ever built; navigation rows call this before leaving.
     */
    protected void hideMoreOptsDialog() {
        if (moreOptsDialogView != null) {
            moreOptsDialogView.cancel();
        }
    }

    /**
     * Builds the options dialog once and reuses it, but rebinds the row listeners and recomputes
     * row visibility on each call, because adminId, hostId and profileJoined may change once the
     * circle data arrives.
     */
    protected void showMoreOptsDialog(View.OnClickListener onClickListener) {
        if (moreOptsDialogView == null) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.circle_drop_menu_box, null);
            moreOptsDialogView = new TransparentDialog(context, view);
            ImageView closeBtn = (ImageView) moreOptsDialogView.findViewById(R.id.closePopup);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (moreOptsDialogView != null) {
                        moreOptsDialogView.dismiss();
                    }
                }
            });
        }

        RelativeLayout titleView2 = (RelativeLayout) moreOptsDialogView.findViewById(R.id.doTask);
        titleView2.setOnClickListener(onClickListener);

        if (profileJoined != 1) {
            AppConst.userState.getUserId();
        }

        RelativeLayout adminView = (RelativeLayout) moreOptsDialogView.findViewById(R.id.beeAdmin);
        adminView.setOnClickListener(onClickListener);
        // The admin row shows only for a positive adminId.
        if (0L < adminId) {
            adminView.setVisibility(View.VISIBLE);
        } else {
            adminView.setVisibility(View.GONE);
        }

        RelativeLayout shareView = (RelativeLayout) moreOptsDialogView.findViewById(R.id.beeHost);
        shareView.setOnClickListener(onClickListener);

        RelativeLayout addItemView = (RelativeLayout) moreOptsDialogView.findViewById(R.id.addItem);
        addItemView.setOnClickListener(onClickListener);
        // The add-post row shows for members (profileJoined of 1) and, for non-members, only when
        // the logged-in user is the creator; the same rule drives postNewBoxView in
        // printCircleInfo.
        if (profileJoined != 1) {
            long uid = AppConst.userState.getUserId();
            if (hostId != uid) {
                addItemView.setVisibility(View.GONE);
            } else {
                addItemView.setVisibility(View.VISIBLE);
            }
        } else {
            addItemView.setVisibility(View.VISIBLE);
        }

        // The window animation is set on every show, just before display.
        Window win = moreOptsDialogView.getWindow();
        win.setWindowAnimations(R.style.share_animation);
        moreOptsDialogView.show();
    }

    /**
     * Builds the invite dialog once, but resets its text and copy listener on each call so they
     * use the current circleId.
     */
    protected void showInviteDialog() {
        if (inviteDialogView == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.common_circle_invite_view, null);
            inviteDialogView = new TransparentDialog(context, view);
            TextView cancelView = (TextView) inviteDialogView.findViewById(R.id.cancelPopup);
            cancelView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (inviteDialogView != null) {
                        inviteDialogView.dismiss();
                    }
                }
            });
        }

        // The invite tip resource is a template whose "$$$" placeholder is replaced with the
        // circle id.
        final String inviteTip = getString(R.string.circle_invite_tip).replace("$$$", circleId);
        TextView inviteTipView = (TextView) inviteDialogView.findViewById(R.id.inviteTip);
        inviteTipView.setText(inviteTip);
        TextView copyView = (TextView) inviteDialogView.findViewById(R.id.copyNow);
        // Copying dismisses the dialog first, then puts the tip on the clipboard as plain text and
        // shows a short confirmation toast.
        copyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inviteDialogView != null) {
                    inviteDialogView.dismiss();
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", inviteTip);
                clipboard.setPrimaryClip(clip);
                Toast t = Toast.makeText(context, getString(R.string.data_copy_done), Toast.LENGTH_SHORT);
                t.show();
            }
        });

        Window win = inviteDialogView.getWindow();
        win.setWindowAnimations(R.style.share_animation);
        inviteDialogView.show();
    }

    /**
     * Reads the extras, binds views and listeners, adds the load-more footer, creates the response
     * handlers and starts the first fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_circle);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to null, except the tab, which falls back to "", so a first
            // visit loads the default layer.
            circleId = Utils.toStringValue(intent.getStringExtra("circle_id"), null);
            keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
            sort = Utils.toStringValue(intent.getStringExtra("sort"), null);
            tabType = Utils.toStringValue(intent.getStringExtra("layer"), "");
            itemId = intent.getStringExtra("item_id");
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        pageTitleView.setText(getString(R.string.circle));
        searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        searchInpView = (EditText) findViewById(R.id.searchInp);
        if (keyword != null) {
            searchInpView.setText(keyword);
        }

        itemOptView = (ImageView) findViewById(R.id.itemOpt);
        itemOptView.setOnClickListener(activityListener);
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        circleItemView = (LinearLayout) findViewById(R.id.circleItem);
        circlePhotoView = (ImageView) findViewById(R.id.circlePhoto);
        circleNameView = (TextView) findViewById(R.id.circleName);
        itemCountView = (TextView) findViewById(R.id.itemCount);
        itemCatView = (TextView) findViewById(R.id.itemCat);
        itemDescView = (TextView) findViewById(R.id.itemDesc);
        memberCountView = (TextView) findViewById(R.id.memberCount);
        inviteBtnView = (TextView) findViewById(R.id.inviteBtn);
        inviteBtnView.setOnClickListener(activityListener);
        joinBtnView = (TextView) findViewById(R.id.joinBtn);
        joinBtnView.setOnClickListener(activityListener);

        cicleAllView = (TextView) findViewById(R.id.cicleAll);
        cicleAllView.setOnClickListener(activityListener);

        cicle4View = (TextView) findViewById(R.id.cicle4);
        cicle4View.setOnClickListener(activityListener);

        cicle3View = (TextView) findViewById(R.id.cicle3);
        cicle3View.setOnClickListener(activityListener);

        cicle2View = (TextView) findViewById(R.id.cicle2);
        cicle2View.setOnClickListener(activityListener);

        cicle1View = (TextView) findViewById(R.id.cicle1);
        cicle1View.setOnClickListener(activityListener);

        resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        listViewView = getListView();
        LayoutInflater loadMoreInflater = getLayoutInflater();
        // The footer is added as the last ListView row, so its index equals the adapter's row
        // count, which onScrollStateChanged relies on.
        loadMoreView = loadMoreInflater.inflate(R.layout.load_more, null);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);

        postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
        postNewBoxView.setOnClickListener(activityListener);

        // Result of the initial fetch: hides the loading box and any progress dialog, then shows
        // the header and list, or the failure box with a reload button.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    if (result == LesConst.YES) {
                        String circleInfo = bundle.getString("item");
                        // A successful response without an "item" entry is shown as unloaded data
                        // rather than as a connection problem.
                        if (circleInfo == null) {
                            loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                        } else {
                            // The header is parsed before the list, so readInitialResults'
                            // RESULT_COUNT overrides the header's item_count in itemCount.
                            printCircleInfo(circleInfo);
                            readInitialResults(bundle);
                        }
                    } else {
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Toast t = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        };
        // Result of a tab fetch: closes the loading dialog opened by loadTabResults and replaces
        // the list, or shows a toast on failure.
        tabRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    if (result == LesConst.YES) {
                        readTabResults(bundle);
                    } else {
                        Toast t = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                        t.show();
                    }
                } catch (Exception e) {
                    Toast t = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        };
        // The first fetch starts here, after respHandler is assigned, because PullThread sends its
        // Message to respHandler.
        new PullThread().start();
        // Result of a page fetch: hides the footer, clears loading, appends the rows and scrolls
        // back near where the user was.
        moreResultsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    if (result == LesConst.YES) {
                        String resultString = bundle.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(resultString)) {
                            listMoreItems(resultString);
                            adapter.notifyDataSetChanged();
                            // Since visibleLastIndex is firstVisibleItem plus visibleItemCount
                            // minus 1, this works out to firstVisibleItem plus 1; for rows 15 to
                            // 20 visible (count 6) it selects row 16.
                            int scrollTo = visibleLastIndex - visibleItemCount + 2;
                            listViewView.setSelection(scrollTo);
                        }
                    } else {
                        Toast t = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        t.show();
                    }
                } catch (Exception e) {
                    Toast t = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        };
        // A successful subscribe shows a confirmation popup and hides the join button so it cannot
        // be sent again.
        subscribeCircleHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    if (result == LesConst.YES) {
                        popupConfirmWindow(getResources().getString(R.string.subscribe_posted_and_wait));
                        joinBtnView.setVisibility(View.GONE);
                    } else {
                        Toast t = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        t.show();
                    }
                } catch (Exception e) {
                    Toast t = Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        };

        // Like results carry the item's new count and state, which updateLikeData writes into the
        // matching row.
        likeItemHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    if (result == LesConst.YES) {
                        updateLikeData(bundle);
                    } else {
                        Toast t = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        t.show();
                    }
                } catch (Exception e) {
                    Toast t = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        };

        // Favourite results are applied to the matching row by updateFavData.
        favItemHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    if (result == LesConst.YES) {
                        updateFavData(bundle);
                    } else {
                        Toast t = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        t.show();
                    }
                } catch (Exception e) {
                    Toast t = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        };
    }

    /**
     * Background thread for the first page at offset 0, answered through respHandler.
     */
    class PullThread extends Thread {

        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Same request as PullThread, but answered through tabRespHandler, so only the list is
     * replaced and the header is left alone; it uses the tabType set by the tab click.
     */
    class PullTabThread extends Thread {

        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            tabRespHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on a worker thread: posts the circle id, current layer and offset "s" to /circle/item
     * and lets MsgWrapper copy the response into msg. If anything throws, the exception is only
     * printed and the caller still sends the Message with whatever was set.
     */
    private void pullData(Message msg, int start) {
        try {
            Map pairs = new HashMap();
            pairs.put("item_id", circleId);
            pairs.put("layer", tabType);
            pairs.put("s", start + "");
            RequestWS requestWS = new RequestWS();
            String response = requestWS.request(CircleActivity.this.context, pairs, LesConst.WEB_SERVICE_ROOT + "/circle/item");
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set from "profile_joined"; 1 marks the current user as a member, which unlocks posting and
     * styles the join button as joined.
     */
    int profileJoined = 0;

    /**
     * Fills the header from the circle JSON and derives the member and creator flags. Everything
     * sits in one try with an empty catch, so a missing key such as "desc" stops all later updates
     * in this method without any message.
     */
    private void printCircleInfo(String circleInfo) {
        circleItemView.setVisibility(View.VISIBLE);
        itemOptView.setVisibility(View.VISIBLE);
        try {
            JSONObject json = new JSONObject(circleInfo);
            String circleName = json.getString("name");
            circleNameView.setText(circleName);
            circleIcon = json.getString("circle_icon");
            // With an icon URL, Glide loads it and a tap opens it full screen; without one, the
            // default photo is shown.
            if (!Utils.isNullOrEmpty(circleIcon)) {
                final String requestUrl = circleIcon;
                try {
                    Glide.with(context)
                            .load(requestUrl)
                            .into(circlePhotoView);
                } catch (Exception e) {
                }
                circlePhotoView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        popupScreenPhotoWindow(requestUrl);
                    }
                });
            } else {
                circlePhotoView.setImageResource(R.drawable.default_photo);
            }
            String desc = json.getString("desc");
            itemDescView.setText(desc);

            String category = Utils.toStringValue(json.get("category"));
            itemCatView.setText(category);

            // item_count here only seeds the label and itemCount; the list response's count
            // replaces itemCount afterwards.
            itemCount = Utils.toIntValue(json.get("item_count"));
            itemCountView.setText(itemCount + " " + getResources().getString(R.string.feed_title));

            String subscriberCount = Utils.toStringValue(json.get("subscriber_count"));
            memberCountView.setText(subscriberCount + " " + getResources().getString(R.string.set_members));

            joinBtnView.setOnClickListener(activityListener);

            // Missing or unparsable ids fall back to 0, which the options dialog and menu clicks
            // treat as absent.
            profileJoined = Utils.toIntValue(json.get("profile_joined"), 0);
            hostId = Utils.toLongValue(json.get("adder_id"), 0L);
            adminId = Utils.toLongValue(json.get("admin_id"), 0L);

            // Members see a grey, non-clickable "joined" button instead of the join action.
            if (profileJoined == 1) {
                joinBtnView.setText(getString(R.string.group_joined));
                joinBtnView.setTextColor(getResources().getColor(R.color.black));
                joinBtnView.setBackgroundResource(R.drawable.border_light_grey_radius);
                joinBtnView.setClickable(false);
            }

            // The post box is visible to members and to the creator; other users do not see it.
            if (profileJoined != 1) {
                long uid = AppConst.userState.getUserId();
                if (hostId != uid) {
                    postNewBoxView.setVisibility(View.GONE);
                } else {
                    postNewBoxView.setVisibility(View.VISIBLE);
                }
            } else {
                postNewBoxView.setVisibility(View.VISIBLE);
            }

            // The creator never sees the join button, whether or not they count as joined.
            if (hostId == AppConst.userState.getUserId()) {
                joinBtnView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Initial list: takes the total count for paging and shows the rows, saving them to the tab
     * cache.
     */
    private void readInitialResults(Bundle bundle) {
        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        String resultString = bundle.getString(AppConst.RESULT_LIST);
        fillListResults(resultString, true);
    }

    /**
     * Tab list: the same steps as readInitialResults, for the response of a tab switch.
     */
    private void readTabResults(Bundle bundle) {
        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        String resultString = bundle.getString(AppConst.RESULT_LIST);
        fillListResults(resultString, true);
    }

    /**
     * Empties the current adapter before showing the new list; a null list shows the empty box.
     * With save true the raw JSON string is stored under the tab-and-minute key that the tab click
     * reads.
     */
    private void fillListResults(String resultString, boolean save) {
        if (adapter != null) {
            adapter.setItemArr(null);
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }
        if (resultString != null) {
            listResults(resultString);
        } else {
            showNoResults();
        }
        if (save) {
            String key = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
            getSharedPreferences("tab_circle_results", Activity.MODE_PRIVATE).edit().putString(tabType + key, resultString).commit();
        }
    }

    /**
     * Restarts paging for the newly chosen tab, starts the fetch and shows a loading dialog that
     * tabRespHandler cancels.
     */
    private void loadTabResults() {
        hasMore = true;
        loading = false;
        new PullTabThread().start();
        this.progressDialog = createLoadingDialog(CircleActivity.this.context, getResources().getString(R.string.data_loading));
        this.progressDialog.show();
    }

    private void showNoResults() {
        this.resultsEmptyBoxView.setVisibility(View.VISIBLE);
    }

    private void hideNoResults() {
        this.resultsEmptyBoxView.setVisibility(View.GONE);
    }

    /**
     * Creates a fresh adapter, attaches it and scrolls to the top so a new list starts at its
     * first row.
     */
    private void listResults(String resultString) {
        initAdapter(resultString);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        listViewView.scrollTo(0, 0);
    }

    /**
     * Text that is not a JSON array is treated as empty and shows the empty box; the adapter is
     * still created, so later updates always have one.
     */
    private void initAdapter(String resultString) {
        JSONArray itemArr = new JSONArray();
        if (resultString != null) {
            try {
                itemArr = new JSONArray(resultString);
            } catch (Exception e) {
            }
        }
        if (itemArr.length() == 0) {
            showNoResults();
        } else {
            hideNoResults();
        }
        adapter = new TweetListAdapter(CircleActivity.this.context, R.layout.list_item_tweet_box, itemArr, this.activityListener);
    }

    /**
     * Appends each object of the new page to the adapter's array; a page shorter than
     * LesConst.TOP_20 marks the end by clearing hasMore. Parse errors are swallowed and leave the
     * list unchanged.
     */
    private void listMoreItems(String resultString) {
        try {
            JSONArray itemArr = new JSONArray(resultString);
            JSONArray oldItemArr = this.adapter.getItemArr();
            for (int i = 0; i < itemArr.length(); i++) {
                oldItemArr.put(itemArr.getJSONObject(i));
            }
            if (itemArr.length() < LesConst.TOP_20) {
                hasMore = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts the circle id to the subscribe service on a worker thread; subscribeCircleHandler
     * handles the answer.
     */
    private void subscribeCircle() {
        Thread pullThread = new Thread() {

            public void run() {
                Map pairs = new HashMap();
                pairs.put("item_id", circleId);
                RequestWS requestWS = new RequestWS();
                String response = requestWS.request(CircleActivity.this.context, pairs, LesConst.WEB_SERVICE_ROOT + "/profile/circle/subscribecircle");
                Message msg = new Message();
                MsgWrapper.wrap(response, msg);
                subscribeCircleHandler.sendMessage(msg);
            }
        };
        pullThread.start();
    }

    /**
     * Members-only prompt: cancelling closes this activity, and confirming opens
     * OpenMembershipActivity and then closes it. The dialog object is built only on the first call
     * and reused after that.
     */
    private void popupJoinCircleComfirmDialog() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.confirm_dialog_cc, null);
        if (joinCircleComfirmDialogView == null) {
            joinCircleComfirmDialogView = new CommonDialog(context, view);
        }
        TextView tipTextView = (TextView) joinCircleComfirmDialogView
                .findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(
                R.string.members_only_notice));
        TextView cancelView = (TextView) joinCircleComfirmDialogView
                .findViewById(R.id.actCancel);
        cancelView.setText(getResources().getString(R.string.forget_it));
        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                joinCircleComfirmDialogView.cancel();
                CircleActivity.this.finish();
            }
        });
        TextView confirmView = (TextView) joinCircleComfirmDialogView
                .findViewById(R.id.actConfirm);
        confirmView.setText(getResources()
                .getString(R.string.join_us_now));
        confirmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                joinCircleComfirmDialogView.cancel();
                Intent intent = new Intent(CircleActivity.this.context, OpenMembershipActivity.class);
                CircleActivity.this.startActivity(intent);
                CircleActivity.this.finish();
            }
        });
        joinCircleComfirmDialogView.show();
    }

    /**
     * Reloads by starting a new instance with the same circle id, plus the item id if there is
     * one, and finishing this one, so all state is rebuilt from scratch.
     */
    @Override
    protected void reloadPage() {
        Bundle bundle = new Bundle();
        bundle.putString("circle_id", circleId);
        if (!Utils.isNullOrEmpty(itemId)) {
            bundle.putString("item_id", itemId);
        }
        Intent intent = new Intent(context, CircleActivity.class);
        intent.putExtras(bundle);
        CircleActivity.this.startActivity(intent);
        this.finish();
    }

    /**
     * Sends the like toggle for one item on a worker thread; likeItemHandler applies the returned
     * count and state.
     */
    @Override
    public void likeItem(final String itemId) {
        try {
            Thread pullThread = new Thread() {

                public void run() {
                    Map pairs = new HashMap();
                    pairs.put("item_id", itemId + "");
                    RequestWS requestWS = new RequestWS();
                    String response = requestWS.request(CircleActivity.this.context, pairs, LesConst.WEB_SERVICE_ROOT + "/tweets/like");
                    Message msg = new Message();
                    MsgWrapper.wrap(response, msg);
                    likeItemHandler.sendMessage(msg);
                }
            };
            pullThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as likeItem, but against the add-favourite service, answered by favItemHandler.
     */
    public void favItem(final String itemId) {
        try {
            Thread pullThread = new Thread() {

                public void run() {
                    Map pairs = new HashMap();
                    pairs.put("item_id", itemId + "");
                    RequestWS requestWS = new RequestWS();
                    String response = requestWS.request(CircleActivity.this.context, pairs, LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite");
                    Message msg = new Message();
                    MsgWrapper.wrap(response, msg);
                    favItemHandler.sendMessage(msg);
                }
            };
            pullThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every row into a new array, updating the row whose "id" matches the response; for
     * item_id "42" and fav_count "5", that row gets favers_count "5" and the returned faved value.
     * If the adapter is null or a row has no "id", the exception is printed and nothing changes.
     */
    private void updateFavData(Bundle bundle) {
        try {
            int favCount = Utils.toIntValue(bundle.getString("fav_count"));
            String itemId = bundle.getString("item_id");
            String fav = bundle.getString("faved");
            JSONArray itemArr = new JSONArray();
            JSONArray curItemArr = adapter.getItemArr();
            for (int i = 0; i < curItemArr.length(); i++) {
                JSONObject json = curItemArr.getJSONObject(i);
                if (json.getString("id").equals(itemId)) {
                    json.put("favers_count", favCount + "");
                    json.put("faved", fav);
                }
                itemArr.put(json);
            }
            adapter.setItemArr(itemArr);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like counterpart of updateFavData: the matching row gets likers_count and liked from the
     * response before the array is handed back to the adapter.
     */
    private void updateLikeData(Bundle bundle) {
        try {
            int likeCount = Utils.toIntValue(bundle.getString("like_count"));
            String itemId = bundle.getString("item_id");
            String liked = bundle.getString("liked");
            JSONArray itemArr = new JSONArray();
            JSONArray curItemArr = adapter.getItemArr();
            for (int i = 0; i < curItemArr.length(); i++) {
                JSONObject json = curItemArr.getJSONObject(i);
                if (json.getString("id").equals(itemId)) {
                    json.put("likers_count", likeCount + "");
                    json.put("liked", liked + "");
                }
                itemArr.put(json);
            }
            adapter.setItemArr(itemArr);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the last visible index current; with firstVisibleItem 15 and 6 visible rows it becomes
     * 20.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Starts the next page only when scrolling stops with the footer as the last visible row, the
     * total count exceeds LesConst.TOP_20, and no page is already loading.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        // With 20 rows loaded, lastIndex is 20, which is both the footer's position and the offset
        // passed to loadMore.
        int lastIndex = itemsLastIndex + 1;// 加上底部的loadMoreView项
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex
                && LesConst.TOP_20 < itemCount) {
            if (!loading) {
                loadMore(lastIndex);
                loading = true;
            }
        }
    }

    /**
     * Cleared when a page comes back shorter than LesConst.TOP_20; reset to true on each tab load.
     */
    private boolean hasMore = true;

    /**
     * Guards against overlapping page requests; moreResultsHandler clears it when a page response
     * arrives.
     */
    private boolean loading = false;

    /**
     * Fetches the page starting at the given offset if it is below the total and more pages
     * remain. For itemCount 45 and 20 rows loaded, start is 20 and the request uses s=20, with the
     * footer shown until moreResultsHandler hides it.
     */
    public void loadMore(int start) {
        if (start < itemCount && hasMore) {
            loadMoreView.setVisibility(View.VISIBLE);
            Thread pullThread = new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg, start);
                    moreResultsHandler.sendMessage(msg);
                }
            };
            pullThread.start();
        } else {
            loading = false;
        }
    }
}
