package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a two-column product row: the two column views and the item of the row.
 */
public class ColsProductItemListHolder {
	/**
	 * item is the one object of the whole row, not per column.
	 */
	public LinearLayout colItem0View;
	public LinearLayout colItem1View;
	public JSONObject item;
}
