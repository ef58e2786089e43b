package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a material row.
 */
public class MaterialListHolder {
	public LinearLayout itemView;
	public JSONObject item;

	/**
	 * Returns the field as is, so null when item is unset.
	 */
	public JSONObject getItem() {
		return item;
	}
}
