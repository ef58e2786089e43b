package com.xyz.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

/**
 * Gives a TextView the pictures named by url in its text, each drawn one text line high (the size
 * given). getDrawable returns a placeholder at once, since the text is built before the picture
 * arrives; when it has been loaded the picture is put in the placeholder and the TextView is laid
 * out again.
 */
public class URLImageParser implements Html.ImageGetter {
	private TextView container;
	private Context context;
	private int size;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * @param container the TextView that shows the text
	 * @param size      height of the pictures, in pixels
	 */
	public URLImageParser(TextView container, Context context, int size) {
		this.container = container;
		this.context = context;
		this.size = size;
	}

	@Override
	public Drawable getDrawable(String source) {
		final URLDrawable urlDrawable = new URLDrawable();
		// Starts size x size, so the line makes room before the picture arrives.
		urlDrawable.setBounds(0, 0, size, size);
		Drawable cached = asyncImageLoader.loadDrawable(source, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				urlDrawable.setDrawable(imageDrawable);
				// Setting the same text again lays it out with the picture's new width.
				container.setText(container.getText());
			}
		});
		if (cached != null) {
			// A cached picture is set at once, before the text is shown, so no second layout is
			// needed.
			urlDrawable.setDrawable(cached);
		}
		return urlDrawable;
	}

	/**
	 * The placeholder: empty until the picture is set, then the picture scaled to the given height,
	 * keeping its aspect ratio. Example: a 60 x 30 picture at size 40 is drawn 80 x 40.
	 */
	private class URLDrawable extends BitmapDrawable {
		private Drawable drawable;

		URLDrawable() {
			// The base bitmap is null; draw is overridden, so only the set picture is ever drawn.
			super(context.getResources(), (android.graphics.Bitmap) null);
		}

		void setDrawable(Drawable d) {
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			// Integer division: 50 x 30 at size 40 gives 2000 / 30 = 66. With no intrinsic size
			// the picture is drawn square.
			int width = (w > 0 && h > 0) ? size * w / h : size;
			// A fresh copy, since the cached picture may be drawn elsewhere with other bounds.
			Drawable copy = new BitmapDrawable(context.getResources(), ImageUtil.drawableToBitmap(d));
			copy.setBounds(0, 0, width, size);
			drawable = copy;
			// The placeholder's own bounds follow, since the span measures them and not the
			// copy's.
			setBounds(0, 0, width, size);
		}

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}
}
