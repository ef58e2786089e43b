package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of an interaction (message) row: the row view, the message id and the message.
 */
public class InteractionListHolder {
	/**
	 * itemId is kept as text next to item; both start null.
	 */
	public LinearLayout itemView;
	public String itemId;
	public JSONObject item;
}
