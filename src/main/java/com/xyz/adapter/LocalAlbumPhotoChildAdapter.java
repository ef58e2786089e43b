/*
 * Shows a grid of local photo paths. Each cell's image is tagged with its path and asks
 * NativeImageLoader for a bitmap: a returned one is shown at once, and otherwise a placeholder is
 * shown. The callback then finds the cell again by its path tag in the grid, so a result for a
 * path no longer on screen finds no view and is dropped. The requested size comes from mPoint,
 * which every MyImageView updates as it is measured. Tapping the image opens PhotoActivity with
 * the path; tapping the rest of the cell goes to the supplied listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.PhotoActivity;
import com.xyz.together.R;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LocalAlbumPhotoChildAdapter extends ImageLoader {
	protected LayoutInflater mInflater;
	private GridView mGridView;
	private Context context = null;
	/**
	 * One size is shared by all cells, and the last measured cell wins. It stays (0, 0) until a
	 * first measure arrives.
	 */
	private Point mPoint = new Point(0, 0);
	private View.OnClickListener onClickListener;
	private List<String> list;
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	public LocalAlbumPhotoChildAdapter(Context ctx, List<String> list,
									   GridView mGridView, View.OnClickListener onClickListener) {
		this.context = ctx;
		this.list = list;
		this.mGridView = mGridView;
		this.onClickListener = onClickListener;
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list must not be null: getCount and getItem read it directly.
		final String path = list.get(position);
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_local_photo_item, null);
			viewHolder = new ViewHolder();
			viewHolder.pos = position;
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
			viewHolder.mActBox = (ImageView) convertView.findViewById(R.id.child_actBox);
			viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The path tag must be set before the load, because the callback finds its target with
		// findViewWithTag, which compares tags with equals.
		viewHolder.mImageView.setTag(path);
		convertView.setOnClickListener(onClickListener);
		//若缓存存在，则直接拿缓存bitmap,否则利用异步加载并先显示默认图片
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path,
				mPoint, new NativeImageLoader.NativeImageCallBack() {
					@Override
					public void onImageLoader(Bitmap bitmap,
											  String path) {
						ImageView mImageView = (ImageView) mGridView
								.findViewWithTag(path);

						// mImageView is null when the path's cell was recycled for another path
						// before the load finished.
						if (bitmap != null && mImageView != null) {
							mImageView.setImageBitmap(bitmap);
						}
					}
				});
		if (bitmap != null) {
			viewHolder.mImageView.setImageBitmap(bitmap);
		} else {
			viewHolder.mImageView
					.setImageResource(R.drawable.friends_sends_pictures_no);
		}

		// A new listener is attached on every bind, so it captures this position's path rather
		// than the path the view was first created for.
		viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				Intent it = new Intent(context,PhotoActivity.class);
				it.putExtras(bundle);
				context.startActivity(it);
			}
		});
		return convertView;
	}

	private void addAnimation(View view) {
		float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
				1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
				ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(150);
		set.start();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public ImageView mActBox;
		private int pos = 0;

		public int getPos() {
			return pos;
		}
	}

}
