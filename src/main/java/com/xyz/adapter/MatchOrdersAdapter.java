/*
 * Renders a JSON array of orders as list rows, either on demand through getView or all at once
 * into a kept list of views through addViews. Both paths inflate the same row layout and pass one
 * order object to fillView, which writes its text, attaches the shared click listener and picks
 * which action buttons show from the order's status and whether the current user added it. Control
 * tags carry the adder id, product id or whole order for the listener. The kept list exists only
 * between addViews and removeAllViews.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchOrdersAdapter extends ImageLoader {
	
	/**
	 * Order objects backing the adapter; the constructor and setItemArr replace null with an empty
	 * array.
	 */
	private JSONArray itemArr;
	/**
	 * One listener serves every clickable control in a row, including the nested tag grids, so it
	 * must tell clicks apart by view and tag.
	 */
	private View.OnClickListener activityListener;
	/**
	 * Rows built by addViews, each tagged with its order id; null until addViews gets a non-empty
	 * array, and again after removeAllViews.
	 */
	private List<View> items;
	
    protected Context context;
	protected int resource;
	protected LayoutInflater inflater;
	
	public MatchOrdersAdapter(Context context, int resource, JSONArray itemArr,
			View.OnClickListener activityListener) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		this.activityListener = activityListener;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return itemArr != null ? itemArr.length() : 0;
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

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		try {
			// get throws for an index outside the array, which is turned into a null item.
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an order when the array changes.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ObjectHolder mainHolder = null;
		View v = convertView;

		// A fresh row stores a holder in its tag; a recycled row reuses that holder, so
		// convertView must come from this adapter's layout.
		if (v == null) {
			v = inflater.inflate(resource, null);
			mainHolder = new ObjectHolder();
			mainHolder.itemView = (LinearLayout) v.findViewById(R.id.matchOrderItem);

			v.setTag(mainHolder);
		} else {
			mainHolder = (ObjectHolder) v.getTag();
		}
		
		try {
			// Lookup failures are ignored here and below, leaving a recycled row showing the
			// previous order.
			mainHolder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {}
		
		try {
			if (mainHolder != null) {
				fillView(itemArr.getJSONObject(position), mainHolder.itemView);
			}
		} catch (Exception e) {}
		
		return v;
	}
	
	/**
	 * Each field is read with getString, so a missing key throws, stops filling there and shows
	 * the exception message in a toast; controls past that point keep what they showed before.
	 * Image load failures are caught separately and do not stop the rest.
	 */
	public void fillView(JSONObject obj, View itemView) {
		try {
			ImageView applierPhoto = (ImageView) itemView.findViewById(R.id.applierPhoto);
			TextView applierName = (TextView) itemView.findViewById(R.id.applierName);
			
			String adderId = obj.getString("adder_id");
			// Photo and name both carry the adder id, so clicking either hands the listener the
			// same id.
			applierPhoto.setTag(adderId);
			applierPhoto.setOnClickListener(activityListener);
			applierName.setTag(adderId);
			applierName.setOnClickListener(activityListener);
			applierName.setText(obj.getString("adder_name"));
			String photoUrl = obj.getString("adder_avatar");
			if (Utils.isNullOrEmpty(photoUrl)) {
				applierPhoto.setImageResource(R.drawable.default_user_icon);
			} else {
				try {
					Glide.with(context).load(photoUrl).into(applierPhoto);
				} catch (Exception e) {}
			}
			TextView itemId = (TextView) itemView.findViewById(R.id.itemId);
			itemId.setText(context.getString(R.string.id_tag) + " " + obj.getString("id"));
			String productId = obj.getString("product_id");
			TextView viewSource = (TextView) itemView.findViewById(R.id.viewSource);
			viewSource.setTag(productId);
			viewSource.setOnClickListener(activityListener);
			
			TextView talkBtn = (TextView) itemView.findViewById(R.id.talkBtn);
			talkBtn.setTag(obj);
			talkBtn.setOnClickListener(activityListener);
			
			String addTimeFormat = obj.getString("add_time_format");
			TextView orderTime = (TextView) itemView.findViewById(R.id.orderTime);
			orderTime.setText(addTimeFormat);
			
			String statusId = obj.getString("status");
			String statusText = obj.getString("status_text");
			TextView orderStatus = (TextView) itemView.findViewById(R.id.orderStatus);
			orderStatus.setText(statusText);
			// The tag holds the raw status code while the text shows the status_text label.
			orderStatus.setTag(statusId);
			
			 String note = obj.getString("note");
			 TextView applyNote = (TextView) itemView.findViewById(R.id.applyNote);
			 applyNote.setText(note);
			 
			 ImageView itemOpt = (ImageView) itemView.findViewById(R.id.itemOpt);
			 itemOpt.setTag(obj);
			 itemOpt.setOnClickListener(activityListener);
			 // The current user id is turned into a string to compare with the adder id read as a
			 // string; only the adder sees the options button.
			 if (adderId.equals(AppConst.userState.getUserId() + "")) {
				 itemOpt.setVisibility(View.VISIBLE);
			 } else {
				 itemOpt.setVisibility(View.GONE);
			 }
			 
			 TextView cancelOrderBtn = (TextView) itemView.findViewById(R.id.cancelOrderBtn);
			 cancelOrderBtn.setTag(obj);
			 cancelOrderBtn.setOnClickListener(activityListener);
			 // Cancel shows only to the adder, and only while the order is neither finished nor
			 // canceled.
			 if (adderId.equals(AppConst.userState.getUserId() + "")) {
				 if ((Utils.toIntValue(statusId) == LesConst.ORDER_FINISHED) || 
						 (Utils.toIntValue(statusId) == LesConst.ORDER_CANCELED)) {
					 cancelOrderBtn.setVisibility(View.GONE);
				 } else {
					 cancelOrderBtn.setVisibility(View.VISIBLE);
				 }
			 } else {
				 cancelOrderBtn.setVisibility(View.GONE);
			 }
			 
			 TextView approveOrderBtn = (TextView) itemView.findViewById(R.id.approveOrderBtn);
			 approveOrderBtn.setTag(obj);
			 approveOrderBtn.setOnClickListener(activityListener);
			 TextView disapproveOrderBtn = (TextView) itemView.findViewById(R.id.disapproveOrderBtn);
			 disapproveOrderBtn.setTag(obj);
			 disapproveOrderBtn.setOnClickListener(activityListener);
			 // Approve and disapprove are the other side: hidden for the adder, shown to others
			 // only while the order is unaccepted.
			 if (adderId.equals(AppConst.userState.getUserId() + "")) {
				 approveOrderBtn.setVisibility(View.GONE);
				 disapproveOrderBtn.setVisibility(View.GONE);
			 } else {
				 if (Utils.toIntValue(statusId) == LesConst.ORDER_UNACCEPTED) {
					 approveOrderBtn.setVisibility(View.VISIBLE);
					 disapproveOrderBtn.setVisibility(View.VISIBLE);
				 } else {
					 approveOrderBtn.setVisibility(View.GONE);
					 disapproveOrderBtn.setVisibility(View.GONE);
				 }
			 }
			 
			 TextView finishOrderBtn = (TextView) itemView.findViewById(R.id.finishOrderBtn);
			 finishOrderBtn.setTag(obj);
			 finishOrderBtn.setOnClickListener(activityListener);
			 // Finish depends on status alone and shows to everyone whenever the order is
			 // accepted.
			 if (Utils.toIntValue(statusId) == LesConst.ORDER_ACCEPTED) {
				 finishOrderBtn.setVisibility(View.VISIBLE);
			 } else {
				 finishOrderBtn.setVisibility(View.GONE);
			 }
			 
			 TextView updateOrderBtn = (TextView) itemView.findViewById(R.id.updateOrderBtn);
			 updateOrderBtn.setTag(obj);
			 updateOrderBtn.setOnClickListener(activityListener);
			 // The button is hidden for unaccepted or canceled orders and shown for all others.
			 if ((Utils.toIntValue(statusId) == LesConst.ORDER_UNACCEPTED) ||
					 (Utils.toIntValue(statusId) == LesConst.ORDER_CANCELED)) {
				 updateOrderBtn.setVisibility(View.GONE);
			 } else {
				 updateOrderBtn.setVisibility(View.VISIBLE);
			 }
			 
			 // A missing goods_list_apply key hides the section just as an empty array does; each
			 // fill builds a new nested adapter for the grid.
			 JSONArray itemApplied = obj.has("goods_list_apply") ? obj.getJSONArray("goods_list_apply") : null;
			 LinearLayout applyItemsSection = (LinearLayout) itemView.findViewById(R.id.applyItemsSection);
			 if ((itemApplied != null) && (itemApplied.length() > 0)) {
				 applyItemsSection.setVisibility(View.VISIBLE);
			     GridView applyItemsBox = (GridView) itemView.findViewById(R.id.applyItemsBox);
				 applyItemsBox.setAdapter(new TagColAdapter(context, R.layout.tag_item_picker, 
						 itemApplied, activityListener, false, true, false));
			 } else {
				 applyItemsSection.setVisibility(View.GONE);
			 }
			 
			 JSONArray itemPosted = obj.has("goods_list_post") ? obj.getJSONArray("goods_list_post") : null;
			 LinearLayout postItemsSection = (LinearLayout) itemView.findViewById(R.id.postItemsSection);
			 if ((itemPosted != null) && (itemPosted.length() > 0)) {
				 postItemsSection.setVisibility(View.VISIBLE);
				 GridView postItemsBox = (GridView) itemView.findViewById(R.id.postItemsBox);
				 postItemsBox.setAdapter(new TagColAdapter(context, R.layout.tag_item_picker, 
						 itemPosted, activityListener, false, true, false));
			 } else {
				 postItemsSection.setVisibility(View.GONE);
			 }
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void delView(String itemId) {
		int itemIndex = -1;
		// The loop does not stop at a match, so with duplicate ids the last row is removed; items
		// must already exist.
		for (int i = 0; i < items.size(); i++) {
			if ((items.get(i).getTag() != null) && items.get(i).getTag().toString().equals(itemId)) {
				itemIndex = i;
			}
		}

		if (itemIndex > -1) {
			items.remove(itemIndex);
		}
	}
	
	public void addViews() {
		addViews(itemArr);
	}
	
	public void addViews(JSONArray arr) {
		if ((arr != null) && (arr.length() > 0)) {
			// Rows are appended to any kept from earlier calls, so adding the same array twice
			// duplicates them.
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			int len = arr.length();
			
			for (int i = 0; i < len; i++) {
				View v = inflater.inflate(resource, null);
				LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.matchOrderItem);
				
				try {
					v.setTag(arr.getJSONObject(i).optString("id"));
					fillView(arr.getJSONObject(i), linearLayout);
				} catch (Exception e) {}
				
				// Each index adds a row, even one whose entry could not be read as an object,
				// which is then left untagged and unfilled.
				items.add(v);
			}
		}
	}

	public List<View> getItems() {
		return items;
	}
	
	public void removeAllViews() {
		// The next addViews starts a new list.
		items = null;
	}

}
