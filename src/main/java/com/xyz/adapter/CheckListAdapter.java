/*
 * Renders review records as rows, each JSON object holding adder, product, check type, status and
 * note, with a media preview, price, poster and a review control. getView recycles rows through a
 * RowCheckListHolder. addViews builds a separate list of rows tagged with each record's id, which
 * delView and removeAllViews manage. Both paths fill the checkItem RelativeLayout through
 * fillView, which sets tags holding the record, the adder id, or the record plus role, so the two
 * click listeners can tell what was tapped.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowCheckListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckListAdapter extends ImageLoader {
    protected LayoutInflater inflater;
    protected Context context;
    protected int resource;
    private JSONArray itemArr;
    private String role;
    private List<View> items;
    /**
     * Receives taps on the row, its itemBox and the poster name.
     */
    private View.OnClickListener activityListener;
    /**
     * Receives taps only on the checkOpt review control, whose tag carries the record plus the
     * role.
     */
    private View.OnClickListener rootActivityListener;

    public CheckListAdapter(Context context,
                            int resource,
                            JSONArray itemArr,
                            String role,
                            View.OnClickListener activityListener,
                            View.OnClickListener rootActivityListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
        this.role = role;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    /**
     * Unlike the constructor, this keeps a null array; getCount then gives 0 and getItem gives
     * null.
     */
    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }
    @Override
    public int getCount() {
        return itemArr !=null? itemArr.length():0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        Object obj = null;
        try {
            obj = itemArr.get(i);
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }

    @Override
    public View getView(int index, View v, ViewGroup view) {
        View row = null;
        RowCheckListHolder holder = null;
        if (v == null) {
            row = inflater.inflate(resource, null);

            holder = new RowCheckListHolder();
            holder.rowCheckView = (RelativeLayout) row.findViewById(R.id.checkItem);
            row.setTag(holder);
        } else {
            row = v;
            holder = (RowCheckListHolder) row.getTag();
        }
        try {
            // If the record cannot be read, the exception is swallowed and holder.item and the row
            // stay as they were.
            JSONObject itemObj = itemArr.getJSONObject(index);
            holder.item = itemObj;
            this.fillView(itemObj, holder.rowCheckView);
            holder.rowCheckView.setOnClickListener(activityListener);
        } catch (Exception e) {}
        return row;
    }

    public void fillView(JSONObject itemObj, View view) {
        try {
            // Every key read in this block is required, because getString and getJSONObject throw
            // when one is missing. All reads come before any view update, so a missing key leaves
            // the row showing whatever it last showed.
            String adderId = itemObj.getString("adder_id");
            String adderName = itemObj.getString("adder_name");
            String addTime = itemObj.getString("add_time_format");

            JSONObject prd = itemObj.getJSONObject("product");
            JSONArray photos = null;
            String price = "";
            String video_url = "";
            if (prd != null) {
                photos = prd.getJSONArray("photos");
                price = prd.getString("price");
                video_url =prd.getString("video_url");
            }
            String checkType = itemObj.getString("check_type");
            String checkStatus = itemObj.getString("status");
            String checkNote = itemObj.getString("note");

            TextView ctT = (TextView) view.findViewById(R.id.checkTitle);
            // Type and status arrive as strings and are converted by Utils.toIntValue before being
            // mapped to display text.
            ctT.setText(Utils.getCheckTitle(context, Utils.toIntValue(checkType)));
            TextView csT = (TextView) view.findViewById(R.id.checkStatus);
            csT.setText(Utils.getCheckText(context, Utils.toIntValue(checkStatus)));
            TextView cnT = (TextView) view.findViewById(R.id.checkNote);
            cnT.setText(checkNote);

            LinearLayout itemBox = (LinearLayout)view.findViewById(R.id.itemBox);
            itemBox.setTag(itemObj);
            itemBox.setOnClickListener(activityListener);

            ImageView postPhoto = (ImageView) view.findViewById(R.id.postPhoto);
            FrameLayout rl = (FrameLayout) view.findViewById(R.id.videoItemBox);
            ImageView videoItem = (ImageView) view.findViewById(R.id.videoItem);
            // A non-empty video_url takes precedence: the photo is hidden and Glide loads that url
            // into videoItem.
            if (!Utils.isNullOrEmpty(video_url)) {
                postPhoto.setVisibility(View.GONE);
                rl.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context).load(video_url).into(videoItem);

                } catch (Exception e) {}
            } else {
                rl.setVisibility(View.GONE);
                postPhoto.setVisibility(View.VISIBLE);
                // Otherwise only the first photo is shown, and an empty photo list falls back to
                // the no_pic_1 placeholder.
                if (photos != null && photos.length() != 0) {
                    try {
                        JSONObject photoItem = photos.getJSONObject(0);
                        String photoUrl = photoItem.getString("url");
                        // Urls ending in gif or GIF go through the inherited loadImage and all
                        // others through Glide; a mixed-case suffix such as Gif takes the Glide
                        // path.
                        if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
                            loadImage(postPhoto, photoUrl);
                        } else {
                            Glide.with(context).load(photoUrl).into(postPhoto);
                        }

                    } catch (Exception e) {}
                } else {
                    postPhoto.setImageResource(R.drawable.no_pic_1);
                }
            }
            TextView itemPrice  = (TextView) view.findViewById(R.id.itemPrice);
            itemPrice.setText(Utils.parsePrices(price));
            TextView posterName = (TextView) view.findViewById(R.id.posterName);
            posterName.setText(adderName);
            // The adder id tag identifies the poster to activityListener when the name is tapped.
            posterName.setTag(adderId);
            posterName.setOnClickListener(activityListener);
            TextView postTime = (TextView) view.findViewById(R.id.postTime);
            postTime.setText(addTime);

            ImageView checkOpt = (ImageView) view.findViewById(R.id.checkOpt);
            // put changes the record held in itemArr itself, so the role key stays in the adapter
            // data after this call.
            itemObj.put("role",role);
            checkOpt.setTag(itemObj);
            checkOpt.setOnClickListener(rootActivityListener);

            //状态为4时隐藏审核操作
            int checkStatusVal = Utils.toIntValue(checkStatus);
            // The else branch restores visibility, which a recycled row needs when it was hidden
            // for an earlier status-4 record.
            if (checkStatusVal == 4) {
                checkOpt.setVisibility(View.GONE);
            } else {
                checkOpt.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除标签与给定值相同的视图
     * @param imgPath 要删除视图的标签值
     */
    public void delView(String imgPath) {
        // The last view whose tag string equals the argument is removed; items must already exist
        // and views without a tag are skipped.
        int delIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            View view = items.get(i);
            Object selObj = view.getTag();
            String selStr = selObj != null ? selObj.toString() : null;
            if (selStr != null && selStr.equals(imgPath)) {
                delIndex = i;
            }
        }
        // remove(int) removes by position, which is why the matched index is passed rather than
        // the id string.
        if (delIndex > -1) {
            items.remove(delIndex);
        }
    }

    public void addViews() {
        // The overload ignores a null or empty itemArr.
        addViews(itemArr);
    }

    /**
     * 新增浏览视图
     * @param imgArr 视图数据
     */
    public void addViews(JSONArray imgArr) {
        if (imgArr != null && imgArr.length() > 0) {
            // Rows are appended to any existing list, so repeated calls duplicate them.
            if (items == null ) {
                items = new ArrayList<View>();
            }
            int imgCount = imgArr.length();

            for (int i = 0; i < imgCount; i++) {
                View addView = inflater.inflate(resource, null);
                RelativeLayout rl = (RelativeLayout)addView.findViewById(R.id.checkItem);
                try {
                    JSONObject imgObj = imgArr.getJSONObject(i);
                    // The tag is empty when id is missing; delView compares against this string.
                    addView.setTag(imgObj.optString("id"));
                    this.fillView(imgObj,rl);
                } catch (Exception e) {}
                // A row is added even if its entry is not a JSON object, and it then stays
                // unfilled and untagged.
                items.add(addView);
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * 删除浏览视图
     */
    public void removeAllViews() {
        // getItems returns null afterwards until addViews creates a new list.
        items = null;
    }
}
