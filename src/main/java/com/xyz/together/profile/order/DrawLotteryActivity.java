/*
 * Lists the orders placed on one product, filtered by an order status, as a paged list, and lets
 * the user run a lottery draw among them. onCreate reads the product id and status from the
 * intent, wires the views, and builds three handlers that take replies on the UI thread.
 * Background threads call the web service and post the wrapped reply to respHandler for the first
 * page, moreResultsHandler for later pages, or drawHandler for the draw. A successful draw reloads
 * the first page, which then hides the draw button and pops up the lottery result.
 */
package com.xyz.together.profile.order;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonTaskOrdersToAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.ContactUsActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawLotteryActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	public Dialog loadingDialog;
	public Dialog loadingTabDialog;
	public String paymentId = "";

	private String filterType = "";
	/**
	 * Total order count reported by the first-page reply; loadMore never requests an offset at or
	 * past it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared once a later page returns fewer rows than a full page, and set again by each
	 * first-page load.
	 */
	private boolean hasMore = true;
	/**
	 * True while a later-page fetch is in flight, so scroll events do not start a second one.
	 */
	private boolean loading = false;
	private ImageView backBtnView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout resultListBoxView;
	private LinearLayout noResultsFoundBoxView;
	private ListView listViewView;
	private Button exploreBtnView;
	private View loadMoreView;
	private JsonTaskOrdersToAdapter adapter;
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private CommonDialog confirmDrawDialogView;
	private Button startDrawView;
	private int visibleItemCount, visibleLastIndex;
	private String proId;
	private Handler respHandler, moreResultsHandler, drawHandler;
	/**
	 * 1 when the reply marks this product as a lottery; with lotteryPicked empty it is the only
	 * case that shows the draw button.
	 */
	int isLottery = 0;
	String lotteryPicked = "";
	JSONObject lotteryResultObj = null;
	
	/**
	 * Row taps open the order's task screen, passing the order and product ids from the row's
	 * holder; rows flagged hasOldStepData 1 open TaskActivity, and any other value, such as 0 or a
	 * missing one, opens Task20Activity.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				ObjectHolder holder = (ObjectHolder) view.getTag();

				String orderId = "" + holder.itemObj.get("id");
				String productId = "" + holder.itemObj.get("product_id");
				int hasOldStepData = Utils.toIntValue(holder.itemObj.get("hasOldStepData"));
				
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId);
				bundle.putString("pro_id", productId);
				
				Intent it;
				if(hasOldStepData == 1){
					it = new Intent(DrawLotteryActivity.this.context, TaskActivity.class);
				}
				else{
					it = new Intent(DrawLotteryActivity.this.context, Task20Activity.class);
				}
				it.putExtras(bundle);
				
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * One listener serves this screen's buttons, the photo views inside list rows (given to the
	 * adapter), and the views inside the lottery result popup; photo views carry the user id as
	 * their tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} 
			else if (R.id.exploreBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab0");
				Intent it = new Intent(DrawLotteryActivity.this, TabMainActivity.class);
				it.putExtras(bundle);
				startActivity(it);
			}
			else if (R.id.startDraw == v.getId()) {
				confirmDraw();
			}
			else if (R.id.itemPhoto == v.getId()) {
				String userId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent it = new Intent(DrawLotteryActivity.this.context, UserHomeActivity.class);
				it.putExtras(bundle);
				startActivity(it);
			}
			else if (R.id.lotteryUserPhotoBox == v.getId()) {
				String userId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent it = new Intent(DrawLotteryActivity.this.context, UserHomeActivity.class);
				it.putExtras(bundle);
				startActivity(it);
			}
			else if (R.id.goCheckLottery == v.getId()) {
				Intent it = new Intent(DrawLotteryActivity.this.context, ContactUsActivity.class);
				startActivity(it);
			}			
			else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a new instance of this screen with the same product id and filter.
				Intent it = new Intent(DrawLotteryActivity.this, DrawLotteryActivity.class);
				it.putExtra("pro_id", proId);
				it.putExtra("filter_type", filterType);
				startActivity(it);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_lottery);

		Intent i = getIntent();
		if (i != null) {
			// Either extra may be absent, which leaves the field null; an empty status then falls
			// back to approved orders below.
			proId = Utils.toStringValue(i.getStringExtra("pro_id"), null);
			filterType = Utils.toStringValue(i.getStringExtra("filter_type"), null);
		}
		
		if(Utils.isNullOrEmpty(filterType)){
			filterType = LesConst.ORDER_APPROVED + "";
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		
		listViewView = getListView();
		
		// The footer row sits after the last order, so its list position equals the adapter's
		// count; onScrollStateChanged uses that to detect reaching the end.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
		
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		listViewView.setOnItemClickListener(itemClickListener);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		startDrawView = (Button) findViewById(R.id.startDraw);
		startDrawView.setOnClickListener(activityListener);
		
		// Handles the first-page reply: hides the loading box and dialog, then either fills the
		// list or shows the failure box. A failure that carries a logged-in flag returns without
		// showing anything.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				resultListLoadingBoxView.setVisibility(View.GONE);
				
				if(loadingTabDialog != null)
					loadingTabDialog.cancel();

				try {
					int what = msg.what;
					Bundle data = msg.getData();

					if (what == LesConst.YES) {
						readInitialResults(data);
					} 
					else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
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

		// Handles a later page; hiding the footer and clearing loading come first, so a failed
		// fetch can be retried by scrolling again. A logged-in flag opens the login popup, a
		// server error text is toasted as is, and any other failure toasts the connection message.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int what = msg.what;
					Bundle data = msg.getData();

					if (what == LesConst.YES) {
						listMoreResults(data);
					} 
					else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(DrawLotteryActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						// Default connection error
						Toast.makeText(DrawLotteryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(DrawLotteryActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The first page is only requested for a logged-in user; otherwise the list stays in its
		// initial layout state.
		if(AppConst.userState.isLoggedIn()){
			new PullThread().start();
		}
		
		// On a successful draw the whole first page is fetched again, so the new lottery_picked
		// and lottery_result values drive the button and popup; failures are reported like the
		// later-page ones.
		drawHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (loadingDialog != null)
					loadingDialog.cancel();
				
				try {
					int what = msg.what;
					Bundle data = msg.getData();

					if (what == LesConst.YES) {
						new PullThread().start();
					} 
					else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(DrawLotteryActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						// Default connection error
						Toast.makeText(DrawLotteryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(DrawLotteryActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Fetches the first page (offset 0) off the UI thread and hands the reply to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends product id, status, start offset s and limit LesConst.TOP_15 to the product orders
	 * endpoint, and MsgWrapper turns the reply into msg's what and data. If anything throws, the
	 * stack trace is printed and msg is left as it stood; callers still send it.
	 */
	private void pullData(Message msg, int s) {
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("pro_id", this.proId);
			param.put("status", this.filterType + "");
			param.put("s", s + "");
			param.put("l", LesConst.TOP_15 + "");
			
			String resp = new RequestWS().request(this.context, param, LesConst.WEB_SERVICE_ROOT + "/profile/orders/product");
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the screen from a first-page reply: clears the old adapter, reads the lottery
	 * fields, and decides what is visible. The draw button shows only when there are orders, the
	 * product is a lottery, and nobody is picked yet; for example is_lottery 1, empty
	 * lottery_picked and a count of 8 shows it, while a non-empty lottery_picked hides it.
	 */
	private void readInitialResults(Bundle data) {
		loadFailedBoxView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);
		
		if(adapter != null){
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
		}

		isLottery = Utils.toIntValue(data.getString("is_lottery"));
		lotteryPicked = data.getString("lottery_picked");
		
		String lotteryResultStr = data.getString("lottery_result");
		// A stored result is only shown for lottery products; a malformed result string is ignored
		// and no popup appears.
		if(isLottery == 1 && !Utils.isNullOrEmpty(lotteryResultStr)){
			try{
				lotteryResultObj = new JSONObject(lotteryResultStr);
				popupLotteryResultDialog();
			}
			catch(Exception e){}
		}
		
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		hasMore = true;
		if (itemCount == 0) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
			startDrawView.setVisibility(View.GONE);
		}
		else{
			noResultsFoundBoxView.setVisibility(View.GONE);
			if(isLottery == 1 && Utils.isNullOrEmpty(lotteryPicked)){
				startDrawView.setVisibility(View.VISIBLE);
			}
			else{
				startDrawView.setVisibility(View.GONE);
			}
		}
		
		// The adapter is replaced rather than reused, so every first-page load starts from these
		// rows only.
		String resultArr = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultArr) == false) {
			resultListBoxView.setVisibility(View.VISIBLE);
			initAdapter(resultArr);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Repeats the empty-list and draw-button checks against the array actually returned, since the
	 * count and the list come from separate fields. A parse failure leaves the previous adapter in
	 * place.
	 */
	private void initAdapter(String json) {
		try {
			if (Utils.isNullOrEmpty(json) == false) {
				JSONArray orderArr = new JSONArray(json);

				if(orderArr.length() == 0){
					noResultsFoundBoxView.setVisibility(View.VISIBLE);
					startDrawView.setVisibility(View.GONE);
				}
				else{
					noResultsFoundBoxView.setVisibility(View.GONE);
					
					if(isLottery == 1 && Utils.isNullOrEmpty(lotteryPicked)){
						startDrawView.setVisibility(View.VISIBLE);
					}
					else{
						startDrawView.setVisibility(View.GONE);
					}
				}

				adapter = new JsonTaskOrdersToAdapter(context, R.layout.task_order_item_to, orderArr, activityListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a later page to the rows already shown; hasMore stays true when a full page arrives,
	 * so one more fetch is still tried after an exact multiple of the page size.
	 */
	private void listMoreResults(Bundle data) {
		String resultArr = data.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultArr) == false) {
			try {
				JSONArray orderArr = new JSONArray(resultArr);
				// New orders are appended to the adapter's own array, and the list is notified
				// once they are all added.
				JSONArray myOrderArr = adapter.getItemArr();
				for (int i = 0; i < orderArr.length(); ++i) {
					JSONObject order = orderArr.getJSONObject(i);
					myOrderArr.put(order);
				}
				adapter.notifyDataSetChanged();

				if (orderArr.length() < LesConst.TOP_15) {
					hasMore = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the position of the last visible list entry, footer included; with first visible entry
	 * 3 and 8 entries visible it stores 10.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Subtracting and adding one cancels out, so this is the adapter count, which is the
		// footer's position; reaching it means the footer is on screen.
		int itemsLastIndex = adapter.getCount() - 1 + 1;
		// The loading flag is set before loadMore, so a second idle event during a fetch is
		// ignored; loadMore clears it again when it declines to fetch, and moreResultsHandler
		// clears it when the page arrives.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex && !loading) {
			loading = true;
			loadMore(itemsLastIndex);
		}
	}

	/**
	 * start is the number of rows already shown and becomes the next offset; with 10 rows loaded
	 * and itemCount 25, loadMore(10) requests s=10, while with itemCount 10 it returns at once.
	 */
	public void loadMore(final int start) {
		if (start >= itemCount || hasMore == false) {
			loading = false;
			return;
		}

		// The footer is shown while the page loads and hidden again by moreResultsHandler.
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
	 * Asks for confirmation before drawing; the dialog is built once and reused, and each call
	 * sets its text and replaces both button listeners.
	 */
	private void confirmDraw(){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		final View layout = inflater.inflate(R.layout.confirm_dialog_cc, null);
		if(confirmDrawDialogView == null){
			confirmDrawDialogView = new CommonDialog(this.context, layout);
		}
		
		TextView tipTextObj = (TextView)confirmDrawDialogView.findViewById(R.id.tipText);
		tipTextObj.setText(getResources().getString(R.string.draw_confirm));
		
		TextView confirmBtn = (TextView)confirmDrawDialogView.findViewById(R.id.actConfirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Dismissing before startDraw keeps the dialog from staying open while the request
            	// runs.
            	confirmDrawDialogView.dismiss();
            	startDraw();
            }
        });
        
        TextView cancelBtn = (TextView)confirmDrawDialogView.findViewById(R.id.actCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	confirmDrawDialogView.dismiss();
            }
        });

		confirmDrawDialogView.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Posts the product id and status to the lottery endpoint off the UI thread; drawHandler
	 * receives the wrapped reply. No loading dialog is shown here, so the cancel in drawHandler
	 * only acts if loadingDialog was set elsewhere.
	 */
	public void startDraw() {
		new Thread() {
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("pro_id", proId + "");
				param.put("status", filterType);
				
				String resp = new RequestWS().request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/orders/lottery");
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				drawHandler.sendMessage(msg);
			}
		}.start();
	}
	
	TransparentDialog lotteryResultWindow = null;
	/**
	 * Shows the lottery winner in a popup. The dialog and its contents are built and filled only
	 * on the first call, from lotteryResultObj; later calls dismiss and re-show the same dialog
	 * without reading the result again.
	 */
	private void popupLotteryResultDialog(){
		LayoutInflater inflater = LayoutInflater.from(context);
		final View parentViewObj = inflater.inflate(R.layout.popup_lottery_result_box, null);
		
		if(lotteryResultWindow == null) {
			lotteryResultWindow = new TransparentDialog(this.context, parentViewObj);
			
			//--- Set data
			try{
				//--- Arrange layout
				TextView proLotteryDrawTime = (TextView)parentViewObj.findViewById(R.id.proLotteryDrawTime);
				FrameLayout lotteryUserPhotoBox = (FrameLayout)parentViewObj.findViewById(R.id.lotteryUserPhotoBox);
				lotteryUserPhotoBox.setOnClickListener(activityListener);
				ImageView lotteryUserPhoto = (ImageView)parentViewObj.findViewById(R.id.lotteryUserPhoto);
				ImageView lotteryMemberIcon = (ImageView)parentViewObj.findViewById(R.id.lotteryMemberIcon);
				TextView lotteryUserName = (TextView)parentViewObj.findViewById(R.id.lotteryUserName);
				TextView lotteryPostTime = (TextView)parentViewObj.findViewById(R.id.lotteryPostTime);
				TextView lotteryOrder = (TextView)parentViewObj.findViewById(R.id.lotteryOrder);
				
				TextView goCheckLottery = (TextView)parentViewObj.findViewById(R.id.goCheckLottery);
				goCheckLottery.setOnClickListener(activityListener);
				
				//--- Fill in data
				proLotteryDrawTime.setText(getString(R.string.lottery_result_draw_time) 
										+ getString(R.string.coma)
										+ lotteryResultObj.getString("draw_time"));
				
				// The winner's id goes in the tag of the photo box, which activityListener reads
				// to open that user's home screen.
				lotteryUserPhotoBox.setTag(lotteryResultObj.getString("lottery_user_id"));
				String lottery_user_avatar = lotteryResultObj.getString("lottery_user_avatar");
				// Each getString here throws if its key is missing, and the empty catch below then
				// skips the rest of the filling, leaving later fields at their layout defaults.
				if (!Utils.isNullOrEmpty(lottery_user_avatar)) {
					try {
						Glide.with(this.context).load(lottery_user_avatar).into(lotteryUserPhoto);
					} catch (Exception e) {}
				}
				if(Utils.toIntValue(lotteryResultObj.getString("lottery_user_member")) == 1){
					lotteryMemberIcon.setVisibility(View.VISIBLE);
				}
				lotteryUserName.setText(lotteryResultObj.getString("lottery_user_name"));
				lotteryPostTime.setText(getString(R.string.part_time) 
										+ getString(R.string.coma)
										+ lotteryResultObj.getString("post_time"));

				String order = lotteryResultObj.getString("lottery_order");
				lotteryOrder.setText(getString(R.string.orderNo) 
										+ getString(R.string.coma)
										+ order);
			} 
			catch (Exception e) {}
			
			// The close box is wired outside the try block, so the popup can still be closed when
			// filling the data fails.
			LinearLayout closeBox = (LinearLayout)parentViewObj.findViewById(R.id.closePopupWrapper);
			closeBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					lotteryResultWindow.dismiss();					
				}
			});
		}
		else{
			lotteryResultWindow.dismiss();
		}

		lotteryResultWindow.getWindow().setWindowAnimations(R.style.share_animation); //设置窗口弹出动画
		lotteryResultWindow.show();
	}
}
