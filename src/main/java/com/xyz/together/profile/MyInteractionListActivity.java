/*
 * Shows the signed-in user's interaction list, fetched page by page from the
 * "/profile/myinteractions" web service. A worker thread calls pullData, which wraps the response
 * into a Message, and the Message is handed to respHandler for the first page or to
 * moreResultsHandler for later pages. On the UI thread those handlers build the adapter
 * (readInitialResults) or append rows (readMoreResults). Scrolling until the footer row is visible
 * and the list is idle calls loadMore, using the current row count as the offset. The itemCount,
 * hasMore and loading fields decide whether another request goes out. Row clicks open an order,
 * circle or item screen depending on the row's JSON.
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
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.profile.order.match.MyMatchOrderInteractionsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyInteractionListActivity extends ListActivityBase implements OnScrollListener {
	private final Context context = this;
	private LinearLayout resultListBoxView;
	private TextView noticeBarView;
	private LinearLayout noResultBoxView;
	private JsonInteractionListAdapter adapter;

	private TextView noResultHeaderView;
	private TextView noResultTipView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private ImageView backBtnView;
	private ImageView refreshBtnView;

	private LinearLayout noLoginGuideBoxView;

	private Button exploreView;
	private Button loginView;
	
	private ListView listViewView;
	private View loadMoreView;

	/**
	 * Total reported by the server in RESULT_COUNT; loadMore stops asking once the offset reaches
	 * it.
	 */
	private int itemCount = 0;
	private boolean loading = false;  
	private boolean hasMore = true;
	/**
	 * Position of the last visible list row, footer included, kept current by onScroll and
	 * compared with the footer position in onScrollStateChanged.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private Handler respHandler;
	private Handler moreResultsHandler;
	/**
	 * Photo JSON array passed to the adapter; set from the first page and grown in place by
	 * readMoreResults.
	 */
	private JSONArray photosSet = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_interaction_list);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		noticeBarView = (TextView) findViewById(R.id.noticeBar);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = this.getListView();
		// The footer carries the spinning loading image and is added before any adapter is set, so
		// its position is one past the last data row.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImgView = loadMoreView.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(operatingAnim);

		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		noResultBoxView = (LinearLayout) findViewById(R.id.noResultBox);

		noResultHeaderView = (TextView) findViewById(R.id.noResultHeader);
		noResultHeaderView.setText(getResources()
				.getString(R.string.no_interaction_list_history));

		noResultTipView = (TextView) findViewById(R.id.noResultTip);
		noResultTipView.setText(getResources().getString(
				R.string.your_interaction_list_history_tip));

		exploreView = (Button) findViewById(R.id.explore);
		exploreView.setOnClickListener(activityListener);

		noLoginGuideBoxView = (LinearLayout) findViewById(R.id.noLoginGuideBox);

		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);

		// Handles the first page. A non-YES status with a non-empty LOGGED_IN value opens the
		// login popup; otherwise a non-empty ERROR_500 text is toasted; otherwise the
		// connection-unavailable box is shown. Any exception while rendering shows the
		// data_unloaded box instead.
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

		// The footer is hidden and loading is cleared before the status is checked, so a failed
		// page still lets a later scroll send a new request. Errors are toasted because the list
		// already on screen stays in place.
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

		// Only a logged-in user triggers a fetch; otherwise the login guide box stays visible and
		// no adapter is ever set.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
			noLoginGuideBoxView.setVisibility(View.GONE);
		} else {
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on a worker thread. "s" is the zero-based offset of the first row wanted. MsgWrapper
	 * fills the message's status and data. If the request throws, the message is still sent by the
	 * caller, as it stands.
	 */
	private void pullData(Message msg, int startIndex) {
		try {
			RequestWS reqws = new RequestWS();
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", startIndex + "");
			String response = reqws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myinteractions");
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: RESULT_COUNT "35" with a first page of 20 rows keeps the footer visible for
	 * loadMore. A count of "20" with 20 rows makes the check below hide it.
	 */
	private void readInitialResults(Bundle bundle) {
		
		resultListBoxView.setVisibility(View.VISIBLE);
		if (this.adapter != null) {  // for subsequent reload/refresh
			this.adapter.removeAllViews();
			this.adapter.notifyDataSetChanged();;
		}

		this.itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		String photosSetStr = bundle.getString("photos");
		if (!Utils.isNullOrEmpty(photosSetStr)) {
			try {
				this.photosSet = new JSONArray(photosSetStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String resultListStr = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultListStr)) {

			initAdapter(resultListStr);
			this.setListAdapter(this.adapter);
			this.adapter.notifyDataSetChanged();

		} else {
			this.noResultBoxView.setVisibility(View.VISIBLE);
			this.noticeBarView.setVisibility(View.GONE);
		}
		// The adapter is null when the result list string was empty, and then there is nothing to
		// page.
		if (adapter == null || adapter.getCount() >= itemCount) {
			loadMoreView.setVisibility(View.GONE);
		}

	}

	/**
	 * An empty JSON array still builds an adapter, so the list exists, but the no-result box is
	 * shown. A parse error leaves the previous adapter in place and only shows a toast.
	 */
	private void initAdapter(String orderListStr) {

		try {
			JSONArray itemList = new JSONArray(orderListStr);
			if (itemList.length() == 0) {
				this.noResultBoxView.setVisibility(View.VISIBLE);
				this.noticeBarView.setVisibility(View.GONE);
			}

			this.adapter = new JsonInteractionListAdapter(context, itemList,
					photosSet, activityListener, AppConst.LIST);
			// On a first load both values are 0, so the list starts at row 0. With
			// visibleLastIndex 24 and visibleItemCount 8 it selects row 16.
			listViewView.setSelection(visibleLastIndex - visibleItemCount);

		} catch (Exception e) {
			Toast.makeText(context,
					getString(R.string.data_unloaded),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Photos for the new page are appended to the same array the adapter was given, before the new
	 * rows are appended.
	 */
	private void readMoreResults(Bundle bundle) {
		String resultListStr = bundle.getString(AppConst.RESULT_LIST);
		
		String photosSetStr = bundle.getString("photos");
		if (!Utils.isNullOrEmpty(photosSetStr)) {
			try {
				JSONArray moreItemPhotoSet = new JSONArray(photosSetStr);
				if (moreItemPhotoSet.length() > 0) {
					for (int i = 0; i < moreItemPhotoSet.length(); i++) {
						this.photosSet.put(moreItemPhotoSet.getJSONObject(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (!Utils.isNullOrEmpty(resultListStr)) {
			listMoreItems(resultListStr);
			adapter.notifyDataSetChanged();
			// Example: footer at 20 visible with 8 rows on screen gives 20 - 8 + 2 = 14, keeping
			// the view near where the user stopped.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); 
		}

	}

	private void listMoreItems(String loadMoreStr) {
		try {
			JSONArray itemList = new JSONArray(loadMoreStr);
			adapter.appendViews(itemList);
			adapter.notifyDataSetChanged();

			// pageSize comes from ListActivityBase. With a page size of 20, a reply of 7 rows
			// marks the end of the list.
			if (itemList.length() < pageSize) {
				this.hasMore = false;
			}

		} catch (Exception e) {
			Toast.makeText(context,
					getString(R.string.data_unloaded),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible row 12 with 9 rows visible gives 20.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits right after the data rows, so its position equals the adapter's row
		// count. With 20 rows the footer is 20, and loadMore(20) asks for offset 20.
		int lastIndex = adapter.getCount() - 1 + 1;

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * A request goes out only while the offset is below the server total and the last page was
	 * full. Its reply is processed by moreResultsHandler.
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
	 * Shared by the title-bar buttons and by every row, since it is passed into the adapter.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Back button of title bar
			if (R.id.backBtn == v.getId()) {
				back();
				
			} else if (R.id.explore == v.getId()) {
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
				
			} else if (R.id.login == v.getId()) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			
			} else if (R.id.interactionItem == v.getId()) {
				try {
					// The row's tag holds its id and JSON. The order of checks matters: a
					// "matchorder" type wins even when circle_id is set, a nonzero circle_id comes
					// next, and everything else opens the item detail.
					InteractionListHolder viewHolder = (InteractionListHolder)v.getTag(); 
					String itemId = viewHolder.itemId;
					
					JSONObject itemJson = viewHolder.item;
					
					long circleId = Utils.toLongValue(itemJson.get("circle_id"));
					String queryItemType = itemJson.getString("query_item_type");
					String queryItemId = itemJson.getString("query_item_id");
									
					if ( "matchorder".equalsIgnoreCase(queryItemType) ) {
						Bundle bundle = new Bundle();
						bundle.putString("order_id", "" + queryItemId);
						Intent intent = new Intent(context, MyMatchOrderInteractionsActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else if (circleId != 0) {
						Bundle bundle = new Bundle();
						bundle.putString("circle_id", "" + circleId);
						Intent intent = new Intent(context, CircleActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}	else {
						Bundle bundle = new Bundle();
						bundle.putString("item_id", itemId);
						Intent intent = new Intent (context, MyInteractionItemActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			} else if (R.id.refreshBtn == v.getId()) {
				reloadCurrentPage();
			}

		}
	};
	
	/**
	 * Refresh starts a new instance of this activity instead of fetching again in place.
	 */
	private void reloadCurrentPage() {
		Intent intent = new Intent(context, MyInteractionListActivity.class);
		startActivity(intent);
		
	}
	
	/**
	 * Always fetches offset 0 and posts the result to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg); // hand over the message to handler
		}
	}
	
	/**
	 * Fetches again on each resume while logged in. readInitialResults clears the old rows first,
	 * so the list is rebuilt rather than duplicated.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (AppConst.userState.isLoggedIn()) {
			noLoginGuideBoxView.setVisibility(View.GONE);
			new PullThread().start();
			
		} else {
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			
		}
	}
}
