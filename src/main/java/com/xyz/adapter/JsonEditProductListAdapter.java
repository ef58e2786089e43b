/*
 * Shows a JSON array of products one per row, each with a photo or video preview, a title and a
 * price, plus a pick icon when editType is "add". getView recycles rows through
 * PickItemListHolder. addViews builds every row up front into the items list that getItems returns
 * and delView trims. fillView does the per-item work and records the pick state on the JSON object
 * itself, and clickable views carry that object as their tag for the shared listener.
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
import com.xyz.adapter.holder.PickItemListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取json类型的数据
 * 存放列表项的views
 * 之后我们再将这个views放进ListView 
 */
public class JsonEditProductListAdapter extends ImageLoader {

    protected LayoutInflater inflater;
    private JSONArray itemArr;
    protected int resource;
    private Context context;

    // 存放列表项视图的List
    private List<View> items;

    private View.OnClickListener activityListener;

    // 编辑类型
    private String editType;
    // 选择的产品
    private Map<String, String> pickedMap;

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }

    @Override
    public int getCount() {
        int arrCount = 0;
        if (itemArr != null) {
            // One row per item, unlike the two-column post list.
            arrCount = itemArr.length();
        }
        return arrCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the element, or null when the array is null or the index is out of range,
        // because the exception is swallowed.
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
            rowView = inflater.inflate(resource, null);
            PickItemListHolder holder = new PickItemListHolder();
            holder.itemView = (LinearLayout) rowView
                    .findViewById(R.id.productItem);
            rowView.setTag(holder);
        }
        // 然后再调用fillView()方法将数据显示在单项视图中
        try {
            // Any failure, such as a non-object element, leaves a recycled row showing its
            // previous content.
            PickItemListHolder viewHolder = (PickItemListHolder) rowView
                    .getTag();
            JSONObject obj = itemArr.getJSONObject(position);
            // 把数据用在产品单项视图中
            fillView(obj, viewHolder.itemView);
            // Set after fillView, so the holder references the same object whose picked flag
            // fillView may just have updated.
            viewHolder.itemObj = obj;
        } catch (Exception e) {
        }
        return rowView;
    }

    public JsonEditProductListAdapter(Context context, int resource, JSONArray itemArr,
            View.OnClickListener activityListener, String editType, Map<String, String> pickedMap) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
        this.activityListener = activityListener;
        this.editType = editType;
        this.pickedMap = pickedMap;
    }

    public void fillView(JSONObject itemObj, View view) {
        try {
            // The id is read with get and prefixed with an empty string, so numeric and string ids
            // both become the text used as the pickedMap key.
            String itemId = "" + itemObj.get("id");
            String itemTitle = itemObj.getString("title");
            String videoUrl = itemObj.getString("video_url");
            // photos must be a JSON array. A missing key throws, and a JSON null fails the cast,
            // so both end the fill in the catch below.
            JSONArray photos = (JSONArray) itemObj.get("photos");
            String price = itemObj.getString("price");
            // price is itself a JSON string whose "p" field holds the amount. For example,
            // {"p":"9.90"} is shown as the currency string followed by 9.90, and an empty price
            // stays empty.
            if (!Utils.isNullOrEmpty(price)) {
                JSONObject jobj = new JSONObject(price);
                price = jobj.getString("p");
            }
            FrameLayout viewBox = (FrameLayout) view.findViewById(R.id.postBox);
            // The box tag is the whole JSON object, not an id, so the listener receives every
            // field and the picked flag directly.
            viewBox.setTag(itemObj);
            viewBox.setOnClickListener(activityListener);
            ImageView postPhotoV = (ImageView) view
                    .findViewById(R.id.postPhoto);
            postPhotoV.setImageResource(R.drawable.img_bg_hor);
            // 视频播放的窗体
            FrameLayout videoItemBox = (FrameLayout) view.findViewById(R.id.videoItemBox);
            ImageView videoItem = (ImageView) view
                    .findViewById(R.id.videoItem);
            videoItem.setImageResource(R.drawable.img_bg_hor);
            // 有视频
            if (!Utils.isNullOrEmpty(videoUrl)) {
                postPhotoV.setVisibility(View.GONE);
                videoItemBox.setVisibility(View.VISIBLE);

                // 视频画面截图
                try {
                    Glide.with(context)
                            .load(videoUrl)
                            .into(videoItem);
                } catch (Exception e) {
                }
            } else {
                videoItemBox.setVisibility(View.GONE);
                postPhotoV.setVisibility(View.VISIBLE);
                // 没有上传图片为默认图片
                if (photos == null || photos.length() == 0) {
                    postPhotoV.setImageResource(R.drawable.no_pic_1);
                } else {
                    // Only the first photo's url is shown, used as given with no site-root prefix.
                    String showImgUrl = photos.getJSONObject(0)
                            .getString("url");

                    // 如果图片是GIF图 ，用特殊方式加载图片
                    if (showImgUrl.endsWith("gif") || showImgUrl.endsWith("GIF")) {
                        // 显示图片
                        try {
                            loadImage(postPhotoV, showImgUrl);
                        } catch (Exception pe) {
                        }
                    } else {
                        // 显示图片
                        try {
                            Glide.with(context)
                                    .load(showImgUrl)
                                    .into(postPhotoV);
                        } catch (Exception pe) {
                        }
                    }
                }
            }
            TextView itemTitleV = (TextView) view
                    .findViewById(R.id.itemTitle);
            TextView itemPriceV = (TextView) view.findViewById(R.id.itemPrice);
            // 设置商品的标题
            itemTitleV.setText(itemTitle);
            itemPriceV.setText(context.getString(R.string.money_rmb) + price);
            ImageView pickIcon = (ImageView) view
                    .findViewById(R.id.editItem);
            pickIcon.setTag(itemObj);
            pickIcon.setOnClickListener(activityListener);

            // 设置图标
            if ("add".equalsIgnoreCase(editType)) {// 添加资源的情况
                if (pickedMap != null && pickedMap.containsKey(itemId)) {
                    itemObj.put("picked", -1);
                    pickIcon.setImageResource(R.drawable.cannot_pick);
                } else if (itemObj.has("picked")
                        && itemObj.getInt("picked") == 1) {// 已选中的情况
                    pickIcon.setImageResource(R.drawable.icon_success);
                } else {// 未选中的情况
                    pickIcon.setImageResource(R.drawable.icon_success_grey);
                    itemObj.put("picked", 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除某一个View对象
     */
    public void delView(String postId) {
        // Matches the row tags set in addViews, and the last matching row is removed. Removal
        // happens only from items, and nothing happens before addViews has run.
        int delIndex = -1;
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            View view = items.get(i);
            if (view.getTag() != null && view.getTag().toString().equals(postId)) {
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
        if (itemArr != null && itemArr.length() > 0) {
            addViews(itemArr);
        }
    }

    public void addViews(JSONArray itemArr) {
        if (itemArr != null && itemArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            int itemSize = itemArr.length();
            // 显示商品列表
            for (int i = 0; i < itemSize; i++) {
                // Each item gets a fresh row, tagged with its id through optString, which yields
                // an empty string for a missing id.
                View rowView = inflater.inflate(resource, null);
                LinearLayout itemView = (LinearLayout) rowView
                        .findViewById(R.id.productItem);

                try {
                    // A non-object element throws before the tag is set, so its row is still
                    // added, untagged and unfilled.
                    rowView.setTag(itemArr.getJSONObject(i).optString("id"));
                    fillView(itemArr.getJSONObject(i), itemView);
                } catch (Exception e) {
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
        // The next addViews starts a new list. A list obtained earlier from getItems is left as it
        // was.
        items = null;
    }
}
