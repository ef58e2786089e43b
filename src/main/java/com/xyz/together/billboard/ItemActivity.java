/*
 * Shows one billboard item. onCreate binds the views, creates the share clients and the response
 * handlers, then starts PullThread, which fetches the item through ShowItemWS on a worker thread
 * and posts the wrapped result to respHandler. That handler reads the favourite, follow and like
 * flags from the message. It then calls printItemInfo to parse the item JSON into fields and
 * views, and listProPhotos to fill and auto-rotate the photo flipper. Taps go through the single
 * activityListener, which dispatches on view id to navigation, login prompts, the action and
 * interaction dialogs, following and reporting. Each network action runs on its own new thread and
 * reports back through its own handler, which updates the views or shows a toast.
 */
package com.xyz.together.billboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.FollowUserWS;
import com.xyz.together.webservice.endpoint.billboard.ShowItemWS;
import com.xyz.together.webservice.endpoint.product.FlagWS;
import com.xyz.together.webservice.endpoint.profile.interaction.AddInteractionWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields filled by printItemInfo. Views are looked up once in
 * onCreate and reused by the handlers, the click listener and the dialogs.
 */
public class ItemActivity extends ActivityBase {

	/**
	 * The activity itself, captured at construction and passed as the Context to web services,
	 * inflaters and dialogs.
	 */
	private final Context	context			= ItemActivity.this;

	/**
	 * Static, so the screen width measured by the first instance in printItemInfo is cached for
	 * every later ItemActivity in the process and is not measured again while it is non-zero.
	 */
	private static int		windowWidth;

	private long			itemId			= 0;
	private String			target			= null;
	private String			itemInfo		= null;
	private JSONObject		itemInfoObj		= null;

	private RelativeLayout	bannerBoxView;
	private RelativeLayout	backBtnBoxView;
	private LinearLayout	topBarRightView;

	private LinearLayout	dataLoadingBoxView;
	private LinearLayout	loadFailedBoxView;
	private TextView		loadFailedTextView;
	private ImageView		refreshBtnView;

	private RelativeLayout	searchBtnBoxView;
	private RelativeLayout	settingsBoxView;

	private ScrollView				scrollBoxView;
	private RelativeLayout			proDetailContainerView;
	private TextView				itemTitleView;
	private ImageView				proPosterPhotoView;
	private TextView				itemPostTimeView;
	private TextView				itemPosterView;
	private TextView				followPosterView;

	private FrameLayout				photosBoxView;
	private TextView				photoCounterView;
	private ViewFlipper				itemPhotosFlipperView;
	private FrameLayout				videoItemBoxView;
	private ImageView				videoItemView;
	private TextView				itemTypeTagView;
	private TextView				itemLocHeaderView;
	private TextView				itemLocView;
	private TextView				itemNeighborView;
	private TextView				itemPricesView;
	private WebView					itemTextView;
	private TextView				itemTagsBoxView;
	private TextView				itemReadsCountView;
	private LinearLayout			proStatsView;
	private LinearLayout			itemFooterView;

	private RelativeLayout			relItemBoxView;
	private ImageView				relItemPhotoView;
	private FrameLayout				relVideoItemBoxView;
	private ImageView				relVideoItemView;
	private TextView				relItemTitleHeaderView;
	private TextView				relItemTitleView;

	private LinearLayout			pinNowBoxView;
	private LinearLayout			shareNowBoxView;
	private LinearLayout			interactionNowBoxView;
	private LinearLayout			likesBoxView;
	private ImageView				proLikeIconView;
	private TextView				itemLikesCountView;
	private TextView				itemFlagView;
	private LinearLayout			relProsBoxView;
	private LinearLayout			proListBoxView;
	private LinearLayout			commentListBoxView;
	private TextView				moreCommentsView;
	private LinearLayout			replyBoxView;
	private LinearLayout			relItemsBoxView;
	private LinearLayout			proVideosBoxView;

	private ImageView				favBtnView;
	private ImageView				shareBtnView;
	private ImageView				replyBtnView;
	private EditText				replyInpView;
	private TextView				repliesCountView;
	private TextView				postReplyView;

	private String	commentToDel	= null;
	private int		commentStart	= 0;

	private GestureDetector	gDetector	= null;
	private int				pos			= 0;

	private JSONObject	relItemObj	= null;
	private JSONArray	relProductsArr;
	private String		videoUrl	= null;
	private JSONArray	photosArr;
	private String		posterId	= null;
	private String		posterName	= null;
	private String		posterPhoto	= null;
	/**
	 * These three are static and so shared by every ItemActivity instance. A second item screen
	 * opened on top, for example by the refresh button, overwrites the values the first one set.
	 * imageUrl ends up as the first photo's URL, or as a logo path under WEBSITE_ROOT when the
	 * item has no photos.
	 */
	protected static String	title			= "";
	protected static String	imageUrl		= "";
	protected static String	description	= "";
	private String			itemDetail;

	private int		followAuthor;
	private int		itemCommentCount;
	private int		itemFavCount;
	private int		itemLikeCount;
	protected boolean	faved	= false;
	protected boolean	liked	= false;

	protected QQAuth	mQQAuth;
	protected QQShare	mQQShare	= null;
	protected CommonDialog	shareToWeixinDialogView;

	final int BIG_PHOTOS_LIST_SIZE		= 5;
	final int THUMB_PHOTOS_COLUMN_SIZE	= 3;

