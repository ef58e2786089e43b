/*
 * Shows one business's profile and a paged list of its items, fetched from the web service for the
 * biz_id passed in the launching intent. onCreate binds the header and footer views and creates
 * the Handlers, then starts PullThread; pullData's response reaches respHandler on the main
 * thread, where parseResult fills the header and fillInitialResults builds the adapter. An idle
 * scroll onto the footer calls loadMore, which fetches the next page on a new thread and appends
 * it through moreResultsHandler and listMoreItems. The loading, hasMore, itemCount and hasHeader
 * fields coordinate paging, and bizObj, once parsed, feeds the contact dialog. Follow and message
 * requests also run on worker threads and report back through followHandler and msgHandler.
 */
package com.xyz.together.shop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener: onScroll records the visible range and
 * onScrollStateChanged uses it to decide when to fetch the next page.
 */
public class ShopActivity extends ListActivityBase implements OnScrollListener {

	private static int windowWidth = 0;
	/**
	 * The activity itself, used as the Context for web requests, Glide, dialogs, toasts and new
	 * intents, including from inside the anonymous listeners and threads.
	 */
	private final Context context = ShopActivity.this;

	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private TextView materialsBtnView;

	private TextView userNameView;
	private TextView userDescView;
	private TextView userSignUpTimeView;

	private TextView categoryView;
	private TextView locView;
	private TextView itemLocView;
	private TextView itemLocHeaderView;
	private TextView itemNeighborView;
	private TextView itemTagView;
	private TextView sendMsgBtnView;
	private TextView followMeView;
	private LinearLayout userThumbBoxView;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout resultsEmptyBoxView;
	private TextView resultListBoxHeaderView;

	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler msgHandler;
	private Handler followHandler;

	private ImageView refreshBtnView;
	private ImageView weixinBtnView;
	private ImageView phoneBtnView;
	private ImageView userPhotoView;

	/**
	 * Offset sent by the first request made by PullThread; later pages pass adapter.getCount() to
	 * loadMore instead, and that parameter shadows this field.
	 */
	private int start = 0;
	private String bizId;
	/**
	 * bizStatus and isBizMembershipExpired are read from biz_info; together with a non-empty
	 * bizOpenTime they decide whether itemTag is shown and whether the phone row appears in the
	 * contact dialog (status 1 and expired flag 0).
	 */
	int bizStatus = 0;
	int isBizMembershipExpired = 0;
	private String bizLoc = "";
	private TextView depositView;

	/**
	 * Stays null until parseResult parses biz_info; loadMoreInfo reads it again each time the
	 * dialog opens, and a null here makes its first getString throw into that method's catch.
	 */
	JSONObject bizObj = null;

	private View headerView;

	private ProductListRowAdapter adapter;

	private TransparentDialog moreInfoDialogView;
	private CommonDialog sendMsgDialogView;
	private LinearLayout moreInfoBoxView;
	/**
	 * Total item count from RESULT_COUNT; loadMore stops fetching once the requested offset
	 * reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_20, which ends
	 * paging for this activity instance.
	 */
	private boolean hasMore = true;
	/**
	 * Re-entry guard for paging, checked and set in onScrollStateChanged and cleared by
	 * moreResultsHandler or by loadMore when it declines to fetch.
	 */
	private boolean loading = false;
	/**
	 * visibleLastIndex and visibleItemCount are refreshed by every onScroll call and read when a
	 * scroll settles and after a page is appended.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private View loadMoreView;
	/**
	 * 0 or 1; added to the adapter count in onScrollStateChanged because the header occupies list
	 * position 0 once parseResult has run.
	 */
	private int hasHeader = 0;

	private String bizType;
	private String bizName;
	private String bizWeixin;
	private String bizPhone;
	private String bizLogo;
	private String bizDesc;
	private String bizCategory;
	private String bizOpenTime;
	private String bizDeposit;
	private long bizAdderId;

