/*
 * Shows one balance, either the posting balance or the deposit depending on the "type" extra,
 * above a paged list of transaction records, and lets the user ask to withdraw it. onCreate maps
 * type to txType, wires the views, creates four Handlers, then starts PullProfileThread for the
 * balance and PullThread for the first page. Each worker fills a Message through MsgWrapper and
 * sends it to its own handler, which updates the views on the UI thread. Paging is driven by
 * onScroll and onScrollStateChanged, which call loadMore when the list is idle on the footer. The
 * loading, hasMore and itemCount fields gate those calls, and moreResultsHandler appends each new
 * page through listMoreItems.
 */
package com.xyz.together.profile;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TransactionRecordListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBalanceActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	/**
	 * Raw "type" extra. Only a match with AppConst.TASK or "tx", ignoring case, sets txType and
	 * the title; any other value leaves txType null.
	 */
	private String type;
	/**
	 * Either "recharge" or "guarantee". It is sent as the record type and as the withdraw tx_type,
	 * and is prefixed with "withdraw" for the history screen.
	 */
	private String txType;
	
	// 返回键
	private ImageView backBtnView;
	
	private TextView pageTitleView;
	
	private TextView payAccountBtnView;
	
	// 余额总数
	private TextView moneyValView;
	
	// “提现”按钮
	private TextView withdrawBtnView;
	
	// 加载结果列表动画
	private LinearLayout resultListLoadingBoxView;
	
	// 提现历史
	private TextView withdrawHistoryView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	// “暂无记录”提示框
	private LinearLayout noResultsFoundBoxView;
	
	private ListView listViewView;
	/**
	 * Total record count the server reports with the first page; loadMore stops once the offset
	 * reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page comes back with fewer than TOP_10 rows.
	 */
	private boolean hasMore = true;
	private TransactionRecordListAdapter adapter;
	private View loadMoreView;
	/**
	 * Text of the shown balance. It stays "0" until the profile reply sets it, so a withdraw tap
	 * before then is refused by the check below 5.
	 */
	String balance = "0";
	/**
	 * True while a more-results request is outstanding, so repeated idle scroll events do not
	 * start a second request.
	 */
	private boolean loading = false;
	/**
	 * Adapter position of the last visible row; the footer counts as a row.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	
	private Button manageBtnView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_balance);
		
		Intent intent = getIntent();
		if (intent != null) {
			type = Utils.toStringValue(intent.getStringExtra("type"), null);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// type为task时，交易类型为充值
		if (AppConst.TASK.equalsIgnoreCase(type)) {
			pageTitleView.setText(getString(R.string.my_post_yes));
			txType = "recharge";
		}
		// type为tx时，交易类型为保证金
		else if ("tx".equalsIgnoreCase(type)) {
			pageTitleView.setText(getString(R.string.my_guarantee_yes));
			txType = "guarantee";
		}
		
		payAccountBtnView = (TextView) findViewById(R.id.payAccountBtn);
		payAccountBtnView.setOnClickListener(activityListener);
		
		moneyValView = (TextView) findViewById(R.id.moneyVal);
		
		withdrawBtnView = (TextView) findViewById(R.id.withdrawBtn);
		withdrawBtnView.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		withdrawHistoryView = (TextView) findViewById(R.id.withdrawHistory);
		withdrawHistoryView.setOnClickListener(activityListener);
		
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		
		manageBtnView = (Button) findViewById(R.id.manageBtn);
		manageBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		// 加载更多动画
		LayoutInflater loadLayoutInflater = getLayoutInflater();
		// The footer is inflated once and added before listResults sets an adapter; after that it
		// is only shown or hidden.
		loadMoreView = loadLayoutInflater.inflate(R.layout.load_more, null);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation); 
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
        
        listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		// START 初始化拉取数据
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Hidden first, whatever the outcome of the reply.
				resultListLoadingBoxView.setVisibility(View.GONE);
				
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					
					if (status == LesConst.YES) {
						readResults(bundle);
					}
					else {
						// 需要重新登录
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							
						}
						else {
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				}
				catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Cleared before parsing, so a failed page still lets the next scroll to the
					// footer try again.
					loadMoreView.setVisibility(View.GONE); //加载完后隐藏loading
					loading = false; 	// 非正在加载状态
					
					int status = msg.what;
					Bundle bundle = msg.getData();
					
					if (status == LesConst.YES) {
						// 读取数据
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Example: with first visible 4 and 7 visible rows, visibleLastIndex
							// is 10, so selection is 10 - 7 + 2 = 5, one row below the previous
							// top.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 使条目跳到加载更多后最后一条记录的位置
						}
					}
					else {
						// 需要重新登录
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						}
						else {
							// 服务器有异常
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(MyBalanceActivity.this, error500, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(MyBalanceActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				catch (Exception e) {
					Toast.makeText(MyBalanceActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		profileHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					
					if (status == LesConst.YES) {
						// A YES status without "user_info" falls through to the error keys: a 500
						// message goes into the failure box, a 404 message goes into a toast, and
						// otherwise the connection message is shown.
						String userInfo = bundle.getString("user_info");
						
						if (!Utils.isNullOrEmpty(userInfo)) {
							displayUserInfo(userInfo);
						}
						else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							String error500 = bundle.getString(LesConst.ERROR_500);
							
							if (!Utils.isNullOrEmpty(error500)) {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(error500);
							}
							else if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
							}
							else {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							}
						}
					}
				}
				catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		withdrawHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				int status = msg.what;
				try {
					if (status == LesConst.YES) {
						Toast.makeText(context, getString(R.string.ACTION_SUCCEED_N_WAIT), Toast.LENGTH_SHORT).show();
						// Once the request is accepted, the shown amount is set to zero and the
						// button is greyed out and made unclickable, so it cannot be sent twice
						// from this screen.
						moneyValView.setText(getString(R.string.zero));
						withdrawBtnView.setBackground(getResources().getDrawable(R.drawable.border_lighter_gray_radius));
						withdrawBtnView.setClickable(false);
					}
					else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(context, getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// 拉取数据
		new PullProfileThread().start();
		// Both threads run in parallel, and either reply may arrive first. All four handlers are
		// assigned above, so they exist before any message is posted.
		new PullThread().start();
	}
	// END 初始化拉取数据
	
	private void postWithdrawData() {
		// Final so the anonymous thread can capture it; txType is whatever onCreate chose,
		// possibly null.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("tx_type", txType);
		
		new Thread() {
			public void run() {
				String jsonStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addwithdrawnotice");
				Message message = new Message();
				MsgWrapper.wrap(jsonStr, message);
				withdrawHandler.sendMessage(message);
			}
		}.start();
	}
	
	/** 
     * 接受消息处理消息 
     */
    private Handler respHandler;
    private Handler moreResultsHandler;
    private Handler profileHandler;
    private Handler withdrawHandler;
    
  	// 拉取用户信息的线程
  	class PullProfileThread extends Thread {
		@Override
		public void run() {
			// The Message is sent even if pullProfileData caught an exception, so the handler then
			// sees whatever MsgWrapper had set, or an untouched Message.
			Message msg = new Message();
			pullProfileData(msg);
			profileHandler.sendMessage(msg);
		}
	}
    
  	// 拉取数据的线程
  	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			// The first page always starts at offset 0.
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
    
    private void pullProfileData(Message message) {
    	try {
    		// The previous timestamp is read and then overwritten with the current time before the
    		// request, so the server receives the prior login time; when there is none yet,
    		// last_login is left out.
    		String lastLogin = Utils.readFile("last_login.together.ini");
    		Utils.saveFile("last_login.together.ini", Utils.getCurrentTime());
    		
			Map<String, String> params = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(lastLogin)) {
				params.put("last_login", lastLogin);
			}
			
			String jsonStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			MsgWrapper.wrap(jsonStr, message);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void displayUserInfo(String jsonStr) {
    	try {
    		JSONObject jsonObj = new JSONObject(jsonStr);
    		// The JSON key is picked by type. With an unmatched type, balance keeps its last value
    		// and that is what gets shown.
    		if (AppConst.TASK.equalsIgnoreCase(type)) {
    			balance = jsonObj.getString("my_post_balance");
    		}
    		else if ("tx".equalsIgnoreCase(type)) {
    			balance = jsonObj.getString("my_deposit");
    		}
    		moneyValView.setText(balance);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
  	
    // 拉取交易记录
  	private void pullData(Message message, int start) {
  		try {
  			Map<String, String> params = new HashMap<String, String>();
  			params.put("type", txType);
  			// "s" is the row offset and "l" is the page size. Example: with 10 rows loaded,
  			// loadMore passes 10 and asks for rows 10 onward.
  			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_10);
			
			String jsonStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/mytransactionrecords");
			MsgWrapper.wrap(jsonStr, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
  	}
  	
    private void readResults(Bundle bundle) {
    	// Runs for the first page only. The server total is stored and any rows already in the
    	// adapter are dropped before the list is rebuilt.
    	itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
    	// 清空已加载的结果
    	if (adapter != null) {
    		adapter.setItemArr(new JSONArray());
		}
    	
    	String resultList = bundle.getString(AppConst.RESULT_LIST);
    	if (Utils.isNullOrEmpty(resultList)) {
    		loadFailedBoxView.setVisibility(View.GONE);
    		noResultsFoundBoxView.setVisibility(View.VISIBLE);
    	}
    	else {
    		listResults(resultList);
    	}
    	// The footer is hidden when no adapter exists or everything is already loaded. Example: a
    	// total of 7 with 7 rows listed.
    	if (adapter == null || adapter.getCount() >= itemCount) {
    		loadMoreView.setVisibility(View.GONE);
    	}
    }
    
    // START 列出查询结果
 	private void listResults(String jsonStr) {
 		// Each call builds a new adapter and replaces the one on the list.
 		initAdapter(jsonStr);
 		setListAdapter(adapter);
 		adapter.notifyDataSetChanged();
 		listViewView.scrollTo(0, 0); // 设置滚动条到顶部
 	}
 	
 	private void initAdapter(String jsonStr) {
 		try {
 			// 创建适配器对象
 			JSONArray itemArr = null;
 			// A null string leaves itemArr null; it still reaches the adapter, and the "no
 			// records" box is shown.
 			if (jsonStr != null) itemArr = new JSONArray(jsonStr);
 			
 			if (itemArr == null || itemArr.length() == 0) {
 				loadFailedBoxView.setVisibility(View.GONE);
 				noResultsFoundBoxView.setVisibility(View.VISIBLE);
 			}
 			
 			adapter = new TransactionRecordListAdapter(context, R.layout.transaction_record_item, itemArr, activityListener);
 		}
 		catch (Exception ex) {
	    	Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
	    }
 	}
 	
    // 列出更多搜索结果
  	private void listMoreItems(String jsonStr) {
		try {
			// 解析返回的数据
			JSONArray itemArr = null;
			if (jsonStr != null) itemArr = new JSONArray(jsonStr);
			
			// 已加载数据
			JSONArray loadedItemArr = adapter.getItemArr();
			// 更多数据
			JSONArray moreItemArr = new JSONArray();
			for (int i = 0; i < itemArr.length(); i++) {
				moreItemArr.put(itemArr.getJSONObject(i));
			}
			// 已加载数据 + 更多数据
			for (int i = 0; i < moreItemArr.length(); i++) {
				loadedItemArr.put(moreItemArr.getJSONObject(i));
			}
			
			adapter.notifyDataSetChanged();
			
			// 如果返回数据小于要求数据，则没有更多数据了
			if (moreItemArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		}
		catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	// END 列出查询结果
  	
  	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible 3 with 8 visible gives 3 + 8 - 1 = 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 最后可见位置等于条目数时，即已滚动到底部的加载更多视图
		int itemTotalCount = adapter.getCount() - 1 + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemTotalCount && loading == false) {
			loadMore(itemTotalCount);
			loading = true; 	// 正在加载状态
		}
	}

    // 加载更多结果
  	public void loadMore(final int start) {
		// Stops when the offset has reached the server total or the last page came back short.
		if (start >= itemCount || !hasMore) {
			loading = false;
			return;
		}
		
		loadMoreView.setVisibility(View.VISIBLE);
		
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}
	
	// START 接点击响应
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}
			else if (R.id.withdrawBtn == v.getId()) {
				// 余额小于5时不提现
				if (Utils.toDoubleValue(balance) < 5) {
					Toast.makeText(context, getResources().getString(R.string.withdraw_forbidden2), Toast.LENGTH_SHORT).show();
					return;
				}
				
				postWithdrawData();
			}
			// “提现历史记录”按钮
			else if (R.id.withdrawHistory == v.getId()) {
				Bundle bundle = new Bundle();
				// Example: "withdrawrecharge" or "withdrawguarantee", which tells the records
				// screen which withdrawals to list.
				bundle.putString("tx_type", "withdraw" + txType);
				Intent intent = new Intent(MyBalanceActivity.this, MyTransactionRecordsActivity.class);
				intent.putExtras(bundle);
    			startActivity(intent);
			}
			// 管理按钮
			else if (R.id.manageBtn == v.getId()) {
				Intent intent = new Intent(MyBalanceActivity.this, MyProductsActivity.class);
				startActivity(intent);
			}
			// 支付账号设置按钮
			else if (R.id.payAccountBtn == v.getId()) {
				Intent intent = new Intent(MyBalanceActivity.this, PayAccountSettingsActivity.class);
				startActivity(intent);
			}
		}
	};
	// END 接点击响应
}
