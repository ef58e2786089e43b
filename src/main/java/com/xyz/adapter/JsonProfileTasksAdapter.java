/*
 * Shows a user's task list as rows built from a JSONArray of JSON objects, in one of two ways:
 * getView inflates or reuses a row and binds one element, while addViews inflates one view per
 * element into an items list that delView and removeAllViews later trim or drop. fillView does the
 * binding for both paths. It reads the element's fields, sets the texts, loads a cover image with
 * Glide and turns order-stat counts into a summary line. It also hangs the element's JSONObject on
 * several child views that share one click listener. The listener therefore reads the same object
 * fillView edits, including the "update_status" key it writes.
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

public class JsonProfileTasksAdapter extends ImageLoader {

    protected Context context;
    protected int resource;

    protected LayoutInflater inflater;

    /**
     * Backing data for getView. The constructor and setItemArr replace null with an empty array,
     * so it is never null after construction and getCount is just its length.
     */
    private JSONArray itemArr;

    /**
     * One listener for every clickable child that fillView wires up; it tells rows and buttons
     * apart only through the JSONObject each child carries as its tag.
     */
    private View.OnClickListener activityListener;

    /**
     * Eagerly built row views, kept apart from itemArr. It stays null until addViews receives a
     * non-empty array and goes back to null in removeAllViews, so getItems can return null.
     */
    private List<View> items;

    public JsonProfileTasksAdapter(Context context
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
            // JSONArray.get throws for an index out of range, so a bad position yields null
            // instead of an exception.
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
            // The holder keeps the inner proItem layout, not the inflated root. fillView
            // overwrites the tag of the view it fills with the item id, which leaves the root's
            // tag free to hold the holder.
            holder.itemView = (LinearLayout) convertView
                    .findViewById(R.id.proItem);
            convertView.setTag(holder);
        } else {
            // reuse
            holder = (ObjectHolder) convertView.getTag();
        }

        // Errors here and in the next block are swallowed. If a position is not a JSON object, a
        // recycled row keeps showing the previous item's contents.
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
            // The filled view's tag becomes the id string; delView matches rows by the tag's
            // toString.
            retView.setTag(item.getString("id"));

            // price holds a nested JSON string. For a value like {"p":"12.5"} the label reads as
            // the money_rmb text followed by 12.5. When Utils.isNullOrEmpty flags it, the raw
            // value is appended unparsed.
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

            int timeBeforeAfterLottery  = Utils.toIntValue(item.get("time_before_after"));
            int isLottery               = Utils.toIntValue(item.get("is_lottery"));
            String lotteryPicked        = Utils.toStringValue(item.get("lottery_picked"));

            String addTime = item.getString("add_time");

            TextView timeView = (TextView)retView.findViewById(R.id.postTime);
            timeView.setText(context.getString(R.string.add_time1)+": "+addTime);

            ImageView optBtn  = (ImageView)retView.findViewById(R.id.itemOpt);
            // Each button gets the whole live JSONObject as its tag, so the listener also sees the
            // update_status written below.
            optBtn.setTag(item);
            optBtn.setOnClickListener(activityListener);

            final TextView drawLotteryBtn  = (TextView)retView.findViewById(R.id.drawLotteryBtn);
            drawLotteryBtn.setTag(item);
            drawLotteryBtn.setOnClickListener(activityListener);

            final TextView shelfBtn  = (TextView)retView.findViewById(R.id.shelfBtn);
            shelfBtn.setTag(item);
            shelfBtn.setOnClickListener(activityListener);

            // update_status is the state the shelf button would move the item to: off goes to on,
            // on goes to suspended, and suspended goes back to on. Any other on_shelf value hides
            // the button and writes nothing, so an update_status left from an earlier fill of the
            // same object stays.
            if(onShelf == LesConst.ITEM_OFF){
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.put_back_shelf_task));
                item.put("update_status", LesConst.ITEM_ON);
            }else if(onShelf == LesConst.ITEM_ON){
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.terminate_task));
                item.put("update_status", LesConst.ITEM_SUSPENDED);
            }else if(onShelf == LesConst.ITEM_SUSPENDED){
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.continue_shelf_task));
                item.put("update_status", LesConst.ITEM_ON);
            }else{
                shelfBtn.setVisibility(View.GONE);
            }

            // The draw button shows only when is_lottery is 1 and time_before_after is 2. In that
            // case it also hides the shelf button set above, so this check has to come after the
            // on_shelf branch. Its label depends on whether lottery_picked has a value.
            if(isLottery == 1 && timeBeforeAfterLottery == 2) {
                shelfBtn.setVisibility(View.GONE);
                if (Utils.isNullOrEmpty(lotteryPicked)) {
                    drawLotteryBtn.setText(context.getResources().getString(R.string.start_draw_lottery));
                } else {
                    drawLotteryBtn.setText(context.getResources().getString(R.string.view_lottery_result));
                }
                drawLotteryBtn.setVisibility(View.VISIBLE);
            }else{
                drawLotteryBtn.setVisibility(View.GONE);
            }


            TextView manOrdersBtn  = (TextView)retView.findViewById(R.id.manOrdersBtn);
            manOrdersBtn.setTag(item);
            manOrdersBtn.setOnClickListener(activityListener);

            itemTitle.setText(item.getString("title"));

            // Image precedence is the first cover photo's url, then the first photo's url, then
            // adder_photo. For example, an empty cover_photos with two photos loads the first
            // photo. Both arrays are JSON strings parsed here, and a missing key throws to the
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

            // Glide errors are swallowed so a failed image load still lets the item box and order
            // stats below be bound.
            try{
                Glide.with(context).load(img).into(itemPhoto);
            }catch (Exception e){

            }

            RelativeLayout itemBox  = (RelativeLayout)retView.findViewById(R.id.itemBox);
            itemBox.setTag(item);
            itemBox.setOnClickListener(activityListener);

            //orderStats
            TextView timeTag = (TextView)retView.findViewById(R.id.timeTag);

            // orderStats is a JSON string of {key, val} entries. Each loop takes val from the
            // first entry whose key matches, and a status with no entry counts as 0.
            JSONArray orderStatsJSONArray = new JSONArray(item.getString("orderStats"));
            boolean hasData = false;
            int preparingNum = 0;
            int checkingNum = 0;

            if(orderStatsJSONArray.length() > 0) {
                for (int i = 0; i < orderStatsJSONArray.length(); i++) {
                    JSONObject orderStatsObject = orderStatsJSONArray.getJSONObject(i);
                    int key = Utils.toIntValue(orderStatsObject.get("key"));
                    if (LesConst.ORDER_PREPARING == key) {
                        preparingNum = Utils.toIntValue(orderStatsObject.get("val"));
                        break;
                    }
                }

                for (int i = 0; i < orderStatsJSONArray.length(); i++) {
                    JSONObject orderStatsObject = orderStatsJSONArray.getJSONObject(i);
                    int key = Utils.toIntValue(orderStatsObject.get("key"));
                    if (LesConst.ORDER_CHECKING == key) {
                        checkingNum = Utils.toIntValue(orderStatsObject.get("val"));
                        break;
                    }
                }
                // Any non-empty stats array counts as data, even if neither key is found. Stats
                // holding only other keys put 0 in both places. In the format string, "#" receives
                // the preparing count and "@" the checking count.
                hasData = true;
                String orderSubmit = context.getResources().getString(R.string.task_order_submit_check_format);
                orderSubmit = orderSubmit.replace("#", preparingNum+"");
                orderSubmit = orderSubmit.replace("@", checkingNum+"");
                timeTag.setText(orderSubmit);
            }

            // Reached only when orderStats parsed to an empty array.
            if(!hasData){
                timeTag.setText(context.getResources().getString(R.string.no_orders_taken));
            }

        }catch(Exception e){
            // A JSON error anywhere above stops binding at that step and shows the exception
            // message as a toast. Views not reached yet keep whatever they showed before.
            Toast.makeText(context, e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scans every view and keeps the last index whose tag text equals proId, so one call removes
     * at most one view; with no match the list is untouched.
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
     * Appends rather than replaces, with a fresh inflation of resource for each element, so
     * calling twice with the same array doubles the rows. A null or empty array leaves items as it
     * was, possibly null.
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
                // The view is added even when the element is not a JSON object, so items keeps
                // exactly one view per array element.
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
        // Drops the list instead of clearing it; the next addViews with data starts a new one.
        items = null;
    }

}
