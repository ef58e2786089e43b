/*
 * Shows a paged list of circles fetched from the circle search service, either for one circle (by
 * id and name) or for a keyword or item-list search. onCreate reads the request from the intent,
 * wires the views and starts worker threads for the first page and, when logged in, the user's
 * profile. Each thread fills a Message and sends it to a handler, and the handlers update the
 * views in handleMessage. Scrolling the footer into view at rest calls loadMore for the next page;
 * the total count kept on resultListBoxView and the hasMore flag decide when paging stops. Tapping
 * a circle opens a nested list or the circle page, unless the membership check shows a join
 * prompt.
 */
package com.xyz.together.globalcircle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CircleItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.circle.SearchCirclesWS;
import com.xyz.together.webservice.endpoint.profile.MyV3ProfileWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleListActivity extends ListActivityBase implements
		OnScrollListener {
	private final Context context = this;
	private TextView pageTitleView;
	private TextView addTuiView;
	private EditText searchInpView;
	private LinearLayout searchBtnBoxView;
	private LinearLayout loadFailedBoxView;
	private LinearLayout resultsEmptyBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout resultListBoxView;
	private ListView listViewView;
	private TextView loadFailedTextView;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private TextView browseAllView;
	private CircleItemAdapter adapter;
	private Handler respHandler;
	private Handler profileRespHandler;
	private Handler moreCirclesHandler;

	private int visibleLastIndex = 0; // index of the last visible row
	/**
	 * Number of rows on screen at the last scroll event; moreCirclesHandler subtracts it from
	 * visibleLastIndex to keep the scroll position after a page is appended.
	 */
	private int visibleItemCount;

	private View loadMoreView;

	/**
	 * When non-empty, the title becomes a pick-a-circle prompt; the value is passed unchanged to
	 * every search request.
	 */
	private String itemList;

	private String keyword;
	private long circleId;
	private String circleName;
	
	/**
	 * Cleared once a page returns fewer than DEFAULT_LIST_SIZE circles; loadMore then stops
	 * fetching.
	 */
	private boolean hasMore = true;
	/**
	 * Set when a next-page fetch is started and reset in moreCirclesHandler, so the idle-scroll
	 * check does not start a second fetch meanwhile.
	 */
	private boolean loading = false;
	CommonDialog joinCircleComfirmDialogView;
	/**
	 * Stays 0 unless the profile response sets it; while 0, the item click handler shows the join
	 * prompt for circle 1 and for members-only circles.
	 */
	private int userNameVerified = 0;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_list);

		Intent intent = this.getIntent();
		if (null != intent) {
			// A missing or unparsable circle_id becomes 0, and circle_name becomes an empty
			// string, so the title and browse-all text simply show nothing extra.
			circleId = Utils.toLongValue(intent.getStringExtra("circle_id"), 0);
			circleName = Utils.toStringValue(intent.getStringExtra("circle_name"), "");
			keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
			itemList = Utils.toStringValue(intent.getStringExtra("item_list"), null);
		}

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		searchBtnBoxView = (LinearLayout) this.findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) this.findViewById(R.id.searchInp);
		if (null != keyword) {
			searchInpView.setText(keyword);
		}

		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		if (Utils.isNullOrEmpty(itemList)) {
			pageTitleView.setText(circleName);
		} else {
			pageTitleView.setText(getResources().getString(
					R.string.pick_a_circle_to_join));
		}

		addTuiView = (TextView) this.findViewById(R.id.addTui);
		addTuiView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) this
				.findViewById(R.id.resultListLoadingBox);

		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		browseAllView = (TextView) this.findViewById(R.id.browseAll);
		if (!Utils.isNullOrEmpty(circleName)) {
			// The circle name is appended to the layout's own browse-all text, e.g. the existing
			// label followed by the name and "..".
			browseAllView.setText(browseAllView.getText() + circleName + "..");
		}
		browseAllView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		listViewView.setSelector(R.drawable.transparent_bg);
		listViewView.setOnItemClickListener(circleItemClickListener);

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer sits after the last adapter row, which is why onScrollStateChanged treats
		// index adapter.getCount() as the list's last entry.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		resultsEmptyBoxView = (LinearLayout) this
				.findViewById(R.id.resultsEmptyBox);
		// Handles the profile result; on a non-YES status it opens the login screen only when the
		// bundle carries a non-empty LOGGED_IN value, passing the not-logged-in tip.
		profileRespHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message message) {
				try {
					int statusCode = message.what;
					Bundle bundle = message.getData();
					if (statusCode == LesConst.YES) {
						readProfileResults(bundle);
					} else {
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							bundle = new Bundle();
							bundle.putString("tip",
									getString(R.string.not_login_tip));
							Intent intent = new Intent(CircleListActivity.this,
									LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Handles the first page: hides the loading box, stores the total count, and shows the
		// empty box when the list string is null or empty.
		respHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message message) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int statusCode = message.what;
					Bundle bundle = message.getData();
					if (statusCode == LesConst.YES) {
						int resultCount = Utils.toIntValue(
								bundle.getString(AppConst.RESULT_COUNT), 0);
						// The total result count is kept as the view's tag; loadMore compares the
						// next offset against it to decide whether any pages remain.
						resultListBoxView.setTag(resultCount);
						String resultList = bundle
								.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resultList)) {
							resultsEmptyBoxView.setVisibility(View.VISIBLE);
						}
						// initAdapter returns without building an adapter for an empty list, so
						// adapter keeps its earlier value, which is null on this first load.
						initAdapter(resultList);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// The profile fetch runs only for a logged-in user; otherwise userNameVerified stays 0.
		if (AppConst.userState.isLoggedIn()) {
			new PullProfileThread().start();
		}
		new PullThread().start();

		// Handles a further page: hides the footer and clears loading before parsing, so a failed
		// or empty page still lets later scrolls retry.
		moreCirclesHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message message) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int statusCode = message.what;
					Bundle bundle = message.getData();
					if (statusCode == LesConst.YES) {
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listCircles(resultList);
							adapter.notifyDataSetChanged();
							// Example: with visibleLastIndex 13 and visibleItemCount 8 this
							// selects row 7, one below the first row that was visible, so the list
							// stays near where the user was.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2);
						}
					}
				} catch (Exception e) {
					Toast.makeText(
							CircleListActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs on PullProfileThread; MsgWrapper.wrap fills the message from the raw response, and on
	 * an exception the message is still sent with whatever it holds.
	 */
	private void pullProfileData(Message message) {
		try {
			MyV3ProfileWS profileWS = new MyV3ProfileWS();
			String ret = profileWS.request(context);
			MsgWrapper.wrap(ret, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * pageStart is the row offset: 0 for the first page, the current adapter count for later ones;
	 * each request asks for DEFAULT_LIST_SIZE circles.
	 */
	private void pullData(Message message, int pageStart) {
		try {
			SearchCirclesWS searchCirclesWS = new SearchCirclesWS();
			String ret = searchCirclesWS.request(context, null, itemList,
					circleId, keyword, null, pageStart,
					LesConst.DEFAULT_LIST_SIZE);
			MsgWrapper.wrap(ret, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only userNameVerified from the user_info JSON; a missing field or bad JSON leaves the
	 * previous value.
	 */
	private void readProfileResults(Bundle bundle) {
		String userInfo = bundle.getString(AppConst.USER_INFO);
		if (userInfo == null) {
			return;
		}
		try {
			JSONObject jobj = new JSONObject(userInfo);
			userNameVerified = jobj.getInt("userNameVerified");
		} catch (Exception e) {
		}
	}

	private OnClickListener activityListener = new OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.searchBtnBox == v.getId()) {
				// A non-empty keyword opens a new instance of this screen carrying only the key,
				// so the search is not limited to the current circle.
				keyword = searchInpView.getText().toString();
				if (!Utils.isNullOrEmpty(keyword)) {
					Bundle bundle = new Bundle();
					bundle.putString("key", keyword);
					Intent intent = new Intent(CircleListActivity.this,
							CircleListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else if (R.id.addTui == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(CircleListActivity.this,
							AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh restarts this screen with the typed keyword, if any, rather than
				// refetching in place; the circle id and item list are not carried over.
				Bundle bundle = new Bundle();
				keyword = searchInpView.getText().toString();
				if (!Utils.isNullOrEmpty(keyword)) {
					bundle.putString("key", keyword);
				}
				Intent intent = new Intent(CircleListActivity.this,
						CircleListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.browseAll == v.getId()) {
				Bundle bundle = new Bundle();
				// circle_id is passed as a string because the receiving screens read it with
				// getStringExtra.
				bundle.putString("circle_id", ""+circleId);
				Intent intent = new Intent(CircleListActivity.this,
						CircleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	private OnItemClickListener circleItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (view.getTag() == null)
				return;
			// Each row's tag is "id,membersOnly,name"; a name that itself contains a comma is cut
			// at the first comma.
			String[] circleSettings = view.getTag().toString().split(",");
			String circleId = circleSettings[0];
			long membersOnly = Utils.toLongValue(circleSettings[1], 0);
			String circleName = circleSettings[2];
			// Circle id 1 and members-only circles need a verified user name; otherwise the join
			// prompt is shown and nothing opens.
			if (0 == userNameVerified && (1 == Utils.toLongValue(circleId) || 1 == membersOnly)) {
				popupJoinCircleComfirmDialog();
				return;
			}
			// membersOnly 0 drills into a nested list for that circle (title set to its name); any
			// other value opens the circle's own page.
			if (0 == membersOnly) {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", "" + circleId);
				bundle.putString("circle_name", circleName);
				Intent intent = new Intent(CircleListActivity.this, CircleListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", circleId);
				Intent intent = new Intent(CircleListActivity.this, CircleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * The dialog is built once and reused; later calls inflate a fresh view but reuse the first
	 * dialog, only resetting its texts and listeners.
	 */
	private void popupJoinCircleComfirmDialog() {
		View confirmDialogView = LayoutInflater.from(context).inflate(
				R.layout.confirm_dialog_cc, null);
		if (null == joinCircleComfirmDialogView) {
			joinCircleComfirmDialogView = new CommonDialog(context,
					confirmDialogView);
		}
		TextView tipTextView = (TextView) joinCircleComfirmDialogView
				.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.members_only_notice));
		TextView actCancelView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setText(getResources().getString(R.string.forget_it));
		// Both buttons close the dialog and finish this screen; confirm also opens the membership
		// screen first.
		actCancelView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				joinCircleComfirmDialogView.cancel();
				CircleListActivity.this.finish();
			}
		});
		TextView actConfirmView = 
				(TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(getResources().getString(R.string.join_us_now));
		actConfirmView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				joinCircleComfirmDialogView.cancel();
				Intent intent = new Intent(CircleListActivity.this, OpenMembershipActivity.class);
				startActivity(intent);
				CircleListActivity.this.finish();
			}
		});
		joinCircleComfirmDialogView.show();
	}

	/**
	 * Replaces the adapter with one built from the first page's JSON array; bad JSON leaves the
	 * adapter unchanged.
	 */
	private void initAdapter(String resultList) {
		if (Utils.isNullOrEmpty(resultList)) {
			return;
		}
		try {
			JSONArray jarray = new JSONArray(resultList);
			adapter = new CircleItemAdapter(this, jarray);
			adapter.addViews();
		} catch (Exception e) {
		}
	}

	private void listCircles(String resultList) {
		if (Utils.isNullOrEmpty(resultList)) {
			return;
		}
		try {
			JSONArray jarray = new JSONArray(resultList);
			adapter.addViews(jarray);
			// A short page is taken as the last one, e.g. 7 circles when DEFAULT_LIST_SIZE is 10
			// ends paging.
			if (jarray.length() < LesConst.DEFAULT_LIST_SIZE) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches page 0 off the UI thread and hands the message to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message message = new Message();
			pullData(message, 0);
			respHandler.sendMessage(message);
		}
	}

	/**
	 * Fetches the profile off the UI thread and hands the message to profileRespHandler.
	 */
	class PullProfileThread extends Thread {
		public void run() {
			Message message = new Message();
			pullProfileData(message);
			profileRespHandler.sendMessage(message);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible row 5 with 8 rows on screen gives visibleLastIndex 12.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;// items's last index
		// With 13 rows in the adapter, rows are 0 to 12 and the footer is 13; a fetch starts when
		// scrolling stops with index 13 as the last visible entry.
		int lastIndex = itemsLastIndex + 1;// last entry's index
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	public void loadMore(final int pageStart) {
		// The next offset is the current row count; with a total of 25 and 25 rows shown, 25 >= 25
		// ends paging even if the last page was full.
		if (pageStart >= Utils.toIntValue(resultListBoxView.getTag())
				|| !hasMore) {
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		Thread pullDataThread = new Thread() {
			public void run() {
				Message message = new Message();
				pullData(message, pageStart);
				moreCirclesHandler.sendMessage(message);
			}
		};
		pullDataThread.start();
	}
}
