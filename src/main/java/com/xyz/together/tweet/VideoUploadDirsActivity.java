/*
 * Groups the device's mp4 and avi videos by parent folder and shows one grid cell per folder;
 * tapping a cell opens VideoUploadDirItemsActivity with that folder's file paths. onCreate calls
 * scanDirs. If storage permission is missing, scanDirs shows a confirm dialog that requests it,
 * and a grant in onRequestPermissionsResult calls scanDirs again. Otherwise it starts a media scan
 * and getVideos. getVideos fills mGroupMap on a worker thread and posts SCAN_OK to mHandler. On
 * the main thread, mHandler turns the map into list with subGroupOfVideo, and item clicks index
 * into that same list. mDestroyed and onDestroy keep a late result from touching views after the
 * activity is gone.
 */
package com.xyz.together.tweet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.GroupVideoAdapter;
import com.xyz.utils.VideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoUploadDirsActivity extends ActivityBase {
    /**
     * Posted by the worker thread once mGroupMap has been filled.
     */
    private static final int SCAN_OK = 1;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

    private final Context context = this;
    private RelativeLayout backBtnBoxView;
    private ImageView tabEmptyIconView;
    private TextView tabEmptyView;
    private LinearLayout tabBoxEmptyView;
    private ProgressDialog mProgressDialog;
    //activity已销毁后不再处理扫描结果
    private boolean mDestroyed = false;

    private GridView mGroupGridView;
    private GroupVideoAdapter adapter;
    /**
     * Keys are only the last name of the parent folder. For example, /sdcard/DCIM/Camera and
     * /sdcard/x/Camera both map to "Camera" and share one group. Values are the full file paths in
     * cursor order.
     */
    private HashMap<String, List<String>> mGroupMap = new HashMap<String, List<String>>();
    /**
     * Replaced in the handler by the list that is also given to the adapter, so a clicked grid
     * position indexes the same order the grid shows.
     */
    private List<VideoBean> list = new ArrayList<VideoBean>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload_dirs);

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        mGroupGridView = (GridView) findViewById(R.id.main_grid);
        tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
        tabEmptyIconView.setOnClickListener(activityListener);
        tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
        tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
        // 利用ContentProvider获取SD卡中所有的视频
        scanDirs();

        mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Goes from the clicked cell's folder name back to its full path list in
                // mGroupMap.
                List<String> childList = mGroupMap.get(list.get(position).getFolderName());
                Intent mIntent = new Intent(VideoUploadDirsActivity.this.context, VideoUploadDirItemsActivity.class);
                // The cast holds because every value in mGroupMap is created as an ArrayList in
                // getVideos.
                mIntent.putStringArrayListExtra("data", (ArrayList<String>) childList);
                startActivity(mIntent);
            }
        });
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                back();
            } else if (R.id.refreshBtn == view.getId()) {
                reloadPage();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SCAN_OK:
                // The worker can post SCAN_OK after onDestroy has already cleared the queue, so
                // this flag is what stops that late message from using dismissed views.
                if (mDestroyed) {
                    break;
                }
                mProgressDialog.dismiss();
                // list is reassigned inline so the click handler and adapter share one list. Its
                // folder order follows HashMap iteration, not scan order.
                adapter = new GroupVideoAdapter(VideoUploadDirsActivity.this.context,
                        list = subGroupOfVideo(mGroupMap), mGroupGridView);
                mGroupGridView.setAdapter(adapter);
                // subGroupOfVideo returns null when no video was found, and that also shows the
                // empty box.
                if (list == null || list.size() == 0) {
                    tabBoxEmptyView.setVisibility(View.VISIBLE);
                } else {
                    tabBoxEmptyView.setVisibility(View.GONE);
                }
                break;
            }
        }
    };

    @Override
    public void popupConfirmWindow(String tip) {
        // Builds a fresh content view on each call, while the dialog itself is created only on the
        // first call and then reused.
        View contentView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        TextView tipText = (TextView) contentView.findViewById(R.id.tipText);
        if (!Utils.isNullOrEmpty(tip))
            tipText.setText(tip);
        TextView cancelAction = (TextView) contentView.findViewById(R.id.actCancel);
        cancelAction.setOnClickListener(confirmListener);
        TextView submitAction = (TextView) contentView.findViewById(R.id.actConfirm);
        submitAction.setOnClickListener(confirmListener);
        if (null == confirmDialogView) {
            confirmDialogView = new CommonDialog(context, contentView);
        }
        confirmDialogView.show();
    }

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.actCancel == view.getId()) {
                confirmDialogView.dismiss();
            } else if (R.id.actConfirm == view.getId()) {
                confirmDialogView.dismiss();
                // Asks for both storage permissions in one request; the answer arrives in
                // onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_CALL_PHONE2.
                ActivityCompat.requestPermissions(VideoUploadDirsActivity.this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE },
                        MY_PERMISSIONS_REQUEST_CALL_PHONE2);
            }
        }
    };

    private void scanDirs() {
        // Either permission missing leads to the prompt, and only both granted leads to scanning.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // popup confirm window to operate confirm dialog.
            popupConfirmWindow(context.getResources().getString(R.string.read_write_video_storage_hint));
        } else {
            // scanFile runs asynchronously and its callback does nothing, so getVideos reads
            // whatever the MediaStore holds right away without waiting for the scan.
            allScan();
            getVideos();
        }
    }

    private void allScan() {
        // Root of primary external storage, handed to the scanner as a single path.
        String fileName = Environment.getExternalStorageDirectory().toString();
        MediaScannerConnection.scanFile(VideoUploadDirsActivity.this, new String[] { fileName }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE2) {
            // Only the first result, for write, is checked. A grant calls scanDirs, which rechecks
            // both permissions, so a denied read permission brings the prompt back.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanDirs();
            } else {
                Toast.makeText(context, "你已拒绝操作", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ----------------load local video.---------------------|
    //查询所有视频并按文件夹分组
    private void getVideos(){
        // Shown on the UI thread before the worker starts, and dismissed either by the SCAN_OK
        // handler or in onDestroy.
        mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentResolver cr = VideoUploadDirsActivity.this.context.getContentResolver();

                // 只查询mp4 avi格式的视频
                String selection = MediaStore.Video.Media.MIME_TYPE + "=? or " + MediaStore.Video.Media.MIME_TYPE + "=?";
                // Fills the two placeholders in the selection, so only rows whose MIME type is
                // exactly one of these two are grouped.
                String[] selectionArgs = new String[] { "video/mp4", "video/avi" };
                // 对查询结果按时间新旧排序
                String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
                // A null projection returns every column, and DATA is looked up by name below.
                Cursor cursor = cr.query(mVideoUri, null, selection, selectionArgs, sortOrder);
                if (cursor == null) {
                    return;
                }
                while (cursor.moveToNext()) {
                    // 获取视频的绝对路径
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    // For example, "/storage/emulated/0/DCIM/Camera/a.mp4" gives parent
                    // ".../Camera" and folderName "Camera".
                    File path_file = new File(path).getParentFile();
                    String folderName = path_file.getName();

                    // The first path seen for a folder creates its list, so each list holds at
                    // least one entry.
                    if (!mGroupMap.containsKey(folderName)) {
                        List<String> child = new ArrayList<String>();
                        child.add(path);
                        mGroupMap.put(folderName, child);
                    } else {
                        mGroupMap.get(folderName).add(path);
                    }
                }
                // Sent once every row has been grouped, so the handler reads a complete mGroupMap
                // on the main thread.
                mHandler.sendEmptyMessage(SCAN_OK);
                cursor.close();
            }
        }).start();
    }

    // 组装分组界面GridView的数据源
    // 因为我们扫描手机的时候将视频信息放在HashMap中
    // 所以需要遍历HashMap将数据组装成List
    private List<VideoBean> subGroupOfVideo(HashMap<String, List<String>> groupMap) {
        // An empty map gives null rather than an empty list, and the handler treats both as empty.
        if (groupMap.size() == 0) {
            return null;
        }
        List<VideoBean> list = new ArrayList<VideoBean>();

        Iterator<Map.Entry<String, List<String>>> it = groupMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();
            VideoBean videoBean = new VideoBean();
            String key = entry.getKey();
            List<String> value = entry.getValue();

            videoBean.setFolderName(key);
            videoBean.setVideoCounts(value.size());
            // Rows were appended in DATE_MODIFIED DESC order, so index 0 is the folder's most
            // recently modified video. The index always exists because each list starts with one
            // path.
            videoBean.setTopVideoPath(value.get(0));// 获取该组的第一张视频

            list.add(videoBean);
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        // Set before the queue is cleared, so a SCAN_OK the worker posts afterwards is still
        // ignored.
        mDestroyed = true;
        // Drops any SCAN_OK still waiting in the queue.
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void reloadPage() {
        // Starts a new instance on top of this one instead of recreating it, so this instance
        // stays on the back stack.
        Intent intent = new Intent(context, VideoUploadDirsActivity.class);
        startActivity(intent);
    }
}
