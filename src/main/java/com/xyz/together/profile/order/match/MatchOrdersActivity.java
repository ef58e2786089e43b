/*
 * Shows the signed-in user's matched orders as a paged list that is filtered by five status tabs.
 * From the list the user can change an order's status, delete an order, edit the plan of an order
 * item, and pay through Alipay or a WeChat web page. Each server call runs off the UI thread,
 * wraps the reply into a Message with MsgWrapper, and posts it to a Handler that updates the
 * views. The adapter's JSONArray is the in-memory list, and handlers patch it in place after a
 * successful update instead of reloading it. filterType picks the tab sent with every list query,
 * and orderObj and detailObj hold the order and item open in the plan dialog. Payment results are
 * polled every two seconds up to a limit, and onResume reloads the list and applies any pending
 * change held in the static orderIdUpd and orderUpd.
 */
package com.xyz.together.profile.order.match;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.MatchOrdersAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As its own OnScrollListener, the activity drives paging: scrolling the footer row into view
 * while idle requests the next page.
 */
public class MatchOrdersActivity extends ListActivityBase implements OnScrollListener {
	/**
	 * Alias of this, so that anonymous listeners, threads and handlers can pass the activity where
	 * a Context is needed.
	 */
	private final Context context = this;

	private ImageView backBtnView;

	private LinearLayout resultListLoadingBoxView;
	private LinearLayout resultListBoxView;
	private FrameLayout noLoginGuideBoxView;
	private Button loginView;
	private LinearLayout noResultsFoundBoxView;
	private Button exploreBtnView;
	private TextView doingTabView;
	private TextView rejectedTabView;
	private TextView checkingTabView;
	private TextView finishTabView;
	private TextView cancelTabView;
	private ListView listViewView;
	private View loadMoreView;
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	/**
	 * Reused by manageOrder, updatePlan and updatePlanStatus; each of their handlers cancels it
	 * when the reply arrives.
	 */
	public Dialog loadingDialog;
	/**
	 * Shown while a tab's first page or a single order is loading; respHandler and orderHandler
	 * cancel it.
	 */
	public Dialog loadingTabDialog;

	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler orderHandler;
	private Handler manageOrderHandler;
	private Handler updatePlanHandler;
	private Handler updatePlanStatusHandler;
	private Handler updOrderHandler;
	private Handler delItemHandler;
	private Handler statsHandler;

	/**
	 * This default survives only when getIntent returns null, because onCreate otherwise replaces
	 * it with the extra or with ORDER_UNACCEPTED. It is sent as the status parameter of every list
	 * request.
	 */
	private String filterType = "2";

	/**
	 * Total row count the server reports for the current tab; loadMore stops once the next start
	 * offset reaches it.
	 */
	private int itemCount = 0;

	/**
	 * hasMore turns false when a page comes back shorter than TOP_15. loading blocks a second page
	 * request while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;

	private MatchOrdersAdapter adapter;

	/**
	 * Latest per-status counts as an array of objects with "key" and "val", used to label the
	 * tabs.
	 */
	JSONArray orderStats = null;

	/**
	 * Index of the last visible row, counting the load-more footer. Example: first visible 10 with
	 * 6 visible gives 15.
	 */
	private int visibleItemCount;
	private int visibleLastIndex = 0;

