package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * View holder of a system message row.
 */
public class SysMsgListHolder {
	/**
	 * Only the row view; the message data is not held here.
	 */
	public LinearLayout itemView;
}
