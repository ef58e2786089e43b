/*
 * Edits and posts an item, either as a shared link whose page metadata is fetched from the server
 * and previewed in a WebView, or as a post with inserted photos. Form values are kept in the
 * shared TasteEditState held on AppConst; saveItemEditState writes the fields into it before each
 * move to another screen, and onCreate reads them back. When the user finishes, the item is
 * validated. Any tail photos, or otherwise the video, are uploaded first by an AsyncTask started
 * from a worker thread, while a scheduled executor polls upload progress every 2 seconds into a
 * loading dialog. The returned ids or URL are stored in the edit state, and submitItem then posts
 * the form on another thread. Worker threads report back through three Handlers, which turn each
 * reply into field updates, toasts, a confirm dialog or a login prompt.
 */
package com.xyz.together.taste;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.CategoriesAdapter;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.state.TasteEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.tweet.EditItemPhotoGalleryActivity;
import com.xyz.together.tweet.EditItemVideoGalleryActivity;
import com.xyz.together.tweet.PhotoUploadDirsActivity;
import com.xyz.together.tweet.VideoUploadDirItemsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.UploadProgressWS;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.MyVideoBean;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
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

public class AddTasteActivity extends ActivityBase {

	private static final int PHOTO_WIDTH = 110;
	private static final int PHOTO_HEIGHT = 110;
	/**
	 * Request code for the camera intent; onActivityResult only handles results that carry this
	 * code.
	 */
	private static final int TAKE_PHOTO_REQUEST = 1;

	/**
	 * Kept as a field so the anonymous listeners, handlers and worker threads below can reach the
	 * activity without qualifying this.
	 */
	private final Context context = this;

	/**
	 * Restored from the edit state when it has one; only otherwise is it taken from the item_id
	 * intent extra.
	 */
	private String itemId = null;
	private String bizId = null;
	/**
	 * Sent as item_type by submitItem; an empty or missing intent extra falls back to
	 * AppConst.LINK.
	 */
	private String itemType = AppConst.LINK;

	/**
	 * Category objects filtered from the cached category file; each has an "id", and its picked
	 * flag is toggled in place, so the adapter and getPickedCategories both read this same array.
	 */
	private JSONArray catListObjArr = null;
	/**
	 * Key of the picked flag inside each category object: 1 means picked, while 0 or an absent key
	 * means not picked.
	 */
	String pickedKey = "picked";

	/**
	 * The same object as AppConst.tasteEditState, so photos, video, prices and location set on
	 * other screens are visible here, and values written here survive this activity.
	 */
	private TasteEditState tasteEditState = null;

	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private TextView finishItemView;
	private ScrollView digestBoxView;
	private TextView editDigestView;
	private LinearLayout linkBoxWrapperView;
	private LinearLayout linkParseBoxView;
	private EditText linkInpView;
	private ImageView clearLinkView;
	private TextView linkLoadView;
	private LinearLayout articlePreviewBoxView;
	private WebView articlePreviewView;
	private EditText titleInpView;
	private EditText contentInpView;
	private GridView categoriesGridView;
	private RadioGroup typesBoxView;
	private RadioButton type0View;
	private RadioButton type1View;
	private RadioButton type2View;
	private RelativeLayout pricesBoxView;
	private TextView pricesValueView;
	private RelativeLayout locBoxView;
	private TextView locChkView;
	private RelativeLayout photoInsertsBoxView;
	private GridView photosInsertedBoxView;
	private RelativeLayout videoInsertsBoxView;
	private FrameLayout videosInsertedBoxView;
	private ImageView videoItemView;

	/**
	 * 0 until a metadata fetch succeeds, then 1; while it is 1, pressing load shows the existing
	 * preview instead of fetching again, and clearLink sets it back to 0.
	 */
	private int linkParsed = 0;
	/**
	 * Image and video arrays from the metadata reply; submitItem sends them through
	 * Utils.catJsonArrayUrl as item_imgs and item_videos, and they stay null when the reply has
	 * none.
	 */
	private JSONArray linkImagesSet = null;
	private JSONArray linkVideosSet = null;

	private CommonDialog doneComfirmDialogView;
	private Handler linkMetaHandler;
	private Handler postHandler;
	private Handler uploadProgressHandler;

	/**
	 * Camera thumbnail and its JPEG bytes; currentPhotoPath is the file createImageFile chose, and
	 * onActivityResult writes the bytes there.
	 */
	private Bitmap myBitmap;
	private String currentPhotoPath;
	private byte[] mContent;

	/**
	 * Polls upload progress while an upload runs; schedule replaces it, and the upload tasks,
	 * uploaded and onDestroy stop it.
	 */
	private ScheduledExecutorService scheduler;

	/**
	 * Built on the first popupInsertPicDialog call and reused afterwards.
	 */
	private TransparentDialog insertsDialogView;

	/**
	 * Shown during uploads; uploadProgressHandler writes progress text into its tipTextView.
	 */
	public Dialog loadingDialog;

	CategoriesAdapter adapter = null;

