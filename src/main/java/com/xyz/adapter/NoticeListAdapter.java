package com.xyz.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.adapter.holder.MsgListHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notice adapter backed only by views prebuilt in addViews; the count comes from items, not
 * msgArr.
 */
public class NoticeListAdapter extends ImageLoader {
	private Context context;
	private JSONArray msgArr;
	private List<View> items;
	private View.OnClickListener activityListener;

	public NoticeListAdapter(Context context, JSONArray msgArr,
			View.OnClickListener activityListener) {
		this.context = context;
		this.msgArr = msgArr;
		this.activityListener = activityListener;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		}
		
		return null;
	}
	
	public Object removeItem(int position) {
		if (items != null) {
			return items.remove(position);
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Every row reports disabled, so taps go only through the skip button and links in the text.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MsgListHolder msgListHolder = null;
		View v = convertView;
		
		// A recycled view is returned unchanged, so position is ignored for it. This relies on
		// each prebuilt view being a separate row.
		if (v != null) {
			msgListHolder = (MsgListHolder) v.getTag();
		} else {
			msgListHolder = new MsgListHolder();
			View frame = items.get(position);
			msgListHolder.skipMsgBtn = (TextView) frame.findViewById(R.id.skipMsg);
			// The frame's tag is an item id string when built, and becomes a MsgListHolder after
			// the first getView.
			if (frame.getTag() instanceof MsgListHolder) {
				msgListHolder.itemId = ((MsgListHolder) frame.getTag()).itemId;
			} else {
				msgListHolder.itemId = (String) frame.getTag();
			}
			msgListHolder.skipMsgBtn.setOnClickListener(activityListener);
			v = frame;
		}
		
		// Replaces the id tag with the holder, so delete by id must read holder.itemId.
		v.setTag(msgListHolder);
		return v;
	}

	public List<View> getItems() {
		return items;
	}
	
	public boolean removeAllItems() {
		if (items == null) {
			return false;
		}
		
		items.clear();
		return true;
	}
	
	public void addViews() {
		addViews(msgArr);
	}
	
	/**
	 * Appends one view per entry. An entry missing any required key is skipped, with its stack
	 * trace printed, and the remaining entries are still built.
	 */
	public void addViews(JSONArray arr) {
		if ((arr != null) && (arr.length() > 0)) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			for (int i = 0; i < arr.length(); i++) {
				try {
					JSONObject itemObj = arr.getJSONObject(i);
					String itemId = itemObj.getString("id");
					String fromId = itemObj.getString("from_id");
					String fromName = context.getResources().getString(R.string.sys_msg);
					String msgDetail = itemObj.getString("detail");
					int msgStatus = Utils.toIntValue(itemObj.getString("status"));
					String addTime = itemObj.getString("add_time");
					
					View v = View.inflate(context, R.layout.msg_item, null);
					v.setTag(itemId);
					ImageCircleView posterPhoto = (ImageCircleView) v.findViewById(R.id.posterPhoto);
					TextView posterName = (TextView) v.findViewById(R.id.posterName);
					TextView postTime = (TextView) v.findViewById(R.id.postTime);
					TextView msgText = (TextView) v.findViewById(R.id.msgText);
					TextView skipMsg = (TextView) v.findViewById(R.id.skipMsg);
					skipMsg.setTag(itemId);
					skipMsg.setOnClickListener(activityListener);
					// skipMsg is shown only for unread messages and is never hidden here, so the
					// layout's default decides the others.
					if (msgStatus == LesConst.UN_READ) {
						// Button display for unread message.
						skipMsg.setVisibility(View.VISIBLE);
					}
					
					posterPhoto.setTag(fromId);
					posterName.setText(fromName);
					posterName.setTag(fromId);
					postTime.setText(addTime);
					// The detail text is parsed as HTML with AppTagHandler for custom tags. The
					// movement method makes its links tappable.
					msgText.setText(Html.fromHtml(msgDetail, null, new AppTagHandler()));
					msgText.setClickable(true);
					msgText.setMovementMethod(LinkMovementMethod.getInstance());
					
					items.add(v);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
