/*
 * Screen for composing a billboard post. It restores draft fields from the shared
 * AppConst.billboardEditState and lets the user pick categories, a display duration, a location,
 * one bound product or shop, photos and a video. One click listener handles every control, and it
 * copies the visible fields back into the draft before opening another screen, so that screen and
 * a recreated activity see the same values. Network calls run on plain threads and report back
 * through handlers built in onCreate. Submission is a chain: the text post returns an item id,
 * then tail photos upload, then the video, each step starting the next on success while a progress
 * poller runs, and postDone ends the chain.
 */
package com.xyz.together.billboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonBindBizListAdapter;
import com.xyz.adapter.JsonBindProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.UploadProgressWS;
import com.xyz.together.webservice.endpoint.product.ShowCategoryNavWS;
import com.xyz.together.webservice.endpoint.profile.MyBizsWS;
import com.xyz.together.webservice.endpoint.profile.MyProductsWS;
import com.xyz.together.webservice.endpoint.profile.billboard.AddBillboardWS;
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

/**
 * Holds no draft data of its own beyond view references and paging counters; the lasting values
 * live in billboardEditState, which other activities opened from here read and write too.
 */
public class AddItemActivity extends ActivityBase {

	/**
	 * Alias for this activity, used by inflaters, dialogs and web service calls, including calls
	 * made from background threads.
	 */
	private final Context context = this;
	/**
	 * Id of the item being edited. It comes from the draft or the intent, is replaced by the id
	 * the post returns, and is then sent with every upload and to the confirmation screen.
	 */
	private String itemId = null;
	private Handler postHandler;
	private Handler uploadProgressHandler;
	private static final int PHOTO_WIDTH = 110;
	private static final int PHOTO_HEIGHT = 110;
	/**
	 * Request code passed to startActivityForResult by takePhoto and matched in onActivityResult.
	 */
	private static final int TAKE_PHOTO_REQUEST = 1; // TAKE PHOTO
	private TextView finishItemView;
	/**
	 * Progress poller created by schedule; each new schedule and onDestroy shut the previous one
	 * down.
	 */
	private ScheduledExecutorService scheduler;
	private RelativeLayout photoInsertsBoxView;
	private RelativeLayout videoInsertsBoxView;
	private FrameLayout videosInsertedBoxView;
	private TransparentDialog insertsDialogView;
	private LinearLayout photosInsertedBoxView;
	private EditText titleInpView;
	private EditText contentInpView;
	private RelativeLayout backBtnBoxView;
	private RelativeLayout catBoxView;
	private TextView catChkView;
	/**
	 * Tag of the selected duration box. It stays null until a box is picked or a draft value is
	 * restored, and validateItem refuses to submit while it is empty.
	 */
	private String timeKey = null;
	private RelativeLayout bindBoxView;
	private TextView bindValueView;
	private RelativeLayout locBoxView;
	private TextView locChkView;
	/**
	 * Same instance as AppConst.billboardEditState, so every change made here is visible to the
	 * screens this activity starts and survives this activity being finished.
	 */
	private BillboardEditState billboardEditState = null;
	private LinearLayout time0BoxView;
	private LinearLayout time1BoxView;
	private LinearLayout time2BoxView;
	private TextView time0View;
	private TextView time1View;
	private TextView time2View;
	private LinearLayout timesBoxView;
	/**
	 * Path chosen by createImageFile for the next camera shot; onActivityResult writes the JPEG
	 * there on success or deletes the file on cancel.
	 */
	private String currentPhotoPath;
	private Bitmap myBitmap;
	private byte[] mContent;
	public Dialog loadingDialog;
	private Handler catsHandler;
	private TransparentDialog catsBoxDialogView;
	/**
	 * Products loaded so far; it stays null until the first page arrives, and the bind click uses
	 * that null to decide whether to fetch.
	 */
	private JSONArray myProductsSet = null;
	/**
	 * Offset of the next product page, advanced by pageSize for each non-empty page received.
	 */
	private int myProductsStart;
	/**
	 * Total product count reported by the server, compared with the offset and the loaded count to
	 * hide the more button.
	 */
	private int myProductsInfoSetSize;
	/**
	 * Shop list and its paging counters, kept the same way as the product ones above.
	 */
	private JSONArray myBizsSet = null;
	private int myBizsStart;
	private int myBizsInfoSetSize;
	private Handler myProductsHandler;
	private Handler myBizsHandler;
	/**
	 * JSON of the last pressed bind button; both list adapters receive it when a dialog is
	 * rebuilt.
	 */
	JSONObject bindItem = null;
	private ImageView videoItemView;
	/**
	 * Dispatches every click on the view id. Branches that leave for another screen call
	 * saveItemEditState first so the draft is current when this screen is shown again.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Saving before back() means reopening the editor restores the typed title and text.
			if (R.id.backBtnBox == v.getId()) {
				saveItemEditState();
				back();
			} else if (R.id.catBox == v.getId()) {// CAT
				// Categories are fetched once; after that the cached catInfoSet string is parsed
				// again, with no request.
				if (catInfoSet == null) {
					pullCats(null);
				} else {
					parseNavCatsDataStr(catInfoSet, catId, null, null);
				}
			} else if (R.id.optTxt == v.getId() || R.id.goToBox == v.getId()) {// CATS-POPUP
				// Each category option carries its category JSON as its tag, which addCat reads
				// for id and name.
				JSONObject catJSONObj = (JSONObject) v.getTag();
				addCat(catJSONObj);
				catsBoxDialogView.cancel();
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				catsBoxDialogView.cancel();
			} else if (R.id.videoInsertsBox == v.getId()) {
				Intent intent = new Intent(AddItemActivity.this,
						VideoUploadDirItemsActivity.class);
				startActivity(intent);
			} else if (R.id.photoInsertsBox == v.getId()) {
				popupInsertPicDialog();
			} else if (R.id.pic == v.getId()) {// POPUP GALLERY
				insertsDialogView.cancel();
				saveItemEditState();
				Intent intent = new Intent(AddItemActivity.this,
						PhotoUploadDirsActivity.class);
				startActivity(intent);
			} else if (R.id.camera == v.getId()) {
				insertsDialogView.cancel();
				saveItemEditState();

				// Camera capture is refused with a toast once the draft's photo count reaches
				// MAX_PHOTO_COUNT.
				if (billboardEditState.getPhotoCount() < BillboardEditState.MAX_PHOTO_COUNT) {
					takePhoto();
				} else {
					Toast.makeText(AddItemActivity.this,
							getResources().getString(R.string.photo_max),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.itemPhoto1 == v.getId() || R.id.itemPhoto2 == v.getId()
					|| R.id.itemPhoto3 == v.getId()) {
				saveItemEditState();
				// The tag is the photo's index set in listPhotos; it travels as the string extra
				// pos.
				String photoPos = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("pos", photoPos);
				Intent i = new Intent(AddItemActivity.this,
						EditItemPhotoGalleryActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			} else if (R.id.videoItem == v.getId()) {
				saveItemEditState();
				Intent i = new Intent(AddItemActivity.this,
						EditItemVideoGalleryActivity.class);
				startActivity(i);
			} else if (R.id.locBox == v.getId()) {
				saveItemEditState();
				Intent i = new Intent(AddItemActivity.this,
						ItemLocSetActivity.class);
				startActivity(i);
			} else if (R.id.bindBox == v.getId()) {
				// The first click fetches the first product page, and its handler then shows the
				// dialog; later clicks reopen the dialog from the loaded list.
				if (myProductsSet == null) {
					pullMyProducts();
				} else {
					showBindDialog();
				}
			} else if (R.id.moreItemsBtn == v.getId()) {
				// The more button's tag, set when each dialog is built, decides whether products
				// or shops are paged.
				String tag = (String) v.getTag();
				if (AppConst.INTERACTION_PRODUCT.equals(tag)) {
					pullMyProducts();
				} else if (AppConst.INTERACTION_SHOP.equals(tag)
						|| AppConst.INTERACTION_BIZ.equals(tag)) {
					pullMyBizs();
				}
			} else if (R.id.bindBtn == v.getId()) {
				try {
					// A bind button's tag is the row's JSON, whose tag field names the kind; shop
					// and biz both go to bindBiz. Pressing the bound item again unbinds it.
					bindItem = (JSONObject) v.getTag();
					String tag = bindItem.getString("tag");
					if (AppConst.INTERACTION_PRODUCT.equals(tag)) {
						bindProduct(bindItem);
					} else if (AppConst.INTERACTION_SHOP.equals(tag)
							|| AppConst.INTERACTION_BIZ.equals(tag)) {
						bindBiz(bindItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.bindBiz == v.getId()) {
				// The product dialog is closed before the shop list is shown, so only one bind
				// dialog is on screen.
				hideBindDialog();
				if (myBizsSet == null) {
					pullMyBizs();
				} else {
					showBindBizDialog();
				}
			} else if (R.id.time0Box == v.getId() || R.id.time1Box == v.getId()
					|| R.id.time2Box == v.getId()) {// TIME
				// The three duration boxes act as one choice: the clicked box is highlighted and
				// the others are reset. For example, clicking time1Box sets iChked to 1 and resets
				// boxes 0 and 2.
				timeKey = (String) v.getTag();
				List<LinearLayout> boxes = new ArrayList<LinearLayout>();
				boxes.add(time0BoxView);
				boxes.add(time1BoxView);
				boxes.add(time2BoxView);
				List<TextView> titles = new ArrayList<TextView>();
				titles.add(time0View);
				titles.add(time1View);
				titles.add(time2View);
				int len = boxes.size();
				int iChked = -1;
				for (int i = 0; i < len; i++) {
					LinearLayout box = boxes.get(i);
					if (box.equals(v)) {
						iChked = i;
					} else {
						box.setBackgroundResource(R.drawable.border_white_radius);
						titles.get(i).setTextColor(
								getResources().getColor(R.color.dark_grey));
					}
				}
				v.setBackgroundResource(R.drawable.border_primary_btn_radius);
				titles.get(iChked).setTextColor(
						getResources().getColor(R.color.black));
			} else if (R.id.finishItem == v.getId()) {// SUBMIT
				// The draft is saved before the login check, so a login popup or a failed check
				// still leaves the typed values in the draft.
				saveItemEditState();
				// Without a login the user gets the login popup and nothing is validated or sent.
				if (AppConst.userState.isLoggedIn()) {
					// 校验
					if (validateItem()) {
						submitItem();
					}
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	TransparentDialog bindDialogView = null;
	TransparentDialog bindBizDialogView = null;

	/**
	 * Copies the visible category, duration, title and text into the draft. Photos, video,
	 * location and binding are written to the draft where they are chosen, not here.
	 */
	private void saveItemEditState() {
		billboardEditState.setCatNames(catChkView.getText().toString());
		billboardEditState.setCatIds(catBoxView.getTag().toString());
		// A null itemId leaves any id already in the draft unchanged.
		if (itemId != null) {
			billboardEditState.setItemId(itemId);
		}
		billboardEditState.setTimeKey(timeKey);
		String title = titleInpView.getText().toString();
		billboardEditState.setTitle(title);
		String detail = contentInpView.getText().toString();
		billboardEditState.setDetail(detail);
	}

