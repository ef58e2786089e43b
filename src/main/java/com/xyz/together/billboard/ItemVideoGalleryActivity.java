/*
 * Plays one video from the URL in the "video_url" extra and shows a loading dialog until the
 * player is prepared. After that it shows the video's length and counts it down once per second. A
 * java.util.Timer task only posts an empty message to timeHandler, and the handler rewrites
 * tipTextView from the seconds kept in its tag. Confirming deletion empties the shared edit
 * state's video list and returns to AddItemActivity.
 */
package com.xyz.together.billboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.util.Timer;
import java.util.TimerTask;

public class ItemVideoGalleryActivity extends ActivityBase {

    private final Context context = this;
    public Dialog loadingDialog;
    /**
     * Holds the same object as AppConst.billboardEditState, so the delete below changes that
     * shared state rather than a copy.
     */
    private BillboardEditState billboardEditState = AppConst.billboardEditState;
    private CommonDialog delComfirmDialogView;  //删除视频确认
    private VideoView bigVideoView;
    private TextView tipTextView;
    private String videoUrl = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_gallery);

        Intent intent = getIntent();
        if (null != intent) {
            videoUrl = intent.getStringExtra("video_url");
        }

        tipTextView = (TextView) findViewById(R.id.tipText);

        bigVideoView = (VideoView) findViewById(R.id.bigVideo);
        bigVideoView.setOnClickListener(activityListener);

        parseVideoInfo();

        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        loadingDialog.show();

        // Handler() with no looper binds to the thread running onCreate, the main thread, so ticks
        // from the timer's background thread update the view on the UI thread. Example: tag 65
        // becomes 64 and the label shows the text for 64000 ms. At 0 it stops decreasing but keeps
        // redrawing 0.
        timeHandler = new Handler() {
            public void handleMessage(Message msg) {
                // 每秒倒计时一次剩余时间
                int time = Utils.toIntValue(tipTextView.getTag());
                if (time > 0) {
                    time = time - 1;
                }
                tipTextView.setText(Utils.getTimeText(time * 1000));
                tipTextView.setTag(time);
            }
        };
    }

    private void parseVideoInfo() {
        bigVideoView.setVideoURI(Uri.parse(videoUrl));
        bigVideoView.start();

        // Preparation finishes asynchronously. This callback calls schedule(), which needs
        // timeHandler, and it arrives after onCreate has assigned that handler.
        bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //视频加载完毕
                loadingDialog.cancel();

                int duration = bigVideoView.getDuration();
                tipTextView.setText(Utils.getTimeText(duration));
                // The tag holds whole seconds as a string, truncated: 65400 ms gives "65". The
                // handler reads it back with Utils.toIntValue and then stores an int.
                tipTextView.setTag("" + (duration / 1000));
                tipTextView.setVisibility(View.VISIBLE);

                schedule();
            }
        });
    }

    private void schedule() {
        TimerTask task = new TimerTask() {
            public void run() {
                Message msg = new Message();
                timeHandler.sendMessage(msg);
            }
        };

        // Cancelling an earlier timer keeps a second prepare callback from starting a second
        // countdown that would tick twice per second.
        if (null != timer) {
            timer.cancel();
        }
        timer = new Timer();
        // Delay 0 runs the first tick at once, so a 65 s video shows 65 and then almost
        // immediately 64.
        timer.scheduleAtFixedRate(task, 0, 1000);
    }


    Timer timer = null;
    Handler timeHandler;

    @Override
    public void onDestroy() {
        // Stops the timer thread so it no longer posts ticks to the handler once the activity is
        // destroyed.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private void popupComfirmDialog() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.confirm_del, null);
        // The dialog is built on the first call and reused, and its buttons are given
        // activityListener again each time it opens.
        if (null == delComfirmDialogView) {
            delComfirmDialogView = new CommonDialog(context, view);
        }
        TextView titleTextView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        titleTextView.setText(getResources().getString(R.string.remove_video_confirm));

        TextView cancelBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtnView.setOnClickListener(activityListener);

        TextView confirmdelBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        confirmdelBtnView.setOnClickListener(activityListener);

        delComfirmDialogView.show();
    }


    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                back();
            } else if (R.id.delVideoBox == view.getId()) {
                popupComfirmDialog();
            } else if (R.id.delCancel == view.getId()) {
                delComfirmDialogView.cancel();

            } else if (R.id.delConfirm == view.getId()) {
                delComfirmDialogView.cancel();

                //删除视频
                if (billboardEditState.getVideos().size() > 0) {
                    billboardEditState.getVideos().clear();
                }

                Intent intent = new Intent(ItemVideoGalleryActivity.this, AddItemActivity.class);
                startActivity(intent);

                finish();


            } else if (R.id.bigVideo == view.getId()) {
                back();
            }

        }
    };
}
