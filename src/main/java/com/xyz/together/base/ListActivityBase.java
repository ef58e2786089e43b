/*
 * Base ListActivity for screens that show product and order lists and open bottom-sheet dialogs
 * for the rows in them. Click listeners dispatch on view id and read a JSONObject, or an id
 * string, that a popup method stored earlier as the view tag. Network calls run on short-lived
 * worker threads. Each one wraps the server reply into a Message with MsgWrapper and posts it to a
 * Handler built in onCreate, so results reach the UI on the main thread. The class shares state
 * through static fields, AppConst.userState and AppConst.proEditState. Subclasses fill in the
 * empty hook methods at the end of the class.
 */
package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import com.bumptech.glide.Glide;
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
import com.xyz.together.FindPassActivity;
import com.xyz.together.LoginActivity;
import com.xyz.together.MainActivity;
import com.xyz.together.R;
import com.xyz.together.SignUpActivity;
import com.xyz.together.TabMainActivity;
import com.xyz.together.buy.CheckOutActivity;
import com.xyz.together.product.AddProductActivity;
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
import com.xyz.together.webservice.endpoint.product.LikeShWS;
import com.xyz.together.webservice.endpoint.product.UpdateShWS;
import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.PictureUtil;
import com.xyz.utils.Validator;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base list screen that builds the shared response handlers in onCreate. Each handler treats
 * msg.what == LesConst.YES as success and reads its payload from msg.getData(); any exception
 * while handling is turned into a toast and never propagates.
 *
 * Base for list screens that pop up item dialogs. Each dialog is built once and reused, so every
 * popup method rebinds its content and listeners on each call.
 */
public class ListActivityBase extends ListActivity {

    /**
     * Bottom sheet used by most popups in this class. It has no title bar, a transparent window
     * background and is pinned to the bottom-left corner at the full display width. Callers build
     * it once and reuse it, so the view passed here stays as its content for the life of the
     * dialog.
     */
    public class TransparentDialog extends Dialog {
        public TransparentDialog(Context ctx, View contentView) {
            super(ctx);
            
            // Android throws if a window feature is requested after content has been added, so
            // this call must come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            setContentView(contentView);
            
            Window window = getWindow();
            // Clears the theme's window background so that only the inflated layout's own
            // drawables are painted.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams wlp = window.getAttributes();
            // LEFT|BOTTOM gravity together with y = 0 makes the dialog sit flush against the
            // bottom edge instead of being centred.
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            
            wlp.y = 0;
            // Uses the display width in pixels rather than the theme's dialog width. On a
            // 1080-pixel-wide screen, for example, the sheet is 1080 pixels wide.
            wlp.width = ListActivityBase.this.getResources().getDisplayMetrics().widthPixels;
            // The attribute changes only take effect once they are written back to the window.
            window.setAttributes(wlp);
        }
    };

	/**
	 * Full screen dialog
	 */
	protected class FullScreenDialog extends Dialog {
		/**
		 * Dialog themed with R.style.mydialog that holds the pay panel and the screen photo
		 * viewer. Both callers build a new instance each time they open it and then set
		 * Gravity.FILL on its window.
		 */
		public FullScreenDialog(Context context, View contentView) {
			super(context, R.style.mydialog);
			setContentView(contentView);
			// tell the window that this is an overlay window so it appears on top
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSLUCENT);    // Makes the background translucent

