package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a tweet row.
 */
public class RowTweetListHolder {
	/**
	 * itemView and rowTweetView are separate fields, both null at first.
	 */
	public LinearLayout itemView;
	public LinearLayout rowTweetView;
	public String itemId;
	public JSONObject item;
}
