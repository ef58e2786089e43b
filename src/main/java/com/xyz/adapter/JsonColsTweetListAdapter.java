/*
 * Lays out a JSON array of posts as rows of two cards, each card showing a photo or video preview,
 * a title, the poster's avatar and name, and a like count. Rows come from one of two paths.
 * getView recycles a convertView and fills it on demand. addViews inflates every row up front into
 * the items list that getItems hands out and that delView and removeAllViews trim. Both paths fill
 * one column at a time through fillView, and every clickable child gets the same activity
 * listener, with an item or poster id in its tag.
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
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 推文好物Adapter
 */
public class JsonColsTweetListAdapter extends ImageLoader {

    protected LayoutInflater inflater;

    /**
     * Flat list of post objects. The constructor swaps a null argument for an empty array, but
     * setItemArr can still store null.
     */
    private JSONArray itemArr;
    protected int resource;
    protected Context context;
    /**
     * Shared by every clickable child, and each child puts an id in its tag so one listener can
     * serve them all.
     */
    private View.OnClickListener activityListener;
    // 存放列表项视图的List
    private List<View> items;

    @Override
    public int getCount() {
        // Counts rows, not items, and an odd item count gets one extra row for the last card. For
        // example, 5 items give 5 / 2 + 1 = 3 rows, while 4 items give 2.
        int arrCount = 0;
        if (itemArr != null) {
            int size = itemArr.length();
            // 每行显示两列
            arrCount = size % 2 > 0 ? size
                    / 2 + 1
                    : size / 2;
        }
        return arrCount;
    }

    @Override
    public Object getItem(int position) {
        // Indexes the flat item array, not a row. It returns null when the array is null or the
        // index is out of range, because the exception is swallowed.
        Object returnObj = null;
        try {
            returnObj = itemArr.get(position);
        } catch (Exception e) {
        }
        return returnObj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // 如果rowView为null
        if (rowView == null) {
            // Inflated without a parent. The holder caches both column layouts so that later
            // recycles skip the findViewById lookups.
            rowView = inflater.inflate(resource, null);
            ColsProductItemListHolder holder = new ColsProductItemListHolder();
            holder.colItem0View = (LinearLayout) rowView
                    .findViewById(R.id.colItem0);
            holder.colItem1View = (LinearLayout) rowView
                    .findViewById(R.id.colItem1);
            rowView.setTag(holder);
        }

        // A row position maps to the item pair starting at position * 2, and rows is how many
        // cards remain, capped at two. With 5 items, row 2 starts at index 4 and gets one card.
        int itemSize = itemArr.length();
        int toIndex = position * 2;
        int rows = itemSize - toIndex;
        if (rows >= 2) {
            rows = 2;
        }

        ColsProductItemListHolder viewHolder = (ColsProductItemListHolder) rowView
                .getTag();
        List<JSONObject> showItems = new ArrayList<JSONObject>();
        // An element that is not a JSON object is dropped, so a later element in the pair moves up
        // into column 0.
        for (int j = toIndex; j < toIndex + rows && j < itemArr.length(); j++) {
            try {
                showItems.add(itemArr.getJSONObject(j));
            } catch (Exception e) {
            }
        }
        // When no card can be read, the recycled row is returned unchanged.
        if (showItems.size() > 0) {
            fillView(showItems.get(0), viewHolder.colItem0View, 0);
            viewHolder.colItem0View.setOnClickListener(activityListener);

            if (showItems.size() > 1) {
                // Column 1 is made visible again because a recycled row may have hidden it when it
                // showed a one-card last row.
                viewHolder.colItem1View.setVisibility(View.VISIBLE);
                fillView(showItems.get(1), viewHolder.colItem1View, 1);
                viewHolder.colItem1View.setOnClickListener(activityListener);
            } else {
                // INVISIBLE rather than GONE keeps the empty column's space in the layout.
                viewHolder.colItem1View.setVisibility(View.INVISIBLE);
            }
        }
        return rowView;
    }

