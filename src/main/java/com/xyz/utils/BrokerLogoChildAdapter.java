package com.xyz.utils;

import android.content.Context;
import android.widget.GridView;

import com.xyz.adapter.LogoChildAdapter;

import java.util.List;

/**
 * Grid for picking the broker logo from one folder: the logo picker of groups and circles, one
 * picture at most.
 */
public class BrokerLogoChildAdapter extends LogoChildAdapter {
	public BrokerLogoChildAdapter(Context context, List<String> list, GridView mGridView) {
		super(context, list, mGridView);
	}
}
