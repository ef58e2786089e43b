/*
 * Lists the device's JPEG and PNG images grouped by folder, and opens a folder's photos when its
 * tile is tapped. scanDirs checks read and write storage permission; if either is missing it asks
 * through a confirm dialog, and a grant runs scanDirs again. With permission it starts a media
 * scan, then queries MediaStore on a worker thread and fills mGruopMap with folder name to paths.
 * The worker posts SCAN_OK to mHandler, which builds one ImageBean per folder on the main thread
 * and sets the grid adapter. mDestroyed and onDestroy keep a late result from touching a closed
 * screen.
 */
package com.xyz.together.tweet;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.GroupAdapter;
import com.xyz.utils.ImageBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoUploadDirsActivity extends ActivityBase {
	private final Context context = this;

	private ImageView backBtnView;
	
	private TextView cancalBtnView;
	private LinearLayout tabBoxEmptyView;

	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
	
	private GridView mGroupGridView;
	/**
	 * The Message.what the worker sends when grouping is done; mHandler acts on no other value.
	 */
	private static final int SCAN_OK = 1;  
	private ProgressDialog mProgressDialog;  
	//activity已销毁后不再处理扫描结果
	private boolean mDestroyed = false;

	private GroupAdapter adapter;

	/**
	 * Folder name to image paths, newest first. The worker thread writes it, and the main thread
	 * reads it after SCAN_OK.
	 */
	private HashMap<String, List<String>> mGruopMap=new HashMap<String, List<String>>();  
	
	/**
	 * 所有的图片
	 */
	private List<ImageBean> list=new ArrayList<ImageBean>();  

	/**
	 * Ties the permission request made from the confirm dialog to its result.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2=7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dirs);  //设置1     

		backBtnView = (ImageView) this.findViewById(R.id.backBtn); // back big
		backBtnView.setOnClickListener(activityListener);

		cancalBtnView = (TextView) this.findViewById(R.id.cancalBtn);
		cancalBtnView.setOnClickListener(activityListener);


		mGroupGridView=(GridView) findViewById(R.id.main_grid); 

		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);

		tabBoxEmptyView = (LinearLayout) this.findViewById(R.id.tabBoxEmpty); // empty box
		tabEmptyView = (TextView) this.findViewById(R.id.tabEmpty); // empty

		scanDirs();

		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  

			@Override  
			public void onItemClick(AdapterView<?> parent, View view,  
									int position, long id) {  
				//获取到点击的文件夹下面的所有图片  
				List<String> childList=mGruopMap.get(list.get(position).getFolderName());  
				// The list is an ArrayList built by the worker, so the cast holds; subclasses pick
				// the target screen through dirPhotosIntent.
				Intent intent=dirPhotosIntent(); 
				
				intent.putStringArrayListExtra("data", (ArrayList<String>)childList);
				startActivity(intent);
			}  
		});  
	}

	/**
	 * The screen a tapped folder opens; the folder lists that extend this one open their own.
	 */
	protected Intent dirPhotosIntent() {
		return new Intent(context, PhotoUploadDirPhotosActivity.class);
	}

	@Override
	public void popupConfirmWindow(String hint){
		LayoutInflater inflater = LayoutInflater.from(context);
		View vDialog = inflater.inflate(R.layout.confirm_dialog_cc, null);
		
		TextView tipView=(TextView)vDialog.findViewById(R.id.tipText);
		// An empty hint leaves the layout's own tip text in place.
		if(!Utils.isNullOrEmpty(hint)) tipView.setText(hint);
		TextView action = (TextView) vDialog.findViewById(R.id.actCancel);
		action.setOnClickListener(confirmListener);
		action = (TextView) vDialog.findViewById(R.id.actConfirm);
		action.setOnClickListener(confirmListener);

		if (confirmDialogView == null) {
			confirmDialogView = new CommonDialog(context, vDialog);
		}
		confirmDialogView.show();
	}

	private View.OnClickListener confirmListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.actCancel == v.getId()) {
				// ***** cancel *****
				confirmDialogView.dismiss();
			}else if (R.id.actConfirm == v.getId()) {
				// ***** confirm *****
				confirmDialogView.dismiss();

				// Both storage permissions are asked for together, and the answer returns to
				// onRequestPermissionsResult under this request code.
				ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
			}
		}
	};

	private void scanDirs(){
		// 检查是否获得了权限（Android6.0运行时权限）
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// 没有获得授权，提示用户授权
			String hint=context.getResources().getString(R.string.read_write_pic_storage_hint);
			
			popupConfirmWindow(hint);
			
			
		} else {
			// getImages queries MediaStore without waiting for this scan, whose completion
			// callback does nothing.
			allScan();

			getImages();
		}
	}

	/**
	 * 最简单的刷新指定目录,参数可以使单个图片，也可以是文件夹
	 */
	private void  allScan(){
		// 最简单的刷新指定目录,参数可以使单个图片，也可以是文件夹
		MediaScannerConnection.scanFile(this,
				new String[]{Environment.getExternalStorageDirectory().toString()},null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String s, Uri uri) {

					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE2) {
			// Only the first result is checked, which is the write permission since it comes first
			// in the requested array. A denial shows a toast and stops.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				scanDirs();

			} else {
				Toast.makeText(context, "你已拒绝操作", Toast.LENGTH_SHORT).show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void getImages() {
		//显示进度条  
		mProgressDialog = ProgressDialog.show(this, null, "正在加载..."); 
		
		new Thread(new Runnable() {  

			@Override  
			public void run() { 
				// Matches any of three MIME types, newest modification first, so each folder's
				// list fills in that order.
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  
				ContentResolver mContentResolver = context.getContentResolver();  
				//只查询jpeg和png的图片  
				Cursor mCursor = mContentResolver.query(mImageUri, null, 
						MediaStore.Images.Media.MIME_TYPE + "=? or " 
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "+MediaStore.Images.Media.MIME_TYPE + "=?", 
						new String[] { "image/jpeg","image/jpg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED+" DESC");  

				if(mCursor==null){  
					return;  
				}  

				// Each path is grouped by its parent directory's name alone, so same-named
				// directories in different places share one group.
				while (mCursor.moveToNext()) {  
					//获取图片的路径  
					String path = mCursor.getString(mCursor  
													.getColumnIndex(MediaStore.Images.Media.DATA));  
					//获取该图片的父路径名  
					String parentName = new File(path).getParentFile().getName();  
					//切换UI需要在主线程做，所以使用handler  
					//根据父路径名将图片放入到mGruopMap中  
					if (!mGruopMap.containsKey(parentName)) {  
						// A new list always starts with one path, which subGroupOfImage relies on
						// when it reads element 0.
						List<String> childList = new ArrayList<String>();  
						childList.add(path);  
						mGruopMap.put(parentName, childList);  
					} else {  
						mGruopMap.get(parentName).add(path);  
					}  
				}  
				//通知Handler扫描图片完成  
				mHandler.sendEmptyMessage(SCAN_OK);  
				mCursor.close();  
			}
		}).start(); 
	} 

	//执行handler  
	private Handler mHandler=new Handler(){  
		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  
			//获取完数据后进行适配  
			if(msg.what==SCAN_OK && !mDestroyed){  
				mProgressDialog.dismiss();  
				// Assigning the field keeps item clicks on the same list the adapter shows. A null
				// result from an empty map shows the empty box.
				adapter=new GroupAdapter(context, list=subGroupOfImage(mGruopMap), mGroupGridView);  
				mGroupGridView.setAdapter(adapter);  
				if(list == null||list.size()==0){
					tabBoxEmptyView.setVisibility(View.VISIBLE);
				}else{
					tabBoxEmptyView.setVisibility(View.GONE);
				}
			}  
		};   
	}; 
	
	private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGruopMap){  
		// An empty map gives null rather than an empty list, and the handler treats both alike.
		if(mGruopMap.size()==0){  
			return null;  
		}  
		List<ImageBean> list=new ArrayList<ImageBean>();  
		// Folder order follows HashMap iteration, not dates. Element 0 is each folder's newest
		// image because of the descending query, so a folder holding [b.jpg, a.jpg] shows b.jpg
		// with count 2.
		Iterator<Map.Entry<String, List<String>>> it = mGruopMap.entrySet().iterator();  
		while(it.hasNext()){  
			Map.Entry<String, List<String>> entry=it.next();  
			ImageBean mImageBean=new ImageBean();  
			String key = entry.getKey();  
			List<String> value = entry.getValue();  

			mImageBean.setFolderName(key); 
			mImageBean.setImageCounts(value.size()); 
			mImageBean.setTopImagePath(value.get(0));//获取该组的第一张图片  

			list.add(mImageBean);  
		}  
		return  list;  

	}  

	@Override
	protected void onDestroy() {
		// The flag and the cleared message queue make any SCAN_OK do nothing from now on. The
		// progress dialog is dismissed here because the handler will no longer do it.
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( R.id.backBtn == v.getId() || R.id.cancalBtn == v.getId()) {
				// *** BACK ***
				back();

			}
		}
	};
}
