/*
 * Builds one blocker_item row per JSON entry of blocked users and keeps the rows in a list that
 * getCount and getView serve directly. Until addViews runs, items is null and the adapter reports
 * no rows. Each row shows the user's photo and name; the clickable parts share one listener and
 * carry the entry's id as tag. The remove control is wired up only when the profile flag is set.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlackListAdapter extends ImageLoader {
    private JSONArray itemArr;
    private boolean profile;//if it's profile or not
    private Context context;
    private View.OnClickListener activityListener;
    /**
     * Null until the first addViews with a non-empty array. Rows are only appended, so calling
     * addViews twice with the same data lists each user twice.
     */
    private List<View> items;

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
        // Returns the prebuilt view and ignores convertView, so rows are never recycled; position
        // must be below getCount.
        return items.get(position);
    }

    public BlackListAdapter(Context c, View.OnClickListener l, JSONArray itemArr, boolean profile) {
        context = c;
        activityListener = l;
        this.itemArr = itemArr;
        this.profile = profile;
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

    public List<View> getItems() {
        return items;
    }

    public void addViews() {
        addViews(itemArr);
    }

    /**
     * Appends rows to items. An entry missing id, photo or name throws a JSONException before
     * items.add, so that entry gets no row while later entries are still processed.
     */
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
                        String id = item.getString("id");
                        View row = View.inflate(context, R.layout.blocker_item, null);
                        row.setTag(id);
                        ImageView profilePhoto = (ImageView) row.findViewById(R.id.userPhoto);
                        TextView userName = (TextView) row.findViewById(R.id.userName);
                        TextView removeItem = (TextView) row.findViewById(R.id.removeItem);
                        loadImage(profilePhoto, item.getString("photo"));
                        profilePhoto.setOnClickListener(activityListener);
                        profilePhoto.setTag(id);
                        userName.setText(item.getString("name"));
                        userName.setOnClickListener(activityListener);
                        userName.setTag(id);
                        // Without the flag, the remove control keeps its layout visibility and
                        // gets no tag and no listener.
                        if (profile) {
                            removeItem.setVisibility(View.VISIBLE);
                            removeItem.setTag(id);
                            removeItem.setOnClickListener(activityListener);
                        }
                        items.add(row);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
