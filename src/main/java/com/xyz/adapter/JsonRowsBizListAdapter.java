/*
 * Renders a JSON array of business records as item views in two ways: lazily through getView,
 * which keeps a holder on each recycled view, or eagerly through addViews, which builds one view
 * per record into the items list. Both paths pass each record and its bizItem layout to fillView.
 * fillView reads the fields, binds the text, photo, member icon, follow button and more button,
 * and attaches the shared click listener. Tags carry what the listener needs: the record id on the
 * item, photo and title, an on/off-prefixed id on the follow button, and the whole record on the
 * more button.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowsBizItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRowsBizListAdapter extends ImageLoader {

	protected Context context;
	protected LayoutInflater inflater;
	protected int resource;
	private JSONArray itemArr;
	/**
	 * One listener is shared by every clickable view, so it must tell clicks apart by view and
	 * tag.
	 */
	private View.OnClickListener activityListener = null;
	/**
	 * Views built by addViews; this is null until the first non-empty addViews call and again
	 * after removeAllViews.
	 */
	private List<View> items;
	
	public JsonRowsBizListAdapter(Context c, int res, JSONArray itemArr, View.OnClickListener listener){
		 this.inflater = LayoutInflater.from(c);
		this.context = c;
		this.resource = res;
		// A null array is replaced with an empty one, so getCount and getView never see null.
		if(itemArr == null)
			this.itemArr = new JSONArray();
		else
			this.itemArr = itemArr;
		
		this.activityListener = listener;
	}
	
	public JSONArray getItemArr(){
		return itemArr;
	}

	/**
	 * Replaces only the backing array; views already built by addViews are left as they are.
	 */
	public void setItemArr(JSONArray itemArr) {
		
		if(itemArr == null)
			this.itemArr = new JSONArray();
		else
			this.itemArr = itemArr;
	}

	public int getCount() {
		
		if(itemArr != null)
			return itemArr.length();
		else
			return 0;
	}


	/**
	 * JSONArray.get throws on an out-of-range index, so that case returns null here.
	 */
	public Object getItem(int position) {
		try {
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}


	public long getItemId(int postion) {
		return postion;
	}

	
	/**
	 * A given convertView is reused, and the holder in its tag saves the bizItem lookup; a new
	 * view is inflated with no parent.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		RowsBizItemListHolder holder ;
		if(convertView==null){
			convertView = inflater.inflate(resource, null);
			
			holder = new RowsBizItemListHolder();
			
			holder.bizItemView = (RelativeLayout) convertView
							.findViewById(R.id.bizItem);
			convertView.setTag(holder);
		}else {
			holder = (RowsBizItemListHolder)convertView.getTag();
		}
		
		
		try {
			
			// A missing or non-object entry throws here, and the view is returned unfilled, still
			// showing what a recycled view held before.
			JSONObject obj = itemArr.getJSONObject(position);			
			
			fillView(obj,holder.bizItemView);

			holder.bizItemView.setOnClickListener(activityListener);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
	

	public void fillView(JSONObject obj, View bizItemView) {
		try {							
			
			// getString and getInt throw on any missing key, which skips the rest of the binding
			// for this record; only items_count goes through Utils.toIntValue.
			String id = obj.getString("id");			
			String name = obj.getString("name");							
			String desc = obj.getString("desc");			

			String photo = obj.getString("photo_normal");
			
			String city = obj.getString("city_name");
			
			int followed = obj.getInt("followed");
			
			String bizCatName = obj.getString("biz_cat_name");
			
			int itemsCnt = Utils.toIntValue(obj.get("items_count"));
			
			// set biz id
			bizItemView.setTag(id);		
			
			bizItemView.setOnClickListener(activityListener);

			ImageView photoView = (ImageView) bizItemView
					.findViewById(R.id.postPhoto);
			photoView.setTag(id);
			// The placeholder is set first, so a recycled view does not keep the previous record's
			// photo while the new one loads.
			photoView.setImageResource(R.drawable.img_bg_hor_card);

			
			
			try {
				
				// URLs ending in gif or GIF go to the inherited loadImage and all others go to
				// Glide; image errors are swallowed so the text binding below still runs.
				if(photo.endsWith("gif") || photo.endsWith("GIF")) {
					loadImage(photoView,photo);
				}else {
					Glide.with(context)
					.load(photo)
					.into(photoView);
				}

				
			} catch (Exception e) {
			}

			
						
			int status = obj.getInt("status");
			int isBizExpired = obj.getInt("is_biz_expired");
			String openTime = obj.getString("open_time");
			
			
			ImageView memberIcon = (ImageView) bizItemView.findViewById(R.id.memberIcon);
			
			// The member icon shows only for status 1 with a non-empty open_time and
			// is_biz_expired 0; for example, status 1 with is_biz_expired 1 hides it.
			if(status == 1 && 
					!Utils.isNullOrEmpty(openTime) &&
					isBizExpired ==0)
				memberIcon.setVisibility(View.VISIBLE);
			else
				memberIcon.setVisibility(View.GONE);

			
			

			TextView itemTitle = (TextView) bizItemView
					.findViewById(R.id.itemTitle);
			itemTitle.setTag(id);
			
			itemTitle.setText(name);
			

			TextView subTitle = (TextView) bizItemView.findViewById(R.id.itemCat);
			subTitle.setText(bizCatName);
			
			

			// biz_tag
			TextView bizTag = (TextView) bizItemView.findViewById(R.id.itemTag);
			bizTag.setText(desc);

			// followed 
			TextView followBtn = (TextView) bizItemView.findViewById(R.id.followBtn);
			followBtn.setOnClickListener(this.activityListener);
	
			// The tag joins state and id: for id 42, a followed record gives "on42" and an
			// unfollowed one gives "off42", so the listener knows which action applies.
			if(followed ==1) {
				followBtn.setText(context.getResources().getString(R.string.followed));
				followBtn.setTextColor(context.getResources().getColor(R.color.middle_grey));
				
				followBtn.setTag("on"+id);
				
				followBtn.setBackgroundResource(R.drawable.border_lighter_grey);
			}else {
				followBtn.setText(context.getResources().getString(R.string.set_followers));
				followBtn.setTextColor(context.getResources().getColor(R.color.black));
				
				followBtn.setTag("off"+id);
				
				followBtn.setBackgroundResource(R.drawable.border_app_color);
			}
		
			
			// more btn for views
			TextView moreBtn = (TextView) bizItemView.findViewById(R.id.moreBtn);
			// The whole JSON record is the tag, so the listener can read any field from the
			// clicked button.
			moreBtn.setTag(obj);
			

			moreBtn.setOnClickListener(activityListener);
			
			// The button shows only when items_count is strictly greater than AppConst.TOP_6; an
			// equal count hides it.
			if(AppConst.TOP_6 < itemsCnt) {
				moreBtn.setVisibility(View.VISIBLE);
			}else {
				moreBtn.setVisibility(View.GONE);
			}
			
			
			
			// top products views
			HorizontalScrollView topProductsBox = (HorizontalScrollView) bizItemView.findViewById(R.id.topProductsBox);
			GridView topProductsList = (GridView) bizItemView.findViewById(R.id.topProductsList);

			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Scans every built view and keeps the last index whose tag string equals key, which is the id
	 * set in addViews; an unknown key removes nothing.
	 */
	public void delView(String key) {
		int delIndex = -1;
		
		for(int i =0;i<items.size();i++) {
			View v = items.get(i);
			
			String _key = v.getTag().toString();
			
			if(_key.equals(key))
				delIndex = i;
		}
		
		if(delIndex > -1)
			items.remove(delIndex);
	
	}


	public void addViews() {

		addViews(itemArr);
	}
	
	/**
	 * Appends to items instead of replacing them, so repeated calls add up; call removeAllViews
	 * first to rebuild from scratch.
	 */
	public void addViews(JSONArray itemArr) {
		
		if (itemArr == null || itemArr.length() <= 0) {
			return;
		}

		if(items == null)
			items = new ArrayList<View>();

		int size = itemArr.length();

		for (int i = 0; i < size; i++) {

			View view = inflater.inflate(resource, null);
			
			RelativeLayout bizItemView = (RelativeLayout) view
					.findViewById(R.id.bizItem);
			

			try {
				JSONObject obj = itemArr.getJSONObject(i);				
				// optString does not throw when id is missing, unlike getString.
				view.setTag(obj.optString("id"));

				fillView(obj, bizItemView);

			} catch (Exception e) {
			}

			// The view is added even when its record failed, so items stays one-to-one with the
			// array.
			items.add(view);
		}

	}
	
	public List<View> getItems(){
		return items;
	}
	
	/**
	 * Drops the list; the next addViews starts a fresh one.
	 */
	public void removeAllViews() {		
		items = null;			
	}

}
