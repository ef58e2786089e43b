/*
 * Shows one user's profile, for the id passed in the "user_id" extra, and lets the viewer act on
 * it. onCreate binds the views, builds three handlers and starts PullThread. PullThread fetches
 * the profile off the main thread and posts the reply to respHandler, which hands the JSON to
 * displayUserInfo to fill the header, counters and skill tag sections. Every click, including
 * those from dialogs and adapter-built proof views, goes through the single activityListener,
 * which dispatches on view id. Follow and block requests run on short-lived threads whose replies
 * reach followHandler and blockHandler. The blocked flag and the black list in AppConst.userState
 * carry state between these paths.
 */
package com.xyz.together.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.ValueStuffProofFileAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.FlagActivity;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.ItemVideoGalleryActivity;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHomeActivity extends ActivityBase {
    /**
     * Holds the activity itself so the anonymous listeners, handlers and threads can pass it to
     * Toast, Intent, Glide and RequestWS without qualifying this.
     */
    private final Context context = this;

    /**
     * A value of 1 marks the profile as blocked according to the latest server reply;
     * displayUserInfo sets it first, each block/unblock reply overwrites it, and showOptDialog
     * reads it to pick the unblock or block label.
     */
    private int blocked = 0;

    private TextView pageTitleView;
    private ImageView backBtnView, refreshBtnView;
    private RelativeLayout settingsBtnBoxView;

    private LinearLayout dataLoadingBoxView, loadFailedBoxView;
    private TextView loadFailedTextView;

    private TextView levelView, pointsView, userLocView;
    private ImageView userPhotoView, memberIconView;
    private TextView followerCountView, followCountView, userNameView, userDescView,
            soldCountView, followBtnView, msgBtnView, blockerCountView;
    /**
     * The viewed user's is_member flag from the profile reply; 1 makes the member icon visible.
     */
    private int isUserMember;
    /**
     * Blocker total from the profile reply; it is shown as a number only when the logged-in user
     * is a member.
     */
    private int blockerCount;
    private ImageView reportBtnView;

    private TextView valueStuffBoxHeaderView, tweetListBoxHeaderView, productListBoxHeaderView;
    private LinearLayout outboundTagItemsSectionView, inboundTagItemsSectionView, tabBoxEmptyView;
    private FlowLayout outboundTagItemsBoxView, inboundTagItemsBoxView;

    private TextView filteredTipView;
    private LinearLayout joinMemberBoxView;
    private TextView joinMemberBtnView;

    private int itemCount = 0;
    private boolean hasMore = true;
    private boolean loading = false;
    private int visibleLastIndex = 0;
    private int visibleItemCount;

    private int hasHeader = 0;

    /**
     * Keeps the avatar_raw value of the last profile load; an empty value means the bundled
     * default icon was shown instead.
     */
    String userPhoto = null;

    /**
     * Parsed from the JSON text in the profile reply; each stays null when its field is empty or
     * does not parse, and fillInitialResults treats null and an empty array alike by hiding that
     * section.
     */
    JSONArray outboundSkills = null, inboundSkills = null;

    /**
     * Created on the first popupDetailsDialog call and reused for every later item.
     */
    private TransparentDialog detailsDialogView;

    private View loadMoreView;

    /**
     * Each handler receives the reply of one kind of background request: profile load, follow
     * toggle, or block toggle.
     */
    private Handler respHandler, followHandler, blockHandler;

    /**
     * userId comes from the launching intent and stays null without extras; requests send it as ""
     * + userId, so string concatenation turns a null id into the text null.
     */
    private String userId, userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_user_home);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Extras are optional here; without them userId keeps its default null.
        if (bundle != null) {
            userId = bundle.getString("user_id");
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        settingsBtnBoxView = (RelativeLayout) findViewById(R.id.settingsBtnBox);
        settingsBtnBoxView.setOnClickListener(activityListener);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

        userPhotoView = (ImageView) findViewById(R.id.userPhoto);
        userPhotoView.setOnClickListener(activityListener);
        memberIconView = (ImageView) findViewById(R.id.memberIcon);
        pointsView = (TextView) findViewById(R.id.points);
        levelView = (TextView) findViewById(R.id.level);
        userLocView = (TextView) findViewById(R.id.userLoc);
        followBtnView = (TextView) findViewById(R.id.followBtn);
        followBtnView.setOnClickListener(activityListener);
        msgBtnView = (TextView) findViewById(R.id.msgBtn);
        msgBtnView.setOnClickListener(activityListener);
        reportBtnView = (ImageView) findViewById(R.id.reportBtn);
        reportBtnView.setOnClickListener(activityListener);
        userNameView = (TextView) findViewById(R.id.userName);
        userDescView = (TextView) findViewById(R.id.userDesc);
        soldCountView = (TextView) findViewById(R.id.soldCount);
        followerCountView = (TextView) findViewById(R.id.followerCount);
        followCountView = (TextView) findViewById(R.id.followCount);
        blockerCountView = (TextView) findViewById(R.id.blockerCount);
        blockerCountView.setOnClickListener(activityListener);

        joinMemberBoxView = (LinearLayout) findViewById(R.id.joinMemberBox);
        filteredTipView = (TextView) findViewById(R.id.filteredTip);
        joinMemberBtnView = (TextView) findViewById(R.id.joinMemberBtn);
        joinMemberBtnView.setOnClickListener(activityListener);

        valueStuffBoxHeaderView = (TextView) findViewById(R.id.valueStuffBoxHeader);
        tweetListBoxHeaderView = (TextView) findViewById(R.id.tweetListBoxHeader);
        productListBoxHeaderView = (TextView) findViewById(R.id.productListBoxHeader);
        outboundTagItemsSectionView = (LinearLayout) findViewById(R.id.outboundTagItemsSection);
        outboundTagItemsBoxView = (FlowLayout) findViewById(R.id.outboundTagItemsBox);
        inboundTagItemsSectionView = (LinearLayout) findViewById(R.id.inboundTagItemsSection);
        inboundTagItemsBoxView = (FlowLayout) findViewById(R.id.inboundTagItemsBox);
        tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);

        // Receives the profile reply. The loading box is hidden first so it disappears on every
        // outcome. A YES status with non-empty user_info goes to displayUserInfo; a YES with empty
        // user_info shows the failure box with DATA_UNLOADED.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int status = msg.what;
                    Bundle data = msg.getData();
                    if (status == LesConst.YES) {
                        String userInfo = data.getString("user_info");
                        if (!Utils.isNullOrEmpty(userInfo)) {
                            displayUserInfo(userInfo);
                        } else {
                            loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The 404 text is checked before the 500 text, so if a reply carried both
                        // only the 404 toast appears; on either early return the failure box stays
                        // hidden and the toast is the only signal.
                        String err404 = msg.getData().getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(context, err404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String err500 = msg.getData().getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // With no error text at all, the failure box offers the refresh button,
                        // whose click starts a fresh profile screen.
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Started only after respHandler is assigned because the thread posts to it; followHandler
        // and blockHandler are set afterwards and are reached only through clicks, which the main
        // thread dispatches after onCreate returns.
        new PullThread().start();

        // Handles the follow reply. "followed" is read with a default of 0, so a missing or
        // non-numeric value shows the unfollowed style. The follower count is taken from the
        // server rather than adjusted locally.
        followHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle data = msg.getData();
                    if (status == LesConst.YES) {
                        int followed = Utils.toIntValue(data.getString("followed"), 0);
                        String followerCount = data.getString("follower_count");
                        followerCountView.setText(followerCount);

                        // Both branches set text, background and text colour, so the button
                        // switches fully either way; for example followed "1" gives lovedit with a
                        // grey border and dark grey text, while "0" gives loveit on the app-colour
                        // border with white text.
                        if (followed == 1) {
                            followBtnView.setText(getResources().getString(R.string.lovedit));
                            followBtnView.setBackgroundResource(R.drawable.border_light_grey_radius);
                            followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                        } else {
                            followBtnView.setText(getResources().getString(R.string.loveit));
                            followBtnView.setBackgroundResource(R.drawable.border_app_color_radius);
                            followBtnView.setTextColor(getResources().getColor(R.color.white));
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the block/unblock reply. On success it stores the new blocked flag, replaces the
        // shared black list and refreshes the blocker count; on failure it checks, in order, a
        // not-logged-in marker, a 404 text, a 500 text, and then falls back to a connection toast.
        blockHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle data = msg.getData();

                    if (status == LesConst.YES) {
                        blocked = Utils.toIntValue(data.getString("blocked"));
                        String blockerCount = data.getString("blocker_count");
                        String blackList = data.getString("black_list");
                        // Replacing the shared black list here means the message and follow checks
                        // in activityListener see the new block state at once, since they search
                        // this comma-separated string.
                        AppConst.userState.setBlackList(blackList);

                        // Same membership rule as displayUserInfo: non-members keep the
                        // members-only label instead of a number.
                        if (AppConst.userState.getIsMember() == 1) {
                            blockerCountView.setText("" + blockerCount);
                        }

                        if (blocked == 1) {
                            Toast.makeText(context, getResources().getString(R.string.blocked), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.unblocked), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The login marker is checked first so an expired session opens
                        // LoginActivity, with a tip in the "tip" extra, instead of showing an
                        // error toast.
                        String err = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(err)) {
                            Bundle b = new Bundle();
                            b.putString("tip", getString(R.string.not_login_tip));
                            Intent i = new Intent(context, LoginActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            return;
                        }

                        String err404 = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(context, err404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String err500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Runs the profile request off the main thread and posts the result to respHandler.
     * Looper.prepare() and Looper.loop() give this thread its own message loop. The looper is quit
     * after posting, so loop() returns and the thread ends.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();

            Message msg = new Message();
            // pullData catches its own errors, so a message is sent even when the request fails;
            // respHandler then decides what to show from whatever status and data that message
            // carries.
            pullData(msg);
            respHandler.sendMessage(msg);

            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Runs on PullThread, so it must not touch views; it only builds the user_id parameter, calls
     * the /users/item endpoint and lets MsgWrapper.wrap turn the reply text into the message that
     * respHandler will read.
     */
    private void pullData(Message msg) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_id", "" + userId);
            RequestWS r = new RequestWS();
            String jsonStr = r.request(context, params, LesConst.WEB_SERVICE_ROOT + "/users/item");

            MsgWrapper.wrap(jsonStr, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the profile JSON and fills the screen in a fixed order. Keys read with getString are
     * required: org.json throws when one is missing, which jumps to the catch and shows a toast.
     * Views filled before the missing key keep their new values, and everything after it keeps the
     * layout defaults. For example, a reply without "location" still shows name, points, level and
     * avatar, then stops.
     */
    private void displayUserInfo(String userInfo) {
        try {
            JSONObject jo = new JSONObject(userInfo);

            String uName = jo.getString("name");
            userName = uName;
            userNameView.setText(uName);

            // points and level are optional and default to "0" and "Lv1" when the key is absent.
            String points = "0";
            if (jo.has("points")) {
                points = jo.getString("points");
            }
            pointsView.setText(points);

            String level = "Lv1";
            if (jo.has("level")) {
                level = jo.getString("level");
            }
            levelView.setText(level);

            String avatarImg = jo.getString("avatar_raw");
            userPhoto = avatarImg;
            // An empty avatar uses the bundled icon; a Glide failure is swallowed so the remaining
            // fields still load.
            if (!Utils.isNullOrEmpty(avatarImg)) {
                try {
                    Glide.with(context).load(avatarImg).into(userPhotoView);
                } catch (Exception e) {
                }
            } else {
                userPhotoView.setImageResource(R.drawable.icon_avatar);
            }

            String userLoc = jo.getString("location");
            userLocView.setText(userLoc);

            String desc = jo.getString("story");
            // The story view becomes visible only for non-empty text; otherwise it keeps whatever
            // visibility the layout gives it.
            if (!Utils.isNullOrEmpty(desc)) {
                userDescView.setText(desc);
                userDescView.setVisibility(View.VISIBLE);
            }

            String soldCount = jo.getString("sold_count");
            soldCountView.setText(soldCount);
            String followerCount = jo.getString("follower_count");
            followerCountView.setText(followerCount);
            String followCount = jo.getString("follow_count");
            followCountView.setText(followCount);

            String productCount = jo.getString("product_count");
            // Header text is the localized label followed by the count in brackets, e.g.
            // product_count "12" gives label(12); tapping it opens ProductListActivity for this
            // user.
            productListBoxHeaderView.setText(getString(R.string.product_item) + "(" + productCount + ")");
            productListBoxHeaderView.setOnClickListener(activityListener);

            String outboundSkillsStr = jo.getString(AppConst.OUTBOUND_SKILLS);

            // Skills arrive as JSON text inside a string field and are parsed on their own; text
            // that does not parse is ignored and leaves the array null, which hides that section.
            if (!Utils.isNullOrEmpty(outboundSkillsStr)) {
                try {
                    outboundSkills = new JSONArray(outboundSkillsStr);
                } catch (Exception e) {
                }

            }
            String inboundSkillsStr = jo.getString(AppConst.INBOUND_SKILLS);
            if (!Utils.isNullOrEmpty(inboundSkillsStr)) {
                try {
                    inboundSkills = new JSONArray(inboundSkillsStr);
                } catch (Exception e) {
                }
            }

            // Called once both arrays are parsed and before the later required keys are read, so
            // the tag sections appear even if a later key is missing.
            fillInitialResults();

            jo.getString(AppConst.PROOF_COUNT);

            String tweetCount = jo.getString("tweet_count");
            tweetListBoxHeaderView.setText(getString(R.string.post) + "(" + tweetCount + ")");
            tweetListBoxHeaderView.setOnClickListener(activityListener);

            productListBoxHeaderView.setOnClickListener(activityListener);

            // Only the followed style is applied here; an unfollowed user keeps the button look
            // defined in the layout, while followHandler sets both styles explicitly.
            int followed = Utils.toIntValue(jo.getString("followed"));
            if (followed == 1) {
                followBtnView.setText(getResources().getString(R.string.lovedit));
                followBtnView.setBackgroundResource(R.drawable.border_light_grey_radius);
                followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
            }

            isUserMember = Utils.toIntValue(jo.getString("is_member"));
            if (isUserMember == 1) {
                memberIconView.setVisibility(View.VISIBLE);
            }

            // blocked is taken from the profile so the options dialog can label its block entry
            // correctly before any block request is made.
            blockerCount = Utils.toIntValue(jo.getString("blocker_count"));
            blocked = Utils.toIntValue(jo.getString("blocked"));
            // Members see the number of blockers; everyone else sees the members_view_only text,
            // and tapping it leads to OpenMembershipActivity or login.
            if (AppConst.userState.getIsMember() == 1) {
                blockerCountView.setText(blockerCount + "");
            } else {
                blockerCountView.setText(getString(R.string.members_view_only));
            }

        } catch (Exception e) {
            Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the two skill tag sections. A non-empty array shows its section and turns each
     * element into one tag label, and the shared empty view appears only when both arrays are null
     * or empty.
     */
    private void fillInitialResults() {
        if (outboundSkills != null && outboundSkills.length() > 0) {
            outboundTagItemsSectionView.setVisibility(View.VISIBLE);
            List<String> outboundResults = new ArrayList<String>();
            for (int i = 0; i < outboundSkills.length(); i++) {
                try {
                    JSONObject jo = outboundSkills.getJSONObject(i);
                    // The label is the first present of title, name or item_name, else an empty
                    // string; e.g. {"name":"Guitar"} gives Guitar, {"title":"A","name":"B"} gives
                    // A, and {} gives an empty tag. Elements that are not objects throw and are
                    // skipped.
                    outboundResults.add(jo.has("title") ? jo.getString("title") : (jo.has("name") ? jo.getString("name") : (jo.has("item_name") ? jo.getString("item_name") : "")));
                } catch (Exception e) {
                }
            }

            outboundTagItemsBoxView.setAlignByCenter(1);
            // Each label is bound through getCover into the itemName text of one
            // tag_item_col_random cell.
            outboundTagItemsBoxView.setAdapter(outboundResults, R.layout.tag_item_col_random,
                    new FlowLayout.ItemView<String>() {
                        @Override
                        protected void getCover(String result, FlowLayout.ViewHolder holder, View v, int position1) {
                            holder.setText(R.id.itemName, result);
                        }
                    },
                    null
            );
        } else {
            outboundTagItemsSectionView.setVisibility(View.GONE);
        }

        if (inboundSkills != null && inboundSkills.length() > 0) {
            inboundTagItemsSectionView.setVisibility(View.VISIBLE);
            List<String> inboundResults = new ArrayList<String>();

            for (int i = 0; i < inboundSkills.length(); i++) {
                try {
                    JSONObject jo = inboundSkills.getJSONObject(i);
                    // Same label rule as the outbound list: title, then name, then item_name, else
                    // an empty string.
                    inboundResults.add(jo.has("title") ? jo.getString("title") : (jo.has("name") ? jo.getString("name") : (jo.has("item_name") ? jo.getString("item_name") : "")));
                } catch (Exception e) {
                }
            }

            inboundTagItemsBoxView.setAlignByCenter(1);
            inboundTagItemsBoxView.setAdapter(inboundResults, R.layout.tag_item_col_random,
                    new FlowLayout.ItemView<String>() {
                        @Override
                        protected void getCover(String result, FlowLayout.ViewHolder holder, View v, int position1) {
                            holder.setText(R.id.itemName, result);
                        }
                    },
                    null
            );
        } else {
            inboundTagItemsSectionView.setVisibility(View.GONE);
        }

        // Example: outbound [] with inbound null shows the empty view, while one outbound item
        // hides it, whatever the other list holds.
        if ((outboundSkills != null && outboundSkills.length() != 0) ||
                (inboundSkills != null && inboundSkills.length() != 0)) {
            tabBoxEmptyView.setVisibility(View.GONE);
        } else {
            tabBoxEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the follow request on a new thread; the same endpoint is used whether or not the user
     * is already followed, and followHandler shows whatever followed state the reply returns.
     */
    public void followUser() {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", "" + userId);
                RequestWS r = new RequestWS();
                String jsonStr = r.request(context, params, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");

                Message msg = new Message();
                MsgWrapper.wrap(jsonStr, msg);
                followHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Created on the first showOptDialog call and reused afterwards; before that, hideOptDialog
     * does nothing.
     */
    TransparentDialog optDialogView = null;

    private void hideOptDialog() {
        if (optDialogView != null) {
            optDialogView.cancel();
        }
    }

    /**
     * Opens the options dialog. Each call re-attaches the click listeners on the same dialog
     * views, replacing the earlier ones, and re-reads blocked so the block entry label always
     * matches the latest reply.
     */
    private void showOptDialog() {
        hideItemActions();

        if (optDialogView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View v = mInflater.inflate(R.layout.user_home_opts_dialog_box, null);
            optDialogView = new TransparentDialog(context, v);
        }

        // The window animation is set on every show, including the first show after lazy creation.
        optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        TextView cancelActionsBtn = (TextView) optDialogView.findViewById(R.id.closeDialog);
        cancelActionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOptDialog();
            }
        });

        LinearLayout likeItemBox = (LinearLayout) optDialogView.findViewById(R.id.likeItemBox);
        likeItemBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOptDialog();
            }
        });

        LinearLayout blockItemBox = (LinearLayout) optDialogView.findViewById(R.id.blockItemBox);
        // The block entry goes through activityListener, which closes this dialog and then checks
        // login, self-blocking and membership before any request is made.
        blockItemBox.setOnClickListener(activityListener);
        TextView blockItemBtn = (TextView) optDialogView.findViewById(R.id.blockItem);
        if (blocked == 1) {
            blockItemBtn.setText(getString(R.string.unblock));
        } else {
            blockItemBtn.setText(getString(R.string.block));
        }

        LinearLayout reportBox = (LinearLayout) optDialogView.findViewById(R.id.reportBox);
        reportBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOptDialog();
                reportUser();
            }
        });

        optDialogView.show();
    }

    /**
     * Opens FlagActivity with this profile's id as item_id and the MEMBER type, so the report
     * targets the user rather than an item.
     */
    public void reportUser() {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", userId);
        bundle.putString("type", LesConst.MEMBER);

        Intent intent = new Intent(context, FlagActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fills and shows the proof details popup for one item object. The dialog is built from the
     * inflated layout only on the first call, and later calls refill that same dialog. title and
     * summary are required; a missing one skips the rest but the dialog still opens.
     */
    private void popupDetailsDialog(JSONObject jo) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(R.layout.popup_proof_details_box, null);
        if (detailsDialogView == null) {
            detailsDialogView = new TransparentDialog(context, v);
        }

        ImageView closePopupView = (ImageView) detailsDialogView.findViewById(R.id.closePopup);
        closePopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsDialogView.cancel();
            }
        });

        try {
            TextView popupTitleView = (TextView) detailsDialogView.findViewById(R.id.itemTitle);
            String title = jo.getString("title");
            popupTitleView.setText(title);
            TextView popupDescView = (TextView) detailsDialogView.findViewById(R.id.itemDesc);
            String summary = jo.getString("summary");
            popupDescView.setText(summary);

            String code = null;
            if (jo.has("code")) {
                code = jo.getString("code");
            }
            TextView itemTagView = (TextView) detailsDialogView.findViewById(R.id.itemTag);
            // The optional code is shown with a leading hash, e.g. code "A7" becomes #A7; an empty
            // or absent code hides the tag view.
            if (!Utils.isNullOrEmpty(code)) {
                itemTagView.setText("#" + code);
                itemTagView.setVisibility(View.VISIBLE);
            } else {
                itemTagView.setVisibility(View.GONE);
            }

            LinearLayout proofFileItemsBoxView = (LinearLayout) detailsDialogView.findViewById(R.id.proofFileItems);
            // the dialog is reused, so drop the files of the previously shown item
            proofFileItemsBoxView.removeAllViews();

            String videos = null;
            if (jo.has("videos")) {
                videos = jo.getString("videos");
            }
            // Video views are appended before photo views, so videos always come first; the
            // adapter gets this activity's listener, so taps on its views arrive at the videoItem
            // and postPhoto branches of activityListener.
            if (!Utils.isNullOrEmpty(videos)) {
                JSONArray videoRecords = new JSONArray(videos);
                ValueStuffProofFileAdapter adapter = new ValueStuffProofFileAdapter(context, R.layout.proof_file_item, videoRecords, "video", this.activityListener);
                adapter.addViews();
                List<View> proofItems = adapter.getItems();
                if (proofItems != null && proofItems.size() > 0) {
                    for (int i = 0; i < proofItems.size(); i++) {
                        proofFileItemsBoxView.addView(proofItems.get(i));
                    }
                }
            }

            String photos = null;
            // Photo records use the AppConst.PHOTO_RECORDS key and are parsed from JSON text, just
            // as the videos are.
            if (jo.has(AppConst.PHOTO_RECORDS)) {
                photos = jo.getString(AppConst.PHOTO_RECORDS);
            }
            if (!Utils.isNullOrEmpty(photos)) {
                JSONArray photoRecords = new JSONArray(photos);
                ValueStuffProofFileAdapter adapter = new ValueStuffProofFileAdapter(context, R.layout.proof_file_item, photoRecords, "photo", this.activityListener);
                adapter.addViews();
                List<View> proofItems = adapter.getItems();
                if (proofItems != null && proofItems.size() > 0) {
                    for (int i = 0; i < proofItems.size(); i++) {
                        proofFileItemsBoxView.addView(proofItems.get(i));
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }

        // Shown even after an exception, so the user sees whatever fields were filled before the
        // failure.
        detailsDialogView.show();
    }

    /**
     * Sends the block/unblock request on a new thread; the same endpoint is called in both
     * directions, and blockHandler reads the resulting state from the reply. If the request
     * throws, nothing is posted and the screen gets no feedback.
     */
    private void blockItem() {
        new Thread() {
            public void run() {
                Map<String, String> params;
                try {
                    params = new HashMap<String, String>();
                    params.put("user_id", "" + userId);
                    RequestWS r = new RequestWS();
                    String jsonStr = r.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/blockunblock");
                    Message msg = new Message();

                    MsgWrapper.wrap(jsonStr, msg);
                    blockHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Listen events of all elements in this activity
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View item) {
            // Each branch compares the clicked view's id, so views from dialogs and adapters work
            // as long as they carry one of these ids.
            if (R.id.backBtn == item.getId()) {
                back();
            } else if (R.id.msgBtn == item.getId()) {
                // Messaging requires login and is refused first when the viewer has blocked this
                // user, then when this user has blocked the viewer; both lists are searched as
                // comma-separated ids.
                if (AppConst.userState.isLoggedIn()) {
                    if (Utils.containsItems(AppConst.userState.getBlackList(), "" + userId, ",") ){
                        Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Utils.containsItems(AppConst.userState.getBlockers(), "" + userId, ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", userId);

                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.settingsBtnBox == item.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    showOptDialog();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.blockItemBox == item.getId()) {
                hideOptDialog();
                if (AppConst.userState.isLoggedIn()) {
                    // Compares the logged-in id with userId parsed as a long, so a user cannot
                    // block their own profile.
                    if (AppConst.userState.getUserId() == Utils.toLongValue(userId)) {
                        Toast.makeText(context, getString(R.string.cannot_block_by_self), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only members can block; non-members get the join-member confirmation
                    // instead.
                    if (AppConst.userState.getIsMember() == 1) {
                        blockItem();
                    } else {
                        popupJoinMemberComfirmDialog(null);
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.reportBtn == item.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    reportUser();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.followBtn == item.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (Utils.containsItems(AppConst.userState.getBlackList(), "" + userId, ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Utils.containsItems(AppConst.userState.getBlockers(), "" + userId, ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    followUser();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.userPhoto == item.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);

                Intent intent = new Intent(context, UserPhotosGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.joinMemberBtn == item.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, OpenMembershipActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.posterPhoto == item.getId() || R.id.adderPhoto == item.getId() ||
                    R.id.posterName == item.getId() || R.id.adderPhoto0 == item.getId() ||
                    R.id.posterName0 == item.getId() || R.id.adderPhoto1 == item.getId() ||
                    R.id.posterName1 == item.getId()) {
                // The poster and adder views carry a user id in their tag; a new UserHomeActivity
                // is opened for that user on top of this one.
                String uid = item.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", uid);

                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.favsIcon == item.getId() || R.id.favsIcon0 == item.getId() || R.id.favsIcon1 == item.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    String val = item.getTag().toString();
                    // The tag is "on" or "off" followed by the item id; e.g. "on42" yields id 42,
                    // and the two replace calls strip whichever marker is present.
                    String proId = val.replace("on", "").replace("off", "");

                    // The counter may have any of three ids depending on the row layout, so each
                    // is tried in turn in the icon's parent.
                    TextView favsCountView = (TextView) ((LinearLayout) item.getParent()).findViewById(R.id.favsCount);
                    if (null == favsCountView)
                        favsCountView = (TextView) ((LinearLayout) item.getParent()).findViewById(R.id.favsCount0);
                    if (null == favsCountView)
                        favsCountView = (TextView) ((LinearLayout) item.getParent()).findViewById(R.id.favsCount1);

                    int favsCount = Utils.toIntValue(favsCountView.getText());
                    // The counter and icon change before favPro is called; e.g. tag "on42" with
                    // count 5 becomes 4, the off icon and tag "off42", while "off42" with count 5
                    // becomes 6 and "on42".
                    if (val.startsWith("on")) {
                        favsCountView.setText((--favsCount) + "");
                        ((ImageView) item).setImageResource(R.drawable.ilike_off);
                        ((ImageView) item).setTag("off" + proId);
                        favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
                    } else {
                        favsCountView.setText((++favsCount) + "");
                        ((ImageView) item).setImageResource(R.drawable.ilike_on);
                        ((ImageView) item).setTag("on" + proId);
                        favsCountView.setTextColor(context.getResources().getColor(R.color.app_color));
                    }

                    favPro(proId);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.proItem == item.getId() || R.id.colItem0 == item.getId() || R.id.colItem1 == item.getId()) {
                try {
                    // A null tag returns silently, and cast or navigation errors are swallowed, so
                    // a tap on an unprepared item does nothing.
                    JSONObject jo = (JSONObject) item.getTag();
                    if (jo == null)
                        return;
                    goToProduct(jo);
                } catch (Exception e) {
                }
            } else if (R.id.tweetListBoxHeader == item.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);

                Intent intent = new Intent(context, TweetListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.productListBoxHeader == item.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);

                Intent intent = new Intent(context, ProductListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.viewDetailsBtn == item.getId()) {
                try {
                    JSONObject jo = (JSONObject) item.getTag();
                    popupDetailsDialog(jo);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.postPhoto == item.getId()) {
                String photo = (String) item.getTag();
                popupScreenPhotoWindow(photo);
            } else if (R.id.videoItem == item.getId()) {
                String videoUrl = (String) item.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("video_url", videoUrl);

                Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.proofBtn == item.getId()) {
                try {
                    // The tag object's "id" is passed on as user_id to ProofListActivity.
                    JSONObject jo = (JSONObject) item.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", jo.getString("id"));

                    Intent intent = new Intent(context, ProofListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                }
            } else if (R.id.blockerCount == item.getId()) {
                // Members open the blockers list for this profile; logged-in non-members are sent
                // to OpenMembershipActivity instead.
                if (AppConst.userState.isLoggedIn()) {
                    if (AppConst.userState.getIsMember() == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", userId);

                        Intent intent = new Intent(context, BlockersActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, OpenMembershipActivity.class);
                        startActivity(intent);
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.refreshBtn == item.getId()) {
                // A refresh starts a new UserHomeActivity for the same user instead of re-running
                // PullThread here; this instance is not finished.
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);

                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    public void loadMore(int totalItemsCount) {
        return;
    }
}
