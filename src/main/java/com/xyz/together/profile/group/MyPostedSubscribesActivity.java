/*
 * Shows, as a paged list, the group subscription entries the signed-in user has posted, fetched
 * from the web service in pages of LesConst.TOP_30. Each network call runs on a background thread
 * and hands its result back as a Message to a handler. The first page goes PullThread,
 * loadResults, resultsHandler, parseResults, and then initAdapter builds the adapter. Scrolling to
 * the footer chains loadMore, loadMoreItems, moreResultsHandler and listMoreItems, which append
 * rows to the adapter's array. Deleting chains the options dialog, the confirm dialog, delItem,
 * delItemHandler and updateDataSet, while a profile request, made only when logged in, fills the
 * profile counters or redirects to login.
 */
package com.xyz.together.profile.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CircleSubscribeAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.group.GroupActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPostedSubscribesActivity extends ListActivityBase implements OnScrollListener {
	/**
	 * Holds the activity itself, so the anonymous listeners and threads can use it for dialogs,
	 * intents and requests.
	 */
	private final Context context = this;
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	private Handler respProfileHandler;

	private ImageView backBtnView;
	private ImageView bannerAd1View;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout profileResultBoxView;
	private View loadMoreView;

	// For paging
	private int itemCount = 0;
	/**
	 * Paging state: hasMore turns false after a short page, and loading blocks a second
	 * scroll-triggered request while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private CircleSubscribeAdapter adapter;
	private Handler delItemHandler;
	private TransparentDialog optDialogView;
	private TransparentDialog notAllowDialogView;

	CommonDialog delComfirmDialogView;
	/**
	 * Filled only by readProfileResults from the profile response.
	 */
	private int profileFollowerCount;
	private int profileMember;
	private int profileMemberExpired;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_circle_subscribes);
		initializePage();
	}

	private void initializePage() {
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);

		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		// listViewView and resultListBoxView are inherited from ListActivityBase.
		listViewView = getListView();
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);

		// The footer is added here, before parseResults sets the list adapter, and it takes the
		// position just after the last adapter row, which onScrollStateChanged relies on.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);

		resultsHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {

					int status = msg.what;
					Bundle data = msg.getData();
					// msg.what carries the status that MsgWrapper.wrap set, and only LesConst.YES
					// is parsed.
					if (status == LesConst.YES) {
						parseResults(data);
					}
					else {
						// Any other status shows the failure box, from which refreshBtn reloads;
						// exceptions in this handler are swallowed.
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		};

		moreResultsHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					// Hides the footer and clears loading before checking the status, so a failed
					// page does not block later scroll loads.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						String resultList = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Keeps the viewport near where the user was, e.g. with 10 visible
							// rows and visibleLastIndex 30 (first visible 21), the selection
							// becomes 30 - 10 + 2 = 22.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
					else {
						Toast.makeText(MyPostedSubscribesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// The CONN_NOT_AVAILABLE toast is for a non-success status, and this one is
					// for an exception while appending.
					Toast.makeText(MyPostedSubscribesActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		delItemHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					if (status == LesConst.YES) {
						Bundle b = msg.getData();
						// The deleted item's id is read back from the response data and then
						// removed locally.
						String itemId = b.getString("item_id");
						updateDataSet(itemId);
					}
					else {
						Toast.makeText(MyPostedSubscribesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyPostedSubscribesActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		respProfileHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {

					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						readProfileResults(data);
					}
					else {
						// Not success
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						// A non-empty logged-in flag on failure sends the user to LoginActivity
						// with a tip text under "tip".
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle b = new Bundle();
							String tip = "请先登录你的帐户";
							b.putString("tip", tip);
							Intent intent = new Intent(MyPostedSubscribesActivity.this, LoginActivity.class);
							intent.putExtras(b);
							startActivity(intent);
							// Finishing means back from the login screen does not return to this
							// list.
							finish();
							return;
						}

						// Data load failed
						String error404 = data.getString(LesConst.ERROR_404);
						// Checks 404 before 500, and returns after the first error so that only
						// one toast shows.
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyPostedSubscribesActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}

						// Data load failed
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyPostedSubscribesActivity.this, error500, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// The first page loads off the UI thread, and resultsHandler brings the result back.
		PullThread t = new PullThread();
		t.start();

		// The profile is requested only for a logged-in user.
		if (AppConst.userState.isLoggedIn()) {
			PullProfileThread t2 = new PullProfileThread();
			t2.start();
		}

	}

	/**
	 * One listener serves the back and refresh buttons, the adapter's row views and the options
	 * dialog rows. It dispatches on view id, and row views carry their entry's JSONObject as the
	 * tag. Views with ids that have no branch here do nothing on click.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			}
			else if (R.id.adderItem == view.getId()) {
				// adder_id opens the adding user's home page.
				JSONObject itemObj = (JSONObject) view.getTag();
				try {
					String userId = itemObj.getString("adder_id");
					Bundle b = new Bundle();
					b.putString("user_id", userId);
					Intent intent = new Intent(context, UserHomeActivity.class);
					intent.putExtras(b);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (R.id.circleItem == view.getId()) {
				JSONObject itemObj = (JSONObject) view.getTag();
				try {
					// entry_id is passed on as the circle_id of the GroupActivity to open.
					String circleId = itemObj.getString("entry_id");
					Bundle b = new Bundle();
					b.putString("circle_id", circleId);
					Intent intent = new Intent(context, GroupActivity.class);
					intent.putExtras(b);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (R.id.itemOpt == view.getId()) {
				JSONObject itemObj = (JSONObject) view.getTag();
				try {
					popupOptsDialogView(itemObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (R.id.deleteItem == view.getId()) {
				// Closes the options dialog before the delete confirmation opens over it.
				hideOptsDialogView();
				JSONObject itemObj = (JSONObject) view.getTag();
				try {
					String itemId = itemObj.getString("id");
					popupComfirmDialog(itemId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (R.id.refreshBtn == view.getId()) {
				reloadPage();
			}

		}
	};

	class PullThread extends Thread {
		@Override
		public void run() {
			// Offset 0 requests the first page.
			loadResults(0);
		}
	}

	class PullProfileThread extends Thread {
		@Override
		public void run() {
			// pullProfileData fills this message, and this thread then sends it to
			// respProfileHandler.
			Message msg = new Message();
			pullProfileData(msg);
			respProfileHandler.sendMessage(msg);
		}
	}

	private void parseResults(Bundle data) {

		String resultList = data.getString(AppConst.RESULT_LIST);
		String resultCount = data.getString(AppConst.RESULT_COUNT);
		// The server's total count sets the upper bound that loadMore checks offsets against.
		itemCount = Utils.toIntValue(resultCount);
		if (!Utils.isNullOrEmpty(resultList)) {
			try {
				JSONArray resultListObj = new JSONArray(resultList);
				int len = resultListObj.length();
				// An empty array shows the empty-state box and creates no adapter.
				if (len == 0) {
					profileResultBoxView.setVisibility(View.VISIBLE);
				}
				else {
					initAdapter(resultListObj);
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			profileResultBoxView.setVisibility(View.VISIBLE);
		}
	}

	private void initAdapter(JSONArray resultListObj) {
		// Passing activityListener routes row clicks back into this activity, and AppConst.POST
		// selects the adapter's mode.
		adapter = new CircleSubscribeAdapter(context, R.layout.circle_subscribe_edit, resultListObj, activityListener, AppConst.POST);
	}

	private void loadResults(int start) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// s is the start offset, l the page size and item_type restricts results to groups.
			map.put("s", "" + start);
			map.put("l", "" + LesConst.TOP_30);
			map.put("item_type", "" + AppConst.GROUP);

			RequestWS request = new RequestWS();
			String resultsJsonStr = null;

			String wsName = "/profile/circle/mypostedsubscribelist";
			resultsJsonStr = request.request(context, map, LesConst.WEB_SERVICE_ROOT + wsName);

			Message m = new Message();
			// MsgWrapper.wrap turns the JSON reply into the message's status and data bundle.
			MsgWrapper.wrap(resultsJsonStr, m);

			resultsHandler.sendMessage(m);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the caller's message instead of sending it, and the loadMore thread sends it.
	 */
	private void loadMoreItems(Message m, int start) {
		try {

			Map<String, String> map = new HashMap<String, String>();
			map.put("s", "" + start);
			map.put("l", "" + LesConst.TOP_30);
			map.put("item_type", "" + AppConst.GROUP);

			RequestWS request = new RequestWS();
			String resultsJsonStr = null;
			String wsName = "/profile/circle/mypostedsubscribelist";
			resultsJsonStr = request.request(context, map, LesConst.WEB_SERVICE_ROOT + wsName);

			MsgWrapper.wrap(resultsJsonStr, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void listMoreItems(String resultList) {
		try {
			JSONArray arrObj = new JSONArray(resultList);
			// New rows are appended into the adapter's own array in place, and the handler then
			// calls notifyDataSetChanged.
			JSONArray bkArrObj = adapter.getItemArr();
			for (int i = 0; i < arrObj.length(); i++) {
				bkArrObj.put(arrObj.getJSONObject(i));
			}
			// A short page ends paging, e.g. 12 rows against a page size of 30 sets hasMore to
			// false.
			if (arrObj.length() < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// E.g. first visible 21 with 10 visible gives visibleLastIndex 30.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 30 rows, lastIndex is 30, the footer's position.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		// Loads only when scrolling has stopped with the footer as the last visible row and no
		// load is running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loading == false) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// Starts a request only while the offset is below the server total, e.g. total 45 with
		// offset 30 loads, but offset 60 does not.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message m = new Message();
					loadMoreItems(m, start);
					moreResultsHandler.sendMessage(m);
				}
			}.start();
		}
		else {
			loading = false;
		}
	}

	public void hideOptsDialogView() {
		if (optDialogView != null) {
			optDialogView.dismiss();
		}
	}

	/**
	 * The dialog is built once from the first inflated view and reused, so later calls dismiss and
	 * reshow it. The tags are rebound on each call, so the rows act on the entry just tapped.
	 */
	public void popupOptsDialogView(JSONObject obj) {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.circle_opts_box, null);
		if (optDialogView == null) {
			optDialogView = new TransparentDialog(context, promptsView);
		}
		else {
			optDialogView.dismiss();
		}

		Window window = optDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);

		RelativeLayout addLogo = (RelativeLayout) optDialogView.findViewById(R.id.addLogo);
		addLogo.setTag(obj);
		addLogo.setOnClickListener(activityListener);
		RelativeLayout editBaseInfo = (RelativeLayout) optDialogView.findViewById(R.id.editBaseInfo);
		editBaseInfo.setTag(obj);
		editBaseInfo.setOnClickListener(activityListener);
		RelativeLayout editItems = (RelativeLayout) optDialogView.findViewById(R.id.editItems);
		editItems.setTag(obj);
		editItems.setOnClickListener(activityListener);
		RelativeLayout deleteItem = (RelativeLayout) optDialogView.findViewById(R.id.deleteItem);
		deleteItem.setTag(obj);
		deleteItem.setOnClickListener(activityListener);

		ImageView closePopup = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				optDialogView.dismiss();
			}
		});

		optDialogView.show();
	}

	private void popupComfirmDialog(final String itemId) {
		LayoutInflater li = LayoutInflater.from(context);
		final View promptsView = li.inflate(R.layout.confirm_del, null);
		// The confirm dialog is created once, and both listeners are rebound on each show, so they
		// capture the current itemId.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, promptsView);
		}
		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				delComfirmDialogView.cancel();
			}
		});
		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes the dialog before the delete request starts.
				delComfirmDialogView.cancel();
				delItem(itemId);
			}
		});
		delComfirmDialogView.show();
	}

	public void delItem(final String itemId) {
		try {
			// The delete request runs on its own thread, and delItemHandler applies the result on
			// the handler side.
			Thread t = new Thread() {
				public void run() {

					Map<String, String> map = new HashMap<String, String>();
					map.put("item_id", itemId);

					RequestWS request = new RequestWS();
					String resultJsonStr = null;

					String wsName = "/profile/circle/deletecircle";
					resultJsonStr = request.request(context, map, LesConst.WEB_SERVICE_ROOT + wsName);

					Message msg = new Message();
					MsgWrapper.wrap(resultJsonStr, msg);

					delItemHandler.sendMessage(msg);
				}
			};
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs right after the thread starts, without waiting for the server reply.
		delComfirmDialogView.cancel();
	}

	public void updateDataSet(String id) {
		try {
			// Rebuilds the array without the entry whose id matches.
			JSONArray updatedArr = new JSONArray();
			JSONArray arr = adapter.getItemArr();
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					// Concatenation turns numeric and string ids alike into text, so "17" matches
					// an id stored as 17. A null id throws inside the try, and the list is left
					// unchanged.
					String objId = obj.get("id") + "";
					if (!id.equals(objId)) {
						updatedArr.put(obj);
					}
				}
			}
			adapter.setItemArr(updatedArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pullProfileData(Message m) {

		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("s", "" + 0);
			// Requests the first profile page with size TOP_10.
			map.put("l", "" + LesConst.TOP_10);

			RequestWS request = new RequestWS();
			String resultsJsonStr = null;

			String wsName = "/profile/myprofile";
			resultsJsonStr = request.request(context, map, LesConst.WEB_SERVICE_ROOT + wsName);

			MsgWrapper.wrap(resultsJsonStr, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readProfileResults(Bundle data) {

		// user_info holds the profile JSON. A missing key throws at that field, so fields read
		// before it keep their new values and later ones keep their old values.
		String targetUserJsonStr = data.getString("user_info");
		if (!Utils.isNullOrEmpty(targetUserJsonStr)) {
			try {
				JSONObject dataObj = new JSONObject(targetUserJsonStr);
				String theString = dataObj.getString("followers_count");
				profileFollowerCount = Utils.toIntValue(theString);

				theString = dataObj.getString("isProfileMember");
				profileMember = Utils.toIntValue(theString);

				theString = dataObj.getString("isProfileMembershipExpired");
				profileMemberExpired = Utils.toIntValue(theString);

			} catch (Exception e) {}
		}
	}

	/**
	 * Only dismisses a dialog that was already created.
	 */
	public void hideNotAllowDialogView() {
		if (notAllowDialogView != null) {
			notAllowDialogView.dismiss();
		}
	}

	public void popupNotAllowDialogView() {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.circle_allow_box, null);
		// Reused the same way as the options dialog, so only the first inflated view is ever
		// shown.
		if (notAllowDialogView == null) {
			notAllowDialogView = new TransparentDialog(context, promptsView);
		}
		else {
			notAllowDialogView.dismiss();
		}

		Window window = notAllowDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);

		// openMembership and fanPlus both route their clicks to activityListener.
		RelativeLayout openMembership = (RelativeLayout) notAllowDialogView.findViewById(R.id.openMembership);
		openMembership.setOnClickListener(activityListener);
		RelativeLayout fanPlus = (RelativeLayout) notAllowDialogView.findViewById(R.id.fanPlus);
		fanPlus.setOnClickListener(activityListener);
		ImageView closePopup = (ImageView) notAllowDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				notAllowDialogView.dismiss();
			}
		});

		notAllowDialogView.show();
	}
}
