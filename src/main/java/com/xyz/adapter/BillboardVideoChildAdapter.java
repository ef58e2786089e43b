/*
 * Backs a GridView of VideoBean items where the user ticks videos to add to a billboard post.
 * getView binds each cell, draws a preview with Glide from the bean's path, shows the formatted
 * duration, and sets the picked or unpicked badge from mSelectMap, which maps a grid position to
 * true. Badge taps add or remove the position, then changeSelectItems updates the count label in
 * the hosting VideoUploadDirItemsActivity, which the context must be. Taps on the preview image go
 * to the activity's listener, which gets the bean through the view's tag.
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
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;
import com.xyz.together.billboard.VideoUploadDirItemsActivity;
import com.xyz.utils.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillboardVideoChildAdapter extends BaseAdapter {
		private Context context = null;
		private BaseAdapter thisAdapter =this;
		/**
		 * Supplied by the activity and attached to every preview image, so it handles taps on the
		 * video itself while badge taps stay in this adapter.
		 */
		private View.OnClickListener activityListener;
		private List<VideoUploadDirItemsActivity.VideoBean> list;
	    private GridView mGridView;
	    protected LayoutInflater mInflater;
	    
	    private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高的对象
	    //用来存储图片的选中情况
	    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	    /**
	     * A null selectedMap keeps the fresh empty LinkedHashMap; otherwise the caller's map
	     * object is used directly, so ticks made here are visible to the caller and its iteration
	     * order drives getSelectItems and getSelectItemIndex.
	     */
	    public BillboardVideoChildAdapter(Context c, View.OnClickListener activityListener, List<VideoUploadDirItemsActivity.VideoBean> list, GridView mGridView, HashMap<Integer, Boolean> selectedMap) {
	    	this.context = c;
	        this.activityListener = activityListener;
	    	this.list = list;
	    	this.mGridView = mGridView;
	        mInflater = LayoutInflater.from(c);  
	        if (selectedMap != null) {
	    		this.mSelectMap = selectedMap;
	    	}
	    }

	    public int getCount() {
	        return list.size();
	    }

	    public Object getItem(int position) {
	        return list.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder viewHolder = null;
	        final VideoUploadDirItemsActivity.VideoBean videoBean = list.get(position);
	        String path = videoBean.getPath();

	        // Inflate only when no recycled view is given, caching the four child views in a
	        // ViewHolder stored as the row's tag.
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.grid_child_video_item, null);
	            viewHolder = new ViewHolder();
	            viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_video);
	            viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
	            viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
	            viewHolder.tipTextView = (TextView) convertView.findViewById(R.id.tipText);
	            //通过自定义ImageView的onMeasure回调记录图片的宽和高
	            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
	                public void onMeasureSize(int width, int height) {
	                    mPoint.set(width, height);
	                }
	            });
	            convertView.setTag(viewHolder);
	        } else {
	        	viewHolder = (ViewHolder) convertView.getTag();
	        }
	        
	        final ViewHolder viewHolder_ = viewHolder;
	        // The tag is the bean itself, so the activity listener, which receives this view on
	        // click, can read the item from it.
	        viewHolder.mImageView.setTag(videoBean);
	        // Boolean.TRUE.equals treats a missing entry as unpicked; badges are reset on every
	        // bind because recycled cells keep the previous item's state.
	        boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
	        viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
	        viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
	        viewHolder.pickedBtnView.setText(picked ? "✓" : "");
	        // Listeners are replaced on each bind so they capture this call's position and holder.
	        viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//当前已选上传视频和已选视频达到最大数
					if (AppConst.billboardEditState.getVideos().size() + getSelectItems().size() >= BillboardEditState.MAX_VIDEO_COUNT) {
						// Refused when videos already attached to the post plus those ticked here
						// reach MAX_VIDEO_COUNT; e.g. with a limit of 1 and one video attached, no
						// tick is accepted and nothing changes.
						Toast.makeText(context, "最多只能上传1个视频", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The pick is stored before changeSelectItems runs so the label count includes
					// it.
					mSelectMap.put(position, true);
					viewHolder_.unpickedBtnView.setVisibility(View.GONE);
					viewHolder_.pickedBtnView.setVisibility(View.VISIBLE);
					viewHolder_.pickedBtnView.setText("✓");
					changeSelectItems();
				}
			});
	        viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewHolder_.unpickedBtnView.setVisibility(View.VISIBLE);
					viewHolder_.pickedBtnView.setText("");
					viewHolder_.pickedBtnView.setVisibility(View.GONE);
					// The entry is removed rather than set to false, so it no longer counts toward
					// the limit or the label.
					mSelectMap.remove(position);
					changeSelectItems();
				}
			});
	        viewHolder.mImageView.setOnClickListener(activityListener);

	        // Each bind starts a Glide load for the current path into this image view, replacing
	        // what a recycled cell showed before.
	        Glide.with(context).load(path).into(viewHolder.mImageView);
	        // Duration comes from the bean and is formatted by Utils.getTimeText.
	        viewHolder.tipTextView.setText(Utils.getTimeText(videoBean.getDuration()));

	        return convertView;
	    }
	    
	    private int getVideoDuration(String path) {
	    	MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	    	mmr.setDataSource(path);
	    	String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 播放时长单位为毫秒
	    	int time = Integer.parseInt(duration);
	    	return time;
		}

	    private Bitmap createVideoThumbnail(String path) {
	        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
	    }

	    public static class ViewHolder {
	    	public TextView unpickedBtnView;
	        public MyImageView mImageView;
	        public TextView pickedBtnView;
	        public TextView tipTextView;
	    }
	    
	    private void addAnimation(View view) {
	    	float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
					1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(view, "scaleX", vaules),
					ObjectAnimator.ofFloat(view, "scaleY", vaules)
					);
			set.setDuration(150);
			set.start();
		}
	    
	    /**
	     * 获取选中的Item的positon
	     * @return
	     */
	    public List<Integer> getSelectItems(){
	        // Walks the map in iteration order and keeps keys whose value is true; with the
	        // default LinkedHashMap that is tick order, e.g. ticking 4 then 1 gives [4, 1].
	        List<Integer> list = new ArrayList<Integer>();
	        for(Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator(); it.hasNext();){
	            Map.Entry<Integer, Boolean> entry = it.next();
	            if(entry.getValue())
	                list.add(entry.getKey());
	        }
	        return list;
	    }
	    
	    /**
	     * 获取指定position在选中项中的序号
	     * @return
	     */
	    public Integer getSelectItemIndex(int position){
	    	// Counts entries up to and including the one keyed by position, so after ticking 4
	    	// then 1, position 1 returns 1; an empty map returns -1.
	    	Integer index = -1;
	        for(Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator(); it.hasNext();){
	            index++;
	        	Map.Entry<Integer, Boolean> entry = it.next();
	            if (entry.getKey() == position) {
	            	break;
	            }
	        }
	        return index;
	    }

	    /**
	     * Casts context to VideoUploadDirItemsActivity, so this throws if the adapter was built
	     * with another context.
	     */
	    public void changeSelectItems() {
			//上传视频
			TextView videoTip = (TextView) ((VideoUploadDirItemsActivity)context).findViewById(R.id.videoTip);
			// Label reads attached plus ticked over the limit; e.g. 0 attached and 1 ticked with a
			// limit of 1 shows 1/1.
			videoTip.setText(AppConst.billboardEditState.getVideos().size() + getSelectItems().size() + "/" + BillboardEditState.MAX_VIDEO_COUNT);
		}
	}
