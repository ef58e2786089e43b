/*
 * Shows the users that the current user follows, a page at a time, and lets the user unfollow one,
 * open a user's home page or send a user a message. onCreate binds the views and four handlers,
 * then starts PullThread. Each network call (pullData, removeFanOf, answerMsgPoster) runs on its
 * own background thread and hands a MsgWrapper-filled Message to one handler, which updates the
 * UI. The fields start and resultCount drive paging: the prev and next clicks move start,
 * pageRequest refetches, and readResults then parseResultsPager redraw the list and the pager
 * buttons. One click listener serves the toolbar, the pager, both dialogs and the list items, so
 * fanId carries the chosen user from the remove click to the confirm click.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.FollowListAdapter;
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
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 我的关注
 */
public class MyFollowsActivity extends ActivityBase {

	/**
	 * Kept as a field so the background threads can pass the activity to RequestWS and SendMsgWS.
	 */
	private final Context context = this;
    // 设备的窗口宽度
    private static int windowWidth;
    // 请求记录的起始位置
    private int start = 0;
    // 记录条数
    private int resultCount = 0;
    // 待移除的用户id
    private String fanId = null;

	// 当前页面视图根容器
	private LinearLayout dataLoadingBoxView;
	/**
	 * Scrolled back to the top after each list load so a new page starts at its first item.
	 */
	private ScrollView resultsInfoBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView  loadFailedTextView;
	private ImageView refreshBtnView;
	/**
	 * Holds one view per followed user; it is emptied before every reload or page change so pages
	 * never stack.
	 */
	private LinearLayout resultListBoxView;
	// 数据显示的adapter
	private FollowListAdapter adapter;
	
	// 页面辅助工具条视图
	private ImageView backBtnView;
	// 数据分页视图
	private LinearLayout resultsPagerBoxView;
	/**
	 * The pager buttons are toggled both by the click handler, as an immediate guess, and by
	 * parseResultsPager once the new page and count arrive.
	 */
	private Button prevBtnView;
	private Button nextBtnView;
	
	// 弹出对话框
	private CommonDialog delComfirmDialogView;
	// 回答动态
	private CommonDialog answerMsgDialogView;

