package com.xyz.together.base;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.utils.AsyncImageLoader;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class ListActivityBase extends ListActivity {

	public class TransparentDialog extends Dialog {

		public TransparentDialog(Context context, View layout) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(layout);
			Window window = this.getWindow();
			// A transparent window background leaves only the supplied layout visible, without the
			// default dialog frame.
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams wl = window.getAttributes();

			// Anchored bottom-left with y = 0 and the width set to the screen's pixel width, the
			// dialog spans edge to edge along the bottom.
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			wl.y = 0;
			wl.width = getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(wl);
		}
	}

	protected class FullScreenDialog extends Dialog {

		public FullScreenDialog(Context context, View view) {
			super(context, R.style.mydialog);

			this.setContentView(view);
			WindowManager.LayoutParams p = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,

					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,

					PixelFormat.TRANSLUCENT);

			p.gravity = Gravity.TOP | Gravity.LEFT;
			p.y = 0;
			p.x = 0;
			setParams(p);

			this.getWindow().getDecorView()
					.setBackgroundResource(android.R.color.transparent);
		}

		private void setParams(ViewGroup.LayoutParams p) {
			DisplayMetrics dm1 = new DisplayMetrics();
			ListActivityBase.this.getWindowManager().getDefaultDisplay()
					.getMetrics(dm1);
			Rect frame = new Rect();
			this.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			// Height is the full display minus the visible frame's top, e.g. a 1920 px screen with
			// the frame starting at 72 gives 1848, keeping the dialog below the status bar.
			p.height = (dm1.heightPixels - frame.top);
			p.width = dm1.widthPixels;
		}

	}

	/**
	 * Static, so these values survive across activity instances and are shared by every subclass.
	 */
	protected static String proIdUpd;

	protected static String proUpd;

	protected static String orderUpd;

	protected static String orderUpdType;

	protected static String orderIdUpd;

	public static ProductEditState proEditStateSaved;

	protected static Handler likeItemHandler;

	protected int pageSize = LesConst.TOP_20;

	protected LinearLayout resultListBoxView;

	protected EditText commonInpView;
	protected ImageView catsBtnView;

	protected TextView locTextView;

	protected ListView listViewView;

	protected TextView discoveryCountView;

	protected String checkType;

	protected String reviewType;

	protected Handler likeProHandler;
	protected Handler favProHandler;

	protected JSONObject refreshObj;

	protected TransparentDialog popupRadioCatListDialogView;
	protected TransparentDialog itemOptDialogView;
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog itemOfferDialogView;
	protected TransparentDialog itemCheckDialogView;
	protected TransparentDialog checkOptDialogView;
	protected TransparentDialog checkReviewOptDialogView;
	protected TransparentDialog productCreateOptDialogView;

	protected ImageView myContactsBtnView;

	protected ImageView msgBtnView;

	protected ImageView homeBtnView;

	protected RelativeLayout homeTab1View;

	protected RelativeLayout homeTab2View;

	protected RelativeLayout homeTab3View;

	protected RelativeLayout homeTab4View;

	protected RelativeLayout homeTab5View;

	private FullScreenDialog payDialogView;

	public Dialog loadingDialog;

	protected boolean followed = false;

	protected boolean friended = false;

	protected TextView newMsgCountView;

	protected ImageView meBtnView;

	protected CommonDialog loginDialogView;

	protected CommonDialog exitDialogView;

	protected CommonDialog confirmDialogView;

	protected CommonDialog versionUdpDialogView;

	private CommonDialog flagDialogView;

	private DisplayMetrics dm;

	private float minScaleR;

	protected Handler versionUdpHandler;

	private static String newAppVersion;

	private static int newAppVersionChkInterval;

	private static String newAppVersionUrl;

	private static String newVersionDesc;

	protected Handler msgHandler;

	protected Handler logoutHandler;

	private ProgressDialog mProgressDialog;

	protected Handler pickCountryHandler;

	private final Context context = this;

	protected Handler favListTasteItemHandler;
	protected Handler likeListTasteItemHandler;

	protected Handler postReportDataHandler;
	protected Handler loginHandler;
	protected Handler silentLoginHandler;

	protected Handler postInteractionHandler;

	protected Handler uploadHandler;

	protected Handler updateOrderHandler;

	private Handler updateOfferRespHandler;
	
	private  Handler lockOfferRespHandler;
	
	private Handler addOfferRespHandler;
	
	private Handler addCheckRespHandler;
	
	private Handler updateCheckRespHandler;
	
	private  Handler addCheckReviewRespHandler;
	
	private CommonDialog confirmUpdateOrderDialogView;
	
	
	/**
	 * Shared by subclasses for background work; at most five tasks run at once and the rest queue.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(5);

	private FullScreenDialog screenPhotoDialogView;
	
	CommonDialog joinMemberComfirmDialogView;

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * Opens the URL and decodes it on the calling thread, so it must not run on the UI thread; any
	 * failure returns null so Html renders no image.
	 */
	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			URL url;
			try {
				url = new URL(source);

				drawable = Drawable.createFromStream(url.openStream(), ""); // 获取网路图片
			} catch (Exception e) {
				return null;
			}
			// Bounds must be set or the drawable is drawn with zero size inside the text.
			if (drawable != null)
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			return drawable;
		}
	};


	protected View.OnClickListener commonActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Tags differ by view: the adder views carry a user id String, the item views below
			// carry the item's JSONObject.
			if (R.id.adderName == v.getId() || R.id.adderPhoto0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()) {

				String adderId = (String) v.getTag();

				Bundle bundle = new Bundle();

				bundle.putString("user_id", adderId);
				Intent dIntent = new Intent(context, UserHomeActivity.class);
				dIntent.putExtras(bundle);
				startActivity(dIntent);

			} else if (R.id.itemPhoto == v.getId()
					|| R.id.itemInfoWrapper == v.getId()
					|| R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {

				JSONObject jObject = (JSONObject) v.getTag();

				try {
					String itemId = jObject.getString("id");

					String product_type = "";
					if (jObject.has("product_type")) {
						product_type = jObject.getString("product_type");
					}

					// Missing or non-numeric "hasOldStepData" makes get() or the conversion throw,
					// so the click is swallowed by the catch below and nothing opens.
					int hasOldStepData=Utils.toIntValue(jObject
							.get("hasOldStepData"));
					

					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);

					Intent dIntent;
					// Only a case-insensitive TASK product type picks a task screen; a missing
					// "product_type" stays empty and falls through to ProductActivity.
					if (AppConst.TASK.equalsIgnoreCase(product_type)) {

						// A value of exactly 1 selects TaskActivity; any other number routes to
						// Task20Activity.
						if (hasOldStepData==1) {
							dIntent = new Intent(context, TaskActivity.class);
						} else {
							dIntent = new Intent(context, Task20Activity.class);
						}

					} else {
						dIntent = new Intent(context, ProductActivity.class);
					}

					dIntent.putExtras(bundle);
					startActivity(dIntent);

				} catch (Exception e) {

					e.printStackTrace();
				}

			} else if (R.id.postSimilar == v.getId()) {

				// Creating a similar post requires login; otherwise the login popup opens instead.
				if (AppConst.userState.isLoggedIn()) {
					JSONObject jObject = (JSONObject) v.getTag();

					// A null tag means the row's data has not arrived yet, so the user is told and
					// no edit state is touched.
					if (null == jObject) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
						return;
					}

					try {

						// Shared edit state is cleared before copying so fields from an earlier
						// draft never leak into the new one; if a getString below throws, the
						// state is left cleared and partly filled.
						AppConst.proEditState.clear();

						String product_type = jObject
								.getString("product_type");

						if (AppConst.TASK
								.equalsIgnoreCase(product_type)) {
							AppConst.proEditState
									.setProductType(AppConst.TASK);
						}

						// "cat_ids", "cat" and "tags" are required; getString throws when any is
						// absent and the catch shows its message instead of opening the create
						// screen.
						String catids = jObject.getString("cat_ids");

						String catName = jObject
								.getString("cat");

						String tags = jObject.getString("tags");

						AppConst.proEditState.setCats(catids);
						AppConst.proEditState.setCatsName(catName);
						AppConst.proEditState.setTags(tags);
					

						goToProductCreate(jObject);

					} catch (Exception e) {
						Toast.makeText(ListActivityBase.this,
								e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}

				} else {

					popupLoginWindow(null);
				}

			}

		}
	};






}
