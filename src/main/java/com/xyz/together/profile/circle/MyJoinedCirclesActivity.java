/*
 * Shows the signed-in user's joined circles as a paged list, fetched from the web service on
 * background threads and drawn on the UI thread. PullThread loads the first page into
 * resultsHandler, which builds the adapter. Scrolling to the footer calls loadMore, whose reply
 * goes to moreResultsHandler and is appended to the adapter's array. Tapping an item's option
 * control opens a reused options dialog. Quitting a circle goes through a confirm dialog and
 * delItem, and delItemHandler removes the row locally. The fields itemCount, hasMore, loading and
 * visibleLastIndex are shared between the scroll callbacks and the handlers to decide when another
 * page may be requested.
 */
package com.xyz.together.profile.circle;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.PrivateCircleBrowseAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.circle.CircleActivity;
import com.xyz.together.profile.MyJoinedPublicCirclesActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My subscribed circles
 */
public class MyJoinedCirclesActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	private ImageView refreshBtnView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout profileResultBoxView;
	private Button publicCirclesBtnView;
	private View loadMoreView;
	/**
	 * Number of rows visible at the last onScroll, kept so moreResultsHandler can restore the
	 * scroll position after appending.
	 */
	private int visibleItemCount;

	private PrivateCircleBrowseAdapter adapter;
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	private Handler delItemHandler;

	/**
	 * Total item count reported by the first page's RESULT_COUNT; loadMore only requests a page
	 * whose start offset is below it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared by listMoreItems once a page returns fewer than LesConst.TOP_30 items, which stops
	 * further page requests.
	 */
	private boolean hasMore = true;
	/**
	 * Guards against starting a second page request while one is in flight; moreResultsHandler
	 * clears it when the reply arrives.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, footer included; compared against the footer's
	 * position to detect that the user reached the end.
	 */
	private int visibleLastIndex = 0;

	/**
	 * create function
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_circles);

		RelativeLayout bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		bannerBoxView.setVisibility(View.GONE);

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

		// init list view
		listViewView = getListView();

		LayoutInflater layoutInflater = getLayoutInflater();
		// The footer is appended after all adapter rows, so its list position equals
		// adapter.getCount(); onScrollStateChanged relies on that.
		loadMoreView = layoutInflater.inflate(R.layout.load_more, null);
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImgView = loadMoreView.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(operatingAnim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);

		LinearLayout subscribesBtnView = (LinearLayout) findViewById(R.id.subscribesBtn);
		subscribesBtnView.setOnClickListener(activityListener);

		publicCirclesBtnView = (Button) findViewById(R.id.publicCirclesBtn);
		publicCirclesBtnView.setOnClickListener(activityListener);

		// results handler
		resultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int wsReturnCode = msg.what;
					Bundle resultBundle = msg.getData();
					if (wsReturnCode == (LesConst.YES)) {
						parseResults(resultBundle);
					}
				} catch (Exception e) {
				}
			}
		};

		// more results handler
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int wsReturnCode = msg.what;
					Bundle resultBundle = msg.getData();
					if (wsReturnCode == LesConst.YES) {
						String resultArrStr = resultBundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultArrStr)) {
							listMoreItems(resultArrStr);
							adapter.notifyDataSetChanged();
							// Scrolls to one row past the old first visible row. Since
							// visibleLastIndex = first + visibleItemCount - 1, with
							// visibleLastIndex 30 and visibleItemCount 8 the old first row was 23
							// and the selection becomes 24.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(MyJoinedCirclesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(MyJoinedCirclesActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		};

		// item delete handler
		delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {

						Toast.makeText(MyJoinedCirclesActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

						Bundle resultBundle = msg.getData();
						String itemId = resultBundle.getString("item_id");
						updateDataSet(itemId);
					} else {
						Toast.makeText(MyJoinedCirclesActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyJoinedCirclesActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// get data ...
		new PullThread().start();
	}

	/**
	 * parse results
	 * 
	 * @param resultBundle
	 */
	private void parseResults(Bundle resultBundle) {
		// An absent or empty list string, or an empty JSON array, shows the profileResultBox view
		// instead of a list. The value 0 passed to setVisibility is View.VISIBLE.
		String resultListStr = resultBundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultListStr)) {
			JSONArray resultArr = null;
			try {
				resultArr = new JSONArray(resultListStr);
				if (resultArr.length() == 0) {
					profileResultBoxView.setVisibility(0);
				} else {
					initAdapter(resultArr);
					// itemCount comes from the server's total count, not from this page's length,
					// so paging can continue past the first page.
					itemCount = Utils.toIntValue(resultBundle.getString(AppConst.RESULT_COUNT));
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			profileResultBoxView.setVisibility(0);
			return;
		}
	}

	/**
	 * init adapter
	 * 
	 * @param array
	 */
	@SuppressWarnings("unchecked")
	private void initAdapter(JSONArray array) {
		adapter = new PrivateCircleBrowseAdapter(context, R.layout.private_circle_browse, array, activityListener);
	}

	/**
	 * load results
	 */
	@SuppressWarnings("unchecked")
	private void loadResults(int start) {
		try {
			// Request parameters are the start offset "s" and the page size "l". This sends its
			// own message to resultsHandler, unlike loadMoreItems, which leaves sending to its
			// caller.
			Map param = new HashMap();
			param.put("s", "" + start);
			param.put("l", "" + LesConst.TOP_30);

			RequestWS rws = new RequestWS();
			String wsReturn = rws.request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mysubscribingcirclelist");
			Message msg = new Message();
			MsgWrapper.wrap(wsReturn, msg);
			resultsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * load more item
	 * 
	 * @param msg
	 * @param count
	 */
	@SuppressWarnings("unchecked")
	private void loadMoreItems(Message msg, int count) {
		// Fills the caller's Message from the same endpoint with offset count. On an exception the
		// message is left unfilled and is still sent by loadMore's thread, so moreResultsHandler
		// then sees whatever default code it carries.
		try {
			Map param = new HashMap();
			param.put("s", "" + count);
			param.put("l", "" + LesConst.TOP_30);

			RequestWS rws = new RequestWS();
			String wsReturn = rws.request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mysubscribingcirclelist");
			MsgWrapper.wrap(wsReturn, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * list more items
	 * 
	 * @param resultArrStr
	 */
	private void listMoreItems(String resultArrStr) {
		try {
			// Each new object is put into the array returned by adapter.getItemArr(); the
			// handler's notifyDataSetChanged then refreshes the rows.
			JSONArray resultArr = new JSONArray(resultArrStr);
			JSONArray itemArr = adapter.getItemArr();
			int i = 0;
			for (i = 0; i < resultArr.length(); i++) {
				itemArr.put(resultArr.getJSONObject(i));
			}
			// A short page means the server has no more, e.g. 12 items against a page size of
			// TOP_30 ends paging.
			if (resultArr.length() < LesConst.TOP_30) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * scroll listener
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Index of the last visible row: with firstVisibleItem 23 and 8 visible rows it is 30.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * scroll listener
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex works out to adapter.getCount(), which is the footer's position, so the
		// condition below holds only when the footer row is the last one visible and scrolling has
		// stopped.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * load more
	 */
	public void loadMore(final int start) {
		// Requests another page only if the offset is below the server's total and the last page
		// was full; otherwise the request is skipped and loading is reset.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message handlerMsg = new Message();
					loadMoreItems(handlerMsg, start);
					moreResultsHandler.sendMessage(handlerMsg);
				};
			}.start();
		} else {
			loading = false;
		}
	}

	/***********************************************
	 * dialog
	 **********************************************/
	private TransparentDialog optDialogView;
	/**
	 * Confirm dialog for quitting a circle, created on first use and reused afterwards.
	 */
	CommonDialog delComfirmDialogView;

	/**
	 * hide dialog
	 */
	public void hideOptsDialogView() {
		if (optDialogView != null) {
			optDialogView.dismiss();
		}
	}

	/**
	 * pop up dialog
	 * 
	 * @param itemObj
	 */
	public void popupOptsDialogView(JSONObject itemObj) {
		// The layout is inflated on every call but only used the first time, when the dialog is
		// created; later calls reuse that dialog and dismiss it before refilling.
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.circle_opts_box, null);

		if (optDialogView == null) {
			optDialogView = new TransparentDialog(context, layout);
		} else {
			optDialogView.dismiss();
		}
		// Every control is re-tagged with the current itemObj on each call, so the shared
		// activityListener reads the circle that was tapped.
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation); // set
																				// animation

		TextView popupTitleView = (TextView) optDialogView.findViewById(R.id.popupTitle);
		popupTitleView.setText(getString(R.string.man_private_circle));

		RelativeLayout editItemsView = (RelativeLayout) optDialogView.findViewById(R.id.editItems);
		editItemsView.setVisibility(View.GONE);

		RelativeLayout editBaseInfoView = (RelativeLayout) optDialogView.findViewById(R.id.editBaseInfo);
		editBaseInfoView.setVisibility(View.GONE);

		RelativeLayout addLogoBtnView = (RelativeLayout) optDialogView.findViewById(R.id.addLogo);
		addLogoBtnView.setVisibility(View.GONE);

		// View circle detail
		RelativeLayout viewBtnView = (RelativeLayout) optDialogView.findViewById(R.id.viewBtn);
		viewBtnView.setTag(itemObj);
		viewBtnView.setOnClickListener(activityListener);

		TextView viewBtnTextView = (TextView) optDialogView.findViewById(R.id.viewBtnText);
		viewBtnTextView.setText(context.getString(R.string.browse_circle));

		RelativeLayout setAdminBtnView = (RelativeLayout) optDialogView.findViewById(R.id.setAdminBtn);
		setAdminBtnView.setTag(itemObj);
		setAdminBtnView.setOnClickListener(activityListener);

		try {
			// The admin button shows only when the signed-in user id equals the circle's admin_id
			// or adder_id. If either value cannot be read, the exception is ignored and the button
			// keeps its visibility from the previous popup.
			long adminId = Utils.toLongValue(itemObj.get("admin_id"));
			long adderId = Utils.toLongValue(itemObj.get("adder_id"));

			if (AppConst.userState.getUserId() == adminId || AppConst.userState.getUserId() == adderId) {
				setAdminBtnView.setVisibility(View.VISIBLE);
			} else {
				setAdminBtnView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		RelativeLayout deleteItemView = (RelativeLayout) optDialogView.findViewById(R.id.deleteItem);
		deleteItemView.setTag(itemObj);
		deleteItemView.setOnClickListener(activityListener);

		TextView deleteItemTextView = (TextView) optDialogView.findViewById(R.id.deleteItemText);
		deleteItemTextView.setText(context.getString(R.string.quit_circle));

		ImageView closeIconView = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closeIconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.dismiss();
			}
		});
		optDialogView.show();
	}

	/**
	 * activity listener
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		// Dispatches on the clicked view's id. Item and dialog controls carry their circle's
		// JSONObject as the view tag, and the handlers read its "id" field.
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.subscribesBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab1");
				Intent intent = new Intent(context, TabCircleSubscribesActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.itemLink == v.getId()) {
				// A list row's link opens the circle directly; the viewBtn branch below does the
				// same after closing the options dialog.
				JSONObject itemObj = (JSONObject) v.getTag();
				try {
					String circleId = itemObj.getString("id");

					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);

					Intent intent = new Intent(context, CircleActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.itemOpt == v.getId()) {
				JSONObject itemObj = (JSONObject) v.getTag();
				try {
					popupOptsDialogView(itemObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.viewBtn == v.getId()) {
				hideOptsDialogView();
				JSONObject itemObj = (JSONObject) v.getTag();
				try {
					String circleId = itemObj.getString("id");

					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);

					Intent intent = new Intent(context, CircleActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.setAdminBtn == v.getId()) {
				hideOptsDialogView();
				JSONObject itemObj = (JSONObject) v.getTag();
				try {
					String circleId = itemObj.getString("id");

					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);

					Intent intent = new Intent(context, SetCircleAdminActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.deleteItem == v.getId()) {
				// Quitting is not sent immediately; the options dialog closes and a confirm dialog
				// asks first.
				hideOptsDialogView();
				JSONObject itemObj = (JSONObject) v.getTag();
				try {
					String itemId = itemObj.getString("id");
					popupComfirmDialog(itemId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.publicCirclesBtn == v.getId()) {
				Intent intent = new Intent(MyJoinedCirclesActivity.this, MyJoinedPublicCirclesActivity.class);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// load data again
				reloadPage();
			}
		}
	};

	
	/**
	 * popup comfirm dialog
	 * 
	 * @param itemId
	 */
	private void popupComfirmDialog(final String itemId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.confirm_del, null);

		// The dialog is built once, but both click listeners are set again on each call so that
		// confirm acts on the itemId passed this time.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, layout);
		}

		TextView pageTitleView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(context.getString(R.string.remove_circle_confirm));

		TextView delCancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});

		TextView delConfirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is cancelled before delItem starts its request.
				delComfirmDialogView.cancel();
				delItem(itemId);
			}
		});

		delComfirmDialogView.show();
	}

	/**
	 * delete item
	 * 
	 * @param itemId
	 */
	public void delItem(final String itemId) {
		try {
			// The quit request runs on a worker thread and only posts its reply to delItemHandler,
			// which does the UI update.
			new Thread() {
				public void run() {
					Map param = new HashMap();
					param.put("item_id", itemId);

					RequestWS rws = new RequestWS();
					String wsReturn = rws.request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/circle/quitcircle");
					Message msg = new Message();
					MsgWrapper.wrap(wsReturn, msg);
					delItemHandler.sendMessage(msg);
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Cancels the confirm dialog again; this is harmless if it is already closed by the
		// confirm click.
		delComfirmDialogView.cancel();
	}
	
	
	
	/**
	 * update data set
	 * 
	 * @param itemId
	 */
	public void updateDataSet(String itemId) {
		try {
			// Rebuilds the array without the removed circle instead of deleting in place. Ids are
			// compared as strings, so a numeric id 42 matches the itemId "42". Every entry with
			// that id is dropped, and a null array leaves an empty list.
			JSONArray newItemArr = new JSONArray();

			JSONArray itemArr = adapter.getItemArr();
			if (itemArr != null) {
				for (int i = 0; i < itemArr.length(); i++) {
					JSONObject itemObj = itemArr.getJSONObject(i);
					if (!itemId.equals("" + itemObj.get("id"))) {
						newItemArr.put(itemObj);
					}
				}
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/****************************************************************************
	 * thread
	 ************************************************************************************/

	/**
	 * get data from web service by thread
	 */
	class PullThread extends Thread {
		/**
		 * Always fetches the first page, offset 0; later pages go through loadMore.
		 */
		public void run() {
			loadResults(0);
		}
	}

}