	/**
	 * Order matters here: every view and listener is bound and respHandler is assigned before
	 * PullThread starts, because the thread posts its result to respHandler and that handler
	 * writes into those views. The handlers assigned after the start are not used by PullThread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billboard);
        
		// item_id arrives as a string extra and is parsed to a long with 0 as the fallback. That
		// id is later sent to ShowItemWS, FlagWS, the photo gallery and the share link.
		Intent intent = getIntent();
		if (intent != null) {
			itemId = Utils.toLongValue(intent.getStringExtra("item_id"), 0);
			target = intent.getStringExtra("target");
		}

		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
		
		// The share type defaults to 1 when the key_share_type extra is missing.
		mShareType = getIntent().getIntExtra("key_share_type", 1);
		
		String redirectURL = "https://auth.example/login";
		String scope = "email,"+ "direct_messages_read,direct_messages_write,"
				+ "friendships_groups_read,friendships_groups_write,"
				+ "statuses_to_me_read,follow_app_official_microblog,"
				+ "invitation_write";
		// The Weibo API is registered with the app key from AppConst.KVS, the redirect URL above
		// and the comma-joined scope list.
		AuthInfo authInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), redirectURL, scope);
		
		mWBAPI = WBAPIFactory.createWBAPI(this);
		mWBAPI.registerApp(this, authInfo);
		
		// mAppid comes from a field initializer, so it already holds its value when onCreate runs.
		// The QQ share object is built from the token of this auth instance.
		mQQAuth = QQAuth.createInstance(mAppid, getApplicationContext());
		mQQShare = new QQShare(this, mQQAuth.getQQToken());

		bannerBoxView							= (RelativeLayout)findViewById(R.id.bannerBox);
		backBtnBoxView							= (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		topBarRightView							=(LinearLayout)findViewById(R.id.topBarRight);
		searchBtnBoxView						= (RelativeLayout)findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);

		settingsBoxView							= (RelativeLayout)findViewById(R.id.settingsBox);
		settingsBoxView.setOnClickListener(activityListener);

		bannerContainerBoxView 					= (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView						= (RelativeLayout) findViewById(R.id.bannerContainer);

		dataLoadingBoxView						= (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView						= (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView						= (TextView)	 findViewById(R.id.loadFailedText);
		refreshBtnView							= (ImageView)	 findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		shutAdsBtnView							= (ImageView)	 findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
				
		scrollBoxView							= (ScrollView) findViewById(R.id.scrollBox);
		photoCounterView						= (TextView)findViewById(R.id.photoCounter);
		proDetailContainerView					= (RelativeLayout)findViewById(R.id.itemDetailContainer);
		itemTitleView							= (TextView)findViewById(R.id.itemTitle);
		proPosterPhotoView 						= (ImageView)findViewById(R.id.proPosterPhoto);
		proPosterPhotoView.setOnClickListener(activityListener);

		itemPostTimeView						= (TextView)findViewById(R.id.itemPostTime);
		itemPosterView							= (TextView)findViewById(R.id.proPoster);
		itemPosterView.setOnClickListener(activityListener);

		followPosterView							= (TextView)findViewById(R.id.followPoster);
		followPosterView.setOnClickListener(activityListener);
		itemTypeTagView							= (TextView)findViewById(R.id.itemTypeTag);
		itemLocHeaderView						= (TextView)findViewById(R.id.itemLocHeader);
		itemLocView								= (TextView)findViewById(R.id.itemLoc);
		itemNeighborView						= (TextView)findViewById(R.id.itemNeighbor);
		itemPricesView							= (TextView)findViewById(R.id.proPrices);

		itemTextView							= (WebView)findViewById(R.id.proText);
		itemTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		
		photosBoxView							= (FrameLayout)findViewById(R.id.photosBox);
		itemPhotosFlipperView					= (ViewFlipper)findViewById(R.id.itemPhotosFlipper);

		// Only this listener's onFling moves the photo flipper. It shares pos and proPhotosCount
		// with the auto-advance runnable in listProPhotos.
		gDetector								= new GestureDetector(new MyGestureDetector());

		proVideosBoxView						= (LinearLayout)findViewById(R.id.itemVideosBox);
		videoItemBoxView						= (FrameLayout)findViewById(R.id.videoItemBox);
		videoItemView							= (ImageView)findViewById(R.id.videoItem);
		itemFooterView							= (LinearLayout)findViewById(R.id.itemFooter);
		itemTagsBoxView							= (TextView)findViewById(R.id.itemTagsBox);
		itemReadsCountView						= (TextView)findViewById(R.id.itemReadsCount);
		
		relItemBoxView							= (RelativeLayout)findViewById(R.id.relItemBox);
		relItemPhotoView						= (ImageView)findViewById(R.id.relItemPhoto);
		relVideoItemBoxView						= (FrameLayout)findViewById(R.id.relVideoItemBox);
		relVideoItemView						= (ImageView)findViewById(R.id.relVideoItem);
		relItemTitleHeaderView					= (TextView)findViewById(R.id.relItemTitleHeader);
		relItemTitleView						= (TextView)findViewById(R.id.relItemTitle);
		
		proStatsView							= (LinearLayout)findViewById(R.id.itemStats);
		shareNowBoxView							= (LinearLayout)findViewById(R.id.shareNowBox);
		shareNowBoxView.setOnClickListener(activityListener);
		
		interactionNowBoxView					= (LinearLayout)findViewById(R.id.interactionNowBox);
		interactionNowBoxView.setOnClickListener(activityListener);
		
		pinNowBoxView							= (LinearLayout)findViewById(R.id.pinNowBox);
		pinNowBoxView.setOnClickListener(activityListener);
		
		
		likesBoxView							= (LinearLayout)findViewById(R.id.likesBox);
		likesBoxView.setOnClickListener(activityListener);
		
		proLikeIconView							= (ImageView)findViewById(R.id.itemLikeIcon);
		itemLikesCountView						= (TextView)findViewById(R.id.itemLikesCount);
		itemFlagView							= (TextView)findViewById(R.id.itemFlag);
		itemFlagView.setOnClickListener(activityListener);
		
		relItemsBoxView							= (LinearLayout)findViewById(R.id.relItemsBox);
		resultListBoxView						= (LinearLayout)findViewById(R.id.resultListBox);
		relProsBoxView							= (LinearLayout)findViewById(R.id.relProsBox);
		proListBoxView							= (LinearLayout)findViewById(R.id.proListBox);

		commentListBoxView						= (LinearLayout)findViewById(R.id.commentListBox);
		moreCommentsView						=(TextView)findViewById(R.id.moreComments);
		moreCommentsView.setOnClickListener(activityListener);

		replyBoxView							= (LinearLayout)findViewById(R.id.replyBox);

		// Handles the result of the item fetch. Whatever the outcome, the loading box is hidden
		// and the banner and top bar are shown first; then either the item is rendered or the
		// failed box or a toast appears. Any exception while rendering ends in the data_unloaded
		// toast instead of a crash.
		respHandler								= new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					bannerBoxView.setVisibility(View.VISIBLE);
					topBarRightView.setVisibility(View.VISIBLE);
					int respId = msg.what;
					Bundle bundle = msg.getData();
					if (respId == LesConst.YES) {
						itemInfo = bundle.getString("item_info");
						if (Utils.isNullOrEmpty(itemInfo)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							return ;
						}
						// The favourite, follow and like flags travel as strings in the bundle,
						// and only the value 1 counts as set. The fav and like reads fall back to
						// 0 when the value is missing or unparsable.
						int iValue = Utils.toIntValue(bundle.getString("item_faved"), 0);
						if (iValue == 1) 
							faved = true;
						followAuthor = Utils.toIntValue(bundle.getString("follow_author"));
						if (followAuthor == 1)
							followPosterView.setText(getResources().getString(R.string.followed));
						iValue = Utils.toIntValue(bundle.getString("item_liked"), 0);
						if (iValue == 1) {
							liked = true;
							if (liked)
								proLikeIconView.setImageResource(R.drawable.likes_on);
							
						}
						// printItemInfo must run before the photo step because it assigns
						// photosArr from item_photos. With no photos, imageUrl falls back to the
						// logo so the actions dialog still has an image to load.
						printItemInfo();
						if(photosArr==null || photosArr.length()==0)
						imageUrl = LesConst.WEBSITE_ROOT + "digitchanimg/sh_logo_72.png";
						else
							listProPhotos();
						scrollBoxView.setVisibility(View.VISIBLE);
					} else {
						// On failure, a server message under the ERROR_404 key is shown as a toast
						// and the failed box stays hidden. Without such a message, the connection
						// error is shown in the failed box, which also holds the refresh button.
						String error = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(ItemActivity.this, error, Toast.LENGTH_SHORT).show();
							return ;
						} else {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							return ;
						}
					}
				} catch (Exception e) {
					Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Starts the fetch. Nothing below waits for it, and its result reaches respHandler later.
		new PullThread().start();

		// Reports the outcome of submitReportData. Success shows flag_posted; otherwise the server
		// text under the SUBMIT key is toasted as it is.
		postReportDataHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respId = msg.what;
					if (respId == LesConst.YES) {
						Toast.makeText(ItemActivity.this, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					} else {
						Bundle bundle = msg.getData();
						String respMsg = bundle.getString(LesConst.SUBMIT);
						Toast.makeText(ItemActivity.this, respMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles followUser's reply. The followed value decides the label: 1 gives follow_added
		// and anything else gives add_follow.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respId = msg.what;
					Bundle bundle = msg.getData();
					if (respId == LesConst.YES) {
						int iValue = Utils.toIntValue(bundle.getString("followed"), 0);
						if (iValue == 1) {
							followPosterView.setText(getResources().getString(R.string.follow_added));
						} else {
							followPosterView.setText(getResources().getString(R.string.add_follow));
						}
					} else
						Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// On success the interaction dialog is cancelled if it exists. Its input was already
		// cleared when the request was sent.
		singlePostInteractionHandler =  new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respId = msg.what;
					Bundle bundle = msg.getData();
					
					if (respId == LesConst.YES) {
						Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						if( singleItemInteractionsDialogView != null)
							singleItemInteractionsDialogView.cancel();
					} else
						Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		addItemToFavHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respId = msg.what;
					Bundle bundle = msg.getData();
					if (respId == LesConst.YES) {
						int favCount = Utils.toIntValue(bundle.getString("fav_count"));
						// The new count is compared with the last stored one: an equal or higher
						// count marks the item as faved, a lower one as not faved. For example,
						// with 3 stored, a reply of 4 sets faved and stores 4, while a reply of 2
						// clears faved and stores 2.
						if (favCount >= ItemActivity.this.itemFavCount) {
							faved = true;
							favBtnView.setImageResource(R.drawable.ilike_on);
						} else {
							faved = false;
							favBtnView.setImageResource(R.drawable.iwish_black);
						}
						ItemActivity.this.itemFavCount = Utils.toIntValue(favCount);
					} else
						Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Updates the like counter text and the stored count from like_count, then picks the icon
		// from the liked flag, where 1 means liked.
		likePageItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respId = msg.what;
					Bundle bundle = msg.getData();
					if (respId == LesConst.YES) {
						int iValue = Utils.toIntValue(bundle.getString("like_count"));
						itemLikesCountView.setText(""+iValue);
						ItemActivity.this.itemLikeCount = Utils.toIntValue(iValue);
						iValue = Utils.toIntValue(bundle.getString("liked"));
						if (iValue == 1) {
							proLikeIconView.setImageResource(R.drawable.likes_on);
						} else {
							proLikeIconView.setImageResource(R.drawable.likes);
						}
					} else
						Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
    }
	
	/**
	 * Runs on PullThread, which keeps the service call off the UI thread. MsgWrapper wraps the raw
	 * response into msg. An exception is only printed, and the caller still sends msg with
	 * whatever it holds.
	 */
	private void pullData(Message msg) {
		try {
			ShowItemWS t = new ShowItemWS();
			int flag = LesConst.TOP_30;
			String serviceDataString = t.request(context, itemId, flag);
			MsgWrapper.wrap(serviceDataString, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses itemInfo into itemInfoObj and copies its fields into state and views. Each getString
	 * throws when its key is missing, which jumps to the catch and skips every later step: values
	 * set before the missing key stay, and the rest of the screen stays unfilled. video_url and
	 * query_item are the only keys checked with has() first.
	 */
	private void printItemInfo() {
		try{
			itemInfoObj				= new JSONObject(itemInfo);

			photosArr				= itemInfoObj.getJSONArray("item_photos");
			String addTime			= itemInfoObj.getString("add_time");
			itemPostTimeView.setText(addTime);
			
			posterId				= itemInfoObj.getString("adder_id");
			posterName				= itemInfoObj.getString("adder_name");
			posterPhoto				= itemInfoObj.getString("adder_avatar");
			itemPosterView.setText(posterName);
			// The poster id is stored as the tag of both the name and the avatar, where
			// activityListener reads it back to open UserHomeActivity.
			itemPosterView.setTag(posterId);
			proPosterPhotoView.setTag(posterId);
			
			loadImage(proPosterPhotoView, posterPhoto);

			if (windowWidth == 0)
				windowWidth = Utils.getWindowWidth(this);

			// Every link found in the description is replaced in place by its formatted form
			// before the CSS is added. The description field set below keeps the raw item_desc
			// text instead.
			itemDetail				= itemInfoObj.getString("item_desc");
			List<String> urlList = Utils.parseUrlLink(itemDetail);
			if (urlList != null && urlList.size() > 0) {
				for (String url: urlList) { 
					itemDetail = itemDetail.replace(url, Utils.formatUrlLink(url));
				}
			}
			
			title				= itemInfoObj.getString("item_title");
			if (!Utils.isNullOrEmpty(title)) {
				itemTitleView.setText(title);
				itemTitleView.setVisibility(View.VISIBLE);
			}

			description 			= itemInfoObj.getString("item_desc");
			itemDetail 				= Utils.addCss(itemDetail);		
			initCommonWebView(itemTextView, windowWidth);		
			// With WEBSITE_ROOT as the base URL, relative paths inside the description resolve
			// against the site root.
			itemTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, itemDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
			// The name imagelistener must match window.imagelistener in the script injected by
			// addImageClickListner. That script is what routes image taps to this
			// JavascriptInterface.
			itemTextView.addJavascriptInterface(new JavascriptInterface(ItemActivity.this, ""+itemId, itemDetail), "imagelistener");
			itemTextView.setWebViewClient(new WebViewClientMonitor());


			String catId			= itemInfoObj.getString("cat_id");
			Utils.setCatText(itemTagsBoxView, catId);
			
			proStatsView.setVisibility(View.VISIBLE);
			
			if (faved && favBtnView != null)
				favBtnView.setImageResource(R.drawable.ilike_on);
			itemFooterView.setVisibility(View.VISIBLE);

			// Province, address and neighborhoods are each shown only when non-empty; otherwise
			// their views keep the visibility the layout gives them.
			String province				= itemInfoObj.getString("province");
			if (!Utils.isNullOrEmpty(province)) {
				itemLocHeaderView.setText(province);
				itemLocHeaderView.setVisibility(View.VISIBLE);
			}
			String address				= itemInfoObj.getString("address");
			if (!Utils.isNullOrEmpty(address)) {
				itemLocView.setText(address);
				itemLocView.setVisibility(View.VISIBLE);
			}
			String neighborhoods		= itemInfoObj.getString("neighborhoods");;
			if (!Utils.isNullOrEmpty(neighborhoods)) {
				itemNeighborView.setText(neighborhoods);
				itemNeighborView.setVisibility(View.VISIBLE);
			}
			String lat = itemInfoObj.getString("lat");
			String lon = itemInfoObj.getString("lon");
			if (!Utils.isNullOrEmpty(lat) && !Utils.isNullOrEmpty(lon)) {
			}
			// videoUrl is reset first, so showSingleItemActions reads an empty string rather than
			// a stale URL when the item has no video. Glide loads the video URL into the
			// thumbnail, and a tap passes the URL to ItemVideoGalleryActivity.
			videoUrl 				= "";
			if(itemInfoObj.has("video_url") )
				videoUrl 			=itemInfoObj.getString("video_url");
			if (!Utils.isNullOrEmpty(videoUrl)) {
				Glide.with(this).load( videoUrl).into(videoItemView);
				videoItemBoxView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("video_url",videoUrl);
						Intent intent = new Intent(ItemActivity.this,ItemVideoGalleryActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				proVideosBoxView.setVisibility(View.VISIBLE);
			}
			// relItemObj is only replaced when query_item exists. relative_item_type then selects
			// the header (product versus biz or shop), and any other type leaves the header text
			// as laid out. activityListener handles the box click and reads relative_item_id and
			// the type again.
			if(itemInfoObj.has("query_item"))
				relItemObj 			= 	itemInfoObj.getJSONObject("query_item");
			if (relItemObj != null) {
				String relType = itemInfoObj.getString("relative_item_type");
				
				if (AppConst.INTERACTION_PRODUCT.equals(relType))
					relItemTitleHeaderView.setText(getResources().getString(R.string.bind_product)+getResources().getString(R.string.coma));
				else if (AppConst.INTERACTION_BIZ.equals(relType) || AppConst.INTERACTION_SHOP.equals(relType))
					relItemTitleHeaderView.setText(getResources().getString(R.string.bind_biz)+getResources().getString(R.string.coma));
					
				relItemTitleView.setText(relItemObj.getString("name"));
				relItemBoxView.setVisibility(View.VISIBLE);
				relItemBoxView.setOnClickListener(activityListener);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Worker for the first fetch. The Looper is prepared before pullData runs and told to quit
	 * before loop() is entered, so loop() returns at once and the thread ends after sending the
	 * message.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Client for the description WebView. It keeps link taps inside the app and hooks the images
	 * once the page has loaded.
	 */
	class WebViewClientMonitor extends WebViewClient {
		private WebView view;

		/**
		 * Every link tapped in the description opens WebPageActivity with the link in
		 * article_link, and returning true keeps the WebView itself from navigating. For links
		 * containing /redir, the WEBSITE_ROOT redir prefix is removed and the rest is UTF-8
		 * decoded, so the activity receives the target carried in the url parameter.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// site redirect links carry the real target in the "url" parameter
			String link = url.indexOf("/redir") != -1
					? Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "")) : url;
			Bundle bundle = new Bundle();
			bundle.putString("article_link", Utils.filterHttp(link));
			Intent intent = new Intent(ItemActivity.this, WebPageActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			addImageClickListner();
		}

		/**
		 * Remembers the WebView for addImageClickListner and turns JavaScript on before the page
		 * loads, because the image hook is run as a javascript: URL.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			this.view = view;
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Sets an onclick on every img element that calls openImage with the image's src through
		 * the imagelistener interface. It is called from onPageFinished, once the document's
		 * images are in place.
		 */
		private void addImageClickListner() {
			view.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.imagelistener.openImage(this.src);      }  }})()");
		}

		public void onSelectionStart(WebView view) {
		}
	}
	
	/**
	 * The back key finishes this screen directly and consumes the event; other keys get the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			ItemActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fills the flipper with one inflated view per photo, in array order, and starts the
	 * slideshow. It returns early when there are no photos, so the box stays hidden. Each photo's
	 * tap opens ItemPhotosGalleryActivity at that photo's index, which is copied into a final
	 * local because the listener is created inside the loop.
	 */
	private void listProPhotos() {
		if(photosArr==null || photosArr.length()==0) 
			return;
		photosBoxView.setVisibility(View.VISIBLE);
		try {
			proPhotosCount = photosArr.length();
			setPhotoCounter();
			for(int i=0;i<proPhotosCount;i++) {
				View photoItemView		= View.inflate(context, R.layout.pro_highlight_photo_item, null);
				ImageView photoView 	=(ImageView)photoItemView.findViewById(R.id.itemPhoto);
				String photo			= photosArr.getJSONObject(i).getString("url");
				loadImage(photoView, photo);
				// The first photo becomes the shared imageUrl used by the actions dialog.
				if (i==0)
					imageUrl			= photo;
				final int index 		= i;
				photoView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						Bundle bundle = new Bundle();
						bundle.putString("item_id",""+itemId);
						bundle.putString("start",""+index);
						Intent intent = new Intent(ItemActivity.this,ItemPhotosGalleryActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

				itemPhotosFlipperView.addView(photoItemView, i);

			}
			// The handler is kept in photoHandler so onDestroy can remove the runnable. The
			// runnable reposts itself every 5000 ms and advances pos with wrap-around, in step
			// with showNext: with 3 photos, pos goes 0, 1, 2, 0. With one photo, pos stays 0.
			final Handler handler = new Handler();
			photoHandler = handler;
			handler.postDelayed(new Runnable() {
				public void run() {
			        if(pos<proPhotosCount-1)
			        	pos++;
			        else
			        	pos = 0;
			        itemPhotosFlipperView.showNext();
			        setPhotoCounter();
			        handler.postDelayed(this, 5000);
				}
			}, 5000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * removeCallbacksAndMessages(null) drops every pending post on photoHandler. This ends the
	 * self-reposting slideshow, so it stops touching the views once the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		if (photoHandler != null)
			photoHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Only onFling reacts. The other callbacks do nothing, and a single tap-up is reported as not
	 * handled.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * A swipe to the left (start x greater than end x) shows the next photo, and a swipe to
         * the right shows the previous one; both wrap. With 4 photos, left from pos 3 gives 0 and
         * right from pos 0 gives 3. With one photo or none, or with no horizontal movement, the
         * fling is not consumed. setDisplayedChild uses pos, so the slideshow and the swipes share
         * one position.
         */
        @Override
        public boolean onFling(MotionEvent e1,
                        MotionEvent e2,
                        float velocityX,
                        float velocityY) {
        	
			if(proPhotosCount<=1)
				return false;
        	if (e1.getX() > e2.getX()) {

                itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
                if(pos<proPhotosCount-1)
                	pos++;
                else
                	pos = 0;
                itemPhotosFlipperView.setDisplayedChild(pos);
        		setPhotoCounter();
        		
                return true;

        	} else if (e1.getX() < e2.getX()) {
        		
                itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
        		
                if(pos>0)
                	pos--;
                else
                	pos = proPhotosCount-1;
                itemPhotosFlipperView.setDisplayedChild(pos);
        		setPhotoCounter();
        		
                return true;
        	}
            return false;
        }

	}
	
	/**
	 * The label reads the flipper's displayed child rather than pos, so it matches what is on
	 * screen: child 0 of 4 photos shows 1/4.
	 */
	private void setPhotoCounter() {
		int displayedChild = itemPhotosFlipperView.getDisplayedChild();
		photoCounterView.setText((displayedChild + 1) + "/" + proPhotosCount);
		photoCounterView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * An Html.ImageGetter that does not return images to the text. getDrawable starts an async
	 * download and returns null at once, and the fetched drawable is handed to shareTo instead.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
			Context c;
			TextView container;

			public URLImageGetter(Context context, TextView textView) {
				c = context;
				container = textView;

			}

			public Drawable getDrawable(String source) {
				ImageGetterAsyncTask task = new ImageGetterAsyncTask();
				task.execute(source);
				return null;
			}

			/**
			 * The bounds are the display width by a 4:3 height; for example, a width of 1080 gives
			 * 1080 by 810. The cast requires the context to be an Activity.
			 */
			public Rect getDefaultImageBounds(Context context) {

				int w = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
				int h = w * 3 / 4;
				return new Rect(0, 0, w, h);
			}

			public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

				@Override
				protected void onPostExecute(Drawable result) {
					if(result==null) 
						return ;
					shareTo(result);
				}

				@Override
				protected Drawable doInBackground(String... params) {
					String source = params[0];
					return fetchDrawable(source);
				}

				/**
				 * Downloads and decodes the image; any failure returns null, which onPostExecute
				 * ignores. The drawable is then shrunk to fit the default bounds with its aspect
				 * ratio kept, but never enlarged: the larger of the width and height ratios
				 * divides both sides, and a ratio under 1 is raised to 1.
				 */
				public Drawable fetchDrawable(String urlString) {
					Drawable bmpD = null;
					try {
						URL url = new URL(urlString);
						
						Drawable d 			= Drawable.createFromResourceStream(c.getResources(), null, url.openStream(), "", null);
						Bitmap bm 			= ImageUtil.drawableToBitmap(d);
						maxZoom(bm);
						bmpD 				= new BitmapDrawable(getResources(), bm);

					} catch (Exception e) {
						return null;
					}

					Rect rect 	= getDefaultImageBounds(c);
					int realWidth 	= rect.width();
					int realHeight 	= rect.height();

					double ratioWidth = (bmpD.getIntrinsicWidth()) / (double) realWidth;
					double ratioHeight = (bmpD.getIntrinsicHeight()) / (double) realHeight;

					// With bounds of 1080 by 810, a 2160 by 810 image gives ratios 2.0 and 1.0, so
					// both sides are halved to 1080 by 405. A 540 by 400 image gives ratios below
					// 1 and keeps its 540 by 400 size.
					double radio = ratioWidth > ratioHeight ? ratioWidth : ratioHeight;
					if (radio < 1)
						radio = 1;
					bmpD.setBounds(0, 0, (int) ((bmpD.getIntrinsicWidth()) / radio), (int) ((bmpD.getIntrinsicHeight()) / radio));
					return bmpD;
				}

			}
		}

	/**
	 * Shares a plain-text link to the item page (WEBSITE_ROOT plus billboard/item/ and the id)
	 * through the system chooser. The full text goes into EXTRA_TEXT, sms_body and Kdescription,
	 * and only its prefix into the subject.
	 */
	private void shareTo(Drawable d) {
		String url 			= LesConst.WEBSITE_ROOT + "billboard/item/" + itemId;
		String shareContent = "「好搭人布告」点击阅读： " + url; 
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT, "「好搭人布告」点击阅读：");
		it.putExtra(Intent.EXTRA_TEXT, shareContent);
		it.putExtra("sms_body", shareContent);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		it.putExtra("Kdescription", shareContent);
		it.setType("text/plain");

		// A failure to start the chooser is printed and otherwise ignored.
		try {
			it = Intent.createChooser(it, "分享到");
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private Handler commentHandler;
	private Handler respHandler;
	private Handler postReportDataHandler;
	private Handler relItemsHandler;
	private Handler moreCommentsHandler;
	private Handler delCommentHandler;
	private Handler followHandler;
	private Handler msgHandler;
	protected Handler sharedHandler;
	private Handler singleFolllowAuthorHandler;
	private Handler singleUnfolllowAuthorHandler;
	private Handler singlePinHandler;
	private Handler singlePostInteractionHandler;
	private Handler 				addItemToFavHandler;
	private Handler 				likePageItemHandler;

	/**
	 * The number of photos in the flipper, set in listProPhotos. onFling, the slideshow and
	 * setPhotoCounter all use it as the wrap-around bound.
	 */
	int proPhotosCount = 0;
	private Handler photoHandler;
	
	protected ActivityBase.FullScreenDialog shareDialogView;

	private CommonDialog sendMsgDialogView;
	
	private ActivityBase.TransparentDialog itemActionsDialogView = null;
	private CommonDialog delComfirmDialogView;
	private CommonDialog flagDialogView;
	ActivityBase.TransparentDialog singleItemInteractionsDialogView = null;
	String interactionMessageType = AppConst.INTERACTION_BILLBOARD;

	/**
	 * One listener for the screen's clickable views and those of its dialogs, dispatching on the
	 * view id. Actions that need an account check the login state first and show the login window
	 * otherwise.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			int viewId = v.getId();
			if (R.id.backBtnBox == viewId) {
				back();
			} else if (R.id.proPosterPhoto==viewId || R.id.proPoster==viewId){
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(ItemActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}  else if (R.id.shareBtn==viewId || R.id.shareBox==viewId || R.id.shareNowBox==viewId)
				shareProduct();
			 else if (R.id.replyBtn == viewId) {
				// Scrolls to y 400 only when there are comments in the list.
				if (ItemActivity.this.commentListBoxView.getChildCount() > 0)
					scrollBoxView.scrollTo(0, 400);
			} else if (R.id.favBtn == viewId) {
				// The fav button and the likes box only prompt a logged-out user to log in; for a
				// logged-in user, these branches do nothing.
				if (!AppConst.userState.isLoggedIn())
					popupLoginWindow(null);
			} 
			
			else if(R.id.likesBox == viewId) {
				if (!AppConst.userState.isLoggedIn())
					popupLoginWindow(null);
			} 
			else if(R.id.posterPhoto==viewId || R.id.adderPhoto==viewId || R.id.posterName==viewId || 
					R.id.adderPhoto0==viewId || R.id.posterName0==viewId || 
					R.id.adderPhoto1==viewId || R.id.posterName1==viewId) {
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(ItemActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.followPoster==viewId) {
				if (AppConst.userState.isLoggedIn())
					followUser();
				else
					popupLoginWindow(null);
					
			}
			
			else if(R.id.favsBox0==viewId || R.id.favsBox1==viewId) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag holds on or off followed by an id. For example, a tag of on12 gives
					// id 12, the white icon and the new tag off12, and a second tap restores on12
					// with the filled icon.
					String tag = v.getTag().toString();
					String id = tag.replace("on", "").replace("off", "");
					if (tag.startsWith("on")) {
						((ImageView)v).setImageResource(R.drawable.good_white);
						v.setTag("off"+id);
					} else {
						((ImageView)v).setImageResource(R.drawable.good_on);
						v.setTag("on"+id);
					}
				} else
					popupLoginWindow(null);
			} else if (R.id.colItem0==viewId || R.id.colItem1==viewId) {
				// This local itemId shadows the field; it is the product id taken from the tapped
				// entry's tag.
				String itemId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", itemId);
				Intent intent = new Intent(ItemActivity.this, ProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.settingsBox==viewId) {
				if (AppConst.userState.isLoggedIn()) {
						showSingleItemActions(itemInfo);
				} else
					popupLoginWindow(null);
			} else if(R.id.interactionBox==viewId ||  R.id.interactionNowBox==viewId) {
				if (AppConst.userState.isLoggedIn()) {
					hideSingleItemActions();
					showSingleJsonItemInteractions();
				} else
					popupLoginWindow(null);
			} else if(R.id.addBillboardBox == viewId) {
				// Clearing billboardEditState first means AddItemActivity does not start from
				// state left by an earlier edit.
				AppConst.billboardEditState.clear();
				hideSingleItemActions();
				Intent intent = new Intent(ItemActivity.this,  AddItemActivity.class);
				startActivity(intent);
			}
			else if(R.id.reportBox == viewId ) {
				if (AppConst.userState.isLoggedIn()) {
					hideSingleItemActions();
					popupFlagDialog();
				} else
					popupLoginWindow(null);
			} 
			
			else if(R.id.priceBox==viewId || R.id.buyBox==viewId || R.id.queryBox==viewId) {
				// pick the interaction type and highlight the chosen option
				interactionMessageType = (String) v.getTag();
				// Every other option in interactionsBox gets the light border and the tapped one
				// gets the darker border, so exactly one option looks selected.
				LinearLayout interactionsBox = (LinearLayout) singleItemInteractionsDialogView.findViewById(R.id.interactionsBox);
				int childCount = interactionsBox.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = interactionsBox.getChildAt(i);
					if (!child.equals(v))
						child.setBackgroundResource(R.drawable.border_lighter_gray_radius);
				}
				v.setBackgroundResource(R.drawable.border_grey_radius);
			}
			
			else if (R.id.submitInteractionBtn == viewId ) {
				// The type check comes before the login check. Because interactionMessageType
				// starts as INTERACTION_BILLBOARD, it only fails after an option with an empty tag
				// was tapped.
				if (Utils.isNullOrEmpty(interactionMessageType)) {
					Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.pick_interaction_type), Toast.LENGTH_SHORT).show();
					return ;
				}
				
				if (AppConst.userState.isLoggedIn()) {
					try {
						EditText msgInpView = (EditText) singleItemInteractionsDialogView.findViewById(R.id.msgInp);
						String msgContent = msgInpView.getText().toString().trim();
						if (Utils.isNullOrEmpty(msgContent)) {
							Toast.makeText(ItemActivity.this, ItemActivity.this.getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
							return ;
						}
						
						// The request carries the item id from the parsed JSON, the billboard
						// type, the trimmed text, the chosen message type, and the poster as the
						// user to notify.
						String itemId = itemInfoObj.getString("id");
						String itemType = AppConst.INTERACTION_BILLBOARD;
						String notifyUserId = posterId;
						Map<String, String> map = new HashMap<String, String>();
						map.put("item_id", itemId);
						map.put("item_type", itemType);
						map.put("detail", msgContent);
						map.put("msg_type", interactionMessageType);
						map.put("notification_user_id", notifyUserId);
						
						postSingleInteractionData(map);
						// The input is cleared as soon as the request thread is started, before
						// the reply arrives.
						msgInpView.setText("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}
			} 
			
			
			else if (R.id.relItemBox == viewId) {
				// The related item's id and type come from the item JSON. A product opens
				// ProductActivity with pro_id, a biz or shop opens ShopActivity with biz_id, and
				// any other type does nothing.
				try {
					String id = itemInfoObj.getString("relative_item_id");
					String type = itemInfoObj.getString("relative_item_type");
					if (AppConst.INTERACTION_PRODUCT.equals(type)) {
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", id);
						Intent intent = new Intent(ItemActivity.this, ProductActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else if (AppConst.INTERACTION_BIZ.equals(type) || AppConst.INTERACTION_SHOP.equals(type)) {
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", id);
						Intent intent = new Intent(ItemActivity.this, ShopActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else if(R.id.refreshBtn==viewId){
				// Retry opens a new ItemActivity for the same item_id instead of fetching again
				// here. This instance is not finished, so it stays underneath the new one.
				Bundle bundle = new Bundle();
				bundle.putString("item_id",""+itemId);
				Intent intent = new Intent(ItemActivity.this,	ItemActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};


	/**
	 * Builds the actions dialog once and reuses it; an existing dialog is dismissed, its content
	 * refreshed, and then shown again. The three option boxes all carry the item JSON string as
	 * their tag and send taps to activityListener.
	 */
	private void showSingleItemActions(String jsonItemStr ) {
		if (itemActionsDialogView == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.billboard_item_actions_box, null);
			itemActionsDialogView = new TransparentDialog(context, view);
		} else
			itemActionsDialogView.dismiss();

		itemActionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		ImageView pView 		=(ImageView)itemActionsDialogView.findViewById(R.id.itemPhoto);
		FrameLayout vBox 		=(FrameLayout) itemActionsDialogView.findViewById(R.id.videoItemBox);
		ImageView vView 		=(ImageView)itemActionsDialogView.findViewById(R.id.videoItem);
		// A video item shows the video thumbnail and hides the photo. Otherwise imageUrl is loaded
		// with Glide, unless it ends in gif or GIF, in which case loadImage is used instead. Load
		// errors are swallowed so the dialog still opens.
		if (!Utils.isNullOrEmpty(videoUrl)) {
			pView.setVisibility(View.GONE);
			try {
				Glide
				.with(context)
				.load(videoUrl)
				.into(	vView);
				vBox.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		} else {
			vBox.setVisibility(View.GONE);
			if(!imageUrl.endsWith("gif")  && !imageUrl.endsWith("GIF"))
			try {
			Glide
				.with(context)
				.load(imageUrl)
				.into(pView);
			}catch (Exception e) {
			}
	        else
			try {
				loadImage(pView, imageUrl);
				}catch (Exception e) {
				}
			pView.setVisibility(View.VISIBLE);
		}
		
		TextView titleView = ((TextView)itemActionsDialogView.findViewById(R.id.itemTitle));
		titleView.setText(title);
		
		// The tag text stays empty when item_type cannot be read.
		String itemType ="";
		try {
			itemType = itemInfoObj.getString("item_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView)itemActionsDialogView.findViewById(R.id.itemTag)).setText(itemType);
		
		RelativeLayout interactionBox = (RelativeLayout)itemActionsDialogView.findViewById(R.id.interactionBox);
		interactionBox.setTag(jsonItemStr);
		interactionBox.setOnClickListener(activityListener);
		
		RelativeLayout addBillboardBox = (RelativeLayout)itemActionsDialogView.findViewById(R.id.addBillboardBox);
		addBillboardBox.setTag(jsonItemStr);
		addBillboardBox.setOnClickListener(activityListener);

		
		RelativeLayout reportBox = (RelativeLayout) itemActionsDialogView.findViewById(R.id.reportBox);
		reportBox.setTag(jsonItemStr);
		reportBox.setOnClickListener(activityListener);
		
		itemActionsDialogView.show();
	}
	
	private void hideSingleItemActions() {
		if (itemActionsDialogView != null)
			itemActionsDialogView.cancel();
	}
	
	/**
	 * Follows the same reuse pattern as the actions dialog: created once, then dismissed and shown
	 * again on later calls. Submit goes to activityListener. The close button cancels the dialog,
	 * and a successful post also cancels it from singlePostInteractionHandler.
	 */
	protected void showSingleJsonItemInteractions() {
		if(singleItemInteractionsDialogView== null) {
			View interactionsView = LayoutInflater.from(context).inflate(R.layout.msg_interaction_box, null);
			singleItemInteractionsDialogView = new TransparentDialog(context, interactionsView);
		} else
			singleItemInteractionsDialogView.dismiss();
		singleItemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		try {
			((TextView)singleItemInteractionsDialogView.findViewById(R.id.submitInteractionBtn)).setOnClickListener(activityListener);;
			((TextView)singleItemInteractionsDialogView.findViewById(R.id.closePopup)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					singleItemInteractionsDialogView.cancel();
				}
			});
			
			singleItemInteractionsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	

	/**
	 * Posts the interaction map on a new thread; the wrapped reply goes to
	 * singlePostInteractionHandler.
	 */
	private void postSingleInteractionData(final Map<String, String> data) {
		new Thread() {
			public void run() {
				AddInteractionWS r = new AddInteractionWS();
				String respJsonString = r.request(context, data);
				Message msg = new Message();
				MsgWrapper.wrap(respJsonString, msg);
				singlePostInteractionHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Follows the current poster by posterId on a new thread and reports to followHandler.
	 * posterId is only set once printItemInfo has run.
	 */
	public void followUser() {
		new Thread() {
			public void run() {
				FollowUserWS r = new FollowUserWS();
				String respJsonString = r.request(context, posterId);
				Message msg = new Message();
				MsgWrapper.wrap(respJsonString, msg);
				followHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Each of the five options carries its report reason as the view tag, which submitReportData
	 * sends after the dialog is dismissed. The dialog is created on the first call and reused
	 * afterwards.
	 */
	private void popupFlagDialog() {
		View reportItemBoxView = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
		if (flagDialogView == null) {
			flagDialogView = new CommonDialog(context, reportItemBoxView);
		}

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				flagDialogView.dismiss();
				String msg = (String) view.getTag();
				submitReportData(msg);
			}
		};
		((RelativeLayout) flagDialogView.findViewById(R.id.opt1)).setOnClickListener(clickListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt2)).setOnClickListener(clickListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt3)).setOnClickListener(clickListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt4)).setOnClickListener(clickListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt5)).setOnClickListener(clickListener);
		((LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flagDialogView.dismiss();
			}
		});

		flagDialogView.show();
	}

	/**
	 * Sends the reason, the item id and the billboard type through FlagWS on a new thread, then
	 * posts the reply to postReportDataHandler. The Looper is prepared and quit in the same way as
	 * in PullThread.
	 */
	private void submitReportData(final String msg) {
		new Thread() {
			public void run() {
				Looper.prepare();
				FlagWS r 		= new FlagWS();
				String respStr	= r.request(context, ""+itemId, AppConst.INTERACTION_BILLBOARD, msg);
				Message m 		= new Message();
				MsgWrapper.wrap(respStr, m);
				postReportDataHandler.sendMessage(m);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	
	protected int mExtarFlag = 0x00;
	protected int shareType = 1;
	/**
	 * mAppid is passed to QQAuth.createInstance in onCreate. shareType here is a different field
	 * from the mShareType read from the intent.
	 */
	protected String mAppid="YOUR_QQ_APP_ID";

	/**
	 * A pool of ten threads, created along with every instance of this activity.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(10);
	
}
