/*
 * Displays order JSON objects as list rows in two ways that share fillView. getView renders
 * itemArr on demand, reusing passed-in row views through an ObjectHolder. addViews instead builds
 * a separate list of prebuilt rows tagged with each order's id, which delView and removeAllViews
 * then edit. fillView writes the order's amounts, times and status into a row, swaps in a fee or
 * guarantee prompt for still-open orders that owe one, and rebuilds the nested goods rows. Clicks
 * on the options icon and on each goods row go to the one listener given to the constructor, with
 * the matching JSON object on the view's tag.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class JsonOrdersAdapter extends ImageLoader {

    private List<View> items;
    
    protected Context context;
 
    private JSONArray itemArr;
    
    private android.view.View.OnClickListener activityListener;
    
    protected int resource;

    protected LayoutInflater inflater;

    /**
     * A null array is replaced by an empty one so position lookups work on an empty list.
     */
    public JsonOrdersAdapter(Context context, int resource, JSONArray items, View.OnClickListener act) {
    	inflater = LayoutInflater.from(context);
    	this.context = context;
    	this.resource = resource;
    	if(items == null)
    		this.itemArr = new JSONArray();
    	else this.itemArr = items;
    	activityListener = act;
    }

    public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		if(itemArr == null)
    		this.itemArr = new JSONArray();
    	else this.itemArr = itemArr;
	}

	public int getCount() {
    	return itemArr != null ? itemArr.length() : 0;
    }

    /**
     * Returns the raw JSON element, or null when the position is out of range.
     */
    public Object getItem(int position) {
    	try{
    		return itemArr.get(position);
    	}catch(Exception e){
    		return null;
    	}
    }

    public long getItemId(int position) {
    	return position;
    }

    /**
     * A new row gets a holder pointing at its listOrderItemItem container; a reused row keeps its
     * holder, and fillView redraws that container for the new position. Each lookup is caught on
     * its own, so a bad entry still returns the row with its previous or default content.
     */
    public View getView(int position, View view, ViewGroup parent) {
    	ObjectHolder holder = null;
    	if(view == null){
    		view = inflater.inflate(resource, null);
    		holder = new ObjectHolder();
    		holder.itemView = (LinearLayout) view.findViewById(R.id.listOrderItemItem);
    		view.setTag(holder);
    	}else holder = (ObjectHolder) view.getTag();
    	
    	try{
    		holder.itemObj = itemArr.getJSONObject(position);
    	}catch(Exception e){
    		
    	}
    	try{
    		this.fillView(itemArr.getJSONObject(position), holder.itemView);
    	}catch(Exception e){
    		
    	}
    	
		return view;
    }
    
    /**
     * All of the fill sits in one try, so the first missing key stops it and the fields set so far
     * stay on the row.
     */
    public void fillView(JSONObject object, View v){
       try{
    	     int gPayed=0;
            if(object.has("guaranteePayed")){                 		
          	  gPayed = Utils.toIntValue(object.get("guaranteePayed"));
            };
          	((TextView)v.findViewById(R.id.orderNo)).setText(object.getString("add_time_format"));
  	       	String totalAmount = object.getString("total_amount"); //金额
  	       	((TextView)v.findViewById(R.id.totalAmount)).setText(context.getResources().getString(R.string.money_rmb) + totalAmount);
  	       	String status = object.getString("status"); //状态
  	       	String statusText = object.getString("status_text");
  	       	int payed = 0;
 		    if(object.has("payed")){                 		
 		    	payed = Utils.toIntValue(object.get("payed"), 0);
 		    }
 		    // Open orders get a prompt instead of status_text. guaranteePayed 1 with payed 0 shows
 		    // the platform-fee text whatever the status, and guaranteePayed 0 shows the guarantee
 		    // text only when the status equals ORDER_ACCEPTED. A missing guaranteePayed counts as
 		    // 0.
 		    if(!(LesConst.ORDER_FINISHED+"").equals(status) && !(LesConst.ORDER_CANCELED+"").equals(status)
 	                 					&& !(LesConst.ORDER_REFUND+"").equals(status)){
 	                 					
 	                 				
		        if(gPayed == 1 && payed == 0)
		        	statusText = context.getResources().getString(R.string.plat_fee_needed);	
		        else if(gPayed == 0 && (LesConst.ORDER_ACCEPTED+"").equals(status))
		        	statusText = context.getResources().getString(R.string.guarantee_needed);	

 		    }
           	TextView textView = (TextView)v.findViewById(R.id.orderStatus);
            textView.setText(statusText);
           	textView.setTag(status);

       	    String addTime= object.getString("add_time"); //时间
            ((TextView)v.findViewById(R.id.orderTime)).setText(addTime); 
            
          	ImageView imageview = (ImageView)v.findViewById(R.id.itemOpt);
         	// The whole order object rides on the options icon's tag for the listener.
         	imageview.setTag(object);
         	imageview.setOnClickListener(activityListener);
         	JSONArray goodsArray = null; 
           	LinearLayout box = (LinearLayout)v.findViewById(R.id.detailItemsListBox);
        	// Clearing first matters because getView hands back recycled rows, which would
        	// otherwise pile up the previous order's goods.
        	box.removeAllViews();
        	if(object.has("goods_list")){
        		goodsArray = object.getJSONArray("goods_list");               				
        	}
			if(goodsArray != null && goodsArray.length() > 0){
				int j=0;
				for(;j<goodsArray.length();j++){
					JSONObject item =  (JSONObject)goodsArray.get(j);
					View itemView = View.inflate(context, R.layout.order_result_details_item, null);
					// Each goods row carries its own JSON object and is itself clickable.
					itemView.setTag(item);
					itemView.setOnClickListener(activityListener);
					String photo = item.getString("item_photo");
					 ImageView itemIcon = (ImageView)itemView.findViewById(R.id.itemPhoto);
 					 FrameLayout videoBox = (FrameLayout)itemView.findViewById(R.id.videoItemBox);
 					 ImageView videoView = (ImageView)itemView.findViewById(R.id.videoItem);
 					 String videoPath = item.has("item_video") ? item.getString("item_video") : "";

 					 if(Utils.isNullOrEmpty(videoPath)){
 						loadImage(itemIcon, photo);
 					 }else{
  					 	itemIcon.setVisibility(View.GONE);
  					 	Glide.with(context).load(videoPath).into(videoView);
  					 	videoBox.setVisibility( View.VISIBLE);
 					 }
					textView = (TextView)itemView.findViewById(R.id.itemName);
					String itemName = item.getString("item_name");
					textView.setText(itemName);
					textView = (TextView)itemView.findViewById(R.id.itemPrice);
					String price = item.getString("price");
					textView.setText(textView.getText() + price);
					textView = (TextView)itemView.findViewById(R.id.itemQuantity);
					String quantity = Utils.toStringValue(item.get("quantity"), "");
					textView.setText("×" + quantity);
					textView = (TextView)itemView.findViewById(R.id.itemSubtotal);
					String subTotal = item.getString("subtotal");
					textView.setText(textView.getText() + subTotal);
					box.addView(itemView);
				}
			}
       	}catch(Exception ee){
       		ee.printStackTrace();
       	}
    }
  

    /**
     * Only the prebuilt items list shrinks; itemArr and getCount are untouched.
     */
    public void delView(String id){
    	int ind = -1;
    	for(int i=0;i<items.size();i++){
    		// The last view whose tag matches wins; views without a tag are skipped. Throws if
    		// items is null.
    		if(items.get(i).getTag() != null && items.get(i).getTag().toString().equals(id)){
    			ind = i;
    		}
    	}
    	if(ind > -1){
    		items.remove(ind);
    	}
    }
    
    public void addViews(){
    	addViews(itemArr);
    }
    
    /**
     * Appends to items without clearing it, so calling twice with the same array doubles the rows.
     * Each row is tagged with the order's id from optString, which delView later matches; a fill
     * failure is swallowed and the row is still added.
     */
    public void addViews(JSONArray array){    	
        	
    	if(array != null && array.length() > 0){
    		if(items == null){
    			items = new ArrayList<View>();
    		}
    		int length  = array.length();
    		   View view =null;
  			   LinearLayout itemView = null;
  			   for(int i = 0; i < length; i++){
  				   view = inflater.inflate(resource, null);
  				   itemView  = (LinearLayout) view.findViewById(R.id.listOrderItemItem);
  				   try{
  					 view.setTag(array.getJSONObject(i).optString("id"));
  					 this.fillView(array.getJSONObject(i), itemView);
  				   }catch(Exception ee){
  					   
  				   }
  				   items.add(view);
    		   }
    	}
    }
    
    public List<View> getItems() {
    	return items;
    }

    /**
     * Dropping the list makes getItems return null until the next addViews starts a new one.
     */
    public void removeAllViews(){
    	items = null;
    }
    
}
