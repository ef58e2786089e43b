/*
 * Shows the signed-in user's items in a paged list with a loading footer. PullThread fetches the
 * first page from start 0, and respHandler and parseResult turn it into a new adapter. When the
 * footer becomes the last visible row, loadMore is called, and moreResultsHandler appends the page
 * it returns. itemCount, hasMore and loading are shared by the scroll callbacks, loadMore and the
 * handlers to limit when a page is requested. Each item's option dialog leads either to editing it
 * in EditItemActivity or, after a confirm dialog, to removing it on the server and then dropping
 * it from the adapter.
 */
package com.xyz.together.profile.tag;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProfileValueStuffAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tag.AddTagListActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyItemsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {
	private final Context context = this;

	private RelativeLayout backBtnBoxView = null;

	private LinearLayout loadFailedBoxView = null;

	private TextView loadFailedTextView = null;

	private ImageView refreshBtnView = null;

	private TextView postBtnView = null;

	private LinearLayout resultListBoxView = null;

	private ListView listViewView = null;

	/**
	 * Created lazily on the first delete prompt and reused after that.
	 */
	private CommonDialog delComfirmDialogView = null;

	private Handler respHandler = null;
	private Handler moreResultsHandler = null;
	private Handler removeHandler = null;

	public Dialog loadingDialog;

	/**
	 * Footer row with an animated spinner; it is shown while a page request runs and hidden when
	 * the reply arrives.
	 */
	private View loadMoreView;
	/**
	 * Number of items loaded so far, set by parseResult and listMoreItems; loadMore requests a
	 * page only from a start within that count.
	 */
	private int itemCount = 0;
	/**
	 * Set after a page request starts and cleared by moreResultsHandler when a reply arrives.
	 * hasMore turns false once a page comes back shorter than pageSize.
	 */
	private boolean loading = false;
	private boolean hasMore = true;

	/**
	 * Stays null until parseResult receives a first page; readMoreResults, updateRemoveData and
	 * onScrollStateChanged all use it.
	 */
	ProfileValueStuffAdapter adapter = null;

	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_value_stuff);

		this.backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		this.backBtnBoxView.setOnClickListener(activityListener);

		this.loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		this.loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);

		this.refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		this.refreshBtnView.setOnClickListener(activityListener);

		this.postBtnView = (TextView) this.findViewById(R.id.postBtn);
		this.postBtnView.setOnClickListener(activityListener);

		this.resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);

		this.listViewView = this.getListView();
		
		this.loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadAnim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		this.loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadAnim);

		// The footer follows all adapter rows, so its list position equals adapter.getCount().
		// onScrollStateChanged relies on that.
		this.listViewView.addFooterView(loadMoreView);
		this.listViewView.setOnScrollListener(this);

		// Handles the first-page reply. A generic failure shows the failure box with a text
		// instead of a toast.
		this.respHandler = new MessageHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						parseResult(data);
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String e404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(e404)) {
							Toast.makeText(context, e404, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String e500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500)) {
							Toast.makeText(context, e500, Toast.LENGTH_SHORT)
									.show();
							return;
						}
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

		// Hides the footer and clears loading before looking at the result, so a failed page still
		// allows another request.
		this.moreResultsHandler = new MessageHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					// 更新界面
					int resp = msg.what;
					Bundle data = msg.getData();
					if (resp == LesConst.YES) {
						readMoreResults(data);
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String e500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500)) {
							Toast.makeText(context, e500, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// When not logged in, no page is fetched and the adapter stays null.
		if (AppConst.userState.isLoggedIn()) {
			PullThread pullThread = new PullThread();
			pullThread.start();
		}
		
		// Handles the remove reply. On success it removes the row named by the reply's "item_id",
		// not by the id the user picked.
		this.removeHandler = new MessageHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				try {
					int resp = msg.what;
					Bundle data = msg.getData();
					if (resp == LesConst.YES) {
						Toast.makeText(
								context,
								getResources().getString(R.string.REMOVED),
								Toast.LENGTH_SHORT).show();
						
						String itemId = data.getString("item_id");
						updateRemoveData(itemId);
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							// Unlike the other handlers, this one opens LoginActivity directly and
							// passes the not-logged-in text as the "tip" extra.
							Bundle params = new Bundle();
							String not_login_tip = getString(R.string.not_login_tip);
							params.putString("tip", not_login_tip);
							Intent loginWindow = new Intent(context, LoginActivity.class);
							loginWindow.putExtras(params);
							startActivity(loginWindow);
							return;
						}
						String e404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(e404)) {
							Toast.makeText(context, e404, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String e500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500)) {
							Toast.makeText(context, e500, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Item-level buttons expect the item's JSONObject in their view tag. A null or non-JSON tag
	 * throws inside the try and only shows the data_unloaded toast.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtnBox == view.getId()) {
				back();
			} else if (R.id.postBtn == view.getId()) {
				Intent intent = new Intent(context, AddTagListActivity.class);
				startActivity(intent);
			} else if (R.id.editProofBtn == view.getId()) {
				try {
					JSONObject item = (JSONObject) view.getTag();
					String itemId = item.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("value_stuff_id", itemId);
					Intent intent = new Intent(context, MyTagsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(
							context,
							getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.itemOpt == view.getId()) {
				try {
					JSONObject item = (JSONObject) view.getTag();
					showOptDialog(item);
				} catch (Exception e) {
					Toast.makeText(
							context,
							getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.editSummaryBox == view.getId()) {
				try {
					// The option dialog is closed before leaving the screen, so it is not showing
					// when the user comes back.
					hideOptDialog();
					JSONObject item = (JSONObject) view.getTag();
					String itemId = item.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					Intent intent = new Intent(context, EditItemActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(
							context,
							getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.removeItemBox == view.getId()) {
				try {
					hideOptDialog();
					JSONObject item = (JSONObject) view.getTag();
					String itemId = item.getString("id");
					popupComfirmDialog(itemId);
				} catch (Exception e) {
					Toast.makeText(
							context,
							getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.refreshBtn == view.getId()) {
				// Starts a fresh copy of this screen without finishing the current one.
				Intent intent = new Intent(context, MyItemsActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * s is the start offset sent to the server, 0 for the first page and the current row count for
	 * later pages.
	 */
	private void pullData(Message msg, int s) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", s + "");
			String wsUrl = LesConst.WEB_SERVICE_ROOT + "/profile/myvaluestuff";
			String res = new RequestWS().request(context, params, wsUrl);
			MsgWrapper.wrap(res, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseResult(Bundle data) {
		String results = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(results)) {
			try {
				JSONArray itemArr = new JSONArray(results);
				// An empty array shows DATA_EMPTY and swaps the refresh button for a non-clickable
				// warning icon; a non-empty array hides the failure box and re-enables refresh.
				if (itemArr.length() > 0) {
					loadFailedBoxView.setVisibility(View.GONE);
					refreshBtnView.setImageResource(R.drawable.refresh1);
					refreshBtnView.setClickable(true);
				} else {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_EMPTY));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setImageResource(R.drawable.icon_warn);
					refreshBtnView.setClickable(false);
				}
				adapter = new ProfileValueStuffAdapter(context,
						R.layout.value_stuff_item_man, itemArr, activityListener);
				// Replacing the adapter resets itemCount to this page's size, so paging starts
				// over after each first-page load.
				itemCount = itemArr.length();
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
				listViewView.scrollTo(0, 0);
			} catch (Exception e) {
				// Invalid json string
			}
		}
	}

	private void readMoreResults(Bundle data) {
		String moreResults = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(moreResults)) {
			listMoreItems(moreResults);
			this.adapter.notifyDataSetChanged();
			// visibleLastIndex is first + count - 1, so this selects first + 1. For example, with
			// rows 12 to 20 visible (count 9), it selects 13, keeping the view near where the user
			// was.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
		}
	}

	/**
	 * Appends the page and counts it. A reply of 7 items when pageSize is larger adds 7 to
	 * itemCount and stops further paging. Unparsable JSON leaves both counts unchanged.
	 */
	private void listMoreItems(String itemsStr) {
		try {
			JSONArray itemsArr = new JSONArray(itemsStr);
			this.adapter.appendViews(itemsArr);
			this.adapter.notifyDataSetChanged();
			
			int s = itemsArr.length();
			this.itemCount += s;
			if (s < pageSize) {
				this.hasMore = false; // last page reached
			}
		} catch (Exception e) {
		}
	}
	
	/*
	 * Item opt dialog
	 */
	TransparentDialog optDialogView = null;

	/**
	 * Safe to call before the dialog exists; it does nothing until showOptDialog has created it.
	 */
	private void hideOptDialog() {
		if (this.optDialogView != null) {
			this.optDialogView.cancel();
		}
	}

	/**
	 * The dialog is built once and reused. Listeners and tags are set again on every show, so edit
	 * and remove act on the item most recently chosen.
	 */
	private void showOptDialog(JSONObject item) {
		hideItemActions();
		
		if (this.optDialogView == null) {
			// my view
			View dialogView = LayoutInflater.from(context).inflate(
					R.layout.edit_value_stuff_opts_box, null);
			// my dialog init with view
			this.optDialogView = new TransparentDialog(context, dialogView);
		}
		this.optDialogView.getWindow().setWindowAnimations(R.style.share_animation); // 设置窗口弹出动画
		// close
		TextView closeDialogView = (TextView) this.optDialogView
				.findViewById(R.id.closeDialog);
		closeDialogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.cancel();
			}
		});

		// edit summary box
		LinearLayout editSummaryBox = (LinearLayout) this.optDialogView
				.findViewById(R.id.editSummaryBox);
		editSummaryBox.setTag(item);
		editSummaryBox.setOnClickListener(activityListener);
		
		// remove item box
		LinearLayout removeItemBox = (LinearLayout) this.optDialogView
				.findViewById(R.id.removeItemBox);
		removeItemBox.setTag(item);
		removeItemBox.setOnClickListener(activityListener);
		
		this.optDialogView.show();
	}
	
	/**
	 * Runs the request on a new thread. If it throws, the exception is only printed and no message
	 * reaches removeHandler.
	 */
	private void removeItem(final String itemId) {
		Thread conn = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", itemId + "");
					String res = new RequestWS().request(context, params,
							LesConst.WEB_SERVICE_ROOT + "/profile/removevaluestuff");
					Message msg = new Message();
					MsgWrapper.wrap(res, msg);
					removeHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		conn.start();
	}
	
	/**
	 * Rebuilds the adapter's array, keeping every item whose id differs. Every entry with that id
	 * is dropped, and a null id removes nothing.
	 */
	private void updateRemoveData(String itemId) {
		try {
			JSONArray newItemArr = new JSONArray();
			JSONArray itemArr = this.adapter.getItemArr();
			JSONObject item = null;
			for (int i = 0; i < itemArr.length(); i++) {
				item = itemArr.getJSONObject(i);
				if (!item.getString("id").equals(itemId)) {
					newItemArr.put(item);
				}
			}
			this.adapter.setItemArr(newItemArr);
			this.adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除提示
	 */
	private void popupComfirmDialog(final String itemId) {
		// my view
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.confirm_del, null);
		if (this.delComfirmDialogView == null) {
			// my dialog init with view
			this.delComfirmDialogView = new CommonDialog(context, dialogView);
		}
		
        TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        delCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	delComfirmDialogView.cancel();
            }
        });

        TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        // Set again on every prompt, so confirm removes the id passed to this call and not an
        // earlier one.
        delConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	delComfirmDialogView.cancel();
            	removeItem(itemId);
            }
        });
        delComfirmDialogView.show();
	}
	
	/**
	 * Records the last visible position, which counts the footer, for onScrollStateChanged and
	 * readMoreResults.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		this.visibleLastIndex = firstVisibleItem + visibleItemCount - 1; // 列表条目位置index
	}

	/**
	 * Asks for more only when scrolling stops with the footer as the last visible row. For
	 * example, with 20 rows the footer is at 20, and a visible range of 12 to 20 calls
	 * loadMore(20).
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (visibleLastIndex == lastIndex) {
				if (!loading) {
					loadMore(lastIndex);
					loading = true;
				}
			}
		}
	}

	/**
	 * Requests a page only while start is within the rows counted so far and the last page was
	 * full. The reply goes to moreResultsHandler.
	 */
	public void loadMore(final int start) {
		if (start <= this.itemCount && this.hasMore) {
			this.loadMoreView.setVisibility(View.VISIBLE);
			Thread conn = new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			};
			conn.start();
		} else {
			this.loading = false;
		}
	}

	/**
	 * 获取第一页列表数据
	 */
	class PullThread extends Thread {
		/**
		 * Loads the first page from start 0 and hands the result to respHandler, whether or not
		 * the request succeeded.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
}
