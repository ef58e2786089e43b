package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a row that shows one JSON object.
 */
public class ObjectHolder {
	/**
	 * Same fields as ItemHolder; both start null until assigned.
	 */
	public LinearLayout itemView;
	public JSONObject itemObj;
}
