/*
 * Drives a product listing screen that loads search results from the web service and shows them as
 * two-column rows under a category grid header, with a fixed tab bar and a loading footer. Each
 * network call runs on its own Thread that builds POST parameters, wraps the response into a
 * Message and sends it to one of five handlers, which update the views. The fields
 * filterByCategory, searchByKeyword, tabType, applierType and joinType hold the current query;
 * taps that apply them call loadTabResults, which reloads from offset zero. Scrolling to the
 * footer pages in more rows through loadMore. The search popup, filter popup and filter window are
 * each built on first use and kept for later calls.
 */
package com.xyz.together;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.WindowManager;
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

import com.xyz.adapter.CatsAdapter;
import com.xyz.adapter.JsonColsProductListAdapter;
import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.SearchHintActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.io.InputStream;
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
 * Scroll callbacks come to this activity itself, because onCreate registers it as the list's
 * OnScrollListener.
 */
public class TxHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Outer-instance reference used wherever a Context is needed, including inside the anonymous
	 * listeners and handlers.
	 */
	private final Context context = TxHomeActivity.this;
	private int itemCount = 0; // Num total of search results
	private boolean hasMore = true; //是否有更多数据可加载
	private boolean loading = false; //是否正在加载数据
	private int visibleItemCount; //屏幕可见项的总和
	private int visibleLastIndex = 0; //最后的可视项索引
	
	/**
	 * Query state read by pullData on every request; an empty value leaves that filter out of the
	 * request.
	 */
	private String tabType = "";
	private String filterByCategory = "";
	private String searchByKeyword = "";

	/**
	 * Category list parsed by catRespHandler; while it is null, the filter dialog's pick button
	 * fetches categories first instead of showing them.
	 */
	JSONArray catsJSONArray = null;

	/**
	 * Each handler receives the Message built by one kind of background request: initial load, tab
	 * reload, next page, top searches and categories.
	 */
	private Handler respHandler;
	private Handler tabRespHandler;
	private Handler moreResultsHandler;
	private Handler topSearchesHandler;
	private Handler catRespHandler;

	/**
	 * Created on first popup and reused afterwards, so listeners are attached only once.
	 */
	private TransparentDialog searchDialogView;
	private TransparentDialog filterDialogView;
	private EditText searchInpView;

	private LinearLayout topTabsBoxView;
	private LinearLayout postNewBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;

	private RelativeLayout mainPageView;

	// 头部
	private ImageView backBtnView;
	/**
	 * Opens CertsActivity through activityListener.
	 */
	private ImageView certsTabView;
	private ImageView filterNowView;

	private FrameLayout guide0BoxView;

	// fixed tab group
	private FrameLayout fixedTabsBoxWrapperView;
	private LinearLayout fixedTabsInnerBoxView;
	private TextView fixedDefaultTabView;

	private LinearLayout commonSearchIconBoxView;

	// top searches
	JSONArray topSearchesList = null;

	// ListView 底部布局
	private View loadMoreView;

	// ListView 头部布局
	private View headerView;

	// ListView类别
	private GridView categoriesGridView;

	/**
	 * Not read or written anywhere in this class.
	 */
	float startX;
	float endX;

	/**
	 * Replaced on each loadTabResults call and cancelled by tabRespHandler when the reply arrives.
	 */
	public Dialog progressDialog;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	/**
	 * False until listResults has run once; the first list fill only sets it, and later fills
	 * switch between the fixed tab bar and the header.
	 */
	boolean pageLoaded = false;
	String itemType = "";
	String tradeType = "";
	String applierType = "";
	String joinType = "";

	/**
	 * Built on the first popupFilterWindow call; the option views below are looked up from it at
	 * that time.
	 */
	TransparentDialog filterWindow = null;
	LinearLayout recommendBoxView;
	LinearLayout newBoxView;
	LinearLayout nearbyBoxView;
	ImageView recommendIconView;
	ImageView newIconView;
	ImageView nearbyIconView;
	LinearLayout browseTypeBoxView;

	LinearLayout onlineBoxView;
	LinearLayout offlineBoxView;
	LinearLayout onofflineBoxView;
	ImageView onlineIconView;
	ImageView offlineIconView;
	ImageView onofflineIconView;

	LinearLayout applierType0View;
	ImageView applierType0IconView;
	LinearLayout applierType1View;
	ImageView applierType1IconView;
	LinearLayout applierType2View;
	ImageView applierType2IconView;

	LinearLayout applierTypeBoxView;
	LinearLayout lineBoxView;

	// 栏目条目点击监听器
	View.OnClickListener filterListener = new View.OnClickListener() {
		// Handles the three single-choice groups of the filter window. The clicked box's tag
		// becomes the value of tabType, applierType or joinType, then every child of that group's
		// container is visited and its first child icon shows picked only when the child's tag
		// equals the new value. This requires each child of browseTypeBox, applierTypeBox and
		// lineBox to be a LinearLayout whose first child is an ImageView.
		public void onClick(View v) {
			int count = 0;
			if (R.id.newBox == v.getId() || R.id.recommendBox == v.getId() || R.id.nearbyBox == v.getId()) {
				tabType = (String) v.getTag();
				count = browseTypeBoxView.getChildCount();
				for (int i = 0; i < count; i++) {
					LinearLayout typeBox = (LinearLayout) browseTypeBoxView.getChildAt(i);
					ImageView image = (ImageView) typeBox.getChildAt(0);
					if (tabType.equals(typeBox.getTag())) {
						image.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						image.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if (R.id.applierType0 == v.getId() || R.id.applierType1 == v.getId() || R.id.applierType2 == v.getId()) {
				applierType = (String) v.getTag();
				count = applierTypeBoxView.getChildCount();
				for (int i = 0; i < count; i++) {
					LinearLayout typeBox = (LinearLayout) applierTypeBoxView.getChildAt(i);
					ImageView image = (ImageView) typeBox.getChildAt(0);
					if (applierType.equals(typeBox.getTag())) {
						image.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						image.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if (R.id.offlineBox == v.getId() || R.id.onlineBox == v.getId() || R.id.onofflineBox == v.getId()) {
				joinType = (String) v.getTag();
				count = lineBoxView.getChildCount();
				for (int i = 0; i < count; i++) {
					LinearLayout typeBox = (LinearLayout) lineBoxView.getChildAt(i);
					ImageView image = (ImageView) typeBox.getChildAt(0);
					if (joinType.equals(typeBox.getTag())) {
						image.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						image.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			}
		}
	};

	/**
	 * Marks the grid cell whose tag equals filterByCategory with a grey border and gives the
	 * others a white one. Children with no tag are left alone, and only the cells currently
	 * attached to the GridView are visited.
	 */
	private void resetTabGroup(View v) {
		GridView tabGroup = (GridView) v;
		View child;
		int count = tabGroup.getChildCount();
		String tabId;
		for (int index = 0; index < count; index++) {
			child = tabGroup.getChildAt(index);
			tabId = (String) child.getTag();
			if (tabId != null) {
				if (tabId.equals(filterByCategory)) {
					child.setBackgroundResource(R.drawable.border_light_grey);
				} else {
					child.setBackgroundResource(R.drawable.border_white);
				}
			}
		}
	}

	/**
	 * Highlights the fixed tab whose id equals filterByCategory in the app colour and bold, and
	 * sets all others to the normal colour. Children with no tag are wrappers inflated from
	 * home_fixed_tab_item, whose second child is the tab text carrying the id; tagged children are
	 * TextViews holding the id themselves.
	 */
	private void resetFixedTabGroup(View v) {
		LinearLayout tabGroup = (LinearLayout) v;
		View child;
		View textView;
		int count = tabGroup.getChildCount();
		String tabId;
		for (int index = 0; index < count; index++) {
			child = tabGroup.getChildAt(index);
			tabId = (String) child.getTag();
			if (tabId == null) {
				LinearLayout li = (LinearLayout) child;
				textView = li.getChildAt(1);
				tabId = (String) textView.getTag();
				if (tabId.equals(filterByCategory)) {
					TextView tab = (TextView) textView;
					tab.setTextColor(getResources().getColor(R.color.app_color));
					tab.getPaint().setFakeBoldText(true);
				} else {
					TextView tab = (TextView) textView;
					tab.setTextColor(getResources().getColor(R.color.light_black));
					tab.getPaint().setFakeBoldText(false);
				}
				continue;
			}
			if (tabId.equals(filterByCategory)) {
				TextView tab = (TextView) child;
				tab.setTextColor(getResources().getColor(R.color.app_color));
				tab.getPaint().setFakeBoldText(true);
			} else {
				TextView tab = (TextView) child;
				tab.setTextColor(getResources().getColor(R.color.light_black));
				tab.getPaint().setFakeBoldText(false);
			}
		}
	}

	private void popupSearchDialog() {
		/* 显示弹出框 */
		if (null == searchDialogView) {
			// All three buttons route to activityListener; the closePopup branch there dismisses
			// this dialog.
			View contentView = LayoutInflater.from(context).inflate(R.layout.common_search_view, null);
			searchDialogView = new TransparentDialog(context, contentView);
			LinearLayout searchBtnBox = (LinearLayout) contentView.findViewById(R.id.searchBtnBox);
			searchBtnBox.setOnClickListener(activityListener);
			TextView searchTextBtn = (TextView) contentView.findViewById(R.id.searchTextBtn);
			searchTextBtn.setOnClickListener(activityListener);
			TextView closePopup = (TextView) contentView.findViewById(R.id.closePopup);
			closePopup.setOnClickListener(activityListener);
		}

		// This local EditText is the dialog's own input, not the activity field of the same name.
		EditText searchInpView = (EditText) searchDialogView.findViewById(R.id.searchInp);
		if (!Utils.isNullOrEmpty(searchByKeyword)) {
			searchInpView.setText(searchByKeyword);
		}
		// Top searches are requested only once; after parseTopSearchesItems stores the list, later
		// popups rebuild the grid from the cached array without a network call.
		if (null == topSearchesList) {
			// 获取热门搜索结果
			new PullTopSearchesThread().start();
		} else {
			// The dialog already exists at this point, so showTopSearches can fill its grid
			// straight away.
			showTopSearches();
		}

		// Guards against calling show on a dialog that is already visible.
		if (!searchDialogView.isShowing()) {
			searchDialogView.show();
		}
	}

	/**
	 * Runs on PullTopSearchesThread. It asks for AppConst.TOP_9 entries and hands the wrapped
	 * response to topSearchesHandler; if the request throws, the trace is printed and no message
	 * is sent, so the dialog simply shows no top searches.
	 */
	private void loadTopSearches() {
		try {
			Map<String, Object> postParameters = new HashMap<String, Object>();
			postParameters.put("l", "" + AppConst.TOP_9);

			// Blocking network call, which is why this method is only reached from a background
			// thread.
			String respMsg = new RequestWS().request(context, postParameters, LesConst.WEB_SERVICE_ROOT + "/app/topsearch");
			Message msg = new Message();
			MsgWrapper.wrap(respMsg, msg);
			topSearchesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on the handler's thread with the reply bundle; a null or empty list leaves
	 * topSearchesList null, so the next popup requests again.
	 */
	private void parseTopSearchesItems(Bundle data) {
		String resultList = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			try {
				// Stored before display so it stays cached even if showTopSearches fails; a parse
				// failure is swallowed and leaves the old value.
				topSearchesList = new JSONArray(resultList);
				showTopSearches();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing if the search dialog has not been built yet, which can happen when the reply
	 * arrives first; the cached list is used on the next popup.
	 */
	private void showTopSearches() {
		if (null != searchDialogView) {
			LinearLayout topSearchesBox = (LinearLayout) searchDialogView.findViewById(R.id.topSearches);
			GridView topSearchesGrid = (GridView) searchDialogView.findViewById(R.id.topSearchesBox);

			try {
				final List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

				// Only the id and keyword of each entry are copied into the adapter's map list.
				for (int i = 0; i < topSearchesList.length(); i++) {
					JSONObject topSearch = (JSONObject) topSearchesList.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", topSearch.get("id"));
					map.put("keyword", topSearch.get("keyword"));
					listItems.add(map);
				}

				TopSearchesAdapter topSearchesAdapter = new TopSearchesAdapter(context, listItems);
				topSearchesGrid.setAdapter(topSearchesAdapter);
				// A tapped keyword becomes searchByKeyword, the dialog closes and the results
				// reload from offset zero with that keyword.
				topSearchesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Map<String, Object> map = listItems.get(position);
						final String keyword = "" + map.get("keyword");
						searchByKeyword = keyword;
						searchDialogView.cancel();
						loadTabResults();
					}
				});

				// The section stays hidden when the server returned an empty array.
				if (topSearchesList.length() > 0) {
					topSearchesBox.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Builds the category/offer filter dialog once and reuses it. Confirming it copies the picked
	 * category id into filterByCategory (empty when nothing is picked) and reloads the results.
	 */
	private void popupFilterDialog() {
		/* 显示弹出框 */
		if (null == filterDialogView) {
			// The views found below belong to this inflated layout, so setRadioCatData can later
			// find them again through filterDialogView.
			View contentView = LayoutInflater.from(context).inflate(R.layout.common_search_filter, null);
			filterDialogView = new TransparentDialog(context, contentView);

			RelativeLayout filterByOfferBox = (RelativeLayout) contentView.findViewById(R.id.filterByOfferBox);
			// Checkbox-like toggle: the tag switches between "on" and an empty string, and the
			// icon follows it. The state lives only in the tag and is not read by pullData.
			filterByOfferBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null or empty tag counts as off, so the first tap turns it on.
					String apply = (String) v.getTag();
					ImageView imageView = (ImageView) v.findViewById(R.id.filterByOfferCheck);
					if (Utils.isNullOrEmpty(apply)) {
						v.setTag("on");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});

			// Same on/off tag toggle as the offer box, for the second checkbox.
			RelativeLayout filterByCheckBox = (RelativeLayout) contentView.findViewById(R.id.filterByCheckBox);
			filterByCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String apply = (String) v.getTag();
					ImageView imageView = (ImageView) v.findViewById(R.id.filterByCheckBoxCheck);
					if (Utils.isNullOrEmpty(apply)) {
						v.setTag("on");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});

			// Shows the category name already chosen in a previous visit, if any.
			final TextView categoryPickedView = (TextView) contentView.findViewById(R.id.categoryPicked);
			if (!Utils.isNullOrEmpty(radioCatName)) {
				categoryPickedView.setText(radioCatName);
			}
			final ImageView pickCategoryView = (ImageView) contentView.findViewById(R.id.pickCategory);
			// Categories are fetched on first use; the PullCatThread reply goes to catRespHandler,
			// which stores catsJSONArray so later taps call pickRadioCatsData directly.
			pickCategoryView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (null == catsJSONArray) {
						new PullCatThread().start();
					} else {
						pickRadioCatsData(catsJSONArray);
					}
				}
			});

			final ImageView unpickCategoryView = (ImageView) contentView.findViewById(R.id.unpickCategory);
			// Clears the picked category: the view's tag, radioCatId and radioCatName are all
			// reset, so confirming afterwards sets filterByCategory to an empty string.
			unpickCategoryView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pickCategoryView.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					categoryPickedView.setText(getResources().getString(R.string.browse_by_category));
					categoryPickedView.setTag(null);
					radioCatId = null;
					radioCatName = null;
				}
			});

			// Reads the category id from the tag of categoryPicked, which setRadioCatData fills;
			// an empty or null tag clears the filter.
			Button confirmFilter = (Button) contentView.findViewById(R.id.confirmFilter);
			confirmFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final String catId = (String) categoryPickedView.getTag();
					if (Utils.isNullOrEmpty(catId)) {
						filterByCategory = "";
					} else {
						filterByCategory = catId;
					}
					filterDialogView.cancel();
					loadTabResults();
				}
			});

			TextView closePopup = (TextView) contentView.findViewById(R.id.closePopup);
			closePopup.setOnClickListener(new View.OnClickListener() {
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
	 * Shows the chosen radioCatName and stores radioCatId as the tag of the filter dialog's
	 * category row, then swaps the pick icon for the unpick icon. It reads views through
	 * filterDialogView, so the filter dialog must have been built first; when radioCatName is
	 * empty, the text and tag keep their earlier values but the icons still swap.
	 */
	@Override
	protected void setRadioCatData() {
		TextView categoryPickedView = (TextView) filterDialogView.findViewById(R.id.categoryPicked);
		if (!Utils.isNullOrEmpty(radioCatName)) {
			categoryPickedView.setText(radioCatName);
			categoryPickedView.setTag(radioCatId);
		}

		final ImageView pickCategoryView = (ImageView) filterDialogView.findViewById(R.id.pickCategory);
		final ImageView unpickCategoryView = (ImageView) filterDialogView.findViewById(R.id.unpickCategory);
		pickCategoryView.setVisibility(View.GONE);
		unpickCategoryView.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps loadTopSearches and its blocking request off the UI thread.
	 */
	class PullTopSearchesThread extends Thread {
		public void run() {
			loadTopSearches();
		}
	}

	/**
	 * Opens the system share chooser with a plain-text download message. The same text goes into
	 * subject, body, the sms_body extra and a Kdescription extra so that different receiving apps
	 * can read it; the passed drawable is not attached.
	 */
	private void shareTo(Drawable logoDraw) {
		// The message is the download guidance string followed by the APK address under
		// LesConst.WEBSITE_ROOT.
		String forwardDesc = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/Together.apk";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, forwardDesc);
		intent.putExtra(Intent.EXTRA_TEXT, forwardDesc);
		// sms_body is the extra that SMS apps read as the message body.
		intent.putExtra("sms_body", forwardDesc);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", forwardDesc);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wires every view and listener, creates the five response handlers, then starts PullThread
	 * for the first page. The handlers must exist before any thread is started, because each
	 * thread ends by sending to one of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tx_home);
		// Window width is measured once and kept in a static field; zero means it has not been
		// measured yet.
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);
		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);
		topTabsBoxView = (LinearLayout) findViewById(R.id.topTabsBox);
		commonSearchIconBoxView = (LinearLayout) findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);

		certsTabView = (ImageView) findViewById(R.id.certsTab);
		certsTabView.setOnClickListener(activityListener);

		filterNowView = (ImageView) findViewById(R.id.filterNow);
		filterNowView.setOnClickListener(activityListener);

		postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener);

		fixedTabsBoxWrapperView = (FrameLayout) findViewById(R.id.fixedTabsBoxWrapper);
		fixedTabsInnerBoxView = (LinearLayout) findViewById(R.id.fixedTabsInnerBox);
		fixedDefaultTabView = (TextView) findViewById(R.id.fixedDefaultTab);
		fixedDefaultTabView.setOnClickListener(activityListener);

		// 实例化全局变量
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		// resultListBoxView, listViewView and the list adapter slot come from ListActivityBase.
		listViewView = getListView();

		// 插入ListView头部
		LayoutInflater inflater = getLayoutInflater();
		// The header (category grid) and footer (loading spinner) are added before any adapter is
		// set, as ListView requires on older platform versions.
		headerView = inflater.inflate(R.layout.home_header_view, null);
		listViewView.addHeaderView(headerView);

		// 头部-类别
		categoriesGridView = (GridView) headerView.findViewById(R.id.categoriesGrid);

		// 插入ListView底部
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The spinner animation starts now and keeps running; the footer's visibility decides
		// whether it is seen.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View imageAnim = loadMoreView.findViewById(R.id.loadingImg);
		imageAnim.startAnimation(anim);
		listViewView.addFooterView(loadMoreView);

		// This activity's onScroll and onScrollStateChanged drive header hiding and paging.
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		// 用户首页处理函数
		respHandler = new MessageHandler() {
			// Handles the first page. On success readInitialResults fills the list and later
			// reveals the page; on failure the page is still revealed after the delay, but with
			// the connection error text showing. Any exception from the UI updates becomes a short
			// toast.
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;
					Bundle data = msg.getData();
					// msg.what carries the status set by MsgWrapper.wrap; LesConst.YES means the
					// request succeeded.
					if (code == LesConst.YES) {
						readInitialResults(data);
					} else {
						// The main page is revealed even on failure, so the failure box is visible
						// instead of a stuck guide screen.
						delayShowPage(data);
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 条件查询处理函数
		tabRespHandler = new MessageHandler() {
			// Handles reloads started by loadTabResults: it closes the loading dialog and refills
			// the list from offset zero, or toasts on failure.
			public void handleMessage(Message msg) {
				try {
					// progressDialog can be null only if no loadTabResults call has happened.
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						readTabResults(data);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 用户首页滚动加载处理函数
		moreResultsHandler = new MessageHandler() {
			// Handles a page from loadMore: hides the footer, clears the loading flag, appends the
			// rows and scrolls. An empty result list only hides the footer.
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					// Cleared before anything else so that a failure below does not block further
					// paging.
					loading = false;
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						String resultList = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Keeps the view near where the user was. Example: last visible index
							// 9 with 5 visible items gives 9 - 5 + 2 = 6, one row past the old
							// first visible row (5).
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 热门搜索处理函数
		topSearchesHandler = new MessageHandler() {
			// Parses the top-search reply; failures are ignored and the dialog just shows no top
			// searches.
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						parseTopSearchesItems(data);
					}
				} catch (Exception e) {
				}
			}
		};

		// 类别处理函数
		catRespHandler = new MessageHandler() {
			// Handles the category reply: the raw JSON is cached to a file, then parsed into
			// catsJSONArray and used to build the grid and tabs through fillCats.
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						String catsList = data.getString(AppConst.RESULT_LIST);
						// The cache file is written only for a non-empty reply, so an empty reply
						// keeps the previous cache.
						if (!Utils.isNullOrEmpty(catsList)) {
							Utils.saveFile("cats_cache.together.ini", catsList);
						}
						try {
							// A parse failure here leaves catsJSONArray unchanged and shows a
							// toast.
							catsJSONArray = new JSONArray(catsList);
							fillCats(catsList);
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

		new PullThread().start();
	}

	/**
	 * Builds the header category grid and the fixed tab bar from the same category list. With an
	 * empty argument the JSON comes from the category cache file instead. Any failure shows the
	 * exception message in a long toast.
	 */
	private void fillCats(String newCatsList) {
		String json = null;
		// Falling back to the cache lets the tabs be rebuilt without a fresh request.
		if (Utils.isNullOrEmpty(newCatsList)) {
			json = Utils.readFile("cats_cache.together.ini");
		} else {
			json = newCatsList;
		}

		try {
			JSONArray mixedArray = new JSONArray(json);
			JSONArray categoriesArray = new JSONArray();
			// The grid and tabs are built from whatever categoriesArray holds after this call,
			// using mode "tx".
			Utils.filterModeCats(mixedArray, categoriesArray, "tx");

			int count = categoriesArray.length();
			LayoutInflater inflater = LayoutInflater.from(context);
			final JSONArray allCatsInfoArr4Grid = new JSONArray();

			// Copied into a final array so the click listener below can look up the tapped
			// position.
			for (int index = 0; index < count; index++) {
				allCatsInfoArr4Grid.put(categoriesArray.getJSONObject(index));
			}

			CatsAdapter catsAdapter = new CatsAdapter(context, allCatsInfoArr4Grid);
			categoriesGridView.setAdapter(catsAdapter);

			// Tapping the category that is already active clears the filter; tapping another one
			// selects it. Example: with filterByCategory "a", tapping "a" sets it to "" and
			// tapping "b" sets it to "b". The comparison ignores case.
			categoriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						JSONObject cat = allCatsInfoArr4Grid.getJSONObject(position);
						// getString throws if the entry has no id; the catch prints the trace and
						// no reload happens.
						String catId = cat.getString("id");
						//显示该类别下的所有条目
						if (catId.equalsIgnoreCase(filterByCategory)) {
							filterByCategory = "";
						} else {
							filterByCategory = catId;
						}
						// "float" marks a reload that came from the header grid, so listResults
						// keeps the header visible and hides the fixed bar.
						tabLevel = "float";
						resetTabGroup(categoriesGridView);
						loadTabResults();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			JSONObject cat;
			View fixTab;
			TextView fixTabInner;
			// Each tab is appended to fixedTabsInnerBoxView, so calling this twice would add a
			// second set of tabs after the first.
			for (int index = 0; index < count; index++) {
				cat = categoriesArray.getJSONObject(index);

				fixTab = inflater.inflate(R.layout.home_fixed_tab_item, null);
				fixTabInner = (TextView) fixTab.findViewById(R.id.tabInnerItem);
				fixTabInner.setText(cat.getString("name"));
				fixTabInner.setTag(cat.getString("id"));
				fixTabInner.setOnClickListener(activityListener);
				fixedTabsInnerBoxView.addView(fixTab);
			}

		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes the time 30 minutes from now to a file, formatted to the second.
	 */
	private void updateCatsCache() {
		// minuteAfter is given the current time and 30, then the result is formatted as a
		// date-time string.
		String nextUpdateDT = Utils.formatDate(Utils.minuteAfter(new Date(), 30), "yyyy-MM-dd HH:mm:ss");
		Utils.saveFile("next_cats_update.together.ini", nextUpdateDT);
	}

	/**
	 * Builds the search request from the current query fields and blocks on the call, so it must
	 * run off the UI thread. The reply is wrapped into the caller's Message; if the request
	 * throws, the message stays as created, with what at zero, which the handlers treat as failure
	 * unless LesConst.YES is zero.
	 */
	private void pullData(Message msg, int offset) {
		try {
			Map<String, Object> postParameters = new HashMap<String, Object>();
			// Category, keyword and tab type are sent only when non-empty.
			if (!Utils.isNullOrEmpty(filterByCategory)) {
				postParameters.put("filter_by_category", "" + filterByCategory);
			}
			if (!Utils.isNullOrEmpty(searchByKeyword)) {
				postParameters.put("filter_by_keyword", "" + searchByKeyword);
			}
			if (!Utils.isNullOrEmpty(tabType)) {
				postParameters.put("filter_type", "" + tabType);
			}
			// These four are always sent, possibly as empty strings.
			postParameters.put("item_type", "" + itemType);
			postParameters.put("trade_type", "" + tradeType);
			postParameters.put("applier_type", "" + applierType);
			postParameters.put("join_type", "" + joinType);
			postParameters.put("product_type", AppConst.APP_ID);
			// "s" is the start offset and "l" the page size; LesConst.TOP_10 is also the threshold
			// that initAdapter and listMoreItems use to decide hasMore.
			postParameters.put("s", "" + offset);
			postParameters.put("l", LesConst.TOP_10 + "");

			// Every list request goes to the same /app/search endpoint; only the offset and query
			// fields differ.
			String respMsg = new RequestWS().request(context, postParameters, LesConst.WEB_SERVICE_ROOT + "/app/search");
			MsgWrapper.wrap(respMsg, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the result list from offset zero with the current query. hasMore and loading are
	 * reset first, because a query that ended paging must not block paging for the new one.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;
		// The thread is started before progressDialog is assigned; tabRespHandler cancels the
		// dialog it finds in the field when the reply arrives.
		new PullTabThread().start();
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * Swaps the guide screen for the main page; the bundle is not used.
	 */
	private void showPage(Bundle data) {
		mainPageView.setVisibility(View.VISIBLE);
		guide0BoxView.setVisibility(View.GONE);
	}

	/**
	 * Builds the category request with an optional is_digital value read from a file, the app mode
	 * and a limit of AppConst.TOP_100, and wraps the reply into the caller's Message. It blocks,
	 * so it runs on PullCatThread.
	 */
	private void pullCatData(Message msg) {
		try {
			Map<String, Object> postParameters = new HashMap<String, Object>();
			// The value is sent as-is and left out when the file is empty.
			String isDigital = Utils.readFile("quality.together.ini");
			if (!Utils.isNullOrEmpty(isDigital)) {
				postParameters.put("is_digital", "" + isDigital);
			}
			postParameters.put("mode", "" + AppConst.APP_ID);
			// Asks for up to AppConst.TOP_100 categories.
			postParameters.put("l", AppConst.TOP_100 + "");
			String respMsg = new RequestWS().request(context, postParameters, LesConst.WEB_SERVICE_ROOT + "/navcategories");
			MsgWrapper.wrap(respMsg, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * First-page load started from onCreate; the reply goes to respHandler.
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
	 * Tab or filter reload started by loadTabResults; the reply goes to tabRespHandler, which also
	 * closes the loading dialog.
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
	 * Category fetch started by the filter dialog's pick button; the reply goes to catRespHandler.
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
	 * Starts a fresh instance of this activity for the refresh button, without finishing the
	 * current one.
	 */
	@Override
	protected void reloadPage() {
		Intent intent = new Intent(context, TxHomeActivity.class);
		startActivity(intent);
	}

	/**
	 * Either "fixed" or "float" after a category tap, and empty before any; listResults reads it
	 * to decide which tab UI to show.
	 */
	private String tabLevel = "";

	/**
	 * Row taps: the row's tag is either a view holder carrying the item or the item JSON itself.
	 * Rows with no item, such as a header or footer whose tag is null, are ignored.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			JSONObject item = null;
			// The instanceof check comes first so the cast below is used only when the tag is not
			// a holder.
			if (v.getTag() instanceof ProductItemListHolder) {
				ProductItemListHolder holder = (ProductItemListHolder) v.getTag();
				item = holder.item;
			} else {
				item = (JSONObject) v.getTag();
			}
			// A null item ends the handler without navigating.
			if (item == null) {
				return;
			}
			goToProduct(item);
		}
	};

	/**
	 * Shared click handler for the activity's own views, the search dialog, and the buttons built
	 * by JsonColsProductListAdapter. It dispatches on the view id, so every view it is set on must
	 * have one of the ids checked below or the tap does nothing.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// back is inherited from the base activity.
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.certsTab == v.getId()) {
				Intent intent = new Intent(context, CertsActivity.class);
				context.startActivity(intent);
			} else if (R.id.filterNow == v.getId()) {
				popupFilterWindow();
			} else if (R.id.commonSearchIconBox == v.getId()) {
				// Reads the keyword from the activity's search box; an empty keyword only moves
				// focus there and does not search.
				searchByKeyword = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(searchByKeyword)) {
					searchInpView.requestFocus();
					return;
				}
				loadTabResults();
			} else if (R.id.postNewBox == v.getId()) {
				// Clears the shared edit state before opening the add screen, so it starts empty
				// with this app's product type.
				AppConst.proEditState.clear();
				AppConst.proEditState.setProductType(AppConst.APP_ID);
				Intent intent = new Intent(context, AddProductActivity.class);
				startActivity(intent);
			} else if (R.id.filterBox == v.getId()) {
				popupFilterDialog();
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId() || R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// Poster and adder views carry the user id as their tag, and it is passed on under
				// "user_id".
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				// Not logged in: the heart is left unchanged and the login popup opens instead.
				if (AppConst.userState.isLoggedIn()) {
					String tag = v.getTag().toString();
					// The tag is "on" or "off" followed by the product id. Example: tag "on42"
					// gives id "42"; the count drops by one and the tag becomes "off42".
					String proId = tag.replace("on", "").replace("off", "");
					// The count view id differs between the single and two-column layouts, so the
					// three ids are tried in turn within the heart's parent.
					TextView countNode = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount);
					if (countNode == null) {
						countNode = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount0);
					}
					if (countNode == null) {
						countNode = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount1);
					}
					// The displayed count is updated locally before favPro sends the change, so
					// the number shown does not wait for the server.
					int count = Utils.toIntValue(countNode.getText());
					// A tag starting with "on" means the item is currently liked, so this tap
					// unlikes it.
					if (tag.startsWith("on")) {
						count--;
						countNode.setText(count + "");
						((ImageView) v).setImageResource(R.drawable.ilike_off);
						((ImageView) v).setTag("off" + proId);
						countNode.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						count++;
						countNode.setText(count + "");
						((ImageView) v).setImageResource(R.drawable.ilike_on);
						((ImageView) v).setTag("on" + proId);
						countNode.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					// Sends the like or unlike for the stripped product id.
					favPro(proId);
				} else {
					// The null argument is passed through to popupLoginWindow unchanged.
					popupLoginWindow(null);
				}
			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() || R.id.slideItemBox == v.getId()) {
				// Product cells carry their JSON item as the tag; any failure here is swallowed
				// and the tap does nothing.
				try {
					JSONObject item = (JSONObject) v.getTag();
					if (item == null) {
						return;
					}
					goToProduct(item);
				} catch (Exception e) {
				}
			} else if (R.id.slideBillboardBox == v.getId()) {
				// A billboard's tag names the target type and id; only product and shop targets
				// are opened, and other types are ignored.
				Object tag = v.getTag();
				if (tag instanceof JSONObject) {
					try {
						JSONObject item = (JSONObject) tag;
						String relativeItemType = item.getString("relative_item_type");
						String relativeItemId = item.getString("relative_item_id");
						// Products open with "pro_id" and shops with "biz_id" as the extra key.
						if (AppConst.INTERACTION_PRODUCT.equals(relativeItemType)) {
							Bundle data = new Bundle();
							data.putString("pro_id", relativeItemId);
							Intent intent = new Intent(context, ProductActivity.class);
							intent.putExtras(data);
							startActivity(intent);
						} else if (AppConst.INTERACTION_SHOP.equals(relativeItemType)) {
							Bundle data = new Bundle();
							data.putString("biz_id", relativeItemId);
							Intent intent = new Intent(context, ShopActivity.class);
							intent.putExtras(data);
							startActivity(intent);
						}
					} catch (Exception e) {
					}
				}
			} else if (R.id.adItem == v.getId()) {
				// Ad items carry a URL string as their tag, which is opened with the VIEW action
				// so the system picks an app.
				String url = (String) v.getTag();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(uri);
				context.startActivity(intent);
			} else if (R.id.closePopup == v.getId()) {
				// Only the search dialog's close button reaches here; the filter dialog's close
				// button has its own listener.
				searchDialogView.dismiss();
			} else if (R.id.fixedDefaultTab == v.getId() || R.id.tabInnerItem == v.getId()) {
				// Fixed-tab taps toggle the category the same way as the header grid, then both
				// tab groups are restyled so they agree before the reload.
				String catId = Utils.toStringValue(v.getTag());
				if (catId.equalsIgnoreCase(filterByCategory)) {
					filterByCategory = "";
				} else {
					filterByCategory = catId;
				}
				// "fixed" makes listResults show the fixed tab bar and hide the header after the
				// reload.
				tabLevel = "fixed";
				resetFixedTabGroup(fixedTabsInnerBoxView);
				resetTabGroup(categoriesGridView);
				loadTabResults();
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	/**
	 * Only calls the superclass.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns true for a Back key press, so super never sees it and Back does not close this
	 * screen; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN event of Back is consumed; its ACTION_UP still goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the total count, fills the list and stores the raw reply, then reveals the page after
	 * the fixed delay.
	 */
	private void readInitialResults(Bundle data) {
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		fillListResults(data.getString(AppConst.RESULT_LIST), true);
		delayShowPage(data);
	}

	/**
	 * Reveals the main page 1500 ms later; the Handler is created on the calling thread, which for
	 * the handlers here is the UI thread.
	 */
	private void delayShowPage(final Bundle data) {
		// Exceptions from showPage are printed, not passed on.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					showPage(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1500);
	}

	/**
	 * Like readInitialResults but without saving the reply or delaying the page.
	 */
	private void readTabResults(Bundle data) {
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		fillListResults(data.getString(AppConst.RESULT_LIST), false);
	}

	/**
	 * Clears the old rows, rebuilds the list from the JSON or shows the empty state when it is
	 * null, and for the first load stores the raw JSON in SharedPreferences.
	 */
	private void fillListResults(String resultsListJSON, boolean saveInitialResults) {
		// Emptying the old adapter first makes the list redraw blank before the new adapter is
		// built.
		if (adapter != null) {
			adapter.setProArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		// A non-null but empty array still goes through listResults, where initAdapter shows the
		// empty state.
		if (null != resultsListJSON) {
			listResults(resultsListJSON);
		} else {
			showNoResults();
		}

		// Only the first page is saved; tab reloads pass false.
		if (saveInitialResults) {
			final String dt = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			final SharedPreferences prefs = context.getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
			// The key is the tab type followed by the current time to the minute, so each minute
			// gets its own entry and earlier ones are kept.
			prefs.edit().putString(tabType + dt, resultsListJSON).commit();
		}
	}

	/**
	 * Shows the list box, builds a fresh adapter from the JSON and sets it on the list. After the
	 * first call it also switches between the fixed tab bar and the header according to tabLevel.
	 */
	private void listResults(String resultsListJSON) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		// The old adapter is cleared before being replaced.
		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		// initAdapter replaces the adapter field and may clear hasMore when the page is short.
		initAdapter(resultsListJSON);

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();

		// On the very first fill, the header and tab bar keep their layout state and only
		// pageLoaded is set.
		if (pageLoaded) {
			if ("fixed".equals(tabLevel)) {
				fixedTabsBoxWrapperView.setVisibility(View.VISIBLE);
				headerView.setVisibility(View.GONE);
			} else {
				fixedTabsBoxWrapperView.setVisibility(View.GONE);
				headerView.setVisibility(View.VISIBLE);
			}
		} else {
			pageLoaded = true;
		}
	}

	/**
	 * Built by initAdapter for each full reload; loadMore appends to its array in place.
	 */
	private JsonColsProductListAdapter adapter; // ListView适配器

	/**
	 * Parses the JSON, toggles the empty-state box and creates the adapter with both click
	 * listeners. A page with fewer than LesConst.TOP_10 entries means there is nothing more to
	 * load, so hasMore is cleared. Parse errors are printed and the adapter is left unchanged.
	 */
	private void initAdapter(String resultsListJSON) {
		JSONArray proListJsonArrData = null;
		try {
			if (null != resultsListJSON) {
				proListJsonArrData = new JSONArray(resultsListJSON);
			}
			// A null string and an empty array both show the empty state.
			if (null == proListJsonArrData || proListJsonArrData.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}
			adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, proListJsonArrData, activityListener, rootActivityListener);
			// Example: page size 10 and 7 results gives hasMore false, so loadMore will not
			// request again.
			if (proListJsonArrData.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the failure box as an empty-state notice, with a warning icon in place of the refresh
	 * button.
	 */
	private void showNoResults() {
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		// The warning icon is shown but cannot be tapped, so it does not trigger reloadPage.
		refreshBtnView.setClickable(false);
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes the refresh button tappable again and hides the box; the icon stays as showNoResults
	 * set it.
	 */
	private void hideNoResults() {
		refreshBtnView.setClickable(true);
		loadFailedBoxView.setVisibility(View.GONE);
	}

	/**
	 * Appends a page to the adapter's existing array in place; the caller then notifies the
	 * adapter. A short page clears hasMore, and parse errors are printed with nothing appended.
	 */
	private void listMoreItems(String moreResultsListJSON) {
		try {
			JSONArray moreProListJsonArrData = new JSONArray(moreResultsListJSON);
			// The array returned by the adapter is modified directly, which is why
			// notifyDataSetChanged is enough afterwards.
			JSONArray originProArr = adapter.getProArr();
			for (int index = 0; index < moreProListJsonArrData.length(); index++) {
				originProArr.put(moreProListJsonArrData.getJSONObject(index));
			}
			// Same short-page rule as initAdapter, using the same page size as the request limit.
			if (moreProListJsonArrData.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the visible window for paging and scroll restore. The header becomes invisible once
	 * the last visible list index passes 6. Example: first visible 3 with 5 visible gives last
	 * index 7, so the header is hidden.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// The index counts the header and footer, because the ListView counts them in its
		// positions.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		// 滚过前几项后隐藏头部
		if (6 < visibleLastIndex) {
			// INVISIBLE keeps the header's space in the list, so rows do not jump.
			headerView.setVisibility(View.INVISIBLE);
		} else if (visibleLastIndex <= 6) {
			headerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pages in more results when scrolling stops with the footer as the last visible item and no
	 * load running.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Uses the adapter field, so it must be set before the first scroll event.
		int itemsLastIndex = adapter.getCount() - 1; //数据集最后一项的索引
		// Adapter positions are shifted by one for the header, and the footer adds one more.
		// Example: 5 rows gives itemsLastIndex 4 and lastIndex 6 (header at 0, rows 1 to 5, footer
		// at 6).
		int lastIndex = itemsLastIndex + 1 + 1; // 加上底部的loadMoreView项

		// visibleLastIndex comes from the most recent onScroll call.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			// Offset is twice the row count, as each adapter row holds two items (layout
			// list_item_2cols_box). Example: 5 rows gives offset 10; loadMore skips the request
			// unless 10 < itemCount and hasMore is true.
			loadMore(2 * (itemsLastIndex + 1));
			loading = true;
		}
	}

	/**
	 * Requests the page starting at the given offset, but only while the offset is below the
	 * server's total count and the last page was full. Otherwise it clears the loading flag
	 * without a request. Example: itemCount 25, offset 20 and hasMore true starts a request;
	 * offset 30 does not.
	 */
	public void loadMore(final int offset) {
		// Both checks are needed: itemCount bounds by the server's total, and hasMore stops after
		// a short page.
		if (offset < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			// A fresh thread per page; the reply goes to moreResultsHandler, which appends and
			// scrolls.
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, offset);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Shows the browse-type, applier-type and online/offline filter window. On the first call it
	 * wires each option, marks the options that match the current tabType, applierType and
	 * joinType, and adds the apply, clear and navigation buttons; later calls dismiss and show the
	 * existing window again with the slide animation.
	 */
	private void popupFilterWindow() {
		// Inflated on every call, but only used when the window is first created.
		View contentView = LayoutInflater.from(context).inflate(R.layout.common_tx_filter_view, null);
		// The option view fields used by filterListener and doClear are assigned only here, on
		// first creation.
		if (filterWindow == null) {
			filterWindow = new TransparentDialog(context, contentView);

			TextView cancelPopup = (TextView) contentView.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterWindow.dismiss();
				}
			});

			browseTypeBoxView = (LinearLayout) contentView.findViewById(R.id.browseTypeBox);
			newBoxView = (LinearLayout) contentView.findViewById(R.id.newBox);
			newBoxView.setOnClickListener(filterListener);
			newIconView = (ImageView) contentView.findViewById(R.id.newIcon);
			// Marks the option as picked when its tag matches the current value; a null tag
			// becomes a string through toStringValue before the comparison.
			if (Utils.toStringValue(newBoxView.getTag()).equals(tabType)) {
				newIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			recommendBoxView = (LinearLayout) contentView.findViewById(R.id.recommendBox);
			recommendBoxView.setOnClickListener(filterListener);
			recommendIconView = (ImageView) contentView.findViewById(R.id.recommendIcon);
			if (Utils.toStringValue(recommendBoxView.getTag()).equals(tabType)) {
				recommendIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			nearbyBoxView = (LinearLayout) contentView.findViewById(R.id.nearbyBox);
			nearbyBoxView.setOnClickListener(filterListener);
			nearbyIconView = (ImageView) contentView.findViewById(R.id.nearbyIcon);
			if (Utils.toStringValue(nearbyBoxView.getTag()).equals(tabType)) {
				nearbyIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			applierTypeBoxView = (LinearLayout) contentView.findViewById(R.id.applierTypeBox);
			applierType0View = (LinearLayout) contentView.findViewById(R.id.applierType0);
			applierType0View.setOnClickListener(filterListener);
			applierType0IconView = (ImageView) contentView.findViewById(R.id.applierType0Icon);
			if (Utils.toStringValue(applierType0View.getTag()).equals(applierType)) {
				applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			applierType1View = (LinearLayout) contentView.findViewById(R.id.applierType1);
			applierType1View.setOnClickListener(filterListener);
			applierType1IconView = (ImageView) contentView.findViewById(R.id.applierType1Icon);
			if (Utils.toStringValue(applierType1View.getTag()).equals(applierType)) {
				applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			applierType2View = (LinearLayout) contentView.findViewById(R.id.applierType2);
			applierType2View.setOnClickListener(filterListener);
			applierType2IconView = (ImageView) contentView.findViewById(R.id.applierType2Icon);
			if (Utils.toStringValue(applierType2View.getTag()).equals(applierType)) {
				applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			lineBoxView = (LinearLayout) contentView.findViewById(R.id.lineBox);
			offlineBoxView = (LinearLayout) contentView.findViewById(R.id.offlineBox);
			offlineBoxView.setOnClickListener(filterListener);
			offlineIconView = (ImageView) contentView.findViewById(R.id.offlineIcon);
			if (Utils.toStringValue(offlineBoxView.getTag()).equals(joinType)) {
				offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			onlineBoxView = (LinearLayout) contentView.findViewById(R.id.onlineBox);
			onlineBoxView.setOnClickListener(filterListener);
			onlineIconView = (ImageView) contentView.findViewById(R.id.onlineIcon);
			if (Utils.toStringValue(onlineBoxView.getTag()).equals(joinType)) {
				onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			onofflineBoxView = (LinearLayout) contentView.findViewById(R.id.onofflineBox);
			onofflineBoxView.setOnClickListener(filterListener);
			onofflineIconView = (ImageView) contentView.findViewById(R.id.onofflineIcon);
			if (Utils.toStringValue(onofflineBoxView.getTag()).equals(joinType)) {
				onofflineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}

			// Applies the current selections by reloading from offset zero.
			TextView doFilter = (TextView) contentView.findViewById(R.id.doFilter);
			doFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterWindow.dismiss();
					loadTabResults();
				}
			});

			// Clears the applier and join selections and the item and trade types, resets their
			// icons and reloads; tabType and its icons are kept.
			TextView doClear = (TextView) contentView.findViewById(R.id.doClear);
			doClear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterWindow.dismiss();
					// itemType and tradeType are only ever cleared in this class, not set from the
					// window.
					itemType = "";
					tradeType = "";
					applierType = "";
					joinType = "";
					applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					onofflineIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					loadTabResults();
				}
			});

			// These two buttons leave for category navigation or the search hint screen instead of
			// filtering here.
			TextView browseByCat = (TextView) contentView.findViewById(R.id.browseByCat);
			browseByCat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterWindow.dismiss();
					Intent intent = new Intent(context, CategoryNavActivity.class);
					startActivity(intent);
				}
			});

			TextView browseBySearch = (TextView) contentView.findViewById(R.id.browseBySearch);
			browseBySearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterWindow.dismiss();
					Intent intent = new Intent(context, SearchHintActivity.class);
					startActivity(intent);
				}
			});
		} else {
			// Dismissing before the show below makes the window animate in again even if it was
			// already showing.
			filterWindow.dismiss();
		}
		// The window animation is set before every show.
		filterWindow.getWindow().setWindowAnimations(R.style.share_animation);
		filterWindow.show();
	}

	/**
	 * Html.ImageGetter whose getDrawable starts an async download and returns null at once; the
	 * downloaded image is passed to shareTo rather than placed in the TextView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {

		Context c;
		TextView container;

		/**
		* 构造方法，传入上下文和TextView的引用，其中TextView可为null
		* @param ctx
		*            上下文
		* @param t
		*            TextView的引用
		*/
		public URLImageGetter(Context ctx, TextView t) {
			// The context is used for resources and must be an Activity, because
			// getDefaultImageBounds casts it.
			c = ctx;
			container = t;
		}

		/**
		* 当HTML解析器遇到一个图片标记的时候会调用该方法 使用AsyncTask异步加载图片
		*/
		public Drawable getDrawable(String source) {
			// 异步加载网络图片
			ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask();
			// Each image tag starts its own AsyncTask.
			getterTask.execute(source);

			// Returning null means the HTML shows no image for this tag.
			return null;
		}

		/**
		* 获取图片显示的矩形形状 即根据控件的宽度，设置图片显示的大小 根据长宽比例设置图片显示的大小
		*
		* @param context
		* @return
		*/
		public Rect getDefaultImageBounds(Context context) {
			// The cast requires an Activity context.
			WindowManager windowManager = ((Activity) context).getWindowManager();
			int width = windowManager.getDefaultDisplay().getWidth();
			// Bounds use a 4:3 box across the full display width. Example: width 1080 gives 1080
			// by 810.
			int height = width * 3 / 4;
			Rect bounds = new Rect(0, 0, width, height);
			return bounds;
		}

		/**
		* 使用AsyncTask异步加载图片 泛型对应于execute()方法、doInBackgroup()方法和onPostExecute()方法
		*/
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			/**
			 * Runs on the UI thread with the result of doInBackground; a failed download (null)
			 * opens nothing.
			 */
			@Override
			protected void onPostExecute(Drawable d) {
				// Only a successfully loaded image opens the share chooser.
				if (d != null) {
					shareTo(d);
				}
			}

			/**
			* 异步加载图片 doInBackgroup()方法入参对应于execute()方法入参，返回结果对应于onPostExecute()方法的入参
			*/
			@Override
			protected Drawable doInBackground(String... params) {
				// Only the first URL passed to execute is fetched.
				return fetchDrawable(params[0]);
			}

			/**
			 * Downloads the image, converts it to a bitmap, passes it to maxZoom and wraps it as a
			 * BitmapDrawable. It then sets bounds that shrink it to fit the screen-width box
			 * without ever enlarging it. Any exception during download or conversion returns null.
			 */
			public Drawable fetchDrawable(String source) {
				URL url;
				Drawable d = null;
				try {
					url = new URL(source);
					InputStream is = url.openStream();
					// The stream is decoded with the given context's resources and an empty source
					// name.
					Drawable mDrawable = Drawable.createFromResourceStream(c.getResources(), null, is, "", null);
					Bitmap bitmap = ImageUtil.drawableToBitmap(mDrawable);
					// The bitmap is then wrapped with this activity's resources, not the
					// context's.
					maxZoom(bitmap);
					d = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}
				/**
				* 确定图片缩放的比例 若图片宽度大于textview宽度
				* 需要根据图片宽长比例进行缩放显示（只做缩小，不做放大） 宽度和高度的缩放比例取其中较大的值
				*/
				Rect bounds = getDefaultImageBounds(c);
				// These are the 4:3 bounds from getDefaultImageBounds.
				int w = bounds.width();
				int h = bounds.height();
				// Each ratio says how many times larger the image is than the box along that axis.
				double scaleW = d.getIntrinsicWidth() * 1.0 / w;
				double scaleH = d.getIntrinsicHeight() * 1.0 / h;
				// The larger ratio is used so that both sides fit. Example: a 2160 by 810 image in
				// a 1080 by 810 box gives ratios 2.0 and 1.0, so scale 2 and bounds 1080 by 405.
				double scale = scaleW > scaleH ? scaleW : scaleH;
				// Images smaller than the box keep their size: a 500 by 300 image gives ratios
				// below 1, which are raised to 1.
				if (scale < 1) {
					scale = 1;
				}
				// 设置图片的边界，若没有此步骤，会发现图片无法显示
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() / scale), (int) (d.getIntrinsicHeight() / scale));

				// Bounds must be set before returning, or the drawable has zero size and draws
				// nothing.
				return d;
			}
		}
	}
}
