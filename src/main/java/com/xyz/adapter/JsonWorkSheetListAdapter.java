package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds the work sheet row views built by JsonWorkSheetListItemAdapter;
 * getCount and getView read items, so nothing shows until addViews runs.
 */
public class JsonWorkSheetListAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener activityListener;
	private JSONArray itemArr;
	private boolean editable;

	/**
	 * Null until the first non-empty addViews.
	 */
	private List<View> items;

	public JsonWorkSheetListAdapter(Context context, View.OnClickListener activityListener, JSONArray itemArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.itemArr = itemArr;
		this.editable = editable;
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the prebuilt view and ignores convertView; rows are never recycled.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// getCount is 0 while items is null, so a list calls this after rows exist.
		return items.get(position);
	}

	public void addViews() {
		if (itemArr == null || itemArr.length() <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		// Each call appends a full new set of rows built from the same itemArr.
		ArrayList<View> views = new JsonWorkSheetListItemAdapter(context, activityListener, itemArr, editable).getViews();
		if (views != null) {
			items.addAll(views);
		}
	}

	/**
	 * Null when no rows have been built.
	 */
	public List<View> getItems() {
		return items;
	}
}
