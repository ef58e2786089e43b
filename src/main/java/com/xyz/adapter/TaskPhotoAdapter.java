/*
 * Shows local image paths in a GridView, each cell with a pick/unpick toggle, and keeps picks in
 * mSelectMap keyed by position. Bitmaps come from NativeImageLoader at the size last measured by a
 * MyImageView. A late result finds its cell through the path stored as the ImageView's tag.
 * Picking is capped at MAX_TASK_PHOTO_COUNT, and every change rewrites the hosting Activity's
 * photoTip text as existing photos plus picks over MAX_PHOTO_COUNT. Tapping an image opens
 * PhotoActivity with its path.
 */
package com.xyz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.app.constant.AppConst;
import com.xyz.state.ProductEditState;
import com.xyz.together.PhotoActivity;
import com.xyz.together.R;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片适配器
 */
public class TaskPhotoAdapter extends BaseAdapter {
	private Context context = null;
	private List<String> list;
	/**
	 * Searched by tag to find the ImageView for a finished asynchronous load.
	 */
	private GridView mGridView;
	protected LayoutInflater mInflater;
	/**
	 * Shared by all cells and set by whichever image measured last; it stays 0,0 until the first
	 * measure.
	 */
	private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象
	/**
	 * Holds only picked positions, each mapped to true; unpicking removes the key. Insertion order
	 * makes getSelectItems list positions in the order they were picked.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>(); //选择

	public TaskPhotoAdapter(Context c, List<String> list, GridView mGridView) {
		this.context = c;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * 获取图片的个数
	 */
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	/**
	 * 获取图片路径
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * 获取图片ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String path = list.get(position);
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView
					.findViewById(R.id.child_image);
			viewHolder.unpickedBtnView = (TextView) convertView
					.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) convertView
					.findViewById(R.id.pickedBtn);
			viewHolder.mImageView
					.setOnMeasureListener(new MyImageView.OnMeasureListener() {
						@Override
						public void onMeasureSize(int width, int height) {
							mPoint.set(width, height);
						}
					});
			convertView.setTag(viewHolder);
		} else {
			// A recycled cell is reset to the placeholder so the previous path's image does not
			// show while the new one loads.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.mImageView
					.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		
		
		// If the cell has been rebound to another path before the load finishes, findViewWithTag
		// misses and that bitmap is not applied.
		viewHolder.mImageView.setTag(path);
		
		final ViewHolder vh = viewHolder;
		// Toggle state is rebuilt from the map because a recycled cell still shows the last
		// position's state.
		boolean picked = mSelectMap.containsKey(position);
		vh.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		vh.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		vh.pickedBtnView.setText(picked ? "\u2713" : "");
		//选择
		vh.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The cap is checked before adding: once the count reaches it, a tap only shows a
				// toast in which the letter n of photo_n_max is replaced by the cap.
				if(getSelectItems().size() >= ProductEditState.MAX_TASK_PHOTO_COUNT){
					Toast.makeText(context, context.getString(R.string.photo_n_max)
					   .replace("n", ProductEditState.MAX_TASK_PHOTO_COUNT+""), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Listeners are recreated on each bind, so the captured position is the one this
				// cell now shows.
				mSelectMap.put(position, true);
				vh.unpickedBtnView.setVisibility(View.GONE);
				vh.pickedBtnView.setVisibility(View.VISIBLE);
				// The picked/unpicked button state is also restored from mSelectMap whenever a
				// cell is bound.
				vh.pickedBtnView.setText("\u2713");
				changeSelectItems();
			}
		});

		//取消
		vh.pickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vh.unpickedBtnView.setVisibility(View.VISIBLE);
				vh.pickedBtnView.setText("");
				vh.pickedBtnView.setVisibility(View.GONE);
				mSelectMap.remove(position);
				changeSelectItems();
			}
		});
		
		
		// 利用NativeImageLoader类加载本地图片
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path,
				this.mPoint, new NativeImageLoader.NativeImageCallBack() {
					@Override
					public void onImageLoader(Bitmap bitmap, String path) {
						ImageView mImageView = (ImageView) mGridView
								.findViewWithTag(path);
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
		
		viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, PhotoActivity.class);
				Bundle b = new Bundle();
				b.putString("path", path);
				it.putExtras(b);
				context.startActivity(it);
			}
		});
		
		return convertView;
	}
	

	/**
	 * Scales the view on both axes through the listed factors over 150 ms, ending at 1.0.
	 */
	private void addAnimation(View view) {
		float[] layout0alpha = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
				1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f

		};
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
				layout0alpha);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
				layout0alpha);
		animatorSet.playTogether(scaleX, scaleY);
		animatorSet.setDuration(150);
		animatorSet.start();
	}
	
	//获取选择的图片位置
	public List<Integer> getSelectItems(){
		List<Integer> selects = new ArrayList<Integer>();
		for (Map.Entry<Integer, Boolean> entry : mSelectMap.entrySet()) {
			if (entry.getValue()) {
				selects.add( entry.getKey());
			}
		}
		return selects;
	}
	
	/**
	 * The context must be an Activity whose layout holds photoTip. For example, 2 stored photos
	 * and 1 pick give "3/" followed by MAX_PHOTO_COUNT.
	 */
	public void changeSelectItems(){
		TextView photoTipVew = (TextView) ((Activity)context).findViewById(R.id.photoTip);
		photoTipVew.setText((AppConst.proEditState.getTotalPhotos().size() + getSelectItems().size()) + 
				"/" + ProductEditState.MAX_PHOTO_COUNT);
	}

	/**
	 * Cached cell subviews, stored as the cell's tag.
	 */
	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
	}

}
