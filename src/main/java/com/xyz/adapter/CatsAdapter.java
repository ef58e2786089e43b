/*
 * Adapts a JSON array of categories to recycled cat_grid_item views, each showing one name. Each
 * view is tagged with the category id as a string. An entry whose id is empty gets a grey border,
 * so it stands apart from real categories, which get a white one.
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

public class CatsAdapter extends ImageLoader {

    private Context context;
    private JSONArray listitem;

    public CatsAdapter(Context c,JSONArray listitem) {
        context=c;
        this.listitem = listitem;
    }

    @Override
    public int getCount() {
        // A null array counts as empty rather than throwing.
        if (listitem == null) return 0;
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cat_grid_item, null);
        }
        //Find by ID
        TextView catItem = (TextView)convertView.findViewById(R.id.catItem);
        try {
            JSONObject item = listitem.getJSONObject(position);
            //Tag and setText
            String id = "" + item.get("id");
            // Because of the "" prefix, the id is never null here; only an empty value selects the
            // grey border.
            if (Utils.isNullOrEmpty(id)) {
                convertView.setBackgroundResource(R.drawable.border_light_grey);
            } else {
                convertView.setBackgroundResource(R.drawable.border_white);
            }
            convertView.setTag(id);
            catItem.setText("" + item.get("name"));
        }
        catch(Exception e) {}
        return convertView;
    }


}
