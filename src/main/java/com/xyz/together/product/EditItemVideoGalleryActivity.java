/*
 * Shows the single video of the product being edited and lets the user remove it. onCreate reads
 * the position and local/online flag from the intent, binds the views and calls parseVideoInfo.
 * That method plays the local video held in the shared AppConst.proEditState if there is one, or
 * else its online URL. A delete tap opens a confirm dialog. Confirming clears the local video list
 * directly, or for an online video posts a removal request on a worker thread whose reply reaches
 * removeVideoHandler. Both paths end in goBackToEditPage, which picks the next screen by product
 * type and finishes this one.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MyVideoBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EditItemVideoGalleryActivity extends ActivityBase {

	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private RelativeLayout delVideoBoxView;
	private TextView pageTitleView;
	private TextView tipTextView;
	private VideoView bigVideoView;
	private RelativeLayout bannerBoxView;

	private String entryType = null;

	/**
	 * Refers to the app-wide edit state object held in AppConst, so every change made here lands
	 * on that same object.
	 */
	private ProductEditState itemEditState = AppConst.proEditState;

	private CommonDialog delComfirmDialogView;

	private int pos = 0;
	/**
	 * 0 means a local file and 1 means an online URL. parseVideoInfo overwrites the intent value
	 * whenever it finds a video, and the confirm branch uses it to choose between clearing locally
	 * and sending the server request.
	 */
	private int localOrOnline = 0;

	public Dialog loadingDialog;

	private Handler removeVideoHandler;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_edit_gallery);
		// Retrieve data
		Intent intent = getIntent();
		if (intent != null) {
			// Extras are read as strings and converted with 0 as the fallback value.
			pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
			localOrOnline = Utils.toIntValue(intent.getStringExtra("localOrOnline"), 0);
			entryType = intent.getStringExtra("entry_type");
		}
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		tipTextView = (TextView) findViewById(R.id.tipText);
		delVideoBoxView = (RelativeLayout) findViewById(R.id.delVideoBox);
		delVideoBoxView.setOnClickListener(activityListener);
		bigVideoView = (VideoView) findViewById(R.id.bigVideo);
		bigVideoView.setOnClickListener(activityListener);
		parseVideoInfo();

		// Created after parseVideoInfo has started playback. This order works because onPrepared
		// is delivered on the main thread, which cannot happen before onCreate returns, and
		// onPrepared is what cancels the dialog.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();

		// On success it empties the shared video URL, shows a toast and leaves the screen. On any
		// other result code, or on an exception, it only shows a failure toast and the screen
		// stays open.
		removeVideoHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						itemEditState.setVideoUrl("");
						Toast.makeText(EditItemVideoGalleryActivity.this, getResources().getString(R.string.VIDEO_REMOVED), Toast.LENGTH_SHORT)
								.show();
						goBackToEditPage();
					} else {
						Toast.makeText(EditItemVideoGalleryActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(EditItemVideoGalleryActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT)
							.show();
				}
			}

		};

	}

	/**
	 * Set video info, try local item first.
	 */
	private void parseVideoInfo() {
		// Stays 0 for an online video, so the label first shows zero time until onPrepared
		// replaces it.
		int duration = 0;
		MyVideoBean localVideo = itemEditState.getVideo();
		String videoUrl = itemEditState.getVideoUrl();
		// A local video takes priority over a stored URL. If there is neither, nothing plays and
		// localOrOnline keeps its intent value.
		if (localVideo != null) {
			localOrOnline = 0;
			String localItemPath = localVideo.getPath();

			bigVideoView.setVideoPath(localItemPath);
			bigVideoView.start();
			duration = localVideo.getDuration();
		} else if (!Utils.isNullOrEmpty(videoUrl)) {
			localOrOnline = 1;
			bigVideoView.setVideoURI(Uri.parse(videoUrl));
			bigVideoView.start();
		}
		// Registered after start(). That is enough because preparation completes asynchronously,
		// so the listener is already in place when it fires.
		bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				loadingDialog.cancel();
				// The online video's length is known only once its stream is prepared.
				if (localOrOnline == 1) {
					int duration = bigVideoView.getDuration();
					tipTextView.setText(Utils.getTimeText(duration));
					tipTextView.setTag("" + duration);
				}

			}

		});
		// The tag keeps the duration as a string so that schedule() can read it back; for example,
		// a local duration of 15000 is stored as "15000".
		tipTextView.setText(Utils.getTimeText(duration));
		tipTextView.setTag("" + duration);
	}

	/**
	 * Counts the label down once per second from the tagged duration and stops at 0; for example,
	 * a tag of "3" shows 2, then 1, then 0 on every later tick. Each tick runs on the Timer's own
	 * thread.
	 */
	private void schedule() {
		final TimerTask task = new TimerTask() {
			public void run() {
				final TextView tipTextView = (TextView) findViewById(R.id.tipText);
				int duration = Utils.toIntValue(tipTextView.getTag());
				if (duration > 0) {
					duration--;
				}
				tipTextView.setText(Utils.getTimeText(duration));
				tipTextView.setTag(duration);
			}
		};

		new Timer().scheduleAtFixedRate(task, 0, 1000);
	}

	/**
	 * Pop up confirm dialog
	 */
	private void popupComfirmDialog() {
		View loginDialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		// The dialog is built once and reused. On later calls the freshly inflated view goes
		// unused, and the existing dialog's buttons are bound again to activityListener.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, loginDialogView);
		}
		TextView title = (TextView) (delComfirmDialogView.findViewById(R.id.pageTitle));
		title.setText(getResources().getString(R.string.remove_video_confirm));

		TextView delCancel = (TextView) (delComfirmDialogView.findViewById(R.id.delCancel));
		delCancel.setOnClickListener(activityListener);

		TextView delConfirm = (TextView) (delComfirmDialogView.findViewById(R.id.delConfirm));
		delConfirm.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}

	/**
	 * Click listener for the page and the confirm dialog
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// One listener serves both the page and the dialog buttons, dispatching on view id. It
			// is a field initializer, so it already exists when onCreate registers it.
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.delVideoBox == v.getId()) {
				popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				// For a local video only the in-memory list is cleared and no request is sent. For
				// an online video the server must remove it first, and the screen stays open until
				// removeVideoHandler gets the reply.
				if (localOrOnline == 0) {
					if (itemEditState.getVideos().size() > 0) {
						itemEditState.getVideos().clear();
					}
					goBackToEditPage();
				} else {
					removeProVideo();
				}
			} else if (R.id.bigVideo == v.getId()) {
				// Tapping the video toggles the top banner. INVISIBLE keeps the banner's space in
				// the layout.
				if (bannerBoxView.getVisibility() == View.VISIBLE) {
					bannerBoxView.setVisibility(View.INVISIBLE);
				} else {
					bannerBoxView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Go back to edit video page.
	 */
	private void goBackToEditPage() {
		// Task products return to the video edit list, carrying entry_type when it is set. All
		// other products go to AddProductActivity. In both cases finish() closes this screen.
		if (AppConst.TASK.equalsIgnoreCase(AppConst.proEditState.getProductType())) {
			Bundle bundle = new Bundle();
			if (!Utils.isNullOrEmpty(entryType)) {
				bundle.putString("entry_type", entryType);
			}
			Intent intent = new Intent(EditItemVideoGalleryActivity.this, EditProductVideosActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			startActivity(new Intent(EditItemVideoGalleryActivity.this, AddProductActivity.class));
		}

		finish();
	}

	/**
	 * Remove Video
	 * 
	 */
	private void removeProVideo() {
		try {
			// Start a child thread for the request
			new Thread() {
				public void run() {
					// The request thread gets its own Looper; it is quit before loop(), so loop()
					// returns and the thread ends.
					Looper.prepare();

					// Post data
					Map<String, String> dataMap = new HashMap<String, String>();
					// Only the product id is sent, so the request names the product rather than
					// the video.
					dataMap.put("pro_id", itemEditState.getProId());

					String result = new RequestWS().request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/profile/app/removeitemvideo");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					removeVideoHandler.sendMessage(msg);

					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
