/*
 * Shows the image paths handed over from the folder screen in a grid, lets the user pick some, and
 * uploads them for an order. onCreate keeps only paths whose files still exist and gives them to
 * OrderPhotoChildAdapter; the finish button refuses an empty selection and calls uploadPhotos. A
 * worker thread reads the selected positions, builds a PhotoUploadTask and starts it, and the task
 * posts the files with the order id, update key and logged-in user fields to the web service. The
 * uploading flag and loadingDialog are shared across these steps: they are set when the upload
 * starts and cleared when the task reports back or the start-up throws, and a success closes the
 * screen.
 */
package com.xyz.together.profile.order;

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

import com.xyz.adapter.OrderPhotoChildAdapter;
import com.xyz.app.constant.LesConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoUploadDirPhotosActivity extends ActivityBase {
	/**
	 * The activity itself is the Context for toasts and the loading dialog, including calls made
	 * from the worker thread and the inner task.
	 */
	private final Context context = PhotoUploadDirPhotosActivity.this;
	
    private ImageView backBtnView;
    private TextView pageTitleView;
    private TextView finishBtnView;

    /********************BEGIN:图片分类排列**********************************/
    // 定义GridView控件
    private GridView mGridView;
    /**
     * Holds the grid's paths and the user's selection as positions into list; getSelectItems and
     * getItem are read by the finish button and by the upload thread.
     */
    private OrderPhotoChildAdapter adapter;
    // 获取资源的数组
    private List<String> list = new ArrayList<String>();
	/********************END:图片分类排列**********************************/
    private String orderId;
    /**
     * Like orderId, this is read from the launching intent with null as the fallback value; it
     * picks the page title and is sent with the upload.
     */
    private String updateKey;
    
    // 定义视图点击监听器
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) { // 操作取消
                back();
            } else if (R.id.finishBtn == v.getId()) { // 操作完成
            	// An empty selection only shows a notice, and no thread, dialog or task is
            	// started.
            	if (adapter.getSelectItems().size() == 0) {
            		Toast.makeText(context, getResources().getString(R.string.empty_images_notice), Toast.LENGTH_SHORT).show();
            		return;
            	}
            	uploadPhotos();
            }
        }
    };
    
    public Dialog loadingDialog;
    /**
     * Guards uploadPhotos against a second tap while a task is in flight; it is set on the main
     * thread after the worker starts and reset by onPostExecute or by the worker's catch block.
     */
    boolean uploading = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置画面
        setContentView(R.layout.activity_photo_upload_dir_photos);
        
        // 初始化外部参数
        Intent intent = this.getIntent();
        
        if (null != intent) {
        	orderId = com.xyz.assistant.Utils.toStringValue(intent.getStringExtra("order_id"), null);
        	updateKey = com.xyz.assistant.Utils.toStringValue(intent.getStringExtra("upd_key"), null);
        }
        
        // 取消按钮
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        // 页面标题
        pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
        // The literal is the receiver, so the comparison is case-insensitive and safe on a null
        // key; an unknown or null key leaves the layout's default title.
        if ("payed_certification".equalsIgnoreCase(updateKey)){
        	pageTitleView.setText(getResources().getString(R.string.upload_payed_cert));
        }else if ("transfered_certification".equalsIgnoreCase(updateKey)){
        	pageTitleView.setText(getResources().getString(R.string.upload_transfered_cert));
        }else if ("plat_fee_payed_certification".equalsIgnoreCase(updateKey)){
        	pageTitleView.setText(getResources().getString(R.string.upload_plat_fee_payed_cert));
        }
        // 完成按钮
        finishBtnView = (TextView) this.findViewById(R.id.finishBtn);
        finishBtnView.setOnClickListener(activityListener);
        
        /********************BEGIN:图片分类排列**********************************/
        // 初始化控件
        mGridView = (GridView) findViewById(R.id.child_grid);
		// 获取文件夹内的图片路径
        List<String> childList = getIntent().getStringArrayListExtra("data");
        
        // Paths whose file no longer exists are dropped, so grid positions index only existing
        // files; for example, three paths with one deleted give a list of two.
        if (null != childList && childList.size() > 0) {
			for (String str : childList) {
				File file = new File(str);
				if (file.exists()) {
					list.add(str);
				}
			}
		}
        
        /** 初始化数据 */
        adapter = new OrderPhotoChildAdapter(PhotoUploadDirPhotosActivity.this, list, mGridView);
        mGridView.setAdapter(adapter);
        /********************END:图片分类排列**********************************/
        
        if (null == list || list.size() == 0) { // 未获取到相册图片
        	// Reached when no extra was passed or none of its paths exist; the screen stays open
        	// with an empty grid.
        	Toast.makeText(this, getResources().getString(R.string.noData), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * 图片上传
     */
    private void uploadPhotos(){
    	// Only the first tap starts an upload: the worker is started first, then the dialog is
    	// shown and the flag is set, so later taps fall through until the flag is reset.
    	if (uploading == false){
    		// 上传
			uploadPhotosRunnable();
    		// 上传开始状态
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.UPLOADING));
			loadingDialog.show();
			uploading = true;
    	}
    }

    protected void uploadPhotosRunnable() {
		try {
			// Looper.prepare gives this worker a looper so that AsyncTask.execute and
			// Toast.makeText can be called from it. The looper is quit before Looper.loop, so the
			// thread ends after the task is handed off.
			Thread thread = new Thread() {
				public void run() {
					Looper.prepare();
					uploadPickedPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
	 * 上传选择相片
	 * 
	 */
    private void uploadPickedPhotos(){
    	try {
    		// Selected grid positions are turned into file paths through the adapter, in the order
    		// getSelectItems returns them.
    		List<String> pickedImageList = new ArrayList<String>();
			// 获取图片信息
			List<Integer> pickedItems = adapter.getSelectItems();
			if (pickedItems.size() > 0) {
				for (Integer pickedItem : pickedItems) {
					String fileUrl = adapter.getItem(pickedItem).toString();
					pickedImageList.add(fileUrl);
				}
			}
			// 上传任务
        	PhotoUploadTask photoUploadTask = new PhotoUploadTask();
        	
			// Only 1 to 9 picks are sent; each call passes the paths and then a trailing "0". Finish
			// refuses 0 picks and the adapter allows at most 9, so a task always runs.
			int pickedSize= pickedImageList.size();
			
			if (pickedSize == 1){
				photoUploadTask.execute(pickedImageList.get(0), "0");
			} else if (pickedSize == 2){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), "0");
			} else if (pickedSize == 3){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), pickedImageList.get(2), "0");
			} else if (pickedSize == 4){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), pickedImageList.get(2), pickedImageList.get(3), "0");
			} else if (pickedSize == 5){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), pickedImageList.get(2), pickedImageList.get(3), pickedImageList.get(4), "0");
			} else if (pickedSize == 6){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), pickedImageList.get(2), pickedImageList.get(3), pickedImageList.get(4), pickedImageList.get(5), "0");
			} else if (pickedSize == 7){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), pickedImageList.get(2), pickedImageList.get(3), pickedImageList.get(4), pickedImageList.get(5), pickedImageList.get(6), "0");
			} else if (pickedSize == 8){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), pickedImageList.get(2), pickedImageList.get(3), pickedImageList.get(4), pickedImageList.get(5), pickedImageList.get(6), pickedImageList.get(7), "0");
			} else if (pickedSize == 9){
				photoUploadTask.execute(pickedImageList.get(0), pickedImageList.get(1), pickedImageList.get(2), pickedImageList.get(3), pickedImageList.get(4), pickedImageList.get(5), pickedImageList.get(6), pickedImageList.get(7), pickedImageList.get(8), "0");
			}
		} catch (Exception e) {
			// This runs on the worker thread, which has a prepared looper, so the Toast can be
			// made here; the flag and dialog are reset so the user can try again.
			Toast.makeText(PhotoUploadDirPhotosActivity.this, getResources().getString(R.string.ACTION_FAILED),  Toast.LENGTH_SHORT).show();
			
			uploading = false;
			if (loadingDialog != null){
				loadingDialog.cancel();
			}
		}
    }
    
    /**
	 * 异步上传图片
	 * 
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Passed to sendParamsPosts on each run; this class does not read it afterwards.
		 */
		private List<String> resultSet = new ArrayList<String>();

		public PhotoUploadTask() {
		}

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			
			List<File> files = new ArrayList<File>();   
			// The loop stops one short of params.length to skip the trailing "0" added by
			// uploadPickedPhotos; for example, ("a.jpg", "b.jpg", "0") yields files a and b. Paths
			// that are not regular files are left out.
			for (int i = 0; i < params.length - 1; i++){
				String filePath = params[i];
				File file = new File(filePath);
				if (file.isFile()){
					files.add(file);
				}
			}
			
			// Form fields sent with the files: the order id and update key from the intent, then
			// whatever addLoggedUser adds.
			Map<String, String> prop = new HashMap<String, String>();
			prop.put("order_id", orderId);
			prop.put("udp_key", updateKey);
			// 追加登录用户的信息
			addLoggedUser(prop);
			
			// 上传文件
			String webServiceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/orders/uploadorderphotos";
			// This blocking network call runs on the task's background thread; its returned string
			// is what onPostExecute compares with "0".
			result = new MessageHelper(PhotoUploadDirPhotosActivity.this).sendParamsPosts(webServiceUrl, files, prop, resultSet);
			
			return result;
		}

		@Override
		protected void onPostExecute(String errorCode) {
			String isSucceed = "0";
			// Only the exact string "0" counts as success; any other code, including null, shows
			// the failure toast and keeps the screen open so the selection can be sent again.
			if (isSucceed.equals(errorCode)) {
				Toast.makeText(
						PhotoUploadDirPhotosActivity.this,
						getResources().getString(R.string.ACTION_SUCCEED_N_WAIT),
						Toast.LENGTH_SHORT).show();
				
				uploading = false;
				if (loadingDialog != null){
					loadingDialog.cancel();
				}
				// 返回父画面
				finish();
			} else {
				Toast.makeText(
						PhotoUploadDirPhotosActivity.this,
						getResources().getString(R.string.DATA_POSTING_FAILED),
						Toast.LENGTH_SHORT).show();
				
				uploading = false;
				if (loadingDialog != null){
					loadingDialog.cancel();
				}
			}
		}

	}
}
