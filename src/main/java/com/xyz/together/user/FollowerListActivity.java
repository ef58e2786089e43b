/*
 * Shows one user's followers (the id comes in the "user_id" string extra) as a paged list and lets
 * the viewer message a follower or open their profile. onCreate binds the views and starts
 * PullThread, which fetches the first page on a background thread and posts the reply to
 * respHandler. Page changes go through pageRequest and pagerHandler, and message posts go through
 * answerMsgPoster and msgHandler. Both list handlers call readResults first, because it sets
 * resultCount, and then parseResultsPager, which lays out the prev/next buttons from resultCount
 * and the shared offset start.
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

import com.xyz.adapter.FollowerListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;
import com.xyz.together.webservice.endpoint.user.ShowUserFansWS;

import java.util.List;

import org.json.JSONArray;

public class FollowerListActivity extends ActivityBase {
	
	private final Context context = this;
	
	private ImageView backBtnView, refreshBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout resultListBoxView, resultsPagerBoxView;
	private Button prevBtnView, nextBtnView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	/**
	 * All three handlers are created on the main thread in onCreate, so their handleMessage bodies
	 * run there and may touch views, while the requests themselves run on worker threads.
	 */
	private Handler respHandler, msgHandler, pagerHandler;
	/**
	 * Offset of the first row of the current page; the prev/next clicks change it before
	 * pageRequest reads it.
	 */
	private int start = 0;
	/**
	 * Total row count from the server's latest list reply; the pager bounds and button labels are
	 * derived from it.
	 */
	private int resultCount = 0;
	private long userId;
	private FollowerListAdapter adapter;
	/**
	 * Static, so it is measured once and then shared by every instance of this activity.
	 */
	private static int windowWidth;
	/**
	 * Kept as a field so the finish-button click can read the dialog's input and then close it.
	 */
	private CommonDialog answerMsgDialogView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_follower_list);
		
		Bundle extras = this.getIntent().getExtras();
		// With no extras, userId keeps its default of 0; the 0L argument is the fallback passed to
		// toLongValue.
		if (extras != null) {
			userId = Utils
					.toLongValue(extras.getString("user_id"), 0L);
		}
		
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
		
		// Hides the spinner, then renders a successful reply. A failed reply is checked in order:
		// login flag (opens LoginActivity with a tip), then a 404 text, then a 500 text (each
		// shown as a toast), and otherwise the connection-failure box. Any exception thrown while
		// rendering shows the data-unloaded box instead.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int responseStatus = msg.what;
					Bundle bundle = msg.getData();
					if (responseStatus == LesConst.YES) {
						readResults(bundle);
						parseResultsPager(bundle);
					} else {
						String loggedIn = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle loginBundle = new Bundle();
							loginBundle.putString("tip",
									FollowerListActivity.this
											.getString(R.string.not_login_tip));
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.putExtras(loginBundle);
							FollowerListActivity.this.startActivity(intent);
							return;
						}
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(context, error404,
									Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(FollowerListActivity.this
								.getResources()
								.getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(FollowerListActivity.this
							.getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Handles replies from pageRequest with the same success and failure steps as respHandler.
		pagerHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int responseStatus = msg.what;
					Bundle bundle = msg.getData();
					if (responseStatus == LesConst.YES) {
						readResults(bundle);
						parseResultsPager(bundle);
					} else {
						String loggedIn = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle loginBundle = new Bundle();
							loginBundle.putString("tip",
									FollowerListActivity.this
											.getString(R.string.not_login_tip));
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.putExtras(loginBundle);
							FollowerListActivity.this.startActivity(intent);
							return;
						}
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(context, error404,
									Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(FollowerListActivity.this
								.getResources()
								.getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(FollowerListActivity.this
							.getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Fetch of the first page; the reply arrives through respHandler on the main thread.
		PullThread pullThread = new PullThread();
		pullThread.start();
		
		// Reports only the outcome of a message post, as toasts; the list and pager are left
		// untouched.
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int responseStatus = msg.what;
					Bundle bundle = msg.getData();
					if (responseStatus == LesConst.YES) {
						Toast.makeText(
								context,
								FollowerListActivity.this.getResources()
										.getString(R.string.MSG_POSTED),
								Toast.LENGTH_SHORT).show();
					} else {
						String loggedIn = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle loginBundle = new Bundle();
							loginBundle.putString("tip",
									FollowerListActivity.this
											.getString(R.string.not_login_tip));
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.putExtras(loginBundle);
							FollowerListActivity.this.startActivity(intent);
							return;
						}
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(context, error404,
									Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						// Unlike the list handlers, a generic failure here is only a toast, since
						// no list area is being loaded.
						Toast.makeText(
								context,
								FollowerListActivity.this.getResources()
										.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							FollowerListActivity.this.getResources()
									.getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on a worker thread and asks for pageSize rows of userId's followers, starting at start;
	 * MsgWrapper.wrap fills msg from the response. On an exception only the stack trace is
	 * printed, and the caller still sends msg.
	 */
	private void pullData(Message msg) {
		try {
			String respString = (new ShowUserFansWS()).request(context,
					userId, start, pageSize);
			MsgWrapper.wrap(respString, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readResults(Bundle bundle) {
		// Set before parseResultsPager runs, since the pager layout depends on it.
		resultCount = (Utils.toIntValue(bundle
				.getString(AppConst.RESULT_COUNT)));
		resultListBoxView.removeAllViews();
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		// A missing list shows the no-data text and hides the refresh button.
		if (resultList != null) {
			listResults(resultList);
		} else {
			loadFailedTextView.setText(getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}
	
	private void parseResultsPager(Bundle bundle) {
		// Measured lazily the first time any page reply arrives.
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		// Exactly two pages. With pageSize 10 and resultCount 15: at start 0 only next shows, full
		// width, with a label built from 15 - 10 = 5; at start 10 only prev shows, full width.
		if ((pageSize < resultCount) && (resultCount < (pageSize * 2))) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下"+(resultCount-pageSize)+"条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上"+pageSize+"条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= (pageSize * 2)) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			boolean showPrevBtn = false;
			boolean showNextBtn = false;
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上"+pageSize+"条");
				showPrevBtn = true;
			}
			// next hides once the current page reaches resultCount.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下"+pageSize+"条");
				showNextBtn = true;
			}
			if (showPrevBtn && showNextBtn) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (showPrevBtn) {
				prevBtnView.setWidth(windowWidth);
			} else if (showNextBtn) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			// Reached when resultCount <= pageSize, so everything fits on one page.
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Parses the JSON array, lets FollowerListAdapter build one view per row (wired to
	 * activityListener), and appends them in order. Any parse or build exception is swallowed,
	 * leaving the list as readResults cleared it.
	 */
	private void listResults(String data) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray arr = new JSONArray(data);
			adapter = new FollowerListAdapter(context,
					activityListener, arr, false);
			adapter.addViews();
			List<View> viewList = adapter.getItems();
			if (viewList != null && viewList.size() > 0) {
				for (int i = 0; i < viewList.size(); i++) {
					View resultView = viewList.get(i);
					resultListBoxView.addView(resultView, i);
				}
			}
			// Posted so the scroll back to the top runs after the newly added rows are laid out.
			resultsInfoBoxView.post(new Runnable() {
				public void run() {
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the spinner and clears the rows before fetching on a new thread; the reply goes to
	 * pagerHandler. The guard skips the request when start lies past resultCount.
	 */
	public void pageRequest() {
		if (start > resultCount) {
			return;
		}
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
	
	/**
	 * A single listener, dispatched by view id, serves the toolbar, the pager buttons, the
	 * dialog's finish button and the row views (it is passed to the adapter).
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.answerMsg == v.getId()) {
				// The tag holds the target id and then the UTF-8-encoded display name, joined by
				// OBJECT_SP.
				String[] arr = v.getTag().toString().split(LesConst.OBJECT_SP);
				LayoutInflater inflater = LayoutInflater.from(context);
				View msgAnswerBoxView = inflater.inflate(
						R.layout.msg_answer_box, null);
				String name = Utils.decodeUTF8(arr[1]);
				commonInpView = (EditText) msgAnswerBoxView.findViewById(R.id.msgInp);
				// In the message_to text, every "#" becomes "@" and every uppercase "T" becomes
				// the decoded name.
				commonInpView.setHint(FollowerListActivity.this.getResources()
						.getString(R.string.message_to)
						.replace("#", "@").replace("T", name));
				TextView finishBtnView = (TextView) msgAnswerBoxView.findViewById(R.id.finishBtn);
				// The finish button carries the target id in its tag, so the finishBtn branch of
				// this same listener knows where to send.
				finishBtnView.setTag(arr[0]);
				finishBtnView.setOnClickListener(activityListener);
				answerMsgDialogView = new CommonDialog(
						context, msgAnswerBoxView);
				answerMsgDialogView.show();
			} else if (R.id.finishBtn == v.getId()) {
				String toId = v.getTag().toString();
				EditText inpView = (EditText) answerMsgDialogView
						.findViewById(R.id.msgInp);
				String answer = inpView.getText().toString();
				// The dialog is closed as soon as the post is started; the outcome later appears
				// as a toast from msgHandler.
				answerMsgPoster(LesConst.USER_TO_USER + "", toId, answer);
				answerMsgDialogView.cancel();
			} else if (R.id.prevBtn == v.getId()) {
				// Steps back one page and clamps at 0; for example, start 20 with pageSize 10
				// gives 10, and start 5 gives 0.
				start = Math.max(start - pageSize, 0);
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// Steps forward one page, capped at resultCount; for example, start 10 with
				// pageSize 10 and resultCount 25 gives 20.
				start = Math.min(start + pageSize, resultCount);
				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.userPhoto == v.getId() || R.id.userName == v.getId()) {
				String user_id = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", user_id);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				FollowerListActivity.this.startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// Opens a fresh instance of this activity for the same user instead of reloading in
				// place.
				Intent intent = new Intent(context, FollowerListActivity.class);
				intent.putExtra("user_id", String.valueOf(userId));
				FollowerListActivity.this.startActivity(intent);
			}
		}
	};
	
	/**
	 * Carries out the initial load only; later pages go through pageRequest.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts a message on a worker thread and reports the result through msgHandler. If the request
	 * throws, only the stack trace is printed and no message is sent, so the user sees no toast.
	 */
	public void answerMsgPoster(final String type, final String toUserId,
			final String info) {
		new Thread() {
			public void run() {
				try {
					String respString = (new SendMsgWS()).request(context,
							null, type, toUserId, info);
					Message msg = new Message();
					MsgWrapper.wrap(respString, msg);
					msgHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
