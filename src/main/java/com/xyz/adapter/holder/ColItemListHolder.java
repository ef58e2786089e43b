package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * View holder of a two-column row.
 */
public class ColItemListHolder {
	/**
	 * One view per column; either stays null if not assigned.
	 */
	public LinearLayout colItem0View;
	public LinearLayout colItem1View;
}
