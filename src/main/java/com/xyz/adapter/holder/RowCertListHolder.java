package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * View holder of a certification row.
 */
public class RowCertListHolder {
	/**
	 * Both fields start null until assigned; nothing here checks them.
	 */
	public LinearLayout rowCertView;
	public JSONObject item;
}
