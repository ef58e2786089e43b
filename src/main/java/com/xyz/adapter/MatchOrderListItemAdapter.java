/*
 * Builds item row views from a JSONArray ahead of time with getViews and serves prebuilt views as
 * a list adapter. Each row is inflated from resource and tagged with the item's id. It shows a
 * Glide video preview when item_video is non-empty and the item photo through the inherited
 * loadImage otherwise, followed by the name, plan type and status. The status view carries the
 * row's JSON and activityListener, and itemMeta carries the parent jsonOb.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchOrderListItemAdapter extends ImageLoader {

	private Context context;
	
	private List<View> items;
	private int resource;
	private View.OnClickListener activityListener;
	private boolean editable;
	
	public MatchOrderListItemAdapter(Context context, int resource, View.OnClickListener activityListener, boolean editable){
		super();
		this.context = context;
		this.resource = resource;
		this.activityListener = activityListener;
		this.editable = editable;
	}

	public int getCount() {
		if(items != null){
			return items.size();
		}else{
			return 0;
		}
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the prebuilt view for the position and ignores convertView, since every row is a
	 * distinct view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}
	
	public List<View> getItems(){
		return this.items;
	}
	
	public ArrayList<View> getViews(JSONObject jsonOb, JSONArray jsonArr) {
		// Null or empty input gives null rather than an empty list.
		if(jsonArr == null || jsonArr.length() <= 0){
			return null;
		}
		
		ArrayList<View> items = new ArrayList<View>();
		
		try{
			for(int i = 0; i < jsonArr.length(); i++){
				try{
					JSONObject json = (JSONObject)jsonArr.get(i);
					View convertView = View.inflate(context, resource, null);
	   				// The id is stored as text whatever its JSON type.
	   				convertView.setTag("" + json.get("id"));
					String posterPhotoUrl = json.getString("item_photo");
					ImageView posterPhotoView = (ImageView)convertView.findViewById(R.id.itemPhoto);
					FrameLayout videoItemBox = (FrameLayout)convertView.findViewById(R.id.videoItemBox);
					ImageView videoItem = (ImageView)convertView.findViewById(R.id.videoItem);
					// A missing item_video key is treated like an empty one, so the photo branch
					// is taken.
					String videoItemUrl = json.has("item_video")?json.getString("item_video"):"";
					// 有视频时显示视频预览，否则显示图片
					if(Utils.isNullOrEmpty(videoItemUrl)){
						loadImage(posterPhotoView, posterPhotoUrl);
					}else{
						posterPhotoView.setVisibility(View.GONE);
						Glide.with(context).load(videoItemUrl).into(videoItem);
						videoItemBox.setVisibility(View.VISIBLE);
					}
						
					String itemName = json.getString("item_name");
	   				TextView itemNameView = (TextView)convertView.findViewById(R.id.itemName);
	   				itemNameView.setText(itemName);
	   					   					
	   				View itemMeta = convertView.findViewById(R.id.itemMeta);
	   				try{
	   					itemMeta.setTag(jsonOb);
	   							
	   					String itemPlan = json.getString("plan_type");
	   					TextView itemPlanView = (TextView)convertView.findViewById(R.id.itemPlan);
	   					itemPlanView.setText(Utils.parsePlanTypeText(context, itemPlan));
	   						
	   					String itemStatus = json.getString("plan_status_text");
	   					TextView itemStatusView = (TextView)convertView.findViewById(R.id.itemStatus);
	   					itemStatusView.setText(itemStatus);
	   					itemStatusView.setTag(json);
	   					itemStatusView.setOnClickListener(activityListener);
	   					// An empty plan_type gets the app-colour border; any other value gets the
	   					// light grey one.
	   					if("".equalsIgnoreCase(itemPlan)){
	   						itemStatusView.setBackgroundResource(R.drawable.border_app_color);
	   					}else{
	   						itemStatusView.setBackgroundResource(R.drawable.border_lighter_grey);
	   					}
	   					// A row is added only after every field has parsed; a missing field in
	   					// either try block drops the row and logs the stack trace, and later rows
	   					// are still processed.
	   					items.add(convertView);
	   				}catch(Exception ex){
	   					ex.printStackTrace();
	   				}
	 			}catch(Exception ex){
	 				ex.printStackTrace();
	 			}
			}
		}catch(Exception ex){}
		return items;
	}
}