	/**
	 * Binds every view to the shared draft and builds the handlers that receive results from the
	 * background threads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_billboard);
		// The draft must be bound before any field is read from it below.
		billboardEditState = AppConst.billboardEditState;

		Intent intent = getIntent();
		if (intent != null) {
			// The draft's item id takes priority; the item_id intent extra is used only when the
			// draft has none.
			itemId = billboardEditState.getItemId();
			if (itemId == null) {
				itemId = intent.getStringExtra("item_id");
			}
		}

		// back btn
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		// btn
		finishItemView = (TextView) findViewById(R.id.finishItem);
		finishItemView.setOnClickListener(activityListener);
		// handle ads

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		// ADS handled

		// 标题
		titleInpView = (EditText) findViewById(R.id.titleInp);
		String title = billboardEditState.getTitle();
		titleInpView.setText(title);
		// 内容
		contentInpView = (EditText) findViewById(R.id.contentInp);
		String detail = billboardEditState.getDetail();
		contentInpView.setText(detail);
		photoInsertsBoxView = (RelativeLayout) findViewById(R.id.photoInsertsBox);
		photoInsertsBoxView.setOnClickListener(activityListener);
		photosInsertedBoxView = (LinearLayout) findViewById(R.id.photosInsertedBox);
		videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
		videoInsertsBoxView.setOnClickListener(activityListener);
		videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);
		videoItemView = (ImageView) findViewById(R.id.videoItem);
		videoItemView.setOnClickListener(activityListener);
		billboardEditState.getInsertType();
		// The video thumbnail is shown only when the draft holds a video with a non-empty path;
		// Glide loads a frame from that path.
		VideoUploadDirItemsActivity.VideoBean videoFile = billboardEditState.getVideo();
		String videoFilePath = videoFile==null? null : videoFile.getPath();
		if(!Utils.isNullOrEmpty(videoFilePath)) {
			videosInsertedBoxView.setVisibility(View.VISIBLE);
			Glide.with(this).load(videoFilePath).into(videoItemView);
		}
		
		bindBoxView = (RelativeLayout) findViewById(R.id.bindBox);
		bindBoxView.setOnClickListener(activityListener);
		bindValueView = (TextView) findViewById(R.id.bindValue);
		// The bound label is restored from the stored type; any other type, including null, keeps
		// the layout's default text.
		String relItemType = billboardEditState.getRelItemType();
		if (AppConst.INTERACTION_PRODUCT.equals(relItemType)) {
			bindValueView.setText(getResources().getString(R.string.bond)
					+ getResources().getString(R.string.shs));
		} else if (AppConst.INTERACTION_SHOP.equals(relItemType)) {
			bindValueView.setText(getResources().getString(R.string.bond)
					+ getResources().getString(R.string.shop_page));
		}
		// 分类
		catBoxView = (RelativeLayout) findViewById(R.id.catBox);
		// The comma-separated category ids live in the tag, where addCat, saveCat and
		// saveItemEditState read or replace them.
		catBoxView.setTag(billboardEditState.getCatIds());
		catBoxView.setOnClickListener(activityListener);
		catChkView = (TextView) findViewById(R.id.catChk);
		catChkView.setText(billboardEditState.getCatNames());
		// 地址
		locBoxView = (RelativeLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locChkView = (TextView) findViewById(R.id.locChk);
		String locText = billboardEditState.getLocText();
		if (!Utils.isNullOrEmpty(locText)) {
			locChkView.setText(locText);
		}
		// Rebuilds the thumbnail grid from the draft's photo list.
		listPhotos();
		String provinceId = billboardEditState.getProvinceId();
		// The location label is made visible only once a province id is in the draft.
		if (!Utils.isNullOrEmpty(provinceId)) {
			locChkView.setVisibility(View.VISIBLE);
		}

		timeKey = billboardEditState.getTimeKey();
		timesBoxView = (LinearLayout) findViewById(R.id.timesBox);
		// TIME-1
		time0BoxView = (LinearLayout) findViewById(R.id.time0Box);
		time0BoxView.setOnClickListener(activityListener);
		time0View = (TextView) findViewById(R.id.time0);
		// The box's layout tag is compared with the restored timeKey to re-highlight the earlier
		// choice; a null timeKey highlights no box.
		if (time0BoxView.getTag().equals(timeKey)) {
			time0BoxView.setBackgroundResource(R.drawable.border_primary_btn_radius);
			time0View.setTextColor(getResources().getColor(R.color.black));
		}
		// TIME-2
		time1BoxView = (LinearLayout) findViewById(R.id.time1Box);
		time1BoxView.setOnClickListener(activityListener);
		time1View = (TextView) findViewById(R.id.time1);
		if (time1BoxView.getTag().equals(timeKey)) {
			time1BoxView.setBackgroundResource(R.drawable.border_primary_btn_radius);
			time1View.setTextColor(getResources().getColor(R.color.black));

		}
		// TIME-3
		time2BoxView = (LinearLayout) findViewById(R.id.time2Box);
		time2BoxView.setOnClickListener(activityListener);
		time2View = (TextView) findViewById(R.id.time2);
		if (time2BoxView.getTag().equals(timeKey)) {
			time2BoxView.setBackgroundResource(R.drawable.border_primary_btn_radius);
			time2View.setTextColor(getResources().getColor(R.color.black));
		}

		// The handlers below read messages filled by MsgWrapper.wrap: what equals LesConst.YES on
		// success, and the payload is in the data bundle.
		catsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();

					if (code == LesConst.YES) {
						String sArr = data
								.getString(LesConst.ALL_CATEGORIES);
						if (!Utils.isNullOrEmpty(sArr)) {
							// The first successful result is cached; a later result is not stored,
							// and the cached copy is parsed again.
							if (catInfoSet == null) {
								catInfoSet = sArr;
							}
							parseNavCatsDataStr(catInfoSet, catId, null, null);
						}
					} else {
						Toast.makeText(
								AddItemActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							AddItemActivity.this,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Appends each received product page to myProductsSet, advances the offset, rebuilds the
		// dialog and shows or hides the more button.
		myProductsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						String str_results = data
								.getString(AppConst.RESULT_LIST);
						myProductsInfoSetSize = Utils.toIntValue(data
								.getString(AppConst.RESULT_COUNT));
						if (!Utils.isNullOrEmpty(str_results)) {
							JSONArray sJsonArr = new JSONArray(str_results);
							if (myProductsSet == null) {
								myProductsSet = new JSONArray();
							}
							for (int j = 0; j < sJsonArr.length(); j++) {
								myProductsSet.put(sJsonArr.getJSONObject(j));
							}
							// With pageSize 10 and a total of 25, two pages give start 20 and 20
							// items, so more stays visible; the third page makes start 30 and
							// hides it.
							myProductsStart = myProductsStart + pageSize;
						}

						showBindDialog();

						if (myProductsSet != null
								&& myProductsSet.length() != 0) {// Has CONTENT
							// Either test is enough to hide the more button, so a total smaller
							// than what is already loaded also hides it.
							if (myProductsInfoSetSize <= myProductsStart
									|| myProductsInfoSetSize <= myProductsSet
											.length()) {
								((TextView) bindDialogView
										.findViewById(R.id.moreItemsBtn))
										.setVisibility(View.GONE);
							} else {
								((TextView) bindDialogView
										.findViewById(R.id.moreItemsBtn))
										.setVisibility(View.VISIBLE);
							}
						}

					} else {
						Toast.makeText(
								AddItemActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
							AddItemActivity.this,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Same paging as the product handler, applied to the shop list and its dialog.
		myBizsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						String str_results = data
								.getString(AppConst.RESULT_LIST);
						myBizsInfoSetSize = Utils.toIntValue(data
								.getString(AppConst.RESULT_COUNT));
						if (!Utils.isNullOrEmpty(str_results)) {
							JSONArray sJsonArr = new JSONArray(str_results);
							if (myBizsSet == null) {
								myBizsSet = new JSONArray();
							}
							for (int j = 0; j < sJsonArr.length(); j++) {
								myBizsSet.put(sJsonArr.getJSONObject(j));
							}
							myBizsStart = myBizsStart + pageSize;
						}
						showBindBizDialog();
						if (myBizsSet != null
								&& myBizsSet.length() != 0) {// Has CONTENT
							if (myBizsInfoSetSize <= myBizsStart
									|| myBizsInfoSetSize <= myBizsSet.length()) {
								((TextView) bindBizDialogView
										.findViewById(R.id.moreItemsBtn))
										.setVisibility(View.GONE);
							} else {
								((TextView) bindBizDialogView
										.findViewById(R.id.moreItemsBtn))
										.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Toast.makeText(
								AddItemActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
							AddItemActivity.this,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// submitItem disabled the button, so any reply, success or failure, re-enables
					// it first.
					finishItemView.setEnabled(true);
					int code = msg.what;
					Bundle data = msg.getData();

					if (code == LesConst.YES) {
						String newItem = data.getString("new_item");
						// A success code with no new_item payload is still treated as a failed
						// save.
						if (Utils.isNullOrEmpty(newItem)) {
							Toast.makeText(
									AddItemActivity.this,
									getResources().getString(
											R.string.saving_failed),
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject jsonObj = new JSONObject(newItem);
								// The returned id replaces itemId so uploads attach to the new
								// item; if parsing fails, the earlier id is kept.
								itemId = jsonObj.getString("id");
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Tail photos upload first, and that task starts the video upload;
							// with no photos the video goes directly; with neither the post is
							// done. Each upload starts the progress poller first.
							if (billboardEditState.getTailPhotos().size() > 0) {
								schedule();
								uploadPhotosRunnable();
							} else if (billboardEditState.getVideo() != null) {
								schedule();
								uploadVideoRunnable();
							} else {
								postDone();
							}
						}
					} else {
						// A failure that carries a LOGGED_IN value means the session needs a
						// login, so only the login popup is shown, without the failure toast.
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						Toast.makeText(
								AddItemActivity.this,
								getResources().getString(R.string.POST_FAILED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							AddItemActivity.this,
							getResources().getString(R.string.POST_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Writes the progress field of each poll result into the loading dialog's tip text;
		// results are ignored while no dialog exists.
		uploadProgressHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				int code = msg.what;
				try {
					if (code == LesConst.YES) {
						String jsonObjStr = msg.getData().getString(
								"progress_obj");
						if (loadingDialog != null && jsonObjStr != null) {
							JSONObject jsonObj = new JSONObject(jsonObjStr);
							String progress = jsonObj.getString("progress");
							TextView tipTextView = (TextView) loadingDialog
									.findViewById(R.id.tipTextView);

							tipTextView.setText("上传中 " + progress);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

	}

	/**
	 * Lays thumbnails out in rows of three, then one shorter row for the rest. For 5 photos, rows
	 * is 1 (indices 0 to 2) and lastRowSquares is 2, so a two-square row with indices 3 and 4 is
	 * added at position 1.
	 */
	private void listPhotos() {

		// Clearing first lets this be called again after each new photo without duplicating rows.
		photosInsertedBoxView.removeAllViews();

		List<String> photos = billboardEditState.getTotalPhotos();

		if (photos != null && photos.size() > 0) {
			photosInsertedBoxView.setVisibility(View.VISIBLE);
			int len = photos.size();
			LayoutInflater mInflater = LayoutInflater.from(context);
			View row = null;
			int rows = len / 3;
			int lastRowSquares = len % 3;
			Bitmap bitmap;
			for (int r = 0; r < rows; r++) {
				row = mInflater.inflate(R.layout.row_3squares_box, null);
				for (int stPos = 3 * r; stPos < 3 * (r + 1); stPos++) {
					if (stPos >= photos.size())
						break;
					// The position within the row picks which of the three image views receives
					// the photo.
					int e = stPos % 3;
					ImageView photoView = null;
					if (e == 0) {
						photoView = (ImageView) row
								.findViewById(R.id.itemPhoto1);
					} else if (e == 1) {
						photoView = (ImageView) row
								.findViewById(R.id.itemPhoto2);
					} else if (e == 2) {
						photoView = (ImageView) row
								.findViewById(R.id.itemPhoto3);
					}
					bitmap = Utils.decodeFile(photos.get(stPos));
					photoView.setImageBitmap(bitmap);
					// The index stored as the tag is what the photo click later sends as pos.
					photoView.setTag(stPos);
					photoView.setOnClickListener(activityListener);
				}
				photosInsertedBoxView.addView(row, r);
			}

			if (lastRowSquares == 1) {
				row = mInflater.inflate(R.layout.row_1squares_box, null);
				int sPos = photos.size() - 1;
				bitmap = Utils.decodeFile(photos.get(sPos));
				ImageView photoView = (ImageView) row
						.findViewById(R.id.itemPhoto1);
				photoView.setImageBitmap(bitmap);
				photoView.setTag(sPos);
				photoView.setOnClickListener(activityListener);
				photosInsertedBoxView.addView(row, rows);
			} else if (lastRowSquares == 2) {
				row = mInflater.inflate(R.layout.row_2squares_box, null);
				int sPos = photos.size() - 2;
				bitmap = Utils.decodeFile(photos.get(sPos));
				ImageView photoView = (ImageView) row
						.findViewById(R.id.itemPhoto1);
				photoView.setImageBitmap(bitmap);
				photoView.setTag(sPos);
				photoView.setOnClickListener(activityListener);

				sPos = photos.size() - 1;
				bitmap = Utils.decodeFile(photos.get(sPos));
				photoView = (ImageView) row.findViewById(R.id.itemPhoto2);
				photoView.setImageBitmap(bitmap);
				photoView.setTag(sPos);
				photoView.setOnClickListener(activityListener);
				photosInsertedBoxView.addView(row, rows);
			}
		}
	}

