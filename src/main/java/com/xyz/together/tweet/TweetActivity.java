/*
 * Shows one posted item's detail page. onCreate reads the item id from the intent, binds the
 * views, builds the main-thread handlers and starts a worker thread. That thread fetches the item
 * and posts the wrapped result to respHandler, which fills the header, HTML body, tags, counters,
 * comment list and cover-slide flipper. Likes, favorites, follows, comments, deletions, reports
 * and applications each send a request on a new thread and post the result to their own handler,
 * which then updates the views. Fields such as item, itemOutboundSkills, itemCommentCount,
 * commentStart, matchId and pos carry state between these callbacks, and a gesture detector fed
 * from dispatchTouchEvent pages the cover flipper and opens the galleries.
 */
package com.xyz.together.tweet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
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
import com.xyz.adapter.CommunityCommentItemAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.TagColAdapter;
import com.xyz.adapter.TagGridAdapter;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.TagListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.ContactUsActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.utils.FlowLayout;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the bound views and the item state that the click listener, the handlers and the
 * worker threads share. The handlers are assigned in onCreate, so every action that posts to one
 * relies on onCreate having run first.
 */
public class TweetActivity extends ActivityBase {
	/**
	 * Holds the activity itself, so anonymous listeners and threads can start activities and show
	 * toasts without qualifying this.
	 */
	private final Context context = this;
	/**
	 * Passed to initCommonWebView when the item body is rendered in printItemInfo.
	 */
	private static int windowWidth;
	
	private ImageView backBtnView;
	private LinearLayout topBarRightView;
	private RelativeLayout searchBtnBoxView;
	private RelativeLayout settingsBoxView;
	private ImageView shareBtnView;
	private ViewFlipper resultsBox4TopView;
	private ImageView bannerAd1View;
	private LinearLayout dataLoadingBoxView;
	private TextView topItemsTitleView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ScrollView scrollBoxView;
	private RelativeLayout itemDetailContainerView;
	private RelativeLayout posterBoxView;
	private ImageView posterPhotoView;
	private TextView itemPosterView;
	private TextView posterTagView;
	private TextView posterPostsView;
	private LinearLayout msgBtnView;
	private LinearLayout applyBtnView;
	private LinearLayout applyStatsBoxView;
	private TextView itemApplyCountView;
	private RelativeLayout transactionNoticeBoxView;
	private TextView askForHelpView;
	private TextView itemTitleView;
	private TextView itemPostTimeView;
	private TextView itemLocHeaderView;
	private TextView itemLocView;
	private TextView itemNeighborView;
	private LinearLayout outboundTagItemsSectionView;
	private FlowLayout outboundTagItemsBoxView;
	private LinearLayout inboundTagItemsSectionView;
	private FlowLayout inboundTagItemsBoxView;
	private WebView itemTextView;
	private FrameLayout itemPhotosBoxView;
	private LinearLayout itemBigPhotosBoxView;
	private ViewFlipper itemPhotosFlipperView;
	private TextView photoCounterView;
	private LinearLayout itemVideosBoxView;
	private FrameLayout videoItemBoxView;
	private ImageView videoItemView;
	private TextView seeAllPostsView;
	private LinearLayout itemPropsOutterBoxView;
	private LinearLayout itemTypeBoxView;
	private LinearLayout tradeTypeBoxView;
	private LinearLayout itemCatsBoxView;
	private LinearLayout applierTypeBoxView;
	private TextView applierTypeView;
	private LinearLayout joinTypeBoxView;
	private TextView joinTypeView;
	private LinearLayout priceBoxView;
	private TextView priceView;
	private LinearLayout inventoryBoxView;
	private TextView inventoryView;
	private LinearLayout itemCirclesOutterBoxView;
	private LinearLayout itemCirclesBoxView;
	private LinearLayout timeBoxView;
	private LinearLayout beginTimeBoxView;
	private TextView beginTimeView;
	private LinearLayout endTimeBoxView;
	private TextView endTimeView;
	private LinearLayout bottomResultsBoxView;
	private TextView itemReadsCountView;
	private RelativeLayout itemStatsView;
	private TextView itemFlagView;
	private ImageView reviewerPhotoView;
	private RelativeLayout botBarBoxView;
	private LinearLayout likeItemBoxView;
	private ImageView likeIconView;
	private TextView likeTextView;
	private LinearLayout favItemBoxView;
	private ImageView favIconView;
	private TextView favTextView;
	private LinearLayout writeReviewBoxView;
	private ImageView writeReviewIconView;
	private ImageView replyBtnView;
	private TextView replyTextView;
	private TextView commentListHeaderView;
	private LinearLayout commentListBoxView;
	private TextView moreCommentsView;
	private FrameLayout replyHintBoxView;
	private EditText replyEntryView;
	private LinearLayout middleAdResultsBoxView;
	private ImageView refreshBtnView;
	
	private TextView bottomResultsBoxTitleView;

	//ws
	private Handler promotionsHandler; //推广位
	/**
	 * Receives the related-items result and hands the "rrl" list to parseRelItems.
	 */
	private Handler relItemsHandler; //相关文章列表处理器
	/**
	 * Receives the follow result and restyles the follow button from the returned followed flag.
	 */
	private Handler followPosterHandler;
	
	/**
	 * Shown by apply while the application request runs; applyHandler cancels it before it reads
	 * the result.
	 */
	public Dialog progressDialog;
	
	private CommonDialog addContactsComfirmDialogView;
	
	/**
	 * Built in onCreate with MyGestureDetector. dispatchTouchEvent and onTouchEvent feed it touch
	 * events.
	 */
	private GestureDetector gDetector = null;
	
	/**
	 * Set by displayUserInfo from the profile response that is fetched when the tag picker opens.
	 */
	JSONObject profileInfo = null;
	JSONArray myOutboundSkills = null;
	JSONArray myInboundSkills = null;
	/**
	 * Tag array of the item. The tag picker and the tagItem click branch replace it with a rebuilt
	 * array whose entries carry a "pick" flag, and resetApplyData reads that flag.
	 */
	JSONArray itemOutboundSkills = null;
	JSONArray itemInboundSkills = null;
	
	private Handler respHandler;
	private Handler respProfileHandler;
	private Handler addItemToFavHandler;
	private Handler likeItemHandler;
	private Handler applyHandler; //申请提交结果处理器
	private Handler commentHandler; //评论提交结果处理器
	private Handler delCommentHandler; //删除评论处理器
	private Handler moreCommentsHandler; //更多评论处理器
	private Handler postReportDataHandler; //举报提交结果处理器

	/**
	 * Stays 0 when the intent has no "item_id" extra or the extra cannot be parsed. Every request
	 * in this class sends this value.
	 */
	private long itemId = 0;
	
	private CommonDialog flagDialogView;
	
	private CommonDialog delComfirmDialogView; //删除评论确认对话框
	/**
	 * Comment id taken from the tapped delete icon's tag. The delete thread sends it, and
	 * delCommentHandler uses it to find the row to remove.
	 */
	private String commentToDel = null;
	
	/**
	 * Id of the item's author, read from "adder_id" in printItemInfo. It tags the author views and
	 * is sent by followPoster.
	 */
	private String posterId = null;
	private TextView followPosterView;
	
	/**
	 * Offset of the next page of comments. moreComments advances it by TOP_15 before each request,
	 * because the first page comes with the item itself.
	 */
	private int commentStart = 0;
	/**
	 * Total comment count from "replies_count". The comment handlers adjust it locally after each
	 * post or delete, and it decides whether the more-comments link shows.
	 */
	private int itemCommentCount;
	
	private int itemLikeCount;
	private int itemFavCount;
	/**
	 * Number of applications. It comes from the item and is replaced by "match_count" after a
	 * successful apply.
	 */
	private int matchCount;
	
	/**
	 * Parsed item JSON. respHandler sets it before printItemInfo runs, and it stays null until a
	 * load succeeds.
	 */
	JSONObject item = null; 
	
	private String applierType;
	private String joinType;
	private String price;
	private String inventory;
	private String beginsDate = "";
	private String beginsTime = "";
	private String endsDate = "";
	private String endsTime = "";
	private String beginTime = "";
	private String endTime = "";
	
	private String itemDetail;
	private String itemTitle;
	/**
	 * Raw JSON text of the item's photo array. The share branch reads it again to pick the first
	 * photo url.
	 */
	private String itemPhotos = null;
	/**
	 * Number of leading photos that listItemThumbPhotos leaves out before laying out the thumbnail
	 * rows.
	 */
	final int BIG_PHOTOS_LIST_SIZE=5;
	final int THUMB_PHOTOS_COLUMN_SIZE=3;
	
	/**
	 * Set to true from the item's "faved" flag and then overwritten with the server's answer after
	 * each favorite request.
	 */
	protected boolean faved = false;
	protected boolean liked = false;
	
	int onShelf = 0;
	/**
	 * Starts at 1, so respHandler always reveals the scroll box and the bottom bar after a
	 * successful load.
	 */
	int showInfoBody = 1;
	
	/**
	 * Number of slides in the cover flipper: one for a video, if any, plus one per photo. It
	 * drives the "n/total" counter and the fling bounds.
	 */
	int coverPhotosCount = 0;
	/**
	 * Becomes true once a photo or video slide exists. Until then dispatchTouchEvent does not
	 * route touches to the gesture detector.
	 */
	boolean hasTopSlide = false;
	/**
	 * Trimmed video url. When it is set, slide 0 opens the video player and photo indexes shift
	 * down by one in onSingleTapUp.
	 */
	String itemVideoUrl = null;
	
	TextView postReplyView;
	ActivityBase.TransparentDialog replyDialogView;
	EditText replyInpView;
	
	/**
	 * Space-separated names of the picked tags, built by resetApplyData and sent as both
	 * apply_items and post_items.
	 */
	String applyItems = null;
	
