package com.xyz.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.together.R;

import java.util.List;

/**
 * Grid of the video folders on the device: each cell shows a frame of the folder's first video,
 * with the folder name and its video count under it. The pick buttons of the cell layout are
 * hidden, since a folder is opened, not picked.
 */
public class GroupVideoAdapter extends BaseAdapter {
	private Context context;
	private List<VideoBean> list;
	protected LayoutInflater mInflater;

	/**
	 * @param context   上下文
	 * @param list      文件夹列表, null when no video was found
	 * @param mGridView the grid that shows the folders
	 */
	public GroupVideoAdapter(Context context, List<VideoBean> list, GridView mGridView) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as no folders, so the grid shows empty instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// The grid only asks for positions below getCount, so the list is not null here.
		VideoBean mVideoBean = list.get(position);
		String path = mVideoBean.getTopVideoPath();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_video_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_video);
			viewHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.tipText);
			// Hidden once at inflate; a recycled cell keeps them hidden, since this adapter never
			// shows them.
			convertView.findViewById(R.id.unpickedBtn).setVisibility(View.GONE);
			convertView.findViewById(R.id.pickedBtn).setVisibility(View.GONE);
			// The holder rides on the view, so a recycled cell skips the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// For example "Camera (3)".
		viewHolder.mTextViewTitle.setText(mVideoBean.getFolderName() + " (" + mVideoBean.getVideoCounts() + ")");
		// Glide draws a frame of the local video file.
		Glide.with(context).load(path).into(viewHolder.mImageView);
		return convertView;
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView mTextViewTitle;
	}
}
