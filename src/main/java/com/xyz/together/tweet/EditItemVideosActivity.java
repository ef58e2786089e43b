/*
 * Lets the user attach one video to a tweet item being edited, keeping the choice in the shared
 * TweetEditState held by AppConst. onCreate resolves the ids, previews any video already in that
 * state and, when the state holds an item id, starts PullThread so respHandler can preview the
 * item's stored video URL. A tap on the insert box opens a dialog that routes to the album, camera
 * or another picker screen. Save either moves to ItemCatSetActivity when there is no item id, or
 * uploads the file with VideoUploadTask, posts the returned URL in updateItemVideo and lets
 * uploadVideoHandler call goToNextPage. Background threads report back only through Handler
 * messages.
 */
package com.xyz.together.tweet;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.TweetEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.MyVideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EditItemVideosActivity extends ActivityBase {

    /**
     * The activity itself, used as the Context for dialogs, inflation and every RequestWS call.
     */
    private final Context context = this;

    /**
     * Static, so the width is measured once on the first onCreate and reused by later instances; 0
     * means not yet measured.
     */
    private static int windowWidth = 0;

    /**
     * Shared edit state: values written here, such as the video URL, session id and item type, are
     * the ones other screens read from AppConst.tweetEditState.
     */
    private TweetEditState tweetEditState = AppConst.tweetEditState;

    private String bizId = null;
    private String itemId = null;
    private String itemType = null;

    /**
     * Receives the result of PullThread.
     */
    private Handler respHandler;

    private ImageView backBtnView;

    private TextView saveBtnView;

    private RelativeLayout videoInsertsBoxView;

    private FrameLayout videosInsertedBoxView;

    private ImageView videoItemView;

    private CommonDialog videoComfirmDialogView;

    /**
     * Built on the first popup and reused afterwards, so its option listeners are wired only once.
     */
    private TransparentDialog insertVideoDialogView;

    private Handler uploadVideoHandler;

    private String proIdNew;

    /**
     * Receives the replies of uploadProgress, which schedule polls.
     */
    private Handler uploadProgressHandler;

    private ScheduledExecutorService scheduler;

    /**
     * One field shared by the pull and the upload; respHandler, goToNextPage, uploaded and
     * VideoUploadTask each close whichever dialog is current.
     */
    public Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_videos);

        Intent intent = getIntent();
        if (intent != null) {

            // The edit state wins over the intent: an extra is read only when the state value is
            // null, so an empty string in the state is kept as it is.
            bizId = tweetEditState.getBizId();
            if (bizId == null) {
                bizId = intent.getStringExtra("biz_id");
            }

            itemId = tweetEditState.getItemId();
            if (itemId == null) {
                itemId = intent.getStringExtra("item_id");
            }

            // Copied into the state only when non-empty, so a missing extra never clears an item
            // type already stored there.
            itemType = intent.getStringExtra("item_type");
            if (!Utils.isNullOrEmpty(itemType)) {
                tweetEditState.setItemType(itemType);
            }
        }

        if (windowWidth == 0) {
            windowWidth = Utils.getWindowWidth(this);
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
        videoInsertsBoxView.setOnClickListener(activityListener);

        videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);

        videoItemView = (ImageView) findViewById(R.id.videoItem);
        videoItemView.setOnClickListener(activityListener);

        // Shows the locally chosen video, if any, before the server data arrives; a null or empty
        // path leaves the inserted box in its layout visibility.
        MyVideoBean videoBean = tweetEditState.getVideo();

        if (videoBean != null) {

            String videoPath = (videoBean == null ? null : videoBean.getPath());

            if (!Utils.isNullOrEmpty(videoPath)) {
                Glide.with(this).load(videoPath).into(videoItemView);
                videosInsertedBoxView.setVisibility(View.VISIBLE);
            }
        }

        // The loading dialog is dismissed first, whatever the outcome. Failures are checked in a
        // fixed order: a LOGGED_IN value opens LoginActivity with a tip, then a 404 message, then
        // a 500 message, and otherwise a generic connection toast. Any exception, including a JSON
        // parse error in displayResultInfo, ends in DATA_UNLOADED.
        respHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message message) {

                try {

                    loadingDialog.dismiss();

                    int wsStatusCode = message.what;
                    Bundle bundle = message.getData();

                    if (wsStatusCode == LesConst.YES) {

                        displayResultInfo(bundle);

                    } else {

                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(loggedIn)) {

                            Bundle bundle2 = new Bundle();
                            bundle2.putString("tip", getString(R.string.not_login_tip));

                            Intent intent = new Intent(EditItemVideosActivity.this, LoginActivity.class);
                            intent.putExtras(bundle2);
                            startActivity(intent);

                        } else {

                            String error404 = bundle.getString(LesConst.ERROR_404);

                            if (!Utils.isNullOrEmpty(error404)) {

                                Toast.makeText(EditItemVideosActivity.this, error404, Toast.LENGTH_SHORT).show();

                            } else {

                                String error500 = bundle.getString(LesConst.ERROR_500);

                                if (!Utils.isNullOrEmpty(error500)) {

                                    Toast.makeText(EditItemVideosActivity.this, error500, Toast.LENGTH_SHORT).show();

                                } else {

                                    Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                } catch (Exception e) {

                    Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Tested against the state, not the field: if the state's item id is null but the intent
        // carried "item_id", no pull is made.
        if (!Utils.isNullOrEmpty(tweetEditState.getItemId())) {

            PullThread pullThread = new PullThread();
            pullThread.start();

            // The reply is handled by respHandler, which dismisses this dialog.
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
            loadingDialog.show();
        }

        // Success and failure both end in goToNextPage; only the toast differs, so a failed update
        // still leaves the screen.
        uploadVideoHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message message) {

                try {

                    int wsStatusCode = message.what;

                    if (wsStatusCode == LesConst.YES) {

                        Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT).show();

                        goToNextPage();

                    } else {

                        Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();

                        goToNextPage();
                    }

                } catch (Exception e) {

                    Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();

                    goToNextPage();
                }
            }
        };

        // Reads "progress_obj" only on a YES status and while a loading dialog exists; a parse
        // error is printed and not shown to the user.
        uploadProgressHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message message) {

                try {

                    int wsStatusCode = message.what;

                    if (wsStatusCode == LesConst.YES) {

                        Bundle bundle = message.getData();
                        String jsonStr = bundle.getString("progress_obj");

                        if (loadingDialog != null && jsonStr != null) {

                            JSONObject progressObj = new JSONObject(jsonStr);
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        };

    }

    //OnCreate End ======================================================================================

    private View.OnClickListener activityListener = new View.OnClickListener() {

        // One listener serves the activity's views and the insert dialog's options, and it tells
        // them apart by view id.
        public void onClick(View v) {

            if (R.id.backBtn == v.getId()) {

                back();

            } else if (R.id.videoInsertsBox == v.getId()) {

                popupInsertVideoDialog();

            } else if (R.id.albumVideo == v.getId()) {

                // Each dialog option closes the dialog before leaving, so it is not left open over
                // the next screen.
                insertVideoDialogView.cancel();

                saveItemEditState();

                Intent intent = new Intent(EditItemVideosActivity.this, VideoUploadDirsActivity.class);
                startActivity(intent);

            } else if (R.id.cameraVideo == v.getId()) {

                insertVideoDialogView.cancel();

                saveItemEditState();

                // Only one video is allowed: the camera opens only while the state holds no video,
                // otherwise the video_max toast is shown.
                MyVideoBean videoBean = tweetEditState.getVideo();

                if (videoBean == null) {

                    takeVideo();

                } else {

                    Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
                }

            } else if (R.id.linkVideo == v.getId()) {

                insertVideoDialogView.cancel();

                saveItemEditState();

                Intent intent = new Intent(EditItemVideosActivity.this, PhotoUploadDirsActivity.class);
                startActivity(intent);

            } else if (R.id.videoItem == v.getId()) {

                // Tapping the preview opens the gallery screen for the current video.
                saveItemEditState();

                Intent intent = new Intent(EditItemVideosActivity.this, EditItemVideoGalleryActivity.class);
                startActivity(intent);

            } else if (R.id.saveBtn == v.getId()) {

                // checkData shows the "no video" dialog itself, so submitData runs only when a
                // video is present.
                if (checkData()) {

                    submitData();
                }
            }
        }

    }; // activityListener End

    private void displayResultInfo(Bundle bundle) throws Exception {

        // Only fills the preview when the edit state has an item id. When no item id is present,
        // the pulled record is ignored here.
        String master = tweetEditState.getItemId();

        if (Utils.isNullOrEmpty(master)) {
            return;
        }

        // A missing or empty item_info leaves the preview unchanged.
        String itemInfo = bundle.getString("item_info");

        if (!Utils.isNullOrEmpty(itemInfo)) {

            // item_info is the item's JSON object, as CompleteItemActivity reads it; a parse
            // failure is caught by respHandler and reported as DATA_UNLOADED.
            String videoUrl = new JSONObject(itemInfo).optString("video_url").trim();

            // optString gives "" for a missing key, so trim never sees null and an absent URL
            // skips the preview.
            if (!Utils.isNullOrEmpty(videoUrl)) {

                // The URL goes into the shared state as well as the preview, so later screens see
                // the server's video.
                tweetEditState.setVideoUrl(videoUrl);

                Glide.with(this).load(videoUrl).into(videoItemView);
                videosInsertedBoxView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void popupInsertVideoDialog() {

        // A new view is inflated on every call, but it is used only when the dialog is first
        // built; later calls re-show the existing dialog with its original view.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.video_inserts_box, null);

        if (insertVideoDialogView == null) {

            insertVideoDialogView = new TransparentDialog(context, dialogView);

            TextView albumVideoView = (TextView) dialogView.findViewById(R.id.albumVideo);
            albumVideoView.setOnClickListener(activityListener);

            TextView cameraVideoView = (TextView) dialogView.findViewById(R.id.cameraVideo);
            cameraVideoView.setOnClickListener(activityListener);

            TextView linkVideoView = (TextView) dialogView.findViewById(R.id.linkVideo);
            linkVideoView.setOnClickListener(activityListener);

            LinearLayout closePopupWrapper = (LinearLayout) dialogView.findViewById(R.id.closePopupInnerWrapper);
            closePopupWrapper.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    insertVideoDialogView.dismiss();
                }
            });

        } else {

            // Dismissing before show keeps a repeated tap from stacking a second show on an open
            // dialog.
            insertVideoDialogView.dismiss();
        }

        // The animation is set before every show, so it applies to reused dialogs as well.
        insertVideoDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        insertVideoDialogView.show();
    }

    private void takeVideo() {

        // The camera screen opens only when camera, write and read storage permissions are all
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(this, VideoCameraActivity.class);
            startActivity(intent);

        } else {

            // If any is missing, all three are requested with request code 0 and nothing else
            // happens here, so the user has to tap the camera option again.
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    private boolean checkData() {

        boolean isValid = true;

        // No video means invalid; the confirm dialog then lets the user go on without one or come
        // back and add it.
        MyVideoBean videoBean = tweetEditState.getVideo();

        if (videoBean == null) {

            isValid = false;

            popupVideoComfirmDialog();
        }

        return isValid;
    }

    private void submitData() {

        String masterId = tweetEditState.getItemId();

        // With no item id the item is new, so the flow goes to category setting instead of
        // uploading against an item.
        if (Utils.isNullOrEmpty(masterId)) {

            Intent intent = new Intent(this, ItemCatSetActivity.class);
            startActivity(intent);

        } else {

            uploadVideo();
        }

    }

    private void popupVideoComfirmDialog() {

        View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

        // The dialog is built once, but its text and listeners are set again on every call, so
        // each show has the current handlers.
        if (videoComfirmDialogView == null) {

            videoComfirmDialogView = new CommonDialog(context, dialogView);
        }

        TextView tipView = (TextView) videoComfirmDialogView.findViewById(R.id.tipText);
        tipView.setText(R.string.videos_empty_tip);

        TextView cancelBtn = (TextView) videoComfirmDialogView.findViewById(R.id.actCancel);
        cancelBtn.setText(R.string.add_later);

        // "Add later" goes on without a video through goToNextPage.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (videoComfirmDialogView != null) {
                    videoComfirmDialogView.cancel();
                }

                goToNextPage();
            }
        });

        TextView confirmBtn = (TextView) videoComfirmDialogView.findViewById(R.id.actConfirm);
        confirmBtn.setText(R.string.add_now);
        // "Add now" only closes the dialog, so the user stays here to insert a video.
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (videoComfirmDialogView != null) {
                    videoComfirmDialogView.cancel();
                }
            }
        });

        videoComfirmDialogView.show();
    }

    /**
     * Runs on PullThread and posts the itemId field to /tweets/item; MsgWrapper fills the status
     * and data that respHandler reads.
     */
    private void pullData(Message message) {

        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("item_id", itemId);

            String respStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/tweets/item");

            MsgWrapper.wrap(respStr, message);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Runs pullData off the main thread and hands the filled message to respHandler.
     */
    class PullThread extends Thread {

        @Override
        public void run() {

            Message message = new Message();
            pullData(message);
            respHandler.sendMessage(message);
        }
    }

    @Override
    protected void reloadPage() {

        // Starts a fresh instance of this screen; this instance is not finished here.
        Intent intent = new Intent(this, EditItemVideosActivity.class);
        startActivity(intent);
    }

    private void goToNextPage() {

        // Cancels any dialog left by an upload or pull before leaving.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }

        String masterId = tweetEditState.getItemId();

        // With no item id this activity stays on the back stack under ItemCatSetActivity; with one
        // it passes the id to CompleteItemActivity and finishes.
        if (Utils.isNullOrEmpty(masterId)) {

            Intent intent = new Intent(this, ItemCatSetActivity.class);
            startActivity(intent);

        } else {

            Bundle bundle2 = new Bundle();
            bundle2.putString("item_id", tweetEditState.getItemId());

            Intent intent2 = new Intent(this, CompleteItemActivity.class);
            intent2.putExtras(bundle2);
            startActivity(intent2);

            finish();
        }
    }

    /**
     * Called after a successful upload; it closes the upload dialog and records the URL on the
     * item.
     */
    private void uploaded(final String videoUrl) {

        try {

            loadingDialog.cancel();

            updateItemVideo(videoUrl);

        } catch (Exception e) {

            // If anything throws, the flow still moves on, after a saving_failed toast.
            Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();

            goToNextPage();
        }
    }

    private void updateItemVideo(final String videoUrl) {

        try {

            // Runs the network call off the main thread, and the result goes back through
            // uploadVideoHandler. The looper is quit once the message is sent, so this thread ends
            // after the request.
            Thread thread = new Thread() {

                @Override
                public void run() {

                    Looper.prepare();

                    Map<String, String> params = new HashMap<String, String>();
                    // The item id and URL come from the state and the upload result; videoUrl is
                    // null when the upload returned no result entry.
                    params.put("item_id", tweetEditState.getItemId());
                    params.put("video_url", videoUrl);

                    String responStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/tweets/updateitemvideo");

                    Message message = new Message();
                    MsgWrapper.wrap(responStr, message);
                    uploadVideoHandler.sendMessage(message);

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            };

            thread.start();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Rejects a video whose duration is above 15000: for example 20000 shows VIDEO_TO_LONG and
     * returns, while exactly 15000 passes. The state must hold a video here, since getDuration is
     * called on it directly.
     */
    protected void uploadVideoRunnable() {

        int videoDuration = 15000;
        long videoLength = tweetEditState.getVideo().getDuration();

        if (videoDuration < videoLength) {

            Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();

            return;
        }

        try {

            // uploadVideo is run on a new thread that has prepared its own Looper.
            Thread thread = new Thread() {

                public void run() {

                    Looper.prepare();

                    uploadVideo();

                    Looper.loop();
                }
            };

            thread.start();

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    private void uploadVideo() {

        try {

            // Replaces loadingDialog with the upload dialog; VideoUploadTask and uploaded later
            // cancel this one.
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.VIDEO_UPLOADING));
            loadingDialog.show();

            VideoUploadTask task = new VideoUploadTask();

            MyVideoBean videoBean = tweetEditState.getVideo();

            if (videoBean != null) {

                // The trailing "0" is not a path: doInBackground skips the last argument, so only
                // the video path is uploaded.
                task.execute(videoBean.getPath(), "0");
            }

        } catch (Exception e) {

            Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();

            loadingDialog.cancel();
        }
    }

    /**
     * Asks /trackuploadprogress about the upload tied to the session id that VideoUploadTask
     * stores in the state.
     */
    private void uploadProgress() {

        try {

            String sessionId = tweetEditState.getSessionId();

            Map<String, String> params = new HashMap<String, String>();
            params.put("session_id", sessionId);

            String responStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/trackuploadprogress");

            Message message = new Message();
            MsgWrapper.wrap(responStr, message);
            uploadProgressHandler.sendMessage(message);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Polls right away and then every 2000 ms on one background thread; every exception is
     * swallowed, because an exception thrown from a fixed-rate task would stop all later runs.
     */
    public void schedule() {

        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    uploadProgress();
                } catch (Exception e) {
                }
            }
        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads the chosen file in the background and, on the main thread, either records the
     * returned URL or reports failure.
     */
    private class VideoUploadTask extends AsyncTask<String, Void, String> {

        /**
         * Filled by MessageHelper.sendParamsPosts during the request; the first entry is taken as
         * the uploaded video URL.
         */
        private List<String> resultSet = new ArrayList<String>();

        protected void onPreExecute() {

        }

        // all arguments except the last one are file paths
        protected String doInBackground(String... paths) {

            // For execute(path, "0") the arguments have length 2, so only index 0 is checked. A
            // path that is not a regular file is dropped, and the request is still sent with no
            // file.
            List<File> uploadParamsList = new ArrayList<File>();

            for (int i = 0; i < paths.length - 1; i++) {

                String filePath = paths[i];

                File file = new File(filePath);
                if (file.isFile()) {

                    uploadParamsList.add(file);
                }
            }

            Map<String, String> textParams = new HashMap<String, String>();

            // A session id is created and saved only when the state has none, so the upload and
            // uploadProgress use the same id.
            String sessionId = tweetEditState.getSessionId();

            if (Utils.isNullOrEmpty(sessionId)) {

                sessionId = Utils.getSessionId();

                tweetEditState.setSessionId(sessionId);
            }
            // The session id is sent both as a form field and in the query string of the upload
            // URL.
            textParams.put("session_id", sessionId);

            // addLoggedUser adds its values to the same text parameters.
            addLoggedUser(textParams);

            MessageHelper messageHelper = new MessageHelper(EditItemVideosActivity.this);
            String errorCode = messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/tweets/uploaditemvideo?session_id=" + sessionId, uploadParamsList, textParams, resultSet);

            return errorCode;
        }

        protected void onPostExecute(String errorCode) {

            // Success branch: the first result entry goes through Utils.decodeUTF8, is stored in
            // the state and is passed to uploaded.
            if (errorCode == "0") {

                String videoUrl = null;

                if (resultSet.size() > 0) {
                    videoUrl = Utils.decodeUTF8(resultSet.get(0), "");
                }

                tweetEditState.setVideoUrl(videoUrl);

                uploaded(videoUrl);

            } else {

                // On failure the dialog is closed and the user stays on this screen to try again.
                Toast.makeText(EditItemVideosActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();

                loadingDialog.cancel();
            }
        }

    }

    private void saveItemEditState() {
    }
     
}
