/*
 * Binds tweet JSON objects to row views in two ways. getView recycles rows for a list widget and
 * keeps a RowTweetListHolder in each row's tag. addViews inflates a fresh row per object and
 * collects the rows in items, for callers that place the views themselves. Both paths go through
 * fillView, which reads the tweet fields and resets and fills the row's media, counters, follow,
 * like and favourite controls, tag chips, block notice and content-type badge. Only the addViews
 * path stores the JSON object on the row, and delView later reads it to find a row by tweet id.
 */
package com.xyz.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetListAdapter extends ImageLoader {

	/**
	 * Set on the row and on each clickable control fillView wires up, and also handed to
	 * TagAdapter for the tag views; the view tags set in fillView tell the listener which id a
	 * click concerns.
	 */
	private View.OnClickListener activityListener;

	protected LayoutInflater inflater;

	protected Context context;

	/**
	 * Layout inflated for every row; it must contain a LinearLayout with id rowTweet that holds
	 * all the views fillView looks up.
	 */
	protected int resource;

	/**
	 * Data for the getView path and the default source for addViews(); the constructor replaces
	 * null with an empty array, but setItemArr may store null, which getCount reports as zero
	 * rows.
	 */
	private JSONArray itemArr;

	/**
	 * Rows built by addViews; null until the first non-empty addViews call and again after
	 * removeAllViews.
	 */
	private List<View> items;

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	public int getCount() {
		return itemArr != null ? itemArr.length() : 0;
	}

	public Object getItem(int position) {

		Object object = null;

		// A null array or an out-of-range position throws inside the try, and the swallowed
		// exception leaves null as the result.
		try {
			object = itemArr.get(position);
		} catch (Exception ex) {
		}
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		RowTweetListHolder holder;

		// A new row is inflated without a parent and its holder caches the rowTweet layout, so
		// recycled rows skip the lookup.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new RowTweetListHolder();
			holder.rowTweetView = (LinearLayout) convertView
					.findViewById(R.id.rowTweet);
			convertView.setTag(holder);
		} else {

			holder = (RowTweetListHolder) convertView.getTag();
		}

		try {

			// The holder keeps the object being shown; fillView gets flag true, so the JSON object
			// is not stored as the tag of rowTweetView on this path.
			holder.item = itemArr.getJSONObject(position);

			fillView(holder.item, holder.rowTweetView, true);

			holder.rowTweetView.setOnClickListener(activityListener);

		} catch (Exception ex) {
		}

		return convertView;
	}

	public TweetListAdapter(Context context, int resource, JSONArray itemArr,
			View.OnClickListener activityListener) {

		this.inflater = LayoutInflater.from(context);

		this.context = context;

		this.resource = resource;

		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}

		this.activityListener = activityListener;
	}

	/**
	 * Binds one tweet object to the row view; the object is kept as the
	 * view's tag unless the view is managed by the list holder.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public void fillView(JSONObject jsonObject, View v, boolean flag) {

		try {

			// These keys are required: getString throws on a missing one and the catch at the end
			// shows a toast; since all of these reads come before any view is touched, such a row
			// keeps its previous content.
			String tweetId = jsonObject.getString("id");

			String adderId = jsonObject.getString("adder_id");

			String adderName = jsonObject.getString("adder_name");

			String adderAvatar = jsonObject.getString("adder_avatar");

			String tweetAddTime = jsonObject.getString("add_time");

			// tweet picture
			String itemPhoto = "";
			if (jsonObject.has("item_photo")) {
				// The cast throws if item_photo is present but not a string, which also ends in
				// the toast.
				itemPhoto = (String) jsonObject.get("item_photo");
			}

			String itemTitle = jsonObject.getString("name");

			String itemDesc = jsonObject.getString("desc");

			String faverNum = jsonObject.getString("favers_count");

			// if current user has faved this tweet
			int faved = Utils.toIntValue(jsonObject.getString("faved"));

			// Trimmed before the emptiness checks below, so surrounding whitespace does not count
			// as a video URL.
			String videoUrl = jsonObject.getString("video_url").trim();

			String tagString = jsonObject
					.getString(AppConst.OUTBOUND_SKILLS);

			String tagString1 = jsonObject
					.getString(AppConst.INBOUND_SKILLS);

			String likesNum = jsonObject.getString("likers_count");

			// if current user has liked this tweet
			int liked = Utils.toIntValue(jsonObject.getString("liked"));

			int followed = Utils.toIntValue(jsonObject.getString("followed"));

			String viewCount = jsonObject.getString("view_count");

			v.setOnClickListener(activityListener);

			// Only the addViews path stores the JSON object as the tag; delView depends on this
			// tag to find rows by id.
			if (!flag) {
				v.setTag(jsonObject);
			}

			FrameLayout postBox = (FrameLayout) v.findViewById(R.id.postBox);

			// The media box stays visible when either a video or a photo is present.
			if (Utils.isNullOrEmpty(videoUrl)
					&& Utils.isNullOrEmpty(itemPhoto)) {

				postBox.setVisibility(View.GONE);
			} else {
				postBox.setVisibility(View.VISIBLE);
			}

			ImageView ivPostPhoto = (ImageView) v.findViewById(R.id.postPhoto);

			ivPostPhoto.setTag(tweetId);

			// Clears any image left from a recycled row before the new load or before the view is
			// hidden.
			ivPostPhoto.setImageResource(0);

			FrameLayout videoItemBox = (FrameLayout) v
					.findViewById(R.id.videoItemBox);

			ImageView ivPlayIcon = (ImageView) v.findViewById(R.id.videoItem);

			// a video takes the place of the photo
			if (!Utils.isNullOrEmpty(videoUrl)) {

				ivPostPhoto.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);

				try {
					// The video URL is loaded into the play-icon image; exceptions thrown by the
					// load are ignored so the rest of the row is still bound.
					Glide.with(context).load(videoUrl).into(ivPlayIcon);
				} catch (Exception ex) {
				}

			} else {
				videoItemBox.setVisibility(View.GONE);

				if (Utils.isNullOrEmpty(itemPhoto)) {

					ivPostPhoto.setVisibility(View.GONE);
				} else {
					ivPostPhoto.setVisibility(View.VISIBLE);
					
					try {
						Glide.with(context).load(itemPhoto).into(ivPostPhoto);
					} catch (Exception ex) {
					}
				}
			}

			TextView tvTitle = (TextView) v.findViewById(R.id.itemTitle);

			tvTitle.setText(itemTitle);
			tvTitle.setTag(tweetId);

			TextView tvDesc = (TextView) v.findViewById(R.id.itemDesc);

			tvDesc.setText(itemDesc);

			ImageCircleView civAdderPhoto = (ImageCircleView) v
					.findViewById(R.id.adderPhoto);

			// The default icon is set first, so it stays when the avatar is empty and shows until
			// Glide replaces it.
			civAdderPhoto.setImageResource(R.drawable.default_user_icon);

			if (!Utils.isNullOrEmpty(adderAvatar)) {
				try {
					Glide.with(context).load(adderAvatar).into(civAdderPhoto);
				} catch (Exception ex) {
				}
			}

			// Avatar, poster name and follow button carry the poster's id as tag, while title,
			// photo and the like and favourite counts carry the tweet id.
			civAdderPhoto.setTag(adderId);

			civAdderPhoto.setOnClickListener(activityListener);

			TextView tvPosterName = (TextView) v.findViewById(R.id.posterName);

			tvPosterName.setText("");

			TextView addFollowBtn = (TextView) v.findViewById(R.id.followBtn);

			addFollowBtn.setTag(adderId);

			addFollowBtn.setOnClickListener(activityListener);

			// Only a followed value of 1 gives the already-following style; any other value gives
			// the add-follow style.
			if (followed == 1) {

				addFollowBtn.setText(context.getResources().getString(
						R.string.follow_added));

				addFollowBtn.setBackgroundResource(R.drawable.border_light_grey);

				addFollowBtn.setTextColor(context.getResources().getColor(
						R.color.dark_grey));

			} else {

				addFollowBtn.setText(context.getResources().getString(
						R.string.add_follow));

				addFollowBtn.setBackgroundResource(R.drawable.border_primary_btn);

				addFollowBtn.setTextColor(context.getResources().getColor(
						R.color.black));
			}

			TextView tvPostTime = (TextView) v.findViewById(R.id.postTime);
			tvPostTime.setText(tweetAddTime);

			TextView tvViewCount = (TextView) v.findViewById(R.id.viewCount);

			tvViewCount.setText(viewCount);

			// like
			ImageView likeIcon = (ImageView) v.findViewById(R.id.likeIcon);

			likeIcon.setOnClickListener(activityListener);

			TextView likeCount = (TextView) v.findViewById(R.id.likeCount);
			likeCount.setText(likesNum);

			likeCount.setTag(tweetId);

			// The like icon's tag joins state and tweet id, e.g. a liked tweet 42 gives "on42" and
			// an unliked one "off42", so the listener can read the current state.
			if (liked == 1) {

				likeIcon.setImageResource(R.drawable.ilike_on);

				likeIcon.setTag("on" + tweetId);

				likeCount.setTextColor(context.getResources().getColor(
						R.color.app_color));

			} else {
				likeIcon.setImageResource(R.drawable.ilike_off);

				likeIcon.setTag("off" + tweetId);

				likeCount.setTextColor(context.getResources().getColor(
						R.color.middle_grey));
			}

			// fav
			ImageView favIcon = (ImageView) v.findViewById(R.id.favIcon);

			favIcon.setOnClickListener(activityListener);

			TextView favCount = (TextView) v.findViewById(R.id.favCount);
			favCount.setText(faverNum);

			favCount.setTag(tweetId);

			// Same on/off tag scheme as the like icon.
			if (faved == 1) {

				favIcon.setImageResource(R.drawable.iifav_on);

				favIcon.setTag("on" + tweetId);

				favCount.setTextColor(context.getResources().getColor(
						R.color.app_color));

			} else {
				favIcon.setImageResource(R.drawable.iifav_off);

				favIcon.setTag("off" + tweetId);

				favCount.setTextColor(context.getResources().getColor(
						R.color.middle_grey));
			}

			// reply
			String replyNum = jsonObject.getString("replies_count");

			// replies_count is read here, after many views are already updated, so a missing key
			// leaves the row partly rebound before the toast.
			TextView reviewCount = (TextView) v.findViewById(R.id.replyCount);
			reviewCount.setText(replyNum);

			tvPosterName.setText(adderName);

			tvPosterName.setTag(adderId);

			tvPosterName.setOnClickListener(activityListener);

			FrameLayout itemTagBanner = (FrameLayout) v
					.findViewById(R.id.itemTagBanner);

			LinearLayout itemTagMainView = (LinearLayout) v
					.findViewById(R.id.itemOutboundTagBox);

			// Both tag boxes are emptied before refilling, so a recycled row does not keep chips
			// from its previous tweet.
			itemTagMainView.removeAllViews();

			LinearLayout itemTagMainView1 = (LinearLayout) v
					.findViewById(R.id.itemInboundTagBox);

			itemTagMainView1.removeAllViews();

			// Both tag fields must hold JSON array text; anything else throws and ends in the
			// toast.
			JSONArray tagsArray = new JSONArray(tagString);

			JSONArray tagsArray1 = new JSONArray(tagString1);

			// The banner is hidden when there are no tags and shown again otherwise, so a reused
			// row follows the current tweet.
			if (tagsArray.length() <= 0 && tagsArray1.length() <= 0) {

				itemTagBanner.setVisibility(View.GONE);

			} else {

				itemTagBanner.setVisibility(View.VISIBLE);

				// A new TagAdapter is made for each box on every bind; the views it returns from
				// getItems after addViews are appended in order.
				TagAdapter tagAdapter = new TagAdapter(context, R.layout.tag_item,
						tagsArray, activityListener, false, false);

				tagAdapter.addViews();

				List<View> items = tagAdapter.getItems();

				if (items != null && items.size() > 0) {

					for (int i = 0; i < items.size(); i++) {

						View tmpItem = items.get(i);
						itemTagMainView.addView(tmpItem);
					}
				}

				TagAdapter tagAdapter1 = new TagAdapter(context, R.layout.tag_item,
						tagsArray1, activityListener, false, false);

				tagAdapter1.addViews();

				List<View> items1 = tagAdapter1.getItems();

				if (items1 != null && items1.size() > 0) {

					for (int j = 0; j < items1.size(); j++) {

						View tmpItem = items1.get(j);
						itemTagMainView1.addView(tmpItem);
					}
				}

			}

			TextView itemSupports = (TextView) v
					.findViewById(R.id.itemSupports);

			// Blocking by the current user is checked first, so a poster found in both lists shows
			// only the blocked_by_you text; both lists are searched with ',' as the separator.
			if (Utils.containsItems(AppConst.userState.getBlackList(), ""
					+ adderId, ",")) {

				itemSupports.setText(context
						.getString(R.string.blocked_by_you));

				itemSupports.setVisibility(View.VISIBLE);

			} else if (Utils.containsItems(AppConst.userState.getBlockers(), ""
					+ adderId, ",")) {

				itemSupports.setText(context.getString(R.string.blocked_by));

				itemSupports.setVisibility(View.VISIBLE);

			} else {
				itemSupports.setVisibility(View.GONE);
			}

			int applyCount = Utils.toIntValue(jsonObject
					.getString("match_count"));

			LinearLayout tagBox = (LinearLayout) v.findViewById(R.id.applyBtn);

			// The applyBtn layout must hold an ImageView first and a TextView second; the icon and
			// label set here apply to any content type other than event or tweet.
			ImageView applyIcon = (ImageView) tagBox.getChildAt(0);
			applyIcon.setImageResource(R.drawable.order_white);

			TextView tvTagTitle = (TextView) tagBox.getChildAt(1);

			tvTagTitle.setText(context.getString(R.string.to_match));

			TextView itemApplyCount = (TextView) v
					.findViewById(R.id.itemApplyCount);

			// For example, match_count 3 shows "3 " followed by the apply_text_format string; zero
			// or less hides the count.
			if (applyCount > 0) {
				itemApplyCount.setText(applyCount
						+ " "
						+ context.getString(R.string.apply_text_format));
				itemApplyCount.setVisibility(View.VISIBLE);
			} else {
				itemApplyCount.setVisibility(View.GONE);
			}

			String regAgent = jsonObject.getString("content_type");

			TextView itemEvent = (TextView) v.findViewById(R.id.itemEvent);
			// Both badges are hidden first, so a recycled row shows only the one that matches the
			// current content type.
			itemEvent.setVisibility(View.GONE);

			TextView itemTweet = (TextView) v.findViewById(R.id.itemTweet);
			itemTweet.setVisibility(View.GONE);

			// The content type is compared ignoring case, e.g. "Tweet" selects the tweet badge,
			// the tweet_white icon and the read_it label.
			if (AppConst.EVENT.equalsIgnoreCase(regAgent)) {

				itemEvent.setVisibility(View.VISIBLE);

				applyIcon.setImageResource(R.drawable.event_white);
				
				tvTagTitle.setText(context.getString(R.string.in));

			} else if ("tweet".equalsIgnoreCase(regAgent)) {

				itemTweet.setVisibility(View.VISIBLE);

				applyIcon.setImageResource(R.drawable.tweet_white);
				
				tvTagTitle.setText(context.getString(R.string.read_it));

			}

			// mbti

			String adderMbti = "";

			// adder_mbti and city_name are optional; when a key is absent its text is set empty
			// and its box hidden.
			if (jsonObject.has("adder_mbti")) {
				adderMbti = jsonObject.getString("adder_mbti");
			}

			RelativeLayout mbtiBox = (RelativeLayout) v.findViewById(R.id.mbtiBox);

			TextView tvMbti = (TextView) v.findViewById(R.id.mbti);

			tvMbti.setText(adderMbti);

			if (Utils.isNullOrEmpty(adderMbti)) {
				mbtiBox.setVisibility(View.GONE);
			} else {
				mbtiBox.setVisibility(View.VISIBLE);
			}

			String cityName = "";

			if (jsonObject.has("city_name")) {
				cityName = jsonObject.getString("city_name");
			}

			LinearLayout locBox = (LinearLayout) v.findViewById(R.id.locBox);

			TextView tvLoc = (TextView) v.findViewById(R.id.loc);

			tvLoc.setText(cityName);

			if (Utils.isNullOrEmpty(cityName)) {
				locBox.setVisibility(View.GONE);
			} else {
				locBox.setVisibility(View.VISIBLE);
			}

		} catch (Exception ex) {

			// Any failure above shows a short toast; views already updated before the failure keep
			// their new values.
			Toast.makeText(
					context,
					context.getResources().getString(R.string.data_unloaded),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the last view whose tweet id equals id is removed. This throws if addViews has not
	 * created the list.
	 */
	public void delView(String id) {

		int index = -1;

		for (int i = 0; i < items.size(); i++) {

			// Each stored entry is the whole inflated layout, so the inner rowTweet view is looked
			// up first.
			View tview = items.get(i).findViewById(R.id.rowTweet);

			// fillView tags the inner rowTweet view with its JSON object, so the id is read
			// from that object.
			Object tag = tview.getTag();
			if (tag instanceof JSONObject
					&& ((JSONObject) tag).optString("id").equals(id)) {
				index = i;
			}
		}

		// When no row matches, the list is left unchanged; removal only drops the view from the
		// list, not from a parent it was added to.
		if (index > -1) {
			items.remove(index);
		}
	}

	public void addViews() {
		// Builds rows for the whole current itemArr and appends them to any rows built before.
		this.addViews(this.itemArr);
	}

	public void addViews(JSONArray selectedAry) {

		// Null or empty input returns early, leaving items null if it was never created.
		if (selectedAry == null || selectedAry.length() <= 0) {
			return;
		}

		if (items == null) {
			items = new ArrayList<View>();
		}

		int totalLen = selectedAry.length();

		for (int i = 0; i < totalLen; i++) {

			// Each row is inflated fresh; fillView gets the inner rowTweet layout with flag false
			// so the JSON is stored there, while the list keeps the outer inflated view.
			View v1 = inflater.inflate(resource, null);

			LinearLayout convertView = (LinearLayout) v1
					.findViewById(R.id.rowTweet);

			// An entry that is not a JSON object skips fillView, but its unfilled row is still
			// added.
			try {
				fillView(selectedAry.getJSONObject(i), convertView, false);
			} catch (Exception ex) {
			}

			items.add(v1);
		}
	}

	public List<View> getItems() {
		// Returns the live list, or null before the first non-empty addViews call or after
		// removeAllViews.
		return items;
	}

	public void removeAllViews() {
		// Only drops the reference; views already attached elsewhere stay there, and the next
		// addViews starts a new list.
		items = null;
	}
}
