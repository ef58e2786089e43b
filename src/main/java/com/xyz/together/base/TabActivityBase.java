package com.xyz.together.base;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.utils.AsyncImageLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class TabActivityBase extends TabActivity {
	private final Context context = this;

	protected LinearLayout resultListBoxView;
	protected LinearLayout resultListBox1View;
	protected LinearLayout resultListBox2View;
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
	protected TextView discoveryCountView;
	protected TextView newMsgCountView;
	protected TextView languageTextView;
	protected TextView locTextView;
	protected EditText commonInpView;

	protected CommonDialog confirmDialogView;
	private CommonDialog confirmUpdateOrderDialogView;
	private CommonDialog addedToCartDialog;
	private CommonDialog delComfirmDialogView;
	protected CommonDialog exitDialogView;
	private CommonDialog flagDialogView;
	private CommonDialog itemLongPressedDialogView;
	CommonDialog joinMemberComfirmDialogView;
	protected CommonDialog loginDialogView;
	protected CommonDialog privacyConfirmDialogView;
	private CommonDialog proCommentDialogView;
	protected CommonDialog versionUdpDialogView;

	protected CommonDialog shareToWeixinDialogView;

	protected TransparentDialog itemCheckDialogView;
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog checkOptDialogView;
	protected TransparentDialog checkReviewOptDialogView;
	private TransparentDialog hotItemComfirmDialogView;
	protected TransparentDialog itemOfferDialogView;
	protected TransparentDialog itemOptDialogView;
	protected TransparentDialog moreOptsDialogView;
	protected TransparentDialog popupCatListDialogView;
	protected TransparentDialog popupLocListDialogView;
	protected TransparentDialog popupRadioCatListDialogView;
	protected TransparentDialog productCreateOptDialogView;
	private TransparentDialog topItemComfirmDialogView;

	protected FullScreenDialog payDialogView;
	protected FullScreenDialog screenPhotoDialogView;
	protected FullScreenDialog shareDialogView;

	public Dialog loadingDialog;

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
	protected Handler updateOrderHandler;
	protected Handler versionUdpHandler;

	protected String checkType;
	protected String reviewType;
	protected String from;

	protected static IWXAPI wxApi;

	protected QQAuth mQQAuth;

	private ProgressDialog mProgressDialog = null;// 进度条
	protected static IWBAPI mWBAPI;

	/**
	 * Static so a saved edit state outlives the activity instance and can be picked up by the next
	 * screen that opens.
	 */
	public static ProductEditState proEditStateSaved = null;
	public static TweetEditState tweetEditStateSaved = null;

	/**
	 * Built once when the class loads from the external storage root, with a trailing slash so
	 * file names can be appended directly.
	 */
	protected static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/digitchan/download/";

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Upper bound on repeated payment-result checks counted by alipayRespCheckedTimes.
	 */
	private static final int maxPayRespCheckTimes = 10;

	private static int newAppVersionChkInterval;
	private static String newAppVersion = null;
	private static String newAppVersionUrl = null;
	private static String newVersionDesc = null;

	protected static int newOrderSaved = 0;
	private static int alipayRespCheckedTimes = 0;
	protected static String orderIdUpd = null;
	protected static String orderUpd = null;
	protected static String proIdUpd = null;
	protected static String proUpd = null;
	protected static String orderUpdType = null;

	protected static final int SHARE_CLIENT = 1;
	protected static final int SHARE_ALL_IN_ONE = 2;
	protected static final String KEY_SHARE_TYPE = "key_share_type";

	protected static int mShareType = SHARE_CLIENT;

	protected static String itemId = "";
	// 分享的类型
	protected static String itemTypeShare = "";
	protected static String title = "";
	protected static String imageUrl = "";
	protected static String description = "";
	protected static String sharedProductId = "";
	
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	private DisplayMetrics dm;
	protected Matrix matrix = new Matrix();
	private float minScaleR;

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * Five worker threads are shared by every image load started through imageGetter on this
	 * activity.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(5);

	protected Map<String, String> params4Order = new HashMap<>();
	protected int pageSize = LesConst.TOP_20;

	public String paymentId = "";
	public String subject = "好搭人增值服务";
	public String optId = null;
	public String optType = null;
	protected String catId = null;
	protected String catName = null;
	protected String catInfoSet = null;
	protected String radioCatId = null;
	protected String radioCatName = null;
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

	protected class FullScreenDialog extends Dialog {

		public FullScreenDialog(Context context, View layout) {
			super(context, R.style.mydialog);

			setContentView(layout);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);

			// Anchors the dialog at the top-left corner so the offsets below place it flush with
			// the screen edge.
			params.gravity = Gravity.TOP | Gravity.LEFT;

			params.y = 0;
			params.x = 0;
			// The computed width and height are written into the local params object, which is not
			// handed to the window afterwards.
			this.setParams(params);
			this.getWindow().getDecorView()
					.setBackgroundResource(android.R.color.transparent);
		}

		private void setParams(ViewGroup.LayoutParams params) {

			DisplayMetrics dm = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Rect rectangle = new Rect();

			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

			// Height is the screen height minus the top of the visible frame, so with a 1920 px
			// screen and a 72 px status bar the dialog is 1848 px tall.
			params.height = dm.heightPixels - rectangle.top;
			params.width = dm.widthPixels;
		}

	}

	protected class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View layout) {
			super(context);
			// Must run before setContentView; requesting a window feature after content is set
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(layout);
			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams params = window.getAttributes();
			// Bottom-left gravity with a zero y offset pins the dialog to the bottom edge, like a
			// sheet of options.
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			params.y = 0;
			// Adjust to full width.
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Forces the window to the full display width; without it the dialog keeps the theme's
			// narrower default width.
			params.width = displayMetrics.widthPixels;

			// The edited attributes only take effect once they are written back to the window.
			window.setAttributes(params);
		}
	}

	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			// A detached ImageView used only as a holder the loader callback can write into; it is
			// never attached to a layout.
			final ImageView imageView = new ImageView(context);

			// The load runs on the shared five-thread pool while this method waits below; the
			// drawable is only seen once the loader's callback has set it on the throwaway
			// ImageView.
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
						// Wrapping the exception rethrows it inside the pool task, where it only
						// ends that task; getDrawable keeps polling and returns null when no image
						// arrives.
						throw new RuntimeException(e);
					}
				}
			});
			// Polls the target view up to 10 times with a 1000 ms sleep between checks, so a call
			// can block the calling thread for about 10 seconds before giving up and returning
			// null.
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

			// Html needs explicit bounds on a returned drawable; intrinsic size is used, so a
			// 120x80 image is laid out as 120x80 pixels.
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			}
			// Returns null when no image was loaded within the polling window.
			return drawable;
		}
	};

	/**
	 * Shared click handler; the view's tag must hold a user id String for adderName and a
	 * JSONObject for itemPhoto or itemInfoWrapper, otherwise the cast fails.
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
					// Items without product_type fall through to ProductActivity.
					if (item.has("product_type")) {
						type = item.getString("product_type");
					}
					// hasOldStepData is read with get, so an item without that key throws
					// JSONException, which is caught below and no screen opens.
					int hasOldStepData = Utils.toIntValue(item
							.get("hasOldStepData"));
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);
					Intent intent;
					// Task items open TaskActivity when hasOldStepData is 1 and Task20Activity for
					// any other value; the match on the type is case-insensitive.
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
}
