/*
 * getView binds each grid cell to one MyVideoBean: its thumbnail through Glide, its length through
 * Utils.getTimeText, and a pick toggle made of two TextViews. Picks live in mSelectMap keyed by
 * list position; each tap updates that map, swaps which button shows, and calls changeSelectItems
 * to rewrite the videoTip counter on the hosting screen. The context must be a
 * VideoUploadDirItemsActivity, or the cast in changeSelectItems throws on the first tap.
 */
package com.xyz.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.product.VideoUploadDirItemsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频选择adapter for a product or task: the grid of local videos, each with its length. A tap on
 * a video goes to the activity's listener with the MyVideoBean as the view's tag; the pick buttons
 * count against ProductEditState.MAX_VIDEO_COUNT together with the product's videos.
 */
public class CommunityVideoChildAdapter extends BaseAdapter {
	private Context context = null;
	private List<MyVideoBean> list;
	private View.OnClickListener activityListener;
	protected LayoutInflater mInflater;
	/**
	 * Keys are list positions, kept in the order they were picked.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	/**
	 * @param hmSelect when given, the picks are kept in this map, so they outlive the adapter
	 */
	public CommunityVideoChildAdapter(Context context, View.OnClickListener listener, List<MyVideoBean> list,
			GridView gridView, HashMap<Integer, Boolean> hmSelect) {
		this.context = context;
		activityListener = listener;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		if (hmSelect != null) {
			// The caller's map is used itself, not copied, so picks made here show in it and the
			// other way round.
			mSelectMap = hmSelect;
		}
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, matching the position keys of mSelectMap.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyVideoBean curVideoBean = list.get(position);
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_video_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_video);
			viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
			viewHolder.tipTextView = (TextView) convertView.findViewById(R.id.tipText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The bean rides on the thumbnail's tag so activityListener can tell which video was
		// tapped; Glide stores its request under its own tag id, so this tag stays intact.
		viewHolder.mImageView.setTag(curVideoBean);
		// A missing key gives null, which this test reads as unpicked; recycled cells are reset
		// from the map on every bind, or an old video's pick state would show on a new one.
		boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
		viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		viewHolder.pickedBtnView.setText(picked ? "✓" : "");

		// Listeners are set again on every bind because each one captures this position and
		// holder.
		viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The product's videos count toward the limit with those picked here.
				if ((AppConst.proEditState.getVideos().size() + getSelectItems().size()) >= ProductEditState.MAX_VIDEO_COUNT) {
					Toast.makeText(context, "最多只能上传" + ProductEditState.MAX_VIDEO_COUNT + "个视频", Toast.LENGTH_SHORT).show();
					return;
				}
				// Reached only below the limit: if MAX_VIDEO_COUNT were 3 and the product held 2
				// videos, the first pick passes (2+0<3) and the next is refused (2+1>=3).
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
				// The key is removed rather than set to false, so a later pick of the same
				// position lands at the end of the default LinkedHashMap's order.
				mSelectMap.remove(position);
				changeSelectItems();
			}
		});
		viewHolder.mImageView.setOnClickListener(activityListener);
		Glide.with(context).load(curVideoBean.getPath()).into(viewHolder.mImageView);
		viewHolder.tipTextView.setText(Utils.getTimeText(curVideoBean.getDuration()));

		return convertView;
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
		public TextView tipTextView;
	}

	/**
	 * 得到已经选中的项
	 */
	public List<Integer> getSelectItems() {
		List<Integer> list = new ArrayList<Integer>();
		for (Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Boolean> entry = it.next();
			// Entries holding false are skipped because a map given by the caller may contain
			// them; this adapter only stores true.
			if (entry.getValue()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	private void changeSelectItems() {
		// The picker screen's videoTip shows picked over maximum, such as "1/1".
		TextView videoTipTextView = (TextView) ((VideoUploadDirItemsActivity) context).findViewById(R.id.videoTip);
		// With one product video and two picks, the text shows 3, a slash and the maximum.
		videoTipTextView.setText((AppConst.proEditState.getVideos().size() + getSelectItems().size()) + "/" + ProductEditState.MAX_VIDEO_COUNT);
	}
}
