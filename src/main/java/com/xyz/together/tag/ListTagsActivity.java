/*
 * Shows the list returned by the profile/myvaluestuff service and fetches further pages as the
 * user scrolls to the end of it. Each network call runs on a background thread, which wraps the
 * response into a Message with MsgWrapper and posts it to one of three handlers that then update
 * the views: respHandler for the first page, moreResultsHandler for later pages and removeHandler
 * for deletions. The scroll callbacks and the handlers share adapter, itemCount, hasMore and
 * loading. The first page must have installed the adapter before a scroll can request more rows.
 */
package com.xyz.together.tag;

import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ValueStuffAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTagsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {

	
	/**
	 * Holds this activity so that the anonymous listeners, handlers and threads can pass it
	 * wherever a Context is needed.
	 */
	private final Context context = this;
	
	private ListView listViewView;
	private ImageView refreshBtnView;
	private TextView postBtnView;
	
	private RelativeLayout backBtnBoxView;
	private LinearLayout resultListBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;


	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler removeHandler;
	
	/**
	 * Number of rows in the adapter, refreshed after each page is applied; loadMore only fetches
	 * when the requested offset is no greater than this.
	 */
	private int itemCount = 0;
	/**
	 * Set once a page fetch starts and cleared by moreResultsHandler, so that repeated idle scroll
	 * events at the footer do not start overlapping fetches.
	 */
	private boolean loading = false;// whether data is loading
	/**
	 * Cleared for good once a page comes back shorter than pageSize; after that, loadMore stops
	 * fetching.
	 */
	private boolean hasMore = true;
	ValueStuffAdapter adapter = null;
	private View loadMoreView;
	private int visibleLastIndex = 0;//最后的可视条目的索引
	private int visibleItemCount;// 当前窗口可见条目数
	
	public Dialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_value_stuff_list);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		postBtnView = (TextView) findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		
		listViewView = getListView();
		
		/*
		 * 加载中
		 */
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		View imageView = loadMoreView
				.findViewById(R.id.loadingImg);
		imageView.startAnimation(animation);

		/*
		 * 将加载中加入到ListView的最后，必须在setAdapter之前
		 */
		listViewView.addFooterView(loadMoreView);
		
		listViewView.setOnScrollListener(this);//滚动监听
		
		// Handles the first page. On success the list is rebuilt. On failure the checks run in
		// order (login tip opens the login popup, then a 404 text or a 500 text is shown as a
		// toast), and anything else shows the connection message in the failure box. An exception
		// while handling shows the data-unloaded message in that box instead.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();
					
					if (msg.what == LesConst.YES) {
						parseResult(bundle);
					} else {
						String loggedInTip = bundle
								.getString(LesConst.LOGGED_IN);
						
						if (!Utils.isNullOrEmpty(loggedInTip)) {
							popupLoginWindow(null);
							return;
						}

						String responseText404 = bundle
								.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(responseText404)) {
							Toast.makeText(context, responseText404,
									Toast.LENGTH_SHORT).show();
							return;
						}

						String responseText500 = bundle
								.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(responseText500)) {
							Toast.makeText(context, responseText500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
        
        /**
         * 下拉更多数据
         */
        moreResultsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading is cleared before the result is examined,
					// so a failed or rejected page still lets a later scroll try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int what = msg.what;
					Bundle bundle = msg.getData();

					if (what == LesConst.YES) {
						readMoreResults(bundle);

					} else {
						String loggedInTip = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTip)) {
							popupLoginWindow(null);
							return;
						}
						String responseText500 = bundle
								.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(responseText500)) {
							Toast.makeText(context, responseText500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(
								context,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
        };
		
		// The first page is requested only when logged in; otherwise no adapter is ever set and
		// the list stays empty.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
		}
		
		// Handles the result of removeItem. On success the row with the returned item_id is
		// dropped locally. When not logged in, it opens LoginActivity directly with a tip extra,
		// instead of using the popup that the other handlers call.
		removeHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					if (what == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.REMOVED),
								 Toast.LENGTH_SHORT).show();
						String data_id = bundle.getString("item_id");
						//移除
						updateRemoveData(data_id);
					} else {
						String loggedInTip = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTip)) {
							Bundle b = new Bundle();
							b.putString("tip", getString(R.string.not_login_tip));
							Intent i = new Intent(context, LoginActivity.class);
							i.putExtras(b);
							startActivity(i);
							return;
						}
						String responseText404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(responseText404)) {
							Toast.makeText(context, responseText404, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String responseText500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(responseText500)) {
							Toast.makeText(context, responseText500, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								 Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}
	
	/**
	 * Sends s as the row offset to fetch from, using 0 for the first page and the footer position
	 * for later pages. MsgWrapper fills msg from the response text. If the request or the wrap
	 * throws, the caller still sends msg in whatever state it was left.
	 */
	private void pullData(Message msg, int s) {
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("s", "" + s);
			RequestWS request = new RequestWS();
			String ret = request.request(context, parameters, LesConst.WEB_SERVICE_ROOT + "/profile/myvaluestuff");
			MsgWrapper.wrap(ret, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the first page off the main thread and hands the wrapped result to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取到结果列表在主页面渲染
	 * 
	 * @param bundle
	 */
	private void parseResult(Bundle bundle) {
		// A null or empty list string leaves the current list and failure box unchanged, and a
		// JSON parse error is swallowed the same way.
		JSONArray itemArr = null;

		String listString = bundle.getString(AppConst.RESULT_LIST);

		if (!Utils.isNullOrEmpty(listString)) {
			try {
				itemArr = new JSONArray(listString);
				// An empty array still falls through to create an adapter, so later scroll
				// callbacks have one to read. Only the failure box switches to the empty-data
				// message.
				if (itemArr.length() > 0) {
					loadFailedBoxView.setVisibility(View.GONE);
				} else {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_EMPTY));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
				// Replaces any previous adapter outright, so itemCount restarts from this page's
				// size and the view scrolls back to the top.
				adapter = new ValueStuffAdapter(context, R.layout.value_stuff_item, 
						itemArr, activityListener);
				setListAdapter(adapter);
				itemCount = adapter.getCount();
				adapter.notifyDataSetChanged();
				listViewView.scrollTo(0, 0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 拖动屏幕查看更多数据--下拉刷新数据
	 * 
	 * @param bundle
	 */
	private void readMoreResults(Bundle bundle) {
		String listString = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(listString)) {
			listMoreItems(listString);
			adapter.notifyDataSetChanged();
			// Selects one row below the first visible row. For example, with the first visible row
			// at 5 and 8 rows visible, visibleLastIndex is 12, and 12 - 8 + 1 + 1 selects row 6.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 1 + 1);
		}
	}
	
	/**
	 * 列表显示更多数据--分页
	 * 
	 * @param listString
	 */
	private void listMoreItems(String listString) {
		try {
			JSONArray itemArr = new JSONArray(listString);
			adapter.appendViews(itemArr);
			itemCount = adapter.getCount();
			adapter.notifyDataSetChanged();

			// A page shorter than pageSize means the server has no more rows. For example, with a
			// pageSize of 10, a reply of 4 rows ends paging.
			if (itemArr.length() < pageSize) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 移除
	 * 
	 * @param id
	 */
	private void removeItem(final String id) {
		// Posts the item_id to profile/removevaluestuff on a new thread and passes the wrapped
		// reply to removeHandler. If the request throws, no message is sent and the list stays as
		// it is.
		new Thread() {
			public void run() {
				try {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("item_id", "" + id);
					RequestWS request = new RequestWS();
					String responseText = request.request(context, parameters,
							LesConst.WEB_SERVICE_ROOT + "/profile/removevaluestuff");
					Message msg = new Message();
					MsgWrapper.wrap(responseText, msg);
					removeHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * 移除
	 * 
	 * @param data_id
	 */
	private void updateRemoveData(String data_id) {
		try {
			// Rebuilds the adapter's array without every row whose id equals data_id, so
			// duplicates are removed too. If any row lacks an id, getString throws and the adapter
			// keeps its old array.
			JSONArray newArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				String item_id = item.getString("id");
				if (!item_id.equals(data_id)) {
					newArr.put(item);
				}
			}
			adapter.setItemArr(newArr);

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared click handler for the header buttons and for the like and favourite buttons inside
	 * rows, which carry their JSON item as the view tag.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (R.id.backBtnBox == arg0.getId()) {
				back();
			} else if (R.id.postBtn == arg0.getId()) {
				Intent i = new Intent(context, AddTagListActivity.class);
				startActivity(i);
			} else if (R.id.likeBtn == arg0.getId()) {
				try {
					JSONObject item = (JSONObject)arg0.getTag();
					item.getString("id");
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.favBtn == arg0.getId()) {
				try {
					JSONObject item = (JSONObject)arg0.getTag();
					item.getString("id");
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.refreshBtn == arg0.getId()) {
				// Opens a fresh copy of this activity, which fetches again in its own onCreate;
				// this instance is not finished here.
				Intent i = new Intent(context, ListTagsActivity.class);
				startActivity(i);//restart Activity
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Records where the visible window ends, for the next idle check.
		this.visibleItemCount = visibleItemCount;
		//在停止滚动之前的最后一个可见条目的索引
		this.visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits one past the last data row. With 10 rows, those rows are 0-9 and the
		// footer is 10, so going idle with row 10 as the last visible one calls loadMore(10).
		int itemsLastIndex = adapter.getCount() - 1;// 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;// 加上底部的loadMoreView项

		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				&& (this.visibleLastIndex == lastIndex) && (!loading)) {
			loadMore(lastIndex);
			loading = true;
		}
	}
	
	public void loadMore(int start) {

		// The start offset must not exceed itemCount, the number of rows loaded so far, for a
		// fetch to happen.
		if ((start <= itemCount) && (hasMore)) {
			loadMoreView.setVisibility(View.VISIBLE);
			// The fetch runs on a new thread that uses start as the s offset and reports to
			// moreResultsHandler, which hides the footer again.
			new Thread() {
				@Override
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

}
