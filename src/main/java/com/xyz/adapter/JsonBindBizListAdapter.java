/*
 * Presents a JSON array of businesses for a bind or buy picker, in two ways: as a recycled list
 * through getView, or as a list of prebuilt rows kept in items and managed by addViews, getItems,
 * delView and removeAllViews. Both paths call fillView on the row's bindItem layout. fillView tags
 * the layout and title with the business id and tags the buy and bind buttons with the JSONObject
 * itself. optType decides which of the two buttons is visible, and the bind button reads "bond"
 * when the id equals relItemId in the shared BillboardEditState. All clicks go to the one
 * activityListener.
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
import com.xyz.adapter.holder.BindBizItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonBindBizListAdapter extends ImageLoader {

	protected Context context;
	/**
	 * The state object is taken from AppConst when the adapter is created and is read on every
	 * fillView.
	 */
	BillboardEditState billboardEditState = AppConst.billboardEditState;
	
	protected int resource;
	protected LayoutInflater inflater;

    private View.OnClickListener activityListener;
    private JSONArray proArr;
    private String optType;
    private JSONObject bindItem;
    /**
     * Stays null until addViews runs with a non-empty array, and removeAllViews sets it back to
     * null, so delView needs addViews to have run first.
     */
    private List<View> items;
	/**
	 * A null proArr is replaced by an empty array, so getCount returns 0 and getItem returns null
	 * for any index, because the out-of-range lookup throws and is caught.
	 */
	public JsonBindBizListAdapter(Context context, int resId, JSONArray proArr, View.OnClickListener activityListener, String optType, JSONObject bindItem) {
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
		BindBizItemListHolder holder;
        // A fresh row is inflated only when none is recycled, and the holder caches its bindItem
        // layout so recycled rows skip the lookup.
        if (convertView == null) {
        	convertView = inflater.inflate(resource, null);
            holder = new BindBizItemListHolder();
            holder.bindItemView = (LinearLayout)convertView.findViewById(R.id.bindItem);
            convertView.setTag(holder);
        } else {
        	holder = (BindBizItemListHolder)convertView.getTag();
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
	 * view must be a bindItem layout holding the itemPhoto, buyBtn, bindBtn, videoItemBox,
	 * videoItem and itemTitle views. The keys id, photo_normal and name are required, and if one
	 * is missing the exception is logged before anything is changed, so a recycled row keeps its
	 * previous content.
	 */
	public void fillView(JSONObject item, View view) {
		try {
			String id = item.getString("id");
			String photoUrl = item.getString("photo_normal");
			String title = item.getString("name");
			String videoUrl = "";
			if (item.has("video_url")) {
				// The trim makes a whitespace-only video_url count as empty.
				videoUrl = item.getString("video_url").trim();
			}
			
			view.setTag(id);
			view.setOnClickListener(activityListener);
			
			ImageView itemImage = (ImageView)view.findViewById(R.id.itemPhoto);
			itemImage.setTag(id);
			view.setOnClickListener(activityListener);
			// The image is reset to the placeholder first so a recycled row never briefly shows
			// the previous business's picture.
			itemImage.setImageResource(R.drawable.img_bg_hor_card);
			
			TextView buyBtn = (TextView)view.findViewById(R.id.buyBtn);
			buyBtn.setTag(item);
			buyBtn.setOnClickListener(activityListener);
			if ("buy".equals(optType)) {
				buyBtn.setVisibility(View.VISIBLE);
			} else {
				buyBtn.setVisibility(View.GONE);
			}
			
			// The key is added to the JSONObject itself, which is also what buyBtn and bindBtn
			// carry, so the listener can tell a business entry from a product entry.
			item.put("tag", "biz");
			TextView bindBtn = (TextView)view.findViewById(R.id.bindBtn);
			bindBtn.setTag(item);
			bindBtn.setOnClickListener(activityListener);
			
			if ("bind".equals(optType)) {
				bindBtn.setVisibility(View.VISIBLE);
				
				// The currently bound business shows the "bond" text, and every other business
				// shows "bind".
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
			videoItem.setImageResource(R.drawable.img_bg_hor_card);
			
	    	if (!Utils.isNullOrEmpty(videoUrl)) {
	    		
	    		Glide.with(context).load(videoUrl).into(videoItem);
	    		videoBox.setVisibility(View.VISIBLE);
	    	} else {
	    		videoBox.setVisibility(View.GONE);
	    		
	    		if (!Utils.isNullOrEmpty(photoUrl)) {
	    	    	try {
                    	// The GIF check looks only at the suffix and is case-sensitive apart from
                    	// these two forms: "a.gif" and "a.GIF" go through loadImage, while "a.Gif"
                    	// goes through Glide.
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
	 * Scans every row and removes at most one: if several rows carry the same id, the last match
	 * is the one removed. The tag's toString is compared, so belongTag must be the id as text.
	 */
	public void delView (String belongTag) {
		int viewIndex = -1;
		for (int n = 0; n < items.size(); n++) {
			// The id tag is set on the inner bindItem view, not on the outer inflated view.
			Object tag = items.get(n).findViewById(R.id.bindItem).getTag();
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
	 * Appends to items without clearing it, so calling this twice with the same array adds each
	 * entry twice.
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
						// A row whose fillView throws is still added, showing whatever the freshly
						// inflated layout contains.
						fillView(proArr.getJSONObject(n), bindItem);
					} catch(Exception e) {}
					
					items.add(thisView);
				}
			}
		}
	}
	
	/**
	 * Returns the live list, which may be null; changes made by the caller affect delView.
	 */
	public List<View> getItems() {
		return items;
	}
	
	public void removeAllViews() {
		items = null;
	}
	
}
