/*
 * Shows top search keywords as single-line centered text cells, reading the "keyword" value of
 * each map in the given list. getView creates a cell only when none is recycled and sets its text
 * on every call.
 */
package com.xyz.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Grid of the top search keywords, built from maps with keys id and keyword; each cell shows the
 * keyword.
 */
public class TopSearchesAdapter extends BaseAdapter {

	/** Cell padding, in dp */
	private static final int PADDING = 8;

	private Context context;
	/**
	 * Kept by reference; getCount treats null as an empty list.
	 */
	private List<Map<String, Object>> listitem;

	public TopSearchesAdapter(Context context, List<Map<String, Object>> listitem) {
		this.context = context;
		this.listitem = listitem;
	}

	@Override
	public int getCount() {
		return listitem == null ? 0 : listitem.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole map of the row, not just its keyword.
		return listitem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only returns TextViews made below.
		TextView keywordView = (TextView) convertView;
		if (keywordView == null) {
			// dp to pixels, truncated: at density 1.5 the padding is 12 px on each side.
			int padding = (int) (PADDING * context.getResources().getDisplayMetrics().density);
			keywordView = new TextView(context);
			keywordView.setGravity(Gravity.CENTER);
			keywordView.setSingleLine(true);
			keywordView.setEllipsize(TextUtils.TruncateAt.END);
			keywordView.setPadding(padding, padding, padding, padding);
		}
		// String concatenation turns a missing keyword into the text "null" rather than failing.
		keywordView.setText("" + listitem.get(position).get("keyword"));
		return keywordView;
	}
}
