/*
 * Shows photos from the file paths in the "data" extra, after dropping paths that no longer exist,
 * and lets the user pick some to upload. On finish, uploadPhotos starts a worker thread that
 * gathers the picked paths and runs PhotoUploadTask. The task posts them, with order, product, tag
 * and step parameters, to one of two endpoints chosen by target. The uploading flag and a loading
 * dialog cover the upload, and both are reset when it fails or completes. On success goToPage
 * opens TaskActivity or ProductTaskStepsSetActivity and closes this page.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TaskPhotoAdapter;
import com.xyz.app.constant.AppConst;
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

public class TaskPhotoUploadDirPhotosActivity extends ActivityBase {
	private final Context context = this;
	private TextView finishBtnView;
	private ImageView backBtnView;
	
	//----------
	private String pos = null;
	/**
	 * Together with pos, these fields are read from the launching intent in onCreate. They are
	 * then reused as upload parameters and as extras for the next page.
	 */
	private String tag = null;
	private String target = null;
	private String proId = null;
	private String orderId = null;
	
	//----------
	private GridView mGridView;
    /**
     * Holds only paths that existed on disk when the page opened, and the adapter indexes into
     * this list.
     */
    private List<String> list = new ArrayList<String>();
    private TaskPhotoAdapter adapter;
    /**
     * Set on finish to the last selected path, and used only to test that something was picked.
     */
    String proPhoto = null;
    public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dir_photos);
		Intent intent = getIntent();
		if (intent!=null) {
			pos = intent.getStringExtra("pos");
			tag = intent.getStringExtra("tag");
			target = intent.getStringExtra("target");
			// The shared edit state takes precedence; the "pro_id" extra is read only when that
			// state has no product id.
			proId = AppConst.proEditState.getProId();
			if (proId==null) {
				proId = intent.getStringExtra("pro_id");
			}
			orderId = intent.getStringExtra("order_id");
			
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		mGridView = (GridView) findViewById(R.id.child_grid);
		List<String> files = getIntent().getStringArrayListExtra("data");
		if(files!=null && files.size()>0) {
			for (String filePath : files) {
				File file = new File(filePath);
				// Missing files are skipped here, so a deleted photo never reaches the grid or the
				// upload.
				if(!file.exists()) continue;
				list.add(filePath);				
			}
		}
        adapter = new TaskPhotoAdapter(this, list, mGridView);
        mGridView.setAdapter(adapter);
        // Shows the empty notice when no paths were passed or none of them exists.
        if (list==null || list.size()==0) {
        	Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
        }

	}
	
	//返回
	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			if (R.id.backBtn==v.getId()) {
				back();	
			}			
			else if (R.id.finishBtn==v.getId()) {
				List<Integer> selectedItems = adapter.getSelectItems();
				if (selectedItems.size()>0) {
	                for (Integer item : selectedItems) {
	                	Object path = adapter.getItem(item);
	                	proPhoto = path.toString();
	                }
	            }
				// When nothing is selected and no earlier pick set proPhoto, the notice is shown
				// and no upload starts.
				if (Utils.isNullOrEmpty(proPhoto)) {
					Toast.makeText(TaskPhotoUploadDirPhotosActivity.this, 
							getResources().getString(R.string.empty_images_notice), Toast.LENGTH_SHORT).show();
					return;
				}
				uploadPhotos();				
			}			
			
		}	
		
	};	
	
	/**
	 * Blocks a second upload while one is running. It is cleared on failure in uploadPickedPhotos
	 * and in both branches of onPostExecute.
	 */
	boolean uploading = false;
	private void uploadPhotos() {
		if (!uploading) {
			// The worker thread starts before the dialog is created, and the flag is set
			// afterwards on the UI thread.
			this.uploadPhotosRunnable();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.UPLOADING));
			loadingDialog.show();
			uploading = true;
		}
	}

	
	//上传图片
	/**
	 * 上传
	 */
	protected void uploadPhotosRunnable() {
		try {
			new Thread() {
				public void run() {
					// The thread gets a Looper so the Toast in the catch block can be shown from
					// it. The looper is quit before Looper.loop(), so the thread ends once the
					// upload is started.
					Looper.prepare();
					uploadPickedPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	//upload
	private void uploadPickedPhotos() {
		// Collects the selected paths again at upload time, in the order getSelectItems returns
		// them, and passes them to PhotoUploadTask with a trailing "0". Each count from 1 to 9 has
		// its own branch. Any other count, including 0, matches none of them and no task is
		// executed. With two picks p0 and p1 the call is execute(p0, p1, "0").
		try {
			List<String> picArray = new ArrayList<String>();
			List<Integer> selectedItems = adapter.getSelectItems();
			if (selectedItems.size()>0) {
                for (Integer item : selectedItems) {
                	Object path = adapter.getItem(item);
                	
                	picArray.add(path.toString());
                }
            }
			
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			
		 	// invoke AsyncTask; the last argument is not a path
	    	int arrayLen = picArray.size();
	    	if(arrayLen==1) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), "0"});
	    	}
	    	else if(arrayLen==2) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), "0"});
	    	}
	    	else if(arrayLen==3) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), picArray.get(2), "0"});
	    	}
	    	else if(arrayLen==4) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), picArray.get(2), picArray.get(3), "0"});
	    	}
	    	else if(arrayLen==5) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), picArray.get(2), picArray.get(3),
	    				picArray.get(4), "0"});
	    	}
	    	else if(arrayLen==6) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), picArray.get(2), picArray.get(3),
	    				picArray.get(4), picArray.get(5), "0"});
	    	}
	    	else if(arrayLen==7) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), picArray.get(2), picArray.get(3),
	    				picArray.get(4), picArray.get(5), picArray.get(6), "0"});
	    	}
	    	else if(arrayLen==8) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), picArray.get(2), picArray.get(3),
	    				picArray.get(4), picArray.get(5), picArray.get(6), picArray.get(7), "0"});
	    	}
	    	else if(arrayLen==9) {	    		
	    		photoUploadTask.execute(new String[] { picArray.get(0), picArray.get(1), picArray.get(2), picArray.get(3),
	    				picArray.get(4), picArray.get(5), picArray.get(6), picArray.get(7), picArray.get(8), "0"});
	    	}
			
		} catch (Exception e) {
			// A failure before the task starts shows ACTION_FAILED, clears the flag and closes the
			// dialog. The Looper that the calling thread prepared lets the Toast be made there.
			Toast.makeText(TaskPhotoUploadDirPhotosActivity.this, 
					getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
					uploading = false;
					if (loadingDialog!=null) {
						loadingDialog.cancel();
					}
		}
	}	
	
	/**
	 * For a task target, opens TaskActivity with the ids and the position; appending "" to a null
	 * id yields the text "null". Any other target opens ProductTaskStepsSetActivity with no
	 * extras. In both cases finish() then closes this page.
	 */
	private void goToPage() {
		if (AppConst.TASK.equalsIgnoreCase(target)) {
			Bundle bundle = new Bundle();
		 	bundle.putString("pro_id", proId+"");		 	
		 	bundle.putString("order_id", orderId+"");
		 	bundle.putString("pos", pos);		 	
		 	Intent intent = new Intent(this, TaskActivity.class);
		 	intent.putExtras(bundle);
	        startActivity(intent);
		}
		else {
			Intent intent = new Intent(this, ProductTaskStepsSetActivity.class);
	        startActivity(intent);
		}
		finish();
	}
	
	
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {

		private List<String> resultSet = new ArrayList<String>();
		
		protected void onPreExecute() {
		}

		/**
		 * Runs on the AsyncTask's background thread. It returns the result code from
		 * MessageHelper, which onPostExecute receives on the UI thread.
		 */
		protected String doInBackground(String... picPaths) {
			// upload picture files, skipping the trailing marker argument
	    	List<File> files = new ArrayList<File>();
	    	// Stops one entry short of the end so that the "0" marker is skipped. Entries that are
	    	// not regular files, such as deleted files or directories, are left out.
	    	for(int j=0; j<picPaths.length-1; j++) {
	    		String path = picPaths[j];
				File file = new File(path);
				if(file.isFile()) {
	                files.add(file);
	            }
				
			}
			
	    	// Empty order id, product id and tag are left out, but udp_key is always sent; for
	    	// example, pos "3" gives "step3_image".
	    	Map<String, String> params = new HashMap<String, String>();
	    	if (!Utils.isNullOrEmpty(orderId)) {
	    		params.put("order_id", orderId);
	    	}
	    	if (!Utils.isNullOrEmpty(proId)) {
	    		params.put("pro_id", proId);	    		
	    	}
	    	if (!Utils.isNullOrEmpty(tag)) {
	    		params.put("tag", tag);	    		
	    	}
	    	params.put("udp_key", "step"+pos+"_image");
	    	addLoggedUser(params);	    	

			String path = "/app/uploaditemphotos";
			// The task target posts to the order-photos path; every other target, including null,
			// posts to the item-photos path.
			if(AppConst.TASK.equalsIgnoreCase(target)) {
				path = "/profile/orders/uploadorderphotos";
			}
			
			return (new MessageHelper(TaskPhotoUploadDirPhotosActivity.this))
				.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + path,
						files, params, resultSet);
	    }

	    /**
	     * Only the exact string "0" counts as success. A null or any other code takes the failure
	     * branch, which keeps the user on this page with the flag cleared so that they can try
	     * again.
	     */
	    protected void onPostExecute(String resultCode) {
	    	if("0".equals(resultCode)) {
	    		Toast.makeText(TaskPhotoUploadDirPhotosActivity.this, 
						getResources().getString(R.string.ACTION_SUCCEED_N_WAIT), Toast.LENGTH_SHORT).show();
				uploading = false;
				if (loadingDialog!=null) {
					loadingDialog.cancel();
				}
				goToPage();
	    		
	    	}
	    	else {
	    		Toast.makeText(TaskPhotoUploadDirPhotosActivity.this, 
						getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				uploading = false;
				if (loadingDialog!=null) {
					loadingDialog.cancel();
				}
	    	}
	    }
	}
	
}
