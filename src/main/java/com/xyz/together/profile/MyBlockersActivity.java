/*
 * Shows a paged list of the users the current account has blocked. It lets the user open a blocked
 * user's home page, or remove one from the list after a confirmation dialog. A background thread
 * posts the offset `start` and limit `pageSize` to /profile/myblockers. The response is wrapped
 * into a Message and handed to a handler, which rebuilds the list and the prev/next pager.
 * `start`, `resultCount` and `userId` are shared between the click listener, the worker threads
 * and the handlers. `start` must be set before a fetch thread is launched, because `pullData`
 * reads it as the offset.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.BlockerListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 我的屏蔽用户
 */

public class MyBlockersActivity extends ActivityBase {

	// 页面参数
	private final Context context = this;
	// 当前页参数
	private int start = 0;
	/**
	 * Total count reported by the server, not the size of the current page; the pager buttons and
	 * `pageRequest`'s bound are both computed from it.
	 */
	private int resultCount = 0;
	/**
	 * Id taken from the tag of the last tapped remove button; it is kept here because the confirm
	 * click that uses it comes later, from the dialog.
	 */
	private String userId = null;

	// 窗口宽度
	private static int windowWidth;

	// 数据交换
	private Handler respHandler;
	/**
	 * Receives results of prev/next page requests; `respHandler` receives the first load and
	 * reloads after a removal.
	 */
	private Handler pagerHandler;
	/**
	 * Receives the outcome of /profile/blockunblock and reports it with toasts instead of the
	 * failure box.
	 */
	private Handler removeHandler;
	
	// 数据浏览器
	private BlockerListAdapter adapter;

	// 页面元素
	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private LinearLayout resultListBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;

