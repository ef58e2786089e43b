/*
 * Renders post records held in a JSONArray in one of two ways: as recycled list rows through
 * getView, or as a prebuilt list of views that addViews fills and getItems returns. Both paths go
 * through fillView, which picks one thumbnail, sets the title, name and time, and attaches the
 * single click listener to the row and to the option button. itemArr is the shared state:
 * setItemArr, delView, appendViews and removeAllViews change it, and getCount reads it. The items
 * list is separate and only grows through addViews, so delView and removeAllViews leave views
 * built earlier in place.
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
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTweetListManageAdapter extends ImageLoader {
	protected LayoutInflater inflater;
    /**
     * Records shown by getView; each is expected to carry "id", "title", "add_date_time",
     * "link_type", "cat_text", "item_images" and "item_videos". A null array counts as zero rows.
     */
    private JSONArray itemArr;
	private View.OnClickListener activityListener;
	/**
	 * Views built by addViews, created on first use and appended to on every call; nothing in this
	 * class removes entries.
	 */
	private List<View> items;

	protected int resource;
	protected Context context;
	/**
	 * When 1, the name line shows the record's cat_text; any other value shows the biz name.
	 */
	private int userPage;

	public JsonTweetListManageAdapter(Context context, int rid, 
			JSONArray itemArr, View.OnClickListener listener, int userPage) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = rid;
		this.itemArr = itemArr;
		this.activityListener = listener;
		this.userPage = userPage;
	}	

    public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	@Override
	public int getCount() {
		int len = 0;
		if(itemArr != null) len = itemArr.length();
		return len;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position){
		// A null array or an out-of-range position makes get throw, and the swallowed exception
		// turns that into a null result.
		try {
			return itemArr.get(position);
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		RowTweetListHolder holder;
		
		// A new row is inflated without a parent and its holder is kept in the tag, so recycled
		// rows skip the findViewById lookup.
		if(convertView == null){
			convertView = inflater.inflate(resource, null);
			holder = new RowTweetListHolder();
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.rowTweetItem);			
			convertView.setTag(holder);
		}else{
			holder = (RowTweetListHolder)convertView.getTag();
	    }
		
		try{
			// A record whose id can't be read skips fillView entirely, so a recycled row keeps
			// whatever it showed before.
			holder.itemId = itemArr.getJSONObject(position).getString("id");
			fillView(itemArr.getJSONObject(position), holder.itemView);
			holder.itemView.setOnClickListener(activityListener);
		}catch (Exception e) {
		}
		return convertView;
	}	
	
	public void fillView(JSONObject item, View view) {
		try {
            String itemBizName = "";
            JSONObject biz = null;
            // "biz" is optional; without it the name stays empty.
            if (item.has("biz")) {
                biz = item.getJSONObject("biz");
            }
            if(biz != null) {
                itemBizName = biz.getString("name");
            }

            // These keys are required: if one is missing, or the image or video value is not a
            // JSONArray, the exception ends fillView at the outer catch, and no view from here on
            // is updated.
            String itemAddTime = item.getString("add_date_time");
            String itemLinkType = item.getString("link_type");
            String itemTitle = item.getString("title");
            JSONArray itemImages = (JSONArray)item.get("item_images");
            JSONArray itemVideos = (JSONArray)item.get("item_videos");
            JSONArray itemPhotos = null;
            if (item.has("item_photos")) {
                itemPhotos = (JSONArray) item.get("item_photos");
            }

            String videoUrl = "";
            if (item.has("video_url"))
                videoUrl = item.getString("video_url");

            view.setOnClickListener(activityListener);
				
			ImageView photoImg = (ImageView) view.findViewById(R.id.postPhoto);
            FrameLayout videoItemBox = (FrameLayout) view.findViewById(R.id.videoItemBox);
            ImageView videoItemImg = (ImageView) view.findViewById(R.id.videoItem);
            // Records with a link_type take their thumbnail from item_videos, then item_images,
            // then an icon for the type. For example, link_type "audio" with both arrays empty
            // shows icon_audio. Records without one use video_url, then item_photos, then a
            // placeholder.
            if(!Utils.isNullOrEmpty(itemLinkType)) {
                if(itemVideos != null && itemVideos.length() > 0) {
                    photoImg.setVisibility(View.GONE);
                    try {
                        Glide.with(context)
                                .load(itemVideos.getJSONObject(0).getString("url"))
                                .into(videoItemImg);
                        // The video box is only shown if the Glide call returns without throwing;
                        // the photo is hidden either way.
                        videoItemBox.setVisibility(View.VISIBLE);
                    } catch (Exception e) {}
                }
                else if(itemImages != null && itemImages.length() > 0) {
                    videoItemBox.setVisibility(View.GONE);
                    photoImg.setVisibility(View.VISIBLE);
                    JSONObject itemImageJson = (JSONObject) itemImages.get(0);
                    String imgUrl = itemImageJson.getString("url");
                    // The gif test is a case-sensitive suffix check: "a.GIF" and "a.gif" go to
                    // loadImage, but "a.Gif" goes to Glide.
                    if(imgUrl.endsWith("gif") || imgUrl.endsWith("GIF")){
                        try {
                            loadImage(photoImg, imgUrl);
                        } catch (Exception e) {}
                    }else{
                        try {
                            Glide.with(context).load(imgUrl).into(photoImg);
                        } catch (Exception e) {}
                    }
                }
                else {
                    videoItemBox.setVisibility(View.GONE);
                    photoImg.setVisibility(View.VISIBLE);
                    if("video".equals(itemLinkType)) {
                        photoImg.setImageResource(R.drawable.icon_video);
                    }
                    else if("audio".equals(itemLinkType)) {
                        photoImg.setImageResource(R.drawable.icon_audio);
                    }
                    else {
                        photoImg.setImageResource(R.drawable.icon_link);
                    }
                }
            }else {
                // Without a link_type, the top-level video_url takes the place of item_videos.
                if(!Utils.isNullOrEmpty(videoUrl)) {
                    photoImg.setVisibility(View.GONE);
                    try {
                        Glide.with(context).load(videoUrl).into(videoItemImg);
                        videoItemBox.setVisibility(View.VISIBLE);
                    } catch (Exception e) {}
                }
                else {
                    videoItemBox.setVisibility(View.GONE);
                    if(itemPhotos != null && itemPhotos.length() > 0) {
                        JSONObject itemImageJson = (JSONObject) itemPhotos.get(0);
                        String imgUrl = itemImageJson.getString("url");
                        if(imgUrl.endsWith("gif") || imgUrl.endsWith("GIF")){
                            try {
                                loadImage(photoImg, imgUrl);
                            } catch (Exception e) {}
                        }else{
                            try {
                                Glide.with(context).load(imgUrl).into(photoImg);
                            } catch (Exception e) {}
                        }
                    }
                    else {
                        // no_pic_hor is the placeholder when the record has neither a video_url
                        // nor any photo.
                        photoImg.setImageResource(R.drawable.no_pic_hor);
                    }
                    photoImg.setVisibility(View.VISIBLE);
                }
            }

            TextView titleTxt = (TextView) view.findViewById(R.id.itemTitle);
            TextView nameTxt = (TextView) view.findViewById(R.id.posterName);
            TextView timeTxt = (TextView) view.findViewById(R.id.postTime);
            ImageView optBtn = (ImageView) view.findViewById(R.id.optBtn);
            // The tag holds the whole record, so the listener can read any of its fields when the
            // option button is tapped.
            optBtn.setTag(item);
            optBtn.setOnClickListener(activityListener);

            titleTxt.setText(itemTitle);
            // cat_text is read even when userPage is not 1; if it is missing, the title is already
            // set but the name and time are left unchanged.
            String catText = item.getString("cat_text");
            if(userPage == 1){
                nameTxt.setText(catText);
            }else{
                nameTxt.setText(itemBizName);
            }
            timeTxt.setText(itemAddTime);
		} catch(Exception ex) {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Rebuilds itemArr from the entries whose id differs from itemId, so every duplicate goes: ids
	 * [a, b, a] with itemId "a" leave [b]. Entries whose id can't be read are dropped too. The
	 * items list is left as it was.
	 */
	public void delView(String itemId) {
		if(itemArr == null || itemArr.length() == 0) return;
		
		JSONArray narr = new JSONArray();
		int len = itemArr.length();
		for(int i=0; i<len; i++) {
			try{
				JSONObject itemObj = itemArr.getJSONObject(i);
				if(!itemObj.getString("id").equals(itemId)) {
					narr.put(itemObj);
				}
			}catch(Exception e) {}
		}
		itemArr = narr;
	}
	
	public void addViews() {
		addViews(itemArr);
	}

    /**
     * Adds the entries in place at the end of the existing array, without checking for duplicates,
     * so an array obtained earlier through getItemArr sees them too.
     */
    public void appendViews(JSONArray orgArr) {
        if(orgArr == null) return;
        if(itemArr == null) {
            itemArr = new JSONArray();
        }
        int len = orgArr.length();
        for(int i=0; i<len; i++) {
            try {
                itemArr.put(orgArr.get(i));
            } catch (Exception e) {
            }
        }
    }
	
	/**
	 * The parameter shadows the field, so this builds views for whatever array is passed. Each
	 * root's rowTweetItem child is tagged with its record. An entry that fails is skipped, so
	 * items can end up shorter than the input.
	 */
	public void addViews(JSONArray itemArr) {
		if(itemArr == null || itemArr.length() <= 0) return;
		
		if(items == null) {
			items = new ArrayList<View>();
		}
		
		int len = itemArr.length();
		for(int i=0; i<len; i++) {
			try{
			    View item = inflater.inflate(resource, null);
				JSONObject product = itemArr.getJSONObject(i);
				LinearLayout itemView = (LinearLayout) item.findViewById(R.id.rowTweetItem);
				itemView.setTag(product);
				fillView(product, itemView);
				items.add(item);
			}catch(Exception e) {
				
			}
		}
	}
	
	public List<View> getItems() {
		return items;
	}

	/**
	 * Only the record array is cleared; the views in items stay.
	 */
	public void removeAllViews() {
		itemArr = null;
	}
	
}
