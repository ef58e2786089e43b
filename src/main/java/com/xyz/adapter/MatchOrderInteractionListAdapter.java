/*
 * Renders a chat-like list of interaction messages from a JSONArray in two ways. As a list
 * adapter, getView inflates a post or receive layout depending on whether adder_id equals the
 * current user id. Alternatively, addViews prebuilds row views into items, which the caller reads
 * with getItems. Both paths go through fillView, which sets time, name and avatar and turns
 * bracketed tokens in detail into inline images: URLs, photo ids resolved against photosArr, or
 * numeric face codes mapped through mImageIds. addItem, appendViews and prependViews only change
 * itemArr and build no views, while dataType decides whether avatars and photos get
 * activityListener clicks.
 */
package com.xyz.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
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

public class MatchOrderInteractionListAdapter extends ImageLoader {

	protected Context context;
	protected LayoutInflater inflater;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Face drawable ids from GridViewFaceAdapter, indexed by the adjusted face code in fillView.
	 */
	int[] mImageIds;
	private View.OnClickListener activityListener;
	private JSONArray itemArr;
	private JSONArray photosArr;
	/**
	 * Prebuilt rows from addViews, separate from the itemArr-backed getView path; delView and
	 * removeAllViews act only on this list.
	 */
	private List<View> items;
	/**
	 * Compared case-insensitively with AppConst.ITEM and AppConst.LIST to decide click wiring and
	 * the openNew visibility.
	 */
	private String dataType;
	
	public MatchOrderInteractionListAdapter(Context context, JSONArray itemArr, JSONArray photosArr, View.OnClickListener activityListener, String dataType){
		super();
		asyncImageLoader = new AsyncImageLoader();

		mImageIds = new GridViewFaceAdapter(context).getImageIds();
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.itemArr = itemArr;
		this.photosArr = photosArr;
		this.activityListener = activityListener;
		this.dataType = dataType; 
	}
	
	public MatchOrderInteractionListAdapter(JSONArray photosArr){
		super();
		asyncImageLoader = new AsyncImageLoader();
		mImageIds = new GridViewFaceAdapter(context).getImageIds();
		this.photosArr = photosArr;
	}
	
	public void setPhotosArr(JSONArray photosArr){
		this.photosArr = photosArr;
	}
	
	public void setItemArr(JSONArray itemArr){
		this.itemArr = itemArr;
	}
	
	public JSONArray getItemArr(){
		return this.itemArr;
	}
	
	public void addItem(JSONObject item){
		if(itemArr == null){
			itemArr = new JSONArray();
		}
		itemArr.put(item);
	}
	
	public int getCount() {
		if(itemArr != null){
			return itemArr.length();
		}else{
			return 0;
		}
	}

