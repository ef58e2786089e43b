package com.xyz.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView for a gallery picture: the picture is fitted into the view, two fingers zoom it in
 * (up to MAX_SCALE times the fitted size) and out again, and one finger slides a zoomed picture
 * around. While the picture is at its fitted size the touches are left to the parent, so a
 * gallery can still be swiped.
 */
public class ZoomableSlideImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private Matrix matrix = new Matrix();
	private float[] values = new float[9];
	/**
	 * The scale at which the whole picture fits the view.
	 */
	private float fitScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;
	private int lastPointerCount;

	public ZoomableSlideImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableSlideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomableSlideImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Only the MATRIX scale type makes setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// Kept between the fitted size and MAX_SCALE times it.
				float target = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_SCALE));
				// The factor is recomputed so the scale lands exactly on the clamped target. For
				// example, scale 2, fitScale 1 and gesture factor 3 give target min(6, 4) = 4 and
				// factor 2.
				factor = target / scale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// The picture is re-centred before the matrix is applied, so zooming out leaves no
				// gap at a side.
				keepInView();
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the picture to fit the view and centres it.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// Called from the super constructor too, before the matrix exists.
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		// Example: a 1080x1920 view and a 2160x1080 picture give min(0.5, 1.78) = 0.5. The picture
		// becomes 1080x540, and the y offset is (1920 - 540) / 2 = 690.
		fitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private float getScale() {
		matrix.getValues(values);
		// The matrix only ever gets equal x and y scales plus translations, so MSCALE_X stands for
		// both.
		return values[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		// The 1% margin keeps float rounding, after zooming back to fitScale, from counting as
		// zoomed.
		return getScale() > fitScale * 1.01f;
	}

	/**
	 * A picture wider (or taller) than the view may not leave a gap at its sides; a narrower one is
	 * centred.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);

		// The focus of all fingers, so lifting one finger does not make the picture jump.
		int count = event.getPointerCount();
		// ACTION_POINTER_UP still reports the lifting finger, so it is left out of the average.
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0;
		float y = 0;
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (i == skip) {
				continue;
			}
			x += event.getX(i);
			y += event.getY(i);
			n++;
		}
		if (n > 0) {
			x /= n;
			y /= n;
		}
		// When the finger count changes, the focus is reset instead of being taken as a move.
		if (n != lastPointerCount) {
			lastX = x;
			lastY = y;
			lastPointerCount = n;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// At fitted size nothing slides. During a pinch the scale listener moves the picture.
			if (isZoomed() && !scaleDetector.isInProgress()) {
				matrix.postTranslate(x - lastX, y - lastY);
				keepInView();
				setImageMatrix(matrix);
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastPointerCount = 0;
			break;
		default:
			break;
		}

		// Two fingers or a zoomed picture keep the touches here; otherwise the parent may take them.
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(count > 1 || isZoomed());
		}
		// The view always claims the gesture, so it keeps receiving the moves that follow.
		return true;
	}
}
