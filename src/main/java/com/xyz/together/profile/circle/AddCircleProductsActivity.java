/*
 * Lets the user pick items from their own item list, page by page, and add the picked ones to the
 * circle held in the static circleObjOpt. onCreate builds the views and three handlers, then a
 * background thread fetches the first page from /profile/app/myitems, and respHandler renders it
 * through readResults and listResults. Scrolling to the footer while the list is idle calls
 * loadMore, which fetches the next page on a new thread and appends it through moreResultsHandler.
 * Tapping a row toggles a "picked" flag stored in that item's JSONObject. saveAllItems posts the
 * picked ids to /profile/circle/addcircleitems, and addItemHandler closes the screen on success.
 */
package com.xyz.together.profile.circle;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonEditProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so the list reports its scroll position and idle state back here,
 * which drives paging.
 */
public class AddCircleProductsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {

	private final Context context = this;
	private ImageView backBtnView;
	private TextView pageTitleView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private View loadMoreView;
	private Button pickAllBtnView;
	private Button postFirstBtnView;
	private ImageView refreshBtnView;
	private TextView saveBtnView;
	private Handler respHandler;
	private Handler addItemHandler;
	private Handler moreResultsHandler;
	private JsonEditProductListAdapter adapter;
	/**
	 * Index of the last visible list row, footer included, as last reported by onScroll. It
	 * detects when the footer is reached and places the list after an append.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	public Dialog loadingDialog;
	/**
	 * Never assigned in this class, so it stays 0 and itemsLastIndexs adds no header offset.
	 */
	private int hasHeader = 0;
	/**
	 * Total item count the server reports with the first page. loadMore stops once the next start
	 * offset reaches it.
	 */
	private int resultCount = 0;
	/**
	 * Set by the caller before this screen opens. Its "items" (comma-separated ids) marks items
	 * already in the circle, and its "id" is sent when saving.
	 */
	public static JSONObject circleObjOpt;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_product_list);

		getIntent();
		initview();
		// RequestWS.request returns the response directly, so the first page is fetched off the UI
		// thread.
		new PullThread().start();
	}

	private void initview() {
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		try {
			pageTitleView.setText(getString(R.string.add_set_items));
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		pickAllBtnView = (Button) findViewById(R.id.pickAllBtn);
		pickAllBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = getListView();
		// The footer row with the spinning image follows the last item, so the list holds
		// adapter.getCount() + 1 rows. onScrollStateChanged relies on that count.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		View lodingImgView = loadMoreView
				.findViewById(R.id.loadingImg);
		lodingImgView.startAnimation(loadingAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		// 注册handler
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int rc = msg.what;
					Bundle data = msg.getData();

					if (rc == LesConst.YES) {
						readResults(data);
						return;
					} else {
						String loggedin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedin)) {
							String tip = "请先登录你的帐户";
							Bundle bu = new Bundle();
							bu.putString("tip", tip);
							Intent i = new Intent(AddCircleProductsActivity.this,
									LoginActivity.class);
							i.putExtras(bu);
							AddCircleProductsActivity.this.startActivity(i);
							return;
						}
						String error = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(AddCircleProductsActivity.this,
									error, Toast.LENGTH_SHORT).show();
							return;
						}

						String errorInfo = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorInfo)) {
							Toast.makeText(AddCircleProductsActivity.this,
									errorInfo, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				// Cleared first, even on failure, so the user can scroll to the footer again and
				// retry.
				loading = false;
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int rc = msg.what;
					Bundle data = msg.getData();

					if (rc == LesConst.YES) {
						String listJson = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(listJson)) {
							listMoreItems(listJson);
							adapter.notifyDataSetChanged();
							// Restores the position after rows are appended. For example, with
							// last visible index 31 and 10 visible rows, the first visible row was
							// 22, and selecting 31 - 10 + 2 = 23 puts one row below it at the top.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2);
						}
					} else {
						String loggedin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedin)) {
							String tip = "请先登录你的帐户";
							Bundle bu = new Bundle();
							bu.putString("tip", tip);
							Intent i = new Intent(AddCircleProductsActivity.this,
									LoginActivity.class);
							i.putExtras(bu);
							AddCircleProductsActivity.this.startActivity(i);
							return;
						}
						String error = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(AddCircleProductsActivity.this,
									error, Toast.LENGTH_SHORT).show();
							return;
						}

						String errorInfo = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorInfo)) {
							Toast.makeText(AddCircleProductsActivity.this,
									errorInfo, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Cancels the saving dialog before anything else, so the dialog closes on every outcome
		// this handler sees. Success toasts and finishes the activity. A LOGGED_IN flag opens the
		// login popup, a 500 message is toasted, and any other failure toasts that the connection
		// is unavailable.
		addItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}

					Bundle data = msg.getData();
					int rc = msg.what;
					if (rc == LesConst.YES) {
						Toast.makeText(AddCircleProductsActivity.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();
						AddCircleProductsActivity.this.finish();
					} else {
						String loggedin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedin)) {
							popupLoginWindow(null);
							return;
						}
						String errorInfo = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorInfo)) {
							Toast.makeText(AddCircleProductsActivity.this,
									errorInfo, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(
								AddCircleProductsActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							AddCircleProductsActivity.this,
							getResources().getString(
									R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	class PullThread extends Thread {
		public void run() {
			// This thread prepares its own Looper and quits it after the first page is sent, so
			// it ends; respHandler is created on the UI thread, so its handling runs there.
			Looper.prepare();
			Message msg = new Message();
			// 商品信息
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Sends "s" as the start offset and "l" as the page size LesConst.TOP_30. MsgWrapper fills msg
	 * from the response. If the request throws, msg is sent on as created.
	 */
	private void pullData(Message msg, int startLine) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("s", "" + startLine);
			map.put("l", "" + LesConst.TOP_30);
			String reqUrl = LesConst.WEB_SERVICE_ROOT
					+ "/profile/app/myitems";
			String resp = new RequestWS().request(context, map, reqUrl);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty result list shows the no-results box. Otherwise the list is built.
	 */
	private void readResults(Bundle data) {
		resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		String listJson = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(listJson)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
			listResults(listJson);
		}
	}

	/**
	 * Cleared once a page shorter than LesConst.TOP_30 arrives, because that page is the last one.
	 */
	private boolean hasMore = true;
	/**
	 * Ids already in the circle, each stored as both key and value. The map goes to the adapter,
	 * and pickAll uses it to skip those items.
	 */
	Map<String, String> pickedIdMap = new HashMap<String, String>();

	private void listResults(String listJson) {
		loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray itemArr = new JSONArray(listJson);
			if (itemArr.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
				saveBtnView.setVisibility(View.GONE);
			} else {
				if (itemArr.length() < LesConst.TOP_30) {
					hasMore = false;
				}
				pickAllBtnView.setVisibility(View.VISIBLE);
				// For example, items "12,15" puts "12" and "15" in pickedIdMap. An empty or null
				// value leaves the map unchanged.
				String items = circleObjOpt.getString("items");
				if(!Utils.isNullOrEmpty(items)){
					String[] idArr = items.split(",");
					for(String id  : idArr){
						pickedIdMap.put(id, id);
					}
				}
				// Builds the adapter only here, on the first page. Later pages go through
				// addViews. A JSON error, or a null circleObjOpt, is swallowed below and leaves
				// the list without an adapter.
				adapter = new JsonEditProductListAdapter(context,
						R.layout.edit_product_list_item, itemArr,
						activityListener, "add",pickedIdMap);
				this.setListAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	private void listMoreItems(String listJson) {
		try {
			// 从请求返回的数据中取出LIST
			JSONArray itemArr = new JSONArray(listJson);
			// Appends the new rows to the adapter's existing array, so earlier picks are kept.
			adapter.addViews(itemArr);
			adapter.notifyDataSetChanged();
			if (itemArr.length() < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;// 可见部分最后一条数据的索引号
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer's row index: the last item index, plus any header, plus one. For example,
		// with 30 items and no header this is 30, which is also the next start offset passed to
		// loadMore.
		int itemsLastIndexs = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1) + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == itemsLastIndexs && loading == false) {
			loadMore(itemsLastIndexs);
			// Set after loadMore returns, so a skipped fetch still leaves loading true. It is
			// reset to false when the reply for the requested page is handled.
			loading = true;
		}
	}

	private boolean loading = false;

	public void loadMore(final int start) {
		// For example, with resultCount 45, start 30 fetches. The 15-row reply then clears
		// hasMore, so no further fetch runs.
		if (start >= resultCount || !hasMore) {
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		// A plain thread with no Looper is enough, because it only posts to moreResultsHandler,
		// which was created on the UI thread.
		new Thread() {
			public void run() {
				Message respMsg = new Message();
				pullData(respMsg, start);
				moreResultsHandler.sendMessage(respMsg);
			}
		}.start();
	}

	/**
	 * One listener serves the toolbar buttons and every item row, since the adapter receives it
	 * too. An item row's tag is the item's JSONObject.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.editItem == view.getId()) {
				JSONObject obj = (JSONObject) view.getTag();
				try {
					int picked = Utils.toIntValue(obj.get("picked"));
					// A picked value of -1 is refused with the data_exist message. Any other value
					// toggles: 1 becomes 0, and anything else becomes 1. A missing "picked" key
					// throws and is only logged.
					if(picked == -1){
						Toast.makeText(AddCircleProductsActivity.this, getResources().getString(R.string.data_exist), Toast.LENGTH_SHORT).show();
						return;
					}
					picked = (picked != 1) ? 1 : 0;
					obj.put("picked", picked);
					updateDataSet();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.pickAllBtn == view.getId()) {
				pickAll();
			} else if (R.id.saveBtn == view.getId()) {
				saveAllItems();
			} else if (R.id.postFirstBtn == view.getId()) {
				// The shared AppConst.proEditState is cleared before AddProductActivity opens.
				AppConst.proEditState.clear();
				Intent itemPost = new Intent(context, AddProductActivity.class);
				startActivity(itemPost);
			} else if (R.id.refreshBtn == view.getId()) {
				// Starts a new instance of this screen to reload. The current one is not finished
				// and stays on the back stack.
				Intent intent = new Intent(AddCircleProductsActivity.this,
						AddCircleProductsActivity.class);
				startActivity(intent);
			}
		}
	};

	public void updateDataSet() {
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets picked to 1 on every loaded item whose id is not in pickedIdMap. It covers only pages
	 * loaded so far and leaves items already in the circle untouched. The same objects are copied
	 * into a new array, which replaces the adapter's array.
	 */
	public void pickAll() {
		try {
			JSONArray tmpArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject obj = itemArr.getJSONObject(i);
					String proid = ""+obj.get("id");
					if(!pickedIdMap.containsKey(proid)){
						obj.put("picked", 1);
					}
					tmpArr.put(obj);
				}
			}
			adapter.setItemArr(tmpArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the loaded items whose "picked" equals 1. If a JSON error occurs, it returns the
	 * matches gathered before it.
	 */
	public JSONArray cal() {
		JSONArray tmpArr = new JSONArray();
		try {
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject obj = itemArr.getJSONObject(i);
					if(obj.has("picked") && obj.getInt("picked") == 1){
						tmpArr.put(obj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpArr;
	}

	/**
	 * Shows a toast and sends nothing when no item is picked.
	 */
	public void saveAllItems() {
		JSONArray tmpArr = cal();
		int len = tmpArr.length();
		if(len == 0){
			Toast.makeText(this, getString(R.string.data_no_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		final StringBuffer itemIdsBuf = new StringBuffer();
		// Each id is prefixed with a comma, and the leading one is removed below. For example, ids
		// 7 and 9 give ",7,9" and then "7,9". An item whose id can't be read is skipped.
		for (int i = 0; i < len; i++) {
			try {
				JSONObject obj = tmpArr.getJSONObject(i);
				itemIdsBuf.append(",").append(obj.getString("id"));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(itemIdsBuf.toString().startsWith(",")){
			itemIdsBuf.deleteCharAt(0);
		}
		
		try {
			new Thread() {
				public void run() {
					try {
						// 发送数据
						Map<String, String> map = new HashMap<String, String>();
						map.put("circle_id", circleObjOpt.getString("id"));
						map.put("item_ids", itemIdsBuf.toString());
						String reqUrl = LesConst.WEB_SERVICE_ROOT
								+ "/profile/circle/addcircleitems";
						String resp = new RequestWS().request(context, map,
								reqUrl);
						Message rspMsg = new Message();
						MsgWrapper.wrap(resp, rspMsg);
						addItemHandler.sendMessage(rspMsg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog is assigned before addItemHandler can run, because that handler runs on the
		// UI thread only after this method returns.
		loadingDialog = createLoadingDialog(context, getResources().getString(
				R.string.DATA_SAVING));
		loadingDialog.show();
	}

}
