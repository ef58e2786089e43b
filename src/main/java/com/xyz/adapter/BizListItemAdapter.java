/*
 * Builds a ready-made list of inflated row views, one per business record in resultArr, rather
 * than serving cells through getView, which returns null. Each record is a string split by
 * LesConst.VALUE_SP, whose fields are read by fixed index for id, name, business flag, photo,
 * product count and verify info. Tapping a row opens UserHomeActivity for that id. When the list
 * is editable and a row's id equals the logged-in user's id, a delete button is shown that
 * forwards taps to the activity's listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.together.user.UserHomeActivity;

import java.util.ArrayList;

public class BizListItemAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	private String[] resultArr;
	private boolean editable;
	
	public BizListItemAdapter(Context context, View.OnClickListener activityListener, String[] resultArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}

	@Override
	public int getCount() {
		if (this.resultArr != null) {
			return resultArr.length;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Returns null, not an empty list, when resultArr is null or empty, so callers must check for
	 * null. Every record needs at least 14 fields because index 13 is read; a shorter record
	 * throws.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> list = null;
		if (this.resultArr == null) {
			return list;
		}
		if (this.resultArr.length <= 0) {
			return list;
		}

		list = new ArrayList<View>();
		for (int i = 0; i < resultArr.length; i++) {
			String item = resultArr[i];
			String[] itemArr = item.split(LesConst.VALUE_SP);
			final String itemId = itemArr[0];
			final String itemName = Utils.decodeUTF8(itemArr[1]).trim();
			final long bizValue = Utils.toLongValue(itemArr[2], 0);//非0时显示商家标签
			String verifyInfo = Utils.decodeUTF8(itemArr[13]).trim();
			String userPhoto = Utils.decodeUTF8(itemArr[5]).trim();
			String productCount = itemArr[11];
			
			View convertView = View.inflate(context, R.layout.biz_list_item_1_photo, null);
			// The photo is loaded through ImageLoader's loadImage only when the field is
			// non-blank; otherwise the layout's default image stays.
			if (!Utils.isNullOrEmpty(userPhoto)) {
				ImageView itemPhotoView = (ImageView) convertView.findViewById(R.id.postPhoto);
				loadImage(itemPhotoView, LesConst.WEBSITE_ROOT + userPhoto);
			}
			// Tag joins id and decoded name with a comma, e.g. id 12 and name Shop gives 12,Shop.
			convertView.setTag(itemId + "," + itemName);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("user_id", itemId);
					bundle.putString("user_name", Utils.decodeUTF8(itemName));
					
					Intent intent = new Intent(context, UserHomeActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			
			TextView itemTitleView = (TextView) convertView.findViewById(R.id.itemTitle);
			TextView itemDescView = (TextView) convertView.findViewById(R.id.itemDesc);
			TextView bizTagView = (TextView) convertView.findViewById(R.id.bizTag);
			// Both tags are only ever made visible here, so a zero flag or blank verify info
			// leaves the layout's default visibility.
			if (bizValue != 0) {
				bizTagView.setVisibility(View.VISIBLE);
			}
			TextView itemVerifyView = (TextView) convertView.findViewById(R.id.verifyTag);
			if (!Utils.isNullOrEmpty(verifyInfo)) {
				itemVerifyView.setVisibility(View.VISIBLE);
			}
			ImageView delBtnView = (ImageView) convertView.findViewById(R.id.delBtn);
			
			itemTitleView.setText(itemName);
			itemDescView.setText(productCount + "个在售产品");
			// The record id is compared with the user id as a string, so the delete button, tagged
			// with the id, appears only on the user's own row.
			if (editable && itemId.equals(AppConst.userState.getUserId() + "")) {
				delBtnView.setVisibility(View.VISIBLE);
				delBtnView.setTag(itemId);
				delBtnView.setOnClickListener(activityListener);
			}
	
			list.add(convertView);
		}
		return list;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
