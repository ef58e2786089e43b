/*
 * Shows a JSON array of product posts as rows of two cards. It does this either through the
 * adapter path, where getCount and getView use a recycled holder, or by building row views ahead
 * of time with addViews into items. Both paths put entries 2r and 2r+1 into row r and call
 * fillView. fillView parses one post: the price nested as JSON text, plus an optional trade type
 * and optional offer and check flags. It binds a photo or video thumbnail, a tag label, a supports
 * line, the poster's avatar and name, the level, likes and price. Two listeners are shared:
 * activityListener for the card, avatar, poster name and like icon, and rootActivityListener for
 * the options icon alone. Tags carry what each click needs: the whole record on the card and
 * options icon, the poster id on the avatar and name, and "on"/"off" plus the id on the like icon.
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
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonColsProductListAdapter extends ImageLoader {
    protected Context context;
    protected int resource;
    protected LayoutInflater inflater;

    /**
     * Receives clicks on the card, avatar, poster name and like icon.
     */
    private View.OnClickListener activityListener = null;
    /**
     * Receives clicks on the options icon only, whose tag is the full record.
     */
    private View.OnClickListener rootActivityListener = null;
    /**
     * The flat list of posts; the constructor and setProArr put an empty array in place of null.
     */
    private JSONArray proArr = null;
    /**
     * Row views built by addViews; null before the first non-empty call and again after
     * removeAllViews.
     */
    private List<View> items = null;

    public JSONArray getProArr() {
        return proArr;
    }

    public void setProArr(JSONArray proArr) {
        if(proArr == null){
            this.proArr = new JSONArray();
        }else{
            this.proArr = proArr;
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if(proArr != null){
            int colItems = 2;
            int itemsLen = proArr.length();
            // Rounds up to whole rows of two: 7 posts give 7/2 + 1 = 4 rows, 6 give 3, and 0 give
            // 0.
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
            // Uses position as a flat index; an out-of-range index throws inside get and null is
            // returned.
            return proArr.get(position);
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
     * @param proArr
     * @param activityListener
     * @param rootActivityListener
     */
    public JsonColsProductListAdapter(Context context, int resource , JSONArray proArr,
                                      View.OnClickListener activityListener, View.OnClickListener rootActivityListener) {
        this.inflater=LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if(proArr == null){
            this.proArr = new JSONArray();
        }else{
            this.proArr = proArr;
        }
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
    }

    @Override
    public View getView(int position, View _convertView, ViewGroup parent) {
        View convertView = _convertView;

        ColsProductItemListHolder holder = null;

        if (convertView == null) {

            convertView = inflater.inflate(resource, null);

            // The holder keeps both column layouts on the row's tag so recycled rows reuse them.
            holder = new ColsProductItemListHolder();
            holder.colItem0View = (LinearLayout) convertView.findViewById(R.id.colItem0);
            holder.colItem1View = (LinearLayout) convertView.findViewById(R.id.colItem1);

            convertView.setTag(holder);
        } else {
            // Reuse the holder stored on the recycled row view.
            holder = (ColsProductItemListHolder) convertView.getTag();
        }
        int numOfCol = 2;
        int itemsLen = proArr.length();
        // Counts the posts left from this row's start: with 3 posts, row 1 gives 3 - 2 = 1, so the
        // right column is hidden.
        int myColSize = (itemsLen - position * numOfCol);
        if ( myColSize < numOfCol){
            numOfCol = myColSize;
        }
        List<JSONObject> colItemArr = new ArrayList<JSONObject>();
        // Gathers up to two objects from position*2; an entry that is not an object is skipped and
        // the next one moves into the left column.
        for(int j = position*2 ; j < (position*2 + numOfCol) && j < proArr.length() ;j++){
            try {
                colItemArr.add(proArr.getJSONObject(j));
            } catch (Exception e) {}
        }

        if(colItemArr.size() > 0){
            fillView(colItemArr.get(0), holder.colItem0View, 0);
            holder.colItem0View.setOnClickListener(activityListener);
            // Visibility is reset on each bind because a recycled row may have had its right
            // column hidden.
            holder.colItem0View.setVisibility(View.VISIBLE);
            if(colItemArr.size() > 1){
                holder.colItem1View.setVisibility(View.VISIBLE);
                fillView(colItemArr.get(1), holder.colItem1View, 1);
                holder.colItem1View.setOnClickListener(activityListener);
            }else{
                holder.colItem1View.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    public void fillView(JSONObject proJson, View convertView, int itemIdx) {

        try {
            // 取出json里的数据
            String id = proJson.getString("id");
            // All getString and getInt reads without a has check are required; a missing key
            // throws, and the outer catch logs it and leaves the rest of the column unchanged.
            String adderId = proJson.getString("adder_id");
            String adderName = proJson.getString("adder_name");
            String adderPhoto = proJson.getString("adder_photo");
            proJson.getString("add_time");
            // "Lv1" is shown when the post has no adder_level key.
            String adderLevel = "Lv1";
            if(proJson.has("adder_level")){
                adderLevel = proJson.getString("adder_level");
            }
            // The cast expects photos to be a JSON array; any other type throws
            // ClassCastException, which the outer catch also logs.
            JSONArray photos = (JSONArray) proJson.get("photos");
            String title = proJson.getString("title");
            // price 是一个 JSON 字符串, 取其中的 "p"
            String price = proJson.getString("price");

            // Non-empty price text is parsed as JSON, so {"p":"12"} yields 12; text that is not
            // JSON or has no p throws and ends the fill.
            if(!Utils.isNullOrEmpty(price)){
                JSONObject priceObj = new JSONObject(price);
                price = priceObj.getString("p");
            }

            String favsCount = proJson.getString("favs_count");
            boolean faved = Utils.toBooleanValue(proJson.getString("faved"));
            // Trimmed so that surrounding whitespace does not change the emptiness check that
            // picks video over photo.
            String videoUrl = proJson.getString("video_url").trim();
            int tradeType = 0; // trade_type :　0 普通, 1 紧急,  2 轻松
            // Unlike the keys above, these three are optional; a post without them keeps the
            // default 0.
            if(proJson.has("trade_type")){
                tradeType = Utils.toIntValue(proJson.getString("trade_type"), 0);
            }

            int supportOffer = 0;  // support_offer : 是否支持还价  1 支持,  0 不支持
            if(proJson.has("support_offer")){
                supportOffer = Utils.toIntValue(proJson.getString("support_offer"), 0);
            }

            int  supportCheck = 0; // support_check : 是否支持查验 1 支持,  0 不支持
            if(proJson.has("support_check")){
                supportCheck = Utils.toIntValue(proJson.getString("support_check"), 0);
            }

            // The card carries the whole record rather than only the id, so the listener gets the
            // full post from the clicked view.
            convertView.setTag(proJson);
            convertView.setOnClickListener(activityListener);

            ImageView postPhoto = (ImageView) convertView.findViewById(itemIdx == 0 ? R.id.postPhoto0 : R.id.postPhoto1);
            postPhoto.setTag(id);
            // 先显示占位图
            postPhoto.setImageResource(R.drawable.img_bg_hor_card);

            FrameLayout videoItemBox = (FrameLayout) convertView.findViewById(itemIdx == 0 ? R.id.videoItemBox0 : R.id.videoItemBox1);
            ImageView videoItem = (ImageView) convertView.findViewById(itemIdx == 0 ? R.id.videoItem0 : R.id.videoItem1);
            // The thumbnail is reset to the placeholder first so a recycled row never shows the
            // previous post's frame while loading.
            videoItem.setImageResource(R.drawable.img_bg_hor_card);

            // A non-empty video URL hides the photo and loads that URL into the video thumbnail
            // with Glide; otherwise the first photo's url is shown, or no_pic_vertical when photos
            // is empty.
            if(!Utils.isNullOrEmpty(videoUrl)){
                postPhoto.setVisibility(View.GONE);
                videoItemBox.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context).load(videoUrl).into(videoItem);
                } catch (Exception e) { }

            }else{
                videoItemBox.setVisibility(View.GONE);
                postPhoto.setVisibility(View.VISIBLE);

                if(photos.length() == 0){
                    postPhoto.setImageResource(R.drawable.no_pic_vertical);
                }else{
                    try {
                        String photoUrl = ((JSONObject) photos.get(0)).getString("url");
                        // Only lowercase or uppercase "gif" endings go to the inherited loadImage;
                        // everything else goes through Glide, and load failures are swallowed.
                        if( photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")){
                            loadImage(postPhoto, photoUrl);
                        }else{
                            Glide.with(context).load(photoUrl).into(postPhoto);
                        }
                    } catch (Exception e) { }
                }
            }
            TextView itemTag = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.itemTag0 : R.id.itemTag1);
            // Trade types 1 and 2 show a coloured label; any other value sets the normal text but
            // hides the label with GONE.
            if(tradeType == 1){
                itemTag.setText(context.getResources().getString(R.string.urgent));
                itemTag.setTextColor(context.getResources().getColor(R.color.colorAccent));
                itemTag.setVisibility(View.VISIBLE);
            }else if(tradeType == 2){
                itemTag.setText(context.getResources().getString(R.string.ease));
                itemTag.setTextColor(context.getResources().getColor(R.color.app_color));
                itemTag.setVisibility(View.VISIBLE);
            }else{
                itemTag.setText(context.getResources().getString(R.string.normal));
                itemTag.setTextColor(context.getResources().getColor(R.color.light_black));
                itemTag.setVisibility(View.GONE);
            }

            FrameLayout itemProperties = (FrameLayout) convertView.findViewById(itemIdx == 0 ? R.id.itemProperties0 : R.id.itemProperties1);
            TextView supportsView = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.itemSupports0 : R.id.itemSupports1);

            // With both flags 1 the line is the bargain text, a dot with spaces around it, then
            // the check text; with one flag it is only that text; with neither, both the frame and
            // the text are GONE.
            if(supportOffer == 1 || supportCheck == 1){
                itemProperties.setVisibility(View.VISIBLE);

                StringBuffer buff = new StringBuffer();

                if(supportOffer == 1){
                    buff.append(context.getResources().getString(R.string.bargin_price));
                }

                if(supportCheck == 1){
                    if(buff.length() > 0){
                        buff.append(" ").append(context.getResources().getString(R.string.dot)).append(" ");
                        buff.append(context.getResources().getString(R.string.check_product));
                    }else{
                        buff.append(context.getResources().getString(R.string.check_product));
                    }
                }
                supportsView.setText(buff.toString());
                supportsView.setVisibility(View.VISIBLE);

            }else{
                itemProperties.setVisibility(View.GONE);
                supportsView.setVisibility(View.GONE);
            }

            TextView itemTitle = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.itemTitle0 : R.id.itemTitle1);
            itemTitle.setTag(id);

            TextView itemPrice = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.itemPrice0 : R.id.itemPrice1);

            ImageView itemOpt = (ImageView) convertView.findViewById(itemIdx == 0 ? R.id.itemOpt0 : R.id.itemOpt1);
            // The options icon carries the full record and reports to rootActivityListener rather
            // than the card's listener.
            itemOpt.setTag(proJson);
            itemOpt.setOnClickListener(rootActivityListener);

            ImageCircleView adderPhotoView = (ImageCircleView) convertView.findViewById(itemIdx == 0 ? R.id.adderPhoto0 : R.id.adderPhoto1);
            adderPhotoView.setImageResource(R.drawable.img_bg_hor_card);

            // The avatar follows the same gif routing as the photo, with its own try blocks, so a
            // failed load still lets the id tag and listener be set.
            if( adderPhoto.endsWith("gif") || adderPhoto.endsWith("GIF")){
                try {
                    loadImage(adderPhotoView, adderPhoto);
                } catch (Exception e) { }
            }else{
                try {
                    Glide.with(context).load(adderPhoto).into(adderPhotoView);
                } catch (Exception e) { }
            }
            adderPhotoView.setTag(adderId);
            adderPhotoView.setOnClickListener(activityListener);
            TextView posterNameView = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.posterName0 : R.id.posterName1);
            TextView levelView = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.level0 : R.id.level1);
            ImageView favsIcon = (ImageView) convertView.findViewById(itemIdx == 0 ? R.id.favsIcon0 : R.id.favsIcon1);
            favsIcon.setOnClickListener(activityListener);

            TextView favsCountView = (TextView) convertView.findViewById(itemIdx == 0 ? R.id.favsCount0 : R.id.favsCount1);
            favsCountView.setText(favsCount);
            favsCountView.setTag(id);
            // The "on"/"off" prefix on the icon tag tells the listener the current like state for
            // the same id; the count text turns red when liked.
            if(faved){
                favsIcon.setImageResource(R.drawable.ilike_on);
                favsIcon.setTag("on"+id);
                favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
            }else{
                favsIcon.setImageResource(R.drawable.ilike_off);
                favsIcon.setTag("off"+id);
                favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
            }

            // Prefixes the money_rmb string to the extracted price; an empty price shows "..." and
            // stays visible.
            if(!Utils.isNullOrEmpty(price)){
                itemPrice.setText(context.getResources().getString(R.string.money_rmb)+ price);
                itemPrice.setVisibility(View.VISIBLE);
            }else{
                itemPrice.setText("...");
                itemPrice.setVisibility(View.VISIBLE);
            }

            // Title, poster name and level are set last, so an exception in any earlier step
            // leaves them with the recycled row's old text.
            itemTitle.setText(title);
            posterNameView.setText(adderName);
            posterNameView.setTag(adderId);
            posterNameView.setOnClickListener(activityListener);
            levelView.setText(adderLevel);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delView(String id) {
        int fp = -1;
        for (int i = 0; i < items.size(); i++) {
            // Reads each row's tag once and keeps the last index whose string form equals id;
            // items must be non-null.
            Object tag = items.get(i).getTag();
            if (tag != null && tag.toString().equals(id))
                fp = i;
        }

        if (-1 != fp)
            items.remove(fp);
    }

    public void addViews() {
        // Appends rows for the adapter's own array; repeated calls add the same posts again.
        this.addViews(proArr);
    }

    public void addViews(JSONArray proArr) {
        // The parameter hides the field, so this appends rows for the given batch without
        // replacing proArr, and getCount still counts only the field.
        if(proArr != null && proArr.length() > 0){
            if(this.items == null){
                this.items = new ArrayList<View>();
            }
            int itemsLen = proArr.length();

            int colItems = 2;
            int rowSize = Utils.calRowSize(itemsLen, colItems);

            for(int i = 0;i < rowSize; i++){

                View bizItemView = inflater.inflate(resource, null);
                LinearLayout leftView = (LinearLayout) bizItemView.findViewById(R.id.colItem0);
                LinearLayout rightView = (LinearLayout) bizItemView.findViewById(R.id.colItem1);
                // Row i fills posts 2i and 2i+1: with 5 posts, row 2 fills index 4 on the left and
                // hides the right slot.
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
                    // INVISIBLE keeps the empty slot's space in the layout, unlike GONE.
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
        // Sets the list to null rather than clearing it, so getItems returns null until addViews
        // runs again.
        this.items = null;
    }
}
