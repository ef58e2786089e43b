/*
 * Renders product records from a JSONArray into rows using the proItem layout, either through
 * getView with a PickItemListHolder cached in the row's tag, or through addViews into a retained
 * items list that delView prunes by id tag. fillView chooses between a video thumbnail and a
 * photo. A non-empty video_url hides the photo and loads the URL into videoItem. Otherwise the
 * first entry of photos is shown: GIF URLs go to the inherited loadImage, others to Glide, and an
 * empty array gets the no_pic_1 placeholder.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class JsonPickProductListAdapter extends ImageLoader {

	protected LayoutInflater inflater;

	private Context context;
	protected int resource;

	/**
	 * Never null after construction, because a null argument is replaced by an empty array.
	 */
	private JSONArray proArr;
	private View.OnClickListener activityListener;

	private List<View> items;

	public JsonPickProductListAdapter(Context context, int resource, JSONArray proArr, View.OnClickListener activityListener) {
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
			holderObj.itemView = (LinearLayout) convertView.findViewById(R.id.proItem);

			convertView.setTag(holderObj);

		} else {
			holderObj = (PickItemListHolder) convertView.getTag();
		}

		// If getJSONObject fails, a recycled row keeps both its old content and its old holder
		// record.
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

			Object object = itemObj.get("id");

			String id = object.toString();
			String itemTitle = itemObj.getString("title");
			// video_url, photos, on_shelf and title are all required. A missing key, a non-array
			// photos value or a non-integer on_shelf aborts the fill and prints the stack trace.
			String videoUrl = itemObj.getString("video_url");

			JSONArray photosArr = (JSONArray) itemObj.get("photos");

			int onShelf = itemObj.getInt("on_shelf");

			ImageView postPhotoTmp = (ImageView) itemView.findViewById(R.id.postPhoto);

			FrameLayout videoItemBox = (FrameLayout) itemView.findViewById(R.id.videoItemBox);
			ImageView videoItem = (ImageView) itemView.findViewById(R.id.videoItem);

			// Both visibilities are set on each branch because a recycled row that showed a video
			// must hide videoItemBox when it is reused for a photo record, and the other way
			// round.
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

				// Only the first photo's url is used. Example: photos
				// [{url:"a.gif"},{url:"b.jpg"}] shows a.gif through loadImage.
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

			TextView itemTitleTmp = (TextView) itemView.findViewById(R.id.itemTitle);
			itemTitleTmp.setText(itemTitle);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void delView(String id) {
		int delIndex = -1;

		for (int i = 0; i < items.size(); i++) {
			// The last matching row is removed, and only one row per call.
			if (items.get(i).getTag().toString().equals(id)) {
				delIndex = i;
			}
		}

		if (delIndex > -1) {
			items.remove(delIndex);
		}
	}

	public void addViews() {
		// The overload rejects an empty array as well, so this check only skips the call.
		if (proArr != null && proArr.length() > 0) {
			addViews(proArr);
		}
	}

	public void addViews(JSONArray array) {

		if (array != null && array.length() > 0) {

			if (items == null) items = new ArrayList<View>();

			for (int i = 0, size = array.length(); i < size; i++) {

				View item = inflater.inflate(this.resource, null);
				LinearLayout itemview = (LinearLayout) item.findViewById(R.id.proItem);
				try {
					JSONObject itemObj = array.getJSONObject(i);
					// optString returns an empty string when id is missing, so such rows cannot be
					// matched by a real id in delView.
					item.setTag(itemObj.optString("id"));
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

	/**
	 * getItems returns null after this until addViews runs again.
	 */
	public void removeAllViews() {
		items = null;
	}
}
