/*
 * Shows a paged list of the items in the group held in the static circleObjOpt, and lets the user
 * delete items or go on to add more. onCreate builds the views and three main-thread handlers,
 * then starts PullThread, which fetches the first page of TOP_20 items from "/circle/item".
 * respHandler passes that reply through readResults and listResults, which create the adapter.
 * Scrolling until the footer is the last visible row calls loadMore, which fetches the next page
 * from that offset; moreResultsHandler then appends it through listMoreItems. Confirming a delete
 * runs delItem, and delItemHandler calls updateDataSet to drop the returned ids from the adapter.
 */
package com.xyz.together.profile.group;

import android.app.Dialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonEditProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the "set item list" maintaining page
 */
public class EditGroupProductsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {

	/**
	 * The activity itself, kept as a field so background threads, dialogs and the adapter can all
	 * use the same Context.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView pageTitleView;
	private TextView addBtnView;
	private ImageView refreshBtnView;
	private LinearLayout noResultsFoundBoxView;
	private Button postFirstBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	/**
	 * Total item count the server reports with the first page; loadMore only fetches while its
	 * start offset is below it.
	 */
	private int resultCount = 0;
	/**
	 * Cleared as soon as any page returns fewer than TOP_20 items, which stops all further
	 * load-more fetches.
	 */
	private boolean hasMore = true;
	private LinearLayout dataLoadingBoxView;

	private JsonEditProductListAdapter adapter;

	/**
	 * Static group object that pullData and delItem read "id" from, so it has to be set before
	 * this activity starts; it is handed on to AddGroupProductsActivity the same way.
	 */
	public static JSONObject circleObjOpt;
	public Dialog loadingDialog;

