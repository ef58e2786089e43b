/*
 * Builds one gallery card per encoded item string and returns all the cards from getViews. Each
 * entry is split on LesConst.VALUE_SP. Index 0 is the item id, 1 the title, 4 the creation time,
 * 11 to 13 the poster id, name and photo, 14 the image list and 15 the likers. The item id is
 * tagged on the card, social section, title and skip/like/liked icons, and the poster id on the
 * poster photo and name. The activity listener can then act on any tap by reading the tag. The
 * likers field is checked against the current user to pick which of the like and liked icons is
 * shown.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.utils.ZoomableSlideImageView;

import java.util.ArrayList;
import java.util.List;

public class ProductGalleryListItemAdapter extends ImageLoader {
	private String[] resultArr;
	private Context context;
	private OnClickListener activityListener;
	/**
	 * Passed as both width and height when loading the poster photo, so the thumbnail is a square.
	 */
	private final int PHOTO_WIDTH_THUMB = 40;

	public ProductGalleryListItemAdapter(Context context,
			OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	public int getCount() {
		int count = 0;
		if (resultArr != null)
			count = resultArr.length;
		return count;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Returns null rather than an empty list when there are no items. Each entry needs at least
	 * sixteen fields, since index 15 is read.
	 */
	public ArrayList<View> getViews() {
		View view = null;
		ArrayList<View> viewsList = null;
		if (resultArr != null && resultArr.length > 0) {
			viewsList = new ArrayList<View>();
			for (int p = 0; p < resultArr.length; p++) {
				view = View.inflate(context, R.layout.item_gallery, null);
				LinearLayout socialSection = (LinearLayout) view
						.findViewById(R.id.socialSection);
				socialSection.setOnClickListener(activityListener);
				TextView ititle = (TextView) view.findViewById(R.id.ititle);
				ImageView posterPhoto = (ImageView) view
						.findViewById(R.id.posterPhoto);
				posterPhoto.setOnClickListener(activityListener);
				TextView posterName = (TextView) view
						.findViewById(R.id.posterName);
				posterName.setOnClickListener(activityListener);
				TextView postTime = (TextView) view.findViewById(R.id.postTime);
				ImageView skipItem = (ImageView) view.findViewById(R.id.skipItem);
				skipItem.setOnClickListener(activityListener);
				ImageView likeItem = (ImageView) view.findViewById(R.id.likeItem);
				likeItem.setOnClickListener(activityListener);
				ImageView likedItem = (ImageView) view.findViewById(R.id.likedItem);
				likedItem.setOnClickListener(activityListener);
				String[] itemArr = resultArr[p].split(LesConst.VALUE_SP);
				// bind data.
				String itemId = itemArr[0];
				view.setTag(itemId);
				socialSection.setTag(itemId);
				likeItem.setTag(itemId);
				likedItem.setTag(itemId);
				skipItem.setTag(itemId);
				String ititleText = Utils.decodeUTF8(itemArr[1]).trim();
				ititle.setText(ititleText);
				ititle.setTag(itemId);
				// poster info.
				String posterId = itemArr[11];
				String pname = Utils.decodeUTF8(itemArr[12]);
				posterName.setText(pname);
				posterName.setTag(posterId);
				String posterPhotoSm = itemArr[13];
				// The poster photo path is relative, so it is prefixed with WEBSITE_ROOT before
				// loading.
				loadZoomedImage(posterPhoto, LesConst.WEBSITE_ROOT
						+ posterPhotoSm, PHOTO_WIDTH_THUMB, PHOTO_WIDTH_THUMB);
				posterPhoto.setTag(posterId);
				String createTime = itemArr[4];
				postTime.setText(createTime);
				String imgList = itemArr[14];
				imgList = Utils.decodeUTF8(imgList).trim();
				// The decoded image list is passed through filterOutImgList and then
				// filterOutSitePhoto. Only the first remaining image is shown in bigPic, with its
				// full URL also kept as the tag. If no image remains, bigPic is left as inflated.
				List<String> imgs = Utils.filterOutImgList(imgList);
				imgs = Utils.filterOutSitePhoto(imgs);
				ZoomableSlideImageView bigPic = (ZoomableSlideImageView) view.findViewById(R.id.bigPic);
				if (imgs != null && imgs.size() > 0) {
					String photo1 = LesConst.WEBSITE_ROOT + imgs.get(0);
					bigPic.setTag(photo1);
					parseGalleryPhotoInfo(context, bigPic, photo1);
				}
				// Likers are split on OBJECT_SP into records, and each record is split on VALUE_SP
				// with the user id first. For example, records for users 7 and 12 with current
				// user 12 set liked to true. The loop does not stop early, so repeated ids change
				// nothing.
				boolean liked = false;
				String likerStr = itemArr[15];
				likerStr = Utils.decodeUTF8(likerStr).trim();
				if (!Utils.isNullOrEmpty(likerStr)) {
					String[] likers = likerStr.split(LesConst.OBJECT_SP);
					for (int j = 0; j < likers.length; j++) {
						String[] uRec = likers[j].split(LesConst.VALUE_SP);
						if (Utils.toLongValue(uRec[0]) == AppConst.userState
								.getUserId()) {
							liked = true;
						}
					}
				}
				// Both icons are always set, so exactly one of like and liked is visible whatever
				// the layout default is.
				if (liked) {
					likeItem
							.setVisibility(View.GONE);
					likedItem
							.setVisibility(View.VISIBLE);
				} else {
					likeItem.setVisibility(View.VISIBLE);
					likedItem
							.setVisibility(View.GONE);
				}
				viewsList.add(view);
			}
		}
		return viewsList;
	}
}
