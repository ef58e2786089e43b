/*
 * Lists the device's videos from MediaStore in a grid, narrowed to the paths handed over by the
 * folder screen, and lets the user pick one. Picking a cell stores its video in
 * AppConst.proEditState. It then opens the video edit screen (passing entry_type on) when the
 * product type equals AppConst.TASK, or the add-product screen otherwise, and closes this screen.
 * The list is built once in onCreate by getVideoList. One click listener serves the back button,
 * the add button and the grid cells, since it is handed to the adapter.
 */
package com.xyz.together.product;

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

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.CommunityVideoChildAdapter;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

public class VideoUploadDirItemsActivity extends ActivityBase {
	
	private final Context context = this;
	/**
	 * Static, so it is shared by every instance of this screen; each onCreate replaces it with a
	 * fresh list.
	 */
	private static List<MyVideoBean> sysVideoList;
	private CommunityVideoChildAdapter adapter;
	private GridView mGridView;
	private RelativeLayout backBtnBoxView;
	private TextView addBtnView;
	
	/**
	 * Taken from the launching intent and forwarded only to the edit-videos screen, never to
	 * AddProductActivity.
	 */
	private String entryType = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_upload_dir_items);

		Intent dataIntent = getIntent();
		if(dataIntent != null)
		{
			entryType = dataIntent.getStringExtra("entry_type");
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		addBtnView = (TextView) findViewById(R.id.addBtn);
		addBtnView.setOnClickListener(activityListener);
		
		mGridView = (GridView) findViewById(R.id.child_grid);
		// The list is read here from MediaStore, kept to the videos of the "data" extra the folder
		// screen sends (every video when there is none).
		sysVideoList = getVideoList(context);
		// The adapter gets activityListener, so clicks on cells with id child_video come back to
		// the listener below.
		adapter = new CommunityVideoChildAdapter(this, activityListener, sysVideoList, mGridView, null);
		mGridView.setAdapter(adapter);

		// With no videos only a toast is shown; the grid still gets the empty adapter set above.
		if (sysVideoList == null || sysVideoList.size() == 0) {
			Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.addBtn == v.getId()) {
				
			} else if (R.id.child_video == v.getId()) {
				// The clicked view's tag must hold a MyVideoBean, otherwise this cast throws.
				MyVideoBean aChild = (MyVideoBean) v.getTag();
				AppConst.proEditState.setVideo(aChild);
				
				// equalsIgnoreCase is called on the constant, so a null product type falls to the
				// add-product branch instead of throwing.
				if (AppConst.TASK.equalsIgnoreCase(AppConst.proEditState.getProductType())) {
					Bundle bundle = new Bundle();
					if(!Utils.isNullOrEmpty(entryType))
					{
						bundle.putString("entry_type", entryType);
					}
					
					Intent editVideosInt = new Intent(VideoUploadDirItemsActivity.this.context, EditProductVideosActivity.class);
					editVideosInt.putExtras(bundle);
					startActivity(editVideosInt);
				} else {
					Intent proInt = new Intent(VideoUploadDirItemsActivity.this.context, AddProductActivity.class);
					VideoUploadDirItemsActivity.this.context.startActivity(proInt);
				}
				
				// Only this picker closes; the folder screen that launched it is not finished
				// here.
				VideoUploadDirItemsActivity.this.finish();
			}
		}
	};

	/**
	 * Queries every external video, newest modified first, then runs one thumbnail query per video
	 * by VIDEO_ID. Items are kept only when their path is in the "data" list. Example: data
	 * ["/a/x.mp4"] keeps just that video, even if hundreds are queried.
	 */
	public List<MyVideoBean> getVideoList(Context ctx) {
		List<MyVideoBean> videoList = new ArrayList<MyVideoBean>();
		List<String> folderPaths = getIntent().getStringArrayListExtra("data");
		
		String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
		String[] projection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };
		String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC"; // 按时间倒叙
		Cursor cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
		// A null cursor yields an empty list, which onCreate reports with the empty-data toast.
		if (cursor == null) {
			return videoList;
		}
		if (cursor.moveToFirst()) {
			do {
				MyVideoBean item = new MyVideoBean();
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
				// This runs for every row, including rows the path filter later drops, so cost
				// grows with the total number of videos on the device.
				Cursor thumbCursor = ctx.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
				// thumbCursor is closed after use.
				if (thumbCursor.moveToFirst()) {
					String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
					item.setThumbPath(thumbPath);
				}
				thumbCursor.close();
				String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				int videoDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				item.setPath(videoPath);
				item.setDuration(videoDuration);
				// Matching is exact string equality on the full path, as stored in MediaStore's
				// DATA column.
				if (folderPaths == null || folderPaths.contains(videoPath)) {
					videoList.add(item);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return videoList;
	}

	/**
	 * Opens the file with MediaMetadataRetriever and returns the frame it picks by default, or
	 * null if none can be decoded.
	 */
	private Bitmap getVideoPhoto(String filePath) {
		Bitmap bitmap = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(filePath);
		bitmap = mmr.getFrameAtTime();
		return bitmap;
	}
	
	/**
	 * The duration metadata is a string of milliseconds; Integer.parseInt throws if it is null or
	 * not numeric.
	 */
	private int getVideoDuration(String filePath) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(filePath);
		String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		return Integer.parseInt(duration);
	}
}
