package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.holder.ItemHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Same structure as the value-stuff adapter, for proof entries; fillView also writes the row
 * position into each entry.
 */
public class ProfileValueStuffProofAdapter extends ImageLoader {

	private List<View> items;

	protected Context context;

	protected LayoutInflater inflater;
	protected int resource;

	private JSONArray itemArr;

	private OnClickListener activityListener;

	/**
	 * Init
	 * 
	 * @param context
	 * @param resource
	 * @param itemArr
	 * @param activityListener
	 */
	public ProfileValueStuffProofAdapter(Context context, int resource, JSONArray itemArr, OnClickListener activityListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;

		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		this.activityListener = activityListener;
	}

	/**
	 * @return the itemArr
	 */
	public JSONArray getItemArr() {
		return itemArr;
	}

	/**
	 * @param itemArr the itemArr to set
	 */
	public void setItemArr(JSONArray itemArr) {
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
	}

	public int getCount() {
		return itemArr != null ? itemArr.length() : 0;
	}

	public Object getItem(int position) {
		try {
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Create a View to display the item at specified position
	 * 
	 * @param position Position of the item whose data we want
	 * @param convertView View to display the data at the specified position
	 * @param parent ViewGroup to which this View is attached to
	 * @return Returns the view that displays the item at the specified
	 *         position
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ItemHolder();
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.valeStuffProofItem);
			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		try {
			// A failed lookup leaves the recycled holder's previous itemObj in place.
			holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {
		}

		try {
			JSONObject product_info = itemArr.getJSONObject(position);
			fillView(position, product_info, holder.itemView);
		} catch (Exception ex) {

		}
		return convertView;
	}

	public void fillView(int position, JSONObject obj, View rowView) {
		try {
			// Writes "pos" into the shared entry object, so the tagged object tells the listener
			// which row it came from; prebuilt rows use the index within rs.
			obj.put("pos", position + "");
			String title = obj.getString("title");
			TextView itemTitle = (TextView) rowView.findViewById(R.id.itemTitle);
			// Title and code are shown with a leading "#".
			itemTitle.setText("#" + title);

			String summary = obj.getString("summary");
			TextView itemDesc = (TextView) rowView.findViewById(R.id.itemDesc);
			itemDesc.setText(summary);
			// The summary text is the tag, so the listener gets the text rather than the entry.
			itemDesc.setTag(summary);
			itemDesc.setOnClickListener(activityListener);

			String code = null;
			// code is optional; when missing or empty the tag view is hidden.
			if (obj.has("code")) {
				code = obj.getString("code");
			}
			TextView itemTag = (TextView) rowView.findViewById(R.id.itemTag);
			if (!Utils.isNullOrEmpty(code)) {
				itemTag.setText("#" + code);
				itemTag.setVisibility(View.VISIBLE);
			} else {
				itemTag.setVisibility(View.GONE);
			}

			ImageView itemOpt = (ImageView) rowView.findViewById(R.id.itemOpt);
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(activityListener);

			TextView editBtn = (TextView) rowView.findViewById(R.id.editBtn);
			editBtn.setTag(obj);
			editBtn.setOnClickListener(activityListener);

			// The value is unused, but a missing fav_count still throws and skips the stats line.
			obj.getString("fav_count");
			String like_count = obj.getString("like_count");

			TextView statsTag = (TextView) rowView.findViewById(R.id.statsTag);
			// This format string only takes the like count, in place of "#".
			statsTag.setText(context.getResources().getString(R.string.vavlue_stuff_stats_format1).replace("#", "" + like_count));

		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Remove View
	 * 
	 * @param id
	 */
	public void delView(String id) {
		int k = -1;
		for (int i = 0; i < items.size(); i++) {
			// addViews tags each row with its entry id; an untagged row throws, and with
			// duplicates only the last match is removed.
			String v = items.get(i).getTag().toString();
			if (v.equals(id)) {
				k = i;
			}
		}
		if (k > -1) {
			items.remove(k);
		}
	}

	/**
	 * add items to viewitems
	 */
	public void addViews() {
		this.addViews(this.itemArr);
	}

	/**
	 * add items to viewitems
	 */
	public void addViews(JSONArray rs) {
		if (rs != null && rs.length() > 0) {
			if (this.items == null) {
				this.items = new ArrayList<View>();
			}
			int count = rs.length();
			for (int i = 0; i < count; i++) {
				// Rows are added even when filling fails, keeping items aligned with rs.
				View rowView = inflater.inflate(resource, null);
				LinearLayout itemView = (LinearLayout) rowView.findViewById(R.id.valeStuffProofItem);
				try {
					JSONObject obj = rs.getJSONObject(i);
					rowView.setTag(obj.optString("id"));
					fillView(i, obj, itemView);
				} catch (Exception e) {
				}
				this.items.add(rowView);
			}
		}
	}

	/**
	 * append the given entries to the item array
	 */
	public void appendViews(JSONArray obj) {
		// Only itemArr grows; prebuilt rows are left unchanged.
		if (obj == null) {
			return;
		}
		if (itemArr == null) {
			itemArr = new JSONArray();
		}
		int k = obj.length();
		for (int i = 0; i < k; i++) {
			try {
				itemArr.put(obj.get(i));
			} catch (Exception ex) {

			}
		}
	}

	public List<View> getItems() {
		return items;
	}

	/**
	 * reset views
	 */
	public void removeAllViews() {
		// Resets prebuilt rows only; the next addViews starts a new list.
		this.items = null;
	}
}
