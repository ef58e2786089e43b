/*
 * Turns an array of delimited review records into ready-made review row views, one per record, for
 * the caller to add to a container itself. Each record is split on LesConst.VALUE_SP into nine
 * positional fields. These fill a biz_review_item layout: reviewer photo, name, friend count and
 * review count, a star rating image, the review time, and the review text rendered as HTML.
 * getCount reports the number of records.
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

public class BizReviewItemAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Raw review records. Each must split into at least nine fields, or indexing attrArr throws,
     * and nothing in getViews catches that.
     */
    private String[] reviewArr;
    /**
     * Used as both width and height when loading the reviewer photo, giving a square image.
     */
    private final int PHOTO_WIDTH = 40;

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public BizReviewItemAdapter(Context c, View.OnClickListener cl, String[] reviewArr) {
        context = c;
        clickListener = cl;
        this.reviewArr = reviewArr;
    }

    @Override
    public int getCount() {
        if (reviewArr != null) {
            return reviewArr.length ;
        }
        return 0;
    }

    public ArrayList<View> getViews() {
        // Stays null when reviewArr is null or empty, so callers must null-check the result rather
        // than expect an empty list.
        ArrayList<View> result = null;
        if (reviewArr != null && reviewArr.length > 0) {
            result = new ArrayList<View>();
            for(int index = 0; index < reviewArr.length; index++) {
                View layoutView = View.inflate(context, R.layout.biz_review_item, null);
                if (clickListener != null) {
                    // Every row shares the one listener; the review id set as the row tag below is
                    // what tells rows apart.
                    layoutView.setOnClickListener(clickListener);
                }
                ImageView profilePhoto = (ImageView) layoutView.findViewById(R.id.reviewerPhoto);
                TextView reviewerName = (TextView) layoutView.findViewById(R.id.reviewerName);
                TextView reviewTime = (TextView) layoutView.findViewById(R.id.reviewTime);
                TextView reviewerFriends = (TextView) layoutView.findViewById(R.id.reviewerFriends);
                TextView reviewerReviewCount = (TextView) layoutView.findViewById(R.id.reviewerReviewCount);
                ImageView rating = (ImageView) layoutView.findViewById(R.id.reviewRating);
                TextView reviewText = (TextView) layoutView.findViewById(R.id.reviewText);

                String rowRecord = reviewArr[index];
                // String.split treats VALUE_SP as a regular expression and drops trailing empty
                // fields, so a record ending in empty values yields fewer entries.
                String[] attrArr = rowRecord.split(LesConst.VALUE_SP);
                //0 review id, 1 review text, 2 rating, 3 review time
                //4 reviewer id, 5 reviewer name, 6 reviewer photo
                //7 reviewer friends
                //8 reviewer review count
                String reviewId = attrArr[0];
                layoutView.setTag(reviewId);
                String reviewTextVal = Utils.decodeUTF8(attrArr[1]);
                double ratingVal = Utils.toDoubleValue(attrArr[2]);
                String reviewTimeVal = attrArr[3];
                String reviewerId = attrArr[4];
                String reviewerNameVal = Utils.decodeUTF8(attrArr[5]);
                // The stored photo value is appended to the site root to form the address that
                // loadZoomedImage fetches.
                String reviewerPhoto = LesConst.WEBSITE_ROOT + attrArr[6];
                String reviewerFriendsVal = attrArr[7];
                String reviewerReviewCountVal = attrArr[8];

                loadZoomedImage(profilePhoto, reviewerPhoto, PHOTO_WIDTH, PHOTO_WIDTH);
                // The photo and name views carry the reviewer id, while the row itself carries the
                // review id.
                profilePhoto.setTag(reviewerId);
                reviewerName.setText(reviewerNameVal);
                reviewerName.setTag(reviewerId);
                reviewerFriends.setText(reviewerFriendsVal);
                reviewerReviewCount.setText(reviewerReviewCountVal);

                //Star
                int starImgInt = 0;
                // The rating is mapped to a drawable name and looked up at runtime in the app
                // package. getIdentifier returns 0 when no drawable has that name, and then the
                // rating image is left as the layout defines it.
                String starImg = Utils.parseBigStarImg(ratingVal, 1);
                starImgInt = context.getResources().getIdentifier(starImg, "drawable", "com.xyz.together");
                if (starImgInt > 0) rating.setImageDrawable(context.getResources().getDrawable(starImgInt));

                reviewTime.setText(reviewTimeVal);

                // The text is decoded first and then parsed as HTML; AppTagHandler receives the
                // tags that Html does not handle itself.
                reviewText.setText(Html.fromHtml(reviewTextVal, null, new AppTagHandler()));
                result.add(layoutView);
            }
        }
        return result;
    }
}
