/*
 * Shows the device's mp4 and avi videos in a grid grouped by folder, and opens a folder's videos
 * when its cell is tapped. onCreate calls scanDirs, which either asks for storage write permission
 * or asks the media scanner to scan external storage and then starts getVideos. If permission is
 * granted later, onRequestPermissionsResult calls scanDirs again. getVideos fills mGroupMap on a
 * worker thread and posts SCAN_OK to mHandler. On the main thread, mHandler turns the map into
 * VideoBean summaries with subGroupOfVideo and binds them to the grid. onDestroy sets mDestroyed
 * and drops pending messages so a late scan result is ignored.
 */
package com.xyz.together.tag;

import android.Manifest;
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
	
	private final Context context = this;
	
	//视频扫描完成的消息
	private static final int SCAN_OK = 1;
	//按文件夹名分组的视频路径
	private HashMap<String, List<String>> mGroupMap = new HashMap<>();
	private ProgressDialog mProgressDialog;
	//activity已销毁后不再处理扫描结果
	private boolean mDestroyed = false;
	
	/**
	 * Replaced by mHandler with one bean per folder; its indexes match grid positions, which the
	 * item click relies on.
	 */
	private List<VideoBean> list = new ArrayList<>();
	private GridView mGroupGridView;
	private GroupVideoAdapter adapter;
	
	private RelativeLayout backBtnBoxView;
	private ImageView tabEmptyIconView;
	private LinearLayout tabBoxEmptyView;
	private TextView tabEmptyView;
	//activity控件事件监听
	private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	if(R.id.backBtnBox==view.getId()){
        		back();
        	}
			else if (R.id.refreshBtn == view.getId()) {
				reloadPage();
			}
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_video_upload_dirs);
        
        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		mGroupGridView = (GridView) findViewById(R.id.main_grid);
		tabEmptyIconView = (ImageView)findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = (LinearLayout)findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView)findViewById(R.id.tabEmpty);
		
		scanDirs();
		
		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped bean's folder name keys back into mGroupMap to fetch that folder's
				// full list of video paths.
				List<String> childList = mGroupMap.get(list.get(position).getFolderName());

				Intent mIntent = new Intent(context, VideoUploadDirItemsActivity.class);
				// The cast holds because getVideos only stores ArrayList instances in the map.
				mIntent.putStringArrayListExtra("data", (ArrayList<String>) childList);
				startActivity(mIntent);
				
			}
		});
    }
    
	private void scanDirs() {
         // Without the permission, the request's answer arrives in onRequestPermissionsResult,
         // which retries this method on grant.
         if (ContextCompat.checkSelfPermission(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED) {            
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
            }else{
            	allScan();
            	getVideos();
            }
	}
    
    
    /**
     * Request code matched in onRequestPermissionsResult to recognise this permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
    
    private void allScan(){
    	// The completion listener is empty, so the scan is not awaited; getVideos queries
    	// MediaStore right after, whether or not the scan has finished.
    	File storageDir = Environment.getExternalStorageDirectory();
        String[] paths = { storageDir.toString()};
	    MediaScannerConnection.scanFile(this, paths, null,
	            new MediaScannerConnection.OnScanCompletedListener() {
	                public void onScanCompleted(String path, Uri uri) {
	                }
	            });
    }
    
    
    
    //检查权限后的回调
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_CALL_PHONE2:
            // grantResults can be empty if the request was interrupted; only a granted first entry
            // retries scanDirs, which then passes the check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	scanDirs();
            } else {
               Toast.makeText(context,"你已拒绝操作", Toast.LENGTH_SHORT).show();
            }
            break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    
    

    /**
     * 利用ContentProvider扫描手机中的视频，此方法耗时操作，故放在子线程中完成
     */
    private void getVideos() {
		//显示进度条
		 mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
    	
    	new Thread(new Runnable() {
    		
			@Override
			public void run() {
				Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				//查询
				ContentResolver mContentResolver = context.getContentResolver();
				// Matches either MIME type, newest modified first, so the first path added to each
				// folder's list is its most recently modified video.
				Cursor mCursor = mContentResolver.query(mVideoUri, null,
						MediaStore.Video.Media.MIME_TYPE + "=? or "
								+ MediaStore.Video.Media.MIME_TYPE + "=?",
						new String[] { "video/mp4", "video/avi" }, MediaStore.Video.Media.DATE_MODIFIED+" DESC");
				
				// Returns without sending SCAN_OK, so the progress dialog stays shown.
				if(mCursor == null){
					return ; 
				}
				//遍历 的到所有视频文件
				while(mCursor.moveToNext()){
					//获取当期视频的路径
					String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
					File parentFile = new File(path).getParentFile();
					String parentName = parentFile.getName();
					
					//根据父路径名将视频放入到mGroupMap中
					if(!mGroupMap.containsKey(parentName)){
						
						List<String> childList = new ArrayList<String>();
						childList.add(path);
						mGroupMap.put(parentName,childList);
					}
					else{
						mGroupMap.get(parentName).add(path);
					}
				}
				
				// Posted once the cursor is exhausted, so mGroupMap is complete when the handler
				// reads it.
				mHandler.sendEmptyMessage(SCAN_OK);
				mCursor.close();
			}
		}).start();
	}
    
    /**
     * 完成相应变量的初始化工作和临时数据处理
     */
    private List<VideoBean> subGroupOfVideo(HashMap<String, List<String>> mGroupMap){
    	// An empty map yields null rather than an empty list; the handler shows the empty box for
    	// either.
    	if(mGroupMap.size() == 0){
    		return null;
    	}
    	List<VideoBean> list = new ArrayList<VideoBean>();
    	Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet().iterator();
    	while(it.hasNext()){
    		Map.Entry<String, List<String>> entry = it.next();
    		VideoBean mVideoBean = new VideoBean();
    		String key = entry.getKey();
    		List<String> value = entry.getValue();

    		mVideoBean.setFolderName(key);
    		mVideoBean.setVideoCounts(value.size());
    		// Index 0 always exists because each list is created holding one path, and by the
    		// query order it is the newest video.
    		mVideoBean.setTopVideoPath(value.get(0));//获取该组的第一个视频
    		
    		list.add(mVideoBean);
    	}
    	
    	return list;
    }
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// Skips the result if the activity was destroyed while the worker thread was running.
    		if(msg.what == SCAN_OK && !mDestroyed){
    			//关闭进度条
    			mProgressDialog.dismiss();
    			
    			// The assignment inside the argument also updates the list field, which the grid's
    			// item click indexes into.
    			adapter = new GroupVideoAdapter(context, list 
    					= subGroupOfVideo(mGroupMap), mGroupGridView);
    			mGroupGridView.setAdapter(adapter); 
    			if(list==null || list.size()==0){
    				tabBoxEmptyView.setVisibility(View.VISIBLE);
    			}
    			else{
    				tabBoxEmptyView.setVisibility(View.GONE);
    			}
    		}
    	}
    };
    
    @Override
    protected void onDestroy() {
    	mDestroyed = true;
    	// Removes a SCAN_OK that may already be queued so it is not handled after destruction.
    	mHandler.removeCallbacksAndMessages(null);
    	if(mProgressDialog != null && mProgressDialog.isShowing()){
    		mProgressDialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void reloadPage() {
		// Starts a fresh instance of this activity, which scans again from onCreate; this instance
		// is not finished here.
		Intent intent = new Intent(context, VideoUploadDirsActivity.class);
		startActivity(intent);
	}
    
}
