/*
 * Shows the product's photos in a grid, lets the user add more from the picker screen or the
 * camera, and uploads them in one multipart post before moving on to the next screen. Product ids,
 * locally picked paths, the server's photo list and the count of pending uploads all live in the
 * ProductEditState shared through AppConst, so other screens see the same values. When a product
 * id is known, onCreate pulls saved photos on a PullThread, and respHandler renders the reply on
 * the grid. The save button runs checkData and then uploadPhotos. That starts a looper thread
 * which runs PhotoUploadTask, and onPostExecute ends in goToNextPage.
 */
package com.xyz.together.product;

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
import com.xyz.state.ProductEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.product.material.MaterialAddedActivity;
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

public class EditProductPhotosActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * Same object as AppConst.proEditState, so every setter call here changes what the other
	 * editing screens read.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	private String bizId = null;
	private String proId = null;
	private String itemType = null;
	private String entryType = null;
	private String materialIds = null;
	private ImageView backBtnView;
	private TextView pageTitleView;
	private TextView saveBtnView;
	private RelativeLayout photoInsertsBoxView;
	private GridView photosInsertedBoxView;
	private Handler respHandler;
	/**
	 * Static, so it is measured only on the first onCreate in the process while it is still zero,
	 * and later instances reuse it.
	 */
	private static int windowWidth = 0;
	private CommonDialog photoComfirmDialogView;
	private ScheduledExecutorService scheduler;
	public Dialog loadingDialog;
	private Handler uploadPhotosHandler;
	private Handler uploadProgressHandler;
	/**
	 * Request code passed to startActivityForResult in takePhoto and matched again in
	 * onActivityResult.
	 */
	private static final int TAKE_PHOTO_REQUEST = 1;
	private Bitmap myBitmap;
	private byte[] mContent;
	/**
	 * Set by createImageFile; onActivityResult writes the captured JPEG to this path on success or
	 * deletes it on cancel.
	 */
	private String currentPhotoPath;
	private TransparentDialog insertPhotoDialogView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_item_photos);
		Intent intent = getIntent();
		if (intent != null) {
			// Ids already in the shared state win over intent extras; an extra is read and stored
			// only while the state still holds null, so returning from sub-screens keeps the first
			// ids.
			bizId = proEditState.getBizId();
			if (bizId == null) {
				bizId = intent.getStringExtra("biz_id");
				proEditState.setBizId(bizId);
			}
			proId = proEditState.getProId();
			if (proId == null) {
				proId = intent.getStringExtra("pro_id");
				proEditState.setProId(proId);
			}
			itemType = intent.getStringExtra("item_type");
			// An empty or missing item_type leaves the stored type untouched.
			if (!Utils.isNullOrEmpty(itemType)) proEditState.setItemType(itemType);
			entryType = intent.getStringExtra("entry_type");
		}
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// Title follows entry_type without regard to case; any other value keeps the layout's
		// default title.
		if (AppConst.COVER.equalsIgnoreCase(entryType)) {
			pageTitleView.setText(getString(R.string.cover_pic));
		} else if (AppConst.DETAILS.equalsIgnoreCase(entryType)) {
			pageTitleView.setText(getString(R.string.details_pic));
		}
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		photoInsertsBoxView = (RelativeLayout) findViewById(R.id.photoInsertsBox);
		photoInsertsBoxView.setOnClickListener(activityListener);
		photosInsertedBoxView = (GridView) findViewById(R.id.photosInsertedBox);
		// Local picks are drawn at once; if the server pull below succeeds, its list replaces this
		// adapter.
		listPhotos(proEditState.getTotalPhotos());
		// Reply handler for PullThread. It closes the loading dialog, renders the list on success,
		// and otherwise checks the bundle keys in a fixed order: a login marker sends the user to
		// LoginActivity with a tip, then a 404 text, then a 500 text, and last a generic
		// connection toast. Any exception, including a missing dialog, ends in the DATA_UNLOADED
		// toast.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadingDialog.dismiss();
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						displayResultInfo(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundleNewState = new Bundle();
							String notLoginTip = getString(R.string.not_login_tip);
							bundleNewState.putString("tip", notLoginTip);
							Intent intent = new Intent(EditProductPhotosActivity.this, LoginActivity.class);
							intent.putExtras(bundleNewState);
							startActivity(intent);
							return;
						}
						String err404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(EditProductPhotosActivity.this, err404, Toast.LENGTH_SHORT).show();
							return;
						}
						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(EditProductPhotosActivity.this, err500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(EditProductPhotosActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(EditProductPhotosActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The pull runs only for an existing product; the dialog shown here is the one respHandler
		// dismisses.
		if (!Utils.isNullOrEmpty(proEditState.getProId())) {
			new PullThread().start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
			loadingDialog.show();
		}
		// Upload reply handler that counts down pending uploads. On success the count is clamped
		// at zero; with 2 pending, one success leaves 1 and returns quietly. Only at zero does it
		// toast, read ITEM_IDS into materialIds and leave. Failures and exceptions decrement
		// without clamping and leave the page once the count is at or below zero.
		uploadPhotosHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}
					int status = msg.what;
					if (status == LesConst.YES) {
						Bundle bundle = msg.getData();
						int uploadingCount = proEditState.getUploadingCount() - 1;
						if (uploadingCount < 0) uploadingCount = 0;
						proEditState.setUploadingCount(uploadingCount);
						if (uploadingCount > 0) {
							return;
						} else {
							Toast.makeText(EditProductPhotosActivity.this,
									getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();
						}
						materialIds = bundle.getString(AppConst.ITEM_IDS);
						goToNextPage();
					} else {
						Toast.makeText(EditProductPhotosActivity.this,
								getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
						int uploadingCount = proEditState.getUploadingCount() - 1;
						proEditState.setUploadingCount(uploadingCount);
						if (uploadingCount <= 0) {
							if (loadingDialog != null) {
								loadingDialog.cancel();
							}
							goToNextPage();
						}
					}
				} catch (Exception e) {
					Toast
							.makeText(EditProductPhotosActivity.this,
									getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT)
							.show();
					int uploadingCount = proEditState.getUploadingCount() - 1;
					proEditState.setUploadingCount(uploadingCount);
					if (uploadingCount <= 0) {
						if (loadingDialog != null) {
							loadingDialog.cancel();
						}
						goToNextPage();
					}
				}
			}
		};
		// Parses the progress_obj JSON sent by uploadProgress when both the dialog and the payload
		// exist; parse errors are only printed.
		uploadProgressHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					if (status == LesConst.YES) {
						Bundle bundle = msg.getData();
						String progressObj = bundle.getString("progress_obj");
						if (loadingDialog != null && progressObj != null) {
							JSONObject progressInfo = new JSONObject(progressObj);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	/**
	 * One listener serves the back button, the insert box, both items of the insert dialog, the
	 * grid images (the adapters receive it) and the save button, told apart by view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.photoInsertsBox == v.getId()) {
				popupInsertPicDialog();
			} else if (R.id.pic == v.getId()) {
				// Closes the insert dialog before opening the folder picker, passing entry_type on
				// when it is set.
				insertPhotoDialogView.cancel();
				saveItemEditState();
				Bundle bundleNewState = new Bundle();
				if (!Utils.isNullOrEmpty(entryType)) bundleNewState.putString("entry_type", entryType);
				Intent intent = new Intent(EditProductPhotosActivity.this, PhotoUploadDirsActivity.class);
				intent.putExtras(bundleNewState);
				startActivity(intent);
			} else if (R.id.camera == v.getId()) {
				insertPhotoDialogView.cancel();
				saveItemEditState();
				// The camera opens only below ProductEditState.MAX_PHOTO_COUNT; at the limit only
				// a toast is shown.
				if (proEditState.getPhotoCount() < ProductEditState.MAX_PHOTO_COUNT) {
					takePhoto();
				} else {
					Toast.makeText(EditProductPhotosActivity.this, getResources().getString(R.string.photo_max),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.child_image == v.getId()) {
				saveItemEditState();
				// A JSONObject tag supplies the photo id and url; any other tag is cast to a
				// String position. Fields that fail to parse stay empty strings in the bundle sent
				// to the gallery screen.
				Object tag = v.getTag();
				String photoId = "";
				String photoUrl = "";
				String pos = "";
				if (tag instanceof JSONObject) {
					try {
						JSONObject photoJSON = (JSONObject) tag;
						photoId = photoJSON.getString("id");
						photoUrl = photoJSON.getString("url");
					} catch (Exception e) {
					}
				} else {
					pos = (String) tag;
				}
				Bundle bundleNewState = new Bundle();
				bundleNewState.putString("pos", pos);
				bundleNewState.putString("photo_url", photoUrl);
				bundleNewState.putString("photo_id", photoId);
				bundleNewState.putString("proId", proId);
				if (!Utils.isNullOrEmpty(entryType)) bundleNewState.putString("entry_type", entryType);
				Intent intent = new Intent(EditProductPhotosActivity.this, EditProductPhotoGalleryActivity.class);
				intent.putExtras(bundleNewState);
				startActivity(intent);
			} else if (R.id.saveBtn == v.getId()) {
				// With no photos at all there is nothing to post, so the page advances directly.
				if (checkData()) {
					uploadPhotos();
				} else {
					goToNextPage();
				}
			}
		}
	};
	private void uploadPhotos() {
		// A nonzero pending count means an upload is already running, so a second tap on save does
		// nothing.
		if (proEditState == null || proEditState.getUploadingCount() != 0) {
			return;
		}
		int uploadingCount = 0;
		if (proEditState.getPhotoCount() > 0) {
			// All photos go in one task, so the count is 1 when any exist and 0 otherwise.
			uploadingCount = 1;
			uploadPhotosRunnable(proId);
			// The dialog is skipped when the shared state says an upload dialog is already up.
			if (!proEditState.isPicUploadingDialogShowed()) {
				loadingDialog = createLoadingDialog(context, getResources().getString(R.string.PIC_UPLOADING));
				loadingDialog.show();
			}
		}
		proEditState.setUploadingCount(uploadingCount);
	}
	/**
	 * Looper.prepare lets the Toast in the error path of uploadPhotos(String) run on this worker
	 * thread, and Looper.loop keeps the thread alive after the task starts.
	 */
	protected void uploadPhotosRunnable(final String itemId) {
		try {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					uploadPhotos(itemId);
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies up to nine paths into the varargs array plus the marker. With 3 photos the array has
	 * 4 entries and doInBackground reads indices 0 to 2. A count of 0 or above 9 starts no task
	 * and leaves the pending count unchanged.
	 */
	private void uploadPhotos(String itemId) {
		try {
			PhotoUploadTask picUploadTask = new PhotoUploadTask();
			picUploadTask.setProId(itemId);
			int photoCount = proEditState.getTotalPhotos().size();
			// the trailing "0" is a marker; doInBackground skips the last parameter
			if (photoCount == 1) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0), "0" });
			} else if (photoCount == 2) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), "0" });
			} else if (photoCount == 3) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), proEditState.getTotalPhotos().get(2), "0" });
			} else if (photoCount == 4) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3), "0" });
			} else if (photoCount == 5) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3), proEditState.getTotalPhotos().get(4), "0" });
			} else if (photoCount == 6) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3), proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5), "0" });
			} else if (photoCount == 7) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3), proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5), proEditState.getTotalPhotos().get(6), "0" });
			} else if (photoCount == 8) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3), proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5), proEditState.getTotalPhotos().get(6),
						proEditState.getTotalPhotos().get(7), "0" });
			} else if (photoCount == 9) {
				picUploadTask.execute(new String[] { proEditState.getTotalPhotos().get(0),
						proEditState.getTotalPhotos().get(1), proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3), proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5), proEditState.getTotalPhotos().get(6),
						proEditState.getTotalPhotos().get(7), proEditState.getTotalPhotos().get(8), "0" });
			}
		} catch (Exception ex) {
			Toast.makeText(EditProductPhotosActivity.this, getResources().getString(R.string.ACTION_FAILED),
					Toast.LENGTH_SHORT).show();
			// Releases the one pending slot taken by uploadPhotos() and leaves the page once
			// nothing remains pending.
			int uploadingCount = proEditState.getUploadingCount() - 1;
			proEditState.setUploadingCount(uploadingCount);
			if (uploadingCount <= 0 && loadingDialog != null) {
				loadingDialog.cancel();
				goToNextPage();
			}
		}
	}
	/**
	 * The RESULT_LIST array is stored as the uploaded photos and drawn; a parse error leaves both
	 * the state and the grid unchanged.
	 */
	private void displayResultInfo(Bundle bundle) {
		String rstList = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(rstList)) {
			try {
				JSONArray rstListJsonArray = new JSONArray(rstList);
				proEditState.setProPhotosUploaded(rstListJsonArray);
				listPhotos(rstListJsonArray);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Local file paths use LocalGridImageAdapter; a null or empty list keeps whatever adapter the
	 * grid already has.
	 */
	private void listPhotos(List<String> photoList) {
		try {
			if (photoList == null || photoList.size() <= 0) {
				return;
			}
			LocalGridImageAdapter gridAdapter = new LocalGridImageAdapter(this, R.layout.grid_image_item, photoList,
					activityListener);
			photosInsertedBoxView.setAdapter(gridAdapter);
		} catch (Exception e) {
		}
	}
	/**
	 * Server photos use GridImageAdapter; a null or empty array keeps the current adapter as well.
	 */
	private void listPhotos(JSONArray rstListJsonArray) {
		try {
			if (rstListJsonArray == null || rstListJsonArray.length() <= 0) {
				return;
			}
			GridImageAdapter gridAdapter = new GridImageAdapter(this, R.layout.grid_image_item, rstListJsonArray,
					activityListener);
			photosInsertedBoxView.setAdapter(gridAdapter);
		} catch (Exception e) {
		}
	}
	/**
	 * A layout is inflated on every call, but only the first call builds the dialog and wires its
	 * buttons from it. Later calls dismiss and re-show that same dialog.
	 */
	private void popupInsertPicDialog() {
		View popLayout = LayoutInflater.from(context).inflate(R.layout.photo_inserts_box, null);
		if (insertPhotoDialogView == null) {
			insertPhotoDialogView = new TransparentDialog(context, popLayout);
			TextView picInsert = (TextView) popLayout.findViewById(R.id.pic);
			picInsert.setOnClickListener(activityListener);
			TextView cameraInsert = (TextView) popLayout.findViewById(R.id.camera);
			cameraInsert.setOnClickListener(activityListener);
			LinearLayout closePopupInnerWrapper = (LinearLayout) popLayout.findViewById(R.id.closePopupInnerWrapper);
			closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertPhotoDialogView.dismiss();
				}
			});
		} else {
			insertPhotoDialogView.dismiss();
		}
		insertPhotoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		insertPhotoDialogView.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO_REQUEST) {
			if (resultCode == RESULT_OK) {
				try {
					Bundle extras = data.getExtras();
					myBitmap = (Bitmap) extras.get("data");
					ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mOutput);
					mContent = mOutput.toByteArray();
					OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
					outputStream.write(mContent);
					outputStream.close();
					proEditState.getProPhotos().add(currentPhotoPath);
					listPhotos(proEditState.getTotalPhotos());
					listPhotos(proEditState.getProPhotosUploaded());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Cancelled or failed capture: the file reserved by createImageFile is removed.
				PictureUtil.deleteTempFile(currentPhotoPath);
			}
		}
	}
	private void takePhoto() {
		// Both camera and storage permission are needed; if either is missing both are requested
		// and the camera is not opened on this tap.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		} else {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQUEST);
		}
		// Runs on both branches, so currentPhotoPath is set before the camera result can arrive.
		try {
			createImageFile();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	@Override
	protected File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "photo_" + timeStamp;
		final String FILE_SUFFERX = ".jpg";
		File image = new File(PictureUtil.getAlbumDir(), imageFileName + FILE_SUFFERX);
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}
	/**
	 * Reuses one dialog instance. "Add later" closes it and moves on to the next page, while "add
	 * now" only closes it so the user stays on this screen.
	 */
	private void popupPhotoComfirmDialog() {
		View popLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (photoComfirmDialogView == null) {
			photoComfirmDialogView = new CommonDialog(context, popLayout);
		}
		TextView messageView = (TextView) photoComfirmDialogView.findViewById(R.id.tipText);
		messageView.setText(R.string.photos_empty_tip);
		TextView cancelView = (TextView) photoComfirmDialogView.findViewById(R.id.actCancel);
		cancelView.setText(R.string.add_later);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoComfirmDialogView != null) {
					photoComfirmDialogView.cancel();
				}
				goToNextPage();
			}
		});
		TextView actConfirmView = (TextView) photoComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(R.string.add_now);
		actConfirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoComfirmDialogView != null) {
					photoComfirmDialogView.cancel();
				}
			}
		});
		photoComfirmDialogView.show();
	}
	/**
	 * True when the shared state holds at least one photo, which is the condition for uploading.
	 */
	private boolean checkData() {
		if (proEditState.getTotalPhotos().size() == 0) {
			return false;
		}
		return true;
	}
	/**
	 * Asks the photos endpoint for this item, filtered by entry_type when set. MsgWrapper turns
	 * the reply into the status and bundle that respHandler reads.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("item_id", proId);
			if (!Utils.isNullOrEmpty(entryType)) map.put("entry_type", entryType);
			String respInfo = new RequestWS()
					.request(context, map, LesConst.WEB_SERVICE_ROOT + "/app/item/photos");
			MsgWrapper.wrap(respInfo, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Keeps the network request off the UI thread and delivers its result only through
	 * respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	@Override
	protected void reloadPage() {
		Intent intent = new Intent(this, EditProductPhotosActivity.class);
		startActivity(intent);
	}
	/**
	 * resultSet is passed into sendParamsPosts, and its first entry is later read back as the
	 * created material ids.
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
		protected String doInBackground(String... params) {
			List<File> uploadFiles = new ArrayList<File>();
			// The last parameter is the marker; paths that are not regular files are dropped
			// rather than failing the post.
			for (int i = 0; i < (params.length - 1); i++) {
				String fileName = params[i];
				File file = new File(fileName);
				if (!file.isFile()) {
					continue;
				}
				uploadFiles.add(file);
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("pro_id", itemId);
			if (!Utils.isNullOrEmpty(entryType)) {
				map.put("entry_type", entryType);
			}
			// Adds the logged-in user's fields to the form so the server can tie the upload to an
			// account.
			addLoggedUser(map);
			MessageHelper msgHelper = new MessageHelper(EditProductPhotosActivity.this);
			String respInfo = msgHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/app/uploaditemphotos",
					uploadFiles, map, resultSet);
			return respInfo;
		}
		@Override
		protected void onPostExecute(String result) {
			// A reply of "0" means success. The single pending upload is done, and it leaves the
			// page directly.
			if ("0".equals(result)) {
				String postCategoryId = "";
				if (resultSet.size() > 0) {
					postCategoryId = resultSet.get(0);
					materialIds = postCategoryId;
				}
				proEditState.setUploadingCount(0);
				loadingDialog.cancel();
				goToNextPage();
			} else {
				Toast.makeText(EditProductPhotosActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED),
						Toast.LENGTH_SHORT).show();
				int uploadingCount = proEditState.getUploadingCount() - 1;
				proEditState.setUploadingCount(uploadingCount);
				if (uploadingCount <= 0 && loadingDialog != null) {
					loadingDialog.cancel();
					goToNextPage();
				}
			}
		}
	}
	/**
	 * Every exit path of this screen ends here, so it also closes any loading dialog left open.
	 */
	private void goToNextPage() {
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}
		Bundle bundleNewState = new Bundle();
		bundleNewState.putString("pro_id", proEditState.getProId());
		// Photos of a material (PickMaterialTypeActivity) go into an album, as videos do.
		if ("photo".equals(entryType)) {
			bundleNewState.putString("items", materialIds);
			startActivity(new Intent(this, MaterialAddedActivity.class).putExtras(bundleNewState));
			return;
		}
		// Other entry types continue to CompleteProductActivity and close this screen.
		Intent intent = new Intent(this, CompleteProductActivity.class);
		intent.putExtras(bundleNewState);
		startActivity(intent);
		finish();
	}
	/**
	 * Posts the shared session id to the progress endpoint and forwards the wrapped reply to
	 * uploadProgressHandler; it runs on the scheduler thread.
	 */
	private void uploadProgress() {
		try {
			String sessionId = proEditState.getSessionId();
			Map<String, String> map = new HashMap<String, String>();
			map.put("session_id", sessionId);
			String respInfo =
					new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/trackuploadprogress");
			Message msg = new Message();
			MsgWrapper.wrap(respInfo, msg);
			uploadProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Polls progress every 2000 ms on one thread, starting at once. The task catches every
	 * exception, because an exception escaping a task run would stop scheduleAtFixedRate from
	 * running it again.
	 */
	public void schedule() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					uploadProgress();
				} catch (Exception e) {
				}
			}
		}, 0, 2000, TimeUnit.MILLISECONDS);
	}
	private void saveItemEditState() {
	}
}
