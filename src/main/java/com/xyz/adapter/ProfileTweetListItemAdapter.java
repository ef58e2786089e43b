/*
 * Turns a JSON array of tweet objects into inflated single-photo row views for a caller that holds
 * them directly. getViews reads each object's fields and fills the poster, time, photo, reply
 * count and description. Both the row box and the title get a click handler that opens
 * TweetActivity with the item id. The option icon is tagged with that id and goes to the
 * activity's listener. An entry with a missing or non-string field throws inside the loop and is
 * dropped without notice, so the list can be shorter than the array. An empty or null array yields
 * null.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.together.tweet.TweetActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileTweetListItemAdapter extends ImageLoader {

	private Context context;
	private JSONArray resultArr;
	private OnClickListener activityListener;

	/**
	 * Init
	 * 
	 * @param context
	 * @param activityListener
	 * @param resultArr
	 */
	public ProfileTweetListItemAdapter(Context context, OnClickListener activityListener, JSONArray resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	public int getCount() {
		return resultArr != null ? resultArr.length() : 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Not used; rows are built by getViews()
	 * 
	 * @return always null
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		return null;
	}

	/**
	 * Build one row view per tweet; entries that fail to parse are skipped
	 * 
	 * @return the row views, or null when there are no results
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> items = null;
		if (resultArr != null && resultArr.length() > 0) {

			items = new ArrayList<View>();

			for (int i = 0; i < resultArr.length(); i++) {
				try {
					JSONObject product_info = resultArr.getJSONObject(i);

					// Each required field is fetched with get and cast to String. A missing key
					// throws JSONException and a numeric value throws ClassCastException; either
					// way this entry is skipped.
					final String item_id = (String) product_info.get("id");
					final String adder_id = (String) product_info.get("adder_id");
					String adder_name = (String) product_info.get("adder_name");
					String add_time = (String) product_info.get("add_time");
					String item_photo = "";
					// item_photo is the only optional field; without it the row shows the
					// no_pic_hor drawable.
					if (product_info.has("item_photo")) {
						item_photo = (String) product_info.get("item_photo");
					}
					String content = (String) product_info.get("desc");
					// Only "\n" is replaced, so "a\nb" becomes "a b" while any "\r" stays in
					// place.
					content = content.replaceAll("\n", " ");
					String address = (String) product_info.get("address");
					// on_shelf must still be present, since a missing key makes get throw and
					// drops the entry.
					Utils.toIntValue(product_info.get("on_shelf"));
					View product = null;

					product = View.inflate(context, R.layout.common_1_photo, null);

					LinearLayout postBox = (LinearLayout) product.findViewById(R.id.postBox);
					// item_id is final so these listeners can capture it; each click builds a
					// fresh Bundle and starts TweetActivity from the stored context.
					postBox.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("item_id", item_id);
							Intent intent = new Intent(context, TweetActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});

					ImageView postPhoto = (ImageView) product.findViewById(R.id.postPhoto);
					if (!Utils.isNullOrEmpty(item_photo)) {
						loadImage(postPhoto, item_photo);
					} else {
						postPhoto.setImageResource(R.drawable.no_pic_hor);
					}

					product.setTag(item_id);

					TextView itemTitle = (TextView) product.findViewById(R.id.itemTitle);
					itemTitle.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("item_id", item_id);
							Intent intent = new Intent(context, TweetActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});

					TextView posterName = (TextView) product.findViewById(R.id.posterName);
					TextView replies = (TextView) product.findViewById(R.id.replies);
					TextView postTime = (TextView) product.findViewById(R.id.postTime);
					ImageView itemOpt = (ImageView) product.findViewById(R.id.itemOpt);

					itemOpt.setTag(item_id);
					itemOpt.setOnClickListener(activityListener);
					itemOpt.setVisibility(View.VISIBLE);
					itemTitle.setText(new StringBuffer(content));
					posterName.setText(adder_name);
					posterName.setTag(adder_id);
					// The poster name is filled and tagged with adder_id, but the view is hidden.
					posterName.setVisibility(View.GONE);
					// The count goes in front of the layout's own text, so "3" before " replies"
					// gives "3 replies". The row is freshly inflated, so the text does not build
					// up across calls.
					replies.setText((String) product_info.get("replies_count") + replies.getText());
					replies.setTag(item_id);
					postTime.setText(add_time);
					postTime.setVisibility(View.VISIBLE);

					items.add(product);
				} catch (Exception ex) {

				}
			}
		}

		return items;
	}
}
