package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.profile.order.StartTransactionActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.HotShWS;
import com.xyz.together.webservice.endpoint.product.TopShWS;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBase extends Activity {

	private final Context context = this;

	protected Handler topProHandler;
	protected Handler hotProHandler;
	protected Handler delProHandler;
	protected Handler offshelfProHandler;

	protected FullScreenDialog payDialogView;
	protected TransparentDialog popupCatListDialogView;

	private TransparentDialog topItemComfirmDialogView;
	private TransparentDialog hotItemComfirmDialogView;
	private CommonDialog itemLongPressedDialogView;

	protected String from;

	protected String catId = null;
	protected String catName = null;

	// top product
	protected void popupTopItemComfirmDialog(String itemId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_top_item_box, null);

		// The dialog is built once with the first inflated view; later calls dismiss and reuse it,
		// so the view inflated on those calls is not used.
		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new TransparentDialog(context, view);
		} else {
			topItemComfirmDialogView.dismiss();
		}

		topItemComfirmDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);
		LinearLayout closeBtn = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.closePopupItemTopWrapper);
		// The item id rides on the close button's tag so the shared listener can tell which item
		// the dialog was opened for.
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
	 * The web request runs off the main thread; its reply is handed back through topProHandler,
	 * which must be set before this is called or the send fails with a null handler.
	 */
	public void topPro(final String proId, final String time) {
		Thread t = new Thread() {// topProHandler
			@Override
			public void run() {
				TopShWS tsWS = new TopShWS();
				String xmlString = tsWS.request(context, proId, time);

				Message msg = new Message();
				MsgWrapper.wrap(xmlString, msg);
				topProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	// hot product
	protected void popupHotItemComfirmDialog(String itemId) {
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
	 * Same pattern as topPro, with the reply posted to hotProHandler, which must be set first.
	 */
	public void hotPro(final String proId, final String time) {
		Thread t = new Thread() {// hotProHandler
			@Override
			public void run() {
				HotShWS tsWS = new HotShWS();
				String xmlString = tsWS.request(context, proId, time);

				Message msg = new Message();
				MsgWrapper.wrap(xmlString, msg);
				hotProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Asks the server to remove the item; the wrapped reply goes to delProHandler, which must be
	 * set first.
	 */
	public void delPro(final String proId) {
		Thread t = new Thread() {// delProHandler
			@Override
			public void run() {
				RequestWS rws = new RequestWS();
				String xmlString;
				Map<String, String> args = new HashMap<String, String>();
				args.put("item_id", "" + proId);
				xmlString = rws.request(context, args, LesConst.WEB_SERVICE_ROOT
						+ "/profile/app/removeitem");

				Message msg = new Message();
				MsgWrapper.wrap(xmlString, msg);
				delProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Calls the on/off shelf endpoint for the item; the reply goes to offshelfProHandler, which
	 * must be set first.
	 */
	public void offshelfPro(final String proId) {
		Thread t = new Thread() {// offshelfProHandler
			@Override
			public void run() {
				RequestWS rws = new RequestWS();
				String xmlString;
				Map<String, String> args = new HashMap<String, String>();
				args.put("item_id", "" + proId);
				xmlString = rws.request(context, args, LesConst.WEB_SERVICE_ROOT
						+ "/profile/app/onoffshelfitem");

				Message msg = new Message();
				MsgWrapper.wrap(xmlString, msg);
				offshelfProHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Each item is a key, then a value separator, then the rest; items whose key appears in the
	 * stored ini list are dropped. With no ini data the input array is returned as it is.
	 */
	protected String[] filterSkippedItems(String[] items) {
		List<String> result = new ArrayList<String>();
		String file = Utils.readFile("is.together.ini");
		if (!Utils.isNullOrEmpty(file)) {
			String[] inis = file.split(LesConst.OBJECT_SP);
			for (String item : items) {
				String[] item1 = item.split(LesConst.VALUE_SP);
				String key = item1[0];
				boolean flag = false;
				for (String ini : inis) {
					if (ini.equals(key)) {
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

		// Everything starts null so a missing pay section or a failed read simply leaves that
		// option without a method or URL.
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

		// One Bundle is shared by both pay options; only non-empty transaction fields are put in,
		// and each QR click adds its own pay_url before starting the activity.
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
				// Only a QR_CODE method opens the transaction screen with the URL; any other
				// method, including null when the pay info was missing, goes to the subclass hook.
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

		// An option shows only when its layout tag is listed in the comma-separated pay_methods,
		// so a missing pay info hides both.
		if (Utils.containsItems(payMethods, optTag, ",")) {
			optWrapper.setVisibility(View.VISIBLE);
		} else {
			optWrapper.setVisibility(View.GONE);
		}

		// wechatpay
		final String wechatpayMethodFinal = wechatpayMethod;
		final String wechatpayUrlFinal = wechatpayUrl;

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

		// The dialog can be closed with back but not by touching outside it.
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

	public class FullScreenDialog extends Dialog {

		public FullScreenDialog(Context context, View view) {
			super(context, R.style.mydialog);
			setContentView(view);
			// The layout params are sized from the display here but never applied to the window;
			// only the Gravity.FILL set in popupPayWindow affects placement.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.y = 0;
			layoutParams.x = 0;
			setParams(layoutParams);
			getWindow().getDecorView().setBackgroundResource(
					android.R.color.transparent);
		}

		private void setParams(ViewGroup.LayoutParams params) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The height leaves out the area above the visible frame; for example a 1920 pixel
			// display with the frame starting at 72 gives 1848.
			params.height = metrics.heightPixels - frame.top;
			params.width = metrics.widthPixels;
		}

	}

	public class TransparentDialog extends Dialog {

		public TransparentDialog(Context context, View view) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			Window window = this.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams wlp = window.getAttributes();

			// The dialog sits at the bottom left with the full screen width, so it reads as a
			// bottom sheet.
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			wlp.y = 0;

			DisplayMetrics dm = getResources().getDisplayMetrics();
			wlp.width = dm.widthPixels;
			window.setAttributes(wlp);
		}

	}

	protected void parseCatsData(String jsonStr, String sideId, String mode) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonStr);
			parseCatsData(jsonArray, sideId, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void parseCatsData(JSONArray jsonArray, String sideId, String mode) {
		final JSONArray filterCats = new JSONArray();
		Utils.filterModeCats(jsonArray, filterCats, mode);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_cat_list_box, null);
		// The category dialog is built once and reused; the freshly inflated view is only used the
		// first time, and later calls refill the list of the existing dialog.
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
		// The old rows are cleared before refilling so repeated calls do not stack duplicate
		// options.
		optionsWrapper.removeAllViews();

		try {
			// With no categories left after filtering by mode, the dialog is not shown at all.
			if (filterCats.length() > 0) {
				for (int i = 0; i < filterCats.length(); i++) {
					try {
						JSONObject optBox = (JSONObject) filterCats.get(i);
						String optTxt = Utils.toStringValue(
								optBox.getString("name"), null);
						String optTag = Utils.toStringValue(
								Long.valueOf(optBox.getLong("id")), null);

						// Rows without a usable name or id are skipped; a JSONException on one row
						// skips only that row, and the rest of the list is still built.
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
										// The tapped row carries its own JSON object as its tag,
										// so the handler reads the id and name from it instead of
										// from the loop variables.
										JSONObject optBox = (JSONObject) v.getTag();
										String optTag = Utils.toStringValue(
												Long.valueOf(optBox.getLong("id")),
												null);
										String optTxt = Utils.toStringValue(
												optBox.getString("name"), "");
										int items = 0;
										boolean selected = false;

										// A null or empty catId means nothing is selected yet, so
										// items stays 0 and the tapped category counts as a new
										// pick.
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

										// Deselecting rebuilds catId without this id and catName
										// without this name; catId is split on commas and catName
										// on spaces, so a category name that itself holds a space
										// is not matched and stays in catName.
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

											// Every kept id was written with a leading comma, so
											// the first character is dropped; "12,40" minus "12"
											// builds ",40" and ends as "40".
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
											// Adding is refused once three categories are already
											// chosen; the count comes from splitting catId on
											// commas, so "12,40,7" gives 3 and shows the limit
											// toast without changing the selection.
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
												// Returning here also skips the cancel below, so the
												// category popup stays open after the limit toast.
												return;
											}

											// The first pick is stored bare and later ones are
											// comma-joined, keeping catId in the same "id,id"
											// shape the removal branch splits on.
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

										// setCatsData runs after every accepted change, so
										// subclasses see catId and catName already updated.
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

							// The check marks come from sideId, not from catId, so a row's look
							// only reflects catId if the caller passes the current selection as
							// sideId.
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
}
