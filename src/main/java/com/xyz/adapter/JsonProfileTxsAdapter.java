/*
 * Shows a user's listing rows from a JSONArray of JSON objects, either bound one at a time through
 * getView or built up front by addViews into an items list that delView and removeAllViews edit.
 * fillView binds one element. It sets the price, shelf tag, time and title, picks and loads an
 * image with Glide and builds a three-count order summary. Each clickable child gets the element's
 * JSONObject as its tag and one shared listener, and fillView writes "update_status" into that
 * object for the listener to read.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class JsonProfileTxsAdapter extends ImageLoader {

    protected Context context;
    protected int resource;

    protected LayoutInflater inflater;

    /**
     * Never null after construction, since both the constructor and setItemArr swap null for an
     * empty array.
     */
    private JSONArray itemArr;

    private View.OnClickListener activityListener;

    /**
     * Null until addViews gets a non-empty array, and null again after removeAllViews.
     */
    private List<View> items;

    public JsonProfileTxsAdapter(Context context
            , int resource
            , JSONArray itemArr
            , View.OnClickListener activityListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if(itemArr == null){
            this.itemArr = new JSONArray();
        }else{
            this.itemArr = itemArr;
        }
        this.activityListener = activityListener;
    }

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

    public int getCount() {
        return itemArr != null ? itemArr.length() : 0;
    }

    public Object getItem(int position) {
        try{
            // An index out of range makes JSONArray.get throw, which turns into a null result.
            return itemArr.get(position);
        }catch(Exception e){
            return null;
        }
    }

    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ObjectHolder holder;

        // optimize original getView(), i.e., make a static holder, reuse View,
        // to reduce findViewById() call times, reduce memory allocated,
        // and improve performance
        if (convertView == null) {
            // load layout and create a holder
            convertView = inflater.inflate(resource, null);
            holder = new ObjectHolder();
            // The holder stores the inner proItem layout. fillView puts the item id on that view's
            // tag, so the root's tag stays free for the holder.
            holder.itemView = (LinearLayout) convertView
                    .findViewById(R.id.proItem);
            convertView.setTag(holder);
        } else {
            // reuse
            holder = (ObjectHolder) convertView.getTag();
        }

        // Errors are swallowed here and in the next block, so a non-object element leaves a
        // recycled row with its old contents.
        try{
            holder.itemObj = itemArr.getJSONObject(position);
        }catch (Exception e){

        }

        try{
            fillView(itemArr.getJSONObject(position), holder.itemView);
        }catch (Exception e){

        }

        return convertView;
    }

    public void fillView(JSONObject item, View retView){

        try{
            ImageView itemPhoto     = (ImageView)retView.findViewById(R.id.itemPhoto);
            TextView itemTitle      = (TextView)retView.findViewById(R.id.itemTitle);
            // The id string set as tag is what delView compares against.
            retView.setTag(item.getString("id"));

            // price is itself JSON: {"p":"8"} shows as the money_rmb text plus 8. A value that
            // Utils.isNullOrEmpty flags is appended as is.
            String price    = item.getString("price");
            if(!Utils.isNullOrEmpty(price)){
                JSONObject obj = new JSONObject(price);
                price = obj.getString("p");
            }

            TextView itemPrice = (TextView)retView.findViewById(R.id.itemPrice);
            itemPrice.setText(context.getResources().getString(R.string.money_rmb)+price);

            TextView itemTag = (TextView)retView.findViewById(R.id.itemTag);
            int onShelf        = Utils.toIntValue(item.get("on_shelf"));
            String onShelfTxt = Utils.getItemTag(context, onShelf);
            itemTag.setText(onShelfTxt);

            String addTime = item.getString("add_time");

            TextView timeView = (TextView)retView.findViewById(R.id.postTime);
            timeView.setText(context.getString(R.string.add_time1)+": "+addTime);

            ImageView optBtn  = (ImageView)retView.findViewById(R.id.itemOpt);
            // The live JSONObject rides on each button's tag, so the listener sees update_status
            // as written below.
            optBtn.setTag(item);
            optBtn.setOnClickListener(activityListener);

            final TextView shelfBtn  = (TextView)retView.findViewById(R.id.shelfBtn);
            shelfBtn.setTag(item);
            shelfBtn.setOnClickListener(activityListener);

            // update_status holds the target state for the shelf button: off leads to on, on to
            // suspended, suspended to on. Other on_shelf values hide the button and leave any
            // earlier update_status in the object untouched.
            if(onShelf == LesConst.ITEM_OFF){
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.put_back_shelf_tx));
                item.put("update_status", LesConst.ITEM_ON);
            }else if(onShelf == LesConst.ITEM_ON){
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.terminate_tx));
                item.put("update_status", LesConst.ITEM_SUSPENDED);
            }else if(onShelf == LesConst.ITEM_SUSPENDED){
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.continue_shelf_tx));
                item.put("update_status", LesConst.ITEM_ON);
            }else{
                shelfBtn.setVisibility(View.GONE);
            }

            TextView manOrdersBtn  = (TextView)retView.findViewById(R.id.manOrdersBtn);
            manOrdersBtn.setTag(item);
            manOrdersBtn.setOnClickListener(activityListener);

            itemTitle.setText(item.getString("title"));

            // The first cover photo's url wins, then the first photo's url, otherwise adder_photo.
            // cover_photos and photos arrive as JSON strings, and a missing key throws to the
            // outer catch.
            String img  = item.getString("adder_photo");
            JSONArray coverPhotos = new JSONArray(item.getString("cover_photos"));
            if(coverPhotos.length() > 0){
                img  = coverPhotos.getJSONObject(0).getString("url");
            }

            JSONArray photos = new JSONArray(item.getString("photos"));
            if(coverPhotos.length() == 0 && photos.length() > 0){
                img  = photos.getJSONObject(0).getString("url");
            }

            // An image load error is swallowed so the item box and order stats are still bound.
            try{
                Glide.with(context).load(img).into(itemPhoto);
            }catch (Exception e){

            }

            RelativeLayout itemBox  = (RelativeLayout)retView.findViewById(R.id.itemBox);
            itemBox.setTag(item);
            itemBox.setOnClickListener(activityListener);

            //orderStats
            TextView timeTag = (TextView)retView.findViewById(R.id.timeTag);

            // orderStats is a JSON string of {key, val} entries. Each of the three loops takes val
            // from the first entry with its key, and an absent key leaves the count at 0.
            JSONArray orderStatsJSONArray = new JSONArray(item.getString("orderStats"));
            boolean hasData = false;
            int unacceptedNum = 0;
            int unpayNum = 0;
            int deliveringNum = 0;

            if(orderStatsJSONArray.length() > 0) {
                for (int i = 0; i < orderStatsJSONArray.length(); i++) {
                    JSONObject orderStatsObject = orderStatsJSONArray.getJSONObject(i);
                    int key = Utils.toIntValue(orderStatsObject.get("key"));
                    if (LesConst.ORDER_UNACCEPTED == key) {
                        unacceptedNum = Utils.toIntValue(orderStatsObject.get("val"));
                        break;
                    }
                }

                for (int i = 0; i < orderStatsJSONArray.length(); i++) {
                    JSONObject orderStatsObject = orderStatsJSONArray.getJSONObject(i);
                    int key = Utils.toIntValue(orderStatsObject.get("key"));
                    if (LesConst.ORDER_UNPAY == key) {
                        unpayNum = Utils.toIntValue(orderStatsObject.get("val"));
                        break;
                    }
                }

                for (int i = 0; i < orderStatsJSONArray.length(); i++) {
                    JSONObject orderStatsObject = orderStatsJSONArray.getJSONObject(i);
                    int key = Utils.toIntValue(orderStatsObject.get("key"));
                    if (LesConst.ORDER_DELIVERING == key) {
                        deliveringNum = Utils.toIntValue(orderStatsObject.get("val"));
                        break;
                    }
                }
                // A non-empty array always counts as data, even when none of the three keys match.
                // In the format string "#" takes the unaccepted count, "@" the unpaid count and
                // "$" the delivering count. For example, counts 2, 0 and 1 fill those places with
                // 2, 0 and 1.
                hasData = true;
                String orderSubmit = context.getResources().getString(R.string.tx_order_submit_check_format);
                orderSubmit = orderSubmit.replace("#", unacceptedNum+"");
                orderSubmit = orderSubmit.replace("@", unpayNum+"");
                orderSubmit = orderSubmit.replace("$", deliveringNum+"");
                timeTag.setText(orderSubmit);
            }

            // Only an empty orderStats array leads here.
            if(!hasData){
                timeTag.setText(context.getResources().getString(R.string.no_orders_taken));
            }
        }catch(Exception e){
            // Any JSON error ends binding at that point and shows the message in a toast; views
            // not yet set keep their previous text.
            Toast.makeText(context, e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The last view whose tag text equals proId is the one removed, so at most one per call, and
     * none when nothing matches.
     */
    public void delView(String proId){
        int viewPos = -1;
        for(int i = 0;i < items.size();i++){
            View v = items.get(i);
            String currProId = v.getTag().toString();
            if(currProId.equals(proId))viewPos = i;
        }
        if(viewPos > -1)items.remove(viewPos);
    }

    public void addViews(){
        addViews(itemArr);
    }

    /**
     * Adds to the existing list, one fresh inflation per element, so repeated calls with the same
     * array duplicate rows. Null or empty input changes nothing.
     */
    public void addViews(JSONArray additional){
        if(additional != null && additional.length() > 0){
            if(items == null){
                items = new ArrayList<View>();
            }

            int addedViewsLength = additional.length();

            for(int i = 0;i < addedViewsLength;i++){ //添加View
                View imageView = inflater.inflate(resource, null);
                LinearLayout imageBox = (LinearLayout)imageView.findViewById(R.id.proItem);
                // Even a non-object element gets its unfilled view added, keeping one view per
                // element.
                try{
                    JSONObject jo = additional.getJSONObject(i);
                    fillView(jo, imageBox);
                }catch(Exception e){
                }
                items.add(imageView);
            }
        }
    }

    public List<View> getItems(){
        return items;
    }

    public void removeAllViews(){
        // Nulls the list rather than clearing it, so getItems returns null until addViews runs
        // again.
        items = null;
    }

}
