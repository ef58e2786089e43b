package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * View holder of a taste row.
 */
public class RowTasteListHolder {
	/**
	 * Holds an id but no JSON object, unlike most holders here.
	 */
	public LinearLayout itemView;
	public String itemId;
}
