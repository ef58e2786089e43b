/*
 * Opens MapActivity straight from an intent carrying item_id 7, draws its map view into a bitmap
 * with real pixels (NATIVE graphics mode), checks the marker's pixel, then presses back.
 */
package com.xyz.together;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map screen, which no screen opens, opened by its intent, shows its marker (lat
 * 30.67, lng 117.48) on the map stand-in, and back closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@Test
	public void mapShowsItsMarkerAndBackClosesIt() {
		MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("item_id", "7")).setup().get();
		View mapView = map.findViewById(R.id.bmapView);
		// At 360 by 180 pixels one pixel spans one degree, which is what makes the marker land on
		// the pixel worked out below.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 360, 180);
		Bitmap drawn = Bitmap.createBitmap(360, 180, Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(drawn));
		// (117.48 + 180) / 360 * 360 and (90 - 30.67) / 180 * 180
		assertNotEquals(0, drawn.getPixel(297, 59));
		// A pixel far from the marker must stay transparent (0), so the view does not paint
		// everywhere.
		assertEquals(0, drawn.getPixel(60, 150));

		map.findViewById(R.id.backBtn).performClick();
		assertTrue(map.isFinishing());
	}
}
