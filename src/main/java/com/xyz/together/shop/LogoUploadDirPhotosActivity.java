/*
 * Shows a grid of image paths passed in the launching intent, lets the user pick one, and uploads
 * it as the logo for the business given by the "biz_id" extra. onCreate keeps only the paths whose
 * files exist and hands them to the adapter. The finish button stores the first selected path in
 * currentPhotoPath, which uploadPhotosRunnable passes through a worker thread into a
 * PhotoUploadTask. On a "0" result the task opens ShopAccountActivity for the same id and closes
 * this screen; otherwise it shows a failure message and dismisses the progress dialog.
 */
package com.xyz.together.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MessageHelper;
import com.xyz.adapter.LogoChildAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传logo 目录下的图片
 */
public class LogoUploadDirPhotosActivity extends ActivityBase {

	private GridView mGridView;
	/**
	 * Holds only the paths from the "data" extra whose files existed when onCreate ran; the
	 * adapter is built over this list.
	 */
	private List<String> list = new ArrayList<String>();
	private LogoChildAdapter adapter;
	private ImageView backBtnView;
	private TextView finishBtnView;
	/**
	 * Set by the finish handler before each upload and read by uploadPhotos on the worker thread;
	 * reset to null first so an earlier choice never carries over.
	 */
	private String currentPhotoPath;
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.finishBtn == v.getId()) {// 点击完成按钮
				List<Integer> selectionItems = adapter.getSelectItems();
				// With nothing selected the click does nothing: no dialog and no upload.
				if (selectionItems.size() > 0) {
					currentPhotoPath = null;
					for (int index : selectionItems) {
						// Only one image is taken: once a path is set, the rest of the selection
						// is ignored.
						if (currentPhotoPath != null) {// 只能选择一张
							break;
						}
						// Selection items are adapter positions, so the path comes from the
						// adapter item at that index; for example a selection of [3, 1] uploads
						// the item at position 3.
						currentPhotoPath = adapter.getItem(index).toString();
					}
					uploadPhotosRunnable();
				}
			}
		}
	};
	/**
	 * Stays 0 when the intent has no extras; it is sent as the "biz_id" form field and forwarded
	 * to ShopAccountActivity.
	 */
	private long bizId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uphoto_upload_dir_photos);
		Bundle locationBundle = getIntent().getExtras();
		if(locationBundle != null){
			bizId = Utils.toLongValue(locationBundle.getString("biz_id"), 0L);
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		mGridView = (GridView) findViewById(R.id.child_grid);
		List<String> tmpList = getIntent().getStringArrayListExtra("data");
		if (tmpList != null && tmpList.size() > 0) {
			for(String filePath : tmpList){//过滤掉不存在的文件
				File file = new File(filePath);
				if(file.exists()){
					list.add(filePath);
				}
			}
		}
		adapter = new LogoChildAdapter(this, list, mGridView);
		mGridView.setAdapter(adapter);
		// The empty-data toast also covers the case where every passed path was missing on disk,
		// since list is filled only with existing files.
		if(null == list || list.size() == 0){
			Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void uploadPhotosRunnable() {
		try {
			new Thread() {
				@Override
				public void run() {
					// AsyncTask must be created and executed on a thread with a Looper in older
					// platform releases; the looper is quit before Looper.loop(), so the
					// thread ends once the upload is started.
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog is shown on the UI thread right after the worker starts; onPostExecute
		// dismisses it only on failure, while success finishes the activity.
		mProgressDialog = ProgressDialog.show(this, null,getResources().getString(R.string.PIC_UPLOADING));
	}

	private ProgressDialog mProgressDialog;
	private void uploadPhotos() {
		try {
			PhotoUploadTask uploadTask = new PhotoUploadTask();
			
			// pathList always holds exactly one entry, so only the size == 1 branch runs; the
			// other branches pass up to nine paths in the same shape.
			List<String> pathList = new ArrayList<String>();
			pathList.add(currentPhotoPath);
			int size = pathList.size();
			if (size == 1) {
				// Each call appends a trailing "0" after the paths, and doInBackground skips the
				// last argument; for example ("/a.png", "0") yields files [/a.png].
				uploadTask.execute(pathList.get(0), "0");
			} else if (size == 2) {
				uploadTask.execute(pathList.get(0), pathList.get(1), "0");
			} else if (size == 3) {
				uploadTask.execute(pathList.get(0), pathList.get(1),
						pathList.get(2), "0");
			} else if (size == 4) {
				uploadTask.execute(pathList.get(0), pathList.get(1),
						pathList.get(2), pathList.get(3), "0");
			} else if (size == 5) {
				uploadTask.execute(pathList.get(0), pathList.get(1),
						pathList.get(2), pathList.get(3), pathList.get(4), "0");
			} else if (size == 6) {
				uploadTask.execute(pathList.get(0), pathList.get(1),
						pathList.get(2), pathList.get(3), pathList.get(4),
						pathList.get(5), "0");
			} else if (size == 7) {
				uploadTask.execute(pathList.get(0), pathList.get(1),
						pathList.get(2), pathList.get(3), pathList.get(4),
						pathList.get(5), pathList.get(6), "0");
			} else if (size == 8) {
				uploadTask.execute(pathList.get(0), pathList.get(1),
						pathList.get(2), pathList.get(3), pathList.get(4),
						pathList.get(5), pathList.get(6), pathList.get(7), "0");
			} else if (size == 9) {
				uploadTask.execute(pathList.get(0), pathList.get(1),
						pathList.get(2), pathList.get(3), pathList.get(4),
						pathList.get(5), pathList.get(6), pathList.get(7),
						pathList.get(8), "0");
			}
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT)
			.show();
		}
	}

	private class PhotoUploadTask extends AsyncTask<String, Void, String> {//上传
		/**
		 * Passed to sendParamsPosts as an extra result collector; the task itself never reads it.
		 */
		private List<String> resultSet = new ArrayList<String>();

		protected void onPreExecute() {
		}

		protected String doInBackground(String... filepath) {
			List<File> files = new ArrayList<File>();
			// Stops before the last element, the trailing marker added by uploadPhotos; paths that
			// are not regular files are dropped without notice.
			for (int i = 0; i < filepath.length - 1; i++) {
				String pathname = filepath[i];
				File file = new File(pathname);
				if (file != null && file.isFile()) {
					files.add(file);
				}
			}

			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("biz_id", "" + bizId);
			addLoggedUser(paramsMap);

			String result = new MessageHelper(
					LogoUploadDirPhotosActivity.this).sendParamsPosts(
					LesConst.WEB_SERVICE_ROOT + "/biz/upllogo", files,
					paramsMap, resultSet);
			return result;
		}

		protected void onPostExecute(String postResult) {
			// Only the exact string "0" from sendParamsPosts counts as success; null or any other
			// value takes the failure branch.
			if ("0".equals(postResult)) {//解析返回的结果
				
				Bundle locationBundle = new Bundle();
				locationBundle.putString("biz_id", "" + bizId);
				Intent addUpdShopIntent = new Intent(LogoUploadDirPhotosActivity.this, ShopAccountActivity.class);
				addUpdShopIntent.putExtras(locationBundle);
				startActivity(addUpdShopIntent);
				finish();
				
			} else {
				Toast.makeText(LogoUploadDirPhotosActivity.this,
						getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();

			}
		}
	}//PhotoUploadTask
}
