/*
 * Shows a paged list of materials for a product or album, fetched from the web service, and lets
 * the user view, edit, delete or send them. onCreate wires the views and starts a background
 * thread whose pullData result reaches respHandler on the main thread, which builds the adapter.
 * Scrolling the footer into view while idle fetches the next page through loadMore and
 * moreResultsHandler, which append to the adapter's array. Clicks on the screen, the rows and the
 * dialogs go through one listener that dispatches by view id. Each network call runs on its own
 * thread and posts a Message, filled by MsgWrapper from the reply, to a handler that updates the
 * list or shows a toast.
 */
package com.xyz.together.profile.product.material;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.MaterialListAdapter;
import com.xyz.adapter.holder.MaterialListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ItemPhotoGalleryActivity;
import com.xyz.together.product.ItemVideoGalleryActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends ListActivityBase implements OnScrollListener {

	private final Context context = this;

	/**
	 * Total count reported by the server with the first page; loadMore makes no request once the
	 * start offset reaches it.
	 */
	private int itemCount = 0;

	private ImageView refreshBtnView;

	private RelativeLayout bannerBoxView;

	private String productId;

	private String albumId;

	/**
	 * Any non-empty value hides the banner in onCreate; reloadPage does not carry it over.
	 */
	private String hasBar;

	/**
	 * The value "send" makes a row tap send the item instead of opening a gallery, and, with an
	 * album id, shows the pick-all button.
	 */
	private String opt;

	/**
	 * Sent with every send request, so the server ties the sent item or album to this id.
	 */
	private String checkId;

	private TextView pageTitleView;

	private ImageView backBtnView;

	private ImageView newBtnView;

	private Button pickAllView;

	private LinearLayout dataLoadingBoxView;

	private LinearLayout loadFailedBoxView;

	private TextView loadFailedTextView;

	private LinearLayout tabBoxEmptyView;

	private ImageView tabEmptyIconView;

	private TextView tabEmptyView;

	private MaterialListAdapter adapter;

	private Handler respHandler;

	private Handler moreResultsHandler;

	private Handler sendItemHandler;

	/**
	 * Last values reported by onScroll. visibleLastIndex is firstVisibleItem + visibleItemCount -
	 * 1, and it is compared with the footer position to trigger paging.
	 */
	private int visibleItemCount;

	/**
	 * Cleared when a page returns fewer than LesConst.TOP_10 items; after that loadMore makes no
	 * further requests.
	 */
	private boolean hasMore = true;

	/**
	 * Set when a page request starts and cleared by moreResultsHandler, so repeated idle scrolls
	 * at the bottom do not start overlapping requests.
	 */
	private boolean loading = false;

	private int visibleLastIndex = 0;

	/**
	 * Footer row with a spinning image, shown while a further page is loading.
	 */
	private View loadMoreView;

	/**
	 * Passed to the adapter; onCreate falls back to "seller" when the extra is missing.
	 */
	private String role;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);
		// page meta
		Intent intent = getIntent();
		// Extras are read only when an intent exists; without one every launch field stays null,
		// role included.
		if (intent != null) {
			this.productId = intent.getStringExtra(LesConst.PRODUCT_ID);
			this.albumId = intent.getStringExtra(LesConst.ALBUM_ID);
			this.hasBar = intent.getStringExtra("has_bar");
			this.opt = intent.getStringExtra("opt");
			this.checkId = intent.getStringExtra("check_id");
			this.role = intent.getStringExtra("role");
			if (this.role == null) {
				this.role = "seller";
			}
		}
		// banner-box
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		if (!Utils.isNullOrEmpty(hasBar)) {
			bannerBoxView.setVisibility(View.GONE);
		}
		// back button
		this.backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		// page-meta
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.check_material));
		// new
		this.newBtnView = (ImageView) findViewById(R.id.newBtn);
		newBtnView.setOnClickListener(activityListener);
		newBtnView.setVisibility(View.VISIBLE);
		// pick all
		this.pickAllView = (Button) findViewById(R.id.pickAll);
		pickAllView.setOnClickListener(this.activityListener);
		// Pick all sends the whole album, so the button appears only in send mode and only when an
		// album id is known.
		if ("send".equals(opt) && !Utils.isNullOrEmpty(albumId)) {
			pickAllView.setVisibility(View.VISIBLE);
		}
		// data loading-box
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		this.refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		// result-list
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		this.loadMoreView = getLayoutInflater().inflate(R.layout.load_more,
				null);
		Animation animation = AnimationUtils.loadAnimation(this.context,
				R.anim.loading_animation);
		View loadingImgView = loadMoreView.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(animation);
		// The footer is added before listResults sets the adapter, which older ListView versions
		// require. Its list position equals the adapter count, and onScrollStateChanged relies on
		// that.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		// no-result
		this.tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);

		// get data
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// hide loading
					dataLoadingBoxView.setVisibility(View.GONE);
					int ok = msg.what;
					Bundle data = msg.getData();
					if (ok == LesConst.YES) {
						parseResults(data);
					} else {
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
			@Override
			public void handleMessage(Message msg) {
				try {
					// hide loading-more
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int ok = msg.what;
					Bundle data = msg.getData();
					if (ok == LesConst.YES) {
						String resultList = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// visibleLastIndex - visibleItemCount + 1 is the first visible row, so
							// this selects the row just below it. With rows 4 to 10 visible (count
							// 7) it gives 10 - 7 + 2 = 5.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 1 + 1);
						}
					} else {
						Toast.makeText(
								ListActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		class PullThread extends Thread {
			@Override
			public void run() {
				// Looper.loop() does not return until the looper is quit, so it is quit after
				// posting the one message and this thread then ends.
				Looper.prepare();
				Message msg = new Message();
				// Start offset 0 fetches the first page.
				pullData(msg, 0);
				respHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}
		new PullThread().start();

		// sendItemHandler
		this.sendItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// This is the reply to sendItem. On success a toast is shown and the screen
					// closes; on failure the screen stays open.
					int ok = msg.what;
					Bundle data = msg.getData();
					if (ok == LesConst.YES) {
						Toast.makeText(ListActivity.this,
								getResources().getString(R.string.sended),
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(
								ListActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// delItemHandler
		this.delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// itemId comes from the reply data, not from the tapped row. The failure paths
				// return before the list is touched.
				String itemId = null;
				try {
					int ok = msg.what;
					Bundle data = msg.getData();
					if (ok == LesConst.YES) {
						Toast.makeText(ListActivity.this,
								getResources().getString(R.string.REMOVED),
								Toast.LENGTH_SHORT).show();
						itemId = data.getString("item_id");
					} else {
						Toast.makeText(
								ListActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Rebuilds the list without the rows whose id matches, ignoring case. If the
					// reply carries no item_id, equalsIgnoreCase(null) is false for every row and
					// the list stays as it was.
					JSONArray dataArr = new JSONArray();
					JSONArray itemArr = adapter.getItemArr();
					for (int i = 0; i < itemArr.length(); i++) {
						JSONObject obj = itemArr.getJSONObject(i);
						String objId = obj.getString("id");
						if (!objId.equalsIgnoreCase(itemId)) {
							dataArr.put(obj);
						}
					}
					adapter.setItemArr(dataArr);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		};

		// updateItemHandler
		this.updateItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				String itemId = null;
				String title = null;
				String desc = null;
				try {
					int ok = msg.what;
					Bundle data = msg.getData();
					if (ok == LesConst.YES) {
						// The edit dialog closes only on success, so a failed save leaves the
						// typed text in place.
						hideEditDialog();
						Toast.makeText(ListActivity.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();
						itemId = data.getString("item_id");
						title = data.getString("title");
						desc = data.getString("desc");
					} else {
						Toast.makeText(
								ListActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONArray itemArr = adapter.getItemArr();
					// Edits the matching row's JSON in place and stops at the first match, then
					// redraws.
					for (int i = 0; i < itemArr.length(); i++) {
						JSONObject obj = itemArr.getJSONObject(i);
						String objId = obj.getString("id");
						if (objId.equalsIgnoreCase(itemId)) {
							obj.put("title", title);
							obj.put("desc", desc);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		};

	}

	// view listener
	private OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Row tags come from the adapter, dialog button tags from the dialog builders below;
			// the branch is chosen by the clicked view's id.
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.materialItem == v.getId()) {
				try {
					// A row tag may be a MaterialListHolder or the item JSON itself. Any other tag
					// type throws on the cast, and the catch ignores the tap.
					Object object = v.getTag();
					JSONObject itemObj = null;
					if (object instanceof MaterialListHolder) {
						MaterialListHolder holder = (MaterialListHolder) object;
						itemObj = holder.getItem();
					} else {
						itemObj = (JSONObject) object;
					}
					if (itemObj != null) {
						String itemId = itemObj.getString("id");
						// In send mode the tap sends the item. Otherwise a non-empty video_url
						// opens the video gallery before any photo is considered, and an item with
						// neither opens nothing.
						if ("send".equals(opt)) {
							sendItem(itemId, "material");
						} else {
							String photoUrl = "";
							// getString throws when video_url is absent, so such an item opens no
							// gallery, even if it has a photo.
							String videoUrl = itemObj.getString("video_url");
							JSONObject photo = null;
							if (itemObj.has("photo")) {
								photo = itemObj.getJSONObject("photo");
							}
							if (!Utils.isNullOrEmpty(videoUrl)) {
								Bundle bundle = new Bundle();
								bundle.putString("video_url", videoUrl);
								Intent intent = new Intent(ListActivity.this,
										ItemVideoGalleryActivity.class);
								intent.putExtras(bundle);
								ListActivity.this.startActivity(intent);
							} else if (photo != null) {
								photoUrl = photo.getString("url");
								Bundle bundle = new Bundle();
								bundle.putString("photo_url", photoUrl);
								Intent intent = new Intent(ListActivity.this,
										ItemPhotoGalleryActivity.class);
								intent.putExtras(bundle);
								ListActivity.this.startActivity(intent);
							}
						}
					}
				} catch (Exception e) {
				}
			} else if (R.id.itemOpt == v.getId()) {
				try {
					Object object = v.getTag();
					JSONObject itemObj = null;
					if (object instanceof MaterialListHolder) {
						MaterialListHolder holder = (MaterialListHolder) object;
						itemObj = holder.getItem();
					} else {
						itemObj = (JSONObject) object;
					}
					if (itemObj != null) {
						showItemOptDialog(itemObj);
					}
				} catch (Exception e) {
				}
			} else if (R.id.modBtn == v.getId()) {
				// showItemOptDialog tagged both of its buttons with the item JSON.
				JSONObject item = (JSONObject) v.getTag();
				// close pop-up
				hideItemOptDialog();
				// pop-up modify dialog
				popupEditDialog(item);
			} else if (R.id.delBtn == v.getId()) {
				JSONObject item = (JSONObject) v.getTag();
				// close pop-up
				hideItemOptDialog();
				// pop-up delete dialog
				popupComfirmDialog(item);
			} else if (R.id.delCancel == v.getId()) {
				hideDelComfirmDialog();
			} else if (R.id.delConfirm == v.getId()) {
				// popupComfirmDialog tagged the confirm button with the item's id string, or with
				// null when the item had no id.
				String itemId = (String) v.getTag();
				hideDelComfirmDialog();
				// delete item
				delItem(itemId);
			} else if (R.id.newBtn == v.getId()) {
				// new material
				Bundle bundle = new Bundle();
				// The new-material screen gets the product id under the key pro_id.
				bundle.putString("pro_id", productId);
				Intent intent = new Intent(ListActivity.this,
						PickMaterialTypeActivity.class);
				intent.putExtras(bundle);
				ListActivity.this.startActivity(intent);
			} else if (R.id.pickAll == v.getId()) {
				sendItem(albumId, "album");
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	/**
	 * Fills msg with the server's reply for one page of LesConst.TOP_10 items beginning at start,
	 * limited to the product and/or album when those ids are set. It runs on a worker thread. On
	 * any exception the stack trace is printed and msg is left as it was before the call.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(productId)) {
				params.put("product_id", productId);
			}
			if (!Utils.isNullOrEmpty(albumId)) {
				params.put("album_id", albumId);
			}
			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_10);
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/materials/list";
			RequestWS task = new RequestWS();
			String resp = task.request(this.context, params, url);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseResults(Bundle data) {
		// itemCount is the server's total and later serves as the paging limit. A null list shows
		// the empty view and builds no adapter.
		this.itemCount = Utils.toIntValue(data
				.getString(AppConst.RESULT_COUNT));
		String jsonText = data.getString(AppConst.RESULT_LIST);
		if (jsonText == null) {
			showNoResults();
		} else {
			fillInitialResults(jsonText);
		}
	}

	private void fillInitialResults(String jsonText) {
		if (jsonText != null) {
			listResults(jsonText);
		} else {
			showNoResults();
		}
	}

	/**
	 * An empty string shows the empty view without building an adapter. Otherwise the adapter is
	 * rebuilt from scratch, replacing any earlier list, and the view scrolls to the top.
	 */
	private void listResults(String jsonText) {
		// init load-failed
		loadFailedBoxView.setVisibility(View.GONE);
		if (Utils.isNullOrEmpty(jsonText)) {
			this.showNoResults();
		} else {
			// list results
			initAdapter(jsonText);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}

	private void hideNoResults() {
		tabBoxEmptyView.setVisibility(View.GONE);
	}

	private void showNoResults() {
		tabBoxEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * A zero-length array still gets an adapter but also shows the empty view. Text that is not a
	 * JSON array throws; the stack trace is printed and the adapter field keeps its previous
	 * value.
	 */
	private void initAdapter(String jsonText) {
		JSONArray dataArr = null;
		try {
			if (jsonText != null) {
				dataArr = new JSONArray(jsonText);
			}
			if (dataArr.length() == 0) {
				this.showNoResults();
			} else {
				this.hideNoResults();
			}
			// The adapter receives activityListener for row clicks and rootActivityListener from
			// the base class, along with role and opt.
			adapter = new MaterialListAdapter(this.context,
					R.layout.material_list_item, dataArr, role, opt,
					activityListener, rootActivityListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends each object of the next page to the array returned by adapter.getItemArr(). A page
	 * shorter than LesConst.TOP_10 means the server has nothing further, so hasMore is cleared.
	 */
	private void listMoreItems(String jsonText) {
		try {
			JSONArray nextArr = new JSONArray(jsonText);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < nextArr.length(); i++) {
				JSONObject obj = nextArr.getJSONObject(i);
				itemArr.put(obj);
			}
			if (nextArr.length() < LesConst.TOP_10) {
				this.hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Called repeatedly while scrolling; it only records the window, which
		// onScrollStateChanged tests when scrolling stops.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits right after the last item, so its position equals adapter.getCount().
		// With 10 items the footer is at position 10, and visible rows 4 to 10 make
		// visibleLastIndex 10, which triggers loadMore(10).
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			// loading blocks a second request while one is still in flight.
			if (!this.loading) {
				this.loadMore(lastIndex);
				this.loading = true;
			}
		}
	}

	/**
	 * start is the number of items already listed and is sent as the server offset. No request is
	 * made once start has reached the server total or the last page was short. For example, with
	 * itemCount 23, start 20 fetches and start 30 does not.
	 */
	public void loadMore(int start) {
		if (start >= itemCount || !this.hasMore) {
			this.loading = false;
		} else {
			loadMoreView.setVisibility(View.VISIBLE);
			// The worker posts its one Message to moreResultsHandler, which runs on the main
			// thread and updates the views.
			class MoreDataThread extends Thread {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}
			new MoreDataThread().start();
		}
	}

	@Override
	protected void reloadPage() {
		// data params
		Bundle loParams = new Bundle();
		// This starts a fresh instance carrying the launch extras and page size, and closes this one.
		// has_bar is not passed on: the fresh instance stands alone, outside any tab host.
		if (this.productId != null) {
			loParams.putString(LesConst.PRODUCT_ID, this.productId);
		}
		if (this.albumId != null) {
			loParams.putString(LesConst.ALBUM_ID, this.albumId);
		}
		// pageSize comes from the base class and is passed on as l.
		loParams.putString("l", "" + this.pageSize);
		loParams.putString("opt", this.opt);
		loParams.putString("check_id", this.checkId);
		loParams.putString("role", this.role);
		Intent intent = new Intent(ListActivity.this, ListActivity.class);
		intent.putExtras(loParams);
		startActivity(intent);
		// Inside a tab host finish would close the host too, so only a standalone screen closes.
		if (getParent() == null) {
			finish();
		}
	}

	/**
	 * Sends either one material (item type "material") or a whole album (item type "album") for
	 * checkId on a worker thread; sendItemHandler handles the reply.
	 */
	private void sendItem(final String itemId, final String itemType) {
		class SendItem extends Thread {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", itemId);
				params.put("item_type", itemType);
				params.put("check_id", checkId);
				RequestWS task = new RequestWS();
				String url = LesConst.WEB_SERVICE_ROOT
						+ "/profile/checks/sendmaterial";
				String resp = task.request(context, params, url);
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				sendItemHandler.sendMessage(msg);
			}
		}
		new SendItem().start();
	}

	/**
	 * Created on first use and reused for every item.
	 */
	TransparentDialog optDialogView = null;

	private void hideItemOptDialog() {
		if (this.optDialogView != null) {
			this.optDialogView.cancel();
		}
	}

	private void showItemOptDialog(JSONObject itemObj) {
		if (optDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			View popupView = inflater.inflate(
					R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(this.context, popupView);
		}
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		RelativeLayout modBtn = (RelativeLayout) optDialogView
				.findViewById(R.id.modBtn);
		// Tagging on every show makes the buttons act on the item opened last, not on the one the
		// dialog was first built for.
		modBtn.setTag(itemObj);
		modBtn.setOnClickListener(this.activityListener);

		RelativeLayout delBtn = (RelativeLayout) optDialogView
				.findViewById(R.id.delBtn);
		delBtn.setTag(itemObj);
		delBtn.setOnClickListener(this.activityListener);

		ImageView popupClose = (ImageView) optDialogView
				.findViewById(R.id.closePopup);
		// A new close listener is set on each show, replacing the previous one.
		popupClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.cancel();
			}
		});
		optDialogView.show();
	}

	private CommonDialog delComfirmDialogView;

	private void hideDelComfirmDialog() {
		if (this.delComfirmDialogView != null) {
			this.delComfirmDialogView.cancel();
		}
	}

	/**
	 * The dialog is built once and reused; each call rebinds the confirm button to the new item's
	 * id and resets the title text.
	 */
	private void popupComfirmDialog(JSONObject item) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View popupView = inflater.inflate(R.layout.confirm_del, null);
		if (this.delComfirmDialogView == null) {
			this.delComfirmDialogView = new CommonDialog(context, popupView);
		}
		String itemId = null;
		try {
			// An item without an id leaves itemId null, and the confirm button then passes that
			// null to delItem.
			itemId = item.getString("id");
		} catch (Exception e) {
		}
		TextView dialogPageTitleView = (TextView) delComfirmDialogView
				.findViewById(R.id.pageTitle);
		dialogPageTitleView.setText(getResources().getString(
				R.string.update_sh_confirm));
		TextView delCancel = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(activityListener);
		TextView delConfirm = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		delConfirm.setTag(itemId);
		delConfirm.setOnClickListener(activityListener);
		delComfirmDialogView.show();
	}

	// delItem
	private Handler delItemHandler;

	/**
	 * Asks the server to remove the item on a worker thread; delItemHandler then drops the row
	 * named in the reply.
	 */
	public void delItem(final String itemId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + itemId);
				String url = LesConst.WEB_SERVICE_ROOT
						+ "/profile/materials/removeitem";
				String resp = new RequestWS().request(context, params, url);
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				delItemHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	// dialog
	private TransparentDialog editDialogView;

	private void hideEditDialog() {
		if (this.editDialogView != null) {
			this.editDialogView.cancel();
		}
	}

	// pop-up dialog
	private void popupEditDialog(final JSONObject item) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View popupView = inflater.inflate(
				R.layout.common_update_meta_box, null);
		// An open reused dialog is dismissed first, so the show call below reopens it with fresh
		// content.
		if (this.editDialogView == null) {
			this.editDialogView = new TransparentDialog(this.context, popupView);
		} else {
			this.editDialogView.dismiss();
		}
		this.editDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);

		final EditText titleInpView = (EditText) this.editDialogView
				.findViewById(R.id.titleInp);
		final EditText descInpView = (EditText) this.editDialogView
				.findViewById(R.id.descInp);
		try {
			String title = item.getString("title");
			String desc = item.getString("desc");
			// Empty title or desc values clear the input, as the dialog is reused.
			if (!Utils.isNullOrEmpty(title)) {
				titleInpView.setText(title);
			} else {
				titleInpView.setText("");
			}
			if (!Utils.isNullOrEmpty(desc)) {
				descInpView.setText(desc);
			} else {
				descInpView.setText("");
			}
			titleInpView.requestFocus();
		} catch (Exception e) {
		}
		TextView submitBtn = (TextView) this.editDialogView
				.findViewById(R.id.submitBtn);
		// The listener is replaced on each popup, so submit saves the item this popup was opened
		// for. Both inputs are trimmed before sending.
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String itemId = item.getString("id");
					String title = titleInpView.getText().toString().trim();
					String desc = descInpView.getText().toString().trim();
					updateItem(itemId, title, desc);
				} catch (Exception e) {
				}
			}
		});
		this.editDialogView.show();
	}

	// updateItem
	private Handler updateItemHandler;

	/**
	 * Saves the new title and description on a worker thread; on success updateItemHandler closes
	 * the dialog and patches the row. The "" + concatenation turns a null value into the text
	 * "null".
	 */
	public void updateItem(final String itemId, final String title,
			final String desc) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + itemId);
				params.put("title", "" + title);
				params.put("desc", "" + desc);
				String url = LesConst.WEB_SERVICE_ROOT
						+ "/profile/materials/updateitem";
				RequestWS task = new RequestWS();
				String resp = task.request(context, params, url);
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				updateItemHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

}
