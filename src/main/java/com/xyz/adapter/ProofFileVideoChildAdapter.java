/*
 * Lists MyVideoBean items in a grid, each with a Glide-loaded thumbnail from its path and a
 * duration label, and tracks picked positions in mSelectMap. A caller can pass in its own
 * selection map, which the adapter then shares and changes in place. The pick limit adds the
 * videos already in the shared tag edit state to the current picks and compares the sum with
 * MAX_VIDEO_COUNT. The count text goes to videoTip in the host, so the context must be a
 * VideoUploadDirItemsActivity. Taps on a thumbnail go to the activity's listener, which finds the
 * tapped MyVideoBean in the view tag.
 */
package com.xyz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.state.TagEditState;
import com.xyz.together.R;
import com.xyz.together.tag.VideoUploadDirItemsActivity;
import com.xyz.utils.MyImageView;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频子item显示的Adapter
 *
 */
public class ProofFileVideoChildAdapter extends BaseAdapter {
	private Context context = null;
	private View.OnClickListener activityListener;
	private BaseAdapter thisAdapter = this;
	/** 用来导入布局 */
	protected LayoutInflater mInflater;
	/** 视频集合 */
	private List<MyVideoBean> list;
	/** 测量得到的图片尺寸 */
	private Point mPoint = new Point(0, 0);
	private GridView mGridView;
	// 用来控制CheckBox的选中状况
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	// 初始化
	public ProofFileVideoChildAdapter(Context context,
											View.OnClickListener listener,
									  List<MyVideoBean> list,
									  GridView mGridView,
									  HashMap<Integer, Boolean> selectMap) {
		this.context = context;
		this.activityListener = listener;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
		// With null the new empty LinkedHashMap is kept; otherwise picks go into the caller's map,
		// and getSelectItems follows that map's iteration order.
		if(selectMap != null) {
			this.mSelectMap = selectMap;
		}
	}

	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// 获取当前视频路径
		final MyVideoBean videoImageItem = list.get(position);
		final String path = videoImageItem.getPath();
		final View view;
		final ViewHolder viewHolder;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.grid_child_video_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) view.findViewById(R.id.child_video);
			viewHolder.unpickedBtnView = (TextView) view.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) view.findViewById(R.id.pickedBtn);
			viewHolder.tipTextView = (TextView) view.findViewById(R.id.tipText);

			viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			view.setTag(viewHolder);
		} else {
			view = convertView;
			// The recycled cell is not reset here; the Glide.into call below targets the same view
			// and replaces its earlier load.
			viewHolder = (ViewHolder) view.getTag();
		}
		// 给ImageView设置视频条目Tag
		viewHolder.mImageView.setTag(videoImageItem);
		boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
		viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		viewHolder.pickedBtnView.setText(picked ? "\u2713" : "");
		viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(AppConst.tagEditState.getVideos().size() + getSelectItems().size() >= TagEditState.MAX_VIDEO_COUNT){
					Toast.makeText(context, "最多只能上传1个视频", Toast.LENGTH_SHORT).show();
					return;
				}
				// Same pick state rules as the photo grid: true marks a pick and removal marks an
				// unpick.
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
				mSelectMap.remove(position);
				changeSelectItems();
			}
		});
		// The thumbnail tap goes to the activity instead of opening a viewer here.
		viewHolder.mImageView.setOnClickListener(activityListener);
		Glide.with(context).load(path).into(viewHolder.mImageView);

		// The bean's duration is formatted by Utils.getTimeText.
		viewHolder.tipTextView.setText(Utils.getTimeText(videoImageItem.getDuration()));
		return view;
	}
	/**
	 * 获取视频的playTime时长
	 * */
	private int getVideoDuration(String videoPath) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(videoPath);
		// The retriever reports duration as a string of milliseconds; when that metadata is absent
		// it returns null and parseInt throws.
		return Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
	}

	/**
	 * 通过路径创建视频截图
	 * */
	private Bitmap createVideoThumbnail(String videoPath) {
		return ThumbnailUtils.createVideoThumbnail(videoPath, 1);
	}

	private void addAnimation(View view) {
		// Scales the view on both axes from 0.5 up to 1.3 and back to 1.0 over 150 ms.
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

	public Integer getSelectItemIndex(int pos){
		Integer xIndex = -1;
		// Counts map entries up to and including pos, giving its 0-based order; keys inserted as
		// 4, 1, 7 give 1 for pos 1. An absent pos gives the last index, 2 here, and an empty map
		// gives -1.
		for (Map.Entry<Integer, Boolean> entry : mSelectMap.entrySet()) {
			xIndex++;
			if(entry.getKey() == pos){
				break;
			}
		}
		return xIndex;
	}

	public void changeSelectItems(){
		TextView videoTip = (TextView)((VideoUploadDirItemsActivity)context).findViewById(R.id.videoTip);
		// For example, 0 videos in the edit state and 1 pick shows "1/" followed by
		// MAX_VIDEO_COUNT.
		videoTip.setText(AppConst.tagEditState.getVideos().size()+getSelectItems().size()+"/" + TagEditState.MAX_VIDEO_COUNT);
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
		public TextView tipTextView;
	}
}
