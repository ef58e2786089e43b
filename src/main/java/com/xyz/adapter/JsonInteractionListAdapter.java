/*
 * Shows a conversation of interaction messages held in a JSON array, in two ways. As a list
 * adapter, getView picks a sent or received layout by comparing each message's adder_id with the
 * current user's id. As a builder, addViews creates standalone views and stores them in items.
 * Both paths pass the item's inner layout to fillView, which writes the time, the poster's name
 * and avatar, and turns bracketed tokens in the detail text into inline images, face icons or
 * photo rows found through getPhoto in photosArr. setItemArr, addItem, appendViews and
 * prependViews change only the data array and never touch items.
 */
package com.xyz.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.URLImageParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonInteractionListAdapter
  extends ImageLoader
{
  /**
   * Standalone row views built by addViews and searched by delView; null until addViews runs with
   * a non-empty array, and null again after removeAllViews.
   */
  private List<View> items;
  /**
   * Messages behind getCount, getItem and getView; this can be the very array the caller passed
   * in, so addItem and appendViews grow that array too.
   */
  private JSONArray itemArr;
  /**
   * Photo records that getPhoto looks up by id; a record needs id, normal and original keys before
   * a photo row can show.
   */
  private JSONArray photosArr;
  protected Context context;
  protected LayoutInflater inflater;
  private View.OnClickListener activityListener;
  private String dataType;
  private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
  /**
   * Drawable ids for face icons, indexed by the adjusted face code in fillView.
   */
  int[] mImageIds;
  
  /**
   * dataType controls fillView: with AppConst.ITEM the avatar and photos get the activity
   * listener, and AppConst.LIST, or ITEM with a query item type, shows the openNew view.
   */
  public JsonInteractionListAdapter(Context context, JSONArray jsonArr, JSONArray photosArr, View.OnClickListener activityListener, String dataType)
  {
    this.mImageIds = new GridViewFaceAdapter(context).getImageIds();
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.itemArr = jsonArr;
    this.photosArr = photosArr;
    this.activityListener = activityListener;
    this.dataType = dataType;
  }
  
  public JsonInteractionListAdapter(JSONArray photosArr)
  {
    this.mImageIds = new GridViewFaceAdapter(this.context).getImageIds();
    this.photosArr = photosArr;
  }
  
  public void setPhotosArr(JSONArray photosArr)
  {
    this.photosArr = photosArr;
  }
  
  public void setItemArr(JSONArray itemArr)
  {
    this.itemArr = itemArr;
  }
  
  public JSONArray getItemArr()
  {
    return this.itemArr;
  }
  
  /**
   * Creates the array on first use, so adding works on an adapter built with a null array.
   */
  public void addItem(JSONObject item)
  {
    if (this.itemArr == null) {
      this.itemArr = new JSONArray();
    }
    this.itemArr.put(item);
  }
  
  public int getCount()
  {
    return this.itemArr != null ? this.itemArr.length() : 0;
  }
  
  /**
   * A null array or an out-of-range position is caught and gives null instead of an exception.
   */
  public Object getItem(int position)
  {
    try
    {
      return this.itemArr.get(position);
    }
    catch (Exception ex) {}
    return null;
  }
  
  public long getItemId(int position)
  {
    return position;
  }
  
  /**
   * The layout (post or receive) is chosen when convertView is null or was inflated for the other
   * kind of sender.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    try
    {
      JSONObject jItem = this.itemArr.getJSONObject(position);
      String adderUserId = jItem.getString("adder_id");
      InteractionListHolder holder;
      // A message counts as the user's own when its adder_id string equals the user id in string
      // form, e.g. adder_id "15" with user id 15.
      boolean isPost = adderUserId.equals(AppConst.userState.getUserId() + "");
      // The Boolean tag under R.id.interactionItem records which layout a recycled view holds,
      // while the holder lives in the plain tag.
      if ((convertView == null) || (!Boolean.valueOf(isPost).equals(convertView.getTag(R.id.interactionItem))))
      {
        if (isPost) {
          convertView = this.inflater.inflate(R.layout.interaction_post_item, null);
        } else {
          convertView = this.inflater.inflate(R.layout.interaction_receive_item, null);
        }
        holder = new InteractionListHolder();
        holder.itemView = ((LinearLayout)convertView.findViewById(R.id.interactionItem));
        convertView.setTag(holder);
        convertView.setTag(R.id.interactionItem, Boolean.valueOf(isPost));
      }
      else
      {
        holder = (InteractionListHolder)convertView.getTag();
      }
      String sourceMessageId = jItem.getString("source_message_id");
      // A non-zero source_message_id becomes the row id; "0", or any value toLongValue maps to
      // zero, falls back to the message's own id.
      holder.itemId = (Utils.toLongValue(sourceMessageId) == 0L ? jItem.getString("id") : sourceMessageId);
      holder.item = jItem;
      // fillView receives the inner LinearLayout, so every view it looks up must sit inside
      // interactionItem.
      fillView(this.itemArr.getJSONObject(position), holder.itemView);
      
      holder.itemView.setOnClickListener(this.activityListener);
    }
    catch (Exception ex)
    {
      // Any missing key or cast failure is shown as a short toast, and whatever convertView holds
      // at that point is returned, or an empty view when it is null.
      Toast.makeText(this.context, ex.getMessage(), 0).show();
      if (convertView == null) {
        convertView = new View(this.context);
      }
    }
    return convertView;
  }
  
  /**
   * Fills one message row. A missing detail, message_type, add_time, adder_id, adder_avatar,
   * adder_name, query_item_type or query_item_id ends filling early with a short toast and leaves
   * the rest of the row as it was.
   */
  public void fillView(JSONObject jItem, View convertView)
  {
    try
    {
      String detail = jItem.getString("detail");
      // Throws when the message type is missing
      jItem.getString("message_type");
      String timeDesc = jItem.getString("add_time");
      String posterId = jItem.get("adder_id") + "";
      String posterPhoto = jItem.getString("adder_avatar");
      String posterName = jItem.get("adder_name") + "";
      String queryItemType = jItem.getString("query_item_type");
      String queryItemId = jItem.getString("query_item_id");
      // Rows about a match order show the bracketed query item id in place of a name, e.g.
      // query_item_id 42 gives "[42]".
      if ("matchorder".equalsIgnoreCase(queryItemType)) {
        posterName = "[" + queryItemId + "]";
      }
      TextView v = (TextView)convertView.findViewById(R.id.postTime);
      v.setText(timeDesc);
      v = (TextView)convertView.findViewById(R.id.posterName);
      v.setText(posterName);
      ImageView ivPhoto = (ImageView)convertView.findViewById(R.id.posterPhoto);
      // The poster id goes to the listener as the avatar's tag.
      ivPhoto.setTag(posterId);
      if (AppConst.ITEM.equalsIgnoreCase(this.dataType)) {
        ivPhoto.setOnClickListener(this.activityListener);
      }
      LinearLayout boxImgView = (LinearLayout)convertView.findViewById(R.id.photosBox);
      // Recycled rows keep photos from their last bind, so the box is cleared and hidden (8 is
      // View.GONE) before tokens refill it.
      boxImgView.removeAllViews();
      boxImgView.setVisibility(8);
      try
      {
        // A failed avatar load is ignored so the text is still filled.
        Glide.with(this.context).load(posterPhoto).into(ivPhoto);
      }
      catch (Exception ex) {}
      TextView tvDetail = (TextView)convertView.findViewById(R.id.postDetail);
      // Shown again (0 is View.VISIBLE) because an earlier photo row may have hidden it.
      tvDetail.setVisibility(0);
      // The text size in pixels sets inline image heights: face icons are one text height tall and
      // placeholder photos three.
      float imgHeight = tvDetail.getTextSize();
      
      // Matches bracketed runs that hold no closing bracket, e.g. "[12]" in "hi [12] there"; each
      // match is handled as one token.
      String itemExp = "\\[[^\\]]+\\]";
      Pattern p = Pattern.compile(itemExp);
      SpannableString spannableString = new SpannableString(detail);
      Matcher m = p.matcher(detail);
      while (m.find())
      {
        String item = m.group();
        // Tokens that contain http are image URLs; the brackets are stripped, and the drawable
        // from URLImageParser replaces the token (span flag 33 is SPAN_INCLUSIVE_INCLUSIVE,
        // alignment 0 is ALIGN_BOTTOM).
        if (item.contains("http"))
        {
          String url = item.substring(1, item.length() - 1);
          URLImageParser imgParser = new URLImageParser(tvDetail, this.context, (int)imgHeight);
          Drawable d = imgParser.getDrawable(url);
          ImageSpan span = new ImageSpan(d, 0);
          spannableString.setSpan(span, m.start(), m.end(), 33);
        }
        else if (8 < item.length())
        {
          // Other tokens longer than 8 characters, brackets included, are photo ids, e.g.
          // "[abc12345]" has length 10 and gives the id abc12345.
          tvDetail.setBackgroundResource(0);
          
          String photoId = item.substring(1, item.length() - 1);
          JSONObject json = getPhoto(photoId);
          if (json == null)
          {
            // With no matching photo record, a default image takes the token's place, three text
            // heights tall with its aspect kept: text size 40 and a 200x100 drawable give 120 high
            // and 240 wide.
            Drawable d = this.context.getResources().getDrawable(R.drawable.default_photo);
            float wp = 1.0F * d.getIntrinsicWidth() / d.getIntrinsicHeight();
            int wi = (int)(wp * (imgHeight * 3.0F));
            int he = (int)(imgHeight * 3.0F);
            d.setBounds(0, 0, wi, he);
            ImageSpan span = new ImageSpan(d, 0);
            spannableString.setSpan(span, m.start(), m.end(), 33);
          }
          else
          {
            try
            {
              // A photo that is found becomes its own row in photosBox, showing the normal image
              // and tagged with the original one; the detail text is then hidden, so such a
              // message shows no text.
              View imgLayout = View.inflate(this.context, R.layout.row_img_box1, null);
              ImageView itemPhotoView = (ImageView)imgLayout.findViewById(R.id.itemPhoto);
              itemPhotoView.setTag(json.getString("original"));
              if (AppConst.ITEM.equalsIgnoreCase(this.dataType)) {
                itemPhotoView.setOnClickListener(this.activityListener);
              }
              Glide.with(this.context).load(json.getString("normal")).into(itemPhotoView);
              
              boxImgView.addView(imgLayout);
              boxImgView.setVisibility(0);
              tvDetail.setVisibility(8);
            }
            catch (Exception ex) {}
          }
        }
        else
        {
          // Convert the face code into an index of mImageIds
          int faceIndex = Utils.toIntValue(item.substring(1, item.length() - 1));
          // Codes above 65 up to 100 shift down by one and codes from 102 up shift down by two:
          // "[66]" gives index 65, "[102]" gives 100, and "[12]" stays 12.
          if ((65 < faceIndex) && (faceIndex <= 100)) {
            faceIndex--;
          } else if (102 <= faceIndex) {
            faceIndex -= 2;
          }
          // An index outside mImageIds gives -1, and the token stays as plain text.
          int resourceId = (0 <= faceIndex) && (faceIndex < this.mImageIds.length) ? this.mImageIds[faceIndex] : -1;
          if (resourceId != -1)
          {
            Drawable d = this.context.getResources().getDrawable(resourceId);
            // Face icons are one text height tall with the width scaled by aspect, e.g. text size
            // 30 and a 64x64 icon give 30 by 30.
            float wp = 1.0F * d.getIntrinsicWidth() / d.getIntrinsicHeight();
            int wi = (int)(wp * imgHeight);
            int he = (int)imgHeight;
            d.setBounds(0, 0, wi, he);
            ImageSpan span = new ImageSpan(d, 0);
            spannableString.setSpan(span, m.start(), m.end(), 33);
          }
        }
      }
      tvDetail.setText(spannableString);
      
      TextView openNewView = (TextView)convertView.findViewById(R.id.openNew);
      // openNew shows for list data, or for item data tied to a query item; otherwise it is
      // hidden.
      if ((AppConst.LIST.equalsIgnoreCase(this.dataType)) || ((AppConst.ITEM.equalsIgnoreCase(this.dataType)) && (!Utils.isNullOrEmpty(queryItemType)))) {
        openNewView.setVisibility(0);
      } else {
        openNewView.setVisibility(8);
      }
    }
    catch (Exception ex)
    {
      Toast.makeText(this.context, ex.getMessage(), 0).show();
    }
  }
  
  /**
   * Removes from items the view whose tag equals itemId, the id string that addViews stored. With
   * several matches only the last is removed, and with none nothing changes. items must already
   * exist, so addViews has to run first.
   */
  public void delView(String itemId)
  {
    int index = -1;
    for (int i = 0; i < this.items.size(); i++) {
      if (this.items.get(i).getTag().toString().equals(itemId)) {
        index = i;
      }
    }
    if (index > -1) {
      this.items.remove(index);
    }
  }
  
  public void addViews()
  {
    addViews(this.itemArr);
  }
  
  /**
   * Adds each entry to itemArr in order, creating the array if needed, and skips entries that
   * can't be read. No views are built here, so items stays the same.
   */
  public void appendViews(JSONArray itemArray)
  {
    if (itemArray == null) {
      return;
    }
    if (this.itemArr == null) {
      this.itemArr = new JSONArray();
    }
    int length = itemArray.length();
    for (int i = 0; i < length; i++) {
      try
      {
        this.itemArr.put(itemArray.get(i));
      }
      catch (Exception ex) {}
    }
  }
  
  /**
   * Builds a new array with the new entries first and the old ones after, e.g. [c] before [a,b]
   * gives [c,a,b]; the old array object is left unchanged.
   */
  public void prependViews(JSONArray itemArray)
  {
    if (itemArray == null) {
      return;
    }
    JSONArray newArray = new JSONArray();
    int length = itemArray.length();
    for (int i = 0; i < length; i++) {
      try
      {
        newArray.put(itemArray.get(i));
      }
      catch (Exception ex) {}
    }
    if (this.itemArr != null)
    {
      length = this.itemArr.length();
      for (int i = 0; i < length; i++) {
        try
        {
          newArray.put(this.itemArr.get(i));
        }
        catch (Exception ex) {}
      }
    }
    this.itemArr = newArray;
  }
  
  /**
   * Builds one detached view per message and adds it to items, with no recycling, so calling this
   * again with the same array adds duplicates. Entries that are not objects or lack adder_id are
   * skipped without notice.
   */
  public void addViews(JSONArray itemArray)
  {
    if ((itemArray == null) || (itemArray.length() <= 0)) {
      return;
    }
    if (this.items == null) {
      this.items = new ArrayList();
    }
    int length = itemArray.length();
    for (int i = 0; i < length; i++) {
      try
      {
        JSONObject jItem = itemArray.getJSONObject(i);
        String adderUserId = jItem.getString("adder_id");
        View convertView;
        // The sender kind comes from comparing the adder id, as a long, with the user id. When the
        // constant equals neither "post" nor "receive", the fallback branches decide the layout by
        // comparing the id strings.
        String messageType = Utils.toLongValue(adderUserId) == AppConst.userState.getUserId() ? AppConst.POST : AppConst.RECEIVE;
        if ("post".equals(messageType))
        {
          convertView = this.inflater.inflate(R.layout.interaction_post_item, null);
        }
        else
        {
          if ("receive".equals(messageType)) {
            convertView = this.inflater.inflate(R.layout.interaction_receive_item, null);
          } else if (adderUserId.equals(AppConst.userState.getUserId() + "")) {
            convertView = this.inflater.inflate(R.layout.interaction_post_item, null);
          } else {
            convertView = this.inflater.inflate(R.layout.interaction_receive_item, null);
          }
        }
        LinearLayout itemView = (LinearLayout)convertView.findViewById(R.id.interactionItem);
        // Tags the inner LinearLayout with the JSON item; the view that is stored is the outer
        // convertView, whose tag, the item's id, is what delView reads.
        itemView.setTag(jItem);
        convertView.setTag(jItem.optString("id"));
        
        fillView(jItem, itemView);
        
        this.items.add(convertView);
      }
      catch (Exception ex) {}
    }
  }
  
  public List<View> getItems()
  {
    return this.items;
  }
  
  /**
   * Drops all built views; delView must not run again until addViews rebuilds items.
   */
  public void removeAllViews()
  {
    this.items = null;
  }
  
  /**
   * Searches photosArr in order for a case-insensitive id match. Entries that are not objects or
   * have no id are skipped, and an empty array or no match gives null.
   */
  public JSONObject getPhoto(String photoId)
  {
    JSONObject object = null;
    if ((this.photosArr == null) || (this.photosArr.length() <= 0)) {
      return object;
    }
    for (int item = 0; item < this.photosArr.length(); item++) {
      try
      {
        object = this.photosArr.getJSONObject(item);
        if (object.getString("id").equalsIgnoreCase(photoId)) {
          return object;
        }
      }
      catch (Exception ex) {}
    }
    return null;
  }
}
