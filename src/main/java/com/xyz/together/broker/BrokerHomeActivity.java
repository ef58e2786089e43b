/*
 * Shows a paged, filterable list of brokers fetched from a search web service, with a list header
 * of brokers the user follows and a strip of category tabs. onCreate wires the views and builds
 * one Handler per kind of response, then starts PullThread (first page, then followed brokers when
 * logged in) and PullCatsThread (category tabs). Each worker thread calls a web service, wraps the
 * response into a Message with MsgWrapper and sends it to a handler on the main thread, which
 * parses the JSON and fills views. pullData reads keyword and the filter fields on the worker
 * thread, so they must be set before a load thread starts. Result lists are cached in the
 * "tabs_results" preferences under a key built from the filters and the current minute, and tab
 * clicks check that cache before requesting again.
 */
package com.xyz.together.broker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.AdsProductListAdapter;
import com.xyz.adapter.BchainAdsProductListAdapter;
import com.xyz.adapter.JsonBizListAdapter;
import com.xyz.adapter.JsonBizListItemAdapter;
import com.xyz.adapter.JsonNavBizListAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.AboutShopActivity;
import com.xyz.together.FeedbackActivity;
import com.xyz.together.JoinAsSponsorActivity;
import com.xyz.together.LoginActivity;
import com.xyz.together.LoginOptionsActivity;
import com.xyz.together.R;
import com.xyz.together.SponsorPageActivity;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.SearchActivity;
import com.xyz.together.profile.MyProductFavsActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.ads.LoadAdsWS;
import com.xyz.together.webservice.endpoint.ads.LoadBchainAdsWS;
import com.xyz.together.webservice.endpoint.broker.FollowBrokerWS;
import com.xyz.together.webservice.endpoint.broker.SearchBrokersWS;
import com.xyz.together.webservice.endpoint.product.ShowCategoryNavWS;
import com.xyz.together.webservice.endpoint.profile.broker.MyFollowingBrokersWS;
import com.xyz.utils.ImageUtil;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrokerHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private static final String SKIP_TEXT = "\u70b9\u51fb\u8df3\u8fc7 %d";
	
	private final Context context = this;
	private EditText searchInpView;
	private ImageView refreshBtnView;
	private RelativeLayout resultsBoxView;
	private RelativeLayout mainPageView;
	private LinearLayout bchainAdResultsBoxView;
	private Handler bchainAdsHandler;
	private Handler digitchanAdsHandler;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView bannerAdView;
	private JsonBizListAdapter adapter;
	/**
	 * Each handler consumes one response kind: respHandler the first page, tabRespHandler tab and
	 * search reloads, moreResultsHandler appended pages, followHandler follow toggles,
	 * topBizsHandler the followed brokers header and catsRespHandler the category tabs.
	 */
	private Handler respHandler, tabRespHandler, moreResultsHandler, followHandler, topBizsHandler, catsRespHandler;
	private View loadMoreView, headerView;
	private RelativeLayout backBtnBoxView;
	private LinearLayout commonSearchIconBoxView, openNewBoxView, topItemsListBoxView, tabsInnerBoxView;
	private TextView topItemsTitleView, memberTabView, recommendTabView, nearbyTabView;
	private LinearLayout memberNoticeBoxView;
	private ViewGroup container;
	
	float startX;
	float endX;
	
	/**
	 * First segment of every cache key written to or read from the "tabs_results" preferences.
	 */
	private String bizType = "broker";
	private int isMember = 0;
	
	/**
	 * Total result count reported by the server in RESULT_COUNT; loadMore stops requesting once
	 * the offset reaches it.
	 */
	private int itemCount = 0;
	
	private TextView skipView;
	
	// Used to load more
	private int visibleItemCount;
	/**
	 * loading blocks a second loadMore while one is in flight; it is set in onScrollStateChanged
	 * and cleared by moreResultsHandler, by loadMore's early return and by loadTabResults, which
	 * also resets hasMore to true.
	 */
	private boolean hasMore = true, loading = false;
    /**
     * Adapter position of the last visible row as reported by onScroll, so it counts the header
     * row.
     */
    private int visibleLastIndex = 0;
    
    /**
     * Set to 1 once followed brokers are added to the list header.
     */
    private int hasHeader = 0;
    
 // Search box
	private String keyword = "";
	/**
	 * The category, nearby and member filters are reset together on each tab click and then one of
	 * them is set from the tapped tab.
	 */
	private String filterByCat = "";
	private String filterByNearby = "";
	/**
	 * Starts at 1 to match the member tab highlighted in onCreate. It only feeds the cache keys;
	 * pullData does not send it to the search service.
	 */
	private int filterByMember = 1;
	
	public boolean canJump = false;
	
	/**
	 * Created and shown by loadTabResults; respHandler and tabRespHandler cancel it when any
	 * response arrives.
	 */
	public Dialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broker_home);
      
		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);
		resultsBoxView = (RelativeLayout) findViewById(R.id.resultsBox);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		commonSearchIconBoxView = (LinearLayout) findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		
		openNewBoxView = (LinearLayout) findViewById(R.id.openNewBox);
		openNewBoxView.setOnClickListener(activityListener);
		
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);
		memberTabView = (TextView) findViewById(R.id.memberTab);
		memberTabView.setOnClickListener(activityListener);
		
		// Highlights the member tab at start so the UI agrees with filterByMember = 1.
		memberTabView.setTextColor(getResources().getColor(R.color.app_color));
        memberTabView.getPaint().setFakeBoldText(true);
        
		recommendTabView = (TextView) findViewById(R.id.recommendTab);
		recommendTabView.setOnClickListener(activityListener);
		
		nearbyTabView = (TextView) findViewById(R.id.nearbyTab);
		nearbyTabView.setOnClickListener(activityListener);
		
		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		listViewView = getListView();
		// Header and footer views are added here, before listResults first calls setListAdapter.
		headerView = getLayoutInflater().inflate(R.layout.top_bizs_nav_header_view, null);
		listViewView.addHeaderView(headerView);
		
		topItemsTitleView = (TextView) headerView.findViewById(R.id.topItemsTitle);
		topItemsListBoxView = (LinearLayout) headerView.findViewById(R.id.topItemsListBox);

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The spinner animation is started once; after that only the footer's visibility is
		// toggled by loadMore and moreResultsHandler.
		Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View animView = loadMoreView.findViewById(R.id.loadingImg);
		animView.startAnimation(myAnim);
		
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		
		// Cancels the progress dialog, then fills the first page on YES; other result codes are
		// ignored without a message, and any exception while filling shows DATA_UNLOADED.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					if(progressDialog != null) {
						progressDialog.cancel();
					}
					
					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
						case LesConst.YES: {
							readInitialResults(bundle);
							break;
						}
						default:
							break;
					}

				} catch (Exception e) {
					Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Appends one home_tab_item TextView per category to the tab strip, with the category id
		// as a string tag and activityListener as the click handler, so a tapped tab's tag becomes
		// filterByCat.
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					
					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
					case LesConst.YES: {
						String results = bundle.getString(LesConst.ALL_CATEGORIES);
						if(Utils.isNullOrEmpty(results)) {
							return;
						}
						
						// An empty or missing ALL_CATEGORIES string returns early, and so does an
						// empty array; no tab is added in either case.
						JSONArray array = new JSONArray(results);
						if(array.length() <= 0) {
							return;
						}
						
						String name, catId;
						TextView listItemButton;
						JSONObject catObj;
						for(int i = 0; i < array.length(); i++) {
							try {
								catObj = (JSONObject) array.get(i);
								name = Utils.toStringValue(catObj.getString("name"), null);
								// getLong throws when id is missing or not numeric; that
								// JSONException is caught per element, so one bad category skips
								// only itself.
								catId = Utils.toStringValue(catObj.getLong("id"), null);
								
								if(name == null || catId == null) {
									continue;
								}

								listItemButton = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab_item, null);
								listItemButton.setText(name);
								listItemButton.setTag(catId);
								listItemButton.setOnClickListener(activityListener);
								tabsInnerBoxView.addView(listItemButton);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
					default:
						break;
					}
					
				} catch (Exception e) {
				}
			}
		};
		
		// Same flow as respHandler, but a non-YES result code also shows DATA_UNLOADED, since the
		// user asked for this reload.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					
					if(progressDialog != null) {
						progressDialog.cancel();
					}
					
					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
						case LesConst.YES: {
							readTabResults(bundle);
							break;
						}
						default:
							Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Hides the footer and clears loading before looking at the result, so a failed page still
		// lets the next idle scroll at the bottom try again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
						case LesConst.YES: {
							String resultList = bundle.getString(AppConst.RESULT_LIST);
							if(Utils.isNullOrEmpty(resultList)) {
								break;
							}
							
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							
							// Restores the scroll position after appending. Example: last visible
							// index 21 with 8 visible rows means row 14 was at the top;
							// setSelection(21 - 8 + 2 = 15) puts row 15 at the top.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
					        break;
						}
						default:
							Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		// Both threads run at once, so the first page and the category tabs can arrive in either
		// order.
		new PullThread().start();
		new PullCatsThread().start();
		

		// Hands a successful ads response to parsedigitchanAds and toasts CONN_NOT_AVAILABLE on
		// any other result code.
		digitchanAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					
					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
						case LesConst.YES: {
							parsedigitchanAds(bundle);
							break;
						}
						default:
							Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Same pattern as digitchanAdsHandler, delivering to parseBchainAds.
		bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					
					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
						case LesConst.YES: {
							parseBchainAds(bundle);
							break;
						}
						default:
							Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Followed brokers shown in the list header
		topBizsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Failures here are silent; the header simply stays as it was.
				try {

					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
						case LesConst.YES: {
							parseTopBizs(bundle);
							break;
						}
						default:
							break;
					}

				} catch (Exception e) {
				}
			}
		};
		
		// Follow
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The follow button was already toggled in the click handler before the request,
				// so YES needs no work; another code shows a toast but leaves the toggled button
				// as it is.
				try {

					int what = msg.what;
					Bundle bundle = msg.getData();
					switch (what) {
						// Follow
						case LesConst.YES: {
							break;
						}
						default:
							Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							break;
					}

				} catch (Exception e) {
					Toast.makeText(BrokerHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}

	/**
	 * Runs on a worker thread and asks for TOP_20 brokers starting at offset. If the request
	 * throws, the trace is printed and msg is sent without the wrapped response.
	 */
	private void pullData(Message msg, int offset) {
		try {
			// Every page, including tab reloads, uses the current keyword and the tab's nearby and
			// category filters.
			String wsResp = new SearchBrokersWS().request(context, keyword, filterByNearby, filterByCat, offset, LesConst.TOP_20);
			MsgWrapper.wrap(wsResp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the category list on a worker thread; on an exception msg is sent without the
	 * wrapped response.
	 */
	private void pullCatsData(Message msg) {
		try {
			String wsResp = new ShowCategoryNavWS().request(context);
			MsgWrapper.wrap(wsResp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads from offset 0 for a tab change, search or refresh, and answers to tabRespHandler.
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
	 * Requests the first page and then, on the same thread, the followed brokers, so the header
	 * request starts only after the first page request has returned.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			if (AppConst.userState.isLoggedIn()) {
				loadTopBizs();
			}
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
	 * Runs synchronously on the caller's thread, here PullThread, and asks for the first TOP_20
	 * followed brokers from offset 0.
	 */
	protected void loadTopBizs() {
		try {
			String wsResp = new MyFollowingBrokersWS().request(context, 0L, LesConst.TOP_20);
			Message msg = new Message();
			MsgWrapper.wrap(wsResp, msg);
			topBizsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Performs the ads request synchronously on the calling thread and posts the wrapped result to
	 * digitchanAdsHandler.
	 */
	protected void loaddigitchanAds(int adsType) {
		try {
			String wsResp = new LoadAdsWS().request(context, adsType, 2);
			Message msg = new Message();
			MsgWrapper.wrap(wsResp, msg);
			digitchanAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Performs the request synchronously on the calling thread and posts the wrapped result to
	 * bchainAdsHandler.
	 */
	protected void loadBchainAds() {
		try {
			String wsResp = new LoadBchainAdsWS().request(context, 3);
			Message msg = new Message();
			MsgWrapper.wrap(wsResp, msg);
			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the paging flags so infinite scrolling works again for the new filters, then reloads
	 * page one and shows a loading dialog.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;
		
		new PullTabThread().start();
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
    	progressDialog.show();
	}
	
	/**
	 * Reads the JSON array under the key "rl" and builds ad views through AdsProductListAdapter;
	 * empty data or no built views return early.
	 */
	private void parsedigitchanAds(Bundle bundle) {
		String data = bundle.getString("rl");
		
		if(Utils.isNullOrEmpty(data)) {
			return;
		}
		
		try {
			JSONArray results = new JSONArray(data);
			
			AdsProductListAdapter adsAdapter = new AdsProductListAdapter(context, results, null);
			adsAdapter.addViews();
			
			List<View> items = adsAdapter.getItems();
			if(items == null || items.size() <= 0 ) {
				return;
			}
			
			if(items.size() > 0) {
				View item = items.get(0);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds ad views from the "rl" array and adds only the first one to bchainAdResultsBox.
	 */
	private void parseBchainAds(Bundle bundle) {
		String data = bundle.getString("rl");
		
		if(Utils.isNullOrEmpty(data)) {
			return;
		}
		
		try {
			JSONArray results = new JSONArray(data);
			
			BchainAdsProductListAdapter bchainAdapter = new BchainAdsProductListAdapter(context, results);
			bchainAdapter.addViews();
			
			List<View> items = bchainAdapter.getItems();
			if(items == null || items.size() <= 0 ) {
				return;
			}
			
			if(items.size() > 0) {
				View item = items.get(0);
				bchainAdResultsBoxView.addView(item);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the list header only when at least one followed broker is returned, and appends one
	 * view per broker to the header's box.
	 */
	private void parseTopBizs(Bundle bundle) {
		String data = bundle.getString(AppConst.RESULT_LIST);
		
		if(Utils.isNullOrEmpty(data)) {
			return;
		}
		
		try {
			JSONArray results = new JSONArray(data);
			if(results.length() <= 0) {
				return;
			}
			
			headerView.setVisibility(View.VISIBLE);
			hasHeader = 1;
			
			JsonNavBizListAdapter topItemsAdapter = new JsonNavBizListAdapter(context, activityListener, results, false);
			topItemsAdapter.addViews();
			
			List<View> items = topItemsAdapter.getItems();
			if(items == null || items.size() <= 0 ) {
			} else if(items.size() > 0) {
				for(int i = 0; i < items.size(); i++) {
					View item = items.get(i);
					topItemsListBoxView.addView(item);
				}
			}
			
			// Caches the raw list under the same key format as fillListResults plus a "-top"
			// suffix. Example: bizType "broker", filterByMember 1 and an empty category, nearby
			// filter and keyword give "broker1", then the formatted minute, then "-top".
			String currentTimeStr = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences sp = getSharedPreferences("tabs_results", MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString(bizType + filterByMember + filterByCat + filterByNearby + keyword + currentTimeStr + "-top", data).commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Instead of reloading in place, opens TabMainActivity with "tab" set to "tab0".
	 */
	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab0");

		Intent intent = new Intent(BrokerHomeActivity.this, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	// Load initial results
	private void readInitialResults(Bundle bundle) {
		// Besides filling the list, the first response also sets mainPageView visible; tab reloads
		// in readTabResults skip this step.
		mainPageView.setVisibility(View.VISIBLE);
		
		// Stored for loadMore, which stops paging once its offset reaches this count.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
	}
	
	private void readTabResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
	}

	// Display list items
	private void fillListResults(String resultList, boolean needCache) {
		if(adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		
		if(resultList != null) {
			
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			
			resultsBoxView.setVisibility(View.VISIBLE);
			listResults(resultList);
		} else {
			
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			refreshBtnView.setVisibility(View.VISIBLE);
			
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			
			resultsBoxView.setVisibility(View.GONE);
		}
		
		if(needCache) {
			String currentTimeStr = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences sp = getSharedPreferences("tabs_results", MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString(bizType + filterByMember + filterByCat + filterByNearby + keyword + currentTimeStr, resultList).commit();
		}
	}
	
	private void displayTabResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
	}

	/**
	 * Builds a fresh adapter from the JSON string, sets it on the list and scrolls back to the
	 * top.
	 */
	private void listResults(String resultList) {
		resultListBoxView.setVisibility(View.VISIBLE);
		resultsBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		
		initAdapter(resultList);
		
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	/**
	 * Appends the views built from the next page to the current adapter's item list; the caller
	 * then calls notifyDataSetChanged. A parse error prints the trace and appends nothing.
	 */
	private void listMoreItems(String data) {
		try {
			adapter.getItems().addAll(new JsonBizListItemAdapter(context, activityListener, new JSONArray(data), false).getViews());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty array switches to the no-data state, but an adapter is still built and set,
	 * so the list is emptied. If parsing throws, adapter is not replaced.
	 */
	private void initAdapter(String data) {
		JSONArray results = null;
		try {
			if (data != null) {
				results = new JSONArray(data);
			}

			if (results == null || results.length() == 0) {

				refreshBtnView.setImageResource(R.drawable.icon_warn);
				refreshBtnView.setVisibility(View.VISIBLE);
				
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				loadFailedBoxView.setVisibility(View.VISIBLE);
				
				resultsBoxView.setVisibility(View.GONE);
			}

			adapter = new JsonBizListAdapter(context, activityListener, results, false);
			adapter.addViews();

		} catch (Exception e) {
		}
	}

	// Click event
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object tmpTag = view.getTag();
			String bizId = (String) view.getTag();
			
			Bundle bundle = new Bundle();
			bundle.putString("biz_id", bizId);

			Intent intent = new Intent(context, ShopActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};

	// Click handler for the page's views
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				loadTabResults();
			} else if (R.id.signupBtn == v.getId()) {
				startActivity(new Intent(BrokerHomeActivity.this, LoginOptionsActivity.class));
			} else if (R.id.loginBtn == v.getId()) {
				startActivity(new Intent(BrokerHomeActivity.this, LoginActivity.class));
			}
			
			else if (R.id.openNewBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {	
					Intent intent = new Intent(BrokerHomeActivity.this, BrokerAccountActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} 
			
			else if (R.id.highlightImage == v.getId()) {				
				// The tag holds fields joined by OBJECT_SP, and the second field is the article
				// link, so the tag needs at least two fields.
				String ads = (String) v.getTag();
				if(Utils.isNullOrEmpty(ads)) {
					return;
				}
				String[] data = ads.split(LesConst.OBJECT_SP);
				
				Bundle bundle = new Bundle();
				bundle.putString("article_link", data[1]);

				Intent intent = new Intent(BrokerHomeActivity.this, SponsorPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}  else if (R.id.joinAsSponsor == v.getId()) {
				Intent intent = new Intent(BrokerHomeActivity.this, JoinAsSponsorActivity.class);
				startActivity(intent);
			} else if (R.id.bannerAd == v.getId()) {
				startActivity(new Intent(BrokerHomeActivity.this, AboutShopActivity.class));
			} else if (R.id.memberNoticeBox == v.getId()) {
				String skipTip = (String) v.getTag();
				
				Bundle bundle = new Bundle();
				bundle.putString("add_tip", "" + LesConst.YES);
				
				Intent intent = new Intent(BrokerHomeActivity.this, OpenMembershipActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			else if (R.id.popupOpt1 == v.getId()) {
				// Each popup option closes settingsWindow before acting.
				settingsWindow.dismiss();
				
				Drawable newD = getResources().getDrawable(R.drawable.logo_200);
				shareTo(newD);
			} else if (R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					Intent intent = new Intent(BrokerHomeActivity.this, AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt4 == v.getId()) {
				settingsWindow.dismiss();
				
				startActivity(new Intent(BrokerHomeActivity.this, FeedbackActivity.class));
			} else if (R.id.popupOpt5 == v.getId()) {
				settingsWindow.dismiss();
				
				startActivity(new Intent(BrokerHomeActivity.this, AboutMembershipActivity.class));
			}
			
			else if (R.id.likeItem == v.getId()) {
				// Swaps this icon for its likedItem sibling in the same parent LinearLayout after
				// calling likePro; the likedItem branch below does the reverse.
				if (AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					likePro(proId);
					v.setVisibility(View.GONE);
					
					LinearLayout boxView = (LinearLayout) v.getParent();
					ImageView favBtnView = (ImageView) boxView.findViewById(R.id.likedItem);
					favBtnView.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if (R.id.likedItem == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					likePro(proId);
					v.setVisibility(View.GONE);
					
					LinearLayout boxView = (LinearLayout) v.getParent();
					ImageView favBtnView = (ImageView) boxView.findViewById(R.id.likeItem);
					favBtnView.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if (R.id.followBtn == v.getId()) {
				// The tag is "on" or "off" followed by the broker id. Example: "on42" gives bizId
				// "42", the tag becomes "off42" and the background ilike_off, before followBiz
				// sends the request. Removing "on" and "off" anywhere in the tag means an id must
				// not contain either string.
				if (AppConst.userState.isLoggedIn()) {
					String followMsg = v.getTag().toString();
					String bizId = followMsg.replace("on", "").replace("off", "");
					if(followMsg.startsWith("on")) {
						TextView imgV = (TextView) v;
						imgV.setTag("off" + bizId);
						imgV.setBackgroundResource(R.drawable.ilike_off);
					} else {
						TextView imgV = (TextView) v;
						imgV.setTag("on" + bizId);
						imgV.setBackgroundResource(R.drawable.ilike_on);
					}
					
					followBiz(bizId);
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if (R.id.socialSection == v.getId() || R.id.listItem == v.getId()) {
				String proId = v.getTag().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);

				Intent intent = new Intent(BrokerHomeActivity.this, ProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() 
					|| R.id.posterName == v.getId()) {
				String userId = v.getTag().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				
				Intent intent = new Intent(BrokerHomeActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} 
			
			else if (R.id.commonSearchIconBox == v.getId()) {
				// An empty keyword only focuses the input; otherwise the reload uses the keyword
				// together with the current tab filters.
				keyword = searchInpView.getText().toString().trim();
				if(Utils.isNullOrEmpty(keyword)) {
					searchInpView.requestFocus();
					return;
				}

				loadTabResults();
			} 
			else if (R.id.seeMoreBox == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("cat", filterByCat);

				Intent intent = new Intent(BrokerHomeActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId() || R.id.wishBtn == v.getId()) {
				// Updates the count and icon before favPro is called. Example: count text "5" and
				// tag "on7" give count "4" in grey and tag "off7"; from "off7" the count goes to
				// "6" in red and the tag becomes "on7". A missing favsCount view leaves the count
				// untouched.
				if (AppConst.userState.isLoggedIn()) {
					String favCountStr = "";
					String favFlg = v.getTag().toString();
					String proId = favFlg.replace("on", "").replace("off", "");
					
					LinearLayout boxView = (LinearLayout) v.getParent();
					TextView favCntView = (TextView) boxView.findViewById(R.id.favsCount);
					if(favCntView != null) {
						favCountStr = favCntView.getText() + "";
					}
					
					int favCnt = Utils.toIntValue(favCountStr);
					
					if(favFlg.startsWith("on")) {
						if(favCntView != null) {
							favCntView.setText((favCnt - 1) + "");
							favCntView.setTextColor(context.getResources().getColor(R.color.middle_grey));
						}

						ImageView imgV = (ImageView) v;
						imgV.setImageResource(R.drawable.ilike_off);
						imgV.setTag("off" + proId);
					} else {
						if(favCntView != null) {
							favCntView.setText((favCnt + 1) + "");
							favCntView.setTextColor(context.getResources().getColor(R.color.red_letter));
						}
						
						ImageView imgV = (ImageView) v;
						imgV.setImageResource(R.drawable.ilike_on);
						imgV.setTag("on" + proId);
					}
					
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}
			} 
			
			else if (R.id.proItem == v.getId()) {
				// The tag is either a ProductItemListHolder, whose item is used, or the product
				// JSONObject itself.
				JSONObject dealObj = null;
				Object tag = v.getTag();
				if (tag instanceof ProductItemListHolder) {
					ProductItemListHolder holder = (ProductItemListHolder) v.getTag();
					dealObj = holder.item;
				} else {
					dealObj = (JSONObject) tag;
				}
				
				goToProduct(dealObj);
			} else if (R.id.bizItem == v.getId()) {
				String bizIdStr = (String) v.getTag();
				
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizIdStr);

				Intent intent = new Intent(BrokerHomeActivity.this, ShopActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
			
			else if (R.id.adItem == v.getId()) {
				// Display ad link
				String linkStr = (String) v.getTag();
				
				// The tag is the ad's link, which is opened with an ACTION_VIEW intent.
				Uri uri = Uri.parse(linkStr);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			} else if (R.id.memberTab == v.getId() 
					|| R.id.recommendTab == v.getId()
					|| R.id.nearbyTab == v.getId() || R.id.homeBrowseTab == v.getId()) {
				
				// All filters are cleared first so only the tapped tab's filter applies; every tab
				// except the member tab leaves filterByMember at -1.
				filterByCat = "";
				filterByNearby = "";
				filterByMember = -1;
				
				if(R.id.memberTab == v.getId()) {
					filterByMember = 1; 
				} else if(R.id.nearbyTab == v.getId()) {
					// The nearby tab keeps its previous category cleared and stores its tag in the
					// nearby filter.
					String tagContent = Utils.toStringValue(v.getTag());
					filterByNearby = tagContent;
				} else {
					String tagContent = Utils.toStringValue(v.getTag());
					filterByCat = tagContent;
				}

				// Highlights the tapped tab and dims every sibling whose id differs; the loop
				// casts every child of the parent to TextView.
				TextView curCatBoxView = (TextView) v;
				curCatBoxView.setTextColor(getResources().getColor(R.color.app_color));
		        curCatBoxView.getPaint().setFakeBoldText(true);
		        
		        LinearLayout innerBoxView = (LinearLayout) v.getParent();
		        int childCnt = innerBoxView.getChildCount();
		        
		        TextView curItemBoxView;
		        for(int i = 0; i < childCnt; i++) {
		        	curItemBoxView = (TextView) innerBoxView.getChildAt(i);
		        	if(curItemBoxView.getId() == v.getId()) {
		        		continue;
		        	}
		        	
		        	curItemBoxView.setTextColor(getResources().getColor(R.color.dark_grey));
        			curItemBoxView.getPaint().setFakeBoldText(false);
		        }

				String currentTimeStr = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
				SharedPreferences sp = getSharedPreferences("tabs_results", MODE_PRIVATE);
				
				// The cache key joins type, member flag, category, nearby filter, keyword and the
				// current minute. A cached list is reused only within the same minute in which it
				// was stored.
				String results = sp.getString(bizType + filterByMember + filterByCat + filterByNearby + keyword + currentTimeStr, "");
				if(Utils.isNullOrEmpty(results)) {
					// Nothing cached for this key in the current minute triggers a network reload;
					// otherwise the cached list is shown without writing it back.
					loadTabResults();
				} else {
					fillListResults(results, false);
				}
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Saves the visible row count and the last visible position for onScrollStateChanged and
		// moreResultsHandler.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
       }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// ListView positions always count the header row, even while it is hidden. With 20 items,
		// the last data item sits at position 20 and the footer at 21.
		int itemsLastIndex = adapter.getCount();	//数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; 						//加上底部的loadMoreView项
		
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			// The number of items already shown is passed as the server offset.
			loadMore(adapter.getCount());
			loading = true;
		}
	}
	
	public void loadMore(final int offset) {
		// Stops paging when every reported result is already loaded. Example: with itemCount 35,
		// offset 20 fetches the next page, while offset 40 returns without a request.
		if(offset >= itemCount || !hasMore) {
			loading = false;
			return;
		}
		
		loadMoreView.setVisibility(View.VISIBLE);
		
		// The page is fetched off the main thread and delivered to moreResultsHandler, which
		// appends it.
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, offset);
				
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The same request is sent whether the button was switched on or off; the result goes to
	 * followHandler.
	 */
	public void followBiz(final String itemId) {

		new Thread() {
			public void run() {
				String wsResp = new FollowBrokerWS().request(context, itemId);
				Message msg = new Message();
				MsgWrapper.wrap(wsResp, msg);
				followHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Builds a plain-text share intent with the download guidance and the app download link, and
	 * passes the text in subject, body, "sms_body" and "Kdescription" extras. The drawable
	 * parameter is not read here.
	 */
	private void shareTo(Drawable d) {
		String share_text = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/Together.apk";
		
		// This is the intent of sharing
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, share_text);
		intent.putExtra(Intent.EXTRA_TEXT, share_text);
		intent.putExtra("sms_body", share_text);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", share_text);
		intent.setType("text/plain");

		try {
			// A failure to start the chooser only prints the trace.
			Intent chooser = Intent.createChooser(intent, "分享至");
			startActivity(chooser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getDrawable returns null at once and starts a download task; when the image arrives it is
	 * passed to shareTo rather than inserted into the TextView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context c;
		TextView textView;

		public URLImageGetter(Context context, TextView textView) {
			this.c = context;
			this.textView = textView;
		}

		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}
		
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
			/**
			 * Downloads the image, turns it into a bitmap and wraps it again as a BitmapDrawable;
			 * any failure returns null and onPostExecute then does nothing.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				try {
					URL url = new URL(urlString);
					Bitmap temp = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(c.getResources(), null, url.openStream(), "", null));
					maxZoom(temp);
					
					drawable = new BitmapDrawable(getResources(), temp);
				} catch (Exception e) {
					return null;
				}
				
				Rect defaultImageBounds = getDefaultImageBounds(c);
				int w = defaultImageBounds.width();
				int h = defaultImageBounds.height();
				
				// Shrinks the image to fit a box as wide as the screen and three quarters as tall,
				// never enlarging it. Example: a 1080 px wide screen gives a 1080x810 box; a
				// 2160x810 image gives scaleX 2 and scaleY 1, so scale 2 and bounds 1080x405. A
				// 500x300 image gives a scale below 1, which is raised to 1, so it keeps 500x300.
				double scaleX = drawable.getIntrinsicWidth() / (double)(w);
				double scaleY = drawable.getIntrinsicHeight() / (double)(h);
				double scale = (scaleX > scaleY) ? scaleX : scaleY;
				scale = (scale < 1) ? 1 : scale;
				
				drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() / scale), (int)(drawable.getIntrinsicHeight() / scale));
				return drawable;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if(result != null) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}
			
		}
		
		/**
		 * The context must be an Activity, because the display is read through its window manager.
		 */
		public Rect getDefaultImageBounds(Context context) {
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			
			int screenWidth = display.getWidth();
			int screenHeight = screenWidth * 3 / 4; 
			
			return new Rect(0, 0, screenWidth, screenHeight);
		}
	 }
	

 
 
 // Current popup window
 private PopupWindow settingsWindow;
 private CommonDialog settingsDialogView;
 /**
  * Each option dismisses settingsDialogView and then opens favourites, TabMainActivity on "tab1"
  * or the user's own products.
  */
 protected View.OnClickListener settingsListener = new View.OnClickListener() {
	public void onClick(View v) {
		if (R.id.popupOpt0 == v.getId()) {
			settingsDialogView.dismiss();
			
			Intent intent = new Intent(BrokerHomeActivity.this, MyProductFavsActivity.class);
			startActivity(intent);
		} else if (R.id.popupOpt1 == v.getId()) {
			settingsDialogView.dismiss();
			
			Bundle bundle = new Bundle();
			bundle.putString("tab", "tab1");

			Intent intent = new Intent(BrokerHomeActivity.this, TabMainActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (R.id.popupOpt2 == v.getId()) {
			settingsDialogView.dismiss();

			Intent intent = new Intent(BrokerHomeActivity.this, MyProductsActivity.class);
			startActivity(intent);
		}
	}
 };
}
