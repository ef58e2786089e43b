/*
 * Activity that loads a paged list of user records for the user id passed in the "user_id" extra
 * and lets the viewer reply to listed users. Each fetch runs on a background thread: it calls
 * ShowUserFansOfWS with userId, start and pageSize, wraps the JSON reply into a Message and sends
 * it to a Handler. The handler renders rows through FollowListAdapter and then sizes the prev/next
 * pager from resultCount. The single click listener moves start and calls pageRequest, opens a
 * reply dialog, posts replies through SendMsgWS (reported by msgHandler), or opens another user's
 * page. start, resultCount and the list views are shared by the threads' handlers and the
 * listener.
 */
package com.xyz.together.user;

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
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;
import com.xyz.together.webservice.endpoint.user.ShowUserFansOfWS;

import java.util.List;

import org.json.JSONArray;

public class FollowListActivity extends ActivityBase {
	/** 分辨率宽度 **/
	private static int windowWidth;

	private final Context context = this;

	/**
	 * Offset of the first record on the current page, sent to the service. Prev and next move it
	 * by pageSize.
	 */
	private int start = 0;
	/**
	 * Total record count taken from RESULT_COUNT in each reply. It bounds the paging arithmetic
	 * and pageRequest.
	 */
	private int resultCount = 0;

	/** 用户访问ID **/
	private long userId;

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

	/**
	 * Set only when a reply dialog is opened. The finishBtn branch reads the input from it and
	 * cancels it, so a dialog must have been shown first.
	 */
	private CommonDialog answerMsgDialogView;

	private Handler respHandler;

	private Handler pagerHandler;

	private Handler msgHandler;