    public JsonColsTweetListAdapter(Context context, int linearLayoutResourceId,
            JSONArray itemArr,
            View.OnClickListener activityListener) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = linearLayoutResourceId;
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
        this.activityListener = activityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }

    public void fillView(JSONObject itemObj, View view, int postion) {
        try {
            // Every field is read with getString, which throws on a missing key. The catch at the
            // end then skips the whole card, and a recycled card keeps showing its previous item
            // because nothing has been changed yet.
            String itemId = itemObj.getString("id");
            String adderId = itemObj.getString("adder_id");
            String adderName = itemObj.getString("adder_name");
            String adderPhoto = itemObj.getString("adder_avatar");
            String itemPhoto = itemObj.getString("item_photo");
            String itemTitle = itemObj.getString("name");
            String favsCount = itemObj.getString("favers_count");
            int isFaved = Utils.toIntValue(itemObj.getString("faved"));
            String videoUrl = itemObj.getString("video_url").trim();

            // The column itself carries the item id, and delView also matches against this tag.
            view.setTag(itemId);
            view.setOnClickListener(activityListener);
            // postion picks between two sets of ids because both columns live in the same row
            // layout, each with its own ids.
            ImageView postPhotoV = (ImageView) view
                    .findViewById(postion == 0 ? R.id.postPhoto0 : R.id.postPhoto1);
            postPhotoV.setTag(itemId);
            // Placeholders are set first so a recycled card does not show the previous item's
            // picture while the new one loads.
            postPhotoV.setImageResource(R.drawable.img_bg_hor_card);
            // 视频播放的窗体
            FrameLayout videoItemBox = (FrameLayout) view.findViewById(
                    postion == 0 ? R.id.videoItemBox0 : R.id.videoItemBox1);
            ImageView videoItem = (ImageView) view
                    .findViewById(postion == 0 ? R.id.videoItem0 : R.id.videoItem1);
            videoItem.setImageResource(R.drawable.img_bg_hor_card);
            // 有视频
            if (!Utils.isNullOrEmpty(videoUrl)) {
                postPhotoV.setVisibility(View.GONE);
                videoItemBox.setVisibility(View.VISIBLE);
                // 视频画面截图
                try {
                    Glide.with(context)
                            .load(videoUrl)
                            .into(videoItem);
                } catch (Exception pe) {
                }
            } else {
                videoItemBox.setVisibility(View.GONE);
                // 没有上传图片为默认图片
                if (Utils.isNullOrEmpty(itemPhoto)) {
                    postPhotoV.setImageResource(R.drawable.no_pic_vertical);
                } else {
                    try {
                        // Item photos are relative paths joined to LesConst.WEBSITE_ROOT, while
                        // the avatar below is used as given.
                        String showImgUrl = LesConst.WEBSITE_ROOT + itemPhoto;
                        // 如果图片是GIF图 ，用特殊方式加载图片
                        if (showImgUrl.endsWith("gif") || showImgUrl.endsWith("GIF")) {
                            loadImage(postPhotoV, showImgUrl);
                        } else {
                            Glide.with(context)
                                    .load(showImgUrl)
                                    .into(postPhotoV);
                        }
                    } catch (Exception pe) {
                    }
                }
                postPhotoV.setVisibility(View.VISIBLE);
            }
            TextView itemTitleV = (TextView) view
                    .findViewById(postion == 0 ? R.id.itemTitle0 : R.id.itemTitle1);
            itemTitleV.setTag(itemId);
            // 投稿者头像
            ImageCircleView adderPhotoV = null;
            adderPhotoV = (ImageCircleView) view
                    .findViewById(postion == 0 ? R.id.adderPhoto0 : R.id.adderPhoto1);
            adderPhotoV.setImageResource(R.drawable.img_bg_hor_card);
            String fullPhotoUrl = adderPhoto;
            // 如果图片是GIF图 ，用特殊方式加载图片
            if (fullPhotoUrl.endsWith("gif") || fullPhotoUrl.endsWith("GIF")) {
                try {
                    loadImage(adderPhotoV, fullPhotoUrl);
                } catch (Exception pe) {
                }
            } else {
                try {
                    Glide.with(context)
                            .load(fullPhotoUrl)
                            .into(adderPhotoV);
                } catch (Exception pe) {
                }
            }
            // The avatar's tag is the poster id, not the item id, so clicking it hands the
            // listener a user rather than a post.
            adderPhotoV.setTag(adderId);
            adderPhotoV.setOnClickListener(activityListener);

            TextView userAdderName = (TextView) view.findViewById(
                    postion == 0 ? R.id.posterName0 : R.id.posterName1);

            // Like Icon
            ImageView like_icon = (ImageView) view
                    .findViewById(postion == 0 ? R.id.favsIcon0 : R.id.favsIcon1);
            like_icon.setOnClickListener(activityListener);
            // Like count
            TextView like_count = (TextView) view
                    .findViewById(postion == 0 ? R.id.favsCount0 : R.id.favsCount1);
            like_count.setText(favsCount);
            like_count.setTag(itemId);
            // The icon tag joins the like state and the id. For example, item id 42 gives "on42"
            // or "off42", so one click handler can read both the state and the post from a single
            // tag.
            if (isFaved == 1) {// 已Like的情况
                like_icon.setImageResource(R.drawable.ilike_on);
                like_icon.setTag("on" + itemId);
                like_count.setTextColor(context.getResources()
                        .getColor(R.color.app_color));
            } else {//未Like的情况
                like_icon.setImageResource(R.drawable.ilike_off);
                like_icon.setTag("off" + itemId);
                like_count.setTextColor(context.getResources()
                        .getColor(R.color.middle_grey));
            }

            // 设置商品的标题
            itemTitleV.setText(new StringBuffer(itemTitle));
            userAdderName.setText(adderName);

            // Like the avatar, the poster name carries the adder id, not the item id.
            userAdderName.setTag(adderId);
            userAdderName.setOnClickListener(activityListener);

            // 更多菜单
            ImageView optionMenuV = (ImageView) view
                    .findViewById(postion == 0 ? R.id.itemOpt0 : R.id.itemOpt1);
            // The more-options menu is always hidden in this list.
            optionMenuV.setVisibility(View.GONE);

        } catch (Exception e) {
        }
    }

    /**
     * 移除某一个View对象
     */
    public void delView(String postId) {
        // Only the items list built by addViews is searched, and rows served by getView are not
        // affected. The method returns at once when addViews has not run or removeAllViews has
        // cleared the list, and it removes at most one view per call.
        int delIndex = -1;
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            View view = items.get(i);
            View col0View = view.findViewById(R.id.colItem0);
            View col1View = view.findViewById(R.id.colItem1);
            // Row views built by addViews carry no tag, so the column tags set by fillView are
            // checked too; each match overwrites delIndex, so the last matching view is the one
            // removed.
            if (postId.equals(view.getTag())
                    || (col0View != null && postId.equals(col0View.getTag()))
                    || (col1View != null && postId.equals(col1View.getTag()))) {
                delIndex = i;
            }
        }
        // 存在指定的ID
        if (delIndex > -1) {
            items.remove(delIndex);
        }
    }

    /**
     * 产生列表项视图，并加入到items里面
     */
    public void addViews() {
        // Builds from the adapter's own array. Each call appends, so calling it twice lists every
        // row twice.
        addViews(itemArr);
    };

    public void addViews(JSONArray itemArr) {
        if (itemArr != null && itemArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            int itemSize = itemArr.length();
            // 显示商品列表
            int rowSize = Utils.calRowSize(itemSize, 2);
            for (int i = 0; i < rowSize; i++) {
                // Each row is a fresh inflation with no holder, so the row view's own tag stays
                // unset.
                View rowView = inflater.inflate(resource, null);
                LinearLayout col0View = (LinearLayout) rowView
                        .findViewById(R.id.colItem0);
                LinearLayout col1View = (LinearLayout) rowView
                        .findViewById(R.id.colItem1);

                // A failure reading an element is swallowed per column, so the row is still added
                // and that card keeps its layout defaults.
                if (i * 2 < itemSize) {
                    try {
                        fillView(itemArr
                                .getJSONObject(i * 2),
                                col0View, 0);
                    } catch (Exception e) {
                    }
                }
                if (i * 2 + 1 < itemSize) {
                    try {
                        fillView(itemArr.getJSONObject(
                                i * 2 + 1), col1View, 1);
                    } catch (Exception e) {
                    }
                } else {
                    // Last row for an odd count. With 3 items, row 1 fills column 0 from index 2
                    // and hides column 1.
                    col1View.setVisibility(View.INVISIBLE);
                }
                items.add(rowView);
            }
        }
    }

    /**
     * Returns the live list, or null before the first addViews and after removeAllViews.
     */
    public List<View> getItems() {
        return items;
    }

    // 将items引用赋为null
    public void removeAllViews() {
        // Drops the reference instead of clearing the list, so a list obtained earlier from
        // getItems is left intact. The next addViews starts a new list.
        items = null;
    }
}
