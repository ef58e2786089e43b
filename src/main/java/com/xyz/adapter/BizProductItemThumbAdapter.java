/*
 * Builds a ready-made list of product thumbnail views, one per record in bizProArr, rather than
 * serving cells through getView, which returns null. Each record is split by LesConst.VALUE_SP
 * into id, name, photo path and price; only these four fields are read. Every row shares one click
 * listener and carries id and name in its tag, and the last row can drop its background. The
 * rating and review views are hidden and never filled.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

public class BizProductItemThumbAdapter extends ImageLoader {
	private final int PHOTO_WIDTH = 150;

	private Context context;
	private View.OnClickListener clickListener;
	private String[] bizProArr;
	private boolean lastItemNoBorderBottom = false;
	
	public BizProductItemThumbAdapter(Context context, View.OnClickListener clickListener, String[] bizProArr, boolean lastItemNoBorderBottom) {
		this.context = context;
		this.clickListener = clickListener;
		this.bizProArr = bizProArr;
		this.lastItemNoBorderBottom = lastItemNoBorderBottom;
	}

	@Override
	public int getCount() {
		if (this.bizProArr != null) {
			return bizProArr.length;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Returns null, not an empty list, when bizProArr is null or empty. Each record needs at least
	 * four fields since index 3 is read; a shorter one throws.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> list = null;
		if (this.bizProArr == null) {
			return list;
		}
		if (this.bizProArr.length <= 0) {
			return list;
		}

		list = new ArrayList<View>();
		for (int i = 0; i < bizProArr.length; i++) {
			View convertView = View.inflate(context, R.layout.biz_pro_thumb, null);
			if (this.clickListener != null) {
				convertView.setOnClickListener(this.clickListener);
			}
			// Only the final row loses its background, e.g. with 4 records only i == 3 is
			// affected.
			if (this.lastItemNoBorderBottom == true) {
				//末项无底线
				if (i == bizProArr.length - 1) {
					convertView.setBackgroundDrawable(null);
				}
			}
			
			ImageView proPhotoView = (ImageView) convertView.findViewById(R.id.proPhoto);
			TextView proNameView = (TextView) convertView.findViewById(R.id.proName);
			ImageView proRatingView = (ImageView) convertView.findViewById(R.id.proRating);
			proRatingView.setVisibility(View.GONE);
			TextView proReviewCountView = (TextView) convertView.findViewById(R.id.proReviewCount);
			proReviewCountView.setVisibility(View.GONE);
			TextView proPriceView = (TextView) convertView.findViewById(R.id.proPrice);

			String item = bizProArr[i];
			String[] productArr = item.split(LesConst.VALUE_SP);
			String productId = productArr[0];
			String productName = Utils.decodeUTF8(productArr[1]);
			// Tag is id and decoded name joined by VALUE_SP, so the shared listener can split it
			// back into both parts.
			convertView.setTag(productId + LesConst.VALUE_SP + productName);
			proNameView.setText(productName);
			
			//照片
			String photo = productArr[2];
			// The photo URL is the site root plus the relative path from field 2, loaded at 150 by
			// 150.
			loadZoomedImage(proPhotoView, LesConst.WEBSITE_ROOT + photo, PHOTO_WIDTH, PHOTO_WIDTH);
			
			//价格
			String proPrice = productArr[3];
			// The price is appended after the layout's existing label text.
			proPriceView.setText(proPriceView.getText() + proPrice);
			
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
