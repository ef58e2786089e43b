/*
 * Lays out a JSON array of city records two to a row, each cell showing a city icon and name and
 * sharing one click listener. getCount reports rows rather than records. getView maps row position
 * p to records 2p and 2p+1 and hides the second cell when the last row holds only one record.
 * addViews builds the same two-cell rows as standalone views in the items list. fillView fills a
 * single cell, picks the photo and name ids by column index, and stores the record as the cell's
 * tag for the listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColsCityListAdapter extends ImageLoader {
	protected Context context;
	protected LayoutInflater inflater;
	protected int resource;
	private View.OnClickListener activityListener;
	private JSONArray itemArr;
    private List<View> items;

    public ColsCityListAdapter(Context context, int resource,
                               JSONArray itemArr, View.OnClickListener activityListener) {
        this.inflater = LayoutInflater.from(context);
        
		this.context = context;
		this.resource = resource;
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

    /**
     * Stores null as given, and getCount then returns 0.
     */
    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }

	@Override
	public int getCount() {
		// Rounds up to whole rows: 5 records give 5/2+1 = 3 rows, and 4 records give 4/2 = 2.
		if (this.itemArr != null) {
			int rtn = 0;
			int count = this.itemArr.length();
			if (count % 2 > 0) {
				rtn = count / 2 + 1;
			} else {
				rtn = count / 2;
			}
			return rtn;
		} else {
			return 0;
		}
	}

	/**
	 * Indexes the record array directly with the position it is given. It returns null for an
	 * out-of-range position or any other failure.
	 */
	@Override
	public Object getItem(int position) {
		try {
			Object obj = itemArr.get(position);
			return obj;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
        return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ColsProductItemListHolder holder;
		// Both cell containers are looked up only for a newly inflated row. Recycled rows reuse
		// them from the holder tag.
		if (convertView == null) {
			LayoutInflater inflater = this.inflater;
			rowView = inflater.inflate(this.resource, null);
			holder = new ColsProductItemListHolder();
			holder.colItem0View = (LinearLayout) rowView
					.findViewById(R.id.colItem0);
			holder.colItem1View = (LinearLayout) rowView
					.findViewById(R.id.colItem1);
			rowView.setTag(holder);
		} else {
			holder = (ColsProductItemListHolder) rowView.getTag();
		}
		// For example, row 2 of 5 records gives tmpPos 4 and colCount 5-4 = 1, so only record 4 is
		// collected. A full row's count is capped at 2.
		int itemArrLen = this.itemArr.length();
		int tmpPos = position * 2;
		int colCount = itemArrLen - tmpPos;
		if (colCount > 2) {
			colCount = 2;
		}
		List<JSONObject> colItemArr = new ArrayList<JSONObject>();
		for (int i = tmpPos; i < tmpPos + colCount
				&& i < this.itemArr.length(); i++) {
			// A record that is not a JSON object is skipped, and the next readable one then lands
			// in the first cell.
			try {
				colItemArr.add(this.itemArr.getJSONObject(i));
			} catch (Exception e) {
			}
		}
		// When no record could be read, the recycled row keeps whatever it showed before.
		if (colItemArr.size() > 0) {
			fillView(colItemArr.get(0), holder.colItem0View, 0);
			holder.colItem0View.setOnClickListener(this.activityListener);

			if (colItemArr.size() > 1) {
				// Visibility is reset here because a recycled row may have had its second cell
				// hidden for a short last row.
				holder.colItem1View.setVisibility(View.VISIBLE);
				fillView(colItemArr.get(1), holder.colItem1View, 1);
				holder.colItem1View.setOnClickListener(this.activityListener);
			} else {
				// INVISIBLE hides the second cell but keeps its space in the layout.
				holder.colItem1View.setVisibility(View.INVISIBLE);
			}

		}
		return rowView;
	}

    /**
     * colIndex 0 uses itemPhoto0 and itemName0, and any other value uses the "1" ids. A missing
     * "name" or "city_icon" makes getString throw, and the cell is left unchanged with no message.
     */
    public void fillView (JSONObject itemObj, View itemView, int colIndex) {
        try {
            String name = itemObj.getString("name");
            String avatar = itemObj.getString("city_icon");
            itemView.setTag(itemObj);
            itemView.setOnClickListener(activityListener);

            ImageView img = (ImageView) itemView.findViewById(colIndex == 0 ? R.id.itemPhoto0 : R.id.itemPhoto1);
            // The default photo is set first, so an empty URL or a pending Glide load never shows
            // the previous city's icon.
            img.setImageResource(R.drawable.default_photo);
            if (!Utils.isNullOrEmpty(avatar)) {
                try {
                    Glide.with(this.context).load(avatar).into(img);
                } catch (Exception e) {
                }
            }
            TextView textView = (TextView) itemView.findViewById(colIndex == 0 ? R.id.itemName0 : R.id.itemName1);
            textView.setText(name);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the last view in items whose tag's string form equals orderId. Requires items to be
     * non-null.
     */
    public void delView (String orderId) {
        int targetIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            View v = items.get(i);
            if (v.getTag() != null && v.getTag().toString().equals(orderId)) {
                targetIndex = i;
            }
        }
        if (targetIndex > -1) {
            items.remove(targetIndex);
        }
    }

    public void addViews () {
        addViews(itemArr);
    }

    /**
     * Creates the list on first use and appends rows. A null or empty array does nothing.
     */
    public void addViews (JSONArray jsonArr) {
        if (jsonArr != null && jsonArr.length() > 0) {
            if (items == null) {
                items = new ArrayList();
            }

            int len = jsonArr.length();
            int rowSize = Utils.calRowSize(len, 2);
            for (int i = 0; i < rowSize; i++) {
                View view = inflater.inflate(resource, null);
                LinearLayout itemView0 = (LinearLayout) view.findViewById(R.id.colItem0);
                LinearLayout itemView1 = (LinearLayout) view.findViewById(R.id.colItem1);
                // Row i reads records i*2 and i*2+1, and the bounds checks stop reads past the
                // end. For example, with 3 records, row index 1 fills cell 0 from record 2 and
                // hides cell 1, since index 3 is past the end.
                int index = i * 2;
                if (index < len) {
                    try {
                        JSONObject obj = jsonArr.getJSONObject(index);
                        fillView(obj, itemView0, 0);
                    } catch (Exception e) {
                    }
                }
                index++;
                if (index < len) {
                    try {
                        JSONObject obj = jsonArr.getJSONObject(index);
                        fillView(obj, itemView1, 1);
                    } catch (Exception e) {
                    }
                } else {
                    itemView1.setVisibility(View.INVISIBLE);
                }
                // The row is added even if one or both cells failed to fill.
                items.add(view);
            }
        }
    }

    public List<View> getItems() {
        return this.items;
    }

    /**
     * getItems returns null until addViews runs again.
     */
    public void removeAllViews () {
        this.items = null;
    }

}
