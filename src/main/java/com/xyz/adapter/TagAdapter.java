/*
 * Shows tags from a JSONArray in one of two ways: as adapter rows built in getView, or as a
 * standalone list of views that addViews builds and getItems returns. Both paths go through
 * fillView. fillView sets the tag name, picks a highlighted or light style, and wires a remove
 * button whose tag is the item's id as text. delView later finds a view in that list by the id on
 * its remove button. removeAllViews drops the list so the next addViews starts a new one.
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

import com.xyz.adapter.holder.TagListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAdapter extends ImageLoader {
	
	private Context context;
    protected int resource;
    protected LayoutInflater inflater;
    private JSONArray itemArr;
    private List<View> items;
    private View.OnClickListener activityListener;
    /**
     * editable decides whether each remove button is shown. dark forces the highlighted style on
     * every tag.
     */
    private boolean editable;
    private boolean dark;
    
    public TagAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener, boolean editable, boolean dark){
    	inflater = LayoutInflater.from(context);
    	this.context = context;
    	this.resource = resource;
    	if(itemArr == null) this.itemArr = new JSONArray();
		else this.itemArr = itemArr;
    	this.activityListener = activityListener;
    	this.editable = editable;
    	this.dark = dark;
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
        	// The bound object is kept in the holder. If getJSONObject throws, the row is returned
        	// unbound and itemObj keeps its old value.
        	holder.itemObj = item;
        }catch(Exception e){}
        return itemView;
    }
    
    public void fillView(JSONObject item, View itemView){
    	try{
    		String id = "";
    		String itemName = "";
    		// Appending to an empty string turns any id type into text, so a numeric 12 becomes
    		// "12". A missing id throws, and the catch below shows the message as a toast.
    		id += item.get("id");
    		int pick = 0;
    		// title wins over name. With neither key, the displayed name stays empty.
    		if(item.has("title")) itemName = item.getString("title");
    		else if(item.has("name")) itemName = item.getString("name");
    		if(item.has("pick")) pick = Utils.toIntValue(item.get("pick"));
    		TextView itemNameTV = (TextView)itemView.findViewById(R.id.itemName);
    		itemNameTV.setText(itemName);
    		
    		TextView itemHeaderTV = (TextView)itemView.findViewById(R.id.itemHeader);
    		ViewGroup tag = (ViewGroup)itemView;
    		// The style goes on the first child of the passed view, not on the view itself.
    		View group = tag.getChildAt(0);
    		
    		// A pick value of 1 or the dark flag gives the app-colour border with white text. Any
    		// other value gives the light border with black text.
    		if(pick==1 || dark){
	        	group.setBackgroundResource(R.drawable.border_app_color);
	        	itemNameTV.setTextColor(context.getResources().getColor(R.color.white));
	        	// itemHeader may be absent from the layout, which is why its text colour is set
	        	// only when it is found.
	        	if(itemHeaderTV!=null) itemHeaderTV.setTextColor(context.getResources().getColor(R.color.white));
	        }else{
	        	group.setBackgroundResource(R.drawable.border_light_app_color);
	        	itemNameTV.setTextColor(context.getResources().getColor(R.color.black));
	        	if(itemHeaderTV!=null) itemHeaderTV.setTextColor(context.getResources().getColor(R.color.black));
	        }
    		
    		ImageView btnRemoveTag = (ImageView) itemView.findViewById(R.id.removeTag);
    		// The id string lets both the click listener and delView identify which tag the button
    		// belongs to.
    		btnRemoveTag.setTag(id);
    		btnRemoveTag.setOnClickListener(activityListener);
    		if(editable){
    			btnRemoveTag.setVisibility(View.VISIBLE);
    		}else{
    			btnRemoveTag.setVisibility(View.GONE);
    		}
    		
    	}catch(Exception e){
    		Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
    	}
    }
    
    public void delView(String viewTag){
    	int idx = -1;
    	// Call this only after addViews, since items is null until then. Every view is scanned and
    	// the last match wins, so only one view is removed. With tags "3", "5", "3" and viewTag
    	// "3", index 2 goes.
    	for(int i=0; i<items.size(); i++){
			View item = items.get(i);
			View btnRemoveTag = item.findViewById(R.id.removeTag);
			Object iTag = btnRemoveTag != null ? btnRemoveTag.getTag() : null;
			if(iTag != null && iTag.toString().equals(viewTag)) idx = i;
		}
		if(idx>-1) items.remove(idx);
    }
    
    public void addViews(){
    	if(itemArr != null && itemArr.length() > 0) addViews(itemArr);
    }
    
    public void addViews(JSONArray arr){
    	if(arr != null && arr.length() > 0){
    		// The list is kept between calls, so each call appends. Calling addViews twice adds
    		// each tag twice.
    		if(items == null) items = new ArrayList<View>();
        	int len = arr.length();
        	for(int i=0; i<len; i++){
        		View tmpItem = inflater.inflate(resource, null);
        		LinearLayout tagItem = (LinearLayout)tmpItem.findViewById(R.id.tagItem);
        		try {
        			JSONObject jo = arr.getJSONObject(i);
        			// fillView gets the tagItem child rather than the inflated root. The root is
        			// added to items even if reading the object failed.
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
    	// Setting the list to null rather than clearing it means the next addViews creates a fresh
    	// list.
    	items = null;
    }
}
