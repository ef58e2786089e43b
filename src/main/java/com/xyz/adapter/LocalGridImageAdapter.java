/*
 * Shows a grid of image URLs in two ways: recycled cells through getView with a
 * LocalGridListHolder, or a prebuilt list of views from addViews that callers read with getItems.
 * Both paths go through fillView, which tags the ImageView with the position as text and attaches
 * the shared listener, so the listener can tell which index was tapped. A null URL list is always
 * replaced by an empty one. delView and removeAllViews work only on the built views and leave the
 * URL list as it is.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.LocalGridListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

public class LocalGridImageAdapter extends ImageLoader {
	protected LayoutInflater inflater;
	private List<String> itemArr;
	private View.OnClickListener activityListener;
	private List<View> items;

	protected int resource;
	private Context context;

	public LocalGridImageAdapter(Context context, int rid,
								 List<String> itemArr, View.OnClickListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = rid;
		// Replacing null with an empty list keeps getCount, getItem and addViews() free of null
		// checks on the list.
		if(itemArr == null) {
			this.itemArr = new ArrayList<>();
		}else {
			this.itemArr = itemArr;
		}
		this.activityListener = listener;
	}

	public List<String> getItemArr() {
		return itemArr;
	}

	public void setItemArr(List<String> itemArr) {
		if(itemArr == null) {
			this.itemArr = new ArrayList<>();
		}else {
			this.itemArr = itemArr;
		}
	}

	@Override
	public int getCount() {
		int len = 0;
		if(itemArr != null) len = itemArr.size();
		return len;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position){
		try {
			return itemArr.get(position);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalGridListHolder holder;

		if(convertView == null){
			convertView = inflater.inflate(resource, null);
			holder = new LocalGridListHolder();
			holder.itemView = (ImageView) convertView.findViewById(R.id.child_image);
			convertView.setTag(holder);
		}else{
			holder = (LocalGridListHolder)convertView.getTag();
		}

		try{
			// holder.itemView is the ImageView itself; fillView still finds it, because
			// findViewById returns the view itself when its own id matches.
			fillView(itemArr.get(position), position, holder.itemView);
			// The holder records the bound position as text, for example 3 becomes "3".
			holder.itemObj = "" + position;
		}catch (Exception e) {
		}
		return convertView;
	}

	public void fillView(String imageUrl, int position, View view) {
		try{
			ImageView photoImg = (ImageView) view.findViewById(R.id.child_image);
			// The tag is the position as text, so the listener can parse back the index of the
			// tapped image.
			photoImg.setTag(""+ position);
			photoImg.setOnClickListener(activityListener);
			try {
				Glide.with(context).load(imageUrl).into(photoImg);
			} catch (Exception e) {
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Matches on root view tags, which addViews sets to the position text; it throws if a root
	 * tag is null or if items is null. The last match wins.
	 */
	public void delView(String itemId) {
		int delIndex = -1;
		for(int i=0; i<items.size(); i++) {
			View curView = items.get(i);
			if(curView.getTag().toString().equals(itemId)) delIndex = i;
		}

		if(delIndex > -1) {
			items.remove(delIndex);
		}
	}

	public void addViews() {
		// Views are built only when there is at least one URL, so an empty list leaves items null.
		if(itemArr != null && itemArr.size() > 0) {
			addViews(itemArr);
		}
	}

	public void addViews(List<String> itemArr) {
		if(itemArr == null || itemArr.size() <= 0) return;

		if(items == null) {
			items = new ArrayList<>();
		}

		int len = itemArr.size();
		for(int i=0; i<len; i++) {
			View item = inflater.inflate(resource, null);
			// The root is tagged with the index as text, which is what delView compares. Tags are
			// not renumbered after a deletion, so removing "2" from views tagged 0 to 3 leaves
			// views tagged 0, 1 and 3.
			item.setTag("" + i);
			ImageView photoImg = (ImageView) item.findViewById(R.id.child_image);
			try{
				fillView(itemArr.get(i), i, photoImg);
			}catch(Exception ex) {}
			// The view is added even if fillView fails, so items gets one view per URL.
			items.add(item);
		}
	}

	public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
		// Only the built views are cleared; itemArr keeps its URLs, so a later addViews() builds
		// them again.
		items = null;
	}

}
