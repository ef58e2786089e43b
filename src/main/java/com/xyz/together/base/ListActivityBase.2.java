package com.xyz.together.base;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.FindPassActivity;
import com.xyz.together.MainActivity;
import com.xyz.together.R;
import com.xyz.together.SignUpActivity;
import com.xyz.together.TabMainActivity;
import com.xyz.together.buy.CheckOutActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.MyNoticesActivity;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ListActivityBase extends ListActivity {
	private static int newAppVersionChkInterval = 0;
	private static String newAppVersionUrl;
	protected String checkType;
	
	/**
	 * One shared listener for every clickable view in the list screens and their dialogs; it
	 * dispatches on the view id. Most branches expect the view's tag to hold that item's JSON, or
	 * a product id for favsBox.
	 */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			String notification_user_id;
			if (R.id.itemOpt0 == v.getId() || R.id.itemOpt1 == v.getId()) {
				JSONObject item = (JSONObject) v.getTag();
				ListActivityBase.this.popupItemOptDialog(item);
			} else if (R.id.optOfferBox == v.getId()) {
				if(itemOptDialogView != null){
					itemOptDialogView.cancel();
				}
				JSONObject item = (JSONObject) v.getTag();
				ListActivityBase.this.popupItemOfferDialog(item);
			} else if (R.id.privateSubmitOffer == v.getId()
					|| R.id.publicSubmitOffer == v.getId()) {
				String msgInput = "",offerContent = "";
				String postType = "private";
				if (R.id.privateSubmitOffer != v.getId()) {
					postType = "public";
				}
				// offerPercent is read here, before the dialog is checked, so a percent offer is
				// sent even when the offer dialog is null; a price offer then keeps an empty
				// value.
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
				
				// The tag of the submit button must be the product JSON; if it is missing or has
				// no "id", the exception is swallowed and no offer is sent, but the dialog below
				// is still closed.
				try {
					JSONObject product = (JSONObject)v.getTag();
					AddOfferThread offerThread = new AddOfferThread();
					offerThread.setProductId(product.getString("id"));
					// "price" holds a JSON object as a string, and its "p" field is the current
					// price. A product without "price" sends the offer with no current value set.
					if(product.has("price")){
						JSONObject price = new JSONObject(product.getString("price"));
						offerThread.setCurrentValue(price.getString("p"));
					}
					offerThread.setPostType(postType);
					offerThread.setOfferNote(msgInput);
					offerThread.setOfferType(offerType);
					offerThread.setOfferValue(offerContent);
					offerThread.start();
				} catch (Exception e) {
				}
				if (itemOfferDialogView != null) {
					itemOfferDialogView.cancel();
				}
			} else if (R.id.optCheckBox == v.getId()) {
				if(itemOptDialogView != null){
					itemOptDialogView.cancel();
				}
				JSONObject item = (JSONObject) v.getTag();
				ListActivityBase.this.popupItemCheckDialog(item);
			}else if (R.id.optPostSimilarBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					JSONObject car = (JSONObject)v.getTag();
					if(car == null){
						Toast.makeText(ListActivityBase.this, ListActivityBase.this.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
						return;
					}
					
					try {
						// Clearing the shared edit state first keeps fields left over from an
						// earlier edit from leaking into the new post. Only the product type,
						// categories and tags of the source item are copied.
						AppConst.proEditState.clear();
						
						String viewProductType = car.getString("product_type");
						// Product type is set only for tasks; any other type is left as whatever
						// clear() leaves it.
						if(AppConst.TASK.equalsIgnoreCase(viewProductType)){
							AppConst.proEditState.setProductType(AppConst.TASK);
						}
						String catIds = car.getString("cat_ids");
						String catNames = car.getString("cat");
						String tags = car.getString("tags");
						
						AppConst.proEditState.setCats(catIds);
						AppConst.proEditState.setCatsName(catNames);
						AppConst.proEditState.setTags(tags);
						
						ListActivityBase.this.goToProductCreate(car);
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
				// A check needs a reason. An empty note stops here and leaves the dialog open, so
				// the user can type one and submit again.
				if(Utils.isNullOrEmpty(msgInput)){
					Toast.makeText(ListActivityBase.this, ListActivityBase.this.getResources().getString(R.string.tell_check_reason), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject car = (JSONObject) v.getTag();
					AddCheckThread checkThread = new AddCheckThread();
					checkThread.setProductId(car.getString("id"));
					checkThread.setPostType(postType);
					checkThread.setCheckNote(msgInput);
					// checkType is the activity's field, not one read from the view, so it must be
					// set before the check dialog is submitted.
					checkThread.setCheckType(checkType);
					checkThread.start();
				} catch (Exception e) {
				}
				if (itemCheckDialogView != null) {
					itemCheckDialogView.cancel();
				}
			}else if (R.id.optReportBox == v.getId()) {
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
					int onShelf = Utils.toIntValue(item.getString("on_shelf"));
					int inventory = Utils.toIntValue(item.getString("inventory"));
					String itemType = item.getString("item_type");
					String productType = item.getString("product_type");
					
					// post_time_status is read with getInt, unlike the other numeric fields, which
					// go through Utils.toIntValue on a string; a missing or non-numeric value
					// throws and is swallowed by the catch below, so the checkout screen is not
					// opened.
					int postTimeStatus = item.getInt("post_time_status");
					int beforeAfter = Utils.toIntValue(item.getString("before_after"));
					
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
					
					if (onShelf == 0) {
						Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.info_off_shelf), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (inventory <= 0) {
						Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.inventory_tag0),Toast.LENGTH_LONG).show();
						return;
					}
					
					if ("auction".equals(itemType)) {
						// For auctions, before_after 0 blocks with "not started" and 2 with
						// "ended"; any other value, including a missing one that toIntValue turns
						// into a number, falls through to checkout.
						if (beforeAfter == 0) {
							Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.not_start),Toast.LENGTH_LONG).show();
							return;
						} else if (beforeAfter == 2) {
							Toast.makeText(ListActivityBase.this, ListActivityBase.this.getString(R.string.ended),Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", pid + "");
					bundle.putString("inventory", inventory + "");
					// Checkout always starts with a quantity of 1; the current inventory is passed
					// along with it.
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
				ListActivityBase.this.versionUdpDialogView.cancel();

				// Dismissing the update prompt stores the next time to ask, as epoch milliseconds,
				// in appv.together.ini. That time is newAppVersionChkInterval units from now, as
				// counted by Utils.dateAfter; with the default interval of 0 it is the current
				// time.
				long nextDate = Utils.dateAfter(new Date(),
						ListActivityBase.newAppVersionChkInterval).getTime();
				Utils.saveFile("appv.together.ini", "" + nextDate);
			} else if (R.id.actConfirm == v.getId()) {
				ListActivityBase.this
						.downloadNewApp(ListActivityBase.newAppVersionUrl);
			} else if (R.id.findPass == v.getId()) {
				Intent intent = new Intent(ListActivityBase.this,FindPassActivity.class);
				ListActivityBase.this.startActivity(intent);
			} else if (R.id.loginPopBtn == v.getId()) {
				ListActivityBase.this.popupLogin();
			} else if (R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(ListActivityBase.this,SignUpActivity.class);
				ListActivityBase.this.startActivity(intent);
			}else if (R.id.closeLogPopupWrapper == v.getId()) {
				ListActivityBase.this.loginDialogView.cancel();
			}else if(R.id.confirmDialogBtn == v.getId()){
				ListActivityBase.this.confirmDialogView.cancel();
			} else if (R.id.homeTab1 == v.getId()) {
				// A tab tag that matches the current nav index means the user is already on that
				// screen, so nothing is started.
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					Bundle bundle = new Bundle();
					bundle.putString("app_loaded",""+LesConst.YES);
					Intent intent = new Intent(ListActivityBase.this,MainActivity.class);
					intent.putExtras(bundle);
					ListActivityBase.this.startActivity(intent);
				}
			} else if (R.id.homeTab2 == v.getId()) {
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					Bundle bundle = new Bundle();
					bundle.putString("tab","tab1");
					Intent intent = new Intent(ListActivityBase.this,TabMainActivity.class);
					intent.putExtras(bundle);
					ListActivityBase.this.startActivity(intent);
				}
			} else if (R.id.homeTab3 == v.getId()) {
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
			} else if (R.id.homeTab4 == v.getId()) {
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
					String productId = v.getTag().toString();
					ListActivityBase.this.favPro(productId);
				} else {
					ListActivityBase.this.popupLoginWindow(null);
				}
			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId()
					|| R.id.colItem1 == v.getId()
					|| R.id.promotionItem == v.getId()) {
				JSONObject product = (JSONObject) v.getTag();
				ListActivityBase.this.goToProduct(product);
			} else if (R.id.submitInteractionBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					try {
						EditText contentText = (EditText)itemInteractionsDialogView.findViewById(R.id.msgInp);
						String detail = contentText.getText().toString().trim();
						if (Utils.isNullOrEmpty(detail)) {
							Toast.makeText(ListActivityBase.this, ListActivityBase.this.getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
							return;
						}
						TextView itemView = (TextView) itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
						// The user to notify is read from the tag of the submit button in the
						// interaction dialog, so that tag must be set when the dialog is built.
						notification_user_id = (String) itemView.getTag();
						Map<String,String> params = new HashMap<String,String>();
						params.put("item_id", "");
						params.put("item_type", "");
						params.put("detail", detail);
						params.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
						params.put("notification_user_id", notification_user_id);
						ListActivityBase.this.postInteractionData(params);
						
						// The input is cleared only after the post call returns. An empty input
						// stops earlier and keeps the dialog contents.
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

	protected CommonDialog confirmDialogView;
	protected CommonDialog versionUdpDialogView;
	protected CommonDialog loginDialogView;
	TransparentDialog optOrderDialogView = null;
	protected TransparentDialog itemOptDialogView;
	protected TransparentDialog itemOfferDialogView;
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog itemCheckDialogView;
	
	protected TransparentDialog checkOptDialogView;
	

	protected Matrix matrix = new Matrix();

	TransparentDialog itemInteractionsDialogView = null;
	String interactionMessageType = "msg";
	
	TransparentDialog pickCountryDialogView = null;
	TransparentDialog webpageNoticeView = null;
	WebView webpageView = null;
	boolean isFirstLoad = false;
	
	protected String radioCatId = null;
	protected String radioCatName = null;
	protected String offerType = "price";
	protected String offerPercent = "5";
	protected String orderIdPaying = null;
	protected String initialPayId = "";
	
	/**
	 * A title-less dialog with a transparent background, pinned to the bottom-left and as wide as
	 * the screen, used for the sheet-style popups in this class.
	 */
	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context,android.view.View contentView) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(contentView);
			Window window = this.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = window.getAttributes();

			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			// With BOTTOM gravity, y is an offset from the bottom edge, so 0 keeps the dialog
			// flush with it.
			lp.y = 0;
			DisplayMetrics metrics = ListActivityBase.this.getResources()
					.getDisplayMetrics();
			lp.width = metrics.widthPixels;
			window.setAttributes(lp);
		}
	}
	
	/**
	 * Sends a check request off the UI thread. addCheckData fills the Message, and the handler
	 * gets the result on its own thread. Each setter must be called before start(), because run()
	 * reads the fields once.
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
			
			// One new Message is made for each run, because a Message must not be sent twice while
			// it is still queued.
			Message msg = new Message();
			ListActivityBase.this.addCheckData(msg, params);
			ListActivityBase.this.addCheckRespHandler.sendMessage(msg);
		}
	}
}
