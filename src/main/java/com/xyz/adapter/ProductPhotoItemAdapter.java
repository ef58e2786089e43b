/*
 * Turns each photo record into an inflated biz_photo_item ImageView and returns them from
 * getViews. Each record is split on LesConst.PAIR_VALUE_SP into a photo id and a path relative to
 * WEBSITE_ROOT. The image is loaded as a PHOTO_WIDTH square, and the id and full URL are stored in
 * the tag for the click listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xyz.app.constant.LesConst;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

public class ProductPhotoItemAdapter extends ImageLoader {
	private String[] proPhotoArr;
	private Context context;
	private OnClickListener clickListener;
	private final int PHOTO_WIDTH = 200;
	/**
	 * When true, the last photo's background drawable is removed. With three photos, only index 2
	 * loses it.
	 */
	private boolean lastItemNoBorderBottom;

	public ProductPhotoItemAdapter(Context context,
			OnClickListener clickListener, String[] proPhotoArr,
			boolean lastItemNoBorderBottom) {
		this.context = context;
		this.clickListener = clickListener;
		this.proPhotoArr = proPhotoArr;
		this.lastItemNoBorderBottom = lastItemNoBorderBottom;
	}

	public int getCount() {
		int count = 0;
		if (proPhotoArr != null)
			count = proPhotoArr.length;
		return count;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Returns null rather than an empty list when there are no photos.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> viewsList = null;
		if (proPhotoArr != null && proPhotoArr.length > 0) {
			viewsList = new ArrayList<View>();
			for (int i = 0; i < proPhotoArr.length; i++) {
				ImageView photoImg = (ImageView) View.inflate(context,
						R.layout.biz_photo_item, null);
				if (clickListener != null)
					photoImg.setOnClickListener(clickListener);
				if (lastItemNoBorderBottom && i == proPhotoArr.length - 1)
					photoImg.setBackgroundDrawable(null);
				String[] aRec = proPhotoArr[i]
						.split(LesConst.PAIR_VALUE_SP);
				String photoId = aRec[0];
				String bizPhotoLg = aRec[1];
				bizPhotoLg = LesConst.WEBSITE_ROOT + bizPhotoLg;
				loadZoomedImage(photoImg, bizPhotoLg, PHOTO_WIDTH,
						PHOTO_WIDTH);
				// Photo id "5" with path "a.jpg" gives the tag "5 " + WEBSITE_ROOT + "a.jpg", so
				// the listener can split on the first space.
				photoImg.setTag(photoId + " " + bizPhotoLg);
				viewsList.add(photoImg);
			}
		}
		return viewsList;
	}
}
