/*
 * Shows a grid of the image paths passed in the "data" extra and uploads one chosen image as the
 * logo of the circle given by the "item_id" extra. onCreate keeps only paths whose files exist and
 * hands them to a LogoChildAdapter. Tapping finish stores the first selected path in
 * currentPhotoPath, starts a worker thread that builds and runs a PhotoUploadTask, and shows
 * mProgressDialog. The task posts the file together with item_id and the logged-in user's fields.
 * A result of "0" opens the circle list and finishes this screen; any other result shows a toast
 * and closes the dialog.
 */
package com.xyz.together.profile.circle;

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

public class CircleLogoUploadDirPhotosActivity extends ActivityBase {
	private ImageView backBtnView;
	private TextView finishBtnView;
	private GridView mGridView;
	
	/**
	 * Paths whose files existed when onCreate ran; the adapter's selected indices refer to
	 * positions in this list.
	 */
	private List<String> list = new ArrayList<String>();
	private LogoChildAdapter adapter;
	private String currentPhotoPath;
    private ProgressDialog mProgressDialog;
    /**
     * Parsed from the "item_id" string extra with 0 passed as the fallback, and sent with the
     * upload as a decimal string.
     */
    private long itemId;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uphoto_upload_dir_photos);
		
		Intent intent = getIntent();
	    Bundle b=intent.getExtras();
	    if (b != null){
	    	// Read with getString, so the id must arrive as a String extra to be seen.
	    	itemId = Utils.toLongValue(b.getString("item_id"), 0);
	    }
	    
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishBtnView = (TextView)findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
	    mGridView = (GridView) findViewById(R.id.child_grid);		
		// Paths to missing files are dropped, e.g. ["/a.jpg", "/gone.jpg"] with only /a.jpg on
		// disk leaves list = ["/a.jpg"].
		List<String> pics = intent.getStringArrayListExtra("data");
		if(pics!=null && pics.size()>0){
			for(String str: pics){
				File file = new File(str);
				if(!file.exists()) continue;
				list.add(str);
			}
		}
		adapter = new LogoChildAdapter(this, list, mGridView);
        mGridView.setAdapter(adapter);
		// With no usable paths the grid is still attached, just empty, and only this toast tells
		// the user.
		if (list == null || list.size() == 0) {
			Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
		}				
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(R.id.backBtn == v.getId()) {
				CircleLogoUploadDirPhotosActivity.this.back();				
			} else if(R.id.finishBtn == v.getId()) {
				// When nothing is selected the tap does nothing: no dialog and no upload.
				List<Integer> pickedItems = adapter.getSelectItems();
				if(pickedItems.size()>0){
					// Cleared first so a path left from an earlier tap cannot stop the current
					// first pick from being taken.
					currentPhotoPath = null;
					for(Integer pickedItem : pickedItems){
						// Only the first picked item is used; once currentPhotoPath is set, later
						// picks are skipped.
						if(currentPhotoPath!=null) break;
						currentPhotoPath = adapter.getItem(pickedItem).toString();					
					}
					uploadPhotosRunnable();	
				}
			}
		}
	};	
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
    
    /**
     * 异步后台线程上传的方法
     */
    private void uploadPhotosRunnable() {
        // The progress dialog is shown on the UI thread after the worker starts; only the failure
        // branch of onPostExecute dismisses it, since success finishes the activity.
        try {
            new Thread() {
                @Override
                public void run() {
                    // The Looper is quit before loop() is entered, so loop() returns at once and
                    // the thread ends after uploadPhotos.
                    Looper.prepare();

                    //method to upload image
                    uploadPhotos();

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgressDialog = ProgressDialog.show(this,null, getResources().getString(R.string.PIC_UPLOADING));
    }	

    /**
     * imagesList only ever holds currentPhotoPath, so the imagesLen==1 branch is the one that
     * runs; every branch adds "0" as a final argument that doInBackground skips.
     */
    private void uploadPhotos() {

		try {
			PhotoUploadTask urlTask = new PhotoUploadTask();
			List<String> imagesList = new ArrayList<String>();

			imagesList.add(currentPhotoPath);
			int imagesLen = imagesList.size();
			if		(imagesLen==1) urlTask.execute(imagesList.get(0), "0");
			else if (imagesLen==2) urlTask.execute(imagesList.get(0), imagesList.get(1), "0");
			else if (imagesLen==3) urlTask.execute(imagesList.get(0), imagesList.get(1), imagesList.get(2), "0");
			else if (imagesLen==4) urlTask.execute(imagesList.get(0), imagesList.get(1), imagesList.get(2), imagesList.get(3), "0");
			else if (imagesLen==5) urlTask.execute(imagesList.get(0), imagesList.get(1), imagesList.get(2), imagesList.get(3),
					imagesList.get(4), "0");
			else if (imagesLen==6) urlTask.execute(imagesList.get(0), imagesList.get(1), imagesList.get(2), imagesList.get(3),
					imagesList.get(4), imagesList.get(5), "0");
			else if (imagesLen==7) urlTask.execute(imagesList.get(0), imagesList.get(1), imagesList.get(2), imagesList.get(3),
					imagesList.get(4), imagesList.get(5), imagesList.get(6), "0");
			else if (imagesLen==8) urlTask.execute(imagesList.get(0), imagesList.get(1), imagesList.get(2), imagesList.get(3),
					imagesList.get(4), imagesList.get(5), imagesList.get(6), imagesList.get(7), "0");
			else if (imagesLen==9) urlTask.execute(imagesList.get(0), imagesList.get(1), imagesList.get(2), imagesList.get(3),
					imagesList.get(4), imagesList.get(5), imagesList.get(6), imagesList.get(7), imagesList.get(8), "0");

		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes file paths followed by one trailing marker and returns the code from sendParamsPosts,
	 * which onPostExecute compares with "0".
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		
		private List<String> resultSet = new ArrayList<String>();

		protected void onPreExecute() {
		}

		protected String doInBackground(String... params) {
			List<File> fileList = new ArrayList<File>();
			// the last parameter is not a file path
			for	(int i=0; i<params.length-1; i++) {
				String param = params[i];
				File fromFile = new File(param);
			    // Paths that are not regular files, such as directories or files deleted after
			    // onCreate, are left out, so fileList can be empty.
			    if (fromFile.isFile()) {
					fileList.add(fromFile);
			    }
			}
			
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("item_id", ""+itemId);
			// The logged-in user's fields are added to the same map, beside item_id.
			addLoggedUser(paramsMap);
			
			MessageHelper mh = new MessageHelper(CircleLogoUploadDirPhotosActivity.this);
			final String resultId = mh.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/profile/circle/addcirclelogo", fileList, paramsMap, resultSet);
			
			return resultId;
		}

		protected void onPostExecute(String errorCode) {
			
			// Only the exact string "0" counts as success; null or any other code takes the
			// failure branch.
			if ("0".equals(errorCode)) {
				Intent intent = new Intent(CircleLogoUploadDirPhotosActivity.this, TabCirclesActivity.class);
				CircleLogoUploadDirPhotosActivity.this.startActivity(intent);
				CircleLogoUploadDirPhotosActivity.this.finish();
			} else {
				Toast.makeText(CircleLogoUploadDirPhotosActivity.this, 
					 getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();				
				mProgressDialog.dismiss();
			}
		}
	}
}
