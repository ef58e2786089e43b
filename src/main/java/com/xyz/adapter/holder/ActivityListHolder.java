package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a feed list row: the row view and the item it shows.
 */
public class ActivityListHolder {
	/**
	 * Public fields with no setters; both stay null until assigned.
	 */
	public LinearLayout activityView;
	public JSONObject item;
}
