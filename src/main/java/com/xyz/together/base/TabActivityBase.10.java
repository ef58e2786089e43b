package com.xyz.together.base;

import android.app.Dialog;
import android.app.TabActivity;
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

/**
 * 
 * 所有以Tab结构为主的Activity继承该基类
 *
 */
public class TabActivityBase extends TabActivity {
	protected static String itemId = "";
	
	private final Context context = this;
	
	TransparentDialog webpageNoticeView = null;
	WebView webpageView = null;
	
	TransparentDialog pickLanguageDialogView = null;
	private Handler pickLanguageHandler;
	
	
	protected TransparentDialog itemOptDialogView;
	protected TransparentDialog itemOfferDialogView;
		
	protected String offerType = "price";
	
	protected String offerPercent = "5";
	
	protected TextView languageTextView;
	protected TextView locTextView;
	
	protected String from;
	
	protected class TransparentDialog extends Dialog{
		public TransparentDialog (Context context, View view) {
			super(context);
		    requestWindowFeature(Window.FEATURE_NO_TITLE); 
		    setContentView(view);
		    Window window = getWindow();
		    window.setBackgroundDrawableResource(android.R.color.transparent);
		    WindowManager.LayoutParams wl = window.getAttributes();
		    window.setGravity(Gravity.LEFT|Gravity.BOTTOM);
		    wl.y = 0;
		    wl.width = getResources().getDisplayMetrics().widthPixels;
		    window.setAttributes(wl);		
		}		
	}	
	
	
	/**
	 * country_meta is stored as "id#name"; only the second field is shown. Content with no "#"
	 * leaves the text unchanged, and an empty or missing file shows the default country.
	 */
	protected void fillCountryText(){
		try {
			String content = Utils.readFile("country_meta");
			if (Utils.isNullOrEmpty(content)){				
				locTextView.setText(this.getResources().getString(R.string.default_country));
			}else{	
				String[] values = content.split("#");
				if (2 <= values.length){
					String countryName = values[1];
					locTextView.setText(countryName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}	
	}
	
	protected void showWebpageNoticeView(String noticeHeader, String weburl){
		// The dialog and its view are made once and reused; a dialog that is already showing is
		// dismissed before it is filled again and shown.
		if (webpageNoticeView == null){		
			View view = LayoutInflater.from(context).inflate(R.layout.webpage_notice_box, null);
			webpageNoticeView = new TransparentDialog(context, view);
		}else{
			webpageNoticeView.dismiss();
		}
		
		webpageNoticeView.getWindow().setWindowAnimations(R.style.share_animation);
		
		TextView noticeHeaderUI = (TextView)webpageNoticeView.findViewById(R.id.noticeHeader);
		noticeHeaderUI.setText(noticeHeader);
		
		webpageView = (WebView)webpageNoticeView.findViewById(R.id.pagePreview);
		//实例化WebSettings对象    
		WebSettings webSettings = webpageView.getSettings(); 
		//如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
		webSettings.setJavaScriptEnabled(true); 
		// 支持插件 
		webSettings.setPluginState(WebSettings.PluginState.ON);
		//将图片调整到适合webview的大小   
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);   
	    webpageView.setHorizontalScrollBarEnabled(false);
		// 由自定义的 WebViewClient 处理页面内的跳转
		webpageView.setWebViewClient(new TheWebViewClient());  
	    // 加载需要显示的网页   	    
	    webpageView.loadUrl(weburl);
	    
	    webpageNoticeView.show();					
	}
		
		
	/**
     * 根据不同的 URL 跳转规则处理 URL，包括支付宝和微信的支付
     * @param url
     */
	public void doSchemeJump(String url, Map<String, String> extraHeaders) {  
        try {
	        if (!TextUtils.isEmpty(url)) {
	        	Uri uri = Uri.parse(url);
	    		String scheme = uri.getScheme();
	    		
	        	// A URL with no scheme makes getScheme return null, so equals throws and the catch
	        	// below swallows it; nothing is opened in that case.
	        	if (scheme.equals("http") || scheme.equals("https")) {
	        		loadUrl(url, uri, extraHeaders);
				} else {
					openBrowser(url);
				}             
            }
	        
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * 加载网址
	 * @param url
	 * @param extraHeaders
	 */
	private void loadUrl(String url, Uri uri, Map<String, String> extraHeaders) {	
		Bundle bundleExtras = parseExtras(uri);
		
		// 判断 WebView 在加载 Url 时是否要用支付宝或微信去支付
		if (bundleExtras != null) {
			
			if (bundleExtras.containsKey("scheme")) {
				String scheme = bundleExtras.getString("scheme");

				if (scheme != null
						&& (scheme.startsWith("alipays") 
								||  scheme.startsWith("weixin://wap/pay?"))
					) {
					scheme = URLDecoder.decode(scheme);
					// If no app handles the intent, or open rejects the scheme, the original
					// http(s) URL goes to the external browser and this activity finishes. The
					// return stops the WebView from loading the same page as well.
					try {
						open(scheme);
					} catch (Exception e) {
						// 未安装支付宝或微信客户端时用浏览器打开链接
						e.printStackTrace();
						openBrowser(url);

						this.finish();
					}
					return;
				} 
			}
		}
		// Runs only when no payment redirect was taken; it needs webpageView, which is set by
		// showWebpageNoticeView, so calling this first throws and doSchemeJump swallows the
		// exception.
		webpageView.loadUrl(url, extraHeaders);			
	}
	
	/**
	 * 解析 Url 里的查询参数
	 * @param uri
	 * @return
	 */
	public static Bundle parseExtras(Uri uri) {
		Bundle bundleExtras = null;
		
		// 从 Url 截取参数
		Set<String> queryParameterNames = uri.getQueryParameterNames();
		
		for (String parameterName : queryParameterNames) {
			String queryParameter = uri.getQueryParameter(parameterName);
			
			if (bundleExtras == null) {
				bundleExtras = new Bundle();
			}
			
			bundleExtras.putString(parameterName, queryParameter);
		}
		
		return bundleExtras;
	}
	
	/**
	 * android 用默认浏览器打开网页
	 * @param url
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
	
	/**
	 * 使用intent隐式启动别的应用
	 * 启动支付宝或微信应用，需要使用隐式intent
	 */
	private void open(String intentFullUrl) throws URISyntaxException {
		// The URL was taken from a query parameter and then decoded, so it is parsed as an intent:
		// URI and accepted only if its scheme starts with "alipays" or equals "weixin". Any other
		// scheme throws, which sends the caller to the browser fallback.
		Intent intent = Intent.parseUri(intentFullUrl, Intent.URI_INTENT_SCHEME);
		String scheme = intent.getScheme();
		if (scheme == null || !(scheme.startsWith("alipays") || scheme.equals("weixin"))) {
			throw new URISyntaxException(intentFullUrl, "Unsupported scheme");
		}
		// These steps limit the parsed intent to a browsable implicit launch: component and
		// selector are cleared so only scheme resolution picks the target app, and URI grant flags
		// are stripped so the launched app gets no read or write access through this intent.
		intent.addCategory("android.intent.category.BROWSABLE");
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		startActivity(intent);
	}
	
	/**
	 * Runs the request off the main thread and posts the wrapped result to pickLanguageHandler,
	 * which must be assigned by a subclass before this is called, or the send throws inside the
	 * caught block.
	 */
	protected void pickLanguages(){	
		new Thread(){
			public void run() {
				try {
					GlobalLanguagesWS pickWS = new GlobalLanguagesWS();
					String result = pickWS.request(context);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					pickLanguageHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start(); 
	}
	
	/**
	 * content must be a JSON array of objects with "id" and "name"; a parse error or missing key
	 * stops the loop, and the dialog is then not shown.
	 */
	protected void showPickLanguageDialogView(final String content){
		if (Utils.isNullOrEmpty(content)) {
			Toast.makeText(this, this.getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
     		return;
     	}
		
		try {				
			if (pickLanguageDialogView == null){
				View view = LayoutInflater.from(context).inflate(R.layout.language_pick_box, null);
				pickLanguageDialogView = new TransparentDialog(context, view);
			}else{
				pickLanguageDialogView.dismiss();
			}
			
			TransparentDialog dialog = pickLanguageDialogView;
			dialog.getWindow().setWindowAnimations(R.style.share_animation);
			try {					
								
				TextView titleUI = (TextView)dialog.findViewById(R.id.boxTitle);
				String currentItemId = AppConst.userState.getCurLanguageId();
				String currentItemName = AppConst.userState.getCurLanguageName();
				if (Utils.isNullOrEmpty(currentItemName)){
					titleUI.setText(this.getResources().getString(R.string.default_language));
				}else{
					titleUI.setText(currentItemName);
				}
				
				LinearLayout viewGroup = (LinearLayout)dialog.findViewById(R.id.itemsBox);				
				viewGroup.removeAllViews();				
				
				LayoutInflater inflater = LayoutInflater.from(context);				
				JSONArray jItems = new JSONArray(content);
				for (int i = 0; i < jItems.length(); i++) {
					JSONObject itemObj = jItems.getJSONObject(i);
					
					// This local shadows the static itemId field, so the click listener captures
					// the row's own id.
					final String itemId = itemObj.getString("id");						
					final String itemName = itemObj.getString("name");
					final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
					view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {	
							AppConst.userState.setCurLanguageId(itemId);
							AppConst.userState.setCurLanguageName(itemName);
							
							// Saved as "id#name" so that fillLanguageText can read it back; a name
							// containing "#" would still show correctly because only index 1 is
							// read, but any text after a second "#" would be cut off.
							Utils.saveFile("language_meta", itemId + "#" + itemName);
							
							if (TabActivityBase.this.languageTextView != null){
								TabActivityBase.this.languageTextView.setText(itemName);
							}							
							
							TabActivityBase.this.reloadPage();							
							
							TabActivityBase.this.pickLanguageDialogView.dismiss();
						}						
					});
				    
					view.setTag(itemObj);
					TextView itemUI = (TextView)view.findViewById(R.id.optTxt);						
					itemUI.setText(itemObj.getString("name"));
					
					ImageView pickIcon = (ImageView)view.findViewById(R.id.goTo);
					if (itemId.equals(currentItemId)) {
						pickIcon.setImageResource(R.drawable.yespicked);
					}else{
						pickIcon.setImageResource(R.drawable.nopicked);						
					}
					// When no language has been chosen yet, the default language id is marked as
					// picked, on top of the comparison above.
					if (Utils.isNullOrEmpty(currentItemId) && itemId.equals(this.getResources().getString(R.string.default_language_id))) {
						pickIcon.setImageResource(R.drawable.yespicked);
					}
					
					// The children were removed above, so index i matches the array order.
					viewGroup.addView(view, i);						
				}
				   						
				dialog.show();									
				
			} catch (Exception e) {				
				e.printStackTrace();
			}		
		} catch (Exception e) {	
			e.printStackTrace();			
		}
	}
		
	
	/**
	 * language_meta uses the same "id#name" format that the language picker saves, for example
	 * "en#English" shows "English".
	 */
	protected void fillLanguageText(){

		try {
			String content = Utils.readFile("language_meta");
			if (Utils.isNullOrEmpty(content)){
				languageTextView.setText(this.getResources().getString(R.string.default_language));
			}else{	
				String[] values = content.split("#");
				if (2 <= values.length){
					String languageName = values[1];
					languageTextView.setText(languageName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}	
	}
	
	/**
	 * All JSON parsing is inside one silent catch, so a missing title, photos or video_url field
	 * skips the rest of that block, and the counts stay at 0 while the option buttons below are
	 * still wired.
	 */
	protected void popupItemOptDialog(JSONObject itemObj){		
		if (itemOptDialogView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.product_opts_box, null);
			itemOptDialogView = new TransparentDialog(context, view);
		}
		
		//设置内容
		ImageView itemPhoto = (ImageView)itemOptDialogView.findViewById(R.id.itemPhoto);
		FrameLayout videoBox = (FrameLayout)itemOptDialogView.findViewById(R.id.videoItemBox);
		ImageView videoImage = (ImageView)itemOptDialogView.findViewById(R.id.videoItem);
		
		//标题
		TextView itemTitle = (TextView)itemOptDialogView.findViewById(R.id.itemTitle);				
		//价格
		TextView  itemPrice = (TextView)itemOptDialogView.findViewById(R.id.itemPrice);	
		
		int offerCount = 0;
		int checkCount = 0;
		try{
			String title = itemObj.getString("title");					
			JSONArray photos = (JSONArray) itemObj.get("photos");
			String videoUrl = itemObj.getString("video_url").trim();
			
			try {
			    // "price" is itself a JSON string whose "p" field holds the amount; any failure
			    // leaves the previous price text in the reused dialog.
			    String price = itemObj.getString("price");				
				if (!Utils.isNullOrEmpty(price)){										
					JSONObject priceObj = new JSONObject(price);
					itemPrice.setText(context.getResources().getString(R.string.money_rmb) + priceObj.getString("p"));							    
			    }			    
			} catch (Exception e1) {			
			}
			
			if (itemObj.has("offer_count")){
				offerCount = Utils.toIntValue(itemObj.getString("offer_count"),0);
			}
			
			if (itemObj.has("check_count")){
				checkCount = Utils.toIntValue(itemObj.getString("check_count"),0);
			}
	
			itemTitle.setText(title);				
			
			if (!Utils.isNullOrEmpty(videoUrl)){
				itemPhoto.setVisibility(View.GONE);								
				videoBox.setVisibility(View.VISIBLE);
						
				//图片
				Glide.with(context).load(videoUrl).into(videoImage);
			}else{
				videoBox.setVisibility(View.GONE);
				itemPhoto.setVisibility(View.VISIBLE);
				if (null == photos || 0 == photos.length()){
					itemPhoto.setImageResource(R.drawable.no_pic_vertical);
				}else{
					String url = ((JSONObject) photos.get(0)).getString("url");
					// GIF URLs go through loadImage instead of Glide; the check is by suffix and
					// case covers only "gif" and "GIF".
					if (url.endsWith("gif") || url.endsWith("GIF")){
						loadImage(itemPhoto, url);
					}else{
						Glide.with(context).load(url).into(itemPhoto);
					}					
				}
			}
		    
		}catch(Exception e){		
			
		}
						
		RelativeLayout optOfferBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optOfferBox);
		optOfferBox.setTag(itemObj);
		optOfferBox.setOnClickListener(rootActivityListener);
		TextView optOfferCount = (TextView) itemOptDialogView.findViewById(R.id.optOfferCount);
		optOfferCount.setText(offerCount + context.getResources().getString(R.string.times)); 				
		
		RelativeLayout optCheckBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optCheckBox);
		optCheckBox.setTag(itemObj);
		optCheckBox.setOnClickListener(rootActivityListener);
		TextView optCheckCount = (TextView) itemOptDialogView.findViewById(R.id.optCheckCount);
		optCheckCount.setText(checkCount+ context.getResources().getString(R.string.times)); 		
		
		RelativeLayout optBuyBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optBuyBox);
		optBuyBox.setTag(itemObj);
		optBuyBox.setOnClickListener(rootActivityListener);		
		
		RelativeLayout optPostSimilarBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optPostSimilarBox);
		optPostSimilarBox.setTag(itemObj);
		optPostSimilarBox.setOnClickListener(rootActivityListener);				
		
		RelativeLayout optReportBox = (RelativeLayout) itemOptDialogView.findViewById(R.id.optReportBox);
		optReportBox.setTag(itemObj);
		optReportBox.setOnClickListener(rootActivityListener);
		
		ImageView closePopup = (ImageView)itemOptDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				itemOptDialogView.cancel();								
			}					
		});
		
		// Guarding show keeps a second call from showing a dialog that is already visible; its
		// contents are refreshed either way.
		if (!itemOptDialogView.isShowing()){
			itemOptDialogView.show();
		}
	}
	
	/**
	 * Every call resets the mode to by-price in the UI, but offerType keeps whatever tag was last
	 * clicked.
	 */
	protected void popupItemOfferDialog(final JSONObject itemObj){
		if (itemOfferDialogView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.offer_window, null);
			itemOfferDialogView = new TransparentDialog(context, view);
		}
				
		final FrameLayout priceBoxView = (FrameLayout)itemOfferDialogView.findViewById(R.id.priceBox);
		final LinearLayout percentBoxView = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentBox);
		
