package com.xyz.adapter.holder;

import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * View holder of an offer row.
 */
public class RowOfferListHolder {
	public RelativeLayout rowOfferView;
	public JSONObject item;

	/**
	 * Returns the field as is; null if item was never set.
	 */
	public JSONObject getItem() {
		return item;
	}
}
