/*
 * Renders tag entries from a JSONArray as tiles, giving chosen ones a black border with white text
 * and the rest a light border with black text. Tiles come out two ways. getView builds and
 * recycles rows for an adapter-backed grid. addViews inflates a separate list of tiles tagged with
 * each entry's id, which delView trims by id and removeAllViews drops. Both paths pass the tagItem
 * LinearLayout to fillView, so the layout in resource needs that view with a LinearLayout first
 * child whose second child is a TextView.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.TagListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelGridAdapter extends ImageLoader {
    protected  LayoutInflater inflater;
    protected int resource;
    /**
     * Never null, because both the constructor and setItemArr replace a null array with an empty
     * one.
     */
    private JSONArray itemArr;
    /**
     * Holds the standalone tiles built by addViews; it is null until the first addViews and again
     * after removeAllViews.
     */
    private List<View> items;
    /**
     * Names that count as chosen; fillView passes it to Utils.containsItems with a comma
     * separator, and when it is empty only an entry's own pick key marks it.
     */
    private String tagPicked;
    private Context context;
    //用户点击事件监听器
    private View.OnClickListener activityListener;

    public ChannelGridAdapter(Context thisActivity,
                              int resource,
                              JSONArray itemArr,
                              String tagPicked,
                              View.OnClickListener activityListener) {
        inflater = LayoutInflater.from(thisActivity);
        this.context = thisActivity;
        this.resource = resource;
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
        this.tagPicked = tagPicked;
        this.activityListener = activityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }

    }
    @Override
    public int getCount() {
        return itemArr!=null?itemArr.length():0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        Object obj = null;
        try {
            // JSONArray.get throws for an index outside the array, and that becomes a null result
            // here.
            obj = itemArr.get(i);
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View row = null;
        TagListHolder holder = null;
        // A fresh row gets a holder stored as its tag, while a recycled row reuses that holder;
        // fillView then restyles it for the new entry.
        if (view == null) {
            row = inflater.inflate(resource, null);

            holder = new TagListHolder();
            holder.itemView = (LinearLayout) row.findViewById(R.id.tagItem);
            row.setTag(holder);
        } else {
            row = view;
            holder = (TagListHolder) row.getTag();
        }
        JSONObject itemObj = null;
        try {
            // If the entry is not a JSON object, the exception is swallowed and the row is
            // returned as inflated or as last filled.
            itemObj = itemArr.getJSONObject(i);
            this.fillView(itemObj, holder.itemView);
            if (activityListener != null) {
                holder.itemView.setOnClickListener(activityListener);
            }
            holder.itemObj = itemObj;
        } catch (Exception e) {}
        return row;
    }


    public void fillView(JSONObject itemObj, View view) {
        try {
            String tName = "";
            // title wins over name; with neither key the tile shows an empty label.
            if (itemObj.has("title")) {
                tName = itemObj.getString("title");
            } else if (itemObj.has("name")) {
                tName = itemObj.getString("name");
            }
            String pick = null;
            // Only the presence of pick matters, so any value, even an empty string, marks the
            // entry as chosen.
            if (itemObj.has("pick")) {
                pick = itemObj.getString("pick");
            }
            LinearLayout FrameBox = (LinearLayout) ( (LinearLayout) view).getChildAt(0);
            TextView tagName = (TextView) FrameBox.getChildAt(1);
            if (!Utils.isNullOrEmpty(tagPicked)) {
                // With a non-empty tagPicked, an entry is chosen when Utils.containsItems matches
                // its name or it carries pick. Every branch sets both background and text colour,
                // so a recycled tile is restyled whichever case applies.
                if (Utils.containsItems(tagPicked,tName,",") || pick != null) {
                    FrameBox.setBackgroundResource(R.drawable.border_black);
                    tagName.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    FrameBox.setBackgroundResource(R.drawable.border_light_app_color);
                    tagName.setTextColor(context.getResources().getColor(R.color.black));
                }
            } else {
                if (pick != null) {
                    FrameBox.setBackgroundResource(R.drawable.border_black);
                    tagName.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    FrameBox.setBackgroundResource(R.drawable.border_light_app_color);
                    tagName.setTextColor(context.getResources().getColor(R.color.black));
                }
            }
            TextView tv = (TextView) view.findViewById(R.id.itemName);
            tv.setText(tName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除标签与给定值相同的视图
     * @param imgPath 要删除视图的标签值
     */
    public void delView(String imgPath) {
        // The scan runs over all views, so the last view whose tag string equals imgPath is
        // removed, and only that one; items must already exist, which means addViews has to run
        // first.
        int delIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            View view = items.get(i);
            Object selObj = view.getTag();
            String selStr = selObj.toString();
            if (selStr.equals(imgPath)) {
                delIndex = i;
            }
        }
        if (delIndex > -1) {
            items.remove(delIndex);
        }
    }

    public void addViews() {
        if (this.itemArr != null && this.itemArr.length() > 0) {
            addViews(this.itemArr);
        }
    }

    /**
     * 新增浏览视图
     * @param imgArr 视图数据
     */
    public void addViews(JSONArray imgArr) {
        if (imgArr != null && imgArr.length() > 0) {
            // Tiles are appended to any existing list, so calling this twice with the same data
            // yields duplicates.
            if (items == null ) {
                items = new ArrayList<View>();
            }
            JSONObject imgObj = null;
            int imgCount = imgArr.length();
            for (int i = 0; i < imgCount; i++) {
                View addView = inflater.inflate(resource, null);
                LinearLayout itemView = (LinearLayout)addView.findViewById(R.id.tagItem);
                try {
                    imgObj = imgArr.getJSONObject(i);
                    // optString gives an empty tag when id is missing, and delView later matches
                    // against this string.
                    addView.setTag(imgObj.optString("id"));
                    this.fillView(imgObj, itemView);
                } catch (Exception e) {}
                // The tile is added even when its entry is not a JSON object, and it then stays
                // unfilled and untagged.
                items.add(addView);
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * 删除浏览视图
     */
    public void removeAllViews() {
        // After this, getItems returns null and the next addViews starts a new list.
        items = null;
    }
}
