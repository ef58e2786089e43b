/*
 * Builds a ready-made list of views for businesses whose status is 1, one pick_biz_list_item
 * layout per record, tagged with the full JSON record. Callers take the rows from getViews;
 * getCount reports the size of the unfiltered array.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPickBizListItemAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener activityListener;
	/**
	 * Kept as passed and possibly null; getCount then reports 0.
	 */
	private JSONArray resultArr;

	public JsonPickBizListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	@Override
	public int getCount() {
		if (resultArr != null) {
			return resultArr.length();
		} else {
			return 0;
		}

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
		return null;
	}

	public ArrayList<View> getViews() {
		ArrayList<View> views = null;

		// A null or empty array yields null, while an array whose entries are all filtered out
		// yields an empty list.
		if (resultArr != null && resultArr.length() > 0) {

			views = new ArrayList<View>();

			for (int i = 0; i < resultArr.length(); i++) {

				try {
					JSONObject itemObj = resultArr.getJSONObject(i);

					// All four keys must be present, and status must be an integer; otherwise the
					// entry is silently skipped.
					Object object = itemObj.get("id");
					String id = object.toString();
					String itemTitle = itemObj.getString("name");
					String itemPhoto = itemObj.getString("photo_normal");
					int onShelf = itemObj.getInt("status");

					// Only status 1 produces a view, so the returned list can be shorter than
					// getCount.
					if (onShelf == 1) {

						View view = View.inflate(context, R.layout.pick_biz_list_item, null);
						// The tag holds the whole JSONObject, not just the id string, so a click
						// listener can read any field.
						view.setTag(itemObj);

						ImageView postPhotoTmp = (ImageView) view.findViewById(R.id.postPhoto);

						if (Utils.isNullOrEmpty(itemPhoto)) {
							postPhotoTmp.setImageResource(R.drawable.no_pic_1);
						} else {

							// The suffix check is case-sensitive on "gif" and "GIF" only; other
							// URLs go to Glide.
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

						TextView itemTitleTmp = (TextView) view.findViewById(R.id.itemTitle);
						itemTitleTmp.setText(itemTitle);

						views.add(view);

					}

				} catch (Exception e) {

				}

			}

		}

		return views;
	}

}
