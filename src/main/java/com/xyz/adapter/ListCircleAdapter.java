/*
 * Shows each record of a JSONArray as a circle icon with its name. The row's tag is set to the
 * record's "code" value, which click handlers can read.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ListCircleAdapter extends ImageLoader {
	private JSONArray listitem;
	private Context context;
	
	public ListCircleAdapter(Context context, JSONArray listitem) {
		this.context = context;
		this.listitem = listitem;
	}

	public int getCount() {
		if(listitem == null) {
			return 0;
		}
		return listitem.length();
	}

	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position){
		try {
			return listitem.get(position);
		} catch (Exception e) {
		}
		return null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
		    LayoutInflater inflater = LayoutInflater.from(context);
            // No holder is kept, so both child views are looked up again on every bind.
            convertView = inflater.inflate(R.layout.circle_icon_title_item, null);
	    }

        ImageView imgView = (ImageView) convertView.findViewById(R.id.image);
        TextView txtView = (TextView) convertView.findViewById(R.id.textView);
		try{
			JSONObject item = listitem.getJSONObject(position);
			// Concatenation turns the value into text, so a JSON null becomes the string "null"
			// and is still passed to loadImage.
			String imgUrl = "" + item.get("circle_icon");
			loadImage(imgView, imgUrl);
			String typeName = "" + item.get("name");
			txtView.setText(typeName);
			// When reading a field throws, the tag is not set here, and a recycled row keeps its
			// earlier tag.
			convertView.setTag(item.get("code"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
}
