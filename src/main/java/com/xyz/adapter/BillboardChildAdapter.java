/*
 * Backs a GridView of local image paths in which the user ticks photos to add to a billboard post.
 * getView binds each cell and shows either the unpicked or the picked badge, based on mSelectMap,
 * which maps a grid position to true. Tapping a badge adds or removes that position, then
 * changeSelectItems refreshes the count label in the hosting activity, so the context must be a
 * PhotoUploadDirPhotosActivity. Thumbnails come from NativeImageLoader at the size last reported
 * by a cell's onMeasure, and a placeholder stays until an asynchronous load finds the cell by its
 * path tag.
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
import com.xyz.app.constant.AppConst;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;
import com.xyz.together.billboard.PhotoUploadDirPhotosActivity;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillboardChildAdapter extends BaseAdapter {
		private Context context = null;
		private BaseAdapter thisAdapter =this;
		private List<String> list;
	    private GridView mGridView;
	    protected LayoutInflater mInflater;
	    
	    /**
	     * One size shared by every cell: each measure callback overwrites it, and until the first
	     * callback it is 0x0, so the earliest loads are requested with that size.
	     */
	    private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高的对象
	    //用来存储图片的选中情况
	    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	    /**
	     * A null selectedMap keeps the fresh empty LinkedHashMap; otherwise the caller's map
	     * object is used directly, so ticks made here appear in it and its iteration order drives
	     * getSelectItems and getSelectItemIndex.
	     */
	    public BillboardChildAdapter(Context c, List<String> list, GridView mGridView, HashMap<Integer, Boolean> selectedMap) {
	    	this.context = c;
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
	        final String path = list.get(position);

	        // Inflate only when there is no recycled view, and cache the three child views in a
	        // ViewHolder stored as the row's tag so later binds skip findViewById.
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.grid_child_item, null);
	            viewHolder = new ViewHolder();
	            viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
	            viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
	        	viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
	            //通过自定义ImageView的onMeasure回调记录图片的宽和高
	            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
	                // Every cell writes into the same mPoint, so the size passed to the loader is
	                // whichever cell measured last.
	                public void onMeasureSize(int width, int height) {
	                    mPoint.set(width, height);
	                }
	            });
	            convertView.setTag(viewHolder);
	        } else {
	        	viewHolder = (ViewHolder) convertView.getTag();
	        	viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);//防止ImageView的复用
	        }
	        
	        // The path tag lets the async callback below find the cell with findViewWithTag;
	        // rebinding a recycled cell overwrites the tag, so a late load for its old path no
	        // longer matches it.
	        viewHolder.mImageView.setTag(path);
	        final ViewHolder viewHolder_ = viewHolder;
	        // A missing entry counts as unpicked; the badges are set on every bind because a
	        // recycled cell still shows the previous item's state.
	        Boolean picked = mSelectMap.get(position);
	        boolean isPicked = picked != null && picked;
	        viewHolder.unpickedBtnView.setVisibility(isPicked ? View.GONE : View.VISIBLE);
	        viewHolder.pickedBtnView.setVisibility(isPicked ? View.VISIBLE : View.GONE);
	        viewHolder.pickedBtnView.setText(isPicked ? "✓" : "");
	        // Listeners are replaced on each bind so they capture this call's position and holder
	        // rather than the ones from an earlier bind.
	        viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//当前已选上传照片和已选照片达到最大数
					if (AppConst.billboardEditState.getTailPhotos().size() + getSelectItems().size() >= BillboardEditState.MAX_PHOTO_COUNT) {
						// Refused when photos already attached to the post plus those ticked here
						// reach MAX_PHOTO_COUNT; e.g. with a limit of 9, 6 attached and 3 ticked
						// gives 9, so a tenth tick shows this toast and changes nothing.
						Toast.makeText(context, "最多只能上传9张图", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The pick is stored before changeSelectItems runs, so the label count
					// includes it.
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
					// The entry is removed rather than set to false, so it drops out of the map's
					// order and out of the label count.
					mSelectMap.remove(position);
					changeSelectItems();
				}
			});

	        //利用NativeImageLoader类加载本地图片
	        Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint, new NativeImageLoader.NativeImageCallBack() {

	            @Override
	            public void onImageLoader(Bitmap bitmap, String path) {
	                // Runs after an asynchronous load; the cell is looked up by path because the
	                // holder captured earlier may since have been rebound to another item.
	                ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
	                if(bitmap != null && mImageView != null){
	                    mImageView.setImageBitmap(bitmap);
	                }
	            }
	        });

	        // A non-null return is an immediate result and is shown at once; on null the
	        // placeholder is shown and the callback fills the image in later.
	        if(bitmap != null){
	        	viewHolder.mImageView.setImageBitmap(bitmap);
	        }else{
	        	viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
	        }

	        return convertView;
	    }

	    public static class ViewHolder {
	    	public TextView unpickedBtnView;
	        public MyImageView mImageView;
	        public TextView pickedBtnView;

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
	        // Walks the map in its iteration order and keeps the keys whose value is true; with
	        // the default LinkedHashMap that is tick order, e.g. ticking 5 then 2 gives [5, 2].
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
	    	// Counts entries up to and including the one keyed by position, so after ticking 5
	    	// then 2, position 2 returns 1; an empty map returns -1.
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
	     * Casts context to PhotoUploadDirPhotosActivity, so this throws if the adapter was built
	     * with any other context.
	     */
	    public void changeSelectItems() {
			//上传图片
			TextView photoTip = (TextView) ((PhotoUploadDirPhotosActivity)context).findViewById(R.id.photoTip);
			// Label reads attached plus ticked over the limit; e.g. 6 attached and 2 ticked with a
			// limit of 9 shows 8/9.
			photoTip.setText(AppConst.billboardEditState.getTailPhotos().size() + getSelectItems().size() + "/" + BillboardEditState.MAX_PHOTO_COUNT);
		}
	}