	/**
	 * Single click handler for the screen and for the insert dialog, dispatching on the clicked
	 * view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The form is saved into the edit state before leaving so the same values come back if
			// this screen is opened again.
			if (R.id.backBtnBox == v.getId()) {
				saveItemEditState();
				back();
			} else if (R.id.linkLoad == v.getId()) {
				String link = linkInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(link)) {
					Toast.makeText(context, "请输入链接", Toast.LENGTH_SHORT).show();
					linkInpView.requestFocus();
					return;
				} else {
					digestBoxView.setVisibility(View.GONE);

					linkLoadView.setBackgroundResource(R.drawable.selector_ccc);
					editDigestView
							.setBackgroundResource(R.drawable.border_only_ccc);

					// A link that was already parsed is not fetched again; only its preview box is
					// shown.
					if (linkParsed == 0) {
						getArticlePageMeta(link);
					} else {
						articlePreviewBoxView.setVisibility(View.VISIBLE);
					}
					articlePreviewView.requestFocus();
				}
			} else if (R.id.editDigest == v.getId()) {
				editDigestView.setBackgroundResource(R.drawable.selector_ccc);
				linkLoadView.setBackgroundResource(R.drawable.border_only_ccc);
				// Switching to the digest view needs a non-empty link, just as loading does;
				// otherwise the user is sent back to the link field.
				if (Utils.isNullOrEmpty(linkInpView.getText().toString().trim())) {
					Toast.makeText(context, "请输入链接", Toast.LENGTH_SHORT).show();
					linkInpView.requestFocus();
					return;
				} else {
					digestBoxView.setVisibility(View.VISIBLE);
					articlePreviewBoxView.setVisibility(View.GONE);
				}

			} else if (R.id.clearLink == v.getId()) {
				clearLink();
			} else if (R.id.videoInsertsBox == v.getId()) {
				Intent intent = new Intent(context,
						VideoUploadDirItemsActivity.class);
				startActivity(intent);
			} else if (R.id.photoInsertsBox == v.getId()) {
				popupInsertPicDialog();
			} else if (R.id.pic == v.getId()) {
				insertsDialogView.cancel();
				saveItemEditState();
				Intent intent = new Intent(context,
						PhotoUploadDirsActivity.class);
				startActivity(intent);
			} else if (R.id.camera == v.getId()) {
				insertsDialogView.cancel();
				saveItemEditState();
				// The photo limit is taken from ProductEditState.MAX_PHOTO_COUNT; at or above it
				// only a toast is shown.
				if (tasteEditState.getPhotoCount() < ProductEditState.MAX_PHOTO_COUNT) {
					// 拍照
					takePhoto();
				} else {
					Toast.makeText(context, getResources().getString(R.string.photo_max),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.itemPhoto1 == v.getId()
					|| R.id.itemPhoto2 == v.getId()
					|| R.id.itemPhoto3 == v.getId()) {
				saveItemEditState();
				// Each photo cell carries its position in its tag, and the gallery screen receives
				// it as the "pos" extra.
				String pos = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("pos", pos);
				Intent intent = new Intent(context,
						EditItemPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.videoItem == v.getId()) {
				saveItemEditState();
				Intent intent = new Intent(context,
						EditItemVideoGalleryActivity.class);
				startActivity(intent);
			} else if (R.id.finishItem == v.getId()) {
				saveItemEditState();

				if (AppConst.userState.isLoggedIn()) {
					if (validateItem()) {
						// Tail photos take precedence over the video: when both are present only
						// the photo branch runs; when neither is present the form is posted at
						// once without polling.
						if(tasteEditState.getTailPhotos().size() > 0){
							schedule();
							uploadPhotosRunnable();
						}else if(tasteEditState.getVideo()!=null){
							schedule();
							uploadVideoRunnable();
						}else{
							submitItem();
						}
					}
					

				} else {
					// A user who is not logged in gets the login prompt, and no validation or
					// upload happens.
					popupLoginWindow(null);
				}
			}
		}
	};

	/**
	 * Copies the form into tasteEditState: picked category ids as a comma list, the item id, the
	 * checked radio button's tag as insert type, and the untrimmed title and detail.
	 */
	private void saveItemEditState() {
		String catIds = getPickedCategories();
		tasteEditState.setCatIds(catIds);
		tasteEditState.setItemId(itemId);

		// "video" stays the insert type when none of the three radio buttons is checked.
		String insertType = "video";

		if (type0View.isChecked()) {
			insertType = Utils.toStringValue(type0View.getTag());
		} else if (type1View.isChecked()) {
			insertType = Utils.toStringValue(type1View.getTag());
		} else if (type2View.isChecked()) {
			insertType = Utils.toStringValue(type2View.getTag());
		}
		tasteEditState.setInsertType(insertType);

		String title = titleInpView.getText().toString();
		tasteEditState.setTitle(title);

		String detail = contentInpView.getText().toString();
		tasteEditState.setDetail(detail);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_taste);

		tasteEditState = AppConst.tasteEditState;

		Intent intent = getIntent();
		if (intent != null) {
			// When the edit state already holds an item id, the intent extras are skipped, so
			// bizId stays null and itemType stays AppConst.LINK.
			itemId = tasteEditState.getItemId();
			if (itemId == null) {
				itemId = intent.getStringExtra("item_id");
				bizId = intent.getStringExtra("biz_id");
				itemType = intent.getStringExtra("item_type");
				if (Utils.isNullOrEmpty(itemType)) {
					itemType = AppConst.LINK;
				}
			}
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);

		finishItemView = (TextView) findViewById(R.id.finishItem);
		finishItemView.setOnClickListener(activityListener);

		// Banner fields and rootActivityListener come from ActivityBase.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		digestBoxView = (ScrollView) findViewById(R.id.digestBox);
		articlePreviewBoxView = (LinearLayout) findViewById(R.id.articlePreviewBox);
		linkBoxWrapperView = (LinearLayout) findViewById(R.id.linkBoxWrapper);

