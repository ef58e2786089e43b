package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * View holder of a bindable product row.
 */
public class BindProductItemListHolder {
	/**
	 * Same field name and type as BindBizItemListHolder, for a product row.
	 */
	public LinearLayout bindItemView;
}
