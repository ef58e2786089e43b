/*
 * Binds a JSON array of circle records into one-column rows, each showing an icon, a name and a
 * subscriber count, with all rows sharing one click listener. Rows come from two paths. getView
 * builds or recycles a row per position and keeps an ItemHolder in the row's tag. addViews
 * inflates a standalone view per record into the items list and tags it with the record's "id",
 * which delView later matches. Both paths fill through fillView, which also tags the inner item
 * view with its JSON record so the listener can read which circle was clicked.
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

public class CircleNavAdapter extends ImageLoader {
	protected Context context;
	protected LayoutInflater inflater;
	protected int resource;
	private View.OnClickListener activityListener;
	private JSONArray itemArr;
    private List<View> items;

    /**
     * A null array is replaced with an empty one, so counts and addViews start from zero records.
     */
    public CircleNavAdapter(Context context, int resource,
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
     * Unlike the constructor, this stores null as given, and getCount then reports 0.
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
	 * Returns the raw element, or null when the position is out of range or the array is null,
	 * because any exception is swallowed.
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
		// Only a fresh inflation creates a holder and looks up colCircle. A recycled row brings
		// its holder in its tag.
		if (convertView == null) {
			LayoutInflater inflater = this.inflater;
			rowView = inflater.inflate(this.resource, null);
			holder = new ItemHolder();
			holder.itemView = (LinearLayout) rowView
					.findViewById(R.id.colCircle);
			rowView.setTag(holder);
		} else {
			holder = (ItemHolder) rowView.getTag();
		}

		// Any failure here is swallowed, so a bad position returns the row still showing what it
		// was last bound to.
		try {
			holder.itemObj = itemArr.getJSONObject(position);
			fillView(holder.itemObj, holder.itemView);
			holder.itemView.setOnClickListener(this.activityListener);
		} catch (Exception e) {
		}
		return rowView;
	}

    /**
     * "name", "circle_icon" and "subscriber_count" must all be present, since getString throws on
     * a missing key. The catch then shows a short data_unloaded toast and leaves the texts
     * unchanged.
     */
    public void fillView (JSONObject itemObj, View itemView) {
        try {
            String name = itemObj.getString("name");
            String avatar = itemObj.getString("circle_icon");
            String memberCount = itemObj.getString("subscriber_count");
            itemView.setOnClickListener(activityListener);
            // The inner item view's tag holds the JSON record itself, apart from the outer row tag
            // that holds the holder or the id.
            itemView.setTag(itemObj);

            ImageView logoImageView = (ImageView) itemView.findViewById(R.id.image);
            // The default photo is set first, so a recycled row never keeps the previous circle's
            // icon while Glide loads or when the URL is empty.
            logoImageView.setImageResource(R.drawable.default_photo);
            if (!Utils.isNullOrEmpty(avatar)) {
                try {
                    Glide.with(this.context).load(avatar).into(logoImageView);
                } catch (Exception e) {
                }
            }

            TextView nameTextView = (TextView) itemView.findViewById(R.id.textView);
            nameTextView.setText(name);
            TextView memberView = (TextView) itemView.findViewById(R.id.tagView);
            // For example, subscriber_count "12" is shown as "12 " followed by the set_members
            // string.
            memberView.setText(memberCount + " " +
                    context.getResources().getString(R.string.set_members));
        } catch (Exception e) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.data_unloaded),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Compares the string form of each view's tag with orderId, and addViews sets that tag to the
     * record's "id". When several views match, the last one is removed. Requires items to be
     * non-null, so addViews must have run first.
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
     * Appends rather than replaces, so two calls without removeAllViews between them give
     * duplicate views. A null or empty array leaves items as it was, possibly null.
     */
    public void addViews (JSONArray jsonArr) {
        if (jsonArr != null && jsonArr.length() > 0) {
            if (items == null) {
                items = new ArrayList();
            }

            int len = jsonArr.length();
            for (int i = 0; i < len; i++) {
                View view = inflater.inflate(resource, null);
                LinearLayout itemView = (LinearLayout) view.findViewById(R.id.colCircle);
                try {
                    JSONObject obj = jsonArr.getJSONObject(i);
                    // This id string is the value delView compares against.
                    view.setTag(obj.optString("id"));
                    fillView(obj, itemView);
                } catch (Exception e) {
                }
                // The view is added even when reading or filling the record failed, so items gets
                // one view per array element.
                items.add(view);
            }
        }
    }

    public List<View> getItems() {
        return this.items;
    }

    /**
     * The list is dropped rather than cleared, so getItems returns null until addViews runs again.
     */
    public void removeAllViews () {
        this.items = null;
    }

}
