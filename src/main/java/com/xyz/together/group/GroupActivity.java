/*
 * Shows one circle: its header info, a paged list of its interactions, and a reply box for posting
 * new ones, with dialogs for inviting, more options and joining. onCreate reads the circle id and
 * options from the intent and wires the views. For a logged-in user it then starts two worker
 * threads that call the /circle/item and /circle/interactions web services, and each thread hands
 * its filled Message to a Handler whose handleMessage updates the views. Later pages, joining,
 * posting and photo upload use the same thread-then-handler pattern. Fields such as hostId,
 * profileJoined, circleItemCount, photosSet and adapter are set by those handlers and read by
 * click and scroll code, so several actions depend on the circle info having arrived first.
 */
package com.xyz.together.group;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.GridViewFaceAdapter;
import com.xyz.adapter.JsonInteractionListAdapter;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.UserPhotoUploadDirsActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the ListActivity-style getListView and setListAdapter from ListActivityBase for the
 * interaction list, and implements OnScrollListener so that scrolling to the load-more footer
 * fetches the next page.
 */
@SuppressWarnings("deprecation")
public class GroupActivity extends ListActivityBase implements AbsListView.OnScrollListener {

    /**
     * Activity reference for listeners and threads, where a bare this would mean the anonymous
     * class instead of the activity.
     */
    private final Context context = GroupActivity.this;

    private TextView pageTitleView;
    private ImageView backBtnView, refreshBtnView, itemOptView,
            circlePhotoView;
    private LinearLayout searchBtnBoxView, dataLoadingBoxView, loadFailedBoxView;
    private TextView loadFailedTextView;
    private EditText searchInpView;

    /**
     * Taken from the circle_id extra; sent as item_id to the circle web services and passed on to
     * the task list, search, invite text, posts and uploads.
     */
    private String circleId = null;
    private String keyword = null;
    private String sort = null;
    /**
     * Optional interaction id from the item_id extra; when set, posts use item_id and uploads use
     * source_id in place of circle_id, and reloadPage carries it over.
     */
    private String itemId;
    private String circleIcon = null;
    /**
     * Total item count from the circle info; loadMore stops once the next start offset reaches it.
     * Example: with item_count 45, a start of 40 still loads but a start of 45 does not. It stays
     * 0, which blocks paging, until printCircleInfo runs.
     */
    private int circleItemCount = 0;
    /**
     * 0 means not known yet: both are set from adder_id and admin_id in printCircleInfo, and the
     * host, admin and task actions return early while they are 0.
     */
    private long hostId = 0, adminId = 0;
    /**
     * Set from the add_photo extra; it starts an upload in onCreate only when it equals
     * LesConst.YES, and is reset to NO after a successful upload.
     */
    private int addPhoto = LesConst.NO;
    private ListView listViewView;
    private LinearLayout circleItemView, resultsEmptyBoxView, profileResultBoxView;
    private TextView
            itemNoView, circleNameView, itemCountView, itemCatView,
            itemDescView, memberCountView, profileResultView;
    private TextView inviteBtnView, joinBtnView;
    private Button joinNowView;
    /**
     * Footer row added below the list items; shown while a further page is loading and hidden
     * again by moreItemsHandler.
     */
    private View loadMoreView;
    /**
     * Kept current by onScroll; visibleLastIndex is the adapter position of the last row on
     * screen, and that row is the footer when the user has scrolled to the end.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    private LinearLayout replyBoxView, noLoginGuideBoxView;
    private Button loginView;

    private TextView postInputView;
    private EditText interactionInpView;

    private ImageView mFace;
    private ImageView media;
    private GridView mGridView;
    private GridViewFaceAdapter mGVFaceAdapter;
    private InputMethodManager imm;
    /**
     * Photo records for the listed interactions. The first page replaces it, later pages and new
     * posts append to it, and it is passed to each adapter this class builds.
     */
    private JSONArray photosSet = null;

    public String subject = "加入群聊";

    private JsonInteractionListAdapter adapter;
    /**
     * Both dialogs are created lazily on first show and then reused.
     */
    protected TransparentDialog inviteDialogView;
    protected TransparentDialog moreOptsDialogView;
    CommonDialog joinCircleComfirmDialogView;
    /**
     * Assigned in onCreate. Worker threads send their filled Message to one of these, and its
     * handleMessage updates the views; in each of them a what value equal to LesConst.YES is read
     * as success.
     */
    private Handler respHandler;
    private Handler listRespHandler;
    private Handler moreItemsHandler;
    private Handler joinGroupHandler;
    private Handler postInteractionHandler;

    /**
     * Membership flag from profile_joined. A nonzero value, or being the host, unlocks the list,
     * the task and add-item options, and the joined look of the join button.
     */
    int profileJoined = 0;

    /**
     * hasMore turns false after a page shorter than pageSize. loading is set when a page request
     * starts and cleared by moreItemsHandler, so a second scroll-stop at the footer does not send
     * an overlapping request.
     */
    private boolean hasMore = true;
    private boolean loading = false;

