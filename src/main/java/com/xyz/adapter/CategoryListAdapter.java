/*
 * Builds the rows of a category picker as a fixed list of views served by getView. The no-argument
 * addViews first adds a row for the parent category itself, then one row per child entry in
 * itemArr. Leaf categories use the search_cat_item layout and those with children use
 * view_cat_item. Every row is tagged with a JSONObject holding id, name and is_leaf, so the click
 * handler reads the same fields whichever row was chosen.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListAdapter extends ImageLoader {
    private JSONArray itemArr;
    private String parentId;
    private String parentName;
    private Context context;
    private List<View> items;

    public CategoryListAdapter(Context c, JSONArray itemArr, String parentId, String parentName) {
        context = c;
        this.itemArr = itemArr;
        this.parentId = parentId;
        this.parentName = parentName;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position);
    }

    public void addViews() {
        View child0 = View.inflate(context, R.layout.search_cat_item, null);
        TextView name0 = (TextView) child0.findViewById(R.id.catName);
        // The first row stands for the parent as a whole. Its tag uses the parent's id and name
        // and sets is_leaf to YES, matching the shape of a child entry.
        name0.setText("所有");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", "" + parentId);
            jsonObject.put("name", "" + parentName);
            jsonObject.put("is_leaf", "" + LesConst.YES);
            // If building the JSON fails, the row is still added below, but with no tag.
            child0.setTag(jsonObject);
        }
        catch(Exception e) {}
        if (items == null) {
            items = new ArrayList<View>();
        }
        items.add(child0);
        // items is kept between calls, so running addViews() again adds a second parent row and
        // repeats the children.
        addViews(itemArr);
    }

    public void addViews(JSONArray itemArr) {
        if (itemArr != null) {
            int size = itemArr.length();
            if (size > 0) {
                if (items == null) {
                    items = new ArrayList<View>();
                }
                for (int i = 0; i < size; i++) {
                    try {
                        JSONObject item = itemArr.getJSONObject(i);
                        // is_leaf is read with getString, so an entry without it throws and is
                        // skipped after its stack trace is printed.
                        int isLeaf = Utils.toIntValue(item.getString("is_leaf"));
                        // Only a value equal to YES gets the leaf layout; any other value gets the
                        // layout for a category with children.
                        if (LesConst.YES == isLeaf) {
                            View child = View.inflate(context, R.layout.search_cat_item, null);
                            TextView name = (TextView) child.findViewById(R.id.catName);
                            name.setText(item.getString("name"));
                            child.setTag(item);
                            items.add(child);
                        } else {
                            View child = View.inflate(context, R.layout.view_cat_item, null);
                            TextView name = (TextView) child.findViewById(R.id.catName);
                            name.setText(item.getString("name"));
                            child.setTag(item);
                            items.add(child);
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
