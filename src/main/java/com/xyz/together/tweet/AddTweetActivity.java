/*
 * Drives the screen for writing or editing a post, where the content type (tweet, feed or event)
 * decides which rows show. Every form value lives in the shared tweetEditState object, so
 * saveItemEditState copies fields into it before any sub-screen opens, and onCreate and onResume
 * read them back. Saving runs as a chain of worker threads and handlers. submitItem posts the base
 * fields and postHandler takes the new item id. Photos then go up in one PhotoUploadTask whose
 * returned ids updateItemPhotos attaches, the video follows through VideoUploadTask and
 * updateItemVideo, and goToAddedPage opens the result screen at the end. Category, circle and
 * profile data are fetched on background threads and handed back through their own handlers to
 * fill pop-up pickers.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.adapter.TagColAdapter;
import com.xyz.adapter.TagGridAdapter;
import com.xyz.adapter.holder.TagListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.TweetEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.tag.MyTagsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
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
import org.json.JSONException;
import org.json.JSONObject;

public class AddTweetActivity extends ActivityBase {
	
	/**
	 * Kept as a field so inner listeners, threads and tasks can pass the activity as a Context
	 * without writing AddTweetActivity.this.
	 */
	private final Context context = this;
	
	// Photo
	private static final int TAKE_PHOTO_REQUEST = 1;
	private static final int TAKE_VIDEO_REQUEST = 2;
	/**
	 * Static, so it is measured once, on the first onCreate in the process, and reused by later
	 * instances; zero means it has not been measured yet.
	 */
	private static int windowWidth;
	/**
	 * Set by createImageFile before the camera returns; onActivityResult writes the captured JPEG
	 * to this path, or deletes the file on cancel.
	 */
	private String currentPhotoPath;
	private String currentVideoPath;
	public Dialog loadingDialog;
	private TransparentDialog insertPhotoDialogView;
	private TransparentDialog insertVideoDialogView;
	private CommonDialog photoComfirmDialogView;
	private Bitmap myBitmap;
	private byte[] mContent;
	private Handler uploadPhotosHandler;
	private Handler uploadVideoHandler;
	/**
	 * Id the server returns for the saved post. goToAddedPage and updateItemVideo both send it, so
	 * postHandler must set it first.
	 */
	private String itemIdNew;
	private Handler uploadProgressHandler;
	private ScheduledExecutorService scheduler;
	/**
	 * Points at the object held by AppConst, so every screen opened from here edits the same
	 * state, and the form survives being rebuilt.
	 */
	private TweetEditState tweetEditState = AppConst.tweetEditState;
	protected CommonDialog addSkillConfirmDialogView;
	private Handler postHandler;
	/**
	 * Taken from the edit state first, and from the intent extras only when the state holds none.
	 */
	private String bizId = null;
	/**
	 * A non-null value puts the screen in edit mode, which fetches the existing item in onCreate
	 * and sends item_id on submit.
	 */
	private String itemId = null;
	private TextView pageTitleView;
	private LinearLayout titleBoxWrapperView;
	private LinearLayout tagsWrapperView;
	private GridView photosInsertedBoxView;
	private FrameLayout videosInsertedBoxView;
	private ImageView videoItemView;
	private String circleId = null;
	private String circleName = null;
	private String ptitle = null;
	// All Cats
	private CommonDialog catsBoxDialogView;
	private Handler catsHandler;
	private EditText catInpView;
	/**
	 * The categories that Utils.filterModeCats keeps for AppConst.APP_ID; popCatsPicker fetches
	 * again while this is null or empty.
	 */
	JSONArray catsJSONArray = null;
	// All Circles
	private RelativeLayout locBoxView;
	private TextView locSetView;
	private ImageView locChkView;
	private RelativeLayout moreInfoBoxView;
	private ImageView moreInfoChkView;
	private RelativeLayout priceBoxView;
	private TextView priceChkView;
	private RelativeLayout circleBoxView;
	private TextView circleChkView;
	/**
	 * Raw circle list text from the server; circlesJSONArray is parsed from it.
	 */
	String circleInfoSet = null;
	JSONArray circlesJSONArray = null;
	private Handler circlesHandler;
	// Profile
	private Handler respProfileHandler;
	JSONObject profileInfo = null;
	/**
	 * Filled by displayUserInfo from the profile reply; fillTagsDataSet replaces it with a list
	 * whose tags carry a pick flag.
	 */
	JSONArray myOutboundSkills = null;
	JSONArray myInboundSkills = null;
	boolean showSkillsPop = false;
	String showSkillsType = "outbound";
	JSONArray outboundSkillsPicked = new JSONArray();
	JSONArray inboundSkillsPicked = new JSONArray();
	private LinearLayout pickOutboundTagView;
	private LinearLayout outboundTagItemsBoxView;
	private LinearLayout pickInboundTagView;
	private LinearLayout inboundTagItemsBoxView;
	// Post Info
	private EditText titleInpView;
	private EditText descInpView;
	private ImageView itemNewIconView;
	private LinearLayout itemNewBoxView;
	private RadioGroup itemTypeBoxView;
	private RadioButton itemTypeSellView;
	private RadioButton itemTypeAuctionView;
	private RadioButton itemTypeFreeView;
	private RadioButton itemTypeBuyView;
	// Photos
	private LinearLayout photoInsertsBoxView;
	private LinearLayout videoInsertsBoxView;
	// Actions
	private ImageView backBtnView;
	private TextView saveBtnView;
	private ImageView reloadBtnView;
	
	//****************************************************
	//                 Handlers
	//****************************************************
	private Handler respHandler;

	/**
	 * Single click handler for the form, its dialogs and its tag chips, dispatching on view id.
	 * Most branches call saveItemEditState before starting another activity, so the typed title,
	 * description and category reach the shared state that the next screen and the rebuilt form
	 * read.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(R.id.backBtn == id){
				saveItemEditState();
				back();
			}else if(R.id.catInp == id){
				// catsHandler caches the raw category list in catInfoSet, so only the first tap
				// goes to the server.
				if(Utils.isNullOrEmpty(catInfoSet)){
					pullCats();
				}else{
					parseNavCatsDataStr(catInfoSet, catId, null, null);
				}
			}else if(R.id.circleBox == id){
				popCirclesPicker();
			}else if(R.id.closePopupInnerWrapper == id){
				catsBoxDialogView.cancel();
			}else if(R.id.photoInsertsBox == id){
				popupInsertPicDialog();
			}else if(R.id.pic == id){
				insertPhotoDialogView.cancel();
				saveItemEditState();
				Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
				startActivity(intent);
			}else if(R.id.camera == id){
				insertPhotoDialogView.cancel();
				saveItemEditState();
				// Camera capture is refused once the state holds TweetEditState.MAX_PHOTO_COUNT
				// photos; the album branch above has no such check here.
				if(tweetEditState.getPhotoCount() < TweetEditState.MAX_PHOTO_COUNT){
					takePhoto();
				}else{
					Toast.makeText(context,
							getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
				}
			}else if(R.id.child_image == id){
				saveItemEditState();
				// Each grid cell carries its position as a tag, and that position goes to the
				// gallery screen as pos together with item_id.
				String picTag = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("pos", picTag);
				bundle.putString("item_id", itemId);
				Intent intent = new Intent(context, EditItemPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else if(R.id.videoInsertsBox == id){
				popupInsertVideoDialog();
			}else if(R.id.albumVideo == id){
				insertVideoDialogView.cancel();
				saveItemEditState();
				Intent intent = new Intent(context, VideoUploadDirsActivity.class);
				startActivity(intent);
			}else if(R.id.cameraVideo == id){
				insertVideoDialogView.cancel();
				saveItemEditState();
				// Only one video is allowed, so the camera opens only while the state holds none.
				if(tweetEditState.getVideo() == null){
					takeVideo();
				}else{
					Toast.makeText(context,
							getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
				}
			}else if(R.id.linkVideo == id){
				insertVideoDialogView.cancel();
				saveItemEditState();
				Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
				startActivity(intent);
			}else if(R.id.videoItem == id){
				saveItemEditState();
				Intent intent = new Intent(context, EditItemVideoGalleryActivity.class);
				startActivity(intent);
			}else if(R.id.saveBtn == id){
				saveItemEditState();
				// Nothing is sent unless validateItem passes; on failure it shows its own message
				// and focuses the field that failed.
				if(validateItem()){
					submitItem();
				}
			}else if(R.id.moreInfoBox == id){
				saveItemEditState();
				Intent intent = new Intent(context, ItemConditionsSetActivity.class);
				startActivity(intent);
			}else if(R.id.priceBox == id){
				saveItemEditState();
				Intent intent = new Intent(context, ItemPricesSetActivity.class);
				startActivity(intent);
			}else if(R.id.icatsBox == id){
				popCatsPicker();
			}else if(R.id.pickOutboundTag == id || R.id.pickInboundTag == id){
				// Both pick buttons share this branch; the button's tag names the tag type,
				// outbound or inbound, that the picker will work on.
				tagType = (String) v.getTag();
				popTagsPicker();
			}else if(R.id.tagItem == id){
				// Tapping a chip in a row toggles it in the picked list, but only once the tagging
				// window exists. The tag type comes from the row that holds the chip. Example:
				// with [a, b] picked, tapping b gives [a]. A tag that is not found is appended,
				// but when the picked list is empty the result stays empty.
				if(taggingWindow != null){
					try{
						tagType = v.getParent() == outboundTagItemsBoxView ? AppConst.OUTBOUND : AppConst.INBOUND;
						JSONObject tag = (JSONObject) v.getTag();
						String tagName = tag.getString("title");
						JSONArray itemObjectsArrOut = new JSONArray();
						JSONArray itemObjectsArr = null;
						if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)){
							itemObjectsArr = tweetEditState.getOutboundSkills();
						}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)){
							itemObjectsArr = tweetEditState.getInboundSkills();
						}
						if(itemObjectsArr != null && itemObjectsArr.length() > 0){
							boolean found = false;
							for(int i=0;i < itemObjectsArr.length();i++){
								JSONObject obj = itemObjectsArr.getJSONObject(i);
								// Matching is by exact name, because picked entries store the
								// tag's title under name.
								if(tagName.equals(obj.getString("name"))){
									found = true;
								}else{
									itemObjectsArrOut.put(obj);
								}
							}
							if(!found){
								tag.put("name", tagName);
								itemObjectsArrOut.put(tag);
							}
						}
						if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)){
							tweetEditState.setOutboundSkills(itemObjectsArrOut);
							// Redraws the chip row and the picker list from the new picks.
							fillTagsDataSet(myOutboundSkills);
						}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)){
							tweetEditState.setInboundSkills(itemObjectsArrOut);
							fillTagsDataSet(myInboundSkills);
						}
					}catch(Exception e){
						
					}
				}
			}else if(R.id.locBox == id){
				saveItemEditState();
				Intent intent = new Intent(context, ItemLocSetActivity.class);
				startActivity(intent);
			}else if(R.id.addNewTag == id || R.id.addMoreTag == id){
				saveItemEditState();
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", tagType);
				Intent intent = new Intent(context, MyTagsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else if(R.id.actCancel == id){
				// In the no-photo prompt the cancel button is labelled continue submit, so it
				// posts without photos.
				submitItem();
				photoComfirmDialogView.cancel();
			}else if(R.id.actConfirm == id){
				// The confirm button is labelled add photos and reopens the photo insert choices.
				photoComfirmDialogView.cancel();
				popupInsertPicDialog();
			}
		}
	};
	
	/**
	 * Answers the permission prompt from popupConfirmWindow. Confirming asks for the camera and
	 * both storage permissions in one request, with request code 0.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.actCancel == v.getId()){
				confirmDialogView.dismiss();
			}else if(R.id.actConfirm == v.getId()){
				confirmDialogView.dismiss();
				ActivityCompat.requestPermissions(AddTweetActivity.this,
						new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			}
		}
	};

	/**
	 * Copies the values held only in views (title, description), plus the ids and the category,
	 * into the shared state. Item type, the new flag, circles and tags are written to the state as
	 * they change, so they need no copy here.
	 */
	private void saveItemEditState(){
		tweetEditState.setBizId(bizId);
		tweetEditState.setItemId(itemId);
		String tempStr = titleInpView.getText().toString();
		tweetEditState.setTitle(tempStr);
		tempStr = descInpView.getText().toString();
		tweetEditState.setDetail(tempStr);
		tweetEditState.setCats(catId);
		tweetEditState.setCatsName(catName);
	}
	
	private void selectRadioBtn(){
		// The checked button's tag is the item-type value that is kept, and onCreate matches the
		// same tags to restore the choice.
		RadioButton radioboxbtn = (RadioButton) findViewById((itemTypeBoxView.getCheckedRadioButtonId()));
		String itemType = (String) radioboxbtn.getTag();
		tweetEditState.setItemType(itemType);
	}
	
	/**
	 * Shows rows by content type. Event shows title and circle, tweet shows circle only, and feed
	 * or any other value hides both. Every branch hides the tag wrapper. The price and more-info
	 * rows are hidden only for tweet. displayItemInfo calls this again once the loaded item's type
	 * is known.
	 */
	private void fitContentTypeViews(){
		String contentType = tweetEditState.getContentType();
		if(AppConst.EVENT.equalsIgnoreCase(contentType)){
			pageTitleView.setText(getResources().getString(R.string.post_event));
			titleBoxWrapperView.setVisibility(View.VISIBLE);
			tagsWrapperView.setVisibility(View.GONE);
			circleBoxView.setVisibility(View.VISIBLE);
		}else if(AppConst.FEED.equalsIgnoreCase(contentType)){
			pageTitleView.setText(getResources().getString(R.string.post_feed));
			titleBoxWrapperView.setVisibility(View.GONE);
			tagsWrapperView.setVisibility(View.GONE);
			circleBoxView.setVisibility(View.GONE);
		}else if("tweet".equalsIgnoreCase(contentType)){
			pageTitleView.setText(getResources().getString(R.string.post_tweet));
			titleBoxWrapperView.setVisibility(View.GONE);
			tagsWrapperView.setVisibility(View.GONE);
			circleBoxView.setVisibility(View.VISIBLE);
		}else{
			titleBoxWrapperView.setVisibility(View.GONE);
			tagsWrapperView.setVisibility(View.GONE);
			circleBoxView.setVisibility(View.GONE);
		}	
		
		updatePageViews();
		
		// Hide conditions set tag in tweet mode
		if("tweet".equalsIgnoreCase(contentType)){
			moreInfoBoxView.setVisibility(View.GONE);
			priceBoxView.setVisibility(View.GONE);
		}else{
			moreInfoBoxView.setVisibility(View.VISIBLE);
			priceBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tweet);
		
		// Get the Intent that started this activity and extract the string
		Intent intent = getIntent();	
		// Ids in the state win over the intent, so coming back from a sub-screen keeps editing the
		// same item. Circle extras, by contrast, overwrite the state whenever they are non-empty.
		if(intent != null) {
			bizId = tweetEditState.getBizId();
			if(bizId == null){
				bizId = intent.getStringExtra("biz_id");
			}
			itemId = tweetEditState.getItemId();
			if(itemId == null){
				itemId = intent.getStringExtra("item_id");
			}
			circleId = intent.getStringExtra("circle_id");
			if(!Utils.isNullOrEmpty(circleId)){
				tweetEditState.setCircleId(circleId);
			}
			circleName = intent.getStringExtra("circle_name");
			if(!Utils.isNullOrEmpty(circleName)){
				tweetEditState.setCircleName(circleName);
			}
			ptitle = intent.getStringExtra("ptitle");
		}
		if(windowWidth == 0){
			windowWidth = Utils.getWindowWidth(this);
		}
		
		// Top bar
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		if(!Utils.isNullOrEmpty(ptitle)) {
			// A passed ptitle gets the finding string as a prefix; fitContentTypeViews may later
			// replace this title for event, feed or tweet.
			pageTitleView.setText(getString(R.string.finding) + ptitle);
		}
		reloadBtnView = (ImageView) findViewById(R.id.reloadBtn);
		reloadBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		// ADS
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		// The close-ad button uses rootActivityListener rather than activityListener.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		titleBoxWrapperView = (LinearLayout) findViewById(R.id.titleBoxWrapper);
		titleInpView = (EditText) findViewById(R.id.titleInp);
		titleInpView.setText(tweetEditState.getTitle());
		
		// Tags pick & selected tags list
		tagsWrapperView = (LinearLayout) findViewById(R.id.tagsWrapper);
		pickOutboundTagView = (LinearLayout) findViewById(R.id.pickOutboundTag);
		pickOutboundTagView.setOnClickListener(activityListener);
		outboundTagItemsBoxView = (LinearLayout) findViewById(R.id.outboundTagItemsBox);		
		pickInboundTagView = (LinearLayout) findViewById(R.id.pickInboundTag);
		pickInboundTagView.setOnClickListener(activityListener);
		inboundTagItemsBoxView = (LinearLayout) findViewById(R.id.inboundTagItemsBox);
		
		descInpView = (EditText) findViewById(R.id.descInp);	
		descInpView.setText(tweetEditState.getDetail());
		catInpView = (EditText) findViewById(R.id.catInp);
		// The category field is not focusable, so a tap runs the click branch that opens the
		// picker instead of raising the keyboard.
		catInpView.setFocusable(false);
		catInpView.setFocusableInTouchMode(false);
		catInpView.setOnClickListener(activityListener);
		catId = tweetEditState.getCats();
		catName = tweetEditState.getCatsName();
		if(!Utils.isNullOrEmpty(catName)){
			catInpView.setText(catName);
		}	
		photoInsertsBoxView = (LinearLayout) findViewById(R.id.photoInsertsBox);
		photoInsertsBoxView.setOnClickListener(activityListener);
		videoInsertsBoxView = (LinearLayout) findViewById(R.id.videoInsertsBox);
		videoInsertsBoxView.setOnClickListener(activityListener);
		photosInsertedBoxView = (GridView) findViewById(R.id.photosInsertedBox);
		videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);
		videoItemView = (ImageView) findViewById(R.id.videoItem);
		videoItemView.setOnClickListener(activityListener);
		moreInfoBoxView = (RelativeLayout) findViewById(R.id.moreInfoBox);
		moreInfoBoxView.setOnClickListener(activityListener);
		moreInfoChkView = (ImageView) findViewById(R.id.moreInfoChk);
		locBoxView = (RelativeLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locSetView = (TextView) findViewById(R.id.locSet);
		locChkView = (ImageView) findViewById(R.id.locChk);	
		// A stored province id is the sign that a location was picked.
		if(!Utils.isNullOrEmpty(tweetEditState.getProvinceId())){
			locSetView.setText(getResources().getString(R.string.community_loc_info_picked));
			locChkView.setImageResource(R.drawable.chk);
		}		
		// Circle Choice
		circleBoxView = (RelativeLayout) findViewById(R.id.circleBox);
		circleBoxView.setOnClickListener(activityListener);
		circleChkView = (TextView) findViewById(R.id.circleChk);
		if(!Utils.isNullOrEmpty(tweetEditState.getCircleId())){
			circleChkView.setText(tweetEditState.getCircleName());
		}
		// Item New
		itemNewBoxView = (LinearLayout) findViewById(R.id.itemNewBox);
		itemNewIconView = (ImageView) findViewById(R.id.itemNewIcon);
		// An itemNew of 0 shows the unpicked icon and leaves the box's tag as the layout sets it.
		// Any other value shows the picked icon and tags the box 1, which the toggle below reads.
		if(tweetEditState.getItemNew() == 0){
			itemNewIconView.setImageResource(R.drawable.border_unpicked);
		}else{
			itemNewIconView.setImageResource(R.drawable.border_picked);
			itemNewBoxView.setTag("1");
		}	
		itemNewBoxView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A missing or non-numeric tag counts as 0. Each tap flips both the tag and the
				// state: a tag of 0 gives the picked icon, state 1 and tag 1, and the next tap
				// reverses all three.
				int v_tag = Utils.toIntValue(v.getTag(), 0);
				if(v_tag == 0){
					itemNewIconView.setImageResource(R.drawable.border_picked);
					tweetEditState.setItemNew(1);
					v.setTag("1");
				}else{
					itemNewIconView.setImageResource(R.drawable.border_unpicked);
					tweetEditState.setItemNew(0);
					v.setTag("0");
				}
			}
		});
		itemTypeBoxView = (RadioGroup) findViewById(R.id.itemTypeBox);
		// Item Type
		itemTypeSellView = (RadioButton) findViewById(R.id.itemTypeSell);
		itemTypeSellView.setButtonDrawable(R.drawable.radio_item);	
		// Each button is checked when its tag equals the stored item type. This runs before the
		// change listener is attached, so restoring a choice does not write it back.
		if(Utils.toStringValue(itemTypeSellView.getTag()).equals(tweetEditState.getItemType())){
			itemTypeSellView.setChecked(true);
		}
		itemTypeAuctionView = (RadioButton) findViewById(R.id.itemTypeAuction);
		itemTypeAuctionView.setButtonDrawable(R.drawable.radio_item);
		if(Utils.toStringValue(itemTypeAuctionView.getTag()).equals(tweetEditState.getItemType())){
			itemTypeAuctionView.setChecked(true);
		}	
		itemTypeFreeView = (RadioButton) findViewById(R.id.itemTypeFree);
		itemTypeFreeView.setButtonDrawable(R.drawable.radio_item);
		if(Utils.toStringValue(itemTypeFreeView.getTag()).equals(tweetEditState.getItemType())){
			itemTypeFreeView.setChecked(true);
		}
		itemTypeBuyView = (RadioButton) findViewById(R.id.itemTypeBuy);
		itemTypeBuyView.setButtonDrawable(R.drawable.radio_item);	
		if(Utils.toStringValue(itemTypeBuyView.getTag()).equals(tweetEditState.getItemType())){
			itemTypeBuyView.setChecked(true);
		}
		itemTypeBoxView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {   
            @Override   
            public void onCheckedChanged(RadioGroup arg0, int arg1) {   
            	// Stores the newly checked type straight away, so saveItemEditState does not need
            	// to read the radio group.
            	selectRadioBtn();
            }
        });
		priceBoxView = (RelativeLayout) findViewById(R.id.priceBox);
		priceBoxView.setOnClickListener(activityListener);
		priceChkView = (TextView) findViewById(R.id.priceChk);
		// Non-empty prices mark the price row as filled.
		if(!Utils.isNullOrEmpty(tweetEditState.getPrices())) {
			priceChkView.setVisibility(View.VISIBLE);
			priceChkView.setText(getResources().getString(R.string.filled));
		}

				
		// Show photos and video already inserted
		listPhotos(tweetEditState.getTotalPhotos());		
		listPhotos(tweetEditState.getItemPhotosUploaded());	
		MyVideoBean video = tweetEditState.getVideo();
		
		if(video != null){
			// Glide draws a frame from the local video path as the preview.
			String videoPath = video == null ? null : video.getPath();
			if(!Utils.isNullOrEmpty(videoPath)){
				Glide.with(this)
						.load(videoPath)
						.into(videoItemView);
				videosInsertedBoxView.setVisibility(View.VISIBLE);
			}
		}
		
		fitContentTypeViews();
		
		// Whether to show tips to add tags
		new PullProfileThread().start();
		// Receives the profile reply from PullProfileThread. A YES result with user_info goes to
		// displayUserInfo; anything else is dropped.
		respProfileHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES){
						String results = data.getString("user_info");
						if(!Utils.isNullOrEmpty(results)){
							displayUserInfo(results);	
						}
					}
				}catch(Exception e){
					
				}
			}
		};
		
		// For Case Edit Mode
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try
				{
					loadingDialog.dismiss();	
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						displayItemInfo(data);
					}else{
						String logged_in = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(logged_in))	{
							Bundle bundle = new Bundle();	
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);	
							startActivity(intent);
							return;
						}	
						String error404 = data.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(error404))	{
							Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
							return;
						}				
						String error500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error500))	{
							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), 
										Toast.LENGTH_SHORT).show();	
					}
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), 
										Toast.LENGTH_SHORT).show();	
				}
			}
		};
		// Only edit mode fetches the existing item; respHandler closes this loading dialog when
		// the reply comes.
		if(itemId != null){
			new PullThread().start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
			loadingDialog.show();
		}
	
		
		// All Cats
		catsHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try
				{
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						catInfoSet = data.getString(AppConst.RESULT_LIST);
						try{
							catsJSONArray = new JSONArray();
							Utils.filterModeCats(new JSONArray(catInfoSet),catsJSONArray,AppConst.APP_ID);
						}catch(Exception e){
							
						}
						parseNavCatsDataStr(catInfoSet, catId, AppConst.APP_ID, null);
					}else{
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), 
											Toast.LENGTH_SHORT).show();	
					}
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), 
										Toast.LENGTH_SHORT).show();	
				}
			}
		};
		// A reply that fails to parse leaves circlesJSONArray as it was. parseNavCirclesData then
		// shows the no-results box when that list is null or empty.
		circlesHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try
				{
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES) {
						circleInfoSet = data.getString(AppConst.RESULT_LIST);
						try{
							circlesJSONArray = new JSONArray(circleInfoSet);
						}catch(Exception e){
							
						}
						parseNavCirclesData();
					}else{
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), 
											Toast.LENGTH_SHORT).show();	
					}
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), 
										Toast.LENGTH_SHORT).show();	
				}
			}
		};
	
		// For posting
		postHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try
				{
					if(loadingDialog != null){
						loadingDialog.cancel();
					}
					saveBtnView.setEnabled(true);
					int result = msg.what;
					Bundle data = msg.getData();
					if(result == LesConst.YES)
					{
						// Get new saved item id
						itemIdNew = data.getString(LesConst.ITEM_ID);
						if(Utils.isNullOrEmpty(itemIdNew)){
							Toast.makeText(context,
									getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
						}else{
							tweetEditState.setItemId(itemIdNew);
							// Reset AddPro for the photos updating
							tweetEditState.setAddPro(LesConst.YES);
							tweetEditStateSaved = tweetEditState;
							Toast.makeText(context,
									getResources().getString(R.string.BASE_INFO_POSTED), Toast.LENGTH_SHORT).show();
							// With neither photos nor video the post is complete. With zero photos
							// and a video, uploadPhotos is skipped and the video upload starts
							// directly.
							if(tweetEditState.getTotalPhotos().size() == 0
									&& tweetEditState.getVideo() == null){
								goToAddedPage();
							}else{
								if(tweetEditStateSaved.getPhotoCount() > 0){
									uploadPhotos();
								}else if(tweetEditStateSaved.getVideo() != null){
									uploadVideoRunnable();
								}
							}
						}
					}else{
						String logged_in = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(logged_in))	{
							String tip = getResources().getString(R.string.SESSION_INVALID);
							popupLoginWindow(tip);
							return;
						}else{
							Toast.makeText(context,
									getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
						}
					}
				}catch(Exception e){
					Toast.makeText(context,
							getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Upload Photos
		uploadPhotosHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try
				{
					if(loadingDialog != null){
						loadingDialog.cancel();
					}
					int result = msg.what;
					if(result == LesConst.YES)
					{
						int uploadingCount = tweetEditStateSaved.getUploadingCount();
						uploadingCount = uploadingCount - 1;
						if(uploadingCount < 0){
							uploadingCount = 0;
						}
						tweetEditStateSaved.setUploadingCount(uploadingCount);
						if(uploadingCount <= 0){
							Toast.makeText(context,
									getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();
							if(tweetEditStateSaved.getVideo() != null){
								uploadVideoRunnable();
							}else{
								goToAddedPage();
							}
						}
					}else{
						// A failed batch also decrements the count, without the clamp. At zero or
						// below it only closes the dialog, so the flow stays on this screen.
						Toast.makeText(context,
								getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
						int uploadingCount = tweetEditStateSaved.getUploadingCount();
						uploadingCount = uploadingCount - 1;
						tweetEditStateSaved.setUploadingCount(uploadingCount);
						if(uploadingCount <= 0){
							if(loadingDialog != null) {
								loadingDialog.cancel();
							}
						}
					}
				}catch(Exception e){
					Toast.makeText(context,
							getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					int uploadingCount = tweetEditStateSaved.getUploadingCount();
					uploadingCount = uploadingCount - 1;
					tweetEditStateSaved.setUploadingCount(uploadingCount);
					if(uploadingCount <= 0){
						if(loadingDialog != null) {
							loadingDialog.cancel();
						}
					}
				}
			}
		};	
		// Upload Videos
		uploadVideoHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try
				{
					int result = msg.what;
					if(result == LesConst.YES) {
						Toast.makeText(context,
								getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT).show();
						goToAddedPage();
					}else{
						Toast.makeText(context,
								getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
						goToAddedPage();
					}
				}catch(Exception e){
					Toast.makeText(context,
							getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					goToAddedPage();
				}

			}
		};
		// Track Upload Progress
		uploadProgressHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try
				{
					int result = msg.what;
					if(result == LesConst.YES) {
						Bundle data = msg.getData();
						String results = data.getString("progress_obj");
						if(loadingDialog != null && results != null){
							new JSONObject(results);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		};
	}
	
	/**
	 * Starts the photo batch only when no batch is open (count 0) and AddPro is YES, which
	 * postHandler sets after the base post. All photos go in one task, so the count becomes 1.
	 * With no photos the saved state is cleared and the count is set back to 0.
	 */
	private void uploadPhotos(){
		if(tweetEditStateSaved != null){
			int uploadingCount = tweetEditStateSaved.getUploadingCount();
			if(uploadingCount == 0 && tweetEditStateSaved.getAddPro() == LesConst.YES) {
				uploadingCount = 0;
				if(tweetEditStateSaved.getPhotoCount() > 0){
					// Update the current uploading count
					uploadingCount = 1;
					uploadPhotosRunnable(tweetEditStateSaved.getItemId(),tweetEditStateSaved.getDetail());
					// Show the loading dialog anytime when pic uploading started
					if(!tweetEditStateSaved.isPicUploadingDialogShowed()){
						loadingDialog = createLoadingDialog(context, getResources().getString(R.string.PIC_UPLOADING));
						loadingDialog.show();		
					}
				}else{
					tweetEditStateSaved.clear();
				}
				tweetEditStateSaved.setUploadingCount(uploadingCount);
			}
		}
	}
	
	/**
	 * Starts the upload on a new thread with a prepared looper; Looper.loop keeps that thread
	 * running after the task has started.
	 */
	protected void uploadPhotosRunnable(String itemId, String detail){
		try{
			new Thread()
			{
				@Override
				public void run() {
					Looper.prepare();
					uploadPhotos(itemId, detail);
					Looper.loop();	
				}
			}.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Upload photos async
	private void uploadPhotos(String shId, String detail) {
		try{
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			photoUploadTask.setItemId(shId);
			photoUploadTask.setDetail(detail);
			int totalPhotosCount = tweetEditStateSaved.getTotalPhotos().size();
			if(totalPhotosCount == 1){
			    photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),"0" });
			}else if(totalPhotosCount == 2){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						"0" });
			}else if(totalPhotosCount == 3){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						tweetEditStateSaved.getTotalPhotos().get(2),
						"0" });
			}else if(totalPhotosCount == 4){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						tweetEditStateSaved.getTotalPhotos().get(2),
						tweetEditStateSaved.getTotalPhotos().get(3),
						"0" });
			}else if(totalPhotosCount == 5){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						tweetEditStateSaved.getTotalPhotos().get(2),
						tweetEditStateSaved.getTotalPhotos().get(3),
						tweetEditStateSaved.getTotalPhotos().get(4),
						"0" });
			}else if(totalPhotosCount == 6){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						tweetEditStateSaved.getTotalPhotos().get(2),
						tweetEditStateSaved.getTotalPhotos().get(3),
						tweetEditStateSaved.getTotalPhotos().get(4),
						tweetEditStateSaved.getTotalPhotos().get(5),
						"0" });
			}else if(totalPhotosCount == 7){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						tweetEditStateSaved.getTotalPhotos().get(2),
						tweetEditStateSaved.getTotalPhotos().get(3),
						tweetEditStateSaved.getTotalPhotos().get(4),
						tweetEditStateSaved.getTotalPhotos().get(5),
						tweetEditStateSaved.getTotalPhotos().get(6),
						"0" });
			}else if(totalPhotosCount == 8){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						tweetEditStateSaved.getTotalPhotos().get(2),
						tweetEditStateSaved.getTotalPhotos().get(3),
						tweetEditStateSaved.getTotalPhotos().get(4),
						tweetEditStateSaved.getTotalPhotos().get(5),
						tweetEditStateSaved.getTotalPhotos().get(6),
						tweetEditStateSaved.getTotalPhotos().get(7),
						"0" });
			}else if(totalPhotosCount == 9){
				photoUploadTask.execute(new String[] { tweetEditStateSaved.getTotalPhotos().get(0),
						tweetEditStateSaved.getTotalPhotos().get(1),
						tweetEditStateSaved.getTotalPhotos().get(2),
						tweetEditStateSaved.getTotalPhotos().get(3),
						tweetEditStateSaved.getTotalPhotos().get(4),
						tweetEditStateSaved.getTotalPhotos().get(5),
						tweetEditStateSaved.getTotalPhotos().get(6),
						tweetEditStateSaved.getTotalPhotos().get(7),
						tweetEditStateSaved.getTotalPhotos().get(8),
						"0" });
			}
		}catch(Exception e){
			// Show failure message
			Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
			// Update upload process status
			int uploadingCount = tweetEditStateSaved.getUploadingCount();
			// When the task fails to start, the open batch is counted off. At zero or below the
			// dialog is closed and the saved state cleared, both only when a dialog exists.
			uploadingCount = uploadingCount - 1;
			tweetEditStateSaved.setUploadingCount(uploadingCount);
			if(uploadingCount <= 0){
				if(loadingDialog != null) {
					loadingDialog.cancel();
					tweetEditStateSaved.clear();
				}
			}
		}
	}
	
	
	/**
	 * Attaches the photo ids returned by the upload to the item through /tweets/updateitemphotos,
	 * and hands the reply to uploadPhotosHandler, which counts the batch off.
	 */
	private void updateItemPhotos(String itemContentId, String detail, String itemPhotoIds) {
		try{
			new Thread()
			{
				@Override
				public void run() {
					Looper.prepare();	
					Map<String,String> params = new HashMap<String,String>();
					params.put("item_id", "" + itemContentId);
					params.put("item_photos", itemPhotoIds);
					String result = new RequestWS()
									.request(context,
									params, 
									LesConst.WEB_SERVICE_ROOT + "/tweets/updateitemphotos");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					uploadPhotosHandler.sendMessage(msg);
					// Quitting the looper before loop makes loop return at once, so the thread
					// ends after sending.
					Looper.myLooper().quit();
					Looper.loop();	
				}
			}.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the form and the state from the fetched item. It does nothing when the state holds no
	 * item id, even if onCreate got one from the intent. Fields are read with getString, which
	 * throws on a missing key, so the first missing key stops the remaining item fields. The photo
	 * list below has its own try and still runs.
	 */
	private void displayItemInfo(Bundle data){
		if(Utils.isNullOrEmpty(tweetEditState.getItemId())){
			return;
		}
		String results = data.getString("item_info");
		if(!Utils.isNullOrEmpty(results))
		{
			try{
				JSONObject dataObj = new JSONObject(results);
				String item_id = dataObj.getString("id");
				tweetEditState.setItemId(item_id);
				String item_name = dataObj.getString("name");
				tweetEditState.setTitle(item_name);
				titleInpView.setText(item_name);
				String item_desc = dataObj.getString("desc");
				tweetEditState.setDetail(item_desc);				
				descInpView.setText(item_desc);
				String outboundSkills = dataObj.getString(AppConst.OUTBOUND_SKILLS);
				JSONArray tagsArr = new JSONArray(outboundSkills);
				tweetEditState.setOutboundSkills(tagsArr);
				String inboundSkills = dataObj.getString(AppConst.INBOUND_SKILLS);
				tagsArr = new JSONArray(inboundSkills);
				tweetEditState.setInboundSkills(tagsArr);
				
				String applierType = dataObj.getString("applier_type");
				tweetEditState.setApplierType(applierType);
				String joinType = dataObj.getString("join_type");
				tweetEditState.setJoinType(joinType);
				String contentType = dataObj.getString("content_type");
				tweetEditState.setContentType(contentType);
				// The content type is stored before the views are fitted, so the rows show for the
				// loaded item's type.
				fitContentTypeViews();
				
				String beginsDate = dataObj.getString(AppConst.BEGINS_DATE);
				tweetEditState.setBeginsDate(beginsDate);
				String beginsTime = dataObj.getString(AppConst.BEGINS_TIME);
				tweetEditState.setBeginsTime(beginsTime);
				String endsDate = dataObj.getString(AppConst.ENDS_DATE);
				tweetEditState.setEndsDate(endsDate);
				String endsTime = dataObj.getString(AppConst.ENDS_TIME);
				tweetEditState.setEndsTime(endsTime);
				
				// Circle id and name are stored as sent, even when empty, replacing any circle
				// passed in by the intent.
				String circleId = dataObj.getString("circles");
				tweetEditState.setCircleId(circleId);
				String circleName = dataObj.getString("circles_name");
				tweetEditState.setCircleName(circleName);
				
				String catId = dataObj.getString("cat_id");
				String countryId = dataObj.getString("country_id");
				String provId = dataObj.getString("prov_id");
				String cityId = dataObj.getString("city_id");
				String countyId = dataObj.getString("county_id");
				String address = dataObj.getString("address1");
				String neighbor = dataObj.getString("neighborhood_ids");	
				String catsName = dataObj.getString("cat");
				String videoUrl = dataObj.getString("video_url");
				// Category and location are taken only when their ids are non-empty, so a blank
				// value leaves what the state already held.
				if(!Utils.isNullOrEmpty(catId)){
					catInpView.setText(catsName);
					tweetEditState.setCats(catId);
					tweetEditState.setCatsName(catsName);
					this.catId = catId;
					catName = catsName;
				}
				if(!Utils.isNullOrEmpty(provId)){
					locSetView.setText(getResources().getString(R.string.community_loc_info_picked));
					locChkView.setImageResource(R.drawable.chk);
					tweetEditState.setCountryId(countryId);
					tweetEditState.setProvinceId(provId);
					tweetEditState.setCityId(cityId);
					tweetEditState.setCountyId(countyId);
					tweetEditState.setAddress(address);
					tweetEditState.setNeighbor(neighbor);
				}
				// A server video URL is previewed with Glide the same way as a local path.
				if(!Utils.isNullOrEmpty(videoUrl)){
					tweetEditState.setVideoUrl(videoUrl);
					Glide.with(this)
							.load(videoUrl)
							.into(videoItemView);
					videosInsertedBoxView.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
			
			}
		}
		// For updating uploaded photos
		results = data.getString(AppConst.RESULT_LIST);
		// The uploaded photos arrive under RESULT_LIST and replace the grid content through the
		// JSONArray overload.
		if(!Utils.isNullOrEmpty(results))
		{
			try{
				JSONArray itemPhotosUploaded = new JSONArray(results);
				tweetEditState.setItemPhotosUploaded(itemPhotosUploaded);
				listPhotos(itemPhotosUploaded);
			}catch(Exception e){
				
			}
		}
	}
	
	// display existing upload photos
	private void listPhotos(List<String> photoList) {
		try{
			if(photoList.size() > 0){
				LocalGridImageAdapter itemAdapter = new LocalGridImageAdapter(context,  
						R.layout.grid_image_item, photoList, activityListener);
				photosInsertedBoxView.setAdapter(itemAdapter);
			}
		}catch(Exception e){
			
		}
	}
	
	// display existing upload photos
	private void listPhotos(JSONArray photoList) {
		try{
			if(photoList.length() > 0){
				GridImageAdapter itemAdapter = new GridImageAdapter(context,
						R.layout.grid_image_item, photoList, activityListener);
				photosInsertedBoxView.setAdapter(itemAdapter);
			}
		}catch(Exception e){
			
		}
	}
	
	//****************************************************
	//            Callbacks/Event Listeners
	//****************************************************
	// All Cats
	@Override
	protected void setCatsData() {
		if(saveCat()){
			catInpView.setText(catName);
		}
	}
	
	/**
	 * Rejects an empty catId with a message and focuses the field; otherwise copies the id and
	 * name into the shared state.
	 */
	private boolean saveCat() {
		if(Utils.isNullOrEmpty(catId)){
			Toast.makeText(context,
					getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return false;
		}	
		tweetEditState.setCats(catId);
		tweetEditState.setCatsName(catName);
		return true;
	}
	/**
	 * Requests up to AppConst.TOP_100 categories for AppConst.APP_ID on a plain thread, and passes
	 * the wrapped reply to catsHandler.
	 */
	private void pullCats()	{
		new Thread()
		{
			@Override
			public void run() {
				Map<String,String> params = new HashMap<String,String>();
				params.put("mode", "" + AppConst.APP_ID);
				params.put("l", "" + AppConst.TOP_100);
				String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/navcategories");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				catsHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * A view is inflated on each call, but only the first becomes the dialog's content, so its
	 * listeners are wired once. Later calls dismiss and show the same dialog again.
	 */
	private void popupInsertPicDialog(){
		View view = LayoutInflater.from(context)
				.inflate(R.layout.photo_inserts_box, null);
		if(insertPhotoDialogView == null){
			insertPhotoDialogView = new TransparentDialog(context, view);
			
			TextView picBtnView = (TextView) view.findViewById(R.id.pic);
			picBtnView.setOnClickListener(activityListener);
			TextView cameraBtnView = (TextView) view.findViewById(R.id.camera);
			cameraBtnView.setOnClickListener(activityListener);
			LinearLayout closePopupInnerWrapperView = (LinearLayout)view.findViewById(R.id.closePopupInnerWrapper);
			closePopupInnerWrapperView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					insertPhotoDialogView.dismiss();
				}
			});
		}else{
			insertPhotoDialogView.dismiss();
		}

		insertPhotoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		insertPhotoDialogView.show();
		
	}
	
	/**
	 * Video counterpart of popupInsertPicDialog, with album, camera and link choices; it is built
	 * once and reshown.
	 */
	private void popupInsertVideoDialog(){
		View view = LayoutInflater.from(context)
				.inflate(R.layout.video_inserts_box, null);
		if(insertVideoDialogView == null){
			insertVideoDialogView = new TransparentDialog(context, view);
			
			TextView albumVideoView = (TextView) view.findViewById(R.id.albumVideo);
			albumVideoView.setOnClickListener(this.activityListener);
			TextView cameraVideoView = (TextView) view.findViewById(R.id.cameraVideo);
			cameraVideoView.setOnClickListener(this.activityListener);
			TextView linkVideoView = (TextView) view.findViewById(R.id.linkVideo);
			linkVideoView.setOnClickListener(this.activityListener);
			LinearLayout closePopupInnerWrapperView = (LinearLayout)view.findViewById(R.id.closePopupInnerWrapper);
			closePopupInnerWrapperView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					insertVideoDialogView.dismiss();
				}
			});
			
		}else{
			insertVideoDialogView.dismiss();
		}
		insertVideoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		insertVideoDialogView.show();
	}
	

	/**
	 * Handles only the photo capture request. The camera's thumbnail bitmap in the data extra is
	 * compressed to JPEG at quality 100, written to currentPhotoPath and added to the state's
	 * photo list, and both grids are redrawn. A non-OK result deletes the file at that path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO_REQUEST) {
			if (resultCode == RESULT_OK) {
				try{
					myBitmap =(Bitmap) data.getExtras().get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					mContent = baos.toByteArray();
					OutputStream outStream = new BufferedOutputStream(
							new FileOutputStream(currentPhotoPath));
					outStream.write(mContent);
					outStream.close();
					tweetEditState.getItemPhotos().add(currentPhotoPath);
					
					listPhotos(tweetEditState.getTotalPhotos());	
					listPhotos(tweetEditState.getItemPhotosUploaded());			
				}catch(Exception e){
						e.printStackTrace();
				}
			}else{
				PictureUtil.deleteTempFile(currentPhotoPath);
			}
		}
	}
	
	// Take photo from camera
	private void takePhoto() {
		boolean hasCameraPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean hasStoragePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean hasReadPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (hasCameraPermission && hasStoragePermission && hasReadPermission) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, TAKE_PHOTO_REQUEST);
		} else {
			popupConfirmWindow(context.getResources().getString(R.string.camera_pic_storage_hint));
		}
		try{
			createImageFile();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Overrides the base prompt so its buttons go to confirmListener, which requests the
	 * permissions. The dialog is created on the first call and shown on every call.
	 */
	@Override
	public void popupConfirmWindow(String confirmTip) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.confirm_dialog_cc, null);
		TextView cTextView = (TextView)view.findViewById(R.id.tipText);
		if(!Utils.isNullOrEmpty(confirmTip)){
			cTextView.setText(confirmTip);
		}	
		cTextView = (TextView) view.findViewById(R.id.actCancel);
		cTextView.setOnClickListener(confirmListener);
		cTextView = (TextView) view.findViewById(R.id.actConfirm);
		cTextView.setOnClickListener(confirmListener);
		if(confirmDialogView == null){
			confirmDialogView = new CommonDialog(context, view);
		}
		confirmDialogView.show();
	}
	
	/**
	 * Only builds the File and stores its absolute path in currentPhotoPath; nothing is written to
	 * disk here. The name is photo_, a yyyyMMdd_HHmmss timestamp and .jpg, so two calls within one
	 * second give the same name.
	 */
	@Override
	protected File createImageFile() throws IOException {
		 // Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "photo_" + timeStamp + ".jpg";
		File albumDir = PictureUtil.getAlbumDir();
		File image = new File(albumDir, imageFileName);
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	// Take video from camera
	private void takeVideo() {
		boolean hasCameraPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean hasStoragePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean hasReadPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (hasCameraPermission && hasStoragePermission && hasReadPermission) {
			Intent intent = new Intent(context, VideoCameraActivity.class);
			startActivity(intent);
		} else {
			popupConfirmWindow(context.getResources().getString(R.string.camera_video_storage_hint));
		}
	}
	
	/**
	 * Warns that no photos were added. The cancel button, labelled continue submit, posts anyway;
	 * the confirm button, labelled add photos, opens the insert dialog. The dialog is built once,
	 * and its views are looked up through the dialog so later calls reach the content it shows.
	 */
	private void popupPhotoComfirmDialog(){
		View view = LayoutInflater.from(context)
				.inflate(R.layout.confirm_dialog_cc, null);
		if(photoComfirmDialogView == null){
			photoComfirmDialogView = new CommonDialog(context, view);
		}

		TextView tipTextView = (TextView) photoComfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(R.string.community_photos_empty_tip);
		tipTextView = (TextView) photoComfirmDialogView.findViewById(R.id.actCancel);
		tipTextView.setText(R.string.continue_submit);
		tipTextView.setOnClickListener(activityListener);
		tipTextView = (TextView) photoComfirmDialogView.findViewById(R.id.actConfirm);
		tipTextView.setText(R.string.add_item_photos);
		tipTextView.setOnClickListener(activityListener);
		photoComfirmDialogView.show();
	}
	
	/**
	 * Checks in order and stops at the first failure, showing a message and focusing the field.
	 * Event posts need a trimmed title of 1 to 200 characters, and every type needs a trimmed
	 * description of 1 to 2000 characters. A category must be set, or the picker opens. A video
	 * longer than 15000 by getDuration is refused. Example: a 2001-character description fails
	 * with the 2000-limit message.
	 */
	private boolean validateItem(){
		String tempStr = titleInpView.getText().toString().trim();
		String contentType = tweetEditState.getContentType();
		if(AppConst.EVENT.equalsIgnoreCase(contentType)){
			if(Utils.isNullOrEmpty(tempStr)){
				Toast.makeText(context,
						getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();	
				titleInpView.requestFocus();
				return false;
			}		
			if(tempStr.length() > 200){
				Toast.makeText(context,
						getResources().getString(R.string.V000013)
						+ "200" + getResources().getString(R.string.V000014),
									Toast.LENGTH_SHORT).show();
		
				titleInpView.requestFocus();
				return false;
			}
		}
		
		tempStr = descInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(tempStr)){
			Toast.makeText(context,
					getResources().getString(R.string.desc_needed), Toast.LENGTH_SHORT).show();	
			descInpView.requestFocus();
			return false;
		}		
		if(tempStr.length() > 2000){
			Toast.makeText(context,
					getResources().getString(R.string.V000018)
					+ "2000" + getResources().getString(R.string.V000019),
								Toast.LENGTH_SHORT).show();
	
			descInpView.requestFocus();
			return false;
		}
		
		if(Utils.isNullOrEmpty(tweetEditState.getCats())){
			Toast.makeText(context,
					getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
			saveItemEditState();
			popCatsPicker();
			return false;
		}
		//Check duration
		MyVideoBean video = tweetEditState.getVideo();
		if(video != null && 15000 < video.getDuration()) {
			Toast.makeText(context,
					getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
	
	/**
	 * Joins the titles of the picked tags, as the edit state holds them, with single spaces. For
	 * example, [{title:a},{title:c}] gives "a c". Entries that fail to parse are skipped, and a
	 * null or empty array gives "".
	 */
	private String getTagsPicked(JSONArray tagsArr){
		StringBuffer tagsBuffer = new StringBuffer();
		if(tagsArr != null && tagsArr.length() > 0){
			for(int i=0;i<tagsArr.length();i++){
				try{
					JSONObject pickTag = tagsArr.getJSONObject(i);
					tagsBuffer.append(" ").append(pickTag.getString("title"));
				}catch(Exception e){
					
				}
			}
		}
		return tagsBuffer.toString().trim();
	}

	/**
	 * Posts the base fields to /tweets/additem. Values are read into finals on the main thread
	 * before the worker starts. The save button stays disabled until postHandler runs, so it
	 * cannot start another post in the meantime.
	 */
	private void submitItem(){
		saveBtnView.setEnabled(false);
		final String biz_id = tweetEditState.getBizId();
		final String item_id = tweetEditState.getItemId();
		final String cats = tweetEditState.getCats();
		final String title = titleInpView.getText().toString().trim();
		final String desc = descInpView.getText().toString().trim();
	    // Tags are sent as their titles joined by spaces, through getTagsPicked.
	    final String outboundSkills = getTagsPicked(tweetEditState.getOutboundSkills());	
		final String inboundSkills = getTagsPicked(tweetEditState.getInboundSkills());
		final String prices = tweetEditState.getPrices();	
		final String countryId = tweetEditState.getCountryId();	
		final String provId = tweetEditState.getProvinceId();
		final String cityId = tweetEditState.getCityId();
		final String countyId = tweetEditState.getCountyId();
		final String neighbor = tweetEditState.getNeighbor();
		final String address = tweetEditState.getAddress();
		final String circleId = tweetEditState.getCircleId();
		final String applierType = tweetEditState.getApplierType();
		final String joinType = tweetEditState.getJoinType();
		final String inventory = tweetEditState.getInventory();
		final String beginsDate = tweetEditState.getBeginsDate();
		final String beginsTime = tweetEditState.getBeginsTime();
		final String endsDate = tweetEditState.getEndsDate();
		final String endsTime = tweetEditState.getEndsTime();
		final String contentType = tweetEditState.getContentType();
		try{
			new Thread()
			{
				@Override
				public void run() {
					// Looper.prepare lets this worker thread create Handlers and show Toasts.
					// The looper is quit once the message is sent, so the thread then ends.
					Looper.prepare();
					Map<String,String> params = new HashMap<String,String>();
					if(!Utils.isNullOrEmpty(biz_id)) {
						params.put("biz_id", biz_id);
					}	
					if(!Utils.isNullOrEmpty(circleId)) {
						params.put("circle_id", circleId);
					}	
					// A non-null item id is sent, so edit mode posts against that item; biz and
					// circle ids are sent only when non-empty.
					if(item_id != null) {
						params.put("item_id", item_id);
					}
					params.put("cat", cats);
					params.put("title", title);
					params.put("desc", desc);
					params.put("outbound_skills", outboundSkills);
					params.put("inbound_skills", inboundSkills);
					params.put("country_id", countryId);
					params.put("prov_id", provId);
					params.put("city_id", cityId);
					params.put("county_id", countyId);
					params.put("address1", address);
					params.put("neighbor", neighbor);
					params.put("applier_type", applierType);
					params.put("join_type", joinType);
					params.put("inventory", inventory);
					params.put("begins_date", beginsDate);
					params.put("begins_time", beginsTime);
					params.put("ends_date", endsDate);
					params.put("ends_time", endsTime);
					params.put("cont_type", contentType);
					// Prices are sent only when set, flagged with price_format json.
					if(prices != null){
						params.put("prices", prices);
						params.put("price_format", "json");
					}
					params.put("mode", "" + AppConst.APP_ID);	
					String result = new RequestWS()
									.request(context,
									params, 
									LesConst.WEB_SERVICE_ROOT + "/tweets/additem");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					postHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The loading dialog is shown after the thread starts; postHandler cancels it when the
		// reply comes.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.BASE_DATA_SAVING));
		loadingDialog.show();	
	}	
	
	/**
	 * Runs on PullThread and fills msg in place with the wrapped /tweets/item reply for itemId. An
	 * exception leaves msg unfilled when it reaches respHandler.
	 */
	private void pullData(Message msg){
		try {
			Map<String,String> params = new HashMap<String,String>();
			params.put("item_id", itemId);
			final String result = new RequestWS()
											.request(
													this.context,
													params, 
													LesConst.WEB_SERVICE_ROOT + "/tweets/item");
			MsgWrapper.wrap(result, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void reloadPage() {
		startActivity(new Intent(context, AddTweetActivity.class));
	}
	

	/**
	 * Ends the flow: closes the dialog, clears the saved state (after postHandler, the same object
	 * as tweetEditState) and opens the result screen with itemIdNew.
	 */
	private void goToAddedPage(){
		if(loadingDialog != null){
			loadingDialog.cancel();
		}
		tweetEditStateSaved.clear();
		// Jump to Added Page to show more detail
		Bundle bundle = new Bundle();
		bundle.putString("item_id", itemIdNew);
		Intent intent = new Intent(context, TweetAddedActivity.class);
		intent.putExtras(bundle);	
		startActivity(intent);
	}
	
	/**
	 * Called with the video URL after a successful upload. It closes the dialog and links the URL
	 * to the item; if that throws, the saving-failed toast shows.
	 */
	private void uploaded(String videoUrl){
		try{
			loadingDialog.cancel();
			updateItemVideo(videoUrl);
		}catch(Exception e){
			Toast.makeText(context,
					getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();	
		}	
	}
	
	/**
	 * Sends itemIdNew with the URL to /tweets/updateitemvideo and passes the reply to
	 * uploadVideoHandler, which opens the result screen either way.
	 */
	private void updateItemVideo(String videoUrl){
		try{
			new Thread()
			{
				@Override
				public void run() {
					Looper.prepare();
					Map<String,String> params = new HashMap<String,String>();
					params.put("item_id", itemIdNew);
					params.put("video_url", videoUrl);
					String result = new RequestWS()
									.request(context,
									params, 
									LesConst.WEB_SERVICE_ROOT + "/tweets/updateitemvideo");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					uploadVideoHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		}catch(Exception e){
			e.printStackTrace();
		}		
	}

	/**
	 * Repeats the 15000 duration limit from validateItem and stops with a message when the video
	 * exceeds it; a video must be in the state. The upload then runs on a thread with a prepared
	 * looper, so uploadVideo, which creates a dialog and starts a task, runs on a looper thread.
	 */
	protected void uploadVideoRunnable() {
		//Check duration
		if(15000 < tweetEditState.getVideo().getDuration()) {
			Toast.makeText(context,
					getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
			return;
		}
		try{
			new Thread(){
				@Override
				public void run() {
					Looper.prepare();
					uploadVideo();
					Looper.loop();	
				}
			}.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Upload video
	private void uploadVideo() {
	    try{
	    	loadingDialog = createLoadingDialog(this, getResources().getString(R.string.VIDEO_UPLOADING));
			loadingDialog.show();
	    	VideoUploadTask videoUploadTask = new VideoUploadTask();
			MyVideoBean video = tweetEditState.getVideo();
			if(video != null){
				videoUploadTask.execute(new String[] { video.getPath(),"0" });
			}
	    }catch(Exception e){
			Toast.makeText(context, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
			loadingDialog.cancel();
		}
	}
	
	/**
	 * Asks /ws/vvjson_file_upload_progress about the session id that VideoUploadTask stored, and
	 * posts the wrapped reply to uploadProgressHandler.
	 */
	private void uploadProgress(){	
		try{
			String sessionId = tweetEditState.getSessionId();
			Map<String,String> params = new HashMap<String,String>();
			params.put("session_id", sessionId);	
			String result = new RequestWS()
								.request(this, 
										params,
										LesConst.WEB_SERVICE_ROOT + "/ws/vvjson_file_upload_progress");
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			uploadProgressHandler.sendMessage(msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Timing tracking video uploading
	public void schedule() {
		// Polls the upload progress every 2000 ms, with no initial delay, on one scheduler thread.
		// Errors in a poll are caught, because an exception escaping a periodic task would stop
		// all later runs.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable(){
			public void run() {
				try{
					uploadProgress();
				}catch(Exception e){
					
				}
			}
		}, 0, 2000, TimeUnit.MILLISECONDS);
	}
	/**
	 * Tagging dialog, built by popupTaggingWindow on first use and reused; chip taps act only once
	 * it exists.
	 */
	TransparentDialog taggingWindow = null;
	/**
	 * Current picker type, outbound or inbound, taken from the pick button's tag or the tapped
	 * chip's row; fillTagsDataSet and both toggles read it.
	 */
	String tagType = null;
	TagColAdapter adapter = null;
	TagGridAdapter gridAdapter = null;

	private void popTagsPicker(){
		popupTaggingWindow();
	}

	/**
	 * Fills the dialog for the current tagType with the profile's skills of that type, then shows
	 * it; an existing dialog is dismissed first.
	 */
	private void popupTaggingWindow(){
		View view = LayoutInflater.from(context)
				.inflate(R.layout.common_post_tagging_view, null);
		if(taggingWindow == null){
			taggingWindow = new TransparentDialog(context, view);
			TextView cancelPopup = (TextView) view.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					taggingWindow.dismiss();
				}
				
			});
			
			TextView closePopup = (TextView) view.findViewById(R.id.closePopup);
			closePopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					taggingWindow.dismiss();
				}
			});
		}else{
			taggingWindow.dismiss();
		}
		
		if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
			fillTagsDataSet(myOutboundSkills);
		}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)) {
			fillTagsDataSet(myInboundSkills);
		}

		taggingWindow.getWindow().setWindowAnimations(R.style.share_animation);
		taggingWindow.show();
	}
	
	/**
	 * Toggles a tag from the picker list in the picked list of the current type. Picked entries
	 * are the tag objects, with their title copied to name. Example: with [a] picked, tapping a
	 * gives [] and tapping b gives [a, b]; with nothing picked, tapping b gives [b]. The row and
	 * the list are then redrawn.
	 */
	private AdapterView.OnItemClickListener tagPickerListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long arg3) {
			if(taggingWindow != null){
				try{
					TagListHolder holder = (TagListHolder) v.getTag();
					JSONObject tag = holder.itemObj;
					String tagName = tag.getString("title");
					JSONArray itemObjectsArrOut = new JSONArray();
					JSONArray itemObjectsArr = null;
					if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)){
						itemObjectsArr = tweetEditState.getOutboundSkills();
					}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)){
						itemObjectsArr = tweetEditState.getInboundSkills();
					}
					if(itemObjectsArr != null && itemObjectsArr.length() > 0){
						boolean found = false;
						for(int i=0;i < itemObjectsArr.length();i++){
							JSONObject obj = itemObjectsArr.getJSONObject(i);
							if(tagName.equals(obj.getString("name"))){
								found = true;
							}else{
								itemObjectsArrOut.put(obj);
							}
						}
						if(!found){
							tag.put("name", tagName);
							itemObjectsArrOut.put(tag);
						}
					}else{
						tag.put("name", tagName);
						itemObjectsArrOut.put(tag);
					}
					if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)){
						tweetEditState.setOutboundSkills(itemObjectsArrOut);
						fillTagsDataSet(myOutboundSkills);
					}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)){
						tweetEditState.setInboundSkills(itemObjectsArrOut);
						fillTagsDataSet(myInboundSkills);
					}
				}catch(Exception e){
					Toast.makeText(context,
							e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Refreshes the chip row and the picker for tagType. data is the profile's tag list of that
	 * type; a null or empty list shows the add-new section instead of the grid.
	 */
	private void fillTagsDataSet(JSONArray data) {
		fillTagsLabel(tagType);
		
		JSONArray skillsPicked = null;
		if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
			skillsPicked = tweetEditState.getOutboundSkills();
		}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)) {
			skillsPicked = tweetEditState.getInboundSkills();
		}
		boolean found = false;
		// Rebuilds the list the picker shows, marking each tag pick=1 when its title matches a
		// picked name, ignoring case. For example, titles [a, b] with picks [A] give a pick=1 and
		// b pick=0. This runs when a picked list exists, even an empty one, and the shown list is
		// non-empty; the rebuilt list replaces the profile array of the current tag type.
		if(skillsPicked != null
				&& (data != null && data.length() > 0)){
			JSONArray listShowArr = new JSONArray();
			for(int i=0;i < data.length(); i++){
				try{
					JSONObject tag = data.getJSONObject(i);
					for(int j=0;j < skillsPicked.length(); j++){
						if(skillsPicked.getJSONObject(j).getString("name")
								.equalsIgnoreCase(tag.getString("title"))){
							found = true;
							break;
						}
					}
					int pick = 0;
					if(found){
						pick = 1;
					}
					tag.put("pick", pick);
					listShowArr.put(tag);
					found = false;
				}catch(Exception e){
					
					Toast.makeText(context,
							e.getMessage(), Toast.LENGTH_SHORT).show();
					
				}
			}
			if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
				myOutboundSkills = listShowArr;
			}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)) {
				myInboundSkills = listShowArr;
			}
		}

		// Views are looked up through the dialog, so taggingWindow must exist before this runs;
		// each caller either builds it or checks it first.
		TextView popupTitleView = (TextView)this.taggingWindow.findViewById(R.id.popupTitle);
		if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
			popupTitleView.setText(getString(R.string.outbound_header));
		}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)) {
			popupTitleView.setText(getString(R.string.inbound_header));
		}
		
		GridView listItemsBoxView = (GridView)this.taggingWindow.findViewById(R.id.listItemsBox);
		LinearLayout addNewTagSectionBoxtView = (LinearLayout)this.taggingWindow.findViewById(R.id.addNewTagSection);
		TextView addNewTagView = (TextView)this.taggingWindow.findViewById(R.id.addNewTag);
		addNewTagView.setOnClickListener(activityListener);
		LinearLayout addMoreTagSectionBoxtView = (LinearLayout)this.taggingWindow.findViewById(R.id.addMoreTagSection);
		TextView addMoreTagView = (TextView)this.taggingWindow.findViewById(R.id.addMoreTag);
		addMoreTagView.setOnClickListener(activityListener);
		if(data == null || data.length() == 0){
			listItemsBoxView.setVisibility(View.GONE);
			addMoreTagSectionBoxtView.setVisibility(View.GONE);
			addNewTagSectionBoxtView.setVisibility(View.VISIBLE);
		}else{
			// The adapter gets data, whose tag objects the loop above updated in place, so it
			// shows the new pick flags; taps go to tagPickerListener.
			adapter = new TagColAdapter(context,
					R.layout.tag_item_picker,
					data,
					activityListener, false, true, false);
			listItemsBoxView.setAdapter(adapter);
			listItemsBoxView.setOnItemClickListener(tagPickerListener);
			listItemsBoxView.setVisibility(View.VISIBLE);
			addMoreTagSectionBoxtView.setVisibility(View.VISIBLE);
			addNewTagSectionBoxtView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each return to the screen redraws the marks and chips from the shared state and fetches the
	 * profile again, so tags added in MyTagsActivity reach the picker.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updatePageViews();
		new PullProfileThread().start();
	}
	
	/**
	 * Marks the more-info row as filled once any of applier type, join type, begin date or end
	 * date is set. It never clears the mark. Both chip rows are drawn from the edit state, so a
	 * rebuilt form shows its picks again.
	 */
	private void updatePageViews(){
		if(!Utils.isNullOrEmpty(tweetEditState.getApplierType())
				|| !Utils.isNullOrEmpty(tweetEditState.getJoinType())
				|| !Utils.isNullOrEmpty(tweetEditState.getBeginsDate())
				|| !Utils.isNullOrEmpty(tweetEditState.getEndsDate())){
			moreInfoChkView.setImageResource(R.drawable.chk);
		}
		fillTagsLabel(AppConst.OUTBOUND);
		fillTagsLabel(AppConst.INBOUND);
	}
	/**
	 * Rebuilds the chip row of the given tag type from the edit state. Each chip is wired to
	 * activityListener.
	 */
	private void fillTagsLabel(String tagType){
		JSONArray items = null;
		if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
			// Old chips are removed first, so redraws do not stack duplicates.
			outboundTagItemsBoxView.removeAllViews();
			items = tweetEditState.getOutboundSkills();
		}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)) {
			inboundTagItemsBoxView.removeAllViews();
			items = tweetEditState.getInboundSkills();
		}
		if(items != null && items.length() > 0){
			TagColAdapter adapter = new TagColAdapter(context,
					R.layout.tag_item_col_black,
					items,
					activityListener, false, false, false);
			// addViews builds one view per tag; each view is wired to activityListener, whose
			// tagItem branch toggles it.
			adapter.addViews();
			List<View> views = adapter.getItems();
			if(views != null && views.size() > 0){
				for(int i=0;i < views.size();i++){
					View view = views.get(i);
					view.setOnClickListener(activityListener);
					if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
						outboundTagItemsBoxView.addView(view);
					}else if(AppConst.INBOUND.equalsIgnoreCase(tagType)) {
						inboundTagItemsBoxView.addView(view);
					}
				}
			}
		}
	}
	
	/**
	 * Uses the cached filtered categories, with the state's category as the current pick, and
	 * fetches only when the cache is empty.
	 */
	private void popCatsPicker(){
		if(catsJSONArray == null || catsJSONArray.length() == 0){
			pullCats();
		}else{
			parseNavCatsData(catsJSONArray,tweetEditState.getCats(),AppConst.APP_ID, null);
		}
	}
	
	/**
	 * Runs on PullProfileThread. The stored last login time is read and then replaced by the
	 * current time before the request, so the next call sends this one. last_login is sent only
	 * when a value was stored. msg is filled in place.
	 */
	private void pullProfileData(Message msg){
		try {	
			String lastLogin = Utils.readFile("last_login.together.ini");
			// Save the last login time
			Utils.saveFile("last_login.together.ini",
					Utils.getCurrentTime());
			
			Map<String,String> params = new HashMap<String,String>();	
			if(!Utils.isNullOrEmpty(lastLogin)) {
				params.put("last_login", lastLogin);
			}

			final String result = new RequestWS()
											.request(
													this.context,
													params, 
													LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			MsgWrapper.wrap(result, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Read the user's tags and prompt to add tags when some are missing
	private void displayUserInfo(String data){
		try {
			profileInfo = new JSONObject(data);
			myOutboundSkills = profileInfo.getJSONArray("outbound_skills");
			myInboundSkills = profileInfo.getJSONArray("inbound_skills");
			
			String contentType = tweetEditState.getContentType();
			if(AppConst.FEED.equalsIgnoreCase(contentType)){
				if(myOutboundSkills == null || myOutboundSkills.length() == 0 
						|| myInboundSkills == null || myInboundSkills.length() == 0){
					popupAddSkillConfirmWindow(getString(R.string.add_tag_guidance));
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same prompt shape as popupConfirmWindow, with the buttons going to addSkillConfirmListener;
	 * the dialog is made once.
	 */
	public void popupAddSkillConfirmWindow(String confirmTip) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.confirm_dialog_cc, null);
		TextView cTextView = (TextView)view.findViewById(R.id.tipText);
		if(!Utils.isNullOrEmpty(confirmTip)){
			cTextView.setText(confirmTip);
		}	
		cTextView = (TextView) view.findViewById(R.id.actCancel);
		cTextView.setOnClickListener(addSkillConfirmListener);
		cTextView = (TextView) view.findViewById(R.id.actConfirm);
		cTextView.setOnClickListener(addSkillConfirmListener);
		if(addSkillConfirmDialogView == null){
			addSkillConfirmDialogView = new CommonDialog(context, view);
		}
		addSkillConfirmDialogView.show();
	}
	
	/**
	 * Both answers leave this screen with back. Confirming first opens the tag editor for outbound
	 * tags when those are empty, and for inbound tags otherwise.
	 */
	private View.OnClickListener addSkillConfirmListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			if(R.id.actCancel == v.getId()){
				addSkillConfirmDialogView.dismiss();
				back();
			}else if(R.id.actConfirm == v.getId()){
				addSkillConfirmDialogView.dismiss();
				if(myOutboundSkills == null || myOutboundSkills.length() == 0){
					Bundle bundle = new Bundle();
					bundle.putString("skill_type", AppConst.OUTBOUND);	
					Intent intent = new Intent(context, MyTagsActivity.class);
					intent.putExtras(bundle);	
					startActivity(intent);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("skill_type", AppConst.INBOUND);	
					Intent intent = new Intent(context, MyTagsActivity.class);
					intent.putExtras(bundle);	
					startActivity(intent);
				}
				back();
			}
		}
	};
	
	//  All circles
	ActivityBase.TransparentDialog popupCircleListDialogView = null;
	/**
	 * Toggles a circle in the stored picks, which are kept as comma-joined ids and space-joined
	 * names. Example: with ids 4,7 and names A B, tapping 7 (B) gives 4 and A, while tapping 9 (C)
	 * gives 4,7,9 and A B C. A fourth pick is refused with the limit message, its # replaced by 3.
	 * The row restyles in place and the circle label refreshes.
	 */
	protected View.OnClickListener navCircleItemListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(R.id.optItem == v.getId()) {
				try {
					JSONObject optItem = (JSONObject) v.getTag();
					String optId = Utils.toStringValue(optItem.getString("id"), null);
					String optName = Utils.toStringValue(optItem.getString("name"), "");
					String posted_circles = tweetEditState.getCircleId();
					String posted_circles_name = tweetEditState.getCircleName();
					boolean optIdPicked = false;
					int pickedOptsCount = 0;
					if(!Utils.isNullOrEmpty(posted_circles)) {
						String[] tempArr = posted_circles.split(",");
						pickedOptsCount = tempArr.length;
						for(String opt_id : tempArr) {
							if(optId.equals(opt_id)){
								optIdPicked = true;
								break;
							}
						}
					}
					
					if(optIdPicked) {
						StringBuffer tempBuff = new StringBuffer();
						String[] tempArr = posted_circles.split(",");
						for(String opt_id : tempArr){
							if(!optId.equals(opt_id)){
								tempBuff.append(",").append(opt_id);
							}
						}
						if(tempBuff.length() > 0){
							tempBuff.deleteCharAt(0);
						}
						posted_circles = tempBuff.toString();
						tweetEditState.setCircleId(posted_circles);
						
						tempBuff = new StringBuffer();
						// A name is removed by matching each space-separated word against the
						// tapped name.
						tempArr = posted_circles_name.split(" ");
						for(String optName1 : tempArr){
							if(!optName.equals(optName1)){
								tempBuff.append(" ").append(optName1);
							}
						}
						if(tempBuff.length() > 0){
							tempBuff.deleteCharAt(0);
						}
						posted_circles_name = tempBuff.toString();
						tweetEditState.setCircleName(posted_circles_name);
						TextView optTxtView = (TextView) v.findViewById(R.id.optTxt);
						optTxtView.setTextColor(getResources().getColor(R.color.dark_grey));
						optTxtView.getPaint().setFakeBoldText(false);	
						ImageView goToView = (ImageView) v.findViewById(R.id.goTo);
						goToView.setImageResource(R.drawable.nopicked);
					}else{
						if(3 <= pickedOptsCount){
							Toast.makeText(context, getResources().getString(R.string.circle_len_limit)
									.replace("#", "3"), Toast.LENGTH_SHORT).show();
							return;
						}
						if(!Utils.isNullOrEmpty(posted_circles)) {
							posted_circles = posted_circles + "," + optId;
						}else {
							posted_circles = optId;
						}
						tweetEditState.setCircleId(posted_circles);
						if(!Utils.isNullOrEmpty(posted_circles_name)) {
							posted_circles_name = posted_circles_name + " " + optName;
						}else {
							posted_circles_name = optName;
						}
						tweetEditState.setCircleName(posted_circles_name);
						TextView optTxtView = (TextView) v.findViewById(R.id.optTxt);
						optTxtView.setTextColor(getResources().getColor(R.color.app_color));
						optTxtView.getPaint().setFakeBoldText(true);	
						ImageView goToView = (ImageView) v.findViewById(R.id.goTo);
						goToView.setImageResource(R.drawable.yespicked);
					}
					setCirclesData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Opens the circle list from the cache, fetching it first when the cache is empty;
	 * circlesHandler then shows it.
	 */
	private void popCirclesPicker(){
		if(circlesJSONArray == null || circlesJSONArray.length() == 0){
			pullCircles();
		}else{
			parseNavCirclesData();
		}
	}
	
	/**
	 * Fetches up to AppConst.TOP_100 of the user's pickable circles for AppConst.APP_ID and passes
	 * the reply to circlesHandler.
	 */
	private void pullCircles()	{
		new Thread()
		{
			@Override
			public void run() {
				Map<String,String> params = new HashMap<String,String>();
				params.put("mode", "" + AppConst.APP_ID);
				params.put("l", "" + AppConst.TOP_100);
				String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mypickercirclelist");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				circlesHandler.sendMessage(msg);
			}
		}.start();
	}
	
	// Show the popup details
	protected void parseNavCirclesData() {	
		View view = LayoutInflater.from(context)
				.inflate(R.layout.popup_circle_list_box, null);
		if(popupCircleListDialogView == null){
			popupCircleListDialogView = new ActivityBase.TransparentDialog(context, view);
		}
		TextView popupTitle = (TextView) popupCircleListDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText(getResources().getString(R.string.pick_circles));
		LinearLayout closePopupInnerWrapper = (LinearLayout)popupCircleListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupCircleListDialogView.cancel();
			}
		});	
		LinearLayout popupList = (LinearLayout)popupCircleListDialogView.findViewById(R.id.popupList);
		popupList.removeAllViews();
		LinearLayout noResultsBox = (LinearLayout)popupCircleListDialogView.findViewById(R.id.noResultsBox);	
		if(circlesJSONArray == null || circlesJSONArray.length() == 0){
			// Display 'no match' using views dynamically
			noResultsBox.setVisibility(View.VISIBLE);
			popupCircleListDialogView.show();
		}else{
			noResultsBox.setVisibility(View.GONE);
			try{
				List<View> optsViewsSet   = genNavCircleViews();
				if(optsViewsSet != null && optsViewsSet.size() > 0){
					for(View itemview : optsViewsSet){
						popupList.addView(itemview);
					}
				}
				popupCircleListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				popupCircleListDialogView.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds one row per circle, marking those whose id appears in the stored comma list. Entries
	 * whose name or id reads as null are skipped, and so are entries that throw while being read.
	 * Example: stored ids 4,9 mark the rows for ids 4 and 9 as picked and bold.
	 */
	protected List<View> genNavCircleViews(){
		List<View> itemsView = new ArrayList<View>();
		View	itemView = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		JSONObject itemObj = null;
		TextView optTxtView;
		String optName; 
		String optId; 
		ImageView goToView;
		String posted_circles = tweetEditState.getCircleId();
		int isPicked = 0;
		for(int i=0;i < circlesJSONArray.length();i++){
			try {
				itemObj = (JSONObject) circlesJSONArray.get(i);
				optName = Utils.toStringValue(itemObj.getString("name"), null); 
				optId =  Utils.toStringValue(Long.valueOf(itemObj.getLong("id")), null);
				if(optName == null || optId == null){
					continue;
				}
				isPicked = 0;
				if(!Utils.isNullOrEmpty(posted_circles)) {
					String[] tempArr = posted_circles.split(",");
					// Check whether the value is selected in the circle ids
					for(String opt_id : tempArr){
						if(optId.equals(opt_id)){
							isPicked = 1;
							break;
						}
					}
				}
				itemView = inflater.inflate(R.layout.opts_item, null);		
				itemView.setTag(itemObj);
				itemView.setOnClickListener(navCircleItemListener);
				optTxtView = (TextView) itemView.findViewById(R.id.optTxt);
				optTxtView.setText(optName);
				goToView = (ImageView) itemView.findViewById(R.id.goTo);
				if(isPicked==1){
					optTxtView.setTextColor(getResources().getColor(R.color.app_color));
					optTxtView.getPaint().setFakeBoldText(true);	
					goToView.setImageResource(R.drawable.yespicked);
				}else{
					optTxtView.setTextColor(getResources().getColor(R.color.dark_grey));
					optTxtView.getPaint().setFakeBoldText(false);	
					goToView.setImageResource(R.drawable.nopicked);
				}
				itemsView.add(itemView);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return itemsView;
	}

	/**
	 * The label shows the stored names as they are, joined by spaces.
	 */
	private void setCirclesData(){
		circleChkView.setText(tweetEditState.getCircleName());
	}
	
	/**
	 * Fetches the item in edit mode and hands the filled message to respHandler.
	 */
	class PullThread extends Thread{	
		public void run() {		
			Message msg =new Message();
			pullData(msg);		
			respHandler.sendMessage(msg);
		}
	}
	/**
	 * Fetches the profile and hands the filled message to respProfileHandler.
	 */
	class PullProfileThread extends Thread{	
		public void run() {		
			Message msg =new Message();
			pullProfileData(msg);		
			respProfileHandler.sendMessage(msg);
		}
	}
	/**
	 * At full progress it empties the second child of the web view's parent frame.
	 * Activity.setProgress takes 0 to 10000, so the percentage is scaled by 100; for example, 50
	 * gives 5000.
	 */
	public class MyWebChromeClient extends WebChromeClient { 
	    @Override  
	    public void onProgressChanged(WebView view, int newProgress) {  
	    	 if (newProgress == 100) { 	
	                FrameLayout layout = (FrameLayout) view.getParent();  
	                FrameLayout progressBar=(FrameLayout)layout.getChildAt(1);
	                if(progressBar!=null)
	                progressBar.removeAllViews();
	               }  
	               AddTweetActivity.this.setProgress(newProgress * 100);  
	        super.onProgressChanged(view, newProgress);
	    }   
	}
	
	// Video upload class
	private class VideoUploadTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Receives the server's result entries; onPostExecute reads the first one as the video
		 * URL.
		 */
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Turns every argument except the trailing marker into a File, keeping only existing
		 * regular files. A session id is made once and kept in the state, so uploadProgress can
		 * poll the same session; it goes in both a header and the URL. The helper's return value
		 * is the result, where 0 means success.
		 */
		@Override
		protected String doInBackground(String... params) {
			File file = null;
			List<File> files = new ArrayList<File>();
			for(int i = 0; i < params.length - 1; i++){
				String urlPhoto = params[i];
				file = new File(urlPhoto);
				if(file.isFile()){
					files.add(file);
				}
			}

			Map<String,String> extraHeaders = new HashMap<String,String>();
			String sessionId = tweetEditState.getSessionId();
			if(Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				tweetEditState.setSessionId(sessionId);
			}
			extraHeaders.put("session_id", sessionId);	
			addLoggedUser(extraHeaders);

			
			MessageHelper messageHelper = new MessageHelper(context);
			String success = messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/ws/vvcommunity_upl_video?session_id=" + sessionId, files, extraHeaders, resultSet);		
			return success;
		}

		/**
		 * On success the decoded URL is stored under both state names, and uploaded links it to
		 * the item; otherwise a toast shows and the dialog closes.
		 */
		@Override
		protected void onPostExecute(String result) {
			if("0".equals(result)){
				String videoUrl = null;
				if(resultSet.size() > 0){
					videoUrl = resultSet.get(0);
					videoUrl = Utils.decodeUTF8(videoUrl, "");
				}
				tweetEditStateSaved.setVideoUrl(videoUrl);
				tweetEditState.setVideoUrl(videoUrl);
				uploaded(videoUrl);
				
			}else{
				Toast.makeText(context,
						getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
			}
		}
	}
	
	// photo upload class
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Filled by the upload helper; the first entry holds the photo ids for updateItemPhotos.
		 */
		private List<String> resultSet = new ArrayList<String>();
		private String itemId = null;
		private String detail = null;

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
		
		public void setDetail(String detail) {
			this.detail = detail;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Uploads the existing files among the paths, skipping the trailing marker, with item_id
		 * in the headers plus those added by addLoggedUser.
		 */
		@Override
		protected String doInBackground(String... params) {
			File file = null;
			List<File> files = new ArrayList<File>();
			for(int i = 0; i < params.length - 1; i++){
				String urlPhoto = params[i];				
				file = new File(urlPhoto);
				if(file.isFile()){
					files.add(file);
				}
			}

			Map<String,String> extraHeaders = new HashMap<String,String>();
			extraHeaders.put("item_id", itemId);
			addLoggedUser(extraHeaders);
			MessageHelper messageHelper = new MessageHelper(context);
			String success = messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/tweets/uploaditemphotos", files, extraHeaders, resultSet);		
			return success;
		}

		/**
		 * On success, hands the returned ids to updateItemPhotos, whose handler counts the batch
		 * off. On failure the batch is counted off here; at zero or below the dialog closes and
		 * the saved state is cleared, both only when a dialog exists.
		 */
		@Override
		protected void onPostExecute(String result) {
			if("0".equals(result)){
				String itemPhotoIds = null;
				if(resultSet.size() > 0){
					itemPhotoIds = resultSet.get(0);
				}
				updateItemPhotos(itemId, detail, itemPhotoIds);
			}else{
				Toast.makeText(context,
						getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				// upload process status
				int uploadingCount = tweetEditStateSaved.getUploadingCount();
				uploadingCount = uploadingCount - 1;
				tweetEditStateSaved.setUploadingCount(uploadingCount);
				if(uploadingCount <= 0){
					if(loadingDialog != null) {
						loadingDialog.cancel();
						tweetEditStateSaved.clear();
					}
				}
			}
		}
	}

}
