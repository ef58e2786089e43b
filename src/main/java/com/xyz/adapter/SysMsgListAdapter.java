/*
 * Shows system messages held in a JSONArray of objects as list rows that cannot be selected.
 * getView reuses recycled rows through SysMsgListHolder, then fillView binds the post time and the
 * HTML detail text. fillView also puts the message object on the viewOrderItem view as its tag and
 * attaches the shared click listener. This lets the activity's listener tell which message was
 * tapped.
 */
package com.xyz.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.SysMsgListHolder;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SysMsgListAdapter extends ImageLoader {	
	private Context context;
	protected LayoutInflater inflater;
    protected int resource;
    private JSONArray itemArr;
    private List<View> items;
    private View.OnClickListener activityListener;
    
    public SysMsgListAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener){
    	this.context = context;
    	inflater = LayoutInflater.from(context);
    	this.resource = resource;
    	// A null array becomes an empty one. setItemArr stores its argument as given, so getCount
    	// also handles null.
    	if(itemArr == null) this.itemArr = new JSONArray();
    	else this.itemArr = itemArr;
    	this.activityListener = activityListener;
    }
    
	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	@Override
	public int getCount() {
		return itemArr != null ? itemArr.length() : 0;
	}
	@Override
	public Object getItem(int position) {
		Object result = null;
		try{
			// JSONArray.get throws for an index out of range, and in that case this method returns
			// null.
			result = itemArr.get(position);
		}catch(Exception e){}
		return result;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows report as disabled, so the list does not select them. Taps reach the activity only
		// through the viewOrderItem listener and through links in the text.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup v) {
		View view = convertView;
        SysMsgListHolder holder;
        // A new row is inflated only when there is no recycled view. Otherwise the holder stored
        // in the view's tag gives back its msgItem layout.
        if(view == null){
            view = inflater.inflate(resource, null);
            holder = new SysMsgListHolder();
            holder.itemView = (LinearLayout)view.findViewById(R.id.msgItem);
            view.setTag(holder);
        }else{
            holder = (SysMsgListHolder)view.getTag();
        }
        try{
        	// If this lookup throws, the exception is printed and the row is returned with
        	// whatever it showed before.
        	JSONObject item = itemArr.getJSONObject(position);
        	fillView(item, holder.itemView);
        }catch(Exception e){
        	e.printStackTrace();
        }
		return view;
	}
	
	public void fillView(JSONObject item, View itemView){
		try{
			// getString throws if a key is missing, which skips all binding that follows. A
			// recycled row then keeps the previous message's text.
			String id = item.getString("id");
			String from_id = item.getString("from_id");
			String detail = item.getString("detail");
			String message_type = item.getString("message_type");
			int status = Utils.toIntValue(item.getString("status"));
			String add_time = item.getString("add_time");
			String entry_type = "";
			if(item.has("entry_type")) entry_type = item.getString("entry_type");
			if(item.has("entry_id")){
				String entry_id = item.getString("entry_id");
			}
			
			TextView postTime = (TextView)itemView.findViewById(R.id.postTime);
			TextView msgText = (TextView)itemView.findViewById(R.id.msgText);
			TextView viewAction = (TextView)itemView.findViewById(R.id.viewOrderItem);
			// The whole message object rides on the view, so the listener can read any field of
			// it.
			viewAction.setTag(item);
			viewAction.setOnClickListener(activityListener);
			boolean isOrder = ("order".equalsIgnoreCase(entry_type));
			
			postTime.setText(add_time);
			// detail is parsed as HTML, and AppTagHandler receives tags that Html does not handle
			// itself. LinkMovementMethod makes links in the text respond to taps.
			msgText.setText(Html.fromHtml(detail, null, new AppTagHandler()));
			msgText.setClickable(true);
			msgText.setMovementMethod(LinkMovementMethod.getInstance());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
