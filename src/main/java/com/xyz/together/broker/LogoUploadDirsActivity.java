/*
 * Lists the device's JPEG and PNG images grouped by folder and lets the user either open a folder
 * or take a new photo to upload as a broker logo. scanDirs checks storage permission, asks the
 * media scanner to rescan external storage, and starts getImages. getImages queries MediaStore on
 * a worker thread into mGruopMap, and the handler then turns that map into ImageBean rows for the
 * grid. Tapping a folder passes its paths and biz_id to LogoUploadDirPhotosActivity. The camera
 * path writes the returned bitmap to currentPhotoPath and uploads it through a
 * thread-plus-AsyncTask sequence, which opens BrokerAccountActivity on a "0" reply.
 */
package com.xyz.together.broker;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.GroupAdapter;
import com.xyz.utils.ImageBean;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogoUploadDirsActivity extends ActivityBase {
	
	/**
	 * Parsed from the "biz_id" extra. A value of 0 makes onCreate show a parameter error toast and
	 * call back().
	 */
	private long bizId; 
	/**
	 * Set by createImageFile when the camera is launched. onActivityResult writes the captured
	 * JPEG there, or deletes the file on cancel, and uploadPhotos sends it.
	 */
	private String currentPhotoPath;
	private ImageView backBtnView;
	private TextView cancalBtnView,cameraBtnView;
	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
	private GroupAdapter adapter;
	private GridView mGroupGridView;
	private Bitmap myBitmap;
	/**
	 * JPEG bytes of the last captured bitmap, which are written to currentPhotoPath.
	 */
	private byte[] mContent;  //byte数据
	private ProgressDialog mProgressDialog;
	/**
	 * Request code that onRequestPermissionsResult matches before retrying the scan.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	/**
	 * Handler message code. It shares the value 1 with TAKE_PHOTO_REQUEST without clashing,
	 * because one is a message what and the other an activity request code.
	 */
	private static final int SCAN_OK = 1;
	/**
	 * Maps a folder name to its image paths. The worker in getImages fills it and the handler
	 * reads it after SCAN_OK; each list keeps the query's newest-first order.
	 */
	private HashMap<String, List<String>> mGruopMap = new HashMap<String,  List<String>>();
	/**
	 * Grid rows, replaced in the handler. onItemClick looks up mGruopMap through the folder name
	 * at the tapped position.
	 */
	private List<ImageBean> list = new ArrayList<ImageBean>();
	private static final int TAKE_PHOTO_REQUEST=1;//启动相机的标志。

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uphoto_upload_dirs);
	    
	    Bundle bundle = getIntent().getExtras();
	    if(bundle!=null) this.bizId=Utils.toLongValue(bundle.getString("biz_id"),0L);
	    
        if(bizId==0){
			Toast.makeText(LogoUploadDirsActivity.this,getResources().getString(R.string.param_error),
					Toast.LENGTH_SHORT).show();
			
	    	back();
        }  
	    backBtnView=(ImageView)findViewById(R.id.backBtn);
	    backBtnView.setOnClickListener(activityListener);
		
		this.cancalBtnView=(TextView)findViewById(R.id.cancalBtn);
		this.cancalBtnView.setOnClickListener(activityListener);
			
		this.cameraBtnView=(TextView)findViewById(R.id.cameraBtn);
		this.cameraBtnView.setOnClickListener(activityListener);
				
		mGroupGridView = (GridView) findViewById(R.id.main_grid);
		
		this.tabEmptyIconView=(ImageView)findViewById(R.id.tabEmptyIcon);
		this.tabEmptyIconView.setOnClickListener(activityListener);
		
		this.tabBoxEmptyView=(LinearLayout)findViewById(R.id.tabBoxEmpty);
		this.tabEmptyView=(TextView)findViewById(R.id.tabEmpty);

		scanDirs();
		
		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				 // position indexes list, which is the same list given to GroupAdapter, so the
				 // tapped cell maps to its own folder's paths.
				 List<String>  childList=mGruopMap.get(list.get(position).getFolderName());

				 Bundle bundle = new Bundle();
				 bundle.putString("biz_id", ""+bizId);

				 Intent childIntent=new Intent(LogoUploadDirsActivity.this,LogoUploadDirPhotosActivity.class);
				 // The cast holds because getImages builds every group as an ArrayList.
				 childIntent.putStringArrayListExtra("data", (ArrayList<String>) childList);
				 childIntent.putExtras(bundle);
				 startActivity(childIntent);
				 
			}
		});
	}
    
	private void scanDirs() {
		// Without storage permission only the request is made; onRequestPermissionsResult
		// scans again once it is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
		} else {
			allScan();
			getImages();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a grant for this request code retries the scan. A denial leaves the grid unset.
		if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE2 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			scanDirs();
		}
	}

	private void allScan() {
		// The scan runs asynchronously and the callback is empty, so getImages does not wait for
		// it; the query reads whatever MediaStore holds at that moment.
		MediaScannerConnection.scanFile(this, new String[]{
				Environment.getExternalStorageDirectory().toString()}, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}

	private void getImages()
	{
		// Dismissed by the handler when SCAN_OK arrives.
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = LogoUploadDirsActivity.this.getContentResolver();
				// Three MIME types are accepted. DATE_MODIFIED DESC puts the most recently
				// modified image first in each group.
				Cursor cursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
								new String[] { "image/jpeg", "image/jpg", "image/png" },
								MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				
				if(cursor == null)
					return;
				
				while (cursor.moveToNext())
				{
					String path = cursor.getString(cursor
									.getColumnIndex(MediaStore.Images.Media.DATA));
					
					File parentFile = new File(path).getParentFile();
					
					// Groups are keyed by the folder name alone, so images in /a/Camera and
					// /b/Camera land in one list.
					String dirName = parentFile.getName();
					
					if(!mGruopMap.containsKey(dirName))
					{
						List<String> childList = new ArrayList<String>();
						childList.add(path);
						mGruopMap.put(dirName, childList);
					}else
					{
						mGruopMap.get(dirName).add(path);
					}
				}
				// Sent after the loop, so the map is complete when the handler reads it.
				mHandler.sendEmptyMessage(SCAN_OK);
				
				cursor.close();
			}
		}).start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread, so the grid is updated there.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{	
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				case SCAN_OK:
						mProgressDialog.dismiss();
						// subGroupOfImage returns null when no images were found. That null
						// becomes list and makes the empty box visible.
						adapter = new GroupAdapter(LogoUploadDirsActivity.this, (list = subGroupOfImage(mGruopMap)),
														mGroupGridView);
						mGroupGridView.setAdapter(adapter);
						if(list == null || list.size() == 0)
							tabBoxEmptyView.setVisibility(View.VISIBLE);
						else
							tabBoxEmptyView.setVisibility(View.GONE);
					break;
				
			}
		};
	};
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Back and cancel both leave the screen. Any other view is ignored, including the
			// empty-state icon that also uses this listener.
			if(R.id.backBtn==v.getId()||R.id.cancalBtn==v.getId()){
		    	back();
		    }
			else if(R.id.cameraBtn==v.getId()){
		    	takePhoto();
		    }
			else{
				return;
			} 
		}
	};

	/**
	 * 组装分组界面GridView的数据源，因为我们扫描手机的时候将图片信息放在HashMap中
	 * 所以需要遍历HashMap将数据组装成List
	 * 
	 * @param mGruopMap
	 * @return
	 */
	private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGruopMap){
		// An empty map yields null rather than an empty list, and the handler treats both as
		// empty.
		if(mGruopMap.size() == 0){
			return null;
		}
		List<ImageBean> list = new ArrayList<ImageBean>();
		
		// HashMap iteration order is unspecified, so folders appear in no fixed order.
		Iterator<Map.Entry<String, List<String>>> it = mGruopMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, List<String>> entry = it.next();
			ImageBean mImageBean = new ImageBean();
			String key = entry.getKey();
			List<String> value = entry.getValue();
			
			mImageBean.setFolderName(key);
			mImageBean.setImageCounts(value.size());
			// Every group list was created with one path, so index 0 exists. It is the most
			// recently modified image in that folder.
			mImageBean.setTopImagePath(value.get(0));//获取该组的第一张图片
			
			list.add(mImageBean);
		}
		
		return list;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) 
        {
        	 case TAKE_PHOTO_REQUEST:
         	
         		// On cancel, the reserved path is passed to deleteTempFile and nothing is
         		// uploaded.
         		if (resultCode != RESULT_OK)
				 {
         			PictureUtil.deleteTempFile(currentPhotoPath);
         			break;
				 }
         	
				OutputStream os;
				try
				{
					// Without EXTRA_OUTPUT the camera returns its picture as the "data" bitmap
					// extra, which is re-encoded here at JPEG quality 100.
					myBitmap = (Bitmap) data.getExtras().get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					
					mContent = baos.toByteArray();
					
					os = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
					os.write(mContent);
					os.close();
					
					// The upload starts only after the file is written and closed. Any exception
					// above is printed and skips the upload.
					uploadPhotosRunnable();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
            
                break;
        }
	}
	
	private void takePhoto(){
		
		Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		startActivityForResult(intent, TAKE_PHOTO_REQUEST);
		
		try {
			// Runs right after the camera is started. It only computes currentPhotoPath; the file
			// itself is written in onActivityResult.
			createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Names the file photo_ plus a yyyyMMdd_HHmmss timestamp plus .jpg inside
	 * PictureUtil.getAlbumDir(), so two photos taken in the same second get the same path. The
	 * File is returned without being created on disk.
	 */
	@Override
	protected File createImageFile() throws IOException{
		//创建新图片文件，但不产生URI。
		String timeStamp=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName="photo_"+timeStamp+".jpg";
		File storageDir=PictureUtil.getAlbumDir();
		File image=new File(storageDir,imageFileName);
		currentPhotoPath=image.getAbsolutePath();
		
		return image;
	}
	
	/**
	 * A worker thread with a prepared Looper runs uploadPhotos, then quits the looper so that
	 * Looper.loop() returns at once and the thread ends. The progress dialog is shown on the
	 * calling thread.
	 */
	private void uploadPhotosRunnable() {
		try {
			new Thread() {
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
	}

	private void uploadPhotos(){
		try{
			PhotoUploadTask uploadTask = new PhotoUploadTask();

			List<String> sData=new ArrayList<>();
			sData.add(currentPhotoPath);
			// sData holds only currentPhotoPath, so Size is always 1 and the first branch runs.
			// Each branch appends "0" as a last argument, which doInBackground drops.
			int Size = sData.size();
			if (Size ==1) {
				uploadTask.execute(new String[] {	sData.get(0),
						"0"
				});
			} else if (Size ==2) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						"0"
				});
			} else if (Size ==3) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						sData.get(2),
						"0"
				});
			} else if (Size ==4) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						sData.get(2),
						sData.get(3),
						"0"
				});
			} else if (Size ==5) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						sData.get(2),
						sData.get(3),
						sData.get(4),
						"0"
				});
			} else if (Size ==6) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						sData.get(2),
						sData.get(3),
						sData.get(4),
						sData.get(5),
						"0"
				});
			} else if (Size ==7) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						sData.get(2),
						sData.get(3),
						sData.get(4),
						sData.get(5),
						sData.get(6),
						"0"
				});
			} else if (Size ==8) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						sData.get(2),
						sData.get(3),
						sData.get(4),
						sData.get(5),
						sData.get(6),
						sData.get(7),
						"0"
				});
			} else if (Size ==9) {
				uploadTask.execute(new String[] {	sData.get(0),
						sData.get(1),
						sData.get(2),
						sData.get(3),
						sData.get(4),
						sData.get(5),
						sData.get(6),
						sData.get(7),
						sData.get(8),
						"0"
				});
			}
		}catch(Exception e){
			// Exceptions while creating or starting the task become a toast instead of escaping
			// the worker thread.
			Toast.makeText(this,getResources().getString(R.string.ACTION_FAILED),Toast.LENGTH_SHORT).show();
		}
	}

	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		private List<String> resultSet=new ArrayList<>();
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... sData) {
			// The loop stops one short of the end to skip the "0". For example, for [path, "0"]
			// only index 0 is checked, and it is kept only if it is a regular file, so a path with
			// no file behind it is left out.
			List<File> files=new ArrayList<>();
			//最后一个值是“0”，去掉。
			for (int s=0;s<sData.length-1;s++) {
				String fileName=sData[s];
				File file=new File(fileName);
				if(file.isFile()) {
					files.add(file);
				}
			}
			// params start empty and receive only the fields that the inherited addLoggedUser
			// adds.
			Map<String,String> params=new HashMap<String,String>();

			addLoggedUser(params);

			MessageHelper msgHelper=new MessageHelper(LogoUploadDirsActivity.this);

			return msgHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT+"/sh/uplbrokerlogo", files, params, resultSet);
		}

		@Override
		protected void onPostExecute(String result) {
			// 需要用主线程显示下传的结果。
			if("0".equals(result)){
				// On "0" the biz_id read in onCreate goes to BrokerAccountActivity and this screen
				// finishes. Any other reply, including null, shows a toast and dismisses the
				// dialog.
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);

				Intent detailIntent = new Intent(LogoUploadDirsActivity.this,BrokerAccountActivity.class);
				detailIntent.putExtras(bundle);
				startActivity(detailIntent);
				finish();
			} else {
				Toast.makeText(LogoUploadDirsActivity.this,getResources().getString(R.string.PIC_UPLOADING_FAILED)
						,Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}
}
