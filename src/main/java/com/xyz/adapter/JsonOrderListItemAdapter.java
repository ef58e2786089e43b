/*
 * Turns a JSON order list carried in a Bundle into ready-made row views, one per order, each
 * holding its own nested goods rows. getViews parses the string and inflates an order layout for
 * each entry, then fills its text fields. It tags and wires every action button to the single
 * listener passed in, and shows each button only for the order type and status combinations that
 * allow that action. The constructor's order type decides which side's buttons can appear. The
 * list-adapter methods answer by position, with getView handing back the view already stored at
 * that index in items rather than building one.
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

public class JsonOrderListItemAdapter extends ImageLoader {

    private List<View> items;
    
    private Context context;
    
    private android.view.View.OnClickListener activityListener;

    private boolean editable;
    
    private String orderType;
    
    public JsonOrderListItemAdapter(Context context, View.OnClickListener listener, boolean editable, String orderType) {
    	this.context = context;
    	activityListener = listener;
    	this.editable = editable;
    	this.orderType = orderType;
    }

    public int getCount() {
    	return items != null ? items.size() : 0;
    }

    /**
     * Returns the position itself rather than any order data.
     */
    public Object getItem(int position) {
    	return position;
    }

    public long getItemId(int position) {
    	return position;
    }

    /**
     * No recycling: the passed-in view is ignored and the prebuilt view at that index is returned
     * as is.
     */
    public View getView(int position, View view, ViewGroup parent) {
    	return items.get(position);
    }

    public List<View> getItems() {
    	return items;
    }

    /**
     * Returns null when the array is empty, and also when the string fails to parse, because lVs
     * is still null when the outer catch swallows the error. An order whose fields throw is
     * printed and left out, so the result can be shorter than the input: three orders with the
     * second lacking goods_list give two views.
     */
    public ArrayList<View> getViews(Bundle data) {
        String jsonString = data.getString(AppConst.RESULT_LIST);           
    	 JSONObject object = null;
         JSONArray array = null;
        
         int i;
         JSONArray goodsArray = null;
         ArrayList<View>  lVs = null;
         try{
        	 array  = new JSONArray(jsonString);
     		if(array.length() <= 0 )
     			return null;
     		else{
     			int length  = array.length();
     			lVs = new ArrayList<View>();

     			String id = "";
     			String guanranteePayId = "";
     			for(i = 0;i<length;i++){
     				try{
     					object  = (JSONObject)array.get(i);
     					// Concatenating with "" turns a numeric or string id into the text used
     					// for every tag on this order.
     					id = object.get("id") + "";
     					// Reset per order so one order's initial_pay_id never carries over to the
     					// next.
     					guanranteePayId = "";
     					if(object.has("initial_pay_id")){
     						guanranteePayId = object.get("initial_pay_id") + "";
     					}
     					View v = View.inflate(context, R.layout.order_result_details, null);
     					v.setTag(id);
     					((TextView)v.findViewById(R.id.orderNo)).setText(object.getString("order_no")); //订单号
     					String totalAmount = object.getString("total_amount"); //金额
     					TextView totalMoney = ((TextView)v.findViewById(R.id.totalAmount));                 			
     					// Appends the amount after whatever prefix text the layout gives this
     					// view.
     					totalMoney.setText(totalMoney.getText() + totalAmount);
     					String status = object.getString("status"); //状态
     					String statusText = object.getString("status_text");
         		       	TextView textView = (TextView)v.findViewById(R.id.orderStatus);
         		       	textView.setText(statusText);
         		      	// The raw status code rides on the tag while the readable status_text is
         		      	// displayed.
         		      	textView.setTag(status);
         		       	String addTime= object.getString("add_time"); //时间
                        ((TextView)v.findViewById(R.id.orderTime)).setText(addTime);            			
         		       	
         		       	TextView payBtn = (TextView)v.findViewById(R.id.orderPayBtn);
         		       	// The tag packs the order id and the initial pay id, using "0" when the
         		       	// latter is absent or empty: id 57 with initial_pay_id 12 gives "57#12",
         		       	// and id 57 with none gives "57#0".
         		       	payBtn.setTag(id+"#" + (Utils.isNullOrEmpty(guanranteePayId)? "0":guanranteePayId));
         		       	payBtn.setOnClickListener(activityListener);
         		       	
         		       	// Status arrives as a string, so each constant is turned into text with
         		       	// +"" before comparing. Buttons are only ever switched to visible here;
         		       	// otherwise they keep the layout's own visibility.
         		       	if(LesConst.ORDER_BOUGHT.equals(orderType) && (LesConst.ORDER_UNPAY+"").equals(status))
         		       		payBtn.setVisibility(View.VISIBLE);
         		       	
         		       	textView = (TextView)v.findViewById(R.id.orderDeliveredBtn);
         		       	textView.setTag(id);
         		       	textView.setOnClickListener(activityListener);
         		       	// Sold orders that are past payment and still open can be marked
         		       	// delivered.
         		       	if(LesConst.ORDER_SOLD.equals(orderType) 
         		       			&& !(LesConst.ORDER_FINISHED+"").equals(status)
         		       			&& !(LesConst.ORDER_CANCELED+"").equals(status)
         		       			&& !(LesConst.ORDER_REFUND+"").equals(status) 
         		       			&& !(LesConst.ORDER_UNPAY+"").equals(status)) 
         		       		textView.setVisibility(View.VISIBLE);
         		       	
         		       	textView = (TextView)v.findViewById(R.id.orderReceivedBtn);
         		       	textView.setTag(id);
         		       	textView.setOnClickListener(activityListener);
         		       	// The buyer-side mirror of the delivered rule: bought orders that are paid
         		       	// and still open can be marked received.
         		       	if(LesConst.ORDER_BOUGHT .equals(orderType) 
         		       			&& !(LesConst.ORDER_FINISHED+"").equals(status)
         		       			&& !(LesConst.ORDER_CANCELED+"").equals(status)
         		       			&& !(LesConst.ORDER_REFUND+"").equals(status)
         		       			&& !(LesConst.ORDER_UNPAY+"").equals(status))
         		       		textView.setVisibility(View.VISIBLE);

         		       	textView = (TextView)v.findViewById(R.id.cancelOrderBtn);
         		       	textView.setTag(id);
         		       	textView.setOnClickListener(activityListener);
         		       	// Cancel has no order-type check; it shows on either side until the order
         		       	// is finished, canceled or refunded.
         		       	if(!(LesConst.ORDER_FINISHED+"").equals(status)
         		       			&& !(LesConst.ORDER_CANCELED+"").equals(status)
         		       			&& !(LesConst.ORDER_REFUND+"").equals(status))
         		       		textView.setVisibility(View.VISIBLE);

         		       	textView = (TextView)v.findViewById(R.id.addDeliveryBtn);
         		       	textView.setTag(id);
         		       	textView.setOnClickListener(activityListener);
         		       	// Unlike the delivered button, this one also shows for unpaid and finished
         		       	// sold orders, and hides only for canceled or refunded ones.
         		       	if(LesConst.ORDER_SOLD .equals(orderType) 
         		       			&& !(LesConst.ORDER_CANCELED+"").equals(status)
         		       			&& !(LesConst.ORDER_REFUND+"").equals(status))
         		       		textView.setVisibility(View.VISIBLE);

         		       	LinearLayout box = (LinearLayout)v.findViewById(R.id.detailItemsListBox);
        				// getJSONArray throws when goods_list is missing, which drops the whole
        				// order from the result.
        				goodsArray = object.getJSONArray("goods_list");               				
        				if(goodsArray != null && goodsArray.length() > 0){
        					int j=0;
        					for(;j<goodsArray.length();j++){
        						// Reuses object for the goods entry, so after this loop it no
        						// longer points at the order; any order field needed later must be
        						// read before this point.
        						object  = (JSONObject)goodsArray.get(j);
        						View itemView = View.inflate(context, R.layout.order_result_details_item, null);
        						String photo = object.getString("item_photo");
        						 ImageView itemIcon = (ImageView)itemView.findViewById(R.id.itemPhoto);
             					 FrameLayout videoBox = (FrameLayout)itemView.findViewById(R.id.videoItemBox);
             					 ImageView videoView = (ImageView)itemView.findViewById(R.id.videoItem);
             					 String videoPath = object.has("item_video") ? object.getString("item_video") : "";

             					 // With a video path the photo is hidden and the video source is
             					 // loaded into the video box; otherwise the photo is loaded
             					 // through the inherited loadImage.
             					 if(Utils.isNullOrEmpty(videoPath)){
             						loadImage(itemIcon, photo);
             					 }else{
              					 	itemIcon.setVisibility(View.GONE);
              					 	Glide.with(context).load(videoPath).into(videoView);
              					 	videoBox.setVisibility( View.VISIBLE);
             					 }
        						textView = (TextView)itemView.findViewById(R.id.itemName);
        						String itemName = object.getString("item_name");
        						textView.setText(itemName);
        						// The tag joins item_id and the name with LesConst.OBJECT_SP, so
        						// the listener receives both from one string.
        						textView.setTag(object.getString("item_id") + LesConst.OBJECT_SP +itemName);
        						textView.setOnClickListener(activityListener);
        						textView = (TextView)itemView.findViewById(R.id.itemPrice);
        						String price = object.getString("price");
        						textView.setText(textView.getText() + price);
        						textView = (TextView)itemView.findViewById(R.id.itemQuantity);
        						// Quantity goes through Utils.toStringValue with an empty fallback
        						// and is shown after a multiplication sign, for example ×3.
        						String quantity = Utils.toStringValue(object.get("quantity"), "");
        						textView.setText("×" + quantity);
        						textView = (TextView)itemView.findViewById(R.id.itemSubtotal);
        						String subTotal = object.getString("subtotal");
        						textView.setText(textView.getText() + subTotal);
        						box.addView(itemView);
        					}
        				}
        				lVs.add(v);
     				}catch(Exception ee){
     					ee.printStackTrace();
     				}
     				
     			}
     			 return lVs;
     		}
     			
         }catch(Exception e){
         }
       	
		return lVs;
    }
    
}
