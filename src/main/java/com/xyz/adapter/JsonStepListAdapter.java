/*
 * Serves prebuilt step views by position, in batches made by JsonStepListItemAdapter, so getCount
 * counts built views rather than JSON entries. addViews must run before any view is served, each
 * batch is appended, and removeAllViews clears the list for a rebuild.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonStepListAdapter extends ImageLoader {

	private Context context;
	
	private View.OnClickListener activityListener = null;	
	
	private JSONArray itemArr;


	private List<View> items;

	private boolean editable = false;
	
	public JsonStepListAdapter(Context context, View.OnClickListener listener, 
			JSONArray itemArr,
			boolean editable) {		
		
		this.context = context;
		this.activityListener = listener;		
		
		this.editable = editable;
		
		this.itemArr = itemArr;
		
	}

	public int getCount() {
		if(items != null)
			return items.size();
		else
			return 0;
	}

	/**
	 * Returns the position itself, not the JSON entry.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int postion) {
		return postion;
	}

	
	/**
	 * Returns the prebuilt view and ignores convertView, so no views are recycled.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		return items.get(position);
	}
	
	
	public void delView(String key) {
		int delIndex = -1;
		
		for(int i =0;i<items.size();i++) {
			View v = items.get(i);
			
			String _key = v.getTag().toString();
			
			// Item views carry their Integer index as tag, so key must be that index as a string,
			// e.g. "2".
			if(_key.equals(key))
				delIndex = i;
		}
		
		if(delIndex > -1)
			items.remove(delIndex);
	
	}


	public void addViews() {
		if(itemArr != null && itemArr.length() > 0)
			addViews(itemArr);
	}
	
	public void addViews(JSONArray itemArr) {
		
		if (itemArr == null || itemArr.length() <= 0) {
			return;
		}

		if(items == null)
			items = new ArrayList<View>();
	
		// A new builder is made for each batch; indices restart at 0 in each one, so tags and
		// shown numbers repeat across appended batches.
		ArrayList<View> _items = 
				new JsonStepListItemAdapter(context,activityListener,itemArr,editable).getViews();
		
		items.addAll(_items);
	}
	
	
	public List<View> getItems(){
		return items;
		
	}
	public void removeAllViews() {
		
		items = null;	
	}
}
