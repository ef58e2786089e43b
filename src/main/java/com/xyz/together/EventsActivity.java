/*
 * Shows a paged list of event posts from the web service's /tweets/search endpoint, and lets the
 * user switch status tabs, search by keyword, filter, post, like, favorite and follow. onCreate
 * binds the views, builds one Handler per kind of request and starts PullThread for the first
 * page. Each network call runs on its own thread and posts a Message to the matching handler,
 * which updates the list. The fields tabType, keyword, itemType, tradeType, applierType and
 * joinType are shared query state read by pullData. The fields itemCount, hasMore and loading
 * decide whether scrolling to the footer asks for another page. Unfiltered tab results are cached
 * in the "tabs_results" preferences under a key made of the tab tag and the current minute.
 */
package com.xyz.together;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.tweet.AddTweetActivity;
import com.xyz.together.tweet.SearchHintActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for events; implements OnScrollListener itself so onScroll and onScrollStateChanged
 * can drive paging from the list's scroll position.
 */
public class EventsActivity extends ListActivityBase implements OnScrollListener {
	/**
	 * Request code sent with the storage permission request started from the privacy confirm
	 * dialog.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	/**
	 * Alias for this activity, so anonymous listeners and threads can pass the activity as a
	 * Context without writing EventsActivity.this.
	 */
	private final Context context = this;
	/**
	 * Loading dialog created by loadTabResults; respHandler and tabRespHandler cancel it when it
	 * exists.
	 */
	public Dialog progressDialog;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout postNewBoxView;
	private FrameLayout guide0BoxView;
	private RelativeLayout mainPageView;
	private RelativeLayout browseByBoxView;
	private ImageView iTxCenterView;
	private ImageView bannerAdView;
	private EditText searchInpView;
	private TextView tab1View;
	private TextView tab2View;
	private TextView tab3View;
	private LinearLayout tabsInnerBoxView;
	private LinearLayout commonSearchIconBoxView;
	private LinearLayout bchainAdResultsBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private View loadMoreView;
	private LinearLayout memberNoticeBoxView;
	private TextView topItemsTitleView;
	private ViewFlipper tabResultsBox4TopView;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private ImageView filterNowView;
	
	/**
	 * Each handler receives the Message from exactly one kind of background request and runs the
	 * matching UI update; each must be assigned before a thread that posts to it is started.
	 */
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler tabRespHandler;
	private Handler catsRespHandler;
	private Handler followHandler;
	private Handler likeItemHandler;
	private Handler favItemHandler;
	private Handler respHotCatsHandler;

	private TweetListAdapter adapter;
	/**
	 * Total row count reported by the server as RESULT_COUNT; paging starts only when it exceeds
	 * TOP_20, and loadMore stops once the offset reaches it. Cached tab results set it to
	 * Integer.MAX_VALUE.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page returns fewer than TOP_20 rows; loadTabResults and the cached-tab path
	 * set it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * Guards against overlapping page requests. onScrollStateChanged sets it, and
	 * moreResultsHandler clears it when the page arrives.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, footer included, taken from onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Tag of the selected tab. pullData sends it as item_status, and it is the prefix of the cache
	 * key. Empty means the default tab, which onResume may reload.
	 */
	private String tabType = "";
	/**
	 * Trimmed search text taken when the search icon is tapped; sent as keyword and, while
	 * non-empty, turns off caching through isFiltered.
	 */
	private String keyword = "";
	float startX, endX;

