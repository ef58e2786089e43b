package com.xyz.adapter.holder;

import android.widget.RelativeLayout;

/**
 * View holder of a shop row.
 */
public class RowsBizItemListHolder {
	/**
	 * A RelativeLayout, not a LinearLayout as in the other shop holders.
	 */
	public RelativeLayout bizItemView;
}
