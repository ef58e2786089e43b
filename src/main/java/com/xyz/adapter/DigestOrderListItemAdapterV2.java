/*
 * Builds the rows of a wallet's trade-income list from a JSON result. getViews parses the array
 * stored under AppConst.RESULT_LIST in the bundle and inflates one wallet_detail_result view per
 * entry. Each view is filled with the order number, time and amount and is tagged with the entry's
 * id. The adapter methods serve whatever list is held in items.
 */
package com.xyz.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的钱包----交易收入----list
 */
public class DigestOrderListItemAdapterV2 extends ImageLoader{
	private Context context;
	private View.OnClickListener activityListener;
	private boolean editable;
	private List<View> items;
	
	public DigestOrderListItemAdapterV2(Context context,
			View.OnClickListener listener, boolean editable){
		this.context = context;
		this.activityListener = listener;
		this.editable = editable;
	}
	
	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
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
	public View getView(int position, View view, ViewGroup parent) {
		return items.get(position);
	}

	public List<View> getItems() {
		return items;
	}
	
	public ArrayList<View> getViews(Bundle params) {
		String res = params.getString(AppConst.RESULT_LIST);
		// Stays null when the string is missing, unparseable or an empty array, so callers must
		// handle a null return.
		ArrayList<View> items = null;
		try {
			JSONArray dataArr = new JSONArray(res);
			if (dataArr.length() > 0) {
				items = new ArrayList<View>();
				int len = dataArr.length();
				for (int i = 0; i < len; i++) {
					// A malformed entry is logged and skipped, and the remaining entries are still
					// built.
					try {
						JSONObject m = (JSONObject) dataArr.get(i);

						View view = View.inflate(this.context, R.layout.wallet_detail_result, null);
						// The id is turned into a string so that a numeric id can be matched as
						// text from the tag.
						view.setTag(m.get("id")+"");// id
						((TextView)view.findViewById(R.id.detailTitle)).setText("交易收入："+ m.getString("order_no"));// 订单号

						String addTime = m.getString("add_time");
						((TextView)view.findViewById(R.id.detailTime)).setText(addTime);// 时间

						String amount = m.getString("amount");
						TextView amountView = ((TextView)view.findViewById(R.id.detailAmount));
						// The amount is placed after whatever text the layout already holds, with
						// "+" in front of both.
						amountView.setText("+" + amountView.getText() + amount);// 金额

						items.add(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
		return items;
	}
}
