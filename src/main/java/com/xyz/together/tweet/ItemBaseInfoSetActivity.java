/*
 * Collects an item's title and description, then runs the save chain in order: create or update
 * the item on the server, upload its photos, upload its video, then open CompleteItemActivity. The
 * shared TweetEditState carries the item id, category, photo list, video, session id and upload
 * counter between steps. Each network call runs on a background thread or AsyncTask and posts its
 * result to one of the Handlers, whose handleMessage picks the next step. The item id must exist
 * before any upload, because the photo and video registration calls send it as item_id.
 */
package com.xyz.together.tweet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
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

public class ItemBaseInfoSetActivity extends ActivityBase {
	private final Context context = this;
	private ImageView backBtnView;
	private TextView saveBtnView;
	private Handler newHandler;
	private Handler updateHandler;
	private Handler uploadPhotosHandler;
	private Handler uploadVideoHandler;
	private Handler uploadProgressHandler;
	private EditText titleInpView;
	private EditText descInpView;
	/**
	 * Holds whichever progress dialog was created last, for photos or for video; callbacks
	 * null-check it before cancelling because on some paths none was created.
	 */
	public Dialog loadingDialog;
	/**
	 * Created only by schedule(), where it polls uploadProgress at a fixed rate.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Captured once when the activity is constructed, so writes here go into the object AppConst
	 * held at that moment.
	 */
	private TweetEditState tweetEditState = AppConst.tweetEditState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tweet_base_info_set);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(this.activityListener);
		saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(this.activityListener);

		titleInpView = (EditText) this.findViewById(R.id.titleInp);
		String title = tweetEditState.getTitle();
		titleInpView.setText(title);
		// The title box is shown only for the EVENT content type, and checkData validates the
		// title only in that case; newItem and updateItem still send whatever text the box holds.
		String contentType = tweetEditState.getContentType();
		if (AppConst.EVENT.equalsIgnoreCase(contentType)) {
			titleInpView.setVisibility(View.VISIBLE);
		} else {
			titleInpView.setVisibility(View.GONE);
		}
		descInpView = (EditText) this.findViewById(R.id.descInp);
		String detail = tweetEditState.getDetail();
		descInpView.setText(detail);

		// Handles the reply to the additem call; an empty item id in a success reply counts as a
		// failed post and leaves the id unset.
		newHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message serverMsg) {
				try {
					int result = serverMsg.what;
					Bundle data = serverMsg.getData();
					if (result == LesConst.YES) {
						String itemId = data.getString(LesConst.ITEM_ID);
						if (Utils.isNullOrEmpty(itemId)) {
							Toast.makeText(ItemBaseInfoSetActivity.this,
									ItemBaseInfoSetActivity.this.getResources()
											.getString(R.string.POST_FAILED),
									Toast.LENGTH_SHORT).show();
						} else {
							// Storing the id first means a later Save press goes to updateItem
							// instead of creating a second item.
							tweetEditState.setItemId(itemId);
							// With no photos and no video, nothing is left to upload, so the chain
							// ends here; otherwise photos are uploaded before the video.
							if (tweetEditState.getTotalPhotos().size() == 0
									&& tweetEditState.getVideo() == null) {
								goToNextPage();
							} else {
								if (tweetEditState.getPhotoCount() > 0) {
									uploadPhotos();
								} else if (tweetEditState.getVideo() != null) {
									uploadVideoRunnable();
								}
							}
						}
					} else {
						Toast.makeText(
								ItemBaseInfoSetActivity.this,
								ItemBaseInfoSetActivity.this.getResources()
										.getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(
							ItemBaseInfoSetActivity.this,
							ItemBaseInfoSetActivity.this.getResources()
									.getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Handles the updatemeta reply; on success it goes straight to the next page, so an update
		// never starts uploads from here.
		updateHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message serverMsg) {
				try {
					int result = serverMsg.what;
					@SuppressWarnings("unused")
					Bundle data = serverMsg.getData();
					if (result == LesConst.YES) {
						Toast.makeText(ItemBaseInfoSetActivity.this,
								ItemBaseInfoSetActivity.this.getResources()
										.getString(R.string.saved),
								Toast.LENGTH_SHORT).show();
						goToNextPage();
					} else {
						Toast.makeText(
								ItemBaseInfoSetActivity.this,
								ItemBaseInfoSetActivity.this.getResources()
										.getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(
							ItemBaseInfoSetActivity.this,
							ItemBaseInfoSetActivity.this.getResources()
									.getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Handles the updateitemphotos reply and decides whether to go on to the video or finish;
		// the dialog is cancelled for every reply.
		uploadPhotosHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message serverMsg) {
				try {
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}
					int result = serverMsg.what;
					if (result == LesConst.YES) {
						// uploadPhotos sets the counter to 1 for a whole batch, so one success
						// takes it from 1 to 0 and moves the chain on; the clamp keeps it from
						// going below 0 on this path.
						int uploadingCount = tweetEditState.getUploadingCount();
						uploadingCount--;
						if (uploadingCount < 0) {
							uploadingCount = 0;
						}
						tweetEditState.setUploadingCount(uploadingCount);
						if (uploadingCount <= 0) {
							Toast.makeText(
									ItemBaseInfoSetActivity.this,
									ItemBaseInfoSetActivity.this.getResources()
											.getString(R.string.ALL_PHOTOS_POSTED),
									Toast.LENGTH_SHORT).show();
							if (tweetEditStateSaved.getVideo() != null) {
								uploadVideoRunnable();
							} else {
								goToNextPage();
							}
						}
					} else {
						Toast.makeText(
								ItemBaseInfoSetActivity.this,
								ItemBaseInfoSetActivity.this.getResources()
										.getString(
												R.string.PHOTO_UPLOADING_FAILED),
								Toast.LENGTH_SHORT).show();
						// On failure the counter is decremented without a clamp, and at 0 or below
						// the chain jumps to the next page without trying the video.
						int uploadingCount = tweetEditState.getUploadingCount();
						uploadingCount--;
						tweetEditState.setUploadingCount(uploadingCount);
						if (uploadingCount <= 0) {
							if (loadingDialog != null) {
								loadingDialog.cancel();
							}
							goToNextPage();
						}
					}
				} catch (Exception ex) {
					Toast.makeText(
							ItemBaseInfoSetActivity.this,
							ItemBaseInfoSetActivity.this.getResources()
									.getString(R.string.PHOTO_UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();
					int uploadingCount = tweetEditState.getUploadingCount();
					uploadingCount--;
					tweetEditState.setUploadingCount(uploadingCount);
					if (uploadingCount <= 0) {
						if (loadingDialog != null) {
							loadingDialog.cancel();
						}
						goToNextPage();
					}
				}
			}
		};
		// Handles the updateitemvideo reply; success and failure both end on the next page, only
		// the toast differs.
		uploadVideoHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message serverMsg) {
				try {
					int result = serverMsg.what;
					if (result == LesConst.YES) {
						Toast.makeText(
								ItemBaseInfoSetActivity.this,
								ItemBaseInfoSetActivity.this.getResources()
										.getString(R.string.VIDEO_POSTED),
								Toast.LENGTH_SHORT).show();
						goToNextPage();
					} else {
						Toast.makeText(
								ItemBaseInfoSetActivity.this,
								ItemBaseInfoSetActivity.this.getResources()
										.getString(
												R.string.VIDEO_UPLOADING_FAILED),
								Toast.LENGTH_SHORT).show();
						goToNextPage();
					}
				} catch (Exception ex) {
					Toast.makeText(
							ItemBaseInfoSetActivity.this,
							ItemBaseInfoSetActivity.this.getResources()
									.getString(R.string.VIDEO_UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();
					goToNextPage();
				}
			}
		};
		// Handles the upload-progress poll; it parses progress_obj as JSON only when a dialog
		// exists and the value is present, and a parse error is only printed.
		uploadProgressHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message serverMsg) {
				try {
					int result = serverMsg.what;
					if (result == LesConst.YES) {
						Bundle data = serverMsg.getData();
						String progressObj = data.getString("progress_obj");
						if (loadingDialog != null && progressObj != null) {
							new JSONObject(progressObj);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	/**
	 * Returns false and shows a toast at the first rule broken: a category is required only while
	 * no item id exists; for EVENT the trimmed title must be non-empty and at most 400 characters;
	 * the trimmed description must be at most 5000 characters for any type.
	 */
	private boolean checkData() {
		String cats = tweetEditState.getCats();
		if (Utils.isNullOrEmpty(tweetEditState.getItemId())
				&& Utils.isNullOrEmpty(cats)) {
			Toast.makeText(
					this,
					this.getResources()
							.getString(R.string.PLEASE_SELECT_A_CATEGORY),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		String title = titleInpView.getText().toString().trim();
		if (AppConst.EVENT.equalsIgnoreCase(tweetEditState.getContentType())) {
			if (Utils.isNullOrEmpty(title)) {
				Toast.makeText(this,
						this.getResources().getString(R.string.V000012),
						Toast.LENGTH_SHORT).show();
				titleInpView.requestFocus();
				return false;
			} else if (title.length() > 400) {
				String value400 = "400";
				// The message is two resource strings around the limit, e.g. V000013 + "400" +
				// V000014.
				Toast.makeText(
						this,
						this.getResources().getString(R.string.V000013)
								+ value400
								+ this.getResources().getString(R.string.V000014),
						Toast.LENGTH_SHORT).show();
				titleInpView.requestFocus();
				return false;
			}
		}
		int len = descInpView.getText().toString().trim().length();
		if (len > 5000) {
			String value = "5000";
			Toast.makeText(
					this,
					this.getResources().getString(R.string.V000018) + value
							+ this.getResources().getString(R.string.V000019),
					Toast.LENGTH_SHORT).show();
			descInpView.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Save validates first, then the presence of an item id picks between creating and updating.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.saveBtn == view.getId()) {
				if (checkData()) {
					if (Utils.isNullOrEmpty(tweetEditState.getItemId())) {
						newItem();
					} else {
						updateItem();
					}
				}
			}
		}
	};

	/**
	 * Field values are read on the calling thread and captured as finals before the worker thread
	 * starts; the server reply goes to newHandler.
	 */
	private void newItem() {
		final String title = titleInpView.getText().toString().trim();
		final String desc = descInpView.getText().toString().trim();
		final String cats = tweetEditState.getCats();
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("title", title);
				params.put("desc", desc);
				params.put("cat", cats);
				String data = new RequestWS().request(context, params,
						LesConst.WEB_SERVICE_ROOT + "/tweets/additem");
				Message serverMsg = new Message();
				MsgWrapper.wrap(data, serverMsg);
				newHandler.sendMessage(serverMsg);
			}
		}.start();
	}

	/**
	 * Sends no category, since checkData requires one only before the item exists.
	 */
	private void updateItem() {
		final String title = titleInpView.getText().toString().trim();
		final String desc = descInpView.getText().toString().trim();
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + tweetEditState.getItemId());
				params.put("title", title);
				params.put("desc", desc);
				String data = new RequestWS().request(context, params,
						LesConst.WEB_SERVICE_ROOT
								+ "/profile/tweets/updatemeta");
				Message serverMsg = new Message();
				MsgWrapper.wrap(data, serverMsg);
				updateHandler.sendMessage(serverMsg);
			}
		}.start();
	}

	/**
	 * Starts a photo batch only when the counter is 0, so a second call while a batch is pending
	 * does nothing; the counter becomes 1 for the batch, or 0 when there are no photos.
	 */
	private void uploadPhotos() {
		if (tweetEditState != null && tweetEditState.getUploadingCount() == 0) {
			int photoNum = tweetEditState.getPhotoCount();
			int uploadingCount = 0;
			if (photoNum > 0) {
				uploadingCount++;
				uploadPhotosRunnable(tweetEditState.getItemId());
				// The dialog is skipped when the state records that the photo-upload dialog was
				// already shown.
				if (tweetEditState.isPicUploadingDialogShowed() == false) {
					loadingDialog = createLoadingDialog(
							ItemBaseInfoSetActivity.this,
							this.getResources().getString(R.string.PIC_UPLOADING));
					loadingDialog.show();
				}
			}
			tweetEditState.setUploadingCount(uploadingCount);
		}
	}

	/**
	 * Runs uploadPhotos(itemId) on a new thread that has prepared its own Looper, so the AsyncTask
	 * is started from that thread.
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
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends every photo path in one task, followed by a trailing "0" that doInBackground skips;
	 * for 3 photos the call is execute(p0, p1, p2, "0") and the loop runs i = 0..2.
	 */
	private void uploadPhotos(String itemId) {
		try {
			PhotoUploadTask task = new PhotoUploadTask();
			task.setProId(itemId);
			int num = tweetEditState.getTotalPhotos().size();
			// Only counts from 1 to 9 start a task; any other count starts nothing and leaves the
			// counter as uploadPhotos set it.
			if (num == 1) {
				task.execute(tweetEditState.getTotalPhotos().get(0), "0");
			} else if (num == 2) {
				task.execute(tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1), "0");
			} else if (num == 3) {
				task.execute(tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1),
						tweetEditState.getTotalPhotos().get(2), "0");
			} else if (num == 4) {
				task.execute(tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1),
						tweetEditState.getTotalPhotos().get(2),
						tweetEditState.getTotalPhotos().get(3), "0");
			} else if (num == 5) {
				task.execute(tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1),
						tweetEditState.getTotalPhotos().get(2),
						tweetEditState.getTotalPhotos().get(3),
						tweetEditState.getTotalPhotos().get(4), "0");
			} else if (num == 6) {
				task.execute(
						tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1),
						tweetEditState.getTotalPhotos().get(2),
						tweetEditState.getTotalPhotos().get(3),
						tweetEditState.getTotalPhotos().get(4),
						tweetEditState.getTotalPhotos().get(5), "0");
			} else if (num == 7) {
				task.execute(
						tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1),
						tweetEditState.getTotalPhotos().get(2),
						tweetEditState.getTotalPhotos().get(3),
						tweetEditState.getTotalPhotos().get(4),
						tweetEditState.getTotalPhotos().get(5),
						tweetEditState.getTotalPhotos().get(6), "0");
			} else if (num == 8) {
				task.execute(
						tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1),
						tweetEditState.getTotalPhotos().get(2),
						tweetEditState.getTotalPhotos().get(3),
						tweetEditState.getTotalPhotos().get(4),
						tweetEditState.getTotalPhotos().get(5),
						tweetEditState.getTotalPhotos().get(6),
						tweetEditState.getTotalPhotos().get(7), "0");
			} else if (num == 9) {
				task.execute(
						tweetEditState.getTotalPhotos().get(0),
						tweetEditState.getTotalPhotos().get(1),
						tweetEditState.getTotalPhotos().get(2),
						tweetEditState.getTotalPhotos().get(3),
						tweetEditState.getTotalPhotos().get(4),
						tweetEditState.getTotalPhotos().get(5),
						tweetEditState.getTotalPhotos().get(6),
						tweetEditState.getTotalPhotos().get(7),
						tweetEditState.getTotalPhotos().get(8), "0");
			}
		} catch (Exception e) {
			Toast.makeText(
					this,
					ItemBaseInfoSetActivity.this.getResources().getString(
							R.string.ACTION_FAILED), Toast.LENGTH_SHORT)
					.show();
			// A failure before the task starts undoes the batch count and closes the dialog once
			// it reaches 0, but does not navigate.
			int uploadingCount = tweetEditState.getUploadingCount();
			uploadingCount--;
			tweetEditState.setUploadingCount(uploadingCount);
			if (uploadingCount <= 0) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
				}
			}
		}
	}

	/**
	 * Second photo step: registers the ids returned by the file upload against the item; the reply
	 * goes to uploadPhotosHandler, which decides between the video and the next page.
	 */
	private void updateItemPhotos(final String itemId,final String itemPhotoIds) {
		try {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", itemId);
					params.put("item_photos", itemPhotoIds);
					String data = new RequestWS()
							.request(context, params,
									LesConst.WEB_SERVICE_ROOT
											+ "/tweets/updateitemphotos");
					Message serverMsg = new Message();
					MsgWrapper.wrap(data, serverMsg);
					uploadPhotosHandler.sendMessage(serverMsg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * setProId must be called before execute, because doInBackground sends itemId as item_id.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Passed to sendParamsPosts; after a successful upload its first entry is read as the
		 * photo ids.
		 */
		private List<String> resultSet = new ArrayList<String>();
		private String itemId = null;

		public void setProId(String itemId) {
			this.itemId = itemId;
		}

		protected void onPreExecute() {
		}

		/**
		 * Paths that are not regular files are dropped without notice, so a batch may upload fewer
		 * files than were given.
		 */
		protected String doInBackground(final String... paths) {
			List<File> files = new ArrayList<File>();
			// the last argument is a trailing marker, not a file path
			for (int i = 0; i < paths.length - 1; i++) {
				String path = paths[i];
				File uploadFile = new File(path);
				if (uploadFile.isFile()) {
					files.add(uploadFile);
				}
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", itemId);
			addLoggedUser(params);
			String errorCode = new MessageHelper(ItemBaseInfoSetActivity.this)
					.sendParamsPosts(LesConst.WEB_SERVICE_ROOT
							+ "/tweets/uploaditemphotos", files, params,
							resultSet);
			// The error code from sendParamsPosts; onPostExecute treats only "0" as success.
			return errorCode;
		}

		protected void onPostExecute(final String result) {
			if ("0".equals(result)) {
				String itemPhotoIds = null;
				// When the result list is empty, null is sent as the photo ids.
				if (resultSet.size() > 0) {
					itemPhotoIds = resultSet.get(0);
				}
				updateItemPhotos(itemId, itemPhotoIds);
			} else {
				Toast.makeText(
						ItemBaseInfoSetActivity.this,
						ItemBaseInfoSetActivity.this.getResources().getString(
								R.string.DATA_POSTING_FAILED),
						Toast.LENGTH_SHORT).show();
				// Failure here undoes the batch count and closes the dialog at 0 or below, but
				// does not move to the next page, so the user stays on this screen.
				int uploadingCount = tweetEditState.getUploadingCount();
				uploadingCount--;
				tweetEditState.setUploadingCount(uploadingCount);
				if (uploadingCount <= 0) {
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}
				}
			}
		}
	}

	/**
	 * Rejects a video whose duration exceeds 1000 * 30 = 30000 in the unit getDuration returns;
	 * e.g. 45000 > 30000 shows VIDEO_TO_LONG and the chain stops on this screen.
	 */
	protected void uploadVideoRunnable() {
		long length = 1000 * 30;
		long duration = tweetEditState.getVideo().getDuration();
		if (length < duration) {
			Toast.makeText(
					this,
					ItemBaseInfoSetActivity.this.getResources().getString(
							R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						uploadVideo();
						Looper.loop();
					}
				}.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the Looper thread started by uploadVideoRunnable; the dialog is shown even when the
	 * video is null, and in that case no task starts.
	 */
	private void uploadVideo() {
		try {
			loadingDialog = createLoadingDialog(
					ItemBaseInfoSetActivity.this,
					this.getResources().getString(R.string.VIDEO_UPLOADING));
			loadingDialog.show();

			VideoUploadTask task = new VideoUploadTask();
			MyVideoBean video = tweetEditState.getVideo();
			if (video != null) {
				// The trailing "0" follows the same convention as the photo task and is skipped by
				// doInBackground.
				task.execute(video.getPath(), "0");
			}
		} catch (Exception e) {
			Toast.makeText(
					this,
					ItemBaseInfoSetActivity.this.getResources().getString(
							R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT)
					.show();
			loadingDialog.cancel();
		}
	}

	private class VideoUploadTask extends AsyncTask<String, Void, String> {
		private List<String> resultSet = new ArrayList<String>();

		protected void onPreExecute() {
		}

		protected String doInBackground(final String... paths) {
			List<File> files = new ArrayList<File>();
			// the last argument is a trailing marker, not a file path
			for (int i = 0; i < paths.length - 1; i++) {
				String path = paths[i];
				File uploadFile = new File(path);
				if (uploadFile.isFile()) {
					files.add(uploadFile);
				}
			}
			Map<String, String> params = new HashMap<String, String>();
			// A session id is generated only once and stored in the state, so later uploads and
			// the progress poll use the same id.
			String sessionId = tweetEditState.getSessionId();
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				tweetEditState.setSessionId(sessionId);
			}
			params.put("session_id", sessionId);
			addLoggedUser(params);
			// The session id goes both into the form params and into the query string.
			String errorCode = new MessageHelper(ItemBaseInfoSetActivity.this)
					.sendParamsPosts(LesConst.WEB_SERVICE_ROOT
							+ "/tweets/uploaditemvideo?session_id=" + sessionId, files, params,
							resultSet);
			return errorCode;
		}

		protected void onPostExecute(final String result) {
			if ("0".equals(result)) {
				String videoUrl = null;
				// The first result entry is the video URL, decoded by Utils.decodeUTF8; with no
				// entries, null is stored and registered.
				if (resultSet.size() > 0) {
					videoUrl = resultSet.get(0);
					videoUrl = Utils.decodeUTF8(videoUrl, "");
				}
				tweetEditState.setVideoUrl(videoUrl);
				uploaded(videoUrl);
			} else {
				Toast.makeText(
						ItemBaseInfoSetActivity.this,
						ItemBaseInfoSetActivity.this.getResources().getString(
								R.string.DATA_POSTING_FAILED),
						Toast.LENGTH_SHORT).show();
				// A failed video upload still ends on the next page, unlike a failed photo upload.
				loadingDialog.cancel();
				goToNextPage();
			}
		}
	}

	/**
	 * Closes the dialog before registering the URL; an exception in either step shows
	 * saving_failed and does not navigate.
	 */
	private void uploaded(String videoUrl) {
		try {
			loadingDialog.cancel();
			updateItemVideo(videoUrl);
		} catch (Exception e) {
			Toast.makeText(
					this,
					ItemBaseInfoSetActivity.this.getResources().getString(
							R.string.saving_failed), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Registers the uploaded video URL against the item; the reply goes to uploadVideoHandler,
	 * which always ends on the next page.
	 */
	private void updateItemVideo(final String videoUrl) {
		try {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", tweetEditState.getItemId());
					params.put("video_url", videoUrl);
					String data = new RequestWS()
							.request(context, params,
									LesConst.WEB_SERVICE_ROOT
											+ "/profile/tweets/updateitemvideo");
					Message serverMsg = new Message();
					MsgWrapper.wrap(data, serverMsg);
					uploadVideoHandler.sendMessage(serverMsg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the scheduler thread and asks trackuploadprogress for the stored session id, then
	 * posts the reply to uploadProgressHandler.
	 */
	private void uploadProgress() {
		try {
			String sessionId = tweetEditState.getSessionId();
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_id", sessionId);
			String data = new RequestWS().request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/trackuploadprogress");
			Message serverMsg = new Message();
			MsgWrapper.wrap(data, serverMsg);
			uploadProgressHandler.sendMessage(serverMsg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each call creates a new single-thread scheduler; the first poll runs at once and then every
	 * 2000 ms.
	 */
	public void schedule() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(
				new Runnable() {
					public void run() {
						try {
							// Exceptions are swallowed inside run because with scheduleAtFixedRate
							// a task that throws is never run again.
							uploadProgress();
						} catch (Exception ex) {
						}
					}
				}, 0, 2000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Finishing after startActivity removes this screen from the back stack, so Back from
	 * CompleteItemActivity does not return here.
	 */
	private void goToNextPage() {
		Intent newIntent = new Intent(this, CompleteItemActivity.class);
		startActivity(newIntent);
		finish();
	}

}