	// 弹窗
	private CommonDialog answerMsgDialogView;
	/**
	 * Created on first use and then reused for every later removal confirmation.
	 */
	private CommonDialog delComfirmDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_blockers);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		// The loading box is hidden first, so it also disappears on every failure path and on
		// exceptions.
		this.respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int what = msg.what;
					Bundle data = msg.getData();
					// On success the list is rebuilt before the pager, since `parseResultsPager`
					// depends on the `resultCount` that `readResults` sets.
					if (what == LesConst.YES) {
						readResults(data);
						parseResultsPager(data);
					} else {
						// 检查返回标记
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						// Failure flags are checked in a fixed order: a logged-in marker opens the
						// login screen with a tip, then a 404 text, then a 500 text, and only if
						// none is set is the connection-unavailable box shown.
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) { // 404错误
							Toast toast = Toast.makeText(context, error404, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) { // 500错误
							Toast toast = Toast.makeText(context, error500, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						// 连接不可用
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Same handling as `respHandler`, used for requests started by the prev/next buttons
		// through `pageRequest`.
		this.pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int what = msg.what;
					Bundle data = msg.getData();
					if (what == LesConst.YES) {
						readResults(data);
						parseResultsPager(data);
					} else {
						// 检查返回标记
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) { // 404错误
							Toast toast = Toast.makeText(context, error404, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) { // 500错误
							Toast toast = Toast.makeText(context, error500, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						// 连接不可用
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// 开启线程拉取内容
		new PullThread().start();
		
		// On success the page is fetched again, so the removed user drops out of the list.
		this.removeHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle data = msg.getData();
					if (what == LesConst.YES) {
						Toast toast = Toast.makeText(context, getResources().getString(R.string.removed), Toast.LENGTH_SHORT);
						toast.show();
						reloadCurrentPage();
					} else {
						// 检查返回标记
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) { // 404错误
							Toast toast = Toast.makeText(context, error404, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) { // 500错误
							Toast toast = Toast.makeText(context, error500, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						// 连接不可用
						Toast toast = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
	}

	/**
	 * Fetches the first page on creation with `start` at 0.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Fills `msg` from the web service response; the caller sends it to a handler afterwards.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> postData = new HashMap<String, String>();
			// `s` is the zero-based offset and `l` the page length, both sent as strings.
			postData.put("s", "" + this.start);
			postData.put("l", "" + this.pageSize);
			String data = new RequestWS().request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/myblockers");
			MsgWrapper.wrap(data, msg);
		} catch (Exception e) {
			// On an exception the message is left as it was and is still sent by the caller.
			e.printStackTrace();
		}
	}

	/**
	 * Resets the offset to 0, so after a removal the first page is shown rather than the page the
	 * user was on.
	 */
	private void reloadCurrentPage() {
		this.start = 0;
		Thread t = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg);
				respHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	// 读取搜索结果
	private void readResults(Bundle data) {
		// A fresh list replaces the old one, so existing rows are dropped before anything is
		// added.
		this.resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		this.resultListBoxView.removeAllViews(); // 清空列表内容
		String resultsStr = data.getString(AppConst.RESULT_LIST);
		// A missing list key shows the no-data text with the warning icon; an empty JSON array is
		// handled the same way in `listResults`.
		if (resultsStr != null)
			listResults(resultsStr); // 列表展示数据
		else {
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			this.loadFailedBoxView.setVisibility(View.VISIBLE);
		}
	}

	// 解析翻页链接
	private void parseResultsPager(Bundle data) {
		// Static, so the width is measured once and then shared by later instances of this
		// activity.
		if (windowWidth == 0)
			windowWidth = Utils.getWindowWidth(this);
		// Exactly one extra page exists. With pageSize 10 and resultCount 15 at start 0, only the
		// next button shows, labelled with 5, the remaining count, at full width. From any later
		// offset only the prev button shows.
		if (this.pageSize < this.resultCount && this.resultCount < (this.pageSize * 2)) {
			this.resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (this.start == 0) {
				prevBtnView.setVisibility(View.GONE);
				// Shows "next {remaining} items".
				nextBtnView.setText("下" + (this.resultCount - this.pageSize) + "条"); // "下{剩余数}条"
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + this.pageSize + "条"); // "上{page_size}条"
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (this.resultCount >= (this.pageSize * 2)) {
			// Two or more pages, including resultCount equal to 2 × pageSize. If the total is at
			// most pageSize, the pager is hidden by the final else.
			this.resultsPagerBoxView.setVisibility(View.VISIBLE);
			boolean isHasPrev = false;
			if (this.start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + this.pageSize + "条"); // "上{page_size}条"
				isHasPrev = true;
			}
			boolean isHasNext = false;
			// With pageSize 10 and resultCount 25: at start 10, 20 < 25 shows next; at start 20,
			// 30 ≥ 25 hides it.
			if (this.start + this.pageSize >= this.resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + this.pageSize + "条"); // "下{page_size}条"
				isHasNext = true;
			}
			// Two visible buttons split the window width in half; a single one takes all of it.
			if (isHasPrev && isHasNext) {
				this.prevBtnView.setWidth(windowWidth / 2);
				this.nextBtnView.setWidth(windowWidth / 2);
			} else {
				if (isHasPrev)
					this.prevBtnView.setWidth(windowWidth);
				else if (isHasNext)
					this.nextBtnView.setWidth(windowWidth);
			}
		} else
			this.resultsPagerBoxView.setVisibility(View.GONE);
	}

	// 列表展示数据
	private void listResults(String resultsStr) {
		// 列表容器显示
		this.resultListBoxView.setVisibility(View.VISIBLE);
		// The failure box is hidden here and shown again just below only when the array is empty.
		this.loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray resultArray = new JSONArray(resultsStr);
			// An empty array shows the no-data text but still falls through, building an empty
			// adapter.
			if (resultArray.length() == 0) {
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				refreshBtnView.setImageResource(R.drawable.icon_warn);
				loadFailedBoxView.setVisibility(View.VISIBLE);
			} else {
				refreshBtnView.setImageResource(R.drawable.refresh1);
				loadFailedBoxView.setVisibility(View.GONE);
			}
			// 转换结果参数
			this.adapter = new BlockerListAdapter(context, activityListener, resultArray, false);
			this.adapter.addViews();
	  		// Views are inserted at their list index, keeping the server order.
	  		List<View> items = adapter.getItems();
	  		if (items != null && items.size() > 0) {
		  		for (int i=0; i<items.size(); i++) {
		  			View vv = items.get(i);
		  			this.resultListBoxView.addView(vv, i);
		  		}
	  		}
	  		// 使滚动条返回顶部
			this.resultsInfoBoxView.post(new Runnable() {
				@Override
				public void run() {
					// Posted so the scroll reset runs after the new rows are laid out; a JSON
					// error skips it and leaves the list empty.
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {}
	}

	/**
	 * Called after a prev/next click has already moved `start`; it shows the loading box and
	 * clears the rows before fetching.
	 */
	public void pageRequest() {
		// `start` may equal `resultCount` after the next button's clamp, and a request is still
		// sent in that case.
		if (this.start <= this.resultCount) {
			this.dataLoadingBoxView.setVisibility(View.VISIBLE);
			this.resultListBoxView.removeAllViews(); // 清空列表内容
			Thread t = new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			};
			t.start();
		}
	}

	/**
	 * One listener serves the header, the pager, the dialog buttons and every list row, told apart
	 * by view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.removeItem == v.getId()) {
				// The tag holds the user id set by the adapter; it is stored in the field for the
				// later confirm click.
				userId = v.getTag().toString();
				popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				// Uses the stored field, so the id is the one from the most recent remove tap.
				removeItem(userId);
			} else if (R.id.prevBtn == v.getId()) {
				// 上一页
				start = Math.max(start - pageSize, 0);
				// Going back clamps at 0; with pageSize 10, start 10 goes to 0 and the prev button
				// is hidden at once, before the response redraws the pager.
				if (start == 0)
					prevBtnView.setVisibility(View.GONE);
				if ((start + pageSize) <= resultCount)
					nextBtnView.setVisibility(View.VISIBLE);
				pageRequest(); // 重新查询
			} else if (R.id.nextBtn == v.getId()) {
				// 下一页
				start = Math.min(start + pageSize, resultCount);
				// Going forward clamps at resultCount; with pageSize 10 and resultCount 25, start
				// 20 becomes 25, which hides the next button.
				if (start >= resultCount)
					nextBtnView.setVisibility(View.GONE);
				if (start >= pageSize)
					prevBtnView.setVisibility(View.VISIBLE);
				pageRequest(); // 重新查询
			} else if (R.id.userPhoto == v.getId() || R.id.userName == v.getId()) {
				// 跳转到用户主页信息
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// 重新打开当前页面以刷新
				Intent intent = new Intent(MyBlockersActivity.this.context, MyBlockersActivity.class);
				// Refresh opens a new instance of this activity on top of this one, which fetches
				// again from offset 0.
				startActivity(intent);
			}
		}
	};

	// 弹出删除确认框
	private void popupComfirmDialog() {
		// A view is inflated on each call, but only the first one is used, when the dialog is
		// first built.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.confirm_del, null);
		// Listeners are attached again on every show; they are the same `activityListener` each
		// time.
		if (delComfirmDialogView == null)
			delComfirmDialogView = new CommonDialog(context, view);
		TextView confirmCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		confirmCancel.setOnClickListener(activityListener);
		TextView confirmButton = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmButton.setOnClickListener(activityListener);
		delComfirmDialogView.show();
	}
	/**
	 * Sends the id to /profile/blockunblock on a worker thread, and the result is reported through
	 * `removeHandler`.
	 */
	private void removeItem(final String userId) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try{
					Map<String, String> postData = new HashMap<String, String>();
					postData.put("user_id", "" + userId);
					String result = new RequestWS().request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/blockunblock");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					removeHandler.sendMessage(msg);
				} catch(Exception e){ 
					// If the request throws, no message is sent, so the user gets no toast and the
					// list is not reloaded.
					e.printStackTrace();
				}
			}
		};
		t.start();
		// The dialog closes right after the thread starts, without waiting for the server's reply.
		delComfirmDialogView.cancel();
	}

}
