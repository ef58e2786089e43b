/*
 * Shows a paged list of offers for one item, in the buyer or seller role taken from the launching
 * intent. The first page is fetched on a PullThread and posted to respHandler, which builds the
 * adapter or shows a failure box. Later pages are requested when scrolling stops with the footer
 * row in view; loadMore fetches them on a worker thread and moreResultsHandler appends them to the
 * adapter's array. onScroll records the visible range, and the loading and hasMore flags keep
 * requests from overlapping and stop them after a short page. The click listener is also passed to
 * the adapter's rows, and refreshDataSet patches an offer's status in place.
 */
package com.xyz.together.profile.product.offer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.OfferListAdapter;
import com.xyz.adapter.holder.RowOfferListHolder;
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
import org.json.JSONObject;

public class ListActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private final Context context = this;

	private RelativeLayout bannerBoxView;
	private ImageView backBtnView;
	private TextView pageTitleView;

	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private String itemId;
	private String role;

	private OfferListAdapter adapter = null;
	private View loadMoreView;

	/**
	 * Total reported by the server in RESULT_COUNT; loadMore requests nothing once the next start
	 * offset reaches it.
	 */
	private int itemCount = 0;

	/**
	 * Cleared when a page comes back with fewer than LesConst.TOP_10 rows.
	 */
	private boolean hasMore = true;
	/**
	 * Set after each load-more attempt from onScrollStateChanged and cleared by
	 * moreResultsHandler, so repeated idle scrolls at the end do not start a second request.
	 */
	private boolean loading = false;
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private Handler respHandler;
	private Handler moreResultsHandler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);

		Intent intent = this.getIntent();
		if (intent != null) {
			itemId = intent.getStringExtra(LesConst.ITEM_ID);
			role = intent.getStringExtra(LesConst.ROLE);
		}

		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		bannerBoxView.setVisibility(View.GONE);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.bargin_price));

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = this.getListView();

		// The footer with its spinning image is added before any adapter is set, which older
		// Android versions require for addFooterView.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadMorAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadMorAnim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		tabEmptyIconView = (ImageView) this.findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = (LinearLayout) this.findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) this.findViewById(R.id.tabEmpty);

		// Receives the first-page result from PullThread; ack values other than LesConst.YES show
		// the connection-failure text, and any exception while parsing shows the data-unloaded
		// text.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int ack = msg.what;
					Bundle data = msg.getData();
					if (ack == LesConst.YES) {
						parseResults(data);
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

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading is cleared before the result is checked, so
					// a failed page can be retried on the next idle scroll.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int ack = msg.what;
					Bundle data = msg.getData();
					if (ack == LesConst.YES) {
						String list = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(list)) {
							listMoreItems(list);
							adapter.notifyDataSetChanged();
							// Keeps the view near where the user was: with last visible index 10
							// and 6 rows visible, the first visible row was 5 and the selection
							// becomes 10 - 6 + 2 = 6.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(ListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(ListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The first page is fetched off the main thread because the request is a network call.
		new PullThread().start();
	}

	class PullThread extends Thread {
		public void run() {
			// The looper is prepared on this thread and quit after sending the first page, so
			// the thread then ends.
			Looper.prepare();
			Message msg = new Message();
			// Start offset 0 asks for the first page.
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Sends item id, role, start offset "s" and page size "l" (LesConst.TOP_10) and picks the
	 * endpoint by role. If the role is neither buyer nor seller, no request is made and an empty
	 * response is wrapped. Exceptions are only printed, leaving msg as it was.
	 */
	private void pullData(Message msg, int start) {
		String respJSON = "";
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("item_id", itemId);
			params.put("role", role);
			params.put("s", start + "");
			params.put("l", LesConst.TOP_10 + "");
			RequestWS webService = new RequestWS();
			if ("buyer".equalsIgnoreCase(role)) {
				respJSON = webService.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/offers/myitems");
			} else if ("seller".equalsIgnoreCase(role)) {
				respJSON = webService.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/offers/myinbounditems");
			}
			MsgWrapper.wrap(respJSON, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseResults(Bundle data) {
		// The total is read before the list so that loadMore can compare offsets with it.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		String list = data.getString(AppConst.RESULT_LIST);
		if (list == null) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		} else {
			fillInitialResults(list);
		}
	}

	private void fillInitialResults(String list) {
		if (list != null) {
			listResults(list);
		} else {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides any earlier failure box; an empty string shows the empty view, otherwise a new adapter
	 * is attached and the list is scrolled to the top.
	 */
	private void listResults(String list) {
		loadFailedBoxView.setVisibility(View.GONE);

		if (Utils.isNullOrEmpty(list)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		} else {
			initAdapter(list);
			this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}

	private void initAdapter(String list) {
		JSONArray itemArr = null;
		try {
			itemArr = null;
			if (list != null) {
				itemArr = new JSONArray(list);
			}
			if (itemArr.length() == 0) {
				tabBoxEmptyView.setVisibility(View.VISIBLE);
			} else {
				tabBoxEmptyView.setVisibility(View.GONE);
			}
			// The adapter gets both click listeners, so taps on row parts come back to
			// activityListener.
			adapter = new OfferListAdapter(context, R.layout.offer_record, itemArr, role, activityListener, rootActivityListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends rows in place to the adapter's own array, so the caller must call
	 * notifyDataSetChanged afterwards. With a page size of 10, a page of 4 rows sets hasMore to
	 * false.
	 */
	private void listMoreItems(String list) {
		try {
			JSONArray arr = new JSONArray(list);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {
				itemArr.put(arr.getJSONObject(i));
			}
			if (arr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, first visible row 3 with 5 rows visible gives last visible index 7.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Before the first page arrives, or after an empty or failed one, there is no adapter and
		// nothing to page.
		if (adapter == null) {
			return;
		}
		// This equals adapter.getCount(), the position of the footer row that follows the offers.
		// With 10 offers the footer sits at 10, and seeing it requests the page starting at offset
		// 10.
		int lastIndex = adapter.getCount() - 1 + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// With itemCount 25, start 20 fetches a page; start 30 fetches nothing.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);

			Thread loadMoreThread = new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			};
			loadMoreThread.start();
		} else {
			loading = false;
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				// These photo and name views carry the user id as their tag, so a null tag would
				// throw here.
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(ListActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.itemBox == v.getId()) {
				try {
					// Row tags are either a RowOfferListHolder wrapping the row or the row
					// JSONObject itself; the item's "item_id" is opened as the product's "pro_id".
					Object tag = v.getTag();
					JSONObject row = null;
					if (tag instanceof RowOfferListHolder) {
						RowOfferListHolder holder = (RowOfferListHolder) tag;
						row = holder.getItem();
					} else {
						row = (JSONObject) tag;
					}
					if (row != null) {
						String itemId = row.getString("item_id");
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", itemId);
						Intent intent = new Intent(ListActivity.this, ProductActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (Exception e) {
				}
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	/**
	 * Starts a fresh instance with the same item id and role extras, without finishing this one.
	 */
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		if (itemId != null) {
			bundle.putString(LesConst.ITEM_ID, itemId);
		}
		if (role != null) {
			bundle.putString(LesConst.ROLE, role);
		}
		Intent intent = new Intent(ListActivity.this, ListActivity.class);
		intent.putExtras(bundle);
		ListActivity.this.startActivity(intent);
	}

	/**
	 * Applies refreshObj's item_status to every row whose "id" matches offer_id, ignoring case,
	 * then redraws. If item_status is missing, the exception is thrown before any row changes and
	 * is swallowed.
	 */
	public void refreshDataSet() {
		if (refreshObj == null || !refreshObj.has("offer_id"))
			return;
		try {
			String offerId = refreshObj.getString("offer_id");
			String itemStatus = refreshObj.getString("item_status");
			JSONArray itemArr = adapter.getItemArr();
			JSONObject item = null;
			int j = itemArr.length();
			for (int i = 0; i < j; i++) {
				item = itemArr.getJSONObject(i);
				if (item.getString("id").equalsIgnoreCase(offerId)) {
					item.put("status", itemStatus);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
}
