package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * View holder of a two-column shop row.
 */
public class ColsBizItemListHolder {
	/**
	 * Same fields as ColItemListHolder; either column view may stay null.
	 */
	public LinearLayout colItem0View;
	public LinearLayout colItem1View;
}
