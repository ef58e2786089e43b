/*
 * Runs a screen for creating or editing a tag with a title and description, to which proof photos
 * and one video can then be attached, listed, retitled and removed. The shared
 * AppConst.tagEditState object carries the tag id, typed text, pending photos, pending video and
 * upload session id between this activity and the pickers it starts. Network calls run on worker
 * threads or AsyncTasks. Each fills a Message through MsgWrapper.wrap and posts it to one of the
 * Handler fields created in onCreate, which then shows a toast and usually starts PullThread to
 * rebuild the proof list. Threads started early in onCreate post to handlers that are assigned
 * further down, so each handler must be set before its thread sends.
 */
package com.xyz.together.profile.tag;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.xyz.adapter.ProfileValueStuffProofFileAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.TagEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.tag.PhotoUploadDirsActivity;
import com.xyz.together.tag.VideoCameraActivity;
import com.xyz.together.tag.VideoUploadDirsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.UploadProgressWS;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.MyVideoBean;
import com.xyz.utils.PictureUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class name: AddTagActivity
 * Description: 新增标签
 */
public class AddTagActivity extends ActivityBase {
    /**
     * Refers to this activity; toasts, intents, dialogs and the request helpers all use it,
     * including calls made from background threads.
     */
    private final Context context = this;
    /**
     * Read from the "add_file" extra, with 0 passed to Utils.toIntValue as the fallback. When it
     * equals LesConst.YES, onCreate starts uploading whatever photos or video tagEditState holds.
     */
    private int addFile = LesConst.NO;

    /**
     * Set only by createImageFile and read by onActivityResult as the file the camera bitmap is
     * written to; it stays null until createImageFile has run once.
     */
    String currentPhotoPath;
    /**
     * Request code passed to startActivityForResult in takePhoto; onActivityResult ignores every
     * other code.
     */
    static final int TAKE_PHOTO_REQUEST = 1;

    /**
     * Null for a tag not yet saved. It is filled from the "tag_id" extra, from tagEditState, or
     * from the save response, and is sent as tag_id by save, removeItem and update, and as item_id
     * by pullData.
     */
    private String tagId = null;
    /**
     * Read once from the shared AppConst.tagEditState when the activity is constructed. All reads
     * and writes in this class go through that one object, so values stored here remain there
     * after the activity is gone.
     */
    private TagEditState tagEditState = AppConst.tagEditState;
    private RelativeLayout backBtnBoxView;
    private TextView saveBtnView;
    private ImageView refreshBtnView;
    private EditText titleInpView;
    private EditText descInpView;
    /**************** photo insert **************/
    private RelativeLayout photoInsertsBoxView;
    /**
     * Built on the first popupInsertPicDialog call and reused afterwards; the pic and camera
     * branches of activityListener cancel it before leaving.
     */
    ActivityBase.TransparentDialog insertPhotoDialogView;
    /**************** photo insert end **************/
    /**************** video insert **************/
    private RelativeLayout videoInsertsBoxView;
    /**
     * Built on the first popupInsertVideoDialog call and reused; the albumVideo and cameraVideo
     * branches cancel it before leaving.
     */
    ActivityBase.TransparentDialog insertVideoDialogView;

    /**
     * Assigned in onCreate but not read again in this class.
     */
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;

    /**
     * Each handler below receives a Message filled on a worker thread. A what equal to
     * LesConst.YES is the success path; otherwise the Bundle is searched for login or error keys.
     */
    private Handler respHandler;
    private Handler postHandler;
    private Handler uploadPhotosHandler;
    /**
     * Fed by uploadProgress, which schedule runs every two seconds.
     */
    private Handler uploadProgressHandler;
    private Handler uploadVideoHandler;
    private Handler removeHandler;
    private Handler updateTitleHandler;
    /**
     * Made visible only once a tag id is known: in onCreate for an existing tag, or in postHandler
     * after the first save returns an id.
     */
    private LinearLayout proofFilesView;
    /**
     * Container that parseResult empties and refills with one view per video record and then one
     * per photo record.
     */
    private LinearLayout proofItemsView;

    /**
     * Holds the last "item_info" object parsed by parseResult; it is replaced on every successful
     * reload.
     */
    JSONObject tagObj = null;

