/*
 * Base activity that subclasses extend to share item, offer, check and order actions, popup
 * pickers, login and logout, paid promotion through Alipay, product sharing and app upgrade
 * download. Click listeners route taps by view id and read their argument from the tapped view's
 * tag, which holds an item or order JSON object, an id string or a comma pair. Network calls run
 * on new threads or the fixed pool. Each reply is wrapped into a Message by MsgWrapper and posted
 * to one of the Handlers built in onCreate, so onCreate must have run before any request method is
 * called. Empty protected hooks such as reloadPage, setCatsData and the location setters let
 * subclasses react after the shared selection fields change.
 */
package com.xyz.together.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.MyAsyncTask;
import com.xyz.assistant.Utils;
import com.xyz.assistant.VibrateUtil;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.state.TweetEditState;
import com.xyz.together.FindPassActivity;
import com.xyz.together.FlagActivity;
import com.xyz.together.LoginActivity;
import com.xyz.together.LoginOptionsActivity;
import com.xyz.together.MainActivity;
import com.xyz.together.R;
import com.xyz.together.ShareByEmailActivity;
import com.xyz.together.TabMainActivity;
import com.xyz.together.WriteEmailActivity;
import com.xyz.together.buy.CheckOutActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.CompleteProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.MyNoticesActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.TabInteractionsActivity;
import com.xyz.together.profile.order.AddGuaranteeActivity;
import com.xyz.together.profile.order.OrderFromActivity;
import com.xyz.together.profile.order.OrderToActivity;
import com.xyz.together.profile.order.PhotoUploadDirsActivity;
import com.xyz.together.profile.order.StartTransactionActivity;
import com.xyz.together.profile.product.material.SendMaterialActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.LoginWS;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountriesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalLanguagesWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.product.HotShWS;
import com.xyz.together.webservice.endpoint.product.SubmitShCommentWS;
import com.xyz.together.webservice.endpoint.product.TopShWS;
import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.PictureUtil;
import com.xyz.utils.Validator;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity holding shared click listeners and popup dialogs.
 *
 * Base activity with shared dialogs and share actions. Item fields and the SDK handles are static,
 * so the last values set apply to every subclass.
 *
 * Base activity that holds the shared order-action, more-options, report and privacy dialogs.
 */
public class ActivityBase extends Activity {
	/**
	 * Holds this activity as a Context so anonymous listeners, worker threads and dialog
	 * constructors can pass it without writing ActivityBase.this.
	 */
	private final Context context = this;
	/**
	 * Static WeChat API handle. This class only reads it, calling isWXAppInstalled in shareProduct
	 * and sendReq in wechatShare, so it must be non-null before either runs or the call throws.
	 */
	protected static IWXAPI wxApi;
	
	/**
	 * Created by updateOrder through createLoadingDialog and cancelled first thing in
	 * updateOrderHandler. Only requests started by updateOrder post to that handler, which keeps
	 * the dialog non-null when the reply arrives.
	 */
	public Dialog loadingDialog;

	protected Map<String, String> params4Order = new HashMap<String, String>();
	/**
	 * Static Weibo API handle. setWebpageObj calls shareMessage on it from a pool thread, and the
	 * exception from a null handle is caught and printed there.
	 */
	protected static IWBAPI mWBAPI;
	protected QQAuth mQQAuth;
	
	protected int pageSize = LesConst.TOP_20;

    /**
     * Check type sent with a new check. popupItemCheckDialog resets it to the online row's tag on
     * every open, the online and offline rows overwrite it, and the submit branch of
     * rootActivityListener hands it to AddCheckThread.
     */
    protected String checkType = null;
	/**
	 * Rating chosen in the check review sheet. popupCheckReviewOptDialog resets it to null, then
	 * takes the rating of an existing review when the item has one; the rating rows overwrite it
	 * and submit sends it.
	 */
	protected String reviewType;

	/**
	 * Full-screen dialogs are built anew on each open by shareProduct, popupScreenPhotoWindow and
	 * popupPayWindow, so each field only holds the latest instance for that instance's own buttons
	 * to cancel.
	 */
	protected FullScreenDialog shareDialogView;
	protected FullScreenDialog screenPhotoDialogView;
	protected FullScreenDialog payDialogView;

	/**
	 * Bottom-sheet dialogs. Most are inflated on first use and kept, and each open rebinds their
	 * listeners and tags so a reused sheet acts on the current item.
	 */
	protected TransparentDialog checkOptDialogView;
	protected TransparentDialog itemCheckDialogView;
	protected TransparentDialog offerOptDialogView;
	
	protected TransparentDialog itemOfferDialogView;
	protected TransparentDialog checkReviewOptDialogView;
	protected TransparentDialog itemOptDialogView;
	protected TransparentDialog moreOptsDialogView;
	protected TransparentDialog productCreateOptDialogView;

	/**
	 * Centered dialogs kept between openings; each popup method creates its dialog once and later
	 * calls reuse it.
	 */
	protected CommonDialog privacyConfirmDialogView;
	protected CommonDialog confirmDialogView;
	protected CommonDialog loginDialogView;
	protected CommonDialog exitDialogView;
	protected CommonDialog versionUdpDialogView;
	protected CommonDialog shareToWeixinDialogView;
	
	/**
	 * Reused by confirmUpdateOrder; its confirm and cancel listeners are replaced on every call so
	 * they capture the current order id and status.
	 */
	private CommonDialog confirmUpdateOrderDialogView;
	
	private ProgressDialog mProgressDialog;

	/**
	 * Shared by parseCatsData and parseNavCatsData: both inflate the category layout only once and
	 * refill its popupList container on every call.
	 */
	protected TransparentDialog popupCatListDialogView;
	/**
	 * Location picker used by parseLocsData for every level; its title and rows are rebuilt for
	 * the level being picked.
	 */
	protected TransparentDialog popupLocListDialogView;
	protected TransparentDialog popupRadioCatListDialogView;

	/**
	 * Grids searched by favProHandler to refresh a fav count; any that a subclass leaves null are
	 * skipped.
	 */
	protected GridView brandResultListView;
	protected GridView nearbyResultListView;
	protected GridView recommendResultListView;
	protected GridView dataResultListView;

	/**
	 * Banner views that the shutAdsBtn branch empties and hides; a subclass must set both before
	 * that button is shown.
	 */
	protected RelativeLayout bannerContainerView;
	protected FrameLayout bannerContainerBoxView;
	
	protected LinearLayout middleAdResultsBoxView;

	/**
	 * Up to three list containers whose children are LinearLayout rows tagged with their item id
	 * string. The top, delete, reply, shelf and like handlers scan them by that tag, and null
	 * containers are skipped.
	 */
	protected LinearLayout resultListBoxView;
	protected LinearLayout resultListBox1View;
	protected LinearLayout resultListBox2View;

	protected ImageView homeBtnView;
	protected ImageView catsBtnView;
	protected ImageView myContactsBtnView;

	/**
	 * Unread-message badge; msgHandler writes the count into newMsgCountView and makes it visible
	 * when the count is above zero.
	 */
	protected ImageView msgBtnView;
	protected TextView newMsgCountView;

	protected ImageView meBtnView;
	/**
	 * Labels that the language and country pickers update with the chosen name; fillLanguageText
	 * and fillCountryText fill them from the saved files.
	 */
	protected TextView languageTextView;
	protected TextView locTextView;
	protected ImageView shutAdsBtnView;
	/**
	 * Shown by msgHandler whenever the unread count is above zero; the count text goes to
	 * newMsgCountView instead.
	 */
	protected TextView discoveryCountView;

	private CommonDialog itemLongPressedDialogView;
	
	/**
	 * Pointed at the comment input every time popupProCommentDialog opens, after that input is
	 * cleared.
	 */
	protected EditText commonInpView;

	protected final static String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/digitchan/download/";

	protected static int newOrderSaved = 0;

	/**
	 * Upgrade info filled by showUpdataDialog from the server string. The static fields outlive
	 * the activity, so the dialog's buttons, which route through rootActivityListener, read them
	 * later.
	 */
	private static String newAppVersion = null;
    // 新版本app升级链接
    private static String newAppVersionUrl = null;
	/**
	 * HTML description of the new version, shown below a heading in the upgrade dialog.
	 */
	private static String newVersionDesc = null;
	/**
	 * Delay passed to Utils.dateAfter when the user declines the upgrade; the result is saved as
	 * the time after which isNewVersion and updateVersion may prompt again.
	 */
	private static int newAppVersionChkInterval = 0;

	public static ProductEditState proEditStateSaved = null;
	public static TweetEditState tweetEditStateSaved = null;
	/**
	 * Screen metrics captured in onCreate. minZoom, maxZoom and center measure images against the
	 * full screen size, so they must not run before onCreate.
	 */
	private DisplayMetrics dm;

	/**
	 * Scale factor last computed by minZoom or maxZoom: the smaller of the screen-to-bitmap width
	 * and height ratios.
	 */
	private float minScaleR;

	protected final static int SHARE_CLIENT = 1;
	protected final static int SHARE_ALL_IN_ONE = 2;
	protected final static String KEY_SHARE_TYPE = "key_share_type";

	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Counts payment status polls. alipayHandler resets it to zero when the SDK returns,
	 * rescanAlipay adds one per retry, and alipayRespHandler stops retrying once it reaches 10.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 10;

	/**
	 * Markers for which order, and which of its fields, was last sent to an upload or payment
	 * screen. onCreate clears them, so a newly created screen of any subclass starts with none
	 * set.
	 */
	protected static String orderIdUpd = null;
	protected static String orderUpd = null;
	protected static String proIdUpd = null;
	protected static String proUpd = null;
	/**
	 * Set to "pay_accepted" by the pay-accepted button; updateOrderHandler then opens the deliver
	 * transaction after a successful update for a non-task, non-buy order and clears it.
	 */
	protected static String orderUpdType = null;

	protected static int mShareType = SHARE_CLIENT;

	/**
	 * Item data read by shareProduct and all of its targets (WeChat, Weibo, QQ, group, email,
	 * clipboard). Callers set them just before sharing; itemId forms the products link and title
	 * also prefixes the group share message.
	 */
	protected static String itemId = "";
	protected static String itemTypeShare = "";
	protected static String title = "";
	/**
	 * WeChat sharing returns early when this is null and Weibo sharing when it is null or empty;
	 * both download it as the thumbnail.
	 */
	protected static String imageUrl = "";
	protected static String description = "";
	protected static String sharedProductId = "";

	private CommonDialog flagDialogView;
	CommonDialog joinMemberComfirmDialogView;
	private CommonDialog delComfirmDialogView;
	private TransparentDialog hotItemComfirmDialogView;
	private TransparentDialog topItemComfirmDialogView;

	protected String from;

	/**
	 * Runs imageGetter's image loads and the WeChat and Weibo share tasks, which download
	 * thumbnails; five threads bound how many run at once.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(5); // 固定五个线程来执行任务

	/**
	 * Accumulates scale and translation for gallery images: maxZoom and minZoom post a scale,
	 * center posts a translation, and the gallery loaders apply the result with setImageMatrix.
	 */
	protected Matrix matrix = new Matrix();

	/**
	 * Image loader shared by the load* methods and imageGetter; it can return a drawable at once
	 * and also calls back when a load finishes.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private CommonDialog addedToCartDialog;

	/**
	 * Item id and paid package picked in the top or hot popup. They are kept across the payment
	 * round trip, and alipayRespHandler uses the "top" or "hot" prefix of optType to call topPro
	 * or hotPro with both values.
	 */
	public String optId = null;
	public String optType = null;

	/**
	 * 查找相关
	 */
	protected String catId = null;
	/**
	 * Selected category names joined by single spaces, kept in step with catId, whose ids are
	 * joined by commas. The toggle listeners add and remove entries in both and allow at most
	 * three.
	 */
	protected String catName = null;
	protected String catInfoSet = null;

	/**
	 * Single-choice category set by pickRadioCatsData rows; that method highlights the row whose
	 * id equals radioCatId.
	 */
	protected String radioCatId = null;
	protected String radioCatName = null;

	/**
	 * Selected location for four levels. Picking a level clears every level below it, and
	 * parsePickedLocData with no data sets a level's id and name to empty strings.
	 */
	protected String countryId = null;
	protected String countryName = null;
	protected String countryInfoSet = null;

	protected String provId = null;
	protected String provName = null;
	protected String provInfoSet = null;

	protected String cityId = null;
	protected String cityName = null;
	protected String cityInfoSet = null;

	protected String countyId = null;
	protected String countyName = null;
	protected String countyInfoSet = null;

	/**
	 * Reply handlers built in onCreate on the main thread. Worker threads post their wrapped
	 * server replies here so every UI update happens on the main thread.
	 */
	protected Handler silentLoginHandler;
	protected Handler loginHandler;
	protected Handler logoutHandler;

	protected Handler versionUdpHandler;

	protected Handler msgHandler;
	protected Handler postInteractionHandler;
	protected Handler updateOrderHandler;
	protected Handler guaranteeByBalanceHandler;
	protected Handler guaranteeOrderHandler;
	protected Handler hotProHandler;
	private Handler postReportDataHandler;
	protected Handler topProHandler;
	protected Handler likeProHandler;
	protected Handler favProHandler;
	protected Handler offshelfProHandler;
	protected Handler delProHandler;
	protected Handler likeListTasteItemHandler;
	protected Handler favListTasteItemHandler;
	protected Handler replyProHandler;

	protected Handler myGroupsHandler;
	protected Handler myGroupsJoinedHandler;

	/**
	 * The three stages of a paid top or hot promotion: alipaySignHandler gets the server-signed
	 * order, alipayHandler gets the SDK's pay result and starts polling, and alipayRespHandler
	 * reads each poll reply.
	 */
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	
	private Handler updateCheckRespHandler;
	private Handler addCheckRespHandler;
	
	
	private Handler addCheckReviewRespHandler;

	private Handler addOfferRespHandler;
	private Handler updateOfferRespHandler;
	private Handler lockOfferRespHandler;
	
	/**
	 * Set from the signing reply in alipaySigned and sent with every payment status poll by
	 * scanAlipay.
	 */
	public String paymentId = "";
	/**
	 * Subject sent with every signing request; getAlipayOrderInfo puts it next to the chosen
	 * package code.
	 */
	public String subject = "好搭人增值服务";

	private Handler pickCountryHandler;
	private Handler pickLanguageHandler;

	/**
	 * Comment dialog reused across items; popupProCommentDialog re-tags its confirm button with
	 * the current item id on every open.
	 */
	private CommonDialog proCommentDialogView;

	/**
	 * Dialog meant to cover the screen: it uses the mydialog style and clears the decor background
	 * so the inflated panel draws the whole area.
	 */
	public class FullScreenDialog extends Dialog {
		public FullScreenDialog(Context context, View view) {
			super(context, R.style.mydialog);
			setContentView(view);
			// These layout params are only passed to setParams to compute a size; the window
			// itself is not given them here.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.y = 0;
			params.x = 0;
			setParams(params);
			getWindow().getDecorView().setBackgroundResource(
					android.R.color.transparent);
		}

