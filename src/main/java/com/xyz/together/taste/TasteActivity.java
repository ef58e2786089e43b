/*
 * Shows one community item and the actions around it. A background thread fetches the item's JSON
 * and then its related items, and posts each result as a Message to handlers built in onCreate;
 * those handlers fill the title, poster, HTML detail WebView, photo flipper and related rows. User
 * actions go through the same pattern: like, favourite, follow, report, share to WeChat, Weibo,
 * QQ, email or the clipboard, and tipping. A tip is paid through the Alipay SDK or a WeChat pay
 * web page, and then the server is polled until it confirms the payment. Most steps share state
 * kept in fields: itemId, itemInfoObj, title, description, imageUrl, tipVal, initialPayId and
 * paymentId.
 */
package com.xyz.together.taste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xyz.adapter.CategoriesAdapter;
import com.xyz.adapter.JsonTasteListAdapter;
import com.xyz.adapter.TipPackagesAdapter;
import com.xyz.adapter.holder.RowTasteListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.FlagActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.WriteEmailActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * wxApi, mWBAPI, mShareType, bannerContainerView, shutAdsBtnView and resultListBoxView are not
 * declared in this class, so they are inherited from ActivityBase. This class assigns them in
 * onCreate and uses them for sharing and for listing related items.
 */
public class TasteActivity extends ActivityBase {

	/**
	 * Anonymous listeners, worker threads and dialogs use this alias where an inner-class `this`
	 * would refer to something other than the activity.
	 */
	private final Context context = this;
	/**
	 * Parsed from the "item_id" extra. It falls back to 0 when the extra is missing or not
	 * numeric, and every request and share link is built from it.
	 */
	private long itemId = 0;
	private String commentToDel = null;
	private String target = null;
	/**
	 * itemInfo holds the raw JSON string from the load response, and printItemInfo parses it into
	 * itemInfoObj. itemInfoObj stays null until that parse succeeds, which is why showOptDialog
	 * returns early on null. The like and favourite handlers write the server's new state back
	 * into this object.
	 */
	private String itemInfo = null;
	private JSONObject itemInfoObj = null;
	private JSONObject relItemObj = null;
	private String itemPhotos = null;
	private String videoUrl = null;
	/**
	 * Set from "adder_id" in printItemInfo. It is the tag that sends poster clicks to
	 * UserHomeActivity and the user_id parameter that followUser sends.
	 */
	private String posterId = null;
	private String posterName = null;
	private String posterPhoto = null;
	private int itemLikeCount;
	private int itemFavCount;
	private String itemDetail;
	private int followTaster;
	/**
	 * Static, so Utils.getWindowWidth runs at most once per process while the value stays
	 * non-zero, and every instance reuses the width.
	 */
	private static int windowWidth;

	/**
	 * Set from the optional "adder_member" key. A value of 1 reveals the member badge next to the
	 * poster.
	 */
	int isAdderMember = 0;

	private RelativeLayout backBtnBoxView, optBtnBoxView, searchBtnBoxView;
	private LinearLayout topBarRightView;
	private LinearLayout dataLoadingBoxView, loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private TextView photoCounterView;
	private RelativeLayout proDetailContainerView, proPosterBoxView;
	private ImageView proPosterPhotoView, memberIconView;
	private TextView itemTitleView, proDescView, itemLocHeaderView, itemLocView, itemPostTimeView, itemPosterView, openNewView, itemTypeTagView;
	private TextView pointsView, levelView, followPosterView;
	private WebView webpageView;
	private FrameLayout videoItemBoxView, relVideoItemBoxView, mLayout;
	private ImageView videoItemView, relVideoItemView;
	private LinearLayout proVideosBoxView;
	private FrameLayout photosBoxView;
	private ViewFlipper itemPhotosFlipperView;
	private JSONArray photosArr;
	private JSONArray relProductsArr;
	/**
	 * The detector is built with MyGestureDetector. pos is the index of the photo shown in the
	 * flipper; the five-second auto-advance runnable and fling gestures both move it and wrap it.
	 */
	private GestureDetector gDetector = null;
	private int pos = 0;
	private GridView categoriesGridView;
	CategoriesAdapter categoriesAdapter = null;
	private LinearLayout itemFooterView, proStatsView, shareNowBoxView, pinNowBoxView, likesBoxView, interactionNowBoxView, relItemsBoxView;
	private TextView itemReadsCountView;
	private RelativeLayout relItemBoxView;
	private ImageView relItemPhotoView;
	private TextView relItemTitleHeaderView, relItemTitleView;
	private ImageView proLikeIconView;
	private TextView itemLikesCountView, itemFlagView;
	/**
	 * Share thumbnails are downloaded in these pool threads, away from the UI thread, before the
	 * WeChat or Weibo request is sent.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(10);
	protected int mExtarFlag = 0;
	protected String title = "";
	protected String description = "";
	protected String outerLink = ""; // 外链地址
	protected String imageUrl = "";// 图片地址
	private ImageView shareBtnView, favBtnView;
	protected CommonDialog shareToWeixinDialogView;
	/**
	 * Sent to QQ as "req_type". The QQ cancel callback skips its toast only when this equals 5.
	 */
	protected int shareType = 1;

	protected QQAuth mQQAuth;
	protected String mAppid = "YOUR_QQ_APP_ID";
	protected QQShare mQQShare = null;
	protected FullScreenDialog shareDialogView = null;

	/**
	 * Each handler receives the Message that a worker thread filled through MsgWrapper.wrap. Its
	 * "what" is compared with LesConst.YES, and the Bundle carries the response fields.
	 */
	private Handler respHandler, relItemsHandler, followHandler, favItemHandler, likeItemHandler, tipPackagesRespHandler, tipHandler, prepayRespHandler, alipayHandler, alipaySignHandler;
	protected Handler sharedHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;

