/*
 * Shows a web page from the launching intent in a WebView and, for taste entries, adds an options
 * dialog that likes or favourites the item through web service calls. onCreate reads the extras,
 * sets up the WebView clients and starts a PullThread. That thread's reply reaches tasteHandler,
 * which stores itemInfoObj and reveals the options button. The like and fav actions each run one
 * request on a new thread and post the wrapped reply to their own handler, which writes the
 * returned status back into itemInfoObj and updates the dialog labels. Every link the page asks to
 * follow goes through shouldOverrideUrlLoading and doSchemeJump, which either loads it in the
 * WebView with a Referer header or hands it to another app.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPageActivity extends ActivityBase {
	/**
	 * Static, so only the first instance measures the window while the value is still 0; every
	 * later instance reuses that width.
	 */
	private static int windowWidth = 0;
	/**
	 * Kept so the anonymous classes and worker threads can pass the activity to RequestWS as a
	 * Context.
	 */
	private final Context context = this;

	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 150;
	private WebView webpageView;
	private String title = null;
	private String url = null;
	private String entryId = null;
	private String entryType = null;
	private LinearLayout backBtnBoxView;
	private LinearLayout optBtnBoxView;
	/**
	 * Stays null until tasteHandler receives a YES reply with non-empty item_info. If a like or
	 * fav reply arrives while it is still null, the put throws and that handler shows the
	 * DATA_UNLOADED toast.
	 */
	private JSONObject itemInfoObj = null;
	JSONArray tipPackagesObjArr = null;
	String pickedKey = "picked";
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

	private FrameLayout mLayout;

	private Handler tasteHandler;
	private Handler favItemHandler;
	private Handler likeItemHandler;
	private Handler tipHandler;
	private Handler tipPackagesRespHandler;

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	private String initialPayId = null;
	public String paymentId = "";
	public String subject = "";

	/**
	 * Set by the first overridden link whose URL lacks the payment host checked in
	 * shouldOverrideUrlLoading; every branch there sends the same Referer.
	 */
	boolean isFirstLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);
		
		subject = getResources().getString(R.string.tip_me);
		
		if(windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		
		Intent intent = this.getIntent();
		// When title is missing, both title and url are replaced by the article_title and
		// article_link extras, so url then comes from the article link even if a url extra was
		// given.
		if(intent != null) {
			this.entryId = intent.getStringExtra("entry_id");
			this.entryType = intent.getStringExtra("entry_type");
			this.title = intent.getStringExtra("title");
			this.url = intent.getStringExtra("url");
			if(Utils.isNullOrEmpty(this.title)) {
				this.title = intent.getStringExtra("article_title");
				this.url = intent.getStringExtra("article_link");
			}
		}

		backBtnBoxView = (LinearLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(this.activityListener);
		optBtnBoxView = (LinearLayout) this.findViewById(R.id.optBtnBox);
		optBtnBoxView.setOnClickListener(this.activityListener);
		// Taste entries show the options button at once; for other types only tasteHandler makes
		// it visible, once item info arrives.
		if(LesConst.ITEM_TYPE_TASTE.equals(this.entryType)) {
			optBtnBoxView.setVisibility(View.VISIBLE);
		}
		// These banner fields and rootActivityListener are not declared here, so they come from
		// ActivityBase.
		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		// Container that receives the full-screen views passed to
		// MyWebChromeClient.onShowCustomView.
		mLayout = (FrameLayout) this.findViewById(R.id.fl_video);
		
		webpageView = (WebView) this.findViewById(R.id.articlePreview);
		initCommonWebView(webpageView, windowWidth);
		// The clients are set before loadUrl so links and redirects from the first page already go
		// through TheWebViewClient.
		webpageView.setWebViewClient(new TheWebViewClient());
		webpageView.setWebChromeClient(new MyWebChromeClient());
		webpageView.loadUrl(this.url);
		
		// Only a YES reply with non-empty item_info is used; any other status, or a JSON parse
		// error, is ignored and leaves itemInfoObj null.
		this.tasteHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						String itemInfoStr = bundle.getString("item_info");
						if(!Utils.isNullOrEmpty(itemInfoStr)) {
							itemInfoObj = new JSONObject(itemInfoStr);
							optBtnBoxView.setVisibility(View.VISIBLE);
						}
					}
				} catch(Exception e) {
				}
			}
		};
		// Started after tasteHandler is assigned, so the worker never posts to a null handler.
		new PullThread().start();
		
		// Handles favItem's reply: the faved value from the server is stored in itemInfoObj, so
		// the next showOptDialog starts from it, then the dialog label is updated and the dialog
		// closed. A status other than YES is shown as a connection error.
		this.favItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						int favStatus = Utils.toIntValue(bundle.getString("faved"));
						itemInfoObj.put("faved", favStatus);
						if(favStatus == 1) {
							Toast.makeText(WebPageActivity.this, getResources().getString(R.string.faved), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(WebPageActivity.this, getResources().getString(R.string.unfaved), Toast.LENGTH_SHORT).show();
						}
						if(optDialogView != null) {
							LinearLayout favOptBox = (LinearLayout) optDialogView.findViewById(R.id.favItemBox);
							TextView favOpt = (TextView) optDialogView.findViewById(R.id.favItem);
							if(favStatus == 0) {
								favOpt.setText(getResources().getString(R.string.fav));
							} else {
								favOpt.setText(getResources().getString(R.string.faved));
							}
							optDialogView.cancel();
						}
					} else {
						Toast.makeText(WebPageActivity.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(WebPageActivity.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Mirrors favItemHandler for likeItem's reply, storing the server's liked value and
		// refreshing the like label.
		this.likeItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						int likeStatus = Utils.toIntValue(bundle.getString("liked"));
						itemInfoObj.put("liked", likeStatus);
						if(likeStatus == 1) {
							Toast.makeText(WebPageActivity.this, getResources().getString(R.string.liked), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(WebPageActivity.this, getResources().getString(R.string.unliked), Toast.LENGTH_SHORT).show();
						}
						if(optDialogView != null) {
							LinearLayout likeOptBox = (LinearLayout) optDialogView.findViewById(R.id.likeItemBox);
							TextView likeOpt = (TextView) optDialogView.findViewById(R.id.likeItem);
							if(likeStatus == 0) {
								likeOpt.setText(getResources().getString(R.string.like_it));
							} else {
								likeOpt.setText(getResources().getString(R.string.liked));
							}
							optDialogView.cancel();
						}
					} else {
						Toast.makeText(WebPageActivity.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(WebPageActivity.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		this.tipPackagesRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
				} catch(Exception e) {
				}
			}
		};
		
		// Only a YES reply shows a toast; other statuses and errors are silent.
		this.tipHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						Toast.makeText(WebPageActivity.this, getResources().getString(R.string.tiped), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
				}
			}
		};
	}

	/**
	 * Runs on the PullThread worker. It posts item_id to the taste item endpoint and lets
	 * MsgWrapper fill msg from the reply. A null entryId is sent as the text "null" because of the
	 * string concatenation. On an exception msg is left unfilled and the caller still sends it.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("item_id", "" + this.entryId);
			RequestWS requestWS = new RequestWS();
			String respData = requestWS.request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/taste/item");
			MsgWrapper.wrap(respData, msg);
		} catch(Exception e) {
		e.printStackTrace();
		}
	}

	/**
	 * Worker for the single taste fetch started in onCreate.
	 */
	class PullThread extends Thread {
		public void run() {
			// The Looper lets this worker create handlers. It is asked to quit before Looper.loop(),
			// so the loop returns and the thread ends after the request.
			Looper.prepare();
			Message msg = new Message();
			pullData(msg);
			tasteHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Shared by the back and options boxes and dispatched on view id.
	 */
	private OnClickListener activityListener = new OnClickListener(){
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				back();
			} else if(R.id.optBtnBox == v.getId()) {
				showOptDialog();
			}
		}
	};

	/**
	 * Created on the first showOptDialog and reused after that; the like and fav handlers touch
	 * its labels only once it exists.
	 */
	TransparentDialog optDialogView = null;
	/**
	 * Each call binds the listeners again and recomputes both labels from itemInfoObj, so every
	 * opening reflects the replies received so far. hideItemActions is not declared here and comes
	 * from ActivityBase.
	 */
	protected void showOptDialog() {
		this.hideItemActions();
		LayoutInflater inflater = LayoutInflater.from(this.context);
		if(optDialogView == null) {
			View itemOptDialogView = inflater.inflate(R.layout.fav_like_dialog_box, null);
			optDialogView = new TransparentDialog(this.context, itemOptDialogView);
		}
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		TextView closeDialog = (TextView) optDialogView.findViewById(R.id.closeDialog);
		closeDialog.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				optDialogView.cancel();
			}
		});

		LinearLayout likeOptBox = (LinearLayout) optDialogView.findViewById(R.id.likeItemBox);
		TextView likeOpt = (TextView) optDialogView.findViewById(R.id.likeItem);
		// Starts at 0, so a missing or unparsable value shows the not-liked label.
		int likeStatus = 0;
		// itemInfoObj may still be unloaded here, since taste entries show the options button
		// before the taste fetch returns.
		if(itemInfoObj != null && itemInfoObj.has("liked")) {
			try {
				likeStatus = Utils.toIntValue(itemInfoObj.get("liked"));
			} catch(Exception e) {}
		}
		if(likeStatus == 1) {
			likeOpt.setText(getResources().getString(R.string.liked));
		} else {
			likeOpt.setText(getResources().getString(R.string.like_it));
		}
		likeOptBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				likeItem();
			}
		});

		LinearLayout favOptBox = (LinearLayout) optDialogView.findViewById(R.id.favItemBox);
		TextView favOpt = (TextView) optDialogView.findViewById(R.id.favItem);
		int favStatus = 0;
		if(itemInfoObj != null && itemInfoObj.has("faved")) {
			try {
				favStatus = Utils.toIntValue(itemInfoObj.get("faved"));
			} catch(Exception e) {}
		}
		if(favStatus == 1) {
			favOpt.setText(getResources().getString(R.string.faved));
		} else {
			favOpt.setText(getResources().getString(R.string.fav));
		}
		favOptBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				favItem();
			}
		});
		
		LinearLayout tipOptBox = (LinearLayout) optDialogView.findViewById(R.id.tipItemBox);
		if(LesConst.ITEM_TYPE_TASTE.equals(this.entryType)) {
			tipOptBox.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
				}
			});
		}
		optDialogView.show();
	}

	/**
	 * Each tap starts a new thread and request. The new state comes from the reply's faved value,
	 * not from a toggle kept on the client.
	 */
	private void favItem() {
		Thread favThread = new Thread() {
			public void run() {
				String respData = null;
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("item_id", "" + entryId);
				RequestWS requestWS = new RequestWS();
				respData = requestWS.request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/profile/taste/favtaste");
				Message msg = new Message();
				MsgWrapper.wrap(respData, msg);
				favItemHandler.sendMessage(msg);
			}
		};
		favThread.start();
	}

	/**
	 * Same flow as favItem against the like endpoint, replying to likeItemHandler.
	 */
	private void likeItem() {
		Thread likeThread = new Thread() {
			public void run() {
				String respData = null;
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("item_id", "" + entryId);
				RequestWS requestWS = new RequestWS();
				respData = requestWS.request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/profile/taste/liketaste");
				Message msg = new Message();
				MsgWrapper.wrap(respData, msg);
				likeItemHandler.sendMessage(msg);
			}
		};
		likeThread.start();
	}

	@Override
	public void doSchemeJump(String url, Map<String, String> aAdditionalHttpHeaders) {
		try {
			if(!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if(scheme.equals("http") || scheme.equals("https")) {
					loadUrl(url, uri, aAdditionalHttpHeaders);
				} else {
					openBrowser(url);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the URL's query has a scheme parameter starting with one of the two prefixes tested
	 * below, that inner value is launched as an intent instead of loading the page. If that launch
	 * throws, the outer URL opens in a browser and this activity finishes. Any other URL loads in
	 * the WebView with the given headers.
	 */
	private void loadUrl(
			String aUrl,
			Uri aUri,
			Map<String, String> aAdditionalHttpHeaders) {
		Bundle extras = parseExtras(aUri);
		 if (extras != null && extras.containsKey("scheme")) {
			 String paramScheme = extras.getString("scheme");
			 if(paramScheme != null && paramScheme.startsWith("alipays") || paramScheme.startsWith("weixin://wap/pay?")) {
				 try {
					 open(paramScheme);
					} catch(Exception e) {
						e.printStackTrace();
						this.openBrowser(aUrl);
						this.finish();
					}
					return;
			 }
		 }
		 webpageView.loadUrl(aUrl, aAdditionalHttpHeaders);
	}

	public static Bundle parseExtras(final Uri uri) {
		Bundle bundle = null;
		for (String key : uri.getQueryParameterNames()) {
			final String value = uri.getQueryParameter(key);
			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putString(key, value);
		}

		return bundle;
	}

	/**
	 * Errors such as no app handling the URI are only logged.
	 */
	private void openBrowser(String aUrl) {
		try {
			Uri uri = Uri.parse(aUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses an intent: or plain scheme URI into an Intent. It then adds the browsable category,
	 * clears any explicit component and selector, and removes the URI permission grant flags, so
	 * only activities that accept browsable intents can receive it and no URI access is granted. A
	 * malformed URI or a failed start propagates to the catch in loadUrl.
	 */
	private void open(String aUrl) throws URISyntaxException {
		Intent intent = Intent.parseUri(aUrl, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
		this.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(webpageView.canGoBack()) {
				webpageView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if(webpageView != null) {
			webpageView.setVisibility(View.GONE);
			webpageView.removeAllViews();
			webpageView.destroy();
			releaseAllWebViewCallback();
		}
		super.onDestroy();
	}

	/**
	 * Uses reflection to set the static sConfigCallback field of android.webkit.BrowserFrame to
	 * null. When that class or field does not exist, the lookup throws and the exception is
	 * ignored.
	 */
	public void releaseAllWebViewCallback() {
		try {
			Field field = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
			if (field != null) {
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (NoSuchFieldException e) {
		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) {
		}
	}

	class WebClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return true;
		};
	}

	/**
	 * Moves a page's full-screen view into mLayout and back again; mCustomView being non-null
	 * marks that one is currently shown.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;

		@Override
		public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
			super.onShowCustomView(view, customViewCallback);

			// A second request while a view is already shown is answered at once by reporting it
			// hidden.
			if (this.mCustomView != null) {
				customViewCallback.onCustomViewHidden();
				return;
			}
			this.mCustomView = view;
			this.mCustomView.setVisibility(View.VISIBLE);
			this.mCustomViewCallback = customViewCallback;
			mLayout.addView(mCustomView);
			mLayout.setVisibility(View.VISIBLE);
			mLayout.bringToFront();
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			if(this.mCustomView == null) {
				return;
			}

			this.mCustomView.setVisibility(View.GONE);
			mLayout.removeView(this.mCustomView);
			this.mCustomView = null;

			mLayout.setVisibility(View.GONE);
			try {
				this.mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	class TheWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			if (url.contains("wx.tenpay.com")) {
				//webpay referer added
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			} else if(!isFirstLoad){
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
				isFirstLoad = true;
			} else{
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			}
			doSchemeJump(url, extraHeaders);
			return true;
		}

		@Override
		public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
			super.onPageStarted(webView, s, bitmap);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
			super.onReceivedSslError(view, handler, error);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		}
	}
}
