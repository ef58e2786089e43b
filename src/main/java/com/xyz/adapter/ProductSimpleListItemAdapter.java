/*
 * Turns an array of delimited result strings into inflated row views, one per entry, for a caller
 * that keeps the views itself rather than asking getView. getViews splits each entry on
 * LesConst.VALUE_SP and reads fields by position. It then fills the row's poster, time, category,
 * photo and title, tags the row with the entry id, and puts the activity's click listener on the
 * whole row.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

public class ProductSimpleListItemAdapter extends ImageLoader {

	private Context context;
	private String[] resultArr;

	private OnClickListener activityListener;

	/**
	 * Init
	 * 
	 * @param context
	 * @param activityListener
	 * @param resultArr
	 */
	public ProductSimpleListItemAdapter(Context context, OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	public int getCount() {
		return resultArr != null ? resultArr.length : 0;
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
	 * Build one row view per result entry
	 * 
	 * @return the row views, or null when there are no results
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> items = null;
		if (resultArr != null && resultArr.length > 0) {

			items = new ArrayList<View>();

			for (int i = 0; i < resultArr.length; i++) {
				View product = View.inflate(context, R.layout.simple_list_item, null);
				product.setOnClickListener(activityListener);

				// Find & set value to views
				TextView posterName = (TextView) product.findViewById(R.id.posterName);
				TextView postTime = (TextView) product.findViewById(R.id.postTime);
				TextView postTag = (TextView) product.findViewById(R.id.postTag);
				ImageView postPhoto = (ImageView) product.findViewById(R.id.postPhoto);
				TextView itemTitle = (TextView) product.findViewById(R.id.itemTitle);

				// Fields are positional: 0 id, 1 name, 3 photo path, 4 time, 8 category, 9 tag, 10
				// price, 12 owner. An entry with fewer than 13 fields throws, and getViews returns
				// nothing.
				String[] t = resultArr[i].split(LesConst.VALUE_SP);
				String id = t[0];
				String name = Utils.decodeUTF8(t[1]);
				String photo = t[3].trim();
				String category = Utils.decodeUTF8(t[8]);
				String tag = Utils.decodeUTF8(t[9]);
				String price = Utils.decodeUTF8(t[10]);
				String owner = Utils.decodeUTF8(t[12]);
				// ProductSimpleListAdapter.getViewId and delView read this id tag back to find the
				// row.
				product.setTag(id);

				posterName.setText(owner);
				postTime.setText(t[4]);
				postTag.setText(category);
				if (Utils.isNullOrEmpty(photo)) {
					postPhoto.setImageResource(R.drawable.logo_grey);
				} else {
					// The photo field holds a path relative to LesConst.WEBSITE_ROOT; an empty one
					// shows the grey logo instead.
					loadImage(postPhoto, LesConst.WEBSITE_ROOT + photo);
				}
				// The trim comes before the emptiness checks, so a whitespace-only price or tag
				// adds no separator.
				name = name.trim();
				price = price.trim();
				tag = tag.trim();

				StringBuffer st = new StringBuffer(name);
				if (!Utils.isNullOrEmpty(price)) {
					price = Utils.parsePrices(price);
					st.append(" \u2022 ").append(price);
				}

				if (!Utils.isNullOrEmpty(tag)) {
					st.append(" \u2022 ").append(tag);
				}

				// For name "Lamp", price "5" and tag "new" the title reads "Lamp • P • new", where
				// P is the output of Utils.parsePrices; an empty price gives "Lamp • new".
				itemTitle.setText(st);

				items.add(product);
			}
		}

		return items;
	}
}
