/*
 * Shows a paged list of taste posts, fetched for the user id passed in the "user_id" extra or
 * without a user filter when that id is 0. onCreate wires the views and starts PullThread, which
 * calls pullData off the UI thread and hands the wrapped reply to respHandler to build the
 * adapter. Scrolling to the footer row while idle calls loadMore, which fetches the next page on
 * another thread and sends it to moreResultsHandler to append rows. The loading, hasMore and
 * itemCount fields are shared between the scroll callbacks and both handlers to keep page requests
 * from overlapping or running past the end.
 */
package com.xyz.together.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.xyz.adapter.JsonTasteListAdapter;
import com.xyz.adapter.holder.RowTasteListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.taste.AddTasteActivity;
import com.xyz.together.taste.TasteActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TasteListActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private LinearLayout dataLoadingBoxView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private RelativeLayout backBtnBoxView;
	private LinearLayout resultListBoxView;
	private View loadMoreView;
	private ListView listViewView;
	private LinearLayout noResultsFoundBoxView;
	private JsonTasteListAdapter adapter;
	private Button postNewBtnView;
	private TextView postNewView;
	
	private Handler moreResultsHandler;
	private Handler respHandler;
	
	/**
	 * Total result count reported by the first reply; loadMore compares the next start offset
	 * against it.
	 */
	private int itemCount = 0;
	/**
	 * True while a next-page request is in flight; cleared by moreResultsHandler, whether the
	 * request succeeded or failed.
	 */
	private boolean loading = false;
	/**
	 * Turns false once a page comes back shorter than pageSize, which stops further paging.
	 */
	private boolean hasMore = true;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 屏幕中可见的条数

	private final Context context = this;
	
	private long userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_taste_list);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The id arrives as a string; it falls back to 0 when the extra is missing, and
			// pullData then sends no "uid" at all.
			userId = Utils.toLongValue(extras.getString("user_id"), 0);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		// The footer row holds an animated spinner and sits one position past the last data row;
		// onScrollStateChanged uses that position to detect the list bottom.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		postNewBtnView = (Button) findViewById(R.id.postNewBtn);
		postNewBtnView.setOnClickListener(activityListener);
		postNewView = (TextView) findViewById(R.id.postNew);
		postNewView.setOnClickListener(activityListener);
		
		// Handles the first page. Failures are checked in order: a not-logged-in flag opens
		// LoginActivity with a tip, a 404 or 500 message is toasted, and anything else shows the
		// connection-unavailable panel. An exception while handling shows the data-unloaded panel
		// instead.
		this.respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					// The initial spinner is hidden before the outcome is checked, so it
					// disappears on success and on every failure path.
					dataLoadingBoxView.setVisibility(View.GONE);
					int flag = msg.what;
					Bundle bundle = msg.getData();
					//success
					if (flag == LesConst.YES) {
						readInitialResults(bundle);
					} //fail
					else{
						if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
							Bundle b = new Bundle();
							b.putString("tip", "请先登录你的帐户");
							Intent i = new Intent(context, LoginActivity.class);
							i.putExtras(b);
							startActivity(i);
							return;
						}
						String msg404 = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(msg404)){
							Toast.makeText(context, msg404, Toast.LENGTH_SHORT).show();
							return;
						}
						String msg500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(msg500)){
							Toast.makeText(context, msg500, Toast.LENGTH_SHORT).show();
							return;
						}
						//连接不可用
						loadFailedTextView.setText(TasteListActivity.this.getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e){
					//数据未加载
					loadFailedTextView.setText(TasteListActivity.this.getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Handles a next page; unlike the first load, failures are only toasted, so the rows
		// already shown stay on screen.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);
					// Cleared first so that a later scroll can retry after an error or exception.
					loading = false;
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						listMoreResults(bundle);
					} else {
						//未登录
						if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
							return;
						}
						String msg500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(msg500)){
							Toast.makeText(context, msg500, Toast.LENGTH_SHORT).show();
							return;
						}
						//连接不可用
						Toast.makeText(context, TasteListActivity.this.getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e){
					Toast.makeText(context, TasteListActivity.this.getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();;
				}
			}
		};
		
		new PullThread().start();
	}
	
	class PullThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			// Start offset 0 asks for the first page.
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends "s" as the start offset and "l" as pageSize to the tastes endpoint, then lets
	 * MsgWrapper fill msg from the reply; an exception is only printed, leaving msg unfilled.
	 */
	private void pullData(Message msg, int s) {
		try {
			Map<String, String> bodyMap = new HashMap<String, String>();
			if(userId != 0){
				bodyMap.put("uid", "" + userId);
			}
			bodyMap.put("s", "" + s);
			bodyMap.put("l", "" + pageSize);
			RequestWS request = new RequestWS();
			String response = request.request(context, bodyMap, (LesConst.WEB_SERVICE_ROOT + "/users/tastes"));
			
			MsgWrapper.wrap(response, msg);
			
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Read initial results.
	 */
	private void readInitialResults(Bundle bundle) {
		// RESULT_COUNT is the server's total, not the size of this page, so paging can be bounded
		// before every row is loaded.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String jsonStr = bundle.getString(AppConst.RESULT_LIST);

		// An empty or missing list string goes straight to the no-results box and no adapter is
		// set.
		if (!Utils.isNullOrEmpty(jsonStr)) {
			initAdapter(jsonStr);
			this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
	}

	/**
	 * Initialize adapter.
	 */
	private void initAdapter(String responseData) {
		if (Utils.isNullOrEmpty(responseData))
			return;
		try {
			JSONArray jlist = new JSONArray(responseData);
			// An array that parses but holds no rows also shows the no-results box; the adapter is
			// still built so the list has one.
			if (jlist.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			} else {
				resultListBoxView.setVisibility(View.VISIBLE);
			}
			adapter = new JsonTasteListAdapter(context, R.layout.list_taste_row_box, jlist, activityListener, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String tasteId="";
			// Row views may carry either a RowTasteListHolder or a plain id string as their tag;
			// both are accepted.
			if(view.getTag() instanceof RowTasteListHolder){
				tasteId = ((RowTasteListHolder)view.getTag()).itemId;
			}
			else{
				tasteId = (String) view.getTag();
			}

			if (!Utils.isNullOrEmpty(tasteId)) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", tasteId);
				Intent i = new Intent(TasteListActivity.this.context, TasteActivity.class);
				i.putExtras(bundle);
				TasteListActivity.this.context.startActivity(i);
			}
		}
	};

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tasteId = "";
			// Shadows the activity's userId field; only the poster and adder branches below set
			// it, from the clicked view's tag.
			String userId = "";
			
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.rowTasteItem == v.getId()) {
				if(v.getTag() instanceof RowTasteListHolder){
					tasteId = ((RowTasteListHolder)v.getTag()).itemId;
				}
				else{
					tasteId = (String) v.getTag();
				}

				if (!Utils.isNullOrEmpty(tasteId)) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", tasteId);
					Intent i = new Intent(context, TasteActivity.class);
					i.putExtras(bundle);
					TasteListActivity.this.context.startActivity(i);
				}
			} else if (R.id.optBtn == v.getId()) {
				// Unlike the row branch, a plain string tag is ignored here, so the option dialog
				// opens only for holder-tagged buttons.
				if(v.getTag() instanceof RowTasteListHolder){
					tasteId = ((RowTasteListHolder)v.getTag()).itemId;
				}
				
				if (!Utils.isNullOrEmpty(tasteId)) {
					showListTasteOptDialog(tasteId);
				}
			} else if (R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent i = new Intent(context, UserHomeActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			} else if (R.id.postNew == v.getId() || R.id.postNewBtn == v.getId()) {
				// Posting requires a logged-in user; otherwise the login popup is shown instead of
				// AddTasteActivity.
				if(AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, AddTasteActivity.class);
					TasteListActivity.this.startActivity(intent);
				}
				else{
					popupLoginWindow(null);
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh reopens TabMainActivity on the "tab3" tab rather than reloading this
				// list in place.
				Bundle b = new Bundle();
				b.putString("tab", "tab3");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Index of the last visible position, footer included; for example, first visible 12 with
		// 9 visible gives 20.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		// With 20 rows, the data rows end at index 19 and the footer sits at 20, so lastIndex 20
		// means the footer is in view.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			// The footer position equals the number of rows already loaded, so it also serves as
			// the start offset for the next page.
			loadMore(lastIndex);
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// No request is sent once start reaches the server total or a short page has been seen;
		// for example, with itemCount 25 and 30 rows loaded, loadMore(30) does nothing.
		if (start < itemCount && hasMore) {
			// The footer spinner is shown only while a request runs; moreResultsHandler hides it
			// again.
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					TasteListActivity.this.pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * List more results.
	 */
	private void listMoreResults(Bundle bundle) {
		String jsonStr = bundle.getString(AppConst.RESULT_LIST);

		// A missing list (null) shows the empty-tip panel and hides the refresh button; an empty
		// string still goes to listMoreItems.
		if (jsonStr != null) {
			listMoreItems(jsonStr);
		} else {
			loadFailedTextView.setText(this.getResources().getString(
					R.string.empty_tip));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}

	/**
	 * List more rows.
	 */
	private void listMoreItems(String responseData) {
		try {
			JSONArray jlist = new JSONArray(responseData);
			// New rows are added after the existing ones, so the next footer position moves up by
			// the size of this page.
			adapter.appendViews(jlist);
			adapter.notifyDataSetChanged();

			// A page shorter than pageSize is taken as the last one; for example, pageSize 10 with
			// 7 rows returned ends paging.
			if (jlist.length() < pageSize)
				hasMore = false;
		} catch (Exception ex) {
		}
	}
}
