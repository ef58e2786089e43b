/*
 * Binds a JSON array of circle subscription records into rows. Each row shows the subscriber's
 * avatar and name, the circle's icon and name, and the add time. It also shows either an action
 * view or a status text, chosen from the record's process_state and the roleType passed to the
 * constructor. getView recycles rows through an ItemHolder kept in the row tag, while addViews
 * inflates one standalone view per record into the items list, tagged with the record's "id" for
 * delView. fillView serves both paths and tags the adder area, the circle area and the action view
 * with the record, so the one shared click listener can tell which record and which part was
 * clicked.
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
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleSubscribeAdapter extends ImageLoader {

    private Context context;
    protected LayoutInflater inflater;
    protected int resource;
    private JSONArray itemArr;
    private View.OnClickListener activityListener;
    private List<View> items;
    private String roleType;

    /**
     * Stores itemArr as given, including null. getCount treats null as zero rows, and only
     * setItemArr swaps null for an empty array.
     */
    public CircleSubscribeAdapter(Context context, int resource, JSONArray itemArr,
                                  View.OnClickListener onClickListener, String roleType) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.itemArr = itemArr;
        this.activityListener = onClickListener;
        this.roleType = roleType;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
    }

    @Override
    public int getCount() {
        if (this.itemArr != null) {
            int rtn = this.itemArr.length();
            return rtn;
        } else {
            return 0;
        }
    }

    /**
     * Returns null for an out-of-range position or a null array, because every exception is
     * caught.
     */
    @Override
    public Object getItem(int position) {
        try {
            Object obj = itemArr.get(position);
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ItemHolder holder;
        // The circleSubscribeItem lookup happens only for a newly inflated row. A recycled row
        // supplies its holder from its tag.
        if (convertView == null) {
            rowView = inflater.inflate(resource, null);
            holder = new ItemHolder();
            holder.itemView = (LinearLayout) rowView.findViewById(R.id.circleSubscribeItem);
            rowView.setTag(holder);
        } else {
            holder = (ItemHolder) rowView.getTag();
        }

        // Exceptions in both blocks are swallowed, so a bad position returns the row still showing
        // its previous contents.
        try {
            JSONObject obj = itemArr.getJSONObject(position);
            holder.itemObj = obj;
        } catch (Exception e) {
        }

        try {//填充数据
            JSONObject jsonObj = itemArr.getJSONObject(position);
            fillView(jsonObj, holder.itemView);

        } catch (Exception e) {
        }
        return rowView;
    }

    public void fillView(final JSONObject itemObj, View itemView) {
        try {
            // The adder area, the circle area and the action view all carry the same record tag
            // and the same listener. The listener must therefore tell them apart by the clicked
            // view, not by the tag.
            LinearLayout adderItem = (LinearLayout) itemView.findViewById(R.id.adderItem);
            adderItem.setTag(itemObj);
            adderItem.setOnClickListener(activityListener);
            LinearLayout circleItem = (LinearLayout) itemView.findViewById(R.id.circleItem);
            circleItem.setTag(itemObj);
            circleItem.setOnClickListener(activityListener);
            // A missing "subscriber" or "circle" object leaves the default icon and a null name. A
            // present object lacking "avatar", "name" or "circle_icon" makes getString throw
            // instead. The catch at the end then stops the fill there, and all later views keep
            // their old values.
            JSONObject subscriberObj = null;
            if (itemObj.has("subscriber")) {
                subscriberObj = itemObj.getJSONObject("subscriber");
            }
            ImageView adderLogoView = (ImageView) itemView.findViewById(R.id.adderLogo);
            String adderAvatar = subscriberObj == null ? null : subscriberObj.getString("avatar");
            if (Utils.isNullOrEmpty(adderAvatar)) {
                adderLogoView.setImageResource(R.drawable.default_user_icon);
            } else {
                // Only endings of lower-case "gif" or upper-case "GIF" go to the inherited
                // loadImage, so a mixed-case ending such as "Gif" takes the Glide path like any
                // other URL.
                if (adderAvatar.endsWith("gif") || adderAvatar.endsWith("GIF")) {//动态图
                    try {
                        super.loadImage(adderLogoView, adderAvatar);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Glide.with(this.context).load(adderAvatar)
                                .into(adderLogoView);
                    } catch (Exception e) {
                    }
                }
            }
            TextView adderNameView = (TextView) itemView.findViewById(R.id.adderName);
            String adderName = subscriberObj == null ? null : subscriberObj.getString("name");
            adderNameView.setText(adderName);

            JSONObject circleObj = null;
            if (itemObj.has("circle")) {
                circleObj = itemObj.getJSONObject("circle");
            }

            ImageView circleLogoView = (ImageView) itemView.findViewById(R.id.circleLogo);
            String circleLogo = circleObj == null ? null : circleObj.getString("circle_icon");
            if (Utils.isNullOrEmpty(circleLogo)) {
                circleLogoView.setImageResource(R.drawable.default_group_icon);
            } else {
                if (circleLogo.endsWith("gif") || circleLogo.endsWith("GIF")) {//动态图
                    try {
                        super.loadImage(circleLogoView, circleLogo);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Glide.with(this.context).load(circleLogo)
                                .into(circleLogoView);
                    } catch (Exception e) {
                    }
                }
            }
            TextView circleNameView = (TextView) itemView.findViewById(R.id.circleName);
            String circleName = circleObj == null ? null : circleObj.getString("name");
            circleNameView.setText(circleName);

            // "add_time" is required. Its value is also put into the status text, which the
            // process_state branches below then replace or hide.
            String addTime = itemObj.getString("add_time");
            TextView addTimeView = (TextView) itemView.findViewById(R.id.addTime);
            addTimeView.setText(addTime);

            TextView itemStatusView = (TextView) itemView.findViewById(R.id.itemStatus);
            itemStatusView.setText(addTime);

            TextView itemOptView = (TextView) itemView.findViewById(R.id.itemOpt);
            itemOptView.setTag(itemObj);
            itemOptView.setOnClickListener(activityListener);

            // getInt throws when process_state is missing or not numeric, which leaves the action
            // and status views as they were.
            int process = itemObj.getInt("process_state");

            // For -1, a roleType equal to AppConst.POST, ignoring case, hides the action and shows
            // order_status_0. Any other roleType, including null, shows the action and hides the
            // status.
            if (process == -1) {
                if (AppConst.POST.equalsIgnoreCase(roleType)) {
                    itemOptView.setVisibility(View.GONE);
                    itemStatusView.setVisibility(View.VISIBLE);
                    itemStatusView.setText(context.getString(R.string.order_status_0));
                } else {
                    itemOptView.setVisibility(View.VISIBLE);
                    itemStatusView.setVisibility(View.GONE);
                }
            } else if (process == 0) {
                // Both 0 and 1 hide the action and show a fixed status text. A value other than
                // -1, 0 or 1 changes neither view's visibility, so a recycled row keeps its
                // earlier state.
                itemOptView.setVisibility(View.GONE);
                itemStatusView.setText(this.context.getString(R.string.not_agree_done));
                itemStatusView.setVisibility(View.VISIBLE);
            } else if (process == 1) {
                itemOptView.setVisibility(View.GONE);
                itemStatusView.setText(this.context.getString(R.string.agree_done));
                itemStatusView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the last view in items whose tag's string form equals orderId. addViews sets that
     * tag to the record's "id", and items must be non-null.
     */
    public void delView(String orderId) {
        int targetIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            View v = items.get(i);
            if (v.getTag() != null && v.getTag().toString().equals(orderId)) {
                targetIndex = i;
            }
        }
        if (targetIndex > -1) {
            items.remove(targetIndex);
        }
    }

    public void addViews() {
        addViews(itemArr);
    }

    /**
     * Creates the list on first use, then appends one view per record. Null or empty input does
     * nothing.
     */
    public void addViews(JSONArray jsonArr) {
        if (jsonArr != null && jsonArr.length() > 0) {
            if (items == null) {
                items = new ArrayList();
            }

            int len = jsonArr.length();
            for (int i = 0; i < len; i++) {
                View view = inflater.inflate(resource, null);
                LinearLayout itemView = (LinearLayout) view.findViewById(R.id.circleSubscribeItem);
                try {
                    JSONObject obj = jsonArr.getJSONObject(i);
                    view.setTag(obj.optString("id"));
                    fillView(obj, itemView);
                } catch (Exception e) {
                }
                // Added even when filling failed, so items keeps one view per element.
                items.add(view);
            }
        }
    }

    public List<View> getItems() {
        return this.items;
    }

    /**
     * After this, getItems returns null, and delView needs another addViews first.
     */
    public void removeAllViews() {
        this.items = null;
    }

}
