/*
 * Shows the signed-in user's followers one page at a time and lets the user remove a follower or
 * answer a message. onCreate binds the views and builds four handlers, then starts a background
 * fetch. Worker threads make each web request and pass the result to a handler, which updates the
 * views. Paging state is kept in start and resultCount: each fetch sends start, readResults
 * refreshes resultCount, and parseResultsPager and the prev/next clicks use both to pick which
 * pager buttons show. Clicks from the layout and the dialogs all go through activityListener.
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

import com.xyz.adapter.FollowerListAdapter;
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

public class MyFollowersActivity extends ActivityBase {
	private final Context context = this;
	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultListBoxView;

	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView, nextBtnView;

	private FollowerListAdapter adapter;
	/**
	 * Static, so it is measured once by the first parseResultsPager call and then shared by every
	 * instance of this activity.
	 */
	private static int windowWidth;

	private CommonDialog delComfirmDialogView;
	private CommonDialog answerMsgDialogView;
	/**
	 * Offset of the first row on the current page; it is sent as "s" and moved by pageSize on
	 * prev/next.
	 */
	private int start = 0;
	/**
	 * Total row count from the last successful response; it bounds paging.
	 */
	private int resultCount = 0;
	/**
	 * Set from the removeFan row's tag before the confirm dialog opens, then read when delConfirm
	 * is clicked, so that click order must hold.
	 */
	private String fanId = null;

	/**
	 * respHandler handles the first load and reloads, pagerHandler handles prev/next fetches,
	 * msgHandler handles replies to messages, and fanHandler handles follower removal.
	 */
	private Handler respHandler, pagerHandler, msgHandler, fanHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_followers);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		resultsInfoBoxView = (ScrollView) this.findViewById(R.id.scrollBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);

		resultsPagerBoxView = (LinearLayout) this.findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) this.findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) this.findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		// On failure the checks run in a fixed order: a login flag opens LoginActivity with a tip,
		// then a 404 text or a 500 text is shown as a toast, and anything else shows the
		// connection-failed box. Any exception while handling shows the data-unloaded box instead.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						readResults(data);
						parseResultsPager(data);
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyFollowersActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFollowersActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFollowersActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Handles paging fetches with the same steps as respHandler.
		pagerHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						readResults(data);
						parseResultsPager(data);
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyFollowersActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFollowersActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFollowersActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// respHandler is already assigned here, which the thread needs; msgHandler and fanHandler
		// are used only by later clicks, so assigning them after the start is enough.
		new PullThread().start();
		// Reports errors as toasts instead of the failure box, because a failed reply does not
		// affect the list.
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						Toast.makeText(MyFollowersActivity.this, getResources().getString(R.string.MSG_POSTED),
								Toast.LENGTH_SHORT).show();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyFollowersActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFollowersActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFollowersActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(MyFollowersActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyFollowersActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// On success it reloads the list so the removed follower disappears.
		fanHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						Toast.makeText(MyFollowersActivity.this, getResources().getString(R.string.FAN_REMOVED),
								Toast.LENGTH_SHORT).show();
						reloadCurrentPage();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyFollowersActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFollowersActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFollowersActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(MyFollowersActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyFollowersActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends the current start as "s" and pageSize as "l" to the followers endpoint, and
	 * MsgWrapper.wrap fills msg from the response. If the request throws, the exception is printed
	 * and msg goes back to the caller as it was.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("s", "" + start);
			parameters.put("l", "" + pageSize);
			String url = LesConst.WEB_SERVICE_ROOT + "/profile/myfollowers";
			RequestWS sender = new RequestWS();
			String result = sender.request(context, parameters, url);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets start to 0, so after a removal the list goes back to the first page, not the page
	 * being viewed.
	 */
	private void reloadCurrentPage() {
		start = 0;
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg);
				respHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * resultCount is updated before parseResultsPager reads it. Old rows are cleared first so a
	 * refetch never appends to the previous page.
	 */
	private void readResults(Bundle data) {
		resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		resultListBoxView.removeAllViews();
		String jsonData = data.getString(AppConst.RESULT_LIST);
		if (jsonData != null) {
			listResults(jsonData);
		} else {
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the pager layout from resultCount and pageSize. With pageSize 10 and resultCount 15,
	 * the first branch shows only "下5条" at full width when start is 0, and only "上10条" when start
	 * is not 0. With resultCount 25, the second branch runs: at start 10 both buttons show at half
	 * width each, and at start 20 the check 20+10>=25 hides next. With 10 or fewer results the
	 * pager is hidden.
	 */
	private void parseResultsPager(Bundle data) {
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		if (pageSize < resultCount && resultCount < pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			boolean blPrev = false;
			boolean blNext = false;
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				blPrev = true;
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			// Next is hidden on the last page, when no row lies beyond this one.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				blNext = true;
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			if (blPrev && blNext) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (blPrev && !blNext) {
				prevBtnView.setWidth(windowWidth);
			} else if (!blPrev && blNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty array keeps the list visible but shows the no-data box with the warning icon, and a
	 * non-empty one restores the refresh icon. JSON parse errors are swallowed, which leaves the
	 * list empty.
	 */
	private void listResults(String jsonData) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray rs = new JSONArray(jsonData);
			if (rs.length() == 0) {
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				refreshBtnView.setImageResource(R.drawable.icon_warn);
				loadFailedBoxView.setVisibility(View.VISIBLE);
			} else {
				refreshBtnView.setImageResource(R.drawable.refresh1);
				loadFailedBoxView.setVisibility(View.GONE);
			}
			// A new adapter is built on every load from the parsed rows; it receives
			// activityListener.
			adapter = new FollowerListAdapter(context, activityListener, rs, true);
			adapter.addViews();
			List<View> views = adapter.getItems();
			if (views != null && views.size() > 0) {
				for (int i = 0; i < views.size(); i++) {
					View thisView = views.get(i);
					resultListBoxView.addView(thisView, i);
				}
			}
			// The scroll reset is posted so it runs after the new rows have been laid out, putting
			// each new page at the top.
			resultsInfoBoxView.post(new Runnable() {
				public void run() {
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * The start <= resultCount check stops a fetch beyond the last row. The loading box shows and
	 * the old rows are cleared before the thread starts, so stale rows are not visible while the
	 * request runs.
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.removeAllViews();
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * The dialog is built only once and reused. Its title and the cancel and confirm listeners are
	 * set again on every call before it is shown.
	 */
	private void popupComfirmDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View dlgView = inflater.inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, dlgView);
		}
		TextView pageTitleTView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleTView.setText(getResources().getString(R.string.remove_fan_confirm));
		TextView cancelTView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelTView.setOnClickListener(activityListener);
		TextView confirmTView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmTView.setOnClickListener(activityListener);
		delComfirmDialogView.show();
	}

	/**
	 * Posts the follower's id as "user_id" to the follow endpoint from a worker thread, and
	 * fanHandler handles the reply. The dialog is closed right away without waiting for the
	 * response.
	 */
	private void removeFan(final String fanId) {
		new Thread() {
			public void run() {
				try {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("user_id", "" + fanId);
					String url = LesConst.WEB_SERVICE_ROOT + "/users/item/follow";
					RequestWS sender = new RequestWS();
					String result = sender.request(context, parameters, url);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					fanHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		delComfirmDialogView.cancel();
	}

	/**
	 * Sends the reply through SendMsgWS from a worker thread, and msgHandler reports the result.
	 */
	public void answerMsgPoster(final String msgModal, final String msgTo, final String answer) {
		new Thread() {
			public void run() {
				try {
					SendMsgWS sender = new SendMsgWS();
					String result = sender.request(context, null, msgModal, msgTo, answer);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					msgHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The listener is created in a field initializer, which runs before onCreate, so it is already
	 * non-null when onCreate attaches it to the buttons.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.removeFan == view.getId()) {
				fanId = view.getTag().toString();
				popupComfirmDialog();
			} else if (R.id.delCancel == view.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == view.getId()) {
				removeFan(fanId);
			} else if (R.id.answerMsg == view.getId()) {
				String tag = view.getTag().toString();
				// The tag must hold at least two parts split by OBJECT_SP, or indexing arrJson[1]
				// throws; the first part is the sender id.
				String[] arrJson = tag.split(LesConst.OBJECT_SP);
				String msgFrom = arrJson[0];
				Utils.decodeUTF8(arrJson[1]);
				if (AppConst.userState.isLoggedIn()) {
					showJsonItemInteractions(msgFrom + "");
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.cancelBtn == view.getId()) {
				if (answerMsgDialogView != null) {
					answerMsgDialogView.dismiss();
				}
			} else if (R.id.finishBtn == view.getId()) {
				String toId = view.getTag().toString();
				// This relies on answerMsgDialogView already holding the msgInp field. The
				// recipient id comes from the finish button's tag.
				EditText msgInpView = (EditText) answerMsgDialogView.findViewById(R.id.msgInp);
				String answer = msgInpView.getText().toString();
				answerMsgPoster(LesConst.USER_TO_USER + "", toId, answer);
				answerMsgDialogView.cancel();
			} else if (R.id.prevBtn == view.getId()) {
				// Moves back one page, clamped at 0. The visibility changes here are only
				// immediate feedback, because parseResultsPager sets both buttons again when the
				// response arrives.
				start = Math.max(start - pageSize, 0);
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.nextBtn == view.getId()) {
				// Moves forward one page, clamped at resultCount, which keeps pageRequest's start
				// <= resultCount check true.
				start = Math.min(start + pageSize, resultCount);
				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.userPhoto == view.getId() || R.id.userName == view.getId()) {
				String tag = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", tag);
				Intent intent = new Intent(MyFollowersActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == view.getId()) {
				// Refreshing starts a new instance of this activity instead of reusing pullData on
				// this one.
				Intent intent = new Intent(MyFollowersActivity.this, MyFollowersActivity.class);
				startActivity(intent);
			}
		}
	};
}
