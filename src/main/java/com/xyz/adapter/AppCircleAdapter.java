/*
 * Grid adapter over a list of maps. Each cell shows the map's "image" through loadImage and its
 * "title" as text, and the cell is tagged with the map's "code". Cells are reused when a
 * convertView is supplied.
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

public class AppCircleAdapter extends ImageLoader {

	private Context context;
	private List<Map<String, Object>> listitem = null;
	
	public AppCircleAdapter(Context context, final List<Map<String, Object>> listitem){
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
			// Only inflated when no recycled view is passed in. A reused view has its image, text
			// and tag overwritten below.
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_icon_title_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		
		Map<String, Object> map=listitem.get(position);
		// Appending "" turns a missing key into the string "null" instead of a null value.
		loadImage(imageView, map.get("image")+"");
		textView.setText(map.get("title")+"");
		// The tag is the raw "code" object from the map, with no string conversion.
		convertView.setTag(map.get("code"));
		return convertView;
	}
}
