/*
 * Binds a JSON array of proof entries to rows that show a title, a summary, an optional code tag,
 * a like button whose label reflects the user's liked state, and a stats line built from the like
 * count. getView binds rows on demand and keeps an ItemHolder in each row's tag. addViews builds a
 * separate list of detached views, each tagged with its item id for later removal by delView. Both
 * paths fill rows through fillView, and every clickable view goes to the single listener given at
 * construction.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.holder.ItemHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueStuffProofAdapter extends ImageLoader {
	
	/**
	 * Never null after construction or setItemArr, since both replace a null argument with an
	 * empty array.
	 */
	private JSONArray itemArr;
	
    /**
     * Built lazily by addViews and reset to null by removeAllViews.
     */
    private List<View> items;
    
    protected Context context;
    protected LayoutInflater inflater;
    protected int resource;
    private View.OnClickListener activityListener;
    
    public ValueStuffProofAdapter(Context context, int resource, JSONArray itemArr, android.view.View.OnClickListener activityListener) {
        this.inflater     = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if (itemArr == null) {
        	this.itemArr = new JSONArray();
        } else {
        	this.itemArr = itemArr;
        }

        this.activityListener = activityListener;
    }
    
    public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		if (itemArr == null) {
	    	this.itemArr = new JSONArray();
	    } else {
	    	this.itemArr = itemArr;
	    }
	}

	@Override
    public int getCount() {
        return itemArr != null ? itemArr.length() : 0;
    }

    @Override
    public Object getItem(int position) {
    	try {
			// An out-of-range position makes get throw, which becomes a null result.
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not item ids, so they change when itemArr is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ItemHolder holder;
        // A recycled convertView must already hold the ItemHolder stored here, or the cast below
        // fails.
        if (convertView == null) {
        	convertView = inflater.inflate(resource, null);
        	holder = new ItemHolder();
    		holder.itemView = (LinearLayout) convertView.findViewById(R.id.valeStuffProofItem);
    		convertView.setTag(holder);
        } else {
        	holder = (ItemHolder) convertView.getTag();
        }
    	
    	// On failure holder.itemObj keeps the object from the row's previous binding.
    	try {
    		holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e1) {
		}

        try {
        	fillView(itemArr.getJSONObject(position), holder.itemView);
        } catch(Exception e) {
        }
        return convertView;
    }
    
    public void fillView(JSONObject item, View view) {
        try {
    		// getString throws on any missing key; the catch stops filling at that field and shows
    		// the message as a toast, leaving later views with their old content.
    		String title = item.getString("title");
            TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            itemTitle.setText(title);
            
    		String desc = item.getString("summary");
    		TextView itemDesc = (TextView) view.findViewById(R.id.itemDesc);
    		itemDesc.setText(desc);
    		itemDesc.setTag(desc);
    		itemDesc.setOnClickListener(activityListener);
    		
    		String code = null;
    		// code is optional, so has() guards it; absent or empty, the tag view is hidden, and a
    		// value such as 42 is shown as "#42".
    		if (item.has("code")) {
    			code = item.getString("code");
    		}
    		
    		TextView itemTag = (TextView) view.findViewById(R.id.itemTag);
    		if(!Utils.isNullOrEmpty(code)){
    			itemTag.setText("#" + code);
    			itemTag.setVisibility(View.VISIBLE);
    		}else{
    			itemTag.setVisibility(View.GONE);
    		}
    		
    		TextView likeBtn = (TextView) view.findViewById(R.id.likeBtn);
    		// Both buttons carry the whole item so the shared listener can tell which entry was
    		// clicked.
    		likeBtn.setTag(item);
    		likeBtn.setOnClickListener(activityListener);
    		
    		TextView viewDetailsBtn = (TextView) view.findViewById(R.id.viewDetailsBtn);
    		viewDetailsBtn.setTag(item);
    		viewDetailsBtn.setOnClickListener(activityListener);
    		
    		// fav_count, like_count and liked are required keys: a missing one throws here, before
    		// the like label and stats line are set.
    		String favCount = item.getString("fav_count");
    		String likeCount = item.getString("like_count");
    		
    		String status = item.getString("liked");
    		
    		// Only a liked value that converts to 1 shows the liked label; any other value shows
    		// the plain like label.
    		if (Utils.toIntValue(status) == 1) {
    			likeBtn.setText(context.getString(R.string.liked));
    		} else {
    			likeBtn.setText(context.getString(R.string.like));
    		}

            TextView statsTag = (TextView) view.findViewById(R.id.statsTag);
            String fmt = context.getResources().getString(R.string.vavlue_stuff_stats_format1);
            // Every '#' in the format string is replaced by the like count, so a format with two
            // '#' signs shows the count twice.
            fmt = fmt.replace("#", likeCount + "");
            statsTag.setText(fmt);
        } catch (Exception e) {
        	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void delView(String itemId) {
        int p = -1;
        // With duplicate ids the last matching view wins, because each match overwrites p; no
        // match leaves the list unchanged.
        for (int i = 0; i < items.size(); i++) {
        	 if (items.get(i).getTag() != null && items.get(i).getTag().toString().equals(itemId)) {
        		 p = i;
        	 }
        }
        
        if (p > -1) {
        	items.remove(p);
        }
    }
    
    public void addViews() {
    	addViews(this.itemArr);
    }
    
    /**
     * Adds to items rather than replacing it, and adds each view even when tagging or filling
     * throws.
     */
    public void addViews(JSONArray itemArr) {
    	if (itemArr != null) {
    		int size	= itemArr.length();
    		if (size > 0) {
		    	if (items == null) {
		        	items = new ArrayList<View>();
		        }

		    	for (int i=0; i<size; i++) {
		    		View view = inflater.inflate(resource, null);
		    		LinearLayout local_receipt_item = (LinearLayout)view.findViewById(R.id.valeStuffProofItem);
		    		try {
		    			// This tag is the value delView matches; optString avoids a throw when id
		    			// is absent.
		    			view.setTag(itemArr.getJSONObject(i).optString("id"));
		    			fillView(itemArr.getJSONObject(i), local_receipt_item);
					} catch (Exception e) {
					}
		    		
		    		items.add(view);
		    	}
    		}
    	} 
	}
    
    public void appendViews(JSONArray jsonarray) {
    	if (jsonarray == null) {
    		return;
    	}
    	
    	if (itemArr == null) {
    		itemArr = new JSONArray();
    	}

    	int size	= jsonarray.length();
		for (int i=0; i<size; i++) {
			try {
				// Entries are added by reference to itemArr only; no detached views are built for
				// them until addViews runs.
				itemArr.put(jsonarray.get(i));
			} catch (Exception e) {
			}
		}
    }
    
    public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
    	// Drops only the detached view list; itemArr and getCount are unaffected.
    	this.items = null;
    }
}
