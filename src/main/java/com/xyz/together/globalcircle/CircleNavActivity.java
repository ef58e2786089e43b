/*
 * Shows a grid of circles, optionally filtered by a keyword passed in the "key" extra. onCreate
 * wires the views and starts a PullThread, which fetches up to LesConst.TOP_50 circles from index
 * 0 through SearchCirclesWS off the main thread. MsgWrapper packs the response into a Message that
 * goes to respHandler. respHandler hides the loading box, shows the membership notice, empty box
 * or failure box as needed, and builds the grid adapter. Search and refresh do not reload in
 * place: they start a new instance of this activity carrying the typed keyword.
 */
package com.xyz.together.globalcircle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.ListCircleAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.circle.SearchCirclesWS;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子入口
 */
public class CircleNavActivity extends ActivityBase {

	/**
	 * Keeps a reference to the activity itself so the worker thread, the dialog and the adapter
	 * can share one Context.
	 */
	private final Context context = this;

	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数

	private boolean hasMore = true;
	private boolean loading = false;

	private ImageView backBtnView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private TextView addTuiView;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private LinearLayout membershipNoticeBoxView;
	private TextView membershipBtnView;

	private GridView appCirclesBoxView;
	private LinearLayout resultsEmptyBoxView;

	private ListCircleAdapter adapter;

	private Handler respHandler;

	private int userNameVerified = 0;
	private Handler profileRespHandler;

