/*
 * Builds one user_review_item view per delimited review string through getViews, using the same
 * field order of id, name, photo path, HTML content, rating and time; getView returns null. Each
 * record is handled in its own try block, and the view is added to the list only as the last step.
 * A record that fails therefore leaves no half-filled view in the result. In profile mode the edit
 * and remove controls are tagged with the plain review id and share the click listener.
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

public class UserReviewsAdapter extends ImageLoader {

	private Context context;

	private View.OnClickListener clickListener;

	private String[] reviewArr;

	private boolean profile;

	public UserReviewsAdapter(Context context,
			android.view.View.OnClickListener clickListener,
			String[] reviewArr, boolean profile) {
		this.context = context;

		this.clickListener = clickListener;

		this.reviewArr = reviewArr;

		this.profile = profile;
	}

	public int getCount() {
		return reviewArr == null ? 0 : reviewArr.length;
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
	 * Builds one view per review record; a record that fails to parse is
	 * skipped.
	 */
	@SuppressWarnings("deprecation")
	public ArrayList<View> getViews() {

		// No records gives null rather than an empty list, so callers must check for null.
		if (reviewArr != null && reviewArr.length > 0) {

			ArrayList<View> viewList = new ArrayList<View>();

			for (int i = 0; i < reviewArr.length; i++) {

				try {
					View view = View.inflate(context,
							R.layout.user_review_item, null);

					if (clickListener != null) {
						view.setOnClickListener(clickListener);
					}

					ImageView ivRowPhoto = (ImageView) view
							.findViewById(R.id.itemPhoto);

					TextView tvItemName = (TextView) view
							.findViewById(R.id.itemName);

					TextView tvRowDate = (TextView) view
							.findViewById(R.id.reviewTime);

					ImageView isReviewRating = (ImageView) view
							.findViewById(R.id.reviewRating);

					TextView tvreviewText = (TextView) view
							.findViewById(R.id.reviewText);

					String str1 = reviewArr[i];

					// String.split treats VALUE_SP as a regular expression; a record with fewer
					// than six fields throws here and is skipped.
					String reviewArr1[] = str1.split(LesConst.VALUE_SP);

					String reviewId = reviewArr1[0];

					view.setTag(reviewId);

					String userName = reviewArr1[1];

					tvItemName.setText(Utils.decodeUTF8(userName));

					String userPhoto = reviewArr1[2];

					// The stored path is relative, so the site root is prefixed before it goes to
					// loadImage, which gets no size arguments.
					userPhoto = LesConst.WEBSITE_ROOT + userPhoto;

					loadImage(ivRowPhoto, userPhoto);

					String reviewContent = reviewArr1[3];

					tvreviewText.setText(Html.fromHtml(Utils
							.decodeUTF8(reviewContent), null, new AppTagHandler()));

					String rating = reviewArr1[4];

					String imgName = Utils.parseBigStarImg(
							Utils.toDoubleValue(rating), 1);

					int resId3 = context.getResources().getIdentifier(imgName,
							"drawable", "com.xyz.together");
					// getIdentifier returns 0 for an unknown drawable name, so the layout's
					// default rating image stays.
					if (resId3 > 0) {
						isReviewRating.setImageDrawable(context.getResources()
								.getDrawable(resId3));
					}

					String reviewTime = reviewArr1[5];

					tvRowDate.setText(reviewTime);

					if (profile) {

						TextView ivEditReview = (TextView) view
								.findViewById(R.id.editReviewItem);

						// Unlike the other review adapter, the edit and remove controls carry only
						// the review id, with no linked id.
						ivEditReview.setTag(reviewId);

						ivEditReview.setOnClickListener(clickListener);

						TextView ivRemoveReview = (TextView) view
								.findViewById(R.id.removeReviewItem);
						ivRemoveReview.setTag(reviewId);
						ivRemoveReview.setVisibility(View.VISIBLE);
						ivRemoveReview.setOnClickListener(clickListener);
					}

					viewList.add(view);

				} catch (Exception ex) {
					// The stack trace is printed and the loop moves on to the next record.
					ex.printStackTrace();
				}
			}

			return viewList;
		}

		return null;
	}
}
