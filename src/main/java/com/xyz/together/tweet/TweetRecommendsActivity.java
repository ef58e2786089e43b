/*
 * Shows a paged list of tweets for the signed-in user's subscribed tags, with one tab per tag plus
 * a leading recommend tab. Network calls run on plain threads. Each thread fills a Message through
 * pullData or RequestWS and posts it to one of six handlers. The handlers update the views and the
 * shared paging state: itemCount, hasMore, loading, tabType and adapter. The first page is fetched
 * from onCreate only when the user is logged in and has tags. A tab click either fetches page zero
 * again or reuses a copy saved in the "tabs_results" preferences. Reaching the list footer fetches
 * further pages. Follow, like and favorite replies patch the matching items in the adapter's
 * array.
 */
package com.xyz.together.tweet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TxCenterActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tag.TagListActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetRecommendsActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private final Context context = this;
	
	private RelativeLayout mainPageView;
	private RelativeLayout searchBoxView;
	private EditText searchInpView;
	private ImageView iTxCenterView;
	private ImageView iSubscribeView;

	private ImageView bannerAdView;
	private LinearLayout browseBySubjectsBoxView;
	
	private LinearLayout tabsInnerBoxView;
	private TextView recommendTabView;
	private LinearLayout memberNoticeBoxView;

	private TextView topItemsTitleView;
	private ViewFlipper tabResultsBox4TopView;
	
	private TweetListAdapter adapter;
	private View loadMoreView;
	private LinearLayout loadFailedBoxView;
	private LinearLayout dataLoadingBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout noLoginGuideBoxView; 
	private Button loginView;
	private LinearLayout noResultBoxView;
	private Button exploreNowView;
	private LinearLayout noTagBoxView;
	private Button subscribeNowView;
	
	private LinearLayout bchainAdResultsBoxView;
	
	public Dialog progressDialog;
	
	private Handler respHandler;	// 首次加载数据接收handler
	private Handler tabRespHandler;	// 选择标签后加载数据接收handler
	private Handler moreResultsHandler;	// 下拉加载更多的数据接收handler
	private Handler followHandler;
	private Handler likeItemHandler;
	private Handler favItemHandler;

	float startX;
	float endX;

	private int itemCount = 0;// 初始值0,服务器返回
	// Totals of the lists this screen cached, under the same keys as in "tabs_results".
	private Map<String, Integer> cachedCounts = new HashMap<String, Integer>();
	private int visibleItemCount;// 当前页面屏幕Item数
	/**
	 * Set to false once a page comes back with fewer than LesConst.TOP_10 items. It is reset to
	 * true on every tab load, whether fetched or read from the cache.
	 */
	private boolean hasMore = true;
	/**
	 * Guards against starting a second next-page request while one is in flight. It is cleared by
	 * moreResultsHandler, by loadTabResults, or by loadMore when nothing is left to fetch.
	 */
	private boolean loading = false;
	private int visibleLastIndex = 0;// 最后的可视项索引
	/**
	 * The tag title of the selected tab. When empty, pullData queries all of the user's tags at
	 * once. The value is also the prefix of every cache key.
	 */
	private String tabType = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tweet_recommends);
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
	
		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);
		
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBoxView.setOnClickListener(activityListener);
		
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		
		iTxCenterView = (ImageView) findViewById(R.id.iTxCenter);
		iTxCenterView.setOnClickListener(activityListener);
		
		iSubscribeView = (ImageView) findViewById(R.id.iSubscribe);
		iSubscribeView.setOnClickListener(activityListener);
		
		// 顶部轮播广告banner
        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        
        // 按照主题subject浏览的按钮
        browseBySubjectsBoxView = (LinearLayout) findViewById(R.id.browseBySubjectsBox);
        browseBySubjectsBoxView.setOnClickListener(activityListener);
		
		// 标签的导航部分
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);
		
		recommendTabView = (TextView) findViewById(R.id.recommendTab);
		// The recommend tab starts out bold as the selected tab. Tab clicks later move the bold
		// style between tabs.
		recommendTabView.getPaint().setFakeBoldText(true);
		
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);
		recommendTabView.setOnClickListener(activityListener);
		
		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		// 初始化结果列表部分
		listViewView = getListView();
		// The footer is added here, before any adapter is set in listResults. Older platform
		// versions only accept footers before setAdapter. The footer also shifts list positions by
		// one, which onScrollStateChanged depends on.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// 动态旋转加载动画
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(operatingAnim);
		listViewView.addFooterView(loadMoreView);
		
		listViewView.setOnScrollListener(this); // 下拉翻页滚动对象
		listViewView.setOnItemClickListener(itemClickListener); // 点击某一信息项

		// 数据加载失败提示，刷新加载
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		// 赞助广告结果列表
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		
		tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.tabResultsBox4Top);
		
        // 用户未登录引导界面
		noLoginGuideBoxView = (LinearLayout) findViewById(R.id.noLoginGuideBox);
		
		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);
		
		// 已登录但没有找到相关标签的引导界面
		noTagBoxView = (LinearLayout) findViewById(R.id.noTagBox);
		
		subscribeNowView = (Button) findViewById(R.id.subscribeNow);
		subscribeNowView.setOnClickListener(activityListener);

        // 已登录有标签的情况下没有结果界面
		noResultBoxView = (LinearLayout) findViewById(R.id.noResultBox);
		
		exploreNowView = (Button) findViewById(R.id.exploreNow);
		exploreNowView.setOnClickListener(activityListener);
		
		// This runs before the handlers below are created. It only toggles views and may call
		// reloadPage, so it sends no message yet.
		updatePageViews();
		
		// 首次加载数据响应handler
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					if (progressDialog != null) {
						progressDialog.cancel();
					}

					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						readInitialResults(bundle);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 处理选择标签后加载数据的handler
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						readTabResults(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 下拉加载更多的数据接收handler
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						String moreItems = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(moreItems)) {
							listMoreItems(moreItems);// 把新数据追加到结果集中
							adapter.notifyDataSetChanged();
							// This works out to firstVisibleItem + 1, using the values stored by
							// onScroll. Example: first visible item 4 with 7 visible gives a last
							// index of 10, and 10 - 7 + 2 = 5.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 1 + 1); // 设置选中的ListView项
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The first fetch starts only in the same state in which updatePageViews shows the result
		// list. respHandler is assigned above, so it exists before the thread can post.
		final JSONArray tagsArr = AppConst.userState.getTagsSet();
		if (AppConst.userState.isLoggedIn() && tagsArr != null && tagsArr.length() > 0) {
			PullThread pullThread = new PullThread(); // 打开线程读取数据
			pullThread.start();
		}
	
	    // 处理关注事件
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						updateFollowData(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// like
		likeItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						updateLikeData(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
        
		// fav
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						updateFavData(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Fetches page zero for the first load and posts the reply to respHandler.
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
	 * Fetches page zero for the selected tab and posts the reply to tabRespHandler, which does not
	 * touch the loading box.
	 */
	class PullTabThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}
	
	// 响应listViewView列表项点击事件
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A row's tag is either a ColsProductItemListHolder, whose item is used, or the item
			// JSONObject itself. Any other tag type fails the cast.
			JSONObject itemObj = null;
			Object tag = view.getTag();
			if (tag instanceof ColsProductItemListHolder) {
				ColsProductItemListHolder h = (ColsProductItemListHolder) tag;
				itemObj = h.item;
			} else {
				itemObj = (JSONObject) tag;
			}
			goToProduct(itemObj);
		}
	};

	/**
	 * One listener serves the header views and the controls in list rows. initAdapter passes this
	 * listener to TweetListAdapter. Actions that change server state open the login popup when the
	 * user is logged out.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.iSubscribe == v.getId() || R.id.subscribeNow == v.getId()) {
				Intent intent;
				intent = new Intent(context, TagListActivity.class);
				startActivity(intent);
			} else if (R.id.exploreNow == v.getId()) {
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == v.getId() || R.id.searchInp == v.getId() || R.id.searchBox == v.getId()) {
				Intent intent = new Intent(context, SearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.iTxCenter == v.getId()) {
				Intent intent = new Intent(context, TxCenterActivity.class);
				startActivity(intent);
			} else if (R.id.iPost == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					AppConst.tweetEditState.clear();
					Intent intent = new Intent(context, AddTweetActivity.class);
					startActivity(intent);
				} else {
                	popupLoginWindow(null);
                }
			} else if (R.id.likeItem == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The icons are swapped right away, before the request runs. likePro is not
					// defined in this class.
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout parentView = (LinearLayout) v.getParent();
					ImageView likedItemView = (ImageView) parentView.findViewById(R.id.likedItem);
					likedItemView.setVisibility(View.VISIBLE);
				} else {
                	popupLoginWindow(null);
                }
				
			} else if (R.id.likedItem == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout parentView = (LinearLayout) v.getParent();
					ImageView likeItemView = (ImageView) parentView.findViewById(R.id.likeItem);
					likeItemView.setVisibility(View.VISIBLE);
	
				} else {
                	popupLoginWindow(null);
                }
				
			} else if (R.id.socialSection == v.getId() || R.id.listItem == v.getId()) {
				String itemId = v.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", itemId);

				Intent intent = new Intent(context, TweetActivity.class);
				intent.putExtras(bundle);

				startActivity(intent);
				
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);

				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.followBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                	String itemUserId = v.getTag().toString();
                	followUser(itemUserId);
                } else {
                	popupLoginWindow(null);
                }
			} else if (R.id.likeIcon == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                	// The tag carries the item id with an "on" or "off" state suffix. For example,
                	// "57on" becomes "57" before the request.
                	String itemId = v.getTag().toString().replace("on", "").replace("off","");
                	likeItem(itemId);
                } else {
                	popupLoginWindow(null);
                }
			} else if (R.id.favIcon == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                	String itemId = v.getTag().toString().replace("on", "").replace("off","");
                	favItem(itemId);
                } else {
                	popupLoginWindow(null);
                }
			} else if (R.id.rowTweet == v.getId()) {
				try {
					RowTweetListHolder h = (RowTweetListHolder) v.getTag();
					String itemId = h.item.getString("id");
	                
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(bundle);
					
					context.startActivity(intent);
				} catch (Exception e) {}
			} else if (R.id.recommendTab == v.getId() || R.id.homeBrowseTab == v.getId()) {
				/**
				 * 点击某一个标签
				 */
				tabType = Utils.toStringValue(v.getTag());
				
				// Highlights the clicked tab and greys every other child whose tag differs. Each
				// child of tabsInnerBox must be a TextView with a String tag.
				TextView tabNav = (TextView) v;
				tabNav.setTextColor(getResources().getColor(R.color.app_color));
				tabNav.getPaint().setFakeBoldText(true);
				
				LinearLayout tabsBox = (LinearLayout) v.getParent();
				int tabNum = tabsBox.getChildCount();
				TextView tab;
				for (int i = 0; i < tabNum; i++) {
					tab = (TextView) tabsBox.getChildAt(i);
					if (!((String) tab.getTag()).equals(tabType)) {
						tab.setTextColor(getResources().getColor(R.color.dark_grey));
						tab.getPaint().setFakeBoldText(false);
					}
				}
				
				// Builds the cache key from the tab and the current minute. A click in a later
				// minute misses the cache and refetches, while a click within the same minute
				// reuses the saved list.
				String dateStr2 = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");

				SharedPreferences resultsSp = getSharedPreferences("tabs_results", MODE_PRIVATE);
				String savedResultStr = resultsSp.getString(tabType+dateStr2, "");

				// The cache is used only when both the stored list and this instance's count
				// exist. A missing count would leave itemCount wrong for paging.
				if (Utils.isNullOrEmpty(savedResultStr) || !cachedCounts.containsKey(tabType+dateStr2)) {
					loadTabResults();
				} else {
					itemCount = cachedCounts.get(tabType+dateStr2);
					hasMore = true;
					// saveData is false here because the entry already exists under this key.
					fillListResults(savedResultStr, false);
				}
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};
	
	
	/**
	 * 拉取数据
	 * @param msg
	 * @param start
	 */
	private void pullData(Message msg, int start) {
		// Errors are only printed, so msg stays as it was and the caller still posts it to its
		// handler.
		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/tweets/search";

			Map<String, String> paramsMap = new HashMap<String, String>();
			// s is the offset, 0 for the first page or the count of items already listed. l is the
			// page size, LesConst.TOP_10.
			paramsMap.put("s", "" + start);
			paramsMap.put("l", "" + LesConst.TOP_10);
			if (Utils.isNullOrEmpty(tabType)) {
				paramsMap.put("tag", Utils.parseTagSetText(AppConst.userState.getTagsSet()));
			} else {
				paramsMap.put("tag", "" + tabType);
			}
			paramsMap.put("mode", "" + AppConst.APP_ID);

			String result = new RequestWS().request(context, paramsMap, url);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void loadTabResults() {
		// Resets paging for the new tab before the thread starts, so a next-page request cannot
		// begin until the new count arrives.
		hasMore = true; // 是否还有记录,一开始默认有
		loading = false;

		PullTabThread pullTabThread = new PullTabThread(); // 打开线程读取数据
		pullTabThread.start();

		// The dialog is shown after the thread starts. It is stored in progressDialog so that
		// tabRespHandler can cancel it.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading)); // 显示数据加载中图标
		progressDialog.show();
	}

	
	/**
	 * 刷新当前界面
	 */
	@Override
	protected void reloadPage() {
		// A refresh does not refetch in place. It opens TabMainActivity on its first tab.
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab1");

		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	
	/**
	 * 显示首次加载的数据
	 * 
	 * @param bundle
	 */
	private void readInitialResults(Bundle bundle) {
		// Clears the reload flag that updatePageViews checks, so later resumes do not call
		// reloadPage again.
		AppConst.userState.setShouldReloadRecommends(0);

		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String initList = bundle.getString(AppConst.RESULT_LIST);

		fillListResults(initList, true);
	}
	
	
	private void readTabResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String initList = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(initList, true);
	}

	
	/**
	 * 显示当前相应的标签下的内容列表
	 * 
	 * @param result
	 * @param saveData
	 */
	private void fillListResults(String result, boolean saveData) {
		// Empties the old adapter before the new data is applied. With a null result, the list
		// stays blank and the no-results box shows.
		if (adapter != null) {
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged(); // 刷新ListView
			listViewView.invalidate();
		}

		if (result != null) {
			listResults(result);
		} else {
			showNoResults();
		}

		// A null result is stored with putString, which removes the key, so the next click on this
		// tab within the same minute still reloads. The count is recorded either way.
		if (saveData) {
			String dateStr = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences resultsSp = getSharedPreferences("tabs_results", MODE_PRIVATE);
			resultsSp.edit().putString(tabType+dateStr, result).commit();
			cachedCounts.put(tabType+dateStr, itemCount);
		}
	}
	
	
	/**
	 * Does the same as readTabResults: it reads the count and list from the bundle and saves them.
	 */
	private void displayTabResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String result = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(result, true);
			
	}

	
	/**
	 * 结果为空的情况
	 */
	private void showNoResults() {
		// The no-results state reuses the load-failed box, with a warning icon in place of the
		// refresh icon.
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);

		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	private void hideNoResults() {
		// Restores the refresh icon so the box is ready for a later connection failure.
		refreshBtnView.setImageResource(R.drawable.refresh1);

		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.GONE);
	}

	
	/**
	 * 显示表格
	 * 
	 * @param result
	 */
	private void listResults(String result) {
		// A new adapter is created for each full list. scrollTo(0, 0) resets the view's own scroll
		// offset.
		initAdapter(result);
		setListAdapter(adapter); // 内容列表
		adapter.notifyDataSetChanged(); // 刷新ListView
		listViewView.scrollTo(0, 0);
	}

	/**
	 * 解析数据转换给ListView
	 * 
	 * @param result
	 */
	private void initAdapter(String result) {
		// Invalid or null JSON gives an empty array, so the no-results box appears instead of an
		// error.
		JSONArray itemArr = new JSONArray();
		if (result != null) {
			try {
				itemArr = new JSONArray(result);
			} catch (Exception e) {
			}
		}

		if (itemArr.length() == 0) {
			showNoResults();
		} else {
			hideNoResults();
		}

		adapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, itemArr, activityListener);
	}

	
	/**
	 * 追加显示列表项
	 * 
	 * @param result
	 */
	private void listMoreItems(String result) {
		// Items are put into the JSONArray that the adapter returns, and the handler then calls
		// notifyDataSetChanged. On a parse error, nothing is added and hasMore stays as it was.
		try {
			JSONArray more = new JSONArray(result);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < more.length(); i++) {
				itemArr.put(more.getJSONObject(i));
			}
			// A short page marks the end. For example, 6 items with a page size of 10 sets hasMore
			// to false, and loadMore then stops.
			if (more.length() < LesConst.TOP_10) {
				hasMore = false; //显示数据小于page_rows
			}
		} catch (Exception e) {
		}
	}


	// 下拉翻页专用的监听事件接口
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,	int totalItemCount) {
		// Records the values that onScrollStateChanged and moreResultsHandler use.
		// visibleLastIndex counts the footer as a list position.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With n items the footer sits at position n, so the decrement and increment give n. A
		// next page starts only when scrolling stops with the footer as the last visible row. For
		// example, with 10 items, first visible 4 and 7 visible, the last visible index is 10,
		// which matches.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		itemsLastIndex++;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
			// Paging needs a server total larger than one page. Non-members get a join prompt
			// instead of the request.
			if (LesConst.TOP_10 < itemCount) {
				// 加载下一页的数据之前判断是否还有下一页
				if (!loading) {
					if (AppConst.userState.getIsMember() == 1) {
						loadMore(itemsLastIndex);
						loading = true;
					} else {
						popupJoinMemberComfirmDialog(getString(R.string.join_member_4_more_results));
					}
				}
			}
		}
	}

	/**
	 * 下拉翻页事件的子线程
	 * 
	 * @param start
	 */
	public void loadMore(final int start) {
		// start is the number of items already listed. It is used as the next offset and stops
		// paging once it reaches the server total.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);// 显示加载提示
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, start); //滚动翻页继续拉取下一页数据
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			// Clears the flag that onScrollStateChanged just set, since no request was started.
			loading = false;
		}
	}

	/**
	 * 关注
	 * 
	 */
	public void followUser(final String userId) {
		// Sends the follow request off the main thread. The reply's user_id and followed values
		// are applied by updateFollowData.
		try {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("user_id", "" + userId);
	
					String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT	+ "/users/item/follow");
	
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					followHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
            e.printStackTrace();
        }

	}
	
	/**
	 * Like item
	 *
	 */
	@Override
	public void likeItem(final String itemId) {
		// Sends the like request off the main thread. updateLikeData applies the reply's count and
		// state to the matching item.
		try {
			new Thread() {
				@Override
				public void run() {

					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("item_id", "" + itemId);
		
					String result = new RequestWS().request(context, paramsMap,	LesConst.WEB_SERVICE_ROOT + "/tweets/like");
		
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					likeItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Favorite item thread
	 */
	public void favItem(final String itemId) {
		// Sends the favorite request off the main thread. updateFavData applies the reply's count
		// and state.
		try {
			new Thread() {
				@Override
				public void run() {

					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("item_id", "" + itemId);
		
					String result = new RequestWS().request(context, paramsMap,	LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite");
		
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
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

	/**
	 * Page onResume 刷新当前视图
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		updatePageViews();
		
	}


	/**
	 * 拦截返回键按下事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key press is consumed, so it never closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	// 更新不同视图
	private void updatePageViews() {
		// Picks one of three states: logged out, logged in without tags, or the result list with
		// tabs. This runs again on every resume, so changes to login or tags show up when the user
		// returns.
		final JSONArray tagsArr = AppConst.userState.getTagsSet();
	
		if (!AppConst.userState.isLoggedIn()) {
			// 用户未登录引导界面
			dataLoadingBoxView.setVisibility(View.GONE);
			
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			
			noResultBoxView.setVisibility(View.GONE);
			noTagBoxView.setVisibility(View.GONE);
			resultListBoxView.setVisibility(View.GONE);
			tabsInnerBoxView.setVisibility(View.GONE);
		} else if (tagsArr == null || tagsArr.length() == 0) {

			// 已登录但没有找到相关标签的引导界面
			dataLoadingBoxView.setVisibility(View.GONE);
			
			noLoginGuideBoxView.setVisibility(View.GONE);
			
			noResultBoxView.setVisibility(View.GONE);
			noTagBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.setVisibility(View.GONE);
			tabsInnerBoxView.setVisibility(View.GONE);
		} else {

			// 正常显示
			resultListBoxView.setVisibility(View.VISIBLE);
			tabsInnerBoxView.setVisibility(View.VISIBLE);
	
			// 填充Tag导航
			fillTagsNav();
			
			// A pending reload flag sends the user to TabMainActivity. readInitialResults clears
			// the flag.
			if (AppConst.userState.getShouldReloadRecommends() == 1) {
				reloadPage();
			}
		}
	}
	

	private void fillTagsNav() {
		JSONArray tagsArr = AppConst.userState.getTagsSet();
		
		// Keeps the first child, the recommend tab, and rebuilds the rest from the current tags.
		// Tabs therefore never pile up across resumes.
		View recommendTabView = tabsInnerBoxView.getChildAt(0);
		tabsInnerBoxView.removeAllViews();
		tabsInnerBoxView.addView(recommendTabView);
		
		String tagTitle = null;
		if (tagsArr != null && tagsArr.length() > 0) {
			TextView tabItem;
			
			for (int i = 0; i < tagsArr.length(); i++) {
				try {
					
					JSONObject tagObj = (JSONObject) tagsArr.get(i);
					
					// The title doubles as the tab's tag, which becomes tabType and the tag
					// parameter of the search request.
					tagTitle = Utils.toStringValue(tagObj.getString("title"), null);
					
					tabItem = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab_item, null);
					
					tabItem.setText(tagTitle);
					tabItem.setTag(tagTitle);
					tabItem.setOnClickListener(activityListener);
					
					tabsInnerBoxView.addView(tabItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * 更新关注状态
	 * 
	 */
	private void updateFollowData(Bundle bundle) {
		// Updates every listed item posted by the followed user, not only the one clicked. An item
		// without adder_id throws and aborts the whole update.
		try {
			String userId = bundle.getString("user_id"); // 关注了谁
			String followed = bundle.getString("followed"); // 是否已关注
			
			JSONArray newArr = new JSONArray();
			JSONObject itemObj;
			
			JSONArray oldArr = adapter.getItemArr();
			for (int i = 0; i < oldArr.length(); i++) {
				itemObj = oldArr.getJSONObject(i);
				
				if (itemObj.getString("adder_id").equals(userId)) {
					itemObj.put("followed", "" + followed);
				}

				newArr.put(itemObj);
			}
			adapter.setItemArr(newArr); // 更新数据项集合
			adapter.notifyDataSetChanged(); // 刷新ListView

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateFavData(Bundle bundle) {
		try {
			// Only the item whose id matches is changed. Its count is stored as a string, matching
			// how the other fields are written.
			int favCount = Utils.toIntValue(bundle.getString("fav_count"));
			String itemId = bundle.getString("item_id"); // 收藏哪件作品
			String faved = bundle.getString("faved"); // 是否已收藏

			JSONArray newArr = new JSONArray();
			JSONObject itemObj;
			
			JSONArray oldArr = adapter.getItemArr();
			for (int i = 0; i < oldArr.length(); i++) {
				itemObj = oldArr.getJSONObject(i);
				
				if (itemObj.getString("id").equals(itemId)) {
					itemObj.put("favers_count", "" + favCount);
					itemObj.put("faved", faved);
				}

				newArr.put(itemObj);
			}
			adapter.setItemArr(newArr); // 更新数据项集合
			adapter.notifyDataSetChanged(); // 刷新ListView
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private void updateLikeData(Bundle bundle) {
		try {
			// Same pattern as updateFavData, but it writes likers_count and liked.
			int likeCount = Utils.toIntValue(bundle.getString("like_count"));
			String itemId = bundle.getString("item_id"); // 喜欢哪件作品
			String liked = bundle.getString("liked"); // 是否已喜欢

			JSONArray newArr = new JSONArray();
			JSONObject itemObj;

			JSONArray oldArr = adapter.getItemArr();
			for (int i = 0; i < oldArr.length(); i++) {
				itemObj = oldArr.getJSONObject(i);

				if (itemObj.getString("id").equals(itemId)) {
					itemObj.put("likers_count", "" + likeCount);
					itemObj.put("liked", "" + liked);
				}

				newArr.put(itemObj);
			}
			adapter.setItemArr(newArr); // 更新数据项集合
			adapter.notifyDataSetChanged(); // 刷新ListView
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
