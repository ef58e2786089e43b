/*
 * Lists device videos in a grid and hands the chosen one to the billboard editor. onCreate fills
 * the static list through getVideoList, which queries every external video newest-modified first,
 * runs one extra query per video for its thumbnail path, and keeps only videos whose path is in
 * the "data" string list extra, or all of them when that extra is absent. The adapter is given the
 * same activityListener, so a tap on a child_video view comes back here. The tap stores the tagged
 * VideoBean in AppConst.billboardEditState, opens AddItemActivity and finishes this screen.
 */
package com.xyz.together.billboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.BillboardVideoChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表
 */
public class VideoUploadDirItemsActivity extends ActivityBase {

    /**
     * The activity itself, kept so the anonymous listener and getVideoList can reach a Context.
     */
    private final Context context = this;

    private RelativeLayout backBtnBoxView;
    private TextView addBtnView;
    private GridView mGridView;

    /**
     * Static, so the list is shared by all instances of this activity and replaced on each
     * onCreate.
     */
    private static List<VideoBean> sysVideoList;

    private BillboardVideoChildAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload_dir_items);

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        addBtnView = (TextView) findViewById(R.id.addBtn);
        addBtnView.setOnClickListener(activityListener);

        //显示视频
        mGridView = (GridView) findViewById(R.id.child_grid);
        // Runs on the main thread, with one thumbnail query for each video row.
        sysVideoList = getVideoList(context);

        adapter = new BillboardVideoChildAdapter(this, activityListener, sysVideoList, mGridView, null);
        mGridView.setAdapter(adapter);

        // Shows a toast when no video matched, for example when none of the folder's paths is in
        // the media store; the grid still gets an empty adapter.
        if(sysVideoList == null || sysVideoList.size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.addBtn == v.getId()) {
                //添加按钮不做处理
            } else if (R.id.child_video == v.getId()) {
                // The cast needs the view's tag to hold a VideoBean; any other tag type throws
                // ClassCastException.
                VideoBean bean = (VideoBean) v.getTag();
                // The choice goes through shared state, not the intent; finish then drops this
                // picker from the back stack.
                AppConst.billboardEditState.setVideo(bean);

                Intent intent = new Intent(context, AddItemActivity.class);
                context.startActivity(intent);
                finish();
            }
       }
    };

    /***
     * 获取系统视频列表
     */
    public List<VideoBean> getVideoList(Context context)
    {
        List<VideoBean> videoList = new ArrayList<VideoBean>();
        // Full file paths sent by VideoUploadDirsActivity; null when the extra is absent, which
        // keeps every video.
        List<String> folderPaths = getIntent().getStringArrayListExtra("data");

        //缩略图相关字段
        String[] projection = { MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID
        };

        //视频相关信息
        final String[] videoColumns = { MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };

        //排序条件
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        // A null selection returns every external video row; a null cursor returns the empty list.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, sortOrder);
        if (cursor == null) {
            return videoList;
        }

        if (cursor.moveToFirst()) {
            do {
                VideoBean video = new VideoBean();

                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                // The id is concatenated into the selection, giving for example VIDEO_ID=42; when
                // no thumbnail row exists, thumbPath stays null.
                Cursor thumbCursor = context.getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        projection, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id
                        , null, null);

                if (thumbCursor.moveToFirst()) {
                    String data = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    video.setThumbPath(data);
                }
                thumbCursor.close();

                // Path and duration come from the main cursor; MediaStore stores duration in
                // milliseconds.
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                video.setPath(data);
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                video.setDuration(duration);

                // The filter needs the full path to match exactly, and the thumbnail query above
                // has already run for rows it drops.
                if (folderPaths == null || folderPaths.contains(data)) {
                    videoList.add(video);
                }


            } while (cursor.moveToNext());   //每次都移动指针

            if (cursor != null){
                cursor.close();
            }
        }

        return videoList;
    }

    /**
     * Decodes a frame at the retriever's default time; getFrameAtTime returns null when it cannot
     * produce one.
     */
    private Bitmap getVideoPhoto(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        return media.getFrameAtTime();
    }

    /**
     * extractMetadata returns a String, and parseInt throws NumberFormatException when it is null
     * or not numeric.
     */
    private int getVideoDuration(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        //返回毫秒
        return Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    /**
     * Non-static inner class, so each bean holds a reference to the activity that made it;
     * getVideoList sets thumbPath, path and duration but never bitmap.
     */
    public class VideoBean {
        Bitmap bitmap;
        String thumbPath;
        String path;
        int duration;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public void setThumbPath(String thumbPath) {
            this.thumbPath = thumbPath;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }
}
