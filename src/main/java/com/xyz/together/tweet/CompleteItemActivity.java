/*
 * Shows a checklist screen for one item being edited, marks each section as filled or unfilled,
 * and opens the editor screen for each section. onCreate takes the business and item ids from the
 * shared TweetEditState first, falling back to intent extras, then wires one click listener,
 * builds the response handler and starts PullThread. PullThread runs pullData off the UI thread,
 * which posts the item id to the item endpoint and packs the reply into a Message for respHandler.
 * On success, displayItemInfo copies the JSON fields into TweetEditState, which the section
 * screens read, and updates the tags and counts.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.TweetEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.MyTweetsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteItemActivity extends ActivityBase {

	/**
	 * Holds the activity itself, because inside the anonymous listener and handler classes `this`
	 * refers to the inner object, not the activity.
	 */
	private final Context context = this;

	/**
	 * Shared object from AppConst: the section screens opened here read and write the same
	 * instance, which is how edits travel between screens without intent extras.
	 */
	private TweetEditState tweetEditState = AppConst.tweetEditState;

	private String bizId = null;

	private String itemId = null;

	private String itemType = null;

	/**
	 * Static, so it is measured once per process; the zero check in onCreate skips measuring again
	 * on later creations.
	 */
	private static int windowWidth = 0;

	private Handler respHandler = null;

	private ImageView backBtnView = null;

	private RelativeLayout baseInfoBoxView = null;

	private RelativeLayout videosBoxView = null;

	private RelativeLayout photosBoxView = null;

	private RelativeLayout catBoxView = null;

	private RelativeLayout locBoxView = null;

	private RelativeLayout moreInfoBoxView = null;

	private TextView optItemView = null;

	private TextView quitItemView = null;

	/**
	 * One listener dispatches on the clicked view id. The section screens are started with no
	 * extras and rely on tweetEditState for the item being edited.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (R.id.backBtn == v.getId()) {

				back();
			} else if (R.id.baseInfoBox == v.getId()) {

				Intent intent = new Intent(context, ItemBaseInfoSetActivity.class);

				startActivity(intent);
			} else if (R.id.videosBox == v.getId()) {

				Intent intent = new Intent(context, EditItemVideosActivity.class);

				startActivity(intent);
			} else if (R.id.photosBox == v.getId()) {

				Intent intent = new Intent(context, EditItemPhotosActivity.class);

				startActivity(intent);
			} else if (R.id.catBox == v.getId()) {

				Intent intent = new Intent(context, ItemCatSetActivity.class);

				startActivity(intent);
			} else if (R.id.locBox == v.getId()) {

				Intent intent = new Intent(context, AddTweetActivity.class);

				startActivity(intent);
			} else if (R.id.moreInfoBox == v.getId()) {

				Intent intent = new Intent(context, ItemConditionsSetActivity.class);

				startActivity(intent);
			} else if (R.id.optItem == v.getId()) {

			} else if (R.id.viewBtn == v.getId()) {

				// Only this branch passes the item id explicitly, under the "item_id" key.
				Bundle bundle = new Bundle();

				bundle.putString("item_id", itemId);

				Intent intent = new Intent(context, TweetActivity.class);

				intent.putExtras(bundle);

				context.startActivity(intent);
			} else if (R.id.deleteItem == v.getId()) {

			} else if (R.id.quitItem == v.getId()) {

				// Finishing after starting MyTweetsActivity takes this screen off the back stack,
				// so Back does not return here.
				Intent intent = new Intent(context, MyTweetsActivity.class);

				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_complete_tweet);

		Intent intent = getIntent();

		if (intent != null) {

			// Shared state wins over extras, so a screen that restarts this one without extras
			// keeps the same item. For example, with "9" in state and "7" in the intent, "9" is
			// used.
			bizId = tweetEditState.getBizId();

			if (null == bizId) {

				bizId = intent.getStringExtra("biz_id");
			}

			itemId = tweetEditState.getItemId();

			if (null == itemId) {

				itemId = intent.getStringExtra("item_id");
			}

			// The type is written to state only when non-empty, so an intent without it leaves the
			// earlier type in place.
			itemType = intent.getStringExtra("item_type");

			if (!Utils.isNullOrEmpty(itemType)) {

				tweetEditState.setItemType(itemType);
			}
		}

		if (0 == windowWidth) {

			windowWidth = Utils.getWindowWidth(this);
		}

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(this.activityListener);

		this.baseInfoBoxView = (RelativeLayout) this.findViewById(R.id.baseInfoBox);

		this.baseInfoBoxView.setOnClickListener(this.activityListener);

		this.videosBoxView = (RelativeLayout) this.findViewById(R.id.videosBox);

		this.videosBoxView.setOnClickListener(this.activityListener);

		this.photosBoxView = (RelativeLayout) this.findViewById(R.id.photosBox);

		this.photosBoxView.setOnClickListener(this.activityListener);

		this.catBoxView = (RelativeLayout) this.findViewById(R.id.catBox);

		this.catBoxView.setOnClickListener(this.activityListener);

		this.locBoxView = (RelativeLayout) this.findViewById(R.id.locBox);

		this.locBoxView.setOnClickListener(this.activityListener);

		this.moreInfoBoxView = (RelativeLayout) this.findViewById(R.id.moreInfoBox);

		this.moreInfoBoxView.setOnClickListener(this.activityListener);

		this.optItemView = (TextView) this.findViewById(R.id.optItem);

		this.optItemView.setOnClickListener(this.activityListener);

		this.quitItemView = (TextView) this.findViewById(R.id.quitItem);

		this.quitItemView.setOnClickListener(this.activityListener);

		// Non-success replies are checked in a fixed order: the logged-in marker opens the login
		// screen with a tip, then a 404 text, then a 500 text, and otherwise a generic connection
		// toast. Any exception shows the data-unloaded toast instead.
		this.respHandler = new MessageHandler() {

			public void handleMessage(Message msg) {

				try {

					int resultCode = msg.what;

					Bundle bundle = msg.getData();

					if (LesConst.YES == resultCode) {

						displayItemInfo(bundle);
					} else {

						String loggedInTip = bundle.getString(LesConst.LOGGED_IN);

						if (!Utils.isNullOrEmpty(loggedInTip)) {

							Bundle bundle1 = new Bundle();

							bundle1.putString("tip", context.getString(R.string.not_login_tip));

							Intent intent = new Intent(context, LoginActivity.class);

							intent.putExtras(bundle1);

							startActivity(intent);

							return;
						}

						String error404 = bundle.getString(LesConst.ERROR_404);

						if (!Utils.isNullOrEmpty(error404)) {

							Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();

							return;
						}

						String error500 = bundle.getString(LesConst.ERROR_500);

						if (!Utils.isNullOrEmpty(error500)) {

							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();

							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The thread is started only after respHandler is assigned, because PullThread sends its
		// message to that field.
		new PullThread().start();
	}

	/**
	 * Each getString throws if its key is absent, and the catch below ignores the error. Fields
	 * already stored in state stay set, while the later fields and view updates are skipped.
	 */
	private void displayItemInfo(Bundle bundle) {

		String data = bundle.getString("item_info");

		if (!Utils.isNullOrEmpty(data)) {

			try {

				JSONObject item = new JSONObject(data);

				String id = item.getString("id");

				// The server's id replaces the state's item id, so later section screens and
				// reloads use it.
				tweetEditState.setItemId(id);

				String name = item.getString("name");

				String desc = item.getString("desc");

				String catIds = item.getString("cat_ids");

				String cat = item.getString("cat");

				String videoUrl = item.getString("video_url");

				tweetEditState.setTitle(name);

				tweetEditState.setDetail(desc);

				tweetEditState.setCatsName(cat);

				String outboundSkillsStr = item.getString(AppConst.OUTBOUND_SKILLS);

				JSONArray outboundSkills = new JSONArray(outboundSkillsStr);

				tweetEditState.setOutboundSkills(outboundSkills);

				String inboundSkillsStr = item.getString(AppConst.INBOUND_SKILLS);

				JSONArray inboundSkills = new JSONArray(inboundSkillsStr);

				tweetEditState.setInboundSkills(inboundSkills);

				String prices = item.getString("price");

				tweetEditState.setPrices(prices);

				String applierType = item.getString("applier_type");

				tweetEditState.setApplierType(applierType);

				String joinType = item.getString("join_type");

				tweetEditState.setJoinType(joinType);

				String contentType = item.getString("content_type");

				tweetEditState.setContentType(contentType);

				String beginsDate = item.getString(AppConst.BEGINS_DATE);

				tweetEditState.setBeginsDate(beginsDate);

				String beginsTime = item.getString(AppConst.BEGINS_TIME);

				tweetEditState.setBeginsTime(beginsTime);

				String endsDate = item.getString(AppConst.ENDS_DATE);

				tweetEditState.setEndsDate(endsDate);

				String endsTime = item.getString(AppConst.ENDS_TIME);

				tweetEditState.setEndsTime(endsTime);

				String countryId = item.getString("country_id");

				String provId = item.getString("prov_id");

				String cityId = item.getString("city_id");

				String countyId = item.getString("county_id");

				String address = item.getString("address1");

				String neighbor = item.getString("neighborhood_ids");

				// Location fields are copied only when prov_id is non-empty, so a reply without a
				// province leaves any earlier location in state unchanged.
				if (!Utils.isNullOrEmpty(provId)) {

					tweetEditState.setCountryId(countryId);

					tweetEditState.setProvinceId(provId);

					tweetEditState.setCityId(cityId);

					tweetEditState.setCountyId(countyId);

					tweetEditState.setAddress(address);

					tweetEditState.setNeighbor(neighbor);
				}

				TextView baseInfoTag = (TextView) this.findViewById(R.id.baseInfoTag);

				// The base-info tag depends only on the name, not on the description.
				if (Utils.isNullOrEmpty(name)) {

					baseInfoTag.setText(getResources().getString(R.string.unfilled));
				} else {

					baseInfoTag.setText(getResources().getString(R.string.filled));
				}

				TextView catTag = (TextView) this.findViewById(R.id.catTag);

				if (Utils.isNullOrEmpty(catIds)) {

					catTag.setText(getResources().getString(R.string.unfilled));
				} else {

					catTag.setText(getResources().getString(R.string.filled));
					// Category ids are stored only when present, so an empty reply keeps any
					// categories already in state.
					tweetEditState.setCats(catIds);
				}

				if (!Utils.isNullOrEmpty(videoUrl)) {

					tweetEditState.setVideoUrl(videoUrl);

					TextView videoCount = (TextView) this.findViewById(R.id.videoCount);

					// The item carries a single video_url, so the count is either left as laid out
					// or set to "1".
					videoCount.setText("1");
				}

				String photos = item.getString("photos");

				if (!Utils.isNullOrEmpty(photos)) {

					JSONArray jsonArray = new JSONArray(photos);

					tweetEditState.setItemPhotosUploaded(jsonArray);

					TextView photoCount = (TextView) this.findViewById(R.id.photoCount);

					// The count is the array length. For example, a photos array with three
					// entries shows "3".
					photoCount.setText(jsonArray.length() + "");
				}
			} catch (Exception e) {

				
			}
		}
	}

	// Loads the item details in the background and hands the result to respHandler
	class PullThread extends Thread {

		/**
		 * pullData fills the same Message in place, and the message is sent even when pullData
		 * failed, so the handler always gets a reply.
		 */
		@Override
		public void run() {

			Message msg = new Message();

			pullData(msg);

			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends item_id to the tweets/item endpoint. MsgWrapper.wrap turns the raw response into the
	 * message's result code and data bundle. Exceptions are only printed, which leaves msg as it
	 * was.
	 */
	private void pullData(Message msg) {

		try {

			Map<String, String> paramsMap = new HashMap<String, String>();

			paramsMap.put("item_id", itemId);

			String url = LesConst.WEB_SERVICE_ROOT + "/tweets/item";

			RequestWS request = new RequestWS();

			String resp = request.request(context, paramsMap, url);

			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Starts a fresh instance with no extras. That works because the ids are recovered from
	 * tweetEditState in onCreate.
	 */
	@Override
	protected void reloadPage() {

		Intent intent = new Intent(context, CompleteItemActivity.class);

		this.startActivity(intent);
	}
}
