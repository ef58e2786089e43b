package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * View holder of a bindable shop row.
 */
public class BindBizItemListHolder {
	/**
	 * Single public field; it is null until code assigns it.
	 */
	public LinearLayout bindItemView;
}
