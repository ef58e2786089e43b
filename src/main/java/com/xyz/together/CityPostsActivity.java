/*
 * Shows the hot posts of one city as a paged list, filled from the /tweets/search service using
 * the city id passed in the intent. onCreate binds the views and builds one Handler per kind of
 * reply, then starts PullThread. The list, like, favourite and follow calls each run on a new
 * thread, wrap the reply into a Message with MsgWrapper and post it to the matching handler, which
 * then updates views. Scrolling to the footer fetches the next page and appends it to the
 * adapter's JSON array; itemCount, hasMore and loading gate those fetches. Like, favourite and
 * follow replies rewrite matching rows in that array, and the filter dialog resets paging and
 * reloads the first page.
 */
package com.xyz.together;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tweet.SearchHintActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener itself, so onScroll can record the visible window and
 * onScrollStateChanged can trigger the next page. listViewView, resultListBoxView, pageSize and
 * rootActivityListener are not declared here and come from ListActivityBase.
 */
public class CityPostsActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * Held so anonymous listeners and worker threads can pass the activity wherever a Context is
	 * needed.
	 */
	private final Context context = this;

	// filter variables
	private String contentType = "";

	// get from intent
	private String keyword;
	private String sort;
	private String tag;

	private String catId = null;
	private String catName = null;
	/**
	 * Filter values read from the intent in onCreate; a missing extra stays null. pullData sends
	 * cityId as "" + cityId, so a null city becomes the text null.
	 */
	private String cityId = null;
	private String cityName = null;

	/**
	 * Total number of matches reported by the server in RESULT_COUNT. Paging compares the next
	 * start index against it, so it must be set before a scroll can load more.
	 */
	private int itemCount = 0;

	/**
	 * Cleared once a page comes back shorter than LesConst.TOP_30, and reset by loadTabResults.
	 * loading blocks a second page fetch while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	private int visibleLastIndex = 0; // Index of the last item in the interface
	private int visibleItemCount; // Number of items in the current interface
	private View loadMoreView;// Bottom load prompt

	// UI variables
	private ImageView backBtnView;
	private TextView pageTitleView;
	private ImageView bannerAdView;

	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;

	private RelativeLayout postNewBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private ImageView refreshBtnView;
	private TextView loadFailedTextView;
	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
	private TextView postNewItemView;

	/**
	 * Rebuilt by initAdapter on each first-page listing. Its JSON array is the row store that
	 * paging and the like, favourite and follow updates all change.
	 */
	private TweetListAdapter adapter;

	// progress dialog
	public Dialog progressDialog;

	// onclick listener
	private android.view.View.OnClickListener activityListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on view id. The user, follow, like and fav branches call toString on
			// v.getTag() directly, so those views need a non-null tag.
			if (R.id.backBtn == v.getId()) {
				back();

			} else if (R.id.refreshBtn == v.getId()) {
				// Restarts this activity with the current sort, category, city and content type,
				// plus pageSize as the l extra. Sort and category are added only when set.
				Bundle b = new Bundle();
				if (sort != null)
					b.putString("sort", sort);

				if (catId != null)
					b.putString("cat_id", catId);
				if (catName != null)
					b.putString("cat_name", catName);
				b.putString("city_id", cityId);
				b.putString("city_name", cityName);
				b.putString("content_type", contentType);

				b.putString("l", "" + pageSize);

				Intent intent = new Intent(context, CityPostsActivity.class);
				intent.putExtras(b);
				startActivity(intent);

			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId() ) {
				// The tag on a poster photo or name holds the user id of the profile to open.
				String userId = v.getTag().toString();
				Bundle b = new Bundle();
				b.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(b);
				startActivity(intent);

			} else if (R.id.followBtn == v.getId()) {
				// Follow, like and favourite need a signed-in user; otherwise the login popup
				// opens and no request is sent.
				if (AppConst.userState.isLoggedIn()) {
					String userId = v.getTag().toString();
					followUser(userId);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.likeIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// Strips every on and off substring from the tag, so a tag such as off42
					// yields 42.
					String itemId = v.getTag().toString().replace("on", "").replace("off", "");
					likeItem(itemId);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.favIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString().replace("on", "").replace("off", "");
					favItem(itemId);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.rowTweet == v.getId()) {
				// Row taps carry a RowTweetListHolder whose item JSON holds the id. A failed cast
				// or a missing id is swallowed, and nothing opens.
				try {
					RowTweetListHolder titleHolder = (RowTweetListHolder) v.getTag();
					JSONObject json = titleHolder.item;
					String itemId = json.getString("id");
					Bundle b = new Bundle();
					b.putString("item_id", itemId);
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(b);
					context.startActivity(intent);

				} catch (Exception ex) {
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_city_posts);
		// Extras override the field defaults, so a missing content_type leaves contentType null
		// rather than empty.
		Intent intent = getIntent();
		if (intent != null) {

			contentType = intent.getStringExtra("content_type");
			keyword = intent.getStringExtra("k");
			sort = intent.getStringExtra("sort");
			tag = intent.getStringExtra("tag");
			catId = intent.getStringExtra("cat_id");
			catName = intent.getStringExtra("cat_name");
			cityId = intent.getStringExtra("city_id");
			cityName = intent.getStringExtra("city_name");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// The title is the city name from the intent; TextView shows a null value as empty text.
		pageTitleView.setText(cityName);

		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);

		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);

		postNewBoxView = (RelativeLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();

		// The footer row with the looping loading image is added before any adapter is set. It
		// makes the list one row longer than the data, which onScrollStateChanged relies on.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View linearLayout = loadMoreView.findViewById(R.id.loadingImg);
		linearLayout.startAnimation(alphaAnimation);

		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);

		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);

		postNewItemView = (TextView) findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);

		// All handlers are assigned before PullThread starts, because the worker threads post to
		// them. The handlers change views, which must happen on the thread that created those
		// views.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden first, so it disappears whatever the outcome. A
					// non-YES code shows the connection message, and any exception shows the
					// data-not-loaded message.
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;

					Bundle b = msg.getData();
					if (code == LesConst.YES) {
						parseResults(b);

					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					// Closes the spinner shown by loadTabResults before the filtered reply is
					// parsed.
					if (progressDialog != null)
						progressDialog.cancel();

					int code = msg.what;
					Bundle b = msg.getData();
					if (code == LesConst.YES) {
						readTabResults(b);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Process handler data which is returned from more result service
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					// Clearing loading here lets the next scroll to the footer start another page.
					loading = false;

					int code = msg.what;

					Bundle b = msg.getData();
					if (code == LesConst.YES) {

						String results = b.getString(AppConst.RESULT_LIST);
						// An empty page leaves the list and hasMore as they are.
						if (!Utils.isNullOrEmpty(results)) {
							listMoreItems(results);
							adapter.notifyDataSetChanged();
							// Keeps the reader near where they were. With visibleLastIndex 30 and
							// visibleItemCount 8, the first visible row was 23, and the list moves
							// to row 24.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);

						}

					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The follow, like and favourite handlers share one pattern: YES rewrites the matching
		// rows, and any other code shows the connection toast.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;

					Bundle b = msg.getData();
					if (code == LesConst.YES) {
						updateFollowData(b);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;

					Bundle b = msg.getData();
					if (code == LesConst.YES) {
						updateLikeData(b);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;

					Bundle b = msg.getData();
					if (code == LesConst.YES) {
						updateFavData(b);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Promotion replies fail quietly: no toast appears when the code is not YES or when
		// parsing throws.
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;

					Bundle b = msg.getData();
					if (code == LesConst.YES) {
						parseAppPromotionss(b);
					}
				} catch (Exception e) {
				}
			}
		};

		// prepares data for init view
		new PullThread().start();
	}

	/**
	 * Fills msg with one page of hot posts for cityId, starting at startIdx. RequestWS returns the
	 * reply directly, so this waits on the network, and callers run it on a worker thread. If an
	 * exception is thrown, msg goes out as created, with no wrapped reply.
	 */
	private void pullData(Message msg, int startIdx) {
		try {
			Map<String, String> businessParams = new HashMap<String, String>();
			businessParams.put("filter_type", "hot");
			businessParams.put("city_id", "" + cityId);

			businessParams.put("mode", "" + AppConst.APP_ID);
			businessParams.put("s", "" + startIdx);
			// Page length is fixed to LesConst.TOP_30 here; listMoreItems treats any shorter page
			// as the last one.
			businessParams.put("l", "" + LesConst.TOP_30);

			String resp = new RequestWS().request(context, businessParams, LesConst.WEB_SERVICE_ROOT + "/tweets/search");
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseResults(Bundle b) {
		// itemCount is taken from this reply before the rows are listed, so paging limits match
		// the list being shown.
		String countStr = b.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(countStr);

		String itemArrStr = b.getString(AppConst.RESULT_LIST);
		// A null list string shows the no-data text with a warning icon on the refresh button.
		// Otherwise the normal icon is restored and the rows are listed.
		if (itemArrStr == null) {
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		} else {
			refreshBtnView.setImageResource(R.drawable.refresh1);
			fillInitialResults(itemArrStr);
		}
	}

	private void fillInitialResults(String itemArrStr) {
		if (itemArrStr != null) {
			listResults(itemArrStr);
		} else {
			// The empty box appears only when no list string is present.
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An empty string shows the empty box and keeps the old adapter. Otherwise a new adapter
	 * replaces the list content and the list scrolls back to the top.
	 */
	private void listResults(String itemArrStr) {
		loadFailedBoxView.setVisibility(View.GONE);
		if (Utils.isNullOrEmpty(itemArrStr)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		} else {
			initAdapter(itemArrStr);

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}

	// initialization adapter
	private void initAdapter(String itemArrStr) {
		// Starts from an empty array, so an unparsable string still yields an adapter with no
		// rows. The empty box then follows the parsed length.
		JSONArray itemArr = new JSONArray();
		try {
			if (itemArrStr != null) {
				itemArr = new JSONArray(itemArrStr);
				try {
					if (itemArr.length() == 0) {
						tabBoxEmptyView.setVisibility(View.VISIBLE);
					} else {
						tabBoxEmptyView.setVisibility(View.GONE);
					}
				} catch (Exception pe) {
				}
			}
		} catch (Exception e) {
		}

		adapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, itemArr, activityListener);

	}

	/**
	 * Appends the new page's objects to the adapter's current array rather than building a new
	 * adapter, so existing rows keep their positions. A parse error drops the page and leaves
	 * hasMore unchanged.
	 */
	private void listMoreItems(String itemArrStr) {
		try {
			JSONArray moreItemArr = new JSONArray(itemArrStr);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < moreItemArr.length(); i++) {
				itemArr.put(moreItemArr.getJSONObject(i));
			}
			// A short page ends paging: for example, 12 returned rows when LesConst.TOP_30 asked
			// for more sets hasMore to false.
			if (moreItemArr.length() < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs the first page load off the main thread. The looper is quit before Looper.loop, so the
	 * thread ends after the message is sent.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			// Always starts at index 0 and posts to respHandler, which builds the first adapter.
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	@Override
	public void onScroll(AbsListView view, int arg1, int arg2, int status) {
		// arg1 is the first visible position and arg2 the number of visible rows, as AbsListView
		// passes them. For example, first 23 and 8 rows give a visibleLastIndex of 30.
		visibleItemCount = arg2;
		visibleLastIndex = arg1 + arg2 - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int status) {
		// The footer sits one past the last data row. With 30 rows, lastIndex is 30, so loading
		// triggers only when scrolling stops with the footer as the last visible row.
		int itemsLastIndex = adapter.getCount() - 1; // Data set last item
														// index
		int lastIndex = itemsLastIndex + 1;// Load prompt bar last index view

		if (status == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			// Execute load more data
			int nextStartIdx = lastIndex;
			// Paging runs only when the total exceeds one page and no fetch is pending. The next
			// page starts at the footer's index, which equals the number of rows already held.
			if (LesConst.TOP_30 < itemCount && !loading) {
				loadMore(nextStartIdx);

				loading = true;
			}
		}
	}

	/**
	 * more result
	 */
	public void loadMore(final int nextStartIdx) {
		// Shows the footer spinner and fetches on a plain thread, which needs no Looper because it
		// only posts to moreResultsHandler. When the start index has reached itemCount, or hasMore
		// is false, loading is cleared instead.
		if (nextStartIdx < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, nextStartIdx);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * read promotion data
	 */
	protected void loadAppPromotions() {
		try {
			// Asks the top-items service for LesConst.TOP_5 rows for the current catId and
			// keyword, on the calling thread, then hands the wrapped reply to promotionsHandler.
			String itemStr = new ShowTopItemsWS().request(context, catId, keyword, LesConst.TOP_5);

			Message msg = new Message();
			MsgWrapper.wrap(itemStr, msg);
			promotionsHandler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseAppPromotionss(Bundle b) {
		// Promotion rows arrive under the rl key; an empty or missing string changes nothing.
		String prmItemsStr = b.getString("rl");
		if (!Utils.isNullOrEmpty(prmItemsStr)) {
			try {
				JSONArray prmItemArr = new JSONArray(prmItemsStr);

				// Each product view built by the adapter is added to the ViewFlipper. The flipper
				// is shown and starts cycling only when the array has entries.
				JsonRowProductListAdapter pAdapter = new JsonRowProductListAdapter(context, rootActivityListener, prmItemArr, false, true);
				pAdapter.addViews();
				List<View> itemViews = pAdapter.getItems();
				if (itemViews != null && itemViews.size() > 0) {
					int pItemCount = itemViews.size();
					for (int i = 0; i < pItemCount; i++) {
						View itemView = itemViews.get(i);

						resultsBox4TopView.addView(itemView);
					}
				}

				if (prmItemArr.length() > 0) {
					resultsBox4TopView.setVisibility(View.VISIBLE);
					resultsBox4TopView.startFlipping();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * follow user
	 */
	public void followUser(final String itemId) {
		try {
			// Sends the follow request for this user id from a new thread. The wrapped reply
			// reaches followHandler, which calls updateFollowData.
			new Thread() {
				@Override
				public void run() {
					Map<String, String> businessParams = new HashMap<String, String>();
					businessParams.put("user_id", "" + itemId);

					String resp = new RequestWS().request(context, businessParams, LesConst.WEB_SERVICE_ROOT + "/users/item/follow");

					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					followHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void likeItem(final String itemId) {
		// Overrides the base version. Posts the like for itemId on a new thread and routes the
		// reply to likeItemHandler, which calls updateLikeData.
		try {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> businessParams = new HashMap<String, String>();
					businessParams.put("item_id", "" + itemId);

					String resp = new RequestWS().request(context, businessParams, LesConst.WEB_SERVICE_ROOT + "/tweets/like");

					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					likeItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void favItem(final String proId) {
		// Posts the favourite for proId on a new thread; favItemHandler passes the reply to
		// updateFavData.
		try {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> businessParams = new HashMap<String, String>();
					businessParams.put("item_id", "" + proId);

					String resp = new RequestWS().request(context, businessParams, LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite");

					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					favItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateFavData(Bundle b) {
		// Copies every row into a new array, setting favers_count and faved on the row whose id
		// matches the reply's item_id. For example, fav_count 5 for item 42 puts favers_count 5 on
		// that row. A row without an id makes getString throw, which is caught, and the adapter
		// refresh is skipped.
		try {
			int favCount = Utils.toIntValue(b.getString("fav_count"));
			String itemId = b.getString("item_id");

			String faved = b.getString("faved");

			JSONArray newItemArr = new JSONArray();

			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if (item.getString("id").equals(itemId)) {
					item.put("favers_count", "" + favCount);
					item.put("faved", faved);
				}
				newItemArr.put(item);
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateFollowData(Bundle b) {
		// Matches on adder_id rather than id, so every listed post by the followed user gets the
		// new followed flag.
		try {
			String userId = b.getString("user_id");
			String followed = b.getString("followed");

			JSONArray newItemArr = new JSONArray();

			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if (item.getString("adder_id").equals(userId)) {
					item.put("followed", "" + followed);
				}
				newItemArr.put(item);
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateLikeData(Bundle b) {
		// Works like updateFavData but writes likers_count and liked on the row whose id matches
		// item_id.
		try {
			int likeCount = Utils.toIntValue(b.getString("like_count"));
			String itemId = b.getString("item_id");
			String liked = b.getString("liked");

			JSONArray newItemArr = new JSONArray();

			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if (item.getString("id").equals(itemId)) {
					item.put("likers_count", "" + likeCount);
					item.put("liked", "" + liked);
				}
				newItemArr.put(item);
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// Rows may be tagged with a holder or with the item JSON itself. A footer or untagged
			// row leaves item null; the resulting exception lands in the catch and shows the
			// toast.
			JSONObject item = null;
			if (v.getTag() instanceof RowTweetListHolder) {
				RowTweetListHolder h = (RowTweetListHolder) v.getTag();
				item = h.item;
			} else {
				item = (JSONObject) v.getTag();
			}
			try {
				Bundle b = new Bundle();
				b.putString("item_id", item.getString("id"));
				Intent intent = new Intent(context, TweetActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Assigned in onCreate. The worker threads post to these handlers, so each must be set before
	 * its thread starts.
	 */
	private Handler tabRespHandler;
	private Handler moreResultsHandler;
	private Handler promotionsHandler;
	private Handler followHandler;
	private Handler likeItemHandler;
	private Handler favItemHandler;
	private Handler respHandler;

	/**
	 * Current filter-dialog selections. Each holds the tag of the picked option, and an empty
	 * string means no pick.
	 */
	String itemType = "";
	String tradeType = "";
	String applierType = "";
	String joinType = "";
	/**
	 * Built on the first popupFilterWindow call and reused afterwards, together with the view
	 * fields below.
	 */
	TransparentDialog filterWindow = null;
	LinearLayout contentTypeBoxView;
	LinearLayout feedBoxView;
	ImageView feedIconView;
	LinearLayout tweetBoxView;
	ImageView tweetIconView;
	LinearLayout feedOrBoxView;
	ImageView feedOrIconView;

	LinearLayout itemTypeBoxView;

	LinearLayout applierTypeBoxView;
	LinearLayout applierType0View;
	ImageView applierType0IconView;
	LinearLayout applierType1View;
	ImageView applierType1IconView;
	LinearLayout applierType2View;
	ImageView applierType2IconView;

	LinearLayout lineBoxView;
	LinearLayout offlineBoxView;
	ImageView offlineIconView;
	LinearLayout onlineBoxView;
	ImageView onlineIconView;
	LinearLayout onofflineBoxView;
	ImageView onofflineIconView;
	View.OnClickListener filterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch stores the tapped option's tag, then repaints its group. Every child of
			// the group box must be a LinearLayout whose first child is the ImageView; that icon
			// is marked picked when the child's tag equals the stored value.
			if (R.id.feedBox == v.getId() || R.id.tweetBox == v.getId() || R.id.feedOrBox == v.getId()) {
				contentType = (String) v.getTag();

				int cnt = contentTypeBoxView.getChildCount();
				for (int i = 0; i < cnt; i++) {
					LinearLayout child = (LinearLayout) contentTypeBoxView.getChildAt(i);
					ImageView childIcon = (ImageView) child.getChildAt(0);
					if (contentType.equals(child.getTag())) {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if (R.id.applierType0 == v.getId() || R.id.applierType1 == v.getId() || R.id.applierType2 == v.getId()) {
				applierType = (String) v.getTag();

				int cnt = applierTypeBoxView.getChildCount();
				for (int i = 0; i < cnt; i++) {
					LinearLayout child = (LinearLayout) applierTypeBoxView.getChildAt(i);
					ImageView childIcon = (ImageView) child.getChildAt(0);
					if (applierType.equals(child.getTag())) {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}

			} else if (R.id.offlineBox == v.getId() || R.id.onlineBox == v.getId() || R.id.onofflineBox == v.getId()) {
				joinType = (String) v.getTag();

				int cnt = lineBoxView.getChildCount();
				for (int i = 0; i < cnt; i++) {
					LinearLayout child = (LinearLayout) lineBoxView.getChildAt(i);
					ImageView childIcon = (ImageView) child.getChildAt(0);
					if (joinType.equals(child.getTag())) {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			}
		}
	};

	private void popupFilterWindow() {
		View layout = LayoutInflater.from(context).inflate(R.layout.common_browse_filter_view, null);
		// On first use, builds the dialog, wires every option and button, and marks the options
		// that match the current selections. Later calls dismiss and reshow the same dialog, so
		// icons repainted by filterListener stay as they were.
		if (this.filterWindow == null) {
			this.filterWindow = new TransparentDialog(context, layout);

			TextView cancelPopupBtn = (TextView) layout.findViewById(R.id.cancelPopup);
			cancelPopupBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
				}
			});

			contentTypeBoxView = (LinearLayout) layout.findViewById(R.id.contentTypeBox);
			feedBoxView = (LinearLayout) layout.findViewById(R.id.feedBox);
			feedBoxView.setOnClickListener(filterListener);
			feedIconView = (ImageView) layout.findViewById(R.id.feedIcon);
			// Only the matching option is switched to the picked icon here; the others keep the
			// icon the layout gives them.
			if (Utils.toStringValue(feedBoxView.getTag()).equals(contentType)) {
				feedIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			tweetBoxView = (LinearLayout) layout.findViewById(R.id.tweetBox);
			tweetBoxView.setOnClickListener(filterListener);
			tweetIconView = (ImageView) layout.findViewById(R.id.tweetIcon);
			if (Utils.toStringValue(tweetBoxView.getTag()).equals(contentType)) {
				tweetIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			feedOrBoxView = (LinearLayout) layout.findViewById(R.id.feedOrBox);
			feedOrBoxView.setOnClickListener(filterListener);
			feedOrIconView = (ImageView) layout.findViewById(R.id.feedOrIcon);
			if (Utils.toStringValue(feedOrBoxView.getTag()).equals(contentType)) {
				feedOrIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			itemTypeBoxView = (LinearLayout) layout.findViewById(R.id.itemTypeBox);

			applierTypeBoxView = (LinearLayout) layout.findViewById(R.id.applierTypeBox);

			applierType0View = (LinearLayout) layout.findViewById(R.id.applierType0);
			applierType0View.setOnClickListener(filterListener);
			applierType0IconView = (ImageView) layout.findViewById(R.id.applierType0Icon);
			if (Utils.toStringValue(applierType0View.getTag()).equals(applierType)) {
				applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			applierType1View = (LinearLayout) layout.findViewById(R.id.applierType1);
			applierType1View.setOnClickListener(filterListener);
			applierType1IconView = (ImageView) layout.findViewById(R.id.applierType1Icon);
			if (Utils.toStringValue(applierType1View.getTag()).equals(applierType)) {
				applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			applierType2View = (LinearLayout) layout.findViewById(R.id.applierType2);
			applierType2View.setOnClickListener(filterListener);
			applierType2IconView = (ImageView) layout.findViewById(R.id.applierType2Icon);
			if (Utils.toStringValue(applierType2View.getTag()).equals(applierType)) {
				applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			lineBoxView = (LinearLayout) layout.findViewById(R.id.lineBox);

			offlineBoxView = (LinearLayout) layout.findViewById(R.id.offlineBox);
			offlineBoxView.setOnClickListener(filterListener);
			offlineIconView = (ImageView) layout.findViewById(R.id.offlineIcon);
			if (Utils.toStringValue(offlineBoxView.getTag()).equals(joinType)) {
				offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			onlineBoxView = (LinearLayout) layout.findViewById(R.id.onlineBox);
			onlineBoxView.setOnClickListener(filterListener);
			onlineIconView = (ImageView) layout.findViewById(R.id.onlineIcon);
			if (Utils.toStringValue(onlineBoxView.getTag()).equals(joinType)) {
				onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			onofflineBoxView = (LinearLayout) layout.findViewById(R.id.onofflineBox);
			onofflineBoxView.setOnClickListener(filterListener);
			onofflineIconView = (ImageView) layout.findViewById(R.id.onofflineIcon);
			if (Utils.toStringValue(onofflineBoxView.getTag()).equals(joinType)) {
				onofflineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			TextView doFilterBtn = (TextView) layout.findViewById(R.id.doFilter);
			doFilterBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Apply closes the dialog and reloads the first page with the current
					// selections.
					filterWindow.dismiss();
					loadTabResults();
				}
			});
			TextView doClearBtn = (TextView) layout.findViewById(R.id.doClear);
			doClearBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clear empties all five selections, then reloads the first page.
					filterWindow.dismiss();
					itemType = "";
					tradeType = "";
					applierType = "";
					joinType = "";
					contentType = "";
					loadTabResults();
				}
			});

			TextView browseByCat = (TextView) layout.findViewById(R.id.browseByCat);
			browseByCat.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					Intent intent = new Intent(context, CategoryNavActivity.class);
					startActivity(intent);
				}
			});

			TextView browseBySearch = (TextView) layout.findViewById(R.id.browseBySearch);
			browseBySearch.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();

					Intent intent = new Intent(context, SearchHintActivity.class);
					startActivity(intent);
				}
			});
		} else {
			filterWindow.dismiss();
		}
		// The animation style is set on every show, after any earlier dismiss.
		filterWindow.getWindow().setWindowAnimations(R.style.share_animation);

		filterWindow.show();
	}

	/**
	 * Sends the same first-page request as PullThread but replies to tabRespHandler, so
	 * readTabResults replaces the list.
	 */
	class PullTabThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}

	private void loadTabResults() {
		// Resets paging for the new result set before fetching. The thread starts before the
		// loading dialog is shown, and tabRespHandler cancels that dialog when the reply arrives.
		hasMore = true;
		loading = false;

		new PullTabThread().start();
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	private void readTabResults(Bundle b) {
		// Updates itemCount from the filtered reply before the rows are replaced, so paging
		// follows the new total.
		String countStr = b.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(countStr);

		String itemArrStr = b.getString(AppConst.RESULT_LIST);
		fillListResults(itemArrStr, true);
	}

	private void fillListResults(String itemArrStr, boolean refresh) {
		// refresh current view's result data
		if (adapter != null) {
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		// listing
		if (itemArrStr != null) {
			listResults(itemArrStr);
		} else {
			loadFailedBoxView.setVisibility(View.GONE);
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
	}

}
