package com.xyz.together.base;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.FindPassActivity;
import com.xyz.together.LoginOptionsActivity;
import com.xyz.together.MainActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.buy.CheckOutActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.CompleteProductActivity;
import com.xyz.together.profile.MyNoticesActivity;
import com.xyz.together.user.UserHomeActivity;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Shared base for tab screens: holds the dialogs they pop up and one click listener that routes
 * every tagged button by view id to the matching action.
 */
public class TabActivityBase extends TabActivity {
	protected CommonDialog loginDialogView;
	protected CommonDialog confirmDialogView;
	protected RelativeLayout bannerContainerView;
	protected FrameLayout bannerContainerBoxView;
	protected CommonDialog versionUdpDialogView;
	private static String newAppVersionUrl = null;
	private static int newAppVersionChkInterval;
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog checkOptDialogView;
	private CommonDialog proCommentDialogView;
	private CommonDialog delComfirmDialogView;
	public String optId = null;// 操作的item id
	public String optType = null;// 操作的类型
	private TransparentDialog topItemComfirmDialogView;
	private TransparentDialog hotItemComfirmDialogView;
	private CommonDialog addedToCartDialog;

	protected TransparentDialog itemOptDialogView = null;
	TransparentDialog itemInteractionsDialogView = null;
	protected TransparentDialog itemOfferDialogView;
	protected String offerType = "price";// price 或 percent
	protected String offerPercent = "5";
	protected String checkType;
	protected TransparentDialog itemCheckDialogView;

	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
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
				// For percent offers the value comes from offerPercent, which starts at "5"; for
				// price offers it is read from the offer input below, so an empty input is sent as
				// "".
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
				// Any parse error, such as a missing "id", silently drops the offer, but the
				// dialog is still closed below.
				try {
					JSONObject data = (JSONObject) v.getTag();
					AddOfferThread aot = new AddOfferThread();
					aot.setProductId(data.getString("id"));
					// The "price" field holds a JSON string with the amount under "p"; it is
					// re-parsed here. Without the field, the current value is never set on the
					// thread.
					if (data.has("price")) {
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
				// A check must carry a reason; on empty text the dialog stays open so the user can
				// type one.
				if (Utils.isNullOrEmpty(msg)) {
					Toast.makeText(TabActivityBase.this, getResources().getString(R.string.tell_check_reason), Toast.LENGTH_SHORT).show();
					return;
				}
				// Failures here are swallowed too, and the dialog still closes.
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
						// Clears shared edit state first so fields left from an earlier edit don't
						// leak into the new post. Only task items set the product type; other
						// items keep whatever clear() leaves.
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
					// Checks run in a fixed order: expired task, off shelf, out of stock, then the
					// auction window. The user only sees the first one that fails.
					int onShelf = Utils.toIntValue(data.getString("on_shelf"));
					int inventory = Utils.toIntValue(data.getString("inventory"));
					String pType = data.getString("item_type");
					String proType = data.getString("product_type");
					int postTimeStatus = data.getInt("post_time_status");
					int beforeAfter = Utils.toIntValue(data.getString("before_after"));

					// An empty price string leaves the checkout price as "".
					String price = data.getString("price").trim();
					String setPraice = "";
					if (!Utils.isNullOrEmpty(price)) {
						JSONObject priceData = new JSONObject(price);
						setPraice = priceData.getString("p");
					}

					// Here post_time_status 0 means the task has expired; this only applies when
					// product_type equals AppConst.TASK.
					if (AppConst.TASK.equalsIgnoreCase(proType) && postTimeStatus == 0) {
						Toast.makeText(TabActivityBase.this, getString(R.string.info_expired), Toast.LENGTH_LONG).show();
						return;
					}

					if (onShelf == 0) {
						Toast.makeText(TabActivityBase.this, getString(R.string.info_off_shelf), Toast.LENGTH_LONG).show();
						return;
					}

					if (inventory <= 0) {
						Toast.makeText(TabActivityBase.this, getString(R.string.inventory_tag0), Toast.LENGTH_LONG).show();
						return;
					}

					// For auctions, before_after 0 means not started and 2 means ended; any other
					// value lets the purchase go on.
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
					// Checkout always starts with a quantity of 1.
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
				// "Later" on the update dialog stores the next check time as epoch milliseconds.
				// For example, an interval of 3 stores the time of now plus 3 as counted by
				// Utils.dateAfter.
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
				// The tag holds this tab's nav index. If it matches the current nav position the
				// tap does nothing, so the screen isn't pushed again.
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
					// Starting a new post always begins from cleared edit state.
					AppConst.proEditState.clear();// 初始化信息
					Intent intent = new Intent(TabActivityBase.this, AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.homeTab4 == v.getId()) {
				// If the user is already on this tab, the tap is ignored even when logged out, so
				// no login prompt appears.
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
				// The item id was stored earlier on the dialog's close button tag. It is saved in
				// fields because alipay() takes no arguments and reads optId and optType.
				optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				optType = v.getTag().toString();
				topItemComfirmDialogView.cancel();
				alipay();

			} else if (R.id.closePopupItemHotWrapper == v.getId()) {
				hotItemComfirmDialogView.cancel();

			} else if (R.id.hot_opt1 == v.getId() || R.id.hot_opt2 == v.getId() || R.id.hot_opt3 == v.getId() || R.id.hot_opt4 == v.getId()) {
				// Same as the top options: the id comes from the close button tag and the chosen
				// option from the tapped view.
				optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
				optType = v.getTag().toString();
				hotItemComfirmDialogView.cancel();
				alipay();

			} else if (R.id.modBtn == v.getId()) {
				hideItemOptDialog();
				String proId = v.getTag().toString();
				// Clears the editor state before setting the id, so only this product's data is
				// loaded for editing.
				AppConst.proEditState.clear();// 初始化存储的数据
				AppConst.proEditState.setProId(proId);
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId + "");
				Intent intent = new Intent(TabActivityBase.this, CompleteProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() || R.id.promotionItem == v.getId()) {
				JSONObject data = (JSONObject) v.getTag();
				goToProduct(data);

			} else if (R.id.itemBiz == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				// The tag is expected as "userId,encodedName"; a tag with no comma makes data[1]
				// throw ArrayIndexOutOfBoundsException, which is not caught here.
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
				// The dialog is closed before the login check, so a logged-out user loses the
				// typed comment.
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
				bannerContainerView.removeAllViews();
				bannerContainerBoxView.setVisibility(View.GONE);

			} else if (R.id.submitInteractionBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					try {
						// The recipient id rides on the submit button's tag; the item fields are
						// sent empty because this is a plain message, not an item interaction.
						EditText msgInp = (EditText) itemInteractionsDialogView.findViewById(R.id.msgInp);
						String msg = msgInp.getText().toString().trim();
						if (Utils.isNullOrEmpty(msg)) {
							Toast.makeText(TabActivityBase.this, getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
							return;
						}

						TextView itVisitor = (TextView) itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
						String userId = (String) itVisitor.getTag();

						Map<String, String> form = new HashMap<String, String>();
						form.put("item_id", "");
						form.put("item_type", "");
						form.put("detail", msg);
						form.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
						form.put("notification_user_id", userId);
						postInteractionData(form);
						// The input is cleared only after the post call returns without throwing.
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
	 * Sends a check report off the UI thread. Set every field before start(); unset fields are
	 * posted as null.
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

			// addCheckData fills msg with the result, and the handler then acts on it on its own
			// thread.
			Message msg = new Message();
			addCheckData(msg, form);
			addCheckRespHandler.sendMessage(msg);
		}
	}

}