	private View loadMoreView;
	/**
	 * True while a load-more fetch is pending, so that scroll events don't start a second fetch
	 * for the same offset.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, counting the footer, kept up to date by onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Stays 0 in this class, so onScrollStateChanged adds no header offset.
	 */
	private int hasHeader = 0;
	/**
	 * Created on the first delete request and reused for every later one.
	 */
	CommonDialog delComfirmDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_product_list);
		this.getIntent();

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		try {
			pageTitleView.setText(this.getString(R.string.edit_set_items));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dataLoadingBoxView = (LinearLayout) this
				.findViewById(R.id.dataLoadingBox);

		addBtnView = (TextView) this.findViewById(R.id.addBtn);
		addBtnView.setOnClickListener(activityListener);
		noResultsFoundBoxView = (LinearLayout) this
				.findViewById(R.id.noResultsFoundBox);
		postFirstBtnView = (Button) this.findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) this
				.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) this
				.findViewById(R.id.resultListBox);
		listViewView = getListView();

		/** add load more widget **/
		LayoutInflater inflater = getLayoutInflater();
		// The footer is added before any adapter is set, because setListAdapter is only called
		// later, in listResults, once the first page arrives.
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		View loadingImg = loadMoreView
				.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(operatingAnim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		/** end **/

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int errorCode = msg.what;
					final Bundle bundle = msg.getData();
					if (errorCode == LesConst.YES) {
						EditGroupProductsActivity.this.readResults(bundle);
					} else {
						// A non-empty LOGGED_IN value in a failed reply sends the user to
						// LoginActivity with a tip, and nothing else is shown.
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle intentBundle = new Bundle();
							intentBundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(EditGroupProductsActivity.this,
									LoginActivity.class);
							intent.putExtras(intentBundle);
							EditGroupProductsActivity.this.startActivity(intent);
							return;
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(EditGroupProductsActivity.this, error404,
										Toast.LENGTH_SHORT).show();
								return;
							}
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(EditGroupProductsActivity.this, error500,
										Toast.LENGTH_SHORT).show();
								return;
							}
							EditGroupProductsActivity.this.loadFailedTextView
									.setText(getResources().getString(
											R.string.CONN_NOT_AVAILABLE));
							EditGroupProductsActivity.this.loadFailedBoxView
									.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					EditGroupProductsActivity.this.loadFailedTextView
							.setText(getResources().getString(
									R.string.DATA_UNLOADED));
					EditGroupProductsActivity.this.loadFailedBoxView
							.setVisibility(View.VISIBLE);
				}
			}
		};

		/** load more view handler **/
		this.moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared before the reply is examined, so a failed or empty page still lets the
				// next scroll request another fetch.
				loading = false;
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int errorCode = msg.what;
					final Bundle bundle = msg.getData();
					if (errorCode == LesConst.YES) {
						String moreResults = bundle
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(moreResults)) {
							EditGroupProductsActivity.this
									.listMoreItems(moreResults);
							adapter.notifyDataSetChanged();
							// Scrolls to one row past the previous first visible row: with
							// visibleLastIndex 20 and visibleItemCount 8, the first visible row
							// was 13 and setSelection(14) is called.
							listViewView
									.setSelection(visibleLastIndex
											- visibleItemCount + 2);
						}
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle intentBundle = new Bundle();
							intentBundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(EditGroupProductsActivity.this,
									LoginActivity.class);
							intent.putExtras(intentBundle);
							EditGroupProductsActivity.this.startActivity(intent);
							return;
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(EditGroupProductsActivity.this, error404,
										Toast.LENGTH_SHORT).show();
								return;
							}
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(EditGroupProductsActivity.this, error500,
										Toast.LENGTH_SHORT).show();
								return;
							}
							EditGroupProductsActivity.this.loadFailedTextView
									.setText(getResources().getString(
											R.string.CONN_NOT_AVAILABLE));
							EditGroupProductsActivity.this.loadFailedBoxView
									.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					EditGroupProductsActivity.this.loadFailedTextView
							.setText(getResources().getString(
									R.string.DATA_UNLOADED));
					EditGroupProductsActivity.this.loadFailedBoxView
							.setVisibility(View.VISIBLE);
				}
			}
		};

		// Handles the delete reply: on success the ids echoed back in "item_ids" are removed
		// locally, so the list changes without a refetch; on failure it shows a toast.
		this.delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int errorCode = msg.what;
					final Bundle bundle = msg.getData();
					if (errorCode == LesConst.YES) {
						String itemIds = bundle.getString("item_ids");
						updateDataSet(itemIds);
					} else {
						Toast.makeText(
								EditGroupProductsActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							EditGroupProductsActivity.this,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The first page is fetched off the main thread; its reply reaches respHandler.
		new PullThread().start();
	}

	class PullThread extends Thread {
		@Override
		public void run() {
			// A Looper is prepared because code run on this thread may need one. It is quit
			// after the first page is sent, so loop() returns and this thread ends.
			Looper.prepare();
			Message respMsg = new Message();
			pullData(respMsg, 0);
			EditGroupProductsActivity.this.respHandler.sendMessage(respMsg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * pull data from server for display by list view
	 */
	private void pullData(Message respMsg, int start) {
		// Sends item_id (the group id), s (start offset) and l (page size TOP_20). MsgWrapper then
		// fills respMsg's what and data from the response. On any exception respMsg keeps its
		// default contents, and the caller still sends it.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", circleObjOpt.getString("id"));
			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_20);
			String resp = (new RequestWS()).request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/circle/item");
			MsgWrapper.wrap(resp, respMsg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * read list data from server
	 */
	private void readResults(Bundle bundle) {
		String resultCountString = bundle.getString(AppConst.RESULT_COUNT);
		// Parsed here because loadMore later compares its start offset against this total.
		resultCount = Utils.toIntValue(resultCountString);
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		// An empty list shows the no-results box, whose post-first button leads to the add page.
		if (Utils.isNullOrEmpty(resultList)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
			listResults(resultList);
		}
	}

	private void listResults(String resultList) {
		// Each call builds a new adapter, so it replaces whatever the list showed before; a JSON
		// parse error is swallowed and leaves the list unchanged.
		loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray jsonResults = new JSONArray(resultList);
			if (jsonResults.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
				return;
			}

			// A first page shorter than TOP_20, the size pullData asks for per page, ends paging.
			// A full page of 20 leaves further loads possible.
			if (jsonResults.length() < LesConst.TOP_20) {
				hasMore = false;
			}
			// activityListener is passed to the adapter, so taps on row views reach onClick; the
			// editItem branch there expects the row's JSONObject as the view tag.
			adapter = new JsonEditProductListAdapter(context,
					R.layout.edit_product_list_item, jsonResults,
					activityListener, "edit", null);
			setListAdapter(adapter);

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * load more posts to list view
	 * 
	 * @param moreItems
	 *            JSON array of the additional items
	 */
	private void listMoreItems(String moreItems) {
		try {
			// Appends the page to the existing adapter, so it needs listResults to have run first;
			// a parse error is ignored and leaves hasMore as it was.
			JSONArray additionalResultList = new JSONArray(moreItems);
			adapter.addViews(additionalResultList);
			adapter.notifyDataSetChanged();
			if (additionalResultList.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stored for the setSelection call in moreResultsHandler.
		this.visibleItemCount = visibleItemCount;
		// For example, firstVisibleItem 10 with 8 rows visible gives 17.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// For example, with 20 loaded items and no header, itemsLastIndex is 19 and lastIndex is
		// 20, the footer's position; a fetch starts only when scrolling stops with the footer as
		// the last visible row.
		int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1); // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			// lastIndex equals the number of items already loaded, so it doubles as the next
			// page's start offset, for example s=20 after the first page.
			loadMore(lastIndex);
			// loading is set after loadMore() has started its thread. It is cleared in loadMore()
			// when there is nothing more to fetch, and by the moreResultsHandler when a fetch
			// replies.
			loading = true;
		}
	}

	/**
	 * @param start
	 *            index
	 */
	public void loadMore(final int start) {
		// For example, with resultCount 45 and 40 items loaded, start 40 is below 45, so the last
		// 5 are fetched; with 45 loaded nothing is fetched and loading is cleared.
		if (start < resultCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {
					Message respMsg = new Message();
					pullData(respMsg, start);
					EditGroupProductsActivity.this.moreResultsHandler
							.sendMessage(respMsg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Dispatches on view id: back closes the page; add and post-first open
	 * AddGroupProductsActivity for the same group; editItem asks to delete the tapped item;
	 * refresh starts a new instance of this activity, which reloads from offset 0.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.addBtn == v.getId()
					|| R.id.postFirstBtn == v.getId()) {
				try {
					// The static field is set before startActivity, so the new page can read the
					// group when it is created.
					AddGroupProductsActivity.circleObjOpt = EditGroupProductsActivity.circleObjOpt;
					Intent intent = new Intent(EditGroupProductsActivity.this,
							AddGroupProductsActivity.class);
					EditGroupProductsActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.editItem == v.getId()) {
				JSONObject itemObj = (JSONObject) v.getTag();
				try {
					final String itemId = itemObj.getString("id");
					popupComfirmDialog(itemId);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				Intent intent = new Intent(EditGroupProductsActivity.this,
						EditGroupProductsActivity.class);
				EditGroupProductsActivity.this.startActivity(intent);
			}

		}
	};

	private void popupComfirmDialog(final String itemId) {
		// A new dialog view is inflated on every call, but only the first one is used, because the
		// dialog is built once. The button listeners are reattached on each call, so confirm
		// always deletes the item from the latest tap.
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.confirm_del, null);
		if (null == delComfirmDialogView) {
			delComfirmDialogView = new CommonDialog(context, dialogView);
		}
		TextView delCancelBox = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		delCancelBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});
		TextView delConfirmBox = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		delConfirmBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				delItem(itemId);
			}
		});
		delComfirmDialogView.show();
	}

	/**
	 * delete an item
	 * 
	 * @param itemId
	 */
	public void delItem(final String itemId) {
		// Posts circle_id and item_ids to the delete endpoint on a worker thread and sends the
		// wrapped reply to delItemHandler. If the request throws, no message is sent and the list
		// stays as it is. The cancel below runs straight away, without waiting for the reply.
		try {
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> paramsMap = new HashMap<String, String>();
						paramsMap.put("circle_id", EditGroupProductsActivity.circleObjOpt
								.getString("id"));
						paramsMap.put("item_ids", itemId);
						String resp = (new RequestWS()).request(context,
								paramsMap,
								LesConst.WEB_SERVICE_ROOT
										+ "/profile/circle/deletecircleitems");
						Message respMsg = new Message();
						MsgWrapper.wrap(resp, respMsg);
						delItemHandler.sendMessage(respMsg);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		delComfirmDialogView.cancel();
	}

	/**
	 * update data set after a post deleted
	 * 
	 * @param itemIds
	 */
	public void updateDataSet(String itemIds) {
		JSONObject obj;
		// Rebuilds the adapter's array without the deleted ids. For example, "12,15" drops the
		// items whose id is 12 or 15. A null or empty itemIds keeps every item, and a null data
		// set leaves the adapter with an empty array.
		try {
			JSONArray newDataSet = new JSONArray();
			JSONArray dataSet = adapter.getItemArr();
			if (null != dataSet) {
				Map<String, String> idHash = new HashMap<String, String>();
				if (!Utils.isNullOrEmpty(itemIds)) {
					String[] itemIdsArr = itemIds.split(",");
					for (String itemIdStr : itemIdsArr) {
						idHash.put(itemIdStr, itemIdStr);
					}
				}
				for (int i = 0; i < dataSet.length(); ++i) {
					obj = dataSet.getJSONObject(i);
					Object curItemId = obj.get("id");
					// The id is turned into a string so that a numeric id 12 in the JSON matches
					// the "12" from the comma list.
					if (!idHash.containsKey("" + curItemId)) {
						newDataSet.put(obj);
					}
				}
			}
			adapter.setItemArr(newDataSet);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * These handlers are created in onCreate, on the main thread, so messages sent from the worker
	 * threads are handled there and can touch views.
	 */
	private Handler moreResultsHandler;
	private Handler newExchangeHandler;
	private Handler respHandler;
	private Handler delItemHandler;

}
