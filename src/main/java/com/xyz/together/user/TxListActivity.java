/*
 * Shows a paged list of a user's digital products fetched from the web service, and loads further
 * pages as the user scrolls to the end. onCreate wires the views and starts PullThread, whose
 * first-page request posts its Message to respHandler, which builds the adapter through
 * parseResults, fillInitialResults and listResults. Scrolling to the footer row while idle calls
 * loadMore on a new thread, and its reply reaches moreResultsHandler, which appends to the
 * adapter's array. The fields itemCount, hasMore and loading, shared by these steps, decide
 * whether another page is requested.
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

import com.xyz.adapter.JsonColsProductListAdapter;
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

public class TxListActivity extends ListActivityBase implements AbsListView.OnScrollListener{

	private final Context context = this;

	private ImageView backBtnView;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout noResultsFoundBoxView;

	public Dialog progressDialog;

	private String userId;

	private JsonColsProductListAdapter adapter;

	private View loadMoreView;
	/**
	 * Total record count reported by the server on the first load; loadMore asks for another page
	 * only while its start index is below it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared by listMoreItems once a page returns fewer than LesConst.TOP_10 records, which ends
	 * further paging.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	/**
	 * Position of the last visible row, kept by onScroll and compared with the footer position
	 * when scrolling stops.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Zero means the list has no header row; any other value shifts the footer position by one.
	 */
	private int hasHeader = 0;

	private Handler respHandler; 
	private Handler moreResultsHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_user_tx_list);

		// Without extras userId stays null, and pullData then sends the text "null" as uid,
		// because "" + null yields it.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			userId = b.getString("user_id");
		}

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		listViewView = getListView();

		// The footer row is added once and its spinner animation started here; moreResultsHandler
		// hides it after each extra page arrives.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox); 

		// Runs for the first page: the loading box is hidden first so that either the list or the
		// failure box replaces it.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(LinearLayout.GONE);
					int flag = msg.what;
					Bundle data = msg.getData();

					if (flag == LesConst.YES) {
						parseResults(data);
					}
					else {
						// Any result other than LesConst.YES is shown as a connection problem; a
						// thrown exception is shown as data not loaded instead.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
					}
				}
				catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// loading is cleared before the result is checked, so a failed or empty page
					// still lets the next scroll stop trigger a request.
					loadMoreView.setVisibility(LinearLayout.GONE);
					loading = false;
					int flag = msg.what;
					Bundle data = msg.getData();

					if (flag == LesConst.YES) {
						String results = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(results)) {
							listMoreItems(results);
							adapter.notifyDataSetChanged();						
							// visibleLastIndex - visibleItemCount + 2 equals the first visible
							// position plus one; with rows 3 to 7 visible (last 7, count 5) it
							// selects row 4.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
					else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The first page is fetched off the main thread; until respHandler runs, adapter is not
		// set.
		new PullThread().start();
	}

	/**
	 * Blocks on the network, so it is only called from worker threads; MsgWrapper.wrap fills msg
	 * from the response text, and if the request throws, msg is sent on as created.
	 */
	private void pullData(Message msg, int idx) {
		try {
			// params
			// "uid" = 用户ID
			// "product_type" = 产品类型
			// "s" = 起始位序
			// "l" = 要取的记录数

			Map<String, String> postData = new HashMap<String, String>();
			postData.put("uid", "" + userId);
			postData.put("product_type", AppConst.DIGITAL);
			// idx is the record start position and TOP_10 the page length, so every request asks
			// for at most that many records.
			postData.put("s", "" + idx);
			postData.put("l", "" + LesConst.TOP_10);

			RequestWS request = new RequestWS();
			String respStr = request.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/users/products");

			MsgWrapper.wrap(respStr, msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseResults(Bundle bundle) {
		// itemCount is read even when the list is missing, so loadMore always compares against the
		// latest server count.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String strResults = bundle.getString(AppConst.RESULT_LIST);
		// Only a missing list goes straight to the empty view here; an empty string is caught
		// later by listResults.
		if (strResults == null) {
			showNoResults();
		}
		else {
			fillInitialResults(strResults);
		}
	}

	private void showNoResults() {
		resultListBoxView.setVisibility(LinearLayout.GONE);
		noResultsFoundBoxView.setVisibility(LinearLayout.VISIBLE);
	}

	private void hideNoResults() {
		resultListBoxView.setVisibility(LinearLayout.VISIBLE);
		noResultsFoundBoxView.setVisibility(LinearLayout.GONE);
	}

	private void fillInitialResults(String strResults) {
		if (strResults != null) {
			listResults(strResults); 
		}
		else {
			showNoResults();
		}
	}

	private void listResults(String strResults) {
		// A successful response hides any earlier failure box before the list or the empty view is
		// shown.
		loadFailedBoxView.setVisibility(LinearLayout.GONE);

		if (Utils.isNullOrEmpty(strResults)) {
			showNoResults();
		}
		else {
			initAdapter(strResults);

			this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Returns the list to the top after the adapter is replaced.
			listViewView.scrollTo(0, 0);
		}
	}

	/**
	 * Parses the JSON array, toggles the empty view by its length, and builds a two-column adapter
	 * that reports clicks on its item views to activityListener.
	 */
	private void initAdapter(String strResults) {
		JSONArray jsonArr = null;
		try {
			if (strResults != null) {
				jsonArr = new JSONArray(strResults);
			}
			if (jsonArr.length() == 0) {
				showNoResults();
			}
			else {
				hideNoResults();
			}

			adapter = new JsonColsProductListAdapter(
					context,
					R.layout.list_item_2cols_box,
					jsonArr,
					activityListener,
					rootActivityListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void listMoreItems(String results) {
		try {
			JSONArray jsonArr = new JSONArray(results);
			// New records go into the adapter's own array, so notifyDataSetChanged in
			// moreResultsHandler is enough to show them without a new adapter.
			JSONArray proArr = adapter.getProArr();
			for (int i = 0; i < jsonArr.length(); i ++) {
				proArr.put(jsonArr.getJSONObject(i));
			}

			// A short page, for example 7 records when TOP_10 is requested, means the server has
			// nothing after it.
			if (jsonArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}			
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount - 此刻实际显示的总行数 + 此刻隐去的总行数

		this.visibleItemCount = visibleItemCount;
		// With first visible row 3 and 5 rows visible, the last visible index is 7.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// adapter.getCount() - 实际增加的列表项目数
		// (hasHeader == 0 ? 0 : 1) - 是否多余一个列表表头

		int lastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1) + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex
				&& !loading) {
			// The start index is twice the footer position, so with 5 adapter rows the request
			// starts at record 10.
			loadMore(lastIndex * 2);
			loading = true;
		}
	}

	public void loadMore(final int idx) {
		// When idx reaches itemCount or no more pages exist, no request is made and the footer
		// stays as it is.
		if (idx < itemCount && hasMore) {
			loadMoreView.setVisibility(LinearLayout.VISIBLE);   

			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, idx);
					// The reply is posted through moreResultsHandler so that list changes happen
					// on the thread that owns the handler.
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		}
		else {
			loading = false;
		}		
	}

	/**
	 * Refresh starts a fresh instance of this screen with the same user id and the inherited
	 * pageSize as "l".
	 */
	protected void reloadPage() {
		Bundle b = new Bundle();
		b.putString("user_id", userId);
		b.putString("l", "" + pageSize);
		Intent intent = new Intent(context, TxListActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}
			else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				// Poster and adder views carry the user id as their tag; it opens that user's home
				// screen.
				String userId = v.getTag().toString();
				Bundle b = new Bundle();
				b.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
			else if (R.id.favsIcon == v.getId()
					|| R.id.favsIcon0 == v.getId()
					|| R.id.favsIcon1 == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String tag = v.getTag().toString();
					// Favourite icons are tagged "on" or "off" followed by the product id, so
					// stripping both prefixes leaves the id.
					String productId = tag.replace("on", "").replace("off", "");

					LinearLayout parent = (LinearLayout)v.getParent();

					// The count view may carry any of three ids depending on the layout, so each
					// is tried in turn within the icon's parent.
					TextView favsCountView = (TextView)parent.findViewById(R.id.favsCount);
					if (favsCountView == null) favsCountView = (TextView)parent.findViewById(R.id.favsCount0);
					if (favsCountView == null) favsCountView = (TextView)parent.findViewById(R.id.favsCount1);

					int favs = Utils.toIntValue(favsCountView.getText());

					// The tap toggles state locally: "on" drops the count by one and switches to
					// the off icon, otherwise the count rises; favPro then sends the product id.
					if (tag.startsWith("on")) {
						favsCountView.setText("" + (--favs));
						ImageView favsImage = (ImageView)v; 
						favsImage.setImageResource(R.drawable.ilike_off);
						favsImage.setTag("off" + productId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					}
					else {
						favsCountView.setText("" + (++favs));
						ImageView favsImage = (ImageView)v; 
						favsImage.setImageResource(R.drawable.ilike_on);
						favsImage.setTag("on" + productId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}

					favPro(productId);
				}
				else {
					// Favouriting needs a logged-in user; otherwise the login window is shown and
					// nothing changes.
					popupLoginWindow(null);
				}
			}
			else if (R.id.proItem == v.getId()
					|| R.id.colItem0 == v.getId()
					|| R.id.colItem1 == v.getId()) {
				try {
					// If the tag is not a JSONObject the cast throws and the tap is ignored.
					JSONObject proItem = (JSONObject)v.getTag();
					goToProduct(proItem);
				}
				catch (Exception e) {
					
				}
			}
			else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}		
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (R.id.proItem == view.getId()
					|| R.id.colItem0 == view.getId()
					|| R.id.colItem1 == view.getId()) {
				JSONObject proItem;
				// Row views may carry a ProductItemListHolder wrapping the product, or the product
				// JSON itself, depending on how the adapter tagged them.
				if (view.getTag() instanceof ProductItemListHolder) {
					proItem = ((ProductItemListHolder)view.getTag()).item;
				}
				else {
					proItem = (JSONObject)view.getTag();
				}
				goToProduct(proItem);
			}
			else if (R.id.adItem == view.getId()) {
				// Ad rows carry a URL string as their tag, which is opened with a VIEW intent.
				Uri uri = Uri.parse((String)view.getTag()); 
				Intent intent = new Intent(); 
				intent.setAction("android.intent.action.VIEW"); 
				intent.setData(uri); 
				context.startActivity(intent); 
			}
		}
	};

	class PullThread extends Thread {
		public void run() {
			// The looper is quit before Looper.loop, so this thread ends after the single request.
			Looper.prepare();

			Message msg = new Message();
			// The first page always starts at record 0.
			pullData(msg, 0);
			respHandler.sendMessage(msg);

			Looper.myLooper().quit();
			Looper.loop();
		}
	}

}
