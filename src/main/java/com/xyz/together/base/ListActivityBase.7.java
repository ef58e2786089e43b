package com.xyz.together.base;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.MyAsyncTask;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.order.StartTransactionActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountriesWS;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivityBase extends ListActivity {
	private final Context context = this;
	
	TransparentDialog itemInteractionsDialogView = null;// displayed as animation
	protected Handler postInteractionHandler;
	
	CommonDialog joinMemberComfirmDialogView;
	
	protected TextView locTextView;
	TransparentDialog pickCountryDialogView = null;// displayed as animation
	protected Handler pickCountryHandler;
	
	TransparentDialog webpageNoticeView = null;// displayed as animation
	WebView webpageView = null;
	

	protected class FullScreenDialog extends Dialog {
		public FullScreenDialog(Context context, View layout) {
			super(context, R.style.mydialog);
			setContentView(layout);
			final WindowManager.LayoutParams attrs = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
					PixelFormat.TRANSLUCENT);
			attrs.gravity = Gravity.TOP | Gravity.LEFT;
			attrs.y = 0;
			attrs.x = 0;
			setParams(attrs);
			// The decor view gets a transparent background so that only the inflated layout is
			// drawn over the activity.
			getWindow().getDecorView().setBackgroundResource(
					android.R.color.transparent);
		}

		private void setParams(ViewGroup.LayoutParams params) {
			DisplayMetrics dm = new DisplayMetrics();
			ListActivityBase.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The height leaves out the status bar: on a 1920 pixel display with the visible frame
			// starting at 72, the dialog is 1848 pixels tall.
			params.height = dm.heightPixels - frame.top;
			params.width = dm.widthPixels;
		}
	}
	
	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View layout) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(layout);
			Window window = getWindow(); 
			window.setBackgroundDrawableResource(android.R.color.transparent);
			// 设置窗口的大小及透明度
			WindowManager.LayoutParams lp = window.getAttributes();
			// Anchored bottom-left with y 0 and the full display width, so the panel sits flush
			// along the bottom edge like a sheet.
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			lp.y = 0;
			lp.width = ListActivityBase.this.getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(lp);
		}
	}

	protected void popupPayWindow(JSONObject data) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View mPayPanel = inflater.inflate(R.layout.pay_options_panel,
				null);
		payDialogView = new FullScreenDialog(context, mPayPanel);
		payDialogView.getWindow().setGravity(Gravity.FILL);

		final TextView btn1 = (TextView) mPayPanel.findViewById(R.id.closeBtn);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				payDialogView.cancel();
			}
		});

		// These are declared final so the click listeners below can capture them; the mutable
		// locals are copied in after the try block, because a field set inside it might not be
		// assigned when parsing fails.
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

		// Any parse error keeps whatever values were read before it and leaves the rest null; the
		// panel still opens.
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
		transaction = trans;
		payId = oid;
		final String payKey = key;
		amount = amt;
		wechatpayMethod = wchType;
		wechatpayUrl = wchUrl;
		alipayMethod = alpType;
		alipayUrl = alpUrl;
		
		// Shared by both payment rows; only non-empty order fields are put in, and pay_url is
		// added when a row is clicked.
		final Bundle cur = new Bundle();
		if (!Utils.isNullOrEmpty(transaction)) {
			cur.putString("transaction", transaction);
		}
		if (!Utils.isNullOrEmpty(payId)) {
			cur.putString("order_id", payId);
		}
		if (!Utils.isNullOrEmpty(payKey)) {
			cur.putString("pay_key", payKey);
		}
		if (!Utils.isNullOrEmpty(amount)) {
			cur.putString("amount", amount);
		}

		RelativeLayout opt = (RelativeLayout) mPayPanel
				.findViewById(R.id.alipayWrapper);
		// Each row's tag holds its method name; the row is shown only when that name appears in
		// the comma-separated pay_methods list. With no pay info, payMethods is null and both rows
		// are hidden.
		String payMethod = (String) opt.getTag();
		opt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// A QR code method opens the transaction screen with the pay URL; any other
				// method, including a missing one, falls through to the in-app handler.
				if (AppConst.QR_CODE.equalsIgnoreCase(alipayMethod)) {
					cur.putString("pay_url", alipayUrl);
					Intent t = new Intent(ListActivityBase.this,
							StartTransactionActivity.class);
					t.putExtras(cur);
					startActivity(t);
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
				if (AppConst.QR_CODE.equalsIgnoreCase(wechatpayMethod)) {
					cur.putString("pay_url", wechatpayUrl);
					Intent t = new Intent(ListActivityBase.this,
							StartTransactionActivity.class);
					t.putExtras(cur);
					startActivity(t);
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

	private FullScreenDialog payDialogView;

	protected void popupScreenPhotoWindow(final String photoUrl) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View mPayPanel = inflater.inflate(R.layout.screen_photo_panel,
				null);
		screenPhotoDialogView = new FullScreenDialog(context, mPayPanel);
		screenPhotoDialogView.getWindow().setGravity(Gravity.FILL);

		final ImageView btn1 = (ImageView) mPayPanel
				.findViewById(R.id.closeScreenBtn);// 关闭
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				screenPhotoDialogView.cancel();
			}
		});

		ImageView photoPicIofo = (ImageView) mPayPanel
				.findViewById(R.id.screenPhoto);// 图片
		loadImage(photoPicIofo, photoUrl);

		TextView saveToPhone = (TextView) mPayPanel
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

	private FullScreenDialog screenPhotoDialogView;

	/**
	 * Returns false when the clipboard cannot be reached or written, so callers can report the
	 * failure.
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
	 * The dialog is built once and reused; a later call dismisses the shown instance and rebinds
	 * its buttons. The submit button carries the service string in its tag for
	 * rootActivityListener to read.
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
	 * The request runs off the main thread and its result reaches the UI through
	 * postInteractionHandler, which subclasses must set before calling.
	 */
	private void postInteractionData(final Map<String, String> params) {
		new Thread() {
			public void run() {
				RequestWS resource = new RequestWS();
				String result = resource.request(context, params,
						LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				// The handler gets the result even when the request fails, because MsgWrapper
				// wraps whatever result came back.
				postInteractionHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The dialog is created once, but its texts and listeners are reset on every call. A null info
	 * shows the default members-only notice.
	 */
	protected void popupJoinMemberComfirmDialog(String info) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View poppop = inflater.inflate(R.layout.confirm_dialog_cc, null);
		if (joinMemberComfirmDialogView == null) {
			joinMemberComfirmDialogView = new CommonDialog(context, poppop);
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
	 * Countries are fetched in the background; pickCountryHandler must be set by the subclass to
	 * receive the result and call showPickCountryDialogView.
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
				// Old rows are cleared before adding, since the same dialog is reused and rows are
				// added by index.
				itemsContainer.removeAllViews();// 一定要在addview之前

				final LayoutInflater inflater = LayoutInflater.from(context);
				JSONArray items = new JSONArray(jsonData);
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
					
					// With no saved country, the row whose id matches the default country id is
					// marked as picked.
					if (Utils.isNullOrEmpty(curCid)
							&& itemId.equals(getResources().getString(
									R.string.default_country_id))) {
						pickedIcon.setImageResource(R.drawable.yespicked);
					}

					// Rows are inserted at index i, which matches the array order because the
					// container was emptied first.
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
	
	protected void fillCountryText() {
		try {
			String meta = Utils.readFile("country_meta");
			if (Utils.isNullOrEmpty(meta)) {
				// locTextView must be set by the subclass before this call; otherwise the
				// exception is caught and only logged.
				locTextView.setText(getResources().getString(
						R.string.default_country));
			} else {
				// id#name
				String[] parts = meta.split("#");
				// A value with no '#' leaves the label unchanged; a name that itself holds '#' is
				// cut at that character.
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
	 * The dialog and its WebView are reused across calls; each call reloads the settings and the
	 * URL.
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
	
	
	public void doSchemeJump(String url, Map<String, String> params) {
		try {
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				// Web links stay inside the WebView path; any other scheme is passed to the system
				// to open another app.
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

	private void loadUrl(String url, Uri uri, Map<String, String> params) {
		Bundle bundle = parseExtras(uri);
		if (bundle != null && bundle.containsKey("scheme")) {
			String scheme = bundle.getString("scheme");
			if (scheme != null && scheme.startsWith("alipays")
					|| scheme.startsWith("weixin://wap/pay?")) {
				// The scheme parameter arrives URL-encoded inside the page URL, so it is decoded
				// before being handed to the intent parser.
				String alipayScheme = URLDecoder.decode(scheme);
				try {
					open(alipayScheme);
				} catch (Exception e) {
					e.printStackTrace();
					openBrowser(url);
					// When no app can take the payment scheme, the URL goes to an external viewer
					// and this activity closes.
					finish();
				}
				// A payment scheme is handed off instead of loaded, so the WebView never navigates
				// to this URL.
				return;
			}
		}
		// Plain http/https pages with no payment scheme load in the notice WebView, sending params
		// as extra request headers; webpageView is only set by showWebpageNoticeView.
		webpageView.loadUrl(url, params);
	}
	
	/**
	 * Returns null, not an empty Bundle, when the URI has no query parameters, so callers must
	 * check for null. With repeated names, getQueryParameter gives only the first value; for
	 * "?a=1&a=2" the Bundle holds a=1.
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
	
	private void openBrowser(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void open(String uri) throws URISyntaxException {
		// URI_INTENT_SCHEME parses "intent:" style strings as well as plain scheme URIs; a
		// malformed string throws URISyntaxException, which the caller handles by falling back to
		// the browser.
		final Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		intent.addCategory("android.intent.category.BROWSABLE");
		// Clearing the component and selector leaves only the parsed action, data and categories
		// to choose the receiving app, so an explicit target cannot be carried in through the URI
		// string.
		intent.setComponent(null);
		intent.setSelector(null);
		startActivity(intent);
	}
}
