/*
 * Shows one level of a category tree as a paged list and lets the user drill down. onCreate wires
 * the views, then PullThread fetches the first page of children of catId from the navcategories
 * service and hands it to respHandler. respHandler builds the adapter and stores the total count
 * in catListView's tag. Scrolling to the footer while idle calls loadMore, whose worker thread
 * fetches the next page from the current item count and passes it to moreCatsHandler to append.
 * Tapping a leaf opens a product search; tapping any other category opens a new instance of this
 * screen for that category.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CategoryListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tweet.SearchActivity;
import com.xyz.together.tweet.SearchHintActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品分类列表
 */
public class CategoryListActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Kept as a field so the anonymous listeners and handlers can build Intents and Toasts without
	 * qualifying the outer instance.
	 */
	private final Context context = this;

	private long catId = 0;// 分类ID
	private String catName = null;// 分类名称

	private TextView pageTitleView;// 页面标题
	private ImageView backBtnView;// 返回按钮
	private RelativeLayout checkoutBoxView;// 结算按钮
	private RelativeLayout searchBtnBoxView;// 搜索框

	private LinearLayout resultListLoadingBoxView;// 列表加载提示框
	private LinearLayout loadFailedBoxView;// 加载失败提示框
	private TextView loadFailedTextView;// 加载失败提示语句
	private ImageView refreshBtnView;// 重新加载按钮

	private LinearLayout catListView;// 分类列表容器视图

	private View loadMoreView;// 更多视图
	private ListView listViewView;// 列表
	private CategoryListAdapter adapter;// 列表适配器
	/**
	 * Set by onScroll to the list position of the lowest visible row, counting the footer, and
	 * compared with the footer's position to trigger paging.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数

	private Handler respHandler, moreCatsHandler;

	private View.OnClickListener activityListener = new View.OnClickListener() {// 点击事件响应
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.searchBtnBox == view.getId()) {
				Intent intent = new Intent(context, SearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.refreshBtn == view.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("cat_id", "" + catId);
				bundle.putString("cat_name", catName);
				Intent intent = new Intent(context, CategoryListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each category row carries its JSON object as the view tag; rows without one have
			// nothing to navigate to and are ignored.
			JSONObject catObj = (JSONObject) view.getTag();
			if (catObj == null) {
				return;
			}
			String catId = "";// 分类ID
			String catName = "";// 分类名称
			int isLeaf = 0;// 是否终点分类标识
			// If a field is missing, the fields read before it keep their values and the rest keep
			// the empty defaults above, and navigation still proceeds.
			try {
				catId = catObj.getString("id");
				catName = catObj.getString("name");
				isLeaf = Utils.toIntValue(catObj.getString("is_leaf"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Leaf categories go to SearchActivity with a page size; every other category reopens
			// this activity one level deeper, so the tree is walked one screen per level.
			if (LesConst.YES == isLeaf) {// 终点分类
				Bundle bundle = new Bundle();
				bundle.putString("cat_id", catId);
				bundle.putString("cat_name", catName);
				bundle.putString("l", "" + LesConst.COMMON_PAGE_SIZE);
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {// 中间分类
				Bundle bundle = new Bundle();
				bundle.putString("cat_id", catId);
				bundle.putString("cat_name", catName);
				Intent intent = new Intent(context, CategoryListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cat_list);
		Intent intent = getIntent();
		if (intent != null) {
			// Both extras arrive as strings; catId uses 0L as its default and catName an empty
			// string, which also becomes the page title.
			catId = Utils.toLongValue(intent.getStringExtra("cat_id"), 0L);
			catName = Utils.toStringValue(intent.getStringExtra("cat_name"), "");
		}
		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		pageTitleView.setText(catName);
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		checkoutBoxView = (RelativeLayout) this.findViewById(R.id.checkoutBox);
		checkoutBoxView.setOnClickListener(activityListener);
		searchBtnBoxView = (RelativeLayout) this.findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		resultListLoadingBoxView = (LinearLayout) this.findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		catListView = (LinearLayout) findViewById(R.id.catList);
		// The footer is added to the list, so it sits after the last category row and its position
		// equals the adapter's item count.
		loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more, null);
		listViewView = getListView();
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					resultListLoadingBoxView.setVisibility(View.GONE);
					int opFlag = msg.what;
					Bundle respData = msg.getData();
					// On success the total count goes into catListView's tag, where loadMore reads
					// it as the upper bound for paging. An empty list still builds an adapter,
					// with a null array, after showing the empty-data box.
					if (opFlag == LesConst.YES) {
						int amounts = Utils.toIntValue(respData.getString(AppConst.RESULT_COUNT), 0);
						catListView.setTag(amounts);
						String catListStr = respData.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(catListStr)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						initAdapter(catListStr);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// The first page starts at offset 0; the thread only posts to respHandler, which is
		// created above so it exists before the thread can finish.
		PullThread pt = new PullThread();
		pt.start();
		moreCatsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					int opFlag = msg.what;
					Bundle respData = msg.getData();
					if (opFlag == LesConst.YES) {
						String resultListStr = respData.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultListStr)) {
							listMoreItems(resultListStr);
							adapter.notifyDataSetChanged();
							// Scrolls so the row just below the first one that was visible sits at
							// the top: with visibleLastIndex 20 and 8 rows visible, the first
							// visible row was 13 and the selection is 14.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);// 设置选中项
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 拉数据线程
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			// The message is sent even if pullData caught an exception, so the loading box is
			// still hidden and the outcome depends on whatever msg.what holds.
			respHandler.sendMessage(msg);
		}
	}

	private void pullData(Message msg, int start) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// The contents of this local file, when non-empty, are sent unchanged as is_digital;
			// cat_id picks the parent category and s the offset of the first row wanted.
			String digitValue = Utils.readFile("quality.together.ini");
			if (!Utils.isNullOrEmpty(digitValue)) {
				params.put("is_digital", "" + digitValue);
			}
			params.put("mode", "" + AppConst.APP_ID);
			params.put("cat_id", "" + catId);
			params.put("s", "" + start);
			RequestWS request = new RequestWS();
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/navcategories";
			String respStr = request.request(context, params, serviceUrl);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initAdapter(String jsonStr) {
		JSONArray itemArr = null;
		if (!Utils.isNullOrEmpty(jsonStr)) {
			try {
				// Malformed JSON leaves itemArr null, so the adapter is built with no items
				// instead of the error propagating.
				itemArr = new JSONArray(jsonStr);
			} catch (Exception e) {
				itemArr = null;
			}
		}
		adapter = new CategoryListAdapter(context, itemArr, "" + catId, catName);
		// addViews runs here so the rows exist before respHandler calls setListAdapter.
		adapter.addViews();
	}

	private void listMoreItems(String moreCatsJsonStr) {
		try {
			JSONArray catArr = new JSONArray(moreCatsJsonStr);
			// New objects are appended in place to the array from getItemArr; the following
			// notifyDataSetChanged shows them only if that is the array the adapter reads. A parse
			// failure partway keeps the rows already appended.
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < catArr.length(); ++i) {
				itemArr.put(catArr.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 20 categories loaded, itemsLastIndex is 19 and the footer sits at 20, so
		// stopping with the footer as the last visible row calls loadMore(20).
		int itemsLastIndex = adapter.getCount() - 1;// 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;// 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {// 如果是自动加载
			loadMore(lastIndex);
		}
	}

	public void loadMore(final int start) {
		// start doubles as the offset of the next page; with a total of 45 in the tag,
		// loadMore(20) fetches from offset 20, while loadMore(45) does nothing.
		if (start < Utils.toIntValue(catListView.getTag())) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreCatsHandler.sendMessage(msg);
				}
			}.start();
		}
	}
}
