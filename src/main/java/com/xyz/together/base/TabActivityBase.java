/*
 * Base activity for the tab screens, holding the plumbing they share: bottom-sheet and full-screen
 * dialogs, item, offer, check and order actions, Alipay payment, app self-update, WebView setup,
 * category and location pickers, and sharing. Nearly every action takes the same path. A click
 * listener reads the data a popup stored on the view's tag, a worker thread calls a RequestWS or
 * endpoint class, MsgWrapper.wrap fills a Message, and a Handler built in onCreate reacts to it,
 * so those calls need onCreate to have run first. Static fields carry order-update markers and the
 * payment retry count across instances. Empty protected hooks such as reloadPage and setCatsData
 * let subclasses react to results. Small text files written through Utils hold the saved
 * credentials, the update-postpone time and the chosen country and language.
 */
package com.xyz.together.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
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
 * Shared base for tab screens: holds the dialogs they pop up and one click listener that routes
 * every tagged button by view id to the matching action.
 *
 * Base for tab screens that share a product to WeChat, Weibo, QQ, groups, email or the clipboard,
 * and that host the interaction and country-picker popups. The share content lives in static
 * fields, so every instance shares whatever was set last.
 *
 * 所有以Tab结构为主的Activity继承该基类
 *
 * Base for tab screens that show bottom-sheet style dialogs for offers and checks. The three
 * dialogs are created on first use and then reused, so the layout is chosen only once per
 * activity.
 */
public class TabActivityBase extends TabActivity {
	/**
	 * The activity itself, kept under a field name so anonymous listeners, threads and inner
	 * classes can pass it wherever a Context is needed; it is the same object as
	 * TabActivityBase.this.
	 */
	private final Context context = this;

	/**
	 * Row containers that topProHandler, hotProHandler, delProHandler, replyProHandler,
	 * offshelfProHandler and likeProHandler scan after a response. Each handler collects only the
	 * non-null ones and matches child rows whose tag equals the item id from the reply, so rows
	 * must be LinearLayouts tagged with the id string.
	 */
	protected LinearLayout resultListBoxView;
	protected LinearLayout resultListBox1View;
	protected LinearLayout resultListBox2View;
	/**
	 * Grid views that favProHandler scans for a row whose tag equals the returned sh_id; any of
	 * the four may stay null and is then skipped.
	 */
	protected GridView brandResultListView;
	protected GridView dataResultListView;
	protected GridView nearbyResultListView;
	protected GridView recommendResultListView;
	protected LinearLayout middleAdResultsBoxView;
	protected FrameLayout bannerContainerBoxView;
	protected RelativeLayout bannerContainerView;

	protected ImageView catsBtnView;
	protected ImageView homeBtnView;
	protected ImageView meBtnView;
	protected ImageView msgBtnView;
	protected ImageView myContactsBtnView;
	protected ImageView shutAdsBtnView;
	/**
	 * Badge views that msgHandler reveals when the unread count from /profile/newmsgcount is above
	 * zero; both may be null on screens that lack them.
	 */
	protected TextView discoveryCountView;
	protected TextView newMsgCountView;
	/**
	 * Labels written by the language and country pickers. fillLanguageText and fillCountryText
	 * call setText on them directly, so a screen that uses those methods must assign the matching
	 * view first, or the catch only logs the failure.
	 */
	protected TextView languageTextView;
	protected TextView locTextView;
	/**
	 * 评论框
	 */
	protected EditText commonInpView;

	/**
	 * 确认对话框
	 */
	protected CommonDialog confirmDialogView;
	/**
	 * Created on the first confirmUpdateOrder call and reused; its buttons get a fresh listener
	 * each time, so the latest order id and status are the ones submitted.
	 */
	private CommonDialog confirmUpdateOrderDialogView;
	private CommonDialog addedToCartDialog;
	/**
	 * Built once by popupComfirmDialog; its confirm button carries the item id that the delConfirm
	 * branch passes to delPro.
	 */
	private CommonDialog delComfirmDialogView;
	protected CommonDialog exitDialogView;
	/**
	 * Built once by popupFlagDialog; its report options get a new listener on each call, so they
	 * report the latest product id.
	 */
	private CommonDialog flagDialogView;
	/**
	 * Rebuilt on every long press by popupItemLongPressedDialog; longPressedItemListener reads the
	 * title and the picture tag back from it.
	 */
	private CommonDialog itemLongPressedDialogView;
	/**
	 * Created on the first popupJoinMemberComfirmDialog call and reused; its confirm button leads
	 * to OpenMembershipActivity.
	 */
	CommonDialog joinMemberComfirmDialogView;
	/**
	 * 登录对话框
	 */
	protected CommonDialog loginDialogView;
  protected CommonDialog privacyConfirmDialogView; ///隐私权限弹出框
	/**
	 * 评论对话框
	 */
	private CommonDialog proCommentDialogView;
	/**
	 * Created by the first showUpdataDialog call and reused; the actCancel branch of
	 * rootActivityListener cancels it and stores the postpone time.
	 */
	protected CommonDialog versionUdpDialogView;

	/**
	 * Built the first time the WeChat button is tapped with the client installed, then reused; its
	 * two actions call wechatShare with 0 or 1.
	 */
	protected CommonDialog shareToWeixinDialogView;

	/**
	 * Created once by popupItemCheckDialog; the submit-check branch reads msgInp from it and
	 * refuses an empty reason.
	 */
	protected TransparentDialog itemCheckDialogView;
	/**
	 * Created once by popupOfferOptDialog; its seller or buyer layout comes from the role of the
	 * first offer shown.
	 */
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog checkOptDialogView;
	// The check & review dialog
	protected TransparentDialog checkReviewOptDialogView;
	/**
	 * Created once by popupHotItemComfirmDialog; the hot_opt branches read the item id back from
	 * its closePopupItemHotWrapper tag.
	 */
	private TransparentDialog hotItemComfirmDialogView;
	/**
	 * Created once by popupItemOfferDialog; the submit-offer branch reads msgInp from it and, in
	 * price mode, offerInp.
	 */
	protected TransparentDialog itemOfferDialogView;
	/**
	 * Product action sheet created once by popupItemOptDialog; several branches cancel it before
	 * opening the next popup.
	 */
	protected TransparentDialog itemOptDialogView = null;
	// The more operations
	protected TransparentDialog moreOptsDialogView;
	// Popup window - select category
	protected TransparentDialog popupCatListDialogView;
	// Popup window - select location
	protected TransparentDialog popupLocListDialogView;
	// Popup window - select radio category
	protected TransparentDialog popupRadioCatListDialogView;
	/**
	 * Created once by popupProductCreateOptDialog; productCreateOptActivityListener hides it
	 * before starting either create screen.
	 */
	protected TransparentDialog productCreateOptDialogView;
	/**
	 * Created once by popupTopItemComfirmDialog; the opt1 to opt4 branches read the item id back
	 * from its closePopupItemTopWrapper tag.
	 */
	private TransparentDialog topItemComfirmDialogView;

	/**
	 * Replaced with a new dialog on every popupPayWindow call; both payment rows cancel it after
	 * acting.
	 */
	protected FullScreenDialog payDialogView;
	// Popup window - screen photo panel
	protected FullScreenDialog screenPhotoDialogView;
	/**
	 * Rebuilt on every shareProduct call; the share buttons close it before starting their own
	 * flow.
	 */
	protected FullScreenDialog shareDialogView;

	// The dialog to show the loading message
	public Dialog loadingDialog;

	/**
	 * Handlers assigned in onCreate, which runs on the main thread. Worker threads send each of
	 * them the Message that MsgWrapper.wrap filled, and they treat msg.what equal to LesConst.YES
	 * as success.
	 */
	private Handler addCheckRespHandler;
	private Handler addCheckReviewRespHandler;
	private Handler addOfferRespHandler;
	private Handler alipayHandler;
	private Handler alipayRespHandler;
	private Handler alipaySignHandler;
	protected Handler delProHandler;
	protected Handler favListTasteItemHandler;
	protected Handler favProHandler;
	protected Handler guaranteeByBalanceHandler;
	protected Handler guaranteeOrderHandler;
	protected Handler hotProHandler;
	protected Handler likeListTasteItemHandler;
	protected Handler likeProHandler;
	private Handler lockOfferRespHandler;
	protected Handler loginHandler;
	protected Handler logoutHandler;
	protected Handler msgHandler;
	protected Handler myGroupsHandler;
	protected Handler myGroupsJoinedHandler;
	protected Handler offshelfProHandler;
	private Handler pickCountryHandler;
	private Handler pickLanguageHandler;
	protected Handler postInteractionHandler;
	private Handler postReportDataHandler;
	protected Handler replyProHandler;
	protected Handler silentLoginHandler;
	protected Handler topProHandler;
	private Handler updateCheckRespHandler;
	private Handler updateOfferRespHandler;
	// Receives the response of the order update request
	protected Handler updateOrderHandler;
	protected Handler versionUdpHandler;

	/**
	 * Set from the tag of the online or offline box in popupItemCheckDialog and sent as check_type
	 * by the submit-check branch; it becomes the online tag again each time that dialog opens.
	 */
	protected String checkType;
	/**
	 * Rating tag for a check review. popupCheckReviewOptDialog resets it to null, then sets it to
	 * the saved rating if there is one, and a tap on a rating box replaces it.
	 */
	protected String reviewType;
	/**
	 * 提示来源
	 */
	protected String from = null;

	/**
	 * WeChat API object shared by every instance. shareProduct asks it whether the client is
	 * installed and wechatShare sends requests through it, so it must be assigned before the share
	 * panel is used.
	 */
	protected static IWXAPI wxApi;

	protected QQAuth mQQAuth;

	private ProgressDialog mProgressDialog = null;// 进度条
	/**
	 * Weibo API object shared by every instance; setWebpageObj sends the message it builds through
	 * it.
	 */
	protected static IWBAPI mWBAPI;

	public static ProductEditState proEditStateSaved = null;
	public static TweetEditState tweetEditStateSaved = null;

	/**
	 * Evaluated once when the class loads, from the external storage root at that time.
	 */
	protected static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/digitchan/download/";

	/**
	 * Same values as the literal cases 1 and 2 that alipayHandler switches on.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Equal to the literal 10 that alipayRespHandler compares alipayRespCheckedTimes against.
	 */
	private static final int maxPayRespCheckTimes = 10;

	/**
	 * Filled by showUpdataDialog from the four parts of the remote version string: the version,
	 * the download URL, the HTML description and the postpone interval that the actCancel branch
	 * passes to Utils.dateAfter.
	 */
	private static int newAppVersionChkInterval;
	private static String newAppVersion = null;
	private static String newAppVersionUrl = null;
	private static String newVersionDesc = null;

	protected static int newOrderSaved = 0;
	/**
	 * This is static, so the payment check count is shared by all instances; each new payment's
	 * first scan resets it. The response handler below calls rescanAlipay() only while the count
	 * is below 10. After that it shows paying_failed instead.
	 */
	private static int alipayRespCheckedTimes = 0;
    /**
     * Static order-update markers, cleared in onCreate of every instance. The order listener sets
     * orderIdUpd and orderUpd before leaving for the pay window or an upload screen, and sets
     * orderUpdType to pay_accepted before asking to accept a transfer.
     */
    protected static String orderIdUpd = null;
	protected static String orderUpd = null;
	protected static String proIdUpd = null;
	protected static String proUpd = null;
	protected static String orderUpdType = null;

	/**
	 * Share modes. mShareType starts as SHARE_CLIENT and is static, so a change made on one screen
	 * is seen on all.
	 */
	protected static final int SHARE_CLIENT = 1;
	protected static final int SHARE_ALL_IN_ONE = 2;
	protected static final String KEY_SHARE_TYPE = "key_share_type";

	protected static int mShareType = SHARE_CLIENT;

    /**
     * Static share content read by shareProduct, wechatShare, getTextObj, setWebpageObj and
     * showShareMessageDialogView; itemId forms the product URL WEBSITE_ROOT + "products/" +
     * itemId.
     */
    protected static String itemId = "";
	// 分享的类型
	protected static String itemTypeShare = "";
	protected static String title = "";
	protected static String imageUrl = "";
	protected static String description = "";
	protected static String sharedProductId = "";
	
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	// 屏幕对象
	private DisplayMetrics dm;
	// 记录图片要进行的变换矩阵
	protected Matrix matrix = new Matrix();
	// 最小缩放比例
	private float minScaleR;

	// 异步加载网络图片
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    /**
     * Pool of five worker threads used by imageGetter, wechatShare and setWebpageObj; jobs beyond
     * five wait in its queue.
     */
    protected ExecutorService executorService = Executors.newFixedThreadPool(5);

	protected Map<String, String> params4Order = new HashMap<>();
	protected int pageSize = LesConst.TOP_20;

	/**
	 * Set by alipaySigned from the signing reply and read by scanAlipay on every status query, so
	 * it always names the latest payment.
	 */
	public String paymentId = "";
	/**
	 * Sent as the subject entry of the order info for Alipay signing.
	 */
	public String subject = "好搭人增值服务";
	/**
	 * Set from the confirm dialog's wrapper tag just before alipay(); after a confirmed payment it
	 * is passed to topPro or hotPro, and topProHandler looks for the row tagged with it.
	 */
	public String optId = null;// 操作的item id
	/**
	 * Tag of the chosen top or hot option. It is sent as pc for signing, and after payment a value
	 * starting with top calls topPro, one starting with hot calls hotPro, and any other value does
	 * nothing.
	 */
	public String optType = null;// 操作的类型
	/**
	 * Selected categories: catId holds ids joined by commas and catName the names joined by
	 * spaces, in the same order, as parseCatsData builds them; radioCatId and radioCatName hold
	 * the single choice made in pickRadioCatsData.
	 */
	protected String catId = null;
	protected String catName = null;
	protected String catInfoSet = null;
	protected String radioCatId = null;
	protected String radioCatName = null;
	/**
	 * Location picks per level, filled by parseLocsData and parsePickedLocData; an empty or
	 * unreadable list for a level sets that level's id and name to empty strings.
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
     * Dialog with the mydialog style and a transparent decor background; popupPayWindow,
     * popupScreenPhotoWindow and shareProduct set Gravity.FILL on its window right after creating
     * it.
     */
    protected class FullScreenDialog extends Dialog {

        public FullScreenDialog(Context context, View view) {
            super(context, R.style.mydialog);
            // set view
            setContentView(view);

            // set attributes
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.y = 0;
            lp.x = 0;
            setParams(lp);

            getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        }

        /**
         * Sizes the given params to the full screen width and to the screen height minus the top
         * of the visible display frame; a 1080 by 1920 screen whose frame starts at 60 pixels
         * gives 1080 by 1860.
         */
        private void setParams(ViewGroup.LayoutParams params) {
            DisplayMetrics dm = new DisplayMetrics();
            TabActivityBase.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Rect rect = new Rect();
            View view = getWindow().getDecorView(); // 获得decorView
            view.getWindowVisibleDisplayFrame(rect); // 获得状态栏高度

            params.height = dm.heightPixels - rect.top;
            params.width = dm.widthPixels;
        }

    }

