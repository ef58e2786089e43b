/*
 * Builds order summary views, each with its line items nested inside, from JSON strings carried in
 * a Bundle. The bundle holds the order list under AppConst.RESULT_LIST. Each order's items sit
 * under AppConst.RELATIVE_RESULT_LIST followed by that order's id. getViews hands the finished
 * views back to its caller. The adapter methods serve prebuilt views from the items field, with
 * getCount 0 while it is null.
 */
package com.xyz.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListItemAdapterV2 extends ImageLoader {
    private List<View> items;
    private Context context;
    private View.OnClickListener activityListener;
    private boolean editable = false;

    public OrderListItemAdapterV2(Context context, View.OnClickListener activityListener,
                                  boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.editable = editable;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        return items.get(i);
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Returns null when the order list is absent, unparseable or empty, so callers must check for
     * null. Otherwise it returns a list that is empty if every order failed. Each order is built
     * inside its own try. A missing key, where getString throws, or a missing item list drops only
     * that order, even if some of its item rows were already built.
     */
    public ArrayList<View> getViews(Bundle bundle) {
        String resultArrStr = bundle.getString(AppConst.RESULT_LIST);
        JSONArray resultArr;
        try {
            resultArr = new JSONArray(resultArrStr);
            if (resultArr.length() <= 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        ArrayList<View> views = new ArrayList<View>();
        try {
            for (int i = 0; i < resultArr.length(); i++) {

                try {
                    JSONObject orderObj = (JSONObject)resultArr.get(i);

                    View view = View.inflate(context, R.layout.order_result_details, null);

                    // The "" + prefix turns the id into text even when it is numeric. The same id
                    // also builds the bundle key for this order's items below.
                    view.setTag("" + orderObj.get("id"));

                    TextView tv = (TextView) view.findViewById(R.id.orderNo);
                    tv.setText(orderObj.getString("order_no"));

                    String payAmount = orderObj.getString("amount");
                    tv = (TextView) view.findViewById(R.id.totalAmount);
                    // The amount is appended to the layout's preset text. The status view shows
                    // status_text but carries the raw status value as its tag.
                    tv.setText(tv.getText() + payAmount);


                    String orderStatus = orderObj.getString("status_text");
                    tv = (TextView) view.findViewById(R.id.orderStatus);
                    tv.setText(orderStatus);
                    tv.setTag(orderObj.getString("status"));

                    String merchantAddTime = orderObj.getString("add_time");
                    tv = (TextView) view.findViewById(R.id.orderTime);
                    tv.setText(merchantAddTime);



                    LinearLayout detailItemsBox = (LinearLayout) view.findViewById(R.id.detailItemsListBox);
                    // The key is the constant followed by the id, so id 42 reads the string stored
                    // under RELATIVE_RESULT_LIST + "42". An empty array leaves the items box
                    // empty, but the order is still added.
                    JSONArray detailItemsArr = new JSONArray(bundle.getString(AppConst.RELATIVE_RESULT_LIST + orderObj.get("id")));
                    if (detailItemsArr.length() > 0) {

                        for(int j=0; j < detailItemsArr.length(); j++){
                            JSONObject detailItemObj = (JSONObject) detailItemsArr.get(j);

                            View itemView = View.inflate(context, R.layout.order_result_details_item, null);

                            String itemPhoto = detailItemObj.getString("item_photo");
                            ImageView photo_item = (ImageView) itemView.findViewById(R.id.itemPhoto);

                            FrameLayout videoItemBox = (FrameLayout) itemView.findViewById(R.id.videoItemBox);
                            ImageView videoItem = (ImageView) itemView.findViewById(R.id.videoItem);

                            String videoUrl = "";
                            // item_video is the only optional item key. An empty or absent value
                            // loads item_photo through loadImage. Otherwise the photo is hidden,
                            // Glide loads the video URL into videoItem, and its box is shown.
                            if(detailItemObj.has("item_video")){
                                videoUrl = detailItemObj.getString("item_video");
                            }
                            if(Utils.isNullOrEmpty(videoUrl)){
                                loadImage(photo_item, itemPhoto);
                            }else{
                                photo_item.setVisibility(View.GONE);
                                Glide.with(context).load(videoUrl).into(videoItem);
                                videoItemBox.setVisibility(View.VISIBLE);
                            }

                            String itemName = detailItemObj.getString("item_name");
                            TextView itemNameTv = (TextView) itemView.findViewById(R.id.itemName);
                            itemNameTv.setText(itemName);
                            // Only the name view is clickable. Its tag is item_id joined to the
                            // name with OBJECT_SP.
                            itemNameTv.setTag(detailItemObj.getString("item_id")+ LesConst.OBJECT_SP + itemName);
                            itemNameTv.setOnClickListener(this.activityListener);

                            String price = detailItemObj.getString("price");
                            TextView itemPriceTv = (TextView) itemView.findViewById(R.id.itemPrice);
                            itemPriceTv.setText(itemPriceTv.getText() + price);

                            // quantity is read with get rather than getString, so a numeric value
                            // is accepted, with "" as the fallback passed to toStringValue.
                            String quantity = Utils.toStringValue(detailItemObj.get("quantity"), "");
                            TextView quantityTv = (TextView) itemView.findViewById(R.id.itemQuantity);
                            quantityTv.setText("×" + quantity);


                            String subtotal = detailItemObj.getString("subtotal");
                            TextView subtotalTv = (TextView) itemView.findViewById(R.id.itemSubtotal);
                            subtotalTv.setText(subtotalTv.getText() + subtotal);

                            detailItemsBox.addView(itemView);
                        }


                    }
                    views.add(view);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                    }
                }
            }
        } catch (Exception e) {

        }

        return views;
    }
}