			// Anchors the layout params at the top-left origin, (0,0).
			lp.gravity = Gravity.TOP | Gravity.LEFT; 
			lp.y = 0;
			lp.x = 0;			
			// setParams fills the height and width on lp from the display size.
			setParams(lp);        
			// Transparent decor background, so the panel layout defines the whole visible area.
			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);       
		}

		/**
		 * Height is the display height minus the top of this window's visible frame, and width is
		 * the display width. For example, a display 2340 px tall whose frame top is 80 px gives a
		 * height of 2260 px. r.top is whatever the decor view reports at the moment of this call.
		 */
		private void setParams(ViewGroup.LayoutParams lp) {
			DisplayMetrics dm = new DisplayMetrics();
			ListActivityBase.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				       
			Rect r = new Rect();
			Window w = getWindow();
			w.getDecorView().getWindowVisibleDisplayFrame(r);
			
			lp.height = dm.heightPixels - r.top;
			lp.width = dm.widthPixels;
		}
	}

	/**
	 * Static markers shared by every instance of this class and its subclasses. onCreate resets
	 * all five to null, so creating any other ListActivityBase screen clears a marker set by an
	 * earlier screen.
	 */
	protected static String proIdUpd;

	protected static String proUpd;

	/**
	 * Holds "plat_fee", "payed_certification" or "transfered_certification". It is set just before
	 * the matching upload or pay screen opens, and orderIdUpd receives the order id at the same
	 * time.
	 */
	protected static String orderUpd;

	/**
	 * Set to "pay_accepted" by the pay-accepted order button. updateOrderHandler reads it after
	 * the server reply to decide whether to open the delivery transaction screen, and clears it on
	 * that path.
	 */
	protected static String orderUpdType;

	protected static String orderIdUpd;

	/**
	 * Saved product edit whose photos still need uploading. onCreate resumes the upload when it is
	 * non-null, has an uploading count of 0 and has addPro equal to YES. uploadHandler and
	 * PhotoUploadTask then count it down and clear it.
	 */
	public static ProductEditState proEditStateSaved;

	/**
	 * Static handler that likeItem posts its result to. This class only reads it.
	 */
	protected static Handler likeItemHandler;

	protected int pageSize = LesConst.TOP_20;

	/**
	 * Container whose direct children are list rows tagged with their timeline id. likeProHandler
	 * searches these rows to update the like count.
	 */
	protected LinearLayout resultListBoxView;

	protected EditText commonInpView;
	protected ImageView catsBtnView;

	protected TextView locTextView;

	protected ListView listViewView;

	/**
	 * Badge found by inflateBottomNavBar. msgHandler makes it visible when the unread count is
	 * above zero.
	 */
	protected TextView discoveryCountView;

    /**
     * Set from the online/offline tags; each opening of the check dialog resets it to the online
     * tag, matching the checked option.
     */
    protected String checkType;

	/**
	 * Rating tag picked in the check review dialog. popupCheckReviewOptDialog resets it to null
	 * each time it opens, then prefills it from any existing review, and the submit button sends
	 * it as review_type.
	 */
	protected String reviewType;

	protected Handler likeProHandler;
	protected Handler favProHandler;

	/**
	 * Built by the update-offer and update-check handlers just before refreshDataSet is called. It
	 * holds offer_id or check_id plus item_status, so a subclass can patch the matching row.
	 */
	protected JSONObject refreshObj;

	/**
	 * Dialogs built lazily on first use and reused afterwards. Their popup methods rebind content
	 * and listeners every time they are called.
	 */
	protected TransparentDialog popupRadioCatListDialogView;
	protected TransparentDialog itemOptDialogView;
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog itemOfferDialogView;
	protected TransparentDialog itemCheckDialogView;
	protected TransparentDialog checkOptDialogView;
	protected TransparentDialog checkReviewOptDialogView;
	/**
	 * Dialogs
	 */
	protected TransparentDialog productCreateOptDialogView;

	protected ImageView myContactsBtnView;

	protected ImageView msgBtnView;

	protected ImageView homeBtnView;

    // Bottom navigation bar
    protected RelativeLayout homeTab1View;

	protected RelativeLayout homeTab2View;

	protected RelativeLayout homeTab3View;

	protected RelativeLayout homeTab4View;

	protected RelativeLayout homeTab5View;

	/**
	 * Rebuilt on every popupPayWindow call. The close button and the two pay rows cancel whichever
	 * instance was built last.
	 */
	private FullScreenDialog payDialogView;

	/**
	 * Replaced by updateOrder on each call and cancelled by updateOrderHandler when the reply
	 * arrives.
	 */
	public Dialog loadingDialog;

	protected boolean followed = false;

	protected boolean friended = false;

	protected TextView newMsgCountView;

	protected ImageView meBtnView;

	/**
	 * popupLogin reads the name and password inputs from this dialog, and loginHandler cancels it
	 * on success. Neither method creates it, so it must be assigned before the login button is
	 * used.
	 */
	protected CommonDialog loginDialogView;

	protected CommonDialog exitDialogView;

	protected CommonDialog confirmDialogView;

	/**
	 * Created by showUpdataDialog on first use. Its cancel and confirm buttons route to the
	 * actCancel and actConfirm branches of rootActivityListener.
	 */
	protected CommonDialog versionUdpDialogView;

	private CommonDialog flagDialogView;

	/**
	 * Display metrics read by maxZoom. They must be assigned before maxZoom is called.
	 */
	private DisplayMetrics dm;

	/**
	 * Last fit-to-screen scale computed by maxZoom.
	 */
	private float minScaleR;

	protected Handler versionUdpHandler;

	/**
	 * Version, download URL, description and re-check interval parsed by showUpdataDialog. They
	 * are static so that rootActivityListener can reach them when the dialog buttons are tapped.
	 */
	private static String newAppVersion;

	private static int newAppVersionChkInterval = 0;

	private static String newAppVersionUrl;

	private static String newVersionDesc;

	protected Handler msgHandler;

	protected Handler logoutHandler;

	/**
	 * Upload progress dialog opened in onCreate when a saved upload is resumed. It is dismissed
	 * once the uploading count drops to zero or below.
	 */
	private ProgressDialog mProgressDialog;

	protected Handler pickCountryHandler;

    /**
     * Alias for this activity, used by inner classes and worker threads that need a Context.
     */
    private final Context context = this;

	/**
	 * Handlers for the fav and like actions in the taste option dialog. onCreate assigns them.
	 */
	protected Handler favListTasteItemHandler;
	protected Handler likeListTasteItemHandler;

	protected Handler postReportDataHandler;
	protected Handler loginHandler;
	protected Handler silentLoginHandler;

	protected Handler postInteractionHandler;

	/**
	 * Receives the result of the second upload step, updateProPhotos, and counts the saved upload
	 * down.
	 */
	protected Handler uploadHandler;

	protected Handler updateOrderHandler;

	/**
	 * Private handlers that each receive exactly one kind of server reply: updating, locking or
	 * adding an offer, and adding, updating or reviewing a check.
	 */
	private Handler updateOfferRespHandler;
	
	private  Handler lockOfferRespHandler;
	
	/**
	 * Message handlers
	 */
	private Handler addOfferRespHandler;
	
	private Handler addCheckRespHandler;
	
	private Handler updateCheckRespHandler;
	
	private  Handler addCheckReviewRespHandler;
	
	/**
	 * Confirmation dialog shared by every order status change. confirmUpdateOrder rebinds its
	 * title, tip and buttons on each call.
	 */
	private CommonDialog confirmUpdateOrderDialogView;
	
	
	protected ExecutorService executorService = Executors.newFixedThreadPool(5);

	private FullScreenDialog screenPhotoDialogView;
	
	CommonDialog joinMemberComfirmDialogView;

	/**
	 * Loader behind loadImage. It returns a cached drawable at once or delivers one later through
	 * a callback.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * Image getter for Html.fromHtml that downloads each image URL with a blocking stream read on
	 * the calling thread. Any exception, such as a malformed URL or a failed read, makes it return
	 * null.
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
			// A Drawable is drawn with zero size unless its bounds are set. For example, a 200×100
			// image gets bounds (0,0,200,100), its natural size.
			if (drawable != null)
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			return drawable;
		}
	};


	/**
	 * Shared click handler for item list rows. Views for the adder's name and photos carry a user
	 * id string as their tag, while item rows and the post-similar button carry the item's
	 * JSONObject.
	 */
	protected View.OnClickListener commonActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (R.id.adderName == v.getId() || R.id.adderPhoto0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()) {

				// The tag must be the adder's user id as a String. It is passed on to
				// UserHomeActivity as user_id.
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

					// product_type is optional. When it is missing the value stays "" and the item
					// opens in ProductActivity.
					String product_type = "";
					if (jObject.has("product_type")) {
						product_type = jObject.getString("product_type");
					}

					// JSONObject.get throws when hasOldStepData is absent, and the catch below
					// then only prints the stack trace, so nothing opens.
					int hasOldStepData=Utils.toIntValue(jObject
							.get("hasOldStepData"));
					

					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);

					Intent dIntent;
					// Routing: a task with hasOldStepData equal to 1 opens TaskActivity, any other
					// task opens Task20Activity, and every non-task item opens ProductActivity.
					// goToProduct uses the same rules.
					if (AppConst.TASK.equalsIgnoreCase(product_type)) {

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

				// Posting a similar item needs a logged-in user. Otherwise the login screen opens.
				if (AppConst.userState.isLoggedIn()) {
					JSONObject jObject = (JSONObject) v.getTag();

					if (null == jObject) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
						return;
					}

					try {

						// Clears the shared edit state before seeding it, so fields left from an
						// earlier edit do not carry into the new post.
						AppConst.proEditState.clear();

						// product_type, cat_ids, cat and tags are all required. If any is missing,
						// its exception message is shown as a toast, no screen opens, and
						// proEditState is left cleared or only partly seeded.
						String product_type = jObject
								.getString("product_type");

						if (AppConst.TASK
								.equalsIgnoreCase(product_type)) {
							AppConst.proEditState
									.setProductType(AppConst.TASK);
						}

						String catids = jObject.getString("cat_ids");

						String catName = jObject
								.getString("cat");

						String tags = jObject.getString("tags");

						AppConst.proEditState.setCats(catids);
						AppConst.proEditState.setCatsName(catName);
						AppConst.proEditState.setTags(tags);
					

						// goToProductCreate chooses between the task setup screen and the
						// add-product screen based on product_type.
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
	
	/**
	 * Main dispatcher for the dialogs this class builds: item options, offers, checks, reports,
	 * buying, the version update, login, bottom navigation, favourites and interaction messages.
	 * Most branches read a JSONObject tag that the matching popup method bound just before showing
	 * its dialog.
	 */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			String notification_user_id;
			if (R.id.itemOpt0 == v.getId() || R.id.itemOpt1 == v.getId()) {
				JSONObject item = (JSONObject) v.getTag();
				ListActivityBase.this.popupItemOptDialog(item);
			} else if (R.id.optOfferBox == v.getId()) {
				// Closes the item option sheet before opening the offer sheet, so the two bottom
				// sheets are not stacked.
				if(itemOptDialogView != null){
					itemOptDialogView.cancel();
				}
				JSONObject item = (JSONObject) v.getTag();
				ListActivityBase.this.popupItemOfferDialog(item);
			} else if (R.id.privateSubmitOffer == v.getId()
					|| R.id.publicSubmitOffer == v.getId()) {
				// offerContent comes from offerPercent in percent mode and from the price input in
				// price mode. With offerType "percent" and offerPercent "5" the value sent is "5".
				// In price mode with "120" typed in, it is "120".
				String msgInput = "",offerContent = "";
				String postType = "private";
				// The private and public buttons share this branch. Only the button's id decides
				// postType.
				if (R.id.privateSubmitOffer != v.getId()) {
					postType = "public";
				}
				if("percent".equals(offerType)){
					offerContent = offerPercent;
				}
				if (itemOfferDialogView != null) {
					msgInput = ((EditText) itemOfferDialogView
								.findViewById(R.id.msgInp)).getText().toString()
								.trim();
					if("price".equals(offerType)){
						EditText offerInput = (EditText) itemOfferDialogView.findViewById(R.id.offerInp);
						offerContent = offerInput.getText().toString().trim();
					}
				}
				
				try {
					// The tag is the product JSON bound by popupItemOfferDialog. Its price field
					// is itself a JSON string, so {"p":"100"} sends "100" as current_price.
					JSONObject product = (JSONObject)v.getTag();
					AddOfferThread offerThread = new AddOfferThread();
					offerThread.setProductId(product.getString("id"));
					if(product.has("price")){
						JSONObject price = new JSONObject(product.getString("price"));
						offerThread.setCurrentValue(price.getString("p"));
					}
					offerThread.setPostType(postType);
					offerThread.setOfferNote(msgInput);
					offerThread.setOfferType(offerType);
					offerThread.setOfferValue(offerContent);
					// The request runs on the thread, and its result arrives on
					// addOfferRespHandler.
					offerThread.start();
				} catch (Exception e) {
				}
				// Closes the offer sheet whether or not the request was started.
				if (itemOfferDialogView != null) {
					itemOfferDialogView.cancel();
				}
			} else if (R.id.optCheckBox == v.getId()) {
				if(itemOptDialogView != null){
					itemOptDialogView.cancel();
				}
				JSONObject item = (JSONObject) v.getTag();
				// Like the offer branch, this closes the option sheet and then opens the check
				// sheet for the same item.
				ListActivityBase.this.popupItemCheckDialog(item);
			}else if (R.id.optPostSimilarBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					JSONObject item = (JSONObject)v.getTag();
					if(item == null){
						Toast.makeText(ListActivityBase.this, ListActivityBase.this.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
						return;
					}
					
					try {
						AppConst.proEditState.clear();
						
						String viewProductType = item.getString("product_type");
						if(AppConst.TASK.equalsIgnoreCase(viewProductType)){
							AppConst.proEditState.setProductType(AppConst.TASK);
						}
						String catIds = item.getString("cat_ids");
						String catNames = item.getString("cat");
						String tags = item.getString("tags");
						
						AppConst.proEditState.setCats(catIds);
						AppConst.proEditState.setCatsName(catNames);
						AppConst.proEditState.setTags(tags);
						
						ListActivityBase.this.goToProductCreate(item);
					} catch (Exception e) {
						Toast.makeText(ListActivityBase.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					ListActivityBase.this.popupLoginWindow(null);
				}
			} else if (R.id.privateSubmitCheck == v.getId()
					|| R.id.publicSubmitCheck == v.getId()) {
				String msgInput = "";
				String postType;
				// The private and public check buttons differ only in the post_type they send.
				if (R.id.privateSubmitCheck == v.getId()) {
					postType = "private";
				} else {
					postType = "public";
				}
				if (itemCheckDialogView != null) {
					msgInput = ((EditText) itemCheckDialogView
								.findViewById(R.id.msgInp)).getText().toString()
								.trim();
				}
				// An empty reason shows a toast and returns before the sheet is closed, so the
				// user can type one and submit again.
				if(Utils.isNullOrEmpty(msgInput)){
					Toast.makeText(ListActivityBase.this, ListActivityBase.this.getResources().getString(R.string.tell_check_reason), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject item = (JSONObject) v.getTag();
					AddCheckThread checkThread = new AddCheckThread();
					checkThread.setProductId(item.getString("id"));
					checkThread.setPostType(postType);
					checkThread.setCheckNote(msgInput);
					// checkType holds the online tag each time the check sheet opens, unless the
					// user switched to offline afterwards.
					checkThread.setCheckType(checkType);
					checkThread.start();
				} catch (Exception e) {
				}
				if (itemCheckDialogView != null) {
					itemCheckDialogView.cancel();
				}
			}else if (R.id.optReportBox == v.getId()) {
				// Reporting needs a login. The report reasons dialog receives the item id only.
				if (AppConst.userState.isLoggedIn()){
					if(itemOptDialogView != null){
						itemOptDialogView.cancel();
					}
					try {
						JSONObject item = (JSONObject) v.getTag();
						String itemId = item.getString("id");
						ListActivityBase.this.popupFlagDialog(itemId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ListActivityBase.this.popupLoginWindow(null);
				}
			}else if (R.id.optBuyBox == v.getId()) {
				// Buying needs a login. Checking it first keeps the option sheet open when the
				// user is sent to log in.
				if(!AppConst.userState.isLoggedIn()){
					ListActivityBase.this.popupLoginWindow(null);
					return;
				}
				if(itemOptDialogView != null){
					itemOptDialogView.cancel();
				}
				try
				{
					JSONObject item = (JSONObject) v.getTag();
					String pid = item.getString("id");
					// The fields are read with getString and getInt, so any missing key throws.
					// The exception is printed and no screen opens.
					int onShelf = Utils.toIntValue(item.getString("on_shelf"));
					int inventory = Utils.toIntValue(item.getString("inventory"));
					String itemType = item.getString("item_type");
					String productType = item.getString("product_type");
					
					int postTimeStatus = item.getInt("post_time_status");
					int beforeAfter = Utils.toIntValue(item.getString("before_after"));
					
					// An empty price string leaves price as "", which is passed to checkout
					// unchanged.
					String productPriceText = item.getString("price").trim();
					String price = "";
					if (!Utils.isNullOrEmpty(productPriceText)) {
						JSONObject productPriceObj = new JSONObject(productPriceText);
						price = productPriceObj.getString("p");
					}
					// 任务失效
					if (AppConst.TASK.equalsIgnoreCase(productType) && postTimeStatus == 0) {
						Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.info_expired),Toast.LENGTH_LONG).show();
						return;
					}
					
					if (onShelf == LesConst.ITEM_OFF) {
						Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.info_off_shelf), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Zero or negative stock blocks the purchase.
					if (inventory <= 0) {
						Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.inventory_tag0),Toast.LENGTH_LONG).show();
						return;
					}
					
					// For auctions, before_after 0 means not started and 2 means ended. Any other
					// value, such as 1, lets the purchase go ahead.
					if ("auction".equals(itemType)) {
						if (beforeAfter == 0) {
							Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.not_start),Toast.LENGTH_LONG).show();
							return;
						} else if (beforeAfter == 2) {
							Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.ended),Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					// Checkout always starts with a quantity of 1. The id, stock and price are
					// passed as strings.
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", pid + "");
					bundle.putString("inventory", inventory + "");
					bundle.putString("quantity", 1 + "");
					bundle.putString("price", price);
					Intent intent = new Intent(ListActivityBase.this,CheckOutActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (R.id.offerOpt == v.getId()) {
				// Cancelling first means popupOfferOptDialog, which shows the dialog only when it
				// is hidden, will show it again after rebinding it to this row.
				if(offerOptDialogView != null){
					offerOptDialogView.cancel();
				}
				JSONObject item = (JSONObject) v.getTag();
				ListActivityBase.this.popupOfferOptDialog(item);
			} else if (R.id.checkOpt == v.getId()) {
				if(checkOptDialogView != null){
					checkOptDialogView.cancel();
				}
				JSONObject item = (JSONObject) v.getTag();
				ListActivityBase.this.popupCheckOptDialog(item);
			} else if (R.id.actCancel == v.getId()) {
				// "Later" on the update dialog stores the next allowed prompt time, in epoch
				// milliseconds, in appv.together.ini. The time is Utils.dateAfter of now plus the
				// server interval. updateVersion skips the dialog until the current time passes
				// it.
				ListActivityBase.this.versionUdpDialogView.cancel();

				long nextDate = Utils.dateAfter(new Date(),
						ListActivityBase.newAppVersionChkInterval).getTime();
				Utils.saveFile("appv.together.ini", "" + nextDate);
			} else if (R.id.actConfirm == v.getId()) {
				// "Update" starts the download from the URL parsed by showUpdataDialog.
				ListActivityBase.this
						.downloadNewApp(ListActivityBase.newAppVersionUrl);
			} else if (R.id.findPass == v.getId()) {
				Intent intent = new Intent(ListActivityBase.this,FindPassActivity.class);
				ListActivityBase.this.startActivity(intent);
			} else if (R.id.loginPopBtn == v.getId()) {
				// Reads the credentials typed into loginDialogView and starts the login request.
				ListActivityBase.this.popupLogin();
			} else if (R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(ListActivityBase.this,SignUpActivity.class);
				ListActivityBase.this.startActivity(intent);
			}else if (R.id.closeLogPopupWrapper == v.getId()) {
				ListActivityBase.this.loginDialogView.cancel();
			}else if(R.id.confirmDialogBtn == v.getId()){
				ListActivityBase.this.confirmDialogView.cancel();
			} else if (R.id.homeTab1 == v.getId()) {
				// Each tab's tag holds its nav index. When it matches the index stored by
				// inflateBottomNavBar the tap does nothing. For example, with navOn 1, tapping the
				// tab tagged "1" leaves the screen as it is.
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					Bundle bundle = new Bundle();
					// MainActivity receives app_loaded set to YES.
					bundle.putString("app_loaded",""+LesConst.YES);
					Intent intent = new Intent(ListActivityBase.this,MainActivity.class);
					intent.putExtras(bundle);
					ListActivityBase.this.startActivity(intent);
				}
			} else if (R.id.homeTab2 == v.getId()) {
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					Bundle bundle = new Bundle();
					// Both TabMainActivity tabs use the same activity, with the tab picked by the
					// "tab" extra: tab1 here and tab3 for the Me tab.
					bundle.putString("tab","tab1");
					Intent intent = new Intent(ListActivityBase.this,TabMainActivity.class);
					intent.putExtras(bundle);
					ListActivityBase.this.startActivity(intent);
				}
			} else if (R.id.homeTab3 == v.getId()) {
				// The middle tab does not compare nav indexes. A logged-in user always gets a
				// fresh AddProductActivity with cleared edit state.
				if (AppConst.userState.isLoggedIn()){
					AppConst.proEditState.clear();
					Intent intent = new Intent(ListActivityBase.this,AddProductActivity.class);
					ListActivityBase.this.startActivity(intent);
				} else {
					ListActivityBase.this.popupLoginWindow(null);
				}
			} else if (R.id.homeTab4 == v.getId()) {
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					if (AppConst.userState.isLoggedIn()){
						// 跳转
						Intent intent = new Intent(ListActivityBase.this,MyNoticesActivity.class);
						ListActivityBase.this.startActivity(intent);
					} else {
						ListActivityBase.this.popupLoginWindow(null);
					}
				}
			} else if (R.id.homeTab5 == v.getId()) {
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					if (AppConst.userState.isLoggedIn()){
						// 跳转
						Bundle bundle = new Bundle();
						bundle.putString("tab","tab3");
						Intent intent = new Intent(ListActivityBase.this,TabMainActivity.class);
						intent.putExtras(bundle);
						ListActivityBase.this.startActivity(intent);
					} else {
						ListActivityBase.this.popupLoginWindow(null);
					}
				}
			} else if (R.id.favsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()){
					// The favourites box's tag holds the product id, which is sent to
					// /app/addfavorite.
					String productId = v.getTag().toString();
					ListActivityBase.this.favPro(productId);
				} else {
					ListActivityBase.this.popupLoginWindow(null);
				}
			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId()
					|| R.id.colItem1 == v.getId()
					|| R.id.promotionItem == v.getId()) {
				// Product cards and promotion cards carry their product JSON as the tag and open
				// through goToProduct.
				JSONObject product = (JSONObject) v.getTag();
				ListActivityBase.this.goToProduct(product);
			} else if (R.id.submitInteractionBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					try {
						// Reads the input from itemInteractionsDialogView, so
						// showJsonItemInteractions must have built that dialog first. The submit
						// button's tag is the string passed to that method, and it is sent as
						// notification_user_id.
						EditText contentText = (EditText)itemInteractionsDialogView.findViewById(R.id.msgInp);
						String detail = contentText.getText().toString().trim();
						if (Utils.isNullOrEmpty(detail)) {
							Toast.makeText(ListActivityBase.this, ListActivityBase.this.getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
							return;
						}
						TextView itemView = (TextView) itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
						notification_user_id = (String) itemView.getTag();
						Map<String,String> params = new HashMap<String,String>();
						// Direct messages send an empty item_id and item_type, so the message is
						// tied only to the target user.
						params.put("item_id", "");
						params.put("item_type", "");
						params.put("detail", detail);
						params.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
						params.put("notification_user_id", notification_user_id);
						ListActivityBase.this.postInteractionData(params);
						
						// Clears the input as soon as the request is queued.
						// postInteractionHandler closes the dialog when the server confirms.
						contentText.setText("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ListActivityBase.this.popupLoginWindow(null);
				}
			}
		}
	};
	//弹出选项的控件
	TransparentDialog optOrderDialogView = null;
	

	/**
	 * Image matrix that maxZoom post-scales. postScale multiplies into the current matrix, so two
	 * calls with 0.5 give a total scale of 0.25.
	 */
	protected Matrix matrix = new Matrix();

	TransparentDialog itemInteractionsDialogView = null;// displayed as animation
	/**
	 * Set to "msg" when the field is initialised.
	 */
	String interactionMessageType = "msg";
	
	TransparentDialog pickCountryDialogView = null;// displayed as animation
	TransparentDialog webpageNoticeView = null;// displayed as animation
	WebView webpageView = null;
	/**
	 * TheWebViewClient sets this the first time it handles a URL that does not contain its payment
	 * host string.
	 */
	boolean isFirstLoad = false;
	
    /**
     * Category picked in pickRadioCatsData. It stays set between openings so the picked row is
     * highlighted again.
     */
    protected String radioCatId = null;
	protected String radioCatName = null;
    /**
     * Offer mode and percent. byPrice and byPercent set offerType from their view tags, and each
     * percent chip sets offerPercent from its tag. rootActivityListener reads both when an offer
     * is submitted.
     */
    protected String offerType = "price";
	protected String offerPercent = "5";
	/**
	 * Set by the platform-fee button. initialPayId is only overwritten when the order carries
	 * initial_pay_id, so otherwise it keeps its previous value.
	 */
	protected String orderIdPaying = null;
	protected String initialPayId = "";
	
	/**
	 * Worker that posts a new check. The setters must be called before start(), and run() sends
	 * the fields to /app/checks/addcheck, then posts the reply to addCheckRespHandler.
	 */
	class AddCheckThread extends Thread {
		private String productId = null;
		private String checkType = null;
		private String checkNote = null;
		private String postType = null;

		public void setProductId(String id){
			this.productId = id;
		}
		
		public void setCheckType(String type){
			this.checkType = type;
		}
		
		public void setCheckNote(String note){
			this.checkNote = note;
		}
		
		public void setPostType(String type){
			this.postType = type;
		}
		
		public void run() {
			Map<String,String> params = new HashMap<String,String>();
			params.put("product_id", this.productId);
			params.put("check_type", this.checkType);
			params.put("note", this.checkNote);
			params.put("post_type", this.postType);
			
			// If the request throws, addCheckData leaves msg as it is, and it is still sent to the
			// handler.
			Message msg = new Message();
			ListActivityBase.this.addCheckData(msg, params);
			ListActivityBase.this.addCheckRespHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Handler for the order options sheet. showOptOrderDialogView tags every child of that sheet
	 * with the order JSON, so each branch reads the order from v.getTag().
	 */
	protected View.OnClickListener orderOptActivityListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			// The row's options button and its manage button both open the options sheet for the
			// order in their tag.
			if(R.id.itemOpt == v.getId() || R.id.manOrderBtn == v.getId()){
				JSONObject item = (JSONObject)v.getTag();
				
				showOptOrderDialogView(item);
			}
			else if(R.id.listOrderItemItem == v.getId()){
				String itemOpt = "";
				String productType = "";
				try{
					 Object tags = v.getTag();
					 // The row tag can be either an ObjectHolder wrapping the order or the order
					 // JSON itself. Both give item_id and item_type, which are rebuilt as id and
					 // product_type for goToProduct.
					 if(tags instanceof ObjectHolder){
						 itemOpt = ((ObjectHolder)tags).itemObj.getString("item_id");
						 productType = ((ObjectHolder)tags).itemObj.getString("item_type");
					 }
					 else{
						itemOpt = ((JSONObject)tags).getString("item_id");
						productType = ((JSONObject)tags).getString("item_type");
					 }
					 JSONObject tagsObj = new JSONObject();
					 tagsObj.put("id", itemOpt);
					 tagsObj.put("product_type", productType);
					 
					 goToProduct(tagsObj);
					 
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderCheckBtn == v.getId()){
				// Only task orders open TaskActivity in check mode with the order and product ids.
				// For other orders the tap only closes the sheet.
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = "";
					
					if(tagsObj.has(AppConst.PRODUCT_TYPE)){
						productType = tagsObj.getString(AppConst.PRODUCT_TYPE);
					}
					
					if(AppConst.TASK.equalsIgnoreCase(productType)){
						String orderId = tagsObj.get("id") + "";
					
						String proId = tagsObj.get("product_id") + "";
					
						Bundle bundle = new Bundle();
						bundle.putString("order_id", orderId);
						bundle.putString("pro_id", proId);
						bundle.putString("target", AppConst.CHECK_ITEM);
						
						Intent intent = new Intent(ListActivityBase.this, TaskActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
				}
				catch(Exception e){
				}
			}
			else if(R.id.orderPayBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = "";
					if(tagsObj.has(AppConst.PRODUCT_TYPE)){
						productType = tagsObj.getString(AppConst.PRODUCT_TYPE);
					}
					
					// A missing guaranteePayed counts as 0, unpaid. Payment is then blocked with a
					// notice until the guarantee is paid.
					int guaranteePayed = tagsObj.has("guaranteePayed") ? Utils.toIntValue(tagsObj.get("guaranteePayed")) : 0;
					
					if(guaranteePayed==0){
						popupConfirmWindow(getResources().getString(R.string.wait_for_guarantee));
						return;
					}
					
					// total_amount goes to StartTransactionActivity with transaction set to "pay".
					String orderId = tagsObj.get("id") + "";
					
					String amount = tagsObj.get("total_amount") + "";
				
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("amount", amount);					
					bundle.putString("transaction", "pay");					
					
					Intent intent = new Intent(ListActivityBase.this, StartTransactionActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);				
					
				}
				catch(Exception e){
				}
			}
			else if(R.id.orderPayPlatFeeBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					// Records the order being paid, and marks the static update markers with
					// "plat_fee", before the pay panel opens with order_id and transaction
					// "plat_fee".
					orderIdPaying = tagsObj.get("id") + "";
					
					if(tagsObj.has("initial_pay_id")){
						initialPayId = tagsObj.get("initial_pay_id") + "";
					}
					
					orderIdUpd = orderIdPaying;
					orderUpd = "plat_fee";
					
					JSONObject tagsObj1 = new JSONObject();
					tagsObj1.put("order_id", orderIdPaying);
					tagsObj1.put("transaction", "plat_fee");
					
					popupPayWindow(tagsObj1);
					
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayPlatFeePayedBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String orderId = tagsObj.get("id") + "";
					
					// Marks the order for a "plat_fee" update and opens the photo upload screen
					// with plat_fee_payed_certification as the upload key.
					orderIdUpd = orderId;
					orderUpd = "plat_fee";
										
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("upd_key", "plat_fee_payed_certification");
					
					Intent intent = new Intent(ListActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);			
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayGuaranteeBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					int guaranteePayed = tagsObj.has("guaranteePayed") ? Utils.toIntValue(tagsObj.get("guaranteePayed")) : 0;
					
					// A guarantee already paid (value 1) shows a notice instead of opening
					// AddGuaranteeActivity again.
					if(guaranteePayed==1){
						popupConfirmWindow(getResources().getString(R.string.guarantee_payed));
						return;
					}
					
					String orderId = tagsObj.get("id") + "";
					String amount = tagsObj.get("total_amount") + "";
					
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("amount", amount);
					
					Intent intent = new Intent(ListActivityBase.this, AddGuaranteeActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);			

				}
				catch(Exception e){
					Toast.makeText(ListActivityBase.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			else if(R.id.orderAcceptBtn == v.getId()){
				// Accepting an order first asks for confirmation. The status ORDER_ACCEPTED is
				// only sent when the user confirms.
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String op = LesConst.ORDER_ACCEPTED + "";
					String orderId = tagsObj.get("id") + "";
					
					String title = getResources().getString(R.string.confirm_order_accepted);
					String tip = getResources().getString(R.string.confirm_order_accepted_tip);
					
					confirmUpdateOrder(orderId,op,title,tip);
					// The options sheet is hidden after the confirmation dialog is shown, so only
					// the confirmation stays on screen.
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderDeliveredBtn == v.getId()){
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					// Sends ORDER_DELIVERING as the new status after confirmation.
					String op_delivered = LesConst.ORDER_DELIVERING + "";
					String orderId = tagsObj.get("id") + "";
					
					String title = getResources().getString(R.string.confirm_delivered);
					String tip = getResources().getString(R.string.confirm_delivered_tip);
					
					confirmUpdateOrder(orderId,op_delivered,title,tip);
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.addDeliveryBtn == v.getId()){
				// Delivery details go through the popupUpdateOrderDeliveryDialogView hook, which
				// is empty in this class.
				try{
					String orderId = ((JSONObject)v.getTag()).get("id") + "";
					popupUpdateOrderDeliveryDialogView(orderId);
					hideOptOrderDialogView();
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()){
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = tagsObj.getString("product_type");
					
					String itemType = tagsObj.getString("item_type");
					
					String op = "";
					String title = "";
					String tip = "";
					
					// On "received", task and buy orders move to ORDER_UNPAY and other orders move
					// to ORDER_FINISHED. A task order, for example, becomes unpaid and uses the
					// task-received title.
					if(R.id.orderReceivedBtn == v.getId()){
						if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
							op = LesConst.ORDER_UNPAY + "";
						
							title = getResources().getString(R.string.confirm_task_received);
						}
						else{
							op = LesConst.ORDER_FINISHED + "";
						
							title = getResources().getString(R.string.confirm_received);
						}
						
						tip = getResources().getString(R.string.confirm_received_tip);
						
					}
					else if(R.id.cancelOrderBtn == v.getId()){
						// Cancelling sends ORDER_CANCELED with its own title and tip. Both buttons
						// then share the confirmation path below.
						op = LesConst.ORDER_CANCELED + "";
						
						title = getResources().getString(R.string.confirm_cancel);
						tip = getResources().getString(R.string.confirm_cancel_tip);
					}
					
					String orderId = tagsObj.get("id") + "";
					confirmUpdateOrder(orderId,op,title,tip);
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayedBtn == v.getId()){
				try{
					String orderId = ((JSONObject)v.getTag()).get("id") + "";
					
					// Marks the order for a payed_certification update and opens the upload screen
					// for proof of payment.
					orderIdUpd = orderId;
					orderUpd = "payed_certification";
					
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("upd_key", "payed_certification");
					
					Intent intent = new Intent(ListActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);				
					
					hideOptOrderDialogView();
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayAcceptedBtn == v.getId()){
				try{
					// updateOrderHandler reads this marker after the reply to decide whether to
					// start the delivery transaction.
					orderUpdType = "pay_accepted";
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = tagsObj.getString("product_type");
					
					String itemType = tagsObj.getString("item_type");
					
					// The default next status is ORDER_PREPARING. Task and buy orders go straight
					// to ORDER_FINISHED instead.
					String op = LesConst.ORDER_PREPARING + "";
					
					if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
						op = LesConst.ORDER_FINISHED + "";
					}
					
					String orderId = tagsObj.get("id") + "";
					
					String title = getResources().getString(R.string.confirm_pay_accepted);
					String tip = getResources().getString(R.string.confirm_pay_accepted_tip);
					
					confirmUpdateOrder(orderId,op,title,tip);
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderTransferedBtn == v.getId()){
				try{
					String orderId = ((JSONObject)v.getTag()).get("id") + "";
					
					orderIdUpd = orderId;
					// Marks the order for a transfered_certification update and opens the upload
					// screen for proof of transfer.
					orderUpd = "transfered_certification";
					
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("upd_key", "transfered_certification");
					
					Intent intent = new Intent(ListActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);				
					
					hideOptOrderDialogView();
				}
				catch(Exception e){
					
				}
			}
		}		
	};
	
	/**
	 * Handler for the create-post sheet. The two post rows carry the product type as their tag,
	 * which seeds proEditState before the matching editor opens.
	 */
	protected View.OnClickListener productCreateOptActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.postDefault == v.getId()){
				// The sheet is hidden before the login check, so a logged-out user lands on the
				// login screen with the sheet closed.
				hideProductCreateOptDialog();
				
				if(AppConst.userState.isLoggedIn()){
					
					AppConst.proEditState.clear();
					
					String productType = (String)v.getTag();
					
					AppConst.proEditState.setProductType(productType);
					
					Intent intent = new Intent(context, AddProductActivity.class);
					startActivity(intent);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.postTask == v.getId()){
				hideProductCreateOptDialog();
				
				if(AppConst.userState.isLoggedIn()){
					
					AppConst.proEditState.clear();
					
					String productType = (String)v.getTag();
					
					AppConst.proEditState.setProductType(productType);
					
					// Task posts start in ProductTaskSetActivity. Other types open
					// AddProductActivity.
					Intent intent = new Intent(context, ProductTaskSetActivity.class);
					startActivity(intent);
				}
				else{
					popupLoginWindow(null);
				}
				
			}
			else if(R.id.closePopup == v.getId()){
				hideProductCreateOptDialog();
			}
		}
		
	};
	
	TransparentDialog itemActionsDialogView = null;
	TransparentDialog optTasteDialogView = null;
	
	/**
	 * Opens the installed app's launcher entry, or falls back to viewing the target URI.
	 */
	protected static void launchApp(Context context, String packageName,String target) {  

        if (isAppInstalled(context, packageName)) {  

            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));  

        } else {  

            goToTarget(context,target);  

        }  

    }  
	
	/**
	 * Returns false when the package manager throws NameNotFoundException, and true otherwise.
	 */
	protected static boolean isAppInstalled(Context context, String packageName) {  

	     PackageInfo packageInfo;  

	     try {  

	         packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);  

	     } catch (PackageManager.NameNotFoundException e) {  

	         packageInfo = null;  

	     }  

	     if(packageInfo ==null){  

	         return false;  

	     }else{  

	         return true;  

	     }  

	}  
	
	/**
	 * Opens the URI with ACTION_VIEW. If no activity can handle it, nothing happens.
	 */
	protected static void goToTarget(Context context,String target) {  

	     Uri uri = Uri.parse(target);  

	     Intent it = new Intent(Intent.ACTION_VIEW, uri);  

	     try {  

	         context.startActivity(it);  

	     } catch (android.content.ActivityNotFoundException e) {  

	     }  

	 }  
	
	/**
	 * Returns Build.VERSION.SDK_INT, for example 29 on Android 10.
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
	 * Returns the installed versionName, or null if the package lookup fails. updateVersion
	 * compares it with the server's version string.
	 */
	protected String getVersionName() {  

        try {  

            PackageManager packageManager = getPackageManager();  

            PackageInfo packInfo = packageManager.getPackageInfo(

            getPackageName(), 0);  

            return packInfo.versionName;  

            } catch (Exception e) {  

            e.printStackTrace();  

            }  

        return null;  

    }  
	
	/**
	 * ver_obj must have four parts separated by LesConst.VALUE_SP: version, download URL,
	 * description and re-check interval. For parts v, u, d and 7 the static fields become v, u, d
	 * and 7. Fewer parts throw ArrayIndexOutOfBoundsException to the caller.
	 */
	protected void showUpdataDialog(String ver_obj) {  

		final String[] arrVersion = ver_obj.split(LesConst.VALUE_SP);
		
		newAppVersion = arrVersion[0];
		newAppVersionUrl = arrVersion[1];
		newVersionDesc = arrVersion[2];
		newAppVersionChkInterval = Utils.toIntValue(arrVersion[3]);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// A view is inflated on every call, but only the first call's view becomes the dialog's
		// content. Later calls rebind texts and listeners on that first view.
		View itemOptView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		if(versionUdpDialogView == null)
			versionUdpDialogView = new CommonDialog(context,itemOptView);
		
		((TextView) versionUdpDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.app_name)+newAppVersion+"版本升级提示");
		// The description is prefixed with an h5 heading and rendered as HTML, with AppTagHandler
		// handling tags Html does not know.
		String s =  "<h5>新版本更新了：</h5>" + newVersionDesc;
		
		((TextView) versionUdpDialogView.findViewById(R.id.tipText)).setText(Html.fromHtml(s, null,	new AppTagHandler()));

		versionUdpDialogView.findViewById(R.id.actCancel).setOnClickListener(rootActivityListener);
		versionUdpDialogView.findViewById(R.id.actConfirm).setOnClickListener(rootActivityListener);
		((TextView)versionUdpDialogView.findViewById(R.id.actCancel)).setText(getResources().getString(R.string.no_udp));
		((TextView)versionUdpDialogView.findViewById(R.id.actConfirm)).setText(getResources().getString(R.string.udp));
		
		
		// The same dialog instance is shown again on later calls, with the freshly parsed version
		// data.
		versionUdpDialogView.show();
		
	}  
	
	

	/**
	 * Shows a horizontal progress dialog and downloads the APK on a worker thread. It then waits 3
	 * s, launches the installer and posts YES, which makes versionUdpHandler finish the screen.
	 * Any exception posts NO instead, and the handler shows the update-failed toast.
	 */
	protected void downloadNewApp(final String url) {
		
		
		final ProgressDialog mpDialog;
		mpDialog = new ProgressDialog(ListActivityBase.this);

		// 进度条，在下载的时候实时更新进度
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mpDialog.setMessage("正在下载更新");
		mpDialog.setCanceledOnTouchOutside(false);
		// The back key can cancel the dialog but a touch outside cannot. Cancelling it does not
		// stop the download thread.
		mpDialog.setCancelable(true);
		mpDialog.show();
		
		
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(url, mpDialog);
					sleep(3000);
					// If external storage was not mounted, getFileFromServer returned null.
					// installApk then throws, and the NO branch runs.
					installApk(file);
					mpDialog.dismiss();
					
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
	 * Downloads path into TogetherUdp.apk in the root of external storage, replacing any earlier
	 * file. It returns the file, or null when external storage is not mounted.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);

			// The progress maximum is the Content-Length in bytes, or -1 when the server does not
			// send one. Progress below is counted in the same units.
			pd.setMax(conn.getContentLength());

			InputStream is = conn.getInputStream();

			File file = new File(Environment.getExternalStorageDirectory(), "TogetherUdp.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);

			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// Reads in 1024-byte chunks until end of stream and adds each chunk's length to the
			// progress. For example, a 3000-byte file reports 1024, 2048 and 3000.
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);// 更新进度条

			}
			// Closes the output file, then the buffered and raw input streams.
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}

	}
	
	protected void installApk(File file) {

		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_VIEW);

		// From API 24 on a file Uri may not leave the app, so the app's FileProvider gives a content Uri.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			intent.setDataAndType(FileProvider.getUriForFile(this, "com.xyz.together.provider", file),
					"application/vnd.android.package-archive");
			// Lets the package installer read the content Uri that FileProvider returns.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.parse("file://" + file.toString()),

			"application/vnd.android.package-archive");
		}

		startActivity(intent);

	}
	
	/**
	 * Reads the server version string. If its first part differs from the local versionName, and
	 * either no postpone time is stored or the current time is past it, the update dialog is
	 * shown. The check is for a different version string, not a higher one.
	 */
	protected void updateVersion(String remoteVersion) {
		
		if(Utils.isNullOrEmpty(remoteVersion)){
			return;
		}
		
		String versionName = getVersionName();
		
		final String[] arrVerInfo = remoteVersion.split(LesConst.VALUE_SP);
		
		// 文件中保存的时间，到时之前不再提示
		String time = Utils.readTxtFile("appv.together.ini");
		
		// For example, a local "2.1", a server "2.2" and a stored time already past show the
		// dialog, while a matching "2.1" never prompts.
		if(!arrVerInfo[0].equals(versionName)){
			
			if(time == null || new Date().getTime() > Utils.toLongValue(time))
				showUpdataDialog(remoteVersion);
			
		}
	}

    /**
     * 创建一个正在加载框
     */
    protected Dialog createLoadingDialog(Context context, String msg) {

        // Builds a non-cancelable dialog with a spinning loading image and the given message. It
        // is returned unshown, so the caller decides when to show it.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout)v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView)v.findViewById(R.id.loadingImg);
        TextView tipTextView = (TextView)v.findViewById(R.id.tipTextView);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);// 不可以用"返回键"取消
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        // Transparent decor, so only the loading layout is drawn.
        Window window = loadingDialog.getWindow();
        window.getDecorView().setBackgroundResource(android.R.color.transparent);

        return loadingDialog;

    }

    /**
     * 静默登录：读取本地保存的账号和设备UID，并请求服务器登录
     */
    protected void silentLogin() {
        // Tries a background login. It reads the encoded name and password from
        // log_ui.together.ini and the device id from log_uid.together.ini. When both name and
        // password exist, or failing that when an id exists, and no login is in progress, it posts
        // whatever is present to /app/slientlogin. The reply goes to silentLoginHandler. With none
        // of these stored, nothing is sent.
        try {
            new Thread() {
                public void run() {
                    String loginStr = Utils.readTxtFile("log_ui.together.ini");
                    String name = null;
                    String pass = null;
                    if (!Utils.isNullOrEmpty(loginStr)) {
                        String[] strArray = loginStr.split(LesConst.OBJECT_SP);
                        name = Utils.decodeUTF8(strArray[0]);
                        // A stored value without a separator gives only a name. The password stays
                        // null, so the second branch runs.
                        if (strArray.length > 1){
                            pass = Utils.decodeUTF8(strArray[1]);
                        }
                    }
                    String cacheLog = Utils.readTxtFile("log_uid.together.ini");
                    Map<String, String> paramsMap;
                    String responseMessage;
                    // 1、用户名和密码都存在且当前未在登录中
                    if (!Utils.isNullOrEmpty(name) && !Utils.isNullOrEmpty(pass)) {
                        if(!AppConst.userState.getIsLogining()) {
                            paramsMap = new HashMap<String, String>();
                            if (!Utils.isNullOrEmpty(name)) {
                                paramsMap.put("name", name);
                            }
                            if (!Utils.isNullOrEmpty(pass)) {
                                paramsMap.put("pass", pass);
                            }
                            if (!Utils.isNullOrEmpty(cacheLog)) {
                                paramsMap.put("puid", cacheLog);
                            }
                            // The request blocks this worker thread. Only the wrapped Message
                            // crosses back to the main thread.
                            responseMessage = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
                            Message msg = new Message();
                            MsgWrapper.wrap(responseMessage, msg);
                            silentLoginHandler.sendMessage(msg);
                        }
                    }
                    // 2、账号不完整时使用UID
                    else {
                        if (!Utils.isNullOrEmpty(cacheLog)) {
                            // 当前未在登录中
                            if(!AppConst.userState.getIsLogining()) {
                                paramsMap = new HashMap<String, String>();
                                if (!Utils.isNullOrEmpty(name)) {
                                    paramsMap.put("name", name);
                                }
                                if (!Utils.isNullOrEmpty(pass)) {
                                    paramsMap.put("pass", pass);
                                }
                                if (!Utils.isNullOrEmpty(cacheLog)) {
                                    paramsMap.put("puid", cacheLog);
                                }
                                responseMessage = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
                                Message msg = new Message();
                                MsgWrapper.wrap(responseMessage, msg);
                                silentLoginHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Handler whose default handleMessage does nothing. The no-argument Handler constructor binds
	 * it to the Looper of the thread that creates it, so instances built in onCreate handle
	 * messages on the main thread.
	 */
	public static class MessageHandler extends Handler {
		protected MessageHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
		}
	};

	
	
	
	
	/**
	 * Fetches the unread-message count once and hands it to msgHandler. onCreate starts one each
	 * time the screen is created.
	 */
	class MessageThread extends Thread {
		@Override
		public void run() {

			Message msg = new Message();

			pullMsgData(msg);

			msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Resets the shared order and product markers, builds every response handler, starts the
	 * unread-count fetch and resumes a pending photo upload. msgHandler is assigned before
	 * msgThread starts, so the thread always has a handler to post to.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		orderIdUpd = null;
		orderUpd = null;
		proIdUpd = null;
		proUpd = null;
		orderUpdType = null;

		// Report reply: success shows the flag_posted text. Failure shows the server text stored
		// under LesConst.SUBMIT.
		postReportDataHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.flag_posted),
								Toast.LENGTH_SHORT).show();

					} else {
						Bundle data = msg.getData();
						String errMsg = data.getString(LesConst.SUBMIT);
						Toast.makeText(ListActivityBase.this, errMsg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		loginHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					if (msg.what == LesConst.YES) { // 登录成功
						Toast.makeText(ListActivityBase.this, "登录成功",
								Toast.LENGTH_SHORT).show();

						// Fills the logged-in state from the reply. uid falls back to 0 when it
						// cannot be parsed.
						Bundle data = msg.getData();

						long uid = Utils.toLongValue(data.getString("uid"), 0);

						String uname = data.getString("uname");
						String uphoto = data.getString("uphoto");
						int uhasphoto = Utils.toIntValue(data
								.getString("hasuphoto"));
						String uphone = data.getString("uphone");

						AppConst.userState.setLoggedIn(true, uid, uname,
								uphoto, uhasphoto, uphone);

						// The login dialog is only closed after the user state has been set.
						loginDialogView.cancel();

					} else {

						Bundle data = msg.getData();
						// A failed login shows the server text under LesConst.SIGNIN. When that
						// text is empty, no message is shown.
						String errMsg = data.getString(LesConst.SIGNIN);

						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(ListActivityBase.this, errMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this, "抱歉, 登录失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		logoutHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) { // 登出成功

						// After logging out, both stored login files are blanked so that
						// silentLogin and addLoggedUser find no credentials. The user is then sent
						// to TabMainActivity.
						AppConst.userState.setLoggedIn(false, 0, "", "",
								LesConst.NO,"");

						Utils.saveFile("log_ui.together.ini", "");
						Utils.saveFile("log_uid.together.ini", "");

						Intent divIntent = new Intent(ListActivityBase.this,
								TabMainActivity.class);
						startActivity(divIntent);

					} else {
						Bundle data = msg.getData();
						// Prefers the server's ERROR_500 text and falls back to the generic
						// data-unloaded string.
						String errMsg = data.getString(LesConst.ERROR_500);

						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(ListActivityBase.this, errMsg,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									ListActivityBase.this,
									getResources()
											.getString(R.string.DATA_UNLOADED),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Shows the badges only when the count "mc" is above zero. A count of 0 or a
					// failed reply leaves them as they are, so badges are shown here but never
					// hidden.
					int respCode = msg.what;

					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {

						String msgCount = data.getString("mc");

						if (Utils.toIntValue(msgCount) > 0) {

							if (discoveryCountView != null)
								discoveryCountView.setVisibility(View.VISIBLE);
							if (newMsgCountView != null) {
								newMsgCountView.setText(msgCount);
								newMsgCountView.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {

				}
			}
		};

		silentLoginHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					if (msg.what == LesConst.YES) { // 登录成功

						Bundle data = msg.getData();
						// Silent login puts the user as a JSON string under "user". An empty
						// value, or any parse error, leaves the user state unchanged and shows no
						// message.
						String userData = data.getString("user");

						if (!Utils.isNullOrEmpty(userData)) {
							JSONObject userObj = new JSONObject(userData);
							long uid = Utils.toLongValue(userObj.getString("uid"), 0);
							String uname = userObj.getString("uname");
							String uphoto = userObj.getString("uphoto");
							int uhasphoto = Utils.toIntValue(userObj
									.getString("hasuphoto"));
							String uphone = userObj.getString("uphone");

							AppConst.userState.setLoggedIn(true, uid, uname,
									uphoto, uhasphoto, uphone);
						}
					}
				} catch (Exception e) {

				}
			}
		};

		versionUdpHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					// YES arrives once the installer has been launched, and this screen then
					// closes.
					if (msg.what == LesConst.YES) {

						finish();

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.UPDATE_FAILED),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources().getString(R.string.UPDATE_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		MessageThread msgThread = new MessageThread();
		msgThread.start();

		// Resumes a saved product post whose photos were not uploaded. The edit must be finished
		// (addPro YES) and no upload already counted.
		if (proEditStateSaved != null
				&& proEditStateSaved.getUploadingCount() == 0
				&& proEditStateSaved.getAddPro() == LesConst.YES) {

			if (proEditStateSaved.getPhotoCount() > 0) {
				uploadPhotosRunnable(proEditStateSaved.getProId(),
						proEditStateSaved.getDetail());

				// The progress dialog is skipped when the saved state says it was already shown.
				if (!proEditStateSaved.isPicUploadingDialogShowed()) {
					mProgressDialog = ProgressDialog.show(this, null,
							getResources().getString(R.string.PIC_UPLOADING));

					mProgressDialog.setCanceledOnTouchOutside(false);
				}

				// The count becomes 1 to match the single PhotoUploadTask that uploadPhotos
				// starts. Each reply counts it down.
				proEditStateSaved.setUploadingCount(1);
			} else {
				// With no photos there is nothing to resume, so the saved edit is dropped.
				proEditStateSaved.clear();
				proEditStateSaved.setUploadingCount(0);
			}
		}

		uploadHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {

				try {

					if (msg.what == LesConst.YES) {

						// On success the count goes down by one, but not below 0. For example,
						// count 1 becomes 0, which dismisses the progress dialog and clears the
						// saved edit.
						int left = proEditStateSaved.getUploadingCount() - 1;
						left = left < 0 ? 0 : left;

						proEditStateSaved.setUploadingCount(left);

						if (left <= 0) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							proEditStateSaved.clear();

						}

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(
										R.string.UPLOADING_FAILED),
								Toast.LENGTH_SHORT).show();

						// On failure the count is decremented without a floor, and the saved edit
						// is kept. Only the dialog is dismissed once the count reaches 0 or below.
						int left = proEditStateSaved.getUploadingCount() - 1;

						proEditStateSaved.setUploadingCount(left);

						if (left <= 0 && mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources()
									.getString(R.string.UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();

					// An exception while handling counts as one failed reply, like the else
					// branch.
					int left = proEditStateSaved.getUploadingCount() - 1;
					proEditStateSaved.setUploadingCount(left);

					if (left <= 0 && mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			}
		};

		likeProHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {

						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.LIKED),
								Toast.LENGTH_SHORT).show();

						// Finds the row in resultListBoxView whose tag equals sh_id and rewrites
						// its likes label. A direct child that is not a LinearLayout, or has no
						// tag, throws and ends in the data-unloaded toast.
						String timelineId = data.getString("sh_id");
						String count = data.getString("like_count");

						List<LinearLayout> boxViews = new ArrayList<LinearLayout>();

						if (resultListBoxView != null) {
							boxViews.add(resultListBoxView);
						}

						for (LinearLayout viewBox : boxViews) {

							int childViewCount = viewBox.getChildCount();

							for (int i = 0; i < childViewCount; i++) {
								LinearLayout itemLayout = (LinearLayout) viewBox
										.getChildAt(i);

								// For example, tag "42" with sh_id "42" and like_count 7 sets the
								// label to the likes string followed by " (7)".
								if (itemLayout.getTag().equals(timelineId)) {

									TextView likesTextView = (TextView) itemLayout
											.findViewById(R.id.likes);

									likesTextView.setText(getResources()
											.getString(R.string.likes)
											+ " (" + count + ")");
								}
							}
						}

					} else {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		favProHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {

						// A successful favourite reply shows no message. Only failures show a
						// toast.
						String tid = data.getString("sh_id");
						String count = data.getString("fav_count");
						int faved = Utils.toIntValue(
								data.getString("faved"), 0);

					} else {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		postInteractionHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.sended),
								Toast.LENGTH_SHORT).show();

						// A sent message closes the interactions sheet. Its input was already
						// cleared when the request was queued.
						if(itemInteractionsDialogView != null){
							itemInteractionsDialogView.cancel();
						}
						
					} else {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		pickCountryHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						// The country list arrives as a JSON array string under "countries" and is
						// turned into the picker rows.
						String countries = data.getString("countries");
						showPickCountryDialogView(countries);
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		updateOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// updateOrder creates and shows loadingDialog before starting the thread that
				// posts here, so it is set whenever this handler runs for that request.
				loadingDialog.cancel();
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						String orderId = data.getString("order_id");
						String productType = data.getString("product_type");
						String itemType = data.getString("item_type");
						String newStatus = data.getString("new_status");
						String newStatusText = data.containsKey("new_status_text") ? data.getString("new_status_text") : "";
						// The hook is declared with parameters named productType, stage and
						// orderId, but receives orderId, newStatus and newStatusText in that
						// order. Overrides should read the values by position.
						updateOrderStatus(orderId, newStatus, newStatusText);
						// Only a pay-accepted order that is neither a task nor a buy order goes on
						// to the delivery transaction. That path clears the marker and opens
						// StartTransactionActivity with transaction "deliver". Every other success
						// shows the generic saved toast.
						if ("pay_accepted".equalsIgnoreCase(orderUpdType) && !AppConst.TASK.equalsIgnoreCase(productType)
										&& !AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) { 				//非实物免付款，跳转
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.digital_transaction_pay_appcepted),
									Toast.LENGTH_SHORT).show();
							orderUpdType = null;
							String adderId = data.getString("adder_id");
							String amount = data.getString("order_amount") + "";
							Bundle bundle = new Bundle();
							bundle.putString("order_id", orderId);
							bundle.putString("amount", amount);
							bundle.putString("transaction", "deliver");

							Intent intent1 = new Intent(ListActivityBase.this,
									StartTransactionActivity.class);
							intent1.putExtras(bundle);
							startActivity(intent1);
						} else {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.UPDATE_SUCCEED),
									Toast.LENGTH_SHORT).show();
						}
						
					} else {
						// A non-empty LOGGED_IN value in a failed reply means the session is not
						// valid, so the login screen opens instead of an error toast.
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) { // 验证失败，弹出登录初始化窗口
							popupLoginWindow(null);
						} else {
							String errMsg = data.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(errMsg)) {
								Toast.makeText(ListActivityBase.this, errMsg,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ListActivityBase.this,
										getResources().getString(R.string.CONN_NOT_AVAILABLE),
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		addOfferRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.ACTION_SUCCEED),
								Toast.LENGTH_SHORT).show();

					} else { // add_offer fail
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		lockOfferRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.price_locked),
								Toast.LENGTH_SHORT).show();

						// The locked offer's item id and product type come back under the AppConst
						// keys, together with hasOldStepData.
						String itemId = data.getString(AppConst.ITEM_ID);
						String productType = data.getString(AppConst.PRODUCT_TYPE);

						// Builds the id, product type and step data flag that goToProduct needs to
						// open the item after its price is locked.
						JSONObject shObj = new JSONObject();
						shObj.put("id", itemId);
						shObj.put("product_type", productType);
						shObj.put("hasOldStepData", data.getString("hasOldStepData"));

						goToProduct(shObj);

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		addCheckRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.ACTION_SUCCEED),
								Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		updateOfferRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();

						// Replaces refreshObj with the offer id and its new status, then calls the
						// refreshDataSet hook so a subclass can update that row.
						refreshObj = new JSONObject();
						String offerId = data.getString("item_offer");
						String newStatus = data.getString("item_status");
						refreshObj.put("offer_id", offerId);
						refreshObj.put("item_status", newStatus);
						refreshDataSet();
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		updateCheckRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();

						// Same as the offer case, but keyed by check_id for the check rows.
						refreshObj = new JSONObject();
						String checkId = data.getString("item_check");
						String newStatus = data.getString("item_status");
						refreshObj.put("check_id", checkId);
						refreshObj.put("item_status", newStatus);
						refreshDataSet();
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		addCheckReviewRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		favListTasteItemHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {
					int respCode = msg.what;
					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {

						// faved "1" shows the faved toast. Any other value shows the unfaved
						// toast.
						int like = Utils.toIntValue(data.getString("faved"));

						if (like == 1) {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.faved),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.unfaved),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(ListActivityBase.this,
								getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		likeListTasteItemHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {
					int respCode = msg.what;
					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {
						// liked "1" shows the liked toast. Any other value shows the unliked
						// toast.
						int like = Utils.toIntValue(data.getString("liked"));

						if (like == 1) {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.liked),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.unliked),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(ListActivityBase.this,
								getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}

		};
	}
    
    public void back() {
        this.finish();
    }
    
    /**
     * Inflates the bottom bar into vg and, because a non-null root attaches the layout, gets vg
     * itself back. It records navIndex as the current tab and lights the icon of the tab whose tag
     * equals navIndex. The middle tab has no highlighted state.
     */
    protected View inflateBottomNavBar(int navIndex, ViewGroup vg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutV = inflater.inflate(R.layout.bottom_nav_bar, vg);

        // rootActivityListener compares tab tags with this value to ignore taps on the tab already
        // open.
        AppConst.userState.setNavOn(navIndex);

        // Home
        homeTab1View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab1);
        homeTab1View.setOnClickListener(rootActivityListener);
        // For example, navIndex 1 with homeTab1 tagged "1" switches the home icon to its on image.
        // Only the matching tab's icon view is looked up.
        if (navIndex == Utils.toIntValue(homeTab1View.getTag())) {
            homeBtnView = (ImageView)
                    layoutV.findViewById(R.id.homeBtn);
            homeBtnView.setImageResource(R.drawable.home_on);
        }

        // Cats
        homeTab2View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab2);
        homeTab2View.setOnClickListener(rootActivityListener);
        if (navIndex == Utils.toIntValue(homeTab2View.getTag())) {
            catsBtnView = (ImageView)
                    layoutV.findViewById(R.id.catsBtn);
            catsBtnView.setImageResource(R.drawable.cats_on);
        }
        
        homeTab3View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab3);
        homeTab3View.setOnClickListener(rootActivityListener);

        // The badge is looked up whatever tab is current, so msgHandler can show it on any screen
        // that inflates the bar.
        discoveryCountView = (TextView) layoutV.findViewById(R.id.discoveryCount);

        // Messages
        homeTab4View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab4);
        homeTab4View.setOnClickListener(rootActivityListener);
        if (navIndex == Utils.toIntValue(homeTab4View.getTag())) {
            msgBtnView = (ImageView)
                    layoutV.findViewById(R.id.msgBtn);
            msgBtnView.setImageResource(R.drawable.msg_on);
        }

        // Me
        homeTab5View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab5);
        homeTab5View.setOnClickListener(rootActivityListener);
        if (navIndex == Utils.toIntValue(homeTab5View.getTag())) {
            meBtnView = (ImageView)
                    layoutV.findViewById(R.id.meBtn);
            meBtnView.setImageResource(R.drawable.mine_on);
        }

        return layoutV;
    }

    /**
     * Always adds the user id as log_ui. cookie_un and cookie_up are added only when both the
     * decoded name and password from log_ui.together.ini are non-empty. For example, a file
     * holding just a name adds neither.
     */
    protected void addLoggedUser(Map<String, String> kvs) {
        long userId = AppConst.userState.getUserId();
        kvs.put("log_ui", "" + userId);

        String username = "";
        String userpass = "";
        String logiInfo = Utils.readTxtFile("log_ui.together.ini");

        if (!Utils.isNullOrEmpty(logiInfo)) {

            // Parsing log info
            String[] parts = logiInfo.split(LesConst.OBJECT_SP);
            username = Utils.decodeUTF8(parts[0], "");

            if (parts.length > 1)
                userpass = Utils.decodeUTF8(parts[1], "");
        }
        if (Utils.isNullOrEmpty(username)
                || Utils.isNullOrEmpty(userpass))
            return;

        kvs.put("cookie_un", username);
        kvs.put("cookie_up", userpass);
    }

    /**
     * The message argument is ignored. Every call opens LoginActivity.
     */
    protected void popupLoginWindow(String message) {
        Intent i = new Intent(this, LoginActivity.class);
        this.startActivity(i);
    }

    /**
     * Does nothing while a login is in progress. Only the password is checked, with
     * Validator.validatePassword, and the name is sent as typed.
     */
    protected void popupLogin() {

        if (AppConst.userState.getIsLogining())
            return;

        final EditText userNameView = (EditText) loginDialogView.findViewById(R.id.userNameInp);
        final String userName = userNameView.getText().toString().trim();

        EditText passView = (EditText) loginDialogView.findViewById(R.id.passInp);
        final String userPass = passView.getText().toString().trim();

        if (!Validator.validatePassword(userPass)) {
            Toast toast = Toast.makeText(this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT);
            toast.show();
            userNameView.requestFocus();
            return;
        }

        // Save log info
        String saveS = Utils.encodeUTF8(userName)
                + LesConst.OBJECT_SP
                + Utils.encodeUTF8(userPass);
        // The credentials are stored before the server checks them. silentLogin and addLoggedUser
        // read this file later, and a successful logout blanks it.
        Utils.saveFile("log_ui.together.ini", saveS);

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String result = new LoginWS().request(userName, userPass);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);

                    // The reply reaches loginHandler, which updates the user state and closes
                    // loginDialogView on success.
                    ListActivityBase.this.loginHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows a one-button notice. A null or empty message leaves the layout's default tip text. The
     * confirm button routes to rootActivityListener, which cancels confirmDialogView.
     */
    protected void popupConfirmWindow(String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutV = inflater.inflate(R.layout.confirm_dialog, null);

        TextView textV = (TextView) layoutV.findViewById(R.id.tipText);
        if (!Utils.isNullOrEmpty(message))
            textV.setText(message);

        TextView confirmBtn = (TextView) layoutV.findViewById(R.id.confirmDialogBtn);
        confirmBtn.setOnClickListener(rootActivityListener);

        // The dialog is built once, from the view inflated on the first call.
        if (confirmDialogView == null)
            confirmDialogView = new CommonDialog(context, layoutV);
        confirmDialogView.show();
    }
    
    /**
     * Posts an empty parameter map to /app/logout. logoutHandler clears the local session on
     * success.
     */
    public void logout() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    HashMap<String, String> kvs = new HashMap<String, String>();
                    String result = new RequestWS().request(
                            ListActivityBase.this.context,
                            kvs,
                            LesConst.WEB_SERVICE_ROOT + "/app/logout");
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);

                    ListActivityBase.this.logoutHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cached drawable at once when the loader has one. Otherwise the callback later sets a
     * bitmap produced by ImageUtil.getRoundedCornerBitmap with a radius of 0.
     */
    public void loadImage(ImageView imageView, String imageURL) {

        Drawable cacheImage = asyncImageLoader.loadDrawable(imageURL, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
                Bitmap roundedCorner = ImageUtil.getRoundedCornerBitmap(bitmap, 0.0f);
                imageView.setImageBitmap(roundedCorner);
            }
        });

        if (cacheImage != null) {
            imageView.setImageDrawable(cacheImage);
        }
    }

    /**
     * File name is "photo_" plus the yyyyMMdd_HHmmss timestamp plus ".png", in the album
     * directory. Two calls within the same second give the same name.
     */
    protected File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + ".png";

        return new File(PictureUtil.getAlbumDir(), imageFileName);
    }

    /**
     * Indexes 1 to 4 map to their visibility strings. Every other value, including 0 and
     * negatives, gives visible_0.
     */
    protected String visibleText(int index) {
    	String vt = getResources().getString(R.string.visible_0);
    	if (index == 1)
    		vt = getResources().getString(R.string.visible_1);
    	else if (index == 2)
    		vt = getResources().getString(R.string.visible_2);
    	else if (index == 3)
    		vt = getResources().getString(R.string.visible_3);
    	else if (index == 4)
    		vt = getResources().getString(R.string.visible_4);
    	return vt;
    }

    /**
     * Takes the first OBJECT_SP part as the activity id. Ids 0 to 3 map to their strings, and
     * anything else, or an empty input, gives "". For example, "2" followed by the separator and
     * more text gives act_2.
     */
    protected String activityText(String userActivity) {

        String[] parts = null;
        if (!Utils.isNullOrEmpty(userActivity))
            parts = userActivity.split(LesConst.OBJECT_SP);

        int actId = -1;
        if (parts != null && parts.length > 0)
            actId = Utils.toIntValue(parts[0]);

        if (actId == 0)
            return getResources().getString(R.string.act_0);

        if (actId == 1)
            return getResources().getString(R.string.act_1);

        if (actId == 2)
            return getResources().getString(R.string.act_2);

        if (actId == 3)
            return getResources().getString(R.string.act_3);

        return "";
    }

    /**
     * Runs uploadPhotos on a new thread that has its own Looper. Looper.loop then keeps the thread
     * alive afterwards.
     */
    protected void uploadPhotosRunnable(final String proId, final String detail) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare(); // For Error - Can't create handler inside thread that has not called Looper.prepare()
                    uploadPhotos(proId, detail);
                    Looper.loop();
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one PhotoUploadTask with the saved photo paths followed by a trailing "0", which
     * doInBackground skips. Lists of 1 to 9 photos are handled; other sizes start no task and
     * leave the uploading count as it is.
     */
    private void uploadPhotos(String proId, String detail) {

        try {
            PhotoUploadTask uploadV = new PhotoUploadTask();
            uploadV.setProId(proId);
            uploadV.setDetail(detail);

            if (proEditStateSaved.getTotalPhotos().size() == 1)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 2)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 3)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 4)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 5)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 6)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 7)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , proEditStateSaved.getTotalPhotos().get(6)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 8)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , proEditStateSaved.getTotalPhotos().get(6)
                        , proEditStateSaved.getTotalPhotos().get(7)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 9)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , proEditStateSaved.getTotalPhotos().get(6)
                        , proEditStateSaved.getTotalPhotos().get(7)
                        , proEditStateSaved.getTotalPhotos().get(8)
                        , "0");

        } catch (Exception e) {
            // A failure to start the task counts as one failed upload. The count goes down, and at
            // 0 or below the dialog is dismissed and the saved edit is cleared.
            Toast.makeText(this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
            int uploadingCount = proEditStateSaved.getUploadingCount() - 1;
            proEditStateSaved.setUploadingCount(uploadingCount);
            if (uploadingCount <= 0 && mProgressDialog != null) {
                mProgressDialog.dismiss();

                proEditStateSaved.clear();
            }
        }
    }

    /**
     * Second upload step: sends the product id, its detail and the first uploaded photo id to
     * UpdateShWS. The reply goes to uploadHandler, which finishes the count.
     */
    private void updateProPhotos(final String proId, final String detail, final String proPhotoIds) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String result = new UpdateShWS().request(
                            ListActivityBase.this.context,
                            proId,
                            detail, proPhotoIds);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    ListActivityBase.this.uploadHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the scale that fits the bitmap inside the display and post-multiplies it into
     * matrix. For a 1080×1920 display and a 2160×1920 bitmap, scaleX is 0.5 and scaleY is 1.0, so
     * 0.5 is used.
     */
    public void maxZoom(Bitmap bitmap) {
        if (bitmap == null)
            return;

        float scaleX = (float) dm.widthPixels / bitmap.getWidth();
        float scaleY = (float) dm.heightPixels / bitmap.getHeight();
        minScaleR = Math.min(scaleX, scaleY);

        matrix.postScale(minScaleR, minScaleR);
    }

    /**
     * Sends the like through LikeShWS. likeProHandler updates the matching row's count.
     */
    public void likePro(final String proId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String result = new LikeShWS().request(
                        ListActivityBase.this.context,
                        proId);
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                ListActivityBase.this.likeProHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * Posts item_id to /tweets/like and hands the reply to the static likeItemHandler.
     */
    public void likeItem(final String itemId) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    HashMap<String, String> kvs = new HashMap<String, String>();
                    kvs.put("item_id", "" + itemId);

                    String result = new RequestWS().request(
                            ListActivityBase.this.context,
                            kvs,
                            LesConst.WEB_SERVICE_ROOT + "/tweets/like");
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    ListActivityBase.likeItemHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts item_id to /app/addfavorite. favProHandler only reports failures.
     */
    public void favPro(final String proId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                HashMap<String, String> kvs = new HashMap<String, String>();
                kvs.put("item_id", "" + proId);

                String result = new RequestWS().request(
                        ListActivityBase.this.context,
                        kvs,
                        LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                ListActivityBase.this.favProHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * Fills msg from /profile/newmsgcount with no parameters. If the request throws, msg is left
     * as it is and is still sent.
     */
    private void pullMsgData(Message msg) {
        try {
            String result = new RequestWS().request(
                    context,
                    null,
                    LesConst.WEB_SERVICE_ROOT + "/profile/newmsgcount");
            MsgWrapper.wrap(result, msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the app-wide exit flag is set, every screen of this type that comes back to the
     * foreground closes itself.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Close this page when the user has exited
        if (AppConst.userState.isExit()) {
            this.finish();
        }
    }

    /**
     * Stores three VALUE_SP parts in AppConst.KVS. With only two parts the first two are stored
     * before the third index throws and is caught.
     */
    protected void storeWeiboApi(String value) {
        try {
            String[] parts = value.split(LesConst.VALUE_SP);
            if (parts.length > 0) {
                AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, parts[0]);
                AppConst.KVS.put(AppConst.WEIBO_AK, parts[1]);
                AppConst.KVS.put(AppConst.WEIBO_AS, parts[2]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores two VALUE_SP parts. A single part stores the first key and then throws on the second,
     * which is caught.
     */
    protected void storeWeixinApi(String value) {
        try {
            String[] parts = value.split(LesConst.VALUE_SP);
            if (parts.length > 0) {
                AppConst.KVS.put(AppConst.WEIXIN_AK, parts[0]);
                AppConst.KVS.put(AppConst.WEIXIN_AS, parts[1]);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Builds a new pay panel. pay_methods and the optional alipay and wechatpay objects come from
	 * the user's pay info, each with a method and a URL. transaction, order_id, pay_key and amount
	 * come from data. Each pay row's tag is its method name, and a row is shown only when that
	 * name is in the comma-separated pay_methods.
	 */
	protected void popupPayWindow(JSONObject data) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View mPayPanel = inflater.inflate(R.layout.pay_options_panel,
				null);
		payDialogView = new FullScreenDialog(context, mPayPanel);
		payDialogView.getWindow().setGravity(Gravity.FILL);

		final TextView closeBtn = (TextView) mPayPanel.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				payDialogView.cancel();
			}
		});

		final String transaction;
		final String payId;
		final String amount;
		final String wechatpayMethod;
		final String wechatpayUrl;
		final String alipayMethod;
		final String alipayUrl;

		String payMethods = null;
		String trans = null;
		String oid = null;
		String key = null;
		String amt = null;
		String wchType = null;
		String wchUrl = null;
		String alpType = null;
		String alpUrl = null;

		// A parse error stops reading. Values read before it are kept, and the rest stay null.
		try {
			JSONObject payInfo = AppConst.userState.getPayInfoObj();
			if (payInfo != null) {
				payMethods = payInfo.getString("pay_methods");
				if (payInfo.has("alipay")) {
					JSONObject temp = new JSONObject(payInfo.getString("alipay"));
					alpType = temp.getString(AppConst.PAY_METHOD);
					alpUrl = temp.getString(AppConst.PAY_URL);
				}
				if (payInfo.has("wechatpay")) {
					JSONObject temp = new JSONObject(payInfo.getString("wechatpay"));
					wchType = temp.getString(AppConst.PAY_METHOD);
					wchUrl = temp.getString(AppConst.PAY_URL);
				}
			}
			if (data != null) {
				trans = Utils.getSetInfo(data, "transaction");
				oid = Utils.getSetInfo(data, "order_id");
				key = Utils.getSetInfo(data, "pay_key");
				amt = Utils.getSetInfo(data, "amount");
			}
		} catch (Exception e) {
		}
		// The anonymous listeners below can only capture final locals, so the parsed values are
		// copied into final variables.
		transaction = trans;
		payId = oid;
		final String payKey = key;
		amount = amt;
		wechatpayMethod = wchType;
		wechatpayUrl = wchUrl;
		alipayMethod = alpType;
		alipayUrl = alpUrl;
		
		// Only non-empty values go into the extras. One Bundle is shared by both rows, and a row
		// adds its own pay_url when tapped.
		final Bundle extras = new Bundle();
		if (!Utils.isNullOrEmpty(transaction)) {
			extras.putString("transaction", transaction);
		}
		if (!Utils.isNullOrEmpty(payId)) {
			extras.putString("order_id", payId);
		}
		if (!Utils.isNullOrEmpty(payKey)) {
			extras.putString("pay_key", payKey);
		}
		if (!Utils.isNullOrEmpty(amount)) {
			extras.putString("amount", amount);
		}

		RelativeLayout opt = (RelativeLayout) mPayPanel
				.findViewById(R.id.alipayWrapper);
		String payMethod = (String) opt.getTag();
		opt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// A QR-code method opens StartTransactionActivity with that method's URL. Any
				// other method calls the alipayClicked hook, and the panel closes either way.
				if (AppConst.QR_CODE.equalsIgnoreCase(alipayMethod)) {
					extras.putString("pay_url", alipayUrl);
					Intent intent = new Intent(ListActivityBase.this,
							StartTransactionActivity.class);
					intent.putExtras(extras);
					startActivity(intent);
				} else {
					alipayClicked();
				}
				payDialogView.cancel();
			}
		});
		if (Utils.containsItems(payMethods, payMethod, ",")) {
			opt.setVisibility(View.VISIBLE);
		} else {
			opt.setVisibility(View.GONE);
		}

		opt = (RelativeLayout) mPayPanel.findViewById(R.id.wechatWrapper);
		payMethod = (String) opt.getTag();
		opt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// Same rule for the second row, which falls back to the wechatpayClicked hook.
				if (AppConst.QR_CODE.equalsIgnoreCase(wechatpayMethod)) {
					extras.putString("pay_url", wechatpayUrl);
					Intent intent = new Intent(ListActivityBase.this,
							StartTransactionActivity.class);
					intent.putExtras(extras);
					startActivity(intent);
				} else {
					wechatpayClicked();
				}
				payDialogView.cancel();
			}
		});

		if (Utils.containsItems(payMethods, payMethod, ",")) {
			opt.setVisibility(View.VISIBLE);
		} else {
			opt.setVisibility(View.GONE);
		}

		payDialogView.show();
	}

	/**
	 * Opens a full-screen viewer for one photo URL. The image loads through loadImage, and "save"
	 * hands the URL to MyAsyncTask.
	 */
	protected void popupScreenPhotoWindow(final String photoUrl) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View screenPhotoView = inflater.inflate(R.layout.screen_photo_panel,
				null);
		screenPhotoDialogView = new FullScreenDialog(context, screenPhotoView);
		screenPhotoDialogView.getWindow().setGravity(Gravity.FILL);

		final ImageView closeBtn = (ImageView) screenPhotoView
				.findViewById(R.id.closeScreenBtn);// 关闭
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				screenPhotoDialogView.cancel();
			}
		});

		ImageView screenPhoto = (ImageView) screenPhotoView
				.findViewById(R.id.screenPhoto);// 图片
		loadImage(screenPhoto, photoUrl);

		TextView saveToPhone = (TextView) screenPhotoView
				.findViewById(R.id.saveToPhone);// 保存到手机
		saveToPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// 异步保存图片任务
				MyAsyncTask mat = new MyAsyncTask(context, null, null);
				mat.execute(photoUrl);
			}
		});

		screenPhotoDialogView.show();
	}

	/**
	 * Copies text to the clipboard under the label "text". Returns false if the clipboard call
	 * throws.
	 */
	protected boolean copyText(String text) {
		try {
			ClipboardManager cmb = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData newPlainText = ClipData.newPlainText("text", text);
			cmb.setPrimaryClip(newPlainText);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reuses the interactions sheet, dismissing it first if it exists. The submit button is tagged
	 * with the argument, which rootActivityListener sends as notification_user_id.
	 */
	protected void showJsonItemInteractions(String jsonServiceWithParams) {
		if (itemInteractionsDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			final View dialog = inflater.inflate(R.layout.msg_interaction_box,
					null);
			itemInteractionsDialogView = new TransparentDialog(context, dialog);
		} else {
			itemInteractionsDialogView.dismiss();
		}

		Window window = itemInteractionsDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation); // 添加动画

		try {
			final TextView submitBtn = (TextView) itemInteractionsDialogView
					.findViewById(R.id.submitInteractionBtn);
			submitBtn.setTag(jsonServiceWithParams);
			submitBtn.setOnClickListener(rootActivityListener);

			final TextView closePopupBtn = (TextView) itemInteractionsDialogView
					.findViewById(R.id.closePopup);
			closePopupBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					itemInteractionsDialogView.cancel();
				}
			});

			itemInteractionsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the message fields to /profile/addinteraction and hands the reply to
	 * postInteractionHandler.
	 */
	private void postInteractionData(final Map<String, String> params) {
		new Thread() {
			public void run() {
				RequestWS resource = new RequestWS();
				String result = resource.request(context, params,
						LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				postInteractionHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * A null info shows the members-only notice. "Join" closes the dialog and opens
	 * OpenMembershipActivity, while the other button only closes it. Texts are set through the
	 * dialog, so they also apply to the reused instance.
	 */
	protected void popupJoinMemberComfirmDialog(String info) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View layout = inflater.inflate(R.layout.confirm_dialog_cc, null);
		if (joinMemberComfirmDialogView == null) {
			joinMemberComfirmDialogView = new CommonDialog(context, layout);
		}

		TextView dialogText = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.tipText);
		dialogText
				.setText(info == null ? getResources().getString(
						R.string.function_members_only_notice) : info);

		final TextView cancel = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.actCancel);
		cancel.setText(getResources().getString(R.string.forget_it));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				joinMemberComfirmDialogView.cancel();
			}
		});

		final TextView sure = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.actConfirm);
		sure.setText(getResources().getString(R.string.join_us_now));
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				joinMemberComfirmDialogView.cancel();
				Intent intent = new Intent(ListActivityBase.this,
						OpenMembershipActivity.class);
				ListActivityBase.this.startActivity(intent);
			}
		});
		joinMemberComfirmDialogView.show();
	}

	/**
	 * Fetches the country list on a worker thread. pickCountryHandler turns a success into the
	 * picker dialog.
	 */
	protected void pickCountries() {
		new Thread() {
			public void run() {
				try {
					GlobalCountriesWS geographyResource = new GlobalCountriesWS();
					String data = geographyResource.request(context);
					Message msg = new Message();
					MsgWrapper.wrap(data, msg);
					pickCountryHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * An empty list shows a toast and returns. Otherwise the sheet is reused and its rows are
	 * rebuilt, one per country, with the current country marked.
	 */
	protected void showPickCountryDialogView(String jsonData) {
		if (Utils.isNullOrEmpty(jsonData)) {
			String noTip = getResources().getString(R.string.data_empty);
			Toast.makeText(this, noTip, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			if (pickCountryDialogView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				final View dialog = inflater.inflate(
						R.layout.location_pick_box, null);
				pickCountryDialogView = new TransparentDialog(context, dialog);
			} else {
				pickCountryDialogView.dismiss();
			}

			Window window = pickCountryDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation); // 添加动画

			try {
				final TextView title = (TextView) pickCountryDialogView
						.findViewById(R.id.boxTitle);
				// The title shows the current country name, or the default country name when none
				// is set.
				String curCid = AppConst.userState.getCurCountryId();
				String curName = AppConst.userState.getCurCountryName();
				if (Utils.isNullOrEmpty(curName)) {
					title.setText(getResources()
							.getString(R.string.default_country));
				} else {
					title.setText(curName);
				}

				final LinearLayout itemsContainer = (LinearLayout) pickCountryDialogView
						.findViewById(R.id.itemsBox);
				itemsContainer.removeAllViews();// 一定要在addview之前

				final LayoutInflater inflater = LayoutInflater.from(context);
				JSONArray items = new JSONArray(jsonData);
				// Tapping a row sets the current country, saves it, updates locTextView, calls the
				// reloadPage hook and closes the sheet.
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					final String itemId = item.getString("id");
					final String itemName = item.getString("name");
					LinearLayout itemLayout = (LinearLayout) inflater.inflate(
							R.layout.icon_opts_item, null);
					itemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppConst.userState.setCurCountryId(itemId);
							AppConst.userState.setCurCountryName(itemName);
							// 保存下来
							Utils.saveFile("country_meta", itemId + "#"
									+ itemName);
							if (locTextView != null) {
								locTextView.setText(itemName);
							}
							reloadPage();
							pickCountryDialogView.dismiss();
						}
					});

					itemLayout.setTag(item);
					ImageView icon = (ImageView) itemLayout
							.findViewById(R.id.optIcon);// 图标
					String iconUrl = null;

					if (item.has("icon_url")) {
						iconUrl = item.getString("icon_url");
					}
					if (!Utils.isNullOrEmpty(iconUrl)) {
						loadImage(icon, iconUrl);
					}
					TextView text = (TextView) itemLayout
							.findViewById(R.id.optTxt);
					text.setText(item.getString("name"));

					ImageView pickedIcon = (ImageView) itemLayout
							.findViewById(R.id.goTo);
					if (itemId.equals(curCid)) {
						pickedIcon.setImageResource(R.drawable.yespicked);
					} else {
						pickedIcon.setImageResource(R.drawable.nopicked);
					}
					
					// With no current country, the row whose id matches default_country_id is
					// marked as picked.
					if (Utils.isNullOrEmpty(curCid)
							&& itemId.equals(getResources().getString(
									R.string.default_country_id))) {
						pickedIcon.setImageResource(R.drawable.yespicked);
					}

					itemsContainer.addView(itemLayout, i);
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
	 * Shows the saved country name, or the default name when nothing is saved. locTextView must be
	 * set before this is called.
	 */
	protected void fillCountryText() {
		try {
			String meta = Utils.readFile("country_meta");
			if (Utils.isNullOrEmpty(meta)) {
				locTextView.setText(getResources().getString(
						R.string.default_country));
			} else {
				// id#name
				String[] parts = meta.split("#");
				if (2 <= parts.length) {
					String name = parts[1];
					locTextView.setText(name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses the notice sheet, sets its header and loads noticeUrl into the WebView, with
	 * JavaScript on, plugins on and single-column layout. TheWebViewClient routes every later
	 * navigation through doSchemeJump.
	 */
	protected void showWebpageNoticeView(String noticeHeader, String noticeUrl) {
		if (webpageNoticeView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			final View dialog = inflater.inflate(R.layout.webpage_notice_box, null);
			webpageNoticeView = new TransparentDialog(context, dialog);
		} else {
			webpageNoticeView.dismiss();
		}

		Window window = webpageNoticeView.getWindow();
		window.setWindowAnimations(R.style.share_animation); // 添加动画
		
		final TextView headerText = (TextView) webpageNoticeView.findViewById(R.id.noticeHeader);
		headerText.setText(noticeHeader);
		
		webpageView = (WebView) webpageNoticeView.findViewById(R.id.pagePreview);
		WebSettings webSettings = webpageView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 激活JavaScript
		webSettings.setPluginState(WebSettings.PluginState.ON);// 启用插件
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 自适应屏幕
		// 关闭横向滚动条
		webpageView.setHorizontalScrollBarEnabled(false);
		webpageView.setWebViewClient(new TheWebViewClient());
		webpageView.loadUrl(noticeUrl);
		
		webpageNoticeView.show();
	}
	
	
	/**
	 * http and https URLs load in the notice WebView through loadUrl. Every other scheme opens
	 * with ACTION_VIEW. A URL without a scheme makes getScheme return null, and the resulting
	 * exception is caught.
	 */
	public void doSchemeJump(String url, Map<String, String> params) {
		try {
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if (scheme.equals("http") || scheme.equals("https")) {
					loadUrl(url, uri, params);
				} else {
					// 启动其他app
					openBrowser(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the URL has a query parameter named scheme that starts with one of the two payment
	 * prefixes tested here, that value is opened as an intent URI. Otherwise the URL loads in
	 * webpageView with the given headers.
	 */
	private void loadUrl(String url, Uri uri, Map<String, String> params) {
		Bundle bundle = parseExtras(uri);
		if (bundle != null && bundle.containsKey("scheme")) {
			String scheme = bundle.getString("scheme");
			if (scheme != null && scheme.startsWith("alipays")
					|| scheme.startsWith("weixin://wap/pay?")) {
				// parseExtras has already URL-decoded the scheme parameter, so it goes to the intent
				// parser as is.
				try {
					// If the intent cannot be opened, the original URL is opened externally and
					// this screen finishes.
					open(scheme);
				} catch (Exception e) {
					e.printStackTrace();
					openBrowser(url);
					finish();
				}
				return;
			}
		}
		webpageView.loadUrl(url, params);
	}
	
	/**
	 * Copies every query parameter into a Bundle, or returns null when there are none. Values are
	 * URL-decoded, and a repeated name keeps its first value. For example, "?a=1&b=x%20y" gives
	 * a="1" and b="x y".
	 */
	public static Bundle parseExtras(Uri origin) {
		Bundle paramsBundle = null;
		for (String parameterName : origin.getQueryParameterNames()) {
			String parameterValue = origin.getQueryParameter(parameterName);
			if (paramsBundle == null) {
				paramsBundle = new Bundle();
			}
			paramsBundle.putString(parameterName, parameterValue);
		}
		return paramsBundle;
	}
	
	/**
	 * Views the URL with ACTION_VIEW. Failures are only printed.
	 */
	private void openBrowser(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses an intent: URI. Adding BROWSABLE and clearing the component and selector makes the
	 * system resolve the intent by its action, data and category, not by a component named inside
	 * the URI.
	 */
	private void open(String uri) throws URISyntaxException {
		final Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		intent.addCategory("android.intent.category.BROWSABLE");
		intent.setComponent(null);
		intent.setSelector(null);
		startActivity(intent);
	}
    /**
     * Lists categories in a reusable sheet and marks the one matching radioCatId. Tapping a row
     * stores its id and name, calls the setRadioCatData hook and closes the sheet. A null or empty
     * array shows nothing.
     */
    protected void pickRadioCatsData(JSONArray jArr)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The inflated view is used only when the sheet is first created.
        final View popupView = layoutInflater.inflate(R.layout.popup_cat_list_box, null);
        if ( popupRadioCatListDialogView == null) {
            popupRadioCatListDialogView = new TransparentDialog(context, popupView);
        }

        TextView popupTitle = (TextView) popupRadioCatListDialogView.findViewById(R.id.popupTitle);
        popupTitle.setText(getResources().getString(R.string.pick_cats));
        //关闭窗口
        ((LinearLayout) popupRadioCatListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupRadioCatListDialogView.cancel();
            }
        });
        LinearLayout optList = (LinearLayout) popupRadioCatListDialogView.findViewById(R.id.popupList);
        optList.removeAllViews();

        if(jArr != null)
        {
            try {
                int jArrCnt = jArr.length();
                if(jArrCnt > 0)
                {
                    for (int i = 0; i < jArr.length(); i++) {
                        try {
                            JSONObject jObj = (JSONObject) jArr.get(i);
                            String name = Utils.toStringValue(jObj.getString("name"), null);
                            // Entries without a name, or with a non-numeric id, are skipped one at
                            // a time without stopping the list.
                            String id = Utils.toStringValue((jObj.getLong("id")), null);
                            if(name == null || id == null) {
                                continue;
                            }

                            View view = layoutInflater.inflate(R.layout.list_item_box, null);
                            view.setTag(jObj);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        JSONObject jObjTemp = (JSONObject) view.getTag();
                                        // The id is re-read from the tapped row's JSON, so
                                        // radioCatId always holds the numeric id as a string.
                                        radioCatId = Utils.toStringValue(jObjTemp.getLong("id"), null);
                                        radioCatName = Utils.toStringValue(jObjTemp.getString("name"), "");
                                    }catch (JSONException e1){
                                        e1.printStackTrace();
                                    }
                                    //基类方法
                                    setRadioCatData();

                                    popupRadioCatListDialogView.cancel();
                                }
                            });

                            TextView optTxt = (TextView) view.findViewById(R.id.optTxt);
                            optTxt.setText(name);
                            ImageView optImg = (ImageView) view.findViewById(R.id.goTo);
                            if(id.equals(radioCatId)) {
                                optTxt.setTextColor(getResources().getColor(R.color.app_color));
                                optImg.setImageResource(R.drawable.yespicked);
                            }else{
                                optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
                                optImg.setImageResource(R.drawable.nopicked);
                            }
                            optList.addView(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    Window popW = popupRadioCatListDialogView.getWindow();
                    popW.setWindowAnimations(R.style.share_animation);
                    popupRadioCatListDialogView.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }





    /**
     * Fills the reusable option sheet with the item's title, price, video thumbnail or first
     * photo, and its offer and check counts. The offer, check, buy, post-similar and report rows
     * are tagged with the item JSON.
     */
    protected void popupItemOptDialog(JSONObject jObj)
    {
        if ( itemOptDialogView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View popupView = layoutInflater.inflate(R.layout.product_opts_box, null);
            itemOptDialogView = new TransparentDialog(context, popupView);
        }

        ImageView itemPhotoImg = (ImageView) itemOptDialogView.findViewById(R.id.itemPhoto);
        FrameLayout videoBoxFrm = (FrameLayout) itemOptDialogView.findViewById(R.id.videoItemBox);
        ImageView videoImg = (ImageView) itemOptDialogView.findViewById(R.id.videoItem);

        int offerCount = 0;
        int checkCount = 0;
        TextView itemTitle = (TextView) itemOptDialogView.findViewById(R.id.itemTitle);
        TextView itemPrice = (TextView) itemOptDialogView.findViewById(R.id.itemPrice);
        try {
            String title = jObj.getString("title");
            // title, photos and video_url are required. If any is missing, the header stays as it
            // was, but the option rows below are still rebound.
            JSONArray photos = (JSONArray) jObj.get("photos");
            String video_url = jObj.getString("video_url");
            video_url = video_url.trim();

            try{
                String priceStr = jObj.getString("price");
                if(!Utils.isNullOrEmpty(priceStr)) {
                    JSONObject priceObj = new JSONObject(priceStr);
                    // price is a JSON string, and its "p" value is shown after the currency
                    // prefix. A missing or malformed price leaves the previous text.
                    itemPrice.setText(context.getResources().getString(R.string.money_rmb) + priceObj.getString("p"));
                }
            }catch(Exception e1) {}

            if(jObj.has("offer_count")) {
                offerCount = Utils.toIntValue(jObj.getString("offer_count"), 0);
            }

            if(jObj.has("check_count")) {
                checkCount = Utils.toIntValue(jObj.getString("check_count"), 0);
            }

            itemTitle.setText(title);

            // A non-empty video URL hides the photo and lets Glide load a thumbnail from the
            // video. Otherwise the first photo is shown, or the placeholder when there are none.
            if(!Utils.isNullOrEmpty(video_url)){
                itemPhotoImg.setVisibility(View.GONE);
                videoBoxFrm.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context).load(video_url)
                            .into(videoImg);



                }catch(Exception e1){
                }
            }else{
                videoBoxFrm.setVisibility(View.GONE);
                itemPhotoImg.setVisibility(View.VISIBLE);

                if(photos == null || photos.length() == 0) {
                    itemPhotoImg.setImageResource(R.drawable.no_pic_vertical);
                } else {
                    try {
                        JSONObject jObj2 = (JSONObject) photos.get(0);
                        String url = jObj2.getString("url");
                        // GIFs go through loadImage, other images through Glide
                        if (url.endsWith("gif") || url.endsWith("GIF")) {
                            loadImage(itemPhotoImg, url);
                        } else {
                            Glide.with(context).load( url)
                                    .into(itemPhotoImg);
                        }
                    }catch(Exception e1){
                    }
                }
            }
        } catch (Exception e) {

        }


        RelativeLayout optOffer = (RelativeLayout)itemOptDialogView.findViewById(R.id.optOfferBox);
        optOffer.setTag(jObj);
        optOffer.setOnClickListener(rootActivityListener);
        TextView optOfferTxt = (TextView)itemOptDialogView.findViewById(R.id.optOfferCount);
        // For example, an offer_count of 3 shows "3" followed by the times string. A missing count
        // shows 0.
        optOfferTxt.setText(offerCount + context.getResources().getString(R.string.times));

        RelativeLayout optCheck = (RelativeLayout)itemOptDialogView.findViewById(R.id.optCheckBox);
        optCheck.setTag(jObj);
        optCheck.setOnClickListener(rootActivityListener);
        TextView optCheckTxt = (TextView)itemOptDialogView.findViewById(R.id.optCheckCount);
        optCheckTxt.setText(checkCount + context.getResources().getString(R.string.times));

        RelativeLayout buy = (RelativeLayout)itemOptDialogView.findViewById(R.id.optBuyBox);
        buy.setTag(jObj);
        buy.setOnClickListener(rootActivityListener);


        RelativeLayout postSimilar = (RelativeLayout)itemOptDialogView.findViewById(R.id.optPostSimilarBox);
        postSimilar.setTag(jObj);
        postSimilar.setOnClickListener(rootActivityListener);


        RelativeLayout report = (RelativeLayout)itemOptDialogView.findViewById(R.id.optReportBox);
        report.setTag(jObj);
        report.setOnClickListener(rootActivityListener);



        ImageView closePopup = (ImageView)itemOptDialogView.findViewById(R.id.closePopup);
        closePopup.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemOptDialogView.cancel();
            }
        } );


        // Calling this while the sheet is already open only rebinds it.
        if (!itemOptDialogView.isShowing()) {
            itemOptDialogView.show();
        }

    }
    /**
     * On each open the icons and boxes are reset to the price view, and the input is prefilled
     * with the item's price. A percent chip updates the computed price label, and both submit
     * buttons are tagged with the item.
     */
    protected void popupItemOfferDialog(JSONObject jObj)
    {
        if (itemOfferDialogView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.offer_window, null);
            itemOfferDialogView = new TransparentDialog(context, view);
        }

        final FrameLayout priceBox = (FrameLayout)itemOfferDialogView.findViewById(R.id.priceBox);
        final LinearLayout percentBox = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentBox);

        ((ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        ((ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
        priceBox.setVisibility(View.VISIBLE);
        percentBox.setVisibility(View.GONE);

        EditText offerInp = (EditText) itemOfferDialogView.findViewById(R.id.offerInp);

        String price = null;
        try {

            // When the price cannot be parsed as JSON, price keeps the raw string, and that string
            // feeds getOfferPrice below.
            price = jObj.getString("price");
            if(!Utils.isNullOrEmpty(price)) {
                JSONObject priceTmp = new JSONObject(price);
                price = priceTmp.getString("p");
                offerInp.setText(price);
            }

        }catch (Exception e) {}

        LinearLayout byPrice = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPrice);
        byPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The byPrice and byPercent views carry their offer type as their tag, and
                // rootActivityListener reads it on submit.
                offerType = (String)view.getTag();
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
                priceBox.setVisibility(View.VISIBLE);
                percentBox.setVisibility(View.GONE);
            }
        });


        LinearLayout byPercent = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPercent);
        byPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offerType = (String)view.getTag();
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
                percentBox.setVisibility(View.VISIBLE);
                priceBox.setVisibility(View.GONE);
            }
        });

        final TextView percentPrice = (TextView)itemOfferDialogView.findViewById(R.id.percentPrice);
        // The label is percent_price, coma, money_unit, then Utils.getOfferPrice for the price and
        // the current offerPercent.
        percentPrice.setText(getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma) + getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));

        final String priceF = price;
        final LinearLayout percentList = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentList);
        // Each chip's tag is its percent. A tap stores it, highlights that chip and recomputes the
        // label from the price captured when the sheet opened.
        for(int i = 0, l = percentList.getChildCount();i < l; i++){
            final View view = percentList.getChildAt(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vw) {
                    offerPercent = (String)vw.getTag();
                    resetPercentList(percentList, vw);
                    resetOfferPrice(priceF, percentPrice);
                }
            });
        }

        // The private and public buttons carry the item JSON, and rootActivityListener reads it
        // when building AddOfferThread.
        TextView privateSubmitBtn = (TextView)itemOfferDialogView.findViewById(R.id.privateSubmitOffer);
        privateSubmitBtn.setTag(jObj);
        privateSubmitBtn.setOnClickListener(rootActivityListener);

        TextView publicSubmitBtn = (TextView)itemOfferDialogView.findViewById(R.id.publicSubmitOffer);
        publicSubmitBtn.setTag(jObj);
        publicSubmitBtn.setOnClickListener(rootActivityListener);

        TextView cancelBtn = (TextView)itemOfferDialogView.findViewById(R.id.closePopup);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemOfferDialogView != null) {
                    itemOfferDialogView.dismiss();
                }
            }
        });

        if(!itemOfferDialogView.isShowing()) {
            itemOfferDialogView.show();
        }
    }


    /**
     * Highlights the child whose id equals the tapped view's id and greys out the rest, so chips
     * need distinct ids.
     */
    protected void resetPercentList(LinearLayout percentList, View cView)
    {
        for(int i = 0, l = percentList.getChildCount();i < l; i++) {
            View view = percentList.getChildAt(i);
            if(view.getId() == cView.getId()) {
                view.setBackgroundResource(R.drawable.selector_black);
            }else{
                view.setBackgroundResource(R.drawable.selector_grey);
            }
        }
    }

    protected void resetOfferPrice(String price, TextView view) {
        view.setText(getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma) + getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));
    }
    /**
     * Resets the sheet to "online" on every open, both the icons and checkType, then rebinds the
     * two submit buttons with the item.
     */
    protected void popupItemCheckDialog(JSONObject jObj)
    {
        if (itemCheckDialogView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.check_window, null);
            itemCheckDialogView = new TransparentDialog(context, view);
        }

        ((ImageView)itemCheckDialogView.findViewById(R.id.onlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        ((ImageView)itemCheckDialogView.findViewById(R.id.offlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));

        LinearLayout online = (LinearLayout)itemCheckDialogView.findViewById(R.id.online);
        checkType = (String)online.getTag();
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkType = (String)view.getTag();
                ((ImageView)itemCheckDialogView.findViewById(R.id.onlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemCheckDialogView.findViewById(R.id.offlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
            }
        });

        LinearLayout offline = (LinearLayout)itemCheckDialogView.findViewById(R.id.offline);
        offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkType = (String)view.getTag();
                ((ImageView)itemCheckDialogView.findViewById(R.id.offlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemCheckDialogView.findViewById(R.id.onlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));

            }
        });

        TextView privateSubmitBtn = (TextView)itemCheckDialogView.findViewById(R.id.privateSubmitCheck);
        privateSubmitBtn.setTag(jObj);
        privateSubmitBtn.setOnClickListener(rootActivityListener);

        TextView publicSubmitBtn = (TextView)itemCheckDialogView.findViewById(R.id.publicSubmitCheck);
        publicSubmitBtn.setTag(jObj);
        publicSubmitBtn.setOnClickListener(rootActivityListener);

        TextView cancelBtn = (TextView)itemCheckDialogView.findViewById(R.id.closePopup);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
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
	 * Posts offer_id to /profile/offers/lockoffer. lockOfferRespHandler opens the product on
	 * success.
	 */
	class LockOfferThread extends Thread {
		
		private String offerId = null;
		
		public void setOfferId(String offerId) {
			this.offerId = offerId;
		}
		
		public void run() {
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("offer_id", offerId);
						
			Message msgObj = new Message();
			lockOfferData(msgObj, map);
			lockOfferRespHandler.sendMessage(msgObj);		
		
		}
		
	}

    /**
     * Posts offer_id, item_status and reply_note to /profile/offers/udpoffer. reply_note stays
     * null when setReplyNote is not called, as in the buyer cancel path.
     */
    class UpdateOfferThread extends Thread {
    	private String offerId = null;
    	private String newStatus = null;
    	private String replyNote = null;
    	
    	public void setOfferId(final String v) {
    		this.offerId = v;
    	}
    	
    	public void setNewStatus(final String v) {
    		this.newStatus = v;
    	}
    	
    	public void setReplyNote(final String v) {
    		this.replyNote = v;
    	}
    	
    	public void run() {
    		Map<String, String> paramMap = new HashMap<String, String>();
    		paramMap.put("offer_id", offerId);
    		paramMap.put("item_status", newStatus);
    		paramMap.put("reply_note", replyNote);
    		
    		Message tMsg = new Message();
    		updateOfferData(tMsg, paramMap);
    		
    		updateOfferRespHandler.sendMessage(tMsg);
    	}
    };

    /**
     * Posts check_id, item_status and note to /profile/checks/udpcheck. note is null unless
     * setReview was called.
     */
    class UpdateCheckThread extends Thread {
    	private String checkId = null;
    	private String newStatus = null;
    	private String review = null;
    	
    	public void setCheckId(final String v) {
    		this.checkId = v;
    	}
    	
    	public void setNewStatus(final String v) {
    		this.newStatus = v;
    	}
    	
    	public void setReview(final String v) {
    		this.review = v;
    	}
    	
    	public void run() {
    		Map<String, String> paramMap = new HashMap<String, String>();
    		paramMap.put("check_id", checkId);
    		paramMap.put("note", review);
    		paramMap.put("item_status", newStatus);
    		
    		Message tMsg = new Message();
    		updateCheckData(tMsg, paramMap);
    		
    		updateCheckRespHandler.sendMessage(tMsg);
    	}
    };

	/**
	 * Posts check_id, note and review_type to /profile/checks/addreview.
	 */
	class AddCheckReviewThread extends Thread {
		
		private String checkId		= null;
		private String reviewType	= null;
		private String review		= null;
		
		public void setCheckId(String checkId) {
			this.checkId = checkId;
		}
		
		public void setReviewType(String reviewType) {
			this.reviewType = reviewType;
		}
		
		public void setReview(String review) {
			this.review = review;
		}
		
		public void run() {
			
			Map<String, String> map = new HashMap<String, String>();
			map.put( "check_id", checkId );
			map.put( "note", review );
			map.put( "review_type", reviewType );
						
			Message msgObj = new Message();
			addCheckReviewData(msgObj, map);
			addCheckReviewRespHandler.sendMessage(msgObj);	
			
		}
			
	}

	/**
	 * Builds a seller or buyer sheet for an offer from its "role". The layout is chosen only when
	 * the sheet is first built, and later calls reuse it whatever the role.
	 */
	protected void popupOfferOptDialog(final JSONObject itemObj) {
		String userRole = null;
		
        try {
            userRole = itemObj.getString("role");
        } catch(Exception e) {}
        
        if(offerOptDialogView==null) {
        	LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = null;
            
            if("seller".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.offer_seller_opts_box, null);
            } else if("buyer".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.offer_buyer_opts_box, null);
            }
        	
        	offerOptDialogView = new TransparentDialog(context, view);
        }
        
        try {
	        final String offerId = itemObj.getString("id");
	        // The nested product is kept so the buyer's "continue" option can reopen the offer
	        // sheet for it.
	        final JSONObject itemObjFinal = itemObj.has("product") ? itemObj.getJSONObject("product") : null;
	        final String offerStatus = itemObj.getString("status");
        	String replyNote = itemObj.getString("reply_note");
        	
        	if("seller".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(R.id.agreeBox==v.getId()) {
                    		// The seller's choice is written into itemObj itself, so it stays on
                    		// that JSON object between openings and passes the submit check later.
                    		try {itemObj.put("new_status", v.getTag());} catch(Exception e) {}
                    		LinearLayout agreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox);
        			        agreeBox.setBackgroundResource(R.drawable.border_black_radius);
        			        ((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
        			        
        			        LinearLayout disagreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox);
        			        disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			        ((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
                    	} else if(R.id.disagreeBox==v.getId()) {
                    		try {itemObj.put("new_status", v.getTag());} catch(Exception e) {}
                    		LinearLayout agreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox);
        			        agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			        ((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
                    		
        			        LinearLayout disagreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox);
        			        disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
        			        ((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                    	} else if(R.id.submitBtn==v.getId()){
                    		// Submit is refused until agree or disagree has been chosen.
                    		if(!itemObj.has("new_status")) {
                    			Toast.makeText(ListActivityBase.this, getResources().getString(R.string.reply_status_needed), Toast.LENGTH_SHORT).show();
                    			return;
                    		}
                    		
                    		String newStatus = null;
                    		try {newStatus = itemObj.getString("new_status");} catch(Exception e) {}
                            String note = ((EditText)offerOptDialogView.findViewById(R.id.msgInp)).getText().toString().trim();
                            
                            UpdateOfferThread updateOfferThread = new UpdateOfferThread();
                            updateOfferThread.setOfferId(offerId);
                            updateOfferThread.setNewStatus(newStatus);
                            updateOfferThread.setReplyNote(note);
                            updateOfferThread.start();
                            
                            offerOptDialogView.cancel();
                    	} else if(R.id.closePopup==v.getId()){
                    		offerOptDialogView.cancel();
                    	}
                    }
                };
                
                TextView submitNote = (TextView)offerOptDialogView.findViewById(R.id.submitNote);
                // Status 1 or 2 means the seller already replied, so the note is shown. Status 1
                // highlights agree and status 2 highlights disagree.
                if(Utils.toIntValue(offerStatus)==1 || Utils.toIntValue(offerStatus)==2) {
                	submitNote.setVisibility(View.VISIBLE);
                } else {
                	submitNote.setVisibility(View.GONE);
                }
                
                LinearLayout agreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox);
                agreeBox.setOnClickListener(listener);
                if(Utils.toIntValue(offerStatus)==1) {
                	agreeBox.setBackgroundResource(R.drawable.border_black_radius);
                	((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
        		} else {
        			agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
        		}
                
                LinearLayout disagreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox);
                disagreeBox.setOnClickListener(listener);
                if(Utils.toIntValue(offerStatus)==2) {
                	disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
        			((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
        		} else {
        			disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
        		}

                EditText msgInp = (EditText)offerOptDialogView.findViewById(R.id.msgInp);
                if(Utils.isNullOrEmpty(replyNote)) {
                	msgInp.setText("");
                } else {
                	msgInp.setText(replyNote);
                }
                
                TextView submitBtn = (TextView)offerOptDialogView.findViewById(R.id.submitBtn);
                submitBtn.setOnClickListener(listener);

                TextView closePopup = (TextView)offerOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	} else if ("buyer".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// The buyer's cancel button sends the status in its tag, lock starts
                    	// LockOfferThread, and continue reopens the offer sheet.
                    	if(R.id.optCancelBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateOfferThread updateOfferThread = new UpdateOfferThread();
                            updateOfferThread.setOfferId(offerId);
                            updateOfferThread.setNewStatus(newStatus);
                            updateOfferThread.start();
                            
                            offerOptDialogView.cancel();
                    	} else if(R.id.optLockBox==v.getId()) {
                    		LockOfferThread lockOfferThread = new LockOfferThread();
                    		lockOfferThread.setOfferId(offerId);
                            lockOfferThread.start();
                            
                            offerOptDialogView.cancel();
                    	} else if(R.id.optContinueBox==v.getId()) {
                    		offerOptDialogView.cancel();
                    		popupItemOfferDialog(itemObjFinal);
                    	} else if(R.id.closePopup==v.getId()){
                    		offerOptDialogView.cancel();
                    	}
                    }
                };
                
                RelativeLayout optCancelBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optCancelBox);
                optCancelBox.setOnClickListener(listener);
                // Cancel is shown only for status 0. Lock is shown only when the status string is
                // exactly "1".
                if(Utils.toIntValue(offerStatus)==0) {
                	optCancelBox.setVisibility(View.VISIBLE);
                } else {
                	optCancelBox.setVisibility(View.GONE);
                }

                RelativeLayout optLockBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optLockBox);
                optLockBox.setOnClickListener(listener);
                if("1".equals(offerStatus)) {
                	optLockBox.setVisibility(View.VISIBLE);
                } else {
                	optLockBox.setVisibility(View.GONE);
                }

                RelativeLayout optContinueBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optContinueBox);
                optContinueBox.setOnClickListener(listener);

                TextView closePopup = (TextView)offerOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	}
        } catch(Exception e) {}
        
        if(!offerOptDialogView.isShowing()) {
			offerOptDialogView.show();
		}
	}
    
	/**
	 * Like the offer sheet, but "broker" uses the buyer layout and options. The layout is again
	 * fixed at first build.
	 */
	protected void popupCheckOptDialog(final JSONObject itemObj) {
		String userRole = null;
		
        try {
            userRole = itemObj.getString("role");
        } catch(Exception e) {}
        
        if(checkOptDialogView==null) {
        	LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = null;
            
            if("seller".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.check_seller_opts_box, null);
            } else if("buyer".equals(userRole) || "broker".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.check_buyer_opts_box, null);
            }
        	
            checkOptDialogView = new TransparentDialog(context, view);
        }

        try {
	        final String checkId = itemObj.getString("id");
	        final JSONObject productObj = itemObj.has("product") ? itemObj.getJSONObject("product") : null;
	        final String itemId = productObj!=null ? productObj.getString("id") : "";
	        final String checkStatus = itemObj.getString("status");
        
        	if("seller".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// The seller's send button opens SendMaterialActivity with the check id
                    	// and product id.
                    	if(R.id.optSendBox==v.getId()) {
                    		Bundle bundle = new Bundle();
                            
                            bundle.putString("check_id", checkId);
                            bundle.putString(LesConst.PRODUCT_ID, itemId);
                            
                            Intent intent = new Intent(ListActivityBase.this, SendMaterialActivity.class);
                            intent.putExtras(bundle);
                            
                            startActivity(intent);
                            checkOptDialogView.cancel();
                    	} else if(R.id.optWaitBox==v.getId() || R.id.optCancelBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateCheckThread updateCheckThread = new UpdateCheckThread();
                            updateCheckThread.setCheckId(checkId);
                            updateCheckThread.setNewStatus(newStatus);
                            updateCheckThread.start();
                            
                            checkOptDialogView.cancel();
                    	} else if(R.id.closePopup==v.getId()){
                    		checkOptDialogView.cancel();
                    	}
                    }
                };
                
                RelativeLayout optSendBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optSendBox);
                optSendBox.setOnClickListener(listener);

                RelativeLayout optWaitBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optWaitBox);
                optWaitBox.setOnClickListener(listener);
                // Wait is shown for status 0. Cancel is shown for status 0 or 1.
                if(Utils.toIntValue(checkStatus)==0) {
                	optWaitBox.setVisibility(View.VISIBLE);
                } else {
                	optWaitBox.setVisibility(View.GONE);
                }

                RelativeLayout optCancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
                optCancelBox.setOnClickListener(listener);
                if(Utils.toIntValue(checkStatus)==0 || Utils.toIntValue(checkStatus)==1) {
                	optCancelBox.setVisibility(View.VISIBLE);
                } else {
                	optCancelBox.setVisibility(View.GONE);
                }

                TextView closePopup = (TextView)checkOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	} else if ("buyer".equals(userRole) || "broker".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(R.id.optCancelBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateCheckThread updateCheckThread = new UpdateCheckThread();
                            updateCheckThread.setCheckId(checkId);
                            updateCheckThread.setNewStatus(newStatus);
                            updateCheckThread.start();
                            
                            checkOptDialogView.cancel();
                    	} else if(R.id.optReviewBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateCheckThread updateCheckThread = new UpdateCheckThread();
                            updateCheckThread.setCheckId(checkId);
                            updateCheckThread.setNewStatus(newStatus);
                            updateCheckThread.start();
                            
                            popupCheckReviewOptDialog(itemObj);
                            checkOptDialogView.cancel();
                    	} else if(R.id.optBuyBox==v.getId()) {
                    		checkOptDialogView.cancel();
                    		// Passes the check record itself, so goToProduct reads id,
                    		// product_type and hasOldStepData from it.
                    		goToProduct(itemObj);
                    	} else if(R.id.closePopup==v.getId()){
                    		checkOptDialogView.cancel();
                    	}
                    }
                };
                
                RelativeLayout optCancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
                optCancelBox.setOnClickListener(listener);
                // Buyer cancel is hidden for status 3 or 4. Review is shown for 1 to 3, and buy
                // only when the status string is "3".
                if (Utils.toIntValue(checkStatus) == 3 || Utils.toIntValue(checkStatus) == 4) {
                	optCancelBox.setVisibility(View.GONE);
                } else {
                	optCancelBox.setVisibility(View.VISIBLE);
                }
                
                RelativeLayout optReviewBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optReviewBox);
                optReviewBox.setOnClickListener(listener);
                if(Utils.toIntValue(checkStatus)==1 || Utils.toIntValue(checkStatus)==2 || Utils.toIntValue(checkStatus)==3) {
                	optReviewBox.setVisibility(View.VISIBLE);
                } else {
                	optReviewBox.setVisibility(View.GONE);
                }
                
                RelativeLayout optBuyBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optBuyBox);
                optBuyBox.setOnClickListener(listener);
                if("3".equals(checkStatus)) {
                	optBuyBox.setVisibility(View.VISIBLE);
                } else {
                	optBuyBox.setVisibility(View.GONE);
                }

                TextView closePopup = (TextView)checkOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	}
        } catch(Exception e) {}
        
        if(!checkOptDialogView.isShowing()) {
			checkOptDialogView.show();
		}
	}
	
	/**
	 * Prefills rating and text from item_review when present and highlights the box whose tag
	 * equals the rating. Submit sends reviewType as it is, including null when no rating was
	 * chosen.
	 */
	protected void popupCheckReviewOptDialog(final JSONObject itemObj) {
        if(checkReviewOptDialogView==null) {
        	LayoutInflater layoutInflater = LayoutInflater.from(context);
        	View view = layoutInflater.inflate(R.layout.check_buyer_review_box, null);
            checkReviewOptDialogView = new TransparentDialog(context, view);
        }
        
        try {
	        final String checkId = itemObj.getString("id");
	        
        	View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(R.id.veryGoodBox==v.getId() || R.id.goodBox==v.getId() || R.id.notGoodBox==v.getId()) {
                		reviewType = (String)v.getTag();
                		
                		// highlight the chosen rating box, reset the others
                		LinearLayout reviewBoxWrapper = (LinearLayout)checkReviewOptDialogView.findViewById(R.id.reviewsBox);
                		// Highlights the tapped rating box by id and greys out the others.
                		int boxNum = reviewBoxWrapper.getChildCount();
                		for(int i=0; i<boxNum; i++) {
                			LinearLayout reviewBox = (LinearLayout)reviewBoxWrapper.getChildAt(i);
                			if(reviewBox.getId() == v.getId()) {
                				reviewBox.setBackgroundResource(R.drawable.border_black_radius);
    				        	((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                			} else {
                				reviewBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			        	((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
        			        }
                		}
                	} else if(R.id.submitBtn==v.getId()) {
                        String msg = ((EditText)checkReviewOptDialogView.findViewById(R.id.msgInp)).getText().toString().trim();
                        
                        AddCheckReviewThread addCheckReviewThread = new AddCheckReviewThread();
        		        addCheckReviewThread.setCheckId(checkId);
        		        addCheckReviewThread.setReview(msg);
        		        addCheckReviewThread.setReviewType(reviewType);
        		        addCheckReviewThread.start();
        		        
        		        checkReviewOptDialogView.cancel();
                	} else if(R.id.closePopup==v.getId()){
                		checkReviewOptDialogView.cancel();
                	}
                }
            };
            
            reviewType = null;
        	JSONObject itemReviewObj = itemObj.has("item_review") ? itemObj.getJSONObject("item_review") : null;
        	
            TextView submitNote = (TextView)checkReviewOptDialogView.findViewById(R.id.submitNote);
            if(itemReviewObj==null) {
            	submitNote.setVisibility(View.GONE);
            } else {
            	submitNote.setVisibility(View.VISIBLE);
            }

            String replyNote = null;
            if(itemReviewObj!=null) {
            	reviewType = itemReviewObj.getString("rating");
            	replyNote = itemReviewObj.getString("review");
            }
            
        	((LinearLayout)checkReviewOptDialogView.findViewById(R.id.veryGoodBox)).setOnClickListener(listener);
        	((LinearLayout)checkReviewOptDialogView.findViewById(R.id.goodBox)).setOnClickListener(listener);
        	((LinearLayout)checkReviewOptDialogView.findViewById(R.id.notGoodBox)).setOnClickListener(listener);
        	LinearLayout reviewBoxWrapper = (LinearLayout)checkReviewOptDialogView.findViewById(R.id.reviewsBox);
    		int boxNum = reviewBoxWrapper.getChildCount();
    		for(int i=0; i<boxNum; i++) {
    			LinearLayout reviewBox = (LinearLayout)reviewBoxWrapper.getChildAt(i);
    			// Every rating box must have a tag. A null tag throws here, and the exception is
    			// swallowed, leaving the rest of the sheet unbound.
    			if(reviewBox.getTag().equals(reviewType)) {
    				reviewBox.setBackgroundResource(R.drawable.border_black_radius);
			        ((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
    			} else {
    				reviewBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
			        ((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
			    }
    		}
            
            EditText msgInp = (EditText)checkReviewOptDialogView.findViewById(R.id.msgInp);
            if(Utils.isNullOrEmpty(replyNote)) {
            	msgInp.setText("");
            } else {
            	msgInp.setText(replyNote);
            }
            
            TextView submitBtn = (TextView)checkReviewOptDialogView.findViewById(R.id.submitBtn);
            submitBtn.setOnClickListener(listener);

            TextView closePopup = (TextView)checkReviewOptDialogView.findViewById(R.id.closePopup);
            closePopup.setOnClickListener(listener);
        } catch(Exception e) {}
        
        if(!checkReviewOptDialogView.isShowing()) {
        	checkReviewOptDialogView.show();
		}
	}

	/**
	 * Dismisses the last order options sheet, if one was built.
	 */
	protected void hideOptOrderDialogView(){
		if(null != optOrderDialogView){
			optOrderDialogView.dismiss();
		}
	}

	/**
	 * Builds a new options sheet on each call, then gives every child the shared order listener
	 * and the order JSON as its tag. showOrderOpts only switches options to VISIBLE, so they start
	 * hidden only if the layout hides them.
	 */
	protected void showOptOrderDialogView(JSONObject item){
		try{
			LayoutInflater inflater =  LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.popup_order_opt_box, null);
			optOrderDialogView = new TransparentDialog(context, v);
			TextView returnBack = (TextView)optOrderDialogView.findViewById(R.id.returnBack);
			returnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(null != optOrderDialogView){
						optOrderDialogView.dismiss();
					}
				}
			});

			LinearLayout popupList = (LinearLayout)optOrderDialogView.findViewById(R.id.popupList);
			int len = popupList.getChildCount();
			for(int i=0; i<len; i++){
				View child = popupList.getChildAt(i);
				child.setOnClickListener(orderOptActivityListener);
			}
			for(int i=0; i<len; i++){
				View child = popupList.getChildAt(i);
				child.setTag(item);
			}

			Window window = optOrderDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);

			showOrderOpts(item, popupList);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows the actions that fit this order's status for the current user. The user counts as the
	 * order's adder when their id equals adder_id, and as its merchant when it equals biz_id. For
	 * task and buy orders the merchant pays and the adder prepares, the reverse of ordinary
	 * orders.
	 */
	protected void showOrderOpts(JSONObject order, LinearLayout popupList){

		try{
			TextView tv = null;
			int len = popupList.getChildCount();

			String productType= order.getString("product_type");
			String itemType= order.getString("item_type");
			String orderStatus = order.getString("status");//订单状态
			long adderId= Utils.toLongValue(order.getString("adder_id"));//订单创建用户
			long bizId= Utils.toLongValue(order.getString("biz_id"));//订单商家用户

			int guaranteePayed=0;
			if(order.has("guaranteePayed")){
				guaranteePayed = Utils.toIntValue(order.get("guaranteePayed"));
			}

			int payed=0;
			if(order.has("payed")){
				payed = Utils.toIntValue(order.get("payed"), 0);
			}

			String orderPayedCertify = null,orderTransferedCertify = null;
			if(order.has("payed_certification")){
				orderPayedCertify = order.getString("payed_certification");
			}
			if(order.has("transfered_certification")){
				orderTransferedCertify = order.getString("transfered_certification");
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderTransferedBtn);
			// "Transferred" appears for paid orders in PREPARING. Task and buy orders show it to
			// the adder; other orders show it to the merchant.
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_PREPARING+"").equals(orderStatus)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_PREPARING+"").equals(orderStatus)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayedBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				// "Paid" appears in UNPAY when no payment proof exists yet, to the paying side.
				if(payed==1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus) && Utils.isNullOrEmpty(orderPayedCertify)){
					//显示请求卖家确认已经收款选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed==1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus) && Utils.isNullOrEmpty(orderPayedCertify)){
					//显示请求卖家确认已经收款选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayAcceptedBtn);
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				// "Accept payment" needs a payment proof. Task and buy orders show it to the adder
				// in PAYED; other orders show it to the merchant in PREPARING.
				if(payed == 1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_PAYED+"").equals(orderStatus) && !Utils.isNullOrEmpty(orderPayedCertify)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_PREPARING+"").equals(orderStatus) && !Utils.isNullOrEmpty(orderPayedCertify)){
					//显示已经转账选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderCheckBtn);
			// Task orders get the check button, labelled for the merchant or the adder. It is
			// hidden while the order is unaccepted, canceled or finished.
			if(AppConst.TASK.equalsIgnoreCase(productType)){
				if(bizId == AppConst.userState.getUserId()){
					String str = getString(R.string.go_check_now);
					tv.setText(str);
				}else if(adderId == AppConst.userState.getUserId()){
					String str = getString(R.string.go_post_now);
					tv.setText(str);
				}
				if((LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)//
						|| (LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						|| (LesConst.ORDER_FINISHED+"").equals(orderStatus)){
				}else{
					tv.setVisibility(View.VISIBLE);
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayBtn);
			// "Pay" appears in UNPAY for the paying side. For example, a task order in UNPAY with
			// payed 1 shows it to the merchant.
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 1 && bizId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus)){
					//显示付款选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 1 && adderId==AppConst.userState.getUserId() && (LesConst.ORDER_UNPAY+"").equals(orderStatus)){
					//显示付款选项
					tv.setVisibility(View.VISIBLE);
				}
			}

			TextView orderPayPlatFeeBtn = (TextView)optOrderDialogView.findViewById(R.id.orderPayPlatFeeBtn);
			TextView orderPayPlatFeePayedBtn = (TextView)optOrderDialogView.findViewById(R.id.orderPayPlatFeePayedBtn);
			// The platform-fee option needs payed 0, a paid guarantee and a status other than
			// finished, canceled or refund. It goes to the merchant for task and buy orders and to
			// the adder otherwise.
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 0 && bizId==AppConst.userState.getUserId()//
						&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& guaranteePayed==1){
					//显示买家支付平台服务费选项
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}else{
				if(payed == 0 && adderId==AppConst.userState.getUserId()//
						&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& guaranteePayed==1){
					//显示买家支付平台服务费选项
					orderPayPlatFeeBtn.setVisibility(View.VISIBLE);
				}
			}


			tv = (TextView)optOrderDialogView.findViewById(R.id.orderPayGuaranteeBtn);
			// The guarantee option is for the merchant on non-task orders that are not yet
			// guaranteed and not finished, canceled or refunded. Its label changes for UNACCEPTED
			// and ACCEPTED, and other statuses keep the layout text.
			if(guaranteePayed==0 && bizId==AppConst.userState.getUserId()//
					&&!AppConst.TASK.equalsIgnoreCase(productType) //
					&&!(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
					&&!(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&&!(LesConst.ORDER_REFUND+"").equals(orderStatus)){

				if((LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)){
					//显示接受订单并支付平台服务费选项
					tv.setText(context.getString(R.string.accept_n_guarantee_pay));
				}else if((LesConst.ORDER_ACCEPTED+"").equals(orderStatus)){
					//显示支付平台服务费选项
					tv.setText(context.getString(R.string.guarantee_pay));
				}
				tv.setVisibility(View.VISIBLE);
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderAcceptBtn);
			if(bizId==AppConst.userState.getUserId()){
				if((LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)){
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderDeliveredBtn);
			if(payed == 1 && bizId==AppConst.userState.getUserId()//
					&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
					&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
					&& !(LesConst.ORDER_UNPAY+"").equals(orderStatus)){
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.orderReceivedBtn);
			// Task and buy orders show "received" to the merchant only after a transfer proof
			// exists, and only past the unpaid, paid and unaccepted stages.
			if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
				if(payed == 1 && bizId==AppConst.userState.getUserId()
						&&!(LesConst.ORDER_FINISHED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNPAY+"").equals(orderStatus)//
						&& !(LesConst.ORDER_PAYED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)//
						&& !Utils.isNullOrEmpty(orderTransferedCertify)){
					//显示请求买家确认已经收到发出选项
					tv.setVisibility(View.VISIBLE);
				}
			}else{
				// Other orders show "received" to the adder once paid, in any status other than
				// finished, canceled, refund, unpaid or unaccepted.
				if(payed == 1 && adderId==AppConst.userState.getUserId()//
						&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
						&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
						&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNPAY+"").equals(orderStatus)//
						&& !(LesConst.ORDER_UNACCEPTED+"").equals(orderStatus)//
						){
					//显示请求买家确认已经收到发出选项
					if(!Utils.isNullOrEmpty(orderTransferedCertify)){
						tv.setVisibility(View.VISIBLE);
					}else{
						tv.setVisibility(View.VISIBLE);
					}
				}
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.cancelOrderBtn);
			// Cancel appears for every role unless the order is delivering, finished, canceled or
			// refunded.
			if(!(LesConst.ORDER_DELIVERING+"").equals(orderStatus)//
					&& !(LesConst.ORDER_FINISHED+"").equals(orderStatus) //
					&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)//
					){
				//显示取消订单选项
				tv.setVisibility(View.VISIBLE);
			}

			tv = (TextView)optOrderDialogView.findViewById(R.id.addDeliveryBtn);
			if(payed == 1 && bizId==AppConst.userState.getUserId()//
					&& !(LesConst.ORDER_CANCELED+"").equals(orderStatus)//
					&& !(LesConst.ORDER_REFUND+"").equals(orderStatus)){
			}

			// The "no options" tip is shown only when no other child is visible. For example, a
			// finished order where no button was switched on shows just the tip.
			LinearLayout ll = (LinearLayout)optOrderDialogView.findViewById(R.id.noOptsTipBox);
			View child = null;
			boolean hasItem = false;
			for(int i=0; i<len; i++){
				child = popupList.getChildAt(i);
				if(child.getId()==R.id.noOptsTipBox){
					continue;
				}
				if(child.getVisibility()==View.VISIBLE){
					hasItem = true;
					break;
				}
			}
			if(hasItem){
				ll.setVisibility(View.GONE);
			}else{
				ll.setVisibility(View.VISIBLE);
			}
			optOrderDialogView.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reuses one confirmation dialog and rebinds both buttons on every call, so they capture the
	 * latest orderId and status. Confirm dismisses the dialog and starts updateOrder.
	 */
	private void confirmUpdateOrder(final String orderId, final String status, String title, String tip){

		LayoutInflater inflater =  LayoutInflater.from(context);
		// The view is inflated on every call but used only when the dialog is first created.
		View v = inflater.inflate(R.layout.confirm_dialog_cc, null);
		if(null == confirmUpdateOrderDialogView){
			confirmUpdateOrderDialogView = new CommonDialog(context, v);
		}

		TextView pageTitle = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText(title);
		TextView tipText = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.tipText);
		tipText.setText(tip);
		TextView act = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.actConfirm);
		act.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//确定
				confirmUpdateOrderDialogView.dismiss();
				updateOrder(orderId, status);
			}
		});
		act = (TextView)confirmUpdateOrderDialogView.findViewById(R.id.actCancel);
		act.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmUpdateOrderDialogView.dismiss();
			}
		});
		confirmUpdateOrderDialogView.show();
	}

	/**
	 * Each of these helpers posts params to one endpoint and wraps the reply into msg. When the
	 * request throws, msg is left unchanged for the caller to send.
	 */
	private void addCheckReviewData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/checks/addreview");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Endpoint /app/checks/addcheck, used by AddCheckThread.
	 */
	private void addCheckData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/checks/addcheck");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Endpoint /app/offers/addoffer, used by AddOfferThread.
	 */
	private void addOfferData(Message msg,  Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/offers/addoffer");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Endpoint /profile/offers/lockoffer, used by LockOfferThread.
	 */
	private void lockOfferData(Message msg,  Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/offers/lockoffer");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Endpoint /profile/checks/udpcheck, used by UpdateCheckThread.
	 */
	private void updateCheckData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/checks/udpcheck");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Endpoint /profile/offers/udpoffer, used by UpdateOfferThread.
	 */
	private void updateOfferData(Message msg, Map<String,String> params) {
		try {
			RequestWS rws = new RequestWS();
			String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/offers/udpoffer");
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Replaces loadingDialog, shows it and posts order_id and order_status to
	 * /profile/orders/update. updateOrderHandler cancels the dialog and handles the reply.
	 */
	public void updateOrder(final String orderId, final String status){
		String _waitMsg = getResources().getString(R.string.DATA_SAVING);
		loadingDialog = createLoadingDialog(context, _waitMsg);
		loadingDialog.show();
		Thread thread = new Thread(){
			public void run(){
				Map<String,String> params = new HashMap<String,String>();
				params.put("order_id", orderId);
				params.put("order_status", status);
				RequestWS rws = new RequestWS();
				String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
				Message msg = new Message();
				MsgWrapper.wrap(responseStr, msg);
				updateOrderHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Maps the push type to the order-from, order-to or interactions screen. An unknown type posts
	 * no notification. The back stack is built from the manifest parents, and the notification
	 * clears itself when tapped.
	 */
	protected void pushNotification(String pushType, Bundle pushMsg, int pushIconId, String title, String content){
		try {
			Intent intent = null;
			if(AppConst.BOUGHT_ORDER.equalsIgnoreCase(pushType)){
				intent = new Intent(this, OrderFromActivity.class);
			}else if(AppConst.SOLD_ORDER.equalsIgnoreCase(pushType)){
				intent = new Intent(this, OrderToActivity.class);
			}else if(AppConst.SYS_NOTICE.equalsIgnoreCase(pushType) || AppConst.USER_MESSAGE.equalsIgnoreCase(pushType)){
				intent = new Intent(this, TabInteractionsActivity.class);
			}else{
				return;
			}
			if(pushMsg != null){
				intent.putExtras(pushMsg);
			}

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addNextIntentWithParentStack(intent);
			// Request code 0 with FLAG_UPDATE_CURRENT means notifications that target the same
			// screen share one PendingIntent, whose extras become those of the latest push.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppConst.COMMON_CHANNEL_ID)
					.setSmallIcon(pushIconId)
					.setContentTitle(title)
					.setContentText(content)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(resultPendingIntent)
					.setAutoCancel(true);
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			// A random id keeps each notification separate instead of replacing the previous one.
			int id = Utils.getRandomId();
			notificationManager.notify(id, builder.build());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 举报当前查看的大厅任务信息对话框
	 */
	private void popupFlagDialog(final String itemId) {
		// Reuses the report dialog. Each of the five reason rows closes it and sends its tag as
		// the report detail.
		LayoutInflater inflater =  LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.popup_report_item_box, null);
		if(null == flagDialogView){
			flagDialogView = new CommonDialog(context, v);
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
				String flagTypeParam = (String)v.getTag();
				submitReportData(itemId, flagTypeParam);
			}
		};

		RelativeLayout opt1 = (RelativeLayout)flagDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(listener);
		RelativeLayout opt2 = (RelativeLayout)flagDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(listener);
		RelativeLayout opt3 = (RelativeLayout)flagDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(listener);
		RelativeLayout opt4 = (RelativeLayout)flagDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(listener);
		RelativeLayout opt5 = (RelativeLayout)flagDialogView.findViewById(R.id.opt5);
		opt5.setOnClickListener(listener);

		LinearLayout actionRow = (LinearLayout)flagDialogView.findViewById(R.id.closePopupInnerWrapper);
		actionRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagDialogView.dismiss();
			}
		});

		flagDialogView.show();
	}
	/**
	 * Posts a product report with the item id and reason to /profile/addflag.
	 * postReportDataHandler shows the outcome.
	 */
	private void submitReportData(final String itemId, final String type) {
		Thread t = new Thread(){
			public void run(){
				// Looper.prepare and Looper.loop give this thread a message queue; the looper is
				// quit after sending, so loop returns and the thread ends.
				Looper.prepare();
				Map<String,String> params = new HashMap<String,String>();
				params.put("item_id", itemId+"");
				params.put("type", "product");
				params.put("detail", type+"");
				RequestWS rws = new RequestWS();
				String responseStr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");
				Message msg = new Message();
				MsgWrapper.wrap(responseStr, msg);
				postReportDataHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		t.start();
	}
	
	/**
	 * Web view client
	 */
	class TheWebViewClient extends WebViewClient {
		
		/**
		 * Every branch sends the same Referer. The first URL that does not contain the payment
		 * host string also sets isFirstLoad. Returning true leaves loading to doSchemeJump instead
		 * of the WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> refererMap = new HashMap<String, String>();
			if (url.contains("wx.tenpay.com")) {
				refererMap.put("Referer", LesConst.WEBSITE_ROOT);
			} else {
				if (!isFirstLoad) {
					refererMap.put("Referer", LesConst.WEBSITE_ROOT);
					isFirstLoad = true;
				} else {
					refererMap.put("Referer", LesConst.WEBSITE_ROOT);
				}
			}
			doSchemeJump(url, refererMap);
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
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The default implementation cancels the load on certificate errors
			super.onReceivedSslError(view, handler, error);
		}
		
	};
	
	/**
	 * Next page to go to the Product (Demand Add) Page
	 * @param jsonObj
	 */
	protected void goToProduct(JSONObject jsonObj){
		// Needs id, product_type and hasOldStepData. A missing key throws, and the exception is
		// printed without opening anything. Routing matches commonActivityListener.
		try{
			String proId = jsonObj.getString("id");
			String product_type = jsonObj.getString("product_type");
			int hasOldStepData = Utils.toIntValue(jsonObj.get("hasOldStepData"));
			Intent intent = null;
			Bundle theData = new Bundle();
			theData.putString( "pro_id", proId);
			if(AppConst.TASK.equalsIgnoreCase(product_type)){
				if(hasOldStepData == 1 ){
					intent = new Intent(context, TaskActivity.class);
				} else {
					intent = new Intent(context, Task20Activity.class);
				}
			} else {
				intent = new Intent(context, ProductActivity.class);
			}
			intent.putExtras(theData);
			startActivity(intent);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Vibrate
	 */
	protected void virate(Context context, long milliseconds){
		// Vibrates for the given number of milliseconds through VibrateUtil.
		VibrateUtil.vibrate( context, milliseconds);
	}
	
	/**
	 * Cancel vibrating
	 */
	protected void virateCancel( Context context ) {
		VibrateUtil.virateCancel(context);
	}
	
	/** 
	 * Find Activity from ContextWrapper
	 */ 
    protected Activity findActivity(Context context) { 
        // Unwraps ContextWrapper layers until an Activity is found. Returns null when the chain
        // ends without one.
        if (context instanceof Activity){ 
                return (Activity) context; 
        } else if (context instanceof ContextWrapper){ 
                return findActivity(((ContextWrapper)context).getBaseContext()); 
        } 
        return null; 
    } 
	
	/**
	 * Hide product create options dialog box
	 */
	protected void hideProductCreateOptDialog(){
		if ( null != productCreateOptDialogView )
			productCreateOptDialogView.dismiss();		
	}
	
	/*
	 * Popup product create options dialog box
	 */
	protected void popupProductCreateOptDialog() {
		
		// Builds the create-post sheet on first use and rebinds its close, task and default rows
		// to productCreateOptActivityListener on each call.
		if ( null == productCreateOptDialogView ) {
		
			// Show hot opt buttons
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View optDialogView = layoutInflater.inflate(R.layout.create_product_opts_box, null);
			productCreateOptDialogView = new TransparentDialog(context,optDialogView);
		}
				
		ImageView closeBox = (ImageView)productCreateOptDialogView.findViewById(R.id.closePopup);
		closeBox.setOnClickListener(productCreateOptActivityListener);
		
		RelativeLayout optTaskActivity = (RelativeLayout)productCreateOptDialogView.findViewById(R.id.postTask);
		optTaskActivity.setOnClickListener(productCreateOptActivityListener);
		
		RelativeLayout optProductActivity = (RelativeLayout)productCreateOptDialogView.findViewById(R.id.postDefault);
		optProductActivity.setOnClickListener(productCreateOptActivityListener);
		
		if ( !productCreateOptDialogView.isShowing() ) {
			productCreateOptDialogView.show();
		}
	}
	
	/**
	 * Next to create a product demand
	 */
	protected void goToProductCreate(JSONObject jsonObj) {
		
		// Only product_type is read. No extras are passed, so the editor relies on the
		// proEditState its callers seeded.
		try {
			
			String product_type = "";
			
			if ( jsonObj.has("product_type") ) {
				product_type = jsonObj.getString("product_type");
			}
			
			Intent intent = null;
			if(AppConst.TASK.equalsIgnoreCase(product_type)){
				intent = new Intent(context, ProductTaskSetActivity.class);
				
			} else {
				intent = new Intent(context, AddProductActivity.class);
				
			}
			
			
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Start weixin client
	 * @param context
	 */
	protected void goWxScan(Context context){
		// Launches the app for the package named in the code, with the scanner shortcut extra.
		// When it is not installed the launch intent is null, and the resulting exception shows
		// the no_wx_found toast.
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
			intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
			context.startActivity(intent);
		} catch (Exception e) {
			Toast toast = Toast.makeText(context, context.getResources().getString(R.string.no_wx_found), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Hide item actions
	 */
	protected void hideItemActions() {
		
		// Cancels the item actions sheet, if one exists.
		if ( null != itemActionsDialogView ) {
			itemActionsDialogView.cancel();
		}
	}
	
	/**
	 * Show option dialog for taste list taste item
	 * @param itemId
	 */
	protected void showListTasteOptDialog(final String itemId) {
		
		// Closes the actions sheet first, then shows the reusable taste sheet bound to itemId.
		// Like and fav close it and send their request, the album row only closes it, and the tip
		// row is hidden.
		hideItemActions();
				
		if ( null == optTasteDialogView ) {
			// Show hot opt buttons
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View optDialogView = layoutInflater.inflate(R.layout.fav_like_dialog_box, null);
			optTasteDialogView = new TransparentDialog(context,optDialogView);
		}
		
		optTasteDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				
		TextView closeBox = (TextView)optTasteDialogView.findViewById(R.id.closeDialog);
		closeBox.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick(View v) {
				optTasteDialogView.cancel();
			}
			
		});
		
		LinearLayout likeItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.likeItemBox);
		TextView likeItem = (TextView)optTasteDialogView.findViewById(R.id.likeItem);

		likeItemBox.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View view) {

				optTasteDialogView.cancel();
				
				likeListTasteItem( itemId );
				
			}
			
		});
		
		LinearLayout favItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.favItemBox);
		TextView favItem = (TextView)optTasteDialogView.findViewById(R.id.favItem);
		
		favItemBox.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View view) {

				optTasteDialogView.cancel();
				
				favListTasteItem( itemId );
			}
			
		});
		
		LinearLayout addItemToAlbumBox = (LinearLayout)optTasteDialogView.findViewById(R.id.addItemToAlbumBox);
		TextView addItemToAlbum = (TextView)optTasteDialogView.findViewById(R.id.addItemToAlbum);
		addItemToAlbumBox.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick(View v) {
				
					optTasteDialogView.cancel();
			}
			
		});
		
		LinearLayout tipItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.tipItemBox);
		tipItemBox.setVisibility(View.GONE);
		tipItemBox.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		optTasteDialogView.show();
	}
	
	/**
	 * Favorite taste item in left list
	 * @param itemId
	 */
	private void favListTasteItem(final String itemId) {
		
		// Posts item_id to /profile/taste/favtaste. favListTasteItemHandler reports faved or
		// unfaved.
		Thread t = new Thread(){
			
			public void run()
			{
				
				Map<String, String> valueMap = new HashMap<String, String>();
				valueMap.put( "item_id", "" + itemId );
				
				RequestWS service = new RequestWS();
				
				String url = LesConst.WEB_SERVICE_ROOT + "/profile/taste/favtaste";
				
				String jsonStr = service.request( context, valueMap, url );
				
				Message msgObj = new Message();
				MsgWrapper.wrap(jsonStr,msgObj);
				
				favListTasteItemHandler.sendMessage(msgObj);	
				
			}
			
		};
		
		t.start();
		
	}
	
	/**
	 * like taste item in left list
	 * @param itemId
	 */
	public void likeListTasteItem(final String itemId) {
		
		// Posts item_id to /profile/taste/liketaste. likeListTasteItemHandler reports liked or
		// unliked.
		Thread t = new Thread(){
			
			public void run()
			{
				
				Map<String, String> valueMap = new HashMap<String, String>();
				valueMap.put( "item_id", "" + itemId );
				
				RequestWS service = new RequestWS();
				
				String url = LesConst.WEB_SERVICE_ROOT + "/profile/taste/liketaste";
				
				String jsonStr = service.request( context, valueMap, url );
				
				Message msgObj = new Message();
				MsgWrapper.wrap(jsonStr,msgObj);
				
				likeListTasteItemHandler.sendMessage(msgObj);	
				
			}
			
		};
		
		t.start();
		
	}

	/**
	 * Worker that posts an offer. offerValue is sent as offer_price and currentValue as
	 * current_price, which stays null when the product had no price.
	 */
	class AddOfferThread extends Thread {
		
		private String productId	= null;
		private String offerType	= null;
		private String offerValue	= null;
		private String currentValue	= null;
		private String offerNote	= null;
		private String postType	= null;
		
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
		
		public void run() {
			
			Map<String, String> map = new HashMap<String, String>();
			map.put( "product_id", productId );
			map.put( "offer_type", offerType );
			map.put( "offer_price", offerValue );
			map.put( "current_price", currentValue );			
			map.put( "note", offerNote );
			map.put( "post_type", postType );
			
			Message msgObj = new Message();
			addOfferData(msgObj, map);
			addOfferRespHandler.sendMessage(msgObj);	
			
		}
		
	}
	
	/*
	 * Private photo upload class
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Passed to MessageHelper.sendParamsPosts and read after the upload. Its first entry
		 * becomes the photo id handed to updateProPhotos.
		 */
		private List<String> resultSet = new ArrayList<String>();
		
		private String proId = null;
		private String detail = null;
				
		public void setProId(String proId){
			this.proId = proId;
		}
		public void setDetail(String detail){
			this.detail = detail;
		}
		
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			
			List<File> files = new ArrayList<File>();
			// Skips the last parameter, the trailing "0" added by uploadPhotos, and any path that
			// is not an existing file.
			for (int i=0; i<params.length-1; i++) {
				String path = params[i];
				
				File uploadFile = new File(path);

				if (uploadFile.isFile()) {
					files.add(uploadFile); 
				}
			}	
						
			Map<String, String> valueMap = new HashMap<String, String>();
			// Adds the user id and, when stored, the credentials to the upload form.
			addLoggedUser(valueMap);
			
			MessageHelper  messageHelper = new MessageHelper(ListActivityBase.this);
			String action = LesConst.WEB_SERVICE_ROOT + "/sh/upl_sh_photos";
			String retStr = messageHelper.sendParamsPosts(
				action, files, valueMap, resultSet);
			
			return retStr;
		}

		protected void onPostExecute(String result) {
						
			// A result of "0" means success and starts the second step with the first returned id,
			// or null when none came back.
			if ( "0".equals(result) ) {
				
				String proPic = null;
								
				if ( resultSet.size() > 0 ) {
					proPic = resultSet.get(0);	
				}

				updateProPhotos( proId, detail, proPic  );
				
			} else {
				
				Toast toast = Toast.makeText(ListActivityBase.this,
						ListActivityBase.this.getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT);
				toast.show();
				
				
				// Hide progress bar
				
				int currentUpload = proEditStateSaved.getUploadingCount();
				// Pre-decrement, so for example a count of 1 becomes 0. The dialog is dismissed
				// and the saved edit cleared only when the progress dialog exists.
				proEditStateSaved.setUploadingCount( --currentUpload );
				
				if ( currentUpload <= 0 ) {
					if ( null != mProgressDialog ) {
						mProgressDialog.dismiss();
						proEditStateSaved.clear();
					}
				}
			}
		
		};
	}

	/**
	 * Hook for a pay row whose method is not QR code. It does nothing here.
	 */
	protected void alipayClicked() {
		
	}

	protected void wechatpayClicked() {
		
	}

	/**
	 * Hook called after a successful order update. It receives orderId, newStatus and
	 * newStatusText in parameter order.
	 */
	protected void updateOrderStatus(String productType, String stage, String orderId) {
		
	}

	/**
	 * Hook called after an offer or check update. refreshObj then holds the changed id and status.
	 */
	protected void refreshDataSet() {
		
	}
	
	/**
	 * Hook called after a category pick. radioCatId and radioCatName already hold the choice.
	 */
	protected void setRadioCatData() {

	
	}
	
	/**
	 * Hook called after the user picks a country.
	 */
	protected void reloadPage() {
		
	}
	
	/**
	 * Hook for the add-delivery order option. It receives the order id.
	 */
	protected void popupUpdateOrderDeliveryDialogView( String action ) {
		
	}
}
