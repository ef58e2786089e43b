/*
 * Groups the device's mp4 and avi videos by the name of their parent folder and shows one grid
 * cell per folder. Tapping a folder opens VideoUploadDirItemsActivity with that folder's path list
 * as "data", plus entry_type. Scanning needs WRITE_EXTERNAL_STORAGE: scanDirs requests it, and the
 * permission callback calls scanDirs again once it is granted. A background thread fills mGroupMap
 * from MediaStore and posts SCAN_OK. mHandler then turns the map into list on the main thread and
 * binds the adapter. Clicks index list by grid position, so list must stay in the adapter's order.
 */
package com.xyz.together.product;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

import com.xyz.assistant.Utils;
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

	private static final int SCAN_OK = 1; // 扫描成功的消息代码
	/**
	 * Request code used when asking for storage permission and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	
	private GroupVideoAdapter adapter;
	/**
	 * Keyed by the parent folder's last name only. For example, /sdcard/DCIM/Camera/a.mp4 and
	 * /sdcard/x/Camera/b.mp4 both land under "Camera".
	 */
	private HashMap<String, List<String>> mGroupMap = new HashMap<>();
	/**
	 * Replaced in the handler at the moment the adapter is built, so grid positions and list
	 * indexes stay aligned.
	 */
	private List<VideoBean> list = new ArrayList<>();
	private ProgressDialog mProgressDialog;

	private RelativeLayout backBtnBoxView;
	private LinearLayout tabBoxEmptyView;
	private GridView mGroupGridView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;

	private String entryType = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_upload_dirs);

		Intent dataIntent = getIntent();
		if(dataIntent != null)
		{
			entryType = dataIntent.getStringExtra("entry_type");
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		mGroupGridView = (GridView) findViewById(R.id.main_grid);

		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);

		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		
		scanDirs();
		
		// 将视频按照文件夹分组展示，点击后把该文件夹的视频列表传给子界面
		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						// Position gives the folder bean, and its folder name gives back the full
						// path list from mGroupMap.
						List<String> videosList = mGroupMap.get(list.get(pos).getFolderName());

						Bundle bundle = new Bundle();
						if(!Utils.isNullOrEmpty(entryType))
						{
							bundle.putString("entry_type", entryType);
						}
					
						Intent itemsInt = new Intent(VideoUploadDirsActivity.this, VideoUploadDirItemsActivity.class);
						// The cast holds because every map value is created as an ArrayList in
						// getVideos.
						itemsInt.putStringArrayListExtra("data", (ArrayList<String>) videosList);
						itemsInt.putExtras(bundle);
						startActivity(itemsInt);
					}
				});
	}
	
	private void scanDirs()
	{
		// Without the permission nothing is scanned now; scanning resumes from
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    		MY_PERMISSIONS_REQUEST_CALL_PHONE2);
		} 
		else 
		{
			allScan();
			getVideos();
		}
	}
	
	private void allScan()
	{
		// Asks the media scanner to scan the external storage root. The completion callback is
		// empty, and getVideos runs right after without waiting for it.
		String[] paths = new String[] { Environment.getExternalStorageDirectory().toString() }; 
	    MediaScannerConnection.scanFile(this, paths, null, new MediaScannerConnection.OnScanCompletedListener() { 
	        public void onScanCompleted(String path, Uri uri) { 
	        } 
	    }); 
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode)
		{
			case MY_PERMISSIONS_REQUEST_CALL_PHONE2:
				// An empty grantResults, which a cancelled request can give, is treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					scanDirs();
				} else {
					Toast.makeText(VideoUploadDirsActivity.this,
							"你已拒绝操作" , Toast.LENGTH_SHORT)
							.show();
				}
		}
		// super is called for every request code, including ones not handled by the switch.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void reloadPage() {
		// Starts a new instance of this screen; the current instance is not finished.
		Intent dirsInt = new Intent(VideoUploadDirsActivity.this, VideoUploadDirsActivity.class);
		startActivity(dirsInt);
	}
	
	/**
	 * 利用ContentProvider扫描手机中的视频
	 */
	private void getVideos() {
		// Dismissed by mHandler when SCAN_OK arrives.
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = VideoUploadDirsActivity.this.getContentResolver();

				// 只查询mp4和avi的视频
				Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Video.Media.MIME_TYPE + "=? or " + MediaStore.Video.Media.MIME_TYPE + "=?",
						new String[] { "video/mp4", "video/avi" }, MediaStore.Video.Media.DATE_MODIFIED + " DESC");

				if (mCursor == null) {
					return;
				}

				// A fresh cursor sits before the first row, so moveToNext visits each row once,
				// newest modified first.
				while (mCursor.moveToNext()) {
					// 获取视频的路径
					String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));

					// 获取该视频的父路径名
					String dirPath = new File(path).getParentFile().getName();

					// 根据父路径名将视频放入到mGroupMap中
					if (!mGroupMap.containsKey(dirPath)) {
						List<String> childList = new ArrayList<String>();
						childList.add(path);
						mGroupMap.put(dirPath, childList);
					} else {
						mGroupMap.get(dirPath).add(path);
					}
				}
				// mHandler was created on the main thread, so SCAN_OK is handled there and the UI
				// can be touched.
				mHandler.sendEmptyMessage(SCAN_OK);
				mCursor.close();
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == SCAN_OK) {
				// 关闭进度条
				mProgressDialog.dismiss();

				// 为View绑定数据
				adapter = new GroupVideoAdapter(VideoUploadDirsActivity.this, list = subGroupOfVideo(mGroupMap), mGroupGridView);
				mGroupGridView.setAdapter(adapter);

				//没有视频文件夹时显示空白提示
				if(list != null && list.size() != 0)
				{
					tabBoxEmptyView.setVisibility(View.GONE);
				}
				else
				{
					tabBoxEmptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * 组装分组界面GridView的数据源，因为我们扫描手机的时候将视频信息放在HashMap中 所以需要遍历HashMap将数据组装成List
	 */
	private List<VideoBean> subGroupOfVideo(HashMap<String, List<String>> mGroupMap) {
		// Returns null rather than an empty list when no folders were found.
		if (mGroupMap.size() == 0) {
			return null;
		}

		List<VideoBean> list = new ArrayList<>();

		Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet().iterator();
		// HashMap iteration order is unspecified, so folders appear in no set order in the grid.
		while (it.hasNext()) {

			VideoBean videoBean = new VideoBean();

			Map.Entry<String, List<String>> entry = it.next();
			String key = entry.getKey();
			List<String> value = entry.getValue();

			videoBean.setFolderName(key);
			videoBean.setVideoCounts(value.size());
			// Because getVideos sorts by DATE_MODIFIED descending, the first path is the folder's
			// most recently modified video.
			videoBean.setTopVideoPath(value.get(0));// 获取该组的第一个视频

			list.add(videoBean);
		}

		return list;
	}

	/**
	 * Acts only on backBtnBox (go back) and refreshBtn (reloadPage); clicks from any other view do
	 * nothing.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};
}
