package com.xyz.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures in the background, from a url or from a local file path, and keeps them in a
 * memory cache by address. A cached picture is returned at once; otherwise loadDrawable returns
 * null and the picture comes later through the callback.
 */
public class AsyncImageLoader {
	/**
	 * Soft references, so the cached pictures give way when memory runs short.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Static, so all loaders share it: at most three pictures load at once, and the rest wait in
	 * the pool's queue.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);

	/**
	 * @param imageUrl      an http(s) url or a local file path
	 * @param imageCallback told when the picture has been read; not told when it cannot be read.
	 *                      It runs on the calling thread when that thread has a Looper (such as
	 *                      the main thread), otherwise on the loading thread.
	 * @return the cached picture, or null when it is being loaded
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference != null) {
				Drawable drawable = softReference.get();
				if (drawable != null) {
					return drawable;
				}
			}
		}
		// Taken here, on the calling thread; inside the task myLooper would give the pool
		// thread's, which has none.
		Looper looper = Looper.myLooper();
		final Handler handler = looper == null ? null : new Handler(looper);
		// Two calls for one address before the first load ends start two loads; the later one
		// overwrites the cache entry.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = loadImage(imageUrl);
				// A failed read is not cached, so the next call for that address tries again.
				if (drawable == null) {
					return;
				}
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				if (handler == null) {
					imageCallback.imageLoaded(drawable);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageCallback.imageLoaded(drawable);
						}
					});
				}
			}
		});
		return null;
	}

	private static Drawable loadImage(String imageUrl) {
		if (imageUrl == null || imageUrl.length() == 0) {
			return null;
		}
		try {
			if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
				return ImageUtil.loadImageFromUrl(imageUrl);
			}
			return Drawable.createFromPath(imageUrl);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable);
	}
}
