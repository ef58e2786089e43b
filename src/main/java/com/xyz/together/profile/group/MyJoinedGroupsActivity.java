/*
 * Shows the groups the user has joined, loaded page by page from the web service and listed
 * through a PrivateCircleAdapter. Each request runs on its own background thread, which wraps the
 * response in a Message and posts it to a Handler so the views are only changed from the handler.
 * The first page builds the adapter; scrolling to the footer row calls loadMore, which appends
 * further pages to the adapter's array. The fields loading, hasMore, itemCount and
 * visibleLastIndex are shared by the scroll callbacks and the handlers. Tapping an item's option
 * button opens a dialog to browse the group, set admins, or quit it after a confirmation; a
 * successful quit removes the row locally.
 */
package com.xyz.together.profile.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.PrivateCircleAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.group.GroupActivity;
import com.xyz.together.profile.MyJoinedPublicCirclesActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJoinedGroupsActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	CommonDialog delComfirmDialogView;
	
	/**
	 * Number of items known after the last load; loadMore only fetches when its start offset is
	 * not past this count.
	 */
	private int itemCount = 0;
	private PrivateCircleAdapter adapter;
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_30; while it is
	 * false, loadMore starts no request.
	 */
	private boolean hasMore = true;
	/**
	 * Guards against a second paged request while one is running; it is set in
	 * onScrollStateChanged and cleared by moreResultsHandler, or by loadMore when there is nothing
	 * to fetch.
	 */
	private boolean loading = false;
	/**
	 * Adapter position of the last row on screen, counting the footer; onScroll writes it and
	 * onScrollStateChanged compares it with the footer's position.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private Handler delItemHandler;
	
	private View loadMoreView;
	private ImageView bannerAd1View;
	
	private ImageView backBtnView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	/**
	 * Created on the first popup and reused after that; each popup re-tags its buttons with the
	 * chosen item.
	 */
	private TransparentDialog optDialogView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_groups);
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		bannerAd1View = (ImageView)findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		
		listViewView = getListView();
		// The footer is a spinning "load more" row; it is added here, before parseResults sets the
		// adapter, because older ListView versions accept footers only before an adapter is set.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		profileResultBoxView = (LinearLayout)findViewById(R.id.profileResultBox);
		publicCirclesBtnView = (Button)findViewById(R.id.publicCirclesBtn);
		publicCirclesBtnView.setOnClickListener(activityListener);
		
		// Any response other than LesConst.YES, or an error while handling it, shows the failure
		// box.
		resultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int msgWhat = msg.what;
					Bundle msgBundle = msg.getData();
					if (msgWhat == LesConst.YES) {
						parseResults(msgBundle);
					} else {
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// The footer is hidden and loading is cleared before the response is checked, so a failed
		// or empty page still lets a later scroll try again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int msgWhat = msg.what;
					Bundle msgBundle = msg.getData();
					if (msgWhat == LesConst.YES) {
						String resultListStr = msgBundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultListStr)) {
							listMoreItems(resultListStr);
							adapter.notifyDataSetChanged();
							// Moves the list back near where the user was. Example: rows 21 to 30
							// visible (visibleItemCount 10, visibleLastIndex 30) gives selection
							// 30 - 10 + 2 = 22.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(MyJoinedGroupsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(MyJoinedGroupsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success the removed item's id is read from the response data under "item_id" and that
		// row is dropped from the adapter.
		delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int msgWhat = msg.what;
					if (msgWhat == LesConst.YES) {
						Toast.makeText(MyJoinedGroupsActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						Bundle msgData = msg.getData();
						String itemId = msgData.getString("item_id");
						updateDataSet(itemId);
					} else {
						Toast.makeText(MyJoinedGroupsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(MyJoinedGroupsActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The first page is fetched off the main thread because the request blocks until the
		// server answers.
		new PullThread().start();
	}

	/**
	 * A missing or empty string, or an empty array, shows the empty-state box. Bad JSON shows the
	 * failure box. Otherwise a new adapter replaces any earlier one and itemCount becomes the page
	 * size.
	 */
	private void parseResults(Bundle msgBundle) {
		String resultListStr = msgBundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultListStr)) {
			try {
				JSONArray resultList = new JSONArray(resultListStr);
				int resultNum = resultList.length();
				if (resultNum == 0) {
					profileResultBoxView.setVisibility(View.VISIBLE);
					return;
				}
				initAdapter(resultList);
				itemCount = resultNum;
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailedBoxView.setVisibility(View.VISIBLE);
			}
		} else {
			profileResultBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initAdapter(JSONArray resultList) {
		adapter = new PrivateCircleAdapter(context, R.layout.private_circle_edit
				, resultList, activityListener);
	}
	
	class PullThread extends Thread {
		public void run() {
			loadResults(0);
		}
	}
	
	/**
	 * Runs on PullThread. "s" is the offset, "l" the page size and "item_type" selects groups. If
	 * the request throws, nothing is posted, so neither the list nor the failure box appears.
	 */
	private void loadResults(int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", start + "");
			params.put("l", LesConst.TOP_30 + "");
			params.put("item_type", AppConst.GROUP + "");
			
			RequestWS request = new RequestWS();
			String rspMsg = request.request(context, params
					, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mysubscribingcirclelist");
			Message rspMessage = new Message();
			MsgWrapper.wrap(rspMsg, rspMessage);
			resultsHandler.sendMessage(rspMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the caller's Message instead of posting it. The caller sends the message whether or
	 * not this succeeds, so moreResultsHandler always runs and resets the footer and loading.
	 */
	private void loadMoreItems(Message rspMessage, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", start + "");
			params.put("l", LesConst.TOP_30 + "");
			params.put("item_type", AppConst.GROUP + "");
			
			RequestWS request = new RequestWS();
			String rspMsg = request.request(context, params
					, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mysubscribingcirclelist");
			MsgWrapper.wrap(rspMsg, rspMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each new object is put into the array from adapter.getItemArr(); moreResultsHandler then
	 * calls notifyDataSetChanged to redraw. Example: 30 items plus a page of 12 gives itemCount
	 * 42, and since 12 < TOP_30, hasMore becomes false.
	 */
	private void listMoreItems(String resultListStr) {
		try {
			JSONArray moreResultArr = new JSONArray(resultListStr);
			JSONArray dataArr = adapter.getItemArr();
			
			int arrLen = moreResultArr.length();
			for (int i = 0; i < arrLen; i++) {
				JSONObject jObj = moreResultArr.getJSONObject(i);
				dataArr.put(jObj);
			}
			itemCount = dataArr.length();
			if (arrLen < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: firstVisibleItem 20 with 11 visible rows gives visibleLastIndex 30.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits right after the items, so its position equals adapter.getCount(). With
		// 30 items, lastIndex is 30.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		// A load starts only once scrolling has stopped with the footer as the last visible row.
		// lastIndex is also the offset of the next page, so the server returns items from position
		// 30 on.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}
	
	public void loadMore(final int start) {
		// start normally equals itemCount here, since both follow the adapter's length after each
		// load.
		if (start <= itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message moreRspMessage = new Message();
					loadMoreItems(moreRspMessage, start);
					moreResultsHandler.sendMessage(moreRspMessage);
				}
			}.start();
		} else {
			loading = false;
		}
	}
	
	public void hideOptsDialogView() {
		if (optDialogView != null) {
			optDialogView.dismiss();
		}
	}
	
	/**
	 * Called with the JSONObject tagged on the row's option button. The same object is tagged on
	 * viewBtn, setAdminBtn and deleteItem, so activityListener can read the item's "id" from
	 * whichever button is pressed.
	 */
	public void popupOptsDialogView(JSONObject jObj) {
		View LLayout = LayoutInflater.from(context).inflate(R.layout.circle_opts_box, null);
		if (optDialogView == null) {
			optDialogView = new TransparentDialog(context, LLayout);
		} else {
			// Dismissing first keeps a still-showing dialog from being shown twice before it is
			// re-tagged and shown again.
			optDialogView.dismiss();
		}
		Window window = optDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);
		
		TextView optTitle = (TextView)optDialogView.findViewById(R.id.popupTitle);
		optTitle.setText(getString(R.string.man_private_group));
		
		RelativeLayout editItemBtn = (RelativeLayout)optDialogView.findViewById(R.id.editItems);
		// The edit, base-info and logo actions in the shared layout are hidden, leaving browse,
		// set admin and quit.
		editItemBtn.setVisibility(View.GONE);
		RelativeLayout editCircleBtn = (RelativeLayout)optDialogView.findViewById(R.id.editBaseInfo);
		editCircleBtn.setVisibility(View.GONE);
		RelativeLayout addLogoBtn = (RelativeLayout)optDialogView.findViewById(R.id.addLogo);
		addLogoBtn.setVisibility(View.GONE);
		
		RelativeLayout viewBtn = (RelativeLayout) optDialogView.findViewById(R.id.viewBtn);
		viewBtn.setTag(jObj);
		viewBtn.setOnClickListener(activityListener);
		TextView viewBtnTx = (TextView) optDialogView.findViewById(R.id.viewBtnText);
		viewBtnTx.setText(context.getString(R.string.browse_group));
		
		RelativeLayout setAdminBtn = (RelativeLayout)optDialogView.findViewById(R.id.setAdminBtn);
		setAdminBtn.setTag(jObj);
		setAdminBtn.setOnClickListener(activityListener);
		
		// Only the group's admin or the one who added it may set admins
		try {
			// If either field is missing or not numeric, the catch below leaves setAdminBtn with
			// whatever visibility it had before.
			long ownerId = Utils.toLongValue(jObj.get("admin_id"));
			long adderId = Utils.toLongValue(jObj.get("adder_id"));
			if (AppConst.userState.getUserId() == ownerId 
					|| AppConst.userState.getUserId() == adderId){
				setAdminBtn.setVisibility(View.VISIBLE);
			} else {
				setAdminBtn.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}
		
		RelativeLayout deleteItemBtn = (RelativeLayout)optDialogView.findViewById(R.id.deleteItem);
		deleteItemBtn.setTag(jObj);
		deleteItemBtn.setOnClickListener(activityListener);
		TextView delTx = (TextView) optDialogView.findViewById(R.id.deleteItemText);
		delTx.setText(context.getString(R.string.quit_group));
		
		ImageView closePopup = (ImageView)optDialogView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				optDialogView.dismiss();
			}
		});
		
		optDialogView.show();
	}
	
	/**
	 * The dialog is built once, but its listeners are bound again on each call, so the confirm
	 * button acts on the itemId of the latest call.
	 */
	private void popupComfirmDialog(final String itemId) {
		View LLayout = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, LLayout);
		}
		TextView pageTitle = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText(context.getString(R.string.remove_group_confirm));
		
		TextView cancelBtn = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});
		TextView confirmBtn = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				delItem(itemId);
			}
		});
		delComfirmDialogView.show();
	}
	
	/**
	 * The quit request runs on its own thread and posts to delItemHandler, which removes the row
	 * only when the server reports success.
	 */
	public void delItem(final String itemId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", itemId);
					
					RequestWS request = new RequestWS();
					String rspMsg = request.request(context, params
							, LesConst.WEB_SERVICE_ROOT + "/profile/circle/quitcircle");
					Message rspMessage = new Message();
					MsgWrapper.wrap(rspMsg, rspMessage);
					delItemHandler.sendMessage(rspMessage);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		delComfirmDialogView.cancel();
	}
	
	/**
	 * Builds a new array with every entry except those whose "id", turned into a string, equals
	 * itemId; numeric ids therefore match their string form. If the adapter has no array yet, an
	 * empty one is set.
	 */
	public void updateDataSet(String itemId) {
		try {
			JSONArray newArr = new JSONArray();
			JSONArray dataArr = adapter.getItemArr();
			if (dataArr != null) {
				int len = dataArr.length();
				for (int i = 0; i < len; i++) {
					JSONObject jObj = dataArr.getJSONObject(i);
					String recordId = jObj.get("id") + "";
					if (itemId.equals(recordId)) {
						continue;
					}
					newArr.put(jObj);
				}
			}
			adapter.setItemArr(newArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches by view id. List rows and dialog buttons carry their item's JSONObject as the
	 * view tag, and the item's "id" is sent on as "circle_id".
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.itemLink == v.getId()) {
				JSONObject jObj = (JSONObject) v.getTag();
				try {
					String itemId = jObj.getString("id");
					Bundle extras = new Bundle();
					extras.putString("circle_id", itemId);
					
					Intent intent = new Intent(context, GroupActivity.class);
					intent.putExtras(extras);
					context.startActivity(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.itemOpt == v.getId()) {
				JSONObject jObj = (JSONObject) v.getTag();
				try {
					popupOptsDialogView(jObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.viewBtn == v.getId()) {
				hideOptsDialogView();
				JSONObject jObj = (JSONObject) v.getTag();
				try {
					String itemId = jObj.getString("id");
					
					Bundle extras = new Bundle();
					extras.putString("circle_id", itemId);
					
					Intent intent = new Intent(context, GroupActivity.class);
					intent.putExtras(extras);
					context.startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.setAdminBtn == v.getId()) {
				hideOptsDialogView();
				JSONObject jObj = (JSONObject) v.getTag();
				try {
					String itemId = jObj.getString("id");
					
					Bundle extras = new Bundle();
					extras.putString("circle_id", itemId);
					
					Intent intent = new Intent(context, SetGroupAdminActivity.class);
					intent.putExtras(extras);
					context.startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.deleteItem == v.getId()) {
				hideOptsDialogView();
				JSONObject jObj = (JSONObject) v.getTag();
				try {
					String itemId = jObj.getString("id");
					
					popupComfirmDialog(itemId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.publicCirclesBtn == v.getId()) {
				Intent intent = new Intent(MyJoinedGroupsActivity.this, MyJoinedPublicCirclesActivity.class);
				MyJoinedGroupsActivity.this.startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};
	
	/**
	 * Assigned in onCreate before any listener can fire.
	 */
	private Button publicCirclesBtnView;
	private LinearLayout profileResultBoxView;
	
}
