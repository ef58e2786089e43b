/*
 * Shows tags from a JSONArray as adapter rows or as a standalone list of views built by addViews.
 * A picker flag decides whether tapping a tag itself does anything. fillView names the tag from
 * title, name or item_name and styles it by pick or dark. It tags the remove button, and the tag
 * view itself outside picker mode, with the whole JSON object, and one shared click listener
 * serves both. delView matches against the string form of the tag view's tag, and removeAllViews
 * drops the list.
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

public class TagColAdapter extends ImageLoader {
	
	private Context context;
    protected int resource;
    protected LayoutInflater inflater;
    private JSONArray itemArr;
    private List<View> items;
    private View.OnClickListener activityListener;
    private boolean editable;
    /**
     * When picker is true, tags themselves get no listener or tag, so only the remove button
     * reacts to taps.
     */
    private boolean picker;
    private boolean dark;
    
    public TagColAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener, boolean editable, boolean picker, boolean dark){
    	inflater = LayoutInflater.from(context);
    	this.context = context;
    	this.resource = resource;
    	if(itemArr == null) this.itemArr = new JSONArray();
		else this.itemArr = itemArr;
    	this.activityListener = activityListener;
    	this.editable = editable;
    	this.picker = picker;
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
        	// The bound object is stored in the holder only after fillView returns. If
        	// getJSONObject throws, the row comes back unbound.
        	holder.itemObj = item;
        }catch(Exception e){}
        return itemView;
    }
    
    public void fillView(JSONObject item, View itemView){
    	try{
    		String itemName = "";
    		if(item.has("title")) itemName = item.getString("title");
    		else if(item.has("name")) itemName = item.getString("name");
    		else if(item.has("item_name")) itemName = item.getString("item_name");
    		
    		int pick = 0;
    		if(item.has("pick")) pick = Utils.toIntValue(item.get("pick"));
    		
    		// Outside picker mode, the listener receives the tag view itself, carrying its JSON
    		// object as the tag.
    		if(!picker) {
    			itemView.setOnClickListener(activityListener);
    			itemView.setTag(item);
    		}
    		TextView itemNameTV = (TextView)itemView.findViewById(R.id.itemName);
    		itemNameTV.setText(itemName);
    		
    		TextView itemHeaderTV = (TextView)itemView.findViewById(R.id.itemHeader);
    		ViewGroup tag = (ViewGroup)itemView;
    		View group = tag.getChildAt(0);
    		
    		// A pick value of 1 or the dark flag gives the app-colour border with white text,
    		// otherwise the light border with black text. Either way the style goes on the first
    		// child of itemView.
    		if(pick==1 || dark){
	        	group.setBackgroundResource(R.drawable.border_app_color);
	        	itemNameTV.setTextColor(context.getResources().getColor(R.color.white));
	        	// The layout must contain itemHeader. If it does not, the resulting
	        	// NullPointerException is caught below and shown as a toast.
	        	itemHeaderTV.setTextColor(context.getResources().getColor(R.color.white));
	        }else{
	        	group.setBackgroundResource(R.drawable.border_light_app_color);
	        	itemNameTV.setTextColor(context.getResources().getColor(R.color.black));
	        	itemHeaderTV.setTextColor(context.getResources().getColor(R.color.black));
	        }
    		
    		ImageView btnRemoveTag = (ImageView) itemView.findViewById(R.id.removeTag);
    		// The remove button carries the whole object, so the listener can read any field it
    		// needs from it.
    		btnRemoveTag.setTag(item);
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
    	// Call this only after addViews. Each tagItem's tag is compared by its string form, which
    	// for the JSONObject set in fillView is its JSON text. In picker mode fillView sets no
    	// such tag, so nothing matches. When several views match, the last one is removed.
    	for(int i=0; i<items.size(); i++){
			View item = items.get(i);
			View chip = item.findViewById(R.id.tagItem);
			Object iTag = chip != null ? chip.getTag() : null;
			if(iTag != null && iTag.toString().equals(viewTag)) idx = i;
		}
		if(idx>-1) items.remove(idx);
    }
    
    public void addViews(){
    	if(itemArr != null && itemArr.length() > 0) addViews(itemArr);
    }
    
    public void addViews(JSONArray arr){
    	if(arr != null && arr.length() > 0){
    		// Each call appends to the existing list. A view is added even when fillView was never
    		// reached.
    		if(items == null) items = new ArrayList<View>();
        	int len = arr.length();
        	for(int i=0; i<len; i++){
        		View tmpItem = inflater.inflate(resource, null);
        		LinearLayout tagItem = (LinearLayout)tmpItem.findViewById(R.id.tagItem);
        		try {
        			JSONObject jo = arr.getJSONObject(i);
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
