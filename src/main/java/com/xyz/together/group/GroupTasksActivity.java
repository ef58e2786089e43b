/*
 * Shows the products of one circle as a paged list. onCreate reads the circle id, an optional
 * search keyword and a sort from the launching Intent, wires up the views, and starts PullThread.
 * PullThread calls pullData with offset 0 on a background thread and hands the reply to
 * respHandler, which builds the adapter. Scrolling to the footer calls loadMore, whose thread
 * fetches the next offset and hands it to moreItemsHandler, which appends rows through listItems.
 * The loading and hasMore flags, shared between the scroll callbacks and the handlers, keep page
 * fetches to one at a time and stop them after a short page.
 */
package com.xyz.together.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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

public class GroupTasksActivity extends ListActivityBase implements
		OnScrollListener {
	/**
	 * Held so that inner listeners and threads can pass the activity wherever a Context is needed.
	 */
	private final Context context = this;

	private String circleId = null, keyword = null, sort = null, circleIcon = null;
	private int circleItemCount = 0;
	private long hostId = 0;

	private Handler respHandler;// 主要是Activity上界面元素的操作
	private Handler moreItemsHandler;// 主要是Activity上界面元素的操作

	// 定义Activity上界面元素
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultsEmptyBoxView;

	private ImageView backBtnView;
	private TextView pageTitleView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private ImageView itemOptView;
	protected TransparentDialog moreOptsDialogView;

	private ListView listViewView;
	private View loadMoreView;
	private ProductListRowAdapter adapter;

	/**
	 * visibleLastIndex and visibleItemCount are refreshed on every onScroll and read when
	 * scrolling stops, both to decide whether to load a page and to restore the position after
	 * appending.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数

	public String subject = "加入群组";
	int profileJoined = 0;

	/**
	 * hasMore turns false once a page returns fewer rows than LesConst.TOP_20. loading is true
	 * while a next-page thread is outstanding, so onScrollStateChanged does not start a second
	 * one.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	private String itemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_circle_tasks);

		// Missing extras leave circleId, keyword and sort null. itemId is kept only so that
		// reloadPage can pass it on.
		Intent intent = getIntent();
		if (intent != null) {
			circleId = Utils.toStringValue(intent.getStringExtra("circle_id"),
					null);
			keyword = Utils
					.toStringValue(intent.getStringExtra("key"), null);
			sort = Utils.toStringValue(intent.getStringExtra("sort"), null);
			itemId = intent.getStringExtra("item_id");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);

		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		if (this.keyword != null)
			searchInpView.setText(this.keyword);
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
		// 加载下一页数据的进度条
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer sits after all data rows, so its list position equals adapter.getCount();
		// onScrollStateChanged relies on this to detect the bottom.
		listViewView.addFooterView(loadMoreView); // 设置列表底部视图
		listViewView.setOnScrollListener(this); // 添加滚动

		// 初始消息处理对象
		this.respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The loader is hidden first, so each outcome shows one of the failure box, the
				// empty box or the filled list. A status other than LesConst.YES is shown as no
				// connection. A missing "item" entry, or an exception while building the list, is
				// shown as data not loaded.
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int statusCode = msg.what;
					Bundle respData = msg.getData();
					if (statusCode == LesConst.YES) {
						String tmp = respData.getString("item");
						if (tmp == null) {
							loadFailedTextView.setText(getResources()
									.getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							String result = respData
									.getString(AppConst.RESULT_LIST);
							if (Utils.isNullOrEmpty(result)) {
								resultsEmptyBoxView.setVisibility(View.VISIBLE);
							} else {
								initAdapter(result);
								setListAdapter(adapter);
								adapter.notifyDataSetChanged();
							}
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

		(new PullThread()).start();

		this.moreItemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// loading is cleared on every reply, so a failed or empty page still lets the next
				// scroll to the bottom retry. After appending, the list selects the row after the
				// one that was first visible. With visibleLastIndex 20 and visibleItemCount 8, the
				// first visible row was 13 and the selection becomes 14. A non-YES status only
				// hides the footer.
				try {
					// Set loading more invisible
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int statusCode = msg.what;
					Bundle respData = msg.getData();
					if (statusCode == LesConst.YES) {
						String result = respData
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(result)) {
							listItems(result);
							adapter.notifyDataSetChanged();
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2);
						} else {
							Toast.makeText(
									context,
									getResources().getString(R.string.NO_MORE),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * This is a blocking network call, so it is only run from worker threads. It posts the circle
	 * id and the offset "s" to the circle/item endpoint and lets MsgWrapper fill msg from the
	 * response. On an exception the trace is printed and msg is sent on as it was.
	 */
	private void pullData(Message msg, int startFrom) {
		try {
			RequestWS requester = new RequestWS();
			Map<String, String> reqData = new HashMap<String, String>();
			reqData.put("item_id", circleId);
			reqData.put("s", "" + startFrom);
			String respData = requester.request(context, reqData,
					LesConst.WEB_SERVICE_ROOT + "/circle/item");
			MsgWrapper.wrap(respData, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter over the whole parsed array and toggles the empty box by its length.
	 * Text that does not parse leaves the previous adapter untouched.
	 */
	private void initAdapter(String respData) {
		if (Utils.isNullOrEmpty(respData))
			return;
		try {
			JSONArray arr = new JSONArray(respData);
			if (arr.length() == 0) {
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			} else {
				resultsEmptyBoxView.setVisibility(View.GONE);
			}
			adapter = new ProductListRowAdapter(context, R.layout.product_item_row, arr,
					commonActivityListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Appends the parsed page to the adapter's existing array instead of replacing it, so the
	 * offsets keep counting from the rows already shown. A page shorter than LesConst.TOP_20
	 * clears hasMore, and loadMore then stops fetching.
	 */
	private void listItems(String respData) {
		if (Utils.isNullOrEmpty(respData))
			return;
		try {
			JSONArray newItems = new JSONArray(respData);
			JSONArray items = adapter.getItemArr();
			if (items == null) {
				items = new JSONArray();
			}
			for (int i = 0; i < newItems.length(); i++) {
				items.put(newItems.get(i));
			}
			adapter.setItemArr(items);
			if (newItems.length() < LesConst.TOP_20) {
				// No more data!
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Dispatches clicks by view id. Row views carry their product or user id in the tag. In
	 * two-column rows the tag is a ColsProductItemListHolder, and the clicked column's view inside
	 * it holds the id.
	 */
	OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				GroupTasksActivity.this.back();
			} else if (R.id.productItem == view.getId()
					|| R.id.colItem0 == view.getId()
					|| R.id.colItem1 == view.getId()) {
				try {
					String productId = null;
					Object tag = view.getTag();
					if (tag instanceof ColsProductItemListHolder) {
						if (R.id.colItem0 == view.getId()) {
							productId = (String) ((((ColsProductItemListHolder) tag).colItem0View)
									.getTag());
						} else if (R.id.colItem1 == view.getId()) {
							productId = (String) ((((ColsProductItemListHolder) tag).colItem1View)
									.getTag());
						}
					} else {
						productId = (String) tag;
					}
					// A row without a product id opens nothing.
					if (productId == null) {
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", productId);
					bundle.putString("private_circle", circleId);
					Intent intent = new Intent(context, ProductActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					return;
				}
			} else if (R.id.posterPhoto == view.getId()
					|| R.id.adderPhoto == view.getId()
					|| R.id.posterName == view.getId()
					|| R.id.adderPhoto0 == view.getId()
					|| R.id.posterName0 == view.getId()
					|| R.id.adderPhoto1 == view.getId()
					|| R.id.posterName1 == view.getId()) {
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				GroupTasksActivity.this.startActivity(intent);
			} else if (R.id.favsIcon == view.getId()
					|| R.id.favsIcon0 == view.getId()
					|| R.id.favsIcon1 == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String tmp = view.getTag().toString();
					// The tag holds the liked state and the product id together. For example,
					// "on42" gives liked true and proId "42"; the count is then decremented and
					// the tag flips to "off42".
					boolean liked = tmp.startsWith("on");
					String proId = tmp.replace("on", "").replace("off", "");

					// Single-row and two-column layouts use different ids for the count view, so
					// each id is tried in turn within the icon's parent.
					LinearLayout parentView = (LinearLayout) view.getParent();
					TextView favsCountView = (TextView) (parentView
							.findViewById(R.id.favsCount));
					if (favsCountView == null) {
						favsCountView = (TextView) (parentView
								.findViewById(R.id.favsCount0));
					}
					if (favsCountView == null) {
						favsCountView = (TextView) (parentView
								.findViewById(R.id.favsCount1));
					}
					int favsCount = Utils.toIntValue(favsCountView.getText());
					if (liked) {
						favsCount--;
						favsCountView.setText("" + favsCount);
						// Set icon
						((ImageView) view).setImageResource(R.drawable.ilike_off);
						// Set tag
						((ImageView) view).setTag("off" + proId);
						// Set color of favs count
						favsCountView
								.setTextColor(context.getResources().getColor(
										R.color.middle_grey));
					} else {
						favsCount++;
						favsCountView.setText("" + favsCount);
						// Set icon
						((ImageView) view).setImageResource(R.drawable.ilike_on);
						// Set tag
						((ImageView) view).setTag("on" + proId);
						// Set color of favs count
						favsCountView.setTextColor(context.getResources()
								.getColor(R.color.red_letter));
					}
					// The count, icon and colour are updated before the server call, so the screen
					// changes at once.
					favPro(proId);
				} else {
					// Liking needs a login. Without one, the login popup is shown and nothing on
					// the row changes.
					popupLoginWindow(null);
				}
			} else if (R.id.searchBtnBox == view.getId()) {
				// Opens a new instance of this screen filtered by the typed keyword, keeping the
				// circle and any sort. An empty field does nothing.
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", circleId);
				keyword = searchInpView.getText().toString();
				if (Utils.isNullOrEmpty(keyword)) {
					return;
				}
				bundle.putString("key", keyword);
				if (!Utils.isNullOrEmpty(sort)) {
					bundle.putString("sort", sort);
				}
				Intent intent = new Intent(context,
						GroupTasksActivity.class);
				intent.putExtras(bundle);
				GroupTasksActivity.this.startActivity(intent);
			} else if (R.id.refreshBtn == view.getId()) {
				reloadPage();
			}
		}
	};

	/**
	 * The dialog may never have been created, hence the null check.
	 */
	protected void hideMoreOptsDialog() {
		if (this.moreOptsDialogView != null) {
			this.moreOptsDialogView.cancel();
		}
	}

	/**
	 * Restarts the screen for the same circle and item, without keyword or sort. This instance is
	 * finished so the back stack does not keep the old page.
	 */
	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("circle_id", circleId);
		if (!Utils.isNullOrEmpty(itemId))
			bundle.putString("item_id", itemId);
		Intent intent = new Intent(context,
				GroupTasksActivity.class);
		intent.putExtras(bundle);
		GroupTasksActivity.this.startActivity(intent);
		GroupTasksActivity.this.finish();
	}

	/**
	 * Tracks the last visible position; with firstVisibleItem 13 and 8 visible rows it is 20.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * A next-page load starts only when scrolling stops with the footer as the last visible row.
	 * With 20 data rows the footer is at position 20, so a visibleLastIndex of 20 calls
	 * loadMore(20), which asks for offset 20.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() + 1 - 1; // 数据集最后一项的索引
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == itemsLastIndex && !loading) {
			// 如果是自动加载,可以在这里放置异步加载数据的代码
			loading = true;
			loadMore(itemsLastIndex);
		}
	}

	/*
	 * 加载更多
	 */
	public void loadMore(final int start_from) {

		// 未达到最大的Item数时才加载下一页
		if ((circleItemCount > 0 && start_from >= circleItemCount) || !hasMore) {
			// Nothing is fetched here, so loading must be cleared now, because no handler reply
			// will clear it.
			loading = false;
		} else {
			// Shows the footer progress and fetches on a worker thread; moreItemsHandler hides the
			// footer again and clears loading.
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start_from);
					moreItemsHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Runs the first page fetch, at offset 0, off the UI thread. It must start only after
	 * respHandler is assigned, as onCreate does, because run sends to it.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

}
