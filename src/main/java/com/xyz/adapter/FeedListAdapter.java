/*
 * Renders a feed of offer and check (price inquiry) activities from a JSONArray, each pairing a
 * poster with a product. fillView reads the entry and its optional product, offer and check
 * objects, then fills the poster header, a title built from string resources, the product box and
 * the time. Every clickable view is tagged with adderId, productId or the product object and wired
 * to the single activity listener, which must tell the views apart. getView binds recycled rows
 * from itemArr, while addViews builds a separate list of views tagged by entry id for delView and
 * removeAllViews. The isEnd flag given at construction shows the status label on every row.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ActivityListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	/**
	 * A value of 1 shows the status label on all rows; any other value hides it.
	 */
	private int isEnd = 0;
	private List<View> items;
	protected LayoutInflater inflater;
	protected int resource;
	private JSONArray itemArr;

	public FeedListAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener, int isEnd) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// A null array becomes an empty one, so the count starts at 0.
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		this.activityListener = activityListener;
		this.isEnd = isEnd;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray items) {
		this.itemArr = items;
	}

	public int getCount() {
		return (this.itemArr != null) ? this.itemArr.length() : 0;
	}

	public Object getItem(int position) {
		try {
			return this.itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ActivityListHolder activityHolder = null;
		if (view == null) {
			view = this.inflater.inflate(this.resource, null);

			activityHolder = new ActivityListHolder();
			activityHolder.activityView = ((LinearLayout) view.findViewById(R.id.activityItem));

			view.setTag(activityHolder);
		} else {
			activityHolder = (ActivityListHolder) view.getTag();
		}
		try {
			// holder.item is refreshed on each bind so it always matches the row being shown.
			activityHolder.item = this.itemArr.getJSONObject(position);

			fillView(activityHolder.item, activityHolder.activityView);

			// The whole row goes to the same listener as the inner views.
			activityHolder.activityView.setOnClickListener(this.activityListener);

		} catch (Exception localException) {
		}
		return view;
	}

	public void fillView(JSONObject localJSONObject, View view) {
		try {
			// getString throws when a key is missing, which jumps to the outer catch and leaves
			// the rest of the row as it was; followed must be present too.
			String adderId = localJSONObject.getString("adder_id");
			String adderName = localJSONObject.getString("adder_name");
			String adderAvatar = localJSONObject.getString("adder_avatar");
			String addTime = localJSONObject.getString("add_time");
			int followed = Utils.toIntValue(localJSONObject.getString("followed"));

			JSONObject product = null;//产品
			String productId = "";
			String productTitle = "";
			String videoUrl = "";
			String price = "";
			JSONArray photos = null;

			// Without a product, the id, title, video and price stay empty and photos stays null,
			// so the row shows the default picture and an empty title.
			if(localJSONObject.has("product")) {
				product = localJSONObject.getJSONObject("product");
				productId =product.getString("id");
				productTitle = product.getString("title");
				photos = product.getJSONArray("photos");
				videoUrl = product.getString("video_url").trim();
				price = product.getString("price").trim();
			}

			String itemId = localJSONObject.getString("item_id");
			String itemType = localJSONObject.getString("item_type"); //活动类型

			JSONObject offer = null;//报价
			if(localJSONObject.has("offer")){
				offer = localJSONObject.getJSONObject("offer");
			}

			JSONObject check = null;//询价
			if(localJSONObject.has("check")){
				check = localJSONObject.getJSONObject("check");
			}

			String offerType = "";
			String offerPrice = "";
			String currentPrice = "";
			// postType is taken from the offer, then overwritten by the check when both are
			// present.
			String postType = "";
			if(offer != null){
				offerType = offer.getString("offer_type");
				offerPrice = offer.getString("offer_price");
				currentPrice = offer.getString("current_price");
				postType = offer.getString("post_type");


				// For percent offers the shown price comes from Utils.getOfferPrice, applied to
				// the current price and the offer value; other types show offer_price as given.
				if(offerType.equalsIgnoreCase("percent")) {
					offerPrice = Utils.getOfferPrice(currentPrice, offerPrice);
				}
			}

			String checkType = "";
			if(check != null){
				checkType = check.getString("check_type");
				postType = check.getString("post_type");
			}

			//第一步显示头像
			ImageView posterPhotoView = (ImageView) view.findViewById(R.id.posterPhoto);
			posterPhotoView.setTag(adderId);
			// Set on every bind because the private branch below clears it; a recycled row would
			// otherwise stay unclickable.
			posterPhotoView.setOnClickListener(this.activityListener);
			// Private posts never fetch the real avatar, not even briefly before the private
			// branch replaces it with the default icon.
			if (Utils.isNullOrEmpty(adderAvatar) || "private".equals(postType)) {
				posterPhotoView.setImageResource(R.drawable.default_user_icon);
			} else {
				try {
					//gif图片使用loadImage加载，其它使用Glide
					if (adderAvatar.endsWith("gif") || adderAvatar.endsWith("GIF")) {
						// Only the exact suffixes "gif" and "GIF" go to the base class's
						// loadImage; every other URL, including one ending in "Gif", goes to
						// Glide.
						loadImage(posterPhotoView, adderAvatar);
					} else {
						Glide.with(this.context).load(adderAvatar)
								.into(posterPhotoView);
					}
				} catch (Exception localException1) {
				}
			}

			//第二步加载其它
			TextView posterNameView = (TextView) view.findViewById(R.id.posterName);
			posterNameView.setText(adderName);
			posterNameView.setTag(adderId);
			posterNameView.setOnClickListener(this.activityListener);

			TextView followPoster = (TextView) view.findViewById(R.id.followPoster);
			followPoster.setTag(adderId);
			followPoster.setOnClickListener(this.activityListener);
			// followed 1 uses the grey outlined style with dark text; any other value uses the
			// black style with white text.
			if (followed == 1) {
				followPoster.setBackground(context.getResources().getDrawable(R.drawable.border_light_grey_radius));
				followPoster.setTextColor(context.getResources().getColor(R.color.dark_grey));
			} else {
				followPoster.setBackground(context.getResources().getDrawable(R.drawable.border_black_radius));
				followPoster.setTextColor(context.getResources().getColor(R.color.white));
			}

			TextView activityTitle = (TextView) view.findViewById(R.id.activityTitle);
			TextView activityStatus = (TextView) view.findViewById(R.id.activityStatus);
			TextView activityType = (TextView) view.findViewById(R.id.activityType);

			// Only "checks" (in any case) is treated as an inquiry; every other item type falls
			// into the offer branch.
			if ("checks".equalsIgnoreCase(itemType)) {
				//询价
				String apply_for = context.getResources().getString(R.string.apply_for);
				// checkType "offline" picks the offline title; any other value uses the online
				// title, including an empty one when there is no check object.
				if("offline".equals(checkType)) {
					String checkTitle = context.getResources().getString(R.string.check_offline);
					activityTitle.setText(apply_for+checkTitle);
				} else {
					String checkTitle = context.getResources().getString(R.string.check_online);
					activityTitle.setText(apply_for+checkTitle);
				}

				// Private inquiries hide the poster's identity: default icon, a private label as
				// name, no listeners on either, and the follow button hidden.
				if("private".equals(postType)) {
					activityType.setText(context.getResources().getString(R.string.private_check));
					posterPhotoView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_user_icon));
					posterPhotoView.setOnClickListener(null);

					posterNameView.setText(context.getResources().getString(R.string.private_tag));
					posterNameView.setOnClickListener(null);

					followPoster.setVisibility(View.GONE);
				} else {
					activityType.setText(context.getResources().getString(R.string.public_check));
					// Visibility is set in both branches so that a recycled row that was private
					// gets its follow button back.
					followPoster.setVisibility(View.VISIBLE);
				}
			} else {
				//报价
				String trans = context.getResources().getString(R.string.offer_a_price)+" ";
				String unit = context.getResources().getString(R.string.money_rmb);
				String target = " "+context.getResources().getString(R.string.wanna_buy_tab_title);
				// The title joins the offer label, a space, the currency label, the price, a space
				// and the wanted-to-buy label, in that order.
				activityTitle.setText(trans+unit+offerPrice+target);

				if("private".equals(postType)) {
					activityType.setText(context.getResources().getString(R.string.private_offer));
					posterPhotoView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_user_icon));
					posterPhotoView.setOnClickListener(null);

					posterNameView.setText(context.getResources().getString(R.string.private_tag));
					posterNameView.setOnClickListener(null);

					followPoster.setVisibility(View.GONE);
				} else {
					activityType.setText(context.getResources().getString(R.string.public_offer));
					followPoster.setVisibility(View.VISIBLE);
				}
			}

			if(isEnd == 1) {
				activityStatus.setVisibility(View.VISIBLE);
			} else {
				activityStatus.setVisibility(View.GONE);
			}

			//第三步加载介绍
			RelativeLayout boxView = (RelativeLayout) view.findViewById(R.id.itemBox);
			boxView.setTag(productId);
			boxView.setOnClickListener(this.activityListener);

			ImageView itemPhotoView = (ImageView) view.findViewById(R.id.postPhoto);

			FrameLayout videoItemBox = (FrameLayout) view.findViewById(R.id.videoItemBox);
			ImageView videoItemView = (ImageView) view.findViewById(R.id.videoItem);
			// A non-empty video URL hides the photo and shows the video box with an image Glide
			// loads from that URL; otherwise the photo view is used.
			if (!Utils.isNullOrEmpty(videoUrl)) {
				itemPhotoView.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);

				//加载缩略图
				try {
					Glide.with(this.context).load(videoUrl).into(videoItemView);
				} catch (Exception localException2) {
				}
			} else {
				videoItemBox.setVisibility(View.GONE);
				itemPhotoView.setVisibility(View.VISIBLE);

				// Only the first photo is used; a missing or empty list falls back to
				// default_biz_icon.
				if ((photos != null) && (photos.length() != 0)) {
					try {
						JSONObject photo = photos.getJSONObject(0);
						String photoUrl = photo.getString("url");
						//gif图片使用loadImage加载，其它使用Glide
						if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
							loadImage(itemPhotoView, photoUrl);
						} else {
							Glide.with(this.context).load(photoUrl)
									.into(itemPhotoView);
						}
					} catch (Exception localException4) {
					}
				} else {
					itemPhotoView.setImageResource(R.drawable.default_biz_icon);
				}
			}
			((TextView) view.findViewById(R.id.itemTitle)).setText(productTitle);
			((TextView) view.findViewById(R.id.itemPrice)).setText(Utils.parsePrices(price));

			((TextView) view.findViewById(R.id.postTime)).setText(addTime);

			ImageView activityOptView = (ImageView) view.findViewById(R.id.activityOpt);
			// The tag is the whole product object, or null when the entry has none.
			activityOptView.setTag(product);
			activityOptView.setOnClickListener(this.activityListener);
		} catch (Exception e) {

		}
	}

	public void delView(String tag) {
		int delPos = -1;
		// The loop runs to the end, so when several views share the tag, the last one is removed.
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).getTag() != null && this.items.get(i).getTag().toString().equals(tag)) {
				delPos = i;
			}
		}
		if (delPos > -1)
			this.items.remove(delPos);
	}

	public void addViews() {
		// When itemArr is null or empty, this adds nothing.
		addViews(this.itemArr);
	}

	public void addViews(JSONArray itemsArr) {
		if ((itemsArr != null) && (itemsArr.length() > 0)) {
			if (this.items == null) {
				this.items = new ArrayList();
			}

			int len = itemsArr.length();
			for (int i = 0; i < len; i++) {
				View view = this.inflater.inflate(this.resource, null);
				LinearLayout itemView = (LinearLayout) view.findViewById(R.id.activityItem);
				try {
					// optString gives "" for a missing id, so such a view can only be matched by
					// delView("").
					view.setTag(itemsArr.getJSONObject(i).optString("id"));
					fillView(itemsArr.getJSONObject(i), itemView);
				} catch (Exception localException) {
				}
				this.items.add(view);
			}
		}
	}

	public List<View> getItems() {
		return this.items;
	}

	public void removeAllViews() {
		this.items = null;
	}
}