		ImageView byPriceIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon);
		byPriceIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.yespicked));					
		ImageView byPercentIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon);
		byPercentIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.nopicked));					
		priceBoxView.setVisibility(View.VISIBLE);
		percentBoxView.setVisibility(View.GONE);					
		
		EditText offerInp = (EditText)itemOfferDialogView.findViewById(R.id.offerInp);
		// price stays the raw "price" string if it is not valid JSON, or null if the key is
		// missing; both still go to getOfferPrice.
		String price = null;
		try{
			price = itemObj.getString("price");
			if (!Utils.isNullOrEmpty(price)){										
				JSONObject priceObj = new JSONObject(price);
				price = priceObj.getString("p");	
				offerInp.setText(price);
		    }
		}catch(Exception e){									
		
		}
		
		LinearLayout byPrice = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPrice);
		byPrice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {						
				// offerType comes from the view's tag, so the byPrice and byPercent layouts must
				// carry String tags or the cast fails.
				offerType = (String) v.getTag();
				
				ImageView byPriceIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.yespicked));					
				ImageView byPercentIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.nopicked));					
				priceBoxView.setVisibility(View.VISIBLE);
				percentBoxView.setVisibility(View.GONE);									
			}					
		});
		
		LinearLayout byPercent = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPercent);
		byPercent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {						
				offerType = (String) v.getTag();
				
				ImageView byPercentIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon);
				byPercentIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.yespicked));					
				ImageView byPriceIcon = (ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon);
				byPriceIcon.setImageDrawable(TabActivityBase.this.getResources().getDrawable(R.drawable.nopicked));					
				percentBoxView.setVisibility(View.VISIBLE);
				priceBoxView.setVisibility(View.GONE);									
			}					
		});
		
		final TextView percentPriceView = (TextView)itemOfferDialogView.findViewById(R.id.percentPrice);
		percentPriceView.setText(this.getResources().getString(R.string.percent_price) + this.getResources().getString(R.string.coma)
				+ this.getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));
		
		final LinearLayout percentListView = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentList);
		int amount = percentListView.getChildCount();
		for (int i = 0; i < amount; i++) {
			// Copied into a final local so each listener can capture it; every row uses the same
			// price.
			final String priceF = price;
			final View percentView = percentListView.getChildAt(i);			
			percentView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {						
					// Each percent row's tag must be a String percentage, which becomes
					// offerPercent for the price calculation.
					offerPercent = (String) v.getTag();
					
					resetPercentList(percentListView, percentView);
					
					resetOfferPrice(priceF, percentPriceView);											
				}					
			});
		}
		
		TextView privateSubmitView = (TextView)itemOfferDialogView.findViewById(R.id.privateSubmitOffer);
		privateSubmitView.setTag(itemObj);
		privateSubmitView.setOnClickListener(rootActivityListener);
		
		TextView publicSubmitView = (TextView)itemOfferDialogView.findViewById(R.id.publicSubmitOffer);
		publicSubmitView.setTag(itemObj);
		publicSubmitView.setOnClickListener(rootActivityListener);
		
		TextView closePopup = (TextView)itemOfferDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (null != itemOfferDialogView)
					itemOfferDialogView.dismiss();
			}					
		});
			
		if (!itemOfferDialogView.isShowing()){
			itemOfferDialogView.show();
		}	
	}
	
	/**
	 * Matches rows by view id, so each child of the percent list needs a distinct id; otherwise
	 * several rows are highlighted.
	 */
	protected void resetPercentList(LinearLayout percentListView, View value){
		int amount = percentListView.getChildCount();
		for (int i = 0; i < amount; i++) {
			View percentView = percentListView.getChildAt(i);
			if (percentView.getId() == value.getId()){
				percentView.setBackgroundResource(R.drawable.selector_black);
			}else{
				percentView.setBackgroundResource(R.drawable.selector_grey);
			}
		}
	}
	
	protected void resetOfferPrice(String price, TextView offerPriceUI){
		//设置百分之几折扣				
		offerPriceUI.setText(this.getResources().getString(R.string.percent_price) + this.getResources().getString(R.string.coma)
				+ this.getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));
	}
}
