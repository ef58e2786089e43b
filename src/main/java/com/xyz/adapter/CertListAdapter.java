/*
 * Shows user cards from a JSON array. Each card has an avatar, a name, outbound and inbound skill
 * tags, and optional mbti and location labels. The adapter offers a recycled getView that keeps
 * the bound entry in a RowCertListHolder, and a prebuilt list of rows from addViews that callers
 * attach themselves. Both paths call fillView, which builds the tag views through one TagAdapter
 * per skill list and gives each clickable part the same activity listener. Each entry needs name,
 * avatar and both skill fields holding JSON array text; without them fillView stops early and
 * shows a toast.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowCertListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertListAdapter extends ImageLoader {
    /**
     * Layout inflated for every row; it must contain a LinearLayout with id rowCert that holds all
     * the views fillView looks up.
     */
    protected int resource;
    protected LayoutInflater inflater;

    private JSONArray itemArr;
    protected Context context;
    /**
     * Rows built by addViews; null until then and again after removeAllViews.
     */
    private List<View> items;
    private View.OnClickListener activityListener;

    public CertListAdapter(Context c, int resource, JSONArray itemArr, View.OnClickListener activityListener) {
        this.inflater = LayoutInflater.from(c);
        context = c;
        this.resource = resource;
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        }
        else {
            this.itemArr = itemArr;
        }
        this.activityListener = activityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    /**
     * Unlike the constructor, this keeps a null array, and getCount then returns 0.
     */
    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }

    @Override
    public int getCount() {
        if (itemArr != null) {
            return itemArr.length();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            return itemArr.get(position);
        }
        catch(Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowCertListHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new RowCertListHolder();
            holder.rowCertView = (LinearLayout) convertView.findViewById(R.id.rowCert);

            convertView.setTag(holder);
        } else {
            holder = (RowCertListHolder) convertView.getTag();
        }

        try {
            // The holder keeps the entry now bound, replacing the one a recycled view carried
            // before.
            holder.item = itemArr.getJSONObject(position);
            //asynchronous load image
            fillView(holder.item, holder.rowCertView);
            holder.rowCertView.setOnClickListener(activityListener);
        } catch (Exception e) {}
        return convertView;
    }

    public void fillView(JSONObject item, View row) {
        try {
            String name = item.getString("name");
            String photo = item.getString("avatar");
            String outboundSkills = item.getString(AppConst.OUTBOUND_SKILLS);
            String inboundSkills = item.getString(AppConst.INBOUND_SKILLS);

            //Activity Listener
            row.setOnClickListener(activityListener);

            ImageCircleView adderProfilePhoto = (ImageCircleView) row.findViewById(R.id.adderPhoto);
            // The default icon is set first, so a recycled view does not keep the previous user's
            // photo while Glide loads, and an empty avatar leaves the default in place.
            adderProfilePhoto.setImageResource(R.drawable.default_user_icon);

            if (!Utils.isNullOrEmpty(photo)) {
                try {
                    // Any exception from starting the Glide load is ignored, and the default icon
                    // stays.
                    Glide.with(context).load(photo).into(adderProfilePhoto);
                } catch (Exception e) {}
            }

            //User name
            TextView posterNameView = (TextView) row.findViewById(R.id.posterName);
            posterNameView.setText(name);

            FrameLayout tagBanner = (FrameLayout) row.findViewById(R.id.itemTagBanner);
            //Out bound and Inbound
            LinearLayout itemOutboundTagBox = (LinearLayout) row.findViewById(R.id.itemOutboundTagBox);
            // Both tag boxes are emptied first, because a recycled row still holds the previous
            // entry's tag views.
            itemOutboundTagBox.removeAllViews();
            //Inbound
            LinearLayout itemInboundTagBox = (LinearLayout) row.findViewById(R.id.itemInboundTagBox);
            itemInboundTagBox.removeAllViews();


            // The skill fields hold JSON array text. Text that fails to parse throws, and the row
            // keeps its new name but stale tags, mbti and location.
            JSONArray outboundTagList = new JSONArray(outboundSkills);
            JSONArray inboundTagList = new JSONArray(inboundSkills);
            // The banner shows if either list has tags. For example, 2 outbound and 0 inbound tags
            // still show it, with an empty inbound box.
            if (outboundTagList.length() > 0 || inboundTagList.length() > 0) {
                tagBanner.setVisibility(View.VISIBLE);
                // This TagAdapter only builds views; its rows are moved into the box and the
                // adapter itself is not kept.
                TagAdapter outboundAA = new TagAdapter(context, R.layout.tag_item, outboundTagList, activityListener, false, false);
                outboundAA.addViews();//Add Views

                List<View> tagItems = outboundAA.getItems();
                if (tagItems != null && tagItems.size() > 0) {
                    for (int k = 0; k < tagItems.size(); k++) {
                        itemOutboundTagBox.addView(tagItems.get(k));
                    }
                }

                TagAdapter inboundAA = new TagAdapter(context, R.layout.tag_item, inboundTagList, activityListener, false, false);
                inboundAA.addViews();

                tagItems = inboundAA.getItems();
                if (tagItems != null && tagItems.size() > 0) {
                    for (int k = 0; k < tagItems.size(); k++) {
                        itemInboundTagBox.addView(tagItems.get(k));
                    }
                }
            } else {
                tagBanner.setVisibility(View.GONE);
            }

            // mbti and location are optional. When missing they become an empty string, which
            // hides their box instead of throwing.
            String mbti = "";
            if (item.has("mbti")) {
                mbti = item.getString("mbti");
            }
            RelativeLayout mbtiBox = (RelativeLayout) row.findViewById(R.id.mbtiBox);
            TextView mbtiView = (TextView) row.findViewById(R.id.mbti);
            mbtiView.setText(mbti);
            if (Utils.isNullOrEmpty(mbti)) {
                mbtiBox.setVisibility(View.GONE);
            } else {
                mbtiBox.setVisibility(View.VISIBLE);
            }

            String location = "";
            if (item.has("location")) {
                location = item.getString("location");
            }
            LinearLayout locBox = (LinearLayout) row.findViewById(R.id.locBox);
            TextView locView = (TextView) row.findViewById(R.id.loc);
            locView.setText(location);
            if (Utils.isNullOrEmpty(location)) {
                locBox.setVisibility(View.GONE);
            } else {
                locBox.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            // Reached when a required field is missing or a skill list fails to parse; the rest of
            // the row stays as it was.
            Toast.makeText(context, context.getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }
    }

    public void delView(String tag) {
        int itemIndex = -1;
        // The last match wins; rows built by addViews() have no tag, so they are skipped.
        for (int i = 0; i < items.size(); i++) {
            View v = items.get(i);
            if (v.getTag() != null && v.getTag().toString().equals(tag)) {
                itemIndex = i;
            }
        }

        if (itemIndex > -1) {
            items.remove(itemIndex);
        }
    }
    public void addViews() {
        addViews(itemArr);
    }

    /**
     * Every row is inflated and added even when its entry fails, so each call grows items by
     * arr.length().
     */
    public void addViews(JSONArray arr) {
        if (arr != null && arr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            int size = arr.length();

            for (int i = 0; i < size; i++) {
                View row = inflater.inflate(resource, null);
                LinearLayout itemView = (LinearLayout) row.findViewById(R.id.rowCert);

                try {
                    JSONObject item = arr.getJSONObject(i);
                    fillView(item, itemView);

                } catch (Exception e) {}
                items.add(row);
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    public void removeAllViews() {
        // Discards the built rows; the next addViews starts a new list.
        items = null;
    }
}
