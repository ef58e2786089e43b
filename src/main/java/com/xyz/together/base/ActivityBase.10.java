package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.webservice.endpoint.json.location.GlobalLanguagesWS;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBase extends Activity {

	private final Context context = this;
	/**
	 * Static, so this value is shared by every activity that extends this class.
	 */
	protected static String itemId = "";

	protected String from;
	protected TransparentDialog itemCheckDialogView;
	protected TransparentDialog itemOfferDialogView;
	protected TransparentDialog itemOptDialogView;

	protected TextView locTextView;
	protected TextView languageTextView;

	protected void fillCountryText() {
		try {
			String countryMeta = Utils.readFile("country_meta");
			if (Utils.isNullOrEmpty(countryMeta)) {
				locTextView.setText(getResources().getString(R.string.default_country));
			} else {
				// The stored value has the form "id#name", for example "86#China", and only the
				// second field is shown. When the value has no '#', the text view is left
				// unchanged.
				String[] metas = countryMeta.split("#");
				if (2 <= metas.length) {
					String countryName = metas[1];
					locTextView.setText(countryName);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	TransparentDialog webpageNoticeView = null;
	WebView webpageView = null;

	protected void showWebpageNoticeView(String title, String url) {

		// The dialog and its web view are created only once and then reused. A dialog that is
		// already showing is dismissed before it is set up again and shown.
		if(null == webpageNoticeView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.webpage_notice_box, null);
			webpageNoticeView = new TransparentDialog(context, contentView);
		} else {
			webpageNoticeView.dismiss();
		}

		Window window = webpageNoticeView.getWindow();
		window.setWindowAnimations(R.style.share_animation);

		TextView noticeHeader = (TextView)webpageNoticeView.findViewById(R.id.noticeHeader);
		noticeHeader.setText(title);

		// The reference is kept in a field because later scheme jumps load their URLs into this
		// same view.
		webpageView = (WebView)webpageNoticeView.findViewById(R.id.pagePreview);

		WebSettings webSettings = webpageView.getSettings();
		webSettings.setJavaScriptEnabled(true);	//运行js
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);	//自适应屏幕
		webpageView.setHorizontalScrollBarEnabled(false);
		webpageView.setWebViewClient(new TheWebViewClient());
    	webpageView.loadUrl(url);

		webpageNoticeView.show();
	}

	//蚂蚁金服 weixin
	public void doSchemeJump(String url, Map<String, String> headers) {
		try {
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				// Only http and https stay on the web-view path. Any other scheme, such as a
				// custom app scheme, is handed to the system through ACTION_VIEW. A URL without a
				// scheme makes getScheme return null, which throws here and is caught below.
				if (scheme.equals("http") || scheme.equals("https")) {
					loadUrl(url, uri, headers);
				} else {
					openBrowser(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadUrl(String url, Uri uri, Map<String, String> headers) {
		Bundle params = parseExtras(uri);
		// Only a query parameter named "scheme" that starts with one of the two payment prefixes
		// leaves the web view; every other http(s) URL is loaded in place with the given headers.
		if (params != null && params.containsKey("scheme")) {
			String scheme = params.getString("scheme");
			if (scheme != null && (scheme.startsWith("alipays") || scheme.startsWith("weixin://wap/pay?"))) {
				String asScheme = URLDecoder.decode(scheme);
				try {
					open(asScheme);
				} catch (Exception e) {
					e.printStackTrace();
					openBrowser(url);
					finish();
				}
				return;
			}
		}
		webpageView.loadUrl(url, headers);
	}

	/**
	 * Returns null, not an empty bundle, when the URI has no query parameters, so callers must
	 * check for null. With a repeated name only the first value is kept, because getQueryParameter
	 * returns the first match.
	 */
	public static Bundle parseExtras(Uri uri) {
		Bundle mBundle = null;
		Set<String> nameSet = uri.getQueryParameterNames();
		for (String name : nameSet) {
			String value = uri.getQueryParameter(name);
			if (mBundle == null) {
				mBundle = new Bundle();
			}
			mBundle.putString(name, value);
		}
		return mBundle;
	}

	/**
	 * Failures such as no activity being able to handle the URI are caught and only logged, so a
	 * failed jump is silent.
	 */
	private void openBrowser(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void open(String uri) throws URISyntaxException {
		// The value is parsed as an intent: URI, so extras, action and package encoded in it are
		// carried into the intent.
		Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		// Adding the browsable category limits the match to activities that declare they can be
		// opened from a link.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Clearing the component and selector leaves only the action, data and categories from the
		// parsed URI to choose the target activity, so the URI cannot name a specific component
		// directly.
		intent.setComponent(null);
		intent.setSelector(null);
		startActivity(intent);
	}
	//蚂蚁金服 weixin end

	private Handler pickLanguageHandler;

	protected void pickLanguages() {

		new Thread() {
			@Override
			public void run() {

				try {
					String langs = new GlobalLanguagesWS().request(context);
					Message msg = new Message();
					MsgWrapper.wrap(langs, msg);
					pickLanguageHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	TransparentDialog pickLanguageDialogView = null;
	protected void showPickLanguageDialogView(String languages) {

		if (Utils.isNullOrEmpty(languages)) {
			Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			if (null == pickLanguageDialogView) {
				final View contentView = LayoutInflater.from(context).inflate(R.layout.language_pick_box, null);
				pickLanguageDialogView = new TransparentDialog(context, contentView);
			} else {
				pickLanguageDialogView.dismiss();
			}

			Window window = pickLanguageDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);

			try {
				TextView boxTitle = pickLanguageDialogView.findViewById(R.id.boxTitle);
				final String curLanguageId = AppConst.userState.getCurLanguageId();
				final String curLanguageName = AppConst.userState.getCurLanguageName();

				if (Utils.isNullOrEmpty(curLanguageName)) {
					boxTitle.setText(getResources().getString(R.string.default_language));
				} else {
					boxTitle.setText(curLanguageName);
				}

				LinearLayout itemsBox = (LinearLayout) pickLanguageDialogView.findViewById(R.id.itemsBox);
				// The dialog instance is reused between calls, so the old rows are removed before
				// the new list is built.
				itemsBox.removeAllViews();

				LayoutInflater inflater = LayoutInflater.from(context);
				JSONArray jsonArray = new JSONArray(languages);

				// Any item missing "id" or "name" throws, which aborts the rest of the list and
				// also skips showing the dialog.
				for ( int i=0; i<jsonArray.length(); i++) {
					final JSONObject jsonObject = jsonArray.getJSONObject(i);
					final String itemId = jsonObject.getString("id");
					final String itemName = jsonObject.getString("name");
					LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AppConst.userState.setCurLanguageId(itemId);
							AppConst.userState.setCurLanguageName(itemName);
							// Saved as "id#name" so that fillLanguageText can recover the display
							// name later. A name that itself contains '#' would be cut at that
							// point when read back.
							Utils.saveFile("language_meta", itemId + "#" + itemName);
							if (null != languageTextView) {
								languageTextView.setText(itemName);
							}
							reloadPage();
							pickLanguageDialogView.dismiss();
						}
					});
					itemView.setTag(jsonObject);
					TextView optTxt = itemView.findViewById(R.id.optTxt);
					optTxt.setText(jsonObject.getString("name"));
					ImageView imageView = itemView.findViewById(R.id.goTo);
					if (itemId.equals(curLanguageId)) {
						imageView.setImageResource(R.drawable.yespicked);
					} else {
						imageView.setImageResource(R.drawable.nopicked);
					}
					// When no language has been chosen yet, the default language id from resources
					// is also marked as picked, so the default shows a tick.
					if (Utils.isNullOrEmpty(curLanguageId)) {
						if (itemId.equals(getResources().getString(R.string.default_language_id))) {
							imageView.setImageResource(R.drawable.yespicked);
						}
					}
					// Rows are inserted at their JSON index, which keeps them in the order the
					// server returned.
					itemsBox.addView(itemView, i);
				}
				pickLanguageDialogView.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected void fillLanguageText() {
		try {
			String languageMeta = Utils.readFile("language_meta");
			if (Utils.isNullOrEmpty(languageMeta)) {
				languageTextView.setText(getResources().getString(R.string.default_language));
			} else {
				// Same "id#name" format that the language picker saves, for example "en#English"
				// shows "English". A value without '#' leaves the text unchanged.
				String[] metas = languageMeta.split("#");
				if (2 <= metas.length) {
					String countryName = metas[1];
					languageTextView.setText(countryName);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	protected String offerType = "price";
	protected String offerPercent = "5";

	protected void popupItemOptDialog(JSONObject item) {

		if (null == itemOptDialogView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.product_opts_box, null);
			itemOptDialogView = new TransparentDialog(context, contentView);
		}

		ImageView itemPhoto = itemOptDialogView.findViewById(R.id.itemPhoto);

		FrameLayout videoItemBox = itemOptDialogView.findViewById(R.id.videoItemBox);
		ImageView videoItem = itemOptDialogView.findViewById(R.id.videoItem);

		TextView itemTitle = itemOptDialogView.findViewById(R.id.itemTitle);
		TextView itemPrice = itemOptDialogView.findViewById(R.id.itemPrice);

		// The counts stay at 0 when the item has no count fields or when the values do not parse
		// as integers.
		int offerCount = 0;
		int checkCount = 0;
		try {
			String title = item.getString("title");
			JSONArray photos = (JSONArray) item.get("photos");
			// A missing "video_url" throws here, which skips the title, price and image setup
			// below. The buttons are still wired up and the dialog is still shown.
			String videoUrl = item.getString("video_url").trim();
			try {

				// The price field is itself a JSON string whose "p" member holds the amount. A
				// malformed price is ignored, so the previous price text can remain on the reused
				// dialog.
				String price = item.getString("price");
				if ( !Utils.isNullOrEmpty(price)) {
					JSONObject priceJson = new JSONObject(price);
					itemPrice.setText(context.getResources().getString(R.string.money_rmb) + priceJson.getString("p"));
				}
			} catch (Exception e) {

			}
			if (item.has("offer_count")) {
				offerCount = Utils.toIntValue(item.getString("offer_count"), 0);
			}
			if (item.has("check_count")) {
				checkCount = Utils.toIntValue(item.getString("check_count"), 0);
			}

			itemTitle.setText(title);

			// A video URL takes priority over photos. Only its preview image is loaded, and the
			// photo view is hidden.
			if ( !Utils.isNullOrEmpty(videoUrl)) {
				itemPhoto.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);
				Glide.with(context).load(videoUrl).into(videoItem);
			} else {
				videoItemBox.setVisibility(View.GONE);
				itemPhoto.setVisibility(View.VISIBLE);
				if (null == photos || 0 == photos.length()) {
					itemPhoto.setImageResource(R.drawable.no_pic_vertical);
				} else {
					String photoUrl = ((JSONObject) photos.get(0)).getString("url");
					// The GIF check is done on the file suffix and matches only all-lower or
					// all-upper case.
					if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
						loadImage(itemPhoto, photoUrl);
					} else {
						Glide.with(context).load(photoUrl).into(itemPhoto);
					}
				}
			}
		} catch (Exception e) {

		}

		RelativeLayout optOfferBox = itemOptDialogView.findViewById(R.id.optOfferBox);
		// Every action row carries the whole item as its tag, so the shared click listener can
		// tell which item was acted on.
		optOfferBox.setTag(item);
		optOfferBox.setOnClickListener(this.rootActivityListener);
		TextView optOfferCount = itemOptDialogView.findViewById(R.id.optOfferCount);
		optOfferCount.setText(offerCount + context.getResources().getString(R.string.times));

		RelativeLayout optCheckBox = itemOptDialogView.findViewById(R.id.optCheckBox);
		optCheckBox.setTag(item);
		optCheckBox.setOnClickListener(this.rootActivityListener);
		TextView optCheckCount = itemOptDialogView.findViewById(R.id.optCheckCount);
		optCheckCount.setText(checkCount + context.getResources().getString(R.string.times));

		RelativeLayout optBuyBox = itemOptDialogView.findViewById(R.id.optBuyBox);
		optBuyBox.setTag(item);
		optBuyBox.setOnClickListener(this.rootActivityListener);

		RelativeLayout optPostSimilarBox = itemOptDialogView.findViewById(R.id.optPostSimilarBox);
		optPostSimilarBox.setTag(item);
		optPostSimilarBox.setOnClickListener(this.rootActivityListener);

		RelativeLayout optReportBox = itemOptDialogView.findViewById(R.id.optReportBox);
		optReportBox.setTag(item);
		optReportBox.setOnClickListener(this.rootActivityListener);

		ImageView closePopup = itemOptDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemOptDialogView.cancel();
			}
		});

		// Calling show only when not already showing lets this method refresh an open dialog in
		// place.
		if(!itemOptDialogView.isShowing()) {
			itemOptDialogView.show();
		}
	}

	protected void popupItemOfferDialog(final JSONObject item) {
		if (null == itemOfferDialogView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.offer_window, null);
			itemOfferDialogView = new TransparentDialog(context, contentView);
		}

		final FrameLayout priceBoxView = itemOfferDialogView.findViewById(R.id.priceBox);
		final LinearLayout percentBoxView = itemOfferDialogView.findViewById(R.id.percentBox);

		// Each time the dialog opens it is reset to the price mode. The offerType field keeps its
		// last value until a mode row is clicked.
		ImageView byPriceIcon = itemOfferDialogView.findViewById(R.id.byPriceIcon);
		byPriceIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		ImageView byPercentIcon = itemOfferDialogView.findViewById(R.id.byPercentIcon);
		byPercentIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
		priceBoxView.setVisibility(View.VISIBLE);
		percentBoxView.setVisibility(View.GONE);

		EditText offerInp = itemOfferDialogView.findViewById(R.id.offerInp);

		// Stays null if the item has no usable price, and it is passed on like that to the percent
		// price calculation.
		String price = null;
		try {
			price = item.getString("price");
			if( !Utils.isNullOrEmpty(price)) {
				JSONObject priceJson = new JSONObject(price);
				price = priceJson.getString("p");
				offerInp.setText(price);
			}
		} catch (Exception e) {

		}

		LinearLayout byPrice = itemOfferDialogView.findViewById(R.id.byPrice);
		byPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				offerType = (String)view.getTag();
				ImageView byPriceIcon = itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView byPercentIcon = itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				priceBoxView.setVisibility(View.VISIBLE);
				percentBoxView.setVisibility(View.GONE);
			}
		});

		LinearLayout byPercent = itemOfferDialogView.findViewById(R.id.byPercent);
		byPercent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				offerType = (String)view.getTag();
				ImageView byPercentIcon = itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView byPriceIcon = itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				percentBoxView.setVisibility(View.VISIBLE);
				priceBoxView.setVisibility(View.GONE);
			}
		});

		TextView percentPrice = itemOfferDialogView.findViewById(R.id.percentPrice);
		String percent = getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma)
				+ getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent);
		percentPrice.setText(percent);

		final LinearLayout percentList = itemOfferDialogView.findViewById(R.id.percentList);
		int childCount = percentList.getChildCount();
		// Final copies are needed because the click handlers capture these values. They fix the
		// price as it was when the dialog was opened.
		final String priceSnapshot = price;
		final TextView percentPriceSnapshot = percentPrice;
		for (int i = 0; i < childCount; i++) {
			final View view = percentList.getChildAt(i);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each percent option carries its percent value as its view tag, and offerType
					// and checkType are read the same way from their rows.
					offerPercent = (String)view.getTag();
					resetPercentList(percentList, view);
					resetOfferPrice(priceSnapshot, percentPriceSnapshot);
				}
			});
		}

		TextView privateSubmitOffer = itemOfferDialogView.findViewById(R.id.privateSubmitOffer);
		privateSubmitOffer.setTag(item);
		privateSubmitOffer.setOnClickListener(this.rootActivityListener);
		TextView publicSubmitOffer = itemOfferDialogView.findViewById(R.id.publicSubmitOffer);
		publicSubmitOffer.setTag(item);
		publicSubmitOffer.setOnClickListener(this.rootActivityListener);

		TextView closePopup = itemOfferDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemOfferDialogView != null) {
					itemOfferDialogView.dismiss();
				}
			}
		});

		if(!itemOfferDialogView.isShowing()) {
			itemOfferDialogView.show();
		}
	}

	protected void resetPercentList(LinearLayout percentList, View targetView) {
		int childCount = percentList.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = percentList.getChildAt(i);
			// Views are matched by id, so every child of the percent list needs a distinct id for
			// exactly one option to be highlighted.
			if (view.getId() == targetView.getId()) {
				view.setBackgroundResource(R.drawable.selector_black);
			} else {
				view.setBackgroundResource(R.drawable.selector_grey);
			}
		}
	}

	protected void resetOfferPrice(String price, TextView textView) {
		String percent = getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma)
				+ getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent);
		textView.setText(percent);
	}

	protected String checkType;

	protected void popupItemCheckDialog(JSONObject item) {
		if (null == itemCheckDialogView) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.check_window, null);
			itemCheckDialogView = new TransparentDialog(context, contentView);
		}

		// The online option is shown as picked on every open, but checkType is only set when a row
		// is clicked.
		ImageView onlineIcon = itemCheckDialogView.findViewById(R.id.onlineIcon);
		onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		ImageView offlineIcon = itemCheckDialogView.findViewById(R.id.offlineIcon);
		offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));

		LinearLayout online = itemCheckDialogView.findViewById(R.id.online);
		online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkType = (String)view.getTag();
				ImageView onlineIcon = itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView offlineIcon = itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		LinearLayout offline = itemCheckDialogView.findViewById(R.id.offline);
		offline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkType = (String)view.getTag();
				ImageView offlineIcon = itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView onlineIcon = itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		TextView privateSubmitCheck = itemCheckDialogView.findViewById(R.id.privateSubmitCheck);
		privateSubmitCheck.setTag(item);
		privateSubmitCheck.setOnClickListener(this.rootActivityListener);
		TextView publicSubmitCheck = itemCheckDialogView.findViewById(R.id.publicSubmitCheck);
		publicSubmitCheck.setTag(item);
		publicSubmitCheck.setOnClickListener(this.rootActivityListener);

		TextView closePopup = itemCheckDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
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
	 * A bottom-anchored, full-width dialog with no title and a transparent background, used for
	 * every popup in this class.
	 */
	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View view) {
			super(context);
			// The title feature must be requested before setContentView, or the window throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = window.getAttributes();
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
	        lp.y = 0 ;
			// The width is the screen width in pixels at construction time, so a later rotation
			// keeps the old width.
			int width = getResources().getDisplayMetrics().widthPixels;
	        lp.width = width;
	        window.setAttributes(lp);
		}
	}
}
