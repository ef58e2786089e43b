/*
 * Serves a list of prebuilt product views instead of binding data per position. addViews passes a
 * JSONArray to JsonRelativeProductListItemAdapter and appends the views its getViews returns.
 * getView then hands back the stored view for each position, wrapped in a ProductItemListHolder.
 * getCount follows the stored views, so the list is empty until addViews has run.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRelativeProductListAdapter extends ImageLoader {

    private View.OnClickListener activityListener;

    private List<View> items;

    private Context context;

    private boolean editable;

    private JSONArray proArr;

    public JsonRelativeProductListAdapter(Context context
            , View.OnClickListener activityListener, JSONArray proArr, boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.editable = editable;
        // proArr may be null; the no-argument addViews checks it before use.
        this.proArr = proArr;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        // Returns the position itself, not the JSON element.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ProductItemListHolder holder;

        // optimize original getView(), i.e., make a static holder, reuse View,
        // to reduce findViewById() call times, reduce memory allocated,
        // and improve performance
        if (convertView != null && ((ProductItemListHolder) convertView.getTag()).pos == position) {
            // reuse
            holder = (ProductItemListHolder) convertView.getTag();
        } else {
            // load layout and create a holder
            holder = new ProductItemListHolder();

            View item = items.get(position);
            holder.favsBoxView = (LinearLayout)item.findViewById(R.id.favsBox);
            holder.favsBoxView.setOnClickListener(activityListener);

            //reset the item
            holder.item = (item.getTag() instanceof  ProductItemListHolder) ? ((ProductItemListHolder)item.getTag()).item : (item.getTag() instanceof JSONObject ? (JSONObject)item.getTag() : null);

            convertView = item;
            convertView.setTag(holder);
        }

        return convertView;
    }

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
        if(proArr != null && proArr.length() > 0) {
            addViews(proArr);
        }
    }

    public void addViews(JSONArray additional){
        if(additional != null && additional.length() > 0){
            if(items == null){
                items = new ArrayList<View>();
            }

            // A new item adapter is created for each batch, and only its views are kept.
            JsonRelativeProductListItemAdapter prodcutListAdapter = new JsonRelativeProductListItemAdapter(context, activityListener, additional, editable);
            List<View> productViews =  prodcutListAdapter.getViews();
            this.items.addAll(productViews);
        }
    }

    public List<View> getItems(){
        return items;
    }

    public void removeAllViews(){
        items = null;
    }

    public long getItemId(int pos) {
        return pos;
    }
}
