package com.xyz.utils;

import android.content.Context;
import android.content.Intent;

import com.xyz.together.PhotoActivity;

/**
 * The object a detail page's WebView offers its script as "imagelistener": the script set on the
 * page's pictures calls openImage with the tapped picture's address, and the picture opens full
 * screen in PhotoActivity.
 */
public class JavascriptInterface {
	private Context context;

	/**
	 * @param itemId the item the page shows
	 * @param detail the page's html; the picture to open comes from the script, so neither is
	 *               read here
	 */
	public JavascriptInterface(Context context, String itemId, String detail) {
		this.context = context;
	}

	/**
	 * Without this annotation the page's script cannot call the method on API 17 and later.
	 */
	@android.webkit.JavascriptInterface
	public void openImage(String img) {
		Intent intent = new Intent(context, PhotoActivity.class);
		// The opened activity has to read the address under this same key.
		intent.putExtra("photo_url", img);
		// No new-task flag is set, so the context has to be an Activity.
		context.startActivity(intent);
	}
}