	/**
	 * One listener serves the header, the tabs, the empty-state buttons, the popups and every
	 * adapter row, which is why it is handed to MatchOrdersAdapter. It branches on the view id and
	 * reads the order, id or user it acts on from the view's tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.login == v.getId()) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			} else if (R.id.checkingTab == v.getId() || R.id.rejectedTab == v.getId() || R.id.doingTab == v.getId() || R.id.finishTab == v.getId()
					|| R.id.cancelTab == v.getId()) {
				// All five tabs are reset before the clicked one is highlighted, so exactly one
				// tab looks selected. The clicked tab's tag is the status code that becomes
				// filterType.
				List<TextView> tabs = new ArrayList<TextView>();
				tabs.add(doingTabView);
				tabs.add(rejectedTabView);
				tabs.add(checkingTabView);
				tabs.add(finishTabView);
				tabs.add(cancelTabView);
				for (TextView tab : tabs) {
					tab.setBackgroundResource(0);
					tab.setTypeface(null, Typeface.NORMAL);
					tab.setTextColor(getResources().getColor(R.color.light_black));
				}
				v.setBackgroundResource(R.drawable.border_bottom_app_color);
				TextView tab = (TextView) v;
				tab.setTypeface(null, Typeface.BOLD);
				tab.setTextColor(getResources().getColor(R.color.app_color));
				filterType = (String) v.getTag();

				// Reloads the first page for the new filter. loadingTabDialog is the field
				// respHandler cancels when that page arrives.
				new PullThread().start();

				loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
				loadingTabDialog.show();
			} else if (R.id.exploreBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab0");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.itemOpt == v.getId()) {
				// The row's order JSON is carried in the tag of its option icon.
				JSONObject item = (JSONObject) v.getTag();
				showOptDialog(item);
			} else if (R.id.closePopup == v.getId()) {
				hideOptDialog();
			} else if (R.id.delBtn == v.getId()) {
				hideOptDialog();
				try {
					// Prefixing "" turns the id into a String whatever its JSON type. A missing id
					// throws and the click does nothing.
					String itemId = "" + ((JSONObject) v.getTag()).get("id");
					popupComfirmDialog(itemId);
				} catch (Exception ex) {

				}
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();

				// popupComfirmDialog stores the order id in this button's tag.
				String itemId = (String) v.getTag();
				delItem(itemId);
			} else if (R.id.cancelOrderBtn == v.getId()) {
				// Each of the four order buttons maps to one target status constant. The button's
				// own label becomes the action named in the confirmation prompt, and any failure
				// to read the tag is ignored.
				try {
					JSONObject item = (JSONObject) v.getTag();
					String orderId = item.getString("id");
					String status = LesConst.ORDER_CANCELED + "";
					String actionText = ((TextView) v).getText().toString();
					confirmManageOrder(orderId, status, actionText);
				} catch (Exception ex) {}
			} else if (R.id.approveOrderBtn == v.getId()) {
				try {
					JSONObject item = (JSONObject) v.getTag();
					String orderId = item.getString("id");
					String status = LesConst.ORDER_ACCEPTED + "";
					String actionText = ((TextView) v).getText().toString();
					confirmManageOrder(orderId, status, actionText);
				} catch (Exception ex) {}
			} else if (R.id.disapproveOrderBtn == v.getId()) {
				try {
					JSONObject item = (JSONObject) v.getTag();
					String orderId = item.getString("id");
					String status = LesConst.ORDER_NOT_APPROVED + "";
					String actionText = ((TextView) v).getText().toString();
					confirmManageOrder(orderId, status, actionText);
				} catch (Exception ex) {}
			} else if (R.id.finishOrderBtn == v.getId()) {
				try {
					JSONObject item = (JSONObject) v.getTag();
					String orderId = item.getString("id");
					String status = LesConst.ORDER_FINISHED + "";
					String actionText = ((TextView) v).getText().toString();
					confirmManageOrder(orderId, status, actionText);
				} catch (Exception ex) {}
			} else if (R.id.itemStatus == v.getId()) {
				try {
					// The status view carries the order item and its parent carries the whole
					// order. PullOrderThread fetches the order again so the plan dialog opens on
					// current data.
					detailObj = (JSONObject) v.getTag();
					orderObj = (JSONObject) ((View) v.getParent()).getTag();
					new PullOrderThread().start();

					loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
					loadingTabDialog.show();
				} catch (Exception ex) {
					// Shows the exception message, for example when a tag is not the expected
					// JSONObject.
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.updateOrderBtn == v.getId()) {
				try {
					JSONObject item = (JSONObject) v.getTag();
					showOptOrderDialogView(item);
				} catch (Exception ex) {}
			} else if (R.id.applierPhoto == v.getId() || R.id.applierName == v.getId() || R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
				// Photo and name views all carry the user id string in their tag.
				String userId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.talkBtn == v.getId()) {
				try {
					JSONObject item = (JSONObject) v.getTag();
					String orderId = item.getString("id");

					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					// Opens the interaction screen for this order, keyed by its id.
					Intent intent = new Intent(context, MyMatchOrderInteractionsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception ex) {

				}
			} else if (R.id.viewSource == v.getId()) {
				String tweetId = (String) v.getTag();

				Bundle bundle = new Bundle();
				bundle.putString("item_id", tweetId);
				Intent intent = new Intent(context, TweetActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// Opens the main screen on tab "tab3" rather than reloading this list in place.
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab3");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_orders);

		Intent intent = getIntent();
		if (intent != null) {
			// An empty or missing filter_type extra falls back to ORDER_UNACCEPTED in the next
			// step.
			filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), null);
		}
		if (Utils.isNullOrEmpty(filterType)) {
			filterType = LesConst.ORDER_UNACCEPTED + "";
		}

		// Used later as the subject field of the Alipay order info.
		subject = getResources().getString(R.string.order_header);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		noLoginGuideBoxView = (FrameLayout) findViewById(R.id.noLoginGuideBox);

		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);

		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);

		doingTabView = (TextView) findViewById(R.id.doingTab);
		doingTabView.setOnClickListener(activityListener);
		// The tab whose tag equals filterType starts highlighted. The same pattern repeats for
		// each of the five tabs below.
		if (Utils.toStringValue(doingTabView.getTag()).equals(filterType)) {
			doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
			doingTabView.setTextColor(getResources().getColor(R.color.app_color));
			doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		rejectedTabView = (TextView) findViewById(R.id.rejectedTab);
		rejectedTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(rejectedTabView.getTag()).equals(filterType)) {
			rejectedTabView.setTypeface(rejectedTabView.getTypeface(), Typeface.BOLD);
			rejectedTabView.setTextColor(getResources().getColor(R.color.app_color));
			rejectedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		checkingTabView = (TextView) findViewById(R.id.checkingTab);
		checkingTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(checkingTabView.getTag()).equals(filterType)) {
			checkingTabView.setTypeface(checkingTabView.getTypeface(), Typeface.BOLD);
			checkingTabView.setTextColor(getResources().getColor(R.color.app_color));
			checkingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		finishTabView = (TextView) findViewById(R.id.finishTab);
		finishTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(finishTabView.getTag()).equals(filterType)) {
			finishTabView.setTypeface(finishTabView.getTypeface(), Typeface.BOLD);
			finishTabView.setTextColor(getResources().getColor(R.color.app_color));
			finishTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		cancelTabView = (TextView) findViewById(R.id.cancelTab);
		cancelTabView.setOnClickListener(activityListener);
		if (Utils.toStringValue(cancelTabView.getTag()).equals(filterType)) {
			cancelTabView.setTypeface(cancelTabView.getTypeface(), Typeface.BOLD);
			cancelTabView.setTextColor(getResources().getColor(R.color.app_color));
			cancelTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}

		listViewView = getListView();
		// The footer is added once. Its spinner starts now, and loadMore and moreResultsHandler
		// toggle its visibility.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation rotateAni = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(rotateAni);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		// When a previous login id is stored, puts YES under that id plus ORDER_CHECK in the
		// shared stats object each time this screen is created. Errors are only printed.
		String prevLoginId = Utils.readFile("last_login.together.ini");
		if (!Utils.isNullOrEmpty(prevLoginId)) {
			JSONObject statsObj = AppConst.userState.getStatsObj();
			if (statsObj != null) {
				try {
					statsObj.put(prevLoginId + AppConst.ORDER_CHECK, LesConst.YES);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Receives the first page. A reply carrying LOGGED_IN returns without showing the failure
		// box, any other failure shows the connection message, and a parse error shows the
		// unloaded message.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				resultListLoadingBoxView.setVisibility(View.GONE);

				if (loadingTabDialog != null) {
					loadingTabDialog.cancel();
				}

				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						readInitialResults(data);
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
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

		// Refreshes only the tab counters; every failure here is silent.
		statsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						readStatsResults(data);
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							return;
						}
					}
				} catch (Exception e) {}
			}
		};

		// loading is cleared and the footer hidden before the reply is examined, so a failed page
		// does not block later scroll loads. The order of checks is: login prompt, then the
		// server's ERROR_500 text, then a generic connection toast.
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						listMoreResults(data);
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}

						String errorMessage = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorMessage)) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The list loads only for a logged-in user; otherwise the login guide replaces it.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
			noLoginGuideBoxView.setVisibility(View.GONE);
		} else {
			resultListLoadingBoxView.setVisibility(View.GONE);
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
		}

		// Receives the refreshed order for the plan dialog. The reply holds "order" and
		// "order_items_apply".
		orderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				if (loadingTabDialog != null) {
					loadingTabDialog.cancel();
				}

				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						orderObj = new JSONObject(data.getString("order"));
						JSONArray items = new JSONArray(data.getString("order_items_apply"));
						if (items.length() > 0) {
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);
								// The item whose id matches the clicked one, ignoring case,
								// replaces detailObj. If none matches, the item from the row tag
								// is kept.
								if (item.getString("id").equalsIgnoreCase(detailObj.getString("id"))) {
									detailObj = item;
									break;
								}
							}
						}
						showOrderPlanDialogView();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// loadingDialog is cancelled before the try block, so it closes even if the reply cannot
		// be read.
		manageOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				loadingDialog.cancel();

				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						String orderId = data.getString("order_id");
						String newOrderStatus = data.getString("new_status");
						// new_status_text is optional; without it the row's status text becomes
						// empty.
						String newOrderStatusText = "";
						if (data.containsKey("new_status_text")) {
							newOrderStatusText = data.getString("new_status_text");
						}
						// Patches the row locally, then fetches fresh counts because the order has
						// moved to another status tab.
						updateOrderStatus(orderId, newOrderStatus, newOrderStatusText);
						new PullStatsThread().start();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}

						String errorMessage = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorMessage)) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// On success the plan dialog closes and the row's item is updated locally from the values
		// just saved. Failures follow the same login, ERROR_500, connection order as the other
		// save handlers.
		updatePlanHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				loadingDialog.cancel();

				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						hideOrderPlanDialogView();
						updateOrderSetAfterUpdatePlan();
						Toast.makeText(context, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}

						String errorMessage = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorMessage)) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Like updatePlanHandler, but the local patch applies the new plan status held in
		// newStatus.
		updatePlanStatusHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				loadingDialog.cancel();

				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						hideOrderPlanDialogView();
						updateOrderSetAfterUpdatePlanStatus();
						Toast.makeText(context, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}

						String errorMessage = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorMessage)) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Used only after the plat_fee status update sent by updateOrderPayed. Success just
		// refreshes the tab counts.
		updOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						new PullStatsThread().start();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}

						String errorMessage = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorMessage)) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// On success the order is removed from the local list and the counts are reloaded. Every
		// failure shows the same connection toast, with no login check.
		delItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						String orderId = data.getString("order_id");
						updateOrderSetDeleted(orderId);
						new PullStatsThread().start();
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// SDK_PAY_FLAG arrives once PayTask.pay returns, whatever its result. The counter is reset
		// and the server is polled for the payment state, so the outcome is taken from the server
		// and not from the SDK reply. SDK_CHECK_FLAG only shows msg.obj in a toast.
		alipayHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					switch (flag) {
						case MatchOrdersActivity.SDK_PAY_FLAG: {
							alipayRespCheckedTimes = 0;
							scanAlipay();
							break;
						}
						case MatchOrdersActivity.SDK_CHECK_FLAG: {
							Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
							break;
						}
					}
				} catch (Exception e) {}
			}
		};
		// A YES reply hands the signed order string to alipaySigned; anything else shows a failure
		// toast.
		alipaySignHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						alipaySigned(data);
					} else {
						Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {}
			}
		};
		// An empty payment string means the server has no result yet, so another check is
		// scheduled while the counter is below maxPayRespCheckTimes. A non-empty string is split
		// on VALUE_SP; when fields 1 and 3 differ a warning dialog is shown, polling stops, and
		// confirming it finishes the activity. Matching fields mark the order as payed. A string
		// with fewer than four fields throws and falls into the catch, which schedules another
		// check.
		alipayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < MatchOrdersActivity.maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							String[] holder = payment.split(LesConst.VALUE_SP);
							if (!holder[1].equals(holder[3])) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface, int i) {
										finish();
									}
								}).show();
								return;
							}
							updateOrderPayed();
						}
					} else {
						if (alipayRespCheckedTimes < MatchOrdersActivity.maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch (Exception e) {
					if (alipayRespCheckedTimes < MatchOrdersActivity.maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};

		// Same polling and field check as alipayRespHandler, using the WeChat counter and
		// rescanWechatpay.
		wechatpayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES) {
						String payment = data.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < MatchOrdersActivity.maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							String[] holder = payment.split(LesConst.VALUE_SP);
							if (!holder[1].equals(holder[3])) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface, int i) {
										finish();
									}
								}).show();
								return;
							}
							updateOrderPayed();
						}
					} else {
						if (wechatpayRespCheckedTimes < MatchOrdersActivity.maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch (Exception e) {
					if (wechatpayRespCheckedTimes < MatchOrdersActivity.maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
	}

	/**
	 * One-shot thread: fetch the counts and post them to statsHandler.
	 */
	class PullStatsThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullStatsData(msg);
			statsHandler.sendMessage(msg);
		}
	}

	/**
	 * Always requests from offset 0, so every run replaces the list with a fresh first page.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Fetches the order in orderObj and posts it to orderHandler.
	 */
	class PullOrderThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullOrderData(msg, 0);
			orderHandler.sendMessage(msg);
		}
	}

	/**
	 * Message codes on alipayHandler; they are separate from the YES flag used by the other
	 * handlers.
	 */
	private final static int SDK_PAY_FLAG = 1;
	private final static int SDK_CHECK_FLAG = 2;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	/**
	 * The limit is shared by both payment polls. The counters below are static, and each is reset
	 * to 0 when a new payment starts polling on its channel.
	 */
	private final static int maxPayRespCheckTimes = 150;
	/**
	 * Each rescan adds one before its 2000 ms delay. From a reset to 0, at most 150 rescans follow
	 * the first check, which is at least 300 seconds of polling.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	/**
	 * Every payment status check runs on this pool, which is separate from the plain threads used
	 * for list and order requests.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

	private String subject = "";

	/**
	 * Set by alipaySigned from the sign reply and sent by every scanAlipay check.
	 */
	public String paymentId = "";

	@Override
	public void alipayClicked() {
		alipay();
	}

	@Override
	public void wechatpayClicked() {
		String wechatPayWebUrl = getResources().getString(R.string.wechat_pay_web_link) + "?order_id=" + orderIdPaying + "&pay_type=order&payer_id="
				+ AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		Bundle bundle = new Bundle();
		bundle.putString("url", wechatPayWebUrl);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		wechatpayRespCheckedTimes = 0;
		scanWechatpay();
	}

	/**
	 * Runs one status request on the pool and posts the wrapped reply to alipayRespHandler. An
	 * exception is rethrown inside the submitted task, where ExecutorService keeps it in the
	 * returned Future; no message is posted, so no further check is scheduled.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String respStr = (new CheckoutAlipaySynNoticeWS()).request(context, paymentId);
					Message msg = new Message();
					MsgWrapper.wrap(respStr, msg);
					alipayRespHandler.sendMessage(msg);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
	}

	/**
	 * The Handler binds to the looper of the calling thread, which is the thread running
	 * alipayRespHandler. The counter rises when the check is scheduled, not when it runs. Example:
	 * at 149 one more check is scheduled and the counter becomes 150, so a further empty reply
	 * schedules nothing.
	 */
	private void rescanAlipay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				scanAlipay();
			}
		}, 2000);

		alipayRespCheckedTimes++;
	}

	/**
	 * Payment needs orderIdPaying. Without it a warning dialog appears, and confirming it finishes
	 * the activity.
	 */
	private void alipay() {
		if (TextUtils.isEmpty(orderIdPaying)) {
			new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					finish();
				}
			}).show();
			return;
		}

		alipaySign(getAlipayOrderInfo());
	}

	/**
	 * Only two fields go to the server for signing. Example: order id 42 gives pc "order42".
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", subject);

		orderInfoMap.put("pc", "order" + orderIdPaying);

		return orderInfoMap;
	}

	/**
	 * Sends the order info to the server to be signed and posts the reply to alipaySignHandler
	 * from a plain thread.
	 */
	private void alipaySign(Map<String, String> orderInfoMap) {
		new Thread() {
			public void run() {
				String respStr = (new CheckoutAlipaySignWS()).request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * paymentId is stored before the check, so a failed reply still replaces the previous id. Both
	 * the order string and the payment id are needed to continue.
	 */
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		paymentId = data.getString("payment_id");

		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and reports
		// back through alipayHandler.
		Runnable payRunnable = new Runnable() {
			public void run() {
				PayTask alipay = new PayTask(MatchOrdersActivity.this);
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Same as scanAlipay, but the check is keyed by initialPayId and the reply goes to
	 * wechatpayRespHandler.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try {
					String respStr = (new CheckoutWechatpaySynNoticeWS()).request(context, initialPayId);
					Message msg = new Message();
					MsgWrapper.wrap(respStr, msg);
					wechatpayRespHandler.sendMessage(msg);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
	}

	/**
	 * Same delay and counting rule as rescanAlipay, applied to the WeChat counter.
	 */
	private void rescanWechatpay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				scanWechatpay();
			}
		}, 2000);

		wechatpayRespCheckedTimes++;
	}

	/**
	 * Requests one page of the current tab: s is the offset and l is the page size TOP_15.
	 * Example: start 15 asks for the second page. On an exception msg is left as created and is
	 * still posted by the caller.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_type", AppConst.APP_ID);
			params.put("status", filterType + "");
			params.put("s", start + "");
			params.put("l", LesConst.TOP_15 + "");

			RequestWS requestWS = new RequestWS();
			String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/mine");
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the list endpoint with l set to TOP_0 and no status or offset. Only the orderStats part
	 * of the reply is read.
	 */
	private void pullStatsData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_type", AppConst.APP_ID);
			params.put("l", LesConst.TOP_0 + "");

			RequestWS requestWS = new RequestWS();
			String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/mine");
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All five labels are first reset to "(0)", so a status missing from the stats still shows
	 * zero. Example: an entry with key "2" and val "5" gives the tab tagged "2" the label raw text
	 * plus "(5)". If the new stats string is empty, the previous orderStats is reused.
	 */
	private void readStatsResults(Bundle data) {
		String resultList = data.getString("orderStats");
		if (!Utils.isNullOrEmpty(resultList)) {
			try {
				orderStats = new JSONArray(resultList);
			} catch (Exception ex) {}
		}
		List<TextView> tabs = new ArrayList<TextView>();
		tabs.add(doingTabView);
		tabs.add(rejectedTabView);
		tabs.add(checkingTabView);
		tabs.add(finishTabView);
		tabs.add(cancelTabView);
		for (TextView tab : tabs) {
			String tabText = Utils.getTabRawText(tab);
			tab.setText(tabText + "(0)");
		}
		if (orderStats.length() > 0) {
			for (TextView tab : tabs) {
				String key = (String) tab.getTag();
				for (int i = 0; i < orderStats.length(); i++) {
					try {
						JSONObject obj = orderStats.getJSONObject(i);
						if (obj.getString("key").equalsIgnoreCase(key)) {
							String tabText = Utils.getTabRawText(tab);
							tab.setText(tabText + "(" + obj.getString("val") + ")");
							break;
						}
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Clears the old rows before parsing, so a reply without a list leaves the list empty rather
	 * than stale. hasMore is reset for the new tab or refresh.
	 */
	private void readInitialResults(Bundle data) {
		loadFailedBoxView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);

		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
		}

		// One count decides both the empty-state box and where paging stops.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		hasMore = true;
		if (itemCount == 0) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
		}
		String resultList = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			resultListBoxView.setVisibility(View.VISIBLE);

			// A new adapter is created for each first page and attached with setListAdapter.
			initAdapter(resultList);
			setListAdapter(adapter);

			adapter.notifyDataSetChanged();
		}

		// The first-page reply also carries the tab counts, so they are refreshed from the same
		// response.
		readStatsResults(data);
	}

	/**
	 * adapter is replaced only when the string parses; otherwise the previous adapter stays.
	 */
	private void initAdapter(String itemStr) {
		try {
			if (!Utils.isNullOrEmpty(itemStr)) {
				JSONArray itemArr = new JSONArray(itemStr);
				adapter = new MatchOrdersAdapter(context, R.layout.match_order_item, itemArr, activityListener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * New rows are appended to the adapter's own array in place, so later lookups through
	 * getItemArr see them. Example: with a page size of 15, a page of 7 rows ends paging.
	 */
	private void listMoreResults(Bundle data) {
		String resultList = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			try {
				JSONArray itemArr = new JSONArray(resultList);
				JSONArray itemArr0 = adapter.getItemArr();
				for (int i = 0; i < itemArr.length(); i++) {
					itemArr0.put(itemArr.getJSONObject(i));
				}
				adapter.notifyDataSetChanged();
				if (itemArr.length() < LesConst.TOP_15) {
					hasMore = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			// This is set before loadMore because loadMore clears it again when it returns early. A
			// request thread that really starts keeps it true until moreResultsHandler resets it.
			loading = true;
			loadMore(lastIndex);
		}
	}

	/**
	 * Stops when the offset reaches the reported total or the last page was short. Example:
	 * itemCount 15 and start 15 means nothing more to load.
	 */
	public void loadMore(final int start) {
		if (start >= itemCount || !hasMore) {
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created once and reused by every order status confirmation.
	 */
	private CommonDialog confirmManageOrderDialogView;

	/**
	 * The click listeners are replaced on each call, so they capture this call's orderId and
	 * status. The "#" in the prompt string is replaced by the button's label.
	 */
	private void confirmManageOrder(final String orderId, final String status, String actionText) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.confirm_dialog_cc, null);
		if (confirmManageOrderDialogView == null) {
			confirmManageOrderDialogView = new CommonDialog(context, textEntryView);
		}

		TextView tipTextView = (TextView) (confirmManageOrderDialogView.findViewById(R.id.tipText));
		tipTextView.setText(getResources().getString(R.string.are_you_confirm).replace("#", actionText));
		TextView actConfirmView = (TextView) (confirmManageOrderDialogView.findViewById(R.id.actConfirm));
		actConfirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();
				manageOrder(orderId, status);
			}
		});
		TextView actCancel = (TextView) (confirmManageOrderDialogView.findViewById(R.id.actCancel));
		actCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();
			}
		});

		confirmManageOrderDialogView.show();
	}

	/**
	 * Sends the new status. manageOrderHandler reads order_id, new_status and optionally
	 * new_status_text from the reply.
	 */
	public void manageOrder(final String orderId, final String status) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("order_status", status);

				RequestWS requestWS = new RequestWS();
				String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/update");

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				manageOrderHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Marks the order being paid as payed in the local list. For a plat_fee change it also sets
	 * the unpay status locally, and sends that status to the server for orderIdUpd;
	 * updOrderHandler then refreshes the counts.
	 */
	private void updateOrderPayed() {
		try {
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject order = itemArr.getJSONObject(i);
					if (orderIdPaying.equals(order.getString("id"))) {
						order.put("payed", LesConst.YES + "");
						if ("plat_fee".equalsIgnoreCase(MatchOrdersActivity.orderUpd)) {
							order.put("status", LesConst.ORDER_UNPAY + "");
							order.put("status_text", getResources().getString(R.string.unpay));
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if ("plat_fee".equalsIgnoreCase(MatchOrdersActivity.orderUpd)) {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("order_id", MatchOrdersActivity.orderIdUpd);
					params.put("payed", LesConst.YES + "");
					params.put("order_status", LesConst.ORDER_UNPAY + "");

					RequestWS requestWS = new RequestWS();
					String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/update");

					Message msg = new Message();
					MsgWrapper.wrap(respStr, msg);
					updOrderHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	@Override
	public void updateOrderStatus(String orderId, String statusStr, String statusRaw) {
		try {
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject order = itemArr.getJSONObject(i);
					if (orderId.equals(order.getString("id"))) {
						order.put("status", statusStr);
						order.put("status_text", statusRaw);
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
			noLoginGuideBoxView.setVisibility(View.GONE);
		} else {
			resultListLoadingBoxView.setVisibility(View.GONE);
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
		}

		updateOrderSet();
	}

	/**
	 * Both static values must be non-empty. payed_certification maps to ORDER_PREPARING, plat_fee
	 * and guarantee map to ORDER_UNPAY, and transfered_certification maps to ORDER_DELIVERING; any
	 * other kind leaves the row unchanged.
	 */
	public void updateOrderSet() {
		try {
			String orderId = MatchOrdersActivity.orderIdUpd;
			String orderUpd = MatchOrdersActivity.orderUpd;
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null && !Utils.isNullOrEmpty(orderId) && !Utils.isNullOrEmpty(orderUpd)) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject order = itemArr.getJSONObject(i);
					if (orderId.equals(order.getString("id"))) {
						if ("payed_certification".equalsIgnoreCase(orderUpd)) {
							order.put("status", LesConst.ORDER_PREPARING + "");
							order.put("status_text", getResources().getString(R.string.order_action_0));
						} else if ("plat_fee".equalsIgnoreCase(orderUpd)) {
							order.put("status", LesConst.ORDER_UNPAY + "");
							order.put("status_text", getResources().getString(R.string.unpay));
						} else if ("transfered_certification".equalsIgnoreCase(orderUpd)) {
							order.put("status", LesConst.ORDER_DELIVERING + "");
							order.put("status_text", getResources().getString(R.string.delivering));
						} else if ("guarantee".equalsIgnoreCase(orderUpd)) {
							order.put("status", LesConst.ORDER_UNPAY + "");
							order.put("status_text", getResources().getString(R.string.unpay));
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list without the deleted id and gives it to the adapter. The matching tab's
	 * counter drops by one, for example from 5 to 4, until PullStatsThread replaces it with server
	 * counts.
	 */
	public void updateOrderSetDeleted(String orderId) {
		try {
			JSONArray itemArr0 = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject order = itemArr.getJSONObject(i);
					if (!orderId.equals(order.getString("id"))) {
						itemArr0.put(order);
					}
				}
			}
			adapter.setItemArr(itemArr0);
			adapter.notifyDataSetChanged();
			
			List<TextView> tabs = new ArrayList<TextView>();
			tabs.add(doingTabView);
			tabs.add(checkingTabView);
			tabs.add(finishTabView);
			tabs.add(cancelTabView);
			for (TextView tab : tabs) {
				String key = (String) tab.getTag();
				if (key.equalsIgnoreCase(filterType)) {
					tab.setText(Utils.getTabRawText(tab) + "(" + (Utils.getTabStatsCount(tab) - 1) + ")");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Created on first use and reused; each show re-tags its buttons with the chosen row.
	 */
	TransparentDialog optDialogView = null;

	private void hideOptDialog() {
		if (optDialogView != null) {
			optDialogView.cancel();
		}
	}

	/**
	 * Modify and give-up are hidden every time, so only delete and close act. The delete button's
	 * tag is the row JSON that activityListener reads the id from.
	 */
	private void showOptDialog(JSONObject data) {
		if (optDialogView == null) {
			LayoutInflater factory = LayoutInflater.from(context);
			final View textEntryView = factory.inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, textEntryView);
		}
		Window window = optDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);

		ImageView closePopupView = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closePopupView.setOnClickListener(activityListener);
		RelativeLayout modBtnView = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
		modBtnView.setTag(data);
		modBtnView.setOnClickListener(activityListener);
		modBtnView.setVisibility(View.GONE);
		RelativeLayout giveUpBtnView = (RelativeLayout) optDialogView.findViewById(R.id.giveUpBtn);
		giveUpBtnView.setTag(data);
		giveUpBtnView.setOnClickListener(activityListener);
		giveUpBtnView.setVisibility(View.GONE);
		RelativeLayout delBtnView = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
		delBtnView.setTag(data);
		delBtnView.setOnClickListener(activityListener);

		optDialogView.show();
	}

	/**
	 * Created once; each popup re-tags the confirm button with the id to delete.
	 */
	private CommonDialog delComfirmDialogView;

	private void popupComfirmDialog(String itemId) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, textEntryView);
		}

		TextView delCancel = (TextView) (delComfirmDialogView.findViewById(R.id.delCancel));
		delCancel.setOnClickListener(activityListener);
		TextView delConfirmView = (TextView) (delComfirmDialogView.findViewById(R.id.delConfirm));
		delConfirmView.setTag(itemId);
		delConfirmView.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}

	/**
	 * Posts the id to the remove endpoint. delItemHandler expects order_id back to know which row
	 * to drop.
	 */
	public void delItem(final String itemId) {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", itemId + "");

				RequestWS requestWS = new RequestWS();
				final String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/removeorder");

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				delItemHandler.sendMessage(msg);
			}
		}.start();
	}

	TransparentDialog orderPlanDialogView = null;

	/**
	 * orderObj and detailObj come from the row tags and are replaced with fresh data by
	 * orderHandler. orderId and detailId are copied from them when the plan dialog opens.
	 */
	JSONObject orderObj = null;
	String orderId = null;
	JSONObject detailObj = null;
	String detailId = null;
	/**
	 * Filled from detailObj when the dialog opens. planType, planDetail and newStatus are read
	 * again by the local patch after a successful save.
	 */
	String planType = "";
	String myPlan = "";
	String myPlanStatus = "";
	String myPlanStatusText = "";
	String otherPlan = "";
	String otherPlanStatus = "";
	String otherPlanStatusText = "";
	String planDetail = "";
	String newStatus = "";
	String planTab = "";

	/**
	 * Handles every control inside the plan dialog and keeps planType and planTab in step with
	 * what is selected there.
	 */
	private View.OnClickListener planActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.planType0 == v.getId() || R.id.planType1 == v.getId()) {
				// Each plan type row holds its pick icon as child 0; only the clicked row gets the
				// picked icon.
				planType = (String) v.getTag();

				LinearLayout planTypeBox = (LinearLayout) orderPlanDialogView.findViewById(R.id.planTypeBox);
				int n = planTypeBox.getChildCount();
				for (int i = 0; i < n; i++) {
					LinearLayout planTypeItem = (LinearLayout) planTypeBox.getChildAt(i);
					if (planTypeItem.getId() == v.getId()) {
						ImageView itemIcon = (ImageView) (planTypeItem.getChildAt(0));
						itemIcon.setImageResource(R.drawable.yespicked);
					} else {
						ImageView itemIcon = (ImageView) (planTypeItem.getChildAt(0));
						itemIcon.setImageResource(R.drawable.nopicked);
					}
				}

				LinearLayout planBox = (LinearLayout) orderPlanDialogView.findViewById(R.id.planBox);
				// The separated type shows the my/other plan switch. Any other type hides it and
				// shows save directly.
				if (planType.equalsIgnoreCase(AppConst.PLAN_TYPE_SEPARATED)) {
					planBox.setVisibility(View.VISIBLE);
				} else {
					planBox.setVisibility(View.GONE);

					TextView saveBtnView = (TextView) orderPlanDialogView.findViewById(R.id.saveBtn);
					saveBtnView.setVisibility(View.VISIBLE);
				}
			} else if (R.id.myPlanBox == v.getId() || R.id.otherPlanBox == v.getId()) {
				// The text box shows the selected side's plan. Save and the action buttons appear
				// only on the user's own side, so the other side is view-only here.
				planTab = (String) v.getTag();

				LinearLayout planBox = (LinearLayout) orderPlanDialogView.findViewById(R.id.planBox);
				int n = planBox.getChildCount();
				for (int i = 0; i < n; i++) {
					View itemView = planBox.getChildAt(i);
					if (itemView.getId() == v.getId()) {
						itemView.setBackgroundResource(R.drawable.border_app_color);
					} else {
						itemView.setBackgroundResource(R.drawable.border_lighter_grey);
					}
				}

				EditText planInp = (EditText) orderPlanDialogView.findViewById(R.id.planInp);
				if (R.id.myPlanBox == v.getId()) {
					planInp.setText(myPlan);

					TextView saveBtnView = (TextView) orderPlanDialogView.findViewById(R.id.saveBtn);
					saveBtnView.setVisibility(View.VISIBLE);
					LinearLayout myOptsBox = (LinearLayout) orderPlanDialogView.findViewById(R.id.myOptsBox);
					myOptsBox.setVisibility(View.VISIBLE);
				} else {
					planInp.setText(otherPlan);

					TextView saveBtnView = (TextView) orderPlanDialogView.findViewById(R.id.saveBtn);
					saveBtnView.setVisibility(View.GONE);
					LinearLayout myOptsBox = (LinearLayout) orderPlanDialogView.findViewById(R.id.myOptsBox);
					myOptsBox.setVisibility(View.GONE);
				}
			} else if (R.id.saveBtn == v.getId()) {
				// Both a plan type and non-blank text are needed before anything is sent.
				if (Utils.isNullOrEmpty(planType)) {
					Toast.makeText(context, getString(R.string.plan_type_needed), Toast.LENGTH_SHORT).show();
					return;
				}

				EditText planInp = (EditText) orderPlanDialogView.findViewById(R.id.planInp);
				planDetail = planInp.getText().toString().trim();
				if (Utils.isNullOrEmpty(planDetail)) {
					Toast.makeText(context, getString(R.string.plan_detail_needed), Toast.LENGTH_SHORT).show();
					return;
				}

				updatePlan(orderId, detailId, planType, planDetail);
			} else if (R.id.executeBtn == v.getId() || R.id.pauseBtn == v.getId() || R.id.finishBtn == v.getId() || R.id.cancelBtn == v.getId()
					|| R.id.continueBtn == v.getId()) {
				// Each action button's tag is the numeric plan status it requests.
				newStatus = (String) v.getTag();

				updatePlanStatus(orderId, detailId, newStatus);
			}
		}
	};

	protected void hideOrderPlanDialogView() {
		if (orderPlanDialogView != null) {
			orderPlanDialogView.dismiss();
		}
	}

	/**
	 * Inflates a new dialog on every call and fills it from detailObj and orderObj. A missing key
	 * throws, and its message is shown in a toast instead of the dialog.
	 */
	protected void showOrderPlanDialogView() {
		try {
			detailId = detailObj.getString("id");
			orderId = orderObj.getString("id");
			planType = detailObj.getString("plan_type");
			planTab = "my";

			LayoutInflater factory = LayoutInflater.from(context);
			View textEntryView = factory.inflate(R.layout.popup_man_plan_view, null);
			orderPlanDialogView = new TransparentDialog(context, textEntryView);

			TextView closePopupView = (TextView) orderPlanDialogView.findViewById(R.id.closePopup);
			closePopupView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (orderPlanDialogView != null) {
						orderPlanDialogView.dismiss();
					}
				}
			});

			LinearLayout planType0View = (LinearLayout) orderPlanDialogView.findViewById(R.id.planType0);
			planType0View.setOnClickListener(planActivityListener);
			ImageView planType0IconView = (ImageView) orderPlanDialogView.findViewById(R.id.planType0Icon);
			if (planType.equalsIgnoreCase((String) planType0View.getTag())) {
				planType0IconView.setImageResource(R.drawable.yespicked);
			} else {
				planType0IconView.setImageResource(R.drawable.nopicked);
			}

			LinearLayout planType1View = (LinearLayout) orderPlanDialogView.findViewById(R.id.planType1);
			planType1View.setOnClickListener(planActivityListener);
			ImageView planType1IconView = (ImageView) orderPlanDialogView.findViewById(R.id.planType1Icon);
			if (planType.equalsIgnoreCase((String) planType1View.getTag())) {
				planType1IconView.setImageResource(R.drawable.yespicked);
			} else {
				planType1IconView.setImageResource(R.drawable.nopicked);
			}

			LinearLayout planBoxView = (LinearLayout) orderPlanDialogView.findViewById(R.id.planBox);
			if (planType.equalsIgnoreCase(AppConst.PLAN_TYPE_SEPARATED)) {
				planBoxView.setVisibility(View.VISIBLE);
			} else {
				planBoxView.setVisibility(View.GONE);
			}

			myPlan = detailObj.getString("my_plan");
			myPlanStatus = detailObj.getString("my_plan_status");
			myPlanStatusText = detailObj.getString("my_plan_status_text");
			LinearLayout myPlanBoxView = (LinearLayout) orderPlanDialogView.findViewById(R.id.myPlanBox);
			myPlanBoxView.setOnClickListener(planActivityListener);
			TextView myPlanView = (TextView) orderPlanDialogView.findViewById(R.id.myPlan);
			if (!Utils.isNullOrEmpty(myPlanStatusText)) {
				myPlanView.setText(getString(R.string.my_plan) + " " + getString(R.string.dot) + " " + myPlanStatusText);
			} else {
				myPlanView.setText(getString(R.string.my_plan));
			}

			otherPlan = detailObj.getString("other_plan");
			otherPlanStatus = detailObj.getString("other_plan_status");
			otherPlanStatusText = detailObj.getString("other_plan_status_text");
			LinearLayout otherPlanBoxView = (LinearLayout) orderPlanDialogView.findViewById(R.id.otherPlanBox);
			otherPlanBoxView.setOnClickListener(planActivityListener);
			TextView otherPlanView = (TextView) orderPlanDialogView.findViewById(R.id.otherPlan);
			if (!Utils.isNullOrEmpty(otherPlanStatusText)) {
				otherPlanView.setText(getString(R.string.other_plan) + " " + getString(R.string.dot) + " " + otherPlanStatusText);
			} else {
				otherPlanView.setText(getString(R.string.other_plan));
			}

			EditText planInpView = (EditText) orderPlanDialogView.findViewById(R.id.planInp);
			planInpView.setText(myPlan);

			TextView saveBtnView = (TextView) orderPlanDialogView.findViewById(R.id.saveBtn);
			saveBtnView.setOnClickListener(planActivityListener);

			TextView executeBtnView = (TextView) orderPlanDialogView.findViewById(R.id.executeBtn);
			executeBtnView.setOnClickListener(planActivityListener);
			// Plan status 0 with a plan written offers execute; 1 shows the executing box with
			// pause, finish and cancel; 2 offers continue.
			if (Utils.toIntValue(myPlanStatus) == 0 && !Utils.isNullOrEmpty(myPlan)) {
				executeBtnView.setVisibility(View.VISIBLE);
			} else {
				executeBtnView.setVisibility(View.GONE);
			}

			LinearLayout executingBoxView = (LinearLayout) orderPlanDialogView.findViewById(R.id.executingBox);
			if (Utils.toIntValue(myPlanStatus) == 1) {
				executingBoxView.setVisibility(View.VISIBLE);
			} else {
				executingBoxView.setVisibility(View.GONE);
			}
			TextView pauseBtnView = (TextView) orderPlanDialogView.findViewById(R.id.pauseBtn);
			pauseBtnView.setOnClickListener(planActivityListener);
			TextView finishBtnView = (TextView) orderPlanDialogView.findViewById(R.id.finishBtn);
			finishBtnView.setOnClickListener(planActivityListener);
			TextView cancelBtnView = (TextView) orderPlanDialogView.findViewById(R.id.cancelBtn);
			cancelBtnView.setOnClickListener(planActivityListener);

			TextView continueBtnView = (TextView) orderPlanDialogView.findViewById(R.id.continueBtn);
			continueBtnView.setOnClickListener(planActivityListener);
			if (Utils.toIntValue(myPlanStatus) == 2) {
				continueBtnView.setVisibility(View.VISIBLE);
			} else {
				continueBtnView.setVisibility(View.GONE);
			}

			LinearLayout myOptsBoxView = (LinearLayout) orderPlanDialogView.findViewById(R.id.myOptsBox);
			int orderStatus = Utils.toIntValue(orderObj.getString("status"));
			// For finished and canceled orders the plan action buttons are always hidden. Otherwise they
			// show for the together type, or for the separated type while the user's own side is
			// selected.
			if (orderStatus == LesConst.ORDER_FINISHED || orderStatus == LesConst.ORDER_CANCELED) {
				myOptsBoxView.setVisibility(View.GONE);
			} else {
				if (AppConst.PLAN_TYPE_TOGETHER.equals(planType)) {
					myOptsBoxView.setVisibility(View.VISIBLE);
				} else if (AppConst.PLAN_TYPE_SEPARATED.equals(planType) && "my".equalsIgnoreCase(planTab)) {
					myOptsBoxView.setVisibility(View.VISIBLE);
				} else {
					myOptsBoxView.setVisibility(View.GONE);
				}
			}

			Window window = orderPlanDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);
			orderPlanDialogView.show();
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the plan text and type for one item; the reply goes to updatePlanHandler.
	 */
	public void updatePlan(final String orderId, final String detailId, final String planType, final String planDetail) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("detail_id", detailId);
				params.put("plan_type", planType);
				params.put("plan_detail", planDetail);

				RequestWS requestWS = new RequestWS();
				String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/plan/update");

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				updatePlanHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Patches the item inside the order's goods_list_apply array. The saved plan starts at status
	 * "0", so the next dialog for it offers execute.
	 */
	public void updateOrderSetAfterUpdatePlan() {
		try {
			String orderId0 = orderObj.getString("id");
			String detailId0 = detailObj.getString("id");
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject item = itemArr.getJSONObject(i);
					if (orderId0.equals(item.getString("id"))) {
						JSONArray itemDetails = null;
						if (item.has("goods_list_apply")) {
							itemDetails = item.getJSONArray("goods_list_apply");
						}
						if (itemDetails != null && itemDetails.length() > 0) {
							for (int j = 0; j < itemDetails.length(); j++) {
								JSONObject itemDetail = itemDetails.getJSONObject(j);
								if (detailId0.equals(itemDetail.getString("id"))) {
									itemDetail.put("plan_type", planType);

									itemDetail.put("my_plan", planDetail);
									itemDetail.put("my_plan_status", "0");
									itemDetail.put("my_plan_status_text", getString(R.string.plan_execute_needed_short));
									itemDetail.put("plan_status_text", getString(R.string.plan_execute_needed));
								}
							}
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Requests a plan status change; the reply goes to updatePlanStatusHandler.
	 */
	public void updatePlanStatus(final String orderId, final String detailId, final String status) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("detail_id", detailId);
				params.put("new_status", status);

				RequestWS requestWS = new RequestWS();
				String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/plan/statusupdate");

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				updatePlanStatusHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Finds the same item as the plan update. Status codes 1 to 4 each get a fixed status word,
	 * and any other code leaves the text empty.
	 */
	public void updateOrderSetAfterUpdatePlanStatus() {
		try {
			String orderId0 = orderObj.getString("id");
			String detailId0 = detailObj.getString("id");
			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject item = itemArr.getJSONObject(i);
					if (orderId0.equals(item.getString("id"))) {
						JSONArray itemDetails = null;
						if (item.has("goods_list_apply")) {
							itemDetails = item.getJSONArray("goods_list_apply");
						}
						if (itemDetails != null && itemDetails.length() > 0) {
							for (int j = 0; j < itemDetails.length(); j++) {
								JSONObject itemDetail = itemDetails.getJSONObject(j);
								if (detailId0.equals(itemDetail.getString("id"))) {
									String planStatusString = "";

									int status = Utils.toIntValue(newStatus);
									switch (status) {
										case 1:
											planStatusString = "执行中";
											break;
										case 2:
											planStatusString = "已暂停";
											break;
										case 3:
											planStatusString = "已完成";
											break;
										case 4:
											planStatusString = "已取消";
											break;
									}

									itemDetail.put("my_plan_status", newStatus);
									itemDetail.put("my_plan_status_text", planStatusString);
									itemDetail.put("plan_status_text", getString(R.string.plan_header) + planStatusString);
								}
							}
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilt on each showOptOrderDialogView call.
	 */
	TransparentDialog optOrderDialogView = null;

	/**
	 * Finish and cancel from the order popup go through the same confirmation as the row buttons,
	 * and the popup closes once the confirmation is shown.
	 */
	protected View.OnClickListener orderOptActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.finishOrderBtn == v.getId()) {
				try {
					JSONObject item = (JSONObject) v.getTag();
					String status = "" + LesConst.ORDER_FINISHED;
					String orderId = "" + item.get("id");
					String actionText = (String) ((TextView) v).getText();
					confirmManageOrder(orderId, status, actionText);
					hideOptOrderDialogView();
				} catch (Exception ex) {}
			} else if (R.id.cancelOrderBtn == v.getId()) {
				try {
					JSONObject item = (JSONObject) v.getTag();
					String status = "" + LesConst.ORDER_CANCELED;
					String actionText = (String) ((TextView) v).getText();
					String orderId = "" + item.get("id");
					confirmManageOrder(orderId, status, actionText);
					hideOptOrderDialogView();
				} catch (Exception ex) {}
			}
		}
	};

	@Override
	protected void hideOptOrderDialogView() {
		if (optOrderDialogView != null) {
			optOrderDialogView.dismiss();
		}
	}

	@Override
	protected void showOptOrderDialogView(JSONObject data) {
		try {
			LayoutInflater factory = LayoutInflater.from(context);
			View textEntryView = factory.inflate(R.layout.popup_match_order_opt_box, null);
			optOrderDialogView = new TransparentDialog(context, textEntryView);

			LinearLayout itemList = (LinearLayout) optOrderDialogView.findViewById(R.id.popupList);
			int n = itemList.getChildCount();
			for (int i = 0; i < n; i++) {
				itemList.getChildAt(i).setOnClickListener(orderOptActivityListener);
			}

			TextView cancelBtn = (TextView) optOrderDialogView.findViewById(R.id.returnBack);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (optOrderDialogView != null) {
						optOrderDialogView.dismiss();
					}
				}
			});

			n = itemList.getChildCount();
			for (int i = 0; i < n; i++) {
				itemList.getChildAt(i).setTag(data);
			}

			Window window = optOrderDialogView.getWindow();
			window.setWindowAnimations(R.style.share_animation);

			showOrderOpts(data, itemList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void showOrderOpts(JSONObject data, LinearLayout itemList) {
		try {
			int n = itemList.getChildCount();

			String orderStatus = data.getString("status");
			TextView finishOrderBtn = (TextView) optOrderDialogView.findViewById(R.id.finishOrderBtn);
			if (("" + LesConst.ORDER_ACCEPTED).equals(orderStatus)) {
				finishOrderBtn.setVisibility(View.VISIBLE);
			}
			TextView cancelOrderBtn = (TextView) optOrderDialogView.findViewById(R.id.cancelOrderBtn);
			if (!("" + LesConst.ORDER_FINISHED).equals(orderStatus) && !("" + LesConst.ORDER_CANCELED).equals(orderStatus)) {
				cancelOrderBtn.setVisibility(View.VISIBLE);
			}

			LinearLayout noOptsTipBox = (LinearLayout) optOrderDialogView.findViewById(R.id.noOptsTipBox);
			boolean hasOpt = false;
			for (int i = 0; i < n; i++) {
				View itemView = itemList.getChildAt(i);
				if (itemView.getId() == R.id.noOptsTipBox) {
					continue;
				}
				if (itemView.getVisibility() == View.VISIBLE) {
					hasOpt = true;
					break;
				}
			}
			if (hasOpt) {
				noOptsTipBox.setVisibility(View.GONE);
			} else {
				noOptsTipBox.setVisibility(View.VISIBLE);
			}

			optOrderDialogView.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches one order by orderObj's id. orderHandler reads the "order" and "order_items_apply"
	 * fields of the reply.
	 */
	private void pullOrderData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("order_id", orderObj.getString("id"));

			RequestWS requestWS = new RequestWS();
			String respStr = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/item");
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
