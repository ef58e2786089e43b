/*
 * Turns a JSON array of businesses into ready-made row views built from biz_list_item_1_photo, for
 * a caller that places them itself. getViews reads each object's fields, loads its photo, fills
 * the name, description, category, city and item count, and sets the follow button's state. Every
 * click goes to the one activityListener, which tells follow clicks apart by an "on" or "off"
 * prefix on the button's tag. An entry that throws is dropped without logging.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonBizListItemAdapter extends ImageLoader {

	private Context context;
	private JSONArray resultArr;
	
    private View.OnClickListener activityListener;
    private boolean editable;
	
	/**
	 * resultArr may be null, in which case getCount returns 0 and getViews returns null.
	 */
	public JsonBizListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}
	
	@Override
	public int getCount() {
		if (resultArr != null) {
			return resultArr.length();
		} else 
			return 0;
	}
	
	/**
	 * Returns the position, not the JSON object.
	 */
	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}


	/**
	 * Rows come from getViews; this method supplies none.
	 */
	@Override
	public View getView(int index, View view, ViewGroup arg2) {
		return null;
	}
    
	/**
	 * Returns null when the array is null or empty. Missing keys are caught by the outer try, and
	 * failures while binding views are caught by the inner one; either way the entry is left out
	 * of the list.
	 */
	public ArrayList<View> getViews() {
		if (resultArr != null && resultArr.length() > 0) {
			ArrayList<View> cstList = new ArrayList<View>();
			for (int k = 0; k < resultArr.length(); k++) {
				try {
					JSONObject obj = resultArr.getJSONObject(k);
					// id is read with get and concatenated to text, so both numeric and string ids
					// give the same tag text.
					String id = "" + obj.get("id");
					String name = obj.getString("name");
					String desc = obj.getString("desc");
					String photoUrl = obj.getString("photo_normal");
					// biz_cat_name and status are read here only so that an entry lacking them, or
					// with a status that is not an int, throws and is skipped.
					obj.getString("biz_cat_name");
					
					//biz city
					String city = "";
					if (obj.has("city_name")) {
						city = obj.getString("city_name");
					}
					
					obj.getInt("status");
					String createTime = obj.getString("open_time");
					
					String catName = obj.getString("biz_cat_name");
					String itemCount = Utils.toStringValue(obj.get("items_count"));
					// followed must be convertible to an int, or the entry is skipped.
					int followed = obj.getInt("followed");
					
					View view = View.inflate(context, R.layout.biz_list_item_1_photo, null);
					view.setTag(id);
					ImageView postPhoto = (ImageView)view.findViewById(R.id.postPhoto);
					postPhoto.setImageResource(R.drawable.img_bg_hor_card);
					
					// An empty photo_normal shows the default business icon; otherwise a GIF
					// suffix ("gif" or "GIF") goes through loadImage and any other image through
					// Glide.
					if (Utils.isNullOrEmpty(photoUrl)) {
						postPhoto.setImageResource(R.drawable.default_biz_icon);
					} else {
				    	try {
                    		if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
                    			loadImage(postPhoto, photoUrl);
                    		} else {
                    			Glide.with(context).load(photoUrl).into(postPhoto);
                    		}
            			} catch (Exception e) {
            			}
            		}
					
					TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
					TextView itemDesc = (TextView)view.findViewById(R.id.itemDesc);
					TextView itemCategory = (TextView)view.findViewById(R.id.itemCat);
					TextView biz_item_count = (TextView)view.findViewById(R.id.itemCount);
					
					try {
						TextView bizTag = (TextView)view.findViewById(R.id.bizTag);
						TextView itemTag = (TextView)view.findViewById(R.id.itemTag);
						LinearLayout itemCatBox = (LinearLayout)view.findViewById(R.id.itemCatBox);
						LinearLayout bizTagBox = (LinearLayout)view.findViewById(R.id.bizTagBox);
						
						bizTag.setText(city);
						// The city and category boxes are only ever made visible here, never
						// hidden, so an empty value leaves the visibility the layout sets.
						if (!Utils.isNullOrEmpty(city)) {
							bizTagBox.setVisibility(View.VISIBLE);
						}
						
						
						// The count text is the items_count value followed by the shs string.
						biz_item_count.setText(itemCount +context.getResources().getString(R.string.shs));
						
						if (!Utils.isNullOrEmpty(createTime)) {
							itemTag.setVisibility(View.VISIBLE);
						}
						
						TextView followBtn = (TextView)view.findViewById(R.id.followBtn);
						// For example, followed 1 with id 42 gives the tag "on42", and any other
						// value gives "off42", so the listener can read the current state and the
						// id from one string.
						if (followed == 1) {
							followBtn.setTag("on" + id);
							followBtn.setBackgroundResource(R.drawable.ilike_on);
						} else {
							followBtn.setTag("off" + id);
							followBtn.setBackgroundResource(R.drawable.ilike_off);
						}
						followBtn.setOnClickListener(activityListener);
						ImageView delBtn = (ImageView)view.findViewById(R.id.delBtn);
						
						itemTitle.setText(name);
						itemDesc.setText(desc);
						itemCategory.setText(catName);
						if (!Utils.isNullOrEmpty(catName)) {
							itemCatBox.setVisibility(View.VISIBLE);
						}
						
						// The row itself responds to clicks only when the adapter is editable; the
						// follow button is always wired.
						if (editable) {
							view.setOnClickListener(activityListener);
						}
						cstList.add(view);
					} catch(Exception e) {
					}
				} catch(Exception e) {
				}
			}
			return cstList;
		}
		return null;
	}
}
