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
 * Lists value-stuff entries from a JSONArray; it can either bind rows through getView with a
 * holder or prebuild rows into items via addViews.
 */
public class ProfileValueStuffAdapter extends ImageLoader {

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
	public ProfileValueStuffAdapter(Context context, int resource, JSONArray itemArr, OnClickListener activityListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;

		// A null array becomes empty, so getCount and getItem need no null array.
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
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.valeStuffItem);
			convertView.setTag(holder);

		} else {
			// Recycled rows carry their ItemHolder as the tag, set when the row was first
			// inflated.
			holder = (ItemHolder) convertView.getTag();
		}

		// Holder data is stored even if binding below fails; a non-object entry leaves the
		// previous row's itemObj in place.
		try {
			holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {
		}

		try {
			JSONObject product_info = itemArr.getJSONObject(position);
			fillView(product_info, holder.itemView);
		} catch (Exception ex) {

		}
		return convertView;
	}

	public void fillView(JSONObject obj, View rowView) {
		try {
			// getString throws on any missing key, so the first absent field stops the fill and
			// shows the error as a toast; views set before it keep their new values.
			String title = obj.getString("title");
			TextView itemTitle = (TextView) rowView.findViewById(R.id.itemTitle);
			itemTitle.setText(title);

			String summary = obj.getString("summary");
			TextView itemDesc = (TextView) rowView.findViewById(R.id.itemDesc);
			itemDesc.setText(summary);

			String itemType = obj.getString("item_type");
			TextView itemTag = (TextView) rowView.findViewById(R.id.itemTag);
			itemTag.setText(Utils.parseValueStuffTypeText(context, itemType));

			ImageView itemOpt = (ImageView) rowView.findViewById(R.id.itemOpt);
			// The whole JSON object is the tag so the activity listener gets the full entry on
			// tap.
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(activityListener);

			TextView editProofBtn = (TextView) rowView.findViewById(R.id.editProofBtn);
			editProofBtn.setTag(obj);
			editProofBtn.setOnClickListener(activityListener);

			// proofs holds a JSON array encoded as a string; its length becomes the button label,
			// e.g. three proofs gives "3" plus the proof label.
			String str = obj.getString("proofs");
			int l = 0;
			if (!Utils.isNullOrEmpty(str)) {
				JSONArray proofs = new JSONArray(str);
				l = proofs.length();
			}
			editProofBtn.setText(l + " " + context.getString(R.string.value_stuff_proof));

			String fav_count = obj.getString("fav_count");
			String like_count = obj.getString("like_count");

			TextView statsTag = (TextView) rowView.findViewById(R.id.statsTag);
			// The format string's "#" takes the like count and "@" the fav count.
			statsTag.setText(context.getResources().getString(R.string.vavlue_stuff_stats_format).replace("#", "" + like_count).replace("@", "" + fav_count));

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
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			// addViews tags each prebuilt row with its item id; untagged rows are skipped, and
			// with duplicate ids only the last match is removed.
			Object v = items.get(i).getTag();
			if (v != null && v.toString().equals(id)) {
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
				// A row is added even when its entry fails to fill, so items stays the same length
				// as rs.
				View rowView = inflater.inflate(resource, null);
				LinearLayout itemView = (LinearLayout) rowView.findViewById(R.id.valeStuffItem);
				try {
					JSONObject obj = rs.getJSONObject(i);
					rowView.setTag(obj.optString("id"));
					fillView(obj, itemView);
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
		// Only the data array grows; prebuilt rows in items are not updated.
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
		// Clears only the prebuilt rows; itemArr keeps its entries.
		this.items = null;
	}
}