	/**
	 * Search term sent to the web service. It comes from the launching intent and is overwritten
	 * with the input text on search or refresh clicks.
	 */
	private String keyword;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_circle_nav);
		Intent i = getIntent();
		if (i != null) {
			// When there is no usable extra the keyword stays null, so the input box is left empty
			// and null is sent as the search term.
			keyword = Utils.toStringValue(i.getStringExtra("key"), null);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		if (keyword != null) {
			searchInpView.setText(keyword);
		}
		addTuiView = (TextView) findViewById(R.id.addTui);
		addTuiView.setOnClickListener(activityListener);

		this.dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);

		this.loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		this.loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		this.membershipNoticeBoxView = (LinearLayout) findViewById(R.id.membershipNoticeBox);
		membershipBtnView = (TextView) findViewById(R.id.membershipBtn);
		membershipBtnView.setOnClickListener(activityListener);

		appCirclesBoxView = (GridView) findViewById(R.id.appCirclesBox);

		this.resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);

		// 初始化响应处理句柄
		this.respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden first so it goes away on success, on a failure
					// status and on an exception alike.
					dataLoadingBoxView.setVisibility(View.GONE);
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {

						// 是否显示会员通知
						String isProfileMember = data
								.getString("is_profile_member");
						// A flag that converts to 0, including the 0 default given here, shows the
						// notice. Nothing in this handler hides it again.
						if (Utils.toIntValue(isProfileMember, 0) == 0) {
							membershipNoticeBoxView.setVisibility(View.VISIBLE);
						}

						String items = data.getString(AppConst.RESULT_LIST);
						// For an empty list the empty box is shown and initAdapter returns at
						// once, so the grid is left untouched.
						if (Utils.isNullOrEmpty(items)) {
							resultsEmptyBoxView.setVisibility(View.VISIBLE);
						}
						initAdapter(items);

					} else {
						// Any status other than LesConst.YES is reported as connection
						// unavailable.
						loadFailedTextView
								.setText(getResources().getString(
										R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
					// An exception while handling the result shows the "data unloaded" text in the
					// same failure box.
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// 发起获取[圈子列表]请求
		new PullThread().start();
	}

	/**
	 * Does the network request off the UI thread. sendMessage hands the result to respHandler,
	 * which does every view update.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			// Always asks for the first page, starting at index 0.
			pullData(msg, 0);
			// The message is sent even when pullData failed, so the handler always runs and the
			// loading box is always hidden.
			respHandler.sendMessage(msg);
		}
	}

	private void pullData(Message msg, int startIndex) {
		try {
			// The nulls and 0 leave the other search filters unset. keyword narrows the results,
			// and LesConst.TOP_50 caps the page size.
			String response = new SearchCirclesWS().request(context, null, null,
					0l, keyword, null, startIndex, LesConst.TOP_50);
			MsgWrapper.wrap(response, msg);

		} catch (Exception e) {
			// On an exception the message keeps whatever it held before wrap failed, and the
			// handler decides the outcome from msg.what.
			e.printStackTrace();
		}
	}

	/**
	 * Created lazily and reused by every later popup call.
	 */
	CommonDialog joinMembershipComfirmDialogView;

	/**
	 * 弹出加入社区会员
	 */
	private void popupJoinCircleComfirmDialog() {

		LayoutInflater mInflater = LayoutInflater.from(context);
		// A fresh layout is inflated on every call, but only the first one becomes the dialog's
		// content. The views looked up below belong to that cached dialog.
		View dlgView = mInflater.inflate(R.layout.confirm_dialog_cc, null);
		if (joinMembershipComfirmDialogView == null) {
			joinMembershipComfirmDialogView = new CommonDialog(context, dlgView);
		}

		TextView tipTextView = (TextView) joinMembershipComfirmDialogView
				.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(
				R.string.members_only_notice));

		TextView actCancelView = (TextView) joinMembershipComfirmDialogView
				.findViewById(R.id.actCancel);

		actCancelView.setText(getResources().getString(R.string.forget_it));
		actCancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				joinMembershipComfirmDialogView.cancel();
				// Declining closes this screen as well as the dialog.
				finish();
			}
		});

		TextView actConfirmView = (TextView) joinMembershipComfirmDialogView
				.findViewById(R.id.actConfirm);
		actConfirmView.setText(getResources().getString(R.string.join_us_now));
		actConfirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				joinMembershipComfirmDialogView.cancel();
				Intent intent = new Intent(CircleNavActivity.this,
						OpenMembershipActivity.class);
				startActivity(intent);

				// This screen is finished once the membership screen has been started, so Back
				// from there does not return here.
				finish();
			}
		});

		joinMembershipComfirmDialogView.show();
	}

	/**
	 * Parses the JSON array, binds it to the grid and installs a click listener that reads from
	 * the same parsed array.
	 */
	private void initAdapter(String items) {
		if (Utils.isNullOrEmpty(items)) {
			return;
		}
		try {
			final JSONArray circleArr = new JSONArray(items);
			this.adapter = new ListCircleAdapter(context, circleArr);
			appCirclesBoxView.setAdapter(adapter);

			appCirclesBoxView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> av, View v,
								int position, long arg3) {

							try {
								JSONObject circle = circleArr
										.getJSONObject(position);
								// Appending "" turns the id into a string whether it is stored as
								// a number or as text.
								String circleId = circle.get("id") + "";

								Bundle bundle = new Bundle();
								// A "#" separator becomes a comma, so "12#34" is passed on as
								// "12,34".
								circleId = circleId.replace("#", ",");
								bundle.putString("circle_id", circleId);
								Intent intent = new Intent(
										CircleNavActivity.this,
										CircleActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							} catch (Exception ee) {
								ee.printStackTrace();
							}

						}
					});

			// These steps are skipped when parsing fails, because that exception is swallowed with
			// no message.
			appCirclesBoxView.setVisibility(View.VISIBLE);
			this.adapter.notifyDataSetChanged();

		} catch (Exception ee) {
		}
	}

	/**
	 * Dispatches every button on this screen by comparing view ids.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();

			} else if (R.id.searchBtnBox == v.getId()) {
				// An empty input does nothing. Otherwise a new instance is stacked on top of this
				// one, carrying the keyword.
				keyword = searchInpView.getText().toString();
				if (!Utils.isNullOrEmpty(keyword)) {
					Bundle bundle = new Bundle();
					bundle.putString("key", keyword);
					Intent intent = new Intent(CircleNavActivity.this,
							CircleNavActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else if (R.id.addTui == v.getId()) {

				// A user who is not logged in gets the login window instead of the add screen.
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(CircleNavActivity.this,
							AddProductActivity.class);
					startActivity(intent);

				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.membershipBtn == v.getId()) {

				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(CircleNavActivity.this,
							OpenMembershipActivity.class);
					startActivity(intent);

				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.refreshBtn == v.getId()) {

				Bundle bundle = new Bundle();

				// With empty input the bundle stays empty, so the new instance loads without any
				// keyword.
				keyword = searchInpView.getText().toString();
				if (!Utils.isNullOrEmpty(keyword)) {
					bundle.putString("key", keyword);
				}

				Intent intent = new Intent(CircleNavActivity.this,
						CircleNavActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Reads a comma-separated tag of id, count and name from the tapped view.
	 */
	private AdapterView.OnItemClickListener circleItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View itemView,
				int position, long id) {

			// 标签格式：圈子ID,数量,圈子名称
			String tag = itemView.getTag().toString();
			// A tag with fewer than three comma-separated parts throws an index error in the lines
			// below.
			String[] tags = tag.split(",");
			String catId = tags[0];
			long numProcucts = Utils.toLongValue(tags[1], 0l);
			String catName = tags[2];

			// For example, a tag of "7,0,Books" has a count of 0 and opens CircleListActivity with
			// the id and name. A tag of "7,3,Books" opens CircleActivity with only the id. A count
			// that cannot be converted falls back to 0.
			if (numProcucts == 0) {
				// 进入圈子列表
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", "" + catId);
				bundle.putString("circle_name", catName);
				Intent intent = new Intent(CircleNavActivity.this,
						CircleListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else {
				// 进入圈子
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", catId);
				Intent intent = new Intent(CircleNavActivity.this,
						CircleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}
	};

}