		/**
		 * Sizes the params to the full screen width and the height below the top of the visible
		 * display frame.
		 */
		private void setParams(ViewGroup.LayoutParams params) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Rect rect = new Rect();
			View view = getWindow().getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			// Example: a 1920-pixel-high screen whose visible frame starts at 72 gives a height of
			// 1920 - 72 = 1848.
			params.height = metrics.heightPixels - rect.top;
			params.width = metrics.widthPixels;
		}

	}

    /**
     * Untitled dialog pinned to the bottom-left and stretched to the screen width, used for all
     * bottom sheets; the window background is cleared so only the inflated layout shows.
     */
    public class TransparentDialog extends Dialog {
        public TransparentDialog(Context context, View view) {
            super(context);
            // The no-title feature has to be requested before setContentView, or the framework
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(view);

            Window window = getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams wlp = window.getAttributes();

            // Bottom gravity with y = 0 places the sheet flush with the bottom edge.
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            wlp.y = 0;
            // stretch to the full screen width
            wlp.width = ActivityBase.this.getResources().getDisplayMetrics().widthPixels;

            // Writes the changed width and offset back, since changes to the attributes object
            // take effect only through setAttributes.
            window.setAttributes(wlp);
        }
    }

	/**
	 * Html.ImageGetter that queues a load on the pool and then polls the holder ImageView's
	 * drawable once a second for up to ten tries. The calling thread waits that long, and null is
	 * returned when no image arrived in time.
	 */
	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(final String source) {
			// Used only as a holder: the loader callback puts the drawable on it and the polling
			// loop below reads it back.
			final ImageView imageView = new ImageView(context);
			// 异步加载图片
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						asyncImageLoader.loadDrawable(source, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable) {
								imageView.setImageDrawable(imageDrawable);
							}
						});
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});

			// 轮询等待图片加载....
			Drawable result = null;
			// Ten tries one second apart cap the wait at about ten seconds; the loop leaves as
			// soon as a drawable is present.
			for (int i = 0; i < 10; i++) {
				result = imageView.getDrawable();
				if (result != null) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (result != null) {
				// Html needs bounds on a returned drawable; using the intrinsic size keeps the
				// image at its natural pixel size.
				result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
			}
			return result;
		}
	};

	/**
	 * Opens a user's home page for an adder-name tap, or an item detail page for a photo or info
	 * tap. The name view's tag must be the user id string and the other views' tag the item JSON.
	 */
	protected View.OnClickListener commonActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.adderName == v.getId()) {
				String uId = (String) v.getTag();

				Bundle params = new Bundle();
				params.putString("user_id", uId);
				Intent i = new Intent(context, UserHomeActivity.class);
				i.putExtras(params);
				startActivity(i);
			} else if (R.id.itemPhoto == v.getId() || R.id.itemInfoWrapper == v.getId()) {
				// The item JSON needs "id" and "hasOldStepData"; a missing key throws
				// JSONException, which the catch prints, so the tap then opens nothing.
				JSONObject pObj = (JSONObject) v.getTag();
				try {
					String proId = pObj.getString("id");
					String proType = "";
					if(pObj.has("product_type")) {
						proType = pObj.getString("product_type");
					}
					// hasOldStepData is read with get, which throws when the key is absent rather
					// than returning a default.
					int hasOldStepData = Utils.toIntValue(pObj.get("hasOldStepData"));

					Bundle params = new Bundle();
					
					params.putString("pro_id", proId);
					Intent i = null;
					// 任务类商品按是否有旧步骤数据选择详情页
					if(AppConst.TASK.equalsIgnoreCase(proType)) {
						if (hasOldStepData == 1) {
							i = new Intent(context, TaskActivity.class);
						} else {
							i = new Intent(context, Task20Activity.class);
						}						
					}else{
							i = new Intent(context, ProductActivity.class);
					}
					i.putExtras(params);

					startActivity(i);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	};

	
	 /**
	  * Worker that sends one new check request and passes the wrapped reply to
	  * addCheckRespHandler. All four setters should be called before start, because unset fields
	  * go out as null map values.
	  */
	 class AddCheckThread extends Thread {
		
		private String productId = null;
		private String checkType = null;
		private String checkNote = null;
		private String postType = null;
		
		public void setProductId(String productId) {
			this.productId = productId;
		}
		public void setCheckType(String checkType) {
			this.checkType = checkType;
		}
		public void setCheckNote(String checkNote) {
			this.checkNote = checkNote;
		}
		public void setPostType(String postType) {
			this.postType = postType;
		}
		@Override
		public void run() {
			// Keys expected by the addcheck endpoint: product_id, check_type, note and post_type.
			Map<String, String> postMap = new HashMap<String, String>();
			postMap.put("product_id", productId);
			postMap.put("check_type", checkType);
			postMap.put("note", checkNote);
			postMap.put("post_type", postType);
			
			Message msg = new Message();
			addCheckData(msg, postMap);
			addCheckRespHandler.sendMessage(msg);
		}
	 }
	/**
	 * Message sheet shared by showJsonItemInteractions, the submitInteractionBtn branch and
	 * postInteractionHandler, which closes it after a successful send.
	 */
	TransparentDialog itemInteractionsDialogView = null;

    /**
     * Offer mode, taken from the tag of the price or percent row in the offer sheet; the submit
     * branch of rootActivityListener decides which value to send by it.
     */
    protected String offerType = "price";
    /**
     * Last percentage chip picked in the offer sheet; also used by the percent price preview.
     */
    protected String offerPercent = "5";
    
	/**
	 * Central click router for item rows and the shared dialogs. Each branch matches one view id,
	 * reads its argument from the view's tag (item JSON, id string or a user id and name pair) and
	 * then opens a dialog, starts a request thread or launches an activity.
	 */
	protected View.OnClickListener rootActivityListener =  new View.OnClickListener() {
        public void onClick(View v) {
            // Item option arrows carry the full item JSON, which fills and tags the options sheet.
            if (R.id.itemOpt0 == v.getId()
                    || R.id.itemOpt1 == v.getId()) {
            	JSONObject curObj = (JSONObject)(v.getTag());
            	popupItemOptDialog(curObj);
            } else if (R.id.optOfferBox == v.getId()) {
                if (itemOptDialogView != null) {
                    itemOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupItemOfferDialog(curObj);
            } else if (R.id.privateSubmitOffer == v.getId()
                    || R.id.publicSubmitOffer == v.getId()) {
                // The private and public submit buttons differ only in the post_type they send.
                String curPostType = "private";
                String curOfferValue = "";
                String curOfferNote = "";

                if (R.id.privateSubmitOffer == v.getId()) {
                    curPostType = "private";
                } else {
                    curPostType = "public";
                }

                // In percent mode the offer value is the chosen percentage; in price mode it is
                // replaced below by the typed price. Example: percent mode with offerPercent "10"
                // sends offer_price "10".
                if ("percent".equals(offerType)) {
                    curOfferValue = offerPercent;
                }

                if (itemOfferDialogView != null) {
                    // The note and price are read from the offer sheet's inputs; with no sheet
                    // built both stay empty.
                    curOfferNote = ((EditText)(itemOfferDialogView.findViewById(R.id.msgInp)))
                    		.getText().toString().trim();

                    if ("price".equals(offerType)) {
                        curOfferValue = ((EditText)(itemOfferDialogView.findViewById(R.id.offerInp)))
                        		.getText().toString().trim();
                    }
                }

                // A missing id or unparsable price throws and skips the request without a message,
                // but the offer sheet still closes afterwards.
                try {
                    JSONObject curObj = (JSONObject)(v.getTag());
                    AddOfferThread worker = new AddOfferThread();
                    worker.setProductId(curObj.getString("id"));
                    
                    // The item's price field is itself a JSON string whose "p" entry is the
                    // current price, sent as current_price.
                    if (curObj.has("price")) {
                    	JSONObject priceObj = new JSONObject(curObj.getString("price"));
                    	worker.setCurrentValue(priceObj.getString("p"));
                    }                    
                    
                    worker.setPostType(curPostType);
                    worker.setOfferNote(curOfferNote);
                    worker.setOfferType(offerType);
                    worker.setOfferValue(curOfferValue);
                    worker.start();
                } catch (Exception e) { }

                if (itemOfferDialogView != null) {
                    itemOfferDialogView.cancel();
                }
            } else if (R.id.optCheckBox == v.getId()) {
                if (itemOptDialogView != null) {
                    itemOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupItemCheckDialog(curObj);
            } else if (R.id.optPostSimilarBox == v.getId()) {
                // Posting a similar item needs a login; a null tag means the item data has not
                // loaded yet.
                if (AppConst.userState.isLoggedIn()) {
                	JSONObject curObj = (JSONObject)(v.getTag());
                	if (curObj == null) {
                		Toast.makeText(ActivityBase.this, 
                				ActivityBase.this.getResources().getString(R.string.data_unloaded),
                    			Toast.LENGTH_SHORT).show();
                		return;
                	}                	
                	
                	try {
                    	// 清除发布须传入的产品基本信息
                    	AppConst.proEditState.clear();
                    	
                    	// product_type, cat_ids, cat and tags must all be present; getString
                    	// throws on any missing key and the catch skips the rest without a
                    	// message.
                    	String productType = curObj.getString("product_type");
    	            	// Only the task type is copied into the cleared draft; other product types
    	            	// keep the draft's default.
    	            	if (AppConst.TASK.equalsIgnoreCase(productType)) {
    	            		AppConst.proEditState.setProductType(AppConst.TASK);
    	            	}
    	                    	
    	            	String curCatId = curObj.getString("cat_ids");
    	            	String curCat = curObj.getString("cat");
    	            	String curTags = curObj.getString("tags");
    	            	AppConst.proEditState.setCats(curCatId);
    	            	AppConst.proEditState.setCatsName(curCat);
    	            	AppConst.proEditState.setTags(curTags);
                    	
                    	// goToProductCreate picks the task set-up screen or the plain add screen
                    	// from the same product_type.
                    	goToProductCreate(curObj);
                	} catch (Exception e) {}
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.optReportBox == v.getId()) {
            	// Reporting needs a login; the item id read from the tag becomes the target of the
            	// report dialog.
            	if (AppConst.userState.isLoggedIn()) {
            		if (itemOptDialogView != null) {
                        itemOptDialogView.cancel();
                    }
                    
                    String curProId;

                    try {
                        JSONObject curObj = (JSONObject)(v.getTag());
                        curProId = curObj.getString("id");
                        popupFlagDialog(curProId);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
            	} else {
            		popupLoginWindow(null);
            	}                
            } else if (R.id.optBuyBox == v.getId()) {
            	// Buying needs a login. The checks below run in order: expired task, off shelf, no
            	// stock, auction window. The first that fails shows a toast and stops.
            	if(AppConst.userState.isLoggedIn()){
                    if (itemOptDialogView != null) {
                        itemOptDialogView.cancel();
                    }
                    
                    try {
                        JSONObject curObj = (JSONObject)(v.getTag());
                        String productId = curObj.getString("id");

                        // Values come from the server as strings and are converted with
                        // Utils.toIntValue; an inventory of "0" fails the stock check below.
                        int onShelfVal = Utils.toIntValue(curObj.getString("on_shelf"));

                        int inventoryVal = Utils.toIntValue(curObj.getString("inventory"));

                        String itemTypeVal = curObj.getString("item_type");
                        String productTypeVal = curObj.getString("product_type");
                        int postTimeStatusVal = curObj.getInt("post_time_status");
                        // For auctions, before_after 0 shows the not-started message and 2 the
                        // ended message; any other value lets the purchase go on.
                        int beforeOrAfter = Utils.toIntValue(curObj.getString("before_after"));

                        // An empty price string sends an empty price to checkout instead of
                        // parsing the nested JSON.
                        String priceJsonVal = curObj.getString("price").trim();
                        String priceVal = Utils.isNullOrEmpty(priceJsonVal)?"":
                        	(new JSONObject(priceJsonVal)).getString("p");

                        // A task whose post_time_status is 0 is refused with the expired message.
                        if (AppConst.TASK.equalsIgnoreCase(productTypeVal)
                        		&& postTimeStatusVal == 0) {
                        	Toast.makeText(ActivityBase.this, 
                        			ActivityBase.this.getString(R.string.info_expired),
                        			Toast.LENGTH_LONG).show();
                        	return;
                        }

                        if (onShelfVal == LesConst.ITEM_OFF) {
                        	Toast.makeText(ActivityBase.this, 
                        			ActivityBase.this.getString(R.string.info_off_shelf),
                        			Toast.LENGTH_LONG).show();
                        	return;
                        }

                        if (inventoryVal <= 0) {
                        	Toast.makeText(ActivityBase.this, 
                        			ActivityBase.this.getString(R.string.inventory_tag0),
                        			Toast.LENGTH_LONG).show();
                        	return;
                        }

                        if ("auction".equals(itemTypeVal)) {
                            if (beforeOrAfter == 0) {
                            	Toast.makeText(ActivityBase.this, 
                            			ActivityBase.this.getString(R.string.not_start),
                            			Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (beforeOrAfter == 2) {
                            	Toast.makeText(ActivityBase.this, 
                            			ActivityBase.this.getString(R.string.ended),
                            			Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // Checkout always starts with quantity 1; every value is passed as a
                        // string.
                        Bundle checkoutBundle = new Bundle();
                        checkoutBundle.putString("pro_id", productId+"");
                        checkoutBundle.putString("inventory", inventoryVal+"");
                        checkoutBundle.putString("quantity", 1+"");
                        checkoutBundle.putString("price", priceVal);

                        Intent intent = new Intent(ActivityBase.this, CheckOutActivity.class);
                        intent.putExtras(checkoutBundle);
                        ActivityBase.this.startActivity(intent);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.privateSubmitCheck == v.getId()
                    || R.id.publicSubmitCheck == v.getId()) {
                // Private is the default; only the public button switches the post type.
                String curPostType = "private";
                String curCheckNote = "";

                if (R.id.privateSubmitCheck != v.getId()) {
                    curPostType = "public";
                }

                if (itemCheckDialogView != null) {
                    curCheckNote = ((EditText)(itemCheckDialogView.findViewById(R.id.msgInp)))
                    		.getText().toString().trim();
                }

                // An empty reason is refused with a toast, and the check sheet stays open so the
                // user can type one.
                if (Utils.isNullOrEmpty(curCheckNote)) {
                	Toast.makeText(ActivityBase.this, 
        				ActivityBase.this.getResources().getString(R.string.tell_check_reason),
            			Toast.LENGTH_SHORT).show();
                } else {
                	try {
                        JSONObject curObj = (JSONObject)(v.getTag());
                        AddCheckThread worker = new AddCheckThread();
                        worker.setProductId(curObj.getString("id"));

                        worker.setPostType(curPostType);
                        worker.setCheckNote(curCheckNote);
                        // checkType comes from the check sheet's online and offline rows, set when
                        // the sheet opened or a row was tapped.
                        worker.setCheckType(checkType);
                        worker.start();
                    } catch (Exception e) { }

                    if (itemCheckDialogView != null) {
                        itemCheckDialogView.cancel();
                    }
                }
            } else if (R.id.offerOpt == v.getId()) {
                if (offerOptDialogView != null) {
                    offerOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupOfferOptDialog(curObj);
            } else if (R.id.checkOpt == v.getId()) {
                if (checkOptDialogView != null) {
                    checkOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupCheckOptDialog(curObj);
            } else if (R.id.actCancel == v.getId()) {
            	versionUdpDialogView.cancel();
            	// 一定时间内不再提示升级
            	Date date = new Date();
            	// Saves now plus newAppVersionChkInterval as a millisecond time; isNewVersion and
            	// updateVersion skip the prompt until the clock passes it.
            	Utils.saveFile("appv.together.ini",
            					Utils.dateAfter(date, newAppVersionChkInterval).getTime()+"");
            } else if (R.id.actConfirm == v.getId()) {
            	// The download URL was stored by showUpdataDialog when the dialog was built.
            	downloadNewApp(newAppVersionUrl);
            } else if(R.id.findPass == v.getId()){
            	Intent intent = new Intent(ActivityBase.this,FindPassActivity.class);
            	ActivityBase.this.startActivity(intent);
            } else if(R.id.loginPopBtn == v.getId()){
            	popupLogin();
            } else if(R.id.signupBtn == v.getId()){
            	Intent intent = new Intent(ActivityBase.this,LoginOptionsActivity.class);
            	ActivityBase.this.startActivity(intent);
            } else if(R.id.closeLogPopupWrapper == v.getId()){
            	// loginDialogView must already exist when this close control is shown; this class
            	// only closes it and reads its inputs.
            	loginDialogView.cancel();
            } else if (R.id.confirmDialogBtn == v.getId()) {
            	confirmDialogView.cancel();
            } else if(R.id.homeTab1 == v.getId()){
            	// Each nav tab's tag holds its index. A target screen is only started when that
            	// index differs from the current nav index, so tapping the active tab does
            	// nothing.
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
    		        Bundle bundle = new Bundle();
    		        bundle.putString("app_loaded", ""+LesConst.YES);
    		        Intent intent = new Intent(ActivityBase.this, MainActivity.class);
    		        intent.putExtras(bundle);
    		        ActivityBase.this.startActivity(intent);
                }
            	
            } else if(R.id.homeTab2 == v.getId()){
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
	            	Bundle bundle = new Bundle();
	                // The tab extra tells TabMainActivity which inner tab to open: tab1 here, tab3
	                // for the profile tab.
	                bundle.putString("tab", "tab1");
	                Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
	                intent.putExtras(bundle);
	                ActivityBase.this.startActivity(intent);
                }
            } else if(R.id.homeTab3 == v.getId()){
            	if(AppConst.userState.isLoggedIn()){
            		// The add tab needs a login and starts from an empty draft so fields of a
            		// previous draft do not carry over.
            		AppConst.proEditState.clear();
	                Intent intent = new Intent(ActivityBase.this, AddProductActivity.class);
	                ActivityBase.this.startActivity(intent);
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.homeTab4 == v.getId()) {
            	// Notices are opened only for a logged-in user and only from another tab.
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
	            	if (AppConst.userState.isLoggedIn()) {
	            		Intent intent = new Intent(ActivityBase.this, MyNoticesActivity.class);
	                    ActivityBase.this.startActivity(intent);
	            	} else {
	            		popupLoginWindow(null);
	            	}
            	}
            } else if (R.id.homeTab5 == v.getId()) {
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
	            	if (AppConst.userState.isLoggedIn()) {
		            	Bundle bundle = new Bundle();
		                bundle.putString("tab", "tab3");
		                Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
		                intent.putExtras(bundle);
		                ActivityBase.this.startActivity(intent);
	            	} else {
	            		popupLoginWindow(null);
	            	}
            	}
            } else if (R.id.closeBuyPopupWrapper == v.getId()
            			|| R.id.addedConfirm == v.getId()) {
            	addedToCartDialog.cancel();
            } else if (R.id.itemOpt == v.getId()) {
                // The arrow's tag is the item id string handed to the edit and delete rows.
                String optArrowId = v.getTag().toString();
                showItemOptDialog(optArrowId);
            } else if (R.id.delBtn == v.getId()) {
                hideItemOptDialog();
                // The options sheet is hidden before the delete confirmation appears; the confirm
                // button is tagged with the same id.
                String curProId = v.getTag().toString();
                popupComfirmDialog(curProId);
            } else if (R.id.delCancel == v.getId()) {
                delComfirmDialogView.cancel();
            } else if (R.id.delConfirm == v.getId()) {
                // The confirm button's id tag was set by popupComfirmDialog; delPro sends the
                // removal and delProHandler drops the row.
                delComfirmDialogView.cancel();
                String curProId = v.getTag().toString();
                delPro(curProId);
            } else if (R.id.topBtn == v.getId()) {
                String curProId = v.getTag().toString();
                popupTopItemComfirmDialog(curProId);
            } else if (R.id.closePopupItemHotWrapper == v.getId()) {
                hotItemComfirmDialogView.cancel();
            } else if (R.id.hot_opt1 == v.getId()
                        || R.id.hot_opt2 == v.getId()
                        || R.id.hot_opt3 == v.getId()
                        || R.id.hot_opt4 == v.getId()) {

                // The target item id is read from the close button's tag, where
                // popupHotItemComfirmDialog stored it, and the option's own tag names the package.
                // Both stay in fields until the payment reply arrives.
                optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
                optType = v.getTag().toString();

                hotItemComfirmDialogView.cancel();
                // Starts signing and payment; the promotion itself is only requested after the
                // payment poll confirms.
                alipay();

            } else if (R.id.modBtn == v.getId()) {
                hideItemOptDialog();
                String curProId = v.getTag().toString();
                
                // 清除发布须传入的产品基本信息
            	AppConst.proEditState.clear();
                // Setting the product id in the cleared draft puts the editor in edit mode for
                // that item.
                AppConst.proEditState.setProId(curProId);
                
                Bundle bundle = new Bundle();  
                bundle.putString("pro_id", curProId);
                Intent intent = new Intent(ActivityBase.this,
                		CompleteProductActivity.class);
                intent.putExtras(bundle);
                ActivityBase.this.startActivity(intent);

            } else if (R.id.closePopupItemTopWrapper == v.getId()) {
                topItemComfirmDialogView.cancel();
            } else if (R.id.opt1 == v.getId()
                        || R.id.opt2 == v.getId()
                        || R.id.opt3 == v.getId()
                        || R.id.opt4 == v.getId()) {

                // Same flow as the hot options: item id from the close button's tag, package from
                // the option's tag, then payment.
                optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
                optType = v.getTag().toString();

                topItemComfirmDialogView.cancel();
                alipay();
            } else if (R.id.proItem == v.getId()
            			|| R.id.colItem0 == v.getId()
            			|| R.id.colItem1 == v.getId()
            			|| R.id.promotionItem == v.getId()) {
                // Rows and columns tagged with item JSON open the detail screen chosen by
                // product_type.
                JSONObject curObj = (JSONObject)(v.getTag());
                goToProduct(curObj);
            } else if (R.id.itemBiz == v.getId()
        			|| R.id.colItem0 == v.getId()
        			|| R.id.colItem1 == v.getId()) {
                // 标签格式: 用户id,编码后的用户名
                String[] curTags = v.getTag().toString().split(",");
                // Example: a tag of "42,abc" gives user id "42" and the encoded name "abc".
                String pureUserId = curTags[0];
                // The name part is decoded with Utils.decodeUTF8 and trimmed before it is passed
                // on.
                String pureUserNm = Utils.decodeUTF8(curTags[1]).trim();

            	Bundle bundle = new Bundle();  
                bundle.putString("user_id", pureUserId);
                bundle.putString("user_name", pureUserNm);
                Intent intent = new Intent(ActivityBase.this, UserHomeActivity.class);
                intent.putExtras(bundle);
                ActivityBase.this.startActivity(intent);
            } else if (R.id.replies == v.getId()) {
            	if(AppConst.userState.isLoggedIn()){
            		String curProId = v.getTag().toString();
                    popupProCommentDialog(curProId);
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.commentConfirm == v.getId()) {
                // The comment dialog closes first; the message is sent even when empty, and
                // replyProHandler updates the reply count.
                proCommentDialogView.cancel();
                if(AppConst.userState.isLoggedIn()){
                	String curProId = v.getTag().toString();
                    String curCommentMsg = ((EditText)(proCommentDialogView.findViewById(R.id.commentInp)))
                    		.getText().toString().trim();

                    postProReply(curProId, curCommentMsg);
                }else{
                	popupLoginWindow(null);
                }
            } else if (R.id.favs == v.getId()) {
            	if(AppConst.userState.isLoggedIn()){
            		String curProId = v.getTag().toString();
                	favPro(curProId);
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.likes == v.getId()) {
                if(AppConst.userState.isLoggedIn()){
                	String curProId = v.getTag().toString();
                    likePro(curProId);
                }else{
                	popupLoginWindow(null);
                }
            } else if (R.id.shutAdsBtn == v.getId()){
            	// 关闭广告横幅
            	bannerContainerView.removeAllViews();
            	bannerContainerBoxView.setVisibility(View.GONE);
            } else if (R.id.submitInteractionBtn == v.getId()){
            	if(AppConst.userState.isLoggedIn()){
            		
            		try {
            			// Sending a direct message needs a login; the text comes from the message
            			// sheet and an empty text only shows a toast.
            			EditText msgInputView = (EditText)(itemInteractionsDialogView.findViewById(R.id.msgInp));
            			String msgTxt = msgInputView.getText().toString().trim();
            			 
            			if (Utils.isNullOrEmpty(msgTxt)) {
            				Toast.makeText(ActivityBase.this, 
		                                    ActivityBase.this.getResources().getString(R.string.input_empty),
		                                    Toast.LENGTH_SHORT).show();
	                    } else {
	                    	// The recipient user id is the submit button's tag, set by
	                    	// showJsonItemInteractions.
	                    	String curNotifUserId = 
	                    			(String)(((TextView)(itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn))).getTag());
	                    	
		                	Map<String, String> postMap = new HashMap<String, String>();
							// Empty item id and type make this a plain message to a user, not tied
							// to an item.
							postMap.put("item_id", "");
							postMap.put("item_type", "");
							postMap.put("detail", msgTxt);
							postMap.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
							postMap.put("notification_user_id", curNotifUserId);
							postInteractionData(postMap);
							
							// The input is cleared once the request is queued;
							// postInteractionHandler closes the sheet when the send succeeds.
							msgInputView.setText("");
	                    }
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            	} else {
            		popupLoginWindow(null);
            	}
            } else if (R.id.offerOpt == v.getId()) {
                JSONObject curObj = (JSONObject)(v.getTag());
                if (AppConst.userState.isLoggedIn()) {
                    try {
                        popupItemOfferDialog(curObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.checkOpt == v.getId()) {
                JSONObject curObj = (JSONObject)(v.getTag());
                if (AppConst.userState.isLoggedIn()) {
                    try {
                        popupItemCheckDialog(curObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    popupLoginWindow(null);
                }
            }

            return;
        }
    };

	/**
	 * Edit and delete sheet built once by showItemOptDialog and re-tagged with the item id on
	 * every open.
	 */
	TransparentDialog optDialogView = null;

	/**
	 * Handles the six options of the long-press dialog built by popupItemLongPressedDialog. Each
	 * option's tag is the item id, and the dialog's itemPic view carries the picture URL in its
	 * tag, or null.
	 */
	protected View.OnClickListener longPressedItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.popupOpt0 == v.getId()) {
				itemLongPressedDialogView.dismiss();

				final TextView itemTitleWgt = (TextView) itemLongPressedDialogView.findViewById(R.id.itemTitle);
				final TextView itemPicWgt = (TextView) itemLongPressedDialogView.findViewById(R.id.itemPic);

				String shId = (String) v.getTag();
				String itemPic = (String) itemPicWgt.getTag();

				// Without a picture the app's own drawable is shared at once; with one,
				// ShareToImageGetter downloads it in the background and calls shareTo when it
				// arrives.
				if (itemPic == null) {
					Resources resource = getResources();
					Drawable drawable = resource.getDrawable(R.drawable.app_android);
					shareTo(shId, "", drawable);
				} else {
					String shTitle = itemTitleWgt.getText().toString();
					Html.ImageGetter imgGetter = new ShareToImageGetter(context, itemTitleWgt, shId, shTitle);
					// The return value is ignored because ShareToImageGetter always returns null
					// and shares from its task.
					imgGetter.getDrawable(itemPic);
				}
			} else if (R.id.popupOpt1 == v.getId()) {
				itemLongPressedDialogView.dismiss();

				String shId = (String) v.getTag();
				// Copy link: the link is the website root followed by "sh/" and the item id.
				String shUrl = LesConst.WEBSITE_ROOT + "sh/" + shId;
				// 得到剪贴板管理器
				ClipboardManager cmb = (ClipboardManager)(getSystemService(Context.CLIPBOARD_SERVICE));
				cmb.setText(shUrl);
				Toast.makeText(ActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT)
				.show();
			} else if (R.id.popupOpt2 == v.getId()) {
				itemLongPressedDialogView.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					String shId = (String) v.getTag();
					favPro(shId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt3 == v.getId()) {
				itemLongPressedDialogView.dismiss();

				String shId = (String) v.getTag();
				String shUrl = LesConst.WEBSITE_ROOT + "sh/" + shId;
				Uri uri = Uri.parse(shUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else if (R.id.popupOpt4 == v.getId()) {
				itemLongPressedDialogView.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					String shId = (String) v.getTag();

					Bundle bundle = new Bundle();
					bundle.putString("item_id", "" + shId);
					bundle.putString("type", LesConst.SH); // 商品
					// 连接跳转
					Intent intent = new Intent(ActivityBase.this,
							FlagActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt5 == v.getId()) {
				itemLongPressedDialogView.dismiss();

				String shId = (String) v.getTag();
				TextView itemTitleWgt = (TextView) itemLongPressedDialogView.findViewById(R.id.itemTitle);

				Bundle bundle = new Bundle();
				// Email option: the item title and the item link prefill the email screen.
				bundle.putString("title", (String) itemTitleWgt.getText());
				bundle.putString("text", LesConst.WEBSITE_ROOT + "sh/" + shId);

				Intent intent = new Intent(ActivityBase.this, WriteEmailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Default listener for rows built by genNavCatViews. Tapping a name toggles that category in
	 * catId and catName with a limit of three; tapping the arrow folds or unfolds the row's
	 * children.
	 */
	protected View.OnClickListener navCategoryItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.optTxt == v.getId()) {
				try {
					TextView optTxtWgt = (TextView) v;
					JSONObject catObj = (JSONObject) v.getTag();
					String objId = Utils.toStringValue(catObj.getString("id"), null);
					String objName = Utils.toStringValue(catObj.getString("name"), "");

					// selCount is the number of ids already selected, counted from the
					// comma-separated catId.
					int selCount = 0;
					boolean isSelected = false;
					if (!Utils.isNullOrEmpty(catId)) {
						String[] ids = catId.split(",");
						selCount = ids.length;

						for (String id : ids) {
							if (objId.equals(id)) {
								isSelected = true;
								break;
							}
						}
					}

					// Removing: both lists are rebuilt without the tapped entry, each kept piece
					// prefixed by a separator, and the leading separator is then dropped. Example:
					// catId "3,7,9" minus 7 becomes ",3,9" and then "3,9".
					if (isSelected) {
						StringBuffer buf = new StringBuffer();
						StringBuffer nameBuf = new StringBuffer();
						for (String id : catId.split(",")) {
							if (!objId.equals(id)) {
								buf.append(",").append(id);
							}
						}
						if (buf.length() > 0) {
							buf.deleteCharAt(0);
						}
						catId = buf.toString();

						// Names are matched by exact text after splitting on single spaces,
						// mirroring the id removal above.
						for (String name : catName.split(" ")) {
							if (!objName.equals(name)) {
								nameBuf.append(" ").append(name);
							}
						}
						if (nameBuf.length() > 0) {
							nameBuf.deleteCharAt(0);
						}
						catName = nameBuf.toString();

						optTxtWgt
						.setTextColor(getResources().getColor(R.color.dark_grey));
						optTxtWgt.getPaint().setFakeBoldText(false);
					} else {
						// A fourth selection is refused while three are selected; deselecting
						// still works at the limit.
						int maxLen = 3;
						if (maxLen <= selCount) {
							// The limit message's "#" placeholder is replaced with the limit,
							// giving 3.
							Toast.makeText(
									ActivityBase.this,
									getResources().getString(R.string.category_len_limit).replace("#", maxLen + ""),
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (Utils.isNullOrEmpty(catId)) {
							catId = objId;
						} else {
							catId = catId + "," + objId;
						}

						if (Utils.isNullOrEmpty(catName)) {
							catName = objName;
						} else {
							catName = catName + " " + objName;
						}

						optTxtWgt.setTextColor(getResources().getColor(R.color.app_color));
						optTxtWgt.getPaint().setFakeBoldText(true);
					}
					// Lets the subclass show the new selection; the base hook does nothing.
					setCatsData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (R.id.goTo == v.getId()) {
				String show = (String) v.getTag();
				// The arrow sits three levels below the row root, so three getParent calls reach
				// the nav_item_box that owns childrenBox. A layout change there must keep that
				// depth.
				View containerWgt = (View) v.getParent().getParent().getParent();
				View boxWgt = containerWgt.findViewById(R.id.childrenBox);

				// The arrow's tag records the fold state: ON means the children are shown, so a
				// tap hides them and flips the tag to OFF.
				if (AppConst.ON.equalsIgnoreCase(show)) {
					boxWgt.setVisibility(View.GONE);
					v.setTag(AppConst.OFF);
					((ImageView) v).setImageResource(R.drawable.more_unfold);
				} else {
					boxWgt.setVisibility(View.VISIBLE);
					v.setTag(AppConst.ON);
					((ImageView) v).setImageResource(R.drawable.less);
				}
			}
		}
	};

	/**
	 * Extra flag and share type passed to QQ with every share from shareProduct.
	 */
	protected int mExtarFlag = 0x00;
	protected int shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;
	protected QQShare mQQShare = null;
	String interactionMessageType = "msg";

	TransparentDialog pickCountryDialogView = null;

	TransparentDialog webpageNoticeView = null;
	/**
	 * Web view inside the notice sheet. The link path through doSchemeJump loads pages into it, so
	 * showWebpageNoticeView must have set it before any link is followed.
	 */
	WebView webpageView = null;
	/**
	 * Flipped to true by TheWebViewClient on the first followed link of this activity.
	 */
	boolean isFirstLoad = false;

	TransparentDialog pickLanguageDialogView = null;


	TransparentDialog optOrderDialogView = null;
	/**
	 * Order being paid and its initial payment id, taken from the platform-fee button's order
	 * JSON.
	 */
	protected String orderIdPaying = null;
	protected String initialPayId = "";
	/**
	 * Click router for the order options sheet. showOptOrderDialogView tags every option row with
	 * the order JSON, and each branch reads fields from it to open an activity or ask for
	 * confirmation before updateOrder.
	 */
	protected View.OnClickListener orderOptActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.itemOpt == v.getId()) {
				JSONObject filterObj = (JSONObject) v.getTag();
				showOptOrderDialogView(filterObj);
			} else if (R.id.listOrderItemItem == v.getId()) {
				try {
					// List rows carry an ObjectHolder whose itemObj supplies the id and item type
					// for the detail screen.
					ObjectHolder holder = (ObjectHolder)v.getTag();

					String shId = ""+holder.itemObj.get("id");
					String itemType = ""+holder.itemObj.get("item_type");

					JSONObject newObj = new JSONObject();
					newObj.put("id", shId);
					newObj.put("product_type", itemType); 
					goToProduct(newObj);
				} catch (Exception e) {
				}
			} else if (R.id.orderCheckBtn == v.getId()) {
				hideOptOrderDialogView();

				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String productType = "";
					if(itemObj.has(AppConst.PRODUCT_TYPE))productType = itemObj.getString(AppConst.PRODUCT_TYPE);
					if(AppConst.TASK.equalsIgnoreCase(productType)){//任务查看
						String orderId = ""+itemObj.get("id");
						String proId = ""+itemObj.get("product_id");

						Bundle bundle = new Bundle();
						bundle.putString("order_id", orderId);
						bundle.putString("pro_id", proId);
						bundle.putString("target", AppConst.CHECK_ITEM);

						Intent intent = new Intent(ActivityBase.this,TaskActivity.class);				
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (Exception e) {
				}
			} else if (R.id.orderPayBtn == v.getId()) {
				hideOptOrderDialogView();
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String productType = "";
					if(itemObj.has(AppConst.PRODUCT_TYPE))productType = itemObj.getString(AppConst.PRODUCT_TYPE);
					int guaranteePayed = 0;
					if(itemObj.has("guaranteePayed"))guaranteePayed = Utils.toIntValue(itemObj.get("guaranteePayed"));
					// A pay request is refused until the guarantee is recorded as paid; a missing
					// guaranteePayed counts as 0.
					if(guaranteePayed==0){
						popupConfirmWindow(getResources().getString(R.string.wait_for_guarantee));
						return;
					}
					String orderId = ""+itemObj.get("id");
					String totalAmount = ""+itemObj.get("total_amount");

					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("amount", totalAmount);
					bundle.putString("transaction", "pay");

					Intent intent = new Intent(ActivityBase.this,StartTransactionActivity.class);				
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
				}
			} else if (R.id.orderPayPlatFeeBtn == v.getId()) {
				hideOptOrderDialogView();
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					orderIdPaying = ""+itemObj.get("id");
					if(itemObj.has("initial_pay_id"))initialPayId = ""+itemObj.get("initial_pay_id");

					// Records the order and field being handled in the shared static markers
					// before the pay panel opens.
					orderIdUpd = orderIdPaying;
					orderUpd = "plat_fee";

					JSONObject order = new JSONObject();
					order.put("order_id", orderIdPaying);
					order.put("transaction", "plat_fee");
					// The transaction object gives popupPayWindow the order id and the plat_fee
					// transaction for its QR-code extras.
					popupPayWindow(order);
				} catch (Exception e) {
				}
			} else if (R.id.orderPayPlatFeePayedBtn == v.getId()) {
				hideOptOrderDialogView();
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String orderId = ""+itemObj.get("id");

					orderIdUpd = orderId;
					orderUpd = "plat_fee";

					Bundle bundle = new Bundle();
					bundle.putString("order_id", "" + orderId);
					bundle.putString("upd_key", "plat_fee_payed_certification");

					Intent intent = new Intent(ActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
				}
			} else if (R.id.orderPayGuaranteeBtn == v.getId()) {//添加保障费
				hideOptOrderDialogView();
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					int guaranteePayed = 0;
					if(itemObj.has("guaranteePayed"))guaranteePayed = Utils.toIntValue(itemObj.get("guaranteePayed"));
					// The guarantee screen is only opened when guaranteePayed is not yet 1.
					if(guaranteePayed == 1){
						popupConfirmWindow(getResources().getString(R.string.guarantee_payed));
						return;
					}
					String orderId = ""+itemObj.get("id");
					String totalAmount = ""+itemObj.get("total_amount");

					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("amount", totalAmount);

					Intent intent = new Intent(ActivityBase.this,AddGuaranteeActivity.class);				
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
				}
			} else if (R.id.orderAcceptBtn == v.getId()) {
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String orderStatus = ""+LesConst.ORDER_ACCEPTED;
					String orderId = ""+itemObj.get("id");
					String confirmTitle = getResources().getString(R.string.confirm_order_accepted);
					String confirmTip = getResources().getString(R.string.confirm_order_accepted_tip);

					confirmUpdateOrder(orderId, orderStatus, confirmTitle, confirmTip);
					hideOptOrderDialogView();
				} catch (Exception e) {
				}
			} else if (R.id.orderDeliveredBtn == v.getId()) {//确认发货
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String orderStatus = ""+LesConst.ORDER_DELIVERING;
					String orderId = ""+itemObj.get("id");
					String confirmTitle = getResources().getString(R.string.confirm_delivered);
					String confirmTip = getResources().getString(R.string.confirm_delivered_tip);

					confirmUpdateOrder(orderId, orderStatus, confirmTitle, confirmTip);
					hideOptOrderDialogView();
				} catch (Exception e) {
				}
			} else if (R.id.addDeliveryBtn == v.getId()) {//添加快递信息
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String orderId = ""+itemObj.get("id");

					popupUpdateOrderDeliveryDialogView(orderId);
					hideOptOrderDialogView();
				} catch (Exception e) {
				}
			} else if (R.id.orderReceivedBtn == v.getId()||R.id.cancelOrderBtn == v.getId()) {
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String productType = itemObj.getString("product_type");
					String itemType = itemObj.getString("item_type");

					String orderStatus = "";
					String confirmTitle = "";
					String confirmTip = "";
					if(R.id.orderReceivedBtn == v.getId()){
						// On receipt, task orders and buy-type items move to unpaid while other
						// orders finish. Example: a task order confirmed as received is updated to
						// ORDER_UNPAY.
						if(AppConst.TASK.equalsIgnoreCase(productType)||AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
							orderStatus = ""+LesConst.ORDER_UNPAY;
							confirmTitle = getResources().getString(R.string.confirm_task_received);
						}else{
							orderStatus = ""+LesConst.ORDER_FINISHED;
							confirmTitle = getResources().getString(R.string.confirm_received);
						}
						confirmTip = getResources().getString(R.string.confirm_received_tip);
					}else if(R.id.cancelOrderBtn == v.getId()){
						orderStatus = ""+LesConst.ORDER_CANCELED;
						confirmTitle = getResources().getString(R.string.confirm_cancel);
						confirmTip = getResources().getString(R.string.confirm_cancel_tip);
					}
					String orderId = ""+itemObj.get("id");

					confirmUpdateOrder(orderId, orderStatus, confirmTitle, confirmTip);
					hideOptOrderDialogView();
				} catch (Exception e) {
				}
			} else if (R.id.orderPayedBtn == v.getId()) {
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String orderId = ""+itemObj.get("id");

					orderIdUpd = orderId;
					orderUpd = "payed_certification";

					Bundle bundle = new Bundle();
					bundle.putString("order_id", "" + orderId);
					bundle.putString("upd_key", "payed_certification");

					Intent intent = new Intent(ActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);

					hideOptOrderDialogView();
				} catch (Exception e) {
				}
			} else if (R.id.orderPayAcceptedBtn == v.getId()) {
				try {
					// Set before the confirmation so updateOrderHandler can open the deliver
					// transaction once the update succeeds; it is cleared only on that path.
					orderUpdType = "pay_accepted";
					JSONObject itemObj = (JSONObject) v.getTag();
					String productType = itemObj.getString("product_type");
					String itemType = itemObj.getString("item_type");
					String orderStatus = "";
					// Accepting payment finishes task and buy-type orders and moves other orders
					// to preparing.
					if(AppConst.TASK.equalsIgnoreCase(productType)||AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
						orderStatus = ""+LesConst.ORDER_FINISHED;
					}else{
						orderStatus = ""+LesConst.ORDER_PREPARING;
					}
					String orderId = ""+itemObj.get("id");
					String confirmTitle = getResources().getString(R.string.confirm_pay_accepted);
					String confirmTip = getResources().getString(R.string.confirm_pay_accepted_tip);

					confirmUpdateOrder(orderId, orderStatus, confirmTitle, confirmTip);
					hideOptOrderDialogView();
				} catch (Exception e) {
				}
			} else if (R.id.orderTransferedBtn == v.getId()) {
				try {
					JSONObject itemObj = (JSONObject) v.getTag();
					String orderId = ""+itemObj.get("id");

					orderIdUpd = orderId;
					orderUpd = "transfered_certification";

					Bundle bundle = new Bundle();
					bundle.putString("order_id", "" + orderId);
					bundle.putString("upd_key", "transfered_certification");

					Intent intent = new Intent(ActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);

					hideOptOrderDialogView();
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Handles the create-item sheet from popupProductCreateOptDialog. Each post option's tag is
	 * the product type written into the cleared draft before the matching editor opens; without a
	 * login the login screen opens instead.
	 */
	protected View.OnClickListener productCreateOptActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View optWgt) {
			if (R.id.postDefault == optWgt.getId()) {
				hideProductCreateOptDialog();

				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();

					String operType = (String) optWgt.getTag();
					AppConst.proEditState.setProductType(operType);
					
					Context context = ActivityBase.this.context;
					Intent intent  = new Intent(context, AddProductActivity.class);	
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.postTask == optWgt.getId()) {
				hideProductCreateOptDialog();

				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();

					String operType = (String) optWgt.getTag();
					AppConst.proEditState.setProductType(operType);
					
					Context context = ActivityBase.this.context;
					Intent intent  = new Intent(context, ProductTaskSetActivity.class);	
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.closePopup == optWgt.getId()) {
				hideProductCreateOptDialog();
			}
		}
	};

	ListActivityBase.TransparentDialog itemActionsDialogView = null;
	TransparentDialog optTasteDialogView = null;
	
	/**
	 * Default chrome client installed by initWebView when the caller passes none.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		/**
		 * 网页加载
		 */
		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			// At full progress the videoIconBox two parents above the web view is hidden; the try
			// covers web views that do not sit in that layout.
			if (newProgress == 100) {
				try {
					((FrameLayout) view.getParent().getParent())
							.findViewById(R.id.videoIconBox).setVisibility(
									View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Window progress runs from 0 to 10000, so the 0–100 page progress is multiplied by
			// 100.
			ActivityBase.this.setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * Group lists cached after the first pull; pickAGroup shows these arrays instead of fetching
	 * again, so they hold the first load of this activity.
	 */
	JSONArray myGroups = null;
	JSONArray myGroupsJoined = null;
	TransparentDialog myGroupsDialogView = null;
	TransparentDialog shareMessageDialogView = null;
	
	/**
	 * Starts the package's launcher intent when the package is installed, otherwise opens
	 * packageUrl with a VIEW intent.
	 */
	protected static void launchApp(Context context, String packageName,
            String packageUrl) {
        if (isAppInstalled(context, packageName)) {
            context.startActivity(context.getPackageManager()
                    .getLaunchIntentForPackage(packageName));
        } else {
            goToTarget(context, packageUrl);
        }
    }

    /**
     * A NameNotFoundException from the package manager is the only sign that the package is
     * absent.
     */
    protected static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
    
    /**
     * A URL that no installed app can handle is ignored without a message.
     */
    protected static void goToTarget(Context context, String target) {
        Uri uri = Uri.parse(target);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            return;
        }
    }	
	
	/**
	 * Reads the stored login and device id files and, unless a login is already running, sends the
	 * non-empty values to the silent login endpoint. The request runs on the calling thread and
	 * the reply goes to silentLoginHandler.
	 */
	protected void silentLogin(){
		//静默登录
		try{
			String logInfo = Utils.readTxtFile("log_ui.together.ini");
			String name = null;
			String pass = null;
			
			if(!Utils.isNullOrEmpty(logInfo)){
				// The login file holds the encoded name and password joined by OBJECT_SP, the
				// format popupLogin writes; a file without the separator gives a name and no
				// password.
				String[] logInfos = logInfo.split(LesConst.OBJECT_SP);
				name = Utils.decodeUTF8(logInfos[0]);
				if(logInfos.length>1)
				pass = Utils.decodeUTF8(logInfos[1]);
			
			}

			String puid = Utils.readTxtFile("log_uid.together.ini");
			// A request goes out either when both name and password exist or, failing that, when
			// only the device id exists; with none of them nothing is sent.
			if(!Utils.isNullOrEmpty(name)&&!Utils.isNullOrEmpty(pass)){
				if(!AppConst.userState.getIsLogining()){
					Map<String,String> kvs = new HashMap<String,String>();
					if (!Utils.isNullOrEmpty(name))
						kvs.put("name", name);
					if (!Utils.isNullOrEmpty(pass))
						kvs.put("pass", pass);
					if (!Utils.isNullOrEmpty(puid))
						kvs.put("puid", puid);
					
					// Both branches build the same map, so the endpoint receives whichever of
					// name, pass and puid are present.
					String result = new RequestWS().request(context, kvs, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
					Message msg = new Message();					
					MsgWrapper.wrap(result, msg);
					silentLoginHandler.sendMessage(msg);
				}
			}else if(!Utils.isNullOrEmpty(puid)){
				if(!AppConst.userState.getIsLogining()){
					Map<String,String> kvs = new HashMap<String,String>();
					if (!Utils.isNullOrEmpty(name))
						kvs.put("name", name);
					if (!Utils.isNullOrEmpty(pass))
						kvs.put("pass", pass);
					if (!Utils.isNullOrEmpty(puid))
						kvs.put("puid", puid);
					
					String result = new RequestWS().request(context, kvs, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
					Message msg = new Message();					
					MsgWrapper.wrap(result, msg);
					silentLoginHandler.sendMessage(msg);
	
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/*****
	 * 得到手机当前Android操作系统版本号
	 * @return
	 */
    protected int getPhoneAndroidSDK() {  
        int version = 0;  
        try {  
        	version = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
        } catch (NumberFormatException e) {  
            e.printStackTrace();  
        }  
  
        return version;  
    }	
	
	
    /**
     * Returns null when the package manager lookup fails, which isNewVersion then treats as
     * differing from any server version.
     */
    protected String getVersionName() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (Exception e) {
        	versionName = null;
            e.printStackTrace();
        }
        return versionName;
    }
    
	/**
	 * Splits the upgrade string by VALUE_SP into version, download URL, HTML description and
	 * re-prompt delay, stores them in the static fields read by the buttons, and shows the dialog.
	 * A string with fewer than four parts throws ArrayIndexOutOfBoundsException.
	 */
	protected void showUpdataDialog(String strData) {
        String[] newVerInfo = strData.split(LesConst.VALUE_SP);
        newAppVersion = newVerInfo[0];
        newAppVersionUrl = newVerInfo[1];
        newVersionDesc = newVerInfo[2];
        newAppVersionChkInterval = Utils.toIntValue(newVerInfo[3]); 
		View templateView = LayoutInflater.from(context).inflate(
				R.layout.confirm_dialog_cc, null);
		
		// The dialog is built only once; on later calls the view inflated above is discarded and
		// the texts are set on the first dialog's views.
		if (versionUdpDialogView == null)
			versionUdpDialogView = new CommonDialog(context, templateView);

		TextView dialogTitle = (TextView)versionUdpDialogView
				.findViewById(R.id.pageTitle);			
        dialogTitle.setText(getResources().getString(R.string.app_name) + newAppVersion
                + "版本升级提示");
			
		TextView tipTextView = (TextView) versionUdpDialogView
				.findViewById(R.id.tipText);
		final String tipTexts = "<h5>新版本更新了：</h5>" + newVersionDesc;
		// The description is HTML rendered with AppTagHandler for tags that Html does not handle
		// itself.
		tipTextView.setText(Html.fromHtml(tipTexts, null, new AppTagHandler()));

		// cancel
		TextView cancelView = (TextView) versionUdpDialogView
				.findViewById(R.id.actCancel);
		cancelView.setText(getResources().getString(R.string.no_udp));
		// Both buttons route through rootActivityListener: actCancel snoozes the prompt and
		// actConfirm starts the download.
		cancelView.setOnClickListener(rootActivityListener);

		// confirm
		TextView confirmView = (TextView) versionUdpDialogView
				.findViewById(R.id.actConfirm);
		confirmView.setText(getResources().getString(R.string.udp));
		confirmView.setOnClickListener(rootActivityListener);
		
		versionUdpDialogView.show();
	}
	
    /**
     * 下载更新程序
     */
    protected void downloadNewApp(final String urlStr) {
        // 构造软件下载对话框
        final ProgressDialog pd = new ProgressDialog(this);
        // The progress dialog can be cancelled with back but not by touching outside; the download
        // runs on a new thread, and after it the thread waits three seconds, starts the installer
        // and reports through versionUdpHandler.
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(true);
        // 显示构造对话框
        pd.show();
        new Thread() {
            public void run() {
                try {
                    File file = getFileFromServer(urlStr, pd);
                    // The three-second pause runs on the worker thread before the installer is
                    // started.
                    sleep(3000);
                    // 安装程序
                    installApk(file);
                    pd.dismiss(); // 结束掉进度条对话框
                    
                    Message msg = new Message();
                    msg.what = LesConst.YES;
                    // YES makes versionUdpHandler finish this activity; any thrown exception,
                    // including a refused signature, sends NO and an update-failed toast.
                    versionUdpHandler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = LesConst.NO;
                    versionUdpHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }  
    /**
     * 下载新版安装包
     * @param path
     * @param pd
     * @return
     * @throws Exception
     */
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception{
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            // Streams the URL to TogetherUdp.apk at the external storage root when storage is
            // mounted, updating the progress dialog with the byte count; otherwise it returns
            // null. The dialog's max is the Content-Length, which is -1 when the server omits it.
            URL url = new URL(path);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
            // Connecting gives up after 5000 milliseconds; no read timeout is set.
            conn.setConnectTimeout(5000);
            //获取到文件的大小 
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            File file = new File(Environment.getExternalStorageDirectory(), "TogetherUdp.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            // Copies in 1024-byte chunks.
            byte[] buffer = new byte[1024];
            int len ;
            int total=0;
            while((len =bis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                // Running total shown as progress; after three full chunks it is 3072.
                total+= len;
                //获取当前下载量
                pd.setProgress(total);
            }
            // The file stream is closed before the input streams.
            fos.close();
            bis.close();
            is.close();
            return file;
        }
        else{
            return null;
        }
    }
    /**
     * 安装apk
     * @param file
     */
    protected void installApk(File file) {
        // The archive must pass hasMatchingSignature; otherwise the thrown exception reaches
        // downloadNewApp's catch, which reports the update as failed.
        if (!hasMatchingSignature(file)) {
            throw new IllegalStateException("APK signature does not match the installed application");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From API 24 on a file Uri may not leave the app, so the app's FileProvider gives a content Uri.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.setDataAndType(FileProvider.getUriForFile(this, "com.xyz.together.provider", file),
                    "application/vnd.android.package-archive");
            // Lets the installer read the content URI handed out by the app's FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Before API 24 a plain file URI is used with the same archive MIME type.
            intent.setDataAndType(Uri.parse("file://" + file.toString()),  
            "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    /**
     * True only when the archive parses, has at least one signature, declares this app's package
     * name, and its signature array equals the installed one element by element. A null file or a
     * directory fails at once.
     */
    private boolean hasMatchingSignature(File file) {
        if (file == null || !file.isFile()) return false;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            // Arrays.equals also needs the same number of signatures in the same order.
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
	/**
	 * True when the server's version differs from the installed version name and either no snooze
	 * time is saved or the current time is past it. Example: server version "B", installed "A",
	 * saved time already past gives true.
	 */
	protected boolean isNewVersion(String strData){
		if(Utils.isNullOrEmpty(strData)) return false;
		
		String versionName = getVersionName();
		String[] versionInfo = strData.split(LesConst.VALUE_SP);
		String updateCheckInfo = Utils.readTxtFile("appv.together.ini");
		// The snooze file holds a millisecond time written when the user declined; an empty file
		// means no snooze.
		if(!versionInfo[0].equals(versionName)&&(Utils.isNullOrEmpty(updateCheckInfo)||(new Date()).getTime()>Utils.toLongValue(updateCheckInfo))){
			return true;
		}
		
		return false;
	}
	
	/**
	当有新版本时，提示用户
	 * @param strData
	 */
	protected void updateVersion(String strData){
		// Same test as isNewVersion; when it passes, the upgrade dialog is built from the same
		// string.
		if(Utils.isNullOrEmpty(strData)) return;
		
		String versionName = getVersionName();
		String[] versionInfo = strData.split(LesConst.VALUE_SP);
		String updateCheckInfo = Utils.readTxtFile("appv.together.ini");
		if(!versionInfo[0].equals(versionName)&&(Utils.isNullOrEmpty(updateCheckInfo)||(new Date()).getTime()>Utils.toLongValue(updateCheckInfo))){
			showUpdataDialog(strData);
		}
	}	

	/**
	 * Stores the token URL, key and secret, in that order, from the VALUE_SP-separated string into
	 * AppConst.KVS. With fewer than three parts the later puts throw inside the try, after the
	 * first ones have been stored.
	 */
	protected void storeWeiboApi(String strData){
		try{
	    	String[] weiboApiInfos = strData.split(LesConst.VALUE_SP);
	    	if(weiboApiInfos.length>0){
	    		AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, weiboApiInfos[0]);
	    		AppConst.KVS.put(AppConst.WEIBO_AK, weiboApiInfos[1]);
	    		AppConst.KVS.put(AppConst.WEIBO_AS, weiboApiInfos[2]);
	    	}	  
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	

	/**
	 * Stores the WeChat key and secret, the first two VALUE_SP-separated parts, into AppConst.KVS;
	 * a single part stores only the key before the second read throws.
	 */
	protected void storeWeixinApi(String strData){
		try{
	    	String[] weixinApiInfos = strData.split(LesConst.VALUE_SP);
	    	if(weixinApiInfos.length>0){
	    		AppConst.KVS.put(AppConst.WEIXIN_AK, weixinApiInfos[0]);
	    		AppConst.KVS.put(AppConst.WEIXIN_AS, weixinApiInfos[1]);
	    	}	  
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////
	// 	UTILITIES
	//////////////////////////////////////////////////////////////
	protected void initWebView(WebView webView,WebChromeClient webChromeClient,int maxWidth) {
		// Enables overview mode, wide viewport, JavaScript, plugins and DOM storage, installs
		// MyWebChromeClient when none is given, and injects a ResizeImages script capping images
		// at maxWidth - 20 pixels.
		WebSettings settings = webView.getSettings();

		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		
		webView.setHorizontalScrollBarEnabled(false);
		
		webView.setWebChromeClient(webChromeClient==null? new MyWebChromeClient(): webChromeClient);
		// Example: maxWidth 720 gives images a max-width of 700px with automatic height.
		int width = maxWidth-20;
        String js = "javascript:(function(){" + 
        "var script = document.createElement('script');"
            + "script.type = 'text/javascript';" + 
        "script.text = \"function ResizeImages() { " + 
        "var myimg;"+ 
        "for(i=0;i <document.images.length;i++){"+ 
        "myimg = document.images[i];"+ 
        "myimg.setAttribute('style','max-width:"+width +"px;height:auto');"+ 
        "}" + 
        "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
        
        // The first javascript: URL adds the ResizeImages function to the current page's head; the
        // second runs it, so only images already in the document are capped.
        webView.loadUrl(js);
        webView.loadUrl("javascript:ResizeImages()");
	}

	/**
	 * Like initWebView but with single-column layout, app cache, 80% text zoom and long clicks,
	 * and without setting a chrome client.
	 */
	protected void initCommonWebView(WebView webView,int maxWidth){
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		// Text is drawn at 80% of its normal size.
		settings.setTextZoom(80); 
		webView.setClickable(true);  
		webView.setLongClickable(true);
		webView.setVisibility(View.VISIBLE);
		webView.setHorizontalScrollBarEnabled(false);
		
        int width = maxWidth-20;
        String js = "javascript:(function(){" + 
        "var script = document.createElement('script');"
            + "script.type = 'text/javascript';" + 
        "script.text = \"function ResizeImages() { " + 
        "var myimg;"+ 
        "for(i=0;i <document.images.length;i++){"+ 
        "myimg = document.images[i];"+ 
        "myimg.setAttribute('style','max-width:"+width +"px;height:auto');"+ 
        "}" + 
        "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
        
        webView.loadUrl(js);
        webView.loadUrl("javascript:ResizeImages()");
    }	
	
    /**
     * The file name embeds a timestamp to the second, so two calls within the same second return
     * the same file.
     */
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + ".png";
    	
    	return new File(PictureUtil.getAlbumDir(), imageFileName);
    }	
	

	/**
	 * Captures screen metrics, clears the static order-update markers, builds every reply Handler
	 * on the main thread, and starts one unread-message count request. Subclasses must call this
	 * before using any request method, since the handlers are null until then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Clearing here means an upload started from an earlier screen no longer counts once
		// another screen is created.
		orderIdUpd = null;
		orderUpd = null;
		proIdUpd = null;
		proUpd = null;
		orderUpdType = null;

		// Shows the posted message after a report, or the server's SUBMIT text on failure.
		postReportDataHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					} else {
						Bundle b = msg.getData();
						String info = b.getString(LesConst.SUBMIT);
						Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// On success stores the user, closes the login dialog, runs silentLogin and asks the
		// subclass to reload; on failure shows the server's sign-in message when there is one.
		loginHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, "登录成功", Toast.LENGTH_SHORT).show();
						Bundle b = msg.getData();
						long uid = Utils.toLongValue(b.getString("uid"), 0);
						String uname = b.getString("uname");
						String uphoto = b.getString("uphoto");
						int hasuphoto = Utils.toIntValue(b.getString("hasuphoto"));
						String uphone = b.getString("uphone");
						AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);

						loginDialogView.cancel();
						// silentLogin then fetches the user record with tags, which
						// silentLoginHandler stores.
						silentLogin();
						//add ui reload
						reloadPage();
					} else {
						Bundle b = msg.getData();
						String info = b.getString(LesConst.SIGNIN);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Stores the user and tag set from the user JSON; a missing user or any parse error leaves
		// the state as it was, without a message.
		silentLoginHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Bundle b = msg.getData();
						String user = b.getString("user");
						if (!Utils.isNullOrEmpty(user)) {
							JSONObject jo = new JSONObject(user);
							long uid = Utils.toLongValue(jo.getString("uid"), 0);
							String uname = jo.getString("uname");
							String uphoto = jo.getString("uphoto");
							int hasuphoto = Utils.toIntValue(jo.getString("hasuphoto"));
							String uphone = jo.getString("uphone");

							String tags = jo.getString("tags");

							AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
							if (!Utils.isNullOrEmpty(tags)) {
								JSONArray ja = new JSONArray(tags);
								AppConst.userState.setTagsSet(ja);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Shared by logout and deleteAccount: on success it logs the user out locally, empties
		// both login files and opens the main tabs; otherwise it shows the server error or a
		// generic message.
		logoutHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						
						AppConst.userState.setLoggedIn(false, 0, "", "", LesConst.NO, "");
						
						// Emptying the files stops silentLogin from signing in again on the next
						// start.
						Utils.saveFile("log_ui.together.ini", "");
						Utils.saveFile("log_uid.together.ini", "");
						
						Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
						startActivity(intent);
					} else {
						Bundle b = msg.getData();
						String info = b.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		/**
		 * 读取消息数
		 */
		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String mc = b.getString("mc");
						// Only a count above zero changes anything: both badges become visible and
						// the new-message badge shows the number.
						if (Utils.toIntValue(mc) > 0) {
							if (discoveryCountView != null) {
								discoveryCountView.setVisibility(View.VISIBLE);
							}
							if (newMsgCountView != null) {
								newMsgCountView.setText(mc);
								newMsgCountView.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Success finishes this activity after the installer has started; failure only shows a
		// toast.
		versionUdpHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						finish();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// One unread-count request per created activity; msgHandler updates the badges.
		new MessageThread().start();

		// what 1 comes from the pay thread in alipaySigned: it resets the poll counter and starts
		// asking the server for the payment status. The SDK's result string in msg.obj is not used
		// on that path.
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					if (what == 1) {
						alipayRespCheckedTimes = 0;
						scanAlipay();
					} else if (what == 2) {
						Toast.makeText(ActivityBase.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		// A YES reply carries the signed order and payment id on to alipaySigned; otherwise a
		// signing-failed toast shows.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						alipaySigned(b);
					} else {
						Toast.makeText(ActivityBase.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		// An empty payment, a failed reply or a thrown exception each trigger another poll until
		// alipayRespCheckedTimes reaches 10, then a payment-failed toast shows. Polls are spaced
		// by 500 ms plus the request time.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String payment = b.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < 10) {
								rescanAlipay();
							} else {
								Toast.makeText(ActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
							}
						} else {
							// The payment record is split by VALUE_SP and its second and fourth
							// fields are compared.
							String[] ss = payment.split(LesConst.VALUE_SP);
							// mismatching values in the payment record are treated as a suspicious transaction
							if (!ss[1].equals(ss[3])) {
								new AlertDialog.Builder(context).setTitle("警告")
										.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										}).show();
								return;
							}
							// The package prefix picks the promotion: "top" calls topPro and "hot"
							// calls hotPro, each with the item id and package code kept from the
							// option tap.
							if (optType.startsWith("top")) {
								topPro(optId, optType);
							} else if (optType.startsWith("hot")) {
								hotPro(optId, optType);
							}
						}
					} else if (alipayRespCheckedTimes < 10) {
						rescanAlipay();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					if (alipayRespCheckedTimes < 10) {
						rescanAlipay();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// On success the countries JSON goes to showPickCountryDialogView; any failure shows
		// service unavailable.
		pickCountryHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String countries = b.getString("countries");
						showPickCountryDialogView(countries);
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		pickLanguageHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String languages = b.getString(AppConst.RESULT_LIST);
						showPickLanguageDialogView(languages);
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Marks the row whose tag equals optId as topped. All three list boxes are searched, and
		// each box stops at its first match.
		topProHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.TOPPED), Toast.LENGTH_SHORT).show();
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								// Every child of the list boxes must be a LinearLayout with a
								// string tag; any other child throws and the data-unloaded toast
								// shows instead.
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								if (item.getTag().equals(optId)) {
									TextView topBtn = (TextView) item.findViewById(R.id.topBtn);
									topBtn.setText(getResources().getText(R.string.item_topped));
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// On success shows the hotted message; failures show the connection or data message like
		// the other item handlers.
		hotProHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.HOTTED), Toast.LENGTH_SHORT).show();
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								if (item.getTag().equals(optId)) {
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Drops the row whose tag matches the deleted id returned under DATA_DELETED from every
		// list box that has it.
		delProHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString(LesConst.DATA_DELETED);

						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								if (item.getTag().equals(sh_id)) {
									// Removing while looping by index works only because the loop
									// breaks right after, before the shifted indices are read.
									rl.removeView(item);
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Updates the reply count on every matching row in the list boxes, with no break, so
		// duplicate rows all change.
		replyProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.REPLIED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString("sh_id");
						String reply_count = b.getString("reply_count");
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								if (item.getTag().equals(sh_id)) {
									TextView replies = (TextView) item.findViewById(R.id.replies);
									replies.setText(getResources().getString(R.string.reply) + " (" + reply_count + ")");
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Toggles the shelf button label on the matching row from the ONSHELF flag in the reply.
		offshelfProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString(LesConst.DATA_UPDATED);
						int is_onshelf = Utils.toIntValue(b.getString(LesConst.ONSHELF), 0);
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								if (item.getTag().equals(sh_id)) {
									TextView delBtn = (TextView) item.findViewById(R.id.delBtn);
									
									// An item now off shelf (flag 0) gets the put-on-shelf label;
									// one on shelf gets the take-off-shelf label.
									if (is_onshelf == 0) {
										delBtn.setText(context.getResources().getString(R.string.onshelfItem));
									} else {
										delBtn.setText(context.getResources().getString(R.string.offshelfItem));
									}
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Updates the fav count in the grid views. A GridView only has child views for rows on
		// screen, so rows scrolled out keep their old count until they are rebound.
		favProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String sh_id = b.getString("sh_id");
						String fav_count = b.getString("fav_count");
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						
						List<GridView> gridList = new ArrayList<GridView>();
						if (dataResultListView != null) {
							gridList.add(dataResultListView);
						}
						if (recommendResultListView != null) {
							gridList.add(recommendResultListView);
						}
						if (brandResultListView != null) {
							gridList.add(brandResultListView);
						}
						if (nearbyResultListView != null) {
							gridList.add(nearbyResultListView);
						}
						for (GridView gv : gridList) {
							int size = gv.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) gv.getChildAt(i);
								if (item.getTag().equals(sh_id)) {
									TextView favs = (TextView) item.findViewById(R.id.favs);
									favs.setText(getResources().getString(R.string.fav) + " (" + fav_count + ")");
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Shows a liked toast and writes the new like count into every list-box row tagged with
		// the item id.
		likeProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.LIKED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString("sh_id");
						String like_count = b.getString("like_count");
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								if (item.getTag().equals(sh_id)) {
									TextView likes = (TextView) item.findViewById(R.id.likes);
									likes.setText(getResources().getString(R.string.likes) + " (" + like_count + ")");
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Shared by postInteractionData and postInteractionItemData; on success it closes the
		// message sheet if it exists.
		postInteractionHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						if (itemInteractionsDialogView != null) {
							itemInteractionsDialogView.cancel();
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Cancels the loading dialog, then on success passes the new status and its text to
		// updateOrderStatus. On failure a LOGGED_IN message opens the login screen, and otherwise
		// the server's error text or a connection message is shown.
		updateOrderHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String orderId = b.getString("order_id");
						String productType = b.getString("product_type");
						String itemType = b.getString("item_type");

						String newStatus = b.getString("new_status");
						String statusName = "";

						if (b.containsKey("new_status_text")) {
							statusName = b.getString("new_status_text");
						}

						updateOrderStatus(orderId, newStatus, statusName);

						// Only a pay-accepted update of an order that is neither a task nor a
						// buy-type item moves straight on to the deliver transaction with the
						// order amount.
						if ("pay_accepted".equalsIgnoreCase(orderUpdType) && !AppConst.TASK.equalsIgnoreCase(productType) && !AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.digital_transaction_pay_appcepted), Toast.LENGTH_SHORT).show();
							orderUpdType = null;
							
							b.getString("adder_id");
							String finalAmount = b.getString("order_amount");
	
							Bundle bundle = new Bundle();
		
							bundle.putString("order_id", orderId);
		
							bundle.putString("amount", "" + finalAmount);
		
							bundle.putString("transaction", "deliver");
		
							Intent intent = new Intent(ActivityBase.this, StartTransactionActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
						}
					} else {
						// LOGGED_IN is checked before ERROR_500, so a reply with both only opens
						// the login screen.
						String info = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(info)) {
							popupLoginWindow(null);
						} else {
							info = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(info)) {
								Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The offer and check reply handlers only show toasts; lists on screen are not refreshed
		// from them.
		addOfferRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		updateOfferRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		// After a lock succeeds the item detail page opens from the item id and product type in
		// the reply.
		lockOfferRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.price_locked), Toast.LENGTH_SHORT).show();
						
						String item_id = b.getString(AppConst.ITEM_ID);
						String product_type = b.getString(AppConst.PRODUCT_TYPE);
						
						JSONObject jo = new JSONObject();
						jo.put("id", item_id);
						jo.put("product_type", product_type);
						// The JSON built here has no hasOldStepData key, which gogoToProduct reads
						// with get.
						goToProduct(jo);
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		addCheckRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		updateCheckRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		addCheckReviewRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The reply's faved flag picks the message: 1 for added to favourites, anything else for
		// removed.
		favListTasteItemHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						
						if (Utils.toIntValue(b.getString("faved")) == 1) {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.faved), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.unfaved), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		likeListTasteItemHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						
						if (Utils.toIntValue(b.getString("liked")) == 1) {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.liked), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.unliked), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Caches the user's own groups and shows the group sheet on that tab; an empty reply
		// leaves the cache null so the next pick fetches again.
		myGroupsHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
					    
					    String groups = b.getString(AppConst.RESULT_LIST);
					    
					    if (!Utils.isNullOrEmpty(groups)) {
					    	try {
								myGroups = new JSONArray(groups);
								
								showMyGroupsDialogView(0);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    }
						
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Same as myGroupsHandler for groups the user has joined, shown on tab 1.
		myGroupsJoinedHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
					    
					    String groups = b.getString(AppConst.RESULT_LIST);
					    
					    if (!Utils.isNullOrEmpty(groups)) {
					    	try {
								myGroupsJoined = new JSONArray(groups);
								
								showMyGroupsDialogView(1);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    }
						
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
	}
	
	/**
	 * Handler base for the reply handlers. Its no-argument constructor binds to the looper of the
	 * creating thread, and since onCreate runs on the main thread, handleMessage runs there.
	 */
	public static class MessageHandler extends Handler {
		
		protected MessageHandler() {

	    }
		
		@Override
		public void handleMessage(Message msg) {
		}
		
	}

	/**
	 * Fetches the unread count off the main thread and hands the message to msgHandler even when
	 * the fetch failed.
	 */
	class MessageThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullMsgData(msg);
			msgHandler.sendMessage(msg);
		}
	}

	//Common
	@Override
	protected void onRestart() {	
		super.onRestart();
		// When the shared user state marks the app as exiting, each activity brought back from the
		// stack closes itself, unwinding the stack.
		if(AppConst.userState.isExit())
			this.finish();
	}
	
	/**
	 * Requests the unread count with no parameters; on an exception msg is left unwrapped and is
	 * still sent by MessageThread.
	 */
	private void pullMsgData(Message msg) {
		String newmsgUrl = LesConst.WEB_SERVICE_ROOT + "/profile/newmsgcount";
		try {
			String respStr  = new RequestWS().request(context, null, newmsgUrl);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the server, on a new thread, for the synchronous notice of paymentId and hands the
	 * reply to alipayRespHandler.
	 */
	private void scanAlipay() {
		new Thread() {
			@Override
			public void run() {
				String respErrorMsg = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
				Message resMsg = new Message();
				MsgWrapper.wrap(respErrorMsg, resMsg);
	        	alipayRespHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	/**
	 * Starts a delayed poll: the new thread waits 500 ms and then calls scanAlipay, which starts
	 * one more thread for the request.
	 */
	private void rescanAlipay() {
		new Thread() {
			@Override
			public void run() {
				try{
					Thread.sleep(500);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				scanAlipay();
			}
		}.start();
		// The attempt is counted on the calling thread right away, so the limit check in the next
		// reply already sees it.
		alipayRespCheckedTimes ++;
	}
	
	/**
	 * Requires a package code: without optType a warning dialog closes this activity; otherwise
	 * the order info is sent for signing.
	 */
	private void alipay() {
		if(TextUtils.isEmpty(optType)){
			new AlertDialog.Builder(this)
			.setTitle("警告")
			.setMessage("需要配置交易类型")
			.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface,int i) {
						finish();
				   }
				})
			.show();
			return;
		}
		alipaySign(getAlipayOrderInfo());
	}
	/**
	 * The server signs only the subject and package code; the price is not sent from here.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> signParams = new HashMap<String, String>();
		signParams.put("subject", subject);
		signParams.put("pc", optType);
		return signParams;
	}
	
	/**
	 * Sends the order info for signing on a new thread; the reply goes to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfo){
		new Thread(){
			public void run() {
				String respErrorMsg = new CheckoutAlipaySignWS().request(context, orderInfo);
				Message resMsg = new Message();
				MsgWrapper.wrap(respErrorMsg, resMsg);
	        	alipaySignHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	/**
	 * Stores paymentId for the polls and, when both it and the signed order are present, runs the
	 * SDK payment on its own thread. A missing value shows the signing-failed toast.
	 */
	private void alipaySigned(final Bundle signRes){
		String orderInfo = signRes.getString("order_info");
		paymentId = signRes.getString("payment_id");
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)){
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String alipayOrderInfo = orderInfo;
		// PayTask.pay blocks until the payment flow returns, so it must stay off the main thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(ActivityBase.this);
				String result = alipay.pay(alipayOrderInfo, true);
				
				Message msg = new Message();
				// what 1 tells alipayHandler to start polling the server for the payment status.
				msg.what = 1;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void hideItemOptDialog(){
		if(optDialogView != null)
			optDialogView.cancel();
	}

	/**
	 * Reuses one sheet; the edit and delete rows are re-tagged with the given id on every open so
	 * rootActivityListener's modBtn and delBtn branches act on it.
	 */
	private void showItemOptDialog(String itemId){
		if(optDialogView == null){
			View view = LayoutInflater.from(context).inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, view);
		}
		// Slide animation shared by the bottom sheets.
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		RelativeLayout modBtn = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
		modBtn.setTag(itemId);
		modBtn.setOnClickListener(rootActivityListener);
		RelativeLayout delBtn = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
		delBtn.setTag(itemId);
		delBtn.setOnClickListener(rootActivityListener);
		((ImageView) optDialogView.findViewById(R.id.closePopup)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.cancel();
			}
		});
		optDialogView.show();
	}

	/**
	 * Sends a share chooser with the title plus the "tui" link as subject, text and SMS body, and
	 * attaches the drawable written as a PNG to a new album file. The chooser starts inside the
	 * try, so a failure while writing the image drops the whole share.
	 */
	private void shareTo(String itemId, String title, Drawable drawable){
		String link = LesConst.WEBSITE_ROOT + "tui/" + itemId;
		String text = title + " " + link;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("sms_body", text);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", text);
		intent.setType("image/*");
		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// For PNG the quality argument is ignored, so 0 still produces full-quality output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] bytes = baos.toByteArray();
			File imageFile = createImageFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(bytes);
			fos.close();
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			startActivity(Intent.createChooser(intent, "分享到"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void back() {
		this.finish();
	}

	/**
	 * Same effect as popupLoginWindow: both start the login activity.
	 */
	protected void loginWanted(){
		super.startActivity(new Intent(ActivityBase.this, LoginActivity.class));
	}

	/**
	 * The comment argument is not used; every call starts the login activity.
	 */
	protected void popupLoginWindow(String comment){	
		super.startActivity(new Intent(ActivityBase.this, LoginActivity.class));		
	}
	
	/**
	 * Does nothing while a login is running. Otherwise it reads the name and password from the
	 * login dialog, checks the password with Validator, saves both encoded to the login file, and
	 * posts the login on a new thread to loginHandler.
	 */
	protected void popupLogin() {
		if(AppConst.userState.getIsLogining()){
			return;
		}
		final EditText uname = (EditText) loginDialogView.findViewById(R.id.userNameInp);
		final String un = uname.getText().toString().trim();
		final EditText upass = (EditText) loginDialogView.findViewById(R.id.passInp);
		final String up = upass.getText().toString().trim();
		// Validate
		boolean isVaildate = Validator.validatePassword(up);
		// Only the password is validated; a refusal focuses the name input and sends nothing.
		if (!isVaildate) {
			Toast toast = Toast.makeText(ActivityBase.this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT);
			toast.show();
			uname.requestFocus();
			return;
		}
		// Written in the format silentLogin and addLoggedUser split on: encoded name, OBJECT_SP,
		// encoded password.
		Utils.saveFile("log_ui.together.ini", Utils.encodeUTF8(un) + LesConst.OBJECT_SP + Utils.encodeUTF8(up));		
		try {
			new Thread() {
				public void run() {
					String respStr = new LoginWS().request(un, up);
					Message resMsg = new Message();
					MsgWrapper.wrap(respStr, resMsg);
			    	loginHandler.sendMessage(resMsg);
				}
		    }.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Shows a one-button notice with the given tip; its button is routed to rootActivityListener's
	 * confirmDialogBtn branch, which cancels the dialog.
	 */
	protected void popupConfirmWindow(String tip) {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog,null);
		TextView tipText = (TextView) view.findViewById(R.id.tipText);
		if (!Utils.isNullOrEmpty(tip)) {
			tipText.setText(tip);
		}
		((TextView) view.findViewById(R.id.confirmDialogBtn)).setOnClickListener(rootActivityListener);
		if (confirmDialogView == null) {
			confirmDialogView = new CommonDialog(context, view);
		}
		confirmDialogView.show();
	}

	// Common
	public void logout() {
		// Asks the server to end the session on a new thread; logoutHandler clears local state on
		// success.
		try {
			new Thread() {
				public void run() {
					Map<String, String> criteria = new HashMap<String, String>();
					String respStr = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/app/logout");
					Message resMsg = new Message();
					MsgWrapper.wrap(respStr, resMsg);
					logoutHandler.sendMessage(resMsg);
				}
		    }.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same reply handler as logout, so a successful deletion also logs the user out
	 * locally and returns to the main tabs.
	 */
	public void deleteAccount() {
		try {
			new Thread() {
				public void run() {
					Map<String, String> criteria = new HashMap<String, String>();
					String respStr = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/profile/deleteuser");
					Message resMsg = new Message();
					MsgWrapper.wrap(respStr, resMsg);
					logoutHandler.sendMessage(resMsg);
				}
		    }.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A drawable returned at once is shown immediately; when the loader finishes, its callback
	 * replaces it with a bitmap passed through getRoundedCornerBitmap with radius 0.
	 */
	public void loadImage(final ImageView imageView, final String backGroundImage){		
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage,new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap=ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 0);
				imageView.setImageBitmap(bitmap);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}	
	
	/**
	 * The loaded bitmap is first zoomed to width by height and then passed through
	 * getRoundedCornerBitmap with radius 0.
	 */
	public void loadZoomedImage(final ImageView imageView, final String backGroundImage, final int width, final int height){		
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage,new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap=ImageUtil.zoomBitmap(ImageUtil.drawableToBitmap(imageDrawable), width, height);
				bitmap=ImageUtil.getRoundedCornerBitmap(bitmap, 0);
				imageView.setImageBitmap(bitmap);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}
	
	/**
	 * When the image loads it is scaled to fit the screen by maxZoom, centred by center and shown
	 * with the shared matrix. setImageMatrix only has an effect when the ImageView uses the MATRIX
	 * scale type.
	 */
	public void loadGalleryImage(final ImageView imageView, final String backGroundImage){
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap=ImageUtil.drawableToBitmap(imageDrawable);
				imageView.setImageBitmap(bitmap);
				maxZoom(bitmap);
				center(imageView,bitmap, true, true);
				// The shared matrix already holds scales and translations from earlier loads, so
				// each load composes onto them.
				imageView.setImageMatrix(matrix);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Same steps as loadGalleryImage; the loader receives the string as given, so it must accept a
	 * local path.
	 */
	public void loadLocalGalleryImage(final ImageView imageView, final String backGroundImage){
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
				imageView.setImageBitmap(bitmap);
				maxZoom(bitmap);
				center(imageView, bitmap, true, true);
				imageView.setImageMatrix(matrix);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Sets the image as the view's background, at once when cached and again when the load
	 * finishes.
	 */
	public void loadBackgroundImage(final View view, final String backGroundImage){
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				view.setBackgroundDrawable(imageDrawable);
			}
		});
		if (drawable != null) {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Computes the scale that fits the bitmap inside the screen and posts it only when it shrinks
	 * the image. Example: a 2160×1440 bitmap on a 1080×1920 screen gives min(0.5, 1.33) = 0.5.
	 */
	public void minZoom(Bitmap orginBit) {
		if (orginBit == null) {
			return;
		}

		float minScaleW = dm.widthPixels * 1.0f / orginBit.getWidth();
		float minScaleH = dm.heightPixels * 1.0f / orginBit.getHeight();
		minScaleR = Math.min(minScaleW, minScaleH);
		// Scales of 1 or more are skipped, so smaller images keep their size.
		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}	

	/**
	 * Like minZoom but always posts the scale, so small images are enlarged. Example: 540×480 on a
	 * 1080×1920 screen gives min(2.0, 4.0) = 2.0.
	 */
	public void maxZoom(Bitmap orginBit) {
		if (orginBit == null) {
			return;
		}

		float minScaleW = dm.widthPixels * 1.0f / orginBit.getWidth();
		float minScaleH = dm.heightPixels * 1.0f / orginBit.getHeight();
		minScaleR = Math.min(minScaleW, minScaleH);
		matrix.postScale(minScaleR, minScaleR);
	}	
	
	// horizontal, vertical
	protected void center(ImageView imageView, Bitmap orginBit, boolean horizontal, boolean vertical) {
		// Maps the bitmap bounds through a copy of the shared matrix, then posts a translation
		// onto the shared matrix: centred when the image is smaller than the screen, otherwise
		// shifted to close a gap at the top or left, or at the bottom or right.
		if (orginBit == null) {
			return;
		}

		Matrix matrix = new Matrix();
		matrix.set(this.matrix);

		float deltaX = 0;
		float deltaY = 0;
		RectF rect = new RectF(0, 0, orginBit.getWidth(), orginBit.getHeight());
		matrix.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		if (vertical) {
			float screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				// Example: a scaled height of 960 on a 1920 screen with top at 0 gives deltaY =
				// (1920 - 960) / 2 - 0 = 480.
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				// The bottom gap is measured against the view's height, while the horizontal case
				// below uses the screen width.
				deltaY = imageView.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			float screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		// Only the shared matrix gets the translation; the local copy was used to measure.
		this.matrix.postTranslate(deltaX, deltaY);
	}

	protected void center(View view, Bitmap orginBit, boolean horizontal, boolean vertical) {
		if (orginBit == null) {
			return;
		}

		Matrix matrix = new Matrix();
		matrix.set(this.matrix);

		float deltaX = 0;
		float deltaY = 0;
		RectF rect = new RectF(0, 0, orginBit.getWidth(), orginBit.getHeight());
		matrix.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		if (vertical) {
			float screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				// Same rules as the ImageView version, with the bottom gap measured against the
				// given view's height.
				deltaY = view.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			float screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		this.matrix.postTranslate(deltaX, deltaY);
	}
	
	/**
	 * Values 1 to 4 select their own text; 0 and any other value give the visible_0 text.
	 */
	protected String visibleText(int v){
		String text = getResources().getString(R.string.visible_0);
		if(v == 1)
			text = getResources().getString(R.string.visible_1);
		else if(v == 2)
			text = getResources().getString(R.string.visible_2);
		else if(v == 3)
			text = getResources().getString(R.string.visible_3);
		else if(v == 4)
			text = getResources().getString(R.string.visible_4);
		return text;
	}

	/**
	 * Reads the leading number of place, split by OBJECT_SP, and maps 0 to 3 to their texts; an
	 * empty place or any other number gives an empty string.
	 */
	protected String activityText(String place){
		String text = "";
		
		String[] objs = null;
		if(!Utils.isNullOrEmpty(place))
			objs = place.split(LesConst.OBJECT_SP);
		int v = -1;
		if(objs != null && objs.length > 0)
			v = Utils.toIntValue(objs[0]);
		
		if(v == 0)
			text = getResources().getString(R.string.act_0);
		else if(v == 1)
			text = getResources().getString(R.string.act_1);
		else if(v == 2)
			text = getResources().getString(R.string.act_2);
		else if(v == 3)
			text = getResources().getString(R.string.act_3);
		return text;
	}
	
	/**
	 * Ratings 1 to 5 map to their tips; any other value gives an empty string.
	 */
	protected String reviewTip(int rt){
		String text = "";
		if(rt == 1)
			text = getResources().getString(R.string.rating_1_tip);
		else if(rt == 2)
			text = getResources().getString(R.string.rating_2_tip);
		else if(rt == 3)
			text = getResources().getString(R.string.rating_3_tip);
		else if(rt == 4)
			text = getResources().getString(R.string.rating_4_tip);
		else if(rt == 5)
			text = getResources().getString(R.string.rating_5_tip);
		return text;
	}
	
	/**
	 * Adds the current user id as log_ui and, when the login file holds both an encoded name and
	 * password, adds them decoded as cookie_un and cookie_up.
	 */
	protected void addLoggedUser(Map<String, String> criteria){	
		long  lastLoginUserId = AppConst.userState.getUserId();
		criteria.put("log_ui", "" + lastLoginUserId);
		
		String un = "";
		String up = "";
		// The same file popupLogin writes; a single part yields a name with no password, so no
		// cookie values are added.
		String lastLoginUser = Utils.readTxtFile("log_ui.together.ini");
		if(!Utils.isNullOrEmpty(lastLoginUser)){
			String[] userInfo = lastLoginUser.split(LesConst.OBJECT_SP);
			un = Utils.decodeUTF8(userInfo[0], "");
			if(userInfo.length > 1)
				up = Utils.decodeUTF8(userInfo[1], "");
		}				
		if(!Utils.isNullOrEmpty(un) && !Utils.isNullOrEmpty(up)){
			criteria.put("cookie_un", un);
			criteria.put("cookie_up", up);
		}
	}
		
	//Pro dialog
	private void popupProCommentDialog(String proId){
		// The dialog is created from the first inflated view and reused; each open clears the
		// input and re-tags the confirm button with this item's id.
		View view = LayoutInflater.from(context).inflate(R.layout.pro_comment, null);
		if (proCommentDialogView == null) {
			proCommentDialogView = new CommonDialog(context, view);
		}
		// commonInpView is left pointing at the comment input for subclasses to read.
		commonInpView = ((EditText) proCommentDialogView.findViewById(R.id.commentInp));
		commonInpView.setText("");
		TextView commentConfirm = (TextView) proCommentDialogView.findViewById(R.id.commentConfirm);
		commentConfirm.setTag(proId);
		commentConfirm.setOnClickListener(rootActivityListener);
		proCommentDialogView.show();		
	}
	
	/**
	 * Posts a reply on a new thread; replyProHandler updates the reply count on matching rows.
	 */
	public void postProReply(final String proId, final String replyMsg) {
		new Thread() {
			public void run() {
				String respStr = new SubmitShCommentWS().request(context, proId, replyMsg);
				Message resMsg = new Message();
				MsgWrapper.wrap(respStr, resMsg);
				replyProHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	/**
	 * Adds a favourite on a new thread; favProHandler refreshes the count in the grids.
	 */
	public void favPro(final String proId) {
		new Thread() {
			public void run() {
				Map<String, String>  criteria = new HashMap<String, String>();
				criteria.put("item_id", "" + proId);
				String respStr = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
				Message resMsg = new Message();
				MsgWrapper.wrap(respStr, resMsg);
				favProHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	/**
	 * Likes the item on a new thread; likeProHandler refreshes the count in the list boxes.
	 */
	public void likePro(final String proId) {
		new Thread() {
			public void run() {
				Map<String, String>  criteria = new HashMap<String, String>();
				criteria.put("item_id", "" + proId);
				String respStr = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/app/like");
				Message resMsg = new Message();
				MsgWrapper.wrap(respStr, resMsg);
				likeProHandler.sendMessage(resMsg);
			}
	    }.start();
	}

	//Del dialog
	private void popupComfirmDialog(String proId){
		// Reused confirmation whose confirm button carries the item id to the delConfirm branch.
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}
		((TextView)delComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.update_sh_confirm));
		((TextView) delComfirmDialogView.findViewById(R.id.delCancel)).setOnClickListener(rootActivityListener);
		TextView commentConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		commentConfirm.setTag(proId);
		commentConfirm.setOnClickListener(rootActivityListener);
		delComfirmDialogView.show();	
	}

	// top product
	protected void popupTopItemComfirmDialog(String itemId) {
		// Reuses one sheet, dismissing it first when it was already built. The close button
		// carries the item id for the option branches, and the four options go to
		// rootActivityListener's opt1 to opt4 branch.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_top_item_box, null);

		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new TransparentDialog(context, view);
		} else {
			topItemComfirmDialogView.dismiss();
		}

		topItemComfirmDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);
		LinearLayout closeBtn = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.closePopupItemTopWrapper);
		// The option branch reads the item id back from this tag after the user picks a package.
		closeBtn.setTag(itemId);
		closeBtn.setOnClickListener(this.rootActivityListener);

		LinearLayout option = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt1);
		option.setOnClickListener(this.rootActivityListener);

		option = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt2);
		option.setOnClickListener(this.rootActivityListener);

		option = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt3);
		option.setOnClickListener(this.rootActivityListener);

		option = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.opt4);
		option.setOnClickListener(this.rootActivityListener);

		topItemComfirmDialogView.show();

	}

	/**
	 * Sends the top request for the paid package on a new thread; topProHandler marks the row as
	 * topped.
	 */
	public void topPro(final String proId, final String time) {
		Thread t = new Thread() {// topProHandler
			@Override
			public void run() {
				TopShWS tsWS = new TopShWS();
				// The time argument is the package code from the picked option's tag.
				String respStr = tsWS.request(context, proId, time);

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				topProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	// hot product
	protected void popupHotItemComfirmDialog(String itemId) {
		// Same as the top popup but for hot promotion: the close button holds the item id and the
		// four hot options go to the hot_opt branch.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_hot_item_box, null);

		if (hotItemComfirmDialogView == null) {
			hotItemComfirmDialogView = new TransparentDialog(context, view);
		} else {
			hotItemComfirmDialogView.dismiss();
		}

		hotItemComfirmDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);
		LinearLayout closeBtn = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.closePopupItemHotWrapper);
		closeBtn.setTag(itemId);
		closeBtn.setOnClickListener(this.rootActivityListener);

		LinearLayout option = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt1);
		option.setOnClickListener(this.rootActivityListener);

		option = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt2);
		option.setOnClickListener(this.rootActivityListener);

		option = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt3);
		option.setOnClickListener(this.rootActivityListener);

		option = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.hot_opt4);
		option.setOnClickListener(this.rootActivityListener);

		hotItemComfirmDialogView.show();

	}

	/**
	 * Sends the hot request for the paid package on a new thread; hotProHandler reports the
	 * result.
	 */
	public void hotPro(final String proId, final String time) {
		Thread t = new Thread() {// hotProHandler
			@Override
			public void run() {
				HotShWS hsWS = new HotShWS();
				String respStr = hsWS.request(context, proId, time);

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				hotProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Sends the removal on a new thread; delProHandler drops the row named in the reply.
	 */
	public void delPro(final String proId) {
		Thread t = new Thread() {// delProHandler
			@Override
			public void run() {
				RequestWS rws = new RequestWS();
				String respStr;
				Map<String, String> args = new HashMap<String, String>();
				args.put("item_id", "" + proId);
				respStr = rws.request(context, args, LesConst.WEB_SERVICE_ROOT
						+ "/profile/app/removeitem");

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				delProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Sends the shelf toggle on a new thread; the reply gives the new state, which
	 * offshelfProHandler writes on the row's button.
	 */
	public void offshelfPro(final String proId) {
		Thread t = new Thread() {// offshelfProHandler
			@Override
			public void run() {
				RequestWS rws = new RequestWS();
				String respStr;
				Map<String, String> args = new HashMap<String, String>();
				args.put("item_id", "" + proId);
				respStr = rws.request(context, args, LesConst.WEB_SERVICE_ROOT
						+ "/profile/app/onoffshelfitem");

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				offshelfProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Drops entries whose key, the part before VALUE_SP, is listed in is.together.ini, whose
	 * entries are split by OBJECT_SP. With no file content the input array is returned unchanged.
	 */
	protected String[] filterSkippedItems(String[] items) {
		List<String> result = new ArrayList<String>();
		String file = Utils.readFile("is.together.ini");
		if (!Utils.isNullOrEmpty(file)) {
			String[] skipArray = file.split(LesConst.OBJECT_SP);
			for (String item : items) {
				// Example: a skip list holding "a" removes an entry keyed "a" and keeps one keyed
				// "b".
				String[] arr = item.split(LesConst.VALUE_SP);
				String key = arr[0];
				boolean flag = false;
				for (String skipKey : skipArray) {
					if (skipKey.equals(key)) {
						flag = true;
						break;
					}
				}

				if (!flag) {
					result.add(item);
				}
			}

			items = new String[result.size()];
			result.toArray(items);
		}

		return items;
	}

	/**
	 * Builds a new full-screen pay panel on every call. Available methods and each method's mode
	 * and URL come from the user's pay info, and a method row is shown only when its layout tag is
	 * listed in pay_methods.
	 */
	protected void popupPayWindow(JSONObject transaction) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.pay_options_panel, null);

		this.payDialogView = new FullScreenDialog(context, view);
		this.payDialogView.getWindow().setGravity(Gravity.FILL);

		TextView closeBtn = (TextView) view.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				payDialogView.cancel();
			}
		});

		// Any field not read before a parse failure stays null, which hides rows and leaves extras
		// out.
		String payMethods = null, alipayMethod = null, alipayUrl = null;
		String wechatpayMethod = null, wechatpayUrl = null;
		String transactionId = null, orderId = null, payKey = null, amount = null;
		JSONObject payObj;
		try {
			JSONObject payInfoObj = AppConst.userState.getPayInfoObj();
			if (payInfoObj != null) {
				payMethods = payInfoObj.getString("pay_methods");

				if (payInfoObj.has("alipay")) {
					payObj = new JSONObject(payInfoObj.getString("alipay"));
					alipayMethod = payObj.getString(AppConst.PAY_METHOD);
					alipayUrl = payObj.getString(AppConst.PAY_URL);
				}

				if (payInfoObj.has("wechatpay")) {
					payObj = new JSONObject(payInfoObj.getString("wechatpay"));
					wechatpayMethod = payObj.getString(AppConst.PAY_METHOD);
					wechatpayUrl = payObj.getString(AppConst.PAY_URL);
				}
			}

			if (transaction != null) {
				transactionId = Utils.getSetInfo(transaction, "transaction");

				orderId = Utils.getSetInfo(transaction, "order_id");

				payKey = Utils.getSetInfo(transaction, "pay_key");

				amount = Utils.getSetInfo(transaction, "amount");
			}
		} catch (Exception ex) {
			// values not read before the failure stay null
		}

		// alipay
		final String alipayMethodFinal = alipayMethod;
		final String alipayUrlFinal = alipayUrl;

		RelativeLayout optWrapper = (RelativeLayout) view
				.findViewById(R.id.alipayWrapper);
		String optTag = (String) optWrapper.getTag();

		// Only non-empty transaction values are put in the extras; both method rows share this
		// bundle.
		final Bundle extras = new Bundle();
		if (!Utils.isNullOrEmpty(transactionId)) {
			extras.putString("transaction", transactionId);
		}
		if (!Utils.isNullOrEmpty(orderId)) {
			extras.putString("order_id", orderId);
		}
		if (!Utils.isNullOrEmpty(payKey)) {
			extras.putString("pay_key", payKey);
		}
		if (!Utils.isNullOrEmpty(amount)) {
			extras.putString("amount", amount);
		}

		optWrapper.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In QR_CODE mode the row opens StartTransactionActivity with the extras and the
				// method's pay URL; otherwise it calls the alipayClicked hook. Either way the
				// panel closes.
				if (AppConst.QR_CODE.equalsIgnoreCase(alipayMethodFinal)) {
					extras.putString("pay_url", alipayUrlFinal);

					Intent alipayIntent = new Intent(ActivityBase.this,
							StartTransactionActivity.class);

					alipayIntent.putExtras(extras);
					startActivity(alipayIntent);
				} else {
					alipayClicked();
				}
				payDialogView.cancel();
			}
		});

		// Example: pay_methods "a,b" shows a row tagged "b" and hides one tagged "c".
		if (Utils.containsItems(payMethods, optTag, ",")) {
			optWrapper.setVisibility(View.VISIBLE);
		} else {
			optWrapper.setVisibility(View.GONE);
		}

		// wechatpay
		final String wechatpayMethodFinal = wechatpayMethod;
		final String wechatpayUrlFinal = wechatpayUrl;

		// The WeChat row is wired the same way and falls back to the wechatpayClicked hook.
		optWrapper = (RelativeLayout) view.findViewById(R.id.wechatWrapper);
		optTag = (String) optWrapper.getTag();
		optWrapper.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (AppConst.QR_CODE.equalsIgnoreCase(wechatpayMethodFinal)) {
					extras.putString("pay_url", wechatpayUrlFinal);

					Intent wechatpayIntent = new Intent(ActivityBase.this,
							StartTransactionActivity.class);

					wechatpayIntent.putExtras(extras);
					startActivity(wechatpayIntent);
				} else {
					wechatpayClicked();
				}
				payDialogView.cancel();
			}
		});

		if (Utils.containsItems(payMethods, optTag, ",")) {
			optWrapper.setVisibility(View.VISIBLE);
		} else {
			optWrapper.setVisibility(View.GONE);
		}

		payDialogView.show();
	}

	/**
	 * Returns a dialog made of the layout's dialog_view only, with the loading animation already
	 * running and the message set; back cancels it, outside touches do not.
	 */
	protected Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局

		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.loadingImg);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		// This local dialog is returned to the caller; assigning it to the loadingDialog field is
		// up to the caller, as updateOrder does.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		loadingDialog.getWindow().getDecorView()
				.setBackgroundResource(android.R.color.transparent);
		return loadingDialog;

	}

	/**
	 * All six options share the item id as tag and the long-press listener. The title is shown,
	 * and the picture URL is kept in the itemPic view's tag for the share option.
	 */
	protected void popupItemLongPressedDialog(String itemId, String itemTitle,
																						String itemPic) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_long_pressed, null);

		LinearLayout option = (LinearLayout) view
				.findViewById(R.id.popupOpt0);
		option.setTag(itemId);
		option.setOnClickListener(this.longPressedItemListener);

		option = (LinearLayout) view.findViewById(R.id.popupOpt1);
		option.setTag(itemId);
		option.setOnClickListener(this.longPressedItemListener);

		option = (LinearLayout) view.findViewById(R.id.popupOpt2);
		option.setTag(itemId);
		option.setOnClickListener(this.longPressedItemListener);

		option = (LinearLayout) view.findViewById(R.id.popupOpt3);
		option.setTag(itemId);
		option.setOnClickListener(this.longPressedItemListener);

		option = (LinearLayout) view.findViewById(R.id.popupOpt4);
		option.setTag(itemId);
		option.setOnClickListener(this.longPressedItemListener);

		option = (LinearLayout) view.findViewById(R.id.popupOpt5);
		option.setTag(itemId);
		option.setOnClickListener(this.longPressedItemListener);

		// item title and pic
		TextView textView = (TextView) view.findViewById(R.id.itemTitle);
		textView.setText(itemTitle);
		textView = (TextView) view.findViewById(R.id.itemPic);
		textView.setTag(itemPic);

		// a new dialog each time, so it shows this item's view and tags
		itemLongPressedDialogView = new CommonDialog(context, view);

		itemLongPressedDialogView.show();
	}

	/**
	 * Parses the category string and shows the checkbox popup; a parse error is only printed.
	 */
	protected void parseCatsData(String jsonStr, String sideId, String mode) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonStr);
			parseCatsData(jsonArray, sideId, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a checkbox list of the categories kept by filterModeCats for mode. Tapping a row
	 * toggles its id in catId and catName with a limit of three, calls setCatsData and closes the
	 * popup.
	 */
	protected void parseCatsData(JSONArray jsonArray, String sideId, String mode) {
		final JSONArray filterCats = new JSONArray();
		// filterModeCats fills filterCats from jsonArray according to mode; nothing shows when the
		// result is empty.
		Utils.filterModeCats(jsonArray, filterCats, mode);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_cat_list_box, null);
		// The popup is inflated once; on later calls the new view is discarded and only the first
		// dialog's views are used.
		if (this.popupCatListDialogView == null) {
			this.popupCatListDialogView = new TransparentDialog(context, view);
		}

		TextView popupTitle = (TextView) this.popupCatListDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText(this.getResources().getString(R.string.pick_cats));

		LinearLayout closeBtn = (LinearLayout) this.popupCatListDialogView
				.findViewById(R.id.closePopupInnerWrapper);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupCatListDialogView.cancel();
			}
		});

		LinearLayout optionsWrapper = (LinearLayout) this.popupCatListDialogView
				.findViewById(R.id.popupList);
		// Rows from the previous opening are removed before the list is rebuilt.
		optionsWrapper.removeAllViews();

		try {
			if (filterCats.length() > 0) {
				for (int i = 0; i < filterCats.length(); i++) {
					try {
						JSONObject optBox = (JSONObject) filterCats.get(i);
						String optTxt = Utils.toStringValue(
								optBox.getString("name"), null);
						// The numeric id becomes a string for comparison with the comma-separated
						// selections, so id 12 matches "12".
						String optTag = Utils.toStringValue(
								Long.valueOf(optBox.getLong("id")), null);

						if (optTxt != null && optTag != null) {
							View option;
							TextView optionTxt;
							ImageView optionImg;

							option = inflater.inflate(
									R.layout.list_item_checkbox, null);

							option.setTag(optBox);
							option.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										JSONObject optBox = (JSONObject) v.getTag();
										String optTag = Utils.toStringValue(
												Long.valueOf(optBox.getLong("id")),
												null);
										String optTxt = Utils.toStringValue(
												optBox.getString("name"), "");
										int items = 0;
										boolean selected = false;

										// Same toggle as navCategoryItemListener: remove when
										// present, otherwise add unless three are already
										// selected.
										if (!Utils.isNullOrEmpty(catId)) {
											String[] checkedCatIds = catId
													.split(",");
											items = checkedCatIds.length;

											for (String checkedCatId : checkedCatIds) {
												if (optTag.equals(checkedCatId)) {
													selected = true;
													break;
												}
											}
										}

										if (selected) {
											StringBuffer sb = new StringBuffer();
											StringBuffer catNames = new StringBuffer();

											for (String catid : catId
													.split(",")) {
												if (!optTag
																.equals(catid)) {
													sb.append(",").append(
															catid);
												}
											}

											if (sb.length() > 0) {
												sb.deleteCharAt(0);
											}
											catId = sb.toString();

											for (String tempName : catName
													.split(" ")) {
												if (!optTxt.equals(tempName)) {
													catNames.append(" ").append(
															tempName);
												}
											}

											if (catNames.length() > 0) {
												catNames.deleteCharAt(0);
											}
											catName = catNames.toString();
										} else {
											// At the limit the method returns before cancel, so
											// the popup stays open.
											if (3 <= items) {
												Toast.makeText(
														ActivityBase.this,
														getResources()
																.getString(
																		R.string.category_len_limit)
																.replace(
																		"#",
																		"" + 3),
														Toast.LENGTH_SHORT)
														.show();
												return;
											}

											if (Utils.isNullOrEmpty(catId)) {
												catId = optTag;
											} else {
												catId += ("," + optTag);
											}

											if (Utils.isNullOrEmpty(catName)) {
												catName = optTxt;
											} else {
												catName += (" " + optTxt);
											}
										}

										setCatsData();
									} catch (JSONException e) {
										e.printStackTrace();
									}

									popupCatListDialogView.cancel();
								}
							});

							optionTxt = (TextView) option
									.findViewById(R.id.optTxt);
							optionTxt.setText(optTxt);

							optionImg = (ImageView) option.findViewById(R.id.goTo);

							// Check marks reflect sideId, the selection passed in, not the catId
							// field being edited.
							boolean checked = false;
							if (!Utils.isNullOrEmpty(sideId)) {
								String[] sides = sideId.split(",");
								for (String side : sides) {
									if (optTag.equals(side)) {
										checked = true;
										break;
									}
								}
							}

							if (checked) {
								optionTxt.setTextColor(getResources().getColor(
										R.color.app_color));
								optionImg
										.setImageResource(R.drawable.check_on);
							} else {
								optionTxt
										.setTextColor(getResources()
												.getColor(R.color.dark_grey));
								optionImg
										.setImageResource(R.drawable.check_off);
							}

							optionsWrapper.addView(option);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				this.popupCatListDialogView.getWindow().setWindowAnimations(
						R.style.share_animation);
				this.popupCatListDialogView.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 展开选择分类类目浮窗
	 */
	protected void parseNavCatsDataStr(String categoryStr, String catIds, String mode, OnClickListener catClickListener) {		
		// Parses the category string and shows the nested picker; a parse error is only printed.
		try {
			JSONArray categories = new JSONArray(categoryStr);			
			parseNavCatsData(categories, catIds, mode, catClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the shared category popup as a nested tree from genNavCatViews; when mode filtering
	 * leaves no categories the popup is not shown.
	 */
	protected void parseNavCatsData(JSONArray sourceCategories, String catIds, String mode, OnClickListener catClickListener) {
		JSONArray categories = new JSONArray();
		Utils.filterModeCats(sourceCategories, categories, mode);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View catListView = inflater.inflate(R.layout.popup_cat_list_box, null);
		if (null == popupCatListDialogView) {
			popupCatListDialogView = new TransparentDialog(context, catListView);
		}
		((TextView)popupCatListDialogView.findViewById(R.id.popupTitle)).setText(getResources().getString(R.string.pick_cats));
		((LinearLayout)popupCatListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupCatListDialogView.cancel();
			}
		});
		
		LinearLayout catList = (LinearLayout) popupCatListDialogView.findViewById(R.id.popupList);
		catList.removeAllViews();
		try {
			if (categories.length() > 0) {
				// A null catClickListener makes each row use navCategoryItemListener.
				List<View> allCatViews = genNavCatViews(categories, catIds, catClickListener);
				if (null != allCatViews && allCatViews.size() > 0) {
					for (View catView : allCatViews) {
						catList.addView(catView);
					}	
				}
				popupCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				popupCatListDialogView.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * @param categories
	 * @param selectedIds
	 * @param catClickListener 
	 */
	protected List<View> genNavCatViews(JSONArray categories, String selectedIds, final OnClickListener catClickListener) {
		// Recursively inflates one nav_item_box per category that has a name and id, highlights
		// ids found in selectedIds, and nests the children's views in childrenBox.
		List<View> allViews = new ArrayList<View>();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < categories.length(); i++) {
			try {
				JSONObject category = (JSONObject)categories.get(i);
				String catName = Utils.toStringValue(category.getString("name"), null);
				String catId = Utils.toStringValue(category.getLong("id"), null);
				
				if (catName != null && catId != null) {
					View v = inflater.inflate(R.layout.nav_item_box, null);
					v.setTag(category);
					
					TextView opt = (TextView)v.findViewById(R.id.optTxt);
					opt.setText(catName);
					opt.setTag(category);
					// The text and the arrow share one listener, which tells them apart by view
					// id.
					opt.setOnClickListener(null == catClickListener ? navCategoryItemListener : catClickListener);
					
					boolean isSelected = false;
					if (!Utils.isNullOrEmpty(selectedIds)) {
						String[] catIdsArr = selectedIds.split(",");
						for (String id : catIdsArr) {
							if (catId.equals(id)) {
								isSelected = true;
								break;
							}
						}
					}
					
					if (isSelected) {
						opt.setTextColor(getResources().getColor(R.color.app_color));
						opt.getPaint().setFakeBoldText(true);		
					} else {
						opt.setTextColor(getResources().getColor(R.color.dark_grey));
						opt.getPaint().setFakeBoldText(false);	
					}	
					
					ImageView goTo = (ImageView)v.findViewById(R.id.goTo);
					goTo.setOnClickListener(null == catClickListener ? navCategoryItemListener : catClickListener);
					
					LinearLayout childrenBox = (LinearLayout)v.findViewById(R.id.childrenBox);					
					// Every category must have a "children" JSON string; without it getString
					// throws and the catch drops the row, even though its label was already built.
					JSONArray children = new JSONArray(category.getString("children"));
					if (children.length() > 0) {
						List<View> childViews = genNavCatViews(children, selectedIds, catClickListener);
						if (null != childViews && childViews.size() > 0) {
							for (View child : childViews) {
								childrenBox.addView(child);
							}	
						}
						// Rows with children start unfolded with the arrow tagged ON; leaf rows
						// hide both the arrow and the children box.
						goTo.setImageResource(R.drawable.less); //折叠为less
						goTo.setTag(AppConst.ON); //默认为展开
					} else {
						childrenBox.setVisibility(View.GONE);
						goTo.setVisibility(View.GONE);
						goTo.setImageResource(R.drawable.more_unfold); //展开为more
						goTo.setTag(AppConst.OFF); //默认为折叠
					}
					
					allViews.add(v);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		
		return allViews;
	}
	
	/**
	 * 解析已选中的分类类目
	 */	
	protected void parsePickedCatData(String categoryStr, String pickedCatId) {
		// Finds the top-level category whose id equals pickedCatId and stores its id and name.
		// Child categories are not searched, and with no match catId and catName keep their old
		// values.
		if (Utils.isNullOrEmpty(categoryStr)) {
			return;
		}
		
		try {
			JSONArray array = null;
    		try {
				array = new JSONArray(categoryStr);
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if (null != array && array.length() > 0) {
    			for (int i = 0; i < array.length(); i++) {

    				try {
    					JSONObject category = (JSONObject)array.get(i);
    					String catName = Utils.toStringValue(category.getString("name"), null);
    					String catId = Utils.toStringValue(category.getLong("id"), null);
    					
    					// The comparison is by id string, so a null pickedCatId never matches.
    					if (catName != null && catId != null && catId.equals(pickedCatId)) {
    						this.catId = catId;
        					this.catName = catName;    						
    						break;
    					}	        				
	        			
    		        } catch (JSONException e) {
	        			e.printStackTrace();
	        		}
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 选择分类类目浮窗
	 */		
	protected void pickRadioCatsData(String cateogryStr) {	
		// Single-choice list: tapping a row sets radioCatId and radioCatName, calls
		// setRadioCatData and closes the popup.
		LayoutInflater inflater = LayoutInflater.from(context);
		View catListView = inflater.inflate(R.layout.popup_cat_list_box, null);
		if (null == popupRadioCatListDialogView) {
			popupRadioCatListDialogView = new TransparentDialog(context, catListView);
		}
		((TextView)popupRadioCatListDialogView.findViewById(R.id.popupTitle)).setText(getResources().getString(R.string.pick_cats));
		((LinearLayout)popupRadioCatListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupRadioCatListDialogView.cancel();
			}
		});
		
		LinearLayout catList = (LinearLayout) popupRadioCatListDialogView.findViewById(R.id.popupList);
		catList.removeAllViews();
		
		// An empty string still shows the popup, with an empty list; an empty JSON array shows
		// nothing.
		if (Utils.isNullOrEmpty(cateogryStr)) {
			popupRadioCatListDialogView.show();
			return;
		}
		
		try {
			JSONArray array = null;
    		try {
				array = new JSONArray(cateogryStr);
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if (null != array && array.length() > 0) {   
    			for (int i = 0; i < array.length(); i++) {
    				try {
    					JSONObject category = (JSONObject)array.get(i);
    					String catName = Utils.toStringValue(category.getString("name"), null);
    					String catId = Utils.toStringValue(category.getLong("id"), null);
    					
    					if (catName != null && catId != null) {
    						View catView = inflater.inflate(R.layout.list_item_box, null);
    						catView.setTag(category);
    						catView.setOnClickListener(new OnClickListener() {
    							@Override
    							public void onClick(View v) {    
		        		        	try {
		        		        		JSONObject category = (JSONObject)v.getTag();
		        		        		// A row whose id cannot be read leaves the previous choice
		        		        		// in place, but the hook and close still run.
		        		        		radioCatId = Utils.toStringValue(category.getLong("id"), null);
		        		        		radioCatName = Utils.toStringValue(category.getString("name"), "");
		        		        	} catch (JSONException e) {
		        		        		e.printStackTrace();
		        		        	}
		        		        	
		        		        	setRadioCatData();
    								popupRadioCatListDialogView.cancel();
    							}
    						});
    						
    						TextView optTxt = (TextView)catView.findViewById(R.id.optTxt);
    						optTxt.setText(catName);    						
    						
    						ImageView goTo = (ImageView)catView.findViewById(R.id.goTo);
    						// The row whose id equals the current radioCatId gets the picked
    						// colour and icon.
    						if (catId.equals(radioCatId)) {
    							optTxt.setTextColor(getResources().getColor(R.color.app_color));
    							goTo.setImageResource(R.drawable.yespicked);
    						} else {
    							optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
    							goTo.setImageResource(R.drawable.nopicked);
    						}
    						
    						catList.addView(catView);
    					}	        			
	        	    } catch (JSONException e) {
	        	    	e.printStackTrace();
	        	    }
    			}	
    			popupRadioCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
    			popupRadioCatListDialogView.show();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 选择城市地址等
	 */	
	protected void parseLocsData(final String locLevel, String locStr, String locId) {		
		// Shows the picker for one level: "country", "prov", "city" or "county". An empty or
		// unparsable list resets that level to empty strings and shows the no-results box.
		LayoutInflater inflater = LayoutInflater.from(context);
		View popupListView = inflater.inflate(R.layout.popup_cat_list_box, null);
		if (null == popupLocListDialogView) {
			popupLocListDialogView = new TransparentDialog(context, popupListView);
		}
		TextView popupTitTxt = (TextView)popupLocListDialogView.findViewById(R.id.popupTitle);
		// Any other level string leaves the title as the layout's default.
		if ("country".equals(locLevel)) {
			popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTRY));
		} else if ("prov".equals(locLevel)) {
			popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_PROVINCE));
	    } else if ("city".equals(locLevel)) {
	    	popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_CITY));
	    } else if ("county".equals(locLevel)) {
	    	popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTY));
	    } 
		((LinearLayout)popupLocListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLocListDialogView.cancel();
			}
		});
		
		LinearLayout catList = (LinearLayout) popupLocListDialogView.findViewById(R.id.popupList);
		catList.removeAllViews();	
		ScrollView popupListBox = (ScrollView)popupLocListDialogView.findViewById(R.id.popupListBox);
		
		JSONArray jsonArray = null;
		if (!Utils.isNullOrEmpty(locStr)) {
			try {
				jsonArray =  new JSONArray(locStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The reset only touches the given level; lower levels keep their values.
		if (Utils.isNullOrEmpty(locStr) || null == jsonArray || jsonArray.length() == 0) {
			if ("country".equals(locLevel)) {
				countryId = "";
				countryName = "";
			} else if ("prov".equals(locLevel)) {
				provId = "";
				provName = "";
			} else if ("city".equals(locLevel)) {
				cityId = "";
				cityName = "";
			} else if ("county".equals(locLevel)) {
				countyId = "";
				countyName = "";
			}
    		
			LinearLayout noResultsBox = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
    		noResultsBox.setVisibility(View.VISIBLE);
    		popupListBox.setVisibility(View.GONE);
    		
    		popupLocListDialogView.show();
			return;
		}
		
		LinearLayout noResultsBox = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
		noResultsBox.setVisibility(View.GONE);
		popupListBox.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
	            String locName = jsonObj.getString("name");
	            final String thisLocId = jsonObj.getString("id");
	            
	            View locListView = inflater.inflate(R.layout.list_item_box, null);
	            locListView.setTag(jsonObj);
	            locListView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {    
			        	try {
			        		JSONObject obj = (JSONObject)v.getTag();
			        		
			        		// Picking a country stores it, calls setCountryData, and clears
			        		// province, city, county and address through the clear hooks and
			        		// parsePickedLocData with no data, which sets those levels to empty
			        		// strings.
			        		if ("country".equals(locLevel)) {
			        			countryId = obj.getString("id");
			        			countryName = obj.getString("name");
			        			
			        			setCountryData();
			        			
			        			// Each lower level is cleared through both its hook and its
			        			// fields, so the subclass and the fields stay in step.
			        			clearProvinceData();
								clearCityData();
								clearCountyData();
								clearAddressData();
								parsePickedLocData("prov", null, null);
								parsePickedLocData("city", null, null);
								parsePickedLocData("county", null, null);
								
			        		} else if ("prov".equals(locLevel)) {
			        			provId = obj.getString("id");
			        			provName = obj.getString("name");	        			
			        			
			        			setProvinceData();
								
								clearCityData();
								clearCountyData();
								clearAddressData();
								parsePickedLocData("city", null, null);
								parsePickedLocData("county", null, null);
			        			
			        		} else if ("city".equals(locLevel)) {
			        			cityId = obj.getString("id");
			        			cityName = obj.getString("name");	        			
			        			
			        			setCityData();
								
								clearCountyData();
								clearAddressData();
								parsePickedLocData("county", null, null);
								
			        		} else if ("county".equals(locLevel)) {
			        			countyId = obj.getString("id");
			        			countyName = obj.getString("name");	        			
			        			
			        			setCountyData();
								
								clearAddressData();
			        		}	        		
			        	} catch(Exception e) {
			        		e.printStackTrace();
			        	}
			        	
			        	popupLocListDialogView.cancel();
					}
				});
	            
	            TextView optTxt = (TextView)locListView.findViewById(R.id.optTxt);
	            optTxt.setText(locName);
	            
	            ImageView goTo = (ImageView)locListView.findViewById(R.id.goTo);
	            // The row matching locId is highlighted and, for province, city or county, also
	            // written back as the current selection; a matching country is only highlighted.
	            if (thisLocId.equals(locId)) {
	            	if ("prov".equals(locLevel)) {
	        			this.provId = locId;
	        			provName = locName;
	    			} else if ("city".equals(locLevel)) {
	    				cityId = locId;
	    				cityName = locName;
	    			} else if ("county".equals(locLevel)) {
	    				countyId = locId;
	    				countyName = locName;
	    			}
	            	
	            	optTxt.setTextColor(getResources().getColor(R.color.app_color));
					goTo.setImageResource(R.drawable.yespicked);
	            } else {
	            	optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
					goTo.setImageResource(R.drawable.nopicked);	            	
	            }

	            catList.addView(locListView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		popupLocListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		popupLocListDialogView.show();
	}
	
	/**
	 * 选择城市地址对应
	 */	
	protected void parsePickedLocData(String locLevel, String locStr, String locId) {
		// Restores a saved selection without showing a dialog: finds the row whose id equals
		// locId, stores its name and calls the level's set hook. With no data the level is
		// cleared; with no match it is left unchanged.
		JSONArray jsonArray = null;
		if (!Utils.isNullOrEmpty(locStr)) {
			try {
			
				jsonArray =  new JSONArray(locStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (Utils.isNullOrEmpty(locStr) || null == jsonArray || jsonArray.length() == 0) {
			if ("country".equals(locLevel)) {
				countryId = "";
				countryName = "";
			} else if ("prov".equals(locLevel)) {
				provId = "";
				provName = "";
			} else if ("city".equals(locLevel)) {
				cityId = "";
				cityName = "";
			} else if ("county".equals(locLevel)) {
				countyId = "";
				countyName = "";
			}

			return;
		}
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
	            String locName = jsonObj.getString("name");
	            String thisLocId = jsonObj.getString("id");
	            
	            // A null locId matches no row, so the fields keep their previous values.
	            if (thisLocId.equals(locId)) {
	            	if ("country".equals(locLevel)) {
	            		this.countryId = locId;
	            		countryName = locName;
	            		
	            		setCountryData();
	            		
	            		return;
					} else if ("prov".equals(locLevel)) {
						provId = locId;
						provName = locName;
						
						setProvinceData();
						
						return;
					} else if ("city".equals(locLevel)) {
						cityId = locId;
						cityName = locName;	 
						
						setCityData();
						
						return;
					} else if ("county".equals(locLevel)) {
						countyId = locId;
						countyName = locName;
						
						setCountyData();	
					}
	            	
	            	return;
	            }

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Puts the text on the clipboard as plain text; any failure returns false instead of throwing.
	 */
	protected boolean copyText(String textStr) {
		try {
        	ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
            ClipData clip = ClipData.newPlainText("text", textStr);  
            clipboard.setPrimaryClip(clip);  
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * 解决gridveiw不能滚动的问题，方法是重新计算GridView的高度，以便ScrollView来滚动
	 * @param gridView
	 */
	protected void setGridViewHeight(GridView gridView) {
        // A grid without an adapter is left unchanged.
        ListAdapter listAdapter = gridView.getAdapter();    
        if (listAdapter == null) {
            return; 
        }     
        int totalHeight = 0;     
        int colnum = gridView.getNumColumns();
        // 每行取第一项的高度
        for (int i = 0, len = listAdapter.getCount(); i < len; i+=colnum) {
        	// One item per row is measured, stepping by the column count: 10 items in 3 columns
        	// measure items 0, 3, 6 and 9, that is 4 rows.
        	View listItem = listAdapter.getView(i, null, gridView);        	
            listItem.measure(0, 0);                 //计算子项View的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有行的总高度
        }               
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // 30 pixels are added to the summed row heights; vertical spacing between rows is not
        // counted separately.
        params.height = totalHeight + 30;
        gridView.setLayoutParams(params);
    }
	
	/**
	 * Shows the photo full screen; tapping the photo or the close button dismisses it, and the
	 * save button hands the URL to MyAsyncTask.
	 */
	protected void popupScreenPhotoWindow(final String photoUrl) {		
		LayoutInflater inflater = LayoutInflater.from(context);
		View screenPhotoView = inflater.inflate(R.layout.screen_photo_panel, null);
		screenPhotoDialogView = new FullScreenDialog(context, screenPhotoView);
		
		Window window = screenPhotoDialogView.getWindow();
		window.setGravity(Gravity.FILL);
		
		ImageView closeBtn = (ImageView) screenPhotoView.findViewById(R.id.closeScreenBtn);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenPhotoDialogView.cancel();
			}
		});
		
		ImageView screenPhoto = (ImageView) screenPhotoView.findViewById(R.id.screenPhoto);
		loadImage(screenPhoto, photoUrl);
		screenPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenPhotoDialogView.cancel();
			}
		});
		
		TextView saveToPhone = (TextView) screenPhotoView.findViewById(R.id.saveToPhone);
		saveToPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap of save starts a new task with the same URL.
				new MyAsyncTask(context, null, null).execute(photoUrl);
			}
		});
		
		screenPhotoDialogView.show();
	}

	/**
	 * Requires a login, then builds a new share panel on every call. Each target shares the static
	 * item fields: WeChat through a chat or moments choice, Weibo, QQ, a group, email, or the
	 * clipboard.
	 */
	protected void shareProduct() {
		if (!AppConst.userState.isLoggedIn()) {
			popupLoginWindow(null);
			return;
		}

		LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
		View layout = shareLayoutInflater.inflate(R.layout.product_share_panel,
				null);
		// Gravity FILL makes the full-screen dialog's window take the whole screen.
		shareDialogView = new FullScreenDialog(context, layout);
		shareDialogView.getWindow().setGravity(Gravity.FILL);

		Button weixinBtn = (Button) layout.findViewById(R.id.weixinBtn);
		weixinBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chat or moments dialog is built once and reused; without the WeChat app
				// installed a toast is shown instead.
				if (wxApi.isWXAppInstalled()) {
					if (shareToWeixinDialogView == null) {
						LayoutInflater shareLayoutInflater = LayoutInflater
								.from(context);
						View shareLayout = shareLayoutInflater.inflate(
								R.layout.share_to_weixin, null);
						shareToWeixinDialogView = new CommonDialog(
								ActivityBase.this.context, shareLayout);
						TextView msgText = (TextView) shareToWeixinDialogView
								.findViewById(R.id.msgAction);
						msgText.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								shareDialogView.cancel();
								shareToWeixinDialogView.cancel();
								// Flag 0 shares to a chat and 1 to moments, see wechatShare.
								wechatShare(0);
							}
						});
						TextView circleText = (TextView) shareToWeixinDialogView
								.findViewById(R.id.circleAction);
						circleText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								shareDialogView.cancel();
								shareToWeixinDialogView.cancel();
								wechatShare(1);
							}
						});

						TextView cancelText = (TextView) shareToWeixinDialogView
								.findViewById(R.id.cancelAction);
						cancelText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								shareToWeixinDialogView.cancel();
							}
						});

					}
					shareToWeixinDialogView.show();
				} else {
					Toast.makeText(ActivityBase.this,
							R.string.weixin_not_installed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		Button weiboBtn = (Button) layout.findViewById(R.id.weiboBtn);
		weiboBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				setWebpageObj();
			}
		});

		Button qqBtn = (Button) layout.findViewById(R.id.qqBtn);
		qqBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				final Bundle params = new Bundle();
				// The QQ share links to the products page of the static itemId with its title,
				// description and image.
				String shareUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;
				params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
				params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareUrl);
				params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
				params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getResources()
						.getString(R.string.app_name));
				params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
				params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, mExtarFlag);
				doShareToQQ(params);
			}
		});

		Button groupBtn = (Button) layout.findViewById(R.id.groupBtn);
		groupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				// Group sharing starts on tab 0, the user's own groups.
				pickAGroup(0);
			}
		});

		Button emailBtn = (Button) layout.findViewById(R.id.emailBtn);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				Bundle data = new Bundle();
				data.putString("product_id", itemId);
				data.putString("title", title);
				data.putString("text", description);
				Intent intent = new Intent(ActivityBase.this,
						ShareByEmailActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
		});

		Button copyLinkBtn = (Button) layout.findViewById(R.id.copyLinkBtn);
		copyLinkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(description);
				Toast.makeText(ActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT)
						.show();

			}
		});

		ImageView closeBtn = (ImageView) layout.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.cancel();
			}
		});

		shareDialogView.show();
	}

	protected void wechatShare(final int flag) {

		// A null imageUrl cancels the share; an empty one reaches the download and fails there.
		if (imageUrl == null) {
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {

				try {
					String url = LesConst.WEBSITE_ROOT + "products/" + itemId;
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = description;
					// The thumbnail download must yield a BitmapDrawable; anything else throws and
					// the catch drops the share.
					Bitmap bmp = ((BitmapDrawable) ImageUtil
							.loadImageFromUrl(imageUrl)).getBitmap();
					msg.setThumbImage(bmp);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current millisecond time serves as the request's transaction id.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					// Any flag other than 0 goes to moments.
					req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
							: SendMessageToWX.Req.WXSceneTimeline;
					wxApi.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Text of the item title and products link; setWebpageObj places it on the message before the
	 * webpage object.
	 */
	protected TextObject getTextObj() {
		TextObject textObject = new TextObject();
		String shareContent = "盼她商品分享：" + title
				+ " " + LesConst.WEBSITE_ROOT + "products/" + itemId;

		textObject.text = shareContent;

		return textObject;
	}

	/**
	 * Builds a Weibo message for the item on a pool thread, with a webpage object holding a JPEG
	 * thumbnail, the products link and default text, and shares it through the Activity found
	 * behind context. An empty imageUrl cancels the share.
	 */
	protected void setWebpageObj() {
		if (Utils.isNullOrEmpty(imageUrl)) {
			return;
		}
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
					weiboMessage.mediaObject = getTextObj();
					final WebpageObject mediaObject = new WebpageObject();
					// A random UUID gives every shared webpage object a fresh identity.
					mediaObject.identify = UUID.randomUUID().toString();
					mediaObject.title = title;
					mediaObject.description = description;
					Bitmap bmp = ((BitmapDrawable) ImageUtil
							.loadImageFromUrl(imageUrl)).getBitmap();
					ByteArrayOutputStream os = null;
					try {
						os = new ByteArrayOutputStream();
						// Quality 85 keeps the thumbnail data small.
						bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
						mediaObject.thumbData = os.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (os != null) {
								os.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					mediaObject.actionUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;

					mediaObject.defaultText = title + " " + description;
					weiboMessage.mediaObject = mediaObject;
					// findActivity unwraps context down to an Activity, which the share call
					// needs.
					mWBAPI.shareMessage(
							findActivity(context), weiboMessage, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void doShareToQQ(final Bundle params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The listener's toasts report cancel, success or failure; the cancel toast is
				// left out for image shares.
				mQQShare.shareToQQ(ActivityBase.this, params, new IUiListener() {
					@Override
					public void onCancel() {
						if (shareType != QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
							Toast.makeText(ActivityBase.this, "你已取消QQ分享",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onComplete(Object response) {
						Toast.makeText(ActivityBase.this, "已分享",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(UiError e) {
						Toast.makeText(ActivityBase.this, "分享失败",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	/**
	 * Reuses the message sheet and tags its submit button with itemData, which the
	 * submitInteractionBtn branch reads as the recipient user id.
	 */
	protected void showJsonItemInteractions(String itemData) {

		if (itemInteractionsDialogView == null) {
			LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
			View layout = shareLayoutInflater.inflate(
					R.layout.msg_interaction_box, null);
			itemInteractionsDialogView = new TransparentDialog(context, layout);
		} else {
			itemInteractionsDialogView.dismiss();
		}
		itemInteractionsDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		try {

			TextView submitInteractionBtn = (TextView) itemInteractionsDialogView
					.findViewById(R.id.submitInteractionBtn);
			// This tag is read back as a String, so itemData must be the user id itself.
			submitInteractionBtn.setTag(itemData);
			submitInteractionBtn.setOnClickListener(rootActivityListener);

			TextView closePopup = (TextView) itemInteractionsDialogView
					.findViewById(R.id.closePopup);
			closePopup.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					itemInteractionsDialogView.cancel();
				}
			});
			itemInteractionsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts the interaction map on a new thread; postInteractionHandler reports and closes the
	 * sheet.
	 */
	private void postInteractionData(final Map<String, String> params) {
		new Thread() {
			public void run() {
				RequestWS requestWS = new RequestWS();
				String url = LesConst.WEB_SERVICE_ROOT
						+ "/profile/addinteraction";
				String result = requestWS.request(context, params, url);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				postInteractionHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Reused dialog offering membership; a null notice falls back to the members-only text, and
	 * confirm opens the membership screen.
	 */
	protected void popupJoinMemberComfirmDialog(String notice) {
		LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
		View layout = shareLayoutInflater.inflate(R.layout.confirm_dialog_cc,
				null);

		if (joinMemberComfirmDialogView == null) {
			joinMemberComfirmDialogView = new CommonDialog(context, layout);
		}
		TextView msgTextView = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.tipText);
		// Texts are set on the dialog's own views, so a reused dialog shows the current notice.
		if (notice == null) {
			notice = getResources().getString(
					R.string.function_members_only_notice);
		}
		msgTextView.setText(notice);
		TextView actCanceTextView = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.actCancel);
		actCanceTextView.setText(getResources().getString(R.string.forget_it));
		actCanceTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinMemberComfirmDialogView.cancel();
			}
		});

		TextView actConfirmTextView = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.actConfirm);
		actConfirmTextView.setText(getResources().getString(
				R.string.join_us_now));
		actConfirmTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinMemberComfirmDialogView.cancel();
				Intent intent = new Intent(ActivityBase.this,
						OpenMembershipActivity.class);
				startActivity(intent);
			}
		});
		joinMemberComfirmDialogView.show();

	}

	/**
	 * Fetches the country list on a new thread; pickCountryHandler opens the picker with it.
	 */
	protected void pickCountries() {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalCountriesWS cWS = new GlobalCountriesWS();
					String result = cWS.request(context);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					pickCountryHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Rebuilds the country list on every call. A tap stores the country in the user state and in
	 * the country_meta file, updates locTextView, asks the subclass to reload and closes the
	 * picker.
	 */
	protected void showPickCountryDialogView(String LocationJsonData) {

		if (Utils.isNullOrEmpty(LocationJsonData)) {
			Toast.makeText(this,
					getResources().getString(R.string.data_empty),
					Toast.LENGTH_SHORT).show();
			return;
		}

		try{
		    if (pickCountryDialogView == null) {
			LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
			View layout = shareLayoutInflater.inflate(
					R.layout.location_pick_box, null);
			pickCountryDialogView = new TransparentDialog(context, layout);
		    } else {
			pickCountryDialogView.dismiss();
		    }
		    pickCountryDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

			try {
				TextView locLabel = (TextView) pickCountryDialogView
						.findViewById(R.id.boxTitle);
				String picked = AppConst.userState.getCurCountryId();
				String curSelectedCountryName = AppConst.userState
						.getCurCountryName();
				// With no saved name the title shows the default country.
				if (Utils.isNullOrEmpty(curSelectedCountryName)) {
					String defaultCountryName = getResources().getString(
							R.string.default_country);
					locLabel.setText(defaultCountryName);
				} else {
					locLabel.setText(curSelectedCountryName);
				}
				LinearLayout itemsBox = (LinearLayout) pickCountryDialogView
						.findViewById(R.id.itemsBox);
				itemsBox.removeAllViews();

			LayoutInflater itemsLayoutInflater = LayoutInflater.from(context);
			JSONArray itemsJarr = new JSONArray(LocationJsonData);
			for (int i = 0; i < itemsJarr.length(); i++) {

				JSONObject itemObj = itemsJarr.getJSONObject(i);

				final String itemId = itemObj.getString("id");
				final String itemName = itemObj.getString("name");

				LinearLayout itemEntry = (LinearLayout) itemsLayoutInflater
						.inflate(R.layout.icon_opts_item, null);
				itemEntry.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppConst.userState.setCurCountryId(itemId);
						AppConst.userState.setCurCountryName(itemName);
						// Saved as id, "#", name; fillCountryText shows the part after the first
						// "#".
						Utils.saveFile("country_meta", itemId + "#"
								+ itemName);
						if (locTextView != null) {
							locTextView.setText(itemName);
						}
						reloadPage();
						pickCountryDialogView.dismiss();
					}
				});
				itemEntry.setTag(itemObj);

				ImageView opItemIcon = (ImageView) itemEntry
						.findViewById(R.id.optIcon);
				String iconUrl = itemObj.has("icon_url") ? itemObj
						.getString("icon_url") : null;
				if (!Utils.isNullOrEmpty(iconUrl)) {
					loadImage(opItemIcon, iconUrl);
				}
				TextView opItem = (TextView) itemEntry
						.findViewById(R.id.optTxt);
				opItem.setText(itemObj.getString("name"));
				ImageView goToView = (ImageView) itemEntry
						.findViewById(R.id.goTo);
				if (itemId.equals(picked)) {
					goToView.setImageResource(R.drawable.yespicked);
				} else {
					goToView.setImageResource(R.drawable.nopicked);
				}
				// With no saved country the row whose id equals default_country_id is marked as
				// picked.
				if (Utils.isNullOrEmpty(picked)
						&& itemId.equals(getResources().getString(
								R.string.default_country_id))) {
					goToView.setImageResource(R.drawable.yespicked);
				}
				// Rows are inserted at their index, keeping the server's order.
				itemsBox.addView(itemEntry, i);
			}
			pickCountryDialogView.show();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}

	}

	/**
	 * A missing file shows the default country; a saved value without "#" leaves the label
	 * unchanged.
	 */
	protected void fillCountryText() {
		try {
			String countryMeta = Utils.readFile("country_meta");
			if (Utils.isNullOrEmpty(countryMeta)) {
				locTextView.setText(getResources().getString(R.string.default_country));
			} else {
				String[] metas = countryMeta.split("#");
				if (2 <= metas.length) {
					String countryName = metas[1];
					locTextView.setText(countryName);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads the URL in the notice sheet's web view with TheWebViewClient, so every link tap goes
	 * through doSchemeJump.
	 */
	protected void showWebpageNoticeView(String title, String url) {

		if(null == webpageNoticeView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.webpage_notice_box, null);
			webpageNoticeView = new TransparentDialog(context, contentView);
		} else {
			webpageNoticeView.dismiss();
		}

		Window window = webpageNoticeView.getWindow();
		window.setWindowAnimations(R.style.share_animation);

		TextView noticeHeader = (TextView)webpageNoticeView.findViewById(R.id.noticeHeader);
		noticeHeader.setText(title);

		webpageView = (WebView)webpageNoticeView.findViewById(R.id.pagePreview);

		WebSettings webSettings = webpageView.getSettings();
		webSettings.setJavaScriptEnabled(true);	//运行js
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);	//自适应屏幕
		webpageView.setHorizontalScrollBarEnabled(false);
		// A new client is attached on every open, replacing the previous one.
		webpageView.setWebViewClient(new TheWebViewClient());
    	webpageView.loadUrl(url);

		webpageNoticeView.show();
	}

	//蚂蚁金服 weixin
	public void doSchemeJump(String url, Map<String, String> headers) {
		// http and https URLs stay in the web view unless they carry a payment scheme parameter;
		// any other scheme is handed to the system as a VIEW intent. A URL without a scheme makes
		// getScheme return null, and the exception is caught.
		try {
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if (scheme.equals("http") || scheme.equals("https")) {
					loadUrl(url, uri, headers);
				} else {
					openBrowser(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the URL's "scheme" query parameter starts with alipays or the WeChat pay prefix, that
	 * value is opened as an app intent instead of loading the page.
	 */
	private void loadUrl(String url, Uri uri, Map<String, String> headers) {
		Bundle params = parseExtras(uri);
		if (params != null && params.containsKey("scheme")) {
			String scheme = params.getString("scheme");
			// If opening the app intent fails, the URL is opened in a browser and this activity
			// finishes.
			if (scheme != null && (scheme.startsWith("alipays") || scheme.startsWith("weixin://wap/pay?"))) {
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
		// Other pages load in the notice web view with the given headers.
		webpageView.loadUrl(url, headers);
	}

	/**
	 * Copies every query parameter into a Bundle; returns null when the URI has no query
	 * parameters.
	 */
	public static Bundle parseExtras(Uri uri) {
		Bundle mBundle = null;
		Set<String> nameSet = uri.getQueryParameterNames();
		for (String name : nameSet) {
			String value = uri.getQueryParameter(name);
			if (mBundle == null) {
				mBundle = new Bundle();
			}
			mBundle.putString(name, value);
		}
		return mBundle;
	}

	/**
	 * Hands the URL to the system; a missing handler is printed, not shown.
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
	 * Parses an intent: URI, adds the browsable category and clears the component and selector, so
	 * the intent can only be resolved through its action, data and categories.
	 */
	private void open(String uri) throws URISyntaxException {
		Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		startActivity(intent);
	}
	//蚂蚁金服 weixin end

	protected void pickLanguages() {

		// Fetches the language list on a new thread; pickLanguageHandler opens the picker with it.
		new Thread() {
			@Override
			public void run() {

				try {
					String langs = new GlobalLanguagesWS().request(context);
					Message msg = new Message();
					MsgWrapper.wrap(langs, msg);
					pickLanguageHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Rebuilds the language list; a tap stores the language in the user state and the
	 * language_meta file, updates languageTextView, asks the subclass to reload and closes the
	 * picker.
	 */
	protected void showPickLanguageDialogView(String languages) {

		if (Utils.isNullOrEmpty(languages)) {
			Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			if (null == pickLanguageDialogView) {
				final View contentView = LayoutInflater.from(context).inflate(R.layout.language_pick_box, null);
				pickLanguageDialogView = new TransparentDialog(context, contentView);
			} else {
				pickLanguageDialogView.dismiss();
			}

			Window window = pickLanguageDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);

			try {
				TextView boxTitle = pickLanguageDialogView.findViewById(R.id.boxTitle);
				final String curLanguageId = AppConst.userState.getCurLanguageId();
				final String curLanguageName = AppConst.userState.getCurLanguageName();

				if (Utils.isNullOrEmpty(curLanguageName)) {
					boxTitle.setText(getResources().getString(R.string.default_language));
				} else {
					boxTitle.setText(curLanguageName);
				}

				LinearLayout itemsBox = (LinearLayout) pickLanguageDialogView.findViewById(R.id.itemsBox);
				itemsBox.removeAllViews();

				LayoutInflater inflater = LayoutInflater.from(context);
				JSONArray jsonArray = new JSONArray(languages);

				for ( int i=0; i<jsonArray.length(); i++) {
					final JSONObject jsonObject = jsonArray.getJSONObject(i);
					final String itemId = jsonObject.getString("id");
					final String itemName = jsonObject.getString("name");
					LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AppConst.userState.setCurLanguageId(itemId);
							AppConst.userState.setCurLanguageName(itemName);
							// Saved as id, "#", name, the format fillLanguageText reads.
							Utils.saveFile("language_meta", itemId + "#" + itemName);
							if (null != languageTextView) {
								languageTextView.setText(itemName);
							}
							reloadPage();
							pickLanguageDialogView.dismiss();
						}
					});
					itemView.setTag(jsonObject);
					TextView optTxt = itemView.findViewById(R.id.optTxt);
					optTxt.setText(jsonObject.getString("name"));
					ImageView imageView = itemView.findViewById(R.id.goTo);
					if (itemId.equals(curLanguageId)) {
						imageView.setImageResource(R.drawable.yespicked);
					} else {
						imageView.setImageResource(R.drawable.nopicked);
					}
					// With no saved language the row whose id equals default_language_id is also
					// marked as picked.
					if (Utils.isNullOrEmpty(curLanguageId)) {
						if (itemId.equals(getResources().getString(R.string.default_language_id))) {
							imageView.setImageResource(R.drawable.yespicked);
						}
					}
					itemsBox.addView(itemView, i);
				}
				pickLanguageDialogView.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file shows the default language; a saved value without "#" leaves the label
	 * unchanged.
	 */
	protected void fillLanguageText() {
		try {
			String languageMeta = Utils.readFile("language_meta");
			if (Utils.isNullOrEmpty(languageMeta)) {
				languageTextView.setText(getResources().getString(R.string.default_language));
			} else {
				String[] metas = languageMeta.split("#");
				if (2 <= metas.length) {
					String languageName = metas[1];
					languageTextView.setText(languageName);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fills the reused options sheet with the item's title, price, video or first photo and its
	 * offer and check counts, then tags every action row with the item JSON for
	 * rootActivityListener. A missing title, photos or video_url key skips the header fill, but
	 * the rows are still tagged.
	 */
	protected void popupItemOptDialog(JSONObject item) {

		if (null == itemOptDialogView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.product_opts_box, null);
			itemOptDialogView = new TransparentDialog(context, contentView);
		}

		ImageView itemPhoto = itemOptDialogView.findViewById(R.id.itemPhoto);

		FrameLayout videoItemBox = itemOptDialogView.findViewById(R.id.videoItemBox);
		ImageView videoItem = itemOptDialogView.findViewById(R.id.videoItem);

		TextView itemTitle = itemOptDialogView.findViewById(R.id.itemTitle);
		TextView itemPrice = itemOptDialogView.findViewById(R.id.itemPrice);

		int offerCount = 0;
		int checkCount = 0;
		try {
			String title = item.getString("title");
			JSONArray photos = (JSONArray) item.get("photos");
			// A non-empty video_url takes priority: the video preview shows and the photo view is
			// hidden.
			String videoUrl = item.getString("video_url").trim();
			try {

				String price = item.getString("price");
				if ( !Utils.isNullOrEmpty(price)) {
					JSONObject priceJson = new JSONObject(price);
					itemPrice.setText(context.getResources().getString(R.string.money_rmb) + priceJson.getString("p"));
				}
			} catch (Exception e) {

			}
			if (item.has("offer_count")) {
				offerCount = Utils.toIntValue(item.getString("offer_count"), 0);
			}
			if (item.has("check_count")) {
				checkCount = Utils.toIntValue(item.getString("check_count"), 0);
			}

			itemTitle.setText(title);

			if ( !Utils.isNullOrEmpty(videoUrl)) {
				itemPhoto.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);
				Glide.with(context).load(videoUrl).into(videoItem);
			} else {
				videoItemBox.setVisibility(View.GONE);
				itemPhoto.setVisibility(View.VISIBLE);
				if (null == photos || 0 == photos.length()) {
					itemPhoto.setImageResource(R.drawable.no_pic_vertical);
				} else {
					String photoUrl = ((JSONObject) photos.get(0)).getString("url");
					// GIFs go through loadImage; other photos load with Glide.
					if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
						loadImage(itemPhoto, photoUrl);
					} else {
						Glide.with(context).load(photoUrl).into(itemPhoto);
					}
				}
			}
		} catch (Exception e) {

		}

		RelativeLayout optOfferBox = itemOptDialogView.findViewById(R.id.optOfferBox);
		optOfferBox.setTag(item);
		optOfferBox.setOnClickListener(this.rootActivityListener);
		TextView optOfferCount = itemOptDialogView.findViewById(R.id.optOfferCount);
		// The count is followed by the times suffix, for example 3 followed by that text.
		optOfferCount.setText(offerCount + context.getResources().getString(R.string.times));

		RelativeLayout optCheckBox = itemOptDialogView.findViewById(R.id.optCheckBox);
		optCheckBox.setTag(item);
		optCheckBox.setOnClickListener(this.rootActivityListener);
		TextView optCheckCount = itemOptDialogView.findViewById(R.id.optCheckCount);
		optCheckCount.setText(checkCount + context.getResources().getString(R.string.times));

		RelativeLayout optBuyBox = itemOptDialogView.findViewById(R.id.optBuyBox);
		optBuyBox.setTag(item);
		optBuyBox.setOnClickListener(this.rootActivityListener);

		RelativeLayout optPostSimilarBox = itemOptDialogView.findViewById(R.id.optPostSimilarBox);
		optPostSimilarBox.setTag(item);
		optPostSimilarBox.setOnClickListener(this.rootActivityListener);

		RelativeLayout optReportBox = itemOptDialogView.findViewById(R.id.optReportBox);
		optReportBox.setTag(item);
		optReportBox.setOnClickListener(this.rootActivityListener);

		ImageView closePopup = itemOptDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemOptDialogView.cancel();
			}
		});

		// Showing only when hidden lets a reopen refresh the contents of a sheet already on
		// screen.
		if(!itemOptDialogView.isShowing()) {
			itemOptDialogView.show();
		}
	}

	/**
	 * Resets the sheet to price mode with the item's price filled in, wires the mode rows and
	 * percentage chips, and tags both submit buttons with the item JSON.
	 */
	protected void popupItemOfferDialog(final JSONObject item) {
		if (null == itemOfferDialogView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.offer_window, null);
			itemOfferDialogView = new TransparentDialog(context, contentView);
		}

		final FrameLayout priceBoxView = itemOfferDialogView.findViewById(R.id.priceBox);
		final LinearLayout percentBoxView = itemOfferDialogView.findViewById(R.id.percentBox);

		ImageView byPriceIcon = itemOfferDialogView.findViewById(R.id.byPriceIcon);
		// Every open shows the price mode as picked.
		byPriceIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		ImageView byPercentIcon = itemOfferDialogView.findViewById(R.id.byPercentIcon);
		byPercentIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
		priceBoxView.setVisibility(View.VISIBLE);
		percentBoxView.setVisibility(View.GONE);

		// The price input is filled from the item's nested price JSON; a missing price leaves
		// whatever the input held.
		EditText offerInp = itemOfferDialogView.findViewById(R.id.offerInp);

		String price = null;
		try {
			price = item.getString("price");
			if( !Utils.isNullOrEmpty(price)) {
				JSONObject priceJson = new JSONObject(price);
				price = priceJson.getString("p");
				offerInp.setText(price);
			}
		} catch (Exception e) {

		}

		LinearLayout byPrice = itemOfferDialogView.findViewById(R.id.byPrice);
		byPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				offerType = (String)view.getTag();
				ImageView byPriceIcon = itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView byPercentIcon = itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				priceBoxView.setVisibility(View.VISIBLE);
				percentBoxView.setVisibility(View.GONE);
			}
		});

		LinearLayout byPercent = itemOfferDialogView.findViewById(R.id.byPercent);
		byPercent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				offerType = (String)view.getTag();
				ImageView byPercentIcon = itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView byPriceIcon = itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				percentBoxView.setVisibility(View.VISIBLE);
				priceBoxView.setVisibility(View.GONE);
			}
		});

		TextView percentPrice = itemOfferDialogView.findViewById(R.id.percentPrice);
		// Preview line: label, separator, money unit, then Utils.getOfferPrice of the price and
		// offerPercent.
		String percent = getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma)
				+ getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent);
		percentPrice.setText(percent);

		final LinearLayout percentList = itemOfferDialogView.findViewById(R.id.percentList);
		// Each child of percentList is a chip whose tag is its percentage.
		int childCount = percentList.getChildCount();
		// Final copies so the chip listeners can recompute the preview from this item's price.
		final String priceSnapshot = price;
		final TextView percentPriceSnapshot = percentPrice;
		for (int i = 0; i < childCount; i++) {
			final View view = percentList.getChildAt(i);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A chip tap stores its percentage, highlights it alone and refreshes the
					// preview.
					offerPercent = (String)view.getTag();
					resetPercentList(percentList, view);
					resetOfferPrice(priceSnapshot, percentPriceSnapshot);
				}
			});
		}

		// The submit buttons carry the item JSON that the submit branch reads for id and price.
		TextView privateSubmitOffer = itemOfferDialogView.findViewById(R.id.privateSubmitOffer);
		privateSubmitOffer.setTag(item);
		privateSubmitOffer.setOnClickListener(this.rootActivityListener);
		TextView publicSubmitOffer = itemOfferDialogView.findViewById(R.id.publicSubmitOffer);
		publicSubmitOffer.setTag(item);
		publicSubmitOffer.setOnClickListener(this.rootActivityListener);

		TextView closePopup = itemOfferDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemOfferDialogView != null) {
					itemOfferDialogView.dismiss();
				}
			}
		});

		if(!itemOfferDialogView.isShowing()) {
			itemOfferDialogView.show();
		}
	}

	protected void resetPercentList(LinearLayout percentList, View targetView) {
		int childCount = percentList.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = percentList.getChildAt(i);
			// Chips are matched by view id, so each chip in the layout needs a distinct id.
			if (view.getId() == targetView.getId()) {
				view.setBackgroundResource(R.drawable.selector_black);
			} else {
				view.setBackgroundResource(R.drawable.selector_grey);
			}
		}
	}

	/**
	 * Rebuilds the preview line for the current offerPercent.
	 */
	protected void resetOfferPrice(String price, TextView textView) {
		String percent = getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma)
				+ getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent);
		textView.setText(percent);
	}

	protected void popupItemCheckDialog(JSONObject item) {
		if (null == itemCheckDialogView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.check_window, null);
			itemCheckDialogView = new TransparentDialog(context, contentView);
		}

		// The online option is shown as picked on every open, and checkType is reset to its tag to
		// match; a row click changes it.
		ImageView onlineIcon = itemCheckDialogView.findViewById(R.id.onlineIcon);
		onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		ImageView offlineIcon = itemCheckDialogView.findViewById(R.id.offlineIcon);
		offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));

		LinearLayout online = itemCheckDialogView.findViewById(R.id.online);
		checkType = (String)online.getTag();
		online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkType = (String)view.getTag();
				ImageView onlineIcon = itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView offlineIcon = itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		LinearLayout offline = itemCheckDialogView.findViewById(R.id.offline);
		offline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkType = (String)view.getTag();
				ImageView offlineIcon = itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView onlineIcon = itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		// Both submit buttons carry the item JSON; the submit branch reads its id and the note
		// input.
		TextView privateSubmitCheck = itemCheckDialogView.findViewById(R.id.privateSubmitCheck);
		privateSubmitCheck.setTag(item);
		privateSubmitCheck.setOnClickListener(this.rootActivityListener);
		TextView publicSubmitCheck = itemCheckDialogView.findViewById(R.id.publicSubmitCheck);
		publicSubmitCheck.setTag(item);
		publicSubmitCheck.setOnClickListener(this.rootActivityListener);

		TextView closePopup = itemCheckDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemCheckDialogView.cancel();
			}
		});

		if(!itemCheckDialogView.isShowing()) {
			itemCheckDialogView.show();
		}
	}
	/**
	 * The item's role picks the sheet layout. A seller picks agree or disagree and submits with a
	 * note through UpdateOfferThread; a buyer can cancel at status 0, lock at status 1, or make a
	 * new offer.
	 */
	protected void popupOfferOptDialog(final JSONObject item) {
		View inflaterView = null;
		String role = null;
		try {
			role = item.getString("role");
		} catch (Exception e) {
		}
		
		// The layout is inflated only when the sheet is first built.
		if(this.offerOptDialogView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if("seller".equals(role)) {
				inflaterView = inflater.inflate(R.layout.offer_seller_opts_box, null);
			}else if("buyer".equals(role)) {
				inflaterView = inflater.inflate(R.layout.offer_buyer_opts_box, null);
			}
			this.offerOptDialogView = new TransparentDialog(context, inflaterView);
		}
		final String role2 = role;
		try {
			final String offerId = item.getString("id");
			item.getString("item_id");
			String currentStatus = item.getString("status");
			String reply = item.getString("reply_note");
			if("seller".equals(role2)) {
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(R.id.agreeBox==v.getId()) {
							try {
								// The chosen status is stored on the item JSON itself, so it stays
								// on that object for later opens.
								item.put("new_status", v.getTag());
							} catch (Exception e) {
							}
							
							LinearLayout agreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox));
							agreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
							
							LinearLayout disagreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox));
							disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
						}else if(R.id.disagreeBox==v.getId()) {
							try {
								item.put("new_status", v.getTag());
							} catch (Exception e) {
							}
							
							LinearLayout agreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox));
							agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
							
							LinearLayout disagreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox));
							disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
							
						}else if(R.id.submitBtn==v.getId()) {
							// Submitting without a chosen status shows a toast and keeps the sheet
							// open.
							if(!item.has("new_status")) {
								Toast.makeText(context, context.getResources().getString(R.string.reply_status_needed), Toast.LENGTH_SHORT).show();
								return;
							}
							String new_status = null;
							try {
								new_status = item.getString("new_status");
							} catch (Exception e) {
							}
							EditText msgInp = (EditText)offerOptDialogView.findViewById(R.id.msgInp);
							UpdateOfferThread updateThread = new UpdateOfferThread();
							updateThread.setOfferId(offerId);
							updateThread.setNewStatus(new_status);
							updateThread.setReplyNote(msgInp.getText().toString().trim());
							updateThread.start();
							offerOptDialogView.cancel();
						}else if(R.id.closePopup==v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				TextView note = (TextView)this.offerOptDialogView.findViewById(R.id.submitNote);
				// The note line appears when the offer has already been answered, status 1 or 2.
				if(Utils.toIntValue(currentStatus)==1 || Utils.toIntValue(currentStatus)==2) {
					note.setVisibility(View.VISIBLE);
				}else {
					note.setVisibility(View.GONE);
				}
				
				LinearLayout agreeBox = ((LinearLayout)this.offerOptDialogView.findViewById(R.id.agreeBox));
				agreeBox.setOnClickListener(optOnClickListener);
				// The box matching the current status starts highlighted: 1 for agree, 2 for
				// disagree.
				if(Utils.toIntValue(currentStatus)==1) {
					agreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
				}else {
					agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
				}
				
				LinearLayout disagreeBox = ((LinearLayout)this.offerOptDialogView.findViewById(R.id.disagreeBox));
				disagreeBox.setOnClickListener(optOnClickListener);
				if(Utils.toIntValue(currentStatus)==2) {
					disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
				}else {
					disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
				}
				
				EditText msgInp = (EditText)this.offerOptDialogView.findViewById(R.id.msgInp);
				if(Utils.isNullOrEmpty(reply)) {
					msgInp.setText("");
				}else {
					msgInp.setText(reply);
				}
				
				((TextView)this.offerOptDialogView.findViewById(R.id.submitBtn)).setOnClickListener(optOnClickListener);
				((TextView)this.offerOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}else if("buyer".equals(role2)){
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(R.id.optCancelBox==v.getId()) {
							String new_status = (String) v.getTag();
							UpdateOfferThread updateThread = new UpdateOfferThread();
							updateThread.setOfferId(offerId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							offerOptDialogView.cancel();
						}else if(R.id.optLockBox==v.getId()){
							LockOfferThread lockThread = new LockOfferThread();
							lockThread.setOfferId(offerId);
							lockThread.start();
							offerOptDialogView.cancel();
						}else if(R.id.optContinueBox==v.getId()){
							offerOptDialogView.cancel();
							// Continue closes this sheet and reopens the offer sheet for the same
							// item.
							popupItemOfferDialog(item);
						}else if(R.id.closePopup==v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout cancelBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optCancelBox);
				cancelBox.setOnClickListener(optOnClickListener);
				// Cancel is offered only at status 0.
				if(Utils.toIntValue(currentStatus)==0) {
					cancelBox.setVisibility(View.VISIBLE);
				}else {
					cancelBox.setVisibility(View.GONE);
				}
				
				RelativeLayout lockBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optLockBox);
				lockBox.setOnClickListener(optOnClickListener);
				// Lock is offered only when the status string is exactly "1".
				if("1".equals(currentStatus)) {
					lockBox.setVisibility(View.VISIBLE);
				}else {
					lockBox.setVisibility(View.GONE);
				}
				
				RelativeLayout continueBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optContinueBox);
				continueBox.setOnClickListener(optOnClickListener);
				
				((TextView)this.offerOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}
		}catch (Exception e) {}
		if(!this.offerOptDialogView.isShowing())
			this.offerOptDialogView.show();  
	}
	/**
	 * Seller sheet: send material, wait (only at status 0) or cancel (at status 0 or 1); wait and
	 * cancel send their row's tag as the new status. Buyer or broker sheet: cancel unless status
	 * is 3 or 4, review at 1 to 3, buy only at 3.
	 */
	protected void popupCheckOptDialog(final JSONObject item) {
		View inflaterView = null;
		String role = null;
		try {
			role = item.getString("role");
		} catch (Exception e) {
		}
		
		// The layout is inflated only when the sheet is first built.
		if(this.checkOptDialogView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if("seller".equals(role)) {
				inflaterView = inflater.inflate(R.layout.check_seller_opts_box, null);
			}else if("buyer".equals(role) || "broker".equals(role)) {
				inflaterView = inflater.inflate(R.layout.check_buyer_opts_box, null);
			}
			this.checkOptDialogView = new TransparentDialog(context, inflaterView);
		}
		final String role2 = role;
		try {
			final String checkId = item.getString("id");
			item.getString("item_id");
			String current_status = "";
			if(item!=null) {
				current_status = item.getString("status");
			}

			if("seller".equals(role2)) {
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sending material opens SendMaterialActivity with the check id.
						if(R.id.optSendBox==v.getId()) {
							Bundle bundle = new Bundle();
							bundle.putString("check_id", checkId);
							Intent intent = new Intent(ActivityBase.this, SendMaterialActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							checkOptDialogView.cancel();
						}else if(R.id.optWaitBox==v.getId() || R.id.optCancelBox==v.getId()){
							String new_status = (String) v.getTag();
							UpdateCheckThread updateThread = new UpdateCheckThread();
							updateThread.setCheckId(checkId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							checkOptDialogView.cancel();
						}else if(R.id.closePopup==v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				RelativeLayout sendBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optSendBox);
				sendBox.setOnClickListener(optOnClickListener);
				
				RelativeLayout waitBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optWaitBox);
				waitBox.setOnClickListener(optOnClickListener);
				if(Utils.toIntValue(current_status)!=0) {
					waitBox.setVisibility(View.GONE);
				}else {
					waitBox.setVisibility(View.VISIBLE);
				}
				
				RelativeLayout cancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
				cancelBox.setOnClickListener(optOnClickListener);
				if(Utils.toIntValue(current_status)==0 || Utils.toIntValue(current_status)==1) {
					cancelBox.setVisibility(View.VISIBLE);
				}else {
					cancelBox.setVisibility(View.GONE);
				}
				
				((TextView)this.checkOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}else if("buyer".equals(role2) || "broker".equals(role2)){
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(R.id.optCancelBox==v.getId()) {
							String new_status = (String) v.getTag();
							UpdateCheckThread updateThread = new UpdateCheckThread();
							updateThread.setCheckId(checkId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							checkOptDialogView.cancel();
						}else if(R.id.optReviewBox==v.getId()) {
							String new_status = (String) v.getTag();
							UpdateCheckThread updateThread = new UpdateCheckThread();
							updateThread.setCheckId(checkId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							// The review row sends its tag as a new status and then opens the
							// review sheet for the same item.
							popupCheckReviewOptDialog(item);
							checkOptDialogView.cancel();
						}else if(R.id.optBuyBox==v.getId()) {
							checkOptDialogView.cancel();
							goToProduct(item);
						}else if(R.id.closePopup==v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout cancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
				cancelBox.setOnClickListener(optOnClickListener);
				// The buyer's cancel row is hidden at status 3 or 4 and shown for every other
				// status.
				if(Utils.toIntValue(current_status)==3 || Utils.toIntValue(current_status)==4) {
					cancelBox.setVisibility(View.GONE);
				}else {
					cancelBox.setVisibility(View.VISIBLE);
				}
				
				RelativeLayout reviewBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optReviewBox);
				reviewBox.setOnClickListener(optOnClickListener);
				if(Utils.toIntValue(current_status)==1
						|| Utils.toIntValue(current_status)==2
						|| Utils.toIntValue(current_status)==3) {
					reviewBox.setVisibility(View.VISIBLE);
				}else {
					reviewBox.setVisibility(View.GONE);
				}
				
				RelativeLayout buyBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optBuyBox);
				buyBox.setOnClickListener(optOnClickListener);
				// Buy is offered only when the status string is exactly "3"; it opens the item
				// detail page.
				if("3".equals(current_status)) {
					buyBox.setVisibility(View.VISIBLE);
				}else {
					buyBox.setVisibility(View.GONE);
				}
				
				((TextView)this.checkOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}
		}catch (Exception e) {}

		if(!this.checkOptDialogView.isShowing())
			this.checkOptDialogView.show();  
	}
	/**
	 * Prefills the rating highlight and note from item_review when present, otherwise clears them.
	 * Submit sends the note and reviewType through AddCheckReviewThread.
	 */
	protected void popupCheckReviewOptDialog(JSONObject item) {
		if(this.checkReviewOptDialogView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View inflaterView = inflater.inflate(R.layout.check_buyer_review_box, null);
			this.checkReviewOptDialogView = new TransparentDialog(context, inflaterView);
		}
		try {
			final String checkId = item.getString("id");
			OnClickListener optOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(R.id.veryGoodBox==v.getId() || R.id.goodBox==v.getId() || R.id.notGoodBox==v.getId()) {
						String reviewTypeTag = (String) v.getTag();
						// A rating row stores its tag as the rating and closes the sheet.
						reviewType = reviewTypeTag;
						checkReviewOptDialogView.cancel();
					}else if(R.id.submitBtn==v.getId()){
						EditText msgInp = (EditText)checkReviewOptDialogView.findViewById(R.id.msgInp);
						String note = msgInp.getText().toString().trim();
						AddCheckReviewThread updateThread = new AddCheckReviewThread();
						updateThread.setCheckId(checkId);
						updateThread.setReview(note);
						updateThread.setReviewType(reviewType);
						updateThread.start();
						checkReviewOptDialogView.cancel();
					}else if(R.id.closePopup==v.getId()) {
						checkReviewOptDialogView.cancel();
					}
				}
			};
			// Cleared before the prefill so a check without a review starts with no rating.
			this.reviewType = null;
			JSONObject itemReview = null;
			if(item.has("item_review")) {
				itemReview = item.getJSONObject("item_review");
			}
			TextView note = (TextView)this.checkReviewOptDialogView.findViewById(R.id.submitNote);
			if(itemReview==null) {
				note.setVisibility(View.GONE);
			}else {
				note.setVisibility(View.VISIBLE);
			}
			
			String noteStr = null;
			if(itemReview!=null) {
				// The rating string of an existing review selects the highlighted row below.
				this.reviewType = itemReview.getString("rating");
				noteStr = itemReview.getString("review");
			}
			
			((LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.veryGoodBox)).setOnClickListener(optOnClickListener);
			((LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.goodBox)).setOnClickListener(optOnClickListener);
			((LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.notGoodBox)).setOnClickListener(optOnClickListener);
			
			LinearLayout reviewsBox = (LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.reviewsBox);
			int childNum = reviewsBox.getChildCount();
			for (int i=0; i<childNum; i++) {
				LinearLayout child = (LinearLayout)reviewsBox.getChildAt(i);
				// Rows are compared by tag; with a null rating no row matches and all show as
				// unselected.
				if(child.getTag().equals(this.reviewType)) {
					child.setBackgroundResource(R.drawable.border_black_radius);
					((TextView)child.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
				}else {
					child.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView)child.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
				}
			}
			
			EditText msgInp = (EditText)this.checkReviewOptDialogView.findViewById(R.id.msgInp);
			if(Utils.isNullOrEmpty(noteStr)) {
				msgInp.setText("");
			}else {
				msgInp.setText(noteStr);
			}
			
			((TextView)this.checkReviewOptDialogView.findViewById(R.id.submitBtn)).setOnClickListener(optOnClickListener);
			((TextView)this.checkReviewOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
		}catch (Exception e) {}
		if(!this.checkReviewOptDialogView.isShowing())
			this.checkReviewOptDialogView.show();  
	}
	/**
	 * Sends offer_id to the lock endpoint; the reply goes to lockOfferRespHandler.
	 */
	class LockOfferThread extends Thread {
		private String offerId = null;
		public void setOfferId(String offerId) {
			this.offerId = offerId;
		}
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("offer_id", this.offerId);
			Message msg = new Message();
			lockOfferData(msg, params);
			lockOfferRespHandler.sendMessage(msg);
		}
	}
    /**
     * Sends the offer id, new status and reply note to the offer update endpoint; the reply goes
     * to updateOfferRespHandler.
     */
    class UpdateOfferThread extends Thread {
        private String offerId = null, newStatus = null, replyNote = null;

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        public void setNewStatus(String newStatus) {
            this.newStatus = newStatus;
        }

        public void setReplyNote(String replyNote) {
            this.replyNote = replyNote;
        }

        @Override
        public void run() {
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("offer_id", this.offerId);
            requestMap.put("new_status", this.newStatus);
            requestMap.put("reply_note", this.replyNote);

            Message msg = new Message();
            updateOfferData(msg, requestMap);

            updateOfferRespHandler.sendMessage(msg);
        }
    }
	/**
	 * Sends check_id, note and new_status to the check update endpoint; the reply goes to
	 * updateCheckRespHandler.
	 */
	class UpdateCheckThread extends Thread {
		private String checkId = null;
		private String newStatus = null;
		private String review = null;
		public void setCheckId(String checkId) {
			this.checkId = checkId;
		}
		public void setNewStatus(String newStatus) {
			this.newStatus = newStatus;
		}
		public void setReview(String review) {
			this.review = review;
		}
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("check_id", this.checkId);
			params.put("note", this.review);
			params.put("new_status", this.newStatus);
			Message msg = new Message();
			updateCheckData(msg, params);
			updateCheckRespHandler.sendMessage(msg);
		}
	}
	/**
	 * Sends check_id, note and review_type to the review endpoint; the reply goes to
	 * addCheckReviewRespHandler.
	 */
	class AddCheckReviewThread extends Thread {
		private String checkId = null;
		private String reviewType = null;
		private String review = null;

		public void setCheckId(String checkId) {
			this.checkId = checkId;
		}

		public void setReviewType(String reviewType) {
			this.reviewType = reviewType;
		}

		public void setReview(String review) {
			this.review = review;
		}

		@Override
		public void run() {
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("check_id", this.checkId);
			pairs.put("note", this.review);
			pairs.put("review_type", this.reviewType);
			Message msg = new Message();
			addCheckReviewData(msg, pairs);
			addCheckReviewRespHandler.sendMessage(msg);
		}
	}
	/**
	 * Each of these data methods posts params to its endpoint on the calling worker thread and
	 * wraps the JSON reply into msg; an exception leaves msg unwrapped and the caller still sends
	 * it.
	 */
	private void addCheckReviewData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/checks/addreview";
			
			RequestWS reqWS = new RequestWS();
			String json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Check status update endpoint.
	 */
	private void updateCheckData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/checks/udpcheck";
			
			RequestWS reqWS = new RequestWS();
			String json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Offer status update endpoint.
	 */
	private void updateOfferData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/offers/udpoffer";
			
			RequestWS reqWS = new RequestWS();
			String json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * New offer endpoint.
	 */
	private void addOfferData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/app/offers/addoffer";
			
			RequestWS reqWS = new RequestWS();
			String json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * New check endpoint.
	 */
	private void addCheckData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/app/checks/addcheck";
			
			RequestWS reqWS = new RequestWS();
			String json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Offer lock endpoint.
	 */
	private void lockOfferData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/offers/lockoffer";
			
			RequestWS reqWS = new RequestWS();
			String json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void hideOptOrderDialogView() {
		if(this.optOrderDialogView!=null) {
			this.optOrderDialogView.dismiss();
		}
	}

	/**
	 * Builds a new order sheet on every call, routes every row to orderOptActivityListener, tags
	 * every row with the order JSON, and leaves row visibility to showOrderOpts.
	 */
	protected void showOptOrderDialogView(JSONObject order) {

		try {
			View viewPopup = LayoutInflater.from(context).inflate(R.layout.popup_order_opt_box, null);

			// A fresh dialog each time means the options never carry over from another order.
			optOrderDialogView = new TransparentDialog(context, viewPopup);

			LinearLayout listBoxView = (LinearLayout) optOrderDialogView.findViewById(R.id.popupList);

			int childCount = listBoxView.getChildCount();

			for (int i = 0; i < childCount; i++) {
				listBoxView.getChildAt(i).setOnClickListener(orderOptActivityListener);
			}

			TextView close = (TextView) optOrderDialogView.findViewById(R.id.returnBack);

			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (optOrderDialogView != null) {
						optOrderDialogView.dismiss();
					}
				}
			});

			// The tag is how each option branch in orderOptActivityListener gets the order.
			for (int i = 0; i < childCount; i++) {
				listBoxView.getChildAt(i).setTag(order);// 传递参数
			}

			Window window = optOrderDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);

			// showOrderOpts also shows the sheet.
			showOrderOpts(order, listBoxView);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns option buttons on by the user's role and the order status. For task orders and
	 * buy-type items the buyer and seller roles are swapped compared with other orders. Buttons
	 * are only ever set VISIBLE here, so the layout must start them hidden.
	 */
	protected void showOrderOpts(JSONObject order, LinearLayout listBoxView) {

		try {
			int childCount = listBoxView.getChildCount();

			String orderProductType = order.getString("product_type");
			String itemType = order.getString("item_type");
			String status = order.getString("status");
			long adderId = Utils.toLongValue(order.getString("adder_id"));
			long bizId = Utils.toLongValue(order.getString("biz_id"));

			String payedCertification = null;
			String transferedCertification = null;
			int guaranteePayed = 0;
			int payed = 0;

			if (order.has("guaranteePayed")) {
				guaranteePayed = Utils.toIntValue(order.get("guaranteePayed"));
			}
			if (order.has("payed")) {
				// A missing payed flag counts as 0, which hides every button that needs payment.
				payed = Utils.toIntValue(order.get("payed"), 0);
			}
			if (order.has("payed_certification")) {
				payedCertification = order.getString("payed_certification");
			}
			if (order.has("transfered_certification")) {
				transferedCertification = order.getString("transfered_certification");
			}

			TextView orderTransferedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderTransferedBtn);

			// Example: payed 1, current user is the adder, status ORDER_PREPARING on a task order
			// shows the transfer-certification button.
			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PREPARING + "").equals(status)) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PREPARING + "").equals(status)) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayedBtn);

			// The paid-certification button needs status ORDER_UNPAY and no certification uploaded
			// yet.
			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status) && Utils.isNullOrEmpty(payedCertification)) {
					payedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status) && Utils.isNullOrEmpty(payedCertification)) {
					payedBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payAcceptedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayAcceptedBtn);

			// Accepting payment needs a certification on file; task and buy orders check
			// ORDER_PAYED, others ORDER_PREPARING.
			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PAYED + "").equals(status) && !Utils.isNullOrEmpty(payedCertification)) {
					payAcceptedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_PREPARING + "").equals(status) && !Utils.isNullOrEmpty(payedCertification)) {
					payAcceptedBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView checkBtn = (TextView) optOrderDialogView.findViewById(R.id.orderCheckBtn);

			// Only task orders show the check button; its text depends on whether the user is the
			// biz or the adder, and it is hidden once the order is unaccepted, cancelled or
			// finished.
			if (AppConst.TASK.equalsIgnoreCase(orderProductType)) {
				if (bizId == AppConst.userState.getUserId()) {
					checkBtn.setText(getString(R.string.go_check_now));
				} else if (adderId == AppConst.userState.getUserId()) {
					checkBtn.setText(getString(R.string.go_post_now));
				}

				// Example: status ORDER_ACCEPTED shows it, ORDER_FINISHED does not.
				if (!((LesConst.ORDER_UNACCEPTED + "").equals(status) || (LesConst.ORDER_CANCELED + "").equals(status)
						|| (LesConst.ORDER_FINISHED + "").equals(status))) {
					checkBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayBtn);

			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status)) {
					payBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& (LesConst.ORDER_UNPAY + "").equals(status)) {
					payBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payPlatFeeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeeBtn);

			TextView payPlatFeePayedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeePayedBtn);

			// The platform fee can be paid only while not paid, after the guarantee is paid, and
			// before the order finishes, is cancelled or is refunded.
			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 0 && bizId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && guaranteePayed == 1) {
					payPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 0 && adderId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && guaranteePayed == 1) {
					payPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}

			TextView payGuaranteeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayGuaranteeBtn);

			// The guarantee button is for the biz user of non-task orders still open; its text
			// depends on whether the order is still unaccepted or already accepted.
			if (guaranteePayed == 0 && bizId == AppConst.userState.getUserId()
					&& !AppConst.TASK.equalsIgnoreCase(orderProductType)
					&& !(LesConst.ORDER_FINISHED + "").equals(status) && !(LesConst.ORDER_CANCELED + "").equals(status)
					&& !(LesConst.ORDER_REFUND + "").equals(status)) {

				if ((LesConst.ORDER_UNACCEPTED + "").equals(status)) {
					payGuaranteeBtn.setText(context.getString(R.string.accept_n_guarantee_pay));
				} else if ((LesConst.ORDER_ACCEPTED + "").equals(status)) {
					payGuaranteeBtn.setText(context.getString(R.string.guarantee_pay));
				}

				payGuaranteeBtn.setVisibility(View.VISIBLE);
			}
			TextView acceptBtn = (TextView) optOrderDialogView.findViewById(R.id.orderAcceptBtn);

			if (bizId == AppConst.userState.getUserId() && (LesConst.ORDER_UNACCEPTED + "").equals(status)) {
			}

			TextView deliveredBtn = (TextView) optOrderDialogView.findViewById(R.id.orderDeliveredBtn);

			if (payed == 1 && bizId == AppConst.userState.getUserId() && !(LesConst.ORDER_FINISHED + "").equals(status)
					&& !(LesConst.ORDER_CANCELED + "").equals(status) && !(LesConst.ORDER_REFUND + "").equals(status)
					&& !(LesConst.ORDER_UNPAY + "").equals(status)) {
			}

			TextView receivedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderReceivedBtn);

			if (AppConst.TASK.equalsIgnoreCase(orderProductType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
				if (payed == 1 && bizId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && !(LesConst.ORDER_UNPAY + "").equals(status)
						&& !(LesConst.ORDER_PAYED + "").equals(status)
						&& !(LesConst.ORDER_UNACCEPTED + "").equals(status)
						&& !Utils.isNullOrEmpty(transferedCertification)) {
					receivedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (payed == 1 && adderId == AppConst.userState.getUserId()
						&& !(LesConst.ORDER_FINISHED + "").equals(status)
						&& !(LesConst.ORDER_CANCELED + "").equals(status)
						&& !(LesConst.ORDER_REFUND + "").equals(status) && !(LesConst.ORDER_UNPAY + "").equals(status)
						&& !(LesConst.ORDER_UNACCEPTED + "").equals(status)) {
					if (!Utils.isNullOrEmpty(transferedCertification)) {
						receivedBtn.setVisibility(View.VISIBLE);
					} else {

						receivedBtn.setVisibility(View.VISIBLE);
					}
				}
			}

			TextView cancelBtn = (TextView) optOrderDialogView.findViewById(R.id.cancelOrderBtn);

			// Cancel is shown to either party unless the order is delivering, finished, cancelled
			// or refunded.
			if (!(LesConst.ORDER_DELIVERING + "").equals(status)
					&& !(LesConst.ORDER_FINISHED + "").equals(status) && !(LesConst.ORDER_CANCELED + "").equals(status)
					&& !(LesConst.ORDER_REFUND + "").equals(status)) {
				cancelBtn.setVisibility(View.VISIBLE);
			}

			TextView addDeliveryBtn = (TextView) optOrderDialogView.findViewById(R.id.addDeliveryBtn);

			if (payed == 1 && bizId == AppConst.userState.getUserId() && !(LesConst.ORDER_CANCELED + "").equals(status)
					&& !(LesConst.ORDER_REFUND + "").equals(status)) {

			}

			LinearLayout noOptsTipBox = (LinearLayout) optOrderDialogView.findViewById(R.id.noOptsTipBox);

			boolean hasOpts = false;
			// The tip box itself is skipped so it cannot count as a visible option.
			for (int i = 0; i < childCount; i++) {
				View optBtn = listBoxView.getChildAt(i);
				if (optBtn.getId() == R.id.noOptsTipBox) {
					continue;
				}
				if (optBtn.getVisibility() == View.VISIBLE) {
					hasOpts = true;
					break;
				}
			}

			if (hasOpts) {
				noOptsTipBox.setVisibility(View.GONE);
			} else {
				noOptsTipBox.setVisibility(View.VISIBLE);
			}

			optOrderDialogView.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reused confirmation dialog; its title and tip change per call, and the confirm listener
	 * captures this order id and status before calling updateOrder.
	 */
	private void confirmUpdateOrder(final String orderId, final String status, String confirmTitle, String tip) {

		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

		// Built once from the first inflated view; texts are set on the dialog's own views, so
		// reuse shows the current ones.
		if (confirmUpdateOrderDialogView == null) {
			confirmUpdateOrderDialogView = new CommonDialog(context, view);
		}

		TextView pageTitle = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.pageTitle);
		TextView tipTextView = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.tipText);

		pageTitle.setText(confirmTitle);
		tipTextView.setText(tip);

		TextView confirmBtn = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.actConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmUpdateOrderDialogView.dismiss();

				updateOrder(orderId, status);
			}
		});

		TextView cancelConfirmBtn = (TextView) confirmUpdateOrderDialogView.findViewById(R.id.actCancel);
		cancelConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmUpdateOrderDialogView.dismiss();
			}
		});

		confirmUpdateOrderDialogView.show();
	}
	/**
	 * Shows a loading dialog, stored in the loadingDialog field, then posts the order id and new
	 * status on a new thread; updateOrderHandler cancels the dialog when the reply arrives.
	 */
	public void updateOrder(final String orderId, final String status) {

		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("order_status", status);

				String res = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

				Message msg = new Message();

				MsgWrapper.wrap(res, msg);

				// The handler receives the wrapped reply whether or not the request succeeded.
				updateOrderHandler.sendMessage(msg);
			}
		}.start();
	}

	protected void hideMoreOptsDialog() {
		if (moreOptsDialogView != null) {
			moreOptsDialogView.cancel();
		}
	}

	/**
	 * The four option rows are wired only when the sheet is first built; later calls with another
	 * listener keep the first one.
	 */
	protected void showMoreOptsDialog(View.OnClickListener listener) {
		if (moreOptsDialogView == null) {
			View viewPopup = LayoutInflater.from(context).inflate(R.layout.common_posted_opts_box, null);

			moreOptsDialogView = new TransparentDialog(context, viewPopup);

			ImageView close = (ImageView) moreOptsDialogView.findViewById(R.id.closePopup);

			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (moreOptsDialogView != null) {
						moreOptsDialogView.dismiss();
					}
				}
			});

			RelativeLayout viewOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.viewOpt);
			RelativeLayout completeItemOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.completeItemOpt);
			RelativeLayout postOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.postOpt);
			RelativeLayout manItemsOpt = (RelativeLayout) moreOptsDialogView.findViewById(R.id.manItemsOpt);

			viewOpt.setOnClickListener(listener);
			completeItemOpt.setOnClickListener(listener);
			postOpt.setOnClickListener(listener);
			manItemsOpt.setOnClickListener(listener);
		}

		Window window = moreOptsDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);
		moreOptsDialogView.show();
	}

	/**
	 * Maps the type to the bought orders, sold orders or interactions screen and posts an
	 * auto-cancelling notification whose tap opens it with its parent stack. An unknown type posts
	 * nothing.
	 */
	protected void pushNotification(String type, Bundle b, int icon, String title, String content) {
		try {
			Intent intent = null;
			if (AppConst.BOUGHT_ORDER.equalsIgnoreCase(type)) {
				intent = new Intent(this, OrderFromActivity.class);
			} else if (AppConst.SOLD_ORDER.equalsIgnoreCase(type)) {
				intent = new Intent(this, OrderToActivity.class);
			} else if (AppConst.SYS_NOTICE.equalsIgnoreCase(type) || AppConst.USER_MESSAGE.equalsIgnoreCase(type)) {
				intent = new Intent(this, TabInteractionsActivity.class);
			}

			if (intent == null) {
				return;
			}

			if (b != null) {
				intent.putExtras(b);
			}

			// The stack builder object will contain an artificial back stack
			// for the started Activity.
			// This ensures that navigating backward from the Activity leads out
			// of your app to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addNextIntentWithParentStack(intent);
			// Gets a PendingIntent containing the entire back stack
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, AppConst.COMMON_CHANNEL_ID)
					.setSmallIcon(icon).setContentTitle(title).setContentText(content)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(resultPendingIntent)
					.setAutoCancel(true);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			// Each notification gets a random id from Utils.getRandomId, so notifications do not
			// replace each other unless ids repeat.
			notificationManager.notify(Utils.getRandomId(), mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the dialog for reporting an item.
	 */
	private void popupFlagDialog(final String proId) {

		// The dialog is built once from the first inflated view; its five reasons are rebound on
		// every open.
		View view = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);

		if (flagDialogView == null) {
			flagDialogView = new CommonDialog(context, view);
		}

		// Each reason carries its text as tag; the listener is rebuilt on every open so it
		// captures this item's id.
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();

				String centent = (String) v.getTag();
				submitReportData(proId, centent);
			}
		};

		RelativeLayout opt1 = (RelativeLayout) flagDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(onClickListener);
		RelativeLayout opt2 = (RelativeLayout) flagDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(onClickListener);
		RelativeLayout opt3 = (RelativeLayout) flagDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(onClickListener);
		RelativeLayout opt4 = (RelativeLayout) flagDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(onClickListener);
		RelativeLayout opt5 = (RelativeLayout) flagDialogView.findViewById(R.id.opt5);
		opt5.setOnClickListener(onClickListener);

		LinearLayout closePopupInnerWrapper = (LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
			}
		});

		flagDialogView.show();
	}

	private void submitReportData(final String proId, final String desc) {
		new Thread() {
			public void run() {
				// Gives this thread a Looper. It is quit before Looper.loop() below, so the loop
				// returns and the thread ends after posting its result.
				Looper.prepare();
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + proId);
				// Reports are always filed with type "product".
				params.put("type", "product");
				params.put("detail", "" + desc);

				String res = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");

				Message msg = new Message();

				MsgWrapper.wrap(res, msg);

				postReportDataHandler.sendMessage(msg);

				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Cancel closes the dialog and finishes this activity; confirm saves YES to
	 * privacy.together.ini and closes. The dialog is built once from the first inflated view.
	 */
	protected void popupPrivacyConfirmWindow() {

		View view = LayoutInflater.from(context).inflate(R.layout.privacy_confirm_dialog, null);
		TextView tipTextEntry = (TextView) view.findViewById(R.id.tipTextEntry);
		tipTextEntry.setMovementMethod(LinkMovementMethod.getInstance());

		TextView cancelBtn = (TextView) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (privacyConfirmDialogView != null) {
					privacyConfirmDialogView.dismiss();
					ActivityBase.this.finish();
				}
			}
		});

		TextView confirmBtn = (TextView) view.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (privacyConfirmDialogView != null) {
					// Only the confirm path writes the file; cancelling leaves it unwritten.
					Utils.saveFile("privacy.together.ini", "" + LesConst.YES);
					privacyConfirmDialogView.dismiss();
				}
			}
		});

		if (privacyConfirmDialogView == null) {
			privacyConfirmDialogView = new CommonDialog(context, view);
		}

		privacyConfirmDialogView.show();
	}

    /**
     * Opens the detail screen the same way commonActivityListener does: task items go to the old
     * or new task page by hasOldStepData, everything else to ProductActivity.
     */
    protected void goToProduct(JSONObject item) {
        try {
            String proId = item.getString("id");
            String proType = "";
            if (item.has("product_type")) {
                proType = item.getString("product_type");
            }
            // get throws when hasOldStepData is absent; the catch prints it and nothing opens.
            int hasOldStepData = Utils.toIntValue(item.get("hasOldStepData"));
            Bundle bundle = new Bundle();
            bundle.putString("pro_id", proId);
            Intent openProDetails = null;
            if (AppConst.TASK.equalsIgnoreCase(proType)) {
                if (hasOldStepData == 1) {
                    openProDetails = new Intent(context, TaskActivity.class);
                } else {
                    openProDetails = new Intent(context, Task20Activity.class);
                }
            } else {
                openProDetails = new Intent(context, ProductActivity.class);
            }
            openProDetails.putExtras(bundle);
            startActivity(openProDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task items open the task set-up screen and all others the plain add screen; the draft is not
     * touched here.
     */
    protected void goToProductCreate(JSONObject item) {
        try {
            String proType = "";
            if (item.has("product_type")) {
                proType = item.getString("product_type");
            }
            Intent openProCreate = null;
            if (AppConst.TASK.equalsIgnoreCase(proType)) {
                openProCreate = new Intent(context, ProductTaskSetActivity.class);
            } else {
                openProCreate = new Intent(context, AddProductActivity.class);
            }
            startActivity(openProCreate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void virate(Context ctx, long milSecond) {
        VibrateUtil.vibrate(ctx, milSecond);
    }

    protected void virateCancel(Context ctx) {
        VibrateUtil.virateCancel(ctx);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; returns null when the chain holds
     * none.
     */
    protected Activity findActivity(Context context) {
        if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    protected void hideProductCreateOptDialog() {
        if (productCreateOptDialogView != null) {
            productCreateOptDialogView.dismiss();
        }
    }

    /**
     * Built once; the close and both post options are rebound on every open to
     * productCreateOptActivityListener.
     */
    protected void popupProductCreateOptDialog() {
        if (productCreateOptDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.create_product_opts_box, null);
            productCreateOptDialogView = new TransparentDialog(context, view);
        }
        ImageView closePopupView = (ImageView) productCreateOptDialogView.findViewById(R.id.closePopup);
        closePopupView.setOnClickListener(productCreateOptActivityListener);

        RelativeLayout postTaskOpView = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postTask);
        postTaskOpView.setOnClickListener(productCreateOptActivityListener);
        RelativeLayout postDefaultOpView = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postDefault);
        postDefaultOpView.setOnClickListener(productCreateOptActivityListener);

        if (!productCreateOptDialogView.isShowing()) {
            productCreateOptDialogView.show();
        }
    }

    protected void goWxScan(Context context) {
        try {
            // Opens the WeChat app's launch intent with its scanner shortcut extra; if the app is
            // absent the intent is null and the resulting exception shows the not-found toast.
            Intent openWxScan = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            openWxScan.putExtra("LauncherUI.From.Scaner.Shortcut", true);
            context.startActivity(openWxScan);
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.no_wx_found), Toast.LENGTH_SHORT).show();
        }

    }

    protected void hideItemActions() {
        if (itemActionsDialogView != null) {
            itemActionsDialogView.cancel();
        }
    }

    /**
     * Closes the item actions sheet, then shows the like, favourite and album options for itemId;
     * the album row only closes the sheet and the tip row is hidden.
     */
    protected void showListTasteOptDialog(final String itemId) {
        hideItemActions();
        if (optTasteDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fav_like_dialog_box, null);
            optTasteDialogView = new TransparentDialog(context, view);
        }
        optTasteDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        TextView closeDialog = (TextView) optTasteDialogView.findViewById(R.id.closeDialog);
        closeDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
            }
        });

        LinearLayout likeItemBox = (LinearLayout) optTasteDialogView.findViewById(R.id.likeItemBox);
        final TextView likeItem = (TextView) optTasteDialogView.findViewById(R.id.likeItem);
        likeItemBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
                likeListTasteItem(itemId);
            }
        });

        LinearLayout favItemBox = (LinearLayout) optTasteDialogView.findViewById(R.id.favItemBox);
        final TextView favItem = (TextView) optTasteDialogView.findViewById(R.id.favItem);
        favItemBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
                favListTasteItem(itemId);
            }
        });

        LinearLayout addItemToAlbumBox = (LinearLayout) optTasteDialogView.findViewById(R.id.addItemToAlbumBox);
        final TextView addItemToAlbum = (TextView) optTasteDialogView.findViewById(R.id.addItemToAlbum);
        // The album row is always shown on open.
        addItemToAlbumBox.setVisibility(View.VISIBLE);
        addItemToAlbumBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
            }
        });

        LinearLayout tipItemBox = (LinearLayout) optTasteDialogView.findViewById(R.id.tipItemBox);
        tipItemBox.setVisibility(View.GONE);
        tipItemBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        optTasteDialogView.show();
    }

    /*
     * @type: 0 mine; 1 my joined
     */
    protected void pickAGroup(int type) {
        // Fetches a list only while its cache is null; after the first successful load the cached
        // array is shown.
        if (type == 0) {
            if (myGroups == null) {
                pullMyGroups(type);
            } else {
                showMyGroupsDialogView(type);
            }
        } else if (type == 1) {
            if (myGroupsJoined == null) {
                pullMyGroups(type);
            } else {
                showMyGroupsDialogView(type);
            }
        }
    }

    /**
     * Reused group sheet whose two tabs switch between own (tag 0) and joined (tag 1) groups. Each
     * row shows the group icon and name, and tapping a row opens the share message sheet for that
     * group.
     */
    protected void showMyGroupsDialogView(final int type) {
        try {
            if (myGroupsDialogView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.popup_group_share_box, null);
                myGroupsDialogView = new TransparentDialog(context, view);
            } else {
                myGroupsDialogView.dismiss();
            }
            myGroupsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
            try {
                final TextView myGroupsTabView = (TextView) myGroupsDialogView.findViewById(R.id.myGroupsTab);
                final TextView myGroupsJoinedTabView = (TextView) myGroupsDialogView.findViewById(R.id.myGroupsJoinedTab);
                myGroupsTabView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myGroupsTabView.setTextColor(getResources().getColor(R.color.app_color));
                        myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
                        myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.light_black));
                        myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
                        // The tab's tag, read as an int, selects which list pickAGroup shows.
                        pickAGroup(Utils.toIntValue(myGroupsTabView.getTag()));
                    }
                });
                myGroupsJoinedTabView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myGroupsTabView.setTextColor(getResources().getColor(R.color.light_black));
                        myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
                        myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.app_color));
                        myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
                        pickAGroup(Utils.toIntValue(myGroupsJoinedTabView.getTag()));
                    }
                });
                ImageView closePopupView = (ImageView) myGroupsDialogView.findViewById(R.id.closePopup);
                closePopupView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myGroupsDialogView.dismiss();
                    }
                });
                LinearLayout itemsBox = (LinearLayout) myGroupsDialogView.findViewById(R.id.itemsBox);
                itemsBox.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(context);
                JSONArray values = null;
                // Any type other than 0 or 1 leaves values null; the loop then throws and the
                // catch prints it.
                if (type == 0) {
                    values = myGroups;
                } else if (type == 1) {
                    values = myGroupsJoined;
                }
                for (int i = 0; i < values.length(); i++) {
                    final JSONObject resultObjVal = values.getJSONObject(i);
                    final String itemName = resultObjVal.getString("name");
                    final String photoUrl = resultObjVal.getString("circle_icon");
                    LinearLayout itemBox = (LinearLayout) inflater.inflate(R.layout.circle_item_share, null);
                    OnClickListener itemOnClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myGroupsDialogView.dismiss();
                            showShareMessageDialogView(resultObjVal);
                        }
                    };
                    itemBox.setOnClickListener(itemOnClickListener);
                    itemBox.setTag(resultObjVal);

                    ImageView listCirclePhotoView = (ImageView) itemBox.findViewById(R.id.listCirclePhoto);
                    if (!Utils.isNullOrEmpty(photoUrl)) {
                        try {
                            Glide.with(context).load(photoUrl).into(listCirclePhotoView);
                        } catch (Exception e) {
                            // do nothing
                        }
                    } else {
                        listCirclePhotoView.setImageResource(R.drawable.default_group_icon);
                    }

                    TextView circleNameView = (TextView) itemBox.findViewById(R.id.circleName);
                    circleNameView.setText(itemName);

                    itemsBox.addView(itemBox, i);
                }

                myGroupsDialogView.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reused message sheet. Submit closes it and, for a logged-in user, posts the shared title
     * plus the optional message to the group with the static itemId and itemTypeShare.
     */
    protected void showShareMessageDialogView(final JSONObject groupObj) {
        try {
            if (shareMessageDialogView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.interaction_box, null);
                shareMessageDialogView = new TransparentDialog(context, view);
            } else {
                shareMessageDialogView.dismiss();
            }
            TextView popupTitleView = (TextView) shareMessageDialogView.findViewById(R.id.popupTitle);
            popupTitleView.setText(getString(R.string.share_to_group));
            TextView closePopupView = (TextView) shareMessageDialogView.findViewById(R.id.closePopup);
            closePopupView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareMessageDialogView.dismiss();
                }
            });
            final EditText msgInpView = (EditText) shareMessageDialogView.findViewById(R.id.msgInp);
            TextView submitInteractionBtn = (TextView) shareMessageDialogView.findViewById(R.id.submitInteractionBtn);
            submitInteractionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareMessageDialogView.dismiss();
                    final String msg = msgInpView.getText().toString();
                    String groupId = "";
                    try {
                        groupId = groupObj.getString("id");
                    } catch (Exception e) {

                    }
                    if (AppConst.userState.isLoggedIn()) {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            // Example: title "T" with message "hi" gives "T -- hi"; an empty
                            // message sends "T".
                            String content = Utils.isNullOrEmpty(msg) ? title : title + " -- " + msg;
                            params.put("detail", content);
                            params.put("circle_id", groupId);
                            params.put("item_id", itemId);
                            params.put("item_type", itemTypeShare);
                            postInteractionItemData(params);
                            msgInpView.setText("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        popupLoginWindow(null);
                    }
                }
            });
            shareMessageDialogView.getWindow().setWindowAnimations(R.style.share_animation);
            shareMessageDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles a like on a new thread; the reply's liked flag decides the toast.
     */
    protected void likeListTasteItem(final String itemId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", itemId + "");
                RequestWS request = new RequestWS();
                String msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/taste/liketaste");

                Message msg = new Message();
                MsgWrapper.wrap(msgJson, msg);

                likeListTasteItemHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * Toggles a favourite on a new thread; the reply's faved flag decides the toast.
     */
    protected void favListTasteItem(final String itemId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", itemId + "");
                RequestWS request = new RequestWS();
                String msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/taste/favtaste");

                Message msg = new Message();
                MsgWrapper.wrap(msgJson, msg);

                favListTasteItemHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * Requests the user's own (type 0) or joined (type 1) groups on a new thread, from offset 0 up
     * to LesConst.TOP_100 items, and posts to the matching handler.
     */
    protected void pullMyGroups(final int type) {
        Thread t = new Thread() {
            @Override
            public void run() {
                String msgJson = "";
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("s", "0");
                    params.put("l", LesConst.TOP_100 + "");
                    RequestWS request = new RequestWS();
                    if (type == 0) {
                        msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mycirclelist");
                    } else if (type == 1) {
                        msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mysubscribingcirclelist");
                    }
                    Message msg = new Message();
                    MsgWrapper.wrap(msgJson, msg);
                    if (type == 0) {
                        myGroupsHandler.sendMessage(msg);
                    } else if (type == 1) {
                        myGroupsJoinedHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    protected void initBanner() {

    }

    /**
     * Empty hooks that the picker and selection code calls after changing the shared category or
     * location fields; subclasses override the ones they display.
     */
    protected void setRadioCatData() {

    }

    protected void setProvinceData() {

    }

    protected void clearProvinceData() {

    }

    protected void setCityData() {

    }

    protected void clearCityData() {

    }

    protected void setCountyData() {

    }

    protected void clearCountyData() {

    }

    protected void clearAddressData() {

    }

    protected void setCatsData() {

    }

    protected void setCountryData() {

    }

    /**
     * Called by the add-delivery option with the order id.
     */
    protected void popupUpdateOrderDeliveryDialogView(String orderType) {

    }

    /**
     * Posts a group share on a new thread to the same interaction endpoint as direct messages.
     */
    private void postInteractionItemData(final Map<String, String> requestMap) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                RequestWS request = new RequestWS();
                String msgJsonStr = request.request(context, requestMap, LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
                Message msg = new Message();
                MsgWrapper.wrap(msgJsonStr, msg);
                postInteractionHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * Called by the pay panel when Alipay is not in QR-code mode.
     */
    protected void alipayClicked() {
        // do nothing
    }

    /**
     * Called by the pay panel when WeChat pay is not in QR-code mode.
     */
    protected void wechatpayClicked() {
        // do nothing
    }

    /**
     * Called after login, a country change and a language change.
     */
    protected void reloadPage() {
        // do nothing
    }

    /**
     * Called by updateOrderHandler with the new status and its display text as the third argument.
     */
    protected void updateOrderStatus(final String orderId, final String newStatus, final String review) {
        // do nothing
    }

    /**
     * Worker that sends a new offer and posts the wrapped reply to addOfferRespHandler; unset
     * fields go out as null values.
     */
    class AddOfferThread extends Thread {
        private String productId = null, offerType = null, offerValue = null, offerNote = null, postType = null,
                currentValue = null;

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setOfferType(String offerType) {
            this.offerType = offerType;
        }

        public void setOfferValue(String offerValue) {
            this.offerValue = offerValue;
        }

        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
        }

        public void setOfferNote(String offerNote) {
            this.offerNote = offerNote;
        }

        public void setPostType(String postType) {
            this.postType = postType;
        }

        @Override
        public void run() {
            // Keys expected by the add-offer endpoint; offer_price holds either the typed price or
            // the percentage, depending on offer_type.
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("product_id", this.productId);
            requestMap.put("offer_type", this.offerType);
            requestMap.put("offer_price", this.offerValue);
            requestMap.put("current_price", this.currentValue);
            requestMap.put("note", this.offerNote);
            requestMap.put("post_type", this.postType);

            Message msg = new Message();
            addOfferData(msg, requestMap);

            addOfferRespHandler.sendMessage(msg);
        }
    }

	/**
	 * Placeholder drawable sized to the screen width with a 3:4 height. It draws the launcher icon
	 * until ImageGetterAsyncTask swaps in the downloaded image and sets loaded.
	 */
	protected class URLDrawable extends BitmapDrawable {
		protected Drawable drawable;
		protected boolean loaded = false;

		@SuppressWarnings("deprecation")
		public URLDrawable(Context context) {
			this.setBounds(getDefaultImageBounds(context));
			Resources resources = context.getResources();
			drawable = resources.getDrawable(R.drawable.ic_launcher);
			drawable.setBounds(getDefaultImageBounds(context));
		}

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}

		public Rect getDefaultImageBounds(Context context) {
			@SuppressWarnings("deprecation")
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			// Example: a 1080-pixel-wide screen gives a 1080×810 box.
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		public Drawable getDrawable() {
			return drawable;
		}

		public boolean isLoaded() {
			return loaded;
		}
	}

	/**
	 * Html.ImageGetter that returns a URLDrawable placeholder at once and loads the real image in
	 * an AsyncTask, then asks the TextView to lay out again.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		/**
		 * The placeholder is returned straight away; the task fills it in later on the main
		 * thread.
		 */
		@Override
		public Drawable getDrawable(String source) {
			URLDrawable urlDrawable = new URLDrawable(context);
			ImageGetterAsyncTask imageGetterAsyncTask = new ImageGetterAsyncTask(
					urlDrawable);
			imageGetterAsyncTask.execute(source);
			return urlDrawable;
		}

		public Rect getDefaultImageBounds(Context context) {
			@SuppressWarnings("deprecation")
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			URLDrawable urlDrawable;

			public ImageGetterAsyncTask(URLDrawable drawable) {
				this.urlDrawable = drawable;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					// Only a successful load replaces the placeholder; a failure leaves the
					// launcher icon.
					urlDrawable.drawable = result;
					urlDrawable.loaded = true;
					URLImageGetter.this.textView.requestLayout();
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			/**
			 * Downloads the image and bounds it to fit the 3:4 screen box without enlarging it.
			 * Example: a 2160×1200 image in a 1080×810 box gives ratios 2.0 and 1.48, so it is
			 * bounded to 1080×600.
			 */
			public Drawable fetchDrawable(String url) {
				Drawable drawable = null;
				try {
					URL urlobj = new URL(url);
					Drawable d = Drawable.createFromResourceStream(
							URLImageGetter.this.context.getResources(),
							null, urlobj.openStream(), "", null);
					Bitmap bitmap = ImageUtil.drawableToBitmap(d);
					ActivityBase.this.maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					// Any download or decode error returns null, which onPostExecute ignores.
					return null;
				}
				Rect imageBounds = getDefaultImageBounds(URLImageGetter.this.context);
				int width = imageBounds.width();
				int height = imageBounds.height();
				double widthRatio = (double) drawable.getIntrinsicWidth()
						/ (double) width;
				double heightRatio = (double) drawable.getIntrinsicHeight()
						/ (double) height;
				// The larger ratio is used so both sides fit inside the box.
				double ratio = widthRatio > heightRatio ? widthRatio
						: heightRatio;
				// A ratio below 1 is raised to 1 so small images are not enlarged.
				if (ratio < 1)
					ratio = 1;
				drawable.setBounds(0, 0,
						(int) ((double) drawable.getIntrinsicWidth() / ratio),
						(int) ((double) drawable.getIntrinsicHeight() / ratio));
				return drawable;
			}
		}
	}

	/**
	 * Html.ImageGetter used to share an item with its picture: it returns null and, once the
	 * download finishes, calls shareTo with the item id, title and image.
	 */
	protected class ShareToImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;
		private String itemId;
		private String title;

		public ShareToImageGetter(Context context, TextView textView,
				String itemId, String title) {
			this.context = context;
			this.textView = textView;
			this.itemId = itemId;
			this.title = title;
		}

		/**
		 * The null return means any Html text that used this getter shows no image; the share is
		 * the only result.
		 */
		@Override
		public Drawable getDrawable(String source) {
			ImageGetterAsyncTask imageGetterAsyncTask = new ImageGetterAsyncTask();
			imageGetterAsyncTask.execute(source);
			return null;
		}

		public Rect getDefaultImageBounds(Context context) {
			@SuppressWarnings("deprecation")
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			@Override
			protected void onPostExecute(Drawable result) {
				// A failed download cancels the share without a message.
				if (result != null) {
					shareTo(itemId, title, result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			public Drawable fetchDrawable(String url) {
				Drawable drawable = null;
				try {
					URL urlobj = new URL(url);
					Drawable d = Drawable.createFromResourceStream(
							ShareToImageGetter.this.context.getResources(),
							null, urlobj.openStream(), "", null);
					Bitmap bitmap = ImageUtil.drawableToBitmap(d);
					ActivityBase.this.maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}
				Rect imageBounds = getDefaultImageBounds(ShareToImageGetter.this.context);
				int width = imageBounds.width();
				int height = imageBounds.height();
				double widthRatio = (double) drawable.getIntrinsicWidth()
						/ (double) width;
				double heightRatio = (double) drawable.getIntrinsicHeight()
						/ (double) height;
				double ratio = widthRatio > heightRatio ? widthRatio
						: heightRatio;
				if (ratio < 1)
					ratio = 1;
				drawable.setBounds(0, 0,
						(int) ((double) drawable.getIntrinsicWidth() / ratio),
						(int) ((double) drawable.getIntrinsicHeight() / ratio));
				return drawable;
			}
		}
	}

	/**
	 * 下载模块
	 */
	public class MyWebViewDownLoadListener implements DownloadListener {
		/**
		 * Hands every web download to the system as a VIEW intent for the URL; the user agent,
		 * disposition, MIME type and size are not used.
		 */
		@Override
		public void onDownloadStart(final String url, final String userAgent,
				final String contentDisposition, final String mimetype,
				final long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Keeps every link inside the same web view and adds the site root as Referer.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			// Returning true tells the web view the load was handled here.
			view.loadUrl(url, extraHeaders);
			return true;
		}
	}

	/**
	 * Link handler for the notice web view: every link gets the site root as Referer and goes
	 * through doSchemeJump, which keeps web pages in the view and sends app schemes to the system.
	 */
	class TheWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			if (url.contains("wx.tenpay.com")) {
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			} else {
				// isFirstLoad flips on the first link that does not match the host check; the
				// Referer value is the same on every path.
				if (!isFirstLoad) {
					extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
					isFirstLoad = true;
				} else {
					extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
				}
			}
			// Returning true after doSchemeJump stops the web view from loading the URL itself.
			doSchemeJump(url, extraHeaders);
			return true;
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);

		}

		@Override
		public void onReceivedSslError(final WebView view,
				final SslErrorHandler handler, final SslError error) {
			// the default handling cancels the load on a certificate error
			super.onReceivedSslError(view, handler, error);
		}
	}
}
