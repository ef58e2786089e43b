/*
 * Shows one product photo at full size and lets the user delete it. onCreate reads the product id,
 * photo id, photo URL, position and entry type from the intent. It titles the page with the
 * position over the count of local plus uploaded photos, then calls parsePhotoInfo. With no photo
 * id the photo is local and is decoded from the shared edit state's list at pos; otherwise it is
 * loaded from photo_url. Deleting a local photo edits the shared list and leaves at once. Deleting
 * an uploaded one posts a request on a worker thread, and on success postHandler rebuilds the
 * uploaded list before goToNext and finish run.
 */
package com.xyz.together.product;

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
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EditProductPhotoGalleryActivity extends ActivityBase {

	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private ImageView backBtnView;
	private RelativeLayout delPicBoxView;
	private TextView pageTitleView;
	private ImageView bigPicView;
	private RelativeLayout bannerBoxView;

	private ProductEditState proEditState = AppConst.proEditState;
	private String entryType = null;
	private String proId = null;
	/**
	 * A non-empty photoId marks an uploaded photo. A null or empty value marks a local one, which
	 * is looked up by pos instead.
	 */
	private String photoId = null;
	private String photoUrl = null;

	private CommonDialog delComfirmDialogView;

	private int pos = 0;
	public ProgressDialog progressDialog;
	private Handler postHandler;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit_gallery);
		// Retrieve data
		Intent intent = getIntent();
		if (intent != null) {
			proId = intent.getStringExtra("proId");
			photoId = intent.getStringExtra("photo_id");
			photoUrl = intent.getStringExtra("photo_url");
			pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
			entryType = intent.getStringExtra("entry_type");
		}
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// For example, pos 1 with 3 local paths and 2 uploaded entries gives the title "2 / 5".
		pageTitleView.setText((pos + 1) + " / "
				+ (proEditState.getTotalPhotos().size() + proEditState.getProPhotosUploaded().length()));

		delPicBoxView = (RelativeLayout) findViewById(R.id.delPicBox);
		delPicBoxView.setOnClickListener(activityListener);
		bigPicView = (ImageView) findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);
		parsePhotoInfo();

		postHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// Dismissed before anything else, so the spinner goes away on every outcome,
					// including the exception path.
					progressDialog.dismiss();

					int result = msg.what;
					Bundle bundle = msg.getData();
					if (result == LesConst.YES) {
						Toast.makeText(EditProductPhotoGalleryActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						// Rebuilds the uploaded list without the photo whose id is photoId, as
						// this JSONArray is rebuilt instead of edited in place. Callers pass no
						// pos for an uploaded photo, only its id.
						JSONArray photosUploaded = new JSONArray();
						JSONArray photos = proEditState.getProPhotosUploaded();
						if (photos != null && photos.length() > 0) {
							int size = photos.length();
							for (int i = 0; i < size; i++) {
								// For example, with uploaded ids a, b and c and a photoId of b,
								// the new array holds a and c. An entry without an id yields ""
								// from optString and is kept.
								if (!photoId.equals(photos.getJSONObject(i).optString("id"))) {
									photosUploaded.put(photos.get(i));
								}
							}
						}
						proEditState.setProPhotosUploaded(photosUploaded);
						goToNext();
						finish();
					} else {
						// A non-empty LOGGED_IN value in the reply bundle is treated as an expired
						// session and prompts a login. Any other failure gets a plain toast.
						String loginValue = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginValue)) {
							popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
						} else {
							Toast.makeText(EditProductPhotoGalleryActivity.this, getResources().getString(R.string.POST_FAILED),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception ex) {
					Toast.makeText(EditProductPhotoGalleryActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT)
							.show();
				}
			}

		};
	}

	/**
	 * Picks the screen to show after a removal by product type, passing entry_type on for task
	 * products. It does not finish this activity, so each caller calls finish() itself.
	 */
	private void goToNext() {
		if (AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
			Bundle bundle = new Bundle();
			if (!Utils.isNullOrEmpty(entryType)) {
				bundle.putString("entry_type", entryType);
			}
			Intent intent = new Intent(this, EditProductPhotosActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			startActivity(new Intent(this, AddProductActivity.class));
		}
	}

	/**
	 * Set photo info, try local item first.
	 */
	private void parsePhotoInfo() {
		// A local photo is decoded from the path at pos in getTotalPhotos(). The inherited maxZoom
		// and center calls run with that bitmap before the inherited matrix is applied to the
		// view.
		if (Utils.isNullOrEmpty(photoId)) {
			Bitmap bitmap = Utils.decodeFile(proEditState.getTotalPhotos().get(pos));
			maxZoom(bitmap);
			center(bigPicView, bitmap, true, true);
			bigPicView.setImageMatrix(matrix);
			bigPicView.setImageBitmap(bitmap);
		} else {
			loadGalleryImage(bigPicView, photoUrl);
		}
	}

	/**
	 * Pop up confirm dialog
	 */
	private void popupComfirmDialog() {
		View loginDialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		// Built once and reused. After the first call, the newly inflated view is not used.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, loginDialogView);
		}
		TextView title = (TextView) (delComfirmDialogView.findViewById(R.id.pageTitle));
		title.setText(getResources().getString(R.string.remove_pic_confirm));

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
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.delPicBox == v.getId()) {
				popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				// A local photo is removed from getProPhotos() only when pos is within the list's
				// size, so an out-of-range position skips the removal instead of throwing. No
				// request is made.
				if (Utils.isNullOrEmpty(photoId)) {
					if (proEditState.getProPhotos().size() > 0 && pos < proEditState.getProPhotos().size()) {
						proEditState.getProPhotos().remove(pos);
					}
					goToNext();
					finish();
				} else {
					removeProPhoto();
				}
			} else if (R.id.bigPic == v.getId()) {
				// Tapping the photo toggles the top banner. INVISIBLE keeps the banner's space in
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
	 * Remove Photo
	 */
	private void removeProPhoto() {
		try {
			// Start a child thread for the request
			new Thread() {
				public void run() {
					// This worker gets its own Looper, which is quit before loop(). As a result
					// loop() returns at once and the thread ends after the request.
					Looper.prepare();

					// Post data
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("pro_id", proId);
					// Both ids are sent as strings. On success the handler matches this same
					// photoId against each uploaded entry's id.
					dataMap.put("photo_id", "" + photoId);

					String result = new RequestWS().request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/profile/app/removeitemphoto");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					postHandler.sendMessage(msg);

					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Start a pop dialog.
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.DATA_POSTING));
	}
}
