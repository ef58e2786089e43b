/*
 * Serves circle rows in two separate ways that share fillView. In the first, getView inflates or
 * recycles a view, keeping an ItemHolder in its tag, and fills it from itemArr; getCount counts
 * itemArr. In the second, addViews prebuilds rows into items, each tagged with the circle's "id",
 * and getItems, delView and removeAllViews work on that list; getCount ignores it. fillView
 * attaches the circle JSON to the link and option views, so the activity listener receives the
 * full object on click.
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
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateCircleAdapter extends ImageLoader{

	private Context context;
	protected LayoutInflater inflater;
	/**
	 * Layout inflated by both getView and addViews; it must contain privateCircleItem, which is
	 * the view fillView searches.
	 */
	protected int resource;
	private JSONArray itemArr;
    /**
     * Independent of itemArr: stays null until addViews runs and returns to null after
     * removeAllViews.
     */
    private List<View> items;
	private View.OnClickListener activityListener;
	
	public PrivateCircleAdapter(Context context, int layout, JSONArray circleArr, View.OnClickListener ocl) {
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
	 * A null argument is replaced with an empty array, so later itemArr.getJSONObject calls in
	 * getView do not meet null.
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
			// An index out of range, or a null itemArr, yields null instead of throwing.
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
		// The holder is created only for a newly inflated view; a recycled view gives back the
		// holder stored in its tag.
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
		
		// Errors here are swallowed, so a recycled view whose fill fails keeps showing the
		// previous row's content.
		try {
			fillView(itemArr.getJSONObject(position), itemHolder.itemView);				
		} catch (Exception e) {
			
		}
		
		
		return convertView;
	}
	
	/**
	 * Reads circle_icon, name and add_time_format with getString. A missing key throws, skipping
	 * the remaining fields, and the error is printed.
	 */
	public void fillView(JSONObject obj, View view){
		
		try {
			
			LinearLayout itemLink = (LinearLayout)view.findViewById(R.id.itemLink);
			itemLink.setTag(obj);
			itemLink.setOnClickListener(activityListener);
			
			ImageView itemLogo = (ImageView)view.findViewById(R.id.itemLogo);		
			String circleIcon = obj.getString("circle_icon");
            // A null or empty icon shows the default group drawable; any Glide error is swallowed.
            if(!Utils.isNullOrEmpty(circleIcon)){                
                try{
                    Glide
					.with(context)
					.load(circleIcon)
					.into(itemLogo);

                }catch(Exception e){
                    
                }
                
            }else{
                itemLogo.setImageResource(R.drawable.default_group_icon);
            }
            
            TextView itemName = (TextView)view.findViewById(R.id.itemName);
			String name = obj.getString("name");			
			itemName.setText(name);

			TextView addTime = (TextView)view.findViewById(R.id.addTime);
			String timeText = obj.getString("add_time_format");			
			addTime.setText(timeText);

			TextView itemOpt = (TextView)view.findViewById(R.id.itemOpt);
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(activityListener);
	
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}

	/**
	 * Compares each row's tag (the id set in addViews) as a string. Because the loop keeps the
	 * last match, tags "5","8","5" with item_id "5" remove only index 2. itemArr is untouched, and
	 * items must be non-null.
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
     * Appends to items, creating the list on first use; optString gives "" when a circle has no
     * id.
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
				// The add sits outside the try, so a failed row is still added and items gains one
				// view per array element.
				items.add(iView);
            }
   
        }
    }

	public List<View> getItems(){
        return this.items;
    }
    
    /**
     * Drops the whole list; getItems returns null until the next addViews creates a new one.
     */
    public void removeAllViews(){
        this.items = null;
    }
}
