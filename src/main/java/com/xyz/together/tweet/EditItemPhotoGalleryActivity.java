/*
 * Shows one photo of an item full screen with a position title and lets the user delete it. A
 * photo with no photo_id is a local file taken from tweetEditState by position. Deleting it
 * removes it from the state's list and goes to AddTweetActivity. A photo with an id is loaded from
 * its URL. Deleting it posts a removal request on a worker thread behind a progress dialog, and on
 * success the handler drops index pos from the uploaded array and opens EditItemPhotosActivity.
 */
package com.xyz.together.tweet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EditItemPhotoGalleryActivity extends ActivityBase {

	private final Context context = this;

	private TweetEditState tweetEditState = AppConst.tweetEditState;

	private String itemId = null;

	private String photoId = null;

	private String photoUrl = null;

	/**
	 * Zero-based position from the "pos" string extra, with 0 passed to Utils.toIntValue as the
	 * fallback.
	 */
	private int pos = 0;

	private RelativeLayout bannerBoxView = null;

	private ImageView backBtnView = null;

	private TextView pageTitleView = null;

	private RelativeLayout backBtnBoxView = null;

	private RelativeLayout delPicBoxView = null;

	private ImageView bigPicView = null;

	/**
	 * Assigned in removeProPhoto right after the request thread starts. postHandler dismisses it
	 * before looking at the result.
	 */
	public ProgressDialog progressDialog = null;

	private CommonDialog delComfirmDialogView = null;

	private Handler postHandler = null;

	private View.OnClickListener activityListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (R.id.backBtn == v.getId()) {

				back();
			} else if (R.id.delPicBox == v.getId()) {

				popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) {

				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {

				delComfirmDialogView.cancel();

				// A local photo is removed only when pos is inside the list. For example, with 2
				// photos and pos 2 nothing is removed, yet the screen still moves on.
				if (Utils.isNullOrEmpty(photoId)) {

					if (tweetEditState.getItemPhotos().size() > 0) {

						if (pos < tweetEditState.getItemPhotos().size()) {

							tweetEditState.getItemPhotos().remove(pos);
						}
					}

					Intent intent = new Intent(context, AddTweetActivity.class);

					startActivity(intent);

					finish();
				} else {

					removeProPhoto();
				}
			} else if (R.id.bigPic == v.getId()) {

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_edit_gallery);

		Intent intent = getIntent();

		if (intent != null) {

			itemId = intent.getStringExtra("item_id");

			photoId = intent.getStringExtra("photo_id");

			photoUrl = intent.getStringExtra("photo_url");

			pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
		}

		this.bannerBoxView = (RelativeLayout) this.findViewById(R.id.bannerBox);

		this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);

		backBtnView.setOnClickListener(this.activityListener);

		this.backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);

		this.backBtnBoxView.setOnClickListener(this.activityListener);

		this.pageTitleView = (TextView) this.findViewById(R.id.pageTitle);

		// The total adds local and uploaded photos. For example, 2 local plus 3 uploaded at pos 0
		// gives "1 / 5".
		int totalCount = tweetEditState.getTotalPhotos().size() + tweetEditState.getItemPhotosUploaded().length();

		this.pageTitleView.setText((pos + 1) + " / " + totalCount);

		this.delPicBoxView = (RelativeLayout) this.findViewById(R.id.delPicBox);

		this.delPicBoxView.setOnClickListener(this.activityListener);

		this.bigPicView = (ImageView) this.findViewById(R.id.bigPic);

		bigPicView.setOnClickListener(this.activityListener);

		parsePhotoInfo();

		this.postHandler = new MessageHandler() {

			public void handleMessage(Message msg) {

				try {

					progressDialog.dismiss();

					int resultCode = msg.what;

					Bundle bundle = msg.getData();

					if (LesConst.YES == resultCode) {

						Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

						// Builds a new array that copies every uploaded entry except index pos.
						// For example, 3 photos with pos 1 keep entries 0 and 2.
						JSONArray jsonArray = new JSONArray();

						JSONArray photos = tweetEditState.getItemPhotosUploaded();

						if (null != photos && photos.length() > 0) {

							int totalPhotos = photos.length();

							for (int i = 0; i < totalPhotos; i++) {

								if (i == pos) {

									continue;
								}

								Object obj = photos.get(i);

								jsonArray.put(obj);
							}
						}

						tweetEditState.setItemPhotosUploaded(jsonArray);

						Intent intent = new Intent(context, EditItemPhotosActivity.class);

						startActivity(intent);

						finish();
					} else {

						String loggedInTip = bundle.getString(LesConst.LOGGED_IN);

						if (!Utils.isNullOrEmpty(loggedInTip)) {

							// An invalid session opens the login popup instead of the generic
							// failure toast.
							String tip = getResources().getString(R.string.SESSION_INVALID);

							popupLoginWindow(tip);

							return;
						}

						Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

					Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * For a local photo, the inherited matrix, adjusted by maxZoom and center for this bitmap, is
	 * applied before the bitmap is set. For a remote photo, the URL is handed to loadGalleryImage.
	 */
	private void parsePhotoInfo() {

		if (Utils.isNullOrEmpty(photoId)) {

			String filePath = tweetEditState.getTotalPhotos().get(pos);

			Bitmap bmp = Utils.decodeFile(filePath);

			maxZoom(bmp);
			center(bigPicView, bmp, true, true);

			bigPicView.setImageMatrix(matrix);
			bigPicView.setImageBitmap(bmp);

		} else {

			loadGalleryImage(bigPicView, photoUrl);
		}

	}

	/**
	 * A new view is inflated on each call, but the dialog is built only on the first call, so
	 * later calls reuse the first dialog. The button listeners are bound again each time.
	 */
	private void popupComfirmDialog() {

		LayoutInflater inflater = LayoutInflater.from(context);

		View dialogView = inflater.inflate(R.layout.confirm_del, null);

		if (null == delComfirmDialogView) {

			delComfirmDialogView = new CommonDialog(context, dialogView);
		}

		TextView pageTitle = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);

		pageTitle.setText(getResources().getString(R.string.remove_pic_confirm));

		TextView cancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);

		cancelBtn.setOnClickListener(this.activityListener);

		TextView confirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);

		confirmBtn.setOnClickListener(this.activityListener);

		delComfirmDialogView.show();
	}

	/**
	 * The request runs on its own thread, and its reply reaches postHandler as a Message.
	 */
	private void removeProPhoto() {

		try {

			new Thread() {

				@Override
				public void run() {

					// The Looper lets code on this worker thread that needs one run here; it is
					// quit once the message is sent, so the thread ends after the request.
					Looper.prepare();

					Map<String, String> paramsMap = new HashMap<String, String>();

					paramsMap.put("item_id", itemId);

					paramsMap.put("photo_id", photoId + "");

					String url = LesConst.WEB_SERVICE_ROOT + "/profile/tweets/removeitemphoto";

					RequestWS request = new RequestWS();

					String resp = request.request(context, paramsMap, url);

					Message msg = new Message();

					MsgWrapper.wrap(resp, msg);

					postHandler.sendMessage(msg);

					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {

			e.printStackTrace();
		}

		this.progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.DATA_POSTING));
	}
}