	/**
	 * Order matters: every view and respHandler/moreResultsHandler must exist before PullThread
	 * starts, because its response is handled on the main thread and touches these views
	 * immediately.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		// Without extras bizId stays null, and the requests then send the text "null" because
		// bizId+"" concatenates it.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			bizId = bundle.getString("biz_id");
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		materialsBtnView = (TextView) findViewById(R.id.materialsBtn);
		materialsBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();

		// The header is added before any adapter is set, which older Android versions require for
		// addHeaderView; it becomes list position 0, which is why hasHeader shifts the index math
		// later.
		headerView = getLayoutInflater().inflate(R.layout.biz_header, null);
		listViewView.addHeaderView(headerView);

		// All profile widgets live inside the header view, so they are looked up on headerView
		// rather than on the activity layout.
		userPhotoView = (ImageView) headerView.findViewById(R.id.userPhoto);
		userSignUpTimeView = (TextView) headerView.findViewById(R.id.userSignUpTime);
		userNameView = (TextView) headerView.findViewById(R.id.userName);
		userDescView = (TextView) headerView.findViewById(R.id.userDesc);

		categoryView = (TextView) headerView.findViewById(R.id.category);

		moreInfoBoxView = (LinearLayout) headerView.findViewById(R.id.moreInfoBox);
		moreInfoBoxView.setOnClickListener(activityListener);
		locView = (TextView) headerView.findViewById(R.id.loc);
		itemLocHeaderView = (TextView) headerView.findViewById(R.id.itemLocHeader);
		itemLocView = (TextView) headerView.findViewById(R.id.itemLoc);
		itemNeighborView = (TextView) headerView.findViewById(R.id.itemNeighbor);
		itemTagView = (TextView) headerView.findViewById(R.id.itemTag);

		sendMsgBtnView = (TextView) headerView.findViewById(R.id.sendMsgBtn);
		sendMsgBtnView.setOnClickListener(activityListener);

		followMeView = (TextView) headerView.findViewById(R.id.followMe);
		followMeView.setOnClickListener(activityListener);

		resultListBoxHeaderView = (TextView) headerView.findViewById(R.id.resultListBoxHeader);
		resultsEmptyBoxView = (LinearLayout) headerView.findViewById(R.id.resultsEmptyBox);

		weixinBtnView = (ImageView) headerView.findViewById(R.id.weixinBtn);
		weixinBtnView.setOnClickListener(activityListener);
		phoneBtnView = (ImageView) headerView.findViewById(R.id.phoneBtn);
		phoneBtnView.setOnClickListener(activityListener);
		userThumbBoxView = (LinearLayout) headerView.findViewById(R.id.userThumbBox);
		depositView = (TextView) headerView.findViewById(R.id.deposit);

		//底部加载更多
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer's loading image animates continuously; the footer itself takes the list
		// position right after the last data row, and loadMore and moreResultsHandler toggle its
		// visibility.
		Animation loadMoreAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadMoreAnim);
		listViewView.addFooterView(loadMoreView);

		/*
		 * 添加滚动监听 滚到底部时加载更多
		 * */
		listViewView.setOnScrollListener(this);

		/*
		 * 设置item列表监听
		 */
		listViewView.setOnItemClickListener(itemClickListener);

