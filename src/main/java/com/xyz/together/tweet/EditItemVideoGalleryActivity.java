/*
 * Plays the video attached to the tweet being edited and lets the user delete it. The video is
 * either a local clip or an online URL, both taken from the shared edit state. onCreate binds the
 * click listener and calls parseVideoInfo, which picks local or online mode, starts playback and
 * fills the duration text. It then shows a loading dialog that the prepared listener cancels.
 * Deleting goes through a confirm dialog: local mode clears the state's video list and returns to
 * AddTweetActivity. Online mode posts the item id on a worker thread, and removeVideoHandler
 * clears the URL on success or shows a failure toast.
 */
package com.xyz.together.tweet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MyVideoBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EditItemVideoGalleryActivity extends ActivityBase {
    private final Context context = this;
    /**
     * Shared edit state read by parseVideoInfo and changed by both delete paths, so its changes
     * persist after this activity finishes.
     */
    private TweetEditState itemEditState = AppConst.tweetEditState;

    private RelativeLayout bannerBoxView;

    private RelativeLayout backBtnBoxView;
    private TextView pageTitleView;

    private VideoView bigVideoView;
    private TextView tipTextView;

    private CommonDialog delComfirmDialogView;

    // 0:本地视频 , 1:网络视频
    private int localOrOnline = 0;

    /**
     * Parsed from the string extra "pos", with 0 passed to Utils.toIntValue as the default.
     */
    private int pos = 0;

    private RelativeLayout delVideoBoxView;
    /**
     * Receives the worker thread's result on the main thread, where the handler shows toasts and
     * starts activities; it is assigned in onCreate.
     */
    private Handler removeVideoHandler;

    /**
     * Shown at the end of onCreate and cancelled by the prepared listener, so it stays up until
     * the video is ready to play.
     */
    public Dialog loadingDialog;

    /**
     * 页面点击事件
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id; delCancel and delConfirm belong to the confirm dialog, which
            // popupComfirmDialog binds to this same listener.
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.delVideoBox == v.getId()) {
                popupComfirmDialog();
            }
            // 取消删除按钮
            else if (R.id.delCancel == v.getId()) {
                delComfirmDialogView.cancel();
            }
            // 确定删除按钮 , 包括本地视频和网络视频
            else if (R.id.delConfirm == v.getId()) {
                delComfirmDialogView.cancel();
                // localOrOnline was set by parseVideoInfo; if neither a local nor an online video
                // was found it keeps its initial 0, so confirming takes the local path.
                if (localOrOnline == 0) {
                    // 删除的本地视频
                    if (itemEditState.getVideos().size() > 0) {
                        itemEditState.getVideos().clear();
                    }
                    // 跳转回原来编辑页面
                    goBackToEditPage();
                } else { // 删除的是网络视频
                    removeItemVideo();
                }
            } else if (R.id.bigVideo == v.getId()) {

            }
        }
    };

    /**
     * Starts a fresh AddTweetActivity and finishes this one, so back navigation does not return to
     * the deleted video.
     */
    private void goBackToEditPage() {
        // 跳转回原来编辑页面
        Intent intent = new Intent(context, AddTweetActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * 删除item上面的网络视频
     */
    private void removeItemVideo() {
        try {
            // The network request runs off the main thread, and its result comes back only as a
            // Message to removeVideoHandler.
            new Thread() {
                @Override
                public void run() {
                    // The worker thread needs its own Looper before the request runs; it is quit
                    // once the message is sent, so Looper.loop() returns and this thread ends.
                    Looper.prepare();
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("item_id", itemEditState.getItemId());
                    RequestWS ws = new RequestWS();
                    // MsgWrapper turns the raw result into msg, and the handler treats msg.what ==
                    // LesConst.YES as success.
                    String result = ws.request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/tweets/removeitemvideo");
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    removeVideoHandler.sendMessage(msg);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_video_edit_gallery);

        Intent intent = getIntent();
        if (intent != null) {
            pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
        }

        bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        tipTextView = (TextView) findViewById(R.id.tipText);

        delVideoBoxView = (RelativeLayout) findViewById(R.id.delVideoBox);
        delVideoBoxView.setOnClickListener(activityListener);
        bigVideoView = (VideoView) findViewById(R.id.bigVideo);
        bigVideoView.setOnClickListener(activityListener);


        // Must run after bigVideoView and tipTextView are looked up, because parseVideoInfo uses
        // both.
        parseVideoInfo();

        // The prepared callback arrives later on the main thread, so loadingDialog is assigned
        // before the listener cancels it.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();

        removeVideoHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == LesConst.YES) {
                        // With the URL cleared, parseVideoInfo finds no online video when the
                        // state is next read.
                        itemEditState.setVideoUrl("");
                        Toast toast = Toast.makeText(context, getResources().getString(R.string.VIDEO_REMOVED), Toast.LENGTH_SHORT);
                        toast.show();

                        // 删除完毕跳转回编辑页面
                        goBackToEditPage();
                    } else {
                        Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };
    }

    private void parseVideoInfo() {
        MyVideoBean localVideo = itemEditState.getVideo();
        String onlineUrl = itemEditState.getVideoUrl();
        // Stays 0 for an online video, so the text first shows the time for 0 and is updated once
        // the stream is prepared.
        int duration = 0;
        // 进入某一个本地视频
        if (localVideo != null) {
            localOrOnline = 0;
            String myUrl = localVideo.getPath();
            // A local clip takes precedence: if both a local video and an online URL exist, only
            // the local one plays.
            bigVideoView.setVideoPath(myUrl);
            bigVideoView.start();
            duration = localVideo.getDuration();
        }
        // 进入某一个网络视频
        else if (!Utils.isNullOrEmpty(onlineUrl)) {
            localOrOnline = 1;
            bigVideoView.setVideoURI(Uri.parse(onlineUrl));
            bigVideoView.start();
        }
        bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingDialog.cancel();
                // The online video's length is known only once its stream is prepared.
                if (localOrOnline == 1) {
                    int duration = bigVideoView.getDuration();
                    tipTextView.setText(Utils.getTimeText(duration));
                    // Stores the duration as a string tag, so that schedule can read it back as a
                    // counter.
                    tipTextView.setTag(duration + "");
                }
            }
        });

        tipTextView.setText(Utils.getTimeText(duration));
        tipTextView.setTag(duration + "");
    }

    /**
     * Counts the tag down once a second, starting immediately; it never goes below 0. For example,
     * with tag 3 the runs show 2, 1, 0, 0, and so on.
     */
    private void schedule() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // 更新时间 ,先自减再更新
                TextView tipTextView = (TextView) findViewById(R.id.tipText);
                int tag = Utils.toIntValue(tipTextView.getTag());
                if (tag > 0) {
                    tag--;
                }
                tipTextView.setText(Utils.getTimeText(tag));
                tipTextView.setTag(tag);
            }
        };

        Timer timer = new Timer();
        // 1.timerTask-需要定时执行的任务。
        // 2.delay-延迟执行的时间，0代表立即执行。
        // 3.period-每次执行的时间间隔。
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private void popupComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.confirm_del, null);
        // Only the first call's inflated view becomes the dialog; later calls reuse that dialog
        // and rebind the same listener to its buttons.
        if (delComfirmDialogView == null) {
            delComfirmDialogView = new CommonDialog(context, view);
        }
        TextView title = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        title.setText(getResources().getString(R.string.remove_video_confirm));
        TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        delCancel.setOnClickListener(activityListener);
        TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirm.setOnClickListener(activityListener);
        delComfirmDialogView.show();
    }
}
