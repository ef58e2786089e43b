/*
 * Renders business records from a JSONArray into rows whose itemBiz layout shows a photo and name.
 * Rows come either from getView, which caches a PickItemListHolder in the row's tag, or from
 * addViews, which builds a retained items list that delView prunes by id tag. Both paths use
 * fillView. fillView sends GIF URLs to the inherited loadImage, other URLs to Glide, and an empty
 * photo to the no_pic_1 placeholder.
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

public class JsonPickBizListAdapter extends ImageLoader {

	protected LayoutInflater inflater;

	private Context context;
	protected int resource;

	/**
	 * Never null after construction, because a null argument is replaced by an empty array.
	 */
	private JSONArray proArr;
	private View.OnClickListener activityListener;

	private List<View> items;

	public JsonPickBizListAdapter(Context context, int resource, JSONArray proArr, View.OnClickListener activityListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;

		if (proArr == null) {
			this.proArr = new JSONArray();
		} else {
			this.proArr = proArr;
		}
		this.activityListener = activityListener;
	}

	@Override
	public int getCount() {
		if (proArr != null) {
			return proArr.length();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		try {
			return proArr.get(position);
		} catch (Exception e) {

		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PickItemListHolder holderObj = null;

		if (convertView == null) {

			convertView = inflater.inflate(this.resource, null);

			holderObj = new PickItemListHolder();
			holderObj.itemView = (LinearLayout) convertView.findViewById(R.id.itemBiz);

			convertView.setTag(holderObj);

		} else {
			holderObj = (PickItemListHolder) convertView.getTag();
		}

		// holderObj.itemObj is updated only after fillView returns, so when getJSONObject fails a
		// recycled row keeps its previous record.
		try {
			JSONObject itemObj = proArr.getJSONObject(position);

			fillView(itemObj, holderObj.itemView);

			holderObj.itemObj = itemObj;

		} catch (Exception e) {

		}

		return convertView;
	}

	public void fillView(JSONObject itemObj, View itemView) {

		try {

			// id, name, photo_normal and a numeric status are all required. A missing key or
			// non-integer status aborts the whole fill and prints the stack trace, leaving the row
			// as inflated or, if recycled, with old content.
			Object object = itemObj.get("id");
			String id = object.toString();
			String itemTitle = itemObj.getString("name");
			String itemPhoto = itemObj.getString("photo_normal");
			int onShelf = itemObj.getInt("status");

			ImageView postPhotoTmp = (ImageView) itemView.findViewById(R.id.postPhoto);

			if (Utils.isNullOrEmpty(itemPhoto)) {
				postPhotoTmp.setImageResource(R.drawable.no_pic_1);
			} else {

				// The test matches exactly "gif" or "GIF" at the end: "a.GIF" goes to loadImage,
				// "a.jpg" and "a.Gif" go to Glide.
				if (itemPhoto.endsWith("gif") || itemPhoto.endsWith("GIF")) {
					try {
						loadImage(postPhotoTmp, itemPhoto);
					} catch (Exception e) {
					}
				} else {
					try {
						Glide.with(context).load(itemPhoto).into(postPhotoTmp);
					} catch (Exception e) {
					}
				}

			}

			TextView itemTitleTmp = (TextView) itemView.findViewById(R.id.itemTitle);
			itemTitleTmp.setText(itemTitle);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void delView(String id) {
		int delIndex = -1;

		// A row whose tag was never set is skipped; with duplicate ids the last match is removed.
		for (int i = 0; i < items.size(); i++) {
			Object tag = items.get(i).getTag();
			if (tag != null && tag.toString().equals(id)) {
				delIndex = i;
			}
		}

		if (delIndex > -1) {
			items.remove(delIndex);
		}
	}

	public void addViews() {
		// Empty arrays are also rejected by the overload, so this check only avoids the call.
		if (proArr != null && proArr.length() > 0) {
			addViews(proArr);
		}
	}

	public void addViews(JSONArray array) {

		if (array != null && array.length() > 0) {

			if (items == null) items = new ArrayList<View>();

			for (int i = 0, size = array.length(); i < size; i++) {

				View item = inflater.inflate(this.resource, null);
				LinearLayout itemview = (LinearLayout) item.findViewById(R.id.itemBiz);
				try {
					JSONObject itemObj = array.getJSONObject(i);
					// The tag is the id converted to text, so a numeric 12 becomes "12" and can
					// match delView's string. When id is missing, the row is still added, untagged
					// and unfilled.
					item.setTag(itemObj.get("id").toString());
					fillView(itemObj, itemview);
				} catch (Exception e) {

				}

				items.add(item);

			}
		}
	}

	public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
		items = null;
	}
}
