/*
 * Shows one row per JSON transaction record with a localized title, a type label, the amount with
 * its symbol and add_time. getView reuses the row's cached transactionItem layout and hands the
 * record to fillView. All rows report as disabled, so the list gives them no item clicks or
 * selection.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.holder.TransactionRecordListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionRecordListAdapter extends ImageLoader {
	
	private Context context;

	/**
	 * Row layout, looked up for transactionItem, which holds titleText, postTime, itemType and
	 * itemText.
	 */
	protected int resource;

	private JSONArray itemArr;
	
	protected LayoutInflater inflater;
	
	private View.OnClickListener activityListener;
	
	private List<View> items = null;

	public TransactionRecordListAdapter(Context context, int itemLayoutResource,
			JSONArray objs, View.OnClickListener activityListener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.resource = itemLayoutResource;
		// A null argument becomes an empty array; setItemArr(null) later makes getCount return 0.
		if (objs == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = objs;
		}
		this.activityListener = activityListener;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (itemArr != null) {
			int length = itemArr.length();
			count = length;
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			item = itemArr.get(position);
		} catch (Exception e) {
		}

		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TransactionRecordListHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new TransactionRecordListHolder();
			holder.itemView = (LinearLayout) convertView
					.findViewById(R.id.transactionItem);

			convertView.setTag(holder);
		} else {
			holder = (TransactionRecordListHolder) convertView.getTag();
		}
		
		// A read failure is printed, and the row keeps whatever it showed before.
		try {
			JSONObject jobj = itemArr.getJSONObject(position);
			fillView(jobj, holder.itemView);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
	
	/**
	 * All five fields are read before any text is set, so a missing one shows its exception
	 * message in a toast and leaves the row's old texts.
	 */
	public void fillView(JSONObject jobj, View pView) {
		
		try {
			String title = jobj.getString("title");
			String money = jobj.getString("money");
			String symbol = jobj.getString("symbol");
			String type = jobj.getString("type");
			String addTime = jobj.getString("add_time");
			
			TextView titleText = (TextView) pView.findViewById(R.id.titleText);
			TextView postTime = (TextView) pView.findViewById(R.id.postTime);
			TextView itemTypeText = (TextView) pView.findViewById(R.id.itemType);
			TextView itemText = (TextView) pView.findViewById(R.id.itemText);
			
			
			// Title codes are matched ignoring case. An unknown code leaves titleText as it was,
			// so a recycled row shows its earlier title.
			if (AppConst.DEPOSIT.equalsIgnoreCase(title)) {
				titleText.setText(context.getString(R.string.deposit_val_add));
			}else if (AppConst.DEPOSIT_UPDATE.equalsIgnoreCase(title)) {
				titleText.setText(context.getString(R.string.deposit_val_upd));
			}else if ("recharge".equalsIgnoreCase(title) ) {
				titleText.setText(context.getString(R.string.recharge_amount));
			}else if ("withdraw".equalsIgnoreCase(title) ) {
				titleText.setText(context.getString(R.string.withdraw));
			} else if (AppConst.EARNING.equalsIgnoreCase(title) ) {
				titleText.setText(context.getString(R.string.bonus_1));
			}
			// The symbol goes directly before the amount, so "-" and "5.00" give "-5.00".
			itemText.setText(symbol+money);
			
			// Types have their own mapping, which has no DEPOSIT_UPDATE case, so that type leaves
			// itemType unchanged.
			if (AppConst.DEPOSIT.equalsIgnoreCase(type)) {
				itemTypeText.setText(context.getString(R.string.deposit_val));
			}else if ("recharge".equalsIgnoreCase(type) ) {
				itemTypeText.setText(context.getString(R.string.recharge_amount));
			}else if ("withdraw".equalsIgnoreCase(type) ) {
				itemTypeText.setText(context.getString(R.string.withdraw));
			} else if (AppConst.EARNING.equalsIgnoreCase(type) ) {
				itemTypeText.setText(context.getString(R.string.bonus_1));
			}
			postTime.setText(addTime);
			
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Together with isEnabled returning false, this marks every row disabled for the list.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

}
