/*
 * Shows a JSON array of task orders as rows of one inflated layout, in one of two ways. getView
 * builds rows on demand and keeps the row container in an ObjectHolder stored as the row's tag.
 * addViews builds every row up front into a separate items list. Both ways call fillView, which
 * writes the amount, the status, a time line and deadline text chosen by status, the first goods
 * name and the adder's avatar. Every clickable child gets the one listener passed in and a tag
 * (the adder id or the whole order object), so the listener can tell rows apart.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTaskOrdersToAdapter extends ImageLoader {

    protected Context context;
    protected LayoutInflater inflater;
    protected int resource;
    /**
     * Never null, because the constructor and setItemArr replace a null argument with an empty
     * array; getCount and getView then see zero rows instead of failing.
     */
    private JSONArray itemArr;

    private View.OnClickListener activityListener;

    /**
     * Holds the rows built by addViews, each tagged with its order's id string. It stays null
     * until the first addViews call and is set back to null by removeAllViews.
     */
    private List<View> items;

    public JsonTaskOrdersToAdapter(Context context, int resource, JSONArray items, View.OnClickListener activityListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if (items == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = items;
        }
        this.activityListener = activityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray items) {
        if (items == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = items;
        }
    }

    public int getCount() {
        if (itemArr != null) {
            return itemArr.length();
        }
        return 0;
    }

    public Object getItem(int position) {
        try {
            return itemArr.get(position);
        } catch (Exception ex) {
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }


    /**
     * A recycled convertView already carries its holder as tag, so only new rows are inflated and
     * looked up. Each of the two steps below has its own catch, so a bad element leaves the
     * recycled row's earlier content instead of failing the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjectHolder holder = null;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(resource, null);
            holder = new ObjectHolder();
            holder.itemView = (LinearLayout) view.findViewById(R.id.taskOrderItem);
            view.setTag(holder);
        } else {
            holder = (ObjectHolder) view.getTag();
        }

        try {
            holder.itemObj = itemArr.getJSONObject(position);
        } catch (Exception e) {
        }
        try {
            fillView(itemArr.getJSONObject(position), holder.itemView);
        } catch (Exception e) {
        }

        return view;
    }

    public void fillView(JSONObject itemObj, View itemView) {
        try {
            ImageView photoView = (ImageView) itemView.findViewById(R.id.itemPhoto);
            TextView itemTitleView = (TextView) itemView.findViewById(R.id.itemTitle);

            // getString throws when a key is absent, and that jumps to the catch at the end, so
            // every later field of the row stays unset; the order of these reads decides how much
            // of a partial order still shows.
            String totalAmount = itemObj.getString("total_amount");
            TextView totalAmountView = (TextView) itemView.findViewById(R.id.totalAmount);
            totalAmountView.setText(context.getResources().getString(R.string.money_rmb) + totalAmount);

            String status = itemObj.getString("status");
            String statusText = itemObj.getString("status_text");
            String statusChangeTime = itemObj.getString("status_change_time");

            TextView pOrderStaus = (TextView) itemView.findViewById(R.id.orderStatus);
            pOrderStaus.setText(statusText);
            pOrderStaus.setTag(status);

            String addTimeFormat = itemObj.getString("add_time_format");
            TextView orderTimeView = (TextView) itemView.findViewById(R.id.orderTime);
            // A preparing order shows add_time_format, a checking order shows status_change_time
            // as the post time, and an approved or not-approved order shows it as the check time.
            // Any other status leaves the label as it was.
            if (Utils.toIntValue(status) == LesConst.ORDER_PREPARING) {
                orderTimeView.setText(context.getString(R.string.part_time) + ": " + addTimeFormat);
            } else if (Utils.toIntValue(status) == LesConst.ORDER_CHECKING) {
                orderTimeView.setText(context.getString(R.string.post_time) + ": " + statusChangeTime);
            } else if (Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED) {
                orderTimeView.setText(context.getString(R.string.check_time) + ": " + statusChangeTime);
            }

            String adderId = itemObj.getString("adder_id");
            String adder_avatar = itemObj.getString("adder_avatar");
            // The adder id goes on the photo so the listener knows whose avatar was tapped. An
            // empty avatar URL falls back to the default icon without calling Glide.
            photoView.setTag(adderId);
            photoView.setOnClickListener(activityListener);
            if (Utils.isNullOrEmpty(adder_avatar)) {
                photoView.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context).load(adder_avatar).into(photoView);
                } catch (Exception e) {
                }
            }

            ImageView itemOpt = (ImageView) itemView.findViewById(R.id.itemOpt);
            itemOpt.setTag(itemObj);
            itemOpt.setOnClickListener(activityListener);

            TextView notApprovedBtn = (TextView) itemView.findViewById(R.id.notApprovedBtn);
            notApprovedBtn.setTag(itemObj);
            notApprovedBtn.setOnClickListener(activityListener);

            TextView approvedBtn = (TextView) itemView.findViewById(R.id.approvedBtn);
            approvedBtn.setTag(itemObj);
            approvedBtn.setOnClickListener(activityListener);

            // These buttons show only while the order is being checked, and the deadline block
            // below may hide them again.
            if (Utils.toIntValue(status) == LesConst.ORDER_CHECKING) {
                notApprovedBtn.setVisibility(View.VISIBLE);
                approvedBtn.setVisibility(View.VISIBLE);
            } else {
                notApprovedBtn.setVisibility(View.GONE);
                approvedBtn.setVisibility(View.GONE);
            }

            // The has check lets orders without goods_list carry on. Only the first goods entry
            // names the row, and an empty list leaves the title unchanged.
            if (itemObj.has("goods_list")) {
                JSONArray goods_list = itemObj.getJSONArray("goods_list");
                if (goods_list != null && goods_list.length() > 0) {
                    JSONObject goodsObj = goods_list.getJSONObject(0);
                    String item_name = goodsObj.getString("item_name");
                    itemTitleView.setText(item_name);
                }
            }

            TextView pTimeTag = (TextView) itemView.findViewById(R.id.timeTag);

            // Both deadline pairs are read before their status checks, so a missing postTimeMax or
            // postTimeStatus stops the method even for a finished order. For a preparing order,
            // status 1 picks will_submit_at and any other value picks quit_submit_at, and replace
            // swaps every # in that text for postTimeMax.
            String postTimeMax = itemObj.getString("postTimeMax");
            int postTimeStatus = itemObj.getInt("postTimeStatus");
            if (Utils.toIntValue(status) == LesConst.ORDER_PREPARING) {
                if (postTimeStatus == 1) {
                    pTimeTag.setText(context.getResources().getString(R.string.will_submit_at).replace("#", postTimeMax));
                } else {
                    pTimeTag.setText(context.getResources().getString(R.string.quit_submit_at).replace("#", postTimeMax));
                }
            }

            String checkTimeMax = itemObj.getString("checkTimeMax");
            int checkTimeStatus = itemObj.getInt("checkTimeStatus");
            // If checkTimeStatus is not 1, the approve and reject buttons shown above are hidden
            // again, so a checking order offers them only while that flag is 1.
            if (Utils.toIntValue(status) == LesConst.ORDER_CHECKING) {
                if (checkTimeStatus == 1) {
                    pTimeTag.setText(context.getResources().getString(R.string.please_check_at).replace("#", checkTimeMax));
                } else {
                    pTimeTag.setText(context.getResources().getString(R.string.quit_check_at).replace("#", checkTimeMax));
                    notApprovedBtn.setVisibility(View.GONE);
                    approvedBtn.setVisibility(View.GONE);
                }
            }

            if (Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED) {
                pTimeTag.setText(context.getResources().getString(R.string.check_finished));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the last index whose tag equals itemId, so at most one view is removed even when
     * several rows share an id. itemArr is left unchanged.
     */
    public void delView(String itemId) {
        int targetIdx = -1;
        for (int i = 0; i < items.size(); i++) {
            View tmp = items.get(i);
            String itemIdTag = tmp.getTag().toString();
            if (itemIdTag.equals(itemId)) {
                targetIdx = i;
            }
        }
        if (targetIdx > -1) {
            items.remove(targetIdx);
        }
    }

    public void addViews() {
        addViews(itemArr);
    }

    /**
     * Adds one new row per element and creates the list on first use. Repeated calls keep
     * appending, so call removeAllViews first to avoid duplicates. A row is added even when
     * reading or filling its object fails, so items grows by exactly proArr's length.
     */
    public void addViews(JSONArray proArr) {
        if (proArr != null && proArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            int count = proArr.length();
            for (int i = 0; i < count; i++) {
                View view = inflater.inflate(resource, null);
                LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.taskOrderItem);
                try {
                    JSONObject itemObj = proArr.getJSONObject(i);
                    // optString gives an empty string for an order without id, so delView still
                    // has a tag to compare for such rows.
                    view.setTag(itemObj.optString("id"));
                    fillView(itemObj, itemLayout);
                } catch (Exception ex) {
                }
                items.add(view);
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Drops only the built rows; itemArr and the rows served by getView stay as they are.
     */
    public void removeAllViews() {
        items = null;
    }

}
