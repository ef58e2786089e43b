/*
 * Lays out a JSON array of tag objects two per row, either as adapter rows through getView or as a
 * list of row views built by addViews and read back with getItems. Each cell shows a tag's title
 * and subscribe_count. A cell is highlighted when its title matches, ignoring case, a title in the
 * user's tag set from AppConst.userState. Each filled cell keeps its JSON object as its view tag,
 * which delView reads to find a built row to drop. removeAllViews clears the built list, so the
 * next addViews starts a new one.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.ColItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagListAdapter extends ImageLoader {
	
	/**
	 * Used by fillView to resolve text colors.
	 */
	protected Context context;

	/**
	 * Row layout, looked up for colItem0 and colItem1, which hold itemTitle0/itemCount0 and
	 * itemTitle1/itemCount1.
	 */
	protected int resource;

	/**
	 * A null constructor argument becomes an empty array, but setItemArr can store null, which
	 * getCount reads as zero rows.
	 */
	private JSONArray itemArr;
	
	protected LayoutInflater inflater;
	
	/**
	 * Set as the click listener on each filled cell; the cell's tag carries its JSON object for
	 * the listener to read.
	 */
	private View.OnClickListener activityListener;
	
	/**
	 * Stays null until addViews gets non-empty data; removeAllViews sets it back to null.
	 */
	private List<View> items = null;

	public TagListAdapter(Context context, int itemLayoutResource,
			JSONArray objs, View.OnClickListener activityListener) {
		this.inflater = LayoutInflater.from(context); 
		this.context = context;
		this.resource = itemLayoutResource;
		if (objs == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = objs;
		}
		this.activityListener = activityListener;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	/**
	 * Counts rows, not tags: half the length rounded up, so 5 tags give 5/2+1 = 3 rows and 4 tags
	 * give 2.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (itemArr != null) {
			int length = itemArr.length();
			int lineNum = 0;
			if (length % 2 > 0) {
				lineNum = length / 2 + 1;
			} else {
				lineNum = length / 2;
			}
			count = lineNum;
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		// Returns null when the lookup throws.
		try {
			item = itemArr.get(position);
		} catch (Exception e) {
		}

		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ColItemListHolder holder = null;
		// A new row is inflated and its two column layouts cached in the holder; a recycled row
		// reuses its holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ColItemListHolder();
			holder.colItem0View = (LinearLayout) convertView
					.findViewById(R.id.colItem0);
			holder.colItem1View = (LinearLayout) convertView
					.findViewById(R.id.colItem1);

			convertView.setTag(holder);
		} else {
			holder = (ColItemListHolder) convertView.getTag();
		}

		// Row position maps to tags p = position*2 and p+1, and ep shrinks to what is left: with 5
		// tags, position 2 gives p = 4, r = 1, so ep = 1 and only column 0 is filled.
		int length = itemArr.length();
		int ep = 2;
		int p = position * ep;
		int r = length - p;
		if (r < ep) {
			ep = r;
		}

		List<JSONObject> tempArr = new ArrayList<JSONObject>();
		int e = p + ep;
		for (int i = p; i < e; i++) {
			if (i < itemArr.length()) {
				try {
					tempArr.add(itemArr.getJSONObject(i));
				} catch (Exception ee) {
				}
			}
		}
		// If no object could be read, the row is returned unchanged.
		if (tempArr.size() > 0) {
			JSONObject item0 = tempArr.get(0);
			fillView(item0, holder.colItem0View, 0);
			holder.colItem0View.setOnClickListener(activityListener);

			if (tempArr.size() > 1) {
				// A recycled row may have had column 1 hidden as a short last row, so it is shown
				// again here.
				holder.colItem1View.setVisibility(View.VISIBLE);
				JSONObject item1 = tempArr.get(1);
				fillView(item1, holder.colItem1View, 1);
				holder.colItem1View.setOnClickListener(activityListener);
			} else {
				// INVISIBLE keeps the empty column's space in the row.
				holder.colItem1View.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}
	
	/**
	 * index chooses the id set, 0 or 1, looked up inside pView. A missing title or subscribe_count
	 * throws before anything is set and is swallowed, so the cell keeps its earlier content.
	 */
	public void fillView(JSONObject jobj, View pView, int index) {
		
		try {
			String title = jobj.getString("title");
			String subscribeCount = jobj.getString("subscribe_count");
			pView.setTag(jobj);
			pView.setOnClickListener(activityListener);
			
			TextView titleView = (TextView) pView.findViewById(index == 0 ? R.id.itemTitle0
					: R.id.itemTitle1);
			titleView.setText(title);
			TextView countView = (TextView) pView.findViewById(index == 0 ? R.id.itemCount0
					: R.id.itemCount1);
			countView.setText(subscribeCount);
			
			// The grey style is set first so a recycled cell that was highlighted is reset before
			// matching.
			pView.setBackgroundResource(R.drawable.border_lighter_grey);
			titleView.setTextColor(context.getResources().getColor(R.color.black));
			countView.setTextColor(context.getResources().getColor(R.color.light_black));
			
			JSONArray tagsSet = AppConst.userState.getTagsSet();
			// The first title equal to this one, ignoring case, switches the cell to a black
			// border with white text and ends the scan.
			if (tagsSet != null && tagsSet.length() > 0) {
				for (int i = 0; i < tagsSet.length(); i++) {
					String tTitle = tagsSet.getJSONObject(i).getString("title");
					if (title.equalsIgnoreCase(tTitle)) {
						pView.setBackgroundResource(R.drawable.border_black);
						titleView.setTextColor(context.getResources().getColor(R.color.white));
						countView.setTextColor(context.getResources().getColor(R.color.white));
						break;
					}
				}
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Checks both columns of every built row for a JSON tag whose title equals tagTitle exactly,
	 * case included. Only the last matching row is removed, and rows after it keep their contents.
	 */
	public void delView(String tagTitle) {
		
		int index = -1;
		for (int i = 0; i < items.size(); i++) {
			View itemView = items.get(i);
			for (int colId : new int[] { R.id.colItem0, R.id.colItem1 }) {
				Object tag = itemView.findViewById(colId).getTag();
				// Each column view carries its tag's JSON object; compares against its title.
				if (tag instanceof JSONObject
						&& ((JSONObject) tag).optString("title").equals(tagTitle)) {
					index = i;
				}
			}
		}
		
		if (index > -1) {
			items.remove(index);
		}
		
	}
	
	/**
	 * Add view
	 */
	public void addViews() {
		// Builds rows from the adapter's current itemArr.
		addViews(this.itemArr);
	}
	
	public void addViews(JSONArray dataArr) {
		
		// Null or empty data does nothing and leaves items as it was; otherwise rows are appended,
		// so earlier rows stay until removeAllViews.
		if (dataArr != null && dataArr.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			int totalCnt = dataArr.length();
			// The row count comes from Utils.calRowSize with two columns per row.
			int rowCount = Utils.calRowSize(totalCnt, 2);

			for (int i = 0; i < rowCount; i++) {
				View itemView = inflater.inflate(resource, null);
				LinearLayout colItem0View = (LinearLayout) itemView
						.findViewById(R.id.colItem0);
				LinearLayout colItem1View = (LinearLayout) itemView
						.findViewById(R.id.colItem1);
				// Row i takes tags 2i and 2i+1. For example, with 3 tags, row 1 puts tag 2 in
				// column 0 and hides column 1, since index 3 is not below 3.
				int index = i * 2;
				// col0
				if (index < totalCnt) {
					try {
						JSONObject item = dataArr.getJSONObject(index);
						fillView(item, colItem0View, 0);
					} catch (Exception ee) {
						// do nothing
					}
				}

				// col1
				index += 1;
				if (index < totalCnt) {
					try {
						JSONObject item = dataArr.getJSONObject(index);
						fillView(item, colItem1View, 1);
					} catch (Exception ee) {
						// do nothing
					}
				} else {
					colItem1View.setVisibility(View.INVISIBLE);
				}

				// The row is added even if filling a column failed.
				items.add(itemView);
			}
		}
		
	}
	
	/**
	 * Returns the live list, which is null before addViews or after removeAllViews.
	 */
	public List<View> getItems() {
		return this.items;
	}
	
	public void removeAllViews() {
		items = null;
	}

}
