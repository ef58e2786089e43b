/*
 * Shows the signed-in user's own posts as a paged list, with delete and edit actions for each
 * post. onCreate binds the views, builds three main-thread handlers and starts PullThread, which
 * requests the first page and hands the reply to respHandler. The prev and next buttons move the
 * shared start offset and call pageRequest, whose reply goes to pagerHandler. Both list handlers
 * call readResults and then parseResultsPager, and that order matters: readResults sets
 * resultCount, which the pager layout reads. Deleting a post runs through an options dialog, a
 * confirm dialog and delItem, whose reply goes to delItemHandler.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProfileTweetListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.tweet.CompleteItemActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MyTweetsActivity extends ActivityBase {
    /**
     * Held once so the anonymous listeners and threads below can pass this activity wherever a
     * Context is needed.
     */
    private final Context context = this;
    /**
     * Static, so it is measured once and then shared by every instance of this activity;
     * parseResultsPager fills it lazily on first use.
     */
    private static int windowWidth;
    public Dialog loadingDialog;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout resultsPagerBoxView;
    private ScrollView resultListWrapperView;
    private LinearLayout noResultsFoundBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView backBtnView;
    private TextView postBtnView;
    private ImageView refreshBtnView;
    private Button postFirstBtnView;
    private Button prevBtnView;
    private Button nextBtnView;
    private Handler respHandler;
    private Handler pagerHandler;
    private Handler delItemHandler;
    private CommonDialog delComfirmDialogView;
    private ProfileTweetListAdapter adapter;
    /**
     * Offset of the first result on the current page, sent as the "s" request parameter. It never
     * goes below 0, and the next button never moves it past resultCount.
     */
    private int start = 0;
    /**
     * Total number of results reported by the last successful reply; both the pager buttons and
     * pageRequest's guard depend on it.
     */
    private int resultCount = 0;
    /**
     * One listener serves the page buttons, the dialog buttons and the per-item option view, which
     * reaches it through the adapter. Views that act on a post carry the post's id as their tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.prevBtn == v.getId()) {
                // Steps back one page, clamped at 0. For example, with pageSize 10, resultCount 25
                // and start 20, start becomes 10; since 10 + 10 <= 25, next is shown again.
                start = Math.max(start-pageSize, 0);
                if (start == 0) {
                    prevBtnView.setVisibility(View.GONE);
                }
                if (start+pageSize <= resultCount) {
                    nextBtnView.setVisibility(View.VISIBLE);
                }

                pageRequest();
            } else if (R.id.nextBtn == v.getId()) {
                // Steps forward one page, clamped to resultCount. With pageSize 10 and resultCount
                // 20, start 10 becomes 20, which hides next; pageRequest still runs, because 20 is
                // not greater than 20.
                start = Math.min(start+pageSize, resultCount);
                if (start >= resultCount) {
                    nextBtnView.setVisibility(View.GONE);
                }
                // Any start of at least one page means there is an earlier page, so prev is shown
                // again.
                if (start >= pageSize) {
                    prevBtnView.setVisibility(View.VISIBLE);
                }

                pageRequest();
            } else if (R.id.postBtn == v.getId() 
                    || R.id.postFirstBtn == v.getId()) {
                // Clears the shared edit state first, so the post screen does not inherit an item
                // id left over from an earlier edit.
                AppConst.tweetEditState.clear();

                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab2");

                Intent intent = new Intent(context, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.itemOpt == v.getId()) {
                // The item-option view is tagged with its post id by the adapter, which receives
                // this listener in listResults.
                String itemId = v.getTag().toString();
                showItemOptDialog(itemId);
            } else if (R.id.delBtn == v.getId()) {
                // Closes the options sheet before opening the confirm dialog, so only one of the
                // two is on screen at a time.
                hideItemOptDialog();
                String itemId = v.getTag().toString();
                popupComfirmDialog(itemId);
            } else if (R.id.delCancel == v.getId()) {
                delComfirmDialogView.cancel();
            } else if (R.id.delConfirm == v.getId()) {
                // The confirm button's tag holds the id that popupComfirmDialog set for the post
                // currently being deleted.
                delComfirmDialogView.cancel();
                String itemId = v.getTag().toString();
                delItem(itemId);
            } else if (R.id.modBtn == v.getId()) {
                hideItemOptDialog();

                String itemId = v.getTag().toString();
                // Clears the edit state and then sets this id, so CompleteItemActivity opens on
                // this post and carries no other leftover state.
                AppConst.tweetEditState.clear();
                AppConst.tweetEditState.setItemId(itemId);

                Bundle bundle = new Bundle();
                bundle.putString("item_id", itemId);

                Intent intent = new Intent(context, CompleteItemActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.refreshBtn == v.getId()) {
                // Starts a fresh instance of this activity, which reloads from offset 0; this
                // instance is not finished and stays underneath.
                Intent intent = new Intent(context, MyTweetsActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Built on first use and then reused; each showItemOptDialog call re-tags its buttons with the
     * current post id.
     */
    ActivityBase.TransparentDialog optDialogView = null;
    private void hideItemOptDialog() {
        if (null != optDialogView) optDialogView.cancel();
    }

    private void showItemOptDialog(String itemId) {
        if (null == optDialogView) {
            View content = LayoutInflater.from(context).inflate(R.layout.common_item_opts_box, null);
            optDialogView = new ActivityBase.TransparentDialog(context, content);
        }

        optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        // The tags are reset on every show because the dialog is shared; without this, edit or
        // delete would act on the post that opened it before.
        RelativeLayout modBtnView = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
        modBtnView.setTag(itemId);
        modBtnView.setOnClickListener(activityListener);

        RelativeLayout delBtnView = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
        delBtnView.setTag(itemId);
        delBtnView.setOnClickListener(activityListener);

        ImageView closeBtnView = (ImageView) optDialogView.findViewById(R.id.closePopup);
        closeBtnView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                optDialogView.cancel();
            }
        });

        optDialogView.show();
    }
        
    private void popupComfirmDialog(String itemId) {
        // A new layout is inflated on every call, but the dialog keeps the one it was built with
        // the first time; later inflations go unused.
        View box = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);

        if (null == delComfirmDialogView)
            delComfirmDialogView = new CommonDialog(context, box);
        TextView hintView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
        hintView.setText(getResources().getString(R.string.update_sh_confirm));

        TextView cancelBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtnView.setOnClickListener(activityListener);

        TextView confirmBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
        // The confirm button is re-tagged on every popup, so the reused dialog always deletes the
        // post chosen last.
        confirmBtnView.setTag(itemId);
        confirmBtnView.setOnClickListener(activityListener);

        delComfirmDialogView.show();
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_tweet_list);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

        // These banner fields are not declared in this class, so they come from ActivityBase, as
        // does rootActivityListener, which handles the close-ads button.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        postBtnView = (TextView) findViewById(R.id.postBtn);
        postBtnView.setOnClickListener(activityListener);

        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
        postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
        postFirstBtnView.setOnClickListener(activityListener);
        
        resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);

        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

        resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
        prevBtnView = (Button) findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button) findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

        // Handles the first load. It reveals the list wrapper, which pagerHandler does not, since
        // the wrapper is already visible by the time paging is possible.
        respHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // run on main thread
                try {
                    // The loading box is hidden before the reply is checked, so it disappears on
                    // failure as well as on success.
                    dataLoadingBoxView.setVisibility(View.GONE);
                    resultListWrapperView.setVisibility(View.VISIBLE);

                    int what = msg.what;
                    Bundle bundle = msg.getData();

                    // Success is read from msg.what as filled by MsgWrapper.wrap in pullData.
                    // readResults must run first, because parseResultsPager reads the resultCount
                    // it sets.
                    if (what == LesConst.YES) {
                        readResults(bundle);
                        parseResultsPager(bundle);
                    } else {
                        // Failures are checked in a fixed order: logged out opens the login screen
                        // with a tip, then a 404 message or a 500 message is toasted, and only
                        // otherwise does the connection-failure box show.
                        String loggedOut = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedOut)) {
                            Bundle attachPack = new Bundle();
                            attachPack.putString("tip", getString(R.string.not_login_tip));

                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(attachPack);
                            startActivity(intent);

                            return;
                        }

                        String resp404 = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(resp404)) {
                            Toast.makeText(context, resp404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String resp500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(resp500)) {
                            Toast.makeText(context, resp500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // No known error key was present, so the failure is shown as a connection
                        // problem in the failure box.
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply, including from readResults or
                    // parseResultsPager, ends up showing the data-unloaded text instead.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Handles page changes. It is the same as respHandler except that it leaves the list
        // wrapper's visibility alone.
        pagerHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // run on main thread
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int what = msg.what;
                    Bundle bundle = msg.getData();

                    if (what == LesConst.YES) {
                        readResults(bundle);
                        parseResultsPager(bundle);
                    } else {
                        String loggedOut = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedOut)) {
                            Bundle attachPack = new Bundle();
                            attachPack.putString("tip", getString(R.string.not_login_tip));

                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(attachPack);
                            startActivity(intent);

                            return;
                        }

                        String resp404 = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(resp404)) {
                            Toast.makeText(context, resp404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String resp500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(resp500)) {
                            Toast.makeText(context, resp500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Handles the delete reply. On success it removes only the matching row from the current
        // page; it does not reload the page or change resultCount.
        delItemHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // run on main thread
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();

                    if (what == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

                        // The id echoed back under DATA_DELETED, not the id that was sent, chooses
                        // which row is removed.
                        String deletedId = bundle.getString(LesConst.DATA_DELETED);
                        List<LinearLayout> layoutList = new ArrayList<LinearLayout>();
                        if (null != resultListBoxView) 
                            layoutList.add(resultListBoxView);
                        for (LinearLayout layout : layoutList) {
                            int len = layout.getChildCount();
                            // Each child is cast to LinearLayout and compared by tag. A child with
                            // a null tag throws, and the catch below then shows the data-unloaded
                            // toast.
                            for (int i = 0;i < len;i++) {
                                LinearLayout child = (LinearLayout) layout.getChildAt(i);
                                // Stops at the first match, because removing a view shifts the
                                // children after it while len stays at the old count.
                                if (child.getTag().equals(deletedId)) {
                                    layout.removeView(child);
                                    break;
                                }
                            }
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // data loading
        new PullThread().start();
    }

    /**
     * Runs the first load off the main thread; the reply reaches the UI only through respHandler.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare() gives this thread its own message queue. Looper.loop() below then
            // returns at once because the looper is quit first, so the thread ends.
            Looper.prepare();
            
            Message msg = new Message();
            pullData(msg);
            // The message is sent even if pullData caught an exception, in which case it carries
            // only what it held before the failure.
            respHandler.sendMessage(msg);

            Looper.myLooper().quit();
            Looper.loop();
        }
    };

    /**
     * Fills msg in place from the response of the my-items endpoint; any exception is printed and
     * msg is left as it was.
     */
    private void pullData(Message msg) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            // The page is chosen only by the current start offset; no page size is sent.
            params.put("s", "" + start);

            String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/tweets/myitems");
            MsgWrapper.wrap(result, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current page: it records the new total, empties the list, then shows either the
     * no-results box or the parsed rows.
     */
    private void readResults(Bundle bundle) {
        // Whatever Utils.toIntValue returns for this string becomes resultCount; the pager layout
        // and pageRequest's guard both use it.
        resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));

        // The list is cleared before new rows are added, so rows from the previous page never stay
        // alongside the new ones.
        resultListBoxView.removeAllViews();
        
        String resultList = bundle.getString(AppConst.RESULT_LIST);
        if (Utils.isNullOrEmpty(resultList)) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
            listResults(resultList);
        }
    }

    /**
     * Lays out the pager for the current start and resultCount. The bundle argument is not read
     * here.
     */
    private void parseResultsPager(Bundle bundle) {
        if (windowWidth == 0) windowWidth = Utils.getWindowWidth(this);

        // Exactly two pages. With pageSize 10 and resultCount 15 at start 0, only next shows, at
        // full width, labelled with the remaining count of 5. On the second page only prev shows,
        // labelled with pageSize. If resultCount equals pageSize, the pager is hidden by the last
        // branch.
        if (pageSize < resultCount && resultCount < pageSize*2) { 
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            if (start == 0) {
                prevBtnView.setVisibility(View.GONE);

                nextBtnView.setText("下"+(resultCount-pageSize)+"条");
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setWidth(windowWidth);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setWidth(windowWidth);
                prevBtnView.setText("上"+pageSize+"条");

                nextBtnView.setVisibility(View.GONE);
            }
        } else if (resultCount >= pageSize*2) {
            // Three or more pages. Each button is shown only if there is a page on its side, and
            // widths are split according to how many buttons are visible.
            boolean showPrev = false;
            boolean showNext = false;

            resultsPagerBoxView.setVisibility(View.VISIBLE);
 
            if (start == 0) {
                prevBtnView.setVisibility(View.GONE);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText("上"+pageSize+"条");

                showPrev = true;
            }
            // start never goes past resultCount here, because the next button clamps it with
            // Math.min. So "next" hides once the current page reaches the total.
            if (start+pageSize >= resultCount) {
                nextBtnView.setVisibility(View.GONE);
            } else {
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText("下"+pageSize+"条");

                showNext = true;
            }

            // With pageSize 10, resultCount 25 and start 10, both buttons show and each gets half
            // of windowWidth. At start 20 only prev shows and takes the full width.
            if (showPrev && showNext) {
                prevBtnView.setWidth(windowWidth/2);
                nextBtnView.setWidth(windowWidth/2);
            } else if (showPrev) { 
                prevBtnView.setWidth(windowWidth);
            } else if (showNext) {
                nextBtnView.setWidth(windowWidth);
            }
        } else {
            // resultCount is at most pageSize, so everything fits on one page and no pager is
            // needed.
            resultsPagerBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the JSON array, toggles the list and empty boxes, and adds the adapter's row views in
     * order. Any exception ends the method early, with whatever views were already changed left as
     * they are.
     */
    private void listResults(String infoList) {
        try {
            JSONArray list = new JSONArray(infoList);

            // A non-empty string that parses to an empty array is shown like no results, and any
            // earlier failure box is hidden too.
            if (list.length() == 0) {
                resultListBoxView.setVisibility(View.GONE);
                loadFailedBoxView.setVisibility(View.GONE);
                noResultsFoundBoxView.setVisibility(View.VISIBLE);
            } else {
                resultListBoxView.setVisibility(View.VISIBLE);
                noResultsFoundBoxView.setVisibility(View.GONE);
            }

            // A new adapter is made for every page. It gets activityListener so that each row's
            // option view reports back here with its post id.
            adapter = new ProfileTweetListAdapter(context, activityListener, list);
            adapter.addViews();

            List<View> items = adapter.getItems();
            if (null != items && items.size() > 0) {
                for (int i = 0;i < items.size();i++) {
                    View item = items.get(i);
                    // Rows are inserted at their index, which keeps the array's order in the list
                    // that readResults has just emptied.
                    resultListBoxView.addView(item, i);
                }
            }

            // Posted to run after the new rows are laid out, so each page opens scrolled to the
            // top.
            resultListWrapperView.post(new Runnable() {
                public void run() {
                    resultListWrapperView.scrollTo(0, 0);
                }
            });
        } catch (Exception e) {
        }
    }
    
    /**
     * Loads the page at the current start on a background thread; the click handlers move start
     * and set the button visibility before calling this.
     */
    public void pageRequest() {
        // Skips the request only when start is past the total; start equal to resultCount still
        // sends a request.
        if (start > resultCount) {
            return;
        }

        dataLoadingBoxView.setVisibility(View.VISIBLE);

        // The old rows are removed at once so they are not shown behind the loading box;
        // readResults clears the list again when the reply arrives.
        resultListBoxView.removeAllViews();

        // Uses the same per-thread looper setup as PullThread, but sends its reply to pagerHandler
        // instead.
        new Thread() {
            public void run() {
                Looper.prepare();
                
                Message msg = new Message();
                pullData(msg);
                pagerHandler.sendMessage(msg);

                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Sends the delete request on a background thread and passes the wrapped reply to
     * delItemHandler, which removes the row on success.
     */
    public void delItem(final String itemId) {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", ""+itemId);

                String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/tweets/removeitem");
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                // Unlike pullData, this request is not wrapped in try/catch, so an exception here
                // ends the thread without sending any message.
                delItemHandler.sendMessage(msg);
            }
        }.start();
    }
}