	/**
	 * Opens the tapped row. A row's tag is either a ColsProductItemListHolder whose item is the
	 * JSON row, or the JSON object itself.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject product;
			Object tag = view.getTag();
			if(tag instanceof ColsProductItemListHolder){
				ColsProductItemListHolder vh=(ColsProductItemListHolder) view.getTag();
				product = vh.item;
			}else{
				product = (JSONObject) view.getTag();
			}
			goToProduct(product);
		}
	};
	/**
	 * Single click handler that dispatches on the view id. It is also handed to TweetListAdapter,
	 * so buttons inside list rows come here as well.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.browseByBox == v.getId()) {
				Intent intent = new Intent(context, CategoryNavActivity.class);
				startActivity(intent);
			} else if (R.id.filterNow == v.getId()) {
				popupFilterWindow();
			} else if (R.id.iTxCenter == v.getId()) {
				Intent intent = new Intent(context, TxCenterActivity.class);
				startActivity(intent);
			} else if (R.id.postNewBox == v.getId()) { // pop category list
				// Posting needs a login. A user with certificate state 1 and no phone number is
				// sent to bind a mobile number first, and everyone else gets the category picker.
				if (AppConst.userState.isLoggedIn()) {
					AppConst.tweetEditState.clear();
					if (AppConst.userState.getUserCert() == 1&&Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
						Intent intent = new Intent(context, BindMobileActivity.class);
						startActivity(intent);
					}else{
						popCatsPicker();
					}
				}else{
					popupLoginWindow(null);
				}
			} else if (R.id.likeItem == v.getId()) { // like this item
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout footerSection=(LinearLayout) v.getParent();
					ImageView like=(ImageView) footerSection.findViewById(R.id.likedItem);
					like.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.likedItem == v.getId()) { // like this item
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout footerSection=(LinearLayout) v.getParent();
					ImageView like=(ImageView) footerSection.findViewById(R.id.likeItem);
					like.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.socialSection == v.getId()
					|| R.id.listItem == v.getId()) {
				// These views carry the item id as their tag, which TweetActivity receives as
				// item_id.
				String itemId = v.getTag().toString();
				Bundle item = new Bundle();
				item.putString("item_id", itemId);
				Intent intent = new Intent(context, TweetActivity.class);
				intent.putExtras(item);
				startActivity(intent);
			} else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				// Poster and adder views carry the user id as their tag, which is passed to
				// UserHomeActivity.
				String userId = v.getTag().toString();
				Bundle item = new Bundle();
				item.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(item);
				startActivity(intent);
			} else if (R.id.followBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String userId = v.getTag().toString();
					followUser(userId);
				}else{
					popupLoginWindow(null);
				}
			} else if (R.id.likeIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag is the item id with an "on" or "off" state suffix; removing both
					// leaves the id, e.g. "42off" becomes "42". The result comes back through
					// likeItemHandler.
					String itemId = v.getTag().toString().replace("on", "")
							.replace("off", "");
					likeItem(itemId);
				}else{
					popupLoginWindow(null);
				}
			} else if (R.id.favIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// Same tag format as likeIcon; the reply goes through favItemHandler to
					// updateFavData.
					String itemId = v.getTag().toString().replace("on", "")
							.replace("off", "");
					favItem(itemId);
				}else{
					popupLoginWindow(null);
				}
			} else if (R.id.rowTweet == v.getId()) {
				// The row tag is a RowTweetListHolder; a wrong tag or a missing "id" is swallowed
				// and nothing opens.
				try {
					Bundle item;
					RowTweetListHolder vh = (RowTweetListHolder) v.getTag();
					String itemId = vh.item.getString("id");
					item = new Bundle();
					item.putString("item_id", itemId);
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(item);
					context.startActivity(intent);
				} catch (Exception e) {
					
				}
			}else if(R.id.tab1 == v.getId()
					||R.id.tab2 == v.getId()
					||R.id.tab3 == v.getId()
					){
				// Each tab's tag is its status value, and the chosen one becomes tabType for the
				// next request and for the cache key.
				tabType = Utils.toStringValue(v.getTag());
				TextView selSubTab=(TextView)v;
				selSubTab.setBackgroundResource(R.drawable.border_black);
				selSubTab.setTextColor(getResources().getColor(R.color.white));
				selSubTab.getPaint().setFakeBoldText(true);
				LinearLayout tabsBoxView=(LinearLayout)v.getParent();
				int tabsCount=tabsBoxView.getChildCount();
				// Every child of the tabs box is cast to TextView and its tag to String, so each
				// tab added there must be a TextView with a String tag. Tabs whose tag differs
				// from tabType get the unselected style.
				for(int j=0;j<tabsCount;j++){
					TextView tabObj=(TextView)tabsBoxView.getChildAt(j);
					String tabPath=(String)tabObj.getTag();
					if(!tabPath.equals(tabType)){
						tabObj.setBackgroundResource(R.drawable.border_light_grey);
						tabObj.setTextColor(getResources().getColor(R.color.light_black));
						tabObj.getPaint().setFakeBoldText(false);
					}
				}
				
				// Cached tab results are keyed by tab tag plus the current minute. A hit happens
				// only when the same tab is reopened within the same clock minute with no keyword
				// or filter set; otherwise the tab is fetched again.
				String currentTime=Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
				SharedPreferences resultPref = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
				String results=isFiltered() ? "" : resultPref.getString(tabType+currentTime, "");
				if(Utils.isNullOrEmpty(results)){
					loadTabResults();
				}else{
					// Cached data is shown without storing it again. The total is not cached, so
					// paging for a cached tab ends on a short page instead.
					itemCount = Integer.MAX_VALUE;
					hasMore = true;
					loading = false;
					fillListResults(results, false);
				}
			} else if (R.id.commonSearchIconBox == v.getId()) {
				// An empty search only focuses the input. A non-empty keyword stays set for later
				// requests, including tab switches and paging, until it is replaced.
				keyword=searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keyword)) {
					searchInpView.requestFocus();
				}else{
					loadTabResults();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a fresh instance of this screen instead of refetching in place.
				Intent intent = new Intent(context, EventsActivity.class);
				startActivity(intent);
			}
		}
	};
	/**
	 * Handles the privacy confirm dialog held in the base class field confirmDialogView.
	 * Confirming asks for read and write external storage.
	 */
	private OnClickListener confirmListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.actCancel == v.getId()){
				confirmDialogView.dismiss();
			}else if(R.id.actConfirm == v.getId()){
				confirmDialogView.dismiss();
				ActivityCompat.requestPermissions(EventsActivity.this, 
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 
								android.Manifest.permission.READ_EXTERNAL_STORAGE }, 
						MY_PERMISSIONS_REQUEST_CALL_PHONE2);
			}
		}
	};
	/**
	 * Shows the confirm dialog with an optional tip text that replaces the layout's default. The
	 * dialog is created on the first call only, and later calls reshow that same instance.
	 */
	public void popupPrivacyConfirmWindow(String tip){
		LayoutInflater inflater = LayoutInflater.from(context);
		View actView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		TextView tipText=(TextView) actView.findViewById(R.id.tipText);
		if(!Utils.isNullOrEmpty(tip)){
			tipText.setText(tip);
		}
		TextView actCancel=(TextView) actView.findViewById(R.id.actCancel);
		actCancel.setOnClickListener(confirmListener);
		TextView actConfirm=(TextView) actView.findViewById(R.id.actConfirm);
		actConfirm.setOnClickListener(confirmListener);
		
		if(confirmDialogView==null){
			confirmDialogView = new CommonDialog(context, actView);
		}
		confirmDialogView.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: views are bound first, then the handlers, and respHandler exists
		// before PullThread starts and posts to it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);

		AppConst.userState.setExit(false);
		// Window width is stored once in a global constant; zero means it has not been measured
		// yet.
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener);
		guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);
		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);
		browseByBoxView = (RelativeLayout) findViewById(R.id.browseByBox);
		browseByBoxView.setOnClickListener(activityListener);
		commonSearchIconBoxView = (LinearLayout) findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		iTxCenterView = (ImageView) findViewById(R.id.iTxCenter);
		iTxCenterView.setOnClickListener(activityListener);
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		filterNowView = (ImageView) findViewById(R.id.filterNow);
		filterNowView.setOnClickListener(activityListener);
		tab1View = (TextView) findViewById(R.id.tab1);
		// tab1 starts in the selected style; the tab click branch restyles all tabs from then on.
		tab1View.setTextColor(getResources().getColor(R.color.white));
		tab1View.setOnClickListener(activityListener);
		tab1View.getPaint().setFakeBoldText(true);
		tab2View = (TextView) findViewById(R.id.tab2);
		tab2View.setOnClickListener(activityListener);
		tab3View = (TextView) findViewById(R.id.tab3);
		tab3View.setOnClickListener(activityListener);
		tabsInnerBoxView=(LinearLayout) findViewById(R.id.tabsInnerBox);
		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The loading footer is added before any adapter is set, as older platform versions
		// require. It sits at list position adapter.getCount(), which onScrollStateChanged uses to
		// detect the bottom.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// start loading animation
		Animation loadingAnimation = AnimationUtils.loadAnimation(context,R.anim.loading_animation);
		View loadingImg=loadMoreView.findViewById(R.id.loadingImg);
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
		
		// Reply for the first page: hides the loading box and the dialog, then either shows the
		// results or the connection-failed box. Any exception while rendering becomes a short
		// toast.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					if(progressDialog!=null){
						progressDialog.cancel();
					}
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						readInitialResults(data);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Reply for a tab, search or filter request. Unlike respHandler, a failure only shows a
		// toast and leaves the current list in place.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if(progressDialog!=null){
						progressDialog.cancel();
					}
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						readTabResults(data);
					} else {
						Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Reply for a further page. The footer is hidden and loading is cleared before the status
		// check, so a failed page still lets the next scroll try again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE); // dismiss loading
															// footer
					loading = false;
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						String moreResults = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(moreResults)) {
							listMoreItems(moreResults);
							adapter.notifyDataSetChanged();
							// Keeps the view near where the user was. Example: last visible 20 and
							// 8 visible rows give a first visible row of 13, and selecting 20 - 8
							// + 2 = 14 shows it from one row further down.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2);
						}
					} else {
						Toast.makeText(context,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Turns each category with both a name and an id into a tab TextView tagged with the id,
		// appended to the tabs box. A bad entry is skipped alone, and any other failure is
		// ignored.
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						String respArrStr=data.getString(AppConst.RESULT_LIST);
						if(Utils.isNullOrEmpty(respArrStr)){
							return;
						}
						JSONArray dataArr = new JSONArray(respArrStr);
						if(dataArr.length()>0){
							for(int i=0;i<dataArr.length();i++){
								try {
									JSONObject dataItem=(JSONObject) dataArr.get(i);
									String name=Utils.toStringValue(dataItem.getString("name"),null);
									String id=Utils.toStringValue(dataItem.getLong("id"),null);
									if(name==null||id==null){
										continue;
									}
									TextView tabItem = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab_item,null);
									tabItem.setText(name);
									tabItem.setTag(id);
									tabItem.setOnClickListener(activityListener);
									tabsInnerBoxView.addView(tabItem);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}catch(Exception e){
					
				}
			}
		};
		// First page, offset 0, with every filter still empty.
		new PullThread().start();
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						updateFollowData(data);
					} else {
						Toast.makeText(context,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
			}
		};
		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						updateLikeData(data);
					} else {
						Toast.makeText(context,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
			}
		};
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						updateFavData(data);
					} else {
						Toast.makeText(context,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Stores the hot categories and fills the grid of catsWindow. This relies on popCatsPicker
		// having created that window before it started the request.
		respHotCatsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						String respArrStr=data.getString(AppConst.RESULT_LIST);
						if(Utils.isNullOrEmpty(respArrStr)){
							return;
						}
						catsHotJSONArray = new JSONArray(respArrStr);
						fillCatsDataSet();
					}
				}catch(Exception e){
					
				}
			}
		};
	}
	
	/**
	 * Runs on a worker thread. "s" is the row offset and "l" the page size TOP_20. item_status and
	 * keyword are sent only when non-empty, while the four filter fields are always sent, possibly
	 * empty. An exception is only printed, and the caller still posts the message.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> user = new HashMap<String, String>();
			user.put("s", "" + start);
			user.put("l", "" + LesConst.TOP_20);
			if (!Utils.isNullOrEmpty(tabType)) {
				user.put("item_status", "" + tabType);
			}
			if (!Utils.isNullOrEmpty(keyword)) {
				user.put("keyword", keyword);
			}
			user.put("content_type", "" + AppConst.EVENT);
			user.put("item_type", "" + itemType);
			user.put("trade_type", "" + tradeType);
			user.put("applier_type", "" + applierType);
			user.put("join_type", "" + joinType);
			user.put("mode", "" + AppConst.APP_ID);
			String reqResp = new RequestWS().request(context, user,
					LesConst.WEB_SERVICE_ROOT + "/tweets/search");
			MsgWrapper.wrap(reqResp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Asks /navcategories for up to TOP_100 categories; catsRespHandler turns the reply into tabs.
	 */
	private void pullCatsData(Message msg) {
		try {
			Map<String, String> user = new HashMap<String, String>();
			user.put("l", "" + AppConst.TOP_100);
			user.put("mode", "" + AppConst.APP_ID);
			String reqResp = new RequestWS().request(context, user,
					LesConst.WEB_SERVICE_ROOT + "/navcategories");
			MsgWrapper.wrap(reqResp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * auto search for home tabs
	 */
	private void loadTabResults() {
		// Resets paging flags so the new result set can page from the start. itemCount is replaced
		// when the reply arrives in readTabResults.
		hasMore = true;
		loading = false;
		new PullTabThread().start();
		progressDialog = createLoadingDialog(context,getResources().getString(R.string.data_loading));
		progressDialog.show();
	}
	@Override
	protected void reloadPage() {
		Intent intent = new Intent(context, EventsActivity.class);
		startActivity(intent);
	}

	/**
	 * initial default home recommended result
	 */
	private void readInitialResults(Bundle data) {
		// The main page is made visible only here, once the first page has arrived.
		mainPageView.setVisibility(View.VISIBLE);
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		fillListResults(data.getString(AppConst.RESULT_LIST), true);
	}

	/**
	 * auto search for home tabs
	 */
	private void readTabResults(Bundle data) {
		// Same as readInitialResults without touching the main page's visibility.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		fillListResults(data.getString(AppConst.RESULT_LIST), true);
	}
	/**
	 * Clears the current adapter first so that stale rows do not show while new results are bound.
	 * A null list shows the empty state. With needStore, the raw string is written under the
	 * tab-plus-minute key, unless a keyword or filter is set.
	 */
	private void fillListResults(final String listStr, boolean needStore){
		if (adapter != null) { // reset page refresh
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		if (listStr != null) {
			listResults(listStr);
		} else {
			showNoResults();
		}
		// Filtered results are never stored, because the key only covers the tab and the minute
		// and a filtered list would be read back as the plain tab. A null list is passed to
		// putString, which removes the key.
		if (needStore && !isFiltered()) {
			String currentTime=Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences resultPref = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
			Editor editor = resultPref.edit();
			editor.putString(tabType + currentTime, listStr).commit();
		}
	}
	private boolean isFiltered() {
		// True when the keyword or any of the four filter fields is non-empty; it turns off both
		// cache reads and cache writes.
		return !Utils.isNullOrEmpty(keyword) || !Utils.isNullOrEmpty(itemType) || !Utils.isNullOrEmpty(tradeType)
				|| !Utils.isNullOrEmpty(applierType) || !Utils.isNullOrEmpty(joinType);
	}
	private void displayTabResults(Bundle data){
		// Same steps as readTabResults: takes the count, then shows and caches the list.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		fillListResults(data.getString(AppConst.RESULT_LIST), true);
	}
	private void showNoResults() {
		// Empty state: warning icon plus the "no event" text in the load-failed box.
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		loadFailedTextView.setText(getResources().getString(R.string.no_event));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	private void hideNoResults() {
		// Puts back the refresh icon and the generic text that showNoResults replaced, and hides
		// the box.
		refreshBtnView.setImageResource(R.drawable.refresh1);
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.GONE);
	}

	private void listResults(final String respArrStr) {
		// A new adapter is built for every full result set, then the list scrolls back to the top.
		initAdapter(respArrStr);
		this.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	private void initAdapter(final String respArrStr) {
		// A string that does not parse is treated like an empty array, so the screen shows the
		// empty state instead of failing.
		JSONArray dataArr = new JSONArray();
		try {
			if (respArrStr != null) {
				dataArr = new JSONArray(respArrStr);
			}
		} catch (Exception e) {
		}
		if (dataArr.length() == 0) {
			showNoResults();
		} else {
			hideNoResults();
		}
		adapter= new TweetListAdapter(
				context, R.layout.list_item_tweet_box, dataArr, activityListener);
	}

	/** add more items to the adapter */
	private void listMoreItems(String respArrStr) {
		// Appends the page to the adapter's own array in place; the caller then notifies the
		// adapter. Example: a page of 7 rows is fewer than TOP_20, so hasMore becomes false. A
		// parse error leaves the rows unchanged.
		try {
			JSONArray newDataArr = new JSONArray(respArrStr);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < newDataArr.length(); i++) {
				itemArr.put(newDataArr.getJSONObject(i));
			}
			if (newDataArr.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	/** detect scrolling to bottom */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 12 and 9 visible rows give visibleLastIndex 12 + 9 - 1 = 20.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/** load more when scrolling to absolute bottom, hide loading footer at last */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: 20 rows mean item indexes 0 to 19, and the footer is at 20. A page is requested
		// only when scrolling stops with the footer visible, the server total exceeds 20 and no
		// request is running. The offset passed is 20, the number of rows shown.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1; // + footer
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && LesConst.TOP_20 < itemCount && !loading) {
			loadMore(lastIndex);
			// Set after loadMore returns, so an early return there still leaves loading true.
			// Paging then stays off until loadTabResults or a cached tab click clears it.
			loading = true;
		}
	}

	/**
	 * load more items after the displayed list. the
	 * start param defines offset for the records
	 */
	public void loadMore(final int start) {
		// Example: itemCount 45 allows offsets 20 and 40, then 60 stops here. A short page also
		// stops paging through hasMore.
		if (start >= itemCount || !hasMore) {
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}

	class PullThread extends Thread {
		/**
		 * Fetches the first page and hands it to respHandler.
		 */
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
	class PullTabThread extends Thread {
		/**
		 * Fetches page 0 for the current tab, keyword and filters, and hands it to tabRespHandler.
		 */
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}
	class PullCatsThread extends Thread {
		/**
		 * Fetches the navigation categories and hands them to catsRespHandler.
		 */
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}
	class PullHotCatsThread extends Thread {
		/**
		 * Fetches the hot categories and hands them to respHotCatsHandler.
		 */
		public void run() {
			Message msg = new Message();
			pullHotCatsData(msg);
			respHotCatsHandler.sendMessage(msg);
		}
	}

	public void followUser(final String userId) {
		// Sends user_id to /users/item/follow on a new thread; followHandler passes the reply to
		// updateFollowData. The try block only covers starting the thread, not the request.
		try {
			new Thread() {
				public void run() {
					Map<String, String> user = new HashMap<String, String>();
					user.put("user_id", "" + userId);
					String reqResp = new RequestWS().request(context, user,
							LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
					Message msg = new Message();
					MsgWrapper.wrap(reqResp, msg);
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
				public void run() {
					Map<String, String> user = new HashMap<String, String>();
					user.put("item_id", "" + itemId);
					String reqResp = new RequestWS().request(context, user,
							LesConst.WEB_SERVICE_ROOT + "/tweets/like");
					Message msg = new Message();
					MsgWrapper.wrap(reqResp, msg);
					likeItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void favItem(final String itemId) {
		// Sends item_id to /tweets/addfavorite on a new thread; favItemHandler passes the reply to
		// updateFavData.
		try {
			new Thread() {
				public void run() {
					Map<String, String> user = new HashMap<String, String>();
					user.put("item_id", "" + itemId);
					String reqResp = new RequestWS().request(context, user,
							LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite");
					Message msg = new Message();
					MsgWrapper.wrap(reqResp, msg);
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
		// Only the default tab reacts. When the global reload flag is 1, the list is refetched and
		// the flag is reset to 0, so one request causes one reload.
		if(""
				.equalsIgnoreCase(tabType)){
			if(AppConst.userState.getReloadIndexRecommends()==1){
				loadTabResults();
				AppConst.userState.setReloadIndexRecommends(0);
			}
		}
	}

	private void updateFollowData(Bundle data) {
		try{
			// Sets "followed" on every row whose adder_id equals the returned user_id, since one
			// user can have several rows. A row without adder_id throws, ending the loop before
			// setItemArr, so the list is not refreshed.
			String followerId = data.getString("user_id");
			String followed = data.getString("followed");
			JSONArray newItemArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if ((item.getString("adder_id")).equals(followerId)) {
					item.put("followed", "" + followed);
				}
				newItemArr.put(item);
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void updateFavData(Bundle data) {
		try {
			// Writes the returned favorite count and state into the row with the matching id, then
			// re-sets the array and notifies the adapter.
			int faversCount = Utils.toIntValue(data.getString("fav_count"));
			String itemId = data.getString("item_id");
			String faved = data.getString("faved");
			JSONArray newItemArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if ((item.getString("id")).equals(itemId)) {
					item.put("favers_count", "" + faversCount);
					item.put("faved", faved);
				}
				newItemArr.put(item);
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void updateLikeData(Bundle data) {
		try {
			// Writes the returned like count and state into the row with the matching id, then
			// re-sets the array and notifies the adapter.
			int likersCount = Utils.toIntValue(data.getString("like_count"));
			String itemId = data.getString("item_id");
			String liked = data.getString("liked");
			JSONArray newItemArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if ((item.getString("id")).equals(itemId)) {
					item.put("likers_count", "" + likersCount);
					item.put("liked", "" + liked);
				}
				newItemArr.put(item);
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void pullHotCatsData(Message msg) {
		try {
			Map<String, String> user = new HashMap<String, String>();
			// The only parameter is the app id; the reply is a JSON array of categories.
			user.put("mode", "" + AppConst.APP_ID);
			String reqResp = new RequestWS().request(context, user,
					LesConst.WEB_SERVICE_ROOT + "/hotnavcategories");
			MsgWrapper.wrap(reqResp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void popCatsPicker() {
		// The window is shown before the request starts, so fillCatsDataSet can find its grid when
		// the reply arrives. The hot categories are fetched only while none are stored.
		int catLen=0;
		if(catsHotJSONArray!=null){
			catLen=catsHotJSONArray.length();
		}
		popupCatsWindow();
		if(catLen==0){
			new PullHotCatsThread().start();
		}
	}

	private void popupCatsWindow() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View catsPopupView = inflater.inflate(
				R.layout.common_post_window_view, null);
		// The dialog and its listeners are built on the first call only. Later calls dismiss and
		// reshow that instance, so the view inflated on those calls is not shown.
		if (catsWindow == null) {
			catsWindow = new TransparentDialog(context,
					catsPopupView);
			TextView popupTitle = (TextView) catsPopupView
					.findViewById(R.id.popupTitle);
			popupTitle.setText(getString(R.string.post));
			TextView cancelPopup = (TextView) catsPopupView
					.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					catsWindow.dismiss();
				}
			});
			TextView postOthers = (TextView) catsPopupView
					.findViewById(R.id.postOthers);
			// Posting without a category: clears the draft state and marks it as an event before
			// opening the editor.
			postOthers.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					catsWindow.dismiss();
					if (AppConst.userState.isLoggedIn()) {
						AppConst.tweetEditState.clear();
						AppConst.tweetEditState.setContentType(AppConst.EVENT);
						Intent intent = new Intent(context, AddTweetActivity.class);
						startActivity(intent);
					}else{
						popupLoginWindow(null);
					}
				}
			});
			LinearLayout moreSection=(LinearLayout) catsPopupView.findViewById(R.id.moreSection);
			moreSection.setVisibility(View.GONE);
		} else {
			catsWindow.dismiss();
		}
		Window wind = catsWindow.getWindow();
		wind.setWindowAnimations(R.style.share_animation);
		catsWindow.show();
	}
	private void fillCatsDataSet() {
		// Looks up views inside catsWindow, so it needs popupCatsWindow to have run. An empty or
		// null array shows the no-category section instead of the grid.
		GridView listItemsBox = (GridView) catsWindow.findViewById(R.id.listItemsBox);
		LinearLayout noTagSection = (LinearLayout) catsWindow.findViewById(R.id.noTagSection);
		if (catsHotJSONArray == null || catsHotJSONArray.length() == 0) {
			noTagSection.setVisibility(View.VISIBLE);
			listItemsBox.setVisibility(View.GONE);
		} else {
			noTagSection.setVisibility(View.GONE);
			listItemsBox.setVisibility(View.VISIBLE);
		}
		catsAdapter = new CategoriesHotAdapter(context,R.layout.item_col_black, catsHotJSONArray);
		listItemsBox.setAdapter(catsAdapter);
		listItemsBox.setOnItemClickListener(catPickerListener);
	}
	
	/**
	 * Category picker dialog and its data; the window is created once and the array stays null or
	 * empty until hot categories arrive.
	 */
	TransparentDialog catsWindow = null;
	JSONArray catsHotJSONArray = null;
	CategoriesHotAdapter catsAdapter = null;
	private OnItemClickListener catPickerListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Copies the picked category's id and name into the shared draft state, marks it as an
			// event and opens the editor; the picker itself stays open. Any failure shows the
			// exception message.
			if (catsWindow == null) {
				return;
			}
			try {
				ItemHolder vh=(ItemHolder) view.getTag();
				JSONObject catObj = vh.itemObj;
				String catName = catObj.getString("name");
				String catId = catObj.getString("id");
				AppConst.tweetEditState.setCats(catId);
				AppConst.tweetEditState.setCatsName(catName);
				AppConst.tweetEditState.setContentType(AppConst.EVENT);
				Intent intent = new Intent(context, AddTweetActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(
						context,
						e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Filter values taken from the tags of the options in the filter dialog. Empty means unset;
	 * pullData always sends them, and isFiltered checks them.
	 */
	String itemType="";
	String tradeType="";
	String applierType="";
	String joinType="";
	/**
	 * Built on the first call to popupFilterWindow and reused after that, so the option views and
	 * their icon references stay the same.
	 */
	TransparentDialog filterWindow = null;
	LinearLayout offlineBoxView;
	LinearLayout onlineBoxView;
	LinearLayout onofflineBoxView;
	LinearLayout skillBoxView;
	LinearLayout resourceBoxView;
	ImageView onlineIconView;
	ImageView onofflineIconView;
	ImageView offlineIconView;
	LinearLayout lineBoxView;
	LinearLayout itemTypeBoxView;
	LinearLayout tradeTypeBoxView;
	LinearLayout applierTypeBoxView;
	LinearLayout applierType0View;
	ImageView applierType0IconView;
	LinearLayout applierType1View;
	ImageView applierType1IconView;
	LinearLayout applierType2View;
	ImageView applierType2IconView;
	ImageView skillIconView;
	ImageView resourceIconView;
	private void popupFilterWindow() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View popupContentView = inflater.inflate(
				R.layout.common_browse_filter_view, null);
		// The "picked" icons are set from the current filter values only here, when the dialog is
		// built; after that, filterListener keeps them in step.
		if (filterWindow == null) {
			filterWindow = new TransparentDialog(context,popupContentView);
			TextView cancelPopup = (TextView) popupContentView
					.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
				}
			});
			itemTypeBoxView=(LinearLayout) popupContentView.findViewById(R.id.itemTypeBox);
			skillBoxView = (LinearLayout) popupContentView.findViewById(R.id.skillBox);
			skillBoxView.setOnClickListener(filterListener);
			skillIconView = (ImageView) popupContentView.findViewById(R.id.skillIcon);
			if(Utils.toStringValue(skillBoxView.getTag()).equals(itemType)){
				skillIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			resourceBoxView = (LinearLayout) popupContentView.findViewById(R.id.resourceBox);
			resourceBoxView.setOnClickListener(filterListener);
			resourceIconView = (ImageView) popupContentView.findViewById(R.id.resourceIcon);
			if(Utils.toStringValue(resourceBoxView.getTag()).equals(itemType)){
				resourceIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			tradeTypeBoxView=(LinearLayout) popupContentView.findViewById(R.id.tradeTypeBox);
			applierTypeBoxView=(LinearLayout) popupContentView.findViewById(R.id.applierTypeBox);
			applierType0View = (LinearLayout) popupContentView.findViewById(R.id.applierType0);
			applierType0View.setOnClickListener(filterListener);
			applierType0IconView = (ImageView) popupContentView.findViewById(R.id.applierType0Icon);
			if(Utils.toStringValue(applierType0View.getTag()).equals(applierType)){
				applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			applierType1View = (LinearLayout) popupContentView.findViewById(R.id.applierType1);
			applierType1View.setOnClickListener(filterListener);
			applierType1IconView = (ImageView) popupContentView.findViewById(R.id.applierType1Icon);
			if(Utils.toStringValue(applierType1View.getTag()).equals(applierType)){
				applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			applierType2View = (LinearLayout) popupContentView.findViewById(R.id.applierType2);
			applierType2View.setOnClickListener(filterListener);
			applierType2IconView = (ImageView) popupContentView.findViewById(R.id.applierType2Icon);
			if(Utils.toStringValue(applierType2View.getTag()).equals(applierType)){
				applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			lineBoxView=(LinearLayout) popupContentView.findViewById(R.id.lineBox);
			offlineBoxView = (LinearLayout) popupContentView.findViewById(R.id.offlineBox);
			offlineBoxView.setOnClickListener(filterListener);
			offlineIconView = (ImageView) popupContentView.findViewById(R.id.offlineIcon);
			if(Utils.toStringValue(offlineBoxView.getTag()).equals(joinType)){
				offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			onlineBoxView = (LinearLayout) popupContentView.findViewById(R.id.onlineBox);
			onlineBoxView.setOnClickListener(filterListener);
			onlineIconView = (ImageView) popupContentView.findViewById(R.id.onlineIcon);
			if(Utils.toStringValue(onlineBoxView.getTag()).equals(joinType)){
				onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			onofflineBoxView = (LinearLayout) popupContentView.findViewById(R.id.onofflineBox);
			onofflineBoxView.setOnClickListener(filterListener);
			onofflineIconView = (ImageView) popupContentView.findViewById(R.id.onofflineIcon);
			if(Utils.toStringValue(onofflineBoxView.getTag()).equals(joinType)){
				onofflineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			TextView doFilter = (TextView) popupContentView
					.findViewById(R.id.doFilter);
			doFilter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picking options only changes fields; this button applies them by fetching
					// page 0 again.
					filterWindow.dismiss();
					loadTabResults();
				}
			});
			TextView doClear = (TextView) popupContentView
					.findViewById(R.id.doClear);
			doClear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the four filter fields but keeps keyword and tabType, then fetches
					// again.
					filterWindow.dismiss();
					itemType="";
					tradeType="";
					applierType="";
					joinType="";
					loadTabResults();
				}
			});
			TextView browseByCat = (TextView) popupContentView
					.findViewById(R.id.browseByCat);
			browseByCat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					Bundle bundle = new Bundle();
					// Both browse buttons leave the dialog for another screen and pass
					// content_type EVENT.
					bundle.putString("content_type", AppConst.EVENT);
					Intent intent = new Intent(context, CategoryNavActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			TextView browseBySearch = (TextView) popupContentView
					.findViewById(R.id.browseBySearch);
			browseBySearch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("content_type", AppConst.EVENT);
					Intent intent = new Intent(context, SearchHintActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		} else {
			filterWindow.dismiss();
		}
		Window wind = filterWindow.getWindow();
		wind.setWindowAnimations(R.style.share_animation);
		filterWindow.show();
	}
	/**
	 * Handles three option groups: item type, applier type and join type. Each tap stores the
	 * option's String tag in its field and marks only that option as picked. Each child of a group
	 * box must be a LinearLayout whose first child is the ImageView icon. Nothing is fetched until
	 * doFilter is tapped.
	 */
	View.OnClickListener filterListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.skillBox ==v.getId()
					|| R.id.resourceBox ==v.getId()){
				itemType=(String)v.getTag();
				LinearLayout itemTypeView;
				ImageView itemTypeIcon;
				int count=itemTypeBoxView.getChildCount();
				for(int i=0;i<count;i++){
					itemTypeView=(LinearLayout) itemTypeBoxView.getChildAt(i);
					itemTypeIcon = (ImageView) itemTypeView.getChildAt(0);
					if(itemType.equals(itemTypeView.getTag())){
						itemTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						itemTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			}else if(R.id.applierType0 ==v.getId()
					|| R.id.applierType1 ==v.getId()
					|| R.id.applierType2 ==v.getId()){
				applierType=(String)v.getTag();
				LinearLayout applierTypeView;
				ImageView applierTypeIcon;
				int count=applierTypeBoxView.getChildCount();
				for(int i=0;i<count;i++){
					applierTypeView=(LinearLayout) applierTypeBoxView.getChildAt(i);
					applierTypeIcon = (ImageView) applierTypeView.getChildAt(0);
					if(applierType.equals(applierTypeView.getTag())){
						applierTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						applierTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			}else if(R.id.offlineBox ==v.getId()
					|| R.id.onlineBox ==v.getId()
					|| R.id.onofflineBox ==v.getId()){
				joinType=(String)v.getTag();
				LinearLayout joinTypeView;
				ImageView joinTypeIcon;
				int count=lineBoxView.getChildCount();
				for(int i=0;i<count;i++){
					joinTypeView=(LinearLayout) lineBoxView.getChildAt(i);
					joinTypeIcon = (ImageView) joinTypeView.getChildAt(0);
					if(joinType.equals(joinTypeView.getTag())){
						joinTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						joinTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			}
		}
	};
	
}
