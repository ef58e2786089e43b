package com.xyz.utils;

import android.app.Activity;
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

import com.xyz.together.R;
import com.xyz.together.profile.AddUserPhotoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid for picking a user's photos from one folder. A profile photo, a certification photo or a
 * pay account picture takes one picture (MAX_PROFILE_PHOTO_COUNT); photos for the album and the
 * other screens take up to MAX_PHOTO_COUNT. Selections are kept by grid position, in pick order.
 */
public class UserPhotoChildAdapter extends BaseAdapter {
	private Context context = null;
	private List<String> list;
	protected LayoutInflater mInflater;
	/**
	 * This one point is shared by every cell and holds whichever ImageView measured last. Before
	 * the first measurement it is (0, 0).
	 */
	private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高的对象
	private GridView mGridView;
	private int maxPhotoCount;
	/**
	 * A LinkedHashMap keeps insertion order, which is what lets getSelectItems return positions in
	 * pick order. Keys are positions in list, so they only keep their meaning while list keeps its
	 * order.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();  //记录已选中图片的位置

	/**
	 * @param profile       1 when the picture becomes the profile photo
	 * @param certification 1 when the picture is the certification photo
	 * @param payAccount    1 when the picture belongs to the pay account
	 */
	public UserPhotoChildAdapter(Context context, List<String> list, GridView mGridView, int profile,
			int certification, int payAccount) {
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
		if (1 == profile || 1 == certification || 1 == payAccount) {
			maxPhotoCount = AddUserPhotoActivity.MAX_PROFILE_PHOTO_COUNT;
		} else {
			maxPhotoCount = AddUserPhotoActivity.MAX_PHOTO_COUNT;
		}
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

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		String path = list.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_item, null);
			holder = new ViewHolder();
			holder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
			holder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
			holder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);

			//记录ImageView测量后的宽和高
			holder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled cell shows the placeholder until its own picture arrives.
			holder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		// The path tag lets the async callback find this cell while it still shows the same path.
		holder.mImageView.setTag(path);

		// A recycled cell takes the picked state of the position it now shows.
		boolean picked = mSelectMap.containsKey(position);
		holder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		holder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		holder.pickedBtnView.setText(picked ? "✓" : "");

		// The listeners are set again on every bind, so a recycled cell's buttons act on the
		// position and holder it shows now.
		holder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit is checked before adding. Once it is reached, a further pick is
				// refused with a toast and does not replace an earlier one.
				if (getSelectItems().size() >= maxPhotoCount) {
					Toast.makeText(context, "最多只能上传" + maxPhotoCount + "张图", Toast.LENGTH_SHORT).show();
				} else {
					mSelectMap.put(position, true);
					holder.unpickedBtnView.setVisibility(View.GONE);
					holder.pickedBtnView.setVisibility(View.VISIBLE);
					holder.pickedBtnView.setText("✓");
					changeSelectItems();
				}
			}
		});
		holder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.unpickedBtnView.setVisibility(View.VISIBLE);
				holder.pickedBtnView.setText("");
				holder.pickedBtnView.setVisibility(View.GONE);
				// The entry is removed rather than set to false, so the containsKey check in
				// getView and the count from getSelectItems agree.
				mSelectMap.remove(position);
				changeSelectItems();
			}
		});

		/**利用NativeImageLoader类加载本地图片*/
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint, new NativeImageLoader.NativeImageCallBack() {
			@Override
			public void onImageLoader(Bitmap bitmap, String path) {
				// If the cell was recycled for another path while loading, no view carries this
				// tag any more, and the late bitmap is dropped.
				ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
				if (bitmap != null && mImageView != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		});
		// A non-null result can be shown at once. Null means the picture arrives later through the
		// callback, so the placeholder shows meanwhile.
		if (bitmap != null) {
			holder.mImageView.setImageBitmap(bitmap);
		} else {
			holder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		return convertView;
	}

	/**
	 * Returns the picked positions in pick order; an empty list when nothing is picked.
	 */
	public List<Integer> getSelectItems() {
		List<Integer> list = new ArrayList<Integer>();
		Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Boolean> entry = it.next();
			if (entry.getValue()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	private void changeSelectItems() {
		// The picker screen's photoTip shows picked over maximum, for example "2/9".
		TextView tv = (TextView) ((Activity) context).findViewById(R.id.photoTip);
		tv.setText(getSelectItems().size() + "/" + maxPhotoCount);
	}
}
