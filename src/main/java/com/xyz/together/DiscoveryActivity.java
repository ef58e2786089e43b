/*
 * Builds a discovery page with two time tabs, "week" and "all". Each tab has its own outbound and
 * inbound hot-tag clouds, and both tabs share one hot-post list, with city and circle strips
 * filled by the same pattern. Worker threads call the web service, wrap each response in a Message
 * and post it to a per-section Handler, whose handleMessage parses the JSON on the main thread and
 * fills the views. Shared state is timeGap, the two channel strings, and a "loaded" tag on each
 * section view that stops a tab's clouds from being fetched twice. One click listener, also handed
 * to the adapters, sends taps to other activities by view id.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.CircleNavAdapter;
import com.xyz.adapter.CityNavAdapter;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.circle.CircleListActivity;
import com.xyz.together.profile.RecommendSettingsActivity;
import com.xyz.together.tag.HotTagListActivity;
import com.xyz.together.tweet.SearchActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryActivity extends ActivityBase {

	/**
	 * The activity itself, kept in a field so inner listeners, handlers and worker threads can
	 * pass it where a Context is needed; inside those classes, this would mean the inner object
	 * instead.
	 */
	private final Context context = this;
	/**
	 * Key of the selected tab, taken from the clicked tab's view tag. It starts as "week" so the
	 * week tab loads first, and it is sent as time_gap by the tag and post requests and by the
	 * activities started from here.
	 */
	String timeGap = "week";
	/**
	 * Channels from the user state, or from a local file when those are empty. It is read in
	 * onCreate before the first request and again in onResume.
	 */
	String myContentChannel = "";
	/**
	 * Channel reported by the posts response under "my_channel". When both this and
	 * myContentChannel are empty, the page shows the no-channel box.
	 */
	String contentChannel = "";
	private LinearLayout bannerBoxView;
	private TextView weekTabView;
	private TextView allTabView;
	private ViewFlipper resultsBox4TopView;

	/**
	 * Week tab views. The tag on weekSectionView doubles as the "already fetched" marker that
	 * loadPage checks.
	 */
	private LinearLayout weekSectionView;
	private LinearLayout outboundSectionWeekView;
	private LinearLayout seeMoreOutboundListWeekView;
	private FlowLayout outboundListBoxWeekView;
	private LinearLayout inboundSectionWeekView;
	private LinearLayout seeMoreInboundListWeekView;
	private FlowLayout inboundListBoxWeekView;
	
	/**
	 * Same layout as the week group, for the "all" tab, with allSectionView's tag used as its
	 * fetched marker.
	 */
	private LinearLayout allSectionView;
	private LinearLayout outboundSectionAllView;
	private LinearLayout seeMoreOutboundListAllView;
	private FlowLayout outboundListBoxAllView;
	private LinearLayout inboundSectionAllView;
	private LinearLayout seeMoreInboundListAllView;
	private FlowLayout inboundListBoxAllView;
	
	private LinearLayout citySectionView;
	private LinearLayout seeMoreCityListView;
	private LinearLayout cityListBoxView;
	
	private LinearLayout circleSectionView;
	private LinearLayout seeMoreCircleListView;
	private LinearLayout circleListBoxView;
	
	private LinearLayout postSectionView;
	private LinearLayout postListBoxView;
	private LinearLayout seeMorePostListView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout noChannelBoxView;
	private TextView setChannelView;
	
    private CommonDialog confirmPickingDialogView;
    
	/**
	 * One handler per request type, each assigned in onCreate. Every worker thread posts its
	 * single Message to one of these fields, so they must be set before any thread starts.
	 */
	private Handler outboundTagsHandler;
	private Handler inboundTagsHandler;
	private Handler citiesHandler;
	private Handler circlesHandler;
	private Handler postsHandler;
	/**
	 * Dispatches by view id. Every branch except the tab switch packs extras into a Bundle and
	 * starts another activity. Branches that read a view tag expect the tag type set by whoever
	 * built that view.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tab click is refused while no channel is known; the channel dialog opens instead.
			// Otherwise the tab's tag becomes timeGap, the tab is highlighted, every sibling whose
			// tag differs is reset, and loadPage switches sections.
			if (R.id.weekTab == v.getId() || R.id.allTab == v.getId()) {
				if (showNoChannel) {
					confirmPicking();
					return;
				}
				timeGap = Utils.toStringValue(v.getTag());
				TextView tv = (TextView) v;
				tv.setBackgroundResource(R.drawable.border_black);
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.getPaint().setFakeBoldText(true);
				LinearLayout ll = (LinearLayout) v.getParent();
				// Every child of the tab container is cast to TextView and its tag to String, so
				// the container must hold only tagged TextViews.
				for (int i = 0, len = ll.getChildCount(); i < len; i++) {
					TextView tvCurr = (TextView) ll.getChildAt(i);
					String timeGapCurr = (String) tvCurr.getTag();
					if (!timeGapCurr.equals(timeGap)) {
						tvCurr.setBackgroundResource(R.drawable.border_light_app_color);
						tvCurr.setTextColor(getResources().getColor(R.color.light_black));
						tvCurr.getPaint().setFakeBoldText(false);
					}
				}
				loadPage();
			} else if (R.id.tagItem == v.getId()) {
				try {
					String itemName = (String) v.getTag();
					// String.split treats the dot string as a regular expression, not as literal
					// text.
					String[] parts = itemName.split(getString(R.string.dot));
					ViewGroup parent = (ViewGroup) v.getParent();
					String key = (String) parent.getTag();
					Bundle b = new Bundle();
					b.putString(key, parts[0].trim());
			    	b.putString("time_gap", timeGap);
			        Intent intent = new Intent(context, SearchActivity.class);
					intent.putExtras(b);
			        startActivity(intent);
				} catch (Exception e) {
				}
			} else if (R.id.seeMoreOutboundListWeek == v.getId() ||
					R.id.seeMoreInboundListWeek == v.getId() ||
					R.id.seeMoreOutboundListAll == v.getId() ||
					R.id.seeMoreInboundListAll == v.getId()) {
				// The see-more view's tag holds the facet, so one branch serves all four see-more
				// links. The current timeGap goes along with it.
				String facet = v.getTag().toString();
		    	Bundle b = new Bundle();
		    	b.putString("time_gap", timeGap);
		    	b.putString("facet", facet);
		        Intent intent = new Intent(context, HotTagListActivity.class);
				intent.putExtras(b);
		        startActivity(intent);
			} else if (R.id.seeMorePostList == v.getId()) {
		    	// Opens search with the same filter_type and time_gap that loadPosts uses, so the
		    	// full list continues the one shown here.
		    	Bundle b = new Bundle();
		    	b.putString("time_gap", timeGap);
		    	b.putString("filter_type", "hot");
		        Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtras(b);
		        startActivity(intent);
			} else if (R.id.setChannel == v.getId()) {
		        Intent intent = new Intent(context, RecommendSettingsActivity.class);
		        startActivity(intent);
			} else if (R.id.seeMoreCityList == v.getId()) {
				Intent intent = new Intent(context, CitiesActivity.class);
				startActivity(intent);
			} else if (R.id.seeMoreCircleList == v.getId()) {
				Intent intent = new Intent(context, CircleListActivity.class);
				startActivity(intent);
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// Each of these photo and name views carries the user id as its tag.
				String userId = v.getTag().toString();
		    	Bundle b = new Bundle();
		    	b.putString("user_id", userId);
		        Intent intent = new Intent(context, UserHomeActivity.class);
		        intent.putExtras(b);
		        startActivity(intent);
			} else if (R.id.colCity == v.getId()) {
				// Rows built by an adapter carry an ItemHolder; otherwise the tag is the city's
				// JSONObject. Both must hold "id" and "name", and any failure is shown as a toast.
				Object obj = v.getTag();
				try {
					JSONObject jo = null;
					if (obj instanceof ItemHolder) {
						ItemHolder itemHolder = (ItemHolder) obj;
						jo = itemHolder.itemObj;
					} else {
						jo = (JSONObject) obj;
					}
					String cityId = jo.getString("id");
					String cityName = jo.getString("name");
			    	Bundle b = new Bundle();
			    	b.putString("city_id", cityId);
			    	b.putString("city_name", cityName);
			        Intent intent = new Intent(context, CityPostsActivity.class);
			        intent.putExtras(b);
			        context.startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.colCircle == v.getId()) {
				Object obj = v.getTag();
				try {
					JSONObject jo = null;
					if (obj instanceof ItemHolder) {
						ItemHolder itemHolder = (ItemHolder) obj;
						jo = itemHolder.itemObj;
					} else {
						jo = (JSONObject) obj;
					}
					String circleId = jo.getString("id");
					String circleName = jo.getString("name");
			    	Bundle b = new Bundle();
			    	b.putString("circle_id", circleId);
			    	b.putString("circle_name", circleName);
			        Intent intent = new Intent(context, CircleActivity.class);
			        intent.putExtras(b);
			        context.startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.rowTweet == v.getId()) {
				// The tweet id comes from the holder's item when the row uses a
				// RowTweetListHolder, or else from a raw JSONObject tag.
				Object obj = v.getTag();
				try {
					String tweetId = null;
					if (obj instanceof RowTweetListHolder) {
						RowTweetListHolder rtlh = (RowTweetListHolder) obj;
						tweetId = rtlh.item.getString("id");
					} else {
						JSONObject jo = (JSONObject) obj;
						tweetId = jo.getString("id");
					}
			    	Bundle b = new Bundle();
			    	b.putString("item_id", tweetId);
			        Intent intent = new Intent(context, TweetActivity.class);
			        intent.putExtras(b);
			        context.startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
		// Read before any request starts, because the pull methods add the channel to their
		// requests.
		getMyContentChannel();
		
		bannerBoxView = (LinearLayout) findViewById(R.id.bannerBox);
		
		weekTabView = (TextView) findViewById(R.id.weekTab);
		weekTabView.setOnClickListener(activityListener);
		// Starts bold to match the default timeGap of "week".
		weekTabView.getPaint().setFakeBoldText(true);
		
		allTabView = (TextView) findViewById(R.id.allTab);
		allTabView.setOnClickListener(activityListener);
		
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
		
		weekSectionView = (LinearLayout) findViewById(R.id.weekSection);
		outboundSectionWeekView = (LinearLayout) findViewById(R.id.outboundSectionWeek);
		seeMoreOutboundListWeekView = (LinearLayout) findViewById(R.id.seeMoreOutboundListWeek);
		seeMoreOutboundListWeekView.setOnClickListener(activityListener);
		outboundListBoxWeekView = (FlowLayout) findViewById(R.id.outboundListBoxWeek);
		inboundSectionWeekView = (LinearLayout) findViewById(R.id.inboundSectionWeek);
		seeMoreInboundListWeekView = (LinearLayout) findViewById(R.id.seeMoreInboundListWeek);
		seeMoreInboundListWeekView.setOnClickListener(activityListener);
		inboundListBoxWeekView = (FlowLayout) findViewById(R.id.inboundListBoxWeek);
		
		allSectionView = (LinearLayout) findViewById(R.id.allSection);
		outboundSectionAllView = (LinearLayout) findViewById(R.id.outboundSectionAll);
		seeMoreOutboundListAllView = (LinearLayout) findViewById(R.id.seeMoreOutboundListAll);
		seeMoreOutboundListAllView.setOnClickListener(activityListener);
		outboundListBoxAllView = (FlowLayout) findViewById(R.id.outboundListBoxAll);
		inboundSectionAllView = (LinearLayout) findViewById(R.id.inboundSectionAll);
		seeMoreInboundListAllView = (LinearLayout) findViewById(R.id.seeMoreInboundListAll);
		seeMoreInboundListAllView.setOnClickListener(activityListener);
		inboundListBoxAllView = (FlowLayout) findViewById(R.id.inboundListBoxAll);
		
		citySectionView = (LinearLayout) findViewById(R.id.citySection);
		seeMoreCityListView = (LinearLayout) findViewById(R.id.seeMoreCityList);
		seeMoreCityListView.setOnClickListener(activityListener);
		cityListBoxView = (LinearLayout) findViewById(R.id.cityListBox);
		
		circleSectionView = (LinearLayout) findViewById(R.id.circleSection);
		seeMoreCircleListView = (LinearLayout) findViewById(R.id.seeMoreCircleList);
		seeMoreCircleListView.setOnClickListener(activityListener);
		circleListBoxView = (LinearLayout) findViewById(R.id.circleListBox);
		
		postSectionView = (LinearLayout) findViewById(R.id.postSection);
		postListBoxView = (LinearLayout) findViewById(R.id.postListBox);
		seeMorePostListView = (LinearLayout) findViewById(R.id.seeMorePostList);
		seeMorePostListView.setOnClickListener(activityListener);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		noChannelBoxView = (LinearLayout) findViewById(R.id.noChannelBox);
		setChannelView = (TextView) findViewById(R.id.setChannel);
		setChannelView.setOnClickListener(activityListener);
		
		// All five handlers follow one rule: act only when msg.what equals LesConst.YES, drop any
		// other status, and swallow exceptions so a bad response never reaches the UI thread's
		// caller.
		outboundTagsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
						parseOutboundTags(b);
					}
				} catch (Exception e) {
				}
			}
		};
		inboundTagsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
						parseInboundTags(b);
					}
				} catch (Exception e) {
				}
			}
		};
		citiesHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
						parseCities(b);
					}
				} catch (Exception e) {
				}
			}
		};
		circlesHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
						parseCircles(b);
					}
				} catch (Exception e) {
				}
			}
		};
		postsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
						parsePosts(b);
					}
				} catch (Exception e) {
				}
			}
		};
		// Starts the request threads once the handlers they answer to are assigned.
		loadPage();
	}
	
	/**
	 * Tag clouds are fetched only the first time each tab is shown, then the sections are toggled.
	 * Posts are fetched on every call because one post section serves both tabs. Switching week,
	 * then all, then week fetches each tab's clouds once and the posts three times.
	 */
	private void loadPage() {
		if ("week".equalsIgnoreCase(timeGap)) {
			if (weekSectionView.getTag() == null) {
				// Each thread copies timeGap when it is constructed, so its reply fills the tab
				// that asked even if the user switches tabs first.
				new OutboundTagsThread().start();
				new InboundTagsThread().start();
				// Set as soon as the threads start, not when data arrives, so a quick second click
				// does not fetch the same clouds again.
				weekSectionView.setTag("loaded");
			}
			weekSectionView.setVisibility(View.VISIBLE);
			allSectionView.setVisibility(View.GONE);
		}
		else if ("all".equalsIgnoreCase(timeGap)) {
			if (allSectionView.getTag() == null) {
				new OutboundTagsThread().start();
				new InboundTagsThread().start();
				allSectionView.setTag("loaded");
			}
			allSectionView.setVisibility(View.VISIBLE);
			weekSectionView.setVisibility(View.GONE);
		}
		new PostsThread().start();
	}
	
	private void getMyContentChannel() {
		// Channels stored in the user state win. The "channel.together.ini" file is read only when
		// those are null or empty.
		myContentChannel = AppConst.userState.getMyChannels();
		if (Utils.isNullOrEmpty(myContentChannel)) {
			myContentChannel = Utils.readTxtFile("channel.together.ini");
		}
	}
	
	class OutboundTagsThread extends Thread {
		/**
		 * Initialised on the main thread when the thread object is created, which fixes the target
		 * tab before run() starts.
		 */
		private final String reqTimeGap = timeGap;

		@Override
		public void run() {
			Message msg = new Message();
			pullOutboundTagsData(msg);
			// Sent with the response so parseOutboundTags can pick the week or all views.
			msg.getData().putString("req_time_gap", reqTimeGap);
			outboundTagsHandler.sendMessage(msg);
		}

	}

	/**
	 * time_gap and my_content_channel are sent only when non-empty. The limit is LesConst.TOP_40.
	 * If the request throws, msg stays as created but the thread still sends it, and the handler
	 * acts only if its what equals LesConst.YES.
	 */
	private void pullOutboundTagsData(Message msg) {
		try {
			Map<String, String> reqMap = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(timeGap)) {
				reqMap.put("time_gap", timeGap);
			}
			if (!Utils.isNullOrEmpty(myContentChannel)) {
				reqMap.put("my_content_channel", myContentChannel);
			}
			reqMap.put("facet", AppConst.OUTBOUND_SKILL);
			reqMap.put("mode", AppConst.APP_ID + "");
			reqMap.put("l", LesConst.TOP_40 + "");
			String respStr = (new RequestWS()).request(context, reqMap,
					LesConst.WEB_SERVICE_ROOT + "/hottags");
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The target views are chosen by the tab that sent the request, not by timeGap at the time the
	 * response arrives.
	 */
	private void parseOutboundTags(Bundle bundle) {
		// "rl" holds the result array as JSON text; null or empty hides the section.
		String root = bundle.getString("rl");
		View outboundSectionView = null;
		View seeMoreOutboundListView = null;
		FlowLayout outboundListBoxView = null;
		if ("week".equalsIgnoreCase(bundle.getString("req_time_gap"))) {
			outboundSectionView = outboundSectionWeekView;
			seeMoreOutboundListView = seeMoreOutboundListWeekView;
			outboundListBoxView = outboundListBoxWeekView;
		} else {
			outboundSectionView = outboundSectionAllView;
			seeMoreOutboundListView = seeMoreOutboundListAllView;
			outboundListBoxView = outboundListBoxAllView;
		}
		if (Utils.isNullOrEmpty(root)) {
			outboundSectionView.setVisibility(View.GONE);
		} else {
			outboundSectionView.setVisibility(View.VISIBLE);
			try {
				JSONArray jarr = new JSONArray(root);
				if (jarr.length() == 0) {
					outboundSectionView.setVisibility(View.GONE);
				} else {
					outboundSectionView.setVisibility(View.VISIBLE);
				}
				// A full page means more tags may exist. For example, with TOP_40 at 40, 40
				// results show "see more" and 39 hide it.
				if (LesConst.TOP_40 == jarr.length()) {
					seeMoreOutboundListView.setVisibility(View.VISIBLE);
				} else {
					seeMoreOutboundListView.setVisibility(View.GONE);
				}
				List<String> dataList = new ArrayList<String>();

				// The label comes from "title", then "name", then "item_name", or is empty when
				// none is present. A missing "count" throws, so the toast shows and the cloud is
				// not refilled, although the visibility above is already set.
				for (int i = 0, len = jarr.length(); i < len; i++) {
					JSONObject jo = jarr.getJSONObject(i);
					String itemName = "";
					if (jo.has("title")) {
						itemName = jo.getString("title");
					} else if (jo.has("name")) {
						itemName = jo.getString("name");
					} else if (jo.has("item_name")) {
						itemName = jo.getString("item_name");
					}
					// This builds the "name · count" text that the tagItem click branch later
					// splits back apart.
					dataList.add(itemName + " " + getString(R.string.dot) + " "
							+ jo.getString("count"));
				}
				// The item views come from tag_item_stats, and activityListener is passed along
				// for clicks on them.
				outboundListBoxView.setAlignByCenter(1);
				outboundListBoxView.setAdapter(dataList,
						R.layout.tag_item_stats,
						new FlowLayout.ItemView<String>() {
							/**
							 * 获取每一项的视图
							 */
							@Override
							protected void getCover(String obj, 
									FlowLayout.ViewHolder holder, View cover,
									int position) {
								holder.setText(R.id.itemName, obj);

							}
						}, activityListener);
				// Re-checks whether the no-results box should show now that this section's
				// visibility may have changed.
				showPage();
			} catch (Exception e2) {
				Toast.makeText(context, e2.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class InboundTagsThread extends Thread {
		private final String reqTimeGap = timeGap;

		@Override
		public void run() {
			Message msg = new Message();
			pullInboundTagsData(msg);
			msg.getData().putString("req_time_gap", reqTimeGap);
			inboundTagsHandler.sendMessage(msg);
		}

	}

	private void pullInboundTagsData(Message msg) {
		try {
			Map<String, String> reqMap = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(timeGap)) {
				reqMap.put("time_gap", timeGap);
			}
			if (!Utils.isNullOrEmpty(myContentChannel)) {
				reqMap.put("my_content_channel", myContentChannel);
			}
			reqMap.put("facet", AppConst.INBOUND_SKILL);
			reqMap.put("mode", AppConst.APP_ID + "");
			reqMap.put("l", LesConst.TOP_40 + "");
			String respStr = (new RequestWS()).request(context, reqMap,
					LesConst.WEB_SERVICE_ROOT + "/hottags");
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors parseOutboundTags for the inbound facet. Views are chosen by the requesting tab in
	 * the same way.
	 */
	private void parseInboundTags(Bundle bundle) {
		String root = bundle.getString("rl");
		View inboundSectionView = null;
		View seeMoreInboundListView = null;
		FlowLayout inboundListBoxView = null;
		if ("week".equalsIgnoreCase(bundle.getString("req_time_gap"))) {
			inboundSectionView = inboundSectionWeekView;
			seeMoreInboundListView = seeMoreInboundListWeekView;
			inboundListBoxView = inboundListBoxWeekView;
		} else {
			inboundSectionView = inboundSectionAllView;
			seeMoreInboundListView = seeMoreInboundListAllView;
			inboundListBoxView = inboundListBoxAllView;
		}
		if (Utils.isNullOrEmpty(root)) {
			inboundSectionView.setVisibility(View.GONE);
		} else {
			inboundSectionView.setVisibility(View.VISIBLE);
			try {
				JSONArray jarr = new JSONArray(root);
				if (jarr.length() == 0) {
					inboundSectionView.setVisibility(View.GONE);
				} else {
					inboundSectionView.setVisibility(View.VISIBLE);
				}
				// The see-more rule matches the outbound cloud: it shows only when exactly
				// LesConst.TOP_40 items came back.
				if (LesConst.TOP_40 == jarr.length()) {
					seeMoreInboundListView.setVisibility(View.VISIBLE);
				} else {
					seeMoreInboundListView.setVisibility(View.GONE);
				}
				List<String> dataList = new ArrayList<String>();

				for (int i = 0, len = jarr.length(); i < len; i++) {
					JSONObject jo = jarr.getJSONObject(i);
					String itemName = "";
					if (jo.has("title")) {
						itemName = jo.getString("title");
					} else if (jo.has("name")) {
						itemName = jo.getString("name");
					} else if (jo.has("item_name")) {
						itemName = jo.getString("item_name");
					}
					dataList.add(itemName + " " + getString(R.string.dot) + " "
							+ jo.getString("count"));
				}
				inboundListBoxView.setAlignByCenter(1);
				inboundListBoxView.setAdapter(dataList,
						R.layout.tag_item_stats,
						new FlowLayout.ItemView<String>() {
							/**
							 * 获取每一项的视图
							 */
							@Override
							protected void getCover(String obj, 
									FlowLayout.ViewHolder holder, View cover,
									int position) {
								holder.setText(R.id.itemName, obj);

							}
						}, activityListener);
				showPage();
			} catch (Exception e2) {
				Toast.makeText(context, e2.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Cities do not depend on the tab, so this thread sends no req_time_gap.
	 */
	class CitiesThread extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			pullCitiesData(msg);
			citiesHandler.sendMessage(msg);
		}

	}

	/**
	 * Asks for up to LesConst.TOP_15 cities. A thrown error leaves msg as created.
	 */
	private void pullCitiesData(Message msg) {
		try {
			Map<String, String> reqMap = new HashMap<String, String>();
			reqMap.put("mode", AppConst.APP_ID + "");
			reqMap.put("l", LesConst.TOP_15 + "");
			String respStr = (new RequestWS()).request(context, reqMap,
					LesConst.WEB_SERVICE_ROOT + "/app/dcities");
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter turns each array entry into a view built from city_icon_title_item, with
	 * activityListener wired in for colCity clicks. Rows are appended; the box is not cleared
	 * here.
	 */
	private void parseCities(Bundle bundle) {
		String root = bundle.getString("rl");
		if (Utils.isNullOrEmpty(root)) {
			citySectionView.setVisibility(View.GONE);
		} else {
			citySectionView.setVisibility(View.VISIBLE);
			try {
				JSONArray jarr = new JSONArray(root);
				CityNavAdapter cna = new CityNavAdapter(context,
						R.layout.city_icon_title_item,
						jarr, activityListener);
				cna.addViews();
				List<View> itemList = cna.getItems();
				// An empty item list adds nothing, but the section stays visible.
				if (itemList == null || itemList.size() <= 0) {
				} else {
					for (int i = 0, len = itemList.size(); i < len; i++) {
						View item = itemList.get(i);
						cityListBoxView.addView(item);
					}
				}
			} catch (Exception e2) {
				Toast.makeText(context, e2.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	class CirclesThread extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			pullCirclesData(msg);
			circlesHandler.sendMessage(msg);
		}

	}

	/**
	 * Asks the circle list endpoint for up to LesConst.TOP_10 items of type AppConst.CIRCLE.
	 */
	private void pullCirclesData(Message msg) {
		try {
			Map<String, String> reqMap = new HashMap<String, String>();
			reqMap.put("mode", AppConst.APP_ID + "");
			reqMap.put("item_type", AppConst.CIRCLE + "");
			reqMap.put("l", LesConst.TOP_10 + "");
			String respStr = (new RequestWS()).request(context, reqMap,
					LesConst.WEB_SERVICE_ROOT + "/circle/list");
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as parseCities, using CircleNavAdapter and the circle box. Here too, rows are
	 * appended without clearing the box.
	 */
	private void parseCircles(Bundle bundle) {
		String root = bundle.getString("rl");
		if (Utils.isNullOrEmpty(root)) {
			circleSectionView.setVisibility(View.GONE);
		} else {
			circleSectionView.setVisibility(View.VISIBLE);
			try {
				JSONArray jarr = new JSONArray(root);
				CircleNavAdapter cna = new CircleNavAdapter(context,
						R.layout.circle_icon_title_item,
						jarr, activityListener);
				cna.addViews();
				List<View> itemList = cna.getItems();
				if (itemList == null || itemList.size() <= 0) {
				} else {
					for (int i = 0, len = itemList.size(); i < len; i++) {
						View item = itemList.get(i);
						circleListBoxView.addView(item);
					}
				}
			} catch (Exception e2) {
				Toast.makeText(context, e2.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * A Looper is prepared on this worker before loadPosts runs. quit() is requested before loop()
	 * is entered, so loop() returns at once and the thread ends.
	 */
	class PostsThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			loadPosts();
			Looper.myLooper().quit();
			Looper.loop();
		}

	}

	/**
	 * Asks for up to LesConst.TOP_30 hot posts, sending time_gap and the channel only when
	 * non-empty. A message is sent only when no exception occurs; on failure the post section
	 * keeps its previous content.
	 */
	private void loadPosts() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("l", LesConst.TOP_30 + "");
			map.put("filter_type", "hot");
			if (!Utils.isNullOrEmpty(timeGap)) {
				map.put("time_gap", timeGap);
			}
			if (!Utils.isNullOrEmpty(myContentChannel)) {
				map.put("my_content_channel", myContentChannel);
			}
			map.put("mode", AppConst.APP_ID + "");

			RequestWS ws = new RequestWS();
			String respStr = ws.request(context, map,
					LesConst.WEB_SERVICE_ROOT + "/tweets/search");

			Message msg = new Message();
			MsgWrapper.wrap(respStr, msg);
			postsHandler.sendMessage(msg);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Set by each posts response. The tab click branch reads it to decide whether to show the
	 * channel dialog.
	 */
	boolean showNoChannel = false;
	/**
	 * The channel check comes first. With no channel, both tag sections are hidden and the method
	 * returns, leaving the post list as it was.
	 */
	private void parsePosts(Bundle bundle) {
		contentChannel = bundle.getString("my_channel");
		showNoChannel = showNoChannel();
		if (showNoChannel) {
			weekSectionView.setVisibility(View.GONE);
			allSectionView.setVisibility(View.GONE);
			return;
		}
		// Cleared before refilling, since posts are re-fetched on every tab switch.
		postListBoxView.removeAllViews();
		String root = bundle.getString("rl");
		if (Utils.isNullOrEmpty(root)) {
			postSectionView.setVisibility(View.GONE);
		} else {
			postSectionView.setVisibility(View.VISIBLE);
			try {
				JSONArray jarr = new JSONArray(root);
				if (jarr.length() == 0) {
					postSectionView.setVisibility(View.GONE);
				} else {
					postSectionView.setVisibility(View.VISIBLE);
				}
				// With TOP_30 at 30, exactly 30 posts show "see more" and any fewer hide it.
				if (LesConst.TOP_30 == jarr.length()) {
					seeMorePostListView.setVisibility(View.VISIBLE);
				} else {
					seeMorePostListView.setVisibility(View.GONE);
				}
				TweetListAdapter variousAdapter = new TweetListAdapter(context,
						R.layout.list_item_tweet_box, jarr, activityListener);
				variousAdapter.addViews();
				List<View> viewList = variousAdapter.getItems();
				if (viewList == null || viewList.size() <= 0) {
				} else {
					for (int i = 0, len = viewList.size(); i < len; i++) {
						View cellView = viewList.get(i);
						postListBoxView.addView(cellView);
					}
				}
				// showPage runs only on this success path; a parse error just prints the stack
				// trace.
				showPage();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the current timeGap, not the tab that made the request. The no-results box appears only
	 * when both tag sections of the current tab and the post section are GONE. For example, on
	 * week with outbound GONE but inbound VISIBLE, the box stays hidden.
	 */
	private void showPage() {
		if ("week".equalsIgnoreCase(timeGap)) {
			if (outboundSectionWeekView.getVisibility() == View.GONE
					&& inboundSectionWeekView.getVisibility() == View.GONE
					&& postSectionView.getVisibility() == View.GONE) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			} else {
				noResultsFoundBoxView.setVisibility(View.GONE);
			}
		} else {
			if (outboundSectionAllView.getVisibility() == View.GONE
					&& inboundSectionAllView.getVisibility() == View.GONE
					&& postSectionView.getVisibility() == View.GONE) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			} else {
				noResultsFoundBoxView.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Returns true, and shows the no-channel box, only when the server's channel and the local
	 * channel are both empty. It also hides the box when either one is set.
	 */
	private boolean showNoChannel() {
		if (Utils.isNullOrEmpty(contentChannel)
				&& Utils.isNullOrEmpty(myContentChannel)) {
			noChannelBoxView.setVisibility(View.VISIBLE);
			return true;
		} else {
			noChannelBoxView.setVisibility(View.GONE);
			return false;
		}
	}
	
    private void confirmPicking() {
    	// A new content view is inflated on every call, but only the first one is used, because
    	// the dialog is built once and reused.
    	View content = LayoutInflater.from(DiscoveryActivity.this).inflate(R.layout.confirm_dialog_cc, null);
        
    	if (confirmPickingDialogView == null) {
            confirmPickingDialogView = new CommonDialog(DiscoveryActivity.this, content);
        }
    	
    	((TextView) confirmPickingDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.pick_channel_first));
        ((TextView) confirmPickingDialogView.findViewById(R.id.actConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPickingDialogView.dismiss();
		        Intent intent = new Intent(context, RecommendSettingsActivity.class);
		        startActivity(intent);
            }
        });
        
        ((TextView) confirmPickingDialogView.findViewById(R.id.actCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPickingDialogView.dismiss();
            }
        });
        
        confirmPickingDialogView.show();

    }

    @Override
    protected void onPause() {
    	super.onPause();


    }
    
	@Override
	protected void onResume() {
		// Re-reads the channel so a channel chosen in the settings screen reaches the next
		// requests. The page is not reloaded, and showNoChannel keeps its value until the next
		// posts response.
		super.onResume();
		getMyContentChannel();
	}

}
