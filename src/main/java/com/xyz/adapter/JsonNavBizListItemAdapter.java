/*
 * Builds one biz_list_nav_item view for each business entry in a JSON array, showing its photo,
 * its name and a follow toggle, and getViews returns these views for the caller to place. The row
 * and its toggle share one click listener: the row's tag is the business id, and the toggle's tag
 * holds both the follow state and the id.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonNavBizListItemAdapter extends ImageLoader
{
  private JSONArray resultArr;
  private View.OnClickListener activityListener;
  private Context context;
  protected LayoutInflater inflater;
  
  public JsonNavBizListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr)
  {
    this.context = context;
    this.activityListener = activityListener;
    this.resultArr = resultArr;
    
    this.inflater = LayoutInflater.from(context);
  }
  
  public int getCount()
  {
    if (this.resultArr != null) {
      return this.resultArr.length();
    }
    return 0;
  }
  
  public Object getItem(int position)
  {
    return Integer.valueOf(position);
  }
  
  public long getItemId(int position)
  {
    return position;
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    return null;
  }
  
  public ArrayList<View> getViews()
  {
    // Returns null, not an empty list, when there are no entries.
    if ((this.resultArr == null) || (this.resultArr.length() <= 0)) {
      return null;
    }
    ArrayList<View> views = new ArrayList();
    for (int i = 0; i < this.resultArr.length(); i++) {
      try
      {
        JSONObject item = this.resultArr.getJSONObject(i);
        
        // get followed by string concatenation accepts a numeric or a string id, e.g. 7 becomes
        // "7".
        String id = item.get("id") + "";
        
        String title = item.getString("name");
        
        String photoUrl = item.getString("photo_normal");
        
        // name, photo_normal and followed are required; an entry missing any of them is printed
        // and skipped.
        int followed = item.getInt("followed");
        
        View convertView = this.inflater.inflate(R.layout.biz_list_nav_item, null);
        convertView.setTag(id);
        convertView.setOnClickListener(this.activityListener);
        
        ImageView itemPhotoView = (ImageView)convertView.findViewById(R.id.itemPhoto);
        loadImage(itemPhotoView, photoUrl);
        
        TextView itemTitle = (TextView)convertView.findViewById(R.id.itemTitle);
        
        Button wishButton = (Button)convertView.findViewById(R.id.wishBtn);
        // Only followed equal to 1 counts as followed; the tag then reads "on" plus the id, e.g.
        // "on7", and otherwise "off7", each with its matching icon.
        if (followed == 1)
        {
          wishButton.setTag("on" + id);
          wishButton.setBackgroundResource(R.drawable.ilike_on);
        }
        else
        {
          wishButton.setTag("off" + id);
          wishButton.setBackgroundResource(R.drawable.ilike_off);
        }
        wishButton.setOnClickListener(this.activityListener);
        
        itemTitle.setText(title);
        views.add(convertView);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return views;
  }
}
