package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * View holder of a transaction record row.
 */
public class TransactionRecordListHolder {
	/**
	 * Only the row view; no record object is kept.
	 */
	public LinearLayout itemView;
}
