/*
 * Lists group members for choosing an admin, driven by a JSONArray of objects with id, name and
 * avatar. fillView draws one member's avatar, name and a check icon. The icon is checked only for
 * the member whose id matches adminId ignoring case, and fillView writes picked 1 or 0 back into
 * that JSON object, which is also the icon's tag handed to the activity listener. getView binds
 * rows from itemArr with holder reuse, while addViews builds a separate list of ready views tagged
 * by id that delView and removeAllViews manage.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.PickItemListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditGroupAdminAdapter extends ImageLoader {
	private List<View> items;
	protected LayoutInflater inflater;
	private Context context;
	protected int resource;
	private JSONArray itemArr;
	private View.OnClickListener activityListener;
	private String adminId = "";

	public EditGroupAdminAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener, String adminId) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// A null array becomes an empty one, so getCount and getItem work before any data arrives.
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		this.activityListener = activityListener;
		this.adminId = adminId;
	}

	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray items) {
		this.itemArr = items;
	}

	public int getCount() {
		return (this.itemArr != null) ? this.itemArr.length() : 0;
	}

	public Object getItem(int position) {
		// An out-of-range position makes JSONArray throw, and the method then returns null.
		try {
			return this.itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		PickItemListHolder friendHolder = null;
		if (view == null) {
			view = this.inflater.inflate(this.resource, null);

			friendHolder = new PickItemListHolder();
			friendHolder.itemView = ((LinearLayout) view.findViewById(R.id.userItem));

			view.setTag(friendHolder);
		} else {
			friendHolder = (PickItemListHolder) view.getTag();
		}
		try {
			JSONObject item = this.itemArr.getJSONObject(position);

			// Binding failures are swallowed, and the recycled view keeps its previous content.
			fillView(item, friendHolder.itemView);

			friendHolder.itemObj = item;
		} catch (Exception localException) {
		}
		return view;
	}

	public void fillView(JSONObject item, View view) {
		try {
			String itemId = item.get("id") + "";
			String itemName = item.getString("name");
			String itemAvatar = item.getString("avatar");

			ImageView photoView = (ImageView) view.findViewById(R.id.postPhoto);
			// Sets the placeholder first so a recycled row does not show the previous member's
			// avatar while Glide loads.
			photoView.setImageResource(R.drawable.img_bg_hor);
			if (Utils.isNullOrEmpty(itemAvatar)) {
				photoView.setImageResource(R.drawable.icon_avatar);
			} else {
				try {
					Glide.with(this.context).load(itemAvatar).into(photoView);
				} catch (Exception e) {
					
				}
			}

			((TextView) view.findViewById(R.id.itemTitle)).setText(itemName);

			ImageView editView = (ImageView) view.findViewById(R.id.editItem);
			editView.setTag(item);
			editView.setOnClickListener(this.activityListener);
			// adminId is consulted on every bind, so calling setAdminId and redrawing moves the
			// check mark, and the picked flag in the JSON follows it.
			if (itemId.equalsIgnoreCase(this.adminId)) {
				item.put("picked", 1);
				editView.setImageResource(R.drawable.icon_checked);
			} else {
				item.put("picked", 0);
				editView.setImageResource(R.drawable.icon_unchecked);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delView(String tag) {
		int delPos = -1;
		// The loop runs to the end, so when several views share the tag, the last one is removed.
		for (int i = 0; i < this.items.size(); i++) {
			Object viewTag = this.items.get(i).getTag();
			if (viewTag != null && viewTag.toString().equals(tag)) {
				delPos = i;
			}
		}
		if (delPos > -1)
			this.items.remove(delPos);
	}

	public void addViews() {
		if ((this.itemArr != null) && (this.itemArr.length() > 0))
			addViews(this.itemArr);
	}

	public void addViews(JSONArray itemArr) {
		if ((itemArr != null) && (itemArr.length() > 0)) {
			if (this.items == null) {
				this.items = new ArrayList();
			}

			int len = itemArr.length();
			for (int i = 0; i < len; i++) {
				View view = this.inflater.inflate(this.resource, null);
				LinearLayout itemView = (LinearLayout) view.findViewById(R.id.userItem);
				try {
					// This id tag is what delView later matches against.
					view.setTag(itemArr.getJSONObject(i).optString("id"));
					fillView(itemArr.getJSONObject(i), itemView);
				} catch (Exception localException) {
				}
				this.items.add(view);
			}
		}
	}

	public List<View> getItems() {
		return this.items;
	}

	public void removeAllViews() {
		this.items = null;
	}
}
