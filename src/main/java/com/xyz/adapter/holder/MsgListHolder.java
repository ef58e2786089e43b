package com.xyz.adapter.holder;

import android.widget.TextView;

/**
 * View holder of a notice row: its skip button and the notice id.
 */
public class MsgListHolder {
	/**
	 * itemId is text; it starts null until assigned.
	 */
	public TextView skipMsgBtn;
	public String itemId;
}
