/*
 * Shows a JSON array of business records as rows of two cards side by side. It does this in one of
 * two ways: through the adapter path, where getCount and getView recycle row views through a
 * holder, or by building row views ahead of time with addViews. Both paths put entries 2r and 2r+1
 * into row r and pass each entry to fillView, which binds the id, name, desc, photo and follow
 * state into that column's views and attaches the one shared click listener. The follow button's
 * tag puts "on" or "off" in front of the id, so the listener can read the current state. Views
 * built by addViews stay in items until removeAllViews drops the list.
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
import com.xyz.adapter.holder.ColsBizItemListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonColsBizListAdapter extends ImageLoader {
    protected Context context;
    protected int resource;
    protected LayoutInflater inflater;

    /**
     * One listener shared by every card and follow button, set on each column layout and again
     * inside fillView.
     */
    private View.OnClickListener activityListener = null;
    /**
     * The flat list of records; the constructor and setItemArr put an empty array in place of
     * null, so the length reads below do not see null from those paths.
     */
    private JSONArray itemArr = null;
    /**
     * Row views built by addViews; null until the first non-empty addViews call and null again
     * after removeAllViews.
     */
    private List<View> items = null;

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        if(itemArr == null){
            this.itemArr = new JSONArray();
        }else{
            this.itemArr = itemArr;
        }
    }

    @Override
    public int getCount() {
        // Rounds up to whole rows of two: 5 records give 5/2 + 1 = 3 rows, 4 give 2, and 0 give 0.
        int count = 0;
        if(itemArr != null){
            int colItems = 2;
            int itemsLen = itemArr.length();
            if((itemsLen % colItems) > 0){
                count = itemsLen / colItems + 1;
            }else{
                count = itemsLen / colItems;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        try {
            // Looks up position directly in the flat array; an index outside it throws inside get
            // and null is returned.
            return itemArr.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * adapter 构造函数
     * @param context
     * @param resource
     * @param itemArr
     * @param activityListener
     */
    public JsonColsBizListAdapter(Context context, int resource , JSONArray itemArr, View.OnClickListener activityListener) {
        this.inflater=LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if(itemArr == null){
            this.itemArr = new JSONArray();
        }else{
            this.itemArr = itemArr;
        }
        this.activityListener = activityListener;
    }

    @Override
    public View getView(int position, View _convertView, ViewGroup parent) {
        View convertView = _convertView;

        ColsBizItemListHolder holder = null;

        if (convertView == null) {

            convertView = inflater.inflate(resource, null);

            // The holder caches both column layouts on the row's tag, so a recycled row skips the
            // findViewById calls.
            holder = new ColsBizItemListHolder();
            holder.colItem0View = (LinearLayout) convertView.findViewById(R.id.colItem0);
            holder.colItem1View = (LinearLayout) convertView.findViewById(R.id.colItem1);

            convertView.setTag(holder);
        } else {
            // Reuse the holder stored on the recycled row view.
            holder = (ColsBizItemListHolder) convertView.getTag();
        }
        int numOfCol = 2;
        int itemsLen = itemArr.length();
        // Counts the records left from this row's first index: with 5 records, row 2 gives 5 - 4 =
        // 1, so only the left column is filled.
        int myColSize = (itemsLen - position * numOfCol);
        if ( myColSize < numOfCol){
            numOfCol = myColSize;
        }
        List<JSONObject> colItemArr = new ArrayList<JSONObject>();
        // Collects at most two records starting at position*2; an entry that is not an object
        // makes getJSONObject throw and is skipped, which moves the next record into the left
        // column.
        for(int j = position*2 ; j < (position*2 + numOfCol) && j < itemArr.length() ;j++){
            try {
                colItemArr.add(itemArr.getJSONObject(j));
            } catch (Exception e) {}
        }
        if(colItemArr.size() > 0){
            fillView(colItemArr.get(0), holder.colItem0View, 0);
            holder.colItem0View.setOnClickListener(activityListener);
            // Visibility is set on every call because a recycled row may still carry the state of
            // the row it showed before.
            holder.colItem0View.setVisibility(View.VISIBLE);
            if(colItemArr.size() > 1){
                holder.colItem1View.setVisibility(View.VISIBLE);
                fillView(colItemArr.get(1), holder.colItem1View, 1);
                holder.colItem1View.setOnClickListener(activityListener);
            }else{
                // INVISIBLE, unlike GONE, keeps the empty right slot's space in the layout.
                holder.colItem1View.setVisibility(View.INVISIBLE);
            }
        }else{
            holder.colItem0View.setVisibility(View.INVISIBLE);
            holder.colItem1View.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void fillView(JSONObject proJson, View convertView, int itemIdx) {

        try {
            // 取出json里的数据
            String id = proJson.getString("id");
            String name = proJson.getString("name");
            String desc = proJson.getString("desc");
            String photo = proJson.getString("photo_normal");
            proJson.getString("city_name");
            int followed = proJson.getInt("followed");

            // The column's tag is the record id, which the shared listener receives with the
            // clicked view.
            convertView.setTag(id);
            convertView.setOnClickListener(activityListener);

            ImageView postPhoto = (ImageView) convertView.findViewById(itemIdx == 0 ? R.id.postPhoto0 : R.id.postPhoto1);
            postPhoto.setTag(id);
            // 先显示占位图
            postPhoto.setImageResource(R.drawable.img_bg_hor_card);

            try {
                // URLs ending in "gif" or "GIF" go to the inherited loadImage and all others to
                // Glide; mixed case such as "Gif" goes to Glide. Failures are swallowed so the
                // text fields still get filled.
                if( photo.endsWith("gif") || photo.endsWith("GIF")){
                    loadImage(postPhoto, photo);
                }else{
                    Glide.with(context).load(photo).into(postPhoto);
                }
            } catch (Exception e) {}

            TextView itemTitle = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.itemTitle0 : R.id.itemTitle1);
            itemTitle.setTag(id);
            itemTitle.setText(name);
            TextView itemTag = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.itemTag0 : R.id.itemTag1);
            itemTag.setText(desc);

            TextView followBtn = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.followBtn0 : R.id.followBtn1);

            followBtn.setOnClickListener(activityListener);
            // Only the exact value 1 counts as followed; any other number shows the follow prompt
            // with the "off" tag.
            if(followed == 1){
                followBtn.setText(context.getResources().getString(R.string.followed));
                followBtn.setTag("on"+id);
                followBtn.setTextColor(context.getResources().getColor(R.color.middle_grey));
                followBtn.setBackgroundResource(R.drawable.border_lighter_grey_radius);
            }else{
                followBtn.setText(context.getResources().getString(R.string.set_followers));
                followBtn.setTag("off"+id);
                followBtn.setTextColor(context.getResources().getColor(R.color.white));
                followBtn.setBackgroundResource(R.drawable.border_black_radius);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delView(String id) {
        int fp = -1;
        // Keeps the last index whose tag string equals id, so with duplicates only the last match
        // is removed; items must be non-null here.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTag() != null && items.get(i).getTag().toString().equals(id))
                fp = i;
        }

        if (-1 != fp)
            items.remove(fp);
    }

    public void addViews() {
        // Builds rows from the adapter's own array; calling it twice appends the same records
        // again because items is not cleared first.
        this.addViews(itemArr);
    }

    public void addViews(JSONArray proArr) {
        if(proArr != null && proArr.length() > 0){
            if(this.items == null){
                this.items = new ArrayList<View>();
            }
            int itemsLen = proArr.length();

            int colItems = 2;
            int rowSize = Utils.calRowSize(itemsLen, colItems);

            for(int i = 0;i < rowSize; i++){

                // Each row is a new inflation; nothing is recycled and no holder is stored, unlike
                // in getView.
                View bizItemView = inflater.inflate(resource, null);
                LinearLayout leftView = (LinearLayout) bizItemView.findViewById(R.id.colItem0);
                LinearLayout rightView = (LinearLayout) bizItemView.findViewById(R.id.colItem1);
                // Row i takes records 2i and 2i+1: with 3 records, row 1 fills index 2 on the left
                // and hides the right slot, since 3 is not below 3.
                int lastItemIdx = i * colItems; // left item
                if(lastItemIdx < itemsLen){
                    try {
                        fillView(proArr.getJSONObject(lastItemIdx), leftView, 0);
                    } catch (Exception e) {
                    }
                }
                lastItemIdx ++; // right item
                if(lastItemIdx < itemsLen){
                    try {
                        fillView(proArr.getJSONObject(lastItemIdx), rightView, 1);
                    } catch (Exception e) {
                    }
                }else{
                    rightView.setVisibility(View.INVISIBLE);
                }
                this.items.add(bizItemView);
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    public void removeAllViews(){
        // Drops the list instead of clearing it, so getItems returns null and the next addViews
        // starts a new list.
        this.items = null;
    }
}
