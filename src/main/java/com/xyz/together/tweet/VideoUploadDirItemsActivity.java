/*
 * Lists the videos of one folder in a grid and passes the tapped one on to the tweet editor.
 * onCreate loads videos from the MediaStore with getVideoList, keeping only the paths in the
 * "data" extra, and hands the list to the adapter from videoAdapter together with
 * activityListener. An empty list still gets the adapter and also shows a toast. A tap on a grid
 * cell reads the MyVideoBean from the cell's tag, passes it to videoPicked, and then closes this
 * screen. videoAdapter and videoPicked are the two protected hooks that control which adapter is
 * used and where the picked video goes.
 */
package com.xyz.together.tweet;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CommunityItemVideoChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

public class VideoUploadDirItemsActivity extends ActivityBase {
    private final Context context = this;
    private RelativeLayout backBtnBoxView;
    private TextView addBtnView;

    private GridView mGridView;
    private CommunityItemVideoChildAdapter adapter;
    /**
     * Static, so the list outlives this instance and is replaced on every onCreate; it is loaded
     * from the MediaStore, kept to the videos of the "data" extra the folder screen sends (every
     * video when there is none).
     */
    private static List<MyVideoBean> sysVideoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload_dir_items);

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);
        addBtnView = (TextView) findViewById(R.id.addBtn);
        addBtnView.setOnClickListener(activityListener);

        // GridView数据
        mGridView = (GridView) findViewById(R.id.child_grid);
        // Assigned before the adapter is built, so the grid shows the filtered list. getVideoList
        // returns an empty list rather than null when nothing matches.
        sysVideoList = getVideoList(context);

        mGridView.setAdapter(videoAdapter(activityListener, sysVideoList, mGridView));

        if (sysVideoList == null || sysVideoList.size() == 0) {
            Toast.makeText(context, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
        }
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                back();
            } else if (R.id.addBtn == view.getId()) {} 
            else if (R.id.child_video == view.getId()) {
                // Relies on the adapter storing each cell's MyVideoBean as that view's tag; any
                // other tag type would make this cast throw.
                videoPicked((MyVideoBean) view.getTag());

                // Runs after videoPicked has started AddTweetActivity, so this list drops off the
                // back stack and is not returned to.
                finish();
            }
        }
    };

    /**
     * The grid's adapter; the video lists that extend this one use their own.
     */
    protected BaseAdapter videoAdapter(View.OnClickListener listener, List<MyVideoBean> videos, GridView gridView) {
        // Assigns the field and returns the same instance in one step.
        return adapter = new CommunityItemVideoChildAdapter(context, listener, videos, gridView, null);
    }

    /**
     * Stores the tapped video and opens the screen it is added on; the video lists that extend
     * this one store it in their own edit state.
     */
    protected void videoPicked(MyVideoBean myVideo) {
        // The pick travels through the shared AppConst.tweetEditState, not through the Intent,
        // which carries no extras.
        AppConst.tweetEditState.setVideo(myVideo);
        // Jump to AddTweetActivity.
        Intent intent = new Intent(context, AddTweetActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    // ----------------load local video.---------------------|
    public List<MyVideoBean> getVideoList(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Our thumbs array.
        List<MyVideoBean> thumbImageList = new ArrayList<MyVideoBean>();
        // Null when the activity is started without the extra, and then every video is kept.
        // Matching is on whole file paths, so entries must equal the MediaStore DATA values
        // exactly.
        List<String> folderPaths = getIntent().getStringArrayListExtra("data");
        String[] projIMG = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
        // Only id, path and duration are read. Rows come back newest-modified first, and the grid
        // keeps that order.
        String[] projVideo = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION };
        // Get all the videos.
        Cursor videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projVideo, null, null,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC");

        // With no cursor the empty list is returned, so the caller shows the empty toast.
        if (videoCursor == null) {
            return thumbImageList;
        }
        if (videoCursor.moveToFirst()) {
            do {
                MyVideoBean curVideoThumb = new MyVideoBean();
                // --------------------get thumnail--------------------
                // Now get the thumb's path and assign to curVideoThumb.
                int idColumnidx = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                int videoId = videoCursor.getInt(idColumnidx);
                // Issues one thumbnail query per video, with the id concatenated into the
                // selection; for example, id 42 gives "video_id=42".
                Cursor thumbCursor = context
                        .getContentResolver()
                        .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projIMG,
                                MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId, null, null);

                // With no thumbnail row, thumbPath is left unset on the bean.
                if (thumbCursor.moveToFirst()) {
                    int thumbColumnidx = thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                    String thumbPath = thumbCursor.getString(thumbColumnidx);
                    curVideoThumb.setThumbPath(thumbPath);
                }
                thumbCursor.close();
                // --------------------get video path--------------------
                int videoPathIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                String videoPath = videoCursor.getString(videoPathIndex);
                curVideoThumb.setPath(videoPath);
                // --------------------get video duration--------------------
                int durationIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                int duration = videoCursor.getInt(durationIndex);
                curVideoThumb.setDuration(duration);

                // The folder filter runs after the thumbnail lookup, so every video in the store
                // is queried even if it is dropped. For example, a list of just
                // "/sdcard/DCIM/a.mp4" keeps only the row with that exact DATA value.
                if (folderPaths == null || folderPaths.contains(videoPath)) {
                    thumbImageList.add(curVideoThumb);
                }
            } while (videoCursor.moveToNext());

            if (videoCursor != null) {
                videoCursor.close();
            }
        }
        return thumbImageList;
    }

    /**
     * Decodes a frame straight from the file, independent of the MediaStore thumbnail, with a new
     * retriever on each call.
     */
    private Bitmap getVideoPhoto(String videoPath) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            // 设置视频地址
            media.setDataSource(videoPath);
            // 获取第一帧图像的bitmap对象
            Bitmap bitmap = media.getFrameAtTime();
            return bitmap;
    }

    private int getVideoDuration(String videoPath) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        // 设置视频地址
        media.setDataSource(videoPath);
        // 获取视频时长
        String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The metadata value is in milliseconds, for example "15000" becomes 15000. A file with no
        // duration metadata gives null here, and parseInt then throws NumberFormatException.
        int millSec = Integer.parseInt(duration);
        return millSec;
    }
}
