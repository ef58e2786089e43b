/*
 * Turns a JSON array of billboard entries into ready-made row views, one per entry that parses,
 * for a caller that adds the rows to a container itself. getViews inflates a
 * profile_community_item row for each object and shows either a video thumbnail through Glide or
 * the first photo through the inherited loadImage. It then fills the expiry or recharge label and,
 * when editable is set and the entry's adder_id equals the id in AppConst.userState, wires the
 * option and interactions buttons. Every clickable view shares the one activityListener, so the
 * listener tells clicks apart by view and tag.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonBillboardItemListItemAdapter extends ImageLoader {

	private Context context;
	private JSONArray resultArr;
    private View.OnClickListener activityListener;
    private boolean editable;
	
	/**
	 * resultArr may be null, in which case getCount returns 0 and getViews returns null.
	 */
	public JsonBillboardItemListItemAdapter(Context context, View.OnClickListener activityListener,
				JSONArray resultArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}
	
	@Override
	public int getCount() {
		if (resultArr != null) {
			return resultArr.length();
		} else 
			return 0;
	}
	
	/**
	 * Returns the position itself, not the JSON entry at that position.
	 */
	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}


	/**
	 * Rows are produced by getViews; this adapter method returns no view.
	 */
	@Override
	public View getView(int index, View view, ViewGroup arg2) {
		return null;
	}
    
	/**
	 * Returns null rather than an empty list when the array is null or empty, so callers must
	 * check. An entry that throws, for example on a missing key or a wrong type, is logged and
	 * skipped, so the list can be shorter than getCount.
	 */
	public ArrayList<View> getViews() {
		if (resultArr != null && resultArr.length() > 0) {
			ArrayList<View> cstList = new ArrayList<View>();
			for (int k = 0; k < resultArr.length(); k++) {
				try {
					JSONObject obj = resultArr.getJSONObject(k);
					String id = obj.getString("id");
					String userId = obj.getString("adder_id");
					// adder_name and add_time are read only so that an entry lacking either key
					// throws here and is skipped.
					obj.getString("adder_name");
					String photoUrl = "";
					obj.getString("add_time");
					String desc = "";
					
					// item_photos must be present and be a JSONArray, otherwise the cast or lookup
					// throws and the entry is skipped.
					JSONArray photos = (JSONArray)obj.get("item_photos");
					String title = obj.getString("item_title");
					desc = obj.getString("item_desc");
					// An empty item_title falls back to item_desc, so the row still shows some
					// text.
					if (Utils.isNullOrEmpty(title)) {
						title = desc;
					}
					
					String videoUrl = "";
					if (obj.has("video_url")) {
						videoUrl = obj.getString("video_url");
					}
					
					View view = View.inflate(context, R.layout.profile_community_item, null);
					ImageView postPhoto = (ImageView)view.findViewById(R.id.postPhoto);
					FrameLayout videoBox = (FrameLayout)view.findViewById(R.id.videoItemBox);
					ImageView videoItem = (ImageView)view.findViewById(R.id.videoItem);
					
					// A non-empty video_url takes precedence, and the photo view is hidden while
					// the video box is shown.
					if (!Utils.isNullOrEmpty(videoUrl)) {
						postPhoto.setVisibility(View.GONE);
						videoBox.setVisibility(View.VISIBLE);
						
						Glide.with(context).load(videoUrl).into(videoItem);
					} else {
						postPhoto.setVisibility(View.VISIBLE);
						videoBox.setVisibility(View.GONE);
						// An empty photo array shows the no_pic_1 drawable; otherwise only the
						// first photo's url is loaded.
						if (photos.length() == 0) {
							postPhoto.setImageResource(R.drawable.no_pic_1);
						} else if (photos.length() > 0) {
							photoUrl = ((JSONObject)photos.get(0)).getString("url");
							loadImage(postPhoto, photoUrl);
						}
					}
					
					
					// The row carries the whole JSONObject so the listener can read the clicked
					// entry from the view's tag.
					view.setTag(obj);
					view.setOnClickListener(activityListener);
					
					TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
					TextView expireTimeTag = (TextView)view.findViewById(R.id.expireTimeTag);
					TextView rechargeTimeTag = (TextView)view.findViewById(R.id.rechargeTimeTag);
					
					
					String expireTime = "";
					if (obj.has("expire_time")) {
						expireTime = obj.getString("expire_time");
					}
					
					// expired defaults to 0 when the key is absent, so an entry without the flag
					// takes the expiry-label branch.
					int expired = 0;
					if (obj.has("expired")) {
						expired = Utils.toIntValue(obj.getString("expired"));
					}
					// For example, expired "0" with expire_time "T" sets the label to "T "
					// followed by the expired string; any other value hides that label and shows
					// the recharge label instead.
					if (expired == 0) {
						expireTimeTag.setText(expireTime + " " + context.getString(R.string.expired));
						
						expireTimeTag.setVisibility(View.VISIBLE);
						rechargeTimeTag.setVisibility(View.GONE);
					} else {
						
						expireTimeTag.setVisibility(View.GONE);
						
						// An empty or missing expire_time selects invalid_billboard_time, and a
						// present one selects expired_billboard_time.
						if (Utils.isNullOrEmpty(expireTime)) {
							rechargeTimeTag.setText(context.getString(R.string.invalid_billboard_time));
						} else {
							rechargeTimeTag.setText(context.getString(R.string.expired_billboard_time));
						}
						rechargeTimeTag.setVisibility(View.VISIBLE);
						// The recharge label carries the JSONObject so the listener can act on the
						// entry it belongs to.
						rechargeTimeTag.setTag(obj);
						rechargeTimeTag.setOnClickListener(activityListener);
					}
					
					TextView views = (TextView)view.findViewById(R.id.views);
					views.setVisibility(View.GONE);
					TextView interactionsBtn = (TextView)view.findViewById(R.id.interactionsBtn);
					ImageView optBtn = (ImageView)view.findViewById(R.id.optBtn);
					
					itemTitle.setText(new StringBuffer(title));
					
					if (editable) {
						// The user id is turned into a string with "" + so it can be compared with
						// adder_id, which was read as a string.
						if (userId.equals("" + AppConst.userState.getUserId())) {
							optBtn.setVisibility(View.VISIBLE);
							optBtn.setTag(obj);
							optBtn.setOnClickListener(activityListener);
							
							// Unlike optBtn, interactionsBtn is tagged with the id string rather
							// than the JSONObject, so the listener must handle both tag types.
							interactionsBtn.setTag(id);
							interactionsBtn.setOnClickListener(activityListener);
						}
					}
					
					cstList.add(view);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return cstList;
		}
		return null;
	}
}
