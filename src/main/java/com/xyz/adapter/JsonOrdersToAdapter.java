/*
 * Turns a JSONArray of order records into list rows in one of two ways. The first is lazy, through
 * getView, which caches an ObjectHolder in each row's tag. The second is eager, through addViews,
 * which inflates one row per record into the retained items list. Both paths hand a record and its
 * orderItem layout to fillView, which writes the amount, status text, time, first goods entry and
 * status note into the row's child views. itemArr backs getCount, getItem and getView and is
 * swapped by setItemArr. items stays null until a non-empty addViews call, is pruned by delView
 * and is dropped by removeAllViews.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonOrdersToAdapter extends ImageLoader {

	protected LayoutInflater inflater;

	protected Context context;
	protected int resource;

	/**
	 * Never null once constructed, because the constructor and setItemArr both put an empty array
	 * in place of null.
	 */
	private JSONArray itemArr;
	private View.OnClickListener activityListener;
	
	/**
	 * Rows built by addViews, each tagged with its record's id string; null until addViews gets a
	 * non-empty array and again after removeAllViews.
	 */
	private List<View> items;

	public JsonOrdersToAdapter(Context context, int resource, JSONArray itemArr,
			View.OnClickListener activityListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;

		// An empty array makes getCount return 0 and getItem return null instead of touching a
		// null reference.
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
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
		if (itemArr != null) {
			return itemArr.length();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// JSONArray.get throws for a position outside the array; the exception is swallowed and
		// null is returned.
		try {
			return itemArr.get(position);
		} catch (Exception e) {

		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ObjectHolder holder = null;

		// A recycled row already carries its holder in its tag, so orderItem is looked up only
		// once, when the row is first inflated without a parent.
		if (convertView == null) {

			convertView = inflater.inflate(this.resource, null);

			holder = new ObjectHolder();
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.orderItem);

			convertView.setTag(holder);

		} else {
			holder = (ObjectHolder) convertView.getTag();
		}

		// If the entry is not a JSONObject, a recycled row keeps the record and content it showed
		// before.
		try {
			holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {

		}
		try {
			JSONObject jsonObject = itemArr.getJSONObject(position);
			fillView(jsonObject, holder.itemView);
		} catch (Exception e) {

		}

		return convertView;
	}

	public void fillView(JSONObject itemObj, View itemView) {

		try {

			// These stay empty when goods_list is absent or empty, so the title is blank and Glide
			// is given an empty string.
			String goods_name = "";
			String item_photo = "";
			int  guaranteePayed = 0;
			
			if(itemObj.has("guaranteePayed")){
				guaranteePayed = Utils.toIntValue(itemObj.get("guaranteePayed"));
			}

			// getString throws when a key is missing; the outer catch then shows the message as a
			// toast and leaves the remaining fields of this row as they were.
			String total_amount = itemObj.getString("total_amount");

			TextView totalAmount = (TextView) itemView.findViewById(R.id.totalAmount);
			totalAmount.setText(context.getResources().getString(R.string.money_rmb) + total_amount);

			String status = itemObj.getString("status");
			String status_text = itemObj.getString("status_text");
			String status_change_time = itemObj.getString("status_change_time");
			int payed = 0;
			if (itemObj.has("payed")) {
				payed = Utils.toIntValue(itemObj.get("payed"),0);
			}

			// Status is compared as text, since "" + constant gives the code's decimal string. For
			// an open order, guaranteePayed 1 with payed 0 shows plat_fee_needed, and
			// guaranteePayed 0 while accepted shows guarantee_needed. Any other case keeps the
			// server's status_text.
			if (!("" + LesConst.ORDER_FINISHED).equals(status)
					&& !("" + LesConst.ORDER_CANCELED).equals(status)
					&& !("" + LesConst.ORDER_REFUND).equals(status)) {
				if (guaranteePayed == 1 && payed == 0) {
					status_text = context.getResources().getString(R.string.plat_fee_needed);
				} else if (guaranteePayed == 0 && ("" + LesConst.ORDER_ACCEPTED).equals(status)) {
					status_text = context.getResources().getString(R.string.guarantee_needed);
				}
			}


			TextView statusView = (TextView) itemView.findViewById(R.id.orderStatus);
			statusView.setText(status_text);
			// The tag keeps the raw status code even when the displayed text has been overridden.
			statusView.setTag(status);

			// Both times are read before the branch, so a record missing either key fails here
			// even though only one of them is shown.
			String add_time_format = itemObj.getString("add_time_format");
			TextView orderTime = (TextView) itemView.findViewById(R.id.orderTime);
			if (Utils.toIntValue(status) == LesConst.ORDER_UNACCEPTED) {
				orderTime.setText(context.getString(R.string.post_time) + ": " + add_time_format);
				
			} else {
				orderTime.setText(context.getString(R.string.last_update_time) + ": " + status_change_time);
			}

			ImageView viewOpt = (ImageView) itemView.findViewById(R.id.itemOpt);
			// The option icon and the manage button carry the whole record as their tag and share
			// one listener, so the click handler gets the order from the clicked view.
			viewOpt.setTag(itemObj);
			viewOpt.setOnClickListener(activityListener);

			TextView manOrderBtn = (TextView) itemView.findViewById(R.id.manOrderBtn);
			manOrderBtn.setTag(itemObj);
			manOrderBtn.setOnClickListener(activityListener);

			JSONArray goods_list = null;

			if (itemObj.has("goods_list")) {
				goods_list = itemObj.getJSONArray("goods_list");
			}

			ImageView itemPhoto = (ImageView) itemView.findViewById(R.id.itemPhoto);
			TextView itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);

			if (goods_list != null && goods_list.length() > 0) {
				// Only the first goods entry gives the row its title and photo.
				JSONObject jsonObject = (JSONObject) goods_list.get(0);
				goods_name = jsonObject.getString("item_name");
				item_photo = jsonObject.getString("item_photo");
			}
			itemTitle.setText(goods_name);

			// Swallowing a load failure here keeps it from skipping the note text set below.
			try {
				Glide.with(context).load(item_photo).into(itemPhoto);
			} catch (Exception e) {

			}

			TextView timeTag = (TextView) itemView.findViewById(R.id.timeTag);
			// The default note is replaced only for unaccepted, unpaid and delivering orders.
			String note = context.getResources().getString(R.string.order_noten);

			if (LesConst.ORDER_UNACCEPTED == Utils.toIntValue(status)) {
				note = context.getResources().getString(R.string.order_note1);
			} else if (LesConst.ORDER_UNPAY == Utils.toIntValue(status)) {
				note = context.getResources().getString(R.string.order_note2);
			} else if (LesConst.ORDER_DELIVERING == Utils.toIntValue(status)) {
				note = context.getResources().getString(R.string.order_note3);
			}

			timeTag.setText(note);

		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}
	
	
	/**
	 * Scans every row and compares its tag's string to id; with duplicates the last match is
	 * removed, and only one row is removed per call.
	 */
	public void delView(String id) {
		int delIndex = -1;

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTag() != null && items.get(i).getTag().toString().equals(id)) {
				delIndex = i;
			}
		}

		if (delIndex > -1) {
			items.remove(delIndex);
		}
	}
	
	public void addViews(){
		addViews(itemArr);
	}
	
	public void addViews(JSONArray array ) {
		
		if (array != null && array.length() > 0) {

			// The list is created once and later calls append to it rather than replace it.
			if (items == null) items = new ArrayList<View>();

			for (int i = 0, size = array.length(); i < size; i++) {
				
				View item = inflater.inflate(this.resource, null);
				LinearLayout itemview = (LinearLayout) item.findViewById(R.id.orderItem);
				// A failing entry still adds its inflated but unfilled row; the tag is set only
				// when getJSONObject succeeds.
				try {
					JSONObject itemObj = array.getJSONObject(i);
					// optString gives an empty string when id is missing; this tag is what delView
					// matches against.
					item.setTag(itemObj.optString("id"));
					fillView(itemObj, itemview);
				} catch (Exception e) {

				}
				
				items.add(item);

			}
		}
	}
	
	public List<View> getItems(){
		return items;
	}

	public void removeAllViews() {
		// After this, getItems returns null until addViews runs again.
		items = null;
	}
}