    /**
     * One listener dispatches every click on this screen and its dialogs by view id. Buttons tied
     * to a single proof item carry that item's JSONObject in the view tag.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.saveBtn == v.getId()) {
                save();
            } else if (R.id.photoInsertsBox == v.getId()) {
                popupInsertPicDialog();
            } else if (R.id.pic == v.getId()) {
                // The chooser is closed and the typed title and description are copied into
                // tagEditState before leaving, so onCreate can put them back when this screen is
                // created again.
                insertPhotoDialogView.cancel();

                saveItemEditState();

                Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.camera == v.getId()) {
                insertPhotoDialogView.cancel();

                saveItemEditState();

                // Capture is refused once the pending photo count reaches
                // TagEditState.MAX_PHOTO_COUNT; in that case a toast is shown and no camera is
                // opened.
                if (tagEditState.getPhotoCount() < TagEditState.MAX_PHOTO_COUNT) {
                    takePhoto();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.videoInsertsBox == v.getId()) {
                popupInsertVideoDialog();
            } else if (R.id.albumVideo == v.getId()) {
                insertVideoDialogView.cancel();

                saveItemEditState();

                Intent intent = new Intent(context, VideoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.cameraVideo == v.getId()) {
                insertVideoDialogView.cancel();

                saveItemEditState();

                // Only one pending video is allowed. If tagEditState already holds one, recording
                // is refused with a toast.
                if (tagEditState.getVideo() == null) {
                    takeVideo();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.editTitleBtn == v.getId()) {
                try {
                    // The tag must be a JSONObject. Any other type throws a ClassCastException,
                    // which lands in the catch and shows the data-unloaded toast.
                    JSONObject itemObj = (JSONObject) v.getTag();
                    popupEditTitleDialog(itemObj);
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.allDone == v.getId()) {
                try {
                    // The allDone button's tag was set to the item being retitled by
                    // popupEditTitleDialog. update reads the new title from the dialog's field on
                    // its own thread, and the dialog is cancelled right after that thread starts.
                    JSONObject itemObj = (JSONObject) v.getTag();
                    update(itemObj);
                    hideEditTitleDialog();
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.itemOpt == v.getId()) {
                // The record comes from the clicked item view's tag and is handed to
                // showOptDialog, which attaches it to the remove button.
                JSONObject itemObj = (JSONObject) v.getTag();
                showOptDialog(itemObj);
            } else if (R.id.removeItemBox == v.getId()) {
                // The options dialog is closed first. The record travels on: showOptDialog tagged
                // removeItemBox with it, and the confirm dialog removes it.
                hideOptDialog();
                try {
                    JSONObject itemObj = (JSONObject) v.getTag();
                    popupComfirmDialog(itemObj);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.refreshBtn == v.getId()) {
                // Starts a fresh instance with no extras, so that instance takes its tag id from
                // tagEditState and reloads from the server.
                Intent intent = new Intent(context, AddTagActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Inflates the layout, reads the extras, binds views and restores saved text. It then starts
     * any pending upload, creates all result handlers and, for a known tag, starts the first
     * reload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_tag);

        /**** 获取参数 ****/
        Intent intent = getIntent();
        if (intent != null) {
            // A missing or non-numeric "add_file" extra gives 0, so no upload starts.
            addFile = Utils.toIntValue(intent.getStringExtra("add_file"), 0);

            // An explicit "tag_id" extra wins and is written into tagEditState. Without it, the id
            // stored there earlier is used, so an instance started without extras keeps editing
            // the same tag.
            tagId = intent.getStringExtra("tag_id");

            if (tagId == null) {
                tagId = tagEditState.getTagId();
            } else {
                tagEditState.setTagId(tagId);
            }
        }

        /**** 返回按钮 ****/
        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        // Banner fields and rootActivityListener are inherited from ActivityBase; only the close
        // button of the banner is wired here.
        backBtnBoxView.setOnClickListener(activityListener);

        /*************** 广告窗口 **************/
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        /*************** 数据加载失败 **************/
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        /*************** tag title **************/
        titleInpView = (EditText) findViewById(R.id.titleInp);

        /*************** tag desc **************/
        descInpView = (EditText) findViewById(R.id.descInp);

        /*************** 已保存的数据 **************/
        String itemTitle = tagEditState.getTitle();
        // Text saved by saveItemEditState is restored first. parseResult later fills an input from
        // the server only when the saved value is empty, so unsaved edits are kept.
        if (itemTitle != null) {
            titleInpView.setText(itemTitle);
        }

        String itemDetail = tagEditState.getDetail();
        if (itemDetail != null) {
            descInpView.setText(itemDetail);
        }

        /*************** proof files **************/
        proofFilesView = (LinearLayout) findViewById(R.id.proofFiles);
        proofItemsView = (LinearLayout) findViewById(R.id.proofItems);

        /*************** photo insert **************/
        photoInsertsBoxView = (RelativeLayout) findViewById(R.id.photoInsertsBox);
        photoInsertsBoxView.setOnClickListener(activityListener);

        videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
        videoInsertsBoxView.setOnClickListener(activityListener);

        /*************** 正在上传 **************/
        if (addFile == LesConst.YES) {
            // Pending photos take precedence: when both photos and a video are pending, only the
            // photos are uploaded by this call. The blocking dialog is cancelled by
            // uploadPhotosHandler or by an upload failure path.
            if (tagEditState.getItemPhotos().size() > 0) {
                uploadPhotosRunnable();

                loadingDialog = ProgressDialog.show(AddTagActivity.this, null, getResources().getString(R.string.PIC_UPLOADING));
            } else if (tagEditState.getVideo() != null) {
                // uploadVideoRunnable checks the duration itself and shows its own loading dialog
                // from the upload thread.
                uploadVideoRunnable();
            }
        }

        // Handles PullThread results. Failures are checked in a fixed order: a LOGGED_IN value
        // opens the login popup, then a 404 message, then a 500 message is shown, and otherwise a
        // connection toast appears. Any exception while parsing shows the data-unloaded toast.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    final Bundle bundle = msg.getData();
                    int flag = msg.what;

