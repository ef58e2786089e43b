/*
 * Backs a GridView of local image paths where each cell has a pick toggle, with the number of
 * picked cells capped at MAX_PHOTO_COUNT. getView recycles cells through ViewHolder and restores
 * each cell's picked state from mSelectMap. It wires the unpicked and picked buttons so that each
 * adds or removes the cell's position and then refreshes the photoTip counter in the hosting
 * ActivityBase. Thumbnails come from NativeImageLoader using mPoint, the last measured cell size.
 * A bitmap returned at once is shown directly; otherwise a placeholder stays until the callback
 * finds the cell by its path tag in the grid.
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
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class LogoChildAdapter extends BaseAdapter {

	/**
	 * Selection cap, checked in the unpicked click handler and shown as the denominator of the
	 * photoTip text; with 1, a second pick is refused with a toast until the first one is cleared.
	 */
	private static int MAX_PHOTO_COUNT = 1;
	private Context context = null;
	private List<String> list;
	protected LayoutInflater mInflater;
	/**
	 * Shared by every cell and overwritten on each measure, so every load request uses the most
	 * recently measured size, and (0,0) before any cell has been measured.
	 */
	private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高的对象
	private GridView mGridView;
	/**
	 * Keys are adapter positions, not paths, and values are only ever true; unpicking removes the
	 * key instead of storing false.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();  //记录已选中图片的位置
	public LogoChildAdapter(Context context, List<String> list,GridView mGridView){
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
	}
	 @Override  
	 public int getCount() {
		 // A null list counts as empty.
		 return list == null? 0: list.size();
	 }  
	    
	 @Override  
	 public Object getItem(int position) {  
		 return list.get(position);  
	 }  
	 
	 public static class ViewHolder{
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
	 }
	    
	 @Override  
	 public long getItemId(int position) {  
		 return position;  
	 }  
	 
	 @Override  
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 String path = list.get(position);
		 final ViewHolder holder;
		 if(convertView==null) {  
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
		 }else {
			 holder = (ViewHolder) convertView.getTag();
			 // Resets a recycled cell to the placeholder so it does not keep showing the previous
			 // path's bitmap while the new one loads.
			 holder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		 }
		 // The path tag lets the async callback find this cell with findViewWithTag; once a cell
		 // is retagged for another path, a late callback for the old path finds no view and is
		 // dropped.
		 holder.mImageView.setTag(path);
		final ViewHolder viewHolder = holder;
		 // A position missing from the map yields null, which counts as unpicked.
		 boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
		 holder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		 holder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		 holder.pickedBtnView.setText(picked ? "✓" : "");
		 // Listeners are attached again on every bind so they capture this row's position rather
		 // than the one the recycled view was first built for.
		 holder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 int seltedCnt = getSelectItems().size();
				 // The count is taken before adding; with the cap at 1 and one cell already
				 // picked, 1 >= 1 shows the toast and nothing changes.
				 if (seltedCnt >= MAX_PHOTO_COUNT) {
					Toast.makeText(context, "最多只能上传" + MAX_PHOTO_COUNT + "张图", Toast.LENGTH_SHORT).show();
				 } else {
					 mSelectMap.put(position, true);
					viewHolder.unpickedBtnView.setVisibility(View.GONE);
					viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
					viewHolder.pickedBtnView.setText("✓");
					// changeSelectItems casts context to ActivityBase, so the adapter must be
					// created with such an activity that contains a photoTip view.
					changeSelectItems();
				 }
			 }
		 });
		 holder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setText("");
				viewHolder.pickedBtnView.setVisibility(View.GONE);
				 mSelectMap.remove(position);
				 changeSelectItems();
			 }
		 });
		 
		 /**利用NativeImageLoader类加载本地图片*/
		 Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint, new NativeImageLoader.NativeImageCallBack() {
			 @Override
			 public void onImageLoader(Bitmap bitmap, String path) {
				 ImageView mimageView = (ImageView) mGridView.findViewWithTag(path);
				 if(bitmap != null && mimageView != null){
					 mimageView.setImageBitmap(bitmap);
				 }
			 }
		 });
		 if(bitmap != null){
			 holder.mImageView.setImageBitmap(bitmap);
		 }else{
			 holder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		 }
		 return convertView;
	 }
	 
	 private void addAnimation(View view){
		float [] vaules = new float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f,1.0f, 1.1f, 1.2f, 1.3f,1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(
		ObjectAnimator.ofFloat(view, "scaleX", vaules), 
		ObjectAnimator.ofFloat(view, "scaleY", vaules)
		);
		set.setDuration(150);
		set.start();
	 }

	/**
	 * Returns the picked positions in first-pick order, since the map is a LinkedHashMap; a
	 * position picked again after removal moves to the end.
	 */
	public List<Integer> getSelectItems() {
		List<Integer> list = new ArrayList<Integer>();
		Iterator<Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, Boolean> entry = it.next();
			if(entry.getValue()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	private void changeSelectItems() {
		TextView tv = (TextView)((ActivityBase)context).findViewById(R.id.photoTip);
		// Writes text such as "1/1" after a pick and "0/1" after an unpick.
		tv.setText(getSelectItems().size() + "/" + MAX_PHOTO_COUNT);
	}
}
