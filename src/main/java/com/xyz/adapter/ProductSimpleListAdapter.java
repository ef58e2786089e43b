package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds prebuilt row views rather than binding data on demand; the list stays null until the first
 * non-empty addViews call, so getCount returns 0 before then.
 */
public class ProductSimpleListAdapter extends ImageLoader {

	private List<View> items;

	private Context context;
	private OnClickListener activityListener;
	private String[] resultArr;

	/**
	 * Init
	 * 
	 * @param context
	 * @param activityListener
	 * @param resultArr
	 */
	public ProductSimpleListAdapter(Context context, OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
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
	 * Return the prebuilt view at the specified position
	 * 
	 * @param position Position of the item whose view we want
	 * @param convertView Ignored
	 * @param parent Ignored
	 * @return Returns the stored view at the specified position
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		// The recycled convertView is ignored, so every position returns the same stored view
		// instance; items must be non-null here or this throws.
		convertView = items.get(position);
		return convertView;

	}

	/**
	 * Get the title text of the view at the given position
	 * 
	 * @param position
	 */
	public String getViewTitle(int position) {
		String title = "";
		// The cast assumes every stored row's root is a FrameLayout; a row of another root type
		// throws ClassCastException.
		FrameLayout convertView = (FrameLayout) items.get(position);
		if (convertView != null) {
			TextView itemTitle = (TextView) convertView.findViewById(R.id.itemTitle);
			title = itemTitle.getText().toString();
		}
		return title;
	}

	public String getViewId(int position) {
		String v = "";
		View convertView = items.get(position);
		if (convertView != null) {
			// The tag is the item id set when the row was built; a row without a tag throws here.
			v = convertView.getTag().toString();
		}
		return v;
	}

	/**
	 * Remove View
	 * 
	 * @param id
	 */
	public void delView(String id) {
		// Keeps scanning after a match, so with duplicate ids only the last matching row is
		// removed.
		int k = -1;
		for (int i = 0; i < items.size(); i++) {
			String v = items.get(i).getTag().toString();
			if (v.equals(id)) {
				k = i;
			}
		}
		// An unknown id leaves the list unchanged; a null list throws before this point.
		if (k > -1) {
			items.remove(k);
		}
	}

	/**
	 * add items to viewitems
	 */
	public void addViews() {
		if (this.resultArr != null && this.resultArr.length > 0) {
			this.addViews(this.resultArr);
		}
	}

	/**
	 * add items to viewitems
	 */
	public void addViews(String[] rs) {
		if (rs != null && rs.length > 0) {
			if (this.items == null) {
				this.items = new ArrayList<View>();
			}

			// getViews returns null for empty input, but the guard above ensures rs is non-empty,
			// so addAll gets a list.
			ProductSimpleListItemAdapter vi = new ProductSimpleListItemAdapter(context, activityListener, rs);
			ArrayList<View> vs = vi.getViews();
			this.items.addAll(vs);
		}
	}

	/**
	 * add items to viewitems at the given position
	 */
	public void addViews(String[] rs, int position) {
		if (rs != null && rs.length > 0) {
			if (this.items == null) {
				this.items = new ArrayList<View>();
			}

			// Rows inserted at a position are built by the gallery item adapter, not the simple
			// one, so they can use a different layout from appended rows.
			ProductGalleryListItemAdapter vi = new ProductGalleryListItemAdapter(context, activityListener, rs);
			ArrayList<View> vs = vi.getViews();
			// position must lie between 0 and the current size, or addAll throws
			// IndexOutOfBoundsException.
			this.items.addAll(position, vs);
		}
	}

	public List<View> getItems() {
		return items;
	}

}
