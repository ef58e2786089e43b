/*
 * Binds a JSON array of proof files, either videos or photos as chosen by the fileType passed at
 * construction, to rows with a title, an optional code tag, edit and option buttons, and a
 * thumbnail loaded with Glide. fillView writes the row position and the file type into each item
 * object before that object is placed on the buttons' tags, so the shared click listener can read
 * both from the clicked view. getView binds rows on demand through an ItemHolder kept in the row
 * tag. addViews builds detached, id-tagged views in items for delView to remove.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueStuffProofFileAdapter extends ImageLoader {
	
	/**
	 * Never null after construction or setItemArr, since both replace a null argument with an
	 * empty array.
	 */
	private JSONArray itemArr;
	
    /**
     * Created lazily by addViews and cleared to null by removeAllViews.
     */
    private List<View> items;
    
    protected Context context;
    protected LayoutInflater inflater;
    protected int resource;
    
    private View.OnClickListener activityListener;
    /**
     * Compared case-insensitively against "video" and "photo"; any other value means no URL is
     * read and every row shows the no-picture placeholder.
     */
    private String fileType;
    
    public ValueStuffProofFileAdapter(Context context, int resource, JSONArray itemArr, String fileType, android.view.View.OnClickListener activityListener) {
        this.inflater     = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if (itemArr == null) {
        	this.itemArr = new JSONArray();
        } else {
        	this.itemArr = itemArr;
        }

        this.fileType = fileType;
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
			// An out-of-range position makes get throw, which is returned as null.
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change if itemArr is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ItemHolder holder;
        // A recycled convertView must carry the ItemHolder stored here, or the cast below fails.
        if (convertView == null) {
        	convertView = inflater.inflate(resource, null);
        	holder = new ItemHolder();
    		holder.itemView = (LinearLayout) convertView.findViewById(R.id.proofFileItem);
    		convertView.setTag(holder);
        } else {
        	holder = (ItemHolder) convertView.getTag();
        }
    	
    	try {
    		// On failure holder.itemObj keeps the object bound to this row before.
    		holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e1) {
		}

        try {
        	// The position is passed through so fillView can record it on the item as "pos".
        	fillView(position, itemArr.getJSONObject(position), holder.itemView);
        } catch(Exception e) {
        }
        return convertView;
    }
    

    public void fillView(int position, JSONObject item, View view) {
        
    	try {
    		// This writes into the object held in the array, so "pos" and, below, "file_type" stay
    		// on the item after binding; a row shown at position 3 gets pos 3.
    		item.put("pos", position);
        	
    		String title = "";
    		// The title is optional and defaults to an empty string, unlike the URL keys, which
    		// throw when absent.
    		if (item.has("title")) {
    			title = item.getString("title");
    		}
    		
            TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            itemTitle.setText(title);
            
            String code = null;
    		if (item.has("code")) {
    			code = item.getString("code");
    		}
            
            TextView itemTag = (TextView) view.findViewById(R.id.itemTag);
    		// An absent or empty code hides the tag; a code of 7 is shown as "#7".
    		if(!Utils.isNullOrEmpty(code)){
    			itemTag.setText("#" + code);
    			itemTag.setVisibility(View.VISIBLE);
    		}else{
    			itemTag.setVisibility(View.GONE);
    		}
    		
            TextView editTitleBtn = (TextView) view.findViewById(R.id.editTitleBtn);
            editTitleBtn.setTag(item);
            editTitleBtn.setOnClickListener(activityListener);
            
    		ImageView itemOpt = (ImageView) view.findViewById(R.id.itemOpt);
    		itemOpt.setTag(item);
    		itemOpt.setOnClickListener(activityListener);
    		
    		String videoUrl = null;
    		String photoNormalUrl = null;
    		String photoUrl = null;
    		
    		if ("video".equalsIgnoreCase(fileType)) {
    			// A missing URL key throws here, so the toast below appears and the thumbnail
    			// keeps its previous image.
    			videoUrl = item.getString(AppConst.VIDEO_URL);
    		} else if ("photo".equalsIgnoreCase(fileType)) {
    			photoNormalUrl = item.getString("url_normal");
    			photoUrl = item.getString("url");
    		} 

    		item.put("file_type", fileType);
			ImageView postPhoto = (ImageView) view.findViewById(R.id.postPhoto);
			// Both images are reset to the card background first, because a recycled row would
			// otherwise keep showing the previous item's picture while Glide loads.
			postPhoto.setImageResource(R.drawable.img_bg_hor_card);
			
			FrameLayout videoItemBox = (FrameLayout) view.findViewById(R.id.videoItemBox);
			ImageView videoItem = (ImageView) view.findViewById(R.id.videoItem);
			videoItem.setImageResource(R.drawable.img_bg_hor_card);
			
			// A non-empty video URL shows the video box and hides the photo; every other case,
			// including photo mode, takes the photo branch.
			if (!Utils.isNullOrEmpty(videoUrl)) {
				postPhoto.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);
				if (videoUrl != null) {
					try {
						// A failed Glide call is swallowed, leaving the card background in place.
						Glide.with(context)
						.load(videoUrl)
						.into(videoItem);
					} catch (Exception e) {
					}
				}
				
				// The video image carries the URL itself rather than the item, so the listener
				// receives the URL string on click.
				videoItem.setTag(videoUrl); 
				videoItem.setOnClickListener(activityListener);
			} else {
				videoItemBox.setVisibility(View.GONE);
				postPhoto.setVisibility(View.VISIBLE);
				// Photo rows with no normal-size URL show the no-picture placeholder and get no
				// new click listener.
				if (Utils.isNullOrEmpty(photoNormalUrl)) {
					postPhoto.setImageResource(R.drawable.no_pic_vertical);
				} else {
					try {
						Glide.with(context)
						.load(photoNormalUrl)
						.into(postPhoto);
					} catch (Exception e) {
					}
					
					try {
						// The thumbnail loads from url_normal, but the tag holds url, so a click
						// hands the listener the other URL.
						postPhoto.setTag(photoUrl);
						postPhoto.setOnClickListener(activityListener);
					} catch (Exception e) {
					}
				}
			}
        } catch (Exception e) {
        	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void delView(String itemId) {
        int p = -1;
        // With duplicate ids the last matching view is removed, since each match overwrites p; no
        // match changes nothing.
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
     * Adds to items rather than replacing it, and adds a view even when tagging or filling throws.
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
		    		LinearLayout local_receipt_item = (LinearLayout)view.findViewById(R.id.proofFileItem);
		    		try {
		    			view.setTag(itemArr.getJSONObject(i).optString("id"));
		    			// Here pos is the index within the array passed in, which differs from the
		    			// index in itemArr when a different array is given.
		    			fillView(i, itemArr.getJSONObject(i), local_receipt_item);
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
				// Entries are appended by reference to itemArr only; detached views are not built
				// for them.
				itemArr.put(jsonarray.get(i));
			} catch (Exception e) {
			}
		}
    }
    
    public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
    	// Drops only the detached views; itemArr keeps its entries, including the pos and
    	// file_type fields written by fillView.
    	this.items = null;
    }
}
