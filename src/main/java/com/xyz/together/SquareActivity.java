/*
 * Shows a paged list of posts from the /tweets/search web service, with tabs, a keyword search and
 * a button to write a new post. Each fetch runs on a plain Thread that builds its request in
 * pullData from the shared filter fields (filterType, filterByNearby, filterByCat, keyword). The
 * thread then sends the wrapped response as a Message to one of the handlers set up in onCreate,
 * and that handler updates the views. The first page goes to respHandler, tab and search reloads
 * go to tabRespHandler, and later pages, asked for when the list comes to rest on its load-more
 * footer, go to moreItemsHandler. Paging is governed by itemCount, hasMore and loading, which
 * loadTabResults resets before each fresh first page.
 */
package com.xyz.together;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tweet.AddTweetActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子导航
 */
public class SquareActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {
	private final Context context = this;
	private RelativeLayout backBtnBoxView;
	private TextView studyRoomTabView;
	private TextView squareTabView;
	private LinearLayout tabsInnerBoxView;
	private LinearLayout postNewBoxView;
	private LinearLayout commonSearchIconBoxView;
	private EditText searchInpView;

	private LinearLayout resultListBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;

	private ListView listViewView;
	private TextView loadFailedTextView;
	private TextView browseAllView;
	private ImageView refreshBtnView;

	private LinearLayout resultsEmptyBoxView;

	private TweetListAdapter adapter;
	private Handler respHandler;
	private Handler catsRespHandler;
	private Handler tabRespHandler;
	private Handler moreItemsHandler;
	public Dialog progressDialog;
	private View loadMoreView;
	/**
	 * Adapter position of the lowest visible row, kept current by onScroll; compared with the
	 * footer position to decide when to page, and used to restore the scroll position after a page
	 * arrives.
	 */
	private int visibleLastIndex = 0;
	/**
	 * Visible row count from the last onScroll call, used with visibleLastIndex to pick the row to
	 * select after a page is appended.
	 */
	private int visibleItemCount;
	/**
	 * Cleared by listItems when a page comes back shorter than LesConst.DEFAULT_LIST_SIZE; set
	 * back to true by loadTabResults.
	 */
	private boolean hasMore = true;
	/**
	 * Set when a next-page request is issued and cleared by moreItemsHandler, so another idle
	 * scroll at the footer does not start a second request for the same offset.
	 */
	private boolean loading = false;
	/**
	 * Total result count reported by the server for the current query; loadMore stops once the
	 * next offset reaches it.
	 */
	private int itemCount = 0;
	private String keyword = "";
	/**
	 * Category id sent as cat_id; cleared on every tab click.
	 */
	private String filterByCat = "";
	/**
	 * Holds the study room tab's tag once that tab is chosen; when non-empty it replaces
	 * filterType as the filter_by value in pullData.
	 */
	private String filterByNearby = "";
	/**
	 * Default filter_by value; taken from the square tab's tag when that tab is clicked, and set
	 * to null when the study room tab is chosen.
	 */
	private String filterType = AppConst.SQUARE;

	private Handler joinCircleHandler;
	Map<String, String> subscribeMap = new HashMap<String, String>();

