/*
 * Turns an array of delimited review strings into inflated user_review_item views through
 * getViews; the adapter's getView returns null. Each record is split into its id, user name, photo
 * path, HTML content, rating and time. The name and content are UTF-8 decoded, the photo is loaded
 * from the site root at a fixed size, and the rating picks a star drawable by name. In profile
 * mode the edit and remove controls get a combined review and linked id tag and the shared click
 * listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

public class UserReviewItemAdapter extends ImageLoader {

	private Context context;

	private View.OnClickListener clickListener;

	private String[] reviewArr;

	/**
	 * When true, the last row loses its background drawable; e.g. with three records only index 2
	 * does.
	 */
	private boolean lastItemNoBorderBottom;

	private boolean profile;

	/**
	 * Passed as both width and height to loadZoomedImage for each reviewer photo.
	 */
	private final int PHOTO_WIDTH = 40;

	public UserReviewItemAdapter(Context context,
			View.OnClickListener clickListener, String[] reviewArr,
			boolean lastItemNoBorderBottom, boolean profile) {
		this.context = context;

		this.clickListener = clickListener;

		this.reviewArr = reviewArr;

		this.lastItemNoBorderBottom = lastItemNoBorderBottom;

		this.profile = profile;
	}

	public int getCount() {
		return reviewArr == null ? 0 : reviewArr.length;
	}

	public Object getItem(int position) {
		// Returns the position itself rather than the record.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Builds one view per review record; each record is a list of fields
	 * joined by LesConst.VALUE_SP.
	 */
	@SuppressWarnings("deprecation")
	public ArrayList<View> getViews() {

		// No records gives null rather than an empty list, so callers must check for null.
		if (reviewArr != null && reviewArr.length > 0) {

			ArrayList<View> viewList = new ArrayList<View>();

			for (int i = 0; i < reviewArr.length; i++) {

				View view = View.inflate(context,
						R.layout.user_review_item, null);

				if (clickListener != null) {
					view.setOnClickListener(clickListener);
				}
				if (lastItemNoBorderBottom) {
					if (i == reviewArr.length - 1) {
						view.setBackgroundDrawable(null);
					}
				}

				ImageView ivRowPhoto = (ImageView) view
						.findViewById(R.id.itemPhoto);

				TextView tvItemName = (TextView) view
						.findViewById(R.id.itemName);

				TextView tvRowDate = (TextView) view
						.findViewById(R.id.reviewTime);

				ImageView isReviewRating = (ImageView) view
						.findViewById(R.id.reviewRating);

				TextView tvreviewText1 = (TextView) view
						.findViewById(R.id.reviewText);

				String str1 = reviewArr[i];

				// String.split treats VALUE_SP as a regular expression; a record needs at least
				// six fields, or ten in profile mode, or an index read throws out of getViews.
				String reviewArr1[] = str1.split(LesConst.VALUE_SP);

				String reviewId = reviewArr1[0];

				view.setTag(reviewId);

				String userName = reviewArr1[1];

				String userPhoto = reviewArr1[2];

				if (LesConst.BLANK_USER_SMALL.equals(userPhoto)) {
					loadZoomedImage(ivRowPhoto, LesConst.WEBSITE_ROOT
							+ userPhoto, PHOTO_WIDTH, PHOTO_WIDTH);
				} else {
					loadZoomedImage(ivRowPhoto, LesConst.WEBSITE_ROOT
							+ userPhoto, PHOTO_WIDTH, PHOTO_WIDTH);
				}
				tvItemName.setText(Utils.decodeUTF8(userName));

				String rating = reviewArr1[4];

				String imgName = Utils.parseBigStarImg(
						Utils.toDoubleValue(rating), 1);

				// reviewRating
				int resId = context.getResources().getIdentifier(imgName,
						"drawable", "com.xyz.together");
				// getIdentifier returns 0 when no drawable of that name exists, which leaves the
				// layout's default rating image.
				if (resId > 0) {
					isReviewRating.setImageDrawable(context.getResources()
							.getDrawable(resId));
				}

				String reviewContent = reviewArr1[3];

				// reviewText
				tvreviewText1.setText(Html.fromHtml(Utils
						.decodeUTF8(reviewContent), null, new AppTagHandler()));

				String reviewTime = reviewArr1[5];

				tvRowDate.setText(reviewTime);

				if (profile) {

					String linkedId = reviewArr1[9];

					// Joining reviewId and linkedId with OBJECT_SP lets the listener get both ids
					// from the edit or remove control; only the remove control is made visible
					// here.
					String bothId = reviewId + LesConst.OBJECT_SP + linkedId;

					TextView ivEditReview = (TextView) view
							.findViewById(R.id.editReviewItem);

					ivEditReview.setTag(bothId);

					ivEditReview.setOnClickListener(clickListener);

					TextView ivRemoveReview = (TextView) view
							.findViewById(R.id.removeReviewItem);
					ivRemoveReview.setVisibility(View.VISIBLE);
					ivRemoveReview.setTag(bothId);
					ivRemoveReview.setOnClickListener(clickListener);
				}

				viewList.add(view);
			}

			return viewList;
		}

		return null;
	}
}
