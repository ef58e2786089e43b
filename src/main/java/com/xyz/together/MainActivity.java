/*
 * Drives the home screen's list of task-type products. On creation it wires the tab, search, post
 * and category controls, then starts two worker threads: one for the first page of search results
 * and one for the navigation categories. Each network call runs on its own thread and hands its
 * result back as a Message to a UI-thread handler, which parses the JSON and rebuilds or extends
 * the ProductListRowAdapter. pullData builds the query from shared fields (tabType,
 * filterByCategory, searchByKeyword); click handlers change these and then call loadTabResults,
 * which reloads from offset 0. Scrolling to the footer pages in more rows through loadMore,
 * guarded by the loading and hasMore flags.
 */
package com.xyz.together;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.SearchHintActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.shop.ShopHomeActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list scroll listener. The fields below hold paging state, cached views and the
 * current query filters. The UI thread writes those filters, and worker threads read them in
 * pullData.
 */
public class MainActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	/**
	 * Alias of this activity, used as the Context by inner classes, anonymous listeners and worker
	 * threads.
	 */
	private final Context context = this;

	/**
	 * Total number of results the server reports in RESULT_COUNT. loadMore stops requesting once
	 * the next offset reaches this total.
	 */
	private int itemCount = 0;

	/**
	 * Cleared when a page returns fewer rows than LesConst.TOP_10, the page size pullData asks
	 * for. loadTabResults sets it back to true for each new result set.
	 */
	private boolean hasMore = true;
	/**
	 * True while a loadMore request is in flight, so repeated idle scroll events at the footer do
	 * not start another request. moreResultsHandler clears it when the page arrives.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, counting the header and footer as positions. onScroll
	 * recomputes it and onScrollStateChanged compares it with the footer's position.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Footer row with a looping animation. It is shown while a further page loads and hidden by
	 * moreResultsHandler.
	 */
	private View loadMoreView;

	private RelativeLayout mainPageView;

	private LinearLayout switchTabBoxView;
	private TextView switchTabView;
	private LinearLayout topTabsBoxView;
	private TextView tabDiscoverView, tabFollowView, tabShopView, tabSellView, tabBuyView;
	private ImageView iSearchView, iPostView;

	private FrameLayout guide0BoxView;

	private GridView categoriesGridView;
	private View headerView;

	private LinearLayout fixedTabsInnerBoxView;
	private TextView fixedDefaultTabView;

	private LinearLayout dataLoadingBoxView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private FrameLayout fixedTabsBoxWrapperView;

	/**
	 * Each handler is created in onCreate on the UI thread and receives a Message that
	 * MsgWrapper.wrap filled on a worker thread. A what value equal to LesConst.YES marks success,
	 * and the payload is in the message's data Bundle.
	 */
	private Handler respHandler;
	private Handler topSearchesHandler;
	private Handler catRespHandler;
	private Handler tabRespHandler;

	private Handler moreResultsHandler;

	private ProductListRowAdapter adapter;

	/**
	 * Created and shown by loadTabResults and cancelled by tabRespHandler when the reload answers.
	 */
	public Dialog progressDialog;

	/**
	 * Current tab filter sent by pullData. AppConst.SELL or AppConst.BUY goes as trade_type, and
	 * any other non-empty value goes as filter_type. Top tab clicks replace it with the tab view's
	 * tag.
	 */
	private String tabType = "all";
	/**
	 * Empty means no category filter. Category tabs toggle it, and the filter dialog's confirm
	 * button sets it.
	 */
	private String filterByCategory = "";
	private String searchByKeyword = "";

	/**
	 * Both dialogs are built on first use and reused afterwards; each popup method only shows the
	 * existing instance.
	 */
	private TransparentDialog searchDialogView;
	private TransparentDialog filterDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Resets the shared exit flag that onKeyDown sets to true on back.
		AppConst.userState.setExit(false);

		// The window width is cached once in a static field; zero means it has not been measured
		// yet.
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}

		// The guide box covers the screen until showPage hides it and reveals mainPage.
		guide0BoxView = (FrameLayout) this.findViewById(R.id.guide0Box);

		mainPageView = (RelativeLayout) this.findViewById(R.id.mainPage);

		topTabsBoxView = (LinearLayout) this.findViewById(R.id.topTabsBox);
		tabDiscoverView = (TextView) this.findViewById(R.id.tabDiscover);
		tabDiscoverView.setOnClickListener(activityListener);
		tabFollowView = (TextView) this.findViewById(R.id.tabFollow);
		tabFollowView.setOnClickListener(activityListener);
		tabShopView = (TextView) this.findViewById(R.id.tabShop);
		tabShopView.setOnClickListener(activityListener);
		tabSellView = (TextView) this.findViewById(R.id.tabSell);
		tabSellView.setOnClickListener(activityListener);
		tabBuyView = (TextView) this.findViewById(R.id.tabBuy);
		tabBuyView.setOnClickListener(activityListener);

		switchTabBoxView = (LinearLayout) this.findViewById(R.id.switchTabBox);
		switchTabBoxView.setOnClickListener(activityListener);
		switchTabView = (TextView) this.findViewById(R.id.switchTab);

		iSearchView = (ImageView) this.findViewById(R.id.iSearch);
		iSearchView.setOnClickListener(activityListener);
		iPostView = (ImageView) this.findViewById(R.id.iPost);
		iPostView.setOnClickListener(activityListener);

		fixedTabsBoxWrapperView = (FrameLayout) this.findViewById(R.id.fixedTabsBoxWrapper);

		fixedTabsInnerBoxView = (LinearLayout) this.findViewById(R.id.fixedTabsInnerBox);
		fixedDefaultTabView = (TextView) this.findViewById(R.id.fixedDefaultTab);
		fixedDefaultTabView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The header holds the category grid and scrolls with the list. It occupies list position
		// 0, so every data row's list position is one more than its adapter index.
		headerView = getLayoutInflater().inflate(R.layout.home_header_view, null);
		listViewView.addHeaderView(headerView);
		categoriesGridView = (GridView) headerView.findViewById(R.id.categoriesGrid);

		// The footer is added after the header, so it always takes the last list position.
		// onScrollStateChanged detects paging by comparing against that index.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		listViewView.setOnItemClickListener(itemClickListener);

		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		Utils.isNullOrEmpty(Utils.readTxtFile("privacy.together.ini"));

		// Handles the first page load from PullThread. On success it lists and caches the results.
		// On failure it shows the connection message in the failure box. Both paths call
		// delayShowPage, so the guide box is replaced by the page after the delay either way.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					// Hidden before the state check, so the loading box disappears on success and
					// failure alike.
					dataLoadingBoxView.setVisibility(View.GONE);

					int state = msg.what;
					Bundle bd = msg.getData();

					if (state == LesConst.YES) {
						readInitialResults(bd);
					} else {
						delayShowPage();

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles reloads after a tab, category, keyword or filter change. The dialog is cancelled
		// first, so it closes whether or not the load succeeded.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null) {
						progressDialog.cancel();
					}

					int state = msg.what;
					Bundle bd = msg.getData();

					if (state == LesConst.YES) {
						readTabResults(bd);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles a page requested by loadMore. loading is cleared first, so another page can be
		// requested even after a failed one. New rows are appended to the adapter's existing array
		// by listMoreItems.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int state = msg.what;
					Bundle bd = msg.getData();

					if (state == LesConst.YES) {
						String jsonResult = bd.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(jsonResult)) {
							listMoreItems(jsonResult);
							adapter.notifyDataSetChanged();
							// The target row is one past the first visible row. Example: last
							// visible index 12 with 8 rows visible means the first visible row is
							// 5, and the selection goes to 12 - 8 + 2 = 6.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);// 设置选中项
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Receives the top searches fetched by PullTopSearchesThread. Failures are dropped
		// silently, which leaves topSearchesList null, so the next popupSearchDialog fetches
		// again.
		topSearchesHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bd = msg.getData();

					if (state == LesConst.YES) {
						parseTopSearchesItems(bd);
					}
				} catch (Exception e) {
				}
			}
		};

		// Stores the category JSON in cats_cache.together.ini, keeps the parsed array in
		// catsJSONArray for the filter dialog, and rebuilds the fixed category tabs.
		catRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bd = msg.getData();

					if (state == LesConst.YES) {
						String jsonResult = bd.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(jsonResult)) {
							// Only non-empty answers are written, so an empty reply does not
							// overwrite a previously cached list.
							Utils.saveFile("cats_cache.together.ini", jsonResult);
						}

						try {
							// If jsonResult cannot be parsed, the constructor throws before the
							// assignment, catsJSONArray keeps its earlier value, and the toast is
							// shown.
							catsJSONArray = new JSONArray(jsonResult);
							fillCats(jsonResult);
						} catch (Exception e) {
							Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The two requests run in parallel and their replies may arrive in either order. The
		// results handler updates the list and the category handler updates the fixed tab row.
		new PullThread().start();
		new PullCatThread().start();
	}

	/**
	 * Rebuilds the fixed category tab row. A null array is treated as empty, and
	 * Utils.filterModeCats fills a fresh array from it using AppConst.TASK. Every existing child
	 * except fixedDefaultTab is removed, then one inflated tab per filtered category is appended,
	 * tagged with its category JSON object.
	 */
	private void fillCatsArr(JSONArray catsArr) {
		try {
			if (catsArr == null) {
				catsArr = new JSONArray();
			}

			JSONArray filteredCatsArr = new JSONArray();
			Utils.filterModeCats(catsArr, filteredCatsArr, AppConst.TASK);

			int catsLen = filteredCatsArr.length();

			LayoutInflater inflater = LayoutInflater.from(context);

			View view;

			List<View> removeArr;

			// 先保留第一个
			removeArr = new ArrayList<View>();
			JSONObject cat;
			// Views to drop are collected first and removed afterwards. Removing inside the
			// indexed loop would shift later children down and skip some of them.
			if (fixedTabsInnerBoxView.getChildCount() > 0) {
				for (int i = 0, len = fixedTabsInnerBoxView.getChildCount(); i < len; i++) {
					if (fixedTabsInnerBoxView.getChildAt(i) != null) {
						if (fixedTabsInnerBoxView.getChildAt(i).getId() != R.id.fixedDefaultTab) {
							removeArr.add(fixedTabsInnerBoxView.getChildAt(i));
						}
					}
				}

				if (removeArr.size() > 0) {
					for (int i = 0, len = removeArr.size(); i < len; i++) {
						fixedTabsInnerBoxView.removeView(removeArr.get(i));
					}
				}
			}

			TextView catTabView;
			for (int i = 0; i < catsLen; i++) {
				cat = filteredCatsArr.getJSONObject(i);

				view = inflater.inflate(R.layout.home_fixed_tab_item, null);

				catTabView = (TextView) view.findViewById(R.id.tabInnerItem);
				catTabView.setText(cat.getString("name"));
				// The tag carries the whole category object; the click handler and
				// resetFixedTabGroup read its id from it.
				catTabView.setTag(cat);
				catTabView.setOnClickListener(activityListener);

				fixedTabsInnerBoxView.addView(view);
			}

		} catch (Exception e) {
			// Any parse or inflate error stops the rebuild where it is and shows the exception
			// message; tabs added so far stay in place.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Falls back to the cached copy when the given string is null or empty. Parse errors are
	 * swallowed, leaving the current tabs as they were.
	 */
	private void fillCats(String jsonStr) {
		if (Utils.isNullOrEmpty(jsonStr)) {
			jsonStr = Utils.readFile("cats_cache.together.ini");
		}

		try {
			JSONArray catsArr = new JSONArray(jsonStr);
			fillCatsArr(catsArr);
		} catch (Exception e) {

		}

	}

	private void updateCatsCache() {
		// Stores the time 30 minutes from now, formatted to the second, as the next category
		// refresh time.
		Date nextUpdate = Utils.minuteAfter(new Date(), 30);
		Utils.saveFile("next_cats_update.together.ini", Utils.formatDate(nextUpdate, "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Fetches the first page on a worker thread and posts it to respHandler. pullData fills msg in
	 * place and catches its own errors, so the message is sent even if the request failed.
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
	 * Builds the /app/search query from the shared filter fields and fills msg through
	 * MsgWrapper.wrap. Example: with tabType equal to AppConst.SELL, filterByCategory "12", no
	 * keyword and argFrom 20, the map holds filter_by_category, trade_type, product_type, s=20 and
	 * l. It also holds is_digital when quality.together.ini has content.
	 */
	private void pullData(Message msg, int argFrom) {
		try {
			Map<String, String> argsMap = new HashMap<String, String>();

			if (!Utils.isNullOrEmpty(filterByCategory)) {
				argsMap.put("filter_by_category", "" + filterByCategory);
			}

			if (!Utils.isNullOrEmpty(searchByKeyword)) {
				argsMap.put("filter_by_keyword", "" + searchByKeyword);
			}

			// Sell and buy tabs are sent as trade_type; any other non-empty tab value is sent as
			// filter_type instead.
			if (AppConst.SELL.equalsIgnoreCase(tabType) || AppConst.BUY.equalsIgnoreCase(tabType)) {
				argsMap.put("trade_type", "" + tabType);
			} else if (!Utils.isNullOrEmpty(tabType)) {
				argsMap.put("filter_type", "" + tabType);
			}

			// The stored quality preference is read again on each request, so a change applies to
			// the next load without restarting the screen.
			String defaultQuality = Utils.readFile("quality.together.ini");
			if (!Utils.isNullOrEmpty(defaultQuality)) {
				argsMap.put("is_digital", "" + defaultQuality);
			}

			argsMap.put("product_type", AppConst.TASK);

			// s is the row offset of the page and l is its size. Initial and tab loads pass 0;
			// loadMore passes the number of rows already listed.
			argsMap.put("s", "" + argFrom);

			argsMap.put("l", "" + LesConst.TOP_10);

			MsgWrapper.wrap(new RequestWS().request(context, argsMap, LesConst.WEB_SERVICE_ROOT + "/app/search"), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads from offset 0 with the current filters and posts the result to tabRespHandler rather
	 * than respHandler.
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
	 * loadTopSearches both performs the request and posts to topSearchesHandler itself.
	 */
	class PullTopSearchesThread extends Thread {

		@Override
		public void run() {
			loadTopSearches();
		}
	}

	/**
	 * Runs pullCatData on a worker thread and posts its result to catRespHandler. It is started
	 * from onCreate and again by the filter dialog when no categories are loaded.
	 */
	class PullCatThread extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			pullCatData(msg);
			catRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Resets the paging flags so the new result set can be paged from scratch. The thread starts
	 * before the dialog is created, but its reply is handled on the UI thread, which is still
	 * running this method. So progressDialog is assigned before tabRespHandler can cancel it.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;

		PullTabThread pullTab = new PullTabThread();
		pullTab.start();

		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * The Handler is bound to the calling thread's looper, the UI thread here, so showPage runs
	 * there 1500 ms later.
	 */
	private void delayShowPage() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					showPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1500);
	}

	private void showPage() {
		mainPageView.setVisibility(RelativeLayout.VISIBLE);
		guide0BoxView.setVisibility(FrameLayout.GONE);
	}

	/**
	 * Requests up to AppConst.TOP_100 navigation categories for this app's mode, with the same
	 * optional is_digital preference used by pullData.
	 */
	private void pullCatData(Message msg) {
		try {
			Map<String, String> argsMap = new HashMap<String, String>();

			String defaultQuality = Utils.readFile("quality.together.ini");
			if (!Utils.isNullOrEmpty(defaultQuality)) {
				argsMap.put("is_digital", "" + defaultQuality);
			}

			argsMap.put("mode", "" + AppConst.APP_ID);

			argsMap.put("l", "" + AppConst.TOP_100);

			MsgWrapper.wrap(new RequestWS().request(context, argsMap, LesConst.WEB_SERVICE_ROOT + "/navcategories"), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新
	 */
	@Override
	protected void reloadPage() {
		// Refreshes by launching TabMainActivity with tab set to tab0, rather than re-running the
		// requests in this activity.
		Bundle bd = new Bundle();
		bd.putString("tab", "tab0");
		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtras(bd);
		startActivity(intent);
	}

	/**
	 * 暂停
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 恢复
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * 处理后退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks the shared user state as exiting before finishing; onCreate resets that flag.
		// Other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			AppConst.userState.setExit(true);
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Takes the server total for paging, lists the first page and caches it, then reveals the page
	 * after the delay.
	 */
	private void readInitialResults(Bundle bd) {
		itemCount = Utils.toIntValue(bd.getString(AppConst.RESULT_COUNT));

		String ress = bd.getString(AppConst.RESULT_LIST);
		fillListResults(ress, true);

		delayShowPage();
	}

	/**
	 * Same as readInitialResults but without caching or revealing the page, since a tab reload
	 * happens while the page is already shown.
	 */
	private void readTabResults(Bundle bd) {
		itemCount = Utils.toIntValue(bd.getString(AppConst.RESULT_COUNT));

		String ress = bd.getString(AppConst.RESULT_LIST);
		fillListResults(ress, false);
	}

	/**
	 * Empties the current adapter first, then lists the new rows; a null result shows the no-data
	 * box instead. With saveToCache, the raw JSON is stored in the tabs_results preferences under
	 * a key made of tabType followed by the current time in yyyy-MM-dd HH:mm form.
	 */
	private void fillListResults(String ress, boolean saveToCache) {
		if (adapter != null) {
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		if (ress != null) {
			// 给事件和列表元素赋值
			listResults(ress);
		} else {
			showNoResults();
		}

		if (saveToCache) {
			String timeSt = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			getSharedPreferences("tabs_results", Context.MODE_PRIVATE).edit().putString(tabType + timeSt, ress).commit();
		}
	}

	/**
	 * Shows the list, hides the failure box, and replaces the old adapter with a new one built
	 * from ress before binding it to the list.
	 */
	private void listResults(String ress) {
		resultListBoxView.setVisibility(View.VISIBLE);

		loadFailedBoxView.setVisibility(View.GONE);

		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		initAdapter(ress);

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends the new page's objects to the adapter's own JSONArray, so the caller only needs
	 * notifyDataSetChanged. A page with fewer rows than LesConst.TOP_10 means the server has
	 * nothing after it.
	 */
	private void listMoreItems(String ress) {
		try {
			JSONArray arr = new JSONArray(ress);
			JSONArray standardArr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {
				standardArr.put(arr.getJSONObject(i));
			}
			if (arr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses ress and shows or hides the no-results box depending on whether any rows came back.
	 * It then creates a new adapter over the parsed array. If even this first page is shorter than
	 * a full page, hasMore is cleared so loadMore will not fetch again.
	 */
	private void initAdapter(String ress) {
		try {
			JSONArray itemArr = null;

			if (ress != null) {
				itemArr = new JSONArray(ress);
			}

			if (itemArr == null || itemArr.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}

			adapter = new ProductListRowAdapter(context, R.layout.product_item_row, itemArr, commonActivityListener);

			if (itemArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A row's tag is either a ProductItemListHolder wrapping the product or the product JSON
	 * itself. A view whose tag is null gives no product and the click is ignored.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject product = null;

			if (view.getTag() instanceof ProductItemListHolder) {
				ProductItemListHolder itemHolder = (ProductItemListHolder) view.getTag();
				product = itemHolder.item;
			} else {
				product = (JSONObject) view.getTag();
			}

			if (product == null)
				return;

			goToProduct(product);
		}
	};

	/**
	 * Reuses the failure box with a warning icon and the no-data text. Refresh clicks are disabled
	 * until hideNoResults re-enables them.
	 */
	private void showNoResults() {
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		refreshBtnView.setClickable(false);

		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	private void hideNoResults() {
		refreshBtnView.setClickable(true);
		loadFailedBoxView.setVisibility(View.GONE);
	}

	/**
	 * Single listener for the page controls, the category tabs and the search dialog's close
	 * button; it dispatches on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Top tab tags hold the tabType value to query with. Each tagged child of the tab box
			// is restyled so that only the clicked tab is highlighted.
			if (R.id.tabDiscover == v.getId() || R.id.tabFollow == v.getId() || R.id.tabSell == v.getId() || R.id.tabBuy == v.getId()) {
				tabType = (String) v.getTag();

				int tabsCount = topTabsBoxView.getChildCount();
				View childView;
				TextView tabTextView;
				for (int i = 0; i < tabsCount; i++) {
					childView = topTabsBoxView.getChildAt(i);
					// Only tagged children are treated as tabs and cast to TextView; untagged
					// children of the box are skipped.
					if (childView.getTag() != null) {
						tabTextView = (TextView) childView;
						if (childView.getId() == v.getId()) {
							tabTextView.setBackgroundResource(R.drawable.border_app_color_radius);
							tabTextView.setTextColor(getResources().getColor(R.color.black));
						} else {
							tabTextView.setBackgroundResource(0);
							tabTextView.setTextColor(getResources().getColor(R.color.light_black));
						}
					}
				}

				loadTabResults();
			} else if (R.id.tabShop == v.getId()) {
				Intent intent = new Intent(context, ShopHomeActivity.class);
				startActivity(intent);
			}

			else if (R.id.iSearch == v.getId()) {
				Bundle bd = new Bundle();
				bd.putString("search_type", AppConst.TASK);

				Intent intent = new Intent(context, SearchHintActivity.class);
				intent.putExtras(bd);
				startActivity(intent);
			} else if (R.id.iPost == v.getId()) {
				// The shared edit state is cleared before an editor opens. The product type
				// follows the user's browse mode: TASK opens the task editor, and any other mode
				// opens the digital product editor.
				AppConst.proEditState.clear();

				if (AppConst.TASK.equalsIgnoreCase(AppConst.userState.getBrowseMode())) {
					AppConst.proEditState.setProductType(AppConst.TASK);
					Intent intent = new Intent(context, ProductTaskSetActivity.class);
					startActivity(intent);
				} else {
					AppConst.proEditState.setProductType(AppConst.DIGITAL);
					Intent intent = new Intent(context, AddProductActivity.class);
					startActivity(intent);
				}
			} else if (R.id.filterBox == v.getId()) {
				popupFilterDialog();
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()//
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()//
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()//
			) {
				// Poster and adder views carry the user id in their tag, passed on as user_id.
				String userId = v.getTag().toString();

				Bundle bd = new Bundle();
				bd.putString("user_id", userId);

				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bd);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String tag = v.getTag().toString();
					// The favourite icon's tag is on or off followed by the record id; stripping
					// both prefixes leaves the id. Example: tag on57 gives id 57, and since the
					// tag starts with on, the icon turns off, the count drops by one and the tag
					// becomes off57.
					String recoId = tag.replace("on", "").replace("off", "");

					// The count view sits in the same parent as the icon, but its id differs by
					// row layout, so the three ids are tried in turn.
					LinearLayout itemFooterBox = (LinearLayout) v.getParent();
					TextView favsCountView = (TextView) itemFooterBox.findViewById(R.id.favsCount);
					if (favsCountView == null) {
						favsCountView = (TextView) itemFooterBox.findViewById(R.id.favsCount0);
					}

					if (favsCountView == null) {
						favsCountView = (TextView) itemFooterBox.findViewById(R.id.favsCount1);
					}
					// The displayed count and icon are updated locally before favPro is called
					// with the record id.
					int favsCount = Utils.toIntValue(favsCountView.getText());

					if (tag.startsWith("on")) {
						favsCount--;
						favsCountView.setText(favsCount + "");

						ImageView iCollect = (ImageView) v;
						iCollect.setImageResource(R.drawable.ilike_off);
						iCollect.setTag("off" + recoId);

						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCount++;
						favsCountView.setText(favsCount + "");

						ImageView iCollect = (ImageView) v;
						iCollect.setImageResource(R.drawable.ilike_on);
						iCollect.setTag("on" + recoId);

						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}

					favPro(recoId);

				} else {
					// Favouriting requires a logged-in user; otherwise the login window is shown.
					popupLoginWindow(null);
				}
			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() || R.id.slideItemBox == v.getId()) {

				JSONObject product = null;
				try {
					product = (JSONObject) v.getTag();
					if (product == null)
						return;

					goToProduct(product);
				} catch (Exception e) {

				}
			} else if (R.id.slideBillboardBox == v.getId()) {
				// Billboard tags hold the linked item's type and id. A product opens
				// ProductActivity with pro_id and a shop opens ShopActivity with biz_id. Other
				// types do nothing, and tags missing either field are ignored.
				Object object = v.getTag();
				if (object instanceof JSONObject) {
					try {
						JSONObject jsonObject = (JSONObject) object;
						String relativeItemType = jsonObject.getString("relative_item_type");
						String relativeItemId = jsonObject.getString("relative_item_id");

						if (AppConst.INTERACTION_PRODUCT.equals(relativeItemType)) {
							Bundle bd = new Bundle();
							bd.putString("pro_id", relativeItemId);

							Intent intent = new Intent(context, ProductActivity.class);
							intent.putExtras(bd);
							startActivity(intent);
						} else if (AppConst.INTERACTION_SHOP.equals(relativeItemType)) {
							Bundle bd = new Bundle();
							bd.putString("biz_id", relativeItemId);

							Intent intent = new Intent(context, ShopActivity.class);
							intent.putExtras(bd);
							startActivity(intent);
						}
					} catch (Exception e) {
					}
				}
			} else if (R.id.adItem == v.getId()) {
				// Ad tags hold a URL string, which is opened with ACTION_VIEW by whatever app
				// handles it.
				Uri uri = Uri.parse((String) v.getTag());
				Intent adLink = new Intent();
				adLink.setAction(Intent.ACTION_VIEW);
				adLink.setData(uri);
				context.startActivity(adLink);
			} else if (R.id.closePopup == v.getId()) {
				// Closes the search dialog; the filter dialog has its own close listener.
				searchDialogView.dismiss();
			} else if (R.id.fixedDefaultTab == v.getId() || R.id.tabInnerItem == v.getId()) {
				// The default fixed tab carries its category id directly as tag, while inner tabs
				// carry the category JSON. Clicking the active category again clears the filter.
				// Example: with filterByCategory "12", tapping category 12 sets it to empty and
				// tapping 15 sets it to 15. Both tab groups are then restyled and the list
				// reloads.
				String categoryId = "";
				if (R.id.fixedDefaultTab == v.getId()) {
					categoryId = Utils.toStringValue(v.getTag());
				} else if (R.id.tabInnerItem == v.getId()) {
					try {
						JSONObject cat = (JSONObject) v.getTag();
						categoryId = cat.getString("id");
					} catch (Exception e) {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}

				if (categoryId.equalsIgnoreCase(filterByCategory)) {
					filterByCategory = "";
				} else {
					filterByCategory = categoryId;
				}
				tabLevel = "fixed";
				resetFixedTabGroup(fixedTabsInnerBoxView);
				resetTabGroup(categoriesGridView);
				loadTabResults();
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	private String tabLevel = "";

	/**
	 * Categories from the last successful category load. While it is null, the filter dialog's
	 * pick button fetches them instead of opening the picker.
	 */
	JSONArray catsJSONArray = null;
	/**
	 * Null until the top searches are fetched once; afterwards the search dialog reuses this list.
	 */
	JSONArray topSearchesList = null;
	boolean pageLoaded = false;

	/**
	 * Gives the grid cell whose category id equals filterByCategory the light grey border and
	 * every other tagged cell the white one. Tags may be a category JSON object or a plain id
	 * string; anything else counts as an empty id. Only the children the grid currently holds are
	 * visited.
	 */
	private void resetTabGroup(View gridView) {
		GridView tabsGridView = (GridView) gridView;
		int gridChildCount = tabsGridView.getChildCount();
		View childView;
		Object cat;
		String catId;
		for (int idx = 0; idx < gridChildCount; idx++) {
			childView = tabsGridView.getChildAt(idx);

			cat = childView.getTag();
			if (cat != null) {
				if (cat instanceof JSONObject) {
					try {
						catId = ((JSONObject) cat).getString("id");
					} catch (Exception e) {
						catId = "";
					}
				} else if (cat instanceof String) {
					catId = (String) cat;
				} else {
					catId = "";
				}

				if (catId.equals(filterByCategory)) {
					childView.setBackgroundResource(R.drawable.border_light_grey);
				} else {
					childView.setBackgroundResource(R.drawable.border_white);
				}
			}
		}
	}

	/**
	 * Highlights the fixed tab matching filterByCategory. An untagged child is an inflated tab
	 * item whose child at index 1 is the TextView holding the category JSON. A String-tagged child
	 * is the default tab itself. The match gets app_color (plus fake bold on inflated items) and
	 * the others light_black.
	 */
	private void resetFixedTabGroup(View linearLayout) {
		LinearLayout tabsLayout = (LinearLayout) linearLayout;
		int layoutChildCount = tabsLayout.getChildCount();
		View childView, catNameWrapper;
		TextView catNameView;
		Object cat;
		String catId;
		for (int idx = 0; idx < layoutChildCount; idx++) {
			childView = tabsLayout.getChildAt(idx);

			cat = childView.getTag();
			if (cat == null) {
				catNameWrapper = ((LinearLayout) childView).getChildAt(1);
				cat = catNameWrapper.getTag();
				try {
					catId = ((JSONObject) cat).getString("id");
				} catch (Exception e) {
					catId = "";
				}

				if (catId.equals(filterByCategory)) {
					catNameView = (TextView) catNameWrapper;
					catNameView.setTextColor(getResources().getColor(R.color.app_color));
					catNameView.getPaint().setFakeBoldText(true);
				} else {
					catNameView = (TextView) catNameWrapper;
					catNameView.setTextColor(getResources().getColor(R.color.light_black));
					catNameView.getPaint().setFakeBoldText(false);
				}
			} else if (cat instanceof String) {
				if (((String) cat).equals(filterByCategory)) {
					((TextView) childView).setTextColor(getResources().getColor(R.color.app_color));
				} else {
					((TextView) childView).setTextColor(getResources().getColor(R.color.light_black));
				}
			}
		}
	}

	float startX, endX;

	/**
	 * Builds the search dialog once and reuses it. Each opening prefills the current keyword and
	 * shows the top searches: they are fetched on a worker thread while topSearchesList is null,
	 * and the held list is rendered otherwise.
	 */
	private void popupSearchDialog() {
		if (searchDialogView == null) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.common_search_view, null);
			searchDialogView = new TransparentDialog(context, contentView);

			LinearLayout searchBtnBox = (LinearLayout) contentView.findViewById(R.id.searchBtnBox);
			searchBtnBox.setOnClickListener(activityListener);

			TextView searchTextBtn = (TextView) contentView.findViewById(R.id.searchTextBtn);// 搜索按钮，属于输入框
			searchTextBtn.setOnClickListener(activityListener);
			TextView closePopupTextBtn = (TextView) contentView.findViewById(R.id.closePopup);
			closePopupTextBtn.setOnClickListener(activityListener);

		}

		EditText keywordInp = (EditText) searchDialogView.findViewById(R.id.searchInp);
		if (!Utils.isNullOrEmpty(searchByKeyword)) {
			keywordInp.setText(searchByKeyword);
		}

		if (topSearchesList == null) {
			PullTopSearchesThread pullTab = new PullTopSearchesThread();
			pullTab.start();
		} else {
			showTopSearches();
		}

		// Guards against showing the reused dialog a second time while it is already on screen.
		if (!searchDialogView.isShowing()) {
			searchDialogView.show();
		}
	}

	/**
	 * Runs on a worker thread and asks for AppConst.TOP_9 entries. If the request throws, no
	 * message is sent and topSearchesList stays null.
	 */
	private void loadTopSearches() {
		try {
			Map<String, String> argsMap = new HashMap<String, String>();

			argsMap.put("l", "" + (AppConst.TOP_9));

			Message msg = new Message();
			String jsonMsg = new RequestWS().request(context, argsMap, LesConst.WEB_SERVICE_ROOT + "/app/topsearch");

			MsgWrapper.wrap(jsonMsg, msg);
			topSearchesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the list, and renders it only if parsing succeeds. An empty or null result leaves the
	 * previous state as it was.
	 */
	private void parseTopSearchesItems(Bundle bd) {
		String result = bd.getString(AppConst.RESULT_LIST);

		if (!Utils.isNullOrEmpty(result)) {
			try {
				topSearchesList = new JSONArray(result);
				showTopSearches();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing until the search dialog exists. It copies each entry's id and keyword into maps
	 * for TopSearchesAdapter, and reveals the section only when there is at least one entry.
	 */
	private void showTopSearches() {
		if (searchDialogView != null) {

			LinearLayout topSearchesView = (LinearLayout) searchDialogView.findViewById(R.id.topSearches);
			GridView topSearchesListView = (GridView) searchDialogView.findViewById(R.id.topSearchesBox);

			try {
				final List<Map<String, Object>> topSearchesArr = new ArrayList<Map<String, Object>>();

				JSONObject topSearchJsonObject;
				Map<String, Object> item;
				for (int i = 0; i < topSearchesList.length(); i++) {
					topSearchJsonObject = (JSONObject) topSearchesList.get(i);

					item = new HashMap<String, Object>();
					// get throws JSONException for a missing field. The catch below then skips the
					// rest, so the grid keeps its previous adapter.
					item.put("id", topSearchJsonObject.get("id"));
					item.put("keyword", topSearchJsonObject.get("keyword"));

					topSearchesArr.add(item);
				}

				TopSearchesAdapter topSearchesListAdapter = new TopSearchesAdapter(context, topSearchesArr);

				topSearchesListView.setAdapter(topSearchesListAdapter);

				topSearchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The tapped keyword becomes searchByKeyword and stays in every later
						// query until another keyword replaces it.
						String hint = "" + topSearchesArr.get(position).get("keyword");
						searchByKeyword = hint;
						searchDialogView.cancel();// 点击后自动关闭对话框

						loadTabResults();
					}
				});

				if (topSearchesList.length() > 0) {
					topSearchesView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the filter dialog once. The two checkbox rows toggle their own state, and the pick
	 * button opens the category picker. Confirm copies the picked category id into
	 * filterByCategory and reloads the list.
	 */
	private void popupFilterDialog() {
		if (filterDialogView == null) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.common_search_filter, null);
			filterDialogView = new TransparentDialog(context, contentView);

			RelativeLayout filterByOfferBox = (RelativeLayout) contentView.findViewById(R.id.filterByOfferBox);
			filterByOfferBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's tag is its checked state: null or empty means off and on means on;
					// each click flips the tag and the check image together.
					String isOn = (String) v.getTag();
					ImageView checkBox = (ImageView) v.findViewById(R.id.filterByOfferCheck);
					if (Utils.isNullOrEmpty(isOn)) {
						v.setTag("on");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});

			RelativeLayout filterByCheckBox = (RelativeLayout) contentView.findViewById(R.id.filterByCheckBox);
			filterByCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String isOn = (String) v.getTag();
					ImageView checkBox = (ImageView) v.findViewById(R.id.filterByCheckBoxCheck);
					if (Utils.isNullOrEmpty(isOn)) {
						v.setTag("on");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});

			ImageView unpickCategory = (ImageView) contentView.findViewById(R.id.unpickCategory);
			final TextView categoryPicked = (TextView) contentView.findViewById(R.id.categoryPicked);
			// radioCatName and radioCatId belong to ListActivityBase; a name picked earlier is
			// shown when the dialog is first built.
			if (!Utils.isNullOrEmpty(radioCatName)) {
				categoryPicked.setText(radioCatName);
			}

			final ImageView pickCategory = (ImageView) contentView.findViewById(R.id.pickCategory);
			pickCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no categories loaded yet, a fetch is started. catRespHandler only
					// stores and renders the result, so the picker opens on a later tap once
					// catsJSONArray is set.
					if (catsJSONArray == null) {
						PullCatThread pullTab = new PullCatThread();
						pullTab.start();
					} else {
						pickRadioCatsData(catsJSONArray);
					}
				}
			});
			// Clearing the pick swaps the icons back and drops both the label's tag and the
			// base-class selection, so confirm then removes the category filter.
			unpickCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickCategory.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					categoryPicked.setText(getResources().getString(R.string.browse_by_category));
					categoryPicked.setTag(null);
					radioCatId = null;
					radioCatName = null;
				}
			});

			Button confirmFilterBtn = (Button) contentView.findViewById(R.id.confirmFilter);
			confirmFilterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 更新筛选条件
					String catId = (String) categoryPicked.getTag();

					if (Utils.isNullOrEmpty(catId)) {
						filterByCategory = "";
					} else {
						filterByCategory = catId;
					}

					filterDialogView.cancel();// 点击后自动关闭对话框
					loadTabResults();
				}
			});

			TextView closePopup = (TextView) contentView.findViewById(R.id.closePopup);
			closePopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterDialogView.dismiss();
				}
			});
		}

		if (!filterDialogView.isShowing()) {
			filterDialogView.show();
		}
	}

	/**
	 * Shows the picked category's name and id in the filter dialog and swaps the pick icon for the
	 * unpick icon. It reads views from filterDialogView, so the dialog must have been built.
	 */
	@Override
	protected void setRadioCatData() {
		final TextView categoryPicked = (TextView) filterDialogView.findViewById(R.id.categoryPicked);
		if (!Utils.isNullOrEmpty(radioCatName)) {
			categoryPicked.setText(radioCatName);
			categoryPicked.setTag(radioCatId);
		}
		((ImageView) filterDialogView.findViewById(R.id.pickCategory)).setVisibility(View.GONE);
		((ImageView) filterDialogView.findViewById(R.id.unpickCategory)).setVisibility(View.VISIBLE);
	}

	/**
	 * 分享应用下载链接到第三方
	 */
	private void shareTo(Drawable contentDrawable) {
		// The share text is the download guidance string followed by the apk path under
		// LesConst.WEBSITE_ROOT. It is sent as subject, text, sms_body and Kdescription extras,
		// through a chooser titled 分享至.
		String appName = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/Together.apk";

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, appName);
		intent.putExtra("sms_body", appName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", appName);
		intent.setType("text/plain");

		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Html.ImageGetter that returns null at once and loads the image in an AsyncTask. A successful
	 * load is passed to shareTo rather than shown in the TextView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		@Override
		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}

		/**
		 * A box as wide as the default display and three quarters as tall; for example, width 1080
		 * gives 1080 by 810.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();

			int height = width * 3 / 4;

			return new Rect(0, 0, width, height);

		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				// Runs on the UI thread after the download; a failed load gives null and nothing
				// is shared.
				if (result != null) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			/**
			 * Downloads and decodes the image, passes the bitmap through maxZoom, then scales its
			 * bounds to fit the default box without enlarging it. Example: 2160x1000 against
			 * 1080x810 gives scales 2.0 and about 1.23. The larger, 2.0, wins, so the bounds
			 * become 1080x500. A 500x300 image gives scales below 1, which are clamped to 1,
			 * keeping 500x300.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				Bitmap bitmap = null;
				try {
					URL url = new URL(urlString);
					bitmap = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(context.getResources(), null, url
							.openStream(), "", null));
					maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}
				Rect defaultImageBounds = getDefaultImageBounds(context);
				int defWidth = defaultImageBounds.width();
				int defHeight = defaultImageBounds.height();

				double imgScale = drawable.getIntrinsicWidth() / (double) defWidth;
				if ((drawable.getIntrinsicHeight() / (double) defHeight) > imgScale) {
					imgScale = drawable.getIntrinsicHeight() / (double) defHeight;
				}
				if (imgScale < 1) {
					imgScale = 1;
				}

				drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / imgScale), (int) (drawable.getIntrinsicHeight() / imgScale));

				return drawable;
			}
		}
	}

	/**
	 * Records the visible window for paging; positions include the header. Example: first visible
	 * 3 with 6 rows visible gives a last index of 3 + 6 - 1 = 8, which is above 6, so the header
	 * goes INVISIBLE. INVISIBLE keeps its space in the list.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;// 初始化可见元素个数
		this.visibleLastIndex = visibleItemCount + firstVisibleItem - 1;

		if (6 < this.visibleLastIndex) {
			headerView.setVisibility(View.INVISIBLE);
		} else if (this.visibleLastIndex <= 6) {
			headerView.setVisibility(View.VISIBLE);
		}
	}

	// 滚动停止且列表尾部（加载更多）可见时加载下一页
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}

		int itemLastIndex = adapter.getCount() - 1;// 数据集最后一项的索引

		// 列表含头部视图，故加 1 后再加 1 为尾部视图的索引
		int limitItemIndex = itemLastIndex + 1 + 1;
		// Example: 20 adapter rows give itemLastIndex 19 and footer index 21. When scrolling stops
		// with position 21 as the last visible one, loadMore(20) asks for rows from offset 20.
		if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == limitItemIndex) {
			if (!loading) {
				// loadMore clears loading when there is nothing left to fetch, but this assignment
				// sets it back to true, so no further request starts until loadTabResults resets
				// the flags.
				loadMore(itemLastIndex + 1);
				loading = true;
			}
		}
	}

	/**
	 * Requests the page starting at row offset from, unless the server total is reached or the
	 * last page was short. The footer shows while the worker thread runs, and moreResultsHandler
	 * hides it again. Example: with itemCount 35, from 30 fetches and from 40 does not.
	 */
	public void loadMore(final int from) {

		if (from >= itemCount || !hasMore) {
			loading = false;

		} else {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, from);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		}

	}
}
