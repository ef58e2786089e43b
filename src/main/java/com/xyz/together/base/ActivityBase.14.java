package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.xyz.app.constant.LesConst;
import com.xyz.together.R;
import com.xyz.utils.ImageUtil;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ActivityBase extends Activity {
	/**
	 * These are static, so the values are shared across all activity instances.
	 */
	protected static String itemId = "";
	protected static String title = "";
	protected String reviewType;
	/**
	 * This keeps a reference to the enclosing activity for the inner classes.
	 */
	private final Context context = this;
	protected Handler msgHandler;
	boolean isFirstLoad = false;

	private Handler addCheckReviewRespHandler;

	protected class URLDrawable extends BitmapDrawable {
		protected Drawable drawable;
		protected boolean loaded = false;

		@SuppressWarnings("deprecation")
		public URLDrawable(Context context) {
			this.setBounds(getDefaultImageBounds(context));
			Resources resources = context.getResources();
			drawable = resources.getDrawable(R.drawable.ic_launcher);
			drawable.setBounds(getDefaultImageBounds(context));
		}

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}

		public Rect getDefaultImageBounds(Context context) {
			@SuppressWarnings("deprecation")
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			// Default image box is the full display width with a 4:3 height. Example: a 1080 px
			// wide display gives 1080x810.
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		public Drawable getDrawable() {
			return drawable;
		}

		public boolean isLoaded() {
			return loaded;
		}
	}

	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		@Override
		public Drawable getDrawable(String source) {
			// The placeholder is returned at once because Html.fromHtml needs a drawable
			// synchronously; the real image is swapped in later by the async task.
			URLDrawable urlDrawable = new URLDrawable(context);
			ImageGetterAsyncTask imageGetterAsyncTask = new ImageGetterAsyncTask(
					urlDrawable);
			imageGetterAsyncTask.execute(source);
			return urlDrawable;
		}

		public Rect getDefaultImageBounds(Context context) {
			@SuppressWarnings("deprecation")
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			URLDrawable urlDrawable;

			public ImageGetterAsyncTask(URLDrawable drawable) {
				this.urlDrawable = drawable;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				// Only on success is the placeholder's inner drawable replaced; requestLayout
				// makes the TextView measure and draw again with the new image.
				if (result != null) {
					urlDrawable.drawable = result;
					urlDrawable.loaded = true;
					URLImageGetter.this.textView.requestLayout();
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			public Drawable fetchDrawable(String url) {
				Drawable drawable = null;
				try {
					URL urlobj = new URL(url);
					Drawable d = Drawable.createFromResourceStream(
							URLImageGetter.this.context.getResources(),
							null, urlobj.openStream(), "", null);
					Bitmap bitmap = ImageUtil.drawableToBitmap(d);
					ActivityBase.this.maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}
				Rect imageBounds = getDefaultImageBounds(URLImageGetter.this.context);
				int width = imageBounds.width();
				int height = imageBounds.height();
				// Scale factor is the larger of the two overshoots so both sides fit the default
				// box. Example: a 2160x1080 image in a 1080x810 box gives ratios 2.0 and 1.33, so
				// ratio 2.0 and bounds 1080x540.
				double widthRatio = (double) drawable.getIntrinsicWidth()
						/ (double) width;
				double heightRatio = (double) drawable.getIntrinsicHeight()
						/ (double) height;
				double ratio = widthRatio > heightRatio ? widthRatio
						: heightRatio;
				// Ratio is clamped at 1 so images smaller than the box are never enlarged; they
				// keep their intrinsic size.
				if (ratio < 1)
					ratio = 1;
				drawable.setBounds(0, 0,
						(int) ((double) drawable.getIntrinsicWidth() / ratio),
						(int) ((double) drawable.getIntrinsicHeight() / ratio));
				return drawable;
			}
		}
	}

	protected class ShareToImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;
		private String itemId;
		private String title;

		public ShareToImageGetter(Context context, TextView textView,
				String itemId, String title) {
			this.context = context;
			this.textView = textView;
			this.itemId = itemId;
			this.title = title;
		}

		@Override
		public Drawable getDrawable(String source) {
			ImageGetterAsyncTask imageGetterAsyncTask = new ImageGetterAsyncTask();
			imageGetterAsyncTask.execute(source);
			// Returns null, so the HTML shows no inline image; the fetched drawable is only used
			// for sharing once loading completes.
			return null;
		}

		public Rect getDefaultImageBounds(Context context) {
			@SuppressWarnings("deprecation")
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					// Sharing happens only when the image loaded; on a failed fetch nothing is
					// shared.
					shareTo(itemId, title, result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			public Drawable fetchDrawable(String url) {
				Drawable drawable = null;
				try {
					URL urlobj = new URL(url);
					Drawable d = Drawable.createFromResourceStream(
							ShareToImageGetter.this.context.getResources(),
							null, urlobj.openStream(), "", null);
					Bitmap bitmap = ImageUtil.drawableToBitmap(d);
					ActivityBase.this.maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}
				Rect imageBounds = getDefaultImageBounds(ShareToImageGetter.this.context);
				int width = imageBounds.width();
				int height = imageBounds.height();
				double widthRatio = (double) drawable.getIntrinsicWidth()
						/ (double) width;
				double heightRatio = (double) drawable.getIntrinsicHeight()
						/ (double) height;
				double ratio = widthRatio > heightRatio ? widthRatio
						: heightRatio;
				if (ratio < 1)
					ratio = 1;
				drawable.setBounds(0, 0,
						(int) ((double) drawable.getIntrinsicWidth() / ratio),
						(int) ((double) drawable.getIntrinsicHeight() / ratio));
				return drawable;
			}
		}
	}

	/**
	 * 下载模块
	 */
	public class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, final String userAgent,
				final String contentDisposition, final String mimetype,
				final long contentLength) {
			// Downloads are handed to an external ACTION_VIEW intent instead of being saved by the
			// WebView.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			view.loadUrl(url, extraHeaders);
			return true;
		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		/**
		 * 网页加载
		 */
		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			// The video icon is hidden only once the page reports full progress; the lookup goes
			// two parents up and is wrapped because that layout shape is not guaranteed.
			if (newProgress == 100) {
				try {
					((FrameLayout) view.getParent().getParent())
							.findViewById(R.id.videoIconBox).setVisibility(
									View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// WebView progress runs 0..100 while the window progress scale runs to 10000, so it is
			// multiplied by 100.
			ActivityBase.this.setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}

	public class TransparentDialog extends Dialog {

		public TransparentDialog(final Context context, final View view) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(view);
			Window window = this.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams wl = window.getAttributes();
			// Dialog is pinned to the bottom-left edge and stretched to the full screen width in
			// pixels.
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			wl.y = 0;
			wl.width = getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(wl);
		}
	}

	public class FullScreenDialog extends Dialog {
		public FullScreenDialog(final Context context, final View view) {
			// The layout params built below are used only for their width and height, which
			// setParams fills from display metrics.
			super(context, R.style.mydialog);
			setContentView(view);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.y = 0;
			layoutParams.x = 0;
			setParams(layoutParams);
			View decorView = getWindow().getDecorView();
			decorView.setBackgroundResource(android.R.color.transparent);
		}

		private void setParams(final ViewGroup.LayoutParams params) {
			DisplayMetrics dm = new DisplayMetrics();
			@SuppressWarnings("deprecation")
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);

			Rect rect = new Rect();
			View view = getWindow().getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			// Height is the screen height minus the top of the visible frame, so the dialog sits
			// below the status bar.
			params.height = dm.heightPixels - rect.top;
			params.width = dm.widthPixels;
		}
	}

	class AddCheckReviewThread extends Thread {
		private String checkId = null;
		private String reviewType = null;
		private String review = null;

		public void setCheckId(String checkId) {
			this.checkId = checkId;
		}

		public void setReviewType(String reviewType) {
			this.reviewType = reviewType;
		}

		public void setReview(String review) {
			this.review = review;
		}

		@Override
		public void run() {
			// Unset fields are sent as null values under their keys.
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("check_id", this.checkId);
			pairs.put("note", this.review);
			pairs.put("review_type", this.reviewType);
			Message msg = new Message();
			addCheckReviewData(msg, pairs);
			// The result is posted back through a Handler, so UI work happens on the handler's
			// thread and not on this worker thread. The handler must be set before the thread
			// starts.
			addCheckReviewRespHandler.sendMessage(msg);
		}
	}

	class TheWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			// Every branch adds the same Referer; isFirstLoad only records that a first navigation
			// has been handled.
			if (url.contains("wx.tenpay.com")) {
				extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			} else {
				if (!isFirstLoad) {
					extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
					isFirstLoad = true;
				} else {
					extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
				}
			}
			// Returning true means doSchemeJump alone decides how the URL is loaded.
			doSchemeJump(url, extraHeaders);
			return true;
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);

		}

		@Override
		public void onReceivedSslError(final WebView view,
				final SslErrorHandler handler, final SslError error) {
			// the default handling cancels the load on a certificate error
			super.onReceivedSslError(view, handler, error);
		}
	}

	public static class MessageHandler extends Handler {

		protected MessageHandler() {
		}

		@Override
		public void handleMessage(final Message msg) {
		}
	}

	class MessageThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullMsgData(msg);
			// msgHandler must be assigned before this thread starts, or the send fails.
			msgHandler.sendMessage(msg);
		}
	}
}
