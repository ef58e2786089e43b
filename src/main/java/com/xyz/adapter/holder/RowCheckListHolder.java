package com.xyz.adapter.holder;

import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * View holder of a product check row.
 */
public class RowCheckListHolder {
	public RelativeLayout rowCheckView;
	public JSONObject item;

	/**
	 * Returns the field as is; null if item was never set.
	 */
	public JSONObject getItem() {
		return item;
	}
}
