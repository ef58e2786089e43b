package com.xyz.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.together.R;

import java.util.List;

/**
 * Grid of the picture folders on the device: each cell shows the folder's first picture, with the
 * folder name and its picture count under it. The cell uses the grid cell layout of the video
 * pickers, whose pick buttons are hidden here, since a folder is opened, not picked.
 */
public class GroupAdapter extends BaseAdapter {
	private List<ImageBean> list;
	/**
	 * Every cell shares this point, so the most recently measured cell sets the decode size.
	 */
	private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象
	private GridView mGridView;
	protected LayoutInflater mInflater;

	/**
	 * @param context   上下文
	 * @param list      文件夹列表, null when no picture was found
	 * @param mGridView GridView
	 */
	public GroupAdapter(Context context, List<ImageBean> list, GridView mGridView) {
		this.list = list;
		this.mGridView = mGridView;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// getCount gives 0 for a null list, so getView then never runs.
		ImageBean mImageBean = list.get(position);
		String path = mImageBean.getTopImagePath();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_video_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_video);
			viewHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.tipText);
			// Hidden once at inflation; nothing here shows them again, so recycled cells keep them
			// hidden.
			convertView.findViewById(R.id.unpickedBtn).setVisibility(View.GONE);
			convertView.findViewById(R.id.pickedBtn).setVisibility(View.GONE);

			//记录ImageView测量后的宽和高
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

		// For example "Camera (12)".
		viewHolder.mTextViewTitle.setText(mImageBean.getFolderName() + " (" + mImageBean.getImageCounts() + ")");
		// The path tag lets the callback find this cell; a cell recycled for another folder no
		// longer matches, and the late bitmap is dropped.
		viewHolder.mImageView.setTag(path);

		/**利用NativeImageLoader类加载本地图片*/
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint, new NativeImageLoader.NativeImageCallBack() {
			@Override
			public void onImageLoader(Bitmap bitmap, String path) {
				// The callback may come after this cell was reused, so the view is looked up by
				// path. findViewWithTag gives the first match, so with two folders sharing one top
				// picture only one is filled late.
				ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
				if (bitmap != null && mImageView != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		});
		// Without a ready bitmap the placeholder is set, so a recycled cell never shows the
		// previous folder's picture while it waits.
		if (bitmap != null) {
			viewHolder.mImageView.setImageBitmap(bitmap);
		} else {
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		return convertView;
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView mTextViewTitle;
	}
}
