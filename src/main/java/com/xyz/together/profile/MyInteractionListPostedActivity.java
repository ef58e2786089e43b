/*
 * Shows the interactions the user posted, paged from "/profile/myinteractionsposted" with the same
 * worker thread, handler and footer flow as the plain interaction list. Here the banner is hidden,
 * the adapter gets no photo set, and the first page is fetched only from onCreate. Scrolling to
 * the footer while idle requests the next page by offset, gated by itemCount, hasMore and loading.
 * A row click always opens the item detail screen using the row's JSON "id". Refresh opens
 * TabInteractionsActivity.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonInteractionListAdapter;
import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyInteractionListPostedActivity extends ListActivityBase implements OnScrollListener {
	private final Context context = this;
	private LinearLayout resultListBoxView;
	private LinearLayout noResultBoxView;
	private JsonInteractionListAdapter adapter;

	private TextView noResultHeaderView;
	private TextView noResultTipView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private ImageView refreshBtnView;

	private LinearLayout noLoginGuideBoxView;
	
	private Button exploreView;
	private Button loginView;
	
	private ListView listViewView;
	private View loadMoreView;
	private RelativeLayout bannerBoxView;

	/**
	 * Server total from RESULT_COUNT; no further page is requested once the offset reaches it.
	 */
	private int itemCount = 0;
	private boolean loading = false;  
	private boolean hasMore = true;
	/**
	 * Last visible position including the footer, written by onScroll and read by
	 * onScrollStateChanged.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private Handler respHandler;
	private Handler moreResultsHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_interaction_list);

		// The banner in the shared layout is hidden for this screen.
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		bannerBoxView.setVisibility(View.GONE);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = this.getListView();
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImgView = loadMoreView.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(operatingAnim);
		
		// Added before an adapter exists, so the footer position equals the number of data rows.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		noResultBoxView = (LinearLayout) findViewById(R.id.noResultBox);

		noResultHeaderView = (TextView) findViewById(R.id.noResultHeader);
		noResultHeaderView.setText(getResources()
				.getString(R.string.no_interaction_post_history));

		noResultTipView = (TextView) findViewById(R.id.noResultTip);
		noResultTipView.setText(getResources().getString(
				R.string.your_interaction_post_history_tip));

		exploreView = (Button) findViewById(R.id.explore);
		exploreView.setOnClickListener(activityListener);

		noLoginGuideBoxView = (LinearLayout) findViewById(R.id.noLoginGuideBox);

		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);

		// First-page handler. YES renders the rows. Otherwise the order is: a LOGGED_IN value
		// opens the login popup, an ERROR_500 text is toasted, and the connection-unavailable box
		// is the fallback. An exception shows the data_unloaded box.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int statusCode = msg.what;
					Bundle bundle = msg.getData();

					if (statusCode == LesConst.YES) {
						readInitialResults(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String errorMessage = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(errorMessage)) {
								Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							} else {
								loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
								loadFailedBoxView.setVisibility(View.VISIBLE);
							}
						}
					} 
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}

		};

		// Clears the footer and the loading flag before looking at the status, so an error page
		// does not block the next scroll from requesting again.
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int statusCode = msg.what;
					Bundle bundle = msg.getData();
					if (statusCode == LesConst.YES) {
						readMoreResults(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String errorMessage = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(errorMessage)) {
								Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), 
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}

		};

		// The guide box is only shown here; without an onResume, logging in elsewhere does not
		// refresh this screen.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
		} else {
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Worker-thread fetch; "s" is the start offset. The response is copied into msg by MsgWrapper,
	 * and exceptions are only printed.
	 */
	private void pullData(Message msg, int startIndex) {
		try {
			RequestWS reqws = new RequestWS();
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", startIndex + "");
			String response = reqws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myinteractionsposted");
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not clear an earlier adapter, because the first page is pulled just once per instance.
	 */
	private void readInitialResults(Bundle bundle) {

		resultListBoxView.setVisibility(View.VISIBLE);

		this.itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));

		String resultListStr = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultListStr)) {

			initAdapter(resultListStr);
			this.setListAdapter(this.adapter);
			this.adapter.notifyDataSetChanged();

		} else {
			this.noResultBoxView.setVisibility(View.VISIBLE);
		}
		// Example: RESULT_COUNT 12 with 12 rows hides the footer; with 30 it stays visible for
		// paging.
		if (adapter == null || adapter.getCount() >= itemCount) {
			loadMoreView.setVisibility(View.GONE);
		}

	}

	/**
	 * A parse failure here leaves the adapter null. The notify call in readInitialResults then
	 * throws, and respHandler's catch shows the data_unloaded box.
	 */
	private void initAdapter(String orderListStr) {

		try {
			JSONArray itemList = new JSONArray(orderListStr);
			if (itemList.length() == 0) {
				this.noResultBoxView.setVisibility(View.VISIBLE);
			}

			this.adapter = new JsonInteractionListAdapter(context, itemList, 
					null, 
					activityListener, AppConst.LIST);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readMoreResults(Bundle bundle) {
		String resultListStr = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultListStr)) {
			listMoreItems(resultListStr);
			adapter.notifyDataSetChanged();
			// Example: footer at 20 visible with 8 rows on screen selects row 14.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
		}

	}

	private void listMoreItems(String loadMoreStr) {
		try {
			JSONArray itemList = new JSONArray(loadMoreStr);
			adapter.appendViews(itemList);
			adapter.notifyDataSetChanged();

			// A page shorter than pageSize from ListActivityBase ends paging. A parse error leaves
			// hasMore unchanged and shows nothing.
			if (itemList.length() < pageSize) {
				this.hasMore = false;
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Data rows are counted from 0, so the footer's position equals the adapter's count. With
		// 15 rows, a visible footer at 15 starts loadMore(15).
		int lastIndex = adapter.getCount() - 1 + 1;

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * Requests the next page only while the offset is below itemCount and the previous page was
	 * full.
	 */
	public void loadMore(final int startIndex) {
		if (startIndex < this.itemCount && this.hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);

			Thread loadMoreThread = new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, startIndex);
					moreResultsHandler.sendMessage(msg); // hand over the
															// message to
															// handler
				}
			};

			loadMoreThread.start();
		} else {
			this.loading = false;
		}
	}

	/**
	 * Attached to the buttons and passed into the adapter, so row clicks arrive here too.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Back button of title bar
			if (R.id.backBtnBox == v.getId()) {
				back();

			} else if (R.id.explore == v.getId()) {
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);

			} else if (R.id.login == v.getId()) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			
			} else if (R.id.refreshBtn == v.getId()) {
				reloadCurrentPage();
				
			} else if (R.id.interactionItem == v.getId()) {
				try {
					// Row tags here are holders of the item's JSONObject, whose "id" opens the
					// detail page.
					String itemId = ((InteractionListHolder) v.getTag()).item.getString("id");

					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);

					Intent intent = new Intent (context, MyInteractionItemActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		}
	};
	
	/**
	 * Refresh leaves this list and opens the interactions tab activity.
	 */
	private void reloadCurrentPage() {
		Intent intent = new Intent(context, TabInteractionsActivity.class);
		startActivity(intent);
		
	}

	/**
	 * Fetches from offset 0 and posts the result to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg); // hand over the message to handler
		}
	}
}