	/**
	 * The handlers are built here, on the main thread, so the UI updates in handleMessage run on
	 * the thread that owns the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 绑定布局文件
		setContentView(R.layout.activity_my_follows);
		
		// 绑定界面元素事件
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
		
		// 匿名的Handler
		respHandler = new MessageHandler() {
			// Handles the first load and the reload after an unfollow, both sent from pullData
			// through respHandler.
			@Override
			public void handleMessage(Message msg) {
				// The loading box is hidden first, so it also goes away on every error path below.
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultCode = msg.what;
					Bundle b = msg.getData();
					if (resultCode == LesConst.YES) {
						// 显示全部记录数
						readResults(b);
						// 分页样式呈现
						parseResultsPager(b);
					}
					else {
						// Failures are checked in a fixed order: a not-logged-in flag opens the
						// login screen, then a 404 message, then a 500 message, and only if none
						// is set is the generic connection error shown.
						if (! Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
					    	bundle.putString("tip", getString(R.string.not_login_tip));
					    	Intent intent = new Intent(MyFollowsActivity.this, LoginActivity.class);
					    	intent.putExtras(bundle);
					        startActivity(intent);
							return;
						}
						String errorMsg404 = b.getString(LesConst.ERROR_404);
						if (! Utils.isNullOrEmpty(errorMsg404)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg404, Toast.LENGTH_SHORT).show();
							return;
						}
						String errorMsg500 = b.getString(LesConst.ERROR_500);
						if (! Utils.isNullOrEmpty(errorMsg500)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg500, Toast.LENGTH_SHORT).show();
							return;
						}
						// Reached when the reply carries no known error text, for example when
						// pullData caught an exception and left the message unfilled.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Same handling as respHandler, but used for page changes started by pageRequest.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultCode = msg.what;
					Bundle b = msg.getData();
					if (resultCode == LesConst.YES) {
						// 显示全部记录数
						readResults(b);
						// 分页样式呈现
						parseResultsPager(b);
					}
					else {
						if (! Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
					    	bundle.putString("tip", getString(R.string.not_login_tip));
					    	Intent intent = new Intent(MyFollowsActivity.this, LoginActivity.class);
					    	intent.putExtras(bundle);
					        startActivity(intent);
							return;
						}
						String errorMsg404 = b.getString(LesConst.ERROR_404);
						if (! Utils.isNullOrEmpty(errorMsg404)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg404, Toast.LENGTH_SHORT).show();
							return;
						}
						String errorMsg500 = b.getString(LesConst.ERROR_500);
						if (! Utils.isNullOrEmpty(errorMsg500)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg500, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// 载入数据
		new PullThread().start();
		
		// 留言/邀约事件的Handler
		msgHandler = new MessageHandler() {
			// Reports the result of a message sent through answerMsgPoster; only toasts are shown,
			// since no list needs refreshing.
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle b = msg.getData();
					if (resultCode == LesConst.YES) {
						// 呈现留言已发出提示信息
						Toast.makeText(MyFollowsActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
					}
					else {
						if (! Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
					    	bundle.putString("tip", getString(R.string.not_login_tip));
					    	Intent intent = new Intent(MyFollowsActivity.this, LoginActivity.class);
					    	intent.putExtras(bundle);
					        startActivity(intent);
							return;
						}
						String errorMsg404 = b.getString(LesConst.ERROR_404);
						if (! Utils.isNullOrEmpty(errorMsg404)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg404, Toast.LENGTH_SHORT).show();
							return;
						}
						String errorMsg500 = b.getString(LesConst.ERROR_500);
						if (! Utils.isNullOrEmpty(errorMsg500)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(MyFollowsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(MyFollowsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// 绑定移除用户的Handler
		fanHandler = new MessageHandler() {
			// On a successful unfollow the list is reloaded from the first page, because the
			// removed user shifts every later record.
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle b = msg.getData();
					if (resultCode == LesConst.YES) {
						// 取关成功，呈现已取关提示信息
						Toast.makeText(MyFollowsActivity.this, getResources().getString(R.string.FAN_OF_REMOVED), Toast.LENGTH_SHORT).show();
						// 重新载入页面数据
						reloadCurrentPage();
					}
					else {
						if (! Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
					    	bundle.putString("tip", getString(R.string.not_login_tip));
					    	Intent intent = new Intent(MyFollowsActivity.this, LoginActivity.class);
					    	intent.putExtras(bundle);
					        startActivity(intent);
							return;
						}
						String errorMsg404 = b.getString(LesConst.ERROR_404);
						if (! Utils.isNullOrEmpty(errorMsg404)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg404, Toast.LENGTH_SHORT).show();
							return;
						}
						String errorMsg500 = b.getString(LesConst.ERROR_500);
						if (! Utils.isNullOrEmpty(errorMsg500)) {
							Toast.makeText(MyFollowsActivity.this, errorMsg500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(MyFollowsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(MyFollowsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}
	
	// 绑定界面元素事件
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// List item views are built by FollowListAdapter with this listener, which is why it
			// also handles item ids such as removeFan, answerMsg and userPhoto.
			if (R.id.backBtn == v.getId()) {
				// 返回
				back();
			}
			else if (R.id.removeFan == v.getId()) {
				// The remove button's tag holds the user id; it is kept in fanId until the confirm
				// button in the dialog is pressed.
				fanId = v.getTag().toString();
				// 弹出确认框
				popupComfirmDialog();
			}
			else if (R.id.delCancel == v.getId()) {
				// 取消确认删除
				delComfirmDialogView.cancel();
			}
			else if (R.id.delConfirm == v.getId()) {
				// 执行删除
				removeFanOf(fanId);
			}
			else if (R.id.answerMsg == v.getId()) {
				// 回应型留言提交
				String[] ss = v.getTag().toString().split(LesConst.OBJECT_SP);
				// The tag holds fields joined by LesConst.OBJECT_SP, with the recipient id first.
				String toId = ss[0];
				Utils.decodeUTF8(ss[1]);
				// 弹出登录对话框
				if (!AppConst.userState.isLoggedIn()) {
					// A user who is not logged in gets the login window instead of the message
					// action.
					popupLoginWindow(null);
					return;
				}
				// 发送留言
		    	showJsonItemInteractions("" + toId);
			}
			else if (R.id.cancelBtn == v.getId()) {
				// 取消留言编辑框
				if (answerMsgDialogView != null)
					answerMsgDialogView.dismiss();
			}
			else if (R.id.finishBtn == v.getId()) {
				// 留言接收方id
				String toId = v.getTag().toString();
				// The finish button's tag holds the recipient id, and the text comes from the
				// input in the answer dialog.
				EditText msgInp = (EditText) answerMsgDialogView.findViewById(R.id.msgInp);
				String msgAnswer = msgInp.getText().toString();
				answerMsgPoster("" + LesConst.USER_TO_USER, toId, msgAnswer);
				// 取消弹出框
				answerMsgDialogView.cancel();
			}
			else if (R.id.prevBtn == v.getId()) {
				// 前一页
				start = Math.max(start-pageSize, 0);
				// Example with pageSize 10: going back from start 10 gives max(0, 0) = 0, so the
				// first page has no previous button.
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				// With resultCount 25 and start 0, 0 + 10 <= 25, so the next button is shown
				// again.
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				// 加载数据
				pageRequest();
			}
			else if (R.id.nextBtn == v.getId()) {
				// 后一页
				start = Math.min(start+pageSize, resultCount);
				// Example with pageSize 10 and resultCount 25: from start 10 the new start is
				// min(20, 25) = 20, which is below 25, so next stays visible here;
				// parseResultsPager hides it after the load because 20 + 10 >= 25.
				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				// Any start of at least one page size means there is an earlier page to return to.
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			}
			else if ((R.id.userPhoto == v.getId())
					|| (R.id.userName == v.getId())) {
				// User photo and name views carry the user id in their tag, which is passed to
				// UserHomeActivity as "user_id".
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();  
		    	bundle.putString("user_id", userId);
				Intent intent = new Intent(MyFollowsActivity.this, UserHomeActivity.class);
		    	intent.putExtras(bundle);
		        startActivity(intent);
			}
			else if (R.id.refreshBtn == v.getId()) {
				// 清空重启本页
				Intent intent = new Intent(MyFollowsActivity.this, MyFollowsActivity.class);
		        // Opens a fresh instance of this screen, which loads again from the first page.
		        startActivity(intent);
			}
		}
	};

	// 匿名消息处理Handler
	private Handler respHandler;
	/**
	 * Each handler receives the replies of one kind of request, so each can react in its own way
	 * to success.
	 */
	private Handler pagerHandler;
	// 留言/邀约事件Handler
	private Handler msgHandler;
	private Handler fanHandler;

