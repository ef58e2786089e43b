package com.xyz.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from local files for the photo grids. Bitmaps are decoded on a small thread pool,
 * sampled down to the size of the cell that shows them, and kept in a memory cache by path.
 */
public class NativeImageLoader {
	/**
	 * Made at class load: one cache and one pool for the process.
	 */
	private static NativeImageLoader mInstance = new NativeImageLoader();

	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * One thread, so pictures decode one at a time, in request order.
	 */
	private ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private NativeImageLoader() {
		// A quarter of the memory the app may use, counted in kilobytes.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Example: a 256 MB limit is 262144 KB, giving a 65536 KB cache.
		final int cacheSize = maxMemory / 4;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In KB, the unit of cacheSize. A 500 x 375 ARGB_8888 bitmap is 2000 x 375 / 1024
				// = 732 KB; one under 1 KB counts 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static NativeImageLoader getInstance() {
		return mInstance;
	}

	/**
	 * Returns the bitmap at once when it is cached; otherwise returns null, decodes the file in the
	 * background and hands the bitmap (null if the file cannot be decoded) to the callback on the
	 * main thread.
	 *
	 * @param path  full path of the picture
	 * @param mPoint the width and height to decode for; 0 x 0 decodes the full picture
	 */
	public Bitmap loadNativeImage(final String path, final Point mPoint, final NativeImageCallBack mCallBack) {
		// A null path never hits the cache.
		Bitmap bitmap = getBitmapFromMemCache(path);
		if (bitmap == null) {
			// The size is read now, since the point is shared and changes as cells are measured.
			final int width = mPoint == null ? 0 : mPoint.x;
			final int height = mPoint == null ? 0 : mPoint.y;
			// Each call that misses the cache queues its own decode; nothing merges calls for the
			// same path.
			mImageThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap mBitmap = decodeThumbBitmapForFile(path, width, height);
					// A failed decode is not cached, so a later call tries the file again.
					if (mBitmap != null) {
						addBitmapToMemoryCache(path, mBitmap);
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Called with null too, so the callback may not be null on a cache
							// miss.
							mCallBack.onImageLoader(mBitmap, path);
						}
					});
				}
			});
		}
		return bitmap;
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The key is the path alone: the first bitmap cached for a path stays, whatever size later
		// calls decode for.
		if (getBitmapFromMemCache(key) == null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the picture's size first.
		options.inJustDecodeBounds = true;
		// Returns null here and only fills outWidth and outHeight; an unreadable file leaves them
		// 0, which keeps the scale at 1.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeScale(options, viewWidth, viewHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The largest power of two that keeps the decoded picture at least as big as the view on both
	 * sides. Example: a 4000 x 3000 picture for a 300 x 300 cell is decoded at 1/8, 500 x 375.
	 */
	private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight) {
		int inSampleSize = 1;
		if (viewWidth <= 0 || viewHeight <= 0) {
			return inSampleSize;
		}
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		// Doubles only while both sides stay at least the view's size after halving.
		while (bitmapWidth / (inSampleSize * 2) >= viewWidth && bitmapHeight / (inSampleSize * 2) >= viewHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Told on the main thread when a picture has been decoded.
	 */
	public interface NativeImageCallBack {
		public void onImageLoader(Bitmap bitmap, String path);
	}
}
