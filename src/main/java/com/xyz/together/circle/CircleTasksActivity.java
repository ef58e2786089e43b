/*
 * Shows a paged list of items belonging to one circle, with search, refresh, like toggles and
 * links to item and user pages. onCreate reads the circle id, keyword and sort from the intent,
 * wires the views, then starts PullThread, which calls pullData with offset 0 off the main thread
 * and passes the filled Message to respHandler to build the adapter or show a failure or empty
 * box. Once an adapter exists, stopping the scroll with the footer row visible calls loadMore,
 * which fetches from the current row count on a new thread; moreItemsHandler then appends the rows
 * through listItems. The handlers and scroll callbacks share adapter, loading, hasMore and the
 * visible-index fields, and every click goes through activityListener.
 */
package com.xyz.together.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CircleTasksActivity extends ListActivityBase implements OnScrollListener {
	/**
	 * Alias for the activity, used inside the anonymous listeners, handlers and threads.
	 */
	private final Context context = this;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private ImageView itemOptView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultsEmptyBoxView;
	private ListView listViewView;
	private TextView pageTitleView;
	private ImageView backBtnView;
	private ProductListRowAdapter adapter;
	private Handler respHandler;

	protected TransparentDialog moreOptsDialogView;
	private View loadMoreView;
	private Handler moreItemsHandler;

	/**
	 * Read from the intent in onCreate; sent with every data request and passed on to the search,
	 * reload and item pages.
	 */
	private String circleId = null;
	private String keyword = null;
	private String sort = null;
	private String circleIcon = null;
	/**
	 * Stays 0 in the code shown, in which case loadMore does not bound the offset by it.
	 */
	private int circleItemCount = 0;
	private long hostId = 0;
	private String itemId;

	/**
	 * Written by onScroll; onScrollStateChanged compares it with the footer position, and
	 * moreItemsHandler uses it to restore the scroll position.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	public String subject = "加入群聊";
	int profileJoined = 0;

	/**
	 * Cleared by listItems once a page comes back shorter than LesConst.TOP_20, which stops
	 * further loadMore requests.
	 */
	private boolean hasMore = true;
	/**
	 * Set while a page request is in flight so that repeated idle scroll events do not start
	 * overlapping loads.
	 */
	private boolean loading = false;

	protected void hideMoreOptsDialog() {
		// Does nothing when no dialog has been created.
		if (moreOptsDialogView != null) {
			moreOptsDialogView.cancel();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_circle_tasks);

		// Any missing extra leaves the field null, so the first request can be made without a
		// keyword or sort.
		Intent intent = getIntent();
		if (intent != null) {
			circleId = Utils.toStringValue(intent.getStringExtra("circle_id"),
					null);
			keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
			sort = Utils.toStringValue(intent.getStringExtra("sort"), null);
			itemId = intent.getStringExtra("item_id");
		}

		// ***back
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);

		// ***refine
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		if (keyword != null) {
			searchInpView.setText(keyword);
		}
		itemOptView = (ImageView) findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();

		// more items window
		loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more,
				null);
		// The footer is added before any adapter is set, since older Android versions reject
		// addFooterView after setAdapter.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		// ***main
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden first, so every outcome below, including an
					// exception, ends with it gone.
					dataLoadingBoxView.setVisibility(View.GONE);

					int msgWhat = msg.what;
					Bundle bundle = msg.getData();
					if (msgWhat == LesConst.YES) {
						// A bundle without an "item" entry is treated as data that did not load,
						// apart from an empty result list.
						if (bundle.getString("item") == null) {
							loadFailedTextView.setText(getResources()
									.getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						} else {
							String resultList = bundle
									.getString(AppConst.RESULT_LIST);
							// An empty first page shows the empty box and leaves adapter null,
							// which also keeps paging switched off.
							if (Utils.isNullOrEmpty(resultList)) {
								resultsEmptyBoxView.setVisibility(View.VISIBLE);
								return;
							}
							initAdapter(resultList);

							setListAdapter(adapter);

							adapter.notifyDataSetChanged();
						}
					} else {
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
		// The thread starts only after respHandler is assigned, because its run method sends to
		// that field.
		PullThread pullThread = new PullThread();
		pullThread.start();

		moreItemsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading cleared before anything else, so a failed
					// or empty page still lets a later scroll retry.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int msgWhat = msg.what;

					Bundle bundle = msg.getData();

					if (msgWhat == LesConst.YES) {
						String resultList = bundle
								.getString(AppConst.RESULT_LIST);

						if (Utils.isNullOrEmpty(resultList)) {
							Toast.makeText(
									context,
									getResources().getString(
											R.string.NO_MORE),
									Toast.LENGTH_SHORT).show();
							return;
						}

						listItems(resultList);
						adapter.notifyDataSetChanged();
						// Scrolls back near the rows seen before the append; for example, with
						// visibleLastIndex 20 and visibleItemCount 8 it selects row 14.
						listViewView.setSelection(visibleLastIndex
								- visibleItemCount + 2);
					}

				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Blocks on the network, so it is only called from PullThread or the loadMore thread; s is the
	 * row offset to start from, 0 for the first page. On any exception the trace is printed and
	 * the message is sent unwrapped.
	 */
	private void pullData(Message message, int s) {
		try {
			// *** requester
			RequestWS ws = new RequestWS();

			// *** URL
			String relativeURL = LesConst.WEB_SERVICE_ROOT + "/circle/item";

			// *** params;
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", circleId);
			params.put("s", s + "");

			MsgWrapper.wrap(ws.request(context, params, relativeURL), message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter over the parsed array; if parsing fails, adapter keeps its previous
	 * value, possibly null.
	 */
	private void initAdapter(String respStr) {
		if (Utils.isNullOrEmpty(respStr))
			return;
		try {
			JSONArray items = new JSONArray(respStr);
			if (items.length() == 0) {
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			} else {
				resultsEmptyBoxView.setVisibility(View.GONE);
			}

			adapter = new ProductListRowAdapter(context, R.layout.product_item_row,
					items, commonActivityListener);
		} catch (Exception e) {
		}

	}

	/**
	 * Appends the new rows to the adapter's existing array and stores it back, so the caller only
	 * has to notify the adapter.
	 */
	private void listItems(String respStr) {
		if (Utils.isNullOrEmpty(respStr))
			return;
		try {
			JSONArray itemsAdd = new JSONArray(respStr);
			JSONArray items = adapter.getItemArr();
			if (items == null) {
				items = new JSONArray();
			}
			for (int i = 0; i < itemsAdd.length(); i++) {
				items.put(itemsAdd.get(i));
			}
			adapter.setItemArr(items);

			// For example, a page of fewer than TOP_20 rows is taken as the last one, and hasMore
			// becomes false.
			if (itemsAdd.length() < LesConst.TOP_20) {
				hasMore = false;
				return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts the screen with only the circle id and item id, so a keyword or sort in use is
	 * dropped, and finishes this instance.
	 */
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("circle_id", circleId);
		if (!Utils.isNullOrEmpty(itemId)) {
			bundle.putString("item_id", itemId);
		}

		Intent intent = new Intent(context, CircleTasksActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Dispatches on the clicked view's id; the row views get this listener's counterpart through
	 * the adapter.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.productItem == v.getId()
					|| R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				String proId = null;
				try {
					Object tag = v.getTag();
					// In two-column rows the tag is a holder and the item id sits on the clicked
					// column's own view; otherwise the tag is the id string itself.
					if (tag instanceof ColsProductItemListHolder) {
						if (R.id.colItem0 == v.getId()) {
							proId = (String) ((ColsProductItemListHolder) tag).colItem0View
									.getTag();
						} else if (R.id.colItem1 == v.getId()) {
							proId = (String) ((ColsProductItemListHolder) tag).colItem1View
									.getTag();
						}
					} else {
						proId = (String) tag;
					}

					if (proId == null)
						return;

					Bundle bundle = new Bundle();
					bundle.putString("pro_id", proId);
					// The circle id goes to the item page under the key private_circle.
					bundle.putString("private_circle", circleId);

					Intent intent = new Intent(context, ProductActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
				}
			} else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				// Avatar and name views carry the user id as their tag.
				String uId = v.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", uId);

				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId()
					|| R.id.favsIcon1 == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				String tagId = v.getTag().toString();
				// The tag encodes the liked state as a prefix on the item id: "on42" gives proId
				// "42", lowers the count, and becomes "off42"; "off42" does the opposite.
				String proId = tagId.replace("on", "").replace("off", "");

				// The count view has a different id in single and two-column rows, so the three
				// ids are tried in turn within the icon's parent.
				TextView favsCount = (TextView) ((LinearLayout) v.getParent())
						.findViewById(R.id.favsCount);
				if (favsCount == null) {
					favsCount = (TextView) ((LinearLayout) v.getParent())
							.findViewById(R.id.favsCount0);
				}
				if (favsCount == null) {
					favsCount = (TextView) ((LinearLayout) v.getParent())
							.findViewById(R.id.favsCount1);
				}
				int cnt = Utils.toIntValue(favsCount.getText());

				if (tagId.startsWith("on")) {
					cnt--;
					favsCount.setText("" + cnt);

					ImageView superSubscribeIcon = (ImageView) v;
					superSubscribeIcon.setImageResource(R.drawable.ilike_off);
					superSubscribeIcon.setTag("off" + proId);
					favsCount.setTextColor(context.getResources().getColor(
							R.color.middle_grey));
				} else {
					cnt++;
					favsCount.setText("" + cnt);

					ImageView superSubscribeIcon = (ImageView) v;
					superSubscribeIcon.setImageResource(R.drawable.ilike_on);
					superSubscribeIcon.setTag("on" + proId);
					favsCount.setTextColor(context.getResources().getColor(
							R.color.red_letter));
				}

				// The icon, tag and count are changed before favPro is called with the bare item
				// id.
				favPro(proId);
			} else if (R.id.searchBtnBox == v.getId()) {
				// Opens a new instance for the search on top of this one, keeping the sort; an
				// empty keyword does nothing.
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", circleId);
				keyword = searchInpView.getText().toString();
				if (Utils.isNullOrEmpty(keyword))
					return;

				bundle.putString("key", keyword);

				if (!Utils.isNullOrEmpty(sort)) {
					bundle.putString("sort", sort);
				}

				Intent intent = new Intent(context, CircleTasksActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	// about more items on scrolling listview
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Keeps the last scroll geometry for onScrollStateChanged and moreItemsHandler.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Before the first page arrives, or after it failed or was empty, there is no adapter and
		// nothing to page.
		if (adapter == null) {
			return;
		}
		// The footer sits right after the data rows, so lastIndex is its position: with 20 rows it
		// is 20, and seeing row 20 while idle calls loadMore(20).
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// The row count offered must stay below circleItemCount, when that is known, and below the
		// end reported by listItems. Otherwise the footer stays hidden and no request is made.
		if ((circleItemCount == 0 || start < circleItemCount) && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			// Each load runs on its own thread; start becomes the offset sent to the server, and
			// the reply goes to moreItemsHandler.
			Thread thread = new Thread() {
				public void run() {
					Message message = new Message();

					pullData(message, start);

					moreItemsHandler.sendMessage(message);
				}
			};
			thread.start();
		} else {
			loading = false;
			return;
		}
	}

	/**
	 * Fetches the first page from offset 0 and hands the result to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message message = new Message();

			pullData(message, 0);

			respHandler.sendMessage(message);
		}
	}
}
