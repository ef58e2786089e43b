// Stand-in for the Baidu map SDK's MapView: a plain View with no map tiles, drawing the markers it is given.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	// There are no zoom controls to show.
	public void showZoomControls(boolean show) {
	}

	/**
	 * Empty here; the real MapView runs and frees its map with these.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	// Each marker's icon is centred on its point, longitude -180..180 across and latitude 90..-90 down.
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (MarkerOptions marker : map.markers) {
			if (marker.position == null || marker.icon == null) {
				continue;
			}
			Bitmap icon = BitmapFactory.decodeResource(getResources(), marker.icon.resId);
			if (icon == null) {
				continue;
			}
			float x = (float) ((marker.position.longitude + 180) / 360 * getWidth());
			float y = (float) ((90 - marker.position.latitude) / 180 * getHeight());
			canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
		}
	}
}
