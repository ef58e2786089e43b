/*
 * Lists the device's JPEG and PNG images grouped by folder so the user can pick a folder to upload
 * order photos from. onCreate reads the order id and update key, sets the title, and calls
 * scanDirs, which asks for the storage permission first and, once it is held, starts a media scan
 * and a background MediaStore query. The query fills mGruopMap from folder name to image paths and
 * posts SCAN_OK; the handler on the main thread turns the map into ImageBean rows for GroupAdapter
 * and toggles the empty view. Tapping a folder starts PhotoUploadDirPhotosActivity with that
 * folder's paths and the order extras, then closes this screen.
 */
package com.xyz.together.profile.order;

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

@SuppressWarnings("deprecation")
public class PhotoUploadDirsActivity extends ActivityBase {
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult to
     * rerun scanDirs.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
    private ImageView backBtnView;
    private TextView pageTitleView;

    /********************BEGIN:图片文件夹分类排列**********************************/
    // 定义GridView控件
    private GridView mGroupGridView;
    // Handler 
    private static final int SCAN_OK = 1;
    // ProgressDialog控件
    private ProgressDialog mProgressDialog;
    // 对应文件的名称和图片的映射
    private HashMap<String, List<String>> mGruopMap = new HashMap<String, List<String>>();
    // 封装（图片、文件夹的名称）实体的集合
    private List<ImageBean> list = new ArrayList<ImageBean>();
    private TextView cancalBtnView;
    // Adapter适配器的封装
    private GroupAdapter adapter;
	/********************END:图片文件夹分类排列**********************************/
    private String orderId;
    /**
     * Read with an empty-string fallback, then forwarded unchanged to the photo screen along with
     * orderId.
     */
    private String updateKey;

	// 空页面
	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
    
