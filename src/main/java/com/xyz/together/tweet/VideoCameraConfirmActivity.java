/*
 * Preview screen for a recorded clip: it plays the video taken from the edit state and lets the
 * user keep or discard it. The protected video, dropVideo and addIntent hooks decide where the
 * clip comes from, how it is cleared and which screen follows, so extending confirm screens can
 * reuse the same flow. Cancel clears the clip and deletes its file, confirm opens the next screen,
 * and both finish this activity.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MyVideoBean;

import java.io.File;

public class VideoCameraConfirmActivity extends ActivityBase {
    private final Context context = this;

    private RelativeLayout previewBoxView;
    private Button btnSureView;
    private Button btnCancelView;
    /**
     * Set from the clip's path when one is present; stays null otherwise, so cancel then has no
     * file to delete.
     */
    private String resultPath = null;

    private TweetEditState tweetEditState = AppConst.tweetEditState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_camera_confirm);

        doCreateJob();
    }

    private void doCreateJob() {
        previewBoxView = findViewById(R.id.previewBox);
        btnSureView = findViewById(R.id.btnSure);
        btnCancelView = findViewById(R.id.btnCancel);

        initEvent();
    }

    private void initEvent() {
        MyVideoBean myVideo = video();
        // With no clip in the edit state the preview box stays empty, but both buttons still work.
        if (myVideo != null) {
            resultPath = myVideo.getPath();
            final VideoView videoView = new VideoView(context);
            Uri uri = Uri.parse(resultPath);
            // -1 is MATCH_PARENT, so the player fills the preview box.
            videoView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
            videoView.setVideoURI(uri);
            videoView.setMediaController(new MediaController(context));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // Starts playback as soon as the player is prepared, so the clip plays without
                    // a tap; the MediaController supplies pause and seek.
                    videoView.start();
                }
            });
            previewBoxView.addView(videoView);
        }

        btnCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The edit state is cleared before the file is deleted; the boolean returned
                    // by delete() is not checked.
                    dropVideo();
                    if (resultPath != null) {
                        File file = new File(resultPath);
                        file.delete();
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnSureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = addIntent();
                startActivity(intent);
                // The clip stays in the edit state, so the next screen reads it from there.
                finish();
            }
        });
    }

    /**
     * The clip to preview; the confirm screens that extend this one read their own edit state.
     */
    protected MyVideoBean video() {
        // The same object VideoCameraActivity.videoRecorded writes into, since both take
        // AppConst.tweetEditState.
        return tweetEditState.getVideo();
    }

    /**
     * Clears the clip from the edit state when it is cancelled.
     */
    protected void dropVideo() {
        tweetEditState.setVideo(null);
    }

    /**
     * The screen Confirm goes on to with the clip.
     */
    protected Intent addIntent() {
        return new Intent(context, AddTweetActivity.class);
    }
}
