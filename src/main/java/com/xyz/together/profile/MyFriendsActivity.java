/*
 * Shows the user's friends one page at a time and lets them open a friend's home screen, remove a
 * friend after a confirmation dialog, or send a private message. Every network call runs on a new
 * worker thread, which wraps the web service reply into a Message and sends it to one of four
 * handlers built in onCreate; those handlers then update the views, show toasts or redirect to
 * login. The offset start and the total resultCount are shared by the pager buttons, the fetch in
 * pullData and the button layout in parseResultsPager. One click listener dispatches on view id
 * for the toolbar, pager, dialogs and the rows built by JsonFriendListAdapter.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonFriendListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.profile.MyFriendsWS;
import com.xyz.together.webservice.endpoint.profile.RemoveFriendWS;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;

import java.util.List;

import org.json.JSONArray;

/**
 * pageSize and commonInpView are not declared here, so they come from ActivityBase; pageSize is
 * both the number of friends fetched per request and the step the pager moves start by.
 */
public class MyFriendsActivity extends ActivityBase {
    private final Context context = this;

    /**
     * Static, so it is shared by every instance; it is measured once in parseResultsPager and
     * reused for button widths after that.
     */
    private static int windowWidth;

    private ImageView backBtnView;

    private LinearLayout dataLoadingBoxView;
    private ScrollView resultsInfoBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private LinearLayout resultListBoxView;
    private LinearLayout resultsPagerBoxView;
    private Button prevBtnView;
    private Button nextBtnView;

    /**
     * respHandler receives the first-page load and the reload after a removal, pagerHandler the
     * fetches from the pager buttons, msgHandler the reply to a sent message and friendHandler the
     * reply to a removal.
     */
    private Handler respHandler;
    private Handler pagerHandler;
    private Handler msgHandler;
    private Handler friendHandler;

    /**
     * Offset of the first friend on the current page, sent to the server in pullData; 0 means the
     * first page, the pager moves it by pageSize and reloadCurrentPage resets it.
     */
    private int start = 0;
    /**
     * Total number of friends reported by the server, refreshed by readResults on each successful
     * load and used to decide which pager buttons appear.
     */
    private int resultCount = 0;

    private JsonFriendListAdapter adapter;
    private CommonDialog delComfirmDialogView;
    /**
     * Holds the id of the friend whose remove button was tapped, so the later tap on the dialog's
     * confirm button, which carries no id, knows whom to remove.
     */
    private String friendId = null;
    /**
     * Rebuilt on every reply tap; the cancel and finish branches of the listener act on the most
     * recent instance.
     */
    private CommonDialog answerMsgDialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        dataLoadingBoxView = ((LinearLayout) findViewById(R.id.dataLoadingBox));
        resultsInfoBoxView = ((ScrollView) findViewById(R.id.scrollBox));
        loadFailedBoxView = ((LinearLayout) findViewById(R.id.loadFailedBox));
        loadFailedTextView = ((TextView) findViewById(R.id.loadFailedText));
        refreshBtnView = ((ImageView) findViewById(R.id.refreshBtn));
        refreshBtnView.setOnClickListener(activityListener);
        resultListBoxView = ((LinearLayout) findViewById(R.id.resultListBox));

        resultsPagerBoxView = ((LinearLayout) findViewById(R.id.resultsPagerBox));
        prevBtnView = ((Button) findViewById(R.id.prevBtn));
        prevBtnView.setOnClickListener(activityListener);

        nextBtnView = ((Button) findViewById(R.id.nextBtn));
        nextBtnView.setOnClickListener(activityListener);

