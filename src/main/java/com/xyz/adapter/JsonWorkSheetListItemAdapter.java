/*
 * Builds one standalone view per work sheet record in a JSONArray through getViews, instead of
 * through getView. Each view shows the record's id, detail, type text, status text and add time,
 * and is tagged with the id as text. The click listener is only attached when the adapter is
 * editable.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWorkSheetListItemAdapter extends ImageLoader {
	private JSONArray resultArr;
	private Context context;
	private View.OnClickListener activityListener;
	private boolean editable;
	
	public JsonWorkSheetListItemAdapter(Context context, View.OnClickListener listener, JSONArray resultArr, boolean editable) {
		this.context = context;
		this.activityListener = listener;
		this.resultArr = resultArr;
		this.editable = editable;
	}	
	
	@Override
	public int getCount() {
		int len = 0;
		if(resultArr != null) len = resultArr.length();
		return len;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position){
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public ArrayList<View> getViews() {
		// Returns null, not an empty list, for a missing or empty array.
		if(resultArr == null || resultArr.length() <= 0) return null;
		
		ArrayList<View> views = new ArrayList<View>();
		
		int len = resultArr.length();
		int i;
		for(i=0; i<len; i++) {
			try{
				JSONObject itemObj = resultArr.getJSONObject(i);
				// String concatenation turns a numeric id into text, so 42 becomes "42" for the
				// tag and the title.
				String itemId = "" + itemObj.get("id");
				String itemName = itemObj.getString("detail");
				String itemTypeText = itemObj.getString("item_type_text");				
				String itemStatus = itemObj.getString("status_text");
				String addTime = itemObj.getString("add_time");
				View view = View.inflate(context, R.layout.work_sheet_list_item, null);
				view.setTag(itemId);
				
				TextView itemTxt = (TextView) view.findViewById(R.id.itemTitle);
				TextView itemDesc = (TextView) view.findViewById(R.id.itemDesc);			
				TextView typeValue = (TextView) view.findViewById(R.id.itemType);
				TextView statusValue = (TextView) view.findViewById(R.id.itemStatus);
				TextView addTimeValue = (TextView) view.findViewById(R.id.addTime);

				// The title line shows the id, and the description line shows the "detail" field.
				itemTxt.setText(itemId);
				itemDesc.setText(itemName);
				typeValue.setText(itemTypeText);
				statusValue.setText(itemStatus);
				addTimeValue.setText(addTime);
				if(editable) {
					view.setOnClickListener(activityListener);
				}

				// A record missing any of the read keys is skipped, so the returned list can be
				// shorter than getCount.
				views.add(view);
			}catch(Exception e) {
				
			}
		}
		return views;
	}

}