	private FollowListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_follow_list);

		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		// With no extras, userId stays 0 and the fetch is still made with that value.
		if (null != args) {
			String _userId = args.getString("user_id");
			userId = Utils.toLongValue(_userId, 0L);
		}

		// back
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// data loading box
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		// scroll box
		resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);

		// load failed box
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		// result list box
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		// 分页区域
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		// Handles the first load from PullThread. On YES it rebuilds the list before the pager,
		// because parseResultsPager needs the resultCount that readResults sets. On failure the
		// checks run in order: a logged-in marker opens LoginActivity, a 404 or 500 text is
		// toasted, and the first non-empty one wins.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int result = msg.what;
					Bundle args = msg.getData();
					if (LesConst.YES == result) {
						readResults(args);
						parseResultsPager(args);
					} else {
						String notLoggedIn = args.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));

							Intent intent = new Intent(FollowListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}

						String error404 = args.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(FollowListActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}

						String error500 = args.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(FollowListActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}

						// No known error key was present, so the failure box shows the connection
						// message and keeps its refresh button.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception while rendering, for example a missing Bundle key path, ends
					// up showing the not-loaded text in the failure box.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Runs the same steps as respHandler, but for replies requested by pageRequest.
		pagerHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int result = msg.what;
					Bundle args = msg.getData();
					if (LesConst.YES == result) {
						readResults(args);
						parseResultsPager(args);
					} else {
						String notLoggedIn = args.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));

							Intent intent = new Intent(FollowListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}

						String error404 = args.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(FollowListActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}

						String error500 = args.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(FollowListActivity.this, error500, Toast.LENGTH_SHORT).show();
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

		// Starts the first fetch. Its reply goes to respHandler, which is already assigned at this
		// point.
		PullThread pt = new PullThread();
		pt.start();

		// Reports the outcome of a posted reply only as toasts, never through the failure box, so
		// the list stays as it is.
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle args = msg.getData();
					if (LesConst.YES == result) {
						Toast.makeText(FollowListActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
					} else {
						String notLoggedIn = args.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));

							Intent intent = new Intent(FollowListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}

						String error404 = args.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(FollowListActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}

						String error500 = args.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(FollowListActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(FollowListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FollowListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 获取记录数据
	 * 
	 * @param msg
	 */
	private void pullData(Message msg) {
		try {
			// Any exception is printed and msg is left as created, but the caller sends it anyway,
			// so the handler decides from its default what field.
			String respJson = new ShowUserFansOfWS().request(context, userId, start, pageSize);
			MsgWrapper.wrap(respJson, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background fetch for the first page, routed to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * 读出结果
	 * 
	 * @param args
	 */
	private void readResults(Bundle args) {
		String _resultCount = args.getString(AppConst.RESULT_COUNT);
		// Clearing the list before adding rows keeps pages from piling up. A null list shows
		// noData and hides refresh, since reloading would not help.
		resultCount = Utils.toIntValue(_resultCount);

		resultListBoxView.removeAllViews();

		String resultList = args.getString(AppConst.RESULT_LIST);
		if (null != resultList) {
			listResults(resultList);
		} else {
			loadFailedTextView.setText(getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}

	/**
	 * 分页处理
	 * 
	 * @param args
	 */
	private void parseResultsPager(Bundle args) {
		// The width is looked up once and then reused from the static field.
		if (0 == windowWidth) {
			windowWidth = Utils.getWindowWidth(this);
		}

		// 有一页
		if (pageSize < resultCount && resultCount < pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (0 == start) {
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
		} // 至少有两页
		else if (resultCount >= pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			boolean prevFlag = false;
			boolean nextFlag = false;

			if (0 == start) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				prevFlag = true;
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			// Next hides once the current page reaches resultCount.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				nextFlag = true;
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			if (prevFlag && nextFlag) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (prevFlag) {
				prevBtnView.setWidth(windowWidth);
			} else if (nextFlag) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * 列出数据
	 * 
	 * @param resultList
	 */
	private void listResults(String resultList) {
		// Makes the list visible and hides the failure box before parsing. If parsing throws, the
		// list that readResults cleared stays empty.
		resultListBoxView.setVisibility(LinearLayout.VISIBLE);
		loadFailedBoxView.setVisibility(LinearLayout.GONE);

		try {
			JSONArray objs = new JSONArray(resultList);

			// The adapter builds one view per JSON object and wires row clicks to
			// activityListener. The rows are inserted in adapter order.
			adapter = new FollowListAdapter(context, activityListener, objs, false);
			adapter.addViews();
			List<View> adapterViews = adapter.getItems();

			if (null != adapterViews && adapterViews.size() > 0) {
				for (int i = 0; i < adapterViews.size(); i++) {
					View adapterView = adapterViews.get(i);

					resultListBoxView.addView(adapterView, i);
				}
			}

			// The scroll is posted rather than run now, so it happens after the new rows are laid
			// out and each page starts at the top.
			resultsInfoBoxView.post(new Runnable() {
				public void run() {
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.answerMsg == view.getId()) {
				// The tag holds two fields joined by OBJECT_SP: [0] is the recipient id, carried
				// on to finishBtn's tag, and [1] is a UTF-8-encoded name that is decoded for the
				// hint. A tag with fewer fields throws here.
				String params = view.getTag().toString();
				String[] paramArray = params.split(LesConst.OBJECT_SP);

				View answerBox = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);

				String fromClue = paramArray[1];
				fromClue = Utils.decodeUTF8(fromClue);

				commonInpView = (EditText) answerBox.findViewById(R.id.msgInp);
				// In the message_to string, "#" is replaced with "@" and "T" is replaced with the
				// decoded name to build the prompt.
				commonInpView.setHint(
						getResources().getString(R.string.message_to).replace("#", "@").replace("T", fromClue));

				TextView finishBtnView = (TextView) answerBox.findViewById(R.id.finishBtn);
				finishBtnView.setTag(paramArray[0]);
				finishBtnView.setOnClickListener(activityListener);

				answerMsgDialogView = new CommonDialog(context, answerBox);
				answerMsgDialogView.show();
			} else if (R.id.finishBtn == view.getId()) {
				// Sends the dialog text to the id from the tag as a USER_TO_USER message and
				// closes the dialog at once, without waiting for the post to finish.
				String msgFrom = view.getTag().toString();

				EditText msgInpView = (EditText) answerMsgDialogView.findViewById(R.id.msgInp);
				String msgAnswer = msgInpView.getText().toString();
				answerMsgPoster("" + LesConst.USER_TO_USER, msgFrom, msgAnswer);

				answerMsgDialogView.cancel();
			} else if (R.id.prevBtn == view.getId()) {
				// Clamped at 0, so with start 10 and pageSize 10 start becomes 0 and prev hides.
				// parseResultsPager lays the buttons out again when the reply arrives.
				start = Math.max(start - pageSize, 0);

				if (0 == start) {
					prevBtnView.setVisibility(View.GONE);
				}

				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();
			} else if (R.id.nextBtn == view.getId()) {
				// Clamped at resultCount. Example with resultCount 25 and start 20: min(30, 25) is
				// 25, so next hides, and pageRequest still fetches because 25 <= 25.
				start = Math.min(start + pageSize, resultCount);

				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}

				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();
			} else if (R.id.userPhoto == view.getId() || R.id.userName == view.getId()) {
				// Photo and name views carry a user id in their tag, which is passed to
				// UserHomeActivity as "user_id".
				String userId_ = view.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId_);

				Intent intent = new Intent(FollowListActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh starts a new copy of this activity with the current user_id extra, so it
				// reloads the same user's list.
				final FollowListActivity activity = FollowListActivity.this;
				Intent intent = new Intent(activity, FollowListActivity.class);
				intent.putExtra("user_id", userId + "");
				startActivity(intent);
			}
		}
	};

	/**
	 * Fetches again only while start is within resultCount. It shows the loading box and clears
	 * the old rows first, then sends the reply to pagerHandler from a new thread.
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);

			resultListBoxView.removeAllViews();

			Thread thread = new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}

	/**
	 * 回复消息提交
	 * 
	 * @param msgType
	 * @param toId
	 * @param msgAnswer
	 */
	public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer) {
		// Posts on a new thread with null as the second request argument and hands the wrapped
		// reply to msgHandler. If the request throws, nothing is sent and the user sees no toast.
		Thread thread = new Thread() {
			public void run() {
				try {
					String respJson = new SendMsgWS().request(context, null, msgType, toId, msgAnswer);
					Message msg = new Message();
					MsgWrapper.wrap(respJson, msg);
					msgHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}