                    if (flag == LesConst.YES) {
                        parseResult(bundle);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err404 = bundle.getString(LesConst.ERROR_404);

                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(context, err404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String err500 = bundle.getString(LesConst.ERROR_500);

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

        /************ 获取数据 ***************/
        if (tagId != null) {
            (new PullThread()).start();

            // For an existing tag the proof section is shown at once, before the reload result
            // arrives.
            proofFilesView.setVisibility(View.VISIBLE);
        }

        // Handles the save result. On success the returned tag_id is stored in both the field and
        // tagEditState, so later uploads and removals use it. Failures check login, then 500, then
        // fall back to the connection toast; there is no 404 branch here.
        postHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    final Bundle bundle = msg.getData();
                    int flag = msg.what;

                    if (flag == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();

                        tagId = bundle.getString("tag_id");
                        tagEditState.setTagId(tagId);

                        proofFilesView.setVisibility(View.VISIBLE);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err500 = bundle.getString(LesConst.ERROR_500);

                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Receives the result of updateItemPhotos. The loading dialog is cancelled first whatever
        // the outcome. The uploading count is then decremented: on success it is clamped at 0, so
        // 2 becomes 1 with no reload, and 1 or 0 both become 0, which shows the all-posted toast
        // and starts a reload.
        uploadPhotosHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    int flag = msg.what;

                    if (flag == LesConst.YES) {
                        int count = tagEditState.getUploadingCount() - 1;
                        if (count < 0) {
                            count = 0;
                        }

                        tagEditState.setUploadingCount(count);

                        if (count <= 0) {
                            Toast.makeText(context, getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();

                            (new PullThread()).start();
                        }
                    } else {
                        // On the failure path the count is not clamped, so a count of 0 becomes
                        // -1.
                        Toast.makeText(context, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();

                        int count = tagEditState.getUploadingCount() - 1;
                        tagEditState.setUploadingCount(count);

                        if (count <= 0) {
                            if (loadingDialog != null) {
                                loadingDialog.cancel();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    int count = tagEditState.getUploadingCount() - 1;
                    tagEditState.setUploadingCount(count);

                    if (count <= 0) {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                    }
                }
            }
        };

        // Receives the result of updateItemVideo; on success the proof list is reloaded so the new
        // video row appears.
        uploadVideoHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    final Bundle bundle = msg.getData();
                    int flag = msg.what;

                    if (flag == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT).show();

                        (new PullThread()).start();

                    } else {

                        Toast.makeText(context, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Receives messages from uploadProgress. The "progress_obj" string is parsed only while a
        // loading dialog exists and a value is present; parse errors are printed and dropped.
        uploadProgressHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int flag = msg.what;

                    if (flag == LesConst.YES) {
                        final Bundle bundle = msg.getData();
                        String json = bundle.getString("progress_obj");

                        if (loadingDialog != null && json != null) {
                            JSONObject uploadInfo = new JSONObject(json);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Receives the result of removeItem. Unlike respHandler, a LOGGED_IN value opens
        // LoginActivity directly, passing the not-logged-in text as its "tip" extra.
        removeHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int flag = msg.what;
                    final Bundle bundle = msg.getData();

                    if (flag == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
                        (new PullThread()).start();
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle params = new Bundle();
                            params.putString("tip", AddTagActivity.this.getString(R.string.not_login_tip));

                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(params);
                            startActivity(intent);

                            return;
                        }

                        String err404 = bundle.getString(LesConst.ERROR_404);

                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(context, err404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String err500 = bundle.getString(LesConst.ERROR_500);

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

        // Receives the result of update. Its failure handling matches removeHandler's, and success
        // reloads the list so the new title shows.
        updateTitleHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int flag = msg.what;
                    final Bundle bundle = msg.getData();

                    if (flag == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
                        (new PullThread()).start();
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle params = new Bundle();
                            params.putString("tip", AddTagActivity.this.getString(R.string.not_login_tip));

                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(params);
                            startActivity(intent);

                            return;
                        }

                        String err404 = bundle.getString(LesConst.ERROR_404);

                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(context, err404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String err500 = bundle.getString(LesConst.ERROR_500);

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
     * Class name：PullThread
     * Description: 读取数据线程
     */
    class PullThread extends Thread {
        /**
         * pullData fills msg on this worker thread and respHandler delivers it on the thread that
         * created the handler. If the request throws, the error is printed and msg is sent without
         * any data.
         */
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * 读取数据
     *
     * @param msg
     */
    private void pullData(Message msg) {
        // The server is queried with the tag id under the key "item_id", not "tag_id".
        Map<String, String> params = null;
        String jsonStr;
        RequestWS req = new RequestWS();

        try {
            params = new HashMap<String, String>();
            params.put("item_id", this.tagId);

            jsonStr = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/valuestuff/proof");

            MsgWrapper.wrap(jsonStr, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析数据
     *
     * @param bundle
     */
    private void parseResult(Bundle bundle) {
        // Reads the "item_info" JSON string from the wrapped response. When it is null or empty,
        // the inputs and the current list stay as they are.
        String itemInfo = bundle.getString("item_info");

        if (Utils.isNullOrEmpty(itemInfo)) {
            return;
        }

        try {
            tagObj = new JSONObject(itemInfo);

            String title = tagEditState.getTitle();

            // The server title fills the input only when tagEditState has no title. If the object
            // has no "title" key either, the input is set to that empty value.
            if (Utils.isNullOrEmpty(title)) {
                if (tagObj != null && tagObj.has("title")) {
                    title = tagObj.getString("title");
                }

                titleInpView.setText(title);
            }

            String detail = tagEditState.getDetail();

            if (Utils.isNullOrEmpty(detail)) {
                if (tagObj != null && tagObj.has("summary")) {
                    detail = tagObj.getString("summary");
                }

                descInpView.setText(detail);
            }

            // The list is rebuilt from scratch on every reload, so repeated reloads after uploads,
            // renames or removals never duplicate rows. Video rows are added before photo rows.
            proofItemsView.removeAllViews();

            if (tagObj != null) {
                if (tagObj.has("videos")) {
                    String videoRecords = tagObj.getString("videos");
                    JSONArray proofFiles = new JSONArray(videoRecords);

                    // The adapter receives activityListener. The editTitleBtn and itemOpt branches
                    // of that listener read a JSONObject from the clicked view's tag.
                    ProfileValueStuffProofFileAdapter pFilesAdapter = new ProfileValueStuffProofFileAdapter(context, R.layout.proof_file_item, proofFiles, "video", activityListener);
                    pFilesAdapter.addViews();

                    List<View> pFilesViews = pFilesAdapter.getItems();

                    if (pFilesViews != null && pFilesViews.size() > 0) {
                        for (int i = 0, il = pFilesViews.size(); i < il; i++) {
                            proofItemsView.addView(pFilesViews.get(i));
                        }
                    }
                }

                // Photo records sit under the key named by AppConst.PHOTO_RECORDS and are built
                // the same way as videos, with the type string "photo".
                if (tagObj.has(AppConst.PHOTO_RECORDS)) {
                    String photoRecords = tagObj.getString(AppConst.PHOTO_RECORDS);
                    JSONArray proofFiles = new JSONArray(photoRecords);

                    ProfileValueStuffProofFileAdapter pFilesAdapter = new ProfileValueStuffProofFileAdapter(context, R.layout.proof_file_item, proofFiles, "photo", activityListener);
                    pFilesAdapter.addViews();

                    List<View> pFilesViews = pFilesAdapter.getItems();

                    if (pFilesViews != null && pFilesViews.size() > 0) {
                        for (int i = 0, il = pFilesViews.size(); i < il; i++) {
                            proofItemsView.addView(pFilesViews.get(i));
                        }
                    }
                }
            }

        } catch (Exception e2) {
        }
    }

    /**
     * 保存数据
     */
    private void save() {
        // The title is trimmed and required; a title made only of spaces counts as empty and stops
        // the save with a hint toast.
        final String title = titleInpView.getText().toString().trim();

        if (Utils.isNullOrEmpty(title)) {
            Toast.makeText(context, getResources().getString(R.string.pls_value_stuff_title_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        final String desc = descInpView.getText().toString().trim();

        // The trimmed description may hold at most 2000 characters: 2000 passes, while 2001 is
        // rejected and focus moves to the field.
        if (desc.length() > 2000) {
            Toast.makeText(context, getResources().getString(R.string.V000018) + 2000 + getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
            descInpView.requestFocus();
            return;
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        params.put("summary", desc);
        // AppConst.APP_ID is always sent as the item type.
        params.put("item_type", AppConst.APP_ID);

        // tag_id is omitted on the first save; postHandler then stores the id the server returns,
        // and later saves send it.
        if (tagId != null) {
            params.put("tag_id", tagId);
        }

        (new Thread() {
            public void run() {
                // A Looper is prepared so that code on this thread which needs one can run, for
                // example a Toast. It is quit once the message is sent, so this thread then ends.
                Looper.prepare();

                Message msg = new Message();

                // pushData prints and swallows any exception, so msg may reach postHandler without
                // data.
                pushData(msg, params);

                postHandler.sendMessage(msg);

                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * 推送数据到服务器
     *
     * @param msg
     * @param params
     */
    private void pushData(Message msg, Map<String, String> params) {
        try {
            RequestWS req = new RequestWS();
            // The same endpoint serves both the first save and later saves; the only difference is
            // whether tag_id is present.
            String jsonStr = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addproof");
            MsgWrapper.wrap(jsonStr, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Description: 选择图片
     */
    private void popupInsertPicDialog() {
        // A fresh view is inflated on every call, but it is used only when the dialog is first
        // built. Later calls dismiss and re-show the existing dialog and discard the new view.
        View mView = LayoutInflater.from(context).inflate(R.layout.photo_inserts_box, null);

        if (insertPhotoDialogView == null) {
            insertPhotoDialogView = new TransparentDialog(context, mView);

            TextView pic = mView.findViewById(R.id.pic);
            pic.setOnClickListener(activityListener);

            TextView camera = mView.findViewById(R.id.camera);
            camera.setOnClickListener(activityListener);

            LinearLayout closePopupInnerWrapper = (LinearLayout) mView.findViewById(R.id.closePopupInnerWrapper);
            closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertPhotoDialogView.dismiss();
                }
            });
        } else {
            insertPhotoDialogView.dismiss();
        }

        insertPhotoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        insertPhotoDialogView.show();
    }


    /**
     * Description: 选择视频
     */
    private void popupInsertVideoDialog() {
        // Follows the same build-once pattern as popupInsertPicDialog; later calls discard the
        // fresh inflation and reuse the existing dialog.
        View mView = LayoutInflater.from(context).inflate(R.layout.video_inserts_box, null);

        if (insertVideoDialogView == null) {
            insertVideoDialogView = new TransparentDialog(context, mView);

            TextView albumVideoView = mView.findViewById(R.id.albumVideo);
            albumVideoView.setOnClickListener(activityListener);

            TextView cameraVideoView = mView.findViewById(R.id.cameraVideo);
            cameraVideoView.setOnClickListener(activityListener);

            TextView linkVideoView = mView.findViewById(R.id.linkVideo);
            linkVideoView.setOnClickListener(activityListener);

            LinearLayout closePopupInnerWrapper = (LinearLayout) mView.findViewById(R.id.closePopupInnerWrapper);
            closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertVideoDialogView.dismiss();
                }
            });
        } else {
            insertVideoDialogView.dismiss();
        }

        insertVideoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        insertVideoDialogView.show();
    }

    /**
     * 启动摄像头拍照
     */
    private void takePhoto() {
        // The camera opens only when both the camera and write-storage permissions are granted;
        // otherwise both are requested with request code 0 and no camera is opened by this call.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST);
        } else {
            //申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // Create the File where the photo should go
        try {
            // Runs on both branches and only computes a path; no file is created. It sets
            // currentPhotoPath, which onActivityResult later writes to.
            createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The camera's photo (its "data" thumbnail) is written to the path takePhoto chose and
     * uploaded to the tag as a picked photo is; a cancelled shot leaves nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than a successful TAKE_PHOTO_REQUEST result, including a cancelled shot,
        // is ignored.
        if (requestCode != TAKE_PHOTO_REQUEST || resultCode != RESULT_OK) {
            return;
        }
        try {
            // The bitmap is written at JPEG quality 100. The path is added to the pending photos
            // and uploaded at once. Any failure, such as a missing "data" extra or an unwritable
            // path, is printed and the photo is not added.
            FileOutputStream out = new FileOutputStream(currentPhotoPath);
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            tagEditState.getItemPhotos().add(currentPhotoPath);
            uploadPhotosRunnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按照yyyyMMdd_HHmmss格式创建图片文件
     * @return
     * @throws IOException
     */
    @Override
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names have one-second resolution, and the file goes in the directory returned by
        // PictureUtil.getAlbumDir.
        String imageFileName = "photo_" + timeStamp + ".jpg";

        File image = new File(PictureUtil.getAlbumDir(), imageFileName);

        this.currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * 开启摄像头录制视频
     */
    private void takeVideo() {
        // Recording needs the camera, write-storage and read-storage permissions, and all three
        // are requested together if any one is missing. VideoCameraActivity is started with
        // startActivity, so no result returns to this activity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(context, VideoCameraActivity.class));
        } else {
            //申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * 保存需要编辑的数据
     */
    private void saveItemEditState() {
        // The raw, untrimmed text is stored; save trims its own copy.
        final String title = titleInpView.getText().toString();
        tagEditState.setTitle(title);

        final String detail = descInpView.getText().toString();
        tagEditState.setDetail(detail);
    }

    /**
     * A Looper is prepared because the catch path in uploadPhotos shows a Toast, which needs a
     * Looper on the calling thread. The AsyncTask is started from this thread as well.
     */
    protected void uploadPhotosRunnable() {
        try {
            (new Thread() {
                public void run() {
                    Looper.prepare();

                    uploadPhotos();

                    Looper.loop();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传图片
     */
    private void uploadPhotos() {
        try {
            PhotoUploadTask task = new PhotoUploadTask();

            // Photos are passed one by one, followed by a "0" placeholder, for counts 1 to 9. For
            // example, 3 photos give execute(p0, p1, p2, "0"). A count of 0, or anything above 9,
            // starts no upload.
            int size = tagEditState.getItemPhotos().size();

            if (size == 1) {
                task.execute(tagEditState.getItemPhotos().get(0), "0");
            } else if (size == 2) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1), "0");
            } else if (size == 3) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1),
                        tagEditState.getItemPhotos().get(2), "0");
            } else if (size == 4) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1),
                        tagEditState.getItemPhotos().get(2), tagEditState.getItemPhotos().get(3), "0");
            } else if (size == 5) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1),
                        tagEditState.getItemPhotos().get(2), tagEditState.getItemPhotos().get(3),
                        tagEditState.getItemPhotos().get(4), "0");
            } else if (size == 6) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1),
                        tagEditState.getItemPhotos().get(2), tagEditState.getItemPhotos().get(3),
                        tagEditState.getItemPhotos().get(4), tagEditState.getItemPhotos().get(5), "0");
            } else if (size == 7) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1),
                        tagEditState.getItemPhotos().get(2), tagEditState.getItemPhotos().get(3),
                        tagEditState.getItemPhotos().get(4), tagEditState.getItemPhotos().get(5),
                        tagEditState.getItemPhotos().get(6), "0");
            } else if (size == 8) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1),
                        tagEditState.getItemPhotos().get(2), tagEditState.getItemPhotos().get(3),
                        tagEditState.getItemPhotos().get(4), tagEditState.getItemPhotos().get(5),
                        tagEditState.getItemPhotos().get(6), tagEditState.getItemPhotos().get(7), "0");
            } else if (size == 9) {
                task.execute(tagEditState.getItemPhotos().get(0), tagEditState.getItemPhotos().get(1),
                        tagEditState.getItemPhotos().get(2), tagEditState.getItemPhotos().get(3),
                        tagEditState.getItemPhotos().get(4), tagEditState.getItemPhotos().get(5),
                        tagEditState.getItemPhotos().get(6), tagEditState.getItemPhotos().get(7),
                        tagEditState.getItemPhotos().get(8), "0");
            }
        } catch (Exception e) {
            // A failure to start the task decrements the uploading count. When the count reaches 0
            // or below and a loading dialog exists, the dialog is cancelled and
            // tagEditState.clear() is called.
            Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();

            int count = tagEditState.getUploadingCount() - 1;
            tagEditState.setUploadingCount(count);

            if (count <= 0 && loadingDialog != null) {
                loadingDialog.cancel();

                tagEditState.clear();
            }
        }
    }


    /**
     * Class name:PhotoUploadTask
     * Description:上传图片
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {
        /**
         * Filled by MessageHelper.sendParamsPosts, which receives it as an argument; onPostExecute
         * reads its first entry as the uploaded photo ids.
         */
        private List<String> resultSet;

        public PhotoUploadTask() {
            resultSet = new ArrayList<String>();
        }

        protected void onPreExecute() {

        }

        /**
         * Runs off the main thread. The paths are turned into files, and the upload is sent as one
         * multipart request to the proof-photo endpoint.
         */
        protected String doInBackground(String... names) {
            List<File> files = new ArrayList<File>();

            // the last argument is a placeholder, not a file
            for (int i = 0; i < names.length - 1; i++) {
                String name = names[i];

                File file = new File(name);

                // Paths that do not exist, or that name directories, are skipped. If none remain,
                // the request is still sent with an empty file list.
                if (file.isFile()) {
                    files.add(file);
                }
            }

            Map<String, String> params = new HashMap<String, String>();

            // The tag id is read from tagEditState rather than the field. onCreate and postHandler
            // keep the two equal.
            params.put("tag_id", tagEditState.getTagId());
            params.put("title", "");
            params.put("summary", "");
            addLoggedUser(params);
            MessageHelper helper = new MessageHelper(context);

            String errMsg = helper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/profile/uploadproofphotos", files, params, resultSet);
            return errMsg;
        }

        protected void onPostExecute(String errMsg) {
            // The string "0" from sendParamsPosts means success. The first result entry holds the
            // ids; with no entries, null is sent on to updateItemPhotos.
            if ("0".equals(errMsg)) {
                String itemPhotoIds = null;

                if (resultSet.size() > 0) {
                    itemPhotoIds = resultSet.get(0);
                }
                // Sent: the next pick uploads only its own photos.
                tagEditState.getItemPhotos().clear();

                updateItemPhotos(itemPhotoIds);
            } else {
                Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();

                // On failure the uploading count is decremented. If it reaches 0 or below while a
                // loading dialog exists, the dialog is cancelled and tagEditState.clear() is
                // called.
                int count = tagEditState.getUploadingCount() - 1;
                tagEditState.setUploadingCount(count);

                if (count <= 0 && loadingDialog != null) {
                    loadingDialog.cancel();

                    tagEditState.clear();
                }
            }
        }
    }

    /**
     * @param itemPhotoIds
     * Description: 设置价值物图片
     */
    private void updateItemPhotos(final String itemPhotoIds) {
        // Links the uploaded photo ids to the tag through the update-proof-photos endpoint, then
        // hands the result to uploadPhotosHandler, which reloads the list.
        try {
            (new Thread() {
                public void run() {
                    // The looper is quit once the message is sent, so the loop below returns and
                    // the thread ends.
                    Looper.prepare();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tag_id", tagEditState.getTagId());
                    params.put("item_photos", itemPhotoIds);

                    RequestWS req = new RequestWS();
                    String jsonStr = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/updateproofphotos");

                    Message msg = new Message();
                    MsgWrapper.wrap(jsonStr, msg);

                    uploadPhotosHandler.sendMessage(msg);

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller must already have checked that a video is pending, as onCreate does, because
     * getVideo() is dereferenced right away.
     */
    protected void uploadVideoRunnable() {
        // 录制视频大于15秒
        if (15 * 1000 < tagEditState.getVideo().getDuration()) {
            // The duration is compared in milliseconds against 15 × 1000: 15000 passes, while
            // 15001 is rejected with a toast and nothing is uploaded.
            Toast.makeText(context, getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            (new Thread() {
                public void run() {
                    Looper.prepare();

                    uploadVideo();

                    Looper.loop();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Looper thread started by uploadVideoRunnable. The shared loadingDialog field is
     * replaced with a new dialog for this upload, and VideoUploadTask or uploaded cancel it later.
     */
    private void uploadVideo() {
        try {
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.VIDEO_UPLOADING));
            loadingDialog.show();

            VideoUploadTask task = new VideoUploadTask();

            MyVideoBean video = tagEditState.getVideo();

            if (video != null) {
                // The video path is followed by the same "0" placeholder that doInBackground
                // skips.
                task.execute(video.getPath(), "0");
            }
        } catch (Exception e) {
            Toast.makeText(context, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
            loadingDialog.cancel();
        }
    }

    /**
     * uploadProgress:上传进度
     */
    private void uploadProgress() {
        // Queries upload progress with the session id that VideoUploadTask stored in tagEditState,
        // and posts the wrapped reply to uploadProgressHandler.
        try {
            String sessionId = tagEditState.getSessionId();

            UploadProgressWS progress = new UploadProgressWS();

            String jsonStr;

            jsonStr = progress.request(context, sessionId);

            Message msg = new Message();
            MsgWrapper.wrap(jsonStr, msg);

            uploadProgressHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaced with a new single-thread executor on each schedule call.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Polls uploadProgress immediately and then every 2000 ms. Exceptions are swallowed inside the
     * Runnable because a ScheduledExecutorService stops all later runs of a task once one run
     * throws.
     */
    public void schedule() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadProgress();
                } catch (Exception e) {
                }
            }
        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    private class VideoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet;

        public VideoUploadTask() {
            resultSet = new ArrayList<String>();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... names) {
            List<File> files = new ArrayList<File>();

            // the last argument is a placeholder, not a file
            for (int i = 0; i < names.length - 1; i++) {
                String name = names[i];

                File file = new File(name);

                if (file.isFile()) {
                    files.add(file);
                }
            }

            Map<String, String> params = new HashMap<String, String>();

            // One session id is reused across uploads through tagEditState. It is generated only
            // when empty, and is sent both as a form parameter and in the URL query so progress
            // polling can use the same id.
            String sessionId = tagEditState.getSessionId();

            if (Utils.isNullOrEmpty(sessionId)) {
                sessionId = Utils.getSessionId();

                tagEditState.setSessionId(sessionId);
            }

            params.put("session_id", sessionId);

            addLoggedUser(params);

            MessageHelper helper = new MessageHelper(context);

            String errMsg = helper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/profile/uploadproofvideo?session_id=" + sessionId, files, params, resultSet);

            return errMsg;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            if ("0".equals(errMsg)) {
                String videoUrl = null;

                if (resultSet.size() > 0) {
                    // The first result entry is decoded with Utils.decodeUTF8 and saved as the
                    // video URL. With no entries, null is stored and passed on.
                    videoUrl = Utils.decodeUTF8(resultSet.get(0), "");
                }

                tagEditState.setVideoUrl(videoUrl);

                uploaded(videoUrl);
            } else {
                Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                // On failure the dialog is cancelled and the pending video is left in
                // tagEditState.
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Cancels the loading dialog, then registers the URL with the tag. If the cancel throws, the
     * saving-failed toast is shown and updateItemVideo is not called.
     */
    private void uploaded(String videoUrl) {
        try {
            loadingDialog.cancel();

            updateItemVideo(videoUrl);
        } catch (Exception e) {
            Toast.makeText(context, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * updateItemVideo:设置价值物视频信息
     */
    private void updateItemVideo(final String videoUrl) {
        // Sends the uploaded video URL, with empty title and summary, to the update-proof-video
        // endpoint; uploadVideoHandler then reloads the list on success.
        try {
            (new Thread() {
                public void run() {
                    // The looper is quit once the message is sent, so the loop below returns and
                    // the thread ends.
                    Looper.prepare();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tag_id", tagEditState.getTagId());
                    params.put("video_url", videoUrl);
                    params.put("title", "");
                    params.put("summary", "");

                    RequestWS req = new RequestWS();
                    String jsonStr = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/updateproofvideo");

                    Message msg = new Message();
                    MsgWrapper.wrap(jsonStr, msg);

                    uploadVideoHandler.sendMessage(msg);

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************************************
     * 编辑标题
     *****************************************/
    ActivityBase.TransparentDialog editTitleDialogView;

    /**
     * 隐藏dialog
     */
    private void hideEditTitleDialog() {
        // Does nothing if the edit-title dialog was never built.
        if (editTitleDialogView != null) {
            editTitleDialogView.cancel();
        }
    }

    /**
     * @param itemObj
     * Description: 编辑标题
     */
    private void popupEditTitleDialog(final JSONObject itemObj) {
        final View mView = LayoutInflater.from(context).inflate(R.layout.popup_title_edit_box, null);

        // The dialog is built once; the title and the allDone tag are set for the chosen item
        // on every call.
        if (editTitleDialogView == null) {
            editTitleDialogView = new ActivityBase.TransparentDialog(context, mView);

            TextView allDone = mView.findViewById(R.id.allDone);
            allDone.setOnClickListener(activityListener);

            LinearLayout closePopupItemWrapper = (LinearLayout) mView.findViewById(R.id.closePopupItemWrapper);
            closePopupItemWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editTitleDialogView.dismiss();
                }
            });
        } else {
            editTitleDialogView.dismiss();
        }

        // The field is looked up through the dialog rather than mView, because on later calls
        // mView is a fresh inflation that is not shown. A record without "title" sets the field to
        // an empty value.
        EditText titleInp = (EditText) editTitleDialogView.findViewById(R.id.titleInp);

        try {
            String title = null;

            if (itemObj.has("title")) {
                title = itemObj.getString("title");
            }

            titleInp.setText(title);
        } catch (Exception e) {
            Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }

        TextView allDoneView = (TextView) editTitleDialogView.findViewById(R.id.allDone);
        // Tagging allDone with the current record lets the allDone branch of activityListener pass
        // that record to update.
        allDoneView.setTag(itemObj);

        editTitleDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        editTitleDialogView.show();
    }

    /*****************************************
     * 复杂业务逻辑
     *****************************************/
    TransparentDialog optDialogView = null;

    /**
     * Does nothing if the options dialog was never built.
     */
    private void hideOptDialog() {
        if (optDialogView != null) {
            optDialogView.cancel();
        }
    }

    /**
     * hideItemActions from ActivityBase runs first. The dialog is built once, but its close and
     * remove listeners are bound again on every call, and the remove button is tagged with the
     * current record. This way removal always targets the item opened last.
     */
    private void showOptDialog(final JSONObject itemObj) {
        hideItemActions();

        if (optDialogView == null) {
            View mView = LayoutInflater.from(context).inflate(R.layout.edit_common_item_opts_box, null);
            optDialogView = new TransparentDialog(context, mView);
        }

        optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        TextView closeDialog = (TextView) optDialogView.findViewById(R.id.closeDialog);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optDialogView.cancel();
            }
        });

        LinearLayout removeItemBox = optDialogView.findViewById(R.id.removeItemBox);
        removeItemBox.setTag(itemObj);
        removeItemBox.setOnClickListener(activityListener);

        optDialogView.show();
    }

    /**
     * The dialog is built once, while the confirm listener is recreated on each call. Each new
     * listener captures the current itemObj, so a confirmation never removes an earlier item.
     */
    private void popupComfirmDialog(final JSONObject itemObj) {
        final View mView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);

        if (delComfirmDialogView == null) {
            delComfirmDialogView = new CommonDialog(context, mView);
        }

        TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        delCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delComfirmDialogView.cancel();
            }
        });

        TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delComfirmDialogView.cancel();

                removeItem(itemObj);
            }
        });

        delComfirmDialogView.show();
    }

    private CommonDialog delComfirmDialogView;

    /**
     * The file id and file_type come from the record. A missing key throws a JSONException, which
     * is printed; no message is then sent, so no toast appears. The string concatenation turns a
     * null tag id into "null".
     */
    private void removeItem(final JSONObject itemObj) {
        (new Thread() {
            public void run() {
                try {
                    String fileId = itemObj.getString("id");
                    String fileType = itemObj.getString("file_type");

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tag_id", "" + tagId);
                    params.put("file_id", "" + fileId);
                    params.put("file_type", "" + fileType);

                    RequestWS req = new RequestWS();
                    String jsonStr = req.request(context, params,
                            LesConst.WEB_SERVICE_ROOT + "/profile/removefileproof");

                    Message msg = new Message();
                    MsgWrapper.wrap(jsonStr, msg);

                    removeHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads the new title from the edit dialog's titleInp on this worker thread and posts it, with
     * the record's id and file_type, to the update-title endpoint; updateTitleHandler reports the
     * result.
     */
    private void update(final JSONObject itemObj) {
        (new Thread() {
            public void run() {
                try {
                    String fileId = itemObj.getString("id");
                    EditText titleInp = (EditText) editTitleDialogView.findViewById(R.id.titleInp);
                    String title = titleInp.getText().toString();
                    String fileType = itemObj.getString("file_type");

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tag_id", "" + tagId);
                    params.put("file_id", "" + fileId);
                    params.put("file_type", "" + fileType);
                    params.put("title", "" + title);

                    RequestWS req = new RequestWS();
                    String jsonStr = req.request(context, params,
                            LesConst.WEB_SERVICE_ROOT + "/profile/updatefileprooftitle");

                    Message msg = new Message();
                    MsgWrapper.wrap(jsonStr, msg);

                    updateTitleHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Kept separate from delComfirmDialogView, so the leave-and-clear confirmation and the delete
     * confirmation each keep their own listeners and title.
     */
    private CommonDialog clearComfirmDialogView;

    /**
     * Description: 确认清空popup窗口
     */
    private void popupComfirmDialog() {
        // Reuses the confirm_del layout for the return prompt. Its title is replaced with the
        // return-save tip, and both buttons are routed to clearComfirmActivityListener.
        final View mView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);

        if (clearComfirmDialogView == null) {
            clearComfirmDialogView = new CommonDialog(context, mView);
        }

        TextView pageTitle = clearComfirmDialogView.findViewById(R.id.pageTitle);
        pageTitle.setText(getString(R.string.return_save_tip));

        TextView delCancel = clearComfirmDialogView.findViewById(R.id.delCancel);
        delCancel.setOnClickListener(clearComfirmActivityListener);

        TextView delConfirm = clearComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirm.setOnClickListener(clearComfirmActivityListener);

        clearComfirmDialogView.show();
    }

    /**
     * Cancel only dismisses the prompt. Confirm calls tagEditState.clear() before back(), so the
     * shared edit state is cleared before this screen is left.
     */
    View.OnClickListener clearComfirmActivityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.delCancel == v.getId()) {  // 没有
                clearComfirmDialogView.dismiss();
            } else if (R.id.delConfirm == v.getId()) {
                tagEditState.clear();

                back();
            }
        }
    };
}
