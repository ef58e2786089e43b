/*
 * Presents a JSON array of products for a bind or buy picker, either as a recycled list through
 * getView or as prebuilt rows kept in items, which addViews fills and delView and removeAllViews
 * shrink. Both paths route through fillView. fillView tags the bindItem layout and title with the
 * product id, tags the buy and bind buttons with the JSONObject after stamping it with
 * "tag":"product", and shows the button that optType names. The bind label switches to "bond" for
 * the product whose id matches relItemId in the shared BillboardEditState. Every click is handled
 * by the single activityListener.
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
import com.xyz.adapter.holder.BindProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonBindProductListAdapter extends ImageLoader {
	protected Context context;
	/**
	 * Read from AppConst once at construction and consulted on every fillView.
	 */
	BillboardEditState billboardEditState = AppConst.billboardEditState;
	
	protected int resource;
	protected LayoutInflater inflater;

    private View.OnClickListener activityListener;
    private JSONArray proArr;
    private String optType;
    private JSONObject bindItem;
    /**
     * Null until the first addViews with a non-empty array, and null again after removeAllViews;
     * delView iterates it without a null check.
     */
    private List<View> items;
    
    /**
     * A null proArr is replaced by an empty array, so getCount returns 0 instead of failing.
     */
    public JsonBindProductListAdapter(Context context, int resId, JSONArray proArr, View.OnClickListener activityListener, String optType, JSONObject bindItem) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resId;
		this.activityListener = activityListener;
		this.optType =optType;
		this.bindItem = bindItem;
		
		if (proArr == null) {
			this.proArr = new JSONArray();
		} else {
			this.proArr = proArr;
		}
	}
	
	@Override
	public int getCount() {
		if (proArr != null) {
			return proArr.length();
		} else 
			return 0;
	}
	
	@Override
	public Object getItem(int index) {
		try {
			return proArr.get(index);
		} catch(Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup arg2) {
		BindProductItemListHolder holder;
        // The holder keeps the bindItem layout, so a recycled row reuses it instead of searching
        // the view tree again.
        if (convertView == null) {
        	convertView = inflater.inflate(resource, null);
            holder = new BindProductItemListHolder();
            holder.bindItemView = (LinearLayout)convertView.findViewById(R.id.bindItem);
            convertView.setTag(holder);
        } else {
        	holder = (BindProductItemListHolder)convertView.getTag();
        }
        
        try {
        	JSONObject obj = proArr.getJSONObject(index);
        	fillView(obj, holder.bindItemView);
        	holder.bindItemView.setOnClickListener(activityListener);
        } catch(Exception e) {
        }
        return convertView;
	}
	
	/**
	 * Needs the id, photos and title keys, and photos must be a JSONArray. A missing key or a
	 * failed cast is logged before any view is touched, so a recycled row keeps its old content.
	 */
	public void fillView(JSONObject item, View view) {
		try {
			String id = item.getString("id");
			JSONArray photos = (JSONArray)item.get("photos");
			String title = item.getString("title");
			String videoUrl = "";
			if (item.has("video_url")) {
				// Whitespace around the URL is trimmed so that a blank video_url falls through to
				// the photo branch.
				videoUrl = item.getString("video_url").trim();
			}
			
			view.setTag(id);
			view.setOnClickListener(activityListener);
			
			ImageView itemImage = (ImageView)view.findViewById(R.id.itemPhoto);
			itemImage.setTag(id);
			view.setOnClickListener(activityListener);
			// The placeholder is set first so a recycled row does not keep the previous product's
			// image while the new one loads.
			itemImage.setImageResource(R.drawable.img_bg_hor_card);
			
			TextView buyBtn = (TextView)view.findViewById(R.id.buyBtn);
			buyBtn.setTag(item);
			buyBtn.setOnClickListener(activityListener);
			if ("buy".equals(optType)) {
				buyBtn.setVisibility(View.VISIBLE);
			} else {
				buyBtn.setVisibility(View.GONE);
			}
			
			// The tag key is written into the product JSONObject itself, which bindBtn and buyBtn
			// carry, so the shared listener can tell products from businesses.
			item.put("tag", "product");
			TextView bindBtn = (TextView)view.findViewById(R.id.bindBtn);
			bindBtn.setTag(item);
			bindBtn.setOnClickListener(activityListener);
			
			if ("bind".equals(optType)) {
				bindBtn.setVisibility(View.VISIBLE);
				
				// Only the product that equals the edit state's related item id reads "bond";
				// every other product reads "bind".
				if (id.equals(billboardEditState.getRelItemId())) {
					bindBtn.setText(context.getResources().getString(R.string.bond));
				} else {
					bindBtn.setText(context.getResources().getString(R.string.bind));
				}
			} else {
				bindBtn.setVisibility(View.GONE);
			}
			
			FrameLayout videoBox = (FrameLayout)view.findViewById(R.id.videoItemBox);
			ImageView videoItem = (ImageView)view.findViewById(R.id.videoItem);
			// The video thumbnail is reset for the same recycling reason as the photo.
			videoItem.setImageResource(R.drawable.img_bg_hor_card);
			
	    	if (!Utils.isNullOrEmpty(videoUrl)) {
	    		
	    		Glide.with(context).load(videoUrl).into(videoItem);
	    		videoBox.setVisibility(View.VISIBLE);
	    	} else {
	    		videoBox.setVisibility(View.GONE);
	    		
	    		String photoUrl = "";
	    		// Only the first photo's url is shown, and an empty photos array leaves the
	    		// placeholder in place.
	    		if (photos != null && photos.length() > 0) {
		    		try {
			    		photoUrl = photos.getJSONObject(0).getString("url");
			    	
	                	// Suffix check: "x.gif" or "x.GIF" uses the inherited loadImage, and any
	                	// other ending, including "x.Gif", uses Glide.
	                	if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
	                		loadImage(itemImage, photoUrl);
	                	} else {
	                		Glide.with(context).load(photoUrl).into(itemImage);
	                	}
		    		} catch (Exception e) {
		    		}
	    		}
		    	
		    	itemImage.setVisibility(View.VISIBLE);
	    	}
	    	
	    	TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
	    	itemTitle.setTag(id);
	    	itemTitle.setText(title);
	    	
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	
	/**
	 * Compares the id text with each row's tag and removes only the last matching row; no match
	 * leaves items unchanged.
	 */
	public void delView (String belongTag) {
		int viewIndex = -1;
		for (int n = 0; n < items.size(); n++) {
			View thisView = items.get(n);
			// The inflated root has no tag, so the id set by fillView is read from the bind item.
			Object tag = thisView.findViewById(R.id.bindItem).getTag();
			if (tag != null && tag.toString().equals(belongTag)) {
				viewIndex = n;
			}
		}
		
		if (viewIndex > -1) {
			items.remove(viewIndex);
		}
	}
	
	public void addViews() {
		addViews(this.proArr);
	}
	
	/**
	 * New rows are appended to any existing ones, so a repeated call with the same data duplicates
	 * rows.
	 */
	public void addViews(JSONArray proArr) {
		if (proArr != null) {
			int len = proArr.length();
			if (len > 0) {
				if (items == null)
					items = new ArrayList<View>();
				for (int n = 0; n < len; n++) {
					View thisView = inflater.inflate(resource, null);
					LinearLayout bindItem = (LinearLayout)thisView.findViewById(R.id.bindItem);
					try {
						// A row is added even when filling it fails, in which case it shows the
						// inflated layout's defaults.
						fillView(proArr.getJSONObject(n), bindItem);
					} catch(Exception e) {}
					
					items.add(thisView);
				}
			}
		}
	}
	
	/**
	 * Returns the live, possibly null list rather than a copy.
	 */
	public List<View> getItems() {
		return items;
	}
	
	public void removeAllViews() {
		items = null;
	}
}
