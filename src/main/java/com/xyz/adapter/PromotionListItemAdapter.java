/*
 * Builds promotion cards from a JSON array of result objects. getView returns null and getItem
 * returns the position itself, so cards come only from getViews. Each card shows either its video
 * URL through Glide or its first photo, along with its title and price. It carries the object's id
 * as its tag for the shared click listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionListItemAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    /**
     * May be null; getCount then returns 0 and getViews returns null.
     */
    private JSONArray resultArr;

    public PromotionListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultJson) {
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultJson;
    }

    @Override
    public int getCount() {
        if (this.resultArr != null) {
            return this.resultArr.length();
        }
        return 0;
    }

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

    /**
     * 获取所有条目的View
     *
     * @return resultArr为空时返回null
     */
    public ArrayList<View> getViews() {
        if (resultArr == null || resultArr.length() <= 0) {
            return null;
        }
        ArrayList<View> views = new ArrayList<View>();

        for (int i = 0; i < resultArr.length(); i++) {
            try {
                JSONObject obj = resultArr.getJSONObject(i);
                // The getString calls, the get of "photos" and its cast all throw when a key is
                // missing or has the wrong type; the catch below then skips that object entirely.
                String objectId = obj.getString("id");

                JSONArray photos = (JSONArray) obj.get("photos");

                String title = obj.getString("title");
                String price = obj.getString("price");

                // Trimmed so a whitespace-only URL counts as empty and the card falls back to the
                // first photo.
                String video_url = obj.getString("video_url").trim();

                View promotionFeedView = View.inflate(context, R.layout.promotion_item, null);
                ImageView proImageView = (ImageView) promotionFeedView.findViewById(R.id.postPhoto);
                if (!Utils.isNullOrEmpty(video_url)) {
                    FrameLayout videoBox = (FrameLayout) promotionFeedView.findViewById(R.id.videoItemBox);
                    ImageView videoView = (ImageView) promotionFeedView.findViewById(R.id.videoItem);
                    proImageView.setVisibility(View.GONE);

                    try {
                        Glide.with(this.context)
                                .load(video_url)
                                .into(videoView);
                        // The video box is shown only after the Glide call returns without
                        // throwing.
                        videoBox.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {

                    }
                } else {
                    // With no photos the image view keeps whatever the layout defines.
                    if (photos != null && photos.length() != 0) {
                        try {
                            JSONObject enterOption = (JSONObject) photos.get(0);
                            String photoUrl = enterOption.getString("url");
                            // URLs ending in "gif" or "GIF" go to the inherited loadImage instead
                            // of Glide; a mixed-case ending such as "Gif" takes the Glide path.
                            if(photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")){
                                loadImage(proImageView, photoUrl);
                            }else{
                                Glide.with(this.context)
                                        .load(photoUrl)
                                        .into(proImageView);
                            }

                        } catch (Exception ex) {

                        }
                    }
                }

                promotionFeedView.setTag(objectId);
                promotionFeedView.setOnClickListener(this.activityListener);

                TextView itemTitle = (TextView) promotionFeedView.findViewById(R.id.itemTitle);
                itemTitle.setText(title);

                TextView itemPrice = (TextView) promotionFeedView.findViewById(R.id.itemPrice);
                // An empty price leaves the view as the layout defines it; a price of "99" shows
                // the money_rmb string followed by "99".
                if (!Utils.isNullOrEmpty(price)) {
                    itemPrice.setText(context.getResources().getString(R.string.money_rmb) + price);
                    itemPrice.setVisibility(View.VISIBLE);
                }

                views.add(promotionFeedView);
            } catch (Exception e) {
                // A failed object is logged and left out, so the result can be shorter than
                // resultArr.
                e.printStackTrace();
            }
        }
        return views;
    }

}
