/*
 * Drives the home feed screen. onCreate wires the controls to shared click listeners, then a
 * background PullThread fetches the first page of tweets, filtered by the current tab, filter and
 * channel fields, and posts it to respHandler, which fills a TweetListAdapter or shows an empty or
 * failure state. Tab taps and the filter window change those same fields and call loadTabResults,
 * which refetches from offset 0, while scrolling onto the footer pages in more items through
 * loadMore. Like, favourite and follow taps post to the web service on worker threads, and their
 * handlers patch the matching JSON items in the adapter. A privacy prompt, a channel prompt and a
 * lazily loaded category picker gate parts of the screen.
 */
package com.xyz.together.tweet;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.adapter.CategoriesHotAdapter;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.CategoryNavActivity;
import com.xyz.together.CertsActivity;
import com.xyz.together.EventsActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TxHomeActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.circle.CircleListActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.RecommendSettingsActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Request code passed with the external-storage permission request that confirmListener makes.
	 */
	private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	private final Context context = (Context) this;
	public Dialog progressDialog;
	/**
	 * Total result count reported by the server for the current query; onScrollStateChanged and
	 * loadMore compare against it to decide whether another page may exist.
	 */
	private int itemCount = 0;
	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_20; loadTabResults
	 * sets it again for each new query.
	 */
	private boolean hasMore = true;

	/**
	 * Guards against overlapping page loads: set right after the scroll listener calls loadMore,
	 * cleared by moreResultsHandler and by loadTabResults.
	 */
	private boolean loading = false;
	/**
	 * Index of the last visible list row, footer included, as recorded by onScroll.
	 */
	private int visibleLastIndex = 0;
	private RelativeLayout mainPageView;
	private LinearLayout dataLoadingBoxView;

	private FrameLayout guide0BoxView;
	private LinearLayout noChannelBoxView;
	private ImageView searchNowView;
	private EditText searchInpView;
	private ImageView filterNowView;
	private ImageView iTxCenterView;
	private ImageView iRecommendsView;
	private ImageView bannerAdView;
	private TextView followTabView;
	private TextView composeTabView;
	private TextView recommendTabView;
	private TextView nearbyTabView;
	private TextView productTabView;
	private TextView circleTabView;
	private TextView certTabView;
	private TextView eventTabView;
	private TextView mySettingsView;
	private TextView allTabView;
	private TextView contentType0TabView;
	private TextView contentType1TabView;
	private TextView contentType2TabView;
	private TextView contentType3TabView;
	private TextView contentType4TabView;
	private TextView topItemsTitleView;
	private ImageView refreshBtnView;
	private TextView setChannelView;

	private RelativeLayout searchBoxView;
	private RelativeLayout browseByBoxView;
	private LinearLayout postNewBoxView;
	private LinearLayout bchainAdResultsBoxView;
	private ViewFlipper tabResultsBox4TopView;
	private LinearLayout tabsInnerBoxView;
	private LinearLayout subTabsInnerBoxView;
	private LinearLayout memberNoticeBoxView;

	private View loadMoreView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	/**
	 * Row count from the latest onScroll, used by moreResultsHandler to place the selection after
	 * a page is appended.
	 */
	private int visibleItemCount;
	float startX;
	float endX;

	private TweetListAdapter adapter;
	/**
	 * Feed mode sent as filter_type. It is set from the top tab tags or the filter window, and
	 * also picks the empty-list message and part of the cache key.
	 */
	private String tabType = "recommend";
	/**
	 * Filter values sent with every search request, empty when unset; the filter window sets them
	 * from option tags, and its clear button resets these five.
	 */
	String itemType = "";
	String tradeType = "";
	String applierType = "";
	String joinType = "";
	String contentType = "";
	/**
	 * Channel chosen by the sub tabs, or the one the first response reports under "my_channel".
	 */
	String contentChannel = "";
	/**
	 * Channels saved for the user, loaded by getMyContentChannel; pullData sends them as
	 * my_content_channel only when non-empty.
	 */
	String myContentChannel = "";

	/**
	 * Each handler receives a Message filled by MsgWrapper.wrap on a worker thread; msg.what equal
	 * to LesConst.YES marks success, and the handler then updates the views.
	 */
	private Handler respHandler;
	private Handler tabRespHandler;
	private Handler moreResultsHandler;

	private Handler followHandler;
	private Handler likeItemHandler;
	private Handler favItemHandler;
	private Handler catsRespHandler;

	/**
	 * Resolves the JSON item behind a tapped row: rows using ColsProductItemListHolder keep it in
	 * the holder's item field, other rows carry the JSONObject itself as their tag.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject item = null;
			if (view.getTag() instanceof ColsProductItemListHolder) {
				item = ((ColsProductItemListHolder) view.getTag()).item;
			} else {
				item = (JSONObject) view.getTag();
			}
			goToProduct(item);
		}
	};

	/**
	 * One click handler shared by the top tabs, sub tabs, toolbar icons and the controls inside
	 * each list row, dispatching on view id; view tags carry the tab value, item id or user id the
	 * action needs.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if ((R.id.followTab == view.getId()) || (R.id.composeTab == view.getId())
					|| (R.id.recommendTab == view.getId()) || (R.id.nearbyTab == view.getId())) {
				// While no channel is known, the feed tabs only prompt the user to pick one
				// instead of loading.
				if (showNoChannel) {
					confirmPicking();
				} else {
					tabType = (String) view.getTag();
					// Highlights the tapped tab and resets the rest; children without a tag are
					// skipped, so only tagged children are cast to TextView. Example: tapping the
					// nearby tab copies its tag into tabType and gives it the black border with
					// white bold text, while the other tabs get the light border with black text.
					int childCount = tabsInnerBoxView.getChildCount();
					for (int i = 0; i < childCount; i++) {
						View childView = tabsInnerBoxView.getChildAt(i);
						if (childView.getTag() == null) {
							continue;
						}
						TextView tabItem = (TextView) childView;
						if (childView.getId() == view.getId()) {
							tabItem.setBackgroundResource(R.drawable.border_black);
							tabItem.setTextColor(getResources().getColor(R.color.white));
							tabItem.getPaint().setFakeBoldText(true);
						} else {
							tabItem.setBackgroundResource(R.drawable.border_light_app_color);
							tabItem.setTextColor(getResources().getColor(R.color.black));
							tabItem.getPaint().setFakeBoldText(false);
						}
					}
					loadTabResults();
				}
			} else if ((R.id.allTab == view.getId()) || (R.id.contentType0Tab == view.getId())
					|| (R.id.contentType1Tab == view.getId()) || (R.id.contentType2Tab == view.getId())
					|| (R.id.contentType3Tab == view.getId()) || (R.id.contentType4Tab == view.getId())) {
				// A sub tab switches only the channel; tabType and the filters stay, and the list
				// is refetched from offset 0.
				contentChannel = (String) view.getTag();
				resetSubTab();
				loadTabResults();
			} else if (R.id.mySettings == view.getId()) {
				// Settings need a logged-in user; otherwise the login popup opens instead.
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, RecommendSettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.searchNow == view.getId()) {
				if (showNoChannel) {
					confirmPicking();
				} else {
					Intent intent = new Intent(context, SearchHintActivity.class);
					startActivity(intent);
				}
			} else if (R.id.browseByBox == view.getId()) {
				if (showNoChannel) {
					confirmPicking();
				} else {
					Intent intent = new Intent(context, CategoryNavActivity.class);
					startActivity(intent);
				}
			} else if (R.id.filterNow == view.getId()) {
				popupFilterWindow();
			} else if (R.id.productTab == view.getId()) {
				Intent intent = new Intent(context, TxHomeActivity.class);
				startActivity(intent);
			} else if (R.id.circleTab == view.getId()) {
				Intent intent = new Intent(context, CircleListActivity.class);
				startActivity(intent);
			} else if (R.id.certTab == view.getId()) {
				Intent intent = new Intent(context, CertsActivity.class);
				startActivity(intent);
			} else if (R.id.eventTab == view.getId()) {
				Intent intent = new Intent(context, EventsActivity.class);
				startActivity(intent);
			} else if (R.id.postNewBox == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// Clears any earlier draft before a category is picked. Users whose
					// getUserCert() is 1 and who have no phone on record are sent to bind a mobile
					// number first.
					AppConst.tweetEditState.clear();
					if ((AppConst.userState.getUserCert() == 1)
							&& Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
						Intent intent = new Intent(context, BindMobileActivity.class);
						startActivity(intent);
					} else {
						popCatsPicker();
					}
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.iRecommends == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, RecommendSettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if ((R.id.likeItem == view.getId())) {
				if (AppConst.userState.isLoggedIn()) {
					final String itemId = view.getTag().toString();
					// Calls likePro and swaps the two heart icons at once, without waiting for a
					// reply; both icons are looked up in the same parent LinearLayout, so they
					// must be siblings.
					likePro(itemId);
					view.setVisibility(View.GONE);
					LinearLayout ll = (LinearLayout) view.getParent();
					ImageView likedItemView = (ImageView) ll.findViewById(R.id.likedItem);
					likedItemView.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if ((R.id.likedItem == view.getId())) {
				if (AppConst.userState.isLoggedIn()) {
					final String itemId = view.getTag().toString();
					// Same call as a fresh like; only the icon swap runs the other way.
					likePro(itemId);
					view.setVisibility(View.GONE);
					LinearLayout ll = (LinearLayout) view.getParent();
					ImageView likeItemView = (ImageView) ll.findViewById(R.id.likeItem);
					likeItemView.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.socialSection == view.getId() || R.id.listItem == view.getId()) {
				// Opens the tweet detail screen, passing the row's tag as "item_id".
				String itemId = view.getTag().toString();
				Bundle para = new Bundle();
				para.putString("item_id", itemId);
				Intent intent = new Intent(context, TweetActivity.class);
				intent.putExtras(para);
				TweetHomeActivity.this.startActivity(intent);
			} else if (R.id.posterPhoto == view.getId() || R.id.adderPhoto == view.getId()
					|| R.id.posterName == view.getId() || R.id.adderPhoto0 == view.getId()
					|| R.id.posterName0 == view.getId() || R.id.adderPhoto1 == view.getId()
					|| R.id.posterName1 == view.getId()) {
				// Poster and adder photos and names all carry the user id as tag and open that
				// user's home screen.
				String userId = view.getTag().toString();
				Bundle para = new Bundle();
				para.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(para);
				TweetHomeActivity.this.startActivity(intent);
			} else if (R.id.followBtn == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String userId = view.getTag().toString();
					// The reply, handled by updateFollowData, carries the user id and the new
					// followed state.
					followUser(userId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.likeIcon == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// Like and favourite icon tags hold the item id with an "on" or "off" state
					// suffix, stripped here; for example "42on" becomes "42".
					String itemId = view.getTag().toString().replace("on", "")
							.replace("off", "");
					likeItem(itemId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.favIcon == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String itemId = view.getTag().toString().replace("on", "")
							.replace("off", "");
					favItem(itemId);
				} else {
					popupLoginWindow(null);
				}
			} else if ((R.id.rowTweet == view.getId())) {
				try {
					// The row holder's item must have an "id"; any failure here is swallowed, so
					// nothing opens.
					String itemId = ((RowTweetListHolder) view.getTag()).item.getString("id");
					Bundle para2 = new Bundle();
					para2.putString("item_id", itemId);
					Intent intent2 = new Intent(context, TweetActivity.class);
					intent2.putExtras(para2);
					context.startActivity(intent2);
				} catch (Exception e) {
				}
			} else if (R.id.setChannel == view.getId()) {
				Intent intent = new Intent(context, RecommendSettingsActivity.class);
				startActivity(intent);
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh restarts the tab host at "tab0" rather than refetching in place;
				// reloadPage does the same.
				Bundle para = new Bundle();
				para.putString("tab", "tab0");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(para);
				TweetHomeActivity.this.startActivity(intent);
			}
		}
	};

	/**
	 * Marks the sub tab whose tag matches contentChannel, ignoring case, in bold black and dims
	 * the others. Appending "" turns a null channel or tag into the text "null", so
	 * equalsIgnoreCase is never handed null.
	 */
	private void resetSubTab() {
		int childCount;
		childCount = subTabsInnerBoxView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = subTabsInnerBoxView.getChildAt(i);
			if (childView.getTag() == null) {
				continue;
			}
			TextView tabItem = (TextView) childView;
			if ((contentChannel + "").equalsIgnoreCase(childView.getTag() + "")) {
				tabItem.setTextColor(getResources().getColor(R.color.black));
				tabItem.getPaint().setFakeBoldText(true);
			} else {
				tabItem.setTextColor(getResources().getColor(R.color.light_black));
				tabItem.getPaint().setFakeBoldText(false);
			}
		}
	}

	/**
	 * Buttons of the dialog from popupPrivacyConfirmWindow(String): cancel just closes it, confirm
	 * closes it and requests both external storage permissions.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.actCancel == view.getId()) {
				confirmDialogView.dismiss();
			} else if (R.id.actConfirm == view.getId()) {
				confirmDialogView.dismiss();
				ActivityCompat.requestPermissions(TweetHomeActivity.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
			}
		}
	};

	private CommonDialog confirmPickingDialogView;
	/**
	 * True while neither a chosen nor a saved channel exists; set from showNoChannel() and checked
	 * before the feed tabs, search and browse act.
	 */
	boolean showNoChannel = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_home);
		// Saved channels are read before the first request starts, since pullData sends them.
		getMyContentChannel();
		AppConst.userState.setExit(false);
		// Window width is measured once and kept in LesConst for later screens.
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(TweetHomeActivity.this);
		}
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener);
		guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);
		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);
		browseByBoxView = (RelativeLayout) findViewById(R.id.browseByBox);
		browseByBoxView.setOnClickListener(activityListener);
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		iTxCenterView = (ImageView) findViewById(R.id.iTxCenter);
		iTxCenterView.setOnClickListener(activityListener);
		iRecommendsView = (ImageView) findViewById(R.id.iRecommends);
		iRecommendsView.setOnClickListener(activityListener);
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		searchNowView = (ImageView) findViewById(R.id.searchNow);
		searchNowView.setOnClickListener(activityListener);
		filterNowView = (ImageView) findViewById(R.id.filterNow);
		filterNowView.setOnClickListener(activityListener);
		followTabView = (TextView) findViewById(R.id.followTab);
		followTabView.setOnClickListener(activityListener);
		composeTabView = (TextView) findViewById(R.id.composeTab);
		composeTabView.setOnClickListener(activityListener);
		recommendTabView = (TextView) findViewById(R.id.recommendTab);
		recommendTabView.setOnClickListener(activityListener);
		recommendTabView.getPaint().setFakeBoldText(true);
		nearbyTabView = (TextView) findViewById(R.id.nearbyTab);
		nearbyTabView.setOnClickListener(activityListener);
		productTabView = (TextView) findViewById(R.id.productTab);
		productTabView.setOnClickListener(activityListener);
		circleTabView = (TextView) findViewById(R.id.circleTab);
		circleTabView.setOnClickListener(activityListener);
		certTabView = (TextView) findViewById(R.id.certTab);
		certTabView.setOnClickListener(activityListener);
		eventTabView = (TextView) findViewById(R.id.eventTab);
		eventTabView.setOnClickListener(activityListener);
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);
		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);
		subTabsInnerBoxView = (LinearLayout) findViewById(R.id.subTabsInnerBox);
		allTabView = (TextView) findViewById(R.id.allTab);
		allTabView.setOnClickListener(activityListener);
		contentType0TabView = (TextView) findViewById(R.id.contentType0Tab);
		contentType0TabView.setOnClickListener(activityListener);
		contentType1TabView = (TextView) findViewById(R.id.contentType1Tab);
		contentType1TabView.setOnClickListener(activityListener);
		contentType3TabView = (TextView) findViewById(R.id.contentType3Tab);
		contentType3TabView.setOnClickListener(activityListener);
		contentType2TabView = (TextView) findViewById(R.id.contentType2Tab);
		contentType2TabView.setOnClickListener(activityListener);
		contentType4TabView = (TextView) findViewById(R.id.contentType4Tab);
		contentType4TabView.setOnClickListener(activityListener);
		mySettingsView = (TextView) findViewById(R.id.mySettings);
		mySettingsView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		// Footer shown while a further page loads. It is added before listResults calls
		// setListAdapter, so the list holds it as the row right after the last item, which the
		// scroll check relies on.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(loadingAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.tabResultsBox4Top);
		noChannelBoxView = (LinearLayout) findViewById(R.id.noChannelBox);
		setChannelView = (TextView) findViewById(R.id.setChannel);
		setChannelView.setOnClickListener(activityListener);
		{
			// The privacy prompt appears only when the saved marker file is empty and the user
			// state has no recorded confirmation.
			String privacyConfirmed = Utils.readTxtFile("privacy.together.ini");
			if (Utils.isNullOrEmpty(privacyConfirmed)) {
				if (!AppConst.userState.getPrivacyConfirmed()) {
					popupPrivacyConfirmWindow();
				}
			}
		}
		// Answer to the first page: hides the loading box and any progress dialog, then reads the
		// results, or on failure still reveals the page after the delay, showing a connection
		// message in the failure box.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						readInitialResults(data);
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
		// Answer to a tab or filter reload, which replaces the whole list; a failure only shows a
		// toast and leaves the current list.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						readTabResults(data);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Appends a further page and clears the loading guard whatever the outcome.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						String listResults = data.getString(AppConst.RESULT_LIST);
						// An empty page leaves the list unchanged.
						if (!Utils.isNullOrEmpty(listResults)) {
							listMoreItems(listResults);
							adapter.notifyDataSetChanged();
							// Example: with visibleLastIndex 20 and 9 visible rows, row 13 is
							// selected, one row below row 12, the first visible row before the
							// load.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中项
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Turns the navigation categories into extra tabs in the top bar, one per item that has
		// both a name and an id. The id becomes the tag and the shared click handler is attached;
		// an item that fails to parse is skipped alone.
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						String listResults = data.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(listResults)) {
							return;
						}
						JSONArray itemsArr = new JSONArray(listResults);
						if (itemsArr.length() > 0) {
							for (int i = 0; i < itemsArr.length(); i++) {
								try {
									JSONObject cItem = (JSONObject) itemsArr.get(i);
									String iName = cItem.getString("name");
									iName = Utils.toStringValue(iName, null);
									String iId = Utils.toStringValue(cItem.getLong("id"), null);
									if ((iName != null) && (iId != null)) {
										TextView textItem = (TextView) LayoutInflater.from(context)
												.inflate(R.layout.home_tab_item, null);
										textItem.setText(iName);
										textItem.setTag(iId);
										textItem.setOnClickListener(activityListener);
										tabsInnerBoxView.addView(textItem);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};
		// The first fetch starts only after respHandler exists, because the thread posts to it;
		// the handlers below serve later user actions.
		new PullThread().start();
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						updateFollowData(data);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						updateLikeData(data);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						updateFavData(data);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Stores the hot categories and fills the picker grid; fillCatsDataSet reads views through
		// catsWindow, which popCatsPicker creates before starting this fetch.
		respHotCatsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						String listResults = data.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(listResults)) {
							return;
						}
						catsHotJSONArray = new JSONArray(listResults);
						fillCatsDataSet();
					}
				} catch (Exception e) {
				}
			}
		};
	}

	/**
	 * Builds the search request for one page: "s" is the start offset and "l" the page size
	 * LesConst.TOP_20. It runs on worker threads and blocks on the request; the reply is packed
	 * into msg by MsgWrapper.wrap, and an exception is only printed, leaving msg as it was.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map params = new HashMap();
			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_20);
			// filter_type is left out when tabType is empty, while the other filters are sent even
			// as empty strings.
			if (!Utils.isNullOrEmpty(tabType)) {
				params.put("filter_type", "" + tabType);
			}
			params.put("item_type", "" + itemType);
			params.put("trade_type", "" + tradeType);
			params.put("applier_type", "" + applierType);
			params.put("content_type", "" + contentType);
			params.put("join_type", "" + joinType);
			params.put("content_channel", "" + contentChannel);
			if (!Utils.isNullOrEmpty(myContentChannel)) {
				params.put("my_content_channel", myContentChannel);
			}
			params.put("mode", "" + AppConst.APP_ID);
			RequestWS requestWS = new RequestWS();
			String url = LesConst.WEB_SERVICE_ROOT + "/tweets/search";
			String respStr = requestWS.request(context, params, url);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same request pattern as pullData, asking for up to AppConst.TOP_100 navigation categories.
	 */
	private void pullCatsData(Message msg) {
		try {
			Map params = new HashMap();
			params.put("l", "" + AppConst.TOP_100);
			params.put("mode", "" + AppConst.APP_ID);
			RequestWS requestWS = new RequestWS();
			String url = LesConst.WEB_SERVICE_ROOT + "/navcategories";
			String respStr = requestWS.request(context, params, url);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches offset 0 for onCreate and hands it to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Starts a fresh query from offset 0 and resets the paging flags so scrolling can page again;
	 * a progress dialog stays up until tabRespHandler cancels it.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;
		new PullTabThread().start();
		progressDialog = createLoadingDialog(TweetHomeActivity.this,
				getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * Same first-page fetch as PullThread, but answered by tabRespHandler, which replaces the list
	 * rather than revealing the page.
	 */
	class PullTabThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Reveals the main page and hides the guide box 1500 ms later; used after both a successful
	 * and a failed first load.
	 */
	private void delayShowPage() {
		new Handler().postDelayed(new Runnable() {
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
		mainPageView.setVisibility(View.VISIBLE);
		guide0BoxView.setVisibility(View.GONE);
	}

	@Override
	protected void reloadPage() {
		Bundle para = new Bundle();
		para.putString("tab", "tab0");
		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtras(para);
		TweetHomeActivity.this.startActivity(intent);
	}

	/**
	 * Returns true, and shows the no-channel box, only when both contentChannel and
	 * myContentChannel are null or empty; otherwise the box is hidden.
	 */
	private boolean showNoChannel() {
		if (!(Utils.isNullOrEmpty(contentChannel) && Utils.isNullOrEmpty(myContentChannel))) {
			noChannelBoxView.setVisibility(View.GONE);
			return false;
		} else {
			noChannelBoxView.setVisibility(View.VISIBLE);
			return true;
		}
	}

	/**
	 * Asks the user to pick a channel first, with confirm opening RecommendSettingsActivity. The
	 * dialog is built once and reused; its buttons are found through the dialog itself, so each
	 * call rebinds listeners on the same views.
	 */
	private void confirmPicking() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (confirmPickingDialogView == null) {
			confirmPickingDialogView = (new CommonDialog(context, contentView));
		}
		TextView tipText = (TextView) confirmPickingDialogView.findViewById(R.id.tipText);
		tipText.setText(getResources().getString(R.string.pick_channel_first));
		TextView actConfirm = (TextView) confirmPickingDialogView.findViewById(R.id.actConfirm);
		actConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmPickingDialogView.dismiss();
				Intent intent = new Intent(context, RecommendSettingsActivity.class);
				startActivity(intent);
			}
		});
		TextView actCancel = (TextView) confirmPickingDialogView.findViewById(R.id.actCancel);
		actCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmPickingDialogView.dismiss();
			}
		});
		confirmPickingDialogView.show();
	}

	/**
	 * Takes the channel from the reply's "my_channel" value before the no-channel check runs; when
	 * that check holds, the list is left unfilled.
	 */
	private void readInitialResults(Bundle data) {
		mainPageView.setVisibility(View.VISIBLE);
		String count = data.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(count);
		contentChannel = data.getString("my_channel");
		showNoChannel = showNoChannel();
		delayShowPage();
		if (showNoChannel) {
			return;
		}
		String listResults = data.getString(AppConst.RESULT_LIST);
		fillListResults(listResults, true);
	}

	private void readTabResults(Bundle data) {
		String count = data.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(count);
		String listResults = data.getString(AppConst.RESULT_LIST);
		fillListResults(listResults, true);
	}

	/**
	 * Empties the current adapter first so stale rows disappear, then builds a new adapter, or
	 * shows the empty state when the result string is null. With tabAble set, the raw result
	 * string is also stored in the "tabs_results" preferences under tabType, contentType and
	 * contentChannel joined with the current minute in "yyyy-MM-dd HH:mm" form.
	 */
	private void fillListResults(String listResults, boolean tabAble) {
		if (adapter != null) {
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		if (listResults != null) {
			listResults(listResults);
		} else {
			showNoResults();
		}
		if (tabAble) {
			String cacheTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences settings = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
			settings.edit().putString(tabType + contentType + contentChannel + cacheTime, listResults).commit();
		}
	}

	private void displayTabResults(Bundle data) {
		String count = data.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(count);
		String listResults = data.getString(AppConst.RESULT_LIST);
		fillListResults(listResults, true);
	}

	/**
	 * Chooses the empty-state text by tabType, compared ignoring case, falling back to noNewData,
	 * and swaps the refresh icon for a warning icon.
	 */
	private void showNoResults() {
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		if ("recommend".equalsIgnoreCase(tabType)) {
			loadFailedTextView.setText(getResources().getString(R.string.noRecommendData));
		} else if ("nearby".equalsIgnoreCase(tabType)) {
			loadFailedTextView.setText(getResources().getString(R.string.noNearbyData));
		} else if ("follow".equalsIgnoreCase(tabType)) {
			loadFailedTextView.setText(getResources().getString(R.string.noFollowData));
		} else if ("compose".equalsIgnoreCase(tabType)) {
			loadFailedTextView.setText(getResources().getString(R.string.noComposeData));
		} else {
			loadFailedTextView.setText(getResources().getString(R.string.noNewData));
		}
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	private void hideNoResults() {
		refreshBtnView.setImageResource(R.drawable.refresh1);
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.GONE);
	}

	/**
	 * Installs a new adapter built from the result string and scrolls back to the top.
	 */
	private void listResults(String listResults) {
		initAdapter(listResults);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	/**
	 * A null or unparseable result becomes an empty array, which shows the empty state; the
	 * controls inside each row are bound to activityListener.
	 */
	private void initAdapter(String listResults) {
		JSONArray jsonArr = new JSONArray();
		if (listResults != null) {
			try {
				jsonArr = new JSONArray(listResults);
			} catch (Exception e) {
			}
		}
		if (jsonArr.length() == 0) {
			showNoResults();
		} else {
			hideNoResults();
		}
		adapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, jsonArr,
				activityListener);
	}

	/**
	 * Appends each item of the page to the array returned by adapter.getItemArr(); the caller then
	 * notifies the adapter. A page shorter than LesConst.TOP_20 clears hasMore, and a parse error
	 * ends the append silently.
	 */
	private void listMoreItems(String listResults) {
		try {
			JSONArray jsonArr = new JSONArray(listResults);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject cItem = jsonArr.getJSONObject(i);
				itemArr.put(cItem);
			}
			if (jsonArr.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1; // 要减1，因为index是从0开始的
	}

	/**
	 * Starts a load only when scrolling stops with the footer as the last visible row, the server
	 * total exceeds one page, and no load is running.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		// 如果visibleLastIndex等于lastIndex表示滑到底部了
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (visibleLastIndex == lastIndex)
				&& LesConst.TOP_20 < itemCount && !loading) {
			// Example: 20 items sit at indexes 0 to 19, so the footer is at 20 and loadMore(20)
			// asks for offset 20.
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * Uses start as the server offset and fetches only while it is below itemCount and the last
	 * page was full. Example: with itemCount 35, start 20 fetches and start 40 does not.
	 */
	public void loadMore(final int start) {
		if ((start < itemCount) && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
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
	 * Sends the follow request on a new thread; followHandler passes the reply to
	 * updateFollowData.
	 */
	public void followUser(final String userId) {
		try {
			new Thread() {
				@SuppressWarnings("rawtypes")
				public void run() {
					Map params = new HashMap();
					params.put("user_id", "" + userId);
					RequestWS requestWS = new RequestWS();
					String url = LesConst.WEB_SERVICE_ROOT + "/users/item/follow";
					String respStr = requestWS.request(context, params, url);
					Message msg = new Message();
					MsgWrapper.wrap(respStr, msg);
					followHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void likeItem(final String itemId) {
		try {
			new Thread() {
				@SuppressWarnings("rawtypes")
				public void run() {
					Map params = new HashMap();
					params.put("item_id", "" + itemId);

					RequestWS requestWS = new RequestWS();
					String url = LesConst.WEB_SERVICE_ROOT + "/tweets/like";
					String respStr = requestWS.request(context, params, url);

					Message msg = new Message();
					MsgWrapper.wrap(respStr, msg);
					likeItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the favourite request on a new thread; favItemHandler applies the reply through
	 * updateFavData.
	 */
	public void favItem(final String itemId) {
		try {
			new Thread() {
				@SuppressWarnings("rawtypes")
				public void run() {
					Map params = new HashMap();
					params.put("item_id", "" + itemId);

					RequestWS requestWS = new RequestWS();
					String url = LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite";
					String respStr = requestWS.request(context, params, url);

					Message msg = new Message();
					MsgWrapper.wrap(respStr, msg);
					favItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Channels are reread on every resume, so channels saved elsewhere are picked up; the
		// no-channel check is repeated only while it is still on, so it can switch off here but
		// not back on.
		getMyContentChannel();
		if (showNoChannel) {
			showNoChannel = showNoChannel();
		}
		// A pending reload flag in the user state triggers a refetch only when tabType is empty,
		// and the flag is reset once the request has started.
		if ("".equalsIgnoreCase(tabType)) {
			if (AppConst.userState.getReloadIndexRecommends() == 1) {
				loadTabResults();
				AppConst.userState.setReloadIndexRecommends(0);
			}
		}
	}

	/**
	 * Prefers channels held in the user state and falls back to the "channel.together.ini" file
	 * when those are empty.
	 */
	private void getMyContentChannel() {
		myContentChannel = AppConst.userState.getMyChannels();
		if (Utils.isNullOrEmpty(myContentChannel)) {
			myContentChannel = Utils.readTxtFile("channel.together.ini");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks the user state as exiting, finishes this activity and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			AppConst.userState.setExit(true);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the items into a new array, setting "followed" on every item whose "adder_id" equals
	 * the returned user id, so all listed posts by that user update together; an item lacking
	 * "adder_id" stops the whole update.
	 */
	private void updateFollowData(Bundle data) {
		try {
			String userId = data.getString("user_id");
			String followed = data.getString("followed");
			JSONArray itemsArr = adapter.getItemArr();
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < itemsArr.length(); i++) {
				JSONObject obj = itemsArr.getJSONObject(i);
				if (obj.getString("adder_id").equals(userId)) {
					obj.put("followed", "" + followed);
				}
				newArr.put(obj);
			}
			adapter.setItemArr(newArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the returned favourite count, as a string, and the faved state onto the item whose
	 * "id" matches; other items are copied unchanged.
	 */
	private void updateFavData(Bundle data) {
		try {
			String favCount = data.getString("fav_count");
			int favCount2 = Utils.toIntValue(favCount);
			String itemId = data.getString("item_id");
			String faved = data.getString("faved");
			JSONArray itemsArr = adapter.getItemArr();
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < itemsArr.length(); i++) {
				JSONObject obj = itemsArr.getJSONObject(i);
				if (obj.getString("id").equals(itemId)) {
					obj.put("favers_count", "" + favCount2);
					obj.put("faved", faved);
				}
				newArr.put(obj);
			}
			adapter.setItemArr(newArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the returned like count, as a string, and the liked state onto the item whose "id"
	 * matches; other items are copied unchanged.
	 */
	private void updateLikeData(Bundle data) {
		try {
			String likeCount = data.getString("like_count");
			int likeCount2 = Utils.toIntValue(likeCount);
			String itemId = data.getString("item_id");
			String liked = data.getString("liked");
			JSONArray itemsArr = adapter.getItemArr();
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < itemsArr.length(); i++) {
				JSONObject obj = itemsArr.getJSONObject(i);
				if (obj.getString("id").equals(itemId)) {
					obj.put("likers_count", "" + likeCount2);
					obj.put("liked", "" + liked);
				}
				newArr.put(obj);
			}
			adapter.setItemArr(newArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected CommonDialog privacyConfirmDialogView;

	/**
	 * Non-cancelable dialog, so the user must choose: cancel finishes this activity, confirm
	 * records the choice in the user state and writes the marker file only when both storage
	 * permissions are already granted.
	 */
	protected void popupPrivacyConfirmWindow() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.privacy_confirm_dialog, null);
		TextView tipText = (TextView) contentView.findViewById(R.id.tipTextEntry);
		tipText.setMovementMethod(LinkMovementMethod.getInstance());
		TextView cancelBtn = (TextView) contentView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (privacyConfirmDialogView != null) {
					privacyConfirmDialogView.dismiss();
					finish();
				}
			}
		});
		TextView confirmBtn = (TextView) contentView.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (privacyConfirmDialogView != null) {
					AppConst.userState.setPrivacyConfirmed(true);
					privacyConfirmDialogView.dismiss();
					if (ContextCompat.checkSelfPermission(TweetHomeActivity.this.context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						if (ContextCompat.checkSelfPermission(TweetHomeActivity.this.context,
								Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							Utils.saveFile("privacy.together.ini", LesConst.YES + "");
						}
					}
				}
			}
		});
		// The dialog is created once, around the content inflated on the first call.
		if (privacyConfirmDialogView == null) {
			privacyConfirmDialogView = (new CommonDialog(context, contentView));
		}
		privacyConfirmDialogView.setCancelable(false);
		privacyConfirmDialogView.show();
	}

	/**
	 * Variant with an optional message that replaces the default tip; its buttons go through
	 * confirmListener, whose confirm requests storage permissions.
	 */
	public void popupPrivacyConfirmWindow(String msg) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		TextView tipText = (TextView) contentView.findViewById(R.id.tipText);
		if (!Utils.isNullOrEmpty(msg)) {
			tipText.setText(msg);
		}
		TextView actCancel = (TextView) contentView.findViewById(R.id.actCancel);
		actCancel.setOnClickListener(confirmListener);
		TextView actConfirm = (TextView) contentView.findViewById(R.id.actConfirm);
		actConfirm.setOnClickListener(confirmListener);
		if (confirmDialogView == null) {
			confirmDialogView = (new CommonDialog(context, contentView));
		}
		confirmDialogView.show();
	}

	private Handler respHotCatsHandler;
	JSONArray catsHotJSONArray = null;

	/**
	 * Fetches the hot categories for the post picker; an exception is printed and leaves msg
	 * unfilled.
	 */
	private void pullHotCatsData(Message msg) {
		try {
			Map params = new HashMap();
			params.put("mode", "" + AppConst.APP_ID);
			RequestWS requestWS = new RequestWS();
			String url = LesConst.WEB_SERVICE_ROOT + "/hotnavcategories";
			String respStr = requestWS.request(context, params, url);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands hot categories to respHotCatsHandler.
	 */
	class PullHotCatsThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullHotCatsData(msg);
			respHotCatsHandler.sendMessage(msg);
		}
	}

	/**
	 * Hands navigation categories to catsRespHandler.
	 */
	class PullCatsThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Opens the picker first so catsWindow exists before fillCatsDataSet runs, then fetches hot
	 * categories only when none are loaded; a loaded set stays in the reused window.
	 */
	private void popCatsPicker() {
		int len = 0;
		if (catsHotJSONArray != null) {
			len = catsHotJSONArray.length();
		}
		popupCatsWindow();
		if (len == 0) {
			new PullHotCatsThread().start();
		}
	}

	TransparentDialog catsWindow = null;

	/**
	 * Builds the post window and its cancel and other-post buttons once; later calls dismiss the
	 * same window and show it again with the share animation.
	 */
	private void popupCatsWindow() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.common_post_window_view, null);
		if (catsWindow == null) {
			catsWindow = new TransparentDialog(context, contentView);
			TextView popupTitle = (TextView) contentView.findViewById(R.id.popupTitle);
			popupTitle.setText(getString(R.string.post));
			TextView cancelPopup = (TextView) contentView.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					catsWindow.dismiss();
				}
			});
			TextView postOthers = (TextView) contentView.findViewById(R.id.postOthers);
			postOthers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Posting outside the listed categories opens AddTweetActivity with a cleared
					// draft and no category set.
					catsWindow.dismiss();
					if (AppConst.userState.isLoggedIn()) {
						AppConst.tweetEditState.clear();
						Intent intent = new Intent(context, AddTweetActivity.class);
						startActivity(intent);
					} else {
						popupLoginWindow(null);
					}
				}
			});
		} else {
			catsWindow.dismiss();
		}
		catsWindow.getWindow().setWindowAnimations(R.style.share_animation);
		catsWindow.show();
	}

	CategoriesHotAdapter catsAdapter = null;

	/**
	 * Shows the no-category section instead of the grid when the array is null or empty; a fresh
	 * adapter is bound on each call.
	 */
	private void fillCatsDataSet() {
		GridView listItemsBoxView = (GridView) catsWindow.findViewById(R.id.listItemsBox);
		LinearLayout noTagSection = (LinearLayout) catsWindow.findViewById(R.id.noTagSection);
		if ((catsHotJSONArray == null) || catsHotJSONArray.length() == 0) {
			noTagSection.setVisibility(View.VISIBLE);
			listItemsBoxView.setVisibility(View.GONE);
		} else {
			noTagSection.setVisibility(View.GONE);
			listItemsBoxView.setVisibility(View.VISIBLE);
		}

		catsAdapter = new CategoriesHotAdapter(TweetHomeActivity.this, R.layout.item_col_black,
				catsHotJSONArray);
		listItemsBoxView.setAdapter(catsAdapter);
		listItemsBoxView.setOnItemClickListener(catPickerListener);
	}

	/**
	 * Starts a draft in the tapped category: the cell's ItemHolder supplies the category JSON,
	 * whose name and id go into tweetEditState after it is cleared. Any failure is shown as a
	 * toast with its message.
	 */
	private AdapterView.OnItemClickListener catPickerListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (catsWindow == null) {
				return;
			}
			try {
				ItemHolder vh = (ItemHolder) view.getTag();
				JSONObject item = vh.itemObj;
				String catsName = item.getString("name");
				String catsId = item.getString("id");
				AppConst.tweetEditState.clear();
				AppConst.tweetEditState.setCats(catsId);
				AppConst.tweetEditState.setCatsName(catsName);
				Intent intent = new Intent(context, AddTweetActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	protected CommonDialog contentSettingsDialogView;

	/**
	 * Offers channel settings: declining saves the AppConst.CHANNEL_IGNORE marker file and sets
	 * the ignore flag, accepting opens RecommendSettingsActivity. The dialog is created once and
	 * reused.
	 */
	protected void popupContentSettingsWindow() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		TextView tipText = (TextView) contentView.findViewById(R.id.tipText);
		tipText.setText(getString(R.string.content_settings_tip));
		TextView actCancel = (TextView) contentView.findViewById(R.id.actCancel);
		actCancel.setText(getString(R.string.no_udp));
		actCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (contentSettingsDialogView != null) {
					contentSettingsDialogView.dismiss();
					Utils.saveFile(AppConst.CHANNEL_IGNORE, LesConst.YES + "");
					AppConst.userState.setChannelIgnore(true);
				}
			}
		});
		TextView actConfirm = (TextView) contentView.findViewById(R.id.actConfirm);
		actConfirm.setText(getString(R.string.set_now));
		actConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (contentSettingsDialogView != null) {
					contentSettingsDialogView.dismiss();
					Intent intent = new Intent(context, RecommendSettingsActivity.class);
					startActivity(intent);
				}
			}
		});
		if (contentSettingsDialogView == null) {
			contentSettingsDialogView = (new CommonDialog(context, contentView));
		}
		contentSettingsDialogView.show();
	}

	/**
	 * Views of the filter window, kept as fields so filterListener can restyle each option group;
	 * they are set when the window is first built.
	 */
	LinearLayout contentTypeBoxView;
	LinearLayout feedBoxView;
	ImageView feedIconView;
	LinearLayout tweetBoxView;
	ImageView tweetIconView;
	LinearLayout feedOrBoxView;
	ImageView feedOrIconView;
	LinearLayout itemTypeBoxView;
	LinearLayout skillBoxView;
	ImageView skillIconView;
	LinearLayout resourceBoxView;
	ImageView resourceIconView;
	LinearLayout browseTypeBoxView;
	LinearLayout newBoxView;
	ImageView newIconView;
	LinearLayout recommendBoxView;
	ImageView recommendIconView;
	LinearLayout nearbyBoxView;
	ImageView nearbyIconView;
	LinearLayout applierTypeBoxView;
	LinearLayout applierType0View;
	ImageView applierType0IconView;
	LinearLayout applierType1View;
	ImageView applierType1IconView;
	LinearLayout applierType2View;
	ImageView applierType2IconView;
	LinearLayout lineBoxView;
	LinearLayout offlineBoxView;
	ImageView offlineIconView;
	LinearLayout onlineBoxView;
	ImageView onlineIconView;
	LinearLayout onofflineBoxView;
	ImageView onofflineIconView;
	TransparentDialog filterWindow = null;

	/**
	 * Builds the filter window on first use, marking each option whose tag equals the current
	 * value of its filter field with the picked icon. Later calls only redisplay the same window,
	 * keeping the marks filterListener last set.
	 */
	private void popupFilterWindow() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.common_browse_filter_view, null);
		if (filterWindow == null) {
			filterWindow = new TransparentDialog(context, contentView);
			TextView cancelPopup = (TextView) contentView.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterWindow.dismiss();
				}
			});
			contentTypeBoxView = (LinearLayout) contentView.findViewById(R.id.contentTypeBox);
			feedBoxView = (LinearLayout) contentView.findViewById(R.id.feedBox);
			feedBoxView.setOnClickListener(filterListener);
			feedIconView = (ImageView) contentView.findViewById(R.id.feedIcon);
			// Example: if contentType already equals this row's tag, the row opens with the picked
			// icon.
			if (Utils.toStringValue(feedBoxView.getTag()).equals(contentType)) {
				feedIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			tweetBoxView = (LinearLayout) contentView.findViewById(R.id.tweetBox);
			tweetBoxView.setOnClickListener(filterListener);
			tweetIconView = (ImageView) contentView.findViewById(R.id.tweetIcon);
			if (Utils.toStringValue(tweetBoxView.getTag()).equals(contentType)) {
				tweetIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			feedOrBoxView = (LinearLayout) contentView.findViewById(R.id.feedOrBox);
			feedOrBoxView.setOnClickListener(filterListener);
			feedOrIconView = (ImageView) contentView.findViewById(R.id.feedOrIcon);
			if (Utils.toStringValue(feedOrBoxView.getTag()).equals(contentType)) {
				feedOrIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			itemTypeBoxView = (LinearLayout) contentView.findViewById(R.id.itemTypeBox);
			skillBoxView = (LinearLayout) contentView.findViewById(R.id.skillBox);
			skillBoxView.setOnClickListener(filterListener);
			skillIconView = (ImageView) contentView.findViewById(R.id.skillIcon);
			if (Utils.toStringValue(skillBoxView.getTag()).equals(itemType)) {
				skillIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			resourceBoxView = (LinearLayout) contentView.findViewById(R.id.resourceBox);
			resourceBoxView.setOnClickListener(filterListener);
			resourceIconView = (ImageView) contentView.findViewById(R.id.resourceIcon);
			if (Utils.toStringValue(resourceBoxView.getTag()).equals(itemType)) {
				resourceIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			browseTypeBoxView = (LinearLayout) contentView.findViewById(R.id.browseTypeBox);
			newBoxView = (LinearLayout) contentView.findViewById(R.id.newBox);
			newBoxView.setOnClickListener(filterListener);
			newIconView = (ImageView) contentView.findViewById(R.id.newIcon);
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
			final TextView doFilter = (TextView) contentView.findViewById(R.id.doFilter);
			doFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Apply closes the window and reloads from offset 0 with the chosen values.
					filterWindow.dismiss();
					loadTabResults();
				}
			});
			final TextView doClear = (TextView) contentView.findViewById(R.id.doClear);
			doClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clear resets the five filter fields but leaves tabType and contentChannel,
					// then reloads.
					filterWindow.dismiss();
					itemType = "";
					tradeType = "";
					applierType = "";
					joinType = "";
					contentType = "";
					loadTabResults();
				}
			});
			final TextView browseByCat = (TextView) contentView.findViewById(R.id.browseByCat);
			browseByCat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterWindow.dismiss();
					Intent intent = new Intent(context, CategoryNavActivity.class);
					startActivity(intent);
				}
			});
			final TextView browseBySearch = (TextView) contentView.findViewById(R.id.browseBySearch);
			browseBySearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterWindow.dismiss();
					Intent intent = new Intent(context, SearchHintActivity.class);
					startActivity(intent);
				}
			});
		} else {
			filterWindow.dismiss();
		}
		filterWindow.getWindow().setWindowAnimations(R.style.share_animation);
		filterWindow.show();
	}

	/**
	 * Stores the tapped option's tag in its filter field and marks it picked within its group;
	 * nothing reloads until apply. Each group's children must be LinearLayout rows whose first
	 * child is the icon ImageView and whose tag is the option value.
	 */
	View.OnClickListener filterListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if ((R.id.feedBox == view.getId()) || (R.id.tweetBox == view.getId())
					|| (R.id.feedOrBox == view.getId())) {
				contentType = (String) view.getTag();
				int childCount = contentTypeBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout rowBox = (LinearLayout) contentTypeBoxView.getChildAt(i);
					ImageView picked = (ImageView) rowBox.getChildAt(0);
					if (contentType.equals(rowBox.getTag())) {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if ((R.id.skillBox == view.getId()) || (R.id.resourceBox == view.getId())) {
				itemType = (String) view.getTag();
				int childCount = itemTypeBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout rowBox = (LinearLayout) itemTypeBoxView.getChildAt(i);
					ImageView picked = (ImageView) rowBox.getChildAt(0);
					if (itemType.equals(rowBox.getTag())) {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if ((R.id.newBox == view.getId()) || (R.id.recommendBox == view.getId())
					|| (R.id.nearbyBox == view.getId())) {
				// Browse-type options write tabType, the same field the top feed tabs set; the top
				// tab highlight is not changed here.
				tabType = (String) view.getTag();
				int childCount = browseTypeBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout rowBox = (LinearLayout) browseTypeBoxView.getChildAt(i);
					ImageView picked = (ImageView) rowBox.getChildAt(0);
					if (tabType.equals(rowBox.getTag())) {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if ((R.id.offlineBox == view.getId()) || (R.id.onlineBox == view.getId())
					|| (R.id.onofflineBox == view.getId())) {
				joinType = (String) view.getTag();
				int childCount = lineBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout rowBox = (LinearLayout) lineBoxView.getChildAt(i);
					ImageView picked = (ImageView) rowBox.getChildAt(0);
					if (joinType.equals(rowBox.getTag())) {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if ((R.id.applierType0 == view.getId()) || (R.id.applierType1 == view.getId())
					|| (R.id.applierType2 == view.getId())) {
				applierType = (String) view.getTag();
				int childCount = applierTypeBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout rowBox = (LinearLayout) applierTypeBoxView.getChildAt(i);
					ImageView picked = (ImageView) rowBox.getChildAt(0);
					if (applierType.equals(rowBox.getTag())) {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						picked.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			}
		}
	};
}