	/**
	 * One dispatcher for every clickable view on the page. It is also handed to
	 * JsonTasteListAdapter, which is why it handles row ids such as rowTasteItem, optBtn, favsBox0
	 * and favsIcon1 that come from the related-items list.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.backBtnBox) {
				back();
			} else if (viewId == R.id.proPosterPhoto || viewId == R.id.proPoster) {
				Bundle bundle = new Bundle();
				// The tag is the poster id that printItemInfo stores on both poster views. A click
				// before the item loads would find no tag.
				bundle.putString("user_id", v.getTag().toString());
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (viewId == R.id.openNew) {
				Bundle bundle = new Bundle();
				bundle.putString("article_link", outerLink);
				bundle.putString("entry_id", "" + itemId);
				bundle.putString("entry_type", LesConst.ITEM_TYPE_TASTE);
				Intent intent = new Intent(context, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (viewId == R.id.optBtnBox) {
				showOptDialog();
			} else if (viewId == R.id.tipMe) {
				tipMe();
			} else if (viewId == R.id.shareBtn || viewId == R.id.shareBox || viewId == R.id.shareNowBox) {
				shareProduct();
			} else if (viewId == R.id.favBtn) {
				if (AppConst.userState.isLoggedIn()) {
					favItem();
				} else {
					popupLoginWindow(null);
				}
			} else if (viewId == R.id.likesBox) {
				if (AppConst.userState.isLoggedIn()) {
					likeItem();
				} else {
					popupLoginWindow(null);
				}
			} else if (viewId == R.id.itemFlag) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", "" + itemId);
					bundle.putString("type", LesConst.ITEM_TYPE_TASTE);
					Intent intent = new Intent(context, FlagActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (viewId == R.id.posterPhoto || viewId == R.id.adderPhoto || viewId == R.id.posterName
					|| viewId == R.id.adderPhoto0 || viewId == R.id.posterName0 || viewId == R.id.adderPhoto1
					|| viewId == R.id.posterName1) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", v.getTag().toString());
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (viewId == R.id.rowTasteItem) {
				// Related rows carry either a RowTasteListHolder or the raw JSONObject as their
				// tag. The id is read from whichever is present, and nothing opens when neither
				// yields an id.
				String rowItemId = "";
				if (v.getTag() instanceof RowTasteListHolder) {
					rowItemId = ((RowTasteListHolder) v.getTag()).itemId;
				} else if (v.getTag() instanceof JSONObject) {
					try {
						rowItemId = ((JSONObject) v.getTag()).getString("id");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!Utils.isNullOrEmpty(rowItemId)) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", rowItemId);
					Intent intent = new Intent(context, TasteActivity.class);
					intent.putExtras(bundle);
					// Each row opens a fresh TasteActivity, so browsing related items stacks
					// activities on the back stack.
					context.startActivity(intent);
				}
			} else if (viewId == R.id.optBtn) {
				String rowItemId = "";
				if (v.getTag() instanceof RowTasteListHolder) {
					rowItemId = ((RowTasteListHolder) v.getTag()).itemId;
				}
				if (!Utils.isNullOrEmpty(rowItemId)) {
					showListTasteOptDialog(rowItemId);
				}
			} else if (viewId == R.id.favsBox0 || viewId == R.id.favsBox1) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by an id. For example, "on123" gives
					// taggedId "123", swaps the icon to the off image and becomes "off123" before
					// the request is sent. The icon therefore flips at once, without waiting for
					// the server.
					String tag = v.getTag().toString();
					String taggedId = tag.replace("on", "").replace("off", "");
					ImageView iconView = (ImageView) v;
					if (tag.startsWith("on")) {
						iconView.setImageResource(R.drawable.good_white);
						iconView.setTag("off" + taggedId);
					} else {
						iconView.setImageResource(R.drawable.good_on);
						iconView.setTag("on" + taggedId);
					}
					// likeItem sends this activity's itemId, and its result goes to
					// likeItemHandler, which updates this page's counter.
					likeItem();
				} else {
					popupLoginWindow(null);
				}
			} else if (viewId == R.id.favsIcon0 || viewId == R.id.favsIcon1) {
				if (AppConst.userState.isLoggedIn()) {
					String tag = v.getTag().toString();
					String taggedId = tag.replace("on", "").replace("off", "");
					ImageView iconView = (ImageView) v;
					if (tag.startsWith("on")) {
						iconView.setImageResource(R.drawable.ilike_off);
						iconView.setTag("off" + taggedId);
					} else {
						iconView.setImageResource(R.drawable.ilike_on);
						iconView.setTag("on" + taggedId);
					}
					// favListTasteItem is inherited and receives the row's own id taken from the
					// tag.
					favListTasteItem(taggedId);
				} else {
					popupLoginWindow(null);
				}
			} else if (viewId == R.id.followPoster) {
				if (AppConst.userState.isLoggedIn()) {
					followUser();
				} else {
					popupLoginWindow(null);
				}
			} else if (viewId == R.id.refreshBtn) {
				// Refresh starts a new instance for the same item. The current instance stays
				// underneath it on the back stack.
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "" + itemId);
				Intent intent = new Intent(context, TasteActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	CommonDialog unsubscribeTasterComfirmDialogView = null;
	/**
	 * Set from the photo array length in listProPhotos. The counter text, the fling wrap-around
	 * and the auto-advance wrap-around all read it.
	 */
	int proPhotosCount = 0;
	private Handler photoHandler;
	/**
	 * The options and tip dialogs are created on first use and reused after that. adapter and
	 * tipPackagesObjArr back the tip grid, and pickedKey is the JSON key that marks a package as
	 * selected.
	 */
	ActivityBase.TransparentDialog optDialogView = null;
	TipPackagesAdapter adapter = null;
	JSONArray tipPackagesObjArr = null;
	String pickedKey = "picked";
	ActivityBase.TransparentDialog tipDialogView = null;