		linkLoadView = (TextView) findViewById(R.id.linkLoad);
		linkLoadView.setOnClickListener(activityListener);
		editDigestView = (TextView) findViewById(R.id.editDigest);
		editDigestView.setOnClickListener(activityListener);

		linkParseBoxView = (LinearLayout) findViewById(R.id.linkParseBox);
		linkInpView = (EditText) findViewById(R.id.linkInp);
		// Shows the clear icon only while the link field holds at least one character.
		linkInpView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content = s.toString();
				if (content.length() > 0) {
					clearLinkView.setVisibility(View.VISIBLE);
				} else {
					clearLinkView.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		clearLinkView = (ImageView) findViewById(R.id.clearLink);
		clearLinkView.setOnClickListener(activityListener);

		articlePreviewBoxView = (LinearLayout) findViewById(R.id.articlePreviewBox);
		articlePreviewView = (WebView) findViewById(R.id.articlePreview);

		// JavaScript and plugins are enabled and the page is laid out in a single column so an
		// article fits the preview width.
		WebSettings ws = articlePreviewView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		articlePreviewView.setHorizontalScrollBarEnabled(false);

		// TheWebViewClient intercepts every navigation inside the preview and routes it through
		// doSchemeJump.
		articlePreviewView.setWebViewClient(new TheWebViewClient());

		articlePreviewView
				.setBackgroundColor(getResources().getColor(R.color.page_bg));

		typesBoxView = (RadioGroup) findViewById(R.id.typesBox);
		type0View = (RadioButton) findViewById(R.id.type0);
		type1View = (RadioButton) findViewById(R.id.type1);
		type2View = (RadioButton) findViewById(R.id.type2);

		titleInpView = (EditText) findViewById(R.id.titleInp);
		String title = tasteEditState.getTitle();
		titleInpView.setText(title);

		contentInpView = (EditText) findViewById(R.id.contentInp);
		String detail = tasteEditState.getDetail();
		contentInpView.setText(detail);

		photoInsertsBoxView = (RelativeLayout) findViewById(R.id.photoInsertsBox);
		photoInsertsBoxView.setOnClickListener(activityListener);
		photosInsertedBoxView = (GridView) findViewById(R.id.photosInsertedBox);

		videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
		videoInsertsBoxView.setOnClickListener(activityListener);
		videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);

		videoItemView = (ImageView) findViewById(R.id.videoItem);
		videoItemView.setOnClickListener(activityListener);

		// The insert type picks the layout: "video", AppConst.LINK and "audio" give the link form
		// with type buttons; any other value, null included, gives the photo form titled
		// share_post.
		String insertType = tasteEditState.getInsertType();

		if (AppConst.LINK.equals(insertType)
				|| "video".equals(insertType)
				|| "audio".equals(insertType)) {
			photoInsertsBoxView.setVisibility(View.GONE);
			photosInsertedBoxView.setVisibility(View.GONE);
			videoInsertsBoxView.setVisibility(View.GONE);
			videosInsertedBoxView.setVisibility(View.GONE);

			typesBoxView.setVisibility(View.VISIBLE);
			linkBoxWrapperView.setVisibility(View.VISIBLE);

			articlePreviewBoxView.setVisibility(View.VISIBLE);

			// type0 stands for video, type1 for link and type2 for audio; saveItemEditState reads
			// the buttons' tags back rather than this mapping.
			if ("video".equals(insertType)) {
				type0View.setChecked(true);
			} else if (AppConst.LINK.equals(insertType)) {
				type1View.setChecked(true);
			} else if ("audio".equals(insertType)) {
				type2View.setChecked(true);
			}
		} else {
			pageTitleView.setText(getString(R.string.share_post));
			digestBoxView.setVisibility(View.VISIBLE);

			typesBoxView.setVisibility(View.GONE);
			linkBoxWrapperView.setVisibility(View.GONE);
			articlePreviewBoxView.setVisibility(View.GONE);

			photosInsertedBoxView.setVisibility(View.VISIBLE);
			photoInsertsBoxView.setVisibility(View.VISIBLE);
		}

