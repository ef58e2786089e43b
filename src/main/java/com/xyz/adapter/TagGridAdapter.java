/*
 * Shows tags from a JSONArray as "#name" chips, either as adapter rows from getView or as a
 * standalone list built by addViews. fillView chooses the chip background by whether
 * Utils.containsItems finds the name in tagPicked, with a space passed as the separator. In the
 * standalone list each root view carries the item's id as its tag, which delView matches to remove
 * one chip.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.TagListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagGridAdapter extends ImageLoader {
	
	private Context context;
    protected int resource;
    protected LayoutInflater inflater;
    private JSONArray itemArr;
    private List<View> items;
    private View.OnClickListener activityListener;
    /**
     * These names are checked in fillView to choose the grey background over the app colour.
     */
    private String tagPicked;
    
    public TagGridAdapter(Context context, int resource, JSONArray itemArr, String tagPicked, View.OnClickListener activityListener){
    	inflater = LayoutInflater.from(context);
    	this.context = context;
    	this.resource = resource;
    	if(itemArr == null) this.itemArr = new JSONArray();
		else this.itemArr = itemArr;
    	this.tagPicked = tagPicked;
    	this.activityListener = activityListener;
    }

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		if(itemArr == null) this.itemArr = new JSONArray();
		else this.itemArr = itemArr;
	}

	@Override
    public int getCount() {
        return itemArr != null ? itemArr.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        Object result = null;
        try{
        	result = itemArr.get(i);
        }catch(Exception e){}
        return result;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup v) {
    	View itemView = convertView;
        TagListHolder holder;
        if(itemView == null){
            itemView = inflater.inflate(resource, null);
            holder = new TagListHolder();
            holder.itemView = (LinearLayout)itemView.findViewById(R.id.tagItem);
            itemView.setTag(holder);
        }else{
            holder = (TagListHolder)itemView.getTag();
        }
        try{
        	JSONObject item = itemArr.getJSONObject(position);
        	fillView(item, holder.itemView);
        	// The listener goes on the tagItem view only when one was supplied. Without one, a
        	// recycled row keeps whatever listener it already had.
        	if(activityListener != null) holder.itemView.setOnClickListener(activityListener);
        	holder.itemObj = item;
        }catch(Exception e){}
        return itemView;
    }
    
    public void fillView(JSONObject item, View itemView){
    	try{
    		String itemName = "";
    		// title wins over item_name. With neither key, the chip shows just "#".
    		if(item.has("title")) itemName = item.getString("title");
    		else if(item.has("item_name")) itemName = item.getString("item_name");
    		
    		// A hit gives the lighter grey border and a miss gives the app-colour border. Both are
    		// set on the first child of itemView.
    		if(Utils.containsItems(tagPicked, itemName, " ")){
    			LinearLayout group =(LinearLayout)itemView;
    			group.getChildAt(0).setBackgroundResource(R.drawable.border_lighter_grey_radius);
    		}else {
    			LinearLayout group =(LinearLayout)itemView;
    			group.getChildAt(0).setBackgroundResource(R.drawable.border_app_color_radius);
    		}
    		
    		TextView itemNameTV = (TextView)itemView.findViewById(R.id.itemName);
    		// For example, title "travel" is shown as "#travel".
    		itemNameTV.setText("#" + itemName);
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void delView(String viewTag){
    	int idx = -1;
    	// Call this only after addViews. Matching uses the root view's tag, and the last matching
    	// index is the one removed.
    	for(int i=0; i<items.size(); i++){
			View item = items.get(i);
			Object iTag = item.getTag();
			if(iTag != null && iTag.toString().equals(viewTag)) idx = i;
		}
		if(idx>-1) items.remove(idx);
    }
    
    public void addViews(){
    	if(itemArr != null && itemArr.length() > 0) addViews(itemArr);
    }
    
    public void addViews(JSONArray arr){
    	if(arr != null && arr.length() > 0){
    		if(items == null) items = new ArrayList<View>();
        	int len = arr.length();
        	for(int i=0; i<len; i++){
        		View tmpItem = inflater.inflate(resource, null);
        		LinearLayout tagItem = (LinearLayout)tmpItem.findViewById(R.id.tagItem);
        		try {
        			JSONObject jo = arr.getJSONObject(i);
        			// optString gives "" when id is absent, so all such chips share that tag. The
        			// tag is set before fillView, so it stays even if binding fails.
        			tmpItem.setTag(jo.optString("id"));
        			fillView(jo, tagItem);
				} catch (Exception e) {}
        		items.add(tmpItem);
        	}
    	}
    }
    
    public List<View> getItems(){
    	return items;
    }
    
    public void removeAllViews(){
    	// The next addViews starts a new list.
    	items = null;
    }
}
