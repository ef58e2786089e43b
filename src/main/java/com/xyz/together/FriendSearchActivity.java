/*
 * Shows paged friend-search results for the keyword from the "k" extra. PullThread fetches offset
 * 0, and respHandler builds the adapter and stores the server's total in resultCount. When
 * scrolling stops with the footer as the last visible row, onScrollStateChanged calls loadMore
 * with the next offset, and moreItemsHandler appends the rows. The loading and hasMore flags stop
 * overlapping requests and requests past the end.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.SearchUserListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.product.SearchFriendWS;

public class FriendSearchActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
	private final Context context = this;
	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private Handler respHandler;
	private View loadMoreView;
	private Handler moreItemsHandler;
	private ListView listViewView;
	
	// 查询参数
	private String keyword = "";
	// 数据
	private int resultCount = 0;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	private SearchUserListAdapter adapter;
	/**
	 * Cleared by resetHasMore once the adapter holds resultCount rows; nothing in this class sets
	 * it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * Set when a load is triggered by scrolling; moreItemsHandler clears it when the page arrives.
	 */
	private boolean loading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_search);
		
		Intent intent = getIntent();
		if (intent != null) {
			keyword = Utils.toStringValue(intent.getStringExtra("k"), "");
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		listViewView = getListView();
		LayoutInflater inflater = getLayoutInflater();
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		// The footer takes the list position just after the last row, at index adapter.getCount(),
		// and can't be selected.
		listViewView.addFooterView(loadMoreView, null, false);
		listViewView.setOnScrollListener(this); // 监听滚动
		listViewView.setOnItemClickListener(itemClickListener);
		
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						// The server's total match count, defaulting to 0. It bounds how far
						// loadMore will page.
						resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT), 0);
						String data = bundle.getString(AppConst.RESULT_LIST);
						// An empty result shows a no-match message and hides refresh, but the
						// adapter is still built and set with no rows.
						if (Utils.isNullOrEmpty(data)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText("搜索不到相关朋友，换其它关键词试试吧");
							refreshBtnView.setVisibility(View.GONE);
						}
						initAdapter(data);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(FriendSearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FriendSearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// 启动首屏线程
		PullThread pt = new PullThread();
		pt.start();
		
		moreItemsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						String data = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(data)) {
							Toast.makeText(FriendSearchActivity.this, getResources().getString(R.string.DATA_EMPTY), Toast.LENGTH_SHORT).show();
						} else {
							listItems(data);
							adapter.notifyDataSetChanged();
							// Keeps the view near where it was. For example, visibleLastIndex 10
							// with 8 visible rows gives position 4, one past the old first visible
							// row, 3.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(FriendSearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FriendSearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	class PullThread extends Thread {
		public void run() {
			Message msgHand = new Message();
			pullData(msgHand, 0);
			respHandler.sendMessage(msgHand);
		}
	}
	
	private void pullData(Message msgHand, int start) {
		try {
			SearchFriendWS wsObj = new SearchFriendWS();
			String result = wsObj.request(context, keyword, start, LesConst.DEFAULT_LIST_SIZE);
			MsgWrapper.wrap(result, msgHand);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // 返回
				back();
			} else if (R.id.refreshBtn == v.getId()) { // 刷新
				Bundle bundle = new Bundle();
				bundle.putString("k", keyword);
				Intent intent = new Intent(FriendSearchActivity.this, FriendSearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each row's tag is read as the user id passed to the user home screen.
			String userId = view.getTag().toString();
			Bundle bundle = new Bundle();
			bundle.putString("user_id", userId);
			Intent intent = new Intent(FriendSearchActivity.this, UserHomeActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	private void initAdapter(String data) {
		String[] dataList = null;
		if (data != null) {
			dataList = data.split(LesConst.OBJECT_SP);
		}
		adapter = new SearchUserListAdapter(context, dataList);
		adapter.addViews();
		resetHasMore();
	}
	
	private void resetHasMore() {
		// For example, with resultCount 25, hasMore turns false once the adapter holds 25 rows,
		// after the first page or later ones.
		if (adapter.getCount() >= resultCount) {
			hasMore = false;
		}
	}
	
	private void listItems(String data) {
		String[] dataList = data.split(LesConst.OBJECT_SP);
		adapter.addViews(dataList);
		resetHasMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Because the footer counts as a list item, visibleLastIndex can equal the footer's
		// position.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex equals adapter.getCount(), the footer's position. With 20 rows, first visible
		// 13 and 8 visible, visibleLastIndex is 20, so loadMore(20) runs when scrolling stops.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}
	
	/**
	 * start is the row offset for the next page. A fetch starts only while start is below
	 * resultCount and hasMore is set; otherwise loading is cleared.
	 */
	public void loadMore(final int start){
		if (start < resultCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			
			new Thread() {
				public void run() {
					Message msg = new Message(); // 准备好要发送的消息
					pullData(msg, start);
					moreItemsHandler.sendMessage(msg); // 发送消息
				}
			}.start();
		} else {
			loading = false;
		}
	}
}
