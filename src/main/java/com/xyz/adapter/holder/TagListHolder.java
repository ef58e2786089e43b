package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a tag cell.
 */
public class TagListHolder {
	/**
	 * Both start null; set them before reading the cell's object.
	 */
	public LinearLayout itemView;
	public JSONObject itemObj;
}
