/*
 * Shows each element of a JSON array as one tag_item_on cell with its name field. The bound object
 * is stored as the cell's view tag, so click handlers can read it back.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsAdapter extends ImageLoader {
	
	private Context context = null;

	private JSONArray itemArr;

	public TagsAdapter(Context context, JSONArray objs) {
		this.context = context;
		this.itemArr = objs;
	}

	@Override
	public int getCount() {
		int len = itemArr.length();
		return len;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			// Returns null when the element is missing or not an object.
			item = itemArr.getJSONObject(position);
		} catch (Exception e) {
		}

		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.tag_item_on, null);
		}

		TextView itemNameView = (TextView) convertView
				.findViewById(R.id.itemName);

		try {
			JSONObject item = itemArr.getJSONObject(position);
			// The "" + prefix turns any value into text. A missing name throws, and the cell keeps
			// its previous content.
			itemNameView.setText("" + item.get("name"));
			convertView.setTag(item);

		} catch (Exception e) {

		}

		return convertView;
	}

	

}
