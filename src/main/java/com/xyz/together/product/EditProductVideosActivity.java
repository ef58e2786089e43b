/*
 * Lets the user attach one video to a product and sends it to the web service, using the shared
 * AppConst.proEditState as the store that carries the product id, chosen video and upload session
 * between screens. When a product id is known, onCreate starts PullThread, whose reply reaches
 * respHandler and displayResultInfo to show the current video thumbnail. Saving runs checkData,
 * then submitData, which either opens category setup for a new product or runs uploadVideo. After
 * the VideoUploadTask upload, uploaded and updateProVideo post the new URL, and uploadVideoHandler
 * then calls goToNextPage to choose the next screen.
 */
package com.xyz.together.product;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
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
import com.xyz.utils.MyVideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EditProductVideosActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * Both handlers are built in onCreate, so nothing that sends to them may run before onCreate
	 * has finished.
	 */
	private Handler uploadProgressHandler, uploadVideoHandler;
	public Dialog loadingDialog;
	private Handler respHandler;
	/**
	 * Set only by schedule(), which replaces the previous executor each time it is called.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Static, so the width is measured once by the first instance and reused by every later one in
	 * the same process.
	 */
	private static int windowWidth;
	private CommonDialog videoComfirmDialogView;
	private TransparentDialog insertVideoDialogView;
	private RelativeLayout videoInsertsBoxView;
	private FrameLayout videosInsertedBoxView;
	private ImageView backBtnView, videoItemView;
	private TextView saveBtnView;
	/**
	 * Captured from the global AppConst.proEditState when the activity is constructed, so every
	 * instance of this screen and the screens it opens share one edit state.
	 */
	private ProductEditState proEditState;
	private String bizId, proId, itemType, entryType, materialIds;

	/**
	 * Every id starts as null so that onCreate can tell whether the shared state or the launch
	 * intent supplies it.
	 */
	public EditProductVideosActivity() {
		proEditState = AppConst.proEditState;
		bizId = null;
		proId = null;
		itemType = null;
		entryType = null;
		materialIds = null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_item_videos);

		Intent intent = getIntent();
		if (intent != null) {
			// The shared state wins over intent extras: the extras are read and stored back only
			// when the state has no value yet, so a relaunch without extras keeps the product
			// being edited.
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

			// Item type is written to the state only when the extra is non-empty, so a missing
			// extra does not wipe an earlier value.
			itemType = intent.getStringExtra("item_type");
			if (!Utils.isNullOrEmpty(itemType))
				proEditState.setItemType(itemType);

			entryType = intent.getStringExtra("entry_type");
		}

		if (windowWidth == 0)
			windowWidth = Utils.getWindowWidth(this);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
		videoInsertsBoxView.setOnClickListener(activityListener);

		videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);

		videoItemView = (ImageView) findViewById(R.id.videoItem);
		videoItemView.setOnClickListener(activityListener);

		// A video already chosen in the shared state, for example one picked on the gallery or
		// camera screen, is shown at once from its local path.
		MyVideoBean video = proEditState.getVideo();
		if (video != null) {
			String videoPath = video == null ? null : video.getPath();
			if (!Utils.isNullOrEmpty(videoPath)) {
				Glide.with(this).load(videoPath).into(videoItemView);
				videosInsertedBoxView.setVisibility(View.VISIBLE);
			}
		}

		// Handles the reply to the item fetch; the checks run in order: success shows the data,
		// then a LOGGED_IN flag opens the login screen, then a 404 or 500 message is shown as a
		// toast, and otherwise a generic connection message appears.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadingDialog.dismiss();

					int what = msg.what;
					Bundle bd = msg.getData();
					if (what == LesConst.YES) { // 刷新页面
						displayResultInfo(bd);
					} else {
						String loggedInFlag = bd.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInFlag)) {
							String tips = getString(R.string.not_login_tip);
							Bundle bundle = new Bundle();
							bundle.putString("tip", tips);

							Intent pIntent = new Intent(EditProductVideosActivity.this, LoginActivity.class);
							pIntent.putExtras(bundle);
							startActivity(pIntent);
							return;
						}

						String errMsg = bd.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(EditProductVideosActivity.this, errMsg, Toast.LENGTH_SHORT).show();
							return;
						}

						errMsg = bd.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(EditProductVideosActivity.this, errMsg, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(EditProductVideosActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(EditProductVideosActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The item is fetched and a loading dialog shown only when the shared state holds a
		// product id; a new product skips the request.
		if (!Utils.isNullOrEmpty(proEditState.getProId())) {
			new PullThread().start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
			loadingDialog.show();
		}

		// Success and failure both go on to goToNextPage; only success stores the returned
		// ITEM_IDS in materialIds, which goToNextPage passes to the material screen.
		uploadVideoHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					if (what == LesConst.YES) {
						Toast.makeText(EditProductVideosActivity.this, getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT)
								.show();
						Bundle bd = msg.getData();
						materialIds = bd.getString(AppConst.ITEM_IDS);
						goToNextPage();
					} else {
						Toast.makeText(EditProductVideosActivity.this, getResources().getString(R.string.VIDEO_UPLOADING_FAILED),
								Toast.LENGTH_SHORT).show();
						goToNextPage();
					}
				} catch (Exception e) {
					Toast.makeText(EditProductVideosActivity.this, getResources().getString(R.string.VIDEO_UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();
					goToNextPage();
				}
			}
		};

		// Receives replies from uploadProgress; only YES messages are parsed, and parse errors are
		// only logged.
		uploadProgressHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					if (what == LesConst.YES) {
						final Bundle bd = msg.getData();
						String progressStr = bd.getString("progress_obj");
						if (loadingDialog != null && progressStr != null) {
							JSONObject progressObj = new JSONObject(progressStr);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * getString throws when "video_url" is absent; the empty catch then leaves the thumbnail
	 * hidden and the state unchanged.
	 */
	private void displayResultInfo(Bundle bd) {
		String dataInfo = bd.getString("item_info");
		if (!Utils.isNullOrEmpty(dataInfo)) {
			try {
				JSONObject jsonObj = new JSONObject(dataInfo);

				String videoUrl = jsonObj.getString("video_url");
				if (!Utils.isNullOrEmpty(videoUrl)) {
					proEditState.setVideoUrl(videoUrl);
					Glide.with(this).load(videoUrl).into(videoItemView);
					videosInsertedBoxView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 新增视频弹窗
	 */
	private void popupInsertVideoDialog() {
		// The view is inflated on every call, but only the first call attaches it to a new dialog
		// and wires the three source buttons to activityListener.
		LayoutInflater inflater = LayoutInflater.from(context);
		View setView = inflater.inflate(R.layout.video_inserts_box, null);

		if (insertVideoDialogView == null) {
			insertVideoDialogView = new TransparentDialog(context, setView);

			TextView albumVideo = (TextView) setView.findViewById(R.id.albumVideo);
			albumVideo.setOnClickListener(activityListener);

			TextView cameraVideo = (TextView) setView.findViewById(R.id.cameraVideo);
			cameraVideo.setOnClickListener(activityListener);

			TextView linkVideo = (TextView) setView.findViewById(R.id.linkVideo);
			linkVideo.setOnClickListener(activityListener);

			LinearLayout closePopupInnerWrapper = (LinearLayout) setView.findViewById(R.id.closePopupInnerWrapper);
			closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertVideoDialogView.dismiss();
				}
			});
		} else {
			// When the dialog exists already it is dismissed before show() below, so repeated taps
			// reopen the same dialog.
			insertVideoDialogView.dismiss();
		}

		insertVideoDialogView.getWindow().setWindowAnimations(R.style.share_animation); // 设置窗口弹出动画
		insertVideoDialogView.show();
	}

	/**
	 * 录制视频
	 */
	private void takeVideo() {
		// If any of the three permissions is missing, the request is made and the method returns;
		// the camera screen opens only on a later call made once all three are granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
					0);
			return;
		}

		Intent intent = new Intent(this, VideoCameraActivity.class);
		startActivity(intent);
	}

	/**
	 * The only rule is that the shared state holds a video; if not, the user is asked whether to
	 * add one now or later.
	 */
	private boolean checkData() {
		if (proEditState.getVideo() == null) {
			popupVideoComfirmDialog();
			return false;
		}

		return true;
	}

	private void submitData() {
		// A new product (no product id) outside a material entry goes to category setup without
		// uploading; in every other case the video is uploaded first.
		if (Utils.isNullOrEmpty(proEditState.getProId()) && Utils.isNullOrEmpty(entryType)) { // 发布新商品
			Intent pIntent = new Intent(this, ProductCatSetActivity.class);
			startActivity(pIntent);
		} else {
			uploadVideo();
		}
	}

	private void popupVideoComfirmDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View setView = inflater.inflate(R.layout.confirm_dialog_cc, null);

		// The dialog is built once and reused, but its texts and listeners are set again on every
		// call.
		if (videoComfirmDialogView == null)
			videoComfirmDialogView = new CommonDialog(context, setView);

		TextView tipText = (TextView) videoComfirmDialogView.findViewById(R.id.tipText);
		tipText.setText(R.string.videos_empty_tip);

		TextView actCancel = (TextView) videoComfirmDialogView.findViewById(R.id.actCancel);
		actCancel.setText(R.string.add_later);
		// "Add later" closes the dialog and carries on through goToNextPage without a video.
		actCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoComfirmDialogView != null)
					videoComfirmDialogView.cancel();

				goToNextPage();
			}
		});

		TextView actConfirm = (TextView) videoComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirm.setText(R.string.add_now);
		// "Add now" only closes the dialog, leaving the user on this screen to choose a video.
		actConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoComfirmDialogView != null)
					videoComfirmDialogView.cancel();
			}
		});

		videoComfirmDialogView.show();
	}

	/**
	 * 拉取商品数据
	 */
	private void pullData(Message respMsg) {
		// Runs on PullThread; the reply JSON is unpacked into respMsg by MsgWrapper, and on an
		// exception respMsg is left unfilled and still sent to respHandler.
		try {
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("item_id", proId);

			RequestWS r = new RequestWS();
			String pullUrl = LesConst.WEB_SERVICE_ROOT + "/app/item";
			String jsonStr = r.request(context, postParams, pullUrl);

			MsgWrapper.wrap(jsonStr, respMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new instance with no extras; the ids survive because onCreate reads them from the
	 * shared state first.
	 */
	protected void reloadPage() {
		Intent intent = new Intent(this, EditProductVideosActivity.class);
		startActivity(intent);
	}

	/**
	 * Chooses the next screen: material entries go to MaterialAddedActivity, products without an
	 * id go to category setup, and products with an id go to CompleteProductActivity.
	 */
	private void goToNextPage() {
		if (loadingDialog != null)
			loadingDialog.cancel();

		if (!Utils.isNullOrEmpty(entryType)) {
			// The pending material pick type is cleared before the material screen opens.
			AppConst.userState.setPickMaterialType(null);

			Bundle bundle = new Bundle();
			bundle.putString("pro_id", proEditState.getProId());
			bundle.putString("items", materialIds);

			Intent pIntent = new Intent(this, MaterialAddedActivity.class);
			pIntent.putExtras(bundle);
			startActivity(pIntent);
		} else if (Utils.isNullOrEmpty(proEditState.getProId())) {
			Intent pIntent = new Intent(this, ProductCatSetActivity.class);
			startActivity(pIntent);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("pro_id", proEditState.getProId());

			Intent pIntent = new Intent(this, CompleteProductActivity.class);
			pIntent.putExtras(bundle);
			startActivity(pIntent);
			// Only this branch finishes the activity; the other two leave it on the back stack.
			finish();
		}
	}

	/**
	 * 上传视频
	 */
	protected void uploadVideoRunnable() {
		// A video whose duration exceeds 15000 is refused with a toast and nothing is uploaded.
		if (15000 < proEditState.getVideo().getDuration()) {
			Toast.makeText(this, getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// The worker thread prepares its own Looper because uploadVideo creates a dialog and
			// starts an AsyncTask, which both expect a Looper on the calling thread.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					uploadVideo();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadVideo() {
		try {
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.VIDEO_UPLOADING));
			loadingDialog.show();

			VideoUploadTask task = new VideoUploadTask();
			MyVideoBean video = proEditState.getVideo();
			// The trailing "0" is an extra argument after the path; doInBackground stops one
			// element short, so only the path is treated as a file.
			if (video != null)
				task.execute(video.getPath(), "0");
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();

			loadingDialog.cancel();
			goToNextPage();
		}
	}

	/**
	 * 上传进度
	 */
	private void uploadProgress() {
		// Polls the server with the same session id that the upload used, and forwards the JSON
		// reply to uploadProgressHandler.
		try {
			String sessionId = proEditState.getSessionId();
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("session_id", sessionId);

			RequestWS r = new RequestWS();
			String pullUrl = LesConst.WEB_SERVICE_ROOT + "/trackuploadprogress";
			String jsonStr = r.request(context, postParams, pullUrl);

			Message msg = new Message();
			MsgWrapper.wrap(jsonStr, msg);
			uploadProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void schedule() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// First poll at once, then every 2000 ms on a single background thread, with exceptions
		// swallowed so that one failed poll does not stop the later ones.
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					uploadProgress();
				} catch (Exception e) {
				}
			}
		}, 0, 2000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Each of the three source buttons closes the insert dialog before opening its screen, and
	 * passes entry_type on only when it is set.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.videoInsertsBox == v.getId()) {
				popupInsertVideoDialog();
			} else if (R.id.albumVideo == v.getId()) { // 相册选取视频
				insertVideoDialogView.cancel();

				saveItemEditState();

				Bundle bundle = new Bundle();
				if (!Utils.isNullOrEmpty(entryType))
					bundle.putString("entry_type", entryType);

				Intent intent = new Intent(EditProductVideosActivity.this, VideoUploadDirsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.cameraVideo == v.getId()) { // 录制新视频
				insertVideoDialogView.cancel();

				saveItemEditState();

				// Recording is allowed only while no video is held, keeping the product to a
				// single video.
				if (proEditState.getVideo() == null) {
					takeVideo();
				} else {
					Toast.makeText(EditProductVideosActivity.this, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.linkVideo == v.getId()) { // 视频链接
				insertVideoDialogView.cancel();

				saveItemEditState();

				Bundle bundle = new Bundle();
				if (!Utils.isNullOrEmpty(entryType))
					bundle.putString("entry_type", entryType);

				Intent intent = new Intent(EditProductVideosActivity.this, PhotoUploadDirsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.videoItem == v.getId()) { // 编辑视频
				saveItemEditState();

				Bundle bundle = new Bundle();
				if (!Utils.isNullOrEmpty(entryType))
					bundle.putString("entry_type", entryType);

				Intent intent = new Intent(EditProductVideosActivity.this, EditItemVideoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.saveBtn == v.getId()) {
				if (checkData())
					submitData();
			}
		}
	};

	/**
	 * Fetches the item off the main thread and always sends the resulting message to respHandler,
	 * even when the fetch failed.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message respMsg = new Message();
			pullData(respMsg);
			respHandler.sendMessage(respMsg);
		}
	}

	// 上传视频
	private class VideoUploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Filled by MessageHelper with the server's reply values; onPostExecute reads its first
		 * entry as the uploaded video URL.
		 */
		private List<String> resultSet;

		public VideoUploadTask() {
			resultSet = new ArrayList<String>();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			List<File> uploadFiles = new ArrayList<File>();
			// With params {path, "0"} the loop runs once, for index 0, and a path that is not an
			// existing file leaves the upload list empty.
			for (int i = 0; i < params.length - 1; i++) {
				String filePath = params[i];
				File f = new File(filePath);
				if (f.isFile()) {
					uploadFiles.add(f);
				}
			}

			Map<String, String> postParams = new HashMap<String, String>(); // 要上传的参数
			// A session id is created once and saved in the shared state, so later uploads and
			// progress polls reuse it.
			String sessionId = proEditState.getSessionId();
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				proEditState.setSessionId(sessionId);
			}
			postParams.put("session_id", sessionId);
			addLoggedUser(postParams);

			MessageHelper msgHelper = new MessageHelper(EditProductVideosActivity.this);
			// The session id is sent both as a query parameter and as a post parameter.
			String uploadUrl = LesConst.WEB_SERVICE_ROOT + "/app/uploaditemvideo?session_id=" + sessionId;
			return msgHelper.sendParamsPosts(uploadUrl, uploadFiles, postParams, resultSet);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == "0") {
				// The first reply value is decoded as UTF-8 and becomes the stored video URL; it
				// stays null when the reply set is empty.
				String uploadSuccess = null;
				if (resultSet.size() > 0)
					uploadSuccess = Utils.decodeUTF8(resultSet.get(0), "");

				proEditState.setVideoUrl(uploadSuccess);

				uploaded(uploadSuccess);
			} else {
				// On failure the dialog closes and the user stays on this screen, with no move to
				// the next page.
				Toast.makeText(EditProductVideosActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();

				loadingDialog.cancel();
			}
		}
	}

	/**
	 * 视频被成功上传至服务器后
	 */
	private void uploaded(final String videoUrl) {
		// Closes the upload dialog before the item update; that request does not show its own
		// dialog.
		try {
			loadingDialog.cancel();

			updateProVideo(videoUrl);
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
			goToNextPage();
		}
	}

	/**
	 * 更新商品视频
	 */
	private void updateProVideo(final String videoUrl) {
		try {
			// The Looper is quit after posting, so loop() returns and the thread ends.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					// Any non-empty entryType marks the update as "material", whatever its actual
					// value.
					Map<String, String> postParams = new HashMap<String, String>();
					postParams.put("item_id", proEditState.getProId());
					postParams.put("video_url", videoUrl);
					if (!Utils.isNullOrEmpty(entryType)) // 存放的是素材视频信息
						postParams.put("entry_type", "material");

					RequestWS r = new RequestWS();
					String pullUrl = LesConst.WEB_SERVICE_ROOT + "/app/updateitemvideo";
					String jsonStr = r.request(context, postParams, pullUrl);

					Message respMsg = new Message();
					MsgWrapper.wrap(jsonStr, respMsg);
					uploadVideoHandler.sendMessage(respMsg);

					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveItemEditState() {
	}
}
