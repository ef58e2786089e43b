/*
 * Shows a circle's members as a paged list, lets the user pick one as admin, and posts that
 * choice. onCreate wires the views and three handlers, then starts PullDataListThread, which
 * fetches offset 0 through pullDataListData and hands the wrapped reply to listRespHandler; that
 * handler builds the adapter via readResults and listResults. Scrolling to the footer while idle
 * calls loadMore, which fetches the next page on a background thread for moreResultsHandler to
 * append through listMoreItems. The loading flag keeps page requests from overlapping. adminId is
 * shared by the row taps, the adapter and saveData, whose reply goes to saveDataHandler.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.EditGroupAdminAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetGroupAdminActivity extends ListActivityBase
	implements AbsListView.OnScrollListener {
	
	/**
	 * Shown by saveData while the request runs, and cancelled by saveDataHandler when the reply
	 * arrives.
	 */
	public Dialog loadingDialog;
	/**
	 * Stays null until the first non-empty page arrives; onScrollStateChanged does nothing while
	 * it is null.
	 */
	private EditGroupAdminAdapter adapter;
	
	private final Context context = this;
	
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private TextView saveBtnView;
	
	private Handler listRespHandler;
	private Handler moreResultsHandler;
	private Handler saveDataHandler;
	
	/**
	 * Latest visible row count from onScroll, used to restore the scroll position after a page is
	 * appended.
	 */
	private int visibleItemCount;
	private View loadMoreView;
	
	/**
	 * Read from the "circle_id" extra, or null when it is absent; sent as item_id when listing and
	 * as circle_id when saving.
	 */
	private String circleId = null;
	/**
	 * The picked member id, with 0 meaning none. It is first seeded from the server's admin_id,
	 * then changed by row taps.
	 */
	long adminId = 0;
	
	/**
	 * Total member count from the first reply; loadMore stops once the requested offset reaches
	 * it.
	 */
	private int resultCount = 0;
	/**
	 * Becomes false as soon as any page returns fewer than TOP_30 rows, since a short page is the
	 * last one.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	private int visibleLastIndex = 0;
	
	/**
	 * Stays 0 in this class, so the header term in onScrollStateChanged adds nothing.
	 */
	private int hasHeader = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_group_admin);
		
		Intent intent = getIntent();
		if(intent != null) {
			circleId = Utils.toStringValue(intent.getStringExtra("circle_id"), null);
		}
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		// 初始化底部加载更多部分
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer's spinner is started once here and keeps animating whenever the footer is
		// visible.
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(hyperspaceJumpAnimation);
		// The footer is added before any adapter is set, which older Android versions require for
		// list footers.
		listViewView.addFooterView(loadMoreView);
		
		listViewView.setOnScrollListener(this);
		
		// Handles the first page. Error keys are checked in order: not logged in, then 404, then
		// 500, and only when none is set does it show the connection-failure box.
		listRespHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
        			int status = msg.what;
					Bundle reply = msg.getData();
					if(status == LesConst.YES) {
						readResults(reply);
					} else {
						// 用户未登录
						String u = reply.getString(LesConst.LOGGED_IN);
	        			// A non-empty LOGGED_IN value marks a not-logged-in reply, so the login
	        			// screen is opened with a tip and nothing else is shown.
	        			if(!Utils.isNullOrEmpty(u)) {
							Bundle data = new Bundle();
					    	data.putString("tip", "请先登录你的帐户");
				        	Intent intent = new Intent(context, LoginActivity.class);
				        	intent.putExtras(data);
				        	startActivity(intent);
				        	
				        	return;
	        			}
	        			
	        			String e404 = reply.getString(LesConst.ERROR_404);
	        			if(!Utils.isNullOrEmpty(e404)) {
	        				Toast.makeText(context, e404, Toast.LENGTH_SHORT).show();
				        	return;
	        			}
	        			
	        			// 网站出错了，请稍候再试！
						String e = reply.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(e)) {
							Toast.makeText(context, e, Toast.LENGTH_SHORT).show();
				        	return;
						}
	        			
	        			// 网络不稳定，请稍候再试！
	        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	        			loadFailedBoxView.setVisibility(View.VISIBLE);
					}
        		} catch(Exception e) {
					// Any exception while reading the reply, such as a bad bundle, shows the
					// data-unloaded message instead of the connection one.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
        		}
        	}
		};
		
		// Handles a further page with the same error order as listRespHandler, but appends to the
		// existing adapter instead of replacing it.
		moreResultsHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
					// The flag is cleared before anything else, so a failed page still lets the
					// next scroll request again.
					loading = false;
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int status = msg.what;
					Bundle reply = msg.getData();
					if(status == LesConst.YES) {
						String results = reply.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(results)) {
							listMoreItems(results);
							
							// 通知刷新 listView 数据
							adapter.notifyDataSetChanged();
			            	
							// Keeps the view near where the user was: for example visibleLastIndex
							// 30 and visibleItemCount 8 select row 24 instead of jumping back to
							// the top.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中项
						}
					} else {
						// 用户未登录
						String u = reply.getString(LesConst.LOGGED_IN);
	        			if(!Utils.isNullOrEmpty(u)) {
							Bundle data = new Bundle();
					    	data.putString("tip", "请先登录你的帐户");
				        	Intent intent = new Intent(context, LoginActivity.class);
				        	intent.putExtras(data);
				        	startActivity(intent);
							
				        	return;
	        			}
	        			
	        			String e404 = reply.getString(LesConst.ERROR_404);
	        			if(!Utils.isNullOrEmpty(e404)) {
	        				Toast.makeText(context, e404, Toast.LENGTH_SHORT).show();
				        	return;
	        			}
	        			
						// 网站出错了，请稍候再试！
						String e = reply.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(e)) {
							Toast.makeText(context, e, Toast.LENGTH_SHORT).show();
				        	return;
						}
	        			
	        			// 网络不稳定，请稍候再试！
	        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	        			loadFailedBoxView.setVisibility(View.VISIBLE);
					}
        		} catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
        		}
        	}
		};
		
		// Handles the save reply. On success it shows a toast and closes the screen. A
		// not-logged-in reply opens popupLoginWindow rather than starting LoginActivity, and there
		// is no 404 branch.
		saveDataHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			// 关闭加载提示框
            		if(loadingDialog != null && loadingDialog.isShowing()) {
                		loadingDialog.cancel();
        			}
        			
        			Bundle reply = msg.getData();
        			int status = msg.what;
        			if(status == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
	            		finish();
						
        			} else {
        				// 用户未登录
	        			String u = reply.getString(LesConst.LOGGED_IN);
	        			if(!Utils.isNullOrEmpty(u)) {
							popupLoginWindow(null);
							
				        	return;
	        			}
						
	        			// 网站出错了，请稍候再试！
						String e = reply.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(e)) {
							Toast.makeText(context, e, Toast.LENGTH_SHORT).show();
				        	return;
						}
						
						Toast.makeText(
								context, getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
        			}
        		} catch(Exception e) {
					Toast.makeText(
							context, getResources().getString(R.string.DATA_POSTING_FAILED), 
							Toast.LENGTH_SHORT).show();
        		}
        	}
        };
    	
        // 启动获取数据线程
		new PullDataListThread().start();
		
	}
	
	/**
	 * Posts item_id, the start offset s and the page size l. MsgWrapper fills handlerMsg with the
	 * status and reply data. On an exception the message is left as created, and the callers still
	 * send it.
	 */
	private void pullDataListData(Message handlerMsg, int s) {
		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/circle/members";
			
			Map<String, String> data = new HashMap<String, String>();
			data.put("item_id", circleId);
			data.put("s", "" + s);
			data.put("l", "" + LesConst.TOP_30);
			
			RequestWS helper = new RequestWS();
			
			// 发送请求并获取返回结果
			String resp = helper.request(context, data, url);
			
			// 读取返回码、异常信息（如有）和返回数据
			MsgWrapper.wrap(resp, handlerMsg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readResults(Bundle params) {
		
		String adminIdStr = params.getString("admin_id");
		// Seeds adminId from the server, so the adapter can mark the current admin when the list
		// is first drawn.
		adminId = Utils.toLongValue(adminIdStr);
		
		String resultCountValue = params.getString(AppConst.RESULT_COUNT);
		resultCount = Utils.toIntValue(resultCountValue);
		
		String resultsValue = params.getString(AppConst.RESULT_LIST);
		
		// 没有更多
		if(Utils.isNullOrEmpty(resultsValue)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
	    	listResults(resultsValue);
		}
	}
	
	/**
	 * Builds a new adapter from the first page. An empty JSON array also hides the save button.
	 * Parse errors are swallowed, which leaves no adapter set.
	 */
	private void listResults(String results) {
		loadFailedBoxView.setVisibility(View.GONE);
		
		JSONArray jsonObjects = null;
		try {
			jsonObjects = new JSONArray(results);
			
	    	if(jsonObjects.length() == 0) {
	    		noResultsFoundBoxView.setVisibility(View.VISIBLE);
	    		saveBtnView.setVisibility(View.GONE);
	    		return;
	    	}
	    	
	    	if(jsonObjects.length() < LesConst.TOP_30)
	    		hasMore = false;
	    	
	    	// adminId is passed as a string, so the adapter can mark the matching row as checked.
	    	adapter = new EditGroupAdminAdapter(context,
	    			R.layout.edit_group_admin, 
					jsonObjects, activityListener, "" + adminId);
	    	
			setListAdapter(adapter);
			
			// 通知刷新 listView 数据
			adapter.notifyDataSetChanged();
		} catch(Exception e) {
		}
	}
	
	private void listMoreItems(String results) {
		try {
			JSONArray jsonObjects = new JSONArray(results);
			
			// Appends each new row to the adapter's own item array in place, so rows already shown
			// keep their picked state.
			for (int i = 0; i < jsonObjects.length(); i++) adapter.getItemArr().put(jsonObjects.get(i));
		    
	    	if(jsonObjects.length() < LesConst.TOP_30)
	    		hasMore = false;
		    
		    // 通知刷新 listView 数据
			adapter.notifyDataSetChanged();
		} catch(Exception e) {
		}
	}
	
	
	// 发送查询请求获取返回数据的线程类
	class PullDataListThread extends Thread {
        public void run() {
        	// A Looper is prepared and run so this thread can host handlers; it is quit after the
        	// first page is sent, so loop() returns and this thread ends.
        	Looper.prepare();
        	
			// Offset 0 requests the first page.
			Message allMsg = new Message();
			pullDataListData(allMsg, 0);
			
			listRespHandler.sendMessage(allMsg);
			
			Looper.myLooper().quit();
			Looper.loop();
        }
        
    }
	
	// 监听Listview滚动
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引
		this.visibleItemCount = visibleItemCount;
		// For example, with first visible row 20 and 11 rows visible, visibleLastIndex is 30.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(adapter == null) {
			return;
		}
		
		// 滚到最后一行
		int lastItemIdx = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1) + 1;
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastItemIdx) {
			if(loading == false) {
				// The footer position doubles as the next offset, so with 30 rows shown the next
				// request starts at 30.
				loadMore(lastItemIdx);
				loading = true;
			}
		}
	}
	
	// 加载更多
	public void loadMore(final int s) {
		// Nothing is fetched once the offset reaches the total count or a short page has already
		// arrived.
		if(s >= resultCount || !hasMore) {
			loading = false; // 还原加载状态
			return;
		}
		
		loadMoreView.setVisibility(View.VISIBLE); // 设置加载视图可见
		new Thread() {
			public void run() {
		    	// This thread runs once per page and hands the result to moreResultsHandler.
		    	Message handlerMsg = new Message();
		    	pullDataListData(handlerMsg, s);
		    	
		    	moreResultsHandler.sendMessage(handlerMsg);
			}
		}.start();
	}
	
	// 监视器
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(R.id.backBtn == view.getId()) {
				SetGroupAdminActivity.this.back();
			
			} else if(R.id.editItem == view.getId()) {
				// The tag is the row's JSONObject. If it has no "id", getString throws and the
				// toggle is skipped by the catch.
				JSONObject tag = (JSONObject)view.getTag();
				try {
					tag.getString("id");
		
					// Toggles the tapped row: unpicking clears adminId to 0, picking stores that
					// row's id. The rows are then drawn again, so only the picked one shows checked.
					int picked = Utils.toIntValue(tag.get("picked"));
					if(picked == 1) {
						tag.put("picked", 0);
						
						((ImageView)view).setImageResource(R.drawable.icon_unchecked);
						
						adminId = 0;
					} else {
						tag.put("picked", 1);
						
						((ImageView)view).setImageResource(R.drawable.icon_checked);
						
						adminId = Utils.toLongValue(tag.get("id"));
					}
					// The adapter gets the new id, or "0" when nothing is picked, so that the rows
					// are redrawn from it.
					adapter.setAdminId("" + adminId);
					adapter.notifyDataSetChanged();
				} catch(Exception e) {
					e.printStackTrace();
				}
			
			} else if(R.id.saveBtn == view.getId()) {
				// Saves whatever adminId holds at this moment, including 0 when no row is picked.
				saveData();
				
			} else if(R.id.refreshBtn == view.getId()) {
	    		// Starts a fresh copy of this screen for the same circle. This one is not
	    		// finished, so it stays underneath.
	    		Intent intent = new Intent(context, SetGroupAdminActivity.class);
	    		intent.putExtra("circle_id", circleId);
	            startActivity(intent);
			}
		}
	};
	
	// 保存数据
	public void saveData() {
		// The request runs on its own thread, and its wrapped reply goes to saveDataHandler. An
		// exception inside the thread is only printed, so the handler is never called and the
		// dialog is not cancelled.
		try {
			new Thread() {
				public void run() {
					try {
				    	String url = LesConst.WEB_SERVICE_ROOT + "/profile/circle/setadmin";
				    	
				    	Map<String, String> data = new HashMap<String, String>();
				    	data.put("circle_id", circleId);
				    	data.put("admin_id", "" + adminId);
				    	
				    	RequestWS helper = new RequestWS();
						
				    	// 发送请求并获取返回结果
				    	String resp = helper.request(context, data, url);
				    	
				    	// 读取返回码、异常信息（如有）和返回数据
						Message handlerMsg = new Message();
						MsgWrapper.wrap(resp, handlerMsg);
							
						saveDataHandler.sendMessage(handlerMsg);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// 弹出提示窗口
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		// The dialog is shown after the thread has been started, and saveDataHandler cancels it
		// when the reply arrives.
		loadingDialog.show();
	}
	
	
}
