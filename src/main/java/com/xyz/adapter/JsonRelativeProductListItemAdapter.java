/*
 * Turns a JSON array of product records into a list of inflated row views, one per record, all
 * built at once by getViews rather than row by row through getView. Each row shows a video
 * thumbnail or the first photo, the title, an optional price, stars, the poster's avatar and name,
 * a favourite count and the post time. Every clickable child shares the one listener passed in,
 * and its tag tells the listener which item or poster was hit. When editable is set and the poster
 * is the current user, the poster name gives way to top, delete and modify buttons tagged with the
 * item id.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRelativeProductListItemAdapter extends ImageLoader {
	private Context context;
	private JSONArray resultArr;
	private View.OnClickListener activityListener;
	private boolean editable;
	
	public JsonRelativeProductListItemAdapter(Context context, View.OnClickListener listener, JSONArray resultArr, boolean editable) {
		this.context = context;
		activityListener = listener;
		this.resultArr = resultArr;
		this.editable = editable;
	}
	
	@Override
	public int getCount() {
		int ret = 0;
		
		// A null array counts as zero rows rather than throwing.
		if (resultArr != null){
	    	ret = resultArr.length();
	    }	
		return ret;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the JSON record at that position.
		return Integer.valueOf(position);
	}
	
	/**
	 * Returns null for a null or empty array, otherwise a new list. A record that throws on any
	 * step is dropped by the empty catch, so the list can be shorter than getCount and list
	 * indexes may then not match array indexes.
	 */
	public ArrayList<View> getViews() {
		JSONObject jo;
		ArrayList<View> listProDetails = null;
		if (resultArr != null && resultArr.length() > 0){
			listProDetails = new ArrayList<View>();
			int i;
			for (i=0; i<resultArr.length(); i++) {
		    	try {
					// A non-object element throws ClassCastException here and that record is
					// skipped.
					jo = (JSONObject)resultArr.get(i);
					
					// getString throws when a key is absent, so every key read below is required,
					// even those whose values are never displayed.
					final String id = jo.getString("id");
			    	final String adderId = jo.getString("adder_id");
					final String adderNickName = jo.getString("adder_name");
					final String adderPhotoUrl = jo.getString("adder_photo");
					final String addTime = jo.getString("add_time");
			    	final JSONArray photos = (JSONArray)jo.get("photos");

			    	final String title = jo.getString("title");

			    	final String price = jo.getString("price");
			    	String itemLocationCity = jo.getString("city");
			    	int isTop = Utils.toIntValue(jo.getString("is_top"), 0);
			    	
			    	int hot = Utils.toIntValue(jo.getString("is_hot"), 0);
			    	
			    	int isShop = Utils.toIntValue(jo.getString("isShop"), 0);
			    	int isShopExpired = Utils.toIntValue(jo.getString("isShopExpired"), 0);
			    	String weixin = jo.getString("weixin");
					String phone= jo.getString("phone");

					final String favsCount= jo.getString("favs_count");
					final boolean faved = Utils.toBooleanValue(jo.getString("faved"));
			    	// Trimmed before the emptiness check below, so surrounding whitespace does not
			    	// count as part of the URL.
			    	final String videoUrl = jo.getString("video_url").trim();

			    	String newPercentage = jo.getString("new_percentage").trim();

					int itemNew = Utils.toIntValue(jo.getString("item_new"), 0);
			    	int inventory = Utils.toIntValue(jo.getString("inventory"), 0);
			    	String itemType = jo.getString("item_type").trim();
			    	String stars =  jo.getString("stars").trim();

					// A new layout is inflated for each record; no view is reused.
					View itemView = View.inflate(context, R.layout.list_item_1_photo, null);
					itemView.setTag(id);


					ImageView postPhoto = (ImageView)itemView.findViewById(R.id.postPhoto);
					postPhoto.setTag(id);
					postPhoto.setOnClickListener(activityListener);


					ImageView proContactsTag = (ImageView)itemView.findViewById(R.id.proContactsTag);
					// The contact badge is shown when either weixin or phone has a value;
					// otherwise it keeps the visibility set in the layout.
					if (!Utils.isNullOrEmpty(weixin) || !Utils.isNullOrEmpty(phone)) {
						proContactsTag.setVisibility(View.VISIBLE);
					}

					ImageView proShopTag = (ImageView)itemView.findViewById(R.id.proShopTag);
					// Both flags must match: isShop 1 with isShopExpired 0 shows the badge, while
					// isShop 1 with isShopExpired 1 leaves it as the layout set it.
					if (isShop == 1 && isShopExpired == 0) {
						proShopTag.setVisibility(View.VISIBLE);
					}

					FrameLayout videoItemBox = (FrameLayout)itemView.findViewById(R.id.videoItemBox);
					ImageView videoItem = (ImageView)itemView.findViewById(R.id.videoItem);
					// A video takes precedence over photos. With a video URL, Glide loads it into
					// videoItem and postPhoto is left untouched. Without one, postPhoto shows the
					// first photo, or a default drawable when there are none.
					if (!Utils.isNullOrEmpty(videoUrl)) {
						Glide.with(context).load(videoUrl).into(videoItem);
						videoItemBox.setVisibility(View.VISIBLE);
					} else {
						if (photos.length() == 0) {
							postPhoto.setImageResource(R.drawable.default_photo);
						} else {
						    // Only the first photo is used, and its "url" key is required.
						    loadImage(postPhoto, ((JSONObject)photos.get(0)).getString("url"));
						}
						postPhoto.setVisibility(View.VISIBLE);
					}

					TextView itemTitle = (TextView)itemView.findViewById(R.id.itemTitle);
					itemTitle.setTag(id);
					itemTitle.setOnClickListener(activityListener);

					TextView itemPrice = (TextView)itemView.findViewById(R.id.itemPrice);

					LinearLayout itemStarsBox = (LinearLayout)itemView.findViewById(R.id.itemStarsBox);

					ImageCircleView adderPhoto = (ImageCircleView)itemView.findViewById(R.id.adderPhoto);
					loadImage(adderPhoto, adderPhotoUrl);
					adderPhoto.setTag(adderId);
					adderPhoto.setOnClickListener(activityListener);
					final TextView posterName = (TextView)itemView.findViewById(R.id.posterName);
					final ImageView favsIcon = (ImageView)itemView.findViewById(R.id.favsIcon);
					favsIcon.setOnClickListener(activityListener);
					final TextView favsCountView = (TextView)itemView.findViewById(R.id.favsCount);
					favsCountView.setText(favsCount);
					favsCountView.setTag(id);
					if (faved) {
						favsIcon.setImageResource(R.drawable.ilike_on);
						// The state and the id share one tag string so the listener can read both
						// from it, e.g. faved item "42" gets "on42" and an unfaved one gets
						// "off42".
						favsIcon.setTag("on" + id);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					} else {
						favsIcon.setTag("off" + id);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					}
					final TextView postTime = (TextView)itemView.findViewById(R.id.postTime);
					final View profileBtns = itemView.findViewById(R.id.profileBtns);
					final TextView topBtn = (TextView)itemView.findViewById(R.id.topBtn);
					final TextView delBtn = (TextView)itemView.findViewById(R.id.delBtn);
					final TextView modBtn = (TextView)itemView.findViewById(R.id.modBtn);
					
			    	StringBuffer tempStrBuf = new StringBuffer(title);
					if(!Utils.isNullOrEmpty(price)){
						itemPrice.setText(price);
						itemPrice.setVisibility(View.VISIBLE);
					}

					Utils.setStarImage(stars, itemStarsBox);

					itemTitle.setText(tempStrBuf);
					
					posterName.setText(adderNickName);
					posterName.setTag(adderId);
					posterName.setOnClickListener(activityListener);

					// The user id is concatenated with "" so it can be compared as text, e.g. user
					// 7 matches adder_id "7".
					if (editable && adderId.equals(AppConst.userState.getUserId() + "")) {
						posterName.setVisibility(View.GONE);
						profileBtns.setVisibility(View.VISIBLE);
						topBtn.setTag(id);
						topBtn.setOnClickListener(activityListener);
						delBtn.setTag(id);
						delBtn.setOnClickListener(activityListener);
						modBtn.setTag(id);
						modBtn.setOnClickListener(activityListener);
					}

					postTime.setText(addTime);

				    // A view is added only after every step above succeeds for its record.
				    listProDetails.add(itemView);
				} catch (Exception e) {
				}
		    }
		}
	    return listProDetails;
	}
	
	@Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
