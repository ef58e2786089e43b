package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the product review row views built by BizReviewItemAdapter;
 * getCount and getView read items, so nothing shows until addViews runs.
 */
public class BizReviewsAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener activityListener;
	private String[] itemArr;

	/**
	 * Grows by appending; nothing here removes rows.
	 */
	private List<View> items;

	public BizReviewsAdapter(Context context, View.OnClickListener activityListener, String[] itemArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.itemArr = itemArr;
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
		return items.get(position);
	}

	public void addViews() {
		// The constructor array goes through the same path as later pages passed to addViews(arr).
		if (itemArr != null && itemArr.length > 0) {
			addViews(itemArr);
		}
	}

	/**
	 * Appends the rows built from arr to those already held.
	 */
	public void addViews(String[] arr) {
		// Empty or null pages are skipped, so items stays null if every page was empty.
		if (arr == null || arr.length <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		// New rows go after the held ones, so rows keep call order.
		ArrayList<View> views = new BizReviewItemAdapter(context, activityListener, arr).getViews();
		if (views != null) {
			items.addAll(views);
		}
	}
}
