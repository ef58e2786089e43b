/*
 * Renders a JSON array of material entries, each a video or a photo, as list rows through getView
 * or as a kept list of views built by addViews. fillView chooses between the video box and the
 * photo box from video_url, loads the media, writes title and time, and shows management controls
 * according to the role and opt strings given at construction. The options button hands the item,
 * with the role written into it, to the shared click listener. The kept views exist only between
 * addViews and removeAllViews.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.MaterialListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialListAdapter extends ImageLoader {
	
	/**
	 * May be null after setItemArr(null); getCount then reports zero and addViews() adds nothing.
	 */
	private JSONArray itemArr;
	private List<View> items;
	private View.OnClickListener activityListener;
	private View.OnClickListener rootActivityListener;
	
	protected Context context;
	protected int resource;
	protected LayoutInflater inflater;
	/**
	 * Compared with "seller" to show the management box and choose the entry icon; opt matters
	 * only when it equals "send".
	 */
	private String role;
	private String opt;
	
	public MaterialListAdapter(Context context, int resource, JSONArray itemArr,
			String role, String opt, View.OnClickListener activityListener,
			View.OnClickListener rootActivityListener) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		
		this.role = role;
		this.opt = opt;
		this.activityListener = activityListener;
		this.rootActivityListener = rootActivityListener;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return itemArr != null ? itemArr.length() : 0;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		try {
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MaterialListHolder mainHolder = null;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(resource, null);
			mainHolder = new MaterialListHolder();
			mainHolder.itemView = (LinearLayout) v.findViewById(R.id.materialItem);

			v.setTag(mainHolder);
		} else {
			mainHolder = (MaterialListHolder) v.getTag();
		}
		
		try {
			// The row's click listener is set after filling and is skipped only when the entry
			// cannot be read as an object, since fillView swallows its own failures.
			mainHolder.item = itemArr.getJSONObject(position);
			fillView(mainHolder.item, mainHolder.itemView);
			mainHolder.itemView.setOnClickListener(activityListener);
		} catch (Exception e) {}
		
		return v;
	}
	
	public void fillView(JSONObject item, View itemView) {
		try {
			// Required fields; a missing one aborts filling the row.
			item.getString("id");
			String title = item.getString("title");
			item.getString("desc");
			String videoUrl = item.getString("video_url");
			item.getString("item_id");
			item.getString("item_type");
			if (item.has("album_id")) {
				item.getString("album_id");
			}
			// Unlike the required fields, a missing time leaves the time text blank.
			String addTimeFormat = item.has("add_time_format") ? 
					item.getString("add_time_format") : "";
			JSONObject photoObj = null;
			if (item.has("photo")) {
				photoObj = item.getJSONObject("photo");
			} 
			
			LinearLayout materialItem = (LinearLayout) itemView.findViewById(R.id.materialItem);
			ImageView postPhoto = (ImageView) itemView.findViewById(R.id.postPhoto);
			FrameLayout videoItemBox = (FrameLayout) itemView.findViewById(R.id.videoItemBox);
			ImageView videoItem = (ImageView) itemView.findViewById(R.id.videoItem);

			// A non-empty video_url wins even when a photo is present; the photo is then never
			// loaded.
			if (!Utils.isNullOrEmpty(videoUrl)) {
				// This is a video file.
				postPhoto.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);
				
        		try {
        			Glide.with(context).load(videoUrl).into(videoItem);
        		} catch (Exception e) {}
				
			} else {
				// This is an image file.
				videoItemBox.setVisibility(View.GONE);
				postPhoto.setVisibility(View.VISIBLE);
				
				if (photoObj == null) {
					postPhoto.setImageResource(R.drawable.no_pic_vertical);
				} else {
					try {
						String photoUrl = photoObj.getString("url_normal");
						// The suffix test matches only these two spellings, so a name ending in
						// Gif goes through Glide; gif URLs go to the inherited loadImage.
						if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
							loadImage(postPhoto, photoUrl);
						} else {
							Glide.with(context).load(photoUrl).into(postPhoto);
						}
	        		} catch (Exception e) {}
				}
			}
			
			RelativeLayout profileManageBox = (RelativeLayout) itemView.findViewById(R.id.profileManageBox);
			if ("seller".equals(role)) {
				profileManageBox.setVisibility(View.VISIBLE);
			} else {
				profileManageBox.setVisibility(View.GONE);
			}
			
			TextView itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
			itemTitle.setText(title);
			
			TextView postTime = (TextView) itemView.findViewById(R.id.postTime);
			postTime.setText(addTimeFormat);
			
			 ImageView itemOpt = (ImageView) itemView.findViewById(R.id.itemOpt);
			 // This writes into the same object held in itemArr, so every entry drawn so far
			 // carries the role afterwards.
			 item.put("role", role);
			 itemOpt.setTag(item);
			 itemOpt.setOnClickListener(activityListener);
			 
			 ImageView iconEntry = (ImageView) itemView.findViewById(R.id.iconEntry);
			 // Role seller with opt send shows the icon; role seller with any other opt hides it;
			 // any other role, null included, shows it.
			 if ("send".equals(opt) || !"seller".equals(role)) {
				 iconEntry.setVisibility(View.VISIBLE);
			 } else {
				 iconEntry.setVisibility(View.GONE);
			 }
			 
			 if ("seller".equals(role)) {
				profileManageBox.setVisibility(View.VISIBLE);
			 } else {
				profileManageBox.setVisibility(View.GONE);
			 }
		} catch (Exception e) {
		}
	}
	
	/**
	 * This assumes addViews built items first, otherwise it throws. A row is found by the item its
	 * options button carries (the row's own tag is left to the holder); rows that failed to fill
	 * are skipped.
	 */
	public void delView(String itemId) {
		int itemIndex = -1;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i).findViewById(R.id.itemOpt).getTag();
			// Without a break, the last matching row is removed when ids repeat.
			if (item instanceof JSONObject && ((JSONObject) item).optString("id").equals(itemId)) {
				itemIndex = i;
			}
		}

		if (itemIndex > -1) {
			items.remove(itemIndex);
		}
	}
	
	public void addViews() {
		addViews(itemArr);
	}
	
	public void addViews(JSONArray arr) {
		// Rows are appended to earlier ones, and the root keeps no tag, which is why delView looks
		// at the options button.
		if ((arr != null) && (arr.length() > 0)) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			int len = arr.length();
			
			for (int i = 0; i < len; i++) {
				View v = inflater.inflate(resource, null);
				LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.materialItem);
				
				try {
					fillView(arr.getJSONObject(i), linearLayout);
				} catch (Exception e) {}
				
				// A row is kept even if its entry failed to fill; such rows are the ones delView
				// skips.
				items.add(v);
			}
		}
	}

	public List<View> getItems() {
		return items;
	}
	
	public void removeAllViews() {
		// delView needs a fresh addViews after this.
		items = null;
	}

}
