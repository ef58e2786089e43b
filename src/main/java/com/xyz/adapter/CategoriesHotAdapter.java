/*
 * Shows hot categories from a JSON array in two ways. One is a recycled getView that binds itemArr
 * entries through an ItemHolder. The other is a list of rows built by addViews, which callers
 * place themselves and can remove by id with delView. Both use fillView to write the entry's name
 * into the colItem view. itemArr is never null after the constructor or setItemArr, while items is
 * null until addViews runs and again after removeAllViews.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.holder.ItemHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesHotAdapter extends ImageLoader {
    /**
     * Layout inflated for each row; it must contain a LinearLayout with id colItem, which both
     * getView and addViews cast to.
     */
    protected int resource;
    protected LayoutInflater inflater;

    private JSONArray itemArr;
    private Context context;
    private List<View> items;
    public CategoriesHotAdapter(Context c, int resource, JSONArray itemArr) {
        this.inflater = LayoutInflater.from(c);
        context = c;
        this.resource = resource;
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        }
        else {
            this.itemArr = itemArr;
        }
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    /**
     * Swapping the array neither rebuilds items nor notifies observers, so getView sees the new
     * data only on the next redraw.
     */
    public void setItemArr(JSONArray itemArr) {
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        }
        else {
            this.itemArr = itemArr;
        }
    }

    @Override
    public int getCount() {
        if (itemArr != null) {
            return itemArr.length();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            return itemArr.get(position);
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
        // The holder is created once per inflated view and kept as its tag, so a recycled view
        // skips the findViewById lookup.
        ItemHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new ItemHolder();
            holder.itemView = (LinearLayout) convertView.findViewById(R.id.colItem);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        try {
            JSONObject item = itemArr.getJSONObject(position);
            fillView(item, holder.itemView);
            // itemObj is set only after fillView returns. If getJSONObject throws, the holder
            // keeps the entry from the view's previous use.
            holder.itemObj = item;
        } catch (Exception e) {}
        return convertView;
    }

    public void fillView(JSONObject item, View row) {
        try {
            String name = item.getString("name");
            //set name
            ((TextView) row.findViewById(R.id.itemName)).setText(name);
        } catch (Exception e) {
            // A missing name shows the exception message as a toast instead of stopping the bind.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void delView(String tag) {
        int itemIndex = -1;
        // Scans every row so the last matching tag wins; addViews() tags each row with its
        // entry's id, and untagged rows are skipped.
        for (int i = 0; i < items.size(); i++) {
            View v = items.get(i);
            if (v.getTag() != null && v.getTag().toString().equals(tag)) {
                itemIndex = i;
            }
        }

        if (itemIndex > -1) {
            items.remove(itemIndex);
        }
    }
    public void addViews() {
        if (itemArr != null && itemArr.length() > 0) {
            addViews(itemArr);
        }
    }

    public void addViews(JSONArray arr) {
        if (arr != null && arr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            int size = arr.length();

            for (int i = 0; i < size; i++) {
                View row = inflater.inflate(resource, null);
                LinearLayout itemView = (LinearLayout) row.findViewById(R.id.colItem);

                try {
                    JSONObject item = arr.getJSONObject(i);
                    // optString yields an empty tag instead of throwing when the entry has no id.
                    row.setTag(item.optString("id"));
                    fillView(item, itemView);

                } catch (Exception e) {}
                // The row is added even if reading its entry failed, so each call grows items by
                // exactly arr.length() rows.
                items.add(row);
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    public void removeAllViews() {
        // Discards the built rows; the next addViews starts a new list.
        items = null;
    }
}
