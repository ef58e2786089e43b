/*
 * Holds the list of blocked users as prebuilt blocker_item rows, one per JSON entry, served by
 * getView in order. addViews must run before the adapter is shown, because getCount is 0 while
 * items is null. Photo, name and the optional remove control all report clicks to the one activity
 * listener and are tagged with the user's id so it can tell which user was tapped.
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

public class BlockerListAdapter extends ImageLoader {
    private JSONArray itemArr;
    private boolean profile;//if it's profile or not
    private Context context;
    private View.OnClickListener activityListener;
    /**
     * Created lazily by addViews and only ever appended to, so rows accumulate across calls.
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
        // Hands back the stored row for this position; convertView is not reused because every row
        // already exists.
        return items.get(position);
    }

    public BlockerListAdapter(Context c, View.OnClickListener l, JSONArray itemArr, boolean profile) {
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
     * For each entry, reads id, photo and name with getString. A missing key throws and is caught
     * per entry, so only that entry is left out and the rest still become rows.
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
                        // The remove control becomes visible and clickable only in profile mode;
                        // otherwise it is left as inflated.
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
