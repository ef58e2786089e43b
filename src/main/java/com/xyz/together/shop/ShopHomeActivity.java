/*
 * Shows a searchable, tabbed list of businesses with a row of followed businesses on top, loading
 * each page over the network on worker threads. onCreate binds the views, creates the Handlers and
 * starts PullThread and PullCatsThread; each thread calls a blocking request method and posts the
 * wrapped response to a Handler whose handleMessage builds the adapter, tabs or header rows. Tab
 * clicks, search and paging share the filter fields (keyword, filterByCat, filterByNearby,
 * filterType), which pullData turns into request parameters. The paging fields itemCount, hasMore
 * and loading decide when loadMore may fetch the next offset. List results are cached in
 * SharedPreferences under a key built from bizType, the filters, the keyword and the current
 * minute.
 */
package com.xyz.together.shop;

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
import com.xyz.adapter.JsonNavBizListAdapter;
import com.xyz.adapter.JsonRowsBizListAdapter;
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
import com.xyz.together.product.SearchActivity;
import com.xyz.together.profile.MyProductFavsActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.ads.LoadAdsWS;
import com.xyz.together.webservice.endpoint.ads.LoadBchainAdsWS;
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

public class ShopHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private static final String SKIP_TEXT = "点击跳过 %d";
	/**
	 * Used by the anonymous listeners, handlers and threads below as the Context for intents,
	 * inflation and web requests.
	 */
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	private RelativeLayout resultsBoxView;
	private LinearLayout commonSearchIconBoxView;
	private EditText searchInpView;
	private LinearLayout openNewBoxView;
	private ImageView bannerAdView;
	private LinearLayout bchainAdResultsBoxView;
	private TextView skipView;
	private ImageView splashHolder;
	private TextView topItemsTitleView;
	private LinearLayout topItemsListBoxView;
	private LinearLayout tabsInnerBoxView;
	private TextView followTabView, recommendTabView, nearbyTabView;
	private ImageView refreshBtnView;
	private LinearLayout memberNoticeBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private View loadMoreView;
	private View headerView; //为ListView添加头部view，内容为ListView的item view
	private ViewGroup container;
	/**
	 * Sent as biz_type on every list request and used as the first part of every cache key in
	 * "shop_tabs_results".
	 */
	private String bizType = "biz";
	
	private Handler tabRespHandler;
	private Handler respHandler;
	private Handler catsRespHandler;
	private Handler moreResultsHandler;
	private Handler bchainAdsHandler;
	private Handler digitchanAdsHandler;
	private Handler followHandler;
	private Handler topBizsHandler;

	private CommonDialog settingsDialogView;
	private PopupWindow settingsWindow;
	
	private JsonRowsBizListAdapter adapter;
	private int isMember = 0;

	/**
	 * Total row count from the last full load (RESULT_COUNT); loadMore stops once its offset
	 * reaches it, so a value of 0 disables paging.
	 */
	private int itemCount = 0;
	/**
	 * Cleared by listMoreItems when a page comes back shorter than requested; reset to true by
	 * loadTabResults and by the cached tab path.
	 */
	private boolean hasMore = true;
	/**
	 * Blocks a second page request while one is pending; set after loadMore in
	 * onScrollStateChanged and cleared by moreResultsHandler or by loadMore when there is nothing
	 * to fetch.
	 */
	private boolean loading = false;

	/**
	 * List position of the last visible row, counting header and footer views, as computed in
	 * onScroll; compared with the last data index to start paging and used to restore the scroll
	 * position after an append.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private int hasHeader = 0;
	
	/**
	 * Set only by the search icon and cleared in onResume when the browse mode changes; it stays
	 * in every later request and cache key until then.
	 */
	private String keyword = "";
	/**
	 * Only one of filterByCat, filterByNearby and filterType is set by a tab click; the other two
	 * are cleared first.
	 */
	private String filterByCat = "";
	private String filterByNearby = "";
	private String filterType = "";
	/**
	 * Browse mode seen when the tabs were last built; onResume compares it with the current mode
	 * to decide whether to refetch categories.
	 */
	private String switchTab = "";
	
	public boolean canJump = false;
	/**
	 * Created lazily by loadTabResults and cancelled by respHandler and tabRespHandler; while it
	 * is showing, tab clicks are ignored.
	 */
	public Dialog progressDialog;
	
	float startX,endX;
	
	/**
	 * Handles the three options of settingsDialogView; each branch dismisses the dialog before
	 * starting its activity, so the dialog is not left open behind the new screen.
	 */
	protected View.OnClickListener settingsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.popupOpt0==v.getId()){
				settingsDialogView.dismiss();
				Intent intent = new Intent(context, MyProductFavsActivity.class);
				startActivity(intent);
			}
			else if(R.id.popupOpt1==v.getId()){
				settingsDialogView.dismiss();
				Bundle bundle = new Bundle();
				// TabMainActivity reads the "tab" extra to pick which tab opens; "tab1" is the
				// value this option passes.
				bundle.putString("tab", "tab1");
				Intent intent = new Intent(context, TabMainActivity.class);	
				intent.putExtras(bundle);
				startActivity(intent);
			}else if(R.id.popupOpt2==v.getId()){				
				settingsDialogView.dismiss();
				
				Intent intent = new Intent(context, MyProductsActivity.class);
				startActivity(intent);
			}
		}
	};
	
	
	// 为下面的ListView设置item点击事件
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.getTag();
			// The cast assumes the clicked row view carries its business id as a String tag; a tag
			// of another type throws ClassCastException here.
			String bizId = (String) view.getTag();
						
			Bundle bundle = new Bundle();
			bundle.putString("biz_id", bizId);

			Intent intent = new Intent(context, ShopActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};

	/**
	 * onClickListener
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle bundle;
			Uri uri;
			
			if(R.id.backBtnBox==v.getId()){	
				back();
			} else if (R.id.signupBtn == v.getId()) {

				Intent intent = new Intent(context, LoginOptionsActivity.class);
				startActivity(intent);

			} else if (R.id.loginBtn == v.getId()) {

				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			} else if (R.id.openNewBox == v.getId()) {
				// Actions that need an account open the login popup instead when the user is not
				// logged in; the same check repeats in the branches below.
				if(AppConst.userState.isLoggedIn()){
						Intent intent = new Intent(context, ShopAccountActivity.class);
						startActivity(intent);
				}
				else {
					popupLoginWindow(null);
				}
			} else if (R.id.highlightImage == v.getId()) {

				String paramString = (String) v.getTag();
				if(Utils.isNullOrEmpty(paramString))return;
				
				// The tag must hold at least two fields separated by LesConst.OBJECT_SP; only the
				// second, the article link, is passed on.
				String[] params = paramString.split(LesConst.OBJECT_SP);

				bundle = new Bundle();
				bundle.putString("article_link", params[1]);

				Intent intent = new Intent(context, SponsorPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (R.id.joinAsSponsor == v.getId()) {

				Intent intent = new Intent(context, JoinAsSponsorActivity.class);
				startActivity(intent);

			}else if (R.id.bannerAd == v.getId()) {
				
				Intent intent = new Intent(context, AboutShopActivity.class);
				startActivity(intent);

			} else if (R.id.memberNoticeBox == v.getId()) {

				String addTip = (String) v.getTag();
				
				bundle = new Bundle();
				// The extra is always LesConst.YES written as a string, whatever tag the notice
				// box carries.
				bundle.putString("add_tip", "" + LesConst.YES);
				
				Intent intent = new Intent(context, OpenMembershipActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			}else if(R.id.popupOpt1==v.getId()) { 
				// The popupOpt ids here belong to settingsWindow, while settingsListener handles
				// popupOpt ids for the settings dialog; which branch runs depends on which
				// listener the view was given.
				settingsWindow.dismiss();
				
				Drawable appLogo = getResources().getDrawable(R.drawable.logo_200);
				
				shareTo(appLogo);
			}  else if(R.id.popupOpt3==v.getId()) {
				
				settingsWindow.dismiss();
				if(AppConst.userState.isLoggedIn()) {
					// Clears the shared product edit state before opening the add screen.
					AppConst.proEditState.clear();
					Intent intent = new Intent(context, AddProductActivity.class);
					startActivity(intent);
				}
				else {
					popupLoginWindow(null);
				}
			}else if(R.id.popupOpt4==v.getId()) { 
				settingsWindow.dismiss();
				Intent intent = new Intent(context, FeedbackActivity.class);
				startActivity(intent);
			}else if(R.id.popupOpt5==v.getId()) {
				settingsWindow.dismiss();
				
				Intent intent = new Intent(context, AboutMembershipActivity.class);
				startActivity(intent);
				
			} else if (R.id.likeItem == v.getId()) {

				if (AppConst.userState.isLoggedIn()) {

					// Like and liked icons are siblings in one LinearLayout; both branches call
					// likePro with the tag text and differ only in which icon is shown afterwards.
					String proId = v.getTag().toString();
					likePro(proId);
					v.setVisibility(View.GONE);
					LinearLayout parentBox = (LinearLayout) v.getParent();
					ImageView likedItem = (ImageView) parentBox.findViewById(R.id.likedItem);
					likedItem.setVisibility(View.VISIBLE);
				} else
					popupLoginWindow(null);
			} else if (R.id.likedItem == v.getId()) {

				if (AppConst.userState.isLoggedIn()) {

					String proId = v.getTag().toString();
					likePro(proId);

					v.setVisibility(View.GONE);
					LinearLayout parentBox = (LinearLayout) v.getParent();
					ImageView likeItem = (ImageView) parentBox.findViewById(R.id.likeItem);
					likeItem.setVisibility(View.VISIBLE);
				} else
					popupLoginWindow(null);
				
			} else if (R.id.followBtn == v.getId() || R.id.followBtn0 == v.getId() || R.id.followBtn1 == v.getId()) {

				if (AppConst.userState.isLoggedIn()) {

					// The tag is "on" or "off" followed by the business id, with "on" meaning
					// currently followed; for example "on42" becomes "off42" with the follow
					// label, and "off42" becomes "on42" with the followed label.
					String val = "" + v.getTag();
					// replace strips every occurrence of "on" and "off", not only the prefix, to
					// recover the id sent to followBiz.
					String valId = val.replace("on", "");
					valId = valId.replace("off", "");

					if (val.startsWith("on")) {
						((TextView) v).setTag("off" + valId);
						((TextView) v).setBackgroundResource(R.drawable.border_app_color);
						((TextView) v).setTextColor(getResources().getColor(R.color.black));

						((TextView) v).setText(context.getResources().getString(R.string.set_followers));
					} else {
						((TextView) v).setTag("on" + valId);
						((TextView) v).setBackgroundResource(R.drawable.border_lighter_grey);
						((TextView) v).setTextColor(getResources().getColor(R.color.middle_grey));

						((TextView) v).setText(context.getResources().getString(R.string.followed));
					}
					
					// The button is restyled before the request finishes; followHandler only shows
					// a toast on failure and does not restore the old state.
					followBiz(valId);
				} else
					popupLoginWindow(null);

			} else if (R.id.socialSection == v.getId() || R.id.listItem == v.getId() ) {
				JSONObject item = (JSONObject) v.getTag();
				
				goToProduct(item);
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId() ) {
				String userId = v.getTag().toString();
				
				bundle = new Bundle();
				bundle.putString("user_id", userId);

				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}  else if (R.id.commonSearchIconBox == v.getId()) {
								
				// The keyword stays set for later pages and tab clicks; an empty entry only
				// focuses the input and starts no request.
				keyword = searchInpView.getText().toString().trim();
				
				if(Utils.isNullOrEmpty(keyword)){
					searchInpView.requestFocus();
					
					return;
				};
				
				loadTabResults();
			} else if (R.id.seeMoreBox == v.getId()) { //查看更多结果

				bundle = new Bundle();
				bundle.putString("cat", filterByCat);
				
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId() || R.id.wishBtn == v.getId()){

				if (AppConst.userState.isLoggedIn()) {
					// Same "on"/"off" prefix scheme as the follow button; for example tag "on7"
					// with a count of 12 becomes "off7" with a count of 11, and the count view is
					// left alone when the parent has no favsCount child.
					String proId = v.getTag().toString();
					proId = proId.replace("on", "");
					proId = proId.replace("off", "");
					
					LinearLayout parentBoxView = (LinearLayout) v.getParent();
					TextView favsCountView = null;
					
					int favsCount = 0;
					
					favsCountView = (TextView)parentBoxView.findViewById(R.id.favsCount);
					if(favsCountView!=null){
						favsCount = Utils.toIntValue(favsCountView.getText());
					}
					
					String val = v.getTag().toString();
					
					if (val.startsWith("on")) {
						if(favsCountView!=null){
							favsCount = favsCount - 1;
							favsCountView.setText(""+favsCount);
							favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
						}
						
						((ImageView) v).setImageResource(R.drawable.ilike_off);
						((ImageView) v).setTag("off" + proId);
					} else {
						if(favsCountView!=null){
							favsCount = favsCount + 1;
							favsCountView.setText(""+favsCount);
							favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
						}
						
						((ImageView) v).setImageResource(R.drawable.ilike_on);
						((ImageView) v).setTag("on" + proId);
					}
					
					favPro(proId);
				} else
					popupLoginWindow(null);
				
			} else if (R.id.proItem == v.getId() || R.id.bizItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()){
				
				// Business tiles open ShopActivity with the tag as biz_id and return before the
				// product handling below.
				if (R.id.bizItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()){

					String bizId = (String) v.getTag();

					bundle = new Bundle();
					bundle.putString("biz_id", bizId);

					Intent intent = new Intent(context, ShopActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
					
					return;
				}
				
				JSONObject item = null;
				
				// Product tiles carry either a ProductItemListHolder whose item field is the row,
				// or the row JSONObject itself.
				if(v.getTag() instanceof ProductItemListHolder) {
					ProductItemListHolder holder = (ProductItemListHolder) v.getTag();
					item = holder.item;
				}else {
					item = (JSONObject)v.getTag();
				}
				
				goToProduct(item);
			} else if (R.id.adItem == v.getId()){

				String targetUrl = (String) v.getTag();
				// The tag is treated as a URL and opened with ACTION_VIEW, so any installed app
				// that handles it may take the click.
				uri = Uri.parse(targetUrl);
				
				Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_VIEW);    
		        intent.setData(uri);
		        
		        context.startActivity(intent);
				
			} else if (R.id.followTab == v.getId() || R.id.recommendTab == v.getId() || R.id.nearbyTab == v.getId() || R.id.homeBrowseTab == v.getId()){

				// Ignoring clicks while the loading dialog shows keeps a second PullTabThread from
				// starting while the first is still loading.
				if (progressDialog != null && progressDialog.isShowing()) {
					return;
				}
				filterByCat = "";
				
				// Non-follow tabs leave filterType null rather than empty, so the cache key
				// contains the text "null"; for a category tab tagged 5 and no keyword the key is
				// "biznull5" plus the minute stamp.
				filterType = null;
				
				filterByNearby = "";
				
				if(R.id.followTab == v.getId()) {
					filterType = (String) v.getTag();
				}else if(R.id.nearbyTab == v.getId()) {
					filterByNearby = Utils.toStringValue(v.getTag());
				}else filterByCat = Utils.toStringValue(v.getTag());
				
				((TextView)v).setTextColor(getResources().getColor(R.color.app_color));
				((TextView)v).getPaint().setFakeBoldText(true);
				
				LinearLayout parentBox = (LinearLayout)v.getParent();
				
				int k;
				int childCount = parentBox.getChildCount();
				
				// Every child of the tab row is cast to TextView. The three fixed tabs are skipped
				// by matching the clicked id, and category tabs by matching filterByCat against
				// their tag. All other tabs lose the highlight.
				if(childCount>0)for (k = 0; k < childCount; k++) {
					TextView categoryTabView = (TextView)parentBox.getChildAt(k);
					
					String  categoryId = (String)categoryTabView.getTag();
					
					if(R.id.followTab == v.getId() || R.id.recommendTab == v.getId() || R.id.nearbyTab == v.getId()){
						if(categoryTabView.getId()==v.getId())continue;
					}else if(filterByCat.equals(categoryId))continue;
					categoryTabView.setTextColor(getResources().getColor(R.color.light_black));
					categoryTabView.getPaint().setFakeBoldText(false);
				}
				
				// The minute stamp makes cached results valid only within the same clock minute; a
				// click in a later minute reloads from the server.
				String now = Utils.formatDate(new Date(),"yyyy-MM-dd HH:mm");
				
				SharedPreferences tabResults = getSharedPreferences("shop_tabs_results", MODE_PRIVATE);
				String prefStr = tabResults.getString(bizType+filterType+filterByCat+keyword+now, "");
				
				// A cache hit is shown with saved set to false, so the cached string is not
				// written back under the same key.
				if (Utils.isNullOrEmpty(prefStr)) {
					loadTabResults();
				}else {
					hasMore = true;
					loading = false;
					// The server total is not cached, so paging from a cached list ends on a short page.
					itemCount = Integer.MAX_VALUE;
					fillListResults(prefStr, false);
				}
				
			} else if ( R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	/**
	 * Builds the share text from the download guidance string plus the APK link under WEBSITE_ROOT
	 * and puts it in the subject, text, "sms_body" and "Kdescription" extras before showing the
	 * chooser; a failure to start it is only printed.
	 */
	private void shareTo(Drawable appLogo) {
		String linkedContent = getResources().getString(R.string.app_download_guidance);
		
		String url = LesConst.WEBSITE_ROOT;
		
		url = url + "apps/Together.apk";
		linkedContent = linkedContent + url;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, linkedContent);
		intent.putExtra(Intent.EXTRA_TEXT, linkedContent);
		intent.putExtra("sms_body", linkedContent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", linkedContent);
		intent.setType("text/plain");

		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_home);

		// Recorded so onResume can tell whether the browse mode changed while another screen was
		// in front.
		switchTab = AppConst.userState.getBrowseMode();

		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		resultsBoxView = (RelativeLayout)findViewById(R.id.resultsBox);
		searchInpView = (EditText)findViewById(R.id.searchInp);
		commonSearchIconBoxView = (LinearLayout)findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		openNewBoxView = (LinearLayout)findViewById(R.id.openNewBox);
		openNewBoxView.setOnClickListener(activityListener);
		bannerAdView = (ImageView)findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);
		followTabView = (TextView)findViewById(R.id.followTab);
		followTabView.setOnClickListener(activityListener);
		recommendTabView = (TextView)findViewById(R.id.recommendTab);
		recommendTabView.setOnClickListener(activityListener);
		// The recommend tab starts highlighted because the first load sends no tab filter.
		recommendTabView.setTextColor(getResources().getColor(R.color.app_color));
		recommendTabView.getPaint().setFakeBoldText(true);
		nearbyTabView = (TextView)findViewById(R.id.nearbyTab);
		nearbyTabView.setOnClickListener(activityListener);
		
		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		//为ListView添加头部view，内容为ListView的item view
		headerView = getLayoutInflater().inflate(R.layout.top_bizs_nav_header_view, null);
		// Header and footer are added before any setListAdapter call in listResults; older
		// ListView versions reject headers added after an adapter is set.
		listViewView.addHeaderView(headerView);
		
		topItemsTitleView = (TextView) headerView.findViewById(R.id.topItemsTitle);
		topItemsListBoxView = (LinearLayout) headerView.findViewById(R.id.topItemsListBox);

		// The footer spinner is hidden and shown by loadMore and moreResultsHandler around each
		// page request.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
		
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		
		// Receives the first page from PullThread; the dialog may still be null here because
		// onCreate never shows it, and a non-YES result leaves the list unchanged without a
		// message.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				
				try {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					
					if (msg.what == LesConst.YES) {
						Bundle bundle = msg.getData();
						
						readInitialResults(bundle);
						
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Rebuilds the category tabs. It keeps the three fixed tabs and replaces every other child
		// with one tab per entry that Utils.filterModeCats puts into rl; each tab is tagged with
		// the category id as a string.
		catsRespHandler = new MessageHandler(){

			@Override
			public void handleMessage(Message catMsg) {
				try{
					if (catMsg.what != LesConst.YES) return;
					
					Bundle bundle = catMsg.getData();
					
					String strRl = bundle.getString(AppConst.RESULT_LIST);
					
					if(Utils.isNullOrEmpty(strRl))return;
					
					// Children are collected first and removed afterwards, because removing by
					// index inside the loop would shift the remaining indexes and skip views.
					List<View> remodeViews = new ArrayList<View>();
					
					int childCount = tabsInnerBoxView.getChildCount();
					for(int i=0; i<childCount; i++) {
						if(tabsInnerBoxView.getChildAt(i)==null)continue;
						if(tabsInnerBoxView.getChildAt(i).getId()==R.id.followTab)continue;
						if(tabsInnerBoxView.getChildAt(i).getId()==R.id.recommendTab)continue;
						if(tabsInnerBoxView.getChildAt(i).getId()==R.id.nearbyTab)continue;
						
						remodeViews.add(tabsInnerBoxView.getChildAt(i));
					}
					if (remodeViews.size()>0) for (int i = 0; i<remodeViews.size(); i++) {
						tabsInnerBoxView.removeView(remodeViews.get(i));
					}
					
					JSONArray catArr = new JSONArray(strRl);
					JSONArray rl = new JSONArray();
					
					Utils.filterModeCats(catArr, rl, null);
					
					int len = rl.length();
					
					if(len>0)for(int k=0; k<len; k++){
						try {
							JSONObject category = (JSONObject) rl.get(k);

							String categoryName = Utils.toStringValue(category.getString("name"), null);
							String categoryId = Utils.toStringValue(category.getLong("id"),null);
							
							// Entries whose name or id convert to null are skipped, and a JSON
							// error on one entry only skips that entry.
							if (categoryName == null || categoryId == null)
								continue;

							TextView categoryTabView = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab_item, null);

							categoryTabView.setText(categoryName);
							categoryTabView.setTag(categoryId);
							categoryTabView.setOnClickListener(activityListener);

							tabsInnerBoxView.addView(categoryTabView);

						} catch (JSONException err) {
							err.printStackTrace();
						}
					}
					
				} catch (Exception e) {}
			}
			
		};
		
		// Same as respHandler but for PullTabThread results, and it shows a toast when the load
		// fails.
		tabRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {
					
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					
					int what = msg.what;
					
					Bundle bundle = msg.getData();
					
					if (what == LesConst.YES) {						
						readTabResults(bundle);
					}else Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles one appended page; the footer is hidden and loading cleared first so that
		// failures and empty pages still allow a later attempt.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					if (msg.what == LesConst.YES) {
						Bundle bundle = msg.getData();
						String more = bundle.getString(AppConst.RESULT_LIST);

						// An empty page returns without touching hasMore, so the next scroll to
						// the bottom asks for the same offset again.
						if(Utils.isNullOrEmpty(more))return;
						
						listMoreItems(more);

						adapter.notifyDataSetChanged();
						// Restores the view near where it was; with visibleLastIndex 11 and 8
						// visible rows the first visible position was 4 and the selection becomes
						// 5.
						listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
					} else
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Both threads post to respHandler and catsRespHandler, which must already be assigned
		// above.
		new PullThread().start();
		new PullCatsThread().start();
		
		digitchanAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;

					Bundle bundle = msg.getData();
					if (what == LesConst.YES) { //success
						parsedigitchanAds(bundle);
					}else Toast.makeText(context,
							getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					int what = msg.what;

					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						parseBchainAds(bundle);
					}else Toast.makeText(context,
							getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// A failed load of followed businesses is ignored silently and the header stays hidden.
		topBizsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;

					Bundle bundle = msg.getData();
					if (what == LesConst.YES) { //success
						parseTopBizs(bundle);
					}
				} catch (Exception e) {}
			}
		};

		// Follow requests only report failures; success changes nothing because the button was
		// already restyled on click.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;

					msg.getData();
					if (what != LesConst.YES) Toast.makeText(context,
							getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}
	
	/**
	 * Runs on a worker thread and fills msg from the blocking request; when both are set,
	 * filterByNearby overwrites filterType under the same filter_by key. The offset s is the
	 * number of rows already loaded, e.g. 0 for the first page and the adapter count for later
	 * pages, and l is the page size LesConst.TOP_10. Exceptions are printed and the caller still
	 * sends the message.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<>();
			
			if(!Utils.isNullOrEmpty(filterType)) params.put("filter_by", filterType);
			
			if(!Utils.isNullOrEmpty(filterByNearby)) params.put("filter_by", filterByNearby);
			
			if(!Utils.isNullOrEmpty(filterByCat)) params.put("cat_id", filterByCat);
			if(!Utils.isNullOrEmpty(keyword)) params.put("keyword", keyword);
			
			if(!Utils.isNullOrEmpty(bizType)) params.put("biz_type", bizType);
			
			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_10);

			String rs = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT +"/biz/lstbizs");
			MsgWrapper.wrap(rs, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Adds is_digital only when Utils.readFile returns text for "quality.together.ini", and asks
	 * for up to AppConst.TOP_100 categories for the mode AppConst.APP_ID.
	 */
	private void pullCatsData(Message msg) {
		try {
			Map<String, String> params = new HashMap<>();
		
			String isDigital = Utils.readFile("quality.together.ini");
			if(!Utils.isNullOrEmpty(isDigital))params.put("is_digital", ""+isDigital);
			params.put("mode", ""+AppConst.APP_ID);
			params.put("l", ""+AppConst.TOP_100);
			
			String rs = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT +"/navcategories");
			MsgWrapper.wrap(rs, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Called from PullThread only for logged-in users, so the blocking request runs off the main
	 * thread; it asks for up to LesConst.TOP_20 followed businesses.
	 */
	protected void loadTopBizs() {
		try {
			Map<String, String> params = new HashMap<>();
			
			params.put("l", "" + LesConst.TOP_20);

			String rs = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT +"/profile/biz/myfollowingbizs");

			Message msg = new Message();
			MsgWrapper.wrap(rs, msg);
			
			topBizsHandler.sendMessage(msg);; 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like loadTopBizs, it returns only after the response arrives, so it must be called from a
	 * worker thread.
	 */
	protected void loaddigitchanAds(int promotedLv) {
		try {
			String rs = new LoadAdsWS().request(context,promotedLv,2);

			Message msg = new Message();
			MsgWrapper.wrap(rs, msg);
			digitchanAdsHandler.sendMessage(msg); 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void loadBchainAds() {
		try {
			String rs = new LoadBchainAdsWS().request(context,3);

			Message msg = new Message(); 
			MsgWrapper.wrap(rs, msg);
			bchainAdsHandler.sendMessage(msg); 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Reloads the list for the current tab, filters and keyword in the background
	 * and shows the loading dialog.
	 */
	private void loadTabResults() {
		
		// Paging flags are reset before the new first page arrives, so a list that had hit its end
		// can page again.
		hasMore = true;
		loading = false;
		
		new PullTabThread().start();
		
		// One dialog instance is created and reused for every later tab load.
		if (progressDialog == null) {
			progressDialog = createLoadingDialog(context,
					getResources().getString(R.string.data_loading));
		}

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		
	}

	
	/**
	 * Reads the list under "rl" and builds ad views with AdsProductListAdapter; a blank value
	 * returns before any parsing.
	 */
	private void parsedigitchanAds(Bundle bundle){
		
		String strRl = bundle.getString("rl");
		if(Utils.isNullOrEmpty(strRl))return;
		
		try {
			JSONArray rl = new JSONArray(strRl);
			AdsProductListAdapter dap = new AdsProductListAdapter(context, rl, null);
			dap.addViews();

			List<View> views = dap.getItems();
			
			if (views != null && views.size() > 0) {
				int len = views.size();
				if (len > 0) {
					
					int i = 0;
						View v = views.get(i);
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void parseBchainAds(Bundle bundle){
		String strRl = bundle.getString("rl");
		if(Utils.isNullOrEmpty(strRl))return;
		
		try {
			JSONArray rl = new JSONArray(strRl);
			
			BchainAdsProductListAdapter dap = new BchainAdsProductListAdapter(context, rl);
			dap.addViews();

			List<View> views = dap.getItems();
			
			if (views != null && views.size() > 0) {
				int len = views.size();
				if (len > 0) {
					
					int i = 0;
						View v = views.get(i);
						
						// Only the first ad view is appended, and nothing clears the box first, so
						// each call adds one more view.
						bchainAdResultsBoxView.addView(v);					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the header only when the followed list is non-empty, appends one view per business to
	 * topItemsListBoxView and caches the raw list under the list cache key plus "-top".
	 */
	private void parseTopBizs(Bundle bundle){
		String strRl = bundle.getString(AppConst.RESULT_LIST);
		if(Utils.isNullOrEmpty(strRl))return;
		
		try {
			JSONArray rl = new JSONArray(strRl);
			if(rl.length()>0){				
				
				headerView.setVisibility(View.VISIBLE);
				// Marks that the header row is shown.
				hasHeader = 1;//hasHeader标记头部已显示
				
				JsonNavBizListAdapter dap = new JsonNavBizListAdapter(context, activityListener, rl, false);				
				dap.addViews();

				List<View> views = dap.getItems();
				
				if(views!=null && views.size()>0){										
					for(int i=0;i<views.size();i++){
						View view = views.get(i);
						
						topItemsListBoxView.addView(view);
					}
				}
				
				String now = Utils.formatDate(new Date(),"yyyy-MM-dd HH:mm");
				
				SharedPreferences tabResults = getSharedPreferences("shop_tabs_results", MODE_PRIVATE);
				tabResults.edit().putString(bizType+filterType+filterByCat+keyword+now+"-top", strRl).commit();	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reloading opens TabMainActivity on "tab3" instead of refetching inside this screen.
	 */
	@Override
	protected void reloadPage(){
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab3");
		
		Intent intent = new Intent(context, TabMainActivity.class);	
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
	
	
	
	private void readInitialResults(Bundle bundle) {
		
		// The server total sets the paging limit used by loadMore; a missing count gives whatever
		// Utils.toIntValue returns for null.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));

		fillListResults(bundle.getString(AppConst.RESULT_LIST),true);
		
	}
	
	private void readTabResults(Bundle bundle) {
		
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		fillListResults(bundle.getString(AppConst.RESULT_LIST),true);
		
	}
	
	
	/**
	 * Clears the current adapter views and then either lists rl or shows the no-data panel for
	 * null. When saved is true it caches rl under the key built from the filters at the time the
	 * result arrives; a null rl removes that key, because putString with null acts as remove.
	 */
	private void fillListResults(String rl,boolean saved) {
		if(adapter!=null){
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		
		if (rl !=null) {
			listResults(rl);
		}else{
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			
			resultsBoxView.setVisibility(View.GONE);
		}
		
		if(saved){
			String now = Utils.formatDate(new Date(),"yyyy-MM-dd HH:mm");
			SharedPreferences tabResults = getSharedPreferences("shop_tabs_results", MODE_PRIVATE);
			tabResults.edit().putString(bizType+filterType+filterByCat+keyword+now, rl).commit();
		}
	}
	
	
	/**
	 * Same steps as readTabResults: sets itemCount from RESULT_COUNT and lists and caches the
	 * rows.
	 */
	private void displayTabResults(Bundle bundle) {

		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		String rl = bundle.getString(AppConst.RESULT_LIST);
		
		fillListResults(rl,true);

	}
	
	/**
	 * A new adapter is built and set for each full load, then the list scrolls to the top so a new
	 * tab does not open mid-list.
	 */
	private void listResults(String rl) {

		initAdapter(rl);
		
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listViewView.scrollTo(0, 0);			
	}
	

	private void initAdapter(String rl) {
		
		JSONArray json = null;
		try {
			if(rl!=null)
				json = new JSONArray(rl);
			
			// A null or empty array shows the no-data panel, but an adapter is still created from
			// it so later calls on adapter have an object.
			if (json == null || json.length() == 0) {
				
				refreshBtnView.setImageResource(R.drawable.icon_warn);
				refreshBtnView.setVisibility(View.VISIBLE);
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				loadFailedBoxView.setVisibility(View.VISIBLE);
				
				resultsBoxView.setVisibility(View.GONE);
			} else {				
				
				resultListBoxView.setVisibility(View.VISIBLE);
				resultsBoxView.setVisibility(View.VISIBLE);
				
			}
			
			adapter = new JsonRowsBizListAdapter(context, R.layout.list_biz_item_box, json, activityListener);
			adapter.addViews();
		} catch (Exception e) {
		}
	}
	

	/**
	 * Appends the page into the array returned by adapter.getItemArr. A page with fewer rows than
	 * LesConst.TOP_10 clears hasMore, and a parse error leaves hasMore unchanged.
	 */
	private void listMoreItems(String rl) {
		try {
			JSONArray json = new JSONArray(rl);
			
			JSONArray itemArr = adapter.getItemArr();
			
			for (int i=0; i<json.length(); i++) {
				itemArr.put(json.getJSONObject(i));
			}

			adapter.notifyDataSetChanged();
			if (json.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {

		}
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// With the first visible position 4 and 8 visible rows, the last visible position is 11.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// The list index of the last data row counts the header views added to the list plus
		// one more slot; with 10 rows and a header this gives 10 - 1 + 1 + 1 = 11, which must
		// match visibleLastIndex for paging to start.
		int itemsLastIndex = adapter.getCount() - 1 + listViewView.getHeaderViewsCount() + 1; // 数据集最后一项的索引 加个1,为了ListView顶部无数据
		
		// Fires only when scrolling stops exactly on the last data index. loading is set after
		// loadMore returns, so it stays true even when loadMore had nothing to fetch, and no
		// further pages are requested until a tab reload resets it.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex && !loading) {
			loadMore(adapter.getCount());
			loading = true;			
		}
	}

	/**
	 * 无限滚动，加载更多条数据
	 * 
	 * @return void
	 */
	public void loadMore(final int start) {
		// The request offset is the number of loaded rows; paging stops once that reaches the total
		// reported by the server or once a short page has cleared hasMore.
		if (start >= itemCount ||  !hasMore)
			loading = false;
		else{
			loadMoreView.setVisibility(View.VISIBLE);
			// The offset is captured as a final parameter; the worker thread posts its page to
			// moreResultsHandler, which appends it.
			new Thread() {
				public void run() {		
					Message msg = new Message();
					pullData(msg, start);	
					moreResultsHandler.sendMessage(msg);
				}
			}.start();	
		}			
	}


	/**
	 * Sends the follow toggle on its own thread with no guard against repeated clicks; each click
	 * sends one request.
	 */
	public void followBiz(final String itemId) {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<>();
				params.put("biz_id", ""+itemId);
				
				String rs = new RequestWS().request(context, params,LesConst.WEB_SERVICE_ROOT +"/biz/follow");
				Message msg = new Message();
				MsgWrapper.wrap(rs, msg);
				followHandler.sendMessage(msg); 
			}
		}.start();
	}
	
	
	@Override
	protected void onResume() {		
		super.onResume();

		String browseMode = AppConst.userState.getBrowseMode();
		
		// Only the category tabs are refetched when the browse mode changed; the filters are
		// cleared but the list keeps its rows until the next load.
		if(!browseMode.equalsIgnoreCase(switchTab)){
			switchTab = browseMode;
			keyword = "";
			filterByCat = "";
			filterByNearby = "";
			filterType = "";
			
			new PullCatsThread().start();
		}
	}
	
	
	/**
	 * 加载初始列表
	 */
	class PullThread extends Thread {
		
		public void run() {
			Message msg = new Message();
			
			pullData(msg, 0);
			
			respHandler.sendMessage(msg);
			
			if(AppConst.userState.isLoggedIn()){
				loadTopBizs();
			}
		}
	}
	
	class PullCatsThread extends Thread {
		public void run() {
			Message catMsg = new Message();
			
			pullCatsData(catMsg);
			catsRespHandler.sendMessage(catMsg);
		}
		
	}
	
	/**
	 * Same first-page request as PullThread with the current filters, but it reports to
	 * tabRespHandler and does not load the header.
	 */
	class PullTabThread extends Thread {

		public void run() {

			Message msg = new Message();

			pullData(msg, 0);

			tabRespHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Get image from url
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		
		Context c;
        TextView container;
        
        /**
         * Construct the URLImageGetter which will execute AsyncTask to load the image
         * @param context
         * @param textView
         */
        public URLImageGetter(Context context, TextView textView) {
            this.c = context;
            this.container = textView;
        }
                 
        @Override
        public Drawable getDrawable(String source) {
            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();
            
            asyncTask.execute(source);
            
            return null;
        }
        
        /**
        * Set default maximum width and height
        * @param context
        * @return
        */
        public Rect getDefaultImageBounds(Context context){
          // The context must be an Activity for this cast; the bounds are the screen width by
          // three quarters of it, e.g. 1080 by 810.
          int screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
          //calculate the height by ratio
          int screenHeight = screenWidth * 3 / 4;
          return new Rect(0, 0,screenWidth, screenHeight);
        }
        
        
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

    		@Override
    		protected Drawable doInBackground(String... args) {
    			// Runs on the AsyncTask background thread, so the network fetch stays off the main
    			// thread; onPostExecute then runs on the main thread.
    			String source = args[0];
    			return fetchDrawable(source);
    		}

    		@Override
    		protected void onPostExecute(Drawable result) {
    			if (result != null) {
    				
    				shareTo(result);
    			}

    		}

    		/**
    		 * Decodes the image from the URL stream, converts it to a bitmap for maxZoom and wraps
    		 * it again; any failure returns null, which onPostExecute skips.
    		 */
    		public Drawable fetchDrawable(String urlString) {
    			Drawable drawable1;
    			try {
    				URL url = new URL(urlString);
    			
    				drawable1 = Drawable.createFromResourceStream(c.getResources(), null,
    						url.openStream(), "", null);
    				
    				Bitmap mBitmap = ImageUtil.drawableToBitmap(drawable1);
    				maxZoom( mBitmap );
    				
    				drawable1 = new BitmapDrawable(getResources(), mBitmap);
    			} catch (Exception e) {   			
    				
    				return null;
    			}
    				
    			Rect mRect = getDefaultImageBounds(c);
    	            
    	        int rectWidth = mRect.width();// 宽度为屏幕宽度          
    	        int rectHeight = mRect.height();// 高度为屏幕宽度的3/4
    	            
    	        int imgWidth = drawable1.getIntrinsicWidth();
    	        int imgHeight = drawable1.getIntrinsicHeight();
    	            
    	        double widthRatio, heightRatio;
    	            
    	        widthRatio = (double)imgWidth/(double)rectWidth;
    	        heightRatio = (double)imgHeight/(double)rectHeight;
    	            
    	        // The larger of the two ratios is used so both sides fit. An image of 2160 by 1080
    	        // against 1080 by 810 gives ratios 2 and 1.33, so the bounds become 1080 by 540.
    	        widthRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
    	            
    	        // Clamping to 1 means images are only shrunk; a 540 by 400 image keeps its size.
    	        widthRatio = 1>widthRatio ? 1 : widthRatio;
    	            
    	        imgWidth = (int)(drawable1.getIntrinsicWidth()/widthRatio);
    	        imgHeight = (int)(drawable1.getIntrinsicHeight()/widthRatio);
    	            
    	        drawable1.setBounds(0, 0, imgWidth, imgHeight);
    				
    			return drawable1;
    		}
    	}
        
    }
}
