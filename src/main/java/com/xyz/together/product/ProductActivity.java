/*
 * Shows one listing's detail page. It reads the item id from the launching intent, fetches the
 * item JSON on a background thread, and fills the header, cover slider, photo rows, HTML
 * description, prices, and the task, auction and timed-sale sections from it. Network calls run on
 * short-lived threads and hand their replies to Handler fields assigned in onCreate, whose
 * handleMessage methods do the view updates. The parsed reply is kept in the item field and shared
 * with the review, options and buy paths, which can only act on it after the first reply has
 * arrived. One click listener dispatches most buttons by view id, and a gesture detector pages the
 * cover slider.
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
import android.view.WindowManager;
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
import com.xyz.adapter.JsonColsProductListAdapter;
import com.xyz.adapter.JsonLinkListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutShopActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.buy.CheckOutActivity;
import com.xyz.together.globalcircle.CircleActivity;
import com.xyz.together.globalcircle.CircleListActivity;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends ActivityBase {
	/**
	 * Static, so the value is shared across instances; printProInfo measures the window only while
	 * this is still 0, so the first page opened sets it for later ones.
	 */
	private static int windowWidth;
	private final Context context = this;
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	/**
	 * Item id from the "pro_id" extra. It stays 0 when the extra is missing or not a number, and
	 * every request here sends it as item_id.
	 */
	private long proId = 0;
	/**
	 * Name of the review tab currently selected. It starts as "title" to match the tab the review
	 * dialog highlights when it is built, and setReviewData shows the counts of the review entry
	 * with this name.
	 */
	private String reviewField = "title", commentToDel = null;
	/**
	 * Sent to checkout as the quantity extra, as text.
	 */
	private int quantity = 1;
	public Dialog progressDialog;
	/**
	 * The Set fields keep the raw JSON of the "price" and "boundary_price" fields; the plain
	 * fields keep only the "p" value read from each object.
	 */
	private String priceLstSet = "", priceLst = "", boundaryPriceLstSet = "", boundaryPriceLst = "";
	/**
	 * Id of the user who posted the item, read from adder_id; it is null until printProInfo runs.
	 */
	private String posterId = null;
	private int forbidden = 0;
	private int commentStart = 0;
	private String productType = "", postTime = "";
	/**
	 * Read from post_time_status. For task items 0 marks the item as expired, which both the buy
	 * label and the buy click check.
	 */
	private int postTimeStatus = 0;
	private String checkTime = "";
	private int checkTimeStatus = 0;
	private String maxCount = "", supports = "";
	private String recharge = "", coverPhotos = null, proPhotos = null;
	String itemVideoUrl = null;
	private JSONObject item;
	JSONArray linksArr = null;
	String partCount = "0", earnCount = "0";
	int isAdderMember = 0;
	protected boolean faved = false, liked = false;
	/**
	 * onShelf is compared against LesConst.ITEM_OFF, ITEM_SUSPENDED and ITEM_REFUND_CHECKING. When
	 * showInfoBody is 1, a successful load reveals the scroll box and the bottom bar.
	 */
	int onShelf = 0, showInfoBody = 1;
	String itemCircles = null;
	/**
	 * Phase codes from the server for the auction and for the timed sale. 0 means not started and
	 * 2 means ended, as both the buy checks and the auction labels read them; 1 is the running
	 * auction phase.
	 */
	int beforeAfter = 0, timeBeforeAfter = 0;
	private String itemType;
	String timeBeforeAfterText = "";
	/**
	 * Last counts returned by the server. The fav and like handlers compare each new count with
	 * these to tell which way the toggle went.
	 */
	private int proFavCount;
	private int proLikeCount;
	/**
	 * Stock from the inventory field; the buy path blocks when it is 0 or less.
	 */
	private int proInventory;
	private int proCommentCount;
	private String proDetail;
	
	// topbar
	private ImageView backBtnView; // 返回按钮
	private TextView pageTitleView; // 页面标题
	private LinearLayout topBarRightView;
	private RelativeLayout searchBtnBoxView;
	private TextView topItemsTitleView; // 碰一下
	private ViewFlipper resultsBox4TopView; // 碰结果box
	private LinearLayout bchainAdResultsBoxView; // bchain广告根节点
	private ImageView bannerAd1View; // bchain广告图片
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private ScrollView scrollBoxView;
	private RelativeLayout proDetailContainerView;
	private ImageView posterPhotoView;
	private ImageView memberIconView;
	private TextView proPosterView, followBtnView;
	private TextView pointsView, levelView;
	private ImageView proHotTagView;
	private LinearLayout transactionNoticeBoxView;
	private TextView transactionNoticeView;
	private TextView proContactsTagView;
	private TextView proTitleView, proGuaranteeTagView, proPostTimeView, postTimeTraceView, partCountView, earnCountView, proCatsView;
	private TextView inventoryCountView, proInventoryView, bizTagView, shLocView, shNeighborView, shPricesView, proPricesOriView, proDeliveryFeeView, proLocHeaderView;
	private LinearLayout photosBigView, linkListView;
	private GridView photosThumbView;
	private WebView proTextView;
	private LinearLayout proTaskBoxView;
	private TextView taskPostTimeView, taskCheckTimeView, taskMaxCountView, taskSupportsView, taskPriceView, taskCopiesView, taskRechargeView;
	private LinearLayout proAuctionBoxView;
	private TextView beginsDateTextView, beginsTimeTextView, endsDateTextView, endsTimeTextView, stepPriceTextView;
	private LinearLayout proTimeBoxView;
	private TextView timeBeginsDateTextView, timeBeginsTimeTextView, timeEndsDateTextView, timeEndsTimeTextView;
	private FrameLayout proPhotosBoxView;
	private ViewFlipper itemPhotosFlipperView;
	private TextView photoCounterView;
	private FrameLayout videoItemBoxView;
	private ImageView videoItemView;
	private LinearLayout proContactsBoxView;
	private LinearLayout proFooterView;
	private LinearLayout bottomResultsBoxView;
	private TextView bottomResultsBoxTitleView;
	private LinearLayout tradeReasonBoxView;
	private TextView tradeReasonDescView;
	private LinearLayout recommendBoxView;
	private TextView recommendDescView;
	private LinearLayout middleAdResultsBoxView;
	private LinearLayout proTagsBoxView;
	private TextView proReadsCountView, proLikesCountView;
	private TextView commentsCountsVIew;
	private LinearLayout likesBoxView;
	private TextView proLikeBtnView, proFlagView;
	private RelativeLayout botBarBoxView;
	private LinearLayout writeReviewBoxView;
	private ImageView writeReviewIconView;
	private TextView writeReviewTextView;
	private LinearLayout favItemBoxView, shareItemBoxView, msgBoxView, interactionBoxView, buyBoxView;
	private ImageView favIconView;
	private TextView favTextView, buyNowView;
	private LinearLayout auctionInfoBoxView;
	private TextView auctionInfoHeaderView;
	private TextView auctionInfoTextView;
	private LinearLayout auctionBoxView;
	private TextView auctionNowView;
	
	private CommonDialog flagDialogView; // 投诉弹框
	private CommonDialog weixinQqCopyDoneDialogView;
	
	private GestureDetector gDetector = null;
	/**
	 * Index of the slide shown in the cover flipper. MyGestureDetector moves it on flings and
	 * reads it to choose what a tap opens.
	 */
	private int pos = 0;
	
	private TransparentDialog barginDialogView, reviewDialogView;
	private CommonDialog sendMsgDialogView;

	/**
	 * Each handler receives the message a worker thread built with MsgWrapper.wrap and updates the
	 * views. The fields are assigned in onCreate.
	 */
	private Handler followHandler, msgHandler, postReportDataHandler, postReviewDataHandler, replyRechargeHandler;
	
	/**
	 * Single listener for the page, its dialogs and the adapter rows. It compares the clicked
	 * view's id with each branch in order and runs the first match. Branches compare against the
	 * ids of view fields such as followBtnView and shareItemBoxView, so those fields must be
	 * assigned before any click; onCreate does this. Ids shared between layouts, such as
	 * R.id.msgBox in the options dialog, land on the same branch as the page view with that id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (backBtnView.getId() == v.getId()) {
				back();
			} else if (R.id.seeAllPosts == v.getId()) {
				// The tag on this view holds the user id to open, so the view needs a tag.
				String user_id_ = v.getTag().toString();
				Bundle b = new Bundle();
				b.putString("user_id", user_id_);
				Intent i = new Intent(context, UserHomeActivity.class);
				i.putExtras(b);
				startActivity(i);
			} else if (followBtnView.getId() == v.getId()) {
				// Following needs a login; without one the login window is shown and nothing is
				// sent.
				if (AppConst.userState.isLoggedIn()) {
					followUser();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.contactItemPoster == v.getId()) {
				// Opens the interaction screen for the poster; posterId is only known after
				// printProInfo has run.
				if (AppConst.userState.isLoggedIn()) {
					Bundle b = new Bundle();
					b.putString("user_id", posterId);

					Intent i = new Intent(context, MyInteractionItemActivity.class);
					i.putExtras(b);
					startActivity(i);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.cancelBtn == v.getId()) {
				if (sendMsgDialogView != null)
					sendMsgDialogView.dismiss();
			} else if (R.id.finishBtn == v.getId()) {
				sendMsg();
			} else if (searchBtnBoxView.getId() == v.getId()) {
				Intent i = new Intent(context, SearchHintActivity.class);
				startActivity(i);
			} else if (shareItemBoxView.getId() == v.getId() || R.id.shareBtn == v.getId()) {
				// Fills the share fields that shareProduct reads: the item id, the title text on
				// screen, the interaction type, and a description built from the title, price
				// label, money sign, p price, app name and the item's site address. Example: title
				// "Lamp" with priceLst "20" gives "Lamp", the price label, the money sign and "20
				// - ", followed by the app name and the address.
				itemId = "" + proId;
				title = proTitleView.getText().toString();
				itemTypeShare = AppConst.INTERACTION_PRODUCT;
				String item_url = LesConst.WEBSITE_ROOT + "products/" + proId;
				description = title + " " + getString(R.string.price) + context.getResources().getString(R.string.money_rmb) + priceLst + " - " + getString(R.string.app_name) + " - " + item_url;
				// The first entry of the photos array becomes the share image. On a parse failure
				// imageUrl keeps whatever the photo lists set while loading.
				if (!Utils.isNullOrEmpty(proPhotos)) {
					try {
						JSONArray arr = new JSONArray(proPhotos);
						if (arr.length() > 0)
							imageUrl = arr.getJSONObject(0).getString("url");
					} catch (JSONException e) {
					}
				}

				shareProduct();
			} else if (writeReviewBoxView.getId() == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The review dialog is built once and kept. Later clicks only refresh its
					// counts and show it again.
					if (reviewDialogView == null) {
						View view = LayoutInflater.from(context).inflate(R.layout.review_window, null);
						// 实例化自定义对话框
						reviewDialogView = new TransparentDialog(context, view);
						TextView titleTab = (TextView) reviewDialogView.findViewById(R.id.titleTab);
						titleTab.setOnClickListener(activityListener);
						titleTab.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_on));
						titleTab.setTextColor(getResources().getColor(R.color.black));
						titleTab.getPaint().setFakeBoldText(true); // 加粗
						TextView descTab = (TextView) reviewDialogView.findViewById(R.id.descTab);
						descTab.setOnClickListener(activityListener);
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
						TextView priceNotice = (TextView) reviewDialogView.findViewById(R.id.priceNotice);

						// A tab and its preview are hidden when the item has no value for that
						// field; for photos, an empty JSON array also counts as no value.
						// getString throws on a missing key, which skips the remaining checks and
						// leaves those tabs visible.
						if (item != null) {
							try {
								String title = item.getString("title");
								if (Utils.isNullOrEmpty(title)) {
									titleTab.setVisibility(View.GONE);
									titleNotice.setVisibility(View.GONE);
								} else {
									titleNotice.setText(title);
								}

								String desc = item.getString("desc");
								if (Utils.isNullOrEmpty(desc)) {
									descTab.setVisibility(View.GONE);
									descNotice.setVisibility(View.GONE);
								} else {
									descNotice.setText(desc);
								}

								String price = item.getString("price");
								if (Utils.isNullOrEmpty(price)) {
									priceTab.setVisibility(View.GONE);
									priceNotice.setVisibility(View.GONE);
								} else {
									priceNotice.setText(Utils.parsePrices(price));
								}

								String videoUrl = item.getString("video_url");
								if (Utils.isNullOrEmpty(videoUrl)) {
									videoTab.setVisibility(View.GONE);
									videoItemBoxNotice.setVisibility(View.GONE);
								} else {
									try {
										Glide.with(context).load(videoUrl).into(videoItemNotice);
									} catch (Exception e) {
									}
								}

								String photos = item.getString("photos");
								if (Utils.isNullOrEmpty(photos)) {
									picTab.setVisibility(View.GONE);
									photosGridNotice.setVisibility(View.GONE);
								} else {
									JSONArray photosArr_ = new JSONArray(photos);
									if (photosArr_.length() == 0) {
										picTab.setVisibility(View.GONE);
										photosGridNotice.setVisibility(View.GONE);
									} else {
										photosGridNotice.setAdapter(new GridImageAdapter(context, R.layout.grid_image_item, photosArr_, activityListener));
									}
								}
							} catch (Exception e) {
							}
						}
						TextView goodOne = (TextView) reviewDialogView.findViewById(R.id.goodOne);
						goodOne.setOnClickListener(activityListener);
						TextView normalOne = (TextView) reviewDialogView.findViewById(R.id.normalOne);
						normalOne.setOnClickListener(activityListener);
						TextView badOne = (TextView) reviewDialogView.findViewById(R.id.badOne);
						badOne.setOnClickListener(activityListener);
						ImageView closePopupView = (ImageView) reviewDialogView.findViewById(R.id.closePopup);
						closePopupView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								reviewDialogView.cancel();
							}
						});
					}

					// Reviews come from the cached item, so the buttons show the counts last
					// returned by the server, including the ones that postReviewDataHandler merged
					// in.
					JSONArray reviewsArr = null;
					if (item != null) {
						try {
							reviewsArr = item.getJSONArray("reviews");
						} catch (Exception e) {
						}
					}
					setReviewData(reviewsArr);

					reviewDialogView.getWindow().setWindowAnimations(R.style.share_animation);
					reviewDialogView.show();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.titleTab == v.getId() || R.id.descTab == v.getId() || R.id.picTab == v.getId() || R.id.videoTab == v.getId() || R.id.priceTab == v.getId()) {
				reviewField = (String) v.getTag();

				// Every child of reviewTabs is cast to TextView, so that container must hold only
				// text tabs.
				LinearLayout reviewTabs = (LinearLayout) reviewDialogView.findViewById(R.id.reviewTabs);
				int childs = reviewTabs.getChildCount();
				for (int i = 0; i < childs; i++) {
					TextView tab_ = (TextView) reviewTabs.getChildAt(i);
					if (reviewField.equals(tab_.getTag())) {
						tab_.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_on));
						tab_.setTextColor(getResources().getColor(R.color.black));
						tab_.getPaint().setFakeBoldText(true); // 加粗
					} else {
						tab_.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_off));
						tab_.setTextColor(getResources().getColor(R.color.middle_grey));
						tab_.getPaint().setFakeBoldText(false);
					}
				}

				LinearLayout noticeBox = (LinearLayout) reviewDialogView.findViewById(R.id.noticeBox);
				int childsN = noticeBox.getChildCount();
				for (int i = 0; i < childsN; i++) {
					View child_ = noticeBox.getChildAt(i);
					if (reviewField.equals(child_.getTag())) {
						child_.setVisibility(View.VISIBLE);
					} else {
						child_.setVisibility(View.GONE);
					}
				}

				JSONArray reviewsArr = null;
				if (item != null) {
					try {
						reviewsArr = item.getJSONArray("reviews");
					} catch (Exception e) {
					}
				}
				setReviewData(reviewsArr);
			} else if (R.id.goodOne == v.getId() || R.id.normalOne == v.getId() || R.id.badOne == v.getId()) {
				String review = (String) v.getTag();

				submitReviewData(review);
			} else if (favItemBoxView.getId() == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					favItem();
				} else {
					popupLoginWindow(null);
				}
			} else if (likesBoxView.getId() == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					likeItem();
				} else {
					popupLoginWindow(null);
				}
			} else if (bannerAd1View.getId() == v.getId()) { // top Ad
				Intent i = new Intent(context, AboutShopActivity.class);
				startActivity(i);
			} else if (R.id.contactSeller == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle b = new Bundle();
					b.putString("user_id", posterId);

					Intent i = new Intent(context, MyInteractionItemActivity.class);
					i.putExtras(b);
					startActivity(i);
				} else {
					popupLoginWindow(null);
				}
			} else if (interactionBoxView.getId() == v.getId()) {
				showSingleJsonItemOpts();
			} else if (R.id.optOfferBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					if (singleItemOptsDialogView != null)
						singleItemOptsDialogView.cancel();
					if (item != null)
						popupItemOfferDialog(item);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.optCheckBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					if (singleItemOptsDialogView != null)
						singleItemOptsDialogView.cancel();
					if (item != null)
						popupItemCheckDialog(item);
				} else {
					popupLoginWindow(null);
				}
			} else if (msgBoxView.getId() == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle b = new Bundle();
					b.putString("user_id", posterId);

					Intent i = new Intent(context, MyInteractionItemActivity.class);
					i.putExtras(b);
					startActivity(i);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.postSimilarBox == v.getId()) {
					 if (AppConst.userState.isLoggedIn()) {
						 if (item == null) {
							 Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
						 } else {
							 try {
								 AppConst.proEditState.clear();
								 AppConst.proEditState.setProductType(AppConst.DIGITAL);
								 String cat_ids_ = item.getString("cat_ids");
								 String cats = item.getString("cats");
								 String tags = item.getString("tags");
								 AppConst.proEditState.setCats(cat_ids_);
								 AppConst.proEditState.setCatsName(cats);
								 AppConst.proEditState.setTags(tags);
								 goToProductCreate(item);
							 } catch (Exception e) {
								 Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
							 }
						 }
					 } else {
						 popupLoginWindow(null);
					 }
				 } else if (R.id.reportBox == v.getId()) {
					 if (AppConst.userState.isLoggedIn()) {
						 popupFlagDialog();
					 } else {
						 popupLoginWindow(null);
					 }
				 } else if (R.id.submitInteractionBtn == v.getId()) {
					 if (AppConst.userState.isLoggedIn()) {
						 try {
							 EditText inputView = (EditText) singleItemInteractionsDialogView.findViewById(R.id.msgInp);
							 String v_ = inputView.getText().toString().trim();
							 if (Utils.isNullOrEmpty(v_)) {
								 Toast.makeText(context, getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
							 } else {
								 // The message goes to the poster as the notification user, typed
								 // as a product interaction message.
								 String item_id_ = "" + proId;
								 String item_type_ = AppConst.INTERACTION_PRODUCT;
								 String notification_user_id_ = posterId;

								 Map<String, String> params_ = new HashMap<String, String>();
								 params_.put("item_id", item_id_);
								 params_.put("item_type", item_type_);
								 params_.put("detail", v_);
								 params_.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
								 params_.put("notification_user_id", notification_user_id_);

								 postSingleInteractionData(params_);
								 inputView.setText("");
							 }
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
					 } else {
						 popupLoginWindow(null);
					 }
				 } else if (buyBoxView.getId() == v.getId() || R.id.auctionBox == v.getId()) {
					 if (AppConst.userState.isLoggedIn()) {
						 if (onShelf == LesConst.ITEM_OFF) {
							 Toast.makeText(context, getString(R.string.info_off_shelf), Toast.LENGTH_LONG).show();
						 } else if (onShelf == LesConst.ITEM_SUSPENDED) {
							 Toast.makeText(context, getString(R.string.info_suspended_shelf), Toast.LENGTH_LONG).show();
						 } else if (onShelf == LesConst.ITEM_REFUND_CHECKING) {
							 Toast.makeText(context, getString(R.string.info_refund_shelf), Toast.LENGTH_LONG).show();
						 } else if (AppConst.TASK.equalsIgnoreCase(productType) && postTimeStatus == 0) {
							 Toast.makeText(context, getString(R.string.info_expired), Toast.LENGTH_LONG).show();
						 } else if (AppConst.userState.getUserId() == Utils.toLongValue(posterId)) {
							 popupConfirmWindow(getResources().getString(R.string.cannot_buy_self));
						 } else if (proInventory <= 0) {
							 Toast.makeText(context, getString(R.string.inventory_tag0), Toast.LENGTH_LONG).show();
						 } else if ("auction".equals(itemType) && beforeAfter == 0) { // 拍卖
							 Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
						 } else if ("auction".equals(itemType) && beforeAfter == 2) {
							 Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
						 } else if (proTimeBoxView.getVisibility() == View.VISIBLE && timeBeforeAfter == 0) { // 限时抢购
							 Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
						 } else if (proTimeBoxView.getVisibility() == View.VISIBLE && timeBeforeAfter == 2) {
							 Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
						 } else {
							 Bundle b = new Bundle();
							 b.putString("pro_id", "" + proId);
							 b.putString("inventory", "" + proInventory);
							 b.putString("quantity", "" + quantity);
							 b.putString("price", priceLst);

							 Intent i = new Intent(context, CheckOutActivity.class);
							 i.putExtras(b);
							 startActivity(i);
						 }
					 } else {
						 popupLoginWindow(null);
					 }
				 } else if (posterPhotoView.getId() == v.getId() || proPosterView.getId() == v.getId() || R.id.adderPhoto == v.getId() || R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
					 String user_id_ = v.getTag().toString();
					 Bundle b = new Bundle();
					 b.putString("user_id", user_id_);
					 Intent i = new Intent(context, UserHomeActivity.class);
					 i.putExtras(b);
					 startActivity(i);
				 } else if (R.id.favsIcon == v.getId() ||
						 R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
					 if (AppConst.userState.isLoggedIn()) {
						 // Row icons carry a tag of "on" or "off" followed by the item id;
						 // removing both words leaves the id. The count and the icon flip locally
						 // before the request is sent. For example, tag "on42" with count 7
						 // becomes "off42" with count 6, and favPro gets "42".
						 String sTag = v.getTag().toString();
						 String sTagId = sTag.replace("on", "").replace("off", "");
						 // The count view id differs between single rows and the two column cells,
						 // so each id is tried in turn inside the icon's parent.
						 TextView countView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount);
						 if (countView == null)
							 countView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount0);
						 if (countView == null)
							 countView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount1);
						 String countText_ = countView.getText().toString();
						 int count_ = Utils.toIntValue(countText_);
						 if (sTag.startsWith("on")) {
							 count_ = count_ - 1;
							 countView.setText("" + count_);
							 ImageView likeIcon = (((ImageView) v));
							 likeIcon.setImageResource(R.drawable.ilike_off);
							 likeIcon.setTag("off" + sTagId);
							 countView.setTextColor(context.getResources().getColor(R.color.middle_grey));
						 } else {
							 count_ = count_ + 1;
							 countView.setText("" + count_);
							 ImageView likeIcon = (((ImageView) v));
							 likeIcon.setImageResource(R.drawable.ilike_on);
							 likeIcon.setTag("on" + sTagId);
							 countView.setTextColor(context.getResources().getColor(R.color.red_letter));
						 }

						 favPro(sTagId);
					 } else {
						 popupLoginWindow(null);
					 }
				 } else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
					 JSONObject json = (JSONObject) v.getTag();
					 goToProduct(json);
				 } else if (R.id.adItem == v.getId()) {
					 String url_ = (String) v.getTag();
					 if (Utils.isNullOrEmpty(url_)) {
						 return;
					 } else {
						 Uri uri = Uri.parse(url_);
						 Intent intent = new Intent();
						 intent.setAction("android.intent.action.VIEW");
						 intent.setData(uri);
						 startActivity(intent);
					 }
				 } else if (R.id.itemText == v.getId()) {
					 String url_ = (String) v.getTag();
					 if (Utils.isNullOrEmpty(url_)) {
						 return;
					 } else {
						 try {
							 Uri uri = Uri.parse(url_);
							 Intent intent = new Intent();
							 intent.setAction("android.intent.action.VIEW");
							 intent.setData(uri);
							 startActivity(intent);
						 } catch (Exception e) {
							 ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							 cmb.setPrimaryClip(ClipData.newPlainText("Label", url_));
							 popupConfirmWindow(getString(R.string.link_copied));
						 }
					 }
				 } else if (refreshBtnView.getId() == v.getId()) {
					 Bundle bun = new Bundle();
					 bun.putString("pro_id", "" + proId);
					 Intent intent = new Intent(context, ProductActivity.class);
					 intent.putExtras(bun);
					 startActivity(intent);
				 } else if (proGuaranteeTagView.getId() == v.getId()) {
					 popupGuaranteeComfirmDialog();
				 } else if (R.id.itemPhoto == v.getId() || R.id.child_image == v.getId()) {
					 // Big photos carry their index as a "pos" string set in listProPhotos. Grid
					 // thumbnails hold the photos after the first TOP_5, so their index is shifted
					 // by TOP_5: the thumbnail with pos 2 opens the gallery at TOP_5 + 2. A
					 // missing or bad pos starts the gallery at 0.
					 JSONObject json = (JSONObject) v.getTag();
					 int startPos0 = 0;
					 if (json.has("pos")) {
						 try {
							 String pos_ = json.getString("pos");
							 startPos0 = Utils.toIntValue(pos_, 0);
						 } catch (Exception e) {
						 }
					 }
					 if (R.id.child_image == v.getId()) {
						 startPos0 = startPos0 + AppConst.TOP_5;
					 }

					 Bundle b = new Bundle();
					 b.putString("pro_id", "" + proId);
					 b.putString("start", "" + startPos0);
					 b.putString("entry_type", AppConst.DETAILS);

					 Intent i = new Intent(context, ProductPhotoGalleryActivity.class);
					 i.putExtras(b);
					 startActivity(i);
				 }
		}
	};

	/**
	 * Opens the system share chooser with plain text: a fixed prefix, the title on screen and the
	 * item's site address. The same text goes into the body, sms_body and Kdescription extras,
	 * with the title as subject. A failure to start the chooser is only logged.
	 */
	private void shareTo(Drawable drawable) {
		String title = proTitleView.getText().toString();
		String item_url = LesConst.WEBSITE_ROOT + "products/" + proId;
		String msgText = "「好搭人交易推荐」" + title + " " + item_url;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra("android.intent.extra.SUBJECT", title);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		intent.putExtra("sms_body", msgText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", msgText);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is built from the first inflated layout and reused afterwards; each call resets
	 * its text and button listener before showing it.
	 */
	private void popupTextCopyDoneDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if (weixinQqCopyDoneDialogView == null) {
			weixinQqCopyDoneDialogView = new CommonDialog(context, view);
		}

		TextView tipText = (TextView) weixinQqCopyDoneDialogView.findViewById(R.id.tipText);
		tipText.setText(getResources().getString(R.string.weixin_qq_copy_done));

		TextView confirmDialogBtn = (TextView) weixinQqCopyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		confirmDialogBtn.setText(getResources().getString(R.string.iknow));
		confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weixinQqCopyDoneDialogView.cancel();
			}
		});

		weixinQqCopyDoneDialogView.show();
	}

	/**
	 * Blocking request for the top items, limited by LesConst.TOP_5, so it must run off the main
	 * thread. The reply goes to promotionsHandler, which calls parseAppPromotions only when the
	 * code is LesConst.YES.
	 */
	protected void loadAppPromotions() {
		try {
			String rtnStr = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(rtnStr, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler promotionsHandler;

	/**
	 * Reads the "rl" list from the reply, turns each entry into a row view with
	 * JsonRowProductListAdapter, and adds it to the top flipper, which then rotates through the
	 * rows. An empty list leaves the flipper as it was. A parse error is only logged, and by then
	 * the flipper has already been made visible.
	 */
	private void parseAppPromotions(Bundle bData) {
		String promotions = bData.getString("rl");
		if (!Utils.isNullOrEmpty(promotions)) {
			resultsBox4TopView.setVisibility(View.VISIBLE);

			try {
				JSONArray arr_ = new JSONArray(promotions);
				// resultsBox4Top
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, arr_, false, true);
				adapter.addViews();
				List<View> cols = adapter.getItems();
				if (cols != null && cols.size() > 0) {
					for (int i = 0; i < cols.size(); i++) {
						View tempView4Insert = cols.get(i);
						resultsBox4TopView.addView(tempView4Insert);
					}

				}
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocking request for the items related to proId. PullThread calls it after the item reply
	 * has been sent, so related items load after the item itself.
	 */
	protected void loadRelItems() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", "" + proId);

			String relItemsS_ = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/item/relatives");

			Message msg = new Message();
			MsgWrapper.wrap(relItemsS_, msg);
			relItemsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler relItemsHandler;

	/**
	 * Builds two-column rows from the "rrl" array and appends them to the bottom box.
	 * activityListener handles clicks on the cells and their like icons. Rows are appended rather
	 * than replaced, so each call adds more.
	 */
	private void parseRelItems(Bundle bData) {
		String rrl = bData.getString("rrl");

		if (!Utils.isNullOrEmpty(rrl)) {
			try {
				JSONArray relItems = new JSONArray(rrl);
				int size = relItems.length();

				JsonColsProductListAdapter cols_ = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, relItems, activityListener, rootActivityListener);
				cols_.addViews();
				List<View> cols = cols_.getItems();
				if (cols != null && cols.size() > 0) {
					for (int i = 0; i < cols.size(); i++) {
						View tempView4Insert = cols.get(i);
						bottomResultsBoxView.addView(tempView4Insert);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the id, sets up the share clients, binds views and listeners, then assigns the
	 * handlers. respHandler is assigned before PullThread starts because the thread sends to it as
	 * soon as the item request returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);

		// initiations
		Intent intent_ = this.getIntent();
		if (intent_ != null) {
			// The id arrives as a string extra; a missing or non-numeric value yields 0.
			proId = Utils.toLongValue(intent_.getStringExtra("pro_id"), 0);
		}
		// add to weixin api
		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));

		// sina
		mShareType = getIntent().getIntExtra("key_share_type", 1);
		AuthInfo authInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "https://www.shop-site.example/login", "email," + "direct_messages_read," + "direct_messages_write," + "friendships_groups_read," + "friendships_groups_write," + "statuses_to_me_read," + "follow_app_official_microblog," + "invitation_write");
		mWBAPI = WBAPIFactory.createWBAPI(this);
		mWBAPI.registerApp(this, authInfo);

		// qq
		mQQAuth = QQAuth.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
		mQQShare = new QQShare(this, mQQAuth.getQQToken());

		backBtnView = (ImageView) findViewById(R.id.backBtn); // 返回按钮
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle); // 页面标题
		pageTitleView.setOnClickListener(activityListener);
		topBarRightView = (LinearLayout) findViewById(R.id.topBarRight);
		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle); // 碰一下
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top); // 碰结果box
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox); // bchain广告根节点
		bannerAd1View = (ImageView) findViewById(R.id.bannerAd1); // bchain广告图片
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
		pointsView = (TextView) findViewById(R.id.points);
		levelView = (TextView) findViewById(R.id.level);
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
		proPostTimeView = (TextView) findViewById(R.id.itemPostTime);
		inventoryCountView = (TextView) findViewById(R.id.inventoryCount);
		partCountView = (TextView) findViewById(R.id.partCount);
		earnCountView = (TextView) findViewById(R.id.earnCount);
		proLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
		shLocView = (TextView) findViewById(R.id.itemLoc);
		shNeighborView = (TextView) findViewById(R.id.itemNeighbor);
		shPricesView = (TextView) findViewById(R.id.proPrices);
		proPricesOriView = (TextView) findViewById(R.id.proPricesOri);
		// The original price is drawn struck through so it reads as the price before the discount.
		proPricesOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		proCatsView = (TextView) findViewById(R.id.itemCats);
		proDeliveryFeeView = (TextView) findViewById(R.id.proDeliveryFee);
		proInventoryView = (TextView) findViewById(R.id.itemInventory);
		bizTagView = (TextView) findViewById(R.id.bizTag);
		postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);
		photosBigView = (LinearLayout) findViewById(R.id.photosBig);
		photosThumbView = (GridView) findViewById(R.id.photosThumb);
		proTextView = (WebView) findViewById(R.id.proText);
		proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		proTaskBoxView = (LinearLayout) findViewById(R.id.proTaskBox);
		taskPostTimeView = (TextView) findViewById(R.id.taskPostTime);
		taskCheckTimeView = (TextView) findViewById(R.id.taskCheckTime);
		taskMaxCountView = (TextView) findViewById(R.id.taskMaxCount);
		taskSupportsView = (TextView) findViewById(R.id.taskSupports);
		taskPriceView = (TextView) findViewById(R.id.taskPrice);
		taskCopiesView = (TextView) findViewById(R.id.taskCopies);
		taskRechargeView = (TextView) findViewById(R.id.taskRecharge);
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
		recommendBoxView = (LinearLayout) findViewById(R.id.recommendBox);
		tradeReasonBoxView = (LinearLayout) findViewById(R.id.tradeReasonBox);
		tradeReasonDescView = (TextView) findViewById(R.id.tradeReasonDesc);
		recommendDescView = (TextView) findViewById(R.id.recommendDesc);
		proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
		itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
		photoCounterView = (TextView) findViewById(R.id.photoCounter);
		// The detector feeds MyGestureDetector, which pages the cover flipper. Touch events reach
		// it through dispatchTouchEvent and onTouchEvent.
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

		// followHandler =>
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						String follow = bData.getString("followed");
						int followI = Utils.toIntValue(follow, 0);
						if (followI == 1) {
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

		// respHandler =>
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					topBarRightView.setVisibility(View.VISIBLE);

					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						forbidden = Utils.toIntValue(bData.getString("forbidden"), 0);

						// An empty item_info that comes with a success code is treated as a
						// connection failure.
						String j = bData.getString("item_info");
						if (Utils.isNullOrEmpty(j)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						} else {
							try {
								item = new JSONObject(j);

								// parse photos
								setVideo();

								if (item.has("cover_photos")) {
									coverPhotos = item.getString("cover_photos");
									listCoverPhotos(coverPhotos);
								}
								if (item.has("photos")) {
									proPhotos = item.getString("photos");
									listProPhotos(proPhotos);
								}

								// check if faved
								String favedS = item.getString("faved");
								int fav = Utils.toIntValue(favedS, 0);
								if (fav == 1) {
									faved = true;
								}

								// check if liked
								String likedS = item.getString("liked");
								int like = Utils.toIntValue(likedS, 0);
								if (like == 1) {
									liked = true;
								}

								// setPhotoCounter runs after both photo lists, so it uses the
								// final slide count.
								printProInfo();
								setPhotoCounter();

								Utils.isNullOrEmpty(item.getString("post_date_passed"));

								// set focus
								if (showInfoBody == 1) { // 进入详情页面
									scrollBoxView.setVisibility(View.VISIBLE);
									scrollBoxView.smoothScrollTo(0, 0);
									scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
									botBarBoxView.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
							}
						}
					} else {
						String error404 = bData.getString(LesConst.ERROR_404);
						String errorMsg = bData.getString(LesConst.ERROR_MSG);
						if (!Utils.isNullOrEmpty(errorMsg)) {
							if (LesConst.MEMBER_ONLY.equals(errorMsg)) {
								popupJoinCircleComfirmDialog();
							} else {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(errorMsg);
							}
						} else if (!Utils.isNullOrEmpty(error404)) { // 404
							Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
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

		// Starts the item request, followed by the related-items request, on one background
		// thread.
		new PullThread().start();

		// promotionsHandler =>
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						parseAppPromotions(bData);
					}
				} catch (Exception e) {
				}
			}
		};
		
		// relItemsHandler =>
		relItemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						parseRelItems(bData);
					}
				} catch (Exception e) {
				}
			}
		};

		// favItemHandler =>
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						String favCount = bData.getString("fav_count");
						int favCountI = Utils.toIntValue(favCount);
						if (favCountI >= proFavCount) {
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
						proFavCount = Utils.toIntValue(favCountI);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// post Single Interaction Handler
		singlePostInteractionHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						if (singleItemInteractionsDialogView != null) {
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

		// likeItemHandler =>
		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						String likeCount = bData.getString("like_count");
						int likeCountI = Utils.toIntValue(likeCount);

						proLikesCountView.setText("" + likeCountI);
						if (likeCountI <= proLikeCount) {
							proLikeBtnView.setText(getResources().getString(R.string.like));
						} else {
							proLikeBtnView.setText(getResources().getString(R.string.liked));
						}
						proLikeCount = Utils.toIntValue(likeCountI);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// msgHandler =>
		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					if (what == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// postReportDataHandler =>
		postReportDataHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					if (what == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					} else {
						Bundle bData = msg.getData();
						String errorTip = bData.getString(LesConst.SUBMIT);
						Toast.makeText(context, errorTip, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// postReviewDataHandler =>
		postReviewDataHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bData = msg.getData();
					if (what == LesConst.YES) {
						String reviews = bData.getString("reviews");

						try {
							JSONArray reviewsArr = new JSONArray(reviews);
							if (item != null)
								item.put("reviews", reviewsArr);
							setReviewData(reviewsArr);
						} catch (Exception e) {
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Blocking request for the item by proId; the reply is wrapped into the caller's message. An
	 * exception is only logged, and the message goes out unfilled.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", "" + proId);
			String rtnS_ = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/item");
			MsgWrapper.wrap(rtnS_, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the item request and then the related-items request on one background thread.
	 * Looper.prepare gives the thread a looper for code that needs one. Calling quit before loop
	 * makes loop return at once, so the thread ends.
	 */
	class PullThread extends Thread {
		public PullThread() {
		}

		@Override
		public void run() {
			Looper.prepare();

			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
			
			loadRelItems();

			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Fills every detail section from the cached item. All reads share one try block, and
	 * getString throws on a missing key. A missing field therefore stops the fill at that point
	 * and shows the exception text in a toast, while the fields above it stay filled. It touches
	 * views, so it must run on the main thread, as it does when respHandler calls it.
	 */
	private void printProInfo() {
		try {
			String title = item.getString("title");
			proTitleView.setText(title);
			
			try {
				JSONArray reviewsArr = item.getJSONArray("reviews");
				if (reviewsArr != null) {
					for (int i = 0; i < reviewsArr.length(); i++) {
						JSONObject elem = reviewsArr.getJSONObject(i);
						if (elem.has("stats_review"))
							Utils.toIntValue(elem.getString("stats_review"));
					}
				}
			} catch (Exception e) {
			}
			
			// add_time
			String add_time = item.getString("add_time");
			proPostTimeView.setText(add_time + " 发布");

			// poster
			posterId = item.getString("adder_id");
			String poster = item.getString("adder_name");
			String posterPhotoUrl = item.getString("adder_avatar");
			proPosterView.setText(poster);
			proPosterView.setTag(posterId);
			if (!Utils.isNullOrEmpty(posterPhotoUrl)) {
				try {
					Glide.with(context).load(posterPhotoUrl).into(posterPhotoView);
				} catch (Exception e) {
				}
			}
			posterPhotoView.setTag(posterId);

			// points
			String points = "0";
			if (item.has("adder_points"))
				points = item.getString("adder_points");

			pointsView.setText(points);

			// level
			String level = "Lv1";
			if (item.has("adder_level"))
				level = item.getString("adder_level");

			levelView.setText(level);

			// description
			if (windowWidth == 0)
				windowWidth = Utils.getWindowWidth(this);

			// Each link found in the description is replaced by its formatted form; CSS is added
			// afterwards, and then the HTML is loaded.
			proDetail = item.getString("desc");
			List<String> linkList = Utils.parseUrlLink(proDetail);
			if (linkList != null && linkList.size() > 0){
				for (String link : linkList) {
					proDetail = proDetail.replace(link, Utils.formatUrlLink(link));
				}
			}
			
			if (item.has("adder_member")) {
				String adder_member = item.getString("adder_member");
				isAdderMember = Utils.toIntValue(adder_member);
			}
			if (isAdderMember == 1)
				memberIconView.setVisibility(View.VISIBLE);

    		proDetail = Utils.addCss(proDetail);
    		// The HTML loads with the site root as its base URL, so relative paths resolve against
    		// it. The script that WebViewClientMonitor injects calls the JavaScript object named
    		// imagelistener when an image is tapped.
    		initCommonWebView(proTextView, windowWidth);
            proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);

            proTextView.addJavascriptInterface(new JavascriptInterface(this, "" + proId, proDetail), "imagelistener" );
            proTextView.setWebViewClient(new WebViewClientMonitor());

            // product tags
			String cats = item.getString("cats").trim();
			if (!Utils.isNullOrEmpty(cats)) {
				addItemTags(cats);
			}

			String tags = item.getString("tags");
			if (!Utils.isNullOrEmpty(tags)) {
				addItemTags(tags);
			}

			String views_count = item.getString("views_count");
			proReadsCountView.setText(views_count);

			if (liked) {
				proLikeBtnView.setText(getString(R.string.liked));
			}
			String likes_count = item.getString("likes_count");

			proLikeCount = Utils.toIntValue(likes_count);
			proLikesCountView.setText("" + proLikeCount);

			if (faved) {
				favIconView.setImageResource(R.drawable.ilike_on);
				favTextView.setText(getResources().getString(R.string.faved));
				favTextView.setTextColor(getResources().getColor(R.color.app_color));
			}
			String favs_count = item.getString("favs_count");

			proFavCount = Utils.toIntValue(favs_count);

			// proFooter
			proFooterView.setVisibility(View.VISIBLE);

			// priceLstSet
			priceLstSet = item.getString("price").trim();
			if (!Utils.isNullOrEmpty(priceLstSet)) {
				JSONObject jj = new JSONObject(priceLstSet);
				priceLst = jj.getString("p");

				shPricesView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
				shPricesView.setVisibility(View.VISIBLE);
			}

			String recommendDesc = item.getString("recommend_desc");
			recommendDesc = recommendDesc.trim();
			if (!Utils.isNullOrEmpty(recommendDesc)) {
				recommendBoxView.setVisibility(View.VISIBLE);
				recommendDescView.setText(Utils.decodeUTF8(recommendDesc));
			}

			String tradeReasonDesc = item.getString("trade_reason_desc");
			tradeReasonDesc = tradeReasonDesc.trim();
			if (!Utils.isNullOrEmpty(tradeReasonDesc)) {
				tradeReasonBoxView.setVisibility(View.VISIBLE);
				tradeReasonDescView.setText(Utils.decodeUTF8(tradeReasonDesc));
			}

			// on_shelf sets the state that the buy label below and the buy click both check.
			String onShelfS = item.getString("on_shelf");
			onShelf = Utils.toIntValue(onShelfS);

			Utils.isNullOrEmpty(item.getString("guaranteeAmount").trim());

			// priceLstOri
			String priceLstOriStr = item.getString("price_ori");
			priceLstOriStr = priceLstOriStr.trim();
			if (!Utils.isNullOrEmpty(priceLstOriStr)) {
				proPricesOriView.setText(getResources().getString(R.string.money_rmb) + priceLstOriStr);
				proPricesOriView.setVisibility(View.VISIBLE);
			}

			String proInventoryS = item.getString("inventory");
			proInventory = Utils.toIntValue(proInventoryS);
			String deliveryFee = item.getString("deliveryFee");
			if (item.has("part_count"))
				partCount = "" + item.get("part_count");
			if (item.has("earn_count"))
				earnCount = "" + item.get("earn_count");
			
			// The count line shows stock plus participants: inventory 8 with part_count 2 puts 10
			// in place of the # in f_001. The participant and earnings lines replace # and $ in
			// their own strings.
			inventoryCountView.setText(context.getString(R.string.f_001).replace("#", "" + (Utils.toIntValue(proInventory) + Utils.toIntValue(partCount))));
			partCountView.setText(context.getString(R.string.f_0022).replace("#", "" + partCount));
			earnCountView.setText(context.getString(R.string.f_003).replace("$", "" + earnCount));
			
			productType = item.getString("product_type");
			postTime = item.getString("post_time");
			postTimeStatus = item.getInt("post_time_status");
			checkTime = item.getString("check_time");
			checkTimeStatus = item.getInt("check_time_status");
			maxCount = item.getString("max_count");
			supports = item.getString("supports");
			recharge = item.getString("recharge");

			itemType = item.getString("item_type");
			
			// A non-empty links field is parsed as a JSON array and shown as rows, after any
			// earlier rows are removed.
			String proLinks = item.getString("links");
			if (!Utils.isNullOrEmpty(proLinks)) {
				linkListView.setVisibility(View.VISIBLE);
				linksArr = new JSONArray(proLinks);
				linkListView.removeAllViews();
				JsonLinkListAdapter adapter = new JsonLinkListAdapter(context, activityListener, linksArr, false);
				adapter.addViews();
				List<View> cols = adapter.getItems();
				if (cols != null && cols.size() > 0) {
					for (int i = 0; i < cols.size(); i++) {
						View tempView4Insert = cols.get(i);
						linkListView.addView(tempView4Insert);
					}
				}
			}

			// For task items, the buy label reflects the state in the same order the buy click
			// checks it. An off, suspended, refunding or expired item gets a grey, non-clickable
			// label. The task box then shows the times, count, supports, price, copies and
			// recharge.
			if (AppConst.TASK.equalsIgnoreCase(productType)) {
				if (onShelf == LesConst.ITEM_OFF) {
					buyNowView.setText(getString(R.string.info_offshelf));
					buyNowView.setTextColor(getResources().getColor(R.color.light_black));
					buyNowView.setClickable(false);
					buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
				} else if (onShelf == LesConst.ITEM_SUSPENDED) {
					buyNowView.setText(getString(R.string.on_shelf2));
					buyNowView.setTextColor(getResources().getColor(R.color.mred));
					buyNowView.setClickable(false);
					buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
				} else if (onShelf == LesConst.ITEM_REFUND_CHECKING) {
					buyNowView.setText(getString(R.string.info_refunding));
					buyNowView.setTextColor(getResources().getColor(R.color.light_black));
					buyNowView.setClickable(false);
					buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
				} else if (postTimeStatus == 0) {
					buyNowView.setText(getString(R.string.info_expired));
					buyNowView.setTextColor(getResources().getColor(R.color.light_black));
					buyNowView.setClickable(false);
					buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
				} else {
					buyNowView.setText(getString(R.string.part_now));
				}

				proTaskBoxView.setVisibility(View.VISIBLE);
				taskPostTimeView.setText(Utils.getTimeText(context, postTime));
				taskCheckTimeView.setText(Utils.getTimeText(context, checkTime));
				taskMaxCountView.setText(maxCount + getString(R.string.times));
				taskSupportsView.setText(Utils.getSupportsText(supports));
				taskPriceView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
				taskCopiesView.setText("" + proInventory);
				taskRechargeView.setText(getString(R.string.money_rmb) + recharge);
			}

			// Auction items show their window, step price and a phase line: 0 shows the time until
			// start, 1 the time until the end, and 2 the ended header with the server text alone.
			// Any other code leaves the line as it was. first_auction of 0 switches the button
			// text to the auction-now label. Non-auction items show the interaction entry instead.
			if ("auction".equals(itemType)) {
				String beginsDate = item.getString("auction_begins_date").trim();
				String beginsTime = item.getString("auction_begins_time").trim();
				String endsDate = item.getString("auction_ends_date").trim();
				String endsTime = item.getString("auction_ends_time").trim();
				String stepPrice = item.getString("auction_step_price").trim();
				beforeAfter = Utils.toIntValue(item.getString("before_after"));
				String beforeAfterText = item.getString("before_after_text").trim();
				String nextPrice = item.getString("auction_next_price").trim();
				int first_auction = Utils.toIntValue(item.getString("first_auction"));

				if (first_auction == 0) {
					auctionNowView.setText(getResources().getString(R.string.auction_now));
				}

				proAuctionBoxView.setVisibility(View.VISIBLE);
				beginsDateTextView.setText(beginsDate);
				beginsTimeTextView.setText(beginsTime);
				endsDateTextView.setText(endsDate);
				endsTimeTextView.setText(endsTime);
				stepPriceTextView.setText(getResources().getString(R.string.money_rmb) + stepPrice);

				auctionBoxView.setVisibility(View.VISIBLE);
				auctionInfoBoxView.setVisibility(View.VISIBLE);

				if (beforeAfter == 0) {
					auctionInfoHeaderView.setText(getResources().getString(R.string.begins_to_now));
					auctionInfoTextView.setText(beforeAfterText + getResources().getString(R.string.after_header));
				} else if (beforeAfter == 1) {
					auctionInfoHeaderView.setText(getResources().getString(R.string.ends_from_now));
					auctionInfoTextView.setText(beforeAfterText + getResources().getString(R.string.after_header));
				} else if (beforeAfter == 2) {
					auctionInfoHeaderView.setText(getResources().getString(R.string.begins_ends_header));
					auctionInfoTextView.setText(beforeAfterText);
				}
			} else {
				interactionBoxView.setVisibility(View.VISIBLE);
			}

			String timeBeginsDate = item.getString("time_begins_date").trim();
			String timeBeginsTime = item.getString("time_begins_time").trim();
			String timeEndsDate = item.getString("time_ends_date").trim();
			String timeEndsTime = item.getString("time_ends_time").trim();
			timeBeforeAfter = Utils.toIntValue(item.getString("time_before_after"));
			timeBeforeAfterText = item.getString("time_before_after_text").trim();

			// The timed-sale box appears when either date is present; the four text fields are
			// filled either way.
			if (!Utils.isNullOrEmpty(timeBeginsDate) || !Utils.isNullOrEmpty(timeEndsDate)) {
				proTimeBoxView.setVisibility(View.VISIBLE);
			}
			timeBeginsDateTextView.setText(timeBeginsDate);
			timeBeginsTimeTextView.setText(timeBeginsTime);
			timeEndsDateTextView.setText(timeEndsDate);
			timeEndsTimeTextView.setText(timeEndsTime);

			// A fee that parses to 0, such as "0" or "0.00", shows as free. Any other value is
			// shown as given after the fee label.
			double d = Utils.toDoubleValue(deliveryFee);
			if (d == 0) {
				proDeliveryFeeView.setText(getResources().getString(R.string.dfee_free));
			} else {
				proDeliveryFeeView.setText(getResources().getString(R.string.dfee_header) + " " + deliveryFee);
			}

			// Negative stock is shown as 0.
			if (proInventory <= 0) {
				proInventoryView.setText(getResources().getString(R.string.inventory) + " 0");
			} else {
				proInventoryView.setText(getResources().getString(R.string.inventory) + " " + proInventory);
			}

			// Only a followed poster changes the button here; otherwise it keeps its layout style.
			String posterFollowed = item.getString("adder_followed");
			if (Utils.toIntValue(posterFollowed) == 1) {
				followBtnView.setText(getResources().getString(R.string.follow_added));
				followBtnView.setBackgroundResource(R.drawable.border_light_grey);
				followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
			}

			// boundaryPriceLstStr
			boundaryPriceLstSet = item.getString("boundary_price").trim();
			if (!Utils.isNullOrEmpty(boundaryPriceLstSet)) {
				JSONObject jj = new JSONObject(boundaryPriceLstSet);
				boundaryPriceLst = jj.getString("p");
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Splits on single spaces and adds one chip per piece, so two spaces in a row produce an empty
	 * chip. Chips are appended to proTagsBoxView and are not cleared here.
	 */
	private void addItemTags(String cats) {
		LayoutInflater inflater_ = LayoutInflater.from(context);
		String[] arr = cats.split(" ");
		for (String c : arr) {
			View child_ = inflater_.inflate(R.layout.tag_item_on, null);
			TextView label = (TextView) child_.findViewById(R.id.itemName);
			label.setText(c);
			
			proTagsBoxView.addView(child_);
		}
	}

	/**
	 * Finds the review entry whose name equals reviewField and writes its good, normal and bad
	 * counts onto the three buttons. The button whose tag equals the entry's review value is drawn
	 * dark only when reviewed is 1, meaning the user already chose it. A null or empty array, or
	 * no matching entry, leaves the buttons as they are. reviewDialogView must already exist.
	 */
	private void setReviewData(JSONArray reviewsArr) {
		if (reviewsArr != null && reviewsArr.length() != 0) {
			int size = reviewsArr.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject elem = reviewsArr.getJSONObject(i);
					String name = elem.getString("name");
					if (name.equals(reviewField)) {
						String reviewed = elem.getString("reviewed");
						int reviewedI = Utils.toIntValue(reviewed);
						String review = elem.getString("review");
						String good = elem.getString("good_review");
						String normal = elem.getString("normal_review");
						String bad = elem.getString("bad_review");
						
						TextView goodOne = (TextView) reviewDialogView.findViewById(R.id.goodOne);
						goodOne.setText(getResources().getString(R.string.review_text_1) + "・" + good);
						if (reviewedI == 1 && goodOne.getTag().equals(review)) {
							goodOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
							goodOne.setTextColor(getResources().getColor(R.color.white));
						} else {
							goodOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
							goodOne.setTextColor(getResources().getColor(R.color.black));
						}
						TextView normalOne = (TextView) reviewDialogView.findViewById(R.id.normalOne);
						normalOne.setText(getResources().getString(R.string.review_text_2) + "・" + normal);
						if (reviewedI == 1 && normalOne.getTag().equals(review)) {
							normalOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
							normalOne.setTextColor(getResources().getColor(R.color.white));
						} else {
							normalOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
							normalOne.setTextColor(getResources().getColor(R.color.black));
						}
						TextView badOne = (TextView) reviewDialogView.findViewById(R.id.badOne);
						badOne.setText(getResources().getString(R.string.review_text_3) + "・" + bad);
						if (reviewedI == 1 && badOne.getTag().equals(review)) {
							badOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
							badOne.setTextColor(getResources().getColor(R.color.white));
						} else {
							badOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
							badOne.setTextColor(getResources().getColor(R.color.black));
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the page directly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A non-empty video_url adds a video slide to the flipper, counts it as a slide and marks the
	 * slider as swipeable. A missing key is ignored.
	 */
	private void setVideo() {
		try {
			itemVideoUrl = item.getString("video_url").trim();
			if (!Utils.isNullOrEmpty(itemVideoUrl)) {
				coverPhotosCount++;
				proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;

				setProVideo(itemVideoUrl);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Number of slides in the cover flipper, video included; it bounds paging and is the total in
	 * the counter.
	 */
	int coverPhotosCount = 0;
	/**
	 * Adds one slide per cover photo and sets coverPhotosCount to the flipper's children plus the
	 * new photos, so a video slide already added is counted: a video and three covers give 4. GIF
	 * addresses go through loadImage and the rest through Glide. The first cover becomes the share
	 * image until listProPhotos replaces it.
	 */
	private void listCoverPhotos(String coverPhotos) {
		if (Utils.isNullOrEmpty(coverPhotos))
			return;

		try {
			JSONArray photosJsonArr = new JSONArray(coverPhotos);
			int size = photosJsonArr.length();
			if (size > 0) {
				proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}

			coverPhotosCount = itemPhotosFlipperView.getChildCount() + size;
			for (int i = 0; i < size; i++) {
				View child_ = View.inflate(context, R.layout.slide_img_box, null);

				ImageView item_photo = (ImageView) child_.findViewById(R.id.itemPhoto);

				JSONObject photo = photosJsonArr.getJSONObject(i);
				String url0 = photo.getString("url");
				try {
					if (url0.endsWith("gif") || url0.endsWith("GIF")) {
						loadImage(item_photo, url0);
					} else {
						Glide.with(context).load(url0).into(item_photo);
					}
				} catch (Exception e) {
				}
				if (i == 0)
					imageUrl = url0;

				itemPhotosFlipperView.addView(child_);
			}
		} catch (Exception e) {}
	}

	/**
	 * Shows the first TOP_5 photos as full rows and the rest in the thumbnail grid. Each full-row
	 * photo gets its index stored as "pos" and is set as its image's tag, so a click opens the
	 * gallery there. Example: with TOP_5 photos plus three more, the three extra ones go to the
	 * grid. The first photo replaces imageUrl as the share image.
	 */
	private void listProPhotos(String proPhotos) {
		if (Utils.isNullOrEmpty(proPhotos))
			return;

		try {
			JSONArray photosJsonArr = new JSONArray(proPhotos);
			JSONObject photo;
			if (photosJsonArr.length() > 0) {
				photosBigView.setVisibility(View.VISIBLE);

				JSONArray photosJsonArrBig = new JSONArray();

				for (int i = 0; i < AppConst.TOP_5 && i < photosJsonArr.length(); i++) {
					photosJsonArrBig.put(photosJsonArr.getJSONObject(i));
					photo = photosJsonArr.getJSONObject(i);
					if (i == 0)
						imageUrl = photo.getString("url");

					View child_ = View.inflate(context, R.layout.row_img_box, null);
					photo.put("pos", "" + i);
					ImageView item_photo = (ImageView) child_.findViewById(R.id.itemPhoto);
					item_photo.setTag(photo);
					item_photo.setOnClickListener(activityListener);
					String url0 = photo.getString("url");
					try {
						if (url0.endsWith("gif") || url0.endsWith("GIF")) {
							loadImage(item_photo, url0);
						} else {
							Glide.with(context).load(url0).into(item_photo);
						}
					} catch (Exception e) {
					}

					photosBigView.addView(child_);
				}
			}

			if (AppConst.TOP_5 < photosJsonArr.length()) {
				photosThumbView.setVisibility(View.VISIBLE);

				JSONArray photosJsonArrSmall = new JSONArray();

				// photosJsonArrSmall
				for (int i = AppConst.TOP_5; i < photosJsonArr.length(); i++) {
					photosJsonArrSmall.put(photosJsonArr.getJSONObject(i));
				}

				GridImageAdapter photoAdapter = new GridImageAdapter(context, R.layout.grid_image_item, photosJsonArrSmall, activityListener);
				photosThumbView.setAdapter(photoAdapter);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the current slide as a 1-based position over the total; the third of four slides reads
	 * 3/4.
	 */
	private void setPhotoCounter() {
		int curPos = itemPhotosFlipperView.getDisplayedChild();
		photoCounterView.setText((curPos + 1) + "/" + coverPhotosCount);
		photoCounterView.setVisibility(View.VISIBLE);
	}

	/**
	 * Inflates the video slide, keeps its views in fields, and lets Glide draw a frame from the
	 * video address.
	 */
	private void setProVideo(String videoUrl) {
		View child_ = LayoutInflater.from(context).inflate(R.layout.slide_video_box, null);
		videoItemBoxView = (FrameLayout) child_.findViewById(R.id.videoItemBox);
		videoItemView = (ImageView) child_.findViewById(R.id.videoItem);
		Glide.with(this).load(videoUrl).into(videoItemView);
		itemPhotosFlipperView.addView(child_);
	}

	private Handler respHandler;

	/**
	 * Toggles the favorite on the server from a new thread; favItemHandler reads the returned
	 * count to tell which way the toggle went.
	 */
	private void favItem() {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + proId);
				String rtnS_ = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
				Message msg = new Message();
				MsgWrapper.wrap(rtnS_, msg);
				favItemHandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler favItemHandler;

	/**
	 * Toggles the like on the server from a new thread; likeItemHandler compares the returned
	 * count with proLikeCount.
	 */
	private void likeItem() {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + proId);
				String rtnS_ = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/like");
				Message msg = new Message();
				MsgWrapper.wrap(rtnS_, msg);
				likeItemHandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler likeItemHandler;

	/**
	 * Shown when the item is for members only. Cancel closes the page. Confirm opens the
	 * membership screen if itemCircles is empty, a single circle if it has no comma, or the circle
	 * list for a comma-separated list, and then closes the page too.
	 */
	private void popupJoinCircleComfirmDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (joinCircleComfirmDialogView == null) {
			joinCircleComfirmDialogView = new CommonDialog(context, view);
		}
		TextView tipText = (TextView) joinCircleComfirmDialogView.findViewById(R.id.tipText);
		tipText.setText(getResources().getString(R.string.item_circle_join_notice));
		
		TextView cancelButton = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
		cancelButton.setText(getResources().getString(R.string.forget_it));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				finish();
			}
		});
		
		TextView confirmDialogBtn = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
		confirmDialogBtn.setText(getResources().getString(R.string.join_us_now));
		confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				
				if (Utils.isNullOrEmpty(itemCircles)) {
					Intent i = new Intent(context, OpenMembershipActivity.class);
					startActivity(i);
				} else {
					if (itemCircles.indexOf(",") == -1) { // one circle
						Bundle bun = new Bundle();
						bun.putString("circle_id", itemCircles);
						Intent intent = new Intent(context, CircleActivity.class);
						intent.putExtras(bun);
						startActivity(intent);
					} else { // more than one
						Bundle bun = new Bundle();
						bun.putString("item_list", itemCircles);
						Intent intent = new Intent(context, CircleListActivity.class);
						intent.putExtras(bun);
						startActivity(intent);
					}
				}
				finish();
			}
		});
		
		joinCircleComfirmDialogView.show();
	}
	
	private CommonDialog joinCircleComfirmDialogView, dialComfirmDialogView, delComfirmDialogView, contactsComfirmDialogView, guaranteeComfirmDialogView;
	/**
	 * Each of the five options sends its tag as the report reason, and the dialog closes before
	 * the request starts. Listeners are set again on every call, replacing the earlier ones.
	 */
	private void popupFlagDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
		if (flagDialogView == null) {
			flagDialogView = new CommonDialog(context, view);
		}
		View.OnClickListener optListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
				
				String flag = (String) v.getTag();
				submitReportData(flag);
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
		
		LinearLayout closePopupInnerWrapper = (LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
			}
		});
		
		flagDialogView.show();
	}
	
	/**
	 * Stores the message type and the receiver in the input's tag as type, OBJECT_SP, id, which
	 * sendMsg splits back. The hint turns each "#" of the message_to string into "@" and each "T"
	 * into the poster's name.
	 */
	private void popupSendMsgDialog(int msgType, String posterId, String posterName) {
		View view = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
		if (sendMsgDialogView == null) {
			sendMsgDialogView = new CommonDialog(context, view);
		}

		TextView msgAnswerLabel = (TextView) sendMsgDialogView.findViewById(R.id.pageTitle);
		msgAnswerLabel.setText(getResources().getString(R.string.msg_seller_now));
		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		commonInpView.setTag(msgType + LesConst.OBJECT_SP + posterId);
		commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", posterName));

		Button cancel = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(activityListener);
		TextView finish = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		finish.setTag(posterId);
		finish.setOnClickListener(activityListener);
		sendMsgDialogView.show();
	}
	
	/**
	 * The dialog is created once and reused; each call rebinds the confirm button before showing
	 * it.
	 */
	private void popupGuaranteeComfirmDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if (guaranteeComfirmDialogView == null) {
			guaranteeComfirmDialogView = new CommonDialog(context, view);
		}

		TextView tipText = (TextView) guaranteeComfirmDialogView.findViewById(R.id.tipText);
		tipText.setText(getResources().getString(R.string.guarantee_notice));
		
		TextView confirmDialogBtn = (TextView) guaranteeComfirmDialogView.findViewById(R.id.confirmDialogBtn);
		confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guaranteeComfirmDialogView.cancel();
			}
		});
		
		guaranteeComfirmDialogView.show();
	}

	/**
	 * The receiver id is the first OBJECT_SP part of the tag on the poster name view, which
	 * printProInfo sets to posterId.
	 */
	public void msgSeller() {
		int msgType = LesConst.USER_TO_USER;

		String posterId = proPosterView.getTag().toString().split(LesConst.OBJECT_SP)[0];
		String posterName = proPosterView.getText().toString();
		if (AppConst.userState.isLoggedIn()) {
			popupSendMsgDialog(msgType, posterId, posterName);
		} else {
			popupLoginWindow(null);
		}
	}

	/**
	 * Reads the type and receiver from the input tag set by popupSendMsgDialog. Empty text only
	 * shows a toast and keeps the dialog open. Otherwise the send runs on a new thread and the
	 * dialog closes at once; msgHandler reports the result.
	 */
	public void sendMsg() {
		EditText msgInp = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		String tag = msgInp.getTag().toString();
		String[] arr = tag.split(LesConst.OBJECT_SP);
		final String msgType = arr[0];
		final String posterId = arr[1];

		final String answerInp = msgInp.getText().toString();
		if (Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(context, "请输入私信内容", Toast.LENGTH_SHORT).show();
		} else {
			try {
				new Thread() {
					public void run() {
						String rtnS = new SendMsgWS().request(context, null, msgType, posterId, answerInp);
						Message msg = new Message();
						MsgWrapper.wrap(rtnS, msg);
						msgHandler.sendMessage(msg);
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			sendMsgDialogView.cancel();
		}
	}

	/**
	 * Checks an offer and sends it to the poster as a bargain message. The price must be above 0.
	 * For "buy" items it may not exceed the boundary price, for other non-auction items it may not
	 * fall below it, and auctions skip this check. A reason is required. The text sent joins id,
	 * price and reason with "#": item 42, price 99.5 and reason "ok" give "42#99.5#ok".
	 */
	public void sendBarginMsg() {
		String msgType = "" + LesConst.USER_TO_USER_BARGIN;
		String posterId = proPosterView.getTag().toString().split(LesConst.OBJECT_SP)[0];

		EditText barginInp = (EditText) barginDialogView.findViewById(R.id.barginInp);
		String bargin = barginInp.getText().toString().trim();
		double barginF = Utils.toFloatValue(bargin);
		if (barginF <= 0) {
			Toast.makeText(context, "价格必须大于0", Toast.LENGTH_SHORT).show();
			barginInp.requestFocus();
			return;
		}

		if (!"auction".equals(itemType)) {
			if ("buy".equals(itemType)) {
				double boundaryPrice = Utils.toFloatValue(boundaryPriceLst);
				if (boundaryPrice < barginF) {
					Toast.makeText(context, "超过最高价", Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				double boundaryPrice = Utils.toFloatValue(boundaryPriceLst);
				if (barginF < boundaryPrice) {
					Toast.makeText(context, "低于最低价", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		EditText msgInp = (EditText) barginDialogView.findViewById(R.id.msgInp);
		String answerInp = msgInp.getText().toString();
		if (Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(context, getResources().getString(R.string.tell_reason), Toast.LENGTH_SHORT).show();
			msgInp.requestFocus();
			return;
		}

		answerInp = proId + "#" + bargin + "#" + answerInp;

		final String sendMsgType = msgType;
		final String sendMsgChannelId = posterId;
		final String sendMsgText = answerInp;

		try {
			new Thread() {
				public void run() {
					String rtnS = new SendMsgWS().request(context, null, sendMsgType, sendMsgChannelId, sendMsgText);
					Message msg = new Message();
					MsgWrapper.wrap(rtnS, msg);
					msgHandler.sendMessage(msg);
				}
			}.start();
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
	 * Sends the report with type product and the chosen reason; the looper lines follow the same
	 * pattern as in PullThread.
	 */
	private void submitReportData(final String detail) {
		new Thread() {
			public void run() {
				Looper.prepare();
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + proId);
				params.put("type", "product");
				params.put("detail", "" + detail);
				String rtnStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");
				Message respMsg = new Message();
				MsgWrapper.wrap(rtnStr, respMsg);
				postReportDataHandler.sendMessage(respMsg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Sends the chosen value for the field in reviewField. The field is read when the thread runs,
	 * not when the click happened.
	 */
	private void submitReviewData(final String review) {
		new Thread() {
			public void run() {
				Looper.prepare();
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + proId);
				params.put("review_field", reviewField);
				params.put("review", review);
				String rtnStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/addreview");
				Message respMsg = new Message();
				MsgWrapper.wrap(rtnStr, respMsg);
				postReviewDataHandler.sendMessage(respMsg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Sends the poster id to the follow endpoint; the server's followed flag in the reply decides
	 * the button style in followHandler.
	 */
	public void followUser() {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", "" + posterId);
				String rtnStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
				Message respMsg = new Message();
				MsgWrapper.wrap(rtnStr, respMsg);
				followHandler.sendMessage(respMsg);
			}
		}.start();
	}

	/**
	 * Image getter for Html that returns null at once and downloads the image on an AsyncTask.
	 * When the download succeeds, the result goes to shareTo rather than being drawn into the text
	 * view.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context ctx, TextView textView) {
			this.context = ctx;
			this.textView = textView;
		}

		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;

		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null)
					shareTo(result);
			}

			@Override
			protected Drawable doInBackground(String... params) {
				String source = params[0];
				return fetchDrawable(source);
			}

			/**
			 * 下载图片
			 */
			public Drawable fetchDrawable(String url) {
				Drawable drawable = null;
				try {
					URL picUrl = new URL(url);
					Bitmap bm0 = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(context.getResources(), null, picUrl.openStream(), "", null));
					maxZoom(bm0);
					drawable = new BitmapDrawable(getResources(), bm0);
				} catch (Exception e) {
					return null;
				}
				Rect mBounds = getDefaultImageBounds(context);
				int mWidth = mBounds.width();
				int mHeight = mBounds.height();
				// Scales the image down to fit the default bounds but never up. A 2160x1000 image
				// in 1080x810 bounds gets scale max(2, 1.23) = 2 and bounds 1080x500, while a
				// smaller image keeps scale 1. A download or decode failure returns null, which
				// onPostExecute skips.
				double scale = Math.max(drawable.getIntrinsicWidth() / (double) mWidth, drawable.getIntrinsicHeight() / (double) mHeight);
				if (scale < 1)
					scale = 1;
				drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / scale), (int) (drawable.getIntrinsicHeight() / scale));

				return drawable;
			}
		}

		/**
		 * 获取默认的图片宽和高
		 */
		public Rect getDefaultImageBounds(Context context) {
			Rect mBounds;

			WindowManager wm = ((Activity) context).getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			// The height is three quarters of the display width, so a width of 1080 gives 810.
			int height = width * 3 / 4;
			mBounds = new Rect(0, 0, width, height);
			return mBounds;
		}
	}
	
	public boolean canJump = false;
	public String paymentId = "", subject = "好搭人服务费";
	
	/**
	 * Pages the cover flipper on horizontal flings and opens the video or photo gallery on a tap;
	 * pos and coverPhotosCount are the state it shares with the activity.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		public MyGestureDetector() {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// With one slide or none there is nothing to page. A fling that ends left of where it
			// started moves to the next slide, and one that ends to the right moves back. At
			// either end a toast is shown and pos stays where it is.
			if (coverPhotosCount <= 1) { // one slide
				return false;
			} else { // more than one slide
				try {
					if (e1.getX() > e2.getX()) { // right to left
						if (pos >= coverPhotosCount - 1) { // last one
							Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
							return false;
						}
						pos += 1; // next

						itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
						itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
						itemPhotosFlipperView.setDisplayedChild(pos);
						setPhotoCounter();
						return true;
					} else if (e1.getX() < e2.getX()) { // left to right
						if (pos <= 0) { // first one
							Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
							return false;
						} else {
							pos -= 1;

							itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
							itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
							itemPhotosFlipperView.setDisplayedChild(pos);
							setPhotoCounter();
							return true;
						}
					}
				} catch (Exception e) {
				}
				return false;
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// With a video, slide 0 opens the video player and later slides open the photo gallery
			// one index lower, since the gallery holds only photos: a video plus three covers on
			// pos 2 opens photo 1. Without a video, pos is passed as it is. The method returns
			// false in every case.
			if (coverPhotosCount > 0) {
				if (pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
					Bundle b = new Bundle();
					b.putString("video_url", itemVideoUrl);

					Intent i = new Intent(context, ItemVideoGalleryActivity.class);
					i.putExtras(b);
					startActivity(i);
				} else {
					int curPos = pos;
					if (!Utils.isNullOrEmpty(itemVideoUrl) && curPos > 0) {
						curPos = curPos - 1;
					}
					
					Bundle b = new Bundle();
					b.putString("pro_id", "" + proId);
					b.putString("start", "" + curPos);
					b.putString("entry_type", AppConst.COVER);

					Intent i = new Intent(context, ProductPhotoGalleryActivity.class);
					i.putExtras(b);
					startActivity(i);
				}
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}
	}
	
	boolean hasTopSlide = false;

	/**
	 * The gesture detector gets the event only when the page has a slide and the raw Y lies
	 * between 200 and 500 pixels. The normal dispatch runs in both branches, and the result is
	 * true if either one consumed the event. A fling is only seen when its down event also fell
	 * inside that band.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float TY = event.getRawY();
		if (hasTopSlide && 200 < TY && TY < 500) {
			boolean handled = gDetector.onTouchEvent(event);
			return super.dispatchTouchEvent(event) || handled;
		} else {
			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Reached only for events no child consumed; the detector's result decides whether the
	 * activity consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gDetector.onTouchEvent(event)) {
			return true;
		} else {
			return false;
		}
	}
	
	private void next() {
	}
	
	TransparentDialog singleItemOptsDialogView = null;
	TransparentDialog singleItemInteractionsDialogView = null;
	String interactionMessageType = "";
	/**
	 * Shows the options sheet, which is created once and then dismissed and reshown. Offer and
	 * check counts come from offer_count and check_count, and are 0 when absent. The entries reuse
	 * activityListener, whose branches match these ids.
	 */
	protected void showSingleJsonItemOpts() {
		if (singleItemOptsDialogView == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.single_product_opts_box, null);
			singleItemOptsDialogView = new TransparentDialog(context, view);
		} else {
			singleItemOptsDialogView.dismiss();
		}
		
		singleItemOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		try {
			int checks = 0, offers = 0;
			if (item != null && item.has("offer_count")) {
				offers = Utils.toIntValue(item.getString("offer_count"), 0);
			}
			if (item != null && item.has("check_count")) {
				checks = Utils.toIntValue(item.getString("check_count"), 0);
			}
			
			RelativeLayout optOfferBox = ((RelativeLayout) singleItemOptsDialogView.findViewById(R.id.optOfferBox));
			optOfferBox.setOnClickListener(activityListener);
			TextView optOfferCount = ((TextView) singleItemOptsDialogView.findViewById(R.id.optOfferCount));
			optOfferCount.setText(offers + context.getResources().getString(R.string.times));
			
			RelativeLayout optCheckBox = ((RelativeLayout) singleItemOptsDialogView.findViewById(R.id.optCheckBox));
			optCheckBox.setOnClickListener(activityListener);
			TextView optCheckCount = ((TextView) singleItemOptsDialogView.findViewById(R.id.optCheckCount));
			optCheckCount.setText(checks + context.getResources().getString(R.string.times));
			
			RelativeLayout msgBox = ((RelativeLayout) singleItemOptsDialogView.findViewById(R.id.msgBox));
			msgBox.setOnClickListener(activityListener);
			
			RelativeLayout postSimilarBox = ((RelativeLayout) singleItemOptsDialogView.findViewById(R.id.postSimilarBox));
			postSimilarBox.setOnClickListener(activityListener);
			
			RelativeLayout reportBox = ((RelativeLayout) singleItemOptsDialogView.findViewById(R.id.reportBox));
			reportBox.setOnClickListener(activityListener);
			
			ImageView closePopupView = (ImageView) singleItemOptsDialogView.findViewById(R.id.closePopup);
			closePopupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					singleItemOptsDialogView.dismiss();
				}
			});

			singleItemOptsDialogView.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Closes the options sheet and shows the message dialog, whose send button is handled in
	 * activityListener under submitInteractionBtn.
	 */
	protected void showSingleJsonItemInteractions() {
		if (singleItemOptsDialogView != null)
			singleItemOptsDialogView.cancel();

		if (singleItemInteractionsDialogView == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.interaction_box, null);
			singleItemInteractionsDialogView = new TransparentDialog(context, view);
		} else {
			singleItemInteractionsDialogView.dismiss();
		}

		singleItemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		try {
			TextView submitInteractionBtn = ((TextView) singleItemInteractionsDialogView.findViewById(R.id.submitInteractionBtn));
			submitInteractionBtn.setOnClickListener(activityListener);
			TextView closePopupView = (TextView) singleItemInteractionsDialogView.findViewById(R.id.closePopup);
			closePopupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					singleItemInteractionsDialogView.cancel();
				}
			});

			singleItemInteractionsDialogView.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts the interaction from a new thread; singlePostInteractionHandler closes the dialog on
	 * success.
	 */
	private void postSingleInteractionData(final Map<String, String> params) {
		new Thread() {
			public void run() {
				String rtnStr = new AddInteractionWS().request(context, params);
				Message respMsg = new Message();
				MsgWrapper.wrap(rtnStr, respMsg);
				singlePostInteractionHandler.sendMessage(respMsg);
			}
		}.start();
	}

	// post Single Interaction Handler =>
	private Handler singlePostInteractionHandler;
	
	ClipboardManager mClipboard = null;
	/**
	 * Keeps taps in the description from navigating the WebView: every link opens in
	 * WebPageActivity, and returning true stops the WebView's own load. Links through the site's
	 * redir address are unwrapped first by cutting the prefix and decoding the rest.
	 */
	class WebViewClientMonitor extends WebViewClient {
		private WebView view;
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Bundle b = new Bundle();
			if (url.indexOf("/redir") != -1) {
				String redir = url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "");
				url = Utils.decodeUTF8(redir);
			}
			b.putString("url", Utils.filterHttp(url));
			Intent i = new Intent(context, WebPageActivity.class);
			i.putExtras(b);
			startActivity(i);
			return true;
		}

		public void onSelectionStart(WebView view) {
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			addImageClickListner();
		}
		@Override
		public void onPageStarted(WebView view,
				String url, Bitmap favicon){
			// JavaScript is switched on here so the injected script can run.
			this.view = view;
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onReceivedError(WebView view,
				int errorCode, String description, String failingUrl){
			super.onReceivedError(view, errorCode, description,
					failingUrl);
		}

		/**
		 * Sets an onclick on each img element that passes the image source to the imagelistener
		 * object registered in printProInfo.
		 */
		private void addImageClickListner() {
			view.loadUrl("javascript:(function(){"
					+ "var objs = document.getElementsByTagName(\"img\"); "
					+ "for(var i=0;i<objs.length;i++)  " + "{"
					+ "    objs[i].onclick=function()  " + "    {  "
					+ "          window.imagelistener.openImage(this.src);  "
					+ "    }  " + "}" + "})()");
		}
	}
}
