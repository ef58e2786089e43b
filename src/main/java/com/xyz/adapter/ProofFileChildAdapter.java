/*
 * Shows local image paths in a GridView and lets the user pick some of them, recording picks in
 * mSelectMap by grid position. Bitmaps come from NativeImageLoader at the size held in mPoint,
 * which each cell's MyImageView updates when it is measured. Asynchronous results find their cell
 * through the path tag. Each pick or unpick refreshes the count in the host activity's photoTip. A
 * pick is refused once the photos already in the shared tag edit state plus the current picks
 * reach MAX_PHOTO_COUNT. The context must be a PhotoUploadDirPhotosActivity because
 * changeSelectItems casts it.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.app.constant.AppConst;
import com.xyz.state.TagEditState;
import com.xyz.together.PhotoActivity;
import com.xyz.together.R;
import com.xyz.together.tag.PhotoUploadDirPhotosActivity;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 照片子item显示的Adapter
 *
 */
public class ProofFileChildAdapter extends BaseAdapter {
	private Context context = null;
	/** 用来导入布局 */
	protected LayoutInflater mInflater;
	/** 图片集合 */
	private List<String> list;
	/** 测量得到的图片尺寸 */
	private Point mPoint = new Point(0, 0);
	/**
	 * Searched by tag when an asynchronous image load finishes.
	 */
	private GridView mGridView;
	// 用来控制CheckBox的选中状况
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	// 初始化
	public ProofFileChildAdapter(Context context, List<String> list,
								 GridView mGridView) {
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this assumes list is not null.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 获取当前图片路径
		final String path = list.get(position);
		final View view;
		final ViewHolder viewHolder;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.grid_child_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) view.findViewById(R.id.child_image);
			viewHolder.unpickedBtnView = (TextView) view.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) view.findViewById(R.id.pickedBtn);

			viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasureSize(int width, int height) {
					// mPoint is shared by all cells, so the loader gets the last measured size, or
					// 0 by 0 before any cell is measured.
					mPoint.set(width, height);
				}
			});
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
			// A recycled cell shows the placeholder at once instead of the image of its previous
			// path.
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		// 给ImageView设置路径Tag,这是异步加载图片的小技巧
		viewHolder.mImageView.setTag(path);
		// A missing key yields null, which counts as not picked.
		boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
		viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		viewHolder.pickedBtnView.setText(picked ? "\u2713" : "");
		viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, if MAX_PHOTO_COUNT were 9, with 6 photos in the edit state and 3
				// picked here, the next pick is refused with a toast.
				if(AppConst.tagEditState.getTotalPhotos().size()+getSelectItems().size() >= TagEditState.MAX_PHOTO_COUNT){
					Toast.makeText(context, "最多只能上传"+TagEditState.MAX_PHOTO_COUNT+"张图", Toast.LENGTH_SHORT).show();
					return;
				}
				// The button state is set on click; getView restores it from mSelectMap
				// when a view is bound.
				mSelectMap.put(position, true);
				viewHolder.unpickedBtnView.setVisibility(View.GONE);
				viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setText("\u2713");
				changeSelectItems();
			}
		});
		viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setText("");
				viewHolder.pickedBtnView.setVisibility(View.GONE);
				// The key is removed rather than set to false, so the map holds only picked
				// positions.
				mSelectMap.remove(position);
				changeSelectItems();
			}
		});

		// 利用NativeImageLoader类加载本地图片
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint,
				new NativeImageLoader.NativeImageCallBack() {
					@Override
					public void onImageLoader(Bitmap bitmap, String path) {
						// Null when the cell has scrolled away or been rebound to another path, in
						// which case the bitmap is ignored.
						ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
						if (bitmap != null && mImageView != null) {
							mImageView.setImageBitmap(bitmap);
						}
					}
				});
		if (bitmap != null) {
			viewHolder.mImageView.setImageBitmap(bitmap);
		} else {
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}

		viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens PhotoActivity with the tapped image's path in the "path" extra.
				Bundle bundle = new Bundle();

				bundle.putString("path", path);

				Intent intent = new Intent(context, PhotoActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		return view;
	}

	private void addAnimation(View view) {
		// Both axes scale from 0.5 up to 1.3 and settle back at 1.0 over 150 ms.
		float[] vaules = new float[] { 0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F,
				1.1F, 1.2F, 1.3F, 1.25F, 1.2F, 1.15F, 1.1F, 1.0F };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
				ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(150);
		set.start();
	}

	public List<Integer> getSelectItems(){
		List<Integer> selectItems = new ArrayList<Integer>();
		for (Map.Entry<Integer, Boolean> entry : mSelectMap.entrySet()) {
			if(entry.getValue()){
				selectItems.add(entry.getKey());
			}
		}
		return selectItems;
	}

	public void changeSelectItems(){
		TextView photoTip = (TextView)((PhotoUploadDirPhotosActivity)context).findViewById(R.id.photoTip);
		// For example, 2 photos in the edit state and 3 picks here show "5/" followed by
		// MAX_PHOTO_COUNT.
		photoTip.setText(AppConst.tagEditState.getTotalPhotos().size()+getSelectItems().size() + "/" + TagEditState.MAX_PHOTO_COUNT);
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
	}
}
