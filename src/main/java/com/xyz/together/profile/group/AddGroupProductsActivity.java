/*
 * Lists the user's items page by page from the web service so that some can be picked and added to
 * the circle held in the static circleObjOpt. A PullThread loads the first page of up to
 * LesConst.TOP_30 items and respHandler builds the adapter from it; scrolling to the footer runs
 * loadMore(), whose reply goes to moreResultsHandler. Picked state lives in each item's JSON
 * "picked" field, changed by item clicks or pickAll(). saveAllItems() gathers the picked ids
 * through cal(), posts them on a background thread and shows a dialog, which addItemHandler closes
 * before finishing the screen on success. circleObjOpt must be set before this screen opens, since
 * listResults() and the save thread read it.
 */
package com.xyz.together.profile.group;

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
import android.widget.AbsListView.OnScrollListener;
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

public class AddGroupProductsActivity extends ListActivityBase implements OnScrollListener {
	private final Context			context				= this;
	private ImageView				backBtnView;
	private TextView				pageTitleView;
	private TextView				saveBtnView;
	private Button					postFirstBtnView;
	private LinearLayout			noResultsFoundBoxView;
	private View					loadMoreView;
	private Handler					respHandler;
	private Handler					moreResultsHandler;

	/**
	 * Total item count from the first reply; loadMore() stops once its offset reaches it.
	 */
	private int						resultCount			= 0;
	/**
	 * Cleared when any page returns fewer than LesConst.TOP_30 items, which marks that page as the
	 * last.
	 */
	private boolean					hasMore				= true;
	/**
	 * Guards onScrollStateChanged() against starting a second page load while one is pending.
	 */
	private boolean					loading				= false;
	/**
	 * Position of the last visible list row, footer included, kept up to date by onScroll().
	 */
	private int						visibleLastIndex	= 0;
	private int						visibleItemCount;
	private JsonEditProductListAdapter	adapter;
	/**
	 * Stays 0 here; a non-zero value would shift the footer position used in
	 * onScrollStateChanged() by one.
	 */
	private int						hasHeader			= 0;
	/**
	 * Shared with other screens through the static field; its "id" names the target circle and its
	 * "items" holds a comma-separated list of item ids already in it.
	 */
	public static JSONObject circleObjOpt;
	private LinearLayout			loadFailedBoxView;
	private TextView				loadFailedTextView;
	private Button					pickAllBtnView;
	private LinearLayout			dataLoadingBoxView;
	private ImageView				refreshBtnView;
	/**
	 * Ids already in the circle, with key and value equal; handed to the adapter and skipped by
	 * pickAll().
	 */
	Map<String, String> pickedIdMap = new HashMap<String, String>();
	private Handler				addItemHandler;
	/**
	 * Shown while a save is in flight and cancelled by addItemHandler.
	 */
	public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_product_list);

		getIntent();
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		try {
			pageTitleView.setText(getString(R.string.add_set_items));
		} catch (Exception e) {
			e.printStackTrace();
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
		
		// The footer row with a spinning image is added as the list's last row, so reaching it in
		// onScrollStateChanged() triggers the next page.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation rotate_animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(rotate_animation);

		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		// Checks the reply in order: success lists results; a logged-in flag opens the login
		// screen with a "tip" extra; 404 or 500 text is shown as a toast; anything else shows the
		// connection message; an exception shows the data-unloaded message.
		respHandler = new MessageHandler() {
			@SuppressWarnings("unused")
			public void handleMessage(final Message msg) {
				try {
					
					dataLoadingBoxView.setVisibility(View.GONE);

					int what = msg.what;
					final Bundle bundle = msg.getData();

					if (what == LesConst.YES) {
						readResults(bundle);
						return;
					}

					String loggedIn = bundle.getString(LesConst.LOGGED_IN);
					if (!Utils.isNullOrEmpty(loggedIn)) {
						final Bundle bundle2 = new Bundle();
						bundle2.putString("tip", "请先登录你的帐户");
						Intent loginView = new Intent(AddGroupProductsActivity.this, LoginActivity.class);
						loginView.putExtras(bundle2);
						startActivity(loginView);
						return;
					}

					String error_404 = bundle.getString(LesConst.ERROR_404);
					if (!Utils.isNullOrEmpty(error_404)) {
						Toast.makeText(AddGroupProductsActivity.this, error_404, Toast.LENGTH_SHORT).show();
						return;
					}

					String error_500 = bundle.getString(LesConst.ERROR_500);
					if (!Utils.isNullOrEmpty(error_500)) {
						Toast.makeText(AddGroupProductsActivity.this, error_500, Toast.LENGTH_SHORT).show();
						return;
					}

					loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}

			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				// Cleared first, even on failure, so a later scroll can try again.
				loading = false;
				try {
					
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int what = msg.what;
					final Bundle bundle = msg.getData();

					if (what == LesConst.YES) {
						String list = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(list)) {
							listMoreItems(list);
							adapter.notifyDataSetChanged();
							// Keeps the view near where the user was: with rows 20 to 29 visible,
							// 29 - 10 + 2 = 21 is selected, one row below the old first row.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							final Bundle bundle2 = new Bundle();
							bundle2.putString("tip", "请先登录你的帐户");
							Intent loginView = new Intent(AddGroupProductsActivity.this, LoginActivity.class);
							loginView.putExtras(bundle2);
							startActivity(loginView);
							return;
						}
						String error_404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error_404)) {
							Toast.makeText(AddGroupProductsActivity.this, error_404, Toast.LENGTH_SHORT).show();
							return;
						}

						String error_500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(AddGroupProductsActivity.this, error_500, Toast.LENGTH_SHORT).show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// On success shows the saved toast and closes the screen; otherwise a logged-in flag opens
		// the base class login popup, 500 text is toasted, and anything else shows the connection
		// message.
		addItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					 
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.cancel();
					}
					
					Bundle bundle = msg.getData();
					if (msg.what == LesConst.YES) {
						Toast.makeText(AddGroupProductsActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						AddGroupProductsActivity.this.finish();
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}

						String error_500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(AddGroupProductsActivity.this, error_500, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(AddGroupProductsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(AddGroupProductsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		new PullThread().start();
	}

	private View.OnClickListener	activityListener	= new View.OnClickListener() {
													@Override
													public void onClick(View v) {

														if (R.id.backBtn == v.getId()) {
															back();
														} else if (R.id.editItem == v.getId()) {

															// The row's tag carries its item JSON, which is
															// changed in place, so the adapter sees the new
															// state after updateDataSet().
															JSONObject j = (JSONObject) v.getTag();

															try {
																int picked = Utils.toIntValue(j.get("picked"));
																// A "picked" value of -1 is refused with the
																// data_exist message; 0 and 1 flip to each other.
																if(picked == -1){
																	Toast.makeText(AddGroupProductsActivity.this, getResources().getString(R.string.data_exist), Toast.LENGTH_SHORT).show();
																	return;
																}
																j.put("picked", picked == 1 ? 0 : 1);

																updateDataSet();
															} catch (Exception e) {
																e.printStackTrace();
															}

														} else if (R.id.pickAllBtn == v.getId()) {
															pickAll();
														} else if (R.id.saveBtn == v.getId()) {
															saveAllItems();
														} else if (R.id.postFirstBtn == v.getId()) {
															// Edit state is cleared before opening
															// AddProductActivity so the new product starts
															// empty.
															AppConst.proEditState.clear();
															Intent productView = new Intent(context, AddProductActivity.class);
															startActivity(productView);
														}else if (R.id.refreshBtn == v.getId()) {
															// Refresh opens a new instance of this screen; the
															// current one is not finished and stays below it.
															Intent intent = new Intent(AddGroupProductsActivity.this, AddGroupProductsActivity.class);
															startActivity(intent);
														}
													}
												};

	class PullThread extends Thread {
		@Override
		public void run() {
			// This thread quits its own Looper after sending the reply, so it ends after the
			// first load.
			Looper.prepare();
			// The first page always starts at offset 0.
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Sends "s" as the start offset and "l" as the page size to /profile/app/myitems and lets
	 * MsgWrapper fill msg from the reply; a thrown exception is printed and msg is left as
	 * created.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put("s", "" + start);
			queryMap.put("l", "" + LesConst.TOP_30);
			
			RequestWS rws = new RequestWS();
			String result = rws.request(context, queryMap, LesConst.WEB_SERVICE_ROOT + "/profile/app/myitems");

			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readResults(Bundle bundle) {
		// An empty result list shows the no-results box instead of building the adapter.
		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String dataArray = bundle.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(dataArray)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
			listResults(dataArray);
		}
	}

	private void listResults(String list) {
		loadFailedBoxView.setVisibility(View.GONE);

		try {
			JSONArray jsonArr = new JSONArray(list);

			if (jsonArr.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
				saveBtnView.setVisibility(View.GONE);
				return;
			} else {
				// With LesConst.TOP_30 at 30, a first page of 12 items means no second page is
				// asked for.
				if (jsonArr.length() < LesConst.TOP_30) {
					hasMore = false;
				}
			}
			pickAllBtnView.setVisibility(View.VISIBLE);
			
			// Ids already in the circle are loaded into pickedIdMap before the adapter is built:
			// "5,9" adds keys "5" and "9".
			String itemsStr = circleObjOpt.getString("items");
			if(!Utils.isNullOrEmpty(itemsStr)){
				String[] picked = itemsStr.split(",");
				for (String idStr : picked) {
					pickedIdMap.put(idStr, idStr);
				}
			}

			// The adapter receives activityListener so item clicks reach the editItem branch
			// above.
			adapter = new JsonEditProductListAdapter(context, R.layout.edit_product_list_item, jsonArr, activityListener, "add",pickedIdMap);

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	private void listMoreItems(String list) {
		try {
			JSONArray jsonArr = new JSONArray(list);

			adapter.addViews(jsonArr);
			adapter.notifyDataSetChanged();

			// The same short-page rule as listResults() ends paging.
			if (jsonArr.length() < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex is the footer position: with 30 items and no header it is 29 + 0 + 1 = 30,
		// which is also the offset of the next page.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + (hasHeader == 0 ? 0 : 1) + 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			// The loading flag is set after loadMore(); it blocks repeat loads until
			// moreResultsHandler clears it when the reply arrives.
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// Stops when the offset reaches the total, e.g. 30 with resultCount 25, or after a short
		// page.
		if (start >= resultCount || !hasMore) {
			loading = false;
			return;
		}

		loadMoreView.setVisibility(View.VISIBLE);

		// The page is fetched off the main thread and handed to moreResultsHandler.
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}

	public void updateDataSet() {
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets "picked" to 1 on each item not already in the circle, leaves the others as they were,
	 * and gives the same objects back to the adapter in a new array.
	 */
	public void pickAll() {
		try {
			JSONArray resJsonArr = new JSONArray();
			JSONArray jsonArr = adapter.getItemArr();
			if (jsonArr != null) {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject j = jsonArr.getJSONObject(i);
					String idStr = ""+j.get("id");
					if(!pickedIdMap.containsKey(idStr)){
						j.put("picked", 1);
					}
					resJsonArr.put(j);
				}
			}

			adapter.setItemArr(resJsonArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects only items whose "picked" is exactly 1, so items without the field, unpicked ones
	 * and -1 are left out; after an exception the items gathered so far are returned.
	 */
	public JSONArray cal() {
		JSONArray resJsonArr = new JSONArray();
		try {
			JSONArray jsonArr = adapter.getItemArr();
			if (jsonArr != null) {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject j = jsonArr.getJSONObject(i);
					if (j.has("picked") && j.getInt("picked") == 1) {
						resJsonArr.put(j);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resJsonArr;
	}
	
	public void saveAllItems() {
		JSONArray jarray = cal();
		
		int length = jarray.length();
		
		if(length == 0 ){
			Toast.makeText(AddGroupProductsActivity.this, getString(R.string.data_no_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		
		StringBuffer itemIdsBuf = new StringBuffer();
		
		// Each id gets a leading comma and the first one is removed after the loop: ids 3 and 8
		// give ",3,8", then "3,8". An item whose id can't be read is skipped.
		for (int i = 0; i < length; i++) {
			try {
				JSONObject j = jarray.getJSONObject(i);
				
				itemIdsBuf.append(",").append(j.getString("id"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		if (itemIdsBuf.toString().startsWith(",")) {
			itemIdsBuf.deleteCharAt(0);
		}
		
		try {
			// Posts circle_id and the joined item_ids to /profile/circle/addcircleitems off the
			// main thread; the reply goes to addItemHandler.
			new Thread() {
				public void run() {
					try {
						Map<String, String> queryMap = new HashMap<String, String>();
						queryMap.put("circle_id", circleObjOpt.getString("id"));
						queryMap.put("item_ids", itemIdsBuf.toString());

						RequestWS rws = new RequestWS();
						String result = rws.request(context, queryMap, LesConst.WEB_SERVICE_ROOT + "/profile/circle/addcircleitems");

						Message msg = new Message();
						MsgWrapper.wrap(result, msg);

						addItemHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The dialog is shown after the request thread starts and is cancelled by addItemHandler
		// when the reply arrives.
		loadingDialog = createLoadingDialog(this, this.getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
	}
}
