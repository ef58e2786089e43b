/*
 * Collects a listing's title, tags, description, category, location, photos and video, and keeps
 * them in the shared ProductEditState from AppConst so the separate setting screens work on the
 * same draft. On creation it fills the views from that state, then fetches the stored item from
 * /app/edititem on a background thread; respHandler merges the reply only when the draft has no
 * item id yet. Saving runs saveItemEditState, validatePro and submitPro, which posts to
 * /app/additem. postHandler keeps the returned id and starts a chain: a photo batch
 * (PhotoUploadTask, then /app/updateitemphotos), then the video (VideoUploadTask, then
 * /app/updateitemvideo), and finally goToAddedPage. The item must be created before any media is
 * sent, because every upload carries its id.
 */
package com.xyz.together.product;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.adapter.TagAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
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
 * 发布新作品
 */
public class AddProductActivity extends ActivityBase {
	
	/**
	 * Static, so the width is measured once on the first onCreate and reused by later instances; 0
	 * means it has not been measured yet.
	 */
	private static int windowWidth = 0;
	
	/**
	 * Request code passed to startActivityForResult in takePhoto and matched again in
	 * onActivityResult.
	 */
	private static final int TAKE_PHOTO_REQUEST = 1;
	private static final int TAKE_VIDEO_REQUEST = 2;
	
	private final Context context = this;
	/**
	 * This is a reference to the shared draft object, not a copy. Every screen started from here
	 * reads and writes the same instance, which is why the click handlers call saveItemEditState
	 * before they leave.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	/**
	 * Seeded in onCreate from the draft first and from the "biz_id" extra only when the draft has
	 * none.
	 */
	private String bizId = null;
	/**
	 * Read once in onCreate and sent by pullData; it is not updated when submitPro receives a new
	 * id, which goes into proIdNew instead.
	 */
	private String proId = null;
	private String itemType = null;
	private String productType = null;
	/**
	 * Set to 1 by the "is_new" extra; in that case onCreate drops the draft's item id.
	 */
	private int isNew = 0;
	private String circleId = null;
	private String circleName = null;
    
	private ImageView backBtnView = null;
	private ImageView reloadBtnView = null;
	private TextView pageTitleView = null;
	private TextView saveBtnView = null;
	
	private LinearLayout titleBoxWrapperView = null;
	private EditText titleInpView = null;
	private EditText tagInpView = null;
	private EditText descInpView = null;
	
	private RelativeLayout photoInsertsBoxView = null;
	private RelativeLayout videoInsertsBoxView = null;
	/**
	 * Reassigned by each long step (loading, saving, photo upload, video upload), so each handler
	 * cancels whichever dialog is current.
	 */
	public Dialog loadingDialog = null;
	
	GridView photosAddedBoxView = null;
	GridView photosInsertedBoxView = null;
	
	private FrameLayout videosAddedBoxView = null;
	private ImageView videoItemAddedView = null;
	private FrameLayout videosInsertedBoxView = null;
	private ImageView videoItemView = null;
	
	private RelativeLayout baseInfoBoxView = null;
	private ImageView baseInfoChkView = null;
	
	private RelativeLayout itaskSetBoxView = null;
	private RelativeLayout itradeSetBoxView = null;
	private TextView itaskSetEditTagView = null;
	private TextView itaskSetArrView = null;
	private TextView itradeSetEditTagView = null;
	private TextView itradeSetArrView = null;
	private RelativeLayout itimeSetBoxView = null;
	private TextView itimeSetEditTagView = null;
	private TextView itimeSetArrView = null;
	
	private RelativeLayout locBoxView = null;
	private TextView locSetView = null;
	private ImageView locChkView = null;
	
	private LinearLayout itemNewBoxView = null;
	private ImageView itemNewIconView = null;
	
	private RelativeLayout icatsBoxView = null;
	private TextView icatsArrView = null;
	private TextView icatsChkView = null;
	
	private RelativeLayout itagsBoxView = null;
	private TextView itagsArrView = null;
	private TextView itagsChkView = null;
	
	private Handler respHandler = null; // 从网络获取数据使用的Handler
	/**
	 * Receives the /app/additem reply built in submitPro and decides which upload step follows.
	 */
	private Handler postHandler = null;
	/**
	 * Receives the category list fetched by PullCatsThread.
	 */
	private Handler catsHandler = null;
	
	/**
	 * Both media dialogs are built on first use by popupInsertPicDialog or popupInsertVideoDialog
	 * and then reused.
	 */
	private ActivityBase.TransparentDialog insertPhotoDialogView = null;
	private ActivityBase.TransparentDialog insertVideoDialogView = null;
	private CommonDialog photoComfirmDialogView = null;
	
	// 初始化参数
	private byte[] mContent;
	private Bitmap myBitmap = null;
	private String currentVideoPath;
	/**
	 * Set by createImageFile; onActivityResult writes the photo there, or deletes the file when
	 * the camera is cancelled.
	 */
	private String currentPhotoPath;
	/**
	 * Item id returned by /app/additem; goToAddedPage passes it on as "pro_id".
	 */
	private String proIdNew = null;
	
	/**
	 * Counts down the photo batch and moves on to the video or the final page.
	 */
	private Handler uploadPhotosHandler = null;
	private Handler uploadVideoHandler = null;
	private Handler uploadProgressHandler = null;
	private ScheduledExecutorService scheduler = null;
	
	/**
	 * Categories already filtered for AppConst.APP_ID. Seeded from userState in onCreate;
	 * popCatsPicker fetches again only when this is null or empty.
	 */
	JSONArray catsJSONArray = null;
	
