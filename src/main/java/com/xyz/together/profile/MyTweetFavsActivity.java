/*
 * Shows the signed-in user's favorited tweets as a two-column list loaded from the profile
 * favorites web service. onCreate sends anonymous users to login and shows the guide box.
 * Otherwise it wires views and handlers, and PullThread fetches from offset start for respHandler
 * to render. More data arrives either by the prev/next buttons (pageRequest, then pagerHandler
 * replaces the adapter) or by scrolling to the footer (loadMore, then moreResultsHandler appends).
 * Worker threads only fill Messages, and the handlers change views and the shared fields start,
 * resultCount, loading, hasMore and dataAdapter.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonColsTweetListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MyTweetFavsActivity extends ListActivityBase 
	implements AbsListView.OnScrollListener {

	/**
	 * Alias for the activity, so anonymous listeners, handlers and threads can pass it where a
	 * bare this would be the inner object.
	 */
	private final Context context = this;
	
	/**
	 * Each handler receives the Message built by one kind of worker thread: the first page, a
	 * favorite toggle, button paging, or a scroll-triggered append.
	 */
	private Handler respHandler;
	private Handler delItemHandler;
	private Handler pagerHandler;
	private Handler moreResultsHandler;
	
	private RelativeLayout pageBodyView;
	private LinearLayout resultsPagerBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout guideBoxView;
	private LinearLayout loadFailedBoxView;
	private CommonDialog delComfirmDialogView;
	private JsonColsTweetListAdapter dataAdapter;
	private LinearLayout resultListBoxView;
	
	private View loadMoreView;
	/**
	 * Set by onScroll and read by onScrollStateChanged to detect the footer, and by
	 * moreResultsHandler to restore the scroll position.
	 */
	private int visibleLastIndex = 0;   //最后的可视项索引
	private int visibleItemCount;   // 当前窗口可见项总数

	private ImageView backBtnView;
	private Button exploreBtnView;
	private Button prevBtnView;
	private Button nextBtnView;
	private ImageView refreshBtnView;
	private TextView loadFailedTextView;
	
	/**
	 * Offset of the page shown. The prev/next buttons move it, and loadMore computes its own
	 * offset from it.
	 */
	private int start = 0;
	/**
	 * Used only for pager thresholds, button labels and button steps. The request itself carries
	 * only the offset "s".
	 */
	int pageSize = LesConst.TOP_500;
	/**
	 * Assigned only in respHandler from the first response, so button paging keeps using the first
	 * load's count.
	 */
	private int resultCount = 0;
	/**
	 * Static, so the width is measured once and reused by later instances of this activity.
	 */
	private static int windowWidth = 0;
	/**
	 * Cleared by listMoreItems after a short batch, and never set back to true within this
	 * instance.
	 */
	private boolean hasMore = true;
	/**
	 * Stops a second scroll-triggered load from starting while one is in flight.
	 */
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_tweet_favs);
		
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		guideBoxView = (LinearLayout) this.findViewById(R.id.guideBox);
		
		exploreBtnView = (Button) this.findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		

		// Returning here skips the handler setup and PullThread, so an anonymous user gets no
		// fetch and only sees the guide box.
		if (!AppConst.userState.isLoggedIn()) {
			Bundle bundle = new Bundle();
			bundle.putString("tip", getString(R.string.not_login_tip));
			Intent intent = new Intent(this.context, LoginActivity.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
			
			dataLoadingBoxView.setVisibility(View.GONE);
			guideBoxView.setVisibility(View.VISIBLE);
			return;
		}
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		pageBodyView = (RelativeLayout) this.findViewById(R.id.pageBody);
		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
		
		listViewView = this.getListView();
		LayoutInflater inflater = getLayoutInflater();
		loadMoreView =inflater.inflate(R.layout.load_more, null);
		
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
	
		// The footer is added before listResults sets any adapter, which older ListView versions
		// require. It becomes the extra row that onScrollStateChanged counts as lastIndex.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		resultsPagerBoxView = (LinearLayout) this.findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) this.findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) this.findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		
		// Success is msg.what == LesConst.YES. Failures are checked in order: the login flag
		// first, then the 404 text, then the 500 text, then a generic connection message. Any
		// exception shows DATA_UNLOADED in the failure box.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);//加载图片不显示
					
					int result = msg.what;
					Bundle bundle = msg.getData();					
					if (result == LesConst.YES) {
						resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
						String jsonStr = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(jsonStr)) {
							guideBoxView.setVisibility(View.VISIBLE);
						} else {
							listResults(jsonStr);
						}
						// Runs even when the list string is empty, so the pager layout always
						// reflects resultCount.
						parseResultsPager(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle0 = new Bundle();
							bundle0.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle0);
							startActivity(intent);
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								loadFailedTextView.setText(error404);
								loadFailedBoxView.setVisibility(View.VISIBLE);
							} else {
								String error500 = bundle.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(error500)) {
									loadFailedTextView.setText(error500);
									loadFailedBoxView.setVisibility(View.VISIBLE);
								} else {
									loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
									loadFailedBoxView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// The footer and the loading flag are reset before the result is checked, so a failed
		// append can be retried by scrolling to the end again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE); //加载完成后 隐藏"加载更多"
					loading = false;
					
					int result = msg.what;
					Bundle bundle = msg.getData();
					if (result == LesConst.YES) {
						String jsonStr = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(jsonStr)) {
							listMoreItems(jsonStr);
							dataAdapter.notifyDataSetChanged();
							// visibleLastIndex - visibleItemCount + 2 equals firstVisibleItem + 1.
							// With first row 4 and 8 rows visible, visibleLastIndex is 11 and the
							// selection becomes row 5, just below the old top.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); //设置选中项							
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Mirrors respHandler for button paging, but it leaves resultCount and the pager layout
		// alone. An empty page shows a fixed message in the failure box instead of the guide.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);//加载图片不显示
					
					int result = msg.what;
					Bundle bundle = msg.getData();					
					if (result == LesConst.YES) {
			    		String jsonStr = msg.getData().getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(jsonStr)) {
							loadFailedTextView.setText("哎哟，啥也没有呢~");
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							listResults(jsonStr);	
						}
					} else {
						String check = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(check)) {
							Bundle bundle0 = new Bundle();
							bundle0.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle0);
							startActivity(intent);
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								loadFailedTextView.setText(error404);
								loadFailedBoxView.setVisibility(View.VISIBLE);
							} else {
								String error500 = bundle.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(error500)) {
									loadFailedTextView.setText(error500);
									loadFailedBoxView.setVisibility(View.VISIBLE);
								} else {
									loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
									loadFailedBoxView.setVisibility(View.VISIBLE);
								}
							}
						}						
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Started only after respHandler, moreResultsHandler and pagerHandler are assigned,
		// because the thread's reply goes to respHandler.
		new PullThread().start();
		
		// Reports only failures. On success the icon keeps the state the click handler already
		// gave it.
		delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;				
					if (result != LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}

    /**
     * Loads the first page from offset start and delivers the result to respHandler; the looper
     * is quit first, so Looper.loop returns and the thread ends.
     */
    class PullThread extends Thread{
    	public void run(){
    		Looper.prepare();
    		Message msg = new Message();    		
    		pullData(msg, start);
    		
    		respHandler.sendMessage(msg);
    		Looper.myLooper().quit();
    		Looper.loop();
    	}
    }
    
	/**
	 * Sends the offset as parameter "s" and lets MsgWrapper copy the reply into msg. If the
	 * request throws, the trace is printed and msg keeps its default fields for the handler to
	 * read.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();		
			params.put("s", "" + start);
			
			RequestWS wsReq = new RequestWS();
			String wsResp = wsReq.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/tweets/myfavorites");			
			
			MsgWrapper.wrap(wsResp, msg);			
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Splits on resultCount against pageSize into three bands. Above one page but under two, only
	 * one button shows. At two pages or more, both buttons can show. Otherwise the pager is
	 * hidden.
	 */
	private void parseResultsPager(Bundle bundle) {
		
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		// For example, with a page size of 10 and 15 results on the first page, only a full-width
		// next button labelled with the remaining 5 appears.
		if (pageSize < resultCount && resultCount < 2 * pageSize	) { // 当结果数量超过一页显示，少于两页显示时
			
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			if (start == 0) {  // 第一页时，只显示下一页按钮
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				
				nextBtnView.setWidth(windowWidth);
			} else { // 最后一页时，只显示上一页按钮 
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= 2 * pageSize) { // 当结果数量大于或等于两页时
			
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			boolean prevPageBtnVisible = false;
			boolean nextPageBtnVisible = false;

			if (start == 0) {  // 第一页时 
				prevBtnView.setVisibility(View.GONE);
			} else {
				prevPageBtnVisible = true;

				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			if (start >= resultCount) { // 最后一页时
				nextBtnView.setVisibility(View.GONE);
			} else {
				nextPageBtnVisible = true;
				
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			if (prevPageBtnVisible && nextPageBtnVisible) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else {
				if (prevPageBtnVisible) {
					prevBtnView.setWidth(windowWidth);
				} else if (nextPageBtnVisible) {
					nextBtnView.setWidth(windowWidth);
				}
			}

		} else { // 结果数量少于或等于一页时
			
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a new adapter on every call, so button paging replaces the list rather than
	 * appending. An empty array shows the no-data text with the warning icon. If parsing throws,
	 * the empty catch leaves dataAdapter as it was.
	 */
	private void listResults(String jsonStr) {
		pageBodyView.setVisibility(View.VISIBLE);
		try {
    		JSONArray resultListJson = new JSONArray(jsonStr);
    		
    		if (resultListJson.length() == 0) {
    			loadFailedTextView.setText(getResources().getString(R.string.noData));
    			loadFailedBoxView.setVisibility(View.VISIBLE);
    			refreshBtnView.setImageResource(R.drawable.icon_warn);
    		} else {
    			loadFailedBoxView.setVisibility(View.GONE);
    			refreshBtnView.setImageResource(R.drawable.refresh1);
    		}
		    dataAdapter = new JsonColsTweetListAdapter(context, R.layout.list_item_2cols_box, resultListJson, this.activityListener);
		} catch (Exception e) {
		}
		
		dataAdapter.notifyDataSetChanged();
		setListAdapter(dataAdapter);	
		// Hides the footer once this page's offset plus the loaded item count reaches resultCount.
		// For example, with start 0, 15 items and a resultCount of 15, the footer is hidden.
		if (start + dataAdapter.getItemArr().length() >= resultCount) {
			loadMoreView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Because the next button caps start at resultCount, start equal to resultCount still passes
	 * this check and requests. The old rows are cleared and the loading box shown before the
	 * fetch.
	 */
	public void pageRequest() {
		if (start > resultCount) {
			return;
		}
		dataLoadingBoxView.setVisibility(View.VISIBLE);
		dataAdapter.removeAllViews();
		new Thread() {
			public void run() {
				Looper.prepare();
				Message msg = new Message();
				pullData(msg, start);

				pagerHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * The dialog is created on the first call and reused. Both listeners are bound again on every
	 * call, so confirming acts on the latest proId.
	 */
	private void popupComfirmDialog(final String proId) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}

		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				delComfirmDialogView.cancel();
			}
		});
		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				delComfirmDialogView.cancel();
				delItem(proId);
			}
		});
		delComfirmDialogView.show();
	}
	
	/**
	 * Posts item_id to the tweets addfavorite endpoint on a new thread and passes the wrapped
	 * reply to delItemHandler. The click handler calls it for both the on and off icon states.
	 */
	public void delItem(final String itemId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", "" + itemId);					
					RequestWS wsReq = new RequestWS();
					String wsResp = wsReq.request(context, params, LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite");
					Message msg = new Message();
					MsgWrapper.wrap(wsResp, msg);
					delItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, with first row 4 and 8 rows visible, visibleLastIndex is 11.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
 
	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		// Before the first page arrives, or after it failed or was empty, there is no adapter and
		// nothing to page.
		if (dataAdapter == null) {
			return;
		}
		int itemsLastIndex = dataAdapter.getCount()-1;  // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		// Loads only when scrolling has stopped and the last visible row is the footer.
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			if (!loading) {
				// The offset is the page's start plus twice the row index because each adapter row
				// holds two items (two-column layout), so 10 loaded rows resume the query 20 items
				// past the page's start; lastIndex counts the footer row, so it equals the loaded
				// row count.
				int start = this.start + (lastIndex)*2;
				loadMore(start);
				loading = true;
			}
		}
	}
	
	/**
	 * Stops when the offset reaches resultCount or a short batch has cleared hasMore. Otherwise it
	 * shows the footer and fetches on a plain thread that does not prepare a Looper.
	 */
	public void loadMore(final int start){	
		if (start >= resultCount || !hasMore) {
			loading = false;
			return;
		} else {
			loadMoreView.setVisibility(View.VISIBLE); //显示"加载更多"
			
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
	 * Copies the current items into a new array and appends the new batch after them, then hands
	 * the array to the adapter. The caller refreshes the view. A parse failure is swallowed and
	 * leaves the list unchanged.
	 */
	private void listMoreItems(String jsonStr) {
		try {
    		JSONArray moreItemArr = new JSONArray(jsonStr);
    		
    		JSONArray resultList = dataAdapter.getItemArr();
    		int itemCount = resultList == null ? 0 : resultList.length();
    		
			JSONArray appendedList = new JSONArray();
			for (int i = 0; i < itemCount; i++) {
				appendedList.put(resultList.get(i));
			}
			
			for (int i = 0; i < moreItemArr.length(); i++) {
				appendedList.put(moreItemArr.get(i));
			}
			dataAdapter.setItemArr(appendedList);
			
			// A batch with fewer than LesConst.TOP_20 items is treated as the last one.
			if (moreItemArr.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
		
	}

	//按钮、超链接点击监听处理
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Dispatches on the clicked view's id. The listener is a field initializer, so it
			// already exists when onCreate registers it.
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.exploreBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab0");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.prevBtn == v.getId()) {
				// Steps back one page, floored at 0. For example, with start 10 and a page size of
				// 10, start becomes 0 and the prev button hides.
				start = Math.max(start - pageSize, 0);
				
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// Steps forward, capped at resultCount. For example, with start 0, a page size of
				// 10 and 15 results, start becomes 10. Since 10 + 10 >= 15 the next button hides,
				// and since 10 >= 10 the prev button shows.
				start = Math.min(start + pageSize, resultCount);
				
				if (start + pageSize >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.posterPhoto == v.getId() 
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()	
					
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				// The photo and name views carry the user id in their tag.
				String userId = v.getTag().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
			} else if (R.id.favsIcon == v.getId()
					|| R.id.favsIcon0 == v.getId()
					|| R.id.favsIcon1 == v.getId()) {
				
				if (AppConst.userState.isLoggedIn()) {
					
					// The tag is "on" or "off" followed by the item id. Both prefixes are stripped
					// to get the id, then the prefix and the icon are flipped before the request.
					String itemId = v.getTag().toString().replace("on", "").replace("off", "");
					
					if (v.getTag().toString().startsWith("on")) {
						((ImageView)v).setImageResource(R.drawable.ilike_off);
						((ImageView)v).setTag("off" + itemId);
					} else {
						((ImageView)v).setImageResource(R.drawable.ilike_on);
						((ImageView)v).setTag("on" + itemId);
					}
					delItem(itemId);
				} else {
					// Signed-out users get the login window, and the icon stays unchanged.
					popupLoginWindow(null);
				}
			} else if (R.id.colItem0 == v.getId() 
					|| R.id.colItem1 == v.getId()) {
	    		try { 
	    			// Column items carry the tweet id as a String tag. Any exception here, such as
	    			// a tag of another type, is swallowed.
	    			String itemId = (String) v.getTag();
	        	    Bundle bundle = new Bundle();
	        	    bundle.putString("item_id", itemId);
	        		Intent intent = new Intent(context, TweetActivity.class);
	        		intent.putExtras(bundle);
	        	    context.startActivity(intent);
	      		} catch (Exception e) {
	      		}
			} else if (R.id.refreshBtn == v.getId()) {
				// Starts a new instance of this activity, which fetches again from offset 0.
				Intent intent = new Intent(context, MyTweetFavsActivity.class);
				startActivity(intent);
			}	
		}
	};
	
}
