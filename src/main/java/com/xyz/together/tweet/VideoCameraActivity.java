/*
 * Records a short video with the android.hardware.Camera API and MediaRecorder, stores it in the
 * shared tweet edit state and opens VideoCameraConfirmActivity. onCreate asks for camera, audio
 * and storage permissions and builds the preview; one button toggles recording, with
 * prepareVideoRecorder configuring the recorder and a Timer posting elapsed seconds to timeHandler
 * for the button label. mCamera is shared by the activity, the recorder and the CameraPreviewView
 * callbacks: it is unlocked for recording, locked again when the recorder is released, freed in
 * onPause or surfaceDestroyed, and reopened in onResume. videoRecorded is protected so extending
 * classes can store the clip elsewhere.
 */
package com.xyz.together.tweet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.app.constant.AppConst;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MyVideoBean;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoCameraActivity extends ActivityBase {
    private final Context context = this;

    /**
     * Holds the same object as AppConst.tweetEditState, so the video set here is what
     * VideoCameraConfirmActivity reads back.
     */
    private TweetEditState itemEditState = AppConst.tweetEditState;

    private Camera mCamera;

    private CameraPreviewView previewView;

    /**
     * True only between a successful recorder.start() and the next button press; it decides which
     * branch the shot button takes.
     */
    private boolean isRecording = false;

    private MediaRecorder recorder;

    private Button shotBtnView;

    private Timer timer;
    Handler timeHandler;
    /**
     * elapsedRealtime at the moment recording started, the reference each timer tick subtracts
     * from.
     */
    private long baseTimer;

    /**
     * Path of the file the current recording writes to, set in prepareVideoRecorder and read when
     * recording stops.
     */
    private String resultPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_camera);

        // requestPermissions does not wait for the user's answer, so doCreateJob runs right away,
        // possibly before the camera permission is granted.
        checkPermission();
        doCreateJob();
    }

    private void doCreateJob() {
        // Without a camera no preview, button listener or timeHandler is set up; previewView stays
        // null, so onResume also skips reopening.
        if (!checkCameraHardware(this)) {
            return;
        }
        // getCameraInstance returns null when the camera is busy or missing; onResume then
        // tries to open it again.
        mCamera = getCameraInstance();
        if (mCamera != null) {
            // Rotates the preview 90 degrees, matching the 90-degree orientation hint given to the
            // recorder so the saved clip plays the way it was seen.
            mCamera.setDisplayOrientation(90);
        }
        // Created even when mCamera is null; the camera argument is not kept, and the view's
        // callbacks use the outer mCamera field instead.
        previewView = new CameraPreviewView(this, mCamera);
        FrameLayout preview = findViewById(R.id.camera_preview);
        preview.addView(previewView);
        shotBtnView = findViewById(R.id.shotBtn);
        initEvent();

        /*
        定时器相关
         */
        timeHandler = new Handler() {
            // Built on the UI thread, so handleMessage may set the button text from labels posted
            // by the Timer thread.
            @Override
            public void handleMessage(Message msg) {
            if (shotBtnView != null) {
                shotBtnView.setText("点我结束（" + (String) msg.obj + "）");
            }
        }};
    }

    private void initEvent() {
        shotBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    // Releasing the recorder also relocks the camera; the timer is cancelled so no
                    // further labels are posted.
                    releaseMediaRecoder();
                    isRecording = false;
                    timer.cancel();
                    /*
                    停止录制后缓存到的文件显示
                     */
                    VideoView videoView = new VideoView(context);
                    // This VideoView is only used to read a duration for the bean and is not added
                    // to any layout.
                    Uri uri = Uri.parse(resultPath);
                    videoView.setVideoURI(uri);
                    MyVideoBean myVideo = new MyVideoBean();
                    myVideo.setPath(resultPath);
                    myVideo.setDuration(videoView.getDuration());
                    videoRecorded(myVideo);
                    // The recorder screen finishes after handing off, so backing out of the
                    // confirm screen does not return here.
                    finish();
                } else {
                    // initialize video camera
                    if (prepareVideoRecorder()) {
                        // start() is reached only after prepare() succeeded, since starting an
                        // unprepared MediaRecorder throws IllegalStateException.
                        recorder.start();
                        shotBtnView.setText("拍好了");
                        isRecording = true;
                        startTimer();
                    } else {
                        // prepare didn't work, release the camera
                        releaseMediaRecoder();
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the recorded video and opens its preview; the cameras that extend this one store it
     * in their own edit state and open their own preview.
     */
    protected void videoRecorded(MyVideoBean myVideo) {
        itemEditState.setVideo(myVideo);

        // Only opens the confirm screen; the caller finishes this activity right after.
        Intent intent = new Intent(context, VideoCameraConfirmActivity.class);
        startActivity(intent);
    }

    public void startTimer() {
        // Time is measured from elapsedRealtime rather than by counting ticks, so a late tick
        // still shows the true elapsed seconds.
        baseTimer = SystemClock.elapsedRealtime();
        timer = new Timer();
        // The first tick runs with delay 0, so the label shows "0s" as soon as recording starts,
        // then refreshes every 1000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Whole elapsed seconds: 7,400 ms since the start gives 7, and times % 60 would
                // turn 75 into "15s", though setMaxDuration caps a clip at 15 seconds.
                int times = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);
                DecimalFormat format = new DecimalFormat("0");
                String second = format.format(times % 60);
                // 动态更新时间显示
                String timeStr = new String(second + "s");
                Message message = new Message();
                message.obj = timeStr;
                timeHandler.sendMessage(message);
            }
        }, 0, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only reopens a camera freed in onPause or surfaceDestroyed; previewView is null when
        // doCreateJob returned early.
        if (mCamera == null && previewView != null) {
            mCamera = getCameraInstance();
            if (mCamera != null) {
                mCamera.setDisplayOrientation(90);
                // surfaceDestroyed removes the view's callback, and an already valid surface gets
                // no new surfaceCreated call, so it is invoked by hand to restart the preview on
                // the reopened camera.
                if (previewView.getHolder().getSurface().isValid()) {
                    previewView.surfaceCreated(previewView.getHolder());
                }
            }
        }
    }

    protected void onPause() {
        super.onPause();
        // The recorder goes first because releasing it relocks mCamera, which has to happen before
        // releaseCamera frees it.
        releaseMediaRecoder();
        releaseCamera();
    }

    private void releaseMediaRecoder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            if (mCamera != null) {
                // prepareVideoRecorder unlocked the camera for the recorder; lock() takes it back
                // so the app can use or release it again.
                mCamera.lock();
            }
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clears the preview callback before release so no frame callback reaches a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private boolean prepareVideoRecorder() {
        try {
            // A fresh recorder for each recording; any failure below, including a null mCamera at
            // unlock, lands in the catch and returns false, leaving recorder set for the caller to
            // release.
            recorder = new MediaRecorder();

            // Step 1: Unlock and set camera to MediaRecorder
            mCamera.unlock();
            recorder.setCamera(mCamera);

            // Step 2: Set source
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // MediaRecorder needs this order: sources, then output format, then encoders and video
            // settings, then output file, then prepare; calling out of order throws
            // IllegalStateException, which the catch turns into false.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            // Step 3: Set output format and encoding
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            recorder.setVideoSize(640, 480);
            recorder.setVideoFrameRate(30);
            // 3 * 1024 * 1024 is 3,145,728 bits per second; setMaxDuration caps each clip at 15 *
            // 1000 = 15,000 ms, after which the recorder stops on its own.
            recorder.setVideoEncodingBitRate(3 * 1024 * 1024);
            recorder.setOrientationHint(90);
            recorder.setMaxDuration(15 * 1000);

            // Step 4: Set the preview output
            recorder.setPreviewDisplay(previewView.getHolder().getSurface());

            // Step 5: Set the output file
            resultPath = getOutputMediaPath();
            // resultPath is assigned before prepare, so it already holds this path even when
            // prepare then fails.
            recorder.setOutputFile(resultPath);

            // Step 6: Prepare configured MediaRecorder
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Create a File for saving an video
     */
    private String getOutputMediaPath() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        Date date = new Date();
        // The name has seconds resolution, "VID_" plus a 15-character stamp plus ".mp4", so two
        // recordings started in the same second get the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStm = sdf.format(date.getTime());
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If the folder is missing and cannot be created, null is returned instead of a path.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Create a media file name
        return mediaStorageDir.getPath() + File.separator + "VID_" + timeStm + ".mp4";
    }

    /**
     * Surface that shows the camera preview; its callbacks start, stop and free the outer mCamera.
     */
    public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;

        public CameraPreviewView(Context context, Camera camera) {
            super(context);
            holder = getHolder();
            // 设置Surface生命周期回调 ,此类必须实现SurfaceHolder.Callback接口
            holder.addCallback(this);
            // Marks the surface as fed by the camera rather than drawn into, which older platforms
            // need for a camera preview.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // A null camera skips the preview; onResume calls this method again once a camera
                // is opened.
                if (mCamera == null) {
                    return;
                }
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                // Stops the preview and frees the camera, nulling mCamera so onResume opens a new
                // one; the callback is removed, which is why onResume restarts the preview itself.
                if (null == holder.getSurface()) {
                    return;
                }
                if (mCamera != null) {
                    holder.removeCallback(this);
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    // lock() before release matches the unlock done for recording.
                    mCamera.lock();
                    mCamera.release();
                    mCamera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera getCameraInstance() {
        // Camera.open() opens the first back-facing camera; an exception, such as the camera being
        // in use, is printed and becomes a null return.
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Check if this device has a camera
     *
     * @param context
     * @return
     */
    private boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA refers to a back-facing camera, the same one Camera.open() opens.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            Toast.makeText(context, "无法启用摄像头", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    /********************************************************** 权限检查 ***************************************************************/
    // 权限检查
    private void checkPermission() {
        // Runtime permissions exist from API 23; earlier versions grant them at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // 检查是否拥有权限
            for (int i = 0; i < permissions.length; i++){
                // On the first missing permission all three are requested together with request
                // code 200 and the loop stops; onRequestPermissionsResult handles the answer.
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissions, 200);
                    return ;
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 如果有未授权的权限，要求进入setting中手动授权
        if (Build.VERSION.SDK_INT >= 23) {
            if (requestCode == 200) {
                for (int i = 0; i < permissions.length; i++){
                    // The first denied permission sends the user to this app's system settings
                    // page instead of asking again, using code 200 so onActivityResult can recheck
                    // on return.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 200); // 200只是做为一个标记
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches key on request codes: 200 is the settings round trip above, and 1 is a
        // result whose extras carry a video "path".
        super.onActivityResult(requestCode, resultCode, data);
        // 从设置界面返回, 重新检查权限
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            this.checkPermission();
        }
        // 从选择的结果返回
        else if (requestCode == 1) {
            // A null result intent is ignored; otherwise the clip path is read from the "path"
            // extra.
            if (data != null) {
                Bundle bundle = data.getExtras();
                String filePath = bundle.getString("path");
                // 贴到编辑框中显示
                final VideoView videoView = new VideoView(context);
                Uri uri = Uri.parse(filePath);
                videoView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                videoView.setVideoURI(uri);
                videoView.setMediaController(new MediaController(context));
                // The bean is built in onPrepared, once the player has opened the clip and knows
                // its duration, and then this activity finishes.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        MyVideoBean myVideo = new MyVideoBean();
                        myVideo.setPath(filePath);
                        myVideo.setDuration(videoView.getDuration());
                        videoRecorded(myVideo);
                        finish();
                    }
                });
            }
        }
    }
}