		// Handles the first page: the loading box is hidden first in every case; on success
		// parseResult fills everything, otherwise the checks run in order login, 404, 500, then a
		// generic connection message.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(code == LesConst.YES) {
						parseResult(bundle);
					}
					else {
						// A non-empty LOGGED_IN value sends the user to the login screen with a
						// tip and returns, so the failure box is not shown in that case.
						if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							Bundle loginBundle = new Bundle();
							loginBundle.putString("tip", getString(R.string.not_login_tip));
							Intent loginIntent = new Intent(context, LoginActivity.class);
							loginIntent.putExtras(loginBundle);
							startActivity(loginIntent);
							return;
						} 
						// The 404 and 500 texts come from the server bundle and are only toasted;
						// the failure box with the refresh button appears only when none of the
						// three keys is set.
						String err404Msg =  bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(err404Msg)) {
							Toast.makeText(ShopActivity.this, err404Msg, Toast.LENGTH_SHORT).show();
							return;
						}
						String err500Msg =  bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(err500Msg)) {
							Toast.makeText(ShopActivity.this, err500Msg, Toast.LENGTH_SHORT).show();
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

		// Hides the footer and clears loading before looking at the result, so a failed or empty
		// page still lets a later scroll to the bottom try again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(code == LesConst.YES) {
						String pListArrStr = bundle.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(pListArrStr)) {
							listMoreItems(pListArrStr);
							// setSelection keeps the user near where they were instead of jumping
							// to the top; since onScroll sets visibleLastIndex to first+count-1,
							// the expression is one past the old first row, e.g. first 14 and
							// count 8 give last 21 and selection 21-8+2=15.
							adapter.notifyDataSetChanged();

							//防止重新加载数据后返回顶部
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
					else {
						// A failed page only toasts; hasMore and the adapter contents stay
						// unchanged.
						Toast.makeText(ShopActivity.this, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(ShopActivity.this, 
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Starts the first fetch; msgHandler and followHandler are created after this, but only
		// user actions send to them.
		new PullThread().start();

		// Only reports the outcome of sendMsg as a toast; the dialog was already closed when the
		// request started.
		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					if(code == LesConst.YES) {
						Toast.makeText(ShopActivity.this, 
								getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(ShopActivity.this, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(ShopActivity.this, 
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The button style comes from the followed flag the server returns, not from a local flip,
		// using the same two styles parseResult applies on first load.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(code == LesConst.YES) {
						if(Utils.toIntValue(bundle.getString("followed"), 0) == 1) {
							followMeView.setText(getResources().getString(R.string.follow_added));
							followMeView.setBackgroundResource(R.drawable.border_light_grey);
							followMeView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						else {
							followMeView.setText(getResources().getString(R.string.add_follow));
							followMeView.setBackgroundResource(R.drawable.border_primary_btn);
							followMeView.setTextColor(getResources().getColor(R.color.black));
						}
					}
					else {
						Toast.makeText(ShopActivity.this, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(ShopActivity.this, 
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs the first-page request off the main thread; the message is sent even if pullData
	 * failed, in which case it reaches respHandler without being filled by MsgWrapper.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, start);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds the request from biz_id, the offset s and the page size l, posts it to /biz/item and
	 * lets MsgWrapper copy the result into msg. For example, with 20 rows already in the adapter a
	 * later page is requested with s=20. Exceptions are only printed, leaving msg as it was.
	 */
	private void pullData(Message msg, int s) {
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("biz_id", bizId+"");
			parameters.put("s", s+"");
			parameters.put("l", ""+LesConst.TOP_20);
			String result = new RequestWS().request(context, parameters, LesConst.WEB_SERVICE_ROOT+"/biz/item");
			MsgWrapper.wrap(result, msg);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 加载主信息
	 */
	private void parseResult(Bundle bundle) {
		// With no biz_info the method returns early, so neither the list nor hasHeader is set,
		// even though the loading box is already hidden.
		String bizInfoStr = bundle.getString("biz_info");
		if(Utils.isNullOrEmpty(bizInfoStr)) {
			return;
		}
		try {
			// Every getString/getInt/getLong here throws when its key is missing, which skips all
			// later fields and the item list and lands in the catch at the end.
			bizObj = new JSONObject(bizInfoStr);
			bizType = bizObj.getString("biz_type");
			bizAdderId = bizObj.getLong("adder_id");
			bizStatus = bizObj.getInt("status");
			isBizMembershipExpired = bizObj.getInt("is_biz_expired");
			bizName = bizObj.getString("name");
			userNameView.setText(bizName);
			bizLogo = bizObj.getString("photo_normal");
			if(!Utils.isNullOrEmpty(bizLogo)) {
				// GIF logos are handed to loadImage from the base class and all other URLs to
				// Glide; failures are swallowed so the image view keeps whatever it showed before.
				if(bizLogo.endsWith("gif") || bizLogo.endsWith("GIF")) {
					try {
						loadImage(userPhotoView, bizLogo);
					} catch (Exception e) {
					}
				}
				else {
					try {
						Glide.with(context).load(bizLogo).into(userPhotoView);
					} catch (Exception e) {
					}
				}
			}
			else {
				userPhotoView.setImageResource(R.drawable.default_biz_icon);
			}

			bizDesc = bizObj.getString("desc");
			userDescView.setText(bizDesc);
			bizOpenTime = bizObj.getString("open_time");
			userSignUpTimeView.setText(bizOpenTime);
			bizCategory = bizObj.getString("biz_cat_name");
			categoryView.setText(bizCategory);

			String provNameStr = bizObj.getString("prov_name");
			bizLoc = bizObj.getString("city_name");
			String bizCountyName = bizObj.getString("county_name");
			String addressStr = bizObj.getString("address");
			String neighborhoods = bizObj.getString("neighborhoods");
			// Province fills its own header view; city, county and address are joined without
			// separators and shown only when the city is non-empty.
			if(!Utils.isNullOrEmpty(provNameStr)) {
				itemLocHeaderView.setText(provNameStr);
				itemLocHeaderView.setVisibility(View.VISIBLE);
			}
			if(!Utils.isNullOrEmpty(bizLoc)) {
				itemLocView.setText(bizLoc+bizCountyName+addressStr);
				itemLocView.setVisibility(View.VISIBLE);
			}
			if(!Utils.isNullOrEmpty(neighborhoods)) {
				itemNeighborView.setText(neighborhoods);
				itemNeighborView.setVisibility(View.VISIBLE);
			}

			// Initial follow state comes from biz_info; later changes come from followHandler
			// using the same two styles.
			if(bizObj.getInt("followed") == 1) {
				followMeView.setText(context.getResources().getString(R.string.follow_added));
				followMeView.setBackgroundResource(R.drawable.border_light_grey);
				followMeView.setTextColor(context.getResources().getColor(R.color.dark_grey));
			}
			else {
				followMeView.setText(context.getResources().getString(R.string.add_follow));
				followMeView.setBackgroundResource(R.drawable.border_primary_btn);
				followMeView.setTextColor(context.getResources().getColor(R.color.black));
			}

			// bizWeixin and bizPhone are cached here for the header copy buttons, which stay null
			// until this point.
			bizWeixin = bizObj.getString("biz_weixin");

			bizPhone = bizObj.getString("biz_phone");

			bizDeposit = bizObj.getString("biz_deposit_val");
			// The deposit row is shown only for a non-empty value, prefixed with the deposit_val
			// string and suffixed with the currency character.
			if(!Utils.isNullOrEmpty(bizDeposit)) {
				depositView.setVisibility(View.VISIBLE);
				depositView.setText(getString(R.string.deposit_val)+bizDeposit+"元");
			}

			// itemCount bounds paging in loadMore; the header text replaces "#" in num_text with
			// it, so a count of 35 shows "35" in that place.
			itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
			resultListBoxHeaderView.setText(getString(R.string.post) + getString(R.string.num_text).replace("#", itemCount+""));

			String pListArrStr = bundle.getString(AppConst.RESULT_LIST);
			// A missing result list shows the empty box and leaves the adapter unset, while an
			// empty array is handled in fillInitialResults.
			if(pListArrStr != null) {
				fillInitialResults(pListArrStr);
			}
			else {
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			}

			// The tag appears only when status is 1, an open time is present and the membership
			// flag is 0, the same conditions that gate the phone row in loadMoreInfo.
			if(bizStatus == 1 && (!Utils.isNullOrEmpty(bizOpenTime)) && isBizMembershipExpired == 0) {
				itemTagView.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Set after the try, so position 0 is counted as the header even when parsing failed
		// partway.
		hasHeader = 1;
	}

	/**
	 * Even an empty array gets an adapter (count 0) and the empty box; the adapter is attached
	 * after the header and footer were added in onCreate.
	 */
	private void fillInitialResults(String pListArrStr) {
		resultListBoxHeaderView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		try {
			JSONArray proContentArr = new JSONArray(pListArrStr);
			if(proContentArr.length() == 0) {
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			}
			initAdapter(pListArrStr);
			this.setListAdapter(adapter);   //进行刷新
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows receive commonActivityListener from the base class for their own click handling; if the
	 * JSON does not parse, adapter keeps its previous value.
	 */
	private void initAdapter(String proStr) {
		try {
			JSONArray proArr = new JSONArray(proStr);
			adapter = new ProductListRowAdapter(context, R.layout.product_item_row, proArr, commonActivityListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts only biz_id to /biz/follow on a new thread and hands the wrapped result to
	 * followHandler; the caller checks login before calling this.
	 */
	public void followBiz() {
		new Thread() {
			public void run() {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("biz_id", bizId+"");
				String result = new RequestWS().request(context, parameters, LesConst.WEB_SERVICE_ROOT+"/biz/follow");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				followHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * One listener serves header buttons, dialog buttons, row sub-views and contact copy buttons,
	 * dispatched by view id; the checks form two separate if chains, the second starting at
	 * proItem.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				back();
			}
			else if(R.id.refreshBtn == v.getId()) {
				// Refresh opens a fresh ShopActivity for the same biz_id rather than reloading in
				// place; this instance is not finished and stays on the back stack.
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", ""+bizId);
				Intent intent = new Intent(ShopActivity.this, ShopActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.followMe == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					followBiz();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.sendMsgBtn == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					// bizAdderId is 0 until parseResult reads adder_id, so a tap before the header
					// loads passes "0".
					bundle.putString("user_id", ""+bizAdderId);
					Intent intent = new Intent(context, MyInteractionItemActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.cancelBtn == v.getId()) { //cancel send message
				if(sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			}
			else if(R.id.finishBtn == v.getId()) { //send message
				sendMsg();
			}
			else if(R.id.materialsBtn == v.getId()) {
				Bundle bundle = new Bundle();
				// The biz id is appended directly to the base link, followed by a banner=0 query
				// parameter.
				bundle.putString("url", getResources().getString(R.string.biz_materials_base_web_link)+bizId+"&banner=0");
				bundle.putString("title", getResources().getString(R.string.biz_materials_base));
				Intent intent = new Intent(context, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.weixinBtn == v.getId()) {
				// Null only means biz_info has not been parsed yet; once parsed, the value read
				// from JSON is copied as is.
				if(bizWeixin != null) {
					if(copyText(bizWeixin)) {
						Toast.makeText(ShopActivity.this, getResources().getString(R.string.text_copy_done), Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(ShopActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(ShopActivity.this, getResources().getString(R.string.empty_weixin), Toast.LENGTH_LONG).show();
				}
			}
			else if(R.id.phoneBtn == v.getId()) {
				if(bizPhone != null) {
					if(copyText(bizPhone)) {
						Toast.makeText(ShopActivity.this, getResources().getString(R.string.text_copy_done), Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(ShopActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(ShopActivity.this, getResources().getString(R.string.empty_phone), Toast.LENGTH_LONG).show();
				}
			}
			else if(R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId() ||
					R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() ||
					R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// Poster and adder views carry the target user id as their tag; it is converted
				// with toString and passed to the user's home screen.
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(ShopActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The tag holds "on" or "off" followed by the product id; the count view is
					// looked up under three possible ids in the icon's parent. For example, tag
					// "on123" with count 5 becomes count 4, tag "off123" and the grey icon, then
					// favPro("123") runs. The UI changes before favPro is called.
					String likePid = v.getTag().toString();
					String proId = likePid.replace("on", "").replace("off", "");
					LinearLayout tmpParent = (LinearLayout) v.getParent();
					TextView favsCountViewTmp = (TextView) tmpParent.findViewById(R.id.favsCount);
					if(favsCountViewTmp == null) {
						favsCountViewTmp = (TextView) tmpParent.findViewById(R.id.favsCount0);
					}
					if(favsCountViewTmp == null) {
						favsCountViewTmp = (TextView) tmpParent.findViewById(R.id.favsCount1);
					}

					int favsTmp = Utils.toIntValue(favsCountViewTmp.getText());
					if(likePid.startsWith("on")) {
						favsTmp--;
						favsCountViewTmp.setText(""+favsTmp);
						ImageView likeIconView = (ImageView)v;
						likeIconView.setImageResource(R.drawable.ilike_off);
						likeIconView.setTag("off"+proId);
						favsCountViewTmp.setTextColor(context.getResources().getColor(R.color.middle_grey));
					}
					else {
						favsCountViewTmp.setText(""+(favsTmp+1));
						ImageView likeIconView = (ImageView)v;
						likeIconView.setImageResource(R.drawable.ilike_on);
						likeIconView.setTag("on"+proId);
						favsCountViewTmp.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					favPro(proId);
				}
				else {
					popupLoginWindow(null);
				}
			}
			// Grid and list cells store the product JSON as their tag; a cell without one is
			// ignored.
			if(R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				JSONObject goodsObj = (JSONObject)v.getTag();
				if(goodsObj == null) return;
				goToProduct(goodsObj);
			}
			else if(R.id.adItem == v.getId()) {
				// Ad cells store a URL string as their tag, which is opened by the system with
				// ACTION_VIEW.
				Uri uri = Uri.parse((String)v.getTag());  
				Intent it = new Intent();    
				it.setAction(Intent.ACTION_VIEW);    
				it.setData(uri);  
				context.startActivity(it);    
			}
			else if(R.id.moreInfoBox == v.getId()) {
				loadMoreInfo();
			}
			else if(R.id.copyPhone == v.getId() || R.id.copyWeixin == v.getId() || R.id.copyQq == v.getId() || R.id.copyGzh == v.getId() ||
					R.id.copyWeibo == v.getId() || R.id.copyDouyin == v.getId() || R.id.copyKuaishou == v.getId() || 
					R.id.copyWebsite == v.getId()) {
				// The contact dialog's copy buttons carry their value as a tag, set by
				// loadMoreInfo when the row is made visible.
				String val = (String)v.getTag();
				if(copyText(val)) {
					Toast.makeText(ShopActivity.this, getResources().getString(R.string.text_copy_done), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(ShopActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row views may carry a view holder or the raw product JSON as their tag, so both
			// forms are unwrapped before goToProduct.
			if(R.id.proItem == view.getId()) {
				JSONObject goodsObj = null;
				Object tagObj = view.getTag();
				if(tagObj instanceof ProductItemListHolder) {
					goodsObj = ((ProductItemListHolder)tagObj).item;
				}
				else {
					goodsObj = (JSONObject)view.getTag();
				}
				goToProduct(goodsObj);
			}
			else if(R.id.adItem == view.getId()) {
				Uri uri = Uri.parse((String)view.getTag());  
				Intent it = new Intent();    
				it.setAction(Intent.ACTION_VIEW);    
				it.setData(uri);  
				context.startActivity(it);    
			}
		}
	};

	/**
	 * The dialog is created once and reused, so the newly inflated layout is used only on the
	 * first call; the input's tag encodes msgType, LesConst.OBJECT_SP and remoteUserId for sendMsg
	 * to split.
	 */
	private void popupSendMsgDialog(int msgType, String remoteUserId, String nameStr) {
		View layoutView = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
		if(sendMsgDialogView == null) {
			sendMsgDialogView = new CommonDialog(context, layoutView);
		}
		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		commonInpView.setTag(msgType+LesConst.OBJECT_SP+remoteUserId);
		commonInpView.setHint(getResources().getString(R.string.msg_hint));

		Button btnCancel = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		btnCancel.setOnClickListener(activityListener);
		TextView btnFinish = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		btnFinish.setTag(remoteUserId);
		btnFinish.setOnClickListener(activityListener);

		sendMsgDialogView.show();
	}

	/**
	 * Reads the type and user id back out of the input's tag; split treats LesConst.OBJECT_SP as a
	 * regular expression. Empty text shows a toast and keeps the dialog open; otherwise the
	 * request starts on a new thread and the dialog closes without waiting for msgHandler.
	 */
	public void sendMsg() {
		EditText answerInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		String tmp = answerInpView.getTag().toString();
		String[] tmpArr = tmp.split(LesConst.OBJECT_SP);
		final String msgType = tmpArr[0];
		final String userId = tmpArr[1];
		final String answerInp = answerInpView.getText().toString();
		if(Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(ShopActivity.this, "请输入私信内容", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			new Thread() {
				public void run() {
					String result = new SendMsgWS().request(context, null, msgType, userId, answerInp);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					msgHandler.sendMessage(msg);
				}
			}.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		sendMsgDialogView.cancel();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//firstVisibleItem  第一个可视的索引
		//visibleItemCount 屏幕允许展示数量
		//totalItemCount 总共数量
		this.visibleItemCount = visibleItemCount;
		// For example, with firstVisibleItem 14 and 8 visible rows the last visible index is 21.
		visibleLastIndex = firstVisibleItem + visibleItemCount  - 1; // 最后的可视项索引
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//SCROLL_STATE_FLING – 视图已经开始滑动.
		//SCROLL_STATE_IDLE – 视图停止滚动
		//SCROLL_STATE_TOUCH_SCROLL – 手指接触状态下的滚动.
		int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1); // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项         
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			// Prevents a second fetch while one is in flight; moreResultsHandler clears the flag
			// when the page arrives.
			if(!loading) { //防重复
				loadMore(adapter.getCount());
				loading = true;
			}
		}
	}

	/**
	 * Fetches only while the offset is below itemCount and hasMore holds: with itemCount 35, start
	 * 20 fetches but start 40 does not. The thread passes this parameter, not the field, to
	 * pullData and delivers the result to moreResultsHandler.
	 */
	public void loadMore(int start) {
		if(start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		}
		else {
			loading = false;
		}
	}

	//动态加载更多列表项
	private void listMoreItems(String pListArrStr) {
		// Appends each object to the adapter's own item array in place, so the
		// notifyDataSetChanged call in moreResultsHandler is enough to show them; a page shorter
		// than LesConst.TOP_20 ends paging.
		try {
			JSONArray moreProductListArr = new JSONArray(pListArrStr);
			JSONArray itemArr = adapter.getItemArr();
			for(int i = 0;i < moreProductListArr.length();i++)  {
				JSONObject itemObj = moreProductListArr.getJSONObject(i);
				itemArr.put(itemObj); 
			}

			if(moreProductListArr.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 加载更多信息窗
	 */
	private void loadMoreInfo() {
		// The dialog is built once and reused; rows made visible in one call are never hidden
		// again here, and the contact values are re-read from bizObj on each open.
		if(moreInfoDialogView == null) {
			View layoutView = LayoutInflater.from(context).inflate(R.layout.more_biz_info_window, null);
			moreInfoDialogView = new TransparentDialog(context, layoutView);
		}
		Window window = moreInfoDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);
		try {
			//Weixin
			LinearLayout weixinBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.weixinBox);
			TextView weixinView = (TextView) moreInfoDialogView.findViewById(R.id.weixin);
			TextView copyWeixinView = (TextView) moreInfoDialogView.findViewById(R.id.copyWeixin);
			copyWeixinView.setOnClickListener(activityListener);
			bizWeixin = bizObj.getString("biz_weixin");
			if(!Utils.isNullOrEmpty(bizWeixin)) {
				weixinBox.setVisibility(View.VISIBLE);
				weixinView.setText(bizWeixin);
				copyWeixinView.setTag(bizWeixin);
			}

			//Phone
			LinearLayout phoneBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.phoneBox);
			TextView phoneView = (TextView) moreInfoDialogView.findViewById(R.id.phone);
			TextView copyPhoneView = (TextView) moreInfoDialogView.findViewById(R.id.copyPhone);
			copyPhoneView.setOnClickListener(activityListener);
			bizPhone = bizObj.getString("biz_phone");
			// The phone row uses the same status, open-time and expiry conditions as itemTag, so a
			// phone number alone is not enough to show it.
			if(!Utils.isNullOrEmpty(bizPhone) && bizStatus == 1 && (!Utils.isNullOrEmpty(bizOpenTime)) && isBizMembershipExpired == 0) {
				phoneBox.setVisibility(View.VISIBLE);
				phoneView.setText(bizPhone);
				copyPhoneView.setTag(bizPhone);
			}

			// getJSONObject throws when infoset is missing, which skips every optional row below;
			// the dialog is still shown because show is called after the catch.
			JSONObject infoset = bizObj.getJSONObject("infoset");

			//QQ
			if(infoset.has("biz_qq")) {
				String bizQQ = infoset.getString("biz_qq");
				if(!Utils.isNullOrEmpty(bizQQ)) {
					LinearLayout qqBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.qqBox);
					TextView qqView = (TextView) moreInfoDialogView.findViewById(R.id.qq);
					TextView copyQqView = (TextView) moreInfoDialogView.findViewById(R.id.copyQq);
					copyQqView.setOnClickListener(activityListener);
					qqBox.setVisibility(View.VISIBLE);
					qqView.setText(bizQQ);
					copyQqView.setTag(bizQQ);
				}
			}

			//Weibo
			if(infoset.has("biz_weibo")) {
				String bizWeibo = infoset.getString("biz_weibo");
				if(!Utils.isNullOrEmpty(bizWeibo)) {
					LinearLayout weiboBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.weiboBox);
					TextView weiboView = (TextView) moreInfoDialogView.findViewById(R.id.weibo);
					TextView copyWeiboView = (TextView) moreInfoDialogView.findViewById(R.id.copyWeibo);
					copyWeiboView.setOnClickListener(activityListener);
					weiboBox.setVisibility(View.VISIBLE);
					weiboView.setText(bizWeibo);
					copyWeiboView.setTag(bizWeibo);
				}
			}

			//Douyin
			if(infoset.has("biz_douyin")) {
				String bizDouyin = infoset.getString("biz_douyin");
				if(!Utils.isNullOrEmpty(bizDouyin)) {
					LinearLayout douyinBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.douyinBox);
					TextView douyinView = (TextView) moreInfoDialogView.findViewById(R.id.douyin);
					TextView copyDouyinView = (TextView) moreInfoDialogView.findViewById(R.id.copyDouyin);
					copyDouyinView.setOnClickListener(activityListener);
					douyinBox.setVisibility(View.VISIBLE);
					douyinView.setText(bizDouyin);
					copyDouyinView.setTag(bizDouyin);
				}
			}

			//Kuaishou
			if(infoset.has("biz_kuaishou")) {
				String bizKuaishou = infoset.getString("biz_kuaishou");
				if(!Utils.isNullOrEmpty(bizKuaishou)) {
					LinearLayout kuaishouBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.kuaishouBox);
					TextView kuaishouView = (TextView) moreInfoDialogView.findViewById(R.id.kuaishou);
					TextView copyKuaishouView = (TextView) moreInfoDialogView.findViewById(R.id.copyKuaishou);
					copyKuaishouView.setOnClickListener(activityListener);
					kuaishouBox.setVisibility(View.VISIBLE);
					kuaishouView.setText(bizKuaishou);
					copyKuaishouView.setTag(bizKuaishou);
				}
			}

			//GZH
			if(infoset.has("biz_gzh")) {
				String bizGzh = infoset.getString("biz_gzh");
				if(!Utils.isNullOrEmpty(bizGzh)) {
					LinearLayout gzhBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.gzhBox);
					TextView gzhView = (TextView) moreInfoDialogView.findViewById(R.id.gzh);
					TextView copyGzhView = (TextView) moreInfoDialogView.findViewById(R.id.copyGzh);
					copyGzhView.setOnClickListener(activityListener);
					gzhBox.setVisibility(View.VISIBLE);
					gzhView.setText(bizGzh);
					copyGzhView.setTag(bizGzh);
				}
			}

			//Website
			if(infoset.has("biz_website")) {
				String bizWebsite = infoset.getString("biz_website");
				if(!Utils.isNullOrEmpty(bizWebsite)) {
					LinearLayout websiteBox = (LinearLayout) moreInfoDialogView.findViewById(R.id.websiteBox);
					TextView websiteView = (TextView) moreInfoDialogView.findViewById(R.id.website);
					TextView copyWebsiteView = (TextView) moreInfoDialogView.findViewById(R.id.copyWebsite);
					copyWebsiteView.setOnClickListener(activityListener);
					websiteBox.setVisibility(View.VISIBLE);
					websiteView.setText(bizWebsite);
					copyWebsiteView.setTag(bizWebsite);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Shown even if reading bizObj failed, in which case it displays only rows made visible
		// earlier.
		moreInfoDialogView.show();
	}

}
