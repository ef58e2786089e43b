/*
 * Builds one single-photo ad card per JSON entry and returns them as a list from getViews for the
 * caller to place. Each card shows the ad photo, the poster logo, the header, the header
 * description, the ad name and a footer label. Tapping the card or its footer sends a view intent
 * for the entry's mobile_marketing_url. The card's tag is the ad id, not the url.
 */
package com.xyz.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BchainAdsProductListItemAdapter extends ImageLoader {

	private Context context;
	/**
	 * A null or empty array makes getViews return null, and getCount returns 0 only when the array
	 * is null.
	 */
	private JSONArray  respItemObjList = null;
	
	public BchainAdsProductListItemAdapter(Context context, JSONArray respItemObjList){
		this.context = context;
		this.respItemObjList = respItemObjList;
	}
	
	@Override
	public int getCount() {
		if (null != respItemObjList) {
			return respItemObjList.length();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Each entry is parsed in its own try, so a JSONException skips that entry only. The returned
	 * list can therefore be shorter than getCount.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> viewArray = null;
		if (null != respItemObjList && respItemObjList.length() > 0) {
			viewArray = new ArrayList<View>();
			
			for (int i=0; i<respItemObjList.length(); i++) {
				try {
					JSONObject item = (JSONObject) respItemObjList.get(i);
					// Any of these eight keys missing throws JSONException before the card is
					// inflated, so no half-filled card is ever added.
					String 	  adId = item.getString("id");
					String title = item.getString("name");
					String photo = item.getString("photo");
					// Declared final because both click listeners below capture it.
					final String url = item.getString("mobile_marketing_url");
					String header = item.getString("header");
					String headerDesc = item.getString("header_desc");
					String headerLogo = item.getString("header_logo");
					String footer = item.getString("footer");
					
					View itemView = View.inflate(context, R.layout.ad_item_1_photo, null);

					ImageView postPhoto = (ImageView) itemView.findViewById(R.id.postPhoto);
					loadImage(postPhoto, photo);

					// The ad id is stored on the card, unlike the url, which is kept only inside
					// the listeners.
					itemView.setTag(adId);
					// Both the card and its footer button open the url with ACTION_VIEW in
					// whatever app handles it. A url with no handler is caught and logged at
					// startActivity.
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uri.parse does not check the string, so a malformed url only fails
							// when startActivity finds no handler.
							Uri uri = Uri.parse(url);
				            Intent intent = new Intent();
				            // This literal is the value of Intent.ACTION_VIEW.
				            intent.setAction("android.intent.action.VIEW");    
				            intent.setData(uri);    
				            try {
				            	context.startActivity(intent);
				            } catch (ActivityNotFoundException e) {
				            	e.printStackTrace();
				            }
						}
					});

					ImageView posterPhoto = (ImageView) itemView.findViewById(R.id.posterPhoto);
					loadImage(posterPhoto, headerLogo);

					TextView posterName = (TextView) itemView.findViewById(R.id.posterName);
					posterName.setText(header);

					TextView postDescView = (TextView) itemView.findViewById(R.id.postDesc);
					postDescView.setText(headerDesc);

					TextView itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
					itemTitle.setText(title);
					
					TextView footerBtn = (TextView) itemView.findViewById(R.id.footerBtn);
					// The footer's text comes from the "footer" key, and the button gets its own
					// listener with the same url logic as the card.
					footerBtn.setText(footer);
					footerBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse(url);
				            Intent intent = new Intent();
				            intent.setAction("android.intent.action.VIEW");    
				            intent.setData(uri);    
				            try {
				            	context.startActivity(intent);
				            } catch (ActivityNotFoundException e) {
				            	e.printStackTrace();
				            }
						}
					});
					
					viewArray.add(itemView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return viewArray;
	}

}
