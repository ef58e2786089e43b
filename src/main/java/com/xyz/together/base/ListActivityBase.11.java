package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.assistant.VibrateUtil;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class ListActivityBase extends ListActivity {
	
	/**
	 * Web view client
	 */
	class TheWebViewClient extends WebViewClient {
		
		/**
		 * Every URL is passed to doSchemeJump with a Referer header, and returning true stops the
		 * WebView from loading it by itself. All branches send the same Referer; the only
		 * difference is that isFirstLoad is set to true on the first non-tenpay URL.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String strUrl = url;
			Map<String, String> refererMap = new HashMap<String, String>();
			if (strUrl.contains("wx.tenpay.com")) {
				refererMap.put("Referer", LesConst.WEBSITE_ROOT);
			} else {
				if (!isFirstLoad) {
					refererMap.put("Referer", LesConst.WEBSITE_ROOT);
					isFirstLoad = true;
				} else {
					refererMap.put("Referer", LesConst.WEBSITE_ROOT);
				}
			}
			doSchemeJump(strUrl, refererMap);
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
		
		/**
		 * Calling super keeps the default handling, which cancels loads that hit certificate
		 * errors.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The default implementation cancels the load on certificate errors
			super.onReceivedSslError(view, handler, error);
		}
		
	};
	
	/**
	 * Saved product creation state (1st step)
	 */
	public static ProductEditState proEditStateSaved;
	
	protected String checkType;
	protected String reviewType;
	
	protected String offerType = "price";
	private final Context context = this;
	boolean isFirstLoad = false;
	
	/**
	 * Message handlers
	 */
	private Handler addOfferRespHandler;
	private Handler updateOfferRespHandler;
	private Handler lockOfferRespHandler;
	private Handler addCheckRespHandler;
	private Handler updateCheckRespHandler;
	private Handler addCheckReviewRespHandler;
	protected Handler favListTasteItemHandler;	
	protected Handler likeListTasteItemHandler;	
	protected Handler msgHandler;
	
	/**
	 * Dialogs
	 */
	protected TransparentDialog productCreateOptDialogView;
	private ProgressDialog mProgressDialog;
	TransparentDialog itemActionsDialogView = null;
	TransparentDialog optTasteDialogView = null;
	
	/**
	 * Next page to go to the Product (Demand Add) Page
	 * @param jsonObj
	 */
	protected void goToProduct(JSONObject jsonObj){
		try{
			// getString and get throw if "id", "product_type" or "hasOldStepData" is missing. The
			// catch below then swallows the error, so nothing is started.
			String proId = jsonObj.getString("id");
			String product_type = jsonObj.getString("product_type");
			int hasOldStepData = Utils.toIntValue(jsonObj.get("hasOldStepData"));
			Intent intent = null;
			Bundle theData = new Bundle();
			theData.putString( "pro_id", proId);
			if(AppConst.TASK.equalsIgnoreCase(product_type)){
				// A task with hasOldStepData equal to 1 opens TaskActivity; any other value opens
				// Task20Activity.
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
	 * The thread fills a Message through pullMsgData and hands it to msgHandler, so msgHandler
	 * must be assigned before start().
	 */
	class MessageThread extends Thread {
		
		public void run() {
			Message msgObj = new Message();
			pullMsgData(msgObj);	
			msgHandler.sendMessage(msgObj);
		}
		
	}	
	
	/**
	 * Handler object to show passed data
	 */
	public static class MessageHandler extends Handler {
		
		protected MessageHandler(){}
		
		public void handleMessage(Message msg) {
			
		}	
	}
	
	/**
	 * Vibrate
	 */
	protected void virate(Context context, long milliseconds){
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
        // This unwraps nested ContextWrapper layers until it reaches an Activity. It returns null
        // for a context that is neither an Activity nor a wrapper.
        if (context instanceof Activity){ 
                return (Activity) context; 
        } else if (context instanceof ContextWrapper){ 
                return findActivity(((ContextWrapper)context).getBaseContext()); 
        } 
        return null; 
    } 
    
    /*
     * Transparent dialog
     */
	public class TransparentDialog extends Dialog {		
		
		/**
		 * The dialog is borderless and untitled, pinned to the bottom-left edge, and spans the
		 * full display width.
		 */
		public TransparentDialog(Context context, View contentView) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(contentView);
			Window window = getWindow();	
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);  
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.y = 0;
			wl.width = ListActivityBase.this.getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(wl);
		}
		
	}
	
	/**
	 * Full screen dialog
	 */
	protected class FullScreenDialog extends Dialog {
		public FullScreenDialog(Context context, View contentView) {
			// TYPE_SYSTEM_ERROR makes this an overlay window placed above other windows.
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

			lp.gravity = Gravity.TOP | Gravity.LEFT; 
			lp.y = 0;
			lp.x = 0;			
			setParams(lp);        
			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);       
		}

		private void setParams(ViewGroup.LayoutParams lp) {
			DisplayMetrics dm = new DisplayMetrics();
			ListActivityBase.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				       
			Rect r = new Rect();
			Window w = getWindow();
			w.getDecorView().getWindowVisibleDisplayFrame(r);
			
			// The height is the display height minus the top of the visible frame. For example, a
			// 1920 px display with its visible frame starting at 72 gives a height of 1848.
			lp.height = dm.heightPixels - r.top;
			lp.width = dm.widthPixels;
		}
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
		
		// The dialog is inflated once and then reused. The click listeners are attached again on
		// every call, which replaces the earlier ones.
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
		
		// The show() call is skipped when the dialog is already visible.
		if ( !productCreateOptDialogView.isShowing() ) {
			productCreateOptDialogView.show();
		}
	}
	
	/**
	 * Next to create a product demand
	 */
	protected void goToProductCreate(JSONObject jsonObj) {
		
		try {
			
			String product_type = "";
			
			// When "product_type" is absent it stays empty, and the generic AddProductActivity is
			// opened.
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
		try {
			PackageManager packageManager = context.getPackageManager();
			// getLaunchIntentForPackage returns null when the package is not installed. The
			// resulting NullPointerException reaches the catch block, which shows the "not found"
			// toast.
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
		
		if ( null != itemActionsDialogView ) {
			itemActionsDialogView.cancel();
		}
	}
	
	/**
	 * Show option dialog for taste list taste item
	 * @param itemId
	 */
	protected void showListTasteOptDialog(final String itemId) {
		
		// Any open item-actions dialog is cancelled before the taste options are shown.
		hideItemActions();
				
		// The dialog is created only once, and its listeners are rebound on each call so that the
		// current itemId is captured.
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
		// The tip entry is hidden, and its listener does nothing.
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
		
		// The request runs off the UI thread, and the result reaches the UI through
		// favListTasteItemHandler. That handler must therefore be assigned before the thread
		// starts.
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
		
		// The request runs off the UI thread, and the result reaches the UI through
		// likeListTasteItemHandler. That handler must therefore be assigned before the thread
		// starts.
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
	 * setOfferId must be called before start(); otherwise "offer_id" is sent as null.
	 * lockOfferRespHandler receives the result.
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
	 * Each setter must be called before start(); any field left unset is put into the request map
	 * as null.
	 */
	class AddCheckThread extends Thread {
		
		private String productId	= null;
		private String checkType	= null;
		private String checkNote	= null;
		private String postType	= null;
		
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
			
			Map<String, String> map = new HashMap<String, String>();
			map.put( "product_id", productId );
			map.put( "check_type", checkType );
			map.put( "note", checkNote );
			map.put( "post_type", postType );
			
			Message msgObj = new Message();
			addCheckData(msgObj, map);
			addCheckRespHandler.sendMessage(msgObj);		
			
		}

	}

	/**
	 * Each setter must be called before start(). offerValue is sent as "offer_price" and
	 * currentValue as "current_price".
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
		
	/**
	 * The new status is sent under the key "item_status". updateOfferRespHandler must be assigned
	 * before start().
	 */
	class UpdateOfferThread extends Thread {
		
		private String offerId		= null;
		private String newStatus	= null;
		
		public void setOfferId(String offerId) {
			this.offerId = offerId;
		}
		
		public void setNewStatus(String newStatus) {
			this.newStatus = newStatus;
		}
		
		public void run() {
			
			Map<String, String> map = new HashMap<String, String>();
			map.put( "offer_id", offerId );
			map.put( "item_status", newStatus );
						
			Message msgObj = new Message();
			updateOfferData(msgObj, map);
			updateOfferRespHandler.sendMessage(msgObj);	
			
		}
			
	}
	
	/**
	 * The review text is sent under the key "note". updateCheckRespHandler receives the result.
	 */
	class UpdateCheckThread extends Thread {
		
		private String checkId		= null;
		private String newStatus	= null;
		private String review		= null;
		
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
			
			Map<String, String> map = new HashMap<String, String>();
			map.put( "check_id", checkId );
			map.put( "note", review );
			map.put( "item_status", newStatus );
						
			Message msgObj = new Message();
			updateCheckData(msgObj, map);
			updateCheckRespHandler.sendMessage(msgObj);	
			
		}
		
	}

	/**
	 * The review text is sent under the key "note" together with "review_type".
	 * addCheckReviewRespHandler must be assigned before start().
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
	
	/*
	 * Private photo upload class
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		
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
			// Every element except the last is read as a file path, so the last argument is never
			// uploaded; a single-argument call uploads nothing. Paths that are not existing
			// regular files are skipped rather than failing the upload.
			for (int i=0; i<params.length-1; i++) {
				String path = params[i];
				
				File uploadFile = new File(path);

				if (uploadFile.isFile()) {
					files.add(uploadFile); 
				}
			}	
						
			Map<String, String> valueMap = new HashMap<String, String>();
			// The logged-in user parameters are the only form values sent alongside the files.
			addLoggedUser(valueMap);
			
			MessageHelper  messageHelper = new MessageHelper(ListActivityBase.this);
			String action = LesConst.WEB_SERVICE_ROOT + "/sh/upl_sh_photos";
			String retStr = messageHelper.sendParamsPosts(
				action, files, valueMap, resultSet);
			
			return retStr;
		}

		protected void onPostExecute(String result) {
						
			// Only the string "0" counts as success; any other result, including null, takes the
			// failure branch.
			if ( "0".equals(result) ) {
				
				String proPic = null;
								
				// The first entry filled in by sendParamsPosts is used as the product picture; an
				// empty result set passes null on to updateProPhotos.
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
				// The count is decremented before the comparison, so a count of 1 becomes 0 and
				// the progress dialog is dismissed.
				proEditStateSaved.setUploadingCount( --currentUpload );
				
				if ( currentUpload <= 0 ) {
					// The saved edit state is cleared only when a progress dialog exists; with no
					// dialog the state is kept even after the count reaches zero.
					if ( null != mProgressDialog ) {
						mProgressDialog.dismiss();
						proEditStateSaved.clear();
					}
				}
			}
		
		};
	}

	protected void alipayClicked() {
		
	}

	protected void wechatpayClicked() {
		
	}

	protected void updateOrderStatus(String productType, String stage, String orderId) {
		
	}

	protected void refreshDataSet() {
		
	}
	
	protected void setRadioCatData() {

	
	}
	
	protected void reloadPage() {
		
	}
	
	protected void popupUpdateOrderDeliveryDialogView( String action ) {
		
	}

}
