/*
 * Backs a grid of local videos from which the user picks ones to attach. Each cell loads the
 * video's path into a MyImageView with Glide, shows the bean's formatted duration, and swaps
 * between an unpicked button and a picked (✓) button. Selection is kept as a position-to-Boolean
 * map that the caller may pass in and so share. Picking is refused once the videos already in
 * AppConst.tweetEditState plus the current picks reach ProductEditState.MAX_VIDEO_COUNT. After
 * each toggle, changeSelectItems writes "count/max" into the host activity's videoTip view, so the
 * context must be a VideoUploadDirItemsActivity.
 */
package com.xyz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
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
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.tweet.VideoUploadDirItemsActivity;
import com.xyz.utils.MyImageView;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频选择adapter
 */
public class CommunityItemVideoChildAdapter extends BaseAdapter {
	private Context context = null;
	private List<MyVideoBean> list;
	private View.OnClickListener activityListener;
	protected LayoutInflater mInflater;
	private GridView mGridView;
	private BaseAdapter thisAdapter = this;
	private Point mPoint = new Point(0, 0);
	/**
	 * Keys are grid positions. A picked cell maps to true and unpicking removes its key, so every
	 * key present counts as a pick; the default LinkedHashMap keeps the order in which cells were
	 * picked.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();
	


	public CommunityItemVideoChildAdapter(Context context,
			View.OnClickListener listener, List<MyVideoBean> list, GridView gridView, HashMap<Integer, Boolean> hmSelect) {
		this.context = context;
		activityListener = listener;
		this.list = list;
		mGridView=gridView;
		mInflater = LayoutInflater.from(context);
		
		// When the caller passes a map, the adapter uses that same instance instead of its own, so
		// picks made here appear in the caller's map and earlier picks show as checked.
		if(hmSelect!=null){
		
			mSelectMap=hmSelect;
		}
		
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid instead of failing.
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
		
		final MyVideoBean curVideoBean=list.get(position);
		final String imagePath=curVideoBean.getPath();
		
		final ViewHolder viewHolder;
		// Cells are recycled and the holder kept in the tag avoids repeated findViewById; every
		// field below is rebound because a reused cell still shows its previous video.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_video_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_video);
			viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
			viewHolder.tipTextView = (TextView) convertView.findViewById(R.id.tipText);	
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

		// The activity's click listener receives this image view and can read the MyVideoBean back
		// from the tag.
		viewHolder.mImageView.setTag(curVideoBean);
		// Boolean.TRUE.equals treats a missing key, which get returns as null, as unpicked.
		if (Boolean.TRUE.equals(mSelectMap.get(position))) {
			viewHolder.unpickedBtnView.setVisibility(View.GONE);
			viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
			viewHolder.pickedBtnView.setText("✓");
		} else {
			viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
			viewHolder.pickedBtnView.setText("");
			viewHolder.pickedBtnView.setVisibility(View.GONE);
		}

		// Listeners are set on every bind so they capture this call's position and holder, not
		// those of the cell's earlier use.
		viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counts both the videos already attached to the edit state and the picks in this
				// grid; e.g. with one attached and a limit of one, the tap only shows the toast
				// and changes nothing.
				if((AppConst.tweetEditState.getVideos().size()+getSelectItems().size())>=ProductEditState.MAX_VIDEO_COUNT){

                    Toast.makeText(context, "最多只能上传1个视频", Toast.LENGTH_SHORT).show();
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
                 
                // The key is removed rather than set to false, so getSelectItems and the limit
                // check stop counting it.
                mSelectMap.remove(position);
                changeSelectItems();
				
			}
		});
		viewHolder.mImageView.setOnClickListener(activityListener);
		Glide.with(context).load(imagePath).into(viewHolder.mImageView);
		viewHolder.tipTextView.setText(Utils.getTimeText(curVideoBean.getDuration()));
		
		return convertView;
	}
	
	private int getVideoDuration(String videoPath) {  
        int duration;  
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();    
        retriever.setDataSource(videoPath);
        // 获取播放时长单位为毫秒  
        duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));  
        return duration;  
	}
	
	private Bitmap createVideoThumbnail(String videoPath) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		return bitmap;
	}
	
	private void addAnimation(View view) {
		float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules), ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(150);
		set.start();
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
		public TextView tipTextView;
	}
	/**
	 * 得到已经选中的项
	 * 
	 * @return
	 */

	public List<Integer> getSelectItems() {
		// Collects the positions mapped to true, in the map's iteration order.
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
	 * 得到某一项为选中状态的索引
	 * 
	 * @param position
	 * @return
	 */

	public Integer getSelectItemIndex(int position) {
		// Starts at -1 and increments before each comparison, so the first entry yields 0; with
		// keys inserted as 5, 2, 9, position 2 yields 1.
		Integer index = -1;
		for (Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator(); it.hasNext();) {
			index++;
			Map.Entry<Integer, Boolean> entry = it.next();
			if (entry.getKey() == position) {
				break;
			}
		}
		return index;

	}

	public void changeSelectItems() {

        // Casts the context, so this only works inside VideoUploadDirItemsActivity, whose layout
        // holds videoTip.
        TextView videoTipTextView=((VideoUploadDirItemsActivity)context).findViewById(R.id.videoTip);
        // Shows attached plus picked against the limit, e.g. 0 attached and 1 picked gives "1/"
        // followed by MAX_VIDEO_COUNT.
        videoTipTextView.setText((AppConst.tweetEditState.getVideos().size()+getSelectItems().size())+"/"+ProductEditState.MAX_VIDEO_COUNT);

	}


}
