package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.ShareByEmailActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountriesWS;
import com.xyz.utils.ImageUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base activity with shared dialogs and share actions. Item fields and the SDK handles are static,
 * so the last values set apply to every subclass.
 */
public class ActivityBase extends Activity {
	protected static IWXAPI wxApi;
	protected static IWBAPI mWBAPI;
	private final Context context = this;

	protected ExecutorService executorService = Executors.newFixedThreadPool(5);

	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View view) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			WindowManager.LayoutParams params;
			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			params = window.getAttributes();
			// The dialog is anchored bottom-left at y 0 and stretched to the display width, so it
			// reads as a bottom sheet.
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			params.y = 0;
			params.width = getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(params);
		}
	}

	public class FullScreenDialog extends Dialog {
		public FullScreenDialog(Context context, View view) {
			super(context, R.style.mydialog);
			setContentView(view);
			// FILL_PARENT width, full-screen and in-screen flags, and a translucent pixel format
			// let the dialog cover the screen. A system-error window type needs the matching
			// window permission.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.y = 0;
			params.x = 0;
			// Only the local params object is sized here; it is never applied to the window.
			setParams(params);
			getWindow().getDecorView().setBackgroundResource(
					android.R.color.transparent);
		}

		private void setParams(ViewGroup.LayoutParams params) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Rect rect = new Rect();
			View view = getWindow().getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			// Height is the screen height minus the top of the visible frame, so the status bar
			// area is left out. For example, 1920 - 72 = 1848.
			params.height = metrics.heightPixels - rect.top;
			params.width = metrics.widthPixels;
		}

	}

	protected int mExtarFlag = 0x00;
	protected int shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;
	protected QQShare mQQShare = null;

	TransparentDialog itemInteractionsDialogView = null;
	protected Handler postInteractionHandler;

	TransparentDialog pickCountryDialogView = null;
	private Handler pickCountryHandler;
	protected TextView locTextView;

	CommonDialog joinMemberComfirmDialogView;

	protected static String itemId = "";
	protected static String title = "";
	protected static String imageUrl = "";
	protected static String description = "";

	protected FullScreenDialog shareDialogView;

	protected CommonDialog shareToWeixinDialogView;

	protected String from;

	protected void shareProduct() {
		// Logged-out users get the login window and no share panel.
		if (!AppConst.userState.isLoggedIn()) {
			popupLoginWindow(null);
			return;
		}

		LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
		View layout = shareLayoutInflater.inflate(R.layout.product_share_panel,
				null);
		shareDialogView = new FullScreenDialog(context, layout);
		// FILL gravity overrides the top-left gravity set by FullScreenDialog.
		shareDialogView.getWindow().setGravity(Gravity.FILL);

		Button weixinBtn = (Button) layout.findViewById(R.id.weixinBtn);
		weixinBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wxApi.isWXAppInstalled()) {
					// The WeChat chooser dialog is built once and then reused. Its listeners
					// cancel whichever shareDialogView is current when they run.
					if (shareToWeixinDialogView == null) {
						LayoutInflater shareLayoutInflater = LayoutInflater
								.from(context);
						View shareLayout = shareLayoutInflater.inflate(
								R.layout.share_to_weixin, null);
						shareToWeixinDialogView = new CommonDialog(
								ActivityBase.this.context, shareLayout);
						TextView msgText = (TextView) shareToWeixinDialogView
								.findViewById(R.id.msgAction);
						msgText.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								shareDialogView.cancel();
								shareToWeixinDialogView.cancel();
								wechatShare(0);
							}
						});
						TextView circleText = (TextView) shareToWeixinDialogView
								.findViewById(R.id.circleAction);
						circleText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								shareDialogView.cancel();
								shareToWeixinDialogView.cancel();
								wechatShare(1);
							}
						});

						TextView cancelText = (TextView) shareToWeixinDialogView
								.findViewById(R.id.cancelAction);
						cancelText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								shareToWeixinDialogView.cancel();
							}
						});

					}
					shareToWeixinDialogView.show();
				} else {
					Toast.makeText(ActivityBase.this,
							R.string.weixin_not_installed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		Button weiboBtn = (Button) layout.findViewById(R.id.weiboBtn);
		weiboBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				setWebpageObj();
			}
		});

		Button qqBtn = (Button) layout.findViewById(R.id.qqBtn);
		qqBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				final Bundle params = new Bundle();
				// The target URL is the site root plus "products/" plus the item id. For example,
				// item "42" gives WEBSITE_ROOT + "products/42".
				String tContent = LesConst.WEBSITE_ROOT + "products/" + itemId;
				params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
				params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, tContent);
				params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
				params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getResources()
						.getString(R.string.app_name));
				params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
				params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, mExtarFlag);
				doShareToQQ(params);
			}
		});

		Button groupBtn = (Button) layout.findViewById(R.id.groupBtn);
		groupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				pickAGroup(0);
			}
		});

		Button emailBtn = (Button) layout.findViewById(R.id.emailBtn);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				Bundle data = new Bundle();
				data.putString("product_id", itemId);
				data.putString("title", title);
				data.putString("text", description);
				Intent intent = new Intent(ActivityBase.this,
						ShareByEmailActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
		});

		Button copyLinkBtn = (Button) layout.findViewById(R.id.copyLinkBtn);
		copyLinkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.dismiss();
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The description text is copied to the clipboard, not the product link.
				cmb.setText(description);
				Toast.makeText(ActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT)
						.show();

			}
		});

		ImageView closeBtn = (ImageView) layout.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialogView.cancel();
			}
		});

		shareDialogView.show();
	}

	protected void wechatShare(final int flag) {

		// Only null stops the share here, unlike the Weibo path, which also stops on an empty URL.
		if (imageUrl == null) {
			return;
		}
		// The pool is fixed at five threads, so further share jobs wait in its queue.
		executorService.submit(new Runnable() {
			@Override
			public void run() {

				try {
					String url = LesConst.WEBSITE_ROOT + "products/" + itemId;
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = description;
					// The image download runs on the pool thread. A failed load or a non-bitmap
					// drawable throws into the catch below, and then nothing is sent.
					Bitmap bmp = ((BitmapDrawable) ImageUtil
							.loadImageFromUrl(imageUrl)).getBitmap();
					msg.setThumbImage(bmp);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current time in milliseconds serves as a transaction id for this
					// request.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					// Flag 0 sends to a single chat; any other value posts to the timeline.
					req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
							: SendMessageToWX.Req.WXSceneTimeline;
					wxApi.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	protected TextObject getTextObj() {
		// Weibo text object carries the title and the product page link, joined by a single space.
		TextObject textObject = new TextObject();
		String shareContent = "盼她商品分享：" + title
				+ " " + LesConst.WEBSITE_ROOT + "products/" + itemId;

		textObject.text = shareContent;

		return textObject;
	}

	protected void setWebpageObj() {
		if (Utils.isNullOrEmpty(imageUrl)) {
			return;
		}
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
					// This text object is overwritten by the webpage object below, so only the
					// webpage object is shared.
					weiboMessage.mediaObject = getTextObj();
					final WebpageObject mediaObject = new WebpageObject();
					mediaObject.identify = UUID.randomUUID().toString();
					mediaObject.title = title;
					mediaObject.description = description;
					Bitmap bmp = ((BitmapDrawable) ImageUtil
							.loadImageFromUrl(imageUrl)).getBitmap();
					ByteArrayOutputStream os = null;
					try {
						os = new ByteArrayOutputStream();
						// JPEG at quality 85 keeps the thumbnail bytes small. If compress throws,
						// thumbData stays unset and sharing still goes ahead.
						bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
						mediaObject.thumbData = os.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (os != null) {
								os.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					mediaObject.actionUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;

					mediaObject.defaultText = title + " " + description;
					weiboMessage.mediaObject = mediaObject;
					// Runs on a pool thread, so the share call is made off the UI thread.
					mWBAPI.shareMessage(
							findActivity(context), weiboMessage, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void doShareToQQ(final Bundle params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Listener callbacks create Toasts, so they need a thread with a Looper. Share
				// requests are built from the static item fields at click time.
				mQQShare.shareToQQ(ActivityBase.this, params, new IUiListener() {
					@Override
					public void onCancel() {
						// No cancel toast is shown for image-type shares.
						if (shareType != QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
							Toast.makeText(ActivityBase.this, "你已取消QQ分享",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onComplete(Object response) {
						Toast.makeText(ActivityBase.this, "已分享",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(UiError e) {
						Toast.makeText(ActivityBase.this, "分享失败",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	protected void showJsonItemInteractions(String itemData) {

		// The dialog is built once and then reused. Dismissing it first keeps show() from stacking
		// a second display.
		if (itemInteractionsDialogView == null) {
			LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
			View layout = shareLayoutInflater.inflate(
					R.layout.msg_interaction_box, null);
			itemInteractionsDialogView = new TransparentDialog(context, layout);
		} else {
			itemInteractionsDialogView.dismiss();
		}
		itemInteractionsDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		try {

			TextView submitInteractionBtn = (TextView) itemInteractionsDialogView
					.findViewById(R.id.submitInteractionBtn);
			// The raw item data rides on the button tag for rootActivityListener.
			submitInteractionBtn.setTag(itemData);
			submitInteractionBtn.setOnClickListener(rootActivityListener);

			TextView closePopup = (TextView) itemInteractionsDialogView
					.findViewById(R.id.closePopup);
			closePopup.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					itemInteractionsDialogView.cancel();
				}
			});
			itemInteractionsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void postInteractionData(final Map<String, String> params) {
		new Thread() {
			public void run() {
				RequestWS requestWS = new RequestWS();
				String url = LesConst.WEB_SERVICE_ROOT
						+ "/profile/addinteraction";
				String result = requestWS.request(context, params, url);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				// postInteractionHandler must already be set before this runs, or the worker
				// thread throws.
				postInteractionHandler.sendMessage(msg);
			}
		}.start();
	}

	protected void popupJoinMemberComfirmDialog(String notice) {
		LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
		View layout = shareLayoutInflater.inflate(R.layout.confirm_dialog_cc,
				null);

		// A fresh layout is inflated on every call, but it is only used the first time. Later
		// calls reuse the first dialog's views.
		if (joinMemberComfirmDialogView == null) {
			joinMemberComfirmDialogView = new CommonDialog(context, layout);
		}
		TextView msgTextView = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.tipText);
		// A null notice falls back to the default members-only text.
		if (notice == null) {
			notice = getResources().getString(
					R.string.function_members_only_notice);
		}
		msgTextView.setText(notice);
		TextView actCanceTextView = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.actCancel);
		actCanceTextView.setText(getResources().getString(R.string.forget_it));
		actCanceTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinMemberComfirmDialogView.cancel();
			}
		});

		TextView actConfirmTextView = (TextView) joinMemberComfirmDialogView
				.findViewById(R.id.actConfirm);
		actConfirmTextView.setText(getResources().getString(
				R.string.join_us_now));
		actConfirmTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinMemberComfirmDialogView.cancel();
				Intent intent = new Intent(ActivityBase.this,
						OpenMembershipActivity.class);
				startActivity(intent);
			}
		});
		joinMemberComfirmDialogView.show();

	}

	protected void pickCountries() {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalCountriesWS cWS = new GlobalCountriesWS();
					String result = cWS.request(context);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					// The handler is expected to pass the result to showPickCountryDialogView.
					pickCountryHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	protected void showPickCountryDialogView(String LocationJsonData) {

		// A null or empty payload shows a toast and opens no dialog.
		if (Utils.isNullOrEmpty(LocationJsonData)) {
			Toast.makeText(this,
					getResources().getString(R.string.data_empty),
					Toast.LENGTH_SHORT).show();
			return;
		}

		try{
		    if (pickCountryDialogView == null) {
			LayoutInflater shareLayoutInflater = LayoutInflater.from(context);
			View layout = shareLayoutInflater.inflate(
					R.layout.location_pick_box, null);
			pickCountryDialogView = new TransparentDialog(context, layout);
		    } else {
			pickCountryDialogView.dismiss();
		    }
		    pickCountryDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

			try {
				TextView locLabel = (TextView) pickCountryDialogView
						.findViewById(R.id.boxTitle);
				String picked = AppConst.userState.getCurCountryId();
				String curSelectedCountryName = AppConst.userState
						.getCurCountryName();
				if (Utils.isNullOrEmpty(curSelectedCountryName)) {
					String defaultCountryName = getResources().getString(
							R.string.default_country);
					locLabel.setText(defaultCountryName);
				} else {
					locLabel.setText(curSelectedCountryName);
				}
				LinearLayout itemsBox = (LinearLayout) pickCountryDialogView
						.findViewById(R.id.itemsBox);
				// Rows are cleared first so that a reused dialog does not list countries twice.
				itemsBox.removeAllViews();

			LayoutInflater itemsLayoutInflater = LayoutInflater.from(context);
			JSONArray itemsJarr = new JSONArray(LocationJsonData);
			for (int i = 0; i < itemsJarr.length(); i++) {

				JSONObject ioObj = itemsJarr.getJSONObject(i);

				// These locals shadow the static itemId and are captured per row by the click
				// listener.
				final String itemId = ioObj.getString("id");
				final String itemName = ioObj.getString("name");

				LinearLayout itemEntry = (LinearLayout) itemsLayoutInflater
						.inflate(R.layout.icon_opts_item, null);
				itemEntry.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppConst.userState.setCurCountryId(itemId);
						AppConst.userState.setCurCountryName(itemName);
						// The choice is saved as "id#name", for example "86#China".
						Utils.saveFile("country_meta", itemId + "#"
								+ itemName);
						if (locTextView != null) {
							locTextView.setText(itemName);
						}
						reloadPage();
						pickCountryDialogView.dismiss();
					}
				});
				itemEntry.setTag(ioObj);

				ImageView opItemIcon = (ImageView) itemEntry
						.findViewById(R.id.optIcon);
				String iconUrl = ioObj.has("icon_url") ? ioObj
						.getString("icon_url") : null;
				if (!Utils.isNullOrEmpty(iconUrl)) {
					loadImage(opItemIcon, iconUrl);
				}
				TextView opItem = (TextView) itemEntry
						.findViewById(R.id.optTxt);
				opItem.setText(ioObj.getString("name"));
				ImageView goToView = (ImageView) itemEntry
						.findViewById(R.id.goTo);
				// A row is checked when it matches the saved country. With no saved country, the
				// default country id is checked instead.
				if (itemId.equals(picked)) {
					goToView.setImageResource(R.drawable.yespicked);
				} else {
					goToView.setImageResource(R.drawable.nopicked);
				}
				if (Utils.isNullOrEmpty(picked)
						&& itemId.equals(getResources().getString(
								R.string.default_country_id))) {
					goToView.setImageResource(R.drawable.yespicked);
				}
				// Adding at index i keeps the JSON order. A missing "id" or "name" throws,
				// stopping the loop, and the dialog is not shown.
				itemsBox.addView(itemEntry, i);
			}
			pickCountryDialogView.show();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}

	}

}
