/*
 * Serves browsable circle rows in two separate ways that share fillView. In the first, getView
 * recycles views through an ItemHolder and reads itemArr, which getCount also counts. In the
 * second, addViews prebuilds id-tagged rows into items, handled by getItems, delView and
 * removeAllViews. fillView shows the icon, name, update time, description, adder avatar and name,
 * and the item and member counts. A GIF icon goes through the inherited loadImage and any other
 * icon through Glide. Any field error appears as a Toast.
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
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateCircleBrowseAdapter extends ImageLoader{

	private Context context;
	protected LayoutInflater inflater;
	/**
	 * Layout inflated in both paths; it must contain privateCircleItem.
	 */
	protected int resource;
	private JSONArray itemArr;
    /**
     * Separate from itemArr and not counted by getCount.
     */
    private List<View> items;
	private View.OnClickListener activityListener;

	public PrivateCircleBrowseAdapter(Context context, int layout, JSONArray circleArr, View.OnClickListener ocl) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		resource = layout;
		this.itemArr = circleArr;
		this.activityListener = ocl;
	}
	
	public JSONArray getItemArr() {
		return itemArr;
	}
	/**
	 * Null becomes an empty array, so getView's getJSONObject calls never run on null.
	 */
	public void setItemArr(JSONArray itemArr) {
		if(itemArr == null){
			this.itemArr = new JSONArray();
		}else{
			this.itemArr = itemArr;
		}
	}
	
	@Override
	public int getCount() {		
		return itemArr != null ? itemArr.length() : 0;
	}

	@Override
	public Object getItem(int position) {		
		try {
			return itemArr.get(position);
		} catch (Exception e) {			
			return null;
		}
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder;
		// Only a fresh inflation creates a holder; recycled views reuse the one in their tag.
		if (convertView == null) {
			 
			convertView = inflater.inflate(resource, null) ;
			itemHolder = new ItemHolder();
			itemHolder.itemView = (LinearLayout) convertView.findViewById(R.id.privateCircleItem);
			convertView.setTag(itemHolder);
			
		}else{			
			itemHolder = (ItemHolder) convertView.getTag();		
		}
		
		try {
			itemHolder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {
			
		}
		
		// Failures are swallowed, and the returned view may still show whatever it held before.
		try {
			fillView(itemArr.getJSONObject(position), itemHolder.itemView);				
		} catch (Exception e) {
			
		}
		
		
		return convertView;
	}
	
	/**
	 * Reads circle_icon, name, update_time, desc, adder_id, adder_name, adder_avatar, item_count
	 * and subscriber_count with getString. The first missing key stops filling, leaves later
	 * fields unchanged and shows its message in a Toast.
	 */
	public void fillView(JSONObject obj, View view){
		
		try {
			
			LinearLayout itemLink = (LinearLayout)view.findViewById(R.id.itemLink);
			itemLink.setTag(obj);
			itemLink.setOnClickListener(activityListener);
			// Both clickable views are tagged before any getString call, so they carry the object
			// even when a later key is missing.
			View itemOpt = view.findViewById(R.id.itemOpt);
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(activityListener);
			
			ImageView itemLogo = (ImageView)view.findViewById(R.id.itemLogo);		
			String itemIcon = obj.getString("circle_icon");
            if(!Utils.isNullOrEmpty(itemIcon)){

                // Only the exact suffixes "gif" and "GIF" match: ".../a.gif" goes to loadImage,
                // while ".../a.Gif" goes to Glide.
                if((itemIcon.endsWith("gif") || itemIcon.endsWith("GIF"))){

                    try {
                        loadImage(itemLogo, itemIcon);
                    } catch (Exception e) {
                    }

                }else{

                    try{

						Glide
						.with(context)
						.load(itemIcon)
						.into(itemLogo);

                    }catch(Exception e){

                    }

                }


            }else{
                itemLogo.setImageResource(R.drawable.default_group_icon);
            }
            
            TextView itemName = (TextView)view.findViewById(R.id.itemName);
			String name = obj.getString("name");			
			itemName.setText(name);

			TextView updateTime = (TextView)view.findViewById(R.id.updateTime);
			String timeText = obj.getString("update_time");			
			updateTime.setText(timeText);

			TextView itemDesc = (TextView)view.findViewById(R.id.itemDesc);
			String itemDescStr = obj.getString("desc");			
			itemDesc.setText(itemDescStr);

			String adderId = obj.getString("adder_id");
			String adderName = obj.getString("adder_name");
			String adderAvatar = obj.getString("adder_avatar");

			ImageCircleView adderPhoto = (ImageCircleView)view.findViewById(R.id.adderPhoto);
			// The avatar is reset to the default first, so a row with an empty adder_avatar does
			// not show an image from an earlier use of this view.
			adderPhoto.setImageResource(R.drawable.default_user_icon);
			if(!Utils.isNullOrEmpty(adderAvatar)){
				try{
					Glide
					.with(context)
					.load(adderAvatar)
					.into(adderPhoto);
				}catch(Exception e){

				}
			}
			
            // The adder id tags both the avatar and the name view.
            adderPhoto.setTag(adderId);
            TextView adderNameView = (TextView)view.findViewById(R.id.adderName);
            adderNameView.setText(adderName);
			adderNameView.setTag(adderId);
			
			TextView itemCount = (TextView)view.findViewById(R.id.itemCount);
			String itemCountStr = obj.getString("item_count");			
			// For example, item_count "12" gives "12 " followed by the feed_title string.
			itemCount.setText(itemCountStr + " " + context.getString(R.string.feed_title));

			TextView itemMember = (TextView)view.findViewById(R.id.itemMember);
			String itemMemberStr = obj.getString("subscriber_count");			
			itemMember.setText(itemMemberStr + " " + context.getString(R.string.set_members));
	
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
		
	}

	/**
	 * The last row whose id tag equals item_id is removed, and only from items. This throws if
	 * addViews has never run or removeAllViews cleared the list.
	 */
	public void delView(String item_id){
        int viewLoc = -1;
        for(int i=0; i<items.size(); i++){
            View privateCircleView = items.get(i);
            Object viewTag = privateCircleView.getTag();
            if(viewTag != null && viewTag.toString().equals(item_id)){
                viewLoc = i;
                
            }
        }
        
        if(viewLoc > -1){
            items.remove(viewLoc);
        }
        
    }
    
    public void addViews(){
        addViews(itemArr);
    }
    
    /**
     * Appends one row per element, creating items on first use; null or empty input is ignored.
     */
    public void addViews(JSONArray circleArr){
        
        if(circleArr != null && circleArr.length() > 0){
            
            if(items == null){
                items = new ArrayList<View>();
            }
            
            for(int i=0; i<circleArr.length(); i++){

				View iView = inflater.inflate(resource, null) ;
				LinearLayout itemView = (LinearLayout) iView.findViewById(R.id.privateCircleItem);
				
				try {
					
					iView.setTag(circleArr.getJSONObject(i).optString("id"));
					fillView(circleArr.getJSONObject(i), itemView);
					
				} catch (Exception e) {
					
				}			
				// Outside the try, so rows whose fill failed are still added.
				items.add(iView);
            }
   
        }
    }

	public List<View> getItems(){
        return this.items;
    }
    
    /**
     * getItems returns null after this until addViews runs again.
     */
    public void removeAllViews(){
        this.items = null;
    }

}
