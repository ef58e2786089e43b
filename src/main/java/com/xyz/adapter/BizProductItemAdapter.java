/*
 * Builds a ready-made list of product thumbnail views, one per record in bizProArr, rather than
 * serving cells through getView, which returns null. Each record is split by LesConst.VALUE_SP
 * into id, name, average score, review count, price and photo path. Every row shares one click
 * listener and carries id and name in its tag; the last row can drop its background to lose its
 * bottom border. Rating and review views are filled but left hidden.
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

public class BizProductItemAdapter extends ImageLoader {
	private final int PHOTO_WIDTH = 150;

	private Context context;
	private View.OnClickListener clickListener;
	private String[] bizProArr;
	private boolean lastItemNoBorderBottom = false;
	
	public BizProductItemAdapter(Context context, View.OnClickListener clickListener, String[] bizProArr, boolean lastItemNoBorderBottom) {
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
	 * six fields since index 5 is read.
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
			// Only the final row loses its background, e.g. with 3 records only i == 2 is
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
			// Tag is id and decoded name joined by VALUE_SP, so a listener can split it back into
			// the two parts.
			convertView.setTag(productId + LesConst.VALUE_SP + productName);
			proNameView.setText(productName);
			
			double reviewAvgScore = Utils.toDoubleValue(productArr[2]);
			int reviewCount = Utils.toIntValue(productArr[3]);
			//星级评分
			String imgName = Utils.parseBigStarImg(reviewAvgScore, reviewCount);
			// The star image is looked up by name at runtime; getIdentifier returns 0 when no such
			// drawable exists, and then the rating view keeps its layout image.
			int drawableId = context.getResources().getIdentifier(imgName, "drawable", "com.xyz.together");
			if (drawableId > 0) {
				proRatingView.setImageDrawable(context.getResources().getDrawable(drawableId));
			}
			//评论
			proReviewCountView.setText(reviewCount + proReviewCountView.getText().toString());
			//价格
			String proPrice = productArr[4];
			// The price is appended after the layout's existing label text.
			proPriceView.setText(proPriceView.getText() + proPrice);
			//照片
			String photo = productArr[5];
			// The photo URL is the site root plus the relative path, loaded at 150 by 150.
			loadZoomedImage(proPhotoView, LesConst.WEBSITE_ROOT + photo, PHOTO_WIDTH, PHOTO_WIDTH);
			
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
