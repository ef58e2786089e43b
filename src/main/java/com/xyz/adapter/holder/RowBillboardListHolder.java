package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a billboard row.
 */
public class RowBillboardListHolder {
	/**
	 * itemId is held apart from itemObj; both start null.
	 */
	public LinearLayout itemView;
	public String itemId;
	public JSONObject itemObj;
}
