/*
 * Groups device videos by the name of their parent folder and shows one grid cell per folder.
 * onCreate calls scanDirs, which requests write-storage permission when it is missing (a grant
 * re-enters scanDirs) or otherwise starts a media scan of external storage and a background query.
 * The worker thread fills mGroupMap with mp4 and avi paths keyed by folder name, then posts
 * SCAN_OK to mHandler. The handler closes the loading dialog, builds the grid data with
 * subGroupOfVideo and shows or hides the empty view. Tapping a cell sends that folder's path list
 * to VideoUploadDirItemsActivity as the "data" extra.
 */
package com.xyz.together.billboard;

import android.app.Dialog;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

/**
 * 视频目录列表
 */
public class VideoUploadDirsActivity extends ActivityBase {

    private final Context context = this;

    /**
     * Request code that onRequestPermissionsResult matches to know the answer belongs to scanDirs.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

    private RelativeLayout backBtnBoxView;

    private GridView mGroupGridView;
    private ImageView tabEmptyIconView;
    private LinearLayout tabBoxEmptyView;  //box
    private TextView tabEmptyView; //提示

    private GroupVideoAdapter adapter;

    //获取系统的视频文件路径
    private HashMap<String, List<String>> mGroupMap = new HashMap<String, List<String>>();

    //GridView数据格式
    private List<VideoBean> list = new ArrayList<VideoBean>();
    /**
     * The message what that the worker posts once mGroupMap is fully filled.
     */
    private static final int SCAN_OK = 1;

    private Dialog mProgressDialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload_dirs);


        backBtnBoxView = findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        //显示目录
        mGroupGridView = (GridView) findViewById(R.id.main_grid);
        tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
        tabEmptyIconView.setOnClickListener(activityListener);
        tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
        tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
        //扫描视频
        scanDirs();

        //定义点击事件
        mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //根据点击进行跳转
                List<String> childList = mGroupMap.get(list.get(position).getFolderName());

                // position indexes list, which the handler rebuilt from mGroupMap in HashMap
                // iteration order, so the same index finds the same folder key.
                Intent mIntent = new Intent(VideoUploadDirsActivity.this, VideoUploadDirItemsActivity.class);
                // The cast holds because every value in mGroupMap is an ArrayList created in
                // getVideos; these full paths are what the item screen matches against MediaStore
                // DATA.
                mIntent.putStringArrayListExtra("data", (ArrayList<String>) childList);
                startActivity(mIntent);
            }
        });
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            }
        }
    };

    private void scanDirs() {

        // Without permission nothing is scanned yet; on a grant the permission callback calls this
        // method again and takes the else branch.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //动态权限申请
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, VideoUploadDirsActivity.MY_PERMISSIONS_REQUEST_CALL_PHONE2);
        }
        else {
            // scanFile is asynchronous and its callback is empty, so getVideos does not wait for
            // it and the query sees whatever the media store holds at that moment.
            allScan();
            getVideos();
        }
    }

    private void allScan() {
        // 全盘扫描, 将所有的文件夹扫描到系统数据库
        MediaScannerConnection.scanFile(this, new String[]{
                Environment.getExternalStorageDirectory().toString()
        }, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {}
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE2:
                //申请权限结果
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant re-runs scanDirs, which now passes the permission check; denial or
                    // an empty result array only shows a toast.
                    scanDirs();
                } else {
                    //申请失败
                    Toast.makeText(this, "你已拒绝操作", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //扫描完成后加载目录
    private Handler mHandler = new Handler() {
        // Created with the no-argument constructor during field initialisation, so it uses the
        // main thread's looper and may touch views here.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_OK:
                    //关闭进度条
                    mProgressDialog.dismiss();

                    //给视频分组按地址
                    adapter = new GroupVideoAdapter(VideoUploadDirsActivity.this, list = subGroupOfVideo(mGroupMap), mGroupGridView);
                    //绑定数据
                    mGroupGridView.setAdapter(adapter);

                    // subGroupOfVideo returns null for an empty map, so both null and empty mean
                    // no folders and show the empty box.
                    if(list == null || list.size() == 0) {
                        tabBoxEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        tabBoxEmptyView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * 利用ContentProvider扫描手机中的视频
     */
    private void getVideos() {
        // Shown before the worker starts; only the SCAN_OK branch of mHandler dismisses it.
        mProgressDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        mProgressDialog.show();

        //开启一个子线程扫描手机中的视频
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // Only rows whose MIME type is exactly video/mp4 or video/avi match, ordered
                // newest first; a null cursor ends the thread without posting SCAN_OK.
                Cursor cursor = getContentResolver().query(mImageUri, null,
                        MediaStore.Video.Media.MIME_TYPE + "=? or " + MediaStore.Video.Media.MIME_TYPE + "=?",
                        new String[]{"video/mp4", "video/avi"}, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
                if (cursor == null) {
                    return;
                }
                while (cursor.moveToNext()) {
                    //获取视频的路径
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // MediaStore.Images.Media.DATA names the same _data column as the video table;
                    // getName keeps only the last folder, so /sdcard/DCIM/Camera/a.mp4 groups
                    // under Camera, and two different folders both named Camera share one group.
                    File parentFile = new File(path).getParentFile();
                    String fatherName = parentFile.getName();
                    //根据父路径名将视频放入到mGroupMap中
                    if (!mGroupMap.containsKey(fatherName)) {
                        // The first path seen for a folder starts its list; since rows come newest
                        // first, index 0 is that folder's most recently modified video.
                        List<String> childList = new ArrayList<String>();
                        childList.add(path);
                        mGroupMap.put(fatherName, childList);
                    } else {
                        mGroupMap.get(fatherName).add(path);
                    }
                }
                //发送消息
                mHandler.sendEmptyMessage(SCAN_OK);
                // The map is complete before the message is sent; the cursor is closed afterwards
                // on the worker thread.
                cursor.close();
            }
        }).start();
    }

    /**
     * 组装分组界面GridView的数据源，将每个视频对应的父路径当做文件夹
     */
    private List<VideoBean> subGroupOfVideo(HashMap<String, List<String>> mGroupMap) {
        // Returns null rather than an empty list; the handler treats both the same way.
        if (mGroupMap.size() == 0) {
            return null;
        }
        List<VideoBean> list = new ArrayList<VideoBean>();

        // One VideoBean per folder, in HashMap iteration order, so grid order is not by name or
        // date.
        Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet().iterator();
        while (it.hasNext()) {
            VideoBean mImageBean = new VideoBean();
            Map.Entry<String, List<String>> entry = it.next();
            String key = entry.getKey();
            List<String> value = entry.getValue();

            mImageBean.setFolderName(key);
            mImageBean.setVideoCounts(value.size());
            // get(0) cannot fail, because getVideos creates each list with one path already in it.
            mImageBean.setTopVideoPath(value.get(0));//获取该组的第一个视频

            list.add(mImageBean);
        }

        return list;
    }
}
