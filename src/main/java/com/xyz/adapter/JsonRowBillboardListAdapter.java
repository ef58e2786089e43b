/*
 * Shows billboard records from a JSON array in two ways: as a standard adapter whose getView
 * reuses rows through RowBillboardListHolder, and as a list of prebuilt views made by addViews and
 * read by getItems. Both ways fill a row through fillView. fillView shows a video thumbnail or the
 * first photo, a type tag, the title and the post time. proArr can be replaced or extended, while
 * items changes only through addViews, delView and removeAllViews, so new data gets no views until
 * addViews runs. delView needs items to have been built first.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowBillboardListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRowBillboardListAdapter extends ImageLoader {
	protected LayoutInflater inflater;
    protected Context context;
    protected int resource;
    private JSONArray proArr;
    private View.OnClickListener activityListener, rootActivityListener;
    
    /**
     * Stays null until addViews receives a non-empty array, and goes back to null after
     * removeAllViews.
     */
    private List<View> items;
    
    public JsonRowBillboardListAdapter(Context context, int textViewResourceId, JSONArray objects, View.OnClickListener listener, View.OnClickListener rootListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        resource = textViewResourceId;
        proArr = objects;
        activityListener = listener;
        rootActivityListener = rootListener;
    }
    
    public void setProArr(JSONArray proArr)
    {
    	this.proArr= proArr;
    }
    
    public JSONArray getProArr(){
    	return proArr;
    }

	@Override
    public int getCount() {
        return proArr != null ? proArr.length() : 0;
    }
    
    @Override
    public Object getItem(int position) {
        Object ret = null;
        try{
        	// Yields null when proArr is null or the position is out of range, because the
        	// exception is swallowed.
        	ret = proArr.get(position);
        }catch(Exception e) {}
        
        return ret;
    }

    @Override
	public long getItemId(int position) {
		return position;
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        RowBillboardListHolder holder;
        // A holder is created only for a freshly inflated view. Reused views get their holder back
        // from the tag.
        if (convertView == null) {
            view = inflater.inflate(resource, null);

            holder = new RowBillboardListHolder();
            holder.itemView = (LinearLayout)view.findViewById(R.id.rowBillboardItem);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (RowBillboardListHolder)view.getTag();
        }
        
        try{
        	JSONObject jo = proArr.getJSONObject(position);
        	holder.itemId = jo.getString("id");
        	holder.itemObj = jo;
        	
        	// The record is filled into the inner rowBillboardItem layout, not into the root view
        	// that is returned.
        	fillView(proArr.getJSONObject(position), holder.itemView);
        	
        	holder.itemView.setOnClickListener(activityListener);
        } catch (Exception e) {}

        return view;
    }
	
	/**
	 * All keys are read before any child is changed. A missing key prints the stack trace and
	 * leaves the view as it was, so a reused row keeps its previous record's content.
	 */
	public void fillView(JSONObject jo, View v){
		try{
	    	final String addTime = jo.getString("add_time");
	    	final JSONArray photos = (JSONArray)jo.get("item_photos");
	    	final String itemTitle = jo.getString("item_title");
	    	final String relativeItemTypeText = jo.getString("relative_item_type_text");
	    	final String videoUrl = jo.getString("video_url");

			v.setOnClickListener(activityListener);

	    	
	    	ImageView postPhoto = (ImageView)v.findViewById(R.id.postPhoto);
	    	FrameLayout videoItemBox = (FrameLayout)v.findViewById(R.id.videoItemBox);
			ImageView videoItem = (ImageView)v.findViewById(R.id.videoItem);

			// Both branches set both visibilities, because a reused row may come from the other
			// branch.
			if (!Utils.isNullOrEmpty(videoUrl)) {
				postPhoto.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);
				try {
					Glide.with(context).load(videoUrl).into(videoItem);
				} catch (Exception e) {
				}
			} else {
				videoItemBox.setVisibility(View.GONE);

				if (photos.length() > 0) {
					String photoUrl = ((JSONObject)photos.get(0)).getString("url");
					// GIF detection is by suffix, and case-sensitive in only two forms: "a.gif"
					// and "a.GIF" go to loadImage, while "a.Gif" and other URLs go to Glide.
					if (!photoUrl.endsWith("gif") && !photoUrl.endsWith("GIF")) {
						try {
							Glide.with(context).load(photoUrl).into(postPhoto);
						} catch (Exception e) {
						}
					} else {
						try {
							loadImage(postPhoto, photoUrl);
						} catch (Exception e) {
						}
					}
				} else {
					postPhoto.setImageResource(R.drawable.no_pic_hor);
				}
				postPhoto.setVisibility(View.VISIBLE);
			}

                TextView itemTag = (TextView)v.findViewById(R.id.itemTag);

                // The tag is hidden when the type text is empty, and shown with that text
                // otherwise.
                if(Utils.isNullOrEmpty(relativeItemTypeText)){
                    itemTag.setVisibility(View.GONE);
                }else{
                    itemTag.setText(relativeItemTypeText);
                    itemTag.setVisibility(View.VISIBLE);
                }


	    	((TextView)v.findViewById(R.id.itemTitle)).setText(itemTitle);

	    	((TextView)v.findViewById(R.id.postTime)).setText(addTime);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


    
    /**
     * Compares each view's tag text with itemId; if there are several matches, only the last is
     * removed. Throws NullPointerException if items is null.
     */
    public void delView(String itemId){
    	int idx = -1;
    	for(int i=0; i<items.size(); i++){
    		Object tag = items.get(i).findViewById(R.id.rowBillboardItem).getTag();
    		// The JSONObject tag is set only by addViews, so rows from getView are never matched
    		// here. proArr is left unchanged.
    		if(tag instanceof JSONObject && ((JSONObject)tag).optString("id").equals(itemId)){
    			idx = i;
    		}
    	}
    	if(idx>-1){
    		items.remove(idx);
    	}
    }
    
    public void addViews(){
    	addViews(proArr);
    }
    
    public void appendViews(JSONArray jArr){
    	if(jArr==null) return;
    	// Only the data is extended. Views for the appended records come only from a later
    	// addViews call.
    	if(proArr==null) proArr = new JSONArray();
    	for(int i=0; i<jArr.length(); i++){
    		try{
    			proArr.put(jArr.get(i));
    		}catch(Exception e){}
    	}
    }
    
    public void addViews(JSONArray jArr){
    	if(jArr == null) return;
    	if(jArr.length() > 0){
    		// Existing views are kept, so each call appends. addViews() with no argument rebuilds
    		// the whole of proArr on top of any views already built.
    		if(items == null) {
    			items = new ArrayList<View>();
    		} 
    		
    		for(int i=0; i< jArr.length(); i++) {
    			try {
	    			View v = inflater.inflate(resource, null);
	    			JSONObject jo = jArr.getJSONObject(i);
	    			LinearLayout rowBillboardItem= (LinearLayout)v.findViewById(R.id.rowBillboardItem);
	    			
	    			// delView later reads this tag to find the row; fillView does not overwrite
	    			// it.
	    			rowBillboardItem.setTag(jo);
			    	fillView(jo, rowBillboardItem);
	    			
			    	items.add(v);
	    		} catch (Exception e) {}
    		}
    	}
    }
    
    public List<View> getItems(){
    	return items;
    }
    
    public void removeAllViews(){
    	// Drops the views only; proArr is kept.
    	items = null;
    }
}