	/**
	 * A layout is inflated on every call, but only the first call's copy is wrapped in the dialog;
	 * later calls dismiss and re-show the cached dialog.
	 */
	private void popupInsertPicDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.photo_inserts_box, null);
		// popup

		if (insertsDialogView == null) {

			insertsDialogView = new TransparentDialog(context, dialogView);
			TextView picView = (TextView) dialogView.findViewById(R.id.pic);
			picView.setOnClickListener(activityListener);

			TextView cameraView = (TextView) dialogView
					.findViewById(R.id.camera);
			cameraView.setOnClickListener(activityListener);

			LinearLayout closeView = (LinearLayout) dialogView
					.findViewById(R.id.closePopupInnerWrapper);
			closeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					insertsDialogView.dismiss();
				}

			});
		} else {
			insertsDialogView.dismiss();
		}
		insertsDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);
		insertsDialogView.show();
	}

	/**
	 * The camera returns a bitmap in the data extra. It is compressed to JPEG at quality 100,
	 * written to currentPhotoPath, added to the draft's tail photos, and the grid is rebuilt. A
	 * cancelled capture deletes the file at that path.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TAKE_PHOTO_REQUEST:
			if (resultCode == RESULT_OK) {
				try {
					Bundle extras = data.getExtras();
					myBitmap = (Bitmap) extras.get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					mContent = baos.toByteArray();
					OutputStream bos = new BufferedOutputStream(
							new FileOutputStream(currentPhotoPath));
					bos.write(mContent);
					bos.close();
					billboardEditState.getTailPhotos().add(currentPhotoPath);

					listPhotos();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PictureUtil.deleteTempFile(currentPhotoPath);
			}

			break;

		default:
			break;
		}

	}

	// Method that starts Camera(Code: 1)
	private void takePhoto() {

		// Takes you to Camera
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_PHOTO_REQUEST);

		try {
			createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only picks and records a path in the album directory and does not create the file. Names
	 * follow yyyyMMdd_HHmmss, so two shots in the same second get the same path.
	 */
	protected File createImageFile() throws IOException {
		String hms = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "photo_" + hms + ".jpg";
		File photoFile = new File(PictureUtil.getAlbumDir(), imageFileName);
		currentPhotoPath = photoFile.getAbsolutePath();
		return photoFile;
	}

	/**
	 * Checks in order, and the first failure shows a toast, focuses the field and returns false.
	 * The title is required and at most 200 trimmed characters, the text may be empty but at most
	 * 2000, and a duration and at least one category name must be set.
	 */
	private boolean validateItem() {
		// Validate On ITEMS

		String title = titleInpView.getText().toString().trim();

		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(AddItemActivity.this, "请输入标题", Toast.LENGTH_SHORT)
					.show();
			titleInpView.requestFocus();
			return false;
		} else if (title.length() > 200) {
			Toast.makeText(AddItemActivity.this, "标题不能多于200字符",
					Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return false;
		}

		String content = contentInpView.getText().toString().trim();
		if (content.length() > 2000) {
			Toast.makeText(AddItemActivity.this, "内容最多可输入2000个字符",
					Toast.LENGTH_SHORT).show();
			contentInpView.requestFocus();
			return false;
		}

		if (Utils.isNullOrEmpty(timeKey)) {
			Toast.makeText(AddItemActivity.this,
					getResources().getString(R.string.pick_display_time),
					Toast.LENGTH_SHORT).show();
			timesBoxView.requestFocus();
			return false;
		}
		String catName = catChkView.getText().toString().trim();
		if (Utils.isNullOrEmpty(catName)) {
			Toast.makeText(AddItemActivity.this,
					getResources().getString(R.string.pick_cats),
					Toast.LENGTH_SHORT).show();
			catChkView.requestFocus();
			return false;
		}

		return true;
	}

	private void submitItem() {

		// Disabled until postHandler receives a reply, so repeated taps cannot send the post
		// twice.
		finishItemView.setEnabled(false);

		// prepare
		String sessionId = billboardEditState.getSessionId();
		// This local itemId hides the field and is read from the draft, which saveItemEditState
		// has just updated.
		String itemId = billboardEditState.getItemId();
		String relItemId = billboardEditState.getRelItemId();
		String relItemType = billboardEditState.getRelItemType();

		String catIds = billboardEditState.getCatIds();
		String title = titleInpView.getText().toString().trim();
		String content = contentInpView.getText().toString().trim();

		String tags = billboardEditState.getTags();

		String provId = billboardEditState.getProvinceId();
		String cityId = billboardEditState.getCityId();
		String countyId = billboardEditState.getCountyId();
		String address1 = billboardEditState.getAddress();
		String neighbor = billboardEditState.getNeighbor();

		String photoIds = billboardEditState.getItemPhotoIds();
		String videoUrl = billboardEditState.getVideoUrl();
		// prepare
		final Map<String, String> params = new HashMap<String, String>();
		// Session, item and binding keys are sent only when set; every key from cat onward is
		// always put, even when its value is null.
		if (sessionId != null) {
			params.put("session_id", sessionId);
		}
		if (itemId != null) {
			params.put("item_id", itemId);
		}
		if (relItemId != null) {
			params.put("relative_item_id", relItemId);
		}
		if (relItemType != null) {
			params.put("relative_item_type", relItemType);
		}
		params.put("cat", catIds);
		params.put("item_title", title);
		params.put("item_desc", content);

		params.put("tags", tags);

		params.put("expire_time_key", timeKey);
		params.put("prov_id", provId);
		params.put("city_id", cityId);
		params.put("county_id", countyId);
		params.put("address1", address1);
		params.put("neighbor", neighbor);

		params.put("item_photos", photoIds);
		params.put("video_url", videoUrl);

		try {
			// Runs the post off the main thread and passes the wrapped reply to postHandler, which
			// continues the upload chain on the main thread.
			new Thread() {
				public void run() {
					// The thread prepares a Looper so that code running on it can create handlers.
					// The looper is quit after the message is sent, so Looper.loop() returns.
					Looper.prepare();

					String json = new AddBillboardWS().request(context, params);
					Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					postHandler.sendMessage(msg);

					Looper.myLooper().quit();
					Looper.loop();

				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// *****************************************************************************************
	private void pullCats(String pid) {

		// Fetches the category tree on a new thread and hands the wrapped reply to catsHandler;
		// pid is not used.
		new Thread() {
			public void run() {
				String json = new ShowCategoryNavWS().request(context);
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				catsHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Appends the chosen category to the comma-separated ids and space-separated names, up to
	 * three. With ids 4,7 and names A B, picking id 9 named C gives 4,7,9 and A B C. Ids are not
	 * checked against the list, so picking one again adds it a second time and counts toward the
	 * limit.
	 */
	private void addCat(JSONObject catJSONObj) {
		try {
			String catId = catJSONObj.getString("id");
			String catId1 = Utils.toStringValue(catId, null);
			String catName = catJSONObj.getString("name");
			String catName1 = Utils.toStringValue(catName, null);

			String catIds = billboardEditState.getCatIds();
			String catNames = billboardEditState.getCatNames();
			int catIdsSize = 0;
			if (!Utils.isNullOrEmpty(catIds)) {
				catIdsSize = catIds.split(",").length;
			}

			// The limit message has a # placeholder, which is replaced with 3.
			if (catIdsSize >= 3) {
				Toast.makeText(
						AddItemActivity.this,
						getResources().getString(R.string.category_len_limit)
								.replace("#",
										"" + 3),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (!Utils.isNullOrEmpty(catIds)) {
				catId1 = catIds + "," + catId1;
			}

			if (!Utils.isNullOrEmpty(catId1)) {
				catName1 = catNames + " " + catName1;
			}

			catChkView.setText(catName1);
			// the tag holds the comma-separated category ids read back by saveItemEditState
			catBoxView.setTag(catId1);
			// Writing both the tag and the draft keeps them in step, since saveItemEditState later
			// copies the tag back.
			billboardEditState.setCatIds(catId1);
			billboardEditState.setCatNames(catName1);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Runs uploadPhotos on a new thread: prepare gives the thread a Looper before the call, and
	 * loop keeps the thread running after it.
	 */
	protected void uploadPhotosRunnable() {
		try {
			new Thread() {
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the loading dialog and passes the tail photo paths to one task as varargs, followed by
	 * a marker string 0. Only counts from 1 to 9 start a task; any other count starts none.
	 */
	private void uploadPhotos() {
		try {
			loadingDialog = createLoadingDialog(context,
					getResources().getString(R.string.UPLOADING));
			loadingDialog.show();
			PhotoUploadTask photoUpl = new PhotoUploadTask();

			List<String> photos = billboardEditState.getTailPhotos();

			int len = photos.size();
			if (len > 0) {
				if (len == 1) {
					photoUpl.execute(photos.get(0), "0");
				} else if (len == 2) {
					photoUpl.execute(photos.get(0), photos.get(1), "0");
				} else if (len == 3) {
					photoUpl.execute(photos.get(0), photos.get(1),
							photos.get(2), "0");
				} else if (len == 4) {
					photoUpl.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), "0");
				} else if (len == 5) {
					photoUpl.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4), "0");
				} else if (len == 6) {
					photoUpl.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), "0");
				} else if (len == 7) {
					photoUpl.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), photos.get(6), "0");
				} else if (len == 8) {
					photoUpl.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), photos.get(6), photos.get(7), "0");
				} else if (len == 9) {
					photoUpl.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), photos.get(6), photos.get(7),
							photos.get(8), "0");
				}
			}
		} catch (Exception e) {
			Toast.makeText(AddItemActivity.this,
					getResources().getString(R.string.UPLOADING_FAILED),
					Toast.LENGTH_SHORT).show();
			loadingDialog.cancel();
		}

	}

	/**
	 * Uploads the given photo files in one multipart post; sendParamsPosts fills resultSet, whose
	 * first entry is kept as the photo ids.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {

		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... files) {

			// the last argument is a marker, not a file path
			List<File> fileList = new ArrayList<File>();
			// The loop stops before the trailing marker, and paths that are not existing files are
			// skipped without notice.
			for (int i = 0; i < files.length - 1; i++) {
				String file = files[i];
				File file1 = new File(file);
				if (file1.isFile()) {
					fileList.add(file1);
				}
			}

			final Map<String, String> params = new HashMap<String, String>();
			// A session id is created once and stored in the draft, so the video upload and the
			// progress poller use the same one.
			String sessionId = billboardEditState.getSessionId();
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				billboardEditState.setSessionId(sessionId);
			}
			params.put("session_id", sessionId);

			params.put("item_id", itemId);
			addLoggedUser(params);
			// servlet地址

			String url = LesConst.WEB_SERVICE_ROOT
					+ "/sh/v2profile/billboard_upl_photos?session_id="
					+ sessionId;

			String resultStr = new MessageHelper(AddItemActivity.this)
					.sendParamsPosts(url, fileList, params, resultSet);

			return resultStr;
		}

		// onPostExecute显示结果
		@Override
		protected void onPostExecute(String result) {
			// The string 0 means success. The first result entry becomes the photo ids in the
			// draft, and the chain continues to the video or to postDone.
			if ("0".equals(result)) {
				String itemPhotos = resultSet.size() > 0 ? resultSet.get(0)
						: null;
				billboardEditState.setItemPhotoIds(itemPhotos);

				if (billboardEditState.getVideo() != null) {
					schedule();
					uploadVideoRunnable();
				} else {
					postDone();
				}
			} else {
				Toast.makeText(AddItemActivity.this,
						getResources().getString(R.string.POST_FAILED),
						Toast.LENGTH_SHORT).show();
				// On failure the dialog closes and the user stays on the screen; the poller keeps
				// running until the next schedule or onDestroy.
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * Same thread and Looper setup as uploadPhotosRunnable, around uploadVideo.
	 */
	protected void uploadVideoRunnable() {
		try {
			new Thread() {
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

	/**
	 * Shows the loading dialog and starts one task for the draft's video path plus the marker 0;
	 * with no video, no task starts.
	 */
	private void uploadVideo() {
		try {
			loadingDialog = createLoadingDialog(context,
					getResources().getString(R.string.UPLOADING));
			loadingDialog.show();
			VideoUploadTask httpUpl = new VideoUploadTask();
			VideoUploadDirItemsActivity.VideoBean video = billboardEditState.getVideo();
			if (video != null) {
				httpUpl.execute(video.getPath(), "0");
			}
		} catch (Exception e) {
			Toast.makeText(AddItemActivity.this,
					getResources().getString(R.string.POST_FAILED),
					Toast.LENGTH_SHORT).show();
			loadingDialog.cancel();
		}

	}

	/**
	 * Same multipart upload as PhotoUploadTask, sent to the video endpoint; the first result entry
	 * is kept as the video URL.
	 */
	private class VideoUploadTask extends AsyncTask<String, Void, String> {

		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... files) {

			// the last argument is a marker, not a file path
			List<File> fileList = new ArrayList<File>();
			for (int i = 0; i < files.length - 1; i++) {
				String file = files[i];
				File file1 = new File(file);
				if (file1.isFile()) {
					fileList.add(file1);
				}
			}

			final Map<String, String> params = new HashMap<String, String>();
			String sessionId = billboardEditState.getSessionId();
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				billboardEditState.setSessionId(sessionId);
			}
			params.put("session_id", sessionId);

			params.put("item_id", itemId);
			addLoggedUser(params);
			// servlet地址
			String url = LesConst.WEB_SERVICE_ROOT
					+ "/sh/v2profile/billboard_upl_video?session_id="
					+ sessionId;

			String resultStr = new MessageHelper(AddItemActivity.this)
					.sendParamsPosts(url, fileList, params, resultSet);

			return resultStr;
		}

		// onPostExecute显示结果
		@Override
		protected void onPostExecute(String result) {
			if ("0".equals(result)) {
				// The URL is stored in the draft before postDone, so a later submit of the same
				// draft sends it as video_url.
				String videoUrl = resultSet.size() > 0 ? resultSet.get(0) : null;
				billboardEditState.setVideoUrl(videoUrl);
				postDone();
			} else {
				Toast.makeText(AddItemActivity.this,
						getResources().getString(R.string.POST_FAILED),
						Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * When loading reaches 100, clears the second child of the WebView's parent frame. It reports
	 * progress scaled by 100 because Activity.setProgress takes 0 to 10000, so 50 becomes 5000.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			if (newProgress == 100) {
				// frame is in position 1 (0 based)
				FrameLayout frame = (FrameLayout) ((FrameLayout) view.getParent())
						.getChildAt(1);
				if (frame != null) {
					frame.removeAllViews();
				}
			}
			AddItemActivity.this.setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}

	}

	/**
	 * One poll for the draft's session id; the reply goes to uploadProgressHandler. Exceptions are
	 * caught so the scheduled task is not cancelled.
	 */
	private void uploadProgress() {
		try {
			String sessionId = billboardEditState.getSessionId();
			String json = new UploadProgressWS().request(context, sessionId);
			Message msg = new Message();
			MsgWrapper.wrap(json, msg);
			uploadProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new single-thread scheduler that calls uploadProgress() immediately and then every
	 * 2000 ms. Each call shuts down the previous scheduler first; onDestroy shuts down the last.
	 */
	public void schedule() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// scheduleAtFixedRate cancels later runs once a run throws, so the body catches
		// everything.
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					uploadProgress();
				} catch (Exception e) {

				}
			}
		}, 0, 2000, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onDestroy() {
		// Stopping the poller here prevents progress messages from being sent for an activity that
		// is gone.
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
		super.onDestroy();
	}

	/**
	 * Opens the confirmation screen with item_id and finishes this one, removing the editor from
	 * the back stack.
	 */
	private void postDone() {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("item_id", itemId);
			Intent i = new Intent(AddItemActivity.this,
					ItemAddedActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------------------------
	private boolean saveCat() {
		if (catId == null) {
			Toast.makeText(this, "请选择分类", Toast.LENGTH_SHORT).show();
			catBoxView.requestFocus();
			return false;
		}
		billboardEditState.setCatIds(catId);
		billboardEditState.setCatNames(catName);
		catBoxView.setTag(catId);
		return true;
	}

	/**
	 * The label is set to catName even when saveCat rejects a null catId.
	 */
	protected void setCatsData() {
		saveCat();
		catChkView.setText(catName);
	}

	/**
	 * The dialog is built once, but its rows are rebuilt from myProductsSet on every call, so
	 * newly loaded pages appear after each fetch.
	 */
	private void showBindDialog() {
		if (bindDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View dialogView = inflater.inflate(
					R.layout.tweet_bind_billboard_box, null);
			bindDialogView = new TransparentDialog(context, dialogView);
		}
		bindDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		LinearLayout itemsBoxView = (LinearLayout) bindDialogView
				.findViewById(R.id.itemsBox);
		itemsBoxView.removeAllViews();
		
		TextView shopBtnView = (TextView) bindDialogView
				.findViewById(R.id.bindBiz);
		shopBtnView.setOnClickListener(activityListener);
		
		TextView moreItemsBtnView = (TextView) bindDialogView
				.findViewById(R.id.moreItemsBtn);
		moreItemsBtnView.setTag(AppConst.INTERACTION_PRODUCT);
		// Tagging the more button with the product kind sends its click to pullMyProducts.
		moreItemsBtnView.setOnClickListener(activityListener);

		LinearLayout noResultsBoxView = (LinearLayout) bindDialogView
				.findViewById(R.id.noResultsBox);

		JsonBindProductListAdapter ulbITemsAdp = new JsonBindProductListAdapter(
				context, R.layout.pro_list_item_billboard_bind, myProductsSet,
				activityListener, "bind", bindItem);
		ulbITemsAdp.addViews();
		List<View> subItems = ulbITemsAdp.getItems();
		// A null item list shows the no-results box; a non-null empty list hides it and adds no
		// rows.
		if (subItems != null) {
			noResultsBoxView.setVisibility(View.GONE);
			for (View view : subItems) {
				itemsBoxView.addView(view);
			}
		} else {
			noResultsBoxView.setVisibility(View.VISIBLE);
		}

		bindDialogView.show();
	}

	private void hideBindDialog() {
		if (bindDialogView != null) {
			bindDialogView.cancel();
		}
	}

	/**
	 * Requests one page of pageSize products starting at myProductsStart; the handler advances the
	 * offset.
	 */
	private void pullMyProducts() {
		new Thread() {
			public void run() {
				String json = new MyProductsWS().request(context,
						myProductsStart, pageSize);
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				myProductsHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Toggles the binding. Pressing the bound product clears id, type and label; another product
	 * replaces the binding, marks its row and closes the dialog. Products and shops write the same
	 * fields, so only one item is bound at a time.
	 */
	public void bindProduct(JSONObject bindProduct) {
		try {
			String relItemId = bindProduct.getString("id");
			if (relItemId.equals(billboardEditState.getRelItemId())) {
				billboardEditState.setRelItemId(null);
				billboardEditState.setRelItemType(null);
				bindValueView.setText(getResources().getString(
						R.string.pick_only_one));
				resetBindItems(null);
			} else {
				billboardEditState.setRelItemId(relItemId);
				billboardEditState.setRelItemType(AppConst.INTERACTION_PRODUCT);
				bindValueView.setText(getResources().getString(R.string.bond)
						+ getResources().getString(R.string.shs));
				resetBindItems(relItemId);
				hideBindDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets each row's button text to bond for the row whose tag id matches and to bind for the
	 * others; null resets all rows. A row whose tag lacks an id is logged and skipped.
	 */
	private void resetBindItems(String relItemId) {
		LinearLayout itemsBoxView = (LinearLayout) bindDialogView
				.findViewById(R.id.itemsBox);
		int len = itemsBoxView.getChildCount();
		for (int i = 0; i < len; i++) {
			View v = itemsBoxView.getChildAt(i);
			TextView bindBtnView = (TextView) v.findViewById(R.id.bindBtn);
			try {
				JSONObject jsonObj = (JSONObject) v.getTag();
				String id = jsonObj.getString("id");
				if (id.equals(relItemId)) {
					bindBtnView.setText(getResources().getString(R.string.bond));
				} else {
					bindBtnView.setText(getResources().getString(R.string.bind));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Requests one page of shops starting at myBizsStart, with the fixed kind shop and no second
	 * filter.
	 */
	private void pullMyBizs() {
		new Thread() {
			public void run() {
				String json = new MyBizsWS().request(context, "shop", null,
						myBizsStart, pageSize);
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				myBizsHandler.sendMessage(msg);
			}
		}.start();
	}

	private void hideBindBizDialog() {
		if (bindBizDialogView != null) {
			bindBizDialogView.cancel();
		}
	}

	/**
	 * Same rebuild as showBindDialog for the shop list; its more button is tagged with the shop
	 * kind.
	 */
	private void showBindBizDialog() {
		if (bindBizDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View dialogView = inflater.inflate(
					R.layout.tweet_bind_biz_billboard_box, null);
			bindBizDialogView = new TransparentDialog(context, dialogView);
		}
		bindBizDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		LinearLayout itemsBoxView = (LinearLayout) bindBizDialogView
				.findViewById(R.id.itemsBox);
		itemsBoxView.removeAllViews();
		TextView moreItemsBtnView = (TextView) bindBizDialogView
				.findViewById(R.id.moreItemsBtn);
		moreItemsBtnView.setTag(AppConst.INTERACTION_SHOP);
		moreItemsBtnView.setOnClickListener(activityListener);

		LinearLayout noResultsBoxView = (LinearLayout) bindBizDialogView
				.findViewById(R.id.noResultsBox);

		JsonBindBizListAdapter ulbITemsAdp = new JsonBindBizListAdapter(
				context, R.layout.pro_list_item_billboard_bind, myBizsSet,
				activityListener, "bind", bindItem);
		ulbITemsAdp.addViews();
		List<View> subItems = ulbITemsAdp.getItems();
		if (subItems != null) {
			noResultsBoxView.setVisibility(View.GONE);
			for (View view : subItems) {
				itemsBoxView.addView(view);
			}
		} else {
			noResultsBoxView.setVisibility(View.VISIBLE);
		}

		bindBizDialogView.show();
	}

	/**
	 * Toggles the shop binding like bindProduct; the type stored is always INTERACTION_SHOP, even
	 * when the row's tag was the biz kind.
	 */
	public void bindBiz(JSONObject bindBiz) {
		try {
			String relItemId = bindBiz.getString("id");
			if (relItemId.equals(billboardEditState.getRelItemId())) {
				billboardEditState.setRelItemId(null);
				billboardEditState.setRelItemType(null);
				bindValueView.setText(getResources().getString(
						R.string.pick_only_one));
				resetBindBizItems(null);
			} else {
				billboardEditState.setRelItemId(relItemId);
				billboardEditState.setRelItemType(AppConst.INTERACTION_SHOP);
				bindValueView.setText(getResources().getString(R.string.bond)
						+ getResources().getString(R.string.shop_page));
				resetBindBizItems(relItemId);
				hideBindBizDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same button relabelling as resetBindItems, applied to the rows of the shop dialog.
	 */
	private void resetBindBizItems(String relItemId) {
		LinearLayout itemsBoxView = (LinearLayout) bindBizDialogView
				.findViewById(R.id.itemsBox);
		int len = itemsBoxView.getChildCount();
		for (int i = 0; i < len; i++) {
			View v = itemsBoxView.getChildAt(i);
			TextView boundBtnView = (TextView) v.findViewById(R.id.bindBtn);
			try {
				JSONObject jsonObj = (JSONObject) v.getTag();
				String id = jsonObj.getString("id");
				if (id.equals(relItemId)) {
					boundBtnView
							.setText(getResources().getString(R.string.bond));
				} else {
					boundBtnView
							.setText(getResources().getString(R.string.bind));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