	/**
	 * Single listener for the views of this screen and for the rows built by the adapters and
	 * dialogs. It dispatches on the tapped view's id and often reads data stored in the view's
	 * tag.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.askForHelp == v.getId()) {
				Intent intent = new Intent(context, ContactUsActivity.class);
				startActivity(intent);
			} else if(R.id.seeAllPosts == v.getId()) {
				// The tag holds the author id, which printItemInfo sets on this view.
				String adderId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", adderId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.followPoster == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					followPoster();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.rowTweet == v.getId()) { //点击相关动态
				try {
					JSONObject item = (JSONObject) v.getTag();
					String itemId = item.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					// Opens a new instance of this activity for the related item, so the current
					// page stays on the back stack.
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(),Toast.LENGTH_LONG).show();
				}
			} else if (R.id.searchBtnBox == v.getId()) {
				Intent intent = new Intent(context, SearchHintActivity.class);
				startActivity(intent);
			} else if(R.id.settingsBox == v.getId() || R.id.shareBtn == v.getId()) {
				// Fills the inherited title, description and imageUrl fields before shareProduct
				// reads them. For itemId 42, the link is WEBSITE_ROOT followed by
				// "digitchanws/ws/h5/_product?pro_id=42".
				title=itemTitleView.getText().toString();
				String link=LesConst.WEBSITE_ROOT+"digitchanws/ws/h5/_product?pro_id="+itemId;
				description="「好搭人产品推荐」"+title+" "+link;
				if(!Utils.isNullOrEmpty(itemPhotos)) {
					try {
						JSONArray items = new JSONArray(itemPhotos);
						// Only the url of the first entry in the photo array is used as the
						// share image.
						if(items.length()>0) imageUrl=items.getJSONObject(0).getString("url");
					} catch (JSONException e) {
					}
				}
				shareProduct();
			} else if(R.id.replyHintBox == v.getId() || R.id.replyEntry == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					//显示软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED toggles the keyboard state rather than setting it, so the
					// keyboard opens if it is closed.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					
					popupReplyDialog();
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.writeReviewBox == v.getId()) { //点击写评论，弹出评论输入框
				// Scrolls to a fixed offset of 400 pixels, but only when some comment rows are
				// present.
				if(commentListBoxView.getChildCount()>0) {
					scrollBoxView.scrollTo(0, 400);
				}

				if (AppConst.userState.isLoggedIn()) {
					// A user with certificate level 1 but no phone number is sent to
					// BindMobileActivity instead of the comment dialog. The message and apply
					// branches apply the same rule.
					if(AppConst.userState.getUserCert()==1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
						Intent intent = new Intent(context, BindMobileActivity.class);
					    startActivity(intent);
					} else {
						popupReplyDialog();
					}
				} else {
					popupLoginWindow(null);
				}
			}  else if(R.id.favItemBox == v.getId()) { 
				if (AppConst.userState.isLoggedIn()) {
					favItem();
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.likeItemBox == v.getId()) { 
				if (AppConst.userState.isLoggedIn()) {
					likeItem();
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.msgBtn == v.getId()) { //点击发送消息
				try {
					// getString throws if item is still null or has no "adder_id". The empty catch
					// then makes the tap do nothing.
					String adderId = item.getString("adder_id");
					
					if(AppConst.userState.isLoggedIn()) {
						if(AppConst.userState.getUserCert()==1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
							Intent intent = new Intent(context, BindMobileActivity.class);
						    startActivity(intent);
						} else {
							// Both lists are comma-separated id strings. The first holds users
							// this user blocked, the second holds users who blocked this user, and
							// either match stops the chat from opening.
							if(Utils.containsItems(AppConst.userState.getBlackList(), ""+adderId, ",")) {
								Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
								
								return;
							}
							if(Utils.containsItems(AppConst.userState.getBlockers(), ""+adderId, ",")) {
								Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
								
								return;
							}
							Bundle bundle = new Bundle();
							bundle.putString("user_id", adderId);
							Intent intent = new Intent(context, MyInteractionItemActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} else {
						popupLoginWindow(null);
					}
				} catch(Exception e) {
				}
				
			}  else if(R.id.applyBtn == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {//已登录用户
					if(AppConst.userState.getUserCert()==1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
						Intent intent = new Intent(context, BindMobileActivity.class);
					    startActivity(intent);
					} else {
						// The author cannot apply to their own item. The ids are compared as longs
						// after posterId is parsed.
						if(AppConst.userState.getUserId()==Utils.toLongValue(posterId)) { //不能申请自己发布的文章
							Toast.makeText(context, getResources().getString(R.string.add_match_no_self_tip), Toast.LENGTH_SHORT).show();
							
							return;
						}
						// matchId is only non-null after a successful apply in this session. A
						// repeat tap then shows the confirmation again instead of sending a second
						// request.
						if(matchId != null) {
							popupConfirmWindow(getString(R.string.apply_posted));
							
							return;
						}
						
						popTagsPicker();
					}
				} else {//非登陆用户
					popupLoginWindow(null);
					
					return;
				}
				
			} else if(R.id.tagItem == v.getId()) {
				// Only handles taps while the tag picker window exists.
				if(taggingWindow==null) return;
				
				try {
					// Reads the tapped row's JSON from its TagListHolder tag and the title to
					// match against each entry's "name".
					JSONObject row = ((TagListHolder) v.getTag()).itemObj;
					String keyWord = row.getString("title");
					
					// Walks the current tag array. For each entry whose name equals the title, it
					// flips "pick" on the tapped row object. It then copies every entry into a new
					// array, which replaces itemOutboundSkills before the picker is redrawn.
					JSONArray currItems = itemOutboundSkills;
					
					JSONArray checkedItems = new JSONArray();
					
					if(currItems!=null && currItems.length()>0) {
						for(int k=0; k<currItems.length(); k++) {
							JSONObject tagItem = (JSONObject) currItems.get(k);
							String itemName = tagItem.getString("name");
							if(keyWord.equals(itemName)) {
								if(tagItem.has("pick") && Utils.toIntValue(tagItem.get("pick"))==1) {
									row.put("pick", 0);
								} else {
									row.put("pick", 1);
								}
							}
							checkedItems.put(tagItem);
						}
					} 
					itemOutboundSkills = checkedItems;
					
					//重新渲染标签
					fillTagsDataSet();
				} catch (Exception e) {}
			}else if(R.id.itemFlag == v.getId()) {//文章举报
				if(AppConst.userState.isLoggedIn()) {//已登录用户
					popupFlagDialog();
				} else {//非登陆用户
					popupLoginWindow(null);
				}
			} else if(R.id.reviewerPhoto == v.getId() || R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()
					|| R.id.adderPhoto == v.getId()|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) { //点击发布人信息区域
				// Each of these author and photo views carries a user id in its tag, which opens
				// that user's home page.
				String adderId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", adderId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) { //点击爱心图标收藏
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					
					return;
				}
				// The tag encodes state plus product id, for example "on123". That gives pId
				// "123": the icon switches to the off image, the tag becomes "off123", and favPro
				// sends the request for the product.
				String tagValue = v.getTag().toString();
				String pId = tagValue.replace("on", "").replace("off", "");
				if(tagValue.startsWith("on")) {
					ImageView favItem = (ImageView)v;
					favItem.setImageResource(R.drawable.wish_black);
					favItem.setTag("off"+pId);
				} else {
					ImageView favItem = (ImageView)v;
					favItem.setImageResource(R.drawable.ilike_on);
					favItem.setTag("on"+pId);
				}
				favPro(pId);
			} else if(R.id.moreComments==v.getId()) {//点击加载更多评论
				moreComments();
			} else if(R.id.postReply==v.getId()) {//点击发表评论
				submitComment();
			} else if(R.id.delComment == v.getId()) { //点击显示评论删除确认窗口，待确认删除
				// The delete icon's tag holds the comment id. It is kept here until the user
				// confirms.
				commentToDel = v.getTag().toString();
				popupComfirmDialog();
			} else if(R.id.delCancel == v.getId()) { //点击删除确认取消
				delComfirmDialogView.cancel();
			} else if(R.id.delConfirm == v.getId()) { //点击删除确认
				// delComment starts the request thread and cancels the dialog itself before this
				// line runs.
				delComment();
				delComfirmDialogView.cancel();
			}else if(R.id.proItem == v.getId()  || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) { //点击商品区域/新增多图样式
				JSONObject item = (JSONObject) v.getTag();
				goToProduct(item);
			} else if(R.id.circle_item == v.getId()) {
				try {
					// Circle rows built in printItemInfo carry the circle id as a String tag. A
					// failed cast is caught and ignored.
					String circleId = (String)v.getTag();
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);
					Intent intent = new Intent(context, CircleActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch(Exception e){}
			} else if(R.id.refreshBtn == v.getId()) {
				Bundle bundle = new Bundle();
				// Starts a fresh instance with the same item id to retry the load, leaving this
				// one beneath it.
				bundle.putString("item_id", "" + itemId);
				Intent intent = new Intent(context,TweetActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.adItem == v.getId()) {
				// Ad views carry their target url in the tag. An empty url is ignored; otherwise
				// the url opens with ACTION_VIEW.
				String adUrl = (String) v.getTag();
				if(Utils.isNullOrEmpty(adUrl)) {
					return;
				}
				Uri uri = Uri.parse(adUrl);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(uri);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet);
		Intent intent = getIntent();
		if (intent != null) {
			String id = intent.getStringExtra("item_id");
			itemId = Utils.toLongValue(id, 0);
		}
		
		//微信分享
		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
		// Share type from the "key_share_type" extra, defaulting to 1.
		mShareType = getIntent().getIntExtra("key_share_type", 1);
		
		//微博分享
		String webUrl = "https://www.sample-host.example/login";
		// Registers the Weibo client with the app key from AppConst.KVS, a redirect url and a
		// comma-separated scope list.
		AuthInfo authInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK),webUrl,
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWBAPI = WBAPIFactory.createWBAPI(this);
		mWBAPI.registerApp(this, authInfo);
		
		//QQ分享
		mQQAuth = QQAuth.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
		// The QQ share object is built from the token of the QQAuth instance made just before.
		mQQShare =  new QQShare(this, mQQAuth.getQQToken());
			    
		backBtnView =  (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		topBarRightView =  (LinearLayout) findViewById(R.id.topBarRight);
		searchBtnBoxView =  (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		settingsBoxView =  (RelativeLayout) findViewById(R.id.settingsBox);
		settingsBoxView.setOnClickListener(activityListener);
		
		topItemsTitleView =  (TextView) findViewById(R.id.topItemsTitle);
		resultsBox4TopView =  (ViewFlipper) findViewById(R.id.resultsBox4Top);
		bannerContainerBoxView =  (FrameLayout) findViewById(R.id.bannerContainerBox);
    	bannerAd1View =  (ImageView) findViewById(R.id.bannerAd1);
    	bannerAd1View.setOnClickListener(activityListener);
    	
		followPosterView =  (TextView) findViewById(R.id.followPoster);
		followPosterView.setOnClickListener(activityListener);
		
		dataLoadingBoxView =  (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView =  (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView =  (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView =  (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		scrollBoxView =  (ScrollView) findViewById(R.id.scrollBox);
		itemDetailContainerView =  (RelativeLayout) findViewById(R.id.itemDetailContainer);
		// Tapping the detail area hides the soft keyboard while the input method is active.
		itemDetailContainerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) TweetActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			    if (imm.isActive()) {
			         imm.hideSoftInputFromWindow(itemDetailContainerView.getWindowToken(), 0 );
			    }
			}
		});
		posterBoxView =  (RelativeLayout) findViewById(R.id.posterBox);
		posterPhotoView =  (ImageView) findViewById(R.id.posterPhoto);
		posterPhotoView.setOnClickListener(activityListener);
		
		itemPosterView =  (TextView) findViewById(R.id.posterName);
		itemPosterView.setOnClickListener(activityListener);
		
		posterTagView =  (TextView) findViewById(R.id.posterTag);
		posterPostsView =  (TextView) findViewById(R.id.posterPosts);
		seeAllPostsView =  (TextView) findViewById(R.id.seeAllPosts);
		seeAllPostsView.setOnClickListener(activityListener);
		
		msgBtnView =  (LinearLayout) findViewById(R.id.msgBtn);
		msgBtnView.setOnClickListener(activityListener);
		
		applyBtnView =  (LinearLayout) findViewById(R.id.applyBtn);
		applyBtnView.setOnClickListener(activityListener);
		applyStatsBoxView =  (LinearLayout) findViewById(R.id.applyStatsBox);
		itemApplyCountView =  (TextView) findViewById(R.id.itemApplyCount);
		
		transactionNoticeBoxView =  (RelativeLayout) findViewById(R.id.transactionNoticeBox);
    	askForHelpView =  (TextView) findViewById(R.id.askForHelp);
		askForHelpView.setOnClickListener(activityListener);
		
		itemTitleView =  (TextView) findViewById(R.id.itemTitle);
		itemPostTimeView =  (TextView) findViewById(R.id.itemPostTime);
		itemLocHeaderView =  (TextView) findViewById(R.id.itemLocHeader);
		itemLocView =  (TextView) findViewById(R.id.itemLoc);
		itemNeighborView =  (TextView) findViewById(R.id.itemNeighbor);
		outboundTagItemsSectionView =  (LinearLayout) findViewById(R.id.outboundTagItemsSection);
		outboundTagItemsBoxView =  (FlowLayout) findViewById(R.id.outboundTagItemsBox);
		inboundTagItemsSectionView =  (LinearLayout) findViewById(R.id.inboundTagItemsSection);
		inboundTagItemsBoxView =  (FlowLayout) findViewById(R.id.inboundTagItemsBox);
		
		itemTextView =  (WebView) findViewById(R.id.itemText);
		// Paints the web view with the page background colour so the HTML body blends into the
		// screen.
		itemTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		itemPhotosBoxView =  (FrameLayout) findViewById(R.id.itemPhotosBox);
		itemPhotosFlipperView =  (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
		photoCounterView =  (TextView) findViewById(R.id.photoCounter);
		gDetector = new GestureDetector(this, new MyGestureDetector()); 
		itemVideosBoxView =  (LinearLayout) findViewById(R.id.itemVideosBox);
		videoItemBoxView =  (FrameLayout) findViewById(R.id.videoItemBox);
		videoItemView =  (ImageView) findViewById(R.id.videoItem);
		itemPropsOutterBoxView =  (LinearLayout) findViewById(R.id.itemPropsOutterBox);
		itemCatsBoxView =  (LinearLayout) findViewById(R.id.itemCatsBox);
		applierTypeBoxView =  (LinearLayout) findViewById(R.id.applierTypeBox);
		applierTypeView =  (TextView) findViewById(R.id.applierType);
		joinTypeBoxView =  (LinearLayout) findViewById(R.id.joinTypeBox);
		joinTypeView =  (TextView) findViewById(R.id.joinType);
		priceBoxView =  (LinearLayout) findViewById(R.id.priceBox);
		priceView =  (TextView) findViewById(R.id.price);
		inventoryBoxView =  (LinearLayout) findViewById(R.id.inventoryBox);
		inventoryView =  (TextView) findViewById(R.id.inventory);
		itemCirclesOutterBoxView = (LinearLayout) findViewById(R.id.itemCirclesOutterBox);
		itemCirclesBoxView = (LinearLayout) findViewById(R.id.itemCirclesBox);
		timeBoxView =  (LinearLayout) findViewById(R.id.timeBox);
		beginTimeBoxView =  (LinearLayout) findViewById(R.id.beginTimeBox);
		beginTimeView =  (TextView) findViewById(R.id.beginTime);
		endTimeBoxView =  (LinearLayout) findViewById(R.id.endTimeBox);
		endTimeView =  (TextView) findViewById(R.id.endTime);
		
		bottomResultsBoxView =  (LinearLayout) findViewById(R.id.resultListBox);
		itemReadsCountView =  (TextView) findViewById(R.id.itemReadsCount);
		itemStatsView =  (RelativeLayout) findViewById(R.id.itemStats);
		itemFlagView =  (TextView) findViewById(R.id.itemFlag);
		itemFlagView.setOnClickListener(activityListener);
		
		reviewerPhotoView =  (ImageView) findViewById(R.id.reviewerPhoto);
		botBarBoxView =  (RelativeLayout) findViewById(R.id.botBarBox);
		botBarBoxView.setOnClickListener(activityListener);
		
		likeItemBoxView =  (LinearLayout) findViewById(R.id.likeItemBox);
		likeItemBoxView.setOnClickListener(activityListener);
		likeIconView = (ImageView) findViewById(R.id.likeIcon);
		likeTextView = (TextView) findViewById(R.id.likeText);
		
		favItemBoxView =  (LinearLayout) findViewById(R.id.favItemBox);
		favItemBoxView.setOnClickListener(activityListener);
		favIconView = (ImageView) findViewById(R.id.favIcon);
		favTextView = (TextView) findViewById(R.id.favText);
		writeReviewBoxView =  (LinearLayout) findViewById(R.id.writeReviewBox);
		writeReviewBoxView.setOnClickListener(activityListener);
		writeReviewIconView = (ImageView) findViewById(R.id.writeReviewIcon);
		replyTextView = (TextView) findViewById(R.id.replyText);
		
		commentListHeaderView =  (TextView) findViewById(R.id.commentListHeader);
		commentListBoxView =  (LinearLayout) findViewById(R.id.commentListBox);
		moreCommentsView =  (TextView) findViewById(R.id.moreComments);
		moreCommentsView.setOnClickListener(activityListener);
		replyHintBoxView = (FrameLayout) findViewById(R.id.replyHintBox);
		replyHintBoxView.setOnClickListener(activityListener);
		replyEntryView = (EditText) findViewById(R.id.replyEntry);
		replyEntryView.setOnClickListener(activityListener);

		middleAdResultsBoxView = (LinearLayout) findViewById(R.id.middleAdResultsBox);
		
		bottomResultsBoxTitleView = (TextView) findViewById(R.id.bottomResultsBoxTitle);
		
		// Only a YES result with a non-empty "user_info" string is shown; any other result or
		// exception is ignored.
		respProfileHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						String userInfo = bundle.getString("user_info");
			
						if(!Utils.isNullOrEmpty(userInfo)) {
							displayUserInfo(userInfo);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		
		// A followed flag of 1 shows the followed text in grey; any other value shows the follow
		// text in white on the app colour. A non-YES result shows the connection toast and keeps
		// the old look.
		followPosterHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						String followed = bundle.getString("followed");
						int followed_i = Utils.toIntValue(followed, 0);
						if(followed_i == 1) {
							followPosterView.setText(getResources().getString(R.string.lovedit));
							followPosterView.setBackgroundResource(R.drawable.border_lighter_grey_radius);
							followPosterView.setTextColor(getResources().getColor(R.color.dark_grey));
						} else {
							followPosterView.setText(getResources().getString(R.string.loveit));
							followPosterView.setBackgroundResource(R.drawable.border_app_color_radius);
							followPosterView.setTextColor(getResources().getColor(R.color.white));
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						
						return;
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Hides the loading box and shows the author box and top-bar actions before checking the
		// result, so they appear on failure too.
		respHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					posterBoxView.setVisibility(View.VISIBLE);
					topBarRightView.setVisibility(View.VISIBLE);
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						String _item = bundle.getString("item_info");
						// A YES result without "item_info" shows the data_invalid message in the
						// failure box.
						if(Utils.isNullOrEmpty(_item)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getResources().getString(R.string.data_invalid));
							
							return;
						}
						
						item = new JSONObject(_item);
						
						// These flags are only switched on here. A value other than 1 leaves the
						// default false.
						int _faved = Utils.toIntValue(item.getString("faved"), 0);
						if(_faved==1) {
							faved = true;
						}
						
						int _liked = Utils.toIntValue(item.getString("liked"), 0);
						if(_liked==1) {
							liked = true;
						}
						
						// printItemInfo runs first because it sets itemCommentCount, which
						// listItemComments compares with the list length. It also adds any video
						// slide before listCoverPhotos adds the photos, so the video stays at
						// index 0.
						printItemInfo();
						
						String _comments = "";
						if(item.has("comments")) {
							_comments = item.getString("comments");
							
							listItemComments(_comments);
						}
						
						if(item.has("photos")) {
							itemPhotos = item.getString("photos");
							listCoverPhotos(itemPhotos);
						}
						
						// Runs after both slide sources have been added. With a video and three
						// photos, the counter reads "1/4".
						setPhotoCounter();
						
						if(showInfoBody==1) {
							scrollBoxView.setVisibility(View.VISIBLE);
							scrollBoxView.smoothScrollTo(0, 0);
							scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
							
							botBarBoxView.setVisibility(View.VISIBLE);							
						}
					} else {
						// On failure the refresh icon becomes a warning. The message is chosen in
						// order: the server's error message in the failure box, then a 500 toast,
						// then a 404 toast, then the connection text in the failure box.
						refreshBtnView.setImageResource(R.drawable.icon_warn);
						String _404 = bundle.getString(LesConst.ERROR_404);
						String _500 = bundle.getString(LesConst.ERROR_500);
						String errMessage = bundle.getString(LesConst.ERROR_MSG);
						if (!Utils.isNullOrEmpty(errMessage)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(errMessage);
							return;
						} else {
							if(!Utils.isNullOrEmpty(_500)) {
								Toast.makeText(context, _500, Toast.LENGTH_SHORT).show();
								return;
							} else if(!Utils.isNullOrEmpty(_404)) {
								Toast.makeText(context, _404, Toast.LENGTH_SHORT).show();
								return;
							} else {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
								return;
							}
						}
					}
				} catch (Exception e) {
					// Any parse error, such as a missing "faved" or "liked" key, ends here with
					// the DATA_UNLOADED toast.
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};  

		//拉取数据
	    new PullThread().start();
		
		// A YES result shows the promoted items. Any other code or exception is ignored and
		// nothing is shown.
		promotionsHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					
					if (resultCode == LesConst.YES) {
						parseAppPromotions(bundle);
					}
				} catch (Exception e) {
				}
			}
		};
		
		// A YES result appends the related items. Any other code or exception is ignored.
		relItemsHandler = new ActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					
					if (resultCode == LesConst.YES) {
						parseRelItems(bundle);
					}
				} catch (Exception e) {
				}
			}
		};  

		//收藏结果处理器
		addItemToFavHandler = new ActivityBase.MessageHandler() {
			// The icon, colour and faved flag follow the server's "faved" value rather than being
			// toggled locally. A count of 0 or less shows the plain label instead of a number.
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						String result= bundle.getString("fav_count");
						int FavCount=Utils.toIntValue(result);
						String favedObj = bundle.getString("faved");
						int favedInt = Utils.toIntValue(favedObj);
						if (favedInt == 1) {
							faved = true;
							favIconView.setImageResource(R.drawable.iifav_on);
							favTextView.setTextColor(getResources().getColor(R.color.app_color));
						} else {
							faved = false;
							favIconView.setImageResource(R.drawable.iifav_off);
							favTextView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						if (FavCount > 0) {
							favTextView.setText(""+FavCount);
						} else {
							favTextView.setText(getResources().getString(R.string.fav));
						}
						itemFavCount = Utils.toIntValue(FavCount);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//点赞结果处理器
		likeItemHandler = new ActivityBase.MessageHandler() {
			// Applies the server's "liked" flag and "like_count" to the icon and text. A count of
			// 0 or less falls back to the plain label.
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						String result= bundle.getString("like_count");
						int likeCount=Utils.toIntValue(result);
						likeTextView.setText(""+likeCount);
						
						String liked = bundle.getString("liked");
						if(Utils.toIntValue(liked)==0) {
							likeIconView.setImageDrawable(getResources().getDrawable(R.drawable.ilike_off));
							likeTextView.setTextColor(getResources().getColor(R.color.dark_grey));
						} else {
							likeIconView.setImageDrawable(getResources().getDrawable(R.drawable.ilike_on));
							likeTextView.setTextColor(getResources().getColor(R.color.app_color));
						}
						if (likeCount > 0) {
							likeTextView.setText(""+likeCount);
						} else {
							likeTextView.setText(getResources().getString(R.string.like));
						}
						itemLikeCount = Utils.toIntValue(likeCount);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		//异步请求评论返回结果并且更新列表UI
		commentHandler = new ActivityBase.MessageHandler() {
			// On success the keyboard is toggled, the local comment count grows by one and the
			// input is cleared. The returned comment is inserted at the top, and the more-comments
			// link appears once the count passes TOP_15.
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						//切换软键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						
						//刷新评论数量和评论列表
						
						itemCommentCount++;
						replyTextView.setText(itemCommentCount+"");
						replyInpView.setText("");
						
						if(itemCommentCount>LesConst.TOP_15) {
							moreCommentsView.setVisibility(View.VISIBLE);
						}
						String jsonTxt = Utils.toStringValue(bundle.getString(AppConst.RESULT_LIST));
						insertCommentView(jsonTxt);
						
						scrollBoxView.scrollTo(0, 400);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};  
		
		//异步请求删除评论返回结果并且更新列表UI
		delCommentHandler = new ActivityBase.MessageHandler() {
			// On success the count drops by one and the label falls back to the write-review text
			// when it reaches 0. Each row's tag is compared with commentToDel, and the last
			// matching row is removed. Every row needs a tag here, because a row without one
			// raises an exception that ends in the DATA_UNLOADED toast.
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					if (resultCode == LesConst.YES) {
						//刷新评论数量和评论列表
						
						itemCommentCount--;
						replyTextView.setText(itemCommentCount+"");
						if(itemCommentCount<=0) {
							replyTextView.setText(getString(R.string.write_review));
						}
						
						// Hides the more-comments link once fewer than TOP_15 comments remain.
						if(itemCommentCount<LesConst.TOP_15) {
							moreCommentsView.setVisibility(View.GONE);
						}
						
						int childViewCount = commentListBoxView.getChildCount();
						int commentIdNode = -1;
						for(int i=0; i<childViewCount; i++) {
							View childView = commentListBoxView.getChildAt(i);
							String commentId = childView.getTag().toString();
							
							if(commentId.equals(commentToDel)) {
								commentIdNode = i;
							}
						}
						
						if(commentIdNode>-1) {
							commentListBoxView.removeViewAt(commentIdNode);
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		}; 
		
		//异步请求更多评论返回结果并且追加列表UI
		moreCommentsHandler = new ActivityBase.MessageHandler() {
			// Hides the link when this page reaches the total. For a page size of 15 and 40
			// comments, after the second extra page commentStart is 30, and 30 + 15 >= 40 hides
			// it.
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						if(commentStart+LesConst.TOP_15>=itemCommentCount) {
							moreCommentsView.setVisibility(View.GONE);
						}
						
						// insertCommentView puts the first view built from the returned list at
						// the top of the comment box.
						String jsonTxt = Utils.toStringValue(bundle.getString(AppConst.RESULT_LIST));
						insertCommentView(jsonTxt);
						
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};  
		
		//异步请求提交举报返回结果并且提示
		postReportDataHandler = new ActivityBase.MessageHandler() {
			// On failure the toast shows the text the response stored under LesConst.SUBMIT.
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					if (resultCode == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					} else {
						Bundle bundle = msg.getData();
						String errorMsg = bundle.getString(LesConst.SUBMIT);
						Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};  

		//异步请求提交申请返回结果并且显示确认弹窗
		applyHandler = new ActivityBase.MessageHandler() {
			// Closes the progress dialog first, so it goes away whatever the outcome. On success
			// the returned order id becomes matchId, which blocks a second apply from either entry
			// point.
			public void handleMessage(Message msg) {
				try {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					Bundle bundle = msg.getData();
					int resultCode = msg.what;
					if (resultCode == LesConst.YES) {
						matchId = bundle.getString("order_id");
						matchCount = Utils.toIntValue(bundle.getString("match_count"));
						
						resetMatchCountViews();
						
						popupConfirmWindow(getString(R.string.apply_posted));
					} else {
						// A login error opens the login window. A server 500 text is shown as is,
						// and everything else shows the connection message.
						String error_login = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(error_login)) {
							popupLoginWindow(null);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any exception while reading the result ends in the DATA_POSTING_FAILED
					// toast.
					Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};  
	}
	
	/**
	 * Runs on PullThread. It sends the item id and app mode to the item endpoint, and MsgWrapper
	 * fills the message's code and data from the response. If the request throws, the trace is
	 * logged and the unfilled message is still posted by the caller.
	 */
	private void pullData(Message msg) {
		try {
			
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("item_id", itemId+"");
			paramsMap.put("mode", ""+AppConst.APP_ID);
			
			String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT+"/tweets/item");
			
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests TOP_5 top items through ShowTopItemsWS and posts the wrapped result to
	 * promotionsHandler. Errors are only logged, and then no message is sent.
	 */
	protected void loadAppPromotions() {
		try {
			String promotions = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);

			Message msg = new Message();
			MsgWrapper.wrap(promotions, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Requests items related to this one from the relatives endpoint and posts the wrapped result
	 * to relItemsHandler.
	 */
	protected void loadRelItems() {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("item_id", itemId+"");
			paramsMap.put("mode", AppConst.APP_ID + "");

			String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/tweets/relatives");
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			
			relItemsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The "rrl" entry holds a JSON array of items. TweetListAdapter builds one view per item,
	 * wired to activityListener, and the views are appended in order below the detail. Bad JSON is
	 * logged and adds nothing.
	 */
	private void parseRelItems(Bundle bundle) {
		String rrl = bundle.getString("rrl");
		if(!Utils.isNullOrEmpty(rrl)) {
			try {
				JSONArray items = new JSONArray(rrl);
				TweetListAdapter tweetListAdapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, items, activityListener);
				tweetListAdapter.addViews();
				List<View> elements = tweetListAdapter.getItems();
				if(elements!=null && elements.size()>0) {
					for(int i=0; i<elements.size(); i++) {
						View element = elements.get(i);
						
						bottomResultsBoxView.addView(element);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Fills every detail section from item. Each getString throws when its key is missing, and the
	 * outer catch is empty, so a missing key silently stops every section after it, including the
	 * history update at the end.
	 */
	private void printItemInfo() {
		try {
			String name = item.getString("name");
			String contentType = item.getString("content_type");
			String addTime = item.getString("add_time_hm");
			itemPostTimeView.setText(addTime);
			
			applierType = item.getString("applier_type");
			// Each property row hides itself when its value is empty. The outer box is hidden
			// further down only when all four are empty.
			if(Utils.isNullOrEmpty(applierType)) {
				applierTypeBoxView.setVisibility(View.GONE);
			} else {
				applierTypeView.setText(Utils.parseApplierTypeText(context, applierType));
			}
			
			joinType = item.getString("join_type");
			if(Utils.isNullOrEmpty(joinType)) {
				joinTypeBoxView.setVisibility(View.GONE);
			} else {
				joinTypeView.setText(Utils.parseJoinTypeText(context, joinType));
			}
			
			price = item.getString("price");
			if(Utils.isNullOrEmpty(price)) {
				priceBoxView.setVisibility(View.GONE);
			} else {
				String priceType = Utils.parsePriceType(context, price);
				String priceVal = Utils.parsePriceText(context, price);
				// The price string is split into a value and a type. The text shown is the
				// currency sign, the value, a space and the type's label.
				priceVal = this.getResources().getString(R.string.money_rmb)+priceVal + " " + Utils.parsePriceTypeText(context, priceType);
				priceView.setText(priceVal);
			}
			
			inventory = item.getString("inventory");
			if(Utils.isNullOrEmpty(inventory)) {
				inventoryBoxView.setVisibility(View.GONE);
			} else {
				// The f_001 resource carries a "#" placeholder, which is replaced by the inventory
				// followed by a space.
				String invVal = this.getResources().getString(R.string.f_001).replace("#", inventory+" ");
				inventoryView.setText(invVal);
			}
			
			beginsDate = item.getString(AppConst.BEGINS_DATE);
			beginsTime = item.getString(AppConst.BEGINS_TIME);
			beginTime = item.getString(AppConst.BEGIN_TIME);
			
			// The full begin time wins when it is present. Otherwise the date and time parts are
			// joined with a space, and the row is hidden only when both the date and the full time
			// are empty. The end row below follows the same rule.
			if(Utils.isNullOrEmpty(beginsDate) && Utils.isNullOrEmpty(beginTime)) {
				beginTimeBoxView.setVisibility(View.GONE);
			} else {
				if(Utils.isNullOrEmpty(beginTime)) {
					beginTimeView.setText(beginsDate+" "+beginsTime);
				} else {
					beginTimeView.setText(beginTime);
				}
				beginTimeBoxView.setVisibility(View.VISIBLE);
			}
			
			endsDate = item.getString(AppConst.ENDS_DATE);
			endsTime = item.getString(AppConst.ENDS_TIME);
			endTime = item.getString(AppConst.END_TIME);
			if(Utils.isNullOrEmpty(endsDate) && Utils.isNullOrEmpty(endTime)) {
				endTimeBoxView.setVisibility(View.GONE);
			} else {
				if(Utils.isNullOrEmpty(endTime)) {
					endTimeView.setText(endsDate+" "+endsTime);
				} else {
					endTimeView.setText(endTime);
				}
				endTimeBoxView.setVisibility(View.VISIBLE);
			}
			
			// The time box as a whole is hidden only when all four begin and end values are empty.
			if(Utils.isNullOrEmpty(beginsDate) && Utils.isNullOrEmpty(beginTime)
					&& Utils.isNullOrEmpty(endsDate) && Utils.isNullOrEmpty(endTime)) {
				timeBoxView.setVisibility(View.GONE);
			} else {
				timeBoxView.setVisibility(View.VISIBLE);
			}
			
			if(Utils.isNullOrEmpty(applierType) 
					&& Utils.isNullOrEmpty(joinType) 
					&& Utils.isNullOrEmpty(price)
					&& Utils.isNullOrEmpty(inventory)) {
				itemPropsOutterBoxView.setVisibility(View.GONE);
			} else {
				itemPropsOutterBoxView.setVisibility(View.VISIBLE);
			}
			
			posterId = item.getString("adder_id");
			String itemPoster = item.getString("adder_name");
			String posterPhoto = item.getString("adder_avatar");
			String adderCity = item.getString("adder_city");
			posterTagView.setText(adderCity);
			
			itemPosterView.setText(itemPoster);
			itemPosterView.setTag(posterId);
			
			posterPostsView.setTag(posterId);
			
			seeAllPostsView.setTag(posterId);

			if (!Utils.isNullOrEmpty(posterPhoto)) {
				try {
					Glide.with(context).load(posterPhoto).into(posterPhotoView);
				} catch (Exception e) {
				}
			}
			posterPhotoView.setTag(posterId);
			
			// Only a followed flag of 1 changes the button. Otherwise it keeps its layout look.
			int followed = Utils.toIntValue(item.getString("followed"));
			if(followed==1) {
				followPosterView.setBackgroundResource(R.drawable.border_lighter_grey_radius);
				followPosterView.setText(getResources().getString(R.string.lovedit));
				followPosterView.setTextColor(getResources().getColor(R.color.dark_grey));
			}
			
			itemDetail = item.getString("desc");

			
			// The same "desc" text feeds two outputs: a one-line title with newlines turned into
			// spaces, and an HTML body. For "a<b" then newline then "c", the title is "a<b c" and
			// the body starts as "a&lt;b<br/>c".
			itemTitle = itemDetail;
			itemTitle = itemTitle.replaceAll("\n", " ");
			itemTitleView.setText(itemTitle);
			// Escaping comes before the links are wrapped, so the markup that formatUrlLink
			// inserts is not escaped again.
			itemDetail = TextUtils.htmlEncode(itemDetail);
			itemDetail = itemDetail.replaceAll("\n", "<br/>");
			
			List<String> urlLinks = Utils.parseUrlLink(itemDetail);
			if(urlLinks!=null && urlLinks.size()>0) {
				for(String urlLink: urlLinks) {
					String b = Utils.formatUrlLink(urlLink);
					itemDetail = itemDetail.replace(urlLink, b);
				}
			}
			itemDetail = Utils.addCss(itemDetail);
			
			initCommonWebView(itemTextView, windowWidth);
			
			// Loads the HTML with WEBSITE_ROOT as the base url, so relative links and images
			// resolve against the site.
			itemTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, itemDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
			
			// Exposes the interface under the name "imagelistener". The script that
			// WebViewClientMonitor injects calls openImage on it when an image is tapped.
			itemTextView.addJavascriptInterface(new JavascriptInterface(this, itemId+"", itemDetail), "imagelistener");
			itemTextView.setWebViewClient(new WebViewClientMonitor());
			
			String outboundSkills = item.getString(AppConst.OUTBOUND_SKILLS);
			// Both skill fields must hold JSON array text. Anything else throws and stops the rest
			// of printItemInfo.
			itemOutboundSkills = new JSONArray(outboundSkills);
			
			String inboundSkills = item.getString(AppConst.INBOUND_SKILLS);
			itemInboundSkills = new JSONArray(inboundSkills);
			
			if(itemOutboundSkills!=null && itemOutboundSkills.length()>0) {
				outboundTagItemsSectionView.setVisibility(View.VISIBLE);
				
				List<String> names = new ArrayList<String>();
				for(int i=0;i<itemOutboundSkills.length();i++) {
					JSONObject item = (JSONObject) itemOutboundSkills.get(i);
					
					String nameStr = "";
					// A tag's label is taken from "title", else "name", else "item_name", else it
					// is an empty string.
					if(item.has("title")) nameStr=item.getString("title");
					else if(item.has("name")) nameStr=item.getString("name");
					else if(item.has("item_name")) nameStr=item.getString("item_name");
					
					names.add(nameStr);
				}
				
				outboundTagItemsBoxView.setAlignByCenter(1);
				// Centres the flow layout and renders each name into the itemName text of a
				// tag_item_col_random cell.
				outboundTagItemsBoxView.setAdapter(names, R.layout.tag_item_col_random, new FlowLayout.ItemView<String>() {
					@Override
					protected void getCover(String t, FlowLayout.ViewHolder holder, View item, int index) {
						holder.setText(R.id.itemName, t);
					}
				}, null);
			} else {
				outboundTagItemsSectionView.setVisibility(View.GONE);
			}
			if(itemInboundSkills!=null && itemInboundSkills.length()>0) {
				inboundTagItemsSectionView.setVisibility(View.VISIBLE);
				
				List<String> names = new ArrayList<String>();
				for(int i=0;i<itemInboundSkills.length();i++) {
					JSONObject item = (JSONObject) itemInboundSkills.get(i);
					
					String nameStr = "";
					if(item.has("title")) nameStr=item.getString("title");
					else if(item.has("name")) nameStr=item.getString("name");
					else if(item.has("item_name")) nameStr=item.getString("item_name");
					
					names.add(nameStr);
				}
				
				inboundTagItemsBoxView.setAlignByCenter(1);
				inboundTagItemsBoxView.setAdapter(names, R.layout.tag_item_col_random, new FlowLayout.ItemView<String>() {
					@Override
					protected void getCover(String t, FlowLayout.ViewHolder holder, View item, int index) {
						holder.setText(R.id.itemName, t);
					}
				}, null);
			} else {
				inboundTagItemsSectionView.setVisibility(View.GONE);
			}
			
			String hits = item.getString("view_count");
			itemReadsCountView.setText(hits);
			
			// The liked and faved styles are only switched on here. Counts appear only when above
			// 0; otherwise the layout's default label stays.
			if(liked) {
				likeIconView.setImageResource(R.drawable.ilike_on);
				likeTextView.setTextColor(getResources().getColor(R.color.app_color));
			}
			itemLikeCount = Utils.toIntValue(item.getString("likers_count"));
			if (itemLikeCount > 0) {
				likeTextView.setText(""+itemLikeCount);
			}
			itemStatsView.setVisibility(View.VISIBLE);
			
			// A positive comment count fills the reply counter and the header, for example "7 "
			// followed by the comment label.
			itemCommentCount = Utils.toIntValue(item.getString("replies_count"));
			if (itemCommentCount > 0) {
				replyTextView.setText(""+itemCommentCount);
				
				commentListHeaderView.setVisibility(View.VISIBLE);
				commentListHeaderView.setText(itemCommentCount+" "+getString(R.string.comment));
			}
			
			itemFavCount = Utils.toIntValue(item.getString("favers_count"));
			if(faved) {
				favIconView.setImageResource(R.drawable.iifav_on);
				favTextView.setTextColor(getResources().getColor(R.color.app_color));
			}
			if (itemFavCount > 0) {
				favTextView.setText(""+itemFavCount);
			}
			
			matchCount = Utils.toIntValue(item.getString("match_count"));
			resetMatchCountViews();
			
			String videoUrl = item.getString("video_url");
			// Adds the video slide before listCoverPhotos runs, which places the video first in
			// the flipper.
			if(!Utils.isNullOrEmpty(videoUrl)) {
				setItemVideo(videoUrl);
			}
			
			// Each category name becomes a cat_item_col view appended to the categories box.
			String catArr = item.getString("cat_arr");
			if(!Utils.isNullOrEmpty(catArr)) {
				JSONArray catArrJSON=new JSONArray(catArr);
				JSONObject catItem=new JSONObject();
				for(int j=0; j < catArrJSON.length(); j++) {	
					try {
						catItem = (JSONObject) catArrJSON.get(j);
						View itemView = View.inflate(context, R.layout.cat_item_col, null);
						TextView catNameTextView = (TextView) itemView.findViewById(R.id.catName);
						catNameTextView.setText(catItem.getString("name"));
						
						itemCatsBoxView.addView(itemView);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
			
			String province = item.getString("province");
			if(!Utils.isNullOrEmpty(province)) {
				itemLocHeaderView.setText(province);
				itemLocHeaderView.setVisibility(View.VISIBLE);
			}
			String address = item.getString("address");
			if(!Utils.isNullOrEmpty(address)) {
				itemLocView.setText(address);
				itemLocView.setVisibility(View.VISIBLE);
			}
			String neighborhoods = item.getString("neighborhoods");
			if(!Utils.isNullOrEmpty(neighborhoods)) {
				itemNeighborView.setText(neighborhoods);
				itemNeighborView.setVisibility(View.VISIBLE);
			}
			String positionLat = item.getString("lat");
			String positionLon = item.getString("lon");
			if(!Utils.isNullOrEmpty(positionLat)) {
				if(!Utils.isNullOrEmpty(positionLon)) {
					
				}
			}
			
			onShelf = Utils.toIntValue(item.getString("on_shelf"));
			
			// Items of content type "tweet" hide the apply button, both tag sections and the
			// property box.
			if("tweet".equalsIgnoreCase(contentType)) {
				applyBtnView.setVisibility(View.GONE);
				outboundTagItemsSectionView.setVisibility(View.GONE);
				inboundTagItemsSectionView.setVisibility(View.GONE);
				itemPropsOutterBoxView.setVisibility(View.GONE);
			}
			
			// Each circle row carries its circle id as tag and uses activityListener, whose
			// circle_item branch opens CircleActivity with that id.
			String circlesArr = item.getString("circles_arr");
			if(!Utils.isNullOrEmpty(circlesArr)) {
				JSONArray circlesJsonArray = new JSONArray(circlesArr);
				if(circlesJsonArray.length()>0) {
					itemCirclesOutterBoxView.setVisibility(View.VISIBLE);
				}
				JSONObject circleItem=new JSONObject();
				for(int j=0; j < circlesJsonArray.length(); j++) {	
					try {
						circleItem = (JSONObject) circlesJsonArray.get(j);
						View itemView = View.inflate(context, R.layout.circle_item_col, null);
						String circleId = circleItem.getString("id");
						itemView.setTag(circleId);
						itemView.setOnClickListener(activityListener);
						TextView circleNameTextView = (TextView) itemView.findViewById(R.id.circleName);
						circleNameTextView.setText(circleItem.getString("name"));
						
						itemCirclesBoxView.addView(itemView);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
			
			// Keeps a browsing history of item ids, newest first and without duplicates. The
			// current id goes into the LinkedHashMap first; re-putting an existing key keeps its
			// first position, so it stays in front. At most TOP_100 old ids are read. With the
			// separator written as a comma, the history "7,3,9" becomes "3,7,9" after viewing item
			// 3.
			String browsedTItems = Utils.readFile("browsed_tweet_items.together.ini");
			if(Utils.isNullOrEmpty(browsedTItems)) {
				Utils.saveFile("browsed_tweet_items.together.ini", itemId+"");
			} else {
				StringBuffer merged = new StringBuffer();
				
				Map<String, String> tmpSet = new LinkedHashMap<String, String>();
				tmpSet.put(itemId+"", itemId+"");
				
				String[] oldTweetItems = browsedTItems.split(LesConst.OBJECT_SP);
				for(int i=0; i<LesConst.TOP_100 && i<oldTweetItems.length; i++) {
					String itemId = oldTweetItems[i];
					
					tmpSet.put(itemId, itemId);
				}
				Iterator<String> itor = tmpSet.keySet().iterator();
				while(itor.hasNext()) {
					String eId = itor.next();
					merged.append(eId);
					if(itor.hasNext()) {
						merged.append(LesConst.OBJECT_SP);
					}
				}
				String mergedStr = merged.toString();
				
				Utils.saveFile("browsed_tweet_items.together.ini", mergedStr);
			}
			
		} catch (Exception e) {
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The slide count becomes the flipper's existing children, such as a video slide, plus the
     * number of photos. Each photo url is loaded into its own slide, GIFs through loadImage and
     * the rest through Glide. The first photo's url becomes the share image.
     */
    private void listCoverPhotos(String photos) {
    	if(Utils.isNullOrEmpty(photos)) return;
    	try {
    		JSONArray itemPhotos = new JSONArray(photos);
    		
    		if(itemPhotos.length()>0) {
    			itemPhotosBoxView.setVisibility(View.VISIBLE);
    			hasTopSlide = true;
    		}
    		
    		coverPhotosCount = itemPhotosFlipperView.getChildCount();
    		
    		coverPhotosCount = coverPhotosCount + itemPhotos.length();
    		
    		for(int i = 0; i < itemPhotos.length(); i++) {
    			View eView = View.inflate(context, R.layout.slide_img_box, null);
    			ImageView itemPhotoView = (ImageView) eView.findViewById(R.id.itemPhoto);
    			String photo = itemPhotos.getJSONObject(i).getString("url");
    			
    			// A failed image load is swallowed, and the slide is still added.
    			try {
    				if(photo.endsWith("gif") || photo.endsWith("GIF")) {
        				loadImage(itemPhotoView, photo);
        			} else {
        				Glide.with(context).load(photo).into(itemPhotoView);
        			}
    			} catch (Exception e) {
    			}

    			if(i==0) {
    				imageUrl = photo;
    			}
    			
    			itemPhotosFlipperView.addView(eView);
    		}
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Shows the 1-based position of the displayed slide over the slide count. Displayed child 0 of
     * 4 gives "1/4".
     */
    private void setPhotoCounter() {
    	int currPos = itemPhotosFlipperView.getDisplayedChild();
    	photoCounterView.setText((currPos+1)+"/"+coverPhotosCount);
    	photoCounterView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Adds one slide to the count and shows the photo box when the url is non-empty. The slide's
     * image is the video url loaded through Glide. This also rebinds videoItemBoxView and
     * videoItemView to the views inside the new slide.
     */
    private void setItemVideo(String videoMark) {
    	try {
			// Stores the trimmed "video_url" that onSingleTapUp passes to the video gallery.
			itemVideoUrl = item.getString("video_url").trim();
			if(!Utils.isNullOrEmpty(videoMark)) {
				coverPhotosCount++;
				itemPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}
		} catch (Exception e) {}

		View videoBox = LayoutInflater.from(context).inflate(R.layout.slide_video_box, null);
		
		videoItemBoxView  = (FrameLayout) videoBox.findViewById(R.id.videoItemBox);
		
		videoItemView = (ImageView) videoBox.findViewById(R.id.videoItem);
		Glide.with(this).load(videoMark).into(videoItemView);
		
		itemPhotosFlipperView.addView(videoBox);
		
	}
    
    /**
     * Lays out the photos after the first BIG_PHOTOS_LIST_SIZE in rows of three, each opening the
     * photo gallery at its own index. With 12 photos the rows start at 5, 8 and 11. In the last
     * row the center index 12 and right index 13 are past the end, so those cells are made
     * invisible.
     */
    private void listItemThumbPhotos(String photos) {
    	if(Utils.isNullOrEmpty(photos)) return;
    	try {
    		JSONArray itemPhotos = new JSONArray(photos);
    		
    		int bigPhotoSize = itemPhotos.length() - BIG_PHOTOS_LIST_SIZE;
    		
    		if(bigPhotoSize>0) {
    			itemPhotosBoxView.setVisibility(View.VISIBLE);
    			int rowNumber = Utils.calRowSize(bigPhotoSize, THUMB_PHOTOS_COLUMN_SIZE);
    			
    			for(int i = 0; i < rowNumber; i++) {
    				View rowBox = View.inflate(context, R.layout.row_3cols_box, null);
    				ImageView leftItem = (ImageView) rowBox.findViewById(R.id.itemPhoto1);
    				int startNode1 = BIG_PHOTOS_LIST_SIZE + THUMB_PHOTOS_COLUMN_SIZE * i;
    				JSONObject leftItemPhoto = itemPhotos.getJSONObject(startNode1);
    				String photo1 = leftItemPhoto.getString("url_normal");
    				loadImage(leftItem, photo1);
    				final int index1Temp = startNode1;
    				leftItem.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("item_id", itemId+"");
							bundle.putString("start", index1Temp+"");
							Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
    				
    				ImageView centerItem = (ImageView) rowBox.findViewById(R.id.itemPhoto2);
    				int startNode2 = startNode1 + 1;
    				if(itemPhotos.length()<=startNode2) {
    					centerItem.setVisibility(View.INVISIBLE);
    				} else {
    					String photo2 = itemPhotos.getJSONObject(startNode2).getString("url");
    					loadImage(centerItem, LesConst.WEBSITE_ROOT + photo2);
    					final int index2Temp = startNode2;
    					centerItem.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    							Bundle bundle = new Bundle();
    							bundle.putString("item_id", itemId+"");
    							bundle.putString("start", index2Temp+"");
    							Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
    							intent.putExtras(bundle);
    							startActivity(intent);
    						}
    					});
    				}
    				
    				
    				ImageView rightItem = (ImageView) rowBox.findViewById(R.id.itemPhoto3);
    				int startNode3 = startNode2 + 1;
    				if(itemPhotos.length()<=startNode3) {
    					rightItem.setVisibility(View.INVISIBLE);
    				} else {
    					String photo3 = itemPhotos.getJSONObject(startNode3).getString("url");
    					loadImage(rightItem, LesConst.WEBSITE_ROOT + photo3);
    					final int index3Temp = startNode3;
    					rightItem.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    							Bundle bundle = new Bundle();
    							bundle.putString("item_id", itemId+"");
    							bundle.putString("start", index3Temp+"");
    							Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
    							intent.putExtras(bundle);
    							startActivity(intent);
    						}
    					});
    				}
    				
    				// Rows are inserted at index 0, 1, 2 and so on, so they keep their order but
    				// come before any views already in the box.
    				itemPhotosBoxView.addView(rowBox,i);
    			}
    		}
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Shows the more-comments link when the total from printItemInfo exceeds the number of
     * comments delivered with the item. The views are inserted at indexes 0 to n-1, so they stay
     * in order ahead of any existing rows.
     */
    private void listItemComments(String comments) {
    	if(Utils.isNullOrEmpty(comments)) return;
    	commentListBoxView.setVisibility(View.VISIBLE);
    	try {
    		JSONArray commentArr = new JSONArray(comments);
    		if(itemCommentCount>commentArr.length()) {
    			moreCommentsView.setVisibility(View.VISIBLE);
    		}
    		
    		CommunityCommentItemAdapter commentListAdapter = new CommunityCommentItemAdapter(context, activityListener, commentArr);
			ArrayList<View> elements = commentListAdapter.getViews();
			if(elements!=null && elements.size()>0) {
				for(int i=0; i<elements.size(); i++) {
					View element = elements.get(i);
					commentListBoxView.addView(element, i);
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Builds views from the returned array, but only the first one is added, and it goes to the
     * top of the list. An empty string or bad JSON adds nothing.
     */
    private void insertCommentView(String comments) {
    	if(Utils.isNullOrEmpty(comments)) return;
    	commentListBoxView.setVisibility(View.VISIBLE);
    	try {
    		JSONArray commentArr = new JSONArray(comments);
    		CommunityCommentItemAdapter commentListAdapter = new CommunityCommentItemAdapter(context, activityListener, commentArr);
			ArrayList<View> elements = commentListAdapter.getViews();
			if(elements!=null && elements.size()>0) {
				int insertNode = 0;
				View element = elements.get(0);
				
				commentListBoxView.addView(element,insertNode);
			}
		} catch (Exception e) {
		}
    }
    
    /**
     * Sends the favorite request for this item on a new thread. addItemToFavHandler then applies
     * the favorite state and count that the server returns.
     */
    private void favItem() {
    	new Thread() {
			public void run() {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("item_id", itemId + "");

				String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/tweets/addfavorite");
				
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				addItemToFavHandler.sendMessage(msg);
			}
		}.start();
	}
    
    /**
     * Sends the like request on a new thread. likeItemHandler applies the returned liked flag and
     * count.
     */
    private void likeItem() {
    	new Thread() {
			public void run() {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("item_id", itemId + "");

				String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/tweets/like");
				
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				likeItemHandler.sendMessage(msg);
			}
		}.start();
	}

    /**
	 * 异步请求发布评论
	 */
	public void submitComment() {
		final String commentInp = replyInpView.getText().toString().trim();
		
		// The trimmed text needs at least 2 characters, so " a " is rejected with a toast. The
		// dialog is closed only after this check passes.
		if(Utils.isNullOrEmpty(commentInp) || commentInp.length()<2) {
			Toast.makeText(context, "评论内容最少2个字符", Toast.LENGTH_LONG).show();
			return;
		}
		hideReplyDialog();
		try {
			new Thread() {
				public void run() {
					Looper.prepare();
					
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("item_id", itemId+"");
					// Captured as a final local, so the thread sends the text as it was when the
					// post was tapped.
					paramsMap.put("detail", "" + commentInp);
					
					String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/tweets/addtweetreply");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					commentHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 异步请求删除评论
	 */
	public void delComment() {
		try {
			new Thread() {
				public void run() {
					Map<String, String> paramsMap = new HashMap<String, String>();
					// commentToDel is read when the thread runs, not when it is started.
					paramsMap.put("rid", commentToDel+"");
					
					String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/tweets/removetweetreply");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					delCommentHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		delComfirmDialogView.cancel();
	}
	
	/**
	 * 点击删除评论弹出确认对话框
	 */
	private void popupComfirmDialog() {
		//加载widget视图
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		
		// The dialog is created once from the first inflated view. Later calls inflate an unused
		// view, and both buttons are rebound to activityListener each time.
		if(delComfirmDialogView==null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}
		
		TextView cancelDel = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		cancelDel.setOnClickListener(activityListener);
		TextView confirmDel = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmDel.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}
	
	public void moreComments() {
		// The offset moves forward before the check, so with a page size of 15 and 20 comments the
		// first tap requests from 15. A second tap reaches 30 >= 20 and only hides the link.
		commentStart += LesConst.TOP_15;
		if(commentStart>=itemCommentCount) {
			moreCommentsView.setVisibility(View.GONE);
			
			return;
		}
		try {
			new Thread() {
				public void run() {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("item_id", itemId+"");
					paramsMap.put("s", commentStart+"");
					paramsMap.put("l", LesConst.TOP_15+"");
					
					String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/tweets/tweetreplies");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					moreCommentsHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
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
	 * The "rl" entry holds the promoted items. The adapter builds card views wired to the
	 * inherited rootActivityListener, adds them to the top ViewFlipper and starts it cycling.
	 */
	private void parseAppPromotions(Bundle bundle) {
		String promotions = bundle.getString("rl");

		if(!Utils.isNullOrEmpty(promotions)) {
			resultsBox4TopView.setVisibility(View.VISIBLE);
			
			try {
				JSONArray elements = new JSONArray(promotions);
				
				//渲染卡片推荐样式
				JsonRowProductListAdapter jsonRowProductListAdapter = new JsonRowProductListAdapter(context, rootActivityListener, elements, false, true);
				jsonRowProductListAdapter.addViews();
				List<View> alsoViews = jsonRowProductListAdapter.getItems();
				//把商品列表追加到容器中
				if(alsoViews!=null && alsoViews.size()>0) {
					for(int i=0; i<alsoViews.size(); i++) {
						View alsoView = alsoViews.get(i);
						resultsBox4TopView.addView(alsoView);
					}
				}
				
				resultsBox4TopView.startFlipping();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 异步请求提交举报
	 */
	private void submitReportData(final String detail) {
		// Sends the report for this item with type "story" and the chosen option's text as detail.
		// postReportDataHandler then shows the outcome.
		new Thread() {
			public void run() {
				Looper.prepare();
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("item_id", itemId+"");
				paramsMap.put("type", "story");
				paramsMap.put("detail", "" + detail);
				
				String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/profile/addflag");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				postReportDataHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * The report dialog is created once. On each call the five options are rebound, and each
	 * option's tag holds the report text that submitReportData sends.
	 */
	private void popupFlagDialog() {
		//加载widget视图
		View flagBox = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
		
		if(flagDialogView==null) {
			flagDialogView = new CommonDialog(context, flagBox);
		}
		
		View.OnClickListener flagListener = new View.OnClickListener() { 
			public void onClick(View v) {   
				flagDialogView.dismiss();   
				
				String detail = (String) v.getTag();
				
				submitReportData(detail);
			}   
		};   
		((RelativeLayout)flagDialogView.findViewById(R.id.opt1)).setOnClickListener(flagListener);   
		((RelativeLayout)flagDialogView.findViewById(R.id.opt2)).setOnClickListener(flagListener);   
		((RelativeLayout)flagDialogView.findViewById(R.id.opt3)).setOnClickListener(flagListener);   
		((RelativeLayout)flagDialogView.findViewById(R.id.opt4)).setOnClickListener(flagListener);   
		((RelativeLayout)flagDialogView.findViewById(R.id.opt5)).setOnClickListener(flagListener);   
		
		((LinearLayout)flagDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flagDialogView.dismiss();
			}
		});
		
		flagDialogView.show();
	}
	
	/**
	 * 异步请求关注发布人
	 */
	public void followPoster() {
		// Sends a follow request for the author. followPosterHandler restyles the button from the
		// returned followed flag.
		new Thread() {
			public void run() {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("user_id", ""+posterId);
				
				String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/users/item/follow");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				followPosterHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@SuppressWarnings("deprecation")
	private void hideReplyDialog() {
		// Does nothing when the reply dialog has never been opened.
		if(replyDialogView!=null) {
			replyDialogView.cancel();
		}
	}
	
	/**
	 * 点击评论入口弹出评论输入框
	 */
	@SuppressWarnings("deprecation")
	private void popupReplyDialog() {
		//加载widget视图
		View view = LayoutInflater.from(context).inflate(R.layout.popup_reply_box, null);
		// The reply dialog, its input and its post button come from the first inflated view. Later
		// calls reuse them and only dismiss the dialog before showing it again.
		if(replyDialogView==null) { //只使用第一次初始化的dialog
			replyDialogView = new TransparentDialog(context, view);
			
			replyInpView = (EditText) view.findViewById(R.id.replyInp);
			postReplyView = (TextView) view.findViewById(R.id.postReply);
			postReplyView.setOnClickListener(activityListener);
		} else {
			replyDialogView.dismiss();
		}
		replyInpView.requestFocus();
		// After each edit, an empty text turns the post button grey and unclickable, and any text
		// makes it clickable.
		replyInpView.addTextChangedListener(new TextWatcher() {
			CharSequence temp;
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				temp = s;
			}
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			public void afterTextChanged(Editable s) {
				if (temp.length() <= 0) {
					postReplyView.setBackgroundResource(R.drawable.border_light_grey_radius);
					postReplyView.setTextColor(getResources().getColor(R.color.grey));
					postReplyView.setClickable(false);
				} else {
					postReplyView.setBackgroundResource(R.drawable.border_primary_btn_radius);	
					postReplyView.setTextColor(getResources().getColor(R.color.black));
					postReplyView.setClickable(true);
				} 
			}
		});
		
		replyDialogView.getWindow().setWindowAnimations(R.style.share_animation); // 添加动画
		
		replyDialogView.show();
	}
	
	/**
	 * Shows the application count only when it is above 0, for example "3 " followed by the apply
	 * label. It never hides the box.
	 */
	private void resetMatchCountViews() {
		if(matchCount>0) {
			itemApplyCountView.setText(matchCount+" "+context.getString(R.string.apply_text_format));
			applyStatsBoxView.setVisibility(View.VISIBLE);
		}
	}
    
	/**
	 * 申请单关联的选择标签的序列化
	 */
	private void resetApplyData() {
		// Joins the names of the entries picked with 1 using spaces: picking A and C gives "A C".
		// When the tag array is null or empty, applyItems keeps its previous value.
		if(itemOutboundSkills!=null && itemOutboundSkills.length()>0) {
			StringBuffer outputTags = new StringBuffer();
			for(int j=0; j<itemOutboundSkills.length(); j++) {
				try {
					JSONObject tagItem = (JSONObject) itemOutboundSkills.get(j);
					if(tagItem.has("pick") && Utils.toIntValue(tagItem.get("pick"))==1) {
						outputTags.append(" ").append(tagItem.get("name"));
					}
				} catch (Exception e) {}
			}
			applyItems = outputTags.toString().trim();
		}
	}
	
	/**
	 * Form values collected by apply and read by pushData on the worker thread.
	 */
	Bundle postData = null;
	/**
	 * Order id of this session's successful application. It stays null until applyHandler sets it.
	 */
	String matchId = null;
	
	//提交申请
	private void apply() {
		// Reads the note from the tagging window, which must exist, and fixes quantity to "1" and
		// price_plus to empty. The request thread starts before the progress dialog is created and
		// shown.
		postData = new Bundle();
		
		EditText noteInpView = (EditText) taggingWindow.findViewById(R.id.noteInp);
		String note = noteInpView.getText().toString().trim();
		
		postData.putString("note", note);
		postData.putString("quantity", "1");
		postData.putString("price_plus", "");
		
		//异步线程调用WS
		new Thread() {
			public void run() {
				Message msg = new Message();
				pushData(msg);
				applyHandler.sendMessage(msg);
			}
		}.start(); 
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_POSTING1));
		progressDialog.show();
	}
	
	//异步请求提交申请
	private void pushData(Message msg) {
		// Sends the picked tag names under both apply_items and post_items, together with the item
		// id as tweet_id and the app id as item_type.
		String result = null;
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("tweet_id", itemId + "");
		paramsMap.put("quantity", postData.getString("quantity"));
		paramsMap.put("price_plus", postData.getString("price_plus"));
		paramsMap.put("note", postData.getString("note"));
		paramsMap.put("apply_items", applyItems);
		paramsMap.put("post_items", applyItems);
		paramsMap.put("item_type", AppConst.APP_ID+"");

		try {
			result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/profile/matchedorders/apply");
			
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 弹出标签选择对话框
	 */
	private void popTagsPicker() {
		// Fetches the user's profile in the background while the picker opens at once. The result
		// only updates the reviewer avatar and the user's skill arrays.
		new PullProfileThread().start();
		 
		popupTaggingWindow();
	}
	
	private void popupTaggingWindow() {
		//加载widget视图
		View windowBox = LayoutInflater.from(context).inflate(R.layout.common_apply_tagging_view, null);
		// The picker is built once. Its apply button closes it and then applies, unless this
		// session already applied or the user has logged out.
		if(taggingWindow==null) { //只使用第一次初始化的dialog
			taggingWindow = new TransparentDialog(context, windowBox);
			
			TextView cancelPopup = (TextView) windowBox.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {   
					taggingWindow.dismiss();
				} 
			});
			TextView applyBtn = (TextView) windowBox.findViewById(R.id.applyPopup);
			applyBtn.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {   
					taggingWindow.dismiss();
					
					if(AppConst.userState.isLoggedIn()) {
						if(matchId != null) {
							popupConfirmWindow(getString(R.string.apply_posted));
							
							return;
						}
						apply();
					} else {
						popupLoginWindow(null);
					}
				} 
			});
		} else {
			taggingWindow.dismiss();
		}
		
		// Redraws the tag grid with the current pick state each time the picker is shown.
		fillTagsDataSet();
		
		taggingWindow.getWindow().setWindowAnimations(R.style.share_animation); // 添加动画
		
		taggingWindow.show();
	}
	
	/**
	 * Created on the first popupTaggingWindow call. The tag click handlers check it for null
	 * before they touch the picker.
	 */
	TransparentDialog taggingWindow = null;
	TagColAdapter adapter = null;
	TagGridAdapter gridAdapter = null;
	
	/**
	 * 刷新和绑定标签选择面板
	 */
	private void fillTagsDataSet() {
		// Builds a new TagColAdapter from itemOutboundSkills on every call. resetApplyData then
		// brings applyItems in line with the new pick flags.
		GridView listItemsBox = (GridView) taggingWindow.findViewById(R.id.listItemsBox);
		LinearLayout noTagSection = (LinearLayout) taggingWindow.findViewById(R.id.noTagSection);
		

		adapter = new TagColAdapter(context, R.layout.tag_item_picker, itemOutboundSkills, activityListener, false, true, false);
		listItemsBox.setAdapter(adapter);
		listItemsBox.setOnItemClickListener(tagPickerListener);
		resetApplyData();
	}

	/**
	 * Toggles "pick" on every entry whose name equals the tapped row's name and redraws the grid.
	 * With tags A (picked) and B, tapping B picks it and applyItems becomes "A B". When no tags
	 * exist, the tapped row becomes the only entry, already picked.
	 */
	private AdapterView.OnItemClickListener tagPickerListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(taggingWindow==null) return;
			
			try {
				JSONObject row = ((TagListHolder) view.getTag()).itemObj;
				String keyWord = row.getString("name");

				JSONArray currItems = itemOutboundSkills;

				JSONArray checkedItems = new JSONArray();
				
				if(currItems!=null && currItems.length()>0) {
					for(int k=0; k<currItems.length(); k++) {
						JSONObject tagItem = (JSONObject) currItems.get(k);
						String itemName = tagItem.getString("name");
						if(keyWord.equals(itemName)) {
							if(tagItem.has("pick") && Utils.toIntValue(tagItem.get("pick"))==1) {
								tagItem.put("pick", 0);
							} else {
								tagItem.put("pick", 1);
							}
						}
						checkedItems.put(tagItem);
					}
				} else {
					row.put("name", keyWord);
					row.put("pick", 1);
					checkedItems.put(row);
				}
				itemOutboundSkills = checkedItems;
				
				//渲染标签
				fillTagsDataSet();
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Runs pullProfileData off the main thread and posts the result to respProfileHandler.
	 */
	class PullProfileThread extends Thread {
        public void run() {
        	Message msg = new Message();
        	pullProfileData(msg);
    		respProfileHandler.sendMessage(msg);
        }
    }
	
	private void pullProfileData(Message msg) {
    	try {
    		// The stored time is read before it is overwritten with the current time, so the
    		// request carries the previous visit's time. On the first run nothing is stored, and
    		// the parameter is left out.
    		String lastLogin = Utils.readFile("last_login.together.ini");
    		Utils.saveFile("last_login.together.ini", Utils.getCurrentTime());
    		
    		Map<String, String> paramsMap = new HashMap<String, String>();
    		if(!Utils.isNullOrEmpty(lastLogin)) {
    			paramsMap.put("last_login", lastLogin);
    		}
    		
    		String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT +"/profile/myprofile");
            
    		MsgWrapper.wrap(result, msg);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Stores the profile and both skill arrays; if either array is missing, the error is only
	 * logged. With no avatar, it returns before the reviewer photo is tagged or loaded.
	 */
	private void displayUserInfo(String userInfo) {
    	try {
    		profileInfo = new JSONObject(userInfo);

            myOutboundSkills = profileInfo.getJSONArray("outbound_skills");
            myInboundSkills = profileInfo.getJSONArray("inbound_skills");
    		
    		String avatar = profileInfo.getString("avatar");
            if(Utils.isNullOrEmpty(avatar)) {
            	return;
            }
            String userId = profileInfo.getString("id");
            
            reviewerPhotoView.setTag(userId);
            
            try {
                Glide.with(context).load(avatar).into(reviewerPhotoView);
            } catch (Exception e) {
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final float y=event.getRawY();
		// Touches whose raw screen Y lies strictly between 200 and 500 pixels also go to the
		// gesture detector once a top slide exists, so the cover flipper can take horizontal
		// flings. Every touch then reaches the child views as usual.
		if(hasTopSlide && (200<y && y <500)) {
			gDetector.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gets the touches that no child consumed and reports them as handled only when the
		// gesture detector does.
		if(gDetector.onTouchEvent(event))
			return true;
		else
			return false;
	}
	
	/**
	 * Index of the slide on screen. It is kept here because flings move the flipper with
	 * setDisplayedChild(pos).
	 */
	int pos = 0;
	
	/**
	 * A fling to the left (start x greater than end x) moves to the next slide, and a fling to the
	 * right moves back. The ends show a toast instead: with 4 slides and pos 3, a left fling shows
	 * the last-photo message. Nothing pages with one slide or none.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener { 
		@Override 
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(coverPhotosCount<=1) {
				return false;
			}
			try {
				 if (e1.getX() > e2.getX()) {
					 if(pos>=coverPhotosCount - 1) {
						 Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
						 return false;
					 }
					 
					 pos++;
					 
					 itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
					 itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
					 itemPhotosFlipperView.setDisplayedChild(pos); 
					 setPhotoCounter();
				 } else if(e1.getX() < e2.getX()) {
					 if(pos<=0) {
						 Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
						 return false;
					 }
					 
					 pos--;
					 
					 itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
					 itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
					 itemPhotosFlipperView.setDisplayedChild(pos); 
					 setPhotoCounter();
				 } else {
					 //未有移动
					 return false;
				 }
			} catch(Exception e) {
				return false;
			}
			 
			 return true;
		} 
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(coverPhotosCount<=0) {
				return false;
			}
			if(pos==0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
				Bundle bundle = new Bundle();
				bundle.putString("video_url", itemVideoUrl);
				Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				int postion = pos;
				if(!Utils.isNullOrEmpty(itemVideoUrl) && postion>0) { //有视频时第一位是视频，图片下标减一
					postion--;
				}
				Bundle bundle = new Bundle();
				bundle.putString("item_id", itemId+"");
				bundle.putString("start", postion+"");
				Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
	}
	
	/**
	 * Fetches the item through pullData off the main thread and posts the filled message to
	 * respHandler.
	 */
	class PullThread extends Thread { //加载数据方法 
        public void run() {
        	// The worker thread prepares a Looper and quits it after posting the result.
        	Looper.prepare();
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
        }
    }
	
	/**
	 * Sends every link tapped in the item body to WebPageActivity instead of loading it in place.
	 * A url containing "/redir" has the WEBSITE_ROOT plus "redir?url=" prefix removed and is then
	 * UTF-8 decoded, so "a%2Fb" becomes "a/b".
	 */
	class WebViewClientMonitor extends WebViewClient {  
		/**
		 * Saved in onPageStarted so addImageClickListner can run its script on the same web view
		 * after the page finishes.
		 */
		private WebView view;
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Bundle bundle = new Bundle();
			String reUrl = url;
			if(reUrl.indexOf("/redir")!=-1) {
				reUrl = reUrl.replace(LesConst.WEBSITE_ROOT+"redir?url=", "");
				reUrl = Utils.decodeUTF8(reUrl);
			}
			reUrl = Utils.filterHttp(reUrl);
			bundle.putString("url", reUrl);
			Intent intent = new Intent(context, WebPageActivity.class);
		    intent.putExtras(bundle);
		    startActivity(intent);
		    
		    return true;  //return true表示由这个web控件处理，false表示由系统处理
        }  
        @Override  
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The image tap handlers can only be attached once the page's img elements exist.
            addImageClickListner();
        }  
        @Override  
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	this.view = view;
        	
        	// JavaScript is switched on as the page starts, so the script injected after loading
        	// can run.
        	WebSettings settings = view.getSettings();   
    		// 设置支持javascript 
    		settings.setJavaScriptEnabled(true);  
            super.onPageStarted(view, url, favicon);
        }  
        @Override  
        public void onReceivedError(WebView view, int errorCode, String description,  String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        }  
        
        public void onSelectionStart(WebView view) {
        }
        private void addImageClickListner() {    
        	//这段js函数的功能就是，遍历所有的img节点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去 
        	view.loadUrl("javascript:(function(){"+   
        			"var objs = document.getElementsByTagName(\"img\"); "+   
        			"for(var i=0;i<objs.length;i++)  "+    
        			"{"+   
        			"    objs[i].onclick=function()  "+    
        			"    {  "+    
        			"        window.imagelistener.openImage(this.src);  "+   
        			"    }  "+   
        			"}"+   
        			"})()"); 
        } 
    } 
	
	/**
	 * getDrawable returns null at once and fetches the image in a background task. The finished
	 * drawable goes to shareTo rather than back into the TextView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		
	    TextView textView;
	 
	    public URLImageGetter(Context context, TextView textView) {
	        this.context = context;
	        this.textView = textView;
	    }
	 
	    public Drawable getDrawable(String source) {
	    	new ImageGetterAsyncTask().execute(source);
	        return null;
	    }
	    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
	        @Override
	        protected void onPostExecute(Drawable result) {
	        	if(result!=null){
	        		shareTo(result);
	        	}
	        }
	 
			@Override
			protected Drawable doInBackground(String... params) {
				String source =  params[0];  
	            return fetchDrawable(source);
			}
	 
	        public Drawable fetchDrawable(String urlString) {
	            try {
					Drawable drawable=null;
					URL url = new URL(urlString);
					// Scales the image so it fits within the screen width and three quarters of
					// it, without enlarging it. On a 1080-pixel-wide screen the limit is 1080x810,
					// so a 2160x810 image gets ratios 2.0 and 1.0 and ends at 1080x405. Any
					// failure returns null, and nothing is shared.
					Bitmap image = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(context.getResources(), null, url.openStream(),  "", null));
					maxZoom(image);
					drawable = new BitmapDrawable(getResources(), image);
					
	                Rect bounds = getDefaultImageBounds(context);
	    			int width=bounds.width();
	    			int height=bounds.height();
	    			
	    			double widthRatio =  drawable.getIntrinsicWidth()/(double)width; 
	    			double heightRatio =  drawable.getIntrinsicHeight()/(double)height;
	    			
	    			double maxRatio = widthRatio>heightRatio?widthRatio:heightRatio;
	    			if(maxRatio<1) maxRatio=1;
	    			
	    			drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()/maxRatio), 
	    					(int)(drawable.getIntrinsicHeight()/maxRatio));
	            	return drawable;
	            } catch (Exception e) {
	                return null;
	            } 
	        }
	    }
	    public Rect getDefaultImageBounds(Context context) {
			// The context must be an Activity, or the cast throws.
			int imageWidth=((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			int imageHeight=imageWidth*3/4;
			return new Rect(0, 0, imageWidth,imageHeight);
	    }
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent. The title is the subject, and the description with
	 * the product link goes into the text, "sms_body" and "Kdescription" extras. The result opens
	 * in a chooser, and a failure to start it is only logged.
	 */
	private void shareTo(Drawable drawable) {
		String title=itemTitleView.getText().toString();
		String link=LesConst.WEBSITE_ROOT+"digitchanws/ws/h5/_product?pro_id="+itemId;
		String description="「好搭人产品推荐」"+title+" "+link;
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, description);
		intent.putExtra("sms_body", description); 
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", description); 
		intent.setType("text/plain");//此处可发送多种文本数据  
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
