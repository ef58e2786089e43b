/*
 * Shows the signed-in user's notices as a paged list that loads more rows when the user scrolls to
 * the bottom. onCreate binds the views, adds a loading footer, defines two handlers and starts
 * PullThread for the first page. pullData calls the notices web service with the saved last-login
 * time and a start offset, and wraps the reply into a Message. respHandler passes the first page
 * to readResults, which builds the adapter. Scrolling onto the footer calls loadMore, which
 * fetches on a new thread, and moreResultsHandler appends those rows. resultCount, hasMore,
 * loading and the scroll indices tie these steps together.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.SysMsgListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.order.OrderToActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNoticesActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;

	private ImageView backBtnView, refreshBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout resultListBoxView;
	private View loadMoreView;
	private SysMsgListAdapter adapter;
	private Handler respHandler, moreResultsHandler;
	/**
	 * Written by onScroll and read both when deciding to load more and when restoring the scroll
	 * position after rows are appended.
	 */
	private int visibleLastIndex, visibleItemCount;
	/**
	 * resultCount is the total reported with the first page; loadMore never asks for an offset at
	 * or beyond it.
	 */
	private int resultCount = 0, itemCount = 0;
	/**
	 * hasMore turns false once a later page comes back short; loading keeps a second request from
	 * starting while one is still in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	/**
	 * The last-login value that page 0 used, kept so later pages send the same filter, even after
	 * page 0 has saved the new time.
	 */
	private String firstPageLastLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_sys_msgs);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		// When signed out, the user is sent to login with a tip, and the method returns before the
		// other views are bound or any pull starts.
		if (!AppConst.userState.isLoggedIn()) {
			Bundle data = new Bundle();
			data.putString("tip", "请先登录你的帐户");
			Intent intent = new Intent(MyNoticesActivity.this, LoginActivity.class);
			intent.putExtras(data);
			startActivity(intent);
			dataLoadingBoxView.setVisibility(View.GONE);
			return;
		}

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();

		// The footer row sits after the last data row, so its list position equals the adapter's
		// item count; onScrollStateChanged relies on this.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		// Failure replies are checked in a fixed order: a login demand first, then a 404 text,
		// then a 500 text, each ending the handler.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int what = msg.what;
					Bundle data = msg.getData();
					if (what == LesConst.YES) {
						readResults(data);
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle data2 = new Bundle();
							data2.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyNoticesActivity.this, LoginActivity.class);
							intent.putExtras(data2);
							startActivity(intent);
							return;
						}

						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyNoticesActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}

						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyNoticesActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}

						// Reached only when the failure carries none of the three known fields, so
						// it is shown as a connection problem.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// Cleared first, so the next scroll can trigger another page even if this
					// reply failed.
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int what = msg.what;
					Bundle data = msg.getData();
					if (what == LesConst.YES) {
						String resultsStr = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultsStr)) {
							listMoreItems(resultsStr);
							adapter.notifyDataSetChanged();
							// The list jumps back near where the user was. With rows 5 to 14
							// visible, visibleLastIndex is 14 and visibleItemCount is 10, so
							// selection goes to 14 - 10 + 2 = 6.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(MyNoticesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyNoticesActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		new PullThread().start();
	}

	/**
	 * Runs on a worker thread and fills msg in place. Any exception is only printed, so msg then
	 * reaches the handler as it stood when the failure occurred.
	 */
	private void pullData(Message msg, int page) {
		try {
			String app = "together.ini";
			String lastLoginFile = "last_login." + app;
			// The previous timestamp is read for the first page and reused by later pages; the
			// current time is saved only after the first page has loaded.
			String lastLogin = page == 0 ? Utils.readFile(lastLoginFile) : firstPageLastLogin;
			if (page == 0) {
				firstPageLastLogin = lastLogin;
			}
			String currentTime = Utils.getCurrentTime();

			Map<String, String> params = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(lastLogin)) {
				params.put("last_login", lastLogin);
			}
			// "s" gets the start offset: 0 for the first page, and the current item count for
			// later pages.
			params.put("s", "" + page);
			params.put("l", "" + pageSize);

			String responseStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/mynotices");
			MsgWrapper.wrap(responseStr, msg);
			if (page == 0 && LesConst.YES == msg.what) {
				Utils.saveFile(lastLoginFile, currentTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the first page off the UI thread and hands the result to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.viewOrderItem == view.getId()) {
				try {
					// The clicked view's tag is read as a JSONObject. An entry type other than
					// order or the community type opens nothing.
					JSONObject objData = (JSONObject) view.getTag();

					String entryType = "";
					if (objData.has("entry_type")) {
						entryType = objData.getString("entry_type");
					}

					String entryId = "";
					if (objData.has("entry_id")) {
						entryId = objData.getString("entry_id");
					}

					if ("order".equalsIgnoreCase(entryType)) {
						Bundle infoBundle = new Bundle();
						infoBundle.putString("order_id", entryId);
						Intent intent = new Intent(MyNoticesActivity.this, OrderToActivity.class);
						intent.putExtras(infoBundle);
						startActivity(intent);
					} else if (AppConst.INTERACTION_COMMUNITY.equalsIgnoreCase(entryType)) {
						Bundle infoBundle = new Bundle();
						infoBundle.putString("item_id", entryId);
						Intent intent = new Intent(context, TweetActivity.class);
						intent.putExtras(infoBundle);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.refreshBtn == view.getId()) {
				reloadCurrentPage();
			}
		}
	};

	/**
	 * Refreshes by starting a new instance of this activity rather than refetching in place.
	 */
	private void reloadCurrentPage() {
		Intent intent = new Intent(context, MyNoticesActivity.class);
		startActivity(intent);
	}

	private void readResults(Bundle data) {
		String resultCountStr = data.getString(AppConst.RESULT_COUNT);
		resultCount = Utils.toIntValue(resultCountStr);

		// Items are cleared before the first page is read, so a refresh never shows stale rows
		// beside the new ones.
		if (adapter != null) {
			adapter.setItemArr(new JSONArray());
		}
		String resultsStr = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultsStr)) {
			loadFailedBoxView.setVisibility(View.GONE);
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(resultsStr);
		}
		// The footer is hidden when there is no adapter or every result is already shown, for
		// example 8 rows against a total of 8.
		if (adapter == null || adapter.getCount() >= resultCount) {
			loadMoreView.setVisibility(View.GONE);
		}
	}

	private void listResults(String responseStr) {
		initAdapter(responseStr);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	/**
	 * Any parse error is swallowed, leaving the previous adapter as it was. A null or empty array
	 * still gets an adapter, with the empty-result box shown.
	 */
	private void initAdapter(String responseStr) {
		try {
			JSONArray itemArr = null;
			if (responseStr != null) {
				itemArr = new JSONArray(responseStr);
			}
			if (itemArr == null || itemArr.length() == 0) {
				loadFailedBoxView.setVisibility(View.GONE);
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			}
			adapter = new SysMsgListAdapter(context, R.layout.sys_msg_item, itemArr, activityListener);
		} catch (Exception e) {
		}
	}

	private void listMoreItems(String responseStr) {
		try {
			JSONArray moreArr = new JSONArray(responseStr);
			JSONArray itemArr = adapter.getItemArr();
			// New rows are appended to the adapter's own array, so existing rows and their
			// positions stay unchanged.
			for (int i = 0; i < moreArr.length(); i++) {
				itemArr.put(moreArr.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();

			// 如果查询到的结果小于每页的记录数，说明没有更多结果供查询了
			if (moreArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 10 rows, lastIndex is 10, which is the footer's position; a request starts only
		// when the list comes to rest with the footer as its last visible row.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// For example, with 20 results and 20 rows already shown, start is 20, so no request is
		// made.
		if (start >= resultCount || !hasMore) {
			loading = false;
			return;
		}

		loadMoreView.setVisibility(View.VISIBLE);

		// Each further page runs on its own thread and replies through moreResultsHandler.
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}
}
