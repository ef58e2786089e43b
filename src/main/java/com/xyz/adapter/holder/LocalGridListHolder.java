package com.xyz.adapter.holder;

import android.widget.ImageView;

/**
 * View holder of a local photo grid cell; itemObj is the cell position as text.
 */
public class LocalGridListHolder {
	public ImageView itemView;
	/**
	 * itemObj is a String here, not a JSON object as elsewhere.
	 */
	public String itemObj;
}
