/*
 * Shows the photos whose paths arrive in the "data" extra, keeping only files that exist, and
 * uploads one chosen photo as the logo of the group given by "item_id". Finish takes the first
 * selected photo, starts a worker thread that launches PhotoUploadTask, and shows a progress
 * dialog. The task posts the file with item_id and the logged-user params to
 * "/profile/circle/addcirclelogo". A result of "0" opens TabGroupsActivity and finishes this page;
 * any other result shows a toast and closes the progress dialog.
 */
package com.xyz.together.profile.group;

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

import com.xyz.adapter.LogoChildAdapter;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupLogoUploadDirPhotosActivity extends ActivityBase {
	private ImageView backBtnView;
	private TextView finishBtnView;
	private ProgressDialog mProgressDialog;
	/**
	 * Left at 0 when the intent has no extras; it is sent as item_id with the upload.
	 */
	private long itemId;
	private GridView mGridView;
	private List<String> list = new ArrayList<String>();
	private LogoChildAdapter adapter;
	private String currentPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uphoto_upload_dir_photos);
		Bundle intentBundle = this.getIntent().getExtras();
		if (intentBundle != null) {
			itemId = Utils.toLongValue(intentBundle.getString("item_id"), 0L);
		}
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishBtnView = (TextView) this.findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		mGridView = (GridView) findViewById(R.id.child_grid);
		// Missing files are skipped here, so grid positions index into the filtered list rather
		// than the original extra.
		List<String> childFile = getIntent().getStringArrayListExtra("data");
		if (childFile != null && childFile.size() > 0) {
			for (String childPic : childFile) {
				File file = new File(childPic);
				if (file.exists()) {
					list.add(childPic);
				}
			}
		}
		adapter = new LogoChildAdapter(this, list, mGridView);
		mGridView.setAdapter(adapter);
		// The toast only tells the user there is nothing to pick; the page stays open with an
		// empty grid.
		if (list == null || list.size() == 0) {
			Toast.makeText(this,
					getResources().getString(R.string.data_empty),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.finishBtn == v.getId()) {
				List<Integer> selectItems = adapter.getSelectItems();
				if (selectItems.size() > 0) {
					currentPhotoPath = null;
					for (Integer i : selectItems) {
						// Only the first selected photo is used. currentPhotoPath is cleared on
						// each tap on Finish, so the current selection is the one uploaded.
						if (currentPhotoPath != null)
							break;
						// The first index returned by getSelectItems wins; for example, selections
						// [3, 1] upload the photo at position 3.
						currentPhotoPath = adapter.getItem(i).toString();
					}
					// 开始上传照片
					uploadPhotosRunnable();
				}
			}
		}
	};

	/**
	 * 上传照片的线程
	 */
	private void uploadPhotosRunnable() {
		try {
			new Thread() {
				@Override
				public void run() {
					// The AsyncTask is started from this worker thread, which is why it gets a
					// Looper. It is quit before loop(), so the thread ends once the task is handed off.
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shown on the main thread right after the worker starts. It is dismissed only on failure,
		// because on success the activity finishes.
		mProgressDialog = ProgressDialog.show(GroupLogoUploadDirPhotosActivity.this, null,
				getResources().getString(R.string.PIC_UPLOADING));
	}

	private void uploadPhotos() {
		// The list always holds exactly one path, so only the listSize == 1 branch runs. The task
		// gets the path followed by a trailing "0", which doInBackground skips.
		try {
			PhotoUploadTask pt = new PhotoUploadTask();
			List<String> uploadPhotosList = new ArrayList<String>();
			uploadPhotosList.add(currentPhotoPath);
			int listSize = uploadPhotosList.size();
			if (listSize == 1) {
				pt.execute(uploadPhotosList.get(0), "0");
			} else if (listSize == 2) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						"0");
			} else if (listSize == 3) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						uploadPhotosList.get(2), "0");
			} else if (listSize == 4) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						uploadPhotosList.get(2), uploadPhotosList.get(3), "0");
			} else if (listSize == 5) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						uploadPhotosList.get(2), uploadPhotosList.get(3),
						uploadPhotosList.get(4), "0");
			} else if (listSize == 6) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						uploadPhotosList.get(2), uploadPhotosList.get(3),
						uploadPhotosList.get(4), uploadPhotosList.get(5), "0");
			} else if (listSize == 7) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						uploadPhotosList.get(2), uploadPhotosList.get(3),
						uploadPhotosList.get(4), uploadPhotosList.get(5),
						uploadPhotosList.get(6), "0");
			} else if (listSize == 8) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						uploadPhotosList.get(2), uploadPhotosList.get(3),
						uploadPhotosList.get(4), uploadPhotosList.get(5),
						uploadPhotosList.get(6), uploadPhotosList.get(7), "0");
			} else if (listSize == 9) {
				pt.execute(uploadPhotosList.get(0), uploadPhotosList.get(1),
						uploadPhotosList.get(2), uploadPhotosList.get(3),
						uploadPhotosList.get(4), uploadPhotosList.get(5),
						uploadPhotosList.get(6), uploadPhotosList.get(7),
						uploadPhotosList.get(8), "0");
			}
		} catch (Exception e) {
			// A toast from this worker thread relies on the Looper prepared in
			// uploadPhotosRunnable.
			Toast.makeText(GroupLogoUploadDirPhotosActivity.this,
					getResources().getString(R.string.ACTION_FAILED),
					Toast.LENGTH_SHORT).show();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// photo upload task
	// ////////////////////////////////////////////////////////////////////////////////////////////

	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Handed to sendParamsPosts and not read anywhere else in this class.
		 */
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... strings) {
			// Every argument except the last is treated as a path, and paths that are not regular
			// files are dropped; for example ("/a.jpg", "0") yields one file if /a.jpg exists.
			List<File> fileList = new ArrayList<File>();
			for (int i = 0; i < (strings.length - 1); ++i) {
				String photoPath = strings[i];
				File file = new File(photoPath);
				if (file.isFile()) {
					fileList.add(file);
				}
			}
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("item_id", "" + itemId);
			// addLoggedUser's entries are added to paramsMap alongside item_id before the post.
			addLoggedUser(paramsMap);
			String resp = new MessageHelper(
					GroupLogoUploadDirPhotosActivity.this).sendParamsPosts(
					LesConst.WEB_SERVICE_ROOT + "/profile/circle/addcirclelogo", fileList, paramsMap,
					resultSet);
			return resp;
		}

		@Override
		protected void onPostExecute(String errorCode) {
			// 0表示上传成功，成功后跳转到群组页面
			if ("0".equals(errorCode)) {
				Intent intent = new Intent(
						GroupLogoUploadDirPhotosActivity.this,
						TabGroupsActivity.class);
				GroupLogoUploadDirPhotosActivity.this.startActivity(intent);
				GroupLogoUploadDirPhotosActivity.this.finish();
			} else {
				Toast.makeText(
						GroupLogoUploadDirPhotosActivity.this,
						getResources().getString(R.string.PIC_UPLOADING_FAILED),
						Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}

}
