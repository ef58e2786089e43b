/*
 * Turns header/value pairs into prebuilt info rows that are served as list items. addViews splits
 * each entry of userInfoArr on LesConst.VALUE_SP and decodes the first two fields into the header
 * and info text, then appends the inflated row. getCount is zero until addViews runs.
 */
package com.xyz.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

public class UserInfoSetAdapter extends ImageLoader {
	private List<View> items;
	private Context context;
	private String[] userInfoArr;
	
	public UserInfoSetAdapter(Context c, String[] attrArr) {
		this.context = c;
		this.userInfoArr = attrArr;
	}

	@Override
	public int getCount() {
		if (this.items != null) {
			return this.items.size();
		}
		return 0;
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
		return items.get(position);
	}
	
	public void addViews() {
		// A null array throws here. An entry with fewer than two fields throws and ends the loop,
		// keeping the rows already added. Repeated calls append duplicate rows.
		for (String attr : this.userInfoArr) {
			String[] strs = attr.split(LesConst.VALUE_SP);
			LinearLayout viewItem = (LinearLayout) View.inflate(context, R.layout.info_item, null);
			TextView tvHeader = (TextView) viewItem.findViewById(R.id.infoHeader);
			tvHeader.setText(Utils.decodeUTF8(strs[0]));
			TextView tvInfo = (TextView) viewItem.findViewById(R.id.info);
			tvInfo.setText(Utils.decodeUTF8(strs[1]));
			
			if (this.items == null) {
				this.items = new ArrayList<View>();
			}
			this.items.add(viewItem);
		}
	}
}
