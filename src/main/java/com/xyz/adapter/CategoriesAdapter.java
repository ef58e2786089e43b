/*
 * Adapts a JSON array of categories to recycled category_item_box views. Each view shows the
 * category name, and its background marks whether the entry is picked. Every bound view is tagged
 * with its JSONObject, so a click handler can read the category back from the view.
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

public class CategoriesAdapter extends ImageLoader {
    private Context context;
    private JSONArray listitem;
    /**
     * Key whose integer value 1 marks an entry as picked; any other value, or no key at all, gets
     * the unpicked border.
     */
    String pickedKey = "picked";

    public CategoriesAdapter(Context c, JSONArray listitem) {
        context = c;
        this.listitem = listitem;
    }

    @Override
    public int getCount() {
        return listitem.length();
    }

    @Override
    public Object getItem(int position) {
        //need to be protected
        try {
            return listitem.getJSONObject(position);
        }
        catch(Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView keeps its old background, so both branches below set one
        // explicitly.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.category_item_box, null);
        }
        //Find by ID
        TextView itemName = (TextView) convertView.findViewById(R.id.itemName);
        try {
            //Tag and setText
            JSONObject item = listitem.getJSONObject(position);
            // Prefixing with "" turns any JSON value, including a number, into text.
            itemName.setText("" + item.get("name"));
            // For example, picked set to 1 gives the selector_ccc background, while 0 or a missing
            // key gives border_lighter_grey.
            if (item.has(pickedKey) && Utils.toIntValue(item.get(pickedKey)) == 1) {
                itemName.setBackgroundResource(R.drawable.selector_ccc);
            } else {
                itemName.setBackgroundResource(R.drawable.border_lighter_grey);
            }

            convertView.setTag(item);
        }
        catch(Exception e) {}
        return convertView;
    }
}
