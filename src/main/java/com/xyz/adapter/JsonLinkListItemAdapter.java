/*
 * Turns a JSON array of title and link entries into inflated page_link_item views, which getViews
 * returns for the caller to place. Each row, its link text and, in editable mode, its up, delete
 * and down buttons all report to one shared click listener, which tells them apart by their tags.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLinkListItemAdapter extends ImageLoader
{
  private JSONArray resultArr;
  private boolean editable;
  private View.OnClickListener activityListener;
  private Context context;
  
  public JsonLinkListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr, boolean editable)
  {
    this.context = context;
    this.activityListener = activityListener;
    this.resultArr = resultArr;
    this.editable = editable;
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
  
  /**
   * Returns null, not an empty list, when there are no entries. An entry that is not an object is
   * printed and skipped, so a view's position in the result can differ from the index in its tag.
   */
  public ArrayList<View> getViews()
  {
    if ((this.resultArr == null) || (this.resultArr.length() <= 0)) {
      return null;
    }
    ArrayList<View> views = new ArrayList();
    for (int i = 0; i < this.resultArr.length(); i++) {
      try
      {
        JSONObject item = this.resultArr.getJSONObject(i);
        
        // A missing title or link gives empty text rather than dropping the row.
        String title = item.has("title") ? item.getString("title") : "";
        
        String link = item.has("link") ? item.getString("link") : "";
        
        View convertView = View.inflate(this.context, R.layout.page_link_item, null);
        // The root and the buttons are tagged with the entry's index in resultArr, while the link
        // text is tagged with the link itself.
        convertView.setTag(Integer.valueOf(i));
        convertView.setOnClickListener(this.activityListener);
        
        TextView itemTitle = (TextView)convertView.findViewById(R.id.itemTitle);
        itemTitle.setText(title);
        
        TextView itemView = (TextView)convertView.findViewById(R.id.itemText);
        itemView.setText(link);
        itemView.setTag(link);
        
        LinearLayout optBox = (LinearLayout)convertView.findViewById(R.id.optBox);
        ImageView itemUpImg;
        ImageView itemDelImg;
        ImageView itemDownImg;
        // Editable rows show the up, delete and down buttons (0 is VISIBLE); read-only rows hide
        // them (8 is GONE) and make the link text clickable instead.
        if (this.editable)
        {
          optBox.setVisibility(0);
          itemUpImg = (ImageView)convertView.findViewById(R.id.itemUp);
          itemUpImg.setTag(Integer.valueOf(i));
          itemUpImg.setOnClickListener(this.activityListener);
          itemDelImg = (ImageView)convertView.findViewById(R.id.itemDel);
          itemDelImg.setTag(Integer.valueOf(i));
          itemDelImg.setOnClickListener(this.activityListener);
          itemDownImg = (ImageView)convertView.findViewById(R.id.itemDown);
          itemDownImg.setTag(Integer.valueOf(i));
          itemDownImg.setOnClickListener(this.activityListener);
        }
        else
        {
          optBox.setVisibility(8);
          itemView.setOnClickListener(this.activityListener);
        }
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
