/*
 * Binds a JSON array of city records into one-column rows, each showing a city icon and name, all
 * wired to one click listener. getView recycles rows through an ItemHolder stored in the row tag.
 * addViews instead inflates one view per record into the items list, tagged with the record's "id"
 * so delView can find it. fillView serves both paths and stores the record as the inner item
 * view's tag, so the listener can read which city was clicked.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityNavAdapter extends ImageLoader {
	protected Context context;
	protected LayoutInflater inflater;
	protected int resource;
	private View.OnClickListener activityListener;
	private JSONArray itemArr;
    private List<View> items;

    /**
     * Null input becomes an empty array, so counts start at zero.
     */
    public CityNavAdapter(Context context, int resource,
                          JSONArray itemArr, View.OnClickListener activityListener) {
        this.inflater = LayoutInflater.from(context);

		this.context = context;
		this.resource = resource;
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
		this.activityListener = activityListener;
	}

    public JSONArray getItemArr() {
        return itemArr;
    }

    /**
     * Stores null as given, and getCount then returns 0.
     */
    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }

	@Override
	public int getCount() {
		if (this.itemArr != null) {
			int rtn = this.itemArr.length();
			return rtn;
		} else {
			return 0;
		}
	}

	/**
	 * Gives null for an out-of-range position or a null array, since exceptions are caught.
	 */
	@Override
	public Object getItem(int position) {
		try {
			Object obj = itemArr.get(position);
			return obj;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ItemHolder holder;
		// The colCity lookup happens once per newly inflated row. Recycled rows bring their holder
		// in the tag.
		if (convertView == null) {
			LayoutInflater inflater = this.inflater;
			rowView = inflater.inflate(this.resource, null);
			holder = new ItemHolder();
			holder.itemView = (LinearLayout) rowView
					.findViewById(R.id.colCity);
			rowView.setTag(holder);
		} else {
			holder = (ItemHolder) rowView.getTag();
		}

		// Any failure is swallowed, and the row is returned still showing its last bound city.
		try {
			holder.itemObj = itemArr.getJSONObject(position);
			fillView(holder.itemObj, holder.itemView);
			holder.itemView.setOnClickListener(this.activityListener);
		} catch (Exception e) {
		}
		return rowView;
	}

    /**
     * Both "name" and "city_icon" must be present, because getString throws on a missing key. The
     * catch then shows a data_unloaded toast, and the row keeps its old name.
     */
    public void fillView (JSONObject itemObj, View itemView) {
        try {
            String name = itemObj.getString("name");
            String avatar = itemObj.getString("city_icon");
            itemView.setOnClickListener(activityListener);
            itemView.setTag(itemObj);

            ImageView img = (ImageView) itemView.findViewById(R.id.image);
            // The default image goes in first, so a recycled row or an empty URL never shows the
            // previous city's icon.
            img.setImageResource(R.drawable.default_photo);
            if (!Utils.isNullOrEmpty(avatar)) {
                try {
                    Glide.with(this.context).load(avatar).into(img);
                } catch (Exception e) {
                }
            }

            TextView textView = (TextView) itemView.findViewById(R.id.textView);
            textView.setText(name);
        } catch (Exception e) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.data_unloaded),  Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Removes the last view in items whose tag's string form equals orderId, which matches the
     * "id" tags set by addViews. Requires items to be non-null.
     */
    public void delView (String orderId) {
        int targetIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            View v = items.get(i);
            if (v.getTag() != null && v.getTag().toString().equals(orderId)) {
                targetIndex = i;
            }
        }
        if (targetIndex > -1) {
            items.remove(targetIndex);
        }
    }

    public void addViews () {
        addViews(itemArr);
    }

    /**
     * Creates the list on first use and appends to it. A null or empty array is a no-op.
     */
    public void addViews (JSONArray jsonArr) {
       if (jsonArr != null && jsonArr.length() > 0) {
           if (items == null) {
               items = new ArrayList();
           }

           int len = jsonArr.length();
           for (int i = 0; i < len; i++) {
               View view = inflater.inflate(resource, null);
               LinearLayout itemView = (LinearLayout) view.findViewById(R.id.colCity);
               try {
                   JSONObject obj = jsonArr.getJSONObject(i);
                   view.setTag(obj.optString("id"));
                   fillView(obj, itemView);
               } catch (Exception e) {
               }
               // Added even when filling failed, keeping one view per record.
               items.add(view);
           }
       }
    }

    public List<View> getItems() {
        return this.items;
    }

    /**
     * getItems returns null until addViews runs again.
     */
    public void removeAllViews () {
        this.items = null;
    }

}
