/*
 * Renders a JSON array of task orders as order rows, either lazily via getView with an
 * ObjectHolder on each recycled view or eagerly via addViews into the items list; both paths call
 * fillView. fillView chooses what to show from the numeric order status: the time line, the
 * quit/rejoin and submit buttons, and the deadline tag each switch on preparing, checking,
 * approved/not-approved or canceled. The shared listener gets the whole order record as tag on the
 * option, part and submit buttons, and the first good's adder_id on the photo.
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

public class JsonTaskOrdersFromAdapter extends ImageLoader {

	protected Context context;
	protected LayoutInflater inflater;
	protected int resource;
	private JSONArray itemArr;
	private View.OnClickListener activityListener = null;
	private List<View> items;
	/**
	 * The submit button's layout text, captured from the first row bound and used to undo the
	 * expired-submit relabel on reused rows.
	 */
	private CharSequence submitLabel;
	
	public JsonTaskOrdersFromAdapter(Context c, int res, JSONArray itemArr, View.OnClickListener listener){
		 this.inflater = LayoutInflater.from(c);
		this.context = c;
		this.resource = res;
		if(itemArr == null)
			this.itemArr = new JSONArray();
		else
			this.itemArr = itemArr;
		
		this.activityListener = listener;
	}
	
	public JSONArray getItemArr(){
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		
		if(itemArr == null)
			this.itemArr = new JSONArray();
		else
			this.itemArr = itemArr;
	}

	public int getCount() {
		
		if(itemArr != null)
			return itemArr.length();
		else
			return 0;
	}


	public Object getItem(int position) {
		try {
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}


	public long getItemId(int postion) {
		return postion;
	}

	
	/**
	 * A given convertView is reused, and its ObjectHolder caches the taskOrderItem layout and the
	 * current record.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ObjectHolder holder ;
		if(convertView==null){
			convertView = inflater.inflate(resource, null);
			
			holder = new ObjectHolder();
			
			holder.itemView = (LinearLayout) convertView
							.findViewById(R.id.taskOrderItem);
			convertView.setTag(holder);
		}else {
			holder = (ObjectHolder)convertView.getTag();
		}
		
		
		try {
			// Failures in either step are swallowed, so a recycled row keeps its previous record
			// and content.
			holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {
			
		}
		
		try {
			
			fillView(itemArr.getJSONObject(position),holder.itemView);

		} catch (Exception e) {
		}

		return convertView;
	}
	

	public void fillView(JSONObject obj, View itemView) {
		
		try {

			ImageView itemPhoto = (ImageView) itemView.findViewById(R.id.itemPhoto);
			
			TextView itemTitle = (TextView)  itemView.findViewById(R.id.itemTitle);
			
			
			String total = obj.getString("total_amount");
			
			TextView orderTotal = (TextView) itemView.findViewById(R.id.totalAmount);
			
			
			// The amount string is appended unformatted after the currency label; for example, a
			// total of "12.50" shows the label followed by 12.50.
			orderTotal.setText(context.getResources().getString(R.string.money_rmb) + total);
			
			String status = obj.getString("status");
			String statusText = obj.getString("status_text");
			
			String statusChangeTime = obj.getString("status_change_time");

			TextView orderStatus = (TextView) itemView.findViewById(R.id.orderStatus);
			orderStatus.setText(statusText);
			// The raw status string goes on the tag for the listener to read.
			orderStatus.setTag(status);
			
			
			// add_time_format while preparing, status_change_time afterwards
			String addTimeFormat = obj.getString("add_time_format");
			
			TextView orderTime = (TextView) itemView.findViewById(R.id.orderTime);
			// Cleared first so that statuses outside the three branches below show no time,
			// including on recycled rows.
			orderTime.setText("");
			// Preparing shows the add time; checking, approved and not-approved show the status
			// change time; other statuses show no time.
			if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING) {
				orderTime.setText(context.getString(R.string.part_time)+": "+ addTimeFormat);		
			}else if(Utils.toIntValue(status) == LesConst.ORDER_CHECKING) 
			{
				orderTime.setText(context.getString(R.string.post_time)+": "+ statusChangeTime);	
			}else if(Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED) 
			{
				orderTime.setText(context.getString(R.string.check_time)+": "+ statusChangeTime);	
			}
			
			
			ImageView itemOpt = (ImageView) itemView.findViewById(R.id.itemOpt);	
			itemOpt.setTag(obj);	
			itemOpt.setOnClickListener(activityListener);
						
			
			// quit or rejoin, show if preparing or canceled
			TextView partBtn = (TextView) itemView.findViewById(R.id.partBtn);	
			partBtn.setTag(obj);
			partBtn.setOnClickListener(activityListener);
			// Preparing shows quit and canceled shows rejoin; both carry the same record tag, so
			// the listener must check the status to tell them apart.
			if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING) {
				partBtn.setVisibility(View.VISIBLE);
				
				partBtn.setText(context.getResources().getString(R.string.quit_task));	
			}else if(Utils.toIntValue(status) == LesConst.ORDER_CANCELED) {
				partBtn.setVisibility(View.VISIBLE);
				
				partBtn.setText(context.getResources().getString(R.string.repart_task));	
			}else {
				partBtn.setVisibility(View.GONE);
			}			
			
			// when to submit, show if preparing
			TextView submitBtn = (TextView) itemView.findViewById(R.id.submitBtn);
			submitBtn.setTag(obj);
			submitBtn.setOnClickListener(activityListener);
			// The first call only records the layout's text; later calls restore it, because the
			// expired branch below may have relabelled a recycled view.
			if(submitLabel == null)
				submitLabel = submitBtn.getText();
			else
				submitBtn.setText(submitLabel);
			if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING) {
				submitBtn.setVisibility(View.VISIBLE);
			}else {
				submitBtn.setVisibility(View.GONE);
			}	
			
			
			JSONArray orderIemsArr = null;
				
			if(obj.has("goods_list"))
				orderIemsArr = obj.getJSONArray("goods_list");
			
			// Only the first good in goods_list sets the title and photo; with no goods, the title
			// and photo keep whatever the view already had.
			if(orderIemsArr!=null && orderIemsArr.length() > 0) {				
				
				JSONObject orderItem = orderIemsArr.getJSONObject(0);

				itemTitle.setText(orderItem.getString("item_name"));
				
				itemPhoto.setTag(orderItem.getString("adder_id"));
				itemPhoto.setOnClickListener(this.activityListener);
				
				String photo = orderItem.getString("item_photo");				
				
				// An empty photo URL shows a default icon; Glide errors are swallowed.
				if(Utils.isNullOrEmpty(photo)) {
					itemPhoto.setImageResource(R.drawable.default_biz_icon);
				}else {
					try {
						Glide.with(context)
						.load(photo)
						.into(itemPhoto);
						
						}catch(Exception e) {
							
						}
										
				}							
				
				
			}
			
			TextView timeTag = (TextView) itemView.findViewById(R.id.timeTag);
			// Cleared so that statuses matching none of the branches below show no stale tag.
			timeTag.setText("");
			// These deadline fields are read for every status, so a record missing any of them
			// throws and skips the remaining binding.
			String postTimeMax = obj.getString("postTimeMax");
			int postTimeStatus = obj.getInt("postTimeStatus");
			
			// The "#" placeholder in the string resource is replaced with the deadline text. An
			// expired submit window also relabels the submit button for that row.
			if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING) {
				// A postTimeStatus of 1 shows the please-submit text; any other value shows the
				// missed-deadline text and relabels the submit button.
				if(postTimeStatus ==1)
					timeTag.setText(context.getResources().getString(R.string.please_submit_at).replace("#",postTimeMax));
				else {
					timeTag.setText(context.getResources().getString(R.string.quit_submit_at).replace("#",postTimeMax));
					
					submitBtn.setText(context.getResources().getString(R.string.expired_submit));
				}				
			}
			
			
			String checkTimeMax = obj.getString("checkTimeMax");
			int checkTimeStatus = obj.getInt("checkTimeStatus");
			
			if(Utils.toIntValue(status) == LesConst.ORDER_CHECKING) {
				if(checkTimeStatus ==1)
					timeTag.setText(context.getResources().getString(R.string.will_check_at).replace("#",checkTimeMax));
				else 
					timeTag.setText(context.getResources().getString(R.string.quit_check_at).replace("#",checkTimeMax));
				
			}
				
			// Approved and not-approved share one finished message and show no deadline.
			if(Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED) 
				timeTag.setText(context.getResources().getString(R.string.check_finished));
			
		} catch (Exception e) {
			
			// A binding error is shown as a toast with the exception message, once for each
			// failing row.
			Toast.makeText(context, e.getMessage(), Toast
					.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Matches views by the id tag set in addViews; the last match wins, and an unknown key removes
	 * nothing.
	 */
	public void delView(String key) {
		int delIndex = -1;
		
		for(int i =0;i<items.size();i++) {
			View v = items.get(i);
			
			String _key = v.getTag().toString();
			
			if(_key.equals(key))
				delIndex = i;
		}
		
		if(delIndex > -1)
			items.remove(delIndex);
	
	}


	public void addViews() {

		addViews(itemArr);
	}
	
	public void addViews(JSONArray itemArr) {
		
		if (itemArr == null || itemArr.length() <= 0) {
			return;
		}

		if(items == null)
			items = new ArrayList<View>();

		int size = itemArr.length();

		for (int i = 0; i < size; i++) {

			View view = inflater.inflate(resource, null);
			
			LinearLayout itemLayout = (LinearLayout) view
					.findViewById(R.id.taskOrderItem);
			

			try {
				JSONObject obj = itemArr.getJSONObject(i);				
				// optString does not throw when id is missing, unlike getString.
				view.setTag(obj.optString("id"));

				fillView(obj, itemLayout);

			} catch (Exception e) {
			}

			// The view is added even when its record failed, so items stays one-to-one with the
			// array.
			items.add(view);
		}

	}
	public List<View> getItems(){
		return items;
	}
	public void removeAllViews() {		
		items = null;			
	}

}
