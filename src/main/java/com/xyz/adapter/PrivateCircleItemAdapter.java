/*
 * Prebuilds one row per circle JSON object into items, showing the circle's name, icon and member
 * count. Each row's root view, its name label and its icon are all tagged with the circle id.
 * getCount and getView serve only that prebuilt list, so addViews must run first.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateCircleItemAdapter extends ImageLoader {

    private Context context;
    private JSONArray circleArr;
    /**
     * Null until a non-empty addViews call; getCount treats null as zero rows.
     */
    private List<View> items;

    public PrivateCircleItemAdapter(Context context, JSONArray circleArr){
        this.context = context;
        this.circleArr = circleArr;
    }

    public int getCount() {
        if(items != null){
            return items.size();
        }
        return 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the prebuilt row and ignores convertView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position);
    }

    public List<View> getItems(){
        return this.items;
    }
    
    public void addViews(){
        addViews(circleArr);
    }
    
    /**
     * Appends; an element that is not an object, or lacks a key read by get or getString, is
     * printed and skipped.
     */
    public void addViews(JSONArray circleArr){
        
        if(circleArr != null && circleArr.length() > 0){
            
            if(items == null){
                items = new ArrayList<View>();
            }
            
            for(int i=0; i<circleArr.length(); i++){

                try {
                    JSONObject circleObj = (JSONObject)circleArr.get(i);
                    // get returns whatever JSON value holds the id, and Utils.toStringValue turns
                    // it into the tag string.
                    String circleId = Utils.toStringValue(circleObj.get("id"));
                    String circleName = circleObj.getString("name");
                    
                    View view = View.inflate(context, R.layout.circle_item, null);
                    
                    view.setTag(circleId); // 生活圈元素标识 
                    
                    ImageView listCirclePhoto = (ImageView)view.findViewById(R.id.listCirclePhoto);
                    TextView circleNameView = (TextView)view.findViewById(R.id.circleName);
                    TextView membersCountView = (TextView)view.findViewById(R.id.membersCount);
                    
                    circleNameView.setText(circleName);
                    circleNameView.setTag(circleId);
                    
                    String coverIcon = circleObj.getString("circle_icon");
                    // A null or empty icon falls back to the default group drawable instead of
                    // calling loadImage.
                    if(!Utils.isNullOrEmpty(coverIcon)){                    
                        loadImage(listCirclePhoto, coverIcon);
                    }else{                        
                        listCirclePhoto.setImageResource(R.drawable.default_group_icon);
                    }
                    listCirclePhoto.setTag(circleId);
                    
                    // get throws when subscriber_count is absent, so the row is skipped; the "0"
                    // is the fallback passed to toStringValue.
                    String countTip = Utils.toStringValue(circleObj.get("subscriber_count"), "0");
                    membersCountView.setText(countTip + " 位成员");
                    
                    items.add(view);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
   
        }
    }
    
    
}
