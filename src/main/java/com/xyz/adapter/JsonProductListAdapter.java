/*
 * Keeps a growing list of prebuilt product row views and serves them to a list widget by position.
 * JsonProductListItemAdapter builds the rows from JSON arrays: addViews() uses the array given to
 * the constructor, and addViews(JSONArray) appends rows for further arrays. removeAllViews drops
 * the list, so getCount falls to 0 until the next add. getView hands back the stored row, wraps
 * its tag in a ProductItemListHolder and wires the favourites box to the activity listener.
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

//该类用于管理完全来自json的product数据
public class JsonProductListAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    /**
     * Null until the first non-empty addViews; getCount treats null as empty.
     */
    private List<View> items;
    private JSONArray proArr;
    private boolean editable;

    public JsonProductListAdapter(Context context, View.OnClickListener activityListener,JSONArray proArr,boolean editable){
        this.context=context;
        this.activityListener = activityListener;
        this.editable=editable;
        this.proArr=proArr;
    }
    @Override
    public int getCount() {
        if (items!=null) return items.size();
        else return 0;
    }
    @Override
    public Object getItem(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse convertView only when its holder was made for this same position; otherwise serve
        // the stored row for that position.
        if(convertView!=null&&((ProductItemListHolder)convertView.getTag()).pos==position){
            return convertView;
        }else{
            ProductItemListHolder holder = new ProductItemListHolder ();
            View itemView=items.get(position);
            holder.favsBoxView =(LinearLayout) itemView.findViewById(R.id.favsBox);
            holder.favsBoxView.setOnClickListener(activityListener);
            // Keep an existing holder's item, take the tag itself if it is a JSONObject, else
            // null; the row's tag is then replaced by the new holder.
            holder.item = (itemView.getTag() instanceof ProductItemListHolder)?((ProductItemListHolder)itemView.getTag()).item:((itemView.getTag() instanceof JSONObject)?(JSONObject)itemView.getTag():null);
            itemView.setTag(holder);
            return itemView;
        }
    }

    public void delView(String postId){
        int tempPos=-1;
        for (int i=0;i<items.size();i++ ) {
            View itemView = items.get(i);
            // If several rows match, the last match is removed; nothing is removed when none
            // match.
            if(itemView.getTag().toString().equals(postId)){
                tempPos=i;
            }
        }
        if(tempPos>-1) items.remove(tempPos);
    }

    public void addViews(){
        if(proArr!=null&&proArr.length()>0){
            this.addViews(proArr);
        }
    }

    public void addViews(JSONArray proArr){
        if(proArr!=null&&proArr.length()>0){
            if(items==null) items = new ArrayList<View>();
            JsonProductListItemAdapter adapter = new JsonProductListItemAdapter(context,activityListener,proArr,editable);
            List<View> tmpViews = adapter.getViews();
            items.addAll(tmpViews);
        }
    }

    public List<View> getItems(){
        return items;
    }

    public void removeAllViews(){
        items=null;
    }
}
