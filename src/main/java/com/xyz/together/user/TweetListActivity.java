/*
 * Shows one user's tweets as a paged list: the first page loads on a worker thread, and later
 * pages are appended when the user scrolls to the footer. Each network call (page fetch, follow,
 * like, favorite) runs on its own thread, packs the response into a Message through MsgWrapper and
 * sends it to a matching handler created in onCreate. Those handlers update the views or the
 * adapter's JSON item array. That array is the shared state: page loads append to it, while
 * follow, like and favorite results rewrite the matching entries and notify the adapter. The
 * scroll callbacks track the last visible index, so onScrollStateChanged can request the page that
 * starts after the last adapter row, and the loading flag blocks a second request while one is
 * pending.
 */
package com.xyz.together.user;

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
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener, so onScroll and onScrollStateChanged together decide
 * when the next page is fetched.
 */
public class TweetListActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	//Widgets
	private final Context context = this;
	private TextView pageTitleView;
	public Dialog progressDialog;
	private ImageView refreshBtnView;
	private ImageView backBtnView;
	/**
	 * dataLoadingBox is hidden as soon as the first response arrives. loadFailedBox then shows
	 * either a connection message or a data-unloaded message, depending on how the load failed.
	 */
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noResultsFoundBoxView;
	private View loadMoreView;
	
	/**
	 * respHandler receives only the first page and moreResultsHandler only later pages; each of
	 * the other three receives the result of one user action.
	 */
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler followHandler;
	private Handler likeItemHandler;
	private Handler favItemHandler;
	
	/**
	 * Total number of tweets reported by the server in RESULT_COUNT; loadMore stops requesting
	 * once the start offset reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Set to false when a page returns fewer items than the page size; nothing in this class sets
	 * it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * Set after a scroll-triggered load is requested and cleared by moreResultsHandler or by
	 * loadMore, so repeated idle scroll events do not start overlapping page requests.
	 */
	private boolean loading = false;
	private int visibleLastIndex = 0;   // 最后的可视项索引
	private int visibleItemCount;       // 当前窗口可见项总数
	/**
	 * Stays 0 here, so the last adapter position needs no shift for a header row.
	 */
	private int hasHeader = 0;
	
	private TweetListAdapter adapter;
	
	/**
	 * Read from the "user_id" extra. If there are no extras it stays null and is sent as the
	 * string "null", because it is concatenated with "".
	 */
	private String userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_tweet_list);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getString("user_id");
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(activityListener);
    	
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		LayoutInflater inflater = getLayoutInflater();
        // The footer is added before any adapter is set, which older ListView versions require for
        // addFooterView; its loading animation is started once here.
        loadMoreView = inflater.inflate(R.layout.load_more, null);
        Animation myAni = AnimationUtils.loadAnimation(this.context, R.anim.loading_animation);
        View loadingView = loadMoreView.findViewById(R.id.loadingImg);
        loadingView.startAnimation(myAni);
        
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
		
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		
		// Handles the first page: the loading box is hidden in every case, and any exception
		// raised while parsing shows the data-unloaded text instead of the connection text.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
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
		
		// Hides the footer and clears loading before anything else, so a later scroll can request
		// again. A null or empty list leaves the list unchanged.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
						String results = b.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(results)) {
							listMoreItems(results);
							adapter.notifyDataSetChanged();
							// visibleLastIndex - visibleItemCount + 2 equals firstVisibleItem + 1;
							// for example, first 3 and count 8 give last 10, so row 4 is selected,
							// one below the previous top row.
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
		
		// Started only after respHandler and moreResultsHandler are assigned, because the thread
		// sends its result to respHandler; the three action handlers below are used only after
		// clicks.
		PullThread t = new PullThread();
		t.start();
		
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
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
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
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
					int status = msg.what;
					Bundle b = msg.getData();
					if (status == LesConst.YES) {
						updateFavData(b);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Builds uid, s (start offset) and l (page size TOP_10), makes a blocking request and lets
	 * MsgWrapper fill msg. Callers in this class run it on worker threads. On an exception the
	 * message is left unfilled and is still sent by the caller.
	 */
	private void pullData(Message msg, int startingIndex) {
		try {
			String result = "";
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", "" + userId);
			params.put("s", "" + startingIndex);
			params.put("l", "" + LesConst.TOP_10);
			String route = "/users/tweets";
			RequestWS ws = new RequestWS();
			result = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + route);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the first page, starting at offset 0, and hands it to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			// A looper is prepared on this worker thread before the request runs. After posting
			// the result, the looper is quit, so Looper.loop() returns and the thread ends.
			Looper.prepare(); 
			Message msg = new Message();
		    pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * The title shows the server's total, for example community_items followed by "(23)"; a
	 * missing RESULT_LIST switches to the empty panel.
	 */
	private void parseResults(Bundle b) {
		itemCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
		pageTitleView.setText(getString(R.string.community_items) + "(" + itemCount + ")");
		String results = b.getString(AppConst.RESULT_LIST);
		if (results == null) {
			showNoResults();
		} else {
			fillInitialResults(results);
		}
	}

	private void showNoResults() {
		resultListBoxView.setVisibility(View.GONE);
		noResultsFoundBoxView.setVisibility(View.VISIBLE);
	}
	
	private void hideNoResults() {
		resultListBoxView.setVisibility(View.VISIBLE);
		noResultsFoundBoxView.setVisibility(View.GONE);
	}
	
	private void fillInitialResults(String resultList) {
		if (resultList != null) {
			listResults(resultList);
		} else {
			showNoResults();
		}
	}
	
	/**
	 * Hides any earlier failure box. An empty string shows the empty panel; otherwise a new
	 * adapter replaces the old one and the list scrolls back to the top.
	 */
	private void listResults(String resultList) {
		loadFailedBoxView.setVisibility(View.GONE);
		if (Utils.isNullOrEmpty(resultList)) {
			showNoResults();
		} else {
			initAdapter(resultList);
			this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}
	
	/**
	 * The empty or list panel is chosen by the parsed array length. activityListener is passed to
	 * the adapter so clicks on views inside rows reach this activity. If parsing fails, a toast
	 * shows the exception message and the adapter field is left as it was.
	 */
	private void initAdapter(String resultList) {
		JSONArray result = null;
		try {
			if (resultList != null) result = new JSONArray(resultList);
			if (result.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}
			adapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, result, activityListener);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Appends directly into the adapter's own array, so the caller's notifyDataSetChanged is
	 * enough to show the new rows. A bad JSON page is only logged.
	 */
	private void listMoreItems(String resultList) {
		try {
			JSONArray result = new JSONArray(resultList);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < result.length(); i++) {
				JSONObject item = result.getJSONObject(i);
				itemArr.put(item);
			}
			// A short page means the server has no more rows after this one, so later scrolls stop
			// fetching.
			if (result.length() < LesConst.TOP_10) hasMore = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches by view id. The photo and name views carry the user id as their tag, and the like
	 * and favorite icons carry the item id combined with "on" or "off".
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if ((R.id.posterPhoto == view.getId())
					|| (R.id.adderPhoto == view.getId()) 
					|| (R.id.posterName == view.getId())
					|| (R.id.adderPhoto0 == view.getId())
					|| (R.id.posterName0 == view.getId()) 
					|| (R.id.adderPhoto1 == view.getId())
					|| (R.id.posterName1 == view.getId())
					) {
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(TweetListActivity.this.context, UserHomeActivity.class);
				intent.putExtras(bundle);
				TweetListActivity.this.startActivity(intent);
			} else if (R.id.followBtn == view.getId()) {
				// Follow, like and favorite each require a logged-in user; otherwise the login
				// popup opens and no request is sent.
				if (AppConst.userState.isLoggedIn()) {
					String user_id = view.getTag().toString();
					followUser(user_id);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.likeIcon == view.getId()) {
        		if (AppConst.userState.isLoggedIn()) {
        			// Removing "on" and "off" leaves the bare item id, so "on42" becomes "42".
        			String itemId = view.getTag().toString().replace("on", "").replace("off", "");
        			likeItem(itemId);
        		} else {
        			popupLoginWindow(null);
        		}
        	} else if (R.id.favIcon == view.getId()) {
        		if (AppConst.userState.isLoggedIn()) {
        			String itemId = view.getTag().toString().replace("on", "").replace("off", "");
        			favItem(itemId);
        		} else {
        			popupLoginWindow(null);
        		}
        	} else if (R.id.rowTweet == view.getId()) {
        		try {
        			// The row's tag is its RowTweetListHolder, whose item JSON supplies the "id"
        			// passed to TweetActivity; a missing id shows a toast.
        			RowTweetListHolder holder = (RowTweetListHolder)view.getTag();
        			JSONObject obj = holder.item;
        			String item_id = obj.getString("id");
        			Bundle bundle = new Bundle();
    				bundle.putString("item_id", item_id);
    				Intent intent = new Intent(TweetListActivity.this.context, TweetActivity.class);
    				intent.putExtras(bundle);
    				
    				TweetListActivity.this.context.startActivity(intent);
        		} catch (Exception e) {
        			Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        		}
        	} else if ((R.id.proItem == view.getId()) 
        			|| (R.id.colItem0 == view.getId()) 
        			|| (R.id.colItem1 == view.getId())) {
        		try {
        			// Product views hold their JSONObject as the tag; any failure while casting or
        			// opening it is ignored.
        			JSONObject product = (JSONObject) view.getTag();
    				goToProduct(product);
        		} catch (Exception e) {}
        	} else if (R.id.refreshBtn == view.getId()) {
        		reloadPage();
        	} 
		}
	};
	
	/**
	 * A row's tag is either a RowTweetListHolder or the item JSONObject itself. If there is no
	 * usable item or "id", the exception is caught and a toast is shown.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
        	JSONObject item = null;
        	if (view.getTag() instanceof RowTweetListHolder) {
        		RowTweetListHolder holder = (RowTweetListHolder)view.getTag();
        		item = holder.item;
        	} else {
        		item = (JSONObject) view.getTag();
        	}
        	
			try {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", item.getString("id"));
				Intent intent = new Intent(TweetListActivity.this.context, TweetActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
			}
        }   
    };
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// visibleLastIndex counts the footer too. For example, first 5 with 6 visible gives index
		// 10.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Index of the last adapter row; the footer sits one position after it. With 10 rows,
		// lastPosition is 9 and the footer is 10, so a stop with the footer last visible calls
		// loadMore(10).
		int lastPosition = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1);
		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && 
			(visibleLastIndex == lastPosition + 1) && !loading) {
			loadMore(lastPosition + 1);
			loading = true;
		}
	}
	
	/**
	 * Fetches only while start is below the server total and hasMore holds. With itemCount 10 and
	 * start 10 it takes the else branch and clears loading. Otherwise the footer is shown and the
	 * page goes to moreResultsHandler.
	 */
	public void loadMore(final int start) {
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
	    			pullData(msg, start);
	    			moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Starts a new instance of this activity for the same user, passing the base class's pageSize
	 * as "l"; this instance is not finished here.
	 */
	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("user_id", userId);
		bundle.putString("l", "" + this.pageSize);
		Intent intent = new Intent(this.context, TweetListActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Each call starts its own thread. updateFollowData later reads "user_id" and "followed" from
	 * the wrapped response bundle.
	 */
	public void followUser(final String userId) {
		try {
			new Thread() {
				public void run() {
					String result = "";
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", "" + userId);
					String route = "/users/item/follow";
					RequestWS ws = new RequestWS();
					result = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + route);
					
					Message msg = new Message();
	    			MsgWrapper.wrap(result, msg);
	    			followHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the item id to the like route; the response is expected to carry like_count, item_id
	 * and liked for updateLikeData.
	 */
	@Override
	public void likeItem(final String itemId) {
		try {
			new Thread() {
				public void run() {
					String result = "";
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", "" + itemId);
					String route = "/tweets/like";
					RequestWS ws = new RequestWS();
					result = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + route);
					
					Message msg = new Message();
	    			MsgWrapper.wrap(result, msg);
	    			likeItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as likeItem, against the favorite route; updateFavData reads fav_count, item_id
	 * and faved.
	 */
	public void favItem(final String proId) {
		try {
			new Thread() {
				public void run() {
					String result = "";
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", "" + proId);
					String route = "/tweets/addfavorite";
					RequestWS ws = new RequestWS();
					result = ws.request(context, params, LesConst.WEB_SERVICE_ROOT + route);
					
					Message msg = new Message();
	    			MsgWrapper.wrap(result, msg);
	    			favItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks every row whose adder_id matches, so all tweets by the followed user change together.
	 * The rows are copied into a new array that replaces the adapter's array. If a row lacks
	 * adder_id, the exception stops the update before the adapter is notified.
	 */
	private void updateFollowData(Bundle b) {
		try {
			String userId = b.getString("user_id");
			String followed = b.getString("followed");
			JSONArray temp = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if (item.getString("adder_id").equals(userId)) {
					item.put("followed", "" + followed);
				}
				temp.put(item);
			}
			adapter.setItemArr(temp);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The count and state are stored back as strings on the row whose id matches the response's
	 * item_id, and the adapter is then refreshed.
	 */
	private void updateLikeData(Bundle b) {
		try {
			int likeCount = Utils.toIntValue(b.getString("like_count"));
			String itemId = b.getString("item_id");
			String liked = b.getString("liked");
			JSONArray temp = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if (item.getString("id").equals(itemId)) {
					item.put("likers_count", "" + likeCount);
					item.put("liked", "" + liked);
				}
				temp.put(item);
			}
			adapter.setItemArr(temp);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rewrite as updateLikeData, except that faved is stored as received rather than turned
	 * into a string first.
	 */
	private void updateFavData(Bundle b) {
		try {
			int favCount = Utils.toIntValue(b.getString("fav_count"));
			String itemId = b.getString("item_id");
			String faved = b.getString("faved");
			JSONArray temp = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if (item.getString("id").equals(itemId)) {
					item.put("favers_count", "" + favCount);
					item.put("faved", faved);
				}
				temp.put(item);
			}
			adapter.setItemArr(temp);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
