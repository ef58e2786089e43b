/*
 * Builds one billboard card per JSON entry and returns them from getViews. Each card shows either
 * a video preview or the first item photo. Entries with a non-empty video_url hide the photo and
 * load the preview into videoItem with Glide. Other entries load the first photo URL, using
 * loadImage for GIF URLs and Glide for the rest, or a placeholder when there are no photos. Each
 * card also shows a type label, the adder's avatar and the item title. The card's tag is the whole
 * JSON entry, and the avatar's tag is the adder id.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillboardCardListItemAdapter extends ImageLoader {

	private Context context;
	/**
	 * Stored at construction, but no listener is attached to the cards within this class.
	 */
	private View.OnClickListener activityListener;
	protected LayoutInflater inflater;
	private JSONArray resultArr;

	public BillboardCardListItemAdapter(Context context,
			final View.OnClickListener activityListener,
			JSONArray resultArr) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	@Override
	public int getCount() {
		return resultArr == null ? 0 : resultArr.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Returns null for a null or empty array. Any exception inside an entry, including a missing
	 * key or a non-array item_photos, skips only that card.
	 */
	public ArrayList<View> getViews() {
		if (null != resultArr && resultArr.length() > 0) {
			ArrayList<View> viewArray = new ArrayList<View>();

			for (int i = 0; i < resultArr.length(); i++) {
				try {
					JSONObject itemObject = resultArr.getJSONObject(i);

					final View billboardView = inflater.inflate(
							R.layout.billboard_card_view, null);

					// The full JSON entry is kept on the card so a handler can read any field
					// without re-parsing.
					billboardView.setTag(itemObject);

					String  adderId = itemObject.getString("adder_id");
					String  adderAvatar = itemObject.getString("adder_avatar");
					// The cast throws ClassCastException if item_photos is not an array, and the
					// outer catch then drops this card.
					JSONArray itemPhotos = (JSONArray) itemObject.get("item_photos");
					String itemCode = itemObject.getString("item_title");
					String itemTypeText = itemObject.getString("relative_item_type_text");
					String videoUrl = itemObject.getString("video_url");
					ImageView postPhoto = (ImageView) billboardView
							.findViewById(R.id.postPhoto);
					FrameLayout videoItemBox = (FrameLayout) billboardView
							.findViewById(R.id.videoItemBox);
					ImageView videoItem = (ImageView) billboardView.findViewById(R.id.videoItem);
					
					//判断是否为视频，显示帖子内容
					if(!Utils.isNullOrEmpty(videoUrl)){
						postPhoto.setVisibility(View.GONE);
						// A Glide failure is swallowed here, so the card is still added, with the
						// video box left in its layout state.
						try {
							Glide.with(context).load(videoUrl).into(videoItem);
							videoItemBox.setVisibility(View.VISIBLE);
						} catch (Exception e) {
						}
					}else{
						videoItemBox.setVisibility(View.GONE);
						if(itemPhotos.length()>0){
							String photoUrl = ((JSONObject) itemPhotos.get(0)).getString("url");
							try {
								// Only the exact suffixes "gif" and "GIF" count, so "a.Gif" goes
								// to Glide. GIFs go through the base loadImage instead.
								if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
									loadImage(postPhoto, photoUrl);
								}else{
									Glide.with(context).load(photoUrl).into(postPhoto);
								}
							} catch (Exception e) {
							}
						}else{
							// With no photos the card shows the fixed horizontal placeholder image
							// rather than staying empty.
							postPhoto.setImageResource(R.drawable.img_bg_hor_card);
						}
						postPhoto.setVisibility(View.VISIBLE);
					}

					TextView itemTag = (TextView) billboardView
							.findViewById(R.id.itemTag);
					if (Utils.isNullOrEmpty(itemTypeText)) {
						itemTag.setVisibility(View.GONE);
					} else {
						// Appends the localized billboard word to the type text, and the label is
						// hidden entirely when the text is null or empty.
						itemTag.setText(itemTypeText + context.getResources().getString(R.string.billboard));
						itemTag.setVisibility(View.VISIBLE);
					}

					TextView itemTitle = (TextView) billboardView.findViewById(R.id.itemTitle);
					
					ImageCircleView adderPhoto = (ImageCircleView) billboardView.findViewById(R.id.adderPhoto);
					try {
						// Uses the same suffix rule as the post photo, and any loading failure is
						// swallowed so the card survives.
						if (adderAvatar.endsWith("gif") || adderAvatar.endsWith("GIF")) {
							loadImage(adderPhoto, adderAvatar);
						}else{
							Glide.with(context).load(adderAvatar).into(adderPhoto);
						}
					} catch (Exception e) {
					}
					// The avatar carries the adder id separately from the card's JSON tag.
					adderPhoto.setTag(adderId);

					// The title comes from item_title, wrapped in a StringBuffer before being set
					// as the text.
					StringBuffer itemTitleSB = new StringBuffer(itemCode);
					itemTitle.setText(itemTitleSB);

					viewArray.add(billboardView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return viewArray;
		}
		return null;
	}

}
