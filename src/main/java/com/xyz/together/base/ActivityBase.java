package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class ActivityBase extends Activity {
	/**
	 * Holds the activity itself so anonymous listeners and the image getter can start intents and
	 * build views without qualifying the outer this.
	 */
	private final Context context = this;
	protected static IWXAPI wxApi;
	
	public Dialog loadingDialog;

	protected Map<String, String> params4Order = new HashMap<String, String>();
	protected static IWBAPI mWBAPI;
	protected QQAuth mQQAuth;
	
	protected int pageSize = LesConst.TOP_20;

	protected String checkType;
	protected String reviewType;

	protected FullScreenDialog shareDialogView;
	protected FullScreenDialog screenPhotoDialogView;
	protected FullScreenDialog payDialogView;

	protected TransparentDialog checkOptDialogView;
	protected TransparentDialog itemCheckDialogView;
	protected TransparentDialog offerOptDialogView;
	
	protected TransparentDialog itemOfferDialogView;
	protected TransparentDialog checkReviewOptDialogView;
	protected TransparentDialog itemOptDialogView;
	protected TransparentDialog moreOptsDialogView;
	protected TransparentDialog productCreateOptDialogView;

	protected CommonDialog privacyConfirmDialogView;
	protected CommonDialog confirmDialogView;
	protected CommonDialog loginDialogView;
	protected CommonDialog exitDialogView;
	protected CommonDialog versionUdpDialogView;
	protected CommonDialog shareToWeixinDialogView;
	
	private CommonDialog confirmUpdateOrderDialogView;
	
	private ProgressDialog mProgressDialog;

	protected TransparentDialog popupCatListDialogView;
	protected TransparentDialog popupLocListDialogView;
	protected TransparentDialog popupRadioCatListDialogView;

	protected GridView brandResultListView;
	protected GridView nearbyResultListView;
	protected GridView recommendResultListView;
	protected GridView dataResultListView;

	protected RelativeLayout bannerContainerView;
	protected FrameLayout bannerContainerBoxView;
	
	protected LinearLayout middleAdResultsBoxView;

	protected LinearLayout resultListBoxView;
	protected LinearLayout resultListBox1View;
	protected LinearLayout resultListBox2View;

	protected ImageView homeBtnView;
	protected ImageView catsBtnView;
	protected ImageView myContactsBtnView;

	protected ImageView msgBtnView;
	protected TextView newMsgCountView;

	protected ImageView meBtnView;
	protected TextView languageTextView;
	protected TextView locTextView;
	protected ImageView shutAdsBtnView;
	protected TextView discoveryCountView;

	private CommonDialog itemLongPressedDialogView;
	
	protected EditText commonInpView;

	/**
	 * Computed once when the class loads, from the external storage directory at that moment.
	 */
	protected final static String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/digitchan/download/";

	/**
	 * Static, so the value is shared by every activity extending this class and survives across
	 * activity instances within the process.
	 */
	protected static int newOrderSaved = 0;

	private static String newAppVersion = null;
	private static String newAppVersionUrl = null;
	private static String newVersionDesc = null;
	private static int newAppVersionChkInterval = 0;

	public static ProductEditState proEditStateSaved = null;
	public static TweetEditState tweetEditStateSaved = null;
	private DisplayMetrics dm;

	private float minScaleR;

	protected final static int SHARE_CLIENT = 1;
	protected final static int SHARE_ALL_IN_ONE = 2;
	protected final static String KEY_SHARE_TYPE = "key_share_type";

	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private static int alipayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 10;

	/**
	 * These order and product fields are static and shared by all subclasses. A value set in one
	 * activity is visible in the next until it is overwritten.
	 */
	protected static String orderIdUpd = null;
	protected static String orderUpd = null;
	protected static String proIdUpd = null;
	protected static String proUpd = null;
	protected static String orderUpdType = null;

	protected static int mShareType = SHARE_CLIENT;

	/**
	 * Share details are static, so every screen reads whatever share target was set last.
	 */
	protected static String itemId = "";
	protected static String itemTypeShare = "";
	protected static String title = "";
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
	 * A single fixed pool of five threads per activity instance runs the image loads for
	 * imageGetter.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(5); // 固定五个线程来执行任务

	protected Matrix matrix = new Matrix();

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private CommonDialog addedToCartDialog;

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

	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	
	private Handler updateCheckRespHandler;
	private Handler addCheckRespHandler;
	
	
	private Handler addCheckReviewRespHandler;

	private Handler addOfferRespHandler;
	private Handler updateOfferRespHandler;
	private Handler lockOfferRespHandler;
	
	public String paymentId = "";
	/**
	 * Default subject text, kept public so it can be replaced per screen.
	 */
	public String subject = "好搭人增值服务";

	private Handler pickCountryHandler;
	private Handler pickLanguageHandler;

	private CommonDialog proCommentDialogView;

	public class FullScreenDialog extends Dialog {
		public FullScreenDialog(Context context, View view) {
			super(context, R.style.mydialog);
			setContentView(view);

			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			wmParams.gravity = Gravity.LEFT | Gravity.TOP;

			wmParams.y = 0;
			wmParams.x = 0;

			// Must run after setContentView. It reads the decor view's visible frame, and
			// overwrites the height and width passed to the LayoutParams constructor above.
			setParams(wmParams);
			
			// Clears the themed decor background so only the supplied view is visible.
			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		}

		private void setParams(ViewGroup.LayoutParams params) {
			/** 根据不同分辨率的屏幕计算对话框高度 **/
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Rect outRect = new Rect();
			FullScreenDialog.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
			int heightPixels = dm.heightPixels;
			// Height is the full display height minus the top of the visible frame, so the status
			// bar area is left out. For example, a 1920 px display with outRect.top of 72 gives a
			// 1848 px dialog.
			params.height = heightPixels - outRect.top;
			params.width = dm.widthPixels;
		}
	}

	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View view) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			Window window = getWindow();
			// 去掉Dialog默认的padding
			window.setBackgroundDrawableResource(android.R.color.transparent);
			// 设置Dialog的位置
			WindowManager.LayoutParams lp = window.getAttributes();
			// Anchors the dialog to the bottom-left corner. Together with the full-screen width
			// below, it spans the bottom edge of the screen.
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			lp.y = 0; // 新位置Y坐标
			// Width is taken from the display metrics at construction time. A later rotation does
			// not resize an already-built dialog.
			lp.width = getResources().getDisplayMetrics().widthPixels; // 宽度
			window.setAttributes(lp);
		}
	}

	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(final String source) {
			final ImageView imageView = new ImageView(context);
			// 异步加载图片
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						asyncImageLoader.loadDrawable(source, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable) {
								// Setting the drawable on the ImageView is what ends the polling
								// loop early.
								imageView.setImageDrawable(imageDrawable);
							}
						});
					} catch (Exception e) {
						// Any loader exception is rethrown inside the pool task. The polling loop
						// never sees it, so the caller only gets null after the timeout.
						throw new RuntimeException(e);
					}
				}
			});

			// 轮询等待图片加载....
			Drawable result = null;
			// Polls the ImageView ten times, one second apart, so this call blocks its thread for
			// up to about ten seconds. If the image has not arrived by then, null is returned.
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
				// Html needs bounds on the drawable. Without them it is drawn with zero size.
				// Intrinsic size keeps the image at its natural dimensions.
				result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
			}
			return result;
		}
	};

	protected View.OnClickListener commonActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each click target carries a different tag type. adderName holds the user id as a
			// String. itemPhoto and itemInfoWrapper hold the product JSONObject.
			if (R.id.adderName == v.getId()) {
				String uId = (String) v.getTag();

				Bundle params = new Bundle();
				params.putString("user_id", uId);
				Intent i = new Intent(context, UserHomeActivity.class);
				i.putExtras(params);
				startActivity(i);
			} else if (R.id.itemPhoto == v.getId() || R.id.itemInfoWrapper == v.getId()) {
				JSONObject pObj = (JSONObject) v.getTag();
				try {
					String proId = pObj.getString("id");
					String proTypeJg = "";
					// product_type is optional; when absent the empty string fails the TASK check
					// and ProductActivity opens.
					if(pObj.has("product_type")) {
						proTypeJg = pObj.getString("product_type");
					}
					// hasOldStepData has no fallback. If the key is missing, get throws and the
					// catch below skips navigation entirely. The same happens when "id" is
					// missing.
					int hasOldStepData = Utils.toIntValue(pObj.get("hasOldStepData"));

					Bundle params1 = new Bundle();
					
					params1.putString("pro_id", proId);
					Intent i = null;
					// 任务类商品按是否有旧步骤数据选择详情页
					if(AppConst.TASK.equalsIgnoreCase(proTypeJg)) {
						// Task items open TaskActivity only when hasOldStepData is exactly 1; any
						// other value opens Task20Activity.
						if (hasOldStepData == 1) {
							i = new Intent(context, TaskActivity.class);
						} else {
							i = new Intent(context, Task20Activity.class);
						}						
					}else{
							i = new Intent(context, ProductActivity.class);
					}
					i.putExtras(params1);

					startActivity(i);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	};

}
