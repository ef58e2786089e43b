/*
 * Binds a JSONArray of product records to list rows in two ways: through an adapter-style getView
 * that recycles rows, or through addViews, which inflates one new row per record into an internal
 * view list. Both paths pass each record to fillView. fillView reads the record's fields, picks a
 * photo, formats the price and counts, and attaches the shared click listener to several child
 * views, tagging each with the record or the adder id. The view list is created by the first
 * addViews call, pruned by delView and dropped by removeAllViews, so delView needs addViews to
 * have run first.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListRowAdapter extends ImageLoader {
	protected LayoutInflater inflater;
	private JSONArray itemArr;
	protected Context context;
	private OnClickListener activityListener;
	protected int resource;
	/**
	 * Rows built by addViews, each tagged with its record's id string; null until the first
	 * addViews call and again after removeAllViews.
	 */
	private List<View> items;

	public ProductListRowAdapter(Context context, int resource,
			JSONArray itemArr, OnClickListener activityListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// A null array is replaced by an empty one so getCount and getView never see null;
		// setItemArr keeps the same rule.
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

	public int getCount() {
		return (itemArr != null ? itemArr.length() : 0);
	}

	/**
	 * An out-of-range position makes JSONArray.get throw, and that is returned as null instead.
	 */
	public Object getItem(int position) {
		Object value;
		try {
			value = itemArr.get(position);
		} catch (Exception e) {
			value = null;
		}
		return value;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ProductItemListHolder holder;
		// A row is inflated only when there is no convertView; the holder kept as the row's tag
		// saves repeating the productItem lookup when a row is reused.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ProductItemListHolder();
			holder.itemBoxView = (LinearLayout) convertView
					.findViewById(R.id.productItem);
			convertView.setTag(holder);
		} else {
			holder = (ProductItemListHolder) convertView.getTag();
		}
		// If the entry is not a JSONObject or binding fails, the exception is ignored and the row
		// is returned as it is.
		try {
			final JSONObject jsonObject = itemArr
					.getJSONObject(position);
			fillView(jsonObject, holder.itemBoxView);
		} catch (Exception e) {
		}
		return convertView;
	}

	/**
	 * adder_id, adder_name, adder_photo, add_time, cover_photos, photos, title, price and tags are
	 * required; a missing one throws, the trace is printed and the rest of the view stays unbound.
	 * product_type, inventory, part_count and earn_count get defaults when absent.
	 */
	public void fillView(final JSONObject jsonObject, View view) {
		try {
			String adder_id = jsonObject.getString("adder_id");
			String adder_name = jsonObject.getString("adder_name");
			String adder_photo = jsonObject.getString("adder_photo");
			String add_time = jsonObject.getString("add_time");
			String product_type = "";
			if (jsonObject.has("product_type")) {
				product_type = jsonObject.getString("product_type");
			}

			// cover_photos and photos hold JSON arrays stored as strings, so they are parsed again
			// here.
			JSONArray jArray0 = new JSONArray(jsonObject
					.getString("cover_photos"));

			// Image choice is the first cover photo url, else the first photo url, else the
			// adder's photo; with no covers and photos [{"url":"a"}] the result is "a".
			String imgUrl = adder_photo;
			if (jArray0.length() > 0) {
				JSONObject rs0 = jArray0.getJSONObject(0);
				imgUrl = rs0.getString("url");
			}

			String imgUrl2 = "";
			JSONArray jArray = new JSONArray(jsonObject.getString("photos"));

			imgUrl2 = imgUrl;

			// no cover photo: fall back to the first regular photo
			if (jArray0.length() == 0 && jArray.length() > 0) {
				JSONObject rs = jArray.getJSONObject(0);
				imgUrl2 = rs.getString("url");
			}

			String title = jsonObject.getString("title");
			String price = jsonObject.getString("price");
			String tags = jsonObject.getString("tags");

			String inventory = "0";
			if (jsonObject.has("inventory")) {
				inventory = "" + jsonObject.get("inventory");
			}

			String part_count = "0";
			if (jsonObject.has("part_count")) {
				part_count = "" + jsonObject.get("part_count");
			}

			String earn_count = "0";
			if (jsonObject.has("earn_count")) {
				earn_count = "" + jsonObject.get("earn_count");
			}

			// price is itself JSON whose "p" field holds the amount, so {"p":"12.5"} becomes
			// "12.5".
			if (!Utils.isNullOrEmpty(price)) {
				price = new JSONObject(price).getString("p");
			}

			// set data.
			ImageView itemPhoto = ((ImageView) view
					.findViewById(R.id.itemPhoto));
			try {
				Glide.with(context).load(imgUrl2).into(itemPhoto);
			} catch (Exception e) {
			}
			// These tags let the shared listener tell clicks apart: the whole record on the photo,
			// postSimilar and the info area, but only the adder id on the name.
			itemPhoto.setTag(jsonObject);
			itemPhoto.setOnClickListener(activityListener);

			TextView adderName = ((TextView) view
					.findViewById(R.id.adderName));
			adderName.setText(adder_name);
			adderName.setTag(adder_id);
			adderName.setOnClickListener(activityListener);

			TextView postSimilar = ((TextView) view
					.findViewById(R.id.postSimilar));
			postSimilar.setTag(jsonObject);
			postSimilar.setOnClickListener(activityListener);

			LinearLayout itemInfoWrapper = (LinearLayout) view
					.findViewById(R.id.itemInfoWrapper);
			itemInfoWrapper.setTag(jsonObject);
			itemInfoWrapper.setOnClickListener(activityListener);

			((TextView) view.findViewById(R.id.itemTitle)).setText(title);
			((TextView) view.findViewById(R.id.addTime)).setText(add_time);
			TextView productTypeView = (TextView) view
					.findViewById(R.id.productType);

			ImageView priceIcon = (ImageView) view.findViewById(R.id.priceIcon);
			TextView itemPrice = ((TextView) view.findViewById(R.id.itemPrice));
			if (!Utils.isNullOrEmpty(price)) {
				// A price that converts to zero shows the free text; any other value gets the
				// currency prefix, so "12.5" shows as the prefix followed by 12.5.
				if (Utils.toDoubleValue(price) == 0) {
					itemPrice.setText(context.getResources().getString(
							R.string.free_help));
				} else {
					itemPrice.setText(context.getResources().getString(
							R.string.money_rmb)
							+ price);
				}
			} else {
				itemPrice.setText(context.getString(R.string.unknown));
			}
			TextView inventoryCount = (TextView) view
					.findViewById(R.id.inventoryCount);
			TextView partCountView = (TextView) view
					.findViewById(R.id.partCount);
			TextView earnCountView = (TextView) view
					.findViewById(R.id.earnCount);
			// The shown count is inventory plus part_count, so 3 and 2 put "5" in place of "#".
			inventoryCount.setText(context.getString(R.string.f_001).replace(
					"#", ""
							+ (Utils.toIntValue(inventory) + Utils
									.toIntValue(part_count))));
			earnCountView.setText(context.getString(R.string.f_003).replace("$",
					earn_count));

			// Task records get the bonus icon and f_002 text; every other type, including an empty
			// one, gets the price icon and f_0022.
			if (AppConst.TASK.equalsIgnoreCase(product_type)) {
				priceIcon.setImageResource(R.drawable.icon_bonus);
				productTypeView.setText(context.getString(R.string.task));
				partCountView.setText(context.getString(R.string.f_002).replace(
						"#", part_count));
			} else {
				priceIcon.setImageResource(R.drawable.icon_price);
				productTypeView.setText(context.getString(R.string.tx));
				partCountView.setText(context.getString(R.string.f_0022)
						.replace("#", part_count));
			}

			// tags
			LinearLayout tagsGrid = ((LinearLayout) view
					.findViewById(R.id.tagsGrid));
			// Clearing comes first because a recycled row still holds the tag views of its
			// previous record.
			tagsGrid.removeAllViews();
			if (Utils.isNullOrEmpty(tags)) {
				tagsGrid.setVisibility(View.GONE);
			} else {
				tagsGrid.setVisibility(View.VISIBLE);
				// Tags are split on single spaces, so two spaces in a row produce an empty tag
				// view.
				String[] arrTag = tags.split(" ");
				for (String temptag : arrTag) {
					View tagItem = inflater.inflate(R.layout.tag_item_on, null);

					TextView itemName = (TextView) tagItem
							.findViewById(R.id.itemName);
					itemName.setText(temptag);

					tagsGrid.addView(tagItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches curId against each row's tag (the record id set in addViews); when several rows
	 * match, only the last one is removed.
	 */
	public void delView(String curId) {
		int toBeRemoved = -1;
		for (int i = 0; i < items.size(); i++) {
			View view = items.get(i);
			String myId = view.getTag().toString();
			if (myId.equals(curId))
				toBeRemoved = i;
		}
		if (toBeRemoved > -1)
			items.remove(toBeRemoved);
	}

	/**
	 * Uses the current itemArr, so a second call appends a duplicate row for every record.
	 */
	public void addViews() {
		addViews(itemArr);
	}

	/**
	 * Each record gets a newly inflated row with no recycling, and the row is added even if
	 * binding fails, so each array entry adds one row.
	 */
	public void addViews(JSONArray tarArr) {
		if (tarArr != null && tarArr.length() > 0) {
			if (items == null)
				items = new ArrayList<View>();
			int len = tarArr.length();
			for (int j = 0; j < len; j++) {
				View itemView = inflater.inflate(resource, null);
				LinearLayout innerView = (LinearLayout) itemView
						.findViewById(R.id.productItem);
				try {
					final JSONObject jsonObject = tarArr
							.getJSONObject(j);
					itemView.setTag(jsonObject.optString("id"));
					fillView(jsonObject, innerView);
				} catch (Exception e) {
				}
				items.add(itemView);
			}
		}
	}

	public List<View> getItems() {
		return items;
	}

	/**
	 * Only the view list is dropped; itemArr stays as it is, and the next addViews starts a new
	 * list.
	 */
	public void removeAllViews() {
		items = null;
	}
}
