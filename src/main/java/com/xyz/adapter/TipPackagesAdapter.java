/*
 * Lists tip amounts: each JSON object's val is shown with the currency unit in a tip_item_box
 * cell. The cell border is highlighted when the object's picked field converts to 1. The object is
 * stored as the cell's tag.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipPackagesAdapter extends ImageLoader {
	
	private Context context;

	private JSONArray listitem;
	
	String pickedKey = "picked";

	public TipPackagesAdapter(Context context, JSONArray itemArr) {
		this.context = context;
		this.listitem = itemArr;
	}

	@Override
	public int getCount() {
		int len = listitem.length();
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
			item = listitem.getJSONObject(position);
		} catch (Exception e) {
		}

		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.tip_item_box, null);
		}

		TextView itemNameView = (TextView) convertView
				.findViewById(R.id.itemName);

		try {
			JSONObject item = listitem.getJSONObject(position);
			// A missing val throws, the exception is swallowed, and the cell keeps its earlier
			// content.
			itemNameView.setText(item.get("val") + context.getResources().getString(R.string.currency_unit));
			
			// Every path sets a background, so a recycled cell never keeps an old highlight. A
			// missing key, or any value Utils.toIntValue maps to something other than 1, gets the
			// grey border.
			if(item.has(pickedKey)){
				int picked = Utils.toIntValue(item.get(pickedKey));
				if(picked == 1){
					itemNameView.setBackgroundResource(R.drawable.border_app_color);
				}else{
					itemNameView.setBackgroundResource(R.drawable.border_lighter_grey);
				}
			}else{
				itemNameView.setBackgroundResource(R.drawable.border_lighter_grey);
			}
			
			convertView.setTag(item);

		} catch (Exception e) {

		}

		return convertView;
	}

	

}
