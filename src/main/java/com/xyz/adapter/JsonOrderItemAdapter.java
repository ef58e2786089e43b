/*
 * Turns the lines of an order, given as a JSON array, into prebuilt order_result_details_item
 * views kept in items and served by position through getView. Nothing is built until addViews
 * runs, so getCount is zero before that. Each row shows the item's photo, or loads the video URL
 * into a video box when one is present, along with the name, price, quantity and subtotal. Each
 * row is also tagged with the item's id and type for one shared click listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonOrderItemAdapter
  extends ImageLoader
{
  private JSONArray orderItemArr;
  private boolean editable;
  private List<View> items;
  private View.OnClickListener activityListener;
  private Context context;
  private int status;
  
  public JsonOrderItemAdapter(Context context, View.OnClickListener activityListener, JSONArray orderItemArr, int status, boolean editable)
  {
    this.context = context;
    this.activityListener = activityListener;
    this.orderItemArr = orderItemArr;
    this.status = status;
    this.editable = editable;
  }
  
  /**
   * Counts the built views, not the entries in orderItemArr.
   */
  public int getCount()
  {
    if (this.items != null) {
      return this.items.size();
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
  
  /**
   * Ignores convertView and returns the view built for that position, so the position must be
   * below getCount.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    return this.items.get(position);
  }
  
  public List<View> getItems()
  {
    return this.items;
  }
  
  public void addViews()
  {
    addViews(this.orderItemArr);
  }
  
  /**
   * Each call adds to items, so calling it twice with the same array shows each line twice. A line
   * missing item_name, item_id, item_type, item_photo, price, quantity or subtotal is printed and
   * skipped.
   */
  public void addViews(JSONArray itemArr)
  {
    if ((itemArr == null) || (itemArr.length() <= 0)) {
      return;
    }
    if (this.items == null) {
      this.items = new ArrayList();
    }
    for (int i = 0; i < itemArr.length(); i++) {
      try
      {
        JSONObject orderItem = itemArr.getJSONObject(i);
        
        String itemName = orderItem.getString("item_name");
        // The tag object gives the listener the tapped item's id and product_type.
        JSONObject tag = new JSONObject();
        tag.put("id", orderItem.getString("item_id"));
        tag.put("product_type", orderItem.getString("item_type"));
        
        View convertView = View.inflate(this.context, R.layout.order_result_details_item, null);
        convertView.setTag(tag);
        convertView.setOnClickListener(this.activityListener);
        
        String photoUrl = orderItem.getString("item_photo");
        ImageView itemPhotoView = (ImageView)convertView.findViewById(R.id.itemPhoto);
        
        FrameLayout videoBoxView = (FrameLayout)convertView.findViewById(R.id.videoItemBox);
        
        ImageView videoItem = (ImageView)convertView.findViewById(R.id.videoItem);
        
        String videoUrl = "";
        if (orderItem.has("item_video")) {
          videoUrl = orderItem.getString("item_video");
        }
        // An absent or empty item_video keeps the photo; otherwise the photo is hidden (8 is
        // GONE), the video URL is loaded by Glide into the video box, and the box is shown.
        if (Utils.isNullOrEmpty(videoUrl))
        {
          loadImage(itemPhotoView, photoUrl);
        }
        else
        {
          itemPhotoView.setVisibility(8);
          Glide.with(this.context).load(videoUrl).into(videoItem);
          videoBoxView.setVisibility(0);
        }
        TextView itemNameView = (TextView)convertView.findViewById(R.id.itemName);
        itemNameView.setText(itemName);
        
        String price = orderItem.getString("price");
        TextView itemPriceView = (TextView)convertView.findViewById(R.id.itemPrice);
        // The price is added after any text the layout already holds, e.g. a prefix "¥" and "9.90"
        // give "¥9.90"; the subtotal works the same way.
        itemPriceView.setText(itemPriceView.getText() + price);
        
        String quantity = orderItem.getInt("quantity") + "";
        TextView itemQuantityView = (TextView)convertView.findViewById(R.id.itemQuantity);
        // Quantity is read as an int, so a value of 3 shows as "×3".
        itemQuantityView.setText("×" + quantity);
        
        String subtotal = orderItem.getString("subtotal");
        TextView itemSubtotalView = (TextView)convertView.findViewById(R.id.itemSubtotal);
        itemSubtotalView.setText(itemSubtotalView.getText() + subtotal);
        
        this.items.add(convertView);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
}