	/**
	 * Bottom-sheet dialog: no title, transparent background, anchored at the bottom left, with its
	 * width set to the display width so it spans the screen.
	 */
	protected class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View layout) {
			super(context);
			// Must come before setContentView, because Android rejects window features requested
			// after content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(layout);
			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams params = window.getAttributes();
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			// A y offset of 0 keeps the sheet flush with the bottom edge under BOTTOM gravity.
			params.y = 0;
			// Adjust to full width.
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			params.width = displayMetrics.widthPixels;

			window.setAttributes(params);
		}
	}

	/**
	 * Html.ImageGetter that starts the load on executorService and then blocks the calling thread,
	 * polling an off-screen ImageView for the drawable. It waits up to 10 rounds of one second, so
	 * an image that never arrives holds the caller for about ten seconds before null is returned.
	 */
	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			final ImageView imageView = new ImageView(context);

			executorService.submit(new Runnable() {
				public void run() {
					try {
						asyncImageLoader.loadDrawable(source,
								new AsyncImageLoader.ImageCallback() {
									public void imageLoaded(
											Drawable comentsImgDrawable) {
										imageView
												.setImageDrawable(comentsImgDrawable);
									}
								});

					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			// Checks once per second, at most 10 times; the first non-null drawable ends the wait
			// early.
			for (int i = 0; i < 10; i++) {
				// wait until imageview get the drawable.
				drawable = imageView.getDrawable();
				if (drawable != null) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Bounds are set to the intrinsic size because Html needs non-empty bounds to lay the
			// image out; a null drawable is returned as it is.
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	};

	/**
	 * Shared click listener for list rows: a tap on the adder name opens that user's home page
	 * with the tag as user id, and a tap on the photo or info block opens the product whose JSON
	 * is the tag.
	 */
	protected View.OnClickListener commonActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.adderName == v.getId()) {
				String adder = (String) v.getTag();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", adder);
				Intent userIntent = new Intent(context, UserHomeActivity.class);

				userIntent.putExtras(bundle);
				startActivity(userIntent);

			} else if (R.id.itemPhoto == v.getId()
					|| R.id.itemInfoWrapper == v.getId()) {

				JSONObject item = (JSONObject) v.getTag();

				try {
					String itemId = item.getString("id");
					String type = "";
					if (item.has("product_type")) {
						type = item.getString("product_type");
					}
					// hasOldStepData is read with get, which throws for an absent key; the catch
					// below then logs and nothing opens, so row JSON must carry this key.
					int hasOldStepData = Utils.toIntValue(item
							.get("hasOldStepData"));
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);
					Intent intent;
					// Task products open TaskActivity when hasOldStepData is 1 and Task20Activity
					// otherwise; any other type opens ProductActivity. goToProduct makes the same
					// choice.
					if (AppConst.TASK.equalsIgnoreCase(type)) {
						if (hasOldStepData == 1) {
							intent = new Intent(context, TaskActivity.class);
							
						}else {
							intent = new Intent(context, Task20Activity.class);
						}

					} else {
						intent = new Intent(context, ProductActivity.class);
					}

					intent.putExtras(bundle);
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};
	/**
	 * Interaction sheet created once by showJsonItemInteractions; the submitInteractionBtn branch
	 * reads the message and the target user from it.
	 */
	TransparentDialog itemInteractionsDialogView = null;
	/**
	 * Switched by the tags of the byPrice and byPercent boxes; the submit-offer branch reads it to
	 * choose between the typed price and offerPercent.
	 */
	protected String offerType = "price";// price 或 percent
	/**
	 * Percent chosen in the offer dialog, replaced by the tag of the tapped percent view; it
	 * starts at 5.
	 */
	protected String offerPercent = "5";

	/**
	 * Main click router: each branch matches one view id and reads what the popup that bound it
	 * stored in the tag, a product JSONObject for item actions and an id string for most others.
	 * Actions that need a login send guests to popupLoginWindow.
	 */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Item option buttons carry the product JSON, which the option sheet then copies onto
			// each of its actions.
			if (R.id.itemOpt0 == v.getId() || R.id.itemOpt1 == v.getId()) {
				JSONObject itemData = (JSONObject) v.getTag();
				popupItemOptDialog(itemData);

			} else if (R.id.optOfferBox == v.getId()) {
				if (itemOptDialogView != null) {
					itemOptDialogView.cancel();
				}
				JSONObject itemData = (JSONObject) v.getTag();
				popupItemOfferDialog(itemData);

			} else if (R.id.privateSubmitOffer == v.getId() || R.id.publicSubmitOffer == v.getId()) {
				String msg = "";
				String offerValue = "";
				String postType = "private";

				if (R.id.privateSubmitOffer != v.getId()) {
					postType = "public";
				}
				if ("percent".equals(offerType)) {
					offerValue = offerPercent;
				}
				if (itemOfferDialogView != null) {
					EditText itOfferMsg = (EditText) itemOfferDialogView.findViewById(R.id.msgInp);
					msg = itOfferMsg.getText().toString().trim();
					if ("price".equals(offerType)) {
						EditText itOfferValue = (EditText) itemOfferDialogView.findViewById(R.id.offerInp);
						offerValue = itOfferValue.getText().toString().trim();
					}
				}
				try {
					JSONObject data = (JSONObject) v.getTag();
					AddOfferThread aot = new AddOfferThread();
					aot.setProductId(data.getString("id"));
					if (data.has("price")) {
						// The price field is itself a JSON string; its p entry is sent as
						// current_price.
						JSONObject price = new JSONObject(data.getString("price"));
						aot.setCurrentValue(price.getString("p"));
					}
					aot.setPostType(postType);
					aot.setOfferNote(msg);
					aot.setOfferType(offerType);
					aot.setOfferValue(offerValue);
					aot.start();
				} catch (Exception e) {
				}
				if (itemOfferDialogView != null) {
					itemOfferDialogView.cancel();
				}

			} else if (R.id.optCheckBox == v.getId()) {
				if (itemOptDialogView != null) {
					itemOptDialogView.cancel();
				}
				JSONObject itemData = (JSONObject) v.getTag();
				popupItemCheckDialog(itemData);

			} else if (R.id.privateSubmitCheck == v.getId() || R.id.publicSubmitCheck == v.getId()) {
				String postType = "private";
				String msg = "";

				if (R.id.privateSubmitCheck != v.getId()) {
					postType = "public";
				}
				if (itemCheckDialogView != null) {
					EditText itCheckMsg = (EditText) itemCheckDialogView.findViewById(R.id.msgInp);
					msg = itCheckMsg.getText().toString().trim();
				}
				// Returning here leaves the dialog open so a reason can still be typed.
				if (Utils.isNullOrEmpty(msg)) {
					Toast.makeText(TabActivityBase.this, getResources().getString(R.string.tell_check_reason), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject data = (JSONObject) v.getTag();
					AddCheckThread act = new AddCheckThread();
					act.setProductId(data.getString("id"));
					act.setPostType(postType);
					act.setCheckNote(msg);
					act.setCheckType(checkType);
					act.start();
				} catch (Exception e) {
				}
				if (itemCheckDialogView != null) {
					itemCheckDialogView.cancel();
				}

			} else if (R.id.optPostSimilarBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					JSONObject data = (JSONObject) v.getTag();
					if (data == null) {
						Toast.makeText(TabActivityBase.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						AppConst.proEditState.clear();
						String proType = data.getString("product_type");
						if (AppConst.TASK.equalsIgnoreCase(proType)) {
							AppConst.proEditState.setProductType(AppConst.TASK);
						}
						String cats = data.getString("cat_ids");
						String catsName = data.getString("cat");
						String tags = data.getString("tags");
						AppConst.proEditState.setCats(cats);
						AppConst.proEditState.setCatsName(catsName);
						AppConst.proEditState.setTags(tags);
						goToProductCreate(data);
					} catch (Exception e) {
					}

				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.optReportBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					if (itemOptDialogView != null) {
						itemOptDialogView.cancel();
					}
					try {
						JSONObject data = (JSONObject) v.getTag();
						String proId = data.getString("id");
						popupFlagDialog(proId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.offerOpt == v.getId()) {
				if (offerOptDialogView != null) {
					offerOptDialogView.cancel();
				}
				JSONObject itemData = (JSONObject) v.getTag();
				popupOfferOptDialog(itemData);

			} else if (R.id.checkOpt == v.getId()) {
				if (checkOptDialogView != null) {
					checkOptDialogView.cancel();
				}
				JSONObject itemData = (JSONObject) v.getTag();
				popupCheckOptDialog(itemData);

			} else if (R.id.optBuyBox == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				if (itemOptDialogView != null) {
					itemOptDialogView.cancel();
				}
				try {
					JSONObject data = (JSONObject) v.getTag();
					String id = data.getString("id");
					int onShelf = Utils.toIntValue(data.getString("on_shelf"));
					int inventory = Utils.toIntValue(data.getString("inventory"));
					String pType = data.getString("item_type");
					String proType = data.getString("product_type");
					int postTimeStatus = data.getInt("post_time_status");
					int beforeAfter = Utils.toIntValue(data.getString("before_after"));

					// An empty price string leaves the checkout price empty instead of being
					// parsed as JSON.
					String price = data.getString("price").trim();
					String setPraice = "";
					if (!Utils.isNullOrEmpty(price)) {
						JSONObject priceData = new JSONObject(price);
						setPraice = priceData.getString("p");
					}

					if (AppConst.TASK.equalsIgnoreCase(proType) && postTimeStatus == 0) {
						Toast.makeText(TabActivityBase.this, getString(R.string.info_expired), Toast.LENGTH_LONG).show();
						return;
					}

					if (onShelf == LesConst.ITEM_OFF) {
						Toast.makeText(TabActivityBase.this, getString(R.string.info_off_shelf), Toast.LENGTH_LONG).show();
						return;
					}

					if (inventory <= 0) {
						Toast.makeText(TabActivityBase.this, getString(R.string.inventory_tag0), Toast.LENGTH_LONG).show();
						return;
					}

					if ("auction".equals(pType)) {
						if (beforeAfter == 0) {
							Toast.makeText(TabActivityBase.this, getString(R.string.not_start), Toast.LENGTH_LONG).show();
							return;
						} else if (beforeAfter == 2) {
							Toast.makeText(TabActivityBase.this, getString(R.string.ended), Toast.LENGTH_LONG).show();
							return;
						}
					}

					Bundle bundle = new Bundle();
					bundle.putString("pro_id", id + "");
					bundle.putString("inventory", inventory + "");
					bundle.putString("quantity", 1 + "");
					bundle.putString("price", setPraice);
					Intent intent = new Intent(TabActivityBase.this, CheckOutActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (R.id.actCancel == v.getId()) {
				versionUdpDialogView.cancel();
				Date newAppChkD = Utils.dateAfter(new Date(), TabActivityBase.newAppVersionChkInterval);
				Utils.saveFile("appv.together.ini", newAppChkD.getTime() + "");

			} else if (R.id.actConfirm == v.getId()) {
				downloadNewApp(newAppVersionUrl);

			} else if (R.id.findPass == v.getId()) {
				Intent intent = new Intent(TabActivityBase.this, FindPassActivity.class);
				startActivity(intent);

			} else if (R.id.loginPopBtn == v.getId()) {
				popupLogin();

			} else if (R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(TabActivityBase.this, LoginOptionsActivity.class);
				startActivity(intent);

			} else if (R.id.closeLogPopupWrapper == v.getId()) {
				loginDialogView.cancel();

			} else if (R.id.confirmDialogBtn == v.getId()) {
				confirmDialogView.cancel();

			} else if (R.id.homeTab1 == v.getId()) {
				if (AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
					Bundle bundle = new Bundle();
					bundle.putString("app_loaded", LesConst.YES + "");
					Intent intent = new Intent(TabActivityBase.this, MainActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			} else if (R.id.homeTab2 == v.getId()) {
				if (AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
					Bundle bundle = new Bundle();
					bundle.putString("tab", "tab1");
					Intent intent = new Intent(TabActivityBase.this, TabMainActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			} else if (R.id.homeTab3 == v.getId()) {// 发布货物
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();// 初始化信息
					Intent intent = new Intent(TabActivityBase.this, AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.homeTab4 == v.getId()) {
				if (AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
					if (AppConst.userState.isLoggedIn()) {
						Intent intent = new Intent(TabActivityBase.this, MyNoticesActivity.class);
						startActivity(intent);
					} else {
						popupLoginWindow(null);
					}
				}

			} else if (R.id.homeTab5 == v.getId()) {
				if (AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
					if (AppConst.userState.isLoggedIn()) {
						Bundle bundle = new Bundle();
						bundle.putString("tab", "tab3");
						Intent intent = new Intent(TabActivityBase.this, TabMainActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						popupLoginWindow(null);
					}
				}

			} else if (R.id.closeBuyPopupWrapper == v.getId() || R.id.addedConfirm == v.getId()) {
				addedToCartDialog.cancel();

			} else if (R.id.itemOpt == v.getId()) {
				String optId = v.getTag().toString();
				showItemOptDialog(optId);

			} else if (R.id.delBtn == v.getId()) {
				hideItemOptDialog();
				String optId = v.getTag().toString();
				popupComfirmDialog(optId);

			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();

			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				String optId = v.getTag().toString();
				delPro(optId);

			} else if (R.id.topBtn == v.getId()) {
				String optId = v.getTag().toString();
				popupTopItemComfirmDialog(optId);

			} else if (R.id.closePopupItemTopWrapper == v.getId()) {
				topItemComfirmDialogView.cancel();

			} else if (R.id.opt1 == v.getId() || R.id.opt2 == v.getId() || R.id.opt3 == v.getId() || R.id.opt4 == v.getId()) {
				optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				optType = v.getTag().toString();
				topItemComfirmDialogView.cancel();
				alipay();

			} else if (R.id.closePopupItemHotWrapper == v.getId()) {
				hotItemComfirmDialogView.cancel();

			} else if (R.id.hot_opt1 == v.getId() || R.id.hot_opt2 == v.getId() || R.id.hot_opt3 == v.getId() || R.id.hot_opt4 == v.getId()) {
				optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
				optType = v.getTag().toString();
				hotItemComfirmDialogView.cancel();
				alipay();

			} else if (R.id.modBtn == v.getId()) {
				hideItemOptDialog();
				String proId = v.getTag().toString();
				AppConst.proEditState.clear();// 初始化存储的数据
				AppConst.proEditState.setProId(proId);
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId + "");
				Intent intent = new Intent(TabActivityBase.this, CompleteProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() || R.id.promotionItem == v.getId()) {
				// Product rows carry their JSON and open through goToProduct.
				JSONObject data = (JSONObject) v.getTag();
				goToProduct(data);

			} else if (R.id.itemBiz == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				// The tag must hold a user id and an encoded user name separated by a comma; the
				// name goes through Utils.decodeUTF8 and is trimmed before UserHomeActivity opens.
				String str = v.getTag().toString();
				String[] data = str.split(",");
				String userId = data[0];
				String userName = Utils.decodeUTF8(data[1]).trim();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				bundle.putString("user_name", userName);
				Intent intent = new Intent(TabActivityBase.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (R.id.replies == v.getId()) {
				// 给商品发布评论
				if (AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					popupProCommentDialog(proId);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.commentConfirm == v.getId()) {
				// The comment dialog closes before the login check, and the trimmed text is posted
				// for the id stored on the confirm button.
				proCommentDialogView.cancel();
				if (AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					EditText reply = (EditText) proCommentDialogView.findViewById(R.id.commentInp);
					String msg = reply.getText().toString().trim();
					postProReply(proId, msg);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.favs == v.getId()) {
				// 收藏商品
				if (AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.likes == v.getId()) {
				// 赞同商品
				if (AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					likePro(proId);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.shutAdsBtn == v.getId()) {
				// Removes the banner's child views and hides its frame; nothing in this class
				// restores them.
				bannerContainerView.removeAllViews();
				bannerContainerBoxView.setVisibility(View.GONE);

			} else if (R.id.submitInteractionBtn == v.getId()) {
				// Sends a direct message: an empty message stops with input_empty, otherwise the
				// id that showJsonItemInteractions put on the submit button's tag goes out as
				// notification_user_id with empty item fields. The input is cleared right away,
				// before the reply arrives.
				if (AppConst.userState.isLoggedIn()) {
					try {
						EditText msgInp = (EditText) itemInteractionsDialogView.findViewById(R.id.msgInp);
						String msg = msgInp.getText().toString().trim();
						if (Utils.isNullOrEmpty(msg)) {
							Toast.makeText(TabActivityBase.this, getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
							return;
						}

						TextView submitInteractionBtn = (TextView) itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
						String userId = (String) submitInteractionBtn.getTag();

						Map<String, String> form = new HashMap<String, String>();
						form.put("item_id", "");
						form.put("item_type", "");
						form.put("detail", msg);
						form.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
						form.put("notification_user_id", userId);
						postInteractionData(form);
						msgInp.setText("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.offerOpt == v.getId()) {
				JSONObject itemData = (JSONObject) v.getTag();
				if (AppConst.userState.isLoggedIn()) {
					try {
						popupItemOfferDialog(itemData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.checkOpt == v.getId()) {
				JSONObject itemData = (JSONObject) v.getTag();
				if (AppConst.userState.isLoggedIn()) {
					try {
						popupItemCheckDialog(itemData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}

			}
		}
	};

	/**
	 * One check request per thread: the setters must be called before start, then run posts the
	 * form through addCheckData and hands the wrapped reply to addCheckRespHandler.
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

		public void run() {
			Map<String, String> form = new HashMap<String, String>();
			form.put("product_id", productId);
			form.put("check_type", checkType);
			form.put("note", checkNote);
			form.put("post_type", postType);

			Message msg = new Message();
			addCheckData(msg, form);
			addCheckRespHandler.sendMessage(msg);
		}
	}
    /**
     * Modify and delete sheet for the user's own items, created once by showItemOptDialog.
     */
    TransparentDialog optDialogView = null;
    /**
     * Handles the options of the long-press dialog; every option dismisses the dialog first and
     * reads the item id from its own tag, which popupItemLongPressedDialog set.
     */
    protected View.OnClickListener longPressedItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Share the item
        	if(R.id.popupOpt0 == v.getId()){
				itemLongPressedDialogView.dismiss();
				TextView item = (TextView)itemLongPressedDialogView.findViewById(R.id.itemTitle);
				TextView picHolder = (TextView)itemLongPressedDialogView.findViewById(R.id.itemPic);
				String vString = (String)v.getTag();
				String pUrl = (String)picHolder.getTag();
                // Without a picture URL the app icon is shared at once; otherwise
                // ShareToImageGetter fetches the picture in the background and calls shareTo when
                // it has it.
                if(pUrl == null){
                    Drawable drawable = getResources().getDrawable(R.drawable.app_android);
                    shareTo(vString, "", drawable);
                } else {
                    new ShareToImageGetter(context, item, vString, item.getText().toString()).getDrawable(pUrl);
                }
			}
			// Copy the link
			else if(R.id.popupOpt1 == v.getId()){
				itemLongPressedDialogView.dismiss();
				String vString = (String)v.getTag();
				// The public link is WEBSITE_ROOT + "sh/" + id; the view-in-website and email
				// options below build the same form.
				vString = LesConst.WEBSITE_ROOT + "sh/"+vString;
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(vString);
				Toast.makeText(TabActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			}
			// fav a product
			else if(R.id.popupOpt2 == v.getId()){
				itemLongPressedDialogView.dismiss();
				// Favouriting needs a login; guests are sent to the login screen after the dialog
				// closes.
				if(AppConst.userState.isLoggedIn()){
	            	String vString = (String)v.getTag();
	            	favPro(vString);
				}
				else {
					popupLoginWindow(null);
				}
			}	
			// View in website
			else if(R.id.popupOpt3 == v.getId()){
				itemLongPressedDialogView.dismiss();
				String vString = (String)v.getTag();
				vString = LesConst.WEBSITE_ROOT + "sh/"+vString;
            	Uri uri = Uri.parse(vString);
            	Intent it = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(it);
			}
			// Flag a product
			else if(R.id.popupOpt4 == v.getId()){
				// Reporting from here opens FlagActivity with the item id and type LesConst.SH
				// rather than the in-app report sheet.
				itemLongPressedDialogView.dismiss();
				if(AppConst.userState.isLoggedIn()){
	            	String item_id = (String)v.getTag();
	                Bundle bundle = new Bundle();
	                bundle.putString("item_id", ""+item_id);
	                bundle.putString("type", LesConst.SH);
	                Intent mIntent = new Intent(TabActivityBase.this, FlagActivity.class);
	                mIntent.putExtras(bundle);
	                startActivity(mIntent);
				}
				else {
					popupLoginWindow(null);
				}
			}
			// Send by Email
			else if(R.id.popupOpt5 == v.getId()){
				// Email sharing passes the title shown in the dialog and the public link text to
				// WriteEmailActivity.
				itemLongPressedDialogView.dismiss();
				String vString = (String)v.getTag();
				TextView item = (TextView)itemLongPressedDialogView.findViewById(R.id.itemTitle);
                Bundle bundle = new Bundle();
                bundle.putString("title", (String)item.getText());
                bundle.putString("text", LesConst.WEBSITE_ROOT +"sh/"+vString);
                Intent intent = new Intent(TabActivityBase.this, WriteEmailActivity.class);
                intent.putExtras(bundle);
				TabActivityBase.this.startActivity(intent);
			}
        }
    };
    
    protected int mExtarFlag = 0x00; // QQ default flag value for sharing
    /**
     * 默认分享类型
     */
    protected int shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;
    /**
     * Must be assigned before doShareToQQ runs, since the share call goes through it.
     */
    protected QQShare mQQShare = null;
    String interactionMessageType = "msg";

    /**
     * Country picker sheet, created on first use and dismissed before each refill;
     * pickLanguageDialogView below works the same way.
     */
    TransparentDialog pickCountryDialogView = null;

    /**
     * Notice sheet and its WebView; loadUrl loads into webpageView, so showWebpageNoticeView must
     * have run first.
     */
    TransparentDialog webpageNoticeView = null;
    WebView webpageView = null;

    /**
     * Flipped to true by TheWebViewClient the first time it routes a URL that is not a tenpay one.
     */
    boolean isFirstLoad = false;
    TransparentDialog pickLanguageDialogView = null;

    /**
     * Rebuilt on every showOptOrderDialogView call, so each order starts from the layout's default
     * button visibility.
     */
    TransparentDialog  optOrderDialogView = null;
    /**
     * Order whose platform fee is being paid, and its initial payment id; initialPayId keeps the
     * previous order's value when the new order has no initial_pay_id.
     */
    protected String orderIdPaying = null;
    protected String initialPayId = "";

    /*
     * Order activity
     */
    protected View.OnClickListener orderOptActivityListener = new View.OnClickListener() {
        // Handles every option in the order sheet. showOptOrderDialogView puts the order JSON on
        // each option's tag, while list rows carry an ObjectHolder instead. Most branches hide the
        // sheet and then either open a screen or go through confirmUpdateOrder.
        @Override
        public void onClick(View v) {
            if (R.id.itemOpt == v.getId()) {
                JSONObject orderObj = (JSONObject)v.getTag();
                showOptOrderDialogView(orderObj);
            }
            else if(R.id.listOrderItemItem == v.getId()){
                try{
                    ObjectHolder holder = (ObjectHolder)v.getTag();
                    String pro_id = ""+holder.itemObj.get("id");
                    String pro_type = ""+holder.itemObj.get("item_type");
                    JSONObject orderObj = new JSONObject();
                    orderObj.put("id", pro_id);
                    orderObj.put("product_type", pro_type);
                    goToProduct(orderObj);
                } catch(Exception e){}
            }
            else if(R.id.orderCheckBtn == v.getId()){
                hideOptOrderDialogView();
                try{
                    JSONObject proObj = (JSONObject)v.getTag();
                    String pro_type = "";
                    if(proObj.has(AppConst.PRODUCT_TYPE)){
                        pro_type = proObj.getString(AppConst.PRODUCT_TYPE);
                    }
                    if(AppConst.TASK.equalsIgnoreCase(pro_type)){
                        String id = ""+proObj.get("id");
                        String product_id= ""+proObj.get("product_id");
                        Bundle bundle = new Bundle();
                        bundle.putString("order_id", ""+id);
                        bundle.putString("pro_id", product_id);
                        bundle.putString("target", AppConst.CHECK_ITEM);
                        Intent mIntent = new Intent(TabActivityBase.this, TaskActivity.class);
                        mIntent.putExtras(bundle);
                        startActivity(mIntent);
                    }
                } catch(Exception e){}
            }
            else if(R.id.orderPayBtn == v.getId()){
                hideOptOrderDialogView();
                try{
                    JSONObject proObj = (JSONObject)v.getTag();
                    String pro_type = "";
                    if(proObj.has(AppConst.PRODUCT_TYPE)){
                        pro_type = proObj.getString(AppConst.PRODUCT_TYPE);
                    }
                    int guaranteePayed = 0;
                    if(proObj.has("guaranteePayed")){
                        guaranteePayed = Utils.toIntValue(proObj.get("guaranteePayed"));
                    }
                    if(guaranteePayed == 0){
                        popupConfirmWindow(getResources().getString(R.string.wait_for_guarantee));
                        return;
                    }
                    String order_id = ""+proObj.get("id");
                    String order_amount = ""+proObj.get("total_amount");
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("amount", ""+order_amount);
                    bundle.putString("transaction", "pay");
                    Intent mIntent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                } catch(Exception e){}
            }
            else if(R.id.orderPayPlatFeeBtn == v.getId()) {// 支付平台服务费
                hideOptOrderDialogView();
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();

                    orderIdPaying = ""+orderObj.get("id");

                    if(orderObj.has("initial_pay_id")){
                        initialPayId = ""+orderObj.get("initial_pay_id");
                    }
                    orderIdUpd = orderIdPaying;
                    orderUpd = "plat_fee";
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("order_id", orderIdPaying);
                    dataObj.put("transaction", "plat_fee");
                    popupPayWindow(dataObj);
                } catch(Exception e){}
            }
            else if(R.id.orderPayPlatFeePayedBtn == v.getId()){// 上传付款凭证
                hideOptOrderDialogView();
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String order_id = ""+orderObj.get("id");
                    orderIdUpd = order_id;
                    orderUpd = "plat_fee";
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("upd_key", "plat_fee_payed_certification");
                    Intent mIntent = new Intent(TabActivityBase.this, PhotoUploadDirsActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                } catch(Exception e){}
            }
            else if(R.id.orderPayGuaranteeBtn == v.getId()) {// 支付担保金
                hideOptOrderDialogView();
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    int guaranteePayed  = 0;
                    if(orderObj.has("guaranteePayed")){
                        guaranteePayed = Utils.toIntValue(orderObj.get("guaranteePayed"));
                    }
                    if(guaranteePayed == 1){
                        popupConfirmWindow(getResources().getString(R.string.guarantee_payed));
                        return;
                    }
                    String order_id = ""+orderObj.get("id");
                    String order_amount = ""+orderObj.get("total_amount");
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("amount", ""+order_amount);
                    Intent mIntent = new Intent(TabActivityBase.this, AddGuaranteeActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                } catch(Exception e){}
            }
            else if(R.id.orderAcceptBtn == v.getId()) {// To Accept Order
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String status = ""+LesConst.ORDER_ACCEPTED;
                    String id = ""+orderObj.get("id");
                    String confirmTitle = getResources().getString(R.string.confirm_order_accepted);
                    String confirmTip = getResources().getString(R.string.confirm_order_accepted_tip);
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderDeliveredBtn == v.getId()) {// To 已发货 button
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String status = ""+LesConst.ORDER_DELIVERING;
                    String id = ""+orderObj.get("id");
                    String confirmTitle = getResources().getString(R.string.confirm_delivered);
                    String confirmTip = getResources().getString(R.string.confirm_delivered_tip);
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.addDeliveryBtn == v.getId()) {// To 添加物流单号 button
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String id = ""+orderObj.get("id");
                    popupUpdateOrderDeliveryDialogView(id);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()) {// To 收货 or 取消订单 button
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String pro_type = orderObj.getString("product_type");
                    String item_type = orderObj.getString("item_type");
                    String status = "";
                    String id = "";
                    String confirmTitle = "";
                    String confirmTip = "";
                    if(R.id.orderReceivedBtn == v.getId()) {
                        if(AppConst.TASK.equalsIgnoreCase(pro_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(item_type)){
                            status = ""+LesConst.ORDER_UNPAY;
                            confirmTitle = getResources().getString(R.string.confirm_task_received);
                        }
                        else {
                            status = ""+LesConst.ORDER_FINISHED;
                            confirmTitle = getResources().getString(R.string.confirm_received);
                        }
                        confirmTip = getResources().getString(R.string.confirm_received_tip);
                    }
                    else if(R.id.cancelOrderBtn == v.getId()) {
                        status = ""+LesConst.ORDER_CANCELED;
                        confirmTitle = getResources().getString(R.string.confirm_cancel);
                        confirmTip = getResources().getString(R.string.confirm_cancel_tip);
                    }
                    id = ""+orderObj.get("id");
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderPayedBtn == v.getId()){// 上传付款凭证
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String order_id = ""+orderObj.get("id");
                    orderIdUpd = order_id;
                    orderUpd = "payed_certification";
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("upd_key", "payed_certification");
                    Intent mIntent = new Intent(TabActivityBase.this, PhotoUploadDirsActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);

                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderPayAcceptedBtn == v.getId()){// 转账接受
                try{
                    orderUpdType = "pay_accepted";
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String pro_type = orderObj.getString("product_type");
                    String item_type = orderObj.getString("item_type");
                    String status = "";
                    String id = "";
                    String confirmTitle = "";
                    String confirmTip = "";
                    if(AppConst.TASK.equalsIgnoreCase(pro_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(item_type)){
                        status = ""+LesConst.ORDER_FINISHED;
                    }
                    else {
                        status = ""+LesConst.ORDER_PREPARING;
                    }
                    confirmTitle = getResources().getString(R.string.confirm_pay_accepted);
                    confirmTip = getResources().getString(R.string.confirm_pay_accepted_tip);

                    id = ""+orderObj.get("id");
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderTransferedBtn == v.getId()){// 上传转账凭证
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String order_id = ""+orderObj.get("id");
                    orderIdUpd = order_id;
                    orderUpd = "transfered_certification";
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("upd_key", "transfered_certification");
                    Intent mIntent = new Intent(TabActivityBase.this, PhotoUploadDirsActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);

                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
        }
    };

    /**
     * Handles the create-product choice sheet: both post options hide it, need a login, clear the
     * shared edit state and store the option's tag as product type. The default post then opens
     * AddProductActivity and the task post ProductTaskSetActivity.
     */
    protected View.OnClickListener productCreateOptActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(R.id.postDefault == v.getId()){
                hideProductCreateOptDialog();
                if(AppConst.userState.isLoggedIn()){
                    AppConst.proEditState.clear();
                    String product = (String)v.getTag();
                    AppConst.proEditState.setProductType(product);
                    Intent intent = new Intent(context, AddProductActivity.class);
                    startActivity(intent);
                }
                else {
                    popupLoginWindow(null);
                }
            }
            else if(R.id.postTask== v.getId()){
                hideProductCreateOptDialog();
                if(AppConst.userState.isLoggedIn()){
                    AppConst.proEditState.clear();
                    String product = (String)v.getTag();
                    AppConst.proEditState.setProductType(product);
                    Intent intent = new Intent(context, ProductTaskSetActivity.class);
                    startActivity(intent);
                }
                else {
                    popupLoginWindow(null);
                }
            }
            else if(R.id.closePopup == v.getId()){
                hideProductCreateOptDialog();
            }
        }
    };

  /**
   * Sheet of ListActivityBase's dialog type that hideItemActions cancels before the taste sheet
   * opens.
   */
  ListActivityBase.TransparentDialog itemActionsDialogView = null;

    TransparentDialog optTasteDialogView = null;
    /**
     * Cached group lists; once loaded, pickAGroup shows them without fetching again for the life
     * of this activity.
     */
    JSONArray myGroups = null;
    JSONArray myGroupsJoined = null;
  TransparentDialog myGroupsDialogView = null;
    TransparentDialog shareMessageDialogView = null;

    /**
     * Starts the package's launch activity when it is installed, else opens the URL with
     * ACTION_VIEW through goToTarget.
     */
    protected static void launchApp(Context context, String packageName, String url){
        if (isAppInstalled(context, packageName)) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            goToTarget(context, url);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which becomes false.
     */
    protected static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * When no app can view the URL, the ActivityNotFoundException is swallowed and nothing
     * happens.
     */
    protected static void goToTarget(Context context, String url){
        Uri uri = Uri.parse(url);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
        try{
            context.startActivity(mIntent);
        }catch(ActivityNotFoundException e){
            return;
        }
    }

	/**
	 * Restores a session from saved data: log_ui.together.ini holds the UTF-8-encoded name and
	 * password separated by LesConst.OBJECT_SP, and log_uid.together.ini a user id. It waits for
	 * RequestWS.request on the calling thread and passes the reply to silentLoginHandler. Nothing
	 * is sent while a login is in progress, nor when neither credentials nor a uid are saved.
	 */
	protected void silentLogin(){
		try {
			String logInfo = Utils.readTxtFile("log_ui.together.ini");
			String name = null;
			String pass = null;
			if(!Utils.isNullOrEmpty(logInfo)){
				// A file holding alice, the separator and pw123456 gives name alice and password
				// pw123456; a file with only a name leaves pass null, so only the uid branch below
				// can run.
				String[] userInfo = logInfo.split(LesConst.OBJECT_SP);
				name = Utils.decodeUTF8(userInfo[0]);
				if(userInfo.length > 1)
					pass = Utils.decodeUTF8(userInfo[1]);
			}
			
			String uid = Utils.readTxtFile("log_uid.together.ini");
			String url_app;
			// Full credentials: the name and password are sent, plus the uid when one is saved.
			if (Utils.isNullOrEmpty(name) == false
					&& Utils.isNullOrEmpty(pass) == false) {
				if (AppConst.userState.getIsLogining() == false)// 未登录
				{	
					Map<String, String> parmMap = new HashMap<String, String>();
					
					if (Utils.isNullOrEmpty(name) == false)
						parmMap.put("name", name);
					if (Utils.isNullOrEmpty(pass) == false)
						parmMap.put("pass", pass);
					if (Utils.isNullOrEmpty(uid) == false)
						parmMap.put("puid", uid);									
					
					url_app = LesConst.WEB_SERVICE_ROOT + "/app/slientlogin";
					RequestWS ws = new RequestWS();
					String resp = ws.request(context, parmMap, url_app);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					silentLoginHandler.sendMessage(msg);
				}
			} else {
				// No full credentials but a saved uid: the request goes out with whatever parts
				// exist, the puid at least.
				if ((Utils.isNullOrEmpty(uid) == false)
						&& (AppConst.userState
								.getIsLogining() == false)) // 非注册用户
				{
					Map<String, String> parmMap = new HashMap<String, String>();
					
					if (Utils.isNullOrEmpty(name) == false)
						parmMap.put("name", name);
					if (Utils.isNullOrEmpty(pass) == false)
						parmMap.put("pass", pass);
					if (Utils.isNullOrEmpty(uid) == false)
						parmMap.put("puid", uid);									
					
					url_app = LesConst.WEB_SERVICE_ROOT + "/app/slientlogin";
					RequestWS ws = new RequestWS();
					String resp = ws.request(context, parmMap, url_app);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					silentLoginHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns Build.VERSION.SDK_INT as the device's API level.
	 */
	protected int getPhoneAndroidSDK(){
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK_INT);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Installed version name, or null when the package lookup fails; isNewVersion and
	 * updateVersion compare it with the remote version.
	 */
	protected String getVersionName() {
		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(
					pkName, 0).versionName;
			return versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Downloads path into TogetherUdp.apk at the external storage root, reporting progress to pd,
	 * and returns null when external storage is not mounted. Only the connect timeout is set, at
	 * 5000 ms.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// The progress maximum is the Content-Length header, so the bar's scale is the file's
			// byte count.
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),
					"TogetherUdp.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// Reads up to 1024 bytes per pass and reports the running total; a 3000-byte file
			// gives progress 1024, then 2048, then 3000.
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}

	/**
	 * Accepts the downloaded APK only when its package name is this app's and its signatures equal
	 * the installed ones; Arrays.equals compares them element by element in order. Any exception,
	 * a null archive or an unsigned archive gives false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens the system installer for the APK with the package-archive MIME type.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From API 24 on a file Uri may not leave the app, so the app's FileProvider gives a content Uri.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// The authority must match a FileProvider the app declares; the read grant lets the
			// installer open the content URI.
			intent.setDataAndType(FileProvider.getUriForFile(this, "com.xyz.together.provider", file),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// Older releases receive a plain file URI built from the path.
			intent.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
		}
		startActivity(intent);
	}

	/**
	 * The remote string is split on LesConst.VALUE_SP and only its first part, the version, is
	 * compared. It returns true when that part differs from the installed version name, so an
	 * older remote version counts too, and either no postpone time is saved or the current time is
	 * past it. Installed 2.1, remote 2.2 and a saved time one hour ahead give false.
	 */
	protected boolean isNewVersion(String remoteVersion) {
		
		if(Utils.isNullOrEmpty(remoteVersion)) return false;
		String currVersion = getVersionName();
		String[] arrVerInfo = remoteVersion.split(LesConst.VALUE_SP);
		
		String updateCheckInfo = Utils.readTxtFile("appv.together.ini");
		if(!arrVerInfo[0].equals(currVersion)	
			&& ((Utils.isNullOrEmpty(updateCheckInfo))  || new Date()
					.getTime() > Utils.toLongValue(updateCheckInfo))){
				return true;
			}else{
				return false;
			}
		
	}
	
	/**
	 * Applies the same test as isNewVersion and shows the update dialog when it passes.
	 */
	protected void updateVersion(String remoteVersion) {

		if(Utils.isNullOrEmpty(remoteVersion)) return;
		String currVersion = getVersionName();
		String[] arrVerInfo = remoteVersion.split(LesConst.VALUE_SP);
		
		String updateCheckInfo = Utils.readTxtFile("appv.together.ini");
		if(!arrVerInfo[0].equals(currVersion)	
			&& ((Utils.isNullOrEmpty(updateCheckInfo))  || new Date()
					.getTime() > Utils.toLongValue(updateCheckInfo))){
			showUpdataDialog(remoteVersion);
		}
		
	}
	/**
	 * The version string needs at least four LesConst.VALUE_SP parts (version, URL, description,
	 * interval); fewer throw on the absent index. The values go into the static fields that the
	 * dialog buttons read.
	 */
	protected void showUpdataDialog(String versionInfo) {
		String[] arrVersion = versionInfo.split(LesConst.VALUE_SP);
		newAppVersion = arrVersion[0];
		newAppVersionUrl = arrVersion[1];
		newVersionDesc = arrVersion[2];
		newAppVersionChkInterval = Utils.toIntValue(arrVersion[3]);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		
		// A view is inflated on each call, but the dialog is built from the first one only; later
		// calls refill that first view through findViewById.
		if(versionUdpDialogView == null)
			versionUdpDialogView = new CommonDialog(this, dialogView);
		
		TextView pageTitle = (TextView) versionUdpDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText(getResources().getString(R.string.app_name) + newAppVersion  + "版本升级提示");	
		
		String htmlDesc = "<h5>新版本更新了：</h5>" + newVersionDesc ;
		TextView tipView = (TextView) versionUdpDialogView.findViewById(R.id.tipText);
		// The description is HTML, parsed with AppTagHandler for the tags Html does not handle
		// itself.
		tipView.setText(Html.fromHtml(htmlDesc, null, new AppTagHandler()));
		
		String cancelName_udp = getResources().getString(R.string.no_udp);
		TextView cancelButton = (TextView) versionUdpDialogView.findViewById(R.id.actCancel);
		cancelButton.setText(cancelName_udp);
		cancelButton.setOnClickListener(rootActivityListener);
		
		String confirmName_udp = getResources().getString(R.string.udp);
		TextView confirmButton = (TextView) versionUdpDialogView.findViewById(R.id.actConfirm);
		confirmButton.setText(confirmName_udp);
		confirmButton.setOnClickListener(rootActivityListener);
		
		versionUdpDialogView.show();
	}
	
	/**
	 * Shows a progress dialog that back can cancel, then on a background thread downloads, waits
	 * three seconds, checks the signature and starts the installer. Success sends LesConst.YES to
	 * versionUdpHandler, which finishes this activity; a signature mismatch deletes the file and,
	 * like any other exception, sends LesConst.NO, which shows UPDATE_FAILED.
	 */
	protected void downloadNewApp(String url) {
		final String apkPath = url;
		final ProgressDialog pd; // 进度条对话框

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(true);
		pd.show();

		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(apkPath, pd);
					sleep(3000);
					// A file signed differently is removed before it can reach the installer.
					if (file != null && !isSignedLikeThisApp(file)) {
						file.delete();
						throw new IOException("Package signature does not match");
					}
					TabActivityBase.this.installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
					Message msg = new Message();
					msg.what = LesConst.YES;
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
	 * Splits on LesConst.VALUE_SP and stores parts 0, 1 and 2 under WEIBO_TOKEN_URL, WEIBO_AK and
	 * WEIBO_AS in AppConst.KVS; with fewer than three parts the absent index throws after the
	 * earlier puts, and the catch only logs it.
	 */
	protected void storeWeiboApi(String weiboApi){
		try {
			String[] arrKV = weiboApi.split(LesConst.VALUE_SP);
			if(arrKV.length > 0){
				AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, arrKV[0]);
				AppConst.KVS.put(AppConst.WEIBO_AK, arrKV[1]);
				AppConst.KVS.put(AppConst.WEIBO_AS, arrKV[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as storeWeiboApi with two parts, stored under WEIXIN_AK and WEIXIN_AS.
	 */
	protected void storeWeixinApi(String weixinApi){
		try {
			String[] arrKV = weixinApi.split(LesConst.VALUE_SP);
			if(arrKV.length > 0){
				AppConst.KVS.put(AppConst.WEIXIN_AK, arrKV[0]);
				AppConst.KVS.put(AppConst.WEIXIN_AS, arrKV[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Configures a content WebView: overview mode with a wide viewport, JavaScript and DOM storage
	 * on, plugins on, no horizontal scroll bar, and MyWebChromeClient when no chrome client is
	 * given. It then injects ResizeImages, which caps every image at the screen width minus 20
	 * pixels; a 1080-pixel screen gives max-width:1060px.
	 */
	protected void initWebView(WebView webView, WebChromeClient webChromeClient, int screenWidth){
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);  
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebChromeClient(webChromeClient==null? new MyWebChromeClient(): webChromeClient);
		
		// Inject a script that limits image width to the screen width minus a margin
		String js0 = "javascript:(function(){"
				+ "var script = document.createElement('script');"
				+ "script.type = 'text/javascript';"
				+ "script.text = \"function ResizeImages() { "
				+ "var myimg;"
				+ "for(i=0;i <document.images.length;i++){"
				+ "myimg = document.images[i];"
				+ "myimg.setAttribute('style','max-width:"
				+ (screenWidth-20)
				+ "px;height:auto');}"
				+ "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
		// The first URL adds the script element defining ResizeImages to the head; the second
		// calls it.
		webView.loadUrl(js0);
		webView.loadUrl("javascript:ResizeImages()");
	
	}
	
    /**
     * Hides the video icon once loading reaches 100 and forwards progress to the window's progress
     * bar.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress == 100) {
                try {
                    // The WebView is expected two levels below a FrameLayout that holds
                    // videoIconBox; other layouts throw here and the catch logs it.
                    FrameLayout parent_1 = (FrameLayout) view.getParent().getParent();
                    parent_1.findViewById(R.id.videoIconBox).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The window progress scale runs from 0 to 10000, so a progress of 37 becomes 3700.
            setProgress(progress * 100);
            super.onProgressChanged(view, progress);
        }
    }
	
	/**
	 * Like initWebView, but with single-column layout, app cache, click and long-click enabled,
	 * visibility forced on and no chrome client set.
	 */
	protected void initCommonWebView(WebView webView, int screenWidth){
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		
		webView.setClickable(true);
		webView.setLongClickable(true);
		webView.setVisibility(View.VISIBLE);
		webView.setHorizontalScrollBarEnabled(false);
		
		// Inject a script that limits image width to the screen width minus a margin
		String js0 = "javascript:(function(){"
				+ "var script = document.createElement('script');"
				+ "script.type = 'text/javascript';"
				+ "script.text = \"function ResizeImages() { "
				+ "var myimg;"
				+ "for(i=0;i <document.images.length;i++){"
				+ "myimg = document.images[i];"
				+ "myimg.setAttribute('style','max-width:"
				+ (screenWidth-20)
				+ "px;height:auto');}"
				+ "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
		webView.loadUrl(js0);
		webView.loadUrl("javascript:ResizeImages()");
	}
	
	/**
	 * Names the file photo_ plus the time to the second and .png inside PictureUtil.getAlbumDir();
	 * two calls within one second give the same name, so the second write replaces the first file.
	 */
	protected File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "photo_" + timeStamp + ".png";
	    return new File(PictureUtil.getAlbumDir(), imageFileName); 
	}
	
	/**
	 * Order matters here: the display metrics and the static order markers are set first, then
	 * every handler is built, and msgHandler exists before MessageThread starts and sends to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		//getting screen info
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//initiates task state variables
		orderIdUpd = null;
		orderUpd = null;
		proIdUpd = null;
		proUpd = null;
		orderUpdType = null;
		
		//posting report data handler
		postReportDataHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(TabActivityBase.this, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					} else {
						Bundle reportDataBundle = msg.getData();
						String reportDataInvalidMsg = reportDataBundle.getString(LesConst.SUBMIT);
						Toast.makeText(TabActivityBase.this, reportDataInvalidMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//signing in handler
		loginHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {	        		
		        		Toast.makeText(TabActivityBase.this, "登录成功", Toast.LENGTH_SHORT).show();
		        		Bundle loginDataBundle = msg.getData();
						// A uid that is not a number becomes 0.
						long uid = Utils.toLongValue(loginDataBundle.getString("uid"), 0L);
		        		String uname = loginDataBundle.getString("uname");
						String uphoto = loginDataBundle.getString("uphoto");
						int hasuphoto = Utils.toIntValue(loginDataBundle.getString("hasuphoto"));
						String uphone = loginDataBundle.getString("uphone");	        		
		        		AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
		        		loginDialogView.cancel();
		        		
		        		silentLogin();
		        		
		        		//reloading the page
		        		reloadPage();
		        		
					} else {
						Bundle signInDataBundle = msg.getData();
						String signInErrmsg = signInDataBundle.getString(LesConst.SIGNIN);
						if (!Utils.isNullOrEmpty(signInErrmsg)){
			        		Toast.makeText(TabActivityBase.this, signInErrmsg, Toast.LENGTH_SHORT).show();
			       		 	}
					}
				} catch (Exception ex) {
					Toast.makeText(TabActivityBase.this, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//sign-out handler
		logoutHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {		
		        		AppConst.userState.setLoggedIn(false, 0L, "", "", LesConst.NO, "");
		        		
		        		Utils.saveFile("log_ui.together.ini", "");
		        		Utils.saveFile("log_uid.together.ini", "");
		        		
		        		Intent intent = new Intent(TabActivityBase.this, TabMainActivity.class);
		        		startActivity(intent);
					} else {
						Bundle logoutDataBundle = msg.getData();
						String errmsg_500 = logoutDataBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errmsg_500)){
			        		Toast.makeText(TabActivityBase.this, errmsg_500, Toast.LENGTH_SHORT).show();
			       		 	} else {
			       		 		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			       		 	}
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		        }
			}
		};
		
		//message handler
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
					if(resultCode == LesConst.YES) {
						String mc = data.getString("mc");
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
        		} catch (Exception ex) {
		    	}
			}
		};
		
		//version update checking handler
		versionUdpHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {
		        		finish();
					} else {
						Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//silent login handler
		silentLoginHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {
		        		Bundle silentLoginDataBundle = msg.getData();
		        		String resultStr = silentLoginDataBundle.getString("user");
		        		if (!Utils.isNullOrEmpty(resultStr)) {
		        			JSONObject user = new JSONObject(resultStr);
		        			long uid = Utils.toLongValue(user.getString("uid"), 0L);
			        		String uname = user.getString("uname");
							String uphoto = user.getString("uphoto");
							int hasuphoto = Utils.toIntValue(user.getString("hasuphoto"));
							String uphone = user.getString("uphone");	        		
			        		AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
		        		}
					}
				} catch (Exception ex) {}
			}
		};
		// Fetches the unread count once per activity creation.
		new MessageThread().start();

		//integrated payment ali pay trade search
    	alipayHandler = new MessageHandler() {
    		
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				switch (msg.what) {
    				case 1:
    					alipayRespCheckedTimes = 0;
    					scanAlipay();
    					break;
    				case 2:
    					Toast.makeText(TabActivityBase.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
    					break;
    				}
    			} catch (Exception ex) {}
    		}
    		
    	};
    	
    	// Ali Pay Signed
    	alipaySignHandler = new MessageHandler() {
    		
    		@Override
    		public void handleMessage(Message msg) {
    			try {
					int resultCode = msg.what;
					Bundle paymentTableBundle = msg.getData();
    				if(resultCode == LesConst.YES) {
    					alipaySigned(paymentTableBundle);
    				}
    				else {
    					Toast.makeText(TabActivityBase.this, "签名失败！", Toast.LENGTH_SHORT).show();
    				}
    			} catch (Exception ex) {}
    		}
    		
    	};   	
        
		//Ali Pay response handler
		alipayRespHandler = new MessageHandler() {
			
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle data = msg.getData();
				    if(resultCode == LesConst.YES) {
				    	String paymentList = data.getString("payment");
				    	if (Utils.isNullOrEmpty(paymentList)) {
				    		if(alipayRespCheckedTimes < 10) {                		
		                		rescanAlipay();
		                	}
		                	else {
		                		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
		                	}
				    	}
				    	else {
				    		String[] paymentParts = paymentList.split(LesConst.VALUE_SP);
				    		// When the second and fourth parts are equal, the paid service is
				    		// applied by optType prefix; otherwise a warning dialog appears whose
				    		// OK button finishes the activity.
				    		if (paymentParts[1].equals(paymentParts[3])) {
				    			if (optType.startsWith("top")) {
						    		topPro(optId, optType);
						    	}
						    	else if (optType.startsWith("hot")) {
						    		hotPro(optId, optType);
						    	}
				    		}
				    		else{
				    			AlertDialog dialog = new AlertDialog.Builder(TabActivityBase.this.context).setTitle("警告")
				    					.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
				    					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    						@Override
				    						public void onClick(DialogInterface dialog, int which) {
				    							finish();
				    							
				    						}
				    					}).show();
				    		}			    		
				    	}
				    }
				    else{
				    	if(alipayRespCheckedTimes < 10) {                		
	                		rescanAlipay();
	                	}
	                	else {
	                		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
	                	}
				    }
				} catch (Exception ex) {
					if(alipayRespCheckedTimes < 10) {                		
                		rescanAlipay();
                	}
                	else {
                		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                	}
				}
			}
		};
		
		//top product
		topProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.TOPPED), Toast.LENGTH_SHORT).show();
		        		
		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		// Stops at the first matching row in a box but still checks every box.
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout itemBox = (LinearLayout)dataBox.getChildAt(j);
				        		if (itemBox.getTag().equals(optId)) {
				            		TextView favTv = (TextView)itemBox.findViewById(R.id.topBtn);
				            		
				            		favTv.setText(getResources().getText(R.string.item_topped));
		        					break;
		        				}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		//hot product
		hotProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.HOTTED), Toast.LENGTH_SHORT).show();
		        		
		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout itemBox = (LinearLayout)dataBox.getChildAt(j);
				        		if (itemBox.getTag().equals(optId)) {
		        					break;
		        				}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//delete product
		delProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
		        		String deletedId = data.getString(LesConst.DATA_DELETED);

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)dataBox.getChildAt(j);
			        			if (shBox.getTag().equals(deletedId)) {
			        				dataBox.removeView(shBox);
			        				break;
			        			}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//reply product
		replyProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.REPLIED), Toast.LENGTH_SHORT).show();
		        		String shId = data.getString("sh_id");
		        		String replyCount = data.getString("reply_count");

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)dataBox.getChildAt(j);
			        			if (shBox.getTag().equals(shId)) {
			        				TextView replyTv = (TextView)shBox.findViewById(R.id.replies);
									replyTv.setText(getResources().getString(R.string.reply) + " (" + replyCount +")");
			        			}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
				
		//take off your products from the market
		offshelfProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
		        		String updatedId = data.getString(LesConst.DATA_UPDATED);
		        		int onshelf = Utils.toIntValue(data.getString(LesConst.ONSHELF), 0);

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)dataBox.getChildAt(j);
			        			if (shBox.getTag().equals(updatedId)) {
			        				TextView shTv = (TextView)shBox.findViewById(R.id.delBtn);
			        				if (onshelf  == 0) {
					        			shTv.setText(context.getResources().getString(R.string.onshelfItem));
			        				} else {
					        			shTv.setText(context.getResources().getString(R.string.offshelfItem));
			        				}
			        				break;
			        			}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//fav product
		favProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		String shId = data.getString("sh_id");
		        		String favCount = data.getString("fav_count");

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		
		        		List<GridView> dataBoxes1 = new ArrayList<GridView>();
		        		if (dataResultListView != null)
		        			dataBoxes1.add(dataResultListView);
		        		if (recommendResultListView != null)
		        			dataBoxes1.add(recommendResultListView);
		        		if (brandResultListView != null)
		        			dataBoxes1.add(brandResultListView);
		        		if (nearbyResultListView != null)
		        			dataBoxes1.add(nearbyResultListView);
		        		for (GridView gridBox : dataBoxes1) {
			        		int num = gridBox.getChildCount();
			        		for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)gridBox.getChildAt(j);
				        		if (shBox.getTag().equals(shId)) {
				        			TextView favTv = (TextView)shBox.findViewById(R.id.favs);
				        			favTv.setText(getResources().getString(R.string.fav) + " (" + favCount +")");
				        		}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//like product
		likeProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.LIKED), Toast.LENGTH_SHORT).show();
		        		String shId = data.getString("sh_id");
		        		String likeCount = data.getString("like_count");

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout linearBox : dataBoxes) {
			        		int num = linearBox.getChildCount();
			        		for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)linearBox.getChildAt(j);
				        		if (shBox.getTag().equals(shId)) {
				        			TextView likeTv = (TextView)shBox.findViewById(R.id.likes);
				            		likeTv.setText(getResources().getString(R.string.likes) + " (" + likeCount +")");
				        		}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//post interaction reply handler
        postInteractionHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
		        		if(itemInteractionsDialogView != null)
		        			itemInteractionsDialogView.cancel();
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}  			
			}
		};
		
		//PICK COUNTRY handler
		pickCountryHandler = new MessageHandler() {
			public void handleMessage(Message msg) { 
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle resultBundle = msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		String countries = resultBundle.getString("countries");
		        		showPickCountryDialogView(countries);
		        	}
		        	else
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//PICK LANGUAGE handler
		pickLanguageHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		String languages = data.getString(AppConst.RESULT_LIST);
		        		showPickLanguageDialogView(languages);
		        	}
		        	else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
				
		//UPDATE ORDER RESP HANDLER
		updateOrderHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
        		loadingDialog.cancel();
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		String orderId = data.getString("order_id");
		        		String productType = data.getString("product_type");
		        		String itemType = data.getString("item_type"); 					
		         		String orderStatus = data.getString("new_status");
		         		String orderStatusText = "";
		         		if(data.containsKey("new_status_text"))
		         			orderStatusText = data.getString("new_status_text");
		         		
		         		updateOrderStatus(orderId, orderStatus, orderStatusText);
		         		
		         		// After a transfer is accepted on an order that is neither task nor buy
		         		// type, the marker is consumed and StartTransactionActivity opens with
		         		// transaction deliver and the order amount.
		         		if("pay_accepted".equalsIgnoreCase(orderUpdType) && !AppConst.TASK.equalsIgnoreCase(productType) && !AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
		         			Toast.makeText(TabActivityBase.this, getResources().getString(R.string.digital_transaction_pay_appcepted), Toast.LENGTH_SHORT).show();
		         			orderUpdType = null;
		         			data.getString("adder_id");
		         			String totalFee = data.getString("order_amount");
		         			
		         			// Concatenation turns a null amount into the text null.
		         			totalFee = "" + totalFee;
		         			Bundle orderTransactionBundle = new Bundle();
		         			orderTransactionBundle.putString("order_id", orderId);
		         			orderTransactionBundle.putString("amount", totalFee);
		        			orderTransactionBundle.putString("transaction", "deliver");
		        			Intent intent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
		        			intent.putExtras(orderTransactionBundle);
		        			startActivity(intent);
		         		}
		         		else
		         			Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
		        		// A non-empty LOGGED_IN entry opens the login screen and ends the
		        		// handling; otherwise the ERROR_500 text or CONN_NOT_AVAILABLE is shown.
		        		if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
			   				popupLoginWindow(null);
			   				return;
			   			}
		        		String errmsg_500 = data.getString(LesConst.ERROR_500);
			       		if (!Utils.isNullOrEmpty(errmsg_500)){
		            		Toast.makeText(TabActivityBase.this, errmsg_500, Toast.LENGTH_SHORT).show();
		            		return;
		           		}
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//ADD OFFER RESP HANDLER
		addOfferRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//UPDATE OFFER RESP HANDLER
		updateOfferRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try { 
		        
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//LOCK OFFER RESP HANDLER
		lockOfferRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle resultBundle = msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.price_locked), Toast.LENGTH_SHORT).show(); 
		         		String prId = resultBundle.getString(AppConst.ITEM_ID);
					 	String productType = resultBundle.getString(AppConst.PRODUCT_TYPE);
		         		JSONObject productJsonObject = new JSONObject();
		         		productJsonObject.put("id", prId);
		         		productJsonObject.put("product_type", productType);
		         		goToProduct(productJsonObject);         		
		         		
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};		
		
		//ADD BID CHECK RESP HANDLER
		addCheckRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//UPDATE BID CHECK RESP HANDLER
		updateCheckRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try { 
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//ADD CHECK REVIEW RESP HANDLER
		addCheckReviewRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//Fav or unfav a taste item
		favListTasteItemHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		int faved = Utils.toIntValue(data.getString("faved"));
		        		if (faved == 1) {
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.faved), Toast.LENGTH_SHORT).show();
		        		}
		        		else{
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.unfaved), Toast.LENGTH_SHORT).show();
		        		}
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};	
		
		//Like or unlike a taste item
		likeListTasteItemHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		int liked = Utils.toIntValue(data.getString("liked"));
		        		if (liked == 1) {
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.liked), Toast.LENGTH_SHORT).show();
		        		}
		        		else{
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.unliked), Toast.LENGTH_SHORT).show();
		        		}
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//GET MY GROUPS HANDLER
		myGroupsHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;        	
		        	Bundle resultBundle = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		String groupList = resultBundle.getString(AppConst.RESULT_LIST);
		        		if (!Utils.isNullOrEmpty(groupList)) { 
			        		try{
			        			myGroups = new JSONArray(groupList);
			        			showMyGroupsDialogView(0);
			        		}
			        		catch(JSONException e){
			        			e.printStackTrace();
			        		}
			        	}      
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {}
			}
		};
		
		//GET MY GROUPS JOINED HANDLER
		myGroupsJoinedHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  
		        	int resultCode = msg.what;        	
		        	Bundle resultBundle = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		String groupList = resultBundle.getString(AppConst.RESULT_LIST);
		        		if (!Utils.isNullOrEmpty(groupList)) { 
			        		try{
			        			myGroupsJoined = new JSONArray(groupList);
			        			showMyGroupsDialogView(1);
			        		}
			        		catch(JSONException e){
			        			e.printStackTrace();
			        		}
			        	}      
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {}
			}
		};
	}	
	
    /**
     * One-shot thread: fetches the unread count and sends it to msgHandler.
     */
    class MessageThread extends Thread {

        public MessageThread() {
            super();
        }

        @Override
        public void run() {
            Message msg = new Message();
            pullMsgData(msg);
            msgHandler.sendMessage(msg);
        }
    }
	
    /**
     * Base for the handlers built in onCreate; with the no-argument constructor each instance is
     * tied to the looper of the thread that creates it, here the main thread.
     */
    protected static class MessageHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) { }
    }

	/**
	 * Closes this screen on return when the global exit flag is set, so every screen left in the
	 * back stack finishes as the user comes back to it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (AppConst.userState.isExit()) {
			finish();
		}
	}
	
	/**
	 * On an exception msg is left as it was and is still sent, so msgHandler sees no success code.
	 */
	private void pullMsgData(Message msg) {
		try {
			RequestWS ws = new RequestWS();
			String msgResp = ws.request(context, null, LesConst.WEB_SERVICE_ROOT + "/profile/newmsgcount");
			MsgWrapper.wrap(msgResp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries the payment status for paymentId on a new thread and passes the reply to
	 * alipayRespHandler.
	 */
	private void scanAlipay() {
		new Thread(){
			@Override
			public void run() {
				CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
				String resp = ws.request(context, paymentId);
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				alipayRespHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 稍等后再次查询支付结果
	 */
	private void rescanAlipay() {
		// The count rises at once on the calling thread, before the 500 ms delay, so the handler's
		// next check already sees the new value.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				scanAlipay();
			}
		}.start();
		alipayRespCheckedTimes++;
	}
	
	/**
	 * An empty optType means no top or hot option was chosen: a warning whose OK finishes the
	 * activity takes the place of the payment.
	 */
	private void alipay() {
		if (TextUtils.isEmpty(optType)) {
			new AlertDialog.Builder(this).setTitle("警告")
					.setMessage("需要配置交易类型")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		alipaySign(getAlipayOrderInfo());
	}
	
	/**
	 * Order info sent for signing: the fixed subject, and pc carrying the chosen option tag from
	 * optType.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("subject", subject);
		orderInfo.put("pc", optType);
		return orderInfo;
	}
	
	/**
	 * Asks the server to sign the order on a new thread; the reply goes to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread(){
			@Override
			public void run() {
				CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
				String signResp = ws.request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(signResp, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * paymentId is taken from the reply even when the reply is incomplete. With both order_info
	 * and payment_id present, PayTask.pay runs on a new thread with the signed string and sends
	 * its result as what 1 to alipayHandler; otherwise the signing-failed toast appears.
	 */
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		paymentId = data.getString("payment_id");
		if (!Utils.isNullOrEmpty(orderInfo) && !Utils.isNullOrEmpty(paymentId)) {
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(TabActivityBase.this);
					String result = alipay.pay(orderInfo, true);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					alipayHandler.sendMessage(msg);
				}
			};
			new Thread(payRunnable).start();
			return;
		}
		Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
	}
	
	private void hideItemOptDialog() {
		if (optDialogView != null) {
			optDialogView.cancel();
		}
	}
	
	/**
	 * Built once; each call retags modify and delete with the item id so they act on the latest
	 * item.
	 */
	private void showItemOptDialog(String itemInfo) {
		if (optDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View optsBox = inflater.inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, optsBox);
		}
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		RelativeLayout modBtn = (RelativeLayout)optDialogView.findViewById(R.id.modBtn);
		modBtn.setTag(itemInfo);
		modBtn.setOnClickListener(rootActivityListener);
		
		RelativeLayout delBtn = (RelativeLayout)optDialogView.findViewById(R.id.delBtn);
		delBtn.setTag(itemInfo);
		delBtn.setOnClickListener(rootActivityListener);
		
		ImageView closeBtn = (ImageView)optDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.cancel();
			}
		});
		
		optDialogView.show();
	}
	
	/**
	 * Shares text and an image through the system chooser. The text is shareText, a space and
	 * WEBSITE_ROOT + "tui/" + id, so shareText Lamp with id 88 ends in tui/88. The drawable is
	 * written as PNG, for which the quality argument has no effect, to a new album file attached
	 * as a file URI.
	 */
	private void shareTo(String shareId, String shareText, Drawable drawable) {
		String shareUrl = LesConst.WEBSITE_ROOT + "tui/" + shareId;
		String content = shareText + " " + shareUrl;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra("sms_body", content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", content);
		intent.setType("image/*");
		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] imageBytes = baos.toByteArray();
			File imageFile = createImageFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(imageBytes);
			fos.close();
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			startActivity(Intent.createChooser(intent, "分享到"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * the same to finish()
	 */
	public void back() {
		finish();
	}

	
	/**
	 * Opens LoginActivity.
	 */
	protected void loginWanted() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);		
	}
	
	/**
	 * Opens LoginActivity; every login-required branch in this class passes null.
	 */
	protected void popupLoginWindow(String info){		
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Logs in with the login dialog's fields. Only the password goes through
	 * Validator.validatePassword before the request. The encoded name and password are saved to
	 * log_ui.together.ini first, where silentLogin and addLoggedUser read them, then LoginWS runs
	 * on a new thread and loginHandler gets the reply. Nothing happens while a login is already in
	 * progress.
	 */
	protected void popupLogin(){
		if(AppConst.userState.getIsLogining())
			return;
		
		final EditText unInpView = (EditText)loginDialogView.findViewById(R.id.userNameInp);
		final String uname = unInpView.getText().toString().trim();
		
		EditText passInpView = (EditText)loginDialogView.findViewById(R.id.passInp);
		final String upass = passInpView.getText().toString().trim();
		
		boolean validPass = Validator.validatePassword(upass);//密码不小于6位
		Boolean valid = (validPass);
		
		if (!valid){				
			Toast.makeText(this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT).show();
			unInpView.requestFocus();
			return;
		}

		String userFile = "log_ui.together.ini";
		String userCont = Utils.encodeUTF8(uname) 
			+ LesConst.OBJECT_SP 
			+ Utils.encodeUTF8(upass);
		
		Utils.saveFile(userFile, userCont);
		
		try {
			new Thread(){
				@Override
				public void run() {
					LoginWS ws = new LoginWS();
					String resp = ws.request(uname, upass);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					loginHandler.sendMessage(msg);
				}
			}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Shows confirmDialogView, built from the first inflated box; its button is routed to
	 * rootActivityListener, whose confirmDialogBtn branch cancels it.
	 */
	protected void popupConfirmWindow(String text){
		LayoutInflater inflater = LayoutInflater.from(context);
		View confirmBox = inflater.inflate(R.layout.confirm_dialog, null);	

		TextView tipText = (TextView)confirmBox.findViewById(R.id.tipText);
		if(!Utils.isNullOrEmpty(text)){
			tipText.setText(text);
		}
		
		TextView confirmBtn = (TextView)confirmBox.findViewById(R.id.confirmDialogBtn);
		confirmBtn.setOnClickListener(rootActivityListener);  
		if(confirmDialogView == null){
			confirmDialogView = new CommonDialog(context, confirmBox);
		}
       confirmDialogView.show();
	}

	/**
	 * Sends an empty logout request on a new thread; logoutHandler clears the session on success.
	 */
	public void logout() {	
		try {
			new Thread(){
				@Override
				public void run() {
					Map<String, String> logoutParams = new HashMap<String, String>();
			        RequestWS ws = new RequestWS();			        
					String logoutResp = ws.request(context, logoutParams, LesConst.WEB_SERVICE_ROOT + "/app/logout");
					Message logoutMsg = new Message();
					MsgWrapper.wrap(logoutResp, logoutMsg);
					logoutHandler.sendMessage(logoutMsg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadImage(final ImageView imageView, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					// The callback turns the drawable into a bitmap and applies a corner radius of
					// 0, so corners stay square.
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						float round = 0;
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, round);
						imageView.setImageBitmap(bitmap);
					}
				});
		// loadDrawable returns a cached drawable when it has one; that is shown at once, otherwise
		// the callback fills the view later.
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadZoomedImage(final ImageView imageView, String imageUrl, final int zoomWidth, final int zoomHeight) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						// Scales the bitmap to zoomWidth by zoomHeight through
						// ImageUtil.zoomBitmap before the square-corner pass.
						bitmap = ImageUtil.zoomBitmap(bitmap, zoomWidth, zoomHeight);
						float round = 0;
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, round);
						imageView.setImageBitmap(bitmap);
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadGalleryImage(final ImageView imageView, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						imageView.setImageBitmap(bitmap);
						// Scales the image to fit the screen on the shared matrix, centres it and
						// applies the matrix; since the matrix is never reset, repeated loads
						// stack their transforms.
						maxZoom(bitmap);
						center(imageView, bitmap, true, true);
						imageView.setImageMatrix(matrix);
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	
	/**
	 * 加载本地图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadLocalGalleryImage(final ImageView imageView, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						imageView.setImageBitmap(bitmap);
						// Same steps as loadGalleryImage, for a local image path.
						maxZoom(bitmap);
						center(imageView, bitmap, true, true);
						imageView.setImageMatrix(matrix);						
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}
	
	public void loadBackgroundImage(final View content, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable bgDrawable) {
						// Sets the loaded drawable as the view's background.
						content.setBackgroundDrawable(bgDrawable);
					}
				});
		if (cacheImage != null) {
			content.setBackgroundDrawable(cacheImage);
		}
	}
	
	/**
	 * 将图片缩小至合适大小,使一边顶满屏幕
	 * 
	 * @param bitmap
	 */
	public void minZoom(Bitmap bitmap) {
		if(bitmap == null)
			return;
		
		// Ratio that makes one side fill the screen: min(screen width / bitmap width, screen
		// height / bitmap height). On a 1080 by 1920 screen a 2160 by 1000 bitmap gives min(0.5,
		// 1.92) = 0.5.
		minScaleR = Math.min(
				(float) dm.widthPixels / (float) bitmap.getWidth(),
				(float) dm.heightPixels / (float) bitmap.getHeight());
		// Only shrinks: a ratio of 1 or more leaves the matrix as it was, so small images keep
		// their size.
		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}

	/**
	 * 将图片缩放至合适大小,使一边紧贴屏幕边沿
	 * 
	 * @param bitmap
	 */
	public void maxZoom(Bitmap bitmap) {
		if(bitmap == null)
			return;
		
		minScaleR = Math.min(
				(float) dm.widthPixels / (float) bitmap.getWidth(),
				(float) dm.heightPixels / (float) bitmap.getHeight());
		// Unlike minZoom the scale is always applied, so a 540 by 960 bitmap on a 1080 by 1920
		// screen is doubled.
		matrix.postScale(minScaleR, minScaleR);
	}

	/**
	 * 在缩放时进行偏移调整,使图片缩放后居中显示
	 * 
	 * @param bitmap
	 */
	protected void center(ImageView imageView, Bitmap bitmap, boolean horizontal,
			boolean vertival) {
		if(bitmap == null)
			return;
		
		// Maps the bitmap's rectangle through a copy of the current matrix to see where it would
		// land, then adds only the translation needed.
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		if (vertival) {
			// 图片小于屏幕大小，则居中显示
			int screenHeight = dm.heightPixels;
			// Shorter than the screen: centre it, so a 1000-pixel-high image with top 0 on a 1920
			// screen moves down 460. Taller: close a gap at the top, or align the bottom with the
			// view's height.
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = imageView.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {			
			int screenWidth = dm.widthPixels;
			// Narrower than the screen: centre it; wider: close a gap at the left or the right
			// edge.
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		
		matrix.postTranslate(deltaX, deltaY);
	}
	
	
	/**
	 * 在缩放时进行偏移调整,使View缩放后居中显示
	 * 
	 * @param bitmap
	 */
	protected void center(View content, Bitmap bitmap, boolean horizontal,
			boolean vertival) {
		// Same as the ImageView overload, with the content view's height used to align the bottom.
		if(bitmap == null)
			return;
		
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		if (vertival) {
			// 图片小于屏幕大小，则居中显示
			int screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = content.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {			
			int screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		
		matrix.postTranslate(deltaX, deltaY);
	}
	
	/**
	 * Maps 1 to 4 to their visibility labels; any other value, 0 included, gives visible_0.
	 */
	protected String visibleText(int visible){
		String visibleText = getResources().getString(R.string.visible_0);
		if(visible == 1){
			visibleText = getResources().getString(R.string.visible_1);
		} else if (visible == 2){
			visibleText = getResources().getString(R.string.visible_2);
		} else if (visible == 3){
			visibleText = getResources().getString(R.string.visible_3);
		} else if (visible == 4){
			visibleText = getResources().getString(R.string.visible_4);
		}
		return visibleText;
	}
	
	/**
	 * Uses only the first LesConst.OBJECT_SP part as the index: 0 to 3 pick a label, and an empty
	 * string, a non-number or any other index give an empty string.
	 */
	protected String activityText(String aindex){
		String[] arr = null;
		if(!Utils.isNullOrEmpty(aindex)){
			arr = aindex.split(LesConst.OBJECT_SP);
		}
		
		int actIndex = -1;		
		if(arr != null && arr.length > 0){
			actIndex = Utils.toIntValue(arr[0]);
		}
		
		String actText = "";
		if(actIndex == 0){
			actText = getResources().getString(R.string.act_0);
		} else if(actIndex == 1){
			actText = getResources().getString(R.string.act_1);
		} else if(actIndex == 2){
			actText = getResources().getString(R.string.act_2);
		} else if(actIndex == 3){
			actText = getResources().getString(R.string.act_3);
		}
		return actText;
	}
	
	/**
	 * Ratings 1 to 5 pick a tip; any other value gives an empty string.
	 */
	protected String reviewTip(int rating){
		String ratingText = "";
		if(rating == 1){
			ratingText = getResources().getString(R.string.rating_1_tip);
		} else if(rating == 2){
			ratingText = getResources().getString(R.string.rating_2_tip);
		} else if(rating == 3){
			ratingText = getResources().getString(R.string.rating_3_tip);
		} else if(rating == 4){
			ratingText = getResources().getString(R.string.rating_4_tip);
		} else if(rating == 5){
			ratingText = getResources().getString(R.string.rating_5_tip);
		}
		return ratingText;
	}
	
	/**
	 * Always adds the user id as log_ui; the saved name and password are added as cookie_un and
	 * cookie_up only when both are non-empty.
	 */
	protected void addLoggedUser(Map<String, String> params){
		long uid = AppConst.userState.getUserId();
		params.put("log_ui",uid + "");
		
		String uname = "";
		String upass = "";
		
		String userStr = Utils.readTxtFile("log_ui.together.ini");
		if(!Utils.isNullOrEmpty(userStr)){
			String[] userArr = userStr.split(LesConst.OBJECT_SP);
			uname = Utils.decodeUTF8(userArr[0], "");
			if(userArr.length > 1){
				upass= Utils.decodeUTF8(userArr[1], "");
			}
		}
		
		if(!Utils.isNullOrEmpty(uname) && !Utils.isNullOrEmpty(upass)){
			params.put("cookie_un", uname);
			params.put("cookie_up", upass);
		}
	}
	
	/**
	 * Built once; each call clears the input and puts the product id on the confirm button.
	 */
	private void popupProCommentDialog(String proInfo){
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.pro_comment, null);	
		
		if(proCommentDialogView == null){
			proCommentDialogView = new CommonDialog(context, dialogView);
		}
				
		commonInpView = (EditText)proCommentDialogView.findViewById(R.id.commentInp);
		commonInpView.setText("");
		
		TextView confirmBtn = (TextView)proCommentDialogView.findViewById(R.id.commentConfirm);
		confirmBtn.setTag(proInfo);
		confirmBtn.setOnClickListener(rootActivityListener);
		
		proCommentDialogView.show();	
	}
	
	/**
	 * Posts the reply on a new thread; replyProHandler updates the count on the matching rows.
	 */
	public void postProReply(String proInfo, final String content){
		final String proId = proInfo;
		new Thread(){
			@Override
			public void run() {
				SubmitShCommentWS ws = new SubmitShCommentWS();
				String addResp = ws.request(context, proId, content);
				Message msg = new Message();
				MsgWrapper.wrap(addResp, msg);
				replyProHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Posts a favourite on a new thread; favProHandler updates the matching grid rows.
	 */
	public void favPro(String proInfo){
		final String proId = proInfo;
		new Thread(){
			@Override
			public void run() {
				Map<String, String> favParams = new HashMap<String, String>();
				favParams.put("item_id", ""+proId);
		        RequestWS ws = new RequestWS();			        
				String favResp = ws.request(context, favParams, LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
				Message favMsg = new Message();
				MsgWrapper.wrap(favResp, favMsg);
				favProHandler.sendMessage(favMsg);
			}
		}.start();
	}
	
	/**
	 * Posts a like on a new thread; likeProHandler updates the matching rows.
	 */
	public void likePro(String proInfo){
		final String proId = proInfo;
		new Thread(){
			@Override
			public void run() {
				Map<String, String> likeParams = new HashMap<String, String>();
				likeParams.put("item_id", ""+proId);
		        RequestWS ws = new RequestWS();			        
				String likeResp = ws.request(context, likeParams, LesConst.WEB_SERVICE_ROOT + "/app/like");
				Message likeMsg = new Message();
				MsgWrapper.wrap(likeResp, likeMsg);
				likeProHandler.sendMessage(likeMsg);
			}
		}.start();
	}
	
	/**
	 * Built once; each call retags the confirm button with the id, so the latest item is the one
	 * sent to delPro.
	 */
	private void popupComfirmDialog(String proInfo){
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.confirm_del, null);	
		
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(context, dialogView);
		}
				
		TextView titleText = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		titleText.setText(getResources().getString(R.string.update_sh_confirm));
		
		TextView cancelBtn = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(rootActivityListener);
		
		TextView confirmBtn = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setTag(proInfo);
		confirmBtn.setOnClickListener(rootActivityListener);
		
		delComfirmDialogView.show();	
	}
	
	// pop up top confirm box for the item
	protected void popupTopItemComfirmDialog(String itemId) {
		// A new view is inflated on every call, but only the first becomes the dialog; later calls
		// dismiss it and rebind its controls.
		View popupTopItemComfirmDialog = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);
		
		// first time configuration
		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new TransparentDialog(context, popupTopItemComfirmDialog);
		} else {
			topItemComfirmDialogView.dismiss();
		}
		topItemComfirmDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		LinearLayout closePopupItemTopWrapper = (LinearLayout)topItemComfirmDialogView
			.findViewById(R.id.closePopupItemTopWrapper);
		// The item id rides on the close wrapper's tag, where the opt1 to opt4 branches read it
		// back.
		closePopupItemTopWrapper.setTag(itemId);
		closePopupItemTopWrapper.setOnClickListener(rootActivityListener);
		
		LinearLayout opt1 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(rootActivityListener);
		LinearLayout opt2 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(rootActivityListener);
		LinearLayout opt3 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(rootActivityListener);
		LinearLayout opt4 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(rootActivityListener);
		
		topItemComfirmDialogView.show();
	}
	/**
	 * Sends the top request on a new thread; the days argument receives optType from the payment
	 * flow.
	 */
	public void topPro(final String itemId, final String days) {
		new Thread() {
			@Override
			public void run() {
				String data = new TopShWS().request(context, itemId, days);
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				topProHandler.sendMessage(msg);
			}
		}.start();
	}
	
	// pop up hot confirm box for the item
	protected void popupHotItemComfirmDialog(String itemId) {
		// Same pattern as popupTopItemComfirmDialog, for the hot options.
		View popupHotItemComfirmDialog = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);
		
		// first time configuration
		if (hotItemComfirmDialogView == null) {
			hotItemComfirmDialogView = new TransparentDialog(context, popupHotItemComfirmDialog);
		} else {
			hotItemComfirmDialogView.dismiss();
		}
		hotItemComfirmDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		LinearLayout closePopupItemHotWrapper = (LinearLayout)hotItemComfirmDialogView
			.findViewById(R.id.closePopupItemHotWrapper);
		closePopupItemHotWrapper.setTag(itemId);
		closePopupItemHotWrapper.setOnClickListener(rootActivityListener);
		
		LinearLayout hot_opt1 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		hot_opt1.setOnClickListener(rootActivityListener);
		LinearLayout hot_opt2 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		hot_opt2.setOnClickListener(rootActivityListener);
		LinearLayout hot_opt3 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		hot_opt3.setOnClickListener(rootActivityListener);
		LinearLayout hot_opt4 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		hot_opt4.setOnClickListener(rootActivityListener);
		
		hotItemComfirmDialogView.show();
	}
	/**
	 * Sends the hot request on a new thread; the days argument receives optType.
	 */
	public void hotPro(final String itemId, final String days) {
		new Thread() {
			@Override
			public void run() {
				String data = new HotShWS().request(context, itemId, days);
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				hotProHandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Asks the server to remove the item; delProHandler drops the row named in the reply.
	 */
	public void delPro(final String itemId) {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> reqParam = new HashMap<String, String>();
				reqParam.put("item_id", itemId + "");
				String data = new RequestWS().request(context, reqParam,
					LesConst.WEB_SERVICE_ROOT + "/profile/app/removeitem");
				
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				delProHandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Toggles the shelf state; offshelfProHandler relabels the row from the ONSHELF value in the
	 * reply.
	 */
	public void offshelfPro(final String itemId) {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> reqParam = new HashMap<String, String>();
				reqParam.put("item_id", itemId + "");
				String data = new RequestWS().request(context, reqParam,
					LesConst.WEB_SERVICE_ROOT + "/profile/app/onoffshelfitem");
				
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				offshelfProHandler.sendMessage(msg);
			}
		}.start();
		
	}
	
	/**
	 * Drops entries whose key, the part before the first LesConst.VALUE_SP, is listed in
	 * is.together.ini, split on LesConst.OBJECT_SP. With entries for keys a and b and a file
	 * listing b, only the a entry is kept; with no file the input comes back unchanged.
	 */
	protected String[] filterSkippedItems(String[] cplStyleEntries) {
		
		List<String> newEntries = new ArrayList<String>();
		String jsonData = Utils.readFile("is.together.ini");
		if (!Utils.isNullOrEmpty(jsonData)) {
			String[] skipArray = jsonData.split(LesConst.OBJECT_SP);
			for (String entry : cplStyleEntries) {
				String[] arr = entry.split(LesConst.VALUE_SP);
				String key = arr[0];
				boolean allow = true;
				for (String skipKey : skipArray) {
					if (skipKey.equals(key)) {
						allow = false;
						break;
					}
				}
				if (allow) {
					newEntries.add(entry);
				}
			}
			cplStyleEntries = new String[newEntries.size()];
			newEntries.toArray(cplStyleEntries);
		}
		return cplStyleEntries;
	}
	
	/**
	 * Builds a new pay dialog on each call. The method and URL per payment come from
	 * AppConst.userState.getPayInfoObj(), and the transaction, order id, pay key and amount from
	 * the argument. A QR_CODE method opens StartTransactionActivity with the pay URL; any other
	 * method calls the alipayClicked or wechatpayClicked hook.
	 */
	protected void popupPayWindow(JSONObject txDataObj) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View popup = inflater.inflate(R.layout.pay_options_panel, null);
		
		payDialogView = new FullScreenDialog(context, popup);
		payDialogView.getWindow().setGravity(Gravity.FILL);
		
		TextView closeBtn = (TextView)popup.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payDialogView.cancel();
			}
		});
		
		String alipayJsonStr, alipayMethod = null, alipayUrl = null;
		String wxPayJsonStr, wxMethod = null, wxUrl = null;
		String payMethods = null;
		String transaction = null;
		String order_id = null;
		String pay_key = null;
		String amount = null;
		
		try {
			JSONObject jsonObj = AppConst.userState.getPayInfoObj();
			if (jsonObj != null) {
				payMethods = jsonObj.getString("pay_methods");
				if (jsonObj.has("alipay")) {
					alipayJsonStr = jsonObj.getString("alipay");
					JSONObject alipayObj = new JSONObject(alipayJsonStr);
					alipayMethod = alipayObj.getString(AppConst.PAY_METHOD);
					alipayUrl = alipayObj.getString(AppConst.PAY_URL);
				}
				if (jsonObj.has("wechatpay")) {
					wxPayJsonStr = jsonObj.getString("wechatpay");
					JSONObject wechatObj = new JSONObject(wxPayJsonStr);
					wxMethod = wechatObj.getString(AppConst.PAY_METHOD);
					wxUrl = wechatObj.getString(AppConst.PAY_URL);
				}
			}
			
			if (txDataObj != null) {
				transaction = Utils.getSetInfo(txDataObj, "transaction");
				order_id = Utils.getSetInfo(txDataObj, "order_id");
				pay_key = Utils.getSetInfo(txDataObj, "pay_key");
				amount = Utils.getSetInfo(txDataObj, "amount");
			}
		} catch (Exception e1) {
		}
		
		final String wechatpayMethodFinal = wxMethod;
		final String wechatpayUrlFinal = wxUrl;
		final String alipayMethodFinal = alipayMethod;
		final String alipayUrlFinal = alipayUrl;
		
		RelativeLayout alipayLayout = (RelativeLayout)popup.findViewById(R.id.alipayWrapper);
		String payTypeAl = (String)alipayLayout.getTag();
		final Bundle extras = new Bundle();
		// One Bundle is shared by both rows' listeners; only non-empty values go in, and pay_url
		// is added at click time.
		if (!Utils.isNullOrEmpty(transaction)) {
			extras.putString("transaction", transaction);
		}
		if (!Utils.isNullOrEmpty(order_id)) {
			extras.putString("order_id", order_id);
		}
		if (!Utils.isNullOrEmpty(pay_key)) {
			extras.putString("pay_key", pay_key);
		}
		if (!Utils.isNullOrEmpty(amount)) {
			extras.putString("amount", amount);
		}
		
		alipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (AppConst.QR_CODE.equalsIgnoreCase(alipayMethodFinal)) {
					extras.putString("pay_url", alipayUrlFinal);
					Intent intent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
					intent.putExtras(extras);
					TabActivityBase.this.startActivity(intent);
				} else {
					alipayClicked();
				}
				payDialogView.cancel();
			}
		});
		
		// A row is shown only when its layout tag appears as one of the comma-separated
		// pay_methods.
		if (Utils.containsItems(payMethods, payTypeAl, ",")) {
			alipayLayout.setVisibility(View.VISIBLE);
		} else {
			alipayLayout.setVisibility(View.GONE);
		}
		
		RelativeLayout wechatpayLayout = (RelativeLayout)popup.findViewById(R.id.wechatWrapper);
		String payTypeWX = (String)wechatpayLayout.getTag();
		
		wechatpayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (AppConst.QR_CODE.equalsIgnoreCase(wechatpayMethodFinal)) {
					extras.putString("pay_url", wechatpayUrlFinal);
					Intent intent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
					intent.putExtras(extras);
					TabActivityBase.this.startActivity(intent);
				} else {
					wechatpayClicked();
				}
				payDialogView.cancel();
			}
		});
		
		if (Utils.containsItems(payMethods, payTypeWX, ",")) {
			wechatpayLayout.setVisibility(View.VISIBLE);
		} else {
			wechatpayLayout.setVisibility(View.GONE);
		}
		
		payDialogView.show();
	}
	
	/**
	 * Loading dialog with an animated image and the message; back can cancel it, a touch outside
	 * cannot.
	 */
	protected Dialog createLoadingDialog(Context context, String msg) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout)v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView)v.findViewById(R.id.loadingImg);
		TextView tipTextView = (TextView)v.findViewById(R.id.tipTextView);
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		
		tipTextView.setText(msg);
		
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		loadingDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		
		return loadingDialog;
		
	}
	
	protected void popupItemLongPressedDialog(String itemId, String title, String img) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemLongPressedDialog = inflater.inflate(R.layout.item_long_pressed, null);
		
		// Every option carries the item id; longPressedItemListener reads it, along with the
		// picture URL stored on itemPic's tag.
		LinearLayout popupOpt0 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt0);
		popupOpt0.setTag(itemId);
		popupOpt0.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt1 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt1);
		popupOpt1.setTag(itemId);
		popupOpt1.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt2 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt2);
		popupOpt2.setTag(itemId);
		popupOpt2.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt3 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt3);
		popupOpt3.setTag(itemId);
		popupOpt3.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt4 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt4);
		popupOpt4.setTag(itemId);
		popupOpt4.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt5 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt5);
		popupOpt5.setTag(itemId);
		popupOpt5.setOnClickListener(longPressedItemListener);
		
		TextView titleView = (TextView)itemLongPressedDialog.findViewById(R.id.itemTitle);
		titleView.setText(title);
		TextView picView = (TextView)itemLongPressedDialog.findViewById(R.id.itemPic);
		picView.setTag(img);
		
		// the dialog is built on the freshly inflated view so it shows this item
		itemLongPressedDialogView = new CommonDialog(context, itemLongPressedDialog);
		
		itemLongPressedDialogView.show();
		
	}
	
	/**
	 * Parses the JSON text and delegates; the second argument becomes preSelectedCats and the
	 * third the mode passed to Utils.filterModeCats.
	 */
	protected void parseCatsData(String jsonArrayData, String cat_id_3_selected, String cat_id_2_selected) {
		try {
			JSONArray jsonArray = new JSONArray(jsonArrayData);
			parseCatsData(jsonArray, cat_id_3_selected, cat_id_2_selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Multi-select category sheet: Utils.filterModeCats keeps the categories for mode, the list is
	 * rebuilt, and check marks follow preSelectedCats. A tap toggles that category in catId and
	 * catName, calls setCatsData and closes the sheet, so each opening changes one category. An
	 * empty filtered list shows nothing.
	 */
	protected void parseCatsData(JSONArray catsResult,String preSelectedCats,String mode) {
		JSONArray catsArr = new JSONArray();
		Utils.filterModeCats(catsResult,catsArr,mode);
		
		final LayoutInflater popupLayoutInflater = LayoutInflater.from(context);
		View catListBoxView = popupLayoutInflater.inflate(R.layout.popup_cat_list_box,null);
		if(popupCatListDialogView==null){
			popupCatListDialogView = new TransparentDialog(context,catListBoxView);
		}
		
		TextView popupTitle = (TextView)popupCatListDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText(getResources().getString(R.string.pick_cats));
		
		LinearLayout closePopupInnerWrapper = (LinearLayout)popupCatListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				popupCatListDialogView.cancel();
			}
		});
		
		LinearLayout popupList = (LinearLayout)popupCatListDialogView.findViewById(R.id.popupList);
		popupList.removeAllViews();
		
		JSONObject catObj = null;
		try {
			if(catsArr.length()>0) {
				for(int i=0;i<catsArr.length();i++){
					try {
						catObj = (JSONObject)catsArr.get(i);
						String curCatName = Utils.toStringValue(catObj.getString("name"),null);
						String curCatId = Utils.toStringValue(catObj.getLong("id"),null);
						if(curCatName!=null && curCatId!=null){
							View selectItem = popupLayoutInflater.inflate(R.layout.list_item_checkbox,null);
							selectItem.setTag(catObj);
							selectItem.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
										JSONObject catObj = (JSONObject)v.getTag();
										String clickCatId = Utils.toStringValue(catObj.getLong("id"),null);
										int clickCatMaxNum = 0;
										String clickCatName = Utils.toStringValue(catObj.getString("name"),"");
										boolean isCheck = false;
										// clickCatMaxNum counts the ids already chosen, and
										// isCheck tells whether the tapped id is among them.
										if(!Utils.isNullOrEmpty(catId)){
											String[] catIdArr = catId.split(",");
											clickCatMaxNum = catIdArr.length;
											for(String catIdObj:catIdArr){
												if(clickCatId.equals(catIdObj)){
													isCheck = true;
													break;
												}
											}
										}
										// Removal rebuilds both strings without the tapped entry:
										// catId 4,9 minus 9 becomes 4.
										if(isCheck){
											StringBuffer sb = new StringBuffer();
											StringBuffer sn = new StringBuffer();
											for(String cid:catId.split(",")){
												if(!clickCatId.equals(cid)){
													sb.append(",").append(cid);
												}
											}
											if(sb.length()>0){
												sb.deleteCharAt(0);
											}
											catId = sb.toString();
											for(String cname:catName.split(" ")){
												if(!clickCatName.equals(cname)){
													sn.append(" ").append(cname);
												}
											}
											if(sn.length()>0){
												sn.deleteCharAt(0);
											}
											catName = sn.toString();
										}else{
											// At most three categories: with three ids chosen, a
											// new one is refused with category_len_limit, its #
											// replaced by 3; with 4,9 chosen, tapping 12 gives
											// 4,9,12.
											int limitNum = 3;
											if(limitNum<=clickCatMaxNum){
												Toast.makeText(TabActivityBase.this,getResources().getString(R.string.category_len_limit).replace("#",limitNum+""),Toast.LENGTH_SHORT).show();
												return;
											}else{
												if (Utils.isNullOrEmpty(catId)){
													catId = clickCatId;
												}else{
													catId = catId + "," + clickCatId;
												}
												if (Utils.isNullOrEmpty(catName)){
													catName = clickCatName;
												}else{
													catName = catName + " " + clickCatName;
												}
											}
										}
										setCatsData();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									popupCatListDialogView.cancel();
								}
							});
							TextView optTxt = (TextView)selectItem.findViewById(R.id.optTxt);
							optTxt.setText(curCatName);
							ImageView goTo = (ImageView)selectItem.findViewById(R.id.goTo);
							boolean isCheckCat = false;
							if(!Utils.isNullOrEmpty(preSelectedCats)){
								String[] stringArr = preSelectedCats.split(",");
								for(String catid:stringArr){
									if(curCatId.equals(catid)){
										isCheckCat = true;
										break;
									}
								}
							}
							if(isCheckCat){
								optTxt.setTextColor(getResources().getColor(R.color.app_color));
								goTo.setImageResource(R.drawable.check_on);
							}else{
								optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
								goTo.setImageResource(R.drawable.check_off);
							}
							popupList.addView(selectItem);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				popupCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				popupCatListDialogView.show();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets catId and catName to the entry whose id equals setCatId, without showing anything or
	 * calling setCatsData; no match leaves both as they were.
	 */
	protected void parsePickedCatData(String catsResult,String setCatId) {
		if(Utils.isNullOrEmpty(catsResult)){
			return;
		}
		JSONArray catsArr = null;
		try {
			catsArr = new JSONArray(catsResult);
		} catch (JSONException e) {
			catsArr = null;
			e.printStackTrace();
		}
		JSONObject catObj = null;
		try {
			if(catsArr!=null && catsArr.length()>0) {
				for(int i=0;i<catsArr.length();i++){
					try {
						catObj = (JSONObject)catsArr.get(i);
						String curCatName = Utils.toStringValue(catObj.getString("name"),null);
						String curCatId = Utils.toStringValue(catObj.getLong("id"),null);
						if(curCatName!=null && curCatId!=null){
							if(curCatId.equals(setCatId)){
								catId = curCatId;
								catName = curCatName;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Single-choice category sheet: an empty input shows the empty sheet, and a tap stores the id
	 * and name in radioCatId and radioCatName, calls setRadioCatData and closes it. The check mark
	 * follows radioCatId.
	 */
	protected void pickRadioCatsData(String catsResult) {
		final LayoutInflater popupLayoutInflater = LayoutInflater.from(context);
		View catListBoxView = popupLayoutInflater.inflate(R.layout.popup_cat_list_box,null);
		if(popupRadioCatListDialogView==null){
			popupRadioCatListDialogView = new TransparentDialog(context,catListBoxView);
		}
		
		TextView popupTitle = (TextView)popupRadioCatListDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText(getResources().getString(R.string.pick_cats));
		
		LinearLayout closePopupInnerWrapper = (LinearLayout)popupRadioCatListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				popupRadioCatListDialogView.cancel();
			}
		});
		
		LinearLayout popupList = (LinearLayout)popupRadioCatListDialogView.findViewById(R.id.popupList);
		popupList.removeAllViews();
		
		if(Utils.isNullOrEmpty(catsResult)){
			popupRadioCatListDialogView.show();
			return;
		}
		
		JSONArray catsArr = null;
		try {
			catsArr = new JSONArray(catsResult);
		} catch (JSONException e) {
			catsArr = null;
			e.printStackTrace();
		}
		JSONObject catObj = null;
		try {
			if(catsArr!=null && catsArr.length()>0) {
				for(int i=0;i<catsArr.length();i++){
					try {
						catObj = (JSONObject)catsArr.get(i);
						String curCatName = Utils.toStringValue(catObj.getString("name"),null);
						String curCatId = Utils.toStringValue(catObj.getLong("id"),null);
						if(curCatName!=null && curCatId!=null){
							View selectItem = popupLayoutInflater.inflate(R.layout.list_item_box,null);
							selectItem.setTag(catObj);
							selectItem.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
										JSONObject catObj = (JSONObject)v.getTag();
										radioCatId = Utils.toStringValue(catObj.getLong("id"),null);
										radioCatName = Utils.toStringValue(catObj.getString("name"),"");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									setRadioCatData();
									popupRadioCatListDialogView.cancel();
								}
							});
							TextView optTxt = (TextView)selectItem.findViewById(R.id.optTxt);
							optTxt.setText(curCatName);
							ImageView goTo = (ImageView)selectItem.findViewById(R.id.goTo);
							if(curCatId.equals(radioCatId)){
								optTxt.setTextColor(getResources().getColor(R.color.app_color));
								goTo.setImageResource(R.drawable.yespicked);
							}else{
								optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
								goTo.setImageResource(R.drawable.nopicked);
							}
							popupList.addView(selectItem);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				popupRadioCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				popupRadioCatListDialogView.show();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Location sheet for target country, prov, city or county. Otherwise each entry is listed, and
	 * a tap stores the level, calls its set hook and calls the clear hook of every lower level, so
	 * picking a province clears city, county and address.
	 */
	protected void parseLocsData(final String target,String jsonData,final String setLocId) {
		final LayoutInflater popupLayoutInflater = LayoutInflater.from(context);
		View locListBoxView = popupLayoutInflater.inflate(R.layout.popup_cat_list_box,null);
		
		if(popupLocListDialogView==null){
			popupLocListDialogView = new TransparentDialog(context,locListBoxView);
		}
		
		TextView popupTitle = (TextView)popupLocListDialogView.findViewById(R.id.popupTitle);
		if("country".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTRY));
		}else if("prov".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_PROVINCE));
		}else if("city".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_CITY));
		}else if("county".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTY));
		}
		
		LinearLayout closePopupInnerWrapper = (LinearLayout)popupLocListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				popupLocListDialogView.cancel();
			}
		});
		
		LinearLayout popupList = (LinearLayout)popupLocListDialogView.findViewById(R.id.popupList);
		popupList.removeAllViews();
		
		final ScrollView popupListBox = (ScrollView)popupLocListDialogView.findViewById(R.id.popupListBox);
		
		JSONArray locsArr = null;
		
		try {
			if (!Utils.isNullOrEmpty(jsonData)) {
				locsArr = new JSONArray(jsonData);
			} else {
				locsArr=null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			locsArr=null;
		}
		
		
		JSONObject locObj = null;
		// Empty text, unreadable JSON and an empty array are handled alike: that level's id and
		// name become empty and noResultsBox replaces the list.
		if (Utils.isNullOrEmpty(jsonData) || locsArr == null || locsArr.length()==0) {
			if("country".equals(target)){
					countryId = "";
					countryName = "";
				}else if("prov".equals(target)){
					provId = "";
					provName = "";
				}else if("city".equals(target)){
					cityId = "";
					cityName = "";
				}else if("county".equals(target)){
					countyId = "";
					countyName = "";
				}
			
				LinearLayout noResultsBox = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
				noResultsBox.setVisibility(android.view.View.VISIBLE);
				popupListBox.setVisibility(android.view.View.GONE);
				popupLocListDialogView.show();
			}else{
				LinearLayout noResultsBox = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
				noResultsBox.setVisibility(android.view.View.GONE);
				popupListBox.setVisibility(android.view.View.VISIBLE);
			for(int i=0;i<locsArr.length();i++) {
				try {
						locObj = locsArr.getJSONObject(i);
						String curLocName = locObj.getString("name");
						String curLocId = locObj.getString("id");
						View selectItem = popupLayoutInflater.inflate(R.layout.list_item_box,null);
						selectItem.setTag(locObj);
						selectItem.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									JSONObject locData = (JSONObject)v.getTag();
									if("country".equals(target)){
										countryId = locData.getString("id");
										countryName = locData.getString("name");
										setCountryData();
										
										clearProvinceData();
										clearCityData();
										clearCountyData();
										clearAddressData();
									}else if("prov".equals(target)){
										provId = locData.getString("id");
										provName = locData.getString("name");
										setProvinceData();
										
										clearCityData();
										clearCountyData();
										clearAddressData();
									}else if("city".equals(target)){
										cityId = locData.getString("id");
										cityName = locData.getString("name");
										setCityData();
										
										clearCountyData();
										clearAddressData();
									}else if("county".equals(target)){
										countyId = locData.getString("id");
										countyName = locData.getString("name");
										setCountyData();
										
										clearAddressData();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								popupLocListDialogView.cancel();
							}
						});
						TextView optTxt = (TextView)selectItem.findViewById(R.id.optTxt);
						optTxt.setText(curLocName);
						ImageView goTo = (ImageView)selectItem.findViewById(R.id.goTo);
						// While listing, an entry whose id equals setLocId is marked and, for
						// prov, city and county but not country, copied into the fields without
						// calling a hook.
						if(curLocId.equals(setLocId)){
							if("prov".equals(target)){
								provId = setLocId;
								provName = curLocName;
							}else if("city".equals(target)){
								cityId = setLocId;
								cityName = curLocName;
							}else if("county".equals(target)){
								countyId = setLocId;
								countyName = curLocName;
							}
							optTxt.setTextColor(getResources().getColor(R.color.app_color));
							goTo.setImageResource(R.drawable.yespicked);
						}else{
							optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
							goTo.setImageResource(R.drawable.nopicked);
						}
						popupList.addView(selectItem);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			popupLocListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			popupLocListDialogView.show();
		}
	}
	
	/**
	 * Selects the entry whose id equals setLocId without any UI, calls that level's set hook and
	 * stops at the first match; an empty or unreadable list clears the level.
	 */
	protected void parsePickedLocData(final String target,String jsonData,String setLocId) {
		JSONArray locsArr = null;
		
		try {
			if (!Utils.isNullOrEmpty(jsonData)) {
				locsArr = new JSONArray(jsonData);
			} else {
				locsArr=null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			locsArr=null;
		}
		
		
		JSONObject locObj = null;
		try {
			if (Utils.isNullOrEmpty(jsonData) || locsArr == null || locsArr.length()==0) {
				if("country".equals(target)){
					countryId = "";
					countryName = "";
				}else if("prov".equals(target)){
					provId = "";
					provName = "";
				}else if("city".equals(target)){
					cityId = "";
					cityName = "";
				}else if("county".equals(target)){
					countyId = "";
					countyName = "";
				}
			}else{
				for(int i=0;i<locsArr.length();i++) {
					try {
							locObj = locsArr.getJSONObject(i);
							String curLocName = locObj.getString("name");
							String curLocId = locObj.getString("id");
							if(curLocId.equals(setLocId)){
								if("country".equals(target)){
									countryId = setLocId;
									countryName = curLocName;
									setCountryData();
								}else if("prov".equals(target)){
									provId = setLocId;
									provName = curLocName;
									setProvinceData();
								}else if("city".equals(target)){
									cityId = setLocId;
									cityName = curLocName;
									setCityData();
								}else if("county".equals(target)){
									countyId = setLocId;
									countyName = curLocName;
									setCountyData();
								}
								return;
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts the text on the clipboard as plain text; true on success, false on any exception.
	 */
	protected boolean copyText(String textStr){
		try{
			ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("text",textStr);
			cmb.setPrimaryClip(clipData);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Sizes a GridView to show all rows: it measures the first item of each row, sums those
	 * heights and adds 30 pixels, so seven items in two columns measure items 0, 2, 4 and 6. A
	 * grid without an adapter is left alone.
	 */
	protected void setGridViewHeight(GridView gridView){
		ListAdapter adapter = gridView.getAdapter();   
        if (adapter == null) {   
            return;   
        }
        int totalHeight = 0;
        int col = gridView.getNumColumns();
        for (int i = 0; i < adapter.getCount(); i+=col) {
        	View listItem = adapter.getView(i,null,gridView);
        	// measure(0, 0) passes UNSPECIFIED for both sides, so each item reports its natural
        	// height.
        	listItem.measure(0,0);
        	totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight+30;
        gridView.setLayoutParams(params);
	}

	/**
	 * Full-screen photo viewer: tapping the photo or the close button closes it, and the save
	 * button downloads photoUrl through MyAsyncTask.
	 */
	protected void popupScreenPhotoWindow(final String photoUrl) {
		LayoutInflater windowLayoutInflater = LayoutInflater.from(context);
		View screenPhotoView = windowLayoutInflater.inflate(R.layout.screen_photo_panel,null);
		screenPhotoDialogView = new FullScreenDialog(context, screenPhotoView);
		screenPhotoDialogView.getWindow().setGravity(Gravity.FILL);
		ImageView closeBtn = (ImageView) screenPhotoView.findViewById(R.id.closeScreenBtn);
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				screenPhotoDialogView.cancel();
			}
		});
		
		ImageView screenPhoto = (ImageView) screenPhotoView.findViewById(R.id.screenPhoto);
		loadImage(screenPhoto, photoUrl);
		
		screenPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				screenPhotoDialogView.cancel();
			}
		});
		
		TextView saveToPhone = (TextView) screenPhotoView.findViewById(R.id.saveToPhone);
		saveToPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new MyAsyncTask(context, null, null).execute(photoUrl);
			}
		});
		
		screenPhotoDialogView.show();
	}

    // =================== SHARING (微信，微博，QQ分享) ======================

    protected void shareProduct() {
        // Opens the share panel for the static share content; guests go to login. The Weibo, QQ,
        // group, email and copy buttons close the panel first, while WeChat closes it only once a
        // destination is chosen.
        if (AppConst.userState.isLoggedIn()) {
            View view = LayoutInflater.from(context).inflate(R.layout.product_share_panel, null);
            this.shareDialogView = new FullScreenDialog(context, view);

            // =============== 微信分享 启用
            shareDialogView.getWindow().setGravity(Gravity.FILL);
            Button wxBtn = (Button) view.findViewById(R.id.weixinBtn);
            wxBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // WeChat needs its client: the friend or moments chooser is built once, and
                    // its actions call wechatShare with 0 or 1 after closing both dialogs.
                    if (wxApi.isWXAppInstalled()) {
                        // allow user to choose to share to "Friend" or "Circle of friends"
                        if (shareToWeixinDialogView == null) {
                            View ll = LayoutInflater.from(TabActivityBase.this.context).inflate(
                                    R.layout.share_to_weixin, null);
                            shareToWeixinDialogView = new CommonDialog(TabActivityBase.this.context, ll);
                            TextView msgActionBtn = (TextView) shareToWeixinDialogView.findViewById(R.id.msgAction);
                            msgActionBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    shareDialogView.cancel();
                                    shareToWeixinDialogView.cancel();
                                    wechatShare(0);
                                }
                            });

                            TextView circleActionBtn = (TextView) shareToWeixinDialogView.findViewById(R.id.circleAction);
                            circleActionBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    shareDialogView.cancel();
                                    shareToWeixinDialogView.cancel();
                                    wechatShare(1);
                                }
                            });

                            TextView cancelActionBtn = (TextView) shareToWeixinDialogView.findViewById(R.id.cancelAction);
                            cancelActionBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    shareToWeixinDialogView.cancel();
                                }
                            });
                        }

                        shareToWeixinDialogView.show();
                    } else {
                        Toast.makeText(TabActivityBase.this,
                                R.string.weixin_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //=============== 微博分享
            Button weiboBtn = (Button) view.findViewById(R.id.weiboBtn);
            weiboBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();
                    setWebpageObj();
                }
            });

            //================== QQ分享
            Button qqBtn = (Button) view.findViewById(R.id.qqBtn);
            qqBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialogView.dismiss();

                    final Bundle params = new Bundle();
                    // QQ links point at WEBSITE_ROOT + "products/" + itemId and carry the static
                    // title, description and image URL, the app name, shareType and mExtarFlag.
                    String shareUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;

                    params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
                    params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareUrl);
                    params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
                    params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);

                    params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);

                    //手Q客户端顶部，替换“返回”按钮
                    params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getResources().getString(R.string.app_name));

                    params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
                    params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, mExtarFlag);

                    doShareToQQ(params);
                }
            });

            // ============= 群分享
            Button groupBtn = (Button) view.findViewById(R.id.groupBtn);
            groupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();
                    // Group sharing starts with the groups the user created.
                    pickAGroup(0);
                }
            });

            // ============= SEND EMAIL 邮件分享
            Button emailBtn = (Button) view.findViewById(R.id.emailBtn);
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();

                    Bundle bundle = new Bundle();

                    bundle.putString("product_id", itemId);
                    bundle.putString("title", title);
                    bundle.putString("text", description);

                    Intent intent = new Intent(TabActivityBase.this, ShareByEmailActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });

            //============ COPY LINK
            Button copyLinkBtn = (Button) view.findViewById(R.id.copyLinkBtn);
            copyLinkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();

                    // Copies the share description, not a link, through the older text clipboard
                    // API.
                    android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cmb.setText(description);

                    Toast.makeText(TabActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            });

            // =========== close share window
            ImageView closeShareBox = (ImageView) view.findViewById(R.id.closeBtn);
            closeShareBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialogView.cancel();
                }
            });

            shareDialogView.show();
        } else {
            popupLoginWindow(null);
        }
    }

    /**
     * Shares a web page to WeChat on executorService: the thumbnail is loaded from imageUrl and
     * must be a BitmapDrawable, the transaction id is the current time in milliseconds, and flag 0
     * picks the chat scene while any other value picks the moments timeline. Nothing is sent when
     * imageUrl is null; an empty string still starts the job, and any exception inside it is only
     * logged.
     */
    protected void wechatShare(final int flag) {
        if (imageUrl != null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = title;
                        msg.description = description;
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) ImageUtil.loadImageFromUrl(imageUrl);
                        Bitmap thumb = bitmapDrawable.getBitmap();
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
            });
        }
    }

    // =================== 微博分享 ===============================

    protected TextObject getTextObj() {
        // Text of the Weibo post: a fixed prefix, the title and the product URL.
        TextObject textObject = new TextObject();
        textObject.text = "盼她商品分享：" + title + " " + LesConst.WEBSITE_ROOT + "products/" + itemId;
        return textObject;
    }

    /**
     * 创建多媒体（网页）消息对象并分享到微博。
     */
    protected void setWebpageObj() {
        // Builds a Weibo web page message on executorService when imageUrl is not empty.
        // mediaObject first holds the text object and is then replaced by the web page object, so
        // only the latter is sent; its thumbnail is the image as JPEG at quality 85 and identify
        // is a random UUID.
        if (!Utils.isNullOrEmpty(imageUrl)) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                        weiboMessage.mediaObject = getTextObj();

                        final WebpageObject webpageObject = new WebpageObject();
                        webpageObject.identify = UUID.randomUUID().toString();
                        webpageObject.title = title;
                        webpageObject.description = description;

                        BitmapDrawable bitmapDrawable = (BitmapDrawable) ImageUtil.loadImageFromUrl(imageUrl);
                        Bitmap bitmap = bitmapDrawable.getBitmap();

                        ByteArrayOutputStream baos = null;
                        try {
                            baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                            byte[] bytes = baos.toByteArray();
                            webpageObject.thumbData = bytes;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (baos != null) {
                                    baos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        webpageObject.actionUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;
                        webpageObject.defaultText = title + " " + description;
                        weiboMessage.mediaObject = webpageObject;
                        mWBAPI.shareMessage(findActivity(context), weiboMessage, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // ========================= QQ分享 ===========================
    protected void doShareToQQ(final Bundle params) {
        // Runs the QQ share on a new thread; the listener shows toasts on completion and error,
        // and on cancel unless shareType is 5.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mQQShare.shareToQQ(TabActivityBase.this, params, new IUiListener() {
                    @Override
                    public void onCancel() {
                        if (shareType != 5) {
                            Toast.makeText(TabActivityBase.this, "你已取消QQ分享", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete(Object o) {
                        Toast.makeText(TabActivityBase.this, "已分享", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(UiError uiError) {
                        Toast.makeText(TabActivityBase.this, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    // ===================== ITEM INTERACTIONS (用户交互) ======================================

    protected void showJsonItemInteractions(String itemId) {
        // Interaction sheet, created once and dismissed before refilling; the submit button gets
        // the given id as its tag, which rootActivityListener sends as the message target.
        if (itemInteractionsDialogView == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.msg_interaction_box, null);
            this.itemInteractionsDialogView = new TransparentDialog(context, view);

        } else {
            itemInteractionsDialogView.dismiss();
        }

        itemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        try {
            final TextView submitInteractionBtn = (TextView) itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
            submitInteractionBtn.setTag(itemId);
            submitInteractionBtn.setOnClickListener(rootActivityListener);

            final TextView closePopupBtn = (TextView) itemInteractionsDialogView.findViewById(R.id.closePopup);
            closePopupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemInteractionsDialogView.cancel();
                }
            });

            itemInteractionsDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the form to /profile/addinteraction on a new thread; postInteractionHandler reports
     * the result.
     */
    private void postInteractionData(final Map<String, String> data) {
        new Thread() {
            public void run() {
                String json = new RequestWS().request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
                Message msg = new Message();
                MsgWrapper.wrap(json, msg);
                postInteractionHandler.sendMessage(msg);
            }
        }.start();
    }

    // ============================ MEMBERSHIP ===========================================

    protected void popupJoinMemberComfirmDialog(String message) {
        // Members-only notice; a null message shows function_members_only_notice, and confirming
        // opens OpenMembershipActivity.
        View ll = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (joinMemberComfirmDialogView == null) {
            joinMemberComfirmDialogView = new CommonDialog(context, ll);
        }

        TextView tipText = (TextView) joinMemberComfirmDialogView.findViewById(R.id.tipText);
        tipText.setText(message == null ? getResources().getString(R.string.function_members_only_notice) : message);

        TextView actCancel = (TextView) joinMemberComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setText(getResources().getString(R.string.forget_it));

        actCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinMemberComfirmDialogView.cancel();
            }
        });

        TextView actConfirm = (TextView) joinMemberComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setText(getResources().getString(R.string.join_us_now));

        actConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinMemberComfirmDialogView.cancel();
                Intent intent = new Intent(TabActivityBase.this, OpenMembershipActivity.class);
                startActivity(intent);
            }
        });

        joinMemberComfirmDialogView.show();
    }

    // ============== country picker =====================

    protected void pickCountries() {
        // Loads the country list on a new thread; pickCountryHandler shows it.
        new Thread() {
            public void run() {
                try {
                    String json = new GlobalCountriesWS().request(context);
                    Message msg = new Message();
                    MsgWrapper.wrap(json, msg);
                    pickCountryHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Country picker: the title is the current country or the default, and the list is rebuilt
     * from the JSON. A tap stores the id and name in user state and in country_meta as id#name,
     * for example 5#Name, updates locTextView, reloads the page and closes the sheet. The check
     * mark follows the current id, or default_country_id when none is chosen.
     */
    protected void showPickCountryDialogView(String countries) {
        if (Utils.isNullOrEmpty(countries)) {
            Toast.makeText(TabActivityBase.this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            if (pickCountryDialogView == null) {
                View view = LayoutInflater.from(context).inflate(R.layout.location_pick_box, null);
                this.pickCountryDialogView = new TransparentDialog(context, view);
            } else {
                pickCountryDialogView.dismiss();
            }

            pickCountryDialogView.getWindow().setWindowAnimations(R.style.share_animation);

            try {
                TextView boxTitle = (TextView) pickCountryDialogView.findViewById(R.id.boxTitle);

                // Get current selected country if any
                final String currentCountryId = AppConst.userState.getCurCountryId();
                String currentCountryName = AppConst.userState.getCurCountryName();

                // Default title if no country selected
                if (Utils.isNullOrEmpty(currentCountryName)) {
                    boxTitle.setText(getResources().getString(R.string.default_country));
                } else {
                    boxTitle.setText(currentCountryName);
                }

                final LinearLayout itemsBox = (LinearLayout) pickCountryDialogView.findViewById(R.id.itemsBox);
                itemsBox.removeAllViews();

                final LayoutInflater inflater = LayoutInflater.from(context);

                JSONArray records = new JSONArray(countries);

                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);

                    final String itemId = record.getString("id");
                    final String itemName = record.getString("name");
                    LinearLayout radioBtn = (LinearLayout) inflater.inflate(R.layout.icon_opts_item, null);
                    radioBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppConst.userState.setCurCountryId(itemId);
                            AppConst.userState.setCurCountryName(itemName);

                            // Save selected country id and name
                            Utils.saveFile("country_meta", itemId + "#" + itemName);
                            if (locTextView != null) {
                                // update button text with new country name
                                locTextView.setText(itemName);
                            }

                            reloadPage();
                            pickCountryDialogView.dismiss();
                        }
                    });
                    radioBtn.setTag(record);

                    ImageView logoIcon = (ImageView) radioBtn.findViewById(R.id.optIcon);
                    String iconUrl = record.has("icon_url") ? record.getString("icon_url") : null;
                    if (!Utils.isNullOrEmpty(iconUrl)) {
                        loadImage(logoIcon, iconUrl);
                    }
                    TextView titleView = (TextView) radioBtn.findViewById(R.id.optTxt);
                    titleView.setText(record.getString("name"));

                    // nopicked / yespicked
                    ImageView pickIcon = (ImageView) radioBtn.findViewById(R.id.goTo);
                    if (itemId.equals(currentCountryId)) {
                        pickIcon.setImageResource(R.drawable.yespicked);
                    } else {
                        pickIcon.setImageResource(R.drawable.nopicked);
                    }

                    // select default country
                    if (Utils.isNullOrEmpty(currentCountryId) && itemId.equals(getResources().getString(R.string.default_country_id))) {
                        pickIcon.setImageResource(R.drawable.yespicked);
                    }

                    itemsBox.addView(radioBtn, i);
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
	 * Shows the saved country: empty country_meta shows the default, otherwise the second
	 * #-separated part; a value with no # leaves the label unchanged.
	 */
	protected void fillCountryText(){
		try {
			String content = Utils.readFile("country_meta");
			if (Utils.isNullOrEmpty(content)){				
				locTextView.setText(this.getResources().getString(R.string.default_country));
			}else{	
				String[] values = content.split("#");
				if (2 <= values.length){
					String countryName = values[1];
					locTextView.setText(countryName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}	
	}
	
	/**
	 * Notice sheet with a WebView; every navigation inside it goes through TheWebViewClient and
	 * doSchemeJump.
	 */
	protected void showWebpageNoticeView(String noticeHeader, String weburl){
		if (webpageNoticeView == null){		
			View view = LayoutInflater.from(context).inflate(R.layout.webpage_notice_box, null);
			webpageNoticeView = new TransparentDialog(context, view);
		}else{
			webpageNoticeView.dismiss();
		}
		
		webpageNoticeView.getWindow().setWindowAnimations(R.style.share_animation);
		
		TextView noticeHeaderUI = (TextView)webpageNoticeView.findViewById(R.id.noticeHeader);
		noticeHeaderUI.setText(noticeHeader);
		
		webpageView = (WebView)webpageNoticeView.findViewById(R.id.pagePreview);
		//实例化WebSettings对象    
		WebSettings webSettings = webpageView.getSettings(); 
		//如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
		webSettings.setJavaScriptEnabled(true); 
		// 支持插件 
		webSettings.setPluginState(WebSettings.PluginState.ON);
		//将图片调整到适合webview的大小   
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);   
	    webpageView.setHorizontalScrollBarEnabled(false);
		// 由自定义的 WebViewClient 处理页面内的跳转
		webpageView.setWebViewClient(new TheWebViewClient());  
	    // 加载需要显示的网页   	    
	    webpageView.loadUrl(weburl);
	    
	    webpageNoticeView.show();					
	}
		
		
	/**
     * 根据不同的 URL 跳转规则处理 URL，包括支付宝和微信的支付
     * @param url
     */
	public void doSchemeJump(String url, Map<String, String> extraHeaders) {  
        // http and https URLs go to loadUrl, which may hand payment links to their apps; any other
        // scheme opens in the system viewer. A URL without a scheme throws at equals and is only
        // logged.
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
	        
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * 加载网址
	 * @param url
	 * @param extraHeaders
	 */
	private void loadUrl(String url, Uri uri, Map<String, String> extraHeaders) {	
		Bundle bundleExtras = parseExtras(uri);
		
		// 判断 WebView 在加载 Url 时是否要用支付宝或微信去支付
		if (bundleExtras != null) {
			
			if (bundleExtras.containsKey("scheme")) {
				String scheme = bundleExtras.getString("scheme");

				if (scheme != null
						&& (scheme.startsWith("alipays") 
								||  scheme.startsWith("weixin://wap/pay?"))
					) {
					try {
						open(scheme);
					} catch (Exception e) {
						// 未安装支付宝或微信客户端时用浏览器打开链接
						e.printStackTrace();
						openBrowser(url);

						this.finish();
					}
					return;
				} 
			}
		}
		webpageView.loadUrl(url, extraHeaders);			
	}
	
	/**
	 * 解析 Url 里的查询参数
	 * @param uri
	 * @return
	 */
	public static Bundle parseExtras(Uri uri) {
		// Copies each query parameter into a Bundle, or returns null when there are none; ?a=1&b=2
		// gives a=1 and b=2, and for a repeated name getQueryParameter keeps the first value.
		Bundle bundleExtras = null;
		
		// 从 Url 截取参数
		Set<String> queryParameterNames = uri.getQueryParameterNames();
		
		for (String parameterName : queryParameterNames) {
			String queryParameter = uri.getQueryParameter(parameterName);
			
			if (bundleExtras == null) {
				bundleExtras = new Bundle();
			}
			
			bundleExtras.putString(parameterName, queryParameter);
		}
		
		return bundleExtras;
	}
	
	/**
	 * android 用默认浏览器打开网页
	 * @param url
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
	 * 使用intent隐式启动别的应用
	 * 启动支付宝或微信应用，需要使用隐式intent
	 */
	private void open(String intentFullUrl) throws URISyntaxException {
		// Parses the intent URI and accepts only schemes starting with alipays or equal to weixin,
		// throwing URISyntaxException otherwise. It then adds the browsable category, clears
		// component and selector and strips the URI grant flags, so the intent resolves only by
		// scheme among browsable apps and carries no URI grant.
		Intent intent = Intent.parseUri(intentFullUrl, Intent.URI_INTENT_SCHEME);
		String scheme = intent.getScheme();
		if (scheme == null || !(scheme.startsWith("alipays") || scheme.equals("weixin"))) {
			throw new URISyntaxException(intentFullUrl, "Unsupported scheme");
		}
		intent.addCategory("android.intent.category.BROWSABLE");
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		startActivity(intent);
	}
	
	/**
	 * Loads the language list on a new thread; pickLanguageHandler shows it.
	 */
	protected void pickLanguages(){	
		new Thread(){
			public void run() {
				try {
					GlobalLanguagesWS pickWS = new GlobalLanguagesWS();
					String result = pickWS.request(context);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					pickLanguageHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start(); 
	}
	
	/**
	 * Language picker built like the country picker: the title shows the current language or the
	 * default, a tap stores id and name in user state and in language_meta, updates
	 * languageTextView, reloads the page and closes the sheet, and default_language_id is checked
	 * when nothing is chosen.
	 */
	protected void showPickLanguageDialogView(final String content){
		if (Utils.isNullOrEmpty(content)) {
			Toast.makeText(this, this.getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
     		return;
     	}
		
		try {				
			if (pickLanguageDialogView == null){
				View view = LayoutInflater.from(context).inflate(R.layout.language_pick_box, null);
				pickLanguageDialogView = new TransparentDialog(context, view);
			}else{
				pickLanguageDialogView.dismiss();
			}
			
			TransparentDialog dialog = pickLanguageDialogView;
			dialog.getWindow().setWindowAnimations(R.style.share_animation);
			try {					
								
				TextView titleUI = (TextView)dialog.findViewById(R.id.boxTitle);
				String currentItemId = AppConst.userState.getCurLanguageId();
				String currentItemName = AppConst.userState.getCurLanguageName();
				if (Utils.isNullOrEmpty(currentItemName)){
					titleUI.setText(this.getResources().getString(R.string.default_language));
				}else{
					titleUI.setText(currentItemName);
				}
				
				LinearLayout viewGroup = (LinearLayout)dialog.findViewById(R.id.itemsBox);				
				viewGroup.removeAllViews();				
				
				LayoutInflater inflater = LayoutInflater.from(context);				
				JSONArray jItems = new JSONArray(content);
				for (int i = 0; i < jItems.length(); i++) {
					JSONObject itemObj = jItems.getJSONObject(i);
					
					final String itemId = itemObj.getString("id");						
					final String itemName = itemObj.getString("name");
					final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
					view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {	
							AppConst.userState.setCurLanguageId(itemId);
							AppConst.userState.setCurLanguageName(itemName);
							
							Utils.saveFile("language_meta", itemId + "#" + itemName);
							
							if (TabActivityBase.this.languageTextView != null){
								TabActivityBase.this.languageTextView.setText(itemName);
							}							
							
							TabActivityBase.this.reloadPage();							
							
							TabActivityBase.this.pickLanguageDialogView.dismiss();
						}						
					});
				    
					view.setTag(itemObj);
					TextView itemUI = (TextView)view.findViewById(R.id.optTxt);						
					itemUI.setText(itemObj.getString("name"));
					
					ImageView pickIcon = (ImageView)view.findViewById(R.id.goTo);
					if (itemId.equals(currentItemId)) {
						pickIcon.setImageResource(R.drawable.yespicked);
					}else{
						pickIcon.setImageResource(R.drawable.nopicked);						
					}
					if (Utils.isNullOrEmpty(currentItemId) && itemId.equals(this.getResources().getString(R.string.default_language_id))) {
						pickIcon.setImageResource(R.drawable.yespicked);
					}
					
					viewGroup.addView(view, i);						
				}
				   						
				dialog.show();									
				
			} catch (Exception e) {				
				e.printStackTrace();
			}		
		} catch (Exception e) {	
			e.printStackTrace();			
		}
	}
		
	
	/**
	 * Shows the saved language: empty language_meta shows the default, otherwise the second
	 * #-separated part.
	 */
	protected void fillLanguageText(){

		try {
			String content = Utils.readFile("language_meta");
			if (Utils.isNullOrEmpty(content)){
				languageTextView.setText(this.getResources().getString(R.string.default_language));
			}else{	
				String[] values = content.split("#");
				if (2 <= values.length){
					String languageName = values[1];
					languageTextView.setText(languageName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}	
	}
	
	/**
	 * Product action sheet, created once: fills title, price, offer and check counts and a photo
	 * or video thumbnail, then tags every action with the product JSON. title, photos and
	 * video_url are required; an absent one skips the rest of the fill without a message, so the
	 * sheet keeps its earlier content.
	 */
	protected void popupItemOptDialog(JSONObject itemObj){		
		if (itemOptDialogView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.product_opts_box, null);
			itemOptDialogView = new TransparentDialog(context, view);
		}
		
		//设置内容
		ImageView itemPhoto = (ImageView)itemOptDialogView.findViewById(R.id.itemPhoto);
		FrameLayout videoBox = (FrameLayout)itemOptDialogView.findViewById(R.id.videoItemBox);
		ImageView videoImage = (ImageView)itemOptDialogView.findViewById(R.id.videoItem);
		
		//标题
		TextView itemTitle = (TextView)itemOptDialogView.findViewById(R.id.itemTitle);				
		//价格
		TextView  itemPrice = (TextView)itemOptDialogView.findViewById(R.id.itemPrice);	
		
		int offerCount = 0;
		int checkCount = 0;
		try{
			String title = itemObj.getString("title");					
			JSONArray photos = (JSONArray) itemObj.get("photos");
			String videoUrl = itemObj.getString("video_url").trim();
			
			try {
			    String price = itemObj.getString("price");				
				if (!Utils.isNullOrEmpty(price)){										
					JSONObject priceObj = new JSONObject(price);
					// The price field is JSON; its p value is shown after the money_rmb prefix.
					itemPrice.setText(context.getResources().getString(R.string.money_rmb) + priceObj.getString("p"));							    
			    }			    
			} catch (Exception e1) {			
			}
			
			if (itemObj.has("offer_count")){
				offerCount = Utils.toIntValue(itemObj.getString("offer_count"),0);
			}
			
			if (itemObj.has("check_count")){
				checkCount = Utils.toIntValue(itemObj.getString("check_count"),0);
			}
	
			itemTitle.setText(title);				
			
			// A video URL hides the photo and lets Glide load a frame into the video box.
			if (!Utils.isNullOrEmpty(videoUrl)){
				itemPhoto.setVisibility(View.GONE);								
				videoBox.setVisibility(View.VISIBLE);
						
				//图片
				Glide.with(context).load(videoUrl).into(videoImage);
			}else{
				videoBox.setVisibility(View.GONE);
				itemPhoto.setVisibility(View.VISIBLE);
				if (null == photos || 0 == photos.length()){
					itemPhoto.setImageResource(R.drawable.no_pic_vertical);
				}else{
					String url = ((JSONObject) photos.get(0)).getString("url");
					// GIF URLs go through loadImage and all others through Glide; an item without
					// photos shows no_pic_vertical.
					if (url.endsWith("gif") || url.endsWith("GIF")){
						loadImage(itemPhoto, url);
					}else{
						Glide.with(context).load(url).into(itemPhoto);
					}					
				}
			}
		    
		}catch(Exception e){		
			
		}
						
		RelativeLayout optOfferBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optOfferBox);
		optOfferBox.setTag(itemObj);
		optOfferBox.setOnClickListener(rootActivityListener);
		TextView optOfferCount = (TextView) itemOptDialogView.findViewById(R.id.optOfferCount);
		optOfferCount.setText(offerCount + context.getResources().getString(R.string.times)); 				
		
		RelativeLayout optCheckBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optCheckBox);
		optCheckBox.setTag(itemObj);
		optCheckBox.setOnClickListener(rootActivityListener);
		TextView optCheckCount = (TextView) itemOptDialogView.findViewById(R.id.optCheckCount);
		optCheckCount.setText(checkCount+ context.getResources().getString(R.string.times)); 		
		
		RelativeLayout optBuyBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optBuyBox);
		optBuyBox.setTag(itemObj);
		optBuyBox.setOnClickListener(rootActivityListener);		
		
		RelativeLayout optPostSimilarBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optPostSimilarBox);
		optPostSimilarBox.setTag(itemObj);
		optPostSimilarBox.setOnClickListener(rootActivityListener);				
		
		RelativeLayout optReportBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optReportBox);
		optReportBox.setTag(itemObj);
		optReportBox.setOnClickListener(rootActivityListener);
		
		ImageView closePopup = (ImageView)itemOptDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				itemOptDialogView.cancel();								
			}					
		});
		
		// show is skipped while the sheet is open, so calling again only refreshes its content.
		if (!itemOptDialogView.isShowing()){
			itemOptDialogView.show();
		}
	}
	
	/**
	 * Offer entry dialog, created once: the icons and boxes start in price mode with the item
	 * price p in the input. The percent views set offerPercent from their tag, re-highlight the
	 * list and recompute the price label. Both submit buttons carry the item JSON for
	 * rootActivityListener.
	 */
	protected void popupItemOfferDialog(final JSONObject itemObj){
		if (itemOfferDialogView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.offer_window, null);
			itemOfferDialogView = new TransparentDialog(context, view);
		}
				
		final FrameLayout priceBoxView = (FrameLayout)itemOfferDialogView.findViewById(R.id.priceBox);
		final LinearLayout percentBoxView = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentBox);
		
		ImageView byPriceIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon);
		byPriceIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.yespicked));					
		ImageView byPercentIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon);
		byPercentIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.nopicked));					
		priceBoxView.setVisibility(View.VISIBLE);
		percentBoxView.setVisibility(View.GONE);					
		
		EditText offerInp = (EditText)itemOfferDialogView.findViewById(R.id.offerInp);
		String price = null;
		try{
			price = itemObj.getString("price");
			if (!Utils.isNullOrEmpty(price)){										
				JSONObject priceObj = new JSONObject(price);
				price = priceObj.getString("p");	
				offerInp.setText(price);
		    }
		}catch(Exception e){									
		
		}
		
		LinearLayout byPrice = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPrice);
		byPrice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {						
				offerType = (String) v.getTag();
				
				ImageView byPriceIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.yespicked));					
				ImageView byPercentIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.nopicked));					
				priceBoxView.setVisibility(View.VISIBLE);
				percentBoxView.setVisibility(View.GONE);									
			}					
		});
		
		LinearLayout byPercent = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPercent);
		byPercent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {						
				offerType = (String) v.getTag();
				
				ImageView byPercentIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.yespicked));					
				ImageView byPriceIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.nopicked));					
				percentBoxView.setVisibility(View.VISIBLE);
				priceBoxView.setVisibility(View.GONE);									
			}					
		});
		
		final TextView percentPriceView = (TextView)itemOfferDialogView.findViewById(R.id.percentPrice);
		// Shows the price for the current offerPercent, as computed by Utils.getOfferPrice from
		// the item price.
		percentPriceView.setText(this.getResources().getString(R.string.percent_price) + this.getResources().getString(R.string.coma)
				+ this.getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));
		
		final LinearLayout percentListView = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentList);
		int childCount = percentListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Each listener keeps the item price as it was when the dialog opened.
			final String priceF = price;
			final View percentView = percentListView.getChildAt(i);			
			percentView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {						
					offerPercent = (String) v.getTag();
					
					resetPercentList(percentListView, percentView);
					
					resetOfferPrice(priceF, percentPriceView);											
				}					
			});
		}
		
		TextView privateSubmitView = (TextView)itemOfferDialogView.findViewById(R.id.privateSubmitOffer);
		privateSubmitView.setTag(itemObj);
		privateSubmitView.setOnClickListener(rootActivityListener);
		
		TextView publicSubmitView = (TextView)itemOfferDialogView.findViewById(R.id.publicSubmitOffer);
		publicSubmitView.setTag(itemObj);
		publicSubmitView.setOnClickListener(rootActivityListener);
		
		TextView closePopup = (TextView)itemOfferDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (null != itemOfferDialogView)
					itemOfferDialogView.dismiss();
			}					
		});
			
		// Shown only when hidden, so reopening refreshes it in place.
		if (!itemOfferDialogView.isShowing()){
			itemOfferDialogView.show();
		}	
	}
	
	/**
	 * Highlights the view with the same id as value in black and every other one in grey.
	 */
	protected void resetPercentList(LinearLayout percentListView, View value){
		int childCount = percentListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View percentView = percentListView.getChildAt(i);
			if (percentView.getId() == value.getId()){
				percentView.setBackgroundResource(R.drawable.selector_black);
			}else{
				percentView.setBackgroundResource(R.drawable.selector_grey);
			}
		}
	}
	
	/**
	 * Recomputes the percent price label with the current offerPercent.
	 */
	protected void resetOfferPrice(String price, TextView offerPriceUI){
		//设置百分之几折扣				
		offerPriceUI.setText(this.getResources().getString(R.string.percent_price) + this.getResources().getString(R.string.coma)
				+ this.getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));
	}
	
	/**
	 * Check request dialog, created once: each opening resets to online with checkType from the
	 * online box's tag, and tapping either box sets checkType from its tag and swaps the icons.
	 */
	protected void popupItemCheckDialog(JSONObject data) {
		if (itemCheckDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View boxView = inflater.inflate(R.layout.check_window, null);				
			itemCheckDialogView = new TransparentDialog(context, boxView);
		}
		
		ImageView onlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.onlineIcon);
		onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		ImageView offlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.offlineIcon);
		offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
		
		LinearLayout onlineBox = (LinearLayout) itemCheckDialogView.findViewById(R.id.online);
		checkType = (String) onlineBox.getTag();
		onlineBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkType = (String) v.getTag();
								
				ImageView onlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView offlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		LinearLayout offlineBox = (LinearLayout) itemCheckDialogView.findViewById(R.id.offline);
		offlineBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				checkType = (String) v.getTag();
				
				ImageView offlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView onlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		TextView privateSubmit = (TextView) itemCheckDialogView.findViewById(R.id.privateSubmitCheck);
		privateSubmit.setTag(data);
		privateSubmit.setOnClickListener(rootActivityListener);
		
		TextView publicSubmit = (TextView) itemCheckDialogView.findViewById(R.id.publicSubmitCheck);
		publicSubmit.setTag(data);
		publicSubmit.setOnClickListener(rootActivityListener);
		
		TextView closeBtn = (TextView) itemCheckDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				itemCheckDialogView.cancel();
			}
		});
			
		if (!itemCheckDialogView.isShowing()) {
			itemCheckDialogView.show();
		}
	}
	
	/**
	 * Offer options sheet by role. For a seller, agreeBox or disagreeBox stores its tag as
	 * new_status on the offer JSON, submit needs a status and sends it with the reply note, and
	 * status 1 or 2 preselects agreeBox or disagreeBox and shows submitNote. For a buyer, cancel
	 * appears at status 0, lock at status 1, and continue reopens the offer dialog.
	 */
	protected void popupOfferOptDialog(JSONObject data) {
		String role = null;
		try {
			role = data.getString("role");
		} catch(Exception e) {}
		
		if (offerOptDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View boxView = null;
			if ("seller".equals(role)) {
				boxView = inflater.inflate(R.layout.offer_seller_opts_box, null);
			} else if ("buyer".equals(role)) {
				boxView = inflater.inflate(R.layout.offer_buyer_opts_box, null);
			}				
			offerOptDialogView = new TransparentDialog(context, boxView);
		}
		
		try {
			final String offerId = data.getString("id");
			data.getString("item_id");
			final String status = data.getString("status");
			final String note = data.getString("reply_note");
			if ("seller".equals(role)) {				
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.agreeBox == v.getId()) {
							try {
								// put writes into the caller's offer JSON, so a chosen status
								// stays on that object if the sheet opens again for it.
								data.put("new_status", v.getTag());
							} catch (Exception e) {}
							
							LinearLayout agreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.agreeBox);
							agreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
							
							LinearLayout disagreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.disagreeBox);
							disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
						} else if (R.id.disagreeBox == v.getId()) {
							try {
								data.put("new_status", v.getTag());
							} catch (Exception e) {}
							
							LinearLayout agreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.agreeBox);
							agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
							
							LinearLayout disagreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.disagreeBox);
							disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
						} else if (R.id.submitBtn == v.getId()) {
							if (!data.has("new_status")) {
								Toast.makeText(TabActivityBase.this, getResources().getString(R.string.reply_status_needed), Toast.LENGTH_SHORT).show();
								return;
							}
							
							String newStatus = null;
							try {
								newStatus = data.getString("new_status");
							} catch (Exception e) {}
							
							EditText msgBox = (EditText) offerOptDialogView.findViewById(R.id.msgInp);
							
							UpdateOfferThread th = new UpdateOfferThread();
							th.setOfferId(offerId);
							th.setNewStatus(newStatus);
							th.setReplyNote(msgBox.getText().toString().trim());
							th.start();
							offerOptDialogView.cancel();											
						} else if(R.id.closePopup == v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				TextView submitNote = (TextView) offerOptDialogView.findViewById(R.id.submitNote);
				if (Utils.toIntValue(status) == 1 || Utils.toIntValue(status) == 2) {
					submitNote.setVisibility(View.VISIBLE);
				} else {
					submitNote.setVisibility(View.GONE);
				}
				
				LinearLayout agreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.agreeBox);
				agreeBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) == 1) {
					agreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
				} else {
					agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
				}
				
				LinearLayout disagreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.disagreeBox);
				disagreeBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) == 2) {
					disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
				} else {
					disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
				}

				EditText msgBox = (EditText) offerOptDialogView.findViewById(R.id.msgInp);
				if (Utils.isNullOrEmpty(note)) {
					msgBox.setText("");
				} else {
					msgBox.setText(note);
				}
				
				TextView submitBtn = (TextView) offerOptDialogView.findViewById(R.id.submitBtn);
				submitBtn.setOnClickListener(optListener);
				
				TextView closeBtn = (TextView) offerOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			} else if ("buyer".equals(role)) {
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.optCancelBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateOfferThread th = new UpdateOfferThread();
							th.setOfferId(offerId);
							th.setNewStatus(newStatus);
							th.start();
							offerOptDialogView.cancel();
						} else if (R.id.optLockBox == v.getId()) {
							
							LockOfferThread th = new LockOfferThread();
							th.setOfferId(offerId);
							th.start();
							offerOptDialogView.cancel();
						} else if (R.id.optContinueBox == v.getId()) {
							offerOptDialogView.cancel();
							
							popupItemOfferDialog(data);
						} else if (R.id.closePopup == v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout optCancelBox = (RelativeLayout) offerOptDialogView.findViewById(R.id.optCancelBox);
				optCancelBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) == 0) {
					optCancelBox.setVisibility(View.VISIBLE);
				} else {
					optCancelBox.setVisibility(View.GONE);
				}
				
				RelativeLayout optLockBox = (RelativeLayout) offerOptDialogView.findViewById(R.id.optLockBox);
				optLockBox.setOnClickListener(optListener);
				if ("1".equals(status)) {
					optLockBox.setVisibility(View.VISIBLE);
				} else {
					optLockBox.setVisibility(View.GONE);
				}
				
				RelativeLayout optContinueBox = (RelativeLayout) offerOptDialogView.findViewById(R.id.optContinueBox);
				optContinueBox.setOnClickListener(optListener);
				
				TextView closeBtn = (TextView) offerOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			}
		} catch (Exception e) {}
		
		// The sheet is shown even after a JSON failure, with the content it last held.
		if (!offerOptDialogView.isShowing()) {
			offerOptDialogView.show();
		}
	}
	
	/**
	 * Check options sheet by role. A seller can send material, sees the wait option at status 0
	 * and cancel at status 0 or 1. A buyer or broker sees cancel unless status is 3 or 4, rating
	 * at status 1, 2 or 3, and buy at status 3; the rating option sends its status update and then
	 * opens the rating sheet.
	 */
	protected void popupCheckOptDialog(JSONObject data) {
		String role = null;
		try {
			role = data.getString("role");
		} catch(Exception e) {}
		
		if (checkOptDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View boxView = null;
			if ("seller".equals(role)) {
				boxView = inflater.inflate(R.layout.check_seller_opts_box, null);
			} else if ("buyer".equals(role) || "broker".equals(role)) {
				boxView = inflater.inflate(R.layout.check_buyer_opts_box, null);
			}				
			checkOptDialogView = new TransparentDialog(context, boxView);
		}
		
		try {
			final String checkId = data.getString("id");
			data.getString("item_id");
			final String status = (data != null) ? data.getString("status") : "";
			if ("seller".equals(role)) {	
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.optSendBox == v.getId()) {							
							Bundle bundle = new Bundle();									
							bundle.putString("check_id", checkId);					
							Intent intent = new Intent(TabActivityBase.this, SendMaterialActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							checkOptDialogView.cancel();
						} else if (R.id.optWaitBox == v.getId() || R.id.optCancelBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateCheckThread th = new UpdateCheckThread();
							th.setCheckId(checkId);
							th.setNewStatus(newStatus);
							th.start();
							checkOptDialogView.cancel();
						} else if (R.id.closePopup == v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout optSendBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optSendBox);
				optSendBox.setOnClickListener(optListener);
									
				RelativeLayout optWaitBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optWaitBox);
				optWaitBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) != 0) {
					optWaitBox.setVisibility(View.GONE);
				} else {
					optWaitBox.setVisibility(View.VISIBLE);
				}

				RelativeLayout optCancelBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optCancelBox);
				optCancelBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) == 0
						|| Utils.toIntValue(status) == 1) {
					optCancelBox.setVisibility(View.VISIBLE);
				} else {
					optCancelBox.setVisibility(View.GONE);
				}

				TextView closeBtn = (TextView) checkOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			} else if ("buyer".equals(role) || "broker".equals(role)) {
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.optCancelBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateCheckThread th = new UpdateCheckThread();
							th.setCheckId(checkId);
							th.setNewStatus(newStatus);
							th.start();
							checkOptDialogView.cancel();
						} else if (R.id.optReviewBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateCheckThread th = new UpdateCheckThread();
							th.setCheckId(checkId);
							th.setNewStatus(newStatus);
							th.start();
							
							popupCheckReviewOptDialog(data);
							checkOptDialogView.cancel();
						} else if (R.id.optBuyBox == v.getId()) {
							checkOptDialogView.cancel();
							goToProduct(data);
						} else if (R.id.closePopup == v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout optCancelBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optCancelBox);
				optCancelBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) == 3
						|| Utils.toIntValue(status) == 4) {
					optCancelBox.setVisibility(View.GONE);
				} else {
					optCancelBox.setVisibility(View.VISIBLE);
				}

				RelativeLayout optReviewBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optReviewBox);
				optReviewBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) != 1
						&& Utils.toIntValue(status) != 2
						&& Utils.toIntValue(status) != 3) {
					optReviewBox.setVisibility(View.GONE);
				} else {
					optReviewBox.setVisibility(View.VISIBLE);
				}				

				RelativeLayout optBuyBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optBuyBox);
				optBuyBox.setOnClickListener(optListener);
				if ("3".equals(status)) {
					optBuyBox.setVisibility(View.VISIBLE);
				} else {
					optBuyBox.setVisibility(View.GONE);
				}

				TextView closeBtn = (TextView) checkOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			}
		} catch (Exception e) {}
		
		if (!checkOptDialogView.isShowing()) {
			checkOptDialogView.show();
		}
	}

	/**
	 * Sends one check status change on its own thread: check_id, note from setReview and
	 * new_status, with the reply going to updateCheckRespHandler.
	 */
	class UpdateCheckThread extends Thread {
		private String checkId = null;
		private String newStatus = null;
		private String review = null;
				
		public void setCheckId(String itemId) {
			checkId = itemId;
		}
		
		public void setNewStatus(String status) {
			newStatus = status;
		}
		
		public void setReview(String review) {
			this.review = review;
		}
		
		@Override
		public void run() {
 			Map<String, String> params = new HashMap<String, String>();
 			params.put("check_id", checkId);
 			params.put("note", review);
 			params.put("new_status", newStatus);
 			
 			Message msg = new Message();
 			updateCheckData(msg, params);
	        updateCheckRespHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends one offer status change with its reply note on its own thread; updateOfferRespHandler
	 * reports the result.
	 */
	class UpdateOfferThread extends Thread {
		private String offerId = null;
		private String newStatus = null;
		private String replyNote = null;
		
		public void setOfferId(String itemId) {
			offerId = itemId;
		}
		
		public void setNewStatus(String status) {
			newStatus = status;
		}
		
		public void setReplyNote(String note) {
			replyNote = note;
		}
		
		@Override
		public void run() {
 			Map<String, String> params = new HashMap<String, String>();
 			params.put("offer_id", offerId);
 			params.put("new_status", newStatus);
 			params.put("reply_note", replyNote);
 			
 			Message msg = new Message();
 			updateOfferData(msg, params);
	        updateOfferRespHandler.sendMessage(msg);
		}
	}
	
    /**
     * Locks the price of one offer on its own thread; lockOfferRespHandler opens the product on
     * success.
     */
    class LockOfferThread extends Thread {

        private String offerId = null;

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        @Override
        public void run() {
            Map<String, String> data = new HashMap<String, String>();
            data.put("offer_id", offerId);
            Message msg = new Message();
            lockOfferData(msg, data);
            lockOfferRespHandler.sendMessage(msg);
        }
    }

	/**
	 * Check review opt dialog
	 */
	protected void popupCheckReviewOptDialog(JSONObject check) {
		// Check rating sheet, created once. reviewType is reset to null, then taken from
		// item_review's rating when the check has one, and the matching box is highlighted. A tap
		// on a rating box stores its tag and closes the sheet; submit sends the typed text with
		// reviewType.
		if (checkReviewOptDialogView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater
					.inflate(R.layout.check_buyer_review_box, null);
			checkReviewOptDialogView = new TransparentDialog(context, view);
		}

		try {
			final String checkId = check.getString("id");
			final View.OnClickListener reviewOptOnClickListener = new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if (R.id.veryGoodBox == v.getId() 
							|| R.id.goodBox == v.getId() 
							|| R.id.notGoodBox == v.getId()) {
						reviewType = (String) v.getTag();
						checkReviewOptDialogView.cancel();
						return;
					}

					if (R.id.submitBtn == v.getId()) {

						String review = ((EditText) checkReviewOptDialogView.findViewById(R.id.msgInp)).getText().toString().trim();
						AddCheckReviewThread addCheckReviewThread = new AddCheckReviewThread();
						addCheckReviewThread.setCheckId(checkId);
						addCheckReviewThread.setReview(review);
						addCheckReviewThread.setReviewType(reviewType);
						addCheckReviewThread.start();

						checkReviewOptDialogView.cancel();
						return;
					}

					if (R.id.closePopup == v.getId()) {
						checkReviewOptDialogView.cancel();
					}
				}
			};
			
			reviewType = null;
			JSONObject itemReview = null;
			if (check.has("item_review")) {
				itemReview = check.getJSONObject("item_review");
			}
			TextView submitNote = (TextView) checkReviewOptDialogView.findViewById(R.id.submitNote);
			
			if (itemReview == null) {
				submitNote.setVisibility(View.GONE);
			} else {
				submitNote.setVisibility(View.VISIBLE);
			}
			
			String review = null;
			if ( itemReview != null ) {
				reviewType = itemReview.getString("rating");
				review = itemReview.getString("review");
			}
			
			((LinearLayout) checkReviewOptDialogView.findViewById(R.id.veryGoodBox)).setOnClickListener(reviewOptOnClickListener);
			((LinearLayout) checkReviewOptDialogView.findViewById(R.id.goodBox)).setOnClickListener(reviewOptOnClickListener);
			((LinearLayout) checkReviewOptDialogView.findViewById(R.id.notGoodBox)).setOnClickListener(reviewOptOnClickListener);
			
			// Highlight the option matching the current rating
			LinearLayout optGroup = (LinearLayout) checkReviewOptDialogView.findViewById(R.id.reviewsBox);
			int childCount = optGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				LinearLayout child = (LinearLayout) optGroup.getChildAt(i);
				// A null reviewType matches no tag, so every box is drawn unselected.
				if (child.getTag().equals(reviewType) ) {
					child.setBackgroundResource(R.drawable.border_black_radius);
					TextView option = (TextView) child.getChildAt(0);
					option.setTextColor(getResources().getColor(R.color.white));
					
				} else {
					child.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					TextView option = (TextView) child.getChildAt(0);
					option.setTextColor(getResources().getColor(R.color.black));
				}
			}
			
			EditText reviewInp = (EditText) checkReviewOptDialogView.findViewById(R.id.msgInp);
			if (Utils.isNullOrEmpty(review)) {
				reviewInp.setText("");
			} else {
				reviewInp.setText(review);
			}
			
			((TextView) checkReviewOptDialogView.findViewById(R.id.submitBtn)).setOnClickListener(reviewOptOnClickListener);
			((TextView) checkReviewOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(reviewOptOnClickListener);
			
		} catch (Exception ex) {
			
		}
		if (!checkReviewOptDialogView.isShowing()) {
			checkReviewOptDialogView.show();
		}
	}
	
	/**
	 * Sends one check rating on its own thread; addCheckReviewRespHandler reports the result.
	 */
	class AddCheckReviewThread extends Thread {
		
		private String checkId = null;
		
		public void setCheckId(String _checkId) {
			this.checkId = _checkId;
		}
		
		private String reviewType = null;
		
		public void setReviewType(String _reviewType) {
			this.reviewType = _reviewType;
		}
		
		private String review = null;
		
		public void setReview(String _review) {
			this.review = _review;
		}
		
		public void run() {

			Map<String, String> params = new HashMap<String, String>();
			params.put("check_id", this.checkId);
			params.put("note", this.review);
			params.put("review_type", this.reviewType);
			
			Message message = new Message();
			addCheckReviewData(message, params);
			addCheckReviewRespHandler.sendMessage(message);

		}
		
		
	}
	/**
	 * Each of these helpers posts params to one endpoint and wraps the reply into the caller's
	 * message; an exception leaves the message untouched, and the caller still sends it.
	 */
	private void addCheckReviewData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/checks/addreview";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void updateCheckData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/checks/udpcheck";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateOfferData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/offers/udpoffer";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * New order interface for the offer
	 */
	private void addOfferData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/app/offers/addoffer";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * New order interface for the check
	 */
	private void addCheckData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/app/checks/addcheck";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void lockOfferData(Message message, Map<String, String> params) {

		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/offers/lockoffer";
			String response = new RequestWS().request(context, params, url);
			MsgWrapper.wrap(response, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dismisses the order sheet if one exists.
	 */
	protected void hideOptOrderDialogView() {

		if (optOrderDialogView != null) {
			optOrderDialogView.dismiss();
		}
	}
	/**
	 * Builds a new order sheet each time: every option in popupList gets orderOptActivityListener
	 * and the order JSON as its tag, the back button dismisses the sheet, and showOrderOpts
	 * decides which options show.
	 */
	protected void showOptOrderDialogView(JSONObject order) {
	
		try {
			
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater
					.inflate(R.layout.popup_order_opt_box, null);
			optOrderDialogView = new TransparentDialog(context, view);
			LinearLayout optGroup = (LinearLayout) optOrderDialogView.findViewById(R.id.popupList);
			int childCount = optGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				optGroup.getChildAt(i).setOnClickListener(orderOptActivityListener);
			}

			// Hide the current popup
			((TextView) optOrderDialogView.findViewById(R.id.returnBack)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hide the popup
					if (optOrderDialogView != null) {
						optOrderDialogView.dismiss();
					}
				}
			});	
			// Attach the order to every option
			for (int i = 0; i < childCount; i++) {
				optGroup.getChildAt(i).setTag(order);
			}

			optOrderDialogView.getWindow().setWindowAnimations(R.style.share_animation); 
			showOrderOpts(order, optGroup);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Shows the order options the current user may use. Because the sheet is new each time, it
	 * only switches buttons on, starting from the layout's defaults. For task or buy-type orders
	 * the roles swap: the adder acts where the biz user acts on other orders.
	 */
	protected void showOrderOpts(JSONObject _order, LinearLayout _orderOptsBox) {
		try {
			int childCount = _orderOptsBox.getChildCount();
			
			String order_product_type = _order.getString("product_type");
			
			String order_item_type = _order.getString("item_type");
			
			String order_status =  _order.getString("status");
			
			long order_adder_id =  Utils.toLongValue(_order
					.getString("adder_id"));
			
			long order_biz_id = Utils.toLongValue(_order.getString("biz_id"));
			
			int order_deposit_payed = 0;
			if (_order.has("guaranteePayed")) {
				order_deposit_payed =  Utils.toIntValue(_order.get("guaranteePayed"));
			}
			int order_payed_status = 0;
			if (_order.has("payed")) {
				order_payed_status =  Utils.toIntValue(_order.get("payed"), 0);
			}

			String payed_certification = null;
			if (_order.has("payed_certification")) {
				payed_certification = _order.getString("payed_certification");
			}
			
			String transfered_certification = null;
			if (_order.has("transfered_certification")) {
				transfered_certification = _order.getString("transfered_certification");
			}
			
			// Transfer proof: paid-flag orders in ORDER_PREPARING, for the adder on task or buy
			// orders and the biz user otherwise.
			TextView orderTransferedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderTransferedBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PREPARING).equals(order_status)) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PREPARING).equals(order_status) ) {
					orderTransferedBtn.setVisibility(View.VISIBLE);
				}
			}
			
			
			// Payment proof: paid-flag orders in ORDER_UNPAY with no proof yet, for the biz user
			// on task or buy orders and the adder otherwise.
			TextView orderPayedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayedBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status) && Utils.isNullOrEmpty(payed_certification)) {
					orderPayedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status) && Utils.isNullOrEmpty(payed_certification)) {
					orderPayedBtn.setVisibility(View.VISIBLE);
				}
			}
			
			// Accept payment: task or buy orders need the adder, ORDER_PAYED and a proof; other
			// orders need the biz user, ORDER_PREPARING and a proof.
			TextView orderPayAcceptedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayAcceptedBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PAYED).equals(order_status) && !Utils.isNullOrEmpty(payed_certification)) {
					orderPayAcceptedBtn.setVisibility(View.VISIBLE);
				}
				
			} else {
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_PREPARING).equals(order_status)&& !Utils.isNullOrEmpty(payed_certification) ) {
					orderPayAcceptedBtn.setVisibility(View.VISIBLE);
				}
			}
			
			// Task orders only: the label asks the biz user to check and the adder to post, and
			// the button shows unless the order is unaccepted, cancelled or finished.
			TextView orderCheckBtn = (TextView) optOrderDialogView.findViewById(R.id.orderCheckBtn);
			if (AppConst.TASK.equalsIgnoreCase(order_product_type)) {
				// Set the message
				if (order_biz_id == AppConst.userState.getUserId()) {
					orderCheckBtn.setText(getString(R.string.go_check_now));
				} else if (order_adder_id == AppConst.userState.getUserId()) {
					orderCheckBtn.setText(getString(R.string.go_post_now));
				}
				if (!("" + LesConst.ORDER_UNACCEPTED).equals(order_status) && !("" + LesConst.ORDER_CANCELED).equals(order_status) && !("" + LesConst.ORDER_FINISHED).equals(order_status)) {
					orderCheckBtn.setVisibility(View.VISIBLE);
				}
				
			}
			
			
			
			
			// Pay: paid-flag orders in ORDER_UNPAY, for the biz user on task or buy orders and the
			// adder otherwise.
			TextView orderPayBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {
				if ( order_payed_status == 1 && order_biz_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status)) {
					orderPayBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 && order_adder_id == AppConst.userState.getUserId() && ("" + LesConst.ORDER_UNPAY).equals(order_status)) {
					orderPayBtn.setVisibility(View.VISIBLE);
				}
			}
			
			// Platform fee: orders with payed 0 and the guarantee paid that are not finished,
			// cancelled or refunded, for the biz user on task or buy orders and the adder
			// otherwise.
			TextView orderPayPlatFeeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeeBtn);
			TextView orderPayPlatFeePayedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayPlatFeePayedBtn);
			
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {				
				if ( order_payed_status == 0 
						&&  order_biz_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status)
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& order_deposit_payed == 1) {
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 0 
						&&  order_adder_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status)
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& order_deposit_payed == 1) {
					
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}
			
			// Guarantee: only the biz user, on non-task orders without a paid guarantee that are
			// still open; the label asks to accept and pay when unaccepted and just to pay when
			// accepted.
			TextView orderPayGuaranteeBtn = (TextView) optOrderDialogView.findViewById(R.id.orderPayGuaranteeBtn);
			if ( 	order_deposit_payed == 0 &&
					order_biz_id == AppConst.userState.getUserId() &&
					!AppConst.TASK.equalsIgnoreCase(order_product_type) &&
					!("" + LesConst.ORDER_FINISHED).equals(order_status) &&
					!("" + LesConst.ORDER_CANCELED).equals(order_status) &&
					!("" + LesConst.ORDER_REFUND).equals(order_status)) {
				
				if ( ("" + LesConst.ORDER_UNACCEPTED).equals(order_status)) {
					orderPayGuaranteeBtn.setText(context.getString(R.string.accept_n_guarantee_pay));	
				} else if ( ("" + LesConst.ORDER_ACCEPTED).equals(order_status)) {
					orderPayGuaranteeBtn.setText(context.getString(R.string.guarantee_pay));	
				}
				orderPayGuaranteeBtn.setVisibility(View.VISIBLE);
			}
			
			

			TextView orderAcceptBtn = (TextView) optOrderDialogView.findViewById(R.id.orderAcceptBtn);
			if (order_biz_id == AppConst.userState.getUserId()) {
				("" + LesConst.ORDER_UNACCEPTED).equals(order_status);
			}

			TextView orderDeliveredBtn = (TextView) optOrderDialogView.findViewById(R.id.orderDeliveredBtn);
			if ( order_payed_status == 1 
					&&  order_biz_id == AppConst.userState.getUserId() 
					&& !("" + LesConst.ORDER_FINISHED).equals(order_status)
					&& !("" + LesConst.ORDER_CANCELED).equals(order_status)
					&& !("" + LesConst.ORDER_REFUND).equals(order_status) 
					) {
				("" + LesConst.ORDER_UNPAY).equals(order_status);
			}
			
			// Received: task or buy orders need the biz user, a transfer proof and a status past
			// the payment steps; other orders need the adder and a status past unpaid and
			// unaccepted.
			TextView orderReceivedBtn = (TextView) optOrderDialogView.findViewById(R.id.orderReceivedBtn);
			if ((AppConst.TASK.equalsIgnoreCase(order_product_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(order_item_type)) ) {				
				if ( order_payed_status == 1 
						&&  order_biz_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status) 
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)  
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& !("" + LesConst.ORDER_UNPAY).equals(order_status)
						&& !("" + LesConst.ORDER_PAYED).equals(order_status)
						&& !("" + LesConst.ORDER_UNACCEPTED).equals(order_status)
						&& !Utils.isNullOrEmpty(transfered_certification)) {

					orderReceivedBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if ( order_payed_status == 1 
						&&  order_adder_id == AppConst.userState.getUserId() 
						&& !("" + LesConst.ORDER_FINISHED).equals(order_status) 
						&& !("" + LesConst.ORDER_CANCELED).equals(order_status)  
						&& !("" + LesConst.ORDER_REFUND).equals(order_status)
						&& !("" + LesConst.ORDER_UNPAY).equals(order_status)
						&& !("" + LesConst.ORDER_UNACCEPTED).equals(order_status)) {
					if (!Utils.isNullOrEmpty(transfered_certification)) {
						orderReceivedBtn.setVisibility(View.VISIBLE);
					} else {
						orderReceivedBtn.setVisibility(View.VISIBLE);
					}
					
				}
			}

			// Cancel shows for any user unless the order is delivering, finished, cancelled or
			// refunded.
			TextView cancelOrderBtn = (TextView) optOrderDialogView.findViewById(R.id.cancelOrderBtn);
			if ( !("" + LesConst.ORDER_DELIVERING).equals(order_status) 
					&&
					!("" + LesConst.ORDER_FINISHED).equals(order_status)
					&&
					!("" + LesConst.ORDER_CANCELED).equals(order_status)
					&&
					!("" + LesConst.ORDER_REFUND).equals(order_status)
				) {
				cancelOrderBtn.setVisibility(View.VISIBLE);
			}
			TextView addDeliveryBtn = (TextView) optOrderDialogView.findViewById(R.id.addDeliveryBtn);
			if ( order_payed_status == 1 
					&&  order_biz_id == AppConst.userState.getUserId() 
					&&  !("" + LesConst.ORDER_CANCELED).equals(order_status)) {
				("" + LesConst.ORDER_REFUND).equals(order_status);
			}
			// Show the tip box only when no option is visible
			boolean optSetFlag = false;
			LinearLayout noOptsTipBox =  (LinearLayout) optOrderDialogView.findViewById(R.id.noOptsTipBox);
			
			
			for (int i = 0; i < childCount; i++) {
				View child = _orderOptsBox.getChildAt(i);
				// The tip box itself does not count as an option.
				if (child.getId() == R.id.noOptsTipBox) {
					continue;
				}
				if (child.getVisibility() == View.VISIBLE) {
					optSetFlag = true;
					break;
				}
			}
			
			if (optSetFlag) {
				noOptsTipBox.setVisibility(View.GONE);
			} else {
				noOptsTipBox.setVisibility(View.VISIBLE);
			}
			
			optOrderDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirmation for an order status change: the dialog is built once, its title and tip are set
	 * each time, and a new listener is bound so confirm sends this call's order id and status
	 * through updateOrder. The other button only closes it.
	 */
	private void confirmUpdateOrder(final String orderId, final String orderStatus, String title, String tip) {


		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.confirm_dialog_cc,
				null);
		if (confirmUpdateOrderDialogView == null) {
			confirmUpdateOrderDialogView = new CommonDialog(context, view);
		}

		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.pageTitle)).setText(title);
		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.tipText)).setText(tip);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (R.id.actConfirm == v.getId()) {
					confirmUpdateOrderDialogView.dismiss();
					updateOrder(orderId, orderStatus);
				} else {
					confirmUpdateOrderDialogView.dismiss();
				}
			}

		};
		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.actConfirm))
				.setOnClickListener(onClickListener);
		((TextView) confirmUpdateOrderDialogView.findViewById(R.id.actCancel))
				.setOnClickListener(onClickListener);

		confirmUpdateOrderDialogView.show();

	}
	

	
	/**
	 * Shows a new loading dialog, then posts the order id and status to /profile/orders/update on
	 * a new thread; updateOrderHandler closes the dialog and reports.
	 */
	public void updateOrder(final String orderId, final String orderStatus) {

		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		Thread thread = new Thread() {
			public void run() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("order_status", orderStatus);

				String url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/update";
				String response = new RequestWS().request(context, params, url);
				
				Message msg = new Message();
				MsgWrapper.wrap(response, msg);
				updateOrderHandler.sendMessage(msg);
			}
		};

		thread.start();

	}
	

	
	/**
	 * Cancels the more-options sheet if one exists.
	 */
	protected void hideMoreOptsDialog() {
		// Hide the popup
		if (moreOptsDialogView != null) {
			moreOptsDialogView.cancel();
		}
	}

  //显示商品的更多菜单操作开关
  protected void showMoreOptsDialog(View.OnClickListener listener){
    // Built once: the listener is bound to the four options only on the first call, so later calls
    // keep using the first listener.
    if (moreOptsDialogView == null) {
      View v = LayoutInflater.from(context).inflate(R.layout.common_posted_opts_box, null);
      moreOptsDialogView = new TransparentDialog(context,v);
      ((ImageView) moreOptsDialogView.findViewById(R.id.closePopup)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (moreOptsDialogView != null)moreOptsDialogView.dismiss();
        }
      });
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.viewOpt)).setOnClickListener(listener);
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.completeItemOpt)).setOnClickListener(listener);
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.postOpt)).setOnClickListener(listener);
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.manItemsOpt)).setOnClickListener(listener);
    }
    moreOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
    moreOptsDialogView.show();
  }

  //系統通知 推送通知
  protected void pushNotification(String type,Bundle bundle,int icon,String title,String content){
    // Posts a notification: bought and sold order types open their order lists, system notices and
    // user messages the interactions screen, and any other type posts nothing. The back stack
    // comes from the target's parent chain, and the id from Utils.getRandomId means a notification
    // only replaces an earlier one with the same id.
    Intent intent = null;

    try{
      if( AppConst.BOUGHT_ORDER.equalsIgnoreCase(type) ){
        intent = new Intent(context, OrderFromActivity.class);
      }else if( AppConst.SOLD_ORDER.equalsIgnoreCase(type) ){
        intent = new Intent(context, OrderToActivity.class);
      }else if(AppConst.SYS_NOTICE.equalsIgnoreCase(type) || AppConst.USER_MESSAGE.equalsIgnoreCase(type)){
        intent = new Intent(context, TabInteractionsActivity.class);
      }
      if(intent == null){
        return;
      }

      if( bundle != null ){ intent.putExtras(bundle);}

      //Building Your Back Stack
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addNextIntentWithParentStack(intent);

      // Request code 0 with FLAG_UPDATE_CURRENT makes notifications for the same screen share one
      // PendingIntent, whose extras are replaced by the latest bundle.
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,AppConst.COMMON_CHANNEL_ID)
              .setSmallIcon(icon)
              .setContentTitle(title)
              .setContentText(content)
              .setPriority(NotificationCompat.PRIORITY_DEFAULT)
              .setContentIntent(resultPendingIntent)
              .setAutoCancel(true);
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      int _id = Utils.getRandomId();
      notificationManager.notify(_id, mBuilder.build());
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  //举报弹框
  private void popupFlagDialog(String proId){
    // Report sheet, created once; a new listener is bound on each call so the option tags are
    // reported against this product.
    View popupView = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
    if (flagDialogView == null) {flagDialogView = new CommonDialog(context,popupView);}
    View.OnClickListener _listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        flagDialogView.dismiss();
        String tag = (String)view.getTag();
        submitReportData(proId,tag);
      }
    };
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt1)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt2)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt3)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt4)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt5)).setOnClickListener(_listener);
    ((LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v){
        flagDialogView.dismiss();
      }
    });
    flagDialogView.show();
  }
  private void submitReportData(final String proId,final  String detail){
    new Thread() {
      public void run() {
        // The Looper is prepared, then quit after posting, so loop() returns and the thread is
        // released once the report is sent.
        Looper.prepare();
        // Sends the item id, the fixed type product and the tapped option's tag as detail.
        Map<String, String> dataPost = new HashMap<String, String>();
        dataPost.put("item_id",""+proId);
        dataPost.put("type","product");
        dataPost.put("detail",""+detail);
        RequestWS client = new RequestWS();
        String result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/addflag");
        Message msg = new Message();
        MsgWrapper.wrap(result, msg);
        postReportDataHandler.sendMessage(msg);
        Looper.myLooper().quit();
        Looper.loop();
      }
    }.start();
  }
  /**
   * 弹框确认是否告知用户隐私说明
   */
  protected void popupPrivacyConfirmWindow(){
    // Privacy prompt: cancel closes the dialog and finishes this activity, confirm saves
    // LesConst.YES to privacy.together.ini and closes it. Links in the text are clickable through
    // LinkMovementMethod.
    View popupView = LayoutInflater.from(context).inflate(R.layout.privacy_confirm_dialog,null);
    ((TextView)popupView.findViewById(R.id.tipTextEntry)).setMovementMethod(LinkMovementMethod.getInstance());
    ((TextView)popupView.findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if(privacyConfirmDialogView != null){
            privacyConfirmDialogView.dismiss();
            finish();
          }
        }
      });
      ((TextView)popupView.findViewById(R.id.confirmBtn)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if(privacyConfirmDialogView != null){
            Utils.saveFile("privacy.together.ini",""+ LesConst.YES);
            privacyConfirmDialogView.dismiss();
          }
        }
      });
      if (privacyConfirmDialogView == null) {privacyConfirmDialogView = new CommonDialog(context,popupView);}
      privacyConfirmDialogView.show();
  }

  /**
   * Opens the product screen: task products go to TaskActivity when hasOldStepData is 1 and
   * Task20Activity otherwise, all others to ProductActivity. hasOldStepData is read with get, so
   * JSON without it throws and the catch leaves the user where they are.
   */
  protected void goToProduct(JSONObject product) {
    try{
      String pro_id = product.getString("id");
      String product_type = product.has("product_type")?product.getString("product_type"):"";
      int hasOldStepData = Utils.toIntValue(product.get("hasOldStepData"));
      Bundle extras = new Bundle();
      extras.putString("pro_id", pro_id);
      Class<?> cls = ProductActivity.class;
      if(AppConst.TASK.equalsIgnoreCase(product_type)){
        if(hasOldStepData==1){
          cls = TaskActivity.class;
        }else{
          cls = Task20Activity.class;
        }
      }
      Intent intent = new Intent(context,cls);
      intent.putExtras(extras);
      startActivity(intent);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Opens the create screen by type, task products going to ProductTaskSetActivity; the content
   * travels in AppConst.proEditState, not in the intent.
   */
  protected void goToProductCreate(JSONObject product) {
    try{
      String product_type = product.has("product_type")?product.getString("product_type"):"";
      Intent intent;
      if(AppConst.TASK.equalsIgnoreCase(product_type)){
        intent = new Intent(context, ProductTaskSetActivity.class);
      }else{
        intent = new Intent(context, AddProductActivity.class);
      }
      startActivity(intent);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * 手机震动
   */
  protected void virate(Context context, long seconds){
    // Delegates vibration to VibrateUtil with the given duration.
    VibrateUtil.vibrate(context,seconds);
  }

  /**
   * 手机取消震动
   */
  protected void virateCancel(Context context){
    VibrateUtil.virateCancel(context);
  }

  //查找context对应的activity对象
  protected Activity findActivity(Context context){
    // Unwraps ContextWrapper layers until an Activity turns up; null when the chain holds none.
    if(context instanceof Activity) {
      return (Activity)context;
    }else if(context instanceof ContextWrapper){
      return findActivity(((ContextWrapper)context).getBaseContext());
    }
    return null;
  }

  /**
   * 隐藏创建商品的dialog
   */
  protected void hideProductCreateOptDialog(){
    // Dismisses the create-product sheet if one exists.
    if(productCreateOptDialogView != null){
      productCreateOptDialogView.dismiss();
    }
  }

  /**
   * 创建商品的选择弹框视图
   */
  protected void popupProductCreateOptDialog() {
    // Create-product sheet, created once; all three controls use productCreateOptActivityListener.
    if (productCreateOptDialogView == null) {
      View v = LayoutInflater.from(context).inflate(R.layout.create_product_opts_box, null);
      productCreateOptDialogView = new TransparentDialog(context, v);
    }
    //关闭弹框
    ImageView closePopup = (ImageView) productCreateOptDialogView.findViewById(R.id.closePopup);
    closePopup.setOnClickListener(productCreateOptActivityListener);
    //创建考核
    RelativeLayout postTask = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postTask);
    postTask.setOnClickListener(productCreateOptActivityListener);
    //创建普通商品
    RelativeLayout postDefault = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postDefault);
    postDefault.setOnClickListener(productCreateOptActivityListener);
    if (!productCreateOptDialogView.isShowing()) productCreateOptDialogView.show();
  }

  /**
   * 启动微信扫码页面
   * @param context
   */
  protected void goWxScan(Context context) {
    // Opens the WeChat scanner through its launch intent with a shortcut extra; when the client is
    // absent the launch intent is null, putExtra throws and the no_wx_found toast appears.
    try {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
      intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
      context.startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(context, context.getResources().getString(R.string.no_wx_found), Toast.LENGTH_SHORT).show();
    }
  }

  protected void hideItemActions(){
    if(itemActionsDialogView != null){
      itemActionsDialogView.cancel();
    }
  }

  //显示喜欢、逛逛、加到清单弹窗
  protected void showListTasteOptDialog(final String itemId){
    // Taste options sheet, created once; each call hides the item actions and rebinds like and fav
    // to this item id. The album option only closes the sheet and the tip option stays hidden.
    hideItemActions();
    if( optTasteDialogView == null ) {
      View _itemView = LayoutInflater.from(context).inflate(R.layout.fav_like_dialog_box, null);
      optTasteDialogView = new TransparentDialog(context, _itemView);
    }
    optTasteDialogView.getWindow().setWindowAnimations(R.style.share_animation);

    TextView closeDialog = (TextView)optTasteDialogView.findViewById(R.id.closeDialog);
    closeDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        optTasteDialogView.cancel();
      }
    });
    //清单喜欢
    LinearLayout likeItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.likeItemBox);
    final TextView likeItem = (TextView)optTasteDialogView.findViewById(R.id.likeItem);
    likeItemBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        optTasteDialogView.cancel();
        likeListTasteItem(itemId);
      }
    });
    //清单逛逛
    LinearLayout favItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.favItemBox);
    final TextView favItem = (TextView)optTasteDialogView.findViewById(R.id.favItem);
    favItemBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        optTasteDialogView.cancel();
        favListTasteItem(itemId);
      }
    });
    //清单添加到专辑
    LinearLayout addItemToAlbumBox = (LinearLayout)optTasteDialogView.findViewById(R.id.addItemToAlbumBox);
    TextView addItemToAlbum = (TextView)optTasteDialogView.findViewById(R.id.addItemToAlbum);

    addItemToAlbumBox.setVisibility(View.VISIBLE);
    addItemToAlbumBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        optTasteDialogView.cancel();
      }
    });
    //清单显示成tip
    LinearLayout tipItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.tipItemBox);
    tipItemBox.setVisibility(View.GONE);//box隐藏
    tipItemBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

      }
    });
    optTasteDialogView.show();
  }

  /**
   * Toggles a favourite on a taste item; favListTasteItemHandler says whether it is now on or off.
   */
  protected void favListTasteItem(final String itemId){
    new Thread() {
      public void run() {
        Map<String, String> dataPost = new HashMap<String, String>();
        dataPost.put("item_id",""+itemId);
        RequestWS client = new RequestWS();
        String result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/taste/favtaste");
        Message msg = new Message();
        MsgWrapper.wrap(result, msg);
        favListTasteItemHandler.sendMessage(msg);
      }
    }.start();
  }

  /**
   * Toggles a like on a taste item; likeListTasteItemHandler reports the new state.
   */
  protected void likeListTasteItem(final String itemId){
    new Thread() {
      public void run() {
        Map<String, String> dataPost = new HashMap<String, String>();
        dataPost.put("item_id",""+itemId);
        RequestWS client = new RequestWS();
        String result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/taste/liketaste");
        Message msg = new Message();
        MsgWrapper.wrap(result, msg);
        likeListTasteItemHandler.sendMessage(msg);
      }
    }.start();
  }

  //拉取用户圈子
  protected void pullMyGroups(final int tab){
    // Fetches up to LesConst.TOP_100 groups from offset 0: tab 0 asks for the groups the user
    // created and tab 1 for joined ones. Any other tab sends neither a request nor a message.
    new Thread() {
      public void run() {
        try{
          Map<String, String> dataPost = new HashMap<String, String>();
          dataPost.put("s", "0");
          dataPost.put("l", ""+LesConst.TOP_100);
          RequestWS client = new RequestWS();
          String result = "";
          if(tab == 0){//我创建的圈子
            result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/circle/mycirclelist");
          }else if(tab == 1){//我加入的圈子
            result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/circle/mysubscribingcirclelist");
          }
          Message msg = new Message();
          MsgWrapper.wrap(result, msg);
          if(tab == 0){//我创建的圈子
            myGroupsHandler.sendMessage(msg);
          }else if(tab == 1){ //我加入的圈子
            myGroupsJoinedHandler.sendMessage(msg);
          }
        }catch(Exception e){e.printStackTrace();}
      }
    }.start();
  }

  /**
   * Shows the cached list for the tab, or fetches it first and lets the handler show it.
   */
  protected void pickAGroup(int tab){
    if(tab == 0){//我创建的圈子
      if(myGroups == null){
        pullMyGroups(tab);
      }else{
        showMyGroupsDialogView(tab);
      }
    }else if(tab == 1){ //我加入的圈子
      if(myGroupsJoined == null){
        pullMyGroups(tab);
      }else{
        showMyGroupsDialogView(tab);
      }
    }
  }

  /**
   * Group picker, created once and refilled from the cached list for the tab. The tab headers swap
   * colours and call pickAGroup with their tag; tapping a group closes the picker and opens the
   * share message sheet. A tab other than 0 or 1 has no list, and the exception is only logged.
   */
  protected void showMyGroupsDialogView(final int tab){
    try{
      if(myGroupsDialogView == null) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_group_share_box, null);
        myGroupsDialogView = new TransparentDialog(context,popupView);
      }else{
        myGroupsDialogView.dismiss();
      }
      myGroupsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
      try {
        //我创建的
        JSONObject groupObj = null;
        final TextView myGroupsTabView = ((TextView)myGroupsDialogView.findViewById(R.id.myGroupsTab));
        //我加入的
        final TextView myGroupsJoinedTabView = ((TextView)myGroupsDialogView.findViewById(R.id.myGroupsJoinedTab));
          //我创建的的
          myGroupsTabView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              myGroupsTabView.setTextColor(getResources().getColor(R.color.app_color));
              myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
              myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.light_black));
              myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
              pickAGroup(Utils.toIntValue(myGroupsTabView.getTag()));
            }
          });
          //我加入的
          myGroupsJoinedTabView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              myGroupsTabView.setTextColor(getResources().getColor(R.color.light_black));
              myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
              myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.app_color));
              myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
              pickAGroup(Utils.toIntValue(myGroupsJoinedTabView.getTag()));
            }
          });

          //关闭底部弹窗
          ImageView closePopup = (ImageView)myGroupsDialogView.findViewById(R.id.closePopup);
          closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              myGroupsDialogView.dismiss();
            }
          });
          LinearLayout itemBox = null;
          LinearLayout groupsBox = (LinearLayout)myGroupsDialogView.findViewById(R.id.itemsBox);
          groupsBox.removeAllViews();
          final LayoutInflater inflater = LayoutInflater.from(context);
          final JSONArray groups = (tab==0)?myGroups:(tab==1)?myGroupsJoined:null;
          for (int i = 0; i < groups.length(); i++) {
            groupObj = groups.getJSONObject(i);
            final JSONObject resultObjVal = groupObj;
            String name = resultObjVal.getString("name");
            String circle_icon = resultObjVal.getString("circle_icon");
            itemBox = (LinearLayout) inflater.inflate(R.layout.circle_item_share, null);
            itemBox.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                myGroupsDialogView.dismiss();
                showShareMessageDialogView(resultObjVal);
              }
            });
            itemBox.setTag(resultObjVal);
            ImageView ava = (ImageView) itemBox.findViewById(R.id.listCirclePhoto);
            if (!Utils.isNullOrEmpty(circle_icon)) {
              try {
                Glide.with(context).load(circle_icon).into(ava);
              } catch (Exception e) {
              }
            }else{
              ava.setImageResource(R.drawable.default_group_icon);
            }
            ((TextView) itemBox.findViewById(R.id.circleName)).setText(name);
            groupsBox.addView(itemBox, i);
          }
          myGroupsDialogView.show();
      } catch (Exception e) {e.printStackTrace();}
    }catch (Exception e){
      e.printStackTrace();
    }
  }

    /**
     * Empty hooks: parseLocsData calls the clear hooks for every level below the one picked, and
     * subclasses override them to reset their own fields and views.
     */
    protected void clearProvinceData() {
    }

    protected void clearCityData() {
    }

    protected void clearCountyData() {
    }

    protected void clearAddressData() {
    }

    /**
     * Called after every category toggle in parseCatsData.
     */
    protected void setCatsData() {
    }

    /**
     * Called after a pick in pickRadioCatsData.
     */
    protected void setRadioCatData() {
    }

    /**
     * Called when a location level is picked in parseLocsData or matched by parsePickedLocData;
     * the city, county and country hooks below work the same way.
     */
    protected void setProvinceData() {

    }

    protected void setCityData() {

    }

    protected void setCountyData() {

    }

    protected void setCountryData() {

    }

    /**
     * Called after a login succeeds and after a country or language is chosen.
     */
    protected void reloadPage() {
    }

    protected void initBanner() {
    }

    /**
     * Share-to-group sheet, created once and refilled: submit closes it and, for a logged-in user,
     * posts the static share item to the group. The detail is the title alone, or the title, " --
     * " and the message, so title Lamp with message look gives Lamp -- look.
     */
    protected void showShareMessageDialogView(final JSONObject groupObj) {
        try {
            if (shareMessageDialogView == null) {
                View interactionDialogView = LayoutInflater.from(context).inflate(R.layout.interaction_box, null);
                shareMessageDialogView = new TransparentDialog(context, interactionDialogView);
            } else {
                shareMessageDialogView.dismiss();
            }
            TextView titleView = (TextView) shareMessageDialogView.findViewById(R.id.popupTitle);
            titleView.setText(getString(R.string.share_to_group));
            TextView closePopupView = (TextView) shareMessageDialogView.findViewById(R.id.closePopup);
            closePopupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareMessageDialogView.dismiss();
                }
            });
            final EditText msgInpView = (EditText) shareMessageDialogView.findViewById(R.id.msgInp);
            TextView submitInteractionBtn = (TextView) shareMessageDialogView.findViewById(R.id.submitInteractionBtn);
            submitInteractionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareMessageDialogView.dismiss();
                    String msg = msgInpView.getText().toString();
                    String groupId = "";
                    try {
                        groupId = groupObj.getString("id");
                    } catch (Exception e) {
                    }
                    if (AppConst.userState.isLoggedIn()) {
                        try {
                            Map<String, String> data = new HashMap<String, String>();
                            data.put("detail", Utils.isNullOrEmpty(msg) ? title : title + " -- " + msg);
                            data.put("circle_id", groupId);
                            data.put("item_id", itemId);
                            data.put("item_type", itemTypeShare);
                            postInteractionItemData(data);
                            msgInpView.setText("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        popupLoginWindow(null);
                    }
                }
            });
            Window window = shareMessageDialogView.getWindow();
            window.setWindowAnimations(R.style.share_animation);
            shareMessageDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the group share to /profile/addinteraction on a new thread; postInteractionHandler
     * reports it.
     */
    private void postInteractionItemData(Map<String, String> data) {
        new Thread() {
            @Override
            public void run() {
                String url = LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction";
                RequestWS request = new RequestWS();
                String str = request.request(context, data, url);
                Message msg = new Message();
                MsgWrapper.wrap(str, msg);
                postInteractionHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Empty hooks for subclasses: the delivery dialog, the order status update after updateOrder,
     * and the non-QR payment choices in popupPayWindow.
     */
    protected void popupUpdateOrderDeliveryDialogView(String orderId) {

    }

    protected void updateOrderStatus(String orderId, String deliveryCompany, String deliveryNumber) {

    }

    protected void alipayClicked() {

    }

    protected void wechatpayClicked() {

    }

    /**
     * Loads the image of the given source and shares the item with it.
     */
    protected class ShareToImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;
        private String itemId;
        private String title;

        public ShareToImageGetter(Context context, TextView textView, String itemId, String title) {
            this.context = context;
            this.textView = textView;
            this.itemId = itemId;
            this.title = title;
        }

        /**
         * Returns null at once; the image loads in an AsyncTask, and onPostExecute, on the main
         * thread, calls shareTo with the item id, the title and the loaded drawable. A failed load
         * shares nothing.
         */
        @Override
        public Drawable getDrawable(String source) {
            ImageGetterAsyncTask task = new ImageGetterAsyncTask();
            task.execute(source);
            return null;
        }

        /**
         * Default frame is the display width by three quarters of it, so a 1080-pixel display
         * gives 1080 by 810; the context must be an Activity.
         */
        public Rect getDefaultImageBounds(Context context) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = width * 3 / 4;
            // bounds
            return new Rect(0, 0, width, height);
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

            @Override
            protected void onPostExecute(Drawable widerDrawable) {
                if (widerDrawable != null) {
                    shareTo(itemId, title, widerDrawable);
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            /**
             * Loads the image from the URL, converts it to a bitmap and fits its bounds into the
             * default frame. The maxZoom call only post-scales the shared matrix field; the bitmap
             * is unchanged.
             */
            public Drawable fetchDrawable(String url) {
                Drawable drawable;
                try {
                    URL src = new URL(url);
                    Drawable d = Drawable.createFromResourceStream(context.getResources(), null, src.openStream(), "", null);
                    Bitmap orgBitmap = ImageUtil.drawableToBitmap(d);
                    maxZoom(orgBitmap);
                    drawable = new BitmapDrawable(getResources(), orgBitmap);
                } catch (Exception e) {
                    return null;
                }

                Rect r = getDefaultImageBounds(context);
                int width = r.width();
                int height = r.height();

                double widthRatio = (double) drawable.getIntrinsicWidth() / (double) width;
                double heightRatio = (double) drawable.getIntrinsicHeight() / (double) height;

                // The larger ratio decides, floored at 1 so images are only shrunk. A 2160 by 1620
                // image in a 1080 by 810 frame gives ratio 2 and bounds 1080 by 810; a 540 by 300
                // image keeps its size.
                double minRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
                if (minRatio < 1) {
                    minRatio = 1;
                }
                // change the scale of the image
                drawable.setBounds(0, 0, (int) ((double) drawable.getIntrinsicWidth() / minRatio),
                        (int) ((double) drawable.getIntrinsicHeight() / minRatio));
                return drawable;
            }
        }
    }

    /**
     * Html.ImageGetter that returns a placeholder URLDrawable at once and loads the real image in
     * an AsyncTask; when it arrives the placeholder draws it and the TextView is asked to lay out
     * again.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;

        public URLImageGetter(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        public Drawable getDrawable(String source) {
            URLDrawable urlDrawable = new URLDrawable(context);
            ImageGetterAsyncTask task = new ImageGetterAsyncTask(urlDrawable);
            task.execute(source);
            // return reference to URLDrawable which will asynchronously load the image specified in the src tag
            return urlDrawable;
        }

        public Rect getDefaultImageBounds(Context context) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = width * 3 / 4;
            // bounds
            return new Rect(0, 0, width, height);
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            URLDrawable urlDrawable;

            public ImageGetterAsyncTask(URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected void onPostExecute(Drawable widerDrawable) {
                if (widerDrawable != null) {
                    // The placeholder now draws the loaded image, and loaded becomes true.
                    urlDrawable.drawable = widerDrawable;
                    urlDrawable.loaded = true;
                    textView.requestLayout();
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            /**
             * Same loading and fitting as in ShareToImageGetter, including the maxZoom call on the
             * shared matrix.
             */
            public Drawable fetchDrawable(String url) {
                Drawable drawable;
                try {
                    URL src = new URL(url);
                    Drawable d = Drawable.createFromResourceStream(context.getResources(), null, src.openStream(), "", null);
                    Bitmap orgBitmap = ImageUtil.drawableToBitmap(d);
                    maxZoom(orgBitmap);
                    drawable = new BitmapDrawable(getResources(), orgBitmap);
                } catch (Exception e) {
                    return null;
                }

                Rect r = getDefaultImageBounds(context);
                int width = r.width();
                int height = r.height();

                double widthRatio = (double) drawable.getIntrinsicWidth() / (double) width;
                double heightRatio = (double) drawable.getIntrinsicHeight() / (double) height;

                double minRatio = widthRatio > heightRatio ? widthRatio : heightRatio;

                if (minRatio < 1) {
                    minRatio = 1;
                }
                // change the scale of the image
                drawable.setBounds(0, 0, (int) ((double) drawable.getIntrinsicWidth() / minRatio),
                        (int) ((double) drawable.getIntrinsicHeight() / minRatio));
                return drawable;
            }
        }
    }

    /**
     * Drawable that draws whatever drawable it wraps; it starts with the launcher icon at the
     * default frame, and URLImageGetter swaps in the loaded image. The context must be an Activity
     * because the frame comes from its window manager.
     */
    protected class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;
        protected boolean loaded = false;

        public URLDrawable(Context context) {
            this.setBounds(getDefaultImageBounds(context));
            // use a default image
            drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
            drawable.setBounds(getDefaultImageBounds(context));
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        public Rect getDefaultImageBounds(Context context) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = width * 3 / 4;
            // bounds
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
     * Sends one offer on its own thread: every setter value becomes a form field, offerValue as
     * offer_price and currentValue as current_price, and the reply goes to addOfferRespHandler.
     */
    class AddOfferThread extends Thread {

        private String productId = null;
        private String offerType = null;
        private String offerValue = null;
        private String currentValue = null;
        private String offerNote = null;
        private String postType = null;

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
            Map<String, String> data = new HashMap<String, String>();
            data.put("product_id", productId);
            data.put("offer_type", offerType);
            data.put("offer_price", offerValue);
            data.put("current_price", currentValue);
            data.put("note", offerNote);
            data.put("post_type", postType);
            Message msg = new Message();
            addOfferData(msg, data);
            addOfferRespHandler.sendMessage(msg);
        }
    }

    /**
     * Routes every navigation of the notice WebView through doSchemeJump with WEBSITE_ROOT as
     * Referer; returning true keeps the WebView from loading the URL itself.
     */
    class TheWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Map<String, String> mapHeader = new HashMap<String, String>();
            if (url.contains("wx.tenpay.com")) {
                mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
            } else if (!isFirstLoad) {
                mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
                isFirstLoad = true;
            } else {
                mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
            }
            doSchemeJump(url, mapHeader);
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

        // pages with certificate errors are rejected by the default handling
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Reloads each navigation in the same WebView with WEBSITE_ROOT as Referer.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Map<String, String> mapHeader = new HashMap<String, String>();
            mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
            view.loadUrl(url, mapHeader);
            return true;
        }
    }

    /**
     * Hands download URLs to whatever app views them through ACTION_VIEW.
     */
    public class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }
}
