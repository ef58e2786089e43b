/*
 * Builds a list of row views for product records, choosing one of four layouts by whether a record
 * has a video or photos and whether the adapter shows ads. Each row is tagged with its whole
 * JSONObject and uses the shared click listener, which also goes to the owner's top, delete and
 * modify buttons, each tagged with the item id. A rare item gets a discount tag built from the
 * discount value. The price is prefixed with a currency string, and the replies count is put in
 * front of the replies view's existing text.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRowProductListItemAdapter extends ImageLoader {
	
	private Context context;
	private JSONArray resultArr;
	private View.OnClickListener activityListener;
	private boolean editable;
	/**
	 * Chooses the ad_story layouts instead of the common ones.
	 */
	private boolean isAd;
	
	public JsonRowProductListItemAdapter(Context context, View.OnClickListener listener, JSONArray resultArr,  boolean editable, boolean isAd) {
		this.context = context;
		activityListener = listener;
		this.resultArr = resultArr;
		this.editable = editable;
		this.isAd = isAd;
	}
	
	@Override
	public int getCount() {
		int ret = 0;
		
		if (resultArr != null){
	    	ret = resultArr.length();
	    }	
		return ret;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}
	
	/**
	 * Returns null for a null or empty array. A record that throws is printed and skipped, so the
	 * list can hold fewer views than getCount.
	 */
	public ArrayList<View> getViews() {
		JSONObject jo;
		ArrayList<View> listProDetails = null;
		String id;
		JSONArray photos;
		View itemView;
		int i;
		if (resultArr != null && resultArr.length() > 0){
			listProDetails = new ArrayList<View>();
			for (i=0; i<resultArr.length(); i++) {
		    	try {
					jo = resultArr.getJSONObject(i);
					id = jo.getString("id");
			    	final String adderId = jo.getString("adder_id");
					final String adderNickName = jo.getString("adder_name");
					final String addTime = jo.getString("add_time");
					photos = (JSONArray)jo.get("photos");
			    	final String title = jo.getString("title");
			    	final String price = jo.getString("price");
			    	String city = jo.getString("city");
			    	int isTop = Utils.toIntValue(jo.getString("is_top"), 0);
			    	String stars= jo.getString("stars").trim();

					int isShop = Utils.toIntValue(jo.getString("isShop"), 0);
					int isShopExpired = Utils.toIntValue(jo.getString("isShopExpired"), 0);
			    	String weixin = jo.getString("weixin");
					String phone= jo.getString("phone");
					String qq = jo.getString("qq");

					final String favsCount= jo.getString("favs_count");
					final boolean faved = Utils.toBooleanValue(jo.getString("faved"));
			    	final String videoUrl = jo.getString("video_url").trim();

			    	// is_rare and discount are optional and default to an empty string, while
			    	// every other key read by getString is required.
			    	String isRareStr = jo.has("is_rare") ? jo.getString("is_rare") : "";
			    	boolean isRare = Utils.toIntValue(isRareStr, 0) == 1;

			    	String discount = jo.has("discount") ? jo.getString("discount") : "";

					// Layout choice: a video gives a one-photo layout with the photo hidden, no
					// photos gives a zero-photo layout, and otherwise the first photo is loaded.
					// E.g. isAd true, no video and an empty photos array gives ad_story_0_photo.
					if (!Utils.isNullOrEmpty(videoUrl)) {
						if(this.isAd){
							itemView = View.inflate(context, R.layout.ad_story_1_photo, null);
						}else {
							itemView = View.inflate(context, R.layout.common_1_photo, null);
						}
						ImageView postPhoto = (ImageView) itemView.findViewById(R.id.postPhoto);
						FrameLayout videoItemBox = (FrameLayout) itemView.findViewById(R.id.videoItemBox);
						ImageView videoItem = (ImageView) itemView.findViewById(R.id.videoItem);

						postPhoto.setVisibility(View.GONE);
						videoItemBox.setVisibility(View.VISIBLE);
						try {
							Glide.with(context).load(videoUrl).into(videoItem);
						} catch (Exception e) {
						}
					} else if (photos == null || photos.length() == 0) {
						if(this.isAd){
							itemView = View.inflate(context, R.layout.ad_story_0_photo, null);
						}else {
							itemView = View.inflate(context, R.layout.common_0_photo, null);
						}
					} else {
						if(this.isAd){
							itemView = View.inflate(context, R.layout.ad_story_1_photo, null);
						}else {
							itemView = View.inflate(context, R.layout.common_1_photo, null);
						}
						ImageView postPhoto = (ImageView) itemView.findViewById(R.id.postPhoto);
                        try {
							String photoUrl = ((JSONObject)photos.get(0)).getString("url");
							// URLs ending in "gif" or "GIF" go to loadImage and others go to
							// Glide. A failure leaves the photo unloaded but keeps the row.
							if (!photoUrl.endsWith("gif") && !photoUrl.endsWith("GIF")) {
								Glide.with(context).load(photoUrl).into(postPhoto);
							} else {
								loadImage(postPhoto, photoUrl);
							}
						} catch (Exception e) {
						}
					}

					// The whole record is the tag, so the listener can read any field, not only
					// the id.
					itemView.setTag(jo);
					itemView.setOnClickListener(activityListener);

					ImageView proContactsTag = (ImageView)itemView.findViewById(R.id.proContactsTag);

					ImageView proShopTag = (ImageView)itemView.findViewById(R.id.proShopTag);

					TextView itemTag = (TextView)itemView.findViewById(R.id.itemTag);
					// findViewById returns null when the inflated layout has no itemTag, so this
					// check lets such layouts skip the discount tag.
					if (itemTag != null) {
						if (isRare) {
							// Joins three parts with spaces, e.g. discount "8" gives the header,
							// then "8", then the discount string resource.
							itemTag.setText(Utils.getDiscountHeader(discount, context) + " " + discount + " " + context.getResources().getString(R.string.discount));
							itemTag.setVisibility(View.VISIBLE);
						} else {
							itemTag.setVisibility(View.GONE);
						}
					}

					TextView itemTitle = (TextView)itemView.findViewById(R.id.itemTitle);
					TextView itemPrice = (TextView)itemView.findViewById(R.id.itemPrice);
					final TextView posterName = (TextView)itemView.findViewById(R.id.posterName);
					final TextView replies = (TextView)itemView.findViewById(R.id.replies);
					final TextView postTime = (TextView)itemView.findViewById(R.id.postTime);
					final View profileBtns = itemView.findViewById(R.id.profileBtns);
					final TextView topBtn = (TextView)itemView.findViewById(R.id.topBtn);
					final TextView delBtn = (TextView)itemView.findViewById(R.id.delBtn);
					final TextView modBtn = (TextView)itemView.findViewById(R.id.modBtn);
					
			    	StringBuffer tempStrBuf = new StringBuffer(title);

					if(!Utils.isNullOrEmpty(price)){
						// The currency string comes before the raw price, e.g. price "20" shows
						// the string followed by "20".
						itemPrice.setText(context.getResources().getString(R.string.money_rmb) + price);
						itemPrice.setVisibility(View.VISIBLE);
					}

					itemTitle.setText(tempStrBuf);
					
					posterName.setText(adderNickName);
					posterName.setTag(adderId);

					if (editable && adderId.equals(AppConst.userState.getUserId() + "")) {
						posterName.setVisibility(View.GONE);
						profileBtns.setVisibility(View.VISIBLE);
						topBtn.setTag(id);
						topBtn.setOnClickListener(activityListener);
						delBtn.setTag(id);
						delBtn.setOnClickListener(activityListener);
						modBtn.setTag(id);
						modBtn.setOnClickListener(activityListener);
					} else {
						// Hidden explicitly for rows that do not belong to the current user or
						// when editing is off.
						profileBtns.setVisibility(View.GONE);
					}

					// The count is put before whatever text the layout already holds, e.g. count
					// "5" and layout text "X" give "5X". replies_count is required.
					replies.setText(jo.getString("replies_count") + replies.getText());
					replies.setTag(id);

					postTime.setText(addTime);

				    listProDetails.add(itemView);
				} catch (Exception e) {
					e.printStackTrace();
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
