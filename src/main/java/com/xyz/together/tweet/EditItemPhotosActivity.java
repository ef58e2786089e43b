/*
 * Lets the user attach photos to the item being edited and sends them to the server. The grid
 * shows either local file paths or server photo records from the shared TweetEditState, and the
 * user can add pictures from an album picker or the camera. Saving first checks that some photo
 * exists. With no item id it moves on to the category page; otherwise it uploads the local photos
 * in one background task and then opens the completion page. Network calls run off the main thread
 * and report back through Handlers, and the state's uploading count tracks whether an upload is
 * still in flight.
 */
package com.xyz.together.tweet;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.TweetEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditItemPhotosActivity extends ActivityBase {
	/**
	 * The activity itself, kept so inner listeners, dialogs and background threads can pass it
	 * where a Context is needed.
	 */
	private final Context context = this;

	/**
	 * Shared editing state, read from AppConst when the instance is constructed, so photo lists,
	 * item id and uploading count written here are seen by the other pages of the flow.
	 */
	private TweetEditState tweetEditState;

	private ScheduledExecutorService scheduler;
	
	/**
	 * Static, so it is measured only on the first onCreate in the process and reused by later
	 * instances.
	 */
	private static int windowWidth;
	private ImageView backBtnView;
	private TextView saveBtnView;
	private RelativeLayout photoInsertsBoxView;
	private GridView photosInsertedBoxView;
	public Dialog loadingDialog;
	
	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	private static final int TAKE_PHOTO_REQUEST = 1;
	private byte[] mContent;
	private Bitmap myBitmap;
	/**
	 * Absolute path set by createImageFile; onActivityResult writes the camera image there, or
	 * deletes it when the capture is cancelled.
	 */
	private String currentPhotoPath;

	private TransparentDialog insertPhotoDialogView;
	private CommonDialog photoComfirmDialogView;

	/**
	 * bizId and itemId take the shared state's value first and fall back to the launching intent's
	 * extras only when the state holds null.
	 */
	private String bizId = null;
	private String itemId = null;
	private String itemType = null;	
	private String proIdNew;
	
	private Handler respHandler; 
	private Handler uploadPhotosHandler;
	private Handler uploadProgressHandler;
	
	/**
	 * The state is captured once, here; onCreate dereferences it at once, so
	 * AppConst.tweetEditState must be set before this activity is created.
	 */
	public EditItemPhotosActivity() {
		this.tweetEditState = AppConst.tweetEditState;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_item_photos);
		 
		Intent callIntent = this.getIntent();
        if (null != callIntent) {
            bizId = this.tweetEditState.getBizId();
            if (null == bizId) {
            	bizId = callIntent.getStringExtra("biz_id");
            }
            
            itemId = this.tweetEditState.getItemId();
            if (null == itemId) {
            	itemId = callIntent.getStringExtra("item_id");
            }
            
            // The item_type extra overwrites the state only when it is non-empty, so a launch
            // without it keeps the type already stored.
            itemType = callIntent.getStringExtra("item_type");
            if(!Utils.isNullOrEmpty(itemType)) {
            	this.tweetEditState.setItemType(itemType);
            }
        }

		if(windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		this.backBtnView = (ImageView)this.findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(this.activityListener);

		this.saveBtnView = (TextView)this.findViewById(R.id.saveBtn);
		this.saveBtnView.setOnClickListener(this.activityListener);

		this.photoInsertsBoxView = (RelativeLayout)this.findViewById(R.id.photoInsertsBox);
		this.photoInsertsBoxView.setOnClickListener(this.activityListener);
		this.photosInsertedBoxView = (GridView)this.findViewById(R.id.photosInsertedBox);

		// Each call sets a fresh adapter on the same grid and an empty list leaves it alone, so a
		// non-empty uploaded list replaces the local one: with 2 local paths and 3 uploaded photos
		// the grid shows the 3 uploaded.
		this.listPhotos(this.tweetEditState.getTotalPhotos());
		this.listPhotos(this.tweetEditState.getItemPhotosUploaded());

		// Handles the photo-list reply from PullThread. It dismisses the loading dialog first,
		// then on YES shows the list; otherwise it checks, in order, a login marker (opening the
		// login page), a 404 message, a 500 message, and finally falls back to a connection toast.
		// Any exception gives the data-not-loaded toast.
		this.respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
	        	try {
	        		loadingDialog.dismiss();

	        		int rspStatus = msg.what;
        			Bundle bundle = msg.getData();
        			if(rspStatus == LesConst.YES) {
	        			displayResultInfo(bundle);
	        		} else {
	        			// Any non-empty LOGGED_IN value counts as not logged in, and the error
	        			// checks after it are skipped.
	        			String ifLoggedin = bundle.getString(LesConst.LOGGED_IN);
	        			if (!Utils.isNullOrEmpty(ifLoggedin)) {
	        				Bundle bundleNotLogin = new Bundle();
	 	        	        bundleNotLogin.putString("tip", getString(R.string.not_login_tip));

	        				Intent notLoginIntent = new Intent(EditItemPhotosActivity.this, LoginActivity.class);
	        	        	
	        				notLoginIntent.putExtras(bundleNotLogin);
	        				startActivity(notLoginIntent);

	        				return;
	        			}
	        			
	        			String errMsg = bundle.getString(LesConst.ERROR_404);
	        			if (!Utils.isNullOrEmpty(errMsg)) {
		        			Toast.makeText(EditItemPhotosActivity.this, errMsg, Toast.LENGTH_SHORT).show();

		        			return;
	        			}
	        			String errMsg_fe = bundle.getString(LesConst.ERROR_500);
        				if (!Utils.isNullOrEmpty(errMsg_fe)) {
		        			Toast.makeText(EditItemPhotosActivity.this, errMsg_fe, Toast.LENGTH_SHORT).show();
		        			
		        			return;
	        			}
		        			
	        			Toast.makeText(EditItemPhotosActivity.this, EditItemPhotosActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	        		}
	    		} catch(Exception e1) {
	    			Toast.makeText(EditItemPhotosActivity.this, EditItemPhotosActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	    		}
			}
		};
        
   	    //拉取数据Thread
		if(!Utils.isNullOrEmpty(this.tweetEditState.getItemId())) {
			PullThread pullThread = new PullThread();
	        pullThread.start();

	        this.loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
	        this.loadingDialog.show();
		}

		// Each reply decrements the uploading count. On success the count is clamped at 0, and
		// reaching 0 shows the all-posted toast and moves on; for example, a count of 1 becomes 0
		// and goToNextPage runs.
		this.uploadPhotosHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
	        	try {
		        	if(loadingDialog != null) {
		        		loadingDialog.cancel();
		        	}
		        	
		    		if(msg.what == LesConst.YES) {
	    	        	int uploadingCount = tweetEditState.getUploadingCount();
	    	        	uploadingCount--;
		        		if(uploadingCount < 0) {
		        			uploadingCount = 0;
		        		}
		        		tweetEditState.setUploadingCount(uploadingCount);
		        		
		        		if(uploadingCount <= 0) {
		    	        	Toast.makeText(EditItemPhotosActivity.this, getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();

		    	        	goToNextPage();
		        		}
		        	} else {
		        		// On a failed reply the count is decremented without clamping, and the
		        		// page still moves on once it reaches 0 or less.
		        		Toast.makeText(EditItemPhotosActivity.this, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
		        		
		    	        int uploadingCount = tweetEditState.getUploadingCount();
		    	        uploadingCount--;
		        		tweetEditState.setUploadingCount(uploadingCount);

		        		if(uploadingCount <= 0) {
		        			if(loadingDialog != null) {
		    	        		loadingDialog.cancel();
		    	        	}

		        			goToNextPage();
		        		}
		        	}
	        	} catch (Exception e) {
	        		// Handling errors take the same path as a failed reply, so a broken message
	        		// still releases the count.
	        		Toast.makeText(EditItemPhotosActivity.this, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
	        	
	    	        int uploadingCount = tweetEditState.getUploadingCount();
	    	        uploadingCount--;
	        		tweetEditState.setUploadingCount(uploadingCount);

	        		if(uploadingCount <= 0) {
	        			if(loadingDialog != null) {
	    	        		loadingDialog.cancel();
	    	        	}

	        			goToNextPage();
	        		}
	        	}
			}
		};
		
		this.uploadProgressHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
			    	int rspStatus = msg.what;
			    		
		        	if(rspStatus == LesConst.YES) {
		        		String progressObjStr = msg.getData().getString("progress_obj");
			        	if(loadingDialog != null && progressObjStr != null) {
			        		JSONObject progressObj = new JSONObject(progressObjStr);

			        	}
		        	}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
    }
	
	/**
	 * Starts an upload only when none is in flight, which keeps repeated taps on save from sending
	 * the photos twice. With no pending photos, the count is written back as 0 and no request or
	 * navigation follows.
	 */
	private void uploadPhotos() {
		if(tweetEditState != null && tweetEditState.getUploadingCount() == 0) {    	//没有正在提交的
			int uploadingCount = 0;
			if(tweetEditState.getPhotoCount() > 0) {
				uploadPhotosRunnable(tweetEditState.getItemId());

				// One, not the photo count, because every photo goes out in a single task and
				// onPostExecute decrements the count once.
				uploadingCount = 1;
				
				// The dialog is suppressed when the shared state says an upload dialog is already
				// showing; onPostExecute navigates only when loadingDialog is non-null.
				if(!tweetEditState.isPicUploadingDialogShowed()) {
					this.loadingDialog = createLoadingDialog(context, getResources().getString(R.string.PIC_UPLOADING));
					this.loadingDialog.show();
				}
			}
			
			tweetEditState.setUploadingCount(uploadingCount);
		}
	}
	
	/**
	 * Runs the upload on a new thread. Looper.prepare gives that thread a message queue, and the
	 * looper is quit before Looper.loop, so the thread ends once its pending messages are handled.
	 */
	protected void uploadPhotosRunnable(final String itemId) {
		try {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					uploadPhotos(itemId);

					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one argument array of all local paths followed by a "0" marker that doInBackground
	 * skips; 3 paths give {p0, p1, p2, "0"}. Only sizes 1 to 9 are handled; any other size starts
	 * nothing and leaves the count as set.
	 */
	private void uploadPhotos(String proId) {
		try {
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			photoUploadTask.setProId(proId);
			
			int totalSize = this.tweetEditState.getTotalPhotos().size();
			if(totalSize == 1) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), "0"});
			} else if(totalSize == 2) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), "0" });
			} else if(totalSize == 3) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), this.tweetEditState.getTotalPhotos().get(2), "0" });
			} else if(totalSize == 4) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), this.tweetEditState.getTotalPhotos().get(2), this.tweetEditState.getTotalPhotos().get(3), "0" });
			} else if(totalSize == 5) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), this.tweetEditState.getTotalPhotos().get(2), this.tweetEditState.getTotalPhotos().get(3), this.tweetEditState.getTotalPhotos().get(4), "0" });
			} else if(totalSize == 6) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), this.tweetEditState.getTotalPhotos().get(2), this.tweetEditState.getTotalPhotos().get(3), this.tweetEditState.getTotalPhotos().get(4), this.tweetEditState.getTotalPhotos().get(5), "0" });
			} else if(totalSize == 7) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), this.tweetEditState.getTotalPhotos().get(2), this.tweetEditState.getTotalPhotos().get(3), this.tweetEditState.getTotalPhotos().get(4), this.tweetEditState.getTotalPhotos().get(5), this.tweetEditState.getTotalPhotos().get(6), "0" });
			} else if(totalSize == 8) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), this.tweetEditState.getTotalPhotos().get(2), this.tweetEditState.getTotalPhotos().get(3), this.tweetEditState.getTotalPhotos().get(4), this.tweetEditState.getTotalPhotos().get(5), this.tweetEditState.getTotalPhotos().get(6), this.tweetEditState.getTotalPhotos().get(7), "0" });
			} else if(totalSize == 9) {
				photoUploadTask.execute(new String[] {this.tweetEditState.getTotalPhotos().get(0), this.tweetEditState.getTotalPhotos().get(1), this.tweetEditState.getTotalPhotos().get(2), this.tweetEditState.getTotalPhotos().get(3), this.tweetEditState.getTotalPhotos().get(4), this.tweetEditState.getTotalPhotos().get(5), this.tweetEditState.getTotalPhotos().get(6), this.tweetEditState.getTotalPhotos().get(7), this.tweetEditState.getTotalPhotos().get(8), "0" });
			}     
		}  catch(Exception e1) {
			// Runs on the thread from uploadPhotosRunnable, whose Looper.prepare lets Toast be
			// created there.
			Toast.makeText(EditItemPhotosActivity.this, this.getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();

    		// Releases the count taken in uploadPhotos() so a later save can start again.
    		int uploadingCount = this.tweetEditState.getUploadingCount();
 	        uploadingCount--;
     		this.tweetEditState.setUploadingCount(uploadingCount);

     		if(uploadingCount <= 0) {
     			if(loadingDialog != null) {
	        		loadingDialog.cancel();
	        	}
     		}	
		}
	}

	private void updateItemPhotos(final String itemId, final String itemPhotoIds) {
		try {
			new Thread() {
				@Override
				public void run() {
					// Gives the thread a message queue, which is quit once the reply is sent so the
					// thread ends.
					Looper.prepare();

					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", itemId);
					params.put("item_photos", itemPhotoIds);	

					RequestWS requestWS = new RequestWS();
					String response = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/tweets/updateitemphotos");

					Message msg = new Message();
			        MsgWrapper.wrap(response, msg);
			        uploadPhotosHandler.sendMessage(msg);
			        
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void displayResultInfo(final Bundle bundle) {
		// Returns at once whenever the shared state holds no item id, so the server list is
		// stored and shown only for an existing item.
		if(Utils.isNullOrEmpty(this.tweetEditState.getItemId())) {
			return;
		}
		
		// A parse failure is swallowed, leaving both the stored list and the grid unchanged.
		String responseObj = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(responseObj)) {
			try {
				JSONArray list = new JSONArray(responseObj);
				// Stored in the shared state so later checks and a recreated page see the server
				// list without pulling again.
				this.tweetEditState.setItemPhotosUploaded(list);

				this.listPhotos(list);
			} catch (Exception e) { }
		}
	}

	/*
	 * 显示图片列表 - new item
	 */
	private void listPhotos(List<String> list) {
		try {
			if(list != null && list.size() > 0) {
				LocalGridImageAdapter itemAdapter = new LocalGridImageAdapter(this, R.layout.grid_image_item, list, this.activityListener);

				this.photosInsertedBoxView.setAdapter(itemAdapter);
			}
		} catch(Exception e) {
			
		}
	}
	
	/*
	 * 显示图片列表
	 */
	private void listPhotos(JSONArray list) {
		try {
			if(list != null && list.length() > 0) {
				GridImageAdapter itemAdapter = new GridImageAdapter(this, R.layout.grid_image_item, list, this.activityListener);

				this.photosInsertedBoxView.setAdapter(itemAdapter);
			}
		} catch(Exception e) {
			
		}
	}
	
	/*
	 * 点击事件处理
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.photoInsertsBox == v.getId()) {
				popupInsertPicDialog();
			} else if (R.id.pic == v.getId()) {
				// The album choice closes the chooser and opens the directory picker; the photo
				// limit is checked only on the camera path.
				insertPhotoDialogView.cancel();

				saveItemEditState();
				
				Intent intent = new Intent(EditItemPhotosActivity.this, PhotoUploadDirsActivity.class);
				startActivity(intent);
			} else if (R.id.camera == v.getId()) {
				insertPhotoDialogView.cancel();

				saveItemEditState();

				// The camera opens only below MAX_PHOTO_COUNT; at the limit only a toast is shown.
				if(tweetEditState.getPhotoCount() < TweetEditState.MAX_PHOTO_COUNT) {
					takePhoto();
				} else {
					Toast.makeText(EditItemPhotosActivity.this, getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();	
	        	}
			} else if (R.id.child_image == v.getId()) {
				saveItemEditState();

				// A JSONObject tag gives id and url with an empty position, as for a server record
				// such as {"id":"7","url":...}; any other tag is cast to String and taken as the
				// position, with id and url left empty.
				Object pObj = v.getTag();

				Bundle bundle = new Bundle();
				String position = "";
				String url = "";
				String id = "";
				if(pObj instanceof JSONObject) {
					JSONObject jsonObj;
					try {
						jsonObj = (JSONObject)pObj;
						id = jsonObj.getString("id");
						url = jsonObj.getString("url");
					} catch(Exception e) {}
				} else {
					position = (String)pObj;
				}

                bundle.putString("pos", position);
                bundle.putString("photo_url", url);
                bundle.putString("photo_id", id);
                // Uses the itemId field resolved in onCreate, which may have come from the intent
                // rather than the state.
                bundle.putString("item_id", itemId);

				Intent intent = new Intent(EditItemPhotosActivity.this, EditItemPhotoGalleryActivity.class);
            	intent.putExtras(bundle);
            	startActivity(intent);
			} else if (R.id.actCancel == v.getId()) {
				// The empty-photos dialog's cancel button skips adding photos and moves on; its
				// confirm button reopens the chooser.
				photoComfirmDialogView.dismiss();

				goToNextPage();
			} else if (R.id.actConfirm == v.getId()) {
				photoComfirmDialogView.dismiss();

				popupInsertPicDialog();
			} else if (R.id.saveBtn == v.getId()) {     //提交数据

				// checkData shows the empty-photos dialog itself when it returns false, so nothing
				// is submitted in that case.
				if(EditItemPhotosActivity.this.checkData()) {           //数据检测	
	        		//保存数据
                	EditItemPhotosActivity.this.submitData();
	        	}
			}
		}
	};

	/*
	 * 插入图片
	 */
	private void popupInsertPicDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.photo_inserts_box, null);

		if (insertPhotoDialogView == null) {
			insertPhotoDialogView = new TransparentDialog(context, view);

			view.findViewById(R.id.pic).setOnClickListener(activityListener);
			view.findViewById(R.id.camera).setOnClickListener(activityListener);

			LinearLayout closePopupInnerWrapperView = (LinearLayout)view.findViewById(R.id.closePopupInnerWrapper);
			closePopupInnerWrapperView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertPhotoDialogView.dismiss();
				}
			});
		} else {
			insertPhotoDialogView.dismiss();
		}

		insertPhotoDialogView.getWindow().setWindowAnimations(R.style.share_animation); // 添加动画
		insertPhotoDialogView.show();
	}

	/**
	 * A camera result is compressed to JPEG at quality 100 and written to currentPhotoPath. The
	 * path is then added to the state's item photos and the grid is rebuilt. Any exception is only
	 * printed, so the photo is not added.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == this.TAKE_PHOTO_REQUEST) {
	        if (resultCode == this.RESULT_OK) {
	            try {
	            	
	            	// No EXTRA_OUTPUT was given to the capture intent, so the camera returns only
	            	// a small preview bitmap under "data".
	            	myBitmap = (Bitmap) data.getExtras().get("data");  
		        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        	myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		        	mContent = baos.toByteArray();
	        	
		        	OutputStream bos = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
		        	bos.write(mContent);
		        	
		        	bos.close();
		        	
	            	this.tweetEditState.getItemPhotos().add(this.currentPhotoPath);
	            	
	    			this.listPhotos(this.tweetEditState.getTotalPhotos());
	    			this.listPhotos(this.tweetEditState.getItemPhotosUploaded());
	            } catch(Exception e) {
	            	e.printStackTrace();
	            }
	        } else {
	            // Any other result code, including a cancel, removes the file reserved for this
	            // capture.
	            PictureUtil.deleteTempFile(this.currentPhotoPath);
	        }
	    }
	}
	
	/**
	 * The camera starts only when both camera and storage-write permissions are granted; otherwise
	 * they are requested with code 0 and the user must tap again.
	 */
	private void takePhoto() {
		if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, TAKE_PHOTO_REQUEST);
		} else {
			String[] permissions = new String[]{android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			
			ActivityCompat.requestPermissions(this, permissions, 0);
		}

		// Runs after the capture starts but before its result can arrive, so currentPhotoPath is
		// set by the time onActivityResult reads it.
		try {
			createImageFile();
	    } catch (IOException ex) {
	        // Error occurred while creating the File
	        ex.printStackTrace();
	    }
	}
	
	/*
	 * album/picture
	 */
	@Override
	protected File createImageFile() throws IOException {
        // The name is "photo_" plus a yyyyMMdd_HHmmss timestamp, so two captures in the same
        // second get the same path. Only the File object is made; nothing is created on disk here.
        String imageFileName = "photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File image = new File(PictureUtil.getAlbumDir(), imageFileName);
        currentPhotoPath = image.getAbsolutePath();
        
        return image;
    }
	
	/**
	 * The dialog is built once; its tip text, button labels and listeners are set again on every
	 * call.
	 */
	private void popupPhotoComfirmDialog() {
		View photoComfirm = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (photoComfirmDialogView == null) {
			photoComfirmDialogView = new CommonDialog(context, photoComfirm);
			
		}

		TextView tipTextView = (TextView)photoComfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(R.string.photos_empty_tip);

		TextView actCancel = (TextView)photoComfirmDialogView.findViewById(R.id.actCancel);
		actCancel.setText(R.string.add_later);
		actCancel.setOnClickListener(this.activityListener);
		
		TextView actConfirm = (TextView)photoComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirm.setText(R.string.add_now);
		actConfirm.setOnClickListener(this.activityListener);
		
		photoComfirmDialogView.show();
	}
	
	/*
	 * 检测输入
	 */
	private boolean checkData() {
		// Passes when local and uploaded photos total at least one; 0 local and 0 uploaded shows
		// the dialog and returns false.
		boolean is_ok = true;
		
		if((this.tweetEditState.getTotalPhotos().size() + this.tweetEditState.getItemPhotosUploaded().length()) == 0) {
			this.popupPhotoComfirmDialog();

			is_ok = false;

			return is_ok;
		}

		return is_ok;
	}
	
	/*
	 * 提交数据
	 */
	private void submitData() {
		// A new item goes to the category page without uploading; only an existing item uploads
		// here.
		if(Utils.isNullOrEmpty(this.tweetEditState.getItemId())) {
			Intent intentItemCat = new Intent(EditItemPhotosActivity.this, ItemCatSetActivity.class);         //Category page
	    	startActivity(intentItemCat);
		} else {
			uploadPhotos();
		}
	}

	/*
	 * pull data from service
	 */
	private void pullData(Message msg) {
		// If the request throws, msg is sent unchanged to respHandler, which then takes its
		// non-YES path.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", itemId);

			RequestWS requestWS = new RequestWS();
			String response = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/tweets/item/photos");
	        MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//pull data
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);

			respHandler.sendMessage(msg);  
		}
	}
	
	//刷新当前界面
	@Override
	protected void reloadPage() {
		// Starts a fresh instance without extras; the ids still resolve because onCreate reads the
		// shared state first.
		Intent intent = new Intent(this, EditItemPhotosActivity.class);
	    startActivity(intent);
	}
	
	//跳转到下一步
	private void goToNextPage() {
		if(loadingDialog != null) {
       		loadingDialog.cancel();
       	}
		
		//没有生成的预发布，则Activity是到走下一步
		if(Utils.isNullOrEmpty(this.tweetEditState.getItemId())) {
			Intent intentItemCat = new Intent(EditItemPhotosActivity.this, ItemCatSetActivity.class);  
	    	startActivity(intentItemCat);
		} else {
			Bundle bundle = new Bundle();
	        bundle.putString("item_id", this.tweetEditState.getItemId());
	        
	        Intent intent = new Intent(EditItemPhotosActivity.this, CompleteItemActivity.class);
	        intent.putExtras(bundle);
	        
	        startActivity(intent);
	        
	        finish();
		}
	}
	
	//获取图片上传进度
	private void uploadProgress() {
		// Makes one blocking request for the session's upload progress and posts the reply to
		// uploadProgressHandler, so it must run off the main thread, as schedule does.
		try {
			String sessionId = this.tweetEditState.getSessionId();

			Map<String, String> params = new HashMap<String, String>();
			params.put("session_id", sessionId);

			RequestWS requestWS = new RequestWS();
			String response = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/trackuploadprogress");
			
		    Message msg = new Message();
	        MsgWrapper.wrap(response, msg);
	        uploadProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	//定时获取上传进度
	public void schedule() {
		//周期性执行定时任务
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
		// Runs at once and then every 2000 ms on one thread. Exceptions are caught inside run
		// because an uncaught one would suppress every later execution.
		this.scheduler.scheduleAtFixedRate(new Runnable() {
		    public void run() {
		    	try {
		    		uploadProgress();
		    	} catch(Exception e) {}
		    }
		}, 0, 2000, TimeUnit.MILLISECONDS);
	}
	
	private void saveItemEditState() {
	}
	
	/**
	 * Sends the item's photo files to the server in one call. resultSet collects response bodies
	 * from MessageHelper, and a "0" result is treated as success.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		private List<String> resultSet = new ArrayList<String>();
		
		private String itemId = null;

		@Override
		protected void onPreExecute() {
			
		}
		
		public void setProId(String itemId) {
			this.itemId = itemId;
		}
		
		@Override
		protected String doInBackground(String... paths) {
			List<File> files = new ArrayList<File>();
			// the last parameter is a marker, not a file path
			for(int i = 0; i < paths.length - 1; i++) {
				String path = paths[i];
				File file = new File(path);
				// Paths that are not existing regular files are dropped silently, so the request
				// may carry fewer files than were passed.
				if(file.isFile()) {
					files.add(file);
				}
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", this.itemId);
			// The item id and the parameters added by addLoggedUser are sent along with the files.
			EditItemPhotosActivity.this.addLoggedUser(params);

			MessageHelper messageHelper = new MessageHelper(EditItemPhotosActivity.this);
			String result = messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/tweets/uploaditemphotos", files, params, resultSet);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Either way the count is decremented; 1 becomes 0, which a later save requires before
			// it can start another upload.
			if("0".equals(result)) {
				if(resultSet.size() > 0) {
    				String responseObj = resultSet.get(0);
    			 }
		    	
	        	int uploadingCount = EditItemPhotosActivity.this.tweetEditState.getUploadingCount();
	        	uploadingCount--;
        		EditItemPhotosActivity.this.tweetEditState.setUploadingCount(uploadingCount);
        		
        		// Navigation follows success only when a loading dialog exists; with the dialog
        		// suppressed the page stays after the count reaches 0.
        		if(uploadingCount <= 0) {
        			if(loadingDialog != null) {
	        			Toast.makeText(EditItemPhotosActivity.this, getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
	   		        
	   	        		EditItemPhotosActivity.this.goToNextPage();
        			}
        		}
	  		} else {
	  			// On failure the page stays open, and the count back at 0 lets the user press save
	  			// again.
	  			Toast.makeText(EditItemPhotosActivity.this, EditItemPhotosActivity.this.getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
	  			
	  			int uploadingCount = EditItemPhotosActivity.this.tweetEditState.getUploadingCount();
		        uploadingCount--;
	    		EditItemPhotosActivity.this.tweetEditState.setUploadingCount(uploadingCount);

	    		if(uploadingCount <= 0) {
	    			if(loadingDialog != null) {
		        		loadingDialog.cancel();
		        	}
	    		}
	  		}
		}
	}
}