	/**
	 * Called when URLImageGetter finishes fetching an image. It builds a plain-text ACTION_SEND
	 * chooser whose text ends with the item link, for example WEBSITE_ROOT + "community/item/42"
	 * when itemId is 42. A failure to start the chooser is only logged.
	 */
	private void shareTo(Drawable drawable) {
		String link = LesConst.WEBSITE_ROOT + "community/item/" + itemId;
		String str = "「好搭人经验」点击阅读： " + link;

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "「好搭人经验」点击阅读：");
		sendIntent.putExtra(Intent.EXTRA_TEXT, str);
		sendIntent.putExtra("sms_body", str);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra("Kdescription", str);
		sendIntent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(sendIntent, "分享到"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * WebChromeClient for the detail WebView. A request for full-screen content does not embed the
	 * view; it opens WebPageActivity on the item's outer link.
	 */
	public class MyWebChromeClient extends WebChromeClient {

		private View mCustomView;

		private CustomViewCallback mCustomViewCallback;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			Bundle bundle = new Bundle();
			bundle.putString("article_link", outerLink);
			bundle.putString("entry_id", "" + itemId);
			bundle.putString("entry_type", LesConst.ITEM_TYPE_TASTE);
			Intent intent = new Intent(context, WebPageActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// onHideCustomView does nothing unless a custom view is held. Otherwise it removes
			// that view from mLayout, hides the container, tells the callback and forces portrait.
			// Exceptions from the callback are ignored.
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mLayout.removeView(mCustomView);
			mCustomView = null;
			mLayout.setVisibility(View.GONE);
			try {
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Every navigation inside the detail WebView goes through doSchemeJump with a Referer header
	 * set to WEBSITE_ROOT. Returning true keeps the WebView from loading the URL by itself, so
	 * loadUrl decides whether to load it, hand it to a payment app or open a browser.
	 */
	class TheWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			if (url.contains("wx.tenpay.com")) {
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			} else {
				// All three branches set the same Referer. The only extra effect is that
				// isFirstLoad becomes true on the first navigation that is not a tenpay URL.
				if (!isFirstLoad) {
					extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
					isFirstLoad = true;
				} else {
					extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
				}
			}
			doSchemeJump(url, extraHeaders);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so pages with invalid certificates never
			// show.
			handler.cancel();
		}
	}

	/** 监控js方法 */
	class WebViewClientMonitor extends WebViewClient {
		/**
		 * A second WebViewClient that keeps the WebView it last saw start loading, so it can
		 * inject the image-click script when the page finishes.
		 */
		private WebView view;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Bundle bundle = new Bundle();
			// A WEBSITE_ROOT "redir?url=" wrapper is stripped and its target is UTF-8 decoded
			// before it goes to Utils.filterHttp. Returning true stops the WebView from
			// navigating.
			boolean redir = url.indexOf("/redir") != -1;
			if (redir) {
				url = url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "");
				url = Utils.decodeUTF8(url);
			}
			Utils.filterHttp(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			addImageClickListner();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			this.view = view;
			// JavaScript is enabled before the page loads because addImageClickListner injects a
			// javascript: URL after onPageFinished.
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public void onSelectionStart(WebView view) {
		}

		/** 注入js函数监听 */
		private void addImageClickListner() {
			// Gives every img element an onclick that calls window.imagelistener.openImage with
			// the image source. The name "imagelistener" matches the interface that printItemInfo
			// registers with addJavascriptInterface.
			view.loadUrl("javascript:(function(){" +
					"var objs = document.getElementsByTagName(\"img\"); " +
					"for(var i=0;i<objs.length;i++) " +
					" { " +
					"   objs[i].onclick=function() " +
					"     { " +
					"         window.imagelistener.openImage(this.src); " +
					"     } " +
					" }" +
					"})()");
		}
	}

	/**
	 * Copies each query parameter into a Bundle; for a repeated name, getQueryParameter returns
	 * the first value. A URI with no query returns null rather than an empty Bundle, so callers
	 * must check for null. For example, "?a=1&b=2" gives a→"1" and b→"2".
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

	private void loadUrl(String url, Uri uri, Map<String, String> extraHeaders) {
		Bundle bundle = parseExtras(uri);
		if (bundle != null && bundle.containsKey("scheme")) {
			String loadUrl = bundle.getString("scheme");
			String alipay = "alipays";
			String wechat = "weixin://wap/pay?";
			if (loadUrl != null && (loadUrl.startsWith(alipay) || loadUrl.startsWith(wechat))) {
				try {
					open(loadUrl);
				} catch (Exception exception) {
					exception.printStackTrace();
					openBrowser(url);
					finish();
				}
				return;
			}
		}
		webpageView.loadUrl(url, extraHeaders);
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW. Parse or launch failures are logged and
	 * otherwise ignored.
	 */
	private void openBrowser(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Parses an intent: URI, adds CATEGORY_BROWSABLE and clears any component, so the intent
	 * resolves only to activities that accept browsable links. URISyntaxException goes up to
	 * loadUrl, which then falls back to the browser.
	 */
	private void open(String uri) throws URISyntaxException {
		Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		startActivity(intent);
	}

	/**
	 * A new layout is inflated on each call, but the CommonDialog is built only on the first call;
	 * later inflations are not attached. Listeners are rebound each time, and both buttons simply
	 * cancel the dialog.
	 */
	private void unsubscribeTasterComfirmDialog(String comment) {
		View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (unsubscribeTasterComfirmDialogView == null) {
			unsubscribeTasterComfirmDialogView = new CommonDialog(context, dialogView);
		}
		TextView pageTitleView = (TextView) unsubscribeTasterComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.unsubscribe_taster_tip));

		TextView delCancelView = (TextView) unsubscribeTasterComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unsubscribeTasterComfirmDialogView.cancel();
			}
		});

		TextView delConfirmView = (TextView) unsubscribeTasterComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unsubscribeTasterComfirmDialogView.cancel();
			}
		});
		unsubscribeTasterComfirmDialogView.show();
	}

	/**
	 * Logged-in users only. A new full-screen share panel is built on every call, while the WeChat
	 * sub-dialog is built once and reused. Its listeners cancel whatever panel shareDialogView
	 * refers to at click time.
	 */
	@Override
	protected void shareProduct() {
		if (AppConst.userState.isLoggedIn()) {
			View dialogView = LayoutInflater.from(context).inflate(R.layout.product_share_panel, null);
			shareDialogView = new FullScreenDialog(context, dialogView);

			Window window = shareDialogView.getWindow();
			window.setGravity(Gravity.FILL);

			Button weixinBtnView = (Button) dialogView.findViewById(R.id.weixinBtn);
			weixinBtnView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The WeChat choice needs the WeChat app installed. Otherwise a toast replaces
					// the sub-dialog.
					if (wxApi.isWXAppInstalled()) {
						if (shareToWeixinDialogView == null) {
							View dialogView = LayoutInflater.from(context).inflate(R.layout.share_to_weixin, null);
							shareToWeixinDialogView = new CommonDialog(context, dialogView);
							TextView msgActionView = (TextView) shareToWeixinDialogView.findViewById(R.id.msgAction);
							msgActionView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									shareDialogView.cancel();
									shareToWeixinDialogView.cancel();
									// wechatShare(0) sends to a chat session; the circle action
									// below passes 1 for the timeline.
									wechatShare(0);
								}
							});
							TextView circleActionView = (TextView) shareToWeixinDialogView.findViewById(R.id.circleAction);
							circleActionView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									shareDialogView.cancel();
									shareToWeixinDialogView.cancel();
									wechatShare(1);
								}
							});
							TextView cancelActionView = (TextView) shareToWeixinDialogView.findViewById(R.id.cancelAction);
							cancelActionView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									shareToWeixinDialogView.cancel();
								}
							});
						}
						shareToWeixinDialogView.show();
					} else {
						Toast.makeText(context, R.string.weixin_not_installed, Toast.LENGTH_SHORT).show();
					}
				}
			});

			Button weiboBtnView = (Button) dialogView.findViewById(R.id.weiboBtn);
			weiboBtnView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					shareDialogView.dismiss();
					setWebpageObj();
				}
			});

			Button qqBtnView = (Button) dialogView.findViewById(R.id.qqBtn);
			qqBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareDialogView.dismiss();
					// These bundle keys are read by QQShare.shareToQQ. The target link is the same
					// item URL used by the other share paths, built from itemId.
					Bundle params = new Bundle();
					String targetUrl = LesConst.WEBSITE_ROOT + "community/item/" + itemId;
					params.putString("title", title);
					params.putString("targetUrl", targetUrl);
					params.putString("summary", description);
					params.putString("imageUrl", imageUrl);
					params.putString("imageUrl", imageUrl);
					params.putString("appName", getResources().getString(R.string.app_name));
					params.putInt("req_type", shareType);
					params.putInt("cflag", mExtarFlag);
					doShareToQQ(params);
				}
			});

			Button emailBtnView = (Button) dialogView.findViewById(R.id.emailBtn);
			emailBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareDialogView.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("item_id", "" + itemId);
					bundle.putString("title", title);
					bundle.putString("text", getString(R.string.app_desc));
					Intent intent = new Intent(context, WriteEmailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

			Button copyLinkBtnView = (Button) dialogView.findViewById(R.id.copyLinkBtn);
			copyLinkBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareDialogView.dismiss();
					String link = LesConst.WEBSITE_ROOT + "community/item/" + itemId;
					// Uses the older android.text.ClipboardManager, whose setText stores the link
					// as plain text.
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(link);
					Toast.makeText(context, "已复制到剪切板", Toast.LENGTH_SHORT).show();
				}
			});

			ImageView closeBtnView = (ImageView) dialogView.findViewById(R.id.closeBtn);
			closeBtnView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					shareDialogView.cancel();
				}
			});

			shareDialogView.show();
		} else {
			popupLoginWindow(null);
		}
	}

	@Override
	protected void wechatShare(final int flag) {
		if (imageUrl == null) {
			return;
		}
		Runnable wechatRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					String link = LesConst.WEBSITE_ROOT + "community/item/" + itemId;
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = link;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = description;
					Bitmap thumb = ((BitmapDrawable) ImageUtil.loadImageFromUrl(imageUrl)).getBitmap();
					msg.setThumbImage(thumb);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
					wxApi.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		executorService.submit(wechatRunnable);
	}

	@Override
	protected void doShareToQQ(final Bundle params) {
		Thread qqThread = new Thread(

		new Runnable() {
			@Override
			public void run() {
				mQQShare.shareToQQ(findActivity(context), params, new IUiListener() {

					@Override
					public void onCancel() {
						if (shareType != 5) {
							Toast.makeText(context, "你已取消QQ分享", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onComplete(Object paramObject) {
						Toast.makeText(context, "已分享", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(UiError paramUiError) {
						Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
					}

				});
			}

		});
		qqThread.start();
	}

	@Override
	protected void setWebpageObj() {
		if (Utils.isNullOrEmpty(imageUrl)) {
			return;
		}
		Runnable weiboRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
					weiboMessage.mediaObject = getTextObj();

					WebpageObject mediaObject = new WebpageObject();
					// identify gets a random UUID for each share, so every Weibo message object
					// has its own identifier.
					mediaObject.identify = UUID.randomUUID().toString();

					mediaObject.title = title;
					mediaObject.description = description;

					Bitmap bm = ((BitmapDrawable) ImageUtil.loadImageFromUrl(imageUrl)).getBitmap();
					ByteArrayOutputStream stream = null;
					try {
						stream = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.JPEG, 85, stream);
						mediaObject.thumbData = stream.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (stream != null) {
								stream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					mediaObject.actionUrl = LesConst.WEBSITE_ROOT + "community/item/" + itemId;
					mediaObject.defaultText = title + " " + description;
					weiboMessage.mediaObject = mediaObject;
					mWBAPI.shareMessage(findActivity(context), weiboMessage, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		executorService.submit(weiboRunnable);
	}

	/**
	 * Runs the initial load. It fetches the item and posts it to respHandler, then fetches related
	 * items, which post themselves to relItemsHandler, so the detail arrives before the
	 * related-items request starts. quit() is called before loop(), so loop() returns immediately
	 * and the thread ends.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
			loadRelItems();
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Fills a message through pullPrepayData and hands it to prepayRespHandler, which keeps
	 * "pay_id" as initialPayId on success.
	 */
	class PullPrepayThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			pullPrepayData(message);
			prepayRespHandler.sendMessage(message);
		}
	}

	/**
	 * Fills a message through pullTipPackagesData and hands it to tipPackagesRespHandler, which
	 * parses the package list and opens the tip dialog.
	 */
	class PullTipPackagesThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			pullTipPackagesData(message);
			tipPackagesRespHandler.sendMessage(message);
		}
	}

	@Override
	protected TextObject getTextObj() {
		TextObject textObj = new TextObject();
		String msgText = "好搭人经验分享：" + title + " " + LesConst.WEBSITE_ROOT + "community/item/" + itemId;
		textObj.text = msgText;
		return textObj;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taste);
		// subject is the tip label sent with both the Alipay order and the tip record.
		subject = getResources().getString(R.string.tip_me);

		Intent intent = getIntent();
		if (intent != null) {
			itemId = Utils.toLongValue(intent.getStringExtra("item_id"), 0L);
			target = intent.getStringExtra("target");
		}

		// The WeChat API client is keyed from AppConst.KVS, and wechatShare uses it later to send
		// requests.
		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));

		Intent _intent = getIntent();
		mShareType = _intent.getIntExtra("key_share_type", 1);
		// Registers this activity with the Weibo SDK using the app key from AppConst.KVS and the
		// requested permission scopes. setWebpageObj needs this client in place.
		AuthInfo mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "https://auth.example/login",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

		mWBAPI = WBAPIFactory.createWBAPI(this);
		mWBAPI.registerApp(this, mAuthInfo);

		// QQShare is built from the QQAuth token, and doShareToQQ uses it.
		mQQAuth = QQAuth.createInstance(mAppid, getApplicationContext());
		mQQShare = new QQShare(this, mQQAuth.getQQToken());

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		topBarRightView = (LinearLayout) findViewById(R.id.topBarRight);
		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		optBtnBoxView = (RelativeLayout) findViewById(R.id.optBtnBox);
		optBtnBoxView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		photoCounterView = (TextView) findViewById(R.id.photoCounter);
		proDetailContainerView = (RelativeLayout) findViewById(R.id.itemDetailContainer);
		itemTitleView = (TextView) findViewById(R.id.itemTitle);
		proDescView = (TextView) findViewById(R.id.proDesc);
		proPosterBoxView = (RelativeLayout) findViewById(R.id.proPosterBox);
		proPosterPhotoView = (ImageView) findViewById(R.id.proPosterPhoto);
		proPosterPhotoView.setOnClickListener(activityListener);
		memberIconView = (ImageView) findViewById(R.id.memberIcon);
		itemPostTimeView = (TextView) findViewById(R.id.itemPostTime);
		itemPosterView = (TextView) findViewById(R.id.proPoster);
		itemPosterView.setOnClickListener(activityListener);
		pointsView = (TextView) findViewById(R.id.points);
		levelView = (TextView) findViewById(R.id.level);
		followPosterView = (TextView) findViewById(R.id.followPoster);
		followPosterView.setOnClickListener(activityListener);
		itemTypeTagView = (TextView) findViewById(R.id.itemTypeTag);
		itemLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
		itemLocView = (TextView) findViewById(R.id.itemLoc);
		// mLayout is the full-screen video container that MyWebChromeClient.onHideCustomView
		// clears and hides.
		mLayout = (FrameLayout) findViewById(R.id.fl_video);		
		webpageView = (WebView) findViewById(R.id.proText);
		webpageView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		openNewView = (TextView) findViewById(R.id.openNew);
		openNewView.setOnClickListener(activityListener);
		tipMeView = (TextView) findViewById(R.id.tipMe);
		tipMeView.setOnClickListener(activityListener);
		photosBoxView = (FrameLayout) findViewById(R.id.photosBox);
		itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
		gDetector = new GestureDetector(new MyGestureDetector());
		proVideosBoxView = (LinearLayout) findViewById(R.id.itemVideosBox);
		videoItemBoxView = (FrameLayout) findViewById(R.id.videoItemBox);
		videoItemView = (ImageView) findViewById(R.id.videoItem);
		relItemBoxView = (RelativeLayout) findViewById(R.id.relItemBox);
		relItemPhotoView = (ImageView) findViewById(R.id.relItemPhoto);
		relVideoItemBoxView = (FrameLayout) findViewById(R.id.relVideoItemBox);
		relVideoItemView = (ImageView) findViewById(R.id.relVideoItem);
		relItemTitleHeaderView = (TextView) findViewById(R.id.relItemTitleHeader);
		relItemTitleView = (TextView) findViewById(R.id.relItemTitle);
		itemFooterView = (LinearLayout) findViewById(R.id.itemFooter);
		categoriesGridView = (GridView) findViewById(R.id.categoriesGrid);
		itemReadsCountView = (TextView) findViewById(R.id.itemReadsCount);
		proStatsView = (LinearLayout) findViewById(R.id.itemStats);
		shareNowBoxView = (LinearLayout) findViewById(R.id.shareNowBox);
		shareNowBoxView.setOnClickListener(activityListener);
		interactionNowBoxView = (LinearLayout) findViewById(R.id.interactionNowBox);
		interactionNowBoxView.setOnClickListener(activityListener);
		pinNowBoxView = (LinearLayout) findViewById(R.id.pinNowBox);
		pinNowBoxView.setOnClickListener(activityListener);
		likesBoxView = (LinearLayout) findViewById(R.id.likesBox);
		likesBoxView.setOnClickListener(activityListener);
		proLikeIconView = (ImageView) findViewById(R.id.itemLikeIcon);
		itemLikesCountView = (TextView) findViewById(R.id.itemLikesCount);
		favBtnView = (ImageView) findViewById(R.id.favBtn);
		favBtnView.setOnClickListener(activityListener);
		itemFlagView = (TextView) findViewById(R.id.itemFlag);
		itemFlagView.setOnClickListener(activityListener);
		relItemsBoxView = (LinearLayout) findViewById(R.id.relItemsBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		// Runs with the load result. It always hides the spinner and shows the top-bar actions. A
		// missing "liked" key makes itemInfoObj.get throw; the catch then shows data_unloaded and
		// the content stays hidden. If printItemInfo failed to parse the item, itemInfoObj is null
		// and the same catch applies.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					topBarRightView.setVisibility(View.VISIBLE);

					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						itemInfo = data.getString("item_info");
						if (Utils.isNullOrEmpty(itemInfo)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getString(R.string.CONN_NOT_AVAILABLE));
							return;
						}
						printItemInfo();
						int isLiked = Utils.toIntValue(itemInfoObj.get("liked"));
						if (isLiked == 1) {
							proLikeIconView.setImageResource(R.drawable.likes_on);
						}
						itemPhotos = data.getString("item_photos");
						// With no photos, share thumbnails fall back to the site logo. Otherwise
						// listProPhotos makes the first photo's URL the thumbnail.
						if (Utils.isNullOrEmpty(itemPhotos)) {
							imageUrl = LesConst.WEBSITE_ROOT + "digitchanimage/logo.png";
						} else {
							listProPhotos(itemPhotos);
						}
						scrollBoxView.setVisibility(View.VISIBLE);
					} else {
						// A failure with an ERROR_404 reason only shows that reason as a toast.
						// Without a reason, the failure box with the refresh button appears
						// instead.
						String reason = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(reason)) {
							Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
						} else {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getString(R.string.CONN_NOT_AVAILABLE));
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// A failure here leaves the related-items box hidden and shows no message.
		relItemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						parseRelItems(data);
					}
				} catch (Exception e) {
				}
			}
		};

		sharedHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;

					if (resultCode == LesConst.YES) {
					}
				} catch (Exception e) {
				}
			}
		};

		// Started only after respHandler and relItemsHandler exist, because the thread sends to
		// both.
		new PullThread().start();

		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						// "followed" equal to 1 switches the button to the grey follow_added
						// style; any other value restores the add_follow style. A missing value
						// counts as 0.
						int follow = Utils.toIntValue(data.getString("followed"), 0);
						if (follow == 1) {
							followPosterView.setText(getResources().getString(R.string.follow_added));
							followPosterView.setBackgroundResource(R.drawable.border_light_grey);
							followPosterView.setTextColor(getResources().getColor(R.color.dark_grey));
						} else {
							followPosterView.setText(getResources().getString(R.string.add_follow));
							followPosterView.setBackgroundResource(R.drawable.border_primary_btn);
							followPosterView.setTextColor(getResources().getColor(R.color.black));
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Writes the server's "faved" and "fav_count" into itemInfoObj, so the next showOptDialog
		// shows the new state. If the options dialog exists, its label is updated and the dialog
		// is closed.
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						int favCount = Utils.toIntValue(data.getString("fav_count"));
						int faved = Utils.toIntValue(data.getString("faved"));
						if (faved == 1) {
							Toast.makeText(context, getResources().getString(R.string.faved), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, getResources().getString(R.string.unfaved), Toast.LENGTH_SHORT).show();
						}

						itemInfoObj.put("faved", faved);
						itemInfoObj.put("fav_count", favCount);

						if (optDialogView != null) {
							LinearLayout favItemBoxView = (LinearLayout) optDialogView.findViewById(R.id.favItemBox);
							TextView favItemView = (TextView) optDialogView.findViewById(R.id.favItem);
							if (faved == 0) {
								favItemView.setText(getResources().getString(R.string.fav));
								favItemView.setTextColor(getResources().getColor(R.color.black));
							} else {
								favItemView.setText(getResources().getString(R.string.faved));
								favItemView.setTextColor(getResources().getColor(R.color.app_color));
							}
							optDialogView.cancel();
						}
					} else {
						Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Takes the server's count instead of incrementing locally, so the displayed number
		// matches the server even after repeated taps. It also records "liked" and "like_count" in
		// itemInfoObj for the options dialog.
		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						int likeCount = Utils.toIntValue(data.getString("like_count"));
						itemLikesCountView.setText("" + likeCount);
						itemLikeCount = Utils.toIntValue(likeCount);
						int liked = Utils.toIntValue(data.getString("liked"));
						if (liked == 1) {
							Toast.makeText(context, getResources().getString(R.string.liked), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, getResources().getString(R.string.unliked), Toast.LENGTH_SHORT).show();
						}

						itemInfoObj.put("liked", liked);
						itemInfoObj.put("like_count", itemLikeCount);

						if (optDialogView != null) {
							LinearLayout likeItemBoxView = (LinearLayout) optDialogView.findViewById(R.id.likeItemBox);
							TextView likeItemView = (TextView) optDialogView.findViewById(R.id.likeItem);
							if (liked == 0) {
								likeItemView.setText(getResources().getString(R.string.like_it));
								likeItemView.setTextColor(getResources().getColor(R.color.black));
							} else {
								likeItemView.setText(getResources().getString(R.string.liked));
								likeItemView.setTextColor(getResources().getColor(R.color.app_color));
							}
							optDialogView.cancel();
						}
					} else {
						Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// A successful response carries the package list, which readTipPackagesResults parses
		// before it opens the tip dialog.
		tipPackagesRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						readTipPackagesResults(data);
					}
				} catch (Exception e) {
				}
			}
		};

		// A confirmed tip record closes the tip dialog; failures show nothing.
		tipHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.tiped), Toast.LENGTH_SHORT).show();
						hideTipDialog();
					}
				} catch (Exception e) {
				}
			}
		};

		// Stores "pay_id", which wechatpayClicked requires before it will open the pay page. A
		// failure without an ERROR_500 reason, or any exception, shows an alert whose button
		// finishes the activity.
		prepayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						initialPayId = data.getString("pay_id");
					} else {
						String reason = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(reason)) {
							Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
						} else {
							new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).show();
						}
					}
				} catch (Exception e) {
					new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
				}
			}
		};

		// SDK_PAY_FLAG arrives after PayTask.pay returns. It resets the check counter and starts
		// polling the server for the Alipay notice. The SDK result string in msg.obj is not
		// checked. SDK_CHECK_FLAG only toasts msg.obj.
		alipayHandler = new MessageHandler() {
			@SuppressWarnings("unused")
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG:
						alipayRespCheckedTimes = 0;
						scanAlipay();
						break;
					case SDK_CHECK_FLAG:
						Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}
			}
		};

		// On success alipaySigned launches PayTask with the signed order; otherwise a toast
		// reports the signing failure.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						alipaySigned(data);
					} else {
						Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		// Polls until the server reports a payment. The "payment" string is split on
		// LesConst.VALUE_SP, and its second and fourth fields must match. A mismatch shows an
		// alert that finishes the activity; a match records the tip. Empty replies, failures and
		// short arrays (caught as exceptions) retry every 2 s, up to 150 times, which is about
		// five minutes.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						final String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							final String[] payments = payment.split(LesConst.VALUE_SP);
							if (!payments[1].equals(payments[3])) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								}).show();
								return;
							} else {
								postTipData();
							}
						}
					} else {
						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch (Exception e) {
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// Same polling and comparison as the Alipay handler, but for WeChat pay. The scanning flag
		// is cleared first; rescanWechatpay sets it again when another check is scheduled, so
		// wechatpayClicked does not start a second chain meanwhile.
		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				wechatpayScanning = false;
				try {
					int resultCode = message.what;
					Bundle data = message.getData();

					if (resultCode == LesConst.YES) {
						final String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							final String[] payments = payment.split(LesConst.VALUE_SP);
							if (!payments[1].equals(payments[3])) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								}).show();
								return;
							} else {
								postTipData();
							}
						}
					} else {
						if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch (Exception e) {
					if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
	}

	/**
	 * Sends item_id to /taste/item and lets MsgWrapper.wrap set the message code and data. If the
	 * request throws, the message is still sent with the fields it already had.
	 */
	private void pullData(Message message) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", itemId + "");
			String respStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/taste/item");

			MsgWrapper.wrap(respStr, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for up to LesConst.TOP_20 related items. The result goes to relItemsHandler from this
	 * worker thread.
	 */
	private void loadRelItems() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", itemId + "");
			params.put("len", LesConst.TOP_20 + "");
			String respStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/taste/relativeitems");

			Message message = new Message();
			MsgWrapper.wrap(respStr, message);
			relItemsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps an empty response into the message that PullPrepayThread forwards to
	 * prepayRespHandler.
	 */
	private void pullPrepayData(Message message) {
		try {
			MsgWrapper.wrap("", message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The getString calls on required keys throw when a key is missing. The catch then ends the
	 * method early, so the views after that point stay in their layout defaults. adder_member,
	 * adder_points (default "0"), adder_level (default "Lv1") and video_url are optional and
	 * checked with has first.
	 */
	private void printItemInfo() {
		try {
			openNewView.setVisibility(View.VISIBLE);
			itemInfoObj = new JSONObject(itemInfo);
			String postTime = itemInfoObj.getString("add_time");
			itemPostTimeView.setText(postTime);
			if (itemInfoObj.has("adder_member")) {
				isAdderMember = Utils.toIntValue(itemInfoObj.getString("adder_member"));
			}
			if (isAdderMember == 1) {
				memberIconView.setVisibility(View.VISIBLE);
			}
			followTaster = Utils.toIntValue(itemInfoObj.getString("adder_followed"));
			if (followTaster == 1) {
				followPosterView.setText(getResources().getString(R.string.followed));
				followPosterView.setBackgroundResource(R.drawable.border_light_grey);
				followPosterView.setTextColor(getResources().getColor(R.color.dark_grey));
			}
			posterId = itemInfoObj.getString("adder_id");
			posterName = itemInfoObj.getString("adder_name");
			posterPhoto = itemInfoObj.getString("adder_avatar");

			itemPosterView.setText(posterName);
			itemPosterView.setTag(posterId);
			proPosterPhotoView.setTag(posterId);
			if (Utils.isNullOrEmpty(posterPhoto)) {
				proPosterPhotoView.setImageResource(R.drawable.tastecoffee);
			} else {
				// GIF avatars go through the inherited loadImage; other formats go through Glide.
				// Failures in either are ignored and the view keeps its current image.
				if (posterPhoto.endsWith("gif") || posterPhoto.endsWith("GIF")) {
					try {
						loadImage(proPosterPhotoView, posterPhoto);
					} catch (Exception e) {
					}
				} else {
					try {
						Glide.with(context).load(posterPhoto).into(proPosterPhotoView);
					} catch (Exception e) {
					}
				}
			}

			String points = "0";
			if (itemInfoObj.has("adder_points")) {
				points = itemInfoObj.getString("adder_points");
			}
			pointsView.setText(points);

			String level = "Lv1";
			if (itemInfoObj.has("adder_level")) {
				level = itemInfoObj.getString("adder_level");
			}
			levelView.setText(level);

			// windowWidth is computed only when it is still zero, then passed to initCommonWebView
			// below.
			if (windowWidth == 0) {
				windowWidth = Utils.getWindowWidth(this);
			}

			itemDetail = itemInfoObj.getString("detail");
			if (!Utils.isNullOrEmpty(itemDetail)) {
				// Each link found in the detail is replaced by Utils.formatUrlLink's form, and
				// only that formatted copy is rendered as HTML. description keeps the raw "detail"
				// text for the description view and for sharing.
				List<String> urlLinkArr = Utils.parseUrlLink(itemDetail);
				if (urlLinkArr != null && urlLinkArr.size() > 0) {
					for (int i = 0; i < urlLinkArr.size(); i++) {
						String urlLink = urlLinkArr.get(i);
						itemDetail = itemDetail.replace(urlLink, Utils.formatUrlLink(urlLink));
					}
				}
			}

			title = itemInfoObj.getString("title");
			itemTitleView.setText(title);

			outerLink = itemInfoObj.getString("outer_link");
			description = itemInfoObj.getString("detail");
			proDescView.setText(description);

			initCommonWebView(webpageView, windowWidth);
			// Without an outer link, the detail HTML gets CSS added and is loaded with
			// WEBSITE_ROOT as its base URL. The JavaScript bridge is registered as "imagelistener"
			// for the injected image clicks. With an outer link, that page is loaded instead.
			if (Utils.isNullOrEmpty(outerLink)) {
				itemDetail = Utils.addCss(itemDetail);
				webpageView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, itemDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
				webpageView.addJavascriptInterface(new JavascriptInterface(this, "" + itemId, itemDetail), "imagelistener");
			} else {
				webpageView.loadUrl(outerLink);
			}
			webpageView.setWebViewClient(new TheWebViewClient());
			webpageView.setWebChromeClient(new MyWebChromeClient());

			// cat_array must be a JSON array; any other type fails the cast and stops the rest of
			// this method.
			JSONArray catArr = (JSONArray) itemInfoObj.get("cat_array");
			categoriesAdapter = new CategoriesAdapter(context, catArr);
			categoriesGridView.setAdapter(categoriesAdapter);

			String readsCount = itemInfoObj.getString("view_count");
			itemReadsCountView.setText(readsCount + getResources().getString(R.string.displays));

			itemLikeCount = Utils.toIntValue(itemInfoObj.getString("like_count"));
			itemLikesCountView.setText(itemLikeCount + "");

			if (Utils.toIntValue(itemInfoObj.getString("faved")) == 1) {
				favBtnView.setImageResource(R.drawable.iheart_on);
			}

			itemFavCount = Utils.toIntValue(itemInfoObj.getString("fav_count"));

			itemFooterView.setVisibility(View.VISIBLE);

			String typeTag = itemInfoObj.getString("link_type");
			if (Utils.isNullOrEmpty(typeTag)) {
				itemTypeTagView.setVisibility(View.GONE);
			} else {
				String btnLabel = Utils.parseLinkTypeText(context, typeTag);
				itemTypeTagView.setText(btnLabel);
			}
			if (itemInfoObj.has("video_url")) {
				videoUrl = itemInfoObj.getString("video_url");
			}
			if (!Utils.isNullOrEmpty(videoUrl)) {
				Glide.with(this).load(videoUrl).into(videoItemView);
				videoItemBoxView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
				proVideosBoxView.setVisibility(View.VISIBLE);
			}

			// Keeps a most-recent-first list of viewed ids in a file. The current id goes in
			// first, then up to TOP_100 stored ids, and the LinkedHashMap drops duplicates while
			// keeping first insertion order. For example, stored 5,3,7 with current id 3 gives
			// 3,5,7 joined by OBJECT_SP.
			String txtRead = Utils.readFile("browsed_taste_items.together.ini");
			if (Utils.isNullOrEmpty(txtRead)) {
				Utils.saveFile("browsed_taste_items.together.ini", "" + itemId);
			} else {
				StringBuffer buffer = new StringBuffer();
				Map<String, String> tmpSet = new LinkedHashMap<String, String>();
				tmpSet.put("" + itemId, "" + itemId);
				String[] ids = txtRead.split(LesConst.OBJECT_SP);
				for (int i = 0; i < LesConst.TOP_100 && i < ids.length; i++) {
					tmpSet.put(ids[i], ids[i]);
				}
				Iterator<String> keys = tmpSet.keySet().iterator();
				while (keys.hasNext()) {
					buffer.append(keys.next());
					if (keys.hasNext()) {
						buffer.append(LesConst.OBJECT_SP);
					}
				}
				Utils.saveFile("browsed_taste_items.together.ini", buffer.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One flipper page is inflated per photo, and the first photo's URL becomes imageUrl for share
	 * thumbnails. A single Handler advances the flipper every 5000 ms and reschedules itself. It
	 * is kept in photoHandler so onDestroy can stop it.
	 */
	private void listProPhotos(String proPhotos) {
		if (Utils.isNullOrEmpty(proPhotos)) {
			return;
		}
		photosBoxView.setVisibility(View.VISIBLE);
		try {
			photosArr = new JSONArray(proPhotos);
			proPhotosCount = photosArr.length();
			setPhotoCounter();
			for (int i = 0; i < proPhotosCount; i++) {
				String path = "";
				View v = View.inflate(context, R.layout.pro_highlight_photo_item, null);
				ImageView proPhotoIntroView = (ImageView) v.findViewById(R.id.itemPhoto);
				JSONObject obj = photosArr.getJSONObject(i);
				path = obj.getString("url");
				loadImage(proPhotoIntroView, path);
				if (i == 0) {
					imageUrl = path;
				}
				proPhotoIntroView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
				itemPhotosFlipperView.addView(v, i);
			}

			final Handler handler = new Handler();
			photoHandler = handler;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// pos wraps in step with ViewFlipper.showNext; with 3 photos it goes 0→1→2→0.
					// The counter reads the flipper's displayed child, not pos.
					if (pos < (proPhotosCount - 1)) {
						pos += 1;
					} else {
						pos = 0;
					}

					itemPhotosFlipperView.showNext();
					setPhotoCounter();

					handler.postDelayed(this, 5000);
				}
			};
			handler.postDelayed(runnable, 5000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing is shown for a missing, empty or malformed list. Otherwise the adapter builds one
	 * row view per item with activityListener attached, and the rows are appended to
	 * resultListBoxView.
	 */
	private void parseRelItems(Bundle data) {
		String relItemsStr = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(relItemsStr)) {
			try {
				JSONArray relItemsArr = new JSONArray(relItemsStr);
				int relItemArrLen = relItemsArr.length();
				if (relItemArrLen > 0) {
					relItemsBoxView.setVisibility(View.VISIBLE);
					JsonTasteListAdapter tasteListAdapter = new JsonTasteListAdapter(context, R.layout.list_taste_row_box, relItemsArr, activityListener, 0);
					tasteListAdapter.addViews();
					List<View> tasteViews = tasteListAdapter.getItems();
					if (tasteViews != null && tasteViews.size() > 0) {
						for (int i = 0; i < tasteViews.size(); i++) {
							resultListBoxView.addView(tasteViews.get(i));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs the loaded item, since the like and favourite labels come from itemInfoObj. The dialog
	 * is built once, but its listeners and labels are refreshed on every show so they match the
	 * latest server state.
	 */
	protected void showOptDialog() {
		if (itemInfoObj == null) {
			return;
		}
		hideItemActions();
		if (optDialogView == null) {
			View dialogView = LayoutInflater.from(context).inflate(R.layout.fav_like_dialog_box, null);
			optDialogView = new ActivityBase.TransparentDialog(context, dialogView);
		}
		Window window = optDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);

		TextView closeDialogView = (TextView) optDialogView.findViewById(R.id.closeDialog);
		closeDialogView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				optDialogView.cancel();
			}
		});

		LinearLayout likeItemBoxView = (LinearLayout) optDialogView.findViewById(R.id.likeItemBox);
		TextView likeItemView = (TextView) optDialogView.findViewById(R.id.likeItem);
		int isLiked = 0;
		if (itemInfoObj.has("liked")) {
			try {
				isLiked = Utils.toIntValue(itemInfoObj.get("liked"));
			} catch (Exception e) {
			}
		}
		if (isLiked == 1) {
			likeItemView.setText(getResources().getString(R.string.liked));
			likeItemView.setTextColor(getResources().getColor(R.color.app_color));
		} else {
			likeItemView.setText(getResources().getString(R.string.like_it));
			likeItemView.setTextColor(getResources().getColor(R.color.black));
		}
		likeItemBoxView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				likeItem();
			}
		});

		LinearLayout favItemBoxView = (LinearLayout) optDialogView.findViewById(R.id.favItemBox);
		TextView favItemView = (TextView) optDialogView.findViewById(R.id.favItem);
		int isFaved = 0;
		if (itemInfoObj.has("faved")) {
			try {
				isFaved = Utils.toIntValue(itemInfoObj.get("faved"));
			} catch (Exception e) {
			}
		}
		if (isFaved == 1) {
			favItemView.setText(getResources().getString(R.string.faved));
			favItemView.setTextColor(getResources().getColor(R.color.app_color));
		} else {
			favItemView.setText(getResources().getString(R.string.fav));
			favItemView.setTextColor(getResources().getColor(R.color.black));
		}
		favItemBoxView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				favItem();
			}
		});

		LinearLayout tipItemBoxView = (LinearLayout) optDialogView.findViewById(R.id.tipItemBox);
		tipItemBoxView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				tipMe();
			}
		});

		optDialogView.show();
	}

	/**
	 * Posts item_id to the favourite endpoint, which returns the new faved flag and count to
	 * favItemHandler. The same call both favourites and unfavourites, depending on the server's
	 * state.
	 */
	private void favItem() {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", itemId + "");
				String respStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/taste/favtaste");
				Message message = new Message();
				MsgWrapper.wrap(respStr, message);
				favItemHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Posts item_id to the like endpoint, which returns the new liked flag and like_count to
	 * likeItemHandler. Repeating the call toggles the state on the server.
	 */
	private void likeItem() {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", itemId + "");
				String respStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/taste/liketaste");
				Message message = new Message();
				MsgWrapper.wrap(respStr, message);
				likeItemHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Shows a one-based position, for example "2/5" when child index 1 of five photos is
	 * displayed.
	 */
	private void setPhotoCounter() {
		int displayedChild = itemPhotosFlipperView.getDisplayedChild();
		photoCounterView.setText((displayedChild + 1) + "/" + proPhotosCount);
		photoCounterView.setVisibility(View.VISIBLE);
	}

	/**
	 * A fling to the left advances and a fling to the right goes back, both wrapping around. With
	 * four photos, a right fling at pos 0 jumps to 3. With one photo or none, or when both x
	 * positions are equal, the gesture is left unconsumed.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (proPhotosCount <= 1) {
				return false;
			}
			if (e1.getX() > e2.getX()) {// Left
				itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
				itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
				if (pos < (proPhotosCount - 1)) {
					pos += 1;
				} else {
					pos = 0;
				}
				itemPhotosFlipperView.setDisplayedChild(pos);
				setPhotoCounter();
			} else if (e1.getX() < e2.getX()) {// Right
				itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
				itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
				if (pos > 0) {
					pos -= 1;
				} else {
					pos = proPhotosCount - 1;
				}
				itemPhotosFlipperView.setDisplayedChild(pos);
				setPhotoCounter();
			} else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}

		@Override
		public void onShowPress(MotionEvent event) {
		}
	}

	private TextView tipMeView;

	/**
	 * Each call fetches a new prepay id. The package list is fetched only while none is cached;
	 * after that the dialog opens directly.
	 */
	private void tipMe() {
		new PullPrepayThread().start();
		if (tipPackagesObjArr == null || tipPackagesObjArr.length() == 0) {
			new PullTipPackagesThread().start();
		} else {
			showTipDialog();
		}
	}

	private void pullTipPackagesData(Message message) {
		try {
			MsgWrapper.wrap("", message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null list leaves the dialog closed; unparsable JSON shows data_unloaded instead.
	 */
	private void readTipPackagesResults(Bundle data) {
		String tipPackagesStr = data.getString(AppConst.RESULT_LIST);
		if (tipPackagesStr == null) {
			return;
		}
		try {
			tipPackagesObjArr = new JSONArray(tipPackagesStr);
			showTipDialog();
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes any tip dialog already showing, then reuses or creates it. A new adapter is built
	 * from tipPackagesObjArr on each show, so the picked flags stored in the JSON objects carry
	 * over between openings.
	 */
	protected void showTipDialog() {
		hideTipDialog();
		if (tipDialogView == null) {
			View dialogView = LayoutInflater.from(context).inflate(R.layout.item_tip_dialog_box, null);
			tipDialogView = new ActivityBase.TransparentDialog(context, dialogView);
		}
		Window window = tipDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);

		TextView closeDialogView = (TextView) tipDialogView.findViewById(R.id.closeDialog);
		closeDialogView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tipDialogView.cancel();
			}
		});

		GridView listView = (GridView) tipDialogView.findViewById(R.id.itemsGrid);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Tapping a package toggles its "picked" flag (1↔0, or 1 when absent) and
					// makes its "val" the tip amount. The payment chooser opens even when the tap
					// cleared the flag.
					JSONObject obj = tipPackagesObjArr.getJSONObject(position);
					if (obj.has(pickedKey)) {
						int picked = obj.getInt(pickedKey);
						// 反选
						if (picked == 1) {
							obj.put(pickedKey, 0);
						} else {
							obj.put(pickedKey, 1);
						}
					} else {
						obj.put(pickedKey, 1);
					}
					adapter.notifyDataSetChanged();
					tipVal = obj.getString("val");

					popupPayWindow(null);
				} catch (Exception e) {
				}
			}
		});

		try {
			adapter = new TipPackagesAdapter(context, tipPackagesObjArr);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
		}

		tipDialogView.show();
	}

	protected void hideTipDialog() {
		if (tipDialogView != null) {
			tipDialogView.cancel();
		}
	}

	@Override
	public void alipayClicked() {
		alipay();
	}
	
	private String initialPayId = null;
	private boolean wechatpayScanning = false;
	
	/**
	 * WeChat pay needs both the prepay id and a chosen amount. The pay page URL carries ta,
	 * payer_id and pay_id as query parameters. Polling starts only if no chain is already running,
	 * and the counter is reset so the new chain gets a full 150 checks.
	 */
	@Override
	public void wechatpayClicked() {
		if(Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(context, getResources().getString(R.string.data_preparing), Toast.LENGTH_SHORT).show();
		} else if(Utils.isNullOrEmpty(tipVal)) {
			Toast.makeText(context, getResources().getString(R.string.tip_empty), Toast.LENGTH_SHORT).show();
		} else {
			String link = this.getResources().getString(R.string.wechat_pay_web_link) + "?ta=" + tipVal + "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
			Bundle bundle = new Bundle();
			bundle.putString("url", link);
			bundle.putString("title",  this.getResources().getString(R.string.wechatpay_text));
			Intent intent = new Intent(context, WebPageActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			
			wechatpayRespCheckedTimes = 0;
			if (!wechatpayScanning) {
				wechatpayScanning = true;
				scanWechatpay();
			}
		}
	}

	private static final int SDK_PAY_FLAG = 1;

	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Each check is scheduled 2000 ms after the previous reply, so 150 checks cover about five
	 * minutes. The two counters are static, so all instances in the process share them.
	 */
	private static final int maxPayRespCheckTimes = 150;
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	public String paymentId = "";

	/**
	 * Asks the server for the WeChat pay notice for initialPayId, off the UI thread, and forwards
	 * the wrapped reply to wechatpayRespHandler. An exception is rethrown inside the executor
	 * task, so it is held by the submitted Future and no reply message is sent.
	 */
	private void scanWechatpay() {
		Runnable timedTaskRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutWechatpaySynNoticeWS wepayRespWS = new CheckoutWechatpaySynNoticeWS();
					String respStr = wepayRespWS.request(context, initialPayId);
					Message message = new Message();
					MsgWrapper.wrap(respStr, message);
					wechatpayRespHandler.sendMessage(message);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		payTaskExecutorService.submit(timedTaskRunnable);
	}

	/**
	 * Same check for Alipay, keyed by paymentId from the signing response. The reply goes to
	 * alipayRespHandler.
	 */
	private void scanAlipay() {
		Runnable timedTaskRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutAlipaySynNoticeWS alipayRespWS = new CheckoutAlipaySynNoticeWS();
					String respStr = alipayRespWS.request(context, paymentId);
					Message message = new Message();
					MsgWrapper.wrap(respStr, message);
					alipayRespHandler.sendMessage(message);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		payTaskExecutorService.submit(timedTaskRunnable);
	}

	/**
	 * Called from the reply handler. new Handler() binds to that handler's thread, and the next
	 * check runs 2000 ms later. The counter rises before the delayed check, so the handler's limit
	 * counts scheduled checks.
	 */
	private void rescanWechatpay() {
		wechatpayScanning = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scanWechatpay();
			}
		}, 2000);
		wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Like rescanWechatpay, but there is no scanning flag to maintain for Alipay.
	 */
	private void rescanAlipay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scanAlipay();
			}
		}, 2000);
		alipayRespCheckedTimes++;
	}

	public String subject = "";
	String tipVal = "";
	/**
	 * Set to true by TheWebViewClient on the first navigation that is not a tenpay URL.
	 */
	boolean isFirstLoad = false;

	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	private void alipay() {
		// An empty tip amount stops the payment with a toast. Otherwise the order goes to the
		// server for signing, and alipaySignHandler continues the flow.
		if (TextUtils.isEmpty(tipVal)) {
			Toast.makeText(context, getResources().getString(R.string.tip_empty), Toast.LENGTH_LONG).show();
			return;
		}

		Map<String, String> orderInfo = getAlipayOrderInfo();
		alipaySign(orderInfo);
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// The order carries only the subject and the tip amount under "ta"; the server adds
		// everything else when it signs.
		Map<String, String> params = new HashMap<String, String>();
		params.put("subject", subject);
		params.put("ta", tipVal);

		return params;
	}

	/**
	 * Signing is a network call, so it runs on a new thread and reports to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfo) {
		new Thread() {
			@Override
			public void run() {
				String respStr = new CheckoutAlipaySignWS().request(context, orderInfo);
				Message message = new Message();
				MsgWrapper.wrap(respStr, message);
				alipaySignHandler.sendMessage(message);
			}
		}.start();
	}

	private void alipaySigned(Bundle data) {
		// Both order_info and payment_id are required. paymentId is stored even when the other
		// field is missing, and polling keys its checks by that field. PayTask.pay blocks, so it
		// runs on its own thread; true asks the SDK to show its loading UI.
		final String orderInfo = data.getString("order_info");
		paymentId = data.getString("payment_id");
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(context, "签名失败", Toast.LENGTH_SHORT).show();
			return;
		} else {
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(findActivity(context));
					// 调用支付接口，获取支付结果
					String result = alipay.pay(orderInfo, true);

					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					alipayHandler.sendMessage(msg);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}
	}

	/**
	 * Records the tip on the server with item_id, tip and subject once a payment is confirmed.
	 * tipHandler closes the dialog on success.
	 */
	private void postTipData() {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", itemId + "");
				params.put("tip", tipVal);
				params.put("subject", subject);
				String respStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/taste/list");
				Message message = new Message();
				MsgWrapper.wrap(respStr, message);
				tipHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Only http and https stay in the app, through loadUrl; any other scheme goes to an external
	 * app. A URL with no scheme leaves scheme null, and the resulting exception is caught and
	 * logged.
	 */
	@Override
	public void doSchemeJump(String url, Map<String, String> extraHeaders) {
		try {
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if (scheme.equals("http") || scheme.equals("https")) {
					loadUrl(url, uri, extraHeaders);
				} else {
					openBrowser(url);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and leaves the activity only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webpageView.canGoBack()) {
			webpageView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The photo runnable is removed first so it cannot post to the flipper after the activity
		// is gone. Then the WebView is hidden, emptied and destroyed.
		if (photoHandler != null)
			photoHandler.removeCallbacksAndMessages(null);
		if (webpageView != null) {
			webpageView.setVisibility(View.GONE);
			webpageView.removeAllViews();
			webpageView.destroy();
			releaseAllWebViewCallback();
		}
		super.onDestroy();
	}

	/**
	 * Uses reflection to set the static sConfigCallback field of android.webkit.BrowserFrame to
	 * null when it exists. Where that class or field is absent, the exceptions are swallowed and
	 * nothing changes.
	 */
	public void releaseAllWebViewCallback() {
		try {
			Field sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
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

	/**
	 * Posts posterId to the follow endpoint. The reply's "followed" flag sets the button style in
	 * followHandler, and a repeated call can switch it back.
	 */
	public void followUser() {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", "" + posterId);
				String respStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
				Message message = new Message();
				MsgWrapper.wrap(respStr, message);
				followHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * An Html.ImageGetter that returns null at once and fetches the image in an AsyncTask. The
	 * finished drawable is passed to shareTo instead of being inserted into the TextView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		/**
		 * 构造函数
		 */
		public URLImageGetter(Context ctx, TextView t) {
			context = ctx;
			textView = t;
		}

		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}

		/**
		 * 获取默认图片大小
		 */
		public Rect getDefaultImageBounds(Context ctx) {
			// The default box is the display width by three quarters of it; for example, 1080 wide
			// gives 1080×810.
			Activity activity = (Activity) ctx;
			Display display = activity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			/**
			 * 抓取网络上的图片
			 */
			public Drawable fetchDrawable(String urlString) {
				// Downloads and decodes the image and runs the inherited maxZoom on the bitmap. It
				// returns null on any failure. The bounds shrink the image to fit the default box
				// without enlarging it: 2160×1000 in a 1080×810 box gives ratios 2.0 and about
				// 1.23, divides by 2.0 and yields 1080×500, while 540×400 keeps its size.
				Drawable drawable = null;
				try {
					URL url = new URL(urlString);
					Bitmap bitmap = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(context.getResources(), null, url.openStream(), "", null));
					maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}

				Rect defaultBounds = getDefaultImageBounds(context);
				int dWidth = defaultBounds.width();
				int dHeight = defaultBounds.height();
				double widthRatio = 1D * drawable.getIntrinsicWidth() / dWidth;
				double heightRatio = 1D * drawable.getIntrinsicHeight() / dHeight;
				double max = Math.max(widthRatio, heightRatio);
				max = max < 1 ? 1 : max;
				drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / max), (int) (drawable.getIntrinsicHeight() / max));

				return drawable;
			}
		}
	}
}