	/**
	 * One listener serves the back button, the post button, row clicks passed in through the
	 * adapter, the tabs, the search icon and the refresh icon, branching on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.postNewBox == v.getId()) {
				// Posting needs a signed-in user; otherwise the login popup is shown instead of
				// the editor.
				if (AppConst.userState.isLoggedIn()) {
					// The shared edit state is set before the editor starts, so the new post is
					// made as square content.
					AppConst.tweetEditState.setContentType(AppConst.SQUARE);
					Intent intent = new Intent(context, AddTweetActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.rowTweet == v.getId()) {
				// The row's tag holds the holder with the post's JSON; a missing tag or id lands
				// in the empty catch and the click does nothing.
				try {
					RowTweetListHolder holder = (RowTweetListHolder) v.getTag();
					String item_id = holder.item.getString("id");

					Bundle bundle = new Bundle();
					bundle.putString("item_id", item_id);
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
				}
			} else if (R.id.squareTab == v.getId()
					|| R.id.studyRoomTab == v.getId()) {
				// Tab switches are ignored while the progress dialog is showing.
				if (progressDialog != null && progressDialog.isShowing()) {
					return;
				}
				// Every tab click starts from cleared filters, so afterwards at most one of
				// filterType and filterByNearby is set.
				filterByCat = "";
				filterByNearby = "";
				filterType = null;
				if (R.id.squareTab == v.getId()) {
					filterType = (String) v.getTag();
				} else if (R.id.studyRoomTab == v.getId()) {
					filterByNearby = Utils.toStringValue(v.getTag());
				}

				// Highlights the tapped tab in bold with the app color, then resets every other
				// child of the same parent to light_black and normal weight; each child of that
				// parent is cast to TextView.
				TextView tabTitle = (TextView) v;
				tabTitle.setTextColor(getResources().getColor(
						R.color.app_color));
				tabTitle.getPaint().setFakeBoldText(true);
				LinearLayout parentBox = (LinearLayout) v.getParent();
				int count = parentBox.getChildCount();
				for (int i = 0; i < count; i++) {
					TextView nav = (TextView) parentBox.getChildAt(i);
					String tag_id = (String) nav.getTag();
					if (R.id.squareTab == v.getId()
							|| R.id.studyRoomTab == v.getId()) {
						if (nav.getId() != v.getId()) {
							nav.setTextColor(getResources().getColor(
									R.color.light_black));
							nav.getPaint().setFakeBoldText(false);
						}
					} else if (!filterByCat.equals(tag_id)) {
						nav.setTextColor(getResources().getColor(
								R.color.light_black));
						nav.getPaint().setFakeBoldText(false);
					}
				}

				// The lookup key is the filters plus the current time to the minute, so a stored
				// response can only match within that same minute; with filterType null the key
				// starts with the text null. If nothing is stored, the results are fetched again.
				final String date_dim = Utils.formatDate(new Date(),
						"yyyy-MM-dd HH:mm");
				SharedPreferences settings = getSharedPreferences(
						"group_tabs_results", 0);
				String resp = settings.getString(filterType + filterByCat
						+ keyword + date_dim, "");
				if (Utils.isNullOrEmpty(resp)) {
					loadTabResults();
				} else {
					fillListResults(resp, false);
				}
			} else if (R.id.commonSearchIconBox == v.getId()) {
				// The trimmed keyword stays in the field and is sent with every later request,
				// including tab reloads and paging, until another search replaces it.
				keyword = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keyword)) {
					searchInpView.requestFocus();
				} else {
					loadTabResults();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a new instance of this activity rather than reloading in place.
				Intent it = new Intent(context, SquareActivity.class);
				startActivity(it);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int i,
				long arg3) {
			// The row's tag is expected to hold the item id. A row without a tag, such as the
			// load-more footer, is ignored.
			if (view.getTag() == null) {
				return;
			}
			String item_id = view.getTag().toString();
			Bundle bundle = new Bundle();
			bundle.putString("item_id", item_id + "");
			Intent intent = new Intent(context, TweetActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square);

		getIntent();

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		commonSearchIconBoxView = (LinearLayout) findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);

		// 发布新内容
		postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);

		squareTabView = (TextView) findViewById(R.id.squareTab);
		squareTabView.setOnClickListener(activityListener);
		squareTabView.setTextColor(getResources().getColor(R.color.app_color));
		squareTabView.getPaint().setFakeBoldText(true);

		studyRoomTabView = (TextView) findViewById(R.id.studyRoomTab);
		studyRoomTabView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		browseAllView = (TextView) findViewById(R.id.browseAll);
		browseAllView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		listViewView.setSelector(R.drawable.transparent_bg);
		listViewView.setOnItemClickListener(itemClickListener);
		// The footer sits one position after the last post, which onScrollStateChanged relies on
		// to tell when the end of the list is reached.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);

		// respHandler must be assigned before PullThread starts below, since that thread sends its
		// message to it.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int what = msg.what;
					Bundle bundle = msg.getData();
					// On success the server total becomes itemCount, with 0 passed as the default,
					// and the list is rebuilt from the response; any other result shows the
					// connection message.
					if (what == LesConst.YES) {
						itemCount = Utils.toIntValue(bundle
								.getString(AppConst.RESULT_COUNT), 0);
						String resp = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resp)) {
							resultsEmptyBoxView.setVisibility(View.VISIBLE);
						}

						initAdapter(resp);

						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception while building the list shows the data-unloaded message in the
					// failure box.
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}

			}
		};

		new PullThread().start();

		catsRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						String resp = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resp)) {
							return;
						}

						// 移除除固定标签外的分类标签
						List<View> removeViews = new ArrayList<View>();
						int size = tabsInnerBoxView.getChildCount();
						for (int i = 0; i < size; i++) {
							if (tabsInnerBoxView.getChildAt(i) != null) {
								if (tabsInnerBoxView.getChildAt(i).getId() != R.id.subscribeTab
										&& tabsInnerBoxView.getChildAt(i)
												.getId() != R.id.recommendTab
										&& tabsInnerBoxView.getChildAt(i)
												.getId() != R.id.nearbyTab) {
									removeViews.add(tabsInnerBoxView
											.getChildAt(i));
								}
							}
						}
						if (removeViews.size() > 0) {
							for (int i = 0; i < removeViews.size(); i++) {
								tabsInnerBoxView.removeView(removeViews.get(i));
							}
						}

						JSONArray arr = new JSONArray(resp);
						JSONArray cats = new JSONArray();
						Utils.filterModeCats(arr, cats, null);
						if (cats.length() > 0) {
							for (int i = 0; i < cats.length(); i++) {
								try {
									JSONObject item = (JSONObject) cats.get(i);
									String name = Utils.toStringValue(
											item.getString("name"), null);
									String id = Utils.toStringValue(
											item.getLong("id"), null);
									if (name == null || id == null) {
										continue;
									}

									TextView tabView = (TextView) LayoutInflater
											.from(context).inflate(
													R.layout.home_tab_item,
													null);
									tabView.setText(name);
									tabView.setTag(id);
									tabView.setOnClickListener(activityListener);
									tabsInnerBoxView.addView(tabView);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		tabRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						// Tab and search reloads arrive here; readTabResults replaces the list and
						// stores the response.
						readTabResults(bundle);
					} else {
						Toast.makeText(
								context,
								getResources().getString(
										R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		moreItemsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading is cleared before the result is checked, so
					// a failed or empty page still lets the next idle scroll try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						String resp = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resp)) {
							listItems(resp);
							adapter.notifyDataSetChanged();
							// Keeps the reader near where they were: with visibleLastIndex 20 and
							// visibleItemCount 6 the first visible row was 15, and the selection
							// moves to 16.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2);
						}
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources()
									.getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		joinCircleHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						String item_id = bundle.getString("item_id");
						subscribeMap.put(item_id, item_id);
						popupConfirmWindow(getResources().getString(
								R.string.subscribe_posted_and_wait));
					} else {
						Toast.makeText(
								context,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Builds the search request from the shared filters and fetches one page starting at offset
	 * start, filling msg through MsgWrapper.wrap for the caller to send. It runs on a worker
	 * thread; exceptions are printed and msg is left as it was.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> request = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(filterType)) {
				request.put("filter_by", filterType);
			}
			// Written after filterType under the same key, so a non-empty filterByNearby wins:
			// filterType x with filterByNearby y sends filter_by=y.
			if (!Utils.isNullOrEmpty(filterByNearby)) {
				request.put("filter_by", filterByNearby);
			}
			if (!Utils.isNullOrEmpty(filterByCat)) {
				request.put("cat_id", filterByCat);
			}
			if (!Utils.isNullOrEmpty(keyword)) {
				request.put("keyword", keyword);
			}

			request.put(AppConst.CONTENT_TYPE, AppConst.SQUARE);
			request.put("mode", AppConst.APP_ID + "");

			// s is the offset and l the page size; loadMore passes the footer position, which
			// equals the number of loaded posts, as the offset.
			request.put("s", start + "");
			request.put("l", LesConst.DEFAULT_LIST_SIZE + "");

			RequestWS service = new RequestWS();
			String resp = service.request(context, request,
					LesConst.WEB_SERVICE_ROOT + "/tweets/search");
			
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pullCatsData(Message msg) {
		try {
			Map<String, String> request = new HashMap<String, String>();
			String region = Utils.readFile("quality.together.ini");
			if (!Utils.isNullOrEmpty(region)) {
				request.put("is_digital", region + "");
			}
			request.put("mode", AppConst.APP_ID + "");
			request.put("l", AppConst.TOP_100 + "");

			RequestWS service = new RequestWS();
			String resp = service.request(context, request,
					LesConst.WEB_SERVICE_ROOT + "/navcategories");
			
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets paging before fetching a fresh first page for the current filters, so paging that
	 * stopped on an earlier query can resume.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;
		new PullTabThread().start();
	}

	private void readTabResults(Bundle bundle) {
		// itemCount becomes the total for the new query, which loadMore checks before paging.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));

		String resp = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(resp, true);
	}

	/**
	 * Clears the current rows, then either builds a new adapter from resp or, when resp is null,
	 * shows the warning icon and the no-data message. With needSave the response is stored in
	 * preferences under a filter-and-minute key.
	 */
	private void fillListResults(String resp, boolean needSave) {
		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		if (resp != null) {
			listResults(resp);
		} else {
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}

		if (needSave) {
			// The key ends with the current minute, so entries saved in different minutes never
			// share a key.
			final String date_dim = Utils.formatDate(new Date(),
					"yyyy-MM-dd HH:mm");
			SharedPreferences settings = getSharedPreferences(
					"square_tabs_results", 0);
			settings.edit().putString(
					filterType + filterByCat + keyword + date_dim, resp)
					.commit();
		}
	}

