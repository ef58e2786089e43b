/*
 * Shows one task item and lets the user join it, submit the data for each step, and have the
 * result checked. onCreate binds the views, creates one Handler per server call and starts
 * PullThread. respHandler parses the reply into taskItem, order and the step list, then
 * printProInfo and fillSteps render them. Each later action takes the same path: activityListener
 * starts a worker thread that calls a web service, wraps the reply in a Message and posts it to
 * that action's Handler, which updates the views. Step rows in proTaskStepsBoxView sit at the same
 * indexes as stepSetObj, and calculateOrderSteps and the photo buttons rely on that.
 */
package com.xyz.together.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.Button;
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
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.JsonLinkListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutShopActivity;
import com.xyz.together.ContactUsActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.globalcircle.CircleActivity;
import com.xyz.together.globalcircle.CircleListActivity;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.TransactionQualitySettingsActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;
import com.xyz.together.webservice.endpoint.profile.interaction.AddInteractionWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task20Activity extends ActivityBase {
	/**
	 * Static, so every instance of this activity shares it. printProInfo measures the window once,
	 * while the value is still 0, and passes it to initCommonWebView for the detail WebView each
	 * time.
	 */
	private static int windowWidth;
	/**
	 * Kept as a field so the anonymous listeners, handlers and threads below can pass the activity
	 * wherever a Context is needed.
	 */
	private final Context	context = this;
	private WebView proTextView;
	private TextView itemPricesView;
	private TextView proPricesOriView;
	private TextView proFlagView;
	private TextView shCatsView;
	/**
	 * Set from the item's "item_type". The value "auction" turns on the auction boxes and the
	 * start and end checks in the buy branch. The value "buy" makes sendBarginMsg check offers
	 * against an upper bound instead of a lower one.
	 */
	private String itemType;
	private ImageView posterPhotoView;
	private ImageView favIconView;

	private TextView pageTitleView;
	private TextView proTitleView;
	private TextView followBtnView;
	private TextView proContactsTagView;
	private TextView proGuaranteeTagView;
	private TextView proLocHeaderView;
	private TextView shLocView;
	private TextView shNeighborView;
	private LinearLayout tradeReasonBoxView;
	private LinearLayout linkListView;
	private LinearLayout auctionBoxView;
	private RelativeLayout botBarBoxView;
	private LinearLayout likesBoxView;
	private LinearLayout favItemBoxView;
	private LinearLayout msgBoxView;
	private LinearLayout groupNoticeBoxView;
	private LinearLayout transactionNoticeBoxView;
	
	private ViewFlipper itemPhotosFlipperView;
	private TextView beginsDateTextView;
	private TextView beginsTimeTextView;
	private TextView endsDateTextView;
	private TextView endsTimeTextView;
	private TextView stepPriceTextView;
	private TextView partCountView;
	private TextView earnCountView;
	private TextView inventoryCountView;
	private TextView photoCounterView;
	private TextView taskPostTimeView;
	
	private TextView proDeliveryFeeView;
	private TextView proInventoryView;
	private TextView auctionNowView;
	private TextView buyNowView;
	private TextView favTextView;
	private ViewFlipper resultsBox4TopView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private TextView transactionNoticeView;
	private TextView proPosterView;
	private ImageView memberIconView;
	private TextView bottomResultsBoxTitleView;
	private LinearLayout bottomResultsBoxView;
	private LinearLayout proFooterView;
	private TextView bizTagView;
	private TextView postTimeTraceView;
	private LinearLayout middleAdResultsBoxView;
	private LinearLayout bchainAdResultsBoxView;
	private TextView proLikesCountView;
	private TextView proLikeBtnView;
	private LinearLayout proAuctionBoxView;
	private LinearLayout proLotteryBoxView;
	private LinearLayout auctionInfoBoxView;
	private TextView auctionInfoHeaderView;
	private TextView auctionInfoTextView;
	private ScrollView scrollBoxView;
	private LinearLayout proTimeBoxView;
	private TextView timeBeginsDateTextView;
	private TextView timeBeginsTimeTextView;
	private TextView timeEndsDateTextView;
	private TextView timeEndsTimeTextView;
	
	private LinearLayout proTaskBoxView;
	private LinearLayout proTaskStepsBoxView;
	private TextView proTaskStepsHeaderView;
	private TextView taskCheckTimeView;
	private TextView taskMaxCountView;
	private TextView taskSupportsView;
	private TextView taskPriceView;
	private TextView taskCopiesView;
	private TextView taskRechargeView;
	private TextView taskRechargePayedView;
	
	private TextView proReadsCountView;
	private RelativeLayout proDetailContainerView;
	private TextView proPostTimeView;
	private LinearLayout proContactsBoxView;
	private ImageView proHotTagView;
	private LinearLayout proTagsBoxView;
	private LinearLayout buyBoxView;
	private LinearLayout interactionBoxView;
	private RelativeLayout searchBtnBoxView;
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	private FrameLayout proPhotosBoxView;
	private LinearLayout topBarRightView;
	private TextView topItemsTitleView;
	private FrameLayout videoItemBoxView;
	private ImageView videoItemView;

	private LinearLayout writeReviewBoxView;
	private ImageView writeReviewIconView;
	private TextView writeReviewTextView;
	private LinearLayout shareItemBoxView;
	private TextView commentsCountsVIew;
	/**
	 * pos is the index of the flipper child on screen. MyGestureDetector keeps it between 0 and
	 * coverPhotosCount - 1, and onSingleTapUp maps it to a gallery start index.
	 */
	private GestureDetector	gDetector = null;
	private int				pos = 0;
	private FrameLayout lotteryUserPhotoBoxView;
	private ImageView lotteryUserPhotoView;
	private ImageView lotteryMemberIconView;
	private TextView lotteryUserNameView;
	private TextView lotteryPostTimeView;
	private TextView proLotteryDrawTimeView;
	private TextView goCheckLotteryView;
	private LinearLayout recommendBoxView;
	private TextView recommendDescView;
	private TextView tradeReasonDescView;
	
	/**
	 * Dialogs are kept in fields and reused after they are first created. Some popup methods wire
	 * their buttons only at creation; others rewire them on every show.
	 */
	private CommonDialog contactsComfirmDialogView;
	private CommonDialog delComfirmDialogView;
	private CommonDialog dialComfirmDialogView;
	private CommonDialog flagDialogView;
	private CommonDialog guaranteeComfirmDialogView;
	private CommonDialog joinCircleComfirmDialogView;
	private CommonDialog sendMsgDialogView;
	private CommonDialog weixinQqCopyDoneDialogView;
	private ActivityBase.TransparentDialog barginDialogView;
	private ActivityBase.TransparentDialog reviewDialogView;
	
	/**
	 * Created in onCreate. Each receives the Message a worker thread filled with MsgWrapper.wrap,
	 * compares msg.what with LesConst.YES, and then reads the reply Bundle.
	 */
	private Handler downloadPhotoHandler;
	private Handler favItemHandler;
	private Handler followHandler;
	private Handler joinInHandler;
	private Handler likeItemHandler;
	private Handler msgHandler;
	private Handler postReportDataHandler;
	private Handler postReviewDataHandler;
	private Handler promotionsHandler;
	private Handler respHandler;
	private Handler singlePostInteractionHandler;
	private Handler updateOrderHandler;
	
	private String proDetail;
	/**
	 * These hold the last counts seen from the server. likeItemHandler and favItemHandler compare
	 * each new count with them to tell whether the action added or removed the like or favourite.
	 */
	private int proCommentCount;
	private int proFavCount;
	private int proInventory;
	private int proLikeCount;
	public Dialog progressDialog;
	
	JSONArray linksArr = null;
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10); 
	
	/**
	 * Parsed from the "pro_id" extra, with 0 as the fallback. It is sent as "item_id" or "pro_id"
	 * in every request this screen makes.
	 */
	private long proId = 0;
	/**
	 * Name of the review tab in focus. It starts as "title" to match the title tab, which is
	 * highlighted when the review dialog is built. submitReviewData sends it as "review_field".
	 */
	private String reviewField = "title";
	/**
	 * The user's order for this task. An "order_id" extra wins; otherwise respHandler fills it
	 * from "target_order_id", and joinInHandler sets it after a successful join. Most step actions
	 * are refused while it is empty.
	 */
	String orderId = null;
	JSONObject order = null;
	JSONArray orderPhotos = null;
	/**
	 * From the "target" extra. When it equals AppConst.CHECK_ITEM the screen works in check mode:
	 * step inputs stay disabled, upload and edit buttons stay hidden, and submitting opens the
	 * check dialog instead of moving the order to checking.
	 */
	String target = null;
	/**
	 * Status to send with updateOrder. It comes from a check option's tag, or is set to
	 * ORDER_CHECKING on submit. updateOrderHandler also reads it to choose the button text after
	 * success.
	 */
	String newOrderStatus = null;
	/**
	 * Stays -1 until the item reply arrives. The buy branch reads it together with phone and
	 * payType to decide whether to send the user to verification first.
	 */
	int certificationVerified = -1;
	String phone = "";
	String payType = "";
	/**
	 * Counts from the item reply. joinInHandler raises each by one after a successful join, and
	 * the buy branch checks them against the "max_count" rule before allowing another join.
	 */
	int myOrdersCount = 0;
	int todayOrdersCount = 0;
	private String commentToDel = null;
	/**
	 * Sent as "quantity" by joinIn; nothing in this screen changes it from 1.
	 */
	private int quantity = 1;
	private String priceLstSet = "";
	private String priceLst = "";
	private String boundaryPriceLstSet = "";
	private String boundaryPriceLst = "";
	private String posterId = null;
	private int forbidden = 0;
	private int commentStart = 0;
	private String productType = "";
	private String postTime = "";
	/**
	 * From "post_time_status". A value of 0 makes the buy button show the expired text and, for
	 * task items, stops the buy branch before any order logic.
	 */
	private int postTimeStatus = 0;
	private String checkTime = "";
	private int checkTimeStatus = 0;
	private String maxCount = "";
	private String supports = "";
	private String recharge = "";
	private int rechargePayed = 0;
	/**
	 * Starts as an empty array, so fillSteps and calculateOrderSteps still have an array to loop
	 * over when the item has no "steps". The buy branch treats an empty list as a task that can be
	 * neither joined nor submitted.
	 */
	private JSONArray stepSetObj = new JSONArray();
	/**
	 * Number of required steps still missing: a step4 photo or step5 data. Each
	 * calculateOrderSteps call recomputes it from zero, and the buy branch checks it before
	 * submitting.
	 */
	private int orderStepCountLeft = 0;
	
	private String proPhotos = null;
	JSONArray photosArr = null;
	private String coverPhotos = null;
	String itemVideoUrl = null;
	/**
	 * Set once a video or at least one cover photo is added to the flipper. dispatchTouchEvent
	 * feeds the gesture detector only while it is true.
	 */
	boolean hasTopSlide = false;
	/**
	 * Kept as strings because they are copied straight from the JSON. printProInfo adds partCount
	 * to the remaining inventory to show the total number of copies.
	 */
	String partCount = "0";
	String earnCount = "0";
	/**
	 * Row index chosen by the last save-to-phone click. saveFileRunnable reads it on its worker
	 * thread to find which step image to save.
	 */
	int stepPhotoPos = -1;
	int isAdderMember = 0;
	protected boolean faved = false;
	protected boolean liked = false;
	int onShelf = 0;
	/**
	 * While it is 1, respHandler reveals the scroll box and the bottom action bar after a
	 * successful load.
	 */
	int showInfoBody = 1;
	/**
	 * Read by the join-circle dialog. An empty value leads to the membership screen, a single id
	 * to that circle, and a comma-separated list to the circle list.
	 */
	String itemCircles = null;
	/**
	 * Phase codes from the reply for the auction window and for the general time window. The buy
	 * branch treats 0 as not started and 2 as ended. printProInfo picks the auction header text
	 * from 0, 1 or 2.
	 */
	int beforeAfter = 0;
	int timeBeforeAfter = 0;
	String timeBeforeAfterText = "";
	ClipboardManager mClipboard = null;
	
	public boolean canJump = false;
	public String paymentId = "";
	public String subject = "好搭人服务费";
	
	/**
	 * The parsed "item_info" object. It stays null until respHandler succeeds, so click branches
	 * that read it either check for null or catch the exception. postReviewDataHandler writes
	 * fresh "reviews" back into it.
	 */
	private JSONObject taskItem;
	String interactionMessageType = "";
	
	/**
	 * One click listener for the page, its dialogs and adapter rows. It dispatches on the clicked
	 * view's id and often reads a payload from the view's tag (a user id, URL, step index, order
	 * status or product JSON) that was set when the view was built.
	 */
	View.OnClickListener activityListener = new View.OnClickListener()
    {
		@Override
        public void onClick(View v) {
			int viewId = v.getId();
			if(R.id.backBtn == viewId) {
				back();
			} else if(R.id.seeAllPosts == viewId || R.id.lotteryUserPhotoBox == viewId) {
				// The view's tag carries the user id. For the lottery box, printProInfo sets it
				// from "lottery_user_id".
				String posterId = (String)v.getTag();
				Bundle b = new Bundle();
                b.putString("user_id", posterId);
                
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(b);
                startActivity(intent);
			} else if(R.id.goCheckLottery == viewId) {
				Intent intent = new Intent(context, ContactUsActivity.class);
				startActivity(intent);
			} else if(R.id.followBtn == viewId) {
				if(AppConst.userState.isLoggedIn()) {
					followUser();
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.contactItemPoster == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					Bundle b = new Bundle();
					b.putString("user_id", posterId);
					Intent i = new Intent(context, MyInteractionItemActivity.class);
					i.putExtras(b);
					startActivity(i);
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.cancelBtn == v.getId()) {
				if (sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			} else if(R.id.finishBtn == v.getId()) {
				sendMsg();
			} else if(R.id.searchBtnBox == v.getId()) {
				Bundle b = new Bundle();
                b.putString("search_type", AppConst.TASK);
                
                Intent intent = new Intent(context, SearchHintActivity.class);
                intent.putExtras(b);
                startActivity(intent);
			} else if(R.id.groupNoticeBox == v.getId()) {
				Intent intent = new Intent(context, ContactUsActivity.class);
				startActivity(intent);
			}
			
			else if(R.id.shareItemBox == v.getId() || R.id.shareBtn == v.getId()) {
				// Fills the inherited share fields that shareProduct reads: the item id, the title
				// as shown on screen, the task type, and a description made of title, bonus price
				// in RMB, app name and the item page link built from WEBSITE_ROOT and proId.
				itemId = proId + "";
				title = proTitleView.getText().toString();
				itemTypeShare =  AppConst.TASK;
				
				String itemLnk = LesConst.WEBSITE_ROOT + "products/" + proId;
				description = title + " " + getString(R.string.bonus_title) + context.getResources().getString(R.string.money_rmb) + priceLst + " - " + getString(R.string.app_name) + " - " + itemLnk;
				// The share image is the first item photo. listCoverPhotos may already have set
				// imageUrl to the first cover; that value stays when there are no item photos or
				// the lookup throws.
				if(!Utils.isNullOrEmpty(proPhotos)) {
					try {
						imageUrl = photosArr.getJSONObject(0).getString("url");
					} catch (Exception e) {}
				}
				shareProduct();
			}
			
			else if(R.id.writeReviewBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The review dialog is built once. Later clicks reuse it and only refresh the
					// counts through setReviewData below.
					if(reviewDialogView == null) {
						LayoutInflater layoutInflater = LayoutInflater.from(context);
						final View reviewView = layoutInflater.inflate(R.layout.review_window, null);
						
						reviewDialogView = new TransparentDialog(context, reviewView);
						
						// The title tab starts highlighted, to match reviewField's starting value
						// "title".
						TextView title = (TextView) reviewDialogView.findViewById(R.id.titleTab);
						title.setOnClickListener(activityListener);
						title.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_on));
						title.setTextColor(getResources().getColor(R.color.black));
						title.getPaint().setFakeBoldText(true);
						
						TextView desc = (TextView) reviewDialogView.findViewById(R.id.descTab);
						desc.setOnClickListener(activityListener);
						
						TextView picTab = (TextView) reviewDialogView.findViewById(R.id.picTab);
						picTab.setOnClickListener(activityListener);
						
						TextView videoTab = (TextView) reviewDialogView.findViewById(R.id.videoTab);
						videoTab.setOnClickListener(activityListener);
						
						TextView priceTab = (TextView) reviewDialogView.findViewById(R.id.priceTab);
						priceTab.setOnClickListener(activityListener);
						
						TextView titleNotice = (TextView) reviewDialogView.findViewById(R.id.titleNotice);
						TextView descNotice = (TextView) reviewDialogView.findViewById(R.id.descNotice);
						GridView photosGridNotice = (GridView) reviewDialogView.findViewById(R.id.photosGridNotice);
		            	FrameLayout videoItemBoxNotice = (FrameLayout) reviewDialogView.findViewById(R.id.videoItemBoxNotice);
		            	ImageView videoItemNotice = (ImageView) reviewDialogView.findViewById(R.id.videoItemNotice);
						TextView priceNoticeHeader = (TextView) reviewDialogView.findViewById(R.id.priceNotice);
		            	
						// Each field of the item decides whether its tab and preview are shown: an
						// empty title, description, price, video URL or photo list hides both. A
						// JSON error stops the remaining checks, and any tabs not yet checked stay
						// visible.
						if(taskItem != null) {
							try {
								String s = taskItem.getString("title");
				            	if(Utils.isNullOrEmpty(s)) {
				            		title.setVisibility(View.GONE);
				            		titleNotice.setVisibility(View.GONE);
				            	} else {
				            		titleNotice.setText(s);
				            	}
				            	
				            	s = taskItem.getString("desc");
				            	if(Utils.isNullOrEmpty(s)) {
				            		desc.setVisibility(View.GONE);
				            		descNotice.setVisibility(View.GONE);
				            	} else {
				            		descNotice.setText(s);
				            	}
				            	
				            	s = taskItem.getString("price");
				            	if(Utils.isNullOrEmpty(s)) {
				            		priceTab.setVisibility(View.GONE);
				            		priceNoticeHeader.setVisibility(View.GONE);
				            	} else {
				            		priceNoticeHeader.setText(Utils.parsePrices(s));
				            	}
				            	
				            	s = taskItem.getString("video_url");
				            	if(Utils.isNullOrEmpty(s)) {
				            		videoTab.setVisibility(View.GONE);
				            		videoItemBoxNotice.setVisibility(View.GONE);
				            	} else {
				            		try {
				        				Glide.with(context).load(s).into(videoItemNotice);
				        			} catch (Exception e) {}
				            	}
				            	
				            	s = taskItem.getString("photos");
				            	if(Utils.isNullOrEmpty(s)) {
				            		picTab.setVisibility(View.GONE);
				            		photosGridNotice.setVisibility(View.GONE);
				            	} else {
				            		// Photos are stored as a JSON array inside a string. An empty
				            		// array hides the tab just as an empty string does.
				            		JSONArray photos = new JSONArray(s);
				    				if(photos.length() == 0) {
				    					picTab.setVisibility(View.GONE);
				    					photosGridNotice.setVisibility(View.GONE);
				    				} else {
				    					GridImageAdapter pA = new GridImageAdapter(context, R.layout.grid_image_item, photos, activityListener);
										photosGridNotice.setAdapter(pA);
				    				}
				            	}
							} catch (Exception e) {}
			            }
						
						TextView goodOne = (TextView) reviewDialogView.findViewById(R.id.goodOne);
						goodOne.setOnClickListener(activityListener);
						TextView normalOne = (TextView) reviewDialogView.findViewById(R.id.normalOne);
						normalOne.setOnClickListener(activityListener);
						TextView badOne = (TextView) reviewDialogView.findViewById(R.id.badOne);
						badOne.setOnClickListener(activityListener);
						ImageView closePopup = (ImageView)reviewDialogView.findViewById(R.id.closePopup);
						closePopup.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0) {
								reviewDialogView.cancel();
							}
						});
					}
					
					// Counts are re-read from taskItem on every open, so reviews that
					// postReviewDataHandler saved into it show up the next time.
					JSONArray reviews = null;
					if(taskItem != null) {
						try {
			            	reviews = taskItem.getJSONArray("reviews");
						} catch (Exception e) {}
		            }
					setReviewData(reviews);
					reviewDialogView.getWindow().setWindowAnimations(R.style.share_animation);
					reviewDialogView.show();
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.titleTab == v.getId() || R.id.descTab == v.getId() || R.id.picTab == v.getId() || R.id.videoTab == v.getId() || R.id.priceTab == v.getId()) {
				// The tab's tag holds a review field name. The two loops highlight only the tab
				// whose tag equals it and show only the notice with the same tag; all the others
				// are dimmed or hidden.
				reviewField = (String) v.getTag();
				LinearLayout reviewTabs = (LinearLayout) reviewDialogView.findViewById(R.id.reviewTabs);
				int count = reviewTabs.getChildCount();
				for (int i = 0; i < count; i++) {
					TextView tabBox = (TextView) reviewTabs.getChildAt(i);
					if(reviewField.equals(tabBox.getTag())) {
						tabBox.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_on));
						tabBox.setTextColor(getResources().getColor(R.color.black));
						tabBox.getPaint().setFakeBoldText(true);
					} else {
						tabBox.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_off));
						tabBox.setTextColor(getResources().getColor(R.color.middle_grey));
						tabBox.getPaint().setFakeBoldText(false);
					}
				}
				
				LinearLayout noticeBox = (LinearLayout) reviewDialogView.findViewById(R.id.noticeBox);
				count = noticeBox.getChildCount();
				for (int i = 0; i < count; i++) {
					View tabNotice = noticeBox.getChildAt(i);
					if(reviewField.equals(tabNotice.getTag())) {
						tabNotice.setVisibility(View.VISIBLE);
					} else {
						tabNotice.setVisibility(View.GONE);
					}
				}
				
				// Refreshes the good, normal and bad counts for the newly chosen field.
				JSONArray reviews = null;
				if(taskItem != null) {
					try {
		            	reviews = taskItem.getJSONArray("reviews");
					} catch (Exception e) {}
	            }
				setReviewData(reviews);
			}
			
			else if(R.id.goodOne == v.getId() || R.id.normalOne == v.getId() || R.id.badOne == v.getId()) {
				// The good, normal and bad buttons carry their review value in their tags. It is
				// sent together with the current reviewField.
				String review = (String) v.getTag();
				submitReviewData(review);
			}
			
			else if(R.id.favItemBox == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					favItem();
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.likesBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					likeItem();
				} else {
					popupLoginWindow(null);
				}
			} 
			
			else if(R.id.bannerAd1 == v.getId()) {
				Intent intent = new Intent(context, AboutShopActivity.class);
				startActivity(intent);
			} else if(R.id.contactSeller == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle b = new Bundle();
					b.putString("user_id", posterId);
					Intent i = new Intent(context, MyInteractionItemActivity.class);
					i.putExtras(b);
					startActivity(i);
				} else {
					popupLoginWindow(null);
				}
			} 
			
			else if(R.id.interactionBox == v.getId()) {
				showSingleJsonItemOpts();
			}
			
			else if(R.id.optOfferBox == v.getId()) {
				// Closes the options sheet first so the offer dialog does not stack on it. Nothing
				// opens while the item has not loaded.
				if (AppConst.userState.isLoggedIn()) {
					if(singleItemOptsDialogView != null) {
						singleItemOptsDialogView.cancel();
					}
					
					if(taskItem != null) {
						popupItemOfferDialog(taskItem);
					}
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.optCheckBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					if(singleItemOptsDialogView != null) {
						singleItemOptsDialogView.cancel();
					}
					
					if(taskItem != null) {
						popupItemCheckDialog(taskItem);
					}
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.msgBox == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					Bundle b = new Bundle();
					b.putString("user_id", posterId);
					Intent i = new Intent(context, MyInteractionItemActivity.class);
					i.putExtras(b);
					startActivity(i);
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.postSimilarBox == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// Posting a similar item needs the loaded item. The shared edit state is
					// cleared and seeded with the task type, category ids and names, and tags
					// before the create screen opens. A missing key shows the not-loaded toast
					// instead.
					if(taskItem == null) {
						Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
						return;
					} else {
						try {
							AppConst.proEditState.clear();
							AppConst.proEditState.setProductType(AppConst.TASK);
							String cats = taskItem.getString("cat_ids");
							String catsName = taskItem.getString("cats");
							String tags = taskItem.getString("tags");
							
							AppConst.proEditState.setCats(cats);
							AppConst.proEditState.setCatsName(catsName);
							AppConst.proEditState.setTags(tags);
							goToProductCreate(taskItem);
						} catch (Exception e) {
							Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.reportBox == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					popupFlagDialog();
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.submitInteractionBtn == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					try {
						// Builds an interaction message about this product, addressed to the
						// poster. Text that is empty after trimming is refused. The input is
						// cleared as soon as the request starts, without waiting for the reply.
						EditText msgInpView = (EditText) singleItemInteractionsDialogView.findViewById(R.id.msgInp);
						String msg = msgInpView.getText().toString().trim();
						if(Utils.isNullOrEmpty(msg)) {
							Toast.makeText(context, getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
							return;
						}
						
						String itemId = proId + "";
						String itemType = AppConst.INTERACTION_PRODUCT;
						String notificationUserId = posterId;
						
						Map<String, String> inputMap = new HashMap<String, String>();
						inputMap.put("item_id", itemId);
						inputMap.put("item_type", itemType);
						inputMap.put("detail", msg);
						inputMap.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
						inputMap.put("notification_user_id", notificationUserId);
						
						postSingleInteractionData(inputMap);
						msgInpView.setText("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.buyBox == v.getId() || R.id.auctionBox == v.getId()) {
				// The gates run in order and the first failure returns: login, shelf state, expiry
				// for task items, taking one's own task, then verification. Only then does the
				// code split into the existing-order path, which submits step data, and the
				// new-order path, which joins.
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				
				if(onShelf == LesConst.ITEM_OFF) {
					Toast.makeText(context, getString(R.string.info_off_shelf), Toast.LENGTH_LONG).show();
					return;
				}
				if(onShelf == LesConst.ITEM_SUSPENDED) {
					Toast.makeText(context, getString(R.string.info_suspended_shelf), Toast.LENGTH_LONG).show();
					return;
				}
				if(onShelf == LesConst.ITEM_REFUND_CHECKING) {
					Toast.makeText(context, getString(R.string.info_refund_shelf), Toast.LENGTH_LONG).show();
					return;
				}
				if(AppConst.TASK.equalsIgnoreCase(productType) && postTimeStatus == 0) {
					Toast.makeText(context, getString(R.string.info_expired), Toast.LENGTH_LONG).show();
					return;
				}
				// The logged-in user's id is compared with posterId after Utils.toLongValue
				// converts it. Equal ids mean the poster is trying to take their own task.
				if(AppConst.userState.getUserId() == Utils.toLongValue(posterId)) {
					popupConfirmWindow(getResources().getString(R.string.cannot_buy_self));
					return;
				}
				// && binds tighter than ||. The verify dialog therefore opens either when the
				// user's certification flag is 1 while certificationVerified is not 1, or when
				// phone or payType is empty, whatever the certification values are.
				if(certificationVerified != 1 && AppConst.userState.getUserCert() == 1 || Utils.isNullOrEmpty(phone) || Utils.isNullOrEmpty(payType)) {
					popupVerifyComfirmDialog();
					return;
				}
				
				// The general time window is enforced only when printProInfo made the time box
				// visible, which happens when a begin or end date is present. 0 means not started
				// and 2 means ended.
				if(proTimeBoxView.getVisibility() == View.VISIBLE) {
					if(timeBeforeAfter == 0) {
						Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
						return;
					}
					if(timeBeforeAfter == 2) {
						Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// With an existing order the button submits step data instead of joining. The
				// button takes the order's status text unless the order is canceled, and a
				// finished order cannot be submitted again.
				if(!Utils.isNullOrEmpty(orderId)) {
					if(order != null) {
						int status = -1;
						String statusText = "";
						try {
							status = Utils.toIntValue(order.getString("status"));
							statusText = order.getString("status_text");
						} catch (Exception e) {}
						if(status != LesConst.ORDER_CANCELED) {
							buyNowView.setText(statusText);
						}
						if(status == LesConst.ORDER_FINISHED) {
							Toast.makeText(context, getResources().getString(R.string.task_order_invalid), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
					// calculateOrderSteps needs the rows built by fillSteps, and any missing step4
					// photo or step5 data stops the submit. In check mode the reviewer picks a
					// result; otherwise the order moves to ORDER_CHECKING, together with the typed
					// data collected in orderDataMap.
					if(stepSetObj != null && stepSetObj.length() > 0) {
						calculateOrderSteps();
						if(orderStepCountLeft > 0) {
							Toast.makeText(context, getResources().getString(R.string.step_data_emprty), Toast.LENGTH_SHORT).show();
							return;
						}
						
						if(AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
							popupCheckDialog();
						} else {
							newOrderStatus = LesConst.ORDER_CHECKING + "";
							updateOrder();
						}
						return;
					}
					
					Toast.makeText(context, getResources().getString(R.string.step_data_emprty_notice), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// A max_count of "1" allows one order in total: with myOrdersCount 1, the test 1
				// <= 1 blocks the join. "1-1" allows one order per day and blocks once
				// todayOrdersCount is above 0. Other values set no limit here, and a null
				// taskMaxCount passes both checks.
				String taskMaxCount = null;
				try {
					taskMaxCount = taskItem.getString("max_count");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if("1".equalsIgnoreCase(taskMaxCount) && Utils.toIntValue(taskMaxCount) <= myOrdersCount) {
					Toast.makeText(context, getResources().getString(R.string.max_count_exceed_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				if("1-1".equalsIgnoreCase(taskMaxCount) && todayOrdersCount > 0) {
					Toast.makeText(context, getResources().getString(R.string.max_count_daily_exceed_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// proInventory is the number of copies left, so 0 or less blocks joining.
				if(proInventory <= 0) {
					Toast.makeText(context, getString(R.string.inventory_tag0), Toast.LENGTH_LONG).show();
					return;
				}
				
				// Auction items also need an open auction window: a beforeAfter of 0 shows the
				// not-started toast and 2 the ended toast.
				if("auction".equals(itemType)) {
					if(beforeAfter == 0) {
						Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
						return;
					}
					if(beforeAfter == 2) {
						Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				if(stepSetObj == null || stepSetObj.length() <= 0) {
					Toast.makeText(context, getResources().getString(R.string.step_data_emprty_notice), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Every gate passed, so a join request is posted. joinInHandler stores the new
				// order id and rebuilds the step rows.
				joinIn();
			}
			
			else if(R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The icon's tag is "on" or "off" followed by the item id, and removing both
					// words leaves the id. The count and icon flip at once, before favPro reports
					// to the server. For example, tag "on123" with count 5 becomes "off123" with
					// 4.
					String tag = v.getTag().toString();
					String favItem = tag.replace("on", "").replace("off", "");
					LinearLayout countBox = (LinearLayout)v.getParent();
					TextView countBoxView = (TextView)countBox.findViewById(R.id.favsCount);
					// The count view's id depends on which row layout the icon sits in, so the
					// three ids are tried in turn.
					if(countBoxView == null) {
						countBoxView = (TextView)countBox.findViewById(R.id.favsCount0);
					}
					
					if(countBoxView == null) {
						countBoxView = (TextView)countBox.findViewById(R.id.favsCount1);
					}
					int countNo = Utils.toIntValue(countBoxView.getText());
					if(tag.startsWith("on")) {
						countBoxView.setText((countNo - 1) + "");
						ImageView icon = (ImageView)v;
						icon.setImageResource(R.drawable.ilike_off);
						icon.setTag("off" + favItem);
						countBoxView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						countBoxView.setText((countNo + 1) + "");
						ImageView icon = (ImageView)v;
						icon.setImageResource(R.drawable.ilike_on);
						icon.setTag("on" + favItem);
						countBoxView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					favPro(favItem);
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if(R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				// Product rows carry their JSON in the tag; a row without one does nothing.
				JSONObject product = (JSONObject)v.getTag();
				if(product == null) {
					return;
				}
				
				goToProduct(product);
			}
			
			else if(R.id.adItem == v.getId()) {
				String url = (String)v.getTag();
				if(Utils.isNullOrEmpty(url)) {
					return;
				}

				Uri uri = Uri.parse(url);  
				Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setData(uri);
		        startActivity(intent);
			} else if(R.id.orderCover == v.getId()) {
				String photo = (String)v.getTag();
				popupScreenPhotoWindow(photo);
			} else if(R.id.posterPhoto == v.getId() || R.id.posterName == v.getId() || R.id.adderPhoto == v.getId() || R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() ||R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// Poster photos and names carry the user id as their tag. printProInfo sets it for
				// this page's poster.
				String uid = v.getTag().toString();
				Bundle b = new Bundle();
                b.putString("user_id", uid);
                
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(b);
                startActivity(intent);
			} else if(R.id.check0 == v.getId() || R.id.check1 == v.getId()) {
				// check0 and check1 hold the new order status in their tags. The dialog closes
				// before the update request starts.
				newOrderStatus = (String) v.getTag();
				hideCheckDialog();
				updateOrder();
			} else if(R.id.itemText == v.getId()) {
				String url = (String)v.getTag();
				if(Utils.isNullOrEmpty(url)) {
					return;
				}

				// If no app can handle the link, starting the activity throws. The link is then
				// copied to the clipboard and the user is told.
				try {
					Uri uri = Uri.parse(url);  
					Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_VIEW);
			        intent.setData(uri);
			        startActivity(intent);
				} catch (Exception e) {
					((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Label", url));
					popupConfirmWindow(getString(R.string.link_copied));
				}
			} else if(R.id.refreshBtn == v.getId()) {
				// Opens a fresh copy of this screen for the same item to retry the load; this
				// instance stays on the back stack.
				Bundle b = new Bundle();
                b.putString("pro_id", proId + "");
                
                Intent intent = new Intent(context, Task20Activity.class);
                intent.putExtras(b);
                startActivity(intent);
			} else if(R.id.photoInsertsBox == v.getId() || R.id.editOrderCover == v.getId()) {
				// The tag is the step row index set in fillSteps. Uploading needs an order that is
				// neither canceled nor finished. Without an order the toast is shown and virate is
				// called with 500.
				int pos = (Integer) v.getTag();
				if(Utils.isNullOrEmpty(orderId)) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500);
					return;
				} else if(order != null) {
					int status = -1;
					try {
						status = Utils.toIntValue(order.getString("status"));
					} catch (Exception e) {
					}
					if(status == LesConst.ORDER_CANCELED || status == LesConst.ORDER_FINISHED) {
						Toast.makeText(context, getResources().getString(R.string.task_order_invalid), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				Bundle b = new Bundle();
                b.putString("order_id", orderId + "");
                b.putString("pro_id", proId + "");
                b.putString("pos", pos + "");
                b.putString("target", AppConst.TASK);
                
                Intent intent = new Intent(context, TaskPhotoUploadDirsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
			} else if(R.id.itemGuaranteeTag == v.getId()) {
				popupGuaranteeComfirmDialog();
			} else if(R.id.picCover == v.getId()) {
				// The tag is "<step tag> <original url>", as fillSteps wrote it. The step2 sample
				// image is held back until the user has joined.
				String[] arr = ((String)v.getTag()).split(" ");
				String tag = arr[0];
				String imgUrl = arr[1];
				if("step2".equalsIgnoreCase(tag) && Utils.isNullOrEmpty(orderId)) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500);
					return;
				}
				
				popupScreenPhotoWindow(imgUrl);
			} else if(R.id.saveToPhone == v.getId()) {
				if(Utils.isNullOrEmpty(orderId)) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500);
					return;
				}
				
				// The row index is stored for saveFileRunnable, which runs on a new thread and
				// reports through downloadPhotoHandler.
				stepPhotoPos = (Integer)v.getTag();
				try {
					new Thread(saveFileRunnable).start();					
				} catch (Exception e) {}
			} else if(R.id.openLink == v.getId()) {
				if(Utils.isNullOrEmpty(orderId)) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500);
					return;
				}
				
				try {
					String url = (String)v.getTag();
					Uri uri = Uri.parse(url);  
					Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_VIEW);
			        intent.setData(uri);
			        startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.invalid_link_adress), Toast.LENGTH_LONG).show();
				}
			} else if(R.id.copyData == v.getId()) {
				if(Utils.isNullOrEmpty(orderId)) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500);
					return;
				}
				
				// The tag holds the step's link or text, set in fillSteps. copyText reports
				// whether the copy worked, and each outcome gets its own message.
				String data = (String)v.getTag();
				boolean ok = copyText(data);
				if(ok) {
					popupConfirmWindow(getResources().getString(R.string.data_copy_done));
				} else {
					Toast.makeText(context, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			}
        }
    };

    /**
     * Runs the related-items request on the calling thread, then posts the wrapped reply to
     * relItemsHandler, which builds the rows on the handler's thread.
     */
    protected void loadRelItems() {
		try {
			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("item_id", proId + "");
			RequestWS ws = new RequestWS();
			String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/app/item/relatives");
			
			Message msg = new Message();
			MsgWrapper.wrap(rs, msg);
			relItemsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a YES reply is used. Failures and parse errors leave the related list as it is.
	 */
	private Handler relItemsHandler = new MessageHandler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				int code = msg.what;
				Bundle b = msg.getData();
				if(code == LesConst.YES) {
					parseRelItems(b);
				}
			} catch (Exception e) {}
		}
	};

    /**
     * An Html.ImageGetter that returns null at once and fetches the image on an AsyncTask. When
     * the fetch succeeds, onPostExecute calls shareTo instead of placing the image in the
     * TextView.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context c;
        TextView container;
     
        public URLImageGetter(Context context, TextView tv) {
            this.c = context;
            this.container = tv;
        }
     
        @Override
        public Drawable getDrawable(String source) {
            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();
            asyncTask.execute(source);
            return null;
        }
        
        /**
         * The target box is the display width by three quarters of it; a 1080-pixel-wide display
         * gives 1080 x 810.
         */
        public Rect getDefaultImageBounds(Context c) {
			int width = ((Activity)c).getWindowManager().getDefaultDisplay().getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		 }
     
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            @Override
            protected void onPostExecute(Drawable pics) {
        	   if (pics!=null) {
					shareTo(pics);
        	   }
            }
           
            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }
           
            /**
             * Any exception while opening or decoding the URL returns null, and onPostExecute then
             * skips sharing.
             */
            public Drawable fetchDrawable(String url) {
            	Drawable theDrawable = null;
                try {
                	URL picUrl = new URL(url);
                	Bitmap pics = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(c.getResources(), null, picUrl.openStream(), "", null));
                	maxZoom(pics);
                	theDrawable = new BitmapDrawable(getResources(), pics);
                } catch (Exception e) {
                    return null;
                }

                Rect bounds = URLImageGetter.this.getDefaultImageBounds(URLImageGetter.this.c);
                int boxWidth = bounds.width(); 
                int boxHeight = bounds.height();
                
                // The image is scaled down by the larger of the two ratios so it fits the box on
                // both sides, and is never scaled up. A 2160 x 1215 image in a 1080 x 810 box
                // gives ratios 2.0 and 1.5, so its bounds become 1080 x 607. A 540 x 400 image
                // gives ratios below 1, which are clamped to 1, so it keeps its size.
                double scale1 = theDrawable.getIntrinsicWidth() / (boxWidth + 0.00);
                double scale2 = theDrawable.getIntrinsicHeight() / (boxHeight + 0.00);
                
                double scale = scale1 > scale2 ? scale1 : scale2;
                scale = scale < 1 ? 1 : scale;
                theDrawable.setBounds(0, 0, (int) (theDrawable.getIntrinsicWidth()/scale), (int) (theDrawable.getIntrinsicHeight()/scale));
                return theDrawable;
            }
        }
    }

	/**
	 * Opens the system share chooser with plain text only. The title is the subject, and a line of
	 * fixed prefix, title and item page link is the body. That body is repeated under "sms_body"
	 * and "Kdescription". A failure to start the chooser is caught and only logged.
	 */
	private void shareTo(Drawable drawable) {
		String shareTitle = proTitleView.getText().toString();
		String itemLnk = LesConst.WEBSITE_ROOT + "products/" + proId;
		String shareText = "「好搭人活动推荐」" + shareTitle + " " + itemLnk;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		intent.putExtra("sms_body", shareText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", shareText);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses one confirm dialog once it exists. The tip text, button label and button listener are
	 * set again on every show.
	 */
	private void popupTextCopyDoneDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.confirm_dialog, null);
		if(weixinQqCopyDoneDialogView == null) {
			weixinQqCopyDoneDialogView = new CommonDialog(context, view);
		}
		
		TextView tipText = (TextView) weixinQqCopyDoneDialogView.findViewById(R.id.tipText);
		tipText.setText(getResources().getString(R.string.weixin_qq_copy_done));
		
		TextView actConfirmView = (TextView) weixinQqCopyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		actConfirmView.setText(getResources().getString(R.string.iknow));
		actConfirmView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				weixinQqCopyDoneDialogView.cancel();
			}
		});
		weixinQqCopyDoneDialogView.show();
	}

	/**
	 * All five report options share one listener. It closes the dialog and submits the option's
	 * tag as the report text. The listeners are attached again on every show of the reused dialog.
	 */
	private void popupFlagDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.popup_report_item_box, null);
		if(flagDialogView == null) {
			flagDialogView = new CommonDialog(context, view);
		}
		
		View.OnClickListener optListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				flagDialogView.dismiss();
				String report = (String) v.getTag();
				submitReportData(report);
			}
		};
		RelativeLayout opt1 = (RelativeLayout) flagDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(optListener);
		RelativeLayout opt2 = (RelativeLayout) flagDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(optListener);
		RelativeLayout opt3 = (RelativeLayout) flagDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(optListener);
		RelativeLayout opt4 = (RelativeLayout) flagDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(optListener);
		RelativeLayout opt5 = (RelativeLayout) flagDialogView.findViewById(R.id.opt5);
		opt5.setOnClickListener(optListener);
		
		LinearLayout closePopup = (LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				flagDialogView.dismiss();
			}
		});
		flagDialogView.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		
	// pro_id arrives as a string and falls back to 0. order_id and target may be null and are used
	// as they are.
	Intent intent = getIntent();
    if(intent != null) {
    	proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0);
    	orderId = intent.getStringExtra("order_id");
    	target = intent.getStringExtra("target");
    }

		// Creates the share clients used by the inherited share code: WXAPIFactory keyed from
		// AppConst.KVS, a WBAPIFactory client registered with an AuthInfo built from the stored
		// key, redirect and scope list, and a QQShare built on the QQAuth token.
		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
		// The share type comes from the "key_share_type" extra, with 1 as the default.
		mShareType = getIntent().getIntExtra("key_share_type", 1);
		
		AuthInfo authInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), 
	                "https://www.site.example/login",
	                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWBAPI = WBAPIFactory.createWBAPI(this);
		mWBAPI.registerApp(this, authInfo);
		mQQAuth = QQAuth.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
		mQQShare = new QQShare(this, mQQAuth.getQQToken());
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setOnClickListener(activityListener);
		
		topBarRightView = (LinearLayout) findViewById(R.id.topBarRight);        
        searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		
		proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
        
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
        resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
        bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
        bannerAd1View.setOnClickListener(activityListener);
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
        proDetailContainerView = (RelativeLayout) findViewById(R.id.itemDetailContainer);
        posterPhotoView = (ImageView) findViewById(R.id.posterPhoto);
		posterPhotoView.setOnClickListener(activityListener);
		memberIconView = (ImageView) findViewById(R.id.memberIcon);
		proPosterView = (TextView) findViewById(R.id.posterName);
		proPosterView.setOnClickListener(activityListener);
		followBtnView = (TextView) findViewById(R.id.followBtn);
		followBtnView.setOnClickListener(activityListener);
        proHotTagView = (ImageView) findViewById(R.id.itemHotTag);
		transactionNoticeBoxView = (LinearLayout) findViewById(R.id.transactionNoticeBox);
		transactionNoticeView = (TextView) findViewById(R.id.transactionNotice);
		proContactsTagView = (TextView) findViewById(R.id.proContactsTag);
        proContactsTagView.setOnClickListener(activityListener);
        proTitleView = (TextView) findViewById(R.id.itemTitle);
        proGuaranteeTagView = (TextView) findViewById(R.id.itemGuaranteeTag);
        proGuaranteeTagView.setOnClickListener(activityListener);
        groupNoticeBoxView = (LinearLayout) findViewById(R.id.groupNoticeBox);
        groupNoticeBoxView.setOnClickListener(activityListener);
        
        proPostTimeView = (TextView) findViewById(R.id.itemPostTime);
        inventoryCountView = (TextView) findViewById(R.id.inventoryCount);
        partCountView = (TextView) findViewById(R.id.partCount);
        earnCountView = (TextView) findViewById(R.id.earnCount);
        proLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
        shLocView = (TextView) findViewById(R.id.itemLoc);
        shNeighborView = (TextView) findViewById(R.id.itemNeighbor);
        itemPricesView = (TextView) findViewById(R.id.proPrices);
        proPricesOriView = (TextView) findViewById(R.id.proPricesOri);
        // Strike-through marks the original price shown next to the current one.
        proPricesOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        shCatsView = (TextView) findViewById(R.id.itemCats);
        proDeliveryFeeView = (TextView) findViewById(R.id.proDeliveryFee);
        proInventoryView = (TextView) findViewById(R.id.itemInventory);
        bizTagView = (TextView) findViewById(R.id.bizTag);
        postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);
        proTextView = (WebView) findViewById(R.id.proText);
        proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
        proTaskBoxView = (LinearLayout) findViewById(R.id.proTaskBox);
        proTaskStepsHeaderView = (TextView) findViewById(R.id.proTaskStepsHeader);
        proTaskStepsBoxView = (LinearLayout) findViewById(R.id.proTaskStepsBox);
        taskPostTimeView = (TextView) findViewById(R.id.taskPostTime);
        taskCheckTimeView = (TextView) findViewById(R.id.taskCheckTime);
        taskMaxCountView = (TextView) findViewById(R.id.taskMaxCount);
        taskSupportsView = (TextView) findViewById(R.id.taskSupports);
        taskPriceView = (TextView) findViewById(R.id.taskPrice);
        taskCopiesView = (TextView) findViewById(R.id.taskCopies);
        taskRechargeView = (TextView) findViewById(R.id.taskRecharge);
        taskRechargePayedView = (TextView) findViewById(R.id.taskRechargePayed);
        
        linkListView = (LinearLayout) findViewById(R.id.linkList);
        proAuctionBoxView = (LinearLayout) findViewById(R.id.itemAuctionBox);
        beginsDateTextView = (TextView) findViewById(R.id.beginsDateText);
        beginsTimeTextView = (TextView) findViewById(R.id.beginsTimeText);
        endsDateTextView = (TextView) findViewById(R.id.endsDateText);
        endsTimeTextView = (TextView) findViewById(R.id.endsTimeText);
        stepPriceTextView = (TextView) findViewById(R.id.stepPriceText);
        proTimeBoxView = (LinearLayout) findViewById(R.id.proTimeBox);
        timeBeginsDateTextView = (TextView) findViewById(R.id.timeBeginsDateText);
        timeBeginsTimeTextView = (TextView) findViewById(R.id.timeBeginsTimeText);
        timeEndsDateTextView = (TextView) findViewById(R.id.timeEndsDateText);
        timeEndsTimeTextView = (TextView) findViewById(R.id.timeEndsTimeText);
        proLotteryBoxView = (LinearLayout) findViewById(R.id.proLotteryBox);
        proLotteryDrawTimeView = (TextView) findViewById(R.id.proLotteryDrawTime);
        lotteryUserPhotoBoxView = (FrameLayout) findViewById(R.id.lotteryUserPhotoBox);
        lotteryUserPhotoBoxView.setOnClickListener(activityListener);
        lotteryUserPhotoView = (ImageView) findViewById(R.id.lotteryUserPhoto);
        lotteryMemberIconView = (ImageView) findViewById(R.id.lotteryMemberIcon);
        lotteryUserNameView = (TextView) findViewById(R.id.lotteryUserName);
        lotteryPostTimeView = (TextView) findViewById(R.id.lotteryPostTime);
        goCheckLotteryView = (TextView) findViewById(R.id.goCheckLottery);
        goCheckLotteryView.setOnClickListener(activityListener);
        
        recommendBoxView = (LinearLayout) findViewById(R.id.recommendBox);
        tradeReasonBoxView = (LinearLayout) findViewById(R.id.tradeReasonBox);
        tradeReasonDescView = (TextView) findViewById(R.id.tradeReasonDesc);
        recommendDescView = (TextView) findViewById(R.id.recommendDesc);
        
        proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
        itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
		photoCounterView = (TextView) findViewById(R.id.photoCounter);
		// The detector's fling and tap callbacks drive the photo flipper. Touches reach it through
		// dispatchTouchEvent and onTouchEvent.
		gDetector = new GestureDetector(this, new MyGestureDetector());
		proContactsBoxView = (LinearLayout) findViewById(R.id.itemContactsBox);
		proFooterView = (LinearLayout) findViewById(R.id.itemFooter);
		bottomResultsBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		proTagsBoxView = (LinearLayout) findViewById(R.id.itemTagsBox);
		proReadsCountView = (TextView) findViewById(R.id.itemReadsCount);
		likesBoxView = (LinearLayout) findViewById(R.id.likesBox);
		likesBoxView.setOnClickListener(activityListener);
		proLikeBtnView = (TextView) findViewById(R.id.proLikeBtn);
		proLikesCountView = (TextView) findViewById(R.id.itemLikesCount);
        proFlagView = (TextView) findViewById(R.id.itemFlag);
        proFlagView.setOnClickListener(activityListener);

		botBarBoxView = (RelativeLayout) findViewById(R.id.botBarBox);
		
		writeReviewBoxView = (LinearLayout) findViewById(R.id.writeReviewBox);
		writeReviewBoxView.setOnClickListener(activityListener);
		writeReviewIconView = (ImageView) findViewById(R.id.writeReviewIcon);
		writeReviewTextView = (TextView) findViewById(R.id.writeReviewText);
		
		favItemBoxView = (LinearLayout) findViewById(R.id.favItemBox);
		favItemBoxView.setOnClickListener(activityListener);
		shareItemBoxView = (LinearLayout) findViewById(R.id.shareItemBox);
        shareItemBoxView.setOnClickListener(activityListener);
		msgBoxView = (LinearLayout) findViewById(R.id.msgBox);
		msgBoxView.setOnClickListener(activityListener);
		
		favIconView = (ImageView) findViewById(R.id.favIcon);
		favTextView = (TextView) findViewById(R.id.favText);
		interactionBoxView = (LinearLayout) findViewById(R.id.interactionBox);
		interactionBoxView.setOnClickListener(activityListener);
		buyBoxView = (LinearLayout) findViewById(R.id.buyBox);
		buyBoxView.setOnClickListener(activityListener);
        buyNowView = (TextView) findViewById(R.id.buyNow);
        auctionInfoBoxView = (LinearLayout) findViewById(R.id.auctionInfoBox);
        auctionInfoBoxView.setOnClickListener(activityListener);
        auctionInfoHeaderView = (TextView) findViewById(R.id.auctionInfoHeader);
        auctionInfoTextView = (TextView) findViewById(R.id.auctionInfoText);
        auctionBoxView = (LinearLayout) findViewById(R.id.auctionBox);
        auctionBoxView.setOnClickListener(activityListener);
        auctionNowView = (TextView) findViewById(R.id.auctionNow);
        
        middleAdResultsBoxView = (LinearLayout) findViewById(R.id.middleAdResultsBox);
        bottomResultsBoxTitleView = (TextView) findViewById(R.id.bottomResultsBoxTitle);
        
    	// A "followed" value of 1 means the user now follows the poster, so the button shows the
    	// followed style. Any other value restores the follow button. A failed reply shows the
    	// connection toast.
    	followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
    			try {
    				int code = msg.what;
    				Bundle b = msg.getData();
    				if(code == LesConst.YES) {
    					int status = Utils.toIntValue(b.getString("followed"), 0);
    					if(status == 1) {
    						followBtnView.setText(getResources().getString(R.string.follow_added));
    						followBtnView.setBackgroundResource(R.drawable.border_light_grey);
    						followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    					} else {
    						followBtnView.setText(getResources().getString(R.string.add_follow));
    						followBtnView.setBackgroundResource(R.drawable.border_app_color);
    						followBtnView.setTextColor(getResources().getColor(R.color.white));
    					}
    				} else {
    					Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    				}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
			}
    	};
    	
    	// Handles the PullThread reply. The loading box goes away in every case. On YES, an empty
    	// "item_info" shows the failure box; otherwise the item, the user's status and the order
    	// are parsed and rendered. On failure, MEMBER_ONLY opens the join-circle dialog, other
    	// messages go to the failure box, and a 404 text becomes a toast.
    	respHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				dataLoadingBoxView.setVisibility(View.GONE);
    				topBarRightView.setVisibility(View.VISIBLE);
    				int code = msg.what;
    				Bundle b = msg.getData();
    				if(code == LesConst.YES) {
    					forbidden = Utils.toIntValue(b.getString("forbidden"), 0);
    					String s = b.getString("item_info");
    					if(Utils.isNullOrEmpty(s)) {
    						loadFailedBoxView.setVisibility(View.VISIBLE);
        					loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
        					return;
    					} else {
    						try {
    			            	taskItem = new JSONObject(s);
    		            		// Items flagged as having old-format step data are handed to
    		            		// TaskActivity with the same pro_id, and this screen is finished.
    		            		boolean hasOldStepData = Utils.toIntValue(taskItem.get("hasOldStepData")) == 1;
    		            		if(hasOldStepData) {
    		            			Bundle b0 = new Bundle();
    			                	b0.putString("pro_id", proId + "");
    			                    Intent intent = new Intent(context, TaskActivity.class);
    			                    intent.putExtras(b0);
    			                    startActivity(intent);
    			                    finish();
    		            		}
    		            		// setVideo must run before listCoverPhotos so the video slide is
    		            		// child 0 of the flipper. onSingleTapUp treats pos 0 as the video
    		            		// on that basis, and listCoverPhotos counts the slide in
    		            		// coverPhotosCount.
    		            		setVideo();
    		            		
    		            		if(taskItem.has("photos")) {
    		            			proPhotos = taskItem.getString("photos");
    		            			if(!Utils.isNullOrEmpty(proPhotos)) {
    		            				try {
        		            				photosArr = new JSONArray(proPhotos);
    									} catch (Exception e) {}
        		            		}
    		            		}

    		            		if(taskItem.has("cover_photos")) {
    		            			coverPhotos = taskItem.getString("cover_photos");
    		            			listCoverPhotos(coverPhotos);
    		            		}

    		            		// The user's verification, phone, pay type and order counts come
    		            		// from the reply's top level, not from item_info.
    		            		certificationVerified = Utils.toIntValue(b.getString("certification_verified"));
    		            		phone = b.getString("phone");
    		            		payType = b.getString("pa_type");
    		            		myOrdersCount =  Utils.toIntValue(b.getString("my_orders_count"));
    		            		todayOrdersCount =  Utils.toIntValue(b.getString("today_orders_count"));
    		            		
    		            		// An order id from the intent takes precedence; the server's id is
    		            		// used only when the extra was absent.
    		            		if(orderId == null) {
    		            			orderId = b.getString("target_order_id");
        		            	}
    		            		s = b.getString("target_order");
    		            		if(!Utils.isNullOrEmpty(s)) {
    		            			// orderPhotos holds the photos attached to the order.
    		            			// fillSteps matches them against the order's "image" id for
    		            			// the step4 row.
    		            			order =  new JSONObject(s);
    		            			if(order != null && order.has("photos")) {
        		            			orderPhotos = new JSONArray(order.getString("photos"));
        		            		}
    		            		}
    		            		if (Utils.toIntValue(taskItem.getString("faved"), 0) == 1) {
    		            			faved = true;
    		            		}

    		            		if (Utils.toIntValue(taskItem.getString("liked"), 0) == 1) {
    		            			liked = true;
    		            		}
    		            		// printProInfo fills the fields and views and builds the step
    		            		// rows. The counter then shows the displayed slide out of
    		            		// coverPhotosCount, for example 1/4.
    		            		printProInfo();
    		            		setPhotoCounter();
    		            		
    		            		taskItem.getString("post_date_passed");
    		            		
    		            		// Scrolls back to the top once the content is filled, then shows
    		            		// the bottom action bar.
    		            		if(showInfoBody == 1) {
    		            			scrollBoxView.setVisibility(View.VISIBLE);
    				        		scrollBoxView.smoothScrollTo(0, 0);
    				        		scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
    		            			botBarBoxView.setVisibility(View.VISIBLE);
    		            		}
    		            	} catch (Exception e) {}
    					}
    				} else {
    					// A MEMBER_ONLY error ends here with the join dialog; an ERROR_404 text
    					// only gets a toast and leaves the page empty.
    					String error_404 = b.getString(LesConst.ERROR_404);
    					String errorMsg = b.getString(LesConst.ERROR_MSG);
    					if(!Utils.isNullOrEmpty(errorMsg)) {
    						if(LesConst.MEMBER_ONLY.equals(errorMsg)) {
        						popupJoinCircleComfirmDialog();
        					} else {
        						loadFailedBoxView.setVisibility(View.VISIBLE);
        						loadFailedTextView.setText(errorMsg);
        					}
    						return;
        				}
    					
    					if(!Utils.isNullOrEmpty(error_404)) {
    						Toast.makeText(context, error_404, Toast.LENGTH_SHORT).show();
    					} else {
    						loadFailedBoxView.setVisibility(View.VISIBLE);
        					loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
    					}
    				}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// Started only after respHandler is assigned, because the thread posts its reply to that
    	// field. The handlers created below serve later user actions.
    	PullThread pullThread = new PullThread();
		pullThread.start();
    	
    	joinInHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				// Closes the posting dialog first. On success the new order id is stored, both
    				// order counters go up, and fillSteps rebuilds the rows so that masks are
    				// dropped and step inputs enabled now that an order exists. A LOGGED_IN entry
    				// in a failed reply asks the user to log in; an ERROR_500 text is shown as it
    				// is.
    				if (progressDialog != null && progressDialog.isShowing()) {
    					progressDialog.cancel();
    				}

    				Bundle b = msg.getData();
    				if(msg.what == LesConst.YES) {
    					Toast.makeText(context, getString(R.string.part_in_done), Toast.LENGTH_SHORT).show();
    					buyNowView.setText(getString(R.string.submit));
    					orderId = b.getString("order_id");
    					myOrdersCount ++;
    					todayOrdersCount ++;
    					fillSteps();
    				} else {
    					if(!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
    						popupLoginWindow(null);
    						return;
    					}
    					String error_500 = b.getString(LesConst.ERROR_500);
    					if(!Utils.isNullOrEmpty(error_500)) {
    						Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
    					} else {
    						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    					}
    				}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};

    	// The button text follows the status just sent: finished, approved, not approved, or
    	// "waiting for check" for anything else, including ORDER_CHECKING and an empty status.
    	// After any success the button stops accepting clicks.
    	updateOrderHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				int code = msg.what;
    				Bundle b = msg.getData();
    				if(code == LesConst.YES) {
    					Toast.makeText(context, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
    					if((LesConst.ORDER_FINISHED+"").equalsIgnoreCase(newOrderStatus)) {
    						buyNowView.setText(getString(R.string.finished));
    					} else if((LesConst.ORDER_APPROVED+"").equalsIgnoreCase(newOrderStatus)) {
    						buyNowView.setText(getString(R.string.task_check_0));
    	        		} else if((LesConst.ORDER_NOT_APPROVED+"").equalsIgnoreCase(newOrderStatus)) {
    	        			buyNowView.setText(getString(R.string.task_check_11));
    	        		} else {
    	        			buyNowView.setText(getString(R.string.waiting_for_check));
    	        		}
    					
    					buyNowView.setClickable(false);
    				} else {
    					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
    				}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// Passes a YES reply to parseAppPromotions; any other reply or an exception is ignored.
    	promotionsHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				int code = msg.what;
    				Bundle b = msg.getData();
    				if(code == LesConst.YES) {
    					parseAppPromotions(b);
    				}
    			} catch (Exception ce) {}
    		}
    	};
    	
    	// Decides the favourite state by comparing the new count with the previous one, and a
    	// count equal or higher means favourited. With proFavCount 5, a reply of 6 marks the item
    	// favourited and a reply of 4 unmarks it. The reply count then becomes the new baseline.
    	favItemHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				int code = msg.what;
    				Bundle b = msg.getData();
    				if(code == LesConst.YES) {
    					int likeCount = Utils.toIntValue(b.getString("fav_count"));
    					if(likeCount >= proFavCount) {
    						faved = true;
    						favIconView.setImageResource(R.drawable.ilike_on);					
    						favTextView.setText(getResources().getString(R.string.faved));
    						favTextView.setTextColor(getResources().getColor(R.color.app_color));
    					} else {
    						faved = false;
    						favIconView.setImageResource(R.drawable.wish);
    						favTextView.setText(getResources().getString(R.string.wish));
    						favTextView.setTextColor(getResources().getColor(R.color.dark_grey));
    					}
    					proFavCount = Utils.toIntValue(likeCount);
    				} else {
    					Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    				}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// Closes the interaction dialog only when the message was accepted, so a failed send
    	// leaves the dialog open.
    	singlePostInteractionHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					if(code == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						if(singleItemInteractionsDialogView != null){
							singleItemInteractionsDialogView.cancel();
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
    	
    	// Shows the server's count and infers the like state from its change. With proLikeCount 3,
    	// a reply of 4 shows the liked text and a reply of 3 or less shows the like text. The
    	// reply then becomes the new baseline.
    	likeItemHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				int code = msg.what;
    				Bundle b = msg.getData();
    				if(code == LesConst.YES) {
    					int likeCount = Utils.toIntValue(b.getString("like_count"));
						proLikesCountView.setText(likeCount + "");
						if(likeCount <= proLikeCount) {
							proLikeBtnView.setText(getResources().getString(R.string.like));
						} else {
							proLikeBtnView.setText(getResources().getString(R.string.liked));
						}
						proLikeCount = Utils.toIntValue(likeCount);
    				} else {
    					Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    				}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// Shared by sendMsg and sendBarginMsg; it only reports whether the message was posted.
    	msgHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				if(msg.what == LesConst.YES) {
    					Toast.makeText(context, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
    				} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// A rejected report shows the SUBMIT text taken from the reply.
    	postReportDataHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				if(msg.what == LesConst.YES) {
    					Toast.makeText(context, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
    				} else {
    					Bundle b = msg.getData();
    					String submitStatus = b.getString(LesConst.SUBMIT);
						Toast.makeText(context, submitStatus, Toast.LENGTH_SHORT).show();
					}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// Stores the returned reviews in taskItem so that reopening the dialog shows them, then
    	// refreshes the open dialog's counts for the current field.
    	postReviewDataHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				int code = msg.what;
    				Bundle b = msg.getData();
    				if(code == LesConst.YES) {
    					String reviewSet = null;
    					try {
    						reviewSet = b.getString("reviews");
        					JSONArray reviews = new JSONArray(reviewSet);
        					if(taskItem != null) {
        						taskItem.put("reviews", reviews);
        					}
        					setReviewData(reviews);
						} catch (Exception e) {}
    				} else {
    					Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
    				}
    			} catch (Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// res_msg is read before the try so the fallback toast can use it. Both paths of
    	// saveFileRunnable set it.
    	downloadPhotoHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			int code = msg.what;
    			Bundle b = msg.getData();
    			String resMsg = b.getString("res_msg");
    			try {
    				if(code == LesConst.YES) {
    					Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
        			} else {
        				Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
        			}
            	} catch (Exception e) {
            		Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
            	}
    		}
    	};
	}
	
	
	/**
	 * Fills msg with the item reply on the calling thread. order_id is added only when known, and
	 * the reply then carries that order. If the request throws, the exception is logged and msg is
	 * posted as it was created.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("item_id", proId + "");
			if(!Utils.isNullOrEmpty(orderId)) {
				inputMap.put("order_id", orderId + "");
			}
			RequestWS ws = new RequestWS();
			String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/app/item");
			
			MsgWrapper.wrap(rs, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests the promoted items synchronously, with LesConst.TOP_5 as the count, and posts the
	 * wrapped reply to promotionsHandler.
	 */
	protected void loadAppPromotions() {
		try {
			ShowTopItemsWS w = new ShowTopItemsWS();
			String rs = w.request(context, null, null, LesConst.TOP_5);
			
			Message msg = new Message();
			MsgWrapper.wrap(rs, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one row per product under "rrl". The section title appears only when there is at
	 * least one product. These rows use commonActivityListener, not activityListener.
	 */
	private void parseRelItems(Bundle b) {
		String s =  b.getString("rrl");
		if(!Utils.isNullOrEmpty(s)) {
			try {
				JSONArray products =  new JSONArray(s);
				if(products.length() > 0) {
					bottomResultsBoxTitleView.setVisibility(View.VISIBLE);
				}
				
				ProductListRowAdapter pA = new ProductListRowAdapter(context, R.layout.product_item_row, products, commonActivityListener);
				pA.addViews();
				List<View> items = pA.getItems();
				if(items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View product = items.get(i);
						bottomResultsBoxView.addView(product);
			        }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds one tag chip per space-separated word. printProInfo calls it for both categories and
	 * tags, so both sets share the same box.
	 */
	private void addItemTags(String cats) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
    	String[] list = cats.split(" ");
		for (String cat : list) {
			View view = layoutInflater.inflate(R.layout.tag_item_on, null);
        	((TextView)view.findViewById(R.id.itemName)).setText(cat);	
        	proTagsBoxView.addView(view);
		}
	}
	
	/**
	 * Copies taskItem into the views and into the fields other methods read: poster, detail HTML,
	 * counts, prices, shelf and time status, step definitions and links. It then sets the buy
	 * button state, builds the step rows and counts the missing steps. A missing key throws, stops
	 * the rest, and shows the exception's message as a toast.
	 */
	private void printProInfo() {
		try {
            String title = taskItem.getString("title");
            proTitleView.setText(title);
            
            try {
    			JSONArray review = taskItem.getJSONArray("reviews");
    			if(review != null) {
    				for (int i = 0; i < review.length(); i++) {
    					JSONObject reviewObj = review.getJSONObject(i);
    					if(reviewObj.has("stats_review")) {
    	    				Utils.toIntValue(reviewObj.getString("stats_review"));
        		        }
    				}
    			}
			} catch (Exception e) {}
            
            String addTime = taskItem.getString("add_time");
            proPostTimeView.setText(addTime + " 发布");
            
            posterId = taskItem.getString("adder_id");
            String posterName = taskItem.getString("adder_name");
            String posterAvatar = taskItem.getString("adder_avatar");
            proPosterView.setText(posterName);
            proPosterView.setTag(posterId);
            if (!Utils.isNullOrEmpty(posterAvatar)) {
            	try {
					// GIF avatars go through the inherited loadImage; all other images go through
					// Glide.
					if(posterAvatar.endsWith("gif") || posterAvatar.endsWith("GIF")) {
						loadImage(posterPhotoView, posterAvatar);
					} else {
						Glide.with(context).load(posterAvatar).into(posterPhotoView);
					}
            	} catch(Exception e) {}
			} 
            
            posterPhotoView.setTag(posterId);
            
            if(windowWidth == 0) {
        		windowWidth = Utils.getWindowWidth(this);
        	}
            
            proDetail = taskItem.getString("desc");
            // Each URL found in the description is replaced by its formatted link before the CSS
            // is added. The HTML is then loaded with WEBSITE_ROOT as the base, so relative
            // references resolve against the site.
            List<String> urls = Utils.parseUrlLink(proDetail);
    		if(urls != null && urls.size() > 0) {
    			for (String url : urls) {
    				proDetail = proDetail.replace(url, Utils.formatUrlLink(url));
    			}
    		}
    		
    		if(taskItem.has("adder_member")) {
    			isAdderMember = Utils.toIntValue(taskItem.getString("adder_member"));
			}
    		
    		if(isAdderMember == 1) {
    			memberIconView.setVisibility(View.VISIBLE);
    		}
    		
    		if(Utils.isNullOrEmpty(proDetail)) {
    			proTextView.setVisibility(View.GONE);
    		} else {
    			proDetail = Utils.addCss(proDetail);
    			initCommonWebView(proTextView, windowWidth);
    			proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
    			// Registered under "imagelistener", the name that the script injected by
    			// WebViewClientMonitor calls when an image is tapped.
    			proTextView.addJavascriptInterface(new JavascriptInterface(Task20Activity.this, proId + "", proDetail), "imagelistener");
                proTextView.setWebViewClient(new WebViewClientMonitor());
            }
    		
            String cats = taskItem.getString("cats").trim();
            if(!Utils.isNullOrEmpty(cats)) {
            	addItemTags(cats);
            }
            
            String tags = taskItem.getString("tags");
            if(!Utils.isNullOrEmpty(tags)) {
            	addItemTags(tags);
            }
            
            String viewsCount = taskItem.getString("views_count");
    		proReadsCountView.setText(viewsCount);
    		if(liked) {
    			proLikeBtnView.setText(getString(R.string.liked));
    		}
    		
    		proLikeCount = Utils.toIntValue(taskItem.getString("likes_count"));
            proLikesCountView.setText(proLikeCount + "");
            if(faved) {
    			favIconView.setImageResource(R.drawable.ilike_on);
    			favTextView.setText(getResources().getString(R.string.faved));
    			favTextView.setTextColor(getResources().getColor(R.color.app_color));
    		}
    		
    		proFavCount = Utils.toIntValue(taskItem.getString("favs_count"));
    		proFooterView.setVisibility(View.VISIBLE);
    		
    		// Prices are JSON strings whose "p" entry is the amount shown. An empty string leaves
    		// the price hidden and priceLst empty, which share text and taskPriceView then use.
    		priceLstSet = taskItem.getString("price").trim();
            if(!Utils.isNullOrEmpty(priceLstSet)) {
            	JSONObject priceObj = new JSONObject(priceLstSet);
            	priceLst = priceObj.getString("p");
            	itemPricesView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
            	itemPricesView.setVisibility(View.VISIBLE);
            }
            
            String recommendDesc = taskItem.getString("recommend_desc").trim();
            if(!Utils.isNullOrEmpty(recommendDesc)) {
            	recommendBoxView.setVisibility(View.VISIBLE);
            	recommendDescView.setText(Utils.decodeUTF8(recommendDesc));
            }

            String tradeReasonDesc = taskItem.getString("trade_reason_desc").trim();
            if(!Utils.isNullOrEmpty(tradeReasonDesc)) {
            	tradeReasonBoxView.setVisibility(View.VISIBLE);
            	tradeReasonDescView.setText(Utils.decodeUTF8(tradeReasonDesc));
            }

            // on_shelf is compared with LesConst.ITEM_OFF, ITEM_SUSPENDED and
            // ITEM_REFUND_CHECKING, both for the button state below and in the buy branch.
            onShelf = Utils.toIntValue(taskItem.getString("on_shelf"));

            taskItem.getString("guaranteeAmount").trim();
            
            String pricesOri = taskItem.getString("price_ori").trim();
            if(!Utils.isNullOrEmpty(pricesOri)) {
            	proPricesOriView.setText(getResources().getString(R.string.money_rmb) + pricesOri);
            	proPricesOriView.setVisibility(View.VISIBLE);
            }
           
            proInventory = Utils.toIntValue(taskItem.getString("inventory"));
            String deliveryFee = taskItem.getString("deliveryFee");

            if(taskItem.has("part_count")) {
            	partCount = taskItem.get("part_count") + "";
            }
            if(taskItem.has("earn_count")) {
            	earnCount = taskItem.get("earn_count") + "";
            }
    		
    		// Total copies are the remaining inventory plus those already taken, so inventory 7
    		// and partCount "3" display 10. The f_001 and f_002 texts use "#" as their
    		// placeholder; f_003 uses "$".
    		inventoryCountView.setText(context.getString(R.string.f_001).replace("#", (proInventory + Utils.toIntValue(partCount)) + ""));
    		partCountView.setText(context.getString(R.string.f_002).replace("#", partCount + ""));
    		earnCountView.setText(context.getString(R.string.f_003).replace("$", earnCount + ""));
    		
    		productType = taskItem.getString("product_type");
    		postTime = taskItem.getString("post_time");
    		postTimeStatus = taskItem.getInt("post_time_status");
    		checkTime = taskItem.getString("check_time");
    		checkTimeStatus = taskItem.getInt("check_time_status");
    		maxCount = taskItem.getString("max_count");
    		supports = taskItem.getString("supports");
    		recharge = taskItem.getString("recharge");
    		if(Utils.isNullOrEmpty(recharge)) {
    			recharge = "0";
    		}
    		if(taskItem.has("recharge_payed")) {
    			rechargePayed = Utils.toIntValue(taskItem.get("recharge_payed"));
			}
    		// Steps may arrive as an array or as its string form, and converting through a string
    		// accepts both. A parse failure keeps the previous step list.
    		try {
    			if(taskItem.has("steps")) {
            		stepSetObj = new JSONArray(taskItem.get("steps") + "");
            	}
			} catch (Exception e) {}
    		
    		
    		itemType = taskItem.getString("item_type");
    		
    		// The link list is cleared before rows are added, so rendering again does not
    		// duplicate links.
    		String s = taskItem.getString("links");
    		if(!Utils.isNullOrEmpty(s)) {
    			linkListView.setVisibility(View.VISIBLE);
    			linksArr = new JSONArray(s);
    			linkListView.removeAllViews();
        		JsonLinkListAdapter linkListAdapter = new JsonLinkListAdapter(context, activityListener, linksArr, false);
            	linkListAdapter.addViews();
            	List<View> outItems = linkListAdapter.getItems();
            	if(outItems != null && outItems.size() > 0) {
        			for (int i = 0; i < outItems.size(); i++) {
        				View view = outItems.get(i);
        				linkListView.addView(view);
        			}
        		}
    		}
    		
    		// The button state is chosen in priority order: off shelf, suspended, refund checking,
    		// expired, then the order's own status. An absent or canceled order shows the join
    		// text instead.
    		if(onShelf == LesConst.ITEM_OFF) {
    			buyNowView.setText(getString(R.string.info_offshelf));
    			buyNowView.setTextColor(getResources().getColor(R.color.light_black));
	    		buyNowView.setClickable(false);
	    		buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
    		} else if(onShelf == LesConst.ITEM_SUSPENDED) {
    			buyNowView.setText(getString(R.string.on_shelf2));
    			buyNowView.setTextColor(getResources().getColor(R.color.mred));
	    		buyNowView.setClickable(false);
	    		buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
    		} else if(onShelf == LesConst.ITEM_REFUND_CHECKING) {
    			buyNowView.setText(getString(R.string.info_refunding));
    			buyNowView.setTextColor(getResources().getColor(R.color.light_black));
	    		buyNowView.setClickable(false);
	    		buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
    		} else if(postTimeStatus == 0) {
    			buyNowView.setText(getString(R.string.info_expired));
    			buyNowView.setTextColor(getResources().getColor(R.color.light_black));
	    		buyNowView.setClickable(false);
	    		buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
	    	} else {
	    		if(order == null || Utils.toIntValue(order.get("status")) == LesConst.ORDER_CANCELED) {
	    			buyNowView.setText(getString(R.string.part_now));
	    		} else {
	    			buyNowView.setText(order.getString("status_text"));
	    		}
	    	}

    		// The task facts use the Utils formatters. The copies shown are inventory plus
    		// participants, matching the total computed above.
    		taskPostTimeView.setText(Utils.getTimeText(context, postTime));
    		taskCheckTimeView.setText(Utils.getTimeText(context, checkTime));
    		taskMaxCountView.setText(Utils.getMaxCountText(maxCount, context));
    		taskSupportsView.setText(Utils.getSupportsText(supports));
    		taskPriceView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
    		taskCopiesView.setText(Utils.toIntValue(proInventory) + Utils.toIntValue(partCount) + "");
    		taskRechargeView.setText(recharge + getString(R.string.money_rmb1));
    		if(rechargePayed == 1) {
    			taskRechargePayedView.setVisibility(View.VISIBLE);
    		}
    		
    		// The rows must exist before calculateOrderSteps runs, because it reads each row's
    		// data input by index.
    		fillSteps();
    		
    		//计算订单已经填写过的步骤
    		calculateOrderSteps();
    		
    		// Auction items show the auction window and its own button; every other type shows the
    		// interaction and buy boxes. first_auction 0 switches the auction button to its
    		// auction-now text.
    		if("auction".equals(itemType)) {
            	String auctionBeginsDate = taskItem.getString("auction_begins_date").trim();
            	String auctionBeginsTime = taskItem.getString("auction_begins_time").trim();
            	String auctionEndsDate = taskItem.getString("auction_ends_date").trim();
            	String auctionEndsTime = taskItem.getString("auction_ends_time").trim();
            	String auctionStepPrice = taskItem.getString("auction_step_price").trim();
            	beforeAfter = Utils.toIntValue(taskItem.getString("before_after"));
            	String beforeAfterText = taskItem.getString("before_after_text").trim();
            	taskItem.getString("auction_next_price").trim();
            	
            	int firstAuction = Utils.toIntValue(taskItem.getString("first_auction"));
            	if(firstAuction == 0) {
            		auctionNowView.setText(getResources().getString(R.string.auction_now));
            	}
            	
            	proAuctionBoxView.setVisibility(View.VISIBLE);
            	beginsDateTextView.setText(auctionBeginsDate);
            	beginsTimeTextView.setText(auctionBeginsTime);
            	endsDateTextView.setText(auctionEndsDate);
            	endsTimeTextView.setText(auctionEndsTime);
            	stepPriceTextView.setText(context.getResources().getString(R.string.money_rmb) + auctionStepPrice);

            	auctionBoxView.setVisibility(View.VISIBLE);
            	auctionInfoBoxView.setVisibility(View.VISIBLE);
            	// beforeAfter selects the header text: 0 counts down to the start, 1 counts down
            	// to the end, and 2 shows the finished window without the trailing "after" text.
            	if(beforeAfter == 0) {
            		auctionInfoHeaderView.setText(getResources().getString(R.string.begins_to_now));
            		auctionInfoTextView.setText(beforeAfterText + getResources().getString(R.string.after_header));
            	} else if(beforeAfter == 1) {
            		auctionInfoHeaderView.setText(getResources().getString(R.string.ends_from_now));
            		auctionInfoTextView.setText(beforeAfterText + getResources().getString(R.string.after_header));
            	} else if(beforeAfter == 2) {
            		auctionInfoHeaderView.setText(getResources().getString(R.string.begins_ends_header));
            		auctionInfoTextView.setText(beforeAfterText);
            	}
        	} else {
        		interactionBoxView.setVisibility(View.VISIBLE);
            	buyBoxView.setVisibility(View.VISIBLE);
        	}
            
    		String timeBeginsDate = taskItem.getString("time_begins_date").trim();
        	String timeBeginsTime = taskItem.getString("time_begins_time").trim();
        	String timeEndsDate = taskItem.getString("time_ends_date").trim();
        	String timeEndsTime = taskItem.getString("time_ends_time").trim();
            timeBeforeAfter = Utils.toIntValue(taskItem.getString("time_before_after"));
            timeBeforeAfterText = taskItem.getString("time_before_after_text").trim();
        	// The time box appears when either date is present, and the buy branch enforces
        	// timeBeforeAfter only in that case.
        	if(!Utils.isNullOrEmpty(timeBeginsDate) || !Utils.isNullOrEmpty(timeEndsDate)) {
        		proTimeBoxView.setVisibility(View.VISIBLE);
        	}
        	timeBeginsDateTextView.setText(timeBeginsDate);
        	timeBeginsTimeTextView.setText(timeBeginsTime);
        	timeEndsDateTextView.setText(timeEndsDate);
        	timeEndsTimeTextView.setText(timeEndsTime);
        	
        	int isLottery = Utils.toIntValue(taskItem.getString("is_lottery"));
        	String lotteryResult = taskItem.getString("lottery_result");
        	// The lottery box needs both is_lottery 1 and a non-empty result JSON. An error inside
        	// that JSON leaves the box partly filled.
        	if(isLottery == 1 && !Utils.isNullOrEmpty(lotteryResult)) {
        		proLotteryBoxView.setVisibility(View.VISIBLE);
        		try {
        			JSONObject lotteryResultObj = new JSONObject(lotteryResult);
        			proLotteryDrawTimeView.setText(getString(R.string.lottery_result_draw_time) + getString(R.string.coma) + lotteryResultObj.getString("draw_time"));
        			lotteryUserPhotoBoxView.setTag(lotteryResultObj.getString("lottery_user_id"));
        			String lotteryUserPhoto = lotteryResultObj.getString("lottery_user_avatar");
        			if (!Utils.isNullOrEmpty(lotteryUserPhoto)) {
        				try {
        					Glide.with(context).load(lotteryUserPhoto).into(lotteryUserPhotoView);
						} catch(Exception e) {}
					}
        			
        			if(Utils.toIntValue(lotteryResultObj.getString("lottery_user_member")) == 1) {
        				lotteryMemberIconView.setVisibility(View.VISIBLE);
        			}
        			
        			String lotteryUserName = lotteryResultObj.getString("lottery_user_name");
        			lotteryUserNameView.setText(lotteryUserName);
        			lotteryPostTimeView.setText(getString(R.string.part_time) + getString(R.string.coma) + lotteryResultObj.getString("post_time"));
        		} catch(Exception e01) {}
        	}
            
            // A fee that converts to 0, such as "0" or "0.00", shows the free-delivery label;
            // otherwise the header is followed by the raw fee text.
            if(Utils.toDoubleValue(deliveryFee) == 0) {
				proDeliveryFeeView.setText(getResources().getString(R.string.dfee_free));
			} else {
				proDeliveryFeeView.setText(getResources().getString(R.string.dfee_header) + " " + deliveryFee);
			}
            
            if(proInventory <= 0) {
            	proInventoryView.setText(getResources().getString(R.string.inventory) + " 0");
            } else {
            	proInventoryView.setText(getResources().getString(R.string.inventory) + " " + proInventory);
            }
            
            // adder_followed 1 starts the follow button in the followed style, the same one
            // followHandler applies.
            if(Utils.toIntValue(taskItem.getString("adder_followed")) == 1) {
            	followBtnView.setText(getResources().getString(R.string.follow_added));
	    		followBtnView.setBackgroundResource(R.drawable.border_light_grey);
	    		followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
        	}
            
            // boundary_price is also a JSON object with "p". sendBarginMsg uses it as the bound
            // for offered prices.
            boundaryPriceLstSet = taskItem.getString("boundary_price").trim();
            if(!Utils.isNullOrEmpty(boundaryPriceLstSet)) {
            	JSONObject boundaryPriceObj = new JSONObject(boundaryPriceLstSet);
            	boundaryPriceLst = boundaryPriceObj.getString("p");
            }
        } catch (Exception e) {
        	Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Finds the entry whose "name" equals reviewField and writes its good, normal and bad counts
	 * onto the three buttons as label・count. When "reviewed" is 1, the button whose tag equals the
	 * user's "review" value is drawn dark and the others plain. A null or empty array changes
	 * nothing.
	 */
	private void setReviewData(JSONArray reviews) {
		if(reviews != null && reviews.length() != 0) {
			int size = reviews.length();
    		for (int i = 0; i < size; i++) {
				try {
					JSONObject review = reviews.getJSONObject(i);
					if(review.getString("name").equals(reviewField)) {
						int reviewed = Utils.toIntValue(review.getString("reviewed"));
						String selectedReview = review.getString("review");
						String good = review.getString("good_review");
						String normal = review.getString("normal_review");
						String bad = review.getString("bad_review");
						TextView goodOne = (TextView) reviewDialogView.findViewById(R.id.goodOne);
						goodOne.setText(getResources().getString(R.string.review_text_1)+"・"+good);
						if(reviewed == 1 && goodOne.getTag().equals(selectedReview)) {
							goodOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
							goodOne.setTextColor(getResources().getColor(R.color.white));
						} else {
							goodOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
							goodOne.setTextColor(getResources().getColor(R.color.black));
						}
						
						TextView normalOne = (TextView) reviewDialogView.findViewById(R.id.normalOne);
						normalOne.setText(getResources().getString(R.string.review_text_2)+"・"+normal);
						if(reviewed == 1 && normalOne.getTag().equals(selectedReview)) {
							normalOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
							normalOne.setTextColor(getResources().getColor(R.color.white));
						} else {
							normalOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
							normalOne.setTextColor(getResources().getColor(R.color.black));
						}
						
						TextView badOne = (TextView) reviewDialogView.findViewById(R.id.badOne);
						badOne.setText(getResources().getString(R.string.review_text_3)+"・"+bad);
						if(reviewed == 1 && badOne.getTag().equals(selectedReview)) {
							badOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
							badOne.setTextColor(getResources().getColor(R.color.white));
						} else {
							badOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
							badOne.setTextColor(getResources().getColor(R.color.black));
						}
					}
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * The back key closes the screen at once and reports the key as handled; other keys go to the
	 * default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
            return true;
 		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A video adds one slide ahead of the covers, counts toward coverPhotosCount and makes the top
	 * slider visible. An empty or missing "video_url" adds nothing.
	 */
	private void setVideo() {
		try {
			itemVideoUrl = taskItem.getString("video_url").trim();
			if(!Utils.isNullOrEmpty(itemVideoUrl)) {
				coverPhotosCount ++;
				proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
				setProVideo(itemVideoUrl);
			}
		} catch (Exception e01) {}
	}
	
	int coverPhotosCount = 0;
	JSONArray coverPhotosArr = null;
	/**
	 * Sets coverPhotosCount to the children already in the flipper plus the covers, so a video
	 * slide and 3 covers give 4. The first cover's URL becomes the share image. A malformed string
	 * stops without notice and keeps any slides added so far.
	 */
	private void listCoverPhotos(String coverPhotosStr) {
		if(Utils.isNullOrEmpty(coverPhotosStr)) {
			return;
		}
		
		try {
			coverPhotosArr = new JSONArray(coverPhotosStr);
			if(coverPhotosArr.length() > 0) {
				proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}
			
			coverPhotosCount = itemPhotosFlipperView.getChildCount() + coverPhotosArr.length();
			View view = null;
			for (int i = 0; i < coverPhotosArr.length(); i++) {
				view =  View.inflate(context, R.layout.slide_img_box, null);
        		ImageView imageView = (ImageView)view.findViewById(R.id.itemPhoto);
        		String proImgUrl = coverPhotosArr.getJSONObject(i).getString("url");
        		try {
        			Glide.with(context).load(proImgUrl).into(imageView);
				} catch (Exception e) {}
        		if(i == 0) {
        			imageUrl = proImgUrl;
        		}
		        itemPhotosFlipperView.addView(view);
			}
		} catch(Exception e) {}
	}

	/**
	 * Shows the 1-based slide number over the total; for example, 2/4 when the second child is
	 * displayed.
	 */
	private void setPhotoCounter() {
		int	currentPos = itemPhotosFlipperView.getDisplayedChild() + 1;
		photoCounterView.setText(currentPos + "/" + coverPhotosCount);
		photoCounterView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The slide shows a frame that Glide loads from the video URL. Taps on it are handled by
	 * MyGestureDetector.onSingleTapUp, not by this view.
	 */
	private void setProVideo(String videoUrl) {
		LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.slide_video_box, null);
		videoItemBoxView = (FrameLayout)view.findViewById(R.id.videoItemBox);
		videoItemView = (ImageView)view.findViewById(R.id.videoItem);
		Glide.with(this).load(videoUrl).into(videoItemView);
        itemPhotosFlipperView.addView(view);
	}
	
	/**
	 * Turns flings and taps on the top area into slide changes and gallery launches. It shares pos
	 * with the activity, so the counter and gallery start index always follow the last fling.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener{  
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
        	// With one slide or none there is nothing to flip, and the fling is not consumed.
        	if(coverPhotosCount <= 1) {
    			return false;
    		}
        	
            try {  
                // A leftward fling (start x greater than end x) moves to the next slide and a
                // rightward one to the previous; at either end the fling is not consumed. With 3
                // slides and pos 2, another leftward fling returns false and nothing moves.
                if(e1.getX() > e2.getX()) { //left slide
                	if(pos < coverPhotosCount - 1) {
                		pos ++;
                		itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                		itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
                		itemPhotosFlipperView.setDisplayedChild(pos);
                		setPhotoCounter();
                	} else {
                		return false;
                	}
                } else if (e1.getX() < e2.getX()) { //right slide
                	if(pos > 0) {
                		pos --;
                		itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                		itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
                		itemPhotosFlipperView.setDisplayedChild(pos);
                		setPhotoCounter();
                	} else {
                		return false;
                	}
                } else {
                	return false;
                }
                return true;  
            } catch (Exception e) {}
            return false;  
        }  

        /**
         * When a video URL exists, slide 0 is the video and opens the video gallery. Other slides
         * open the photo gallery at the cover index, which is one less than pos when the video
         * comes first: with a video and pos 2 the gallery starts at 1. The tap is never reported
         * as consumed.
         */
        @Override  
        public boolean onSingleTapUp(MotionEvent e) {
			if(coverPhotosCount <= 0) {
    			return false;
    		}
			
        	if(pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
        		Bundle b = new Bundle();
				b.putString("video_url", itemVideoUrl);
				Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
				intent.putExtras(b);
				startActivity(intent);
        	} else {
        		int start = pos;
        		if(!Utils.isNullOrEmpty(itemVideoUrl) && pos > 0) {
        			start = pos - 1;
        		}
        		Bundle b = new Bundle();
        		b.putString("pro_id", proId + "");
        		b.putString("start", start + "");
        		b.putString("entry_type", AppConst.COVER);
				Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
				intent.putExtras(b);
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
	 * Keeps links and image taps in the item text under this app's control. The item HTML never
	 * navigates inside the WebView; once it has loaded, each image gets a tap handler.
	 */
	class WebViewClientMonitor extends WebViewClient {
		private WebView view;

		/**
		 * Redirect links have the site's "redir?url=" prefix removed and the rest URL-decoded.
		 * Every link, redirect or not, opens in WebPageActivity, and returning true keeps the
		 * WebView on the item text.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String link = url;
			if(url.indexOf("/redir") != -1) {
				link = Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT + "redir?url=", ""));
			}
			Bundle b = new Bundle();
			b.putString("url", Utils.filterHttp(link));
			Intent intent = new Intent(context, WebPageActivity.class);
			intent.putExtras(b);
			startActivity(intent);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			addImageClickListner();
		}

		/**
		 * Keeps the view for addImageClickListner and turns JavaScript on so the injected script
		 * can run when the page finishes.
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

		// Routes clicks on images in the page to the "imagelistener" JavaScript interface
		private void addImageClickListner() {
			view.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.imagelistener.openImage(this.src);      }  }})()");
		}

		public void onSelectionStart(WebView view) {
		}
	}
	
	/**
	 * Posts the favourite action on a new thread. favItemHandler decides the resulting state from
	 * the returned count.
	 */
	private void favItem() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<String, String> inputMap = new HashMap<String, String>();
				inputMap.put("item_id", proId + "");
				RequestWS ws = new RequestWS();
				String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
				
				Message msg = new Message();
				MsgWrapper.wrap(rs, msg);
				favItemHandler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	/**
	 * Posts the like action on a new thread. likeItemHandler decides the resulting state from the
	 * returned count.
	 */
	private void likeItem() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<String, String> inputMap = new HashMap<String, String>();
				inputMap.put("item_id", proId + "");
				RequestWS ws = new RequestWS();
				String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/app/like");
				
				Message msg = new Message();
				MsgWrapper.wrap(rs, msg);
				likeItemHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Shown when the item is for members only. Either button finishes this screen. Confirm first
	 * opens the membership screen when itemCircles is empty, the circle itself when it holds one
	 * id with no comma, or the circle list otherwise.
	 */
	private void popupJoinCircleComfirmDialog() {
    	LayoutInflater layoutInflater = LayoutInflater.from(context);
    	View view = layoutInflater.inflate(R.layout.confirm_dialog_cc, null);
    	if(joinCircleComfirmDialogView == null) {
    		joinCircleComfirmDialogView = new CommonDialog(context, view);
    	}
    	
    	TextView tipText = (TextView) joinCircleComfirmDialogView.findViewById(R.id.tipText);
    	tipText.setText(getResources().getString(R.string.item_circle_join_notice));
        
    	TextView actCancelView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
    	actCancelView.setText(getResources().getString(R.string.forget_it));
    	actCancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	joinCircleComfirmDialogView.cancel();
				finish();
            }
        });
    	
    	TextView actConfirmView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
    	actConfirmView.setText(getResources().getString(R.string.join_us_now));
    	actConfirmView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	joinCircleComfirmDialogView.cancel();
				if(Utils.isNullOrEmpty(itemCircles)) {
					Intent intent = new Intent(context, OpenMembershipActivity.class);
					startActivity(intent);
				} else {
					if(itemCircles.indexOf(",") == -1) {
						Bundle b = new Bundle();
						b.putString("circle_id", itemCircles);
						Intent intent = new Intent(context, CircleActivity.class);
						intent.putExtras(b);
						startActivity(intent);
					} else {
						Bundle b = new Bundle();
						b.putString("item_list", itemCircles);
						Intent intent = new Intent(context, CircleListActivity.class);
						intent.putExtras(b);
						startActivity(intent);
					}
				}
				finish();
            }
        });
    	
    	joinCircleComfirmDialogView.show();
    }
	
	/**
	 * The input's tag stores the message type and the user id joined by LesConst.OBJECT_SP, and
	 * sendMsg splits them back out. In the message_to text, the hint replaces "#" with "@" and "T"
	 * with the user's name.
	 */
	private void popupSendMsgDialog(int msgType, String userId, String userName) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.msg_answer_box, null);
		if(sendMsgDialogView == null) {
			sendMsgDialogView = new CommonDialog(context, view);
		}
		
		TextView msgHeaderView = (TextView) sendMsgDialogView.findViewById(R.id.pageTitle);
		msgHeaderView.setText(getResources().getString(R.string.msg_seller_now));
		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		commonInpView.setTag(msgType + LesConst.OBJECT_SP + userId);
		commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", userName));
		
		Button cancelBtnView = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancelBtnView.setOnClickListener(activityListener);
		TextView finishBtnView = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		finishBtnView.setTag(userId);
		finishBtnView.setOnClickListener(activityListener);
		sendMsgDialogView.show();
	}
	
	
	/**
	 * Closes the step photo picker if it was ever created; it does nothing before the first popup.
	 */
	private void hideStepPhotoComfirmDialog() {
		if(stepPhotoPickWindow != null) {
			stepPhotoPickWindow.dismiss();
		}
	}
	
	ActivityBase.TransparentDialog stepPhotoPickWindow = null;
    /**
     * Builds the step photo picker once and wires its two options to activityListener. Later calls
     * dismiss the open picker before showing it again.
     */
    private void popupStepPhotoComfirmDialog() {
    	LayoutInflater layoutInflater = LayoutInflater.from(context);
    	View view = layoutInflater.inflate(R.layout.popup_step_photo_pick_box, null);
   	 	if(stepPhotoPickWindow == null) {
   	 		stepPhotoPickWindow = new TransparentDialog(context, view);
	    	LinearLayout opt1 = (LinearLayout) view.findViewById(R.id.step_pic_opt1);
	    	opt1.setOnClickListener(activityListener);
	    	LinearLayout opt2 = (LinearLayout) view.findViewById(R.id.step_pic_opt2);
	    	opt2.setOnClickListener(activityListener);
	        LinearLayout closePopup = (LinearLayout) view.findViewById(R.id.closePopupItemWrapper);
	        closePopup.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	stepPhotoPickWindow.dismiss();
	            }
	        });
   	 	} else {
   	 		stepPhotoPickWindow.dismiss();
   	 	}
    	
   	 	stepPhotoPickWindow.getWindow().setWindowAnimations(R.style.share_animation);
		stepPhotoPickWindow.show();
    }
    
    /**
     * Shows the guarantee notice in a reused confirm dialog; the confirm button only closes it.
     */
    private void popupGuaranteeComfirmDialog() {
    	LayoutInflater layoutInflater = LayoutInflater.from(context);
    	View view = layoutInflater.inflate(R.layout.confirm_dialog, null);
    	if(guaranteeComfirmDialogView == null) {
    		guaranteeComfirmDialogView = new CommonDialog(context, view);
    	}
    	
    	TextView tipText = (TextView) guaranteeComfirmDialogView.findViewById(R.id.tipText);
    	tipText.setText(getResources().getString(R.string.guarantee_notice));
        
    	TextView actConfirmView = (TextView) guaranteeComfirmDialogView.findViewById(R.id.confirmDialogBtn);
    	actConfirmView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	guaranteeComfirmDialogView.cancel();
            }
        });
    	guaranteeComfirmDialogView.show();
    }
    
    /**
     * The poster view's tag is split on OBJECT_SP and its first part used as the recipient, so a
     * plain poster id passes through unchanged. Login is required before the dialog opens.
     */
    public void msgSeller() {
    	int msgType = LesConst.USER_TO_USER;
    	String userId = proPosterView.getTag().toString().split(LesConst.OBJECT_SP)[0];
    	String userName = proPosterView .getText().toString();
		if (AppConst.userState.isLoggedIn()) {
			popupSendMsgDialog(msgType, userId, userName);
		} else {
			popupLoginWindow(null);
		}
	}
    
    /**
     * Reads the type and recipient back from the tag set by popupSendMsgDialog. Empty text is
     * refused; otherwise the send starts on a new thread and the dialog closes at once, with
     * msgHandler reporting the outcome.
     */
    public void sendMsg() {
		EditText inpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		String[] arr = inpView.getTag().toString().split(LesConst.OBJECT_SP);
		final String msgType = arr[0];
		final String userId = arr[1];
		final String answerInp = inpView.getText().toString();
		if(Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(context, "请输入私信内容", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					SendMsgWS w = new SendMsgWS();
					String rs = w.request(context, null, msgType, userId, answerInp);
					Message msg = new Message();
					MsgWrapper.wrap(rs, msg);
					msgHandler.sendMessage(msg);
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sendMsgDialogView.cancel();
	}
    
    /**
     * Checks the offered price against boundaryPriceLst. For "buy" items it may not exceed it; for
     * other items except auctions it may not fall below it; auctions have no bound. The price must
     * be above 0 and a reason is required. The body sent is proId, price and note joined by "#",
     * for example "42#9.5#ok".
     */
    public void sendBarginMsg() {
    	final String msgType = "" + LesConst.USER_TO_USER_BARGIN;
    	final String userId = proPosterView.getTag().toString().split(LesConst.OBJECT_SP)[0];
    	EditText barginInpView = (EditText) barginDialogView.findViewById(R.id.barginInp);
    	String barginPrice = barginInpView.getText().toString().trim();
    	if(Utils.toFloatValue(barginPrice) <= 0) {
			Toast.makeText(context, "价格必须大于0", Toast.LENGTH_SHORT).show();
			barginInpView.requestFocus();
			return;
		}
    	
    	//拍卖
    	if("auction".equals(itemType)) {
    	} else if("buy".equals(itemType)) {
    		if(Utils.toFloatValue(boundaryPriceLst) < Utils.toFloatValue(barginPrice)) {
    			Toast.makeText(context, "超过最高价", Toast.LENGTH_LONG).show();
     			return;
     		}
    	} else {
    		if(Utils.toFloatValue(barginPrice) < Utils.toFloatValue(boundaryPriceLst)) {
    			Toast.makeText(context, "低于最低价", Toast.LENGTH_LONG).show();
     			return;
     		}
    	}
    	
    	EditText inpView = (EditText) barginDialogView.findViewById(R.id.msgInp);
    	String note = inpView.getText().toString();
		if(Utils.isNullOrEmpty(note)) {
			Toast.makeText(context, getResources().getString(R.string.tell_reason), Toast.LENGTH_SHORT).show();
			inpView.requestFocus();
			return;
		}
		
		final String answerInp = proId + "#" + barginPrice + "#" + note;
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					SendMsgWS w = new SendMsgWS();
					String rs = w.request(context, null, msgType, userId, answerInp);
					Message msg = new Message();
					MsgWrapper.wrap(rs, msg);
					msgHandler.sendMessage(msg);
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		barginDialogView.cancel();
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
	 * Each promoted product becomes a child of the top ViewFlipper, which then cycles through
	 * them. A missing "rl" list leaves the flipper hidden.
	 */
	private void parseAppPromotions(Bundle b) {
		String s =  b.getString("rl");
		if(!Utils.isNullOrEmpty(s)) {
    		resultsBox4TopView.setVisibility(View.VISIBLE);
			try {
				JSONArray products =  new JSONArray(s);
				JsonRowProductListAdapter pA = new JsonRowProductListAdapter(context, rootActivityListener, products, false, true);
				pA.addViews();
				List<View> items = pA.getItems();
				if(items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View product = items.get(i);
						resultsBox4TopView.addView(product);
			        }
				}
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the report on a new thread. The thread prepares a Looper, quits it and then calls
	 * loop(), which returns at once because the queue is already quitting, so the thread ends
	 * after posting the reply.
	 */
	private void submitReportData(String report) {
    	new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Map<String, String> inputMap = new HashMap<String, String>();
				inputMap.put("item_id", proId + "");
		    	inputMap.put("type", "product");
		    	inputMap.put("detail", report + "");
				RequestWS ws = new RequestWS();
				String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");
				Message msg = new Message();
				MsgWrapper.wrap(rs, msg);
				postReportDataHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
    	}.start();
    }
	
	/**
	 * Uses the same thread pattern as submitReportData. reviewField is read when the request is
	 * built, so the review applies to the tab in focus at that moment.
	 */
	private void submitReviewData(String review) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Map<String, String> inputMap = new HashMap<String, String>();
				inputMap.put("item_id", proId + "");
		    	inputMap.put("review_field", reviewField);
		    	inputMap.put("review", review);
				RequestWS ws = new RequestWS();
				String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/app/addreview");
				
				Message msg = new Message();
				MsgWrapper.wrap(rs, msg);
				postReviewDataHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Sends posterId to the follow service on a new thread. followHandler updates the button from
	 * the "followed" flag in the reply.
	 */
	public void followUser() {
    	new Thread() {
    		@Override
    		public void run() {
    			Map<String, String> inputMap = new HashMap<String, String>();
    	    	inputMap.put("user_id", posterId + "");
    			RequestWS ws = new RequestWS();
    			String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
    			
    			Message msg = new Message();
    			MsgWrapper.wrap(rs, msg);
    			followHandler.sendMessage(msg);
    		}
    	}.start();
    }
	
	 ActivityBase.TransparentDialog singleItemOptsDialogView = null;
	 /**
	  * Builds the options sheet once; later calls dismiss it and rewire the options. Offer and
	  * check counts come from taskItem and show 0 when it is missing or lacks them.
	  */
	 protected void showSingleJsonItemOpts() {
		if(singleItemOptsDialogView == null) {
	        LayoutInflater layoutInflater = LayoutInflater.from(context);
	        View popupView = layoutInflater.inflate(R.layout.single_product_opts_box, null);
	        singleItemOptsDialogView = new ActivityBase.TransparentDialog(context, popupView);
	    }else{
	    	singleItemOptsDialogView.dismiss();
	    }
		
		singleItemOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
	    try {
	    	int offerCount = 0;
	    	if(taskItem != null && taskItem.has("offer_count")) {
	    		offerCount = Utils.toIntValue(taskItem.getString("offer_count"), 0);
	    	}
	    	
	    	int checkCount = 0;
	    	if(taskItem != null && taskItem.has("check_count")) {
	    		checkCount = Utils.toIntValue(taskItem.getString("check_count"), 0);
	    	}
	    	
        	RelativeLayout optOfferBoxView = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.optOfferBox);
        	optOfferBoxView.setOnClickListener(activityListener);
        	TextView optOfferCountView = (TextView) singleItemOptsDialogView.findViewById(R.id.optOfferCount);
        	optOfferCountView.setText(offerCount + context.getResources().getString(R.string.times));
        	
        	RelativeLayout optCheckBoxView = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.optCheckBox);
        	optCheckBoxView.setOnClickListener(activityListener);
        	TextView optCheckCountView = (TextView) singleItemOptsDialogView.findViewById(R.id.optCheckCount);
        	optCheckCountView.setText(checkCount + context.getResources().getString(R.string.times));
        	
        	RelativeLayout msgBoxView = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.msgBox);
        	msgBoxView.setOnClickListener(activityListener);
        	RelativeLayout postSimilarBoxView = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.postSimilarBox);
        	postSimilarBoxView.setOnClickListener(activityListener);
        	RelativeLayout reportBoxView = (RelativeLayout) singleItemOptsDialogView.findViewById(R.id.reportBox);
        	reportBoxView.setOnClickListener(activityListener);
    		ImageView closePopup = (ImageView)singleItemOptsDialogView.findViewById(R.id.closePopup);
    		closePopup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	singleItemOptsDialogView.dismiss();
                }
            });
    		
    	    singleItemOptsDialogView.show();
	    } catch (Exception e) {
	    	e.printStackTrace();
		}
	}
	
	ActivityBase.TransparentDialog singleItemInteractionsDialogView = null;
	/**
	 * Closes the options sheet, then shows the interaction input. Its submit button leads to the
	 * submitInteractionBtn branch of activityListener.
	 */
	protected void showSingleJsonItemInteractions() {
		if(singleItemOptsDialogView != null) {
			singleItemOptsDialogView.cancel();
		}
		
		if(singleItemInteractionsDialogView == null) {
	        LayoutInflater layoutInflater = LayoutInflater.from(context);
	        View popupView = layoutInflater.inflate(R.layout.interaction_box, null);
	        singleItemInteractionsDialogView = new ActivityBase.TransparentDialog(context, popupView);
	    }else{
	    	singleItemInteractionsDialogView.dismiss();
	    }
		
		singleItemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
	    try {
        	TextView submitInteractionBtnView = (TextView) singleItemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
        	submitInteractionBtnView.setOnClickListener(activityListener);
    		TextView closePopup = (TextView)singleItemInteractionsDialogView.findViewById(R.id.closePopup);
    		closePopup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	singleItemInteractionsDialogView.cancel();
                }
            });
    		
    	    singleItemInteractionsDialogView.show();
	    } catch (Exception e) {
	    	e.printStackTrace();
		}
	}
	
	/**
	 * Posts the interaction on a new thread using the map built by the caller.
	 * singlePostInteractionHandler closes the dialog on success.
	 */
	private void postSingleInteractionData(Map<String, String> params) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				AddInteractionWS interactionWS = new AddInteractionWS();
				String rs  = interactionWS.request(context, params);
				
				Message msg = new Message();
				MsgWrapper.wrap(rs, msg);
				singlePostInteractionHandler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	/**
	 * Only touches whose raw screen y lies strictly between 200 and 500 pixels reach the gesture
	 * detector, and only once a slider exists. Every event still goes on to normal dispatch, so
	 * scrolling and clicks keep working.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float currPosY = ev.getRawY();
		if (hasTopSlide && 200 < currPosY && currPosY < 500) {
			gDetector.onTouchEvent(ev);
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Touches that no child consumed reach the detector here too. Unhandled ones are reported as
	 * not consumed.
	 */
	@Override  
    public boolean onTouchEvent(MotionEvent me) {  
        if (gDetector.onTouchEvent(me)) return true;

        return false;
    }
	
	/**
	 * Rebuilds one row per step from stepSetObj, so calling it again after joining replaces the
	 * old rows. Each clickable part gets its row index or data as a tag for activityListener.
	 * Sample images are matched by the step's "image" id against the item photos, and the step4
	 * row also shows the order's own photo. A failure stops building and shows the exception
	 * message.
	 */
	private void fillSteps() {
		try {
			proTaskStepsBoxView.removeAllViews();
			int stepCount = stepSetObj.length();
			if(stepCount == 0) {
				proTaskStepsHeaderView.setVisibility(View.GONE);
	        	proTaskStepsBoxView.setVisibility(View.GONE);
			} else {
				proTaskStepsHeaderView.setVisibility(View.VISIBLE);
	        	proTaskStepsBoxView.setVisibility(View.VISIBLE);
			}
			LayoutInflater inflater = LayoutInflater.from(context);
			
			View view = null;
        	for (int i = 0; i < stepCount; i++) {
        		JSONObject stepObj = stepSetObj.getJSONObject(i);
        		view = inflater.inflate(R.layout.task_step_record, null);
				TextView itemNoView = (TextView) view.findViewById(R.id.itemNo);
				itemNoView.setText("" + (i+1));
				TextView itemTitleView = (TextView) view.findViewById(R.id.itemTitle);
    			TextView itemNoteView = (TextView) view.findViewById(R.id.itemNote);
    			EditText itemDataView = (EditText) view.findViewById(R.id.itemData);
    			FrameLayout picCoverBox = (FrameLayout) view.findViewById(R.id.picCoverBox);
    			FrameLayout picCoverMask = (FrameLayout) view.findViewById(R.id.picCoverMask);
    			ImageView picCoverView = (ImageView) view.findViewById(R.id.picCover);
    			picCoverView.setOnClickListener(activityListener);
    			LinearLayout linkBox = (LinearLayout) view.findViewById(R.id.linkBox);
    			TextView openLinkView = (TextView) view.findViewById(R.id.openLink);
    			TextView copyDataView = (TextView) view.findViewById(R.id.copyData);
    			TextView saveToPhone = (TextView) view.findViewById(R.id.saveToPhone);
    			// Row index tags let the click branches find this row again, as saveFileRunnable
    			// does through stepPhotoPos.
    			saveToPhone.setTag(i);
    			saveToPhone.setOnClickListener(activityListener);
    			ImageView orderCoverView = (ImageView) view.findViewById(R.id.orderCover);
    			orderCoverView.setOnClickListener(activityListener);
    			TextView editOrderCover = (TextView) view.findViewById(R.id.editOrderCover);
    			editOrderCover.setTag(i);
    			editOrderCover.setOnClickListener(activityListener);
    			RelativeLayout photoInsertsBox = (RelativeLayout) view.findViewById(R.id.photoInsertsBox);
    			photoInsertsBox.setTag(i);
    			photoInsertsBox.setOnClickListener(activityListener);
    			
    			String stepTag = null;
    			if(stepObj.has("tag")) {
    				stepTag = (String)stepObj.get("tag");
    				itemTitleView.setText(Utils.getStepTag(stepTag, context));
    			}

    			if(stepObj.has("note")) {
    				itemNoteView.setText((String)stepObj.get("note"));
    			}
    			
    			// Only the first item photo whose id equals the step's "image" is used. For step2
    			// the save button appears and, without an order, a mask covers the sample. step4
    			// offers uploading except in check mode.
    			if(stepObj.has("image") && photosArr != null && photosArr.length() > 0) {
    				for (int j = 0; j < photosArr.length(); j++) {
        				JSONObject photoObj = photosArr.getJSONObject(j);
        				String photoOrderId = photoObj.get("id") + "";
        				if(photoOrderId.equalsIgnoreCase(stepObj.getString("image"))) {
        					picCoverBox.setVisibility(View.VISIBLE);
        					picCoverView.setVisibility(View.VISIBLE);
        					picCoverView.setTag(stepTag + " " + photoObj.getString("url_original"));
        					if("step2".equalsIgnoreCase(stepTag)) {
        						saveToPhone.setVisibility(View.VISIBLE);
        						if(Utils.isNullOrEmpty(orderId)) {
        							picCoverMask.setVisibility(View.VISIBLE);
        		    			}
        					}
        					
        					if("step4".equalsIgnoreCase(stepTag)) {
        						if(!AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
        							photoInsertsBox.setVisibility(View.VISIBLE);
        						}
        					}
        					try {
            					Glide.with(context).load(photoObj.getString("url")).into(picCoverView);
							} catch(Exception e) {}
        					break;
        				}
        			}
    			}
    			
    			// The order photo whose id equals the order's "image" replaces the upload box.
    			// Outside check mode an edit button appears so the photo can be changed.
    			if("step4".equalsIgnoreCase(stepTag) && order != null && orderPhotos != null && orderPhotos.length() > 0) {
    				String orderPhotoId = null;
    				if(order.has("image")) {
    					orderPhotoId = order.getString("image");
    				}
    				
    				for (int j = 0; j < orderPhotos.length(); j++) {
        				JSONObject photoObj = orderPhotos.getJSONObject(j);
        				String photoOrderId = photoObj.getString("id");
        				if(photoOrderId.equalsIgnoreCase(orderPhotoId)) {
        					orderCoverView.setVisibility(View.VISIBLE);
        					orderCoverView.setTag(photoObj.getString("url_original"));
        					try {
            					Glide.with(context).load(photoObj.getString("url")).into(orderCoverView);
							} catch(Exception e) {}
        					photoInsertsBox.setVisibility(View.GONE);
        					if(!AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
        						editOrderCover.setVisibility(View.VISIBLE);
        					}
        				}
        			}
    			}
    			
    			// step5 asks for text. Any saved "data" is filled in, and the input is disabled
    			// until an order exists; checkDataInputs below may enable it again.
    			if("step5".equalsIgnoreCase(stepTag)) {
    				String result = null;
    				if(order != null && order.has("data")) {
    					result = (String)order.get("data");
    				}
    				
    				if(!Utils.isNullOrEmpty(result)) {
    					itemDataView.setText(result);
    				}
    				if(Utils.isNullOrEmpty(orderId)) {
    					itemDataView.setEnabled(false);
    				}
    				itemDataView.setVisibility(View.VISIBLE);
    			}
    			
    			// step0 and step3 carry a URL or text in "data", with open and copy buttons. step3
    			// keeps only the copy button.
    			if("step0".equalsIgnoreCase(stepTag) || "step3".equalsIgnoreCase(stepTag)) {
    				String dataUrl = null;
    				if(stepObj != null && stepObj.has("data")) {
    					dataUrl = (String)stepObj.get("data");
    				}
    				if(!Utils.isNullOrEmpty(dataUrl)) {
    					linkBox.setVisibility(View.VISIBLE);
    					openLinkView.setOnClickListener(activityListener);
    					openLinkView.setTag(dataUrl);
    					copyDataView.setOnClickListener(activityListener);
    					copyDataView.setTag(dataUrl);
    					
    					if("step3".equalsIgnoreCase(stepTag)) {
    						openLinkView.setVisibility(View.GONE);
    					}
    				}
    			}
    			
        		proTaskStepsBoxView.addView(view);
        	}
        	
        	checkDataInputs();
		} catch(Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs after the rows are built. Without an order nothing changes and the step inputs stay
	 * disabled. With one, every row's data input is enabled unless the screen is in check mode.
	 */
	private void checkDataInputs() {
		if(Utils.isNullOrEmpty(orderId)) {
			return;
		}
		
		for (int i = 0; i < proTaskStepsBoxView.getChildCount(); i++) {
			EditText dataInp = (EditText) proTaskStepsBoxView.getChildAt(i).findViewById(R.id.itemData);
			if(dataInp != null && !AppConst.CHECK_ITEM.equalsIgnoreCase(target)) {
				dataInp.setEnabled(true);
			}
		}
	}

	/**
	 * Counts missing required steps and gathers typed data. A step4 row counts when the order has
	 * no "image"; a step5 row counts when the order has no "data" and its input is empty. Every
	 * non-empty input is stored under the single key "data", so the last one wins.
	 */
	private void calculateOrderSteps() {
		orderStepCountLeft = 0;
		orderDataMap = new HashMap<String, String>();
		
		int count = stepSetObj.length();
        for (int i = 0; i < count; i++) {
        	try {
        		String tag = null;
        		JSONObject stepObj = stepSetObj.getJSONObject(i);
        		if(stepObj.has("tag")) {
        			tag = stepObj.getString("tag");
        		}

        		if("step4".equalsIgnoreCase(tag)) {
        			if(order == null || !order.has("image")) {
        				orderStepCountLeft ++;
        			}
        		}
        		
        		// Row i must belong to step i, which holds after fillSteps. If rows are missing,
        		// the lookup throws, the message is shown and counting stops.
        		View taskStep = proTaskStepsBoxView.getChildAt(i);
				EditText dataInp = (EditText) taskStep.findViewById(R.id.itemData);
				String data = dataInp.getText().toString();
        		if("step5".equalsIgnoreCase(tag)) {
    				if((order == null || !order.has("data")) && Utils.isNullOrEmpty(data)) {
    					orderStepCountLeft ++;
        			}
    			}
				
				if(!Utils.isNullOrEmpty(data)) {
					orderDataMap.put("data", data);
				}
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        		break;
			}
        }
	}
	
	private void next() {
	}

	CommonDialog verifyComfirmDialogView = null;
    /**
     * Offers to quit or to go to the transaction-quality settings screen. Both buttons close the
     * dialog first.
     */
    private void popupVerifyComfirmDialog() {
    	LayoutInflater layoutInflater = LayoutInflater.from(context);
    	View view = layoutInflater.inflate(R.layout.confirm_dialog_cc, null);
    	if(verifyComfirmDialogView == null) {
    		verifyComfirmDialogView = new CommonDialog(context, view);
    	}
    	
    	TextView tipText = (TextView) verifyComfirmDialogView.findViewById(R.id.tipText);
    	tipText.setText(getResources().getString(R.string.transaction_not_validate_guide));
        
    	TextView actCancelView = (TextView) verifyComfirmDialogView.findViewById(R.id.actCancel);
    	actCancelView.setText(getResources().getString(R.string.quit));
    	actCancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	verifyComfirmDialogView.cancel();
            }
        });
    	
    	TextView actConfirmView = (TextView) verifyComfirmDialogView.findViewById(R.id.actConfirm);
    	actConfirmView.setText(getResources().getString(R.string.go_verify));
    	actConfirmView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            	verifyComfirmDialogView.cancel();
            	Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
    			startActivity(intent);
            }
        });
    	
    	verifyComfirmDialogView.show();
    }
	
	/**
	 * Loads the item on its own thread and posts the result to respHandler. The Looper is prepared
	 * and quit straight away, so loop() returns and the thread ends.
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
	
	private Bundle postData = null;
	private String pricePlus = "0";
	/**
	 * Packs the join parameters: an empty note, quantity (1) and pricePlus ("0"). pushData reads
	 * them back on the worker thread.
	 */
	private void joinIn() {
		postData = new Bundle();
		postData.putString("note", "");
		postData.putString("quantity", quantity + "");
		postData.putString("price_plus", pricePlus);
		saveJoinInData();
	}
	
	/**
	 * The request starts on a new thread and the loading dialog is shown afterwards. joinInHandler
	 * cancels the dialog when the reply arrives.
	 */
	private void saveJoinInData() {
		new Thread() {
			@Override
			public void run() {
				Message m = new Message();
				pushData(m);
				joinInHandler.sendMessage(m);
			}
		}.start();
		String promptMsg = getResources().getString(R.string.DATA_POSTING1);
		progressDialog = createLoadingDialog(context, promptMsg);
		progressDialog.show();
	}
	
	/**
	 * Posts the join to the checkout service. An exception leaves msg unfilled, and it is still
	 * sent to joinInHandler.
	 */
	private void pushData(Message msg) {
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("pro_id", proId + "");
		inputMap.put("quantity", postData.getString("quantity"));
		inputMap.put("price_plus", postData.getString("price_plus"));
		inputMap.put("note", postData.getString("note"));
		try {
			RequestWS ws = new RequestWS();
			String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/app/checkout");
			MsgWrapper.wrap(rs, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存文件
	 * @param bm
	 * @param fileName
	 * @throws IOException
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// Creates ALBUM_PATH if needed and writes the bitmap as a JPEG at quality 80. fileName is
		// appended directly to ALBUM_PATH.
		File dirFile = new File(ALBUM_PATH);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}
	
	/**
	 * Takes the sample image shown in row stepPhotoPos and saves it under a name from
	 * PictureUtil.createImageFile. Any failure, such as a bad index or an image that is not yet a
	 * BitmapDrawable, sends the download-failed text instead.
	 */
	private Runnable saveFileRunnable = new Runnable(){

		@Override
		public void run() {
			try {
				View stepBox = proTaskStepsBoxView.getChildAt(stepPhotoPos);
				ImageView picCoverView = (ImageView) stepBox.findViewById(R.id.picCover);
				Bitmap mBitmap = ((BitmapDrawable)picCoverView.getDrawable()).getBitmap();
				saveFile(mBitmap, PictureUtil.createImageFile());
				
				Message successMsg = new Message();
				successMsg.what = LesConst.YES;
				Bundle b = new Bundle();
				b.putString("res_msg", "图片已保存到" + ALBUM_PATH);
				successMsg.setData(b);
				downloadPhotoHandler.sendMessage(successMsg);
            } catch (Exception e) {
            	Message failedMsg = new Message();
            	failedMsg.what = LesConst.NO;
            	Bundle b = new Bundle();
            	b.putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
            	failedMsg.setData(b);
            	downloadPhotoHandler.sendMessage(failedMsg);
            }
		}
	};
	
	Map<String, String> orderDataMap = null;
	/**
	 * In check mode a status is required, and without one the check dialog reopens. The request
	 * carries the order id, the new status when set, and each entry of orderDataMap plus
	 * "upd_keys": the key names joined by "#" with the leading "#" dropped, so the single key data
	 * gives "data". orderDataMap stays null until calculateOrderSteps runs.
	 */
	public void updateOrder() {
		if (AppConst.CHECK_ITEM.equalsIgnoreCase(target) && Utils.isNullOrEmpty(newOrderStatus)) {
			Toast.makeText(context, getString(R.string.task_check_empty), Toast.LENGTH_SHORT).show();
        	popupCheckDialog();
        	return;
        }
		
		new Thread() {
			@Override
			public void run() {
				Map<String, String> inputMap = new HashMap<String, String>();
		        inputMap.put("order_id", orderId + "");
		        if(!Utils.isNullOrEmpty(newOrderStatus)) {
		    		inputMap.put("order_status", newOrderStatus + "");
				}
				
		        if(orderDataMap != null && orderDataMap.size() > 0) {
		        	Iterator<String> it = orderDataMap.keySet().iterator();
		        	StringBuffer keys = new StringBuffer();
		    		while(it.hasNext()){
		    			String key = it.next();
				    	inputMap.put(key, orderDataMap.get(key));
				    	keys.append("#").append(key);
				    }
		    		if(keys.length() > 0) {
		    			keys.deleteCharAt(0);
		            }
		    		inputMap.put("upd_keys", keys.toString());
		        }
				
				RequestWS ws = new RequestWS();
				String rs = ws.request(context, inputMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/updordervalueset");
				Message msg = new Message();
				MsgWrapper.wrap(rs, msg);
				
				updateOrderHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Closes the check sheet if it exists; newOrderStatus is left as set.
	 */
	private void hideCheckDialog() {
		if(checkDialogView != null) {
			checkDialogView.dismiss();
		}
   }
	
	ActivityBase.TransparentDialog checkDialogView = null;
	/**
	 * Builds the check sheet once and dismisses it first on later calls. Its two options carry the
	 * status in their tags and go through the check0 and check1 branch of activityListener.
	 */
	private void popupCheckDialog() {
		try {
			if(checkDialogView == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				View view = layoutInflater.inflate(R.layout.common_task_check_opts_box, null);
				checkDialogView = new TransparentDialog(context, view);
			}else{
				checkDialogView.dismiss();
		    }
			
			checkDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			LinearLayout closePopup = (LinearLayout) checkDialogView.findViewById(R.id.closePopupInnerWrapper);
	        closePopup.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	checkDialogView.cancel();
	            }
	        });
	        
	        RelativeLayout check0 = (RelativeLayout) checkDialogView.findViewById(R.id.check0);
	        check0.setOnClickListener(activityListener);
	        RelativeLayout check1 = (RelativeLayout) checkDialogView.findViewById(R.id.check1);
	        check1.setOnClickListener(activityListener);
			checkDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
