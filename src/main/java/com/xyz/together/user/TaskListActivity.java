/*
 * Shows a paged list of one user's products of type AppConst.TASK, fetched from the web service
 * path "/users/products" for the "user_id" passed in the intent extras. onCreate wires the views,
 * adds a loading footer to the list, and starts PullThread for the page at offset 0, whose reply
 * goes to respHandler, which parses the total count and the JSON list and builds the adapter. When
 * the list comes to rest with the footer as the last visible row, loadMore fetches the next page
 * on a background thread and moreResultsHandler appends it to the adapter's array. The flags
 * loading and hasMore, the count itemCount and the scroll positions kept by onScroll are shared
 * between these steps. The click listeners open user pages, products or ad links, and toggle the
 * favourite icon and count on screen before calling favPro.
 */
package com.xyz.together.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskListActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {
	private final Context context = this;

	private Handler respHandler;
	private Handler moreResultsHandler;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ImageView backBtnView;
	private LinearLayout noResultsFoundBoxView;

	public Dialog progressDialog;

	private ProductListRowAdapter adapter;
	/**
	 * Total count reported by the server in RESULT_COUNT; loadMore fetches nothing once the next
	 * offset reaches it.
	 */
	private int itemCount = 0;

	private String userId;

	private View loadMoreView;

	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_10, which stops
	 * further loads.
	 */
	private boolean hasMore = true;

	/**
	 * Blocks a second page request while one is running; set after loadMore is called and cleared
	 * when moreResultsHandler gets the reply.
	 */
	private boolean loading = false;

	/**
	 * Absolute list position of the last visible row, kept current by onScroll.
	 */
	private int visibleLastIndex = 0;

	private int visibleItemCount;

	/**
	 * Zero means the list has no header row; any other value shifts the footer position in
	 * onScrollStateChanged by one.
	 */
	private int hasHeader = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_task_list);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getString("user_id");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();

		// Footer for listview - loading next page
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);
		listViewView.addFooterView(loadMoreView);

		// Listener for listview scrolling
		listViewView.setOnScrollListener(this);

		listViewView.setOnItemClickListener(itemClickListener);

		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);

		// Handles the first page: msg.what equal to LesConst.YES means the bundle holds results;
		// any other code shows the connection message, and an exception while parsing shows the
		// data-unloaded message instead.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int respCode = msg.what;
					Bundle resData = msg.getData();
					if (respCode == LesConst.YES) {
						parseResults(resData);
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
		
		// Handles a next-page reply. The footer is hidden and loading cleared before anything
		// else, so a failed or empty reply still lets a later scroll try again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int respCode = msg.what;
					Bundle resData = msg.getData();
					if (respCode == LesConst.YES) {
						String json = resData.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(json)) {
							listMoreItems(json);

							adapter.notifyDataSetChanged();
							// Keeps the view near where the user was: with rows 5 to 14 visible,
							// visibleLastIndex is 14 and visibleItemCount 10, so the selection
							// becomes 14 - 10 + 2 = 6.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(context, getResources()
								.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// First load.
		Thread th = new PullThread();
		th.start();
	}
	
	/**
	 * Builds the request with the user id, the product type, the start offset "s" and the page
	 * size "l", and lets MsgWrapper.wrap fill msg from the response; on an exception the trace is
	 * printed and msg is left as it was.
	 */
	private void pullData(Message msg, int startIndex) {
		try {
			Map<String, String> reqData = new HashMap<String, String>();
			reqData.put("uid", "" + userId);
			reqData.put("product_type", AppConst.TASK);
			reqData.put("s", "" + startIndex);
			reqData.put("l", "" + LesConst.TOP_10);

			String target = LesConst.WEB_SERVICE_ROOT + "/users/products";
			MsgWrapper.wrap(new RequestWS().request(context, reqData, target), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PullThread extends Thread {
		@Override
		public void run() {
			// The thread gets its own Looper before the request. It is quit after the reply is
			// posted, so Looper.loop() returns and this thread ends.
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * The count is parsed with Utils.toIntValue; a missing list shows the no-results box rather
	 * than an empty list.
	 */
	private void parseResults(Bundle resData) {
		itemCount = Utils.toIntValue(resData.getString(AppConst.RESULT_COUNT));
		String json = resData.getString(AppConst.RESULT_LIST);

		if (json == null)
			showNoResults();
		else
			fillInitialResults(json);
	}

	private void showNoResults() {
		resultListBoxView.setVisibility(View.GONE);
		noResultsFoundBoxView.setVisibility(View.VISIBLE);

	}

	private void hideNoResults() {
		resultListBoxView.setVisibility(View.VISIBLE);
		noResultsFoundBoxView.setVisibility(View.GONE);

	}

	private void fillInitialResults(String json) {
		if (json != null) {
			listResults(json);
		} else {
			showNoResults();
		}
	}

	/**
	 * An empty string is treated like a missing list. Otherwise the adapter is rebuilt and set on
	 * the list, and the list is scrolled back to the top.
	 */
	private void listResults(String json) {
		loadFailedBoxView.setVisibility(View.GONE);
		if (Utils.isNullOrEmpty(json))
			showNoResults();
		else {
			initAdapter(json);

			setListAdapter(adapter);

			adapter.notifyDataSetChanged();

			listViewView.scrollTo(0, 0);
		}
	}

	/**
	 * The JSONArray itself is handed to the adapter, and the no-results box is shown or hidden by
	 * its length.
	 */
	private void initAdapter(String json) {
		JSONArray data = null;
		try {
			if (json != null) {
				data = new JSONArray(json);
			}
			if (data.length() == 0)
				showNoResults();
			else
				hideNoResults();

			adapter = new ProductListRowAdapter(context, R.layout.product_item_row,
					data, commonActivityListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends straight into the adapter's own array, so the notifyDataSetChanged call in
	 * moreResultsHandler is enough to show the new rows.
	 */
	private void listMoreItems(String json) {
		try {
			JSONArray data = new JSONArray(json);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < data.length(); i++) {
				itemArr.put(data.getJSONObject(i));
			} 
			if (data.length() < LesConst.TOP_10) {
				hasMore = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			} else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
	                || R.id.adderPhoto0 == v.getId() || R.id.adderPhoto1 == v.getId()
	                || R.id.posterName0 == v.getId() || R.id.posterName1 == v.getId()) {
				// The tag of these views carries the user id of the person whose page is opened.
				String userId = v.getTag().toString();
				Bundle args = new Bundle();
				args.putString("user_id", userId);
				Intent intent = new Intent(context, 
						UserHomeActivity.class);
				intent.putExtras(args);
				startActivity(intent);
			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				try {
					JSONObject product = (JSONObject) v.getTag();
					goToProduct(product);
				} catch (Exception e) {
				}
			} else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String tag = v.getTag().toString();
					// The tag is "on" or "off" followed by the product id: for "on42" the id is
					// "42", and the "on" prefix means the product is liked now, so the count drops
					// by one and the icon turns off.
					String proId = tag.replace("on", "").replace("off", "");
					ImageView favIcon;
					// The count view may be named favsCount, favsCount0 or favsCount1 in the
					// icon's parent, so each name is tried in turn.
					TextView faveCountView = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount);
					if (faveCountView == null) {
						faveCountView = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount0);
					}
					if (faveCountView == null) {
						faveCountView = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount1);
					}
					int count = Utils.toIntValue(faveCountView.getText());
					if (tag.startsWith("on")) {
						faveCountView.setText(""+(--count));
						favIcon = (ImageView) v;
						favIcon.setImageResource(R.drawable.ilike_off);
						favIcon.setTag("off" + proId);
						faveCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						faveCountView.setText(""+(++count));
						favIcon = (ImageView) v;
						favIcon.setImageResource(R.drawable.ilike_on);
						favIcon.setTag("on" + proId);
						faveCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					// The icon and count are changed on screen before favPro is called, not after
					// it returns.
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (R.id.proItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				JSONObject product = null;
				// A row's tag may be a view holder wrapping the product or the product JSONObject
				// itself.
				if (view.getTag() instanceof ProductItemListHolder) {
					product = ((ProductItemListHolder) view.getTag()).item;
				} else {
					product = (JSONObject) view.getTag();
				}
				goToProduct(product);
			} else if (R.id.adItem == view.getId()) {
				// An ad row's tag is a URL string, opened with an ACTION_VIEW intent.
				String url = (String) view.getTag();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 10 items and no header, the last data row is at 9 and the footer at 10; the next
		// page is asked for only when the list is idle, the footer is the last visible row and no
		// load is running, and 10 is then passed as the start offset.
		int itemsLastIndex = adapter.getCount() - 1 + (hasHeader==0? 0 : 1); // Index of last item for data loaded.
		int lastIndex = itemsLastIndex + 1; // Plus 1 load more "item" of footer.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			// Load the next page
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * Fetches only while start is below itemCount and hasMore holds. The reply is posted to
	 * moreResultsHandler from a plain thread that, unlike PullThread, prepares no Looper.
	 */
	public void loadMore(final int start) {
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("user_id", userId);
		bundle.putString("l", "" + pageSize);
		Intent intent = new Intent(context,
				TaskListActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