	/**
	 * 页面点击事件监听
	 */
	private OnClickListener activityListener = new OnClickListener() {
		public void onClick(View v) {
			// Saving first lets the draft survive leaving the page, since the shared state
			// outlives this activity.
			if (R.id.backBtn == v.getId()) { // 返回按钮
				// 保存当前data到proEditState
				saveItemEditState();
				back();
			} else if (R.id.photoInsertsBox == v.getId()) { // 添加图片
				popupInsertPicDialog();
			} else if (R.id.pic == v.getId()) { // 使用图库添加
				insertPhotoDialogView.cancel();
				// 保存当前data到proEditState
				saveItemEditState();
				Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
				startActivity(intent); // 转到图片目录列表页
			} else if (R.id.camera == v.getId()) { // 使用照相
				insertPhotoDialogView.cancel();
				// 保存当前data到proEditState
				saveItemEditState();
				// Camera capture is offered only while the draft holds fewer photos than
				// MAX_PHOTO_COUNT; the gallery branch above does not check this here.
				if (proEditState.getPhotoCount() < ProductEditState.MAX_PHOTO_COUNT)
					takePhoto();
				else // 图片超出限制数
					Toast.makeText(context, getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
			} else if (R.id.child_image == v.getId()) {
				// 保存当前data到proEditState
				saveItemEditState();
				
				Bundle bundle = new Bundle();
				bundle.putString("proId", proId);
				// A grid item's tag is either a JSONObject, whose "id" and "url" are forwarded, or
				// any other value, forwarded as the "pos" string. If "id" or "url" is missing the
				// exception is swallowed, and any keys already put stay in the bundle.
				Object posObj = v.getTag();
				if (posObj instanceof JSONObject) {
					JSONObject obj = (JSONObject) posObj;
					try {
						bundle.putString("photo_id", obj.getString("id"));
						bundle.putString("photo_url", obj.getString("url"));
					} catch (Exception e) {}
				} else
					bundle.putString("pos", "" + posObj);
				Intent intent = new Intent(context, EditProductPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent); // 转到相册页
			} else if (R.id.videoInsertsBox == v.getId()) { // 添加视频
				popupInsertVideoDialog();
			} else if (R.id.albumVideo == v.getId()) { // 使用本地视频
				insertVideoDialogView.cancel();
				// 保存当前data到proEditState
				saveItemEditState();
				Intent intent = new Intent(context, VideoUploadDirsActivity.class);
				startActivity(intent); // 转到视频目录列表页
			} else if (R.id.cameraVideo == v.getId()) { // 拍摄视频
				insertVideoDialogView.cancel();
				// 保存当前data到proEditState
				saveItemEditState();
				// Only one video may be attached, so capture starts only when the draft holds
				// none.
				if (proEditState.getVideo() == null)
					takeVideo();
				else // 视频超出限制数
					Toast.makeText(context, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
			} else if (R.id.linkVideo == v.getId()) { // 视频链接
				insertVideoDialogView.cancel();
				// 保存当前data到proEditState
				saveItemEditState();
				Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
				startActivity(intent); // 转到图片目录列表页
			} else if (R.id.videoItemAdded == v.getId() 
					|| R.id.videoItem == v.getId()) { // 查看视频
				saveItemEditState();
				// 标记是本地视频(0)还是已上传视频(1)
				int localOrOnline = 0;
				// The uploaded-video thumbnail (videoItem) sends 1, the local one (videoItemAdded)
				// sends 0, so the gallery knows which source to show.
				if (R.id.videoItem == v.getId()) 
					localOrOnline = 1;
				
				Bundle bundle = new Bundle();
				bundle.putString("localOrOnline", localOrOnline + "");
				Intent intent = new Intent(context, EditItemVideoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent); // 转到相册页
			} else if (R.id.saveBtn == v.getId()) { // 提交作品
				// 保存当前data到proEditState
				saveItemEditState();
				// Nothing is sent unless every check in validatePro passes; a failed check has
				// already shown a toast and sent the user to the field to fix.
				boolean canPost = validatePro();
				if (canPost) {
					submitPro();
				}
			} else if (R.id.baseInfoBox == v.getId()) { // 基本信息设置
				saveItemEditState();
				Intent intent = new Intent(context, ProductBaseInfoSetActivity.class);
				startActivity(intent);
			} else if (R.id.itaskSetBox == v.getId()) { // 任务基本信息设置
				saveItemEditState();
				Intent intent = new Intent(context, ProductTaskSetActivity.class);
				startActivity(intent);
			} else if (R.id.itradeSetBox == v.getId()) { // 交易基本信息设置
				saveItemEditState();
				Intent intent = new Intent(context, ProductTradeSetActivity.class);
				startActivity(intent);
			} else if (R.id.itimeSetBox == v.getId()) { // 服务基本信息设置
				saveItemEditState();
				Intent intent = new Intent(context, ProductTimeSetActivity.class);
				startActivity(intent);
			} else if (R.id.icatsBox == v.getId()) { // 分类设置
				popCatsPicker();
			} else if (R.id.itagsBox == v.getId()) { // 标签设置
				popTagsPicker();
			} else if (R.id.addTagBtn == v.getId()) { // 标签添加
				// The add and remove buttons exist only inside the tagging window, so a null
				// window means there is nothing to read.
				if (taggingWindow != null) {
					EditText inp = (EditText) taggingWindow.findViewById(R.id.keyInp);
					String tag = inp.getText().toString().trim();
					if ("".equalsIgnoreCase(tag))
						return;
					
					// Utils.prependItem joins the new tag onto the front of the space-separated
					// list. The result is written to the draft, the text field and the summary row
					// so all three agree before the grid is rebuilt.
					String tags = Utils.prependItem(proEditState.getTags(), tag, " ");
					proEditState.setTags(tags);
					tagInpView.setText(tags);
					
					itagsChkView.setText(tags);
					itagsChkView.setVisibility(View.VISIBLE);
					itagsArrView.setVisibility(View.GONE);
					
					fillTagsDataSet();
					inp.setText("");
				}
			} else if (R.id.removeTag == v.getId()) { // 标签删除
				if (taggingWindow != null) {
					// The tag text comes from the clicked view's tag, set by TagAdapter, and
					// Utils.removeItem takes it out of the space-separated list.
					String tag = (String) v.getTag();
					String tags = Utils.removeItem(proEditState.getTags(), tag, " ");
					proEditState.setTags(tags);
					tagInpView.setText(tags);
					
					itagsChkView.setText(tags);
					itagsChkView.setVisibility(View.VISIBLE);
					itagsArrView.setVisibility(View.GONE);
					
					fillTagsDataSet();
				}
			} else if (R.id.locBox == v.getId()) { // 位置设置
				// 保存当前data到proEditState
				saveItemEditState();
				Intent intent = new Intent(context, ProductLocSetActivity.class);
				startActivity(intent);
			} else if (R.id.actCancel == v.getId()) { // 提交
				// 提交发表
				submitPro();
				photoComfirmDialogView.cancel();
			} else if (R.id.actConfirm == v.getId()) { // 添加作品图片
				photoComfirmDialogView.cancel();
				popupInsertPicDialog();
			}
		}
	};
	
	/**
	 * Cached categories go straight to the inherited parseNavCatsData with the draft's current
	 * selection; otherwise PullCatsThread fetches them and catsHandler makes the same call.
	 */
	private void popCatsPicker() {
		if (catsJSONArray != null && catsJSONArray.length() != 0) {
			parseNavCatsData(catsJSONArray, proEditState.getCats(), AppConst.APP_ID, null);
		} else {
			pullCats();
		}
	}
	
	/**
	 * Built on the first popupTaggingWindow call and reused afterwards; the tag buttons check it
	 * for null.
	 */
	TransparentDialog taggingWindow = null;
	
	TagAdapter adapter = null;
	
	private void popTagsPicker() {
		popupTaggingWindow();
	}
	
	/**
	 * Copies the three text inputs and the shop id into the shared draft so other screens, and
	 * this screen's next onCreate, see the typed text.
	 */
	private void saveItemEditState() {
		proEditState.setBizId(bizId); // 设置商鋪ID
		if (Utils.isNullOrEmpty(proEditState.getProId())) // ProductLocSetActivity may have created it
			proEditState.setProId(proId); // 设置作品ID
		String itemTitle = titleInpView.getText().toString();
		proEditState.setTitle(itemTitle); // 设置标题
		String itemTags = tagInpView.getText().toString();
		proEditState.setTags(itemTags); // 设置标签
		String itemDesc = descInpView.getText().toString();
		proEditState.setDetail(itemDesc); // 设置简介
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_product);
		
		Intent intent = getIntent();
		if (intent != null) {
			// 获取商鋪ID
			bizId = proEditState.getBizId();
			if (bizId == null)
				bizId = intent.getStringExtra("biz_id"); // 用字符串表示的商鋪ID
			// 获取作品ID
			proId = proEditState.getProId(); // 获取作品ID
			if (proId == null)
				proId = intent.getStringExtra("pro_id"); // 用字符串表示的作品ID
			// 设置项目类型
			itemType = intent.getStringExtra("item_type");
			if (!Utils.isNullOrEmpty(itemType))
				proEditState.setItemType(itemType);
			// 设置作品的两种类型（任务类/交易类）
			productType = intent.getStringExtra("product_type");
			if (!Utils.isNullOrEmpty(productType))
				proEditState.setProductType(productType);
			// 标志添加的是新作品
			isNew = intent.getIntExtra("is_new", 0);
			// This runs after proId was read above, so the local field keeps the earlier value
			// while the shared draft starts without an id, and displayProductInfo will accept
			// server data.
			if (isNew == 1)
				proEditState.setProId(null);
			// 設置商圈id
			circleId = intent.getStringExtra("circle_id");
			if (!Utils.isNullOrEmpty(circleId))
				proEditState.setCircleId(circleId);
			// 設置商圈名稱
			circleName = intent.getStringExtra("circle_name");
			if (!Utils.isNullOrEmpty(circleName))
				proEditState.setCircleName(circleName);
		}
		
		// Categories already held by the user state let the picker open without a request.
		catsJSONArray = AppConst.userState.getCatsSet();
		
		// 初始化窗口宽度
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		reloadBtnView = (ImageView) findViewById(R.id.reloadBtn);
		reloadBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		// The banner views and rootActivityListener are inherited from ActivityBase and are wired
		// here because this layout contains them.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		// 设置按键
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		titleBoxWrapperView = (LinearLayout) findViewById(R.id.titleBoxWrapper);
		titleBoxWrapperView.setOnClickListener(activityListener);
		
		titleInpView = (EditText) findViewById(R.id.titleInp);
		titleInpView.setText(proEditState.getTitle());
		tagInpView = (EditText) findViewById(R.id.tagInp);
		tagInpView.setText(proEditState.getTags());
		descInpView = (EditText) findViewById(R.id.descInp);
		descInpView.setText(proEditState.getDetail());
		
		// The inherited catId and catName start from the draft so the category picker opens with
		// the current choice selected.
		catId = proEditState.getCats();
		catName = proEditState.getCatsName();
		
		photoInsertsBoxView = (RelativeLayout) findViewById(R.id.photoInsertsBox);
		photoInsertsBoxView.setOnClickListener(activityListener);
		videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
		videoInsertsBoxView.setOnClickListener(activityListener);
		photosAddedBoxView = (GridView) findViewById(R.id.photosAddedBox);
		photosInsertedBoxView = (GridView) findViewById(R.id.photosInsertedBox);
		videosAddedBoxView = (FrameLayout) findViewById(R.id.videosAddedBox);
		videoItemAddedView = (ImageView) findViewById(R.id.videoItemAdded);
		videoItemAddedView.setOnClickListener(activityListener);
		videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);
		videoItemView = (ImageView) findViewById(R.id.videoItem);
		videoItemView.setOnClickListener(activityListener);
		
		baseInfoBoxView = (RelativeLayout) findViewById(R.id.baseInfoBox);
		baseInfoBoxView.setOnClickListener(activityListener);
		baseInfoChkView = (ImageView) findViewById(R.id.baseInfoChk);
		
		locBoxView = (RelativeLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locSetView = (TextView) findViewById(R.id.locSet);
		locChkView = (ImageView) findViewById(R.id.locChk);
		// A non-empty province id is the sign that a location was chosen on ProductLocSetActivity.
		if (!Utils.isNullOrEmpty(proEditState.getProvinceId())) {
			locSetView.setText(getResources().getString(R.string.loc_info_picked));
			locChkView.setImageResource(R.drawable.chk);
		}
		
		itemNewBoxView = (LinearLayout) findViewById(R.id.itemNewBox);
		itemNewIconView = (ImageView) findViewById(R.id.itemNewIcon);
		// The view's tag holds the toggle state as "1" or "0"; a missing tag reads as 0 through
		// Utils.toIntValue. Example: the draft has itemNew 1, so the tag becomes "1"; the first
		// click reads 1 and switches to 0 in both the icon and the draft.
		if (proEditState.getItemNew() == 0)
			itemNewIconView.setImageResource(R.drawable.border_unpicked);
		else {
			itemNewIconView.setImageResource(R.drawable.border_picked);
			itemNewBoxView.setTag("1"); // 标记已经选中
		}
		itemNewBoxView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int status = Utils.toIntValue(v.getTag(), 0);
				if (status == 0) {
					itemNewIconView.setImageResource(R.drawable.border_picked); // 标记为已选中
					proEditState.setItemNew(1);
					v.setTag("1");
				} else {
					itemNewIconView.setImageResource(R.drawable.border_unpicked); // 标记为未选中
					proEditState.setItemNew(0);
					v.setTag("0");
				}
				
			}
		});
		
		itaskSetBoxView = (RelativeLayout) findViewById(R.id.itaskSetBox);
		itaskSetBoxView.setOnClickListener(activityListener);
		
		itradeSetBoxView = (RelativeLayout) findViewById(R.id.itradeSetBox);
		itradeSetBoxView.setOnClickListener(activityListener);
		itaskSetEditTagView = (TextView) findViewById(R.id.itaskSetEditTag);
		itaskSetArrView = (TextView) findViewById(R.id.itaskSetArr);
		// Both fill methods need the edit-tag and arrow views found first, so each call comes
		// after its findViewById lines.
		fillTaskSet();
		itradeSetEditTagView = (TextView) findViewById(R.id.itradeSetEditTag);
		itradeSetArrView = (TextView) findViewById(R.id.itradeSetArr);
		itimeSetBoxView = (RelativeLayout) findViewById(R.id.itimeSetBox);
		itimeSetBoxView.setOnClickListener(activityListener);
		itimeSetEditTagView = (TextView) findViewById(R.id.itimeSetEditTag);
		itimeSetArrView = (TextView) findViewById(R.id.itimeSetArr);
		fillTradeSet();
		
		// 更新发布页总标题和分标题
		if (AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
			pageTitleView.setText(getString(R.string.post_task_now));
			
			itaskSetBoxView.setVisibility(View.VISIBLE);
			itradeSetBoxView.setVisibility(View.GONE);
			saveBtnView.setText(getString(R.string.next_step));
		} else {
			pageTitleView.setText(getString(R.string.post_dgc_title));
			
			itaskSetBoxView.setVisibility(View.GONE);
			itradeSetBoxView.setVisibility(View.VISIBLE);
		}
		
		icatsBoxView = (RelativeLayout) findViewById(R.id.icatsBox);
		icatsBoxView.setOnClickListener(activityListener);
		icatsArrView = (TextView) findViewById(R.id.icatsArr);
		icatsChkView = (TextView) findViewById(R.id.icatsChk);
		if (!Utils.isNullOrEmpty(proEditState.getCats())) {
			icatsArrView.setVisibility(View.GONE);
			icatsChkView.setVisibility(View.VISIBLE);
			icatsChkView.setText(proEditState.getCatsName());
		}
		
		itagsBoxView = (RelativeLayout) findViewById(R.id.itagsBox);
		itagsBoxView.setOnClickListener(activityListener);
		itagsArrView = (TextView) findViewById(R.id.itagsArr);
		itagsChkView = (TextView) findViewById(R.id.itagsChk);
		
		if (!Utils.isNullOrEmpty(proEditState.getTags())) {
			itagsChkView.setVisibility(View.VISIBLE);
			itagsChkView.setText(proEditState.getTags());
			itagsArrView.setVisibility(View.GONE);
		}
		
		// Local photos are listed first into photosAddedBox; isLocal true clears the old adapter.
		// Photos already on the server go into photosInsertedBox.
		listPhotos(proEditState.getTotalPhotos(), true);
		listPhotos(proEditState.getProPhotosUploaded());
		
		// A video picked or recorded earlier is shown as a Glide-loaded thumbnail of its local
		// path.
		MyVideoBean videoItem = proEditState.getVideo();
		if (videoItem != null) {
			String videoUrl = null;
			if (videoItem != null)
				videoUrl = videoItem.getPath();
			if (!Utils.isNullOrEmpty(videoUrl)) {
				Glide.with(this)
					.load(videoUrl)
					.into(videoItemAddedView);
				videosAddedBoxView.setVisibility(View.VISIBLE);
			}
		}
		
		//********************** 从网络获取更多数据 ********************** //
		
        respHandler = new MessageHandler() { // 从网络更新界面 - 获取数据
        	public void handleMessage(Message msg) {
        		try {
            		// 隐藏加载对话框
    				loadingDialog.dismiss();
            		
    				int state = msg.what;
    				Bundle bundle = msg.getData();
    				if (state == LesConst.YES) { // 基本数据获取成功
						// 在web server返回访问允许的前提下，更新界面
						displayProductInfo(bundle);
    				} else {
    					String loggedIn = bundle.getString(LesConst.LOGGED_IN);
    					if (!Utils.isNullOrEmpty(loggedIn)) {
    						Bundle tipBundle = new Bundle();
    						tipBundle.putString("tip", getString(R.string.not_login_tip)); // 传递登录提示标签
    						Intent intent = new Intent(context, LoginActivity.class);
    						intent.putExtras(tipBundle);
    						startActivity(intent);
    						return;
    					}
    					
    					String error404 = bundle.getString(LesConst.ERROR_404);
    					if (!Utils.isNullOrEmpty(error404)) { // 网页找不到错误
    						Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
    						return;
    					}
    					
    					String error500 = bundle.getString(LesConst.ERROR_500);
    					if (!Utils.isNullOrEmpty(error500)) { // 网页服务器内部错误
    						Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
    						return;
    					}
    					
    					Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    				}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
        };
        // The fetch uses the proId field, so it must start after the intent has been read above.
        new PullThread().start();
        
		// 显示加载对话框
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		loadingDialog.show();
        
        // Runs the /app/additem reply. It re-enables the save button that submitPro disabled. On
        // YES with a non-empty ITEM_ID it stores the id, marks addPro YES and points
        // proEditStateSaved at the same draft object. With no photos and no video it ends at once;
        // otherwise photos go first and the video only when there are none.
        postHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
					if (loadingDialog != null)
						loadingDialog.cancel();
					
					saveBtnView.setEnabled(true);
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) { // 提交成功
						proIdNew = bundle.getString(LesConst.ITEM_ID);
						if (Utils.isNullOrEmpty(proIdNew)) {
							Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
							return;
						}
						
						proEditState.setProId(proIdNew);
						
						proEditState.setAddPro(LesConst.YES);
						// proEditStateSaved is inherited from ActivityBase, and uploadPhotos
						// returns early while it is null or addPro is not YES, so both must be set
						// before the upload call below.
						proEditStateSaved = proEditState; // 保存提交内容
						
						Toast.makeText(context, getResources().getString(R.string.BASE_INFO_POSTED), Toast.LENGTH_SHORT).show(); // 基本数据已提交
						
						// 当没有图片和视频了 进入添加商品成功页面
						if (proEditStateSaved.getTotalPhotos().size() == 0 && null == proEditState.getVideo()) {
							goToAddedPage();
							return;
						}
						
						// 添加图片
						if (proEditStateSaved.getPhotoCount() > 0)
							uploadPhotos(); // 上传图片
						else // 图片不存在但是存在视频
							if (null != proEditStateSaved.getVideo())
								uploadVideoRunnable(); // 上传视频
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) { // 确保已经登录
							popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
							return;
						}
						
						Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The full reply is filtered by Utils.filterModeCats into a new array for AppConst.APP_ID.
		// If the reply cannot be parsed, the array stays empty and the picker is still opened with
		// it.
		catsHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
            		if (loadingDialog != null && loadingDialog.isShowing())
        				loadingDialog.dismiss();
            		
    				int state = msg.what;
    				Bundle bundle = msg.getData();
    				if (state == LesConst.YES) { // 获取成功
    					String resultList = bundle.getString(AppConst.RESULT_LIST);
    					
    					try {
							catsJSONArray = new JSONArray();
							JSONArray catsJSONArrayAll = new JSONArray(resultList);
							Utils.filterModeCats(catsJSONArrayAll, catsJSONArray, AppConst.APP_ID);
						} catch (Exception e) {}
    					
    					// 在web server返回访问允许的前提下，更新后台数据
					    parseNavCatsData(catsJSONArray, catId, AppConst.APP_ID, null);
    				} else { // 获取错误提醒
    					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    				}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
        };
        
        // uploadPhotos sets uploadingCount to 1 for the single batch. Example: success takes 1 to
        // 0, so the toast shows and the chain moves to the video, or to the final page when no
        // video is attached. The success path floors the count at 0.
        uploadPhotosHandler = new MessageHandler() { // 从网络更新界面 - 获取数据
        	public void handleMessage(Message msg) {
        		try {
					if (loadingDialog != null)
						loadingDialog.cancel();
					
					int state = msg.what;
					if (state == LesConst.YES) { // 图片上传成功
						int count = proEditStateSaved.getUploadingCount() - 1;
						if (count < 0)
							count = 0;
						proEditStateSaved.setUploadingCount(count);
						
						if (count <= 0) {
							Toast.makeText(context, getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();
							
							// 添加视频
							if (proEditStateSaved.getVideo() != null) // 发表视频
								uploadVideoRunnable(); // 上传视频
							else  // 继续下一个项目
								goToAddedPage();
						}
					} else { // 图片上传失败
						// On failure the count is decremented without a floor, and only the dialog
						// is closed; the chain stops here and no final page opens.
						Toast.makeText(context, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
						int count = proEditStateSaved.getUploadingCount() - 1;
						proEditStateSaved.setUploadingCount(count);
						
						if (count <= 0)
							if (loadingDialog != null)
								loadingDialog.cancel();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					int count = proEditStateSaved.getUploadingCount() - 1;
					proEditStateSaved.setUploadingCount(count);
					
					if (count <= 0)
						if (loadingDialog != null)
							loadingDialog.cancel();
				}
			}
        };
        
        // Success and failure both end on goToAddedPage, because the item and its photos already
        // exist when the video step runs; only the toast differs.
        uploadVideoHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
					int state = msg.what;
					if (state == LesConst.YES) { // 更新视频信息成功
						// 成功结束 清空添加项目、视频、图片
						Toast.makeText(context, getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT).show();
						goToAddedPage();
					} else { // 更新视频信息失败
						Toast.makeText(context, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
						goToAddedPage();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					goToAddedPage();
				}
			}
        };
        
        uploadProgressHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			int state = msg.what;
					if (state == LesConst.YES) { // 获取进度信息
						Bundle bundle = msg.getData();
						String progress = bundle.getString("progress_obj");
						if (loadingDialog != null && progress != null) {
							new JSONObject(progress);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        };
	}
	
	/**
	 * Starts the photo batch only when no batch is running (uploadingCount 0) and the item has
	 * been added (addPro YES), so repeated calls during an upload do nothing. All photos travel in
	 * one task, so the count becomes 1; with no photos the saved draft is cleared and the count
	 * becomes 0.
	 */
	private void uploadPhotos() { // 上传图片
		if (proEditStateSaved == null)
			return;
		
		if (proEditStateSaved.getUploadingCount() != 0
				|| proEditStateSaved.getAddPro() != LesConst.YES)
			return;
		
		int photosCount = proEditStateSaved.getPhotoCount();
		int uploadCount = 0;
		if (photosCount > 0) {
			uploadCount = 1;
			uploadPhotosRunnable(proEditStateSaved.getProId(), 
					proEditStateSaved.getDetail()); // 添加商品照片
			
			// 图片上传中提醒用户耐心等候
			if (!proEditStateSaved.isPicUploadingDialogShowed()) {
				loadingDialog = createLoadingDialog(context, 
						getResources().getString(R.string.PIC_UPLOADING)); // 图片上传中
				loadingDialog.show();
			}
		} else {
			proEditStateSaved.clear(); // 清除已添加项目缓存
		}
		
		proEditStateSaved.setUploadingCount(uploadCount); // 设置上传计数
	}
	
    /**
     * Runs uploadPhotos on a new thread that prepares a Looper first and then enters Looper.loop,
     * so the thread stays alive after the task has been handed over.
     */
    protected void uploadPhotosRunnable(final String shId, final String detail) {
		try {
			new Thread() {
				public void run() {
					Looper.prepare();
					
					uploadPhotos(shId, detail);
					
					Looper.loop();
				}
			}.start();
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * AsyncTask.execute takes varargs, so each photo count from 1 to 9 has its own branch, and a
	 * trailing "0" is appended that doInBackground skips. Example: 3 paths become execute(p0, p1,
	 * p2, "0"); selections has length 4, so indices 0 to 2 are read. With 0 or more than 9 photos
	 * no branch matches and nothing is sent.
	 */
	private void uploadPhotos(String shId, String detail) {
		try {
			PhotoUploadTask task = new PhotoUploadTask();
			task.setProId(shId);
			task.setDetail(detail);
			
			int size = proEditStateSaved.getTotalPhotos().size();
			if (size == 1) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), "0");
			} else if (size == 2) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						"0");
			} else if (size == 3) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2), 
						"0");
			} else if (size == 4) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2), 
						proEditStateSaved.getTotalPhotos().get(3), 
						"0");
			} else if (size == 5) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2), 
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4), 
						"0");
			} else if (size == 6) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2), 
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4), 
						proEditStateSaved.getTotalPhotos().get(5), 
						"0");
			} else if (size == 7) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2), 
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4), 
						proEditStateSaved.getTotalPhotos().get(5), 
						proEditStateSaved.getTotalPhotos().get(6), 
						"0");
			} else if (size == 8) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2), 
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4), 
						proEditStateSaved.getTotalPhotos().get(5), 
						proEditStateSaved.getTotalPhotos().get(6), 
						proEditStateSaved.getTotalPhotos().get(7), 
						"0");
			} else if (size == 9) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), 
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2), 
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4), 
						proEditStateSaved.getTotalPhotos().get(5), 
						proEditStateSaved.getTotalPhotos().get(6), 
						proEditStateSaved.getTotalPhotos().get(7), 
						proEditStateSaved.getTotalPhotos().get(8), 
						"0");
			}
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
			
			// A failure to start the task counts as the batch's result: the count drops, and at 0
			// the dialog closes and the saved draft is cleared.
			int count = proEditStateSaved.getUploadingCount() - 1; // 上传计数减1
			proEditStateSaved.setUploadingCount(count);
			if (count <= 0) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
					proEditStateSaved.clear(); // 清空已添加商品信息和图片信息
				}
			}
		}
	}
	
	/**
	 * Links the uploaded photo ids to the item through /app/updateitemphotos. MsgWrapper turns the
	 * reply into a Message for uploadPhotosHandler, which then decides the next step.
	 */
	private void updateProPhotos(final String proId, final String detail, final String proPhotoIds) {
		try {
			new Thread() {
				public void run() {
					Looper.prepare();
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("pro_id", proId);
					map.put("desc", detail);
					map.put("pro_photos", proPhotoIds);
					
					RequestWS wsReq = new RequestWS();
					String resp = wsReq.request(context, map, LesConst.WEB_SERVICE_ROOT + "/app/updateitemphotos");
					
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					uploadPhotosHandler.sendMessage(msg);
					Looper.myLooper().quitSafely();
					
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies only to task-type items: a non-empty post time counts as the task settings being
	 * filled, so the edit tag replaces the arrow.
	 */
	private void fillTaskSet() {
		if (AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
			String postTime = proEditState.getPostTime();
			
			if (!Utils.isNullOrEmpty(postTime)) {
				itaskSetEditTagView.setVisibility(View.VISIBLE);
				itaskSetArrView.setVisibility(View.GONE);
			} else {
				itaskSetEditTagView.setVisibility(View.GONE);
				itaskSetArrView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The price row applies only to non-task items, while the time row is refreshed for every type
	 * from the start date.
	 */
	private void fillTradeSet() {
		if (!AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
			String price = proEditState.getPrices();
			
			if (!Utils.isNullOrEmpty(price)) {
				itradeSetEditTagView.setVisibility(View.VISIBLE);
				itradeSetArrView.setVisibility(View.GONE);
			} else {
				itradeSetEditTagView.setVisibility(View.GONE);
				itradeSetArrView.setVisibility(View.VISIBLE);
			}
		}
		
		String time = proEditState.getTimeBeginsDate();
		
		if (!Utils.isNullOrEmpty(time)) {
			itimeSetEditTagView.setVisibility(View.VISIBLE);
			itimeSetArrView.setVisibility(View.GONE);
		} else {
			itimeSetEditTagView.setVisibility(View.GONE);
			itimeSetArrView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 显示作品资料
	 * @param bundle 网络返回的数据
	 */
	private void displayProductInfo(Bundle bundle) {
		if (!Utils.isNullOrEmpty(proEditState.getProId())) // 假如已经有缓存作品ID，就不再更新proEditState
			return;
		
		String itemInfoString = bundle.getString("item_info");
		if (!Utils.isNullOrEmpty(itemInfoString)) {
			try {
				JSONObject dataJSONObject = new JSONObject(itemInfoString); 
				String itemId = dataJSONObject.getString("id");
				proEditState.setProId(itemId); // 设置缓存作品ID
				
				// Title, description and tags overwrite the draft and the inputs, while most
				// fields below are copied only where the draft is still empty.
				String itemTitle = dataJSONObject.getString("title");
				proEditState.setTitle(itemTitle); // 设置缓存标题
				titleInpView.setText(itemTitle);
				
				String itemDesc = dataJSONObject.getString("desc");
				proEditState.setDetail(itemDesc); // 设置缓存简介
				descInpView.setText(itemDesc);
				
				String itemTags = dataJSONObject.getString("tags");
				proEditState.setTags(itemTags); // 设置缓存标签
				if (!Utils.isNullOrEmpty(itemTags)) {
					itagsChkView.setVisibility(View.VISIBLE);
					itagsChkView.setText(itemTags);
					itagsArrView.setVisibility(View.GONE);
				}
				
				// 设置项目类型
				String state = dataJSONObject.getString("item_type");
				if (Utils.isNullOrEmpty(proEditState.getItemType()))
					proEditState.setItemType(state);
				
				// 设置作品的两种类型（任务类/交易类）
				String itemType = dataJSONObject.getString("product_type");
				if (Utils.isNullOrEmpty(proEditState.getProductType()))
					proEditState.setProductType(itemType);
				
				// 更新发布页总标题和分标题
				if (AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
					pageTitleView.setText(getString(R.string.post_task_title));
					
					itaskSetBoxView.setVisibility(View.VISIBLE);
					itradeSetBoxView.setVisibility(View.GONE);
				} else {
					pageTitleView.setText(getString(R.string.post_dgc_title));
					
					itaskSetBoxView.setVisibility(View.GONE);
					itradeSetBoxView.setVisibility(View.VISIBLE);
				}
				
				String postTime = dataJSONObject.getString("post_time");
				if (Utils.isNullOrEmpty(proEditState.getPostTime()))
					proEditState.setPostTime(postTime);
				String checkTime = dataJSONObject.getString("check_time");
				if (Utils.isNullOrEmpty(proEditState.getCheckTime()))
					proEditState.setCheckTime(checkTime);
				String maxCount = dataJSONObject.getString("max_count");
				if (Utils.isNullOrEmpty(proEditState.getMaxCount()))
					proEditState.setMaxCount(maxCount);
				String supports = dataJSONObject.getString("supports");
				if (Utils.isNullOrEmpty(proEditState.getSupports()))
					proEditState.setSupports(supports);
				String recharge = dataJSONObject.getString("recharge");
				if (Utils.isNullOrEmpty(proEditState.getRecharge()))
					proEditState.setRecharge(recharge);
				
				String catIds = dataJSONObject.getString("cat_ids");
				String provinceId = dataJSONObject.getString("prov_id");
				String cityId = dataJSONObject.getString("city_id");
				String countyId = dataJSONObject.getString("county_id");
				String address = dataJSONObject.getString("address");
				String neighbor = dataJSONObject.getString("neighbor_ids");
				String price = dataJSONObject.getString("prices");
				// Utils.toIntValue turns the text into a number; only a positive inventory is
				// stored.
				int inventory = Utils.toIntValue(dataJSONObject.getString("inventory"));
				String cats = dataJSONObject.getString("cats");
				String videoUrl = dataJSONObject.getString("video_url");
				
				String priceOri = dataJSONObject.getString("price_ori");
				
				// 拍卖信息
				String auctionStepPrice = dataJSONObject.getString("auction_step_price");
				String auctionBeginsTime = dataJSONObject.getString("auction_begins_time");
				String auctionEndsTime = dataJSONObject.getString("auction_ends_time");
				String auctionBeginsDate = dataJSONObject.getString("auction_begins_date");
				String auctionEndsDate = dataJSONObject.getString("auction_ends_date");
				String boundaryPrices = dataJSONObject.getString("boundary_prices");
				
				if (!Utils.isNullOrEmpty(priceOri))
					baseInfoChkView.setVisibility(View.VISIBLE);
				
				// The category ids decide whether a category is set, while the "cats" text is the
				// name shown in the row and in the inherited picker fields.
				if (!Utils.isNullOrEmpty(catIds)) {
					icatsChkView.setVisibility(View.VISIBLE);
					icatsChkView.setText(cats);
					icatsArrView.setVisibility(View.GONE);
					
					proEditState.setCats(catIds);
					proEditState.setCatsName(cats);
					
					this.catId = catIds;
					this.catName = cats;
				}
				
				// The province id decides whether a location is present; the city, county, address
				// and neighbour ids are copied only together with it.
				if (!Utils.isNullOrEmpty(provinceId)) {
					locSetView.setText(getResources().getString(R.string.loc_info_picked));
					locChkView.setImageResource(R.drawable.chk);
					
					proEditState.setProvinceId(provinceId);
					proEditState.setCityId(cityId);
					proEditState.setCountyId(countyId);
					proEditState.setAddress(address);
					proEditState.setNeighbor(neighbor);
				}
				
				if (!Utils.isNullOrEmpty(price) && Utils.isNullOrEmpty(proEditState.getPrices()))
					proEditState.setPrices(price);
				
				// Re-run now that post time and price may have been filled from the server.
				fillTaskSet();
				
				fillTradeSet();
				
				if (!Utils.isNullOrEmpty(boundaryPrices) && Utils.isNullOrEmpty(proEditState.getBoundaryPrices()))
					proEditState.setBoundaryPrices(boundaryPrices);
				
				if (!Utils.isNullOrEmpty(videoUrl)) {
					proEditState.setVideoUrl(videoUrl);
					
					Glide.with(this)
						.load(videoUrl)
						.into(videoItemView);
					videosInsertedBoxView.setVisibility(View.VISIBLE);
				}
				
				if (inventory > 0)
					proEditState.setInventory("" + inventory);
				
				if (!Utils.isNullOrEmpty(priceOri))
					proEditState.setPriceOri(priceOri);
				
				// Auction fields are copied only for auction items and only when the draft has no
				// auction start date.
				if ("auction".equals(state) && Utils.isNullOrEmpty(proEditState.getAuctionBeginsDate())) {
					proEditState.setAuctionStepPrice(auctionStepPrice);
					proEditState.setAuctionBeginsDate(auctionBeginsDate);
					proEditState.setAuctionBeginsTime(auctionBeginsTime);
					proEditState.setAuctionEndsDate(auctionEndsDate);
					proEditState.setAuctionEndsTime(auctionEndsTime);
				}
				
				// The raw array is kept in the draft as uploaded photos. A URL list for the grid
				// is built from it, preferring url_thumb over url; an entry that fails to parse is
				// printed and skipped.
				String proPhotos = dataJSONObject.getString("photos");
				if (!Utils.isNullOrEmpty(proPhotos)) {
					JSONArray photosJSONArray = new JSONArray(proPhotos);
					proEditState.setProPhotosUploaded(photosJSONArray);
					
					List<String> photos = new ArrayList<String>();
					int j = photosJSONArray.length();
					for (int k = 0; k < j; ++k) {
						try {
							JSONObject photo = photosJSONArray.getJSONObject(k);
							try {
								if (photo.has("url_thumb"))
									photos.add(photo.getString("url_thumb"));
								else
									photos.add(photo.getString("url"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					listPhotos(photos, true);
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * With isLocal true the grid is cleared first, so an empty list leaves it empty rather than
	 * showing old images. A null list throws inside the try and is ignored.
	 */
	private void listPhotos(List<String> photos, boolean isLocal) {
		if (isLocal)
			photosAddedBoxView.setAdapter(null);
		
		try {
			if (photos.size() > 0) {
				LocalGridImageAdapter imageAdapter = new LocalGridImageAdapter(context, 
						R.layout.grid_image_item, photos , activityListener);
				photosAddedBoxView.setAdapter(imageAdapter);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * An empty array leaves the current adapter in place; only a non-empty one replaces it.
	 */
	private void listPhotos(JSONArray photos) {
		try {
			if (photos.length() > 0) {
				GridImageAdapter imageAdapter = new GridImageAdapter(context, 
						R.layout.grid_image_item, photos , activityListener);
				photosInsertedBoxView.setAdapter(imageAdapter);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * 更新分类选择
	 */
	@Override
	protected void setCatsData() {
		// Shows the chosen category name when saveCat succeeds; otherwise clears the row back to
		// the arrow.
		boolean saveState = saveCat();
		if (saveState) {
			icatsChkView.setVisibility(View.VISIBLE);
			icatsChkView.setText(catName);
			icatsArrView.setVisibility(View.GONE);
		} else {
			icatsChkView.setVisibility(View.GONE);
			icatsChkView.setText("");
			icatsArrView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 保存选中的分类ID
	 * @return 是否已选中分类
	 */
	private boolean saveCat() {
		// An empty inherited catId means no category was picked; the draft keeps its old value in
		// that case.
		if (Utils.isNullOrEmpty(catId)) { // 没有类别
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		proEditState.setCats(catId);
		proEditState.setCatsName(catName);
		return true;
	}
	
	/**
	 * 启动后台线程获取分类数据
	 */
	private void pullCats() {
		new PullCatsThread().start();
	}
	
	/**
	 * Fetches categories off the main thread and hands the wrapped reply to catsHandler.
	 */
	class PullCatsThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 弹出添加图片对话框
	 */
	private void popupInsertPicDialog() {
        // The dialog is built from the first inflated layout only; later calls dismiss and show
        // the same dialog, and the listeners attached the first time keep working.
        LayoutInflater inflater = LayoutInflater.from(context);
        View insertPhotoView = inflater.inflate(R.layout.photo_inserts_box, null);
        if (insertPhotoDialogView == null) {
        	insertPhotoDialogView = new TransparentDialog(context, insertPhotoView);
        	TextView pic = (TextView) insertPhotoView.findViewById(R.id.pic);
        	pic.setOnClickListener(activityListener);
        	TextView camera = (TextView) insertPhotoView.findViewById(R.id.camera);
        	camera.setOnClickListener(activityListener);
        	// 确认关闭弹框事件
        	LinearLayout closePopupInnerWrapperView = (LinearLayout) insertPhotoView.findViewById(R.id.closePopupInnerWrapper);
        	closePopupInnerWrapperView.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				insertPhotoDialogView.dismiss();
    			}
    		});
        } else
        	insertPhotoDialogView.dismiss();
        
        Window window = insertPhotoDialogView.getWindow();
        window.setWindowAnimations(R.style.share_animation); // 添加动画
        
        insertPhotoDialogView.show();
	}
	
	/**
	 * 弹出添加视频对话框
	 */
	private void popupInsertVideoDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View insertVideoView = inflater.inflate(R.layout.video_inserts_box, null);
        if (insertVideoDialogView == null) {
        	insertVideoDialogView = new TransparentDialog(context, insertVideoView);
        	TextView albumVideo = (TextView) insertVideoView.findViewById(R.id.albumVideo);
        	albumVideo.setOnClickListener(activityListener);
        	TextView cameraVideo = (TextView) insertVideoView.findViewById(R.id.cameraVideo);
        	cameraVideo.setOnClickListener(activityListener);
        	TextView linkVideo = (TextView) insertVideoView.findViewById(R.id.linkVideo);
        	linkVideo.setOnClickListener(activityListener);
        	// 确认关闭弹框事件
        	LinearLayout closePopupInnerWrapperView = (LinearLayout) insertVideoView.findViewById(R.id.closePopupInnerWrapper);
        	closePopupInnerWrapperView.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				insertVideoDialogView.dismiss();
    			}
    		});
        } else
        	insertVideoDialogView.dismiss();
        
        Window window = insertVideoDialogView.getWindow();
        window.setWindowAnimations(R.style.share_animation); // 添加动画
        
        insertVideoDialogView.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// For the camera request with RESULT_OK, the "data" extra bitmap is compressed to JPEG at
		// quality 100, written to currentPhotoPath and added to the draft's photos, and then both
		// grids are refreshed. Any other result deletes the prepared file.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO_REQUEST) {
			if(resultCode == RESULT_OK) {
				try {
					Bundle bundle = data.getExtras();
					myBitmap = (Bitmap) bundle.get("data"); //获取键值是“data” 的相片 
					
					ByteArrayOutputStream bStream = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
					mContent = bStream.toByteArray();
					
					// Output the bitmap to local temp file
					OutputStream outputStream = null;
					outputStream = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
					outputStream.write(mContent);
					outputStream.close();
					
					proEditState.getProPhotos().add(currentPhotoPath);
					listPhotos(proEditState.getTotalPhotos(), true);
					listPhotos(proEditState.getProPhotosUploaded());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 删除临时文件
				PictureUtil.deleteTempFile(currentPhotoPath);
			}
		}
	}
	
	/**
     * 拍照获取图片
     */
    private void takePhoto() {
        // Capture starts only when camera and storage write permission are both granted; otherwise
        // both are requested with request code 0.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, TAKE_PHOTO_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

		try {
			// Sets currentPhotoPath, which onActivityResult later writes to or deletes.
			createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Names the file "photo_" plus the yyyyMMdd_HHmmss timestamp plus ".jpg" inside
	 * PictureUtil.getAlbumDir(), and records its absolute path. Two calls within the same second
	 * produce the same name.
	 */
	@Override
	protected File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "photo_" + timeStamp + ".jpg";
		
		File image = new File(PictureUtil.getAlbumDir(), imageFileName);
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
    /**
     * 录制视频
     */
    private void takeVideo() {
        // Recording needs camera, write and read storage permission; VideoCameraActivity is
        // started without a result code, so the recorded video arrives through the draft.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 开始录制视频
            Intent intent = new Intent(context, VideoCameraActivity.class);
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }
	
    /**
     * 弹出图片为空时的提交确认窗口
     */
	private void popupPhotoComfirmDialog() {
    	// The dialog is created once, but its texts and listeners are set again on every call
    	// before it is shown.
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View confirmView = inflater.inflate(R.layout.confirm_dialog_cc, null);
    	if (photoComfirmDialogView == null)
    		photoComfirmDialogView = new CommonDialog(context, confirmView);
    	
        TextView tipTextView = (TextView) photoComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(R.string.photos_empty_tip);
        TextView actCancelView = (TextView) photoComfirmDialogView.findViewById(R.id.actCancel);
        actCancelView.setText(R.string.continue_submit);
        actCancelView.setOnClickListener(activityListener);
        TextView actConfirmView = (TextView) photoComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirmView.setText(R.string.add_item_photos);
        actConfirmView.setOnClickListener(activityListener);
        photoComfirmDialogView.show();
    }
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a toast and moves the
	 * user to the place to fix it. Title: non-empty and at most 200 characters. Tags: at most 5
	 * items and 200 characters. Description: at most 2000 characters.
	 */
	private boolean validatePro() {
		String title = titleInpView.getText().toString().trim(); // 标题
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(context, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();// 标题不能为空
			titleInpView.requestFocus();
			return false;
		} else if (title.length() > 200) {
			Toast.makeText(context, getResources().getString(R.string.V000013) + "200" // 标题输入字数不能超过
					+ getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show(); // 字
			titleInpView.requestFocus();
			return false;
		} 
		
		String tags = tagInpView.getText().toString().trim();
		// Full-width and ASCII commas both become spaces before splitting. Example: "a,b，c"
		// becomes "a b c", which is 3 items. Consecutive spaces yield empty items that are still
		// counted, and empty input yields 1 item.
		tags = tags.replace("，", " ");
		tags = tags.replace(",", " ");
		String[] items = tags.split(" ");
		if (items.length > 5) {
			Toast.makeText(context, getResources().getString(R.string.V000015) + "5" // 标签数不能超过
					+ getResources().getString(R.string.V000016), Toast.LENGTH_SHORT).show(); // 个
			popupTaggingWindow();
			return false;
		} else if (tags.length() > 200) {
			Toast.makeText(context, getResources().getString(R.string.V000017), Toast.LENGTH_SHORT).show(); // 标签总长度不能超过200
			popupTaggingWindow();
			return false;
		} 
		
		String desc = descInpView.getText().toString().trim(); // 简介
		if (desc.length() > 2000) {
			Toast.makeText(context, getResources().getString(R.string.V000018) + "2000" // 简介的字数不能超过
					+ getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show(); // 字
			descInpView.requestFocus();
			return false;
		} 
		
		// A price is required unless the item type is "evaluate"; auction items get their own
		// message, and the user is sent to the task or trade settings page by product type.
		if (Utils.isNullOrEmpty(proEditState.getPrices()) && !"evaluate".equals(proEditState.getItemType())) {
			String tip = getResources().getString(R.string.PLEASE_ENTER_PRICE); // 请输入价格
			
			if ("auction".equals(proEditState.getItemType()))
				tip = getResources().getString(R.string.PLEASE_ENTER_AUCTION_PRICE); // 请输入拍卖起始价
			
			Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
			if (AppConst.TASK.equalsIgnoreCase(proEditState.getProductType()))
				goToTaskSet();
			else
				goToTradeSet();
			return false;
		}
		
		String cats = proEditState.getCats();
		if (Utils.isNullOrEmpty(cats)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show(); // 请选择分类
			saveItemEditState();
			
			popCatsPicker();
			return false;
		}
		
		String postTime = proEditState.getPostTime();
		// Task-type items also need a post time, which is set on ProductTaskSetActivity.
		if (AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())
				&& Utils.isNullOrEmpty(postTime)) { // 任务型
			Toast.makeText(context, getResources().getString(R.string.task_info_fill_tip), 
					Toast.LENGTH_SHORT).show();
			saveItemEditState();
			
			Intent intent = new Intent(context, ProductTaskSetActivity.class);
			startActivity(intent);
			return false;
		}
		
		String itemType = proEditState.getItemType();
		if (Utils.isNullOrEmpty(itemType)) { // 交易类型
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_TRANSACTION_TYPE), Toast.LENGTH_SHORT).show(); // 请选择交易类型
			return false;
		}
		
		// 检查视频时长
		MyVideoBean videoItem = proEditState.getVideo();
		// The same limit of 15 * 1000 = 15000 is applied again in uploadVideoRunnable before
		// sending.
		if (null != videoItem && 15 * 1000 < videoItem.getDuration()) {
			Toast.makeText(context, getResources().getString(R.string.VIDEO_TO_LONG),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 转到任务设定界面
	 */
	private void goToTaskSet() {
		Intent intent = new Intent(context, ProductTaskSetActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 转到交易设定界面
	 */
	private void goToTradeSet() {
		Intent intent = new Intent(context, ProductTradeSetActivity.class);
		startActivity(intent);
	}
	
	private void submitPro() {
		// The button stays disabled until postHandler handles the reply, which blocks a second
		// submit in the meantime.
		saveBtnView.setEnabled(false);
		
		String bizId = proEditState.getBizId();
		String proId = proEditState.getProId();
		String cats = proEditState.getCats();
		
		
		// Title and description come from the inputs, trimmed, while every other value comes from
		// the draft that the other screens have filled.
		String title = titleInpView.getText().toString().trim();
		String tags = proEditState.getTags();
		String desc = descInpView.getText().toString().trim();
		String prices = proEditState.getPrices();
		String boundaryPrices = proEditState.getBoundaryPrices();
		String priceOri = proEditState.getPriceOri();
		String countryId = proEditState.getCountryId();
		String provinceId = proEditState.getProvinceId();
		String cityId = proEditState.getCityId();
		String countyId = proEditState.getCountyId();
		String address1 = proEditState.getAddress();
		String neighbor = proEditState.getNeighbor();
		String dfee = proEditState.getDeliveryFee();
		String inven = proEditState.getInventory();
		String itemType = proEditState.getItemType();
		String productType = proEditState.getProductType();
		String maxCount = proEditState.getMaxCount() + "";
		String supports = proEditState.getSupports();
		String postTime = proEditState.getPostTime();
		String checkTime = proEditState.getCheckTime();
		String recharge = proEditState.getRecharge();
		String circleId = proEditState.getCircleId();
		
		String auctionStepPrice = proEditState.getAuctionStepPrice();
		String auctionBeginsDate = proEditState.getAuctionBeginsDate();
		String auctionBeginsTime = proEditState.getAuctionBeginsTime();
		String auctionEndsDate = proEditState.getAuctionEndsDate();
		String auctionEndsTime = proEditState.getAuctionEndsTime();
		
		Map<String, String> map = new HashMap<String, String>();
		// Shop, circle and auction keys are sent only when non-empty, and pro_id whenever it is
		// not null, so an empty id is still sent; the keys put later are always present even when
		// their value is null.
		if (!Utils.isNullOrEmpty(bizId))
			map.put("biz_id", bizId);
		if (!Utils.isNullOrEmpty(circleId))
			map.put("circle_id", circleId);
		if (proId != null)
			map.put("pro_id", proId);
		
		if (!Utils.isNullOrEmpty(auctionStepPrice))
			map.put("auction_step_price", auctionStepPrice);
		if (!Utils.isNullOrEmpty(auctionBeginsDate))
			map.put("auction_begins_date", auctionBeginsDate);
		if (!Utils.isNullOrEmpty(auctionBeginsTime))
			map.put("auction_begins_time", auctionBeginsTime);
		if (!Utils.isNullOrEmpty(auctionEndsDate))
			map.put("auction_ends_date", auctionEndsDate);
		if (!Utils.isNullOrEmpty(auctionEndsTime))
			map.put("auction_ends_time", auctionEndsTime);
		
		map.put("cat", cats);
		map.put("title", title);
		map.put("desc", desc);
		map.put("tags", tags);
		
		map.put("prices", prices); // 价格
		map.put("boundary_prices", boundaryPrices);
		map.put("price_ori", priceOri); // 原价
		map.put("country_id", countryId);
		map.put("prov_id", provinceId);
		map.put("city_id", cityId);
		map.put("county_id", countyId);
		map.put("address1", address1);
		map.put("neighbor", neighbor);
		map.put("dfee", dfee); // 运费
		map.put("inventory", inven); // 库存
		map.put("item_type", itemType); // 交易类型
		map.put("product_type", productType); // 项目/商品
		map.put("max_count", maxCount);
		map.put("supports", supports);
		map.put("post_time", postTime);
		map.put("check_time", checkTime);
		map.put("recharge", recharge);
		
		map.put("time_begins_date", proEditState.getTimeBeginsDate()); // 开始时间日期
		map.put("time_begins_time", proEditState.getTimeBeginsTime()); // 开始时间
		map.put("time_ends_date", proEditState.getTimeEndsDate()); // 结束时间日期
		map.put("time_ends_time", proEditState.getTimeEndsTime()); // 结束时间  
		
		try {
			// The request runs on a new thread and its reply reaches postHandler; the saving
			// dialog below is created right after the thread starts.
			new Thread() {
				public void run() {
					Looper.prepare();
					
					RequestWS wsReq = new RequestWS();
					String resp = wsReq.request(context, map, LesConst.WEB_SERVICE_ROOT + "/app/additem");
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					postHandler.sendMessage(msg);
					Looper.myLooper().quitSafely();
					
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.BASE_DATA_SAVING)); // 基本资料保存中
		loadingDialog.show();
	}
	
	/**
	 * 从网络获取更新页面的数据
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取页面的数据
	 * @param msg 用于返回结果的消息
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// String concatenation turns a null proId into the text "null" rather than leaving the
			// key out.
			map.put("pro_id", proId + "");
			
			RequestWS wsReq = new RequestWS();
			String resp = wsReq.request(context, map, LesConst.WEB_SERVICE_ROOT + "/app/edititem");
			
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void reloadPage() {
		// The new instance reads the same shared draft, so it reopens the item being edited.
		Intent intent = new Intent(context, AddProductActivity.class);
        startActivity(intent); // 跳转到作品编辑页
	}
	
    /**
     * Ends the submit chain. It closes any dialog and clears the saved draft, then sends task-type
     * items to the task steps page and other items to the added page, each with the new id.
     */
    private void goToAddedPage() {
    	if (loadingDialog != null) // 在结束线程前取消对话框显示
    		loadingDialog.cancel();
		
		proEditStateSaved.clear(); // 清除已添加项目缓存
		
		if (AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
			Bundle bundle = new Bundle();
			bundle.putString("pro_id", proIdNew);
			Intent intent = new Intent(context, ProductTaskStepsSetActivity.class);
			intent.putExtras(bundle);
			startActivity(intent); // 跳转到任务步骤设置页
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("pro_id", proIdNew);
			Intent intent = new Intent(context, ProductAddedActivity.class);
			intent.putExtras(bundle);
			startActivity(intent); // 跳转到作品添加成功页
		}
    }
    
	/**
	 * Called from VideoUploadTask after a successful upload; it closes the upload dialog and then
	 * records the URL on the item.
	 */
	private void uploaded(String videoUrl) {
		try {
			loadingDialog.cancel();
			updateProVideo(videoUrl);
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Posts the item id and the video URL to /app/updateitemvideo on a new thread; the reply goes
	 * to uploadVideoHandler, which ends the chain either way.
	 */
	private void updateProVideo(final String videoUrl) {
		try {
			new Thread() {
				public void run() {
					Looper.prepare();
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("pro_id", proEditState.getProId());
					map.put("video_url", videoUrl);
					
					RequestWS wsReq = new RequestWS();
					String resp = wsReq.request(context, map, LesConst.WEB_SERVICE_ROOT + "/app/updateitemvideo");
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					uploadVideoHandler.sendMessage(msg);
					Looper.myLooper().quitSafely();
					
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Callers check that a video exists before calling. A video longer than 15 * 1000 = 15000
     * shows a toast and stops; nothing then opens the final page.
     */
    protected void uploadVideoRunnable() {
    	// 检查视频时长
		if (15 * 1000 < proEditState.getVideo().getDuration()) {
			Toast.makeText(context, getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
			return;
		}
		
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
	 * Shows the upload dialog and starts VideoUploadTask with the video's path plus the trailing
	 * "0" that doInBackground skips.
	 */
	private void uploadVideo() {
		try {
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.VIDEO_UPLOADING));
			loadingDialog.show();
			
			VideoUploadTask task = new VideoUploadTask();
			MyVideoBean videoItem = proEditState.getVideo();
			if (videoItem != null)
				task.execute(videoItem.getPath(), "0");
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
			loadingDialog.cancel();
		}
	}
	
	/**
	 * Sends the video file with a session id; the same id is used by uploadProgress to ask for
	 * progress.
	 */
	private class VideoUploadTask extends AsyncTask<String, Void , String> {
		
		private List <String> resultSet = new ArrayList<String>();
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... selections) {
			List<File> files = new ArrayList<File>();
			
			int i = 0;
			int j = selections.length;
			// Stops one short of the end so the trailing "0" from uploadVideo is never treated as
			// a path; paths that are not files are dropped.
			while (i < j - 1) {
				String path = selections[i++];
				File file = new File(path);
				if (file.isFile())
					files.add(file);
			}
			
			Map<String, String> params = new HashMap<String, String>();
			
			// The session id is generated once and kept in the draft, so a retry reuses it; it is
			// sent both as a form field and in the query string.
			String sessionId = proEditState.getSessionId();
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId(); // 自动生成session id
				proEditState.setSessionId(sessionId);
			}
			params.put("session_id", sessionId);
			
			addLoggedUser(params);
			MessageHelper helper = new MessageHelper(context);
			String resp = helper.sendParamsPosts(
					LesConst.WEB_SERVICE_ROOT + "/app/uploaditemvideo?session_id=" + sessionId, 
					files, 
					params, 
					resultSet);
			return resp;
		}
		
		@Override
		protected void onPostExecute(String resp) {
			// "0" means success. The first result entry, decoded from UTF-8, is the video URL, and
			// it is stored in both the saved draft and the live draft before uploaded runs.
			if ("0".equals(resp)) { // 视频上传成功
				String videoUrl = null;
				if (resultSet.size() > 0) {
					videoUrl = resultSet.get(0);
					videoUrl = Utils.decodeUTF8(videoUrl, "");
				}
				proEditStateSaved.setVideoUrl(videoUrl);
				proEditState.setVideoUrl(videoUrl);
				uploaded(videoUrl);
			} else { // 视频上传失败
				Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
			}
		}
	}
	
	/**
	 * Asks UploadProgressWS for the progress of the draft's session and passes the wrapped reply
	 * to uploadProgressHandler.
	 */
	private void uploadProgress() {
		try {
			// 开始查询上传视频进度
			String sessionId = proEditState.getSessionId();
			UploadProgressWS ws = new UploadProgressWS();
			String resp = ws.request(context, sessionId);
			
			Message msg = new Message();
			MsgWrapper.wrap(resp, msg);
			uploadProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Polls uploadProgress on one background thread, starting at once and repeating every 2000 ms;
	 * exceptions inside a run are swallowed so the schedule keeps going.
	 */
	public void schedule() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					uploadProgress();
				} catch (Exception e) {}
			}
		}, 0, 2000, TimeUnit.MILLISECONDS);
	}
	
	@Override
	protected void onResume() {
		// Other setting screens may have changed the draft while this page was hidden, so the
		// time, trade and category rows are refreshed on every return.
		super.onResume();
		fillTradeSet();
		if (Utils.isNullOrEmpty(proEditState.getCats())) {
			icatsArrView.setVisibility(View.VISIBLE);
			icatsChkView.setVisibility(View.GONE);
			icatsChkView.setText("");
		} else {
			icatsArrView.setVisibility(View.GONE);
			icatsChkView.setVisibility(View.VISIBLE);
			icatsChkView.setText(proEditState.getCatsName());
		}
	}
	
	/**
	 * 获取分类数据
	 * @param msg 用于返回结果的消息
	 */
	private void pullCatsData(Message msg) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// The category request is limited to this app's mode, AppConst.APP_ID.
			map.put("mode", AppConst.APP_ID + "");
			
			RequestWS wsReq = new RequestWS();
			String resp = wsReq.request(context, map, LesConst.WEB_SERVICE_ROOT + "/navcategories");
			
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built once and reused, like the media dialogs; the tag grid is rebuilt on every opening so
	 * it matches the draft's current tags.
	 */
	private void popupTaggingWindow() {
		LayoutInflater inflater = LayoutInflater.from(context);
        View taggingView = inflater.inflate(R.layout.common_tagging_view, null);
        
        if (taggingWindow == null) {
        	taggingWindow = new TransparentDialog(context, taggingView);
        	
        	// 确认添加
        	TextView addTagBtn = (TextView) taggingView.findViewById(R.id.addTagBtn);
        	addTagBtn.setOnClickListener(activityListener);
        	
        	// 确认关闭弹框事件
        	LinearLayout closePopupItemWrapperView = (LinearLayout) taggingView.findViewById(R.id.closePopupItemWrapper);
        	closePopupItemWrapperView.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				taggingWindow.dismiss();
    			}
    		});
        } else {
        	taggingWindow.dismiss();
        }
        
		fillTagsDataSet();
		
        Window window = taggingWindow.getWindow();
        window.setWindowAnimations(R.style.share_animation); // 添加动画
        
        taggingWindow.show();
	}
	
	/**
	 * Splits the draft's tags on spaces and makes one entry per tag, using the text as both id and
	 * title. The adapter gets activityListener, so its remove buttons reach the removeTag branch.
	 * The window must already exist, which its callers ensure.
	 */
	private void fillTagsDataSet() {
		JSONArray tagEntries = new JSONArray();
		try {
			String tagsStr = proEditState.getTags();
			if (!Utils.isNullOrEmpty(tagsStr)) {
				String[] tags = tagsStr.split(" ");
				for (String tag : tags) {
					JSONObject tagEntry = new JSONObject();
					tagEntry.put("id", tag);
					tagEntry.put("title", tag);
					tagEntries.put(tagEntry);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		GridView listView = (GridView) taggingWindow.findViewById(R.id.listItemsBox);
		adapter = new TagAdapter(context, R.layout.tag_item, tagEntries, activityListener, true, false); // 把标签以adapter更新显示
		listView.setAdapter(adapter);
	}
	
	/**
	 * At 100 percent the parent's second child, if present, is emptied. Activity.setProgress
	 * expects 0 to 10000, so the WebView's 0 to 100 is scaled by 100; for example 45 becomes 4500.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				FrameLayout parent = (FrameLayout) view.getParent();
				FrameLayout child = (FrameLayout) parent.getChildAt(1);
				if (child != null)
					child.removeAllViews();
			}
			AddProductActivity.this.setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}
	
 	/**
 	 * Uploads one batch of photos for the item id set through setProId. On success the first
 	 * result entry holds the photo ids, which updateProPhotos attaches to the item together with
 	 * the description.
 	 */
 	private class PhotoUploadTask extends AsyncTask<String, Void , String> {
 		
 		private List <String> resultSet = new ArrayList<String>();
 		
 		private String shId = null;
 		private String detail = null;
 		
 		public void setProId(String shId) {
 			this.shId = shId;
 		}
 		
 		public void setDetail(String detail) {
 			this.detail = detail;
 		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... selections) {
			List<File> files = new ArrayList<File>();
			
			int i = 0;
			int j = selections.length;
			// As in VideoUploadTask, the last argument is the "0" marker, so only the earlier
			// entries that are real files are sent.
			while (i < j - 1) {
				String path = selections[i++];
				File file = new File(path);
				if (file.isFile())
					files.add(file);
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("pro_id", shId);
			addLoggedUser(params);
			MessageHelper helper = new MessageHelper(context);
			String resp = helper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/app/uploaditemphotos", files, params, resultSet);
			return resp;
		}
		
		@Override
		protected void onPostExecute(String resp) {
			if ("0".equals(resp)) { // 图片上传成功
				String proPhotoIds = null;
				
				if (resultSet.size() > 0)
					proPhotoIds = resultSet.get(0);
				
				updateProPhotos(shId, detail, proPhotoIds); // 添加到已有的Photo上
			} else { // 图片上传失败
				// A failed upload counts the batch as done: the count drops, and at 0 the dialog
				// closes and the saved draft is cleared.
				Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				int count = proEditStateSaved.getUploadingCount() - 1; // 上传计数减一
				proEditStateSaved.setUploadingCount(count);
				if (count <= 0) {
					if (loadingDialog != null) {
						loadingDialog.cancel();
						proEditStateSaved.clear(); // 清空已添加商品信息和图片信息
					}
				}
			}
		}
	}
}