    private ProgressDialog mProgressDialog;
    /**
     * Static, so it outlives this activity. The keys are local file paths to upload (the values
     * are not read here); LinkedHashMap keeps insertion order, which fixes the upload order, and
     * the map is cleared after a successful upload.
     */
    public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group);

        // Extras arrive as strings. add_photo is parsed to an int, with 0 as the default.
        Intent intent = getIntent();
        if (intent != null) {
            circleId = Utils.toStringValue(intent.getStringExtra("circle_id"), null);
            keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
            sort = Utils.toStringValue(intent.getStringExtra("sort"), null);
            itemId = intent.getStringExtra("item_id");
            addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
        }

        // Kept for showOrHideIMM and hideIMM, which switch between the soft keyboard and the face
        // grid.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        pageTitleView.setText(getString(R.string.group));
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
        itemNoView = (TextView) findViewById(R.id.itemNo);
        circleNameView = (TextView) findViewById(R.id.circleName);
        itemCountView = (TextView) findViewById(R.id.itemCount);
        itemCatView = (TextView) findViewById(R.id.itemCat);
        itemDescView = (TextView) findViewById(R.id.itemDesc);
        memberCountView = (TextView) findViewById(R.id.memberCount);
        inviteBtnView = (TextView) findViewById(R.id.inviteBtn);
        inviteBtnView.setOnClickListener(activityListener);
        joinBtnView = (TextView) findViewById(R.id.joinBtn);
        joinBtnView.setOnClickListener(activityListener);

        resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);
        profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);
        profileResultView = (TextView) findViewById(R.id.profileResult);
        joinNowView = (Button) findViewById(R.id.joinNow);
        joinNowView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        listViewView = getListView();
        // The footer is added before any adapter is set, since setListAdapter is only called later
        // from the handlers. It also makes the footer the row just past the last item, which is
        // the position onScrollStateChanged checks.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);

        mFace = (ImageView) findViewById(R.id.emo);
        mFace.setOnClickListener(faceClickListener);
        media = (ImageView) findViewById(R.id.media);
        media.setOnClickListener(activityListener);

        interactionInpView = (EditText) findViewById(R.id.interactionInp);
        postInputView = (TextView) findViewById(R.id.postInput);
        postInputView.setOnClickListener(activityListener);
        // The send button exists only while the reply box has text: empty input hides it and any
        // text shows it in the app colour. Only onTextChanged does work.
        interactionInpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String inputString = interactionInpView.getText().toString();
                if (Utils.isNullOrEmpty(inputString)) {
                    postInputView.setBackgroundResource(R.drawable.border_lighter_grey);
                    postInputView.setTextColor(getResources().getColor(R.color.middle_grey));
                    postInputView.setVisibility(View.GONE);
                } else {
                    postInputView.setBackgroundResource(R.drawable.border_app_color);
                    postInputView.setTextColor(getResources().getColor(R.color.white));
                    postInputView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        interactionInpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showIMM sets the face tag first, so a tap on the text field always brings up the
                // keyboard and hides the face grid.
                showIMM();
            }
        });

        initGridView();

        replyBoxView = (LinearLayout) findViewById(R.id.replyBox);
        noLoginGuideBoxView = (LinearLayout) findViewById(R.id.noLoginGuideBox);
        loginView = (Button) findViewById(R.id.login);
        loginView.setOnClickListener(activityListener);

        // Both conditions must hold: the intent flag and at least one queued path. The progress
        // dialog is shown after the upload thread is started, and PhotoUploadTask.onPostExecute
        // dismisses it.
        if (addPhoto == LesConst.YES && userPhotos.size() > 0) {
            uploadPhotosRunnable();
            mProgressDialog = ProgressDialog.show(this, null,
                getResources().getString(R.string.PIC_UPLOADING));
        }

        // Handles the circle info reply. The item string goes to printCircleInfo; a missing item
        // shows DATA_UNLOADED, a failure code shows CONN_NOT_AVAILABLE, and any exception thrown
        // while rendering falls back to DATA_UNLOADED.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    // The loading box is hidden first, so it goes away on every outcome, including
                    // failures.
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int retCode = message.what;
                    Bundle data = message.getData();
                    if (retCode == LesConst.YES) {
                        String infoString = data.getString("item");
                        if (infoString == null) {
                            loadFailedTextView.setText(GroupActivity.this.getResources().getString(
                                R.string.DATA_UNLOADED));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                        } else {
                            printCircleInfo(infoString);
                        }
                    } else {
                        loadFailedTextView.setText(GroupActivity.this.getResources().getString(
                            R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(GroupActivity.this.getResources().getString(
                        R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Handles the first page of interactions. On failure the checks run in order: a LOGGED_IN
        // entry opens the login window, else an ERROR_500 text is toasted, and only when neither
        // is present is the generic connection error box shown.
        listRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    int retCode = message.what;
                    Bundle data = message.getData();

                    if (retCode == LesConst.YES) {
                        readInitialResults(data);
                    } else {
                        String loginState = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loginState)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String errorMsg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        loadFailedTextView.setText(GroupActivity.this.getResources().getString(
                            R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(GroupActivity.this.getResources().getString(
                        R.string.data_unloaded));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Both handlers above are assigned before these threads start, because each thread calls
        // sendMessage on its handler. The two requests run in parallel and can answer in either
        // order. Logged-out users get the login guide in place of the reply box, and no data is
        // fetched.
        if (AppConst.userState.isLoggedIn()) {
            (new PullThread()).start();
            (new PullDataListThread()).start();
        } else {
            noLoginGuideBoxView.setVisibility(View.VISIBLE);
            replyBoxView.setVisibility(View.GONE);
        }

        // Handles later pages. The footer is hidden and loading is cleared first, so the next page
        // can be requested. An empty RESULT_LIST on success is reported as NO_MORE, and failure
        // codes are dropped without a message.
        moreItemsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;

                    int retCode = message.what;
                    Bundle data = message.getData();
                    if (retCode == LesConst.YES) {
                        String itemsJsonString = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(itemsJsonString)) {
                            readMoreResults(data);
                        } else {
                            Toast.makeText(context,
                                GroupActivity.this.getResources().getString(R.string.NO_MORE),
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context,
                        GroupActivity.this.getResources().getString(R.string.DATA_UNLOADED),
                        Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On success the pending-approval confirmation is shown and the join button is hidden, so
        // the same request is not sent twice from it. Other codes give a connection toast.
        joinGroupHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    int retCode = message.what;
                    message.getData();
                    if (retCode == LesConst.YES) {
                        popupConfirmWindow(getResources().getString(
                            R.string.subscribe_posted_and_wait));
                        joinBtnView.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(context,
                            GroupActivity.this.getResources().getString(
                                R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context,
                        getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On success the new_item JSON from the reply is shown at the top. Its photos are appended
        // to photosSet, and an adapter holding just this item is built if none exists yet (for
        // instance when the first page was empty); otherwise prependViews adds the item. The
        // keyboard and face grid are closed either way.
        postInteractionHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    int retCode = message.what;
                    Bundle data = message.getData();

                    if (retCode == LesConst.YES) {
                        Toast.makeText(context,
                            getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        hideIMM();
                        hideFace();

                        String newItemJsonString = data.getString("new_item");
                        if (!Utils.isNullOrEmpty(newItemJsonString)) {
                            resultsEmptyBoxView.setVisibility(View.GONE);

                            JSONObject newItem = new JSONObject(newItemJsonString);
                            // getJSONArray throws if the reply item has no photos key; the catch
                            // below then shows the exception message as a toast.
                            JSONArray newPhotos = newItem.getJSONArray("photos");
                            if (newPhotos != null && newPhotos.length() > 0) {
                                if (photosSet == null) {
                                    photosSet = new JSONArray();
                                }
                                for (int i = 0; i < newPhotos.length(); i++) {
                                    photosSet.put(newPhotos.getJSONObject(i));
                                }
                            }
                            resultListBoxView.setVisibility(View.VISIBLE);
                            JSONArray newItems = new JSONArray();
                            newItems.put(newItem);
                            if (adapter == null) {
                                adapter = new JsonInteractionListAdapter(context, newItems,
                                    photosSet, activityListener, AppConst.ITEM);
                                setListAdapter(adapter);
                            } else {
                                adapter.prependViews(newItems);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(context,
                            getResources().getString(R.string.CONN_NOT_AVAILABLE),
                            Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Single click dispatcher keyed on view id. It is also passed to every
     * JsonInteractionListAdapter and to the options dialog, so row views and menu entries arrive
     * here and carry their data in view tags: a photo URL, a product id or
     * ColsProductItemListHolder, a user id, on or off plus a product id, or an
     * InteractionListHolder.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.inviteBtn == view.getId()) {
                showInviteDialog();
            } else if (R.id.itemOpt == view.getId()) {
                showMoreOptsDialog(activityListener);
            } else if (R.id.login == view.getId()) {
                popupLoginWindow(null);
            } else if (R.id.doTask == view.getId()
                    || R.id.itemCount == view.getId()) {
                // hostId stays 0 until printCircleInfo has parsed the circle info, so the tap is
                // ignored until then. The task list is reached from the options menu or from the
                // item count text.
                if (hostId == 0) {
                    return;
                }
                hideMoreOptsDialog();

                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("circle_id", "" + circleId);

                    Intent intent = new Intent(context, GroupTasksActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.beeAdmin == view.getId()) {
                // Ignored while adminId is 0; otherwise opens that user's interaction items.
                if (adminId == 0) {
                    return;
                }
                hideMoreOptsDialog();

                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", "" + adminId);

                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.beeHost == view.getId()) {
                if (hostId == 0) {
                    return;
                }
                hideMoreOptsDialog();

                if (AppConst.userState.isLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", "" + hostId);

                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.addItem == view.getId()) {
                hideMoreOptsDialog();

                if (AppConst.userState.isLoggedIn()) {
                    // The shared edit state is cleared before it is seeded, so nothing from an
                    // earlier edit carries into the new task. It then holds the circle id, the
                    // name shown in the header and the TASK type for ProductTaskSetActivity.
                    AppConst.proEditState.clear();
                    AppConst.proEditState.setCircleId(circleId);
                    AppConst.proEditState.setCircleName(circleNameView.getText().toString());
                    AppConst.proEditState.setProductType(AppConst.TASK);

                    Intent intent = new Intent(context, ProductTaskSetActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.itemPhoto == view.getId()) {
                // Row photos carry their network URL in the tag, and that URL is shown full
                // screen.
                String photoUrlNet = (String) view.getTag();
                popupScreenPhotoWindow(photoUrlNet);
            } else if (R.id.productItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
                try {
                    String proId = null;
                    Object tag = view.getTag();
                    // Two-column rows put a ColsProductItemListHolder on the clicked view, and the
                    // product id then sits in the tag of the matching column view. Single rows tag
                    // the id directly. A null id returns without opening anything, and any
                    // exception on the way is swallowed.
                    if (tag instanceof ColsProductItemListHolder) {
                        if (R.id.colItem0 == view.getId()) {
                            proId = (String) ((ColsProductItemListHolder) tag).colItem0View.getTag();
                        } else if (R.id.colItem1 == view.getId()) {
                            proId = (String) ((ColsProductItemListHolder) tag).colItem1View.getTag();
                        }
                    } else {
                        proId = (String) tag;
                    }

                    if (proId == null) {
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("pro_id", proId);
                    bundle.putString("private_circle", circleId);

                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            } else if (R.id.posterPhoto == view.getId()
                    || R.id.adderPhoto == view.getId()
                    || R.id.posterName == view.getId()
                    || R.id.adderPhoto0 == view.getId()
                    || R.id.posterName0 == view.getId()
                    || R.id.adderPhoto1 == view.getId()
                    || R.id.posterName1 == view.getId()) {
                // The tag goes through toString, so any tag object whose text is the user id
                // works.
                String userId = view.getTag().toString();

                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);

                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.favsIcon == view.getId()
                    || R.id.favsIcon0 == view.getId()
                    || R.id.favsIcon1 == view.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // The tag holds the like state and the product id together. Example: tag on42
                    // with count text 7 gives id 42, lowers the count to 6, switches to the off
                    // icon and grey text, and retags the icon off42; a tag of off42 goes the other
                    // way, to 8 with the on icon. The display changes before favPro is called with
                    // the id.
                    String tagText = view.getTag().toString();
                    String proId = tagText.replace("on", "").replace("off", "");

                    // The count view id differs between single rows (favsCount) and the two
                    // columns (favsCount0, favsCount1), so each one is tried in turn inside the
                    // icon's parent.
                    TextView favCountView = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount);
                    if (favCountView == null) {
                        favCountView = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount0);
                    }
                    if (favCountView == null) {
                        favCountView = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount1);
                    }

                    int curFavCount = Utils.toIntValue(favCountView.getText());
                    if (tagText.startsWith("on")) {
                        curFavCount--;
                        favCountView.setText("" + curFavCount);
                        ((ImageView) view).setImageResource(R.drawable.ilike_off);
                        ((ImageView) view).setTag("off" + proId);
                        favCountView.setTextColor(context.getResources().getColor(
                                R.color.middle_grey));
                    } else {
                        curFavCount++;
                        favCountView.setText("" + curFavCount);
                        ((ImageView) view).setImageResource(R.drawable.ilike_on);
                        ((ImageView) view).setTag("on" + proId);
                        favCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
                    }

                    favPro(proId);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.searchBtnBox == view.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("circle_id", circleId);

                // An empty keyword is ignored. Otherwise a new instance of this screen is started
                // for the same circle, with key and, if set, sort; this instance is not finished.
                keyword = searchInpView.getText().toString();
                if (Utils.isNullOrEmpty(keyword)) {
                    return;
                }
                bundle.putString("key", keyword);
                if (!Utils.isNullOrEmpty(sort)) {
                    bundle.putString("sort", sort);
                }

                Intent intent = new Intent(context, GroupActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.joinBtn == view.getId() || R.id.joinNow == view.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    joinGroup();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.media == view.getId()) {
                // Opens the photo picker screen with the same target this screen posts to. Each id
                // is added only when it is set.
                Bundle bundle = new Bundle();
                if (!Utils.isNullOrEmpty(itemId)) {
                    bundle.putString("interaction_id", itemId);
                }
                if (!Utils.isNullOrEmpty(circleId)) {
                    bundle.putString("circle_id", circleId);
                }

                Intent intent = new Intent(context, UserPhotoUploadDirsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.interactionItem == view.getId()) {
                // The row's JSON names its target in query_item_type and query_item_id. The type
                // is matched case-insensitively against four constants, and each match opens its
                // own screen with the id under item_id, pro_id or biz_id. Other types do nothing,
                // and a missing key is caught and printed.
                InteractionListHolder holder = (InteractionListHolder) view.getTag();
                JSONObject item = holder.item;

                try {
                    String itemType = item.getString("query_item_type");
                    String itemId = item.getString("query_item_id");
                    if (AppConst.INTERACTION_COMMUNITY.equalsIgnoreCase(itemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", itemId);

                        Intent intent = new Intent(context, TweetActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else if (AppConst.INTERACTION_PRODUCT.equalsIgnoreCase(itemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("pro_id", itemId);

                        Intent intent = new Intent(context, ProductActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else if (AppConst.INTERACTION_TASK.equalsIgnoreCase(itemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("pro_id", itemId);

                        Intent intent = new Intent(context, TaskActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else if (AppConst.INTERACTION_BIZ.equalsIgnoreCase(itemType)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("biz_id", itemId);

                        Intent intent = new Intent(context, ShopActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (R.id.postInput == view.getId()) {
                // The input is trimmed, so whitespace alone sends nothing. The post targets the
                // interaction when itemId is set and the circle otherwise. The field is cleared as
                // soon as the request thread starts, before the server answers.
                String inputString = interactionInpView.getText().toString().trim();
                if (Utils.isNullOrEmpty(inputString)) {
                    return;
                }
                if (AppConst.userState.isLoggedIn()) {
                    try {
                        Map<String, String> request = new HashMap<String, String>();

                        request.put("detail", inputString);
                        if (!Utils.isNullOrEmpty(itemId)) {
                            request.put("item_id", itemId);
                        } else if (!Utils.isNullOrEmpty(circleId)) {
                            request.put("circle_id", circleId);
                        }

                        postInteractionItemData(request);
                        interactionInpView.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.refreshBtn == view.getId()) {
                reloadPage();
            }
        }
    };

    /**
     * Does nothing until the options dialog has been built.
     */
    protected void hideMoreOptsDialog() {
        if (moreOptsDialogView != null) {
            moreOptsDialogView.cancel();
        }
    }

    /**
     * The dialog is inflated once and reused, and the entry listeners are bound again on every
     * call. The admin entry appears only when adminId is positive.
     */
    protected void showMoreOptsDialog(OnClickListener clickListener) {
        if (moreOptsDialogView == null) {
            View popupWindow = LayoutInflater.from(context).inflate(
                R.layout.group_drop_menu_box, null);

            moreOptsDialogView = new TransparentDialog(context, popupWindow);

            ImageView closePopupView = (ImageView) moreOptsDialogView
                    .findViewById(R.id.closePopup);
            closePopupView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (moreOptsDialogView != null) {
                        moreOptsDialogView.dismiss();
                    }
                }
            });
        }

        RelativeLayout doTask = (RelativeLayout) moreOptsDialogView.findViewById(R.id.doTask);
        doTask.setOnClickListener(clickListener);
        // The task and add-item entries are hidden for users who have not joined and are not the
        // host. Example: profileJoined 0, hostId 5 and user 9 hides both.
        if (profileJoined != 1 && hostId != AppConst.userState.getUserId()) {
            doTask.setVisibility(View.GONE);
        }

        RelativeLayout beeAdmin = (RelativeLayout) moreOptsDialogView.findViewById(R.id.beeAdmin);
        beeAdmin.setOnClickListener(clickListener);
        if (0 < adminId) {
            beeAdmin.setVisibility(View.VISIBLE);
        } else {
            beeAdmin.setVisibility(View.GONE);
        }

        RelativeLayout beeHost = (RelativeLayout) moreOptsDialogView.findViewById(R.id.beeHost);
        beeHost.setOnClickListener(clickListener);

        RelativeLayout addItem = (RelativeLayout) moreOptsDialogView.findViewById(R.id.addItem);
        addItem.setOnClickListener(clickListener);
        if (profileJoined != 1 && hostId != AppConst.userState.getUserId()) {
            addItem.setVisibility(View.GONE);
        }

        moreOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        moreOptsDialogView.show();
    }

    /**
     * Built once and reused. The invite text is the invite_tip string with its $$$ placeholder
     * replaced by circleId, built again on each call, and the copy listener is bound again so that
     * it copies the current text.
     */
    protected void showInviteDialog() {
        if (inviteDialogView == null) {
            View popupWindow = LayoutInflater.from(context).inflate(
                R.layout.common_group_invite_view, null);

            inviteDialogView = new TransparentDialog(context, popupWindow);

            TextView cancelPopupView = (TextView) inviteDialogView.findViewById(R.id.cancelPopup);
            cancelPopupView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (inviteDialogView != null) {
                        inviteDialogView.dismiss();
                    }
                }
            });
        }

        final String inviteTip = getString(R.string.invite_tip).replace("$$$", circleId);
        TextView inviteTipView = (TextView) inviteDialogView.findViewById(R.id.inviteTip);
        inviteTipView.setText(inviteTip);

        TextView copyNowView = (TextView) inviteDialogView.findViewById(R.id.copyNow);
        copyNowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inviteDialogView != null) {
                    inviteDialogView.dismiss();
                }
                // The text is copied as plain text with a fixed label, and the toast confirms the
                // copy.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", inviteTip);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context,
                    getString(R.string.data_copy_done), Toast.LENGTH_SHORT).show();
            }
        });

        inviteDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        inviteDialogView.show();
    }

    /**
     * The face icon switches between the keyboard and the face grid through showOrHideIMM.
     */
    private OnClickListener faceClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showOrHideIMM();
        }
    };

    /**
     * Tapping a face inserts its tag text at the cursor, with an ImageSpan over the whole text.
     * The span draws the face drawable, found by reading the adapter's item id as a resource id,
     * while the text underneath is what toString returns when the post is sent.
     */
    private void initGridView() {
        mGVFaceAdapter = new GridViewFaceAdapter(this);
        mGridView = (GridView) findViewById(R.id.tweet_pub_faces);
        mGridView.setAdapter(mGVFaceAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpannableString ss = new SpannableString(view.getTag().toString());
                // The adapter's item id is cast to int and used as the drawable resource id.
                Drawable d = getResources().getDrawable((int) mGVFaceAdapter.getItemId(position));
                d.setBounds(0, 0, 35, 35);// 设置表情图片的显示大小
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, view.getTag().toString().length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                interactionInpView.getText().insert(interactionInpView.getSelectionStart(), ss);
            }
        });
    }

    /**
     * mFace's tag also records the panel state: null means the face grid is hidden, and non-null
     * means it is showing. Setting the tag here makes showOrHideIMM take its keyboard branch.
     */
    private void showIMM() {
        mFace.setTag(Integer.valueOf(1));
        showOrHideIMM();
    }

    private void hideIMM() {
        imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);
    }

    private void showFace() {
        mFace.setImageResource(R.drawable.widget_bar_keyboard);
        mFace.setTag(Integer.valueOf(1));
        mGridView.setVisibility(View.VISIBLE);
    }

    private void hideFace() {
        mFace.setImageResource(R.drawable.widget_bar_face);
        mFace.setTag(null);
        mGridView.setVisibility(View.GONE);
    }

    /**
     * Switches between the two input panels. With the grid hidden it hides the keyboard and shows
     * the faces, and the icon becomes a keyboard; otherwise it shows the keyboard, hides the grid
     * and clears the tag.
     */
    private void showOrHideIMM() {
        if (mFace.getTag() == null) {
            imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);
            showFace();
        } else {
            imm.showSoftInput(interactionInpView, 0);
            hideFace();
        }
    }

    /**
     * Fetches the circle info from offset 0 on a worker thread. If pullData throws, the exception
     * is printed and the Message is still sent, and respHandler then judges it by its what code.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            pullData(message, 0);

            respHandler.sendMessage(message);
        }
    }

    /**
     * Fetches the first page of interactions at offset 0 and hands the result to listRespHandler
     * in the same way.
     */
    class PullDataListThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            pullDataListData(message, 0);

            listRespHandler.sendMessage(message);
        }
    }

    /**
     * Posts item_id set to circleId and s set to the start offset to /circle/item. The reply text
     * and the message go to MsgWrapper.wrap, and the handler later reads what and data from that
     * message.
     */
    private void pullData(Message message, int start) {
        try {
            Map<String, String> request = new HashMap<String, String>();

            request.put("item_id", circleId);
            request.put("s", start + "");

            RequestWS ws = new RequestWS();
            String retFromServer = ws.request(context, request, LesConst.WEB_SERVICE_ROOT
                    + "/circle/item");

            MsgWrapper.wrap(retFromServer, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape against /circle/interactions. start is the offset of the first row
     * wanted: 0 for the first page, and the current row count when called from loadMore.
     */
    private void pullDataListData(Message message, int start) {
        try {
            Map<String, String> request = new HashMap<String, String>();

            request.put("item_id", circleId);
            request.put("s", start + "");

            RequestWS ws = new RequestWS();
            String retFromServer = ws.request(context, request, LesConst.WEB_SERVICE_ROOT
                    + "/circle/interactions");

            MsgWrapper.wrap(retFromServer, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the circle info JSON and sets the state that other code reads: circleItemCount,
     * profileJoined, hostId and adminId. getString throws on a missing key, and the empty catch
     * ends rendering at that point, so later fields, including the membership state, keep their
     * previous values.
     */
    private void printCircleInfo(String infoString) {
        circleItemView.setVisibility(View.VISIBLE);
        itemOptView.setVisibility(View.VISIBLE);

        try {
            JSONObject item = new JSONObject(infoString);

            String nameString = item.getString("name");
            circleNameView.setText(nameString);

            circleIcon = item.getString("circle_icon");
            // A non-empty icon URL is loaded with Glide and opens full screen on tap. An empty one
            // falls back to the default group icon with no click handler.
            if (!Utils.isNullOrEmpty(circleIcon)) {
                final String netUri = circleIcon;
                try {
                    Glide.with(context).load(netUri).into(circlePhotoView);
                } catch (Exception e) {
                }

                circlePhotoView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupScreenPhotoWindow(netUri);
                    }
                });
            } else {
                circlePhotoView.setImageResource(R.drawable.default_group_icon);
            }

            String itemNoString = item.getString("code");
            itemNoView.setText(itemNoString);

            String descString = item.getString("desc");
            itemDescView.setText(descString);

            String categoryDisplay = Utils.toStringValue(item.get("category"));
            itemCatView.setText(categoryDisplay);

            String totalItemCount = Utils.toStringValue(item.get("item_count"));
            itemCountView.setText(totalItemCount + " " + getResources().getString(R.string.feed_title));

            // Only a positive count turns the count text into a link, in the app colour and
            // opening the task list through the itemCount case of activityListener.
            circleItemCount = Utils.toIntValue(totalItemCount);
            if (circleItemCount > 0) {
                itemCountView.setTextColor(getResources().getColor(R.color.app_color));
                itemCountView.setOnClickListener(activityListener);
            }

            String totalMembers = Utils.toStringValue(item.get("subscriber_count"));
            memberCountView.setText(totalMembers + " " + getResources().getString(R.string.set_members));

            joinBtnView.setOnClickListener(activityListener);

            // Missing or unparsable values default to 0, which keeps the user a non-member and the
            // host and admin unknown.
            profileJoined = Utils.toIntValue(item.get("profile_joined"), 0);
            hostId = Utils.toLongValue(item.get("adder_id"), 0);
            adminId = Utils.toLongValue(item.get("admin_id"), 0);
            // Members and the host see the list and a disabled button marked as joined; everyone
            // else sees profileResultBox with the join-now button, and the list is hidden.
            // Example: profileJoined 0 and adder_id 5 for user 9 shows the join prompt, while
            // profileJoined 1 for the same user shows the list.
            if (!(profileJoined != 0 || hostId == AppConst.userState.getUserId())) {
                profileResultBoxView.setVisibility(View.VISIBLE);
                resultListBoxView.setVisibility(View.GONE);
            } else {
                profileResultBoxView.setVisibility(View.GONE);
                resultListBoxView.setVisibility(View.VISIBLE);

                joinBtnView.setText(getString(R.string.JOINED));
                joinBtnView.setBackgroundResource(R.drawable.border_light_grey_radius);
                joinBtnView.setTextColor(getResources().getColor(R.color.light_black));
                joinBtnView.setClickable(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * First page: replaces photosSet with the reply's photos, builds the adapter and attaches it
     * to the list. Any error along the way is shown as a toast with the exception message.
     */
    private void readInitialResults(Bundle data) {
        resultListBoxView.setVisibility(View.VISIBLE);

        try {
            photosSet = new JSONArray(data.getString("photos"));

            String listResults = data.getString(AppConst.RESULT_LIST);
            initAdapter(listResults);

            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null or empty list text shows the empty box and returns before any adapter is built. An
     * empty JSON array still gets an adapter, with the empty box shown.
     */
    private void initAdapter(String listResults) {
        JSONArray items = null;

        if (Utils.isNullOrEmpty(listResults)) {
            resultsEmptyBoxView.setVisibility(View.VISIBLE);
            return;
        }

        try {
            items = new JSONArray(listResults);
            if (items.length() == 0) {
                resultsEmptyBoxView.setVisibility(View.VISIBLE);
            } else {
                resultsEmptyBoxView.setVisibility(View.GONE);
            }

            adapter = new JsonInteractionListAdapter(context, items, photosSet, activityListener, AppConst.ITEM);
        } catch (Exception e) {
        }

        // Because the two pulls run in parallel, this check can see the defaults (profileJoined 0,
        // hostId 0) if the circle info has not arrived yet. printCircleInfo sets the list
        // visibility again once the info is in.
        if (!(profileJoined != 0 || hostId == AppConst.userState.getUserId())) {
            resultListBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * Appends a later page. An empty page returns before any change, its photos are appended to
     * photosSet, and the view scrolls so that the user keeps their place.
     */
    private void readMoreResults(Bundle data) {
        try {
            JSONArray items = new JSONArray(data.getString(AppConst.RESULT_LIST));
            if (items.length() == 0) {
                return;
            }

            JSONArray newPhotos = new JSONArray(data.getString("photos"));
            if (newPhotos.length() > 0) {
                for (int i = 0; i < newPhotos.length(); i++) {
                    photosSet.put(newPhotos.getJSONObject(i));
                }
            }

            listMoreItems(items);
            adapter.notifyDataSetChanged();
            // visibleLastIndex minus visibleItemCount plus 2 is the first visible row plus 1.
            // Example: rows 19 to 24 visible (count 6) gives 24 - 6 + 2 = 20.
            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a page to the existing adapter, or builds one when none exists yet.
     */
    private void listMoreItems(JSONArray items) {
        try {
            if (adapter == null) {
                adapter = new JsonInteractionListAdapter(context, items, photosSet, activityListener, AppConst.ITEM);
                setListAdapter(adapter);
            } else {
                adapter.appendViews(items);
            }

            // A page shorter than pageSize marks the end, and loadMore stops asking. If pageSize
            // were 20, a page of 12 rows would set hasMore to false.
            if (items.length() < pageSize) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes the user to the circle on a worker thread and passes the reply to
     * joinGroupHandler.
     */
    private void joinGroup() {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> request = new HashMap<String, String>();

                request.put("item_id", circleId);

                RequestWS ws = new RequestWS();
                String retFromServer = ws.request(context, request, LesConst.WEB_SERVICE_ROOT
                        + "/profile/circle/subscribecircle");

                Message msg = new Message();
                MsgWrapper.wrap(retFromServer, msg);
                joinGroupHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Members-only notice with two choices. Both close the dialog and finish this activity, and
     * confirm first opens OpenMembershipActivity. The dialog object is created on the first call
     * only.
     */
    private void popupJoinCircleComfirmDialog() {
        View popupWindow = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

        if (joinCircleComfirmDialogView == null) {
            joinCircleComfirmDialogView = new CommonDialog(context, popupWindow);
        }

        ((TextView) joinCircleComfirmDialogView.findViewById(R.id.tipText))
                .setText(getResources().getString(R.string.members_only_notice));

        TextView actCancelView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
        actCancelView.setText(getResources().getString(R.string.forget_it));
        actCancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                joinCircleComfirmDialogView.cancel();

                finish();
            }
        });

        TextView actConfirmView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirmView.setText(getResources().getString(R.string.join_us_now));
        actConfirmView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                joinCircleComfirmDialogView.cancel();

                Intent intent = new Intent(context, OpenMembershipActivity.class);
                startActivity(intent);

                finish();
            }
        });

        joinCircleComfirmDialogView.show();
    }

    /**
     * Restarts the screen with only circle_id and item_id, then finishes this instance. key, sort
     * and add_photo are not carried over, so the restarted screen does not repeat a photo upload.
     */
    @Override
    protected void reloadPage() {
        Bundle bundle = new Bundle();
        bundle.putString("circle_id", circleId);
        if (!Utils.isNullOrEmpty(itemId)) {
            bundle.putString("item_id", itemId);
        }

        Intent intent = new Intent(context, GroupActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Records where the visible window ends. Example: first visible 10 with 5 rows on screen gives
     * visibleLastIndex 14.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * The footer sits at position adapter.getCount(), one past the last item. A load starts only
     * when scrolling stops with the footer as the last visible row and no load is pending.
     * Example: 20 items put the footer at position 20, and the next request starts at offset 20.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = adapter.getCount() - 1;
        int lastIndex = itemsLastIndex + 1;

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex
                && !loading) {
            loadMore(lastIndex);
            loading = true;
        }
    }

    /**
     * Sends no request when start has reached the circle's item_count or the last page was short.
     * Otherwise it shows the footer and fetches the page on a worker thread.
     */
    public void loadMore(final int start) {
        if (start >= circleItemCount || !hasMore) {
            loading = false;
            return;
        }

        loadMoreView.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                // moreItemsHandler reads RESULT_LIST and "photos" of the next interactions page.
                pullDataListData(msg, start);

                moreItemsHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Sends the post on a worker thread. request holds detail plus item_id or circle_id, and
     * postInteractionHandler receives the wrapped reply.
     */
    private void postInteractionItemData(final Map<String, String> request) {
        new Thread() {
            @Override
            public void run() {
                RequestWS ws = new RequestWS();
                String retFromServer = ws.request(context, request, LesConst.WEB_SERVICE_ROOT
                        + "/profile/addinteraction");
                Message msg = new Message();
                MsgWrapper.wrap(retFromServer, msg);

                postInteractionHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Runs the upload setup on a new thread. Looper.prepare gives that thread a message queue,
     * which Toast.makeText in uploadPhotos's catch block needs; Looper.loop then keeps the thread
     * serving that queue.
     */
    private void uploadPhotosRunnable() {
        try {
            Runnable uploadPhotoRunnable = new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    uploadPhotos();
                    Looper.loop();
                }
            };
            new Thread(uploadPhotoRunnable).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the userPhotos keys into a list in insertion order and starts one PhotoUploadTask
     * with them, followed by a trailing 0 argument that doInBackground skips.
     */
    private void uploadPhotos() {
        try {
            PhotoUploadTask uploadTask = new PhotoUploadTask();

            List<String> PicList = new ArrayList<String>();
            Set<String> picAlbumKeySet = GroupActivity.userPhotos.keySet();
            Iterator<String> iterator = picAlbumKeySet.iterator();
            while (iterator.hasNext()) {
                String onePicUrl = iterator.next().toString();
                PicList.add(onePicUrl);
            }

            // Each count from 1 to 9 has its own execute call. An empty map, or more than nine
            // paths, matches no branch and starts no task.
            int photoCount = PicList.size();
            if (photoCount == 1) {
                uploadTask.execute(PicList.get(0), "0");
            } else if (photoCount == 2) {
                uploadTask.execute(PicList.get(0), PicList.get(1), "0");
            } else if (photoCount == 3) {
                uploadTask.execute(PicList.get(0), PicList.get(1), PicList.get(2), "0");
            } else if (photoCount == 4) {
                uploadTask.execute(PicList.get(0), PicList.get(1), PicList.get(2), PicList.get(3),
                        "0");
            } else if (photoCount == 5) {
                uploadTask.execute(PicList.get(0), PicList.get(1), PicList.get(2), PicList.get(3),
                        PicList.get(4), "0");
            } else if (photoCount == 6) {
                uploadTask.execute(PicList.get(0), PicList.get(1), PicList.get(2), PicList.get(3),
                        PicList.get(4), PicList.get(5), "0");
            } else if (photoCount == 7) {
                uploadTask.execute(PicList.get(0), PicList.get(1), PicList.get(2), PicList.get(3),
                        PicList.get(4), PicList.get(5), PicList.get(6), "0");
            } else if (photoCount == 8) {
                uploadTask.execute(PicList.get(0), PicList.get(1), PicList.get(2), PicList.get(3),
                        PicList.get(4), PicList.get(5), PicList.get(6), PicList.get(7), "0");
            } else if (photoCount == 9) {
                uploadTask.execute(PicList.get(0), PicList.get(1), PicList.get(2), PicList.get(3),
                        PicList.get(4), PicList.get(5), PicList.get(6), PicList.get(7),
                        PicList.get(8), "0");
            }
        } catch (Exception e) {
            Toast.makeText(context,
                    getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the queued files in one request and reports the outcome. resultSet is passed to
     * sendParamsPosts and is not read anywhere else here.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {

        private List<String> resultSet = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            List<File> newFileSet = new ArrayList<File>();

            String thumbNail = null;
            for (int i = 0; i < args.length - 1; i++) {
                thumbNail = args[i];
                File newFile = new File(thumbNail);
                if (newFile.isFile()) {
                    newFileSet.add(newFile);
                }
            }

            Map<String, String> ps = new HashMap<String, String>();

            addLoggedUser(ps);
            if (!Utils.isNullOrEmpty(itemId)) {
                ps.put("source_id", itemId);
            } else if (!Utils.isNullOrEmpty(circleId)) {
                ps.put("circle_id", circleId);
            }

            MessageHelper messageHelper = new MessageHelper(context);
            return messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT
                    + "/profile/uploadsessionphotos", newFileSet, ps, resultSet);
        }

        @Override
        protected void onPostExecute(String result) {
            // A result of 0 is read as success. The queue is cleared so these photos are not sent
            // again, and the screen restarts through reloadPage. Any other result keeps userPhotos
            // and only reports the failure.
            if ("0".equals(result)) {
                mProgressDialog.dismiss();

                GroupActivity.userPhotos.clear();
                Toast.makeText(context,
                        getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
                addPhoto = LesConst.NO;
                reloadPage();
                finish();
            } else {
                Toast.makeText(context,
                        getResources().getString(R.string.PIC_UPLOADING_FAILED),
                        Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }
        }

    }

}
