package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a product row.
 */
public class ProductItemListHolder {
	/**
	 * pos defaults to 0, the same as the first row's position.
	 */
	public int pos;
	public LinearLayout itemBoxView;
	public LinearLayout favsBoxView;
	public JSONObject item;
}
