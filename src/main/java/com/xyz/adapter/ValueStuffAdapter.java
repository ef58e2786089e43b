/*
 * Binds a JSON array of value-stuff items to rows that show a title, a summary, a type label and
 * proof, like and exchange counts, and sends every clickable part to one listener supplied by the
 * caller. Two paths share itemArr and fillView. getView binds rows on demand and keeps an
 * ItemHolder in each row's tag so recycled rows skip the view lookup. addViews inflates one
 * detached view per item into items and tags it with the item's id, which delView matches later.
 * appendViews only grows itemArr, and removeAllViews drops items so the next addViews starts a
 * fresh list.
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

public class ValueStuffAdapter extends ImageLoader {
	
	/**
	 * Never null after construction or setItemArr, since both replace a null argument with an
	 * empty array.
	 */
	private JSONArray itemArr;
    /**
     * Created lazily by addViews and set back to null by removeAllViews, so getItems returns null
     * until addViews has added a view.
     */
    private List<View> items;
    
    protected Context context;
    protected LayoutInflater inflater;
    protected int resource;
    private View.OnClickListener activityListener;
    
    public ValueStuffAdapter(Context context, int resource, JSONArray itemArr, android.view.View.OnClickListener activityListener) {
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
			// An out-of-range position makes JSONArray.get throw, and the caller receives null
			// instead.
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever itemArr is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ItemHolder holder;
        // Only a freshly inflated row gets a new holder; a recycled convertView must already carry
        // the ItemHolder stored below, or the cast fails.
        if (convertView == null) {
        	convertView = inflater.inflate(resource, null);
        	holder = new ItemHolder();
    		holder.itemView = (LinearLayout) convertView.findViewById(R.id.valeStuffItem);
    		convertView.setTag(holder);
        } else {
        	holder = (ItemHolder) convertView.getTag();
        }
    	
    	// If this throws, holder.itemObj keeps the object from the row's previous binding.
    	try {
    		holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e1) {
		}

        try {
        	// A non-object element makes getJSONObject throw, and the row keeps whatever it showed
        	// before.
        	fillView(itemArr.getJSONObject(position), holder.itemView);
        } catch(Exception e) {
        }
        return convertView;
    }
    
    public void fillView(JSONObject item, View view) {
        try {
    		// getString throws for any missing key, so filling stops at the first absent field and
    		// the exception message appears as a toast; views set before that point show the new
    		// item, and later ones keep their old text.
    		String title = item.getString("title");
            TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            itemTitle.setText(title);
            
    		String desc = item.getString("summary");
    		TextView itemDesc = (TextView) view.findViewById(R.id.itemDesc);
    		itemDesc.setText(desc);
    		// The summary travels on the tag so the shared listener can read it from the clicked
    		// view.
    		itemDesc.setTag(desc);
    		itemDesc.setOnClickListener(activityListener);

        	JSONArray proofArr = new JSONArray();
    		String proofsString = item.getString("proofs");
    		
    		// proofs is a JSON array encoded as a string; an empty string leaves proofArr empty,
    		// so the button reads the proof label followed by 0, and a string holding three
    		// elements gives the label followed by 3.
    		if (!Utils.isNullOrEmpty(proofsString)) {
    			proofArr = new JSONArray(proofsString);
        	}
    		
    		TextView proofBtn = (TextView) view.findViewById(R.id.proofBtn);
    		proofBtn.setText(context.getString(R.string.value_stuff_proof) + " " + proofArr.length());
    		// Buttons carry the whole item object, so the listener can read any field of the
    		// clicked entry.
    		proofBtn.setTag(item);
    		proofBtn.setOnClickListener(activityListener);
    		
    		String itemType = item.getString("item_type");
    		TextView itemTag = (TextView) view.findViewById(R.id.itemTag);
    		itemTag.setText(Utils.parseValueStuffTypeText(context, itemType));
    		
    		String favCount = item.getString("fav_count");
    		String likeCount = item.getString("like_count");
    		
    		TextView likeBtn = (TextView) view.findViewById(R.id.likeBtn);
    		likeBtn.setText(context.getString(R.string.like) + " " + likeCount);
    		likeBtn.setTag(item);
    		likeBtn.setOnClickListener(activityListener);
    		
    		TextView favBtn = (TextView) view.findViewById(R.id.favBtn);
    		// The fav_count value is shown under the exchange label.
    		favBtn.setText(context.getString(R.string.exchange_header)+ " " + favCount);
    		favBtn.setTag(item);
    		favBtn.setOnClickListener(activityListener);
        } catch (Exception e) {
        	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void delView(String itemId) {
        // Each match overwrites p, so with duplicate ids the last matching view is removed; with
        // no match p stays -1 and the list is unchanged.
        int p = -1;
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
     * Appends rather than replaces: two calls without removeAllViews in between give two views per
     * item. A view is added even when tagging or filling throws, so items gains one view per
     * element.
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
		    		LinearLayout local_receipt_item = (LinearLayout)view.findViewById(R.id.valeStuffItem);
		    		try {
		    			// This id tag is what delView compares against; optString avoids a throw
		    			// when id is missing.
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
    	
    	if (this.itemArr == null) {
    		this.itemArr = new JSONArray();
    	}

    	int size	= jsonarray.length();
		for (int i=0; i<size; i++) {
			try {
				// Elements are added by reference to the end of itemArr and no views are built, so
				// getView shows them through getCount while items stays as it was until addViews
				// runs.
				this.itemArr.put(jsonarray.get(i));
			} catch (Exception e) {
			}
		}
    }
    
    public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
    	// Clears only the detached views; itemArr and getCount are unaffected.
    	this.items = null;
    }
}
