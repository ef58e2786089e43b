/*
 * Shows a paged list of notices fetched from the web service's "/notices" endpoint. When no user
 * is logged in, onCreate opens the login screen instead. Otherwise a background thread fetches the
 * first page and posts it to respHandler on the UI thread, which fills the adapter or shows an
 * error or empty state. When scrolling stops with the footer row visible, loadMore fetches the
 * next offset on another thread, and moreResultsHandler appends those rows. Shared state (loading,
 * hasMore, visibleLastIndex, firstPageLastLogin) links the scroll callbacks, the worker threads
 * and the handlers.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.SysMsgListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.TabInteractionsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class NoticeCenterActivity extends ListActivityBase implements OnScrollListener {
	private final Context context = this;
	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultListBoxView;
	private LinearLayout noResultsFoundBoxView;

	/**
	 * Total count reported by the first page; loadMore makes no request for an offset at or beyond
	 * it.
	 */
	private int resultCount = 0;
	private SysMsgListAdapter adapter;
	private int visibleItemCount;
	private View loadMoreView;
	private int itemCount = 0;
	/**
	 * Cleared once a page comes back with fewer than LesConst.TOP_10 items, which stops further
	 * paging.
	 */
	private boolean hasMore = true;
	/**
	 * Set when scrolling triggers a load and cleared by moreResultsHandler, so a second idle
	 * scroll does not start an overlapping fetch.
	 */
	private boolean loading = false;
	/**
	 * Adapter position of the last visible row, footer included, as computed in onScroll.
	 */
	private int visibleLastIndex = 0;
	private Handler moreResultsHandler;

	private Handler respHandler;
	/**
	 * The stored access time sent with the first page, reused for later pages so every page of one
	 * session uses the same baseline.
	 */
	private String firstPageLastLogin;

	private OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				reloadCurrentPage();
			}
		}
	};

	/**
	 * Runs the first-page request off the UI thread, then hands the filled Message to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_center);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		boolean isLoggedIn = AppConst.userState.isLoggedIn();
		if (!isLoggedIn) {
			Bundle bundle = new Bundle();
			bundle.putString("tip", "请先登录你的帐户");
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
			dataLoadingBoxView.setVisibility(View.GONE);
			// On this path the list, footer and handlers are never set up and no fetch is started.
			return;
		}

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = super.getListView();

		LayoutInflater inflater = this.getLayoutInflater();
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);
		// The footer is added before setListAdapter is first called in listResults, so it sits
		// after all adapter rows.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int ret = msg.what;
					Bundle data = msg.getData();
					// Outcome order: success fills the list; a non-empty LOGGED_IN value redirects
					// to login; then 404 and 500 texts are toasted; anything else shows the
					// connection-unavailable box.
					if (LesConst.YES == ret) {
						readResults(data);
						return;
					} else if (!Utils.isNullOrEmpty(data
							.getString(LesConst.LOGGED_IN))) {
						Bundle bundle = new Bundle();
						bundle.putString("tip", "请先登录你的帐户");
						Intent intent = new Intent(NoticeCenterActivity.this,
								LoginActivity.class);
						intent.putExtras(bundle);
						NoticeCenterActivity.this.startActivity(intent);
						return;
					}

					String errStr = data.getString(LesConst.ERROR_404);
					if (!Utils.isNullOrEmpty(errStr)) {
						Toast.makeText(NoticeCenterActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
						return;
					}

					errStr = data.getString(LesConst.ERROR_500);
					if (!Utils.isNullOrEmpty(errStr)) {
						Toast.makeText(NoticeCenterActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
						return;
					}

					loadFailedTextView.setText(getResources().getString(
							R.string.CONN_NOT_AVAILABLE));
					loadFailedBoxView.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					// Any exception while handling the response, such as a null adapter, shows the
					// data-unloaded box instead.
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int ret = msg.what;
					Bundle data = msg.getData();
					if (LesConst.YES == ret) {
						String resultsStr = data
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultsStr)) {
							listMoreItems(resultsStr);
							adapter.notifyDataSetChanged();
							// Position is the old first visible row plus one: with
							// visibleLastIndex 10 and visibleItemCount 6, the first visible row
							// was 5 and selection becomes 6.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2);
						}
						return;
					}

					Toast.makeText(
							NoticeCenterActivity.this,
							getResources()
									.getString(R.string.CONN_NOT_AVAILABLE),
							Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					Toast.makeText(NoticeCenterActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		new PullThread().start();
	}

	private void pullData(Message msg, int start) {
		try {
			// Send the previously stored access time and record the current one
			String lastLogin = start == 0 ? Utils.readFile("last_login.together.ini") : firstPageLastLogin;
			if (start == 0)
				firstPageLastLogin = lastLogin;
			String currentTime = Utils.getCurrentTime();

			Map<String, String> params = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(lastLogin))
				params.put("last_login", lastLogin);
			// "s" is the row offset and "l" the page size inherited from the base class.
			params.put("s", start + "");
			params.put("l", pageSize + "");

			MsgWrapper.wrap(new RequestWS().request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/notices"), msg);
			// The new time is saved only after a successful first page, so a failed load sends the
			// old time again next time.
			if (start == 0 && LesConst.YES == msg.what)
				Utils.saveFile("last_login.together.ini", currentTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reloadCurrentPage() {
		// Opens TabInteractionsActivity rather than refetching on this screen.
		this.startActivity(new Intent(this, TabInteractionsActivity.class));
	}

	private void readResults(Bundle data) {
		resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));

		// Empties any existing adapter's items before the new result is applied.
		if (adapter != null)
			adapter.setItemArr(new JSONArray());

		String resultsStr = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultsStr)) {
			loadFailedBoxView.setVisibility(View.GONE);
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
			return;
		}
		listResults(resultsStr);
	}

	private void listResults(String resultsStr) {
		initAdapter(resultsStr);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	private void initAdapter(String resultsStr) {
		try {
			JSONArray itemArr = null;
			if (resultsStr != null)
				itemArr = new JSONArray(resultsStr);
			// A null or empty array shows the no-results box, but an adapter is still built around
			// that array.
			if (itemArr == null || itemArr.length() == 0) {
				loadFailedBoxView.setVisibility(View.GONE);
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			}
			// If parsing throws, the exception is swallowed and adapter keeps its previous value.
			adapter = new SysMsgListAdapter(context,
					R.layout.sys_msg_item, itemArr, activityListener);
		} catch (Exception e) {
		}
	}

	private void listMoreItems(String resultsStr) {
		try {
			JSONArray itemArr = new JSONArray(resultsStr);
			// Each new object is put onto the array returned by adapter.getItemArr(), after the
			// rows already listed.
			JSONArray moreItemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++)
				moreItemArr.put(itemArr.getJSONObject(i));
			adapter.notifyDataSetChanged();
			if (itemArr.length() < LesConst.TOP_10)
				hasMore = false;
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, first row 4 with 7 visible gives last index 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		// Equals adapter.getCount(), which is the footer's position: with 20 items the rows are 0
		// to 19 and the footer is 20, so a load starts at offset 20.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// Requests are only made when the start offset is below the result count and the last
		// page was full.
		if (start >= resultCount || !hasMore) {
			loading = false;
			return;
		}

		// Shows the footer spinner; moreResultsHandler hides it again whatever the outcome.
		loadMoreView.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}
}
