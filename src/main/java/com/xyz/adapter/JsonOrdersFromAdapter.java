/*
 * Shows order JSON objects as compact list rows, each with the order's total and status, a
 * status-dependent time line and note, and only its first goods item's name and photo. Rows come
 * either from getView, which reuses passed-in rows through an ObjectHolder and fills the orderItem
 * container, or from addViews. addViews prebuilds rows tagged with the order id into an items
 * list, which delView and removeAllViews change without touching itemArr. fillView does the
 * drawing in both paths and reports a failed fill with a toast carrying the exception message. The
 * options icon sends the whole order object to the listener given to the constructor.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class JsonOrdersFromAdapter extends ImageLoader {

    private List<View> items;
    
    protected Context context;
 
    private JSONArray itemArr;
    
    private android.view.View.OnClickListener activityListener;
    
    protected int resource;

    protected LayoutInflater inflater;

    /**
     * Null input becomes an empty array so getCount and getItem work from the start.
     */
    public JsonOrdersFromAdapter(Context context, int resource, JSONArray items, View.OnClickListener act) {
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
     * Null stands for a position outside the array.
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
     * A bad entry is caught on its own and still returns the row, showing its earlier or default
     * content.
     */
    public View getView(int position, View view, ViewGroup parent) {
    	ObjectHolder holder = null;
    	if(view == null){
    		view = inflater.inflate(resource, null);
    		holder = new ObjectHolder();
    		holder.itemView = (LinearLayout) view.findViewById(R.id.orderItem);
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
     * One try covers the fill, so a missing key stops it midway and shows the exception message in
     * a toast. status_change_time is read before the status view is set, so an order without it
     * leaves the status text unset too.
     */
    public void fillView(JSONObject object, View v){
       try{
    	     int gPayed=0;
            if(object.has("guaranteePayed")){                 		
          	  gPayed = Utils.toIntValue(object.get("guaranteePayed"));
            };
  	       	String totalAmount = object.getString("total_amount"); //金额
  	       	((TextView)v.findViewById(R.id.totalAmount)).setText(context.getResources().getString(R.string.money_rmb) + totalAmount);
  	       	String status = object.getString("status"); //状态
  	       	String statusText = object.getString("status_text");
  	       	String last_change_time = object.getString("status_change_time");
  	       	int payed = 0;
 		    if(object.has("payed")){                 		
 		    	payed = Utils.toIntValue(object.get("payed"), 0);
 		    }
 		    // For open orders, guaranteePayed 1 with payed 0 switches the text to the platform-fee
 		    // prompt; guaranteePayed 0 with status ORDER_ACCEPTED switches it to the guarantee
 		    // prompt.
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
         	String addTime= object.getString("add_time_format"); //时间
           	textView = (TextView)v.findViewById(R.id.orderTime);
           	// Orders still awaiting acceptance show their posting time; every other status shows
           	// the last change time, each behind its own label.
           	if(Utils.toIntValue(status) == LesConst.ORDER_UNACCEPTED) //待审核
           		textView.setText( context.getString(R.string.post_time)+": " + addTime);	
           	else
           		textView.setText( context.getString(R.string.last_update_time)+": " + last_change_time);	
           	
          	ImageView imageview = (ImageView)v.findViewById(R.id.itemOpt);
         	imageview.setTag(object);
         	imageview.setOnClickListener(activityListener);
         	JSONArray goodsArray = null; 
          	if(object.has("goods_list")){
        		goodsArray = object.getJSONArray("goods_list");               				
        	}
          	// The row shows only the first goods entry; with no goods the title is left blank.
          	imageview = (ImageView)v.findViewById(R.id.itemPhoto);
          	TextView tx = (TextView)v.findViewById(R.id.itemTitle);
          	String title = "";
          	String photo = "";
          	if(goodsArray != null && goodsArray.length() > 0){
				JSONObject item =  (JSONObject)goodsArray.get(0);
				title = item.getString("item_name");
				photo = item.getString("item_photo");
				
			}
          	tx.setText(title);
          	// The image load is caught on its own, so a Glide failure does not skip the note
          	// below.
          	try{
				Glide.with(context).load(photo).into(imageview);
          	}catch(Exception ee){
          		
          	}
          	// The note starts from a default text and is replaced for the unaccepted, unpaid and
          	// delivering statuses, which are matched as numbers through Utils.toIntValue.
          	tx = (TextView)v.findViewById(R.id.timeTag);
          	String tag  = context.getResources().getString(R.string.order_noten);
          	if ( LesConst.ORDER_UNACCEPTED == Utils.toIntValue(status)){
          		tag= context.getResources().getString(R.string.order_note1);
          	}else if ( LesConst.ORDER_UNPAY == Utils.toIntValue(status)){
          		tag= context.getResources().getString(R.string.order_note2);
          	}else if ( LesConst.ORDER_DELIVERING == Utils.toIntValue(status)){
          		tag= context.getResources().getString(R.string.order_note3);
          	}
          	tx.setText(tag);
       	}catch(Exception ee){
       		Toast.makeText(this.context, ee.getMessage(), Toast.LENGTH_SHORT).show();
       	}
    }
  

    /**
     * Removes from the prebuilt rows only; itemArr and getCount stay as they were.
     */
    public void delView(String id){
    	int ind = -1;
    	for(int i=0;i<items.size();i++){
    		// Returns the last matching tag, skipping views without a tag; throws on a null items
    		// list.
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
     * Rows are appended to any kept from earlier calls; each is tagged with optString("id") for
     * delView and is added even if fillView's lookup throws.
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
  				   itemView  = (LinearLayout) view.findViewById(R.id.orderItem);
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
     * getItems returns null after this until addViews builds a new list.
     */
    public void removeAllViews(){
    	items = null;
    }
    
}
