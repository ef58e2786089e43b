/*
 * Builds one view per category JSON object and returns them together from getViews. It picks the
 * layout per entry: when is_leaf equals LesConst.YES it uses search_cat_item, otherwise
 * view_cat_item. Each view shows the category name and carries the category's JSONObject as its
 * tag, so the single shared click listener can read which category was tapped.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCatsAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener clickListener;
	private JSONArray  catsJSONArray = null;
	
	public AllCatsAdapter(Context context, View.OnClickListener clickListener, JSONArray catsJSONArray){
		this.context = context;
		this.clickListener = clickListener;
		this.catsJSONArray = catsJSONArray;
	}
	
	@Override
	public int getCount() {
		if (null != catsJSONArray) {
			return catsJSONArray.length();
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

	public ArrayList<View> getViews() {
		ArrayList<View> viewArray = null;
		if (null != catsJSONArray && catsJSONArray.length() > 0) {
			viewArray = new ArrayList<View>();
			// Starts as an empty object. If reading entry i fails, catInfo keeps the previous
			// entry's object, or this empty one when i is 0, and a view is still built from it.
			JSONObject catInfo = new JSONObject();
			for (int i=0; i<catsJSONArray.length(); i++) {
				try {
					catInfo = (JSONObject) catsJSONArray.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Defaults to 0 when is_leaf is missing or not an int, because every exception
				// here is swallowed. Such entries get the non-leaf layout.
				int isleaf = 0;
				try {
					isleaf = catInfo.getInt("is_leaf");
				} catch (Exception e) {
				}
				View itemView = null;
				if (LesConst.YES == isleaf) {
					itemView = View.inflate(context, R.layout.search_cat_item, null);
				}else{
					itemView = View.inflate(context, R.layout.view_cat_item, null);
				}
				
				TextView catnameView = (TextView) itemView.findViewById(R.id.catName);
				// A missing name only prints a stack trace. The view keeps the layout's default
				// text and is still added.
				try {
					catnameView.setText(catInfo.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				itemView.setTag(catInfo);
				itemView.setOnClickListener(clickListener);
				viewArray.add(itemView);
			}
		}
		return viewArray;
	}
}
