/*
 * Builds a ready-made list of views, one pick_product_list_item layout per record whose on_shelf
 * equals LesConst.ITEM_ON, each tagged with its full JSON record. Each view shows either a video
 * thumbnail, when video_url is non-empty, or the first photo, using loadImage for GIF URLs, Glide
 * otherwise, and a placeholder when there are no photos. Callers take the rows from getViews;
 * getCount reports the size of the unfiltered array.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPickProductListItemAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener activityListener;
	/**
	 * Kept as passed and possibly null; getCount then reports 0.
	 */
	private JSONArray resultArr;
	private boolean editable;

	public JsonPickProductListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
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

		// A null or empty array yields null, while an array whose entries are all off the shelf
		// yields an empty list.
		if (resultArr != null && resultArr.length() > 0) {

			views = new ArrayList<View>();

			for (int i = 0; i < resultArr.length(); i++) {

				try {
					JSONObject itemObj = resultArr.getJSONObject(i);

					Object object = itemObj.get("id");

					String id = object.toString();
					String itemTitle = itemObj.getString("title");
					String videoUrl = itemObj.getString("video_url");
					// A missing key or a non-array photos value throws, and the catch below skips
					// the entry without adding a view.
					JSONArray photosArr = (JSONArray) itemObj.get("photos");
					int onShelf = itemObj.getInt("on_shelf");

					// Only on-shelf records produce a view, so the result can be shorter than
					// getCount.
					if (onShelf == LesConst.ITEM_ON) {

						View view = View.inflate(context, R.layout.pick_product_list_item, null);
						// The tag holds the whole JSONObject, so a click handler can read any
						// field of the picked product.
						view.setTag(itemObj);

						ImageView postPhotoTmp = (ImageView) view.findViewById(R.id.postPhoto);

						FrameLayout videoItemBox = (FrameLayout) view.findViewById(R.id.videoItemBox);
						ImageView videoItem = (ImageView) view.findViewById(R.id.videoItem);

						// Both visibilities are set explicitly, so the outcome does not depend on
						// the layout's defaults.
						if (!Utils.isNullOrEmpty(videoUrl)) {

							postPhotoTmp.setVisibility(View.GONE);
							videoItemBox.setVisibility(View.VISIBLE);

							try {
								Glide.with(context).load(videoUrl).into(videoItem);
							} catch (Exception e) {
							}
						} else {

							videoItemBox.setVisibility(View.GONE);
							postPhotoTmp.setVisibility(View.VISIBLE);

							String itemPhoto = "";

							// An empty photos array shows no_pic_1; otherwise only the first
							// entry's url is loaded.
							if (photosArr != null && photosArr.length() != 0) {
								JSONObject photoObj = photosArr.getJSONObject(0);
								itemPhoto = photoObj.getString("url");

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

							} else {
								postPhotoTmp.setImageResource(R.drawable.no_pic_1);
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
