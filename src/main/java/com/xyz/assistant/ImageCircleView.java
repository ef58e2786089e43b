package com.xyz.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture in a circle, as for avatars: the picture is drawn as an
 * ImageView draws it, and everything outside the largest circle that fits the view is cleared.
 */
public class ImageCircleView extends ImageView {
	/**
	 * Allocated once and reused on every draw.
	 */
	private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path maskPath = new Path();

	public ImageCircleView(Context context) {
		super(context);
		init();
	}

	public ImageCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// CLEAR erases whatever the path covers, but only inside the layer saved in onDraw.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// With the inverse fill the path covers everything outside the circle, so drawing it
		// clears the corners.
		maskPath.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// A view of zero size has nothing to draw or mask.
		if (width == 0 || height == 0) {
			return;
		}
		// Drawn in a layer of its own, so clearing the corners leaves the views behind visible.
		int layer = canvas.saveLayer(0, 0, width, height, null);
		super.onDraw(canvas);
		// The path is reused, so the previous circle is dropped first.
		maskPath.reset();
		// The radius is half the shorter side. For example, a 200x100 view gets a circle of radius
		// 50 centred at (100, 50).
		maskPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		canvas.drawPath(maskPath, maskPaint);
		canvas.restoreToCount(layer);
	}
}