	/**
	 * Fetches the first page at startup and hands it to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	class PullCatsThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Same fetch as PullThread, but delivered to tabRespHandler, which replaces the list and saves
	 * the response.
	 */
	class PullTabThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Replaces the adapter with one built from resp and scrolls back to the top.
	 */
	private void listResults(String resp) {

		initAdapter(resp);

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();

		listViewView.scrollTo(0, 0);
	}

	/**
	 * Parses resp as a JSON array and builds a new TweetListAdapter that uses activityListener for
	 * clicks inside rows; an empty array shows the empty box. On a parse error the exception
	 * message is toasted and the previous adapter is kept.
	 */
	private void initAdapter(String resp) {
		try {
			JSONArray records = new JSONArray(resp);

			if (records.length() == 0) {
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			} else {
				resultsEmptyBoxView.setVisibility(View.GONE);
			}
			adapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, records,
					activityListener);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends one page to the current adapter. A page shorter than LesConst.DEFAULT_LIST_SIZE
	 * marks the end: with a page size of 20, a page of 7 posts sets hasMore to false. Parse errors
	 * are ignored.
	 */
	private void listItems(String resp) {
		if (Utils.isNullOrEmpty(resp)) {
			return;
		}

		try {
			JSONArray arr = new JSONArray(resp);
			adapter.addViews(arr);
			if (arr.length() < LesConst.DEFAULT_LIST_SIZE) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Index of the lowest visible row: with firstVisibleItem 5 and 6 visible rows it is 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		// 加上底部加载更多视图
		int lastIndex = itemsLastIndex + 1;

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			if (!loading) {
				loadMore(lastIndex);
				loading = true;
			}
		}
	}

	/**
	 * Requests the next page at offset start unless start has reached itemCount or the last page
	 * was short. With itemCount 45 and 40 rows loaded, start 40 fetches; with 45 loaded nothing is
	 * fetched. The footer shows while the worker thread fetches, and the result goes to
	 * moreItemsHandler.
	 */
	public void loadMore(final int start) {
		if (start >= itemCount) {
			loading = false;
			return;
		}

		if (!hasMore) {
			loading = false;
			return;
		}

		loadMoreView.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreItemsHandler.sendMessage(msg);
			}
		}.start();
	}

	private void subscribeCircle(JSONObject item) {
		try {
			final String circleId = item.getString("id");
			new Thread() {
				@Override
				public void run() {
					Map<String, String> request = new HashMap<String, String>();
					request.put("item_id", circleId);
					RequestWS service = new RequestWS();
					String resp = service
							.request(context, request,
									LesConst.WEB_SERVICE_ROOT
											+ "/profile/circle/subscribecircle");

					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					joinCircleHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
