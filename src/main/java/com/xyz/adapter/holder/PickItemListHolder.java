package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a pickable row.
 */
public class PickItemListHolder {
	/**
	 * Holds no pick state itself, only the row view and its object.
	 */
	public LinearLayout itemView;
	public JSONObject itemObj;
}
