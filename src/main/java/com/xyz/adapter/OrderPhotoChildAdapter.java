/*
 * Shows local image files in a grid where the user can tick up to MAX_PHOTO_COUNT of them,
 * tracking choices by position in mSelectMap. getView loads each cell's image through
 * NativeImageLoader and wires tick and untick buttons. These update the map and then refresh a
 * count label on the hosting screen through changeSelectItems. Callers read the chosen positions
 * with getSelectItems. The context must be a PhotoUploadDirPhotosActivity, because
 * changeSelectItems casts it.
 */
package com.xyz.adapter;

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
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.together.R;
import com.xyz.together.profile.order.PhotoUploadDirPhotosActivity;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderPhotoChildAdapter extends BaseAdapter {
	/**
	 * Public, static and not final, so a change affects every instance. It is checked before each
	 * tick and shown as the label's denominator.
	 */
	public static int MAX_PHOTO_COUNT = 9;
	private Context context = null;
	/**
	 * Holds the last size reported by any cell's measure pass and is passed to the loader as the
	 * target size. It stays 0,0 until some cell has been measured.
	 */
	private Point mPoint = new Point(0, 0);

	/**
	 * Keys are list positions. Insertion order is kept, so getSelectItems lists positions in the
	 * order they were ticked, and unticking then re-ticking moves a position to the end.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	private GridView mGridView;
	protected LayoutInflater mInflater;
	private List<String> list;

	public OrderPhotoChildAdapter(Context context, List<String> list,
                                  GridView mGridView) {
		this.context = context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		final String filePath = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView
					.findViewById(R.id.child_image);
			viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
			viewHolder.mImageView
					.setOnMeasureListener(new MyImageView.OnMeasureListener() {

						@Override
						public void onMeasureSize(int width, int height) {
							mPoint.set(width, height);
						}
					});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Resetting to the placeholder stops a recycled cell from showing its previous bitmap
			// while the new one loads.
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}

		// The async callback finds the cell by this path tag. If the cell has since been rebound
		// to another path, the lookup misses and the late bitmap is dropped.
		viewHolder.mImageView.setTag(filePath);

		// A recycled cell must show the selection state of its current position.
		boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
		viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		viewHolder.pickedBtnView.setText(picked ? "✓" : "");

		// Listeners are recreated on every bind so they capture this call's position and holder,
		// not those of the cell's earlier position.
		viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List selectedItems = getSelectItems();
				// The count is taken before adding. With 9 already ticked, a tenth tap only shows
				// the toast and changes nothing.
				if(selectedItems.size()>=OrderPhotoChildAdapter.MAX_PHOTO_COUNT){
					Toast.makeText(context, "最多只能上传"+OrderPhotoChildAdapter.MAX_PHOTO_COUNT+"张图", Toast.LENGTH_SHORT).show();
					return;
				}
				mSelectMap.put(position, true);
				viewHolder.unpickedBtnView.setVisibility(View.GONE);
				viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setText("✓");
				changeSelectItems();
			}
		});


		viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setText("");
				viewHolder.pickedBtnView.setVisibility(View.GONE);
				mSelectMap.remove(position);
				changeSelectItems();
			}
		});


		// 利用NativeImageLoader类加载本地图片
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(
				filePath, mPoint, new NativeImageLoader.NativeImageCallBack() {

					@Override
					public void onImageLoader(Bitmap bitmap, String path) {
						ImageView mImageView = (ImageView) mGridView
								.findViewWithTag(path);
						if (bitmap != null && mImageView != null) {
							mImageView.setImageBitmap(bitmap);
						}
					}
				});

		// A non-null return is shown at once. Otherwise the placeholder stays until the callback
		// sets the bitmap on whichever cell still carries this path.
		if (bitmap != null) {
			viewHolder.mImageView.setImageBitmap(bitmap);
		} else {
			viewHolder.mImageView
					.setImageResource(R.drawable.friends_sends_pictures_no);
		}

		return convertView;
	}

	/**
	 * 给itemImageView添加弹出动画
	 * 
	 * @param viewToAnimate
	 */
	private void addAnimation(View viewToAnimate) {
		// The view is scaled on both axes together from half size up to 1.3 and back to 1.0, over
		// 150 ms.
		float[] scaleFloats = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
				1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };

		ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewToAnimate, "scaleX",
				scaleFloats);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewToAnimate, "scaleY",
				scaleFloats);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(scaleX, scaleY);
		animSet.setDuration(150);
		animSet.start();
	}

	/**
	 * 获取保存在mSelectMap中所有选中的item的位置，保存到List
	 * 
	 * @return 保存所有被选中的item的位置的list
	 */
	public List<Integer> getSelectItems() {
		List<Integer> list = new ArrayList<Integer>();
		for (Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Boolean> entry = it.next();
			if (entry.getValue()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	/**
	 * 选中项数目有变化时被回调
	 */
	public void changeSelectItems() {
		// Throws ClassCastException if the adapter was built with any other context. The label
		// reads selected count over the cap, for example "3/9".
		PhotoUploadDirPhotosActivity activity = (PhotoUploadDirPhotosActivity)context;
		((TextView)activity.findViewById(R.id.photoTip)).setText(getSelectItems().size()+"/"+MAX_PHOTO_COUNT);
	}


	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
	}

}