	// 创建线程拉取数据
	class PullThread extends Thread {
		@Override
		public void run() {
			// The Message is sent even when pullData fails, so the handler always runs and hides
			// the loading box.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	// 拉取关注列表数据
	private void pullData(Message msg) {
		// The request asks for pageSize records starting at offset start; "s" and "l" carry these
		// two values.
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("s", "" + start);
			map.put("l", "" + pageSize);
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/myfollows";
			String resp = new RequestWS().request(context, map, url);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 重新载入当前页
	private void reloadCurrentPage() {
		// Resetting start to 0 makes the reload show the first page, whatever page was open
		// before.
		start = 0;
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg);
				respHandler.sendMessage(msg);
			}
		}.start();
	}

	// 读取提交结果，提取记录数等信息
	private void readResults(Bundle b) {
		// The total record count drives parseResultsPager and the prev and next clamping.
		resultCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
		resultListBoxView.removeAllViews();
		// 取记录集合
		String resultList = b.getString(AppConst.RESULT_LIST);
		// A reply without a result list is shown as "no data" with the warning icon on the refresh
		// button.
		if (resultList != null) {
			listResults(resultList);
		}
		else {
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
	}

	// 根据记录数情况呈现分页样式
	private void parseResultsPager(Bundle b) {
		// The window width is stored in a static field, so it is measured once and reused by later
		// instances.
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		// Exactly two pages: for example, with pageSize 10 and resultCount 15, the first page
		// offers "下5条" (15 - 10) and the second page offers only "上10条", each at full width.
		if (pageSize < resultCount && resultCount < 2 * pageSize) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			// 可以判断数据量较少的情况，也可以判断数据量变化的情况
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				// 根据屏幕宽度设置按钮宽度
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= 2 * pageSize) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			// Three or more pages: for example, with pageSize 10 and resultCount 25, start 10
			// shows both buttons at half width each, while start 20 hides next because 20 + 10 >=
			// 25.
			boolean showPrev = false;
			boolean showNext = false;
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				showPrev = true;
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				showNext = true;
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			// 根据屏幕宽度设置按钮宽度
			if (showPrev && showNext) {
				// Both buttons share the row, so each takes half the window width.
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (showPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (showNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			// 否则不显示
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	// 呈现拉的数据
	private void listResults(String resultList) {
		// The list box is shown before parsing; an empty array then turns the failure box back on
		// with the "no data" text.
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray itemList = new JSONArray(resultList);
			if (itemList.length()==0) {
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				refreshBtnView.setImageResource(R.drawable.icon_warn);
				loadFailedBoxView.setVisibility(View.VISIBLE);
			}
			else {
				refreshBtnView.setImageResource(R.drawable.refresh1);
				loadFailedBoxView.setVisibility(View.GONE);
			}
			// 呈现页面元素
			adapter = new FollowListAdapter(context, activityListener, itemList, true);
			// The adapter builds the item views, which are then added in order at index i.
			adapter.addViews();
			List<View> itemViews = adapter.getItems();
			if (itemViews != null && itemViews.size() > 0) {
				for (int i=0; i<itemViews.size(); i++) {
					View v = itemViews.get(i);
					resultListBoxView.addView(v, i);
				}
			}
			// 让目标视图在渲染完后滚动到指定位置
			resultsInfoBoxView.post(new Runnable() {
				public void run() {
					// Posted so the scroll runs after the newly added views have been laid out;
					// scrolling at once could be undone by the layout pass.
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {
		}
	}

	// 根据分页情况转到指定页
	public void pageRequest() {
		// Only fetches when start lies within the known record count; the loading box and the
		// cleared list show until pagerHandler replies.
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.removeAllViews();
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/*************************************************************************************
	 * 
	 * 响应框处理
	 * 
	 **************************************************************************************/
	
	// 弹出删除确认框
	private void popupComfirmDialog() {
		// The dialog is created on the first call only and is reused after that; its title and
		// button listeners are set again on every call.
		View rootView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (null == delComfirmDialogView) {
			delComfirmDialogView = new CommonDialog(context, rootView);
		}
		((TextView) delComfirmDialogView.findViewById(R.id.pageTitle))
				.setText(getResources().getString(R.string.remove_fan_of_confirm));
		// Both dialog buttons route to activityListener, where delConfirm calls removeFanOf with
		// the id stored in fanId.
		TextView delCancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(activityListener);
		TextView delConfirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(activityListener);
		delComfirmDialogView.show();
	}

	// 移除被关注的用户
	private void removeFanOf(final String fanId) {
		// The user id is sent to "/users/item/follow", and the reply goes to fanHandler, which
		// reloads the list on success.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("user_id", ""+fanId);
					String url = LesConst.WEB_SERVICE_ROOT + "/users/item/follow";
					String resp = new RequestWS().request(context, map, url);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					fanHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// The dialog closes right away on the UI thread, without waiting for the request to
		// finish.
		delComfirmDialogView.cancel();
	}
	
	// 发送回复留言
	public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The message type, recipient id and text are passed straight to SendMsgWS,
					// and the wrapped reply goes to msgHandler for a toast.
					String resp = new SendMsgWS().request(context, null, msgType, toId, msgAnswer);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					msgHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
    
}
