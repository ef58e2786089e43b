/*
 * Shows the signed-in user's favourite products as a paged list, with paging, delete and favourite
 * toggles. onCreate checks login, wires the views and builds three Handlers on the UI thread, then
 * starts PullThread. PullThread calls pullData with the current offset and posts the reply to
 * respHandler, which renders it through listResults and parseResultsPager. The prev/next buttons
 * move start and call pageRequest, which refetches into pagerHandler. Deleting goes from
 * popupComfirmDialog to delItem and then delItemHandler, which drops the row from the adapter's
 * array; start, resultCount and dataAdapter are shared by all these paths.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProductFavsActivity extends ListActivityBase {
	private LinearLayout dataLoadingBoxView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private ImageView backBtnView;
  
	private Button exploreBtnView;
	private LinearLayout guideBoxView;
	
	private FrameLayout pageBodyView;
	
	private LinearLayout dataResultListBoxView;
	private ListView dataResultListView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;

	/**
	 * Static, so it is shared by every instance of this activity. parseResultsPager fills it the
	 * first time it finds 0, and later calls reuse that width.
	 */
	private static int windowWidth;

	/**
	 * Replaced on each listResults call. pageRequest and delItemHandler dereference it, so they
	 * depend on a listing having been rendered first.
	 */
	private ProductListRowAdapter dataAdapter; 
	
	/**
	 * respHandler handles the first load and pagerHandler handles prev/next reloads. Only
	 * respHandler updates resultCount, so the count from the first response bounds all later
	 * paging.
	 */
	private Handler respHandler;
	private Handler pagerHandler;
	
	private CommonDialog delComfirmDialogView;
	private Handler delItemHandler;
	
	private final Context context = this;
	/**
	 * Offset of the first row of the current page, sent to the server as "s". The prev/next
	 * handlers keep it within 0..resultCount.
	 */
	private int start = 0;
	private int resultCount = 0;
	int pageSize = LesConst.TOP_20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_pro_favs);

		this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(activityListener);
		
		this.dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		this.guideBoxView = (LinearLayout) this.findViewById(R.id.guideBox);
		this.exploreBtnView = (Button) this.findViewById(R.id.exploreBtn);
		this.exploreBtnView.setOnClickListener(activityListener);

		// When logged out, this opens the login screen and shows the guide box, then returns
		// before the remaining views, the handlers and PullThread are set up. Those fields stay
		// null for this instance.
		if (!AppConst.userState.isLoggedIn()) {
			Bundle b = new Bundle();
			b.putString("tip", this.getString(R.string.not_login_tip));
			Intent myIntent = new Intent(this, LoginActivity.class);
			myIntent.putExtras(b); 
			this.startActivity(myIntent); 

			this.dataLoadingBoxView.setVisibility(View.GONE);
			this.guideBoxView.setVisibility(View.VISIBLE);
			return;  
		}
		
		this.loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		this.loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		this.refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		this.refreshBtnView.setOnClickListener(activityListener);

		this.pageBodyView = (FrameLayout) this.findViewById(R.id.pageBody);

		this.dataResultListBoxView = (LinearLayout) this.findViewById(R.id.dataResultListBox);
		this.dataResultListView = this.getListView();
		
		this.resultsPagerBoxView = (LinearLayout) this.findViewById(R.id.resultsPagerBox);
		this.prevBtnView = (Button) this.findViewById(R.id.prevBtn);
		this.prevBtnView.setOnClickListener(activityListener);
		this.nextBtnView = (Button) this.findViewById(R.id.nextBtn);
		this.nextBtnView.setOnClickListener(activityListener);
		

		// The handlers are created here on the UI thread, so handleMessage runs where views may be
		// touched; the worker threads only send Messages to them.
		this.respHandler = new MessageHandler() {
			public void handleMessage(Message resp) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					// what holds the status that MsgWrapper.wrap set from the server reply;
					// LesConst.YES marks success.
					int codeStatus = resp.what;
					Bundle data = resp.getData();
					
					if (codeStatus == LesConst.YES) {
						MyProductFavsActivity.this.resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
						String resultsListJson = data.getString(AppConst.RESULT_LIST);
						// A missing or empty list shows the guide box rather than the failure box,
						// and the pager is still laid out below.
						if (Utils.isNullOrEmpty(resultsListJson)) { 
							guideBoxView.setVisibility(View.VISIBLE);
						} else {
							listResults(resultsListJson);
						}
						parseResultsPager(data);
					} else {
						// The failure causes are tried in order: login marker, 404 text, 500 text,
						// then a generic connection message. The first non-empty one is shown and
						// the handler returns.
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							Bundle b = new Bundle();
							b.putString("tip", getString(R.string.not_login_tip));
							Intent myIntent = new Intent(MyProductFavsActivity.this, LoginActivity.class);
							myIntent.putExtras(b); 
							startActivity(myIntent); 
							return;
						}

						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							loadFailedTextView.setText(error404);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							loadFailedTextView.setText(error500);
							loadFailedBoxView.setVisibility(View.VISIBLE); 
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
		
		this.pagerHandler = new MessageHandler() {
			public void handleMessage(Message resp) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int codeStatus = resp.what;
					Bundle data = resp.getData();

					if (codeStatus == LesConst.YES) {
						String resultsListJson = resp.getData().getString(AppConst.RESULT_LIST);
						// Unlike respHandler, an empty page here shows a fixed text in the failure
						// box instead of the guide box.
						if (Utils.isNullOrEmpty(resultsListJson)) {
							loadFailedTextView.setText("哎哟，啥也没有呢~");
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							listResults(resultsListJson);
						}
						parseResultsPager(data);  
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							Bundle b = new Bundle();
							b.putString("tip", getString(R.string.not_login_tip));
							Intent myIntent = new Intent(MyProductFavsActivity.this, LoginActivity.class);
							myIntent.putExtras(b); 
							startActivity(myIntent); 
							return;
						}
						
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							loadFailedTextView.setText(error404);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							loadFailedTextView.setText(error500);
							loadFailedBoxView.setVisibility(View.VISIBLE);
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
		
		// Started after respHandler and pagerHandler are assigned, because the thread's reply is
		// sent to respHandler.
		PullThread pullT = new PullThread();
		pullT.start();
		
		// Assigned after PullThread starts. That is enough because only delItem, triggered later
		// from the UI, sends to it.
		this.delItemHandler = new MessageHandler() {
            public void handleMessage(Message resp) {
				try {
					int codeStatus = resp.what;
					if (codeStatus == LesConst.YES) {
						Bundle b = resp.getData();
						String delIdStr = b.getString("item_id");
						// The list's items are matched by their id against the returned item_id. If
						// more than one matches, the last one found is removed.
						JSONArray itemArr = dataAdapter.getItemArr();
						int childCnt = itemArr.length();
						int delIdx = -1;
						for(int i=0; i<childCnt; i++) {
							String tag = itemArr.getJSONObject(i).optString("id");
							if (tag.equals(delIdStr)) {
								delIdx = i;
							}
						}
						// Removing the entry from the adapter's own array and notifying redraws
						// the rows without a new request. resultCount is left unchanged.
						if (delIdx > -1) { itemArr.remove(delIdx); dataAdapter.notifyDataSetChanged(); }
					} else {
						// A non-success reply only shows a toast, and the row stays in the list.
						Toast.makeText(MyProductFavsActivity.this, MyProductFavsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyProductFavsActivity.this, MyProductFavsActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
            }
		};
	}

	/**
	 * Runs on a worker thread and blocks on the network call. wrap sets resp's what and data from
	 * the returned JSON. If the request throws, the trace is printed and resp keeps its default
	 * fields, so the handler takes its non-success path.
	 */
	private void pullData(Message resp) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "" + start);
			String jsonBox = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/app/myfavorites");
			MsgWrapper.wrap(jsonBox, resp);  
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * Dispatches on the clicked view's id. This activity attaches it to the back, explore,
	 * refresh, prev and next buttons. The remaining ids are handled only for views that are given
	 * this listener.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {  
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.exploreBtn == view.getId()) {
				Intent tabViewIntent = new Intent(context, TabMainActivity.class);
				MyProductFavsActivity.this.startActivity(tabViewIntent);
			} else if (R.id.prevBtn == view.getId()) {
				// For example, with pageSize 20 and start 20, start becomes 0 and prev hides.
				// Because 0+20 is at most resultCount, next is shown again.
				MyProductFavsActivity.this.start = Math.max(MyProductFavsActivity.this.start - pageSize, 0);
				if (MyProductFavsActivity.this.start == 0) {
					MyProductFavsActivity.this.prevBtnView.setVisibility(View.GONE);
				}
				if (MyProductFavsActivity.this.start + pageSize <= MyProductFavsActivity.this.resultCount) {
					MyProductFavsActivity.this.nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.nextBtn == view.getId()) {
				// Clamped to resultCount. For example, with resultCount 45, pageSize 20 and start
				// 40, start becomes min(60,45)=45 and next hides. pageRequest's start <=
				// resultCount check then still passes.
				MyProductFavsActivity.this.start = Math.min(MyProductFavsActivity.this.start + pageSize, MyProductFavsActivity.this.resultCount);
				if (MyProductFavsActivity.this.start >= MyProductFavsActivity.this.resultCount) {
					MyProductFavsActivity.this.nextBtnView.setVisibility(View.GONE);
				}
				if (MyProductFavsActivity.this.start >= pageSize) {
					MyProductFavsActivity.this.prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();  
			} else if (R.id.delBtn == view.getId()) {
				// The delete button's tag holds the product id; the request is sent only after the
				// dialog is confirmed.
				String proId = (String) view.getTag();
				popupComfirmDialog(proId);
			} else if (R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				try {
					// A tag that is not a JSONObject, or a failure inside goToProduct, is caught
					// and ignored.
					JSONObject item = (JSONObject) view.getTag();
					goToProduct(item);
				} catch (Exception e) {}
			} else if (R.id.posterPhoto == view.getId() || R.id.adderPhoto == view.getId() || R.id.posterName == view.getId() ||
					R.id.adderPhoto0 == view.getId() || R.id.posterName0 == view.getId() || 
					R.id.adderPhoto1 == view.getId() || R.id.posterName1 == view.getId()) {
				// The tag's string form is passed as the user id to the user home screen.
				String userId = view.getTag().toString();
				
				Bundle b = new Bundle();
				b.putString("user_id", userId);
				Intent myIntent = new Intent(MyProductFavsActivity.this, UserHomeActivity.class);
				myIntent.putExtras(b);
				startActivity(myIntent);
			} else if (R.id.favsIcon == view.getId() || R.id.favsIcon0 == view.getId() || R.id.favsIcon1 == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag holds the product id prefixed with its current "on"/"off" state
					String favState = view.getTag().toString();
					// For example, "on123" gives the id "123", and the icon's tag becomes
					// "off123".
					String proId = favState.replace("on", "").replace("off", "");
					if (favState.startsWith("on")) {
						ImageView icon = (ImageView) view;
						icon.setImageResource(R.drawable.ilike_off);
						icon.setTag("off" + proId);
					} else {  
						ImageView icon = (ImageView) view;
						icon.setImageResource(R.drawable.ilike_on);
						icon.setTag("on" + proId);
					}  
					// The icon and tag flip before the request, so the change shows at once;
					// favPro then sends the id.
					MyProductFavsActivity.this.favPro(proId);
				} else {
					// When logged out, the login popup opens and the icon is left as it was.
					MyProductFavsActivity.this.popupLoginWindow(null);
				}  
			} else if (R.id.refreshBtn == view.getId()) {
				// Launches a fresh instance of this activity, which reruns onCreate and the first
				// load; this instance is not finished here.
				Intent intent = new Intent(MyProductFavsActivity.this, MyProductFavsActivity.class);
				MyProductFavsActivity.this.startActivity(intent);
			}
		}  
	};

	/**
	 * The Looper is prepared and then quit, so its loop returns and this worker thread ends after sending.
	 * respHandler was created on the UI thread in onCreate, so its handleMessage runs there.
	 */
	class PullThread extends Thread {
		public void run() {   
			Looper.prepare();
			Looper.myLooper().quit();
			Message resp = new Message();
			pullData(resp);  
			respHandler.sendMessage(resp);     
			Looper.loop();  
		}
	}

	/**
	 * Runs after each successful response and picks the pager layout from resultCount, pageSize
	 * and start.
	 */
	private void parseResultsPager(Bundle data) {
		if (MyProductFavsActivity.windowWidth == 0) {
			MyProductFavsActivity.windowWidth = Utils.getWindowWidth(this);
		}
		
		// Case of exactly two pages. With pageSize 20 and resultCount 27, start 0 shows only next,
		// labelled with the remaining 7 and full width; start 20 shows only prev, labelled with
		// pageSize.
		if (pageSize < resultCount && resultCount < pageSize * 2) {
			this.resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			if (this.start == 0) {
				this.prevBtnView.setVisibility(View.GONE);
				this.nextBtnView.setText("下" + (this.resultCount - pageSize) + "条");
				this.nextBtnView.setVisibility(View.VISIBLE);
				this.nextBtnView.setWidth(MyProductFavsActivity.windowWidth);
			} else {
				this.prevBtnView.setVisibility(View.VISIBLE);
				this.prevBtnView.setWidth(MyProductFavsActivity.windowWidth);
				this.prevBtnView.setText("上" + pageSize + "条");
				this.nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= pageSize * 2) {
			this.resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			boolean prevBtnShowed = false;
			boolean nextBtnShowed = false;
			
			if (this.start == 0) {
				this.prevBtnView.setVisibility(View.GONE);
			} else {
				this.prevBtnView.setVisibility(View.VISIBLE);
				this.prevBtnView.setText("上" + pageSize + "条");
				prevBtnShowed = true;
			}
			// The next button hides once the current page reaches the end of the results.
			if (this.start + pageSize >= this.resultCount) {
				this.nextBtnView.setVisibility(View.GONE);
			} else {
				this.nextBtnView.setVisibility(View.VISIBLE);
				this.nextBtnView.setText("下" + pageSize + "条");
				nextBtnShowed = true;
			}
			if (prevBtnShowed && nextBtnShowed) {
				this.prevBtnView.setWidth(MyProductFavsActivity.windowWidth/2);
				this.nextBtnView.setWidth(MyProductFavsActivity.windowWidth/2);
			} else if (prevBtnShowed) {
				this.prevBtnView.setWidth(MyProductFavsActivity.windowWidth);
			} else if (nextBtnShowed) {
				this.nextBtnView.setWidth(MyProductFavsActivity.windowWidth);
			}
		} else {
			// Reached when resultCount is at most pageSize, for example 20 of 20, so a single page
			// needs no pager.
			this.resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses one page of JSON and installs a new adapter each call. The adapter receives
	 * commonActivityListener from the base class, not activityListener, for clicks inside rows.
	 */
	private void listResults(String resultsListJson) {
		this.pageBodyView.setVisibility(View.VISIBLE);
		
		try {
			JSONArray resultsDataArray = new JSONArray(resultsListJson);
			// An empty array still installs an empty adapter. It also shows the noData text with
			// the warning icon in place of the refresh icon.
			if (resultsDataArray.length() == 0) {
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				loadFailedBoxView.setVisibility(View.VISIBLE);
				refreshBtnView.setImageResource(R.drawable.icon_warn);
			} else {
				loadFailedBoxView.setVisibility(View.GONE);
				refreshBtnView.setImageResource(R.drawable.refresh1);
			}
			
			dataAdapter = new ProductListRowAdapter(context, R.layout.product_item_row, resultsDataArray, commonActivityListener);
			dataResultListView.setAdapter(dataAdapter);
			dataAdapter.notifyDataSetChanged();

			// Set again on each call, replacing the previous listener.
			dataResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> ad, View view, int position, long id) {
					if (R.id.proItem == view.getId()) {
						JSONObject item;
						// A row's tag may be a ProductItemListHolder or the item JSONObject
						// itself; both cases resolve to the item passed to goToProduct.
						if (view.getTag() instanceof ProductItemListHolder) {
							ProductItemListHolder holder = (ProductItemListHolder) view.getTag();
							item = holder.item;
						} else {
							item = (JSONObject) view.getTag();
						}
						
						goToProduct(item);
					} else if (R.id.adItem == view.getId()) {
						// An ad row's tag holds a URL string, which is opened with ACTION_VIEW in
						// whichever app handles it.
						Uri uri = Uri.parse((String) view.getTag());
						Intent it = new Intent();
						it.setAction(Intent.ACTION_VIEW);
						it.setData(uri);
						context.startActivity(it);
					}
				}
			});
			this.dataResultListBoxView.setVisibility(View.VISIBLE);  
		} catch (Exception	e) {}  
	}

	/**
	 * Fetches the page at the current start. Clearing the adapter's views first removes the old
	 * rows while loading; dataAdapter must already exist from an earlier listResults.
	 */
	public void pageRequest() {
		if (MyProductFavsActivity.this.start <= MyProductFavsActivity.this.resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			
			dataAdapter.removeAllViews();
			
			// Uses the same Looper prepare/quit pattern as PullThread, but the reply goes to
			// pagerHandler.
			new Thread() {
				public void run() {
					Looper.prepare();
					Looper.myLooper().quit();
					Message resp = new Message();
					pullData(resp);
					pagerHandler.sendMessage(resp);
					Looper.loop();
				}
			}.start();
		}
	}
	
	/**
	 * The dialog is built on the first call and reused afterwards, so the view inflated on later
	 * calls is not shown. The listeners are rebound on each call so that confirming acts on the
	 * latest proId.
	 */
	private void popupComfirmDialog(final String proId) {
		View confirmDialogView = LayoutInflater.from(this.context).inflate(R.layout.confirm_del, null);
		if (this.delComfirmDialogView == null) {
			this.delComfirmDialogView = new CommonDialog(this.context, confirmDialogView);
		}
		TextView delCancelView = (TextView) this.delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View view) {
				delComfirmDialogView.cancel();
			}
		});
		TextView delConfirmView = (TextView) this.delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MyProductFavsActivity.this.delComfirmDialogView.cancel();
				delItem(proId);
			}
		});  
		this.delComfirmDialogView.show();
	}
	
	/**
	 * Sends item_id to the "/app/addfavorite" endpoint from a worker thread. delItemHandler then
	 * removes the row whose id matches the item_id in the reply.
	 */
	public void delItem(final String proId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", proId + "");
					String jsonBox = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/app/addfavorite");
					Message resp = new Message();
					MsgWrapper.wrap(jsonBox, resp);
					delItemHandler.sendMessage(resp);
				}
			}.start();
		} catch (Exception e) {e.printStackTrace();}
		// Runs right after the thread starts, without waiting for the server reply.
		this.delComfirmDialogView.cancel();
	}
}