        // Built on the UI thread in onCreate, so the worker threads below can hand results back
        // through sendMessage and the views are touched only here.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int what = msg.what;
                    Bundle data = msg.getData();
                    // readResults must run first because parseResultsPager lays out the buttons
                    // from the resultCount that readResults just stored.
                    if (what == LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        // The failure checks run in a fixed order, login first, then 404, then
                        // 500; each returns after acting, so only one kind of feedback is shown,
                        // and the generic connection message appears only when none of the three
                        // keys holds text.
                        String notLoginString = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(notLoginString)) {
                            Bundle bd = new Bundle();
                            bd.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyFriendsActivity.this, LoginActivity.class);
                            intent.putExtras(bd);
                            startActivity(intent);
                            return;
                        }

                        String error404String = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404String)) {
                            Toast.makeText(MyFriendsActivity.this, error404String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String error500String = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500String)) {
                            Toast.makeText(MyFriendsActivity.this, error500String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        loadFailedTextView.setText(getResources()
                                .getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // Any exception while rendering the reply, such as from parsing or a missing
                    // view, ends here and shows the data-not-loaded text in the failure box.
                    loadFailedTextView.setText(getResources()
                            .getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Same reply handling as respHandler; it is kept separate so pager fetches started by
        // pageRequest report through their own handler.
        pagerHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        String notLoginString = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(notLoginString)) {
                            Bundle bd = new Bundle();
                            bd.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyFriendsActivity.this, LoginActivity.class);
                            intent.putExtras(bd);
                            startActivity(intent);
                            return;
                        }

                        String error404String = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404String)) {
                            Toast.makeText(MyFriendsActivity.this, error404String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String error500String = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500String)) {
                            Toast.makeText(MyFriendsActivity.this, error500String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        loadFailedTextView.setText(getResources()
                                .getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    loadFailedTextView.setText(getResources()
                            .getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        (new PullThread()).start();
        // The first-page fetch was started just above; only respHandler is needed by then, and
        // msgHandler and friendHandler serve user actions, which cannot happen before onCreate
        // returns.
        msgHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    // A sent message only produces a toast; the friend list is not reloaded.
                    if (what == LesConst.YES) {
                        Toast.makeText(MyFriendsActivity.this, getResources()
                                .getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
                    } else {
                        String notLoginString = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(notLoginString)) {
                            Bundle bd = new Bundle();
                            bd.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyFriendsActivity.this, LoginActivity.class);
                            intent.putExtras(bd);
                            startActivity(intent);
                            return;
                        }

                        String error404String = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404String)) {
                            Toast.makeText(MyFriendsActivity.this, error404String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String error500String = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500String)) {
                            Toast.makeText(MyFriendsActivity.this, error500String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Failures here use a toast rather than the failure box, since the friend
                        // list on screen is still valid.
                        Toast.makeText(MyFriendsActivity.this, getResources()
                                .getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(MyFriendsActivity.this, getResources()
                            .getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        friendHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        Toast.makeText(MyFriendsActivity.this, getResources()
                                .getString(R.string.FRIEND_REMOVED), Toast.LENGTH_SHORT).show();
                        // After a successful removal the list is fetched again from the first
                        // page, so the removed friend disappears and the counts and pager are
                        // recomputed.
                        reloadCurrentPage();
                    } else {
                        String notLoginString = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(notLoginString)) {
                            Bundle bd = new Bundle();
                            bd.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyFriendsActivity.this, LoginActivity.class);
                            intent.putExtras(bd);
                            startActivity(intent);
                            return;
                        }

                        String error404String = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404String)) {
                            Toast.makeText(MyFriendsActivity.this, error404String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String error500String = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500String)) {
                            Toast.makeText(MyFriendsActivity.this, error500String, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(MyFriendsActivity.this, getResources()
                                .getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(MyFriendsActivity.this, getResources()
                            .getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Fetches one page of friends at offset start and size pageSize and lets MsgWrapper fill
     * resultMsg with the outcome; it blocks on the network, so it is called only from worker
     * threads.
     */
    private void pullData(Message resultMsg) {
        try {
            String result = new MyFriendsWS().request(context, start, pageSize);
            MsgWrapper.wrap(result, resultMsg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the first page when the activity opens; the reply goes to respHandler.
     */
    class PullThread extends Thread {
        public void run() {
            Message m = new Message();
            pullData(m);
            respHandler.sendMessage(m);
        }
    }

    /**
     * Shared by the toolbar, pager, dialogs and the friend rows, which receive it through
     * JsonFriendListAdapter; each branch is chosen by the id of the tapped view.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(android.view.View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.removeFriend == view.getId()) {
                // The remove button's tag holds the friend id.
                friendId = view.getTag().toString();
                popupComfirmDialog();
            } else if (R.id.delCancel == view.getId()) {
                delComfirmDialogView.cancel();
            } else if (R.id.delConfirm == view.getId()) {
                // Uses the id saved by the most recent remove tap.
                removeFriend(friendId);
            } else if (R.id.answerMsg == view.getId()) {
                String tag = view.getTag().toString();
                // The reply button's tag packs the recipient's user id and UTF-8 encoded name,
                // split by LesConst.OBJECT_SP into items[0] and items[1].
                String[] items = tag.split(LesConst.OBJECT_SP);
                View dlgViewFrag = LayoutInflater.from(context)
                        .inflate(R.layout.msg_answer_box, null);
                String userName = items[1];
                userName = Utils.decodeUTF8(userName);
                commonInpView = ((EditText) dlgViewFrag.findViewById(R.id.msgInp));
                // The hint comes from the message_to string with every "#" turned into "@" and
                // every "T" replaced by the decoded user name.
                commonInpView.setHint(getResources()
                        .getString(R.string.message_to)
                        .replace("#", "@")
                        .replace("T", userName));

                Button cancelViewBtn = (Button) dlgViewFrag.findViewById(R.id.cancelBtn);
                cancelViewBtn.setOnClickListener(activityListener);

                Button finishViewBtn = (Button) dlgViewFrag.findViewById(R.id.finishBtn);
                // The finish button carries the recipient id so the send branch can read it back
                // from its own tag.
                finishViewBtn.setTag(items[0]);
                finishViewBtn.setOnClickListener(activityListener);

                answerMsgDialogView = new CommonDialog(context, dlgViewFrag);
                answerMsgDialogView.show();
            } else if (R.id.cancelBtn == view.getId()) {
                answerMsgDialogView.cancel();
            } else if (R.id.finishBtn == view.getId()) {
                String answeredUserId = view.getTag().toString();
                EditText answerMsgTextView = ((EditText)answerMsgDialogView.findViewById(R.id.msgInp));
                String answeredMsgString = answerMsgTextView.getText().toString();
                // An empty message is not sent; the toast asks the user to enter the message text
                // and the dialog stays open.
                if (Utils.isNullOrEmpty(answeredMsgString)) {
                    Toast.makeText(MyFriendsActivity.this, "请输入私信内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                // USER_TO_USER is concatenated with an empty string to pass it as a String; the
                // dialog is closed right away, before the send finishes.
                answerMsgPoster(LesConst.USER_TO_USER + "", answeredUserId, answeredMsgString);
                answerMsgDialogView.cancel();
            } else if (R.id.prevBtn == view.getId()) {
                // Steps back one page without going below 0; with pageSize 10, resultCount 25 and
                // start 10, start becomes 0, prev is hidden and next is shown because 0 + 10 <=
                // 25.
                start = Math.max(start - pageSize, 0);
                if (start == 0) {
                    prevBtnView.setVisibility(View.GONE);
                }

                if (start + pageSize <= resultCount) {
                    nextBtnView.setVisibility(View.VISIBLE);
                }

                pageRequest();
            } else if (R.id.nextBtn == view.getId()) {
                // Steps forward, clamped to resultCount so start never exceeds it; with pageSize
                // 10, resultCount 25 and start 10, start becomes 20, next stays because 20 < 25
                // and prev is shown because 20 >= 10.
                start = Math.min(start + pageSize, resultCount);
                if (start >= resultCount) {
                    nextBtnView.setVisibility(View.GONE);
                }

                if (start >= pageSize) {
                    prevBtnView.setVisibility(View.VISIBLE);
                }

                pageRequest();
            } else if (R.id.userPhoto == view.getId() || R.id.userName == view.getId()) {
                // The photo and name views of a row carry the friend's user id as their tag,
                // passed to UserHomeActivity under "user_id".
                String userId = view.getTag().toString();
                Bundle bd = new Bundle();
                bd.putString("user_id", userId);
                Intent intent = new Intent(MyFriendsActivity.this, UserHomeActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            } else if (R.id.refreshBtn == view.getId()) {
                // Refresh opens a new instance of this same activity, which loads again from the
                // first page.
                Intent intent = new Intent(MyFriendsActivity.this, MyFriendsActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Despite the name, it resets start to 0 and loads the first page, reporting through
     * respHandler.
     */
    private void reloadCurrentPage() {
        start = 0;
        new Thread() {
            public void run() {
                Message msg = new Message();
                pullData(msg);
                respHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Stores the total from RESULT_COUNT and clears the list before any rows are added; when
     * RESULT_LIST is absent it shows a no-friends or no-more-friends message and hides the refresh
     * button.
     */
    private void readResults(Bundle data) {
        String resultCountStr = data.getString(AppConst.RESULT_COUNT);
        resultCount = Utils.toIntValue(resultCountStr);
        resultListBoxView.removeAllViews();
        String resultListString = data.getString(AppConst.RESULT_LIST);
        if (resultListString != null) {
            listResults(resultListString);
        } else {
            loadFailedTextView.setText("没有好友或找不到更多好友");
            loadFailedBoxView.setVisibility(View.VISIBLE);
            refreshBtnView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks which pager buttons show, their labels and widths, from start, pageSize and
     * resultCount.
     */
    private void parseResultsPager(Bundle data) {
        if (windowWidth == 0) {
            windowWidth = Utils.getWindowWidth(MyFriendsActivity.this);
        }

        // More than one page but fewer than two, so only one button is needed; with pageSize 10
        // and resultCount 15, the first page shows a full-width next button labeled with the 5
        // remaining items, and the second page a full-width prev button labeled 10.
        if (pageSize < resultCount && resultCount < 2 * pageSize) {
            resultsPagerBoxView.setVisibility(View.VISIBLE);
            if (start == 0) {
                prevBtnView.setVisibility(View.GONE);
                nextBtnView.setText(
                        "下" + (resultCount - pageSize)
                                + "条");
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setWidth(windowWidth);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setWidth(windowWidth);
                prevBtnView.setText("上" + pageSize
                        + "条");
                nextBtnView.setVisibility(View.GONE);
            }
        } else if (resultCount >= 2 * pageSize) {
            // Two or more full pages; with pageSize 10, resultCount 25 and start 20, hasPrev is
            // true and hasNext is false because 30 is not below 25, so only prev shows, at full
            // width.
            resultsPagerBoxView.setVisibility(View.VISIBLE);
            boolean hasPrev = start != 0;
            if (hasPrev) {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText("上" + pageSize
                        + "条");
            } else {
                prevBtnView.setVisibility(View.GONE);
            }

            // True only when another page follows the current one, so next stays shown as long as
            // start + pageSize is below resultCount.
            boolean hasNext = start + pageSize < resultCount;
            if (hasNext) {
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText("下" + pageSize
                        + "条");
            } else {
                nextBtnView.setVisibility(View.GONE);
            }

            // Buttons split the width in half when both show; when only one shows it takes the
            // full width.
            if (hasPrev && hasNext) {
                prevBtnView.setWidth(windowWidth / 2);
                nextBtnView.setWidth(windowWidth / 2);
            } else if (hasPrev) {
                prevBtnView.setWidth(windowWidth);
            } else if (hasNext) {
                nextBtnView.setWidth(windowWidth);
            }
        } else {
            // Reached when resultCount is at most pageSize, so everything fits on one page and no
            // pager is shown.
            resultsPagerBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the JSON array of friends into row views and appends them to resultListBoxView, which
     * readResults has already cleared.
     */
    private void listResults(String resultsJsonString) {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);

        // An empty string still leaves the list visible and the failure box hidden, with no rows.
        if (Utils.isNullOrEmpty(resultsJsonString)) {
            return;
        }

        try {
            JSONArray friendList = new JSONArray(resultsJsonString);
            // The adapter gets activityListener so taps on the rows' remove, reply, photo and name
            // views come back to the listener above.
            adapter = new JsonFriendListAdapter(MyFriendsActivity.this, activityListener, friendList);
            adapter.addViews();
            List<View> views = adapter.getItems();
            if (views != null && views.size() > 0) {
                for (int i = 0; i < views.size(); i++) {
                    View v = views.get(i);
                    // Adding at index i keeps the rows in the order the adapter returned them.
                    resultListBoxView.addView(v, i);
                }
            }
            // Posted so the scroll to the top runs after the new rows are laid out.
            resultsInfoBoxView.post(new Runnable() {
                public void run() {
                    resultsInfoBoxView.scrollTo(0, 0);
                }
            });
        } catch (Exception ex) {

        }
    }

    // 动态数据分页
    public void pageRequest() {
        // Start is clamped to resultCount by the next button, so this passes for any pager tap; it
        // shows the loading box and clears the old rows before fetching.
        if (start <= resultCount) {
            dataLoadingBoxView.setVisibility(View.VISIBLE);
            resultListBoxView.removeAllViews();
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg);
                    pagerHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Builds the confirm dialog on first use and reuses it after that; the view inflated on later
     * calls is not used.
     */
    private void popupComfirmDialog() {
        View dlgViewFrag = LayoutInflater.from(context)
                .inflate(R.layout.confirm_del, null);

        if (delComfirmDialogView == null) {
            delComfirmDialogView = new CommonDialog(context, dlgViewFrag);
        }

        TextView pageTitleView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        pageTitleView.setText(getResources()
                .getString(R.string.remove_friend_confirm));

        TextView delCancelBtnView = (TextView) delComfirmDialogView
                .findViewById(R.id.delCancel);
        // Listeners are attached on every call, so the dialog's buttons always route to
        // activityListener.
        delCancelBtnView.setOnClickListener(activityListener);

        TextView delConfirmBtnView = (TextView) delComfirmDialogView
                .findViewById(R.id.delConfirm);
        delConfirmBtnView.setOnClickListener(activityListener);

        delComfirmDialogView.show();
    }

    /**
     * Runs the removal on a worker thread and sends the wrapped reply to friendHandler; if the
     * request throws, no message is sent and the user sees no toast.
     */
    private void removeFriend(final String friendIdValue) {
        new Thread() {
            public void run() {
                try {
                    String result = new RemoveFriendWS().request(context, friendIdValue);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    friendHandler.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

        // The dialog closes at once, on the UI thread, without waiting for the server reply.
        delComfirmDialogView.cancel();
    }

    /**
     * Sends the message on a worker thread and reports the wrapped reply through msgHandler; as
     * with removal, an exception means no message and no toast.
     */
    public void answerMsgPoster(final String msgType, final String answeredUserId, final String answeredMsgString) {
        new Thread() {
            public void run() {
                try {
                    String result = new SendMsgWS().request(context,
                            null,
                            msgType,
                            answeredUserId,
                            answeredMsgString);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    msgHandler.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
