/*
 * Shows a posting hub whose boxes and popup options each lead, after a login and phone-binding
 * check, to a tweet, product or circle creation screen, and which also loads trending categories
 * into the popup. Tapping postNow first shows the reusable catsWindow dialog and then starts
 * PullHotCatsThread, which calls the hotnavcategories web service off the UI thread and passes the
 * wrapped reply to respHotCatsHandler. That handler parses the list into catsHotJSONArray and
 * calls fillCatsDataSet, which looks up the grid inside catsWindow, so the dialog has to exist
 * before the first reply is handled. Picking a category from the grid prefills the shared tweet
 * edit state with its id and name, then opens AddTweetActivity.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.CategoriesHotAdapter;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.state.TweetEditState;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.circle.CreateCircleActivity;
import com.xyz.together.tweet.AddTweetActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostGuidanceActivity extends ActivityBase {
    private final Context context = this;

    private ImageView backBtnView;

    private RelativeLayout postFeedBoxView;
    private RelativeLayout postTweetBoxView;

    private RelativeLayout postCircleBoxView;

    private TextView postNowView;
    private ProductEditState proEditState = AppConst.proEditState;
    private TweetEditState tweetEditState = AppConst.tweetEditState;

    private ViewFlipper resultsBox4TopView;

    /**
     * Registered in onCreate on backBtn, postNow, postFeedBox, postTweetBox and postCircleBox.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves every clickable box, so it dispatches on the view id; an id not
            // matched here does nothing.
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.postNow == v.getId()) {
                // The dialog is shown before the thread starts, so catsWindow is non-null by the
                // time the category reply is handled; each tap fetches the list again.
                popCatsPicker();
                new PullHotCatsThread().start();
            } else if (R.id.postFeedBox == v.getId() || R.id.postTweetBox == v.getId()) {
                // Login and phone-binding gate: a logged-out user gets the login popup, a
                // logged-in user with getUserCert() == 1 and no phone number is sent to
                // BindMobileActivity instead of the target, and everyone else reaches the target
                // screen.
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent;
                    if (AppConst.userState.getUserCert() == 1
                            && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                        intent = new Intent(context, BindMobileActivity.class);
                    } else {
                        // The shared edit state is cleared before the new content type is set, so
                        // fields from an earlier draft don't carry over into this post.
                        AppConst.tweetEditState.clear();
                        // Both boxes open AddTweetActivity and differ only in the content type,
                        // which is whatever tag the clicked view carries; a view with no tag
                        // yields null.
                        String contentType = (String) v.getTag();
                        AppConst.tweetEditState.setContentType(contentType);
                        intent = new Intent(context, AddTweetActivity.class);
                    }
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.postCircleBox == v.getId()) {
                // Same gate as the tweet boxes, but no edit state is touched before
                // CreateCircleActivity opens.
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent;
                    if (AppConst.userState.getUserCert() == 1
                            && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                        intent = new Intent(context, BindMobileActivity.class);
                    } else {
                        intent = new Intent(context, CreateCircleActivity.class);
                    }
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_guidance);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);

        postFeedBoxView = (RelativeLayout) findViewById(R.id.postFeedBox);
        postFeedBoxView.setOnClickListener(activityListener);

        postTweetBoxView = (RelativeLayout) findViewById(R.id.postTweetBox);
        postTweetBoxView.setOnClickListener(activityListener);

        postCircleBoxView = (RelativeLayout) findViewById(R.id.postCircleBox);
        postCircleBoxView.setOnClickListener(activityListener);

        postNowView = (TextView) findViewById(R.id.postNow);
        postNowView.setOnClickListener(activityListener);

        resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);

        // Handles the hot categories response
        respHotCatsHandler = new MessageHandler() {

            // Receives the message sent by PullHotCatsThread; only a reply whose what equals
            // LesConst.YES and whose result list is non-empty replaces catsHotJSONArray, and any
            // parse or view error is caught, leaving the grid as it was.
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == LesConst.YES) {
                        Bundle bundle = msg.getData();
                        String resultList = bundle.getString(AppConst.RESULT_LIST);
                        if (Utils.isNullOrEmpty(resultList))
                            return;
                        // An empty JSON array such as "[]" still reaches fillCatsDataSet, which
                        // then shows the no-tag section.
                        catsHotJSONArray = new JSONArray(resultList);
                        fillCatsDataSet();
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Runs on PullHotCatsThread because it blocks on the network; it sends mode set to
     * AppConst.APP_ID and lets MsgWrapper.wrap turn the response text into msg. If the request
     * throws, the stack trace is printed and msg keeps its initial fields, yet the thread still
     * sends it to the handler.
     */
    private void pullHotCatsData(Message msg) {
        try {
            Map<String, String> data = new HashMap<String, String>();
            data.put("mode", "" + AppConst.APP_ID);

            RequestWS ws = new RequestWS();
            String url = LesConst.WEB_SERVICE_ROOT + "/hotnavcategories";
            String resp = ws.request(context, data, url);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only opens the dialog; the category grid is filled later, when the handler receives the
     * reply.
     */
    private void popCatsPicker() {
        int length = 0;
        if (catsHotJSONArray != null)
            length = catsHotJSONArray.length();
        popupCatsWindow();
    }

    /**
     * The dialog and all its option listeners are built once, on the first call; later calls only
     * dismiss and re-show the stored catsWindow, so the grid and adapter set by fillCatsDataSet
     * stay in place. Each option dismisses the dialog first, then applies the same login and
     * phone-binding gate used by the page boxes.
     */
    private void popupCatsWindow() {
        LayoutInflater inflaterPopup = LayoutInflater.from(context);
        final View commonPostWindowView = inflaterPopup.inflate(R.layout.common_post_window_view, null);
        if (catsWindow == null) {
            catsWindow = new TransparentDialog(context, commonPostWindowView);

            TextView titleView = (TextView) commonPostWindowView.findViewById(R.id.popupTitle);
            titleView.setText(getString(R.string.post));

            TextView cancelView = (TextView) commonPostWindowView.findViewById(R.id.cancelPopup);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    catsWindow.dismiss();
                }
            });

            TextView postOthersView = (TextView) commonPostWindowView.findViewById(R.id.postOthers);
            postOthersView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    catsWindow.dismiss();
                    if (AppConst.userState.isLoggedIn()) {
                        Intent intent;
                        if (AppConst.userState.getUserCert() == 1
                                && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                            intent = new Intent(context, BindMobileActivity.class);
                            startActivity(intent);
                        } else {
                            // Clears any previous draft and, unlike the tweet boxes, sets no
                            // content type.
                            AppConst.tweetEditState.clear();
                            intent = new Intent(context, AddTweetActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        popupLoginWindow(null);
                    }
                }
            });

            TextView postTxView = (TextView) commonPostWindowView.findViewById(R.id.postTx);
            postTxView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    catsWindow.dismiss();
                    if (AppConst.userState.isLoggedIn()) {
                        Intent intent;
                        if (AppConst.userState.getUserCert() == 1
                                && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                            intent = new Intent(context, BindMobileActivity.class);
                            startActivity(intent);
                        } else {
                            // Product drafts use a separate shared state, whose product type is
                            // set to AppConst.APP_ID, the same value sent as mode in the category
                            // request.
                            AppConst.proEditState.clear();
                            AppConst.proEditState.setProductType(AppConst.APP_ID);
                            intent = new Intent(context, AddProductActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        popupLoginWindow(null);
                    }
                }
            });

            TextView postCircleView = (TextView) commonPostWindowView.findViewById(R.id.postCircle);
            postCircleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    catsWindow.dismiss();
                    if (AppConst.userState.isLoggedIn()) {
                        Intent intent;
                        if (AppConst.userState.getUserCert() == 1
                                && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                            intent = new Intent(context, BindMobileActivity.class);
                        } else {
                            intent = new Intent(context, CreateCircleActivity.class);
                        }
                        startActivity(intent);
                    } else {
                        popupLoginWindow(null);
                    }
                }
            });

            TextView postEventView = (TextView) commonPostWindowView.findViewById(R.id.postEvent);
            postEventView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    catsWindow.dismiss();
                    if (AppConst.userState.isLoggedIn()) {
                        // The tweet state is cleared before the phone check, so it is emptied even
                        // when the user is sent to bind a phone.
                        AppConst.tweetEditState.clear();
                        Intent intent;
                        if (AppConst.userState.getUserCert() == 1
                                && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                            intent = new Intent(context, BindMobileActivity.class);
                            startActivity(intent);
                        } else {
                            AppConst.tweetEditState.setContentType(AppConst.EVENT);
                            intent = new Intent(context, AddTweetActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        popupLoginWindow(null);
                    }
                }
            });
        } else {
            catsWindow.dismiss();
        }

        catsWindow.getWindow().setWindowAnimations(R.style.share_animation);
        catsWindow.show();
    }

    CategoriesHotAdapter catsAdapter = null;

    /**
     * Finds the grid and the empty-state section inside catsWindow, so it needs the dialog already
     * built. A null or empty list shows noTagSection and hides the grid; a non-empty list does the
     * reverse.
     */
    private void fillCatsDataSet() {
        GridView listItemsBox = (GridView) catsWindow.findViewById(R.id.listItemsBox);
        LinearLayout noTagSection = (LinearLayout) catsWindow.findViewById(R.id.noTagSection);
        if (catsHotJSONArray == null || catsHotJSONArray.length() == 0) {
            noTagSection.setVisibility(GridView.VISIBLE);
            listItemsBox.setVisibility(View.GONE);
        } else {
            noTagSection.setVisibility(LinearLayout.GONE);
            listItemsBox.setVisibility(GridView.VISIBLE);
        }

        // A new adapter replaces the old one on every handled reply, so the grid shows the latest
        // list.
        catsAdapter = new CategoriesHotAdapter(context, R.layout.item_col_black, catsHotJSONArray);
        listItemsBox.setAdapter(catsAdapter);
        listItemsBox.setOnItemClickListener(catPickerListener);
    }

    /**
     * Grid item clicks start a tweet in the chosen category; unlike the other entries, this
     * listener checks only the phone-binding rule and not isLoggedIn. Each cell's tag must be an
     * ItemHolder whose itemObj has string fields name and id; a missing field throws, and the
     * exception message is shown in a toast.
     */
    private AdapterView.OnItemClickListener catPickerListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int postition, long arg3) {
            if (catsWindow != null) {
                try {
                    if (AppConst.userState.getUserCert() == 1
                            && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                        Intent intent = new Intent(context, BindMobileActivity.class);
                        startActivity(intent);
                        return;
                    }
                    ItemHolder itemHolder = (ItemHolder) v.getTag();
                    JSONObject catItem = itemHolder.itemObj;
                    String catName = catItem.getString("name");
                    String catId = catItem.getString("id");
                    // Go to "Add Tweet"
                    AppConst.tweetEditState.clear();
                    // Example: an item {"id":"12","name":"Books"} leaves cats = "12" and catsName
                    // = "Books" in the cleared tweet state.
                    AppConst.tweetEditState.setCats(catId);
                    AppConst.tweetEditState.setCatsName(catName);
                    Intent intent = new Intent(context, AddTweetActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Shared by popupCatsWindow, fillCatsDataSet and the item listener; null until the first
     * postNow tap.
     */
    ActivityBase.TransparentDialog catsWindow = null;
    /**
     * Latest hot category list, replaced only by a successful reply with a non-empty result list.
     */
    JSONArray catsHotJSONArray = null;

    private Handler respHotCatsHandler;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Does the blocking request off the UI thread and hands the resulting message to
     * respHotCatsHandler. A new thread starts on each postNow tap, so several replies may arrive,
     * and the last one handled sets the grid.
     */
    class PullHotCatsThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullHotCatsData(msg);
            respHotCatsHandler.sendMessage(msg);
        }
    }
}
