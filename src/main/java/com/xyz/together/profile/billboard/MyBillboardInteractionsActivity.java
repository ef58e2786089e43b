/*
 * Shows a paged list of interactions for the item whose id arrives in the "item_id" extra,
 * fetching each page on a background thread. onCreate starts PullThread, which requests offset 0
 * and posts the wrapped reply to respHandler; that handler cancels the loading dialog and passes
 * successful data to readInitialResults, which builds the adapter. Scroll callbacks then record
 * the lowest visible row, and when the list settles with the footer in view, loadMore fetches the
 * next page on another thread for moreRespHandler, which appends it through readMoreResults. The
 * loading, hasMore and itemCount fields decide whether another page request is started.
 */
package com.xyz.together.profile.billboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.webservice.endpoint.profile.interaction.MyBillboardInteractionsWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBillboardInteractionsActivity extends ListActivityBase implements OnScrollListener {

	private final Context context = this;

	public Dialog loadingDialog;

	private RelativeLayout bannerBoxView;

	private RelativeLayout backBtnBoxView;
	private ImageView refreshBtnView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private LinearLayout resultListBoxView;

	private LinearLayout replyBoxView;

	private ListView listViewView;

	/**
	 * Id taken from the "item_id" extra; it is sent with every page request and carried into the
	 * restarted screen by reloadCurrentPage.
	 */
	private String itemId;

	private JsonInteractionListAdapter adapter;// ListAdappter

	/**
	 * Total reported by the first reply's RESULT_COUNT; loadMore refuses any start offset at or
	 * beyond it.
	 */
	private int itemCount = 0;

	/**
	 * Footer row holding a spinning image; its list position is what onScrollStateChanged waits
	 * for before paging.
	 */
	private View loadMoreView;

	/**
	 * Set by onScrollStateChanged right after loadMore and cleared by moreRespHandler, so a second
	 * scroll stop cannot start an overlapping request.
	 */
	private boolean loading = false;// 点击加载更多时值为true
	/**
	 * Turned false by listMoreItems when a page comes back shorter than pageSize.
	 */
	private boolean hasMore = true;// 如果是true 表示有数据可以依次加载

	private int visibleLastIndex = 0; // 最后屏幕最后显示的item序号

	private int visibleItemCount; // 当前屏幕显示的条数

	/**
	 * The first handler serves the first page and reports failures in the failure box; the second
	 * serves later pages and reports failures as toasts.
	 */
	private Handler respHandler;
	private Handler moreRespHandler;

	/**
	 * One listener serves the banner buttons and, through the adapter, each interaction row,
	 * branching on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.explore == v.getId()) {
				Intent i = new Intent(MyBillboardInteractionsActivity.this, TabMainActivity.class);
				startActivity(i);
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadCurrentPage();
			} else if (R.id.interactionItem == v.getId()) {
				try {
					// The adapter tags each interaction row with its holder, which keeps the
					// row's JSONObject. A missing "id" is caught below, and the tap is then ignored.
					JSONObject itemObj = ((InteractionListHolder) v.getTag()).item;
					String itemId = itemObj.getString("id");

					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					Intent i = new Intent(context, MyInteractionItemActivity.class);
					i.putExtras(bundle);
					context.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_item);

		// handle parameters
		Intent i = this.getIntent();
		if (i != null) {
			itemId = Utils.toStringValue(i.getStringExtra("item_id"));
		}

		bannerBoxView = (RelativeLayout) this.findViewById(R.id.bannerBox);
		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		this.refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		this.loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		this.loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);

		this.resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);

		this.listViewView = this.getListView();

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(operatingAnim);

		// The footer is added before any adapter is set, which older ListView versions require.
		listViewView.addFooterView(loadMoreView);

		listViewView.setOnScrollListener(this);

		this.replyBoxView = (LinearLayout) this.findViewById(R.id.replyBox);
		this.replyBoxView.setVisibility(View.GONE);

		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// The dialog is closed first, whatever the outcome.
					loadingDialog.cancel();

					int whatValue = msg.what;
					Bundle data = msg.getData();
					if (whatValue == LesConst.YES) {
						readInitialResults(data);
					} else {
						// Failures are checked in order: a not-logged-in flag opens the login
						// popup, a server error text is toasted, and anything else is shown as an
						// unavailable connection.
						String loggedInStr = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInStr)) {
							popupLoginWindow(null);
							return;
						}

						String err500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(MyBillboardInteractionsActivity.this, err500, Toast.LENGTH_SHORT).show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));

						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception while handling the reply falls back to the data-not-loaded
					// text.
					loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}

		};

		moreRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading cleared before the outcome is read, so a
					// failed page still lets a later scroll stop try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int whatValue = msg.what;
					Bundle data = msg.getData();
					if (whatValue == LesConst.YES) {
						readMoreResults(data);
					} else {
						String loggedInStr = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInStr)) {
							popupLoginWindow(null);
							return;
						}

						String err500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(MyBillboardInteractionsActivity.this, err500, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(MyBillboardInteractionsActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyBillboardInteractionsActivity.this,
							getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		new PullThread().start();

		loadingDialog = createLoadingDialog(context, this.getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}

	/**
	 * Runs on a worker thread: asks for up to pageSize rows from offset start for itemId and lets
	 * MsgWrapper fill msg; if the request throws, msg is posted as it was created.
	 */
	private void pullData(Message msg, int start) {
		try {
			MyBillboardInteractionsWS ws = new MyBillboardInteractionsWS();
			MsgWrapper.wrap(ws.request(context, itemId, start, pageSize), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list box is shown even when no rows arrive, so the failure box and the list area are
	 * toggled independently.
	 */
	private void readInitialResults(Bundle data) {
		this.resultListBoxView.setVisibility(View.VISIBLE);

		String resultCountStr = data.getString(AppConst.RESULT_COUNT);
		this.itemCount = Utils.toIntValue(resultCountStr);

		String resultListStr = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultListStr)) {
			bannerBoxView.setVisibility(View.VISIBLE);
			loadFailedBoxView.setVisibility(View.VISIBLE);

			refreshBtnView.setVisibility(View.VISIBLE);
			refreshBtnView.setImageResource(R.drawable.refresh1);
			loadFailedBoxView.setVisibility(View.GONE);
			initAdapter(resultListStr);

			if (adapter != null) {
				this.setListAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} else {
			loadFailedTextView.setText(getResources().getString(R.string.noData)); // Return
																					// no
																					// data
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		// Example: itemCount 15 with 15 rows loaded hides the footer; itemCount 40 with 20 rows
		// keeps it for paging; an unbuilt adapter hides it too.
		if (adapter == null || adapter.getCount() >= itemCount) {
			loadMoreView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the adapter from the JSON text; an empty array shows the no-data message and leaves
	 * adapter null, and a parse error also leaves it unset.
	 */
	private void initAdapter(String resultListStr) {
		try {
			JSONArray groups = new JSONArray(resultListStr);
			if (groups.length() == 0) {
				loadFailedTextView.setText(getResources().getString(R.string.noData)); // Return
																						// no
																						// data
				refreshBtnView.setImageResource(R.drawable.icon_warn);
				loadFailedBoxView.setVisibility(View.VISIBLE);
				return;
			}

			loadFailedBoxView.setVisibility(View.VISIBLE);

			refreshBtnView.setVisibility(View.VISIBLE);
			refreshBtnView.setImageResource(R.drawable.refresh1);
			loadFailedBoxView.setVisibility(View.GONE);

			// The adapter gets activityListener, so taps on interaction rows come back to the
			// listener above.
			adapter = new JsonInteractionListAdapter(context, groups, null, activityListener, AppConst.LIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread after a successful later page; an empty list string changes nothing.
	 */
	private void readMoreResults(Bundle data) {
		String resultListStr = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultListStr)) {
			listMoreItems(resultListStr);
			adapter.notifyDataSetChanged();
			// visibleLastIndex - visibleItemCount + 1 is the first visible row, so this selects
			// one row below it: with rows 12 to 20 on screen, 20 - 9 + 2 = 13.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中视图
		}
	}

	/**
	 * Appends the parsed rows to the existing adapter; a parse error is swallowed and the list
	 * stays as it was.
	 */
	private void listMoreItems(String resultListStr) {
		try {
			JSONArray items = new JSONArray(resultListStr);
			adapter.appendViews(items);
			adapter.notifyDataSetChanged();
			// With a pageSize of 20, a page of 7 rows marks the end and stops further requests.
			if (items.length() < pageSize) {
				this.hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Position of the lowest visible row in ListView terms, counting the footer: rows 12 to 20
		// on screen give 12 + 9 - 1 = 20.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// no list loaded yet, nothing to page
		if (adapter == null) {
			return;
		}
		int itemsLastIndex = adapter.getCount() - 1;
		// This equals adapter.getCount(), the footer's position; with 20 rows the footer sits at
		// 20, so paging fires only when the list stops with the footer lowest, and 20 becomes the
		// next start offset.
		int lastIndex = itemsLastIndex + 1; // 数据集最后一项的索引
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loading == false) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * Called on the main thread with the offset to fetch from; when it goes ahead, it shows the
	 * footer and replies to moreRespHandler from a new thread.
	 */
	public void loadMore(final int start) {
		if (start >= itemCount || this.hasMore == false) {
			loading = false;
			return;
		}

		loadMoreView.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreRespHandler.sendMessage(msg);
			}
		}.start();
	}

	private void reloadCurrentPage() {
		// Starts a new instance with the same "item_id" extra, so the reloaded screen requests the
		// same item, and finishes this one.
		Intent i = new Intent(this, MyBillboardInteractionsActivity.class);
		i.putExtra("item_id", itemId);
		startActivity(i);
		finish();
	}

	// Pulling thread
	class PullThread extends Thread {

		@Override
		public void run() {
			// Fetches the first page from offset 0 and posts it to respHandler.
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
}
