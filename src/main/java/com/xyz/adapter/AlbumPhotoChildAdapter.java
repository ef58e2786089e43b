/*
 * Grid adapter that shows one image per path string in the list, reusing inflated cells through a
 * ViewHolder kept in the cell's tag. Every cell gets the same click listener, and each cell's
 * image view is handed to the ImageLoader base's loadImage together with its path. The measure
 * callback of each MyImageView writes its size into mPoint. mPoint is one object for the whole
 * adapter, so it holds the last size reported by any cell.
 */
package com.xyz.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.utils.MyImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AlbumPhotoChildAdapter extends ImageLoader {
	private Context context = null;
	private List<String> list = null;
	protected LayoutInflater mInflater;
	private View.OnClickListener onClickListener = null;
	private GridView mGridView;
	/**
	 * Overwritten by every cell's onMeasureSize, so all cells share one value rather than each
	 * cell keeping its own size.
	 */
	private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象

	/** 用来存储图片的选中情况 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	public AlbumPhotoChildAdapter(Context context, List<String> list,
			GridView mGridView, View.OnClickListener onClickListener) {
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		this.onClickListener = onClickListener;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getCount returns 0 for a null list, so getView is only reached with a valid position
		// when the list is non-null.
		String path = list.get(position);
		ViewHolder mHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_photo_item, null);
			mHolder = new ViewHolder();
			// pos is written only when a cell is first inflated. A recycled cell keeps the
			// position it was created for.
			mHolder.pos = position;
			mHolder.mImageView = (MyImageView) convertView
					.findViewById(R.id.child_image);
			mHolder.mActBox = (ImageView) convertView
					.findViewById(R.id.child_actBox);
			mHolder.mImageView
					.setOnMeasureListener(new MyImageView.OnMeasureListener() {
						@Override
						public void onMeasureSize(int width, int height) {
							mPoint.set(width, height);
						}
					});
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// The image view's tag is reset to the current path on every bind, before loadImage, so a
		// recycled cell is marked with its new path.
		mHolder.mImageView.setTag(path);

		convertView.setOnClickListener(onClickListener);
		loadImage(mHolder.mImageView, path);

		return convertView;
	}

	/**
	 * Scales the view on both axes through 14 keyframes together in 150 ms. It grows from 0.5 to
	 * 1.3, then eases back to 1.0, giving a short overshoot pop.
	 */
	private void addAnimation(View view) {
		float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
				1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
				ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(150);
		set.start();
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public ImageView mActBox;

		private int pos;

		public int getPos() {
			return pos;
		}
	}

}
