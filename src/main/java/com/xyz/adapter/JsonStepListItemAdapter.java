/*
 * Turns a JSON array of step records into inflated task step views in a single pass through
 * getViews. Each row shows its one-based number, its title run through Utils.getStepTag, and its
 * note. In editable mode the up, delete and down controls also get the index as tag and the shared
 * listener. Entries that fail are skipped, so the list can be shorter than the array.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// json array to list
public class JsonStepListItemAdapter extends ImageLoader {

	private Context context;
	
	private View.OnClickListener activityListener = null;	
	private JSONArray resultArr;
	private boolean editable = false;
	

	public JsonStepListItemAdapter(Context context, View.OnClickListener listener,
			
			JSONArray resultArr, 			
			boolean editable) {
		
		
		this.context = context;
		this.activityListener = listener;
		
		this.resultArr = resultArr;

		this.editable = editable;
	}

	public int getCount() {
		if(resultArr !=null)
			return resultArr.length();
		else
			return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int postion) {
		return postion;
	}

		
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public ArrayList<View> getViews(){
		
		// Returns null, not an empty list, for a null or empty array; JsonStepListAdapter.addViews
		// checks the length first, so it never gets this null.
		if(resultArr ==null || resultArr.length() <= 0)
			return null;
		
		ArrayList<View> views = new ArrayList<View>();
		
		for(int p=0;p<resultArr.length();p++) {
			View itemLayout;
			
			JSONObject jsonItem = null;
			String title = "";
			String note = "";
			
			try {
				
				jsonItem = this.resultArr.getJSONObject(p);
				
				// A missing title or note is not an error; the field just stays empty.
				if(jsonItem.has("title"))
					title = jsonItem.getString("title");
				if(jsonItem.has("note"))
					note = jsonItem.getString("note");				
				
				//view
				itemLayout = View.inflate(context, R.layout.task_step_record_edit, null);
				// The zero-based index is the tag, the same one the edit controls get, so the
				// listener can tell which step was clicked.
				itemLayout.setTag(p); // index
				itemLayout.setOnClickListener(this.activityListener);
				

				TextView itemNo = (TextView) itemLayout.findViewById(R.id.itemNo);	
				// The shown number is one-based: index 0 shows "1".
				itemNo.setText((p+1)+"");
								
				 TextView itemTitle = (TextView) itemLayout.findViewById(R.id.itemTitle);	
				itemTitle.setText( Utils.getStepTag(title, context));
								
				 TextView itemNote = (TextView)  itemLayout.findViewById(R.id.itemNote);	
				itemNote.setText(note);
				 
				
				 if(editable) {
					 // this is edit mode
					  ImageView itemUp = (ImageView)   itemLayout.findViewById(R.id.itemUp);	
						itemUp.setTag(p);
						itemUp.setOnClickListener(activityListener);
						
						ImageView itemDel = (ImageView)   itemLayout.findViewById(R.id.itemDel);	
						itemDel.setTag(p);
						itemDel.setOnClickListener(activityListener);
						
						ImageView itemDown = (ImageView)   itemLayout.findViewById(R.id.itemDown);	
						itemDown.setTag(p);
						itemDown.setOnClickListener(activityListener);
				 }
			} catch (Exception e1) {
				e1.printStackTrace();
				// Setting null here makes the check below drop this entry.
				itemLayout = null;
			}			
			
			
			if(itemLayout!=null){
				views.add(itemLayout);
			}
			
		}
		
		return views;
	}

}
