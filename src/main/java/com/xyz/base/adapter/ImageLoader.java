package com.xyz.base.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.ImageUtil;

/**
 * Base of the list adapters that show remote images. Subclasses implement getCount, getItem,
 * getItemId and getView themselves; this class only loads an image url into an ImageView,
 * through the app's AsyncImageLoader the way the activities do, or a gallery photo through Glide.
 */
public abstract class ImageLoader extends BaseAdapter {

	/**
	 * Each adapter instance has its own loader.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadImage(final ImageView imageView, final String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				// Runs once the image has loaded; the corner radius passed is 0.
				Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 0);
				imageView.setImageBitmap(bitmap);
			}
		});
		// A drawable returned at once is shown as it is, without the processing the callback
		// applies.
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * 加载图片，缩放到 zoomWidth x zoomHeight
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param zoomWidth
	 * @param zoomHeight
	 */
	public void loadZoomedImage(final ImageView imageView, final String imageUrl, final int zoomWidth, final int zoomHeight) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				// The bitmap is zoomed first, then passed through getRoundedCornerBitmap. Here too
				// a drawable returned at once skips both steps.
				Bitmap bitmap = ImageUtil.zoomBitmap(ImageUtil.drawableToBitmap(imageDrawable), zoomWidth, zoomHeight);
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, 0);
				imageView.setImageBitmap(bitmap);
			}
		});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * 加载相册大图
	 * 
	 * @param context
	 * @param imageView
	 * @param photoUrl
	 */
	public void parseGalleryPhotoInfo(Context context, ImageView imageView, String photoUrl) {
		// Glide does its own loading and caching for the given context.
		Glide.with(context).load(photoUrl).into(imageView);
	}
}
