package com.xyz.adapter.holder;

import android.widget.ImageView;

import org.json.JSONObject;

/**
 * View holder of a grid photo cell.
 */
public class GridListHolder {
	/**
	 * The image and its JSON object travel together; both start null.
	 */
	public ImageView itemView;
	public JSONObject itemObj;
}