		categoriesGridView = (GridView) findViewById(R.id.categoriesGrid);
		categoriesGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						try {
							JSONObject obj = catListObjArr
									.getJSONObject(position);
							if (obj.has(pickedKey)) {
								if (obj.getInt(pickedKey) == 1) {
									obj.put(pickedKey, 0);
								} else {
									obj.put(pickedKey, 1);
								}
							} else {
								obj.put(pickedKey, 1);
							}
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});

		pricesBoxView = (RelativeLayout) findViewById(R.id.pricesBox);
		pricesBoxView.setOnClickListener(activityListener);
		pricesValueView = (TextView) findViewById(R.id.pricesValue);

		// Stored prices are shown through Utils.parsePrices; with none, the value view keeps its
		// layout text.
		String prices = tasteEditState.getPrices();
		if (!Utils.isNullOrEmpty(prices)) {
			String pricesInfo = Utils.parsePrices(prices);
			pricesValueView.setText(pricesInfo);
		}

		locBoxView = (RelativeLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locChkView = (TextView) findViewById(R.id.locChk);

		String locText = tasteEditState.getLocText();
		if (!Utils.isNullOrEmpty(locText)) {
			locChkView.setText(locText);
		}

		// Both lists may fill the same grid; the second call replaces the adapter whenever
		// uploaded photos exist, so they win over local ones.
		listPhotos(tasteEditState.getTotalPhotos());
		listPhotos(tasteEditState.getItemPhotosUploaded());

		// A chosen video shows its path loaded by Glide into the thumbnail, and the video box is
		// made visible.
		MyVideoBean video = tasteEditState.getVideo();
		String videoPath = (video == null ? null : video.getPath());

		if (!Utils.isNullOrEmpty(videoPath)) {
			Glide.with(this).load(videoPath).into(videoItemView);
			videosInsertedBoxView.setVisibility(View.VISIBLE);
		}

		String provinceId = tasteEditState.getProvinceId();
		if (!Utils.isNullOrEmpty(provinceId)) {
			locChkView.setVisibility(View.VISIBLE);
		}

		fitCats();

		// Handles the metadata reply; only LesConst.YES is acted on, and it fills link, title and
		// description from the bundle, loads the link into the preview and switches to the digest
		// view.
		linkMetaHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();
					if (msg.what == LesConst.YES) {
						linkParsed = 1;
						Toast.makeText(
								context,
								getResources().getString(R.string.loaded_now),
								Toast.LENGTH_SHORT).show();
						// 链接
						String link = bundle.getString("link");
						linkInpView.setText(link);
						articlePreviewView.loadUrl(link);
						// 标题
						String pageTitle = bundle.getString("title");
						titleInpView.setText(pageTitle);
						// 摘要
						String desc = bundle.getString("desc");
						contentInpView.setText(desc);

						// imgs and videos arrive as JSON array strings; an empty value keeps the
						// previous arrays.
						String imgs = bundle.getString("imgs");
						if (!Utils.isNullOrEmpty(imgs)) {
							linkImagesSet = new JSONArray(imgs);
						}
						String videos = bundle.getString("videos");
						if (!Utils.isNullOrEmpty(videos)) {
							linkVideosSet = new JSONArray(videos);
						}

						editDigestView
								.setBackgroundResource(R.drawable.selector_ccc);
						linkLoadView
								.setBackgroundResource(R.drawable.border_only_ccc);

						articlePreviewBoxView.setVisibility(View.GONE);

						editDigestView.requestFocus();
						digestBoxView.setVisibility(View.VISIBLE);
						editDigestView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {

				}
			}
		};

		// Handles the save reply; the finish button is enabled again first, whatever the outcome,
		// since submitItem disabled it.
		postHandler = new MessageHandler() {

			public void handleMessage(Message msg) {

				try {
					finishItemView.setEnabled(true);
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						String itemId = bundle.getString("item_id");

						// A YES reply still counts as failed unless it carries a non-empty
						// item_id; on success the edit state and category picks are cleared before
						// the confirm dialog opens.
						if (Utils.isNullOrEmpty(itemId)) {
							Toast.makeText(context,
									getString(R.string.DATA_POSTING_FAILED),
									Toast.LENGTH_SHORT).show();
						} else {
							tasteEditState.clear();
							clearPickedCategories();
							popupComfirmDialog(itemId);
						}
					} else {
						// On failure, a LOGGED_IN entry in the bundle means the session is not
						// valid, so the login prompt is shown instead of the failure toast.
						String loggedInTip = bundle.getString(LesConst.LOGGED_IN);
						if (Utils.isNullOrEmpty(loggedInTip)) {
							Toast.makeText(context,
									getString(R.string.POST_FAILED),
									Toast.LENGTH_SHORT).show();
						} else {
							popupLoginWindow(null);
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.POST_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles each poll result: the "progress" value of the progress_obj JSON is appended to
		// the uploading text in the loading dialog, and a missing dialog or object is skipped.
		uploadProgressHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Bundle bundle = msg.getData();
						String progressObj = bundle.getString("progress_obj");
						if(loadingDialog!=null && progressObj!=null){
							JSONObject progressInfo = new JSONObject(progressObj);
							TextView tipView = (TextView) loadingDialog.findViewById(R.id.tipTextView);
							String progressText = "上传中 " + progressInfo.getString("progress");
							tipView.setText(progressText);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

	}

	/**
	 * Loads categories from the cache file; with no file content the grid stays empty, and a parse
	 * failure leaves catListObjArr as an empty array, which initiateCatItems then skips.
	 */
	private void fitCats() {
		String catsContent = Utils.readFile("cats_cache.together.ini");

		if (Utils.isNullOrEmpty(catsContent)) {
			return;
		}
		try {
			catListObjArr = new JSONArray();
			Utils.filterModeCats(new JSONArray(catsContent), catListObjArr,
					null);
		} catch (Exception e) {
		}

		try {
			initiateCatItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks saved category ids as picked and attaches the adapter; e.g. saved ids "3,7" set picked
	 * to 1 on the objects whose id is 3 or 7, and ids not in the list are left as they are.
	 */
	private void initiateCatItems() {
		if (catListObjArr == null || catListObjArr.length() == 0) {
			return;
		}
		try {
			String catIds = tasteEditState.getCatIds();
			if (!Utils.isNullOrEmpty(catIds)) {
				// 标注选中的分类
				String[] catIdsPick = catIds.split(",");
				Map<String, String> map = new HashMap<String, String>();
				for (String catId : catIdsPick) {
					map.put(catId, catId);
				}
				int catIdsLength = catListObjArr.length();
				for (int i = 0; i < catIdsLength; i++) {
					JSONObject obj = catListObjArr.getJSONObject(i);
					String catId = obj.getString("id");
					if (map.containsKey(catId)) {
						obj.put(pickedKey, 1);
					}
				}
			}
			// The adapter is created even when no ids were saved; any JSON error on the way shows
			// the data_unloaded toast instead.
			adapter = new CategoriesAdapter(context, catListObjArr);
			categoriesGridView.setAdapter(adapter);
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.data_unloaded),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows local photo paths; an empty list leaves the current adapter, and errors are ignored.
	 */
	private void listPhotos(List<String> storage) {
		try {
			if (storage.size() > 0) {
				LocalGridImageAdapter adapter = new LocalGridImageAdapter(
						context, R.layout.grid_image_item, storage,
						activityListener);
				photosInsertedBoxView.setAdapter(adapter);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows already uploaded photos from a JSON array; an empty array leaves the current adapter
	 * in place.
	 */
	private void listPhotos(JSONArray storage) {
		try {
			if (storage.length() > 0) {
				GridImageAdapter adapter = new GridImageAdapter(context,
						R.layout.grid_image_item, storage, activityListener);
				photosInsertedBoxView.setAdapter(adapter);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches page metadata for the link on a new thread; the reply is wrapped by MsgWrapper.wrap
	 * into a Message and handed to linkMetaHandler, which runs the UI changes.
	 */
	private void getArticlePageMeta(final String url) {
		Toast.makeText(context, getResources().getString(R.string.loading_now),
				Toast.LENGTH_SHORT).show();
		try {
			Thread t = new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("link", url);
					String result = new RequestWS().request(context, params,
							LesConst.WEB_SERVICE_ROOT + "/app/getwebpagemeta");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					linkMetaHandler.sendMessage(msg);
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every field filled from a parsed link and sets linkParsed to 0, so the next load
	 * fetches again.
	 */
	private void clearLink() {
		linkInpView.setText("");
		titleInpView.setText("");
		contentInpView.setText("");
		linkImagesSet = null;
		linkVideosSet = null;

		digestBoxView.setVisibility(View.GONE);
		articlePreviewBoxView.setVisibility(View.GONE);
		linkParsed = 0;
	}

	/**
	 * Only the first call wires the pic, camera and close rows; later calls dismiss and reshow the
	 * same dialog, and the view inflated on those calls is not used.
	 */
	private void popupInsertPicDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View popunWindowView = inflater.inflate(R.layout.inserts_box, null);
		if (insertsDialogView == null) {
			insertsDialogView = new TransparentDialog(context, popunWindowView);

			TextView picView = (TextView) popunWindowView
					.findViewById(R.id.pic);
			picView.setOnClickListener(activityListener);

			TextView cameraView = (TextView) popunWindowView
					.findViewById(R.id.camera);
			cameraView.setOnClickListener(activityListener);
			
			LinearLayout closeBox = (LinearLayout) popunWindowView
					.findViewById(R.id.closePopupInnerWrapper);
			closeBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					insertsDialogView.dismiss();
				}
			});
		} else {
			insertsDialogView.dismiss();
		}

		insertsDialogView.getWindow().setWindowAnimations(
				R.style.share_animation); // 添加动画
		insertsDialogView.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera returns only a thumbnail in the "data" extra; it is compressed to JPEG at
		// quality 100 and written to the path createImageFile set, then the photo grid is rebuilt.
		if (requestCode == TAKE_PHOTO_REQUEST) {
			if (resultCode == RESULT_OK) {

				try {
					Bundle bundle = data.getExtras();
					myBitmap = (Bitmap) bundle.get("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

					mContent = stream.toByteArray();

					OutputStream os = new BufferedOutputStream(
							new FileOutputStream(currentPhotoPath));
					os.write(mContent);
					os.close();

					listPhotos(tasteEditState.getTotalPhotos());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// On cancel or any other result the file chosen for the photo is removed.
				PictureUtil.deleteTempFile(currentPhotoPath);
			}
		}
	}

	/**
	 * Starts the camera first and then picks the file path; the result arrives later, after
	 * currentPhotoPath has been set.
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_PHOTO_REQUEST);

		try {
			createImageFile();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "photo_" + timeStamp + ".jpg";
		File image = new File(PictureUtil.getAlbumDir(), imageFileName);

		currentPhotoPath = image.getAbsolutePath();

		return image;
	}

	/**
	 * Checks in order insert type, link (only when the link box is shown), title, description
	 * length and categories; the first failure shows a toast, moves focus where a field applies,
	 * and returns false.
	 */
	private boolean validateItem() {
		String insertType = tasteEditState.getInsertType();//附件类型
		if (Utils.isNullOrEmpty(insertType)) {
			Toast.makeText(context, getResources().getString(R.string.link_type_empty_tip),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		String link = linkInpView.getText().toString().trim();
		// A link is needed only when the link box is shown; photo share posts have none.
		if (linkBoxWrapperView.getVisibility() == View.VISIBLE && Utils.isNullOrEmpty(link)) {
			Toast.makeText(context, getResources().getString(R.string.link_empty_tip),
					Toast.LENGTH_SHORT).show();
			linkInpView.requestFocus();
			return false;
		}

		String itemTitle = titleInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(itemTitle)) {
			Toast.makeText(context, getResources().getString(R.string.title_empty_tip),
					Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return false;
		} else {
			// Lengths are counted in chars after trimming: a 201-char title is rejected and 200
			// passes; the description may be empty but not over 2000.
			if (itemTitle.length() > 200) {
				Toast.makeText(context, getResources().getString(R.string.title_max_len_tip)
						+ "200" + getResources().getString(R.string.character), Toast.LENGTH_SHORT).show();
				titleInpView.requestFocus();
				return false;
			}
		}

		String content = contentInpView.getText().toString().trim();
		if (content.length() > 2000) {
			Toast.makeText(context, getResources().getString(R.string.desc_max_len_tip) + "2000"
					+ getResources().getString(R.string.character), Toast.LENGTH_SHORT).show();
			contentInpView.requestFocus();
			return false;
		}

		String catIds = getPickedCategories();
		if (Utils.isNullOrEmpty(catIds)) {
			Toast.makeText(context, getResources().getString(R.string.category_empty_tip),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Removes the picked flag from every picked category after a successful post, so a later
	 * screen does not show them as picked.
	 */
	private void clearPickedCategories() {
		if (catListObjArr != null) {
			for (int i = 0; i < catListObjArr.length(); i++) {
				try {
					JSONObject obj = catListObjArr.getJSONObject(i);
					if (obj.has(pickedKey)
							&& Utils.toIntValue(obj.get(pickedKey)) == 1) {
						obj.remove(pickedKey);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 获取标注的分类
	 * 
	 */
	private String getPickedCategories() {
		// Collects the ids of picked categories: picks 3 and 7 build ",3,7", and the leading comma
		// is dropped to give "3,7"; no picks or no categories give the empty string.
		StringBuffer catsStr = new StringBuffer("");
		if (catListObjArr != null) {
			for (int i = 0; i < catListObjArr.length(); i++) {
				try {
					JSONObject obj = catListObjArr.getJSONObject(i);
					if (obj.has(pickedKey)
							&& Utils.toIntValue(obj.get(pickedKey)) == 1) {
						catsStr.append(",").append(obj.getString("id"));
					}
				} catch (Exception e) {
				}
			}
		}
		if (catsStr.length() > 0) {
			catsStr.deleteCharAt(0);
		}
		return catsStr.toString();
	}

	/**
	 * 确认窗口
	 */
	private void popupComfirmDialog(final String itemId) {
		// The dialog is built once; its text and button listener are set on each call, and since
		// it cannot be cancelled only the button closes it, which also finishes the activity.
		LayoutInflater inflater = LayoutInflater.from(context);
		View popunWindowView = inflater.inflate(R.layout.confirm_dialog, null);
		if (doneComfirmDialogView == null) {
			doneComfirmDialogView = new CommonDialog(context, popunWindowView);
		}
		TextView tipView = (TextView) doneComfirmDialogView
				.findViewById(R.id.tipText);
		tipView.setText(getResources().getString(R.string.taste_added_notice));
		TextView closeView = (TextView) doneComfirmDialogView
				.findViewById(R.id.confirmDialogBtn);
		closeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doneComfirmDialogView.cancel();
				finish();
			}
		});

		doneComfirmDialogView.show();
		doneComfirmDialogView.setCancelable(false);
	}

	/**
	 * Disables the finish button so the form is not posted twice while a save is in flight;
	 * postHandler enables it again.
	 */
	private void submitItem() {
		finishItemView.setEnabled(false);

		String sessionId = tasteEditState.getSessionId();
		// The item id comes from the edit state rather than the itemId field, since
		// saveItemEditState copied the field there before this runs.
		String itemId = tasteEditState.getItemId();

		String title = titleInpView.getText().toString().trim();
		String desc = contentInpView.getText().toString().trim();
		String catIds = getPickedCategories();
		String cityId = tasteEditState.getCityId();

		String insertType = tasteEditState.getInsertType();

		String link = linkInpView.getText().toString().trim();

		final Map<String, String> params = new HashMap<String, String>();
		// session_id, item_id, biz_id, item_photo_ids and video_url are added only when present;
		// every other key is always sent, city_id even when it is null.
		if (sessionId != null) {
			params.put("session_id", sessionId);
		}
		if (itemId != null) {
			params.put("item_id", itemId);
		}
		if (bizId != null) {
			params.put("biz_id", bizId);
		}
		
		String itemPhotoIds = tasteEditState.getItemPhotoIds();
		if(!Utils.isNullOrEmpty(itemPhotoIds)){
			params.put("item_photo_ids", itemPhotoIds);
		}
		
		
		String videoUrl = tasteEditState.getVideoUrl();
		if(!Utils.isNullOrEmpty(videoUrl)){
			params.put("video_url", videoUrl);
		}
		
		params.put("item_type", itemType);

		params.put("link_type", insertType);
		params.put("outer_link", link);

		params.put("item_imgs", Utils.catJsonArrayUrl(linkImagesSet));
		params.put("item_videos", Utils.catJsonArrayUrl(linkVideosSet));

		params.put("categories", catIds);
		params.put("item_title", title);
		
		params.put("item_desc", desc);
		params.put("city_id", cityId);

		try {
			Thread t = new Thread() {
				public void run() {
					// Looper.prepare and Looper.loop give this worker thread a message queue;
					// the looper is quit after the request has been posted back, so Looper.loop
					// returns and the thread ends.
					Looper.prepare();
					String result = new RequestWS().request(context, params,
							LesConst.WEB_SERVICE_ROOT
									+ "/profile/taste/savetaste");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					postHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs uploadPhotos on a new thread with a prepared Looper; Looper.loop keeps the thread alive
	 * after the task is started.
	 */
	protected void uploadPhotosRunnable() {
		try {
			Thread t = new Thread() {
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.loop();
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the loading dialog and starts one PhotoUploadTask for all tail photos.
	 */
	private void uploadPhotos() {
		try {
			loadingDialog = createLoadingDialog(context,
					getString(R.string.UPLOADING));
			loadingDialog.show();

			PhotoUploadTask uploader = new PhotoUploadTask();

			List<String> photos = tasteEditState.getTailPhotos();
			if (photos.size() > 0) {
				// Photo paths are passed as varargs followed by a final "0" that doInBackground
				// skips: three photos give execute(p0, p1, p2, "0"); more than nine photos match
				// no branch, so no task is started.
				int size = photos.size();
				if (size == 1) {
					uploader.execute(photos.get(0), "0");
				} else if (size == 2) {
					uploader.execute(photos.get(0), photos.get(1), "0");
				} else if (size == 3) {
					uploader.execute(photos.get(0), photos.get(1),
							photos.get(2), "0");
				} else if (size == 4) {
					uploader.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), "0");
				} else if (size == 5) {
					uploader.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4), "0");
				} else if (size == 6) {
					uploader.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), "0");
				} else if (size == 7) {
					uploader.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), photos.get(6), "0");
				} else if (size == 8) {
					uploader.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), photos.get(6), photos.get(7), "0");
				} else if (size == 9) {
					uploader.execute(photos.get(0), photos.get(1),
							photos.get(2), photos.get(3), photos.get(4),
							photos.get(5), photos.get(6), photos.get(7),
							photos.get(8), "0");
				}
			}

		} catch (Exception e) {
			// On failure the dialog is cancelled here, on the same thread that created it.
			Toast.makeText(context, getString(R.string.UPLOADING_FAILED),
					Toast.LENGTH_SHORT).show();
			loadingDialog.cancel();
		}
	}

	/**
	 * Runs after a successful upload: closes the dialog, stops progress polling and posts the form
	 * with the stored ids or URL.
	 */
	private void uploaded() {
		try {
			loadingDialog.cancel();
			scheduler.shutdownNow();
			submitItem();
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.saving_failed),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same pattern as uploadPhotosRunnable, for the single video.
	 */
	protected void uploadVideoRunnable() {
		try {
			Thread t = new Thread() {
				public void run() {
					Looper.prepare();
					uploadVideo();
					Looper.loop();
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Uploads the video at its stored path with the same trailing "0" argument; with no video the
	 * dialog is shown but no task starts.
	 */
	private void uploadVideo() {
		try {
			loadingDialog = createLoadingDialog(context,
					getString(R.string.UPLOADING));
			loadingDialog.show();

			VideoUploadTask uploader = new VideoUploadTask();

			MyVideoBean video = tasteEditState.getVideo();
			if (video != null) {
				uploader.execute(video.getPath(), "0");
			}

		} catch (Exception e) {
			Toast.makeText(context, getString(R.string.UPLOADING_FAILED),
					Toast.LENGTH_SHORT).show();
			loadingDialog.cancel();
		}
	}

	/**
	 * Uploads photo files in the background; resultSet is filled by MessageHelper.sendParamsPosts,
	 * and its first entry is kept as the item photo ids.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			List<File> files = new ArrayList<File>();
			// The final parameter is the "0" marker, so the loop stops one short; paths that are
			// not regular files are skipped.
			for (int i = 0; i < params.length - 1; i++) {
				File uploadFile = new File(params[i]);
				if (uploadFile.isFile()) {
					files.add(uploadFile);
				}
			}

			Map<String, String> paramsMap = new HashMap<String, String>();

			String sessionId = tasteEditState.getSessionId();
			// A session id is created once and kept in the edit state, so the progress poll and
			// the later save use the same id as the upload.
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				tasteEditState.setSessionId(sessionId);
			}
			paramsMap.put("session_id", sessionId);
			paramsMap.put("prov_id", tasteEditState.getProvinceId());

			addLoggedUser(paramsMap);

			MessageHelper messageHelper = new MessageHelper(context);
			String code = messageHelper.sendParamsPosts(
					LesConst.WEB_SERVICE_ROOT
							+ "/tweets/uploaditemphotos?session_id="
							+ sessionId, files, paramsMap, resultSet);

			return code;
		}

		@Override
		protected void onPostExecute(String result) {
			// Polling stops as soon as the upload ends, before the result is checked.
			scheduler.shutdownNow();
			if (result == "0") {
				String itemPhotoIds = null;
				if (resultSet.size() > 0) {
					itemPhotoIds = resultSet.get(0);
				}
				tasteEditState.setItemPhotoIds(itemPhotoIds);
				
				uploaded();
			} else {
				Toast.makeText(context,
						getString(R.string.DATA_POSTING_FAILED),
						Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
			}
		}
	}
	/**
	 * Uploads the video file the same way as PhotoUploadTask; the first result entry is kept as
	 * the video URL.
	 */
	private class VideoUploadTask extends AsyncTask<String, Void, String> {
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			List<File> files = new ArrayList<File>();
			for (int i = 0; i < params.length - 1; i++) {
				File uploadFile = new File(params[i]);
				if (uploadFile.isFile()) {
					files.add(uploadFile);
				}
			}

			Map<String, String> paramsMap = new HashMap<String, String>();

			String sessionId = tasteEditState.getSessionId();
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				tasteEditState.setSessionId(sessionId);
			}
			paramsMap.put("session_id", sessionId);
			
			addLoggedUser(paramsMap);

			MessageHelper messageHelper = new MessageHelper(context);
			String code = messageHelper.sendParamsPosts(
					LesConst.WEB_SERVICE_ROOT
							+ "/tweets/uploaditemvideo?session_id="
							+ sessionId, files, paramsMap, resultSet);

			return code;
		}

		@Override
		protected void onPostExecute(String result) {
			scheduler.shutdownNow();
			if (result == "0") {
				String videoUrl = null;
				if (resultSet.size() > 0) {
					videoUrl = resultSet.get(0);
				}
				tasteEditState.setVideoUrl(videoUrl);
				
				uploaded();
			} else {
				Toast.makeText(context,
						getString(R.string.DATA_POSTING_FAILED),
						Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * Runs on the scheduler's thread: asks UploadProgressWS for progress under the current session
	 * id and forwards the wrapped reply to uploadProgressHandler.
	 */
	private void uploadProgress() {
		try {
			String sessionId = tasteEditState.getSessionId();
			String result = new UploadProgressWS().request(context, sessionId);
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			uploadProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void schedule() {
		// A new executor is created on every submit, and any previous one is stopped first; it is
		// also stopped when the upload finishes or the screen is destroyed.
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// Upload progress is polled right away and then every 2 seconds, keyed by the edit session
		// id, until the executor is stopped.
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {

				try {
					uploadProgress();
				} catch (Exception e1) {
				}
			}
		}, 0, 2000, TimeUnit.MILLISECONDS);

	}

	@Override
	/**
	 * 页面跳转
	 * @param url
	 * @param extraHeaders
	 */
	public void doSchemeJump(String url, Map<String, String> extraHeaders) {
		// http and https URLs load in the preview through loadUrl; any other scheme opens outside
		// the app. A URL with no scheme makes getScheme return null, and the resulting exception
		// is only printed.
		try {
			if (!TextUtils.isEmpty(url)) {
				Uri thisUri = Uri.parse(url);
				String scheme = thisUri.getScheme();
				if (scheme.equals("http") || scheme.equals("https")) {
					loadUrl(url, thisUri, extraHeaders);
				} else {
					openBrowser(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the URL's "scheme" query parameter starts with one of two fixed prefixes, that value is
	 * opened as an intent instead of loading the page; if opening fails, the original URL goes to
	 * an external viewer and the activity finishes.
	 */
	private void loadUrl(String url, Uri uri, Map<String, String> extraHeaders) {
		Bundle param = parseExtras(uri);
		if (param != null && param.containsKey("scheme")) {
			String scheme = param.getString("scheme");
			if (scheme != null && (scheme.startsWith("alipays")
					|| scheme.startsWith("weixin://wap/pay?"))) {
				try {
					open(scheme);
				} catch (Exception e) {
					e.printStackTrace();
					openBrowser(url);
					finish();
				}
				return;
			}
		}
		articlePreviewView.loadUrl(url, extraHeaders);
	}

	/**
	 * Copies every query parameter into a Bundle, e.g. a=1&b=2 gives {a:"1", b:"2"}; returns null,
	 * not an empty Bundle, when the URI has no query parameters.
	 */
	public static Bundle parseExtras(Uri uri) {
		Bundle bundle = null;
		for (String name : uri.getQueryParameterNames()) {
			String value = uri.getQueryParameter(name);
			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putString(name, value);
		}
		return bundle;
	}

	/**
	 * Opens the URL with ACTION_VIEW outside the app; a failure, such as no handling activity, is
	 * only printed.
	 */
	private void openBrowser(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the intent from an intent-scheme URI, limits it to browsable activities and clears
	 * component, selector and URI read/write grant flags, so it resolves by action and data only
	 * and grants no URI access.
	 */
	private void open(String uri) throws URISyntaxException {
		Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		startActivity(intent);
	}

	/**
	 * Returns true for every URL so the WebView never navigates on its own; doSchemeJump decides
	 * how each URL is opened.
	 */
	class TheWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			// Every branch sets the same Referer header; the middle branch also sets isFirstLoad
			// to true on the first URL that does not match the first check.
			if (url.contains("wx.tenpay.com")) {
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			} else if (!isFirstLoad) {
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
				isFirstLoad = true;
			} else {
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			}
			doSchemeJump(url, extraHeaders);
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// the default implementation cancels the load
			super.onReceivedSslError(view, handler, error);
		}
	}

	/**
	 * When loading reaches 100, the second child of the WebView parent's FrameLayout is emptied;
	 * progress is scaled by 100, so 0 to 100 maps to 0 to 10000.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				FrameLayout progressBox = (FrameLayout) ((FrameLayout) view
						.getParent()).getChildAt(1);
				if (progressBox != null) {
					progressBox.removeAllViews();
				}
			}
			findActivity(context).setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * Starts false and is set to true by TheWebViewClient on its first matching navigation.
	 */
	boolean isFirstLoad = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the preview's own history and leaves the screen only when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && articlePreviewView.canGoBack()) {
			articlePreviewView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops polling before teardown so the scheduled task does not keep sending to the handler
		// after the activity is gone.
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		if (articlePreviewView != null) {
			articlePreviewView.setVisibility(View.GONE);
			articlePreviewView.removeAllViews();
			// The preview is hidden, emptied and destroyed before the reflective cleanup, and the
			// base class runs last.
			articlePreviewView.destroy();
			releaseAllWebViewCallback();
		}
		super.onDestroy();
	}

	/**
	 * Sets the static sConfigCallback field of android.webkit.BrowserFrame to null by reflection;
	 * if that class or field cannot be found or reached, the exception is swallowed and nothing
	 * changes.
	 */
	public void releaseAllWebViewCallback() {
		try {
			Field sConfigCallback = Class
					.forName("android.webkit.BrowserFrame")
					.getDeclaredField("sConfigCallback");
			if (sConfigCallback != null) {
				sConfigCallback.setAccessible(true);
				sConfigCallback.set(null, null);
			}
		} catch (NoSuchFieldException e) {
		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
