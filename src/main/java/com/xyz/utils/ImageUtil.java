package com.xyz.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap helpers for the image loaders: reading a picture from a url, turning drawables into
 * bitmaps, scaling and rounding corners.
 */
public class ImageUtil {

	/**
	 * Reads a picture from a url; the result is a BitmapDrawable.
	 *
	 * @throws IOException when the picture cannot be read or is not a picture
	 */
	public static Drawable loadImageFromUrl(String imageUrl) throws IOException {
		// The cast holds for http and https urls; another scheme yields another connection class
		// and the cast throws.
		HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
		// 10 s to connect and 20 s between reads; going over either throws SocketTimeoutException,
		// an IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		InputStream in = conn.getInputStream();
		try {
			Drawable drawable = Drawable.createFromStream(in, "src");
			// Undecodable data comes back as null and is turned into an IOException, so callers
			// have one failure path.
			if (drawable == null) {
				throw new IOException("not a picture: " + imageUrl);
			}
			return drawable;
		} finally {
			// Runs on both the return and the throw, so the stream and connection are always
			// released.
			in.close();
			conn.disconnect();
		}
	}

	/**
	 * Draws a drawable into a new bitmap of its intrinsic size; a BitmapDrawable gives its own
	 * bitmap. Drawables without a size are drawn at 1 x 1.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			// The drawable's own bitmap is returned, not a copy, so recycling the result empties
			// the drawable too.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no size report -1; createBitmap rejects sizes below 1.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		// Only an opaque drawable gets RGB_565, half the memory; anything with alpha keeps
		// ARGB_8888.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		// The drawable keeps the bounds it had, since it may be shown somewhere else too.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		return bitmap;
	}

	/**
	 * A copy of the bitmap with its corners rounded by roundPx pixels; 0 gives square corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		// ARGB_8888 so the cut-off corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// The colour only serves as the mask, so any opaque colour works.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// Keeps the bitmap only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The bitmap scaled to width x height; the aspect ratio is not kept.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Float division: 200 x 100 scaled to 100 x 100 gives 0.5 across and 1.0 down.
		float scaleWidth = ((float) width / w);
		float scaleHeight = ((float) height / h);
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
}
