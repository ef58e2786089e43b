package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.tencent.connect.share.QQShare;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.FlagActivity;
import com.xyz.together.R;
import com.xyz.together.WriteEmailActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.order.AddGuaranteeActivity;
import com.xyz.together.profile.order.PhotoUploadDirsActivity;
import com.xyz.together.profile.order.StartTransactionActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity holding shared click listeners and popup dialogs; subclasses supply the dialog,
 * login, pay and order-update helpers these listeners call.
 */
public class ActivityBase extends Activity {
	private CommonDialog itemLongPressedDialogView;
	private final Context context = this;

	/**
	 * Static so the order being updated survives the hop to PhotoUploadDirsActivity or the pay
	 * window and back; every instance shares them, so the last button pressed wins.
	 */
	protected static String orderIdUpd = null;
	protected static String orderUpd = null;
	protected static String orderUpdType = null;

	/**
	 * Full-width, title-less dialog anchored to the bottom-left; the transparent background lets
	 * the layout's own shape show.
	 */
	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View layout) {
			super(context);
			// Must come before setContentView, or the platform rejects the window feature request.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(layout);
			Window window = this.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams wl = window.getAttributes();
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			wl.y = 0;
			// Width is taken from the screen so the dialog spans edge to edge regardless of the
			// layout's own width.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			wl.width = dm.widthPixels;
			window.setAttributes(wl);
		}
	}

	TransparentDialog optDialogView = null;

	/**
	 * Share-menu actions for a long-pressed item; every option closes the menu first and reads the
	 * item id from the button's tag.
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

				// With no picture tag the app icon stands in as the share image and the title is
				// left empty.
				if (itemPic == null) {
					Resources resource = getResources();
					Drawable drawable = resource.getDrawable(R.drawable.app_android);
					shareTo(shId, "", drawable);
				} else {
					String shTitle = itemTitleWgt.getText().toString();
					// The image getter loads the picture and runs the share itself once it has it,
					// so nothing follows this call here.
					Html.ImageGetter imgGetter = new ShareToImageGetter(context, itemTitleWgt, shId, shTitle);
					imgGetter.getDrawable(itemPic);
				}
			} else if (R.id.popupOpt1 == v.getId()) {
				itemLongPressedDialogView.dismiss();

				String shId = (String) v.getTag();
				String shUrl = LesConst.WEBSITE_ROOT + "sh/" + shId;
				// 得到剪贴板管理器
				ClipboardManager cmb = (ClipboardManager)(getSystemService(Context.CLIPBOARD_SERVICE));
				cmb.setText(shUrl);
				Toast.makeText(ActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT)
				.show();
			} else if (R.id.popupOpt2 == v.getId()) {
				itemLongPressedDialogView.dismiss();
				// Favouriting and flagging need an account; a logged-out user gets the login popup
				// instead.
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
				// The cast assumes the title was set as a plain String; styled text would throw
				// ClassCastException here.
				bundle.putString("title", (String) itemTitleWgt.getText());
				bundle.putString("text", LesConst.WEBSITE_ROOT + "sh/" + shId);

				Intent intent = new Intent(ActivityBase.this, WriteEmailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Toggles a category in catId/catName, kept as parallel lists: ids joined by commas, names
	 * joined by single spaces, in the same order.
	 */
	protected View.OnClickListener navCategoryItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.optTxt == v.getId()) {
				try {
					TextView optTxtWgt = (TextView) v;
					JSONObject catObj = (JSONObject) v.getTag();
					String objId = Utils.toStringValue(catObj.getString("id"), null);
					String goTo = Utils.toStringValue(catObj.getString("name"), "");

					int selCount = 0;
					boolean isSelected = false;
					// selCount is the number already chosen; it stays 0 when catId is null or
					// empty, so the first pick always passes the limit check.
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

					// Deselect rebuilds both lists without the item, then drops the leading
					// separator; e.g. "4,7,9" minus 7 gives ",4,9" then "4,9".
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

						// Names are matched by text, so two categories with the same name would
						// both be removed here.
						for (String name : catName.split(" ")) {
							if (!goTo.equals(name)) {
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
						// At most three categories; the "#" in the message is replaced by this
						// limit.
						int maxLen = 3;
						if (maxLen <= selCount) {
							Toast.makeText(
									ActivityBase.this,
									getResources().getString(R.string.category_len_limit).replace("#", maxLen + ""),
									Toast.LENGTH_SHORT).show();
							// Returns without calling setCatsData, so a rejected pick leaves the
							// stored selection unchanged.
							return;
						}

						// The first pick takes no separator, so the lists never start with a comma
						// or space.
						if (Utils.isNullOrEmpty(catId)) {
							catId = objId;
						} else {
							catId = catId + "," + objId;
						}

						if (Utils.isNullOrEmpty(catName)) {
							catName = goTo;
						} else {
							catName = catName + " " + goTo;
						}

						optTxtWgt.setTextColor(getResources().getColor(R.color.app_color));
						optTxtWgt.getPaint().setFakeBoldText(true);
					}
					setCatsData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (R.id.goTo == v.getId()) {
				String show = (String) v.getTag();
				// The expand arrow sits three levels below the row container that holds
				// childrenBox; changing the layout nesting breaks this lookup.
				View containerWgt = (View) v.getParent().getParent().getParent();
				View boxWgt = containerWgt.findViewById(R.id.childrenBox);

				// The tag holds the current open state: ON collapses the box, anything else,
				// including no tag, expands it.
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

	protected int mExtarFlag = 0x00;
	protected int shareType = 1;
	protected QQShare mQQShare = null;

	TransparentDialog itemInteractionsDialogView = null;
	String interactionMessageType = "msg";

	TransparentDialog pickCountryDialogView = null;

	TransparentDialog webpageNoticeView = null;
	WebView webpageView = null;
	boolean isFirstLoad = false;

	TransparentDialog pickLanguageDialogView = null;

	protected String offerType = "price";
	protected String offerPercent = "5";


	TransparentDialog optOrderDialogView = null;
	protected String orderIdPaying = null;
	protected String initialPayId = "";
	/**
	 * Order-action buttons; each carries the order JSON in its tag. Any failure, such as a missing
	 * field, is swallowed and the tap does nothing.
	 */
	protected View.OnClickListener orderOptActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.itemOpt == v.getId()) {
				JSONObject filterObj = (JSONObject) v.getTag();
				showOptOrderDialogView(filterObj);
			} else if (R.id.listOrderItemItem == v.getId()) {
				try {
					ObjectHolder holder = (ObjectHolder)v.getTag();

					// Concatenating with "" turns any JSON value, numbers included, into text.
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
					// Only task orders open a detail screen; other product types just close the
					// menu.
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
					// Payment is blocked until the guarantee is paid; a missing guaranteePayed
					// flag counts as unpaid.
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
					// Kept on the instance so the pay flow can finish against this order after the
					// pay window returns.
					orderIdPaying = ""+itemObj.get("id");
					if(itemObj.has("initial_pay_id"))initialPayId = ""+itemObj.get("initial_pay_id");

					// Also stored statically so whichever activity resumes next knows which order
					// changed and how.
					orderIdUpd = orderIdPaying;
					orderUpd = "plat_fee";

					JSONObject order = new JSONObject();
					order.put("order_id", orderIdPaying);
					order.put("transaction", "plat_fee");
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
					// Only 1 means already paid; any other value lets the user add the guarantee.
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

					// The dialog is hidden only after the confirm popup is requested; if building
					// the strings throws, the menu stays open.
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
					// getString throws when either key is missing, so the whole action is skipped
					// for orders without both fields.
					String productType = itemObj.getString("product_type");
					String itemType = itemObj.getString("item_type");

					String orderStatus = "";
					String confirmTitle = "";
					String confirmTip = "";
					if(R.id.orderReceivedBtn == v.getId()){
						// Tasks and buy-type items go to unpaid after receipt, since payment
						// follows delivery; ordinary sales finish here.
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
					// Set before parsing, so this static stays changed even when the order JSON
					// turns out to be incomplete.
					orderUpdType = "pay_accepted";
					JSONObject itemObj = (JSONObject) v.getTag();
					String productType = itemObj.getString("product_type");
					String itemType = itemObj.getString("item_type");
					String orderStatus = "";
					// Mirrors the received rule: tasks and buy items end once payment is accepted,
					// others move on to preparing.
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

	protected View.OnClickListener productCreateOptActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View optWgt) {
			if (R.id.postDefault == optWgt.getId()) {
				hideProductCreateOptDialog();

				if (AppConst.userState.isLoggedIn()) {
					// Clears any half-finished draft so a new post never inherits fields from an
					// earlier edit.
					AppConst.proEditState.clear();

					// The button tag carries the product type chosen in the create menu.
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
	 * 查找相关
	 */
	protected String catId = null;
	/**
	 * Selected category names, space-separated, in the same order as catId.
	 */
	protected String catName = null;
}