	/**
	 * Returns null instead of throwing when itemArr is null or the position is out of range.
	 */
	public Object getItem(int position) {
		try{
			return itemArr.get(position);
		}catch(Exception ex){}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * 0 marks the current user's own messages and 1 all others; a missing field or null itemArr
	 * also gives 1, the same receive side that getView's else branch picks.
	 */
	public int getItemViewType(int position) {
		try{
			// adder_id is compared as a string against the user id turned into text.
			return itemArr.getJSONObject(position).getString("adder_id").equals(AppConst.userState.getUserId() + "")?0:1;
		}catch(Exception ex){}
		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = null;	
		InteractionListHolder holder;	
		try{
			item = itemArr.getJSONObject(position);
			String posterId = item.getString("adder_id");
			// The layout is chosen only on inflate; getItemViewType keeps recycled views to rows
			// of the same post or receive side.
			if(convertView == null) {
				if(posterId.equals(AppConst.userState.getUserId() + "")) {
					convertView = inflater.inflate(R.layout.interaction_post_item, null);
				} else {
					convertView = inflater.inflate(R.layout.interaction_receive_item, null);
				}
				holder = new InteractionListHolder();
				holder.itemView = (LinearLayout)convertView.findViewById(R.id.interactionItem);

				convertView.setTag(holder);
			} else {
				holder = (InteractionListHolder)convertView.getTag();

			}
			String itemId = item.getString("source_message_id");
			// Uses source_message_id unless it converts to 0, in which case the row's own id is
			// used; delView applies the same rule.
			holder.itemId = (Utils.toLongValue(itemId) == 0)?item.getString("id"):itemId;
			holder.item = item;
			// fillView receives the interactionItem subview, so every child it looks up must live
			// inside that layout.
			fillView(itemArr.getJSONObject(position), holder.itemView);
		
			holder.itemView.setOnClickListener(activityListener);
		}catch(Exception ex){
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}
	
	public void fillView(JSONObject item, View convertView){
		try{
			String detail = item.getString("detail");
			String messageType = item.getString("message_type");
			String addTime = item.getString("add_time");
			// Concatenating with "" turns numeric JSON values into text as well as string ones.
			String posterId = "" + item.get("adder_id");
			String posterPhoto = item.getString("adder_avatar");
			String posterName = "" + item.get("adder_name");
			String queryItemType = item.getString("query_item_type");
			String queryItemId = item.getString("query_item_id");
			
			/**
			 * 评论时间
			 */
			TextView postTimeView = (TextView)convertView.findViewById(R.id.postTime);
			postTimeView.setText(addTime);

			/**
			 * 回复者姓名
			 */
			TextView posterNameView = (TextView)convertView.findViewById(R.id.posterName);
			posterNameView.setText(posterName);

			/**
			 * 回复者头像
			 */
			ImageView posterPhotoView = (ImageView)convertView.findViewById(R.id.posterPhoto);
			posterPhotoView.setTag(posterId);
			if(AppConst.ITEM.equalsIgnoreCase(dataType)){
				posterPhotoView.setOnClickListener(activityListener);
			}
			
			LinearLayout photosBox = (LinearLayout)convertView.findViewById(R.id.photosBox);
			// Cleared on every fill so a reused row does not keep the previous message's photos.
			photosBox.removeAllViews();
			
			try{
				Glide.with(context).load(posterPhoto).into(posterPhotoView);
			}catch(Exception ex){}
			
			/**
			 * 回复详情
			 */
			TextView postDetailView = (TextView)convertView.findViewById(R.id.postDetail);
			// The first background seen is stored under a keyed tag and put back on every fill,
			// which undoes the background removal done for photo tokens on an earlier message.
			if(postDetailView.getTag(R.id.postDetail) == null){
				postDetailView.setTag(R.id.postDetail, postDetailView.getBackground());
			}
			postDetailView.setBackgroundDrawable((android.graphics.drawable.Drawable)postDetailView.getTag(R.id.postDetail));
			postDetailView.setVisibility(View.VISIBLE);
			float textViewSize = postDetailView.getTextSize();
			SpannableString spannableString = new SpannableString(detail);
			// Matches bracketed tokens such as "[12]" that contain no closing bracket inside.
			Pattern expressionPattern = Pattern.compile("\\[[^\\]]+\\]");  
			Matcher matcher = expressionPattern.matcher(detail);
			while(matcher.find()) {
				String key = matcher.group();
				// Tokens containing "http" are image URLs: the brackets are stripped and the span
				// replaces the whole token with a drawable sized from the text size.
				if(key.contains("http")){
					String urlString = key.substring(1, key.length()-1);
					URLImageParser p = new URLImageParser(postDetailView, context, (int)textViewSize);
					android.graphics.drawable.Drawable drawable = p.getDrawable(urlString);
					ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
					spannableString.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					continue;
				}
				// Other tokens longer than 8 characters, brackets included, are treated as photo
				// ids; for example "[abc12345]" has 10 characters, while shorter tokens fall
				// through to face codes.
				if(8 < key.length()){
					// Photo rows drop the text bubble background; it is restored at the start of
					// fillView when the view is reused.
					postDetailView.setBackgroundResource(0);
					String photoId = key.substring(1, key.length()-1);
					JSONObject photo = getPhoto(photoId);
					// For an unknown photo id, the default photo is scaled to three text heights
					// while keeping its aspect ratio: with 40px text and a 200x100 drawable, d is
					// 2 and the bounds are 240x120.
					if(photo == null) {
						android.graphics.drawable.Drawable drawable=context.getResources().getDrawable(R.drawable.default_photo);
						float d = drawable.getIntrinsicWidth()*1.0f/drawable.getIntrinsicHeight();
						drawable.setBounds(0, 0, (int)(d*(textViewSize*3)), (int)(textViewSize*3));
						ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
						spannableString.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						try{
							// A known photo becomes a new row_img_box1 in photosBox, showing the
							// "normal" image and tagged with the "original" URL for the click
							// handler, and the detail text is hidden.
							View imgView = View.inflate(context, R.layout.row_img_box1, null);
							ImageView img = (ImageView)imgView.findViewById(R.id.itemPhoto);
							img.setTag(photo.getString("original"));
							if(AppConst.ITEM.equalsIgnoreCase(dataType)){
								img.setOnClickListener(activityListener);
							}
							Glide.with(context).load(photo.getString("normal")).into(img);
							photosBox.addView(imgView);
							photosBox.setVisibility(View.VISIBLE);
							postDetailView.setVisibility(View.GONE);
						}catch(Exception ex){}
					}
				    continue;
				}
				// The inner text is taken as a face code and shifted down past two gaps: [70]
				// becomes 69, [101] stays 101, [105] becomes 103 and [5] stays 5; codes outside
				// mImageIds leave the token as plain text.
				int faceCode = Utils.toIntValue(key.substring(1, key.length()-1));
				if(65 < faceCode && faceCode <= 100){
					faceCode -= 1;
				}else if(102 <= faceCode){
					faceCode -= 2;
				}
				int faceId = (faceCode >= 0 && faceCode < mImageIds.length)?mImageIds[faceCode]:-1;
				if(faceId != -1){
					android.graphics.drawable.Drawable drawable=context.getResources().getDrawable(faceId);
					float d = drawable.getIntrinsicWidth()*1.0f/drawable.getIntrinsicHeight();
					// Faces are scaled to one text height while keeping their aspect ratio.
					drawable.setBounds(0, 0, (int)(d*textViewSize), (int)textViewSize);
					ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
					spannableString.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			postDetailView.setText(spannableString);
			TextView openNewView = (TextView)convertView.findViewById(R.id.openNew);
			
			// && binds tighter than ||, so LIST always qualifies while ITEM qualifies only when
			// query_item_type is non-empty.
			if(AppConst.LIST.equalsIgnoreCase(dataType) ||
				AppConst.ITEM.equalsIgnoreCase(dataType) && !Utils.isNullOrEmpty(queryItemType)){
				openNewView.setVisibility(View.VISIBLE);
			} else {
				openNewView.setVisibility(View.GONE);
			}
			openNewView.setVisibility(View.GONE);
		}catch(Exception ex){
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Searches the prebuilt items, not itemArr, and reads each row's JSON from the interactionItem
	 * tag set in addViews, so addViews must have run first; if several rows match, the last one is
	 * removed.
	 */
	public void delView(String itemId) {
		int ind = -1;
		for(int i = 0; i < items.size(); i++){
			JSONObject json = (JSONObject)items.get(i).findViewById(R.id.interactionItem).getTag();
			String tagId = (Utils.toLongValue(json.optString("source_message_id")) == 0)?json.optString("id"):json.optString("source_message_id");
			if(tagId.equals(itemId)){
				ind = i;
			}
		}
		if(ind > -1){
			items.remove(ind);
		}
		
	}
	
	/**
	 * Builds views for the whole itemArr and appends them to items, so each call adds another full
	 * set of rows.
	 */
	public void addViews(){
		addViews(itemArr);
	}
	
	public void appendViews(JSONArray jsonArr){
		if(jsonArr == null){
			return;
		}
		if(itemArr == null){
			itemArr = new JSONArray();
		}
		for(int i = 0; i < jsonArr.length(); i++){
			try{
				itemArr.put(jsonArr.get(i));
			}catch(Exception ex){}
		}
	}
	
	/**
	 * Builds a new array with the incoming elements first and the old ones after them, so
	 * prepending [c] to [a,b] gives [c,a,b].
	 */
	public void prependViews(JSONArray jsonArr){
		if(jsonArr == null){
			return;
		}
		JSONArray arr = new JSONArray();
		for(int i = 0; i < jsonArr.length(); i++){
			try{
				arr.put(jsonArr.get(i));
			}catch(Exception ex){}
		}
		if(itemArr != null){
			for(int i = 0; i < itemArr.length(); i++){
				try{
					arr.put(itemArr.get(i));
				}catch(Exception ex){}
			}
		}
		itemArr = arr;
	}
	
	/**
	 * Inflates a post or receive layout for each message according to whether adder_id equals the
	 * current user id, fills it, and appends it to items; a message that fails to parse is skipped
	 * while the rest are still added.
	 */
	public void addViews(JSONArray jsonArr) {
		if(jsonArr == null){
			return;
		}
		if(jsonArr.length() > 0){
			if(items == null){
				items = new ArrayList<View>();
			}
			for(int i = 0; i < jsonArr.length(); i++){
				try{
					JSONObject json = jsonArr.getJSONObject(i);
					String posterId = json.getString("adder_id");
					String type = "--";
					if(Utils.toLongValue(posterId) == AppConst.userState.getUserId()) {
						type = AppConst.POST;
					} else {
						type = AppConst.RECEIVE;
					}

					View convertView = null;
					if("post".equals(type)) {
						convertView = inflater.inflate(R.layout.interaction_post_item, null);
					} else if("receive".equals(type)) {
						convertView = inflater.inflate(R.layout.interaction_receive_item, null);
	   					
					} else {
		   				if(posterId.equals(AppConst.userState.getUserId() + "")) {
		   					convertView = inflater.inflate(R.layout.interaction_post_item, null);
		   				} else {
		   					convertView = inflater.inflate(R.layout.interaction_receive_item, null);
		   				}
					}
					LinearLayout itemView = (LinearLayout)convertView.findViewById(R.id.interactionItem);
					// The message JSON is kept on interactionItem so delView can read the ids
					// back.
					itemView.setTag(json);
					fillView(json, itemView);
					items.add(convertView);
				}catch(Exception ex){}
			}
		}
	}
	
	public List<View> getItems(){
		return this.items;
	}
	
	public void removeAllViews(){
		items = null;
	}

	/**
	 * Linear search matching id case-insensitively; malformed entries are skipped, and null means
	 * not found, an empty array or a null photosArr.
	 */
	public JSONObject getPhoto(String photoId) {
		JSONObject photo = null;
		if(photosArr != null && photosArr.length() > 0) {
			for(int i = 0; i < photosArr.length(); i ++) {
				try{
					photo = photosArr.getJSONObject(i);
					if(photo.getString("id").equalsIgnoreCase(photoId)) {
						return photo;
					}
				}catch(Exception ex) {}
			}
		}
		return null;
	}
}
