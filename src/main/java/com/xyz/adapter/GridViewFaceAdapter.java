/*
 * Supplies a GridView with one ImageView per face drawable, 105 cells in all, each tagged with the
 * bracketed code it inserts into a message. getView builds a cell only when no recycled view is
 * passed in, then sets its image and tag on every call, so a reused cell never keeps the face of
 * its previous position.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.xyz.together.R;

/**
 * Grid of the face (emoji) images a message can insert. Each cell is tagged with the face code
 * written into the text, "[code]"; getItemId gives the cell's drawable id. The codes skip 65 and
 * 101, which is why the message lists shift a code back to its index (66..100 by one, 102 and up
 * by two) before they look it up in getImageIds().
 */
public class GridViewFaceAdapter extends BaseAdapter {

	/**
	 * Indexed by grid position: cell n shows entry n and getItemId returns that entry's resource
	 * id, so this order must stay in step with the code mapping in getView.
	 */
	private static final int[] FACE_IMAGE_IDS = new int[] {
			R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004,
			R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009,
			R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014,
			R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019,
			R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024,
			R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029,
			R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034,
			R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039,
			R.drawable.f040, R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044,
			R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048, R.drawable.f049,
			R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054,
			R.drawable.f055, R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059,
			R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063, R.drawable.f064,
			R.drawable.f065, R.drawable.f066, R.drawable.f067, R.drawable.f068, R.drawable.f069,
			R.drawable.f070, R.drawable.f071, R.drawable.f072, R.drawable.f073, R.drawable.f074,
			R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079,
			R.drawable.f080, R.drawable.f081, R.drawable.f082, R.drawable.f083, R.drawable.f084,
			R.drawable.f085, R.drawable.f086, R.drawable.f087, R.drawable.f088, R.drawable.f089,
			R.drawable.f090, R.drawable.f091, R.drawable.f092, R.drawable.f093, R.drawable.f094,
			R.drawable.f095, R.drawable.f096, R.drawable.f097, R.drawable.f098, R.drawable.f099,
			R.drawable.f100, R.drawable.f101, R.drawable.f102, R.drawable.f103, R.drawable.f104
	};

	/** Face cell size, in dp */
	private static final int FACE_SIZE = 32;

	/**
	 * Used only to reach the display metrics and to construct cell views.
	 */
	private Context context;

	public GridViewFaceAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Returns the array itself rather than a copy, so writing into the result changes what the
	 * grid shows.
	 */
	public int[] getImageIds() {
		return FACE_IMAGE_IDS;
	}

	@Override
	public int getCount() {
		return FACE_IMAGE_IDS.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Gives the drawable resource id of the cell rather than its position, widened to long.
		return FACE_IMAGE_IDS[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because every view this adapter returns is an ImageView created below.
		ImageView faceView = (ImageView) convertView;
		if (faceView == null) {
			// Converts dp to pixels with the screen density, truncating; at density 2.0 a cell is
			// 64 by 64 px.
			int size = (int) (FACE_SIZE * context.getResources().getDisplayMetrics().density);
			faceView = new ImageView(context);
			faceView.setAdjustViewBounds(true);
			faceView.setLayoutParams(new GridView.LayoutParams(size, size));
		}
		// Set on every call, since a recycled cell still shows the face of the position it last
		// held.
		faceView.setImageResource(FACE_IMAGE_IDS[position]);

		// Positions 0..64 keep their number, 65..99 add one (65 gives 66) and 100 and up add two
		// (100 gives 102, 104 gives 106); the >= 100 test must come first, or those positions
		// would only add one.
		int code = position;
		if (position >= 100) {
			code = position + 2;
		} else if (position >= 65) {
			code = position + 1;
		}
		// For example, position 70 is tagged "[71]".
		faceView.setTag("[" + code + "]");
		return faceView;
	}
}
