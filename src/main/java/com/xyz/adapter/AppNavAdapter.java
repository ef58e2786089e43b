/*
 * Grid adapter over a list of maps for navigation icons. Each cell shows "image" through loadImage
 * and "title" as text, and is reused when a convertView is supplied. The cell's tag joins the
 * entry's nav_type and code, so one listener can route a tap from the tag alone.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.List;
import java.util.Map;

public class AppNavAdapter extends ImageLoader {

	private Context context;
	private List<Map<String, Object>> listitem = null;
	
	public AppNavAdapter(Context context, final List<Map<String, Object>> listitem){
		this.context = context;
		this.listitem = listitem;
	}
	
	@Override
	public int getCount() {
		return listitem == null ? 0 : listitem.size();
	}

	@Override
	public Object getItem(int position) {
		return listitem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.icon_title_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		
		Map<String, Object> map=listitem.get(position);
		// Concatenation with "" gives the string "null" when the map has no "image" key.
		loadImage(imageView, "" + map.get("image"));
		textView.setText(map.get("title")+"");
		// Builds the tag as nav_type, an underscore, then code. For example, nav_type "cat" and
		// code 12 give "cat_12". A missing key contributes the text "null".
		convertView.setTag(map.get("nav_type") + "_" + map.get("code"));
		return convertView;
	}
	
}
