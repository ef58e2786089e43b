/*
 * Shows the signed-in user's favorite taste items as a paged list, requests more pages as the user
 * scrolls, and lets them open or delete an item. Each network request runs on a background thread,
 * and its result is passed to one of three handlers. respHandler builds the adapter from the first
 * page, moreResultsHandler appends later pages, and delItemHandler removes a row after a delete.
 * The paging state (itemCount, loading, hasMore and the visible-index fields) is shared between
 * the scroll callbacks and these handlers. The adapter and the list footer exist only after the
 * first page has arrived.
 */
package com.xyz.together.profile.taste;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonTasteListManageAdapter;
import com.xyz.adapter.holder.RowTasteListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.taste.TasteActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavoritesActivity extends ListActivityBase
		implements AbsListView.OnScrollListener {

	private final Context context = this;

	private RelativeLayout bannerBoxView;

	private RelativeLayout backBtnBoxView;

	private ImageView refreshBtnView;

	private LinearLayout loadFailedBoxView;

	private TextView loadFailedTextView;

	private LinearLayout resultListBoxView;

	private ListView listViewView;

	private View loadMoreView;

	public Dialog loadingDialog;

	private Handler respHandler;

	private Handler moreResultsHandler;

	/**
	 * Total number of results reported with the first page. loadMore stops requesting once the
	 * next start offset reaches this value.
	 */
	private int itemCount = 0;

	/**
	 * True while a next-page request is pending or has been refused. It is set in
	 * onScrollStateChanged and cleared by moreResultsHandler, or by loadMore when no request is
	 * made.
	 */
	private boolean loading = false;

	/**
	 * Cleared once a returned page holds fewer than LesConst.TOP_10 rows, and never set back in
	 * this class.
	 */
	private boolean hasMore = true;

	private int visibleLastIndex = 0; // 最后的可视项索引

	private int visibleItemCount; // 当前窗口可见项总数

	private LinearLayout noWishesBoxView;

	private Button exploreView;

	private JsonTasteListManageAdapter adapter;

	/**
	 * JSON object of the row whose option button was pressed last. showItemActions uses it for the
	 * title, and the delete action reads its "id" from it.
	 */
	private JSONObject optItemTag = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_taste_favorites);

		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = this.getListView();

		loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more,
				null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(
				loadingAnimation);

		listViewView.setOnScrollListener(this);

		listViewView.setOnItemClickListener(itemClickListener);

		noWishesBoxView = (LinearLayout) findViewById(R.id.noWishesBox);
		exploreView = (Button) findViewById(R.id.explore);
		exploreView.setOnClickListener(activityListener);

		// Handles the first page. On failure it first checks for a logged-in flag and opens the
		// login window, then checks for a server error and shows it as a toast. Any other failure
		// shows the connection-unavailable box. A thrown exception shows the data-unloaded text
		// instead.
		respHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					loadingDialog.cancel();
					int status = msg.what;
					Bundle bd = msg.getData();
					if (status == LesConst.YES) {
						readInitialResults(bd);
					} else {
						String loggedIn = bd.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String errMsg500 = bd.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errMsg500)) {
							Toast.makeText(MyFavoritesActivity.this, errMsg500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView
								.setText(getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView
							.setText(getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Handles later pages. It hides the footer spinner and clears the loading flag before
		// anything else, so a failed or thrown page does not block the next scroll-triggered
		// request.
		moreResultsHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle bd = msg.getData();
					if (status == LesConst.YES) {
						readResults(bd);
					} else {
						String loggedIn = bd.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String errMsg500 = bd.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errMsg500)) {
							Toast.makeText(MyFavoritesActivity.this, errMsg500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(MyFavoritesActivity.this,
								getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyFavoritesActivity.this,
							getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The item id comes from the bundle that MsgWrapper built from the delete response. The
		// matching row is removed from the adapter only when the status is LesConst.YES.
		delItemHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					if (status == LesConst.YES) {
						Bundle bd = msg.getData();
						String itemId = bd.getString("item_id");
						adapter.delView(itemId);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(MyFavoritesActivity.this,
								getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyFavoritesActivity.this,
							getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Init data
		if (AppConst.userState.isLoggedIn()) {
			// The first page is requested, and the loading dialog shown, only for a logged-in
			// user.
			new PullThread().start();
		}

		// Loading dialog
		loadingDialog = this.createLoadingDialog(context,
				getString(R.string.data_loading));
		if (AppConst.userState.isLoggedIn()) {
			loadingDialog.show();
		}
	}

	/**
	 * 请求服务器数据
	 * 
	 * @param msg
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// s is the start offset and l is the page size. The first page uses offset 0, and
			// later pages use the adapter's row count.
			map.put("s", "" + start);
			map.put("l", "" + pageSize);
			String resp = new RequestWS().request(context, map,
					LesConst.WEB_SERVICE_ROOT
							+ "/profile/taste/myfavoritetastelist");
			// If the request or wrapping throws, the exception is only printed. The handler still
			// receives this message with whatever it holds.
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readInitialResults(Bundle bd) {
		// Only this first response sets itemCount, so later pages cannot change the paging limit.
		itemCount = Utils.toIntValue(bd.getString(AppConst.RESULT_COUNT));
		String resultList = bd.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			initAdapter(resultList);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			noWishesBoxView.setVisibility(View.VISIBLE);
		}
	}

	private void initAdapter(String resultList) {
		try {
			JSONArray arrResults = new JSONArray(resultList);
			if (arrResults.length() == 0) {
				noWishesBoxView.setVisibility(View.VISIBLE);
				resultListBoxView.setVisibility(View.GONE);
			} else {
				noWishesBoxView.setVisibility(View.GONE);
				resultListBoxView.setVisibility(View.VISIBLE);
				// The footer is added only for a non-empty first page. Because it comes after the
				// data rows, its list position equals adapter.getCount(), which
				// onScrollStateChanged relies on.
				listViewView.addFooterView(loadMoreView);
			}
			// The adapter is created even for an empty array, so later scroll callbacks still have
			// a row count of zero to read.
			adapter = new JsonTasteListManageAdapter(context,
					R.layout.list_taste_manage_row_box, arrResults,
					activityListener, 0);
		} catch (Exception e) {
		}
	}

	private void readResults(Bundle bd) {
		String resultList = bd.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			listItems(resultList);
			adapter.notifyDataSetChanged();
			// This moves the list one row past where it started. For example, with 8 visible rows
			// ending at index 20, the first visible row was 13 and the selection becomes 20 - 8 +
			// 2 = 14.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
		}
	}

	private void listItems(String resultList) {
		try {
			JSONArray arrResults = new JSONArray(resultList);
			adapter.appendViews(arrResults);
			adapter.notifyDataSetChanged();
			// A short page ends paging. For example, if TOP_10 is 10 and only 7 rows come back,
			// hasMore becomes false.
			if (arrResults.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	private Handler delItemHandler;

	TransparentDialog itemActionsDialogView = null;

	private android.view.View.OnClickListener activityListener = new android.view.View.OnClickListener() {

		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.rowTasteItem == v.getId()) {
				String itemId = "";
				if (v.getTag() instanceof RowTasteListHolder) {
					RowTasteListHolder holder = (RowTasteListHolder) v.getTag();
					itemId = holder.itemId;
				}
				if (!Utils.isNullOrEmpty(itemId)) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					Intent intent = new Intent(context, TasteActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			} else if (R.id.optBtn == v.getId()) {
				// The option button's tag is expected to be the row's JSONObject. A different tag
				// type throws ClassCastException here.
				optItemTag = (JSONObject) v.getTag();
				showItemActions();
			} else if (R.id.delItemBox == v.getId()) {
				try {
					// This depends on showItemActions having run first for the same row, so that
					// optItemTag is set.
					String itemId = (String) optItemTag.get("id");
					popupComfirmDialog(itemId);
				} catch (Exception e) {
				}
			} else if (R.id.cancelItemBox == v.getId()) {
				hideItemActions();
			} else if (R.id.explore == v.getId()) {
				Intent intent = new Intent(MyFavoritesActivity.this,
						TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				// A new copy of this activity is started on top. This instance is not finished
				// here.
				reloadCurrentPage();
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String itemId = "";
			if (view.getTag() instanceof RowTasteListHolder) {
				RowTasteListHolder holder = (RowTasteListHolder) view.getTag();
				itemId = holder.itemId;
			} else {
				// Rows whose tag is not a holder are expected to carry the item id as a String
				// tag.
				itemId = (String) view.getTag();
			}
			Bundle bundle = new Bundle();
			bundle.putString("item_id", itemId);
			Intent intent = new Intent(context, TasteActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};

	protected void showItemActions() {
		// A single dialog is reused. If it already exists, it is dismissed before its contents are
		// refreshed and it is shown again.
		if (itemActionsDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View dialogView = inflater.inflate(R.layout.item_opt_dialog_box,
					null);
			itemActionsDialogView = new TransparentDialog(context, dialogView);
		} else {
			itemActionsDialogView.dismiss();
		}
		itemActionsDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);
		try {
			String title = optItemTag.getString("title");
			TextView itemTitleView = (TextView) itemActionsDialogView
					.findViewById(R.id.itemTitle);
			itemTitleView.setText(title);

			LinearLayout editItemBox = (LinearLayout) itemActionsDialogView
					.findViewById(R.id.editItemBox);
			editItemBox.setTag(optItemTag);
			editItemBox.setOnClickListener(activityListener);
			// The edit action gets a tag and a listener but is then hidden, so only delete and
			// cancel are offered.
			editItemBox.setVisibility(View.GONE);

			LinearLayout delItemBox = (LinearLayout) itemActionsDialogView
					.findViewById(R.id.delItemBox);
			delItemBox.setTag(optItemTag);
			delItemBox.setOnClickListener(activityListener);

			LinearLayout cancelItemBox = (LinearLayout) itemActionsDialogView
					.findViewById(R.id.cancelItemBox);
			cancelItemBox.setOnClickListener(activityListener);

			itemActionsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void hideItemActions() {
		if (itemActionsDialogView != null) {
			itemActionsDialogView.cancel();
		}
	}

	private CommonDialog delComfirmDialogView;

	private void popupComfirmDialog(final String proId) {
		// A fresh view is inflated on every call, but only the first call's view is used to build
		// the dialog. Later calls look up buttons on that existing dialog.
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del,
				null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}

		TextView cancelBtn = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		// Both button listeners are set again on every call, so they capture the current proId
		// rather than the id from the first dialog.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				hideItemActions();
			}
		});
		TextView confirmBtn = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				hideItemActions();
				delItem(proId);
			}
		});

		delComfirmDialogView.show();
	}

	public void delItem(final String itemId) {
		try {
			// The request runs off the UI thread. Its result returns through delItemHandler, which
			// updates the adapter.
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("item_id", "" + itemId);
					String resp = new RequestWS().request(context, map,
							LesConst.WEB_SERVICE_ROOT
									+ "/profile/taste/favtaste");
					Message message = new Message();
					MsgWrapper.wrap(resp, message);
					delItemHandler.sendMessage(message);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs right after the thread starts, without waiting for the delete to finish. The
		// confirm button has already cancelled the dialog.
		delComfirmDialogView.cancel();
	}

	class PullThread extends Thread {
		public void run() {
			Message message = new Message();
			// The first page always starts at offset 0. Its result goes to respHandler, which
			// creates the adapter.
			pullData(message, 0);
			respHandler.sendMessage(message);
		}
	}

	// OnScrollListener
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, with firstVisibleItem 13 and 8 visible rows, the last visible index is 20.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex is the footer's position. For example, with 10 data rows at positions 0 to 9,
		// the footer sits at 10, and reaching it while idle calls loadMore(10).
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			// loading is set to true after loadMore returns. If loadMore declines and clears the
			// flag, the flag ends up true anyway. No later request is made until
			// moreResultsHandler clears it.
			if (!loading) {
				loadMore(lastIndex);
				loading = true;// 进入加载状态
			}
		}
	}

	public void loadMore(final int start) {
		// Both limits must allow another page. With itemCount 25 and start 20 a request is made.
		// With start 30, or after a short page has cleared hasMore, nothing is requested.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message message = new Message();
					pullData(message, start);
					moreResultsHandler.sendMessage(message);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	private void reloadCurrentPage() {
		// The current page is reloaded by launching the same activity again. This repeats the
		// first-page request in the new instance.
		Intent intent = new Intent(this, MyFavoritesActivity.class);
		startActivity(intent);
	}
}
