/*
 * Shows a JSON array of taste posts as rows, in one of two ways. getView reuses a
 * RowTasteListHolder from recycled rows, and addViews inflates every row into an items list.
 * fillView picks one preview per post. When link_type is set, it uses the first video thumbnail,
 * else the first image, else an icon for the link type. When link_type is empty, it uses
 * video_url, else the first photo, else a placeholder. It then fills in the title, a name that
 * depends on userPage, the like count and the time. delView, appendViews and removeAllViews change
 * proArr only, so getCount and getView follow those changes while items does not.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowTasteListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTasteListAdapter extends ImageLoader {

    protected Context context;
    protected LayoutInflater inflater;
    protected int resource;
    /**
     * May be null, in which case getCount reports 0 rows. appendViews puts into this same array
     * instance, so it also grows the array given to the constructor or to setProArr.
     */
    private JSONArray proArr;

    private View.OnClickListener activityListener;
    private int userPage;

    private List<View> items;

    public JsonTasteListAdapter(Context context, int resource, JSONArray proArr, View.OnClickListener activityListener, int userPage) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        this.proArr = proArr;
        this.activityListener = activityListener;
        this.userPage = userPage;
    }

    public void setProArr(JSONArray proArr) {
        this.proArr = proArr;
    }

    public JSONArray getProArr() {
        return proArr;
    }

    public int getCount() {
        if (proArr != null) {
            return proArr.length();
        }
        return 0;
    }

    public Object getItem(int position) {
        try {
            return proArr.get(position);
        } catch (Exception ex) {
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }


    /**
     * Only a new row is inflated and given a holder; a recycled convertView brings its holder as
     * tag. If reading the id fails, the fill and the click binding are skipped for this position,
     * and the recycled row keeps its earlier content.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        RowTasteListHolder holder = null;
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(resource, null);
            holder = new RowTasteListHolder();
            holder.itemView = (LinearLayout) view.findViewById(R.id.rowTasteItem);
            view.setTag(holder);
        } else {
            holder = (RowTasteListHolder) view.getTag();
        }

        try {
            holder.itemId = proArr.getJSONObject(position).getString("id");
            fillView(proArr.getJSONObject(position), holder.itemView);
            holder.itemView.setOnClickListener(activityListener);
        } catch (Exception e) {
        }

        return view;
    }

    public void fillView(JSONObject itemObj, View itemView) {
        try {
            ImageView postPhotoView = (ImageView) itemView.findViewById(R.id.postPhoto);

            JSONObject bizObj = null;
            if (itemObj.has("biz")) {
                bizObj = itemObj.getJSONObject("biz");
            }

            String bizName = "";
            if (bizObj != null) {
                bizName = bizObj.getString("name");
            }

            // get and getString throw for a missing key, which ends the method in the catch below
            // before any view changes. So a post without add_date_time, link_type, title,
            // item_images or item_videos shows nothing new. A value that is not an array makes the
            // cast throw, and the same catch takes it. biz, item_photos and video_url are optional
            // because of the has checks.
            String addDateTime = itemObj.getString("add_date_time");
            String likeCount = "";

            String linkType = itemObj.getString("link_type");
            String title = itemObj.getString("title");
            JSONArray item_images = (JSONArray) itemObj.get("item_images");
            JSONArray item_videos = (JSONArray) itemObj.get("item_videos");
            JSONArray item_photos = null;
            if (itemObj.has("item_photos")) {
                item_photos = (JSONArray) itemObj.get("item_photos");
            }
            String video_url = "";
            if (itemObj.has("video_url")) {
                video_url = itemObj.getString("video_url");
            }

            itemView.setOnClickListener(activityListener);
            FrameLayout videoItemBox = (FrameLayout) itemView.findViewById(R.id.videoItemBox);
            ImageView videoItemView = (ImageView) itemView.findViewById(R.id.videoItem);
            // Both preview containers are reset first because a recycled row may still show the
            // previous post's video box.
            videoItemBox.setVisibility(View.GONE);
            postPhotoView.setVisibility(View.VISIBLE);
            if (!Utils.isNullOrEmpty(linkType)) {
                // Videos take priority over images, and only the first video entry is used. The
                // box becomes visible only after Glide accepts the load, so a bad entry leaves
                // both the box and the photo hidden.
                if (item_videos != null && item_videos.length() > 0) {
                    postPhotoView.setVisibility(View.GONE);
                    try {
                        JSONObject itemImg = item_videos.getJSONObject(0);
                        String itemImgUrl = itemImg.getString("url");
                        Glide.with(context).load(itemImgUrl).into(videoItemView);
                        videoItemBox.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                    }
                } else if (item_images != null && item_images.length() > 0) {
                    String itemImgUrl = "";
                    JSONObject itemImg = (JSONObject) item_images.get(0);
                    itemImgUrl = itemImg.getString("url");

                    // A URL ending in gif or GIF, for example photo.GIF, goes to the inherited
                    // loadImage; any other ending, including .Gif, goes to Glide.
                    if (itemImgUrl.endsWith("gif") || itemImgUrl.endsWith("GIF")) {
                        try {
                            loadImage(postPhotoView, itemImgUrl);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            Glide.with(context).load(itemImgUrl).into(postPhotoView);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // With no media at all, the icon depends only on link_type: video, audio, or
                    // any other non-empty value.
                    if ("video".equals(linkType)) {
                        postPhotoView.setImageResource(R.drawable.icon_video);
                    } else if ("audio".equals(linkType)) {
                        postPhotoView.setImageResource(R.drawable.icon_audio);
                    } else {
                        postPhotoView.setImageResource(R.drawable.icon_link);
                    }
                }
            } else {//check video_url
                // With no link_type, video_url takes priority over item_photos, and no photo at
                // all gives the no_pic_hor placeholder.
                if (!Utils.isNullOrEmpty(video_url)) {
                    postPhotoView.setVisibility(View.GONE);
                    try {
                        Glide.with(context).load(video_url).into(videoItemView);
                        videoItemBox.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                    }
                } else {
                    videoItemBox.setVisibility(View.GONE);
                    if (item_photos != null && item_photos.length() > 0) {
                        String itemImgUrl = "";
                        JSONObject itemImg = (JSONObject) item_photos.get(0);
                        itemImgUrl = itemImg.getString("url");

                        if (itemImgUrl.endsWith("gif") || itemImgUrl.endsWith("GIF")) {
                            try {
                                loadImage(postPhotoView, itemImgUrl);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                Glide.with(context).load(itemImgUrl).into(postPhotoView);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        postPhotoView.setImageResource(R.drawable.no_pic_hor);
                    }
                    postPhotoView.setVisibility(View.VISIBLE);
                }
            }

            TextView itemTitleView = (TextView) itemView.findViewById(R.id.itemTitle);
            TextView posterNameView = (TextView) itemView.findViewById(R.id.posterName);
            TextView likesView = (TextView) itemView.findViewById(R.id.postLikes);
            TextView postTimeView = (TextView) itemView.findViewById(R.id.postTime);

            ImageView optBtn = (ImageView) itemView.findViewById(R.id.optBtn);
            // The button copies the container's tag. addViews sets that tag to the post's JSON
            // object before calling fillView, so in that path the listener receives the object.
            optBtn.setTag(itemView.getTag());
            optBtn.setOnClickListener(activityListener);

            Utils.toIntValue(itemObj.get("liked"), 0);
            likeCount = itemObj.getString("like_count");

            itemTitleView.setText(title);
            String cat_text = itemObj.getString("cat_text");
            // userPage 1 shows the post's category text. Any other value shows the biz name, which
            // is empty when the post has no biz.
            if (userPage == 1) {
                posterNameView.setText(cat_text);
            } else {
                posterNameView.setText(bizName);
            }

            // like_count is used as text, so a value of 12 shows as 12 followed by the likes
            // string.
            likesView.setText(likeCount + context.getResources().getString(R.string.likes));

            postTimeView.setText(addDateTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds proArr without any entry whose id equals targetTasteId. Entries whose object or id
     * cannot be read are dropped as well, because their put is skipped. Views already in items are
     * not touched.
     */
    public void delView(String targetTasteId) {
        if (proArr == null || proArr.length() == 0) {
            return;
        }
        JSONArray tmpArr = new JSONArray();
        for (int i = 0; i < proArr.length(); i++) {
            try {
                JSONObject itemObj = proArr.getJSONObject(i);
                String tastId = itemObj.getString("id");
                if (!tastId.equals(targetTasteId)) {
                    tmpArr.put(itemObj);
                }
            } catch (Exception ex) {
            }
        }
        proArr = tmpArr;
    }

    public void addViews() {
        addViews(proArr);
    }

    /**
     * Copies each element of newProArr onto the end of proArr, creating proArr when it is null; a
     * null argument changes nothing.
     */
    public void appendViews(JSONArray newProArr) {
        if (newProArr == null) return;
        if (proArr == null) {
            proArr = new JSONArray();
        }

        int newProCount = newProArr.length();
        for (int i = 0; i < newProCount; i++) {
            try {
                Object newProItem = newProArr.get(i);
                proArr.put(newProItem);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Unlike the task-order adapter, a row is added only when inflating and filling both succeed.
     * The container is tagged with its JSON object before the fill so optBtn can copy it. items
     * keeps growing across calls.
     */
    public void addViews(JSONArray proArr) {
        if (proArr != null && proArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            int proCount = proArr.length();
            for (int i = 0; i < proCount; i++) {
                try {
                    View view = inflater.inflate(resource, null);
                    JSONObject itemJsonObj = proArr.getJSONObject(i);
                    LinearLayout itemView = (LinearLayout) view.findViewById(R.id.rowTasteItem);
                    itemView.setTag(itemJsonObj);
                    fillView(itemJsonObj, itemView);
                    items.add(view);
                } catch (Exception ex) {
                }
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Clears only proArr, so getCount drops to 0 while items keeps the views built earlier.
     */
    public void removeAllViews() {
        proArr = null;
    }
}