    // 定义视图点击监听器
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId() || R.id.cancalBtn == v.getId()){ // 操作取消
                back();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置画面
        setContentView(R.layout.activity_photo_upload_dirs);
        
        // 初始化外部参数
        Intent intent = this.getIntent();
        
        if (null != intent) {
        	orderId = com.xyz.assistant.Utils.toStringValue(intent.getStringExtra("order_id"), "");
        	updateKey = com.xyz.assistant.Utils.toStringValue(intent.getStringExtra("upd_key"), "");
        }
        
        // 取消按钮
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        // 页面标题
        pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
        if ("payed_certification".equalsIgnoreCase(updateKey)){
        	pageTitleView.setText(getResources().getString(R.string.upload_payed_cert));
        }else if ("transfered_certification".equalsIgnoreCase(updateKey)){
        	pageTitleView.setText(getResources().getString(R.string.upload_transfered_cert));
        }else if ("plat_fee_payed_certification".equalsIgnoreCase(updateKey)){
        	pageTitleView.setText(getResources().getString(R.string.upload_plat_fee_payed_cert));
        }
        // 取消按钮
        cancalBtnView = (TextView) this.findViewById(R.id.cancalBtn);
        cancalBtnView.setOnClickListener(activityListener);
        
        /********************BEGIN:图片文件夹分类排列**********************************/
        // 初始化控件
        mGroupGridView = (GridView) findViewById(R.id.main_grid);
        
     // 初始化UI
		tabEmptyIconView = (ImageView) this.findViewById(R.id.tabEmptyIcon); // 空文档图片
		tabEmptyIconView.setOnClickListener(activityListener);
		// 空文档区域
		tabBoxEmptyView = (LinearLayout) this.findViewById(R.id.tabBoxEmpty);
		// 空文档标题
		tabEmptyView = (TextView) this.findViewById(R.id.tabEmpty);
        
        // This runs before the item click listener is set, but the grid gets its items only when
        // the handler receives SCAN_OK.
        scanDirs();
        /********************END:图片文件夹分类排列**********************************/
        
        // 文件夹点击监听
        mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position indexes list, the same ImageBean list given to the adapter, so its folder
			// name keys back into mGruopMap for that folder's image paths.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 根据文件夹名称获取相应图片
				List<String> childList = mGruopMap.get(list.get(position)
						.getFolderName());

				Bundle extras = new Bundle();
				extras.putString("order_id", orderId);
				extras.putString( "upd_key", updateKey);

				// The ArrayList cast on the path list holds because every map value is created as
				// an ArrayList in getImages.
				Intent mIntent = new Intent(PhotoUploadDirsActivity.this,
						PhotoUploadDirPhotosActivity.class);
				// 传值
				mIntent.putStringArrayListExtra("data", (ArrayList<String>) childList);
				mIntent.putExtras(extras);

				startActivity(mIntent);
				// Closes the folder screen, so backing out of the photo screen returns past it to
				// the screen before.
				finish();
			}

		});
    }
    
    private void scanDirs(){
    	// 相册权限
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {  
            // When the permission is missing, nothing is scanned here; scanning resumes from
            // onRequestPermissionsResult once the user grants it.
            ActivityCompat.requestPermissions(this,  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },  
            		MY_PERMISSIONS_REQUEST_CALL_PHONE2);  
        } else {  
            allScan();
            getImages();
        }
    }

    // 扫描 SD 卡
    private void allScan() {
        // Asks the media scanner to scan the external storage root; the completion callback is
        // empty, and getImages does not wait on it.
        MediaScannerConnection.scanFile(this, new String[]{ Environment.getExternalStorageDirectory().toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    // 相册权限请求结果
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE2) {  
			
			// An empty grantResults array counts as denied; only index 0, the single permission
			// requested, is checked.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { // 权限未开放时
				Toast.makeText(PhotoUploadDirsActivity.this, "你已拒绝操作", Toast.LENGTH_SHORT).show();  
			} else { // 获取权限时
				// scanDirs now finds the permission held and goes on to scan and query.
				scanDirs();
			} 
		} 
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中 完成图片的扫描，
	 */
	private void getImages() {
		// 显示进度条
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

		// The query and grouping run off the main thread; mGruopMap is written here and read by
		// the handler only after SCAN_OK is posted.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = PhotoUploadDirsActivity.this
						.getContentResolver();

				// 只查询jpeg和png的图片
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/jpg", "image/png" 
						}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

				// A null cursor ends the thread without posting SCAN_OK, so the handler does not
				// run and the progress dialog stays up.
				if (mCursor == null) {
					return;
				}

				while (mCursor.moveToNext()) {
					// 获取图片的路径
					String path = mCursor
							.getString(mCursor
									.getColumnIndex(MediaStore.Images.Media.DATA));

					// 获取该图片的父路径名
					File parentFile = new File(path).getParentFile();
					// Grouping uses only the folder's own name, not its full path, so two folders
					// with the same name under different parents share one entry. Because the
					// query sorts by DATE_MODIFIED descending, each list starts with that folder's
					// newest image.
					String parentName = parentFile.getName();

					// 根据父路径名将图片放入到mGruopMap中
					if (!mGruopMap.containsKey(parentName)) {
						List<String> childList = new ArrayList<String>();
						childList.add(path);
						mGruopMap.put(parentName, childList);
					} else {
						mGruopMap.get(parentName).add(path);
					}

				}

				// 通知Handler扫描图片完成
				mHandler.sendEmptyMessage(SCAN_OK);
				mCursor.close();
			}
		}).start();

	}

	/**
	 * Created on the main thread by the no-argument Handler constructor, so handleMessage runs
	 * there and may touch views and dismiss the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SCAN_OK) {
				// 关闭进度条
				mProgressDialog.dismiss();

				// 为View绑定数据
				adapter = new GroupAdapter(PhotoUploadDirsActivity.this, list = subGroupOfImage(mGruopMap), mGroupGridView);
				mGroupGridView.setAdapter(adapter);
				
				// list is null when no image matched, because subGroupOfImage returns null for an
				// empty map; the empty view is shown in that case.
				if (null != list && list.size() != 0) { // 图片显示
					tabBoxEmptyView.setVisibility(View.GONE);
				} else { // 图片未加载
					tabBoxEmptyView.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	/**
	 * 组装分组界面GridView的数据源，因为我们扫描手机的时候将图片信息放在HashMap中 所以需要遍历HashMap将数据组装成List
	 */
	private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGruopMap) {
		// Returns null rather than an empty list for an empty map, so callers must check for null.
		if (mGruopMap.size() == 0) {
			return null;
		}

		List<ImageBean> list = new ArrayList<ImageBean>();

		// Row order follows HashMap iteration, not image date.
		Iterator<Map.Entry<String, List<String>>> it = mGruopMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<String>> entry = it.next();
			ImageBean mImageBean = new ImageBean();
			String key = entry.getKey();
			List<String> value = entry.getValue();

			// 封装相应的字段
			mImageBean.setFolderName(key);
			mImageBean.setImageCounts(value.size());
			// value is never empty, because an entry is created only together with its first path;
			// with the descending date query, this is the folder's newest image.
			mImageBean.setTopImagePath(value.get(0));
			list.add(mImageBean);

		}

		return list;

	}
    
}
