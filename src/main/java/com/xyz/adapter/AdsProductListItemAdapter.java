/*
 * Builds one ad card per JSON entry and returns the whole set from getViews, so callers add the
 * cards themselves instead of going through getView. Each card shows the entry's first photo, its
 * title and its header. Tapping a card goes to the listener passed to the constructor. If that
 * listener is null, the tap opens WebPageActivity with the entry's url and title. getCount reports
 * the raw array length, which can exceed the number of cards built, because entries without photos
 * or with missing keys are dropped.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsProductListItemAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener clickListener;
	/**
	 * Entries are read one at a time in getViews. A null array gives a count of zero and a null
	 * result.
	 */
	private JSONArray  respItemObjList = null;
	
	public AdsProductListItemAdapter(Context context, JSONArray respItemObjList, View.OnClickListener clickListener){
		this.context = context;
		this.respItemObjList = respItemObjList;
		this.clickListener = clickListener;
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
	 * Returns null rather than an empty list when the array is null or empty. Each entry is
	 * handled in its own try, so one bad entry is skipped and the loop goes on to the next.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> viewArray = null;
		if (null != respItemObjList && respItemObjList.length() > 0) {
			viewArray = new ArrayList<View>();
			
			for (int i=0; i<respItemObjList.length(); i++) {
				try {
					JSONObject item = (JSONObject) respItemObjList.get(i);
					// getString throws JSONException when a key is missing, so an entry lacking
					// any of these nine keys produces no card at all.
					String 	  id = item.getString("id");
					final String title = item.getString("title");
					final String url = item.getString("url");
					final String header = item.getString("header");
					String headerDesc = item.getString("header_desc");
					String headerLogo = item.getString("header_logo");
					String footer = item.getString("footer");
					String listUrl = item.getString("list_url");
					// "photos" holds a JSON array encoded inside a string, so it is parsed a
					// second time here.
					JSONArray photoArr = new JSONArray(item.getString("photos"));

					// An entry with an empty photo array is skipped, so the returned list can be
					// shorter than getCount.
					if (photoArr.length() == 0) {
						continue;
					}
					JSONObject photo = photoArr.getJSONObject(0);
					
					View itemView = View.inflate(context, R.layout.ad_item, null);
					ImageView postPhoto = (ImageView) itemView.findViewById(R.id.postPhoto);
					loadImage(postPhoto, photo.getString("url"));
					
					// The url is stored on the card so that a shared external listener can tell
					// which ad was tapped by reading getTag.
					itemView.setTag(url);
					if(clickListener == null){
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								final Bundle bundle = new Bundle();
								bundle.putString("url", url);
								bundle.putString("title", title);
								Intent intent = new Intent(context, WebPageActivity.class);
								intent.putExtras(bundle);
								context.startActivity(intent);
							}
						});
					}else{
						itemView.setOnClickListener(clickListener);
					}
					ImageView proContactsTag = (ImageView) itemView.findViewById(R.id.proContactsTag);
					ImageView proShopTag = (ImageView) itemView.findViewById(R.id.proShopTag);
					
					TextView itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
					itemTitle.setText(title);
					TextView postDescView = (TextView) itemView.findViewById(R.id.adHeader);
					postDescView.setText(header);
					TextView footerBtn = (TextView) itemView.findViewById(R.id.footerBtn);
					viewArray.add(itemView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return viewArray;
	}
}
