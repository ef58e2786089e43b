/*
 * Shows a product search screen: it reads search filters from the launching Intent, fetches the
 * first page of results on a background thread, and lists them, paging in more results as the user
 * scrolls to the list footer. Each network call runs off the UI thread, wraps its response into a
 * Message with MsgWrapper, and posts it to one of several Handlers that update the views on the UI
 * thread. The filter fields are shared by pullData, reloadPage and the click listener. Changing
 * the keyword or a filter, or tapping a category or tag link, starts a fresh instance of this
 * activity with new extras instead of re-querying in place. Paging state (itemCount, hasMore,
 * loading, hasHeader and the scroll positions) is shared between the scroll callbacks and
 * moreResultsHandler.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.xyz.adapter.AdsProductListAdapter;
import com.xyz.adapter.BchainAdsProductListAdapter;
import com.xyz.adapter.JsonColsProductListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.FeedbackActivity;
import com.xyz.together.FriendSearchHintActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.ads.LoadAdsWS;
import com.xyz.together.webservice.endpoint.ads.LoadBchainAdsWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's scroll listener itself, so onScroll can record the visible range and
 * onScrollStateChanged can request the next page.
 */
public class SearchTxActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Holds this activity so inner listeners, background threads, adapters and web-service calls
	 * can all use it as their Context.
	 */
	private final Context context = this;
	private static int windowWidth;
	
	private ImageView backBtnView;
	private TextView pageTitleView;

	private RelativeLayout optsBtnBoxView;
	
	private LinearLayout locBoxView;
	
	private TextView postNewItemView;
	
	private ImageView bannerAdView;
	private LinearLayout bchainAdResultsBoxView;
	/**
	 * Receives the wrapped response of loadBchainAds on the UI thread and passes a successful one
	 * to parseBchainAds.
	 */
	private Handler bchainAdsHandler;
	
	private RelativeLayout searchBoxView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	
	private TextView filterBtnView;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	/**
	 * Query state read from the Intent extras in onCreate; pullData turns the non-empty values
	 * into request parameters, and reloadPage and the filter dialog copy them into the next
	 * instance's extras.
	 */
	private String proIdNew;
	private String keyword;
	private String sort;
	/**
	 * exchange, top and rare are flags compared against LesConst.YES; a missing or unparsable
	 * extra leaves them at LesConst.NO.
	 */
	private int exchange = LesConst.NO;
	private String price;
	
	private String tag;
	private String type = null;
	private String catId = null;
	private String catName = null;
	private String itemType = null;
	private String recommends = null;
	private int top = LesConst.NO;
	private int rare = LesConst.NO;
	private String searchType;
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	private View loadMoreView;
	private JsonColsProductListAdapter adapter;
	/**
	 * Total result count reported by the first response; loadMore stops requesting once the start
	 * offset reaches it.
	 */
	private int itemCount = 0;

	
	private LinearLayout tabBoxEmptyView;
	private TextView tabEmptyView;
	private ImageView tabEmptyIconView;
	
	/**
	 * Created on the first options tap and reused for later taps.
	 */
	private PopupWindow settingsWindow;
	public Dialog progressDialog;
	
	private CommonDialog facetsFilterDialogView;
	
	/**
	 * visibleItemCount and visibleLastIndex are refreshed on every onScroll; hasMore turns false
	 * once a page comes back short; loading blocks overlapping page requests; hasHeader becomes 1
	 * once the promotions header is added, shifting list positions by one.
	 */
	private int visibleItemCount;
	private boolean hasMore = true;
	private boolean loading = false;
	private int visibleLastIndex = 0;
	private int hasHeader = 0;
	
	private View headerView;
	private Handler promotionsHandler;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	
	private Handler digitchanAdsHandler;
	private CommonDialog filterDialogView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// Every extra is optional; an absent string extra stays null, which pullData and
		// reloadPage both treat as no filter.
		Intent intent = getIntent();
		if (intent != null) {
			proIdNew = intent.getStringExtra(LesConst.DATA_INSERTED);
			keyword = intent.getStringExtra("k");
			sort = intent.getStringExtra("sort");
			exchange = Utils.toIntValue(intent.getStringExtra("exchange"), LesConst.NO);
			price = intent.getStringExtra("price");
			
			tag = intent.getStringExtra("tag");
			type = intent.getStringExtra("type");
			catId = intent.getStringExtra("cat_id");
			catName = intent.getStringExtra("cat_name");
			recommends = intent.getStringExtra("recommends");
			itemType = intent.getStringExtra("item_type");
			top = Utils.toIntValue(intent.getStringExtra("top"), LesConst.NO);
			rare = Utils.toIntValue(intent.getStringExtra("rare"), LesConst.NO);
			searchType = intent.getStringExtra("search_type");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.search_tx_title));

		locBoxView = (LinearLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locTextView = (TextView) findViewById(R.id.locText);
		fillCountryText();
		
		optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);
		
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);

		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setFocusableInTouchMode(true);
		// Prefilling the box matters because reloadPage reads the keyword back from this field, so
		// a refresh repeats the same search when nothing new is typed.
		if (keyword != null) {
			searchInpView.setText(keyword);
		}
		
		filterBtnView = (TextView) findViewById(R.id.filterBtn);
		filterBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The footer doubles as the paging trigger: onScrollStateChanged compares the last visible
		// position with the footer's position.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		/*******************
		 * b- not found
		 ******************/
		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		
		postNewItemView = (TextView) findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);
		
		/*
		 * e- not found
		 */
		
		this.respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					searchBoxView.setVisibility(View.VISIBLE);

					int rspCode = msg.what;
					Bundle bundle = msg.getData();
					// A non-YES code is shown as a connection failure, while an exception during
					// parsing shows the data-unloaded text instead.
					if (rspCode == LesConst.YES) {
						parseResults(bundle);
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
		
		// Runs on the UI thread after a loadMore thread posts; loading is cleared first, so even a
		// failed page lets the next scroll to the bottom try again.
		this.moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int rspCode = msg.what;
					Bundle bundle = msg.getData();
					if (rspCode == LesConst.YES) {
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							// After the new rows are drawn, the selection is moved back near the
							// old position: e.g. visibleLastIndex 11 with 6 rows visible selects
							// position 7, so the list does not jump.
							adapter.notifyDataSetChanged();
							/* b- keep displaying the original page */
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
							/* e- keep displaying the original page */
						}
					} else {
						Toast.makeText(SearchTxActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchTxActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Same response pattern as the other handlers: a YES code goes to the parser, and any
		// other code or an exception shows a toast.
		this.digitchanAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int rspCode = msg.what;
					Bundle bundle = msg.getData();
					if (rspCode == LesConst.YES) {
						parsedigitchanAds(bundle);
					} else {
						Toast.makeText(SearchTxActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchTxActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		this.bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int rspCode = msg.what;
					Bundle bundle = msg.getData();
					if (rspCode == LesConst.YES) {
						parseBchainAds(bundle);
					} else {
						Toast.makeText(SearchTxActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchTxActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Promotions are optional, so failures and exceptions here are silent and the list simply
		// has no header.
		this.promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int rspCode = msg.what;
					Bundle bundle = msg.getData();
					if (rspCode == LesConst.YES) {
						parseAppPromotionss(bundle);
					}
				} catch (Exception e) {
					
				}
			}
		};
		
		// Started last, so every Handler above is already assigned before the thread can post its
		// response.
		new PullThread().start();
	}

	/**
	 * Performs the ads request synchronously on the calling thread and posts the wrapped response
	 * to digitchanAdsHandler; if anything throws, nothing is posted.
	 */
	protected void loaddigitchanAds(int _appId) {
		try {
			String responseText = new LoadAdsWS().request(this.context, _appId, 2);
			Message msg = new Message();
			MsgWrapper.wrap(responseText, msg);
			digitchanAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void loadBchainAds() {
		try {
			String responseText = new LoadBchainAdsWS().request(this.context, 3);
			Message msg = new Message();
			MsgWrapper.wrap(responseText, msg);
			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the "rl" JSON array from the bundle and lets AdsProductListAdapter build its item
	 * views; a malformed array is logged and ignored.
	 */
	private void parsedigitchanAds(Bundle bundle) {
		String rl = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(rl)) {
			try {
				JSONArray rlArr = new JSONArray(rl);
				AdsProductListAdapter m_adapter = new AdsProductListAdapter(context, rlArr, null);
				m_adapter.addViews();
				List<View> items = m_adapter.getItems();
				if (items != null && items.size() > 0) {
					if (items.size() > 0) {
						View slideBoxView = items.get(0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the first view built by the adapter is added to bchainAdResultsBoxView, whatever the
	 * length of the array.
	 */
	private void parseBchainAds(Bundle bundle) {
		String rl = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(rl)) {
			try {
				JSONArray rlArr = new JSONArray(rl);
				BchainAdsProductListAdapter m_adapter = new BchainAdsProductListAdapter(context, rlArr);
				m_adapter.addViews();
				List<View> items = m_adapter.getItems();
				if (items != null && items.size() > 0) {
					if (items.size() > 0) {
						View itemView = items.get(0);
						bchainAdResultsBoxView.addView(itemView);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*********************
	 * b- pull data in a background thread, not in UI thread.
	 ***********************/
	class PullThread extends Thread {
		/**
		 * This thread gets its own Looper before the request and quits it before loop(), so it ends
		 * once the first page is posted to respHandler on the UI thread.
		 */
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	// retrieval
	/**
	 * search online by category or keyword
	 * @param msg receives the wrapped response
	 * @param s start offset
	 */
	private void pullData(Message msg, int s) {
		try {
			Map mapping = new HashMap();
			
			if (!Utils.isNullOrEmpty(sort))
				mapping.put("sort", "" + sort);
			if (!Utils.isNullOrEmpty(catId))
				mapping.put("filter_by_category", "" + catId);
			if (!Utils.isNullOrEmpty(keyword))
				mapping.put("filter_by_keyword", "" + keyword);
			if (!Utils.isNullOrEmpty(price))
				mapping.put("price", "" + price);
			if (!Utils.isNullOrEmpty(tag))
				mapping.put("tag", "" + tag);
			if (top == LesConst.YES)
				mapping.put("top", "" + top);
			if (rare == LesConst.YES)
				mapping.put("rare", "" + rare);
			if (!Utils.isNullOrEmpty(type))
				mapping.put("type", "" + type);
			if (!Utils.isNullOrEmpty(itemType))
				mapping.put("item_type", "" + itemType);
			if (!Utils.isNullOrEmpty(recommends))
				mapping.put("recomm", "" + recommends);
			// The product type and page size are sent on every request; the filters are added
			// only when set, so empty values are never sent as filters.
			mapping.put("product_type", AppConst.APP_ID);
			mapping.put("s", "" + s);
			mapping.put("l", "" + LesConst.TOP_10);
			
			// The same parameters with a larger s fetch the later pages from the search endpoint
			// under LesConst.WEB_SERVICE_ROOT.
			String responseText = new RequestWS().request(this.context, mapping, LesConst.WEB_SERVICE_ROOT + "/app/search");
			MsgWrapper.wrap(responseText, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//e- pull data in a background thread, not in UI thread.
	
	private void parseResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		
		String city = Utils.toStringValue(bundle.get("city"), "");
		if (!Utils.isNullOrEmpty(city)) {
			try {
				JSONObject cityObj = new JSONObject(city);
				// The title becomes a fixed prefix plus city_name; a malformed city string only
				// skips the retitle.
				pageTitleView.setText("同城产品：" + cityObj.getString("city_name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// An empty string is still passed on, and listResults turns it into the empty state as
		// well.
		if (resultList == null) {
			showNoResults();
		} else {
			fillInitialResults(resultList);
		}
	}
	
	/**
	 * show no results
	 */
	private void showNoResults() {
		tabBoxEmptyView.setVisibility(View.VISIBLE);
		resultListBoxView.setVisibility(View.GONE);
	}
	
	/**
	 * hide no results
	 */
	private void hideNoResults() {
		tabBoxEmptyView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);
	}
	
	private void fillInitialResults(String results) {
		if (results != null) {
			listResults(results);
		} else {
			showNoResults();
		}
	}
	
	/**
	 * Hides the failure box first, so a successful retry clears an earlier error.
	 */
	private void listResults(String results) {
		loadFailedBoxView.setVisibility(View.GONE);
		if (Utils.isNullOrEmpty(results)) {
			showNoResults();
		} else {
			initAdapter(results);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			// A new result set always starts at the top of the list.
			listViewView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Builds a new adapter over the parsed array and switches between the list and the empty view
	 * according to the array's length. Callers pass a non-empty string; an unparsable one is
	 * logged, and the adapter is not replaced.
	 */
	private void initAdapter(String result) {
		JSONArray jsonArray = null;
		try {
			if (result != null) {
				jsonArray = new JSONArray(result);
			}

			if (jsonArray.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}
			
			adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, 
					jsonArray, activityListener, rootActivityListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts each object of the new page into the array returned by adapter.getProArr(); the caller
	 * notifies the adapter afterwards. A page shorter than LesConst.TOP_10, the same size sent as
	 * "l", ends paging: e.g. if that size were 10, a page of 4 sets hasMore to false.
	 */
	private void listMoreItems(String results) {
		try {
			JSONArray rlArr = new JSONArray(results);
			JSONArray dataArr = adapter.getProArr();
			for (int i = 0; i < rlArr.length(); i++) {
				dataArr.put(rlArr.getJSONObject(i));
			}
			
			if (rlArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * b- loading more items while scrolling down
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// e.g. firstVisibleItem 8 with 5 visible gives visibleLastIndex 12, the position compared
		// with the footer when scrolling stops.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Reads adapter, which is assigned once the first page has been listed. lastIndex is the
		// footer's position: the number of adapter rows, plus one for the header when there is
		// one.
		int itemLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1);
		int lastIndex = itemLastIndex + 1;
		
		// The next page is requested only when scrolling has stopped, the footer is the last
		// visible view and no request is in flight.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && 
				visibleLastIndex == lastIndex && loading == false) {
			// The start offset is twice the footer position: e.g. 5 adapter rows and no header
			// give itemLastIndex 4, lastIndex 5 and start 10; with the header, start is 12.
			int l = lastIndex * 2;
			loadMore(l);
			loading = true;
		}
	}
	
	/**
	 * Shows the footer spinner and fetches the page at start on a new thread, which posts it to
	 * moreResultsHandler. When start has reached itemCount, or a short page has already set
	 * hasMore to false, it only clears loading.
	 */
	public void loadMore(final int start) {
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			
			// get more items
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
	 * Fetches the top items for the current category and keyword, limited to LesConst.TOP_5, and
	 * posts them to promotionsHandler.
	 */
	protected void loadAppPromotions() {
		try {
			String responseText = new ShowTopItemsWS().request(this.context, catId, keyword, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(responseText, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a header only when the response has items; setting hasHeader to 1 makes
	 * onScrollStateChanged count the header when it locates the footer.
	 */
	private void parseAppPromotionss(Bundle bundle) {
		String rl = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(rl)) {
			headerView = getLayoutInflater().inflate(R.layout.search_header_view, null);
			listViewView.addHeaderView(headerView);
			
			topItemsTitleView = (TextView) headerView.findViewById(R.id.topItemsTitle);
			
			resultsBox4TopView = (ViewFlipper) headerView.findViewById(R.id.resultsBox4Top);
			hasHeader = 1;
			
			try {
				JSONArray rlArr = new JSONArray(rl);
				
				boolean needAnimation = false;
				boolean autoPlay = true;
				JsonRowProductListAdapter m_adapter = new JsonRowProductListAdapter(context, 
						rootActivityListener, rlArr, needAnimation, autoPlay);
				m_adapter.addViews();
				List<View> items = m_adapter.getItems();
				if (items != null && items.size() > 0) {
					// Each built view becomes one page of the ViewFlipper, which startFlipping
					// then cycles through.
					for (int i = 0; i < items.size(); i++) {
						View view = items.get(i);
						
						resultsBox4TopView.addView(view);
					}
				}
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * e- loading more items while scrolling down
	 */

	@Override
	protected void reloadPage() {
		String keyword = searchInpView.getText().toString().trim();
		Bundle bundle = new Bundle();

		if (!Utils.isNullOrEmpty(keyword)) {
			bundle.putString("k", keyword);
		}
		if (proIdNew != null) {
			bundle.putString(LesConst.DATA_INSERTED, proIdNew);
		}
		if (sort != null) {
			bundle.putString("sort", sort);
		}
		if (exchange == LesConst.YES) {
			bundle.putString("exchange", "" + exchange);
		}
		if (top == LesConst.YES) {
			bundle.putString("top", "" + top);
		}
		if (rare == LesConst.YES) {
			bundle.putString("rare", "" + rare);
		}
		if (type != null) {
			bundle.putString("type", type);
		}
		if (itemType != null) {
			bundle.putString("item_type", itemType);
		}
		if (catId != null) {
			bundle.putString("cat_id", catId);
		}
		if (catName != null) {
			bundle.putString("cat_name", catName);
		}
		if (recommends != null) {
			bundle.putString("recommends", recommends);
		}
		bundle.putString("l", "" + pageSize);
		
		Intent intent = new Intent(this, SearchTxActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * One listener shared by the header buttons, popup options, filter dialog buttons, empty-state
	 * views and the item views the adapter builds; it branches on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.optsBtnBox == view.getId()) {
				// The popup's options point back at this same listener, so their taps come through
				// the branches below.
				if (settingsWindow == null) {
					View popView = LayoutInflater.from(context).inflate(R.layout.home_popup_opts, null);
					LinearLayout popOpt = (LinearLayout) popView.findViewById(R.id.popupOpt1);
					popOpt.setOnClickListener(activityListener);
					popOpt = (LinearLayout) popView.findViewById(R.id.popupOpt3);
					popOpt.setOnClickListener(activityListener);
					popOpt = (LinearLayout) popView.findViewById(R.id.popupOpt4);
					popOpt.setOnClickListener(activityListener);
					popOpt = (LinearLayout) popView.findViewById(R.id.popupOpt5);
					popOpt.setOnClickListener(activityListener);
					
					settingsWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// A background drawable together with the outside-touchable setting lets a tap
					// outside the popup dismiss it.
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// The x offset of -160 places the popup 160 pixels to the left of the options
				// button's left edge.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
				settingsWindow.update();
			} else if (R.id.popupOpt1 == view.getId()) {
				settingsWindow.dismiss();

				Drawable shareImage = getResources().getDrawable(R.drawable.app_android);
				shareTo(shareImage);
			} else if (R.id.popupOpt2 == view.getId()) {
				settingsWindow.dismiss();

				Intent intent = new Intent(SearchTxActivity.this, FriendSearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.popupOpt3 == view.getId()) {
				settingsWindow.dismiss();
				
				// Adding a product requires login; otherwise the login popup is shown. The shared
				// edit state is cleared before the add screen opens.
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					
					Intent intent = new Intent(SearchTxActivity.this, AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt4 == view.getId()) {
				settingsWindow.dismiss();
				
				Intent intent = new Intent(SearchTxActivity.this, FeedbackActivity.class);
				startActivity(intent);
			} else if (R.id.popupOpt5 == view.getId()) {
				settingsWindow.dismiss();
				
				Intent intent = new Intent(SearchTxActivity.this, AboutMembershipActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == view.getId() || R.id.refreshBtn == view.getId()) {
				reloadPage();
			} else if (R.id.linkItem == view.getId()) {
				Bundle bundle = new Bundle();
				
				// The link's tag is colon-separated: "cat:<id>" carries only a category, while
				// "tag:<id>:<catId>:<encoded name>" also carries the tag's category, whose name is
				// decoded with Utils.decodeUTF8. The link's own text becomes the category name or
				// the keyword.
				String[] tagArr = view.getTag().toString().split(":");
				String tagType = tagArr[0];
				String tagId = tagArr[1];
				String tagName = ((TextView) view).getText().toString();
				if ("cat".equals(tagType)) {
					bundle.putString("cat_id", tagId);
					bundle.putString("cat_name", tagName);
				} else if ("tag".equals(tagType)) {
					bundle.putString("tag", tagId);
					bundle.putString("k", tagName);
					bundle.putString("cat_id", tagArr[2]);
					bundle.putString("cat_name", Utils.decodeUTF8(tagArr[3]));
				}
				
				// Only sort and exchange carry over from the current search; the other filters are
				// not passed to the new search.
				if (sort != null) {
					bundle.putString("sort", sort);
				}
				if (exchange == LesConst.YES) {
					bundle.putString("exchange", "" + exchange);
				}
				bundle.putString("l", "" + pageSize);
				
				Intent intent = new Intent(SearchTxActivity.this, SearchTxActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.closeSearchFiltersPopupWrapper == view.getId()) {
				facetsFilterDialogView.cancel();
			} else if (R.id.filterBtn == view.getId()) {
				View dialogView = LayoutInflater.from(context).inflate(R.layout.search_filter, null);
				
				if (filterDialogView == null) {
					filterDialogView = new CommonDialog(SearchTxActivity.this.context, dialogView);
				}
				// The toggles in each row split the display width minus 65 equally: e.g. 1080 - 65
				// = 1015 across 4 toggles gives 253 each by integer division, and confirm and
				// cancel get 507 each.
				int dialogWidth = filterDialogView.getWindow().getWindowManager().getDefaultDisplay().getWidth() - 65;
				
				// sort by
				RadioGroup ll = (RadioGroup) dialogView.findViewById(R.id.sortByBox);
				ll.setOnCheckedChangeListener(toggleListener);
				int chNum = ll.getChildCount();
				int w = dialogWidth / chNum;
				for (int i = 0; i < chNum; i++) {
					ToggleButton btn = (ToggleButton) ll.getChildAt(i);
					btn.setWidth(w);
					// The toggle whose tag equals the current sort is checked; when no sort is
					// set, the best-match toggle is checked instead.
					if (btn.getTag().toString().equals(sort)) {
						btn.setChecked(true);
					} else {
						btn.setChecked(false);
					}
				}
				if (Utils.isNullOrEmpty(sort)) {
					((ToggleButton) dialogView.findViewById(R.id.bestMatch)).setChecked(true);
				}
				
				// price
				ll = (RadioGroup) dialogView.findViewById(R.id.priceBox);
				ll.setOnCheckedChangeListener(toggleListener);
				chNum = ll.getChildCount();
				w = dialogWidth / chNum;
				for (int i = 0; i < chNum; i++) {
					ToggleButton btn = (ToggleButton) ll.getChildAt(i);
					btn.setWidth(w);
					// A combined price such as "A|C" matches no single tag, so in that case every
					// price toggle is left unchecked.
					if (btn.getTag().toString().equals(price)) {
						btn.setChecked(true);
					} else {
						btn.setChecked(false);
					}
				}
				Button btn = (Button) filterDialogView.findViewById(R.id.confirmFilter);
				w = dialogWidth / 2;
				btn.setWidth(w);
				btn.setOnClickListener(activityListener);
				
				btn = (Button) filterDialogView.findViewById(R.id.cancelFilter);
				btn.setWidth(w);
				btn.setOnClickListener(activityListener);
				
				filterDialogView.show();
			} else if (R.id.confirmFilter == view.getId()) {
				filterDialogView.cancel();
				
				Bundle bundle = new Bundle();

				String sort = null;
				int selRadioId = ((RadioGroup) filterDialogView.findViewById(R.id.sortByBox)).getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, hence the test for a
				// positive id.
				if (selRadioId > 0) {
					sort = ((ToggleButton) filterDialogView.findViewById(selRadioId)).getTag().toString();
				}
				if (!Utils.isNullOrEmpty(sort)) {
					bundle.putString("sort", sort);
				}
				
				// Checked price tags are joined with "|": e.g. price1 and price3 checked with tags
				// A and C give "A|C|", trimmed to "A|C"; with none checked, no price extra is
				// sent.
				StringBuffer price = new StringBuffer();
				LinearLayout ll = (LinearLayout) filterDialogView.findViewById(R.id.priceBox);
				ToggleButton btn = (ToggleButton) ll.findViewById(R.id.price1);
				if (btn.isChecked()) {
					price.append(btn.getTag().toString()).append("|");
				}
				btn = (ToggleButton) ll.findViewById(R.id.price2);
				if (btn.isChecked()) {
					price.append(btn.getTag().toString()).append("|");
				}
				btn = (ToggleButton) ll.findViewById(R.id.price3);
				if (btn.isChecked()) {
					price.append(btn.getTag().toString()).append("|");
				}
				btn = (ToggleButton) ll.findViewById(R.id.price4);
				if (btn.isChecked()) {
					price.append(btn.getTag().toString()).append("|");
				}
				if (price.toString().endsWith("|")) {
					price.deleteCharAt(price.length() - 1);
					bundle.putString("price", price.toString());
				}
				
				String keyword = searchInpView.getText().toString().trim(); // new keyword
				// Without a keyword or a category there is nothing to search, so no new screen
				// opens, even though the dialog is already closed.
				if ((Utils.isNullOrEmpty(keyword) && Utils.isNullOrEmpty(catId))) {
					return ;
				}
				if (!Utils.isNullOrEmpty(keyword)) {
					bundle.putString("k", keyword);
				}
				if (exchange == LesConst.YES) {
					bundle.putString("exchange", "" + exchange);
				}
				if (top == LesConst.YES) {
					bundle.putString("top", "" + top);
				}
				if (rare == LesConst.YES) {
					bundle.putString("rare", "" + rare);
				}
				if (!Utils.isNullOrEmpty(type)) {
					bundle.putString("type", type);
				}
				if (!Utils.isNullOrEmpty(itemType)) {
					bundle.putString("item_type", itemType);
				}
				if (!Utils.isNullOrEmpty(catId)) {
					bundle.putString("cat_id", catId);
				}
				if (!Utils.isNullOrEmpty(catName)) {
					bundle.putString("cat_name", catName);
				}
				if (!Utils.isNullOrEmpty(recommends)) {
					bundle.putString("recommends", recommends);
				}
				bundle.putString("l", "" + pageSize);
				
				Intent intent = new Intent(SearchTxActivity.this, SearchTxActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.cancelFilter == view.getId()) {
				filterDialogView.cancel();
			} else if (R.id.posterPhoto == view.getId() || R.id.adderPhoto == view.getId() || R.id.posterName == view.getId() || 
					R.id.adderPhoto0 == view.getId() || R.id.posterName0 == view.getId() ||  
					R.id.adderPhoto1 == view.getId() || R.id.posterName1 == view.getId()) {
				// Poster and adder views carry the user id as their tag.
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(SearchTxActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == view.getId() || R.id.favsIcon0 == view.getId() || R.id.favsIcon1 == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by the product id; e.g. "on42" with a
					// count of 5 shows 4, the off icon and the tag "off42". The view is updated
					// before favPro is called.
					String favTag = view.getTag().toString();
					String proId = favTag.replace("on", "").replace("off", "");
					
					LinearLayout priceBoxView = (LinearLayout) view.getParent();
					TextView favsCountView = (TextView) priceBoxView.findViewById(R.id.favsCount);
					// The count may sit under any of the three ids, so each is tried in turn
					// within the icon's parent.
					if (favsCountView == null) {
						favsCountView = (TextView) priceBoxView.findViewById(R.id.favsCount0);
					}
					if (favsCountView == null) {
						favsCountView = (TextView) priceBoxView.findViewById(R.id.favsCount1);
					}
					int favsCount = Utils.toIntValue(favsCountView.getText());
					if (favTag.startsWith("on")) {
						favsCount--;
						favsCountView.setText("" + favsCount);
						((ImageView) view).setImageResource(R.drawable.ilike_off);
						((ImageView) view).setTag("off" + proId);
						favsCountView.setTextColor(SearchTxActivity.this.context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCount++;
						favsCountView.setText("" + favsCount);
						((ImageView) view).setImageResource(R.drawable.ilike_on);
						((ImageView) view).setTag("on" + proId);
						favsCountView.setTextColor(SearchTxActivity.this.context.getResources().getColor(R.color.red_letter));
					}
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.proItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				try {
					// Item views carry the product JSON as their tag; a tag of any other type is
					// ignored by the empty catch.
					JSONObject pro = (JSONObject) view.getTag();
					goToProduct(pro);
				} catch (Exception e) {
				}
			} else if (R.id.locBox == view.getId()) {
				pickCountries();
			} else if (R.id.postNewItem == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// A user whose cert value is 1 and who has no phone is sent to bind a mobile
					// number instead of posting.
					if (AppConst.userState.getUserCert() == 1 &&
							Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
						Intent intent = new Intent(context, BindMobileActivity.class);
						startActivity(intent);
					} else {
						AppConst.proEditState.clear();
						AppConst.proEditState.setProductType(AppConst.APP_ID);
						
						Intent intent = new Intent(context, AddProductActivity.class);
						startActivity(intent);
					}
				} else {
					SearchTxActivity.this.popupLoginWindow(null);
				}
			}
		}
	};
	
	/**
	 * Checks the tapped toggle through its parent RadioGroup, which fires toggleListener to
	 * uncheck the others.
	 */
	public void onToggle1(View view) {
		((RadioGroup) view.getParent()).check(view.getId());
	}
	
	public void onToggle2(View view) {
		((RadioGroup) view.getParent()).check(view.getId());
	}
	
	/**
	 * Makes the ToggleButtons inside a RadioGroup behave as radio buttons: only the child whose id
	 * equals checkedId stays checked.
	 */
	private RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int sNum = group.getChildCount();
			for (int i = 0; i < sNum; i++) {
				ToggleButton btn = (ToggleButton) group.getChildAt(i);
				btn.setChecked(btn.getId() == checkedId);
			}
		}
	};
	
	/**
	 * To other app
	 * @param icon share icon
	 */
	private void shareTo(Drawable icon) {
		// Shares a download text built from the guidance string and the APK path under
		// LesConst.WEBSITE_ROOT; the same text fills the subject, body and SMS extras, so
		// whichever target is picked shows it.
		String appUrl = getResources().getString(R.string.app_download_guidance) + 
				LesConst.WEBSITE_ROOT + "apps/Together.apk";
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, appUrl);
		intent.putExtra(Intent.EXTRA_TEXT, appUrl);
		intent.putExtra("sms_body", appUrl);

		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Kdescription", appUrl);
        intent.setType("text/plain");

        try {
            // A failure to start the chooser is only logged.
            startActivity(Intent.createChooser(intent, "分享至"));
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Handles taps on whole rows: product rows may carry either a ProductItemListHolder or the
	 * product JSON as their tag, and ad rows carry a link string.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (R.id.proItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				JSONObject pro = null;
				if (view.getTag() instanceof ProductItemListHolder) {
					pro = ((ProductItemListHolder) view.getTag()).item;
				} else {
					pro = (JSONObject) view.getTag();
				}
				
				goToProduct(pro);
			} else if (R.id.adItem == view.getId()) {
				// The ad link is opened with ACTION_VIEW, so the system picks an app that handles
				// that URI.
				String adLink = (String) view.getTag();
				Uri uri = Uri.parse(adLink);
				Intent intent = new Intent();   
		        intent.setAction("android.intent.action.VIEW");   
		        intent.setData(uri);  
		        context.startActivity(intent);
			}
		}
	};

}
